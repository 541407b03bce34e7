/*
 * Tallies into an optional int array how many calculation steps a parsed formula term still needs,
 * with slots 0 to 5 grouping kinds of step. countCost screens the term and then countCostRec walks
 * the tree child by child. On the way, products holding fractions are folded by collectTerms,
 * depthCost cuts off shallow subtrees, and sums and products try each child against earlier
 * siblings through replaceSubterm and replaceAll. Every update goes through increment or add, so a
 * null array lets the whole walk run without counting.
 */
package app.algebra.factor;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.text.Log;

public class CostCounter
{

	/**
	 * A null array is skipped, so callers can run the walk without a tally; n must be a valid
	 * index.
	 */
	public static void increment(int[] counters, int n)
	{
		if (counters != null)
		{
			counters[n] += 1;
		}
	}

	/**
	 * Follows the same null rule as increment; replaceAll passes here the number of operations a
	 * merge saves.
	 */
	public static void add(int[] counters, int n, int qty)
	{
		if (counters != null)
		{
			counters[n] += qty;
		}
	}

	/**
	 * Counts the remaining calculation steps of a term into the counters
	 */
	public static void countCost(EditorBlock parent, MathNode t1, boolean isNegTerm, int[] counters)
	{
		// A variable term costs nothing, and counting goes on only when resolveRoot finds nothing
		// for the term.
		if (t1.getLeft() == LabelKeys.labelVar) return;
		MathNode t2 = FormulaParser.resolveRoot(t1);
		if (t2 == null)
			countCostRec(parent, t1, 0, false, false, false, isNegTerm, counters);
	}

	private static void countCostRec(EditorBlock parent, MathNode t1, int level, boolean isDivideRec, boolean isDenum, boolean isRootRec, boolean isNegTerm, int[] counters)
	{
		// The recursion level is zero only for the outermost call, which depthCost treats as top
		// level.
		if (FormulaParser.isNullOrNeutral(t1)) return; // ignore the cell neutral node
		boolean isTopLevel = (level == 0);
		if (t1.getLeft() == LabelKeys.labelMultiply)
		{	// multiply a list of factors
			// Fraction factors are folded first, so x·(2/3) is walked as (x·2)/3.
			t1 = collectTerms(t1, counters);
		}
		// A degree under 2 leaves nothing to descend into; depthCost has already counted slot 0
		// when the degree is 1.
		int depth = depthCost(parent, t1, isTopLevel, counters);
		if (depth < 2) return;
		MathNode t0 = t1.getLeft();
		MathNode t01 = MathNode.getAttributeNode(t0, LabelKeys.labelSemantics);
		MathNode t3 = t1.getParent(); // first child
		int i = 0;
		MathNode last_child = null;
		int pcount = 0; // counts the number of parenthesis in children
		int rcount = 0; // counts the number of roots in children
		MathNode terms = null; // terms already merged
		MathNode s3 = null; // current child
		// An active node costs a step only inside a denominator, and its children are not visited.
		if (FormulaParser.matchesActive(t1))
		{
			if (isDenum) increment(counters, 5);
			return;
		}
		if (FormulaParser.hasActiveChar())
		{
			MathNode r3 = ProductSimplifier.simplifyTerms(parent, t1, FormulaParser.activeNode, 2, false, 1, false, false);
			// When simplifying by the active node gives that node as the base and 1 as the
			// exponent, only the remaining first part is counted.
			if (FormulaParser.matchesActive(Cell.second(r3)))
				if (MathLayoutBuilder.isUnit(Cell.third(r3)))
				{
					countCostRec(parent, Cell.car(r3), level+1, isDivideRec, isDenum, isRootRec, false, counters);
					return;
				}
		}
		if (t0 == LabelKeys.labelVar)
		{
			Log.log("", "nbcalculsRestantDansNombreRec, erreur, il y a une variable");
			return;
		}
		// A node carrying divide semantics under another label still needs one rewrite into a real
		// division.
		if ((t01 == LabelKeys.labelDivide) && (t0 != LabelKeys.labelDivide)) increment(counters, 1);
		if (t0 == LabelKeys.labelRoot)
		{
			MathNode t4 = ExprSimplifier2.simplifyRec(parent, t1, 8, null);
			// The root counts only if simplifying removes the root label.
			if (t4.getLeft() != LabelKeys.labelRoot) increment(counters, 2); // the root can be simplified
		}
		while (t3 != null)
		{
			// Once set, these flags stay set for every deeper call; the child at index 1 of a
			// division is its denominator.
			if (t01 == LabelKeys.labelDivide)
			{
				isDivideRec = true;
				if (i == 1) isDenum = true;
			}
			if (t01 == LabelKeys.labelRoot)
			{
				isRootRec = true;
			}
			// Under a division, at index 1 this holds the numerator.
			last_child = s3;
			s3 = Cell.car(t3);
			if (s3.getLeft() == LabelKeys.labelParenthesis)
			{	// a parenthesis
				pcount++;
				s3 = FormulaParser.unwrapLimitNode(s3);
			}
			MathNode t4 = s3.getLeft();
			MathNode t41 = MathNode.getAttributeNode(t4, LabelKeys.labelSemantics);
			if (t41 == LabelKeys.labelDivide)
				t4 = LabelKeys.labelDivide;
			// A division nested inside a division adds one to slot 3 here and one to slot 4 below.
			if ((t4 == LabelKeys.labelDivide) && isDivideRec) increment(counters, 3); // (a/b)/c
			if (FormulaParser.containsActive(s3) && isDenum) increment(counters, 5);
			if ((t4 == LabelKeys.labelRoot) && isDenum) increment(counters, 4);
			if ((t4 == LabelKeys.labelDivide) && isDivideRec) increment(counters, 4);
			if ((t4 == LabelKeys.labelDec) && isDenum) increment(counters, 3);
			if (t4 == LabelKeys.labelRoot) rcount++;
			if (t0 == LabelKeys.labelUnaryPlus)
			{
				increment(counters, 2);
			}
			else
			if (t0 == LabelKeys.labelMinus)
			{
				// A minus over a power, product or root costs nothing here.
				if ((t4 == LabelKeys.labelPower) || (t4 == LabelKeys.labelMultiply) || (t4 == LabelKeys.labelRoot))
				{
					// ignore the minus sign
				}
				else
					if (t4 == LabelKeys.labelDivide)
					{	// count the number of negative signs in fractions
						if (FormulaParser.getFirstChild(s3).getLeft() == LabelKeys.labelMinus)
						{
							increment(counters, 1);
						}
						if (FormulaParser.getSecondChild(s3).getLeft() == LabelKeys.labelMinus)
						{
							increment(counters, 1);
						}
					}
					else
						if ((t4 != LabelKeys.labelPlus) || (isNegTerm == false) || (FormulaParser.allArgumentsAreNegated(s3) == true))
						{
							increment(counters, 2);
						}
			}
			else
				if ((t0 == LabelKeys.labelDivide) && (i == 1))
				{	// numerator and denominator with a common factor can be reduced
					if (t4 == LabelKeys.labelMinus)
					{
						increment(counters, 1);
					}
					MathNode num = FormulaParser.stripLeadingSpace(last_child);
					MathNode numTerms;
					if (num.getLeft() == LabelKeys.labelPlus)
						numTerms = num.getParent();
					else
						numTerms = new Cell(num);
					// sentinelD marks a non-integer sum; for 6/4 this gives 6 and 4, gcd 2, so one
					// reduction step is counted.
					int a1 = FunctionEvaluator.sumIntArgs(parent, numTerms);
					if ((a1 != CachedNumber.sentinelD) && (a1 > 1))
					{
						MathNode denTerms;
						if (t4 == LabelKeys.labelPlus)
							denTerms = s3.getParent();
						else
							denTerms = new Cell(s3);
						int a2 = FunctionEvaluator.sumIntArgs(parent, denTerms);
						if ((a2 != CachedNumber.sentinelD) && (a2 > 1))
						{
							if (NumberOps.gcd(a1, a2) > 1)
								increment(counters, 1);
						}
					}
				}
				else
					if ((t0 == LabelKeys.labelPlus) || (t0 == LabelKeys.labelMultiply))
					{  // try to combine the child with the terms already seen
						// The returned list grows with each child, so later siblings are tried
						// against all earlier ones.
						terms = replaceSubterm(parent, terms, t0, s3, counters);
					}
			// recursion into the child
			countCostRec(parent, s3, level+1, isDivideRec, isDenum, isRootRec, false, counters);
			t3 = Cell.cdr(t3); // next child
			i++;
		}
		// Any parenthesized child of a sum or product costs two steps in total, whatever the
		// count.
		if (((t0 == LabelKeys.labelPlus) || (t0 == LabelKeys.labelMultiply)) && (pcount > 0))
			increment(counters, 2);
		if ((t0 == LabelKeys.labelMultiply) && (rcount > 1)) // several roots in a product
			increment(counters, 2);
		if (t0 == LabelKeys.labelPower)
		{
			MathNode t5 = FormulaParser.getSecondChild(t1);
			// A power with a linear exponent costs two steps.
			if (FormulaParser.linearf(t5))
				increment(counters, 2);
		}
	}

	/**
	 * Numerator factors go to f1 and denominator factors to f1d, and product operands are copied
	 * in flat; with no fraction factor the term comes back unchanged.
	 */
	private static MathNode collectTerms(MathNode term, int[] counters)
	{
		MathNode t3 = term.getParent(); // first child
		MathNode f1 = null;
		MathNode f1d = null;
		while (t3 != null)
		{
			MathNode s3 = Cell.car(t3);
			MathNode t4 = s3.getLeft();
			MathNode t41 = MathNode.getAttributeNode(t4,LabelKeys.labelSemantics);
			// reduce division terms of type n/m
			if (t41 == LabelKeys.labelDivide)
			{
				// Divide semantics under a different label cost one extra step, as in
				// countCostRec.
				if (t4 != LabelKeys.labelDivide) increment(counters, 1); 
				MathNode r3 = FormulaParser.getFirstChild(s3);
				if (r3.getLeft() != LabelKeys.labelMultiply)
					f1 = Cell.append2(f1, r3);
				else
					f1 = Cell.concatInPlace(f1, Cell.copy(r3.getParent()));
				r3 = FormulaParser.getSecondChild(s3);
				if (r3.getLeft() != LabelKeys.labelMultiply)
					f1d = Cell.append2(f1d, r3);
				else
					f1d = Cell.concatInPlace(f1d, Cell.copy(r3.getParent()));
			}
			else
				f1 = Cell.append2(f1, s3); // factor term
			t3 = Cell.cdr(t3); // next child
		}
		if (f1d == null) return term;
		MathNode t5 = null;
		MathNode t6 = null;
		if (Cell.length(f1) == 1) t5 = Cell.car(f1);
		else t5 = FormulaParser.build(LabelKeys.labelMultiply, null, f1, ""); // no formatting
		if (Cell.length(f1d) == 1) t6 = Cell.car(f1d);
		else t6 = FormulaParser.build(LabelKeys.labelMultiply, null, f1d, ""); // no formatting
		return FormulaParser.build(LabelKeys.labelDivide, null, new Cell(t5, t6), ""); // no formatting
	}

	/**
	 * Merge a child into the list of terms, operand by operand when it has the same operator
	 */
	private static MathNode replaceSubterm(EditorBlock parent, MathNode j2, MathNode t0, MathNode s3, int[] counters)
	{
		// A child with the same operator as its parent is merged operand by operand, so ((a+b)+c)
		// is handled like a+b+c.
		if (s3.getLeft() != t0)
		{
			j2 = replaceAll(parent, j2, t0, s3, counters);
		}
		else
		{
			MathNode s3_ = s3.getParent(); // first child
			while (s3_ != null)
			{
				j2 = replaceAll(parent, j2, t0, Cell.car(s3_), counters);
				s3_ = Cell.cdr(s3_); // next child
			}
		}
		return j2;
	}

	/**
	 * Try to combine s3 with each term of the list, counting the saved operations, then append s3 to the list.
	 */
	private static MathNode replaceAll(EditorBlock parent, MathNode j2, MathNode t0, MathNode s3, int[] counters)
	{
		MathNode j2_ = j2;
		while (j2_ != null)
		{
			// Builds the pair "earlier term op s3" and simplifies it, counting into the same
			// array.
			MathNode p4 = FormulaParser.build(t0, null, new Cell(Cell.car(j2_), s3),""); // no formatting
			int n1 = FormulaParser.getChildCount(p4);
			MathNode p4_ = ExprSimplifier2.simplifyRec(parent, p4, 8, counters);
			if (p4_.getLeft() != t0)
			{
				if (t0 == LabelKeys.labelMultiply)
				{
					// For products, a result that implies the pair does not count, and the scan
					// goes on.
					if (FormulaSimplifier.implies(p4_, p4)) { } // continue
					else
					{
						// A two-child pair gives n1-1 = 1 saved operation.
						add(counters, 2, n1-1);
						j2_ = null; // stop
					}
				}
				else
				{
					add(counters, 2, n1-1);
					j2_ = null; // stop
				}
			}
			else
			if (FormulaParser.getChildCount(p4_) < n1)
			{
				// Counts how many children the simplification removed.
				add(counters, 2, n1-FormulaParser.getChildCount(p4_));
				j2_ = null; // stop
			}
			j2_ = Cell.cdr(j2_); // go to the next
		}
		// s3 is appended whether or not it merged, so it is compared with later siblings.
		return Cell.append2(j2, s3);
	}

	/**
	 * Counts the depth of a term
	 */
	private static int depthCost(EditorBlock parent, MathNode t1, boolean isTopLevel, int[] counters)
	{
        // A decimal degree of 0 or 1 is returned directly and fractionDegree is not tried; in
        // either branch a degree of 1 adds to slot 0.
        int e = FormulaParser.decimalDegree(t1);
        if (e < 2)
		{
			if (e == 1) increment(counters, 0);
			return e;
		}
		int f = FormulaParser.fractionDegree(t1, isTopLevel);
		if (f == 1) increment(counters, 0);
		return f;
	}
}
