/*
 * Builds a file-explorer panel and runs the commands its buttons send back. The panel shows either
 * the list of known locations (workspaces on a server) or the files of the open location's current
 * folder. State lives in static fields and in AppConfig. AppConfig.sessionData is the open
 * location, a list of site addresses, role, space info, user, location data and subfolder key at
 * index 5; AppConfig.configSettings lists all known locations; items and rootEntry hold the last
 * listed documents and their companion HTML pages. Display runs refreshView → listDirectory →
 * buildItemRowDirect / buildFileTable, while clicks arrive through dispatchCommand or
 * executeMenuCommand → executeCommand, which changes that state and then lists again through
 * showRoot or openParentFolder. openUrl and loadLocations add locations or open documents from a
 * URL or login data.
 */
package app.command;

import app.algebra.factor.PaletteMenu;
import app.algebra.factor.TracerController;
import app.calc.AppConfig;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.Negator;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.remote.ServerApi;
import app.text.DateUtils;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

import java.io.File;

public class Explorer {
	/**
	 * Compared by identity with the LabelKeys column labels; it stays null until the first
	 * listing, where listDirectory sets it to the title column before buildFileTable's own default
	 * could apply.
	 */
	private static MathNode sortColumn = null;
	/**
	 * Flipped by the sortBy branch of executeCommand when the active column is clicked again, and
	 * reset to true when another column is chosen.
	 */
	private static boolean sortAscending = true;
	/**
	 * Each entry has the layout built by buildFileEntries, with the checkbox state at index 8;
	 * buildFileTable rebuilds it only when asked to reload, so sorting and checking work on the
	 * same entries.
	 */
	private static MathNode items = null; //liste d'élements
	/**
	 * Filled by separateHtmlCompanions; findByBaseName searches it to add a browser button for a
	 * document and to delete a page together with its document.
	 */
	private static MathNode rootEntry = null; //pages html associées aux documents
	/**
	 * Set by startNavigation; the saveOver and saveNew branches write this block's content and
	 * update its hint, placeholder and status.
	 */
	public static EditorBlock context = null;//le bloc éditeur en mode écriture
	/**
	 * Passed unchanged to CommandHandler.writeContent; in write mode its "titre" meta also feeds
	 * the banner above the file table.
	 */
	private static MathNode sourceEntry = null;
	private static MathNode targetEntry = null;
	/**
	 * Path or mode given to startNavigation: "idem..." rewrites at once, "html" saves HTML pages,
	 * a "live..." value refuses saving, and other values choose the .eplw extension for new files.
	 */
	public static String currentPath = "";
	/** "idem" asks writeFile to log a change of the live folder. */
	public static String pathMode = "";
	/**
	 * Counts the checkboxes drawn during one listing; listDirectory adds the check-all and
	 * uncheck-all buttons only when it is above zero.
	 */
	private static int checkableCount;//nombre de cases à cocher affichées
	/**
	 * True when the session key is empty, that is when the open location shows its base folder;
	 * only then is the parent-folder button left out.
	 */
	private static boolean atRoot = true; //sommes-nous à la racine?
	/**
	 * Number of folder buttons drawn by the last buildPathLinks call, one for the base folder plus
	 * one per path segment.
	 */
	private static int depth = 0; //imbrication des répertoires
	private static String indexTemplateName = "index_template.html";
	/**
	 * Last iframe size the user gave; askIframeSize offers these as defaults and stores the new
	 * answers, so the next copy starts from them.
	 */
	private static int maxWidth = 500;
	private static int maxHeight = 320;
	/**
	 * Markers put into the iframe text by buildIframe and swapped for the chosen size in
	 * askIframeSize.
	 */
	private static String widthPlaceholder = "QWX500QWX";
	private static String heightPlaceholder = "QWX300QWX";
	/**
	 * isInList matches this only when the command part before its first '|' is empty, so a menu
	 * command such as "|x" skips the selection logic in executeOnLocations.
	 */
	private static String separator = "||";
	/**
	 * Each list brackets every name with '|' so isInList matches whole names only:
	 * "|taille_espace|" is found, "taille" alone is not.
	 */
	private static String spaceCommands = "|taille_espace|lister_partage|";
	private static String removeCommands = "|enlever_emplacement|";
	private static String sharingEditCommands = "|editer_espace|partager_read_avec|partager_write_avec|partager_sans|";
	private static String duplicateCommands = "|dupliquer_emplacement|";
	/**
	 * Union of all location commands; executeMenuCommand sends any of them to executeOnLocations
	 * even while a folder is shown, where the open location stands in for a missing selection.
	 */
	private static String spaceAdminCommands = spaceCommands + removeCommands
		+ sharingEditCommands + duplicateCommands;
	/**
	 * Commands that act on the current folder itself and so need no checked file; a
	 * "name|argument" form is split in executeOnFiles.
	 */
	private static String folderCommands = "|nouveau_repertoire|lister_emplacements"
		+ "|deposer_fichier|refaire_index|faire_galerie|recuperer_titre_rep|recuperer_titre_fic|";
	/**
	 * Commands that may act on several checked files at once; every other file command requires
	 * exactly one.
	 */
	private static String deleteCommands = "|supprimer_fichier|";
	
	//quand on travaille sur un espace
	private static boolean isSpaceMode() {
		// Reads the same flag that reload, startNavigation, showRoot and openParentFolder set;
		// true means the location list is shown instead of a folder.
		return AppConfig.isAutoComplete;
	}
	
	//quand on travaille sur un espace en lecture-écriture
	private static boolean isWriteMode() {
		// Set by startNavigation and cleared by reload and the "explorateur" command; in write
		// mode buttons save the editor's content instead of opening files.
		return AppConfig.isUpgradeNeeded;
	}

	/**
	 * Returns to read mode, shows the location list when no location is open, and otherwise
	 * relists the open location's folder.
	 */
	public static void reload(EditorBlock editor) {
		AppConfig.isUpgradeNeeded = false; //simple chargement, pas de mode écriture
		AppConfig.isAutoComplete = AppConfig.sessionData==null;
		//pas d'espace : on ne peut lister que les emplacements
		// Login sets the only location as the open one; its addresses are copied as "open" does.
		if (AppConfig.sessionData!=null) applyLocation();
		// refreshView switches from a document block to the explorer block, so reload can be
		// called from either.
		refreshView(editor);
	}

	/**
	 * Public entry that puts the explorer in write mode for the given editor, source and target.
	 */
	public static void navigate(EditorBlock editor, MathNode source, MathNode target, String path) {
		startNavigation(editor, source, target, path);
	}

	/**
	 * Stores the write target in the static fields that the later save branches of executeCommand
	 * read, then either writes directly or shows the explorer.
	 */
	private static void startNavigation(EditorBlock editor, MathNode source, MathNode target, String path) {
		context = editor;
		AppConfig.isUpgradeNeeded = true; //mode écriture
		sourceEntry = source;
		targetEntry = target;
		currentPath = path;
		// Shows the location list when no location is open, when AppConfig.isSessionFinished is
		// false, or when AppConfig.hasReachedTarget is true; otherwise the open location's folder
		// is listed.
		AppConfig.isAutoComplete = AppConfig.sessionData==null || !AppConfig.isSessionFinished() || AppConfig.hasReachedTarget();//si pas d'espace défini, il faut le lister
		// With an "idem" path and a complete form the content goes straight back to the same
		// place; a binary-document result is recorded as placeholder, entry and recent item, and
		// the explorer is never shown.
		if (path.startsWith("idem") && editor.isFormComplete()){//on réécrit directement sans afficher l'explorateur
			String s = StringUtils.removeParentRefs(CommandHandler.writeContent(context, false, 
				sourceEntry, targetEntry, editor.code, ""+editor.value+editor.hint, editor.name));
			if (AppConfig.isBinaryDocument(s)){
				context.placeholder = s;
				editor.context.putEntry(s, "");
				AppFiles.addRecentItem(editor, s, editor.argument);
			}
			return;
		}
		// A later "idem" call passes editor.code to writeContent, so storing the path here lets it
		// reuse the path chosen now.
		editor.code = path;
		refreshView(editor);
	}

	/**
	 * Relists the open location's current folder by leaving space mode; refreshView rebuilds the
	 * file list from the server.
	 */
	private static void openParentFolder(EditorBlock editor) {
		AppConfig.isAutoComplete = false; //supprime le filtre sur les emplacements
		refreshView(editor);
	}

	/**
	 * Closing the open location here makes listDirectory show the location list and makes later
	 * checks on sessionData see no location.
	 */
	private static void showRoot(EditorBlock editor) {
		AppConfig.isAutoComplete = true; //filtre sur les emplacements, vu que c'est la racine
		AppConfig.sessionData = null;
		refreshView(editor);
	}

	//critère de tri selon la colonne choisie et l'ordre de tri
	private static MathNode buildColumnHeader(MathNode column) {
		// Taken once from sortAscending, so every key in the returned criterion uses the same
		// direction.
		MathNode flag = StringUtils.getFlagValue(sortAscending);
		if (column == LabelKeys.labelLastName){//nom
			return new Cell(CachedNumber.plainStyle, 
				LabelKeys.sortField, 
				CachedNumber.emptyStyle, 
				flag);
		}
		else if (column == LabelKeys.labelType){//type
			// The type column sorts by the folderStyle key first, which buildFileEntries puts at
			// the head of folder entries, then by the empty-style key, so folders and files are
			// grouped.
			return new Cell(CachedNumber.plainStyle, 
				LabelKeys.sortField, 
				CachedNumber.folderStyle, 
				flag, 
				CachedNumber.emptyStyle,
				flag);
		}
		else if (column == LabelKeys.labelSize){//taille
			return new Cell(CachedNumber.plainStyle, 
				LabelKeys.sortField, 
				CachedNumber.sizeStyle, 
				flag, 
				CachedNumber.emptyStyle,
				LabelKeys.sortField);
		}
		else if (column == LabelKeys.labelDate){//date
			return new Cell(CachedNumber.plainStyle, 
					LabelKeys.sortField, 
					CachedNumber.dateStyle, 
					flag, 
					CachedNumber.emptyStyle,
					LabelKeys.sortField);
		}
		else if (column == LabelKeys.labelTitle){//titre
			return new Cell(CachedNumber.plainStyle, 
					LabelKeys.sortField, 
					CachedNumber.titleStyle, 
					flag, 
					CachedNumber.emptyStyle,
					LabelKeys.sortField);
		}
		return new Cell(CachedNumber.plainStyle, 
			LabelKeys.sortField, 
			CachedNumber.emptyStyle, 
			flag);
	}

	//rafraîchit l'affichage de l'explorateur
	public static void refreshView(EditorBlock editor) {
		// A call made from a document block is redirected to the block named "explorateur", so the
		// panel is never drawn into the document.
		if (editor.elementName.equals("document")){//depuis un document, on passe au bloc explorateur
			editor = editor.context.findBlock("explorateur");
		}
		editor.context.activate(editor);
		MouseDispatch.cancelPending(editor, 0);
		listDirectory(editor, true);
	}

	//////////////////////////////////////////////////////////////////////
	// Affichage du contenu de l'explorateur de fichiers
	//////////////////////////////////////////////////////////////////////

	//affiche selon l'élément courant :
	//   les fichiers d'un répertoire
	//   une liste d'emplacements
	public static void listDirectory(EditorBlock editor, boolean reloadFiles) {
		// Role of the open location, compared by identity with writeRole to decide whether the
		// write-mode banner and save button appear.
		MathNode element = Cell.second(AppConfig.sessionData);
		editor.context.invalidate();
		// The first listing sorts by title; buildFileTable's own default to the name column never
		// applies once this has run.
		if (sortColumn == null){
			sortColumn = LabelKeys.labelTitle;
		}
		try {
			int cboxWidth = 80;
			int textWidth = 200;
			int titleHeight = 65;
			Cell noBorderStyle = new Cell(cboxWidth, titleHeight);
			MathNode noBorderLink = TextBox.spacer(1, "");
			MathNode emptyCell = LayoutBlock.emptyParagraph(noBorderStyle, "");
			int firstColWidth = cboxWidth;
			// Column widths for the menu row; with cboxWidth 80 and textWidth 200 this gives
			// "%col-width:(5 80 80 200 80 40 );".
			String firstRowColWidths = "%col-width:(5 "+firstColWidth+" "+cboxWidth+" "+textWidth+" "+cboxWidth+" "+cboxWidth/2+" "+");";
			Cell noBorderRow = new Cell(800, titleHeight);
			MathNode editButtonLink = emptyCell;
			MathNode documentCell = LayoutBlock.wrapCell(HomePanel.openDocumentsButton("document", editor, ""), LayoutBlock.centerStyle);
			// The choose-a-location save button appears only while saving (write mode) from the
			// location list and when not synced; its command carries openLocation, which the save
			// branch answers with a prompt to pick a location.
			if(!AppConfig.isSynced && isWriteMode() && isSpaceMode()){
				editButtonLink = LayoutBlock.iconButton(HomePanel.saveIcon, 
					new Cell(LabelKeys.saveNew, LabelKeys.openLocation, LabelKeys.explorerAction, CachedNumber.plainStyle, Symbol.of(Translator.translate("choisir_emplacement"))), 
					"", 150, noBorderStyle);
			}
			MathNode refreshButtonLink = LayoutBlock.iconButton(HomePanel.refreshIcon, new Cell(LabelKeys.labelRefresh, null, LabelKeys.explorerAction, CachedNumber.plainStyle), "", 130, noBorderStyle);
			MathNode menuRow = FormulaParser.build(LabelKeys.labelMatrixLi, null, 
				new Cell(
					documentCell,
					emptyCell, 
					editButtonLink,
					emptyCell, 
					refreshButtonLink), "");
			MathNode tableRow = FormulaParser.build(Symbol.of("tableau00"), null, new Cell(menuRow), firstRowColWidths);
			MathNode emptyRow = FormulaParser.build(LabelKeys.labelParagraph, noBorderRow, new Cell(tableRow, noBorderLink), "");
			MathNode emptyTable = FormulaParser.build(LabelKeys.labelDocument, noBorderRow, new Cell(
				LayoutBlock.wrapNode(emptyRow, noBorderRow, false)), "");
			MathNode menuLinkRow = LayoutBlock.stack(LayoutBlock.banner(editor, UserInfo.title(AppConfig.userSettings), 1, -1, -1, 1), 
				emptyTable, noBorderRow, true);
			MathNode menuPanel = LayoutBlock.stack(LayoutBlock.topSpacer, menuLinkRow, noBorderRow, true);
			MathNode result;
			// When synced, the last-session panel replaces both the location list and the file
			// table.
			if (AppConfig.isSynced){
				result = HomePanel.buildLastSession(menuPanel);
			}
			else {
				if (isSpaceMode()){
					MathNode itemList = AppConfig.configSettings;
					MathNode allRows = new Cell(buildHeaderRow(noBorderStyle));
					// Walks every known location; in write mode only those whose role is writeRole
					// get a row, since only they can receive a save.
					while (itemList != null){
						MathNode item = Cell.car(itemList);
						if (!AppConfig.isUpgradeNeeded || Cell.second(item) == LabelKeys.writeRole){
						allRows = Cell.append2(allRows, buildItemRowDirect(editor, item, noBorderStyle, true));
						}
						itemList = Cell.cdr(itemList);
					}
					menuPanel = buildLinkWrapperRow(menuPanel, allRows, cboxWidth, textWidth, noBorderRow, noBorderLink);
				}
				else if (AppConfig.sessionData!=null) {//un emplacement est ouvert : on liste ses fichiers
					// An open location is shown as a one-row table of itself with navigation off,
					// which gives a back-to-list button instead of an open button.
					MathNode table = new Cell(buildHeaderRow(noBorderStyle), buildItemRowDirect(editor, AppConfig.sessionData, noBorderStyle, false));
					table = buildLinkWrapperRow(menuPanel, table, cboxWidth, textWidth, noBorderRow, noBorderLink);
					menuPanel = LayoutBlock.stack(LayoutBlock.emptyParagraph(noBorderRow, ""), table, noBorderRow, true);
					// In write mode inside a location the user can write to, a banner names the
					// document's title and path before the file table.
					if (isWriteMode() && element == LabelKeys.writeRole){//mode éditer, titre et site
						String profile = MetaHelper.getMetaText(sourceEntry, "titre");
						String path = LayoutBlock.modeText(editor.rootElement, currentPath, "modesource");
						MathNode itemRow = MetaHelper.highlight(StyleCodes.emphasis(MathNode.parseParagraph(null, 
							"   >>>>>   "+Translator.translate("web_write")+" : "+profile+" - "+path, true, true, "", noBorderRow)), 2);
						itemRow = LayoutBlock.stack(itemRow, menuPanel, noBorderRow, true);
						menuPanel = LayoutBlock.stack(LayoutBlock.spacer, itemRow, noBorderRow, true);
					}
					MathNode pathRow = buildPathLinks(editor, noBorderStyle, element);
					pathRow = LayoutBlock.stack(pathRow, menuPanel, noBorderRow, true);
					MathNode rows = new Cell(buildFileTable(editor, reloadFiles, noBorderLink, emptyCell), noBorderLink);
					rows = FormulaParser.build(LabelKeys.labelParagraph, noBorderRow, rows, "");
					menuPanel = LayoutBlock.stack(rows, pathRow, noBorderRow, true);
				}
				// Uses the count left by the row builders above, so the buttons appear only when
				// at least one checkbox was drawn.
				if (checkableCount>0){//on coche tous les éléments d'un coup
					MathNode checkAll = Negator.button(Translator.translate("tout_cocher"), 
						new Cell(Symbol.of("tout_cocher"), null, LabelKeys.directAction, CachedNumber.plainStyle), "", 110);
					MathNode uncheckAll = Negator.button(Translator.translate("tout_decocher"), 
						new Cell(Symbol.of("tout_decocher"), null, LabelKeys.directAction, CachedNumber.plainStyle), "", 110);
					MathNode checkRow = StyleCodes.centerOnly(FormulaParser.build(LabelKeys.labelParagraph, noBorderRow, 
						new Cell(checkAll, noBorderLink, uncheckAll, noBorderLink), ""));
					menuPanel = LayoutBlock.stack(checkRow, menuPanel, noBorderRow, true);
				}
				// The click hint and spacing are added only for the location list, where rows must
				// be opened to see files.
				if (isSpaceMode()){
					menuPanel = LayoutBlock.stack(LayoutBlock.spacer, menuPanel, noBorderRow, true);
					MathNode clickHint = LayoutBlock.banner(editor, Translator.translate("cliquer_ouvrir"), 1, 1, 130, 2);
					clickHint = StyleCodes.marginLeft(clickHint);//mettre une marge à gauche
					menuPanel = LayoutBlock.stack(clickHint, menuPanel, noBorderRow, true);
					menuPanel = LayoutBlock.stack(LayoutBlock.spacer, menuPanel, noBorderRow, true);
				}
				result = LayoutBlock.stack(emptyRow, menuPanel, noBorderRow, true);
			}
			
			// Shows the panel at 80% zoom; clearing lastUpdate and running "afficherPanneau" makes
			// the editor display the new tree.
			editor.current = StyleCodes.applyZoomToRange(result, null, -1, -1, 80);
			editor.lastUpdate = null;
			CommandHandler refresh = new CommandHandler(editor, "afficherPanneau", "", "", 0, 0);
			refresh.processCommand();
		}
		catch (Exception error){
			error.printStackTrace();
			Log.logError("listerRepertoire : " + error.getMessage());
			CommandHandler.openPanel(editor);
		}
		editor.context.layoutNow();
	}

	//chemin du répertoire courant, chaque niveau étant un lien
	private static MathNode buildPathLinks(EditorBlock editor, MathNode noBorderRow, MathNode element) {
		MathNode tree = null;
		String userDir = AppConfig.profileDirectory+AppConfig.getBasePath();
		String userName = AppConfig.getSessionKey();
		// The first button is labelled with the whole base address minus its trailing slash.
		String folderName = userDir.substring(0, userDir.length()-1);	
		atRoot = userName.equals("");
		MathNode arrowLink = TextBox.spacer(1, "");
		MathNode arrow = Negator.scaleNode(HomePanel.rightArrow, 100);
		MathNode openLabel = Symbol.of(Translator.translate("ouvrir"));
		depth = 0;
		// "*fin*" marks the end of the walk. The key must end with '/' at every segment: with base
		// ".../u/" and key "cours/chap1/", the buttons are ".../u" opening ".../u/", "cours"
		// opening ".../u/cours/", then "chap1" opening ".../u/cours/chap1/", and depth ends at 3.
		while (!userName.equals("*fin*")){
			MathNode folderLink = Negator.button(folderName, 
				new Cell(Symbol.of("ouvrirDir"), 
					Symbol.of(userDir), 
					LabelKeys.directAction, 
					CachedNumber.plainStyle,
					openLabel), "", 100);
			tree = Cell.appendPair(tree, folderLink, arrowLink);
			depth++;
			
			// The last folder gets no arrow after it; setting the sentinel ends the loop on the
			// next test.
			if (userName.equals("")){
				userName = "*fin*";
				continue;
			}
			tree = Cell.appendPair(tree, arrow, arrowLink);
			int slash = userName.indexOf("/");
			userDir = userDir+userName.substring(0, slash+1);
			folderName = userName.substring(0, slash);
			userName = userName.substring(slash+1);
		}
		// The parent button sends openItem with "..", which executeCommand turns into the parent
		// key.
		if (!atRoot){
			MathNode upLink = 
				Negator.button(HomePanel.upFolderIcon, 
					new Cell(LabelKeys.openItem, Symbol.of(".."), LabelKeys.explorerAction, CachedNumber.plainStyle, Symbol.of(Translator.translate("repertoireParent")))
				, "", 150);
			tree = Cell.appendPair(Cell.append2(tree, TextBox.spacer(5, "")), upLink, arrowLink);
		}
		// The save-here button appears only in write mode in a folder the user can write to.
		if (isWriteMode() && element == LabelKeys.writeRole){//mode éditer, dans le répertoire propriétaire
			MathNode saveButton = Negator.button(Translator.translate("enregistrer_nouveau_web_ici"), 
				new Cell(LabelKeys.saveNew, null, LabelKeys.saveAction, CachedNumber.folderStyle), "", 110);
			tree = Cell.appendPair(Cell.append2(tree, TextBox.spacer(5, "")), saveButton, arrowLink);
		}
		tree = FormulaParser.build(LabelKeys.labelParagraph, noBorderRow, tree, "");
		tree = StyleCodes.applyZoomToRange(tree, null, 0, 0, 110);
		return tree;
	}

	//tableau des emplacements
	private static MathNode buildLinkWrapperRow(MathNode menuPanel, MathNode itemRow, int cboxWidth, int clockWidth, MathNode noBorderStyle, MathNode noBorderLink) {
		String colWidths;
		if (AppConfig.isProxied){
			colWidths = "%col-width:(5 5 5 5 "+(3*clockWidth/2)+");";
		}
		else {
			colWidths = "%col-width:(5 5 5 5 5 "+(3*clockWidth/2)+");";
		}
		MathNode table = FormulaParser.build(Symbol.of("tableau0"), null, itemRow, colWidths);
		return LayoutBlock.stack(FormulaParser.build(LabelKeys.labelParagraph, noBorderStyle, new Cell(table, noBorderLink), ""), menuPanel, noBorderStyle, true);
	}

	/**
	 * Header row for the location table; its extra empty cell goes at the end when proxied or at
	 * index 4 otherwise, the same place buildItemRowDirect puts its open or back button, so
	 * headers stay above their columns.
	 */
	private static MathNode buildHeaderRow(MathNode noBorderStyle) {
		MathNode siteHeader = MathNode.parseParagraph(null, Translator.translate("site"), true, true, "", noBorderStyle);
		MathNode userHeader = MathNode.parseParagraph(null, Translator.translate("utilisateur")+" ("+Translator.translate("proprietaire")+")", true, true, "", noBorderStyle);
		MathNode statusHeader = MathNode.parseParagraph(null, Translator.translate("statut"), true, true, "", noBorderStyle);
		MathNode nameHeader = MathNode.parseParagraph(null, Translator.translate("workspace") + "    " + Translator.translate("repertoire"), true, true, "", noBorderStyle);
		MathNode typeHeader = MathNode.parseParagraph(null, Translator.translate("type"), true, true, "", noBorderStyle);
		MathNode sizeHeader = MathNode.parseParagraph(null, Translator.translate("taille"), true, true, "", noBorderStyle);
		MathNode emptyCell = LayoutBlock.emptyParagraph(noBorderStyle, "");
		Cell cells = new Cell(emptyCell, siteHeader, userHeader, statusHeader, nameHeader, typeHeader, sizeHeader);
		MathNode itemRow;
		if (AppConfig.isProxied){
			itemRow = Cell.append2(cells, emptyCell);
		}
		else {
			itemRow = Cell.insertAt(cells, 4, emptyCell);
		}
		itemRow = FormulaParser.build(LabelKeys.labelMatrixLi, null, itemRow, "");
		itemRow = StyleCodes.marginTop(itemRow);//mettre une marge en haut
		return itemRow;
	}

	//ligne du tableau pour un emplacement
	private static MathNode buildItemRowDirect(EditorBlock editor, MathNode element, MathNode noBorderStyle, boolean allowNavigation) {
		String siteName = MathNode.toTrimmedString(Cell.headOfHead(element));
		MathNode element2 = Cell.second(element);
		MathNode spaceNode = Cell.nth(element, 4);
		String privilege = MathNode.toPlainText(Cell.nth(spaceNode, 1));
		boolean isPublic = privilege.indexOf("public")>=0;
		// Location data index 6 counts writers; manageSharing keeps it at 1 or more, and a value
		// above 1 adds the shared tag to the role text.
		boolean hasMultipleAccess = Cell.intAt(spaceNode, 6)>1;
		String owner = MathNode.toTrimmedString(Cell.nth(spaceNode, 2));
		String sizeText = MathNode.toPlainText(Cell.nth(element, 5));
		MathNode folderNode = Cell.nth(element, 3);
		MathNode name = Cell.car(folderNode);
		MathNode name2 = null;
		String path = MathNode.toPlainText(Cell.second(folderNode));
		MathNode element3 = Cell.nth(element, 2);
		// When the space info's head differs from the user's head, the space info's second item is
		// added in parentheses after the path text.
		if (element3 instanceof Cell) {
			name2 = Cell.car(element3);
			if (name2 != name) {
				path = path + " (" + MathNode.toPlainText(Cell.second(element3)) + ")";
			}
		}
		else {
			Log.log("", "pas une liste : " + element3);
		}
		MathNode childNode;
		// Checkboxes are drawn only on the location list in read mode; an unset state is written
		// back as unchecked so tout_cocher, which changes only checked or unchecked items, can
		// reach it.
		if (isSpaceMode() && !isWriteMode()){//espace, en mode lecture : case à cocher
			MathNode isSelected; 
			MathNode labelIcon; 
			if (Cell.nth(element, 6) == LabelKeys.checked){
				isSelected = LabelKeys.checked;
				labelIcon = HomePanel.checkboxCheckedIcon;
			} 
			else {
				isSelected = LabelKeys.unchecked;
				labelIcon = HomePanel.checkboxEmptyIcon;
				Cell.setAt(element, 6, isSelected);
			}
			childNode = Negator.button(labelIcon, new Cell(isSelected, element, LabelKeys.explorerAction, CachedNumber.plainStyle), "", 130);
			checkableCount++;
		}
		else {
			childNode = null;
		}
		MathNode emptyCell = LayoutBlock.wrapCell(childNode, noBorderStyle);
		
		MathNode nameLabel = MathNode.parseParagraph(null, siteName, true, true, "", noBorderStyle);//site
		MathNode pathLabel = MathNode.parseParagraph(null, path, true, true, "", noBorderStyle);//chemin
		String userRole = "";
		// The writeRole shows owner when the space info's head is the same node as the user's
		// head, and editor otherwise; readRole or a public privilege shows reader, and any other
		// case translates the empty key.
		if (element2 == LabelKeys.writeRole) {//utilisateur (propriétaire)
			userRole = (name2==name) ? "proprietaire" : "redacteur";
		} 
		else if (element2 == LabelKeys.readRole || isPublic) {//public
			userRole = "lecteur";
		}
		MathNode userLabel = MathNode.parseParagraph(null, Translator.translate(userRole)+" ", true, true, "", noBorderStyle);//statut
		MathNode namLabel = LayoutBlock.wrapNode(StyleCodes.marginTop(
			MathNode.parseWrapped(null, 
				owner+"    "+sizeText, 
				true, true, "", 
				noBorderStyle)), 
			noBorderStyle, 
			false);//espace
		// The location data's item at index 5 is the title node that editSpace replaces after a
		// successful server update.
		MathNode namePanel = LayoutBlock.hbox(new Cell(namLabel, Cell.nth(spaceNode, 5)), noBorderStyle);
		String spaceRole = Translator.translateSplit(editor.rootElement, privilege, '-');
		if (hasMultipleAccess) {//partagé
			spaceRole = spaceRole + " " + Translator.translate("partage");
		}
		MathNode roleLabel = MathNode.parseParagraph(null, spaceRole, true, true, "", noBorderStyle);//rôle
		MathNode storageLabel;
		// Only writers see storage: "plein" is added when the space info's used amount (index 6)
		// reaches its limit (index 5), for example 5000 of 5000.
		if (element2 == LabelKeys.writeRole) {//utilisateur propriétaire : remplissage
			String pleineString = "";
			int remplissage = Cell.intAt(element3, 6);
			int sizeLimit = Cell.intAt(element3, 5);
			if (remplissage>=sizeLimit){
				pleineString = " " + Translator.translate("plein");
			}
			storageLabel = MathNode.parseParagraph(null, MathNode.toTrimmedString(Cell.nth(spaceNode, 4))+pleineString, true, true, "", noBorderStyle);
			
		} else {
			storageLabel = LayoutBlock.emptyParagraph(noBorderStyle, "");
		}
		MathNode displayElement;
		// On the location list, an open button is offered only for public spaces or when the user
		// has a role; inside a location the row instead offers a return to the location list.
		if (allowNavigation){//on veut afficher les fichiers de l'espace
			if (isPublic || element2!=null){//ouvrir
				displayElement = Negator.button(HomePanel.openIcon, 
					new Cell(LabelKeys.openLocation, element, LabelKeys.explorerAction, CachedNumber.plainStyle, Symbol.of(Translator.translate("ouvrir"))), "", 150);
			}
			else {
				displayElement = null;
			}
		}
		else {//revenir à la liste des emplacements
			displayElement = Negator.button(HomePanel.upFolderIcon, 
				new Cell(Symbol.of("lister_emplacements"), null, LabelKeys.explorerAction, CachedNumber.plainStyle, Symbol.of(Translator.translate("lister_emplacements"))), "", 150);
		}
		MathNode displayCell = LayoutBlock.wrapCell(displayElement, noBorderStyle) ;
		// Same seven cells as buildHeaderRow, with the open or back cell inserted at the same
		// position.
		Cell rowCells = new Cell(emptyCell, nameLabel, pathLabel, userLabel, namePanel, roleLabel, storageLabel);
		MathNode rowContent;
		if (AppConfig.isProxied){
			rowContent = Cell.append2(rowCells, displayCell);
		}
		else {
			rowContent = Cell.insertAt(rowCells, 4, displayCell);
		}
		MathNode rowWrapper = FormulaParser.build(LabelKeys.labelMatrixLi, null, rowContent, "");
		return rowWrapper;
	}

	//liste triée des fichiers d'un répertoire, séparée en (documents, pages html associées)
	public static MathNode loadFolder(EditorBlock editor, String path, MathNode cellSize) {
		MathNode entries = buildFileEntries(path, Cell.sortedSplit(editor, '|', ServerApi.listFilesAndDirs(path)), cellSize);
		return separateHtmlCompanions(Cell.sortIfNeeded(null, LabelKeys.fileOrder, buildColumnHeader(LabelKeys.labelLastName), entries));
	}

	//////////////////////////////////////////////////////////////////////
	// AFFICHAGE D'UN FICHIER
	//////////////////////////////////////////////////////////////////////

	public static MathNode buildFileTable(EditorBlock editor, boolean reloadFiles, MathNode spacer, MathNode filler) {
		editor.context.invalidate();
		if (sortColumn == null){
			sortColumn = LabelKeys.labelLastName;
		}
		int cellWidth = 100;
		int textWidth = 200;
		int cellHeight = 65;
		Cell cellSize = new Cell(cellWidth, cellHeight);
		Cell textSize = new Cell(textWidth, cellHeight);
		// Reset before rows are built, so only this listing's checkboxes count toward showing the
		// check-all buttons.
		checkableCount = 0;
		// Role of the open location, compared by identity with writeRole for overwrite buttons and
		// checkboxes.
		MathNode spaceRole = Cell.nth(AppConfig.sessionData, 1);
		MathNode nameTitle = buildColumnTitle("nom", LabelKeys.labelLastName, cellSize, spacer);
		MathNode typeTitle = buildColumnTitle("type", LabelKeys.labelType, cellSize, spacer);
		MathNode sizeTitle = buildColumnTitle("taille", LabelKeys.labelSize, cellSize, spacer);
		MathNode dateTitle = buildColumnTitle("date", LabelKeys.labelDate, cellSize, spacer);
		MathNode titleTitle = buildColumnTitle("titre", LabelKeys.labelTitle, cellSize, spacer);
		// Header cells; when not proxied the extra filler is inserted at index 2, otherwise
		// appended.
		Cell headerCells = new Cell(filler, nameTitle, titleTitle, typeTitle, sizeTitle, dateTitle, filler);
		MathNode headerRow;
		if (AppConfig.isProxied){
			headerRow = Cell.append2(headerCells, filler);
		}
		else {
			headerRow = Cell.insertAt(headerCells, 2, filler);
		}
		// Rows are consed in front and reversed at the end, so the header built here ends up
		// first.
		MathNode rows = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, headerRow, ""), null);
		// Without reload the previous items and rootEntry are reused, so sorting or toggling a
		// checkbox keeps the checkbox states stored in the entries.
		if (reloadFiles){
			MathNode folder = loadFolder(editor, "", textSize);
			items = Cell.car(folder);
			rootEntry = Cell.second(folder);
		}
		// Sorts by the chosen column and then moves index.html and gallery.html to the top
		// whatever the column.
		items = Cell.sortIfNeeded(null, LabelKeys.fileOrder, buildColumnHeader(sortColumn), items);
		items = putIndexFirst(items);
		boolean writeMode = isWriteMode();
		MathNode browserCommand = Symbol.of("ouvrirNavigateur");
		MathNode overwriteLabel = Symbol.of(Translator.translateText(editor.rootElement, "enrg_fichier_existant"));
		MathNode openLabel = Symbol.of(Translator.translate("ouvrir"));
		MathNode openFolderLabel = Symbol.of(Translator.translate("ouvrirRepertoire"));
		MathNode browserLabel = Symbol.of(Translator.translate("ouvrirNavigateur"));
		MathNode copyUrlLabel = Symbol.of(Translator.translate("copier_URL_presse_papier"));
		MathNode copyIframeLabel = Symbol.of(Translator.translate("copier_iframe_presse_papier"));
		String webModes = "|source|question|test|tetris|aplusix|eplw|";
		MathNode list = items;
		while (list != null){
			MathNode item = Cell.car(list);
			list = Cell.cdr(list);
			MathNode type = Cell.second(item);
			// The mode comes from the entry's type symbol; any "write..." type is treated like
			// "source".
			String mode = MathNode.toPlainText(type).toLowerCase();
			if (mode.startsWith("write")){
				mode = "source";
			}
			// Web documents are recognized by a whole-name match against the bracketed list, so
			// "test" matches but "tes" does not.
			boolean isWebDocument = webModes.indexOf("|"+mode+"|")>=0;
			MathNode nameNode = Cell.nth(item, 3);
			String fileName = MathNode.toPlainText(nameNode);
			String extension = StringUtils.getExtension(fileName);
			MathNode titleNode = LayoutBlock.titleOf(Cell.nth(item, 7));
			MathNode nameLabel = LayoutBlock.prefixWith(FileIcons.forName(fileName, titleNode.getText()), titleNode);
			// Overwrite buttons carry "name -|- title" as their argument, which the saveOver
			// branch passes on as the file name.
			MathNode nameAndTitle = Symbol.of(fileName+" -|- "+MathNode.toPlainText(Cell.nth(item, 6)));
			String size = MathNode.toPlainText(Cell.nth(item, 4)).trim();
			// A folder whose server size is "0" gets an uppercased empty tag after its label.
			if (type == CachedNumber.folderStyle && size.equals("0")){//répertoire vide
				nameLabel = LayoutBlock.withSuffix(TextBox.text("("+Translator.translate("vide").toUpperCase()+")", nameLabel.getText()), nameLabel);
			}
			boolean showDetails = true;
			MathNode openButton = null;
			MathNode browserButton = null;
			MathNode urlButton = null;
			MathNode iframeButton = null;
			// In read mode a non-folder entry whose base name matches a companion page gets a
			// button opening that page in the browser.
			if (!writeMode && type != CachedNumber.folderStyle){//page html associée au document
				MathNode page = findByBaseName(rootEntry, fileName);
				if (page != null){
					browserButton = LayoutBlock.iconButton(HomePanel.webBrowserIcon, new Cell(browserCommand, Cell.nth(page, 3), LabelKeys.explorerAction, CachedNumber.plainStyle, browserLabel), "", 160, cellSize);
				}
			}
			// Folders show the translated folder word as mode and always get an open button; the
			// trailing slash is dropped only from the displayed name.
			if (type == CachedNumber.folderStyle){
				mode = Translator.translate("repertoire");
				openButton = LayoutBlock.wrapNode(Negator.button(HomePanel.openIcon, new Cell(LabelKeys.openItem, nameNode, LabelKeys.explorerAction, CachedNumber.plainStyle, openFolderLabel), "", 150), cellSize, false);
				fileName = fileName.substring(0, fileName.length()-1);
			}
			else if (isWebDocument){
				String urlLabel;
				if (mode.equals("aplusix")){
					urlLabel = "URL Aplusix";
				}
				else if (mode.equals("tetris")){
					urlLabel = "URL TQuiz";
				}
				else {
					urlLabel = "URL EpsiWriter";
				}
				// In write mode a web document can be overwritten only by a writer and only when
				// not saving as HTML; with the "html" path its mode is emptied so its row is not
				// shown.
				if (writeMode){
					if (currentPath.equals("html")){
						mode = "";
					}
					else if (spaceRole == LabelKeys.writeRole){
						openButton = LayoutBlock.iconButton(HomePanel.saveIcon, new Cell(LabelKeys.saveOver, nameAndTitle, LabelKeys.explorerAction, CachedNumber.plainStyle, overwriteLabel), "", 140, cellSize);
					}
				}
				else {
					openButton = LayoutBlock.iconButton(HomePanel.openIcon, new Cell(LabelKeys.openItem, nameNode, LabelKeys.explorerAction, CachedNumber.plainStyle, openLabel), "", 76, cellSize);
					// The application letter passed to CommandHandler.buildUrl is 'T' or 'A' for
					// two of the modes and 'E' for the rest; only the 'T' mode also gets an iframe
					// button.
					char application = 'E';
					if (mode.equals("tetris")){
						application = 'T';
					}
					else if (mode.equals("aplusix")){
						application = 'A';
					}
					String url = CommandHandler.buildUrl(application, "", MathNode.toPlainText(nameNode), null, "");
					urlButton = LayoutBlock.textButton(urlLabel, new Cell(Symbol.of("URL"), Symbol.of(url), LabelKeys.directAction, CachedNumber.plainStyle, copyUrlLabel), "", 100, cellSize);
					if (mode.equals("tetris")){
						String iframe = buildIframe(url);
						iframeButton = LayoutBlock.textButton("iframe TQuiz", new Cell(Symbol.of("iframe"), Symbol.of(iframe), LabelKeys.directAction, CachedNumber.plainStyle, copyIframeLabel), 
							"", 100, cellSize);
					}
				}
			}
			else if (type == LabelKeys.htmlFile){
				// In write mode only plain HTML pages in the "html" path can be overwritten;
				// index.html, gallery.html and every page in other paths are hidden by an empty
				// mode.
				if (writeMode){
					if (!fileName.equalsIgnoreCase("index.html") && !fileName.equalsIgnoreCase("gallery.html") && currentPath.equals("html")){
						mode = "html";
						openButton = LayoutBlock.iconButton(HomePanel.saveIcon, new Cell(LabelKeys.saveOver, nameAndTitle, LabelKeys.explorerAction, CachedNumber.plainStyle, overwriteLabel), "", 140, cellSize);
					}
					else {
						mode = "";
					}
				}
				else {
					// In read mode index.html and gallery.html get no open button, only the
					// browser and URL buttons.
					if (fileName.equalsIgnoreCase("index.html")){
						mode = "index";
					}
					else if (fileName.equalsIgnoreCase("gallery.html")){
						mode = "gallery";
					}
					else {
						mode = "html";
						openButton = LayoutBlock.iconButton(HomePanel.openIcon, new Cell(LabelKeys.openItem, nameNode, LabelKeys.explorerAction, CachedNumber.plainStyle, openLabel), "", 76, cellSize);
					}
					browserButton = LayoutBlock.iconButton(HomePanel.webBrowserIcon, new Cell(browserCommand, nameNode, LabelKeys.explorerAction, CachedNumber.plainStyle, browserLabel), "", 160, cellSize);
					// The copied URL is the profile path followed by the file name.
					String url = AppConfig.getProfilePath()+MathNode.toPlainText(nameNode);
					urlButton = LayoutBlock.textButton("URL", new Cell(Symbol.of("URL"), Symbol.of(url), LabelKeys.directAction, CachedNumber.plainStyle, copyUrlLabel), "", 100, cellSize);
				}
			}
			else {
				// Any other file is shown with its extension as mode and opens in the browser, in
				// read mode only.
				mode = extension;
				if (!writeMode){
					openButton = LayoutBlock.iconButton(HomePanel.webBrowserIcon, new Cell(browserCommand, nameNode, LabelKeys.explorerAction, CachedNumber.plainStyle, browserLabel), "", 160, cellSize);
				}
			}
			// Missing buttons become empty paragraphs so every row has the same number of cells as
			// the others.
			if (openButton == null){
				openButton = LayoutBlock.emptyParagraph(cellSize, "");
			}
			if (browserButton == null){
				browserButton = LayoutBlock.emptyParagraph(cellSize, "");
			}
			if (urlButton == null){
				urlButton = LayoutBlock.emptyParagraph(cellSize, "");
			}
			if (iframeButton == null){
				iframeButton = LayoutBlock.emptyParagraph(cellSize, "");
			}
			MathNode sizeLabel;
			MathNode dateLabel;
			MathNode visibilityLabel;
			if (showDetails){
				sizeLabel = MathNode.parseParagraph(null, size, true, true, "", cellSize);
				dateLabel = MathNode.parseParagraph(null, MathNode.toText(Cell.nth(item, 5), '0', false), true, true, "", cellSize);
				// Folders, index.html and gallery.html show no visibility; status "0" is private,
				// "2" is open source, and any other value, empty included, is public.
				if (type != CachedNumber.folderStyle && !mode.equals("index") && !mode.equals("gallery")){
					String status = MathNode.toPlainText(Cell.nth(item, 9));
					String visibility;
					if (status.equals("0")){
						visibility = Translator.translate("private");
					}
					else if (status.equals("2")){
						visibility = "Open source";
					}
					else {
						visibility = Translator.translate("public");
					}
					visibilityLabel = MathNode.parseParagraph(null, visibility, true, true, "", cellSize);
				}
				else {
					visibilityLabel = filler;
				}
			}
			else {
				sizeLabel = filler;
				dateLabel = filler;
				visibilityLabel = filler;
			}
			// An empty mode means the entry cannot be used in the current mode, and it gets no row
			// at all.
			if (!mode.isEmpty()){
				MathNode fileLabel = MathNode.parseParagraph(null, fileName, true, true, "", cellSize);
				MathNode modeLabel = MathNode.parseParagraph(null, getModeName(editor.rootElement, mode, true), true, true, "", cellSize);
				MathNode checkbox = null;
				// Read-mode checkboxes appear only for writers and never for index.html; an unset
				// state at index 8 is written back as unchecked so the check-all commands can
				// reach it.
				if (!writeMode && spaceRole == LabelKeys.writeRole && !fileName.equalsIgnoreCase("index.html")){
					MathNode isSelected;
					MathNode labelIcon;
					if (Cell.nth(item, 8) == LabelKeys.checked){
						isSelected = LabelKeys.checked;
						labelIcon = HomePanel.checkboxCheckedIcon;
					}
					else {
						isSelected = LabelKeys.unchecked;
						labelIcon = HomePanel.checkboxEmptyIcon;
						Cell.setAt(item, 8, isSelected);
					}
					checkbox = Negator.button(labelIcon, new Cell(isSelected, item, LabelKeys.explorerAction, CachedNumber.plainStyle), "", 120);
					checkableCount++;
				}
				MathNode checkboxCell = LayoutBlock.wrapCell(checkbox, cellSize);
				MathNode clippedName = LayoutBlock.clip(nameLabel);
				Cell rowCells = new Cell(checkboxCell, fileLabel, clippedName, modeLabel, sizeLabel, dateLabel, visibilityLabel);
				MathNode rowContent;
				if (AppConfig.isProxied){
					rowContent = Cell.appendPair(Cell.appendPair(rowCells, openButton, browserButton), urlButton, iframeButton);
				}
				else {
					// Without a proxy, the open, browser, URL and iframe cells are inserted at
					// indexes 2 to 5, right after the file name and before the title; with a proxy
					// they are appended.
					rowContent = Cell.insertAt(Cell.insertAt(Cell.insertAt(Cell.insertAt(rowCells, 2, openButton), 3, browserButton), 4, urlButton), 5, iframeButton);
				}
				rows = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, rowContent, ""), rows);
			}
		}
		String colWidths;
		if (AppConfig.isProxied){
			colWidths = "%col-width:(5 5 "+(3*textWidth/2)+");";
		}
		else {
			colWidths = "%col-width:(5 5 5 5 "+(3*textWidth/2)+");";
		}
		// With textWidth 200 the last column is 300 wide.
		return FormulaParser.build(Symbol.of("tableau0"), null, Cell.reverse(rows), colWidths);
	}

	//demande la taille de l'iframe et remplace les marqueurs de taille
	private static String askIframeSize(EditorBlock editor, String iframe) {
		String[] labels = {Translator.translateText(editor.rootElement, "largeur"), Translator.translateText(editor.rootElement, "hauteur")};
		String[] values = {""+maxWidth, ""+maxHeight};
		if (!CommandHandler.promptUser(editor, AppConfig.getAppName(editor.rootElement), labels, values, "")){
			return null;
		}
		// The previous size is passed as parseIntOrDefault's last argument.
		maxWidth = StringUtils.parseIntOrDefault(values[0], 0, maxWidth);
		maxHeight = StringUtils.parseIntOrDefault(values[1], 0, maxHeight);
		return StringUtils.replaceAll(StringUtils.replaceAll(iframe, widthPlaceholder, ""+maxWidth), heightPlaceholder, 
			""+maxHeight);
	}

	/**
	 * Each size marker appears twice, once in the attribute and once in the URL query, so
	 * askIframeSize's replaceAll sets both.
	 */
	private static String buildIframe(String url) {
		return "<iframe id=\"frame_tetris\" width=\""+widthPlaceholder+"px\" height=\""+heightPlaceholder
			+"px\" "+"\nsrc=\""+url+"&width="+widthPlaceholder+"&height="
			+heightPlaceholder+"\" "+"\nallowfullscreen=\"true\" scrolling=\"no\"></iframe>";
	}

	/**
	 * Turns a mode into a column label: "write..." becomes "document" first, then "index" and
	 * three other modes return fixed names, and when translation is asked the "mode"+mode key is
	 * looked up, falling back to translating the mode itself.
	 */
	public static String getModeName(MathNode root, String mode, boolean translate) {
		if (mode.startsWith("write")){
			mode = "document";
		}
		if (mode.equals("index")){
			return mode;
		}
		if (mode.equals("html")){
			return "HTML";
		}
		if (mode.equals("tetris")){
			return "TQuiz";
		}
		if (mode.equals("aplusix")){
			return "Aplusix";
		}
		if (!translate){
			return mode;
		}
		// For mode "eplw" this looks up "modeeplw"; an empty result means the key is unknown.
		String name = Translator.lookupText(root, "mode"+mode);
		if (name.isEmpty()){
			return Translator.translate(mode);
		}
		return name;
	}

	/**
	 * Returns the first entry whose third item, with its known extension stripped, equals the
	 * given name stripped the same way, or null when none matches or the list is empty.
	 */
	public static MathNode findByBaseName(MathNode list, String name) {
		String baseName = StringUtils.stripKnownExtension(name);
		for (; list != null; list = Cell.cdr(list)){
			MathNode item = Cell.car(list);
			if (StringUtils.stripKnownExtension(MathNode.toPlainText(Cell.third(item))).equals(baseName)){
				return item;
			}
		}
		return null;
	}

	//index.html puis gallery.html en tête de liste
	private static MathNode putIndexFirst(MathNode list) {
		MathNode others = null;
		MathNode index = null;
		MathNode gallery = null;
		for (; list != null; list = Cell.cdr(list)){
			MathNode item = Cell.car(list);
			if (MathNode.toPlainText(Cell.third(item)).equals("index.html")){
				index = item;
			}
			else if (MathNode.toPlainText(Cell.third(item)).equals("gallery.html")){
				gallery = item;
			}
			else {
				others = Cell.cons(item, others);
			}
		}
		MathNode result = Cell.reverse(others);
		if (gallery != null){
			result = Cell.cons(gallery, result);
		}
		if (index != null){
			result = Cell.cons(index, result);
		}
		return result;
	}

	//sépare les pages html qui ont le même nom qu'un autre fichier
	private static MathNode separateHtmlCompanions(MathNode list) {
		MathNode documents = null;
		MathNode pages = null;
		MathNode current = null;
		MathNode next = null;
		while (list != null){
			if (current == null){
				current = Cell.car(list);
				list = Cell.cdr(list);
			}
			// A lone remaining entry ends the walk. For "cours.eplw", "cours.html", "notes.txt":
			// the first pair moves "cours.html" to pages and "cours.eplw" to documents, then
			// "notes.txt" is alone and is added, giving documents ("notes.txt", "cours.eplw") and
			// pages ("cours.html").
			if (next == null && list == null){
				MathNode remaining = Cell.cons(current, documents);
				return new Cell(remaining, pages);
			}
			if (next == null){
				next = Cell.car(list);
				list = Cell.cdr(list);
			}
			String currentName = MathNode.toPlainText(Cell.third(current));
			String nextName = MathNode.toPlainText(Cell.third(next));
			if (StringUtils.stripKnownExtension(currentName).equals(StringUtils.stripKnownExtension(nextName))){
				// If current is not HTML, the pair is split only when next is HTML; two non-HTML
				// files with the same base both stay documents.
				if (!currentName.endsWith("htm") && !currentName.endsWith("html")){
					if (nextName.endsWith("htm") || nextName.endsWith("html")){
						pages = Cell.cons(next, pages);
						next = null;
						documents = Cell.cons(current, documents);
						current = null;
					}
				}
				else {
					pages = Cell.cons(current, pages);
					current = null;
					documents = Cell.cons(next, documents);
					next = null;
				}
			}
			if (current != null && next != null){
				documents = Cell.cons(current, documents);
				current = next;
				next = null;
				// When the list is exhausted after sliding, the new current is added now, because
				// the loop ends before it could be handled.
				if (list == null){
					documents = Cell.cons(current, documents);
				}
			}
		}
		return new Cell(documents, pages);
	}

	/**
	 * Looks up a file's title in items for confirmation messages: unknown names and empty titles
	 * give the name, withName prefixes "name -|- ", and the text is cut only when longer than
	 * maxLength+2; with 100, a 102-character title is kept whole and a 103-character one becomes
	 * its first 100 characters plus "...".
	 */
	private static String getTitle(String name, boolean withName, int maxLength) {
		for (MathNode list = items; list != null; list = Cell.cdr(list)){
			MathNode item = Cell.car(list);
			if (MathNode.toPlainText(Cell.third(item)).equals(name)){
				String title = MathNode.toPlainText(Cell.nth(item, 6)).trim();
				if (title.isEmpty()){
					return name;
				}
				if (withName){
					title = name+" -|- "+title;
				}
				if (title.length() <= maxLength+2){
					return title;
				}
				return title.substring(0, maxLength)+"...";
			}
		}
		return name;
	}

	//titre de colonne avec son bouton de tri
	private static MathNode buildColumnTitle(String key, MathNode column, MathNode size, MathNode spacer) {
		Cell sortButton = null;
		if (column != null){
			MathNode icon;
			MathNode action;
			if (column != sortColumn){
				icon = HomePanel.sortIcon;
				action = LabelKeys.sortAction;
			}
			else if (sortAscending){
				icon = HomePanel.upTriangleIcon;
				action = LabelKeys.activeSortAction;
			}
			else {
				icon = HomePanel.downTriangleIcon;
				action = LabelKeys.activeSortAction;
			}
			MathNode button = Negator.button(icon, new Cell(LabelKeys.sortBy, column, action, CachedNumber.folderStyle, Symbol.of(Translator.translate("trier_selon_colon"))), 
				"", 120);
			sortButton = new Cell(button, spacer);
		}
		MathNode title = StyleCodes.marginTop(TextBox.text(Translator.translate(key), ""));
		return LayoutBlock.wrapNode(FormulaParser.build(LabelKeys.labelParagraph, size, Cell.appendPair(sortButton, title, spacer), ""), size, false);
	}

	//entrée de fichier : (clé, (type, nom en minuscules, nom, taille, date, titre, noeud titre, case à cocher, statut))
	public static MathNode buildFileEntries(String path, MathNode names, MathNode cellSize) {
		MathNode entries = null;
		for (; names != null; names = Cell.cdr(names)){
			String fileName = MathNode.toText(Cell.car(names), '0', false);
			// Empty names and names starting with '_' are skipped; supprimer_fichier deletes a "_"
			// + name + "/" folder along with each file.
			if (!fileName.equals("") && !fileName.startsWith("_")){
				String lowerName = fileName.toLowerCase();
				MathNode sortKey = CachedNumber.emptyStyle;
				MathNode type;
				// Folders end with '/', take the folder key as their sort key so the type column
				// groups them, and lose the slash in their lowercase name.
				if (fileName.endsWith("/")){
					type = CachedNumber.folderStyle;
					sortKey = CachedNumber.folderStyle;
					lowerName = lowerName.substring(0, lowerName.length()-1);
				}
				else if (!lowerName.endsWith(".html") && !lowerName.endsWith(".htm")){
					if (lowerName.endsWith(".eplw")){
						type = LabelKeys.labelEplw;
					}
					else {
						type = LabelKeys.otherFile;
					}
				}
				else {
					type = LabelKeys.htmlFile;
				}
				String info = ServerApi.getFileInfo(path, fileName);
				MathNode titleNode = MathNode.parseString(null, MetaHelper.extractBetweenMarkers(info, "titre"), true, "", cellSize);
				String title = FormulaParser.toTextWithMode(titleNode, 'V').trim();
				String application = MetaHelper.extractBetweenMarkers(info, "appli").toLowerCase().trim();
				// An .eplw file whose info names an application takes that application's symbol as
				// type, which buildFileTable then uses as its mode.
				if (type == LabelKeys.labelEplw && !application.isEmpty()){
					type = Symbol.of(application);
				}
				// An empty title is stored as one space.
				if (title.equals("")){
					title = " ";
				}
				String size = MetaHelper.extractBetweenMarkers(info, "taille");
				String date = MetaHelper.extractBetweenMarkers(info, "date");
				String status = MetaHelper.extractBetweenMarkers(info, "statut");
				entries = Cell.cons(Cell.cons(sortKey, new Cell(type, Symbol.of(lowerName), Symbol.of(fileName), Symbol.of(size), Symbol.of(date), Symbol.of(title), titleNode, null, Symbol.of(status))), entries);
			}
		}
		return entries;
	}

	/**
	 * Routes a menu command: empty commands are ignored, file commands go to executeOnFiles when a
	 * folder is shown, and location commands go to executeOnLocations even then.
	 */
	public static void executeMenuCommand(EditorBlock editor, String command) {
		if (!command.isEmpty()){
			if (!isSpaceMode() && !isInList(command, spaceAdminCommands)){
				executeOnFiles(editor, command);
			}
			else {
				executeOnLocations(editor, command);
			}
		}
	}

	//la commande (sans son argument après '|') fait-elle partie de la liste ?
	private static boolean isInList(String command, String list) {
		int bar = command.indexOf('|');
		if (bar >= 0){
			command = command.substring(0, bar);
		}
		if (list.indexOf("|"+command+"|") >= 0){
			return true;
		}
		return false;
	}

	/**
	 * Runs a location command on the selected locations, one call per location, after the guards
	 * below; commands whose name part is empty go straight to executeCommand with no argument.
	 */
	private static void executeOnLocations(EditorBlock editor, String command) {
		if (!isInList(command, separator)){
			// Every command needs exactly one selected location except the remove command, which
			// accepts several.
			MathNode selection = selectedLocations(editor, !isInList(command, removeCommands));
			// Removing is refused while only one location is known, so the list never becomes
			// empty this way.
			if (command.equals("enlever_emplacement") && Cell.length(AppConfig.configSettings) == 1){
				return;
			}
			// The selection is taken before the checkboxes are cleared; clearLocationSelection
			// also closes the open location through showRoot.
			if (isInList(command, duplicateCommands)){
				clearLocationSelection(editor);
			}
			int refused = 0;
			for (; selection != null; selection = Cell.cdr(selection)){
				MathNode location = Cell.car(selection);
				MathNode owner = Cell.car(Cell.nth(location, 4));
				MathNode user = Cell.car(Cell.nth(location, 3));
				// Sharing changes are allowed only when the location data's owner is the same node
				// as the user and the role is writeRole; the others are counted and reported
				// together, with the count shown when more than one.
				if (isInList(command, sharingEditCommands) && (owner != user || Cell.second(location) != LabelKeys.writeRole)){
					refused++;
				}
				else {
					executeCommand(editor, null, Symbol.of(command), location);
				}
			}
			if (refused > 0){
				String message = Translator.translate("etre_proprietaire");
				if (refused > 1){
					message = message+" ("+refused+")";
				}
				Dialogs.show(editor.rootElement, message);
			}
			return;
		}
		executeCommand(editor, null, Symbol.of(command), null);
	}

	/**
	 * Runs a file command: commands other than folder commands act on the checked files, one call
	 * each with the file name at index 3, after the checkboxes are cleared and the folder
	 * relisted.
	 */
	private static void executeOnFiles(EditorBlock editor, String command) {
		editor.context.layoutNow();
		if (!isInList(command, folderCommands)){
			// Only the delete command accepts several files; a null selection means the user has
			// already been told.
			MathNode selection = selectedFiles(editor, !isInList(command, deleteCommands));
			if (selection == null){
				return;
			}
			clearFileSelection(editor);
			for (; selection != null; selection = Cell.cdr(selection)){
				executeCommand(editor, null, Symbol.of(command), Cell.nth(Cell.car(selection), 3));
			}
			return;
		}
		// Folder commands may carry an argument after '|', which is split off and passed as a
		// symbol.
		int bar = command.indexOf('|');
		MathNode argument = null;
		if (bar >= 0){
			argument = Symbol.of(command.substring(bar+1));
			command = command.substring(0, bar);
		}
		executeCommand(editor, null, Symbol.of(command), argument);
	}

	/**
	 * Sends graph commands to the palette or tracer by name prefix and everything else to
	 * executeCommand; it returns a value only for the tracer menu or an argument starting with
	 * "@", otherwise null.
	 */
	public static MathNode dispatchCommand(EditorBlock editor, MathNode source, MathNode command) {
		String name = Cell.carString(command);
		String argument = Cell.secondString(command);
		if (name.startsWith("menuGr")){
			PaletteMenu.showPalette(editor, argument);
		}
		else if (name.startsWith("zoomGraph")){
			TracerController.onCommand(editor, argument);
		}
		else if (name.startsWith("tracerBtn")){
			if (name.equals("tracerBtnMenu") || argument.startsWith("@")){
				return TracerController.processCommand(editor, argument, null);
			}
			TracerController.beginTrace(editor, null);
		}
		else {
			executeCommand(editor, source, Cell.car(command), Cell.second(command));
		}
		return null;
	}

	/**
	 * Performs one explorer command. The branches set three flags that decide the refresh at the
	 * end: indexChanged rewrites the folder index, then settings are saved and the folder
	 * relisted; reopen only saves and relists; redisplay alone shows the location list or the
	 * folder according to isAutoComplete; with none set only layout runs. Exceptions are logged
	 * and the refresh still happens.
	 */
	public static void executeCommand(EditorBlock editor, MathNode source, MathNode command, MathNode argument) {
		editor.context.invalidate();
		boolean indexChanged = false;
		boolean reopen = false;
		boolean redisplay = false;
		try {
			String commandName = MathNode.toPlainText(command);
			String value = MathNode.toText(argument, '0', false);
			String lowerValue = value.toLowerCase();
			if (command == null){
				System.out.println("executerCommande, com=null");
			}
			else if (commandName.startsWith("commandeGenerale")){
				// The handler name and argument are tokens 1 and 2 of the ':'-separated command
				// name.
				new CommandHandler(editor, StringUtils.getNthToken(commandName, 1, ":"), StringUtils.getNthToken(commandName, 2, ":"), "", 0, 0).processCommand();
			}
			else if (commandName.startsWith("TableABoutons_")){
				CommandHandler handler = new CommandHandler(editor, "TableABoutons", commandName+":"+value, "", 0, 0);
				if (handler.processCommand()){
					editor.context.dispatch(handler);
				}
			}
			else if (commandName.startsWith("TableEquiv")){
				CommandHandler handler = new CommandHandler(editor, "TableEquiv", commandName+":"+value, "", 0, 0);
				if (handler.processCommand()){
					editor.context.dispatch(handler);
				}
			}
			else if (commandName.equalsIgnoreCase("tout_cocher") || commandName.equalsIgnoreCase("tout_decocher")){
				MathNode state;
				if (commandName.equalsIgnoreCase("tout_cocher")){
					state = LabelKeys.checked;
				}
				else {
					state = LabelKeys.unchecked;
				}
				MathNode list;
				int index;
				if (isSpaceMode()){
					list = AppConfig.configSettings;
					index = 6;
				}
				else {
					list = items;
					index = 8;
				}
				for (; list != null; list = Cell.cdr(list)){
					MathNode item = Cell.car(list);
					MathNode current = Cell.nth(item, index);
					if (current == LabelKeys.unchecked || current == LabelKeys.checked){
						Cell.setAt(item, index, state);
					}
				}
				listDirectory(editor, false);
			}
			else if (command == LabelKeys.browse){
				LinkOpener.openUrl(editor, AppConfig.getProfilePath()+value);
			}
			else if (commandName.equalsIgnoreCase("chargerweb")){
				openUrl(editor, value, false, true);
			}
			else if (commandName.equalsIgnoreCase("ouvrirDir")){
				// The value is a full folder address from buildPathLinks; stripping the base
				// address gives the key, for example ".../u/cours/" becomes "cours/", and the base
				// folder gives an empty remainder.
				String folder = value.substring(AppConfig.profileDirectory.length()+AppConfig.getBasePath().length());
				Cell.setAt(AppConfig.sessionData, 5, Symbol.ofNonEmpty(folder));
				reopen = true;
			}
			else if (commandName.equalsIgnoreCase("ouvrirNavigateur")){
				LinkOpener.openUrl(editor, AppConfig.getProfilePath()+value);
			}
			else if (command == LabelKeys.openItem){
				// For a current folder "cours/chap1/" the trailing slash goes and everything
				// before the last slash is kept, giving "cours/". An empty parent is stored as
				// null, the user base folder.
				if (value.equals("..")){//répertoire parent
					// Assumes a non-empty key ending with '/', as set by the other folder
					// branches.
					String current = AppConfig.getSessionKey();
					String folder = current.substring(0, current.length()-1);
					String parent = folder.substring(0, StringUtils.lastSlash(folder));
					MathNode parentNode;
					if (parent.equals("")){
						parentNode = null;
					}
					else {
						parentNode = Symbol.of(parent+"/");
					}
					Cell.setAt(AppConfig.sessionData, 5, parentNode);
					reopen = true;
				}
				else if (lowerValue.endsWith("/")){
					String folder = AppConfig.getSessionKey()+value;
					Cell.setAt(AppConfig.sessionData, 5, Symbol.of(folder));
					reopen = true;
				}
				else if (AppConfig.isBinaryDocument(lowerValue)){
					openUrl(editor, AppConfig.getProfilePath()+lowerValue, true, true);
				}
				else {
					LinkOpener.openUrl(editor, AppConfig.getProfilePath()+value);
				}
			}
			else if (commandName.equalsIgnoreCase("nouveau_repertoire")){
				String folderName = askFileName(editor, Translator.translate("creerRepertoire"), Translator.translate("nom_repertoire"), "");
				// An empty name means nothing is created; only a created folder with a saved title
				// marks the index for rewriting.
				if (!folderName.equals("")){
					indexChanged = createFolder(editor, folderName);
				}
			}
			else if (commandName.equalsIgnoreCase("editer_repertoire")){
				String info = ServerApi.getFileInfo(editor.name, value);
				// Only folders have editable titles here; for files the user gets an explanation
				// instead.
				if (value.endsWith("/")){
					String title = FormulaParser.toTextWithMode(MathNode.parseString(null, MetaHelper.extractBetweenMarkers(info, "titre"), true, "", new Cell(80, 65)), 'V').trim();
					int folderNumber = ServerApi.directorySize(value, 0);
					String newTitle = CommandHandler.promptText(editor, Translator.translate("modifier_titre_repertoire"), 
						Translator.translate("titre_repertoire")+" "+value, title, false, "");
					// A cancelled prompt is detected through AppConfig.lastAnswer, not through the
					// returned text.
					if (!AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")){
						saveFolderTitle(false, editor, value, ""+folderNumber, newTitle);
						indexChanged = true;
					}
				}
				else {
					Dialogs.show(editor.rootElement, 
						Translator.translate("modifier_titre_fichier1")+"\n"+Translator.translate("modifier_titre_fichier2"));
				}
			}
			else if (commandName.equals("recuperer_titre_fic")){
				Dialogs.show(null, "R\u00e9cup\u00e8re titre a \u00e9t\u00e9 mis en commentaire");
			}
			else if (commandName.equalsIgnoreCase("taille_espace")){
				// The argument is a location: the site list's second item is the server script
				// address and the location data gives the space name and size; the owner's name,
				// used size and limit come from the server at indexes 1, 6 and 5.
				String phpUrl = MathNode.toTrimmedString(Cell.second(Cell.car(argument)));
				MathNode space = Cell.nth(argument, 4);
				String description = Translator.translate("workspace")+" "+MathNode.toTrimmedString(Cell.nth(space, 2))+" "+"\n"
					+Translator.translate("taille")+" "+MathNode.toTrimmedString(Cell.nth(space, 4))+" Ko";
				String ownerInfo = ServerApi.getWorkspaceInfo(phpUrl, MathNode.toTrimmedString(Cell.car(space)));
				String message;
				if (ownerInfo.equals("")){
					// An empty server answer shows an error, using the "err:" level prefix also
					// used by manageSharing.
					message = "err:ERREUR";
				}
				else {
					MathNode ownerNode = MathNode.parseString(null, ownerInfo, true, "", new Cell(200, 65));
					message = description+"\n\n"+Translator.translate("proprietaire")+" "+MathNode.toTrimmedString(Cell.nth(ownerNode, 1))
						+"\n"+Translator.translate("taille")+" "+Cell.intAt(ownerNode, 6)+" Ko"
						+"\n"+Translator.translate("taille_maxi")+" "+Cell.intAt(ownerNode, 5)+" Ko";
				}
				Dialogs.show(editor.rootElement, message);
				redisplay = true;
			}
			else if (commandName.equalsIgnoreCase("editer_espace")){
				editSpace(editor, argument);
				redisplay = true;
			}
			else if (commandName.equalsIgnoreCase("lister_partage") || commandName.equalsIgnoreCase("partager_read_avec") 
					|| commandName.equalsIgnoreCase("partager_write_avec") || commandName.equalsIgnoreCase("partager_sans")){
				manageSharing(editor, command, argument);
				redisplay = true;
			}
			else if (commandName.equalsIgnoreCase("URL")){
				ClipboardPaste.copyToClipboard(editor, MathNode.toPlainText(argument));
				Dialogs.show(editor.rootElement, Translator.translate("url_presse_papier"));
			}
			else if (command == Symbol.of("iframe")){
				String iframe = askIframeSize(editor, MathNode.toPlainText(argument));
				if (iframe != null){
					ClipboardPaste.copyToClipboard(editor, iframe);
					Dialogs.show(editor.rootElement, Translator.translate("iframe_presse_papier"));
				}
			}
			else if (commandName.equalsIgnoreCase("supprimer_fichier")){
				// A folder is deleted with its meta folder and meta after confirmation; the server
				// count n is shown as (n+1)/2 files, so 5 shows 3 files and 0 shows no count, and
				// a "false" answer shows question marks.
				if (lowerValue.endsWith("/")){
					String count = ServerApi.countFiles(value);
					String countText;
					if (count.equals("false")){
						countText = "(???"+Translator.translate("fichiers")+")";
					}
					else {
						int files = (StringUtils.parseIntOrDefault(count, 0, 0)+1)/2;
						if (files == 0){
							countText = "";
						}
						else {
							countText = "("+files+" "+Translator.translate("fichiers")+")";
						}
					}
					if (Dialogs.confirm(editor.rootElement, 
							Translator.translate("supprimer")+" "+value+"    "+countText+" ?")){
						ServerApi.deleteMetaDir(value);
						ServerApi.deleteDir("", value, true);
						ServerApi.deleteMeta(value);
						indexChanged = true;
					}
				}
				else if (Dialogs.confirm(editor.rootElement, 
						Translator.translate("supprimer")+" "+getTitle(value, true, 100))){
					ServerApi.deleteFile(value);
					ServerApi.deleteDir("", "_"+value+"/", false);
					ServerApi.deleteMeta(value);
					if (value.endsWith(".eplw")){//on supprime aussi la page html associée
						MathNode page = findByBaseName(rootEntry, value);
						if (page != null){
							String pageName = MathNode.toPlainText(Cell.nth(page, 3));
							ServerApi.deleteFile(pageName);
							ServerApi.deleteDir("", "_"+pageName+"/", false);
							ServerApi.deleteMeta(pageName);
						}
					}
					indexChanged = true;
				}
				// Runs after either branch, even when the user declined.
				ServerApi.directorySize("", 0);
			}
			else if (command == LabelKeys.saveOver || command == LabelKeys.saveNew){//enregistrement dans l'espace
				boolean isLive = currentPath.startsWith("live");
				// openLocation as argument comes from the choose-a-location button and only asks
				// the user to pick a location.
				if (argument == LabelKeys.openLocation){
					Dialogs.show(editor.rootElement, Translator.translate("choisir_emplacement"));
					redisplay = true;
				}
				else {
					String fileName;
					if (command == LabelKeys.saveOver){
						fileName = value;
					}
					else {
						// New files get a free timestamp name; the extension is .html for the
						// "html" path and .eplw otherwise, and only document paths record the name
						// and its backup address on the target block.
						String baseName = newFileName(editor);
						fileName = baseName+(currentPath.equals("html") ? ".html" : ".eplw");
						if (!currentPath.contains("eplw") && !currentPath.equals("html") && !LayoutBlock.isDocumentMode(currentPath)){
							context.hint = "";
						}
						else {
							context.hint = fileName;
							String url = AppConfig.backupPath+AppConfig.getBasePath()+context.hint;
							context.placeholder = StringUtils.removeParentRefs(url);
						}
					}
					if (!fileName.equals("")){
						// A "live" path never writes; the message marks it as a case that should
						// not happen.
						if (isLive){
							System.out.println("explorateur, enregistrer_sous en live refus\u00e9, ne devrait pas exister");
						}
						else {
							String saved = StringUtils.removeParentRefs(CommandHandler.writeContent(context, true, sourceEntry, targetEntry, currentPath, fileName, ""));
							// A binary-document result becomes the block's placeholder, entry and
							// recent item; any other result sets the block's status to 0.
							if (AppConfig.isBinaryDocument(saved)){
								context.placeholder = saved;
								editor.context.putEntry(saved, "");
								AppFiles.addRecentItem(editor, saved, editor.argument);
							}
							else {
								context.status = 0;
							}
						}
					}
				}
				// After a real save the size is recomputed and the explorer reloaded in read mode.
				if (!redisplay){
					ServerApi.directorySize("", 0);
					reload(editor);
				}
			}
			else if (commandName.equalsIgnoreCase("refaire_index")){
				ServerApi.directorySize("", 0);
				indexChanged = true;
			}
			else if (commandName.equalsIgnoreCase("faire_galerie")){
				CommandHandler.writeIndex(editor, "", "", true);
				reopen = true;
			}
			else if (commandName.equalsIgnoreCase("explorateur")){
				AppConfig.isUpgradeNeeded = false;
				reopen = true;
			}
			else if (command == LabelKeys.labelRefresh && !isSpaceMode()){
				reopen = true;
			}
			else if (commandName.equalsIgnoreCase("lister_emplacements") || (command == LabelKeys.labelRefresh && isSpaceMode())){
				showRoot(editor);
			}
			else if (command == LabelKeys.sortBy){//même colonne : on inverse l'ordre
				// Clicking the active column reverses the order; another column starts ascending.
				if (argument == sortColumn){
					sortAscending = !sortAscending;
				}
				else {
					sortColumn = argument;
					sortAscending = true;
				}
				listDirectory(editor, false);
			}
			else if (command == LabelKeys.openLocation){
				// clearLocationSelection shows the root and closes the open location before the
				// chosen one is stored.
				clearLocationSelection(editor);
				MathNode info = Cell.nth(argument, 2);
				// While saving, a space whose used amount (space info index 6) has reached its
				// limit (index 5) cannot be opened.
				if (isWriteMode() && Cell.intAt(info, 6) >= Cell.intAt(info, 5)){
					Dialogs.show(editor.rootElement, "err:"+Translator.translate("espace_plein"));
				}
				else {
					AppConfig.sessionData = argument;
					applyLocation();
					reopen = true;
				}
			}
			else if (commandName.equalsIgnoreCase("connexion_emplacement")){
				new CommandHandler(editor, "choix_connexion_explorateur", 
					MathNode.toTrimmedString(Cell.headOfHead(argument))+"|"+MathNode.toTrimmedString(Cell.second(Cell.nth(argument, 3))), "", 0, 0).processCommand();
				redisplay = true;
			}
			else if (command == LabelKeys.connect){
				// Clears the role of every known location with this site and user.
				setWriteAccess(Cell.headOfHead(argument), Cell.second(Cell.nth(argument, 3)), false);
				if (isSpaceMode()){
					redisplay = true;
				}
				else {
					reopen = true;
				}
			}
			else if (commandName.equalsIgnoreCase("dupliquer_emplacement") || commandName.equalsIgnoreCase("enlever_emplacement")){
				duplicateOrRemoveLocation(command, argument);
				if (isSpaceMode()){
					redisplay = true;
				}
				else {
					reopen = true;
				}
			}
			else if (command == LabelKeys.unchecked || command == LabelKeys.checked){//inverse la case à cocher
				// Toggling sets checked or null; the next listing writes the null back as
				// unchecked.
				MathNode state;
				if (command == LabelKeys.unchecked){
					state = LabelKeys.checked;
				}
				else {
					state = null;
				}
				if (isSpaceMode()){
					Cell.setAt(argument, 6, state);
				}
				else {
					Cell.setAt(argument, 8, state);
				}
				listDirectory(editor, false);
			}
			else if (command == LabelKeys.labelDocument){
				// Selections are cleared before going back to the document, so they do not remain
				// for the next visit.
				if (isSpaceMode()){
					clearLocationSelection(editor);
				}
				else {
					clearFileSelection(editor);
				}
				CommandHandler.returnDocument(editor);
			}
			else if (commandName.equalsIgnoreCase("supprimer_cas") || commandName.equalsIgnoreCase("garder_cas")){
				CommandHandler handler = new CommandHandler(editor, "supprimer_ou_garder", 
					MathNode.toPlainText(command)+":"+value, "", 0, 0);
				if (handler.processCommand()){
					editor.context.dispatch(handler);
				}
			}
			else if (commandName.startsWith("fonction_")){
				CommandHandler handler = new CommandHandler(editor, "fonction", commandName, "", 0, 0);
				if (handler.processCommand()){
					editor.context.dispatch(handler);
				}
			}
			else if (commandName.startsWith("test_")){
				CommandHandler handler = new CommandHandler(editor, "test", commandName, "", 0, 0);
				if (handler.processCommand()){
					editor.context.dispatch(handler);
				}
			}
			else if (commandName.equals("envoyer_formule")){
				TracerController.traceSelected(editor);
			}
			else {
				Log.logError("Explorateur.executerCommande, commande inconnue : "+commandName);
			}
		}
		catch (Exception error){
			Log.logError("executerCommande : "+error.getMessage());
		}
		// Layout runs before any further redraw so the dialogs above have been shown.
		editor.context.layoutNow();
		if (indexChanged){
			CommandHandler.writeIndex(editor, "", "", false);
		}
		if (!indexChanged && !reopen){
			if (redisplay){
				if (AppConfig.isAutoComplete){
					showRoot(editor);
				}
				else {
					openParentFolder(editor);
				}
			}
		}
		else {
			AppFiles.saveSettings();
			openParentFolder(editor);
		}
	}

	/**
	 * Recursive: returns the names with their known extensions stripped, in the same order;
	 * recursion depth equals the list length.
	 */
	public static MathNode baseNames(MathNode list) {
		if (list == null){
			return null;
		}
		return Cell.cons(Symbol.of(StringUtils.stripKnownExtension(MathNode.toPlainText(Cell.car(list)))), baseNames(Cell.cdr(list)));
	}

	/**
	 * Case-insensitive and recursive over the list; an empty list frees every name.
	 */
	private static boolean isNameFree(String name, MathNode names) {
		if (names == null){
			return true;
		}
		if (name.equalsIgnoreCase(MathNode.toPlainText(Cell.car(names)))){
			return false;
		}
		return isNameFree(name, Cell.cdr(names));
	}

	//nom de fichier libre, construit à partir de la date
	private static String newFileName(EditorBlock editor) {
		MathNode names = baseNames(Cell.sortedSplit(editor, '|', ServerApi.listFilesAndDirs("")));
		String base = DateUtils.timestampName();
		String name = base;
		int i = 0;
		do {
			if (i > 0){
				name = base+"_"+i;
			}
			if (isNameFree(name, names)){
				return name;
			}
		} while (++i < 100);
		return "";
	}

	/**
	 * Creates a folder and asks for its title; returns true only when the folder was made and the
	 * title saved, so a cancelled title leaves the folder without an index rewrite.
	 */
	private static boolean createFolder(EditorBlock editor, String name) {
		if (ServerApi.directoryExists(name)){
			Dialogs.show(editor.rootElement, Translator.translate("cannot_create_dir_existe"));
		}
		else if (ServerApi.makeDir(name)){
			String folder = name+"/";
			String title = CommandHandler.promptText(editor, 
				Translator.translate("repertoire")+" "+folder, 
				Translator.translate("titre_repertoire"), "", false, "titre_repertoire");
			if (!AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")){
				saveFolderTitle(true, editor, folder, "0", title);
				return true;
			}
		}
		else {
			Dialogs.show(editor.rootElement, Translator.translate("cannot_create_dir"));
		}
		return false;
	}

	/**
	 * Edits a space's title, publication, domain and language through up to four dialogs, each
	 * cancellable; the server gets the raw title and escaped domain, and the local title node at
	 * location data index 5 changes only when the server accepts.
	 */
	private static void editSpace(EditorBlock editor, MathNode location) {
		String phpUrl = MathNode.toTrimmedString(Cell.second(Cell.car(location)));
		MathNode space = Cell.nth(location, 4);
		String spaceName = MathNode.toTrimmedString(Cell.nth(space, 2));
		String spaceData = ServerApi.getWorkspaceAttributes(phpUrl, spaceName);
		if (!spaceData.equals("") && !spaceData.startsWith("false")){
			String dialogTitle = Translator.translate("editer_espace")+" "+spaceName;
			String title = MetaHelper.extractBetweenMarkers(spaceData, "titre");
			MetaHelper.getMetaStringValue(spaceData, "published");
			String domain = MetaHelper.extractBetweenMarkers(spaceData, "domaine");
			String language = MetaHelper.extractBetweenMarkers(spaceData, "langue");
			String newTitle = CommandHandler.promptText(editor, dialogTitle, 
				Translator.translate("titre")+" "+spaceName, title, false, "");
			if (!AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")){
				String published;
				// Publication can be "1" only for a space whose settings
				// AppConfig.isPublicSettings calls public and after the user confirms.
				if (!AppConfig.isPublicSettings(space)){
					published = "0";
				}
				else if (Dialogs.confirm(editor.rootElement, dialogTitle+"\n"+Translator.translate("publier_espace"))){
					published = "1";
				}
				else {
					published = "0";
				}
				String newDomain = CommandHandler.promptText(editor, dialogTitle, Translator.translate("domaine_exemple"), domain, false, "");
				if (!AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")){
					String newLanguage = CommandHandler.promptText(editor, dialogTitle, Translator.translate("langage_explication"), language, false, "");
					if (!AppConfig.lastAnswer.equalsIgnoreCase("annuler_escape")){
						String escapedTitle = Symbol.escape(newTitle);
						String escapedDomain = Symbol.escape(newDomain);
						MathNode titleNode = MathNode.parseParagraph(editor, escapedTitle, true, false, "", new Cell(200, 65));
						if (ServerApi.setWorkspaceAttributes(phpUrl, spaceName, newTitle, published, escapedDomain, newLanguage)){
							Cell.setAt(space, 5, titleNode);
						}
					}
				}
			}
		}
	}

	//partage d'un espace : liste, ajout de lecteurs ou rédacteurs, retrait
	private static void manageSharing(EditorBlock editor, MathNode command, MathNode location) {
		MathNode currentUser = Cell.second(Cell.nth(location, 2));
		String phpUrl = MathNode.toTrimmedString(Cell.second(Cell.car(location)));
		MathNode space = Cell.nth(location, 4);
		String spaceName = MathNode.toTrimmedString(Cell.nth(space, 2));
		MathNode sharing = loadSharing(location);
		MathNode readers = usersWithRole(sharing, LabelKeys.readRole);
		MathNode writers = usersWithRole(sharing, LabelKeys.writeRole);
		String message;
		if (command != Symbol.of("lister_partage")){
			String unknown = "";
			String added = "";
			String alreadyRole = "";
			String noRole = "";
			String removed = "";
			String failed = "";
			int writerDelta = 0;
			String ids = CommandHandler.promptText(editor, 
				Translator.translate(MathNode.toPlainText(command))+" "+spaceName, 
				Translator.translate("id_separes_espaces"), "", true, "").trim().toLowerCase();
			if (ids.equals("")){
				return;
			}
			// Ids are taken one at a time from the front; the trim after each cut makes repeated
			// spaces harmless.
			while (!ids.equals("")){
				int blank = ids.indexOf(" ");
				String id;
				if (blank < 0){
					id = ids;
					ids = "";
				}
				else {
					id = ids.substring(0, blank);
					ids = ids.substring(blank+1).trim();
				}
				MathNode user = Symbol.intern(id, true);
				// The current user can never change their own access and is reported under errors.
				if (user == currentUser){
					failed = StringUtils.appendLine(failed, " "+id);
					continue;
				}
				if (!ServerApi.isLogin(phpUrl, id)){
					unknown = StringUtils.appendLine(unknown, " "+id);
					continue;
				}
				// Reading access is added only to users with no role yet; a reader can still be
				// given writing access below.
				if (command == Symbol.of("partager_read_avec")){
					if (Cell.findCell(user, readers) == null && Cell.findCell(user, writers) == null){
						if (ServerApi.addWorkspaceUser(phpUrl, spaceName, id, "r")){
							added = StringUtils.appendLine(added, " "+id);
							continue;
						}
						failed = StringUtils.appendLine(failed, " "+id);
						continue;
					}
					alreadyRole = StringUtils.appendLine(alreadyRole, " "+id);
					continue;
				}
				if (command == Symbol.of("partager_write_avec")){
					if (Cell.findCell(user, writers) != null){
						alreadyRole = alreadyRole+" "+id;
						continue;
					}
					if (ServerApi.addWorkspaceUser(phpUrl, spaceName, id, "w")){
						added = StringUtils.appendLine(added, " "+id);
						writerDelta++;
						continue;
					}
					failed = StringUtils.appendLine(failed, " "+id);
					continue;
				}
				// Any other command removes a user; users with no role are reported, and removing
				// a writer lowers the writer count.
				if (Cell.findCell(user, readers) == null && Cell.findCell(user, writers) == null){
					noRole = StringUtils.appendLine(noRole, " "+id);
					continue;
				}
				if (ServerApi.removeWorkspaceUser(phpUrl, spaceName, id)){
					removed = StringUtils.appendLine(removed, " "+id);
					if (Cell.findCell(user, writers) != null){
						writerDelta--;
					}
					continue;
				}
				failed = StringUtils.appendLine(failed, " "+id);
			}
			// The location data's writer count is kept at 1 or more: 2 writers with 3 removed
			// gives 1.
			if (writerDelta != 0){
				Cell.setAt(space, 6, CachedNumber.valueOf(Math.max(1, Cell.intAt(space, 6)+writerDelta)));
			}
			String report = Translator.translate(MathNode.toPlainText(command));
			String level = "";
			if (!added.equals("")){
				report = report+"\n\n"+Translator.translate("ont_ete_ajoutes")+"\n"+added;
			}
			if (!removed.equals("")){
				report = report+"\n\n"+Translator.translate("ont_ete_enleves")+"\n"+removed;
			}
			// Categories checked later override the level: with ids both already present and
			// unknown, the report starts with "err:".
			if (!alreadyRole.equals("")){
				report = report+"\n\n"+Translator.translate("ont_deja_role")+"\n"+alreadyRole;
				level = "warn:";
			}
			if (!noRole.equals("")){
				report = report+"\n\n"+Translator.translate("pas_deja_role")+"\n"+noRole;
				level = "warn:";
			}
			if (!unknown.equals("")){
				report = report+"\n\n"+Translator.translate("unknown_users")+"\n"+unknown;
				level = "err:";
			}
			if (!failed.equals("")){
				report = report+"\n\n"+Translator.translate("erreur")+"\n"+failed;
				level = "err:";
			}
			message = level+report;
		}
		else {
			String writerList = Cell.joinWords(writers);
			String readerList = Cell.joinWords(readers);
			String header = spaceName+"\n\n"+Translator.translate("redacteurs_sont")+"\n"+writerList;
			message = header+"\n\n"+Translator.translate("lecteurs_sont")+"\n"+readerList;
		}
		if (!message.equals("")){
			Dialogs.show(editor.rootElement, message);
		}
	}

	/**
	 * Collects, in order, the heads of the sharing entries whose second item is the given role.
	 */
	private static MathNode usersWithRole(MathNode list, MathNode role) {
		MathNode users = null;
		for (; list != null; list = Cell.cdr(list)){
			MathNode item = Cell.car(list);
			if (Cell.second(item) == role){
				users = Cell.append2(users, Cell.car(item));
			}
		}
		return users;
	}

	/**
	 * Reads the space's users from the server through the location's script address and parses
	 * them into (user, role) entries.
	 */
	private static MathNode loadSharing(MathNode location) {
		String spaceName = MathNode.toTrimmedString(Cell.nth(Cell.nth(location, 4), 2));
		return MathNode.parseString(null, ServerApi.getWorkspaceUsers(MathNode.toTrimmedString(Cell.second(Cell.car(location))), spaceName), true, "", null);
	}

	/**
	 * Gives the role (writeRole, or null when write is false) to every known location whose site
	 * head and user id are the same nodes as the ones given.
	 */
	private static void setWriteAccess(MathNode site, MathNode user, boolean write) {
		MathNode list = AppConfig.configSettings;
		MathNode role;
		if (write){
			role = LabelKeys.writeRole;
		}
		else {
			role = null;
		}
		for (; list != null; list = Cell.cdr(list)){
			MathNode location = Cell.car(list);
			if (Cell.headOfHead(location) == site && Cell.second(Cell.nth(location, 3)) == user){
				Cell.setAt(location, 1, role);
			}
		}
	}

	//dépose l'url dans le dossier de démarrage pour que l'application "writer" l'ouvre
	public static void queueUrlForWriter(String url) {
		// Nothing is queued unless the writer application is installed or running.
		if (!AppFiles.isInstalled("writer") && !AppFiles.isRunning("writer")){
			return;
		}
		String folder = AppConfig.userHome+AppConfig.baseUrl+"start";
		File file = new File(folder);
		if (!file.isDirectory() && !file.mkdirs()){
			return;
		}
		// Picks "url" + a random number below 1000 + ".txt" and draws again while the file exists,
		// at most 20 times; if all 20 names are taken the URL is dropped.
		String fileName = "url"+(int) Math.floor(Math.random()*1000.0)+".txt";
		int i = 0;
		for (; i < 20 && AppFiles.fileExists(folder+AppConfig.baseUrl+fileName); fileName = "url"
				+(int) Math.floor(Math.random()*1000.0)+".txt", i++) {}
		if (i >= 20){
			return;
		}
		AppFiles.writeFile(folder+AppConfig.baseUrl+fileName, url);
	}

	/**
	 * Opens a URL: non-document addresses become a location when the server describes one there,
	 * or go to the browser; documents are queued for the writer application or read into an editor
	 * block. Returns the block used, or null when queued.
	 */
	public static EditorBlock openUrl(EditorBlock editor, String url, boolean allowHtml, boolean openInNew) {
		editor.context.invalidate();
		int bar = StringUtils.indexOfChar(url, '|');
		String parameters = "";
		String chatCode = "";
		String chatArg = "";
		// Text after '|' is kept as parameters; in a block element its first character is the chat
		// code and the rest its argument.
		if (bar >= 0){
			parameters = url.substring(bar+1);
			url = url.substring(0, bar);
			if (editor.isBlockElement() && !parameters.equals("")){
				chatCode = parameters.substring(0, 1);
				chatArg = parameters.substring(1);
			}
		}
		if (url.equals("C4M") || url.equals("Chat4Math")){
			url = "https://docs.example/_programs/c4m_get_doc_des_messages_eplw.php?IdChat="+parameters;
		}
		String documentUrl = url;
		int eplwIndex = 0;
		boolean isPhpDocument = url.contains("_eplw.php?");
		boolean isHtml = url.endsWith(".html");
		// A non-script address with ".eplw&" is cut after the extension: "a/b.eplw&x=1" becomes
		// "a/b.eplw" and counts as a document.
		if (!isPhpDocument){
			eplwIndex = url.indexOf(".eplw&");
			if (eplwIndex >= 0){
				documentUrl = url.substring(0, eplwIndex+".eplw".length());
			}
		}
		// An address is not a document unless it is a script document, an allowed HTML page, ends
		// with .eplw or holds ".eplw&" after position 0; an address containing the one php page
		// name tested here always takes this path.
		if (!isPhpDocument && (!allowHtml || !isHtml) && !url.endsWith(".eplw") && eplwIndex <= 0 || url.indexOf("EpsiTetris.php") >= 0){
			//ce n'est pas un document : on essaie de l'ouvrir comme emplacement, sinon dans le navigateur
			boolean opened = false;
			String originalUrl = url;
			if ((editor.isRootEditable() || editor.isBlockElement()) && !url.endsWith(".html") && !url.endsWith(".htm") && !url.endsWith(".php")){
				if (isHtml){
					url = StringUtils.getParentPath(url);
				}
				// The address is treated as a folder, and its "_epsilon" file, when present,
				// describes the site with '|'-separated key=value pairs.
				if (!url.endsWith("/")){
					url = url+'/';
				}
				String config = ServerApi.fetchText(url+"_epsilon");
				// An answer starting with the error marker means no description, and the address
				// goes to the browser.
				if (!config.startsWith("\u00b5qError")){
					String type = StringUtils.getAttributeValueWithSep(config, '|', "type", '=');
					String siteUrl = StringUtils.getAttributeValueWithSep(config, '|', "url_site", '=');
					String phpUrl = StringUtils.getAttributeValueWithSep(config, '|', "url_php", '=');
					String phpPath = StringUtils.getAttributeValueWithSep(config, '|', "path_php_site", '=');
					String userDir = StringUtils.getAttributeValueWithSep(config, '|', "user_dir", '=');
					String userUrl = siteUrl+userDir;
					String relativePath = "";
					// The path below the user folder becomes the subfolder key: site "s/", folder
					// "u/" and address "s/u/cours/" give "cours/".
					if (url.startsWith(userUrl)){
						relativePath = url.substring(userUrl.length());
					}
					if (!siteUrl.equals("") && !phpUrl.equals("") && !userDir.equals("")){
						MathNode location = findLocation(MathNode.parseString(null, ServerApi.getWorkspaceUsers(phpUrl, userDir), true, "", null));
						// Needs a known user of this space, or a public space, and owner data from
						// the server before building a location.
						if (location != null || type.equals("public")){
							String locationData = ServerApi.getOwnerInfo(phpUrl, userDir);
							if (!locationData.equals("") && !locationData.startsWith("false")){
								opened = true;
								MathNode locationNode = MathNode.parseString(null, locationData, true, "", new Cell(200, 65));
								MathNode siteNode = Symbol.intern(siteUrl, true);
								MathNode user = Cell.car(location);
								MathNode folderNode = Symbol.ofNonEmpty(relativePath);
								String spaceData = ServerApi.getWorkspaceInfo(phpUrl, MathNode.toPlainText(Cell.car(locationNode)));
								MathNode spaceInfo;
								if (spaceData.startsWith("false")){
									spaceInfo = null;
								}
								else {
									spaceInfo = MathNode.parseString(null, spaceData, true, "", new Cell(200, 65));
								}
								// Same layout as the locations built by loadLocations, with the
								// subfolder already set.
								AppConfig.sessionData = new Cell(new Cell(siteNode, Symbol.intern(phpUrl, true), Symbol.intern(phpPath, true), null), 
									Cell.second(location), spaceInfo, user, locationNode, folderNode);
								// An existing entry for the same site, space and folder is
								// replaced instead of duplicated, then the list is sorted and the
								// new location opened.
								removeLocation(siteNode, Cell.nth(locationNode, 2), folderNode);
								AppConfig.configSettings = Cell.cons(AppConfig.sessionData, AppConfig.configSettings);
								sortLocations();
								applyLocation();
								openParentFolder(editor);
							}
						}
					}
				}
			}
			if (!opened){
				LinkOpener.openUrl(editor, originalUrl);
			}
			editor.context.layoutNow();
			return editor;
		}
		String target = documentUrl;
		// Block elements hand documents to the writer application unless the chat code is C or D.
		if (editor.isBlockElement() && !chatCode.equals("C") && !chatCode.equals("D")){
			queueUrlForWriter(target);
			editor.context.layoutNow();
			return null;
		}
		int httpIndex = target.indexOf("doc=http:");
		if (httpIndex >= 0){
			target = target.substring(httpIndex+4);
		}
		int httpsIndex = target.indexOf("doc=https:");
		if (httpsIndex >= 0){
			target = target.substring(httpsIndex+4);
		}
		EditorBlock block = editor;
		if (openInNew){
			// A new block is chosen through resolveNode; a null block means nothing is loaded.
			block = editor.context.resolveNode(editor, false);
		}
		if (block != null){
			editor = block;
			if (editor.isBlockElement()){
				editor.chatCode = chatCode;
				editor.chatArg = chatArg;
			}
			// loading stays true while the read runs; read exceptions are swallowed, and the flag
			// is reset after.
			editor.loading = true;
			try {
				CommandHandler handler = new CommandHandler(editor, "readURL", target, "", 0, 0);
				boolean read = handler.processCommand();
				if (!read){
					// A failed read refreshes the home page instead.
					HomePanel.refreshHome(editor.context.getDocument(), false, true);
				}
				else if (read && !editor.cancelled){
					// Non-document blocks open their panel; document blocks get the handler
					// dispatched with code 'T' and a visible caret.
					if (!editor.elementName.equals("document")){
						CommandHandler.openPanel(editor);
					}
					else {
						handler.code = 'T';
						handler.caretVisible = true;
						editor.context.dispatch(handler);
					}
					editor.placeholder = target;
					editor.fileName = "";
					editor.saveState(3);
					editor.context.putEntry(target, "");
					AppFiles.addRecentItem(editor, target, editor.argument);
					editor.context.refresh();
				}
			}
			catch (Exception error){}
			editor.loading = false;
		}
		editor.context.layoutNow();
		return editor;
	}

	//emplacement connu de l'un des utilisateurs, de préférence en écriture
	private static MathNode findLocation(MathNode users) {
		MathNode list = AppConfig.configSettings;
		MathNode found = null;
		for (; list != null; list = Cell.cdr(list)){
			MathNode location = Cell.car(list);
			MathNode role = Cell.second(location);
			MathNode user = Cell.nth(location, 3);
			String userName = MathNode.toPlainText(Cell.nth(user, 1));
			for (MathNode others = users; others != null; others = Cell.cdr(others)){
				if (userName.equalsIgnoreCase(MathNode.toPlainText(Cell.car(others)))){
					if (role == LabelKeys.writeRole){
						return new Cell(user, role);
					}
					found = user;
				}
			}
		}
		if (found != null){
			return new Cell(found, null);
		}
		return null;
	}

	/**
	 * Writes the folder's title meta, then points the session key at that folder so writeIndex
	 * rebuilds its index, and restores the key after.
	 */
	public static void saveFolderTitle(Boolean isNew, EditorBlock editor, String folder, String number, String title) {
		ServerApi.setMeta(true, "", folder, number, 
			MathNode.toText(MathNode.parseParagraph(null, title+" ", true, true, 
			"", new Cell(80, 65)), 'F', true), "", "", "1");
		String currentFolder = AppConfig.getSessionKey();
		Cell.setAt(AppConfig.sessionData, 5, Symbol.of(currentFolder+folder));
		CommandHandler.writeIndex(editor, "", "", false);
		Cell.setAt(AppConfig.sessionData, 5, Symbol.ofNonEmpty(currentFolder));
	}

	//lit l'utilisateur et ses emplacements
	public static boolean loadLocations(EditorBlock editor, String data, boolean userOnly) {
		// The site description comes from AppConfig.cachePath; an empty one stops with an error
		// before anything changes.
		String siteConfig = AppConfig.cachePath;
		if (siteConfig.equals("")){
			Dialogs.show(editor.rootElement, Translator.translate("erreur").toUpperCase());
			return false;
		}
		MathNode siteUrl = Symbol.of(StringUtils.getValueBetween(siteConfig, "url_site", "|", "="));
		String phpUrl = StringUtils.getValueBetween(siteConfig, "url_php", "|", "=");
		// applyLocation reads these four items in this order as the profile address, backup path,
		// base folder and start address.
		Cell site = new Cell(siteUrl, Symbol.of(phpUrl), Symbol.of(StringUtils.getValueBetween(siteConfig, "path_php_site", "|", "=")), 
			Symbol.of(StringUtils.getValueBetween(siteConfig, "url_start", "|", "=")+"?urldoc="));
		MathNode parsed = MathNode.parseString(editor, data, true, "", new Cell(600, 65));
		if (!(parsed instanceof Cell)){
			Dialogs.show(editor.rootElement, Translator.translate("erreur").toUpperCase());
			return false;
		}
		MathNode user = Cell.car(parsed);
		AppConfig.userSettings = user;
		AppConfig.secondaryLogin = MathNode.toPlainText(Cell.car(user)).trim();
		AppConfig.deviceId = MathNode.toPlainText(Cell.second(user)).trim();
		AppConfig.serverId = UserInfo.displayName(user);
		AppConfig.displayName = AppConfig.serverId;
		if (userOnly){
			return true;
		}
		for (MathNode list = Cell.cdr(parsed); list != null; list = Cell.cdr(list)){
			MathNode locationData = Cell.car(list);
			// The old entry for the same site and space is removed whatever its folder; with
			// keepKnownOnly set, only locations already known are added back.
			MathNode previous = removeLocation(siteUrl, Cell.nth(locationData, 2), LabelKeys.labelAny);
			if (!AppConfig.keepKnownOnly || previous != null){
				String spaceData = ServerApi.getWorkspaceInfo(phpUrl, MathNode.toPlainText(Cell.car(locationData)));
				MathNode spaceInfo;
				if (spaceData.startsWith("false")){
					spaceInfo = null;
				}
				else {
					spaceInfo = MathNode.parseString(null, spaceData, true, "", new Cell(200, 65));
				}
				Cell location = new Cell(site, roleOf(locationData), spaceInfo, user, locationData, null);
				// A known location keeps the subfolder it had before.
				if (previous != null){
					Cell.setAt(location, 5, Cell.nth(previous, 5));
				}
				AppConfig.configSettings = Cell.cons(location, AppConfig.configSettings);
			}
		}
		sortLocations();
		// Afterwards every entry of this site and user gets writeRole, whatever roleOf gave.
		setWriteAccess(siteUrl, Cell.second(user), true);
		AppFiles.saveSettings();
		return true;
	}

	/**
	 * The location data's item at index 7 gives the role: "w" writer, "r" reader, anything else
	 * null.
	 */
	private static MathNode roleOf(MathNode locationData) {
		String access = MathNode.toPlainText(Cell.nth(locationData, 7));
		if (access.equals("w")){
			return LabelKeys.writeRole;
		}
		if (access.equals("r")){
			return LabelKeys.readRole;
		}
		return null;
	}

	/**
	 * Finds the location by identity; removing unlinks it, duplicating appends a deep copy and
	 * re-sorts; settings are saved only when it was found.
	 */
	private static void duplicateOrRemoveLocation(MathNode command, MathNode location) {
		MathNode list = AppConfig.configSettings;
		MathNode previous = null;
		for (; list != null; list = Cell.cdr(list)){
			if (Cell.car(list) == location){
				if (command == Symbol.of("enlever_emplacement")){
					if (previous == null){
						AppConfig.configSettings = Cell.cdr(AppConfig.configSettings);
					}
					else {
						Cell.setCdr(previous, Cell.cdr(list));
					}
				}
				else {
					AppConfig.configSettings = Cell.append2(AppConfig.configSettings, Cell.deepCopy(location));
					sortLocations();
				}
				AppFiles.saveSettings();
				return;
			}
			previous = list;
		}
	}

	public static void sortLocations() {
		AppConfig.configSettings = Cell.sortIfNeeded(null, LabelKeys.locationOrder, null, AppConfig.configSettings);
	}

	//retire l'emplacement correspondant et le renvoie
	private static MathNode removeLocation(MathNode site, MathNode spaceName, MathNode folder) {
		MathNode list = AppConfig.configSettings;
		MathNode previous = null;
		for (; list != null; list = Cell.cdr(list)){
			MathNode location = Cell.car(list);
			MathNode locationData = Cell.nth(location, 4);
			if (Cell.headOfHead(location) == site && Cell.nth(locationData, 2) == spaceName && (folder == LabelKeys.labelAny || folder == Cell.nth(location, 5))){
				if (previous == null){
					AppConfig.configSettings = Cell.cdr(AppConfig.configSettings);
				}
				else {
					Cell.setCdr(previous, Cell.cdr(list));
				}
				return location;
			}
			previous = list;
		}
		return null;
	}

	//recopie les adresses de l'emplacement courant dans la configuration
	private static void applyLocation() {
		MathNode site = Cell.car(AppConfig.sessionData);
		AppConfig.profileDirectory = AppConfig.normalizeUrl(MathNode.toPlainText(Cell.nth(site, 0)));
		AppConfig.backupPath = AppConfig.normalizeUrl(MathNode.toPlainText(Cell.nth(site, 1)));
		AppConfig.baseDirectory = MathNode.toPlainText(Cell.nth(site, 2));
		// A base folder other than "../" is only logged; the value is still used.
		if (!AppConfig.baseDirectory.equals("../")){
			Log.logError("Globales.PATH_PHP_SITE N'EST PAS ../ , c'est "+AppConfig.baseDirectory);
		}
		AppConfig.startUrl = MathNode.toPlainText(Cell.nth(site, 3));
		AppConfig.userProfile = Cell.nth(AppConfig.sessionData, 4);
	}

	/**
	 * Asks until the lowercased answer passes StringUtils.isSanitized, warning after each refusal,
	 * and returns it sanitized.
	 */
	public static String askFileName(EditorBlock editor, String title, String label, String defaultName) {
		String name = StringUtils.sanitizeName(defaultName);
		boolean valid = false;
		while (!valid){
			name = CommandHandler.promptText(editor, title, label, name, true, "nom_fichier").toLowerCase();
			valid = StringUtils.isSanitized(name);
			if (!valid){
				Dialogs.show(editor.rootElement, Translator.translate("caracteres_invalides"));
			}
		}
		return StringUtils.sanitizeName(name);
	}

	/**
	 * Returns the checked locations. With exactly one known location that one is returned whatever
	 * its checkbox; with none checked outside the location list the open location is used, or the
	 * list is shown with a prompt; with several checked when one is needed, null after a message.
	 */
	private static MathNode selectedLocations(EditorBlock editor, boolean single) {
		MathNode list = AppConfig.configSettings;
		MathNode selection = null;
		if (Cell.length(list) == 1){
			return Cell.copy(list);
		}
		for (; list != null; list = Cell.cdr(list)){
			MathNode location = Cell.car(list);
			if (Cell.nth(location, 6) == LabelKeys.checked){
				selection = Cell.append2(selection, location);
			}
		}
		if (selection == null){
			if (!isSpaceMode()){
				if (AppConfig.sessionData != null){
					return new Cell(AppConfig.sessionData);
				}
				showRoot(editor);
				Dialogs.show(editor.rootElement, Translator.translate("selectionner_item"));
			}
		}
		else if (single && Cell.length(selection) > 1){
			selection = null;
			Dialogs.show(editor.rootElement, Translator.translate("selectionner_item_unique"));
		}
		return selection;
	}

	/**
	 * Sets every location's checkbox to null and shows the location list, which also closes the
	 * open location.
	 */
	private static void clearLocationSelection(EditorBlock editor) {
		for (MathNode list = AppConfig.configSettings; list != null; list = Cell.cdr(list)){
			Cell.setAt(Cell.car(list), 6, null);
		}
		showRoot(editor);
	}

	/**
	 * Returns the checked entries of items; an empty selection, or several when one is needed,
	 * gives null after a message.
	 */
	private static MathNode selectedFiles(EditorBlock editor, boolean single) {
		MathNode list = items;
		MathNode selection = null;
		for (; list != null; list = Cell.cdr(list)){
			MathNode item = Cell.car(list);
			if (Cell.nth(item, 8) == LabelKeys.checked){
				selection = Cell.append2(selection, item);
			}
		}
		if (selection == null){
			Dialogs.show(editor.rootElement, Translator.translate("selectionner_item"));
		}
		else if (single && Cell.length(selection) > 1){
			selection = null;
			Dialogs.show(editor.rootElement, Translator.translate("selectionner_item_unique"));
		}
		return selection;
	}

	/**
	 * Sets every file checkbox to null and relists the folder, where the next listing shows them
	 * unchecked.
	 */
	private static void clearFileSelection(EditorBlock editor) {
		for (MathNode list = items; list != null; list = Cell.cdr(list)){
			Cell.setAt(Cell.car(list), 8, null);
		}
		openParentFolder(editor);
	}

	//modifie le texte et l'adresse d'un lien
	public static MathNode editLink(EditorBlock editor, MathNode link) {
		MathNode command = Cell.copy(link.getRight());
		if (command == null){
			command = new Cell(Symbol.of("chargerweb"));
		}
		MathNode text = FormulaParser.getFirstChild(link);
		String[] labels = new String[2];
		String[] values = new String[2];
		labels[0] = Translator.translate("texte_lien");
		values[0] = MathNode.toTrimmedString(text);
		labels[1] = Translator.translate("lien_lien");
		values[1] = MathNode.toPlainText(Cell.second(command));
		if (!CommandHandler.promptUser(editor, AppConfig.getAppName(editor.getRootElement()), labels, values, "")){
			return null;
		}
		// An empty text becomes "??" so the link keeps something to click.
		if (values[0].trim().isEmpty()){
			values[0] = "??";
		}
		MathNode newText = MathLayoutBuilder.makeTextRow(values[0], text.getText());
		Cell.setAt(command, 1, Symbol.ofNonEmpty(values[1]));
		return FormulaParser.build(link.getLeft(), command, new Cell(newText), link.getText());
	}

	/**
	 * Replaces the link at the cursor with the edited one and returns the new tree as the head of
	 * a five-item list, or null when the dialog was cancelled.
	 */
	public static MathNode replaceLink(EditorBlock editor, MathNode link, MathNode cursor) {
		MathNode newLink = editLink(editor, link);
		if (newLink == null){
			return null;
		}
		MathNode tree = TreeCursorEdit.replaceBasic(editor.current, cursor, newLink);
		return new Cell(tree, LabelKeys.labelNothing, LabelKeys.labelNothing, null, CachedNumber.dateStyle);
	}

	/**
	 * Empty; calling it has no effect.
	 */
	public static void init() {}
}
