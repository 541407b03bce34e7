package app.command;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * Gathers the document zone to save.
 */
public class ZoneCollector {

    /** The tree of the given zone of the block. */
    public static MathNode collect(EditorBlock block, Object zone) {
        throw new UnsupportedOperationException("gap: ZoneCollector.collect");
    }
}
