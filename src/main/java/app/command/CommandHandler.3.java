package app.command;

import algebra.dynamic.rules.TableButtons;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.clipboard.ImageTransfer;
import app.dialog.AppFiles;
import app.dialog.FileDialogs;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.equation.mathml.MathHtmlExporter;
import app.exercise.TetrisQuizExporter;
import app.layout.Cons;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LatexConverter;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.NodeBuilder;
import app.layout.NodeKeys;
import app.layout.StyleAttrs;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.remote.UniqueIdGenerator;
import app.style.StyleCommands;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import app.view.ModeActions;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

// Handles editor commands: file loading, navigation between blocks and key actions.
public class CommandHandler {

  private static boolean cancelRequested = false; // when set, closing all blocks stops early.

  // ****************************************
  // VARIABLES

  public EditorBlock context;
  public String action, command;
  public boolean escapeAllowed, flagF, flagG;
  public char code;
  public boolean caretVisible, cancelled;
  public MathNode backup;

  private boolean readFile() {
    context.context.beginBusy();
    boolean showMsg = !action.equals("readstartfile");
    boolean success = false;
    boolean isStarting = false;

    // The dialog path returns before startTask, so no endTask is owed.
    if (command.indexOf("?") >= 0) // when the command-line contains a question mark, we do open a dialog box.
      return FileDialogs.openFile(context, action, command);

    context.context.startTask();
    AppConfig.isHelpOpen= true;
    try {

      // "::defaut" reopens the last file; isStarting silences the missing-file message and leaves
      // the placeholder empty.
      if (command.equals("::defaut"))
        {   isStarting = true;
            command = AppFiles.getLastFilePath(context.rootElement);
        }
      else
      {
        command = StringUtils.stripAfterMarker(command);

        // Up to two leading fields separated by "|" are dropped: "a|b|c.eplw" gives "c.eplw",
        // while "a|b|c|d" gives "c|d".
        int p1 = command.indexOf("|");
        if (p1 >= 0) command = command.substring(p1 + 1);
        p1 = command.indexOf("|");
        if (p1 >= 0) command = command.substring(p1 + 1);
      }

      String filePath = command;

      // First, look for the file among the already opened documents.
      if (!action.startsWith("readfileparam") && !context.isTableElement() && !context.isListElement())
        if (action.equals(""))
        {
          MathNode e0 = AppFiles.findByLabel(filePath);
          if (e0 != null)
          {
            EditorBlock zone2 = context.context.findBlock(NodeKeys.toKey(e0));
            if (zone2 != null)
            {
              returnDocument(zone2);
              // Pairs with startTask above, since this early return skips the common endTask at
              // the end.
              context.context.endTask();
              if (showMsg)
                Dialogs.showMessage(context.rootElement, Translator.translateText(context.rootElement, "fic_deja_ouvert"));
              return true;
            }
          }
        }

      // If the extension is missing, append it to the file name
      if (!AppFiles.isFile2(filePath) && !filePath.equals(""))
        if (StringUtils.findExtensionDot(filePath) == -1)
          filePath = filePath + ".eplw";

      if (AppFiles.isFile2(filePath))
        { StringBuffer buffer = readFileContent(context, filePath);
          success = loadBuffer(isStarting, filePath, buffer, showMsg);
        }
      else if (!isStarting)
      {   if (showMsg)
          Dialogs.showMessage(context.rootElement, Translator.translateText(context.rootElement, "fic_existe_pas") + " : " + command);
          // The message and the recent-files removal use the name as given, without the appended
          // extension.
          AppConfig.recentFilesBackup= AppFiles.removeByName(command, AppConfig.recentFilesBackup); // Remove from the list of recent files
        AppFiles.saveStateFiles(context.rootElement);

        context.context.refreshView();
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and swallowed; success stays false and the flag reset and endTask
      // below still run.
      Log.logError("readfile : " + e.getMessage());
      e.printStackTrace();
    }
    AppConfig.isHelpOpen= false;
    context.context.endTask();
    return success;
  }

 // ************************************************************
 // UTILITIES - READFILE

  private boolean loadBuffer(boolean isStarting, String filePath, StringBuffer buffer, boolean showMsg) {
    boolean success = false;

    // latex
    boolean isLatex = StringUtils.startsWithAt(MathNode.LATEX_HEADER, buffer, 0);
    // epsilon
    boolean isEpsWriter = StringUtils.startsWithAt(MathNode.EPSILON_TAG, buffer, 0);
    // document type
    char encodingType = MathNode.detectEncodingType(buffer);
    // special case: HTML document carrying epsilon data
    String altBuffer = "";

    // HTML carrying epsilon data is converted twice: the true pass keeps the attributes for
    // MetaHelper after rendering, the false pass is what gets rendered, as epsilon.
    if (!isLatex && !isEpsWriter && encodingType == 'E' && buffer.indexOf("data-eplw=") >= 0)
    {
      String contents = buffer.toString();
      altBuffer = ClipboardPaste.convertEpsilonTags(contents, true).toString();
      buffer = ClipboardPaste.convertEpsilonTags(contents, false);
      isEpsWriter = true;
    }
    // Cleared before any conversion so commands left unhandled by an earlier LaTeX load are not
    // reported again.
    LatexConverter.listHead = null;

    if (isLatex)
      buffer = LatexConverter.convertDocument(buffer);

    boolean isMetaMenu = action.startsWith("readfileparam");

    if (buffer.length() > 0)
    {
      EditorBlock zone2;
      // A new block is used unless in kiosk mode or on a table or list element; with no block at
      // all one is always created. The meta menu always reuses the current block.
      if ((!AppConfig.isKioskMode && !context.isTableElement() && !context.isListElement() || context.context.blockCount() <= 0) && !isMetaMenu)
        zone2 = context.context.findOrCreateBlock(context, false);
      else // reuse the current block
        zone2 = context;

      if (zone2 != null)
      {
        // From here on context is the target block, so the rest of this handler works on it.
        context = zone2;

        if (!isMetaMenu)
          context.caption = filePath;

        success = renderContent(filePath, buffer, isEpsWriter, isLatex, encodingType, true, true);
        if (success)
        {
          if (!altBuffer.isEmpty()) // Keep the attributes (additional information)
            MetaHelper.getMetaText(context, altBuffer);

          if (context.getRules().isAuthorMode() && Dialogs.confirm(zone2.getRootElement(), LayoutBlock.modeLabel(zone2.getRootElement(), context.getRules().mode,"") +":\n" + Translator.translateText(zone2.getRootElement(), "ouvre_mode_auteur")))
          {
            zone2.getRules().setPolicy("write", LayoutBlock.firstLabel);
            zone2.current = QuizReportBuilder.processWithReset(context, zone2.current, -1);
            zone2.current = QuizReportBuilder.getDynLineIndex(context.rootElement, zone2.current, context.getRules().owner);
          }

          if (LatexConverter.listHead != null)
                if (showMsg)
                  showPairs(Translator.translateText(context.rootElement, "commandes_non_traitees"), LatexConverter.listHead);

          if (isStarting)
            context.placeholder = "";
          else
            context.placeholder = filePath;


          // 'E' documents lose their caption unless they carry epsilon data and the block is in
          // editing mode.
          if (encodingType == 'E' && (!isEpsWriter || !context.rules.isEditing()))
            context.caption = "";

          AppFiles.removeHistoryEntry(context, filePath, context.argument);
          context.context.updateFlags(false, false, false);
          context.context.refreshView();
          context.context.addBlock(context);

          if (encodingType == 'T')
            TetrisQuizExporter.getMaxElements(context);
        }
        else if(!isMetaMenu)
          leaveZone(false, false, new boolean[1]);
      }
    }
    return success;
  }

  private static boolean hasEplwMarker(StringBuffer buffer) {
    if (StringUtils.startsWithAt(MathNode.EPSILON_TAG, buffer, 0) || StringUtils.startsWithAt(MathNode.TAG_MARKER_T, buffer, 0)
        || StringUtils.startsWithAt(MathNode.TAG_MARKER_A, buffer, 0) || StringUtils.startsWithAt(MathNode.LATEX_HEADER, buffer, 0))
      return true;
    else
      return false;
  }

  public static StringBuffer readFileContent(EditorBlock currentWindow, String filename) {
    final String utf8a = "charset=UTF-8";
    final String utf8b = "charset=UTF8";
    final String su = "charset=ISO-8859-1";
    final int maxChars = 500;

    StringBuffer buffer = new StringBuffer();

    // First, check if header contains the epswriter marker
    boolean isUTF82 = readWithCharset(filename, "ASCII", maxChars, buffer);
    // Starts true so a file recognised by its marker never reaches the question below.
    boolean isLatin1 = true;

    // if no marker was found, try to read UTF-8
    if (!hasEplwMarker(buffer)) {
        // The header is re-read as UTF-8. It counts as UTF-8 when a byte order mark leads the file
        // or the first 500 characters declare charset=UTF-8 or charset=UTF8. Latin-1 is assumed
        // only when it is not UTF-8 and charset=ISO-8859-1 is declared.
        isUTF82 = readWithCharset(filename, "UTF-8", maxChars, buffer) || (buffer.indexOf(utf8a) >= 0)
                || (buffer.indexOf(utf8b) >= 0);

        isLatin1 = !isUTF82 && buffer.indexOf(su) >= 0;
    }

    // if the header does not permit to detect a character encoding, asks the user.
    if (!hasEplwMarker(buffer) && !isUTF82 && !isLatin1) {
        // Reached only when neither a marker nor a charset settles it: confirming the
        // "ouvre_occidental" question picks ASCII, declining picks UTF-8.
        isUTF82 = !Dialogs.confirm(currentWindow.rootElement, Translator.translateText(currentWindow.rootElement, "ouvre_occidental"));
    }

    // now, read the rest of the document
    readWithCharset(filename, isUTF82 ? "UTF-8" : "ASCII", 0, buffer);
    return buffer;
  }

  /**
   * Try to read the file using a given character encoding set and max character count.
   * When character number is zero it reads the whole file.
   *
   * @return true if an UTF-8 byte order mark of "&#65279;" is present.
   */
  private static boolean readWithCharset(String filename, String charset, int numChars, StringBuffer buffer) {
    boolean result = false;
    buffer.setLength(0);
    try {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
        int car = in.read();
        int counter = 0;
        if (car == 65279) // check for UTF-8 BOM (Byte Order Mark)
        {
            result = true;
            car = in.read();
        }

        // Leading characters up to code 32, control characters included, are skipped, so the
        // markers are tested at offset 0 after any leading whitespace.
        while (car >= 0 && car <= 32) // skip spaces at beginning
            car = in.read();
        while (car >= 0 && (numChars == 0 || counter < numChars)) {
            // Other control characters, tab included, are dropped but still count toward numChars.
            if (car >= 32 || car == '\n' || car == '\r')
                buffer.append((char) car);
            counter++;
            car = in.read();
        }
        in.close();
    } catch (Exception e) {
        // On any read failure the buffer ends empty, and loadBuffer does nothing for an empty
        // buffer.
        buffer.setLength(0);
    }
    return result;
  }

  private static MathNode wrapInExpression(MathNode e1) {
    return NodeBuilder.build(LabelKeys.labelBody, e1.getRight(), Cons.copy(e1.getParent()), e1.getText());
  }

  private static MathNode toDocumentNode(MathNode e) {
    // A document node is returned unchanged; anything else is wrapped in a new document node
    // keeping its right part and text.
    if (e.getLeft() == LabelKeys.labelDocument)
      return e;
    else
      return NodeBuilder.build(LabelKeys.labelDocument, e.getRight(), new Cons(LayoutBlock.wrapOrExtract(e, e.getRight())), e.getText());
  }

  /**
   * Resets these session settings before the message is built.
   */
  private void sendFeedback(EditorBlock currentWindow, String subject) {
    AppConfig.currentSession = currentWindow;
    AppConfig.isMaximized = false;
    AppConfig.isAnimated = false;
    AppConfig.isSelectionActive = true;
    AppConfig.isDirty = false;
    AppConfig.currentTheme = "";

    AppConfig.currentExercise = null;
    String anonMessage = "", hint = "", help = "", errorCode = "";
    String email;

    subject = currentWindow.rules.translateLabel(subject);

    try {
      currentWindow.context.startTask();
      MathNode e = toDocumentNode(currentWindow.current);

      String mailText = AppFiles.buildXmlDocument(currentWindow, '-', false, 1, subject,
          wrapInExpression(e), 'F', true, true, true, false, true);

      // An empty document aborts without sending; the finally block still ends the task.
      if (mailText.equals(""))
        return;

      if (AppConfig.errorText == null)
        AppConfig.errorText = "1";

      String saveMode = currentWindow.rules.mode;
      // The document is processed in read mode, then the previous mode is restored.
      currentWindow.rules.setMode("read", e.getLeft());
      e = QuizReportBuilder.processWithReset(currentWindow, e, -1);
      currentWindow.rules.setMode(saveMode, e.getLeft());

      // With isHintShown the sender is anonymous and the text names the real input; otherwise the
      // input itself is the sender.
      if (AppConfig.isHintShown) {
        email = "anonymous@sender.example";
        anonMessage = Translator.translateText(currentWindow.rootElement, "anon_message") + " "
            + AppConfig.currentInput + " "
            + Translator.translateText(currentWindow.rootElement, "avertissement_ad") + " "
            + Translator.translateText(currentWindow.rootElement, "anon_via") + " " + email;
      } else
        email = AppConfig.currentInput;

      if (!AppConfig.hintText.equals(""))
        hint = AppConfig.hintText;

      if (!AppConfig.helpText.equals(""))
        help = AppConfig.helpText;

      StringBuffer htmlHeader = new StringBuffer();
      StringBuffer htmlBody = new StringBuffer();

      MailBodyBuilder.appendPlainTextBody(e, htmlHeader, errorCode, anonMessage);
      MailBodyBuilder.appendItemContent(currentWindow, e, false, true, "", htmlBody, errorCode, anonMessage, "", "");

      // The same id labels the image parts and the sent mail.
      String id = UniqueIdGenerator.generateId();

      MailBodyBuilder.appendImageParts(currentWindow, htmlBody, id);

      try {
        String response = ServerApi.sendMail(AppConfig.currentOutput, AppConfig.statusText,
            htmlHeader.toString(), htmlBody.toString(), email, hint,
            help, id, AppConfig.errorText);
        // Any response other than "ok" is passed to dispatch; a failing send dispatches
        // "erreur_envoi".
        if (response.equals("ok"))
          refreshView();
        else
          dispatch(response);
      } catch (Exception ex) {
        dispatch("erreur_envoi");
      }
    } catch (Exception ex) {
      Log.logError("erreur envoi");
    } finally {
      currentWindow.context.endTask();
    }

  }

  public static void returnDocument(EditorBlock localContext) {
    returnToDocument(localContext, false);
  }

  public static void returnToDocument(EditorBlock localContext, boolean redraw) {
    try {
      // Moves to the next block, not the one passed in.
      localContext = localContext.context.getNextBlock();

      if (redraw)  {
        ModeActions.applyMode(localContext, localContext.confirmed, false, false);
        TracerController.resetTracer();
      }

      openPanel(localContext);
    } catch (Exception ex) {
      Log.logError("Erreur retourDocument : " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  public static void openPanel(EditorBlock window) {
    if (window == null)  return;
    // Marks the root as writable before activating, then runs "afficherPanneau" on the block.
    MathNode.setAttribute(window.rules.rootElement, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
    window.context.activate(window);
    window.context.setTitle(AppConfig.proxyHost, "");
    window.context.refreshView();
    (new CommandHandler(window,"afficherPanneau","","",0,0)).processCommand();
 }

  // Updates the window title for the given block.
  public static void toEditableBlock(EditorBlock zone) {
    if (zone.elementName.equals("document"))
    { String title = (zone.caption.isEmpty()) ? zone.placeholder : zone.caption;
        if (!zone.argument.isEmpty()) title += (" - " + zone.argument);
      zone.context.setTitle(title, "");
    }
    else if (zone.elementName.startsWith("meta-"))
        zone.context.setTitle("", "\u00a4");
    else if (!zone.elementName.equals("explorateur"))
      zone.context.setTitle("", "");
  }

  // allZones : ferme toutes les zones d'un coup
  private EditorBlock leaveZone(boolean allZones, boolean quitIfLastWindow, boolean[] modified) {
    EditorBlock zone2;
    int count = context.context.blockCount();

    // When quitting with no blocks left or from a table element, a writefile command with
    // "::defaut" runs first for a table, then the program exits; the return is never reached.
    if (quitIfLastWindow && (count==0 || context.isTableElement()))
    {
      if (context.isTableElement())
        (new CommandHandler(context,"writefile", "::defaut", "",0,0)).processCommand();
      System.exit(0);
      return context;
    }

    // A lone block element stays where it is.
    if (context.isBlockElement() && count == 0)  return context;

    zone2 = selectNextZone(allZones, quitIfLastWindow, modified);

    // The home block is not added back to the block list.
    if (!zone2.elementName.equals("accueil"))
    {
      zone2.context.addBlock(zone2);
      zone2.context.refreshView();
    }

    return zone2;

  }

  /**
   * Walks the blocks, asking for each whether it may be closed. modified[0] ends false when the
   * user refuses or a cancel was requested while closing all. Returns early at a refused block, on
   * cancel, or after one pending block when not closing all.
   */
  private EditorBlock selectNextZone(boolean allZones, boolean quitIfLastWindow, boolean[] modified) {
    EditorBlock zone2;

    context = context.context.getActiveBlock();  // take the current visible window as a reference.

    modified[0] = true;

    while (true) {
      // go to the next window
      zone2 = context.context.getNextBlock();
      if (zone2 != context) {
        context = zone2;
        if (context.level == 0)
          openPanel(context);
      }

      // ask whether the modified block may be closed
      if (!context.context.askYesNo(Translator.translateText(context.rootElement, "fermer_maj")))
        {
          modified[0] = false;
          return context;
        }

      // The cancel flag is only honoured when closing all blocks.
      if (allZones && cancelRequested)
        {
          modified[0] = false;
          return context;
        }

      zone2 = context.context.getPendingBlock();
      if (zone2 != null && !zone2.elementName.equals("accueil")) {
        context = zone2;
        toEditableBlock(context);
        returnToDocument(context, true);
        if (!allZones)
          return context;
      } else {
        // Without a pending block the walk ends, or the program exits when quitting.
        if (!quitIfLastWindow) break;

        System.exit(0);
      }
    }

    // Read as (home block reached) or (block element): either way the home block is shown,
    // otherwise a fresh "write" document is opened.
    if (zone2 != null && zone2.elementName.equals("accueil") || context.isBlockElement()) {
      context = context.context.getHomeBlock();
      WindowManager.showBlock(context, false, true);
    } else
      context = newDocument("write", false); // present a new document

    return context;
  }

  public static int exitCodeFor(EditorBlock zone, String action, String command,
                                   boolean isClone, boolean canModifyGeo, MathNode current,
                                   MathNode previous, MathNode secondary) {

    // Only level, visible and tagName are read. Level 0 gives 2, level 1 gives 0, level 2 gives 2
    // only when visible, level 10 gives 0 only for "principal", any other level 0.
    if (zone.level == 0)
      return 2;
    else if (zone.level == 1)
      return 0;
    else if (zone.level == 2)
    {
      if (zone.visible)
        return 2;
      else
        return 0;
    } else if (zone.level == 10) {
      if (zone.tagName.equals("principal"))
        return 0;
      else
        return 2;
    }

    return 0;
  }

  // -------------------------------- traite local functions

  private boolean handleInsertKey() {
    // Returns true when the caller should record "action_popup" and stop; false lets processing go
    // on, possibly with action and command rewritten here.
    int p1;
    if (action.equals("mouseup") && AppConfig.hasNoCaps)  {
      context.ready = false;
      code = 'T';
      return true;
    } else if (action.equals("escape") || action.equals("mousedown") || action.equals("doubleclic"))
      {
        boolean prevMode = AppConfig.hasAlgebraDynamic;
        context.insertionPoint = null;
        AppConfig.applyChoiceFlags(false, "cc");

        if (context.selectedElement != LabelKeys.labelNothing)
          context.fallback = LabelKeys.labelNothing;

        // With the dynamic algebra flag set before the reset, the key turns into a logical undo
        // handled by the rest of processCommand.
        if (!prevMode)
          return true;
        else {
          action = "undoredo";
          command = "undo_logique";
          return false;
        }

      } else if (action.equals("insere")) {
      p1 = StringUtils.parseInt(AppConfig.lastCommand, 0, -1);
      if (command.equals("\n")) // return
      {
        AppConfig.isChoiceAction = false;

        if (AppConfig.hasNoCaps) {
          context.tmpElement = context.insertionPoint;
          context.ready = false;
          // A parsed lastCommand above -1 selects that index.
          if (p1 > -1) selectIndex(p1);
        }

        // The return key becomes "expliquer" and goes on through the normal path.
        action = "expliquer";
        context.history = HistoryEntry.recordAction(context, action);
      } else if (AppConfig.hasEditionMode) {
        AppConfig.isChoiceAction = false;

        if (Preferences.showHome)
          context.context.navigate("home");
      } else
        return true;
    }

    return false;
  }


  // **************************************************************************
  // PRINCIPAL

  /**
   * Processes the current action and command on the current block.
   *
   * @return true when the command was handled.
   */
  public boolean processCommand() {
      // Without a block the home block is shown and the command is dropped.
      if (context == null)
      {
          Log.logError("traite, etatZone=null");
          context = EditorBlock.homeInstance;
          WindowManager.showBlock(context, true, true);
          return false;
      }

      // Clipboard commands are handled before the cancel reset and input flush, and always return
      // false.
      if (action.equals("copiercoller") && command.equals("copier_word")) {
          // Shows the instructions for copying into Word.
          String msg = Translator.translate("copier_word_e1") + "\n" + Translator.translate("copier_word_e1a") + "\n" +  Translator.translate("copier_word_e2");
          Dialogs.showMessage(context.rootElement, msg);
          return false;
      } else if (action.equals("copiercoller") && command.equals("copiercomme_image")) {
          MathNode selection = context.getParentOfSelected();
          int[] bounds = new int[2];
          MathNode expr = ExprOps.simplify(selection, context.current);
          AppConfig.currentSession = context;  // current window used for rendering
          BufferedImage readImg = MathHtmlExporter.renderImage(expr,
                  StyleAttrs.getColorCode(expr), context.lineHeight, bounds, true);
          ImageTransfer bij = new ImageTransfer(readImg);
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(bij, null);
          return false;
      }

      Date tExecution = context.createdAt;

      // Reset for every command so a cancel from an earlier one cannot stop a new "quitter".
      cancelRequested = false;

      if (action.equals("quitter"))   // fermer toutes les zones avant de quitter
      {
          leaveZone(true, true, new boolean[1]);
          return false;
      } else if (action.equals("edite") && context.getParentOfSelected() == LabelKeys.labelNothing
              && StyleCommands.isStyleCommand(command)) {
          context.applyFormatTo(command);

          return false;
      }

      // From here on command is never null.
      if (command == null) command = "";

      // A zoom change commits pending input and returns before it would be flushed.
      if (action.equals("changezoom")) {
          commitInput();
          return true;
      } else if (action.startsWith("mouse"))
          ; // mouse actions keep the pending input
      else
          context.context.flushInput();

      if (AppConfig.isChoiceAction && handleInsertKey()) {
          action = "action_popup";
          context.history = HistoryEntry.recordAction(context, action);
          return true;
      }

      // Snapshots taken before process runs; the retry below takes them again from the possibly
      // changed block.
      MathNode znExpr = context.current;  // current element tree, being edited
      MathNode ssElem = Cons.copy(context.fallback);
      MathNode gpElem = Cons.deepCopy(context.getSelectionParent());

      if (action.equals("escape")) {
          if (context.isTableElement() && escapeAllowed) {
              context.fallback = LabelKeys.labelNothing;
              context.selectedElement = LabelKeys.labelNothing;
              code = 'T';
              return true;
          } else
              return false;
      }

      boolean insideGap = command.equals("\n") & !flagG && !flagF;
      // A return key with neither flagF nor flagG set, inside a calc table at the selection or its
      // parent, becomes the table's calc-line command with the suffix ":-1".
      if (action.equals("insere") && insideGap
              &&
              (  ExprOps.hasLocation(znExpr, ssElem, LabelKeys.labelTableCalc)
              || ExprOps.hasLocation(znExpr, gpElem, LabelKeys.labelTableCalc)   ))
      {
          action = "TableABoutons";
          command = TableButtons.commandCalculLine + ":-1";
      }

      boolean returnFlag = process(znExpr, ssElem, gpElem, tExecution);

      // A null tree after processing is retried once as a logical undo when
      // CommandSettings.enabled; otherwise the command reports failure.
      if (context.current == null)
      {
          if (CommandSettings.enabled) {
              Log.logError("Traite : expression nulle");
              action = "undoredo";
              command = "undo_logique";
              znExpr = context.current;  // current editor element, may have changed from above.
              ssElem = Cons.copy(context.fallback);
              gpElem = Cons.deepCopy(context.getSelectionParent());

              returnFlag = process(znExpr, ssElem, gpElem, tExecution);

              context.context.refreshFor(context);

          } else
              return false;
      }

      if (returnFlag)
      {
          if (cancelled)
              context.refreshStyleCursor();

          context.setHoverTarget(MathNode.getAttributeNode(context.current, LabelKeys.labelImage));

          // The main window title is refreshed, except on mousemove and affiche.
          if (context.tagName.equals("principal") && !action.equals("mousemove") && !action.equals("affiche"))
              toEditableBlock(context);
      }


      return returnFlag;
  }  // process


}  // Command handler main-class
