/*
 * Evaluates limits held in a formula tree and hands back the name of the rule used. simplifyLimit
 * is the entry point. It calls evaluateLimitPart, which evaluates a limit node directly or through
 * the at-infinity rules, and sends other positive nodes to limitAndSimplify. limitAndSimplify
 * rewrites children bottom-up through rewriteWithBudget, applying limitOfOperation at most twice,
 * and then tidies the infinities with simplifyNode. The rule name travels back through a
 * one-element String array that each rule overwrites. The public sign helpers and
 * expandLimitTerms, which builds one equation per endpoint of a domain, are also open to callers.
 */
package algebra.dynamic.rules;

import app.algebra.factor.ExprCombiner;
import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.FormulaSimplifier;
import app.algebra.factor.FormulaSolver;
import app.algebra.factor.ProductSimplifier;
import app.algebra.factor.Rewriter;
import app.algebra.factor.Simplifier;
import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.Unifier;

/**
 * Evaluates limit nodes: direct substitution, limits at infinity and the usual
 * indeterminate forms, recording the name of the rule that was applied.
 */
public class LimitSolver {

    /**
     * Evaluates the limit held by {@code whole} (or by {@code altRight} first, when
     * {@code strict} is set) and appends a step to {@code input} when the result differs.
     *
     * @return input with the appended step, or the input unchanged if no rule applies
     */
    public static MathNode simplifyLimit(EditorBlock ed, MathNode input,
            boolean strict, MathNode equation, MathNode rightSide, MathNode whole, MathNode altWhole, MathNode altRight,
            boolean allowStep) {
        // Nothing is evaluated unless CalcResolver reports the rule "calculer_limite" as active
        // for this editor; the input list is then returned without a new step.
        if (!CalcResolver.isActive(ed, "calculer_limite")) {
            return input;
        }
        MathNode resultTerm = null;
        // The one-element array lets each nested evaluator write the name of the rule it applied.
        // It starts empty, so a result produced without any label still yields a step named by the
        // empty label.
        String[] ruleLabel = { "" };
        // The alternative right side is tried first only when strict is set, altRight carries the
        // labelWithLimit attribute, and altRight is not itself a bare limit node (its left is not
        // labelLimit).
        if (strict && altRight != null
                && MathNode.getAttributeNode(altRight, LabelKeys.labelWithLimit) != null
                && altRight.getLeft() != LabelKeys.labelLimit) {
            resultTerm = evaluateLimitPart(ed, altRight, allowStep, ruleLabel);
            // On success the step is recorded against altWhole, and the comparison below checks
            // the result against altRight instead of the original whole.
            if (resultTerm != null) {
                rightSide = altWhole;
                whole = altRight;
            }
        }
        // When the alternative gave nothing, whole is tried only if it is a limit node or still
        // carries the labelWithLimit attribute.
        if (resultTerm == null && (whole.getLeft() == LabelKeys.labelLimit
                || MathNode.getAttributeNode(whole, LabelKeys.labelWithLimit) != null)) {
            resultTerm = evaluateLimitPart(ed, whole, allowStep, ruleLabel);
        }
        // A step is appended only when the result differs structurally from the node it replaces,
        // so an evaluation that returns an equal tree adds nothing.
        if (resultTerm != null && !MathNode.areEqual(resultTerm, whole)) {
            input = Cell.append2(input,
                    new Cell(Symbol.ofEscaped(ruleLabel[0]), rightSide,
                            resultTerm, null, CachedNumber.sentinelF));
        }
        return input;
    }

    /**
     * Evaluate a limit node (or any sub-expression containing one), returning the
     * rewritten result, or null when no evaluation applies.
     */
    private static MathNode evaluateLimitPart(EditorBlock ed, MathNode latePart, boolean strict, String[] ruleLabel) {
        MathNode resultNode = null;
        // For a limit node, separateConstantFactor returns the list [variable, approached point,
        // side marker or null, expression], or null when the node does not have that form.
        if (latePart.getLeft() == LabelKeys.labelLimit) {
            MathNode factor = separateConstantFactor(latePart);
            if (factor == null) {
                return null;
            }
            MathNode body = Cell.second(factor);
            MathNode atSymbol;
            // A point whose left is labelInfinity goes to the at-infinity rules first; if they
            // give nothing, plain substitution below is still attempted.
            if (body.getLeft() == LabelKeys.labelInfinity) {
                resultNode = limitAtInfinity(ed, latePart, factor, ruleLabel);
            }
            if (resultNode == null) {
                // Substitution path: the point is scaled by the limit node's priority and wrapped
                // with its side marker by combineLimitFactor. Unifier.substituteIn then gets the
                // variable, this signed point and the expression, and simplifyNode tidies the
                // result.
                MathNode evaluated = combineLimitFactor(
                        StyleCodes.applyScalePercent(body, latePart.getPriority()), Cell.third(factor));
                atSymbol = Cell.car(factor);
                resultNode = simplifyNode(Unifier.substituteIn(atSymbol, evaluated, Cell.nth(factor, 3)));
                ruleLabel[0] = "substituer_limite";
            }
        } else if (FormulaParser.isStrictlyPositive(latePart)) {
            resultNode = limitAndSimplify(ed, latePart, ruleLabel);
        }
        // An unchanged result is reported as null, the same as no rule applying, so callers never
        // record an empty step.
        if (resultNode != null && !MathNode.areEqual(resultNode, latePart)) {
            return resultNode;
        }
        return null;
    }

    /**
     * Runs the bounded bottom-up rewrite and then normalises any infinity forms left in the
     * result.
     */
    public static MathNode limitAndSimplify(EditorBlock ed, MathNode source, String[] rulePath) {
        return simplifyNode(resolveLimit(ed, source, rulePath));
    }

    private static MathNode resolveLimit(EditorBlock ed, MathNode g, String[] rulePath) {
        // at most two nested limit rewrites
        int[] budget = { 2 };
        MathNode sourceRef = rewriteWithBudget(ed, g, budget, rulePath);
        // Once both rewrites are spent, the result is returned as it stands, without splitting off
        // and reattaching a side marker.
        if (budget[0] == 0) {
            return sourceRef;
        }
        // Otherwise the result is split into its base and side marker. An infinite base is
        // returned as is; any other base is simplified at the editor's size and gets its marker
        // back as a power through combineLimitFactor.
        MathNode pair = wrapAsTerm(sourceRef, true);
        MathNode head = Cell.car(pair);
        MathNode tail = Cell.second(pair);
        if (head.getLeft() == LabelKeys.labelInfinity) {
            return sourceRef;
        }
        MathNode simplifiedTail = ExprSimplifier2.simplifyTop(ed, head, CalcResolver.getSize(ed));
        return combineLimitFactor(simplifiedTail, tail);
    }

    private static MathNode rewriteWithBudget(EditorBlock ed, MathNode g,
            int[] maxLimits, String[] rulePath) {
        // A node without the labelWithLimit attribute holds no limit work and is returned as the
        // same object.
        if (MathNode.getAttributeNode(g, LabelKeys.labelWithLimit) == null) {
            return g;
        }
        MathNode cdrNode = g.getParent();
        MathNode subtreeList = null;
        // Children are walked from getParent along cdr. Any child that still carries the attribute
        // is rewritten first while the budget lasts, so inner operations are resolved before the
        // enclosing one is tried.
        for (; cdrNode != null; cdrNode = Cell.cdr(cdrNode)) {
            MathNode sub = FormulaParser.stripLeadingSpace(Cell.car(cdrNode));
            if (MathNode.getAttributeNode(sub, LabelKeys.labelWithLimit) != null && maxLimits[0] > 0) {
                sub = rewriteWithBudget(ed, sub, maxLimits, rulePath);
            }
            subtreeList = Cell.append2(subtreeList, sub);
        }
        MathNode rewritten = FormulaParser.replaceChildren(g, subtreeList);
        // The rebuilt node is tried only if it still carries the attribute after its children
        // changed. The budget drops only when limitOfOperation produced a different tree.
        if (MathNode.getAttributeNode(rewritten, LabelKeys.labelWithLimit) != null
                && maxLimits[0] > 0) {
            MathNode limit = limitOfOperation(ed, rewritten, rulePath);
            if (limit != null) {
                rewritten = limit;
                maxLimits[0]--;
            }
        }
        return rewritten;
    }

    private static MathNode limitOfOperation(EditorBlock ed, MathNode g, String[] ruleLabel) {
        // The operator decides the rule: plus and multiply go to the sum/product rule, and unary
        // plus, minus, divide and power go to limitOfPower. Any other operator yields null, and so
        // does a result equal to the input.
        MathNode result = g.getLeft();
        MathNode output = null;
        if (result == LabelKeys.labelPlus || result == LabelKeys.labelMultiply) {
            output = limitOfSumOrProduct(ed, g, ruleLabel);
        } else if (result == LabelKeys.labelUnaryPlus || result == LabelKeys.labelMinus
                || result == LabelKeys.labelDivide || result == LabelKeys.labelPower) {
            output = limitOfPower(ed, g, ruleLabel);
        }
        if (output == null || MathNode.areEqual(output, g)) {
            return null;
        }
        return output;
    }

    private static MathNode limitOfPower(EditorBlock ed, MathNode n, String[] ruleLabel) {
        // Default label. The indeterminate and undefined branches below overwrite it with the name
        // of the specific form they recognised.
        ruleLabel[0] = "calculer_limite";
        MathNode op = n.getLeft();
        // Built from the node's text and returned for each recognised indeterminate form.
        MathNode fallbackNode = MathLayoutBuilder.indeterminateNode(n.getText());
        MathNode powerNode = FormulaParser.getFirstChildUnwrapped(n);
        // wrapAsTerm splits the operand into a base and a side marker, which is null when the
        // operand carries no one-sided approach.
        MathNode pair1 = wrapAsTerm(powerNode, true);
        MathNode a = Cell.car(pair1);
        MathNode limitA = Cell.second(pair1);
        // The integer from multiplyTerms is read below only as a sign: zero, below zero or above
        // zero.
        int aSign = ExprSimplifier2.multiplyTerms(ed, a);
        MathNode rootNodeA = null;
        boolean aIsZero = false;
        // A finite operand must pass FormulaParser.nonZero or the whole rule gives up. Its
        // simplified form (depth 8) fills rootNodeA, and MathLayoutBuilder.isPlaceholder on that
        // form sets aIsZero.
        if (a.getLeft() != LabelKeys.labelInfinity) {
            if (!FormulaParser.nonZero(a)) {
                return null;
            }
            rootNodeA = ExprSimplifier2.simplifyTop(ed, a, 8);
            aIsZero = MathLayoutBuilder.isPlaceholder(rootNodeA);
        }
        // Unary plus returns its operand, but only after the checks above, so a finite operand
        // failing nonZero still yields null.
        if (op == LabelKeys.labelUnaryPlus) {
            return powerNode;
        }
        // Minus of an infinity with no marker is left alone. Otherwise needsBracketing on the
        // marker picks negative infinity and its absence picks positive. A finite operand is
        // negated by Negator.normalizeSum and gets the opposite marker from signFactor.
        if (op == LabelKeys.labelMinus) {
            if (a.getLeft() == LabelKeys.labelInfinity) {
                if (limitA == null) {
                    return null;
                }
                if (MathUtils.needsBracketing(limitA)) {
                    return MathUtils.getNegInfinity();
                }
                return MathUtils.getPosInfinity();
            }
            MathNode negated = Negator.normalizeSum(a);
            MathNode oneOverLimA = signFactor(limitA);
            return FormulaParser.build(LabelKeys.labelPower, null, new Cell(negated, oneOverLimA), n.getText());
        }
        MathNode pair2 = wrapAsTerm(FormulaParser.getSecondChildUnwrapped(n), true);
        MathNode b = Cell.car(pair2);
        MathNode limitB = Cell.second(pair2);
        int bSign = ExprSimplifier2.multiplyTerms(ed, b);
        boolean bIsZero = false;
        // From here the operator is divide or power. When neither operand has a side marker there
        // is no one-sided information to combine, so the rule stops before b is checked.
        if (limitA == null && limitB == null) {
            return null;
        }
        MathNode rootNodeB = null;
        if (b.getLeft() != LabelKeys.labelInfinity) {
            if (!FormulaParser.nonZero(b)) {
                return null;
            }
            rootNodeB = ExprSimplifier2.simplifyTop(ed, b, 8);
            bIsZero = MathLayoutBuilder.isPlaceholder(rootNodeB);
        }
        // Both operands infinite: a quotient is always the indeterminate form. A power is
        // undefined unless needsBracketing holds for limitA; in that case needsBracketing on
        // limitB chooses between positive infinity and makeBlank.
        if (a.getLeft() == LabelKeys.labelInfinity && b.getLeft() == LabelKeys.labelInfinity) {
            if (op == LabelKeys.labelDivide) {
                ruleLabel[0] = "infini_sur_infini";
                return fallbackNode;
            }
            if (op == LabelKeys.labelPower) {
                if (!MathUtils.needsBracketing(limitA)) {
                    ruleLabel[0] = "negatif_puissance_x";
                    return MathLayoutBuilder.undefinedNode(n.getText());
                }
                boolean bIsNeg = MathUtils.needsBracketing(limitB);
                return bIsNeg ? MathUtils.getPosInfinity() : MathLayoutBuilder.makeBlank(n);
            }
        } else if (a.getLeft() == LabelKeys.labelInfinity) {
            // Infinite numerator over a finite denominator. Over a zero-flagged denominator both
            // markers must exist for combineSigns, or the sign is left open. Otherwise limitA is
            // kept when bSign is positive and flipped by signFactor when it is not, and that sign
            // picks the infinity.
            if (op == LabelKeys.labelDivide) {
                MathNode sign;
                if (bIsZero) {
                    sign = combineSigns(limitA, limitB);
                    if (sign == null) {
                        ruleLabel[0] = "infini_sur_zero_signe_indetermine";
                        return fallbackNode;
                    }
                } else {
                    sign = negateIfFalse(limitA, bSign > 0);
                }
                boolean bIsNeg = MathUtils.needsBracketing(sign);
                return bIsNeg ? MathUtils.getPosInfinity()
                        : MathUtils.getNegInfinity();
            }
            // Infinite base with a linear exponent: isAtomic gives an integer n. For n = 0 the
            // form is indeterminate or undefined depending on limitA. An odd n with
            // needsBracketing false on limitA gives negative infinity, and every other case gives
            // positive infinity.
            if (op == LabelKeys.labelPower && FormulaParser.isLinear(b)) {
                int valueA = MathUtils.isAtomic(b);
                if (valueA == 0) {
                    if (MathUtils.needsBracketing(limitA)) {
                        ruleLabel[0] = "infini_puissance_zero";
                        return fallbackNode;
                    }
                    ruleLabel[0] = "negatif_puissance_x";
                    return MathLayoutBuilder.undefinedNode(n.getText());
                }
                if (valueA % 2 != 0 && !MathUtils.needsBracketing(limitA)) {
                    return MathUtils.getNegInfinity();
                }
                return MathUtils.getPosInfinity();
            }
        } else if (b.getLeft() == LabelKeys.labelInfinity) {
            // Finite numerator over an infinite denominator gives makeBlank(n). When a sign can be
            // found, the result is a power carrying it, taken from combineSigns if aIsZero and
            // otherwise from limitB, flipped unless aSign is positive.
            if (op == LabelKeys.labelDivide) {
                MathNode sign2 = MathLayoutBuilder.makeBlank(n);
                MathNode forwardRemainder = aIsZero
                        ? combineSigns(limitA, limitB)
                        : negateIfFalse(limitB, aSign > 0);
                if (forwardRemainder == null) {
                    return MathLayoutBuilder.makeBlank(n);
                }
                return FormulaParser.build(LabelKeys.labelPower, null, new Cell(sign2, forwardRemainder), n.getText());
            }
            if (op == LabelKeys.labelPower) {
                // Finite base raised to an infinity: a negative base, or a zero-flagged base whose
                // marker fails needsBracketing, is undefined, and a base whose simplified form
                // isUnit is the indeterminate one-to-infinity form.
                if (aSign < 0 || aIsZero && !MathUtils.needsBracketing(limitA)) {
                    ruleLabel[0] = "negatif_puissance_x";
                    return MathLayoutBuilder.undefinedNode(n.getText());
                }
                if (MathLayoutBuilder.isUnit(rootNodeA)) {
                    ruleLabel[0] = "un_puissance_infini";
                    return fallbackNode;
                }
                MathNode nodeToMultiply = a;
                MathNode secondColon = Negator.minusOf(
                        MathLayoutBuilder.makeTextNode(""));
                MathNode pivot = MathLayoutBuilder.liftScripts(nodeToMultiply, secondColon);
                // The sign of pivot picks the infinity. A zero sign gives up. A non-negative pivot
                // gives positive infinity when needsBracketing holds for limitB and plusMinus
                // otherwise, and a negative pivot gives the reverse.
                int pivotSign = ExprSimplifier2.multiplyTerms(ed, pivot);
                if (pivotSign == 0) {
                    return null;
                }
                if (pivotSign >= 0) {
                    if (MathUtils.needsBracketing(limitB)) {
                        return MathUtils.getPosInfinity();
                    }
                    return MathUtils.plusMinus();
                }
                if (MathUtils.needsBracketing(limitB)) {
                    return MathUtils.plusMinus();
                }
                return MathUtils.getPosInfinity();
            }
        }
        MathNode combined;
        MathNode resultSign;
        if (op == LabelKeys.labelDivide) {
            // Both flags set is the zero-over-zero form; both signs exactly zero falls outside the
            // domain. Both are reported as indeterminate, each with its own label.
            if (aIsZero && bIsZero) {
                ruleLabel[0] = "zero_sur_zero";
                return fallbackNode;
            }
            if (aSign == 0 && bSign == 0) {
                ruleLabel[0] = "hors_domaine";
                return fallbackNode;
            }
            // A zero-flagged numerator over a non-zero denominator gives makeBlank with no marker.
            if (aIsZero) {
                MathNode powerA = MathLayoutBuilder.makeBlank(n);
                combined = powerA;
                resultSign = null;
            } else {
                // A denominator of sign zero is resolved only when it is zero-flagged and carries
                // a marker: limitB is flipped unless aSign is positive, and needsBracketing on it
                // picks positive infinity, otherwise negative.
                if (!aIsZero && bSign == 0) {
                    MathNode exposant;
                    if (bIsZero) {
                        exposant = negateIfFalse(limitB, aSign > 0);
                    } else {
                        exposant = null;
                    }
                    if (exposant == null) {
                        ruleLabel[0] = "a_sur_zero";
                        return fallbackNode;
                    }
                    if (MathUtils.needsBracketing(exposant)) {
                        return MathUtils.getPosInfinity();
                    }
                    return MathUtils.getNegInfinity();
                }
                combined = ExprCombiner.add(ed, a, b);
                // The marker of the result comes from whichever side has one, flipped by the sign
                // of the other side. When both have one, limitA is kept only if both signs are
                // positive and the two markers differ; otherwise the result gets no marker.
                if (limitB == null) {
                    resultSign = negateIfTrue(limitA, bSign < 0);
                } else if (limitA == null) {
                    resultSign = negateIfTrue(limitB, aSign > 0);
                } else if (aSign <= 0 || bSign <= 0 || MathNode.areEqual(limitA, limitB)) {
                    resultSign = null;
                } else {
                    resultSign = limitA;
                }
            }
        } else if (op == LabelKeys.labelPower && FormulaParser.isLinear(b)) {
            // Finite base with a linear exponent n from isAtomic: a zero-flagged base with n = 0
            // is indeterminate or undefined depending on limitA. Any other case simplifies the
            // rebuilt power at depth 7.
            int valueA = MathUtils.isAtomic(b);
            if (aIsZero && valueA == 0) {
                if (MathUtils.needsBracketing(limitA)) {
                    ruleLabel[0] = "zero_puissance_zero";
                    return fallbackNode;
                }
                ruleLabel[0] = "negatif_puissance_x";
                return MathLayoutBuilder.undefinedNode(n.getText());
            }
            combined = ExprSimplifier2.simplifyTop(ed,
                    FormulaParser.build(LabelKeys.labelPower, null, new Cell(a, b), n.getText()), 7);
            // A zero-flagged base keeps limitA for odd n and takes ensureCache for even n. For
            // example, with n = 3 the marker of the base carries through to the result. It is
            // undefined when limitA fails needsBracketing while the exponent has a marker.
            if (aIsZero) {
                boolean bNeedsBracket = MathUtils.needsBracketing(limitA);
                if (!bNeedsBracket && limitB != null) {
                    ruleLabel[0] = "negatif_puissance_x";
                    return MathLayoutBuilder.undefinedNode(n.getText());
                }
                resultSign = valueA % 2 != 0 ? limitA : MathUtils.ensureCache();
            } else if (aSign > 0) {
                resultSign = pickCommonOrOther(limitA, limitB, null);
            } else {
                if (aSign == 0) {
                    return null;
                }
                if (limitB != null) {
                    ruleLabel[0] = "negatif_puissance_x";
                    return MathLayoutBuilder.undefinedNode(n.getText());
                }
                resultSign = limitA;
            }
        } else {
            return null;
        }
        // Identity check against the error sentinel that the combining calls can return.
        if (combined == LabelKeys.labelError) {
            return null;
        }
        MathNode combinedRef = FormulaSimplifier.simplify(combined);
        // Without a marker the simplified expression is returned bare; otherwise it becomes a
        // power whose exponent is the marker, the same shape that wrapAsTerm later splits apart.
        if (resultSign == null) {
            return combinedRef;
        }
        return FormulaParser.build(LabelKeys.labelPower, null, new Cell(combinedRef, resultSign), n.getText());
    }

    private static MathNode limitOfSumOrProduct(EditorBlock ed, MathNode g, String[] rulePath) {
        // Cleared so that a null return or a label set further down never carries over a label
        // from a previous rule.
        rulePath[0] = "";
        MathNode op = g.getLeft();
        MathNode processed = g.getParent();
        MathNode newTerms = null;
        MathNode fallback = MathLayoutBuilder.indeterminateNode(g.getText());
        // infinityNode holds the first infinite term and infinityLimit its marker. resultSign is
        // the running common marker of the finite terms, and becomes labelNothing for good once
        // two present markers disagree.
        MathNode infinityNode = null;
        MathNode infinityLimit = null;
        MathNode resultSign = null;
        boolean hasIndet = false;
        boolean containsZero = false;
        int accumulatedSign = 1;
        int minusCount = 0;
        int resultSignCandidates = 0;
        int uncertainMinusCount = 0;
        for (; processed != null; processed = Cell.cdr(processed)) {
            MathNode sub = FormulaParser.stripLeadingSpace(Cell.car(processed));
            MathNode pair = wrapAsTerm(sub, true);
            MathNode base = Cell.car(pair);
            MathNode limitSign = Cell.second(pair);
            // A bare infinity is normalised to positive infinity. In a sum, a later infinity whose
            // marker differs from the first is the infinity-minus-infinity form; in a product, a
            // marker passing normalizeFirst flips the stored infinity.
            if (base.getLeft() == LabelKeys.labelInfinity) {
                if (sub.getLeft() == LabelKeys.labelInfinity) {
                    sub = MathUtils.getPosInfinity();
                }
                hasIndet = true;
                if (infinityNode == null) {
                    infinityNode = sub;
                    infinityLimit = limitSign;
                } else if (op == LabelKeys.labelPlus) {
                    if (!MathNode.areEqual(limitSign, infinityLimit)) {
                        rulePath[0] = "plus_infini_moins_infini";
                        return fallback;
                    }
                } else {
                    if (op != LabelKeys.labelMultiply) {
                        return null;
                    }
                    boolean isMinus = MathUtils.normalizeFirst(limitSign);
                    if (isMinus) {
                        infinityNode = flipInfinity(infinityNode);
                    }
                }
            } else if (MathNode.getAttributeNode(base, LabelKeys.labelWithLimit) != null) {
                return null;
            } else {
                newTerms = Cell.append2(newTerms, base);
                if (limitSign != null) {
                    hasIndet = true;
                }
                // Markers merge through pickCommonOrOther. For example, markers m, none, m give m,
                // while m and a different m' give labelNothing, and the guard then stops any
                // further updates.
                if (op == LabelKeys.labelPlus) {
                    if (resultSign != LabelKeys.labelNothing) {
                        resultSign = pickCommonOrOther(limitSign, resultSign, LabelKeys.labelNothing);
                    }
                } else {
                    if (op != LabelKeys.labelMultiply) {
                        return null;
                    }
                    if (limitSign != null) {
                        resultSignCandidates++;
                    }
                    // In a product, a zero-flagged factor sets containsZero and, without a marker,
                    // zeroes the sign product. Other factors multiply their sign in; negative ones
                    // are counted, and those without a marker are also counted separately in
                    // uncertainMinusCount.
                    if (MathLayoutBuilder.isPlaceholder(base)) {
                        containsZero = true;
                        if (limitSign == null) {
                            accumulatedSign = 0;
                        }
                    } else {
                        int signB = ExprSimplifier2.multiplyTerms(ed, base);
                        accumulatedSign *= signB;
                        if (signB < 0) {
                            minusCount++;
                        }
                        if (signB < 0 && limitSign == null) {
                            uncertainMinusCount++;
                        }
                    }
                    if (resultSign != LabelKeys.labelNothing) {
                        resultSign = pickCommonOrOther(limitSign, resultSign, LabelKeys.labelNothing);
                    }
                }
            }
        }
        // With no infinity and no marker in any term there is no limit to take.
        if (!hasIndet) {
            return null;
        }
        rulePath[0] = "calculer_limite";
        // A sum with an infinite term returns that infinity, since conflicting infinities were
        // already rejected. A product is the zero-times-infinity form if any factor was
        // zero-flagged; otherwise an odd count of negative finite factors flips the infinity.
        if (infinityNode != null) {
            if (op == LabelKeys.labelPlus) {
                return infinityNode;
            }
            if (op == LabelKeys.labelMultiply) {
                if (containsZero) {
                    rulePath[0] = "zero_fois_infini";
                    return fallback;
                }
                if (minusCount % 2 == 1) {
                    infinityNode = flipInfinity(infinityNode);
                }
                return infinityNode;
            }
        }
        int[] resultSignRef = { 0 };
        MathNode result;
        // Finite terms only: the sum or product is rebuilt from the collected bases, and the
        // simplifier's result replaces it when it returns one.
        if (op == LabelKeys.labelPlus) {
            result = MathLayoutBuilder.parseDefaultWidth(newTerms, g.getText());
            MathNode simplified = Simplifier.trySimplifyFactors(ed, result, resultSignRef);
            if (simplified != null) {
                result = simplified;
            }
        } else if (op == LabelKeys.labelMultiply) {
            result = MathLayoutBuilder.wrapInRow(newTerms, g.getText());
            MathNode simplified = Simplifier.trySimplifyProduct(ed, result, resultSignRef);
            if (simplified != null) {
                result = simplified;
            }
            // A zero sign product drops the marker. When a negative factor exists or the markers
            // conflicted, a marker survives only with exactly one marked factor. For example,
            // factors (a with marker m), (negative b), (positive c) give minusCount 1 and
            // uncertainMinusCount 1, so m is flipped by signFactor.
            if (accumulatedSign == 0) {
                resultSign = null;
            } else {
                boolean useSign = minusCount != 0 || resultSign == LabelKeys.labelNothing;
                if (useSign) {
                    if (resultSignCandidates == 1) {
                        if (uncertainMinusCount % 2 == 1) {
                            resultSign = signFactor(resultSign);
                        }
                    } else {
                        resultSign = null;
                    }
                }
            }
        } else {
            return null;
        }
        // labelNothing is never attached, so conflicting markers in a sum leave the result without
        // a marker.
        if (resultSign != null && resultSign != LabelKeys.labelNothing) {
            result = FormulaParser.build(LabelKeys.labelPower, null,
                    new Cell(result, resultSign), g.getText());
        }
        // Returning null for an unchanged tree keeps rewriteWithBudget from spending its budget.
        if (MathNode.areEqual(g, result)) {
            return null;
        }
        return result;
    }

    /**
     * Decides by the node's own operator: a node whose left is labelMinus becomes positive
     * infinity, and any other becomes negative infinity.
     */
    private static MathNode flipInfinity(MathNode infinity) {
        return infinity.getLeft() == LabelKeys.labelMinus
                ? MathUtils.getPosInfinity()
                : MathUtils.getNegInfinity();
    }

    public static MathNode negateIfTrue(MathNode input, boolean condition) {
        return condition ? signFactor(input) : input;
    }

    /**
     * Returns x when x and y are equal, the non-null one when only one is present, and other when
     * both are present and differ. For example, (m, null, N) gives m, while (m, m', N) with m ≠ m'
     * gives N.
     */
    public static MathNode pickCommonOrOther(MathNode x, MathNode y, MathNode other) {
        if (MathNode.areEqual(x, y)) {
            return x;
        }
        if (x == null) {
            return y;
        }
        if (y == null) {
            return x;
        }
        return other;
    }

    /**
     * Returns the opposite marker: getMinus when needsBracketing holds for the input, ensureCache
     * otherwise, and null for null.
     */
    public static MathNode signFactor(MathNode input) {
        return input == null ? null
                : (MathUtils.needsBracketing(input)
                        ? MathUtils.getMinus()
                        : MathUtils.ensureCache());
    }

    /** Sign of a product of two one-sided signs, or null when either is missing. */
    public static MathNode combineSigns(MathNode first, MathNode second) {
        // normalizeFirst decides whether each marker counts as minus. Exactly one minus gives
        // getMinus; none or two give ensureCache.
        if (first != null && second != null) {
            boolean firstMinus = MathUtils.normalizeFirst(first);
            boolean secondMinus = MathUtils.normalizeFirst(second);
            if (firstMinus && !secondMinus || !firstMinus && secondMinus) {
                return MathUtils.getMinus();
            }
            return MathUtils.ensureCache();
        }
        return null;
    }

    /**
     * Mirror of negateIfTrue: the marker is kept when the condition holds and replaced by its
     * opposite otherwise.
     */
    public static MathNode negateIfFalse(MathNode input, boolean condition) {
        return condition ? input : signFactor(input);
    }

    private static MathNode limitAtInfinity(EditorBlock ed, MathNode latePart, MathNode factor,
            String[] ruleLabel) {
        // The two getArgAt reads take entries of the list built by separateConstantFactor. The
        // first decides through findPrecedingOperand which label the reciprocal-power case uses,
        // and the second is the expression whose limit is taken.
        MathNode body = FormulaParser.getArgAt(factor, 2);
        boolean atSymbol = MathLayoutBuilder.findPrecedingOperand(body);
        body = FormulaParser.getArgAt(factor, 3);
        MathNode rootNodeWrapped = Rewriter.simplify(ed, body, null, true, CalcResolver.getSize(ed));
        // When Rewriter.simplify gives a monomial-like triple, its first entry is the coefficient
        // and its third the exponent. A placeholder exponent makes the limit the coefficient
        // itself, and an exponent failing FormulaParser.linearf stops the rule.
        if (rootNodeWrapped != null) {
            MathNode body2 = Cell.car(rootNodeWrapped);
            MathNode p = Cell.third(rootNodeWrapped);
            int sign = 1;
            if (MathLayoutBuilder.isPlaceholder(p)) {
                ruleLabel[0] = "limite_constante";
                return body2;
            }
            if (!FormulaParser.linearf(p)) {
                return null;
            }
            // Linear exponent: the label follows the side marker and the parity of isAtomic. The
            // sign flips once for the odd case and once more for a negative coefficient. For
            // example, odd parity with a negative coefficient gives -1 then +1, so positive
            // infinity. A coefficient of sign zero gives up.
            if (FormulaParser.isLinear(p)) {
                if (MathUtils.needsBracketing(Cell.third(factor))) {
                    ruleLabel[0] = "limite_plus_infini_x_puis_n";
                } else if (MathUtils.isAtomic(p) % 2 == 0) {
                    ruleLabel[0] = "limite_moins_infini_x_puis_paire";
                } else {
                    sign = -sign;
                    ruleLabel[0] = "limite_moins_infini_x_puis_impaire";
                }
                int sign2 = ExprSimplifier2.multiplyTerms(ed, body2);
                if (sign2 == 0) {
                    return null;
                }
                if (sign2 < 0) {
                    sign = -sign;
                }
                if (sign == 1) {
                    return MathUtils.getPosInfinity();
                }
                return MathUtils.getNegInfinity();
            }
            // An exponent that passes linearf but not isLinear is treated as a reciprocal power,
            // and the result is makeBlank for the limit node.
            ruleLabel[0] = "limite_infini_x_puis_moins_n";
            return MathLayoutBuilder.makeBlank(latePart);
        }
        String ruleName_Java_Language_name = "monome_plus_haut_degre";
        // When this rule is active and the expression has a root form, the result is a new limit
        // node whose expression is the normalised root form and whose approach part is kept. It is
        // a rewritten limit, not a value.
        if (CalcResolver.isActive(ed, ruleName_Java_Language_name)) {
            rootNodeWrapped = Rewriter.simplifyRoot(ed, body);
            if (rootNodeWrapped != null) {
                MathNode body3 = Rewriter.normalize(ed, rootNodeWrapped);
                ruleLabel[0] = ruleName_Java_Language_name;
                return FormulaParser.replaceChildren(latePart,
                        new Cell(body3, FormulaParser.getSecondChild(latePart)));
            }
        }
        // Fallback for quotients: the expression must split into a coefficient and a division
        // whose third entry isUnit, and both numerator and denominator must reduce through
        // simplifyRoot, or the rule gives up.
        rootNodeWrapped = ProductSimplifier.simplifyPowerTerm(ed, body, 0, true);
        MathNode coefficient = Cell.car(rootNodeWrapped);
        MathNode fraction = Cell.second(rootNodeWrapped);
        MathNode fractionSign = Cell.third(rootNodeWrapped);
        if (fraction.getLeft() != LabelKeys.labelDivide || !MathLayoutBuilder.isUnit(fractionSign)) {
            return null;
        }
        MathNode numeratorMonomial = Rewriter.simplifyRoot(ed, FormulaParser.getFirstChild(fraction));
        MathNode denominator = FormulaParser.getSecondChild(fraction);
        MathNode denominatorMonomial = Rewriter.simplifyRoot(ed, denominator);
        if (numeratorMonomial == null || denominatorMonomial == null) {
            return null;
        }
        MathNode typeExpr = Cell.third(numeratorMonomial);
        boolean numeratorConstant = MathLayoutBuilder.isPlaceholder(typeExpr);
        // A constant numerator over a simplifiable denominator with a linear, non-placeholder
        // exponent gives makeBlank. The label depends on the side read through
        // findPrecedingOperand.
        if (numeratorConstant
                && Rewriter.canSimplify(ed, denominator)
                && !MathLayoutBuilder.isPlaceholder(Cell.third(denominatorMonomial))
                && FormulaParser.isLinear(Cell.third(denominatorMonomial))) {
            ruleLabel[0] = atSymbol
                    ? "limite_moins_infini_un_sur_x_puis_n"
                    : "limite_plus_infini_un_sur_x_puis_n";
            return MathLayoutBuilder.makeBlank(latePart);
        }
        // Otherwise, with the rule active, the limit node is rebuilt around the coefficient
        // combined with the normalised numerator over the normalised denominator, again keeping
        // the approach part.
        if (CalcResolver.isActive(ed, ruleName_Java_Language_name)) {
            MathNode numeratorExpr = Rewriter.normalize(ed, numeratorMonomial);
            MathNode denominatorExpr = Rewriter.normalize(ed, denominatorMonomial);
            MathNode sign = MathLayoutBuilder.combineSum(coefficient,
                    FormulaParser.build(LabelKeys.labelDivide, null,
                            new Cell(numeratorExpr, denominatorExpr), latePart.getText()));
            ruleLabel[0] = ruleName_Java_Language_name;
            return FormulaParser.replaceChildren(latePart,
                    new Cell(sign, FormulaParser.getSecondChild(latePart)));
        }
        return null;
    }

    public static MathNode separateConstantFactor(MathNode latePart) {
        MathNode folded, bodyPair;
        // The approach part must be a non-neutral labelRight or labelRightBar node with a
        // variable-like first child, and the limited expression must pass isPureNumber, or null is
        // returned.
        MathNode limitExpr = FormulaParser.getSecondChild(latePart);
        if (FormulaParser.isNullOrNeutral(limitExpr)
                || limitExpr.getLeft() != LabelKeys.labelRight
                        && limitExpr.getLeft() != LabelKeys.labelRightBar) {
            return null;
        }
        bodyPair = FormulaParser.getFirstChild(limitExpr);
        MathNode body = FormulaParser.getSecondChildUnwrapped(limitExpr);
        folded = FormulaParser.getFirstChildUnwrapped(latePart);
        if (!FormulaParser.isVariableTerm(bodyPair)) {
            return null;
        }
        if (!FormulaParser.isPureNumber(folded)) {
            return null;
        }
        // When resolveRoot gives a list for the expression, it must hold exactly one entry equal
        // to the approach variable; a null result from resolveRoot is accepted.
        MathNode factor = FormulaParser.resolveRoot(folded);
        if (factor != null && Cell.length(factor) != 1
                || factor != null && !MathNode.areEqual(Cell.car(factor), bodyPair)) {
            return null;
        }
        // The approached point is split without strict mode, so a point that is a power over an
        // unresolved limit makes the whole node unusable. The returned list is [variable, point
        // base, side marker, expression], the layout that evaluateLimitPart reads.
        MathNode x = wrapAsTerm(body, false);
        if (x == null) {
            return null;
        }
        return Cell.cons(bodyPair, Cell.append2(x, folded));
    }

    public static MathNode simplifyNode(MathNode input) {
        if (input == null) {
            return null;
        }
        // Only nodes whose labelWithLimit attribute is the very object CachedNumber.outputIndent1F
        // are processed; any other node is returned unchanged.
        if (MathNode.getAttributeNode(input, LabelKeys.labelWithLimit) != CachedNumber.outputIndent1F) {
            return input;
        }
        MathNode result = input.getLeft();
        MathNode cdrNode = input.getParent();
        MathNode resultChain2 = null;
        if (input.getLeft() == LabelKeys.labelInfinity) {
            return MathUtils.getPosInfinity();
        }
        if (MathLayoutBuilder.isCoordinateIndex(input)) {
            return input;
        }
        if (FormulaParser.isPlainNumeric(input)) {
            return input;
        }
        int position = 0;
        // In a sum, each child is handled in place and never recursed into. A leading infinity
        // becomes positive infinity, a later unary-plus of an infinity is unwrapped, a minus whose
        // operand passes normalizeRecursive becomes negative infinity, and the rest are kept.
        for (; cdrNode != null; cdrNode = Cell.cdr(cdrNode)) {
            MathNode formatPair = Cell.car(cdrNode);
            MathNode sub = FormulaParser.stripLeadingSpace(formatPair);
            MathNode replacement = null;
            if (result == LabelKeys.labelPlus) {
                if (sub.getLeft() == LabelKeys.labelInfinity && position == 0) {
                    replacement = MathUtils.getPosInfinity();
                } else if (sub.getLeft() == LabelKeys.labelUnaryPlus && position > 0
                        && FormulaParser.getFirstChild(sub).getLeft() == LabelKeys.labelInfinity) {
                    replacement = FormulaParser.getFirstChild(sub);
                } else if (sub.getLeft() == LabelKeys.labelMinus
                        && MathUtils.normalizeRecursive(FormulaParser.getFirstChild(sub))) {
                    replacement = MathUtils.getNegInfinity();
                } else {
                    replacement = formatPair;
                }
            } else if (result == LabelKeys.labelUnaryPlus
                    && MathNode.areEqual(sub, MathUtils.getPosInfinity())) {
                return sub;
            } else if (result == LabelKeys.labelMinus
                    && MathNode.areEqual(sub, MathUtils.getPosInfinity())) {
                return MathUtils.getNegInfinity();
            }
            if (replacement == null) {
                replacement = simplifyNode(formatPair);
            }
            resultChain2 = Cell.append2(resultChain2, replacement);
            position++;
        }
        return FormulaParser.replaceChildren(input, resultChain2);
    }

    /**
     * Returns the pair (base, marker). An infinity gets ensureCache, a SymbolBox gets no marker,
     * and symbolic or space wrappers give their inner child with ensureCache or getMinus. A power
     * whose exponent is marker-like is peeled into its base and exponent.
     */
    private static MathNode wrapAsTerm(MathNode input, boolean strict) {
        if (input.getLeft() == LabelKeys.labelInfinity) {
            return new Cell(input, MathUtils.ensureCache());
        }
        if (input instanceof SymbolBox) {
            return new Cell(input, null);
        }
        MathNode base = FormulaParser.getFirstChildUnwrapped(input);
        if (MathLayoutBuilder.isSymbolic(input)) {
            return new Cell(base, MathUtils.ensureCache());
        }
        if (MathLayoutBuilder.isSpaceNode(input)) {
            return new Cell(base, MathUtils.getMinus());
        }
        if (input.getLeft() == LabelKeys.labelPower) {
            if (!strict && MathNode.getAttributeNode(base, LabelKeys.labelWithLimit) != null) {
                return null;
            }
            MathNode exponent = FormulaParser.getSecondChild(input);
            if (MathUtils.needsBracketing(exponent)
                    || MathUtils.normalizeFirst(exponent)) {
                return new Cell(base, exponent);
            }
        }
        // Non-strict mode returns null for a node that still carries limit work, and for a power
        // whose base still does; strict mode always returns a pair.
        if (strict || MathNode.getAttributeNode(input, LabelKeys.labelWithLimit) == null) {
            return new Cell(input, null);
        }
        return null;
    }

    public static MathNode normalizeNested(MathNode input) {
        // Removes every marker-shaped power down the tree. For example, a power of a power, each
        // with a marker exponent, reduces to the innermost base, while SymbolBox and labelNat
        // nodes are left as they are.
        if (input instanceof SymbolBox || input.getLeft() == LabelKeys.labelNat) {
            return input;
        }
        if (input.getLeft() == LabelKeys.labelPower) {
            MathNode markup = FormulaParser.getSecondChild(input);
            if (MathUtils.needsBracketing(markup)
                    || MathUtils.normalizeFirst(markup)) {
                return normalizeNested(FormulaParser.getFirstChild(input));
            }
        }
        MathNode cdrNode = input.getParent();
        MathNode newList = null;
        for (; cdrNode != null; cdrNode = Cell.cdr(cdrNode)) {
            newList = Cell.append2(newList, normalizeNested(Cell.car(cdrNode)));
        }
        return FormulaParser.replaceChildren(input, newList);
    }

    public static MathNode expandLimitTerms(EditorBlock ed, MathNode eq, MathNode replacement,
            MathNode degree, MathNode t) {
        // Only domains that simplifyDepth leaves unchanged at depth 10 are expanded; an error or
        // any change gives null.
        MathNode parent = FormulaSolver.simplifyDepth(ed, t, 10);
        if (parent == LabelKeys.labelError || !MathNode.areEqual(t, parent)) {
            return null;
        }
        // A union contributes each of its members, and any other domain is treated as a one-member
        // list.
        MathNode descend = parent.getLeft() == LabelKeys.labelUnion ? parent.getParent()
                : new Cell(parent);
        MathNode atom = SymbolBox.textOf("l", t.getText());
        // Shared counter: each indexed limit term takes the current number and increments it, so
        // one piece open at both ends yields terms numbered 1 and 2.
        int[] caseNum = { 1 };
        MathNode[] positive = new MathNode[1];
        MathNode[] split = new MathNode[2];
        boolean[] parenInfo = new boolean[1];
        new Cell(LayoutBlock.emptyParagraph);
        MathNode result = null;
        for (; descend != null; descend = Cell.cdr(descend)) {
            MathNode candidate = Cell.car(descend);
            // A piece that is not a relation must be an interval whose points are listed in
            // positive[0]; each point gets a plain equation. A piece matching neither makes the
            // whole expansion null.
            if (!FormulaSolver.matchRelation(ed, candidate, split, parenInfo)) {
                if (!FormulaSolver.matchInterval(ed, candidate, positive)) {
                    return null;
                }
                for (MathNode rep = positive[0]; rep != null; rep = Cell.cdr(rep)) {
                    MathNode piece = wrapPlainTerm(atom, caseNum, replacement,
                            Cell.car(rep), eq, degree);
                    result = Cell.append2(result, piece);
                }
            } else {
                // For a relation, the paren flag makes expansion fail. A closed end gives a plain
                // equation, and an open end gives an indexed one-sided limit: the left end with
                // the ensureCache marker, the right end with getMinus.
                if (parenInfo[0]) {
                    return null;
                }
                MathNode newTerm;
                if (!MathUtils.findPrecedingOperand(split[0])
                        && FormulaSolver.isLeftClosed(candidate)) {
                    newTerm = wrapPlainTerm(atom, caseNum, replacement, split[0],
                            eq, degree);
                } else {
                    MathNode posExp = MathUtils.ensureCache();
                    newTerm = wrapIndexedTerm(atom, caseNum, replacement,
                            split[0], posExp, degree);
                }
                result = Cell.append2(result, newTerm);
                if (!MathUtils.normalizeRecursive(split[1])
                        && FormulaSolver.isRightClosed(candidate)) {
                    newTerm = wrapPlainTerm(atom, caseNum, replacement, split[1],
                            eq, degree);
                } else {
                    MathNode negExp = MathUtils.getMinus();
                    newTerm = wrapIndexedTerm(atom, caseNum, replacement,
                            split[1], negExp, degree);
                }
                result = Cell.append2(result, newTerm);
            }
        }
        return result;
    }

    private static MathNode wrapIndexedTerm(MathNode atom, int[] caseNum, MathNode replacement,
            MathNode exp1, MathNode exp2, MathNode degree) {
        // Builds the equation index = limit, where the limit node has degree as its expression and
        // labelRight(replacement, signed point) as its approach part. This is the shape
        // separateConstantFactor reads back.
        MathNode indexRef = FormulaParser.build(LabelKeys.labelIndex, null,
                new Cell(atom, MathUtils.numberFromInt(caseNum[0])), "");
        caseNum[0]++;
        MathNode expr = exp1;
        // The marker is attached as a power only when exp2 is present and findPrecedingOpenParen
        // does not hold for the point.
        if (!MathUtils.findPrecedingOpenParen(expr) && exp2 != null) {
            expr = FormulaParser.build(LabelKeys.labelPower, null,
                    new Cell(expr, exp2), "");
        }
        MathNode extInt = FormulaParser.build(LabelKeys.labelRight, null,
                new Cell(replacement, expr), "");
        MathNode ext = FormulaParser.build(LabelKeys.labelLimit, null,
                new Cell(degree, extInt), "");
        return FormulaParser.build(LabelKeys.labelEqual, null,
                new Cell(indexRef, ext), "");
    }

    private static MathNode wrapPlainTerm(MathNode atom, int[] caseNum, MathNode replacement,
            MathNode expr, MathNode t, MathNode degree) {
        // Builds t applied to the point, equated with Unifier.substituteIn(replacement, expr,
        // degree); no limit node is created for a closed endpoint.
        MathNode head = FormulaParser.build(t, null, new Cell(expr), "");
        return FormulaParser.build(LabelKeys.labelEqual, null,
                new Cell(head, Unifier.substituteIn(replacement, expr, degree)), "");
    }

    /**
     * Reattaches a side marker: with no marker the base is returned; an infinite base becomes
     * positive infinity when needsBracketing holds for the marker and negative otherwise; any
     * other base becomes a power with the marker as exponent.
     */
    private static MathNode combineLimitFactor(MathNode base, MathNode factor) {
        if (factor == null) {
            return base;
        }
        if (base.getLeft() == LabelKeys.labelInfinity) {
            boolean isPlus = MathUtils.needsBracketing(factor);
            return isPlus ? MathUtils.getPosInfinity() : MathUtils.getNegInfinity();
        }
        return FormulaParser.build(LabelKeys.labelPower, null,
                new Cell(base, factor), "");
    }
}
