package app.exercise;

import app.editor2.EditorBlock;
import app.layout.Cell;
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
        throw new UnsupportedOperationException("gap: TetrisQuizExporter.exportTetris");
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
        throw new UnsupportedOperationException("gap: TetrisQuizExporter.setCompilationVariants");
    }

    /** Reads the element limits of a loaded Tetris document. */
    public static void getMaxElements(EditorBlock block) {
        throw new UnsupportedOperationException("gap: TetrisQuizExporter.getMaxElements");
    }
}
