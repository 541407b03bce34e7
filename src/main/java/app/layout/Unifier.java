/*
 * Matches expression trees against patterns that contain unification variables and returns a
 * bindings list, where null means success with nothing bound and labelNothing means failure.
 * unifyTerms is the core recursion: it skips parenthesis nodes, binds or checks variables,
 * compares heads and leaf contents, then threads the growing bindings through the children in
 * order. unifyShiftedTerms aligns a second pattern with the children of a first one starting at an
 * offset. substituteAt, substituteIn and normalize rebuild trees by mapping over children and
 * calling replaceChildren, and renameVariables gives each wrapper node a fresh one-letter name
 * drawn from a shared buffer.
 */
package app.layout;

/** Unification of expression trees containing pattern variables. */
public class Unifier {

// ****************************************************************
//  UNIFIER
// ****************************************************************

public static MathNode unify(MathNode expr1, MathNode expr2, boolean isSet) {
	return unifyWithContext(null, expr1, expr2, isSet);
}

/** guard against uniformity of parenthesis */
public static MathNode unifyIfCompatible(MathNode expr1, MathNode expr2, boolean isSet) {
	// If either side is a parenthesis node and the heads differ, this fails at once, where plain
	// unify would have skipped the parentheses and matched the inner term.
	if ((expr1.getLeft() == LabelKeys.labelParenthesis || expr2.getLeft() == LabelKeys.labelParenthesis)
	&& (expr1.getLeft() != expr2.getLeft()))
		return LabelKeys.labelNothing;
	else return unify(expr1, expr2, isSet);
}

public static MathNode unifyReversed(MathNode expr1, MathNode pattern, boolean isSet) {
	// The pattern's variables are renamed first, so names already taken in the buffer from
	// getLastComputeString are avoided.
	return unifyWithContext(null, expr1, normalizeOf(pattern), isSet);
}

/** returns the bindings extended by the unification of expr1 with expr2,
* or labelNothing if they do not unify.
*/
public static MathNode unifyWithContext(MathNode bindings, MathNode expr1, MathNode expr2, boolean isSet) {
	return unifyTerms(bindings, expr1, expr2, isSet);
}

/** unifies lpos with the pattern rpos; returns the bindings or labelNothing */
private static MathNode unifyTerms(MathNode bindings, MathNode lpos, MathNode rpos, boolean isSet) {
	MathNode x1, y1;
	// isSet picks the head compared below: unwrapRoot of the node, or else its left part.
	x1 = isSet ? FormulaParser.unwrapRoot(lpos) : lpos.getLeft();
	y1 = isSet ? FormulaParser.unwrapRoot(rpos) : rpos.getLeft();

	// A parenthesis on either side is stepped over, so (x) and x unify.
	if (x1 == LabelKeys.labelParenthesis) // skip parenthesis
		return unifyTerms(bindings, FormulaParser.getFirstChild(lpos), rpos, isSet);
	if (y1 == LabelKeys.labelParenthesis)
		return unifyTerms(bindings, lpos, FormulaParser.getFirstChild(rpos), isSet);

if (y1 == LabelKeys.labelVarUnification) { // VAR instance
	// A variable cannot be bound to a subtree that itself contains a variable.
	if (FormulaParser.containsOperator(LabelKeys.labelVarUnification, lpos)) return LabelKeys.labelNothing;
		// An already bound variable leaves the bindings unchanged, provided its earlier value
		// unifies with lpos on its own; otherwise the match fails.
		MathNode z = lookupBinding(rpos, bindings);
		if (z == null)
			return Cell.append2(bindings, new Cell(rpos,lpos));
		else if (unify(z, lpos, isSet) != LabelKeys.labelNothing)
			return bindings;
	else return LabelKeys.labelNothing;
}

if (x1 != y1) return LabelKeys.labelNothing;
// Two leaves unify only on a shared image file, or else on an identical first child.
if ((lpos instanceof SymbolBox) && (rpos instanceof SymbolBox)) {
	if (x1 == LabelKeys.labelImage) { // trouve si deux graphics partagent bien le meme fichier
		if (ImageElement.sameImage(FormulaParser.getFirstChild(lpos), FormulaParser.getFirstChild(rpos)))
			return bindings;
		else return LabelKeys.labelNothing;
	} else {
		if (FormulaParser.getFirstChild(lpos) == FormulaParser.getFirstChild(rpos)) return bindings;
		else return LabelKeys.labelNothing;
	}
}
if (!(lpos instanceof SymbolBox) && !(rpos instanceof SymbolBox)) {
	// Comparison nodes must also have equal right parts before their children are matched.
	if (x1 == LabelKeys.labelCompare) {
		if (!MathNode.areEqual(lpos.getRight(), rpos.getRight())) return LabelKeys.labelNothing;
}
	MathNode p1 = lpos.getParent();
	MathNode q1 = rpos.getParent();
	// Child lists must be equally long; children unify pairwise in order, each step getting the
	// bindings of the one before, and the first failure aborts.
	if (Cell.length(p1) != Cell.length(q1)) return LabelKeys.labelNothing;
	for (; p1 != null; p1 = Cell.cdr(p1), q1 = Cell.cdr(q1)) {
		bindings = unifyTerms(bindings, Cell.car(p1),Cell.car(q1), isSet);
		if (bindings == LabelKeys.labelNothing) return LabelKeys.labelNothing;
	}
	return bindings;
} else return LabelKeys.labelNothing;
}

public static MathNode lookupBinding(MathNode expr, MathNode bindings) {
	MathNode binding;
	while (bindings != null) {
		binding = Cell.car(bindings);
		if (MathNode.areEqual(Cell.headOfHead(bindings), expr)) return Cell.second(binding);
		bindings = Cell.cdr(bindings);
	}
	return null;
}

public static MathNode lookupOrDefault(MathNode expr, MathNode bindings) {
	MathNode found = lookupBinding(expr, bindings);
	// An unbound expression maps to itself.
	return (found == null ? expr : found);
}

/** return a mgu if right part is a continuation of, or shares a sublist,
	of the left pattern
	NOTE: difference with unifyIfCompatible: here we allow same root even if parenthesis

 @param libIndex1: rank in pattern where the matching of pattern2 starts
*/
public static MathNode unifyShifted(MathNode pattern, MathNode pattern2, int libIndex1, boolean wantNormalize) {
	return unifyShiftedTerms(null, pattern, pattern2,libIndex1, wantNormalize);
}

public static MathNode unifyShiftedTerms(MathNode bindings, MathNode pattern, MathNode pattern2, int libIndex1, boolean wantNormalize) {
	MathNode cdr1, cdr2, cdr5, r, r2;

	if (pattern.getLeft() != pattern2.getLeft()) return LabelKeys.labelNothing;
	r = pattern.getRight();
	r2 = pattern2.getRight();
	// A symbol right part has to be the very same object in both patterns.
	if (r instanceof Symbol && r != r2) {
		return LabelKeys.labelNothing;
	}
	// For multiplication, or when the right part is not a list, the per-child operator checks
	// below are turned off.
	if (pattern.getLeft() == LabelKeys.labelMultiply || !(r instanceof Cell)) r = r2 = null;
	cdr5 = Cell.nthCell(r, libIndex1);
	cdr1 = Cell.nthCell(pattern.getParent(), libIndex1);
	cdr2 = pattern2.getParent();
	// With libIndex1 2 and children a,b,c,d, a pattern2 with children x,y pairs c with x and d
	// with y; a pattern2 longer than what is left fails.
	if (Cell.length(cdr1) < Cell.length(cdr2)) return LabelKeys.labelNothing;
	boolean pragma = true; // we cannot do this test on first element

	for (; cdr2 != null; cdr1 = Cell.cdr(cdr1), cdr2 = Cell.cdr(cdr2), cdr5 = Cell.cdr(cdr5), r2 = Cell.cdr(r2), pragma = false) {
		// From the second pair on, the operators stored beside the aligned children must be
		// identical objects; the first pair is exempt.
		if (!pragma && Cell.car(cdr5) != Cell.car(r2)) return LabelKeys.labelNothing;
		// wantNormalize is passed on as isSet, choosing how heads are compared.
		bindings = unifyWithContext(bindings, Cell.car(cdr1), Cell.car(cdr2), wantNormalize);
		if (bindings == LabelKeys.labelNothing) return LabelKeys.labelNothing;
	}
	return bindings;
}

public static MathNode substituteAt(MathNode bindings, int isForm, MathNode expr) {
	// isForm picks the variable kinds replaced: 0 only labelVar, 2 only labelVarUnification, 1
	// both.
	if ((isForm < 2 && expr.getLeft() == LabelKeys.labelVar)
	|| (isForm > 0 && expr.getLeft() == LabelKeys.labelVarUnification)) {
		MathNode z = lookupBinding(expr, bindings);
		if (z == null)
			return expr;
		else
			return z;
	} else if (expr instanceof SymbolBox || expr instanceof TextBox)
		return expr;
	else {
		MathNode row1 = expr.getParent();
		MathNode row0 = null;
		for (; row1 != null; row1 = Cell.cdr(row1)) {
			// cons builds the new children in reverse; the reverse after the loop restores their
			// order.
			row0 = Cell.cons(substituteAt(bindings, isForm, Cell.car(row1)), row0);
		}
		row0 = Cell.reverse(row0);
		return FormulaParser.replaceChildren(expr, row0);
	}
}

/** local variables instead of formal variables */
public static MathNode normalize(MathNode expr) {
	if (expr.getLeft() == LabelKeys.labelVarUnification) {
		// A unification variable is replaced by its first child, turning it into a local variable.
		return FormulaParser.getFirstChild(expr);
	} else if (expr instanceof SymbolBox || expr instanceof TextBox) return expr;
	else {
		MathNode values = expr.getParent();
		MathNode newValues = null;
		while (values != null) {
			newValues = Cell.cons(normalize(Cell.car(values)), newValues);
			values = Cell.cdr(values);
		}
		newValues = Cell.reverse(newValues);
		return FormulaParser.replaceChildren(expr, newValues);
	}
}

/** renames the variables of expr with names not yet used in it */
private static MathNode normalizeOf(MathNode expr) {
	return renameVariables(expr, FormulaParser.getLastComputeString(expr));
}

/** replaces in expr2 the variables equal to bindings by expr */
public static MathNode substituteIn(MathNode bindings, MathNode expr, MathNode expr2) {
	// Here bindings is the single variable to replace, found by areEqual; other variables,
	// labelNat nodes and boxes are returned as they are.
	if (expr2.getLeft() == LabelKeys.labelVar && MathNode.areEqual(expr2, bindings)) return expr;
	else if (expr2.getLeft() == LabelKeys.labelVar || expr2.getLeft() == LabelKeys.labelNat || expr2 instanceof SymbolBox ||expr2 instanceof TextBox)
		return expr2;
	else {
		MathNode newParent = null;
		MathNode parent1 = expr2.getParent();
		for (; parent1 != null; parent1 = Cell.cdr(parent1)) {
			newParent = Cell.cons(substituteIn(bindings, expr, Cell.car(parent1)), newParent);
		}
		newParent = Cell.reverse(newParent);
		return FormulaParser.replaceChildren(expr2, newParent);
	}
}

private static java.lang.String freshVariable(StringBuffer formerNames) {
	char vname;
	// Tries 'a' to 'y' (the loop stops before 'z'); a letter is taken if it appears anywhere in
	// the buffer in either case, and the chosen one is appended so that later calls skip it.
	for (vname = 'a'; vname != 'z'; vname++) {
		java.lang.String vname2 = vname+"";
		if (formerNames.indexOf(vname2) < 0 && formerNames.indexOf(vname2.toUpperCase()) < 0) {
			formerNames.append(vname2);
			return vname2;
		}
	}
	return "0";
}

/** rename source vars to target vars */
private static MathNode renameVariables(MathNode pq, StringBuffer formerNames) {
	if (FormulaParser.isWrapper(pq)) {
		java.lang.String vname2 = freshVariable(formerNames);
		// With all 25 letters used, "0" comes back and the wrapper node is kept unrenamed.
		if (vname2.equals("0")) {
			return pq;
		}
		return SymbolBox.symbolOf(vname2, "");
	} else if (pq instanceof SymbolBox) return pq;
	else {
		MathNode newParent = null;
		MathNode parent = pq.getParent();
		for (; parent != null; parent = Cell.cdr(parent)) {
			// append2 keeps the children in order, and formerNames fills up across the whole tree,
			// so no two wrappers get the same name.
			newParent = Cell.append2(newParent, renameVariables(Cell.car(parent), formerNames));
		}
		return FormulaParser.replaceChildren(pq, newParent);
	}
}

}
