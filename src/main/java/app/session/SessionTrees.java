package app.session;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * The trees saved with an interactive document.
 */
public class SessionTrees {

    /** The document zone to save for an interactive document. */
    public static MathNode build(EditorBlock block, boolean flag) {
        throw new UnsupportedOperationException("gap: SessionTrees.build");
    }

    /** Updates the stored tree after a successful check. */
    public static void update(EditorBlock block, MathNode which) {
        throw new UnsupportedOperationException("gap: SessionTrees.update");
    }
}
