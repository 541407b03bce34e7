/*
 * Builds, rewrites and lays out unary formula nodes: sign changes, unary plus, fences, radicals,
 * accents, boxed or button wrappers and operators with scripts or limits. Static helpers build new
 * nodes through FormulaParser.build or buildNode and rescale them through
 * StyleCodes.applyStyleValues. initialize reads the metrics of the first argument (the operand)
 * and the scripts. It fills firstIndex as the total width, depth and thirdIndex as the extents
 * above and below, rightBound as glyph draws of (x, y, symbol, sizes) and currentExpression as
 * child placements of (x, y, child). evaluate folds the operand through ExprSimplifier2 and
 * applies the sign.
 */
package app.layout;

import app.algebra.factor.ExprSimplifier2;
import app.calc.AppConfig;
import app.editor2.EditorBlock;

/**
 * The node's type comes from getLeft() and its argument list from getParent(); the first argument
 * is the operand, and the second and third, when present, are the lower and upper scripts or a
 * root's index.
 */
public final class Negator extends MathUtils {

    /**
     * Letters that, as the first character of a fenced body, make searchSubtree add an extra gap
     * after the opening bracket; any other letter gets no extra gap.
     */
    private static String spaceAfterChars = "BDEFHIKLMNPRTUVWXYZfgjpy";
    /**
     * Non-letter first characters that suppress that extra gap; every other non-letter adds it.
     */
    private static String openBrackets = "(<";

    /**
     * Letters that, as the last character of a fenced body, make liftScripts add an extra gap
     * before the closing bracket.
     */
    private static String spaceBeforeChars = "EFHIJKMNTUVWXYZbdflt";
    /**
     * Non-letter last characters that suppress the extra closing gap.
     */
    private static String closingBrackets = ")>";

    protected Negator(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        super(type, attrSet, children, formatCode);
    }

    /**
     * Factory: when AppConfig.isNotifyEnabled and the list has at least two arguments, the
     * arguments from index 1 on are rescaled in place before the node is built, so the new node
     * already holds the scaled scripts.
     */
    protected static MathNode expandArgs(MathNode type, MathNode attrSet, MathNode children, String formatCode) {
        if (AppConfig.isNotifyEnabled) {
            if (Cell.cdr(children) != null)
                scaleChildren(type, children, 1, formatCode);
        }
        return new Negator(type, attrSet, children, formatCode);//call the constructor
    }

    /**
     * Walks args from pos to the end and replaces each qualifying item through Cell.setAt. Items
     * that are not MathUtils, items that are null or neutral, and items of type dr stay as they
     * are.
     */
    protected static void scaleChildren(MathNode notify, MathNode args, int pos, String code) {
        int baseSize = StyleCodes.getSizeFromCode(code);
        int count = Cell.length(args);
        for (; pos < count; pos++) {
            MathNode item = Cell.nth(args, pos);
            if (item instanceof MathUtils) {
                if (!FormulaParser.isNullOrNeutral(item) && item.getLeft() != LabelKeys.dr) {
                    MathNode scaled = collectNodes(notify, item, baseSize);
                    Cell.setAt(args, pos, scaled);
                }
            }
        }
    }

    private static MathNode collectNodes(MathNode notify, MathNode node, int baseSize) {
        if (FormulaParser.isNullOrNeutral(node)) {
            return node;
        }
        MathNode parent = node.getLeft();
        int ratio;
        // Types dp and dq use a fixed 95 percent; every other type takes its percentage from the
        // spacing default of the notify node.
        if (parent != LabelKeys.dp && parent != LabelKeys.dq) {
            ratio = StyleCodes.getDefaultSpacing(notify);
        } else {
            ratio = 95;
        }
        // The scale is negative and truncated before negation: a base size of 20 at 95 percent
        // gives -(1900 / 100) = -19.
        int signedScale = -(baseSize * ratio / 100);
        MathNode scaled = StyleCodes.applyStyleValues(node, -1, -1, signedScale);
        return scaled;
    }

    /**
     * Wraps node1 as the single argument of a labelMinus node that carries node1's full format.
     */
    public static MathNode minusOf(MathNode node1) {
        MathNode lst = new Cell(node1);
        String formatCode = StyleCodes.getFullFormat(node1);
        return FormulaParser.build(LabelKeys.labelMinus, null, lst, formatCode);
    }

    /**
     * Removes exactly one minus level: -(x) gives x, -(-(x)) gives -(x), and any other node is
     * returned unchanged.
     */
    public static MathNode unwrapOperand(MathNode args) {
        MathNode p = args;
        if (args.getLeft() == LabelKeys.labelMinus) {
            MathNode first = FormulaParser.getFirstChild(args);
            p = first;
        }
        return p;
    }

    /**
     * Flips the sign of one operand. Placeholders are left alone, a minus node gives up its
     * unwrapped first child, and anything else is wrapped in a minus.
     */
    public static MathNode normalizeOperand(MathNode x1) {
        MathNode spec;
        if (MathLayoutBuilder.isPlaceholder(x1)) {
            spec = x1;
        }
        //if it's a uppercased symbol, then substitute the first child
        else if (x1.getLeft() == LabelKeys.labelMinus) {
            // A minus operand loses its sign here, which is the reverse of the minusOf branch
            // below.
            spec = FormulaParser.getFirstChildUnwrapped(x1);
        } else {
            spec = minusOf(x1);
        }
        return spec;
    }

    /**
     * Negates a whole expression. For a sum, every term is flipped on its own and the sum keeps
     * its node with a new child list, so a + (-b) becomes (-a) + b. Any other node is flipped as
     * one operand.
     */
    public static MathNode normalizeSum(MathNode args) {
        MathNode lst = args;
        if (lst.getLeft() == LabelKeys.labelPlus) {
            MathNode cur = lst.getParent();
            // The result list starts empty and append2 grows it in the original term order.
            lst = null;
            while (cur != null) {
                MathNode item = Cell.car(cur);
                lst = Cell.append2(lst, normalizeOperand(item));
                cur = Cell.cdr(cur);
            }
            return FormulaParser.replaceChildren(args, lst);
        }
        return normalizeOperand(lst);
    }

    /**
     * Builds a division whose first argument is a text node made from expr's full format and whose
     * second argument is expr. simplifyTerm uses it for terms that are neither units nor
     * divisions.
     */
    public static MathNode toNegatedTerm(MathNode expr) {
        MathNode lst = new Cell(MathLayoutBuilder.makeTextNode(StyleCodes.getFullFormat(expr)), expr);
        // The node takes expr's own text as its format, while the text child above uses the full
        // format.
        String formatCode = expr.getText();
        return FormulaParser.build(LabelKeys.labelDivide, null, lst, formatCode);
    }

    /**
     * Swaps the arguments of a division and keeps any outer minus outside. -(a / b) gives -(b /
     * a), and a division whose first argument is a unit reduces to its second argument.
     */
    public static MathNode simplifyTerm(MathNode operand) {
        int sign = 1;
        MathNode expr = operand;
        if (operand.getLeft() == LabelKeys.labelMinus) {
            sign = -1;
            expr = FormulaParser.getFirstChild(operand);
        }
        if (expr.getLeft() == LabelKeys.labelDivide) {
            MathNode outer = expr.getParent();
            MathNode inner = Cell.car(outer);
            MathNode operand2 = Cell.second(outer);
            // A unit first argument is dropped instead of being moved into the second place.
            if (MathLayoutBuilder.isUnit(inner)) {
                expr = operand2;
            } else {
                expr = FormulaParser.build(LabelKeys.labelDivide, null, new Cell(operand2, inner), StyleCodes.getFullFormat(expr));
            }
        } else if (!MathLayoutBuilder.isUnit(expr)) {
            expr = toNegatedTerm(expr);
        }
        if (sign == -1) {
            expr = minusOf(expr);
        }
        return expr;
    }

    /**
     * Rewrites only when the operand, after one possible minus, is a division. Otherwise it
     * returns null so that the caller can try another rewrite.
     */
    public static MathNode extractTerm(MathNode expr) {
        MathNode node;
        if (expr.getLeft() == LabelKeys.labelMinus) {
            node = FormulaParser.getFirstChild(expr);
        } else {
            node = expr;
        }
        if (node.getLeft() == LabelKeys.labelDivide) {
            return simplifyTerm(expr);
        }
        return null;
    }

    /**
     * Tries the rewrites in order: a negated operand is kept as it is, then the division swap,
     * then the power-sign rewrite. The result is null when none of them applies.
     */
    public static MathNode toTermOrFunction(MathNode expr) {
        if (MathLayoutBuilder.isNegatedOperand(expr)) {
            return expr;
        }
        MathNode sub = extractTerm(expr);
        if (sub == null) {
            sub = extractRadicalBase(expr);
        }
        if (sub != null) {
            return sub;
        }
        return null;
    }

    /**
     * For a power whose second child is a minus node, rebuilds the power with the first child kept
     * and the second child's sign removed, so power(x, -(n)) becomes power(x, n). Any other node
     * gives null.
     */
    public static MathNode extractRadicalBase(MathNode expr) {
        if (expr.getLeft() == LabelKeys.labelPower) {
            MathNode base = FormulaParser.getSecondChild(expr);
            if (base.getLeft() == LabelKeys.labelMinus) {
                return FormulaParser.replaceChildren(expr, new Cell(FormulaParser.getFirstChild(expr), FormulaParser.getFirstChild(base)));
            }
        }
        return null;
    }

    /**
     * True only for a SymbolBox whose text starts with a lowercase letter. In strict mode the
     * letter must also be an ASCII a-z, so a non-ASCII lowercase letter passes isSymbol but fails
     * isLetterStart.
     */
    private static boolean distributeTerms(MathNode expr, boolean strict) {
        if (expr instanceof SymbolBox) {
            String text = MathNode.toText(expr, '0', false);
            char c = text.charAt(0);
            if (strict && (c < 'a' || c > 'z')) {
                return false;
            }
            return Character.isLowerCase(text.charAt(0));
        }
        return false;
    }

    public static boolean isSymbol(MathNode expr) {
        return distributeTerms(expr, false);
    }

    public static boolean isLetterStart(MathNode expr) {
        return distributeTerms(expr, true);
    }

    /**
     * Computes this node's layout in one pass. Which branch runs is chosen by the type or its
     * group. The last two cases hand off to layoutOverUnder or layoutLargeOperator and return.
     * Every other branch falls through to the shared line that places the operand at x = engr.
     */
    @Override
    public void initialize(String fontCode) {

        // styleT can come from the font code or from the node itself. In the second case the
        // node's own text becomes the font code, so the operand is re-initialised with it.
        boolean hasStyleT = StyleAttrs.attrValue(fontCode, "styleT").equals("T");
        if (!hasStyleT && StyleAttrs.getStyleT(this).equals("T")) {
            hasStyleT = true;
            fontCode = getText();
        }
        MathNode type = getLeft();
        MathNode group = MathNode.getAttributeNode(type, LabelKeys.labelGroup);
        // The operand is the first argument. getCount is added to horizontal positions, getFlags
        // to depth and getDepth to thirdIndex.
        MathNode node = Cell.car(getParent());
        if (hasStyleT) {
            ((MathUtils) node).initialize(fontCode);
        }

        // x offset of the operand. It stays zero unless a branch sets it, and it is used only by
        // the final placement line.
        MathNode engr = CachedNumber.zeroNode;

        // Both lists are reset because several branches extend them with append2; without the
        // reset, entries from an earlier call would pile up.
        rightBound = null;
        currentExpression = null;
        // Color-group and calc types draw one entry sized to the operand itself, so the node is
        // exactly as wide and tall as its operand, with the operand at x 0.
        if (group == LabelKeys.labelColor || type == LabelKeys.labelCalcQ || type == LabelKeys.labelCalcD) {


            depth = node.getFlags();
            thirdIndex = node.getDepth();
            firstIndex = node.getCount();
            Cell lst = new Cell(firstIndex, depth, thirdIndex);
            rightBound = new Cell(new Cell(CachedNumber.zeroNode, CachedNumber.zeroNode, type, lst));
        } else if (type == LabelKeys.labelMinus || type == LabelKeys.labelUnaryPlus) {


            // The sign sits between a leading half-gap and a full gap: width = delimX + sign + gap
            // + operand. If scaleBy gives 6 and 11 and the operand is 40 wide, then delimX = 3,
            // the width is 60, the sign is drawn at 3 and the operand at 20.
            int delimWidth = StyleCodes.scaleBy(getPriority(), 6);
            int delimX = (delimWidth + 1) / 2;
            int delimCode;
            if (type == LabelKeys.labelMinus) {
                delimCode = 11;
            } else {
                delimCode = 13;
            }
            int delimHeight = StyleCodes.scaleBy(getPriority(), delimCode);
            firstIndex = delimX + delimHeight + delimWidth + node.getCount();
            int delimF1 = StyleCodes.scaleBy(getPriority(), 6);
            int delimD1 = StyleCodes.scaleBy(getPriority(), 6);
            // The ascent and descent are at least one scaled 6, so the sign fits even beside a
            // flat operand.
            depth = Math.max(node.getFlags(), delimF1);
            thirdIndex = Math.max(node.getDepth(), delimD1);
            Cell lst = new Cell(delimHeight, delimF1, delimD1);
            rightBound = new Cell(new Cell(nodeForCode(delimX), CachedNumber.zeroNode, type, lst));
            engr = nodeForCode(delimX + delimHeight + delimWidth);
        } else if (group == LabelKeys.fc || group == LabelKeys.fz) {


            int inset = 0;
            // The inset pads above and below when the operand holds an operator of the same type
            // as this node.
            if (countOperator(node, getLeft()) > 0) {
                inset = StyleCodes.scaleBy(getPriority(), 4);
            }
            int delimWidth = StyleCodes.scaleBy(getPriority(), 4);


            depth = node.getFlags() + inset;
            thirdIndex = node.getDepth() + inset;
            // fI and dR draw a distinct symbol pair sized by height, at most 12 and otherwise a
            // third of the total height. Other types use a scaled 2, tripled for ff.
            int delimSize = Math.min(12, (depth + thirdIndex) / 3);
            MathNode symbLeft = type;
            MathNode symbRight = type;
            if (getLeft() == LabelKeys.fI) {
                symbLeft = LabelKeys.hi;
                symbRight = LabelKeys.hj;
            } else if (getLeft() == LabelKeys.dR) {
                symbLeft = LabelKeys.hu;
                symbRight = LabelKeys.hv;
            } else {
                delimSize = StyleCodes.scaleBy(getPriority(), 2);
                if (type == LabelKeys.ff) {
                    delimSize *= 3;
                }
            }
            Cell lst = new Cell(delimSize, depth, thirdIndex);
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(delimWidth), CachedNumber.zeroNode, symbLeft, lst));
            // The layout is gap, left glyph, gap, operand, gap, right glyph, gap. With gap 4, size
            // 6 and an operand 30 wide, the left glyph is at 4, the operand at 14 (12 for ff,
            // overlapping the glyph), the right glyph at 48 and the total width is 58.
            firstIndex = delimWidth + delimSize + delimWidth;
            engr = nodeForCode(type == LabelKeys.ff ? delimWidth + 2 * delimSize / 3 + delimWidth : firstIndex);
            firstIndex = firstIndex + node.getCount() + delimWidth;
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(firstIndex), CachedNumber.zeroNode, symbRight, lst));
            firstIndex += delimSize + delimWidth;
        } else if (type == LabelKeys.fg || type == LabelKeys.fh || group == LabelKeys.bI) {


            // A glyph over the operand. The width is the operand width plus delimYLift on each
            // side, and the ascent grows by delimWidth. A lowercase symbol operand drops the extra
            // lift delimX.
            int delimWidth = StyleCodes.scaleBy(getPriority(), 8);
            int delimYLift = StyleCodes.scaleBy(getPriority(), 4);
            int delimX = StyleCodes.scaleBy(getPriority(), 4);
            if (isSymbol(node)) {
                delimX = 0;
            }
            depth = node.getFlags() + delimWidth;
            thirdIndex = node.getDepth();
            int delimHeight = node.getCount();
            Cell lst = new Cell(delimHeight, delimWidth / 2, delimWidth / 2);
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(delimYLift),
                    nodeForCode(-delimX - node.getFlags() - delimWidth / 2), type, lst));
            firstIndex = delimYLift + delimHeight + delimYLift;
            engr = nodeForCode(delimYLift);
        } else if (type == LabelKeys.fj) {


            int delimWidth = StyleCodes.scaleBy(getPriority(), 8);
            int delimX = StyleCodes.scaleBy(getPriority(), 4);
            int delimYLift = StyleCodes.scaleBy(getPriority(), 2);
            if (isSymbol(node)) {
                delimYLift = 0;
            }
            int delimHeight = node.getCount();
            // The glyph thickness is the operand width over 6, clamped to between delimWidth and
            // twice that. With delimWidth 8, a width of 60 gives 10 and a width of 120 gives 16.
            int width1 = Math.max(delimWidth, Math.min(2 * delimWidth, delimHeight / 6));
            depth = node.getFlags() + width1;
            thirdIndex = node.getDepth();
            Cell lst = new Cell(delimHeight, width1, 0);
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(delimX),
                    nodeForCode(-node.getFlags() - delimYLift), type, lst));
            firstIndex = delimX + delimHeight + delimX;
            engr = nodeForCode(delimX);
        } else if (group == LabelKeys.labelParenthesis || group == LabelKeys.labelInterval || group == LabelKeys.labelListWithBorders) {

            // Fenced bodies: brackets are drawn at text size when the body is short and otherwise
            // sized to it. delimX is first a padding code of 0, 2 or 4, and the padding is added
            // above and below.
            int delimWidth = 0;
            int delimYLift;
            boolean isSmall;
            if (hasStyleT) {
                isSmall = (node.getFlags() + node.getDepth()
                        < 3 * StyleCodes.scaleBy(getPriority(), 18));
                delimYLift = 0;
            } else {
                isSmall = isTallEnough(node);
                delimYLift = 0;
                // Outside styleT there is a scaled 2 gap between each bracket and the body.
                if (!hasStyleT) {
                    delimYLift = StyleCodes.scaleBy(getPriority(), 2);
                }
            }
            int delimX = 2;
            if (isSmall) {
                delimX = 0;
            } else if (group == LabelKeys.labelParenthesis && containsLargeChild(node)) {
                delimX = 4;
            } else if (group == LabelKeys.labelInterval || group == LabelKeys.labelListWithBorders) {
                delimYLift = StyleCodes.scaleBy(getPriority(), 4);
            } else {
                delimX = 4;
            }
            int delimHeight = StyleCodes.scaleBy(getPriority(), delimX);
            depth = node.getFlags() + delimHeight;
            thirdIndex = node.getDepth() + delimHeight;
            if (isSmall) {
                if (group == LabelKeys.labelInterval || group == LabelKeys.labelListWithBorders) {
                    delimWidth = StyleAttrs.textWidth("[", getText());
                } else {
                    delimWidth = StyleAttrs.textWidth("(", getText());
                }
            } else {
                if (group == LabelKeys.labelInterval || group == LabelKeys.labelListWithBorders) {
                    delimX = 10;
                } else {
                    delimX = 12;
                }
                delimWidth = StyleCodes.scaleBy(getPriority(), delimX);
                // Tall brackets are at most a sixth of the total height. With a scaled 12 of 12
                // and a height of 40, 72 > 40, so the width becomes 42 / 6 = 7.
                if (6 * delimWidth > depth + thirdIndex) {
                    delimWidth = (depth + thirdIndex + 2) / 6;
                }
            }
            Cell lst = new Cell(delimWidth, depth, thirdIndex);
            firstIndex = 0;
            // A labelClosing node draws no opening glyph and a labelOpening node draws no closing
            // glyph. The glyphs come from the type's prefix and postfix attributes.
            if (type != LabelKeys.labelClosing) {
                rightBound = Cell.append2(rightBound, new Cell(CachedNumber.zeroNode, CachedNumber.zeroNode, getAttributeNode(getLeft(), LabelKeys.labelPrefix2D), lst));
                firstIndex = delimWidth + delimYLift;
                // One more gap goes after the opening bracket when the body's first character
                // calls for it.
                if (searchSubtree(type, node)) {
                    firstIndex += delimYLift;
                }
                engr = nodeForCode(firstIndex);
            }
            firstIndex = firstIndex + node.getCount() + delimYLift;
            if (type != LabelKeys.labelOpening) {
                if (liftScripts(type, node)) {
                    firstIndex += delimYLift;
                }
                rightBound = Cell.append2(rightBound, new Cell(nodeForCode(firstIndex),
                        CachedNumber.zeroNode, getAttributeNode(getLeft(), LabelKeys.labelPostfix2D), lst));
                firstIndex = firstIndex + delimWidth + delimYLift;
            }
        } else if (type == LabelKeys.labelRoot) {


            // Radical: sep, sign, sep, operand, sep, sep. The sign is a tenth-scaled share of the
            // total height, and a scaled 4 above the operand makes room for the bar.
            int delimWidth = StyleCodes.scaleBy(getPriority(), 4);
            depth = node.getFlags() + delimWidth;
            thirdIndex = node.getDepth();
            int width1 = depth + thirdIndex;
            int cy = width1 / 2;
            int superWidth = StyleAttrs.scaleTenth(width1);
            int sep = StyleCodes.scaleBy(getPriority(), 4);
            firstIndex = sep + superWidth + sep + node.getCount() + sep + sep;
            int widthFg;
            // The index may use three quarters of the sign's width. With a sign 20 wide, an index
            // 25 wide pushes everything right by deltaXFa = 10.
            widthFg = 3 * superWidth / 4;
            int widthFa = 0, ascentFa = 0, descentFa = 0, deltaXFa = 0, deltaYFa = 0;
            MathNode superscript = Cell.third(getParent());
            if (superscript != null) {
                widthFa = superscript.getCount();
                ascentFa = superscript.getFlags();
                descentFa = superscript.getDepth();
                deltaXFa = Math.max(0, widthFa - widthFg);
                deltaYFa = Math.max(0, ascentFa + descentFa - cy);
            }
            // The sign and bar are placed with the ascent before the index's lift is added, so the
            // bar stays tied to the operand's height.
            Cell lst = new Cell(superWidth, depth, thirdIndex, node.getCount() + sep + sep);
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(deltaXFa + sep - 1), CachedNumber.zeroNode, LabelKeys.labelRoot, lst));
            lst = new Cell(node.getCount() + sep + sep, delimWidth / 2, delimWidth / 2);
            rightBound = Cell.append2(rightBound, new Cell(nodeForCode(deltaXFa + sep + superWidth), nodeForCode(-depth + delimWidth / 2), LabelKeys.labelHorizBar, lst));

            firstIndex += deltaXFa;
            depth += deltaYFa;
            if (superscript != null) {
                // When there is an index, the second argument is placed at the index's x with y 0,
                // in an entry tagged apart from the index's own.
                MathNode nd = Cell.second(getParent());
                int scriptX, supY;
                scriptX = 0;
                supY = 0;
                // A narrower index is centred in the three-quarter sign width; a wider one is
                // placed at 0 with everything else shifted.
                if (deltaXFa == 0) {
                    scriptX = (widthFg - widthFa) / 2;
                }
                supY = deltaYFa / 2 - depth + cy / 2 - (ascentFa + descentFa) / 2 + ascentFa;
                currentExpression = new Cell(new Cell(nodeForCode(scriptX), nodeForCode(supY), superscript, LabelKeys.iC, LabelKeys.ik));
                currentExpression = Cell.cons(new Cell(nodeForCode(scriptX), CachedNumber.zeroNode, nd, LabelKeys.iE, LabelKeys.ik), currentExpression);
            }
            engr = nodeForCode(sep + deltaXFa + superWidth + sep);
        } else if (type == LabelKeys.labelBrace || type == LabelKeys.labelBracket || type == LabelKeys.cX
                || type == LabelKeys.cY || type == LabelKeys.labelUnaryButton || type == LabelKeys.labelXxx || type == LabelKeys.labelVarUnification) {


            int padFlag = 0;
            int superShift = 0;
            int delimWidth = StyleCodes.scaleBy(getPriority(), 4);
            int delimYLift;
            delimYLift = 0;
            // For cY, the vertical padding is half a delimWidth when the fourth element of
            // getNext() is sentinelF, and two delimWidths otherwise. Braces and brackets always
            // get half.
            if (type == LabelKeys.cY) {
                if (Cell.nth(getNext(), 3) == CachedNumber.sentinelF) {
                    delimYLift = delimWidth / 2;
                } else {
                    delimYLift = 2 * delimWidth;
                }
            } else if (type == LabelKeys.labelBrace || type == LabelKeys.labelBracket) {
                delimYLift = delimWidth / 2;
            }
            depth = node.getFlags() + delimYLift;
            thirdIndex = node.getDepth() + delimYLift;
            // The glyph entry covers the whole box, padding included, and the operand is offset by
            // delimWidth plus delimYLift.
            firstIndex = 2 * delimWidth + node.getCount() + 2 * delimYLift;
            Cell lst = new Cell(firstIndex, depth, thirdIndex);
            if (padFlag != 0) {
                superShift = delimWidth;
            }
            firstIndex += 2 * superShift;
            rightBound = Cell.append2(rightBound, new Cell(CachedNumber.of(superShift),
                    CachedNumber.zeroNode, type, lst));
            engr = nodeForCode(superShift + delimWidth + delimYLift);
        } else if (getAttributeNode(type, LabelKeys.gq) != null) {
            layoutOverUnder();
            return;
        } else {
            layoutLargeOperator();
            return;
        }
        // cons puts the operand in front of any entries already in the list, such as the root's
        // index entries.
        currentExpression = Cell.cons(new Cell(engr, CachedNumber.zeroNode, node), currentExpression);
    }

    /**
     * Symbol and digit boxes return their whole string, and callers read its first character.
     * Otherwise it takes the first character of the prefix text or descends into the first child.
     */
    public static String firstChar(MathNode node) {
        if (node instanceof SymbolBox || node instanceof DigitBox) {
            String expr = MathNode.toParenString(node);
            return expr;
        }
        String s = MathNode.toTrimmedString(getAttributeNode(node, LabelKeys.labelPrefix2D));
        if (!s.equals("")) {
            return s.substring(0, 1);
        }
        return firstChar(getFirstChild(node));
    }

    /**
     * Mirror of firstChar: it takes the last character of the postfix text or descends into the
     * last argument.
     */
    public static String lastChar(MathNode node) {
        if (node instanceof SymbolBox || node instanceof DigitBox) {
            String expr = MathNode.toParenString(node);
            return expr;
        }
        String s = MathNode.toTrimmedString(getAttributeNode(node, LabelKeys.labelPostfix2D));
        if (!s.equals("")) {
            return s.substring(s.length() - 1, s.length());
        }
        return lastChar(getArgAt(node, getChildCount(node) - 1));
    }

    /**
     * Opening and parenthesis types look at the body's first character. A letter listed in
     * spaceAfterChars gives true, so f(x) gets the gap and a does not; a non-letter gives true
     * unless it is '(' or '<'. Closing types give false and all other types give true.
     */
    private static boolean searchSubtree(MathNode type, MathNode node) {
        if (type == LabelKeys.labelClosing) {
            return false;
        }
        if (type == LabelKeys.labelOpening || type == LabelKeys.labelParenthesis) {
            String s = firstChar(node);
            char c1 = s.charAt(0);
            if (Character.isLetter(c1)) {
                if (spaceAfterChars.indexOf(c1) >= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            if (openBrackets.indexOf(c1) == -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror for the closing side, using the last character: a body ending in f gives true and one
     * ending in ')' gives false. Opening types give false and all other types give true.
     */
    private static boolean liftScripts(MathNode type, MathNode node) {
        if (type == LabelKeys.labelOpening) {
            return false;
        }
        if (type == LabelKeys.labelClosing || type == LabelKeys.labelParenthesis) {
            String s = lastChar(node);
            char c1 = s.charAt(s.length() - 1);
            if (Character.isLetter(c1)) {
                if (spaceBeforeChars.indexOf(c1) >= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            if (closingBrackets.indexOf(c1) == -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * True when the operand is itself a parenthesis group. Otherwise, for an ASCII tree, it finds
     * the largest ascent and the largest descent among the operand's arguments and reports whether
     * some argument subtree holds a parenthesis node that reaches both maxima.
     */
    public static boolean containsLargeChild(MathNode node) {
        MathNode group = MathNode.getAttributeNode(node.getLeft(), LabelKeys.labelGroup);
        if (group == LabelKeys.labelParenthesis) {
            return true;
        }
        if (!FormulaParser.isAsciiTree(node)) {
            return false;
        }
        int maxWidth = 0;
        int maxHeight = 0;
        for (MathNode cur = node.getParent(); cur != null; cur = Cell.cdr(cur)) {
            MathNode child = Cell.car(cur);
            // Despite their names, maxWidth and maxHeight hold the largest getFlags and getDepth
            // values, and the two are tracked separately.
            maxWidth = Math.max(maxWidth, child.getFlags());
            maxHeight = Math.max(maxHeight, child.getDepth());
        }
        for (MathNode cur = node.getParent(); cur != null; cur = Cell.cdr(cur)) {
            MathNode operand = Cell.car(cur);
            if (containsMinSize(operand, maxWidth, maxHeight)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Symbol boxes never match, and subtrees below either maximum are pruned. A parenthesis node
     * matches only when it equals both maxima exactly; otherwise the search goes on through its
     * arguments.
     */
    public static boolean containsMinSize(MathNode node, int maxWidth, int maxHeight) {
        if (node instanceof SymbolBox) {
            return false;
        }
        if (node.getFlags() < maxWidth || node.getDepth() < maxHeight) {
            return false;
        }
        MathNode group = MathNode.getAttributeNode(node.getLeft(), LabelKeys.labelGroup);
        if (group == LabelKeys.labelParenthesis && maxWidth == node.getFlags() && maxHeight == node.getDepth()) {
            return true;
        } else {
            for (MathNode cur = node.getParent(); cur != null; cur = Cell.cdr(cur)) {
                MathNode argument = Cell.car(cur);
                if (containsMinSize(argument, maxWidth, maxHeight)) {
                    return true;
                }
            }
        }
        return false;

    }



    /**
     * Places the operand at the running width, treating -1 as 0. For the postfix group it goes
     * after earlier entries and otherwise before them. The width then grows by the operand's width
     * and the ascent and descent widen to cover it.
     */
    private void appendItem(MathNode type) {
        MathNode node = Cell.car(getParent());
        int sub;
        if (firstIndex == -1) {
            sub = 0;
        } else {
            sub = firstIndex;
        }
        firstIndex = sub;
        if (type == LabelKeys.labelPostfix2D) {
            currentExpression = Cell.append2(currentExpression, new Cell(nodeForCode(firstIndex),
                    CachedNumber.zeroNode, node));
        } else {
            currentExpression = Cell.cons(new Cell(nodeForCode(firstIndex), CachedNumber.zeroNode, node), currentExpression);
        }
        firstIndex += node.getCount();
        depth = Math.max(depth, node.getFlags());
        thirdIndex = Math.max(thirdIndex, node.getDepth());
    }

    /**
     * Operator symbol with scripts. delimY is the gap before the symbol and delimYLift the gap
     * after it. The hc attribute or type eb removes the first gap and hd removes the second.
     */
    private void layoutLargeOperator() {

        int delimWidth = 0;
        int delimX = 0;
        int delimE = 0;

        MathNode type = getLeft();
        MathNode group = FormulaParser.getTypeOf(type);
        firstIndex = 0;
        currentExpression = null;
        rightBound = null;
        int delimY = StyleCodes.scaleBy(getPriority(), 2);
        int delimYLift = delimY;
        int delimHeight = StyleCodes.scaleBy(getPriority(), 4);
        if (MathNode.getAttributeNode(type, LabelKeys.hc) != null
                || type == LabelKeys.eb) {
            delimY = 0;
        }
        if (MathNode.getAttributeNode(type, LabelKeys.hd) != null) {
            delimYLift = 0;
        }
        int engr = delimY;
        int delimZ = 0;
        int scriptShift = 0;
        int scriptAdjust = 0;
        int supExtent = 0;
        int subExtent = 0;
        String symb;
        if (group == LabelKeys.labelPostfix2D) {
            symb = getSuperText(this);
        } else {
            symb = getSubText(this);
        }
        // Postfix-group operators lay the operand out first, and the symbol starts 2 past its end.
        if (group == LabelKeys.labelPostfix2D) {
            appendItem(group);
            engr += firstIndex + 2;
        }
        int slant = 0;
        int opAscent;
        int opDescent;
        int opWidth;
        if (MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelIntegral) {
            int scaleIndex = Math.max(CachedNumber.sizeOf(MathNode.getAttributeNode(type, LabelKeys.J)), 1);
            int widthFa = StyleCodes.scaleBy(getPriority(), 8);
            MathNode operand = FormulaParser.getFirstChild(this);
            opAscent = operand.getFlags() + widthFa;
            opDescent = operand.getDepth() + widthFa;
            int baseAscent = StyleCodes.scaleBy(getPriority(), 16);
            // Integral width and slant scale with the J count n. With a base of 16 and n = 1,
            // opWidth = 24 and slant = 3 - 4 = -1; with n = 2, opWidth = 44 and slant = 3 - 8 =
            // -5.
            slant = baseAscent / 5 - 28 * scaleIndex * baseAscent / 100;
            int lineThickness = baseAscent / 4;
            opWidth = scaleIndex * (baseAscent + lineThickness) + lineThickness;
            scriptShift = delimYLift;
            scriptAdjust = -4 * scriptShift;
        } else {
            opWidth = StyleAttrs.textWidth(symb, StyleCodes.rewriteCode(getText(), 1, 0, -1));
            opAscent = StyleCodes.scaleBy(getPriority(), 12);
            opDescent = StyleCodes.scaleBy(getPriority(), 12);
        }
        firstIndex = firstIndex + delimY + opWidth + delimYLift + slant;
        depth = Math.max(depth, opAscent);
        thirdIndex = Math.max(thirdIndex, opDescent);
        MathNode args1 = Cell.second(getParent());
        boolean hasSub = !FormulaParser.isNullOrNeutral(args1);
        MathNode args2 = Cell.third(getParent());
        boolean hasSup = !FormulaParser.isNullOrNeutral(args2);
        // The lower-script entry is added whenever either script exists, so args1 is dereferenced
        // even when it is neutral. Its extents count toward the width and descent only when
        // hasSub.
        if (hasSub || hasSup) {
            int additionalDelta = 0;
            if (MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelIntegral) {
                additionalDelta = StyleCodes.scaleBy(getPriority(), 8);
            }
            int subBase = opDescent + additionalDelta;
            int minShift = Math.min(subBase - (opAscent + opDescent) / 4,
                    StyleCodes.scaleBy(getPriority(), StyleAttrs.defaultSize / 8)) + additionalDelta;
            int h1 = args1.getFlags() + args1.getDepth();
            // The lower script drops by at least minShift. Positive y is downward, so its top sits
            // at subShift below the baseline.
            int subShift = Math.max(minShift, subBase - h1);
            currentExpression = Cell.append2(currentExpression, new Cell(nodeForCode(firstIndex + scriptShift + scriptAdjust + 3 * slant / 2),
                    nodeForCode(subShift + args1.getFlags()), args1));
            if (hasSub) {
                subExtent = scriptShift + scriptAdjust + args1.getCount() + delimYLift;
                thirdIndex = Math.max(thirdIndex, subShift + h1);
            }
        }
        if (hasSup) {
            int additionalDelta = 0;
            if (MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelIntegral) {
                additionalDelta = StyleCodes.scaleBy(getPriority(), 4);
            }
            int supBase = -opAscent - additionalDelta;
            int maxShift = Math.min(supBase + (opAscent + opDescent) / 4,
                    -StyleCodes.scaleBy(getPriority(), StyleAttrs.defaultSize / 8));
            int h1;
            // A dr script counts only its ascent and moves the upper script 3 to the right; this
            // has no effect on the lower script, which is already placed.
            if (args2.getLeft() == LabelKeys.dr) {
                h1 = args2.getFlags();
                scriptShift = 3;
            } else {
                h1 = args2.getFlags() + args2.getDepth();
            }
            // Upper shifts are negative, meaning upward, and min picks the higher of the base
            // position and the bound reduced by the script's height.
            int supShift = Math.min(supBase, maxShift - h1);
            currentExpression = Cell.append2(currentExpression, new Cell(nodeForCode(firstIndex + scriptShift + slant),
                    nodeForCode(supShift + args2.getFlags()), args2));
            supExtent = scriptShift + args2.getCount() + delimYLift;
            depth = Math.max(depth, -supShift);
        }
        Cell lst = new Cell(opWidth, opAscent, opDescent);
        // For fk and fl, the symbol is moved down so that its top lines up with the node's top.
        if (type == LabelKeys.fk || type == LabelKeys.fl) {
            delimZ = -depth + opAscent;
        }
        rightBound = new Cell(new Cell(nodeForCode(engr), nodeForCode(delimZ), type, lst));
        firstIndex += Math.max(subExtent, supExtent);
        if (group != LabelKeys.labelPostfix2D) {
            firstIndex += delimY;
        }
        // && binds tighter than ||, so the extra double gap applies to an atomic operator not
        // followed by a parenthesis, to an integral with no scripts, and to type W.
        if (FormulaParser.isAtomicOperator(type)
                && Cell.car(getParent()).getLeft() != LabelKeys.labelParenthesis
                || MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelIntegral
                && !hasSub && !hasSup
                || type == LabelKeys.W) {
            firstIndex += 2 * delimY;
        }
        // Prefix-group operators place the operand after the symbol and its slant, then end with a
        // scaled 4.
        if (group == LabelKeys.labelPrefix2D) {
            firstIndex += slant;
            appendItem(group);
            firstIndex += delimHeight;
        }
    }

    /**
     * Centres the symbol, with the lower script below and the upper script above, in a column as
     * wide as the widest of the three plus delimX on each side. The operand follows the column.
     */
    private void layoutOverUnder() {
        int delimZ = 0;
        int delimE = 0;
        int delimD = 0;
        MathNode type = getLeft();
        currentExpression = null;
        rightBound = null;
        int delimX = StyleCodes.scaleBy(getPriority(), 8);
        int extraY = StyleCodes.scaleBy(getPriority(), 2);
        MathNode args1 = Cell.second(getParent());
        MathNode args2 = Cell.third(getParent());
        boolean hasSub = !FormulaParser.isNullOrNeutral(args1);
        boolean hasSup = !FormulaParser.isNullOrNeutral(args2);
        boolean isMultiLine = MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelBigOperator;
        String s = getSubText(this);
        // Ascent and descent are 1.2 and 1.1 of a scaled 12. With 12 these give 14 and 13, and an
        // empty symbol text then gets a width of 2 * 27 / 3 = 18.
        int fg1 = 12 * StyleCodes.scaleBy(getPriority(), 12) / 10;
        int height = 11 * StyleCodes.scaleBy(getPriority(), 12) / 10;
        if (s.length() > 0) {
            delimZ = StyleAttrs.textWidth(s, getText());
            // Big-operator groups raise the ascent by 30 percent; fv and fu take that ascent as
            // their width, fw and fx take four thirds of it, and others widen their text by 30
            // percent.
            if (isMultiLine) {
                fg1 = fg1 * 130 / 100;
                if (type == LabelKeys.fv || type == LabelKeys.fu) {
                    delimZ = fg1;
                } else if (type == LabelKeys.fw || type == LabelKeys.fx) {
                    delimZ = 4 * fg1 / 3;
                } else {
                    delimZ = delimZ * 130 / 100;
                }
            }
        } else {
            delimZ = 2 * (fg1 + height) / 3;
        }
        firstIndex = delimZ;
        if (hasSub) {
            firstIndex = Math.max(firstIndex, args1.getCount());
        }
        if (hasSup) {
            firstIndex = Math.max(firstIndex, args2.getCount());
        }
        firstIndex = delimX + firstIndex + delimX;
        depth = fg1 + extraY;
        thirdIndex = height + extraY;
        if (hasSub || hasSup) {
            currentExpression = Cell.append2(currentExpression, new Cell(nodeForCode((firstIndex - args1.getCount()) / 2),
                    nodeForCode(height + args1.getFlags() + extraY), args1));
            // The descent is replaced rather than maximised, so it covers the symbol, the gap and
            // the whole lower script.
            thirdIndex = height + args1.getFlags() + args1.getDepth() + extraY;
        }
        if (hasSup) {
            currentExpression = Cell.append2(currentExpression, new Cell(nodeForCode((firstIndex - args2.getCount()) / 2),
                    nodeForCode(-fg1 - args2.getDepth() - extraY), args2));
            depth = fg1 + args2.getFlags() + args2.getDepth() + extraY;
        }
        Cell lst = new Cell(delimZ, fg1, height);
        rightBound = new Cell(new Cell(nodeForCode((firstIndex - delimZ) / 2), CachedNumber.zeroNode, type, lst));
        // The operand goes right after the symbol column, and a trailing delimX closes the node.
        appendItem(LabelKeys.labelPrefix2D);
        firstIndex += delimX;
    }

    /**
     * Each wrapInJ* method builds a node of its type with no attributes, node as the only child
     * and node's text as the format.
     */
    public static MathNode wrapInJI(MathNode node) {
        return FormulaParser.buildNode(LabelKeys.jI, null, new Cell(node), node.getText());
    }

    public static MathNode wrapInJO(MathNode node) {
        return FormulaParser.buildNode(LabelKeys.jO, null, new Cell(node), node.getText());
    }

    public static MathNode wrapInJJ(MathNode node) {
        return FormulaParser.buildNode(LabelKeys.jJ, null, new Cell(node), node.getText());
    }

    public static MathNode wrapInJH(MathNode node) {
        return FormulaParser.buildNode(LabelKeys.jH, null, new Cell(node), node.getText());
    }

    /**
     * Same pattern as wrapInJI, but built through build as a parenthesis group.
     */
    public static MathNode wrapFenced(MathNode node) {
        return FormulaParser.build(LabelKeys.labelParenthesis, null, new Cell(node), node.getText());
    }

    /**
     * Builds a button over an empty text row. Its attribute list is the symbol chargerweb followed
     * by text, and the format is empty.
     */
    public static MathNode makeCharger(String fontCode, String text) {
        MathNode node = MathLayoutBuilder.makeTextRow(fontCode, "");
        Cell args2 = new Cell(Symbol.of("chargerweb"), Symbol.ofNonEmpty(text));
        return FormulaParser.build(LabelKeys.labelUnaryButton, args2, new Cell(node), "");
    }

    /**
     * Builds a cY node with supTxt as its attribute list over a text row, then rescales it.
     */
    public static MathNode makeTextScript(String baseTxt, MathNode supTxt, String supFontCode, int scale) {
        MathNode res = FormulaParser.build(LabelKeys.cY, supTxt,
                new Cell(MathLayoutBuilder.makeTextRow(baseTxt, supFontCode)), supFontCode);
        return StyleCodes.applyStyleValues(res, -1, 1, scale);
    }

    /**
     * The result is the wrapper or the node itself, restyled with scale.
     */
    public static MathNode scaleNode(MathNode node, int scale) {
        MathNode type = node;
        // Image elements are first wrapped in an image node, so the style is applied to the wrapper.
        if (node instanceof ImageElement) {
            type = FormulaParser.build(LabelKeys.labelImage, null, new Cell(node), "");
        }
        return StyleCodes.applyStyleValues(type, -1, 1, scale);
    }

    /**
     * Same as scaleNode, except that the image wrapper takes txt as its format.
     */
    public static MathNode scaleWithText(MathNode node, String txt, int scale) {
        MathNode type = node;
        if (node instanceof ImageElement) {
            type = FormulaParser.build(LabelKeys.labelImage, null, new Cell(node), txt);
        }
        return StyleCodes.applyStyleValues(type, -1, 1, scale);
    }

    /**
     * The base, image-wrapped if needed, goes under a cY node that carries supNode, and the whole
     * node is then rescaled.
     */
    public static MathNode scaleWithScript(MathNode baseNode, MathNode supNode, String txt, int scale) {
        MathNode type = baseNode;
        if (baseNode instanceof ImageElement) {
            type = FormulaParser.build(LabelKeys.labelImage, null, new Cell(baseNode), txt);
        }
        type = FormulaParser.build(LabelKeys.cY, supNode, new Cell(type), txt);
        return StyleCodes.applyStyleValues(type, -1, 1, scale);
    }

    /**
     * baseTxt is parsed in supFontCode before it gets the script.
     */
    public static MathNode makeNamedScript(String baseTxt, MathNode supTxt, String supFontCode, int scale) {
        return scaleWithAtomScript(MathNode.parseStr(null, baseTxt, true, supFontCode), supTxt, supFontCode, scale);
    }

    public static MathNode scaleWithAtomScript(MathNode base, MathNode script, String txt, int scale) {
        MathNode atom;
        // The base passes through derivativeZero before it is wrapped.
        atom = FormulaParser.derivativeZero(base);
        MathNode res = FormulaParser.build(LabelKeys.cY, script, new Cell(atom), txt);
        return StyleCodes.applyStyleValues(res, -1, 1, scale);
    }

    /**
     * Folds the operand into a pair with normalizedFraction. A minus replaces the first element
     * with the substituteValue(-1.0, …) result and keeps the second. Unary plus, the three fence
     * types and color groups pass the pair through unchanged. Any other type or any exception
     * gives labelUndefined.
     */
    @Override
    public MathNode evaluate(EditorBlock node) {
        try {
            MathNode rct = ExprSimplifier2.normalizedFraction(node, FormulaParser.getFirstChild(this));
            if (rct == LabelKeys.labelUndefined) {
                return rct;
            }
            MathNode type = getLeft();
            if (type == LabelKeys.labelMinus) {
                return new Cell(ExprSimplifier2.substituteValue(-1.0, Cell.car(rct)), Cell.second(rct));
            }
            if (type == LabelKeys.labelUnaryPlus
                    || type == LabelKeys.labelParenthesis
                    || type == LabelKeys.labelBrace
                    || type == LabelKeys.labelBracket
                    || MathNode.getAttributeNode(type, LabelKeys.labelGroup) == LabelKeys.labelColor) {
                return rct;
            }
        } catch (Exception e) {
        }
        return LabelKeys.labelUndefined;
    }

    /**
     * A unary button over face (a node, or a text made into a word); its action is kept as the
     * node's right side, where the mouse handlers read it.
     */
    public static MathNode button(Object face, MathNode action, String fmt, int width) {
        // A non-node face becomes text through String.valueOf, so a null face shows as the text
        // null.
        MathNode content = face instanceof MathNode ? (MathNode) face : TextBox.stringOf(String.valueOf(face), fmt);
        // An icon is wrapped in an image node, as scaleNode does.
        if (face instanceof ImageElement) content = FormulaParser.build(LabelKeys.labelImage, null, new Cell(content), "");
        // The action becomes the attribute list of the button node, and the content is its only
        // child.
        return FormulaParser.buildNode(LabelKeys.labelUnaryButton, action, new Cell(content), fmt);
    }

    public static MathNode mathButton(String face, MathNode action, String fmt, int width) {
        // The face is parsed as math in fmt before it is wrapped.
        return button(MathNode.parseStr(null, face, true, fmt), action, fmt, width);
    }

    public static MathNode textButton(String face, MathNode action, String fmt, int width) {
        // The string is passed on as an Object, so button turns it into a text word.
        return button(face, action, fmt, width);
    }

    /**
     * The operator's symbol text: its gh text when the child follows it (as firstChar reads gh),
     * its gj text when the child comes first.
     */
    private static String getSubText(Negator node) {
        // Empty when the type has no prefix text; layoutOverUnder then sizes a blank symbol from
        // its ascent and descent.
        return MathNode.toTrimmedString(getAttributeNode(node.getLeft(), LabelKeys.labelPrefix2D));
    }

    /**
     * Postfix text, read by layoutLargeOperator for postfix-group operators.
     */
    private static String getSuperText(Negator node) {
        return MathNode.toTrimmedString(getAttributeNode(node.getLeft(), LabelKeys.labelPostfix2D));
    }

    /**
     * True when the child is low enough for text-size delimiters: the same height test as the
     * styleT branch of initialize.
     */
    private boolean isTallEnough(MathNode node) {
        // If scaleBy gives 18, the limit is 54, so an operand with an ascent of 30 and a descent
        // of 10 counts as small.
        return node.getFlags() + node.getDepth() < 3 * StyleCodes.scaleBy(getPriority(), 18);
    }

    /**
     * The node as a button or a row shows it: callers turn it into text or place it among the row's
     * items, so it is handed back as it is.
     */
    public static MathNode toDisplay(MathNode node) {
        return node;
    }

    public static MathNode toRow(MathNode node) {
        // Identity, like toDisplay.
        return node;
    }

    /**
     * The decorations are the operators of the wrapInJ* family, which no operator table defines
     * (buildNode gives null for them), so the node is kept undecorated and still drawn.
     */
    public static MathNode wrapSideDecor(MathNode node) {
        return node;
    }

    public static MathNode wrapTopDecor(MathNode node) {
        // Identity, like wrapSideDecor.
        return node;
    }
}
