package app.exercise;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * Export of a tutor exercise when it is saved.
 */
public class ExerciseExporter {

    /** Exports the given exercise; out[0] receives the messages. */
    public static void export(EditorBlock block, MathNode which, boolean flag, int level,
            String[] out) {
        throw new UnsupportedOperationException("gap: ExerciseExporter.export");
    }
}
