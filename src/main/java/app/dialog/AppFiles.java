package app.dialog;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.command.ParamEditor;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;
import app.layout.Symbol;
import app.text.Log;
import app.text.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The program's file layer: plain file helpers, the session markers, the settings, the recent and
 * favourite lists and the document writer. Every method is static and works only on local files,
 * under the folders that Startup.detectEnvironment sets in AppConfig.
 */
public class AppFiles {

  /** Longest recent list kept on disk. */
  private static final int MAX_RECENT = 10;

  /** Name of the session log, in the AppConfig.logFile folder. */
  private static final String LOG_NAME = "log.txt";

  // ------------------------------------------------------------
  // Plain file helpers

  public static boolean isFile2(String path) {
    return path != null && !path.isEmpty() && new File(path).isFile();
  }

  public static boolean isDirectory2(String path) {
    return path != null && !path.isEmpty() && new File(path).isDirectory();
  }

  public static boolean fileExists(String path) {
    return path != null && !path.isEmpty() && new File(path).exists();
  }

  /** Creates the directory and its parents if needed; true when it exists afterwards. */
  public static boolean ensureDirectory(String path) {
    if (path == null || path.isEmpty())
      return false;
    File dir = new File(path);
    if (!dir.isDirectory())
      dir.mkdirs();
    return dir.isDirectory();
  }

  public static void createDirectory(String path) {
    ensureDirectory(path);
  }

  /** Deletes a file, or a directory with everything below it. A missing path does nothing. */
  public static void deleteFiles(String path) {
    if (path == null || path.isEmpty())
      return;
    deleteRecursively(new File(path));
  }

  private static void deleteRecursively(File f) {
    if (f.isDirectory()) {
      File[] children = f.listFiles();
      if (children != null)
        for (File child : children)
          deleteRecursively(child);
    }
    if (f.exists() && !f.delete())
      Log.logError("deleteFiles : " + f.getPath());
  }

  private static File[] filesWithExtension(String dir, String ext) {
    if (!isDirectory2(dir))
      return new File[0];
    final String suffix = "." + ext.toLowerCase();
    File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(suffix));
    return files == null ? new File[0] : files;
  }

  /** Number of files of the directory whose extension is ext. */
  public static int countFiles(String dir, String ext) {
    return filesWithExtension(dir, ext).length;
  }

  /** Deletes the files of the directory whose extension is ext; returns how many were deleted. */
  public static int deleteMatching(String dir, String ext) {
    int count = 0;
    for (File f : filesWithExtension(dir, ext))
      if (f.delete())
        count++;
    return count;
  }

  /** Whole file as UTF-8 text; "" when it is missing or unreadable. */
  public static String readFileText(String path) {
    StringBuffer sb = new StringBuffer();
    readFileInto(path, sb);
    return sb.toString();
  }

  /** Replaces the buffer's content by the file read as UTF-8; false when it cannot be read. */
  public static boolean readFileInto(String path, StringBuffer out) {
    out.setLength(0);
    if (!isFile2(path))
      return false;
    try {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
        char[] buf = new char[8192];
        int n;
        while ((n = in.read(buf)) > 0)
          out.append(buf, 0, n);
      }
      // A leading byte order mark is not part of the text.
      if (out.length() > 0 && out.charAt(0) == '\uFEFF')
        out.deleteCharAt(0);
      return true;
    } catch (Exception e) {
      Log.logError("readFileInto " + path + " : " + e.getMessage());
      out.setLength(0);
      return false;
    }
  }

  /** Writes the text as UTF-8, creating the parent folder if needed; false on failure. */
  public static boolean writeUtf8(String path, String text) {
    if (path == null || path.isEmpty())
      return false;
    try {
      File parent = new File(path).getAbsoluteFile().getParentFile();
      if (parent != null && !parent.isDirectory())
        parent.mkdirs();
      try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"))) {
        out.write(text == null ? "" : text);
      }
      return true;
    } catch (Exception e) {
      Log.logError("writeUtf8 " + path + " : " + e.getMessage());
      return false;
    }
  }

  public static boolean writeFile(String path, String text) {
    return writeUtf8(path, text);
  }

  /** List of the full paths of the directory's files named prefix...suffix, sorted by name. */
  public static MathNode listFilesMatching(String dir, String prefix, String suffix) {
    if (!isDirectory2(dir))
      return null;
    File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(suffix));
    if (files == null)
      return null;
    Arrays.sort(files);
    MathNode list = null;
    for (int i = files.length - 1; i >= 0; i--)
      list = Cell.cons(Symbol.of(files[i].getPath()), list);
    return list;
  }

  /** Appends a line to the session log in the settings folder; console only before it is known. */
  public static void appendLog(String message) {
    AppConfig.logDebug(1, message);
    if (!isDirectory2(AppConfig.logFile))
      return;
    try {
      try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(AppConfig.logFile + AppConfig.baseUrl + LOG_NAME, true), "UTF-8"))) {
        out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
        out.write(System.getProperty("line.separator"));
      }
    } catch (Exception e) {
      System.out.println("appendLog : " + e.getMessage());
    }
  }

  // ------------------------------------------------------------
  // Session markers

  /** Folder of the .sep session markers. */
  private static String sessionDir() {
    return AppConfig.logFile + AppConfig.baseUrl + "tmp";
  }

  /** Called once the settings folder exists: makes the folder of the session markers. */
  public static void startSession(MathNode root) {
    ensureDirectory(sessionDir());
    // The session log starts afresh with each run.
    writeUtf8(AppConfig.logFile + AppConfig.baseUrl + LOG_NAME, "");
    appendLog(AppConfig.getAppName(root));
  }

  /** Name of the runs file for a download URL: "runs_" and the URL with every non-alphanumeric character as '_'. */
  public static String runsFileName(String url) {
    StringBuilder sb = new StringBuilder("runs_");
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      sb.append(Character.isLetterOrDigit(c) && c < 128 ? c : '_');
    }
    sb.append(".txt");
    return sb.toString();
  }

  /**
   * Removes the runs file left for this URL. Returns true only when the file is there and cannot
   * be removed, that is while another running instance still holds it open.
   */
  public static boolean consumeRunsFile(String url) {
    File f = new File(AppConfig.logFile + AppConfig.baseUrl + runsFileName(url));
    if (!f.exists())
      return false;
    return !f.delete();
  }

  // ------------------------------------------------------------
  // Settings

  private static String settingsDir() {
    return AppConfig.logFile + AppConfig.baseUrl;
  }

  private static String optionsPath(MathNode root) {
    return settingsDir() + AppConfig.buildOptionsFileName(root);
  }

  private static String preferencesPath(MathNode root) {
    return settingsDir() + AppConfig.buildSettingsFileName(root, "pref");
  }

  private static String customPath(MathNode root) {
    return settingsDir() + AppConfig.buildSettingsFileName(root, "perso");
  }

  private static MathNode flag(boolean b) {
    return b ? LabelKeys.labelTrue : LabelKeys.labelFalse;
  }

  /** The stored flag, or def when the key is absent. */
  private static boolean readFlag(MathNode props, String key, boolean def) {
    MathNode v = PropertyList.getProp(props, key);
    if (v == null)
      return def;
    return v == LabelKeys.labelTrue
        || MathNode.toTrimmedString(v).equals(MathNode.toTrimmedString(LabelKeys.labelTrue));
  }

  /** The option block of the root, created empty when there is none. */
  private static MathNode optionBlock(MathNode root) {
    MathNode options = MathNode.getAttributeNode(root, (Object) LabelKeys.labelOption);
    if (options == null) {
      options = new PropertyList();
      PropertyList.putProp(root, options, LabelKeys.labelOption);
    }
    return options;
  }

  /**
   * Loads the options file into the root's option block (language, login, encoded password and the
   * other parameters, as they were stored) and the preferences file into Preferences.
   */
  public static void loadSettings(MathNode root, String version) {
    MathNode options = optionBlock(root);
    MathNode saved = loadNodeFile(optionsPath(root));
    for (MathNode keys = PropertyList.getKeys(saved); keys != null; keys = Cell.cdr(keys)) {
      MathNode key = Cell.car(keys);
      PropertyList.putProp(options, PropertyList.getProp(saved, key), key);
    }
    MathNode prefs = loadNodeFile(preferencesPath(root));
    if (prefs != null) {
      Preferences.mathAuto = readFlag(prefs, "mathAuto", Preferences.mathAuto);
      Preferences.showUnknownLatex = readFlag(prefs, "showUnknownLatex", Preferences.showUnknownLatex);
      Preferences.reduceAfterAction = readFlag(prefs, "reduceAfterAction", Preferences.reduceAfterAction);
      Preferences.sendChatOnEnter = readFlag(prefs, "sendChatOnEnter", Preferences.sendChatOnEnter);
      Preferences.soundNewMessage = readFlag(prefs, "soundNewMessage", Preferences.soundNewMessage);
      Preferences.soundGotTurn = readFlag(prefs, "soundGotTurn", Preferences.soundGotTurn);
      Preferences.soundLostTurn = readFlag(prefs, "soundLostTurn", Preferences.soundLostTurn);
      Preferences.popupFollowsHover = readFlag(prefs, "popupFollowsHover", Preferences.popupFollowsHover);
      Preferences.popupWithAlt = readFlag(prefs, "popupWithAlt", Preferences.popupWithAlt);
      Preferences.popupWithValidation = readFlag(prefs, "popupWithValidation", Preferences.popupWithValidation);
      Preferences.calcTableButtons = readFlag(prefs, "calcTableButtons", Preferences.calcTableButtons);
    }
    ParamEditor.initParamDefaults(options);
  }

  /** Writes the root's option block and Preferences to the options and preferences files. */
  public static void saveSettings(MathNode root) {
    if (root == null || !isDirectory2(AppConfig.logFile))
      return;
    saveNodeFile(optionsPath(root), MathNode.getAttributeNode(root, (Object) LabelKeys.labelOption));
    MathNode prefs = new PropertyList();
    PropertyList.putProp(prefs, flag(Preferences.mathAuto), "mathAuto");
    PropertyList.putProp(prefs, flag(Preferences.showUnknownLatex), "showUnknownLatex");
    PropertyList.putProp(prefs, flag(Preferences.reduceAfterAction), "reduceAfterAction");
    PropertyList.putProp(prefs, flag(Preferences.sendChatOnEnter), "sendChatOnEnter");
    PropertyList.putProp(prefs, flag(Preferences.soundNewMessage), "soundNewMessage");
    PropertyList.putProp(prefs, flag(Preferences.soundGotTurn), "soundGotTurn");
    PropertyList.putProp(prefs, flag(Preferences.soundLostTurn), "soundLostTurn");
    PropertyList.putProp(prefs, flag(Preferences.popupFollowsHover), "popupFollowsHover");
    PropertyList.putProp(prefs, flag(Preferences.popupWithAlt), "popupWithAlt");
    PropertyList.putProp(prefs, flag(Preferences.popupWithValidation), "popupWithValidation");
    PropertyList.putProp(prefs, flag(Preferences.calcTableButtons), "calcTableButtons");
    saveNodeFile(preferencesPath(root), prefs);
  }

  /** Writes the four web lists (locations, connections, sites, pseudonyms) of the settings folder. */
  public static void saveSettings() {
    if (!isDirectory2(AppConfig.logFile))
      return;
    saveNodeFile(settingsDir() + AppConfig.webLocationsFileName, AppConfig.configSettings);
    saveNodeFile(settingsDir() + AppConfig.webConnexionsFileName, AppConfig.noteSettings);
    saveNodeFile(settingsDir() + AppConfig.webSitesFileName, AppConfig.bookmarkSettings);
    saveNodeFile(settingsDir() + AppConfig.webPseudosFileName, AppConfig.tagSettings);
  }

  /** Writes a copy of the option block as the custom parameter entry. */
  public static void saveCustomSettings(MathNode root) {
    MathNode options = MathNode.getAttributeNode(root, (Object) LabelKeys.labelOption);
    if (options == null || !isDirectory2(AppConfig.logFile))
      return;
    saveNodeFile(customPath(root), options);
  }

  /** The custom parameter entry saved by saveCustomSettings; null when there is none. */
  public static MathNode getCustomEntry(MathNode root) {
    return loadNodeFile(customPath(root));
  }

  /** Folder of the recent and favourite lists. */
  public static String getStatePath(MathNode root) {
    return settingsDir();
  }

  /**
   * Local path of the language file named in the parameters: kind 1 is the write target in the
   * backup folder; kind 2 is the copy in the backup folder (inBackup) or in the input folder.
   * A file chosen elsewhere on disk is named by its whole path, which is taken as it is.
   * With mustExist, "" when the file is not there. "" when no language file is set.
   */
  public static String getLanguageFile(MathNode root, int kind, boolean inBackup, boolean mustExist) {
    String name = MathNode.toTrimmedString(CalcResolver.applyParam(root, "fichier_langue"));
    if (name.isEmpty())
      return "";
    String dir = (kind == 1 || inBackup) ? AppConfig.backupDir : AppConfig.inputDir;
    String path = new File(name).isAbsolute() ? name : dir + AppConfig.baseUrl + name;
    if (mustExist && !isFile2(path))
      return "";
    return path;
  }

  // ------------------------------------------------------------
  // Recent and favourite lists

  /** Parses a file written by saveNodeFile; null when it is missing, empty or unreadable. */
  public static MathNode loadNodeFile(String path) {
    String text = readFileText(path).trim();
    if (text.isEmpty())
      return null;
    return MathNode.parseDefault(text, false);
  }

  private static void saveNodeFile(String path, MathNode node) {
    writeUtf8(path, node == null ? "" : MathNode.toText(node, 'F', false));
  }

  /** Writes the six recent and favourite lists. */
  public static void saveStateFiles(MathNode root) {
    if (!isDirectory2(AppConfig.logFile))
      return;
    String dir = getStatePath(root);
    saveNodeFile(dir + AppConfig.recentFilesFileName, AppConfig.recentFilesBackup);
    saveNodeFile(dir + AppConfig.recentDirectoriesFileName, AppConfig.recentDirectories);
    saveNodeFile(dir + AppConfig.favoriteFilesFileName, AppConfig.favoriteFiles);
    saveNodeFile(dir + AppConfig.favoriteDirectoriesFileName, AppConfig.favoriteDirectories);
    saveNodeFile(dir + AppConfig.recentUrlsFileName, AppConfig.recentUrls);
    saveNodeFile(dir + AppConfig.favoriteUrlsFileName, AppConfig.favoriteUrls);
  }

  private static String entryText(MathNode entry) {
    return MathNode.toTrimmedString(entry);
  }

  /** The list without the entries whose text is key. */
  public static MathNode remove(String key, MathNode list) {
    MathNode result = null;
    for (MathNode l = list; l != null; l = Cell.cdr(l))
      if (!entryText(Cell.car(l)).equals(key))
        result = Cell.cons(Cell.car(l), result);
    return Cell.reverse(result);
  }

  /** Like remove, comparing file names without case and drive prefix. */
  public static MathNode removeByName(String key, MathNode list) {
    String k = StringUtils.stripDrivePrefix(key);
    MathNode result = null;
    for (MathNode l = list; l != null; l = Cell.cdr(l))
      if (!StringUtils.stripDrivePrefix(entryText(Cell.car(l))).equalsIgnoreCase(k))
        result = Cell.cons(Cell.car(l), result);
    return Cell.reverse(result);
  }

  /** The list with key moved to its front, cut to MAX_RECENT entries. */
  private static MathNode pushFront(String key, MathNode list) {
    MathNode result = Cell.cons(Symbol.of(key), remove(key, list));
    if (Cell.length(result) > MAX_RECENT)
      result = Cell.takeFirst(result, MAX_RECENT);
    return result;
  }

  private static String parentDir(String path) {
    File parent = new File(path).getAbsoluteFile().getParentFile();
    return parent == null ? "" : parent.getPath();
  }

  private static void refreshLists(EditorBlock ed) {
    saveStateFiles(ed == null ? null : ed.rootElement);
  }

  /** A web document just opened or written: its URL goes to the front of the recent URLs. */
  public static void addRecentItem(EditorBlock ed, String path, String title) {
    AppConfig.recentUrls = pushFront(path, AppConfig.recentUrls);
    refreshLists(ed);
  }

  /** "add to favourites" of a web document: its URL goes to the front of the favourite URLs. */
  public static void setRecentItem(EditorBlock ed, String url, String title) {
    AppConfig.favoriteUrls = pushFront(url, AppConfig.favoriteUrls);
  }

  /** "add to favourites" of a local file: the file and its folder go to the favourite lists. */
  public static void setFavoriteLink(EditorBlock ed, String file, String title) {
    AppConfig.favoriteFiles = pushFront(file, AppConfig.favoriteFiles);
    String dir = parentDir(file);
    if (!dir.isEmpty())
      AppConfig.favoriteDirectories = pushFront(dir, AppConfig.favoriteDirectories);
  }

  /**
   * A local file just opened or written: it and its folder move to the front of the recent lists,
   * which are saved.
   */
  public static void removeHistoryEntry(EditorBlock ed, String path, String title) {
    if (path == null || path.isEmpty())
      return;
    AppConfig.recentFilesBackup = pushFront(path, AppConfig.recentFilesBackup);
    String dir = parentDir(path);
    if (!dir.isEmpty())
      AppConfig.recentDirectories = pushFront(dir, AppConfig.recentDirectories);
    refreshLists(ed);
  }

  /** The entries of a list as the menus show them (one path each). */
  public static MathNode findByLabel(MathNode list) {
    MathNode result = null;
    for (MathNode l = list; l != null; l = Cell.cdr(l)) {
      MathNode e = Cell.car(l);
      if (e instanceof Cell)
        e = Cell.car(e);
      if (e != null && !entryText(e).isEmpty())
        result = Cell.cons(e, result);
    }
    return Cell.reverse(result);
  }

  /** The entry of AppConfig.recentFiles (the open documents) whose path is path; null when none. */
  public static MathNode findByLabel(String path) {
    for (MathNode l = AppConfig.recentFiles; l != null; l = Cell.cdr(l)) {
      MathNode e = Cell.car(l);
      MathNode p = (e instanceof Cell) ? Cell.car(e) : e;
      if (entryText(p).equals(path))
        return e;
    }
    return null;
  }

  /** The file "::defaut" stands for: the most recent file, else defaut.eplw in the settings folder. */
  public static String getLastFilePath(MathNode root) {
    if (AppConfig.recentFilesBackup != null) {
      String last = entryText(Cell.car(AppConfig.recentFilesBackup));
      if (!last.isEmpty())
        return last;
    }
    return settingsDir() + "defaut.eplw";
  }

  /** Keeps the identity of a successful login in the pseudonym list, which is saved. */
  public static void recordEntry(String firstName, String detailed) {
    MathNode entry = new Cell(Symbol.of(firstName), Symbol.of(detailed));
    MathNode result = null;
    for (MathNode l = AppConfig.tagSettings; l != null; l = Cell.cdr(l))
      if (!entryText(Cell.car(Cell.car(l))).equals(firstName))
        result = Cell.cons(Cell.car(l), result);
    AppConfig.tagSettings = Cell.cons(entry, Cell.reverse(result));
    if (isDirectory2(AppConfig.logFile))
      saveNodeFile(settingsDir() + AppConfig.webPseudosFileName, AppConfig.tagSettings);
  }

  /** The application has stored its options in the settings folder (Options-app.txt). */
  public static boolean isInstalled(String app) {
    return isFile2(settingsDir() + "Options-" + app + ".txt");
  }

  /** A running instance has left its visibility marker in the settings folder. */
  public static boolean isRunning(String app) {
    return isFile2(settingsDir() + ".epsilonvisible.txt");
  }

  // ------------------------------------------------------------
  // Document writer

  private static String quoted(String s) {
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  /**
   * Text of an .eplw document, as CommandHandler.readFileContent / renderBuffer and
   * DocumentExporter.exportSource read it back: the header "&lt;?epsilon encrypt=C ...?&gt;" with the
   * settings the reader takes (zoom, domaine, noPalette, noCouleur, noEpais, the live attributes,
   * Title, Date), then the tree written in textMode, enciphered from its start according to C.
   *
   * @param encrypt    cipher character of the header (MathNode.applyCipherFrom)
   * @param onTheWeb   live attributes are written for a live block on the web
   * @param version    header version number
   * @param mode       document mode ("write", "read", ...), or the title when asTitle
   * @param zone       tree to write; null gives ""
   * @param textMode   mode of MathNode.render ('F' for files)
   * @param withView   write the view settings of the block
   * @param withHeader write the header
   * @param asTitle    mode is a title (mail), the document keeps mode write
   * @param withDate   write the date
   * @param cipher     encipher the body; otherwise encrypt=0
   */
  public static String render(EditorBlock ed, char encrypt, boolean onTheWeb, int version, String mode, MathNode zone,
      char textMode, boolean withView, boolean withHeader, boolean asTitle, boolean withDate, boolean cipher) {
    if (zone == null)
      return "";
    StringBuffer body = MathNode.render(zone, textMode, true);
    // A mode other than write goes into the document tag, where exportSource reads it. A copied
    // selection has no document tag: its first block tag takes it, as LayoutBlock.parseBlock
    // reads the mode of any block tag.
    if (!asTitle && mode != null && !mode.isEmpty() && !mode.equals("write")) {
      int p = body.indexOf("<Eps8Doc-1");
      if (p < 0)
        p = body.indexOf("<Eps8");
      if (p >= 0)
        body.insert(body.indexOf("-1", p) + 2, " mode=" + mode);
    }
    if (!withHeader)
      return body.toString();
    char enc = cipher ? encrypt : '0';
    StringBuffer sb = new StringBuffer();
    // The data of an exercise (the zone buildResult gives) go under the tag the reader takes as
    // type 'T' or 'A' and rebuilds into the exercise widget.
    String tag = ed != null && ed.isFrozen() && zone == ed.leftTarget
        ? (ed.locked ? MathNode.TAG_MARKER_T : MathNode.TAG_MARKER_A) : MathNode.EPSILON_TAG;
    sb.append(tag).append(" encrypt=").append(enc);
    sb.append(" version=").append(version);
    if (withView && ed != null) {
      sb.append(" zoom=").append(ed.lineHeight);
      sb.append(" domaine=").append(FormulaParser.hasActiveChar() ? "C" : "R");
      sb.append(" noPalette=").append(MathNode.getAttributeIntOr(ed.rootElement, "noPalette", 0));
      sb.append(" noCouleur=").append(MathNode.getAttributeIntOr(ed.rootElement, "noCouleur", 0));
      sb.append(" noEpais=").append(MathNode.getAttributeIntOr(ed.rootElement, "noEpais", 0));
      if (onTheWeb && ed.level > 0) {
        sb.append(" Live=").append(ed.level);
        sb.append(" DirectoryLive=").append(quoted(ed.value));
        sb.append(" FileLive=").append(quoted(ed.hint));
        sb.append(" InactivityMax=").append(ed.maxLength);
        sb.append(" Title=").append(quoted(ed.argument));
      }
    }
    if (asTitle && mode != null)
      sb.append(" Title=").append(quoted(mode));
    if (withDate)
      sb.append(" Date=").append(new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()));
    sb.append("?>\r\n");
    int start = sb.length();
    sb.append(body);
    MathNode.applyCipherFrom(enc, sb, start);
    return sb.toString();
  }

  /** Same document text as render, for the clipboard and the mail. */
  public static String buildXmlDocument(EditorBlock ed, char encrypt, boolean onTheWeb, int version, String mode,
      MathNode zone, char textMode, boolean withView, boolean withHeader, boolean asTitle, boolean withDate,
      boolean cipher) {
    return render(ed, encrypt, onTheWeb, version, mode, zone, textMode, withView, withHeader, asTitle, withDate, cipher);
  }
}
