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
 * Performs term combination and simplification. Converts sub-expressions
 * into cells holding a simplified part, a base, and an exponent part.
 */
public class Rewriter
{
    /**
     * Uses the default exponent preference and the block's calculation size, with no root
     * arguments.
     */
    public static MathNode simplify(EditorBlock parent, MathNode term)
    {
    	return simplify(parent, term, null, Preferences.allowNegExp, CalcResolver.getSize(parent));
    }

    /**
     * Simplify a term by normalizing it into a simplified part, a base
     * and an exponent part. Returns null if the term is not simplifiable.
     */
    public static MathNode simplify(EditorBlock parent, MathNode term, MathNode args, boolean allowNegExp, int bsize)
    {
    	// The result is a triple: simplified part, base, exponent part; Cell.cdr of it is the
    	// (base, exponent part) pair.
    	MathNode msr = simplifyNode(parent, term, args, allowNegExp, bsize);
    	if (msr == null) return null;
    	MathNode msr1 = Cell.car(msr);
    	// A placeholder simplified part is turned into a blank triple with an empty base, so
    	// callers never receive the placeholder itself.
    	if (MathLayoutBuilder.isPlaceholder(msr1))
    		return new Cell(MathLayoutBuilder.makeBlank(term), FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(term));
    	else
    		return msr;
    }

    private static MathNode simplifyNode(EditorBlock parent, MathNode t0, MathNode args, boolean allowNegExp, int bsize)
    {
    	// Constants are checked before any operator label, so a constant power or product never
    	// reaches the structural cases below.
    	if (FormulaParser.isEstimatedConstant(t0, args))
    	{	// case of a constant
    		MathNode r0 = ExprSimplifier2.simplifyTop(parent, t0, bsize);
    		return new Cell(r0, FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(t0));
    	}
    	if (t0.getLeft() == LabelKeys.labelVar)
    	{	// case of variable
    		// A variable is its own base, and its text fills both the simplified part and the
    		// exponent part.
    		return new Cell(MathLayoutBuilder.makeTextOf(t0), t0, MathLayoutBuilder.makeTextOf(t0));
    	}
    	MathNode t1 = FormulaParser.getFirstChild(t0);
    	MathNode t2 = FormulaParser.getSecondChild(t0);
    	if (t0.getLeft() == LabelKeys.labelParenthesis)
    	{	// case of a parenthesis
    		return simplifyNode(parent, t1, args, allowNegExp, bsize);
    	}
    	else
    	if ((t0.getLeft() == LabelKeys.labelPower) && (t1.getLeft() == LabelKeys.labelVar)
    		&& FormulaParser.linearf(t2) && ((t2.getLeft() != LabelKeys.labelMinus) || allowNegExp))
    	{	// case of a power with a variable base and the power is a constant
    		return new Cell(MathLayoutBuilder.makeTextOf(t0), t1, t2);
    	}
    	else
       	if (FormulaParser.unwrapRoot(t0.getLeft()) == LabelKeys.labelDivide)
       	{	// case of a fraction with the denominator being a constant
       		// Only a constant denominator is handled. Both sides are reduced with negative
       		// exponents disallowed, whatever the caller passed.
       		if (FormulaParser.isEstimatedConstant(t2, args))
       		{
       			MathNode r1 = simplifyNode(parent, t1, args, false, bsize); // reduce the numerator
       			MathNode r2 = simplifyNode(parent, t2, args, false, bsize); // reduce the denominator
       			return mergeBounds(parent, r1, r2, bsize);
    		}
       		else return null;
    	}
       	else
       	if (t0.getLeft() == LabelKeys.labelMultiply)
       	{	// case of a multiplication
       		// Every factor must simplify; a single null factor makes the whole product null.
       		MathNode t3 = t0.getParent();
       		MathNode f1 = null;
       		MathNode s2 = null;
       		while (t3 != null)
       		{
       			MathNode s1 = simplifyNode(parent, Cell.car(t3), args, allowNegExp, bsize);
       			if (s1 != null)
       			{
       				MathNode e1 = Cell.car(s1);
       				if (MathLayoutBuilder.isUnit(e1) == false)
       				{	// skip factors equal to 1
       					f1 = Cell.append2(f1, e1);
       				}
       				MathNode s2_ = Cell.second(s1);
       				if (FormulaParser.isNullOrNeutral(s2_) == false)
       				{
       					// At most one factor may carry a non-neutral base; its (base, exponent)
       					// pair is kept for the result.
       					if (s2 != null) return null; // refuse a second base
       					else s2 = Cell.cdr(s1);
       				}
       			}
       			else return null;
       			t3 = Cell.cdr(t3);
       		}
       		MathNode m1 = null;
       		// When every factor was 1 or none was kept, the product falls back to the text of the
       		// original term.
       		if (f1 == null) m1 = MathLayoutBuilder.makeTextOf(t0);
       		else
       		if (Cell.length(f1) == 1) m1 = Cell.car(f1);
       		else m1 = FormulaParser.build(t0.getLeft(), null, f1, StyleCodes.getFullFormat(t0));
       		m1 = ExprSimplifier2.simplifyTop(parent, m1, bsize); // simplify the product
       		// With no base found, the base is empty and the exponent part is blank, as for
       		// constants.
       		if (s2 == null) return new Cell(m1, FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(t0));
       		else return Cell.cons(m1, s2);
       	}
       	else
       	if (t0.getLeft() == LabelKeys.labelMinus)
       	{	// case of a sign
       		MathNode r2 = FormulaParser.getFirstChild(t0);
       		MathNode s1 = simplifyNode(parent, r2, args, allowNegExp, bsize);
       		if (s1 == null) return null;
       		// Only the simplified part takes the sign; base and exponent part pass through
       		// unchanged.
       		return Cell.cons(Negator.normalizeOperand(Cell.car(s1)), Cell.cdr(s1));
       	}
    	else return null;
    }

    /**
     * Simplify a root expression when roots are known
     */
    public static MathNode simplifyRoot(EditorBlock parent, MathNode e1)
    {
    	MathNode roots = FormulaParser.resolveRoot(e1);
    	if (roots == null)
    	{	// no roots: plain simplification
    		return simplify(parent, e1, null, false, 8);
    	}
    	int nroots = Cell.length(roots); // the list of solutions
    	// Only a single known solution is handled; several solutions give null.
    	if (nroots == 1)
    	{	// case of a single solution
    		MathNode celln = simplifyWith(parent, e1, Cell.car(roots));
    		if (celln == null) return null;
    		// A result whose simplified part multiplies out to 0 is treated as not simplifiable.
    		if (isZero(parent, celln)) return null;
    		return celln;
    	}
    	else return null;

    }

    private static boolean isZero(EditorBlock parent, MathNode msr)
    {
    	int n1 = ExprSimplifier2.multiplyTerms(parent, Cell.car(msr));
    	if (n1 == 0) return true;
    	return false;
    }

    /**
     * Simplify a term relative to the given root, recursing into its children when needed
     */
    private static MathNode simplifyWith(EditorBlock parent, MathNode t0, MathNode args)
    {
    	int bsize = 8;  // the size of calculation
    	MathNode r0 = simplify(parent, t0, args, false, bsize); // first, simplify the expression
    	// A direct simplification wins. Otherwise every operator case below needs the first child
    	// to simplify, so a null here ends the attempt.
    	if (r0 != null) return r0;
    	// next, try a recursion on the first child
    	MathNode t1 = FormulaParser.getFirstChild(t0);
      	MathNode s1 = simplifyWith(parent, t1, args);
    	if (s1 == null) return null;
    	if (t0.getLeft() == LabelKeys.labelParenthesis)
    	{	// case of a parenthesis
    		return s1;
    	}
    	else
       	if (t0.getLeft() == LabelKeys.labelMinus)
       	{	// case of a sign
       		MathNode e1 = Cell.car(s1);
       		return Cell.cons(Negator.normalizeOperand(e1), Cell.cdr(s1));
       	}
        MathNode t2 = FormulaParser.getSecondChild(t0);
       	if (t0.getLeft() == LabelKeys.labelPower)
    	{	// case of a power
    		// A placeholder exponent yields a blank triple with an empty base; an exponent of 1
    		// returns the child's triple unchanged.
    		if (MathLayoutBuilder.isPlaceholder(t2)) return new Cell(MathLayoutBuilder.makeTextOf(t0), FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(t0));
    		else
    		if (MathLayoutBuilder.isUnit(t2)) return s1;
    		else
    		if (FormulaParser.isLinear(t2) == false) return null;
    		else
    		{
    			MathNode e1 = Cell.car(s1);
    			// Both the simplified part and the exponent part are combined with the exponent
    			// t2; the base stays that of the child.
    			MathNode e2 = MathLayoutBuilder.joinWithSign(e1, t2); // power
    			e2 = ExprSimplifier2.simplifyTop(parent, e2, bsize);
    			MathNode f1 = Cell.third(s1);
    			MathNode f2 = MathLayoutBuilder.factorCommon(f1, t2); // power
    			f2 = ExprSimplifier2.simplifyTop(parent, f2, bsize);
    			return new Cell(e2, Cell.second(s1), f2);
    		}
    	}
       	else
       	if (FormulaParser.unwrapRoot(t0.getLeft()) == LabelKeys.labelDivide)
       	{	// case of a fraction with the denominator being a constant
       		if (FormulaParser.isEstimatedConstant(t2, args))
       		{
       			// Only the simplified part is divided by the constant denominator; base and
       			// exponent part are taken from the child.
       			MathNode e1 = Cell.car(s1);
       			MathNode f1 = ExprSimplifier2.simplifyTop(parent, MathLayoutBuilder.makeQuotient(e1, t2), bsize);
       			return new Cell(f1, Cell.second(s1), Cell.third(s1));
    		}
       		else return null;
       	}
       	else
       	if (t0.getLeft() == LabelKeys.labelMultiply)
       	{	// case of a multiplication
       		MathNode e1 = null;
       		MathNode f1 = null;
       		MathNode g1 = null;
       		// first pass to build the terms
       		MathNode j1 = t0.getParent(); // the first child
       		while (j1 != null)
       		{
       			MathNode t1_ = Cell.car(j1);
       			MathNode r2 = simplifyWith(parent, t1_, args);
       			if (r2 == null) return null;
       			e1 = Cell.append2(e1, Cell.car(r2)); // factor term
       			// verify the base
       			MathNode s2 = Cell.second(r2);
       			// Factors with a neutral base impose no constraint. Every other base must equal
       			// the first non-neutral one.
       			if (FormulaParser.isNullOrNeutral(s2) == false)
       			{	// all bases must be equal
       				if (f1 == null) f1 = s2;
       				else
       				{
       	    			if (MathNode.areEqual(s2, f1) == false)
       	    				return null;
       				}
       			}
       			// Exponent parts of all factors, including those without a base, are gathered and
       			// later summed.
       			g1 = Cell.append2(g1, Cell.third(r2));
       			j1 = Cell.cdr(j1); // go to the next child
       		}
			MathNode e2 = FormulaParser.build(LabelKeys.labelMultiply, null, e1, StyleCodes.getFullFormat(t0));
   			MathNode e3 = ExprSimplifier2.simplifyTop(parent, e2, bsize);
   			// With no base anywhere, the summed exponent parts are dropped and a blank exponent is
   			// used.
   			if (f1 == null) return new Cell(e3, FormulaParser.emptyNode(), MathLayoutBuilder.makeBlank(t0));
   			else
   			{
       			MathNode f2 = FormulaParser.build(LabelKeys.labelPlus, null, g1, StyleCodes.getFullFormat(t0));
       			f2 = ExprSimplifier2.simplifyTop(parent, f2, bsize);
       			return new Cell(e3, f1, f2);
   			}
       	}
       	else
       	if (t0.getLeft() == LabelKeys.labelPlus)
       	{	// case of an addition: keep the term whose third part has the highest kind
       		MathNode t3 = t0.getParent(); // the first child
       		MathNode u1 = null;
       		int u3 = 0;
       		while (t3 != null)
       		{
       			MathNode r2 = simplifyWith(parent, Cell.car(t3), args);
       			if (r2 == null) return null;
       			// verify the third term
       			MathNode e1 = Cell.third(r2);
       			// Every term's exponent part must be linear. Its MathUtils.isAtomic value decides
       			// which single term is kept.
       			if (FormulaParser.isLinear(e1) == false) return null;
       			int e1kind = MathUtils.isAtomic(e1);
       			if (u1 == null)
       			{
       				u1 = r2;
        			u3 = e1kind;
       			}
       			else
       			{
       				MathNode r3 = Cell.second(r2);
       				MathNode s3 = Cell.second(u1);
       				// Bases are compared only when both are non-neutral.
       				if (FormulaParser.isNullOrNeutral(r3) || FormulaParser.isNullOrNeutral(s3))
       				{	// one of the bases is neutral or none
       				}
       				else
       				{
        				if (MathNode.areEqual(r3, s3) == false)
        				{
        					return null;
        				}
       				}
       				// Two terms with the same kind cannot be ordered, so the sum is refused. The
       				// larger kind replaces the kept term.
       				if (e1kind == u3) return null; // incompatible
       				else
       				if (e1kind > u3)
       				{
           				u1 = r2;
       	    			u3 = e1kind;
       				}
       			}
       			t3 = Cell.cdr(t3); // go to the next child
       		}
       		// A single term returns its own triple. A term list with no entries returns null.
       		return u1;
       	}
    	else return null;
    }

	/**
	 * Normalize a simplified cell using the default exponent preference
	 */
	public static MathNode normalize(EditorBlock parent, MathNode msr) {
		return normalizeSigns(parent, msr, Preferences.allowNegExp);
	}

    /**
     * Rebuild an expression from a simplified cell, moving the signs of the
     * first part and of the exponent out before combining.
     */
    public static MathNode normalizeSigns(EditorBlock parent, MathNode a1, boolean allowExp)
    {
    	MathNode a0 = Cell.car(a1);
    	MathNode b0 = Cell.second(a1);
    	MathNode c0 = Cell.third(a1);
    	// A neutral base or a placeholder exponent leaves only the simplified part.
    	if (FormulaParser.isNullOrNeutral(b0) || MathLayoutBuilder.isPlaceholder(c0)) return a0;
    	else
    	{   // combine a0 with b0^c0
    		int ai = 1; // sign of a0
    		int ci = 1; // sign of exponent
    		if (a0.getLeft() == LabelKeys.labelMinus)
    		{
    			ai = -1;
    			// The leading sign is removed here and reapplied to the whole result at the end.
    			a0 = FormulaParser.getFirstChild(a0); // a0 no longer has a sign
    		}
    		if (c0.getLeft() == LabelKeys.labelMinus)
    		{	// negative exponent, unless allowed
    			// With negative exponents allowed, c0 keeps its minus and the subtract branch is
    			// used.
    			if (allowExp == false)
    			{
    				ci = -1;
    				c0 = FormulaParser.getFirstChild(c0); // c0 no longer has a sign
    			}
    		}
    		// generate the expression
    		MathNode e1;
    		if (MathLayoutBuilder.isUnit(c0))
    			e1 = b0;
    		else
    			e1 = FormulaParser.build(LabelKeys.labelPower, null, new Cell(b0, c0), StyleCodes.getFullFormat(a0));
    		// Example: a0 = -3, b0 = x, c0 = -2, no negative exponents: this builds 3 + x^2 and
    		// then applies Negator.minusOf.
    		if (ci == 1) e1 = ExprCombiner.subtract(parent, a0, e1);
    		else e1 = ExprCombiner.add(parent, a0, e1);
    		if (ai == -1) e1 = Negator.minusOf(e1);
    		return e1;
    	}

    }

    /**
     * Merge two simplified cells that share the same base; returns null if the bases differ.
     */
    public static MathNode mergeBounds(EditorBlock parent, MathNode rt1, MathNode rt2, int dn)
    {
    	// Either triple missing gives null.
    	if ((rt1 == null) || (rt2 == null)) return null;
    	MathNode t1 = Cell.second(rt1);
    	MathNode t2 = Cell.second(rt2);
    	boolean op1 = FormulaParser.isNullOrNeutral(t1);
    	boolean op2 = FormulaParser.isNullOrNeutral(t2);
    	// A neutral base on one side takes the other side's base. Two real bases must match by
    	// parenthesized text, ignoring case.
    	if (op1) t1 = t2;
    	else
    	{
    		if (op2) t2 = t1;
    		else
    		{
    			String t1s = MathNode.toParenString(t1);
    			String t2s = MathNode.toParenString(t2);
    			if (t1s.equalsIgnoreCase(t2s) == false) return null;
    		}
    	}
    	MathNode r01 = Cell.third(rt1);
    	MathNode r02 = Cell.third(rt2);
    	// The second exponent part goes through Negator.minusOf before being combined with
    	// the first one.
    	r02 = Negator.minusOf(r02);
    	MathNode r3 = MathLayoutBuilder.liftScripts(r01, r02);
    	r3 = ExprSimplifier2.simplifyTop(parent, r3, 6);
    	// When the combined exponent part simplifies to a placeholder, no base is kept.
    	if (MathLayoutBuilder.isPlaceholder(r3))
    		t1 = FormulaParser.emptyNode(); // no base is kept
    	MathNode s1 = Cell.car(rt1);
    	MathNode s2 = Cell.car(rt2);
    	MathNode s3 = ExprCombiner.add(parent, s1, s2);
    	// The exponent part uses a fixed size of 6; the simplified parts use the caller's size dn.
    	s3 = ExprSimplifier2.simplifyTop(parent, s3, dn);
		return new Cell(s3, t1, r3);
    }

    /**
     * Test if an expression can be simplified
     */
	public static boolean canSimplify(EditorBlock parent, MathNode e1)
	{
    	// Uses the default-preference overload, so the block's own size and the global exponent
    	// preference apply.
    	MathNode r1 = simplify(parent, e1);
    	if (r1 != null) return true;
    	return false;
	}
}
