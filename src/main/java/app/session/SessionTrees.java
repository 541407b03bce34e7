package app.session;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * The trees saved with an interactive document.
 */
public class SessionTrees {

    /**
     * Updates the stored tree after a successful check: the shown tree becomes the block's saved
     * state (savedPrimary, where the exercise widget is kept).
     */
    public static void update(EditorBlock block, MathNode which) {
        block.saveState(1);
    }
}
