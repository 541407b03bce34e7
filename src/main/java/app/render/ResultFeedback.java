/*
 * Turns comparison results into visual feedback. feedbackFor maps a result label or name to an
 * icon obtained through HomePanel.getIcon, and comparisonKey maps it to a translated message.
 * buildComparison joins the icon and a button through Negator.scaleWithScript. Labels are matched
 * by identity against LabelKeys constants, while free-form names are matched on their trimmed
 * string form, either exactly or by prefix.
 */
package app.render;

import app.calc.Translator;
import app.command.HomePanel;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.TextBox;
import app.text.Log;

/**
 * Retour graphique de comparaison, evaluation et verification : transformation en image ou expression
 */
public class ResultFeedback {

    /**
     * Transformer un objet en icone graphique
     */
    public static MathNode wrap(Object xpr) {
        return HomePanel.getIcon(xpr);
    }

    /**
     * Obtenir l'image visuelle pour un feed retourne par une comparaison
     */
    public static MathNode feedbackFor(MathNode feed) {
        MathNode fig = null;
        // str is used only for names that are not LabelKeys constants: the exact text
        // bonne_reponse, or the err, identique_ and meme_modele_ prefixes.
        String str = MathNode.toTrimmedString(feed);

        // A well-formed result gets an empty text row instead of an icon.
        if (feed == LabelKeys.labelWellFormed) {
            return MathLayoutBuilder.makeTextRow("", "");
        } else if (feed == LabelKeys.labelOk || feed == LabelKeys.labelTrue
                || str.equals("bonne_reponse")) {
            fig = wrap("ok");
        } else if (feed == LabelKeys.labelFalse || feed == LabelKeys.labelUndefined
                || str.startsWith("err")) {
            fig = wrap("BadRouge");
        } else if (feed == LabelKeys.labelPartial) {
            fig = wrap("BadOrange");
        } else if (feed == LabelKeys.labelNotComparable) {
            fig = wrap("BadNoir");
        } else if (feed == LabelKeys.labelOutOfDomain || feed == LabelKeys.labelIncomplete
                || feed == LabelKeys.labelNotBalanced) {
            fig = wrap("BadBleu");
        } else if (str.startsWith("identique_")) {
            fig = wrap("BadDoubleRouge");
        } else if (str.startsWith("meme_modele_")) {
            fig = wrap("BadDoubleOrange");
        } else {
            // An unrecognized result is logged and shown with the same icon as a false one.
            Log.logError("btnFeedback, feed inconnu : " + str);
            fig = wrap("BadRouge");
        }
        return fig;
    }

    /**
     * Construction du rendu visuel d'un modele d'expression et du verdict de sa comparaison
     */
    public static MathNode buildComparison(MathNode model, int idx, boolean applyRules, String verdict) {

        // Cas d'un bouton verifier
        if (model == LabelKeys.labelVerify) {
            // The verify case uses the caller's idx, the yellow button and scale 80; every other
            // result uses index 0, the white button and scale 100.
            MathNode explain = TextBox.label(Translator.translate("verifier"), "");
            MathNode buttonVerify = Cell.makeTaggedOp("verifier", idx, LabelKeys.labelYellowButton, 1,
                    comparisonKey(model, applyRules));
            return Negator.scaleWithScript(explain, buttonVerify, "", 80);
        }

        // Ramener les noms de resolution aux etiquettes de comparaison
        String feedName = MathNode.toTrimmedString(model);
        // Resolution names are mapped onto the three comparison labels, so feedbackFor and
        // comparisonKey both see that label; other names pass through unchanged.
        if (feedName.equals("non_resolu")) {
            model = LabelKeys.labelFalse;
        } else if (feedName.equals("resolu")) {
            model = LabelKeys.labelTrue;
        } else if (feedName.equals("quasi_resolu") || feedName.equals("preciser")) {
            model = LabelKeys.labelPartial;
        }

        // Bouton et image de la comparaison resultante
        MathNode button = Cell.makeTaggedOp("", 0, LabelKeys.labelWhiteButton, 0,
                comparisonKey(model, applyRules));
        MathNode feed = feedbackFor(model);
        return Negator.scaleWithScript(feed, button, verdict, 100);

    }

    /**
     * Obtenir le libelle traduit de la comparaison pour un feedback de verification
     */
    public static String comparisonKey(MathNode feed, boolean applyRules) {
        String verdict = "";
        // For the first three labels, applyRules picks the equivalence wording over the equality
        // wording. For example labelPartial gives quasi_egal without rules and quasi_equivalent
        // with them.
        if (feed == LabelKeys.labelTrue) {
            verdict = applyRules ? "equivalent" : "egal";
        } else if (feed == LabelKeys.labelFalse) {
            verdict = applyRules ? "non_equivalent" : "non_egal";
        } else if (feed == LabelKeys.labelPartial) {
            verdict = applyRules ? "quasi_equivalent" : "quasi_egal";
        } else if (feed == LabelKeys.labelOutOfDomain) {
            verdict = "hors_domaine";
        } else if (feed == LabelKeys.labelNotComparable) {
            verdict = ("non_comparable");
        } else if (feed == LabelKeys.labelIncomplete) {
            verdict = ("inacheve");
        } else if (feed == LabelKeys.labelUndefined) {
            verdict = ("operator_indefinite");
        } else if (feed == LabelKeys.labelNotBalanced) {
            verdict = ("par_non_equilibrees");
        } else if (feed == LabelKeys.labelNotEqual) {
            verdict = ("pas_egalite");
        } else if (feed == LabelKeys.labelNotIdentity) {
            verdict = ("pas_identite");
        } else if (feed == LabelKeys.labelNotPerModel) {
            verdict = ("pas_selon_modele");
        } else if (feed != LabelKeys.labelVerify) {
            // Any other label except labelVerify is translated under its own trimmed string.
            verdict = MathNode.toTrimmedString(feed);
        }
        return Translator.translate(verdict);
    }
}
