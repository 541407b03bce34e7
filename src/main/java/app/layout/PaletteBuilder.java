/*
 * Registers button and palette definitions, each parsed from a bracketed text form, into static
 * lists, and turns a named palette into a laid-out block of button rows. buildPalette finds the
 * palette and passes each toolbar name list to fitToolBarWidth. That method calls layoutButtonRow
 * to resolve names to registered buttons, filter them by condition and scale them, then measures
 * the row and rebuilds it smaller while it is too wide. Finished palettes are cached in
 * toolBarList under the caller's slot and reused when fitsInSlot accepts a later slot.
 * loadOperatorDefinitions must run before any build, because every lookup reads buttonList and
 * paletteList.
 */
package app.layout;

import app.calc.Translator;
import app.command.HomePanel;
import app.text.Log;
import app.text.StringUtils;


public class PaletteBuilder {

	/**
	 * Registered button forms, newest first. createButton prepends each form, and findInList
	 * returns the first name match, so a later definition with the same name shadows an earlier
	 * one.
	 */
	public static MathNode buttonList = null;
	/**
	 * Registered palette forms, newest first. registerPalette prepends here and to paletteMap in
	 * one statement, and findPaletteNamed searches this list by name.
	 */
	public static MathNode paletteList = null;
	/**
	 * Names of registered palettes only, kept in the same order as paletteList. registerPalette
	 * checks it to refuse a second palette whose name is already present.
	 */
	public static MathNode paletteMap = null;
	public static MathNode spareList = null;
	/**
	 * Name node returned when the nonbouton button was registered. fitToolBarWidth also falls back
	 * to the nonbouton name for an empty next-variable slot.
	 */
	public static MathNode nonButton = null;
	/**
	 * Cache of built palettes. Each entry is the caller's slot list followed by the built block,
	 * appended at the tail, so findFittingToolBar meets older entries first and Cell.lastElement
	 * of a hit gives the block.
	 */
	public static MathNode toolBarList = null;
	/**
	 * Variable names read by position when fitToolBarWidth rewrites btnNextVar entries. An empty
	 * name at the position read yields the nonbouton placeholder instead of a btn button.
	 */
	public static MathNode nextVarList = null;

	/**
	 * Built once by getGreekList: names of the lower-case Greek letter buttons, which become
	 * toolBar1 of palette-grecque.
	 */
	private static MathNode greekLowerList = null;
	/**
	 * Matching capital-letter button names, returned when getGreekList is called with true and
	 * used as toolBar2 of palette-grecque.
	 */
	private static MathNode greekUpperList = null;

	private static String symbolCodesSet1="2020 2021 2206 2207 22b2 22b3 2217 22c6 2729 272a 2218 2022 22c4 2023 210f 212b";
	private static String symbolCodesSet2="263a 2639 2756 270b 270d 270e 2714 2716 2691 2660 2663 2665 2666 266b 2640 2642";
	private static String symbolCodesSet3="";
	private static String symbolCodesSet4="";
	private static boolean loaded=false;
	private static String symbolCodesSet5="2100 2700 2600 2640 2680 2740 2140 2020"; private static String symbolCodesSet6="";
	private static String symbolCodesSet7="2200 2240 2280 22c0 2300 2340 2380 23c0 2980 29c0 2a00 2a40 2a80 2ac0 02c0"; private static String symbolCodesSet8="";
	private static String symbolCodesSet9="00c0 0100 0140 0180 01c0 0200 0240 0280 0380 03c0 0400 0440 0480 04c0 0600 0640 0680 06c0"; private static String symbolCodesSet10="";
	private static String symbolCodesSet11="2180 21c0 2780 27c0 2900 2940 "; private static String symbolCodesSet12="";
	public static String symbolPaletteSym="set_palette_symboles_sym";
	public static String symbolPaletteMath="set_palette_symboles_math";
	public static String symbolPaletteCar="set_palette_symboles_car";
	public static String symbolPaletteFleche="set_palette_symboles_fleche";

	public static String spareKey="";

	/**
	 * Registers the graph-menu buttons and palettes; only loadOperatorDefinitions calls it, as its
	 * last step. Palettes here name buttons defined further down, for example palette-menuGr1
	 * names zoom1 before zoom1 is registered. This works because toolbar lists are stored as
	 * written and resolved only when layoutButtonRow looks each name up.
	 */
	private static void loadMenuDefinitions() {
		// layoutButtonRow reads [zoom 140] as a width percentage. With effectiveScale 20, no zoom2
		// and prescale 100, the width is 20*140/100 = 28 before any bar-height rescale.
		createButton("{[nom menuGr] [image menu] [commande menuGr] [info 1] [zoom 140]}");
		createButton("{[nom tracerGr] [image tracer] [commande calculer] [info tracer] [zoom 200]}");
		createButton("{[nom zoomGr1] [image zoomAvant] [commande menuGr] [info 1] [cadre 0] [couleurFond rien] [zoom 260]}");
		createButton("{[nom zoomGr2] [expression 'xy'] [commande menuGr] [info 2] [cadre 0] [couleurFond rien] [zoom 230]}");
		createButton("{[nom finMenuGr] [expression '{orange [@*@]}'] [commande menuGr] [info fermer] [zoom 230] [cadre 0] [couleurFond rien] }");

		// These menu entries use [zoom 130]. At effectiveScale 20 and prescale 100 each is
		// 20*130/100 = 26 wide before the bar-height rescale.
		createButton("{[nom tracer_une] [texte tracer_une] [commande tracerBtnMenu] [info tracer_une] [zoom 130]}");
		createButton("{[nom tracer_en_plus] [texte tracer_en_plus] [commande tracerBtnMenu] [info tracer_en_plus] [zoom 130]}");
		createButton("{[nom tracer_toutes] [texte tracer_toutes] [commande tracerBtnMenu] [info tracer_toutes] [zoom 130]}");
		createButton("{[nom effacer_graph] [texte effacer_graph] [commande tracerBtnMenu] [info effacer_graph] [zoom 130]}");
		createButton("{[nom enlever_boutons] [texte enlever_boutons] [commande tracerBtnMenu] [info enlever_boutons] [zoom 130]}");
		createButton("{[nom fermerMenuGr] [texte fermer] [commande menuGr] [info fermer] [zoom 130] }");

		// At [zoom 180] and effectiveScale 20 these toggles start at width 36.
		createButton("{[nom btn_document] [texte document] [commande tracerBtnMenu] [info avec_principal] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_graph_seul] [texte graph_seul] [commande tracerBtnMenu] [info sans_principal] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_cacher_graph] [texte cacher_graph] [commande tracerBtnMenu] [info juste_principal] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom montrer_grille] [texte montrer_grille] [commande tracerBtnMenu] [info montrer_grille] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom cacher_grille] [texte cacher_grille] [commande tracerBtnMenu] [info cacher_grille] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom tempo_1] [texte tempo_1] [commande tracerBtnMenu] [info tempo_1] [zoom 130]}");
		createButton("{[nom btn_zoom] [texte Zoom] [commande menuGr] [info palette-menuGr1] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_tempo] [texte tempo] [commande menuGr] [info palette-tempo] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_persistance] [texte persistance] [commande menuGr] [info palette-persistance] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_degrade] [texte degrade] [commande menuGr] [info palette-degrade] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_legende] [texte legende] [commande menuGr] [info legende] [cadre 0] [couleurFond rien] [zoom 180]}");
		createButton("{[nom btn_tracer_navigateur] [texte tracer_navigateur] [commande tracerBtn] [info @start\u00B5] [cadre 0] [couleurFond rien] [zoom 180]}");

		// These label entries carry no commande. At [zoom 230] they come out 2.3 times the base
		// width, before any bar-height rescale.
		createButton("{[nom txt_tempo] [texte tempo] [cadre 0] [couleurFond rien] [zoom 230]}");
		createButton("{[nom txt_boucle] [texte en_boucle] [cadre 0] [couleurFond rien] [zoom 230]}");
		createButton("{[nom txt_persistance] [texte persistance] [cadre 0] [couleurFond rien] [zoom 230]}");
		createButton("{[nom txt_degrade] [texte degrade] [cadre 0] [couleurFond rien] [zoom 230]}");
		createButton("{[nom txt_legende] [texte legende] [cadre 0] [couleurFond rien] [zoom 230]}");

		// The justifier attribute turns on fitToolBarWidth's shrink loop for each row of this
		// palette, and hauteurBarre overrides the caller's bar height. buildPalette reads toolBar1
		// through toolBar8 and skips any number that is absent.
		createPalette("{[nom palette-menuGr0] [justifier vrai] [hauteurBarre 25] [largeur 50] [toolBar1 (finMenuGr)] [toolBar2 (tracerGr)] [toolBar3 (zoomGr1)]}");
		createPalette("{[nom palette-menuGr1] [justifier vrai] [hauteurBarre 25] [largeur 115] [toolBar1 (zoom1 finMenuGr)] [toolBar2 (zoom-dec14 zoomdec14)] [toolBar3 (zoom-2 zoom2)] [toolBar4 (zoom-5 zoom5)] [toolBar5 (zoomGr2)]}");
		// Toolbar numbers need not be consecutive. This palette has no toolBar2 or toolBar3;
		// buildPalette skips those indexes and produces five rows.
		createPalette("{[nom palette-menuGr2] [justifier vrai] [hauteurBarre 25] [largeur 115] [toolBar1 (zoom1 finMenuGr)] [toolBar4 (zoom-2x zoom2x)] [toolBar5 (zoom-5x zoom5x)] [toolBar6 (zoom-2y zoom2y)] [toolBar7 (zoom-5y zoom5y)]}");
		// Six toolbars, still within the eight that buildPalette reads. A toolBar9 attribute would
		// never be looked at.
		createPalette("{[nom palette-tempo] [justifier vrai] [hauteurBarre 25] [largeur 120] [toolBar1 (txt_tempo finMenuGr)] [toolBar2 (tempo1)] [toolBar3 (tempo-dec14 tempodec14)] [toolBar4 (tempo-2 tempo2)][toolBar5 (txt_boucle)] [toolBar6 (boucle_oui boucle_non)]}");

		// The persistance buttons named here are registered further down, after this palette. Like
		// every palette in this method, it carries justifier, so rows that are too wide are
		// shrunk.
		createPalette("{[nom palette-persistance] [justifier vrai] [hauteurBarre 25] [largeur 160] [toolBar1 (txt_persistance finMenuGr)] [toolBar2 (persistance0)] [toolBar3 (persistance-1 persistance1)] [toolBar4 (persistance-3 persistance3)] [toolBar5 (persistance-10 persistance10)] }");
		// The degrade buttons it names are also registered below. The palette stores only their
		// names until layout.
		createPalette("{[nom palette-degrade] [justifier vrai] [hauteurBarre 25] [largeur 150] [toolBar1 (txt_degrade finMenuGr)] [toolBar2 (degrade0)] [toolBar3 (degrade_w degrade_1)] [toolBar4 (degrade_c degrade_2)]}");

		// Buttons named by palette-tempo, palette-persistance, palette-degrade and the zoom
		// palettes are registered from here on, after those palettes, which only hold their names.
		createButton("{[nom tempo-dec14] [expression '@:{dec 1 4}'] [commande tracerBtn] [info @tempo_-dec14] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom tempo-2] [expression '@:2'] [commande tracerBtn] [info @tempo_-2] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom tempo1] [expression '1s'] [commande tracerBtn] [info @tempo_1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom tempo2] [expression '@*2'] [commande tracerBtn] [info @tempo_2] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom tempodec14] [expression '@*{dec 1 4}'] [commande tracerBtn] [info @tempo_dec14] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom boucle_oui] [texte oui] [commande tracerBtn] [info @boucle_1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom boucle_non] [texte non] [commande tracerBtn] [info @boucle_0] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance-1] [expression '-1'] [commande tracerBtn] [info @persistance_-1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance-3] [expression '-3'] [commande tracerBtn] [info @persistance_-3] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance-10] [expression '-10'] [commande tracerBtn] [info @persistance_-10] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance0] [texte 'non'] [commande tracerBtn] [info @persistance_0] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance1] [expression '+1'] [commande tracerBtn] [info @persistance_1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance3] [expression '+3'] [commande tracerBtn] [info @persistance_3] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom persistance10] [expression '+10'] [commande tracerBtn] [info @persistance_10] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom degrade_w] [texte 'W'] [commande tracerBtn] [info @degrade_0] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom degrade_c] [texte 'CO'] [commande tracerBtn] [info @degrade_3] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom degrade0] [texte 'non'] [commande tracerBtn] [info @degrade_-1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom degrade_1] [texte 'M1'] [commande tracerBtn] [info @degrade_1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom degrade_2] [texte 'M2'] [commande tracerBtn] [info @degrade_2] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-5] [expression '@:5'] [commande zoomGraph] [info -5] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-2] [expression '@:2'] [commande zoomGraph] [info -2] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-dec14] [expression '@:{dec 1 4}'] [commande zoomGraph] [info -dec14] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom1] [texte '100%'] [commande zoomGraph] [info 1] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoomdec14] [expression '@*{dec 1 4}'] [commande zoomGraph] [info dec14] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom2] [expression '@*2'] [commande zoomGraph] [info 2] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom5] [expression '@*5'] [commande zoomGraph] [info 5] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-5x] [expression 'x:5'] [commande zoomGraph] [info -5x] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-2x] [expression 'x:2'] [commande zoomGraph] [info -2x] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom2x] [expression 'x*2'] [commande zoomGraph] [info 2x] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom5x] [expression 'x*5'] [commande zoomGraph] [info 5x] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-5y] [expression 'y:5'] [commande zoomGraph] [info -5y] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom-2y] [expression 'y:2'] [commande zoomGraph] [info -2y] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom2y] [expression 'y*2'] [commande zoomGraph] [info 2y] [cadre 0] [couleurFond rien] [zoom 230] }");
		createButton("{[nom zoom5y] [expression 'y*5'] [commande zoomGraph] [info 5y] [cadre 0] [couleurFond rien] [zoom 230] }");
}

	/**
	 * Registers every editor button and palette, including the Greek letter set, and finally calls
	 * loadMenuDefinitions. Buttons and palettes may come in any order relative to each other,
	 * because names inside toolbars are resolved at layout time. Run it before buildPalette or any
	 * button lookup.
	 */
	public static void loadOperatorDefinitions() {


		createButton("{[nom plus] [expression '{plus @ @}'] [commande insere] [info plusxx]}");
		createButton("{[nom moins] [expression '{moins @}'] [commande insere] [info moinsxx]}");
		createButton("{[nom pm] [expression '{pm @ @}'] [commande insere] [info xpxmx] [extraLargeur -4]}");
		createButton("{[nom mp] [expression '{mp @ @}'] [commande insere] [info xmxpx] [extraLargeur -4]}");
		createButton("{[nom multiplier] [expression '@*@'] [commande insere] [info croixx]}");
		createButton("{[nom point] [expression '@.@}'] [commande insere] [info poxixnt]}");
		createButton("{[nom puissance] [expression 'a^[n]'] [commande insere] [info pxoxw] [extraLargeur 10]}");
		createButton("{[nom indice] [expression 'a_[i]'] [commande insere] [info sxuxb] [extraLargeur 10]}");
		createButton("{[nom indice_exposant] [expression '{indiceExposant _[i] ^[n] a}'] [commande insere] [info powxsubx] [extraLargeur 10]}");
		createButton("{[nom parenthese] [expression '(a)'] [commande insere] [info pxaxrx]}");
		createButton("{[nom abs] [expression '{abs a}'] [commande insere] [info axbxs]}");
		createButton("{[nom a_sur_b] [expression '{frac a b }'] [commande insere] [info fxrxaxc]}");
		createButton("{[nom 2points] [expression '@:@'] [commande insere] [info x2xpxt]}");
		createButton("{[nom slash] [expression '@/@'] [commande insere] [info sxlaxh]}");
		createButton("{[nom div] [expression '{div @ @}'] [commande insere] [info dxixv]}");
		createButton("{[nom racine] [expression '{root [a]}'] [commande insere] [info rxoxoxt2] [extraLargeur 10]}");
		createButton("{[nom racine_n] [expression '{root ^[n] [a]}'] [commande insere] [info rxoxoxtn] [extraLargeur 10]}");

		// Many names in these toolbar lists, such as pi and theta, are registered further down in
		// this method. None of the palettes here has justifier, hauteurBarre or sans_marge, so
		// their rows use the caller's bar height and skip the shrink loop unless needHeight forces
		// it.
		createPalette("{[nom palette-operateurs-base-all] [titre '\u00D7\u00A4\u00F7\u00A4\u221A\u00A4\u2264'] [couleurFond math] [toolBar1 (pi theta rho infini parenthese abs plus moins pm mp multiplier point a_sur_b slash 2points div puissance indice indice_exposant racine racine_n facto rouge orange bleu vert noir xxx cadre varUnification)] [toolBar2 (egal different equiv tilda approx inferieur inferieuregal superieur superieuregal ounat systeme vecteur produit_scal produit_vect norme produit_scal_vv produit_vect_vv norme_v angle avec quand)] }");
		// A smaller variant of the all palette. Each palette is laid out on its own, so one button
		// name may appear in several palettes and is resolved separately in each.
		createPalette("{[nom palette-operateurs-base-1] [titre \u221A\u00A4\u2264] [titreEtroit \u221A] [couleurFond math] [toolBar1 (pi theta infini parenthese abs plus moins multiplier point a_sur_b slash div puissance indice indice_exposant)] [toolBar2 (egal different equiv tilda approx inferieur inferieuregal superieur superieuregal racine racine_n facto)] }");
		createPalette("{[nom palette-operateurs-base-2] [titre '{\u00A4\u2192'] [titreEtroit '{'] [couleurFond math] [toolBar1 (ounat systeme vecteur produit_scal produit_vect norme produit_scal_vv produit_vect_vv norme_v)] [toolBar2 (avec quand pour angle xxx cadre varUnification)] }");

		// nonbouton_etroit is an ordinary registered button with a one-space text and largeur 10,
		// defined below like any other entry.
		createPalette("{[nom palette-fonctions-all] [titre sin\u00A4lim] [couleurFond math] [toolBar1 (pi theta rho infini parenthese abs plus moins multiplier a_sur_b puissance indice indice_exposant racine racine_n facto min max ln log log_n exp aplus amoins limite prime dx df_sur_dx drondx drondf_sur_drondx)] [toolBar2 (donne fx gx hx f_primex g_primex h_primex sin cos tan cot arcsin arccos arctan sinh cosh tanh coth nonbouton_etroit avec quand)] }");

		createPalette("{[nom palette-fonctions-1] [titre sin] [couleurFond math] [toolBar1 (donne sin cos tan cot arcsin arccos arctan)] [toolBar2 (fx min max ln log exp aplus amoins limite prime dx)] }");

		createPalette("{[nom palette-ensembles-all] [titre \u2200\u00A4\u2208\u00A4\u211D\u00A4\u21D2] [couleurFond math] [toolBar1 (infini appartient nappartientpas inclus noninclus union intersection setminus  vide ensemble1 ensemble2  FFintervalle  FOintervalle  OFintervalle  OOintervalle  naturels entiers rationnels reels complexes  cardinal)] [toolBar2 (vrai faux etnat ounat nonnat etsymbole ousymbole nonsymbole  qqsoit existe existepas  implique impliquepar equivalent droite gauche gauchedroite doublefleche donne monte descend barre barrelarge doublebarre)] }");
		createPalette("{[nom palette-ensembles-1] [titre \u2208] [couleurFond math] [toolBar1 (infini appartient nappartientpas inclus noninclus union intersection setminus naturels entiers rationnels reels complexes cardinal)] [toolBar2 (vide ensemble1 ensemble2 FFintervalle  FOintervalle  OFintervalle  OOintervalle)] }");
		createPalette("{[nom palette-ensembles-2] [titre \u2200\u21D2] [titreEtroit \u2200] [couleurFond math] [toolBar1 (vrai faux etnat ounat nonnat etsymbole ousymbole nonsymbole qqsoit existe)] [toolBar2 (implique impliquepar equivalent droite gauche gauchedroite donne monte descend barre barrelarge doublebarre)] }");

		createPalette("{[nom palette-matrices-all] [titre '[ ]\u00A4\u222B\u00A4\u2211']  [titreEtroit \u222B] [couleurFond math] [toolBar1 (systeme matricepar matrice matriceacco determinant binome grandmin grandmax ellipse)] [toolBar2 (integrale integraledouble integraletriple integralecircu somme produit grandou grandet grandunion grandinter grandinf grandsup)] }");
		createPalette("{[nom palette-matrices-1] [titre '[ ]\u00A4\u222B\u00A4\u2211'] [titreEtroit \u222B] [couleurFond math] [toolBar1 (matricepar matrice matriceacco determinant binome grandmin grandmax)] [toolBar2 (integrale integraledouble integraletriple somme produit grandunion grandinter grandinf grandsup)] }");

		// Names the color- and epaisseur- buttons and the shape buttons that are registered later
		// in this method.
		createPalette("{[nom palette-tracer] [titre tracer][titreEtroit draw] [toolBar1 (color-black color-red color-green color-blue color-yellow color-magenta color-cyan epaisseur-2 epaisseur-3 epaisseur-4 animer-pour)] [toolBar2 (alpha theta rho pi segment carre rectangle cercle translater)] }");
		createPalette("{[nom palette-generer] [titre generation] [toolBar1 (pour pour2 nombre modulo premier pgcd ppcm)] [toolBar2 (generer nonbouton_etroit btn_ok btn_mask btn_err nonbouton_etroit calculQ calculD nonbouton_etroit proportionnels soit)]}");

		// Created without toolbars; getGreekList supplies them next. setAttribute's return value
		// is discarded, so the lists are attached to palAlpha, the same node that registerPalette
		// placed on paletteList.
		MathNode palAlpha = createPalette("{[nom palette-grecque] [titre \u03B1\u00A4\u03B2] [titreEtroit \u03B1] }");
		// The first getGreekList call also builds both lists and registers all their buttons. The
		// call with true only returns the capital list that already exists.
		MathNode.setAttribute(palAlpha,getGreekList(false),Symbol.ofEscaped("toolBar1"));
		MathNode.setAttribute(palAlpha,getGreekList(true),Symbol.ofEscaped("toolBar2"));

		// nonButton keeps the returned name node. It is null if the definition failed to parse or
		// had no name.
		nonButton=createButton("{[nom nonbouton] [adresseImage non-bouton.png][largeur 30]}");
		// Toolbars above name nonbouton_etroit before it is registered here. This is fine because
		// names are looked up only at layout.
		createButton("{[nom nonbouton_etroit] [texte ' '][largeur 10]}");

		// Condition lists like this existe value have the shape evaluateCondition walks: a head
		// followed by operands, nested to any depth, or a bare symbol tested as an attribute of
		// the context.
		createButton("{[nom lang-en] [adresseImage flag_en.png] [existe (et (non run) (different lang en))] [commande changelangue] [info en] }");
		createButton("{[nom lang-fr] [adresseImage flag_fr.png] [existe (et (non run) (different lang fr))] [commande changelangue] [info fr] }");
		createButton("{[nom zoom_plus] [adresseImage zoom-avant.png] [commande changezoom] [info +] [bulle zoom_avant]}");
		createButton("{[nom zoom_moins] [adresseImage zoom-arriere.png] [commande changezoom] [info -] [bulle zoom_arriere]}");
		createButton("{[nom defaire] [adresseImage edit-undo.png] [commande undoredo] [info undo_logique] [bulle defaire]}");
		createButton("{[nom refaire] [adresseImage edit-redo.png] [commande undoredo] [info redo_logique] [bulle refaire]}");


		createButton("{[nom ouvrir] [adresseImage open.png] [commande readfile] [info ?] [bulle 'ouvrir\u00A4...']}");
		createButton("{[nom avec-boutons] [adresseImage avec-boutons.png] [commande options] [info boutons_tableCalcul1] [bulle avec_boutons_tableCalcul]}");
		createButton("{[nom sans-boutons] [adresseImage sans-boutons.png] [commande options] [info boutons_tableCalcul0] [bulle sans_boutons_tableCalcul]}");

		createButton("{[nom new-tab-x-v] [adresseImage new-tab-x-v.png] [commande TableABoutons] [info TableABoutons_new:11] [bulle nouv_tab_calcul_x_vert]}");
		createButton("{[nom new-tab-x-h] [adresseImage new-tab-x-h.png] [commande TableABoutons] [info TableABoutons_new:12] [bulle nouv_tab_calcul_x_hz]}");
		createButton("{[nom new-tab-xy] [adresseImage new-tab-xy.png] [commande TableABoutons] [info TableABoutons_new:20] [bulle nouv_tab_calcul_xy]}");
		createButton("{[nom popup] [adresseImage popup.png] [commande TableABoutons] [info TableABoutons_popup:palette] [bulle vue_dans_popup]}");
		createButton("{[nom format] [adresseImage zero-zero.png] [commande TableABoutons] [info TableABoutons_ajuster_nb_chiffres:0:palette] [bulle format\u00A4:\u00A4partout]}");
		createButton("{[nom reset] [adresseImage reset.png] [commande TableABoutons] [info TableABoutons_reset:palette] [bulle modif_valeurs]}");
		createButton("{[nom transposer] [adresseImage transposer.png] [commande TableABoutons] [info TableABoutons_transposer:palette] [bulle transposer]}");
		createButton("{[nom inverser-variables] [visible tab2var] [adresseImage inverser-variables.png] [commande TableABoutons] [info TableABoutons_inverser-variables:palette] [bulle inverser_variables]}");

		createButton("{[nom tracer] [texte tracer_fonc] [commande calculer] [info tracer] [bulle 'tracer_fonc\u00A4Alt+H']}");
		createButton("{[nom color-black] [adresseImage black.png] [commande setColor] [info black] [bulle couleur_courbe]}");
		createButton("{[nom color-red] [adresseImage red.png] [commande setColor] [info red] [bulle couleur_courbe]}");
		createButton("{[nom color-green] [adresseImage green.png] [commande setColor] [info green] [bulle couleur_courbe] [zoom 80]}");
		createButton("{[nom color-blue] [adresseImage blue.png] [commande setColor] [info blue] [bulle couleur_courbe]}");
		createButton("{[nom color-yellow] [adresseImage yellow.png] [commande setColor] [info yellow] [bulle couleur_courbe]}");
		createButton("{[nom color-magenta] [adresseImage magenta.png] [commande setColor] [info magenta] [bulle couleur_courbe]}");
		createButton("{[nom color-cyan] [adresseImage cyan.png] [commande setColor] [info cyan] [bulle couleur_courbe]}");
		createButton("{[nom epaisseur-2] [adresseImage epais2.png] [commande setThickness] [info 2] [bulle epaisseur_courbe]}");
		createButton("{[nom epaisseur-3] [adresseImage epais3.png] [commande setThickness] [info 3] [bulle epaisseur_courbe]}");
		createButton("{[nom epaisseur-4] [adresseImage epais4.png] [commande setThickness] [info 4] [bulle epaisseur_courbe]}");
		createButton("{[nom animer-pour] [texte animer-pour] [cadre 1] [commande animerPour] [info animerPour] }");

		createButton("{[nom segment] [expression '{segment @}'] [commande insere] [info sexgmxenxt]}");
		createButton("{[nom cercle] [expression '{circle @}'] [commande insere] [info cexrxcxle]}");
		createButton("{[nom carre] [expression '{square @}'] [commande insere] [info caxrxrxe]}");
		createButton("{[nom rectangle] [expression '{rectangle @}'] [commande insere] [info recxtaxnglxe]}");
		createButton("{[nom translater] [expression '{translate @}'] [commande insere] [info traxnslxatxer]}");

		createButton("{[nom generer] [texte generer] [commande generer] }");


		createButton("{[nom new-tab-equiv] [adresseImage new-tab-equiv.png] [commande TableEquiv] [info TableEquiv_new] [bulle nouv_tab_equiv]}");
		createButton("{[nom calculer] [adresseImage calcul2.png] [commande TableABoutons] [info TableABoutons_Calcul_tout:palette] [bulle calculer]}");
		createButton("{[nom trier-hz-asc] [existe (ou tab2var type1var_hz)] [adresseImage trier-hz-asc.png] [commande TableABoutons] [info TableABoutons_trier-hz-asc:palette] [bulle trier]}");
		createButton("{[nom trier-hz-desc] [existe (ou tab2var type1var_hz)] [adresseImage trier-hz-desc.png] [commande TableABoutons] [info TableABoutons_trier-hz-desc:palette] [bulle trier]}");
		createButton("{[nom trier-vert-asc] [existe (ou tab2var type1var_vert)] [adresseImage trier-vert-asc.png] [commande TableABoutons] [info TableABoutons_trier-vert-asc:palette] [bulle trier]}");
		createButton("{[nom trier-vert-desc] [existe (ou tab2var type1var_vert)] [adresseImage trier-vert-desc.png] [commande TableABoutons] [info TableABoutons_trier-vert-desc:palette] [bulle trier]}");
		createButton("{[nom memes-couleurs] [visible tab1var] [adresseImage engrenage.png] [commande TableABoutons] [info TableABoutons_parametres_meme:0:palette] [bulle memes_couleurs]}");
		createButton("{[nom nombre-couleurs] [visible couleurs] [adresseImage engrenage.png] [commande TableABoutons] [info TableABoutons_parametres_nombres:0:palette] [bulle nombre_couleurs]}");
		createButton("{[nom couleur-non] [adresseImage coul-bbb.png] [commande TableABoutons] [info TableABoutons_blanc:0:palette] [bulle sans_couleur]}");
		createButton("{[nom couleur-bleu-rouge] [existe memes_couleurs] [adresseImage coul-BbR.png] [commande TableABoutons] [info TableABoutons_couleur_set_bleu_blanc_rouge_:0:palette] [bulle mettre_ces_couleurs]}");
		createButton("{[nom couleur-cyan-yellow-magenta] [existe memes_couleurs] [adresseImage coul-CYM.png] [commande TableABoutons] [info TableABoutons_couleur_set_cyan_jaune_magenta_:0:palette] [bulle mettre_ces_couleurs]}");
		createButton("{[nom couleur-vert-rouge] [existe memes_couleurs] [adresseImage coul-VbR.png] [commande TableABoutons] [info TableABoutons_couleur_set_vert_blanc_rouge_:0:palette] [bulle mettre_ces_couleurs]}");
		createButton("{[nom couleur-vert-bleu] [existe memes_couleurs] [adresseImage coul-VbB.png] [commande TableABoutons] [info TableABoutons_couleur_set_vert_blanc_bleu_:0:palette] [bulle mettre_ces_couleurs]}");
		createButton("{[nom couleur-positifs] [existe (et couleurs memes_couleurs)] [modif (couleurFond 4)] [forme carre] [commande TableABoutons] [info TableABoutons_couleur_perso_positifs:0:palette] [bulle couleur_positifs]}");
		createButton("{[nom couleur-zero-plus] [existe (et couleurs memes_couleurs 5couleurs)] [modif (couleurFond 3)] [forme carre] [commande TableABoutons] [info TableABoutons_couleur_perso_zero_plus:0:palette] [bulle couleur_zero_plus]}");
		createButton("{[nom couleur-zero-zero] [existe (et couleurs memes_couleurs memes_couleurs)] [modif (couleurFond 2)] [forme carre] [commande TableABoutons] [info TableABoutons_couleur_perso_zero_zero:0:palette] [bulle couleur_zero_zero]}");
		createButton("{[nom couleur-zero-moins] [existe (et couleurs 5couleurs)] [modif (couleurFond 1)] [forme carre] [commande TableABoutons] [info TableABoutons_couleur_perso_zero_moins:0:palette] [bulle couleur_zero_moins]}");
		createButton("{[nom couleur-negatifs] [existe (et couleurs memes_couleurs)] [modif (couleurFond 0)] [forme carre] [commande TableABoutons] [info TableABoutons_couleur_perso_negatifs:0:palette] [bulle couleur_negatifs]}");
		createButton("{[nom couleur-plus] [existe couleurs] [adresseImage couleur-plus.png] [commande TableABoutons] [info TableABoutons_couleur-plus:palette] [bulle couleur_plus]}");
		createButton("{[nom couleur-moins] [existe couleurs][adresseImage couleur-moins.png] [commande TableABoutons] [info TableABoutons_couleur-moins:palette] [bulle couleur_moins]}");
		createButton("{[nom exemple-epsival-1] [expression '{table00 {matLi [x^[2]] [x^[3]] [@:1]}}'] [commande TableABoutons] [info TableABoutons_new:101] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-2] [expression '{table00 {matLi [x^[2]] [x^[3]] [@:2]}}'] [commande TableABoutons] [info TableABoutons_new:102] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-3] [expression '{table00 {matLi [{sin x}] [{cos x}]}}'] [commande TableABoutons] [info TableABoutons_new:103] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-4] [expression '{table00 {matLi [{root [x]}] [{ln x}] [@:1]}}'] [commande TableABoutons] [info TableABoutons_new:104] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-5] [expression '{table00 {matLi [{root [x]}] [{ln x}] [@:2]}}'] [commande TableABoutons] [info TableABoutons_new:105] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-6] [expression '{table00 {matLi [{root [x]}] [{ln x}] [@:3]}}'] [commande TableABoutons] [info TableABoutons_new:106] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-201] [expression '{table00 {matLi [x^[2]+y^[2]]}}'] [commande TableABoutons] [info TableABoutons_new:201] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-202] [expression '{root [1-x^[2]-y^[2]]}-{frac {root 2} 2}'] [commande TableABoutons] [info TableABoutons_new:202] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom exemple-epsival-203] [expression '{table00 {matLi [{sin x}+{sin y}]}}'] [commande TableABoutons] [info TableABoutons_new:203] [bulle exemple] [couleurBord noir] [graisse normal]}");
		createButton("{[nom a-propos] [texte apropos] [commande message_accueil] [info a_propos] [bulle apropos] [couleurBord noir] [graisse normal]}");
		createButton("{[nom aide-variable] [texte variable] [commande TableABoutons] [info TableABoutons_aide:0:palette] [bulle aide] [couleurBord noir] [graisse normal]}");
		createButton("{[nom aide-valeurs] [texte valeur] [commande TableABoutons] [info TableABoutons_aide:1:palette] [bulle aide] [couleurBord noir] [graisse normal]}");
		createButton("{[nom aide-fonction-1v] [expression '{f x}'] [commande TableABoutons] [info TableABoutons_aide:2:palette] [bulle aide] [couleurBord noir] [graisse normal]}");
		createButton("{[nom aide-fonction-2v] [expression '{f x,y}'] [commande TableABoutons] [info TableABoutons_aide:3:palette] [bulle aide] [couleurBord noir] [graisse normal]}");

		createButton("{[nom egal] [expression '@=@'] [commande insere] [info =xegalx]}");
		createButton("{[nom different] [expression '@<>@'] [commande insere] [info dxixf]}");
		createButton("{[nom equiv] [expression '@===@'] [commande insere] [info exquixv]}");
		createButton("{[nom tilda] [expression '@=!=@'] [commande insere] [info txilxda]}");
		createButton("{[nom approx] [expression '@=:=@'] [commande insere] [info axpprox]}");
		createButton("{[nom inferieur] [expression '@<@'] [commande insere] [info <xx]}");
		createButton("{[nom inferieuregal] [expression '@<=@'] [commande insere] [info ixnxfxe]}");
		createButton("{[nom superieur] [expression '@>@'] [commande insere] [info >xx]}");
		createButton("{[nom superieuregal] [expression '@>=@'] [commande insere] [info sxuxpxe]}");
		createButton("{[nom systeme] [expression '{and x=a z=c}'] [commande insere] [info axnxd] [extraLargeur 10]}");
		createButton("{[nom vecteur] [expression '{vector AB}'] [commande insere] [info vxexcxt]}");
		createButton("{[nom produit_scal] [expression 'u.v'] [commande insere] [info poxixnt] [extraLargeur 10]}");
		createButton("{[nom produit_vect] [expression '{vectorProduct u v}'] [commande insere] [info vxprxd]}");
		createButton("{[nom norme] [expression '{norm u}'] [commande insere] [info nxoxrxm]}");
		createButton("{[nom produit_scal_vv] [expression '{vector u}.{vector v}'] [commande insere] [info xprodx_scal_vv]  [extraLargeur 10]}");
		createButton("{[nom produit_vect_vv] [expression '{vectorProduct {vector u} {vector v}}'] [commande insere] [info vxprdx_vv]}");
		createButton("{[nom norme_v] [expression '{norm {vector u}}'] [commande insere] [info nxoxrmx_vv]}");
		createButton("{[nom angle] [expression '{angle ABC}'] [commande insere] [info axnxgxl] [extraLargeur 16]}");
		createButton("{[nom avec] [expression '{with @ @}'] [commande insere] [info axvecx]}");
		createButton("{[nom quand] [expression '{when @ @}'] [commande insere] [info quaxndx]}");
		createButton("{[nom pour] [expression '{for @ @}'] [commande insere] [info fxoxr]}");
		createButton("{[nom pour2] [expression '{for a+b {and [?<=a<=?] [?<=b<=?]}}'] [commande insere] [info fxoxr2]}");
		createButton("{[nom nombre] [expression '{number n}'] [commande insere] [info nuxmbxer]}");
		createButton("{[nom modulo] [expression '{mod a b}'] [commande insere] [info mxoxd]}");
		createButton("{[nom pgcd] [expression '{hcf (a;b)}'] [commande insere] [info hxcxf]}");
		createButton("{[nom ppcm] [expression '{lcm (a;b)}'] [commande insere] [info lxcxm]}");
		createButton("{[nom premier] [expression '{premier (a)}'] [commande insere] [info prexmixer]}");
		createButton("{[nom proportionnels] [expression '{proportional (a;b)}'] [commande insere] [info proxporxtional]}");
		createButton("{[nom soit] [expression '{let a=b}'] [commande insere] [info lxext]}");

		createButton("{[nom calculQ] [expression '{calculQ a}'] [commande insere] [info calxculxQ] [bulle 'calcul_exact2\u00A4(\u00A4forme_fraction\u00A4)']}");
		createButton("{[nom calculD] [expression '{calculD a}'] [commande insere] [info calxculxD] [bulle 'calcul_exact2\u00A4(\u00A4forme_decimale\u00A4)']}");

		createButton("{[nom btn_ok] [expression '{ok}'] [commande insere] [info xzokx] [bulle indication_bonne_rep]}");
		createButton("{[nom btn_mask] [expression '{mask}'] [commande insere] [info xmaskx] [bulle cacher_rep]}");
		createButton("{[nom btn_err] [expression '{err_red}'] [commande insere] [info xzerrx]}");

		createButton("{[nom rouge] [expression '{red a}'] [commande edite] [info rouge] [bulle couleur_math\u00A4:\u00A4rouge] [extraLargeur 8]}");
		createButton("{[nom orange] [expression '{orange a}'] [commande edite] [info orange] [bulle couleur_math\u00A4:\u00A4orange] [extraLargeur 8]}");
		createButton("{[nom bleu] [expression '{blue a}'] [commande edite] [info bleu] [bulle couleur_math\u00A4:\u00A4bleu] [extraLargeur 8]}");
		createButton("{[nom vert] [expression '{green a}'] [commande edite] [info vert] [bulle couleur_math\u00A4:\u00A4vert] [extraLargeur 8]}");
		createButton("{[nom noir] [expression 'a'] [commande edite] [info noir] [bulle couleur_math\u00A4:\u00A4noir] [extraLargeur 8]}");
		createButton("{[nom xxx] [expression '{xxx ab}'] [commande edite] [info xxx] [bulle barre_math] [extraLargeur 8]}");
		createButton("{[nom cadre] [expression '{tableCadre {matLi [ab]} }'] [commande edite] [info cadre] [bulle cadre_math] [extraLargeur 8]}");
		createButton("{[nom varUnification] [expression '{matchVar x}'] [commande insere] [info vxaxr] [bulle var_unif]}");
		createButton("{[nom donne] [expression '{rightbar @ @}'] [commande insere] [info fxoncx] [bulle definition_fonction]}");

		createButton("{[nom sin] [texte sin] [commande insere] [info sxixn] [extraLargeur 8]}");
		createButton("{[nom cos] [texte cos] [commande insere] [info cxoxs] [extraLargeur 8]}");
		createButton("{[nom tan] [texte tan] [commande insere] [info txaxn] [extraLargeur 8]}");
		createButton("{[nom cot] [texte cot] [commande insere] [info cxoxt] [extraLargeur 8]}");
		createButton("{[nom log] [texte log] [commande insere] [info lxoxg] [extraLargeur 8]}");
		createButton("{[nom arcsin] [texte arcsin] [commande insere] [info axrxcxs] [extraLargeur 8]}");
		createButton("{[nom arccos] [texte arccos] [commande insere] [info axrxcxc] [extraLargeur 8]}");
		createButton("{[nom arctan] [texte arctan] [commande insere] [info axrxcxt] [extraLargeur 8]}");
		createButton("{[nom sinh] [texte sinh] [commande insere] [info xsinhx] [extraLargeur 8]}");
		createButton("{[nom cosh] [texte cosh] [commande insere] [info xcoshx] [extraLargeur 8]}");
		createButton("{[nom tanh] [texte tanh] [commande insere] [info xtanhx] [extraLargeur 8]}");
		createButton("{[nom coth] [texte coth] [commande insere] [info xcothx] [extraLargeur 8]}");
		createButton("{[nom log_n] [expression '{log _[n] [@]}'] [commande insere] [info lxoxg_n] [extraLargeur 8]}");
		createButton("{[nom ln]  [texte ln]  [commande insere] [info lxnx] [extraLargeur 8]}");
		createButton("{[nom exp] [expression 'e^[a]}'] [commande insere] [info exxxp2]}");
		createButton("{[nom min] [texte min] [commande insere] [info mxixn2] [extraLargeur 8]}");
		createButton("{[nom max] [texte max] [commande insere] [info mxaxx2] [extraLargeur 8]}");

		createButton("{[nom facto] [expression '{factorial n}'] [commande insere] [info fxaxcxt]}");
		createButton("{[nom integrale] [expression '{integral @}'] [commande insere] [info ixtxg]}");
		createButton("{[nom integraledouble] [expression '{doubleIntegral @}'] [commande insere] [info ixtgxd]}");
		createButton("{[nom integraletriple] [expression '{tripleIntegral @}'] [commande insere] [info ixtgxt]}");
		createButton("{[nom integralecircu] [expression '{circularIntegral @}'] [commande insere] [info itxgxc]}");
		
		
		createButton("{[nom limite] [expression '{limit _{right x a} @}'] [commande insere] [info lxixm]}");
		createButton("{[nom prime] [expression '{prime @}'] [commande insere] [info xprixme] [bulle derivee]}");


		createButton("{[nom pi] [expression '{pi}'] [commande insere] [info pxix]}");
		createButton("{[nom infini] [expression '{infinity}'] [commande insere] [info ixnxfxy]}");
		createButton("{[nom alpha] [expression \u03B1] [commande insere] [info \u03B1]}");
		createButton("{[nom theta] [expression \u03B8] [commande insere] [info \u03B8]}");
		createButton("{[nom rho] [expression \u03C1] [commande insere] [info \u03C1]}");

		createButton("{[nom ellipse] [expression '{ellipse a b}'] [commande insere] [info xellix]}");
		createButton("{[nom ellipsesurn] [expression '{ellipse a b:n}'] [commande insere] [info xellixsurn] [bulle valeurs_intervalle]}");
		createButton("{[nom suite] [expression 'a;i={ellipse n p}'] [commande insere] [info xsuitex] [bulle valeurs_suite]}");

		createButton("{[nom fx] [expression '{f (x)}'] [commande insere] [info fxqwx] [extraLargeur -6]}");
		createButton("{[nom gx] [expression '{g (x)}'] [commande insere] [info gxqwx] [extraLargeur -6]}");
		createButton("{[nom hx] [expression '{h (x)}'] [commande insere] [info hxqwx] [extraLargeur -6]}");
		createButton("{[nom f_primex] [expression '{f ^{prime0} (x)}'] [commande insere] [info xfprimex] [extraLargeur -8]}");
		createButton("{[nom g_primex] [expression '{g ^{prime0} (x)}'] [commande insere] [info xgprimex] [extraLargeur -8]}");
		createButton("{[nom h_primex] [expression '{h ^{prime0} (x)}'] [commande insere] [info xhprimex] [extraLargeur -8]}");
		createButton("{[nom aplus] [expression 'a^[+]'] [commande insere] [info xaplusx] [extraLargeur 10]}");
		createButton("{[nom amoins] [expression 'a^[-]'] [commande insere] [info xamoinsx]}");
		createButton("{[nom dx] [expression '{diff x}'] [commande insere] [info xddx]}");
		createButton("{[nom df_sur_dx] [expression '{frac {diff @} {diff x}}'] [commande insere] [info xdf_sur_dx]}");

		createButton("{[nom drondx] [expression '{partial x}'] [commande insere] [info xdrondfx]}");
		createButton("{[nom drondf_sur_drondx] [expression '{frac {partial @} {partial x}}'] [commande insere] [info xdrondf_sur_drondx]}");



		createButton("{[nom vide] [expression '{empty}'] [commande insere] [info vxixd]}");
		createButton("{[nom reels] [expression '{real}'] [commande insere] [info rxexaxl] [extraLargeur 6]}");
		createButton("{[nom naturels] [expression '{natural}'] [commande insere] [info nxaxt] [extraLargeur 6]}");
		createButton("{[nom rationnels] [expression '{rational}'] [commande insere] [info rxaxt] [extraLargeur 6]}");
		createButton("{[nom entiers] [expression '{integer}'] [commande insere] [info ixnxtxe] [extraLargeur 6]}");
		createButton("{[nom complexes] [expression '{complex}'] [commande insere] [info cxpxl] [extraLargeur 6]}");
		createButton("{[nom inclus] [expression '{include @ @}'] [commande insere] [info ixnxc]}");
		createButton("{[nom noninclus] [expression '{notInclude @ @}'] [commande insere] [info noxninxc]}");
		createButton("{[nom appartient] [expression '{member @ @}'] [commande insere] [info mxexm]}");
		createButton("{[nom nappartientpas] [expression '{notMember @ @}'] [commande insere] [info noxnmexm]}");
		createButton("{[nom union] [expression '{union @ @}'] [commande insere] [info uxnxion]}");
		createButton("{[nom intersection] [expression '{intersect @ @}'] [commande insere] [info inxtexr]}");
		createButton("{[nom setminus] [expression '{backslash @ @}'] [commande insere] [info setxmixnus]}");
		createButton("{[nom cardinal] [expression '{card @}'] [commande insere] [info cxardx]}");
		createButton("{[nom ensemble1] [expression '{set [a]}'] [commande insere] [info sxext] [extraLargeur 6]}");
		createButton("{[nom ensemble2] [expression '{set [a;b]}'] [commande insere] [info sxext2] [extraLargeur 6]}");
		createButton("{[nom FOintervalle] [expression '{COinterval [a;b]}'] [commande insere] [info ixtxvFO] [extraLargeur 10]}");
		createButton("{[nom FFintervalle] [expression '{CCinterval [a;b]}'] [commande insere] [info ixtxvFF] [extraLargeur 10]}");
		createButton("{[nom OFintervalle] [expression '{OCinterval [a;b]}'] [commande insere] [info ixtxvOF] [extraLargeur 10]}");
		createButton("{[nom OOintervalle] [expression '{OOinterval [a;b]}'] [commande insere] [info ixtxvOO] [extraLargeur 10]}");

		createButton("{[nom vrai] [texte operator_true] [commande insere] [info vraxix] [extraLargeur 6]}");
		createButton("{[nom faux] [texte operator_false] [commande insere] [info faxux] [extraLargeur 6]}");
		createButton("{[nom ounat] [texte operator_or] [commande insere] [info yoxrx] [extraLargeur 6]}");
		createButton("{[nom etnat] [texte operator_and] [commande insere] [info andnatxx] [extraLargeur 6]}");
		createButton("{[nom nonnat] [texte operator_not] [commande insere] [info xnotx] [extraLargeur 6]}");

		createButton("{[nom ousymbole] [expression '{logicOr p q}'] [commande insere] [info lxoyrx] [extraLargeur 10]}");
		createButton("{[nom etsymbole] [expression '{logicAnd p q}'] [commande insere] [info lxaxnyd] [extraLargeur 10]}");
		createButton("{[nom nonsymbole] [expression '{logicNot p}'] [commande insere] [info lnxoxt] [extraLargeur 6]}");

		createButton("{[nom qqsoit] [expression '{forall @}'] [commande insere] [info fxoxrxa] [extraLargeur 6]}");
		createButton("{[nom existe] [expression '{exists @}'] [commande insere] [info exxxi] [extraLargeur 6]}");
		createButton("{[nom existepas] [expression '{notexist1 @}'] [commande insere] [info noxtexxi] [extraLargeur 6]}");

		createButton("{[nom implique] [expression '{implicate @ @}'] [commande insere] [info ixmxp]}");
		createButton("{[nom impliquepar] [expression '{implicated @ @}'] [commande insere] [info ixmypxd]}");
		createButton("{[nom equivalent] [expression '{equivalent @ @}'] [commande insere] [info exqxixv]}");

		createButton("{[nom droite] [expression '{right @ @}'] [commande insere] [info xrxr]}");
		createButton("{[nom gauche] [expression '{left @ @}'] [commande insere] [info xlxl]}");
		createButton("{[nom gauchedroite] [expression '{leftRight @ @}'] [commande insere] [info xlxyr]}");
		createButton("{[nom doublefleche] [expression '{leftAndRight @ @}'] [commande insere] [info xdbxfl]}");

		createButton("{[nom monte] [expression '{upright}'] [commande insere] [info monxtex]}");
		createButton("{[nom descend] [expression '{downright}'] [commande insere] [info desxcendx]}");
		createButton("{[nom barre] [expression '{bar}'] [commande insere] [info barxrex]}");
		createButton("{[nom barrelarge] [expression '{barLarge}'] [commande insere] [info barxLarxge]}");
		createButton("{[nom doublebarre] [expression '{doublebar}'] [commande insere] [info doublexbarx]}");


		createButton("{[nom binome] [expression '{matrixPar {matLi a} {matLi b}}'] [commande insere] [info bixnoxme] [bulle coef_binome]}");
		createButton("{[nom matrice] [expression '{matrix {matLi a b} {matLi c d}}'] [commande insere] [info mxaxt] [bulle matrice]}");
		createButton("{[nom matricepar] [expression '{matrixPar {matLi a b} {matLi c d}}'] [commande insere] [info mxatParx] [bulle matrice]}");
		createButton("{[nom matriceacco] [expression '{matrixAcco {matLi a b} {matLi c d}}'] [commande insere] [info mxxatAcco]}");
		createButton("{[nom determinant] [expression '{determinant {matLi a b} {matLi c d}}'] [commande insere] [info dextexr] [bulle determinant]}");
		createButton("{[nom somme] [expression '{sum @}'] [commande insere] [info sxuxm]}");

		createButton("{[nom produit] [expression '{product @}'] [commande insere] [info pxrxoxd]}");
		createButton("{[nom coproduit] [expression '{coproduct @}'] [commande insere] [info coprxoxd]}");
		createButton("{[nom grandou] [expression '{bigOr _i p_i}'] [commande insere] [info bxoyrx]}");
		createButton("{[nom grandet] [expression '{bigAnd _i p_i}'] [commande insere] [info bxaxnyd]}");
		createButton("{[nom grandunion] [expression '{bigUnion _i A_i}'] [commande insere] [info bigxunxion]}");
		createButton("{[nom grandinter] [expression '{bigIntersect _i A_i}'] [commande insere] [info biginxtxer]}");
		createButton("{[nom grandmin] [expression '{min _i A_i}'] [commande insere] [info mxixn1]}");
		createButton("{[nom grandmax] [expression '{max _i A_i}'] [commande insere] [info mxaxx1]}");
		createButton("{[nom grandinf] [expression '{inf _i A_i}'] [commande insere] [info bigxinfx]}");
		createButton("{[nom grandsup] [expression '{sup _i A_i}'] [commande insere] [info bigxsupx]}");

		createButton("{[nom x_A] [expression 'x_[A]'] [commande insere] [info xsubxx] [bulle abscisseA]}");
		createButton("{[nom y_A] [expression 'y_[A]'] [commande insere] [info ysubxx] [bulle ordonneeA]}");
		createButton("{[nom dist] [texte 'dist(A,B)'] [commande insere] [info dixstx] [bulle distanceAB]}");

		// Called last, after all operator buttons. A menu button sharing a name with an earlier
		// one would shadow it, because findInList returns the newest registration.
		loadMenuDefinitions();

	}


	// Registers a button and returns its name node, or null on error.
	public static MathNode createButton(String definition) {
	  MathNode form=null;
	  // The whole body sits inside the try. Any exception from parsing or attribute access falls
	  // into the empty catch and ends at the error log below, which records the full definition.
	  try { form=MathNode.parseString(null, definition,true,"",null);
	    if (form != null) {
	      MathNode nom= MathNode.getAttributeNode(form,LabelKeys.labelLastName);
	      String type2= MathNode.getAttributeString(form,LabelKeys.labelText);
	      // Only text equal to oe, or beginning with apos or guille, is rewritten. A text such as
	      // apostrophe begins with apos but matches none of the exact cases, so it becomes an
	      // underscore.
	      if (type2.equals("oe") || type2.startsWith("apos") || type2.startsWith("guille")) {
	        // special characters that cannot be written directly in a definition
	        String replacement="_";
	        if (type2.equals("oe"))          replacement="\u009c";
	        else if (type2.equals("apos"))   replacement="'";
	        else if (type2.equals("apos2"))  replacement="\u0091"; else if (type2.equals("apos3"))  replacement="\u0092";
	        else if (type2.equals("guille")) replacement="\"";     else if (type2.equals("guille2"))  replacement="\u0093"; else if (type2.equals("guille3")) replacement="\u0094";
	        // warnOnGuillemet is cleared only around this single Symbol.of call and set back to
	        // true right after it.
	        Symbol.warnOnGuillemet=false; MathNode replacementForm=Symbol.of(replacement); Symbol.warnOnGuillemet=true;
	        // Text and info receive the same replacement node, so the label and the info value of
	        // such a button are the same character.
	        MathNode.setAttribute(form,replacementForm,LabelKeys.labelText);
	        MathNode.setAttribute(form,replacementForm,LabelKeys.labelInfo);
	      } else if (MathNode.getAttributeNode(form,"localiser") !=null) 
	        MathNode.setAttribute(form,Symbol.of(Translator.translate(type2)),LabelKeys.labelText);
	      // The name is checked only after any text rewrite. A definition with no name is logged
	      // and dropped without reaching buttonList.
	      if (nom==null) { Log.logError("AloBouton.creerBouton, champ nom absent : "+definition); return null; }
	      else {
	        // A duplicate name is only noted in the log. The new form is still prepended and from
	        // then on shadows the older one in every lookup.
	        if (findButtonByNameOf(nom)!=null) Log.log("","creerBouton, bouton dupliqué (remarque) : "+nom);
	        buttonList=Cell.cons(form,buttonList);
	        return nom;
	      }
	    }
	  }
	  catch (Exception e) {}
	  Log.logError("AloBouton.creerBouton : "+definition);
	  return null;
	}


	/**
	 * Unlike createButton, the parse here is outside any try, so a parse exception reaches the
	 * caller. A null parse result goes to registerPalette, which logs it and returns null.
	 */
	public static MathNode createPalette(String form) {
		  MathNode corps= MathNode.parseString(null, form,true,"",null); return registerPalette(corps);
	}

	/**
	 * Returns the palette form itself, whereas createButton returns the name. A missing name, or a
	 * name already in paletteMap, is logged as an error and the palette is not registered, so the
	 * first definition of a name stays in force.
	 */
	public static MathNode registerPalette(MathNode form){
	  try { if (form != null) {
	      MathNode nom= MathNode.getAttributeNode(form,LabelKeys.labelLastName);
	      if (nom==null) { Log.logError("AloBouton.creerPalette, champ nom absent : "+form); return null; }
	      else {
	        if (Cell.findCell(nom,paletteMap)!=null) {Log.logError("AloBouton.creerPalette, palette dupliquee : "+nom); return null; }
	        // Both lists are prepended together, so paletteMap and paletteList stay in the same
	        // order.
	        paletteList= Cell.cons(form,paletteList); paletteMap= Cell.cons(nom,paletteMap); return form;
	      }
	    }
	  } catch (Exception e) {}
	  Log.logError("AloBouton.creerPalette : "+form); return null;
	}


	/**
	 * Builds the block for the named palette, one row per toolBar attribute from 1 to 8. With a
	 * non-null corps the result is looked up in toolBarList and stored there, and corps is
	 * modified in place at indexes 1 and 4 before it is cached. width is the row budget and yPos
	 * is the bar height unless hauteurBarre overrides it. fitToCorps becomes mathCoef, which keeps
	 * buttons from growing when they are rescaled to bar height.
	 */
	public static MathNode buildPalette(MathNode context, String paletteName, int width, int yPos, boolean fitToCorps,
			int effectiveScale, MathNode corps, MathNode[] out) {
	    MathNode paletteNode = findPaletteNamed(paletteName);
	    // out[0] is set before the cache check, so callers get the palette's type even when a
	    // cached block is returned.
	    out[0] = MathNode.getAttributeNode(paletteNode, LabelKeys.labelType);
	    if (corps != null) {
	      MathNode cached = findFittingToolBar(corps);
	      // A cache entry is the stored slot followed by the block, so its last element is the
	      // block built earlier.
	      if (cached != null) return Cell.lastElement(cached);
	    }
	    // Only palette-proposition sets this flag, and it is passed as fitToolBarWidth's
	    // needHeight argument. The shrink loop then always runs, named buttons get the sentinelB
	    // frame and the labelNothing background, and propose attributes are not applied.
	    boolean noIndent = paletteName.equals("palette-proposition");
	    // When justifier is present, fitToolBarWidth's shrink loop runs on every row of the
	    // palette.
	    boolean stopAtFive = MathNode.getAttributeNode(paletteNode, "justifier") != null;
	    // sans_marge makes applyMarginWidth run on each row both before and after it is wrapped
	    // into a block.
	    boolean forceWidth = MathNode.getAttributeNode(paletteNode, "sans_marge") != null;
	    boolean allFit = true;
	    boolean anyTruncated = false;
	    // Smallest spare width found over the measured rows. It stays zero until a row with a
	    // count above five is measured.
	    int height5 = 0;
	    int definedHeight = MathNode.getAttributeIntOr(paletteNode, "hauteurBarre", 0);
	    // For example, palette-menuGr0 has hauteurBarre 25, so its rows are rescaled to height 25
	    // whatever yPos the caller passed. A value of 0, or no attribute, keeps yPos.
	    if (definedHeight > 0) yPos = definedHeight;
	    MathNode bars = null;
	    MathNode result = null;
	    // One-element out-parameters reused for every row. fitToolBarWidth clears barInfo at the
	    // start of each call, and clears truncatedFlag once a row has been produced.
	    MathNode[] barInfo = new MathNode[1];
	    boolean[] truncatedFlag = new boolean[1];
	    // Only indexes 1 to 8 are read. A toolbar that yields no button returns null and adds no
	    // row.
	    for (int i = 1; i <= 8; ++i) {
	      // A dynamic spec list is read only for the first bar. It feeds layoutButtonRow's
	      // result-insertion buttons, which are placed ahead of the named ones.
	      MathNode dyn = (i == 1) ? MathNode.getAttributeNode(paletteNode, "toolBarDyn") : null;
	      MathNode fixed = MathNode.getAttributeNode(paletteNode, "toolBar" + i);
	      if (dyn != null || fixed != null) {
	        // Argument order matters: width is the budget, yPos the fixed height and fitToCorps
	        // the mathCoef. The prescale starts at 100, and noIndent goes in as needHeight.
	        MathNode w = fitToolBarWidth(context, dyn, fixed, width, yPos, fitToCorps, effectiveScale, 100, stopAtFive, noIndent, barInfo, truncatedFlag);
	        if (w != null) {
	          if (truncatedFlag[0]) anyTruncated = true;
	          // barInfo[0] is non-null only when the shrink loop measured the row, so rows that
	          // were never measured leave allFit as it is.
	          if (allFit && barInfo[0] != null) {
	            int buttonCount = Cell.intAt(barInfo[0], 2);
	            // A single measured row whose count at index 2 is five or less turns allFit off
	            // for the whole palette. Later rows are then no longer examined.
	            if (buttonCount <= 5) allFit = false;
	            else {
	              // Example: a row counting 7 with 20 at index 3 gives (7 - 5) * 20 = 40. A second
	              // row counting 8 with 15 gives 45. height5 ends as the smaller value, 40.
	              int spareWidth = (buttonCount - 5) * Cell.intAt(barInfo[0], 3);
	              height5 = (height5 == 0) ? spareWidth : Math.min(height5, spareWidth);
	            }
	          }
	          bars = Cell.append2(bars, w);
	        }
	      }
	    }
	    // Continuing the example with width 300, every row is laid out against panelWidth 260. If
	    // allFit was turned off, panelWidth stays 300.
	    int panelWidth = allFit ? (width - height5) : width;
	    Cell widthSpec = new Cell(panelWidth, effectiveScale);
	    for (MathNode b = bars; b != null; b = Cell.cdr(b)) {
	      MathNode bar = Cell.car(b);
	      // Rows are remeasured at the narrowed panelWidth only when allFit held.
	      if (allFit) MathLayoutBuilder.measureRow(bar, panelWidth, 0, effectiveScale);
	      if (forceWidth) applyMarginWidth(bar, effectiveScale);
	      // Every row is wrapped with the same widthSpec pair of panelWidth and effectiveScale, in
	      // toolbar order.
	      MathNode block = LayoutBlock.wrapSiblings(bar, widthSpec, "");
	      if (forceWidth) applyMarginWidth(block, effectiveScale);
	      result = Cell.append2(result, block);
	    }
	    // No toolbar produced any button, so the shared narrowPara block stands in for the
	    // palette.
	    if (result == null) {
	      result = LayoutBlock.narrowPara;
	    } else {
	      // All row blocks become children of one section node.
	      result = FormulaParser.build(LabelKeys.labelSection, null, result, "");
	    }
	    if (corps != null) {
	      // cache the built palette together with the slot it was built for
	      Cell.setAt(corps, 1, CachedNumber.intern(panelWidth));
	      Cell.setAt(corps, 4, anyTruncated ? CachedNumber.sentinelE : CachedNumber.sentinelB);
	      // The entry is appended at the tail, so an older fitting entry is found before it in
	      // findFittingToolBar.
	      toolBarList = Cell.append2(toolBarList, Cell.append2(Cell.copy(corps), result));
	    }
	    return result;
	  }



	/**
	 * Builds one table row of buttons: first one insertion button per entry of specList, then one
	 * button per name in resultList. Entries whose conditions fail are skipped. Each width comes
	 * from effectiveScale, the entry's zoom and zoom2 percentages and prescale; with fixedHeight
	 * above zero the button is rebuilt once to match that height. Returns null when no button was
	 * produced, otherwise a table00 node wrapping a single matLi row.
	 */
	public static MathNode layoutButtonRow(MathNode context, MathNode specList, MathNode resultList, int budget, int fixedHeight, boolean mathCoef,
			int effectiveScale, int prescale, boolean needHeight) {

	    MathNode buttons = null;

	    int fitColumns = 0;
	    // Index and letter of the last one-character dynamic result. They stay -1 and empty until
	    // one is seen.
	    int emptyLifeIdx = -1;
	    String emptyLifeChar = "";
	    // fitColumns advances on every entry, skipped ones included, so dynamic buttons insert
	    // resultat-0, resultat-1 and so on in specList order.
	    for (; specList != null || resultList != null; ++fitColumns) {
	      MathNode entry = null;
	      boolean manualPropose = false;
	      Cell command = null;
	      MathNode image = null;
	      MathNode wT = null;
	      MathNode wC = null;
	      String exp = "";
	      String txt = "";
	      MathNode emptyLifeCond = null;
	      if (specList != null) {
	        // dynamic entry: a button inserting the result with this index
	        MathNode rc = Cell.car(specList);
	        specList = Cell.cdr(specList);
	        command = new Cell(Symbol.of("insere"), Symbol.of("resultat-" + fitColumns));
	        wT = CachedNumber.sentinelB;
	        // Element 3 of the spec entry is the result shown. When its trimmed text is one
	        // character, its index and letter are remembered, the last such entry winning.
	        MathNode rp = Cell.nth(rc, 3);
	        txt = MathNode.toTrimmedString(rp);
	        if (txt.length() == 1) {
	          emptyLifeIdx = fitColumns;
	          emptyLifeChar = txt;
	        }
	        // Operator results go through FormulaParser.differentiate before display. Only a
	        // MathUtils result gets a formula expression; any other leaves exp empty and marks the
	        // background labelNothing.
	        if (MathNode.getAttributeNode(rp, LabelKeys.labelSortOf) == LabelKeys.labelOperator) {
	          rp = FormulaParser.differentiate(rp);
	        }
	        if (rp instanceof MathUtils) {
	          exp = MathNode.toText(rp, 'F', true);
	        } else {
	          wC = LabelKeys.labelNothing;
	        }
	      } else {
	        // Named entry: a trailing % is stripped before lookup and sets manualPropose. For
	        // example, fx% looks up fx, and its propose attribute, if any, is copied into the
	        // command when needHeight is false.
	        MathNode btnName = Cell.car(resultList);
	        resultList = Cell.cdr(resultList);
	        String btnStr = MathNode.toTrimmedString(btnName);
	        manualPropose = btnStr.endsWith("%");
	        if (manualPropose) {
	          btnName = Symbol.of(btnStr.substring(0, btnStr.length() - 1));
	        }
	        entry = findButtonByNameOf(btnName);
	        // The command cell pairs the entry's command and info attributes. For dynamic entries,
	        // entry stays null throughout the rest of the loop body.
	        command = new Cell(MathNode.getAttributeNode(entry, LabelKeys.labelCommand), MathNode.getAttributeNode(entry, LabelKeys.labelInfo));
	        image = MathNode.getAttributeNode(entry, LabelKeys.labelImage);
	        // With needHeight, the frame and background given in the definition are replaced by
	        // sentinelB and labelNothing.
	        wT = needHeight ? CachedNumber.sentinelB : MathNode.getAttributeNode(entry, LabelKeys.labelFrame);
	        wC = needHeight ? LabelKeys.labelNothing : MathNode.getAttributeNode(entry, LabelKeys.labelBackgroundColor);
	        exp = MathNode.getAttributeString(entry, LabelKeys.labelExpression);
	        txt = MathNode.toRawString(MathNode.getAttributeNode(entry, LabelKeys.labelText));
	        // Text is translated at layout time, so the one-letter comparison below uses the
	        // translated text.
	        txt = Translator.translate(txt);
	        // The condition read through LabelKeys.labelExists may still be overridden to
	        // labelFalse just below.
	        emptyLifeCond = MathNode.getAttributeNode(entry, LabelKeys.labelExists);
	        // a one-letter button is hidden when a result with the same letter is already shown
	        if (emptyLifeIdx >= 0 && txt.length() == 1 && txt.equalsIgnoreCase(emptyLifeChar)) {
	          emptyLifeCond = LabelKeys.labelFalse;
	        }
	      }
	      // labelFalse is tested first by reference, so evaluateCondition does not run for entries
	      // already hidden. Any other condition is evaluated against context, and a null condition
	      // lets the entry through.
	      if (emptyLifeCond == LabelKeys.labelFalse || emptyLifeCond != null && !evaluateCondition(context, emptyLifeCond)) continue;

	      // cached holds the entry's visible condition. When it fails, the button keeps its place
	      // in the row but shows the blank labelNothing icon.
	      MathNode cached = MathNode.getAttributeNode(entry, LabelKeys.labelVisible);
	      int btnZoom2 = MathNode.getAttributeIntOr(entry, "zoom2", 100);
	      int btnZoom1 = MathNode.getAttributeIntOr(entry, "zoom", 100);
	      // Example: effectiveScale 20, zoom 230, zoom2 100 and prescale 90 give 20*230/100 = 46,
	      // then 46*100/100 = 46, then 46*90/100 = 41. Each division truncates, in this order.
	      int actualWidth = (effectiveScale * btnZoom1 / 100) * btnZoom2 / 100 * prescale / 100;

	      MathNode bouton = null;
	      // second pass rescales the button to the fixed bar height
	      for (int nScales = 1; nScales <= 2; ++nScales) {
	        // Each branch may run twice. The second run uses the width computed after the first.
	        if (cached != null && !evaluateCondition(context, cached)) {
	          // The blank icon carries null in its first three positions and a sentinelB frame.
	          bouton = Negator.scaleWithScript(HomePanel.getIcon(LabelKeys.labelNothing), new Cell(null, null, null, CachedNumber.sentinelB), "", actualWidth);
	        } else if (image != null) {
	          try {
	            // An image button without a frame gets sentinelB, while drawn buttons below
	            // default to sentinelE.
	            if (wT == null) wT = CachedNumber.sentinelB;
	            // wC is remapped only on the first pass. An image button gets labelWhiteButton
	            // only for labelBlank and no background otherwise. Running the mapping again on
	            // the second pass would turn labelWhiteButton into null.
	            if (nScales == 1) { if (wC == LabelKeys.labelBlank) wC = LabelKeys.labelWhiteButton; else wC = null; }
	            bouton = Negator.scaleWithScript(HomePanel.getIcon(image), Cell.appendPair(command, wC, wT), "", actualWidth);
	          } catch (Exception e) {
	            // A failed image load is logged and leaves bouton null. That ends the pass loop
	            // and drops the button from the row.
	            bouton = null;
	            Log.logError("boutonUnaireRessource, problème avec image " + image);
	          }
	        } else if (! exp.isEmpty()) {
	          if (wT == null) wT = CachedNumber.sentinelE;
	          // For expressions and text the default is reversed: any background other than
	          // labelNothing, null included, becomes labelWhiteButton.
	          if (nScales == 1) { if (wC == LabelKeys.labelNothing) wC = null; else wC = LabelKeys.labelWhiteButton; }
	          bouton = Negator.makeNamedScript(exp, Cell.appendPair(command, wC, wT), "", actualWidth);
	        } else {
	          if (wT == null) wT = CachedNumber.sentinelE;
	          if (nScales == 1) { if (wC == LabelKeys.labelNothing) wC = null; else wC = LabelKeys.labelWhiteButton; }
	          MathNode col = MathNode.getAttributeNode(entry, LabelKeys.labelColor);
	          // A color attribute of operator sort wraps the text in that operator. With the color
	          // printing as c and the text sin, exp becomes {c {mText sin}}.
	          if (col != null && MathNode.getAttributeNode(col, LabelKeys.labelSortOf) == LabelKeys.labelOperator) {
	            exp = "{" + MathNode.toTrimmedString(col) + " {mText " + txt + "}}";
	            bouton = Negator.makeNamedScript(exp, Cell.appendPair(command, wC, wT), "", actualWidth);
	          } else {
	            bouton = Negator.makeTextScript(txt, Cell.appendPair(command, wC, wT), "", actualWidth);
	          }
	        }
	        // Index 6 of the command cell receives the propose attribute. This happens only for
	        // names given with a trailing % and only when needHeight is false.
	        if (manualPropose && !needHeight) {
	          MathNode propose= MathNode.getAttributeNode(entry,"propose");
	          if (propose!=null) Cell.setAt(command,6,propose);
	        }
	        // Without a fixed height, or when no button was made, one pass is enough.
	        if (fixedHeight <= 0 || bouton == null) break;
	        if (nScales == 1) {
	          // Example: actualWidth 46, zoom2 100, fixedHeight 25, natural width 50 and prescale
	          // 100 give 46*100*25/100/50*100/100 = 23, so the button is rebuilt at width 23. With
	          // natural width 20 the result is 57.
	          int naturalWidth = bouton.getStyle(effectiveScale) + bouton.getOffset(effectiveScale);
	          int scaledWidth = actualWidth * btnZoom2 * fixedHeight / 100 / naturalWidth * prescale / 100;
	          // 57 is larger than 46, so with mathCoef the first build is kept and the button
	          // never grows.
	          if (mathCoef && scaledWidth > actualWidth) break;
	          actualWidth = scaledWidth;
	        }
	      }
	      if (bouton != null) {
	        // The nom and largeurmin attributes are copied from the definition onto the built
	        // button.
	        MathNode.setAttribute(bouton, MathNode.getAttributeNode(entry, "nom"), "nom");
	        MathNode.setAttribute(bouton, MathNode.getAttributeNode(entry, "largeurmin"), "largeurmin");
	        buttons = Cell.append2(buttons, bouton);
	      }
	    }
	    if (buttons == null) return null;

	    // alignTable runs on the collected buttons before they are wrapped into a matLi row inside
	    // a table00 node. That node is initialized before it is returned.
	    MathLayoutBuilder.alignTable(buttons);
	    MathNode row = FormulaParser.build(LabelKeys.labelMatrixLi, null, buttons, "");
	    MathNode corps = FormulaParser.build(LabelKeys.labelTable00, null, new Cell(row), "");
	    ((FormulaParser)corps).initialize("");
	    return corps;
	  }

	  /**
	   * Rewrites btnNextVar entries in resultList and lays the row out with layoutButtonRow. When
	   * stopAtFive or needHeight is set, it measures the row against budget and rebuilds it at a
	   * lower prescale while it is too wide. fitsOut[0] receives the last measurement, or null
	   * when nothing was measured. truncated[0] tells whether the row was found too wide at least
	   * once. Returns null when layoutButtonRow produced no button.
	   */
	  public static MathNode fitToolBarWidth(MathNode context, MathNode specList, MathNode resultList, int budget,
	                                        int fixedHeight, boolean mathCoef, int effectiveScale, int prescale,
	                                        boolean stopAtFive, boolean needHeight, MathNode[] fitsOut, boolean[] truncated) {
	    int currentPrescale = prescale;
	    MathNode adjusted = null;
	    fitsOut[0] = null;
	    // "btnNextVar-n" entries are replaced by the button of the n-th next variable
	    for (MathNode p = resultList; p != null; p = Cell.cdr(p)) {
	      MathNode pn = Cell.car(p);
	      String pt = MathNode.toTrimmedString(pn);
	      if (pt.startsWith("btnNextVar")) {
	        int dashIdx = StringUtils.intAfterOrDefault(pt, '-', 1);
	        // The value from intAfterOrDefault, minus one, indexes nextVarList. An empty name
	        // there gives the nonbouton placeholder; otherwise the button is "btn" followed by the
	        // name.
	        String varName = Cell.nthString(nextVarList, dashIdx - 1);
	        // Example: if the index read is 0 and nextVarList starts with the name v, the entry
	        // becomes btnv.
	        String btnName = varName.isEmpty() ? "nonbouton" : ("btn" + varName);
	        adjusted = Cell.append2(adjusted, Symbol.of(btnName));
	      } else {
	        // Other entries pass through as the same nodes. The rewritten list is new on every
	        // call, so resultList itself is left unchanged.
	        adjusted = Cell.append2(adjusted, pn);
	      }
	    }
	    MathNode adjustedResult = adjusted;
	    MathNode toolBar = layoutButtonRow(context, specList, adjustedResult, budget, fixedHeight, mathCoef, effectiveScale, currentPrescale, needHeight);
	    if (toolBar == null) return null;

	    // needHeight forces measurement even when the palette has no justifier.
	    if (needHeight) stopAtFive = true;
	    boolean tryShrink = stopAtFive;
	    truncated[0] = false;
	    int yHeight = 0;
	    int fits = 0;
	    // shrink the buttons while the bar is more than 8% wider than allowed
	    while (tryShrink) {
	      // yHeight stays 0 in every measurement. The row is remeasured after each rebuild, so
	      // fitsOut[0] always describes the row that is returned.
	      fitsOut[0] = MathLayoutBuilder.measureRow(toolBar, budget, yHeight, effectiveScale);
	      int refWidth = Cell.intAt(fitsOut[0], 0);
	      fits = Cell.intAt(fitsOut[0], 1);
	      // Example: refWidth 540 gives threshold 540*100/108 = 500. A fits of 600 is not below
	      // it, so the row is rebuilt at min(100, 90*500/600) = 75. A next fits of 480 ends the
	      // loop.
	      int threshold = refWidth * 100 / 108;
	      boolean notRetrying = fits <= 0 || refWidth <= 0 || fits < threshold;
	      if (notRetrying) {
	        tryShrink = false;
	      }
	      else {
	        // Prescale only ever falls. A computed value not below the current one ends the loop
	        // instead of rebuilding, so the loop always terminates; truncated is set either way.
	        // For example, at 90 a fits equal to the threshold yields 90 again and stops.
	        int shrinkPrescale = Math.min(100, 90 * threshold / fits);
	        truncated[0] = true;
	        if (shrinkPrescale >= currentPrescale) {
	          tryShrink = false;
	        } else {
	          currentPrescale = shrinkPrescale;
	          toolBar = layoutButtonRow(context, specList, adjustedResult, budget, fixedHeight, mathCoef, effectiveScale, currentPrescale, needHeight);
	        }
	      }
	    }
	    return toolBar;
	  }

	  /**
	   * Rewrites the first element of the block's subscript list: its first slot becomes
	   * sentinelB, and its slot at index 1 becomes a left indent.
	   */
	  private static void applyMarginWidth(MathNode toolBlock, int effectiveScale) {
	    MathNode blockVec = Cell.car(toolBlock.getSubscript());
	    Cell.setCar(blockVec, CachedNumber.sentinelB);
	    int leftIndent = 0;
	    // For a paragraph-headed block, the indent is the width read from that list, taken before
	    // index 1 is overwritten, minus the style value at 30 of the first parent element. For
	    // example, 300 and 40 give 260. Any other block gets 0.
	    if (toolBlock.getLeft() == LabelKeys.labelParagraph) {
	      int blockWidth = Cell.secondInt(blockVec);
	      MathNode blockMargin = Cell.car(toolBlock.getParent());
	      leftIndent = blockWidth - blockMargin.getStyle(30);
	    }
	    Cell.setAt(blockVec, 1, CachedNumber.intern(leftIndent));
	  }

	/**
	 * Converts the name node to its trimmed text and searches buttonList with it.
	 */
	public static MathNode findButtonByNameOf(MathNode name){
		return findButtonNamed(MathNode.toTrimmedString(name));
	}



	public static MathNode findButtonNamed(String nom){
		return findInList(nom,buttonList);
	}

	/**
	 * Linear scan from the head, so for buttonList the newest registration of a name wins. Returns
	 * null for an empty list or when nothing matches.
	 */
	public static MathNode findInList(String nom, MathNode local){
		while (local!=null){
			MathNode buttonOrPalette=Cell.car(local);
			// The name attribute is compared ignoring case, so ZOOM1 finds the button registered
			// as zoom1.
			if (MathNode.getAttributeString(buttonOrPalette,LabelKeys.labelLastName).equalsIgnoreCase(nom)) return buttonOrPalette;
			local=Cell.cdr(local);
		}
		return null;
	}

	/**
	 * A null condition passes, and a null context fails any other condition. Lists are judged by
	 * their head element, and any head not handled below fails.
	 */
	public static boolean evaluateCondition (MathNode context, MathNode condition) {
	    if (condition == null) return true;
	    if (context == null) return false;

	    // A bare symbol passes exactly when the context has an attribute of that name.
	    if (condition instanceof Symbol) {
	      if (MathNode.getAttributeNode(context, condition) != null) return true;
	      else return false;
	    }

	    MathNode head = Cell.car(condition);

	    // labelEqual and labelDifferent need exactly three elements. The context's attribute for
	    // the second element is compared with the third by reference, and any other length fails.
	    if (head == LabelKeys.labelEqual || head == LabelKeys.labelDifferent) {
	      if (Cell.length(condition) != 3) return false;
	      boolean eq = MathNode.getAttributeNode(context, Cell.second(condition)) == Cell.third(condition);
	      return head == LabelKeys.labelEqual ? eq : !eq;
	    } else if (head == LabelKeys.labelOr || head == LabelKeys.labelAnd || head == LabelKeys.labelNot ) {
	      // Or returns on its first true operand, and on its first false one; not looks only at
	      // its first operand. With no operands, or gives false, and gives true and not gives
	      // false. Example: (or a b) with only b set in context is false for a, then true for b.
	      MathNode l = Cell.cdr(condition);
	      while (l != null) {
	        boolean b = evaluateCondition(context, Cell.car(l));
	        if (head == LabelKeys.labelOr && b) return true;
	        if (head == LabelKeys.labelAnd && ! b) return false;
	        if (head == LabelKeys.labelNot) return !b;
	        l = Cell.cdr(l);
	      }
	      if (head == LabelKeys.labelOr) return false;
	      if (head == LabelKeys.labelAnd) return true;
	      return false;
	    } else return false;
	  }

	/**
	 * Builds both lists and registers their buttons on the first call only, whatever the argument;
	 * true returns the capital list and false the lower-case one. The loop takes 25 steps from α
	 * and skips ς, making 24 buttons of each case. They are named grec1 to grec25 and grecM1 to
	 * grecM25, with number 18 absent.
	 */
	private static MathNode getGreekList (boolean inFrench) {
		if (greekLowerList==null) {
			char greekChar='α'; char GreekChar=(char)913;
			for (int i=0; i<=24; i++) {
				// skip the final sigma, which has no capital
				if (greekChar!='ς') {
					// Captions number steps from 1, so the skipped step leaves a gap in the names
					// rather than renumbering the letters after it.
					String caption="grec"+(i+1);
					createButton("{[nom "+caption+"] [texte "+greekChar+"] [commande insere] [info "+greekChar+"] [graisse normal]}");
					greekLowerList=Cell.append2(greekLowerList,Symbol.ofEscaped(caption));
					caption="grecM"+(i+1);
					createButton("{[nom "+caption+"] [texte "+GreekChar+"] [commande insere] [info "+GreekChar+"] [graisse normal]}");
					greekUpperList=Cell.append2(greekUpperList,Symbol.ofEscaped(caption));
				}
				// Both counters also advance on the skipped step, so each capital stays at the
				// same offset from its start as its lower-case partner.
				greekChar++; GreekChar++;
			}
		}
		if (inFrench) return greekUpperList;
		return greekLowerList;
	}

	/**
	 * Returns the first cache entry whose key fits the slot, scanning from the oldest. Returns
	 * null when toolBarList is empty or nothing fits.
	 */
	private static MathNode findFittingToolBar(MathNode slot) {
	    MathNode cursor = toolBarList;
	    MathNode candidate;
	    while (cursor != null) {
	      candidate = Cell.car(cursor);
	      if (fitsInSlot(slot, candidate)) return candidate;
	      cursor = Cell.cdr(cursor);
	    }
	    return null;
	  }

	/**
	 * Looks a palette up through Cell.findWithKey on its name attribute rather than through
	 * findInList.
	 */
	public static MathNode findPaletteNamed(String name) {
	    return Cell.findWithKey(paletteList, LabelKeys.labelLastName, Symbol.of(name));
	  }

	// A cached palette fits when its width is not larger than the slot; a shrunk one also must not be 16 or more narrower.
	public static boolean fitsInSlot(MathNode slot,MathNode candidate) {
	    // Elements 0, 2 and 3 must be the very same nodes in both lists. Example: an unshrunk
	    // cached width of 200 fits every slot of width 200 or more. If that entry was shrunk, it
	    // fits only slots 200 to 215, since 200 + 16 > 216 fails.
	    if (Cell.car(candidate)==Cell.car(slot) && Cell.nth(candidate,2)==Cell.nth(slot,2)
	    && Cell.nth(candidate,3)==Cell.nth(slot,3)) {
	      int mDepth=Cell.intAt(candidate,1); int cDepth=Cell.intAt(slot,1);
	      // Index 4 counts as shrunk only when it reads 1.
	      boolean trunc=(Cell.intAt(candidate,4)==1);
	      return ( !trunc && mDepth <= cDepth) || (trunc && mDepth <= cDepth && mDepth+16 > cDepth);
	    }
	    else return false;
	  }
}
