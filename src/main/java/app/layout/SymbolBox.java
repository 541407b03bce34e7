package app.layout;

import app.command.HomePanel;
import app.editor2.EditorBlock;
import java.awt.Image;

/*
 * Math leaf (operator of arity 0): a variable, a digit, a letter, a constant such as true or
 * false, or an image. The box holds the measured text; the renderer draws it with drawIndex.
 */
public final class SymbolBox extends MathUtils {

    /**
     * Width found by the last initialize, -1 before the first one. ImageElement reads it raw to
     * tell whether an image leaf was already measured.
     */
    int count = -1;

    private static MathNode symbolX = null;
    private static MathNode symbolY = null;
    private static MathNode symbolRho = null;
    private static MathNode symbolTheta = null;
    private static MathNode symbolIota = null;

    protected SymbolBox(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        super(type, attrSet, children, formatCode);
    }

    protected static MathNode expandArgs(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        return new SymbolBox(type, attrSet, children, formatCode);
    }

    /**
     * Text leaves are measured in the glyph font of their style code. Their box is centred on the
     * baseline, since drawIndex writes the text 6 units lower. Image leaves take the image size,
     * and arrows are drawn through a glyph entry instead of drawIndex.
     */
    @Override
    public void initialize(String fontCode) {
        MathNode type = getLeft();
        MathNode first = Cell.car(getParent());
        int w;
        int a = StyleCodes.scaleBy(getPriority(), 12);
        int d = StyleCodes.scaleBy(getPriority(), 12);
        rightBound = null;
        currentExpression = null;
        MathNode icon = MathNode.getAttributeNode(type, LabelKeys.labelIcon);
        if (type == LabelKeys.labelImage || icon != null) {
            Image image = ImageElement.getImage(icon == null ? first : HomePanel.getIcon(icon));
            if (image == null) {
                w = 0;
                a = 0;
            } else {
                w = image.getWidth(null);
                a = image.getHeight(null);
            }
            d = 0;
            rightBound = new Cell(new Cell(CachedNumber.ZERO, CachedNumber.ZERO, type, new Cell(w, a, d)));
        } else if (first == null && type == LabelKeys.labelNullaryPlus) {
            w = StyleCodes.scaleBy(getPriority(), 13);
        } else if (first == null && type == LabelKeys.labelNullaryMinus) {
            w = StyleCodes.scaleBy(getPriority(), 11);
        } else {
            String text;
            if (first == null) {
                text = FormulaParser.leftDelimiter(this);
            } else {
                text = MathNode.toTextOrEmpty(first, '0', false);
            }
            w = StyleAttrs.textWidth(text, getText());
            if (MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelArrow) {
                w = Math.max(w, StyleCodes.scaleBy(getPriority(), 24));
                rightBound = new Cell(new Cell(CachedNumber.ZERO, CachedNumber.ZERO, type, new Cell(w, a, d)));
            }
        }
        count = w;
        depth = a;
        thirdIndex = d;
        firstIndex = w;
    }

    /**
     * A variable leaf; a null style code counts as "".
     */
    public static MathNode textOf(String text, String formatCode) {
        if (formatCode == null) {
            formatCode = "";
        }
        return FormulaParser.build(LabelKeys.labelVar, null, new Cell(Symbol.ofEscaped(text)), formatCode);
    }

    public static MathNode symbolOf(String text, String formatCode) {
        return textOf(text, formatCode);
    }

    public static MathNode unit(String text, String formatCode) {
        return textOf(text, formatCode);
    }

    // The shared variables are built on first use, after LabelKeys.initLabels has run.
    public static MathNode x() {
        if (symbolX == null) {
            symbolX = textOf("x", "");
        }
        return symbolX;
    }

    public static MathNode getSymbolX() {
        return x();
    }

    public static MathNode y() {
        if (symbolY == null) {
            symbolY = textOf("y", "");
        }
        return symbolY;
    }

    public static MathNode rho() {
        if (symbolRho == null) {
            symbolRho = textOf("\u03c1", "");
        }
        return symbolRho;
    }

    public static MathNode theta() {
        if (symbolTheta == null) {
            symbolTheta = textOf("\u03b8", "");
        }
        return symbolTheta;
    }

    public static MathNode symbolI() {
        if (symbolIota == null) {
            symbolIota = textOf("i", "");
        }
        return symbolIota;
    }

    /**
     * Digit leaves 0, 1, 2 and 3, the ones MathLayoutBuilder.isPlaceholder, isUnit, isMarker and
     * isSeparator look for.
     */
    public static MathNode makeGlyphQ(String formatCode) {
        return FormulaParser.build(LabelKeys.labelDigit, null, new Cell(Symbol.zero), formatCode);
    }

    public static MathNode makeGlyphR(String formatCode) {
        return FormulaParser.build(LabelKeys.labelDigit, null, new Cell(Symbol.one), formatCode);
    }

    public static MathNode makeGlyphS(String formatCode) {
        return FormulaParser.build(LabelKeys.labelDigit, null, new Cell(Symbol.two), formatCode);
    }

    public static MathNode makeGlyphT(String formatCode) {
        return FormulaParser.build(LabelKeys.labelDigit, null, new Cell(Symbol.three), formatCode);
    }

    public static MathNode trueNode(String formatCode) {
        return FormulaParser.build(LabelKeys.labelTrue, null, null, formatCode);
    }

    public static MathNode falseNode(String formatCode) {
        return FormulaParser.build(LabelKeys.labelFalse, null, null, formatCode);
    }

    /**
     * RootSolver's answer when every equation reduces to nothing: the system always holds.
     */
    public static MathNode wrapTypeBa(String formatCode) {
        return trueNode(formatCode);
    }

    /**
     * RootSolver's answer for inconsistent rows: the system never holds.
     */
    public static MathNode wrapTypeBb(String formatCode) {
        return falseNode(formatCode);
    }

    /**
     * The label of the choice that keeps things as they were: CompletionPopup gives a labelRoot
     * node the ok/cancel button style.
     */
    public static MathNode wrapTypeR(String formatCode) {
        return FormulaParser.build(LabelKeys.labelRoot, null, new Cell(FormulaParser.placeholder(formatCode)), formatCode);
    }

    /**
     * Flags of a node opened by a vertical bar: the info list holds the bar as a leaf in the
     * node's own style code.
     */
    public static MathNode parsedBox(String text) {
        return new Cell(LabelKeys.labelInfo, textOf("|", text));
    }

    /**
     * A variable is the one-monomial fraction x^1 / 1, as ExprSimplifier2.normalizedFraction
     * reads it; any other leaf keeps the labelError of MathNode.
     */
    @Override
    public MathNode evaluate(EditorBlock block) {
        if (getLeft() != LabelKeys.labelVar) {
            return super.evaluate(block);
        }
        MathNode monomial = new Cell(ComplexNumber.fromReal(1), new Cell(this, CachedNumber.intern(1)));
        return new Cell(new Cell(monomial), Cell.wrapNumber(1));
    }
}
