package app.command;

import algebra.dynamic.rules.FunctionPlots;
import algebra.dynamic.rules.LimitCalculator;
import algebra.dynamic.rules.SolveurAlgebrique;
import algebra.dynamic.rules.StepGenerator;
import algebra.dynamic.rules.TableButtons;
import app.algebra.factor.GuardedEval;
import app.algebra.factor.ParamGenerator;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.TableauRules;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.editor.actions.DeleteOperations;
import app.editor.actions.MathInserter;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.exercise.TetrisQuizExporter;
import app.exercise.builder.ExerciseBuilder;
import app.layout.Cons;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.PropertyList;
import app.layout.Symbol;
import app.quiz.report.QuizReportBuilder;
import app.remote.ServerApi;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import java.util.Date;

public class CommandHandler {

	public EditorBlock moi;
	public String nomAction;
	public String nomCommande;
	public boolean cacheDonnees;
	public boolean cacheModeEtendu;
	public boolean cacheTableauInfoPasAJourAModif;
	public boolean cacheTableauStepPresent;
	public char statutTraitementCourant;
	public boolean cacheRepresentationARafraichir;
	public boolean estPremierChoix;
	public MathNode noeud;

	/*
	 * Dispatches the current action (nomAction) with its argument (nomCommande)
	 * and returns whether the display has to be refreshed.
	 */
	private boolean process(
			MathNode currentSelection,
			MathNode extraSelection,
			MathNode selectedTreeNode, Date commandTime) {

		try {
			StringUtils.reserved("traite " + nomAction);

			MathNode newBlock = null;
			boolean isModifiedAtHome = false;
			String actionType = "";

			// The processing type only feeds modeSelection in the non-modal branch; a zero or
			// negative value turns selection mode off.
			int typeTraitement = getTraitementMode(
					moi, nomAction, nomCommande, cacheTableauStepPresent, cacheTableauInfoPasAJourAModif, currentSelection,
					extraSelection, selectedTreeNode);

			boolean selectionActive = false;
			boolean modeSelection = false;

			// Modal windows take the selection state straight from the edit-zone test. They skip
			// the refresh check, the column reset and ajusteSelection, so for a modal mousemove
			// both selection flags stay false.
			if (moi.estModal()) {
				if (!nomAction.equals("mousemove")) {
					selectionActive = moi.estZoneEdition();
					moi.etatSelection = StringUtils.getFlagValueOrDefault(selectionActive);
					modeSelection = true;
				}
			}
			else {
				// Selection needs the select right, a positive processing type, and a window that
				// is not an info window.
				modeSelection = moi.droits.canSelect() && typeTraitement > 0 && ! moi.typeFenetre.equals("info");

				if (shouldRefresh()) {
					return false;
				}

				// the remembered column only survives vertical moves
				if (!nomAction.equals("mvt") || !(nomCommande.equals("haut") || nomCommande.equals("bas"))) {
					moi.colonneMemorisee = -10000;
				}

				if (!nomAction.equals("mousemove")) {
					moi.etatSelection = null;
				}

				// "fonction_" commands keep the raw selection mode and skip ajusteSelection.
				if (nomCommande.startsWith("fonction_")) {
					selectionActive = modeSelection;
				}
				else {
					selectionActive = moi.ajusteSelection(modeSelection);
				}
			}

			if (nomAction.equals("autrement")) {
				int numSousPartie = StringUtils.parseIntOrDefault(nomCommande, 0, -1);
				if (numSousPartie > -1) {
					return selectIndex(numSousPartie);
				}

				if (Cons.size(moi.alternatives) > 1) {
					AppConfig.modeAlternatives = true;
					cacheRepresentationARafraichir = true;
					return true;
				}
				return false;
			}

			// In alternatives mode a move picks another alternative instead of moving the cursor.
			// With an active table this happens only when its info was already stale at
			// modification time; without a table it always happens.
			if (AppConfig.modeAlternatives && nomAction.equals("mvt") && (cacheTableauInfoPasAJourAModif && TableauRules.tableauActif || ! TableauRules.tableauActif)) {
				moi.planche.choisitAlternative(nomCommande);
				return true;
			}

			// any other action leaves the alternatives mode
			if (AppConfig.modeAlternatives && ! nomAction.equals("autrement") && ! nomAction.equals("mousemove") && ! nomAction.equals("mouseup") && ! nomAction.equals("mousedrag")
					&& ! nomAction.equals("resize")
					&& ! nomAction.equals("scroll") && ! nomAction.equals("petitscroll") && ! nomAction.equals("rafraichir") && ! nomAction.equals("options")) {
				AppConfig.modeAlternatives = false;
				moi.alternatives = null;
			}

			if (nomAction.equals("changelangue")) {
				estPremierChoix = false;
				// The length test stops charAt from throwing on an empty argument, which goes to
				// execPanneau.
				if (nomCommande.equals("annuler") || nomCommande.length() >= 1 && Character.isDigit(nomCommande.charAt(0))) {
					return TranslationFiles.changeLanguage(moi, nomCommande);
				}
				else {
					return execPanneau(nomCommande);
				}
			}

			if (nomAction.equals("options")) {
				return applyOption(nomCommande);
			}

			// The generation counter is saved and zeroed for the whole command. Only mousemove and
			// a command that builds no block put the old value back. Every other path leaves it at
			// zero or at whatever its handler set.
			int oldNumGeneration = moi.numGeneration;
			moi.numGeneration = 0;

			// A double click that unexpands nothing is renamed to "mousedown", so every later
			// check and history record sees it as a press.
			if (nomAction.equals("doubleclic")) {
				boolean unexpandDone = ButtonHandler.handleDoubleClick(this);
				if (unexpandDone) {
					return true;
				}
				// otherwise handled as a simple click
				nomAction = "mousedown";
			}

			// Without selection mode, "undoredo" matches no later branch and ends in the
			// unknown-command log with a false result.
			if (nomAction.equals("undoredo")) {
				if (modeSelection) {
					return HistoryEntry.navigate(this, moi);
				}
			}

			if (nomAction.equals("mousemove")) {
				moi.numGeneration = oldNumGeneration;
				estPremierChoix = false;
				return ButtonHandler.handleMouseMove(this, selectionActive);
			}
			else if (nomAction.equals("mousedown") || nomAction.equals("mouseup")) {
				// In browser mode the first press in a window reloads the document once; the
				// window attribute records that this has been done.
				if (AppConfig.modeNavigateur && MathNode.getAttribute(moi.fenetre, "prem_refresh_done") == null) {
					MathNode.setAttribute(moi.fenetre, LabelKeys.labelTrue, "prem_refresh_done");
					reloadDocument();
				}
				// Only a release can modify the document here. That result skips the null and
				// non-list checks below, and isModifiedAtHome later suppresses the "choixaction"
				// signal.
				boolean isModifiedHome = nomAction.equals("mouseup");
				if (isModifiedHome) {
					newBlock = ButtonHandler.handleMouseUp(this, selectionActive);
					if (moi.estRetablie()) {
						return false;
					}
					isModifiedAtHome = true;
				}
				else {
					newBlock = ButtonHandler.handleMouseDown(this);
				}
				if (!isModifiedHome) {
					if (moi.choixEnAttente == LabelKeys.labelNothing && selectionActive) {
						cacheRepresentationARafraichir = true;
					}

					// After a press, a null result still asks for a refresh. A Symbol or
					// PropertyList result only shows its message, and any other non-list result
					// does nothing.
					if (newBlock == null) {
						return true; // pas de commande
					}
					else if ( ! (newBlock instanceof Cons)) {
						if (!(newBlock instanceof Symbol) && !(newBlock instanceof PropertyList)) {
							return false;
						}
						moi.planche.afficheMessage(MathNode.getAttributeNode(newBlock, (Object) LabelKeys.labelMessage), "");
						return false;
					}
				}
				if (!isModifiedHome || nomAction.equals("calculer_operateur")) {
					moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);

					// A non-empty list from a pointer action becomes an operator expression and
					// returns at once, bypassing the shared tail below.
					if (Cons.head(newBlock) != null) {
						if (nomAction.equals("calculer_operateur")) {
							openDocumentPanel(newBlock);
							return false;
						}
						buildExpression(moi, nomAction, newBlock, currentSelection, LabelKeys.labelOperator);
						AppConfig.signaleAction(true, "choixaction");
						return true;
					}
				}
			}
			else if (nomAction.equals("mousedrag")) {
				ButtonHandler.handleDrag(this);
				moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);
				cacheRepresentationARafraichir = true;
				return true;
			}
			else if (nomAction.equals("selectall")) {
				CursorMover.selectAll(this);
				return true;
			}
			else if (nomAction.equals("mvt")) {
				boolean succes = CursorMover.move(this);
				if (succes) {
					moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);
					moi.ajusteAffichage(false);
					statutTraitementCourant = 'C';
					cacheRepresentationARafraichir = true;
					return true;
				}
				return false;
			}
			else if (nomAction.equals("rafraichir")) {
				return reloadDocument();
			}
			else if (nomAction.equals("resize")) {
				estPremierChoix = false;
				Log.log("dim", "Action resize()");
				ScrollKeys.resize(this);
				// In browser mode, when gereRedimensionnement handles the resize, the board is not
				// refreshed or redrawn here.
				if (AppConfig.modeNavigateur && AppConfig.gereRedimensionnement(moi.fenetre)) {
					return true;
				}
				moi.planche.rafraichit(moi);
				moi.planche.redimensionne();
				moi.planche.affiche(moi);
				return true;
			}
			else if (nomAction.equals("scroll")) {
				estPremierChoix = false;
				ScrollKeys.scroll(this);
				return true;
			}
			else if (nomAction.equals("petitscroll")) {
				estPremierChoix = false;
				return false;
			}
			else if (nomAction.equals("reafficher")) {
				applyCommand(nomCommande);
				moi.planche.lance(this);
				return false;
			}
			else if (nomAction.equals("affiche")) {
				return writeString("", nomCommande, false, false);
			}
			else if (nomAction.equals("afficherPanneau")) {
				return redisplayPanel();
			}
			else if (nomAction.equals("ajoutpara")) {
				insertText(nomCommande, true);
				return true;
			}
			else if (nomAction.equals("exemples")) {
				showExamples(nomCommande);
				return true;
			}
			else if (nomAction.equals("message_accueil")) {
				if (nomCommande.equals("a_propos")) {
					refreshStatus(moi);
					return false;
				}
				HomePanel.refreshHome(moi, false, false);
				return false;
			}
			else if (nomAction.equals("writefile") || nomAction.startsWith("writefileAs")) {
				AppConfig.fontSize = nomAction.endsWith("Export") ? 0 : 11;
				return writeFile(nomCommande, nomAction.startsWith("writefileAs"));
			}
			else if (nomAction.equals("exporter")) {
				return writeFile(nomCommande, true);
			}
			else if (nomAction.equals("webwriteas")) {
				// The literal text "null" as argument ends the action without effect.
				if (nomCommande.equals("null")) {
					return false;
				}
				return confirmOverwrite(currentSelection, nomCommande);
			}
			else if (nomAction.equals("document")) {
				moi.planche.memoriseEtat();
				int idDoc = StringUtils.parseIntOrDefault(nomCommande, 0, 0);
				EditorBlock doc = moi.planche.getDocument(idDoc);
				if (doc == null) {
					Dialogs.showMessage(moi.fenetre, "Ce document n'existe pas");
					return false;
				}

				returnToDocument(doc, true);
				return false;
			}
			else if ((nomAction.equals("readstartfile") || nomAction.startsWith("readfile")) && moi.droits.canReadFile()) {
				return readFile();
			}
			else if (nomAction.startsWith("readfile")) {
				return false;
			}
			else if (nomAction.equals("editer") && moi.droits.canEdit()) {
				newBlock = buildWriteNode(moi);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("nouveau")) {
				if (nomCommande.equals("onglet")) {
					newDocument("write", true);
					return true;
				}
				newDocument("write", false);
				return true;
			}
			else if (nomAction.equals("readIoW")) {
				// nomCommande = key fichier, vide = abandon
				if (nomCommande.length() > 0) {
					return writeString("", nomCommande, false, false);
				}
				return false;
			}
			else if (nomAction.endsWith("_favoris")) {
				return handleFavorite();
			}
			else if (nomAction.equals("readURL-new")) {
				// supprimer ce qui suit le nom : "truc.XYZ "
				int index = nomCommande.indexOf(" ");
				if (index >= 0) {
					nomCommande = nomCommande.substring(0, index);
				}
				if (Explorer.loadUrl(moi, nomCommande, true, true) != null) {
					return true;
				}
				return false;
			}
			else if (nomAction.equals("readURL")) {
				StringBuffer contenu = ServerApi.readUrl(nomCommande);
				String htmlTags = "";
				// The response counts as an error when it begins with either marker; the length
				// tests keep substring from throwing on shorter content.
				String erreur = "µqError", erreurHTML = "&qw*8?+w=]#";
				String waitAnim = "erreur";
				waitAnim = Translator.translateText(moi.fenetre, waitAnim);
				int l1 = erreur.length(), l2 = erreurHTML.length();
				boolean isError = (contenu.length() >= l1 && contenu.substring(0, l1).equals(erreur)) ||
						(contenu.length() >= l2 && contenu.substring(0, l2).equals(erreurHTML));
				if ( ! isError && nomCommande.endsWith(".html")) {
					// an .html document must carry its data-eplw attributes
					if (contenu.indexOf("data-eplw=") < 0) isError = true;
					else {
						// The same text is converted twice. The true pass keeps the tags, applied
						// as metas after loading; the false pass gives the content itself.
						String contenuG = contenu.toString();
						htmlTags = ClipboardPaste.convertEpsilonTags(contenuG, true).toString();
						contenu = ClipboardPaste.convertEpsilonTags(contenuG, false);
					}
				}
				if (isError) {
					// While a document is being opened, read errors stay silent unless
					// afficheErreurs is set.
					if (moi.modeOuverture != 0 && ! moi.afficheErreurs) {
						return false;
					}
					Dialogs.showMessage(moi.fenetre, waitAnim);
					// With no document loaded yet, this handler moves to the previous document so
					// that moi is not left on an empty one.
					if (moi.document == null) {
						moi = moi.planche.documentPrecedent();
					}
					return false;
				}
				else {
					// The loading flag covers writeBuffer, meta application and the 'T' handling,
					// and is cleared only on the success path.
					AppConfig.chargementEnCours = AppConfig.deuxiemePasse();
					char typ = MathNode.detectEncodingType(contenu);
					boolean isWriteLoaded = writeBuffer("", contenu, true, false, typ, true, false);
					if (!isWriteLoaded) {
						leaveZone(false, false, new boolean[1]);
					}
					// Metas are applied after the content has been written, so they land on the
					// loaded document.
					if ( ! htmlTags.isEmpty()) {
						MetaHelper.applyMetaTags(moi, htmlTags);
					}
					if (typ == 'T') {
						TetrisQuizExporter.getMaxElements(moi);
					}
					AppConfig.chargementEnCours = false;

					return true;
				}
			}
			else if (nomAction.equals("tetris") || nomAction.equals("aplusix")) {
				// A "nouveau..." argument first opens a fresh document, aborts if that fails, then
				// zeroes the generation counter again before the exercise is built.
				if (nomCommande.startsWith("nouveau")) {
					if (newDocument("write", false) == null) {
						return false;
					}
					moi.numGeneration = 0;
				}
				newBlock = ExerciseBuilder.createExercise(moi, nomAction, nomCommande);
			}
			else if (nomAction.equals("expliquer")) {
				// Each table and mode flag passed here is the cached value ORed with the live one,
				// so either source can turn it on.
				newBlock = StepGenerator.buildExplainedStep(
						moi, currentSelection, moi.expressionCourante, moi.choixEnAttente, null, HistoryEntry.previous(moi),
						cacheTableauInfoPasAJourAModif || moi.tableauInfoPasAJour, cacheModeEtendu || moi.modeEtendu,
						cacheTableauStepPresent || moi.tableauStepPresent);
				moi.regleAppliquee = LabelKeys.labelNothing;
				moi.etapeEnCours = false;
				statutTraitementCourant = 'T';
				cacheRepresentationARafraichir = true;
				// When an explained step was built, the last history entry is undone before the
				// step goes through the shared tail.
				if (newBlock != null) {
					HistoryEntry.undo(moi);
				}
			}
			else if (nomAction.equals("imprimer")) {
				moi.planche.debutImpression();
				new PagePrinter(moi).printDocument();
				moi.planche.finImpression();
				statutTraitementCourant = 'T';
				return true;
			}
			else if (nomAction.equals("fermer")) {
				// The metas are read from the panel's document before returning, then attached to
				// the document that retourDocument yields.
				if (moi.typePanneau.equals("meta-save") || moi.typePanneau.equals("meta-doc")) {
					MathNode metas = MetaHelper.getMetaAndParamsOpt(moi.document, true);
					moi = moi.planche.retourDocument();
					moi.metas = metas;
					moi.titre = MetaHelper.getMetaText(metas, "titre");
					openPanel(moi);
				}
				else if (moi.typePanneau.equals("document")) {
					moi.planche.memoriseEtat();
					leaveZone(false, false, new boolean[1]);

					// The panel type is read again after leaveZone; if it is now the home panel,
					// home is refreshed and nothing else is done.
					if (moi.typePanneau.equals("accueil")) {
						HomePanel.refreshHome(moi, false, true);
						return false;
					}
				}
				else if (moi.typePanneau.equals("accueil")) {
					returnDocument(moi);
				}
				else if (moi.typePanneau.equals("traduction")) {
					boolean continuer = true;
					// A prompt appears only when the counter is 1 and the document differs from
					// the original. An answer of -1 or 1 keeps the panel open; any other answer
					// returns to the document.
					if (Translator.counter == 1 && moi.documentOriginal != moi.document) {
						continuer = false;
						int valeur = Dialogs.askThreeWay(moi.fenetre, "Save the translation first?");

						if (valeur == -1) {
							continuer = false;
						}
						else if (valeur == 1) {
							Dialogs.showMessage(moi.fenetre, "Use the 'translation' menu");
						}
						else //non
						{
							continuer = true;
						}
					}
					if (continuer) {
						returnDocument(moi);
					}
				}
				else {
					returnDocument(moi);
				}

			}
			else if (nomAction.equals("explorateur")) {
				if (AppConfig.accesBloque) {
					Dialogs.showMessage(moi.fenetre, AppConfig.messageAccesBloque);
				}
				else if (moi.typePanneau.equals("document")) {
					moi.planche.memoriseEtat();
					AppConfig.dossierExplorateur = AppConfig.dossierDocument;
					Explorer.openExplorer(moi);
				}
				else {
					Explorer.openExplorerAt(moi, nomCommande);
				}
				moi.planche.rafraichit(moi);
				moi.planche.affiche(moi);
				return false;
			}
			else if (nomAction.equals("entrer_url")) {
				moi.planche.saisirUrl();
				return true;
			}
			else if (nomAction.equals("chargerweb")) {
				Explorer.loadUrl(moi, nomCommande, false, true);
				return false;
			}
			else if (nomAction.equals("envoiMessageMail") && moi.droits.canSendMail()) {
				sendFeedback(moi, nomCommande);
				return false;
			}
			else if (nomAction.equals("annuleMessageMail") && moi.droits.canSendMail()) {
				endEdit(moi);
				return false;
			}
			else if (nomAction.equals("lanceUrl")) {
				LinkOpener.openLink(moi, nomCommande);
				return false;
			}
			else if (nomAction.equals("affichePanneauCourrier")) {
				showMailPanel(moi);
				return false;
			}
			else if (nomAction.startsWith("choix_connexion")) {
				if (AppConfig.accesBloque) {
					Dialogs.showMessage(moi.fenetre, AppConfig.messageAccesBloque);
					return false;
				}
				// The flags come from the action name: "choix_connexion_explorateur" sets only the
				// explorer flag, and a bare "choix_connexion" sets none.
				AppConfig.connexionExplorateur = nomAction.endsWith("explorateur");
				AppConfig.connexionAttributs = nomAction.equals("choix_connexion_attributs");
				AppConfig.connexionPassword = nomAction.equals("choix_connexion_password");
				connectSite(moi, nomCommande);
				return false;
			}
			else if (nomAction.equals("connexion")) {
				boolean estReussi = login(moi);
				statutTraitementCourant = 'T';
				if (moi.planche != null) {
					moi.planche.lance(this);
					moi.planche.rafraichit(moi);
					moi.planche.majConnexion(moi);
					moi.planche.repeint();
				}
				return estReussi;
			}
			else if (nomAction.equals("deconnexion")) {
				// demande confirmation sauf si l'acces est bloque
				if (AppConfig.accesBloque
						|| Dialogs.confirm(moi.fenetre,
								Translator.translateText(moi.fenetre, "vous_deconnecter")
						)) {
					resetCredentials();
				}
				return false;
			}
			else if (nomAction.equals("password_perdu") || nomAction.equals("creation_compte")) {
				LinkOpener.openLink(moi, nomAction);
				return false;
			}
			else if (nomAction.equals("afficheChoixPolices")) {
				flushPending(moi);
				return false;
			}
			else if (nomAction.equals("choixPolices")) {
				handleNothing(moi, nomCommande);
				return false;
			}
			else if (nomAction.equals("annuleChoixPolices")) {
				resetView(moi);
				return false;
			}
			else if (nomAction.equals("cachePanneauLien")) {
				releaseLock(moi);
				return false;
			}
			else if (nomAction.equals("repondremail")) {
				newBlock = buildWriteNode(moi);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("metCitation")) {
				newBlock = buildCitation(moi);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("importImage") && modeSelection) {
				newBlock = openFile();
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("resultat")) {
				// "score" and "reset" build no block, so the generation counter is restored below.
				if (!nomCommande.equals("score") && !nomCommande.equals("reset")) {
					newBlock = evaluateInput(nomCommande);
				}
			}
			else if (nomAction.equals("suppr")) {
				if (selectionActive) {
					newBlock = DeleteOperations.deleteSelection(
							moi, currentSelection, extraSelection, selectedTreeNode,
							nomCommande,
							cacheTableauInfoPasAJourAModif, cacheTableauStepPresent);

					actionType = "edition";
					cacheRepresentationARafraichir = true;
				}
			}
			else if (nomAction.equals("fonction")) {
				if ( ! selectionActive) {
					return false;
				}
				newBlock = FunctionPlots.buildFunction(
						moi, nomCommande, currentSelection, extraSelection, selectedTreeNode);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("test")) {
				if (nomCommande.equals("globale")) {
					testGlobalVariable();
					return false;
				}
				else if (nomCommande.equals("dimension")) {
					setWindowSize();
					return true;
				}
				if ( ! selectionActive) {
					return false;
				}

				newBlock = LimitCalculator.buildLimitsTab(
						moi, nomCommande, currentSelection, extraSelection, selectedTreeNode);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.startsWith("setColor") || nomAction.startsWith("setThickness")
					|| nomAction.startsWith("animerPour")) {
				newBlock = TracerController.applyStyle(moi, nomCommande);
			}
			else if (nomAction.startsWith("calculer")) {
				if ( ! selectionActive) {
					return false;
				}

				// The exact name "calculer" uses method 3; any longer name starting with it, such
				// as "calculer_operateur", uses method 2.
				int methode = (nomAction.equals("calculer")) ? 3 : 2;

				newBlock = SolveurAlgebrique.resoudreExpression(
						moi, currentSelection, moi.choixEnAttente, methode, StringUtils.parseIntOrDefault(nomCommande, 0, -1), true,
						null, new String[1]);
				moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);
				// A non-empty head means the solver produced a separate document, which is opened
				// in a panel instead of editing the selection.
				if (Cons.head(newBlock) != null) {
					openDocumentPanel(newBlock);
					return false;
				}
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("generer")) {
				newBlock = ParamGenerator.generateSubstitutions(moi, currentSelection);
			}
			else if (nomAction.equals("CtrlSeul")) {
				if (selectionActive) {
					newBlock = SelectionBuilder.buildSelection(moi, currentSelection, extraSelection, selectedTreeNode);
					cacheRepresentationARafraichir = true;
				}
			}
			else if (nomAction.equals("copiercoller")) {
				// hors de la fenetre principale, la copie pour e-mail porte sur le document principal
				if ( ! moi.typeFenetre.equals("principal") && nomCommande.startsWith("copierpouremail")) {
					currentSelection = moi.planche.documentPrincipal().document;
					extraSelection = LabelKeys.labelNothing;
					selectedTreeNode = null;
				}

				// In an info window the selection is split at breaks. During a calculation outside
				// raw mode it is narrowed to the enclosing calculation table and the tree node is
				// dropped.
				if (moi.typeFenetre.equals("info")) {
					currentSelection = LayoutBlock.splitAtBreaks(currentSelection);

					if (moi.estEnCalcul() && ! TableButtons.modeBrut) {
						MathNode memorisationOperation = ExprOps.findAncestor(currentSelection, LabelKeys.labelTableCalc, false);
						if (memorisationOperation != LabelKeys.labelNothing) {
							currentSelection = ExprOps.locate(memorisationOperation, currentSelection);
						}
						selectedTreeNode = null;
					}

					if (selectedTreeNode == LabelKeys.labelNothing) {
						selectedTreeNode = null;
					}
				}

				// A tree node that cannot be located inside the selection is reduced to
				// labelNothing before copying or pasting.
				if (selectedTreeNode != LabelKeys.labelNothing) {
					MathNode selectionIntersectee =
							ExprOps.locate(selectedTreeNode, currentSelection);
					if (selectionIntersectee == LabelKeys.labelError) {
						selectedTreeNode = LabelKeys.labelNothing;
					}
				}

				newBlock = copyOrPaste(
						nomCommande, currentSelection, extraSelection, selectedTreeNode, selectionActive);
				// copyOrPaste signals a direct result with the labelTrue and labelFalse nodes; any
				// other value is an edit block.
				if (newBlock == LabelKeys.labelTrue) {
					return true;
				}
				if (newBlock == LabelKeys.labelFalse) {
					return false;
				}
				actionType = "edition";

			}
			else if (nomAction.equals("rechercher")) {
				newBlock = executeCommand();
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("insere_mesures")) {
				newBlock = TableButtons.handleValueEntry(moi, nomCommande);
			}
			else if (nomAction.equals("insere")) {
				if (selectionActive) {
					// With no extra selection and no tree node, an insert only sets the status and
					// asks for a refresh.
					if (extraSelection == LabelKeys.labelNothing && selectedTreeNode == LabelKeys.labelNothing) {
						statutTraitementCourant = 'C';
						return true;
					}
					newBlock = MathInserter.insertText(
							moi, currentSelection, extraSelection, selectedTreeNode,
							nomCommande, cacheModeEtendu, cacheTableauInfoPasAJourAModif,
							cacheTableauStepPresent, cacheDonnees,
							0);

					// Text and math inserts clear the remembered last insertion.
					if (nomCommande.equals("texte") || nomCommande.equals("math")) {
						moi.derniereInsertion = LabelKeys.labelNothing;
					}

					if (newBlock != null) {
						actionType = "edition";

						// The result is wrapped into a one-element list so applyTransformOnFormula
						// gets a list; the later wrap then finds it already wrapped.
						if ( ! (Cons.value(newBlock) instanceof Cons)) {
							newBlock = new Cons(newBlock);
						}

						applyTransformOnFormula(newBlock);
					}
					cacheRepresentationARafraichir = true;
				}
			}
			else if (nomAction.equals("editer_meta")) {
				editMeta(moi, nomCommande);
				return true;
			}
			else if (nomAction.equals("editer_params")) {
				if (nomCommande.equals("exemples-dev")) {
					showDevelopmentExamples(moi);
					return true;
				}
				else if (ParamEditor.edit(moi, nomCommande)) {
					moi.planche.rafraichit(moi);
					moi.planche.majParametres(moi);

				}
				return true;
			}
			else if (nomAction.equals("supprimer_ou_garder")) {
				newBlock = buildDeleteStep(nomCommande, currentSelection, extraSelection, selectedTreeNode);
				statutTraitementCourant = 'T';
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("TableABoutons")) {
				newBlock = TableButtons.executeCommand(this, nomCommande, currentSelection, extraSelection, selectedTreeNode);
			}
			else if (nomAction.equals("TableEquiv")) {
				String actionCandidate = nomCommande;
				newBlock = GuardedEval.evaluateSafely(moi, actionCandidate, currentSelection, extraSelection, selectedTreeNode);

				statutTraitementCourant = 'T';
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("inserer_meta")) {
				newBlock = DeleteOperations.addHeaderMetadata(moi, currentSelection);
				cacheRepresentationARafraichir = true;
			}
			else if (nomAction.equals("edite")) {
				if (nomCommande.startsWith("changer_operateur")) {
					newBlock = TableOperatorRewriter.rewriteOperatorChange(
							moi, nomCommande, currentSelection, extraSelection, selectedTreeNode);
				}
				else if (nomCommande.equals("analyseReponse") && moi.droits.canAnalyse) {
					MathNode messgE = QuizReportBuilder.analyseAnswer(moi, currentSelection);

					moi.planche.afficheMessage(messgE, Translator.translateText(moi.fenetre, "analyseReponse"));
					return false;
				}
				else if (nomCommande.equals("nivComparaison")) {
					showExpression("Message_niveau_comp_", true);
					return false;
				}
				else if (nomCommande.equals("scoreExplication")) {
					showExpression("Message_score_", true);
					return false;
				}
				else if (selectionActive || nomCommande.startsWith("to_choix_")) {
					newBlock = DeleteOperations.editSelection(
							moi, currentSelection, extraSelection, selectedTreeNode,
							nomCommande, cacheTableauInfoPasAJourAModif, cacheTableauStepPresent);
					cacheRepresentationARafraichir = true;
				}
			}
			else {
				Log.logError("traite, commande inconnue :" + nomAction);
				return false;
			}

			// Whatever block reaches here goes through buildExpression. Its value part becomes
			// newBlock, and its branch part, if present, is applied to the tree.
			if (newBlock == null) {
				moi.numGeneration = oldNumGeneration;
			}
			else {
				if ( ! (Cons.value(newBlock) instanceof Cons)) {
					newBlock = new Cons(newBlock);
				}

				// for a translation, insertions, deletions and pastes are also recorded in the translation files
				if (moi.typePanneau.equals("traduction") &&
						(nomAction.equals("insere") || nomAction.equals("suppr") || nomAction.equals("copiercoller"))) {
					TranslationFiles.containsLanguage(moi, newBlock);
				}

				MathNode groupedEvent = buildExpression(moi, nomAction, newBlock, currentSelection, LabelKeys.labelExpression);

				if ( ! isModifiedAtHome) {
					String ensTotal = "choixaction-" + actionType;
					AppConfig.signaleAction(true, ensTotal);
				}
				newBlock = Cons.value(groupedEvent);

				MathNode treeBranchHint = Cons.branch(groupedEvent);

				if (treeBranchHint != null) {
					applyTree(moi, treeBranchHint);
					moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);
				}
				adjustLineEnds(moi);
				moi.derniereAction = HistoryEntry.recordAction(moi, nomAction);
			}

			// a single step asking for an explanation chains directly into "expliquer"
			if (Cons.size(newBlock) == 1 && MathNode.getAttributeNode(Cons.first(newBlock), (Object) LabelKeys.labelExplanation) != null) {
				// The nested handler runs "expliquer" on the same block. If it succeeds, the board
				// launches it and this call returns false; otherwise processing goes on.
				CommandHandler tBouExp = new CommandHandler(moi, "expliquer", "", buildFlags(), 0, 0);
				boolean aPPas = tBouExp.execute();

				if (aPPas) {
					statutTraitementCourant = 'T';
					cacheRepresentationARafraichir = true;
					moi.planche.lance(tBouExp);
					return false;
				}
			}

			// drop a pending choice that no longer lies in the document
			if (moi.choixEnAttente != LabelKeys.labelNothing) {
				MathNode eleCour = ExprOps.locate(Cons.head(moi.choixEnAttente), moi.document);
				// A pending choice is also dropped when it now points at a unary button.
				if (eleCour == LabelKeys.labelError || eleCour.kind() == LabelKeys.labelUnaryButton) {
					moi.choixEnAttente = LabelKeys.labelNothing;
				}
			}
			statutTraitementCourant = 'T';
			return true;

		} catch (Exception ex) {
			Log.logError("traite : " + ex.getMessage() + "commande :" + nomAction);
			ex.printStackTrace();
			moi.expressionCourante = LabelKeys.labelNothing;
			moi.choixEnAttente = LabelKeys.labelNothing;
			return false;
		}
	}
}
