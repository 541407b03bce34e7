/*
 * Turns one editor action and its command string into work on an EditorBlock. The constructors
 * store the action, the command and the flag letters; processCommand answers a few actions itself,
 * guards a null block and then calls process, which dispatches on the action name to file reading
 * and writing, web upload, clipboard, search and replace, options, login and editing helpers.
 * Editing branches leave a marker list in newBlock; the shared tail of process installs it through
 * buildDisplayResult, applyTree and adjustLineEnds. State travels through this handler's fields
 * (code, caretVisible, cancelled, busy), the block's own fields and many static AppConfig flags,
 * which the write and copy paths set before rendering and clear afterwards.
 */
package app.command;

import algebra.dynamic.rules.FunctionPlots;
import algebra.dynamic.rules.LimitCalculator;
import algebra.dynamic.rules.SolveurAlgebrique;
import algebra.dynamic.rules.StepGenerator;
import algebra.dynamic.rules.TableButtons;
import app.algebra.factor.GuardedEval;
import app.algebra.factor.ParamGenerator;
import app.algebra.factor.Simplifier;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.TableauRules;
import app.calc.Translator;
import app.calc.WidgetTemplates;
import app.clipboard.ClipboardPaste;
import app.clipboard.ImageTransfer;
import app.dialog.AppFiles;
import app.dialog.FileDialogs;
import app.editor.Startup;
import app.editor.actions.DeleteOperations;
import app.editor.actions.MathInserter;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.equation.mathml.MathHtmlExporter;
import app.exercise.ExerciseChecker;
import app.exercise.LanguageText;
import app.exercise.TetrisQuizExporter;
import app.exercise.WidgetModels;
import app.exercise.builder.ExerciseBuilder;
import app.export.DocumentExporter;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.EncodedImage;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LatexConverter;
import app.layout.LayoutBlock;
import app.layout.LocaleSettings;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.MetaHelper;
import app.layout.FormulaParser;
import app.layout.NodeKeys;
import app.layout.PatternMatcher;
import app.layout.PropertyList;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.layout.Unifier;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.remote.UniqueIdGenerator;
import app.session.SessionTrees;
import app.text.DateUtils;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import app.writer.WriteBuilder;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class CommandHandler {

    /**
     * Semicolon-separated sample expressions inside a math wrapper. showDevelopmentExamples parses
     * this text once with MathNode.parseDefault, walks the children of the parsed node and runs
     * each child through the simplifier at algebra levels 0 to 3, which gives one table row per
     * expression.
     */
    public static String sampleFormulas
            = "<math>2x+3x;2x+3x+4x;xx^[2];xx^[2]x^[3];x(2x+1);(x+y)(a+b);(x+2y)^[2];(a+b)^[3];(-a)^[2];(2ab^[2])^[3]"
            + ";({frac [2x^[2]] [3y]})^[2];{frac [2(x+1)] [3(x-2)]};2(x+1)=3(x-2);{root [a]}^[2];{root [a+2]}^[4]</math>";

    /**
     * The block this handler acts on. newDocument, loadBuffer, selectNextZone and the fermer and
     * readURL branches replace it, so any later step of the same call works on the new block, not
     * on the one the handler was built with.
     */
    public EditorBlock context;
    public String action;
    public String command;
    /**
     * Set when the flags string contains the letter S; flagF comes from A and flagG from C.
     * buildFlags writes the string back in the order A, S, C for a chained handler.
     */
    public boolean explainFlag;
    public boolean flagF;
    public boolean flagG;
    public int originX;
    public int height;
    public boolean escapeAllowed;
    /**
     * Refresh code left on the handler. configure starts it as a space, most edits set 'T' and
     * cursor moves set 'C'. openPanelByName and selectIndex store 84, which is the character code
     * of 'T'.
     */
    public char code;
    public boolean caretVisible;
    /**
     * Starts true in configure. The resize, scroll, petitscroll, mousemove and changelangue
     * branches and commitInput clear it, and processCommand calls refreshStyleCursor after a
     * handled command only while it is still true.
     */
    public boolean cancelled;
    public MathNode backup;
    public MathNode selectedNode;
    public boolean dirty;
    public MathNode parentNode;
    /**
     * Status text for the search, replace and paste paths, built from translated message keys.
     * busyState is set alongside it by each search branch.
     */
    public String busy;

    /**
     * Set to 2, together with busy, when a plain paste reports a file path in AppConfig.lastPath.
     */
    public int counter;

    private HashMap lookupTable = null;
    /**
     * Static, so every handler shares it. The static confirmOverwrite sets it when the user
     * refuses to replace a file, processCommand clears it at the start of each command, and
     * selectNextZone stops a close-all run while it is set.
     */
    private static boolean cancelRequested = false;

    /**
     * Resets every per-command field, so a handler built again for a new command starts clean.
     * flags is searched letter by letter, so the order of the letters and any other characters in
     * it do not matter. parentNode is not touched here; only the eight-argument overload sets it.
     */
    public void configure(EditorBlock block, String action, String command, String flags, int originX, int height, boolean autorPourLaClasse) {
        this.context = block;
        this.action = action;
        this.command = command;
        this.escapeAllowed = autorPourLaClasse;
        explainFlag = flags.indexOf("S") >= 0;
        flagF = flags.indexOf("A") >= 0;
        flagG = flags.indexOf("C") >= 0;

        this.originX = originX;
        this.height = height;
        code = ' ';
        caretVisible = false;
        cancelled = true;
        backup = null;
        selectedNode = null;
        dirty = false;
        busy = "";

    }

    /**
     * Same reset as the seven-argument form, plus parentNode. parentNode holds the search pattern
     * as its first element and the replacement template as its second; findNext, replaceOne,
     * countMatches and appendMatchInfo read it from there.
     */
    public void configure(EditorBlock block, String action, String command, String flags, int originX, int height, boolean autorPourLaClasse, MathNode arbreDeSyntaxe) {
        this.context = block;
        this.action = action;
        this.command = command;
        this.escapeAllowed = autorPourLaClasse;
        explainFlag = flags.indexOf("S") >= 0;
        flagF = flags.indexOf("A") >= 0;
        flagG = flags.indexOf("C") >= 0;

        this.originX = originX;
        this.height = height;
        code = ' ';
        caretVisible = false;
        cancelled = true;
        backup = null;
        selectedNode = null;
        dirty = false;
        parentNode = arbreDeSyntaxe;
        busy = "";
    }

    /**
     * Example: with flagF and flagG set and explainFlag clear this gives "AC", and configure reads
     * "AC" back into the same three booleans.
     */
    private String buildFlags() {
        String flags = "";

        if (flagF) {
            flags += "A";
        }
        if (explainFlag) {
            flags += "S";
        }
        if (flagG) {
            flags += "C";
        }

        return flags;
    }

    public CommandHandler(EditorBlock block, String action, String command, String flags, int originX, int height, boolean autorPourLaClasse) {
        configure(block, action, command, flags, originX, height, autorPourLaClasse);
    }

    public CommandHandler(EditorBlock block, String action, String command, String flags, int originX, int height, boolean autorPourLaClasse, MathNode arbreDeSyntaxe) {
        configure(block, action, command, flags, originX, height, autorPourLaClasse, arbreDeSyntaxe);
    }

    /**
     * The six-argument form passes false for escapeAllowed. A handler built this way therefore
     * does nothing on escape, even inside a table block.
     */
    public CommandHandler(EditorBlock block, String action, String command, String flags, int originX, int height) {
        configure(block, action, command, flags, originX, height, false);
    }

    /**
     * tree is a marker of at least three elements. Element 0 becomes the block's current tree,
     * element 1 its cursor and element 2 its selection. A cursor that is not a Cell (for example
     * labelNothing) becomes labelNothing. A Cell cursor is first resolved against the new tree by
     * CursorMovement.resolveSlot, and only then does adjustPosition run. A null tree leaves the
     * block unchanged.
     */
    public void applyTree(EditorBlock block, MathNode tree) {
        if (tree == null) {
            return;
        }
        block.current = Cell.car(tree);
        block.fallback = Cell.second(tree);
        if (block.fallback instanceof Cell) {
            block.fallback = CursorMovement.resolveSlot(block.current, block.fallback);
        } else {
            block.fallback = LabelKeys.labelNothing;
        }
        block.selectedElement = Cell.third(tree);
        CursorMovement.adjustPosition(block.current, block.fallback);
    }

    /**
     * Applies the last marker of block.markers, the list that buildDisplayResult stored on the
     * block, so the block ends on the final state of the latest edit.
     */
    public void adjustLineEnds(EditorBlock block) {
        applyTree(block, Cell.lastElement(block.markers));
    }

    /**
     * Rewrites element 2 of each marker in place, without reordering the list. A marker with fewer
     * than three elements gets labelNothing. A link whose head is ABSOLUTE_LINK or EXTERNAL_LINK
     * is kept as it is. Any other link is prefixed with the given syntax tree through Cell.cons,
     * so it is stored relative to that tree.
     */
    private static void assignSecondaryLinks(MathNode arbreDeSyntaxe, MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cell.cdr(marqueursBloc)) {
            MathNode marqueur = Cell.car(marqueursBloc);
            MathNode suivant;

            if (Cell.length(marqueur) < 3) {
                suivant = LabelKeys.labelNothing;
            } else {
                suivant = Cell.third(marqueur);
                if (suivant != LabelKeys.labelNothing) {
                    MathNode nextMarker = Cell.car(suivant);

                    if (nextMarker != LabelKeys.ABSOLUTE_LINK && nextMarker != LabelKeys.EXTERNAL_LINK) {
                        suivant = Cell.cons(arbreDeSyntaxe, suivant);
                    }
                }
            }
            Cell.setAt(marqueur, 2, suivant);
        }
    }

    /**
     * Stores the markers on the block and returns the pair (markers, chosen marker). With more
     * than one marker, the first one whose element 3 is FINAL_RESULT wins, and otherwise the first
     * one with STEP_RESULT. With a single marker, or with neither tag present, the chosen marker
     * is null, and process then skips applyTree. When the block has reportsEnabled, report metrics
     * are refreshed before links and cursors are repaired.
     */
    private static MathNode buildDisplayResult(EditorBlock bloc, String action, MathNode marqueurs, MathNode nextNode, MathNode arbreDeSyntaxe) {
        MathNode lastStepDocument = null;
        MathNode finalStepDocument = null;

        bloc.markers = marqueurs;
        if (Cell.length(marqueurs) > 1) {
            for (MathNode boucleMarqueurs = marqueurs; boucleMarqueurs != null; boucleMarqueurs = Cell.cdr(boucleMarqueurs)) {
                MathNode marqueur = Cell.car(boucleMarqueurs);

                // Each search keeps only the first match, so a later marker carrying the same tag
                // is never chosen.
                if (lastStepDocument == null && Cell.nth(marqueur, 3) == LabelKeys.STEP_RESULT) {
                    lastStepDocument = marqueur;
                }
                if (finalStepDocument == null && Cell.nth(marqueur, 3) == LabelKeys.FINAL_RESULT) {
                    finalStepDocument = marqueur;
                }
            }
        }

        if (bloc.reportsEnabled) {
            refreshMetrics(bloc, bloc.markers);
        }

        // Runs on bloc.markers, the list stored just above, so the links and cursors being
        // repaired belong to the list the block now holds.
        assignSecondaryLinks(arbreDeSyntaxe, bloc.markers);

        fixLineEndings(bloc.markers);

        // A final result takes precedence over a step result. Example: markers tagged step, final,
        // step choose the second marker.
        MathNode toReturn = finalStepDocument != null ? finalStepDocument : lastStepDocument;
        return new Cell(bloc.markers, toReturn);
    }

    // Drops cursors that no longer point into their tree and re-adjusts the others.
    private static void fixLineEndings(MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cell.cdr(marqueursBloc)) {
            MathNode marker = Cell.car(marqueursBloc);
            MathNode arbreActif = Cell.car(marker);
            MathNode curseur = Cell.second(marker);

            // A cursor outside its tree can be recovered when its head is labelDot: the
            // POINT_MINUS entry is tried instead. If that entry is also outside the tree, or the
            // head is something else, the cursor becomes labelNothing and an error is logged.
            if (!ExprOps.contains(curseur, arbreActif)) {
                boolean recovered = false;

                if (Cell.car(curseur) == LabelKeys.labelDot) {
                    MathNode pointMoins = Cell.findEntry(Cell.cdr(curseur), LabelKeys.POINT_MINUS);

                    if (ExprOps.contains(pointMoins, arbreActif)) {
                        marker = Cell.setAt(marker, 1, pointMoins);
                        recovered = true;
                    }
                }
                if (!recovered) {
                    Cell.setAt(marker, 1, LabelKeys.labelNothing);
                    Log.logError("ajusterFinLigneEtDoc, mauvais curseur");
                }
            } else if (curseur != LabelKeys.labelNothing) {
                // For a valid cursor that has a next caret position, the cursor is marked
                // relative, the subtree at the next caret is rebuilt, and the cursor is marked
                // absolute again. Then the first index of that position is lowered by one and the
                // subtree there is rebuilt as well. Example: a next position starting with 3
                // becomes 2, and both positions are adjusted. A first index of ZERO skips the
                // second pass, so the index never goes negative.
                MathNode suiv = ExprOps.nextCaret(arbreActif, curseur);

                if (suiv != LabelKeys.labelNothing) {
                    TreeCursorEdit.replaceAndLink(curseur, arbreActif, LabelKeys.RELATIVE_CURSOR);
                    ajusterSousArbre(marker, arbreActif, suiv);
                    TreeCursorEdit.replaceAndLink(curseur, arbreActif, LabelKeys.ABSOLUTE_CURSOR);
                    MathNode finCurseur = Cell.car(suiv);

                    if (finCurseur != CachedNumber.ZERO) {
                        Cell.setCar(suiv, CachedNumber.of(CachedNumber.intValue(finCurseur) - 1));
                        ajusterSousArbre(marker, arbreActif, suiv);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the node at the given cursor from its table row and stores the new tree in the marker.
     */
    private static void ajusterSousArbre(MathNode marqueur, MathNode arbreActif, MathNode curseur) {
        MathNode noeud = ExprOps.simplify(curseur, arbreActif);

        // Only a node whose enclosing construct is not PLAIN is rebuilt. The tail of its parent is
        // read as a table whose head holds a row index as text, and FormulaParser.rebuild uses
        // that row. Example: a head whose text is "2" selects Cell.nth(tableau, 2). The rebuilt
        // tree replaces element 0 of the marker; a PLAIN node leaves the marker unchanged.
        if (FormulaParser.enclosing(noeud).getLeft() != LabelKeys.PLAIN) {
            MathNode tableau = Cell.cdr(noeud.getParent());
            MathNode entete = Cell.car(tableau);

            noeud = FormulaParser.rebuild(noeud, Cell.nth(tableau, StringUtils.parseInt(entete.getText())));
            arbreActif = TreeCursorEdit.replaceBasic(arbreActif, curseur, noeud);
            Cell.setCar(marqueur, arbreActif);
        }
    }

    /**
     * Replaces element 0 of every marker with the tree QuizReportBuilder.refresh returns for it.
     * buildDisplayResult calls this only when the block has reportsEnabled.
     */
    private static void refreshMetrics(EditorBlock block, MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cell.cdr(marqueursBloc)) {
            MathNode marqueur = Cell.car(marqueursBloc);

            Cell.setCar(marqueur, QuizReportBuilder.refresh(block, Cell.car(marqueur)));
        }
    }

    /**
     * Returns true when nothing at path is a regular file, or when the user confirms replacing it.
     * A directory at path therefore counts as absent. A refusal also sets the shared
     * cancelRequested flag, which stops a close-all run in selectNextZone.
     */
    public static boolean confirmOverwrite(EditorBlock contexte, String path) {
        // retour TRUE si correct
        if (!(new File(path)).isFile()) {
            return true;
        }
        if (Dialogs.confirm(contexte.rootElement, Translator.translateText(contexte.rootElement, "enregistrer_sous") + "\n"
                        + Translator.translateText(contexte.rootElement, "enrg_fichier_existant") + ":\n" + path)) {
            return true;
        }
        cancelRequested = true;
        return false;
    }

    /**
     * True when the server reports the given path as an existing directory. confirmWebOverwrite
     * prompts only in that case.
     */
    private static boolean canWriteTo(String module) {
        return ServerApi.directoryExists(module);
    }

    /**
     * The full path (the command argument) goes to canWriteTo, while the prompt shows module, the
     * label part, together with the block's argument. Unlike the local variant, a refusal here
     * leaves cancelRequested alone.
     */
    private static boolean confirmWebOverwrite(EditorBlock context, String command, String module) {
        // retour true si correct
        if (!canWriteTo(command)) {
            return true;
        }
        if (Dialogs.confirm(context.rootElement, "        " + Translator.translateText(context.rootElement, "web_write") + "\n"
                        + Translator.translateText(context.rootElement, "enrg_fichier_existant") + ":\n    " + module + "\n"
                        + Translator.translateText(context.rootElement, "par") + ":\n    " + context.argument)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a display mode to the suffix placed before the real file extension. "write" gives "",
     * "question" gives ".res", "questionEnCours" gives ".myRes", and any other mode gives a dot
     * plus the mode itself, so "test" gives ".test".
     */
    public static String fileSuffix(String command) {
        String suffix = "";
        String extension;

        if (command.equals("write")) {
            extension = "";
        } else {
            if (command.equals("question")) {
                extension = "res";
            } else if (command.equals("questionEnCours")) {
                extension = "myRes";
            } else {
                extension = command;
            }
            extension = "." + extension;
        }
        return extension;
    }

    /**
     * Writes the block to a local file or uploads it, and returns the absolute path written, or ""
     * after a refusal, on the wrong panel or on any failure. Only the principal and info panels
     * may write. On the web the path is the first "-|-" token of Module, with parent references
     * and extension removed. Locally it is Module without its known extension plus ".params_doc"
     * or the mode suffix. extension is then appended, and param[0] receives the content size in
     * whole kilobytes, rounded up.
     */
    private static String writeExportFile(EditorBlock bS, boolean confirm, boolean onTheWeb, boolean isItemCreationContext, MathNode mZone, String Module, String message,
            String extension, String largeur, String posY, String pageMode, int param[]) {
        if (!bS.tagName.equals("principal") && !bS.tagName.equals("info")) {
            Log.logError("writeFileCommeCeci, l'etat n'est pas celui du panneau principal");
            return "";
        }

        // Passed to AppFiles.render as (char) 49, which is the character '1'.
        int formatCode = 49;
        String indexFichier = "";
        // command keeps the caller's original mode text for the params_doc test; message is then
        // replaced by the display mode the block's rules map it to, and that display mode drives
        // the suffix and the rendering.
        String command = message;
        message = bS.rules.getDisplayMode(message);
        String cheminAbsolu;

        try {
            boolean isHtmlFormat = extension.equalsIgnoreCase("HTML");
            String cheminRelatif;

            // On the web the module is "path-|-label".
            if (onTheWeb) {
                indexFichier = StringUtils.getNthToken(Module, 1, "-|-").trim();
                cheminRelatif = StringUtils.stripExtension(StringUtils.removeParentRefs(StringUtils.getNthToken(Module, 0, "-|-").trim()));
            } else {
                String adressePageFichierPricipal = StringUtils.stripKnownExtension(Module);

                if (command.equals("params_doc")) {
                    cheminRelatif = adressePageFichierPricipal + "." + "params_doc";
                } else {
                    cheminRelatif = adressePageFichierPricipal + fileSuffix(message);
                }
            }
            cheminAbsolu = cheminRelatif + "." + extension;

            // AppConfig.currentTheme becomes the companion directory name: an underscore inserted
            // right after any drive prefix. Example: with a prefix length of 3, "C:/doc.eplw"
            // becomes "C:/_doc.eplw"; with no prefix, "doc.eplw" becomes "_doc.eplw". On the web
            // the prefix is then stripped again.
            int i = StringUtils.getDrivePrefixLength(cheminAbsolu);
            AppConfig.currentTheme = cheminAbsolu.substring(0, i) + '_' + cheminAbsolu.substring(i);
            if (onTheWeb) {
                AppConfig.currentTheme = StringUtils.stripDrivePrefix(AppConfig.currentTheme);
            }

            // For eplw output the vertical position is cleared; posY only reaches the HTML
            // item-page renderer.
            if (extension.equals("eplw")) {
                posY = "";
            }

            // Shared AppConfig flags that describe the render about to happen: this block, no
            // maximising, animation only on the web, no selection, not dirty and a null current
            // exercise list, which saveImageFiles reads later.
            AppConfig.currentSession = bS;
            AppConfig.isMaximized = false;
            AppConfig.isAnimated = onTheWeb;
            AppConfig.isSelectionActive = false;
            AppConfig.isDirty = false;
            AppConfig.currentExercise = null;

            // The overwrite prompts come after the path is known and before anything is rendered,
            // so a refusal returns "" without any rendering cost. The local prompt is used off the
            // web and the web prompt on it.
            if (!onTheWeb && confirm && !confirmOverwrite(bS, cheminAbsolu)) {
                return "";
            }

            if (onTheWeb && confirm && !confirmWebOverwrite(bS, cheminAbsolu, indexFichier)) {
                return "";
            }

            Object dotw = null;
            String contenuDocument;
            AppConfig.fontFamily = "";

            // HTML output takes its font family from the "titre" metadata of the block's last
            // cursor node. It then renders either an item page, when creating an item, with the
            // label, URL and link that writeContent passes as largeur, posY and pageMode, or a
            // full page for mZone.
            if (isHtmlFormat) {
                final MathNode titre = bS.lastCursor;
                if (titre != null) {
                    AppConfig.fontFamily = MetaHelper.getMetaText(titre, "titre");
                }

                if (isItemCreationContext) {
                    contenuDocument = HtmlExporter.renderItemPage(bS, titre, onTheWeb, message, largeur, posY,
                            pageMode);
                } else {
                    contenuDocument = HtmlExporter.renderHtmlPage(bS, mZone, onTheWeb, false, cheminAbsolu, largeur, posY);
                }
            } else {
                // A frozen block is exported as its built exercise result. A locked block also
                // runs the quiz exporter into a local string array. A pinned block copies the
                // image attribute of the current tree onto the result and updates the session
                // trees when ExerciseChecker.check passes. Otherwise params_doc writes only the
                // parameter summary into an empty page, and other modes wrap mZone as a document
                // carrying metadata and parameters.
                if (bS.isFrozen()) {
                    mZone = ExerciseBuilder.buildResult(bS, false);
                    if (bS.locked) {
                        String[] retour = {""};
                        TetrisQuizExporter.exportTetris(bS, LabelKeys.labelAll, 0, 2, retour, '0', null);
                    } else if (bS.pinned) {
                        MathNode.setAttribute(mZone, MathNode.getAttributeNode(bS.current, (Object) LabelKeys.labelImage), LabelKeys.labelImage);
                        if (ExerciseChecker.check(bS)) {
                            SessionTrees.update(bS, LabelKeys.CURRENT);
                        }
                    }
                } else if (command.equals("params_doc")) {
                    mZone = MetaHelper.putMetaParamIntoExpression(ParamEditor.buildParamSummary(bS, bS.nextCursor), null, LayoutBlock.wrapTextSection(LayoutBlock.defaultPage, ""));
                } else {
                    MathNode filtre = toDocumentNode(mZone);
                    mZone = MetaHelper.putMetaParamIntoExpression(ParamEditor.buildParamSummary(bS, bS.nextCursor), bS.lastCursor, filtre);
                }
                contenuDocument = AppFiles.render(bS, (char) formatCode, onTheWeb, 1, message, mZone, 'F', true, true,
                        false, false, true);
            }

            // Kilobytes rounded up. Example: 2500 characters give (2500 + 999) / 1000 = 3, and an
            // empty document gives 0.
            param[0] = (contenuDocument.length() + 999) / 1000;

            String avertissement[] = {""};

            // Web branch. A block with live sessions (liveCount above zero) is not uploaded and
            // returns "". With AppConfig.uploadDisabled set, nothing is uploaded and the path is
            // still returned.
            if (onTheWeb) {
                if (bS.liveCount > 0) {
                    System.out.println("Erreur writeFileCommeCeci ecrire_ du live onTheWeb");
                    cheminAbsolu = "";
                } else if (!AppConfig.uploadDisabled) {
                    if (!uploadToServer(cheminAbsolu, contenuDocument, avertissement)) {
                        cheminAbsolu = "";
                    } else {
                        // When the stored location named in the server's reply is a live location,
                        // and this is not item creation, the block's live directory, file and
                        // query move to it. Under the "idem" path mode a change of directory is
                        // logged as an error but still applied.
                        if (!isItemCreationContext && AppConfig.isLiveLocation(avertissement[0])) {
                            String cheminWeb = StringUtils.getParentPath(avertissement[0]) + '/';

                            if (Explorer.pathMode.equals("idem") && !cheminWeb.equals(bS.liveDirectory)) {
                                Log.log("cheminWeb", "erreur repertoireLive : " + bS.liveDirectory + " -> " + cheminWeb);
                            }
                            bS.liveDirectory = cheminWeb;
                            bS.liveFile = StringUtils.stripDrivePrefix(avertissement[0]);
                            bS.liveQuery = "";
                        }

                        // After each upload the server-side companion directory (an underscore
                        // plus the path) is deleted. For HTML the pending images are then uploaded
                        // and their size added at a weight of 20/25. Example: 50 kB of images adds
                        // 40 to param[0].
                        ServerApi.deleteDir(bS.serverFolder, "_" + StringUtils.stripDrivePrefix(cheminAbsolu) + "/", false);

                        if (isHtmlFormat) {
                            int[] image = new int[1];
                            saveImageFiles(bS, image);
                            param[0] += (image[0] * 20) / 25;
                        }
                    }
                }
            } else {
                // Local branch. The content is written as UTF-8 with one trailing newline, and the
                // writer is closed even if writing fails. Unless AppConfig.skipSeparateImages is
                // set, each image marker of mZone is then saved as its own file under the
                // companion directory.
                BufferedWriter writer
                        = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cheminAbsolu), "UTF-8"));
                try {
                    writer.write(contenuDocument);
                    writer.write("\n");
                } finally {
                    writer.close();
                }

                if (!AppConfig.skipSeparateImages) {
                    MathNode marqueurs = MathNode.getAttributeNode(mZone, (Object) LabelKeys.labelImage);

                    saveSeparateImages(bS, marqueurs, AppConfig.currentTheme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Dialogs.showError(bS.rootElement, e.getMessage());
            cheminAbsolu = "";
        }
        return cheminAbsolu;
    }

    /**
     * Reads langue_iso from the root's option node. Any value other than "fr", including an empty
     * one, gives "en".
     */
    public static String detectLanguage(EditorBlock bS) {
        String langue;
        MathNode coordonnees = MathNode.getAttributeNode(bS.rootElement, (Object) LabelKeys.labelOption);

        langue = MathNode.getAttributeString(coordonnees, "langue_iso");
        if (!langue.equals("fr")) {
            langue = "en";
        }
        return langue;
    }

    /**
     * Writes each image marker that is not missing to cheminFichierDemande + AppConfig.baseUrl +
     * the image's reference name + ".eplw", with CRLF line ends in the content. The directory is
     * created first. A failure on one image is shown, and the loop goes on with the next image.
     */
    private static void saveSeparateImages(EditorBlock context, MathNode marqueurs, String cheminFichierDemande) {
        MathNode marqueursBloc;
        String contenu;
        String assetName;
        BufferedWriter container;

        AppFiles.createDirectory(cheminFichierDemande);

        String RC = "\r\n";

        for (marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cell.cdr(marqueursBloc)) {
            try {
                MathNode marqueur = Cell.car(marqueursBloc);

                if (!ImageElement.isMissing(marqueur)) {
                    String nomImage = ImageElement.getReferenceName(marqueur);
                    assetName = cheminFichierDemande + AppConfig.baseUrl + nomImage + ".eplw";
                    contenu = ImageElement.parseDefaultWidth(marqueur, RC);
                    container
                            = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(assetName), "UTF-8"));
                    try {
                        container.write(contenu);
                    } finally {
                        container.close();
                    }
                }
            } catch (Exception e) {
                Dialogs.showError(context.rootElement, "enregistrerImagesSeparees " + e.getMessage());
            }
        }
    }

    /**
     * Uploads the pending images; returns the number of failed uploads and the total size in kB in taille[0].
     */
    public static int saveImageFiles(EditorBlock context, int taille[]) {
        // Images come from AppConfig.currentExercise, a list whose elements hold the expression
        // first and an int last. A null list returns 0 at once and leaves taille[0] untouched.
        MathNode listeEnCours = AppConfig.currentExercise;

        if (listeEnCours == null) {
            return 0;
        }

        // Images are numbered from 1 in list order (image1.png, image2.png and so on), so a name
        // depends only on position, and a failed upload still uses up its number.
        int indexPageImage = 1;
        int nombreErreurs = 0;
        int kr[] = new int[2];
        taille[0] = 0;

        while (listeEnCours != null) {
            MathNode ti = Cell.car(listeEnCours);

            String urlImage = EncodedImage.encodeImage(
                    MathHtmlExporter.renderImage(Cell.car(ti), Cell.lastInt(ti), context.renderOptions, kr, false), "\n", "png");
            String nomImage = "image" + indexPageImage + ".png";

            if (ServerApi.writeImage(context, nomImage, urlImage).startsWith("true")) {
                // Only successful uploads count toward the size, measured in characters of the
                // encoded text. The total is rounded up to kilobytes afterwards; for example 1500
                // characters give 2.
                taille[0] = taille[0] + urlImage.length();
            } else {
                nombreErreurs++;
            }
            listeEnCours = Cell.cdr(listeEnCours);
            indexPageImage++;
        }
        taille[0] = (taille[0] + 999) / 1000;

        return nombreErreurs;
    }

    /**
     * Splits command into a parent directory and a name. With a parent, the directory gets a
     * trailing slash and the name loses its drive prefix; without one the directory is "". A reply
     * starting with "true" succeeds, and the text after those four characters, trimmed, goes to
     * avertissement[0], which writeExportFile reads as the stored location. Any other reply clears
     * it and returns false.
     */
    private static boolean uploadToServer(String command, String contenuDocument, String[] avertissement) {
        String module = StringUtils.getParentPath(command);
        String chemin;

        if (!module.isEmpty()) {
            chemin = module + "/";
            command = StringUtils.stripDrivePrefix(command);
        } else {
            chemin = module;
        }

        String reponse = ServerApi.writeFile(chemin, command, contenuDocument);

        if (!reponse.startsWith("true")) {
            avertissement[0] = "";
            return false;
        }
        avertissement[0] = reponse.substring(4).trim();
        return true;
    }

    /**
     * Compares each entry with the rules' result text, and a cancelled dialog (null) ends the loop
     * and fails. The user gets five entries in all, the first prompt and four retries; the fifth
     * entry is compared by the return line after the loop.
     */
    private boolean checkPassword() {
        int essais = 0;
        String motDePasse;

        motDePasse = JOptionPane.showInputDialog(null, Translator.translateText(context.rootElement, "saisie_passe"),
                AppConfig.title(context.context), JOptionPane.QUESTION_MESSAGE);

        while (essais < 4 && motDePasse != null) {
            if (context.rules.getResultText().equals(motDePasse)) {
                return true;
            }
            motDePasse = JOptionPane.showInputDialog(null, Translator.translateText(context.rootElement, "passe_incorrect"),
                    AppConfig.title(context.context), JOptionPane.WARNING_MESSAGE);

            essais++;
        }
        return motDePasse != null && context.rules.getResultText().equals(motDePasse);
    }

    /**
     * Returns true, after telling the user, when AppConfig.isSaving is set. Callers abort their
     * write or paste on true.
     */
    private static boolean showWriteInProgress(MathNode context) {
        if (AppConfig.isSaving) {
            JOptionPane.showMessageDialog(null, Translator.translateText(context, "ecritureFichierEnCours"));
            return true;
        }
        return false;
    }

    /**
     * Asks ServerApi.setMeta for the document descriptor, built from the relative path, the
     * written path, the size number, the title metadata as text, two further strings and all
     * serialized metadata. writeContent passes the kind name and the status in the largeur and
     * posY slots.
     */
    public static String buildDocumentName(MathNode mZone, String cheminRelatif, String rafraichirPageWeb, int extension, String largeur, String posY) {
        String Module = ServerApi.setMeta(false, cheminRelatif, rafraichirPageWeb, Integer.toString(extension),
                MathNode.toText(MetaHelper.findMetaNode(mZone, "titre"), 'F', true),
                largeur, posY, MetaHelper.serializeMeta(mZone));
        return Module;
    }

	/**
	 * Prepares the metadata for a web save and then hands it to Explorer.navigate; it returns
	 * false on every path. With drop starting with "idem" on a block that is not frozen, the
	 * existing metadata is used unchanged. Otherwise a secondary login is needed and no write may
	 * be in progress. A frozen block then rebuilds its metadata from the exercise widget
	 * parameters in the chosen language, and any other block asks the user for title and author,
	 * aborting if they cancel.
	 */
	public boolean confirmOverwrite(MathNode location, String drop) {
		// A frozen block always starts from a fresh metadata block, so its metadata comes only
		// from the exercise parameters read below.
		MathNode last = MetaHelper.getLastCursorNode(this.context);
		if (last == null || this.context.isFrozen()) {
			last = MetaHelper.buildMetaBlock(null);
		}
		// "idem" keeps the current metadata unless the document is frozen
		if (!drop.startsWith("idem") || this.context.isFrozen()) {
			if (!AppConfig.hasSecondaryLogin()) {
				Dialogs.showMessage(this.context.rootElement,Translator.translateText(this.context.rootElement, "etre_connecte"));
				return false;
			}
			if (showWriteInProgress(this.context.rootElement)) return false;

			this.context.depth = 0;
			// depth is reset and label set to the first exercise setting as text before the
			// metadata is rebuilt.
			this.context.label = MathNode.toParenString(Cell.car(AppConfig.getExerciseSettings()));
			if (this.context.isFrozen()) {
				boolean tetris = this.context.locked;
				// Locked blocks read the widget fields with one prefix and key, other frozen
				// blocks with the other; every field name below is built from that prefix.
				String prefix = tetris ? "tetris" : "aplusix";
				String key = (tetris ? "legende_tetris" : "titre_aplusix");
				ExerciseBuilder.buildResult(this.context, false);
				MathNode builder = WidgetModels.widgetParams(this.context);
				MathNode[] index = new MathNode[]{null};
				// readLanguages fills rightTarget with the list of languages. The directory
				// language is preferred, and when it is missing the first language of that list is
				// used. The same index array is passed to every read.
				this.context.rightTarget = LanguageText.readLanguages(this.context, builder, "les_langues", index);
				MathNode language = Cell.car(LanguageText.readLanguages(this.context, builder, "langage_repertoire", index));
				if (language == null) {
					language = Cell.car(this.context.rightTarget);
				}
				// Language and status become plain text lines with a trailing space; the other
				// fields are read as whole nodes in the chosen language.
				MathNode languageLine = LayoutBlock.parseDefaultWidth(this.context, MathNode.toTrimmedString(language) + " ");
				MathNode statusLine = LayoutBlock.parseDefaultWidth(this.context, MathNode.toTrimmedString(MathNode.getAttributeNode(builder, "statut_" + prefix)) + " ");
				MathNode title = LanguageText.readField(this.context, builder, key, language, false, index);
				MathNode descriptionStart = LanguageText.readField(this.context, builder, "description_" + prefix, language, false, index);
				MathNode discipline = LanguageText.readField(this.context, builder, "discipline_" + prefix, language, false, index);
				MathNode theme = LanguageText.readField(this.context, builder, "theme_" + prefix, language, false, index);
				MathNode age = LanguageText.readField(this.context, builder, "age_" + prefix, language, false, index);
				MathNode niveau = LanguageText.readField(this.context, builder, "niveau_" + prefix, language, false, index);
				MathNode motsCles = LanguageText.readField(this.context, builder, "mots_cle_" + prefix, language, false, index);
				
				last = MetaHelper.updateMeta(last, statusLine, "statut");
				last = MetaHelper.updateMeta(last, title, "titre");
				last = MetaHelper.updateMeta(last, MathNode.getAttributeNode(builder, "auteurs_" + prefix), "auteur");
				last = MetaHelper.updateMeta(last, descriptionStart, "description");
				last = MetaHelper.updateMeta(last, languageLine, "langage");
				last = MetaHelper.updateMeta(last, discipline, "discipline");
				last = MetaHelper.updateMeta(last, theme, "theme");
				last = MetaHelper.updateMeta(last, age, "age");
				last = MetaHelper.updateMeta(last, niveau, "niveau");
				last = MetaHelper.updateMeta(last, motsCles, "mots_cles");
				// Only non-locked exercises have the mode and calculation-domain fields.
				// returnDocument wraps each of them as a document unless it already is one.
				if (!tetris) {
					MathNode mode = LanguageText.readField(this.context, builder, "sorte_activite_" + prefix, language, false, index);
					MathNode domain = LanguageText.readField(this.context, builder, "domaine_calcul", language, false, index);
					MathNode level = LanguageText.readField(this.context, builder, "domaine_bouton_calcul", language, false, index);
					MathNode calculCollection = LanguageText.readField(this.context, builder, "niv_alg_dyn", language, false, index);
					
					mode = returnDocument(mode);
					domain = returnDocument(domain);
					level = returnDocument(level);
					calculCollection = returnDocument(calculCollection);
					
					last = MetaHelper.updateMeta(last, mode, "mode");
					last = MetaHelper.updateMeta(last, domain, "domaine");
					last = MetaHelper.updateMeta(last, level, "niv_calcul");
					last = MetaHelper.updateMeta(last, calculCollection, "niv_alg_dyn");
				}
				// The title from the new metadata also becomes the block's argument, which
				// toEditableBlock shows in the window title.
				this.context.argument = MetaHelper.getMetaText(last, "titre");
			} else {
				// updateMetadata returns null when the user cancels, because mode is true here,
				// and that aborts the save.
				MathNode updated = updateMetadata(this.context, last, true);
				if (updated == null) return false;
				last = updated;
			}
			this.context.setLastCursor(last);
		}
		// Navigation runs on every path that gets past the early returns, including the "idem"
		// shortcut.
		Explorer.navigate(this.context, last, location, drop);
		return false;
		
	}

	/**
	 * Keeps a well-formed document node as it is. Anything else is flattened to trimmed text and
	 * wrapped as a default text document, so any structure inside it is lost.
	 */
	private static MathNode returnDocument(MathNode node) {
		if (LayoutBlock.isWellFormed(node, LabelKeys.labelDocument)) {
			return node;
		}
		String text = MathNode.toTrimmedString(node);
		return LayoutBlock.wrapDefault(TextBox.stringOf(text, ""));
	}

	/**
	 * Shows a two-field dialog (title, author), prefilled from last, or from an empty title and
	 * the stored author name when last is null. With mode true a cancel returns null; with mode
	 * false a cancel returns last, which may be a newly built empty block. On confirm, the trimmed
	 * title becomes the block's argument and is written only when changed, while the author is
	 * always written.
	 */
	public static MathNode updateMetadata(EditorBlock context, MathNode last, boolean mode) {
		String firstWriting = "";
		String copy = "";
		if (last == null) {
			last = MetaHelper.buildMetaBlock(null);
			copy = MetaHelper.getAuthorName();
		} else {
			firstWriting = MetaHelper.getMetaText(last, "titre");
			copy = MetaHelper.getMetaText(last, "auteur");
		}
		String[] lines = new String[]{Translator.translateText(context.rootElement, "titre_doc"), Translator.translateText(context.rootElement, "auteur_nom")};
		String[] values = new String[]{firstWriting, copy};
		boolean modified = promptUser(context, AppConfig.describeSession(context), lines, values, "");
		if (!modified && mode) {
			return null;
		}
		if (modified) {
			values[0] = values[0].trim();
			context.argument = values[0];
			if (!values[0].equals(firstWriting)) {
				last = MetaHelper.insertMetaText(last, values[0], "titre");
			}
			last = MetaHelper.insertMetaText(last, values[1], "auteur");
		}
		return last;
	}

	/**
	 * Builds the viewing address of a saved document. guide is the part of dest before "-|-", and
	 * a guide not ending in eplw is logged but still used. With a prefix, a relative prefix loses
	 * a leading slash and gets the portal base, and the guide without drive prefix is appended.
	 * The kind prefix follows mode: 'T', 'A' or anything else. Without a prefix, the user's file
	 * name or profile path is used. A non-empty language metadata adds "&lang=" and its value.
	 */
	public static String buildUrl(char mode, String prefix, String dest, MathNode last, String message) {
		String suffix = "";
		if (last != null) {
			suffix = MetaHelper.getMetaText(last, "langage");
		} else {
			suffix = MetaHelper.getMetaStringValue(message, "langage");
		}

		String guide;
		guide = StringUtils.getNthToken(dest, 0, "-|-").trim();

		if (!guide.endsWith("eplw")) {
			Log.logError("n'est pas eplw : " + guide);
		}

		if (!prefix.isEmpty()) {
			if (!StringUtils.isHttpUrl(prefix)) {
				if (prefix.startsWith("/")) {
					prefix = prefix.substring(1);
				}
				prefix = "https://docs-portal.example/" + prefix;
			}
			String site = prefix + StringUtils.stripDrivePrefix(guide);

			if (mode == 'T') site = AppConfig.tetrisUrlPrefix + site;
			else if (mode == 'A') site = AppConfig.aplusixUrlPrefix + site;
			else site = AppConfig.writerUrlPrefix + site;
			if (suffix.isEmpty()) return site;
			return site + "&lang=" + suffix;
		}

		String doc = "";
		if (mode == 'T') doc = AppConfig.tetrisUrlPrefix + AppConfig.getUserFileName();
		else if (mode == 'A') doc = AppConfig.aplusixUrlPrefix + AppConfig.getUserFileName();
		else doc = AppConfig.writerUrlPrefix + AppConfig.getProfilePath();
		doc = doc + guide;
		if (suffix.isEmpty()) return doc;
		return doc + "&lang=" + suffix;
	}

	/**
	 * Does nothing when the path is unchanged. Under the "idem" explorer path mode a change is
	 * shown as an error and not applied; otherwise it is logged and stored.
	 */
	private static void setWebPath(EditorBlock context, String text) {
		if (text.equals(context.webPath)) return;

	    if (Explorer.currentPath.equals("idem")) Dialogs.showMessage(null,"Erreur  cheminWeb : " + context.webPath + " | " + text); 
	    else {
			Log.log("cheminWeb", "cheminWeb : " + context.webPath + " -> " + text);
		    context.webPath = text;
	    }
    }

	/**
	 * Web save. The document is written first as eplw (or as HTML) and, when that succeeds, a
	 * companion HTML page is written whose label, address and link come from the web path just
	 * built. An empty output name returns "". Otherwise embedding returns the profile path plus
	 * the written path, and a plain save returns the block's placeholder after a refresh. Busy
	 * state begun here is ended on every path past the empty check, since the catch only logs.
	 */
	public static String writeContent(EditorBlock context, boolean embed, MathNode last, MathNode load, String defaultOut, String output, String namespace) {
		output = output.trim();
		if (output.isEmpty()) return "";
		// "idem" as the output kind is replaced by "eplwhtml" before the branches below test it.
		if (defaultOut.equals("idem")) defaultOut = "eplwhtml";

		context.context.beginBusy();

		// Shared render settings for the writes below; isSpellChecking is cleared again after the
		// try.
		AppConfig.fontSize = 11;
		AppConfig.isHintEnabled = false;
		AppConfig.isSpellChecking = true;

		String version = "";
		String message = "";
		try {
			boolean html = defaultOut.equals("html");
			boolean editorParse = LayoutBlock.isModeName(defaultOut);
			String extension;
			String label = "";

			// The status metadata defaults to "1"; only "2" makes buildLink produce a direct
			// document link.
			String encrypted = MetaHelper.getMetaText(last, "statut");
			if (encrypted.isEmpty()) encrypted = "1";

			int[] error = new int[1];

			// Mode-name outputs write eplw, then, unless encryption is on, an HTML item page
			// labelled for answering a question or taking a test. error[0] carries the size in
			// kilobytes from the first write into buildDocumentName.
			if (editorParse) {
				version = writeExportFile(context, embed, true, false, load, output, defaultOut, "eplw", "", "", "", error);
				if (!version.isEmpty()) {
					if (defaultOut.equals("question")) {
						extension = "question";
						label = "repondre_question";
					} else {
						extension = "test";
						label = "passer_test";
					}
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], extension, encrypted));
					String adr = buildUrl(context.mode, context.webPath, output, last, "");
					String docUrl = buildLink(context, encrypted, output);
					if (!AppConfig.isEncrypted) {
						writeExportFile(context, false, true, true, load, output, defaultOut, "html", label, adr, docUrl, error);
					}
				}
			} else if (html) {
				// Plain HTML output writes a single file and only records the web path.
				version = writeExportFile(context, embed, true, false, load, output, "write", "html", "", "", "", error);
				if (!version.isEmpty()) {
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], "html", encrypted));
				}
			} else {
				// Default output writes eplw and then an HTML item page whose kind and label
				// follow the block: locked, pinned or a plain document. The HTML write renders
				// MetaHelper.getMetaFlat(load) rather than load.
				version = writeExportFile(context, embed, true, false, load, output, "write", "eplw", "", "", "", error);
				if (!version.isEmpty()) {
					if (context.locked) {
						extension = "tetris";
						label = "jouer_tetris";
					} else if (context.pinned) {
						extension = "aplusix";
						label = "faire_exercices";
					} else {
						extension = "write";
						label = "visu_doc_epsilon";
					}
					setWebPath(context, buildDocumentName(last, namespace, version, error[0], extension, encrypted));
					String adr = buildUrl(context.mode, context.webPath, output, last, "");
					String docUrl = buildLink(context, encrypted, output);
					writeExportFile(context, false, true, true, MetaHelper.getMetaFlat(load), output, "write", "html", label, adr, docUrl, error);
				}
			}
			// After any successful first write the block state is saved with code 2, and the
			// folder's index page is rewritten for the web path.
			if (!version.isEmpty()) {
				context.saveState(2);
				writeIndex(context, context.webPath, "", false);
			}
		} catch (Exception e) {
			Log.logError("web_writefile : " + e.getMessage());
			Dialogs.showMessage(context.rootElement,"erreur");
		}
		AppConfig.isSpellChecking = false;
		context.context.endBusy();
		// Embedding returns before the editor is refreshed.
		if (embed) return AppConfig.getProfilePath() + version;
		context.context.refreshEditor(context);
		return context.placeholder;
	}

	/**
	 * Produces a link only when the status is "2", the block has a web path and the destination
	 * ends in eplw. The web path gets the portal base when it is not already an http address, and
	 * the destination without drive prefix is appended. Otherwise it returns "".
	 */
	private static String buildLink(EditorBlock context, String encrypted, String dst) {
		String docUrl = "";
		if (encrypted.equals("2") && !context.webPath.isEmpty() && dst.endsWith("eplw")) {
			docUrl = context.webPath; 
			if (!StringUtils.isHttpUrl(docUrl)) {
				if (docUrl.startsWith("/")) {
					docUrl = docUrl.substring(1);
				}
				docUrl = "https://docs-portal.example/" + docUrl;
			}
			docUrl = docUrl + StringUtils.stripDrivePrefix(dst);
		}
		return docUrl;
	}

	/**
	 * Stores the server's size of the root directory in slot 4 of the user profile, unless the
	 * server returns -1 or there is no profile.
	 */
	private static void saveRootPath() {
		int weight = ServerApi.directorySize("$%racine", -1);
		if (weight != -1 && AppConfig.userProfile != null) {
			Cell.setAt(AppConfig.userProfile, 4, CachedNumber.intern(weight));
		}
	}

	/**
	 * Rebuilds the folder's index page, or a gallery page when origin is true, and uploads it
	 * under path. Nothing happens when encryption is on, and an empty path means the default file
	 * name. A settings file with the user type and the server paths is written first. The block's
	 * line height is forced to 65 while rendering and restored afterwards, even after a failure,
	 * since the catch only logs.
	 */
	public static void writeIndex(EditorBlock context, String path, String html, boolean origin) {
		if (AppConfig.isEncrypted) return;
		context.context.beginBusy();

		if (path.isEmpty()) path = AppConfig.getDefaultFileName();
		
		ServerApi.writeFile(path, "_epsilon", "|type=" + MathNode.toParenString(Cell.second(AppConfig.userProfile)) + "|url_site=" + AppConfig.profileDirectory + "|url_php=" + AppConfig.backupPath + "|path_php_site=" + AppConfig.baseDirectory + "|user_dir=" + AppConfig.getUserName() + "|");
		int save = context.lineHeight;
		try {
			context.lineHeight = 65;
			String filename;
			if (origin) filename = "gallery.html"; else filename = "index.html";

			AppConfig.currentSession = context;
			AppConfig.isMaximized = false;
			AppConfig.isAnimated = true;
			AppConfig.isSelectionActive = false;
			AppConfig.isDirty = false;
			AppConfig.currentExercise = null;

			AppConfig.currentTheme = "_" + filename;
			String text = "";
			// A block for which shouldAutoSave is true gets a real directory page. Otherwise a
			// gallery is refused with a message, and an index gets the forbidden page. An empty
			// text skips the upload.
			if (context.shouldAutoSave()) text = HtmlExporter.renderDirectoryPage(context, path, html, origin);
			else if (origin) Dialogs.showMessage(context.rootElement,"err:" + Translator.translateText(context.rootElement, ("Cannot make a gallery on a private space")));
			else text = HtmlExporter.renderForbiddenPage();

			String[] index = new String[]{""};
			if (!text.isEmpty()) {
				if (!uploadToServer(path  + filename, text, index)) {
					Dialogs.showMessage(context.rootElement,"err:" + Translator.translateText(context.rootElement, "echec_enreg_index"));
				} else if (!origin) {
					saveImageFiles(context, new int[1]);
					saveRootPath();
				}
			}
		} catch (Exception e) {
			Log.logError("web_writefile : " + e.getMessage());
		}
		context.lineHeight = save;
		context.context.endBusy();
	}

	/**
	 * Local save used by writefile, writefileAs and exporter. text has the form
	 * kind|destination|path, and the first two parts may be left out: "question|html|a.html" gives
	 * kind question, destination html and path a.html, while "a.eplw" keeps the defaults write and
	 * eplw. A path of "?" opens a save dialog. Returns true when a file was written.
	 */
	private boolean writeFile(String text, boolean embed) {
		if (showWriteInProgress(this.context.rootElement)) return false;
		if (text.equals("")) return false;

		EditorBlock context = this.context;
		boolean online = context.tagName.equals("info");
		// Except in the info panel, the write targets the block the container has selected rather
		// than this handler's block.
		if (!online) context = context.context.getSelection();

		if (action.equals("exporter")) {
			return FileDialogs.saveFile(context, action, text);
		}

		String dst, defaultOut;
		String output = "";
		defaultOut = "write";
		dst = "eplw";
		int cut = text.indexOf("|");
		if (cut >= 0) {
			defaultOut = text.substring(0, cut);
			text = text.substring(cut + 1);
		}
		cut = text.indexOf("|");
		if (cut >= 0) {
			dst = text.substring(0, cut);
			text = text.substring(cut + 1);
		}
		
		// A writefile on a block whose caption ends in ".html" always saves HTML without
		// embedding, and a path of "?" then means the caption itself.
		if (action.equals("writefile") && context.caption.endsWith(".html")) {
			embed = false;
			dst = "html";
			if (text.equals("?")) text = context.caption;
		}
		output = text;

		boolean html = false;
		if (dst.equals("html")) {
			// html is true only for an html destination while AppConfig.fontSize is above 10.
			// processCommand sets 0 for writefile actions ending in Export and 11 for the others,
			// so those exports skip the follow-up below.
			if (AppConfig.fontSize > 10) html = true;
		}

		if (text.equals("?")) return FileDialogs.saveFile(context, action, defaultOut + "|" + dst + "|?");

		boolean old = false;
		boolean update = false;

		context.context.beginBusy();
		// the output path is replaced by the last used file path
		boolean idem = (context.isTableElement() && !embed) || ((context.isListElement() && output.equals("::defaut")));

		if (idem) {
			output = AppFiles.getLastFilePath(context.rootElement); 
		}

		AppConfig.isSpellChecking = true;
		AppConfig.isHintEnabled = false;
		
		String tmp = "";
		try {
			MathNode block = context.current;
			// In the info panel the tree is split at its breaks before writing.
			if (online) block = LayoutBlock.splitAtBreaks(block);

			tmp = writeExportFile(context, embed, false, false, block, output, defaultOut, dst, "", "", "", new int[1]);
			old = !tmp.isEmpty();
			// After an eplw or HTML write the web path is cleared, the state is saved with code 1
			// when the rules can write this kind, and the caption becomes the new path unless the
			// last-used path was reused. The file then enters the title entry and the recent-files
			// history.
			if (old && (dst.equals("eplw") || html)) {
				context.getRules(); 
				context.webPath = "";
				Log.log("cheminWeb", "cheminWeb := ''");
				update = context.getRules().canWriteMode(defaultOut);
				if (update) context.saveState(1);
				if (!idem && update) {
					context.caption = tmp;
				}

				context.context.putEntry(tmp, "");
				AppFiles.removeHistoryEntry(context, tmp, context.argument);
				context.context.endEdit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.logError("writefile : " + e.getMessage());
		}
		AppConfig.isSpellChecking = false;
		context.context.endBusy();
		
		return old;
	}

	/**
	 * Creates a new block through the container, numbers its placeholder with the shared instance
	 * count, switches its rules to docParse in document mode, loads an empty buffer into it and
	 * makes it the model. Returns null when the container supplies no block, and this handler then
	 * stays on its old block.
	 */
	public EditorBlock newDocument(String docParse, boolean mode) {
		if (context != null) {
			context.context.memoriseEtat();
		}
		EditorBlock last = context.context.resolveNode(context, mode);
		if (last != null) {
			// instanceCount is static, so numbers grow across all blocks: the third new document
			// is shown as the translated suffix followed by 3. The suffix depends on this
			// handler's action.
			EditorBlock.instanceCount++;

			String suffixe = "document";
			if (this.action.equals("tetris")) suffixe = "Tetris";
			else if (this.action.equals("aplusix")) suffixe = "Aplusix";

			last.placeholder = Translator.translateText(last.rootElement, suffixe) + EditorBlock.instanceCount;
			last.caption = "";

			last.rules.setMode(docParse, LabelKeys.labelDocument);
			last.confirmed = FormulaParser.hasActiveChar();

			this.context = last;
			// Loading an empty buffer leaves the block with an empty text paragraph, since
			// renderBuffer substitutes one when no tree was parsed.
			writeString("", "", true, false);
			context.saveState(3);

			toEditableBlock(context);
			context.context.setModel(context);
			context.context.updateLayout();
			
			TracerController.resetTracer();
		}
		return last;
	}

// Handles editor commands: file loading, navigation between blocks and key actions.
  // ****************************************
  // VARIABLES


  private boolean readFile() {
    // Opens the file named by command in a new or reused block. A command containing "?" hands
    // over to the open dialog. "::defaut" means the last used file and marks a startup load, which
    // stays silent when the file is gone. Otherwise the marker tail is stripped and up to two
    // leading "|"-separated fields are dropped, so "kind|dest|a.eplw" gives "a.eplw". Busy and
    // task states are ended on every return path.
    context.context.beginBusy();
    // readstartfile loads quietly: neither the already-open nor the not-found message is shown.
    boolean showMsg = !action.equals("readstartfile");
    boolean success = false;
    boolean isStarting = false;

    if (command.indexOf("?") >= 0) { // when the command-line contains a question mark, we do open a dialog box.
      context.context.endBusy();
      return FileDialogs.openFile(context, action, command);
    }

    context.context.startTask();
    AppConfig.isHelpOpen= true;
    try {

      if (command.equals("::defaut"))
        {   isStarting = true;
            command = AppFiles.getLastFilePath(context.rootElement);
        }
      else
      {
        command = StringUtils.stripAfterMarker(command);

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
          // A plain open of a file already shown in some block only switches to that block and
          // counts as success.
          MathNode e0 = AppFiles.findByLabel(filePath);
          if (e0 != null)
          {
            EditorBlock zone2 = context.context.findBlock(NodeKeys.toKey(e0));
            if (zone2 != null)
            {
              returnDocument(zone2);
              context.context.endTask();
              context.context.endBusy();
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

      // Existing content is read with encoding detection and passed to loadBuffer. A missing file
      // is removed from the recent files and the list saved.
      if (AppFiles.isFile2(filePath))
        { StringBuffer buffer = readFileContent(context, filePath);
          success = loadBuffer(isStarting, filePath, buffer, showMsg);
        }
      else if (!isStarting)
      {   if (showMsg)
          Dialogs.showMessage(context.rootElement, Translator.translateText(context.rootElement, "fic_existe_pas") + " : " + command);
          AppConfig.recentFilesBackup= AppFiles.removeByName(command, AppConfig.recentFilesBackup); // Remove from the list of recent files
        AppFiles.saveStateFiles(context.rootElement);

        context.context.refreshView();
      }
    }
    catch (Exception e)
    {
      Log.logError("readfile : " + e.getMessage());
      e.printStackTrace();
    }
    AppConfig.isHelpOpen= false;
    context.context.endTask();
    context.context.endBusy();
    return success;
  }

 // ************************************************************
 // UTILITIES - READFILE

  private boolean loadBuffer(boolean isStarting, String filePath, StringBuffer buffer, boolean showMsg) {
    // Decides the format from the head of the buffer (LaTeX header, writer tag, or
    // MathNode.detectEncodingType), converts HTML that carries data-eplw attributes and LaTeX into
    // writer markup, and renders the result into a block. On a failed load the zone is left,
    // except when only parameters are read.
    boolean success = false;

    // latex
    boolean isLatex = StringUtils.startsWithAt(MathNode.LATEX_HEADER, buffer, 0);
    // epsilon
    boolean isEpsWriter = StringUtils.startsWithAt(MathNode.EPSILON_TAG, buffer, 0);
    // document type
    char encodingType = MathNode.detectEncodingType(buffer);
    // special case: HTML document carrying epsilon data
    String altBuffer = "";

    // An 'E' type HTML page with data-eplw attributes is converted twice: once keeping the extra
    // attributes, which altBuffer holds for restoreMeta, and once as the content to load.
    if (!isLatex && !isEpsWriter && encodingType == 'E' && buffer.indexOf("data-eplw=") >= 0)
    {
      String contents = buffer.toString();
      altBuffer = ClipboardPaste.convertEpsilonTags(contents, true).toString();
      buffer = ClipboardPaste.convertEpsilonTags(contents, false);
      isEpsWriter = true;
    }
    // listHead is static and collects LaTeX commands the converter did not handle. It is cleared
    // before each load, so the report below lists only this file's commands.
    LatexConverter.listHead = null;

    if (isLatex)
      buffer = LatexConverter.convertDocument(buffer);

    boolean isMetaMenu = action.startsWith("readfileparam");

    if (buffer.length() > 0)
    {
      EditorBlock zone2;
      // A normal open outside kiosk mode gets a new block from the container, and so does any open
      // into an empty container. Table or list blocks, kiosk mode and readfileparam reuse the
      // current block.
      if ((!AppConfig.isKioskMode && !context.isTableElement() && !context.isListElement() || context.context.getCount() <= 0) && !isMetaMenu)
        zone2 = context.context.resolveNode(context, false);
      else // reuse the current block
        zone2 = context;

      if (zone2 != null)
      {
        context = zone2;

        if (!isMetaMenu)
          context.caption = filePath;

        // isEpsWriter and isLatex reach renderBuffer as noColor and noWidth, and the last argument
        // arrives as isForum. A live level in a file's header is therefore always reset to local
        // there, with a message.
        success = writeBuffer(filePath, buffer, isEpsWriter, isLatex, encodingType, true, true);
        if (success)
        {
          if (!altBuffer.isEmpty()) // Keep the attributes (additional information)
            MetaHelper.restoreMeta(context, altBuffer);

          // A file in question or test mode offers to reopen in author mode. Accepting switches
          // the rules to write and reprocesses the tree with a reset and dynamic line indexes.
          if (context.getRules().isQuestionOrTestMode() && Dialogs.confirm(zone2.getRootElement(), LayoutBlock.modeLabel(zone2.getRootElement(), context.getRules().mode,"") +":\n" + Translator.translateText(zone2.getRootElement(), "ouvre_mode_auteur")))
          {
            zone2.getRules().setMode("write", LayoutBlock.firstLabel);
            zone2.current = QuizReportBuilder.processWithReset(context, zone2.current, -1);
            zone2.current = QuizReportBuilder.getDynLineIndex(context.rootElement, zone2.current, context.getRules().owner);
          }

          if (LatexConverter.listHead != null)
                if (showMsg)
                  showPairs(Translator.translateText(context.rootElement, "commandes_non_traitees"), LatexConverter.listHead);

          // A startup load shows no file name in the placeholder.
          if (isStarting)
            context.placeholder = "";
          else
            context.placeholder = filePath;


          // An 'E' type file that is not writer markup, or whose rules are not editable, loses its
          // caption.
          if (encodingType == 'E' && (!isEpsWriter || !context.rules.isEditable()))
            context.caption = "";

          AppFiles.removeHistoryEntry(context, filePath, context.argument);
          context.context.endEdit();
          context.context.createRange(false, false, false);
          context.context.refreshView();
          context.context.replaceNode(context);

          if (encodingType == 'T')
            TetrisQuizExporter.getMaxElements(context);
        }
        else if(!isMetaMenu)
          leaveZone(false, false, new boolean[1]);
      }
    }
    return success;
  }

  /**
   * True when the buffer starts with any of the four known headers: the writer tag, the two
   * exercise tags or the LaTeX header.
   */
  private static boolean hasEplwMarker(StringBuffer buffer) {
    if (StringUtils.startsWithAt(MathNode.EPSILON_TAG, buffer, 0) || StringUtils.startsWithAt(MathNode.TAG_MARKER_T, buffer, 0)
        || StringUtils.startsWithAt(MathNode.TAG_MARKER_A, buffer, 0) || StringUtils.startsWithAt(MathNode.LATEX_HEADER, buffer, 0))
      return true;
    else
      return false;
  }

  /**
   * Reads a file in up to three passes. The first 500 characters are read as ASCII. Without a
   * known header they are read again as UTF-8: a BOM or a "charset=UTF-8" or "charset=UTF8"
   * declaration selects UTF-8, a "charset=ISO-8859-1" declaration selects Latin-1, and otherwise
   * the user is asked. With a header, Latin-1 is used unless the ASCII read reported a BOM. The
   * whole file is finally read into the same buffer.
   */
  public static StringBuffer readFileContent(EditorBlock currentWindow, String filename) {
    final String utf8a = "charset=UTF-8";
    final String utf8b = "charset=UTF8";
    final String su = "charset=ISO-8859-1";
    final int maxChars = 500;

    StringBuffer buffer = new StringBuffer();

    // First, check if header contains the epswriter marker
    boolean isUTF82 = readWithCharset(filename, "ASCII", maxChars, buffer);
    boolean isLatin1 = true;

    // if no marker was found, try to read UTF-8
    if (!hasEplwMarker(buffer)) {
        // Each read clears the buffer, so these charset tests see the UTF-8 reading of the first
        // 500 characters only.
        isUTF82 = readWithCharset(filename, "UTF-8", maxChars, buffer) || (buffer.indexOf(utf8a) >= 0)
                || (buffer.indexOf(utf8b) >= 0);

        isLatin1 = !isUTF82 && buffer.indexOf(su) >= 0;
    }

    // if the header does not permit to detect a character encoding, asks the user.
    if (!hasEplwMarker(buffer) && !isUTF82 && !isLatin1) {
        // Reached only when neither a marker nor a charset settles it: confirming the
        // "ouvre_occidental" question picks ISO-8859-1, declining picks UTF-8.
        isUTF82 = !Dialogs.confirm(currentWindow.rootElement, Translator.translateText(currentWindow.rootElement, "ouvre_occidental"));
    }

    // now, read the rest of the document
    readWithCharset(filename, isUTF82 ? "UTF-8" : "ISO-8859-1", 0, buffer);
    return buffer;
  }

  /**
   * Try to read the file using a given character encoding set and max character count.
   * When character number is zero it reads the whole file.
   *
   * @return true if an UTF-8 byte order mark of "&#65279;" is present.
   */
  private static boolean readWithCharset(String filename, String charset, int numChars, StringBuffer buffer) {
    // Clears the buffer, then reads. A leading U+FEFF character is dropped and reported, leading
    // spaces and control characters are skipped, and up to numChars characters are counted; only
    // those at or above space, plus CR and LF, are kept, so tabs vanish. Example: numChars 500
    // stops after 500 counted characters even if some were dropped. Any exception empties the
    // buffer and returns whatever BOM result was already found.
    boolean result = false;
    buffer.setLength(0);
    try {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
        try {
        int car = in.read();
        int counter = 0;
        if (car == 65279) // check for UTF-8 BOM (Byte Order Mark)
        {
            result = true;
            car = in.read();
        }

        while (car >= 0 && car <= 32) // skip spaces at beginning
            car = in.read();
        while (car >= 0 && (numChars == 0 || counter < numChars)) {
            if (car >= 32 || car == '\n' || car == '\r')
                buffer.append((char) car);
            counter++;
            car = in.read();
        }
        } finally {
            in.close();
        }
    } catch (Exception e) {
        buffer.setLength(0);
    }
    return result;
  }

  /**
   * Rebuilds e1 as a labelBody node with the same right part, a copy of its child list and its
   * text.
   */
  private static MathNode wrapInExpression(MathNode e1) {
    return FormulaParser.build(LabelKeys.labelBody, e1.getRight(), Cell.copy(e1.getParent()), e1.getText());
  }

  /**
   * Returns a document node unchanged. Anything else becomes the only child, through
   * wrapOrExtract, of a new document node with the same right part and text.
   */
  private static MathNode toDocumentNode(MathNode e) {
    if (e.getLeft() == LabelKeys.labelDocument)
      return e;
    else
      return FormulaParser.build(LabelKeys.labelDocument, e.getRight(), new Cell(LayoutBlock.wrapOrExtract(e, e.getRight())), e.getText());
  }

  /**
   * Mails the current document through the server. The document is rendered to XML first, and an
   * empty result stops here. Its tree is reprocessed in read mode with a reset, and the saved mode
   * is restored. With hints shown the sender is the anonymous address and a line naming the real
   * input is added; otherwise the sender is AppConfig.currentInput. An "ok" reply restarts the
   * container, and any other reply or a failure is inserted as text. finally always ends the task.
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

    subject = currentWindow.rules.getDisplayMode(subject);

    try {
      currentWindow.context.startTask();
      MathNode e = toDocumentNode(currentWindow.current);

      String mailText = AppFiles.buildXmlDocument(currentWindow, '-', false, 1, subject,
          wrapInExpression(e), 'F', true, true, true, false, true);

      if (mailText.equals(""))
        return;

      // errorText defaults to "1" the first time a message is sent.
      if (AppConfig.errorText == null)
        AppConfig.errorText = "1";

      String saveMode = currentWindow.rules.mode;
      currentWindow.rules.setMode("read", e.getLeft());
      e = QuizReportBuilder.processWithReset(currentWindow, e, -1);
      currentWindow.rules.setMode(saveMode, e.getLeft());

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

      HtmlExporter.appendPlainTextBody(e, htmlHeader, errorCode, anonMessage);
      HtmlExporter.appendItemContent(currentWindow, e, false, true, "", htmlBody, errorCode, anonMessage, "", "");

      // The generated id is given both to the image parts and to the mail request.
      String id = UniqueIdGenerator.generateId();

      HtmlExporter.appendImageParts(currentWindow, htmlBody, id);

      try {
        String response = ServerApi.sendMail(AppConfig.currentOutput, AppConfig.statusText,
            htmlHeader.toString(), htmlBody.toString(), email, hint,
            help, id, AppConfig.errorText);
        if (response.equals("ok"))
          resetContext();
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

  /**
   * Goes back to the container's current document without reapplying its mode.
   */
  public static void returnDocument(EditorBlock localContext) {
    returnToDocument(localContext, false);
  }

  /**
   * localContext is replaced by the container's current node first, so the argument only supplies
   * the container. With redraw, the mode is reapplied from confirmed and the tracer reset.
   * Failures are logged, not thrown.
   */
  public static void returnToDocument(EditorBlock localContext, boolean redraw) {
    try {
      localContext = localContext.context.getCurrentNode();

      if (redraw)  {
        DocumentExporter.applyMode(localContext, localContext.confirmed, false, false);
        TracerController.resetTracer();
      }

      openPanel(localContext);
    } catch (Exception ex) {
      Log.logError("Erreur retourDocument : " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Marks the secondary panel writable, activates the block, sets the title entry to the proxy
   * host, refreshes, and then runs a nested afficherPanneau command, which process sends to
   * redisplayPanel. A null block does nothing.
   */
  public static void openPanel(EditorBlock window) {
    if (window == null)  return;
    MathNode.setAttribute(window.rules.secondaryPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
    window.context.activate(window);
    window.context.putEntry(AppConfig.proxyHost, "");
    window.context.refreshView();
    (new CommandHandler(window,"afficherPanneau","","",0,0)).processCommand();
 }

  // Updates the window title for the given block.
  public static void toEditableBlock(EditorBlock zone) {
    if (zone.elementName.equals("document"))
    { String title = (zone.caption.isEmpty()) ? zone.placeholder : zone.caption;
        if (!zone.argument.isEmpty()) title += (" - " + zone.argument);
      zone.context.putEntry(title, "");
    }
    else if (zone.elementName.startsWith("meta-"))
        zone.context.putEntry("", "\u00a4");
    else if (!zone.elementName.equals("explorateur"))
      zone.context.putEntry("", "");
  }

  // allZones : ferme toutes les zones d'un coup
  private EditorBlock leaveZone(boolean allZones, boolean quitIfLastWindow, boolean[] modified) {
    // Closes the current block, or every block with allZones, and returns the block shown
    // afterwards. With quitIfLastWindow and no blocks, or in a table block, the program exits, and
    // a table block first saves itself to its last file. A block element with no others is kept.
    // Otherwise selectNextZone does the closing, and its result is shown unless it is the home
    // panel.
    EditorBlock zone2;
    int count = context.context.getCount();

    if (quitIfLastWindow && (count==0 || context.isTableElement()))
    {
      if (context.isTableElement())
        (new CommandHandler(context,"writefile", "::defaut", "",0,0)).processCommand();
      System.exit(0);
      return context;
    }

    if (context.isBlockElement() && count == 0)  return context;

    zone2 = selectNextZone(allZones, quitIfLastWindow, modified);

    if (!zone2.elementName.equals("accueil"))
    {
      zone2.context.replaceNode(zone2);
      zone2.context.refreshView();
    }

    return zone2;

  }

  /**
   * Walks the container's blocks: each one becomes current (its panel is opened at level 0),
   * isSupported is asked with the close-confirmation text, and closeDocument gives the next block.
   * A false answer, or cancelRequested during a close-all, stops with modified[0] false. Without
   * allZones it returns after the first close. When no ordinary block remains, quitIfLastWindow
   * exits; otherwise home is refreshed or a new write document is created.
   */
  private EditorBlock selectNextZone(boolean allZones, boolean quitIfLastWindow, boolean[] modified) {
    EditorBlock zone2;

    context = context.context.getSelection();  // take the current visible window as a reference.

    // Starts true and is cleared only when closing is stopped.
    modified[0] = true;

    while (true) {
      // go to the next window
      zone2 = context.context.getCurrentNode();
      if (zone2 != context) {
        context = zone2;
        if (context.level == 0)
          openPanel(context);
      }

      // ask whether the modified block may be closed
      if (!context.context.isSupported(Translator.translateText(context.rootElement, "fermer_maj")))
        {
          modified[0] = false;
          return context;
        }

      if (allZones && cancelRequested)
        {
          modified[0] = false;
          return context;
        }

      zone2 = context.context.closeDocument();
      if (zone2 != null && !zone2.elementName.equals("accueil")) {
        context = zone2;
        toEditableBlock(context);
        returnToDocument(context, true);
        if (!allZones)
          return context;
      } else {
        if (!quitIfLastWindow) break;

        System.exit(0);
      }
    }

    // Read as: (zone2 is not null and is the home panel) or the current block is a block element.
    if (zone2 != null && zone2.elementName.equals("accueil") || context.isBlockElement()) {
      context = context.context.getDocument();
      HomePanel.refreshHome(context, false, true);
    } else
      context = newDocument("write", false); // present a new document

    return context;
  }

  /**
   * Only zone.level, zone.visible and zone.tagName matter. Level 0 gives 2, level 1 gives 0, level
   * 2 gives 2 when visible and 0 otherwise, level 10 gives 0 for the principal panel and 2
   * otherwise, and any other level gives 0. process takes a positive value as permission for
   * selection mode.
   */
  public static int exitCodeFor(EditorBlock zone, String action, String command,
                                   boolean isClone, boolean canModifyGeo, MathNode current,
                                   MathNode previous, MathNode secondary) {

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
    // Runs while a choice popup is active; true means the action is consumed as a popup action.
    // mouseup with hasNoCaps clears ready. escape, mousedown and doubleclic drop the insertion
    // point and choice flags, and when algebra-dynamic mode was on the action becomes an undo that
    // continues. For insere, Return takes the recorded choice and becomes expliquer, and other
    // inserts leave choice mode unless several choices are pending.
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

        if (!prevMode)
          return true;
        else {
          action = "undoredo";
          command = "undo_logique";
          return false;
        }

      } else if (action.equals("insere")) {
      // lastCommand is parsed as the choice index; text that is not a number gives -1, and then no
      // choice is selected.
      p1 = StringUtils.parseIntOrDefault(AppConfig.lastCommand, 0, -1);
      if (command.equals("\n")) // return
      {
        AppConfig.isChoiceAction = false;

        if (AppConfig.hasNoCaps) {
          context.tmpElement = context.insertionPoint;
          context.ready = false;
          if (p1 > -1) selectIndex(p1);
        }

        // Return becomes an expliquer action, recorded in history, which process then runs.
        action = "expliquer";
        context.history = HistoryEntry.recordAction(context, action);
      } else if (AppConfig.hasEditionMode) {
        AppConfig.isChoiceAction = false;

        if (Preferences.showHome)
          context.context.showPanel("home");
      } else if (!AppConfig.hasNoCaps && Cell.length(context.tmpElement) < 2) {
        // No choice to make (CompletionPopup.updatePopup clears the flag too, when it runs).
        AppConfig.isChoiceAction = false;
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
      // A missing block falls back to the home instance, which is refreshed. The two clipboard
      // commands that need no edit, the copy instructions message and copy-as-image, are answered
      // before anything else and never request a redraw.
      if (context == null)
      {
          Log.logError("traite, etatZone=null");
          context = EditorBlock.homeInstance;
          HomePanel.refreshHome(context, true, true);
          return false;
      }

      if (action.equals("copiercoller") && command.equals("copier_word")) {
          // Shows the instructions for copying into Word.
          String msg = Translator.translate("copier_word_e1") + "\n" + Translator.translate("copier_word_e1a") + "\n" +  Translator.translate("copier_word_e2");
          Dialogs.showMessage(context.rootElement, msg);
          return false;
      } else if (action.equals("copiercoller") && command.equals("copiercomme_image")) {
          // Copy-as-image renders the selected expression to a bitmap at the block's line height
          // and puts it on the system clipboard through an ImageTransfer.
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

      // cancelRequested is reset for each command, so a refusal only affects the close run in
      // progress.
      cancelRequested = false;

      if (action.equals("quitter"))   // fermer toutes les zones avant de quitter
      {
          leaveZone(true, true, new boolean[1]);
          return false;
      } else if (action.equals("edite") && context.getParentOfSelected() == LabelKeys.labelNothing
              && DeleteOperations.isStyleCommand(command)) {
          // A style command with no selected parent is applied as a format change on the block and
          // ends the command with false.
          context.applyFormatTo(command);

          return false;
      }

      if (command == null) command = "";

      // A zoom change is handled at once by commitInput. Mouse actions keep the tooltip, and every
      // other action hides it.
      if (action.equals("changezoom")) {
          commitInput();
          return true;
      } else if (action.startsWith("mouse"))
          ; // mouse actions keep the pending input
      else
          context.context.hideTooltip();

      // While a choice popup is open, handleInsertKey may consume the action, which is then
      // recorded as action_popup.
      if (AppConfig.isChoiceAction && handleInsertKey()) {
          action = "action_popup";
          context.history = HistoryEntry.recordAction(context, action);
          return true;
      }

      // A copy of the cursor and a deep copy of the selection parent are taken before process
      // runs; process and the helpers it calls receive these copies as arguments.
      MathNode znExpr = context.current;  // current element tree, being edited
      MathNode ssElem = Cell.copy(context.fallback);
      MathNode gpElem = Cell.deepCopy(context.getSelectionParent());

      // Escape only acts in a table block with escapeAllowed, where it clears cursor and
      // selection.
      if (action.equals("escape")) {
          if (context.isTableElement() && escapeAllowed) {
              context.fallback = LabelKeys.labelNothing;
              context.selectedElement = LabelKeys.labelNothing;
              code = 'T';
              return true;
          } else
              return false;
      }

      // Return with neither flag, inside a calculation table, is redirected to the table's
      // calculation-line button with row -1.
      boolean insideGap = command.equals("\n") & !flagG && !flagF;
      if (action.equals("insere") && insideGap
              &&
              (  ExprOps.hasLocation(znExpr, ssElem, LabelKeys.labelTableCalc)
              || ExprOps.hasLocation(znExpr, gpElem, LabelKeys.labelTableCalc)   ))
      {
          action = "TableABoutons";
          command = TableButtons.commandCalculLine + ":-1";
      }

      boolean returnFlag = process(znExpr, ssElem, gpElem, tExecution);

      // When processing leaves the block without a tree and CommandSettings.enabled is set, an
      // undo is run with fresh copies of cursor and selection; otherwise the command stops with
      // false.
      if (context.current == null)
      {
          if (CommandSettings.enabled) {
              Log.logError("Traite : expression nulle");
              action = "undoredo";
              command = "undo_logique";
              znExpr = context.current;  // current editor element, may have changed from above.
              ssElem = Cell.copy(context.fallback);
              gpElem = Cell.deepCopy(context.getSelectionParent());

              returnFlag = process(znExpr, ssElem, gpElem, tExecution);

              context.context.refreshFor(context);

          } else
              return false;
      }

      // After a handled command the style cursor is refreshed if cancelled is still set, the hover
      // target follows the tree's image attribute, and the principal panel's title is updated
      // except on mousemove and affiche.
      if (returnFlag)
      {
          if (cancelled)
              context.refreshStyleCursor();

          context.setHoverTarget(MathNode.getAttributeNode(context.current, LabelKeys.labelImage));

          if (context.tagName.equals("principal") && !action.equals("mousemove") && !action.equals("affiche"))
              toEditableBlock(context);
      }


      return returnFlag;
  }  // process

	/*
	 * Dispatches the current action (nomAction) with its argument (nomCommande)
	 * and returns whether the display has to be refreshed.
	 */
	private boolean process(
			MathNode currentSelection,
			MathNode extraSelection,
			MathNode selectedTreeNode, Date commandTime) {

		// Returns whether the display must be refreshed. Each branch either returns at once or
		// leaves a marker list in newBlock, and the shared tail installs it through
		// buildDisplayResult, applyTree and adjustLineEnds, records the action, may chain an
		// expliquer step and drops a pending choice that has left the tree. Any exception is
		// logged, clears the current expression and pending choice, and returns false.
		try {
			StringUtils.reserved("traite " + action);

			MathNode newBlock = null;
			boolean isModifiedAtHome = false;
			String actionType = "";

			// A positive typeTraitement allows selection mode when the rules' first field is set,
			// outside the info panel.
			int typeTraitement = exitCodeFor(
					context, action, command, escapeAllowed, flagG, currentSelection,
					extraSelection, selectedTreeNode);

			boolean selectionActive = false;
			boolean modeSelection = false;

			// In a modal block the selection is whether the cursor is on text and selection mode
			// is on; mousemove changes neither.
			if (context.estModal()) {
				if (!action.equals("mousemove")) {
					selectionActive = context.isCursorOnText();
					context.overlay = StringUtils.getFlagValueOrDefault(selectionActive);
					modeSelection = true;
				}
			}
			else {
				modeSelection = context.rules.isFieldOneSet() && typeTraitement > 0 && ! context.tagName.equals("info");

				// While AppConfig.isNoBreak is set, every action except the mail, forum, font,
				// link-panel and connection actions is dropped.
				if (shouldRefresh()) {
					return false;
				}

				// the remembered column only survives vertical moves
				if (!action.equals("mvt") || !(command.equals("haut") || command.equals("bas"))) {
					context.hitThreshold = -10000;
				}

				if (!action.equals("mousemove")) {
					context.overlay = null;
				}

				// Function commands take the selection mode flag as it is; every other command
				// asks the block to resolve its overlay.
				if (command.startsWith("fonction_")) {
					selectionActive = modeSelection;
				}
				else {
					selectionActive = context.resolveOverlay(modeSelection);
				}
			}

			// autrement with a number selects that alternative. Without one it enters alternatives
			// mode, with the caret shown, when more than one candidate is pending.
			if (action.equals("autrement")) {
				int numSousPartie = StringUtils.parseIntOrDefault(command, 0, -1);
				if (numSousPartie > -1) {
					return selectIndex(numSousPartie);
				}

				if (Cell.length(context.tmpElement) > 1) {
					AppConfig.modeAlternatives = true;
					caretVisible = true;
					return true;
				}
				return false;
			}

			// In alternatives mode the movement keys go to the popup, except inside an active
			// table when flagG is clear.
			if (AppConfig.modeAlternatives && action.equals("mvt") && (flagG && TableauRules.tableauActif || ! TableauRules.tableauActif)) {
				context.context.handleCommand(command);
				return true;
			}

			// any other action leaves the alternatives mode
			if (AppConfig.modeAlternatives && ! action.equals("autrement") && ! action.equals("mousemove") && ! action.equals("mouseup") && ! action.equals("mousedrag")
					&& ! action.equals("resize")
					&& ! action.equals("scroll") && ! action.equals("petitscroll") && ! action.equals("rafraichir") && ! action.equals("options")) {
				AppConfig.modeAlternatives = false;
				context.tmpElement = null;
			}

			if (action.equals("changelangue")) {
				cancelled = false;
				// A language command that is "annuler" or starts with a digit goes to the
				// translation files; anything else is treated as a language code.
				if (command.equals("annuler") || command.length() >= 1 && Character.isDigit(command.charAt(0))) {
					return TranslationFiles.handleAction(context, command);
				}
				else {
					return applyLanguage(command);
				}
			}

			if (action.equals("options")) {
				return applyOption(command);
			}

			// numGeneration is cleared for the command and restored when no block results, and
			// also on mousemove.
			int oldNumGeneration = context.numGeneration;
			context.numGeneration = 0;

			// A double click that adjusts the selection end is finished; otherwise it is handled
			// as a mouse down.
			if (action.equals("doubleclic")) {
				boolean unexpandDone = MouseDispatch.adjustSelectionEnd(this);
				if (unexpandDone) {
					return true;
				}
				// otherwise handled as a simple click
				action = "mousedown";
			}

			// Undo and redo only run in selection mode. Otherwise undoredo matches no later branch
			// and ends as an unknown command.
			if (action.equals("undoredo")) {
				if (modeSelection) {
					return HistoryEntry.applyUndoRedo(this, context);
				}
			}

			if (action.equals("mousemove")) {
				context.numGeneration = oldNumGeneration;
				cancelled = false;
				return MouseDispatch.handleMouseMove(this, selectionActive);
			}
			else if (action.equals("mousedown") || action.equals("mouseup")) {
				// In browser mode the first mouse press or release reloads the document once; the
				// prem_refresh_done attribute on the root records that it happened.
				if (AppConfig.modeNavigateur && MathNode.getAttributeNode(context.rootElement, "prem_refresh_done") == null) {
					MathNode.setAttribute(context.rootElement, LabelKeys.labelTrue, "prem_refresh_done");
					reloadDocument();
				}
				// A mouse up ends early with false when the block is ready; otherwise its result
				// is handled by the tail without setting choice flags. A mouse down with no result
				// needs no command, and a non-list result that is a Symbol or PropertyList carries
				// a message to show.
				boolean isModifiedHome = action.equals("mouseup");
				if (isModifiedHome) {
					newBlock = MouseDispatch.handleMouseUp(this, selectionActive);
					if (context.ready) {
						return false;
					}
					isModifiedAtHome = true;
				}
				else {
					newBlock = MouseDispatch.handleMouseDown(this);
				}
				if (!isModifiedHome) {
					if (context.choixEnAttente == LabelKeys.labelNothing && selectionActive) {
						caretVisible = true;
					}

					if (newBlock == null) {
						return true; // pas de commande
					}
					else if ( ! (newBlock instanceof Cell)) {
						if (!(newBlock instanceof Symbol) && !(newBlock instanceof PropertyList)) {
							return false;
						}
						context.context.insertAt(MathNode.getAttributeNode(newBlock, (Object) LabelKeys.labelMessage), "");
						return false;
					}
				}
				if (!isModifiedHome || action.equals("calculer_operateur")) {
					context.history = HistoryEntry.recordAction(context, action);

					// A list whose first element is not null is installed with operator selection,
					// and the choice flags are set; otherwise the result goes on to the shared
					// tail.
					if (Cell.car(newBlock) != null) {
						if (action.equals("calculer_operateur")) {
							openDocumentPanel(newBlock);
							return false;
						}
						buildDisplayResult(context, action, newBlock, currentSelection, LabelKeys.labelOperator);
						AppConfig.applyChoiceFlags(true, "choixaction");
						return true;
					}
				}
			}
			else if (action.equals("mousedrag")) {
				MouseDispatch.handleMouseDrag(this);
				context.history = HistoryEntry.recordAction(context, action);
				caretVisible = true;
				return true;
			}
			else if (action.equals("selectall")) {
				CursorMover.selectAll(this);
				return true;
			}
			else if (action.equals("mvt")) {
				// A successful move is recorded, text input ends and a cursor redraw ('C') is
				// requested.
				boolean succes = CursorMover.handleNavigation(this);
				if (succes) {
					context.history = HistoryEntry.recordAction(context, action);
					context.setInputActive(false);
					code = 'C';
					caretVisible = true;
					return true;
				}
				return false;
			}
			else if (action.equals("rafraichir")) {
				return reloadDocument();
			}
			else if (action.equals("resize")) {
				cancelled = false;
				Log.log("dim", "Action resize()");
				ScrollKeys.resize(this);
				// In browser mode with a DME instance the container is not resized further.
				if (AppConfig.modeNavigateur && AppConfig.hasInstanceDme(context.rootElement)) {
					return true;
				}
				context.context.setModel(context);
				context.context.redimensionne();
				context.context.markClean();
				return true;
			}
			else if (action.equals("scroll")) {
				cancelled = false;
				ScrollKeys.scroll(this);
				return true;
			}
			else if (action.equals("petitscroll")) {
				cancelled = false;
				return false;
			}
			else if (action.equals("reafficher")) {
				applyCommand(command);
				context.context.dispatch(this);
				return false;
			}
			else if (action.equals("affiche")) {
				return writeString("", command, false, false);
			}
			else if (action.equals("afficherPanneau")) {
				return redisplayPanel();
			}
			else if (action.equals("ajoutpara")) {
				insertText(command, true);
				return true;
			}
			else if (action.equals("exemples")) {
				showExamples(command);
				return true;
			}
			else if (action.equals("message_accueil")) {
				if (command.equals("a_propos")) {
					refreshStatus(context);
					return false;
				}
				HomePanel.refreshHome(context, false, false);
				return false;
			}
			else if (action.equals("writefile") || action.startsWith("writefileAs")) {
				// fontSize also steers writeFile: 0 for Export variants keeps them off the HTML
				// path, 11 allows it. writefileAs variants embed.
				AppConfig.fontSize = action.endsWith("Export") ? 0 : 11;
				return writeFile(command, action.startsWith("writefileAs"));
			}
			else if (action.equals("exporter")) {
				return writeFile(command, true);
			}
			else if (action.equals("webwriteas")) {
				if (command.equals("null")) {
					return false;
				}
				// The literal "null" means no target; anything else goes to the instance
				// confirmOverwrite, which prepares metadata and navigates.
				return confirmOverwrite(currentSelection, command);
			}
			else if (action.equals("document")) {
				context.context.memoriseEtat();
				// The command is a block number; unparsable text gives block 0.
				int idDoc = StringUtils.parseIntOrDefault(command, 0, 0);
				EditorBlock doc = context.context.getNodeAt(idDoc);
				if (doc == null) {
					Dialogs.showMessage(context.rootElement, "Ce document n'existe pas");
					return false;
				}

				returnToDocument(doc, true);
				return false;
			}
			else if ((action.equals("readstartfile") || action.startsWith("readfile")) && context.rules.isFieldFourSet()) {
				return readFile();
			}
			else if (action.startsWith("readfile")) {
				return false;
			}
			else if (action.equals("editer") && context.rules.isEditable()) {
				newBlock = buildWriteNode(context);
				caretVisible = true;
			}
			else if (action.equals("nouveau")) {
				// "onglet" passes true as the mode to newDocument; any other command passes false.
				if (command.equals("onglet")) {
					newDocument("write", true);
					return true;
				}
				newDocument("write", false);
				return true;
			}
			else if (action.equals("readIoW")) {
				// nomCommande = key fichier, vide = abandon
				if (command.length() > 0) {
					return writeString("", command, false, false);
				}
				return false;
			}
			else if (action.endsWith("_favoris")) {
				return handleFavorite();
			}
			else if (action.equals("readURL-new")) {
				// supprimer ce qui suit le nom : "truc.XYZ "
				int index = command.indexOf(" ");
				if (index >= 0) {
					command = command.substring(0, index);
				}
				if (Explorer.openUrl(context, command, true, true) != null) {
					return true;
				}
				return false;
			}
			else if (action.equals("readURL")) {
				// Loads a document from an address. The reply counts as an error when it starts
				// with either of the two marker strings below. An .html address must also carry
				// data-eplw attributes, which are converted as in loadBuffer. On error, a block
				// opened silently stays quiet; otherwise the message is shown and a block with no
				// tree is closed. On success the buffer is rendered with its detected type, and a
				// failed render leaves the zone.
				StringBuffer contenu = ServerApi.readUrl(command);
				String htmlTags = "";
				String erreur = "µqError", erreurHTML = "&qw*8?+w=]#";
				String waitAnim = "erreur";
				waitAnim = Translator.translateText(context.rootElement, waitAnim);
				int l1 = erreur.length(), l2 = erreurHTML.length();
				boolean isError = (contenu.length() >= l1 && contenu.substring(0, l1).equals(erreur)) ||
						(contenu.length() >= l2 && contenu.substring(0, l2).equals(erreurHTML));
				if ( ! isError && command.endsWith(".html")) {
					// an .html document must carry its data-eplw attributes
					if (contenu.indexOf("data-eplw=") < 0) isError = true;
					else {
						String contenuG = contenu.toString();
						htmlTags = ClipboardPaste.convertEpsilonTags(contenuG, true).toString();
						contenu = ClipboardPaste.convertEpsilonTags(contenuG, false);
					}
				}
				if (isError) {
					if (context.modeOuverture != 0 && ! context.afficheErreurs) {
						return false;
					}
					Dialogs.showMessage(context.rootElement, waitAnim);
					if (context.current == null) {
						context = context.context.closeDocument();
					}
					return false;
				}
				else {
					AppConfig.chargementEnCours = AppConfig.deuxiemePasse();
					char typ = MathNode.detectEncodingType(contenu);
					boolean isWriteLoaded = writeBuffer("", contenu, true, false, typ, true, false);
					if (!isWriteLoaded) {
						leaveZone(false, false, new boolean[1]);
					}
					if ( ! htmlTags.isEmpty()) {
						MetaHelper.restoreMeta(context, htmlTags);
					}
					if (typ == 'T') {
						TetrisQuizExporter.getMaxElements(context);
					}
					AppConfig.chargementEnCours = false;

					return true;
				}
			}
			else if (action.equals("tetris") || action.equals("aplusix")) {
				// A "nouveau..." command first creates a new document, and the exercise is then
				// built in whatever block is current.
				if (command.startsWith("nouveau")) {
					if (newDocument("write", false) == null) {
						return false;
					}
					context.numGeneration = 0;
				}
				newBlock = ExerciseBuilder.createExercise(context, action, command);
			}
			else if (action.equals("expliquer")) {
				// The explained step uses the current selection, the block's current expression
				// and pending choice, and the previous history entry. The flags widen when the
				// table info is stale, extended mode is on or a table step is present. When a step
				// is produced, one history entry is undone before the tail installs it.
				newBlock = StepGenerator.buildExplainedStep(
						context, currentSelection, context.expressionCourante, context.choixEnAttente, null, HistoryEntry.previous(context),
						flagG || context.tableauInfoPasAJour, flagF || context.modeEtendu,
						escapeAllowed || context.tableauStepPresent);
				context.regleAppliquee = LabelKeys.labelNothing;
				context.etapeEnCours = false;
				code = 'T';
				caretVisible = true;
				if (newBlock != null) {
					HistoryEntry.undo(context);
				}
			}
			else if (action.equals("imprimer")) {
				// Printing is bracketed by begin and end calls on the container.
				context.context.debutImpression();
				new PagePrinter(context).printDocument();
				context.context.finImpression();
				code = 'T';
				return true;
			}
			else if (action.equals("fermer")) {
				// Closing depends on the block. Metadata editors hand their metadata and title to
				// the current document and reopen its panel. A document is left through leaveZone.
				// Home and other blocks return to the document. A translation asks first when
				// Translator.counter is 1 and the text changed, and continues only when the answer
				// is neither -1 nor 1.
				if (context.elementName.equals("meta-save") || context.elementName.equals("meta-doc")) {
					MathNode metas = MetaHelper.getMetaAndParamsOpt(context.current, true);
					context = context.context.getCurrentNode();
					context.lastCursor = metas;
					context.title = MetaHelper.getMetaText(metas, "titre");
					openPanel(context);
				}
				else if (context.elementName.equals("document")) {
					context.context.memoriseEtat();
					leaveZone(false, false, new boolean[1]);

					if (context.elementName.equals("accueil")) {
						HomePanel.refreshHome(context, false, true);
						return false;
					}
				}
				else if (context.elementName.equals("accueil")) {
					returnDocument(context);
				}
				else if (context.elementName.equals("traduction")) {
					boolean continuer = true;
					if (Translator.counter == 1 && context.documentOriginal != context.current) {
						continuer = false;
						int valeur = Dialogs.askThreeWay(context.rootElement, "Save the translation first?");

						if (valeur == -1) {
							continuer = false;
						}
						else if (valeur == 1) {
							Dialogs.showMessage(context.rootElement, "Use the 'translation' menu");
						}
						else //non
						{
							continuer = true;
						}
					}
					if (continuer) {
						returnDocument(context);
					}
				}
				else {
					returnDocument(context);
				}

			}
			else if (action.equals("explorateur")) {
				// When AppConfig.isSynced is set, the explorer and connection actions only show
				// the last session id.
				if (AppConfig.isSynced) {
					Dialogs.showMessage(context.rootElement, AppConfig.lastSessionId);
				}
				else if (context.elementName.equals("document")) {
					context.context.memoriseEtat();
					AppConfig.dossierExplorateur = AppConfig.dossierDocument;
					Explorer.refreshView(context);
				}
				else {
					Explorer.executeMenuCommand(context, command);
				}
				context.context.setModel(context);
				context.context.markClean();
				return false;
			}
			else if (action.equals("entrer_url")) {
				context.context.saisirUrl();
				return true;
			}
			else if (action.equals("chargerweb")) {
				Explorer.openUrl(context, command, false, true);
				return false;
			}
			else if (action.equals("envoiMessageMail") && context.rules.isFieldSixSet()) {
				sendFeedback(context, command);
				return false;
			}
			else if (action.equals("annuleMessageMail") && context.rules.isFieldSixSet()) {
				endEditAction(context);
				return false;
			}
			else if (action.equals("lanceUrl")) {
				LinkOpener.openHelp(context, command);
				return false;
			}
			else if (action.equals("affichePanneauCourrier")) {
				context.context.focusInput();
				return false;
			}
			else if (action.startsWith("choix_connexion")) {
				if (AppConfig.isSynced) {
					Dialogs.showMessage(context.rootElement, AppConfig.lastSessionId);
					return false;
				}
				// The action name selects what follows a connection: explorer, attribute editing
				// (isRestricted) or password change (isDebugPanel). connectSite does the
				// connection.
				AppConfig.connexionExplorateur = action.endsWith("explorateur");
				AppConfig.isRestricted = action.equals("choix_connexion_attributs");
				AppConfig.isDebugPanel = action.equals("choix_connexion_password");
				connectSite(context, command);
				return false;
			}
			else if (action.equals("connexion")) {
				// The login result is returned after the container has dispatched this handler and
				// refreshed its model.
				boolean estReussi = login(context);
				code = 'T';
				if (context.context != null) {
					context.context.dispatch(this);
					context.context.setModel(context);
					context.context.removeModel(context);
					context.context.repaint();
				}
				return estReussi;
			}
			else if (action.equals("deconnexion")) {
				// demande confirmation sauf si l'acces est bloque
				if (AppConfig.isSynced
						|| Dialogs.confirm(context.rootElement,
								Translator.translateText(context.rootElement, "vous_deconnecter")
						)) {
					resetCredentials();
				}
				return false;
			}
			else if (action.equals("password_perdu") || action.equals("creation_compte")) {
				LinkOpener.openHelp(context, action);
				return false;
			}
			else if (action.equals("afficheChoixPolices")) {
				flushPendingAction(context);
				return false;
			}
			else if (action.equals("choixPolices")) {
				clearStyleNoop(context, command);
				return false;
			}
			else if (action.equals("annuleChoixPolices")) {
				resetViewAction(context);
				return false;
			}
			else if (action.equals("cachePanneauLien")) {
				releaseLockAction(context);
				return false;
			}
			else if (action.equals("repondremail")) {
				newBlock = buildWriteNode(context);
				caretVisible = true;
			}
			else if (action.equals("metCitation")) {
				newBlock = buildCitation(context);
				caretVisible = true;
			}
			else if (action.equals("importImage") && modeSelection) {
				newBlock = openFile();
				caretVisible = true;
			}
			else if (action.equals("resultat")) {
				// "score" shows the sheet's score and builds no block. "reset"
				// gives the sheet back as it was handed out: in question mode, unmarked, unanswered.
				if (command.equals("score")) {
					showText(context, QuizReportBuilder.score(context));
					return false;
				}
				if (command.equals("reset")) {
					context.rules.setMode("question", context.current.getLeft());
					newBlock = new Cell(QuizReportBuilder.processWithReset(context,
						QuizReportBuilder.computeFinalAnswer(context, context.current), -1), LabelKeys.labelNothing);
				}
				else if (!command.equals("score")) {
					// Any other result command evaluates the document; "corriger" also opens the
					// answer panels for writing.
					newBlock = evaluateInput(command);
				}
			}
			else if (action.equals("suppr")) {
				// Deletion needs an active selection and counts as an edition for the choice
				// flags.
				if (selectionActive) {
					newBlock = DeleteOperations.deleteSelection(
							context, currentSelection, extraSelection, selectedTreeNode,
							command,
							flagF, flagG);

					actionType = "edition";
					caretVisible = true;
				}
			}
			else if (action.equals("fonction")) {
				if ( ! selectionActive) {
					return false;
				}
				newBlock = FunctionPlots.buildFunction(
						context, command, currentSelection, extraSelection, selectedTreeNode);
				caretVisible = true;
			}
			else if (action.equals("test")) {
				// Two diagnostic test commands run without a selection. Any other test command
				// builds a limits table for the selection.
				if (command.equals("globale")) {
					testGlobalVariable();
					return false;
				}
				else if (command.equals("dimension")) {
					setWindowSize();
					return true;
				}
				if ( ! selectionActive) {
					return false;
				}

				newBlock = LimitCalculator.buildLimitsTab(
						context, command, currentSelection, extraSelection, selectedTreeNode);
				caretVisible = true;
			}
			else if (action.startsWith("setColor") || action.startsWith("setThickness")
					|| action.startsWith("animerPour")) {
				newBlock = TracerController.buildAnimation(context, command);
			}
			else if (action.startsWith("calculer")) {
				if ( ! selectionActive) {
					return false;
				}

				// Method 3 for plain calculer, 2 for its variants. The command is a step number,
				// or -1 when it is not numeric. A result whose first element is not null opens the
				// choice panel instead of being installed.
				int methode = (action.equals("calculer")) ? 3 : 2;

				newBlock = SolveurAlgebrique.resoudreExpression(
						context, currentSelection, context.selectedElement, methode, StringUtils.parseIntOrDefault(command, 0, -1), true,
						null, new String[1]);
				context.history = HistoryEntry.recordAction(context, action);
				if (Cell.car(newBlock) != null) {
					openDocumentPanel(newBlock);
					return false;
				}
				caretVisible = true;
			}
			else if (action.equals("generer")) {
				newBlock = ParamGenerator.generateSubstitutions(context, currentSelection);
			}
			else if (action.equals("CtrlSeul")) {
				if (selectionActive) {
					newBlock = PanelFactory.buildSelection(context, currentSelection, extraSelection, selectedTreeNode);
					caretVisible = true;
				}
			}
			else if (action.equals("copiercoller")) {
				// hors de la fenetre principale, la copie pour e-mail porte sur le document principal
				if ( ! context.tagName.equals("principal") && command.startsWith("copierpouremail")) {
					currentSelection = context.context.documentPrincipal().current;
					extraSelection = LabelKeys.labelNothing;
					selectedTreeNode = null;
				}

				// In the info panel the selection is split at breaks. In a table block, unless
				// TableButtons.modeBrut is set, the first calculation table becomes the source and
				// the selection is dropped.
				if (context.tagName.equals("info")) {
					currentSelection = LayoutBlock.splitAtBreaks(currentSelection);

					if (context.isTableElement() && ! TableButtons.modeBrut) {
						MathNode memorisationOperation = ExprOps.findFirst(currentSelection, LabelKeys.labelTableCalc, false);
						if (memorisationOperation != LabelKeys.labelNothing) {
							currentSelection = ExprOps.simplify(memorisationOperation, currentSelection);
						}
						selectedTreeNode = null;
					}

					if (selectedTreeNode == LabelKeys.labelNothing) {
						selectedTreeNode = null;
					}
				}

				// A selection path that no longer resolves in the source (labelError) is dropped.
				if (selectedTreeNode != LabelKeys.labelNothing) {
					MathNode selectionIntersectee =
							ExprOps.simplify(selectedTreeNode, currentSelection);
					if (selectionIntersectee == LabelKeys.labelError) {
						selectedTreeNode = LabelKeys.labelNothing;
					}
				}

				newBlock = copyOrPaste(
						command, currentSelection, extraSelection, selectedTreeNode, selectionActive);
				// copyOrPaste returns labelTrue or labelFalse as plain answers; any other node is
				// a marker list to install.
				if (newBlock == LabelKeys.labelTrue) {
					return true;
				}
				if (newBlock == LabelKeys.labelFalse) {
					return false;
				}
				actionType = "edition";

			}
			else if (action.equals("rechercher")) {
				newBlock = executeCommand();
				caretVisible = true;
			}
			else if (action.equals("insere_mesures")) {
				newBlock = TableButtons.handleValueEntry(context, command);
			}
			else if (action.equals("insere")) {
				// Inserting needs a selection. With neither cursor nor selected tree only the
				// cursor is redrawn. A result is wrapped into a list when needed, and every table
				// section in it gets a trailing empty cell.
				if (selectionActive) {
					if (extraSelection == LabelKeys.labelNothing && selectedTreeNode == LabelKeys.labelNothing) {
						code = 'C';
						return true;
					}
					newBlock = MathInserter.insertText(
							context, currentSelection, extraSelection, selectedTreeNode,
							command, flagF, flagG,
							escapeAllowed, explainFlag,
							0);

					if (command.equals("texte") || command.equals("math")) {
						context.derniereInsertion = LabelKeys.labelNothing;
					}

					if (newBlock != null) {
						actionType = "edition";

						if ( ! (Cell.car(newBlock) instanceof Cell)) {
							newBlock = new Cell(newBlock);
						}

						clearCells(newBlock);
					}
					caretVisible = true;
				}
			}
			else if (action.equals("editer_meta")) {
				openEditor(context, command);
				return true;
			}
			else if (action.equals("editer_params")) {
				// editer_params either shows the development examples or runs a parameter action;
				// both count as handled.
				if (command.equals("exemples-dev")) {
					showDevelopmentExamples(context);
					return true;
				}
				else if (ParamEditor.handleParamAction(context, command)) {
					context.context.setModel(context);
					context.context.removeModel(context);

				}
				return true;
			}
			else if (action.equals("supprimer_ou_garder")) {
				newBlock = buildDeleteStep(command, currentSelection, extraSelection, selectedTreeNode);
				code = 'T';
				caretVisible = true;
			}
			else if (action.equals("TableABoutons")) {
				newBlock = TableButtons.executeCommand(this, command, currentSelection, extraSelection, selectedTreeNode);
			}
			else if (action.equals("TableEquiv")) {
				String actionCandidate = command;
				newBlock = GuardedEval.evaluateSafely(context, actionCandidate, currentSelection, extraSelection, selectedTreeNode);

				code = 'T';
				caretVisible = true;
			}
			else if (action.equals("inserer_meta")) {
				newBlock = DeleteOperations.insertMetadata(context, currentSelection);
				caretVisible = true;
			}
			else if (action.equals("edite")) {
				// edite covers operator changes, answer analysis and two explanation messages.
				// Other edit commands need a selection, unless they start with "to_choix_".
				if (command.startsWith("changer_operateur")) {
					newBlock = TableOperatorRewriter.rewriteOperatorChange(
							context, command, currentSelection, extraSelection, selectedTreeNode);
				}
				else if (command.equals("analyseReponse") && context.rules.canAnalyse) {
					MathNode messgE = QuizReportBuilder.analyseAnswer(context, extraSelection);

					context.context.insertAt(messgE, Translator.translateText(context.rootElement, "analyseReponse"));
					return false;
				}
				else if (command.equals("nivComparaison")) {
					showExpression("Message_niveau_comp_", true);
					return false;
				}
				else if (command.equals("scoreExplication")) {
					showExpression("Message_score_", true);
					return false;
				}
				else if (selectionActive || command.startsWith("to_choix_")) {
					newBlock = DeleteOperations.applyCommand(
							context, currentSelection, extraSelection, selectedTreeNode,
							command, flagF, flagG);
					caretVisible = true;
				}
			}
			else {
				Log.logError("traite, commande inconnue :" + action);
				return false;
			}

			// No new block: the generation number is restored and the checks below run with a null
			// list.
			if (newBlock == null) {
				context.numGeneration = oldNumGeneration;
			}
			else {
				// A single marker is wrapped into a one-element list, so buildDisplayResult always
				// receives a list of markers.
				if ( ! (Cell.car(newBlock) instanceof Cell)) {
					newBlock = new Cell(newBlock);
				}

				// for a translation, insertions, deletions and pastes are also recorded in the translation files
				if (context.elementName.equals("traduction") &&
						(action.equals("insere") || action.equals("suppr") || action.equals("copiercoller"))) {
					TranslationFiles.markDefaultRows(context, newBlock);
				}

				// The operator change selects the changed sign (position, operator), an operator selection as
				// the mouse's change makes it.
				MathNode groupedEvent = buildDisplayResult(context, action, newBlock, currentSelection,
						command.startsWith("changer_operateur") ? LabelKeys.labelOperator : LabelKeys.labelExpression);

				// Choice flags are set with the action type, except after a mouse up, which set
				// isModifiedAtHome.
				if ( ! isModifiedAtHome) {
					String ensTotal = "choixaction-" + actionType;
					AppConfig.applyChoiceFlags(true, ensTotal);
				}
				newBlock = Cell.car(groupedEvent);

				// The chosen marker (final or step result) moves the block there and the action is
				// recorded. The last marker is then applied by adjustLineEnds and the action is
				// recorded again.
				MathNode treeBranchHint = Cell.second(groupedEvent);

				if (treeBranchHint != null) {
					applyTree(context, treeBranchHint);
					context.history = HistoryEntry.recordAction(context, action);
				}
				adjustLineEnds(context);
				context.history = HistoryEntry.recordAction(context, action);
			}

			// a single step asking for an explanation chains directly into "expliquer"
			if (Cell.length(newBlock) == 1 && MathNode.getAttributeNode(Cell.car(newBlock), (Object) LabelKeys.labelExplanation) != null) {
				// The chained handler gets this handler's flags. If it handled its command it is
				// dispatched, and this handler returns false.
				CommandHandler tBouExp = new CommandHandler(context, "expliquer", "", buildFlags(), 0, 0);
				boolean aPPas = tBouExp.processCommand();

				if (aPPas) {
					code = 'T';
					caretVisible = true;
					context.context.dispatch(tBouExp);
					return false;
				}
			}

			// drop a pending choice that no longer lies in the document
			if (context.choixEnAttente != LabelKeys.labelNothing) {
				// A pending choice whose element is labelUnaryButton is dropped too.
				MathNode eleCour = ExprOps.simplify(Cell.car(context.choixEnAttente), context.current);
				if (eleCour == LabelKeys.labelError || eleCour.getLeft() == LabelKeys.labelUnaryButton) {
					context.choixEnAttente = LabelKeys.labelNothing;
				}
			}
			code = 'T';
			return true;

		} catch (Exception ex) {
			Log.logError("traite : " + ex.getMessage() + "commande :" + action);
			ex.printStackTrace();
			context.expressionCourante = LabelKeys.labelNothing;
			context.choixEnAttente = LabelKeys.labelNothing;
			return false;
		}
	}

    /**
     * Shows the full version description as a text panel.
     */
    private static void refreshStatus(EditorBlock context) {
        String domain = AppConfig.getVersionDescription(context.rootElement, true, true);
        showText(context, domain);
    }

    /**
     * Diagnostic: shows build and launch information together with AppConfig.currentUser, lets the
     * user edit that value through promptText, which returns the raw answer, and shows it again.
     */
    private void testGlobalVariable() {
        MathNode options = MathNode.getAttributeNode(this.context.rootElement, LabelKeys.labelOption);
        String infoTest = AppConfig.getVersionDescription(this.context.rootElement, true, false) + " | projet du "
                + AppConfig.buildDate + "\nnumLancement=" + Startup.launchCount + "\nnumLancement="
                + MathNode.getAttributeString(this.context.rootElement, "numLancement") + "  numInstanceApplet="
                + MathNode.getAttributeString(this.context.rootElement, "numInstanceApplet") + "\nlangue="
                + MathNode.getAttributeString(options, "langue_iso");
        String before = "\nGlobale de test avant = " + AppConfig.currentUser;
        Dialogs.showMessage(this.context.rootElement, infoTest + before);
        AppConfig.currentUser = promptText(this.context, "", "Test de modif de var globale",
                AppConfig.currentUser, Boolean.valueOf(false), "test");
        String after = "\nGlobale de test avant = " + AppConfig.currentUser;
        Dialogs.showMessage(this.context.rootElement, infoTest + after);
    }

    /**
     * Offers the candidates in anchor as choices: the insertion point and candidate list are set,
     * the choice flags raised and the model detached.
     */
    private void openDocumentPanel(MathNode anchor) {
        this.context.context.hideTooltip();
        this.context.insertionPoint = anchor;
        // The candidates are the list selectIndex takes from (Return or a click in the popup).
        this.context.tmpElement = anchor;
        // lineIndex 0 makes the first candidate the current one for selectIndex.
        this.context.lineIndex = 0;
        AppConfig.applyChoiceFlags(true, "choixaction-sansmaj");
        this.context.context.detachModel(this.context);
        // Several candidates: the arrows pick in the popup (alternatives mode). A single one opens
        // no popup: it is taken as Return takes the chosen one.
        if (AppConfig.isChoiceAction) {
            AppConfig.modeAlternatives = true;
        } else if (selectIndex(0)) {
            CommandHandler explain = new CommandHandler(this.context, "expliquer", "", buildFlags(), 0, 0);
            if (explain.processCommand()) this.context.context.dispatch(explain);
        }
    }

    private boolean handleFavorite() {
        boolean update = true;
        // A web placeholder (http) takes precedence over the caption. State is saved and the panel
        // closed only when update stays true; the method returns false in every case.
        if (StringUtils.isHttpUrl(this.context.placeholder)) {
            if (this.action.equals("ajout_favoris")) {
                AppFiles.setRecentItem(this.context, this.context.placeholder, this.context.argument);
            } else if (this.action.equals("suppr_favoris")) {
                AppConfig.favoriteUrls = AppFiles.remove(this.context.placeholder,
                        AppConfig.favoriteUrls);
            }
        } else if (!this.context.caption.equals("")) {
            // For a local file, any action other than adding or removing leaves the favourites
            // alone and skips the save.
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
            this.context.context.endEdit();
            this.context.context.close();
        }
        return false;
    }

    /**
     * Redisplays the selected block. Home is refreshed in full. Other blocks get their tree
     * structure repaired, a redraw handler dispatched and the model redisplayed. Always returns
     * true.
     */
    public boolean reloadDocument() {
        EditorBlock block = this.context.context.getSelection();
        AppConfig.applyChoiceFlags(false, "bb");
        if (block.elementName.equals("accueil")) {
            HomePanel.refreshHome(block, true, true);
        } else {
            block.current = LayoutBlock.fixStructure(block.current);
            startCommand(block);
            block.context.detachModel(block);
            block.context.refreshBlock(block);
            block.context.showBlock(block);
        }
        block.context.showBlock(block);
        return true;
    }

    /**
     * Dispatches a handler with action "zz", code 'T' and the caret shown; the handler is only
     * dispatched here, not processed.
     */
    public static void startCommand(EditorBlock context) {
        if (context != null) {
            CommandHandler lm = new CommandHandler(context, "zz", "", "", 0, 0);
            lm.caretVisible = true;
            lm.code = 'T';
            context.context.dispatch(lm);
        }
    }

    /**
     * Only the principal panel is redisplayed. Blocks that are not documents lose their anchor and
     * history, and every block loses its selection. Always returns false.
     */
    public boolean redisplayPanel() {
        if (!this.context.tagName.equals("principal")) {
            Log.logError(new StringBuilder(
                    "reafficherPanneau, le type de panneau n'est pas principal : ")
                            .append(this.context.tagName).toString());
            return false;
        }
        if (!this.context.elementName.equals("document")) {
            this.context.anchorNode = LabelKeys.labelNothing;
            this.context.history = null;
        }
        this.context.selectedElement = LabelKeys.labelNothing;
        startCommand(this.context);
        this.context.focusable = true;
        toEditableBlock(this.context);
        this.context.context.updateModel(this.context);
        return false;
    }

    /**
     * Sets shared flags for a copy, cut or paste and runs it through buildDeleteStep, returning
     * labelTrue, labelFalse or a result list. A cut or paste without force returns labelFalse at
     * once. A paste checks that no write is in progress, and justifies a plain "coller" outside
     * input and translation blocks. A copy without a selected tree falls back: mail and copy-as
     * commands take a null target, MathML takes the last relation around the cursor, and anything
     * else fails.
     */
    private MathNode copyOrPaste(String operation, MathNode source, MathNode selection, MathNode target,
            boolean force) {
        if (!operation.startsWith("coller") && this.context.isTableElement()
                && target == LabelKeys.labelNothing) {
            target = null;
        }
        if (!operation.equals("couper") && !operation.startsWith("coller") || force) {
            if (operation.startsWith("coller")) {
                if (showWriteInProgress(this.context.rootElement)) {
                    return LabelKeys.labelFalse;
                }
                AppConfig.isSpellChecking = true;
                AppConfig.isCentered = true;
                AppConfig.isJustified = operation.equals("coller")
                        && !this.context.elementName.equals("zonedesaisie")
                        && !this.context.elementName.equals("traduction");
                AppConfig.lastPath = "";
            } else {
                if (target == LabelKeys.labelNothing) {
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
                selection = LabelKeys.labelNothing;
                AppConfig.isMaximized = false;
                if (operation.startsWith("copier_mathml")) {
                    AppConfig.isMaximized = operation.equals("copier_mathml_word");
                    MathNode converted = ExprOps.simplify(target, source);
                    // A selection of text and formulas (a paragraph, the whole document) is copied
                    // as the first formula it holds (findOne), taken from the selected part.
                    if (!(converted instanceof MathUtils) && ExprOps.findOne(converted) != LabelKeys.labelNothing) {
                        source = converted;
                        target = ExprOps.findOne(converted);
                        converted = ExprOps.simplify(target, source);
                    }
                    // What remains must be a formula node (MathUtils) and valid, or the copy is
                    // refused.
                    if (!(converted instanceof MathUtils) || FormulaParser.isInvalid(converted)) {
                        return LabelKeys.labelFalse;
                    }
                }
                AppConfig.currentSession = this.context;
                AppConfig.isAnimated = false;
                AppConfig.isSelectionActive = false;
                AppConfig.isDirty = true;
                // exerciseTitle gets the current time as HHmmss, for example 143005 at 14:30:05.
                AppConfig.exerciseTitle = new SimpleDateFormat("HHmmss").format(new Date());
                AppConfig.currentExercise = null;
                AppConfig.fontSize = 1;
                AppConfig.isFormOpen = true;
            }
            // The container's beginEdit runs before the operation and rollback after it, and every
            // temporary flag set above is cleared again on the way out.
            this.context.context.beginEdit();
            MathNode result = buildDeleteStep(source, selection, target);
            AppConfig.isAutoSplit = false;
            AppConfig.isPaused = false;
            this.context.context.rollback();
            AppConfig.isSpellChecking = false;
            AppConfig.isFormOpen = false;
            AppConfig.isCentered = false;
            this.caretVisible = true;
            return result;
        }
        return LabelKeys.labelFalse;
    }

    /**
     * Runs the clipboard operation named by this.command. HTML source copies render the page at
     * line height 65 with auto split and report the number of large images dropped. A paste that
     * changed the rules' mode detaches the block from its file name and clears history. The line
     * height is restored on every path.
     */
    private MathNode buildDeleteStep(MathNode source, MathNode selection, MathNode target) {
        MathNode result = null;
        int savedLineHeight = this.context.lineHeight;

        try {
            if (this.command.equals("copier_html_source")) {
                this.context.lineHeight = 65;
                AppConfig.isAutoSplit = true;
                AppConfig.isPaused = true;
                AppConfig.selectionStart = 0;
            } else {
                AppConfig.isAutoSplit = false;
                AppConfig.isPaused = false;
            }
            if (!this.command.startsWith("coller")) {
                ClipboardPaste.clipboardHtml = "";
                if (this.command.equals("copier_html_source")) {
                    ClipboardPaste.clipboardHtml = HtmlExporter.renderHtmlPage(this.context,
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
                if (tmp.getLeft() == LabelKeys.labelBlank || LayoutBlock.isEmptyNode2(tmp)) {
                    target = null;
                }
                String suffix = "";
                // Example: "copiercomme_test" splits into "copiercomme" and suffix "test", which
                // needs the block's password and then becomes "copiercomme_" plus the display mode
                // of test.
                int vPos = this.command.indexOf("_");
                if (vPos >= 0) {
                    suffix = this.command.substring(vPos + 1, this.command.length());
                    this.command = this.command.substring(0, vPos);
                }
                if (suffix.equals("test") && !this.context.promptPassword()) {
                    this.context.lineHeight = savedLineHeight;
                    return LabelKeys.labelFalse;
                }
                this.command = this.command + '_' + this.context.rules.getDisplayMode(suffix);
            }
            String lastDocument = this.context.rules.mode;
            result = ClipboardPaste.copyOrPaste(this.context, source, selection, target, this.command);
            if (this.command.startsWith("copierpouremail")) {
                MailLauncher.sendMail(LayoutBlock.containsBreakpoint(source, 80),
                        Translator.translateText(this.context.rootElement, "SupprEtColler"));
            }
            if (this.command.equals("coller")) {
                // A paste that reports a file path passes it on through busy, with counter set to
                // 2.
                if (!AppConfig.lastPath.equals("")) {
                    this.busy = AppConfig.lastPath;
                    this.counter = 2;
                }
                if (!lastDocument.equals(this.context.rules.mode)) {
                    if (this.context.placeholder.equals("")) {
                        this.context.placeholder = this.context.caption;
                    }
                    this.context.caption = "";
                    this.context.history = HistoryEntry.clear(this.context.history);
                }
                this.context.context.showBlock(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logError("copiercoller : " + e.getMessage());
        }
        this.context.lineHeight = savedLineHeight;
        return result;
    }

    // Appends an empty cell to each table section whose last cell is not already empty.
    private static void clearCells(MathNode rows) {
        while (rows != null) {
            MathNode pair = Cell.car(rows);
            MathNode row = Cell.car(pair);
            MathNode saveRow = row;
            // Only markers whose tree is a document whose first child is a section are changed.
            // The empty paragraph takes the last cell's right part and text, searchSubtree is
            // called with the old and the new tree, and the new tree replaces element 0 of the
            // marker in place.
            if (row.getLeft() == LabelKeys.labelDocument) {
                MathNode table = FormulaParser.getFirstChild(row);
                if (table.getLeft() == LabelKeys.labelSection) {
                    MathNode body = table.getParent();
                    MathNode lastCell = Cell.lastElement(body);
                    if (!LayoutBlock.isEmptyNode2(lastCell)) {
                        MathNode emptyCell = LayoutBlock.emptyParagraph(lastCell.getRight(), lastCell.getText());
                        MathNode newTable = FormulaParser.replaceChildren(table,
                                Cell.append2(Cell.copy(body), emptyCell));
                        MathNode newRow = FormulaParser.replaceChildren(row, new Cell(newTable));
                        LayoutBlock.searchSubtree(saveRow, newRow);
                        Cell.setCar(pair, newRow);
                    }
                }
            }
            rows = Cell.cdr(rows);
        }
    }

    private void clearStyleNoop(EditorBlock editor, String operatorText) {
    }

    /**
     * Builds a one-marker list for a citation. The current tree is wrapped as a document, a
     * "citer:" command carrying this.command and the translated citation text is applied to it,
     * and the cursor goes to the end of the result.
     */
    private MathNode buildCitation(EditorBlock editor) {
        MathNode saveExpr = editor.current;
        MathNode docWrapper = FormulaParser.build(LabelKeys.labelDocument, saveExpr.getRight(),
                Cell.copy(saveExpr.getParent()), saveExpr.getText());
        String citationText = "citer:...." + this.command + " "
                + Translator.translateText(this.context.rootElement, "citation_adit");
        MathNode citationDoc = Cell.headOfHead(DeleteOperations.applyCommand(editor, docWrapper, LabelKeys.labelNothing,
                LabelKeys.labelNothing, citationText, false, false));
        MathNode citationRow = ExprOps.lastOf(citationDoc);
        MathNode citationRel = new Cell(citationDoc, citationRow, LabelKeys.labelNothing,
                Symbol.of(citationText), CachedNumber.sentinelC);
        return new Cell(citationRel);
    }

    /**
     * Wraps the current tree as a document, places the cursor at its start, switches the rules to
     * write mode, rebuilds the body with WriteBuilder and returns it as a one-marker list.
     */
    private MathNode buildWriteNode(EditorBlock editor) {
        MathNode saveExpr = editor.current;
        MathNode selectionExpr = LayoutBlock.wrapOrExtract(saveExpr, saveExpr.getRight());
        MathNode docWrapper = FormulaParser.build(LabelKeys.labelDocument, selectionExpr.getRight(),
                new Cell(selectionExpr), selectionExpr.getText());
        MathNode writeParam = ExprOps.initialCursor(editor, docWrapper);
        this.context.rules.setupPanels("write", "");
        this.context.rules.setMode("write", LabelKeys.labelDocument);
        MathNode writeBody = WriteBuilder.build(editor, docWrapper, -1);
        editor.context.setModel(editor);
        MathNode writeRow = new Cell(writeBody, writeParam,
                LabelKeys.labelNothing, LabelKeys.labelNothing,
                CachedNumber.sentinelC);
        return new Cell(writeRow);
    }

    private void endEditAction(EditorBlock editor) {
        editor.context.stop();
    }

    private void resetViewAction(EditorBlock editor) {
        editor.context.resetView();
    }

    private void releaseLockAction(EditorBlock editor) {
        editor.context.close();
    }

    public static void openDocument(EditorBlock editor, String filename) {
        editor.context.showDocument(editor, filename, false);
    }

    private void applyCommandAction(EditorBlock editor) {
        boolean ok = true;
        this.context.rules.mode = this.command;
        if (this.command.equals("test")) {
            ok = this.context.promptPassword();
        }
        if (ok) {
            editor.context.render();
        }
    }

    private void flushPendingAction(EditorBlock editor) {
        editor.context.showCursor();
    }

    /**
     * Switches the interface to the given language (e.g. "fr", "en"); the display is then redrawn.
     * An empty argument (no language in the settings yet) is passed on as null, which means French.
     */
    public boolean applyLanguage(String language) {
        this.context.context.showStatus(language.isEmpty() ? null : language);
        return true;
    }

    /**
     * Finds the named panel and activates this handler's block. Only a document block requests a
     * redraw (84 is 'T') and clears the cached home; home is refreshed instead.
     */
    public boolean openPanelByName(String param) {
        this.context.context.findNode(param);
        this.context.context.refreshView();
        this.context.context.redimensionne();
        this.context.context.activate(this.context);
        if (this.context.elementName.equals("document")) {
            this.code = 84;
            this.caretVisible = true;
            HomePanel.cachedHome = null;
            return true;
        } else if (this.context.elementName.equals("accueil")) {
            HomePanel.refreshHome(this.context, false, true);
        }
        return false;
    }

    /**
     * Applies candidate id from tmpElement. It is refused when there is no history, an entry is
     * pending, lineIndex is negative, the list is empty or id is outside 0 to length-1. Example:
     * with three candidates, id 2 is applied and id 3 refused. On success the parser is marked
     * modified and the history set to the current entry.
     */
    public boolean selectIndex(int id) {
        int w = Cell.length(this.context.tmpElement);
        if (this.context.history == null || this.context.history.pending != null) {
            return false;
        }
        if (this.context.lineIndex < 0 || w < 1) {
            return false;
        }
        if (id > w - 1 || id < 0) {
            return false;
        }
        this.context.lineIndex = id;
        applyTree(this.context, Cell.nth(this.context.tmpElement, id));
        FormulaParser.modified = true;
        this.context.history = HistoryEntry.currentEntry(this.context);
        this.code = 84;
        this.caretVisible = true;
        return true;
    }

    /**
     * str is passed on as the document name and filename as the buffer content, loaded as 'E' with
     * remove010 on.
     */
    public boolean writeString(String str, String filename, boolean withStyle, boolean mathML) {
        return writeBuffer(str, new StringBuffer(filename), true, false, 'E', withStyle, mathML);
    }

    public boolean writeBuffer(String docName, StringBuffer text, boolean remove010,
            boolean justImport, char format, boolean withStyle, boolean rootEditor) {
        // Only the 'E' format is accepted in kiosk mode.
        if (format != 'E' && AppConfig.isKioskMode) {
            Dialogs.showMessage(EditorBlock.getHomeInstance().rootElement,
                    "N'est pas un fichier EpsilonWriter (est un Tetris ou un Aplusix)");
            return false;
        }
        // The arguments are passed on in order: remove010 and justImport reach renderBuffer as
        // noColor and noWidth, withStyle as scanHeader and rootEditor as isForum.
        boolean fixLineEx = renderBuffer(this, this.context, docName, text, remove010, justImport,
                format, withStyle, rootEditor);
        if (withStyle && rootEditor && fixLineEx) {
            ImageElement.areEqual(this.context, this.context.current);
        }
        return fixLineEx;
    }

/**
 * Executes editor commands against an {@link EditorBlock}.
 */
    public int firstValue;
    public int secondValue;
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
        // bold marks a load in progress; it is set here and cleared on every exit, including the
        // two early returns.
        c.bold = true;
        boolean isServer = (context != null) && context.action.startsWith("readfileparam");
        // Except for table blocks and parameter reads, a load driven by a handler clears the
        // history and calls System.gc.
        if ((context != null) && !c.isTableElement() && !isServer) {
            c.history = HistoryEntry.clear(c.history);
            System.gc();
        }

        String timestamp = "";

        try {
            boolean wasLive = false;
            int level = 0;
            String metadata = "";

            // With scanHeader, the header metadata sets the zoom (65 by default), real or complex
            // domain, the palette, colour and thickness switches and the live level. A live
            // document opened from a forum, or whose directory is not under "../live/", is
            // downgraded to local after a message.
            if (scanHeader) {
                wasLive = !isServer && (c.level > 0);
                if (!isServer) {
                    c.rules.setupPanels("write", "write");
                }
                metadata = DocumentExporter.exportSource(
                    c, isServer, stringBuffer, false, null);
                if (!isServer) {
                    c.lineHeight = StringUtils.parseIntOrDefault(
                        StringUtils.getAttributeValueWithSep(metadata, ' ', "zoom", '='), 0, 65);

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

                    // Live documents take their directory, file, date, inactivity limit (60 by
                    // default) and, below level 10, their title from the header.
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

                        if (level != 10) {
                            c.argument = StringUtils.getAttributeValueWithSep(metadata, ' ', "Title", '=');
                        }
                    }
                    c.loaded = false;
                    c.secondaryArg = AppConfig.backupPath;

                    boolean isParsed = false;
                    if (level > 0) {
                        c.label = AppConfig.getLogin();
                        isParsed = true;

                    } else {
                        c.label = MathNode.toTrimmedString(
                            Cell.car(AppConfig.getExerciseSettings()));
                        // A local binary document takes its web name and value from its parent
                        // path inside the profile directory, or the base path and default file
                        // name outside it. Its code is "html" for .html files; otherwise it must
                        // be a known mode name, else "eplwhtml".
                        if (!isForum && AppConfig.isBinaryDocument(context.command)) {
                            c.hint = StringUtils.stripDrivePrefix(context.command);
                            c.caption = "";
                            String parentPath = StringUtils.getParentPath(context.command) + "/";
                            int pos = parentPath.indexOf(AppConfig.profileDirectory);
                            if (pos < 0) {
                                c.value = AppConfig.getBasePath();
                                c.name = AppConfig.getDefaultFileName();
                            } else {
                                c.name = parentPath.substring(pos + AppConfig.profileDirectory.length());
                                c.value = AppConfig.baseDirectory + c.name;
                            }
                            Log.log("cheminWeb", "cheminWeb := " + c.name);

                            c.autoSaveMode = (AppConfig.isUserPublic() ? 1 : -1);
                            c.code = StringUtils.getAttributeValueWithSep(metadata, ' ', "mode", '=');
                            isParsed = true;
                            if (context.command.endsWith(".html")) {
                                c.code = "html";
                            } else if (!LayoutBlock.isModeName(c.code)) {
                                c.code = "eplwhtml";
                            }
                        }
                    }

                    // The placeholder is the backup path + value + hint with parent references
                    // removed.
                    if (isParsed) {
                        c.placeholder =
                            StringUtils.removeParentRefs(c.secondaryArg + c.value + c.hint);
                    }
                }
            }

            int offset = 0;
            int pos;

            // The closing tags of the section and group elements bound each image block: a block
            // runs to the first following section end, else the group end, else the end of the
            // buffer.
            StringBuilder sb = new StringBuilder();
            sb.append("</").append(MathNode.toText(
                MathNode.getAttributeNode(LabelKeys.labelEps8Section, (Object) LabelKeys.labelEnd), '0', false)).append(">");
            String forumItem = sb.toString();
            sb = new StringBuilder();
            sb.append("</").append(MathNode.toText(
                MathNode.getAttributeNode(LabelKeys.labelEps8Group, (Object) LabelKeys.labelEnd), '0', false)).append(">");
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

                // Image markers are parsed (unless only parameters are read) before the block is
                // deleted, and convertMathDelimiters returns the next search offset.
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

            // "#" as the second title entry marks an empty buffer.
            String dateString = (stringBuffer.length() == 0) ? "#" : "";

            if (!isServer && (level == 0)) {
                c.context.putEntry(str, dateString);
            }

            AppConfig.isFormOpen = true;
            AppConfig.isDateChecked = noWidth;

            if (stringBuffer.length() != 0) {
                try {
                    // Types other than 'E' skip an XML declaration and are built as exercise
                    // trees.
                    if (mode != 'E') {
                        pos = stringBuffer.indexOf("?>");
                        if (pos >= 0) {
                            stringBuffer.delete(0, pos + 2);
                        }

                        MathNode tree =
                            MathNode.parseBuffer(c,
                                stringBuffer, true, "", document);
                        result = ExerciseBuilder.buildExerciseTree(
                            c, "", tree, mode);
                        result = Cell.car(result);
                    } else if (noColor || noWidth) {
                        StringBuffer strBufTemp = new StringBuffer();

                        boolean isLive = stringBuffer.indexOf(ImageElement.IMAGE_REFERENCE_KEY) >= 0;
                        int[] ptIndex = new int[1];
                        LayoutBlock.firstLabel = null;

                        result = MathNode.parseBufferWork(c,
                            stringBuffer, strBufTemp, ptIndex,
                            true, StyleCodes.emptyCode(), document);
                        if (isServer) {
                            // Only the parameters are read
                            c.nextCursor = ParamEditor.collectParamValues(c,
                                MetaHelper.getParamNode(result));
                            c.savedPrimary = null;
                            c.savedSecondary = null;
                            c.bold = false;

                            c.context.updateModel(c);
                            c.context.activate(c);
                            return false;
                        }

                        // The parsed root is wrapped upward until it is a document: a non-layout
                        // node becomes a paragraph, a paragraph a section and a section a
                        // document, each with the frame as right part. Example: a bare formula
                        // becomes document(section(paragraph(formula))).
                        if (result != null) {
                            result = LayoutBlock.fixStructure(result);
                            if ((context != null) && (result.getLeft() == LabelKeys.labelEps8Group)) {
                                context.loadPathList();
                            }
                            // Wrap the root up to a document
                            if (!(result instanceof LayoutBlock)) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelParagraph, document, new Cell(result),
                                        result.getText());
                            }
                            if (result.getLeft() == LabelKeys.labelParagraph) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelSection, document, new Cell(result),
                                        result.getText());
                            }
                            if (result.getLeft() == LabelKeys.labelSection) {
                                result =
                                    FormulaParser.build(
                                        LabelKeys.labelDocument, document, new Cell(result),
                                        result.getText());
                            }
                            result = LayoutBlock.stripEmpty(
                                result, noWidth, false);
                            if (isLive) {
                                String parentPath = StringUtils.getParentPath(c.caption);
                                result = ImageElement.resolveImage(c, parentPath, result);
                            }

                            // Live rules pass 1 and others -1. The result is then split into
                            // metadata (title), parameters and content.
                            result =
                                QuizReportBuilder.processWithReset(c, result,
                                    c.rules.hasLive ? 1 : -1);
                            MathNode tree = MetaHelper.getMetaAndParams(
                                QuizReportBuilder.getDynLineIndex(
                                    c.rootElement, result, c.getRules().owner));

                            // Process the title
                            attProp = Cell.car(tree);
                            if (attProp != null) {
                                String attValue = MetaHelper.getMetaText(attProp, "titre");
                                if (!attValue.isEmpty()) {
                                    c.argument = attValue;
                                }
                            }

                            // Process the parameters
                            metaParam = Cell.second(tree);
                            if (metaParam != null) {
                                metaParam = ParamEditor.collectParamValues(c, metaParam);
                            }

                            result = Cell.third(tree);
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
                   
                    result = null;
                    Log.logError("traiteAfficherStrBuff : " + ex2.getMessage());
                }
            }

            if (c.isBlockElement() && (c.level == 10)) {
                String bufComm = c.styleKey + c.formatKey;
                ServerApi.updateLastReception(bufComm, timestamp);
            }
            AppConfig.isFormOpen = false;
            AppConfig.isDateChecked = false;

            // A failure or an empty buffer ends with an empty text paragraph. Clearing scanHeader
            // and level then skips the header steps below.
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

            MathNode lastCursor = null;
            MathNode selector = null;

            // Get the session number of a live document
            if (scanHeader && (level > 0) && !wasLive) {
                // A newly opened live document needs a login; without one the load fails and the
                // error dialog's result is returned.
                if ((c.level > 0) && !AppConfig.hasLogin()) {
                    c.bold = false;
                    return Dialogs.showErrorAndFail(c.rootElement, "");
                }
                c.label = AppConfig.getLogin();
                c.depth = ServerApi.getSessionNumber(c.value, c.hint, c.label);
            }

            // Selection and cursor may come from the header
            boolean readNextData = scanHeader && ((level != 0) || c.rules.hasLive);
            // Header selection and cursor are read only for live documents or rules with live
            // content. Otherwise the selection is empty and the cursor goes to the start.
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
                c.fallback = ExprOps.initialCursor(c, c.current);
            }

            c.tmpElement = null;

            c.context.refresh();
            if (c.level != 10) {
                c.context.activate(c);
            }
            c.context.updateModel(c);
            c.anchorX = -10;
            c.anchorY = -10;

            if (context != null) {
                c.history = HistoryEntry.recordAction(c, context.action);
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
            context.history = HistoryEntry.recordAction(context, this.action);
        } else {
            context.context.putEntry(context.placeholder, "");

            // Level 10 live blocks move the cursor to the end and clear the selection.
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
        caretVisible = true;
        code = 'T';
    }

    /** Show command examples ("com", "elem" or "autres") in the results panel. */
    public void showExamples(String type) {
        String title = "";
        Cell defaultWidth;
        MathNode defaultPara;
        // "com" builds an operator table sized to its measured width plus 20. Other types build a
        // page 600 wide with a heading (elementary or other examples, empty for any other type)
        // and markup from LocaleSettings. The page is shown with its width and a height of 480.
        if (type.equals("com")) {
            Cell commandWidth = new Cell(100, 65);
            MathNode arguments = LayoutBlock.wrapTextParagraph(commandWidth, "");
            title = Translator.translateText(
                context.rootElement, "operateurs_commandes");

            MathNode dimension =
                LayoutBlock.prepareDisplay(LocaleSettings.buildOperatorTable(context, commandWidth), 100, 65);
            int width = dimension.getValueAt(65);
            defaultWidth = new Cell(width + 20, 65);
            Cell comContent = new Cell(dimension, TextBox.repeatWord(1, ""));
            defaultPara = LayoutBlock.wrapSection(
                FormulaParser.build(LabelKeys.labelParagraph, defaultWidth, comContent, ""),
                arguments, defaultWidth, true);

        } else {
            String heading = "";
            defaultWidth = new Cell(600, 65);
            MathNode arguments = LayoutBlock.wrapTextParagraph(defaultWidth, "");
            if (type.equals("elem")) {
                heading = Translator.translateText(
                    context.rootElement, "exemples_elementaires");
            }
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
        context.context.replaceRange(page, title,
            Cell.carInt(defaultWidth),
            480);
    }

    /** Insert a plain text element at the cursor. */
    public void insertText(String str, boolean toRebuild) {
        // The escape mark inserts a quoted space, with the cursor at the start. Any other text is
        // parsed as a paragraph and joined to the document as a new section, with the cursor at
        // the end.
        if (str.equals(StringUtils.LT_ESCAPE_MARK)) {
            context.fallback = ExprOps.initialCursor(context, context.current);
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
        context.history = HistoryEntry.recordAction(context, action);
        caretVisible = true;
        code = 'T';
    }

    private void resetContext() {
        context.context.start2();
    }

    private void dispatch(String str) {
        context.context.insertText(str);
    }

    /**
     * Evaluate the current document; "corriger" also marks the answers and the
     * expected values as writable.
     *
     * @return {@code null} when the entered text is rejected
     */
    public MathNode evaluateInput(String str) {
        // A result password set in the rules must be entered through checkPassword, otherwise null
        // is returned. The rules switch to result mode, "corriger" opens the main and result
        // panels for writing, and the processed tree is returned as a one-marker list.
        String text = context.rules.getResultText();
        if (!text.equals("") && !this.checkPassword()) {
            return null;
        }

        boolean evalCorrige = str.equalsIgnoreCase("corriger");

        context.rules.setMode("result", context.current.getLeft());

        context.rules.resultShown = true;
        context.rules.setResultText(text);
        context.rules.correct = evalCorrige;
        if (context.rules.correct) {
            MathNode.setAttribute(context.rules.mainPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
            MathNode.setAttribute(context.rules.resultPanel, LabelKeys.labelTrue, LabelKeys.labelCanWrite);
        }

        MathNode newCur =
            QuizReportBuilder.processWithReset(context, context.current, -1);
        newCur = MathInserter.expandList(context, newCur);
        context.context.applyEdit(context);

        return new Cell(newCur, LabelKeys.labelNothing, LabelKeys.labelNothing,
            LabelKeys.labelNothing, CachedNumber.emptySentinel);
    }

    /** Keep the first ";"-separated token of the server reply for the student, or "" without a student. */
    private void loadPathList() {
        String answers = "";
        if (!AppConfig.studentName.equals("")) {
            answers = ServerApi.fetchReply(AppConfig.studentName);
            AppConfig.currentOutput =
                StringUtils.getNthToken(answers, 0, ";");
        } else {
            AppConfig.currentOutput = "";
        }
    }

    /** Open a file chosen by the user and paste its content. */
    private MathNode openFile() {
        // "?" hands over to the import dialog. Otherwise the file is loaded and pasted at the
        // cursor and selection, and a "couple" result is unwrapped to its second element.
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
        // The loaded expression reaches the paste through ClipboardPaste.pendingExpression.
        ClipboardPaste.pendingExpression = temp;

        temp =
            ClipboardPaste.pasteExpression(
                context, "", context.current, context.fallback,
                context.getParentOfSelected(),
                context.getParentOfSelected(), fileSelected);
        if (Cell.car(temp) == Symbol.ofEscaped("couple")) {
            temp = Cell.second(temp);
        }

        return temp;
    }

    /**
     * 0 after a failed replace, 1 after a finished count or replacement, 2 when a search finds
     * nothing or there are too many matches.
     */
    public int busyState;

    private MathNode executeCommand()
    {
        // the command has the form "CMD:arguments"
        int i = command.indexOf(":");
        // Example: "F:x+1" gives cmd "F" and args "x+1". A command whose colon is first or missing
        // keeps both empty and ends as unknown, except "" and "raz", which set the search panel
        // state and return the unchanged tree.
        String cmd = "";
        String args = "";
        if (i > 0)
        {
            cmd = command.substring(0, i);
            args = command.substring(i + 1, command.length());
        }
        // When context.context.hasWebAccess is false, every search command returns null without
        // acting.
        if (!command.equals("") && !command.equals("raz"))
        {
            if (!context.context.hasWebAccess())
            {
                return null;
            }
            if (cmd.equals("X"))
            {
                context.context.selectAll();
                return null;
            }
            if (cmd.equals("C"))
            {
                return count(args);
            }
            if (cmd.equals("F"))
            {
                return find(args);
            }
            if (cmd.equals("R"))
            {
                return replace(args);
            }
            if (cmd.equals("RF"))
            {
                return replaceAndFind(args);
            }
            if (cmd.equals("ALL"))
            {
                return replaceAll(args);
            }
            System.out.println("rechercher, commande inconnue : com=" + cmd + " args=" + args);
            return null;
        }
        context.context.setEnabledState(command.equals("raz"), true);
        return new Cell(context.current, context.fallback, context.selectedElement);
    }

    /**
     * The failure message also gives the number of searched items when the pattern matcher
     * recognises the text.
     */
    private MathNode find(String s)
    {
        MathNode bestResult = findNext(s, true, false);
        if (bestResult == null)
        {
            busy = Translator.translateText(context.rootElement, "echec_recherche");
            busy = appendMatchInfo(busy, s);
            busyState = 2;
        }
        return bestResult;
    }

    /**
     * Searches for the pattern in parentNode's first element, from the cursor or, with no cursor,
     * the start. With a selection, start takes its left side, otherwise its right side. If the
     * first hit is the selection itself, the second hit is taken unless onlySelected. Returns a
     * one-marker list of tree, the cursor left of the hit, and the hit; null when nothing is
     * found.
     */
    private MathNode findNext(String command1, boolean start, boolean onlySelected)
    {
        String pos = start ? "gauche" : "droite";
        if (!(parentNode instanceof Cell))
        {
            return null;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cell.car(parentNode));
        if (pattern == null)
        {
            return null;
        }
        MathNode root = context.current;
        MathNode cursor = context.getParentOfSelected();
        MathNode startCell;
        if (cursor == LabelKeys.labelNothing)
        {
            startCell = context.fallback;
            if (startCell == LabelKeys.labelNothing)
            {
                startCell = ExprOps.initialCursor(context, root);
            }
        }
        else
        {
            startCell = ExprOps.shiftSide(root, cursor, pos);
        }
        if (startCell == LabelKeys.labelNothing)
        {
            return null;
        }
        MathNode r = PatternMatcher.matchAll(pattern, root, startCell, LabelKeys.labelNothing, command1);
        MathNode targetPos = Cell.car(Cell.car(r));
        if (targetPos == null)
        {
            return null;
        }
        if (!onlySelected && cursor != LabelKeys.labelNothing && Cell.areEqual(cursor,
                targetPos))
        {
            targetPos = Cell.car(Cell.second(r));
        }
        if (targetPos == null)
        {
            return null;
        }
        MathNode newFallback = ExprOps.shiftSide(root, targetPos, "gauche");
        return new Cell(new Cell(root, newFallback, targetPos));
    }

    /**
     * Replaces the selection only when it is exactly the next match. Bindings from the match are
     * substituted into the template, and the result is pasted over the selection. Returns null
     * without pattern or template, without a selection, when the selection takes no input or when
     * the match lies elsewhere. Pasting text over a formula pattern that yields nothing sets a
     * message.
     */
    private MathNode replaceOne(String command1)
    {
        if (!(parentNode instanceof Cell))
        {
            return null;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cell.car(parentNode));
        MathNode template = LayoutBlock.normalizeRoot(Cell.second(parentNode));
        if (pattern == null || template == null)
        {
            return null;
        }
        MathNode root = context.current;
        MathNode cursor = context.getParentOfSelected();
        if (cursor == LabelKeys.labelNothing)
        {
            return null;
        }
        if (!context.canAcceptInput(root, cursor))
        {
            return null;
        }
        MathNode startCell = ExprOps.shiftSide(root, cursor, "gauche");
        MathNode match = PatternMatcher.matchAll(pattern, root, startCell, LabelKeys.labelNothing, command1);
        if (match == null)
        {
            return null;
        }
        MathNode matchedPos = Cell.car(Cell.car(match));
        if (!Cell.areEqual(cursor, matchedPos))
        {
            return null;
        }
        MathNode bindings = Cell.second(Cell.car(match));
        if (bindings != null)
        {
            template = Unifier.substituteAt(bindings, 2, template);
        }
        MathNode nav = ClipboardPaste.pasteNode(context, template, root, cursor, false);
        MathNode replacement = nav;
        if (Cell.car(replacement) == Symbol.ofEscaped("couple"))
        {
            replacement = Cell.second(replacement);
        }
        if (replacement == null && pattern instanceof MathUtils && !(template instanceof MathUtils))
        {
            busy = Translator.translateText(context.rootElement, "pas_texte_dans_formule");
        }
        return replacement;
    }

    private MathNode replace(String s)
    {
        MathNode r = replaceOne(s);
        if (r == null)
        {
            busy = Translator.translateText(context.rootElement, "echec_remplace") + "\n" + busy;
            busyState = 0;
        }
        return r;
    }

    /**
     * Replaces, installs the resulting tree, cursor and selection (tagged as an expression), then
     * finds the next match. When none is left it returns the replacement with a "termine" message.
     */
    private MathNode replaceAndFind(String command1)
    {
        MathNode config;
        MathNode next;
        MathNode result = replace(command1);
        if (result == null)
        {
            return result;
        }
        config = result;
        if (Cell.car(config) instanceof Cell)
        {
            config = Cell.car(config);
        }
        context.current = Cell.car(config);
        context.fallback = Cell.second(config);
        context.selectedElement = Cell.third(config);
        if (context.selectedElement != LabelKeys.labelNothing)
        {
            context.selectedElement = Cell.cons(LabelKeys.labelExpression, context.selectedElement);
        }
        next = findNext(command1, false, false);
        if (next == null)
        {
            busy = Translator.translateText(context.rootElement, "termine");
            busyState = 1;
            return config;
        }
        return next;
    }

    /**
     * More than 100 matches are refused. With a selection, a match outside its ordering ends the
     * loop; without one the search starts at the document start. Each hit is selected, replaced
     * and installed, and the next hit is searched from there. Example: 3 replacements give the
     * plural message with 3. With no replacement the final config, null, is returned.
     */
    private MathNode replaceAll(String command1)
    {
        int nb = countMatches(command1);
        if (nb > 100)
        {
            busy = Translator.translateWithInt(context.rootElement, "Trop_occurrences", nb);
            busyState = 2;
            return null;
        }
        MathNode result = null;
        int nb2 = 0;
        MathNode oldPos = context.getParentOfSelected();
        if (oldPos == LabelKeys.labelNothing)
        {
            context.fallback = ExprOps.initialCursor(context, context.current);
            context.selectedElement = LabelKeys.labelNothing;
        }
        MathNode config = findNext(command1, true, true);
        while (config != null)
        {
            if (Cell.car(config) instanceof Cell)
            {
                config = Cell.car(config);
            }
            MathNode newPos = Cell.third(config);
            // stop once the match leaves the selection
            if (oldPos != LabelKeys.labelNothing && !ExprOps.isSameOrdering(oldPos,
                    newPos))
            {
                config = null;
                break;
            }
            context.fallback = Cell.second(config);
            context.selectedElement = newPos;
            if (newPos != LabelKeys.labelNothing)
            {
                context.selectedElement = Cell.cons(LabelKeys.labelExpression, context.selectedElement);
            }
            result = replaceOne(command1);
            if (result != null)
            {
                if (Cell.car(result) instanceof Cell)
                {
                    result = Cell.car(result);
                }
                nb2++;
                context.current = Cell.car(result);
                context.fallback = Cell.second(result);
                context.selectedElement = Cell.third(result);
                if (context.selectedElement != LabelKeys.labelNothing)
                {
                    context.selectedElement = Cell.cons(LabelKeys.labelExpression, context.selectedElement);
                }
            }
            config = findNext(command1, false, false);
        }
        String key = nb2 < 2 ? "remplacement" : "remplacements";
        busy = Translator.translateWithInt(context.rootElement, key, nb2);
        if (oldPos != LabelKeys.labelNothing)
        {
            busy += " " + Translator.translateText(context.rootElement, "dans_selection");
        }
        if (nb2 == 0)
        {
            busy = appendMatchInfo(busy, command1);
        }
        busyState = 1;
        return nb2 == 0 ? config : result;
    }

    /**
     * Counts every match from the document start, or from the selection when there is one, in
     * which case the selection bounds the count.
     */
    private int countMatches(String command1)
    {
        MathNode oldPos1;
        MathNode cursorParent1;
        MathNode matches1;
        if (!(parentNode instanceof Cell))
        {
            return 0;
        }
        MathNode pattern = LayoutBlock.normalizeRoot(Cell.car(parentNode));
        if (pattern == null)
        {
            return 0;
        }
        oldPos1 = context.getParentOfSelected();
        MathNode currentAst = context.current;
        MathNode startPos;
        if (oldPos1 == LabelKeys.labelNothing)
        {
            startPos = ExprOps.initialCursor(context, currentAst);
            cursorParent1 = null;
        }
        else
        {
            startPos = ExprOps.shiftSide(currentAst, oldPos1, "gauche");
            cursorParent1 = oldPos1;
        }
        matches1 = PatternMatcher.matchAll(pattern, currentAst, startPos, cursorParent1, command1);
        return Cell.length(matches1);
    }

    /**
     * Only sets busy and busyState; returning null makes the search an action without edit.
     */
    private MathNode count(String command1)
    {
        MathNode oldPos2 = context.getParentOfSelected();
        int nb1 = countMatches(command1);
        String key = nb1 < 2 ? "occurrence" : "occurrences";
        busy = Translator.translateWithInt(context.rootElement, key, nb1);
        if (oldPos2 != LabelKeys.labelNothing)
        {
            busy = busy + " " + Translator.translateText(context.rootElement,
                    "dans_selection");
        }
        if (nb1 == 0)
        {
            busy = appendMatchInfo(busy, command1);
        }
        busyState = 1;
        return null;
    }

    /**
     * When the pattern matcher returns a list for the text, its length is appended as the number
     * of searched items.
     */
    private String appendMatchInfo(String msg, String command)
    {
        MathNode pattern = LayoutBlock.normalizeRoot(Cell.car(parentNode));
        MathNode matches = PatternMatcher.matchPattern(pattern, command);
        if (matches instanceof Cell)
        {
            msg += "\n" + Translator.translateWithInt(context.rootElement, "n_items_cherche", Cell.length(matches));
        }
        return msg;
    }

    /**
     * Applies one preference or calculation option, then saves settings, refreshes and replaces
     * the block. Returns true only for the domain and table-button options, which need a repaint.
     * Options marked reset also recalculate.
     */
    private boolean applyOption(String option)
    {
        MathNode r = MathNode.getAttributeNode(context.rootElement, LabelKeys.labelOption);
        boolean repaint = false;
        boolean reset = false;
        if (option.equals("reels") || option.equals("complexes"))
        {
            DocumentExporter.applyMode(context, option.equals("complexes"),
                    true, false);
            repaint = true;
        }
        else if (option.startsWith("math_auto"))
        {
            Preferences.mathAuto = option.equals("math_auto_oui");
        }
        else if (option.startsWith("calculs_"))
        {
            // "calculs_N" stores N read after the underscore, or 7 when none is found.
            MathNode.setAttributeAt(r, StringUtils.intAfterOrDefault(option, '_', 7), LabelKeys.labelCalcNum);
            reset = true;
        }
        else if (option.startsWith("AlgDyn") || option.equals("SansAlgDyn"))
        {
            // Basique 0, Faible 1, Moyen 2, Fort 3, Perso 4; SansAlgDyn and unknown names give -1.
            // Level 4 opens the parameter editor and returns before the settings are saved. Levels
            // 0 to 3 load that level's parameter values, and every level except 4 then applies the
            // hint rules.
            int algLevel = -1;
            if (option.equals("AlgDynBasique"))
            {
                algLevel = 0;
            }
            else if (option.equals("AlgDynFaible"))
            {
                algLevel = 1;
            }
            else if (option.equals("AlgDynMoyen"))
            {
                algLevel = 2;
            }
            else if (option.equals("AlgDynFort"))
            {
                algLevel = 3;
            }
            else if (option.equals("AlgDynPerso"))
            {
                algLevel = 4;
            }
            MathNode alglevel = CachedNumber.intern(algLevel);
            MathNode.setAttribute(r, alglevel, LabelKeys.labelAlgLevelDyn);
            if (algLevel >= 4)
            { // personnalise
                ParamEditor.copyParamsFromDoc(context);
                ParamEditor.handleParamAction(context, "param-edit|A|2|");
                return false;
            }
            else if (algLevel >= 0)
            {
                ParamEditor.applyParamValues(r, alglevel);
            }
            ParamEditor.applyHintRules(context, r);
        }
        else if (option.startsWith(CalcResolver.duplicateKey))
        {
            // The number follows the key, 0 when absent; a value below 2 also sets the explanation
            // option to zero.
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.duplicateKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setAttribute(r, prop, Symbol.ofEscaped(CalcResolver.duplicateKey));
            reset = true;
            if (ind < 2)
            {
                MathNode.setAttribute(r, CachedNumber.zero,
                        Symbol.ofEscaped(CalcResolver.explainKey));
            }
        }
        else if (option.startsWith(CalcResolver.explainKey))
        {
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.explainKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setAttribute(r, prop, Symbol.ofEscaped(CalcResolver.explainKey));
            ParamEditor.applyHintRules(context, r);
            reset = true;
        }
        else if (option.startsWith(CalcResolver.clickKey))
        {
            int ind = StringUtils.parseIntOrDefault(option, CalcResolver.clickKey.length(), 0);
            MathNode prop = CachedNumber.intern(ind);
            MathNode.setAttribute(r, prop, Symbol.ofEscaped(CalcResolver.clickKey));
            // Turning the click option on with no positive algebra level sets that level to 1.
            if (ind > 0)
            {
                int level = MathNode.getAttributeIntOr(r, LabelKeys.labelAlgLevelDyn, 0);
                if (level <= 0)
                {
                    MathNode.setAttribute(r, CachedNumber.one,
                            LabelKeys.labelAlgLevelDyn);
                }
            }
            reset = true;
        }
        else if (option.equals("envoi_chat_entree"))
        {
            Preferences.sendChatOnEnter = !Preferences.sendChatOnEnter;
        }
        else if (option.equals("son_nouveau_message"))
        {
            Preferences.soundNewMessage = !Preferences.soundNewMessage;
        }
        else if (option.equals("son_avez_main"))
        {
            Preferences.soundGotTurn = !Preferences.soundGotTurn;
        }
        else if (option.equals("son_avez_plus_main"))
        {
            Preferences.soundLostTurn = !Preferences.soundLostTurn;
        }
        else if (option.equals("popup_suit_survol"))
        {
            Preferences.popupFollowsHover = !Preferences.popupFollowsHover;
        }
        else if (option.equals("popup_avec_alt"))
        {
            Preferences.popupWithAlt = true;
        }
        else if (option.equals("popup_sans_alt"))
        {
            Preferences.popupWithAlt = false;
        }
        else if (option.equals("popup_avec_validation"))
        {
            Preferences.popupWithValidation = !Preferences.popupWithValidation;
        }
        else if (option.startsWith("boutons_tableCalcul"))
        {
            // The table-button cursor is cleared when buttons go from off to on; an option ending
            // in 1 turns them on.
            if (!Preferences.calcTableButtons)
            {
                context.cursorB = LabelKeys.labelNothing;
            }
            Preferences.calcTableButtons = option.endsWith("1");
            repaint = true;
        }
        else if (option.equals("affi_latex_inconnu"))
        {
            Preferences.showUnknownLatex = !Preferences.showUnknownLatex;
        }
        else if (option.equals("reduire_apres_action"))
        {
            Preferences.reduceAfterAction = !Preferences.reduceAfterAction;
        }
        if (reset)
        {
            context.context.recalculate();
        }
        AppFiles.saveSettings(context.rootElement);
        context.context.refresh();
        context.context.removeModel(context);
        context.context.replaceNode(context);
        return repaint;
    }

    public void showExpression(String code, boolean aff2D)
    {
        MathNode ast = LayoutBlock.buildDocument(context, code, null, aff2D, false);
        context.context.insertAt(ast, "");
    }

    /**
     * Shows each pair as "first : second" after an optional heading line. Each line is wrapped
     * around what came before, and the page is then shown. Any failure is ignored.
     */
    public void showPairs(String prefix, MathNode l)
    {
        try
        {
            Cell rect = new Cell(250, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            if (!prefix.equals(""))
            {
                MathNode sec = MathNode.parseParagraph(context, prefix, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
            }
            MathNode rem = l;
            while (rem != null)
            {
                MathNode couple = Cell.car(rem);
                String line = MathNode.toText(Cell.car(couple), '0',
                        false) + " : " + MathNode.toText(Cell.second(couple), '0', false);
                MathNode sec = MathNode.parseParagraph(context, line, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
                rem = Cell.cdr(rem);
            }
            doc = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(rect, ""), doc, rect, true);
            context.context.insertAt(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Splits the text at newlines and shows each line as a paragraph on a page 600 wide. "a\nb"
     * gives two lines, and a trailing newline adds no extra line.
     */
    public static void showText(EditorBlock context, String prefix)
    {
        try
        {
            Cell rect = new Cell(600, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            String rem = prefix;
            while (!rem.equals(""))
            {
                String line;
                int i = rem.indexOf("\n");
                if (i < 0)
                {
                    line = rem;
                    rem = "";
                }
                else
                {
                    line = rem.substring(0, i);
                    rem = rem.substring(i + 1);
                }
                MathNode sec = MathNode.parseParagraph(context, line, true, true, "", rect);
                doc = LayoutBlock.wrapSection(sec, doc, rect, true);
            }
            doc = LayoutBlock.wrapSection(LayoutBlock.emptyParagraph, doc, rect,
                    true);
            context.context.insertAt(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * A single node is wrapped into a list first, and each element becomes a section of a page 600
     * wide; failures are ignored.
     */
    public static void showList(EditorBlock context, MathNode l)
    {
        try
        {
            if (!(l instanceof Cell))
            {
                l = new Cell(l);
            }
            Cell rect = new Cell(600, 65);
            MathNode doc = LayoutBlock.wrapTextParagraph(rect, "");
            MathNode rem = l;
            while (rem != null)
            {
                doc = LayoutBlock.wrapSection(Cell.car(rem), doc, rect, true);
                rem = Cell.cdr(rem);
            }
            doc = LayoutBlock.wrapSection(LayoutBlock.emptyParagraph, doc, rect,
                    true);
            context.context.insertAt(doc, "");
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Logs in with the stored login and password parameters, the password being decoded from its
     * stored form, and returns the server's reply.
     */
    public static String buildCredentials(EditorBlock context)
    {
        String nomCons = CalcResolver.evaluateString(context, "login");
        String motDePasse = CalcResolver.evaluateString(context, "passwd");
        return ServerApi.login(context.rootElement, nomCons, StringUtils.decodeNibbles(MathNode.decodeSimple(motDePasse)), false);
    }

    /**
     * Logs in and loads the user's locations. A reply parsed as a list whose first element is a
     * list counts as a valid identity and is recorded. When locations open, home or the explorer
     * is refreshed. With isRestricted the user may review and edit name, first name and
     * description; with isDebugPanel the user sets a new password. Returns whether locations
     * opened, or true when the password form is abandoned.
     */
    public static boolean login(EditorBlock context) {
        // Sortie de panneau
        if (SessionThread.checkLogout(context)) {return false;}
        String cmd = buildCredentials(context);
        // Enregistrement des nouvelles données
        AppFiles.saveSettings(context.rootElement);
        if (cmd.isEmpty()) {
            Dialogs.showMessage(context.rootElement,Translator.translate("utilisateur_inconnu"));
            return false;
        }
        MathNode identity = MathNode.parseDefault(cmd,true);
        boolean logged = false;
        if (identity instanceof Cell) { identity = Cell.car(identity); if (identity instanceof Cell) {
            logged = true; // l'identification est valide
            AppFiles.recordEntry(NameFormatter.getFirstName(identity),
                              NameFormatter.formatDetailed(identity));
        }}
        // Révèle les types utilisables après connexion
        boolean opened = Explorer.loadLocations(context,cmd,context.isBlockElement());
        if (opened) { if (context.elementName.equals("accueil")) {
            HomePanel.refreshHome(context, true, true);
        } else if (! context.isBlockElement()) {
            if (Cell.length(AppConfig.configSettings)==1)
                AppConfig.sessionData = Cell.car(AppConfig.configSettings);
            else {
                AppConfig.sessionData = null;}
            Explorer.reload(context);
            context.context.showStatus("refresh");
        }}
        String suscription = CalcResolver.evaluateString(context,"login");
        if (AppConfig.isRestricted && logged) { // formulaire de consultation et de modification de l'enregistrement
            String cAdresse = Translator.translate("nom");
            String cInfos = Translator.translate("prenom");
            String cPrenom = Translator.translate("description_nom");
            String reponse1 = Cell.nthString(identity, 2).trim();
            String reponse2 = Cell.nthString(identity, 3).trim();
            String reponse3 = Cell.nthString(identity, 4).trim();
            if (reponse3.isEmpty()) {reponse3=Translator.translate("pas_description");}
            String cmde = new StringBuilder(String.valueOf(Translator.translate("identifiant"))).append(": ").append(suscription)
                    .append("\n").append(cAdresse).append(": ").append(reponse1).append("\n").append(cInfos)
                    .append(": ").append(reponse2).append("\n").append(reponse3).append("\n\n")
                    .append(Translator.translate("modification")).toString();
            if (Dialogs.confirm(context.rootElement,cmde)) {
                String[] labels = new String[] {cAdresse,cInfos,cPrenom};
                String[] resps = new String[] {reponse1,reponse2,reponse3};
                if (promptUser(context, AppConfig.describeSession(context), labels, resps, "")) {
                    String reponseSite = ServerApi.updateUser(context.rootElement, suscription,
                            resps[0], resps[1], resps[2]);
                    if (reponseSite.startsWith("true")) {
                        Cell.setAt(identity, 2, LayoutBlock.parseInput(context, resps[0]));
                        Cell.setAt(identity, 3, LayoutBlock.parseInput(context, resps[1]));
                        Cell.setAt(identity, 4, LayoutBlock.parseInput(context, resps[2]));
                    }
                } 
            }
        } else if (AppConfig.isDebugPanel && logged) {
            // formulaire de modification de la clé d'accès
            String cAdresse = Translator.translate("motdepasse");
            String cPrenom = Translator.translate("repetermotdepasse");
            String[] items = new String[] {cAdresse,cPrenom};
            String[] resps = new String[] {"",""}; int ligne = 0;
            // Loops until both entries match and have at least 4 characters; each failure shows
            // why and clears both fields.
            while (ligne == 0) { // Saisie de ligne
                if (!promptUser(context, Translator.translate("password_change"), items, resps, "")) { // abandon
                    return true;
                } else if (resps[0].equals(resps[1]) && resps[0].length() >= 4) {
                    ligne=1;
                } else {
                    String cmde;
                    if (resps[0].length()<4) 
                        cmde=Translator.translateWithInt(context.rootElement, "fournir_n_caract", 4);
                    else
                        cmde =Translator.translate("passe_differents");
                    Dialogs.showMessage(context.rootElement,cmde);
                    resps[0]="";resps[1]="";
                }
            }
            // enregistre le nouveau mot de passe dans les préférences
            String reponseSite = ServerApi.updatePassword(context.rootElement, suscription, resps[0]);
            if (reponseSite.startsWith("true")) {
                // The new password is stored locally only after the server accepts it.
                ParamEditor.putParamValue(context, MathNode.encodeSimple(StringUtils.encodeNibbles(resps[0])), "passwd");
                AppFiles.saveSettings(context.rootElement);
            }
        }
        context.context.endEdit();
        return opened;
    }

    /**
     * Clears the secondary login, device and server ids and the stored password, saves settings
     * and returns to the document.
     */
    public void resetCredentials() {
        AppConfig.secondaryLogin = "";
        AppConfig.deviceId = "";
        AppConfig.serverId = "";
        ParamEditor.putParamValue(context, "", "passwd");
        AppFiles.saveSettings(context.rootElement);
        CommandHandler.returnDocument(context);
    }

    /**
     * "+" and "-" step the line height; any other command is a height, with 65 as the default for
     * text that is not a number.
     */
    public void commitInput() {
        if (command.equals("+")||command.equals("-")) {
            context.lineHeight = StyleCodes.nextZoomLevel(context.lineHeight,command);
        } else {
            context.lineHeight = StringUtils.parseIntOrDefault(command, 0, 65);
        }
        code='T';
        AppConfig.isCommandMode = true; caretVisible = true; cancelled = false;
        context.context.refreshBlock(context);
    }
    /**
     * True only while AppConfig.isNoBreak is set and the action is none of the mail, forum, font,
     * link-panel or connection actions.
     */
    private boolean shouldRefresh() {
        boolean b = (action.equals("envoiMessageMail")
                || action.equals("annuleMessageMail"));
        boolean b1 = (action.equals("posteMessageForum")
                || action.equals("annuleMessageForum"));
        boolean b2 = (action.equals("choixPolices")
                || action.equals("annuleChoixPolices"));
        boolean b3 = action.equals("cachePanneauLien");
        boolean b4 = action.equals("connexion") || action.equals("password_perdu") || action.equals("creation_compte");
        boolean b5 = AppConfig.isNoBreak;
        if (b5 && !b && !b1 && !b2 && !b3 && !b4) {
            return true;
        }
        return false;
    }
    /** Demande un ou plusieurs champs à l'utilisateur
     */
    public static boolean promptUser(EditorBlock context, String info, String[] nomChoix, String[]valChoix, String inputType) {
        // showChoices fills valChoix and AppConfig.lastAnswer; the cancel marker stored beforehand
        // detects a cancel, so true means the user confirmed.
        AppConfig.lastAnswer = "annuler_escape";
        context.context.showChoices(info,nomChoix,valChoix,inputType);
        return !AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape");
    }

    /** Saisie d'une chaîne dans le panneau de commande - si vide est vrai, retourne "" quand la saisie est abandonnée
     *  si vide est faux, la réponse est toujours retournée
     */
    public static String promptText(EditorBlock context, String  info, String  consent, String  invite, Boolean vide, String  acte) {
        // An empty info is replaced by the session description. With vide true a cancel gives "",
        // otherwise the raw answer is returned.
        if (info.equals("")) {info = AppConfig.describeSession(context);}
        AppConfig.lastAnswer = "annuler_escape";
        context.context.showDialog(info,consent,invite,acte);
        if (vide && AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")) return "";
        return AppConfig.lastAnswer;
    }
    private void connectSite(EditorBlock context, String reponse) {
        try {
            int ou = reponse.indexOf("|");
            String reponse1 = "https://";
            String cmp;
            if (ou >= 0) {
                cmp = reponse.substring(0, ou);
                ParamEditor.putParamValue(context, reponse.substring(ou+1), "login");
            } else
                cmp = reponse;
            boolean ligne = false;
            while (ligne==false) {
                if (!cmp.equals("")) {
                    reponse1 = cmp;
                } else {
                    reponse1 = promptText(context, Translator.translateText(this.context.rootElement,"connexion_site_epsilon"),
                            Translator.translateText(this.context.rootElement,"soustitre_saisie_site"), reponse1, true, "connexion");
                }
                if (reponse1.equals("")) {
                    ligne = true;
                    if (AppConfig.isOffline)
                        CommandHandler.returnDocument(this.context); // revient au document local
                    AppConfig.isOffline = false;
                }
                if (!reponse1.equals("")) {
                    if (! reponse1.endsWith("/")) reponse1=new StringBuilder(String.valueOf(reponse1)).append("/").toString();
                    AppConfig.downloadUrl = AppConfig.normalizeUrl(reponse1);
                    this.context.context.invalidate();
                    MathNode resultat = ServerApi.connectToSite();
                    this.context.context.layoutNow();
                    if (resultat==LabelKeys.labelTrue) {
                        ligne = true;
                        openDocument(context, AppConfig.downloadUrl);
                        continue;
                    }
                    ligne = true; cmp = "";
                    if (resultat==LabelKeys.labelFalse) {
                        Dialogs.showMessage(this.context.rootElement,
                                "err:" + Translator.translateText(this.context.rootElement, "pas_site_epsilon"));
                        continue;
                    }
                    Dialogs.showMessage(this.context.rootElement,
                            "err:" + Translator.translateText(this.context.rootElement, "bad_version_site"));
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Builds a metadata page: a document-button paragraph, the metadata table for the block's last
     * cursor, and the button paragraph again, using the block's width or 600 by 65 when it has no
     * tree. The named panel receives it with fresh history and write mode for document infos.
     */
    private void openEditor(EditorBlock context, String contexte) {
        // page : bouton document, table des métadonnées, bouton document
        MathNode LA_1 = TextBox.repeatWord(1,"");
        MathNode expression; MathNode expression0; MathNode expression1; MathNode page;
        if (context.current!=null) { 
            expression = context.current.getRight();
        } else 
            expression = new Cell(600,65);
        expression0 = HomePanel.openDocumentsButton("document",context,"fermer_maj");
        expression0 = new Cell(expression0,LA_1);
        expression0 = FormulaParser.build(LabelKeys.labelParagraph,expression,expression0,"");
        expression1 = MetaHelper.buildMetaTable(context.lastCursor,expression);
        expression1 = FormulaParser.build(LabelKeys.labelParagraph,expression,new Cell(expression1,LA_1),"");
        page = FormulaParser.build(LabelKeys.labelSection,expression,new Cell(expression0,expression1,expression0),"");
        context.savedPrimary = null; context.savedSecondary = null;
        EditorBlock edt = context.context.findNode(contexte); edt.elementName = contexte;
        edt.current = LayoutBlock.wrapWithLevel(page, expression, false); edt.props = LabelKeys.labelNothing; edt.selectedElement=LabelKeys.labelNothing;
        edt.history = HistoryEntry.clear(edt.history); edt.history = HistoryEntry.recordAction(edt, action);
        edt.tmpElement = null;
        edt.context.putEntry("", "¤"); 
        edt.placeholder = "";  edt.caption = "";edt.rules.setMode("write", LabelKeys.labelDocumentInfos);
        toEditableBlock(edt);
        edt.context.refreshDisplay();
        caretVisible = true;
        code = 'T';
    }
    /**
     * Used by supprimer_ou_garder. The step after descr is found, and its parent must be a
     * section. "supprimer_cas:..." keeps the steps before it and resumes at the next step whose
     * left part holds a banner mark. Any other command replaces the step with a banner paragraph
     * and keeps the steps after it. Returns a deletion marker, or null when anything is not found.
     */
    private static MathNode buildDeleteStep(String cmd, MathNode kitchenSink, MathNode base, MathNode descr) {
        MathNode expression = ExprOps.positionAfter(kitchenSink,descr);
        if (expression == LabelKeys.labelNothing) return null; // référence introuvable
        MathNode tmp1 = ExprOps.simplify(expression, kitchenSink);
        int pas = Cell.lastInt(expression);
        expression = Cell.dropLast(expression);
        MathNode section = ExprOps.simplify(expression, kitchenSink);
        if (section.getLeft() == LabelKeys.labelSection) {
            int i = cmd.indexOf(":");
            if (i >= 0) {
                String nature = cmd.substring(0, i);
                MathNode expression0 = section.getParent();
                MathNode tmpR = Cell.takeFirst(expression0, pas);
                MathNode suite;
                if (nature.equals("supprimer_cas")) {
                    int paramIndex = findStepIndex(expression0, pas);
                    if (paramIndex == -1) return null;
                    suite = Cell.nthCell(expression0, paramIndex);
                } else {
                    MathNode prochain = Cell.nthCell(expression0, pas+1); // sur le prochain pas (l'actuel remplacé)
                    suite = Cell.cons(MathNode.parseParagraph(null, AppConfig.banner, true, false, tmp1.getText(), LayoutBlock.defaultPage), prochain);
                }
                MathNode expression1 = TreeCursorEdit.replaceBasic(kitchenSink, expression, FormulaParser.replaceChildren(section, Cell.concatInPlace(tmpR, suite)));
                return new Cell(new Cell(expression1,LabelKeys.labelNothing,LabelKeys.labelNothing,MathLayoutBuilder.makeTextRow("suppr",""),CachedNumber.sharedNodeF2,LabelKeys.labelDelete));
            }
        }
        return null;
    }
    /**
     * Only steps after pas are checked, up to 40 ahead. The left part is the first child, or the
     * second when the first is blank, and it must contain one of the banner marks. Example: pas 2
     * checks indexes 3 to 42 and returns -1 at 43.
     */
    private static int findStepIndex(MathNode cours, int pas) {
        int i = 0;
        while (cours!=null) { 
            if (i > pas) { // partie droite uniquement à partir du pas suivant!
                if (i - pas > 40) { // recherche abandonnée au-delà de 40 pas
                   return -1;
                }
                MathNode courant = Cell.car(cours);
                MathNode leftPart = FormulaParser.getFirstChild(courant);
                if (leftPart.getLeft() == LabelKeys.labelBlank && FormulaParser.getChildCount(courant)>1)
                    leftPart = FormulaParser.getSecondChild(courant);
                String reponse = MathNode.toTrimmedString(leftPart);
                if (reponse.indexOf(AppConfig.bannerLeft)>=0 || reponse.indexOf(AppConfig.bannerRight)>=0) {return i; }
            }
            cours = Cell.cdr(cours); i++; 
        }
        return -1;
    }


    /**
     * Asks for width and height, prefilled with 800 and 400, and applies them unless cancelled;
     * non-numeric answers are parsed as they stand.
     */
    private void setWindowSize() {
        String[] nomChoix = new String[2]; String[] valChoix = new String[2]; 
        nomChoix[0] = "largeur";
        valChoix[0] = "800";
        nomChoix[1] = "hauteur";
        valChoix[1] = "400";
        if (!promptUser(context, AppConfig.describeSession(context), nomChoix, valChoix, "")) {return;}
        context.context.setRange(StringUtils.parseInt(valChoix[0]),StringUtils.parseInt(valChoix[1]));
    }

    /** Opère et construit une page résultat avec les alternatives de la calculatrice.
     */
    public static void showDevelopmentExamples(EditorBlock context) {
        // The first pass creates one row per option and per sample formula, and later passes
        // append one column to each row. The original algebra level is restored afterwards, even
        // after a failure, since the catch only logs.
        MathNode expression = MathNode.parseDefault(sampleFormulas, true);
        MathNode expr = MathNode.getAttributeNode(context.rootElement,LabelKeys.labelOption);
        MathNode e0;
        e0 = MathNode.getAttributeNode(expr,LabelKeys.labelAlgLevelDyn);
        MathNode expr5=null;
        try {
            MathNode expr3; MathNode expr4; MathNode expr6; MathNode libelle; MathNode texte; MathNode liste; MathNode cours;
            liste = MathNode.parseDefault("(addition_termes_semblables multiplication_facteurs_semblables developpement)", true);
            MathNode proc; MathNode proc2; MathNode proc3; MathNode proc4;
            for (int ligne = 0; ligne < 4; ligne++) {
                // Each pass sets the level on the option node before the options and the
                // simplifier read it.
                MathNode.setAttribute(expr,CachedNumber.intern(ligne),LabelKeys.labelAlgLevelDyn); // variation de 0 à 3
                cours = expr5; proc = liste;
                while (proc!=null) {
                    proc2 = Cell.car(proc);
                    proc4 = Cell.car(cours);
                    proc3 = MathNode.getAttributeNode(proc2, LabelKeys.labelChoiceType);
                    proc3 = WidgetTemplates.wrapWidget(proc3);
                    expr3 = MathNode.getAttributeNode(proc3,LabelKeys.labelValue);
                    expr4 = CalcResolver.combineValues(expr,proc2); // valeur
                    // The index of the current value in the option's choice list picks the label.
                    // A missing value uses index 0, and a missing label shows the value itself.
                    int lACHanger = Cell.indexOfCar(expr4,expr3); if (lACHanger == -1) lACHanger = 0; // valeur par défaut
                    libelle = Cell.nth(MathNode.getAttributeNode(proc3,LabelKeys.labelDrawing),lACHanger);
                    if (libelle==null) libelle= expr4;
                    texte =MathLayoutBuilder.makeTextRow(Translator.translate(MathNode.toTrimmedString(libelle)), "");
                    expr6 = MathNode.getAttributeNode(proc2, LabelKeys.labelText);
                    if (expr6 == null) { expr6 = proc2;}
                    if (ligne==0) {
                        expr5 = Cell.append2(expr5,new Cell(MathLayoutBuilder.makeTextRow(Translator.translate(MathNode.toTrimmedString(expr6)),""),texte));
                    } else {
                        Cell.append2(proc4,texte);
                    }
                    proc = Cell.cdr(proc);
                    cours = Cell.cdr(cours);
                }
                // évaluation
                proc = expression.getParent();
                while (proc!=null) {
                    proc2 = Cell.car(proc);
                    proc4 = Cell.car(cours);
                    proc3 = Simplifier.simplifySumOrProduct(context, false, proc2, null, proc2, null, null);
                    // A formula the simplifier returns null for shows an empty cell; otherwise
                    // element 2 of the result is shown.
                    if (proc3==null) {proc3=FormulaParser.emptyNode();} else {proc3 = Cell.third(proc3);}
                    if (ligne == 0) {
                        expr5 = Cell.append2(expr5,new Cell(proc2,proc3));
                    } else {
                        Cell.append2(proc4,proc3);
                    }
                    proc = Cell.cdr(proc);
                    cours = Cell.cdr(cours);
                }
            }
        } catch (Exception e) { Log.logError( "exemples devpt");}
        MathNode.setAttribute(expr,e0,LabelKeys.labelAlgLevelDyn); // redonne l'ancienne valeur
        MathNode table = null;
        while (expr5!=null) {
            MathNode rangee = Cell.car(expr5) ;
            table = Cell.append2(table,FormulaParser.build(LabelKeys.labelMatrixLi,null,rangee,""));
            expr5 = Cell.cdr(expr5);
        }
        table = FormulaParser.build(LabelKeys.labelTable,null,table,"");
        table = FormulaParser.build(LabelKeys.labelParagraph, LayoutBlock.defaultPage, new Cell(table,LayoutBlock.space), "");
        MathNode vide = LayoutBlock.wrapTextParagraph(LayoutBlock.defaultPage, "");
        MathNode proc4 = StyleCodes.centerStyle(MathNode.parseParagraph(context, Translator.translate("exemples_dev_reduction"), true, false, "", LayoutBlock.defaultPage));
        proc4 = LayoutBlock.wrapSection(proc4, vide, LayoutBlock.defaultPage, false);
        table = LayoutBlock.wrapSection(table, LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(LayoutBlock.defaultPage, ""), proc4, LayoutBlock.defaultPage, true), LayoutBlock.defaultPage, true);
        MathNode proc3 = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(LayoutBlock.defaultPage, ""), table, LayoutBlock.defaultPage, true);
        context.context.replaceRange(proc3, "", 900, 800);
    }
}
