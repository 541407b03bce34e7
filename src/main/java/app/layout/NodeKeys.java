package app.layout;

/*
 * Names under which editor blocks are looked up.
 */
public final class NodeKeys {

    /**
     * The block name of a document found by its file label: the label's text.
     */
    public static String toKey(MathNode expr) {
        return MathNode.toTrimmedString(expr);
    }
}
