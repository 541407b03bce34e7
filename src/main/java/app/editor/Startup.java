/*
 * Runs application startup in stages that share static state in AppConfig and this class. startUp
 * builds the session-independent tables, and initWithContext tags the root with the launch number
 * and then builds parsers, rules and caches. launchCount is incremented only in startUp and gates
 * the one-time work in both methods, so startUp must run first. detectEnvironment derives OS flags
 * and directory paths and prepares the per-user folder. prepareFiles and checkSession build their
 * paths from the logFile value that detectEnvironment sets, so they depend on it having run.
 */
package app.editor;

import app.layout.LocaleSettings;
import app.layout.FontCache;
import app.layout.ExprOps;
import app.layout.Symbol;
import app.layout.CursorMovement;
import app.layout.LabelKeys;
import app.layout.CachedNumber;
import app.layout.LayoutBlock;
import app.layout.FormulaParser;
import app.layout.Cell;
import app.layout.MathNode;
import app.layout.ComplexNumber;
import app.layout.PaletteBuilder;
import app.calc.AppConfig;
import app.calc.WidgetTemplates;
import app.dialog.AppFiles;
import app.text.Dialogs;
import app.text.DateUtils;
import algebra.dynamic.rules.RuleLoader;
import app.command.Explorer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Startup {
  /**
   * Becomes true only after detectEnvironment has opened the session file and written to it.
   */
  public static boolean writable = false;

  /**
   * Any value above 1 makes startUp and initWithContext skip their initialisers.
   */
  public static int launchCount = 0;

  private static BufferedWriter logWriter;

  /**
   * Maps the root's download URL to a file name through AppFiles.runsFileName.
   */
  private static String sessionFileName(final MathNode root) {
    final String url = AppConfig.buildDownloadUrl(root);
    return AppFiles.runsFileName(url);
  }

  /**
   * Initialise l'application sans dependance de la session courante de
   * l'utilisateur.
   */
  public static void startUp() {
    try {
      // The counter rises on every call before the check, so a second call sees 2 and returns at
      // once.
      launchCount++;
      if (AppConfig.isCompact)
        System.out.println("numLancement=" + launchCount); //$NON-NLS-1$
      if (launchCount > 1)
        return;

      CachedNumber.initialize();
      ComplexNumber.initConstants();
      Symbol.initialize();
      LabelKeys.initLabels();
      LocaleSettings.loadOperators();
      DateUtils.initZeroTime();

      PaletteBuilder.loadOperatorDefinitions();
      WidgetTemplates.initTemplates();
    } catch (final Exception e) {
      System.out.println("ERREUR INITIALISATIONS, " + e.getMessage()); //$NON-NLS-1$
    }
  }

  /**
   * Initialise l'application à partir de la session courante de l'utilisateur.
   *
   * @param root
   *          = the root
   */
  public static void initWithContext(final MathNode root) {
    try {
      // Written on every call, even when the rest is skipped, so each root records the current
      // launch number.
      MathNode.setAttribute(root, CachedNumber.intern(launchCount), "numLancement");
      if (launchCount > 1)
        return;

      FormulaParser.init();
      ExprOps.initPatterns();
      LocaleSettings.parseDefaultWidth(root, "fr");

      RuleLoader.initialise();
      CursorMovement.registerRules();
      FontCache.initialize(root);
      LayoutBlock.ensureCache();
    } catch (final Exception e) {
      System.out.println("ERREUR INITIALISATIONS, " + e.getMessage()); //$NON-NLS-1$
    }
  }

  public static void detectEnvironment(final MathNode root) {
    boolean canWriteFile = true;
    String errorMsg = "";
    AppConfig.startupMessage = System.getProperty("os.name");
    // Each flag is a case-insensitive substring test on os.name. For example, "Windows 10"
    // lowercases to text containing "win", which sets isDemo only.
    AppConfig.isPremium = AppConfig.startupMessage.toLowerCase().indexOf("mac") >= 0;
    AppConfig.isDemo = AppConfig.startupMessage.toLowerCase().indexOf("win") >= 0;
    AppConfig.isNetworked = AppConfig.startupMessage.toLowerCase().indexOf("linux") >= 0;
    // baseUrl holds the file separator and joins every path built below.
    AppConfig.baseUrl = System.getProperty("file.separator");
    AppConfig.userHome = System.getProperty("user.dir");
    AppConfig.outputDir = AppConfig.userHome + AppConfig.baseUrl + "resources";
    AppConfig.tempDir = System.getProperty("user.home"); // User's Home
    if (AppConfig.isDemo) {
      // getenv returns null when APPDATA is unset, and the check below then falls back to the
      // user's home.
      AppConfig.exportDir = System.getenv("APPDATA");
    }
    if (AppConfig.exportDir == null || AppConfig.exportDir.equals("")) {
      AppConfig.exportDir = AppConfig.tempDir;
    }
    AppConfig.importDir = System.getProperty("java.io.tmpdir");
    // Removes any leftover "epsi_clipboard" entry in the system temp directory on every launch.
    AppFiles.deleteFiles(new java.io.File(AppConfig.importDir, "epsi_clipboard").getPath());
    // Without a home directory nothing is created, writing is disabled, and the warning is logged
    // and shown at the end.
    if (!AppFiles.isDirectory2(AppConfig.tempDir)) {
      canWriteFile = false;
      errorMsg = "Warning: No home directory / Pas de répertoire utilisateur" + "\r\nYour settings will not be saved / Vos options ne seront pas enregistrées";
    } else {
      AppConfig.logFile = AppConfig.exportDir + AppConfig.baseUrl + "epsilonwriter";
      if (!AppFiles.isDirectory2(AppConfig.logFile)) {
        // From here on, canWriteFile is the result of creating the folder.
        canWriteFile = AppFiles.ensureDirectory(AppConfig.logFile);
        if (!canWriteFile)
          errorMsg = "Warning: Cannot create / Impossible de créer : " + AppConfig.logFile + "\r\nYour settings will not be saved / Vos options ne seront pas enregistrées";
      }
      if (canWriteFile) {
        AppFiles.startSession(root);
        AppConfig.backupDir = AppConfig.logFile + AppConfig.baseUrl + "lang";
        // inputDir is reassigned only in exam mode; otherwise ensureDirectory receives whatever
        // value it already had.
        if (AppConfig.isExamMode)
          AppConfig.inputDir = AppConfig.outputDir + AppConfig.baseUrl + "lang";
        AppFiles.ensureDirectory(AppConfig.backupDir);
        AppFiles.ensureDirectory(AppConfig.inputDir);
      }
    }
    if (canWriteFile) {
      final String url = AppConfig.buildDownloadUrl(root);
      // The session file is created only when consumeRunsFile returns false. Any failure while
      // opening or writing leaves writable false without a message.
      if (!AppFiles.consumeRunsFile(url)) {
        try {
          final String fileName = AppConfig.logFile + AppConfig.baseUrl + sessionFileName(root);
          logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
          logWriter.write("abc");
          writable = true;
        } catch (final Exception es) {
        }
      }
    } else {
      AppFiles.appendLog(errorMsg);
      Dialogs.showMessage(root, errorMsg);
    }
  }

  /**
   * Walks a car/cdr list and replaces each Symbol element whose normalized text differs with a new
   * Symbol. Other elements and unchanged symbols stay in place, and a null list does nothing.
   */
  private static void convertNodes(MathNode cursor) {
    while (cursor != null) {
      final MathNode elem = Cell.car(cursor);
      if (elem instanceof Symbol) {
        final String urlText = MathNode.toTrimmedString(elem);
        final String converted = AppConfig.normalizeUrl(urlText);
        if (!converted.equals(urlText))
          Cell.setCar(cursor, Symbol.of(converted));
      }
      cursor = Cell.cdr(cursor);
    }
  }

  public static void prepareFiles(final MathNode root, final String okpVersion) {
    final boolean doUpgrade = false;
    AppFiles.loadSettings(root, okpVersion);
    final boolean isWriter = AppConfig.isWriterApp(root);
    final boolean isVAL = AppConfig.isValApp(root);
    final String stateDir = AppFiles.getStatePath(root);
    // Recent lists are loaded only for the writer or VAL apps; otherwise these AppConfig fields
    // keep their earlier values.
    if (isWriter || isVAL) {
      AppConfig.recentFilesBackup = AppFiles.loadNodeFile(stateDir + AppConfig.recentFilesFileName);
      AppConfig.recentDirectories = AppFiles.loadNodeFile(stateDir + AppConfig.recentDirectoriesFileName);
    }
    if (isVAL || isWriter) {
      AppConfig.favoriteFiles = AppFiles.loadNodeFile(stateDir + AppConfig.favoriteFilesFileName);
      AppConfig.favoriteDirectories = AppFiles.loadNodeFile(stateDir + AppConfig.favoriteDirectoriesFileName);
      AppConfig.recentUrls = AppFiles.loadNodeFile(stateDir + AppConfig.recentUrlsFileName);
      AppConfig.favoriteUrls = AppFiles.loadNodeFile(stateDir + AppConfig.favoriteUrlsFileName);
    }
    if (doUpgrade) {
      AppFiles.saveStateFiles(root);
    }
    // Each of the four web files loads in its own try, so a failure nulls only that field and the
    // others still load.
    try {
      AppConfig.configSettings = AppFiles.loadNodeFile(AppConfig.logFile + AppConfig.baseUrl + AppConfig.webLocationsFileName);
      MathNode cursor = AppConfig.configSettings;
      while (cursor != null) {
        final MathNode config = Cell.car(cursor);
        // Each entry's first element is a list whose symbols are normalized in place, and the
        // entry's slot 1 is then cleared.
        convertNodes(Cell.car(config));
        Cell.setAt(config, 1, null);
        cursor = Cell.cdr(cursor);
      }
      // Sorting runs only if the whole loop succeeded; an exception skips it and nulls
      // configSettings.
      Explorer.sortLocations();
    } catch (final Exception e0) {
      AppConfig.configSettings = null;
    }
    try {
      AppConfig.noteSettings = AppFiles.loadNodeFile(AppConfig.logFile + AppConfig.baseUrl + AppConfig.webConnexionsFileName);
    } catch (final Exception e1) {
      AppConfig.noteSettings = null;
    }
    try {
      AppConfig.bookmarkSettings = AppFiles.loadNodeFile(AppConfig.logFile + AppConfig.baseUrl + AppConfig.webSitesFileName);
    } catch (final Exception e2) {
      AppConfig.bookmarkSettings = null;
    }
    try {
      AppConfig.tagSettings = AppFiles.loadNodeFile(AppConfig.logFile + AppConfig.baseUrl + AppConfig.webPseudosFileName);
    } catch (final Exception e3) {
      AppConfig.tagSettings = null;
    }
  }

  /**
   * Returns "" when fewer than maxRecentItems markers exist, "ok" after pruning, and "ko" when
   * deleteMatching reports more than maxRecentItems, in which case no new marker is written. With
   * a limit of 10 and a reported count of 12, the result is "ko".
   */
  public static String checkSession() {
    int numberOfRuns = 0;
    int nextRunId = 0;
    String status = "";
    numberOfRuns = AppFiles.countFiles(AppConfig.logFile + AppConfig.baseUrl + "tmp" + AppConfig.baseUrl, "sep");
    if (numberOfRuns >= AppConfig.maxRecentItems) {
      final int count = AppFiles.deleteMatching(AppConfig.logFile + AppConfig.baseUrl + "tmp" + AppConfig.baseUrl, //
          "sep");
      if (count > AppConfig.maxRecentItems)
        return "ko";
      status = "ok";
    }
    // The name is the millisecond time, an underscore, the marker count found before pruning, and
    // ".sep", such as <millis>_3.sep.
    final String fileName = AppConfig.logFile + AppConfig.baseUrl + "tmp" + AppConfig.baseUrl + System.currentTimeMillis() + "_" + numberOfRuns + ".sep";
    AppFiles.writeUtf8(fileName, "session");
    return status;
  }
}
