package app.layout;

/*
 * Document parameters: picks the parameter entries out of a collected zone.
 */
public final class DocParams {

    /**
     * The filter options used by the "params_doc" command; gap: value unknown.
     */
    public static MathNode DEFAULT_OPTIONS = null;

    public static MathNode extract(MathNode zone, MathNode options, boolean flag) {
        throw new UnsupportedOperationException("gap: DocParams.extract");
    }
}
