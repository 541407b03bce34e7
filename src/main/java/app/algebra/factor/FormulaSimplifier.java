package app.algebra.factor;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.Symbol;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.SymbolBox;
import app.text.Log;

/**
 * Converts formula boxes into list trees, folds numbers level by level,
 * rebuilds boxes from list trees and checks an answer against the expected
 * ones.
 */
public class FormulaSimplifier {

    // ========== Check / implication entry points ==========

    /**
     * Checks {@code leftPart} against every alternative of {@code rightPart}
     * (a {@code labelAnswerOr} box or a single expression). Returns
     * {@code (labelTrue first)} if an alternative matches, otherwise
     * {@code (null first hint)}, where the hint is only kept for a single
     * alternative.
     */
    public static MathNode checkAll(EditorBlock typeText, boolean tryOutOfDomain,
                                 MathNode leftPart, MathNode rightPart,
                                 boolean displayForm, int level,
                                 MathNode dataRoot) {
        MathNode lhsNorm = FormulaParser.unwrapLimitNode(leftPart);
        MathNode rhsFirstUnwrapped = FormulaParser.unwrapLimitNode(rightPart);
        MathNode firstUnwrapped = null;
        MathNode rhsPtr;
        boolean isSingleCandidate = false;
        // A labelAnswerOr box lists the alternatives as its children. Any other box is wrapped in
        // a one-element list and is the only candidate.
        if (rhsFirstUnwrapped.getLeft() == LabelKeys.labelAnswerOr) {
            rhsPtr = rhsFirstUnwrapped.getParent();
        } else {
            rhsPtr = new Cell(rhsFirstUnwrapped);
            isSingleCandidate = true;
        }
        MathNode[] hint = new MathNode[1];
        while (rhsPtr != null) {
            MathNode rhsNorm = Cell.car(rhsPtr);
            rhsNorm = FormulaParser.unwrapLimitNode(rhsNorm);
            // The first alternative, not the matching one, is reported in both results.
            if (firstUnwrapped == null) {
                firstUnwrapped = rhsNorm;
            }
            // checkLevel may write here whatever RootSolver.compare returned, not only labelTrue.
            if (tryPair(typeText, lhsNorm, rhsNorm, displayForm, level, dataRoot, hint)) {
                return new Cell(LabelKeys.labelTrue, firstUnwrapped);
            }
            // For a single candidate from level 20 on, the hint written by checkLevel is replaced
            // by the RootSolver check of the expected answer alone. It is kept only when that
            // check gives labelOutOfDomain.
            if (tryOutOfDomain && isSingleCandidate && level >= 20) {
                hint[0] = RootSolver.checkRootExpression(typeText, rhsNorm);
                if (hint[0] != LabelKeys.labelOutOfDomain) {
                    hint[0] = null;
                }
            }
            rhsPtr = Cell.cdr(rhsPtr);
        }
        // With several alternatives no hint is reported.
        if (!isSingleCandidate) {
            hint[0] = null;
        }
        return new Cell(null, firstUnwrapped, hint[0]);
    }

    /**
     * Whether {@code a} and {@code b} are equal, or {@code a} matches
     * {@code b} at level 3.
     */
    public static boolean implies(MathNode a, MathNode b) {
        if (MathNode.areEqual(a, b)) return true;
        // At level 3 the sorted trees are compared structurally, with letter permutations tried;
        // nothing is folded.
        MathNode r = checkAll(null, false, a, b, false, 3,
                FormulaParser.placeholder(""));
        return Cell.car(r) == LabelKeys.labelTrue;
    }

    /**
     * Compares two normalized trees: plain equality below level 8, the
     * {@link RootSolver} comparison from level 20 on. Other levels are
     * reported and fail.
     */
    public static boolean checkLevel(EditorBlock typeText, MathNode a, MathNode b,
                                      int level, MathNode[] outOfDomainOut) {
        // Below 8 the trees must be identical, so any folding and sorting is the caller's job.
        if (level < 8)
            return MathNode.areEqual(a, b);
        // The trees are turned back into boxes, without trailing zeros, for RootSolver. Level 20
        // exactly is passed to it as a flag.
        if (level >= 20) {
            MathNode simp0 = simplifyWith(a, false);
            MathNode simp1 = simplifyWith(b, false);
            MathNode answer = RootSolver.compare(
                    typeText, level == 20, simp0, simp1);
            if (outOfDomainOut != null) {
                outOfDomainOut[0] = answer;
            }
            return answer == LabelKeys.labelTrue;
        }
        Log.logError("idemCeNiveau, niveau inconnu : " + level);
        return false;
    }

    /**
     * Letter-permutation search.
     * Both sides must use the same number of letters. Every permutation of
     * the letters of {@code constraint} (at most 6) is substituted into
     * {@code b}, and each candidate is tested with {@link #checkLevel}.
     */
    public static boolean checkWithConstraint(EditorBlock typeText, MathNode a, MathNode b,
                                                int level, MathNode constraint,
                                                MathNode[] outOfDomainOut) {
        if (constraint == null) {
            return checkLevel(typeText, a, b, level, outOfDomainOut);
        }
        MathNode condA = asConjunction(a);
        MathNode condB = asConjunction(b);
        // Different numbers of distinct letters can never match under a renaming.
        if (Cell.length(condA) != Cell.length(condB)) return false;

        int count = Cell.length(constraint);
        // This caps the search at 6! = 720 candidates.
        if (count > 6) return false;

        MathNode remainingA = Cell.excluding(condA, Cell.excluding(condB, constraint));

        // The constraint letters clash with the letters of a: rename them to
        // capital letters used on neither side first.
        if (Cell.intersection(constraint, condA) != null) {
            MathNode newLetters = null;
            // Candidates start at 'A' and skip every letter already in a or b, so the new letters
            // collide with neither side.
            char letter = 'A';
            int remaining = count;
            while (remaining > 0) {
                String letterStr = Character.valueOf(letter).toString();
                MathNode letterAtom = Symbol.of(letterStr);
                if (Cell.memberCell(letterAtom, condA) == null
                        && Cell.memberCell(letterAtom, condB) == null) {
                    newLetters = Cell.cons(letterAtom, newLetters);
                    remaining--;
                }
                letter++;
            }
            // Reversed so that the k-th new letter replaces the k-th constraint letter in the zip.
            newLetters = Cell.reverse(newLetters);
            b = substitute(Cell.zip(constraint, newLetters), b);
            // Renaming changes the sort order of commutative operands, so the tree is sorted again
            // at the levels where checkLevel compares structurally.
            if (level >= 3 && level < 8) {
                b = normalizeInPlace(b);
            }
            // From here on the renamed letters are the ones permuted.
            constraint = newLetters;
        }
        // Start with the identity and walk the permutations in lexicographic order.
        int[] perm = new int[count + 1];
        boolean more = true;
        // The permutation lives in perm[1..count]; slot 0 is never read.
        initIdentity(perm, count);
        while (more) {
            MathNode permuted = buildSequence(perm, count, constraint);
            // substitute builds fresh cells, so the in-place sorting below leaves b intact for the
            // next permutation.
            MathNode columnAtom = substitute(Cell.zip(permuted, remainingA), b);
            if (level >= 3 && level < 8) {
                columnAtom = normalizeInPlace(columnAtom);
            }
            if (checkLevel(typeText, a, columnAtom, level, outOfDomainOut)) {
                return true;
            }
            // With zero or one letter only the identity is tried.
            more = nextPermutation(perm, count);
        }
        return false;
    }

    // ========== Single-pair check ==========

    /**
     * Checks one (lhs, rhs) pair. Both sides and {@code dataRoot} are
     * normalized with {@link #normalizeChecked}. Above level 4 the levels
     * are tried downwards to 5, and the first level at which both sides
     * can be folded decides.
     */
    public static boolean tryPair(EditorBlock typeText, MathNode lhs, MathNode rhs,
                           boolean displayForm, int level, MathNode dataRoot,
                           MathNode[] outOfDomainOut) {
        // displayForm is passed as the lower-case flag of toTree, so with it variables compare
        // without regard to case.
        MathNode a = normalizeChecked(lhs, displayForm, level >= 3, level);
        MathNode b = normalizeChecked(rhs, displayForm, level >= 3, level);
        // The letters of dataRoot become the constraint letters that checkWithConstraint permutes.
        MathNode cond = asConjunction(normalizeChecked(dataRoot, displayForm, level >= 3, level));

        // Up to level 4 nothing is folded: the trees are compared as built, with commutative
        // operands sorted from level 3 on.
        if (level <= 4) {
            return checkWithConstraint(typeText, a, b, level, cond, outOfDomainOut);
        }
        // Naturals and decimals become numbers once, before any folding, so every level below
        // starts from the same trees.
        MathNode s6A = simplifyNested(a);
        MathNode s6B = simplifyNested(b);
        // Both sides are folded at the same level, and if either fails, both move one level down.
        // weaken fails for every level from 8 to 19, so those levels are compared at 7. From 20
        // on, the first pass returns the trees unchanged and RootSolver decides.
        for (int down = level; down >= 5; down--) {
            MathNode wA = weaken(typeText, s6A, true, down);
            MathNode wB = weaken(typeText, s6B, true, down);
            if (wA == LabelKeys.labelError || wB == LabelKeys.labelError) continue;
            return checkWithConstraint(typeText, wA, wB, down, cond, outOfDomainOut);
        }
        // Reached only for levels 5 to 19, when no level down to 5 folds both sides. The unfolded
        // trees are then compared at the original level.
        return checkWithConstraint(typeText, s6A, s6B, level, cond, outOfDomainOut);
    }

    /**
     * Normalizes one expression: converts it to a tree, folds nested
     * numbers and, above level 4, folds at the highest level from
     * {@code level} down to 5 that succeeds. Falls back to the plain tree.
     */
    public static MathNode normalizeAt(EditorBlock typeText, MathNode arg,
                                       boolean displayForm, int level) {
        MathNode s = normalizeChecked(arg, displayForm, false, level);
        MathNode rAfterDeclare = simplifyNested(s);
        if (level <= 4) {
            // If converting the numbers fails, the plain tree is returned.
            return (rAfterDeclare == LabelKeys.labelError) ? s : rAfterDeclare;
        }
        MathNode rCheckDown = LabelKeys.labelError;
        // From level 20 on, the first pass returns the converted tree; levels 8 to 19 start
        // folding at 7.
        for (int down = level; down >= 5 && rCheckDown == LabelKeys.labelError; down--) {
            rCheckDown = weaken(typeText, rAfterDeclare, false, down);
        }
        // The fallback is the tree before number conversion.
        return (rCheckDown == LabelKeys.labelError) ? s : rCheckDown;
    }

    /**
     * Rebuilds a subscript or exponent tree. When the base box takes a
     * single argument and accepts the scripts, they are attached to a copy
     * of it; otherwise the result is a power box.
     */
    private static MathNode liftQuantifiers(MathNode a) {
        MathNode third = null;
        MathNode second = null;
        // The exponent is unwrapped before the index because toTree puts the power node outside
        // the index node.
        if (Cell.car(a) == LabelKeys.labelExponentOperator) {
            second = simplify(Cell.third(a));
            a = Cell.second(a);
        }
        if (a instanceof Cell && Cell.car(a) == LabelKeys.labelIndexOperator) {
            third = simplify(Cell.third(a));
            a = Cell.second(a);
        }
        MathNode simple = simplify(a);
        MathNode rPart = simple.getLeft();
        if (FormulaParser.getOperandCount(rPart) == 1
                && (MathNode.getAttributeNode(rPart, (Object) LabelKeys.labelNoExponent) == null
                        || second == null)) {
            MathNode clonedBody = Cell.copy(simple.getParent());
            FormulaParser.attachScripts(rPart, FormulaParser.getOperandCount(rPart), third, second, clonedBody);
            return FormulaParser.build(rPart, null, clonedBody, "");
        }
        return FormulaParser.build(LabelKeys.labelPower, null,
                new Cell(simple, second), "");
    }

    /** Same as {@code simplifyWith(arg, true)}. */
    public static MathNode simplify(MathNode arg) {
        return simplifyWith(arg, true);
    }

    /**
     * Rebuilds a formula box from a list tree.
     *
     * <p>Inverse operands are collected as divisors. In a product, the
     * first operand without letters is kept as a leading factor; a quotient
     * or minus sign on it is moved out to the whole product.</p>
     */
    public static MathNode simplifyWith(MathNode arg, boolean keepTrailingZeros) {
        if (arg == LabelKeys.labelError)
            return LabelKeys.labelError;
        if (arg instanceof MathUtils) {
            // Already a box: only products are regrouped.
            if (arg.getLeft() == LabelKeys.labelMultiply)
                return factorCommon(arg);
            return arg;
        }
        // A bare atom becomes a variable box.
        if (!(arg instanceof Cell))
            return FormulaParser.build(LabelKeys.labelVar, null, new Cell(arg), "");
        // A one-element list such as (label), which toTree makes for a symbol box, becomes an
        // empty box of that label.
        if (Cell.cdr(arg) == null) {
            return FormulaParser.build(Cell.car(arg), null, null, "");
        }
        if (NumberOps.isNumber(arg))
            return NumberOps.format(arg, keepTrailingZeros);
        if (ComplexNumber.isApprox(arg))
            return ExprSimplifier.formatRational(arg, null);
        MathNode head = Cell.car(arg);
        if (head == LabelKeys.labelIndexOperator || head == LabelKeys.labelExponentOperator) {
            return liftQuantifiers(arg);
        }
        MathNode list = Cell.cdr(arg);
        if (head == LabelKeys.labelNat)
            return wrapNegations(list);
        MathNode newtypes = null;
        MathNode answers = null;
        MathNode power1 = null;
        while (list != null) {
            MathNode cell = Cell.car(list);
            boolean inverse = (cell instanceof Cell
                              && Cell.car(cell) == LabelKeys.labelInverse);
            if (inverse)
                cell = Cell.second(cell);
            // Operands are always rebuilt with keepTrailingZeros true; the flag only reaches a
            // number at the top.
            MathNode item = simplify(cell);
            if (item == LabelKeys.labelError)
                return LabelKeys.labelError;
            if (head == LabelKeys.labelMultiply) {
                // A factor of the form (blank / x) turns into x with the
                // inverse flag flipped.
                if (item.getLeft() == LabelKeys.labelDivide
                        && MathLayoutBuilder.isUnit(FormulaParser.getFirstChild(item))) {
                    item = FormulaParser.getArgAt(item, 1);
                    inverse = !inverse;
                }
                // The letter test runs on the tree, not on the rebuilt box. Only the first
                // letter-free, non-inverse factor becomes the leading factor; later ones stay in
                // place.
                if (isOperatorOnly(cell)
                        && power1 == null && !inverse) {
                    power1 = item;
                } else {
                    if (inverse) {
                        answers = Cell.cons(item, answers);
                    } else {
                        newtypes = Cell.cons(item, newtypes);
                    }
                }
            } else if (inverse) {
                // Outside products, inverse operands still become divisors.
                answers = Cell.cons(item, answers);
            } else
                newtypes = Cell.cons(item, newtypes);
            list = Cell.cdr(list);
        }
        newtypes = Cell.reverse(newtypes);
        answers = Cell.reverse(answers);
        // Drop a leading blank factor of a product.
        if (head == LabelKeys.labelMultiply && newtypes != null && MathLayoutBuilder.isUnit(Cell.car(newtypes))) {
            newtypes = Cell.cdr(newtypes);
        }
        // A minus sign on the leading factor is moved out to the whole result.
        int minusPrefix = 1;
        if (power1 != null && power1.getLeft() == LabelKeys.labelMinus) {
            minusPrefix = -1;
            power1 = FormulaParser.getFirstChild(power1);
        }
        // A quotient as leading factor, or any divisor, merges the leading
        // factor into the numerator and denominator.
        if (power1 != null && (power1.getLeft() == LabelKeys.labelDivide || answers != null)) {
            // Example: (* 3 x (inv y)) gives the leading factor 3, the factor x and the divisor y,
            // so 3 joins the numerator: 3·x / y. For (* 2/3 x) the 2 joins the numerator and the 3
            // the divisors: 2·x / 3.
            MathNode lhs = power1;
            MathNode divisor = null;
            if (power1.getLeft() == LabelKeys.labelDivide) {
                lhs = FormulaParser.getFirstChild(power1);
                divisor = FormulaParser.getArgAt(power1, 1);
            }
            if (!MathLayoutBuilder.isUnit(lhs)) {
                newtypes = Cell.cons(lhs, newtypes);
            }
            if (divisor != null) {
                answers = Cell.cons(divisor, answers);
            }
            power1 = null;
        }
        // A product made only of divisors gets an empty text numerator, the (blank / x) form
        // handled above and in factorCommon.
        if (newtypes == null) {
            newtypes = new Cell(MathLayoutBuilder.makeTextNode(""));
        }
        if (head == LabelKeys.labelMultiply && Cell.length(newtypes) == 1) {
            arg = Cell.car(newtypes);
        } else {
            arg = FormulaParser.build(head, null, newtypes, "");
        }
        if (answers != null) {
            MathNode divisor;
            if (Cell.length(answers) == 1) {
                divisor = Cell.car(answers);
            } else {
                divisor = FormulaParser.build(LabelKeys.labelMultiply, null, answers, "");
            }
            arg = FormulaParser.build(LabelKeys.labelDivide, null, new Cell(arg, divisor), "");
        }
        // Without divisors the leading factor stays in front: (* 3 x) gives 3·x.
        if (power1 != null) {
            arg = FormulaParser.build(LabelKeys.labelMultiply, null, new Cell(power1, arg), "");
        }
        if (minusPrefix == -1) {
            arg = FormulaParser.build(LabelKeys.labelMinus, null, new Cell(arg), "");
        }
        return arg;
    }

    /**
     * Turns a product box containing a factor {@code (blank / x)} into one
     * quotient: the numerators of all factors over the product of all
     * denominators. Other boxes are returned unchanged.
     */
    private static MathNode factorCommon(MathNode arg) {
        if (arg.getLeft() != LabelKeys.labelMultiply)
            return arg;
        MathNode list = arg.getParent();
        MathNode phonemes = null;
        MathNode phonemes1 = null;
        boolean blank = false;
        while (list != null) {
            MathNode item = Cell.car(list);
            // Unwrap parentheses.
            while (item.getLeft() == LabelKeys.labelParenthesis) {
                item = FormulaParser.getFirstChild(item);
            }
            // Example: a · (blank / b) · (c / d) becomes (a · c) / (b · d).
            if (item.getLeft() == LabelKeys.labelDivide) {
                if (MathLayoutBuilder.isUnit(FormulaParser.getFirstChild(item))) {
                    blank = true;
                } else {
                    phonemes = Cell.append2(phonemes, FormulaParser.getFirstChild(item));
                }
                phonemes1 = Cell.append2(phonemes1, FormulaParser.getSecondChild(item));
            } else {
                phonemes = Cell.append2(phonemes, item);
            }
            list = Cell.cdr(list);
        }
        // Nothing changes unless some factor had a blank numerator.
        if (blank && phonemes1 != null) {
            MathNode numerator, denominator;
            if (phonemes == null) {
                numerator = MathLayoutBuilder.makeTextOf(arg);
            } else if (Cell.length(phonemes) == 1) {
                numerator = Cell.car(phonemes);
            } else {
                numerator = FormulaParser.build(LabelKeys.labelMultiply, null,
                                                 phonemes, arg.getText());
            }
            if (Cell.length(phonemes1) == 1) {
                denominator = Cell.car(phonemes1);
            } else {
                denominator = FormulaParser.build(LabelKeys.labelMultiply, null,
                                                   phonemes1, arg.getText());
            }
            return FormulaParser.build(LabelKeys.labelDivide, null,
                                           new Cell(numerator, denominator), arg.getText());
        }
        return arg;
    }

    /** Builds a natural number box, wrapping each element of the list in a digit box. */
    private static MathNode wrapNegations(MathNode list) {
        MathNode acc = null;
        while (list != null) {
            acc = Cell.cons(FormulaParser.build(LabelKeys.labelDigit, null,
                                                     new Cell(Cell.car(list)), ""), acc);
            list = Cell.cdr(list);
        }
        return FormulaParser.build(LabelKeys.labelNat, null,
                Cell.reverse(acc), "");
    }

    /** Applies {@link #simplifyWith} to every element of the list. */
    public static MathNode simplifyList(MathNode list, boolean keepTrailingZeros) {
        MathNode out = null;
        while (list != null) {
            out = Cell.cons(simplifyWith(Cell.car(list), keepTrailingZeros), out);
            list = Cell.cdr(list);
        }
        return Cell.reverse(out);
    }

    // ========== Tree conversion ==========

    /** Converts a box to a tree and, if asked, normalizes it in place. */
    public static MathNode normalizeChecked(MathNode tree, boolean displayForm, boolean normalize, int level) {
        MathNode result = toTree(tree, null, displayForm, level);
        if (normalize) {
            result = normalizeInPlace(result);
        }
        return result;
    }

    /**
     * Folds the numbers of a tree at the given level; trees are returned
     * unchanged from level 20 on, and {@code labelError} is returned above
     * level 7 or when folding fails.
     */
    public static MathNode weaken(EditorBlock typeText, MathNode tree, boolean normalize, int level) {
        if (level >= 20) {
            return tree;
        }
        MathNode result = LabelKeys.labelError;
        // Levels 8 to 19 have no folding and always fail.
        if (level <= 7) {
            result = foldNumbers(tree, null, level);
        }
        if (result == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        if (normalize) {
            result = normalizeInPlace(result);
        }
        return result;
    }

    /**
     * Converts a formula box into a list tree {@code (head args...)}.
     * Arguments past the main ones become index and power nodes; from
     * level 2 on, quotients become products with inverse factors and
     * associative operators are flattened; from level 4 on, neutral
     * elements are dropped.
     */
    public static MathNode toTree(MathNode box, MathNode parentHead, boolean lowerCaseVars, int level) {
        MathNode label = box.getLeft();
        if (box instanceof SymbolBox) {
            MathNode content = FormulaParser.getFirstChild(box);
            if (label == LabelKeys.labelDigit) {
                return content;
            }
            if (label == LabelKeys.labelVar) {
                if (lowerCaseVars) {
                    return Symbol.of(Symbol.textOf(content).toLowerCase());
                }
                return content;
            }
            return new Cell(label);
        }
        if (label == LabelKeys.labelCompare) {
            return chainToTree(box, lowerCaseVars, level);
        }
        MathNode head = FormulaParser.unwrapRoot(label);
        MathNode children = box.getParent();
        MathNode args = null;
        boolean flatten = level >= 2
                && MathNode.getAttributeNode(head, (Object) LabelKeys.labelAssociative) != null;
        MathNode indexArg = FormulaParser.emptyNode();
        MathNode powerArg = FormulaParser.emptyNode();
        int mainCount = FormulaParser.getOperandCount(box);
        int index = 0;
        while (children != null) {
            MathNode child = Cell.car(children);
            MathNode childTree = toTree(child, head, lowerCaseVars, level);
            // Children past the main arguments are scripts. The first is the index and later ones
            // the power, each replacing the one before. Empty and placeholder children are
            // ignored.
            if (index >= mainCount) {
                if (!FormulaParser.isEmptyNode(child) && !MathLayoutBuilder.isPlaceholder(child)) {
                    if (index == mainCount) {
                        indexArg = childTree;
                    } else {
                        powerArg = childTree;
                    }
                }
            } else if (level >= 2 && head == LabelKeys.labelDivide) {
                // Numerator factors are kept, denominator factors are inverted.
                if (childTree instanceof Cell && Cell.car(childTree) == LabelKeys.labelMultiply) {
                    // Example: (a·b) / c gives the arguments a, b, (inv c). A factor already
                    // inverted in the denominator loses its inverse instead of getting a second
                    // one.
                    for (MathNode factors = Cell.cdr(childTree); factors != null; factors = Cell.cdr(factors)) {
                        if (index == 0) {
                            args = Cell.append2(args, Cell.car(factors));
                        } else {
                            MathNode factor = Cell.car(factors);
                            if (factor instanceof Cell && Cell.car(factor) == LabelKeys.labelInverse) {
                                args = Cell.append2(args, Cell.second(factor));
                            } else {
                                args = Cell.append2(args, new Cell(LabelKeys.labelInverse, factor));
                            }
                        }
                    }
                } else if (index == 0) {
                    args = Cell.append2(args, childTree);
                } else {
                    args = Cell.append2(args, new Cell(LabelKeys.labelInverse, childTree));
                }
            } else if (flatten && childTree instanceof Cell && Cell.car(childTree) == head) {
                // Operands with the same associative head are spliced in: (+ a (+ b c)) becomes (+
                // a b c).
                args = Cell.concatCopies(args, Cell.cdr(childTree));
            } else {
                args = Cell.append2(args, childTree);
            }
            children = Cell.cdr(children);
            index++;
        }
        Cell scripted = null;
        if (!FormulaParser.isEmptyNode(indexArg)) {
            scripted = new Cell(LabelKeys.labelIndexOperator, Cell.cons(head, args), indexArg);
        }
        if (!FormulaParser.isEmptyNode(powerArg)) {
            if (scripted == null) {
                scripted = new Cell(LabelKeys.labelPower, Cell.cons(head, args), powerArg);
            } else {
                scripted = new Cell(LabelKeys.labelPower, scripted, powerArg);
            }
        }
        // Scripted nodes return before the quotient switch, the grouping removal and the
        // neutral-element removal below.
        if (scripted != null) {
            return scripted;
        }
        // Level 1 keeps every head, quotients and groupings included.
        if (level == 1) {
            return Cell.cons(head, args);
        }
        if (head == LabelKeys.labelDivide) {
            head = LabelKeys.labelMultiply;
        }
        int argCount = Cell.length(args);
        MathNode firstArg = Cell.car(args);
        if (argCount == 1 && (head == LabelKeys.labelParenthesis || head == LabelKeys.labelBracket
                || head == LabelKeys.labelBrace
                || MathNode.getAttributeNode(head, (Object) LabelKeys.labelGroup) == LabelKeys.labelTransparent)) {
            return firstArg;
        }
        if (argCount == 1 && FormulaParser.isUnaryWrapper(head) && Cell.length(firstArg) == 2) {
            return Cell.second(firstArg);
        }
        MathNode result = Cell.cons(head, args);
        // Children were converted first, so their naturals are already stripped when this node's
        // neutral operands are tested.
        if (level >= 4) {
            result = dropNeutralElements(result, parentHead);
        }
        // A negation becomes a product with minus one.
        if (result instanceof Cell && Cell.car(result) == LabelKeys.labelMinus) {
            // Example: (minus x) becomes (* -1 x), and (minus (* a b)) becomes (* -1 a b), so a
            // sign folds as a numeric factor. This runs after neutral elements are dropped, so
            // from level 4 on minus zero is already zero.
            MathNode negated = Cell.second(result);
            if (negated instanceof Cell && Cell.car(negated) == LabelKeys.labelMultiply) {
                return Cell.listOf3(LabelKeys.labelMultiply, NumberOps.minusOne(), Cell.cdr(negated));
            }
            return new Cell(LabelKeys.labelMultiply, NumberOps.minusOne(), negated);
        }
        return result;
    }

    /**
     * Converts a chain of comparisons {@code a op1 b op2 c} into the
     * conjunction of {@code (op1 a b)} and {@code (op2 b c)}.
     */
    private static MathNode chainToTree(MathNode box, boolean lowerCaseVars, int level) {
        MathNode operands = box.getParent();
        // operators advances together with operands, so its first element is never read: element k
        // joins operands k-1 and k.
        MathNode operators = box.getRight();
        MathNode previous = null;
        MathNode comparisons = null;
        while (operands != null) {
            MathNode current = toTree(Cell.car(operands), LabelKeys.labelCompare, lowerCaseVars, level);
            if (previous != null) {
                comparisons = Cell.cons(new Cell(Cell.car(operators), previous, current), comparisons);
            }
            previous = current;
            operands = Cell.cdr(operands);
            operators = Cell.cdr(operators);
        }
        // With two operands the single comparison is returned without an and node.
        if (Cell.length(comparisons) == 1) {
            return Cell.car(comparisons);
        }
        return Cell.cons(LabelKeys.labelAnd, Cell.reverse(comparisons));
    }

    /** Whether the tree is the natural number one. */
    private static boolean isNatOne(MathNode tree) {
        // Digits are compared by identity with the shared atoms Identifiers.ONE and ZERO, and only
        // a one-digit natural matches.
        return tree instanceof Cell && Cell.car(tree) == LabelKeys.labelNat && Cell.length(tree) == 2
                && Cell.second(tree) == Symbol.one;
    }

    /** Whether the tree is the inverse of the natural number one. */
    private static boolean isInverseOfOne(MathNode tree) {
        return tree instanceof Cell && Cell.car(tree) == LabelKeys.labelInverse && isNatOne(Cell.second(tree));
    }

    /** Whether the tree is the natural number zero. */
    private static boolean isNatZero(MathNode tree) {
        return tree instanceof Cell && Cell.car(tree) == LabelKeys.labelNat && Cell.length(tree) == 2
                && Cell.second(tree) == Symbol.zero;
    }

    /**
     * Removes leading zeros of natural numbers, trailing zeros of decimals,
     * zero terms of sums, factors one of products and the sign of minus
     * zero.
     */
    public static MathNode dropNeutralElements(MathNode tree, MathNode parentHead) {
        if (!(tree instanceof Cell)) {
            return tree;
        }
        MathNode head = Cell.car(tree);
        // A natural inside a decimal keeps its zeros here; the decimal case below strips each part
        // from its own end.
        if (head == LabelKeys.labelNat && parentHead != LabelKeys.labelDecimal) {
            return stripLeadingZeros(tree);
        }
        if (head == LabelKeys.labelDecimal) {
            MathNode integerPart = stripLeadingZeros(Cell.second(tree));
            MathNode fractionPart = stripTrailingZeros(Cell.third(tree));
            // Example: 007.500 becomes (decimal 7 5), and 3.000 becomes the natural 3.
            if (fractionPart instanceof Cell && Cell.length(fractionPart) == 2
                    && Cell.second(fractionPart) == Symbol.zero) {
                return integerPart;
            }
            return new Cell(head, integerPart, fractionPart);
        }
        MathNode first = Cell.second(tree);
        if (head == LabelKeys.labelMinus && isNatZero(first)) {
            return first;
        }
        // Unary heads are left alone.
        if (FormulaParser.getOperandCount(head) < 2) {
            return tree;
        }
        if (head != LabelKeys.labelPlus && head != LabelKeys.labelMultiply) {
            return tree;
        }
        MathNode rest = Cell.cdr(tree);
        MathNode kept = null;
        // An operand is dropped when it is a zero term of a sum, or a factor one or the inverse of
        // one in a product.
        for (; rest != null; rest = Cell.cdr(rest)) {
            MathNode operand = Cell.car(rest);
            if ((head != LabelKeys.labelPlus || !isNatZero(operand))
                    && (head != LabelKeys.labelMultiply || !isNatOne(operand) && !isInverseOfOne(operand))) {
                kept = Cell.cons(operand, kept);
            }
        }
        // When every operand is neutral, a sum becomes 0 and a product 1.
        if (kept == null) {
            if (head == LabelKeys.labelPlus) {
                return new Cell(LabelKeys.labelNat, Symbol.zero);
            }
            return new Cell(LabelKeys.labelNat, Symbol.one);
        }
        if (Cell.length(kept) == 1) {
            return Cell.car(kept);
        }
        return Cell.cons(head, Cell.reverse(kept));
    }

    // ========== Number folding ==========

    /**
     * Folds the numbers of a tree as far as the level allows. Returns
     * {@code labelError} when a computation fails.
     */
    public static MathNode foldNumbers(MathNode tree, MathNode parentHead, int level) {
        if (!(tree instanceof Cell)) {
            return tree;
        }
        MathNode head = Cell.car(tree);
        if (head == LabelKeys.labelVerbatim) {
            return tree;
        }
        // An inverse whose operand is already a number becomes its reciprocal here, at every
        // level.
        if (head == LabelKeys.labelInverse) {
            MathNode inverted = Cell.second(tree);
            if (NumberOps.isNumber(inverted)) {
                return NumberOps.reciprocal(inverted);
            }
        }
        MathNode rest = Cell.cdr(tree);
        MathNode folded = null;
        for (; rest != null; rest = Cell.cdr(rest)) {
            MathNode operand = foldNumbers(Cell.car(rest), head, level);
            if (operand == LabelKeys.labelError) {
                return LabelKeys.labelError;
            }
            folded = Cell.cons(operand, folded);
        }
        MathNode operands = Cell.reverse(folded);
        MathNode first = Cell.car(operands);
        MathNode second = Cell.second(operands);
        // isNumberAtLevel is false below level 5, so nothing is folded there.
        if (head == LabelKeys.labelMinus && isNumberAtLevel(first, level)) {
            return NumberOps.negate(first);
        }
        // Powers are computed only with an integer exponent that the level allows.
        if (head != LabelKeys.labelPower && head != LabelKeys.labelExponentOperator
                || !isNumberAtLevel(first, level) || !NumberOps.isWholeNumber(second)
                || level != 7 && (level != 6 || !NumberOps.isNonZero(first)) && !NumberOps.isNonNegative(second)) {
            if (head == LabelKeys.labelPlus) {
                return foldSum(operands, level);
            }
            if (head == LabelKeys.labelMultiply) {
                // Up to level 6, inverse and unit-fraction factors are gathered into one quotient;
                // at level 7 reciprocals are plain numbers and are multiplied directly.
                if (level <= 6) {
                    return foldProductWithInverses(operands, level);
                }
                return foldProduct(operands);
            }
            if (head == LabelKeys.labelInverse) {
                if (level == 7 && isNumberAtLevel(first, level)) {
                    return NumberOps.reciprocal(first);
                }
                // Inside a product the inverse stays an inverse; elsewhere it becomes the quotient
                // 1 / x.
                if (parentHead == LabelKeys.labelMultiply) {
                    return Cell.cons(LabelKeys.labelInverse, operands);
                }
                return Cell.listOf3(LabelKeys.labelDivide, NumberOps.one(), operands);
            }
            return Cell.cons(head, operands);
        }
        // Reached only when the test above lets a power through. At level 7 any integer exponent
        // is used, at level 6 a negative one only with a non-zero base, and otherwise only a
        // non-negative one. Example: 2^-1 stays as it is at level 5, where 1/2 is no integer, and
        // becomes 1/2 at level 6; 0^-1 is computed only at level 7.
        return NumberOps.power(first, second);
    }

    /**
     * Whether the node is a number that may be computed at the level:
     * integers at 5, rationals at 6, any number from 7 on.
     */
    public static boolean isNumberAtLevel(MathNode node, int level) {
        if (level == 5 && NumberOps.isWholeNumber(node) || level == 6 && NumberOps.isExact(node)
                || level >= 7 && NumberOps.isNumber(node)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the numeric terms of a sum; their total takes the place of the
     * first numeric term and is left out when it is zero.
     */
    private static MathNode foldSum(MathNode terms, int level) {
        MathNode others = null;
        MathNode sum = null;
        for (; terms != null; terms = Cell.cdr(terms)) {
            MathNode term = Cell.car(terms);
            if (isNumberAtLevel(term, level)) {
                if (sum == null) {
                    sum = term;
                    // The placeholder marks where the first numeric term stood, so the total takes
                    // its place. Example: (+ x 2 y 3) gives (+ x 5 y), (+ x 2 -2) gives x, and (+
                    // 2 -2) gives the number zero.
                    others = Cell.cons(CachedNumber.PLACEHOLDER, others);
                } else {
                    sum = NumberOps.add(sum, term);
                }
                if (sum == LabelKeys.labelError) {
                    return LabelKeys.labelError;
                }
            } else {
                others = Cell.cons(term, others);
            }
        }
        // Only an empty sum leaves others empty, because once a number is seen the placeholder is
        // in the list.
        if (others == null) {
            return sum;
        }
        if (sum != null) {
            int position = Cell.indexOfCar(CachedNumber.PLACEHOLDER, others);
            if (position == -1) {
                return LabelKeys.labelError;
            }
            if (NumberOps.isZero(sum)) {
                others = Cell.removeAt(others, position);
            } else {
                others = Cell.setAt(others, position, sum);
            }
        }
        MathNode result = Cell.reverse(others);
        // Reached when the numbers cancel and no other term is left.
        if (result == null) {
            return NumberOps.zero();
        }
        if (Cell.length(result) == 1) {
            return Cell.car(result);
        }
        return Cell.cons(LabelKeys.labelPlus, result);
    }

    /** Multiplies the numeric factors of a product at level 7. */
    private static MathNode foldProduct(MathNode factors) {
        MathNode others = null;
        MathNode product = null;
        for (; factors != null; factors = Cell.cdr(factors)) {
            MathNode factor = Cell.car(factors);
            if (isNumberAtLevel(factor, 7)) {
                if (product == null) {
                    product = factor;
                } else {
                    product = NumberOps.multiply(product, factor);
                }
                if (product == LabelKeys.labelError) {
                    return LabelKeys.labelError;
                }
            } else {
                others = Cell.cons(factor, others);
            }
        }
        // A zero product absorbs every other factor: (* 2 x 0) gives 0. Otherwise a product other
        // than one leads: (* 2 x 3) gives (* 6 x).
        if (others != null && !NumberOps.isZero(product)) {
            MathNode result = Cell.reverse(others);
            if (product != null && !NumberOps.isOne(product)) {
                result = Cell.cons(product, result);
            }
            if (result == null) {
                return NumberOps.one();
            }
            if (Cell.length(result) == 1) {
                return Cell.car(result);
            }
            return Cell.cons(LabelKeys.labelMultiply, result);
        }
        return product;
    }

    /**
     * Multiplies the numeric factors of a product and, separately, the
     * integer denominators of inverse factors, which come back as one
     * quotient {@code 1 / denominator}. A zero denominator is an error.
     */
    private static MathNode foldProductWithInverses(MathNode factors, int level) {
        MathNode others = null;
        MathNode product = null;
        MathNode denominator = null;
        for (; factors != null; factors = Cell.cdr(factors)) {
            MathNode factor = Cell.car(factors);
            if (isNumberAtLevel(factor, level)) {
                if (product == null) {
                    product = factor;
                } else {
                    product = NumberOps.multiply(product, factor);
                }
                if (product == LabelKeys.labelError) {
                    return LabelKeys.labelError;
                }
            } else {
                MathNode inverted = null;
                if (factor instanceof Cell && Cell.car(factor) == LabelKeys.labelInverse
                        && NumberOps.isWholeNumber(Cell.second(factor))) {
                    inverted = Cell.second(factor);
                } else if (NumberOps.isNumber(factor) && NumberOps.isWholeNumber(NumberOps.reciprocal(factor))) {
                    inverted = NumberOps.reciprocal(factor);
                }
                if (inverted != null) {
                    if (denominator == null) {
                        denominator = inverted;
                    } else {
                        denominator = NumberOps.multiply(denominator, inverted);
                    }
                    if (denominator == LabelKeys.labelError) {
                        return LabelKeys.labelError;
                    }
                } else {
                    others = Cell.cons(factor, others);
                }
            }
        }
        // A zero denominator makes the whole fold fail.
        if (NumberOps.isZero(denominator)) {
            return LabelKeys.labelError;
        }
        // A denominator of one is dropped. The quotient is consed onto the reversed list, so it
        // ends up after the other factors.
        if (denominator != null && !NumberOps.isOne(denominator)) {
            others = Cell.cons(new Cell(LabelKeys.labelDivide, NumberOps.one(), denominator), others);
        }
        if (others != null && !NumberOps.isZero(product)) {
            MathNode result = Cell.reverse(others);
            if (product != null && !NumberOps.isOne(product)) {
                result = Cell.cons(product, result);
            }
            if (Cell.length(result) == 1) {
                return Cell.car(result);
            }
            return Cell.cons(LabelKeys.labelMultiply, result);
        }
        return product;
    }

    /** Removes the leading zero digits of a natural number, keeping the last digit. */
    private static MathNode stripLeadingZeros(MathNode tree) {
        if (!(tree instanceof Cell)) {
            return tree;
        }
        MathNode digits;
        // Stops at the last digit, so (nat 0 0 7) gives (nat 7) and (nat 0 0) gives (nat 0).
        for (digits = Cell.cdr(tree); Cell.cdr(digits) != null && Cell.car(digits) == Symbol.zero;
                digits = Cell.cdr(digits)) {}
        return Cell.cons(Cell.car(tree), digits);
    }

    /** Removes the trailing zero digits of a natural number, keeping the first digit. */
    private static MathNode stripTrailingZeros(MathNode tree) {
        if (!(tree instanceof Cell)) {
            return tree;
        }
        MathNode digits;
        // Walks the digits from the end: (nat 5 0 0) gives (nat 5).
        for (digits = Cell.reverse(Cell.cdr(tree)); Cell.cdr(digits) != null && Cell.car(digits) == Symbol.zero;
                digits = Cell.cdr(digits)) {}
        return Cell.cons(Cell.car(tree), Cell.reverse(digits));
    }

    // ========== Helper primitives ==========

    /**
     * Replaces atoms by structural identity.
     * {@code subl} is a list of {@code (atom value)} pairs.
     */
    public static MathNode substitute(MathNode subl, MathNode tree) {
        // Atoms are matched by identity, and the first matching pair wins.
        if (!(tree instanceof Cell)) {
            MathNode sub = subl;
            while (sub != null) {
                MathNode entry = Cell.car(sub);
                if (Cell.car(entry) == tree)
                    return Cell.second(entry);
                sub = Cell.cdr(sub);
            }
            return tree;
        }
        MathNode acc = null;
        MathNode cur = Cell.cdr(tree);
        while (cur != null) {
            MathNode child = Cell.car(cur);
            MathNode newChild = substitute(subl, child);
            acc = Cell.cons(newChild, acc);
            cur = Cell.cdr(cur);
        }
        MathNode result = Cell.reverse(acc);
        // Heads are never replaced, and every list level is built anew, so tree itself is not
        // changed.
        return Cell.cons(Cell.car(tree), result);
    }

    /**
     * Normalizes a tree in place, children first: operands of commutative
     * heads are sorted, and heads with a normalized form get it with their
     * first two operands swapped.
     */
    private static MathNode normalizeInPlace(MathNode tree) {
        if (!(tree instanceof Cell))
            return tree;
        MathNode hd = Cell.car(tree);
        MathNode children = Cell.cdr(tree);
        MathNode cCur = children;
        // Children are sorted first, so operands are compared in their final form.
        while (cCur != null) {
            MathNode item = Cell.car(cCur);
            if (item instanceof Cell) {
                normalizeInPlace(item);
            }
            cCur = Cell.cdr(cCur);
        }
        MathNode hs;
        hs = MathNode.getAttributeNode(hd, (Object) LabelKeys.labelCommutative);
        if (hs != null) {
            MathNode nonAb = Cell.cdr(tree);
            MathNode reordered = Cell.sortIfNeeded(null, LabelKeys.labelLess, null, nonAb);
            // This changes tree itself, together with every list that shares its cells.
            Cell.setCdr(tree, reordered);
            return tree;
        }
        hs = MathNode.getAttributeNode(hd, (Object) LabelKeys.labelCommutesNormTo);
        if (hs != null) {
            // (h x y ...) becomes (h' y x ...), where h' is the labelCommutesNormTo attribute of
            // h.
            Cell.setCar(tree, hs);
            MathNode a = Cell.nth(tree, 1);
            Cell.setAt(tree, 1, Cell.nth(tree, 2));
            Cell.setAt(tree, 2, a);
        }
        return tree;
    }

    /** The sorted list of distinct letter atoms of the tree. */
    public static MathNode asConjunction(MathNode tree) {
        return Cell.sortIfNeeded(null, LabelKeys.labelLess, null, collectLetters(tree, null));
    }

    /** Adds the atoms of the tree whose name starts with a letter to {@code found}, without duplicates. */
    public static MathNode collectLetters(MathNode tree, MathNode found) {
        String name = Symbol.textOf(tree);
        // A non-empty name marks an atom. Only atoms starting with a letter are kept, so digits
        // and operator atoms are skipped.
        if (!name.isEmpty()) {
            if (!Character.isLetter(name.charAt(0))) {
                return found;
            }
            if (Cell.memberCell(tree, found) != null) {
                return found;
            }
            return Cell.cons(tree, found);
        }
        if (!(tree instanceof Cell)) {
            return found;
        }
        // Heads are skipped; only the operands are searched.
        for (MathNode rest = Cell.cdr(tree); rest != null; rest = Cell.cdr(rest)) {
            found = collectLetters(Cell.car(rest), found);
        }
        return found;
    }

    /** Whether no atom of the tree has a name starting with a letter. */
    public static boolean isOperatorOnly(MathNode tree) {
        String name = Symbol.textOf(tree);
        if (!name.isEmpty()) {
            return !Character.isLetter(name.charAt(0));
        }
        if (!(tree instanceof Cell)) {
            return true;
        }
        for (MathNode rest = Cell.cdr(tree); rest != null; rest = Cell.cdr(rest)) {
            if (!isOperatorOnly(Cell.car(rest))) {
                return false;
            }
        }
        return true;
    }

    /** Converts the natural and decimal numbers of a tree into numbers. */
    private static MathNode simplifyNested(MathNode tree) {
        if (!(tree instanceof Cell)) {
            return tree;
        }
        MathNode head = Cell.car(tree);
        MathNode rest = Cell.cdr(tree);
        MathNode converted = null;
        if (head == LabelKeys.labelNat) {
            // The digits become one number, and the head is dropped.
            return FunctionEvaluator.parseDigitSequence(Cell.cdr(tree));
        }
        if (head == LabelKeys.labelDecimal) {
            return FunctionEvaluator.scaleByPower(tree);
        }
        for (; rest != null; rest = Cell.cdr(rest)) {
            MathNode child = simplifyNested(Cell.car(rest));
            // An error anywhere in the tree fails the whole conversion.
            if (child == LabelKeys.labelError) {
                return LabelKeys.labelError;
            }
            converted = Cell.cons(child, converted);
        }
        return Cell.cons(head, Cell.reverse(converted));
    }

    /** Fills arr[0..n] with the identity permutation. */
    public static void initIdentity(int[] arr, int n) {
        for (int i = 0; i <= n; i++)
            arr[i] = i;
    }

    /** Reverses arr[from..to], both ends included. */
    public static void reverseRange(int[] arr, int n, int from, int to) {
        // Each pass i swaps arr[i] with every later element, which rotates the tail; together the
        // passes reverse it. Example: 1 2 3 gives 3 1 2 after the first pass and 3 2 1 after the
        // second.
        for (int i = from; i < to; i++) {
            for (int j = i + 1; j <= to; j++) {
                int tmpj = arr[j];
                arr[j] = arr[i];
                arr[i] = tmpj;
            }
        }
    }

    /**
     * Advances arr[1..n] in place to its lexicographic successor; returns
     * false when it was the last permutation.
     */
    public static boolean nextPermutation(int[] arr, int n) {
        int i = -1;
        int j = 1;
        // i ends at the last position whose value is smaller than the next one. If there is none,
        // the sequence is descending and was the last.
        while (j < n) {
            if (arr[j] < arr[j + 1])
                i = j;
            j = j + 1;
        }
        if (i == -1)
            return false;
        // jj becomes the smallest value after i that is still larger than arr[i]. Position i+1
        // qualifies, so such a jj always exists.
        int jj = i + 1;
        j = i + 2;
        while (j <= n) {
            if (arr[j] > arr[i] && arr[j] < arr[jj])
                jj = j;
            j = j + 1;
        }
        int tmpi = arr[i];
        arr[i] = arr[jj];
        arr[jj] = tmpi;
        // The tail after i is descending, and reversing it gives its smallest order. Example: 1 3
        // 2 becomes 2 1 3.
        reverseRange(arr, n, i + 1, n);
        return true;
    }

    /** Places the i-th element of {@code symMap} at position arr[i] - 1 of the result. */
    public static MathNode buildSequence(int[] arr, int n, MathNode symMap) {
        MathNode result = null;
        int i = 1;
        while (i <= n) {
            // arr holds the values 1..n, so positions 0..n-1 each get one element. Example: arr 2
            // 1 with x y gives (y x).
            result = Cell.setAt(result, arr[i] - 1, Cell.car(symMap));
            symMap = Cell.cdr(symMap);
            i++;
        }
        return result;
    }
}
