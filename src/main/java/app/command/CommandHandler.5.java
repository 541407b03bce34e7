package app.command;
import app.citation.CitationBuilder;
import app.clipboard.ClipboardPaste;
import app.calc.AppConfig;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.dialog.AppFiles;
import app.layout.CachedNumber;
import app.layout.Cons;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Symbol;
import app.editor.Startup;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import app.writer.WriteBuilder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandHandler {
    public EditorBlock context;

    public String action;

    public String command;

    public char code;

    public boolean caretVisible;

    public MathNode backup;

    public String busy;

    public int counter;

    private static void refreshStatus(EditorBlock context) {
        String domain = AppConfig.versionLabel(context.rootElement, true, true);
        showText(context, domain);
    }

    private void testGlobalVariable() {
        MathNode options = MathNode.getOption(this.context.rootElement, LabelKeys.labelOption);
        String infoTest = AppConfig.versionLabel(this.context.rootElement, true, false) + " | projet du "
                + AppConfig.buildDate + "\nnumLancement=" + Startup.launchCount + "\nnumLancement="
                + MathNode.getParameter(this.context.rootElement, "numLancement") + "  numInstanceApplet="
                + MathNode.getParameter(this.context.rootElement, "numInstanceApplet") + "\nlangue="
                + MathNode.getString(options, "langue_iso");
        String before = "\nGlobale de test avant = " + AppConfig.currentUser;
        Dialogs.showMessage(this.context.rootElement, infoTest + before);
        // The user's answer replaces the global value, and the second message shows the result.
        AppConfig.currentUser = promptText(this.context, "", "Test de modif de var globale",
                AppConfig.currentUser, Boolean.valueOf(false), "test");
        String after = "\nGlobale de test avant = " + AppConfig.currentUser;
        Dialogs.showMessage(this.context.rootElement, infoTest + after);
    }

    private void openDocumentPanel(MathNode anchor) {
        // Blocks are cleared before the insertion point is set and the command is dispatched.
        this.context.context.clearBlocks();
        this.context.insertionPoint = anchor;
        AppConfig.logAction(true, "choixaction-sansmaj");
        this.context.context.dispatchCommand(this.context);
    }

    private boolean handleFavorite() {
        boolean update = true;
        // A non-empty placeholder takes precedence over the caption. State is saved and the panel
        // closed only when update stays true; the method returns false in every case.
        if (StringUtils.hasText(this.context.placeholder)) {
            if (this.action.equals("ajout_favoris")) {
                AppFiles.setRecentItem(this.context, this.context.placeholder, this.context.argument);
            } else if (this.action.equals("suppr_favoris")) {
                AppConfig.favoriteUrls = AppFiles.remove(this.context.placeholder,
                        AppConfig.favoriteUrls);
            }
        } else if (!this.context.caption.equals("")) {
            if (this.action.equals("ajout_favoris")) {
                AppFiles.setFavoriteLink(this.context, this.context.caption, this.context.argument);
            } else if (this.action.equals("suppr_favoris")) {
                AppConfig.favoriteFiles = AppFiles.remove(this.context.caption,
                        AppConfig.favoriteFiles);
            } else {
                update = false;
            }
        } else {
            update = false;
        }
        if (update) {
            AppFiles.saveStateFiles(this.context.rootElement);
            this.context.context.close();
        }
        return false;
    }

    public boolean reloadDocument() {
        EditorBlock block = this.context.context.currentBlock();
        AppConfig.logAction(false, "bb");
        // The home panel is redrawn through HomePanel; any other block has its structure repaired
        // before the command restarts.
        if (block.elementName.equals("accueil")) {
            HomePanel.show(block, true, true);
        } else {
            block.content = LayoutBlock.fixStructure(block.content);
            startCommand(block);
            block.context.clearSelection();
            block.context.refreshBlock(block);
            block.context.showBlock(block);
        }
        block.context.showBlock(block);
        return true;
    }

    public static void startCommand(EditorBlock context) {
        if (context != null) {
            // A handler with action "zz" and code 'T', dispatched with the caret visible. A null
            // context is ignored.
            CommandHandler lm = new CommandHandler(context, "zz", "", "", 0, 0);
            lm.caretVisible = true;
            lm.code = 'T';
            context.context.dispatch(lm);
        }
    }

    public boolean redisplayPanel() {
        // Only the main panel can be redisplayed; any other panel type is logged and refused.
        if (!this.context.tagName.equals("principal")) {
            Log.logError(new StringBuilder(
                    "reafficherPanneau, le type de panneau n'est pas principal : ")
                            .append(this.context.tagName).toString());
            return false;
        }
        // Elements other than the document lose their anchor and history.
        if (!this.context.elementName.equals("document")) {
            this.context.anchorNode = LabelKeys.labelNothing;
            this.context.history = null;
        }
        this.context.selectedElement = LabelKeys.labelNothing;
        startCommand(this.context);
        this.context.focusable = true;
        toEditableBlock(this.context);
        this.context.context.update(this.context);
        return false;
    }

    private MathNode copyOrPaste(String operation, MathNode source, MathNode selection, MathNode target,
            boolean force) {
        // For copies in a table element, a missing target becomes null.
        if (!operation.startsWith("coller") && this.context.isTableElement()
                && target == LabelKeys.labelNothing) {
            target = null;
        }
        // Operator precedence makes this read as (neither cut nor paste) or force, so cut and
        // every paste variant get through only when force is true.
        if (!operation.equals("couper") && !operation.startsWith("coller") || force) {
            if (operation.startsWith("coller")) {
                if (detectLanguage(this.context.rootElement)) {
                    return LabelKeys.labelFalse;
                }
                AppConfig.isSpellChecking = true;
                AppConfig.isCentered = true;
                // Justification is on only for a plain "coller" outside the input zone and the
                // translation element.
                AppConfig.isJustified = operation.equals("coller")
                        && !this.context.elementName.equals("zonedesaisie")
                        && !this.context.elementName.equals("traduction");
                AppConfig.lastPath = "";
            } else {
                if (target == LabelKeys.labelNothing) {
                    // With no target, email and "copy as" copies fall back to null. Every other
                    // copy needs a selection and must be a MathML copy, which takes its target
                    // from the selection.
                    if (operation.startsWith("copierpouremail") || operation.startsWith("copiercomme")) {
                        target = null;
                    } else {
                        if (selection == LabelKeys.labelNothing) {
                            return LabelKeys.labelFalse;
                        }
                        if (!operation.startsWith("copier_mathml")) {
                            return LabelKeys.labelFalse;
                        }
                        target = ExprOps.lastRelationAlt(source, selection);
                        if (target == LabelKeys.labelNothing) {
                            return LabelKeys.labelFalse;
                        }
                    }
                }
                // The selection is cleared on every copy path, so only the target is passed on.
                selection = LabelKeys.labelNothing;
                AppConfig.isMaximized = false;
                if (operation.startsWith("copier_mathml")) {
                    AppConfig.isMaximized = operation.equals("copier_mathml_word");
                    MathNode converted = ExprOps.simplify(target, source);
                    // A MathML copy stops here unless simplifying gives a MathUtils node that the
                    // parser accepts.
                    if (!(converted instanceof MathUtils) || FormulaParser.isInvalid(converted)) {
                        return LabelKeys.labelFalse;
                    }
                }
                AppConfig.currentSession = this.context;
                AppConfig.isAnimated = false;
                AppConfig.isSelectionActive = false;
                AppConfig.isDirty = true;
                // Hours, minutes and seconds with no separators, e.g. 14:05:09 gives "140509".
                AppConfig.exerciseTitle = new SimpleDateFormat("HHmmss").format(new Date());
                AppConfig.currentExercise = null;
                AppConfig.fontSize = 1;
                AppConfig.isFormOpen = true;
            }
            this.context.context.beginEdit();
            MathNode result = buildDeleteStep(source, selection, target);
            // Both flags may have been raised in buildDeleteStep for HTML source copies; they are
            // cleared here whatever path it took.
            AppConfig.isAutoSplit = false;
            AppConfig.isPaused = false;
            this.context.context.finishEdit();
            AppConfig.isSpellChecking = false;
            AppConfig.isFormOpen = false;
            AppConfig.isCentered = false;
            this.caretVisible = true;
            return result;
        }
        return LabelKeys.labelFalse;
    }

    private MathNode buildDeleteStep(MathNode source, MathNode selection, MathNode target) {
        MathNode result = null;
        int savedLineHeight = this.context.lineHeight;

        // Exceptions are logged and swallowed; the result then stays null.
        try {
            if (this.command.equals("copier_html_source")) {
                this.context.lineHeight = 65;
                AppConfig.isAutoSplit = true;
                AppConfig.isPaused = true;
                // Reset before export so the count shown afterwards comes only from this export.
                AppConfig.selectionStart = 0;
            } else {
                AppConfig.isAutoSplit = false;
                AppConfig.isPaused = false;
            }
            if (!this.command.startsWith("coller")) {
                ClipboardPaste.clipboardHtml = "";
                if (this.command.equals("copier_html_source")) {
                    ClipboardPaste.clipboardHtml = HtmlExporter.export(this.context,
                            ExprOps.simplify(target, source), false,
                            this.command.startsWith("copierpouremail"), "", "", "");
                    if (this.command.equals("copier_html_source") && AppConfig.selectionStart > 0) {
                        Dialogs.showMessage(this.context.rootElement,
                                Translator.translateText(this.context.rootElement, "big_image_del")
                                        + " : " + AppConfig.selectionStart);
                    }
                }
            }
            if (this.command.startsWith("copierpouremail")
                    || this.command.startsWith("copiercomme")) {
                MathNode tmp = ExprOps.simplify(target, source);
                if (tmp.getHead() == LabelKeys.labelBlank || LayoutBlock.isEmpty(tmp)) {
                    target = null;
                }
                String suffix = "";
                // The part after the first underscore is a suffix: "copiercomme_xyz" becomes
                // command "copiercomme" with suffix "xyz". Without an underscore the suffix is
                // empty.
                int vPos = this.command.indexOf("_");
                if (vPos >= 0) {
                    suffix = this.command.substring(vPos + 1, this.command.length());
                    this.command = this.command.substring(0, vPos);
                }
                // A "test" suffix is allowed only after the password prompt succeeds. The saved
                // line height is restored by hand because this return skips the restore at the
                // end.
                if (suffix.equals("test") && !this.context.isPromptPassword()) {
                    this.context.lineHeight = savedLineHeight;
                    return LabelKeys.labelFalse;
                }
                // The command is rebuilt with the normalized suffix, so a bare "copiercomme" ends
                // up as "copiercomme_" followed by the normalized empty suffix.
                this.command = this.command + '_' + this.context.rules.normalize(suffix);
            }
            // Taken before the paste so a change of document by the paste can be detected below.
            String lastDocument = this.context.rules.lastDocument;
            result = ClipboardPaste.copyOrPaste(this.context, source, selection, target, this.command);
            if (this.command.startsWith("copierpouremail")) {
                CitationLauncher.sendMail(LayoutBlock.containsBreakpoint(source, 80),
                        Translator.translateText(this.context.rootElement, "SupprEtColler"));
            }
            if (this.command.equals("coller")) {
                if (!AppConfig.lastPath.equals("")) {
                    this.busy = AppConfig.lastPath;
                    // A non-empty lastPath left by the paste is kept in busy together with a
                    // counter of 2.
                    this.counter = 2;
                }
                // When the paste switched documents, the caption moves to the placeholder unless
                // one is already set, and the history entry is refreshed.
                if (!lastDocument.equals(this.context.rules.lastDocument)) {
                    if (this.context.placeholder.equals("")) {
                        this.context.placeholder = this.context.caption;
                    }
                    this.context.caption = "";
                    this.context.history = HistoryEntry.refresh(this.context.history);
                }
                this.context.context.showBlock(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logError("copiercoller : " + e.getMessage());
        }
        // Reached after normal completion and after a caught exception, so the temporary line
        // height of 65 never outlives the call.
        this.context.lineHeight = savedLineHeight;
        return result;
    }

    // Appends an empty cell to each table section whose last cell is not already empty.
    private static void clearCells(MathNode rows) {
        // An empty list (null) leaves everything unchanged.
        while (rows != null) {
            MathNode pair = Cons.car(rows);
            MathNode row = Cons.car(pair);
            MathNode saveRow = row;
            if (row.getHead() == LabelKeys.labelDocument) {
                MathNode table = FormulaParser.firstArg(row);
                if (table.getHead() == LabelKeys.labelSection) {
                    MathNode body = table.getArgs();
                    MathNode lastCell = Cons.lastElement(body);
                    if (!LayoutBlock.isEmpty(lastCell)) {
                        MathNode emptyCell = LayoutBlock.makeTerm(lastCell.getStyle(), lastCell.getPosition());
                        MathNode newTable = FormulaParser.withArgs(table,
                                Cons.append2(Cons.copy(body), emptyCell));
                        MathNode newRow = FormulaParser.withArgs(row, new Cons(newTable));
                        // The new row goes both into the layout and into the pair, so the two stay
                        // consistent.
                        LayoutBlock.replace(saveRow, newRow);
                        Cons.setCar(pair, newRow);
                    }
                }
            }
            rows = Cons.cdr(rows);
        }
    }

    private void clearStyleNoop(EditorBlock editor, String operatorText) {
    }

    private MathNode buildCitation(EditorBlock editor) {
        MathNode saveExpr = editor.content;
        MathNode docWrapper = FormulaParser.make(LabelKeys.labelDocument, saveExpr.getStyle(),
                Cons.copy(saveExpr.getArgs()), saveExpr.getPosition());
        // The label is "citer:....", then the command, a space and the translated suffix.
        String citationText = "citer:...." + this.command + " "
                + Translator.translateText(this.context.rootElement, "citation_adit");
        MathNode citationDoc = Cons.asList(CitationBuilder.build(editor, docWrapper, LabelKeys.labelNothing,
                LabelKeys.labelNothing, citationText, false, false));
        MathNode citationRow = ExprOps.lastOf(citationDoc);
        MathNode citationRel = new Cons(citationDoc, citationRow, LabelKeys.labelNothing,
                Symbol.of(citationText), CachedNumber.sentinelC);
        // Returned as a one-element list holding the citation relation.
        return new Cons(citationRel);
    }

    private MathNode buildWriteNode(EditorBlock editor) {
        MathNode saveExpr = editor.content;
        MathNode selectionExpr = LayoutBlock.extractSelection(saveExpr, saveExpr.getStyle());
        MathNode docWrapper = FormulaParser.make(LabelKeys.labelDocument, selectionExpr.getStyle(),
                new Cons(selectionExpr), selectionExpr.getPosition());
        MathNode writeParam = ExprOps.deriveCondition(editor, docWrapper);
        this.context.rules.put("write", "");
        this.context.rules.put("write", LabelKeys.labelDocument);
        MathNode writeBody = WriteBuilder.build(editor, docWrapper, -1);
        // Editing ends only after the write body has been built from the wrapped selection.
        editor.context.endEdit(editor);
        MathNode writeRow = new Cons(writeBody, writeParam,
                LabelKeys.labelNothing, LabelKeys.labelNothing,
                CachedNumber.sentinelC);
        return new Cons(writeRow);
    }

    private void endEditAction(EditorBlock editor) {
        editor.context.stopEditing();
    }

    private void resetViewAction(EditorBlock editor) {
        editor.context.resetView();
    }

    private void releaseLockAction(EditorBlock editor) {
        editor.context.releaseLock();
    }

    public static void openDocument(EditorBlock editor, String filename) {
        editor.context.openFile(editor, filename, false);
    }

    private void applyCommandAction(EditorBlock editor) {
        boolean ok = true;
        // The mode is stored even when the "test" password check fails; only rendering is skipped.
        this.context.rules.mode = this.command;
        if (this.command.equals("test")) {
            // "test" renders only after the password prompt succeeds.
            ok = this.context.isPromptPassword();
        }
        if (ok) {
            editor.context.render();
        }
    }

    private void flushPendingAction(EditorBlock editor) {
        editor.context.flushPending();
    }

    public boolean openPanelByName(String param) {
        this.context.context.selectPanel(param);
        this.context.context.resetPanels();
        this.context.context.relayout();
        this.context.context.activate(this.context);
        if (this.context.elementName.equals("document")) {
            // 84 is 'T', matching the code set in startCommand.
            this.code = 84;
            this.caretVisible = true;
            HomePanel.cachedHome = null;
            return true;
        } else if (this.context.elementName.equals("accueil")) {
            HomePanel.show(this.context, false, true);
        }
        return false;
    }

    public boolean selectIndex(int id) {
        int w = Cons.length(this.context.tmpElement);
        // Refuses while there is no history entry or one is still pending, and when lineIndex is
        // negative or the list is empty.
        if (this.context.history == null || this.context.history.pending != null) {
            return false;
        }
        if (this.context.lineIndex < 0 || w < 1) {
            return false;
        }
        // id must lie in 0..w-1, e.g. 0 to 2 for three elements.
        if (id > w - 1 || id < 0) {
            return false;
        }
        this.context.lineIndex = id;
        adjustLineEnds(this.context);
        FormulaParser.modified = true;
        // A new history entry is recorded after the line change. Code 84 is the character 'T', the
        // same code startCommand uses.
        this.context.history = HistoryEntry.of(this.context);
        this.code = 84;
        this.caretVisible = true;
        return true;
    }

    public boolean writeString(String str, String filename, boolean withStyle, boolean mathML) {
        return writeBuffer(str, new StringBuffer(filename), true, false, 'E', withStyle, mathML);
    }

    public boolean writeBuffer(String docName, StringBuffer text, boolean remove010,
            boolean justImport, char format, boolean withStyle, boolean rootEditor) {
        // Only the 'E' format is accepted in kiosk mode.
        if (format != 'E' && AppConfig.isKioskMode) {
            Dialogs.showMessage(EditorBlock.getMain().rootElement,
                    "N'est pas un fichier EpsilonWriter (est un Tetris ou un Aplusix)");
            return false;
        }
        boolean fixLineEx = renderBuffer(this, this.context, docName, text, remove010, justImport,
                format, withStyle, rootEditor);
        // The image comparison runs only after a successful render with style, for the root
        // editor.
        if (withStyle && rootEditor && fixLineEx) {
            ImageElement.areEqual(this.context, this.context.content);
        }
        return fixLineEx;
    }
}
