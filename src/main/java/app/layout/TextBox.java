package app.layout;

/*
 * Text word (Dicot operator of arity 101 or more): its children are the characters, laid out in
 * one row on a common baseline.
 */
public class TextBox extends FormulaParser {

    protected TextBox(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        super(type, attrSet, children, formatCode);
    }

    @Override
    public void initialize(String fontCode) {
        int width = 0;
        int ascent = 0;
        int descent = 0;
        MathNode children = null;
        for (MathNode field = getParent(); field != null; field = Cell.cdr(field)) {
            MathNode item = Cell.car(field);
            children = Cell.append2(children, new Cell(nodeForCode(width), CachedNumber.ZERO, item));
            width += item.getCount();
            ascent = Math.max(ascent, item.getFlags());
            descent = Math.max(descent, item.getDepth());
        }
        currentExpression = children;
        rightBound = null;
        this.depth = ascent;
        this.thirdIndex = descent;
        this.firstIndex = width;
    }

    /**
     * One character leaf, as the text parser builds them (labelLetter over a Symbol).
     */
    public static MathNode charOf(String ch, String formatCode) {
        return FormulaParser.build(LabelKeys.labelLetter, null, new Cell(Symbol.of(ch)), formatCode);
    }

    /**
     * A blank word of n spaces; n below 1 still gives one space.
     */
    public static MathNode repeatWord(int n, String formatCode) {
        MathNode chars = null;
        for (int i = 0; i < Math.max(n, 1); i++) {
            chars = Cell.append2(chars, charOf(" ", formatCode));
        }
        return FormulaParser.build(LabelKeys.labelBlank, null, chars, formatCode);
    }

    /**
     * A word holding the characters of s; an empty s gives a one-space blank word.
     */
    public static MathNode stringOf(String s, String formatCode) {
        if (s.length() == 0) {
            return repeatWord(1, formatCode);
        }
        MathNode chars = null;
        for (int i = 0; i < s.length(); i++) {
            chars = Cell.append2(chars, charOf(s.substring(i, i + 1), formatCode));
        }
        return FormulaParser.build(LabelKeys.labelWord, null, chars, formatCode);
    }

    public static MathNode create(String s, String formatCode) {
        return stringOf(s, formatCode);
    }

    public static MathNode text(String s, String formatCode) {
        return stringOf(s, formatCode);
    }

    public static MathNode label(String s, String formatCode) {
        return stringOf(s, formatCode);
    }

    public static MathNode space(String formatCode) {
        return repeatWord(1, formatCode);
    }

    public static MathNode spaces(int n, String formatCode) {
        return repeatWord(n, formatCode);
    }

    public static MathNode spacer(int n, String formatCode) {
        return repeatWord(n, formatCode);
    }

    /**
     * The one-space word put between the items of two joined paragraphs.
     */
    public static MathNode wordOf(String formatCode) {
        return repeatWord(1, formatCode);
    }

    /**
     * The line break that sets a long list of terms on lines of its own.
     */
    public static MathNode ensureCache() {
        return LayoutBlock.newline;
    }

    /**
     * A blank word, the only content that leaves a text empty.
     */
    public static boolean isAtomic(MathNode expr) {
        return expr != null && expr.getLeft() == LabelKeys.labelBlank;
    }

    /**
     * A space character; ExprOps wraps it in a blank word rather than a word.
     */
    public static boolean needsBracketing(MathNode expr) {
        return expr != null && expr.getLeft() == LabelKeys.labelLetter
                && MathNode.toTextOrEmpty(Cell.car(expr.getParent()), '0', false).equals(" ");
    }

    public static boolean isNumeric(MathNode expr) {
        return expr != null && (expr.getLeft() == LabelKeys.labelNat || expr.getLeft() == LabelKeys.labelDigit);
    }
}
