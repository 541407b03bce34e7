package app.session;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * The trees saved with an interactive document.
 */
public class SessionTrees {

    /** Updates the stored tree after a successful check. */
    public static void update(EditorBlock block, MathNode which) {
        throw new UnsupportedOperationException("gap: SessionTrees.update");
    }
}
