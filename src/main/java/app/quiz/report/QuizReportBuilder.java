package app.quiz.report;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;

/**
 * Marking of a quiz document: the report of its answers (answer zones, choices, dynamic lines)
 * and its score. The document tree is rewritten according to the mode of the block's rules
 * (write, read, question, test, result).
 */
public class QuizReportBuilder {

    /**
     * Recomputes the report of a document tree after it was loaded, pasted, evaluated or mailed;
     * mode is -1 for a document, -2 for a copied selection and 1 for a live document.
     */
    public static MathNode processWithReset(EditorBlock block, MathNode tree, int mode) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.processWithReset");
    }

    /** The tree with its dynamic lines indexed, read after processWithReset. */
    public static MathNode getDynLineIndex(MathNode root, MathNode tree, Object owner) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.getDynLineIndex");
    }

    /** The result of the choices of a report, pasted in place of a student's sheet. */
    public static MathNode computeChoiceResult(MathNode root, MathNode report, Object choiceMode) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.computeChoiceResult");
    }

    /** The document with its final answers, when the rules apply the overlay. */
    public static MathNode computeFinalAnswer(EditorBlock block, MathNode tree) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.computeFinalAnswer");
    }

    /** The tree of a marker, refreshed before it is saved. */
    public static MathNode refresh(EditorBlock block, MathNode tree) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.refresh");
    }

    /** The tree rewritten node by node, for instance after a change of language. */
    public static MathNode processChildrenRecursively(MathNode context, MathNode tree, boolean flag) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.processChildrenRecursively");
    }

    /** A node whose operator has dynamic lines, with the state of each line applied. */
    public static MathNode applyDynLineStates(EditorBlock block, MathNode node, int mode) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.applyDynLineStates");
    }

    /** The kind of a choice: 2 radio buttons, 3 check boxes, 4 single choice. */
    public static int choiceKind(MathNode choice) {
        // The items of a choice are grouped buttons: the group of their operator tells radio
        // buttons from check boxes, as MathLayoutBuilder reads it. No such item: a single choice.
        for (MathNode args = choice.getParent(); args != null; args = Cell.cdr(args)) {
            MathNode item = Cell.car(args);
            MathNode group = MathNode.getAttributeNode(item.getLeft(), (Object) LabelKeys.labelGroup);
            if (group == LabelKeys.labelRadioButton) {
                return 2;
            }
            if (group == LabelKeys.labelCheckbox) {
                return 3;
            }
            int kind = choiceKind(item);
            if (kind != 4) {
                return kind;
            }
        }
        return 4;
    }

    /** The choice converted to the given kind (see choiceKind). */
    public static MathNode convertChoice(EditorBlock parent, MathNode choice, int mode, int kind) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.convertChoice");
    }

    /** Runs the clicked button box of the selection; returns the replaced row. */
    public static MathNode executeButton(EditorBlock block, MathNode current, MathNode selection) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.executeButton");
    }

    /** The message that explains how the selected answer is compared and scored. */
    public static MathNode analyseAnswer(EditorBlock block, MathNode selection) {
        throw new UnsupportedOperationException("gap: QuizReportBuilder.analyseAnswer");
    }
}
