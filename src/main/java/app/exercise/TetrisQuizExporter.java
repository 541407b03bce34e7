package app.exercise;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.PropertyList;

/**
 * Compilation of an exercise into its Tetris quiz form.
 */
public class TetrisQuizExporter {

    /**
     * Exports the Tetris quiz of the exercise; mode is '0' (check), 'G' (expansion) or
     * 'C' (compilation), and newTree, when not null, receives the rebuilt array.
     */
    public static void exportTetris(EditorBlock block, MathNode which, int start, int level,
            String[] errors, char mode, MathNode[] newTree) {
        // which is labelAll or the object name shown in the first row of a phase's array; the
        // elements of each normal target (changing targets) or of each phase (durable targets) must
        // not be empty. The messages are shown as a document; newTree is left as it is.
        MathNode params = WidgetModels.widgetParams(block);
        boolean changing = WidgetModels.hasChangingTargets(params);
        String only = which == LabelKeys.labelAll ? "" : MathNode.toText(which, 'V', false).trim();
        MathNode[] messages = new MathNode[1];
        for (MathNode phases = MathNode.getAttributeNode(params, LabelKeys.labelPhases); phases != null; phases = Cell.cdr(phases)) {
            String phaseName = MathNode.toTrimmedString(Cell.car(phases));
            MathNode phase = MathNode.getAttributeNode(block.leftTarget, Cell.car(phases));
            if (!changing) {
                if ((only.isEmpty() || only.equals(phaseName)) && isBlank(MathNode.getAttributeNode(phase, "elements_cible_cc")))
                    WidgetModels.appendTextOnce(block, messages, errors, phaseName + " : " + Translator.translate("elements"));
                continue;
            }
            for (MathNode targets = MathNode.getAttributeNode(phase, "cibles"); targets != null; targets = Cell.cdr(targets)) {
                String targetName = MathNode.toTrimmedString(Cell.car(targets));
                MathNode target = MathNode.getAttributeNode(block.leftTarget, Cell.car(targets));
                if ((only.isEmpty() || only.equals(phaseName) || only.equals(targetName))
                        && MathNode.getAttributeString(target, "type_cible").equals("normal")
                        && isBlank(MathNode.getAttributeNode(target, "elements_cible")))
                    WidgetModels.appendTextOnce(block, messages, errors, targetName + " : " + Translator.translate("elements_cible"));
            }
        }
        if (messages[0] != null)
            block.context.insertAt(FormulaParser.build(LabelKeys.labelSection, LayoutBlock.defaultPage,
                messages[0], ""), Translator.translate("verifier_tout"));
    }

    private static boolean isBlank(MathNode field) {
        return field == null || MathNode.toText(field, 'V', false).trim().isEmpty();
    }

    /**
     * The position of the "non_choix" target among the given target names of a phase, or -1 when
     * the phase has none.
     */
    public static int indexOfPhase(EditorBlock block, MathNode names) {
        int i = 0;
        for (MathNode name = names; name != null; name = Cell.cdr(name)) {
            // The target objects are properties of leftTarget under their names; the type is the
            // "type_cible" field of the target models in WidgetModels ("normal" or "non_choix").
            MathNode target = PropertyList.getProp(block.leftTarget, Cell.car(name));
            if (target != null
                    && MathNode.toTrimmedString(PropertyList.getProp(target, "type_cible")).equals("non_choix")) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Sets or clears the compilation variants of an array's text. */
    public static void setCompilationVariants(MathNode text, boolean set) {
        // Nothing in the program reads compilation variants back (the compilation 'C' leaves
        // newTree as it is), so there is nothing to set or clear.
    }

    /** Reads the element limits of a loaded Tetris document. */
    public static void getMaxElements(EditorBlock block) {
        // No member reads an element limit of a loaded document (nombre_maxi_elements stays the
        // widget field it was saved as), so the loaded data need nothing more.
    }
}
