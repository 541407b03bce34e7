/*
 * Builds math expression trees and computes their two-dimensional layout. Static helpers assemble
 * labeled nodes through FormulaParser.build (sums, products, quotients, powers, text rows, glyph
 * nodes) and classify one-child labelNat nodes by their leading symbol; joinOrdered, combineSum
 * and applyOperator use these tests to drop identity operands and flatten nested operators.
 * initialize lays out a node's children left to right, or passes fenced and compound nodes to
 * placeFencedRows and matrix lines to placeRows. searchSubtree first pads the rows of a matrix to
 * a common column count, stores the widest cell of each column as every row's right list, and
 * re-runs initialize on each row; placeRows then reads those widths. evaluate folds the children
 * into a numerator/denominator pair through ExprSimplifier2.
 */
package app.layout;

import app.algebra.factor.ExprSimplifier2;
import app.calc.AppConfig;
import app.editor2.EditorBlock;

/**
 * Layout results go into six fields. firstIndex is the running width. depth and thirdIndex are the
 * largest extents above and below the reference line, since placeFencedRows places a row at y +
 * getFlags and continues below it by getDepth. currentExpression holds one placement entry per
 * child. rightBound and middleBound hold decoration entries built as (x, y, symbol, geometry).
 */
public class MathLayoutBuilder extends MathUtils {
    protected MathLayoutBuilder(MathNode left, MathNode down, MathNode right, String format) {
        super(left, down, right, format);
    }

    /**
     * Appends node j times to a fresh child list and wraps the list in a labelMatrixLi, using
     * node's text as format. A j of zero or less leaves the child list null; for example, j = 3
     * gives a line of three entries.
     */
    public static MathNode repeatNode(int j, MathNode node) {
        MathNode right = null;
        for (int k = 0; k < j; k++) {
            right = Cell.append2(right, node);
        }
        return FormulaParser.build(LabelKeys.labelMatrixLi, null, right, node.getText());
    }

    /**
     * Turns each non-section child of node into a labelSection, so a line that mixes sections with
     * other items becomes uniform. A line whose children are all sections, or that has no
     * children, is returned as is.
     */
    protected static MathNode uppercaseSymbol(MathNode node) {
        MathNode paragraph;
        boolean mixed = false;
        // Scans every child; one child whose label is not labelSection is enough to mark the line
        // as mixed.
        for (MathNode c = node.getParent(); c != null; c = Cell.cdr(c)) {
            if (Cell.car(c).getLeft() != LabelKeys.labelSection) {
                mixed = true;
            }
        }
        if (!mixed) {
            return node;
        }
        // A single word in node's format, reused as the trailing marker of every rebuilt
        // paragraph.
        MathNode marker = TextBox.repeatWord(1, node.getText());
        // setCar below rewrites the entries of run, and the matrix line returned at the end is
        // built over run.
        MathNode run = Cell.copy(node.getParent());
        for (MathNode c2 = run; c2 != null; c2 = Cell.cdr(c2)) {
            MathNode item = Cell.car(c2);
            MathNode kwl = item.getLeft();
            if (kwl == LabelKeys.labelMText) {
                // Text items are re-parsed as a paragraph. Every backslash is doubled first and a
                // space appended, so "a\b" becomes "a\\b ".
                StringBuffer sb = new StringBuffer(MathNode.toText(item, '0', false));
                int i = sb.length() - 1;
                // Scanning from the end means the inserted backslash lands at i and the original
                // moves to i+1, so neither is visited again as i decreases.
                while (i >= 0) {
                    if (sb.charAt(i) == '\\') {
                        sb.insert(i, "\\");
                    }
                    i--;
                }
                sb.append(" ");
                MathNode block = MathNode.parseParagraph(null, sb.toString(), true, true, node.getText(), null);
                paragraph = block;
            } else if (kwl == LabelKeys.labelSection) {
                // Section entries get a null paragraph and so are left untouched by the setCar
                // below.
                MathNode block2 = null;
                paragraph = block2;
            } else {
                // A wrapper whose getNext list reaches an entry at Cell.nth index 2 is replaced by
                // a cursor placed before the marker, and the wrapper itself is dropped.
                if (FormulaParser.isWrapper(item) && Cell.nth(item.getNext(), 2) != null) {
                    MathNode t = TreeCursorEdit.cursorOf(LabelKeys.labelBefore, marker);
                    paragraph = new Cell(t);
                } else {
                    // Otherwise the paragraph is [item, marker], or just [marker] when the item is
                    // a short wrapper.
                    paragraph = new Cell(marker);
                    if (!FormulaParser.isWrapper(item)) {
                        paragraph = Cell.cons(item, paragraph);
                    }
                }
                paragraph = FormulaParser.build(LabelKeys.labelParagraph, null, paragraph, node.getText());
            }
            // The new section takes the paragraph's right list as its own right list and holds the
            // paragraph as its only child.
            if (paragraph != null) {
                MathNode sect = FormulaParser.build(LabelKeys.labelSection, paragraph.getRight(), new Cell(paragraph), node.getText());
                Cell.setCar(c2, sect);
            }
        }
        return FormulaParser.build(LabelKeys.labelMatrixLi, null, run, node.getText());
    }

    /**
     * True when the group attribute of the node's label is labelVertBar; equalizeWidths stretches
     * such entries.
     */
    protected static boolean isSpacing(MathNode p) {
        return getAttributeNode(p.getLeft(), (Object) LabelKeys.labelGroup) == LabelKeys.labelVertBar;
    }

    /**
     * Gives every spacing entry in the list the largest getFlags and getDepth found across the
     * whole list, so the bars span the tallest item. This takes two passes because the maxima are
     * known only after the full scan.
     */
    protected static void equalizeWidths(MathNode par) {
        int flags = 0;
        int depth = 0;
        boolean spacing = false;
        for (MathNode p = par; p != null; p = Cell.cdr(p)) {
            MathNode e = Cell.car(p);
            flags = Math.max(flags, e.getFlags());
            depth = Math.max(depth, e.getDepth());
            if (isSpacing(e)) {
                spacing = true;
            }
        }
        // An empty list, or one with no spacing entries, is left unchanged.
        if (!spacing) {
            return;
        }
        for (MathNode p2 = par; p2 != null; p2 = Cell.cdr(p2)) {
            MathNode e2 = Cell.car(p2);
            if (isSpacing(e2)) {
                Cell r = new Cell(flags, depth);
                // The replacement keeps the entry's label, children and text, but its right list
                // becomes (flags, depth).
                MathNode e3 = FormulaParser.buildNode(e2.getLeft(), r, e2.getParent(), e2.getText());
                Cell.setCar(p2, e3);
            }
        }
    }

    /**
     * Normalizes the rows of a matrix and records their column widths. For a power operator, each
     * row first goes through uppercaseSymbol. Rows shorter than the longest are padded, and each
     * row is then rebuilt with the list of column widths as its right list. Rebuilt rows are
     * re-initialized so that placeRows can read the widths later.
     */
    protected static void searchSubtree(MathNode cat, MathNode category) {
        if (FormulaParser.isPowerOperator(cat)) {
            for (MathNode p = category; p != null; p = Cell.cdr(p)) {
                Cell.setCar(p, uppercaseSymbol(Cell.car(p)));
            }
        }
        int max = 0;
        boolean expand = false;
        // expand is set only when a count differs from a positive running maximum. Counts 2,3 or
        // 2,0 set it; counts 0,2 do not, because max is still 0 when the 2 arrives.
        for (MathNode p2 = category; p2 != null; p2 = Cell.cdr(p2)) {
            int cnt = FormulaParser.getChildCount(Cell.car(p2));
            if (max > 0 && cnt != max) {
                expand = true;
            }
            if (cnt > max) {
                max = cnt;
            }
        }
        if (expand) {
            for (MathNode p3 = category; p3 != null; p3 = Cell.cdr(p3)) {
                MathNode colEntry = Cell.car(p3);
                MathNode row = colEntry.getParent();
                int n = Cell.length(row);
                // For example, with max 3 a row of length 1 gets two pads appended. Each pad takes
                // its format from the row's last element.
                if (n < max) {
                    MathNode pad = null;
                    String var = Cell.lastElement(row).getText();
                    if (!isPowerOperator(cat)) {
                        pad = FormulaParser.placeholder(var);
                    } else {
                        // Under a power operator the pad is a text section whose right list is
                        // (50, 65). The second value, 65, is the scale percentage that the width
                        // code below reads back through Cell.secondInt.
                        pad = LayoutBlock.wrapTextSection(new Cell(CachedNumber.intern(50), CachedNumber.intern(65)), var);
                    }
                    MathNode row2 = Cell.copy(row);
                    for (int i = 0; i < max - n; i++) {
                        row2 = Cell.append2(row2, pad);
                    }
                    MathNode group = FormulaParser.build(colEntry.getLeft(), colEntry.getRight(), row2, var);
                    Cell.setCar(p3, group);
                }
            }
        }
        // Starts as max zeros, one slot per column, and is raised to each column's widest cell by
        // the loop below.
        MathNode head = null;
        for (int i2 = 0; i2 < max; i2++) {
            head = Cell.cons(CachedNumber.zeroNode, head);
        }
        // column widths: the widest cell of each column over all rows
        for (MathNode p4 = category; p4 != null; p4 = Cell.cdr(p4)) {
            MathNode elem = head;
            MathNode row3 = Cell.car(p4).getParent();
            for (int col = 0; col < max; col++) {
                int v = Cell.carInt(elem);
                MathNode e = Cell.car(row3);
                int c = e.getCount();
                // LayoutBlock cells are stored at a reduced percentage, so their count is scaled
                // by 10000/perc before comparing, then 8 is added. A percentage of 0 falls back to
                // 65, giving a factor of 10000/65 = 153.
                if (e instanceof LayoutBlock) {
                    int perc = Cell.secondInt(e.getRight());
                    if (perc == 0) {
                        perc = 65;
                    }
                    c = StyleCodes.scaleBy(10000 / perc, c) + 8;
                }
                Cell.setCar(elem, CachedNumber.intern(Math.max(v, c)));
                elem = Cell.cdr(elem);
                row3 = Cell.cdr(row3);
            }
        }
        // The answer marker goes in front of the widths; placeRows detects it there and skips it
        // before reading the first column width.
        if (getAttributeNode(cat, (Object) LabelKeys.labelAnswer) != null) {
            head = Cell.cons(LabelKeys.labelAnswer, head);
        }
        for (MathNode p5 = category; p5 != null; p5 = Cell.cdr(p5)) {
            MathNode comp2 = Cell.car(p5);
            MathNode comp3;
            // A row whose right list already equals head is kept. Any other row is rebuilt with
            // head as its right list and then laid out again through initialize("").
            if (MathNode.areEqual(comp2.getRight(), head)) {
                comp3 = comp2;
            } else {
                comp3 = FormulaParser.build(comp2.getLeft(), head, comp2.getParent(), comp2.getText());
                ((FormulaParser) comp3).initialize("");
            }
            Cell.setCar(p5, comp3);
        }
    }

    /**
     * Lays out one matrix line horizontally, using the column widths that searchSubtree stored in
     * the right list. With potential set, the gap between columns is 0.
     */
    private void placeRows(boolean potential) {
        MathNode row = getParent();
        MathNode right = getRight();
        // The answer marker is dropped so that right starts at the first column width. It also
        // turns off centering of the cells.
        boolean answer = Cell.car(right) == LabelKeys.labelAnswer;
        if (answer) {
            right = Cell.cdr(right);
        }
        int wid = 0;
        if (!potential) {
            wid = StyleCodes.scaleBy(getPriority(), 16);
        }
        int h = StyleCodes.scaleBy(getPriority(), 2);
        int rd = StyleCodes.scaleBy(getPriority(), 8) / 2;
        // Starting at -wid makes the first iteration's += wid place the first column at x = 0.
        this.firstIndex = -wid;
        this.depth = 0;
        this.thirdIndex = 0;
        this.currentExpression = null;
        this.rightBound = null;
        // limode is nonzero only for the first cell, because it is reset to 0 at the end of each
        // pass. It shortens the first background and shifts it right by that amount.
        int limode = wid / 4;
        while (row != null) {
            MathNode c = Cell.car(row);
            this.firstIndex += wid;
            int cn = Cell.carInt(right);
            right = Cell.cdr(right);
            row = Cell.cdr(row);
            // Only middle cells get the extra wid/4 on their background; the first cell (limode >
            // 0) and the last cell (row == null) get 0.
            int ejoint = (limode > 0 || row == null) ? 0 : wid / 4;
            int c2 = c.getCount();
            int fl2 = c.getFlags();
            int dp2 = c.getDepth();
            if (c instanceof LayoutBlock) {
                int perc = Cell.secondInt(c.getRight());
                if (perc == 0) {
                    perc = 65;
                }
                int z = 10000 / perc;
                c2 = StyleCodes.scaleBy(z, c2);
                dp2 = StyleCodes.scaleBy(z, dp2);
            }
            int pad = 0;
            // Cells are centered in their column unless the line is an answer or the cell is a
            // LayoutBlock. For example, a column of width 40 holding a cell of width 20 gets pad
            // 10.
            if (!answer && !(c instanceof LayoutBlock)) {
                pad = (cn - c2) / 2;
            }
            this.currentExpression = Cell.append2(this.currentExpression, new Cell(nodeForCode(this.firstIndex + pad), CachedNumber.zeroNode, c));
            Cell r = new Cell(cn + wid - h - limode + ejoint);
            // Each cell also gets a background entry whose width cell r is completed with ascent
            // and descent after the loop.
            this.rightBound = Cell.append2(this.rightBound, new Cell(nodeForCode(limode + this.firstIndex - wid / 2 - 1), CachedNumber.zeroNode, LabelKeys.labelBackgroundColor, r, c));
            this.firstIndex += cn;
            this.depth = Math.max(this.depth, fl2);
            this.thirdIndex = Math.max(this.thirdIndex, dp2);
            limode = 0;
        }
        MathNode ascMathNode = CachedNumber.intern(this.depth + rd);
        MathNode dscMathNode = CachedNumber.intern(this.thirdIndex + rd);
        // The ascent and descent are known only once every cell has been seen. Cell.nth(..., 3)
        // reaches r, the fourth element of each background entry, and the loop extends it with the
        // line's maxima plus rd.
        for (MathNode p2 = this.rightBound; p2 != null; p2 = Cell.cdr(p2)) {
            MathNode t2 = Cell.nth(Cell.car(p2), 3);
            Cell.appendPair(t2, ascMathNode, dscMathNode);
        }
    }

    /**
     * Lays out a column of rows inside a fence: a brace, a bracketed group (sum) or a bordered
     * table (prod). It stacks the visible rows vertically and computes width and extents. It also
     * builds the fence, border and separator entries in rightBound, and an optional sign button in
     * middleBound.
     */
    private void placeFencedRows(Boolean potential) {
        int maxwid = 0;
        int wid = 0;
        int rd = 0;
        int h2 = 0;
        if (!potential.booleanValue()) {
            h2 = StyleCodes.scaleBy(getPriority(), 4);
        }
        MathNode left = getLeft();
        MathNode row = getParent();
        boolean mult = false;
        // The flags come from attributes on the label. A missing noBorder attribute means the
        // border is drawn. Hidden bars turn the border invisible and leave vertn and horizn at 0,
        // which makes every interior bar invisible.
        boolean answer = getAttributeNode(left, (Object) LabelKeys.labelAnswer) == LabelKeys.labelAnswer;
        boolean brc = left == LabelKeys.labelAndBrace;
        boolean sum = FormulaParser.isAdditiveOperator(left) && left != LabelKeys.labelTableFrame;
        boolean prod = FormulaParser.isMultiplicativeOperator(left) || left == LabelKeys.labelTableFrame;
        boolean open3 = getAttributeNode(left, (Object) LabelKeys.labelNoBorder) == null;
        boolean dotted = getAttributeNode(left, (Object) Symbol.ofEscaped("pointille")) != null;
        boolean coco = StyleAttrs.isHideBars(this);
        int vertn = 0;
        int horizn = 0;
        if (coco) {
            open3 = false;
        } else {
            vertn = getAttributeInt(left, (Object) LabelKeys.labelVertBarCount);
            horizn = getAttributeInt(left, (Object) LabelKeys.labelHorizBarCount);
        }
        // A brace has a small row gap and no end margin. An answer has a small gap with half of it
        // as end margin rd. Other nodes have a gap scaled from 8 and half of that as rd.
        int rowsep;
        if (brc) {
            rowsep = StyleCodes.scaleBy(getPriority(), 2);
        } else if (answer) {
            rowsep = StyleCodes.scaleBy(getPriority(), 2);
            rd = 0 + (rowsep / 2);
        } else {
            rowsep = StyleCodes.scaleBy(getPriority(), 8);
            rd = 0 + (rowsep / 2);
        }
        Cell geom = null;
        MathNode open4 = null;
        MathNode close = null;
        if (brc) {
            wid = 12;
        } else if (sum) {
            // The delimiter is chosen by the first character of the prefix attribute's text, so
            // that text must not be empty. A character other than the four listed leaves wid at 0
            // and both fence symbols null.
            char b = MathNode.toText(getAttributeNode(left, (Object) LabelKeys.labelPrefixMathMl), '0', false).charAt(0);
            if (b == '[') {
                wid = 10;
                open4 = LabelKeys.labelOpeningBracket;
                close = LabelKeys.labelClosingBracket;
            } else if (b == '{') {
                wid = 12;
                open4 = LabelKeys.labelOpeningBrace;
                close = LabelKeys.labelClosingBrace;
            } else if (b == '(') {
                wid = 12;
                open4 = LabelKeys.labelOpening;
                close = LabelKeys.labelClosing;
            } else if (b == '|') {
                wid = 2;
                open4 = LabelKeys.labelVertBar;
                close = LabelKeys.labelVertBar;
            }
        } else {
            wid = 2;
        }
        int open = StyleCodes.scaleBy(getPriority(), wid);
        MathNode row2 = row;
        int total = rd;
        while (row2 != null) {
            MathNode u = Cell.car(row2);
            row2 = Cell.cdr(row2);
            // SymbolBox rows always count. Other rows are skipped when their first child is
            // labelHide.
            if ((u instanceof SymbolBox) || FormulaParser.getFirstChild(u).getLeft() != LabelKeys.labelHide) {
                maxwid = Math.max(maxwid, u.getCount());
                int joint = row2 != null ? rowsep : rd;
                total += u.getFlags() + u.getDepth() + joint;
            }
        }
        // wid3 is the x at which rows start: the left fence plus padding h2 on both sides.
        int wid3 = h2 + open + h2;
        this.firstIndex = wid3 + maxwid + h2;
        // An extra h2 goes on the right unless the node is a table or the closing fence is
        // labelClosing.
        if (!prod && close != LabelKeys.labelClosing) {
            this.firstIndex += h2;
        }
        // The total height is split around the reference line, with an odd unit going above. For
        // example, two rows of flags 10 and depth 5, with rowsep 8 and rd 4, give total 4 + 23 +
        // 19 = 46, so depth 23 and thirdIndex 23; a total of 47 would give 24 and 23.
        this.depth = (total + 1) / 2;
        this.thirdIndex = total / 2;
        // Shared geometry (width, ascent, descent) for fences and vertical bars, so they span the
        // full height.
        Cell hwd = new Cell(open, this.depth, this.thirdIndex);
        MathNode lf = nodeForCode(h2);
        MathNode rh = nodeForCode(this.firstIndex);
        MathNode bx = null;
        MathNode hb = null;
        Cell columnleft = null;
        Cell columnright = null;
        Cell bbl = null;
        Cell bbr = null;
        if (brc) {
            MathNode q = new Cell(lf, CachedNumber.zeroNode, LabelKeys.labelOpeningBrace, hwd);
            this.rightBound = new Cell(q);
        } else if (sum) {
            MathNode q2 = new Cell(lf, CachedNumber.zeroNode, open4, hwd);
            MathNode q3 = new Cell(nodeForCode(this.firstIndex), CachedNumber.zeroNode, close, hwd);
            this.rightBound = new Cell(q2, q3);
        } else if (prod) {
            mult = !answer;
            MathNode obj;
            if (open3) {
                obj = LabelKeys.labelVertBar;
            } else {
                obj = LabelKeys.labelInvisibleVertBar;
            }
            columnleft = new Cell(lf, CachedNumber.zeroNode, obj, hwd);
            columnright = new Cell(rh, CachedNumber.zeroNode, obj, hwd);
            lf = nodeForCode(h2 + (open / 2));
            geom = new Cell(((maxwid + (2 * h2)) + open) - 1, open / 2, open / 2);
            MathNode kind;
            if (open3) {
                kind = LabelKeys.labelHorizBar;
            } else {
                kind = LabelKeys.labelInvisibleHorizBar;
            }
            bbl = new Cell(lf, nodeForCode(-this.depth), kind, geom);
            bbr = new Cell(lf, nodeForCode(this.thirdIndex), kind, geom);
        }
        // Brace nodes have no closing fence, so only the other kinds reserve open + h2 on the
        // right. rh and the closing fence's x were taken before this widening.
        if (!brc) {
            this.firstIndex += open;
            this.firstIndex += h2;
        }
        MathNode row3 = getParent();
        // The first visible row starts rd below the top, -depth.
        int y = (-this.depth) + rd;
        int lin = 0;
        while (row3 != null) {
            MathNode u2 = Cell.car(row3);
            row3 = Cell.cdr(row3);
            lin++;
            boolean anzeigen = true;
            if (!(u2 instanceof SymbolBox)) {
                anzeigen = FormulaParser.getFirstChild(u2).getLeft() != LabelKeys.labelHide;
            }
            if (anzeigen) {
                int y2 = y + u2.getFlags();
                this.currentExpression = Cell.append2(this.currentExpression, new Cell(nodeForCode(wid3), nodeForCode(y2), u2));
                int joint2 = row3 != null ? rowsep : rd;
                y = y2 + u2.getDepth() + joint2;
            } else {
                // A hidden row contributes a null entry and does not advance y.
                this.currentExpression = Cell.append2(this.currentExpression, null);
            }
            // Separators go only between visible rows, not after the last. lin counts hidden rows
            // too, and rows numbered above horizn get invisible bars.
            if (anzeigen && mult && row3 != null) {
                MathNode t6;
                if (lin > horizn) {
                    t6 = LabelKeys.labelInvisibleHorizBar;
                } else if (dotted) {
                    t6 = LabelKeys.labelDottedHorizBar;
                } else {
                    t6 = LabelKeys.labelHorizBar;
                }
                // After a row, y has moved past the gap. With rd equal to half of rowsep, y - rd
                // puts the bar in the middle of the gap.
                MathNode q4 = new Cell(lf, nodeForCode(y - rd), t6, geom);
                hb = Cell.append2(hb, q4);
            }
        }
        // The third element of the right list selects a sign. Plus and minus become button symbols
        // placed drm lower, and labelNothing draws nothing.
        if (prod && getRight() != null) {
            MathNode sign = Cell.third(getRight());
            int drm = StyleCodes.scaleBy(getPriority(), StyleAttrs.headerHeight());
            if (sign == LabelKeys.labelPlus) {
                sign = LabelKeys.labelButtonPlus;
            } else if (sign == LabelKeys.labelMinus) {
                sign = LabelKeys.labelButtonMinus;
            }
            if (sign != LabelKeys.labelNothing) {
                int bp = drm;
                int bd = this.thirdIndex;
                if (sign == LabelKeys.labelButtonPlus || sign == LabelKeys.labelButtonMinus) {
                    bd += drm;
                }
                // For an answer the button moves to the right of the content, at an x capped at
                // 300, and the width grows to fit it plus 2*drm.
                if (getAttributeNode(left, (Object) LabelKeys.labelAnswer) == LabelKeys.labelAnswer) {
                    bp = Math.min(this.firstIndex + drm, 300);
                    this.firstIndex = Math.max(this.firstIndex, bp + (2 * drm));
                }
                Cell geo = new Cell(nodeForCode(2 * drm), nodeForCode(drm), nodeForCode(drm));
                this.middleBound = Cell.append2(this.middleBound, new Cell(nodeForCode(bp), nodeForCode(bd), sign, geo));
                // Room below the table for the sign.
                this.thirdIndex += 2 * drm;
            }
        }
        // Interior vertical bars follow the column widths in the first row's right list. Each
        // column advances x by a 16-scaled gap plus its width, and no bar follows the last column.
        // Only the first vertn bars are visible.
        if (mult) {
            MathNode row4 = FormulaParser.getFirstChild(this).getRight();
            int x = 0;
            int nbars = 0;
            int larg = StyleCodes.scaleBy(getPriority(), 16);
            while (row4 != null) {
                x += larg + Cell.carInt(row4);
                row4 = Cell.cdr(row4);
                nbars++;
                MathNode t7 = nbars <= vertn ? LabelKeys.labelVertBar : LabelKeys.labelInvisibleVertBar;
                if (row4 != null) {
                    bx = Cell.append2(bx, new Cell(nodeForCode(x), CachedNumber.zeroNode, t7, hwd));
                }
            }
        }
        // Order of the border list: left bar, interior bars, right bar, then top bar, row
        // separators, bottom bar.
        if (prod) {
            this.rightBound = Cell.concatInPlace(Cell.append2(Cell.cons(columnleft, bx), columnright), Cell.append2(Cell.cons(bbl, hb), bbr));
        }
    }

    /**
     * Lays out this node's children. Fenced and compound labels go to placeFencedRows and matrix
     * lines go to placeRows; every other node is laid out left to right, with an operator entry in
     * rightBound between neighbouring children. Multiply and compare nodes read one operator per
     * child from their right list, which advances in step with the children.
     */
    @Override
    public void initialize(String attrs) {
        // potential mode ("T") drops most spacing. If the attribute string does not request it but
        // this node's own style does, the node's text replaces attrs so its children inherit the
        // style.
        boolean pot = StyleAttrs.attrValue(attrs, "styleT").equals("T");
        if (!pot && StyleAttrs.getStyleT(this).equals("T")) {
            pot = true;
            attrs = getText();
        }
        int k = 0;
        MathNode right = null;
        MathNode c2 = getLeft();
        if (c2 == LabelKeys.labelAndBrace || FormulaParser.isCompoundOperator(c2)) {
            placeFencedRows(Boolean.valueOf(pot));
            return;
        }
        if (c2 == LabelKeys.labelMatrixLi) {
            placeRows(pot);
            return;
        }
        MathNode field = getParent();
        if (c2 == LabelKeys.labelMultiply || c2 == LabelKeys.labelCompare) {
            right = getRight();
        }
        this.firstIndex = 0;
        this.depth = 0;
        this.thirdIndex = 0;
        this.rightBound = null;
        int ard = 0;
        boolean agrupiert = false;
        MathNode vorher = null;
        // Text children are placed ard below the line; the extents are shifted by the same amount
        // after the loop.
        if (c2 == LabelKeys.labelMText) {
            ard = StyleCodes.scaleBy(getPriority(), 6);
        }
        while (field != null) {
            MathNode e2 = Cell.car(field);
            MathNode q = getAttributeNode(e2.getLeft(), (Object) LabelKeys.labelGroup);
            // The previous child's grouped flag, kept because an extra gap follows a radio button
            // or checkbox child.
            boolean vorher_radioG = agrupiert;
            agrupiert = q == LabelKeys.labelRadioButton || q == LabelKeys.labelCheckbox;
            // In potential mode each child is laid out again with the same attributes before its
            // size is read.
            if (pot) {
                ((MathUtils) e2).initialize(attrs);
            }
            boolean weissdass_nicht_null = !FormulaParser.isNullOrNeutral(e2);
            int grafx = 0;
            int ee_apl = 0;
            int ee_cco = 0;
            int absp = 0;
            MathNode mx = c2;
            int rh = 0;
            if (k != 0) {
                // A plus in front of a negative term records an entry with no symbol and leaves
                // grafx at 0, so no sign width is reserved; the term's own minus appears instead.
                if (c2 == LabelKeys.labelPlus && stripGroups(e2).getLeft() == LabelKeys.labelMinus) {
                    MathNode e3 = new Cell(nodeForCode(getCount()), CachedNumber.zeroNode, null);
                    this.rightBound = Cell.append2(getSecondaryChild(), e3);
                } else if (c2 == LabelKeys.labelPlus || c2 == LabelKeys.labelMultiply) {
                    // A non-neutral child gets padding on each side of the operator, unless in
                    // potential mode.
                    if (weissdass_nicht_null && !pot) {
                        absp = StyleCodes.scaleBy(getPriority(), 4) + 1;
                    }
                    int size;
                    if (c2 == LabelKeys.labelPlus) {
                        size = 6;
                        grafx = StyleCodes.scaleBy(getPriority(), 13);
                    } else {
                        size = 4;
                        // A null operator means juxtaposition: a narrow gap that also serves as
                        // padding, or no gap in potential mode.
                        mx = Cell.car(right);
                        if (mx == null) {
                            mx = LabelKeys.labelImplicitMultiply;
                            if (!pot) {
                                grafx = StyleCodes.scaleBy(getPriority(), 2);
                            }
                            absp = grafx;
                        } else {
                            grafx = StyleCodes.scaleBy(getPriority(), 9);
                            if (mx == LabelKeys.labelDot) {
                                rh = 1;
                            }
                        }
                    }
                    // Unless AppConfig.isRandomOrder is set, every operator other than implicit
                    // multiplication, plus included, takes the text path below. A dot always does.
                    if (mx != LabelKeys.labelImplicitMultiply && !AppConfig.isRandomOrder) {
                        rh = 1;
                    }
                    if (rh == 0) {
                        ee_apl = StyleCodes.scaleBy(getPriority(), size);
                        ee_cco = ee_apl;
                        Cell geo = new Cell(grafx, ee_apl, ee_cco);
                        MathNode bar = new Cell(nodeForCode(getCount() + absp), CachedNumber.zeroNode, mx, geo);
                        this.rightBound = Cell.append2(getSecondaryChild(), bar);
                    }
                } else if (c2 == LabelKeys.labelCompare) {
                    if (weissdass_nicht_null && !pot) {
                        absp = StyleCodes.scaleBy(getPriority(), 6);
                    }
                    mx = Cell.car(right);
                    // An equals sign takes the text path unless isRandomOrder is set. Other
                    // comparisons are drawn as a glyph 15 wide with extents of 6.
                    if (!AppConfig.isRandomOrder && mx == LabelKeys.labelEqual) {
                        rh = 1;
                    } else {
                        grafx = StyleCodes.scaleBy(getPriority(), 15);
                        ee_apl = StyleCodes.scaleBy(getPriority(), 6);
                        ee_cco = ee_apl;
                        Cell geo2 = new Cell(grafx, ee_apl, ee_cco);
                        MathNode bar2 = new Cell(nodeForCode(getCount() + absp), CachedNumber.zeroNode, mx, geo2);
                        this.rightBound = Cell.append2(getSecondaryChild(), bar2);
                    }
                } else if (c2 != LabelKeys.labelNat && c2 != LabelKeys.labelMText && c2 != LabelKeys.labelTwoRadioButtons) {
                    rh = 1;
                }
                // operator drawn as text
                if (rh != 0) {
                    // In potential mode absp keeps its earlier value, which is 0 on every route
                    // that reaches here. A dot gets half the spacing.
                    String s = LocaleSettings.describeFields(mx);
                    if (!pot) {
                        absp = StyleCodes.scaleBy(getPriority(), 8);
                    }
                    if (mx == LabelKeys.labelDot) {
                        absp /= 2;
                    }
                    // An empty description draws nothing, but any grafx set above still counts
                    // toward the width.
                    if (s.length() > 0) {
                        grafx = StyleAttrs.textWidth(s, getText());
                        ee_apl = StyleCodes.scaleBy(getPriority(), 12);
                        ee_cco = StyleCodes.scaleBy(getPriority(), 12);
                        // Logical and/or text is shrunk to 70% in width and ascent; for example, a
                        // text width of 20 becomes 14.
                        if (c2 == LabelKeys.labelLogicalAnd || c2 == LabelKeys.labelLogicalOr) {
                            grafx = (grafx * 70) / 100;
                            ee_apl = (ee_apl * 70) / 100;
                        }
                        Cell labelwd = new Cell(grafx, ee_apl, ee_cco);
                        MathNode bar4 = new Cell(nodeForCode(getCount() + absp), CachedNumber.zeroNode, mx, labelwd);
                        this.rightBound = Cell.append2(this.rightBound, bar4);
                    }
                }
            }
            // Grouped children get a fixed 8-scaled gap on each side of the operator width. A
            // grouped first child gets none.
            if (agrupiert) {
                absp = StyleCodes.scaleBy(getPriority(), 8);
                if (k > 0) {
                    this.firstIndex += absp;
                    this.firstIndex += grafx;
                    this.firstIndex += absp;
                }
            } else {
                // Otherwise the padding before the operator depends on the previous child, and the
                // padding after it on the current one, so neutral neighbours sit closer.
                if (!FormulaParser.isNullOrNeutral(vorher) && !pot) {
                    this.firstIndex += absp;
                }
                this.firstIndex += grafx;
                if (weissdass_nicht_null) {
                    this.firstIndex += absp;
                }
            }
            this.currentExpression = Cell.append2(this.currentExpression, new Cell(nodeForCode(this.firstIndex), nodeForCode(ard), e2));
            if (agrupiert) {
                int fl = e2.getFlags();
                int dp = e2.getDepth();
                int zw = 0;
                // A radio button is measured together with its following sibling. The middleBound
                // entry spans the child, the gap and that sibling.
                if (q == LabelKeys.labelRadioButton) {
                    MathNode next = Cell.second(field);
                    if (next != null) {
                        fl = Math.max(fl, next.getFlags());
                        dp = Math.max(dp, next.getDepth());
                        zw = next.getCount();
                    }
                }
                this.depth = Math.max(this.depth, fl);
                this.thirdIndex = Math.max(this.thirdIndex, dp);
                Cell r = new Cell(e2.getCount() + absp + zw, fl, dp);
                this.middleBound = Cell.append2(this.middleBound, new Cell(nodeForCode(this.firstIndex), CachedNumber.zeroNode, e2.getLeft(), r));
            }
            this.firstIndex += e2.getCount();
            if (vorher_radioG) {
                this.firstIndex += StyleCodes.scaleBy(getPriority(), 8);
            }
            // Operator glyph heights also count toward the line's extents.
            this.depth = Math.max(ee_apl, Math.max(this.depth, e2.getFlags()));
            this.thirdIndex = Math.max(ee_cco, Math.max(this.thirdIndex, e2.getDepth()));
            k++;
            vorher = e2;
            field = Cell.cdr(field);
            right = Cell.cdr(right);
        }
        // Moves the extents down by the same offset that was applied to every text child.
        if (c2 == LabelKeys.labelMText) {
            this.depth -= ard;
            this.thirdIndex += ard;
        }
    }

    /**
     * Builds a text node with one character box per char of word. An empty word becomes a single
     * space, so the row always has one entry.
     */
    public static MathNode makeTextRow(String word, String attr) {
        if (word.equals("")) {
            word = " ";
        }
        int n = word.length();
        MathNode row = null;
        for (int i = 0; i < n; i++) {
            String s = word.substring(i, i + 1);
            MathNode lin2 = TextBox.charOf(s, attr);
            row = Cell.append2(row, lin2);
        }
        return FormulaParser.build(LabelKeys.labelMText, null, row, attr);
    }

    /**
     * For example, code 42 is parsed from "<math>42</math>" in the given format.
     */
    public static MathNode makeMathTag(int code, String attr) {
        String inp = new StringBuilder("<math>").append(code).append("</math>").toString();
        return MathNode.parseStr(null, inp, false, attr);
    }

    /**
     * makeBlank, makeTextOf, makeOpaqueOf and makeSpaceOf take the format from the token's base
     * code, or use "" when the token is null.
     */
    public static MathNode makeBlank(MathNode token) {
        String format = "";
        if (token != null) {
            format = StyleCodes.getBaseCode(token);
        }
        return makeIdentNode(format);
    }

    /**
     * A labelNat node holding a single glyph; the make*Node variants differ only in which
     * SymbolBox glyph they use.
     */
    public static MathNode makeIdentNode(String fmt) {
        MathNode q = SymbolBox.makeGlyphQ(fmt);
        MathNode right = new Cell(q);
        return FormulaParser.build(LabelKeys.labelNat, null, right, fmt);
    }

    public static MathNode makeTextOf(MathNode token) {
        String format = "";
        if (token != null) {
            format = StyleCodes.getBaseCode(token);
        }
        return makeTextNode(format);
    }

    public static MathNode makeTextNode(String fmt) {
        MathNode q = SymbolBox.makeGlyphR(fmt);
        MathNode right = new Cell(q);
        return FormulaParser.build(LabelKeys.labelNat, null, right, fmt);
    }

    public static MathNode makeOpaqueOf(MathNode p) {
        String fmt = "";
        if (p != null) {
            fmt = StyleCodes.getBaseCode(p);
        }
        return makeOpaqueNode(fmt);
    }

    public static MathNode makeOpaqueNode(String fmt) {
        MathNode q = SymbolBox.makeGlyphS(fmt);
        MathNode right = new Cell(q);
        return FormulaParser.build(LabelKeys.labelNat, null, right, fmt);
    }

    public static MathNode makeSymbolNode(String fmt) {
        MathNode q = SymbolBox.makeGlyphT(fmt);
        MathNode right = new Cell(q);
        return FormulaParser.build(LabelKeys.labelNat, null, right, fmt);
    }

    public static MathNode makeSpaceOf(MathNode token) {
        String fmt = "";
        if (token != null) {
            fmt = StyleCodes.getBaseCode(token);
        }
        return makeSpaceNode(fmt);
    }

    /**
     * A text node wrapped by Negator.minusOf.
     */
    public static MathNode makeSpaceNode(String fmt) {
        MathNode q = makeTextNode(fmt);
        q = Negator.minusOf(q);
        return q;
    }

    /**
     * The four tests below share one shape: a labelNat node with exactly one child, whose first
     * child is a given Symbol, compared by identity. joinOrdered, combineSum and the other join
     * helpers use them to short-circuit on those values.
     */
    public static boolean isPlaceholder(MathNode phrase) {
        return phrase.getLeft() == LabelKeys.labelNat && FormulaParser.getChildCount(phrase) == 1 && FormulaParser.getFirstChild(Cell.car(phrase.getParent())) == Symbol.zero;
    }

    public static boolean isUnit(MathNode phrase) {
        return phrase.getLeft() == LabelKeys.labelNat && FormulaParser.getChildCount(phrase) == 1 && FormulaParser.getFirstChild(Cell.car(phrase.getParent())) == Symbol.one;
    }

    public static boolean isMarker(MathNode phrase) {
        return phrase.getLeft() == LabelKeys.labelNat && FormulaParser.getChildCount(phrase) == 1 && FormulaParser.getFirstChild(Cell.car(phrase.getParent())) == Symbol.two;
    }

    public static boolean isSeparator(MathNode phrase) {
        return phrase.getLeft() == LabelKeys.labelNat && FormulaParser.getChildCount(phrase) == 1 && FormulaParser.getFirstChild(Cell.car(phrase.getParent())) == Symbol.three;
    }

    /**
     * One level of labelParenthesis is looked through. The node must then be a minus whose operand
     * passes isUnit.
     */
    public static boolean isNegatedOperand(MathNode phrase) {
        if (phrase.getLeft() == LabelKeys.labelParenthesis) {
            phrase = FormulaParser.getFirstChild(phrase);
        }
        return phrase.getLeft() == LabelKeys.labelMinus && isUnit(FormulaParser.getFirstChild(phrase));
    }

    public static boolean isNegated(MathNode phrase) {
        if (phrase.getLeft() == LabelKeys.labelParenthesis) {
            phrase = FormulaParser.getFirstChild(phrase);
        }
        return phrase.getLeft() == LabelKeys.labelMinus;
    }

    /**
     * Returns the largest child count among rows whose first child is not labelHide, and 0 for an
     * empty or fully hidden node.
     */
    public static int maxChildSize(MathNode phrase) {
        MathNode lin = phrase.getParent();
        int zmax = 0;
        while (true) {
            MathNode lin2 = lin;
            if (lin2 != null) {
                MathNode p = Cell.car(lin2);
                if (FormulaParser.getFirstChild(p).getLeft() != LabelKeys.labelHide) {
                    zmax = Math.max(zmax, FormulaParser.getChildCount(p));
                }
                lin = Cell.cdr(lin2);
            } else {
                return zmax;
            }
        }
    }

    /**
     * Applies only to labelCompare nodes and returns any other node as is. Each entry of the right
     * list whose instanceOf attribute is labelCompare is replaced by its commutesTo attribute, and
     * replaceSelf rebuilds the node from the result.
     */
    public static MathNode flattenRow(MathNode par) {
        if (par.getLeft() != LabelKeys.labelCompare) {
            return par;
        }
        MathNode row = par.getRight();
        MathNode row2 = null;
        while (true) {
            MathNode row3 = row;
            if (row3 != null) {
                MathNode c = Cell.car(row3);
                if (getAttributeNode(c, (Object) LabelKeys.labelInstanceOf) == LabelKeys.labelCompare) {
                    c = getAttributeNode(c, (Object) LabelKeys.labelCommutesTo);
                }
                row2 = Cell.append2(row2, c);
                row = Cell.cdr(row3);
            } else {
                return FormulaParser.replaceSelf(par, row2);
            }
        }
    }

    /**
     * Requires exactly two children, a compare label, and labelEqual as the second entry of the
     * right list. isPairNode below drops that last condition.
     */
    public static boolean isPrefixedPair(MathNode u) {
        if (FormulaParser.getChildCount(u) == 2 && u.getLeft() == LabelKeys.labelCompare && Cell.second(u.getRight()) == LabelKeys.labelEqual) {
            return true;
        }
        return false;
    }

    public static boolean isPairNode(MathNode u) {
        if (FormulaParser.getChildCount(u) == 2 && u.getLeft() == LabelKeys.labelCompare) {
            return true;
        }
        return false;
    }

    /**
     * Returns a (numerator, denominator) pair, or labelUndefined when it cannot. A labelNat node
     * yields (value, 1), with a null numerator when isAtomic returns 0. Other nodes fold their
     * children left to right, and any exception also gives labelUndefined.
     */
    @Override
    public MathNode evaluate(EditorBlock block) {
        if (getLeft() == LabelKeys.labelNat) {
            int value = isAtomic(this);
            MathNode num = value == 0 ? null : Cell.wrapNumber(value);
            return new Cell(num, Cell.wrapNumber(1));
        }
        try {
            MathNode first = ExprSimplifier2.normalizedFraction(block, FormulaParser.getFirstChild(this));
            if (first == LabelKeys.labelUndefined) {
                return first;
            }
            MathNode num = Cell.car(first);
            MathNode den = Cell.second(first);
            MathNode rest = Cell.cdr(getParent());
            boolean failed = false;
            // a two-sided comparison is treated as the difference of its sides
            boolean negateRest = getLeft() == LabelKeys.labelCompare && Cell.length(rest) == 1;
            while (rest != null && !failed) {
                MathNode term = Cell.car(rest);
                if (negateRest) {
                    term = Negator.minusOf(term);
                }
                MathNode frac = ExprSimplifier2.normalizedFraction(block, term);
                if (frac == LabelKeys.labelUndefined) {
                    failed = true;
                } else if (getLeft() != LabelKeys.labelPlus && !negateRest) {
                    if (getLeft() == LabelKeys.labelMultiply) {
                        num = ExprSimplifier2.addSums(num, Cell.car(frac));
                        den = ExprSimplifier2.addSums(den, Cell.second(frac));
                    } else {
                        failed = true;
                    }
                } else if (MathNode.areEqual(den, Cell.second(frac))) {
                    num = ExprSimplifier2.differsFrom(num, Cell.car(frac));
                } else {
                    num = ExprSimplifier2.differsFrom(ExprSimplifier2.addSums(num, Cell.second(frac)), ExprSimplifier2.addSums(Cell.car(frac), den));
                    den = ExprSimplifier2.addSums(den, Cell.second(frac));
                }
                failed = failed || num == LabelKeys.labelUndefined || den == LabelKeys.labelUndefined;
                rest = Cell.cdr(rest);
            }
            if (!failed) {
                // A null denominator is reported as undefined instead of being returned.
                if (den == null) {
                    return LabelKeys.labelUndefined;
                }
                return new Cell(num, den);
            }
        } catch (Exception e) {
        }
        return LabelKeys.labelUndefined;
    }

    /**
     * Drops placeholder terms. Nothing left gives an ident node, one term is returned alone, and
     * two or more become a checked sum.
     */
    public static MathNode parseDefaultWidth(MathNode zeta, String fmt) {
        MathNode zeta2 = null;
        for (MathNode p = zeta; p != null; p = Cell.cdr(p)) {
            MathNode q = Cell.car(p);
            if (!isPlaceholder(q)) {
                zeta2 = Cell.append2(zeta2, q);
            }
        }
        if (zeta2 == null) {
            return makeIdentNode(fmt);
        }
        int s = Cell.length(zeta2);
        if (s == 1) {
            return Cell.car(zeta2);
        }
        return FormulaParser.buildChecked(LabelKeys.labelPlus, null, zeta2, fmt);
    }

    /**
     * liftScripts puts its first argument first, so baseFirst keeps (left, right) and otherwise
     * the order is swapped.
     */
    public static MathNode chooseOrder(MathNode left, MathNode right, boolean baseFirst) {
        return baseFirst ? liftScripts(left, right) : liftScripts(right, left);
    }

    public static MathNode liftScripts(MathNode right, MathNode left) {
        Cell p = new Cell(right, left);
        return FormulaParser.build(LabelKeys.labelPlus, null, p, StyleCodes.getFullFormat(right));
    }

    /**
     * A null list gives a text node and a single entry is returned unwrapped; longer lists become
     * a checked product.
     */
    public static MathNode wrapInRow(MathNode right, String fmt) {
        if (right == null) {
            return makeTextNode(fmt);
        }
        if (Cell.length(right) == 1) {
            return Cell.car(right);
        }
        return FormulaParser.buildChecked(LabelKeys.labelMultiply, null, right, fmt);
    }

    public static MathNode factorCommon(MathNode left, MathNode right) {
        Cell p = new Cell(left, right);
        return FormulaParser.build(LabelKeys.labelMultiply, null, p, StyleCodes.getFullFormat(left));
    }

    public static MathNode concatFirst(MathNode v1, MathNode v2) {
        return joinOrdered(v1, v2, true);
    }

    public static MathNode concatLast(MathNode v1, MathNode v2) {
        return joinOrdered(v1, v2, false);
    }

    /**
     * Placeholders win, with left checked first, and unit operands are dropped. With reverse set,
     * a constant on the right moves to the front, so (x, 2) becomes (2, x); the pair is then
     * joined by combineSum.
     */
    public static MathNode joinOrdered(MathNode left, MathNode right, boolean reverse) {
        if (isPlaceholder(left)) {
            return left;
        }
        if (isPlaceholder(right)) {
            return right;
        }
        if (isUnit(left)) {
            return right;
        }
        if (isUnit(right)) {
            return left;
        }
        if (reverse && FormulaParser.isEstimatedConstant(right, null) && !FormulaParser.isEstimatedConstant(left, null)) {
            MathNode t = left;
            left = right;
            right = t;
        }
        return combineSum(left, right);
    }

    /**
     * Builds a power node from base left and exponent pred. A placeholder exponent on a
     * non-placeholder base gives a text node, and a unit exponent returns the base unchanged.
     */
    public static MathNode joinWithSign(MathNode left, MathNode pred) {
        String fmt = StyleCodes.getFullFormat(left);
        if (isPlaceholder(pred) && !isPlaceholder(left)) {
            return makeTextNode(fmt);
        }
        if (isUnit(pred)) {
            return left;
        }
        Cell p = new Cell(left, pred);
        return FormulaParser.build(LabelKeys.labelPower, null, p, fmt);
    }

    public static MathNode containsNodeWithin(MathNode left, int wc) {
        MathNode right = numberFromInt(wc);
        return joinWithSign(left, right);
    }

    /**
     * Filters a list by dropping nulls and unit entries. The first placeholder met is returned on
     * its own, not as a list, and a list whose entries are all removed gives null.
     */
    public static MathNode findUnit(MathNode v) {
        MathNode q = null;
        while (v != null) {
            MathNode c = Cell.car(v);
            if (c != null && !isUnit(c)) {
                if (isPlaceholder(c)) {
                    return c;
                }
                q = Cell.append2(q, c);
            }
            v = Cell.cdr(v);
        }
        return q;
    }

    /**
     * A placeholder on either side yields the other operand; otherwise a flattened sum is built.
     */
    public static MathNode pickOperand(MathNode left, MathNode right) {
        if (isPlaceholder(left)) {
            return right;
        }
        if (isPlaceholder(right)) {
            return left;
        }
        return applyOperator(LabelKeys.labelPlus, left, right);
    }

    /**
     * Operands carrying a withLimit attribute are joined by factorCommon without flattening. A
     * placeholder on either side gives a blank in left's format, and units are absorbed.
     */
    public static MathNode combineSum(MathNode left, MathNode right) {
        if (getAttributeNode(left, (Object) LabelKeys.labelWithLimit) != null || getAttributeNode(right, (Object) LabelKeys.labelWithLimit) != null) {
            return factorCommon(left, right);
        }
        if (isPlaceholder(left) || isPlaceholder(right)) {
            return makeBlank(left);
        }
        if (isUnit(left)) {
            return right;
        }
        if (isUnit(right)) {
            return left;
        }
        // Leading minus signs are pulled out and multiplied together. For example, (-a)·b becomes
        // -(a·b), while (-a)·(-b) becomes a·b.
        int sgn = 1;
        if (left.getLeft() == LabelKeys.labelMinus) {
            sgn = -1;
            left = FormulaParser.getFirstChild(left);
        }
        if (right.getLeft() == LabelKeys.labelMinus) {
            sgn = -sgn;
            right = FormulaParser.getFirstChild(right);
        }
        MathNode p = applyOperator(LabelKeys.labelMultiply, left, right);
        if (sgn == -1) {
            p = Negator.minusOf(p);
        }
        return p;
    }

    /**
     * Flattens nested operators: an operand already labeled op contributes a copy of its children
     * and its right list. Any other operand counts as one child with a [null] info entry. For
     * example, multiplying x·y by z gives children [x, y, z] with the info of x·y followed by
     * [null].
     */
    public static MathNode applyOperator(MathNode op, MathNode left, MathNode right) {
        MathNode leftTerms;
        MathNode leftInfo;
        if (left.getLeft() == op) {
            leftTerms = Cell.copy(left.getParent());
            leftInfo = left.getRight();
        } else {
            leftTerms = new Cell(left);
            leftInfo = new Cell((MathNode) null);
        }
        MathNode rightTerms;
        MathNode rightInfo;
        if (right.getLeft() == op) {
            rightTerms = Cell.copy(right.getParent());
            rightInfo = right.getRight();
        } else {
            rightTerms = new Cell(right);
            rightInfo = new Cell((MathNode) null);
        }
        MathNode terms = Cell.concatInPlace(leftTerms, rightTerms);
        // Only products keep the combined right lists; a sum's right list is null. The format is
        // taken from left.
        return FormulaParser.build(op, op == LabelKeys.labelMultiply ? Cell.concatCopies(leftInfo, rightInfo) : null, terms, left.getText());
    }

    public static MathNode makeQuotient(MathNode numerator, MathNode denominator) {
        Cell p = new Cell(numerator, denominator);
        return FormulaParser.build(LabelKeys.labelDivide, null, p, numerator.getText());
    }

    /**
     * Builds a labelDivide node like makeQuotient, but pulls a leading minus out of either operand
     * and applies the combined sign outside.
     */
    public static MathNode makeProduct(MathNode left, MathNode right) {
        int sgn = 1;
        if (left.getLeft() == LabelKeys.labelMinus) {
            sgn = -1;
            left = FormulaParser.getFirstChild(left);
        }
        if (right.getLeft() == LabelKeys.labelMinus) {
            sgn = -sgn;
            right = FormulaParser.getFirstChild(right);
        }
        Cell p = new Cell(left, right);
        MathNode p2 = FormulaParser.build(LabelKeys.labelDivide, null, p, left.getText());
        if (sgn == -1) {
            p2 = Negator.minusOf(p2);
        }
        return p2;
    }

    /**
     * One text symbol per character, joined into a product node. An empty name gives a product
     * with no children.
     */
    public static MathNode makeIdentifierRow(String name, String fmt) {
        MathNode p = null;
        for (int i = 0; i < name.length(); i++) {
            MathNode c = SymbolBox.textOf(name.substring(i, i + 1), fmt);
            p = Cell.cons(c, p);
        }
        // cons builds the list backwards, so reversing restores the character order.
        p = Cell.reverse(p);
        return FormulaParser.build(LabelKeys.labelMultiply, null, p, fmt);
    }

    /**
     * A one-sided value as plusMinus builds it: a power whose exponent is the bare minus sign.
     */
    public static boolean isSpaceNode(MathNode node) {
        // Only the second child is tested, through normalizeFirst; the base is not examined.
        return node.getLeft() == LabelKeys.labelPower && normalizeFirst(FormulaParser.getSecondChild(node));
    }

    /**
     * A one-sided value as plusMinus builds it: a power whose exponent is the bare plus sign.
     */
    public static boolean isSymbolic(MathNode node) {
        // Same shape as isSpaceNode, but the exponent is tested with needsBracketing.
        return node.getLeft() == LabelKeys.labelPower && needsBracketing(FormulaParser.getSecondChild(node));
    }
}
