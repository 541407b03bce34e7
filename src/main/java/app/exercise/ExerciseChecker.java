package app.exercise;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/**
 * Validation of an exercise document.
 */
public class ExerciseChecker {

    /** True when the exercise of the block is valid (review mode, before a save). */
    public static boolean check(EditorBlock block) {
        String[] errors = new String[] {""};
        checkExercises(block, LabelKeys.labelAll, false, 2, errors);
        return errors[0].isEmpty();
    }

    /**
     * Checks the exercises of the given widget data; errors[0] receives the messages. Every phase
     * needs its exercices_aplusix field; the messages are shown as a document.
     */
    public static void checkExercises(EditorBlock block, MathNode data, boolean flag, int level,
            String[] errors) {
        MathNode[] messages = new MathNode[1];
        MathNode phases = MathNode.getAttributeNode(WidgetModels.widgetParams(block), LabelKeys.labelPhases);
        for (; phases != null; phases = Cell.cdr(phases)) {
            MathNode name = Cell.car(phases);
            MathNode exercises = MathNode.getAttributeNode(
                MathNode.getAttributeNode(block.leftTarget, name), "exercices_aplusix");
            if (exercises == null || MathNode.toText(exercises, 'V', false).trim().isEmpty())
                WidgetModels.appendTextOnce(block, messages, errors, new StringBuilder()
                    .append(MathNode.toTrimmedString(name)).append(" : ")
                    .append(Translator.translate("exercices")).toString());
        }
        if (messages[0] != null)
            block.context.insertAt(FormulaParser.build(LabelKeys.labelSection, LayoutBlock.defaultPage,
                messages[0], ""), Translator.translate("verifier_tout"));
    }
}
