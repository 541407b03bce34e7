package app.layout;

import java.awt.FontMetrics;

/*
 * Text leaf: one character of a word, measured in the text font of its style code. The renderer
 * draws it with drawIndex on the baseline.
 */
public final class DigitBox extends FormulaParser {

    protected DigitBox(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        super(type, attrSet, children, formatCode);
    }

    @Override
    public void initialize(String fontCode) {
        String text = MathNode.toTextOrEmpty(Cell.car(getParent()), '0', false);
        FontMetrics metrics = StyleAttrs.graphics.getFontMetrics(FontCache.fontForLabel(getText()));
        currentExpression = null;
        rightBound = null;
        this.depth = metrics.getAscent();
        this.thirdIndex = metrics.getDescent();
        this.firstIndex = metrics.stringWidth(text);
    }
}
