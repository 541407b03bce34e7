package app.exercise;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * Validation of an exercise document.
 */
public class ExerciseChecker {

    /** True when the exercise of the block is valid (review mode, before a save). */
    public static boolean check(EditorBlock block) {
        throw new UnsupportedOperationException("gap: ExerciseChecker.check");
    }

    /** Checks the exercises of the given widget data; errors[0] receives the messages. */
    public static void checkExercises(EditorBlock block, MathNode data, boolean flag, int level,
            String[] errors) {
        throw new UnsupportedOperationException("gap: ExerciseChecker.checkExercises");
    }
}
