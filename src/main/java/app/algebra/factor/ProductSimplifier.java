/*
 * Splits an expression tree into a cell list of leading part, scalar part and variable part, with
 * an optional fourth marker, and merges or rebuilds such lists. simplifyRecursive walks the tree:
 * constant leaves, powers whose exponent passes linearf, divisions, multiplication chains and
 * minus wrappers each have a branch, and division sides are merged through addTerms.
 * normalizeFraction turns a triple back into an expression by combining the leading part with the
 * scalar raised to the variable part. multiplyFactors, multiplyWithHint and addTerms merge two
 * triples, and combineWithSimplify decomposes two operands first, then hands them to combineSum or
 * combineFractions. Preferences.exactMode is read as shared static state, and precision comes from
 * CalcResolver.getSize unless a caller supplies it.
 */
package app.algebra.factor;

import app.calc.CalcResolver;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.StyleCodes;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;

/**
 * Builds and combines term triples for products, quotients and sums.
 * 
 * A triple holds a leading part, a scalar part and a variable part,
 * optionally followed by a marker.
 */
public class ProductSimplifier {

    /**
     * Decompose an expression into a term triple.
     * 
     * The precision is capped at 8 unless explicitMode is set.
     */
    public static MathNode simplifyMultiplication(EditorBlock editor, MathNode expr, boolean explicitMode) {
        // Precision is the editor size, capped at 8 outside explicit mode; for example, a size of
        // 12 becomes 8, while a size of 5 stays 5.
        int precision = CalcResolver.getSize(editor);
        if (!explicitMode) precision = Math.min(precision, 8);
        // The 2 becomes remainingLimits, so two nested levels of division are split; nonStrictDiv
        // comes from Preferences.exactMode.
        return simplifyTerms(editor, expr, null, 2,
                Preferences.exactMode, precision, explicitMode, false);
    }

    /**
     * Decompose an expression into a term triple, using factor as the
     * reference for constant detection.
     */
    public static MathNode simplifyMultiplicationWithFactor(EditorBlock editor, MathNode expr, MathNode factor,
                                                              boolean explicitMode) {
        int precision = CalcResolver.getSize(editor);
        if (!explicitMode) precision = Math.min(precision, 8);
        // Same as simplifyMultiplication, except factor is passed on as refNode, which the
        // root-level constant test isEstimatedConstant compares against.
        return simplifyTerms(editor, expr, factor, 2,
                Preferences.exactMode, precision, explicitMode, false);
    }

    /**
     * Decompose a term in a single pass.
     * 
     * Returns null if the expression has mismatched wrappers.
     */
    public static MathNode simplifyPowerTerm(EditorBlock editor, MathNode expr, int primeA, boolean primeB) {
        // Input with mismatched slots is rejected before any work, giving null.
        if (FormulaParser.countMismatchedSlots(expr, 2) > 0) return null;
        int precision = CalcResolver.getSize(editor);
        if (!primeB) precision = Math.min(precision, 8);
        // Goes straight to simplifyRecursive, so neither the wrapper retry nor the placeholder
        // check of simplifyTerms runs; primeA is the division limit, and primeB both lifts the
        // precision cap and acts as explicitMode.
        return simplifyRecursive(editor, expr, null, true, primeA, false, precision, primeB, false);
    }

    /**
     * Decompose with explicit settings (no factor).
     */
    public static MathNode simplifyWithLimit(EditorBlock editor, MathNode expr, boolean primeA, int primeB, boolean primeC) {
        // Arguments map as follows: primeA becomes nonStrictDiv, primeB becomes precision
        // (uncapped here) and primeC becomes explicitMode.
        return simplifyTerms(editor, expr, null, 2, primeA, primeB, primeC, false);
    }

    /**
     * Full term decomposition.
     * 
     * Retries the leading part with the non-root rules when the scalar part is a wrapper,
     * and returns a blank triple when the leading part is a placeholder.
     */
    public static MathNode simplifyTerms(EditorBlock editor, MathNode expr, MathNode factor,
                                          int primeA, boolean primeB, int primeC,
                                          boolean primeD, boolean primeE) {
        if (FormulaParser.countMismatchedSlots(expr, 2) > 0) return null;
        MathNode decomposed = simplifyRecursive(editor, expr, factor, true, primeA, primeB, primeC, primeD, primeE);
        if (decomposed == null) return null;

        // When the scalar part is a wrapper, only the leading part is decomposed again with
        // rootCall false, so the leaf test switches to linearf or isStrictLinear; a non-null
        // result replaces the whole triple, dropping the original scalar and variable parts.
        if (FormulaParser.isWrapper(Cell.second(decomposed))) {
            MathNode refined = simplifyRecursive(editor, Cell.car(decomposed), factor, false,
                    primeA, primeB, primeC, primeD, primeE);
            if (refined != null) decomposed = refined;
        }
        // A placeholder leading part yields a blank/empty/blank triple built from the input
        // expression, and normalizeFraction later reduces such a triple to its leading part.
        return MathLayoutBuilder.isPlaceholder(Cell.car(decomposed))
                ? new Cell(MathLayoutBuilder.makeBlank(expr), FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(expr))
                : decomposed;
    }

    /**
     * Recursive term decomposition.
     * 
     * Returns a (leading, scalar, variable) triple or null.
     */
    private static MathNode simplifyRecursive(EditorBlock editor, MathNode node, MathNode refNode,
                                               boolean rootCall, int remainingLimits,
                                               boolean nonStrictDiv, int precision, boolean explicitMode,
                                               boolean prudentHeuristic) {
        // Limit wrappers are stripped first, so every test below sees the bare node.
        MathNode cleaned = FormulaParser.unwrapLimitNode(node);

        // Leaf: directly estimated as a simple numeric/polynomial factor
        if (rootCall && FormulaParser.isEstimatedConstant(cleaned, refNode)
                || !rootCall && (FormulaParser.linearf(cleaned)
                        || (precision >= 6 && FormulaParser.isStrictLinear(cleaned)))) {
            // The && binds tighter than ||: at root level the leaf test is isEstimatedConstant
            // against refNode, and below root it is linearf, or isStrictLinear only when precision
            // is at least 6. The leaf becomes the leading part, and an error label from
            // simplification turns into null.
            MathNode reduced = ExprSimplifier2.simplifyTop(editor, cleaned, precision);
            return reduced == LabelKeys.labelError ? null
                    : new Cell(reduced, FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(cleaned));
        }

        // Both children are unwrapped once here and shared by the power and division branches
        // below.
        MathNode op = FormulaParser.unwrapLimitNode(FormulaParser.getFirstChild(cleaned));
        MathNode sub = FormulaParser.unwrapLimitNode(FormulaParser.getSecondChild(cleaned));

        // Power with a linear-fraction exponent: keep base and exponent as they are
        if (cleaned.getLeft() == LabelKeys.labelPower && FormulaParser.linearf(sub)) {
            // In prudent mode an exponent whose isAtomic degree is 0 or 1 makes the whole
            // decomposition give up, and callers see null.
            if (prudentHeuristic) {
                int deg = MathLayoutBuilder.isAtomic(sub);
                if (deg == 0 || deg == 1) return null;
            }
            // The triple is the text of the node, the base and the exponent; a minus-headed
            // exponent also gets labelMinus as the fourth marker, which later disables sign
            // stripping in normalizeFraction.
            MathNode base = new Cell(MathLayoutBuilder.makeTextOf(cleaned), op, sub);
            return sub.getLeft() == LabelKeys.labelMinus
                    ? Cell.append2(base, LabelKeys.labelMinus)
                    : base;
        }

        // Division: recurse into both sides with one limit less
        if (cleaned.getLeft() == LabelKeys.labelDivide && remainingLimits > 0) {
            // Each side is decomposed with one limit less and nonStrictDiv false; with
            // remainingLimits 2, a/(b/c) splits twice, but a third nested division gets 0 and
            // falls through to the later branches.
            MathNode numSide = simplifyRecursive(editor, op, refNode, rootCall,
                    remainingLimits - 1, false, precision, explicitMode, prudentHeuristic);
            MathNode denSide = simplifyRecursive(editor, sub, refNode, rootCall,
                    remainingLimits - 1, false, precision, explicitMode, prudentHeuristic);
            // The two side triples are merged by addTerms, whose leading part is the sum of both
            // sides' leading parts.
            return addTerms(editor, numSide, denSide, nonStrictDiv, precision, explicitMode);
        }

        // Multiplication chain: the main handler
        if (cleaned.getLeft() == LabelKeys.labelMultiply) {
            // Walks the product's operand list, decomposing each operand and collecting its pieces
            // into the accumulators below.
            MathNode multChain = FormulaParser.filterByType(LabelKeys.labelMultiply, cleaned.getParent());
            MathNode neutralAccum = null;
            MathNode fractAccum = null;
            MathNode identAccum = null;
            MathNode lastOp2 = null;
            boolean hasNeg = false;

            while (multChain != null) {
                MathNode factor = Cell.car(multChain);

                // In prudent mode, give up on neutral factors
                if (prudentHeuristic && MathLayoutBuilder.isUnit(factor)) return null;

                MathNode part = FormulaParser.unwrapLimitNode(factor);
                MathNode triple = simplifyRecursive(editor, part, refNode, rootCall,
                        remainingLimits, nonStrictDiv, precision, explicitMode, prudentHeuristic);
                // If one operand cannot be decomposed, the whole product fails.
                if (triple == null) return null;

                // Accumulate non-neutral leading parts
                MathNode neutral = Cell.car(triple);
                // Unit leading parts are skipped, so a chain of all-unit leading parts leaves
                // neutralAccum null.
                if (!MathLayoutBuilder.isUnit(neutral))
                    neutralAccum = Cell.append2(neutralAccum, neutral);

                // Accumulate scalar parts (with signs)
                MathNode scalarPart = Cell.second(triple);
                MathNode varPart = Cell.third(triple);
                // A scalar is collected only if it is non-neutral and its signed form is not a
                // unit; identAccum and lastOp2 remember the last one collected, and they are used
                // only when exactly one was collected.
                if (!FormulaParser.isNullOrNeutral(scalarPart)) {
                    MathNode signedScalar = MathLayoutBuilder.joinWithSign(scalarPart, varPart);
                    if (!MathLayoutBuilder.isUnit(signedScalar)) {
                        fractAccum = Cell.append2(fractAccum, signedScalar);
                        identAccum = scalarPart;
                        lastOp2 = varPart;
                    }
                }

                // Remember whether the last triple carries a marker
                hasNeg = Cell.nth(triple, 3) != null;
                multChain = Cell.cdr(multChain);
            }

            // Build the leading product
            MathNode neutralProduct = neutralAccum == null
                    ? MathLayoutBuilder.makeTextOf(cleaned)
                    : Cell.length(neutralAccum) == 1
                            ? Cell.car(neutralAccum)
                            : FormulaParser.build(LabelKeys.labelMultiply, null, neutralAccum,
                                    StyleCodes.getFullFormat(cleaned));
            // The leading product is the node's text when nothing was collected, the single part
            // when there is one, or a new product carrying the node's format; it is then
            // simplified at the given precision.
            MathNode simplifiedNeutral = ExprSimplifier2.simplifyTop(editor, neutralProduct, precision);

            // Build the result triple
            MathNode denominatorPart;
            // Three cases follow: a placeholder or no scalars gives an empty scalar with a blank
            // variable part; one scalar reuses that operand's scalar and variable part; several
            // are multiplied together as signed scalars, with the node's text as variable part.
            if (MathLayoutBuilder.isPlaceholder(simplifiedNeutral) || fractAccum == null) {
                denominatorPart = new Cell(simplifiedNeutral, FormulaParser.emptyNode(),
                        MathLayoutBuilder.makeBlank(cleaned));
            } else if (Cell.length(fractAccum) == 1) {
                denominatorPart = new Cell(simplifiedNeutral, identAccum, lastOp2);
            } else {
                MathNode divDenom = FormulaParser.build(LabelKeys.labelMultiply, null, fractAccum,
                        StyleCodes.getFullFormat(cleaned));
                denominatorPart = new Cell(simplifiedNeutral, divDenom, MathLayoutBuilder.makeTextOf(cleaned));
            }
            return hasNeg ? Cell.append2(denominatorPart, LabelKeys.labelMinus) : denominatorPart;
        }

        // Negation wrapper
        if (cleaned.getLeft() == LabelKeys.labelMinus) {
            // Decomposes the operand of the minus; only the leading part is normalized by Negator,
            // while scalar, variable and marker pass through unchanged.
            MathNode inner = simplifyRecursive(editor, FormulaParser.getFirstChild(cleaned), refNode,
                    rootCall, remainingLimits, nonStrictDiv, precision, explicitMode, prudentHeuristic);
            if (inner == null) return null;
            return Cell.cons(Negator.normalizeOperand(Cell.car(inner)), Cell.cdr(inner));
        }

        // Atom: return as-is
        return new Cell(MathLayoutBuilder.makeTextOf(cleaned), cleaned, MathLayoutBuilder.makeTextOf(cleaned));
    }

    /**
     * Rebuild an expression from a term triple.
     */
    public static MathNode simplifyProduct(EditorBlock ctx, MathNode expr) {
        // The global exactMode preference stands in for explicitMode.
        return normalizeFraction(ctx, expr, Preferences.exactMode);
    }

    /**
     * Rebuild an expression from a term triple.
     * 
     * Combines the leading part with the scalar part raised to the variable part.
     */
    public static MathNode normalizeFraction(EditorBlock ctx, MathNode triple, boolean explicitMode) {
        // Null passes through, so a failed merge in a combiner reaches its caller as null.
        if (triple == null) return null;

        MathNode neutral = Cell.car(triple);
        MathNode scalar = Cell.second(triple);
        MathNode remainder = Cell.third(triple);
        MathNode trailing = Cell.nth(triple, 3);

        // Both placeholders give an undefined node, while a neutral scalar or a placeholder
        // variable part gives the leading part alone.
        if (MathLayoutBuilder.isPlaceholder(scalar) && MathLayoutBuilder.isPlaceholder(remainder))
            return MathUtils.undefinedNode("");
        if (FormulaParser.isNullOrNeutral(scalar) || MathLayoutBuilder.isPlaceholder(remainder))
            return neutral;

        boolean neutralNeg = false;
        boolean intermediatesNeg = false;

        // A minus on the leading part is stripped here and reapplied to the whole result at the
        // end.
        if (neutral.getLeft() == LabelKeys.labelMinus) {
            neutralNeg = true;
            neutral = FormulaParser.getFirstChild(neutral);
        }
        // A minus on the variable part is stripped only when no marker is present, and it flips
        // the subtraction below into an addition.
        if (remainder.getLeft() == LabelKeys.labelMinus && trailing == null) {
            intermediatesNeg = true;
            remainder = FormulaParser.getFirstChild(remainder);
        }

        // A unit variable part leaves the scalar bare; otherwise the scalar is raised to it, using
        // the leading part's base style code.
        MathNode fractionTerm = MathLayoutBuilder.isUnit(remainder)
                ? scalar
                : FormulaParser.build(LabelKeys.labelPower, null, new Cell(scalar, remainder),
                        StyleCodes.getBaseCode(neutral));

        // With leading part a, scalar x and variable part 2, the result is a − x^2; with variable
        // part −2 and no marker it is a + x^2; with leading part −a it is −(a − x^2).
        MathNode result = intermediatesNeg
                ? ExprCombiner.add(ctx, neutral, fractionTerm)
                : ExprCombiner.subtract(ctx, neutral, fractionTerm);
        return neutralNeg ? Negator.minusOf(result) : result;
    }

    /**
     * Check if two term triples have the same skeleton (compatible for addition).
     */
    private static boolean haveSameShape(MathNode tripleA, MathNode tripleB) {
        // In exact mode every pair counts as matching; otherwise the variable parts need the same
        // head label, and the markers must be equal and either absent or labelMinus, so two
        // labelMixed markers do not match.
        if (Preferences.exactMode) return true;
        MathNode prefix1 = Cell.nth(tripleA, 3);
        MathNode prefix2 = Cell.nth(tripleB, 3);
        MathNode skeleton1 = Cell.third(tripleA);
        MathNode skeleton2 = Cell.third(tripleB);
        return skeleton1.getLeft() == skeleton2.getLeft()
                && (prefix1 == null || prefix1 == LabelKeys.labelMinus)
                && prefix2 == prefix1;
    }

    /**
     * Determine the shared marker of two term triples, or the mixed label if they differ.
     */
    private static MathNode commonDenominator(MathNode tripleA, MathNode tripleB) {
        MathNode prefixA = Cell.nth(tripleA, 3);
        MathNode prefixB = Cell.nth(tripleB, 3);
        // Equal markers, including two absent ones, are kept; any difference gives labelMixed.
        return prefixA == prefixB ? prefixA : LabelKeys.labelMixed;
    }

    /**
     * Sum the leading parts of two triples whose scalar and variable parts match.
     */
    public static MathNode multiplyFactors(EditorBlock editor, MathNode tripleA, MathNode tripleB,
                                            int depth, boolean checkAdd, int[] outFlags) {
        // Fails on null input or a shape mismatch before looking at any parts.
        if (tripleA == null || tripleB == null || !haveSameShape(tripleA, tripleB)) return null;

        MathNode scalarA = Cell.second(tripleA);
        MathNode scalarB = Cell.second(tripleB);
        MathNode firstA = Cell.car(tripleA);
        MathNode firstB = Cell.car(tripleB);

        boolean neutralA = FormulaParser.isNullOrNeutral(scalarA);
        boolean neutralB = FormulaParser.isNullOrNeutral(scalarB);
        // Merging needs either both scalars neutral, or scalarA a pure number implying scalarB; in
        // addition, A's variable part must imply B's.
        if (!((neutralA && neutralB)
                || (FormulaParser.isPureNumber(scalarA) && FormulaSimplifier.implies(scalarA, scalarB)))
                || !FormulaSimplifier.implies(Cell.third(tripleA), Cell.third(tripleB))) return null;

        // Build list of summands
        MathNode operandList1 = firstA.getLeft() == LabelKeys.labelPlus
                ? firstA.getParent() : new Cell(firstA);
        // The leading parts are flattened into one operand list, where a plus node contributes its
        // operands and any other node counts as one summand.
        MathNode operandList2 = firstB.getLeft() == LabelKeys.labelPlus
                ? Cell.concatCopies(operandList1, firstB.getParent())
                : Cell.append2(operandList1, firstB);

        MathNode sum = FormulaParser.build(LabelKeys.labelPlus, null, operandList2, "");
        // The sum is built with an empty format and simplified at the given depth.
        MathNode result = ExprSimplifier2.simplifyTop(editor, sum, depth);

        // Cost is counted on the unsimplified sum, and only when an outFlags array is given.
        if (outFlags != null) CostCounter.countCost(editor, sum, true, outFlags);

        // With checkAdd and both scalars neutral, the merge is refused when the sum implies its
        // simplified result.
        if (checkAdd && neutralA && neutralB && FormulaSimplifier.implies(sum, result))
            return null;

        // The merged triple keeps A's scalar and variable part and takes the common marker of both
        // inputs.
        return new Cell(result, scalarA, Cell.third(tripleA), commonDenominator(tripleA, tripleB));
    }

    /**
     * Extract a constant factor from a product triple.
     * If the second component (scalar) is non-neutral and estimated constant,
     * merge it into the first component.
     */
    private static MathNode extractConstant(MathNode triple) {
        MathNode numerator = Cell.car(triple);
        MathNode candidate = Cell.second(triple);
        MathNode varPart = Cell.third(triple);

        // A constant, non-neutral scalar is folded, with its sign, into the leading part via
        // concatLast; the returned three-cell triple has an empty scalar and an ident variable
        // part, and any marker is dropped.
        if (!FormulaParser.isNullOrNeutral(candidate) && FormulaParser.isEstimatedConstant(candidate, null)
                && !MathLayoutBuilder.isPlaceholder(varPart)) {
            MathNode signedCandidate = MathLayoutBuilder.joinWithSign(candidate, varPart);
            return new Cell(MathLayoutBuilder.concatLast(numerator, signedCandidate),
                    FormulaParser.emptyNode(), MathLayoutBuilder.makeIdentNode(""));
        }
        return triple;
    }

    /**
     * Multiply the leading parts of two triples; outHint receives the applied rule key.
     */
    public static MathNode multiplyWithHint(EditorBlock editor, MathNode tripleA, MathNode tripleB,
                                             int depth, boolean checkAdd, boolean strictFlag,
                                             boolean hintMode, String[] outHint) {
        MathNode a = extractConstant(tripleA);
        MathNode b = extractConstant(tripleB);
        // Both triples are normalized first, so folded constants are compared as leading parts
        // instead of scalars.
        if (a == null || b == null || !haveSameShape(a, b)) return null;

        MathNode scalarA = Cell.second(a);
        MathNode scalarB = Cell.second(b);
        boolean neutralA = FormulaParser.isNullOrNeutral(scalarA);
        boolean neutralB = FormulaParser.isNullOrNeutral(scalarB);

        // The default rule key is overwritten only in the like-factors branch.
        if (outHint != null) outHint[0] = "multiplication_nombres";

        MathNode chosenScalar;
        // Scalar choice: both neutral keep A's; a single non-neutral side is kept, though in hint
        // mode only if Rewriter.canSimplify accepts it; two non-neutral scalars need a pure-number
        // scalarA that implies scalarB; anything else fails.
        if (neutralA && neutralB) {
            chosenScalar = scalarA;
        } else if (neutralA && (!hintMode || Rewriter.canSimplify(editor, scalarB))) {
            chosenScalar = scalarB;
        } else if (neutralB && (!hintMode || Rewriter.canSimplify(editor, scalarA))) {
            chosenScalar = scalarA;
        } else if (FormulaParser.isPureNumber(scalarA) && FormulaSimplifier.implies(scalarA, scalarB)) {
            chosenScalar = scalarA;
            if (outHint != null) outHint[0] = "multiplication_facteurs_semblables";
        } else {
            return null;
        }

        // Combine the variable parts
        MathNode mergedDenom = MathLayoutBuilder.liftScripts(Cell.third(a), Cell.third(b));
        // The variable parts are merged by liftScripts and simplified at fixed depth 6, and a
        // placeholder result empties the chosen scalar.
        MathNode simplifiedDenom = ExprSimplifier2.simplifyTop(editor, mergedDenom, 6);
        if (MathLayoutBuilder.isPlaceholder(simplifiedDenom)) chosenScalar = FormulaParser.emptyNode();

        // In strict mode, leading parts of different nonzero signKind are rejected first, for
        // example a simple ratio paired with a root.
        MathNode numA = Cell.car(a);
        MathNode numB = Cell.car(b);

        // Sign conflict check
        if (strictFlag && hasConflictingSigns(numA, numB)) return null;
        // With strict mode, checkAdd and both scalars neutral, a nonzero-kind factor paired with a
        // division whose numerator is a unit is also refused.
        if (strictFlag && checkAdd && neutralA && neutralB) {
            if ((signKind(numA) > 0 && numB.getLeft() == LabelKeys.labelDivide
                    && MathLayoutBuilder.isUnit(FormulaParser.getFirstChild(numB)))
                || (signKind(numB) > 0 && numA.getLeft() == LabelKeys.labelDivide
                    && MathLayoutBuilder.isUnit(FormulaParser.getFirstChild(numA)))) return null;
        }

        // The leading parts are combined by factorCommon and simplified at the requested depth.
        MathNode product = MathLayoutBuilder.factorCommon(numA, numB);
        MathNode result = ExprSimplifier2.simplifyTop(editor, product, depth);

        // In strict mode with both scalars neutral, the product is refused when it implies its
        // simplified form.
        if (strictFlag && neutralA && neutralB && FormulaSimplifier.implies(product, result))
            return null;

        return new Cell(result, chosenScalar, simplifiedDenom, commonDenominator(a, b));
    }

    /**
     * Check whether two factors are of different non-zero kinds.
     */
    private static boolean hasConflictingSigns(MathNode x, MathNode y) {
        int kindX = signKind(x);
        int kindY = signKind(y);
        // Kind 0 never conflicts: a ratio (1) against a root (2) conflicts, but a ratio against an
        // unclassified factor does not.
        return kindX != 0 && kindY != 0 && kindX != kindY;
    }

    /**
     * Classify a factor (0=other, 1=ratio, 2=root, 3=active match).
     */
    private static int signKind(MathNode x) {
        // The checks run in order, so a simple ratio is classed as 1 even if matchesActive would
        // also accept it.
        if (FormulaParser.isSimpleRatio(x)) return 1;
        if (x.getLeft() == LabelKeys.labelRoot) return 2;
        if (FormulaParser.matchesActive(x)) return 3;
        return 0;
    }

    /**
     * Add two term triples into a single triple.
     */
    public static MathNode addTerms(EditorBlock editor, MathNode tripleA, MathNode tripleB,
                                     boolean checkAdd, int precision, boolean explicitMode) {
        if (tripleA == null || tripleB == null) return null;

        MathNode scalarA = Cell.second(tripleA);
        MathNode scalarB = Cell.second(tripleB);
        boolean neutralA = FormulaParser.isNullOrNeutral(scalarA);
        boolean neutralB = FormulaParser.isNullOrNeutral(scalarB);

        MathNode mergedScalar;
        MathNode mergedVar;
        MathNode mergedDenom;

        // Both scalars neutral, or only B's neutral, keeps A's scalar, variable part and marker
        // and discards B's. A neutral with B non-neutral falls to the later branches.
        if (neutralA && neutralB) {
            mergedScalar = scalarA;
            mergedVar = Cell.third(tripleA);
            mergedDenom = Cell.nth(tripleA, 3);
        } else if (neutralB) {
            mergedScalar = scalarA;
            mergedVar = Cell.third(tripleA);
            mergedDenom = Cell.nth(tripleA, 3);
        } else if (explicitMode && FormulaSimplifier.implies(scalarA, scalarB)) {
            mergedScalar = scalarA;
            mergedVar = MathLayoutBuilder.liftScripts(
                    Cell.third(tripleA), Negator.minusOf(Cell.third(tripleB)));
            mergedVar = ExprSimplifier2.simplifyTop(editor, mergedVar, 6);
            mergedDenom = commonDenominator(tripleA, tripleB);
        } else {
            // Otherwise the signed scalars are added into a new scalar, the variable part becomes
            // the text of scalarA, and no marker is kept.
            MathNode signedA = MathLayoutBuilder.joinWithSign(scalarA, Cell.third(tripleA));
            MathNode signedB = MathLayoutBuilder.joinWithSign(scalarB, Cell.third(tripleB));
            mergedScalar = ExprCombiner.add(editor, signedA, signedB);
            mergedVar = MathLayoutBuilder.makeTextOf(scalarA);
            mergedDenom = null;
        }

        // A placeholder variable part empties the scalar, so normalizeFraction returns only the
        // leading part.
        if (MathLayoutBuilder.isPlaceholder(mergedVar)) mergedScalar = FormulaParser.emptyNode();

        // In every branch the leading parts are added and simplified at the given precision.
        MathNode numeratorSum = ExprSimplifier2.simplifyTop(editor,
                ExprCombiner.add(editor, Cell.car(tripleA), Cell.car(tripleB)), precision);

        MathNode result = new Cell(numeratorSum, mergedScalar, mergedVar);
        // The marker is appended only when a branch produced one.
        return mergedDenom != null ? Cell.append2(result, mergedDenom) : result;
    }

    /**
     * Negate a term triple by negating its leading part.
     */
    public static MathNode negate(MathNode triple) {
        if (triple == null) return null;
        // Only the leading part is negated; the rest of the list is reused as it is.
        return Cell.cons(Negator.minusOf(Cell.car(triple)), Cell.cdr(triple));
    }

    /**
     * Combine two term triples under an operation (multiplication for the multiply
     * label, addition of triples otherwise) and rebuild the expression.
     */
    public static MathNode combineSum(EditorBlock editor, MathNode op, MathNode tripleA, MathNode tripleB) {
        // Multiplication goes through multiplyWithHint with the editor size as depth, non-strict
        // and without hints; other operators go through addTerms in explicit mode. Either result
        // is rebuilt by simplifyProduct, which passes a failed null merge on.
        if (op == LabelKeys.labelMultiply) {
            MathNode result = multiplyWithHint(editor, tripleA, tripleB,
                    CalcResolver.getSize(editor), false, false, false, null);
            return simplifyProduct(editor, result);
        }
        MathNode result = addTerms(editor, tripleA, tripleB, false,
                CalcResolver.getSize(editor), true);
        return simplifyProduct(editor, result);
    }

    /**
     * Combine two term triples under an operation, comparing their variable parts
     * when the scalar parts match.
     */
    public static MathNode combineFractions(EditorBlock editor, MathNode op, MathNode tripleA,
                                             MathNode tripleB, boolean checkAdd) {
        if (tripleA == null || tripleB == null) return null;

        MathNode neutralA = Cell.car(tripleA);
        MathNode neutralB = Cell.car(tripleB);
        MathNode scalarA = Cell.second(tripleA);
        MathNode scalarB = Cell.second(tripleB);
        MathNode varA = Cell.third(tripleA);
        MathNode varB = Cell.third(tripleB);

        MathNode combinedNeutral;
        // The text of A's leading part replaces both leading parts when terms are rebuilt below.
        MathNode mergedDenominator = MathLayoutBuilder.makeTextOf(neutralA);

        // When both scalars are non-neutral and imply each other, the variable parts are combined,
        // with B's negated for division, and the branch depends on what the combined variable part
        // simplifies to.
        if (!FormulaParser.isNullOrNeutral(scalarA) && !FormulaParser.isNullOrNeutral(scalarB)
                && FormulaSimplifier.implies(scalarA, scalarB)) {
            MathNode effectiveB = op == LabelKeys.labelDivide ? Negator.minusOf(varB) : varB;
            MathNode sumVars = MathLayoutBuilder.liftScripts(varA, effectiveB);
            MathNode simplifiedSum = ExprSimplifier2.simplifyWithFlag(editor, sumVars, 6, checkAdd);
            MathNode constratio = FormulaSimplifier.simplifyWith(simplifiedSum, false);

            // If the simplified variable part is not a number, each triple is rebuilt with the
            // shared leading text and the two are joined by op. If it is zero, only the leading
            // text remains; a positive value rebuilds scalarA raised to the ratio; a negative
            // value normalizes the ratio, rebuilds it on scalarB and joins it to the leading text
            // by op.
            if (!NumberOps.isNumber(simplifiedSum)) {
                // Not a number: combine both triples with the blank leading part
                MathNode tripleADen = Cell.cons(mergedDenominator, Cell.cdr(tripleA));
                MathNode tripleBDen = Cell.cons(mergedDenominator, Cell.cdr(tripleB));
                MathNode slA = simplifyProduct(editor, tripleADen);
                MathNode slB = simplifyProduct(editor, tripleBDen);
                combinedNeutral = ExprCombiner.addOrSubtract(editor, op, slA, slB, true);
            } else if (NumberOps.isZero(simplifiedSum)) {
                combinedNeutral = mergedDenominator;
            } else if (NumberOps.isPositive(simplifiedSum)) {
                combinedNeutral = simplifyProduct(editor, new Cell(mergedDenominator, scalarA, constratio));
            } else {
                MathNode negRatio = Negator.normalizeOperand(constratio);
                MathNode rightCombo = simplifyProduct(editor,
                        new Cell(mergedDenominator, scalarB, negRatio));
                combinedNeutral = ExprCombiner.addOrSubtract(editor, op, mergedDenominator, rightCombo, true);
            }
        } else {
            // Non-matching scalars take the same path as the non-number case: each triple is
            // rebuilt with the shared leading text and the two are joined by op.
            MathNode tripleADen = Cell.cons(mergedDenominator, Cell.cdr(tripleA));
            MathNode tripleBDen = Cell.cons(mergedDenominator, Cell.cdr(tripleB));
            MathNode slA = simplifyProduct(editor, tripleADen);
            MathNode slB = simplifyProduct(editor, tripleBDen);
            combinedNeutral = ExprCombiner.addOrSubtract(editor, op, slA, slB, true);
        }

        // Simplify the term if it's a product
        if (combinedNeutral.getLeft() == LabelKeys.labelMultiply) {
            // A product result is simplified further, with a fresh one-element flag array.
            combinedNeutral = Simplifier.simplifyProductTerms(editor, combinedNeutral, new int[1], null);
        }

        // Combine the leading parts and subtract the combined remainder
        MathNode exprNeutral = ExprCombiner.addOrSubtract(editor, op, neutralA, neutralB, true);
        // The original leading parts are joined by op, and the combined remainder is subtracted
        // from them.
        return ExprCombiner.subtract(editor, exprNeutral, combinedNeutral);
    }

    /**
     * Main combine method with pre-simplification.
     */
    public static MathNode combineWithSimplify(EditorBlock editor, MathNode op, MathNode tripleA,
                                                MathNode tripleB, boolean explicitMode, boolean checkAdd) {
        // Both operands are decomposed with the precision capped at 8 unless explicit mode is set.
        MathNode simplifiedA = simplifyMultiplication(editor, tripleA, explicitMode);
        MathNode simplifiedB = simplifyMultiplication(editor, tripleB, explicitMode);

        // If either operand cannot be decomposed, the operands are simply joined by op.
        if (simplifiedA == null || simplifiedB == null)
            return ExprCombiner.addOrSubtract(editor, op, tripleA, tripleB, true);

        MathNode scalarA = Cell.second(simplifiedA);
        MathNode scalarB = Cell.second(simplifiedB);

        // In explicit mode, implying scalars or a wrapper on either side route to combineSum;
        // every other case goes to combineFractions.
        if (explicitMode && (FormulaSimplifier.implies(scalarA, scalarB)
                || FormulaParser.isWrapper(scalarA) || FormulaParser.isWrapper(scalarB))) {
            return combineSum(editor, op, simplifiedA, simplifiedB);
        }
        return combineFractions(editor, op, simplifiedA, simplifiedB, checkAdd);
    }
}
