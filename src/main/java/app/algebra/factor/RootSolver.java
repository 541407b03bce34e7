/*
 * Classifies, compares and solves algebraic expressions held as MathNode trees, and caches most
 * intermediate results as attributes on the node they were computed for. checkRootExpression and
 * compare are the entry points for validation and equivalence. Both rewrite their input to logical
 * form and gather its sorted variable set through derivativeRoots. They then compare solution
 * sets, reduce linear relations and systems to a canonical form by Gauss-Jordan elimination on a
 * double matrix, or compare normalized fractions crosswise. solveUnivariate and solveExact expand
 * a one-variable polynomial into a coefficient list indexed by power and pick a closed-form solver
 * by its degree; the numeric roots are refined by Newton steps. Failures mostly come back as
 * LabelKeys sentinel nodes, which callers test by identity.
 */
package app.algebra.factor;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.SymbolBox;
import app.text.Log;

/**
 * All members are static, and the only shared state is the numeric limits below, so every call
 * works purely on its arguments and the attribute caches of the nodes it is given.
 */
public class RootSolver {

    /**
     * Upper bound on distinct variables that solveLinearSystem places in matrix columns; one more
     * makes it return labelError.
     */
    private static int maxVariables = 10;

    /**
     * Upper bound on equations, which are the matrix rows, that solveLinearSystem accepts; an
     * eleventh equation makes it return labelError.
     */
    private static int maxTerms = 10;

    /**
     * Newton refinement ends once a step moves x by less than this amount, and that last step is
     * still applied.
     */
    private static double tolerance = 1e-11;

    /**
     * Half-width of the band around zero in which newtonRefine treats the derivative as vanished
     * and stops, rather than dividing by a near-flat slope.
     */
    private static double epsilon = 1e-06;

    /**
     * Lower edge of that band, computed from epsilon when the class is initialised, so a later
     * assignment to epsilon does not change it.
     */
    private static double negativeEpsilon = -RootSolver.epsilon;

    /**
     * Returns one verdict label (solutions, incomplete, undefined, not balanced, out of domain,
     * well formed) and memoises it under labelSyntax. The checks run in a fixed priority order. An
     * expression for which hasFilledSlot(expr, true) holds reports labelIncomplete even if it
     * would also fail a later test, because that test runs earlier.
     */
    public static MathNode checkRootExpression(EditorBlock block, MathNode expr) {
        MathNode cached = MathNode.getAttributeNode(expr, (Object) LabelKeys.labelSyntax);
        if (cached != null) {
            return cached;
        }
        // The kind is taken from the incoming node before expr may be reassigned to its logical
        // form, and the later branches still test this original kind.
        MathNode kind = RootSolver.typeOf(expr);
        FormulaParser.unwrapRoot(expr);
        MathNode result;
        if (kind == LabelKeys.labelSolutions) {
            result = LabelKeys.labelSolutions;
        } else if (expr.getLeft() == LabelKeys.labelParenthesis) {
            // A parenthesised expression gets the verdict of its first child, which is then also
            // cached on the parenthesis node.
            result = RootSolver.checkRootExpression(block, FormulaParser.getFirstChild(expr));
        } else if (FormulaParser.hasFilledSlot(expr, true)) {
            result = LabelKeys.labelIncomplete;
        } else if (ExprSimplifier2.needsSimplify(block, expr)) {
            result = LabelKeys.labelUndefined;
        } else if (FormulaParser.containsSubtree(expr, new Cell(LabelKeys.labelOpening, LabelKeys.labelClosing))) {
            result = LabelKeys.labelNotBalanced;
        } else if (kind == LabelKeys.labelError) {
            result = LabelKeys.labelOutOfDomain;
        } else {
            // Only here is the expression rewritten to logical form, and from here on the verdict
            // is stored on that rewritten node, not on the node whose cache was read at the top.
            expr = FormulaSolver.toLogicalForm(block, expr, true);
            // derivativeRoots returns the sorted variable list, null if there is none, or
            // labelError when a subterm that cannot be normalised still contains variables.
            MathNode roots = RootSolver.derivativeRoots(block, expr);
            if (roots == LabelKeys.labelError) {
                result = LabelKeys.labelOutOfDomain;
            } else if (kind == LabelKeys.labelFunction) {
                result = LabelKeys.labelWellFormed;
                // With at most one variable, the expression's one-variable solution set must be
                // computable. With several, the denominator degree (slot 1 of rootBounds, -1 if
                // absent) must be 0. Example: x/y has denominator degree 1 and is reported out of
                // domain.
                if (Cell.length(roots) <= 1) {
                    MathNode evaluated = RootSolver.evaluateMonoVariable(block, expr);
                    if (evaluated == LabelKeys.labelError) {
                        result = LabelKeys.labelOutOfDomain;
                    }
                }
                else if (Cell.intAtOr(RootSolver.rootBounds(block, expr), 1, -1) != 0) {
                    result = LabelKeys.labelOutOfDomain;
                }
                // A function that survived the variable checks must still normalise to a fraction
                // to count as well formed.
                if (result != LabelKeys.labelOutOfDomain) {
                    MathNode fraction = ExprSimplifier2.normalizedFraction(block, expr);
                    if (fraction == LabelKeys.labelError) {
                        result = LabelKeys.labelOutOfDomain;
                    }
                }
            } else {
                // For a boolean, a computable solution set is enough. Failing that, a multivariate
                // expression for which containsActive holds is rejected before the isSimpleTerm
                // fallback, which accepts truth values and linear equations or conjunctions of
                // them.
                MathNode evaluated = FormulaSolver.solutionSetCached(block, expr, true);
                if (evaluated != LabelKeys.labelError) {
                    result = LabelKeys.labelWellFormed;
                } else if (Cell.length(roots) > 1 && FormulaParser.containsActive(expr)) {
                    result = LabelKeys.labelOutOfDomain;
                } else if (RootSolver.isSimpleTerm(block, expr)) {
                    result = LabelKeys.labelWellFormed;
                } else {
                    result = LabelKeys.labelOutOfDomain;
                }
            }
        }
        MathNode.setAttribute(expr, result, LabelKeys.labelSyntax);
        return result;
    }

    /**
     * Returns labelTrue, labelFalse, labelPartial (functions only, with allowSubset) or a verdict
     * label. A side that fails checkRootExpression is returned with its own verdict unchanged,
     * left side first, so the caller learns why no comparison took place.
     */
    public static MathNode compare(EditorBlock block, boolean allowSubset, MathNode left, MathNode right) {
        left = FormulaSolver.toLogicalForm(block, left, true);
        right = FormulaSolver.toLogicalForm(block, right, true);
        MathNode leftCheck = RootSolver.checkRootExpression(block, left);
        if (leftCheck != LabelKeys.labelWellFormed) {
            return leftCheck;
        }
        MathNode rightCheck = RootSolver.checkRootExpression(block, right);
        if (rightCheck != LabelKeys.labelWellFormed) {
            return rightCheck;
        }
        MathNode leftType = RootSolver.typeOf(left);
        MathNode rightType = RootSolver.typeOf(right);
        if (leftType != LabelKeys.labelError && rightType != LabelKeys.labelError) {
            MathNode leftRoots = RootSolver.derivativeRoots(block, left);
            MathNode rightRoots = RootSolver.derivativeRoots(block, right);
            if (leftRoots != LabelKeys.labelError && rightRoots != LabelKeys.labelError) {
                MathNode result;
                if (leftType == LabelKeys.labelBoolean && rightType == LabelKeys.labelBoolean) {
                    // Booleans with at most one variable each, sharing it when both have one, are
                    // compared by their solution sets. Two sets for which isPureNumber holds are
                    // accepted as equal without looking at their values.
                    if (RootSolver.isSingleTermEqual(leftRoots, rightRoots)) {
                        MathNode leftWithValues = FormulaSolver.solutionSetCached(block, left, true);
                        MathNode rightWithValues = FormulaSolver.solutionSetCached(block, right, true);
                        if (leftWithValues != LabelKeys.labelError && rightWithValues != LabelKeys.labelError) {
                            if (MathLayoutBuilder.isPureNumber(leftWithValues) && MathLayoutBuilder.isPureNumber(rightWithValues)) {
                                result = LabelKeys.labelTrue;
                            } else if (MathNode.areEqual(leftWithValues, rightWithValues)) {
                                result = LabelKeys.labelTrue;
                            } else {
                                result = LabelKeys.labelFalse;
                            }
                        } else {
                            result = LabelKeys.labelOutOfDomain;
                        }
                    }
                    else if (RootSolver.isSimpleTerm(block, left) && RootSolver.isSimpleTerm(block, right)) {
                        result = RootSolver.compareRoots(block, left, right);
                    } else {
                        result = LabelKeys.labelNotComparable;
                    }
                } else if (leftType == LabelKeys.labelFunction && rightType == LabelKeys.labelFunction) {
                    // Two functions are compared by combineRoots, which checks domains or
                    // polynomial degree before comparing the fractions.
                    result = RootSolver.combineRoots(block, allowSubset, left, right);
                } else {
                    result = LabelKeys.labelNotComparable;
                }
                return result;
            }
            return LabelKeys.labelOutOfDomain;
        }
        return LabelKeys.labelOutOfDomain;
    }

    /**
     * Two linear equations or conjunctions are equivalent here when their canonical solved forms
     * (free-variable count followed by the reduced rows) are structurally equal. A failure on
     * either side gives labelOutOfDomain.
     */
    private static MathNode compareRoots(EditorBlock block, MathNode left, MathNode right) {
        left = RootSolver.normalizeRoots(block, left);
        if (Cell.occursIn(LabelKeys.labelError, left)) {
            return LabelKeys.labelOutOfDomain;
        }
        right = RootSolver.normalizeRoots(block, right);
        if (Cell.occursIn(LabelKeys.labelError, right)) {
            return LabelKeys.labelOutOfDomain;
        }
        if (MathNode.areEqual(left, right)) {
            return LabelKeys.labelTrue;
        }
        return LabelKeys.labelFalse;
    }

    /**
     * Turns a truth value, a linear equation or a conjunction of linear equations into the
     * canonical form that solveLinearSystem builds, cached under labelCanoLinearSystemForm; any
     * other shape becomes labelError.
     */
    private static MathNode normalizeRoots(EditorBlock block, MathNode expr) {
        MathNode cached = MathNode.getAttributeNode(expr, LabelKeys.labelCanoLinearSystemForm);
        if (cached != null) {
            return cached;
        }
        MathNode kind = FormulaParser.unwrapRoot(expr);
        MathNode result = null;
        if (kind == LabelKeys.labelTrue || kind == LabelKeys.labelFalse) {
            result = expr;
        } else if (kind == LabelKeys.labelParenthesis) {
            // Parentheses are normalised through their first child.
            result = RootSolver.normalizeRoots(block, Cell.car(expr.getParent()));
        } else {
            MathNode equations = null;
            if (FormulaParser.isEquation(expr)) {
                // An equation whose reduction is a Cell becomes a one-row system. A reduction that
                // is not a Cell, such as labelError or a wrapped box, becomes the result directly
                // and skips the solver.
                MathNode reduced = RootSolver.subtractPolynomials(block, expr);
                if (reduced instanceof Cell) {
                    equations = new Cell(reduced);
                } else {
                    result = reduced;
                }
            }
            else if (kind == LabelKeys.labelNatAnd) {
                // Members are reduced in order. A false member, literal or reduced, ends the walk
                // and becomes the result. True members and reductions headed by labelTrue add no
                // row. A failed reduction ends the loop with labelError.
                MathNode item = expr.getParent();
                while (item != null && result != LabelKeys.labelError) {
                    MathNode term = Cell.car(item);
                    MathNode termKind = term.getLeft();
                    if (termKind == LabelKeys.labelFalse) {
                        result = term;
                        item = null;
                    }
                    else if (termKind == LabelKeys.labelTrue) {
                        item = Cell.cdr(item);
                    }
                    else {
                        MathNode reduced = RootSolver.subtractPolynomials(block, term);
                        if (reduced == LabelKeys.labelError) {
                            result = LabelKeys.labelError;
                        }
                        else if (reduced.getLeft() == LabelKeys.labelFalse) {
                            result = reduced;
                            item = null;
                        }
                        else {
                            if (reduced.getLeft() != LabelKeys.labelTrue) {
                                equations = Cell.cons(reduced, equations);
                            }
                            item = Cell.cdr(item);
                        }
                    }
                }
            } else {
                // Only truth values, parentheses, equations and conjunctions have a linear
                // canonical form.
                result = LabelKeys.labelError;
            }
            if (result == null) {
                // cons prepended each row, so reversing restores the members' order, which fixes
                // the row order of the matrix.
                equations = Cell.reverse(equations);
                // Reached only when no member was false and no reduction failed. If every member
                // was true the list is empty, and the solver returns a form holding just the count
                // 0.
                result = RootSolver.solveLinearSystem(equations);
            }
        }
        // A labelError nested anywhere in the form collapses the whole result to labelError before
        // it is cached.
        if (Cell.occursIn(LabelKeys.labelError, result)) {
            result = LabelKeys.labelError;
        }
        MathNode.setAttribute(expr, result, LabelKeys.labelCanoLinearSystemForm);
        return result;
    }

    /**
     * Each row is a list of coefficient pairs, and a pair with no variable part fills the constant
     * column 0. The result is a Cell headed by the interned free-variable count, followed by the
     * reduced pivot rows. An inconsistent system gives the same wrapTypeBb box that
     * subtractPolynomials returns for a difference that is a lone constant.
     */
    private static MathNode solveLinearSystem(MathNode equations) {
        int rowCount = Cell.length(equations);
        if (rowCount > maxTerms) {
            return LabelKeys.labelError;
        }
        MathNode vars = null;
        // First pass: every distinct variable is collected, keyed by headOfHead of a pair's tail,
        // with findCell skipping duplicates.
        for (MathNode row = equations; row != null; row = Cell.cdr(row)) {
            for (MathNode cell = Cell.car(row); cell != null; cell = Cell.cdr(cell)) {
                MathNode next = Cell.cdr(Cell.car(cell));
                if (next != null && Cell.findCell(Cell.headOfHead(next), vars) == null) {
                    vars = Cell.cons(Cell.headOfHead(next), vars);
                }
            }
        }
        int colCount = Cell.length(vars);
        if (colCount > maxVariables) {
            return LabelKeys.labelError;
        }
        // Sorting with labelLess gives every system over the same variables the same starting
        // column order before elimination permutes the columns.
        MathNode varList = Cell.sortIfNeeded(null, LabelKeys.labelLess, null, vars);
        // columns[0] stays null because matrix column 0 holds constants, not a variable.
        MathNode[] columns = new MathNode[1 + colCount];
        MathNode cursor = varList;
        int index = 1;
        while (cursor != null) {
            columns[index] = Cell.car(cursor);
            cursor = Cell.cdr(cursor);
            index++;
        }
        // augmented matrix: column 0 holds the constant term, rows and columns start at 1
        double[][] matrix = new double[1 + rowCount][1 + colCount];
        for (int i = 1; i <= rowCount; i++) {
            for (int j = 0; j <= colCount; j++) {
                matrix[i][j] = 0.0;
            }
        }
        MathNode rowCursor = equations;
        int rowIndex = 1;
        while (rowCursor != null) {
            MathNode term = Cell.car(rowCursor);
            while (term != null) {
                MathNode pair = Cell.car(term);
                // Each coefficient is read as a double and assigned, not added, so a second pair
                // for the same column in one row would replace the first.
                double coefficient = ComplexNumber.getRealIfReal(Cell.car(pair));
                if (Cell.cdr(pair) == null) {
                    matrix[rowIndex][0] = coefficient;
                }
                else {
                    MathNode var = Cell.headOfHead(Cell.cdr(pair));
                    int col;
                    // The scan stops at colCount at the latest; when it reaches that bound, col is
                    // simply left there, so the check below still covers the last column.
                    for (col = 1; col < colCount && columns[col] != var; col++) {}
                    if (columns[col] != var) {
                        // A variable missing from the collected set aborts the solve with
                        // labelError after the message is logged.
                        Log.logError(new StringBuilder("ResolutionSystEqLineaire, variable pas trouvée ").append(var).toString());
                        return LabelKeys.labelError;
                    }
                    matrix[rowIndex][col] = coefficient;
                }
                term = Cell.cdr(term);
            }
            rowCursor = Cell.cdr(rowCursor);
            rowIndex++;
        }
        // rank receives gaussianEliminate's return, the number of free columns, so colCount - rank
        // is the number of pivot rows emitted. Example: three variables and two independent
        // equations give 1 free column and 2 rows.
        int rank = RootSolver.gaussianEliminate(matrix, columns, rowCount, colCount);
        if (rank == -1) {
            return SymbolBox.wrapTypeBb("");
        }
        MathNode result = RootSolver.backSubstitute(matrix, columns, colCount - rank, colCount);
        result = Cell.cons(CachedNumber.intern(rank), result);
        return result;
    }

    // Gauss-Jordan elimination; returns the number of free variables, or -1 if the system is inconsistent
    private static int gaussianEliminate(double[][] matrix, MathNode[] columns, int rows, int cols) {
        // pivot counts the pivots placed so far and is also the row and column of the current
        // pivot; there can be at most min(cols, rows) of them.
        int pivot = 0;
        int min = Math.min(cols, rows);
        boolean complete = false;
        while (pivot < min && !complete) {
            pivot++;
            int col = pivot;
            while (true) {
                // prefer an entry close to 1, otherwise the largest in magnitude
                int best = pivot;
                // Rows from pivot down are candidates. A row wins if its entry exceeds 0.5 and is
                // nearer 1 than the current best, or else if it is larger in magnitude. Example:
                // entries 3, 1.1, -5 pick 1.1 over 3, then -5 over 1.1 through the magnitude test.
                for (int r = pivot + 1; r <= rows; r++) {
                    double d1 = matrix[r][col];
                    double d2 = matrix[best][col];
                    if (Math.abs(d1 - 1.0) < Math.abs(d2 - 1.0) && d1 > 0.5) {
                        best = r;
                    } else if (Math.abs(d1) > Math.abs(d2)) {
                        best = r;
                    }
                }
                double pivotValue = matrix[best][col];
                boolean nonZero = ComplexNumber.isZero(pivotValue) ? false : true;
                // A zero best entry means the column is zero from the pivot row down, so the
                // search moves one column to the right and tries again.
                if (nonZero == false) {
                    col++;
                }
                if (nonZero == true || col > cols) {
                    // Every remaining column is zero from the pivot row down. Undoing the
                    // increment makes pivot equal to the number of pivots placed, and elimination
                    // stops.
                    if (nonZero == false) {
                        pivot--;
                        complete = true;
                        break;
                    }
                    // Swapping the found column into the pivot position, together with its
                    // variable, keeps every pivot on the diagonal.
                    if (col != pivot) {
                        for (int k = 1; k <= rows; k++) {
                            double tmp = matrix[k][pivot];
                            matrix[k][pivot] = matrix[k][col];
                            matrix[k][col] = tmp;
                        }
                        MathNode tmpColumn = columns[pivot];
                        columns[pivot] = columns[col];
                        columns[col] = tmpColumn;
                    }
                    if (best != pivot) {
                        for (int k = 0; k <= cols; k++) {
                            double tmp = matrix[pivot][k];
                            matrix[pivot][k] = matrix[best][k];
                            matrix[best][k] = tmp;
                        }
                    }
                    // pivotValue was read before the swaps from the entry that now sits at
                    // [pivot][pivot]. Dividing the whole row by it, constant column included,
                    // turns that entry into 1.
                    for (int k = 0; k <= cols; k++) {
                        matrix[pivot][k] = matrix[pivot][k] / pivotValue;
                    }
                    // Every other row, above as well as below, is cleared in the pivot column.
                    // Example with columns (constant, x, y): rows (-2, 1, 1) and (0, 1, -1) become
                    // (-2, 1, 1) and (2, 0, -2), then (-1, 1, 0) and (-1, 0, 1), which read as x -
                    // 1 = 0 and y - 1 = 0.
                    for (int k = 1; k <= rows; k++) {
                        if (k != pivot) {
                            double factor = matrix[k][pivot];
                            for (int m = 0; m <= cols; m++) {
                                matrix[k][m] = matrix[k][m] - factor * matrix[pivot][m];
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Rows below the last pivot are zero in every variable column, so a nonzero constant there
        // is an equation 0 = c and the system is reported inconsistent with -1.
        int remaining = cols - pivot;
        for (int r = pivot + 1; r <= rows; r++) {
            if (!ComplexNumber.isZero(matrix[r][0])) {
                remaining = -1;
            }
        }
        if (remaining > 0) {
            // order the free variables so the result is canonical
            for (int j = pivot + 1; j <= cols; j++) {
                // A selection sort by MathNode.isBefore over the free columns moves matrix columns
                // together with their variables. The same solution set then lists its free
                // variables in the same order, whatever order elimination left them in.
                int best = j;
                for (int k = j + 1; k <= cols; k++) {
                    if (MathNode.isBefore(columns[k], columns[best])) {
                        best = k;
                    }
                }
                if (best != j) {
                    for (int r = 1; r <= rows; r++) {
                        double tmp = matrix[r][best];
                        matrix[r][best] = matrix[r][j];
                        matrix[r][j] = tmp;
                    }
                    MathNode tmpColumn = columns[best];
                    columns[best] = columns[j];
                    columns[j] = tmpColumn;
                }
            }
        }
        return remaining;
    }

    /**
     * Reads the first rows of the reduced matrix back as row lists: a nonzero constant first, then
     * each nonzero coefficient paired with its column's variable, in column order. Entries that
     * isZero accepts are omitted, and a pivot row keeps its own pivot variable with coefficient 1.
     */
    private static MathNode backSubstitute(double[][] matrix, MathNode[] columns, int rows, int cols) {
        MathNode result = null;
        for (int row = 1; row <= rows; row++) {
            MathNode term;
            if (!ComplexNumber.isZero(matrix[row][0])) {
                term = new Cell(new Cell(ComplexNumber.fromReal(matrix[row][0])));
            } else {
                term = null;
            }
            for (int col = 1; col <= cols; col++) {
                if (!ComplexNumber.isZero(matrix[row][col])) {
                    // Pairs are consed onto the front and the list is reversed afterwards, which
                    // brings the constant back to the head ahead of the variables in column order.
                    term = Cell.cons(new Cell(ComplexNumber.fromReal(matrix[row][col]), columns[col]), term);
                }
            }
            result = Cell.cons(Cell.reverse(term), result);
        }
        return Cell.reverse(result);
    }

    /**
     * Accepts only a two-sided comparison whose two numerator term lists both have maximum power
     * at most 1, since combineCoefficients drops denominators. The right side is scaled by -1 and
     * handed to differsFrom together with the left side, and the result is cached under
     * labelCanoLinearRelationForm.
     */
    private static MathNode subtractPolynomials(EditorBlock block, MathNode expr) {
        MathNode cached = MathNode.getAttributeNode(expr, LabelKeys.labelCanoLinearRelationForm);
        if (cached != null) {
            return cached;
        }
        MathNode kind = expr.getLeft();
        MathNode result;
        if (kind == LabelKeys.labelParenthesis) {
            result = RootSolver.subtractPolynomials(block, Cell.car(expr.getParent()));
        } else if (kind == LabelKeys.labelCompare && FormulaParser.getChildCount(expr) == 2) {
            MathNode parent = expr.getParent();
            MathNode first = RootSolver.combineCoefficients(block, Cell.car(parent));
            MathNode second = RootSolver.combineCoefficients(block, Cell.second(parent));
            if (first != LabelKeys.labelError && second != LabelKeys.labelError && ExprSimplifier2.maxPower(first) <= 1 && ExprSimplifier2.maxPower(second) <= 1) {
                second = ExprSimplifier2.substituteValue(-1.0, second);
                result = ExprSimplifier2.differsFrom(first, second);
                // A null result is replaced by the wrapTypeBa box. A lone term with an empty tail,
                // a constant with no variable, is replaced by the same wrapTypeBb box that
                // solveLinearSystem uses for an inconsistent system.
                if (result == null) {
                    result = SymbolBox.wrapTypeBa("");
                }
                else if (Cell.cdr(result) == null && Cell.cdr(Cell.car(result)) == null) {
                    result = SymbolBox.wrapTypeBb("");
                }
            } else {
                // Sides that are not linear or cannot be normalised fall outside the linear
                // canonical form.
                result = LabelKeys.labelError;
            }
        } else {
            result = LabelKeys.labelError;
        }
        MathNode.setAttribute(expr, result, LabelKeys.labelCanoLinearRelationForm);
        return result;
    }

    /**
     * Keeps only the numerator term list of the normalized fraction and drops the denominator, or
     * passes labelError on when normalisation fails.
     */
    public static MathNode combineCoefficients(EditorBlock block, MathNode expr) {
        MathNode normalized = ExprSimplifier2.normalizedFraction(block, expr);
        if (normalized == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        return Cell.car(normalized);
    }

    /**
     * Accepts a literal true or false, or an equation whose normalized denominator is the constant
     * 1 and whose numerator degree (rootBounds slot 0, defaulting to 2 so that a missing slot
     * fails) is at most 1. That is the kind of linear equation normalizeRoots reduces.
     */
    private static boolean isSimpleRoot(EditorBlock block, MathNode expr) {
        MathNode kind = expr.getLeft();
        if (kind == LabelKeys.labelTrue || kind == LabelKeys.labelFalse) {
            return true;
        }
        if (!FormulaParser.isEquation(expr)) {
            return false;
        }
        MathNode fraction = ExprSimplifier2.normalizedFraction(block, expr);
        if (fraction != LabelKeys.labelError && RootSolver.isConstantEqualTo(Cell.second(fraction), 1)) {
            if (Cell.intAtOr(RootSolver.rootBounds(block, expr), 0, 2) <= 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Extends isSimpleRoot to conjunctions, where every member must pass; if the member list is
     * empty the loop does not run and the result is true.
     */
    private static boolean isSimpleTerm(EditorBlock block, MathNode expr) {
        MathNode kind = FormulaParser.unwrapRoot(expr);
        if (kind == LabelKeys.labelTrue || kind == LabelKeys.labelFalse) {
            return true;
        }
        if (FormulaParser.isEquation(expr)) {
            return RootSolver.isSimpleRoot(block, expr);
        }
        if (kind != LabelKeys.labelNatAnd) {
            return false;
        }
        for (MathNode item = expr.getParent(); item != null; item = Cell.cdr(item)) {
            if (!RootSolver.isSimpleRoot(block, Cell.car(item))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns labelSolutions when the root kind carries that group attribute, and labelBoolean for
     * truth values, comparisons and the logical connectives. It returns labelError for nodes that
     * are not MathUtils instances and labelFunction for everything else. A labelWith node takes
     * the type of its first child, recursing through nested ones.
     */
    public static MathNode typeOf(MathNode expr) {
        if (!(expr instanceof MathUtils)) {
            return LabelKeys.labelError;
        }
        expr = FormulaParser.stripLeadingSpace(expr);
        MathNode kind = FormulaParser.unwrapRoot(expr);
        if (MathNode.getAttributeNode(kind, (Object) LabelKeys.labelGroup) == LabelKeys.labelSolutions) {
            return LabelKeys.labelSolutions;
        }
        if (kind == LabelKeys.labelWith) {
            return RootSolver.typeOf(FormulaParser.getFirstChild(expr));
        }
        if (kind == LabelKeys.labelTrue || kind == LabelKeys.labelFalse || kind == LabelKeys.labelCompare || kind == LabelKeys.labelNatAnd || kind == LabelKeys.labelNatOr || kind == LabelKeys.labelNatNot) {
            return LabelKeys.labelBoolean;
        }
        return LabelKeys.labelFunction;
    }

    /**
     * True when each list has at most one element and, if both are non-empty, those elements are
     * equal, so an empty list matches any single-element list. Example: (x) with (x) and (x) with
     * null give true; (x) with (y) and (x, y) with (x) give false.
     */
    private static boolean isSingleTermEqual(MathNode a, MathNode b) {
        if (Cell.length(a) > 1) {
            return false;
        }
        if (Cell.length(b) > 1) {
            return false;
        }
        if (a != null && b != null && !MathNode.areEqual(Cell.car(a), Cell.car(b))) {
            return false;
        }
        return true;
    }

    /**
     * With a shared single variable, the set from evaluateMonoVariable is computed for each side.
     * If either set fails isIntervalForVersion, sameKind records whether the two coincide under
     * sameRoots. With several variables both denominators must have degree 0. The fractions are
     * then compared crosswise: addSums of the left numerator with the right denominator against
     * addSums of the left denominator with the right numerator.
     */
    private static MathNode combineRoots(EditorBlock block, boolean allowSubset, MathNode left, MathNode right) {
        MathNode leftRoots = RootSolver.derivativeRoots(block, left);
        MathNode rightRoots = RootSolver.derivativeRoots(block, right);
        boolean sameKind = true;
        MathNode lhs;
        MathNode rhs;
        if (RootSolver.isSingleTermEqual(leftRoots, rightRoots)) {
            lhs = RootSolver.evaluateMonoVariable(block, left);
            rhs = RootSolver.evaluateMonoVariable(block, right);
            if (lhs == LabelKeys.labelError || rhs == LabelKeys.labelError) {
                return LabelKeys.labelOutOfDomain;
            }
            if (!MathUtils.isIntervalForVersion(lhs) || !MathUtils.isIntervalForVersion(rhs)) {
                sameKind = RootSolver.sameRoots(block, lhs, rhs);
            }
        }
        else {
            lhs = RootSolver.rootBounds(block, left);
            rhs = RootSolver.rootBounds(block, right);
            if (Cell.intAtOr(lhs, 1, -1) != 0 || Cell.intAtOr(rhs, 1, -1) != 0) {
                return LabelKeys.labelOutOfDomain;
            }
        }
        lhs = ExprSimplifier2.normalizedFraction(block, left);
        rhs = ExprSimplifier2.normalizedFraction(block, right);
        MathNode comparison;
        if (lhs == LabelKeys.labelError || rhs == LabelKeys.labelError) {
            comparison = LabelKeys.labelOutOfDomain;
        } else if (MathNode.areEqual(ExprSimplifier2.addSums(Cell.car(lhs), Cell.second(rhs)), ExprSimplifier2.addSums(Cell.second(lhs), Cell.car(rhs)))) {
            // Equal expressions whose sets were found to differ report labelPartial only when
            // allowSubset is set; otherwise they still report labelTrue.
            if (sameKind != true && allowSubset) {
                comparison = LabelKeys.labelPartial;
            } else {
                comparison = LabelKeys.labelTrue;
            }
        } else {
            comparison = LabelKeys.labelFalse;
        }
        return comparison;
    }

    /**
     * Expects the unwrapped first child to be a comma or semicolon node with exactly two items,
     * and tests those two items for proportionality; any other shape gives labelError.
     */
    public static MathNode solveFromExpression(EditorBlock block, MathNode expr) {
        MathNode first = FormulaParser.getFirstChildUnwrapped(expr);
        MathNode result;
        if ((first.getLeft() != LabelKeys.labelComma && first.getLeft() != LabelKeys.labelSemicolon) || FormulaParser.getChildCount(first) != 2) {
            result = LabelKeys.labelError;
        } else {
            result = RootSolver.proportional(block, FormulaParser.getFirstChild(first), FormulaParser.getSecondChild(first));
        }
        return result;
    }

    /**
     * The two numerator term lists are walked in step. Coefficients must be real, variable parts
     * must match position by position, and each quotient left/right must agree with the first
     * within AppConfig.epsilon. Both lists must also end together. Example: 2x + 4y against x + 2y
     * gives quotients 2 and 2, so labelTrue; against x + y it gives 2 then 4, so labelFalse.
     */
    public static MathNode proportional(EditorBlock block, MathNode left, MathNode right) {
        MathNode leftList = RootSolver.combineCoefficients(block, left);
        MathNode rightList = RootSolver.combineCoefficients(block, right);
        MathNode result;
        double ratio = Double.NaN;
        if (leftList == LabelKeys.labelError || rightList == LabelKeys.labelError) {
            result = LabelKeys.labelError;
        } else {
            while (leftList != null && rightList != null) {
                MathNode leftTerm = Cell.car(leftList);
                double leftReal = ComplexNumber.getRealIfReal(Cell.car(leftTerm));
                if (Double.isNaN(leftReal)) {
                    return LabelKeys.labelError;
                }
                MathNode rightTerm = Cell.car(rightList);
                double rightReal = ComplexNumber.getRealIfReal(Cell.car(rightTerm));
                if (Double.isNaN(rightReal)) {
                    return LabelKeys.labelError;
                }
                if (!MathNode.areEqual(Cell.cdr(leftTerm), Cell.cdr(rightTerm))) {
                    return LabelKeys.labelFalse;
                }
                double quotient;
                // Two zero coefficients give quotient 0, which then becomes or is checked against
                // the ratio like any other quotient. A single zero coefficient rules out
                // proportionality.
                if (leftReal == 0.0 && rightReal == 0.0) {
                    quotient = 0.0;
                } else if (leftReal != 0.0 && rightReal != 0.0) {
                    quotient = leftReal / rightReal;
                } else {
                    return LabelKeys.labelFalse;
                }
                // Dividing by a tiny nonzero coefficient can still overflow, and that case gives
                // labelError rather than labelFalse.
                if (Double.isInfinite(quotient) || Double.isNaN(quotient)) {
                    return LabelKeys.labelError;
                }
                if (Double.isNaN(ratio)) {
                    ratio = quotient;
                } else if (Math.abs(quotient - ratio) >= AppConfig.epsilon) {
                    return LabelKeys.labelFalse;
                }
                leftList = Cell.cdr(leftList);
                rightList = Cell.cdr(rightList);
            }
            if (leftList == null && rightList == null) {
                result = LabelKeys.labelTrue;
            } else {
                result = LabelKeys.labelFalse;
            }
        }
        return result;
    }

    /**
     * Passes what getSolutionCached extracts through MathUtils.sum and then solutionSetCached. A
     * null extraction gives MathUtils.numberSet(""), and labelError is logged and returned.
     */
    private static MathNode evaluateMonoVariable(EditorBlock block, MathNode expr) {
        MathNode extracted = FormulaSolver.getSolutionCached(block, expr);
        if (extracted == LabelKeys.labelError) {
            Log.logError(new StringBuilder("EnsDefinitionMonoVar : ").append(expr).toString());
            return extracted;
        }

        if (extracted == null) {
            return MathUtils.numberSet("");
        }
        MathNode evaluated =  FormulaSolver.solutionSetCached(block, MathUtils.sum(extracted), true);
        if (evaluated == LabelKeys.labelError) {
            evaluated = LabelKeys.labelError;
        }
        return evaluated;
    }

    /**
     * Handles a polynomial of degree at most 2 and wraps each root in a labelSet node. A degree-0
     * list that is zero gives a one-element list holding MathUtils.unboundedInterval, and any
     * other constant gives null. Degree 3 or more leaves solved at labelError. A quadratic that
     * solveQuadratic answers with null also gives null, because sumOf(null) is null.
     */
    public static MathNode solveUnivariate(EditorBlock block, MathNode expr, boolean allowSquare) {
        MathNode expanded = RootSolver.expandPolynomial(block, expr, allowSquare);
        if (expanded == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        int degree = Cell.length(expanded) - 1;
        if (degree == 0) {
            if (ComplexNumber.isZeroValue(Cell.car(expanded))) {
                return new Cell(MathUtils.unboundedInterval(""));
            }
            return null;
        }
        MathNode solved = LabelKeys.labelError;
        if (degree == 1) {
            solved = RootSolver.makeLinearRoot(expanded);
        } else if (degree == 2) {
            solved = RootSolver.solveQuadratic(expanded);
        }
        if (solved == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        return RootSolver.sumOf(solved);
    }

    /**
     * Handles degrees up to 4 and returns the list buildSignedSum builds from the highest
     * coefficient and the roots. Degree 0 returns the expression paired with the sign obtained
     * from ExprSimplifier2.multiplyTerms. Degree 5 or more gives labelError.
     */
    public static MathNode solveExact(EditorBlock block, MathNode expr, boolean allowSquare) {
        MathNode expanded = RootSolver.expandPolynomial(block, expr, allowSquare);
        if (expanded == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        int degree = Cell.length(expanded) - 1;
        MathNode solved = null;
        if (degree == 0) {
            int exponent = ExprSimplifier2.multiplyTerms(block, Cell.car(expanded));
            return new Cell(new Cell(expr, null, MathUtils.fromSign(exponent)));
        }
        if (degree == 1) {
            solved = RootSolver.makeLinearRoot(expanded);
        } else if (degree == 2) {
            solved = RootSolver.solveQuadratic(expanded);
        } else if (degree == 3) {
            solved = RootSolver.solveCubic(expanded);
        } else {
            if (degree != 4) {
                return LabelKeys.labelError;
            }
            solved = RootSolver.solveQuartic(expanded);
        }
        return RootSolver.buildSignedSum(expanded, solved);
    }

    /**
     * Wraps each element in its own labelSet node and keeps their order; an empty list gives null.
     */
    public static MathNode sumOf(MathNode list) {
        MathNode result = null;
        while (list != null) {
            MathNode item = Cell.car(list);
            result = Cell.append2(result, FormulaParser.build(LabelKeys.labelSet, null, new Cell(item), ""));
            list = Cell.cdr(list);
        }
        return result;
    }

    // coefficient list indexed by power, lowest first
    public static MathNode expandPolynomial(EditorBlock block, MathNode expr, boolean allowSquare) {
        MathNode normalized = ExprSimplifier2.normalizedFraction(block, expr);
        if (normalized == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        // Unless allowSquare is set the denominator must be the constant 1; with allowSquare the
        // denominator is not checked at all and only the numerator terms are read below.
        if (!allowSquare && !RootSolver.isConstantEqualTo(Cell.second(normalized), 1)) {
            return LabelKeys.labelError;
        }
        // Terms in more than one variable cannot be laid out in a single power-indexed list.
        MathNode roots = RootSolver.derivativeRoots(block, expr);
        if (roots == LabelKeys.labelError || Cell.length(roots) > 1) {
            return LabelKeys.labelError;
        }
        MathNode coefficients = Cell.car(normalized);
        MathNode result = new Cell(ComplexNumber.zero);
        for (; coefficients != null; coefficients = Cell.cdr(coefficients)) {
            MathNode pair = Cell.car(coefficients);
            MathNode power = Cell.car(pair);
            // The exponent is read from slot 1 of the pair's second element and defaults to 0 when
            // absent. Terms of equal exponent are summed into one slot.
            int exponent = Cell.intAtOr(Cell.second(pair), 1, 0);
            MathNode existing = Cell.nth(result, exponent);
            MathNode term;
            if (existing == null) {
                term = power;
            } else {
                term = ComplexNumber.add(power, existing);
            }
            result = Cell.setAt(result, exponent, term);
        }
        // Any slot still null, for a power no term supplied, becomes zero, so evaluatePolynomial
        // and the degree solvers can read every entry as a number.
        for (MathNode term = result; term != null; term = Cell.cdr(term)) {
            if (Cell.car(term) == null) {
                Cell.setCar(term, ComplexNumber.zero);
            }
        }
        return result;
    }

    /**
     * Horner evaluation over the lowest-first list, recursing once per coefficient. Example: (1,
     * 2, 3) at x = 2 gives 1 + 2*(2 + 2*3) = 17.
     */
    private static double evaluatePolynomial(double x, MathNode poly) {
        if (poly == null) {
            return 0.0;
        }
        return ComplexNumber.getRealIfReal(Cell.car(poly))
                + x * RootSolver.evaluatePolynomial(x, Cell.cdr(poly));
    }

    /**
     * Drops the constant and multiplies each remaining coefficient by its power, keeping
     * lowest-first order. Example: (1, 2, 3), which is 1 + 2x + 3x^2, becomes (2, 6).
     */
    private static MathNode derivativeCoefficients(MathNode poly) {
        MathNode result = null;
        MathNode rest = Cell.cdr(poly);
        int power = 1;
        for (; rest != null; rest = Cell.cdr(rest)) {
            result = Cell.cons(ComplexNumber.fromReal(power * ComplexNumber.getRealIfReal(Cell.car(rest))),
                    result);
            ++power;
        }
        return Cell.reverse(result);
    }

    // a few Newton steps, stopping when the derivative vanishes or the residual grows
    private static double newtonRefine(double x, MathNode poly) {
        boolean needValue = true;
        boolean stop = false;
        double value = 0.0;
        double nextX = 0.0;
        double nextValue = 0.0;
        MathNode deriv = RootSolver.derivativeCoefficients(poly);
        // At most 10 iterations. The value at x is evaluated only once; after that it is carried
        // forward from the accepted step's nextValue.
        for (int iteration = 0; iteration < 10 && !stop; ++iteration) {
            if (needValue) {
                value = RootSolver.evaluatePolynomial(x, poly);
                needValue = false;
            }
            double derivative = RootSolver.evaluatePolynomial(x, deriv);
            // A near-flat slope ends refinement at the current x.
            if (RootSolver.negativeEpsilon < derivative && derivative < RootSolver.epsilon) {
                stop = true;
            } else {
                try {
                    nextX = x - value / derivative;
                    nextValue = RootSolver.evaluatePolynomial(nextX, poly);
                    // A step that makes |p(x)| larger is rejected, and x keeps its previous value.
                    if (Math.abs(nextValue) > Math.abs(value)) {
                        stop = true;
                    }
                } catch (Exception ex) {
                    stop = true;
                }
            }
            if (!stop) {
                // A step shorter than tolerance ends the loop but is still applied.
                if (Math.abs(nextX - x) < RootSolver.tolerance) {
                    stop = true;
                }
                x = nextX;
                value = nextValue;
            }
        }
        return x;
    }

    /**
     * Each root is read with getRealIfReal and refined independently against the same polynomial,
     * and the list order is kept.
     */
    private static MathNode newtonRefineAll(MathNode roots, MathNode poly) {
        MathNode result = null;
        for (; roots != null; roots = Cell.cdr(roots)) {
            result = Cell.cons(ComplexNumber.fromReal(RootSolver.newtonRefine(
                    ComplexNumber.getRealIfReal(Cell.car(roots)), poly)),
                    result);
        }
        return Cell.reverse(result);
    }

    /**
     * Adds the same real shift to every root; solveQuartic uses it to map roots of the depressed
     * quartic back to the original variable.
     */
    private static MathNode shiftRoots(double shift, MathNode roots) {
        MathNode result = null;
        for (; roots != null; roots = Cell.cdr(roots)) {
            result = Cell.cons(ComplexNumber.fromReal(shift + ComplexNumber.getRealIfReal(Cell.car(roots))),
                    result);
        }
        return Cell.reverse(result);
    }

    /**
     * Builds a labelVar node around headOfHead of each item in every term's tail, keeps one of
     * each by findCell and sorts with labelLess. derivativeRoots applies it to the numerator and
     * denominator term lists.
     */
    private static MathNode rootDifferences(MathNode list) {
        MathNode result = null;
        for (; list != null; list = Cell.cdr(list)) {
            for (MathNode item = Cell.cdr(Cell.car(list)); item != null; item = Cell.cdr(item)) {
                MathNode name = Cell.headOfHead(item);
                MathNode candidate = FormulaParser.build(LabelKeys.labelVar, null,
                        new Cell(name), "");
                if (Cell.findCell(candidate, result) == null) {
                    result = Cell.append2(result, candidate);
                }
            }
        }
        return Cell.sortIfNeeded(null, LabelKeys.labelLess, null, result);
    }

    /**
     * Returns the sorted variable list, null when there is none, or labelError, memoised under
     * labelTrueVariables. A null result is stored as labelNothing so that an expression without
     * variables is served from the cache, not recomputed.
     */
    public static MathNode derivativeRoots(EditorBlock block, MathNode expr) {
        MathNode cached = MathNode.getAttributeNode(expr, (Object) LabelKeys.labelTrueVariables);
        if (cached != null) {
            if (cached == LabelKeys.labelNothing) {
                return null;
            }
            return cached;
        }
        expr = FormulaSolver.toLogicalForm(block, expr, true);
        MathNode kind = FormulaParser.unwrapRoot(expr);
        MathNode result = null;
        if (kind == LabelKeys.labelFalse || kind == LabelKeys.labelTrue) {
            result = null;
        } else {
            // When the expression normalises to a fraction, its variables are the union of those
            // in both term lists.
            MathNode fraction = ExprSimplifier2.normalizedFraction(block, expr);
            if (fraction != LabelKeys.labelError) {
                MathNode num = Cell.car(fraction);
                MathNode den = Cell.second(fraction);
                result = Cell.union(RootSolver.rootDifferences(num), RootSolver.rootDifferences(den));
            } else {
                // Otherwise the children are examined. Under parentheses and the logical
                // connectives their variable lists are united. Under any other node, a child that
                // has variables turns the whole result into labelError.
                boolean strictChildren = kind != LabelKeys.labelParenthesis &&
                        kind != LabelKeys.labelNatOr &&
                        kind != LabelKeys.labelNatAnd &&
                        kind != LabelKeys.labelNatNot;
                for (MathNode child = expr.getParent(); child != null && result != LabelKeys.labelError; child = Cell.cdr(child)) {
                    MathNode childRoots = RootSolver.derivativeRoots(block,
                            FormulaParser.unwrapLimitNode(Cell.car(child)));
                    if (childRoots == LabelKeys.labelError || strictChildren && childRoots != null) {
                        result = LabelKeys.labelError;
                    } else {
                        result = Cell.union(result, childRoots);
                    }
                }
            }
        }
        if (result instanceof Cell) {
            result = Cell.sortIfNeeded(null, LabelKeys.labelLess, null, result);
        }
        MathNode.setAttribute(expr, result == null ? LabelKeys.labelNothing : result, LabelKeys.labelTrueVariables);
        return result;
    }

    /**
     * Returns the numerator degree when the denominator degree is 0 and -1 otherwise; -1 is also
     * the default for a missing slot.
     */
    public static int countRealRoots(EditorBlock block, MathNode expr) {
        MathNode roots = RootSolver.rootBounds(block, expr);
        if (Cell.intAtOr(roots, 1, -1) != 0) {
            return -1;
        }
        return Cell.intAtOr(roots, 0, -1);
    }

    /**
     * Caches a two-element Cell holding the numerator's and the denominator's maximum power under
     * labelFractionDegree; callers read slot 0 or 1 with intAtOr.
     */
    public static MathNode rootBounds(EditorBlock block, MathNode expr) {
        MathNode cached = MathNode.getAttributeNode(expr, (Object) LabelKeys.labelFractionDegree);
        if (cached != null) {
            return cached;
        }
        MathNode fraction = ExprSimplifier2.normalizedFraction(block, expr);
        MathNode num = Cell.car(fraction);
        MathNode den = Cell.second(fraction);
        Cell bounds = new Cell(ExprSimplifier2.maxPower(num), ExprSimplifier2.maxPower(den));
        MathNode.setAttribute(expr, bounds, LabelKeys.labelFractionDegree);
        return bounds;
    }

    /**
     * True when the first element of the first term is real and within AppConfig.epsilon of value.
     * Callers use it to test whether a normalized denominator is 1.
     */
    public static boolean isConstantEqualTo(MathNode expr, int value) {
        MathNode term = Cell.headOfHead(expr);
        if (!ComplexNumber.isReal(term)) {
            return false;
        }
        if (Math.abs(ComplexNumber.getRealIfReal(term) - value) < AppConfig.epsilon) {
            return true;
        }
        return false;
    }

    /**
     * The list is lowest first, so leading holds the constant term and c the x^2 coefficient of c0
     * + c1 x + c2 x^2.
     */
    private static MathNode solveQuadratic(MathNode expr) {
        // In exact mode (hasActiveChar true), non-real coefficients or a negative discriminant go
        // to quadraticPair and no root is Newton-refined. Otherwise non-real coefficients give
        // labelError and a negative discriminant gives null.
        boolean exact = FormulaParser.hasActiveChar();
        MathNode result = null;
        MathNode leading = Cell.car(expr);
        // A zero constant factors out x, so 0 is one root and the rest is solved as the linear c1
        // + c2 x.
        if (ComplexNumber.isZeroValue(leading)) {
            MathNode rest = Cell.cdr(expr);
            result = Cell.cons(ComplexNumber.zero, RootSolver.makeLinearRoot(Cell.copy(rest)));
        } else {
            MathNode mid = Cell.second(expr);
            MathNode last = Cell.third(expr);
            if (!ComplexNumber.isReal(last) || !ComplexNumber.isReal(mid) || !ComplexNumber.isReal(leading)) {
                if (exact) {
                    return RootSolver.quadraticPair(last, mid, leading);
                }
                return LabelKeys.labelError;
            }
            double a = ComplexNumber.getRealIfReal(leading);
            double b = ComplexNumber.getRealIfReal(mid);
            double c = ComplexNumber.getRealIfReal(last);
            // Example: x^2 - 3x + 2 is the list (2, -3, 1), so a = 2, b = -3, c = 1. The
            // discriminant is 9 - 8 = 1, and the roots are (3 - 1)/2 = 1 and (3 + 1)/2 = 2.
            double discriminant = b * b - 4.0 * c * a;
            // A discriminant that isZero accepts is treated as the double root -b/(2c), listed
            // twice as the same node.
            if (ComplexNumber.isZero(discriminant)) {
                MathNode twin = ComplexNumber.fromReal(-b / (2.0 * c));
                result = new Cell(twin, twin);
            } else {
                // A negative discriminant means no real roots, reported as null outside exact
                // mode.
                if (discriminant < 0.0) {
                    if (exact) {
                        return RootSolver.quadraticPair(last, mid, leading);
                    }
                    return null;
                }
                double sqrt = Math.sqrt(discriminant);
                result = new Cell(
                        ComplexNumber.fromReal((-b - sqrt) / (2.0 * c)),
                        ComplexNumber.fromReal((-b + sqrt) / (2.0 * c)));
            }
        }
        if (!exact) {
            result = RootSolver.newtonRefineAll(result, expr);
        }
        return result;
    }

    /**
     * Complex-arithmetic quadratic formula in which qa is the x^2 coefficient and qc the constant,
     * matching the (last, mid, leading) order its caller passes; the first root takes the minus
     * sign.
     */
    private static MathNode quadraticPair(MathNode qa, MathNode qb, MathNode qc) {
        MathNode discriminantRoot = ComplexNumber.sqrt(
                ComplexNumber.add(
                        ComplexNumber.multiply(qb, qb),
                        ComplexNumber.negate(
                                ComplexNumber.scale(4.0, ComplexNumber.multiply(qa, qc)))));
        MathNode negB = ComplexNumber.negate(qb);
        MathNode twoA = ComplexNumber.scale(2.0, qa);
        MathNode first = ComplexNumber.divide(
                ComplexNumber.add(negB, ComplexNumber.negate(discriminantRoot)), twoA);
        MathNode second = ComplexNumber.divide(
                ComplexNumber.add(negB, discriminantRoot), twoA);
        return new Cell(first, second);
    }

    // Cardano / trigonometric method on the depressed cubic
    private static MathNode solveCubic(MathNode expr) {
        MathNode poly = expr;
        MathNode result;
        // r is the constant term. When it is zero, the root 0 is split off and the remaining
        // quadratic is solved.
        double r = ComplexNumber.getRealIfReal(Cell.car(poly));
        if (ComplexNumber.isZero(r)) {
            MathNode rest = Cell.copy(Cell.cdr(poly));
            result = Cell.cons(ComplexNumber.zero, RootSolver.solveQuadratic(rest));
        } else {
            double r1 = ComplexNumber.getRealIfReal(Cell.second(poly));
            MathNode tail = Cell.afterSecond(poly);
            double r2 = ComplexNumber.getRealIfReal(Cell.car(tail));
            double r3 = ComplexNumber.getRealIfReal(Cell.second(tail));
            // d1 and d2 are p and q of the depressed t^3 + p t + q, with x = t - r2/(3 r3), and d3
            // = 4p^3 + 27q^2 selects the case. Example: x^3 - 6x^2 + 11x - 6 gives p = -1, q = 0
            // and d3 = -4, so three real roots follow (1, 2 and 3 for this cubic).
            double d1 = (3.0 * r3 * r1 - r2 * r2) / (3.0 * r3 * r3);
            double d2 = (2.0 * r2 * r2 * r2 + 27.0 * r3 * r3 * r - 9.0 * r3 * r2 * r1)
                    / (27.0 * r3 * r3 * r3);
            double d3 = 4.0 * d1 * d1 * d1 + 27.0 * d2 * d2;
            // d3 zero means a repeated root. If p is also zero all three roots coincide; otherwise
            // 3q/p is the single root and -3q/(2p) the double one, each shifted back.
            if (ComplexNumber.isZero(d3)) {
                if (ComplexNumber.isZero(d1)) {
                    MathNode triple = ComplexNumber
                            .fromReal(-ExprSimplifier.cubeRoot(d2) - r2 / (3.0 * r3));
                    result = new Cell(triple, triple, triple);
                } else {
                    double d4 = 3.0 * d2 / d1;
                    MathNode single = ComplexNumber.fromReal(d4 - r2 / (3.0 * r3));
                    MathNode twin = ComplexNumber
                            .fromReal(-d4 / 2.0 - r2 / (3.0 * r3));
                    result = new Cell(single, twin, twin);
                }
            } else if (d3 > 0.0) {
                // Positive d3 leaves one real root, the sum of two real cube roots, so the list
                // has a single element.
                double sqrt = Math.sqrt(d3 / 27.0);
                double d4 = ExprSimplifier.cubeRoot(-d2 / 2.0 + sqrt / 2.0)
                        + ExprSimplifier.cubeRoot(-d2 / 2.0 - sqrt / 2.0);
                result = new Cell(ComplexNumber.fromReal(d4 - r2 / (3.0 * r3)));
            } else {
                // Negative d3 gives three real roots. The angle comes from atan, corrected by the
                // sign of q, and q = 0 takes Math.PI / 2 directly so that no division by zero
                // happens.
                double sqrt = Math.sqrt(-d3 / 27.0);
                double d4 = 2.0 * Math.sqrt(-d1 / 3.0);
                double d5;
                if (d2 == 0.0) {
                    d5 = Math.PI / 2.0;
                } else if (d2 < 0.0) {
                    d5 = Math.atan(-sqrt / d2);
                } else {
                    d5 = Math.atan(-sqrt / d2) + Math.PI;
                }
                MathNode root1 = ComplexNumber.fromReal(d4 * Math.cos(d5 / 3.0) - r2 / (3.0 * r3));
                MathNode root2 = ComplexNumber
                        .fromReal(d4 * Math.cos(d5 / 3.0 + 2.0943951023931953) - r2 / (3.0 * r3));
                MathNode root3 = ComplexNumber
                        .fromReal(d4 * Math.cos(d5 / 3.0 + 4.1887902047863905) - r2 / (3.0 * r3));
                result = new Cell(root1, root2, root3);
            }
        }
        // Every root found, including the factored-out case, is refined with Newton steps on the
        // original list.
        return RootSolver.newtonRefineAll(result, expr);
    }

    // Ferrari's method via the resolvent cubic
    private static MathNode solveQuartic(MathNode expr) {
        MathNode poly = expr;
        MathNode result;
        // r is the constant term. When it is zero, the root 0 is split off and the remaining cubic
        // is solved.
        double r = ComplexNumber.getRealIfReal(Cell.car(poly));
        if (ComplexNumber.isZero(r)) {
            MathNode rest = Cell.copy(Cell.cdr(poly));
            result = Cell.cons(ComplexNumber.zero, RootSolver.solveCubic(rest));
        } else {
            // Dividing by the x^4 coefficient gives the monic x^4 + d4 x^3 + d3 x^2 + d2 x + d1.
            double lead = ComplexNumber.getRealIfReal(Cell.nth(poly, 4));
            double d1 = r / lead;
            double d2 = ComplexNumber.getRealIfReal(Cell.second(poly)) / lead;
            MathNode tail = Cell.afterSecond(poly);
            double d3 = ComplexNumber.getRealIfReal(Cell.car(tail)) / lead;
            double d4 = ComplexNumber.getRealIfReal(Cell.second(tail)) / lead;
            // With no odd-power terms, y^2 + d3 y + d1 = 0 is solved for y = x^2 and each
            // nonnegative y gives the roots plus and minus sqrt(y); negative y are skipped.
            // Example: x^4 - 5x^2 + 4 gives y = 1 and 4, so the roots are plus and minus 1 and 2.
            if (ComplexNumber.isZero(d4) && ComplexNumber.isZero(d2)) {
                if (!ComplexNumber.isZero(d3)) {
                    MathNode squares = RootSolver.solveQuadratic(new Cell(ComplexNumber.fromReal(d1),
                            ComplexNumber.fromReal(d3), ComplexNumber.one));
                    result = null;
                    MathNode cursor = squares;
                    while (cursor != null) {
                        double r2 = ComplexNumber.getRealIfReal(Cell.car(cursor));
                        cursor = Cell.cdr(cursor);
                        if (ComplexNumber.isZero(r2)) {
                            result = Cell.cons(ComplexNumber.zero,
                                    Cell.cons(ComplexNumber.zero, result));
                        } else {
                            if (r2 >= 0.0) {
                                double sqrt = Math.sqrt(r2);
                                result = Cell.cons(
                                        ComplexNumber.fromReal(-sqrt),
                                        Cell.cons(ComplexNumber.fromReal(sqrt), result));
                            }
                        }
                    }
                } else if (ComplexNumber.isZero(d1)) {
                    // With d3 also zero the equation is x^4 + d1 = 0. d1 zero gives 0 four times,
                    // d1 > 0 gives no real root, and d1 < 0 gives the pair plus and minus
                    // (-d1)^(1/4).
                    result = new Cell(ComplexNumber.zero, ComplexNumber.zero,
                            ComplexNumber.zero, ComplexNumber.zero);
                } else if (d1 > 0.0) {
                    result = null;
                } else {
                    double sqrt = Math.sqrt(Math.sqrt(-d1));
                    result = new Cell(ComplexNumber.fromReal(-sqrt),
                            ComplexNumber.fromReal(sqrt));
                }
            } else if (!ComplexNumber.isZero(d4 * d4 * d4 - 4.0 * d4 * d3 + 8.0 * d2)) {
                // The tested quantity is 8 times the linear coefficient of the depressed quartic.
                // When it is nonzero, the cubic 8y^3 - 4 d3 y^2 + (2 d4 d2 - 8 d1) y + (4 d3 d1 -
                // d1 d4^2 - d2^2), listed lowest first, is solved.
                MathNode resolvent = RootSolver.solveCubic(new Cell(
                        ComplexNumber.fromReal(4.0 * d3 * d1 - d1 * d4 * d4 - d2 * d2),
                        ComplexNumber.fromReal(2.0 * d4 * d2 - 8.0 * d1),
                        ComplexNumber.fromReal(-4.0 * d3),
                        ComplexNumber.fromReal(8.0)));
                // The cubic root that maximises 2y + d4^2/4 - d3 is kept, because that value must
                // be positive to take its square root and split the quartic into two real
                // quadratics.
                boolean first = true;
                double bestValue = 0.0;
                double bestRoot = 0.0;
                while (resolvent != null) {
                    double r2 = ComplexNumber.getRealIfReal(Cell.car(resolvent));
                    double d5 = 2.0 * r2 + d4 * d4 / 4.0 - d3;
                    if (first || d5 > bestValue) {
                        bestValue = d5;
                        bestRoot = r2;
                    }
                    first = false;
                    resolvent = Cell.cdr(resolvent);
                }
                // If even the best value is not positive, the branch reports no real roots as
                // null.
                if (bestValue > 0.0) {
                    double sqrt = Math.sqrt(bestValue);
                    result = Cell.concatInPlace(
                            RootSolver.solveQuadratic(new Cell(
                                    ComplexNumber.fromReal(bestRoot + (d4 * bestRoot - d2) / (2.0 * sqrt)),
                                    ComplexNumber.fromReal(d4 / 2.0 + sqrt),
                                    ComplexNumber.one)),
                            RootSolver.solveQuadratic(new Cell(
                                    ComplexNumber.fromReal(bestRoot - (d4 * bestRoot - d2) / (2.0 * sqrt)),
                                    ComplexNumber.fromReal(d4 / 2.0 - sqrt),
                                    ComplexNumber.one)));
                } else {
                    result = null;
                }
            } else {
                // Here the linear term of the depressed quartic is zero. Substituting x = t - d4/4
                // gives t^4 + d5 t^2 + shifted with no t or t^3 term, so the recursive call takes
                // the biquadratic branch and its roots are shifted back.
                double d5 = -3.0 * d4 * d4 / 8.0 + d3;
                MathNode shifted = ComplexNumber.fromReal(
                        -3.0 * d4 * d4 * d4 * d4 / 256.0 + d4 * d4 * d3 / 16.0
                                - d4 * d2 / 4.0 + d1);
                result = RootSolver.shiftRoots(-d4 / 4.0,
                        RootSolver.solveQuartic(new Cell(shifted, ComplexNumber.zero,
                                ComplexNumber.fromReal(d5),
                                ComplexNumber.zero, ComplexNumber.one)));
            }
        }
        // Roots are refined against the original list; in the recursive case they were already
        // refined once on the depressed polynomial.
        return RootSolver.newtonRefineAll(result, expr);
    }

    /**
     * Root of c0 + c1 x = 0 from the lowest-first list, -c0/c1, returned as a one-element list; a
     * zero constant gives 0 without dividing. Example: (6, 3) gives -2.
     */
    private static MathNode makeLinearRoot(MathNode expr) {
        MathNode lead = Cell.car(expr);
        MathNode result;
        if (ComplexNumber.isZeroValue(lead)) {
            result = ComplexNumber.zero;
        } else {
            result = ComplexNumber.divide(ComplexNumber.negate(lead), Cell.second(expr));
        }
        return new Cell(result);
    }

    /**
     * Starts from the last list element, the highest-power coefficient, paired with the sign from
     * isPositive. Then, for each root, it appends a Cell holding that root twice, followed by
     * fromSign(-1), fromSign(0) and fromSign(1).
     */
    private static MathNode buildSignedSum(MathNode last, MathNode roots) {
        last = Cell.lastElement(last);
        int sign = ComplexNumber.isPositive(last) ? 1 : -1;
        MathNode sum = new Cell(new Cell(last, null, MathUtils.fromSign(sign)));
        while (roots != null) {
            MathNode term = Cell.car(roots);
            sum = Cell.append2(sum, new Cell(term, term,
                    MathUtils.fromSign(-1), MathUtils.fromSign(0), MathUtils.fromSign(1)));
            roots = Cell.cdr(roots);
        }
        return sum;
    }

    /**
     * Two values match only when approachValue succeeds on both and the results are equal; a
     * failure on either side counts as a mismatch.
     */
    public static boolean sameRoots(EditorBlock block, MathNode left, MathNode right) {
        MathNode leftForm = ExprSimplifier.approachValue(block, left);
        MathNode rightForm = ExprSimplifier.approachValue(block, right);
        if (leftForm != LabelKeys.labelError && rightForm != LabelKeys.labelError) {
            return MathNode.areEqual(leftForm, rightForm);
        }
        return false;
    }
}
