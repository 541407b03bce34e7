/*
 * Builds, recognizes and converts formula nodes: integers read from text, sign symbols,
 * infinities, number sets, intervals, special error values and flattened n-ary sums and products.
 * It also computes layout positions for table rows, matrices and columns, and turns formulas into
 * a flat text syntax through toPopcorn, with variants chosen by isCindy and modeCindy. Most
 * constant nodes are parsed once and kept in static fields. The static xScale and yScale values
 * are shared state: setScale changes them, while axisTicks and toPopcorn read them. Output from
 * those readers therefore depends on which setScale calls came first.
 */
package app.layout;

import app.calc.Translator;
import app.text.Log;
import app.text.StringUtils;

public abstract class MathUtils extends FormulaParser {

    /**
     * Stays null while the sortOf attribute of the nullary plus label is not the operator label,
     * so ensureCache retries the check on every call until it passes; minusNode below follows the
     * same rule.
     */
    private static MathNode plusNode = null;
    private static MathNode minusNode = null;

    /**
     * Each cache below is filled on its first request by parsing a fixed math snippet, or by build
     * for the error values, and the same node is returned on every later call.
     */
    private static MathNode posInfinityNode = null;
    private static MathNode negInfinityNode = null;
    private static MathNode denseCapNode = null;
    private static MathNode lapTimeNode = null;
    private static MathNode millisecondsNode = null;
    private static MathNode prime0Node = null;

    private static MathNode errorNode = null;

    private static MathNode undefinedNode = null;

    private static MathNode indeterminateNode = null;

    /**
     * 2000000000 is the neutral scale, meaning factor 1: axisTicks divides by it, and toPopcorn
     * only adds scaling text when a value differs from it. setScale keeps both values clamped to
     * the range 1..2000000000000.
     */
    public static long xScale = 2000000000L;
    public static long yScale = 2000000000L;


    /**
     * Passes all four arguments unchanged to the FormulaParser constructor.
     */
    protected MathUtils (MathNode quelLabel, MathNode lesAncetres,
                         MathNode quelFilsD, String leStyle) {
        super (quelLabel, lesAncetres, quelFilsD,leStyle);
    }

    /**
     * Reads an optional '-' at index 0 followed by decimal digits and stops at the first other
     * character. "-12a" gives the minus of the natural with digits 1,2. "abc" and "+5" both give
     * 0, because '+' ends the scan at once.
     */
    public static MathNode parseNumber(String spec) {

        spec = spec.trim();
        int minus = 1;
        MathNode res = null;
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == '-' && i == 0) {
                minus = -1;
            }
            else if (c >= '0' && c <= '9') {
                // Each digit becomes its own symbol cell; the cells are consed onto the front of
                // res, so "12" first builds (2 1).
                Cell unChiffre = new Cell(Symbol.ofEscaped(spec.substring(i, i + 1)));
                // digits are collected in reverse order
                res = Cell.cons(build(LabelKeys.labelDigit, null, unChiffre,
                        ""),
                        res);
            }
            else {
                break;  // spec starts with number followed by other characters
            }
        }
        if (res == null) {  // if spec does not start with a number
            res = new Cell(Symbol.ofEscaped("0"));
        }
        // Restores reading order, so (2 1) becomes (1 2) before the digit list is wrapped in a
        // natural-number node.
        res = Cell.reverse(res);

        MathNode valeur = build(LabelKeys.labelNat, null, res, "");

        if (minus == 1) {
            return valeur;
        }
        else {
            return Negator.minusOf(valeur);
        }
    }

    /**
     * Sign and magnitude are handled separately: -7 is parsed as "7" and then wrapped with
     * Negator.minusOf.
     */
    public static MathNode numberFromInt (int n) {

        int minus = 1;
        if (n < 0) {
            minus = -1;
            n = -n;
        }
        MathNode t = parseNumber(n + "");
        if (minus == 1) {
            return t;
        }
        else {
            return Negator.minusOf(t);
        }
    }

    /**
     * Returns the integer value of a linear node, with one leading minus label allowed, or
     * CachedNumber.sentinelD when the node is not linear or its text does not parse. A minus node
     * over "3" gives -3.
     */
    public static int isAtomic(MathNode t) {
        int minus = 1;
        int resultat;

        if (t.getLeft() == LabelKeys.labelMinus) {
            minus = -1;
            t = FormulaParser.getFirstChild(t);
        }

        if (!isLinear(t)) {
            return CachedNumber.sentinelD;
        }
        else {
            // The result equal to CachedNumber.sentinelD is what signals failure, so the check
            // below must come before the sign is applied.
            resultat = StringUtils.parseIntOrDefault(MathNode.toParenString(t), 0, CachedNumber.sentinelD);
            if (resultat == CachedNumber.sentinelD) {
                return CachedNumber.sentinelD;
            }
            else {
                return minus * resultat;
            }
        }
    }


    /**
     * Lazily creates and returns the cached plus sign node.
     *
     * @return the cached plus node, or null if symbol lookup fails
     */
    public static MathNode ensureCache() {
        if (plusNode != null) {
            return plusNode;
        }
        Object typeSpecial = MathNode.getAttributeNode(LabelKeys.labelNullaryPlus,
                LabelKeys.labelSortOf);
        if (typeSpecial != LabelKeys.labelOperator) {
            return null;
        }
        else {
            plusNode = MathNode.parseStr(null, "<math>+</math>", false, "");
            return plusNode;
        }
    }

    /**
     * Same lazy, checked caching as ensureCache, but for the nullary minus sign.
     */
    public static MathNode getMinus() {
        if (minusNode != null) {
            return minusNode;
        }
        Object typeSpecial = MathNode.getAttributeNode(LabelKeys.labelNullaryMinus,
                LabelKeys.labelSortOf);
        if (typeSpecial != LabelKeys.labelOperator) {
            return null;
        }
        else {
            minusNode = MathNode.parseStr(null, "<math>-</math>", false, "");
            return minusNode;
        }
    }

    /**
     * True only when the node equals the cached plus sign; if ensureCache returned null, the
     * comparison is made against null.
     */
    public static boolean needsBracketing(MathNode t) {                 // POSITIVE
        return MathNode.areEqual(t, ensureCache());
    }

    /**
     * True only when the node equals the cached minus sign.
     */
    public static boolean normalizeFirst(MathNode t) {                 // NEGATIVE
        return MathNode.areEqual(t, getMinus());
    }


    public static MathNode getPosInfinity() {
        if (posInfinityNode == null) {
            posInfinityNode = MathNode.parseStr(null, "<math>+{infinity}</math>", false, "");
        }
        return posInfinityNode;
    }

    /**
     * Builds a new power node on each call: an empty identifier raised to the cached plus sign.
     */
    public static MathNode plusMinus() {
        // power node: empty identifier with the plus sign as exponent
        return build(LabelKeys.labelPower, null,
                new Cell(
                        MathLayoutBuilder.makeIdentNode(""),
                        MathUtils.ensureCache()),
                "");
    }


    public static MathNode getNegInfinity() {
        if (negInfinityNode == null) {
            negInfinityNode = MathNode.parseStr(null, "<math>-{infinity}</math>", false, "");
        }
        return negInfinityNode;
    }


    /**
     * True for positive infinity, written either bare or under one unary plus label; null gives
     * false.
     */
    public static boolean normalizeRecursive(MathNode t) {
        if (t == null) {
            return false;
        }
        if (t.getLeft() == LabelKeys.labelUnaryPlus) {
            t = FormulaParser.getFirstChild(t);
        }
        if (t.getLeft() == LabelKeys.labelInfinity) {
            return true;
        }
        return false;
    }

    /**
     * True for negative infinity: a minus node whose first child is the infinity label.
     */
    public static boolean findPrecedingOperand(MathNode t) {
        if (t == null) {
            return false;
        }
        if (t.getLeft() == LabelKeys.labelMinus &&
                FormulaParser.getFirstChild(t).getLeft() == LabelKeys.labelInfinity) {
            return true;
        }
        return false;
    }

    /**
     * True when the node is positive or negative infinity, as recognized by the two checks above.
     */
    public static boolean findPrecedingOpenParen(MathNode t) {
        if (normalizeRecursive(t) || findPrecedingOperand(t)) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * True for a power node whose exponent is exactly the bare plus or minus sign node, as in the
     * shape built by plusMinus.
     */
    public static boolean pruneShadowedMatches(MathNode t) {
        if (t.getLeft() != LabelKeys.labelPower) {
            return false;
        }
        MathNode exp = FormulaParser.getSecondChild(t);
        if (needsBracketing(exp) || normalizeFirst(exp)) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * The field name differs from the content it caches; the snippet parsed is the doublebar
     * symbol.
     */
    public static MathNode getDoubleBar() {
        if (denseCapNode == null) {
            denseCapNode = MathNode.parseStr(null, "<math>{doublebar}</math>", false, "");
        }
        return denseCapNode;
    }

    public static MathNode getUpright() {
        if (lapTimeNode == null) {
            lapTimeNode = MathNode.parseStr(null, "<math>{upright}</math>", false, "");
        }
        return lapTimeNode;
    }

    public static MathNode getDownRight() {
        if (millisecondsNode == null) {
            millisecondsNode = MathNode.parseStr(null, "<math>{downright}</math>", false, "");
        }
        return millisecondsNode;
    }

    public static MathNode getPrime0() {
        if (prime0Node == null) {
            prime0Node = MathNode.parseStr(null, "<math>{prime0}</math>", false, "");
        }
        return prime0Node;
    }

    /**
     * True only for the cached doublebar node.
     */
    public static boolean isDelimiterOperator(MathNode t) {
        return MathNode.areEqual(t, getDoubleBar());
    }


    /**
     * The three set builders below parse a new node on every call, because each result carries the
     * caller's style.
     */
    public static MathNode emptySet(String leStyle) {
        return MathNode.parseStr(null, "<math>{empty}</math>", false, leStyle);
    }

    public static MathNode realSet(String leStyle) {
        return MathNode.parseStr(null, "<math>{real}</math>", false, leStyle);
    }

    public static MathNode complexSet(String leStyle) {
        return MathNode.parseStr(null, "<math>{complex}</math>", false, leStyle);
    }


    /**
     * hasActiveChar picks the complex set over the real set; isCoordinateIndex makes the same
     * choice further down.
     */
    public static MathNode numberSet(String leStyle) {
        if (hasActiveChar()) {
            return complexSet(leStyle);
        }
        else {
            return realSet(leStyle);
        }
    }

    /**
     * Produces intervalOO over (-infinity ; +infinity), the exact shape that validationError
     * recognizes.
     */
    public static MathNode unboundedInterval(String leStyle) {
        return makeInterval(
                getNegInfinity(), false,
                getPosInfinity(), false,
                leStyle);
    }


    /**
     * True only for an intervalOO whose argument is a two-element semicolon list running from
     * negative to positive infinity, that is, the whole line written as an interval.
     */
    public static boolean validationError(MathNode t) {
        if (t.getLeft() == Symbol.ofEscaped("intervalOO")) {
            MathNode exp = FormulaParser.getFirstChild(t);
            if (exp.getLeft() == LabelKeys.labelSemicolon &&
                    FormulaParser.getChildCount(exp) == 2 &&
                    findPrecedingOperand(FormulaParser.getFirstChild(exp)) &&
                    normalizeRecursive(FormulaParser.getSecondChild(exp))) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }


    /**
     * Accepts the reals label or the unbounded open interval.
     */
    public static boolean isRightOpenInterval(MathNode a) {
        if (a.getLeft() == LabelKeys.labelReals) {
            return true;
        }
        else {
            return validationError(a);
        }
    }

    /**
     * Accepts the complexes label or the unbounded open interval.
     */
    public static boolean isIntervalForVersion(MathNode a) {
        if (a.getLeft() == LabelKeys.labelComplexes) {
            return true;
        }
        else {
            return validationError(a);
        }
    }

    /**
     * Chooses between the complex and real test with hasActiveChar, matching numberSet.
     */
    public static boolean isCoordinateIndex(MathNode a) {
        if (hasActiveChar()) {
            return isIntervalForVersion(a);
        }
        else {
            return isRightOpenInterval(a);
        }
    }


    /**
     * Builds a new text node for "e" on each call.
     */
    public static MathNode getE() {
        return SymbolBox.textOf("e", null);
    }


    /**
     * The style argument is only checked and logged. The shared node is always built with an empty
     * style, so a non-empty style never reaches the result. The two builders below follow the same
     * pattern.
     */
    public static MathNode errorNode(String leStyle) {
        if (!leStyle.isEmpty()) {
            Log.logError("ExpMath.erreur, leStyle n'est pas vide");
        }
        if (errorNode == null) {
            errorNode = build (Symbol.ofEscaped("erreur"),
                    null, null, "");
        }
        return errorNode;
    }


    public static MathNode undefinedNode(String leStyle) {
        if (!leStyle.isEmpty()) {
            Log.logError("ExpMath.indefini, leStyle n'est pas vide");
        }
        if (undefinedNode == null) {
            undefinedNode = build(  Symbol.ofEscaped("indefini"),
                    null, null, "");
        }
        return undefinedNode;
    }


    public static MathNode indeterminateNode(String leStyle) {
        if (!leStyle.isEmpty()) {
            Log.logError("ExpMath.indetermine, leStyle n'est pas vide");
        }
        if (indeterminateNode == null) {
            indeterminateNode = build(  Symbol.ofEscaped("indetermine"),
                    null, null, "");
        }
        return indeterminateNode;
    }


    /**
     * Maps -1 to the minus sign, 0 to the number zero and 1 to the plus sign; any other value
     * yields an empty placeholder.
     */
    public static MathNode fromSign (int n) {
        if (n == -1) {
            return getMinus();
        }
        else if (n == 0) {
            return MathUtils.numberFromInt(0);
        }
        else if (n == 1) {
            return ensureCache();
        }
        else {
            return FormulaParser.placeholder("");
        }
    }


    /**
     * Builds a set from one node or a cons list. Null gives the empty set. A single element is
     * used directly as the set's argument, while several are first joined under a semicolon node.
     * The first element's getText() supplies the style in both cases.
     */
    public static MathNode closure (MathNode newCar) {
        if (newCar == null) {
            return emptySet("");
        }
        else {
            // A lone node is wrapped in a one-element cons, so the code below can treat both input
            // forms as lists.
            if (!(newCar instanceof Cell)) {
                newCar = new Cell(newCar);
            }
            MathNode uncar = Cell.car(newCar);
            MathNode arg =
                    ((Cell.cdr(newCar) == null) ?
                            uncar      // singleton set
                            :
                            build(LabelKeys.labelSemicolon, null, newCar, uncar.getText())
                    );
            return build(LabelKeys.labelSet, null,
                    new Cell(arg),
                    uncar.getText());
        }
    }


    /**
     * Null gives the empty set, a non-list node is returned unchanged and a one-element list gives
     * its element. Longer lists become a union over the list itself, with the style taken from its
     * first element.
     */
    public static MathNode simplifyList (MathNode cells) {
        if (cells == null) {
            return emptySet("");
        }
        else if (!(cells instanceof Cell)) {
            return cells;
        }
        else {
            MathNode r = Cell.car(cells);
            if (Cell.length(cells) == 1) {
                return r;
            }
            else {
                return build(LabelKeys.labelUnion, null, cells, r.getText());
            }
        }
    }


    /**
     * Flattens under labelNatAnd; product below does the same with labelAndBrace.
     */
    public static MathNode sum (MathNode cellsIn) {
        return searchSubtree(cellsIn, LabelKeys.labelNatAnd);
    }


    public static MathNode product (MathNode cellsIn) {
        return searchSubtree(cellsIn, LabelKeys.labelAndBrace);
    }


    /**
     * Flattens the cells (first arg) into one argument list, splicing in the
     * arguments of cells built with the operator (second arg).
     * Returns the single cell if only one remains.
     */
    private static MathNode searchSubtree (MathNode cellesEntree, MathNode unOp) {
        // Empty input yields labelTrue rather than an empty operator node.
        if (cellesEntree == null) {
            return LabelKeys.labelTrue;
        }
        else {
            if (!(cellesEntree instanceof Cell)) {
                cellesEntree = new Cell(cellesEntree);
            }            // cellesEntree is now a cons
            MathNode r = null;
            // Works like a queue: when an element is itself an unOp node, its arguments are pushed
            // onto the front of the remaining input instead of being kept. This flattens nested
            // nodes at any depth, so (a, op(b, op(c)), d) ends as (a b c d).
            while (cellesEntree != null) {
                MathNode cellule = Cell.car(cellesEntree);
                cellule = FormulaParser.unwrapLimitNode(cellule);
                cellesEntree = Cell.cdr(cellesEntree);
                if (FormulaParser.unwrapRoot(cellule) != unOp) {
                    r = Cell.append2(r, cellule);
                }
                else {  // extract arguments of cellule
                    MathNode exp = cellule.getParent(); // cons of arguments
                    // The copy keeps concatInPlace from changing the argument list still owned by
                    // the nested node.
                    exp = Cell.copy(exp);
                    cellesEntree = Cell.concatInPlace(exp, cellesEntree);
                }
            }
            // A single leftover element is returned bare; otherwise a new unOp node is built with
            // the first element's text as style.
            MathNode r0 = Cell.car(r);
            if (Cell.length(r) == 1) {
                return r0;
            }
            else {
                return build(unOp, null, r, r0.getText());
            }
        }
    }

    /**
     * Spreads the cells of one row across the available length and writes each cell's start
     * position into it. The result is the cons (usable length, sum of column sizes, leftover per
     * column, column count), scaled back by multiplier. A multiplier of 0 is treated as 65.
     */
    public static MathNode measureRow (MathNode rowParams, // cellule specifying row to be aligned
                                       int YTop0, int bottomParam, int multiplier) {
        // when multiplier = 1, 10000 units = EM unit
        if (multiplier == 0)
        { multiplier = 65; }

        // Integer division: multiplier 1 gives 10000 and 65 gives 153.
        int currentY = 10000 / multiplier;

        YTop0 = StyleCodes.scaleBy(currentY, YTop0);
        int hauteurTotale = 0;

        MathNode colonnes = rowParams.getParent();
        int nbCols = Cell.length(colonnes);
        // sum of the widths of all columns
        for (
                ;
                colonnes != null;
                colonnes = Cell.cdr(colonnes)
                ) {
            // hauteurTotale adds up getCount() of every column in the parent list, despite its
            // name.
            hauteurTotale += Cell.car(colonnes).getCount();
        }

        int height0 = StyleCodes.scaleBy(currentY, 8);
        bottomParam = StyleCodes.scaleBy(currentY, bottomParam);

        int nbChildren = FormulaParser.getChildCount(rowParams);
        int lImageC = YTop0 - 2 * height0;
        // The free length is shared equally among the gaps between children. Usable length 1000,
        // total 700 and 4 children give a gap of 100. No children gives 0, and negative gaps are
        // clamped to 0 so cells never overlap.
        double espaces =
                (nbChildren == 0) ? 0.0 : (double) (lImageC - hauteurTotale) / (nbChildren - 1);
        if (espaces < 0) {
            espaces = 0;
        }
        MathNode cellules =
                rowParams.getSubscript();
        double posX = bottomParam;

        // Each cell's car is overwritten with its floored start. The position then moves past the
        // cell's size, read from its third element, and past one gap, or past height0 after the
        // last cell.
        while (cellules != null) {   // cons cell containing arguments
            MathNode recCellule = Cell.car(cellules);
            int posX0 = (int) Math.floor(posX);
            Cell.setCar(recCellule, CachedNumber.intern(posX0));
            MathNode bounds = Cell.third(recCellule);
            posX = posX + bounds.getCount();
            cellules = Cell.cdr(cellules);
            if (cellules == null) {
                posX = posX + height0;
            }
            else {
                posX = posX + espaces;
            }
        }
        // The final position, the whole occupied extent, is stored on the row node.
        rowParams.setValueAt((int) Math.floor(posX));
        return new Cell(StyleCodes.scaleBy(multiplier, lImageC),
                StyleCodes.scaleBy(multiplier, hauteurTotale),
                StyleCodes.scaleBy(multiplier, (lImageC - hauteurTotale) / nbCols),
                nbCols);
    }


    /**
     * Measures every row with measureRow using the same parameters. Width is the widest row, and
     * maxCols, stored on rows, is the largest row count.
     */
    public static MathNode measureMatrix (MathNode rows, int q, int q2, int mult) {
        // when mult = 1, 10000 units = EM unit
        MathNode matrix = rows.getParent();
        int maxCols = 0, totalHeight = 0, totalWidth = 0, mu = 0, minCost = 10000;
        for (
                ;
                matrix != null;
                matrix = Cell.cdr(matrix)) {
            MathNode r = Cell.car(matrix);
            MathNode cost = measureRow(r, q, q2, mult); // returns width, column widths, spacing, column count
            // Overwritten on each pass, so the returned first value is the one from the last row
            // measured.
            totalHeight = Cell.intAt(cost, 0);
            maxCols = Math.max(maxCols, r.getCount());
            totalWidth = Math.max(totalWidth, Cell.intAt(cost, 1));
            int cost0 = Cell.intAt(cost, 2);
            // Keeps the smallest per-column leftover and the column count from that same row; with
            // "<=", a later row wins ties. If every row reports more than 10000, minCost stays
            // 10000 and mu stays 0.
            if (cost0 <= minCost) {
                mu = Cell.intAt(cost, 3);
                minCost = cost0;
            }
        }
        rows.setValueAt(maxCols);
        return new Cell(totalHeight, totalWidth, minCost, mu);
    }


    /**
     * Two passes over the column list: the first gathers maxima and the second writes them back,
     * so the first must finish before any column is changed.
     */
    public static void alignTable (MathNode colonnes) {
        int totalWidth = 0;
        int maxHauteur = 0;
        int maxLargeurMin = 0;
        int val0 = 0;

        MathNode currentCol = colonnes;
        while (currentCol != null) {
            FormulaParser uneColonne = (FormulaParser) Cell.car(currentCol);
            // Each column is initialized before its depth, thirdIndex and firstIndex fields are
            // read.
            uneColonne.initialize("");
            val0 = MathNode.getAttributeIntOr(uneColonne, "largeurmin", 0);
            if (val0 > 0) {
                // "largeurmin" is a percentage of the column's own width: 50 on a width of 300
                // requests 150.
                maxLargeurMin = Math.max(maxLargeurMin, (val0 * uneColonne.firstIndex / 100));
            }
            totalWidth = Math.max(totalWidth, uneColonne.depth);
            maxHauteur = Math.max(maxHauteur, uneColonne.thirdIndex);
            currentCol = Cell.cdr(currentCol);
        }
        // Total extent is the largest depth plus the largest thirdIndex, then split with the extra
        // unit on the first side: 7 gives h0 = 4 and h1 = 3.
        totalWidth = totalWidth + maxHauteur; // largeur totale
        int h0 = ((1 + totalWidth) / 2);
        int h1 = totalWidth - h0;
        // Interned once and written into every column's measure list.
        MathNode H0 = CachedNumber.intern(h0);
        MathNode H1 = CachedNumber.intern(h1);
        MathNode maxLargeurMinN = CachedNumber.intern(maxLargeurMin);

        currentCol = colonnes;
        while (currentCol != null) {
            FormulaParser uneColonne = (FormulaParser) Cell.car(currentCol);
            uneColonne.depth = h0;
            uneColonne.thirdIndex = h1;
            MathNode bic = uneColonne.rightBound;
            MathNode rec = Cell.car(bic);  // liste
            // The fourth entry of the first element of rightBound holds the measures, with indexes
            // 0, 1 and 2 meaning width, upper part and lower part.
            MathNode mesures = Cell.nth(rec, 3);
            Cell.setAt(mesures, 1, H0);
            Cell.setAt(mesures, 2, H1);
            int oldWidth = uneColonne.firstIndex;
            // A narrower column grows to the common minimum. Its stored horizontal offset moves by
            // half the growth, so growing from 100 to 150 shifts it by 25 and keeps the content
            // centred.
            if (oldWidth < maxLargeurMin) {
                uneColonne.firstIndex = maxLargeurMin;
                Cell.setAt(mesures, 0, maxLargeurMinN);
                MathNode W = Cell.car(uneColonne.currentExpression);
                int w = Cell.carInt(W) + ((maxLargeurMin - oldWidth) / 2);
                Cell.setCar(W, CachedNumber.intern(w));
            }
            currentCol = Cell.cdr(currentCol);
        }

    }


    public static MathNode xAxis() {
        return axisTicks("x", xScale);
    }


    public static MathNode yAxis() {
        return axisTicks("y", yScale);
    }



    /**
     * Writes the axis name with its scale as a formula. Factors below 1 are inverted and shown
     * with ":". Factors up to 5 keep one decimal, larger ones are rounded to an integer, and
     * factors within 0.1 of 1 show as 1.
     */
    public static MathNode axisTicks (String axis, long scale) {
        double d = (double) scale / 2000000000;
        String barreFrac = "*";
        // Values near the neutral scale snap to 1, which avoids labels such as "x*{dec 1 0}" from
        // rounding noise.
        if (Math.abs(d - 1) < 0.1) {
            d = 1;
        } else if (d < 1) {
            d = 1 / d;
            barreFrac = ":";
        }
        boolean isPeriod = false;
        if (d <= 5) {
            d = d * 10;
            isPeriod = true;
        }
        // For scale 2828000000: d = 1.414, then 14.14, rounded to 14, giving 1.4, so a = 1 and b =
        // 4 and the result is "x*{dec 1 4}". Scale 1000000000 gives d = 0.5, inverted to 2, so the
        // result is "x:2".
        d = Math.round(d);
        if (isPeriod) {
            d = d / 10;
        }
        double period = Math.floor(d);
        // The fraction is multiplied by 10 and rounded, so binary noise like 0.3999 still yields
        // the digit 4.
        d = Math.floor(Math.round((d - period) * 10));
        int a = (int) period;
        int b = (int) d;

        if (b == 0) {
            return MathNode.parseMathString(axis + barreFrac + a);
        } else {
            return MathNode.parseMathString(axis + barreFrac + "{dec " + a + " " + b + "}");
        }
    }


    /**
     * Multiplies or divides the axis scales. A last character of 'X' or 'Y', in either case,
     * limits the change to that axis; any other ending changes both. An empty string does nothing.
     */
    public static void setScale(String s) {
        if (s.isEmpty()) {
            return;
        }
        int a;
        int b = 1;
        char c;
        c = Character.toUpperCase(s.charAt(s.length() - 1));
        // The "dec14" suffix stands for the factor 1.414, kept as 1414/1000 to stay in integer
        // arithmetic, and any '-' in the string turns it into a division. Its last character is
        // '4', so both axes change.
        if (s.endsWith("dec14")) {
            a = 1414;
            b = 1000;
            if (s.contains("-")) {
                a = -a;
            }
        } else {
            a = StringUtils.parseIntOrDefault(s, 0, 1);
        }
        // A value of 1 resets both axes to neutral, whatever axis letter is given.
        if (a == 1) {
            xScale = 2000000000L;
            yScale = 2000000000L;
        } else if (a > 0) {
            if (c != 'Y') {
                xScale = (xScale * a) / b;
            }
            if (c != 'X') {
                yScale = (yScale * a) / b;
            }
        } else if (a < 0) {
            if (c != 'Y') {
                xScale = (xScale * b) / -a;
            }
            if (c != 'X') {
                yScale = (yScale * b) / -a;
            }
        }
        xScale = Math.min(Math.max(xScale, 1L), 2000000000000L);
        yScale = Math.min(Math.max(yScale, 1L), 2000000000000L);
    }


    /**
     * Removes the trailing zeros the two strings share, in pairs, stopping at the first position
     * where either is not '0'. At least one character is always kept. "2000000000" and
     * "4000000000" become "2" and "4"; with "2828000000" they become "2000" and "2828".
     */
    private static void trimCommonZeros(String[] strings) {
        int p1, p2;
        String s1 = strings[0];
        String s2 = strings[1];
        p1 = s1.length() - 1;
        p2 = s2.length() - 1;
        while (p1 > 0 && p2 > 0) {
            if (s1.charAt(p1) == '0' && s2.charAt(p2) == '0') {
                p1--;
                p2--;
            } else {
                break;
            }
        }
        s1 = s1.substring(0, p1 + 1);
        s2 = s2.substring(0, p2 + 1);
        strings[0] = s1;
        strings[1] = s2;
    }


    /**
     * The error slot is created here and not returned; callers of this overload only see the empty
     * string on failure.
     */
    public static String toPopcorn(MathNode e, boolean isCindy, boolean debut, int modeCindy) {
        return toPopcorn(e, isCindy, debut, modeCindy, new String[1]);
    }


    private static String toPopcorn(MathNode e, boolean isCindy, boolean debut, int modeCindy,
                                    String[] erreur) {

        // The buffer and the error slot are reset on each call, so one failed attempt does not
        // leak text into the next.
        StringBuffer buffer = new StringBuffer();
        erreur[0] = "";
        String[] magnification = {"2000000000", yScale + ""};
        // In mode 2 with a non-neutral y scale, the whole expression is wrapped as "ys*(...)/2e9"
        // with common zeros removed. yScale 4000000000 gives "4*(" ... ")/2".
        if (modeCindy == 2 && yScale != 2000000000L) {
            trimCommonZeros(magnification);
            buffer.append(magnification[1] + "*(");
        }
        boolean returnValue = (appendPopcorn(e, isCindy, debut, modeCindy, buffer, erreur));
        // On failure the partial buffer is dropped and the error key is replaced by translated,
        // human-readable text.
        if (!returnValue) {
            erreur[0] = Translator.translate("erreur") + ": " + Translator.translate(erreur[0]);
            return "";
        } else {
            if (modeCindy == 2 && yScale != 2000000000L) {
                buffer.append(")/" + magnification[0]);
            }
            return buffer.toString();
        }
    }

    private static boolean appendPopcorn(MathNode e, boolean isCindy, boolean debut, int modeCindy,
                                         StringBuffer buffer, String[] erreur) {

        String l;
        MathNode r, rec, w, model;
        int p, degr, n, c0;

        MathNode lab = e.getLeft();
        // Parenthesis nodes add no text of their own; parentheses are added later from priority
        // comparisons.
        if (lab == LabelKeys.labelParenthesis) {
            return appendPopcorn(FormulaParser.getFirstChild(e), isCindy, debut, modeCindy,
                    buffer, erreur);
        } else if (FormulaParser.isWrapper(e)) {
            // An unfinished slot is an error only when debut is set; otherwise "?" is written and
            // the method goes on to return true.
            if (debut)
            {
                erreur[0] = "expression_inachevee\u00A4" + "?";
                return false;
            } else {
                buffer.append("?");
            }
        } else if (lab == LabelKeys.labelOpening ||
                lab == LabelKeys.labelClosing) {
            // The same debut rule applies to unmatched brackets. Otherwise the marker, "(#" or
            // "#)", is written before the bracket's content in both cases.
            if (debut) {
                erreur[0] = "parenthese_non_equilibree\u00A4" + MathNode.toParenString(e);
                return false;
            } else {
                if (lab == LabelKeys.labelOpening) {
                    buffer.append("(#");
                } else {
                    buffer.append("#)");
                }
                return appendPopcorn(FormulaParser.getFirstChild(e), isCindy, debut, modeCindy,
                        buffer, erreur);
            }
        } else if (lab == LabelKeys.labelVar) {
            String varName = Symbol.textOf(FormulaParser.getFirstChild(e));

            if (FormulaParser.matchesActive(e)) {
                if (modeCindy > 0) {
                    // Active variables cannot be written in Cindy mode; they are logged and
                    // reported as an error.
                    Log.logError("toPopcornRec, racine_moins1 pour cindy");
                    erreur[0] = "expression_incorrecte\u00A4" + MathNode.toParenString(e);
                    return false;
                } else {
                    buffer.append(varName);
                }
            } else {
                // In Cindy modes "e" is written as "(exp(1))" so it is not read as a variable.
                if (varName.equals("e")) {
                    if (modeCindy > 0) {
                        buffer.append("(exp(1))");
                    } else {
                        buffer.append(varName);
                    }
                } else {
                    String prefix = "";
                    if (isCindy) {
                        prefix = "$";
                    }
                    // In modes 2 and above, each variable is rescaled by the x factor. xScale
                    // 4000000000 with isCindy turns x into "(2*$x/4)".
                    if (modeCindy >= 2 && xScale != 2000000000L) {
                        String[] magnification = {"2000000000", xScale + ""};
                        trimCommonZeros(magnification);
                        buffer.append("(" +
                                magnification[0] + "*" +
                                prefix + varName + "/" +
                                magnification[1] + ")");
                    } else {
                        buffer.append(prefix + varName);
                    }
                }
            }
        } else if (lab == LabelKeys.labelNat) {
            l = MathNode.toTrimmedString(e);
            buffer.append(l);
        } else if (lab == LabelKeys.labelDec) {
            String part1 = MathNode.toTrimmedString(FormulaParser.getFirstChild(e));
            String part2 = MathNode.toTrimmedString(FormulaParser.getSecondChild(e));
            buffer.append(part1 + "." + part2);
        } else if (lab == LabelKeys.labelPi) {
            buffer.append("pi");
        } else if (lab == LabelKeys.labelDistance) {
            // Only a pair of exactly two plain uppercase point names, as in dist(A,B), can be
            // written. Other shapes return false with erreur[0] unchanged.
            r = FormulaParser.getFirstChildUnwrapped(e);
            if (r.getLeft() == LabelKeys.labelComma || r.getLeft() == LabelKeys.labelSemicolon) {
                if (FormulaParser.getChildCount(r) != 2) {
                    return false;
                }
                buffer.append("dist(");
                String point = uppercaseSymbol(FormulaParser.getFirstChild(r));
                if (point == null) return false;
                buffer.append(point);
                point = uppercaseSymbol(FormulaParser.getSecondChild(r));
                if (point == null) return false;
                buffer.append("," + point + ")");
            } else {
                return false;
            }
        }
        else if (lab == LabelKeys.labelIndex) {
            // Only x or y indexed by an uppercase point is accepted, as in x_A, which is written
            // "abscissa(A)".
            if (!isCoordinateIndexNode(e)) {
                erreur[0] = "indice_incorrect\u00A4?";
                return false;
            }
            w = FormulaParser.getFirstChild(e);
            String coorde = MathNode.toTrimmedString(w);

            if (coorde.equals("x"))
            {
                buffer.append("abscissa");
            }
            else if (coorde.equals("y"))
            {
                buffer.append("ordinate");
            }
            else {
                return false;
            }
            String point = uppercaseSymbol(FormulaParser.getSecondChild(e));
            if (point == null) return false;
            buffer.append("(" + point + ")");
        } else {
            // Any other label must carry a popcorn model giving its output operator; its popcorn
            // priority decides parentheses in the cases below.
            model = MathNode.getAttributeNode(lab, LabelKeys.labelPopcorn);
            if (model == null) {
                erreur[0] = "operateur_incorrect\u00A4" + LocaleSettings.describeFields(lab);
                return false;
            } else {
                degr = MathNode.getAttributeIntOr(lab, LabelKeys.labelPopcornPriority, 0);
            }
            rec = e.getParent();
            r = e.getRight();

            // The radicand is the first argument and the index the third. The index must read as
            // an integer above 1 through isAtomic, otherwise an error key is set.
            if (lab == LabelKeys.labelRoot) {
                w = FormulaParser.stripLeadingSpace(Cell.car(rec));
                MathNode m = Cell.third(rec);
                if (m == null) {
                    m = MathLayoutBuilder.makeOpaqueNode("");
                } else {
                    m = FormulaParser.stripLeadingSpace(m);
                }
                p = isAtomic(m);
                if (p == CachedNumber.sentinelD || p <= 1) {
                    erreur[0] = "expression_incorrecte\u00A4" + MathNode.toParenString(e);
                    return false;
                }
                if (modeCindy > 0) {
                    // For odd indexes, Cindy output is sign(w)*|w|^(1/p), built as (w)/abs(w)
                    // times abs(w)^(1/p), so odd roots of negative values stay real. Cube root of
                    // x becomes "(((x)/abs(x))*abs(x)^(1/3))". Even indexes use "((w)^(1/p))".
                    if (p % 2 == 1) {
                        buffer.append("(((");
                        if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append(")/abs(");
                        if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append("))*abs(");
                        if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append(")^(1/");
                        if (!appendPopcorn(m, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append("))");
                    } else {
                        buffer.append("((");
                        if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append(")^(1/");
                        if (!appendPopcorn(m, isCindy, debut, modeCindy, buffer, erreur)) {
                            return false;
                        }
                        buffer.append("))");
                    }
                } else {
                    buffer.append("root(");
                    if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append(", ");
                    if (!appendPopcorn(m, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append(")");
                }

            } else if (lab == LabelKeys.labelLog) {
                w = FormulaParser.stripLeadingSpace(Cell.car(rec));
                // The base is the second argument and defaults to the number 10.
                MathNode m = Cell.second(rec);
                if (m == null) {
                    m = MathLayoutBuilder.makeMathTag(10, "");
                } else {
                    m = FormulaParser.stripLeadingSpace(m);
                }
                // Cindy output uses the change of base, log(w)/log(base); the other output is
                // "log(base, value)" with the base first.
                if (modeCindy > 0) {
                    buffer.append("(log(");
                    if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append(")/(log(");
                    if (!appendPopcorn(m, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append("))");
                } else {
                    buffer.append("log(");
                    if (!appendPopcorn(m, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append(", ");
                    if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    buffer.append(")");
                }
            } else if (lab == LabelKeys.labelMinus ||
                    lab == LabelKeys.labelIndexExponent || degr == 50) {
                // n counts arguments, and r holds the third one, if any.
                n = Cell.length(rec);
                r = Cell.third(rec);
                // A third argument, or an index-exponent label, is rebuilt as a plain operator
                // node over the first two arguments, wrapped in a power node with r as exponent
                // when r is not an empty slot. The rebuilt node is then written by the general
                // rules.
                if (lab == LabelKeys.labelIndexExponent || r != null) {
                    MathNode inner = Cell.car(rec);
                    MathNode exp = Cell.second(rec);

                    MathNode args = new Cell(inner);
                    if (lab == LabelKeys.labelIndexExponent || // add _
                            (exp != null && (!FormulaParser.isWrapper(exp)))) { // add ^
                        args = Cell.append2(args, exp);
                    }
                    if (lab == LabelKeys.labelIndexExponent) {
                        lab = LabelKeys.labelIndex;
                    }
                    inner = build(lab,
                            null, args, "");
                    if (!FormulaParser.isWrapper(r))
                    {
                        inner = build(LabelKeys.labelPower,
                                null,
                                new Cell(inner, r),
                                "");
                    }
                    return appendPopcorn(inner, isCindy, debut, modeCindy, buffer, erreur);
                } else if (n != 1) {
                    erreur[0] = "expression_incorrecte\u00A4" + MathNode.toParenString(e);
                    return false;
                } else {
                    w = FormulaParser.stripLeadingSpace(Cell.car(rec));
                    c0 = MathNode.getAttributeIntOr(w.getLeft(), LabelKeys.labelPopcornPriority, 0);
                    // The operand gets parentheses when its own priority is not above the
                    // operator's. Priority 50 always forces them.
                    boolean parens = (c0 <= degr);
                    if (degr == 50) {
                        parens = true;
                    }
                    String opr = MathNode.toTrimmedString(model);
                    if (modeCindy > 0) {
                        // Cindy output writes the natural logarithm as "log".
                        if (opr.equals("ln")) {
                            opr = "log";
                        }
                    }
                    buffer.append(opr);

                    if (parens) {
                        buffer.append("(");
                    }
                    if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    if (parens) {
                        buffer.append(")");
                    }
                }
            } else // n-ary operator
            {
                // Writes the operands joined by the model's operator, comparing each operand's
                // priority with degr to decide parentheses.
                boolean premier = true;
                boolean compare = (lab == LabelKeys.labelCompare);
                boolean signe, parens;
                while (rec != null) {
                    w = FormulaParser.stripLeadingSpace(Cell.car(rec));
                    // In a sum, a later operand that is a minus node is written as "-" and its
                    // inner operand, which avoids "+-".
                    signe = (!premier && (lab == LabelKeys.labelPlus) && w.getLeft() == LabelKeys.labelMinus);
                    if (signe) {
                        w = FormulaParser.stripLeadingSpace(FormulaParser.getFirstChild(w));
                    }

                    if (!premier) {
                        if (signe) {
                            buffer.append("-");
                        }
                        else if (compare) {
                            // For comparison chains, each separator comes from the popcorn
                            // attribute of the matching relation in r. r moves forward once per
                            // operand so it stays in step with rec.
                            buffer.append(MathNode.getAttributeNode(Cell.car(r),
                                    LabelKeys.labelPopcorn));
                        }
                        else {
                            buffer.append(MathNode.toTrimmedString(model));
                        }
                    }

                    c0 = MathNode.getAttributeIntOr(w.getLeft(), LabelKeys.labelPopcornPriority, 0);
                    // An operand of priority 50 under a power is always bracketed, even when the
                    // plain priority rule would not require it.
                    parens = (c0 <= degr || (c0 == 50 && lab == LabelKeys.labelPower));
                    if (parens) {
                        buffer.append("(");
                    }
                    if (!appendPopcorn(w, isCindy, debut, modeCindy, buffer, erreur)) {
                        return false;
                    }
                    if (parens) {
                        buffer.append(")");
                    }
                    rec = Cell.cdr(rec);
                    if (compare) {
                        r = Cell.cdr(r);
                    }
                    premier = false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the trimmed name of a plain, non-wrapper variable whose text equals its upper-case
     * form, such as "A" or "P1"; "a" gives null.
     */
    private static String uppercaseSymbol(MathNode s) {
        if (s.getLeft() != LabelKeys.labelVar || FormulaParser.isWrapper(s)) {
            return null;
        }
        String result = MathNode.toTrimmedString(s);
        if (result.equals(result.toUpperCase())) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Shares the label test with appendPopcorn's index case, and also accepts the index-exponent
     * label.
     */
    public static boolean isCoordinateIndexNode(MathNode t) {
        MathNode lab = t.getLeft();
        if (lab != LabelKeys.labelIndex && lab != LabelKeys.labelIndexExponent) {
            return false;
        }
        MathNode a0 = FormulaParser.getFirstChild(t);
        String a = MathNode.toTrimmedString(a0);
        if (a0.getLeft() != LabelKeys.labelVar ||
                (!(a.equals("x")) && !(a.equals("y")))) {
            return false;
        } else if (uppercaseSymbol(FormulaParser.getSecondChild(t)) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A true flag means the endpoint is included (F), false means excluded (O): makeInterval(1,
     * true, 2, false) gives intervalFO over (1 ; 2). Equal endpoints give a one-element set only
     * when both ends are included; otherwise they give the empty set.
     */
    public static MathNode makeInterval (MathNode a0, boolean o0, MathNode a1, boolean o1, String leStyle) {
        if (MathNode.areEqual(a0, a1)) {
            if (o0 && o1) {
                return closure(a0);
            }
            else {
                return emptySet(leStyle);
            }
        }
        MathNode book = build(LabelKeys.labelSemicolon, null,
                new Cell(a0, a1), leStyle);
        String nom = "interval";
        if (o0) {
            nom = nom + "F";
        }
        else {
            nom = nom + "O";
        }
        if (o1) {
            nom = nom + "F";
        }
        else {
            nom = nom + "O";
        }
        return build(Symbol.ofEscaped(nom),
                null, new Cell(book), leStyle);
    }

    /**
     * True for the four interval heads that makeInterval builds.
     */
    public static boolean isInterval(MathNode t) {
        MathNode lab = t.getLeft();
        return lab == Symbol.ofEscaped("intervalFF") || lab == Symbol.ofEscaped("intervalFO")
                || lab == Symbol.ofEscaped("intervalOF") || lab == Symbol.ofEscaped("intervalOO");
    }

    /**
     * True when the node carries any value for the simple attribute.
     */
    public static boolean isSimple(MathNode t) {
        return getAttributeNode(t, LabelKeys.labelSimple) != null;
    }
}
