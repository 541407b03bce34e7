/*
 * Builds the home panel as a MathNode tree, caches it, loads the icon images that the panel and
 * other screens use, and reacts to commands clicked on the panel. All state is static and shared:
 * icon fields, cachedHome, menuBlock and the filter and mode flags. loadIcons must run before the
 * button builders or getIcon are used, because they read the icon fields, which stay null until
 * then. handleCommand changes flags or clears cachedHome and then calls redisplayHome.
 * redisplayHome calls updateHomeLayout, which rebuilds through buildHome only when the cache is
 * null, then patches the tree and installs it on the "accueil" editor. checkLatestVersion sets
 * AppConfig.isExporting, which buildHome reads to decide whether to add the new-version link.
 */
package app.command;

import app.calc.AppConfig;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.Log;
import app.text.StringUtils;

/** Builds, caches, and manages the on-screen home panel for the app. */
public class HomePanel {

	/**
	 * A null value means the next updateHomeLayout must rebuild through buildHome. It is assigned
	 * by buildHome on success, set to LayoutBlock.defaultPara when a build fails, and patched in
	 * place by updateHomeLayout on later passes.
	 */
	public static MathNode cachedHome = null; //cache des exp accueil

	/**
	 * Written by the affi_* commands in handleCommand and by setFilterVisibility and resetFilters;
	 * each of those commands also clears cachedHome, so the panel is rebuilt on the following
	 * redisplay.
	 */
	private static boolean showContacts         = true, //afficher les contacts dans la liste des comptes
			showConversations = true,
			showRequests      = true,
			showNewThings     = false;

	/**
	 * Set together by the three mode commands in handleCommand, giving the pairs (false,true),
	 * (true,false) and (true,true).
	 */
	private static boolean useMode  = true,
			editMode   = true;

	/**
	 * Set by demanderMAJAccueil and cleared in redisplayHome, but only when that call's editor is
	 * a block element.
	 */
	private static boolean refreshPending = false;

	public static boolean defaultVisible = true;
	public static boolean defaultEnabled = true;

	/**
	 * Every field listed here is filled by loadIcons and is null before it runs; getIcon hands
	 * these objects back directly rather than copying them.
	 */
	public static MathNode blankIcon,  noImageIcon,
			orangeDot,   orangeDot2,  redDot,   greenDot,
			blueDot,     yellowDot,   magentaDot,cyanDot,   blackDot,
			nextArrow,   backArrow,   rightArrow,
			upFolderIcon,downTriangleIcon,        upTriangleIcon,
			diamondIcon, checkboxEmptyIcon,       checkboxCheckedIcon,
			deleteIcon,  redStarIcon, doc1Icon,   doc2Icon,    doc3Icon, doc4Icon, deleteMiniIcon, resetMiniIcon,
			addRowIcon,  addColumnIcon,           approxMiniIcon,         sortIcon, closeIcon,
			incrementIcon,decrementIcon, transposeIcon, traceIcon,  zeroMiniIcon, questionMiniIcon,
			colorMiniIcon,          colorMinusMiniIcon, color0MinusMiniIcon,color0MiniIcon,
			color0PlusMiniIcon,     colorPlusMiniIcon, colorBbRIcon,        colorCYMIcon,
			colorVbRIcon,           colorVbBIcon,            colorBbbIcon,
			saveAsIcon,             saveHtmlIcon,
			againIcon,  menuIcon,     gearIcon,
			mediaStartIcon,mediaPauseIcon,        nextMediaIcon,          previousMediaIcon,    takeIcon,
			badBlueIcon,   badRedIcon, badOrangeIcon,    badBlackIcon   , badDoubleRedIcon , badDoubleOrangeIcon , okIcon
	,maskIcon
	,        newStepIcon,duplicateStepIcon
	,        openIcon, saveIcon, refreshIcon, appFileIcon, webBrowserIcon;

	/**
	 * blankElement also marks that loadIcons has already run; the buttons are built from the icons
	 * above, so they are null until loading finishes.
	 */
	public static MathNode blankElement = null,
			orangeButton = null , orangeButton2=null , greenButton = null , redStarButton = null,
			badRedButton = null,//Mauvais dessin rouge
			okButton     = null
	;

	public static int homeNumber = 34400;

	/**
	 * menuBlock is a Cell path into cachedHome that leads to the menu row holding the close
	 * button; buildHome sets it only when it adds that row.
	 */
	private static MathNode menuBlock = null,     //chemin du menu de l'accueil
			pendingBlock = null;
	/**
	 * With redisplayed true the cache is dropped, so the tree is rebuilt from scratch; with false
	 * the cached tree is reused and only re-patched by updateHomeLayout.
	 */
	public static void refreshHome(EditorBlock e,boolean reset
			,boolean redisplayed){

		if(redisplayed)cachedHome=null;
		redisplayHome(e);
	}//refreshHome

	/**
	 * Runs only once: blankElement is assigned early, so a second call returns at once, even if an
	 * exception escaped from a load after that point and left later fields null.
	 */
	public static void loadIcons(){
		if (blankElement!=null){
			return;
		}
		// All images load against EditorBlock.homeInstance, so that instance must exist before
		// this call.
		EditorBlock bookmarkEditor = EditorBlock.homeInstance;

		blankIcon         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/rien.png");
		noImageIcon       = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/no-img.png");
		blankElement=Cell.makeOp("rien",0,LabelKeys.labelWhiteButton,0);
		orangeDot         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/orange.png");
		orangeDot2         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/orange2.png");
		greenDot          = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/green.png");
		redDot          = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/red.png");
		blueDot           = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/blue.png");
		yellowDot         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/yellow.png");
		magentaDot        = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/magenta.png");
		cyanDot           = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/cyan.png");
		blackDot           = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/black.png");
		nextArrow         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/go-next.png");
		backArrow         = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/back.png");
		rightArrow        = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/droite.png");
		upFolderIcon      = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/up-folder.png");
		downTriangleIcon  = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/down-tri.png");
		upTriangleIcon    = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/up-tri.png");
		diamondIcon       = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/losange.png");
		checkboxEmptyIcon     = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/case-a-cocher.png");
		checkboxCheckedIcon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/case-cochee.png");
		deleteIcon         = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/delete.png");
		redStarIcon           = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/etoile_rouge.png");
		doc1Icon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/doc1.png");
		doc2Icon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/doc2.png");
		doc3Icon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/doc3.png");
		doc4Icon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/doc4.png");
		deleteMiniIcon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/delete-mini.png");
		resetMiniIcon   = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/reset-mini.png");
		addRowIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/plus-ligne.png");
		addColumnIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/plus-colonne.png");
		approxMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/approx-mini.png");
		transposeIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/transposer.png");
		traceIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/tracer.png");
		zeroMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/zero-zero-mini.png");
		questionMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/interro-mini.png");
		sortIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/trier.png");
		colorMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur-mini.png");
		colorMinusMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur-moins-mini.png");
		color0MinusMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur0moins-mini.png");
		color0MiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur0-mini.png");
		color0PlusMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur0plus-mini.png");
		colorPlusMiniIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/couleur-plus-mini.png");
		colorBbRIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/coul-BbR.png");
		colorCYMIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/coul-CYM.png");
		colorVbRIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/coul-VbR.png");
		colorVbBIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/coul-VbB.png");
		colorBbbIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/coul-bbb.png");
		closeIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/fermer.png");
		incrementIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/inc.png");
		decrementIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/dec.png");
		saveAsIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/save-as.png");
		saveHtmlIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/save-html.png");
		againIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/again.png");
		gearIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/engrenage.png");
		menuIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/menu.png");
		mediaStartIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/media-start.png");
		mediaPauseIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/media-pause.png");
		nextMediaIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/media-skip-forward.png");
		previousMediaIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/media-skip-backward.png");
		takeIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/prendre.png");
		badBlueIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-bleu.png");
		badOrangeIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-orange.png");
		badRedIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-rouge.png");
		badBlackIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-noir.png");
		badDoubleRedIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-double-rouge.png");
		badDoubleOrangeIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/bad-double-orange.png");
		okIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/ok.png");
		maskIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/mask.png");

		newStepIcon = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/new-step.png");
		duplicateStepIcon	 = ImageElement.loadImage(bookmarkEditor
				, "/com/aristod/ressources/appicons/duplicate-step.png");

		// Must come after the image loads because each button wraps an icon loaded above; the dot
		// and star buttons use width 80 and the bad-red and ok buttons use 100.
		orangeButton = LayoutBlock.buildLabeled(bookmarkEditor, orangeDot, "", 80,LayoutBlock.narrowPage);
		orangeButton2 = LayoutBlock.buildLabeled(bookmarkEditor, orangeDot2, "", 80,LayoutBlock.narrowPage);
		greenButton = LayoutBlock.buildLabeled(bookmarkEditor, greenDot, "", 80,LayoutBlock.narrowPage);
		redStarButton = LayoutBlock.buildLabeled(bookmarkEditor, redStarIcon, "", 80,LayoutBlock.narrowPage);
		badRedButton = LayoutBlock.buildLabeled(bookmarkEditor, badRedIcon, "", 100,LayoutBlock.narrowPage);
		okButton = LayoutBlock.buildLabeled(bookmarkEditor, okIcon, "", 100,LayoutBlock.narrowPage);

		// None of the six buttons above use these five icons, so loading them last does not affect
		// the buttons.
		saveIcon          = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/save.png");
		openIcon          = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/open.png");
		refreshIcon       = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/view-refresh.png");
		appFileIcon       = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/ficon.png");
		webBrowserIcon       = ImageElement.loadImage(bookmarkEditor, "/com/aristod/ressources/appicons/internet-web-browser.png");

	}//loadIcons

	/**
	 * Accepts a Symbol or a String; any other type, or null, leaves the key empty, which matches
	 * nothing and falls through to noImageIcon. Returns null for every key if loadIcons has not
	 * run.
	 */
	public static MathNode getIcon(Object name){
		String iconKey = "";
		if(name instanceof Symbol){
			iconKey = MathNode.toTrimmedString((Symbol) name);
		}
		else if(name instanceof String){
			iconKey = (String) name;
		}
		// A leading "img-" is stripped before matching, so "img-ok" and "ok" both return okIcon.
		if(iconKey.startsWith("img-")){
			iconKey = iconKey.substring(4);
		}
		// Matching is case-sensitive except for "mask", which uses equalsIgnoreCase; "Ok"
		// therefore does not match.
		if(iconKey.equals("rien")){
			return blankIcon;
		}
		if(iconKey.equals("ok")){
			return okIcon;
		}
		if(iconKey.equalsIgnoreCase("mask")){
			return maskIcon;
		}
		if(iconKey.equals("BadRouge")){
			return badRedIcon;
		}
		if(iconKey.equals("BadBleu")){
			return badBlueIcon;
		}
		if(iconKey.equals("BadOrange")){
			return badOrangeIcon;
		}
		if(iconKey.equals("BadNoir")){
			return badBlackIcon;
		}
		if(iconKey.equals("BadDoubleRouge")){
			return badDoubleRedIcon;
		}
		if(iconKey.equals("BadDoubleOrange")){
			return badDoubleOrangeIcon;
		}
		if(iconKey.equals("NewStep")){
			return newStepIcon;
		}
		if(iconKey.equals("DuplicateStep")){
			return duplicateStepIcon;
		}
		if(iconKey.equals("DeleteMini")){
			return deleteMiniIcon;
		}

		if(iconKey.equals("open")){
			return openIcon;
		}
		if(iconKey.equals("again")){
			return againIcon;
		}
		if(iconKey.equals("param")){
			return gearIcon;
		}
		if(iconKey.equals("menu")){
			return menuIcon;
		}
		if(iconKey.equals("start")){
			return mediaStartIcon;
		}
		if(iconKey.equals("pause")){
			return mediaPauseIcon;
		}
		if(iconKey.equals("next")){
			return nextMediaIcon;
		}
		if(iconKey.equals("previous")){
			return previousMediaIcon;
		}
		if(iconKey.equals("red")){
			return redDot;
		}
		if(iconKey.equals("green")){
			return greenDot;
		}
		if(iconKey.equals("blue")){
			return blueDot;
		}
		if(iconKey.equals("yellow")){
			return yellowDot;
		}
		if(iconKey.equals("magenta")){
			return magentaDot;
		}
		if(iconKey.equals("cyan")){
			return cyanDot;
		}
		if(iconKey.equals("black")){
			return blackDot;
		}
		if(iconKey.equals("web")){
			return webBrowserIcon;
		}
		// An unknown key, including the empty key, is printed to standard output and gets the
		// placeholder image rather than null.
		System.out.println("icône non trouvée : " + iconKey);
		return noImageIcon;
	}//getIcon

	/** Refreshes the home layout, optionally rebuilding it from scratch. */
	public static void redisplayHome(EditorBlock e){
		// Acts on the editor named "accueil" in e's context, not on e itself. Any exception,
		// including a failed lookup, is printed and logged, and the steps after it are skipped.
		try{
			// The pending flag is cleared only when e is a block element; for other editors it
			// stays set.
			if(refreshPending && e.isBlockElement()) refreshPending = false;
			// When AppConfig.isAnswered is set, the notified and animating flags are both cleared
			// before the panel is shown again.
			if(AppConfig.isAnswered){
				AppConfig.isNotified     = false;
				AppConfig.isAnimating     = false;
			}

			EditorBlock accueil= e.context.findNode("accueil");
			// Pending mouse actions on the home editor are cancelled before its tree is replaced.
			MouseDispatch.cancelPending(accueil,0);
			// The layout must be updated before the next line, so the editor receives the fresh or
			// patched tree rather than the previous one.
			updateHomeLayout(accueil);
			accueil.current =cachedHome;
			// History is dropped so earlier trees are not kept alongside the new one.
			accueil.history =null;

			// The "afficherPanneau" command runs only after the tree is installed; after that the
			// block is made editable and becomes the context's model.
			CommandHandler cmd=new CommandHandler(accueil, "afficherPanneau", "", "", 0, 0);
			cmd.processCommand();
			CommandHandler.toEditableBlock(accueil);
			e.context.setModel(accueil);

		}catch(Exception ex){
			ex.printStackTrace();
			Log.logError("reAfficherAccueil : " + ex.getMessage());
		}
	}//redisplayHome

	/**
	 * Rebuilds only when the cache is empty; the context is invalidated before the build and laid
	 * out right after it. If the build fails, defaultPara is cached and fatalError stops any
	 * further patching.
	 */
	private static void updateHomeLayout(EditorBlock accueil){
		boolean fatalError = false;
		if(cachedHome==null){
			accueil.context.invalidate();
			if(buildHome(accueil)==false) {
				fatalError = true;
				cachedHome = LayoutBlock.defaultPara;
			}
			accueil.context.layoutNow();
		}
		// Patching continues only when the editor is not a block element or there is a secondary
		// login. buildHome uses the same condition to add the menu row and set menuBlock. A block
		// editor without a secondary login returns here, build or no build.
		if(!accueil.isBlockElement() || AppConfig.hasSecondaryLogin()){
			if(fatalError) return;
		}else{ return; }
		// The current publicity node is written into the cached tree on every pass, so it follows
		// the rotation without a full rebuild.
		cachedHome = TreeCursorEdit.replaceBasic(cachedHome, MathNode.pubPath, PubRotator.getCurrentPub());
		// met à jour le bouton fermer du menu
		boolean fullScreen = !(accueil.isBlockElement() && accueil.context.getCount()<=0);
		boolean noMenu = LayoutBlock.isEmptyNode2(ExprOps.simplify(menuBlock,cachedHome));
		// The menu slot changes only when it disagrees with the screen state. Full screen with an
		// empty menu gets a close button; not full screen with a filled menu gets cleared to
		// narrowPara. For example, a block editor whose context count is 0 is not full screen, so
		// an existing close button is removed.
		boolean closeFilled = fullScreen==noMenu;
		if(closeFilled){
			MathNode newMenu;
			if(fullScreen){
				newMenu = LayoutBlock.appendSeparated(openDocumentsButton("fermer",accueil,""), LayoutBlock.defaultPage);
			}else{
				newMenu=LayoutBlock.narrowPara;
			}
			cachedHome = TreeCursorEdit.replaceBasic(cachedHome,menuBlock,newMenu );
		}
	}

	/** Builds the complete home panel expression tree. */
	public static boolean buildHome(EditorBlock e)
	{
		// Returns false on any exception without touching cachedHome, which is assigned only at
		// the end. Each builder below takes the tree built so far and returns a new tree with one
		// more section added.
		try
		{
			// The first matching editor kind picks the description key: root-editable, then block
			// element, then inline element; any other editor gets an empty key.
			final String d=e.isRootEditable()?"epsilon_writer_descri":
					e.isBlockElement()?"epsilon_chat_descri": e.isInlineElement()?"epsilon_drill_descri" : "";
			final MathNode m1=PubRotator.getCurrentPub();
			final MathNode  m2 = StyleAttrs.sizedStyleLarge(StyleCodes.enlargeStyle(
					StyleCodes.centerAfterBold(MathNode.parseParagraph(e,
							AppConfig.describeSession((e)) + " : " + Translator.translate(d),
							true,false,"",LayoutBlock.defaultPage))),1);

			MathNode m = new Cell(m1,m2);
			// The menu row is a one-row table of five narrowPara cells followed by a space, with
			// the column widths given in its style string.
			if(!e.isBlockElement() || AppConfig.hasSecondaryLogin()) {
				m = Cell.append2(
						m,
						FormulaParser.build(LabelKeys.labelParagraph, LayoutBlock.defaultPage,
								new Cell(
										FormulaParser.build(Symbol.ofEscaped("tableau00"), null, new Cell(
												FormulaParser.build(LabelKeys.labelMatrixLi, null,
														new Cell(LayoutBlock.narrowPara, LayoutBlock.narrowPara, LayoutBlock.narrowPara, LayoutBlock.narrowPara,LayoutBlock.narrowPara),
														"")),
												"%col-width:(5 5 5 460);"),
										LayoutBlock.space),
								""));
				// chemin du menu, où se place le bouton fermer
				menuBlock = new Cell(0, Cell.length(m) - 1, 0, 0, 0);
			}

			//*Section*
			m = FormulaParser.build(LabelKeys.labelSection, LayoutBlock.defaultPage,m,"");
			m= FormulaParser.build(LabelKeys.labelDocument, LayoutBlock.defaultPage,
					new Cell(m), "");

			String lien = "";
			String lang = LinkOpener.getLanguage(e);

			// The diagnostic banners appear only when the application is not synced. The motif
			// "CIG4" goes through applyStyleCodes as centered (C), bold (G, since there is no
			// "GG"), italic (I) and size 4.
			if(!AppConfig.isSynced){
				if(AppConfig.isLocked) m = buildLabeledButton(m,"Version AVEC MENU ENVOYER EN BCC",LayoutBlock.defaultPage,"CIG4");

				if(AppConfig.isHidden) m = buildLabeledButton(m,"Version AVEC CODER DECODER",LayoutBlock.defaultPage,"CIG4");

				if(AppConfig.isDebugMode)
					m = buildLabeledButton(m,"Version CLE NON CODEE",LayoutBlock.defaultPage,"CIG4");


				// Each set option adds a space-prefixed key=value; for example, isCompact true and
				// debugLevel 2 give " AVEC_DEBUG=true AVEC_TRACE_LIVE=2". The banner is added only
				// if at least one option is set.
				String s = "";

				if (AppConfig.isCompact) {
					s += " AVEC_DEBUG=" + AppConfig.isCompact;
				}

				if (AppConfig.isFullscreen) {
					s += " AVEC_COLLER_HTML_SOURCE=" + AppConfig.isFullscreen;
				}

				if (AppConfig.debugLevel > 0) {
					s += " AVEC_TRACE_LIVE=" + AppConfig.debugLevel;
				}
				if (AppConfig.isHighContrast)
					s += " AVEC_TRACE_POST=true";

				if (AppConfig.isInitialized) {
					s += " AVEC_VERIFICATION=true";
				}
				if (AppConfig.isWaiting) {
					s += " AVEC_MENU_SCORE=true";
				}
				if (!s.equals(""))
					m = buildLabeledButton(m,s,LayoutBlock.defaultPage,"CIG4");


				// The new-version link needs a non-interactive session and isExporting set by
				// checkLatestVersion. The tree is wrapped in two extra sections before the link,
				// and "GG4" enlarges it (GG takes the place of bold) at size 4.
				if(!AppConfig.isInteractive){
					if(AppConfig.isExporting)
					{
						final MathNode s1 = LayoutBlock.wrapSection(LayoutBlock.sectionLabel,m,LayoutBlock.defaultPage,true);
						final MathNode s2 = LayoutBlock.wrapSection(LayoutBlock.sectionLabel,s1,LayoutBlock.defaultPage,true);
						lien = "https://epsilonwriter.com/download/" + lang + "/getEpsilonwriter.html";
						final MathNode s3 = buildLinkButton(s2, Translator.translate("nouvelle_version_dispo"), ">>",
								lien, LayoutBlock.defaultPage, "GG4");
						m=s3;
					}
				}


			}
			// The footer with the two site links is added on every path through this method.
			m = buildPubliFooter(e, m, lang, lien);


			// The version link and the directories section are skipped only for a block editor in
			// a synced session. "CIG1" styles the version line centered, bold, italic and size 1.
			if(!e.isBlockElement() || !AppConfig.isSynced){
				m = buildLinkButton(LayoutBlock.wrapSection(LayoutBlock.sectionLabel,m,LayoutBlock.defaultPage,true)
						, AppConfig.getVersionDescription(e.rootElement, true,true)
						, ">>", "http://www.aristod.fr/"+ lang.toUpperCase(), LayoutBlock.defaultPage, "CIG1");
				m = LayoutBlock.wrapSection(LayoutBlock.sectionLabel,m,LayoutBlock.defaultPage,true);

				MathNode appRow;
				// With showWelcome set, the application-directory row becomes an empty paragraph,
				// but the AppData row and its button are still appended below.
				if(AppConfig.showWelcome) appRow = LayoutBlock.emptyParagraph;
				else
					appRow = LayoutBlock.appendParagraph(MathNode.parseParagraph(e,
							"App: " + StringUtils.escapeBackslashes(AppConfig.userHome),
							true,false,"",LayoutBlock.defaultPage),
							buildNavButton("ouvrir_app_dir",Translator.translate("ouvrir_rep_application")));

				// The button commands "ouvrir_app_dir" and "ouvrir_appData_dir" are the ones
				// handleCommand handles by opening AppConfig.userHome and AppConfig.logFile.
				final MathNode appDataRow = LayoutBlock.appendParagraph(
								LayoutBlock.appendLine(appRow,
										"    AppData: " + StringUtils.escapeBackslashes(AppConfig.logFile),
										true)
								,buildNavButton("ouvrir_appData_dir",
										Translator.translate("ouvrir_rep_app_data")));
				// appDataRow serves both as the operator content and as the text source of the
				// sized value that styles it.
				m = LayoutBlock.wrapSection(
						FormulaParser.buildOperator(appDataRow,StyleAttrs.buildSizedValue(appDataRow.getText(),1,true)),
						m,LayoutBlock.defaultPage,true);
			}
			cachedHome=m;
		}catch(Exception ex){
			Log.logError("construire_exp_accueil : " + ex.getMessage());
			return false;

		}
		return true;

	}

	/** Builds the last-session panel entry. */
	public static MathNode buildLastSession(MathNode m){

		// m is first wrapped under an empty paragraph at narrow width, then the paragraph of
		// AppConfig.lastSessionId, enlarged and sized 4, is added as a section around it.
		MathNode m1 =LayoutBlock.wrapSection(LayoutBlock.emptyParagraph,m,LayoutBlock.narrowPage,true);
		final MathNode m2 = MathNode.parseParagraph(null
				,AppConfig.lastSessionId,
				true,false,"",LayoutBlock.defaultPage);
		m=LayoutBlock.wrapSection(
				FormulaParser.buildOperator(StyleCodes.enlargeStyle(m2),StyleAttrs.buildSizedValue(m2.getText(),4,true))
				,m1,LayoutBlock.defaultPage,true);
		return m;
	}

	/**
	 * Builds a one-row, two-column table: the first cell is the first child of an empty narrow
	 * paragraph, used as a spacer, and the second holds both site links. The table is then added
	 * to m as a new section.
	 */
	private static MathNode buildPubliFooter(EditorBlock e, MathNode m, String lang, String lien) {

		final MathNode m01 = FormulaParser.getFirstChild(LayoutBlock.wrapTextParagraph(LayoutBlock.narrowPage,""));
		final MathNode m11 = buildLinkButton(LayoutBlock.wrapTextParagraph(LayoutBlock.narrowPage,"")
				, "epsilonwriter.com", ">>",
				"https://epsilonwriter.com/" + lang + "/index.html",
				LayoutBlock.narrowPage, "G1");
		// The language in this link is passed through getSupportedLanguage with the list
		// ";fr;en;", while the first link uses the editor language as is.
		final String epsilonPubliUrl = "https://epsilon-publi.net/siteTemplate.php?lang=" + LinkOpener.getSupportedLanguage(e, ";fr;en;") + "&page=accueil.php";
		// The second link is appended to the paragraph holding the first, and its first child is
		// then taken, so both links land in one cell.
		final MathNode m21 = FormulaParser.getFirstChild(buildLinkButton(m11
				, Translator.translateWithParam(e.rootElement, "message_init_accederPubli", "epsilon-publi.net"), ">>",
				epsilonPubliUrl,
				LayoutBlock.narrowPage, "G1"));
		final MathNode m3 = FormulaParser.build(LabelKeys.labelMatrixLi, null,
				new Cell(m01, m21), "");
		final MathNode m4 = FormulaParser.build(Symbol.of("tableau00"), null, new Cell(m3), "%col-width:(20 350);");
		m = LayoutBlock.wrapSection(
				FormulaParser.build(LabelKeys.labelParagraph, LayoutBlock.defaultPage,
						new Cell(m4, LayoutBlock.space), ""),
				m, LayoutBlock.defaultPage, true);


		return m;
	}

	private static MathNode buildTextButton(MathNode location, String text, String next) {
		return buildButton(location, text, null, next);
	}
	/**
	 * The button is a Cell of the text as a Symbol, the icon (null allowed), the white-button
	 * label and the default number. A non-empty next is appended as an escaped Symbol, and the
	 * whole is scaled to 80 alongside location.
	 */
	private static MathNode buildButton(MathNode location, String text, MathNode icon, String next) {
		MathNode button =  new Cell(Symbol.of(text),icon ,
				LabelKeys.labelWhiteButton,
				CachedNumber.defaultNumber);

		// With an empty next, the button keeps only its four base elements.
		if(!next.equals("")){
			button= Cell.append2(button,Symbol.ofEscaped(next));
		}
		return Negator.scaleWithScript(location, button,"",80);
	}//buildButton

	private static MathNode buildNavButton(String text, String next) {
		// Navigation buttons always use nextArrow beside them and have no icon of their own.
		return buildDocumentsButton(text, null, next);
	}//buildNavButton

	private static MathNode buildDocumentsButton(String text, MathNode icon, String next) {
		return buildButton(nextArrow,text,icon ,next);
	}//buildDocumentsButton

	/**
	 * With an empty next, the caption key is chosen by editor kind and then translated; the result
	 * is zoomed to 140 over the whole range, which -1,-1 selects. updateHomeLayout uses it with
	 * "fermer", a command handleCommand handles.
	 */
	public static MathNode openDocumentsButton(String text,EditorBlock e,String next) {

		if(next.isEmpty()) next=e.isBlockElement()?"aller_chats_documents":"aller_documents";
		return StyleCodes.applyZoomToRange(buildTextButton(backArrow,text,Translator.translate(next)),null,-1,-1,140);
	}

	public static MathNode buildLabeledButton(MathNode m , String labelText, MathNode fin, String motifstr) {
		// With an empty separatorL, buildIconCell skips the whole link part, so only the styled
		// text paragraph is added to m.
		return buildIconCell(m
				, labelText, "", "", CachedNumber.defaultNumber, "", "",
				null, "",  "", null
				,fin,motifstr);
	}//buildLabeledButton

	public static MathNode buildLinkButton(MathNode m, String text, String separatorL, String s1, MathNode f, String motif) {
		// Only the left link is filled, using separatorL as its caption and s1 as its target; the
		// right and third links stay empty.
		return buildIconCell(m,text,separatorL,s1, CachedNumber.defaultNumber,"","",null,"","",null,f
				,motif);
	}//buildLinkButton

	public static MathNode buildIconCell(MathNode parent
			, String labelText, String separatorL, String s1
			, MathNode cursor
			, String separatorR, String s2
			, MathNode icon
			, String separator, String s3, MathNode icon2
			, MathNode f, String motif) {
		// The label is translated after its backslashes are escaped, then parsed as a paragraph at
		// width f.
		String text = Translator.translate(
				StringUtils.escapeBackslashes(labelText));
		MathNode m = MathNode.parseParagraph(null,text,
				true, false, "", f);
		// Links are built only when separatorL is non-empty; the right and third links are checked
		// only inside this branch, so they are ignored when separatorL is empty.
		if(!separatorL.equals("")){
			MathNode text1=m.getParent();
			// A space is added only if the text line does not already end in a blank, so the first
			// link is never glued to the text.
			if(Cell.lastElement(text1).getLeft()!= LabelKeys.labelBlank){
				text1 = Cell.append2(text1, LayoutBlock.space);
			}

			MathNode m1;
			// An http URL target gets a loader element; any other target becomes a blue-link text
			// script holding the escaped target and the cursor.
			if(StringUtils.isHttpUrl(s1)) {
				m1 =Negator.makeCharger(separatorL, s1);
			}else{
				m1= Negator.makeTextScript(separatorL, new Cell(
								Symbol.ofEscaped(s1), cursor, LabelKeys.labelBlueLink, CachedNumber.defaultNumber
						),"",100);
			}


			m1 = Cell.append2(text1, m1);


			if (!separatorR.equals("")) {
				// A three-fold repeated word separates this link from the previous one; the third
				// link below uses the same spacer.
				m1 = Cell.append2(m1,
						TextBox.repeatWord(3,""));
				MathNode m2;
				if(StringUtils.isHttpUrl(s2)){
					m2 = Negator.makeCharger(separatorR, s2);
				}
				else {
					m2 =  Negator.makeTextScript(separatorR, new Cell(Symbol.ofEscaped(s2),
							icon, LabelKeys.labelBlueLink, CachedNumber.defaultNumber)
					,"",100);
				}
				m1 = Cell.append2(m1, m2);
			}
			if (!separator.equals("")) {
				m1 = Cell.append2(m1,
						TextBox.repeatWord(3,""));
				final MathNode m3;
				if(StringUtils.isHttpUrl(s3)){
					m3 = Negator.makeCharger(separator, s3);
				}
				else {
					m3 = Negator.makeTextScript(separator, new Cell(Symbol.ofEscaped(s3),
							icon2, LabelKeys.labelBlueLink, CachedNumber.defaultNumber),"",100);
				}
				m1= Cell.append2(m1,m3);
			}
			m1 = Cell.append2(m1, LayoutBlock.space);

			// m's children are replaced by the line built from m's parent, so the links join the
			// text line instead of forming a new paragraph.
			m= FormulaParser.replaceChildren(m,m1);
		}
		m = applyStyleCodes(m,motif);
		return LayoutBlock.wrapSection(m,parent,f,true);
	}//buildIconCell

	/**
	 * Codes are found by substring search. "GG" enlarges and excludes bold, and the first digit
	 * found, checked in the order 1 to 4, sets the size; for example, "G12" gives bold and size 1.
	 */
	private static MathNode applyStyleCodes(MathNode m, String motif) {
		if(motif.indexOf("C") >=0)
			m = StyleCodes.centerOnly(m);
		if(motif.indexOf("GG") >=0)
			m = StyleCodes.enlargeStyle(m);
		else
		if(motif.indexOf("G") >=0)
			m = StyleCodes.boldStyle(m);
		if(motif.indexOf("I") >=0) m = StyleCodes.italicStyle(m);

		if(motif.indexOf("1") >=0) m = StyleAttrs.sizedStyleLarge(m,1);
		else if(motif.indexOf("2") >=0) m = StyleAttrs.sizedStyleLarge(m,2);
		else if(motif.indexOf("3") >=0) m = StyleAttrs.sizedStyleLarge(m,3);
		else if(motif.indexOf("4") >=0) m = StyleAttrs.sizedStyleLarge(m,4);

		return m;
	}//applyStyleCodes

	/**
	 * Accepts only names that start with the 13-character prefix and whose extension is "txt". It
	 * keeps the part between the prefix and the extension, then left-pads the integer part with
	 * zeros to 4 digits so that string comparison orders versions. Example: a name ending in
	 * "5.2.txt" gives "0005.2", and one ending in "12.txt" gives "12.0" and then "0012.0".
	 */
	private static String parseVersion(String v){
		v=v.toLowerCase();
		if(!v.startsWith("epsilonwriter"))  {return "";}
		int i = StringUtils.findExtensionDot(v);
		if((i >= 0) && v.substring(i + 1).equals("txt")) {
			v = v.substring(13,i);
			i = StringUtils.findExtensionDot(v);
			int j=v.indexOf(".");
			// A dot reported by findExtensionDot that is not the first dot means two or more dots,
			// so the name is rejected.
			if((i >= 0) && j!= i ) {return "";}
			// The check starts at the second character, and any character other than a digit or a
			// dot gives an empty result.
			for(int k=1; k<v.length(); k++) {
				if(!(
						(v.charAt(k) == '.') || ((v.charAt(k) >= '0') && (v.charAt(k) <= '9')))) {
					return "";
				}
			}
			if(i<0){v+=".0";}
			j=v.indexOf(".");
			while(j<=3){
				v = '0' + v;
				j++;
			}
			return v;
		}//if i
		return "";
	}//parseVersion

	/**Détermine si la version courante de l'éditeur est inférieure à la version de référence (page de publicité ).
	 * Si oui le booléen d'exportation est mis à true. Ainsi un message est affiché sur la page d'accueil.
	 * Si l'application est synchronisée ou qu'il s'agit d'un drill ,ce message n'apparaît pas.
	 *
	 * AppConfig.lastError contient la version de la page de pub ; vide, elle est relue du fichier,
	 * sinon elle y est enregistrée.
	 */
	public static void checkLatestVersion(EditorBlock e){
		// Does nothing unless exam mode is on and the editor is root-editable or a block element.
		if(!AppConfig.isExamMode) return;
		if(!e.isRootEditable() && !e.isBlockElement()) return;
		final String filename=AppConfig.logFile+AppConfig.baseUrl+"DerniereVersion.txt";

		if(AppConfig.lastError.equals("")) {
			AppConfig.lastError = AppFiles.readFileText(filename);
		}else {
			AppFiles.writeUtf8(filename,AppConfig.lastError);
			// isReadOnly is set only on the branch that writes the stored version to the file.
			AppConfig.isReadOnly=true;
		}
		// isExporting is cleared before every early return below, so any unreadable url or version
		// leaves the new-version link hidden.
		AppConfig.isExporting =false;
		// The url attribute of the '|'-separated value is cut after its last '/', keeping only the
		// file name for parseVersion.
		String str = StringUtils.getAttributeValue(AppConfig.lastError,'|',"url");
		int i = StringUtils.lastIndexOfCharIn(str,'/');
		if (i < 0) {
			return;
		}
		str = str.substring(i + 1);
		final String version1 = parseVersion(str);
		if(version1.equals("")) return;
		str  = "epsilonwriter" + AppConfig.getVersion((e.rootElement)) + ".txt";
		final String version0 = parseVersion(str);
		if(version0.equals("")) {
			return;
		}
		// Both versions are padded by parseVersion, so comparing the strings compares the integer
		// parts as numbers; for example, "0005.2" is less than "0012.0", which sets isExporting.
		AppConfig.isExporting =(version0.compareTo(version1) < 0);
	}//checkLatestVersion

	private static void demanderMAJAccueil(EditorBlock e){
		// Only marks and clears the cache; handleCommand calls redisplayHome right after, and that
		// call does the rebuild.
		refreshPending = true;
		cachedHome =null;
	}

	private static void setFilterVisibility(boolean showAll) {
		showContacts=showAll;
		showConversations=showAll;
		showRequests =showAll;
		// New items are switched off whatever showAll is.
		showNewThings=false;
	}

	/**Affiche les contacts, les conversations et les nouveautés, sans les demandes. */
	public static void resetFilters() {
		showContacts=true;
		showConversations=true;
		showRequests =false;
		showNewThings=true;
	}

	/** Handles clicks and commands coming from the home panel. */
	public static void handleCommand(EditorBlock editor
			, MathNode command, MathNode arg) {
		// arg's first element is the command name and its second is the parameter. Names compare
		// case-insensitively, except the "choix_connexion" prefix test, which is case-sensitive.
		String commandName = MathNode.toTrimmedString(Cell.car(arg));
		final MathNode parameter= Cell.second(arg);


		// An empty name or "rien" returns without redisplaying; every other path except "fermer"
		// ends in redisplayHome, including unknown commands.
		if(commandName.equalsIgnoreCase("") || commandName.equalsIgnoreCase("rien")) return;

		if(commandName.equalsIgnoreCase("chargerweb")){
			Explorer.openUrl(editor,MathNode.toTrimmedString(parameter),
					false,true);
		}
		else if(commandName.equalsIgnoreCase("actualiser")){
			demanderMAJAccueil(editor);
		}
		//connexion Publi
		else if(commandName.startsWith("choix_connexion")){

			String siteURL="";

			String commandName1;
			// Both branches send "choix_connexion"; only the epsi_publi variant passes a site URL,
			// and the others pass an empty one.
			if(commandName.equalsIgnoreCase("choix_connexion_epsi_publi")) {
				siteURL="https://epsilon-publi.net/";
				commandName1 = "choix_connexion";
			}else commandName1="choix_connexion";
			CommandHandler cmd = new CommandHandler(editor, commandName1, siteURL, "",0, 0);
			cmd.processCommand();
		}else if(commandName.equalsIgnoreCase("connexion_site")) {
			// The parameter selects an entry of AppConfig.bookmarkSettings, and that entry's text
			// becomes the connection target.
			String s00=FormulaParser.toTrimmedText(Cell.elementAt(AppConfig.bookmarkSettings,parameter));
			CommandHandler cmd = new CommandHandler(editor, "choix_connexion", s00, "",0, 0);
			cmd.processCommand();

		}
		else if(commandName.equalsIgnoreCase("connexion_compte")) {
			// The selected noteSettings entry is a pair whose two texts are joined as
			// "first|second" for the connection command.
			MathNode couple = Cell.elementAt(AppConfig.noteSettings,parameter);
			String s00=FormulaParser.toTrimmedText(Cell.car(couple));
			String s01=FormulaParser.toTrimmedText(Cell.second(couple));
			CommandHandler cmd = new CommandHandler(editor, "choix_connexion",s00+"|"+s01, "", 0, 0);
			cmd.processCommand();

		}

		else if(commandName.equalsIgnoreCase("affi_tout")){
				// Turns on contacts, conversations and requests, and turns off new items.
				setFilterVisibility(true);
			cachedHome =null;

		}else if(commandName.equalsIgnoreCase("affi_contacts")){
			// The plain affi_* commands show only their own category; the _en_plus variants add
			// their category and leave the others unchanged.
			setFilterVisibility(false);
			showContacts=true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("affi_contacts_en_plus")){
			showContacts=true;

			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("affi_conversations")){
			setFilterVisibility(false);
			showConversations=true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("affi_conversations_en_plus")){
			showConversations=true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("affi_demandes")){
			setFilterVisibility(false);
			showRequests =true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("affi_demandes_en_plus")){
			showRequests =true;
			cachedHome =null;
		}else if (commandName.equalsIgnoreCase("affi_NewThings")) {
			// Uses resetFilters, so requests are hidden while contacts, conversations and new
			// items are shown.
			resetFilters();
			cachedHome = null;
		}else if(commandName.equalsIgnoreCase("mode_modifier")){
			useMode=false;
			editMode=true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("mode_utiliser")){
			useMode =true;
			editMode=false;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("les_deux_modes")){
			useMode =true;
			editMode=true;
			cachedHome =null;
		}else if(commandName.equalsIgnoreCase("ouvrir_app_dir")){
			LinkOpener.openFile(editor, AppConfig.userHome);
		}
		else if(commandName.equalsIgnoreCase("ouvrir_appData_dir")){
			LinkOpener.openFile(editor, AppConfig.logFile);
		}
		else if(commandName.equalsIgnoreCase("fermer")){
			// Closes only when the context count is above zero, and returns without redisplaying,
			// since the panel is being left.
			if(editor.context.getCount()>0)
				closeHome(editor);
			return;
		}
		else if(commandName.equalsIgnoreCase("deconnexion")){
			CommandHandler cmd = new CommandHandler(editor, "deconnexion","","",0, 0);
			cmd.processCommand();
		}
		else {
			// An unknown command is logged and still falls through to the redisplay below.
			Log.logError("Accueil, commande inconnue : "+commandName);
		}
		redisplayHome(editor);
	}//handleCommand

	/** Sends the close command and dispatches it once processed. */
	public static void closeHome(EditorBlock e){
		// The command is dispatched to the context only if processCommand returns true.
		CommandHandler cmd = new CommandHandler(e, "fermer","","",0, 0);
		if(cmd.processCommand())
			e.context.dispatch(cmd );
	}//closeHome

}//class
