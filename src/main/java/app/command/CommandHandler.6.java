package app.command;

import app.calc.AppConfig;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.dialog.FileDialogs;
import app.editor.actions.MathInserter;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.exercise.builder.ExerciseBuilder;
import app.export.DocumentExporter;
import app.layout.CachedNumber;
import app.layout.Cons;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.LocaleSettings;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.text.DateUtils;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

/**
 * Executes editor commands against an {@link EditorBlock}.
 */
public class CommandHandler {

    public EditorBlock context;
    public String action;
    public String command;
    public int firstValue;
    public int secondValue;
    public char code;
    public boolean caretVisible;
    public MathNode history;
    public String parameter;

    /**
     * Loads the document held in {@code stringBuffer} into the editor block {@code c}.
     *
     * @return {@code false} when only the parameters of a "readfileparam" action were read,
     *         the result of the error dialog when a live document needs a missing login,
     *         {@code true} otherwise
     */
    public static boolean renderBuffer(CommandHandler context, EditorBlock c, String str,
            StringBuffer stringBuffer, boolean noColor, boolean noWidth, char mode,
            boolean scanHeader, boolean isForum) {
        // Bold stays set for the whole load. Every exit resets it: the parameter-only return, the
        // missing-login return and the normal end.
        c.bold = true;
        // A "readfileparam" action only reads the parameter values. It skips the history snapshot,
        // the header settings, image parsing and the document rebuild, and returns false once the
        // parameters are applied.
        boolean isServer = (context != null) && context.action.startsWith("readfileparam");
        // The history snapshot is skipped for table elements and when no command context exists.
        if ((context != null) && !c.isTableElement() && !isServer) {
            c.history = HistoryEntry.current(c.history);
            System.gc();
        }

        String timestamp = "";

        try {
            boolean wasLive = false;
            int level = 0;
            String metadata = "";

            if (scanHeader) {
                // Captures whether the block was live before the header is applied, because
                // c.level is overwritten at 112. The session-number step relies on this.
                wasLive = !isServer && (c.level > 0);
                if (!isServer) {
                    c.rules.record("write", "write");
                }
                metadata = DocumentExporter.exportSource(
                    c, isServer, stringBuffer, false, null);
                if (!isServer) {
                    c.lineHeight = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "zoom", '='), 0, 65);

                    // Domain "C", compared case-insensitively, selects the mode. Header attributes
                    // are space-separated key=value pairs.
                    DocumentExporter.applyMode(c,
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "domaine", '=').equalsIgnoreCase("C"),
                        false, true);

                    int number = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "noPalette", '='), 0, 0);
                    MathNode.setAttribute(c.rootElement, number, "noPalette");

                    number = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "noCouleur", '='), 0, 0);
                    MathNode.setAttribute(c.rootElement, number, "noCouleur");

                    number = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "noEpais", '='), 0, 0);
                    MathNode.setAttribute(c.rootElement, number, "noEpais");

                    level = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "Live", '='), 0, 0);

                    String liveStr = StringUtils.getAttributeValueWithSep(metadata, ' ', "DirectoryLive", '=');

                    // A live document is opened as a local one when it is not in the live directory
                    if ((level > 0) && (isForum || !liveStr.startsWith("../live/"))) {
                        Dialogs.showMessage(c.rootElement,
                            Translator.translateText(c.rootElement, "local_est_plus_live"));
                        level = 0;
                    }
                    c.level = level;

                    if (level > 0) {
                        c.value = StringUtils.getAttributeValueWithSep(metadata, ' ', "DirectoryLive", '=');
                        if (!c.value.startsWith("../live/")) {
                            Log.logError("traiteAfficherStrBuffStatic, fichier live n'utilisant pas le r\u00e9pertoire live");
                        }
                        c.hint = StringUtils.getAttributeValueWithSep(metadata, ' ', "FileLive", '=');
                        c.caption = "";

                        timestamp = StringUtils.getAttributeValueWithSep(metadata, ' ', "Date", '=');
                        c.createdAt = DateUtils.parseDateTime(timestamp);

                        c.maxLength = StringUtils.parseIntOrDefault(
                            StringUtils.getAttributeValueWithSep(metadata, ' ', "InactivityMax", '='), 0, 60);

                        // Level 10 keeps the title already held by the block instead of the header
                        // "Title".
                        if (level != 10) {
                            c.argument = StringUtils.getAttributeValueWithSep(metadata, ' ', "Title", '=');
                        }
                    }
                    c.loaded = false;
                    c.secondaryArg = AppConfig.serverRoot;

                    boolean isParsed = false;
                    if (level > 0) {
                        c.label = AppConfig.getLogin();
                        isParsed = true;

                    } else {
                        c.label = MathNode.getStringValue(
                            Cons.car(AppConfig.getExerciseSettings()));
                        // When the document is neither a forum nor a server read, context must be
                        // non-null here because its command path is read.
                        if (!isForum && AppConfig.isBinaryDocument(context.command)) {
                            c.hint = StringUtils.stripDrivePrefix(context.command);
                            c.caption = "";
                            String parentPath = StringUtils.getParentPath(context.command) + "/";
                            // The web name is the part of the parent path after webFolder. For
                            // example, with webFolder "pub/" and parent path "d/pub/a/b/", the
                            // name is "a/b/" and the value is webFolderPrefix + "a/b/". Without
                            // webFolder in the path, the base path and default file name are used.
                            int pos = parentPath.indexOf(AppConfig.webFolder);
                            if (pos < 0) {
                                c.value = AppConfig.getBasePath();
                                c.name = AppConfig.getDefaultFileName();
                            } else {
                                c.name = parentPath.substring(pos + AppConfig.webFolder.length());
                                c.value = AppConfig.webFolderPrefix + c.name;
                            }
                            Log.log("cheminWeb", "cheminWeb := " + c.name);

                            // Public users get auto-save mode 1; all others get -1.
                            c.autoSaveMode = (AppConfig.isUserPublic() ? 1 : -1);
                            c.code = StringUtils.getAttributeValueWithSep(metadata, ' ', "mode", '=');
                            isParsed = true;
                            // An ".html" file always loads in html mode, whatever the header says.
                            // An unknown header mode falls back to "eplwhtml".
                            if (context.command.endsWith(".html")) {
                                c.code = "html";
                            } else if (!LayoutBlock.isModeName(c.code)) {
                                c.code = "eplwhtml";
                            }
                        }
                    }

                    if (isParsed) {
                        // The full location is server root + directory + file name, with parent
                        // references removed.
                        c.placeholder =
                            StringUtils.removeParentRefs(c.secondaryArg + c.value + c.hint);
                    }
                }
            }

            int offset = 0;
            int pos;

            StringBuilder sb = new StringBuilder();
            sb.append("</").append(MathNode.toText(
                MathNode.attach(LabelKeys.labelEps8Section, (Object) LabelKeys.labelEnd), '0', false)).append(">");
            String forumItem = sb.toString();
            sb = new StringBuilder();
            sb.append("</").append(MathNode.toText(
                MathNode.attach(LabelKeys.labelEps8Group, (Object) LabelKeys.labelEnd), '0', false)).append(">");
            String message = sb.toString();

            // Cut every image block out of the buffer
            while ((pos = stringBuffer.indexOf(ImageElement.IMAGE_MARKER, offset)) >= 0) {
                int index2 = stringBuffer.indexOf(forumItem, pos);
                if (index2 < 0) {
                    index2 = stringBuffer.indexOf(message, pos);
                }
                if (index2 < 0) {
                    index2 = stringBuffer.length();
                }

                MathNode imagelabels = null;
                if (!isServer) {
                    imagelabels = ImageElement.parseImageMarkers(
                        c, stringBuffer, pos, index2);
                }
                stringBuffer.delete(pos, index2);
                offset = DocumentExporter.convertMathDelimiters(
                    stringBuffer, imagelabels, offset, pos);
            }

            MathNode metaParam = null;
            MathNode result = null;
            MathNode attProp = null;
            MathNode document = c.createFrame();

            // "#" is passed to the status line only when nothing remains after the images are
            // removed.
            String dateString = (stringBuffer.length() == 0) ? "#" : "";

            if (!isServer && (level == 0)) {
                c.context.showStatus(str, dateString);
            }

            // These global flags are set only while the buffer is parsed and are cleared again
            // after the parse.
            AppConfig.isFormOpen = true;
            AppConfig.isDateChecked = noWidth;

            if (stringBuffer.length() != 0) {
                try {
                    if (mode != 'E') {
                        // Drops everything up to and including the "?>" that closes a prolog. For
                        // example, a "?>" found at index 20 deletes characters 0 to 21.
                        pos = stringBuffer.indexOf("?>");
                        if (pos >= 0) {
                            stringBuffer.delete(0, pos + 2);
                        }

                        MathNode tree =
                            MathNode.parseBuffer(c,
                                stringBuffer, true, "", document);
                        result = ExerciseBuilder.buildExerciseTree(
                            c, "", tree, mode);
                        result = Cons.car(result);
                    } else if (noColor || noWidth) {
                        StringBuffer strBufTemp = new StringBuffer();

                        // Decided on the buffer before parsing, and used afterwards to resolve
                        // images relative to the caption's parent path.
                        boolean isLive = stringBuffer.indexOf(ImageElement.IMAGE_REFERENCE_KEY) >= 0;
                        int[] ptIndex = new int[1];
                        LayoutBlock.firstLabel = null;

                        result = MathNode.parseBufferWork(c,
                            stringBuffer, strBufTemp, ptIndex,
                            true, StyleCodes.emptyCode(), document);
                        if (isServer) {
                            // Only the parameters are read
                            c.nextCursor = ParamEditor.applyParamValues(c,
                                MetaHelper.getParamNode(result));
                            c.savedPrimary = null;
                            c.savedSecondary = null;
                            c.bold = false;

                            c.context.pushBlock(c);
                            c.context.show(c);
                            return false;
                        }

                        if (result != null) {
                            result = LayoutBlock.fixStructure(result);
                            // A group root loads the student's path list from the server.
                            if ((context != null) && (result.getLeft() == LabelKeys.labelEps8Group)) {
                                context.loadPathList();
                            }
                            // Wrap the root up to a document
                            if (!(result instanceof LayoutBlock)) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelParagraph, document, new Cons(result),
                                        result.getText());
                            }
                            if (result.getLeft() == LabelKeys.labelParagraph) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelSection, document, new Cons(result),
                                        result.getText());
                            }
                            if (result.getLeft() == LabelKeys.labelSection) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelDocument, document, new Cons(result),
                                        result.getText());
                            }
                            result = LayoutBlock.stripEmpty(
                                result, noWidth, false);
                            if (isLive) {
                                String parentPath = StringUtils.getParentPath(c.caption);
                                result = ImageElement.resolveImage(c, parentPath, result);
                            }

                            result =
                                QuizReportBuilder.processWithReset(c, result,
                                    c.rules.hasLive ? 1 : -1);
                            // The tree holds the meta node, the parameters and the body, read in
                            // that order below.
                            MathNode tree = MetaHelper.getMetaAndParams(
                                QuizReportBuilder.getDynLineIndex(
                                    c.rootElement, result, c.getDisplayOptions().format));

                            // Process the title
                            attProp = Cons.car(tree);
                            if (attProp != null) {
                                String attValue = MetaHelper.getMetaText(attProp, "titre");
                                // An empty "titre" keeps the title set from the header.
                                if (!attValue.isEmpty()) {
                                    c.argument = attValue;
                                }
                            }

                            // Process the parameters
                            metaParam = Cons.second(tree);
                            if (metaParam != null) {
                                metaParam = ParamEditor.applyParamValues(c, metaParam);
                            }

                            result = Cons.third(tree);
                            // Process possible calculation tables
                            if (c.isTableElement()) {
                                MathNode tabCalc =
                                    ExprOps.findFirst(
                                        result,
                                        LabelKeys.labelTableCalc, false);
                                boolean isTabCalc = (tabCalc != LabelKeys.labelNothing);
                                if (isTabCalc) {
                                    MathNode tabCont = ExprOps.simplify(tabCalc, result);
                                    if (StyleAttrs.isFragment(tabCont)) {
                                        isTabCalc = false;
                                    } else {
                                        // Check that all other cells were empty
                                        if (!LayoutBlock.isEmptyNode2(
                                                TreeCursorEdit.replaceBasic(result, tabCalc, TextBox.repeatWord(1, "")))) {
                                            Dialogs.showMessage(c.rootElement,
                                                Translator.translateText(c.rootElement, "extraction_de_tableCalcul"));
                                        }
                                        MathNode para = LayoutBlock.defaultPara;
                                        MathNode section = LayoutBlock.wrapSection(
                                            LayoutBlock.wrapSiblings(tabCont, LayoutBlock.defaultPage, ""),
                                            para, LayoutBlock.defaultPage, false);
                                        result = LayoutBlock.wrapSection(LayoutBlock.tableBreak, section, LayoutBlock.defaultPage, false);
                                    }
                                }

                                if (!isTabCalc) {
                                    Dialogs.showMessage(c.rootElement,
                                        Translator.translateText(c.rootElement, "pas_de_tableCalcul"));
                                    result = null;
                                }
                            }

                            result = MathInserter.expandList(c, result);
                        }
                    } else {
                        // Without an "<html " tag, a live document asks the user whether to open
                        // it with formatting. Every other case sets no justification.
                        if (stringBuffer.indexOf("<html ") < 0 && level != 0) {
                            AppConfig.isJustified =
                                Dialogs.confirm(c.rootElement, Translator.translateText(c.rootElement, "ouvre_avecMEF"));
                        } else {
                            AppConfig.isJustified = false;
                        }

                        result =
                            ClipboardPaste.parseClipboardText(
                                c, stringBuffer, document, StyleCodes.emptyCode());
                        result = LayoutBlock.wrapWithLevel(result, document, false);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    result = null;
                    Log.logError("traiteAfficherStrBuff : " + ex2.getMessage());
                }
            }

            // A level-10 block element reports its reception time. The timestamp is "" unless a
            // live header supplied "Date".
            if (c.isBlockElement() && (c.level == 10)) {
                String bufComm = c.styleKey + c.formatKey;
                ServerApi.updateLastReception(bufComm, timestamp);
            }
            AppConfig.isFormOpen = false;
            AppConfig.isDateChecked = false;

            // Any failure to build a result, including a rejected calculation table or a parse
            // exception, leaves an empty text document. Clearing scanHeader and level also
            // prevents the session request and the header selection and cursor from being applied
            // to it.
            if (result == null) {
                result = LayoutBlock.wrapTextParagraph(document, "");
                LayoutBlock.firstLabel = LabelKeys.labelDocument;
                scanHeader = false;
                level = 0;
            }

            if (c.rules.applyOverlay) {
                result = QuizReportBuilder.computeFinalAnswer(c, result);
            }

            c.current = result;
            c.setLastCursor(attProp);
            c.nextCursor = metaParam;

            // Both start null and nothing sets them before the checks below. So whenever
            // readNextData holds, the "selection" and "curseur" header attributes are always
            // consulted.
            MathNode lastCursor = null;
            MathNode selector = null;

            // Get the session number of a live document
            if (scanHeader && (level > 0) && !wasLive) {
                if ((c.level > 0) && !AppConfig.hasLogin()) {
                    c.bold = false;
                    return Dialogs.showErrorAndFail(c.rootElement, "");
                }
                c.label = AppConfig.getLogin();
                c.depth = ServerApi.getSessionNumber(c.value, c.hint, c.label);
            }

            // Selection and cursor may come from the header
            boolean readNextData = scanHeader && ((level != 0) || c.rules.hasLive);
            if (readNextData && (selector == null)) {
                String strBufAux = StringUtils.getAttributeValueWithSep(metadata, ' ', "selection", '=');
                if (!strBufAux.equals("")) {
                    selector = MathNode.parseDefault(strBufAux, true);
                }
            }
            if (readNextData && (selector != null)) {
                c.selectedElement = selector;
            } else {
                c.selectedElement = LabelKeys.labelNothing;
            }

            if (readNextData && (lastCursor == null)) {
                String strBufAux = StringUtils.getAttributeValueWithSep(metadata, ' ', "curseur", '=');
                if (!strBufAux.equals("")) {
                    lastCursor = MathNode.parseDefault(strBufAux, true);
                }
            }
            if (readNextData && (lastCursor != null)) {
                c.fallback = lastCursor;
            } else {
                c.fallback = ExprOps.deriveCondition(c, c.current);
            }

            c.tmpElement = null;

            c.context.refresh(c);
            // A level-10 document is refreshed and pushed but not shown.
            if (c.level != 10) {
                c.context.show(c);
            }
            c.context.pushBlock(c);
            c.anchorX = -10;
            c.anchorY = -10;

            // The history is advanced only when a command context drives the load.
            if (context != null) {
                c.history = HistoryEntry.navigate(c, context.action);
                context.caretVisible = true;
                context.code = 'T';
            }

            c.saveState(3);
        } catch (Exception ex2) {
            Log.logError("traiteAfficherStrBuff FINAL : " + ex2.getMessage());
        }
        c.bold = false;
        return true;
    }

    /**
     * Records the command in the history, or for "live" refreshes the status
     * and moves the cursor to the end of a live document.
     */
    public void applyCommand(String action) {
        if (!action.equals("live")) {
            context.history = HistoryEntry.navigate(context, this.action);
        } else {
            context.context.showStatus(context.placeholder, "");

            // A level-10 live refresh moves the cursor after the last element and clears the
            // selection.
            if (context.level == 10) {
                context.fallback = ExprOps.lastOf(context.current);
                context.selectedElement = LabelKeys.labelNothing;
                if (AppConfig.isCompact) {
                    ExprOps.simplify(
                        ExprOps.positionAfter(context.current,
                            context.fallback),
                        context.current);
                }
            }
        }
        // Both branches leave the caret visible with code 'T', as after a load or text insertion.
        caretVisible = true;
        code = 'T';
    }

    /** Show command examples ("com", "elem" or "autres") in the results panel. */
    public void showExamples(String type) {
        String title = "";
        Cons defaultWidth;
        MathNode defaultPara;
        if (type.equals("com")) {
            Cons commandWidth = new Cons(100, 65);
            MathNode arguments = LayoutBlock.wrapTextParagraph(commandWidth, "");
            title = Translator.translateText(
                context.rootElement, "operateurs_commandes");

            MathNode dimension =
                LayoutBlock.adjustWidth(LocaleSettings.areEqual(context, commandWidth), 100, 65, false);
            int width = dimension.getValueAt(65);
            // The page is 20 wider than the adjusted command column; for example, a column of 180
            // gives 200.
            defaultWidth = new Cons(width + 20, 65);
            Cons comContent = new Cons(dimension, TextBox.repeatWord(1, ""));
            defaultPara = LayoutBlock.wrapSection(
                FormulaParser.build(LabelKeys.labelParagraph, defaultWidth, comContent, ""),
                arguments, defaultWidth, true);

        } else {
            String heading = "";
            defaultWidth = new Cons(600, 65);
            MathNode arguments = LayoutBlock.wrapTextParagraph(defaultWidth, "");
            if (type.equals("elem")) {
                heading = Translator.translateText(
                    context.rootElement, "exemples_elementaires");
            }
            // Any other type gets an empty heading.
            if (type.equals("autres")) {
                heading = Translator.translateText(
                    context.rootElement, "autres_exemples");
            }
            String buffer = "<Eps8Par-1> \"" + heading + "\" </Eps8Par-1>";
            MathNode rawMarkup =
                MathNode.parseString(
                    context, buffer, true, "", defaultWidth);
            MathNode headingPara = LayoutBlock.wrapSection(rawMarkup, arguments, defaultWidth, true);

            String nom = Translator.translateText(
                    context.rootElement, "comMaj");
            String strNum = Translator.translateText(
                    context.rootElement, "nomMaj");
            String strSel = Translator.translateText(
                    context.rootElement, "prioMaj");
            StringBuffer strVec =
                LocaleSettings.buildMarkup(type, nom, strNum, strSel);
            defaultPara =
                MathNode.parseBuffer(
                    context, strVec, true, StyleCodes.emptyCode(), defaultWidth);
            defaultPara =
                LayoutBlock.wrapSection(defaultPara, headingPara, defaultWidth, true);
        }

        MathNode page = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(defaultWidth, ""), defaultPara, defaultWidth, true);
        // The title stays empty except for "com". The page width is the first element of
        // defaultWidth.
        context.context.showResult(page, title,
            Cons.carInt(defaultWidth),
            480);
    }

    /** Insert a plain text element at the cursor. */
    public void insertText(String str, boolean toRebuild) {
        // The escape mark is inserted as a quoted space, with the cursor derived from the document
        // instead of placed at its end.
        if (str.equals(StringUtils.LT_ESCAPE_MARK)) {
            context.fallback = ExprOps.deriveCondition(context, context.current);
            str = "\" \"";
        } else {
            context.fallback = ExprOps.lastOf(context.current);
        }

        MathNode document = context.createFrame();
        MathNode fragment =
            MathNode.parseParagraph(context,
                str, false, true, "telQuel", document);
        context.current = LayoutBlock.wrapSection(fragment, context.current, document, toRebuild);
        context.selectedElement = LabelKeys.labelNothing;
        context.history = HistoryEntry.navigate(context, action);
        caretVisible = true;
        code = 'T';
    }

    private void resetContext() {
        context.context.reset();
    }

    private void dispatch(String str) {
        context.context.execute(str);
    }

    /**
     * Evaluate the current document; "corriger" also marks the answers and the
     * expected values as writable.
     *
     * @return {@code null} when the entered text is rejected
     */
    public MathNode evaluateInput(String str) {
        String text = context.rules.currentText();
        // A non-empty current text must pass the password check, or nothing is evaluated and null
        // is returned.
        if (!text.equals("") && !this.checkPassword()) {
            return null;
        }

        boolean evalCorrige = str.equalsIgnoreCase("corriger");

        context.rules.record("result", context.current.getLeft());

        context.rules.evaluated = true;
        context.rules.setText(text);
        context.rules.correct = evalCorrige;
        // Correction mode makes the answers and expected values writable before the report is
        // built.
        if (context.rules.correct) {
            MathNode.setProperty(context.rules.answers, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
            MathNode.setProperty(context.rules.expected, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
        }

        MathNode newCur =
            QuizReportBuilder.processWithReset(context, context.current, -1);
        newCur = MathInserter.expandList(context, newCur);
        context.context.finishEdit(context);

        // The new document comes first, followed by three empty slots and the empty-number
        // sentinel.
        return new Cons(newCur, LabelKeys.labelNothing, LabelKeys.labelNothing,
            LabelKeys.labelNothing, CachedNumber.emptySentinel);
    }

    /** Keep the first ";"-separated token of the server reply for the student, or "" without a student. */
    private void loadPathList() {
        String answers = "";
        if (!AppConfig.studentName.equals("")) {
            answers = ServerApi.fetchReply(AppConfig.studentName);
            // Only the first ";" token is kept; for example, "a;b;c" gives "a".
            AppConfig.currentOutput =
                StringUtils.getNthToken(answers, 0, ";");
        } else {
            AppConfig.currentOutput = "";
        }
    }

    /** Open a file chosen by the user and paste its content. */
    private MathNode openFile() {
        // "?" means no path was given, so the import dialog handles the action and nothing is
        // returned.
        if (command.equals("?")) {
            FileDialogs.importFile(
                context, action, command);
            return null;
        }
        context.context.beginOpen();
        boolean fileSelected = true;

        MathNode temp =
            ImageElement.loadFromFile(context, command, fileSelected);
        context.context.endOpen();
        if (temp == null) {
            Dialogs.showErrorAndFail(context.rootElement,
                Translator.translateText(context.rootElement, "cannot_open_file"));
            return null;
        }
        // The loaded expression must be pending before pasteExpression is called.
        ClipboardPaste.pendingExpression = temp;

        temp =
            ClipboardPaste.pasteExpression(
                context, "", context.current, context.fallback,
                context.getParentOfSelected(),
                context.getParentOfSelected(), fileSelected);
        // A "couple" result is unwrapped to its second element.
        if (Cons.car(temp) == Symbol.ofEscaped("couple")) {
            temp = Cons.second(temp);
        }

        return temp;
    }
}
