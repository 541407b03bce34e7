/*
 * Holds the field models of the Tetris and Aplusix widgets as spec strings, parses them once into
 * property lists, and offers helpers that read a widget's parameters, build messages and list
 * target elements. initModels turns each spec into a property list keyed by field name and links
 * it to a named symbol kept in a static field. It must run before those fields are read, and while
 * parsing it records where reserve_phase and reserve_cible sit. Parameter lookups start from the
 * block's leftTarget and test the pinned flag before locked. Messages go from appendElement into
 * appendCibleElement, which builds a styled paragraph and appends it to the caller's one-slot
 * array, while target elements come from the elements_cible field, read either as a list or as a
 * table.
 */
package app.exercise;

import app.algebra.factor.ParamGenerator;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.LayoutBlock;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.TextBox;
import app.layout.MathNode;
import app.layout.PropertyList;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.text.Log;

/**
 * All members are static, so the model fields and reserve indices are process-wide state shared by
 * every caller.
 */
public class WidgetModels {

    /**
     * Each model field stays null until initModels runs, then holds a symbol whose link is the
     * parsed property list for one spec; tetrisModele also serves as the guard that stops
     * initModels from building them twice.
     */
    public static MathNode tetrisModele = null;
    public static MathNode tetrisPhaseCcModele = null;
    public static MathNode tetrisPhaseModele = null;
    public static MathNode tetrisPhaseCibleModele = null;
    public static MathNode tetrisPhaseCibleNonChoixModele = null;
    public static MathNode aplusixModele = null;
    public static MathNode aplusixPhaseModele = null;
    // position of the field in its model, -1 if not found yet, -2 if found more than once
    public static int reservePhaseIndex = -1;
    /**
     * Follows the same -1/-2 convention; reserve_cible is a field name only in
     * tetrisPhaseCibleSpec, where it is the seventh group, giving 6, while the Aplusix phase field
     * is named reserve_aplusix and only uses reserve_cible as its texte value, so it does not
     * count.
     */
    public static int reserveCibleIndex = -1;

    // Field model of the Aplusix widget
    private static String aplusixModeleSpec =
            "({[nom objet] [typeChoix texte] [style B]}" +
                    "{[nom statut_aplusix] [typeChoix statut_widget] [defaut 1] [texte statut] }" +
                    "{[nom sorte_activite_aplusix] [typeChoix sorte_activite_aplusix] [defaut libre] [texte sorte_activite] }" +
                    "{[nom titre_aplusix] [typeChoix saisie] [texte titre] [multilingue vrai]}" +
                    "{[nom auteurs_aplusix] [typeChoix saisie] [texte auteur_nom]}" +
                    "{[nom description_aplusix] [typeChoix saisie] [texte description_nom] [multilingue vrai]}" +
                    "{[nom discipline_aplusix] [typeChoix saisie] [texte discipline_nom] [multilingue vrai]}" +
                    "{[nom theme_aplusix] [typeChoix saisie] [texte theme_nom] [multilingue vrai]}" +
                    "{[nom niveau_aplusix] [typeChoix saisie] [texte niveau_nom] [multilingue vrai]}" +
                    "{[nom age_aplusix] [typeChoix saisie] [texte age_nom] [multilingue vrai]}" +
                    "{[nom mots_cles_aplusix] [typeChoix saisie] [texte mots_cles_nom] [multilingue vrai]}" +
                    "{[nom domaine_calcul] [typeChoix RouC] [defaut nombres_reels]}" +
                    "{[nom domaine_bouton_calcul] [typeChoix ZouDouQouRouC] [defaut calculs_5]}" +
                    "{[nom niv_alg_dyn] [typeChoix val_niv_alg_dyn] [texte algebre_dyn] [defaut 1]}" +
                    "{[nom nombre_maxi_exercices] [typeChoix saisie]}" +
                    "{[nom exercices_aleatoires] [typeChoix ouiOuNon] [defaut oui]}" +
                    "{[nom les_langues] [typeChoix saisie]}" +
                    "{[nom url_tutoriel] [typeChoix saisie] [texte url_tutoriel_explication]}" +
                    "{[nom url_video] [typeChoix saisie] [texte url_video_explication]}" +
                    "{[nom langage_repertoire] [typeChoix saisie]}" +
                    "{[nom lexique_multilingue] [typeChoix saisie]}" +
                    "{[nom commentaires_widget] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom nombre_phases_aplusix] [typeChoix 1_a_10] [defaut 1] [texte nombre_phases]})";

    // Field model of an Aplusix phase
    private static String aplusixPhaseSpec =
            "({[nom objet] [typeChoix texte] [style B] [couleur B]}" +
                    "{[nom numero_phase] [typeChoix {[nom n_a_p] [valeur (1 2 3 4 5 6 7 8 9 10)]}] [texte numero]}" +
                    "{[nom nombre_maxi_exercices] [typeChoix saisie]}" +
                    "{[nom exercices_aleatoires] [typeChoix ouiOuNon] [defaut oui]}" +
                    "{[nom type_exercice] [typeChoix type_exercice] [defaut operator_solve]}" +
                    "{[nom consigne_exercice] [typeChoix saisie]}" +
                    "{[nom commentaires_phase] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom reserve_aplusix] [typeChoix saisie] [texte reserve_cible]}" +
                    "{[nom exercices_aplusix] [typeChoix saisie] [texte exercices]})";

    // Field model of the Tetris widget
    private static String tetrisModeleSpec =
            "({[nom objet] [typeChoix texte] [style B]}" +
                    "{[nom statut_tetris] [typeChoix statut_widget] [defaut 1] [texte statut] }" +
                    "{[nom sorte_activite_tetris] [typeChoix sorte_activite] [defaut libre] [texte sorte_activite] }" +
                    "{[nom legende_tetris] [typeChoix saisie] [texte titre] [multilingue vrai]}" +
                    "{[nom auteurs_tetris] [typeChoix saisie] [texte auteur_nom]}" +
                    "{[nom traducteurs_tetris] [typeChoix saisie] [texte mot_traducteur] [multilingue vrai]}" +
                    "{[nom description_tetris] [typeChoix saisie] [texte description_nom] [multilingue vrai]}" +
                    "{[nom discipline_tetris] [typeChoix saisie] [texte discipline_nom] [multilingue vrai]}" +
                    "{[nom theme_tetris] [typeChoix saisie] [texte theme_nom] [multilingue vrai]}" +
                    "{[nom niveau_tetris] [typeChoix saisie] [texte niveau_nom] [multilingue vrai]}" +
                    "{[nom age_tetris] [typeChoix saisie] [texte age_nom] [multilingue vrai]}" +
                    "{[nom mots_cles_tetris] [typeChoix saisie] [texte mots_cles_nom] [multilingue vrai]}" +
                    "{[nom url_tutoriel] [typeChoix saisie] [texte url_tutoriel_explication]}" +
                    "{[nom url_video] [typeChoix saisie] [texte url_video_explication]}" +
                    "{[nom les_langues] [typeChoix saisie]}" +
                    "{[nom langage_repertoire] [typeChoix saisie]}" +
                    "{[nom lexique_multilingue] [typeChoix saisie]}" +
                    "{[nom commentaires_widget] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom nombre_phases_tetris] [typeChoix 1_a_10] [defaut 1] [texte nombre_phases]})";

    // Field model of a Tetris phase whose targets are computed (_cc)
    private static String tetrisPhaseCcSpec =
            "({[nom objet] [typeChoix texte] [style B] [couleur B]}" +
                    "{[nom numero_phase] [typeChoix {[nom n_a_p] [valeur (1 2 3 4 5 6 7 8 9 10)]}] [texte numero]}" +
                    "{[nom titre_phase] [typeChoix saisie] [texte titre] [multilingue vrai]}" +
                    "{[nom message_phase] [typeChoix saisie] [texte message] [multilingue vrai]}" +
                    "{[nom explication_phase] [typeChoix saisie] [texte explication] [multilingue vrai]}" +
                    "{[nom duree_chute] [typeChoix saisie] [defaut 12] [texte duree_chute]}" +
                    "{[nom max_points_phase] [typeChoix 4_z_32] [defaut 16] [texte max_points]}" +
                    "{[nom nombre_maxi_elements] [typeChoix saisie]}" +
                    "{[nom elements_aleatoires] [typeChoix ouiOuNon] [defaut oui]}" +
                    "{[nom texte_cible_non_choix] [typeChoix saisie] [defaut ???] }" +
                    "{[nom texte_cible_autre_cas] [typeChoix saisie] [sensible_compilation vrai]}" +
                    "{[nom nombre_maxi_cibles] [typeChoix saisie]}" +
                    "{[nom ordre_cibles] [typeChoix ordre_cibles] [defaut inchange]}" +
                    "{[nom sorte_controlePlus] [typeChoix sorte_controlePlus] [defaut aucun] [texte sorte_controle] [sensible_compilation vrai]}" +
                    "{[nom critere_bonne_rep] [typeChoix saisie] [texte math_sans_doublon¤:¤critere_bonne_rep¤use_var_s_u] [sensible_compilation vrai]}" +
                    "{[nom critere_add_mauvaise_rep] [typeChoix saisie] [texte math_sans_doublon¤,equivalence¤:¤critere_add_mauvaise_rep¤use_var_u] [sensible_compilation vrai]}" +
                    "{[nom commentaires_phase] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom reserve_phase] [typeChoix saisie] [texte reserve_cible]}" +
                    "{[nom elements_cible_cc] [typeChoix saisie] [texte elements] [multilingue vrai]})";

    // Field model of a Tetris phase
    private static String tetrisPhaseSpec =
            "({[nom objet] [typeChoix texte] [style B] [couleur B]}" +
                    "{[nom numero_phase] [typeChoix {[nom n_a_p] [valeur (1 2 3 4 5 6 7 8 9 10)]}] [texte numero]}" +
                    "{[nom titre_phase] [typeChoix saisie] [texte titre] [multilingue vrai]}" +
                    "{[nom message_phase] [typeChoix saisie] [texte message] [multilingue vrai]}" +
                    "{[nom explication_phase] [typeChoix saisie] [texte explication] [multilingue vrai]}" +
                    "{[nom duree_chute] [typeChoix saisie] [defaut 12] [texte duree_chute]}" +
                    "{[nom max_points_phase] [typeChoix 4_z_32] [defaut 16] [texte max_points]}" +
                    "{[nom nombre_maxi_elements] [typeChoix saisie]}" +
                    "{[nom elements_aleatoires] [typeChoix ouiOuNon] [defaut oui]}" +
                    "{[nom sorte_controle] [typeChoix sorte_controle] [defaut aucun]}" +
                    "{[nom commentaires_phase] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom nombre_cibles_phase] [typeChoix 3_a_10] [defaut 4] [texte nombre_cibles]})";

    // Field model of a normal target of a Tetris phase
    private static String tetrisPhaseCibleSpec =
            "({[nom objet] [typeChoix texte] [style B]}" +
                    "{[nom numero_cible] [typeChoix {[nom n_a_p] [valeur (1 2 3 4 5 6 7 8)]}] [texte numero]}" +
                    "{[nom type_cible] [typeChoix {[nom texte] [valeur (normal)]}] [texte type]}" +
                    "{[nom cible_cible] [typeChoix saisie] [texte cible]}" +
                    "{[nom texte_cible] [typeChoix saisie] [multilingue vrai]}" +
                    "{[nom commentaires_cible] [typeChoix saisie] [texte commentaires]}" +
                    "{[nom reserve_cible] [typeChoix saisie] [texte reserve_cible] }" +
                    "{[nom elements_cible] [typeChoix saisie] [texte elements_cible] [multilingue vrai]}" +
                    "{[nom affichage_elem_cible] [typeChoix paragrapheOuTableau] [defaut paragraphe] [texte affichage]})";

    // Field model of a "non_choix" target
    private static String tetrisPhaseCibleNonChoixSpec =
            "({[nom objet] [typeChoix texte] [style B]}" +
                    "{[nom numero_cible] [typeChoix {[nom n_a_p] [valeur (1 2 3 4 5 6 7 8)]}] [texte numero]}" +
                    "{[nom type_cible] [typeChoix {[nom texte] [valeur (non_choix)]}] [texte type]}" +
                    "{[nom cible_cible] [typeChoix {[nom texte] [valeur (???)]}] [texte cible]}" +
                    "{[nom texte_cible] [typeChoix saisie] [texte texte_cible]  [multilingue vrai]})";

    static int defaultCount =3;



    /**
     * Chooses the label from the block's flags: pinned gives the Aplusix label and wins even when
     * locked is also set, locked alone gives the Tetris label, and a block with neither flag gives
     * null.
     */
    public static MathNode widgetLabel(EditorBlock phase) {
        if (phase.pinned)
            return LabelKeys.labelAplusix;
        else if (phase.locked)
            return LabelKeys.labelTetris;
        return null;
    }


    /**
     * Uses the same pinned-before-locked test as widgetLabel but returns the phase-count label,
     * and null when neither flag is set.
     */
    public static MathNode phaseCountLabel(EditorBlock phase) {
        if (phase.pinned)
            return LabelKeys.labelAplusixPhaseCount;
        else if (phase.locked)
            return LabelKeys.labelTetrisPhaseCount;
        return null;
    }

    /**
     * Looks up, on the block's leftTarget node, the attribute keyed by the widget label, with the
     * same flag order, so a block with neither flag yields null here and in every helper built on
     * it.
     */
    public static MathNode widgetParams(EditorBlock phase) {
        if (phase.pinned)
            return MathNode.getAttributeNode(leftTargetOf(phase), LabelKeys.labelAplusix);
        else if (phase.locked)
            return MathNode.getAttributeNode(leftTargetOf(phase), LabelKeys.labelTetris);
        return null;
    }

    /**
     * The attribute name follows the same split: legende_tetris only for a locked block that is
     * not pinned, titre_aplusix in every other case, including a block with neither flag, where
     * the parameters are null.
     */
    public static MathNode widgetTitleNode(EditorBlock phase) { // titre du widget
        return MathNode.getAttributeNode(widgetParams(phase), (phase.locked && !phase.pinned) ? "legende_tetris" : "titre_aplusix");
    }

    public static String widgetTitle(EditorBlock phase) { // title of the widget as plain text
        // Converts the title node to text in mode 'V' and trims it, so a title of only spaces
        // becomes an empty string.
        return MathNode.toText(widgetTitleNode(phase), 'V', false).trim();
    }

    public static String widgetTypeTetris(EditorBlock phase) {
        return typeTetrisOf(widgetParams(phase));
    }

    /**
     * An empty type_tetris string falls back to cibles_durables, so a widget that never filled the
     * field counts as having durable targets: isDurableTargets gives true and hasChangingTargets
     * gives false.
     */
    public static String typeTetrisOf(MathNode params) {
        String var = MathNode.getAttributeString(params, "type_tetris");
        if (var.isEmpty())
            var = "cibles_durables";
        return var;
    }


    /**
     * Resolves the parameters from the block through widgetParams, then applies the durable test
     * to them.
     */
    public static boolean hasDurableTargets(EditorBlock phase) {
        return isDurableTargets(widgetParams(phase));
    }

    public static boolean isDurableTargets(MathNode params_elements_ou_cible) {
        return typeTetrisOf(params_elements_ou_cible).equals("cibles_durables");
    }

    /**
     * Slot 0 of the signal array is filled only while it is empty, so the first text passed stays
     * there, yet each call still appends its text to the message at errorLevel 2; the method
     * returns 1 in every case.
     */
    public static int appendTextOnce(EditorBlock phase, MathNode[] appendable_message, String[] messageFocus_or_signals, String text) {
        // keeps the first message only
        if (messageFocus_or_signals[0].isEmpty())
            messageFocus_or_signals[0] = text;
        appendElement(phase, appendable_message, "", text, 2, false);
        return 1;
    }

    /**
     * Appends the text with an empty located name at errorLevel 2, so it is preceded by the
     * translated erreur word and a comma, drawn at size 4 and not bold.
     */
    public static void appendText(EditorBlock phase, MathNode[] appendable_message, String text) {
        appendElement(phase, appendable_message, "", text, 2, false);
    }


    /**
     * Reads a stored list under liste_elements_cible first and computes one only when none is
     * found; if the labelError marker is what comes back, the caller gets null.
     */
    public static MathNode listeElementsCible(
            EditorBlock phase,
            MathNode paramCible,
            int substitutionState,
            MathNode[] resultSide
    ) {
        MathNode elements =
                MathNode.getAttributeNode(paramCible, "liste_elements_cible");
        if (elements == null) {
            elements = collectElementsCible(phase, paramCible, substitutionState, resultSide);
            // shouldCacheElements returns false, so the computed list is not stored and each call
            // with no stored value recomputes it.
            if (shouldCacheElements())
                MathNode.setAttribute(paramCible, elements, "liste_elements_cible");
        }
        return (elements == LabelKeys.labelError) ? null : elements;
    }

    public static boolean shouldCacheElements() { // caching of the computed list is disabled
        return false;
    }

    /**
     * Works only when elements_cible is a section node; its first item is unwrapped and passed
     * through needsBracketing before use. The affichage_elem_cible value tableau, in any letter
     * case, selects the table reading; any other value selects the list reading.
     */
    private static MathNode collectElementsCible(
            EditorBlock phase,
            MathNode paramCible,
            int substitutionState,
            MathNode[] resultSide) {
        MathNode paramElements =
                MathNode.getAttributeNode(paramCible, "elements_cible");
        if (paramElements == null || paramElements.getLeft() != LabelKeys.labelSection)
            return null;
        MathNode param = LayoutBlock.unwrapFirst(paramElements);
        if (param == null)
            return null;
        param = LayoutBlock.needsBracketing(param);
        boolean displayAsTable =
                MathNode.getAttributeString(paramCible, "affichage_elem_cible").equalsIgnoreCase("tableau");
        if (!displayAsTable) {
            return collectElementsFromList(phase, param, substitutionState, resultSide);
        }
        MathNode array = Cell.car(param);
        // The table reading needs the first item to be a power-operator node; anything else, or a
        // null item, is logged and yields null.
        if (array == null || !FormulaParser.isPowerOperator(array)) {
            Log.logError(new StringBuilder("Tetris.liste_des_elements_de, n'est pas un tableau : ").append(array).toString());
            return null;
        }
        return collectElementsFromTable(phase, array, substitutionState, resultSide);
    }

    /**
     * Walks the items with car and cdr, asks ParamGenerator for the elements of each item with its
     * zero-based position, and concatenates the results in place in item order. For items a and b,
     * the results for a at 0 and b at 1 are joined; an empty list returns null.
     */
    private static MathNode collectElementsFromList(
            EditorBlock phase,
            MathNode param,
            int substitutionState,
            MathNode[] resultSide) {
        MathNode accumulated_elements = null;
        int i = 0;
        while (param != null) {
            MathNode param1 = Cell.car(param);
            MathNode elements = ParamGenerator.generateForParam(phase, param1, i,
                    false, substitutionState, '0', true, resultSide, null, null);
            accumulated_elements = Cell.concatInPlace(accumulated_elements, elements);
            param = Cell.cdr(param);
            i++;
        }
        return accumulated_elements;
    }

    /**
     * Expands the table into candidate rows and builds at most one entry per row from its first
     * cell; a failed expansion gives null.
     */
    private static MathNode collectElementsFromTable(
            EditorBlock phase,
            MathNode array,
            int substitutionState,
            MathNode[] resultSide) {
        MathNode expanded_parameters =
                ParamGenerator.expandCandidates(phase, array, substitutionState, '0', true, resultSide, null, null);
        if (expanded_parameters == null)
            return null;
        // rows of the table
        MathNode expanded_param = expanded_parameters.getParent();
        MathNode accumulated_elements = null;
        while (expanded_param != null) {
            MathNode row = Cell.car(expanded_param);
            // the first cell holds the element; when substitutionState is 0, a second cell is paired with it
            MathNode row_body_paragraphs = row.getParent();
            MathNode first_elem_of_the_row = LayoutBlock.unwrapFirst(Cell.car(row_body_paragraphs));
            // A row whose first element is empty is skipped and adds nothing.
            if (LayoutBlock.isEmptyNode2(first_elem_of_the_row)) {
                // ignore it
            } else if (FormulaParser.getChildCount(first_elem_of_the_row) == 1) {
                // When the first element has exactly one child, the scripts of the whole first
                // cell are lifted onto a narrow page, and the result may be narrowed to a single
                // child below.
                MathNode lifted = LayoutBlock.liftScripts(Cell.car(row_body_paragraphs), LayoutBlock.narrowPage);
                MathNode el_nr = lifted;
                int childCount = FormulaParser.getChildCount(lifted);
                // a single child, possibly followed by a blank, is taken alone
                if (childCount == 1 || (childCount == 2 && FormulaParser.getSecondChild(lifted).getLeft() == LabelKeys.labelBlank)) {
                    MathNode fmp = FormulaParser.getFirstChild(lifted);
                    if (fmp.getLeft() != LabelKeys.labelBlank) {
                        el_nr = fmp;
                    } else {
                        el_nr = null;
                    }
                }
                // After the check above, el_nr is null only when the single child was blank;
                // otherwise it is that one child or, when more children remain, the whole lifted
                // cell. For example, a lifted cell holding x then a blank keeps x alone, and one
                // holding only a blank drops the row.
                if (el_nr != null) {
                    // With substitutionState 0 and a second cell in the row, the entry becomes a
                    // pair of the lifted cell and the unwrapped second cell; the pair is built
                    // from lifted, not from the narrowed child.
                    if (substitutionState == 0 && Cell.length(row_body_paragraphs) > 1) {
                        MathNode r = Cell.second(row_body_paragraphs);
                        MathNode params = LayoutBlock.unwrapFirst(r);
                        el_nr = new Cell(lifted, params);
                    }
                    accumulated_elements = Cell.append2(accumulated_elements, el_nr);
                }
            } else {
                // A first element without exactly one child is used as it is, and is paired with
                // the unwrapped second cell under the same substitutionState 0 rule.
                if (substitutionState == 0 && Cell.length(row_body_paragraphs) > 1) {
                    MathNode r = Cell.second(row_body_paragraphs);
                    MathNode params = LayoutBlock.unwrapFirst(r);
                    first_elem_of_the_row = new Cell(first_elem_of_the_row, params);
                }
                accumulated_elements = Cell.append2(accumulated_elements, first_elem_of_the_row);
            }
            expanded_param = Cell.cdr(expanded_param);
        }
        return accumulated_elements;
    }


    /**
     * Builds all seven models on the first call only, since a later call finds tetrisModele set.
     * Each symbol is linked to the property list from strToModele, flagged
     * est_modele_entite_tetris for the five Tetris specs and est_modele_entite_aplusix for the two
     * Aplusix specs. A spec that fails to parse leaves its symbol linked to null, and the reserve
     * indices are set along the way.
     */
    public static void initModels() {
        if (tetrisModele == null) {
            tetrisModele = Symbol.of("tetris_modele");
            tetrisModele.setLink(strToModele(tetrisModeleSpec, "est_modele_entite_tetris"));
            tetrisPhaseCcModele = Symbol.of("tetris_phase_cc_modele");
            tetrisPhaseCcModele.setLink(strToModele(tetrisPhaseCcSpec, "est_modele_entite_tetris"));
            tetrisPhaseModele = Symbol.of("tetris_phase_modele");
            tetrisPhaseModele.setLink(strToModele(tetrisPhaseSpec, "est_modele_entite_tetris"));
            tetrisPhaseCibleModele = Symbol.of("tetris_phase_cible_modele");
            tetrisPhaseCibleModele.setLink(strToModele(tetrisPhaseCibleSpec, "est_modele_entite_tetris"));
            tetrisPhaseCibleNonChoixModele = Symbol.of("tetris_phase_cible_non_choix_modele");
            tetrisPhaseCibleNonChoixModele.setLink(strToModele(tetrisPhaseCibleNonChoixSpec, "est_modele_entite_tetris"));
            aplusixModele = Symbol.of("aplusix_modele");
            aplusixModele.setLink(strToModele(aplusixModeleSpec, "est_modele_entite_aplusix"));
            aplusixPhaseModele = Symbol.of("aplusix_phase_modele");
            aplusixPhaseModele.setLink(strToModele(aplusixPhaseSpec, "est_modele_entite_aplusix"));
        }
    }

    /**
     * Forwards to appendCibleElement with no extra nodes, so the message is only crit, the level
     * prefix and the text.
     */
    public static boolean appendElement(EditorBlock phase, MathNode[] abMess, String crit, String newIfUnmatched, int errorLevel, boolean symb) {
       return appendCibleElement(phase, abMess, crit, newIfUnmatched, null, null, null, errorLevel, symb);
    }


    /**
     * Returns the message unchanged when there is no extra node. Otherwise it copies the message's
     * child list and adds a space and a "|" string, then either the script-lifted children of a
     * LayoutBlock on the default page or a space and the node itself, and sets that list as the
     * message's children.
     */
    private static MathNode mergeExtraFields(MathNode appendable_message, MathNode itemAndRowParagraph) {
        if (itemAndRowParagraph == null)
            return appendable_message;
        // appends a "|" separator, then the extra node, to the children of the message
        MathNode appendable_params = Cell.copy(appendable_message.getParent());
        MathNode msg = Cell.appendPair(appendable_params, LayoutBlock.space, TextBox.stringOf("|", ""));
        if (itemAndRowParagraph instanceof LayoutBlock) {
            msg = Cell.concatInPlace(msg, LayoutBlock.liftScripts(itemAndRowParagraph, LayoutBlock.defaultPage).getParent());
        } else {
            msg = Cell.appendPair(msg, LayoutBlock.space, itemAndRowParagraph);
        }
        return FormulaParser.replaceChildren(appendable_message, msg);
    }

    /**
     * Builds one paragraph from the located name, a level prefix and the text, adds each non-null
     * extra node after a "|" separator in the order goal, coordinates, element, applies bold and
     * size as requested, and appends the result to slot 0 of the caller's array. A null array does
     * nothing, and the result is false in every case.
     */
    public static boolean appendCibleElement(
            EditorBlock phase,
            MathNode[] appendable_message,
            String name_of_located_cible_like,
            String newIfUnmatched,
            MathNode givenGoalOrCopyParent,
            MathNode initial_coordinates,
            MathNode resulting_singular_element,
            int errorLevel,
            boolean symb
    ) {
        if (appendable_message == null)
            return false;
        String end_of_phrase = "";
        int text_size = 0;
        // Level 1 gives the translated remarque word plus a comma at size 1, level 2 the
        // translated erreur word plus a comma at size 4, and level 3 size 1 with no prefix; any
        // other level gets neither. Example: level 2 with an empty name and text T yields the
        // erreur word, ", " and T, at size 4.
        if (errorLevel == 1) {
            text_size = 1;
            end_of_phrase = new StringBuilder(String.valueOf(Translator.translateText(phase.getRootElement(), "remarque"))).append(", ").toString();
        } else if (errorLevel == 2) {
            text_size = 4;
            end_of_phrase = new StringBuilder(String.valueOf(Translator.translateText(phase.getRootElement(), "erreur"))).append(", ").toString();
        } else if (errorLevel == 3) {
            text_size = 1;
        }
        MathNode msg_compound = MathNode.parseParagraph(phase, new StringBuilder(String.valueOf(name_of_located_cible_like)).append(end_of_phrase).append(newIfUnmatched).toString(), true,
                false, "", LayoutBlock.defaultPage);
        msg_compound = mergeExtraFields(msg_compound, givenGoalOrCopyParent);

        msg_compound = mergeExtraFields(msg_compound, initial_coordinates);
        msg_compound = mergeExtraFields(msg_compound, resulting_singular_element);

        // Bold is applied before the size, so the sized style wraps the bold one.
        if (symb)
            msg_compound = StyleCodes.boldStyle(msg_compound);
        // Size is applied only for levels 1 to 3, since text_size stays 0 for the others.
        if (text_size > 0)
            msg_compound = StyleAttrs.sizedStyle(msg_compound, text_size);

        // The array works as an in-out holder, so the caller sees the longer list after the call.
        appendable_message[0] = Cell.append2(appendable_message[0], msg_compound);
        return false;
    }


    /**
     * Fills duree_chute on the phase copy when it is missing, is not a section or is empty. The
     * value is nombre_mvt_phase times periode_phase when both are positive, otherwise the positive
     * default of the model found under the phase's model attribute, otherwise 12. For example, 4
     * moves with a period of 3 give 12, and a phase without counts whose model is tetrisPhaseSpec
     * takes that spec's default of 12.
     */
    public static void ensureDureeChute(MathNode copy_phase_with_transformed_cible) {
        // an existing, non-empty duree_chute is kept
        MathNode durChute = MathNode.getAttributeNode(copy_phase_with_transformed_cible, "duree_chute");
        if (durChute == null || durChute.getLeft() != LabelKeys.labelSection || LayoutBlock.isEmptyNode2(durChute)) {
            int perPh = MathNode.getAttributeIntOr(copy_phase_with_transformed_cible, "periode_phase", -1);
            int nbrMvtPh = MathNode.getAttributeIntOr(copy_phase_with_transformed_cible, "nombre_mvt_phase", -1);
            int dur = 0;
            // Both counts must be positive, and each lookup falls back to -1 when absent, so a
            // single missing count sends the code to the model default.
            if (nbrMvtPh > 0 && perPh > 0) {
                dur = nbrMvtPh * perPh;
            } else {
                // default value of the model field
                MathNode phaseModele = MathNode.getAttributeNode(copy_phase_with_transformed_cible, LabelKeys.labelModel);
                MathNode modDChute = MathNode.getAttributeNode(phaseModele, "duree_chute");
                int modDefault = MathNode.getAttributeIntOr(modDChute, "defaut", -1);
                if (modDefault > 0)
                    dur = modDefault;
                if (dur == 0)
                    dur = 12;       // au cas où
            }
            // The number is stored as the text of a new paragraph, wrapped on a narrow page, under
            // duree_chute.
            MathNode v = LayoutBlock.appendParagraph(null, TextBox.stringOf(String.valueOf(dur), ""));
            v = LayoutBlock.wrapNode(v, LayoutBlock.narrowPage, false);
            MathNode.setAttribute(copy_phase_with_transformed_cible, v, "duree_chute");
        }
    }

    /**
     * Parses the spec into a list of field objects and builds a property list that maps each
     * field's name node to its object. It adds noms_prop, holding the names in spec order, and the
     * entity flag set to true. An entry that is not an object, or has no name, is logged and makes
     * the whole model null.
     */
    private static MathNode strToModele(
            String modelesrc,
            String entiteName) {
        PropertyList st = new PropertyList();
        MathNode fields = MathNode.parseDefault(modelesrc, true);
        MathNode noms = null;
        int i = 0;
        while (fields != null) {
            MathNode e = Cell.car(fields);
            if (!(e instanceof PropertyList)) {
                Log.logError(new StringBuilder("str_to_modele, n'est pas un objet : ").append(e).toString());
                return null;
            }
            MathNode n = MathNode.getAttributeNode(e, LabelKeys.labelLastName);
            if (n == null) {
                Log.logError("str_to_modele, champ nom absent");
                return null;
            }
            String ns = MathNode.toTrimmedString(n);
            // The counter i counts fields within this spec only, but the reserve indices keep
            // their value across specs, so a name found in two parsed specs ends at -2.
            if (ns.equals("reserve_phase")) {
                if (reservePhaseIndex == -1)
                    reservePhaseIndex = i;
                else
                    reservePhaseIndex = -2;
            }
            if (ns.equals("reserve_cible")) {
                if (reserveCibleIndex == -1)
                    reserveCibleIndex = i;
                else
                    reserveCibleIndex = -2;
            }
            MathNode choiceType = MathNode.getAttributeNode(e, LabelKeys.labelChoiceType);
            // Only fields whose choice type is not itself an object get their name node linked
            // back to the field object.
            if (!(choiceType instanceof PropertyList)) {
                n.setLink(e);
            }
            noms = Cell.append2(noms, n);
            // The name node itself is the key under which the field object is stored, and it is
            // also appended to noms.
            MathNode.setAttribute(st, e, n);
            fields = Cell.cdr(fields);
            i++;
        }
        MathNode.setAttribute(st, noms, "noms_prop");
        MathNode.setAttribute(st, LabelKeys.labelTrue, entiteName);
        return st;
    }

    /**
     * Returns the block's leftTarget field as it is, which may be null; widgetParams reaches the
     * widget parameters only through this accessor.
     */
    public static MathNode leftTargetOf(EditorBlock s) {
        return s.leftTarget;
    }

    /**
     * True for every type other than cibles_durables; an empty type falls back to cibles_durables
     * and so gives false.
     */
    public static boolean hasChangingTargets(MathNode params) {
        return !isDurableTargets(params);
    }
}
