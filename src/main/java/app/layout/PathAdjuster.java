package app.layout;

/**
 * Normalisation of a cursor path before an insertion.
 */
public class PathAdjuster {

    /** Adjusts path in place, as the start (labelStartMode) or end (labelEndMode) of a range. */
    public static void adjust(MathNode expr, MathNode path, MathNode mode) {
        throw new UnsupportedOperationException("gap: PathAdjuster.adjust");
    }
}
