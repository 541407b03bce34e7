package app.core;

import app.layout.MathNode;

/**
 * The filter that MetaHelper.merge applies to a document zone before it is saved.
 */
public class TreeFilter {

    /** The filter built from the zone tree. */
    public static MathNode prepare(MathNode zone) {
        throw new UnsupportedOperationException("gap: TreeFilter.prepare");
    }
}
