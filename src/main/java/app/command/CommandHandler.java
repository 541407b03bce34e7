package app.command;

import app.calc.AppConfig;
import app.calc.Translator;
import app.core.TreeFilter;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.exercise.ExerciseChecker;
import app.exercise.ExerciseExporter;
import app.layout.CachedNumber;
import app.layout.Cons;
import app.layout.CursorMovement;
import app.layout.DocParams;
import app.layout.EncodedImage;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.session.SessionTrees;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class CommandHandler {

    public static String sampleFormulas
            = "<math>2x+3x;2x+3x+4x;xx^[2];xx^[2]x^[3];x(2x+1);(x+y)(a+b);(x+2y)^[2];(a+b)^[3];(-a)^[2];(2ab^[2])^[3]"
            + ";({frac [2x^[2]] [3y]})^[2];{frac [2(x+1)] [3(x-2)]};2(x+1)=3(x-2);{root [a]}^[2];{root [a+2]}^[4]</math>";

    public EditorBlock context;
    public String action;
    public String command;
    public boolean explainFlag;
    public boolean flagF;
    public boolean flagG;
    public int originX;
    public int height;
    public boolean escapeAllowed;
    public char code;
    public boolean caretVisible;
    public boolean cancelled;
    public MathNode backup;
    public MathNode selectedNode;
    public boolean dirty;
    public MathNode parentNode;
    public String busy;

    public int counter;

    private HashMap lookupTable = null;
    private static boolean cancelRequested = false;

    public void configure(EditorBlock block, String action, String command, String flags, int originX, int height, boolean autorPourLaClasse) {
        this.context = block;
        this.action = action;
        this.command = command;
        this.escapeAllowed = autorPourLaClasse;
        // Flags are matched by letter anywhere in the string, so order and repeats do not matter.
        explainFlag = flags.indexOf("S") >= 0;
        flagF = flags.indexOf("A") >= 0;
        flagG = flags.indexOf("C") >= 0;

        this.originX = originX;
        this.height = height;
        code = ' ';
        caretVisible = false;
        // cancelled starts true and code starts as a blank.
        cancelled = true;
        backup = null;
        selectedNode = null;
        dirty = false;
        busy = "";

    }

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
     * Always emits the letters in the order A, S, C, so configure with "SCA" then buildFlags gives
     * "ASC".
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
        configure(block, action, command, flags, originX, height, false, arbreDeSyntaxe);
    }

    public CommandHandler(EditorBlock block, String action, String command, String flags, int originX, int height) {
        configure(block, action, command, flags, originX, height, false);
    }

    public void applyTree(EditorBlock block, MathNode tree) {
        // A null tree leaves the block unchanged.
        if (tree == null) {
            return;
        }
        // The tree holds the block tree, cursor and selection; a cursor that is not a Cons becomes
        // NIL, and a real one is normalized before being installed.
        block.tree = Cons.first(tree);
        block.cursor = Cons.second(tree);
        if (block.cursor instanceof Cons) {
            block.cursor = CursorMovement.normalize(block.tree, block.cursor);
        } else {
            block.cursor = LabelKeys.NIL;
        }
        block.selection = Cons.third(tree);
        CursorMovement.install(block.tree, block.cursor);
    }

    public void adjustLineEnds(EditorBlock block) {
        applyTree(block, Cons.assoc(block.markers, block.activeMarker));
    }

    private static void assignSecondaryLinks(MathNode arbreDeSyntaxe, MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cons.rest(marqueursBloc)) {
            MathNode marqueur = Cons.first(marqueursBloc);
            MathNode suivant;

            // Markers with fewer than three entries get NIL written as their link.
            if (Cons.length(marqueur) < 3) {
                suivant = LabelKeys.NIL;
            } else {
                suivant = Cons.third(marqueur);
                if (suivant != LabelKeys.NIL) {
                    MathNode nextMarker = Cons.first(suivant);

                    // Absolute and external links are kept as given; any other link is resolved
                    // against the syntax tree.
                    if (nextMarker != LabelKeys.ABSOLUTE_LINK && nextMarker != LabelKeys.EXTERNAL_LINK) {
                        suivant = Cons.resolve(arbreDeSyntaxe, suivant);
                    }
                }
            }
            Cons.setAt(marqueur, 2, suivant);
        }
    }

    private static MathNode buildDisplayResult(EditorBlock bloc, String action, MathNode marqueurs, MathNode nextNode, MathNode arbreDeSyntaxe) {
        MathNode lastStepDocument = null;
        MathNode finalStepDocument = null;

        // Prepend an inference indicator marker unless we are in the mouseup dispatch.
        if (Cons.length(marqueurs) > 1 && !action.equals("mouseup")) {
            marqueurs = Cons.compact(Cons.list(null, LabelKeys.INFERENCE_MARK, CachedNumber.MARKER_VALUE, marqueurs));
        }

        bloc.markers = marqueurs;
        if (Cons.length(marqueurs) > 1) {
            for (MathNode boucleMarqueurs = marqueurs; boucleMarqueurs != null; boucleMarqueurs = Cons.rest(boucleMarqueurs)) {
                MathNode marqueur = Cons.first(boucleMarqueurs);

                // Keeps the first marker tagged STEP_RESULT and the first tagged FINAL_RESULT;
                // with a single marker neither search runs.
                if (lastStepDocument == null && Cons.nth(marqueur, 3) == LabelKeys.STEP_RESULT) {
                    lastStepDocument = marqueur;
                }
                if (finalStepDocument == null && Cons.nth(marqueur, 3) == LabelKeys.FINAL_RESULT) {
                    finalStepDocument = marqueur;
                }
            }
        }

        // Metrics are refreshed first because they replace each marker's tree, and the link
        // resolution and cursor checks below must see the refreshed trees.
        if (bloc.reportsEnabled) {
            refreshMetrics(bloc, bloc.markers);
        }

        assignSecondaryLinks(arbreDeSyntaxe, bloc.markers);

        fixLineEndings(bloc.markers);

        // A final result wins over a step result; when neither exists the second element is null.
        MathNode toReturn = finalStepDocument != null ? finalStepDocument : lastStepDocument;
        return new Cons(bloc.markers, toReturn);
    }

    // Drops cursors that no longer point into their tree and re-adjusts the others.
    private static void fixLineEndings(MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cons.rest(marqueursBloc)) {
            MathNode marker = Cons.first(marqueursBloc);
            MathNode arbreActif = Cons.first(marker);
            MathNode curseur = Cons.second(marker);

            if (!ExprOps.contains(curseur, arbreActif)) {
                boolean recovered = false;

                // A POINT cursor outside its tree is recovered through its POINT_MINUS attribute
                // when that one still lies inside; otherwise the cursor becomes NIL and an error
                // is logged.
                if (Cons.value(curseur) == LabelKeys.POINT) {
                    MathNode pointMoins = Cons.assoc(Cons.attributes(curseur), LabelKeys.POINT_MINUS);

                    if (ExprOps.contains(pointMoins, arbreActif)) {
                        marker = Cons.setAt(marker, 1, pointMoins);
                        recovered = true;
                    }
                }
                if (!recovered) {
                    Cons.setAt(marker, 1, LabelKeys.NIL);
                    Log.logError("ajusterFinLigneEtDoc, mauvais curseur");
                }
            } else if (curseur != LabelKeys.NIL) {
                MathNode suiv = ExprOps.nextCaret(arbreActif, curseur);

                // Rebuilds the node at the next caret between the two cursor marks, then once more
                // after the caret value is lowered, unless that value is already ZERO.
                if (suiv != LabelKeys.NIL) {
                    CursorMovement.mark(arbreActif, curseur, LabelKeys.RELATIVE_CURSOR);
                    ajusterSousArbre(marker, arbreActif, suiv);
                    CursorMovement.mark(arbreActif, curseur, LabelKeys.ABSOLUTE_CURSOR);
                    MathNode finCurseur = Cons.value(suiv);

                    if (finCurseur != CachedNumber.ZERO) {
                        Cons.assoc(suiv, CachedNumber.of(CachedNumber.intValue(finCurseur) - 1));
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
        MathNode noeud = ExprOps.nodeAt(curseur, arbreActif);

        // Plain nodes are left alone; other nodes are rebuilt from the table row selected by
        // parsing the header text, and the new tree replaces the marker's first entry.
        if (FormulaParser.enclosing(noeud).kind() != LabelKeys.PLAIN) {
            MathNode tableau = Cons.attributes(noeud.parent());
            MathNode entete = Cons.value(tableau);

            noeud = FormulaParser.rebuild(noeud, Cons.pick(tableau, TextBox.parse(entete.text())));
            arbreActif = TreeCursorEdit.replace(arbreActif, curseur, noeud);
            Cons.setFirst(marqueur, arbreActif);
        }
    }

    private static void refreshMetrics(EditorBlock block, MathNode marqueurs) {
        for (MathNode marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cons.rest(marqueursBloc)) {
            MathNode marqueur = Cons.first(marqueursBloc);

            // Replaces each marker's tree in place; the marker list itself is not rebuilt.
            Cons.setFirst(marqueur, QuizReportBuilder.refresh(block, Cons.first(marqueur)));
        }
    }

    public static boolean confirmOverwrite(EditorBlock contexte, String path) {
        // retour TRUE si correct
        if (!(new File(path)).isFile()) {
            return true;
        }
        if (Dialogs.confirm(contexte.context, Translator.translate(contexte.context, "enregistrer_sous") + "\n"
                        + Translator.translate(contexte.context, "enrg_fichier_existant") + ":\n" + path)) {
            return true;
        }
        cancelRequested = true;
        return false;
    }

    private static boolean canWriteTo(String module) {
        return ServerApi.exists(module);
    }

    private static boolean confirmWebOverwrite(EditorBlock context, String command, String module) {
        // retour true si correct
        if (!canWriteTo(command)) {
            return true;
        }
        if (Dialogs.confirm(context.context, "        " + Translator.translate(context.context, "web_write") + "\n"
                        + Translator.translate(context.context, "enrg_fichier_existant") + ":\n    " + module + "\n"
                        + Translator.translate(context.context, "par") + ":\n    " + context.argument)) {
            return true;
        }
        return false;
    }

    public static String fileSuffix(String command) {
        String suffix = "";
        String extension;

        // For example "question" gives ".res", "questionEnCours" gives ".myRes", "pdf" gives
        // ".pdf", and "write" gives no suffix.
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

    private static String writeExportFile(EditorBlock bS, boolean confirm, boolean onTheWeb, boolean isItemCreationContext, MathNode mZone, String Module, String message,
            String extension, String largeur, String posY, String pageMode, int param[]) {
        // Only the principal and info panels may export; any other state returns an empty path.
        if (!bS.state.equals("principal") && !bS.state.equals("info")) {
            Log.logError("writeFileCommeCeci, l'etat n'est pas celui du panneau principal");
            return "";
        }

        int formatCode = 49;
        String indexFichier = "";
        // The raw message is kept so the params_doc check below sees it before the rules resolve
        // it.
        String command = message;
        message = bS.rules.resolve(message);
        String cheminAbsolu;

        try {
            boolean isHtmlFormat = extension.equalsIgnoreCase("HTML");
            String cheminRelatif;

            // On the web the module is "path-|-label".
            if (onTheWeb) {
                // For example "docs/a-|-Lesson" gives the label "Lesson" and the path "docs/a".
                indexFichier = StringUtils.field(Module, 1, "-|-").trim();
                cheminRelatif = StringUtils.normalizePath(StringUtils.field(Module, 0, "-|-").trim());
            } else {
                String adressePageFichierPricipal = StringUtils.stripExtension(Module);

                if (command.equals("params_doc")) {
                    cheminRelatif = adressePageFichierPricipal + "." + "params_doc";
                } else {
                    // For example Module "cours/a.xyz" with resolved message "question" and
                    // extension "html" gives "cours/a.res.html".
                    cheminRelatif = adressePageFichierPricipal + fileSuffix(message);
                }
            }
            cheminAbsolu = cheminRelatif + "." + extension;

            int i = StringUtils.nameStart(cheminAbsolu);
            // The '_' inserted at the index nameStart returns names the image folder;
            // saveSeparateImages creates it locally, and markFolder uses the same "_"+name+"/"
            // form on the server.
            AppConfig.exportPath = cheminAbsolu.substring(0, i) + '_' + cheminAbsolu.substring(i);
            if (onTheWeb) {
                AppConfig.exportPath = StringUtils.fileName(AppConfig.exportPath);
            }

            // eplw exports never carry a vertical position.
            if (extension.equals("eplw")) {
                posY = "";
            }

            AppConfig.currentBlock = bS;
            AppConfig.exportStopped = false;
            AppConfig.exportOnWeb = onTheWeb;
            AppConfig.exportPending = false;
            AppConfig.resourceUsed = false;
            AppConfig.pendingImages = null;

            // The AppConfig export globals are reset before either confirmation, so refusing an
            // overwrite still leaves them cleared; the empty return tells the caller nothing was
            // written.
            if (!onTheWeb && confirm && !confirmOverwrite(bS, cheminAbsolu)) {
                return "";
            }

            if (onTheWeb && confirm && !confirmWebOverwrite(bS, cheminAbsolu, indexFichier)) {
                return "";
            }

            Object dotw = null;
            String contenuDocument;
            AppConfig.exportTitle = "";

            if (isHtmlFormat) {
                final MathNode titre = bS.documentTree;
                if (titre != null) {
                    AppConfig.exportTitle = MetaHelper.getText(titre, "titre");
                }

                if (isItemCreationContext) {
                    contenuDocument = HtmlExporter.renderItemPage(bS, titre, onTheWeb, message, largeur, posY,
                            pageMode);
                } else {
                    contenuDocument = HtmlExporter.renderHtmlPage(bS, mZone, onTheWeb, false, cheminAbsolu, largeur, posY);
                }
            } else {
                if (bS.isInteractive()) {
                    mZone = SessionTrees.build(bS, false);
                    if (bS.tutorMode) {
                        String[] retour = {""};
                        ExerciseExporter.export(bS, LabelKeys.CURRENT, false, 2, retour);
                    } else if (bS.reviewMode) {
                        MathNode.store(mZone, MathNode.lookup(bS.tree, (Object) LabelKeys.IMAGES), LabelKeys.IMAGES);
                        if (ExerciseChecker.check(bS)) {
                            SessionTrees.update(bS, LabelKeys.CURRENT);
                        }
                    }
                } else if (command.equals("params_doc")) {
                    mZone = DocParams.extract(ZoneCollector.collect(bS, bS.zone), DocParams.DEFAULT_OPTIONS, false);
                } else {
                    MathNode filtre = TreeFilter.prepare(mZone);
                    mZone = MetaHelper.merge(bS.documentTree, ZoneCollector.collect(bS, bS.zone), filtre);
                }
                contenuDocument = AppFiles.render(bS, (char) formatCode, onTheWeb, 1, message, mZone, 'F', true, true,
                        false, false, true);
            }

            // Size in kB rounded up: 1500 characters give 2, an empty document gives 0.
            param[0] = (contenuDocument.length() + 999) / 1000;

            String avertissement[] = {""};

            if (onTheWeb) {
                // A document with live content is not uploaded and the export reports an empty
                // path.
                if (bS.liveCount > 0) {
                    System.out.println("Erreur writeFileCommeCeci ecrire_ du live onTheWeb");
                    cheminAbsolu = "";
                } else if (!AppConfig.uploadDisabled) {
                    if (!uploadToServer(cheminAbsolu, contenuDocument, avertissement)) {
                        cheminAbsolu = "";
                    } else {
                        // The text after "true" in the server reply is the published location; a
                        // live location becomes the block's live directory and file, and the query
                        // is cleared.
                        if (!isItemCreationContext && AppConfig.isLiveLocation(avertissement[0])) {
                            String cheminWeb = StringUtils.directory(avertissement[0]) + '/';

                            if (Explorer.pathMode.equals("idem") && !cheminWeb.equals(bS.liveDirectory)) {
                                Log.log("cheminWeb", "erreur repertoireLive : " + bS.liveDirectory + " -> " + cheminWeb);
                            }
                            bS.liveDirectory = cheminWeb;
                            bS.liveFile = StringUtils.fileName(avertissement[0]);
                            bS.liveQuery = "";
                        }

                        ServerApi.markFolder(bS.serverFolder, "_" + StringUtils.fileName(cheminAbsolu) + "/", false);

                        if (isHtmlFormat) {
                            int[] image = new int[1];
                            saveImageFiles(bS, image);
                            // Image kB are scaled by 20/25 with integer division, so 50 kB adds
                            // 40.
                            param[0] += (image[0] * 20) / 25;
                        }
                    }
                }
            } else {
                BufferedWriter writer
                        = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cheminAbsolu), "UTF-8"));
                writer.write(contenuDocument);
                // The file is written as UTF-8 and always ends with a newline.
                writer.write("\n");
                writer.close();

                if (!AppConfig.skipSeparateImages) {
                    MathNode marqueurs = MathNode.lookup(mZone, (Object) LabelKeys.IMAGES);

                    saveSeparateImages(bS, marqueurs, AppConfig.exportPath);
                }
            }
        } catch (Exception e) {
            // Any failure is shown to the user and reported as an empty path.
            e.printStackTrace();
            Dialogs.showError(bS.rootElement, e.getMessage());
            cheminAbsolu = "";
        }
        return cheminAbsolu;
    }

    public static String detectLanguage(EditorBlock bS) {
        String langue;
        MathNode coordonnees = MathNode.lookup(bS.context, (Object) LabelKeys.SETTINGS);

        langue = MathNode.getString(coordonnees, "langue_iso");
        // Any language other than "fr" falls back to "en".
        if (!langue.equals("fr")) {
            langue = "en";
        }
        return langue;
    }

    private static void saveSeparateImages(EditorBlock context, MathNode marqueurs, String cheminFichierDemande) {
        MathNode marqueursBloc;
        String contenu;
        String assetName;
        BufferedWriter container;

        AppFiles.createDirectory(cheminFichierDemande);

        String RC = "\r\n";

        for (marqueursBloc = marqueurs; marqueursBloc != null; marqueursBloc = Cons.rest(marqueursBloc)) {
            try {
                MathNode marqueur = Cons.first(marqueursBloc);

                // Inline images stay in the document; every other one becomes its own name.eplw
                // file with CRLF line ends.
                if (!ImageElement.isInline(marqueur)) {
                    String nomImage = ImageElement.name(marqueur);
                    assetName = cheminFichierDemande + AppConfig.separator + nomImage + ".eplw";
                    contenu = ImageElement.serialize(marqueur, RC);
                    container
                            = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(assetName), "UTF-8"));
                    container.write(contenu);
                    container.close();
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
        MathNode listeEnCours = AppConfig.pendingImages;

        // With nothing pending, taille is left as given and no error is counted.
        if (listeEnCours == null) {
            return 0;
        }

        int indexPageImage = 1;
        int nombreErreurs = 0;
        int kr[] = new int[2];
        taille[0] = 0;

        while (listeEnCours != null) {
            MathNode ti = Cons.first(listeEnCours);

            String urlImage = EncodedImage.encodeImage(
                    MathHtmlExporter.renderImage(Cons.first(ti), Cons.last(ti), context.renderOptions, kr, false), "\n", "png");
            // Images are named image1.png, image2.png and so on in list order, counting failed
            // ones too.
            String nomImage = "image" + indexPageImage + ".png";

            if (ServerApi.writeFile(context, nomImage, urlImage).startsWith("true")) {
                // Size counts the encoded string length of successful uploads only, then rounds up
                // to kB, so 1001 characters give 2.
                taille[0] = taille[0] + urlImage.length();
            } else {
                nombreErreurs++;
            }
            listeEnCours = Cons.rest(listeEnCours);
            indexPageImage++;
        }
        taille[0] = (taille[0] + 999) / 1000;

        return nombreErreurs;
    }

    private static boolean uploadToServer(String command, String contenuDocument, String[] avertissement) {
        String module = StringUtils.directory(command);
        String chemin;

        // A path without a directory is sent whole as the name with an empty folder.
        if (!module.isEmpty()) {
            chemin = module + "/";
            command = StringUtils.fileName(command);
        } else {
            chemin = module;
        }

        String reponse = ServerApi.upload(chemin, command, contenuDocument);

        if (!reponse.startsWith("true")) {
            avertissement[0] = "";
            return false;
        }
        // For example "true /x/y.html" leaves "/x/y.html" in avertissement[0].
        avertissement[0] = reponse.substring(4).trim();
        return true;
    }

    private boolean checkPassword() {
        int essais = 0;
        String motDePasse;

        motDePasse = JOptionPane.showInputDialog(null, Translator.translate(context.context, "saisie_passe"),
                AppConfig.title(context.context), JOptionPane.QUESTION_MESSAGE);

        // Cancelling the dialog returns null and ends the check with false.
        while (essais < 4 && motDePasse != null) {
            if (context.rules.password().equals(motDePasse)) {
                return true;
            }
            motDePasse = JOptionPane.showInputDialog(null, Translator.translate(context.context, "passe_incorrect"),
                    AppConfig.title(context.context), JOptionPane.WARNING_MESSAGE);

            essais++;
        }
        return false;
    }

    private static boolean showWriteInProgress(MathNode context) {
        // True means a write is already running and the user has been told.
        if (AppConfig.writingFile) {
            JOptionPane.showMessageDialog(null, Translator.translate(context, "ecritureFichierEnCours"));
            return true;
        }
        return false;
    }

    public static String buildDocumentName(MathNode mZone, String cheminRelatif, String rafraichirPageWeb, int extension, String largeur, String posY) {
        String Module = ServerApi.composeName(false, cheminRelatif, rafraichirPageWeb, Integer.toString(extension),
                MathNode.toText(MetaHelper.getNode(mZone, "titre"), 'F', true),
                largeur, posY, MetaHelper.describe(mZone));
        return Module;
    }
}
