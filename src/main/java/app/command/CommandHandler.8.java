package app.command;

import app.algebra.factor.Simplifier;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.calc.WidgetTemplates;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExpNode;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.StyleCodes;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.remote.ServerApi;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

public class CommandHandler {

    public EditorBlock context;
    public String action;
    public String command; // commande
    public char   code;
    public boolean caretVisible;
    public boolean cancelled;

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
        boolean opened = Explorer.displayType(context,cmd,context.isBlockElement());
        if (opened) { if (context.elementName.equals("accueil")) {
            HomePanel.refreshHome(context, true, true);
        } else if (! context.isBlockElement()) {
            if (Cell.length(AppConfig.configSettings)==1)
                AppConfig.sessionData = Cell.car(AppConfig.configSettings);
            else {
                AppConfig.sessionData = null;}
            Explorer.reload(context);
            context.context.openPanelByName("refresh");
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
                if (promptUser(context, AppConfig.describeSession(context.rootElement), labels, resps, "")) {
                    String reponseSite = ServerApi.updateProfile(context.rootElement, suscription,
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
            String reponseSite = ServerApi.changePassword(context.rootElement, suscription, resps[0]);
            if (reponseSite.startsWith("true")) {
                ParamEditor.putParamValue(context, MathNode.encodeSimple(StringUtils.encodeNibbles(resps[0])), "passwd");
                AppFiles.saveSettings(context.rootElement);
            }
        }
        context.context.readFile();
        return opened;
    }

    public void resetCredentials() {
        AppConfig.secondaryLogin = "";
        AppConfig.deviceId = "";
        AppConfig.serverId = "";
        ParamEditor.putParamValue(context, "", "passwd");
        AppFiles.saveSettings(context.rootElement);
        CommandHandler.returnDocument(context);
    }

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
    private boolean shouldRefresh() {
        boolean b = (action.equals("envoiMessageMail")
                || action.equals("annuleMessageMail"));
        boolean b1 = (action.equals("posteMessageForum")
                || action.equals("annuleMessageForum"));
        boolean b2 = (action.equals("choixPolices")
                || action.equals("annuleChoixPolices"));
        boolean b3 = action.equals("cachePanneauLien");
        boolean b4 = action.equals("connexion");
        boolean b5 = AppConfig.isNoBreak;
        if (b5 && !b && !b1 && !b2 && !b3 && !b4) {
            return true;
        }
        return false;
    }
    /** Demande un ou plusieurs champs à l'utilisateur
     */
    public static boolean promptUser(EditorBlock context, String info, String[] nomChoix, String[]valChoix, String inputType) {
        AppConfig.lastAnswer = "annuler_escape";
        context.context.promptFields(info,nomChoix,valChoix,inputType);
        return !AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape");
    }

    /** Saisie d'une chaîne dans le panneau de commande - si vide est vrai, retourne "" quand la saisie est abandonnée
     *  si vide est faux, la réponse est toujours retournée
     */
    public static String promptText(EditorBlock context, String  info, String  consent, String  invite, Boolean vide, String  acte) {
        if (info.equals("")) {info = AppConfig.describeSession(context.rootElement);}
        AppConfig.lastAnswer = "annuler_escape";
        context.context.showPrompt(info,consent,invite,acte);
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
                    this.context.context.beginWaiting();
                    MathNode resultat = ServerApi.connectToSite();
                    this.context.context.endWaiting();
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
    private void openEditor(EditorBlock context, String contexte) {
        // page : bouton document, table des métadonnées, bouton document
        MathNode LA_1 = TextBox.repeatWord(1,"");
        MathNode expression; MathNode expression0; MathNode expression1; MathNode page;
        if (context.current!=null) { 
            expression = context.current.getFormat();
        } else 
            expression = new Cell(600,65);
        expression0 = HomePanel.buildDocumentsButton("document",context,"fermer_maj");
        expression0 = new Cell(expression0,LA_1);
        expression0 = ExpNode.build(LabelKeys.labelParagraph,expression,expression0,"");
        expression1 = MetaHelper.buildMetaTable(context.lastCursor,expression);
        expression1 = ExpNode.build(LabelKeys.labelParagraph,expression,new Cell(expression1,LA_1),"");
        page = ExpNode.build(LabelKeys.labelSection,expression,new Cell(expression0,expression1,expression0),"");
        context.savedPrimary = null; context.savedSecondary = null;
        EditorBlock edt = context.context.newBlock(contexte); edt.elementName = contexte;
        edt.current = LayoutBlock.wrapWithLevel(page, expression, false); edt.props = LabelKeys.labelNothing; edt.selectedElement=LabelKeys.labelNothing;
        edt.history = HistoryEntry.clear(edt.history); edt.history = HistoryEntry.recordAction(edt, action);
        edt.tmpElement = null;
        edt.context.appendMatchInfo("", "¤"); 
        edt.placeholder = "";  edt.caption = "";edt.rules.put("write", LabelKeys.labelDocumentInfos);
        edt.context.toEditableBlock(edt);
        edt.context.refreshDisplay();
        caretVisible = true;
        code = 'T';
    }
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
                    suite = Cell.cons(LayoutBlock.buildBannerNode(null, AppConfig.banner, true, false, tmp1.getText(), LayoutBlock.defaultPage), prochain);
                }
                MathNode expression1 = TreeCursorEdit.replaceBasic(kitchenSink, expression, ExpNode.replaceChildren(section, Cell.concatInPlace(tmpR, suite)));
                return new Cell(new Cell(expression1,LabelKeys.labelNothing,LabelKeys.labelNothing,MathLayoutBuilder.makeTextRow("suppr",""),CachedNumber.sharedNodeF2,LabelKeys.labelDelete));
            }
        }
        return null;
    }
    private static int findStepIndex(MathNode cours, int pas) {
        int i = 0;
        while (cours!=null) { 
            if (i > pas) { // partie droite uniquement à partir du pas suivant!
                if (i - pas > 40) { // recherche abandonnée au-delà de 40 pas
                   return -1;
                }
                MathNode courant = Cell.car(cours);
                MathNode leftPart = ExpNode.getFirstChild(courant);
                if (leftPart.getLeft() == LabelKeys.labelBlank && ExpNode.countChildren(courant)>1)
                    leftPart = ExpNode.getSecondChild(courant);
                String reponse = MathNode.toTrimmedString(leftPart);
                if (reponse.indexOf(AppConfig.bannerLeft)>=0 || reponse.indexOf(AppConfig.bannerRight)>=0) {return i; }
            }
            cours = Cell.cdr(cours); i++; 
        }
        return -1;
    }


    private void setWindowSize() {
        String[] nomChoix = new String[2]; String[] valChoix = new String[2]; 
        nomChoix[0] = "largeur";
        valChoix[0] = "800";
        nomChoix[1] = "hauteur";
        valChoix[1] = "400";
        if (!promptUser(context, AppConfig.describeSession(context.rootElement), nomChoix, valChoix, "")) {return;}
        context.context.resize(StringUtils.parseInt(valChoix[0]),StringUtils.parseInt(valChoix[1]));
    }

    /** Opère et construit une page résultat avec les alternatives de la calculatrice.
     */
    public static void showDevelopmentExamples(EditorBlock context) {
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
                MathNode.setAttribute(expr,CachedNumber.intern(ligne),LabelKeys.labelAlgLevelDyn); // variation de 0 à 3
                cours = expr5; proc = liste;
                while (proc!=null) {
                    proc2 = Cell.car(proc);
                    proc4 = Cell.car(cours);
                    proc3 = MathNode.getAttributeNode(proc2, LabelKeys.labelChoiceType);
                    proc3 = WidgetTemplates.wrapWidget(proc3);
                    expr3 = MathNode.getAttributeNode(proc3,LabelKeys.labelValue);
                    expr4 = CalcResolver.combineValues(expr,proc2); // valeur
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
                    if (proc3==null) {proc3=ExpNode.emptyNode();} else {proc3 = Cell.third(proc3);}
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
            table = Cell.append2(table,ExpNode.build(LabelKeys.labelMatrixLi,null,rangee,""));
            expr5 = Cell.cdr(expr5);
        }
        table = ExpNode.build(LabelKeys.labelTable,null,table,"");
        table = ExpNode.build(LabelKeys.labelParagraph, LayoutBlock.defaultPage, new Cell(table,LayoutBlock.space), "");
        MathNode vide = LayoutBlock.wrapTextParagraph(LayoutBlock.defaultPage, "");
        MathNode proc4 = StyleCodes.centerStyle(MathNode.parseParagraph(context, Translator.translate("exemples_dev_reduction"), true, false, "", LayoutBlock.defaultPage));
        proc4 = LayoutBlock.wrapSection(proc4, vide, LayoutBlock.defaultPage, false);
        table = LayoutBlock.wrapSection(table, LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(LayoutBlock.defaultPage, ""), proc4, LayoutBlock.defaultPage, true), LayoutBlock.defaultPage, true);
        MathNode proc3 = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(LayoutBlock.defaultPage, ""), table, LayoutBlock.defaultPage, true);
        context.context.openPreview(proc3, "", 900, 800);
    }
}
