package app.algebra.factor;

import app.calc.CalcResolver;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.Symbol;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.ComplexNumber;
import app.editor2.EditorBlock;

/**
 * Detects and produces algebraic factorizations: products of numbers,
 * prime factorization, canonical form of quadratics (completing the square),
 * and a² − b² difference of squares.
 */
public class FactorSolver {

    // ───────── helpers ─────────

    /**
     * Adds the pair {@code (lo, hi)} (sorted numerically) to {@code found} unless it is
     * already present.  Returns {@code true} when a new entry was added.
     */
    private static boolean addPairIfAbsent(int lo, int hi, MathNode[] found) {
        // Both orders are normalized to one key, so (6, 2) and (2, 6) count as the same pair.
        if (lo > hi) { int t = lo; lo = hi; hi = t; }
        Cell key = new Cell(lo, hi);
        if (Cell.findCell(key, found[0]) != null) return false;
        found[0] = Cell.append2(found[0], key);
        return true;
    }

    // ────────────────────────────────────────────────────────────────────────
    // applyFactorization
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Factors an integer operand.
     *
     * <p>Depending on which of the two operations is active:
     * <ul>
     *   <li>Pairs step: for each prime factor p of n, emits p and n/p, then p² and
     *       n/p², then products with the following primes; the latter ones are only
     *       kept when fewer than 6 of the first kind were found.
     *   <li>Prime-factorization step: the product of all prime powers of n.
     * </ul>
     */
    public static MathNode applyFactorization(EditorBlock editor, MathNode expr,
                                                    MathNode opLabel, MathNode operand) {
        MathNode pairsOp   = Symbol.ofEscaped("produit_deux_nombres");
        MathNode primesOp  = Symbol.ofEscaped("facteurs_premiers");
        boolean hasPairs  = CalcResolver.isActive(editor, pairsOp);
        boolean hasPrimes = CalcResolver.isActive(editor, primesOp);
        if (!hasPairs && !hasPrimes) return expr;

        // operand must evaluate to an integer > 1
        int n = MathUtils.isAtomic(operand);
        // The sentinel means the operand is not a plain integer.
        if (n == CachedNumber.sentinelD || n <= 1) return expr;

        MathNode primeFactors = NumberOps.primeFactorsOf(n);
        MathNode primeList    = primeFactors;

        MathNode factors      = null;
        MathNode opsHead      = null;
        MathNode firstPhase   = null;
        MathNode secondPhase  = null;
        int uniqueFactors = Cell.length(primeFactors);
        int maxExponent   = 1;
        // dedup: bucket holder used as mutable reference by addPairIfAbsent
        MathNode[] seen = new MathNode[1];

        // For n = 2 or 3 no pairs step runs, since both are prime.
        if (hasPairs && n > 3) {
            // ── Pairs section ──────────────────────────────────────────────
            MathNode q = primeFactors;
            while (q != null) {
                MathNode factor = Cell.car(q);
                int p = Cell.carInt(factor);    // base value
                int exp = Cell.secondInt(factor); // exponent

                maxExponent = Math.max(maxExponent, exp);

                // A prime n, with one factor of exponent 1, is skipped because its only pair would
                // include 1.
                if (uniqueFactors > 1 || exp > 1) {
                    int qq = n / p;
                    // Pairs are deduplicated across both phases, so order matters. For 12 = 2²·3,
                    // p = 2 gives (2, 6) and then p² gives (3, 4) in the second phase. When p = 3
                    // later yields (3, 4), it is not added to the first phase.
                    if (addPairIfAbsent(p, qq, seen)) {
                        MathNode commonFactor = MathLayoutBuilder.factorCommon(
                                MathUtils.numberFromInt(p), MathUtils.numberFromInt(qq));
                        firstPhase = Cell.append2(firstPhase,
                                new Cell(pairsOp, opLabel, commonFactor,
                                        LabelKeys.labelTrue, CachedNumber.sharedNodeF2));
                    }
                }

                // p² version: base p², cofactor n/p²
                if ((uniqueFactors > 1 && exp > 1) || exp > 3) {
                    int p2 = p * p;
                    int qq2 = n / p2;
                    if (addPairIfAbsent(p2, qq2, seen)) {
                        MathNode commonFactor = MathLayoutBuilder.factorCommon(
                                MathUtils.numberFromInt(p2), MathUtils.numberFromInt(qq2));
                        secondPhase = Cell.append2(secondPhase,
                                new Cell(pairsOp, opLabel, commonFactor,
                                        LabelKeys.labelTrue, CachedNumber.sharedNodeF2));
                    }
                }

                // Multi-factor combos with subsequent primes
                q = Cell.cdr(q);
                if (q != null) {
                    MathNode subQ = q;
                    while (subQ != null) {
                        MathNode factor2 = Cell.car(subQ);
                        int p2val = Cell.carInt(factor2);
                        int exp2   = Cell.secondInt(factor2);
                        // Both primes divide n and are distinct, so prod divides n. Both prod and
                        // qq3 stay at or below n.
                        int prod = p * p2val;
                        int qq3 = n / prod;
                        if (qq3 > 1 && addPairIfAbsent(prod, qq3, seen)) {
                            MathNode commonFactor = MathLayoutBuilder.factorCommon(
                                    MathUtils.numberFromInt(prod), MathUtils.numberFromInt(qq3));
                            secondPhase = Cell.append2(secondPhase,
                                    new Cell(pairsOp, opLabel, commonFactor,
                                            LabelKeys.labelTrue, CachedNumber.sharedNodeF2));
                        }
                        subQ = Cell.cdr(subQ);
                    }
                }
            }

            // Second-phase pairs are only kept when fewer than 6 first-phase pairs exist
            if (Cell.length(firstPhase) < 6) {
                // This appends in place to firstPhase.
                firstPhase = Cell.concatInPlace(firstPhase, secondPhase);
            }
            expr = Cell.concatInPlace(expr, firstPhase);
        }

        // ── Product-of-prime-factors section ─────────────────────────────
        if (hasPrimes) {
            boolean hasComplexFactor = false;
            MathNode primeValueList = null;
            for (MathNode q = primeList; q != null; q = Cell.cdr(q)) {
                MathNode factor = Cell.car(q);
                int p   = Cell.carInt(factor);
                int exp = Cell.secondInt(factor);

                MathUtils.numberFromInt(p);

                // A prime n has no factorization to show other than itself.
                if (uniqueFactors > 1 || exp > 1) {
                    MathNode prime = MathUtils.numberFromInt(p);
                    primeValueList = Cell.appendInt(primeValueList, p);
                    MathNode factorNode;
                    if (exp > 1) {
                        MathNode expNode = MathUtils.numberFromInt(exp);
                        factorNode = MathLayoutBuilder.joinWithSign(prime, expNode);
                        hasComplexFactor = true;
                    } else {
                        factorNode = prime;
                    }
                    factors = Cell.append2(factors, factorNode);
                    // Mirror factors with × separator
                    if (opsHead == null) {
                        // The first factor gets a null separator and each later factor gets ×, so
                        // opsHead stays as long as factors.
                        opsHead = new Cell(null);
                    } else {
                        opsHead = Cell.append2(opsHead, LabelKeys.labelCross);
                    }
                }
            }

            // Build the multiplication node of the prime powers
            MathNode multExpr = null;
            if (factors != null) {
                // A single prime power such as 8 = 2³ is shown alone, without a multiplication
                // node.
                if (Cell.length(factors) == 1) {
                    multExpr = Cell.car(factors);
                } else if (hasComplexFactor || Cell.length(primeValueList) != 2 ||
                        // a product of two primes already listed as a pair is not repeated
                        addPairIfAbsent(Cell.carInt(primeValueList), Cell.secondInt(primeValueList), seen)) {
                    multExpr = FormulaParser.build(LabelKeys.labelMultiply, opsHead, factors, operand.getText());
                }
            }

            if (multExpr != null) {
                expr = Cell.append2(expr, new Cell(primesOp, opLabel, multExpr,
                        LabelKeys.labelTrue, CachedNumber.sharedNodeE2));
            }
        }

        return expr;
    }

    // ────────────────────────────────────────────────────────────────────────
    // applyCanonicalForm
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Adds the canonical form {@code a(x + h)² + k} of a quadratic operand when it
     * differs from the operand and is equivalent to it.
     */
    public static MathNode applyCanonicalForm(EditorBlock editor, MathNode expr,
                                                    MathNode opLabel, MathNode operand) {
        MathNode canonical = computeQuadraticRoots(editor, operand);
        // A polynomial already in canonical form is not offered again.
        if (canonical == null || MathNode.areEqual(canonical, operand)) return expr;

        // Verify the canonical form is mathematically equivalent.
        if (ExprSimplifier2.areEquivalent(editor, canonical, operand)) {
            MathNode op = new Cell(Symbol.ofEscaped("forme_canonique"), opLabel, canonical, LabelKeys.labelTrue, CachedNumber.sharedNodeF2);
            expr = Cell.append2(expr, op);
        }
        return expr;
    }

    /**
     * Adds the factorization {@code (a − b)(a + b)} of an operand of the form
     * {@code a² − b²} when it differs from the operand and is equivalent to it.
     */
    public static MathNode applySquareDifference(EditorBlock editor, MathNode expr,
                                                 MathNode opLabel, MathNode operand) {
        MathNode factored = buildSquareDifferenceForm(editor, operand);
        if (factored != null && !MathNode.areEqual(factored, operand)
                && ExprSimplifier2.areEquivalent(editor, factored, operand)) {
            return Cell.append2(expr, new Cell(Symbol.ofEscaped("factorisation_a2_b2"), opLabel, factored,
                    LabelKeys.labelTrue, CachedNumber.sharedNodeF2));
        }
        return expr;
    }

    /**
     * Splits a polynomial of degree at most 3 in a single variable into
     * {@code (variable, c0, c1, c2, c3)}. Repeated terms of degree 1 to 3 are only
     * accepted with {@code mergeTerms}, repeated constants only with
     * {@code mergeConstants}. Returns {@code null} when the polynomial has another form.
     */
    public static MathNode collectCoefficients(EditorBlock editor, MathNode polynomial,
                                               boolean mergeTerms, boolean mergeConstants) {
        MathNode variable  = null;
        MathNode cubic     = null;
        MathNode quadratic = null;
        MathNode linear    = null;
        MathNode constant  = null;
        MathNode q;
        // A sum contributes its terms. Any other node is treated as a one-term list.
        if (polynomial.getLeft() == LabelKeys.labelPlus) {
            q = polynomial.getParent();
        } else {
            q = new Cell(polynomial);
        }
        for (; q != null; q = Cell.cdr(q)) {
            MathNode term = Rewriter.simplify(editor, Cell.car(q), null, false, 0);
            if (term == null) return null;
            MathNode termVariable = Cell.second(term);
            MathNode coefficient  = Cell.car(term);
            MathNode degree       = Cell.third(term);
            boolean isConstant = false;
            if (MathLayoutBuilder.isSeparator(degree)) {
                if (cubic != null && !mergeTerms) return null;
                cubic = Cell.append2(cubic, coefficient);
            } else if (MathLayoutBuilder.isMarker(degree)) {
                if (quadratic != null && !mergeTerms) return null;
                quadratic = Cell.append2(quadratic, coefficient);
            } else if (MathLayoutBuilder.isUnit(degree)) {
                if (linear != null && !mergeTerms) return null;
                linear = Cell.append2(linear, coefficient);
            } else {
                // Any degree other than 0 to 3 rejects the polynomial.
                if (!MathLayoutBuilder.isPlaceholder(degree)) return null;
                if (constant != null && !mergeConstants) return null;
                constant = Cell.append2(constant, coefficient);
                isConstant = true;
            }
            // All non-constant terms must use the same variable
            if (!isConstant) {
                if (variable == null) {
                    variable = termVariable;
                } else if (!MathNode.areEqual(variable, termVariable)) {
                    return null;
                }
            }
        }
        // A polynomial made only of constants has no variable and is rejected.
        if (variable == null) return null;
        String style = polynomial.getText();
        return new Cell(variable,
                MathLayoutBuilder.parseDefaultWidth(constant, style),
                MathLayoutBuilder.parseDefaultWidth(linear, style),
                MathLayoutBuilder.parseDefaultWidth(quadratic, style),
                MathLayoutBuilder.parseDefaultWidth(cubic, style));
    }

    /**
     * Builds {@code a(x + b/(2a))² + (c − a·(b/(2a))²)} for a quadratic
     * {@code ax² + bx + c} with non-zero {@code b} and {@code c}.
     */
    public static MathNode computeQuadraticRoots(EditorBlock editor, MathNode polynomial) {
        MathNode coefficients = collectCoefficients(editor, polynomial, false, false);
        if (coefficients == null) return null;
        String style = polynomial.getText();
        MathNode variable      = Cell.car(coefficients);
        MathNode rest          = Cell.cdr(coefficients);
        MathNode constantTerm  = Cell.car(rest);
        MathNode linearCoeff   = Cell.second(rest);
        MathNode leadingCoeff  = Cell.nth(rest, 2);
        // When isAccentMarker holds for the leading coefficient, every multiplication by it below
        // is skipped.
        boolean unitLeading = MathLayoutBuilder.isUnit(leadingCoeff);
        // The cubic coefficient must be zero, and b and c nonzero. For x² + 6x + 5, the shift is
        // 6/2 = 3, the offset is 3² = 9, and the result is (x + 3)² + (−9 + 5) = (x + 3)² − 4.
        if (MathLayoutBuilder.isPlaceholder(Cell.nth(rest, 3)) && !MathLayoutBuilder.isPlaceholder(linearCoeff)
                && !MathLayoutBuilder.isPlaceholder(constantTerm)) {
            // A zero leading coefficient leaves no quadratic to complete.
            if (ExprSimplifier2.multiplyTerms(editor, leadingCoeff) == 0) return null;
            MathNode twiceLeading = MathLayoutBuilder.makeOpaqueNode(style);
            if (!unitLeading) {
                twiceLeading = ExprSimplifier2.addSums(editor, ExprCombiner.subtract(editor, twiceLeading, leadingCoeff));
            }
            MathNode shift = ExprSimplifier2.addSums(editor, MathLayoutBuilder.makeQuotient(linearCoeff, twiceLeading));
            MathNode square = MathLayoutBuilder.containsNodeWithin(MathLayoutBuilder.pickOperand(variable, shift), 2);
            if (!unitLeading) {
                square = ExprSimplifier2.addSums(editor, ExprCombiner.subtract(editor, leadingCoeff, square));
            }
            Cell terms = new Cell(square);
            // The shift is wrapped before squaring, then negated when added to the constant.
            MathNode offset = MathLayoutBuilder.containsNodeWithin(Negator.wrapFenced(shift), 2);
            if (!unitLeading) {
                offset = ExprSimplifier2.addSums(editor, ExprCombiner.subtract(editor, leadingCoeff, offset));
            }
            return MathLayoutBuilder.parseDefaultWidth(Cell.append2(terms,
                    ExprSimplifier2.addSums(editor, MathLayoutBuilder.pickOperand(Negator.normalizeOperand(offset), constantTerm))), style);
        }
        return null;
    }

    /**
     * Returns the sign a quadratic keeps for every value of its variable
     * (negative discriminant), or 0 when it can change sign or cannot be evaluated.
     */
    public static int constantSign(EditorBlock editor, MathNode polynomial) {
        MathNode coefficients = collectCoefficients(editor, polynomial, true, true);
        // Element 4 is the cubic coefficient, which must be zero.
        if (coefficients != null && MathLayoutBuilder.isPlaceholder(Cell.nth(coefficients, 4))) {
            MathNode rest = Cell.cdr(coefficients);
            double c = ComplexNumber.getRealIfReal(ExprSimplifier2.simplifyBinary(editor, null, Cell.car(rest), -1, false));
            double b = ComplexNumber.getRealIfReal(ExprSimplifier2.simplifyBinary(editor, null, Cell.second(rest), -1, false));
            double a = ComplexNumber.getRealIfReal(ExprSimplifier2.simplifyBinary(editor, null, Cell.third(rest), -1, false));
            // A near-zero a makes the polynomial linear, and a linear polynomial changes sign.
            if (ComplexNumber.isZero(a)) return 0;
            double discriminant = b * b - 4.0 * a * c;
            // Only a strictly negative discriminant qualifies. A zero discriminant means the
            // quadratic touches zero, and NaN means evaluation failed; both return 0. For x² + x +
            // 1, 1 − 4 = −3, so the sign is that of a, namely 1.
            if (!Double.isNaN(discriminant) && !(discriminant > 0.0) && !ComplexNumber.isZero(discriminant)) {
                if (a < 0.0) return -1;
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns the common sign of a sum of even powers plus constants when every
     * term has that sign, else 0. With {@code squaresOnly} only squares are accepted.
     */
    public static int evenPowerSumSign(EditorBlock editor, MathNode expr, boolean squaresOnly) {
        // 2 marks that no power term has been seen yet
        int sign = 2;
        if (expr.getLeft() != LabelKeys.labelPlus) return 0;
        MathNode q = expr.getParent();
        MathNode constants = null;
        for (; q != null; q = Cell.cdr(q)) {
            MathNode term = Cell.car(q);
            if (FormulaParser.isEstimatedConstant(term, null)) {
                constants = Cell.append2(constants, term);
            } else {
                MathNode powerTerm = ProductSimplifier.simplifyPowerTerm(editor, term, 2, false);
                if (powerTerm == null) return 0;
                int termSign = ExprSimplifier2.multiplyTerms(editor, Cell.car(powerTerm));
                if (termSign == 0) return 0;
                int deg = MathUtils.isAtomic(Cell.third(powerTerm));
                // A negative value means the degree is not a readable integer. Odd degrees can
                // take either sign.
                if (deg < 0 || deg % 2 == 1) return 0;
                if (squaresOnly && deg > 2) return 0;
                if (sign == 2) {
                    sign = termSign;
                } else if (sign != termSign) {
                    return 0;
                }
            }
        }
        // A nonzero result needs at least one power term and at least one constant of the same
        // sign. For x² + 1 both are positive, giving 1.
        if (sign != 2 && constants != null) {
            if (ExprSimplifier2.multiplyTerms(editor, MathLayoutBuilder.parseDefaultWidth(constants, "")) == sign) {
                return sign;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Factors a sum of one positive and one negative even power (or constant)
     * {@code a² − b²} into {@code (a − b)(a + b)}.
     */
    public static MathNode buildSquareDifferenceForm(EditorBlock editor, MathNode expr) {
        if (expr.getLeft() != LabelKeys.labelPlus) return null;
        MathNode q = expr.getParent();
        MathNode firstSquare  = null;
        MathNode secondSquare = null;
        MathNode constants    = null;
        int signA = 0;
        int signB = 0;

        while (q != null) {
            MathNode terms = Cell.car(q);
            if (FormulaParser.isEstimatedConstant(terms, null)) {
                constants = Cell.append2(constants, terms);
            } else {
                MathNode sub = ProductSimplifier.simplifyPowerTerm(editor, terms, 2, false);
                if (sub == null) return null;
                int sign = ExprSimplifier2.multiplyTerms(editor, Cell.car(sub));
                if (sign == 0) return null;
                int deg = MathUtils.isAtomic(Cell.third(sub));
                if (deg < 0 || deg % 2 == 1) return null;
                if (firstSquare == null) {
                    firstSquare = sub;
                    signA = sign;
                } else {
                    // More than two power terms cannot form a difference of two squares.
                    if (secondSquare != null) return null;
                    secondSquare = sub;
                    signB = sign;
                }
            }
            q = Cell.cdr(q);
        }

        if (firstSquare == null) return null;
        MathNode evaluatedConstants = null;
        // Either one power term plus constants, or two power terms with no constants, is accepted.
        // Two power terms together with constants give null below.
        if (secondSquare == null || constants == null) {

            if (constants != null) {
                evaluatedConstants = MathLayoutBuilder.parseDefaultWidth(constants, "");
                int k = ExprSimplifier2.multiplyTerms(editor, evaluatedConstants);
                if (k == 0) return null;
                // The constants become the second square, with their sign kept in signB.
                secondSquare = ProductSimplifier.simplifyPowerTerm(editor, evaluatedConstants, 2, false);
                if (secondSquare == null) return null;
                signB = k;
            }

            // Must be a DIFFERENCE (different signs)
            if (signA == signB) return null;
            // This swap puts the positive term first. For x² − 9 this gives rootA = x and rootB =
            // 3, so the result is (x − 3)(x + 3).
            if (signA == -1) {
                MathNode tmp = firstSquare; firstSquare = secondSquare; secondSquare = tmp;
            }

            // Build (a_expr − b_expr)(a_expr + b_expr)
            MathNode rootA = rootExpression(editor, firstSquare, false);
            if (rootA == null) return null;
            // The second term's coefficient is negative here, so it is negated before its root is
            // taken.
            MathNode rootB = rootExpression(editor, secondSquare, true);
            if (rootB == null) return null;

            // The first factor uses the negated rootB (a − b) and the second uses rootB as is (a +
            // b).
            return MathLayoutBuilder.factorCommon(
                    MathLayoutBuilder.parseDefaultWidth(new Cell(rootA, Negator.normalizeOperand(rootB)), expr.getText()),
                    MathLayoutBuilder.parseDefaultWidth(new Cell(rootA, rootB), expr.getText()));
        }
        return null;
    }

    /**
     * Builds the square root of an even power term; returns {@code null} unless its
     * (optionally negated) coefficient is positive.
     */
    public static MathNode rootExpression(EditorBlock editor, MathNode sign, boolean negate) {
        MathNode expr = Cell.car(sign);
        MathNode root = null;
        if (negate) expr = Negator.normalizeSum(expr);
        // The root exists only when the coefficient, negated if asked, is positive.
        if (ExprSimplifier2.multiplyTerms(editor, expr) != 1) return null;
        MathNode simplified = ExprSimplifier2.simplifyWithFlag(editor, expr, 8, false);
        // Build √(simplified)
        if (NumberOps.isNumber(simplified)) {
            MathNode numeric = NumberOps.toRationalNode(editor, simplified);
            // When numeric evaluation fails, the code falls back to a symbolic root node below.
            if (numeric != LabelKeys.labelError) {
                root = FormulaSimplifier.simplifyWith(numeric, false);
            }
        }
        if (root == null) {
            root = FormulaParser.build(LabelKeys.labelRoot, null, new Cell(expr),
                    expr.getText());
        }
        // If degree > 2, raise the base to half the degree
        int deg = MathUtils.isAtomic(Cell.third(sign));
        if (deg < 0 || deg % 2 == 1) return null;
        MathNode base = Cell.second(sign);
        // A degree of 0 means a pure constant, so only the root of the coefficient is returned.
        if (FormulaParser.isWrapper(base) || deg == 0) return root;
        MathNode sqrtBase = base;
        // The base is combined with half the degree, so x⁴ yields x².
        if (deg > 2) {
            sqrtBase = Simplifier.multiplyTerms(editor, sqrtBase, MathUtils.numberFromInt(deg / 2), true);
        }
        // When isAccentMarker holds for the root, the root is not prefixed to the base.
        if (!MathLayoutBuilder.isUnit(root)) {
            sqrtBase = MathLayoutBuilder.concatFirst(root, sqrtBase);
        }
        return sqrtBase;
    }
}
