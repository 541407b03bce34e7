/*
 * Keeps one static list of widget templates parsed from a text literal and resolves a symbol to
 * its template. initTemplates must run first: until then defaultLists is null, yet wrapWidget
 * searches it by the labelLastName key. Nodes that are not symbols pass through wrapWidget
 * unchanged.
 */
package app.calc;

import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Symbol;

public class WidgetTemplates {

/**
 * Null until initTemplates replaces it with the parsed list; calling initTemplates again rebuilds
 * it from the same text.
 */
public static MathNode defaultLists; // Lists for calculation widgets
static {
	WidgetTemplates.defaultLists = null;
}

/**
 * A null argument fails the instanceof test and comes back as null; a symbol naming, for example,
 * ouiOuNon is looked up among the templates, and any other node is returned as is.
 */
public static MathNode wrapWidget(final MathNode mathNode) {
	// For a symbol, return the template whose "nom" matches it
	if (!(mathNode instanceof Symbol)) return mathNode;
	return Cell.findWithKey(WidgetTemplates.defaultLists, LabelKeys.labelLastName, mathNode);
}

public static void initTemplates() { // Default setting for each widget template
	// Each {...} is one template: a nom, a valeur list and optionally dessin display labels and
	// couleurFond colours. Wherever a template has several lists they have equal lengths, so
	// entries pair by position: in nonFaibleMoyenFort, faible goes with valeur 1 and bleuBouton.
	// Every "non" entry with a colour takes rougeBouton and every "libre" entry with one takes
	// grisBouton. Labels such as reels¤complexes¤1 contain '¤', the separator that
	// translateFormatted splits keys on.
	WidgetTemplates.defaultLists = MathNode.parseDefault("({[nom texte] [valeur ()]}" +
	                               "{[nom saisie] [valeur ()]}" +
	                               "{[nom cocherOuNon] [dessin (❐ ✔)] [valeur (non oui)] [couleurFond (rougeBouton bleuBouton)]}" +
	                               "{[nom ouiOuNon] [valeur (non oui)] [couleurFond (rougeBouton bleuBouton)]}" +
	                               "{[nom ouiOuNonOuLibre] [valeur (non oui libre)] [couleurFond (rougeBouton bleuBouton grisBouton)]}" +
	                               "{[nom unPasOuGlobal] [valeur (non un_pas global)] [couleurFond (rougeBouton bleuBouton bleuBouton)]}" +
	                               "{[nom nonFaibleMoyenFort] [dessin (non faible moyen fort)] [valeur (0 1 2 3)] [couleurFond (rougeBouton bleuBouton bleuBouton bleuBouton)]}" +
	                               "{[nom nonDeuxPlusieurs] [valeur (non deux plusieurs)] [couleurFond (rougeBouton bleuBouton bleuBouton)]}" +
	                               "{[nom nonOuDegre1] [valeur (non degre1)] [couleurFond (rougeBouton bleuBouton)]}" +
	                               "{[nom nonSameFacLikeFac] [valeur (non sameFactors likeFactors)] [couleurFond (rougeBouton bleuBouton bleuBouton)]}" +
	                               "{[nom calcul_num] [dessin (entiers decimaux rationnels reels¤complexes¤1 reels¤complexes¤2 libre)] " +
	                               "[valeur (5 6 7 8 9 libre)] [couleurFond (bleuBouton bleuBouton bleuBouton bleuBouton bleuBouton grisBouton)]}" +
	                               "{[nom niv_alg_dyn] [dessin (non pedagogique faible moyen fort personnalise libre)] " +
	                               "[valeur (-1 0 1 2 3 4 libre)] [couleurFond (rougeBouton bleuBouton bleuBouton bleuBouton bleuBouton bleuBouton grisBouton)]}" +
	                               "{[nom calcul_par_clic] [dessin (non sans_bulle bulle_selection bulle_suvol libre)] " +
	                               "[valeur (0 1 2 3 libre)] [couleurFond (rougeBouton bleuBouton bleuBouton bleuBouton grisBouton)]}" +
	                               "{[nom dupliquer_calcul] [dessin (non a_cote en_dessous libre)] [valeur (0 1 2 libre)] [couleurFond (rougeBouton bleuBouton bleuBouton grisBouton)]}" +
	                               "{[nom expliquer_calcul] [dessin (non sur_la_ligne dans_tableau decrire_geste libre)] " +
	                               "[valeur (0 1 2 3 libre)] [couleurFond (rougeBouton bleuBouton bleuBouton bleuBouton grisBouton)]}" +
	                               "{[nom sorte_controle] [valeur (aucun equivalence)]}" +
	                               "{[nom sorte_controlePlus] [valeur (aucun math_sans_doublon equivalence)]}" +
	                               "{[nom sorte_activite] [valeur (decouverte entrainement test jeu libre)]}" +
	                               "{[nom paragrapheOuTableau] [valeur (paragraphe tableau)]}" +
	                               "{[nom ordre_cibles] [valeur (inchange hasard croissant decroissant)]}" +
	                               "{[nom 1_a_5] [valeur (1 2 3 4 5)]}" +
	                               "{[nom 1_a_10] [valeur (1 2 3 4 5 6 7 8 9 10)]}" +
	                               "{[nom 3_a_10] [valeur (3 4 5 6 7 8 9 10)]}" +
	                               "{[nom 4_z_32] [valeur (4 6 8 10 12 14 16 18 20 24 28 32)]}" +
	                               "{[nom sorte_activite_aplusix] [valeur (entrainement test libre)]}" +
	                               "{[nom type_exercice] [valeur (aucun operator_calculate operator_expand operator_factorize operator_solve)]}" +
	                               "{[nom RouC] [valeur (nombres_reels nombres_complexes)]}" +
	                               "{[nom statut_widget] [valeur (0 1 2)] [dessin (private public 'Open source')]}" +
	                               "{[nom ZouDouQouRouC] [valeur (calculs_0 calculs_5 calculs_6 calculs_7 calculs_8 calculs_9)] [dessin (aucun entiers decimaux rationnels reels¤complexes¤1 reels¤complexes¤2)]}" +
	                               "{[nom val_niv_alg_dyn] [valeur (-1 1 2 3)] [dessin (non faible moyen fort)]}" +
	                               ")", true);
}
}
