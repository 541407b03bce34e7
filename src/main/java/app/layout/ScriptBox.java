package app.layout;

import app.algebra.factor.ExprSimplifier2;
import app.calc.AppConfig;
import app.editor2.EditorBlock;

/*
 * Math node of arity 2: fraction, power, index and the other binary operators. The two operands
 * are the first two children; the slots at indices 2 and 3 hold an optional index and exponent
 * set after the whole construct.
 */
public final class ScriptBox extends MathUtils {

    protected ScriptBox(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        super(type, attrSet, children, formatCode);
    }

    protected static MathNode expandArgs(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        // As in Negator, the secondary operands are shrunk when notify is enabled. For a power or
        // an index the script itself (index 1) is secondary; otherwise only the optional slots.
        if (AppConfig.isNotifyEnabled) {
            int pos = 2;
            if (type == LabelKeys.labelPower || type == LabelKeys.labelIndex) {
                pos = 1;
            }
            if (Cell.length(children) > pos)
                Negator.scaleChildren(type, children, pos, formatCode);
        }
        return new ScriptBox(type, attrSet, children, formatCode);
    }

    /**
     * Offsets are relative to the box baseline, negative upward. Placements are (x y child) and
     * glyphs (x y operator (width ascent descent)), as in Negator and MathLayoutBuilder.
     */
    @Override
    public void initialize(String fontCode) {

        // A T style on this node itself also switches on T handling, and its own code replaces
        // the fontCode that was passed in.
        boolean hasStyleT = StyleAttrs.attrValue(fontCode, "styleT").equals("T");
        if (!hasStyleT && StyleAttrs.getStyleT(this).equals("T")) {
            hasStyleT = true;
            fontCode = getText();
        }
        MathNode type = getLeft();
        MathNode left = Cell.car(getParent());
        MathNode right = Cell.second(getParent());
        if (hasStyleT) {
            ((MathUtils) left).initialize(fontCode);
            ((MathUtils) right).initialize(fontCode);
        }
        int scale = getPriority();
        int width;
        int ascent;
        int descent;
        MathNode glyphs = null;
        MathNode children = null;

        if (type == LabelKeys.labelDivide) {
            // The bar lies on the baseline, numerator above and denominator below, both centred.
            int pad = StyleCodes.scaleBy(scale, 4);
            int gap = StyleCodes.scaleBy(scale, 3);
            int inner = Math.max(left.getCount(), right.getCount());
            width = pad + inner + pad;
            int numY = -gap - left.getDepth();
            int denY = gap + right.getFlags();
            children = new Cell(new Cell(nodeForCode(pad + (inner - left.getCount()) / 2), nodeForCode(numY), left));
            children = Cell.append2(children, new Cell(nodeForCode(pad + (inner - right.getCount()) / 2), nodeForCode(denY), right));
            glyphs = new Cell(new Cell(nodeForCode(pad / 2), CachedNumber.ZERO, type, new Cell(width - pad, 0, 0)));
            ascent = gap + left.getFlags() + left.getDepth();
            descent = gap + right.getFlags() + right.getDepth();
        } else if (type == LabelKeys.labelPower) {
            // The exponent is raised so that its baseline sits near the top of the base, by at
            // least 6 units.
            int supY = Math.min(-StyleCodes.scaleBy(scale, 6), -(left.getFlags() - StyleCodes.scaleBy(scale, 4)));
            int sep = StyleCodes.scaleBy(scale, 1);
            children = new Cell(new Cell(CachedNumber.ZERO, CachedNumber.ZERO, left));
            children = Cell.append2(children, new Cell(nodeForCode(left.getCount() + sep), nodeForCode(supY), right));
            width = left.getCount() + sep + right.getCount();
            ascent = Math.max(left.getFlags(), right.getFlags() - supY);
            descent = Math.max(left.getDepth(), right.getDepth() + supY);
        } else if (type == LabelKeys.labelIndex) {
            // The index is lowered so that its baseline sits near the bottom of the base, by at
            // least 6 units.
            int subY = Math.max(StyleCodes.scaleBy(scale, 6), left.getDepth() - StyleCodes.scaleBy(scale, 4));
            int sep = StyleCodes.scaleBy(scale, 1);
            children = new Cell(new Cell(CachedNumber.ZERO, CachedNumber.ZERO, left));
            children = Cell.append2(children, new Cell(nodeForCode(left.getCount() + sep), nodeForCode(subY), right));
            width = left.getCount() + sep + right.getCount();
            ascent = Math.max(left.getFlags(), right.getFlags() - subY);
            descent = Math.max(left.getDepth(), right.getDepth() + subY);
        } else {
            // Any other binary operator: left operand, operator text, right operand, on one line.
            String s = LocaleSettings.describeFields(type);
            int sep = StyleCodes.scaleBy(scale, 4);
            int opWidth = 0;
            int opAscent = 0;
            int opDescent = 0;
            if (s.length() > 0) {
                opWidth = StyleAttrs.textWidth(s, getText());
                opAscent = StyleCodes.scaleBy(scale, 12);
                opDescent = StyleCodes.scaleBy(scale, 12);
            }
            children = new Cell(new Cell(CachedNumber.ZERO, CachedNumber.ZERO, left));
            width = left.getCount() + sep;
            if (opWidth > 0) {
                glyphs = new Cell(new Cell(nodeForCode(width), CachedNumber.ZERO, type, new Cell(opWidth, opAscent, opDescent)));
                width += opWidth + sep;
            }
            children = Cell.append2(children, new Cell(nodeForCode(width), CachedNumber.ZERO, right));
            width += right.getCount();
            ascent = Math.max(opAscent, Math.max(left.getFlags(), right.getFlags()));
            descent = Math.max(opDescent, Math.max(left.getDepth(), right.getDepth()));
        }

        // The optional index and exponent follow the construct, the index lowered and the
        // exponent raised, both starting at the same x.
        MathNode sub = getOptionalArg(this);
        MathNode sup = getSecondOptionalArg(this);
        int extent = 0;
        if (sub != null) {
            int subY = Math.max(StyleCodes.scaleBy(scale, 6), descent - StyleCodes.scaleBy(scale, 4));
            children = Cell.append2(children, new Cell(nodeForCode(width), nodeForCode(subY), sub));
            extent = sub.getCount();
            descent = Math.max(descent, subY + sub.getDepth());
            ascent = Math.max(ascent, sub.getFlags() - subY);
        }
        if (sup != null) {
            int supY = Math.min(-StyleCodes.scaleBy(scale, 6), -(ascent - StyleCodes.scaleBy(scale, 4)));
            children = Cell.append2(children, new Cell(nodeForCode(width), nodeForCode(supY), sup));
            extent = Math.max(extent, sup.getCount());
            ascent = Math.max(ascent, sup.getFlags() - supY);
            descent = Math.max(descent, sup.getDepth() + supY);
        }
        width += extent;

        currentExpression = children;
        rightBound = glyphs;
        this.depth = ascent;
        this.thirdIndex = descent;
        this.firstIndex = width;
    }

    /**
     * A quotient or a power with a natural exponent, from the fractions of its operands as
     * ExprSimplifier2.normalizedFraction gives them; any other binary node keeps the labelError
     * of MathNode.
     */
    @Override
    public MathNode evaluate(EditorBlock block) {
        MathNode left = ExprSimplifier2.normalizedFraction(block, Cell.car(getParent()));
        if (!(left instanceof Cell)) {
            return left;
        }
        if (getLeft() == LabelKeys.labelPower) {
            int k = MathUtils.isAtomic(Cell.second(getParent()));
            if (k >= 0 && k != CachedNumber.sentinelD) {
                return new Cell(ExprSimplifier2.powerOf(k, Cell.car(left)), ExprSimplifier2.powerOf(k, Cell.second(left)));
            }
        } else if (getLeft() == LabelKeys.labelDivide) {
            MathNode right = ExprSimplifier2.normalizedFraction(block, Cell.second(getParent()));
            if (!(right instanceof Cell)) {
                return right;
            }
            return new Cell(ExprSimplifier2.addSums(Cell.car(left), Cell.second(right)), ExprSimplifier2.addSums(Cell.second(left), Cell.car(right)));
        }
        return super.evaluate(block);
    }
}
