/*
 * Turns a boolean formula in one variable into its solution set, a union of intervals and point
 * sets, and also computes existence domains and sign tables. computeSolutionSet gets the domain
 * from the existence conditions (getSolutionCached and computeSolution) and rewrites the formula
 * into and/or/not form (toLogicalForm, expandSigns, expandFactors). It then solves each
 * comparison, either directly or by building a sign table (solveRecursive, buildBranches,
 * buildTableFormula) and reading the satisfied columns back as intervals (mergeRoots). The pieces
 * are normalised to sorted, disjoint members by simplifyDepth, combineOperator, appendUnique and
 * rewriteAtoms, which computes complements in R. Results are cached as attributes on the formula
 * node, and failures are reported by returning the LabelKeys.labelError sentinel rather than by
 * throwing.
 */
package app.algebra.factor;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.ExprOps;
import app.layout.SymbolBox;
import app.text.Log;

/**
 * Ensembles de solutions des formules : intervalles, domaines de définition
 * et tableaux de signes.
 */
public class FormulaSolver {

	/**
	 * Memoised under labelDecomposed, so a repeat call returns the same node. A non-boolean
	 * formula is cached and returned unchanged. A boolean one goes through expandSigns, and any
	 * denominator constraints that collects are appended to its operand list and rebuilt with
	 * MathLayoutBuilder.sum.
	 */
	public static MathNode toLogicalForm(EditorBlock editor, MathNode formula, boolean decompose) {
		MathNode cached = MathNode.getAttributeNode(formula, LabelKeys.labelDecomposed);
		if (cached != null) {
			return cached;
		}
		MathNode unwrapped = FormulaParser.unwrapLimitNode(formula);
		MathNode result;
		if (RootSolver.typeOf(unwrapped) == LabelKeys.labelBoolean) {
			// For a labelWith root, the children of that node are combined with
			// MathLayoutBuilder.sum before decomposition.
			if (FormulaParser.unwrapRoot(unwrapped) == LabelKeys.labelWith) {
				unwrapped = MathLayoutBuilder.sum(unwrapped.getParent());
			}
			// A one-slot output array: expandFactors stores the "denominator ≠" constraints it
			// finds here while expandSigns builds the main result.
			MathNode[] subformulas = new MathNode[1];
			result = expandSigns(editor, unwrapped, decompose, subformulas);
			if (subformulas[0] != null) {
				MathNode terms;
				// A result that is not a conjunction becomes a one-element list. A conjunction's
				// operand list is copied first, so concatInPlace does not change the children of
				// the cached result.
				if (FormulaParser.unwrapRoot(result) != LabelKeys.labelNatAnd) {
					terms = new Cell(result);
				}
				else {
					terms = Cell.copy(result.getParent());
				}
				result = MathLayoutBuilder.sum(Cell.concatInPlace(terms, subformulas[0]));
			}
		}
		else {
			result = formula;
		}
		// The input formula is cached even when it is returned unchanged, so the type test is not
		// repeated.
		MathNode.setAttribute(formula, result, LabelKeys.labelDecomposed);
		return result;
	}

	/**
	 * Memoises computeSolutionSet under labelSolutions. A labelError result is stored like any
	 * other, so later calls return the cached error without solving again.
	 */
	public static MathNode solutionSetCached(EditorBlock editor, MathNode formula, boolean decompose) {
		MathNode cached = MathNode.getAttributeNode(formula, LabelKeys.labelSolutions);
		if (cached != null) {
			return cached;
		}
		MathNode result = computeSolutionSet(editor, formula, decompose);
		MathNode.setAttribute(formula, result, LabelKeys.labelSolutions);
		return result;
	}

	public static MathNode computeSolutionSet(EditorBlock editor, MathNode formula, boolean decompose) {
		try {
			// A parenthesised formula is solved through its only child, and the cache entry is
			// written on that child.
			if (formula.getLeft() == LabelKeys.labelParenthesis) {
				return solutionSetCached(editor, FormulaParser.getFirstChild(formula), decompose);
			}
			// Conditions can be null (none), labelError, or a list of atoms. A list is merged with
			// MathUtils.sum and solved recursively, so the domain is itself a solution set, which
			// is intersected with the result at the end.
			MathNode conditions = getSolutionCached(editor, formula);
			if (conditions == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			MathNode domain;
			if (conditions == null) {
				domain = SymbolBox.trueNode("");
			}
			else {
				domain = solutionSetCached(editor, MathUtils.sum(conditions), decompose);
				if (domain == LabelKeys.labelError) {
					return LabelKeys.labelError;
				}
			}
			// The decomposed form is always requested here, whatever the decompose argument says.
			// The argument only chooses how variables and roots are found below.
			MathNode logical = toLogicalForm(editor, formula, true);
			MathNode variables;
			if (decompose) {
				variables = RootSolver.derivativeRoots(editor, logical);
			}
			else {
				variables = FormulaParser.collectVariables(logical, false);
			}
			// Only one unknown is supported. Two or more collected variables give labelError.
			if (Cell.length(variables) > 1) {
				return LabelKeys.labelError;
			}
			MathNode variable = Cell.car(variables);
			// une conjonction est traitée comme le complément de la réunion des compléments
			boolean complementAtoms = false;
			boolean negation = false;
			MathNode op = FormulaParser.unwrapRoot(logical);
			MathNode atoms;
			if (op == LabelKeys.labelNatOr) {
				atoms = logical.getParent();
			}
			else if (op == LabelKeys.labelNatAnd) {
				atoms = logical.getParent();
				complementAtoms = true;
			}
			else if (op == LabelKeys.labelNatNot) {
				atoms = logical.getParent();
				negation = true;
			}
			else {
				// A lone comparison is processed as a one-atom list. A constant true or false
				// gives the whole line or the empty set, and any other operator is an error.
				if (op != LabelKeys.labelCompare) {
					if (op == LabelKeys.labelFalse) {
						return MathUtils.emptySet("");
					}
					if (op == LabelKeys.labelTrue) {
						return MathUtils.numberSet("");
					}
					return LabelKeys.labelError;
				}
				atoms = new Cell(logical);
			}
			MathNode sets = null;
			// Passed to buildBranches as its exponent-term argument when the non-decomposing path
			// builds a single branch.
			MathNode defaultExponent = MathLayoutBuilder.makeTextNode(logical.getText());
			for (; atoms != null; atoms = Cell.cdr(atoms)) {
				MathNode atom = FormulaParser.unwrapLimitNode(Cell.car(atoms));
				MathNode atomSet;
				// Nested and/or/not atoms are only allowed in decompose mode. They are solved
				// recursively, and complemented here when the outer operator is a conjunction.
				if (atom.getLeft() != LabelKeys.labelCompare) {
					if (!decompose) {
						return LabelKeys.labelError;
					}
					MathNode subSet = solutionSetCached(editor, atom, decompose);
					if (subSet == LabelKeys.labelError) {
						return LabelKeys.labelError;
					}
					if (complementAtoms) {
						subSet = rewriteAtoms(editor, subSet);
					}
					atomSet = new Cell(subSet);
				}
				else {
					// Only binary comparisons are solved. Chains such as a<b<c must already have
					// been split by expandSigns.
					if (FormulaParser.getChildCount(atom) != 2) {
						return LabelKeys.labelError;
					}
					MathNode left = FormulaParser.getFirstChild(atom);
					MathNode right = FormulaParser.getSecondChild(atom);
					MathNode difference;
					// The expression whose sign is studied is built from both sides. If one side
					// is a placeholder, only the other side is used, and the right side is passed
					// through Negator.normalizeSum either way.
					if (MathLayoutBuilder.isPlaceholder(left)) {
						difference = Negator.normalizeSum(right);
					}
					else if (MathLayoutBuilder.isPlaceholder(right)) {
						difference = left;
					}
					else {
						difference = MathLayoutBuilder.pickOperand(left, Negator.normalizeSum(right));
					}
					// The relation symbol is the second element of the comparison's right part, as
					// in expandSigns and mergeRoots.
					MathNode relation = Cell.second(atom.getRight());
					// Direct-solve mode only handles = and ≠. Under a conjunction the relation is
					// swapped for the node stored in its negationRelation attribute.
					if (FormulaParser.directSolveEnabled()) {
						if (relation != LabelKeys.labelEqual && relation != LabelKeys.labelDifferent) {
							return LabelKeys.labelError;
						}
						if (complementAtoms) {
							relation = MathNode.getAttributeNode(relation, Symbol.ofEscaped("negationRelation"));
						}
						MathNode roots = RootSolver.solveUnivariate(editor, difference, true);
						if (roots == LabelKeys.labelError) {
							return LabelKeys.labelError;
						}
						// For = the roots themselves form the set after appendUnique normalises
						// them. For ≠ the roots are combined and complemented. An empty complement
						// adds nothing, an interval adds one member, and a union adds its operand
						// list.
						if (relation == LabelKeys.labelEqual) {
							atomSet = appendUnique(editor, roots);
						}
						else {
							MathNode complement = rewriteAtoms(editor, combineOperator(editor, roots));
							if (complement.getLeft() == LabelKeys.labelEmpty) {
								atomSet = null;
							}
							else if (MathUtils.isInterval(complement)) {
								atomSet = new Cell(complement);
							}
							else {
								if (complement.getLeft() != LabelKeys.labelUnion) {
									return LabelKeys.labelError;
								}
								atomSet = complement.getParent();
							}
						}
					}
					else {
						// The sign-table path reads the relation from the atom later in
						// mergeRoots, so under a conjunction the atom is rebuilt with the negated
						// relation on the same operands.
						if (complementAtoms) {
							atom = FormulaParser.build(MathNode.getAttributeNode(relation, Symbol.ofEscaped("negationRelation")), null,
									new Cell(left, right), logical.getText());
						}
						MathNode roots;
						// Decompose mode finds exact roots for the whole expression. Otherwise
						// buildBranches produces a single sign branch, which only works for an
						// expression linear in the variable.
						if (decompose) {
							roots = RootSolver.solveExact(editor, difference, true);
						}
						else {
							roots = buildBranches(editor, difference, variable, defaultExponent, logical.getText());
						}
						if (roots == null || roots == LabelKeys.labelError) {
							return LabelKeys.labelError;
						}
						// A single branch, whose first element is not itself a Cell, is wrapped so
						// that roots is always a list of branches for sortRoots and
						// buildTableFormula.
						if (!(Cell.car(roots) instanceof Cell)) {
							roots = new Cell(roots);
						}
						// Builds the sign table of the difference over the found roots. mergeRoots
						// then collects, as intervals, the columns whose sign satisfies the atom's
						// relation.
						atomSet = mergeRoots(editor,
								buildTableFormula(editor, false, difference, difference, roots, variable, false, decompose), atom);
					}
				}
				if (atomSet == LabelKeys.labelError) {
					return LabelKeys.labelError;
				}
				// Each atom's list of intervals or point sets is appended to one flat list. That
				// list is read as a union below.
				sets = Cell.concatInPlace(sets, atomSet);
			}
			MathNode union;
			// With no sets at all, combineOperator receives an empty list. It passes that empty
			// list through to MathUtils.simplifyList for the final value.
			if (sets == null) {
				union = combineOperator(editor, sets);
			}
			else if (Cell.length(sets) == 1) {
				union = Cell.car(sets);
			}
			else {
				union = FormulaParser.build(LabelKeys.labelUnion, null, sets, "");
			}
			if (union == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			// Completes the De Morgan step for conjunctions and applies the complement for
			// negations, as R minus the union.
			if (complementAtoms || negation) {
				union = FormulaParser.build(LabelKeys.labelSetMinus, null, new Cell(MathUtils.unboundedInterval(""), union), "");
			}
			MathNode result = simplifyDepth(editor, union, 10);
			if (result == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			// The domain intersection is skipped when MathLayoutBuilder.isCoordinateIndex accepts
			// the domain. appendUnique treats the same kind of node as absorbing a whole union.
			if (!MathLayoutBuilder.isCoordinateIndex(domain)) {
				result = simplifyDepth(editor,
						FormulaParser.build(LabelKeys.labelIntersection, null, new Cell(result, domain), ""), 10);
			}
			return result;
		}
		catch (Exception e) {
			Log.logException(e, "formeLogiqueToEnsSolutionsCalcul");
			return LabelKeys.labelError;
		}
	}

	// Complément dans R d'un ensemble (réunion d'intervalles et de singletons)
	static MathNode rewriteAtoms(EditorBlock editor, MathNode formula) {
		// Input members must be sorted and disjoint, as combineOperator produces them. The code
		// walks them keeping runStart (initially -∞) and leftClosed, and emits each gap before a
		// member as an interval. Example: [1;3] ∪ {5} gives ]-∞;1[, then runStart=3 open; the
		// point 5 gives ]3;5[, then runStart=5 open; the tail gives ]5;+∞[.
		if (formula == LabelKeys.labelError) {
			return LabelKeys.labelError;
		}

		MathNode op = formula.getLeft();

		// The complement of R is the empty set, and the complement of the empty set is an
		// unbounded interval.
		if (op == LabelKeys.labelReals) {
			return MathUtils.emptySet(formula.getText());
		}
		if (op == LabelKeys.labelEmpty) {
			return MathUtils.unboundedInterval(formula.getText());
		}

		MathNode accum = null;
		MathNode members;
		if (op == LabelKeys.labelUnion) {
			members = formula.getParent();
		} else if (op == LabelKeys.labelSet || MathNode.getAttributeNode(op, LabelKeys.labelGroup) == LabelKeys.labelInterval) {
			members = new Cell(formula);
		} else {
			return LabelKeys.labelError;
		}

		MathNode[] intervalPair = new MathNode[1];
		MathNode[] bounds = new MathNode[2];
		boolean[] onlyZeroBase = new boolean[1];
		MathNode runStart = MathUtils.getNegInfinity();
		boolean leftClosed = false;
		String text = formula.getText();

		while (members != null) {
			MathNode lastRel = Cell.car(members);
			members = Cell.cdr(members);
			lastRel.getLeft();

			// Each point b of a set closes the current gap open at b and starts the next gap open
			// at b. Sorted distinct points therefore split the line into open pieces.
			if (matchInterval(editor, lastRel, intervalPair)) {
				for (MathNode b = intervalPair[0]; b != null; b = Cell.cdr(b)) {
					MathNode rightBound = Cell.car(b);
					accum = Cell.append2(accum, MathUtils.makeInterval(runStart, leftClosed, rightBound, false, text));
					runStart = rightBound;
					leftClosed = false;
				}
				continue;
			}

			if (!matchRelation(editor, lastRel, bounds, onlyZeroBase)) {
				return LabelKeys.labelError;
			}
			lastRel.getParent();

			if (onlyZeroBase[0]) {
				accum = Cell.append2(accum, MathUtils.unboundedInterval(text));
			} else if (!MathLayoutBuilder.findPrecedingOperand(bounds[0])) {
				// The gap is ]runStart; low[ when runStart < low, with its right end closed if the
				// member's left end is open. Equal bounds produce the single point {low} only when
				// both neighbouring ends left it out.
				int order = ExprSimplifier2.compareTerms(editor, runStart, bounds[0]);
				boolean closeRight = !isLeftClosed(lastRel);
				if (order == 1 || order == -2) {
					return LabelKeys.labelError;
				}
				if (order == -1) {
					accum = Cell.append2(accum, MathUtils.makeInterval(runStart, leftClosed, bounds[0], closeRight, text));
				} else if (leftClosed && closeRight) {
					accum = Cell.append2(accum, FormulaParser.build(LabelKeys.labelSet, null, new Cell(bounds[0]), text));
				} else {
					return LabelKeys.labelError;
				}
			}
			// The next gap starts at this member's upper bound, and is closed there exactly when
			// the member's right end is open.
			runStart = bounds[1];
			leftClosed = !isRightClosed(lastRel);
		}

		// Emits the final gap up to +∞ unless runStart is a placeholder.
		if (!MathLayoutBuilder.isPlaceholder(runStart)) {
			accum = Cell.append2(accum, MathUtils.makeInterval(runStart, leftClosed, MathLayoutBuilder.getPosInfinity(), false, text));
		}

		return combineOperator(editor, accum);
	}


	/**
	 * Repeats appendUnique until the list has fewer than two members or stops changing, with at
	 * most 20 passes before returning labelError. Each pass can merge members that only become
	 * adjacent after the previous merge.
	 */
	public static MathNode combineOperator(EditorBlock editor, MathNode expr) {
		int depth = 0;
		MathNode prev;

		do {
			depth++;
			if (depth > 20) {
				return LabelKeys.labelError;
			}
			prev = expr;
			expr = appendUnique(editor, expr);
		} while (!(Cell.length(expr) < 2 || MathNode.areEqual(expr, prev)));

		return MathUtils.simplifyList(expr);
	}

	/**
	 * Makes one normalising pass. Nested unions are flattened and empty sets dropped. Points from
	 * {…} sets and closed one-point intervals go into a sorted, duplicate-free point list. Proper
	 * intervals are inserted into a sorted list by prependBound, which merges overlaps.
	 * combineSolutions then absorbs points into intervals and joins touching intervals.
	 */
	static MathNode appendUnique(EditorBlock editor, MathNode expr) {
		MathNode points = null;
		MathNode bounds = null;
		MathNode[] intervalPair = new MathNode[1];
		MathNode[] bounds2 = new MathNode[2];
		boolean[] onlyZeroBase = new boolean[1];

		while (expr != null) {
			MathNode formula = Cell.car(expr);
			MathNode relType = formula.getLeft();

			expr = Cell.cdr(expr);
			if (relType == LabelKeys.labelUnion) {
				// The union's children are copied before being spliced in front of the remaining
				// members, so concatInPlace leaves the original union node intact.
				expr = Cell.concatInPlace(Cell.copy(formula.getParent()), expr);
			} else if (relType == LabelKeys.labelEmpty) {
                continue;
			} else if (MathLayoutBuilder.isCoordinateIndex(formula)) {
                // A member accepted by isCoordinateIndex replaces the whole result on its own.
                return new Cell(formula);
            } else if (relType == LabelKeys.labelSet) {
				if (!matchInterval(editor, formula, intervalPair)) {
                    return LabelKeys.labelError;
                }
				points = insertAllPoints(editor, points, intervalPair[0]);
                if (points == LabelKeys.labelError) {
                    return LabelKeys.labelError;
                }
			} else if (matchRelation(editor, formula, bounds2, onlyZeroBase)) {
				if (onlyZeroBase[0]) {
					continue;
				} else if (ExprSimplifier2.compareTerms(editor, bounds2[0], bounds2[1]) == 0) {
                    points = insertAllPoints(editor, points, new Cell(bounds2[0]));
                    if (points == LabelKeys.labelError) {
                        return LabelKeys.labelError;
                    }
				} else {
					bounds = prependBound(editor, bounds, formula);
					if (bounds == LabelKeys.labelError) {
                        return LabelKeys.labelError;
                    }
				}
            } else {
                return LabelKeys.labelError;
            }
		}

		MathNode solution = combineSolutions(editor, bounds, points);

		if (solution == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }

		return solution;
	}

	/**
	 * Points are merged into the intervals first, because mergeRuns only joins intervals that
	 * share an endpoint.
	 */
	static MathNode combineSolutions(EditorBlock editor, MathNode z1, MathNode z2) {
		MathNode merged = mergeBounds(editor, z1, z2);
		if (merged == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
		return mergeRuns(editor, merged);
	}

	// Fusionne une liste triée d'intervalles z1 et une liste triée de points z2
	static MathNode mergeBounds(EditorBlock editor, MathNode z1, MathNode z2) {
		// Takes z1, sorted disjoint intervals, and z2, sorted points. compareTerms(a,b) gives -1
		// for a<b, 0 for equal, 1 for a>b and -2 when the terms cannot be compared. Example: ]1;3[
		// with points 0, 3, 5: 0 lies before, so it is held in list; 3 equals the upper bound, so
		// the interval becomes ]1;3]; 5 lies past it, so {0} and ]1;3] are emitted, then {5}.
		if (z1 == null && z2 == null) {
            return null;
        }
        else if (z1 == null) {
            return new Cell(MathUtils.closure(z2));
        }
        else if (z2 == null) {
            return z1;
        }
		MathNode emptyAcc = null;
		MathNode list = null;
		MathNode z1Node = null;
		MathNode low = null;
		MathNode high = null;
		MathNode m2 = null;
		MathNode[] bounds1 = new MathNode[2];
		boolean[] onlyZeroBase = new boolean[1];
		boolean z1Empty = true;
		boolean z2Empty = true;

		while (true) {
			// Loads the next interval whenever the current one is finished. Intervals flagged
			// empty by matchRelation are skipped.
			if (z1Empty && z1 != null) {
				z1Node = Cell.car(z1);
				z1 = Cell.cdr(z1);
				if (!matchRelation(editor, z1Node, bounds1, onlyZeroBase)) {
					return LabelKeys.labelError;
				}
				if (!onlyZeroBase[0]) {
					low = bounds1[0];
					high = bounds1[1];
					z1Empty = false;
					continue;
				}
				System.out.println("estVide 55");
				continue;
			}

			if (z2Empty && z2 != null) {
				m2 = Cell.car(z2);
				z2 = Cell.cdr(z2);
				z2Empty = false;
			}

			// Once the intervals run out, the held points, the current point and all remaining
			// points form a single closed point set.
			if (z1Empty) {
				return Cell.append2(emptyAcc, MathUtils.closure(Cell.concatInPlace(Cell.append2(list, m2), Cell.copy(z2))));
			}
			// Once the points run out, any held points are emitted before the current interval,
			// and the intervals not yet visited follow unchanged.
			if (z2Empty) {
				if (list != null) {
					emptyAcc = Cell.append2(emptyAcc, MathUtils.closure(list));
				}
				return Cell.concatInPlace(Cell.append2(emptyAcc, z1Node), Cell.copy(z1));
			}

			int c1 = ExprSimplifier2.compareTerms(editor, low, m2);
			int c2 = ExprSimplifier2.compareTerms(editor, high, m2);
			if (c1 == -2 || c2 == -2) {
				return LabelKeys.labelError;
			}
			// A point equal to an endpoint closes that end of the interval. A point strictly
			// inside is simply absorbed.
			if (c1 == 0) {
				if (!isLeftClosed(z1Node)) {
					z1Node = MathUtils.makeInterval(low, true, high, isRightClosed(z1Node), z1Node.getText());
				}
				z2Empty = true;
			}
			else if (c2 == 0) {
				if (!isRightClosed(z1Node)) {
					z1Node = MathUtils.makeInterval(low, isLeftClosed(z1Node), high, true, z1Node.getText());
				}
				z2Empty = true;
			}
			else if (c1 == -1 && c2 == 1) {
				z2Empty = true;
			}
			else if (c1 == 1) {
				list = Cell.append2(list, m2);
				z2Empty = true;
			}
			else if (c2 == -1) {
				if (list != null) {
					emptyAcc = Cell.append2(emptyAcc, MathUtils.closure(list));
					list = null;
				}
				emptyAcc = Cell.append2(emptyAcc, z1Node);
				z1Empty = true;
			}
			else {
				break;
			}
		}

		return LabelKeys.labelError;

	}

	/**
	 * Joins each interval with the next when the upper bound of the first equals the lower bound
	 * of the second and at least one of them includes that point. Example: ]1;2] and ]2;4[ give
	 * ]1;4[, while ]1;2[ and ]2;4[ stay apart. Members that are not intervals are passed through
	 * unmerged.
	 */
	static MathNode mergeRuns(EditorBlock editor, MathNode expr) {
		MathNode prev = null;
		MathNode out = null;
		MathNode[] n1 = new MathNode[2];
		MathNode[] n2 = new MathNode[2];
		boolean[] onlyZeroBase1 = new boolean[1];
		boolean[] onlyZeroBase2 = new boolean[1];

		while (expr != null) {
			MathNode n = Cell.car(expr);
			boolean merged = false;

			if (prev != null && matchRelation(editor, prev, n1, onlyZeroBase1)
                    && matchRelation(editor, n, n2, onlyZeroBase2)) {

				if (onlyZeroBase1[0] || onlyZeroBase2[0]) {
                    return LabelKeys.labelError;
                }
				if (ExprSimplifier2.compareTerms(editor, n1[1], n2[0]) == 0 && (isRightClosed(prev) || isLeftClosed(n))) {
					n = MathUtils.makeInterval(n1[0], isLeftClosed(prev), n2[1], isRightClosed(n), n.getText());
					merged = true;
				}
			}

			if (prev != null && !merged) {
                out = Cell.append2(out, prev);
            }
			prev = n;
			expr = Cell.cdr(expr);
		}

		if (prev != null) {
            out = Cell.append2(out, prev);
        }

		return out;
	}

	/**
	 * Accepts an interval node whose single child is a two-element ; or , pair with low ≤ high.
	 * The bounds are written only on success. onlyZeroBase is set when the bounds are equal but
	 * not both ends are closed, which is an empty interval, and such intervals are refused unless
	 * Preferences.acceptEmptyIntervals is set.
	 */
	public static boolean matchRelation(EditorBlock editor, MathNode formula, MathNode[] bounds, boolean[] onlyZeroBase) {
		if (MathNode.getAttributeNode(formula.getLeft(), LabelKeys.labelGroup) != LabelKeys.labelInterval) {
			return false;
		}
		if (FormulaParser.getChildCount(formula) != 1) {
			return false;
		}
		MathNode pair = FormulaParser.getFirstChild(formula);
		if (pair.getLeft() != LabelKeys.labelSemicolon && pair.getLeft() != LabelKeys.labelComma) {
			return false;
		}
		if (FormulaParser.getChildCount(pair) != 2) {
			return false;
		}
		MathNode low = FormulaParser.getFirstChild(pair);
		MathNode high = FormulaParser.getSecondChild(pair);
		int order = ExprSimplifier2.compareTerms(editor, low, high);
		if (order != -2 && order != 1) {
			onlyZeroBase[0] = false;
			if (order == 0) {
				// bornes égales : l'intervalle est vide s'il n'est pas fermé des deux côtés
				onlyZeroBase[0] = !isLeftClosed(formula) || !isRightClosed(formula);
				if (!Preferences.acceptEmptyIntervals && onlyZeroBase[0]) {
					return false;
				}
			}
			if (bounds == null) {
				return true;
			}
			bounds[0] = low;
			bounds[1] = high;
			return true;
		}
		return false;
	}

	/**
	 * Accepts a {…} node with one or more elements and writes the sorted list to points[0], even
	 * when the later checks fail. Only the smallest element is tested with isEstimatedConstant.
	 * The rest must be strictly increasing, so {1;1} fails and {3;1} succeeds as 1, 3.
	 */
	public static boolean matchInterval(EditorBlock editor, MathNode formula, MathNode[] points) {
		if (formula.getLeft() != LabelKeys.labelSet) {
			return false;
		}
		if (FormulaParser.getChildCount(formula) != 1) {
			return false;
		}
		MathNode content = FormulaParser.getFirstChild(formula);
		MathNode elements;
		if (content.getLeft() != LabelKeys.labelSemicolon && content.getLeft() != LabelKeys.labelComma) {
			elements = new Cell(content);
		}
		else {
			elements = Cell.copy(content.getParent());
		}
		MathNode sorted = Cell.sortIfNeeded(editor, LabelKeys.labelOrder, null, elements);
		points[0] = sorted;
		MathNode prev = Cell.car(sorted);
		if (!FormulaParser.isEstimatedConstant(prev, null)) {
			return false;
		}
		if (Cell.length(sorted) == 1) {
			return true;
		}
		MathNode rest = Cell.cdr(sorted);
		while (rest != null) {
			MathNode next = Cell.car(rest);
			if (ExprSimplifier2.compareTerms(editor, prev, next) != -1) {
				return false;
			}
			rest = Cell.cdr(rest);
			prev = next;
		}
		return true;
	}

	/**
	 * Inserts points one at a time into the sorted list. The first incomparable pair aborts with
	 * labelError.
	 */
	static MathNode insertAllPoints(EditorBlock editor, MathNode points, MathNode newPoints) {
		for (; newPoints != null; newPoints = Cell.cdr(newPoints)) {
			points = insertPoint(editor, points, Cell.car(newPoints));
			if (points == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
		}
		return points;
	}

	/**
	 * Keeps the list sorted and free of duplicates. Example: inserting 2 into (1, 3) rebuilds the
	 * prefix (1), adds 2 and appends a copy of (3). Inserting 3 returns the list unchanged.
	 */
	static MathNode insertPoint(EditorBlock editor, MathNode points, MathNode point) {
		MathNode before = null;
		for (MathNode rest = points; rest != null; rest = Cell.cdr(rest)) {
			MathNode current = Cell.car(rest);
			int order = ExprSimplifier2.compareTerms(editor, current, point);
			if (order == 0) {
				return points;
			}
			if (order == -2) {
				return LabelKeys.labelError;
			}
			if (order == 1) {
				return Cell.concatInPlace(Cell.append2(before, point), Cell.copy(rest));
			}
			before = Cell.append2(before, current);
		}
		return Cell.append2(before, point);
	}

	/**
	 * Diagnostic check that the numeric approximations of the list never decrease. A value that
	 * does not evaluate to an approximation fails it.
	 */
	private static boolean isIncreasingApprox(EditorBlock editor, MathNode list) {
		if (list == null) {
			return true;
		}

		MathNode first = ExprSimplifier2.evaluateApprox(editor, Cell.car(list));
		if (!ComplexNumber.isApprox(first)) {
			System.out.println("n'est pas une approx : " + first);
			return false;
		}

		MathNode prev = first;
		list = Cell.cdr(list);

		while (list != null) {
			MathNode cur = ExprSimplifier2.evaluateApprox(editor, Cell.car(list));
			if (!ComplexNumber.isApprox(cur)) {
				System.out.println("n'est pas une approx : " + cur);
				return false;
			}
			if (ComplexNumber.getRealIfReal(prev) > ComplexNumber.getRealIfReal(cur)) {
				Log.logError("estApproxCroissant a=" + prev + " b=" + cur);
				return false;
			}
			prev = cur;
			list = Cell.cdr(list);
		}
		return true;
	}

	/**
	 * Collects the root, the second element, of each branch and skips branches with no root. Every
	 * root must have a numeric approximation. The roots are then sorted, and a bad order is only
	 * logged.
	 */
	static MathNode sortRoots(EditorBlock editor, MathNode obj, boolean allRoots) {
		MathNode roots = null;
		MathNode copy = null;
		MathNode list;

		// racines (second élément) de chaque branche
		for (list = obj; list != null; list = Cell.cdr(list)) {
			MathNode n = Cell.second(Cell.car(list));
			if (n == null) {
                continue;
            }
			if (!ComplexNumber.isApprox(n) && !ComplexNumber.isApprox(ExprSimplifier2.evaluateApprox(editor, n))) {
				return LabelKeys.labelError;
			}
			roots = Cell.cons(n, roots);
		}

		copy = Cell.copy(roots);
		list = Cell.sortIfNeeded(editor, LabelKeys.labelOrder, null, roots);

		if (!isIncreasingApprox(editor, list)) {
			Log
					.logError("listeDesRacines, mauvais ordre : avant tri : " + copy + " après : " + list);
		}

		// When allRoots is set, duplicates are kept. Otherwise structurally equal neighbours are
		// dropped, and distinct roots whose approximations differ by less than AppConfig.epsilon
		// give labelError because their order cannot be trusted.
		if (allRoots || Cell.length(list) <= 1) {
            return list;
        }

		MathNode root = Cell.car(list);
		MathNode out = new Cell(root);
		MathNode approx1 = ExprSimplifier2.evaluateApprox(editor, root);
		double last1 = ComplexNumber.getRealIfReal(approx1);
		list = Cell.cdr(list);

		while (list != null) {
			MathNode next = Cell.car(list);
			if (!MathNode.areEqual(next, root)) {
				MathNode approx2 = ExprSimplifier2.evaluateApprox(editor, next);
				double _tmp = ComplexNumber.getRealIfReal(approx2);
				if (Math.abs(last1 - _tmp) < AppConfig.epsilon) {
                    return LabelKeys.labelError;
                }
				out = Cell.append2(out, next);
				root = next;
				last1 = _tmp;
			}
			list = Cell.cdr(list);
		}
		return out;
	}

	/**
	 * Builds one table row for a branch laid out as (terms, root, sign before, sign at root, sign
	 * after). It walks the header after its first two entries. Gap columns accepted by isWrapper
	 * get the "before" sign until this branch's root is met, the root column gets the "at" sign,
	 * later gaps get the "after" sign, and other roots' columns and the last column get
	 * placeholders. With allRoots every inner cell is a flagged placeholder.
	 */
	static MathNode buildInterval(MathNode arg, MathNode z1, boolean allRoots, String text) {
		MathNode m2 = FormulaParser.flaggedPlaceholder(text);
		MathNode m = FormulaParser.placeholder(text);
		MathNode z = new Cell(Cell.car(arg), m);
		MathNode exponentNode = Cell.second(arg);
		MathNode indices = Cell.afterSecond(z1);
		MathNode oneNode = Cell.nth(arg, 2);
		MathNode secondNode = Cell.nth(arg, 3);
		MathNode thirdNode = Cell.nth(arg, 4);
		MathNode currentIndex = oneNode;

		while (indices != null) {
			MathNode idx = Cell.car(indices);
			indices = Cell.cdr(indices);
			MathNode item = m;

			if (indices == null) {
                item = m;
            }
			else if (allRoots) {
                item = m2;
            }
			else if (FormulaParser.isWrapper(idx)) {
                item = currentIndex;
            }
			else if (MathNode.areEqual(idx, exponentNode)) {
				item = secondNode;
				currentIndex = thirdNode;
			}
			z = Cell.append2(z, item);
		}
		return z;
	}

	/**
	 * Combines two rows column by column, skipping the heads; the new head is null until
	 * buildTableFormula sets it. Unit cells are kept. Under a placeholder in the second row, a
	 * hole row (a denominator) gives an identity node. Gap cells take the other row's value, and
	 * two signs are combined with commonKind. arg2 must have at least as many cells as arg1.
	 */
	static MathNode mergeLoose(MathNode arg1, MathNode arg2, boolean allRoots) {
		MathNode result = new Cell(null);
		// skip first element (head)
		MathNode s1 = Cell.cdr(arg1);
		MathNode s2 = Cell.cdr(arg2);
		while (s1 != null) {
			MathNode element1 = Cell.car(s1);
			MathNode element2 = Cell.car(s2);
			MathNode commonKind;
			if (MathLayoutBuilder.isUnit(element1)) {
                commonKind = element1;
            }
			else if (MathLayoutBuilder.isPlaceholder(element2)) {
				if (allRoots) {
                    commonKind = MathLayoutBuilder.makeIdentNode("");
                }
				else {
                    commonKind = element2;
                }
			}
			else if (FormulaParser.isWrapper(element1)) {
                commonKind = element2;
            }
			else if (FormulaParser.isWrapper(element2)) {
                commonKind = element1;
            }
			else {
                commonKind = commonKind(element1, element2);
            }

			result = Cell.append2(result, commonKind);
			s1 = Cell.cdr(s1);
			s2 = Cell.cdr(s2);
		}
		return result;
	}

	/**
	 * Builds the extra solution row from the combined sign row. The head keeps the expression's
	 * operator with its first child only. Cells accepted by isDelimiterOperator are copied, and
	 * their 1-based column indices are collected in positions[0] for distributeList.
	 */
	static MathNode buildSolutionRow(MathNode expr, MathNode signs, boolean allRoots, MathNode[] positions) {
		String text = expr.getText();
		MathNode marker = FormulaParser.flaggedPlaceholder(text);
		MathNode head = FormulaParser.build(expr.getLeft(), null, new Cell(FormulaParser.getFirstChild(expr)), text);
		positions[0] = null;
		MathNode row = new Cell(head);
		MathNode rest = Cell.cdr(signs);
		int index = 1;
		while (rest != null) {
			MathNode sign = Cell.car(rest);
			MathNode cell;
			if (allRoots) {
				cell = marker;
			}
			else if (MathUtils.needsBracketing(sign)) {
				cell = MathUtils.getUpright();
			}
			else if (MathUtils.normalizeFirst(sign)) {
				cell = MathUtils.getDownRight();
			}
			else if (MathUtils.isDelimiterOperator(sign)) {
				cell = sign;
				positions[0] = Cell.append2(positions[0], CachedNumber.of(index));
			}
			else {
				cell = marker;
			}
			row = Cell.append2(row, cell);
			rest = Cell.cdr(rest);
			index++;
		}
		return row;
	}

	/**
	 * Applies joinTokens to every row with the same positions, so the columns stay aligned. The
	 * last row gets flagged separators and the others plain placeholders.
	 */
	static MathNode distributeList(MathNode rows, MathNode positions) {
		MathNode token = null;
		while (rows != null) {
			MathNode current = Cell.car(rows);
			rows = Cell.cdr(rows);
			boolean trailingInterval = (rows == null);
			MathNode tokens = joinTokens(current, positions, trailingInterval);
			token = Cell.append2(token, tokens);
		}
		return token;
	}

	/**
	 * indices must be ascending and non-empty, because only the next wanted index is tracked.
	 * counter starts at 0 on the head, matching the 1-based indices buildSolutionRow records.
	 * Example: indices (2, 4) put a separator before and after elements 2 and 4, making the row
	 * four entries longer.
	 */
	static MathNode joinTokens(MathNode arg1, MathNode indices, boolean allRoots) {
		MathNode separator = allRoots ? FormulaParser.flaggedPlaceholder("") : FormulaParser.placeholder("");
		MathNode child = arg1.getParent();
		MathNode result = null;
		int index = Cell.carInt(indices);
		int counter = 0;
		MathNode indexTail = Cell.cdr(indices);

		while (child != null) {
			MathNode current = Cell.car(child);
			if (counter == index) {
				result = Cell.append2(result, separator);
				result = Cell.append2(result, current);
				result = Cell.append2(result, separator);
				if (indexTail == null) {
                    index = -1;
                }
				else {
					index = Cell.carInt(indexTail);
					indexTail = Cell.cdr(indexTail);
				}
			}
			else {
                result = Cell.append2(result, current);
            }
			child = Cell.cdr(child);
			counter++;
		}
		return FormulaParser.replaceChildren(arg1, result);
	}

	public static MathNode commonKind(MathNode arg1, MathNode arg2) {
		// A placeholder on either side yields the other value. Otherwise the result is
		// MathUtils.getMinus when exactly one side passes normalizeFirst and MathUtils.ensureCache
		// when both or neither do, like the rule of signs for a product.
		if (MathLayoutBuilder.isPlaceholder(arg1)) {
            return arg2;
        }
		else if (MathLayoutBuilder.isPlaceholder(arg2)) {
            return arg1;
        }
		boolean is1 = MathUtils.normalizeFirst(arg1);
		boolean is2 = MathUtils.normalizeFirst(arg2);
		if ((is1 && !is2) || (!is1 && is2)) {
            return MathUtils.getMinus();
        }
        else {
            return MathUtils.ensureCache();
        }
	}

	/**
	 * Scans the header columns (f1) alongside the sign columns of the last row (f2), the expression's.
	 * Runs of columns that satisfy the relation become intervals, and each new interval is merged
	 * with the previous output where mergeRootsBounds allows.
	 */
	public static MathNode mergeRoots(EditorBlock editor, MathNode formula, MathNode m1) {
		// f1 holds the header after the caption and f2 the last row after its head. Which cells
		// satisfy the relation is decided by isMergeable. A run starting at a root column is
		// closed at that root; a run starting in a gap is open at the previous root. When a run
		// ends in a gap, its last root is included; when it ends at a failing root, it is open
		// there. Example: a satisfied gap before 2 followed by a failing cell under 2 gives
		// ]-∞;2[.
		MathNode f1 = Cell.cdr(FormulaParser.getFirstChild(formula).getParent());
		MathNode f2 = Cell.cdr(FormulaParser.getLastChild(formula).getParent());
		MathNode relation = Cell.second(m1.getRight());
		boolean includeEqual = (relation == LabelKeys.labelEqual) || (relation == LabelKeys.labelLessOrEqual)
				|| (relation == LabelKeys.labelGreaterOrEqual);
		boolean strictLess = (relation == LabelKeys.labelDifferent) || (relation == LabelKeys.labelLess)
				|| (relation == LabelKeys.labelLessOrEqual);
		boolean strictGreater = (relation == LabelKeys.labelDifferent) || (relation == LabelKeys.labelGreater)
				|| (relation == LabelKeys.labelGreaterOrEqual);
		boolean pending = false;
		boolean pendingStartClosed = false;
		MathNode pendingStart = null;
		MathNode previous = null;
		MathNode firstSign = null;
		MathNode out = null;
		MathNode pendingEnd = null;
		int count1 = 1;
		int count = Cell.length(f1);

		while (f1 != null) {
			MathNode i1 = Cell.car(f1);

			if (!FormulaParser.isWrapper(i1)) {
                previous = i1;
            }
			MathNode i2 = Cell.car(f2);
			// The first column is the -∞ header, which is the open start of any run that is active
			// from the first gap onward.
			if (count1 == 1) {
				pendingStart = i1;
				pendingStartClosed = false;
			}
			else {
				if (count1 == count) {
					// Last element
                    if (pending) {
						//merge le dernier intervalle avec le précédent
						MathNode item = MathUtils.makeInterval(pendingStart, pendingStartClosed, i1, false,
								m1.getText());
						MathNode merged = mergeRootsBounds(editor, pendingEnd, item);
						if (merged != null) {
							Cell.replaceLast(out, merged);
                        }
						else {
							out = Cell.append2(out, item);
                        }
					}
				}
				else {
					// Not last element
					boolean area = FormulaParser.isWrapper(i1);
					// A gap column whose sign cell is also a gap entry means the table is
					// malformed.
					if (area && FormulaParser.isWrapper(i2)) {
						return LabelKeys.labelError;
					}
					if (firstSign == null) {
						firstSign = i2;
						pending = isMergeable(i2, strictLess, includeEqual, strictGreater);
					}
					else {
						boolean intervalStart = isMergeable(i2, strictLess, includeEqual, strictGreater);
						if (pending && !intervalStart) {
							//merge un nouvel intervalle
							MathNode interval = MathUtils.makeInterval(pendingStart, pendingStartClosed, previous, area,
									m1.getText());
							MathNode merged = mergeRootsBounds(editor, pendingEnd, interval);
							if (merged != null) {
								Cell.replaceLast(out, merged);
								pendingEnd = merged;
                            }
							else {
								out = Cell.append2(out, interval);
								pendingEnd = interval;
							}
							pending = false;
						}
						else if (!pending && intervalStart) {
							pendingStart = previous;
							pendingStartClosed = !area;
							pending = true;
						}
					}
				}
			}
			f1 = Cell.cdr(f1);
			f2 = Cell.cdr(f2);
			count1++;
		}

		return out;
	}

	/**
	 * Two outputs are merged only when both are {…} point sets. Their points are concatenated into
	 * one set built on m1. For intervals it returns null, and the caller appends them separately.
	 */
	static MathNode mergeRootsBounds(EditorBlock editor, MathNode m1, MathNode m2) {
		if (m1 == null || m2 == null) {
            return null;
        }
		MathNode[] pair1 = new MathNode[1];
		MathNode[] pair2 = new MathNode[1];

		if (!matchInterval(editor, m1, pair1) || !matchInterval(editor, m2, pair2)) {
            return null;
        }

		MathNode result = FormulaParser.build(LabelKeys.labelSemicolon, null, Cell.concatCopies(pair1[0], pair2[0]), m1.getText());
		return FormulaParser.replaceChildren(m1, new Cell(result));
	}

	// -------------------------------------------------------------------------
	// Internal helpers
	static boolean isMergeable(MathNode element, boolean strictLess, boolean includeEqual, boolean strictGreater) {
		// Gap cells always continue a run. Placeholder cells count for =, ≤ and ≥, cells passing
		// normalizeFirst count for <, ≤ and ≠, and cells passing needsBracketing count for >, ≥
		// and ≠.
		if (FormulaParser.isWrapper(element)) {
			return true;
		}
		else if (MathLayoutBuilder.isPlaceholder(element)) {
			return includeEqual;
        }
		else if (MathUtils.normalizeFirst(element)) {
			return strictLess;
		}
		else if (MathUtils.needsBracketing(element)) {
			return strictGreater;
		}
		return false;
	}


	/**
	 * Simplifie un ensemble de solutions via simplifyDepth(). Renvoie null si
	 * rien ne change.
	 */
	public static MathNode simplifyFormula(EditorBlock editor, MathNode before) {
		// Depth 2 allows only already-normalised members (see simplifyDepth). The "global" setting
		// for simplifier_ensemble raises it to 10.
		int depth = 2;
		if (CalcResolver.matchesString(editor, "simplifier_ensemble", "global")) {
            depth = 10;
        }
        MathNode after = simplifyDepth(editor, before, depth);
		if (after == LabelKeys.labelError) {
			return null;
		}

		// When enabled, a result whose complement is a finite point set is shown as R minus those
		// points, and a result whose complement is empty is shown as R.
		if (Preferences.complementOutput && FormulaParser.isNoActiveChar()) {
			MathNode complement = rewriteAtoms(editor, after);
			if (complement == LabelKeys.labelError) {
				return null;
			}
			if (complement.getLeft() == LabelKeys.labelSet) {
				after = FormulaParser.build(LabelKeys.labelSetMinus, null, new Cell(MathUtils.realSet(before.getText()), complement), before.getText());
			}
			else if (complement.getLeft() == LabelKeys.labelEmpty) {
                after = MathUtils.realSet(before.getText());
            }
		}
		return (MathNode.areEqual(before, after)) ? null : after;
	}

	/**
	 * Normalises a set expression to a sorted, disjoint list of intervals and point sets. R and
	 * the complex-number set both become an unbounded interval. depth bounds the recursion, and
	 * labelError is returned once it reaches -1.
	 */
	public static MathNode simplifyDepth(EditorBlock editor, MathNode formula, int depth) {
		MathNode ensemble = FormulaParser.stripLeadingSpace(formula);
		boolean twoArgs = false;
		MathNode op = FormulaParser.unwrapRoot(ensemble);

		if (op == LabelKeys.labelReals || op == LabelKeys.labelComplexes) {
            return MathUtils.unboundedInterval(ensemble.getText());
        }

		if (op == LabelKeys.labelEmpty) {
            return ensemble;
        }

		if (op == LabelKeys.labelSet || MathNode.getAttributeNode(op, LabelKeys.labelGroup) == LabelKeys.labelInterval) {
			return combineOperator(editor, new Cell(ensemble));
		}

		if (depth == -1) {
            return LabelKeys.labelError;
        }

		MathNode list;

		// A \ B is computed as the complement of (¬A ∪ B). The second operand is simplified and
		// complemented here, and the loop below complements both members again. When A is R the
		// result is just ¬B.
		if (op == LabelKeys.labelSetMinus) {
			MathNode token = FormulaParser.getFirstChild(ensemble);
			MathNode removeOrTake = rewriteAtoms(editor, simplifyDepth(editor, FormulaParser.getSecondChild(ensemble), depth - 1));
			if (removeOrTake == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			else if (token.getLeft() == LabelKeys.labelReals) {
				return removeOrTake;
			}
			list = new Cell(token, removeOrTake);
			twoArgs = true;
		}
		else if (op == LabelKeys.labelIntersection) {
			list = ensemble.getParent();
			twoArgs = true;
		}
		else {
            if (op == LabelKeys.labelUnion) {
                list = ensemble.getParent();
            }
			else {
                return LabelKeys.labelError;
            }
		}

		depth--;
		MathNode out = null;

		while (list != null) {
			MathNode m = FormulaParser.unwrapLimitNode(Cell.car(list));
			list = Cell.cdr(list);
			MathNode m2 = simplifyDepth(editor, m, depth);

			if (m2 == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}

			// At depth 1 or below, a member that still changes under simplification is refused.
			// Shallow calls therefore only accept members that are already normalised.
			if (depth <= 1 && !MathNode.areEqual(m, m2)) {
                return LabelKeys.labelError;
            }

			// une intersection est calculée comme complément de la réunion des compléments
			if (twoArgs) {
				m2 = rewriteAtoms(editor, m2);
				if (m2 == LabelKeys.labelError) {
					return LabelKeys.labelError;
				}
			}
			out = Cell.append2(out, m2);
		}

		ensemble = combineOperator(editor, out);

		if (twoArgs) {
			return rewriteAtoms(editor, ensemble);
		}

		return ensemble;
	}

	// -------------------------------------------------------------------------
	// Interval bound helpers
	public static boolean isLeftClosed(MathNode interval) {
		// The closed ends are read from the interval's symbol: the left end is closed for the
		// intervalFF and intervalFO kinds.
		if (interval.getLeft() != Symbol.ofEscaped("intervalFF") && interval.getLeft() != Symbol.ofEscaped("intervalFO")) {
			return false;
        }
        else {
            return true;
        }

    }

	public static boolean isRightClosed(MathNode m) {
		// The right end is closed for the intervalFF and intervalOF kinds.
		if (m.getLeft() != Symbol.ofEscaped("intervalFF") && m.getLeft() != Symbol.ofEscaped("intervalOF")) {
			return false;
        }
		else {
			return true;
		}
	}

	/**
	 * Rewrites a boolean formula so that products and quotients compared with a placeholder are
	 * split into per-factor atoms. E.g. P·Q = 0 becomes (P = 0) or (Q = 0), and P·Q ≠ 0 becomes (P
	 * ≠ 0) and (Q ≠ 0). Anything it cannot decompose is returned unchanged rather than as an
	 * error.
	 */
	static MathNode expandSigns(EditorBlock editor, MathNode formula, boolean decompose, MathNode[] subformulas) {
		MathNode op = FormulaParser.unwrapRoot(formula);
		int count = FormulaParser.getChildCount(formula);
		if (op == LabelKeys.labelCompare && count == 2) {
			MathNode m3 = Cell.second(formula.getRight());
			if (m3 != LabelKeys.labelEqual && m3 != LabelKeys.labelDifferent) {
				return formula;
			}
			MathNode child1 = FormulaParser.getFirstChild(formula);
			MathNode child2 = FormulaParser.getSecondChild(formula);
			MathNode arg2;
			if (MathLayoutBuilder.isPlaceholder(child1)) {
				arg2 = child2;
			}
			else if (MathLayoutBuilder.isPlaceholder(child2)) {
				arg2 = child1;
			}
			else {
				return formula;
			}
			MathNode result = expandFactors(editor, m3, arg2, subformulas);
			if (result == null || result == LabelKeys.labelError) {
				return formula;
            }
			else if (Cell.length(result) == 1) {
                return Cell.car(result);
			}
			MathNode kind2 = (m3 == LabelKeys.labelEqual) ? LabelKeys.labelNatOr : LabelKeys.labelNatAnd;
			return FormulaParser.build(kind2, null, result, formula.getText());
		}

		if ((op == LabelKeys.labelCompare && decompose) || op == LabelKeys.labelNatAnd || op == LabelKeys.labelNatOr
				|| op == LabelKeys.labelNatNot) {

			MathNode associativeFormulaList = formula.getParent();

			MathNode newAssociativeFormulaList = null;
			// Example: 1 < x ≤ 3 becomes (1 < x) and (x ≤ 3), reusing each middle term in two
			// comparisons, and the conjunction is then decomposed again.
			if (op == LabelKeys.labelCompare) {
				// une chaîne a R b R' c devient la conjonction des comparaisons successives
				MathNode previousTerm = Cell.car(associativeFormulaList);
				MathNode nextTerms = Cell.cdr(associativeFormulaList);
				MathNode relations = Cell.cdr(formula.getRight());
				while (nextTerms != null) {
					MathNode nextTerm = Cell.car(nextTerms);
					newAssociativeFormulaList = Cell.append2(newAssociativeFormulaList,
							FormulaParser.build(Cell.car(relations), null, new Cell(previousTerm, nextTerm), ""));
					nextTerms = Cell.cdr(nextTerms);
					relations = Cell.cdr(relations);
					previousTerm = nextTerm;
				}
				return expandSigns(editor, FormulaParser.buildChecked(LabelKeys.labelNatAnd, null, newAssociativeFormulaList, formula.getText()),
						decompose, subformulas);
			}
			// and/or/not operands are decomposed one by one, and the operator is rebuilt with its
			// original right part.
			while (associativeFormulaList != null) {
				MathNode subFormula = Cell.car(associativeFormulaList);
				MathNode subFormulaDecomposition = expandSigns(editor, subFormula, decompose, subformulas);
				newAssociativeFormulaList = Cell.append2(newAssociativeFormulaList, subFormulaDecomposition);
				associativeFormulaList = Cell.cdr(associativeFormulaList);
			}

			return FormulaParser.buildChecked(formula.getLeft(), formula.getRight(), newAssociativeFormulaList, formula.getText());
		}
		return formula;
	}

	// Décompose un produit ou un quotient égal (ou différent) de zéro en ses facteurs
	static MathNode expandFactors(EditorBlock editor, MathNode relation, MathNode expr, MathNode[] subformulas) {
		// The expression is split by simplifyPowerTerm into (…, base, exponent). A constant base
		// gives null, so the caller keeps the formula. Duplicate atoms are dropped. For a quotient
		// only the numerator is decomposed, and the denominator adds a ≠ constraint to
		// subformulas[0]. Example: (x-1)(x+2)/(x-3) yields atoms for x-1 and x+2 plus a constraint
		// on x-3.
		MathNode result = null;
		MathNode parts = ProductSimplifier.simplifyPowerTerm(editor, expr, 0, true);
		MathNode base = Cell.second(parts);
		MathNode exponent = Cell.third(parts);
		MathNode baseOp = FormulaParser.unwrapRoot(base.getLeft());
		if (!MathLayoutBuilder.isPlaceholder(exponent) && FormulaParser.isLinear(exponent)) {
			if (FormulaParser.isEstimatedConstant(base, null)) {
				return null;
			}
			if (baseOp != LabelKeys.labelMultiply && baseOp != LabelKeys.labelDivide) {
				return new Cell(FormulaParser.build(relation, null, new Cell(base, MathLayoutBuilder.makeBlank(expr)), expr.getText()));
			}
			MathNode factors = base.getParent();
			while (factors != null) {
				MathNode factorResult = expandFactors(editor, relation, Cell.car(factors), subformulas);
				if (factorResult == LabelKeys.labelError) {
					return LabelKeys.labelError;
				}
				// A constant factor returns null from the recursive call and so contributes no
				// atom.
				for (; factorResult != null; factorResult = Cell.cdr(factorResult)) {
					result = addIfMissing(result, Cell.car(factorResult));
				}
				if (baseOp == LabelKeys.labelDivide) {
					subformulas[0] = appendIfNotZero(editor, subformulas[0], Cell.second(factors), "");
					factors = null;
				}
				else {
					factors = Cell.cdr(factors);
				}
			}
			return result;
		}
		// An exponent that is a placeholder or not linear cannot be decomposed, and expandSigns
		// then falls back to the undecomposed comparison.
		return LabelKeys.labelError;
	}

	// -------------------------------------------------------------------------
	// Deduplicated append helpers

	public static MathNode addIfMissing(MathNode solutionSet, MathNode solution) {
		// Does a linear structural search with MathNode.areEqual. The new solution is appended at
		// the end only when no equal element exists.
		MathNode current = solutionSet;
		while (current != null) {
			if (MathNode.areEqual(solution, Cell.car(current))) {
				return solutionSet;
			}
			current = Cell.cdr(current);
		}
		return Cell.append2(solutionSet, solution);
	}

	/**
	 * Adds the "sign ≠ identity node" constraint only when ExprSimplifier2.multiplyTerms returns
	 * 0, the result buildBranches treats as an undetermined sign. Expressions with a nonzero
	 * result add nothing.
	 */
	public static MathNode appendIfNotZero(EditorBlock eb, MathNode solutions, MathNode sign, String text) {
		int reduced = ExprSimplifier2.multiplyTerms(eb, sign);
		if (reduced == 0) {
			MathNode constraint = FormulaParser.build(LabelKeys.labelDifferent, null,
					new Cell(sign, MathLayoutBuilder.makeIdentNode(text)), text);
			solutions = addIfMissing(solutions, constraint);
		}
		return solutions;
	}

	/**
	 * Starts the recursion at depth 0 with a fresh analysis slot. count[0] is incremented once per
	 * piece solved directly.
	 */
	public static MathNode solveCounted(EditorBlock editor, MathNode expr, MathNode variable, int[] count, boolean recursive) {
		return solveRecursive(editor, expr, variable, 0, count, new MathNode[1], recursive);
	}

	// -------------------------------------------------------------------------
	// Core recursive solver
	public static MathNode solveRecursive(EditorBlock editor, MathNode formula, MathNode variable, int depth, int[] count, MathNode[] analysis, boolean recursive) {
		// Returns a list of sign branches, or null as soon as any piece cannot be handled. It
		// first tries the whole formula as one linear factor or constant-sign term. Otherwise it
		// splits it by power and solves the pieces.
		MathNode accum = null;
		MathNode standardizedFormula = FormulaParser.stripLeadingSpace(formula);
		String text = standardizedFormula.getText();

		MathNode result = solveCase(editor, standardizedFormula, variable, MathLayoutBuilder.makeTextOf(standardizedFormula), text, recursive);

		if (result != null) {
			count[0]++;
			return new Cell(result);
		}

		final boolean depth0 = true;
		MathNode parts = ProductSimplifier.simplifyPowerTerm(editor, standardizedFormula, 0, depth0);
		MathNode formulaOfHighestDegreeVariable = Cell.car(parts);
		MathNode lowerDegreePart = Cell.second(parts);
		MathNode degreeOfHighestDegreeVariable = Cell.third(parts);

		// Only a linear, non-placeholder degree can be used as the exponent of the remaining part.
		if (MathLayoutBuilder.isPlaceholder(degreeOfHighestDegreeVariable) || !FormulaParser.isLinear(degreeOfHighestDegreeVariable)) {
			return null;
		}

		// A non-unit first part is solved as its own factor and also recorded in analysis[0].
		if (!MathLayoutBuilder.isUnit(formulaOfHighestDegreeVariable)) {
			result = solveCase(editor, formulaOfHighestDegreeVariable, variable, MathLayoutBuilder.makeTextOf(standardizedFormula), text, recursive);
			analysis[0] = Cell.append2(analysis[0], formulaOfHighestDegreeVariable);
			if (result == null) {
                return null;
            }

			accum = Cell.append2(accum, result);
		}

		result = solveCase(editor, lowerDegreePart, variable, degreeOfHighestDegreeVariable, text, recursive);

		if (result != null) {
			count[0]++;
			return Cell.append2(accum, result);
		}

		// A quotient is split only at the top level with a unit degree. Numerator and denominator
		// are solved at depth 1, so a nested quotient inside them is not split again.
		if (lowerDegreePart.getLeft() == LabelKeys.labelDivide && MathLayoutBuilder.isUnit(degreeOfHighestDegreeVariable) && depth == 0) {
			MathNode numerator = solveRecursive(editor, FormulaParser.getFirstChild(lowerDegreePart), variable, 1, count, analysis, recursive);
			if (numerator == null) {
				return null;
			}
			MathNode denominator = solveRecursive(editor, FormulaParser.getSecondChild(lowerDegreePart), variable, 1, count, analysis, recursive);
			if (denominator == null) {
				return null;
			}
			// les branches du dénominateur sont marquées
			for (MathNode d = denominator; d != null; d = Cell.cdr(d)) {
				Cell.append2(Cell.car(d), CachedNumber.sentinelThree);
			}
			return Cell.concat3(accum, numerator, denominator);
		}

		if (!MathLayoutBuilder.isUnit(degreeOfHighestDegreeVariable)) {
			return null;
		}
		// Otherwise only a product with a unit degree is split, solving each factor at depth 0 and
		// concatenating their branch lists.
		if (lowerDegreePart.getLeft() != LabelKeys.labelMultiply) {
			return null;
		}
		for (MathNode factors = lowerDegreePart.getParent(); factors != null; factors = Cell.cdr(factors)) {
			MathNode factorResult = solveRecursive(editor, Cell.car(factors), variable, 0, count, analysis, recursive);
			if (factorResult == null) {
				return null;
			}
			accum = Cell.concatInPlace(accum, factorResult);
		}
		return accum;

	}

	/**
	 * Falls back to a constant-sign branch (terms, null, sign) when the part is not linear in the
	 * variable. The sign comes from constantSign or, failing that, evenPowerSumSign, and a zero
	 * sign means the part cannot be used. An even exponent forces the sign to 1.
	 */
	public static MathNode solveCase(EditorBlock editor, MathNode partOfEquation, MathNode variable, MathNode signedTerms, String text, boolean recursive) {
		MathNode branches = buildBranches(editor, partOfEquation, variable, signedTerms, text);
		if (branches != null) {
			return branches;
		}
		int sign = FactorSolver.constantSign(editor, partOfEquation);
		if (sign == 0) {
			sign = FactorSolver.evenPowerSumSign(editor, partOfEquation, recursive);
		}
		if (sign == 0) {
			return null;
		}
		if (MathUtils.isAtomic(signedTerms) % 2 == 0) {
			sign = 1;
		}
		MathNode leadingTerms = MathLayoutBuilder.joinWithSign(partOfEquation, signedTerms);
		return new Cell(leadingTerms, null, MathUtils.fromSign(sign));
	}

	// -------------------------------------------------------------------------
	// Branche du tableau de signes d'un facteur

	public static MathNode buildBranches(EditorBlock editor, MathNode a, MathNode x, MathNode xTerms, String text) {
		// Produces a branch (terms, root, sign before, sign at root, sign after) for a part linear
		// in the variable, or (terms, null, sign) when the variable is absent.
		MathNode leadingTerms = MathLayoutBuilder.joinWithSign(a, xTerms);
		boolean evenExponent = MathUtils.isAtomic(xTerms) % 2 == 0;

		MathNode aPlusX = splitLinear(editor, a, x, text);
		MathNode b = Cell.car(aPlusX);
		MathNode c = Cell.second(aPlusX);
		if (c == null || c == LabelKeys.labelError) {
			return null;
		}
		else if (b == null) {
			// pas de terme en la variable : signe constant
			int reduced;
			// With no variable term the constant's sign is used directly. An undetermined sign
			// gives null, and an even exponent makes any known sign 1.
			if (MathLayoutBuilder.isPlaceholder(c)) {
				reduced = 0;
			}
			else {
				reduced = ExprSimplifier2.multiplyTerms(editor, c);
				if (reduced == 0) {
					return null;
				}
				if (evenExponent) {
					reduced = 1;
				}
			}
			MathNode solution = MathUtils.fromSign(reduced);
			return new Cell(leadingTerms, null, solution);
		}

		// delta is the sign of the coefficient. Example: for 2x - 6, delta = 1 and the signs are
		// -, 0, +; for -x + 1 they are +, 0, -. Under an even exponent they are always +, 0, +.
		int delta = ExprSimplifier2.multiplyTerms(editor, b);
		if (delta == 0) {
			return null;
		}
		MathNode branch1 = ExprSimplifier2.simplifyTop(editor, Negator.normalizeSum(ExprCombiner.add(editor, c, b)), 7);
		if (evenExponent) {
			return new Cell(leadingTerms, branch1, MathUtils.fromSign(1), MathUtils.fromSign(0), MathUtils.fromSign(1));
		}
		MathNode previous = MathUtils.fromSign(0);
		return new Cell(leadingTerms, branch1, MathUtils.fromSign(-delta), previous, MathUtils.fromSign(delta));
	}

	// Sépare une somme en (coefficient de la variable, partie constante)
	public static MathNode splitLinear(EditorBlock editor, MathNode expr, MathNode variable, String text) {
		// Splits a sum into its constant terms and its variable terms. Each variable term must
		// reduce to coefficient · variable¹, or the whole split returns null. Example: 3x + 2 + 5x
		// gives coefficients 3 and 5 and the constant 2, each sum simplified at depth 7.
		MathNode coefficients = null;
		MathNode constants = null;
		MathNode terms;
		if (expr.getLeft() != LabelKeys.labelPlus) {
			terms = new Cell(expr);
		}
		else {
			terms = expr.getParent();
		}
		// When direct solving targets FormulaParser.parameterVariable, constancy is judged
		// relative to that parameter and terms are split with simplifyMultiplicationWithFactor
		// instead.
		boolean byParameter = FormulaParser.directSolveEnabled() && MathNode.areEqual(variable, FormulaParser.parameterVariable);
		MathNode constantWith = byParameter ? FormulaParser.parameterVariable : null;
		for (; terms != null; terms = Cell.cdr(terms)) {
			MathNode term = Cell.car(terms);
			if (FormulaParser.isEstimatedConstant(term, constantWith)) {
				constants = Cell.append2(constants, term);
			}
			else {
				MathNode parts;
				if (byParameter) {
					parts = ProductSimplifier.simplifyMultiplicationWithFactor(editor, term, FormulaParser.parameterVariable, true);
				}
				else {
					parts = ProductSimplifier.simplifyPowerTerm(editor, term, 1, true);
				}
				if (parts == null || !MathNode.areEqual(Cell.second(parts), variable) || !MathLayoutBuilder.isUnit(Cell.third(parts))) {
					return null;
				}
				coefficients = Cell.append2(coefficients, Cell.car(parts));
			}
		}
		MathNode constantSum = ExprSimplifier2.simplifyTop(editor, MathLayoutBuilder.parseDefaultWidth(constants, text), 7);
		MathNode coefficientSum = ExprSimplifier2.simplifyTop(editor, MathLayoutBuilder.parseDefaultWidth(coefficients, text), 7);
		return new Cell(coefficientSum, constantSum);
	}

	/**
	 * Like splitLinear, except that a term is constant exactly when ExprOps.findFirst finds no
	 * occurrence of the variable in it. Variable terms are split with simplifyMultiplication.
	 */
	public static MathNode splitLinearByDependency(EditorBlock editor, MathNode expr, MathNode variable, String text) {
		MathNode coefficients = null;
		MathNode constants = null;
		MathNode terms;
		if (expr.getLeft() != LabelKeys.labelPlus) {
			terms = new Cell(expr);
		}
		else {
			terms = expr.getParent();
		}
		for (; terms != null; terms = Cell.cdr(terms)) {
			MathNode term = Cell.car(terms);
			if (ExprOps.findFirst(term, variable, true) == LabelKeys.labelNothing) {
				constants = Cell.append2(constants, term);
			}
			else {
				MathNode parts = ProductSimplifier.simplifyMultiplication(editor, term, true);
				if (parts == null || !MathNode.areEqual(Cell.second(parts), variable) || !MathLayoutBuilder.isUnit(Cell.third(parts))) {
					return null;
				}
				coefficients = Cell.append2(coefficients, Cell.car(parts));
			}
		}
		MathNode constantSum = ExprSimplifier2.simplifyTop(editor, MathLayoutBuilder.parseDefaultWidth(constants, text), 7);
		MathNode coefficientSum = ExprSimplifier2.simplifyTop(editor, MathLayoutBuilder.parseDefaultWidth(coefficients, text), 7);
		return new Cell(coefficientSum, constantSum);
	}

	// -------------------------------------------------------------------------
	// Build the variation table formula

	public static MathNode buildTableFormula(
			EditorBlock editor,
			boolean solvedNoRoot,
			MathNode expr,
			MathNode variable,
			MathNode tableBranches,
			MathNode tableCaption,
			boolean topLevel,
			boolean depthOne) {

		//la liste des branches correspondant aux inéquations ; contient une branche par partie du tableau

		if (tableBranches == null) {
            // The header row is (caption, -∞, gap, r1, gap, r2, …, gap, +∞). It is followed by one
            // row per branch, then a combined row built with mergeLoose when there are several
            // rows or solvedNoRoot is set. The table is labelled with the table1 symbol. A
            // sortRoots failure gives null.
            return null;
        }

		// depthOne is passed as allRoots, so in decompose mode repeated roots are kept rather than
		// rejected.
		MathNode sortedRoots = sortRoots(editor, tableBranches, depthOne);
		if (sortedRoots == LabelKeys.labelError) {
			return null;
        }

		String text = variable.getText();
		MathNode variableNotEquation = FormulaParser.placeholder(text);

		if (tableCaption == null) {
            tableCaption = variableNotEquation;
        }

		MathNode roots = new Cell(variableNotEquation);

		for (MathNode t = sortedRoots; t != null; t = Cell.cdr(t)) {
			roots = Cell.appendPair(roots, Cell.car(t), variableNotEquation);
		}

		roots = Cell.append2(Cell.listOf3(tableCaption, MathLayoutBuilder.getNegInfinity(), roots), MathLayoutBuilder.getPosInfinity());

		MathNode table = null;
		MathNode tableLastPart = null;

		for (MathNode t = tableBranches; t != null; t = Cell.cdr(t)) {
			MathNode branch = Cell.car(t);
			// A denominator branch, marked by solveRecursive, is combined as a hole so that its
			// root column gets an identity node instead of a sign.
			boolean isHole = Cell.nth(branch, 5) == CachedNumber.sentinelThree;
			MathNode part = buildInterval(branch, roots, topLevel, text);
			table = Cell.append2(table, part);
			if (tableLastPart == null) {
                tableLastPart = Cell.copy(part);
            }
			else if (!topLevel) {
                tableLastPart = mergeLoose(tableLastPart, part, isHole);
            }
		}

		MathNode roots2 = FormulaParser.build(LabelKeys.labelEm, null, roots, text);
		MathNode rows = new Cell(roots2);
		int rowCount = Cell.length(table);

		while (table != null) {
			MathNode row = Cell.car(table);
			// With a single branch and no extra row, that branch's row is relabelled with the
			// whole expression.
			if (!solvedNoRoot && rowCount == 1) {
                Cell.setCar(row, expr);
            }
			rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelEm, null, row, text));
			table = Cell.cdr(table);
		}

		if (solvedNoRoot || rowCount > 1) {
			Cell.setCar(tableLastPart, expr);
			rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelEm, null, tableLastPart, text));
			// The solution row and its separator columns are added only when solvedNoRoot is set.
			if (solvedNoRoot) {
				MathNode[] setAdditions = new MathNode[1];

				MathNode setRoots = buildSolutionRow(expr, tableLastPart, topLevel, setAdditions);

				rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelEm, null, setRoots, text));
				if (setAdditions[0] != null) {
					rows = distributeList(rows, setAdditions[0]);
				}
			}
		}

		return FormulaParser.build(Symbol.ofEscaped("table1"), null, rows, text);
	}

	// -------------------------------------------------------------------------
	// Internal engine — analyses one formula and returns the cached solution

	/**
	 * Renvoie les conditions d'existence de la formule, mises en cache sous
	 * LabelKeys.labelDefinition, ou LabelKeys.labelError si le type n'est pas
	 * géré.
	 */
	public static MathNode getSolutionCached(EditorBlock eb, MathNode formula) {
		// A null result ("no conditions") is stored as labelNothing, so it is cached too and
		// distinguished from "not computed yet".
		MathNode cached = MathNode.getAttributeNode(formula, LabelKeys.labelDefinition);
		if (cached != null) {
			return cached == LabelKeys.labelNothing ? null : cached;
		}

		MathNode computed = computeSolution(eb, formula);
		MathNode toStore = (computed == null) ? LabelKeys.labelNothing : computed;
		MathNode.setAttribute(formula, toStore, LabelKeys.labelDefinition);

		return computed;
	}

	/**
	 * computes the solution.
	 */
	public static MathNode computeSolution(EditorBlock eb, MathNode formula) {
		// Collects the existence conditions as a duplicate-free list of atoms. Variables, numbers
		// and pi need none. A labelWith node contributes its second child. Unsupported result
		// types or invalid operators give labelError. Children's conditions are merged in after
		// the node's own.
		final MathNode left = formula.getLeft();
		MathNode op = FormulaParser.unwrapRoot(left);

		final MathNode mode = MathNode.getAttributeNode(op, LabelKeys.labelResultType);
		final MathNode set = formula.getParent();
		MathNode result = null;
		final String _text = formula.getText();

		// --- Fast paths for constants ---------------------------------------
		if (op == LabelKeys.labelVar || op == LabelKeys.labelNat || op == LabelKeys.labelDec || op == LabelKeys.labelPi) {
            return null;
        }

		if (op == LabelKeys.labelWith) {
            return addIfMissing(result, FormulaParser.getSecondChild(formula));
        }

		if (mode != LabelKeys.labelNumeric && mode != LabelKeys.labelBoolean && mode != LabelKeys.labelSet) {
			return LabelKeys.labelError;
		}

		if (MathNode.getAttributeNode(op, LabelKeys.labelValidity) == LabelKeys.labelFalse) {
            return LabelKeys.labelError;
        }

		// A numeric constant has no conditions unless its approximate evaluation fails.
		if (mode == LabelKeys.labelNumeric && FormulaParser.isEstimatedConstant(formula, null)) {
            final MathNode val = ExprSimplifier2.evaluateApprox(eb, formula);
            return (val == LabelKeys.labelError) ? LabelKeys.labelError : null;
		}

		if (op == LabelKeys.labelDivide) {
            result = appendIfNotZero(eb, result, Cell.second(set), _text);
		}
		else if (op == LabelKeys.labelPower) {
			MathNode obj = FormulaParser.stripLeadingSpace(Cell.second(set));
			if (!TextBox.isNumeric(obj)) {
                return LabelKeys.labelError;
            }
            int k = MathUtils.isAtomic(obj);
            if (k > 0) {
                // intentional no-op
            }
            else {
                result = appendIfNotZero(eb, result, Cell.car(set), _text);
			}
		}
		else if (op == LabelKeys.labelRoot) {
			final MathNode rootArg = Cell.car(set);
			final MathNode rootType = Cell.third(set);
			final boolean isEven;
			// A root without an index is treated as even. A non-linear index is an error, and an
			// odd index adds nothing.
			if (rootType == null) {
				isEven = true;
			}
			else {
				if (FormulaParser.isLinear(rootType)) {
					final int k = MathUtils.isAtomic(rootType);
					isEven = (k % 2 == 0);
				}
				else {
					return LabelKeys.labelError;
				}
			}
			// An even root adds "argument ≥ identity node" unless multiplyTerms already reports
			// the argument's sign as 1.
			if (!isEven || ExprSimplifier2.multiplyTerms(eb, rootArg) == 1) {
            }
			else {
				MathNode rootRequirement = FormulaParser.build(LabelKeys.labelGreaterOrEqual, null,
						new Cell(Cell.car(set), MathLayoutBuilder.makeIdentNode(_text)), _text);
				result = addIfMissing(result, rootRequirement);
			}
		}

		for (MathNode param = set; param != null; param = Cell.cdr(param)) {
			final MathNode child = Cell.car(param);
			final MathNode childSolutions = getSolutionCached(eb, child);
			if (childSolutions == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			for (MathNode sol = childSolutions; sol != null; sol = Cell.cdr(sol)) {
				final MathNode solution = Cell.car(sol);
				result = addIfMissing(result, solution);
			}
		}
		return result;
	}

	/**
	 * Example: [1;3[ and [3;5] give [1;5], and ]1;3[ and [2;4[ give ]1;4[, but ]1;3[ and ]3;5]
	 * give null because neither includes 3. With equal bounds, the closed one wins. Incomparable
	 * bounds give labelError.
	 */
	static MathNode computeBound(EditorBlock editor, MathNode m1, MathNode m2) {
		// Réunion de deux intervalles qui se touchent ou se recouvrent, null sinon
		MathNode s = FormulaParser.getFirstChild(m1);
		MathNode t = FormulaParser.getFirstChild(m2);

		MathNode x1 = FormulaParser.getFirstChild(s);  // lower bound of m1
		MathNode x2 = FormulaParser.getSecondChild(s); // upper bound of m1
		MathNode y1 = FormulaParser.getFirstChild(t);  // lower bound of m2
		MathNode y2 = FormulaParser.getSecondChild(t); // upper bound of m2

		boolean left1 = isLeftClosed(m1);
		boolean right1 = isRightClosed(m1);
		boolean left2 = isLeftClosed(m2);
		boolean right2 = isRightClosed(m2);

		int order = ExprSimplifier2.compareTerms(editor, y1, x2);
		if (order == -2) {
            return LabelKeys.labelError;
        }
		if (order == 1 || (order == 0 && !left2 && !right1)) {
			return null;
		}
		order = ExprSimplifier2.compareTerms(editor, x1, y2);
		if (order == -2) {
            return LabelKeys.labelError;
        }
        if (order == 1 || (order == 0 && !right2 && !left1)) {
			return null;
		}

		MathNode resultLower;
		MathNode resultUpper;
		boolean includeLowerBound;
		boolean includeUpperBound;

		order = ExprSimplifier2.compareTerms(editor, x1, y1);
		if (order == -2) {
            return LabelKeys.labelError;
        }
		if (order == -1 || (order == 0 && left1)) {
			resultLower = x1;
			includeLowerBound = left1;
		}
		else {
			resultLower = y1;
			includeLowerBound = left2;
		}

		order = ExprSimplifier2.compareTerms(editor, x2, y2);
		if (order == -2) {
            return LabelKeys.labelError;
        }
		if (order == -1 || (order == 0 && right2)) {
			resultUpper = y2;
			includeUpperBound = right2;
		}
		else {
			resultUpper = x2;
			includeUpperBound = right1;
		}

		final String _text = m1.getText();
		return MathUtils.makeInterval(
				resultLower,
				includeLowerBound,
				resultUpper,
				includeUpperBound,
				_text);
	}

	/**
	 * Inserts interval m1 into the sorted, disjoint list z2. Members that end before m1 starts are
	 * kept in front, including those touching it with both ends open. m1 is then merged with the
	 * first member it reaches, and with the next one when that first merge succeeded. Later
	 * members are copied after it.
	 */
	static MathNode prependBound(EditorBlock editor, MathNode z2, MathNode m1) {
		if (z2 == null) {
            return new Cell(m1);
        }
		MathNode s = FormulaParser.getFirstChild(m1);
		MathNode x1 = FormulaParser.getFirstChild(s);

		MathNode accum = null;
		MathNode list = z2;
		MathNode m = null;
		MathNode w;
		int interPresent;
		while (list != null) {
			m = Cell.car(list);
			w = FormulaParser.getFirstChild(m);
			w = FormulaParser.getSecondChild(w);
			interPresent = ExprSimplifier2.compareTerms(editor, w, x1);
			if (interPresent == -2) {
				return LabelKeys.labelError;
			}
			// m est entièrement avant m1, sans point commun
			if (interPresent != -1 && (interPresent != 0 || isRightClosed(m) || isLeftClosed(m1))) {
				break;
			}
			accum = Cell.append2(accum, m);
			list = Cell.cdr(list);
		}

		if (list == null) {
			return Cell.append2(accum, m1);
		}

		MathNode head;
		// If the first overlapping candidate cannot be merged, m1 is placed before it and the rest
		// of the list follows unchanged.
		MathNode m3 = computeBound(editor, m, m1);
		if (m3 == LabelKeys.labelError) {
			return LabelKeys.labelError;
		}
		else if (m3 == null) {
			head = Cell.append2(accum, m1);
		}
		else {
			m1 = m3;
			list = Cell.cdr(list);
			if (list == null) {
                return Cell.append2(accum, m1);
            }
			m3 = computeBound(editor, Cell.car(list), m1);
			if (m3 == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			else if (m3 == null) {
				head = Cell.append2(accum, m1);
			}
			else {
				head = Cell.append2(accum, m3);
				list = Cell.cdr(list);
			}
		}

		return Cell.concatInPlace(head, Cell.copy(list));

	}

}
