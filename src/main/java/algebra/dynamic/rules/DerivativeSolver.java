/*
 * Computes symbolic derivatives of formula trees by matching them against rule tables that
 * registerRules builds once from coded strings. derive and deriveExpression are the entry points.
 * A prime node f', or a fraction written as df/dx, is first reduced to a prime form. It is then
 * tried as a constant, a lone variable, a monomial, a sum or a product, and otherwise against the
 * general rule table. A matched rule rewrites f' into its right-hand side, and deriveRecursive
 * then evaluates the primes left inside it. The three static fields are shared mutable state, so
 * registerRules must run before any derivation; until it does, rule lookups walk empty lists and
 * return null.
 */
package algebra.dynamic.rules;

import app.algebra.factor.ExprCombiner;
import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.Rewriter;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.MetaException;
import app.layout.Negator;
import app.layout.PropertyList;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.Unifier;
import app.text.Log;

/** Derivative rules. */
public class DerivativeSolver {
    /** Rules applied to derivative expressions. */
    public static MathNode secondOrderRules = null;
    /** Rules recognising the fraction notations of a derivative. */
    public static MathNode firstOrderRules = null;
    /** Global derivation variable. */
    public static MathNode derivationVariable = null;

    /** Derive. */
    public static MathNode derive(EditorBlock b, MathNode node, boolean logged,
	    MathNode rest, MathNode varNode, MathNode childFormula,
	    MathNode ifDenDiff, MathNode altChildFormula, boolean isValidation) {
	// One-element array used as an out-parameter: deriveExpression writes into slot 0 the name of
	// the rule it applied, or an error key prefixed with "err|".
	String[] ruleName = { "" };
	MathNode result = deriveExpression(b, childFormula, isValidation, ruleName);
	// A second attempt is made only when the first found nothing, the main formula is a diff node,
	// the alternative is a fraction and the variable list ends with the sentinel; the fraction
	// form is then derived instead.
	if (result == null && altChildFormula != null
		&& childFormula.getLeft() == LabelKeys.labelDiff
		&& altChildFormula.getLeft() == LabelKeys.labelDivide
		&& Cell.lastElement(varNode) == CachedNumber.sentinelDNode) {
	    // add dx, fraction case
	    result = deriveExpression(b, altChildFormula, isValidation, ruleName);
	    // When the fraction form succeeds, the variable reported with the step switches to the one
	    // supplied for the fraction's denominator.
	    if (result != null) {
		varNode = ifDenDiff;
	    }
	}
	// A result equal to the main formula counts as no progress, so the node is returned without a
	// new step.
	if (result != null && !MathNode.areEqual(result, childFormula)) {
	    if (!isValidation) {
		// Outside validation the specific rule name is replaced by the generic key, so only
		// validation reports which rule matched.
		ruleName[0] = "calcul_derivee"; // more general.
	    }
	    // The step is appended as a cell of the rule symbol, the variable, the derived formula,
	    // null and the sentinel, and the extended list from Cell.append2 is returned.
	    result = Cell.append2(node, new Cell(Symbol.ofEscaped(ruleName[0]),
		    varNode, result, null, CachedNumber.sentinelF));
	    return result;
	}
	return node;
    }
    
    /** Derive current formula node. */
    public static MathNode deriveExpression(EditorBlock b, MathNode node,
	    boolean isEval, String[] ruleName) {
	try {
	    // Reset first, so an early return leaves an empty name unless a later branch sets one.
	    ruleName[0] = "";
	    // untoucherFraction records the notation: it stays labelPrimeMark for f' input and becomes
	    // labelDiff for fraction input, which later decides whether results are rewritten back
	    // into d/dx form.
	    MathNode untoucherFraction = LabelKeys.labelPrimeMark;
	    MathNode variable = null;
	    MathNode numerator = node;
	    // Fraction input such as df/dx: the first matching order-1 rule binds u and v, and its
	    // right-hand side (the prime of u) is instantiated. For df/dx the numerator thus becomes
	    // f' and the variable becomes x, read from the binding of v.
	    if (numerator.getLeft() == LabelKeys.labelDivide) {
		// eval fraction
		MathNode stretchedRule = findMatchingRule(b, firstOrderRules, numerator,
			null);
		if (stretchedRule == null) {
		    // unknown rule.
		    return null;
		}
		// Cell.car of the match is the rule; its formula attribute is an equation whose second
		// child is the right-hand side.
		MathNode rule = Cell.car(stretchedRule);
		MathNode derivatedFu = MathNode.getAttributeNode(rule,
			LabelKeys.labelFormula);
		derivatedFu = FormulaParser.getSecondChild(derivatedFu);
		// bindings of the matched rule
		MathNode formula = Cell.second(stretchedRule);
		numerator = Unifier.substituteAt(formula, 2, derivatedFu);
		variable = Unifier.lookupBinding(
			derivationVariable, formula);
		untoucherFraction = LabelKeys.labelDiff;
	    }
	    // Anything that is neither a prime node nor a recognised fraction yields null, which lets
	    // derive try its alternative form.
	    if (numerator.getLeft() != LabelKeys.labelPrimeMark) {
		// not a derivative
		return null;
	    }
	    ruleName[0] = "calcul_derivee";
	    MathNode derivedFct = numerator;
	    derivedFct = FormulaParser.getFirstChild(derivedFct);
	    derivedFct = FormulaParser.stripLeadingSpace(derivedFct);
	    // derivation of the function
	    MathNode varsDeriver = FormulaParser.resolveRoot(derivedFct);
	    // variables in function
	    if (variable == null) {
		// Without a variable from a fraction, the function may hold at most one variable; for a
		// function of x and y the error key is set and the input is returned unchanged.
		if (Cell.length(varsDeriver) > 1) {
		    ruleName[0] = "err|derivee_plusieurs_variables";
		    return node;
		}
		// An empty list of variables is handled by the constant case further down, which returns
		// before variable is needed.
		variable = Cell.car(varsDeriver);
	    }
	    // In prime notation only, (y(x))' with the derivation variable as the single argument is
	    // rebuilt in standard form: the group gets three children, namely the argument, an empty
	    // node and a prime marker. During validation the input is returned as it is.
	    if (untoucherFraction == LabelKeys.labelPrimeMark
		    && FormulaParser.isNamedGroup(derivedFct.getLeft())
		    && FormulaParser.getChildCount(derivedFct) == 1
		    && MathNode.areEqual(
				    FormulaParser.getFirstChildUnwrapped(derivedFct),
				    variable)) {
		// y'(x)
		ruleName[0] = "forme_standard";
		if (!isEval) {
		    // validation only
		    return node;
		}
		MathNode standardChildren = new Cell(FormulaParser.getFirstChild(derivedFct),
			FormulaParser.emptyNode(), MathUtils.getPrime0());
		return FormulaParser.replaceChildren(derivedFct, standardChildren);
	    }
	    // validateExpression reports an incomplete or undefined sub-expression and leaves the
	    // offending node in wrongNode[0]. In prime notation that node is returned; in fraction
	    // notation its primes are first rewritten as d/dx quotients.
	    MathNode[] wrongNode = new MathNode[1];
	    String error = validateExpression(numerator, wrongNode);
	    if (!error.equals("")) {
		ruleName[0] = "err|" + error;
		if (untoucherFraction == LabelKeys.labelPrimeMark) {
		    return wrongNode[0];
		}
		return deriveSubstitution(wrongNode[0],
			makeNamedNode(variable, numerator.getText()));
	    }
	    // With no variables at all, the derivative of a constant is returned as a blank built from
	    // the function.
	    if (varsDeriver == null) {
		ruleName[0] = "derivee_constante";
		return MathLayoutBuilder.makeBlank(derivedFct);
	    }
	    // For a bare variable, the prime node itself is turned into text by makeTextOf.
	    if (derivedFct.getLeft() == LabelKeys.labelVar) {
		return MathLayoutBuilder.makeTextOf(numerator);
	    }
	    // The order of attempts matters: a monomial is tried before the sum and product splits,
	    // and the rule table is only the last resort.
	    MathNode tmpRes = deriveMonomial(b, derivedFct, variable, true, ruleName);
	    if (tmpRes != null) {
		return tmpRes;
	    }
	    if (derivedFct.getLeft() == LabelKeys.labelPlus) {
		return deriveSum(b, derivedFct, untoucherFraction, variable, true,
			ruleName);
	    }
	    // A product goes to deriveRatio, whose result is returned even when null, so a product
	    // never reaches the general error key below.
	    if (derivedFct.getLeft() == LabelKeys.labelMultiply) {
		return deriveRatio(b, derivedFct, untoucherFraction, variable,
			ruleName);
	    }
	    tmpRes = deriveWithRuleTable(b, numerator, untoucherFraction, variable, ruleName);
	    if (tmpRes != null) {
		return tmpRes;
	    }
	    // Nothing matched: the error key is set and the input is returned unchanged.
	    ruleName[0] = "err|peux_pas_deriver";
	    return node;
	} catch (Exception e) {
	    Log.logError("Erreur unification dérivée : " + node);
	    return null;
	}
    }

    private static MathNode deriveMonomial(EditorBlock b, MathNode derivatedFct,
	    MathNode variable, boolean addRuleName,
	    String[] ruleName) {
	// cherche facteur:
	MathNode mult = Rewriter.simplify(b, derivatedFct, variable, false,
		CalcResolver.getSize(b));
	// Rewriter.simplify returns a three-element cell for a monomial in the variable, or null. The
	// third element is the exponent, and a minus there selects the power rule name instead of the
	// monomial one.
	if (mult != null) {
	    // derivee d'un monome.
	    if (Cell.third(mult).getLeft() == LabelKeys.labelMinus) {
		ruleName[0] = "derivee_puissance";
	    } else {
		ruleName[0] = "derivee_monome";
	    }
	    // addRuleName is passed on as the flag that lets deriveWithExponent accept a negative
	    // exponent.
	    MathNode derivedMult = deriveWithExponent(b, mult, addRuleName);
	    return derivedMult;
	}
	return null;
    }

    private static MathNode deriveWithRuleTable(EditorBlock b, MathNode node,
	    MathNode leaf, MathNode variable,
	    String[] ruleName) {
	// comparaison de la formule aux cas connus:
	node = normalizeForm(node);
	// The node is first normalised so that groups carrying an exponent as a third child become
	// explicit powers, which patterns such as u^n can match.
	MathNode stretchedRule = findMatchingRule(b, secondOrderRules, node, variable);
	if (stretchedRule == null) {
	    // unknown rule.
	    return null;
	}
	MathNode rule = Cell.car(stretchedRule);
	// construction de ce qui reste a deriver.
	MathNode derivedFu = MathNode.getAttributeNode(rule,
		LabelKeys.labelFormula);
	MathNode lastNameNode = MathNode.getAttributeNode(rule,
		LabelKeys.labelLastName);
	String lastName = MathNode.toTrimmedString(lastNameNode);
	derivedFu = FormulaParser.getSecondChild(derivedFu);
	// bindings of the matched rule
	MathNode formula = Cell.second(stretchedRule);

	// The rule's right-hand side is instantiated with the bindings, and its inner primes are
	// derived recursively. Rules carrying the garde1 attribute (product and quotient) keep factors
	// equal to one; all others drop them.
	MathNode derived = Unifier.substituteAt(formula, 2, derivedFu);
	derived = deriveRecursive(b, derived, MathNode.getAttributeNode(rule,
		    "garde1") == null,
		true, true, true, variable);

	// normalizeFactor reverses the earlier normalisation, moving powers of a group back inside the
	// group as its third child.
	derived = normalizeFactor(derived);
	// When u is bound to a bare variable and no v is bound, the rule is reported under its name
	// plus "_x"; for example derivee_sin with u bound to x is reported as derivee_sin_x. The
	// attributes of the variant symbol are set only while its sortOf attribute is missing.
	if (isUvPattern(formula)) {
	    // the rule is reported under a variant name ending in "_x"
	    String newName = lastName + "_x";
	    MathNode sortOf2 = Symbol.ofEscaped(newName);
	    if (MathNode.getAttributeNode(sortOf2,
		    LabelKeys.labelSortOf) == null) {
		// first use: build the variant from the rule formula
		MathNode tmpDivF = MathNode.getAttributeNode(lastNameNode,
			LabelKeys.labelFormula);
		// The variant's formula is the rule equation with u replaced by x and its right side
		// derived. If that cannot be built, the variant stays unmarked and the plain name is kept.
		MathNode modifDFu = deriveRuleFormula(b, tmpDivF);
		if (modifDFu != null) {
		    MathNode.setAttribute(sortOf2, sortOf2, LabelKeys.labelLastName);
		    MathNode.setAttribute(sortOf2,
			    MathNode.getAttributeNode(lastNameNode, LabelKeys.labelBubble),
			    LabelKeys.labelBubble);
		    MathNode.setAttribute(sortOf2,
			    MathNode.getAttributeNode(lastNameNode, LabelKeys.labelText),
			    LabelKeys.labelText);
		    MathNode.setAttribute(sortOf2, modifDFu, LabelKeys.labelFormula);
		    MathNode.setAttribute(sortOf2, modifDFu, LabelKeys.labelArgument);
		    MathNode.setAttribute(sortOf2, LabelKeys.labelDragAndDropOperator,
			    LabelKeys.labelSortOf);
		}
	    }
	    // Only a fully built variant, carrying the drag-and-drop sort, replaces the reported name.
	    if (MathNode.getAttributeNode(sortOf2,
		    LabelKeys.labelSortOf) == LabelKeys.labelDragAndDropOperator) {
		lastName = newName;
	    }
	}
	ruleName[0] = lastName;
	// Fraction input gets its remaining primes rewritten as quotients over d of the variable,
	// matching the notation the user typed.
	if (leaf == LabelKeys.labelPrimeMark) {
	    return derived;
	}
	return deriveSubstitution(derived, makeNamedNode(variable, node.getText()));
    }

    private static MathNode makeNamedNode(MathNode variable, String string) {
	// Builds a diff node over the variable, carrying the given text; it serves as the denominator
	// in deriveSubstitution.
	return FormulaParser.build(LabelKeys.labelDiff, null, new Cell(variable), string);
    }

    /** From u(x) derivative and du/dx. */
    private static MathNode deriveSubstitution(MathNode derivedFu, MathNode uXdiffX) {
	// Each prime node f' becomes the quotient (d f)/(d x). Symbols and natural numbers are
	// returned as they are, and every other node is rebuilt with its children substituted in
	// order.
	if (derivedFu.getLeft() == LabelKeys.labelPrimeMark) {
	    MathNode diff = FormulaParser.build(LabelKeys.labelDiff,
		    null,
		    new Cell(FormulaParser.getFirstChild(derivedFu)),
		    derivedFu.getText());
	    diff = MathLayoutBuilder.makeQuotient(diff, uXdiffX);
	    return diff;
	}
	if (derivedFu instanceof SymbolBox
		|| derivedFu.getLeft() == LabelKeys.labelNat) {
	    return derivedFu;
	}
	MathNode children = derivedFu.getParent();
	MathNode newChildren = null;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    newChildren = Cell.append2(newChildren,
		    deriveSubstitution(child, uXdiffX));
	    children = Cell.cdr(children);
	}
	derivedFu = FormulaParser.replaceChildren(derivedFu, newChildren);
	return derivedFu;
    }

    public static boolean isUvPattern(MathNode formula) {
	// u is bound to a variable and v is not bound
	boolean isU = false;
	// isV starts true and any v binding clears it, so the result is true only when some u
	// binding's value is a plain variable and there is no v binding at all. For example, bindings
	// {u→x} give true and {u→x, v→y} give false.
	boolean isV = true;
	while (formula != null) {
	    // Each list element is a binding pair: its name is read from the first child of the head
	    // of the pair, and its value is the pair's second element.
	    MathNode elem = Cell.headOfHead(formula);
	    elem = FormulaParser.getFirstChild(elem);
	    String name = MathNode.toTrimmedString(elem);
	    if (name.equals("u")
		    && Cell.second(Cell.car(formula)).getLeft() == LabelKeys.labelVar) {
		isU = true;
	    } else if (name.equals("v")) {
		isV = false;
	    }
	    formula = Cell.cdr(formula);
	}
	if (isU && isV) {
	    return true;
	}
	return false;
    }

    private static MathNode deriveRuleFormula(EditorBlock b, MathNode node) {
	// Only equations are handled; anything else makes the variant impossible and returns null.
	if (node.getLeft() != LabelKeys.labelCompare) {
	    return null;
	}
	MathNode newX = SymbolBox.getSymbolX();
	MathNode lhs = FormulaParser.getFirstChild(node); // lhs formula
	MathNode newLhs = null;
	// A left side such as (f($u))', whose inner pattern is a variable, becomes the group f with
	// children x, an empty node and a nullary prime. Any other left side is copied with u replaced
	// by x.
	if (lhs.getLeft() == LabelKeys.labelPrimeMark) {
	    lhs = FormulaParser.getFirstChild(lhs);
	    lhs = FormulaParser.unwrapLimitNode(lhs);
	    MathNode type = lhs.getLeft();
	    if (FormulaParser.isMatchingType(type)) {
		lhs = FormulaParser.getFirstChild(lhs);
		lhs = FormulaParser.unwrapLimitNode(lhs);
		if (lhs.getLeft() == LabelKeys.labelVarUnification) {
		    if (FormulaParser.getFirstChild(lhs).getLeft() == LabelKeys.labelVar) {
			MathNode prime = FormulaParser.build(LabelKeys.labelNullaryPrime,
			    null,
			    null,
			    "");
			newLhs = FormulaParser.build(type,
				null,
				new Cell(newX, FormulaParser.emptyNode(), prime),
				"");
		    }
		}
	    }
	}
	if (newLhs == null) {
	    lhs = FormulaParser.getFirstChild(node);
	    // y(x) =
	    lhs = substituteVariable(lhs, newX);
	    if (lhs == null) {
		return null;
	    }
	    newLhs = lhs;
	}
	MathNode rhs = FormulaParser.getSecondChild(node); // rhs formula
	rhs = substituteVariable(rhs, newX); // u remplacé par x.
	if (rhs == null) {
	    return null;
	}
	// derive rhs:
	rhs = deriveRecursive(b, rhs, true, true, true, false, null);
	return FormulaParser.build(LabelKeys.labelEqual, null, new Cell(newLhs, rhs), "");
    }

    private static MathNode substituteVariable(MathNode node, MathNode newX) {
	// The pattern variable $u becomes x; any other pattern variable is replaced by its bare name
	// node.
	if (node.getLeft() == LabelKeys.labelVarUnification) {
	    node = FormulaParser.getFirstChild(node);
	    // $u
	    String tmpName = MathNode.toTrimmedString(node);
	    if (tmpName.equals("u")) {
		return newX;
	    }
	    return node;
	}
	if (node instanceof SymbolBox) {
	    return node;
	}
	MathNode children = node.getParent();
	MathNode newChildren = null;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    child = substituteVariable(child, newX);
	    if (child == null) {
		return null;
	    }
	    // Children are consed in reverse and the list is reversed once at the end; a null from any
	    // child aborts the whole substitution with null.
	    newChildren = Cell.cons(child, newChildren);
	    children = Cell.cdr(children);
	}
	newChildren = Cell.reverse(newChildren);
	node = FormulaParser.replaceChildren(node, newChildren);
	return node;
    }

    public static MathNode deriveRecursive(EditorBlock b, MathNode node,
	    boolean removeOne, boolean cleanNulls,
	    boolean replacePrimeNodes, boolean evalMonome, MathNode variable) {
	// A prime left in a rule's right-hand side is evaluated here: the prime of a plain variable
	// becomes text, and with evalMonome a monomial or a sum of monomials is derived directly.
	// deriveSum runs with addRuleName false, so a sum with any non-monomial term returns null; the
	// prime is then kept and walked like any other node.
	if (replacePrimeNodes
		&& node.getLeft() == LabelKeys.labelPrimeMark) {
	    MathNode derivedF = FormulaParser.getFirstChildUnwrapped(node);
	    if (derivedF.getLeft() == LabelKeys.labelVar) {
		return MathLayoutBuilder.makeTextOf(node);
	    } else {
		if (evalMonome) {
		    String[] ruleName = { "" };
		    MathNode tmpRes = deriveMonomial(b, derivedF, variable, false,
			    ruleName);
		    if (tmpRes != null) {
			return tmpRes;
		    }
		    tmpRes = deriveSum(b, derivedF, LabelKeys.labelPrimeMark, variable,
			    false, ruleName);
		    if (tmpRes != null) {
			return tmpRes;
		    }
		}
	    }
	}
	// Symbols and text boxes end the recursion.
	if (node instanceof SymbolBox || node instanceof TextBox) {
	    return node; // symbol ou text
	}

	int i = 0;
	MathNode result = null;
	MathNode xx = null;
	MathNode xxOfX = null;
	MathNode left = node.getLeft();
	MathNode right = node.getRight();
	MathNode children = node.getParent();
	// for these operators the right-hand list follows the children
	boolean xxIsUsed = left == LabelKeys.labelMultiply
		|| left == LabelKeys.labelCompare;
	boolean hasEmptyChild = false;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    child = FormulaParser.stripLeadingSpace(child);
	    children = Cell.cdr(children);
	    // xx walks the right-hand list in step with the children, so each kept child keeps its
	    // paired entry and the entries of dropped children are dropped too.
	    if (xxIsUsed) {
		xx = Cell.car(right);
		right = Cell.cdr(right);
	    }
	    if (i == 0 && children != null
		    && left == LabelKeys.labelMultiply) {
		// first factor takes the style of the next one
		MathNode next = Cell.car(children);
		child = StyleCodes.applyStyleValues(
					child,
					-1,
					-1,
					-next.getPriority());
	    }
	    // For a power, the exponent is simplified first; an exponent of one returns the already
	    // derived base, so u^1 collapses to u.
	    if (left == LabelKeys.labelPower && i == 1) {
		// collapse right side of power.
		child = ExprSimplifier2.simplifyTop(b, child, 5);
		if (MathLayoutBuilder.isUnit(child)) {
		    // exponent 1: keep the base only
		    return FormulaParser.stripLeadingSpace(Cell.car(result));
		}
	    }
	    MathNode newChild = deriveRecursive(b, child, removeOne, cleanNulls,
		    replacePrimeNodes, evalMonome, variable);
	    // Example: with removeOne, the product 1·cos(x) loses the factor 1 and, having one child
	    // left, is returned as cos(x). With cleanNulls, a fraction over 1 loses its denominator in
	    // the same way.
	    if (MathLayoutBuilder.isUnit(newChild) && (
			 (removeOne && left == LabelKeys.labelMultiply)
			 ||
			 (cleanNulls && left == LabelKeys.labelDivide
			  && i == 1))
			) {
		// a factor or denominator equal to one is dropped
	    } else {
		// A blank factor or a blank numerator, such as the blank produced for the derivative of a
		// constant, makes the whole product or fraction blank.
		if (MathLayoutBuilder.isPlaceholder(newChild) && (left == LabelKeys.labelMultiply
		|| left == LabelKeys.labelDivide && i == 0)) {
		    hasEmptyChild = true;
		}
		result = Cell.append2(result, newChild);
		if (xxIsUsed) {
		    xxOfX = Cell.append2(xxOfX, xx);
		}
	    }
	    i++;
	}
	if (xxIsUsed) {
	    Cell.setCar(xxOfX, null);
	}
	// Parentheses are dropped, and their first derived child is returned.
	if (left == LabelKeys.labelParenthesis) {
	    return Cell.car(result);
	}
	if (hasEmptyChild) {
	    return MathLayoutBuilder.makeBlank(node);
	}
	// A product or fraction with no children left, because every child was a dropped one, becomes
	// the node's text; a single survivor replaces the operator node.
	if (left == LabelKeys.labelMultiply || left == LabelKeys.labelDivide) {
	    if (result == null) {
		// multiplication par rien.
		return MathLayoutBuilder.makeTextOf(node);
	    } else if (Cell.length(result) == 1) {
		return FormulaParser.stripLeadingSpace(Cell.car(result));
	    }
	}
	node = FormulaParser.buildChecked(left, xxOfX, result, node.getText());
	return node;
    }

    private static MathNode deriveSum(EditorBlock b, MathNode derivatedFct, 
	    MathNode untoucherFraction, MathNode variable, boolean addRuleName, 
	    String[] ruleName) {
	// The polynomial name is set up front; it is replaced by derivee_somme when a term needs the
	// general rule or has a negative exponent.
	ruleName[0] = "derivee_polynome";
	if (derivatedFct.getLeft() != LabelKeys.labelPlus) {
	    return null;
	}
	MathNode monomes = derivatedFct.getParent();
	MathNode derivedFct = null;
	while (monomes != null) {
	    MathNode monome = Cell.car(monomes);
	    monomes = Cell.cdr(monomes);
	    monome = FormulaParser.stripLeadingSpace(monome);
	    // Terms that are constant in the variable contribute nothing and are skipped.
	    if (FormulaParser.isEstimatedConstant(monome, variable)) {
		continue;
	    }
	    MathNode mult = Rewriter.simplify(b, monome, variable, false,
		    CalcResolver.getSize(b));
	    MathNode derivedMonome;
	    // A term that is not a monomial is wrapped in a prime, giving f' or -(f') for a leading
	    // minus. In the non-reporting mode used by deriveRecursive, the whole sum is rejected
	    // instead.
	    if (mult == null) {
		if (!addRuleName) {
		    return null;
		}
		ruleName[0] = "derivee_somme";
		int signMonome = 1;
		// A leading minus is taken off before priming and handled by Negator.minusOf on
		// the prime, so the prime encloses the unsigned term.
		if (monome.getLeft() == LabelKeys.labelMinus) {
		    signMonome = -1;
		    monome = FormulaParser.getFirstChild(monome);
		}
		MathNode primeMonome = FormulaParser.build(
									LabelKeys.labelPrimeMark,
									null,
									new Cell(monome),
									monome.getText()
							);
		if (signMonome == -1) {
		    primeMonome = Negator.minusOf(primeMonome);
		}
		// replace diff for diff(f) in add(f, g)
		if (untoucherFraction == LabelKeys.labelDiff) {
		    primeMonome = deriveSubstitution(primeMonome, makeNamedNode(variable,
			    derivatedFct.getText()));
		}
		derivedMonome = primeMonome;
	    } else {
		// derive monome
		derivedMonome = deriveWithExponent(b, mult, addRuleName);
		if (derivedMonome == null) {
		    return null;
		}
		if (Cell.third(mult).getLeft() == LabelKeys.labelMinus) {
		    ruleName[0] = "derivee_somme";
		}
	    }
	    // Blank derivatives of terms are left out. If every term vanishes, the sum's derivative is
	    // a blank; a single surviving term replaces the sum.
	    if (!MathLayoutBuilder.isPlaceholder(derivedMonome)) {
		derivedFct = Cell.append2(derivedFct, derivedMonome);
	    }
	}
	if (derivedFct == null) {
	    return MathLayoutBuilder.makeBlank(derivatedFct);
	}
	if (Cell.length(derivedFct) == 1) {
	    return Cell.car(derivedFct);
	}
	derivedFct = FormulaParser.replaceChildren(derivatedFct, derivedFct);
	return derivedFct;
    }

    private static MathNode deriveRatio(EditorBlock b, MathNode derivatedFct, 
	    MathNode untoucherFraction, MathNode variable, 
	    String[] ruleName) {
	if (derivatedFct.getLeft() != LabelKeys.labelMultiply) {
	    return null;
	}
	// The factors are split, in order, into those constant in the variable and the rest; a product
	// that is constant throughout derives to a blank.
	MathNode factors = derivatedFct.getParent();
	MathNode constants = null;
	MathNode derivedF = null;
	MathNode result = null;
	while (factors != null) {
	    MathNode factor = Cell.car(factors);
	    factor = FormulaParser.stripLeadingSpace(factor);
	    factors = Cell.cdr(factors);
	    if (FormulaParser.isEstimatedConstant(factor, variable)) {
		constants = Cell.append2(constants, factor);
	    } else {
		derivedF = Cell.append2(derivedF, factor);
	    }
	}
	if (derivedF == null) {
	    return MathLayoutBuilder.makeBlank(derivatedFct);
	}
	MathNode derivedFct2 = null;
	// One variable factor gives f' and two give (f·g)'. With three or more, the tail is grouped so
	// the product rule sees two factors: (f·g·h)' becomes (f·(g·h))'.
	if (Cell.length(derivedF) == 1) {
	    derivedFct2 = FormulaParser.build(LabelKeys.labelPrimeMark,
		    null,
		    derivedF,
		    derivatedFct.getText());
	} else {
	    if (Cell.length(derivedF) > 2) {
		// group the remaining factors into one product
		MathNode lastTerms = FormulaParser.build(LabelKeys.labelMultiply,
			null,
			Cell.cdr(derivedF),
			derivatedFct.getText());
		derivedF = new Cell(Cell.car(derivedF), lastTerms);
	    }
	    derivedFct2 = FormulaParser.build(LabelKeys.labelMultiply,
		    null,
		    derivedF,
		    derivatedFct.getText());
	    derivedFct2 = FormulaParser.build(LabelKeys.labelPrimeMark,
		    null,
		    new Cell(derivedFct2),
		    derivatedFct.getText());
	}

	// The prime is matched against the rule table, then the constant factors are put back in front
	// as a product; for 3·sin(x), the result is 3 times the derivative of sin(x).
	result = deriveWithRuleTable(b, derivedFct2, untoucherFraction,
		variable, ruleName);
	if (result == null) {
	    return null;
	}
	if (constants == null) {
	    return result;
	}
	return FormulaParser.build(LabelKeys.labelMultiply,
		null,
		Cell.append2(constants, result),
		derivatedFct.getText());
    }

    private static MathNode deriveWithExponent(EditorBlock b, MathNode mult, 
	    boolean isHorizontalField) {
	// mult is the triple from Rewriter.simplify, whose third element is the exponent. When the
	// second element is a wrapper node, the result is a blank built from the first.
	MathNode factor = Cell.car(mult);
	MathNode constant = Cell.second(mult);
	if (FormulaParser.isWrapper(constant)) {
	    return MathLayoutBuilder.makeBlank(factor);
	}
	MathNode oldResultNode = Cell.third(mult); // exponent
	// A negative exponent is refused unless the flag is set; deriveSum and deriveRecursive use
	// this null to fall back.
	if (oldResultNode.getLeft() == LabelKeys.labelMinus && !isHorizontalField) {
	    return null;
	}
	// The new first element is ExprCombiner.subtract of the exponent and the first element,
	// simplified. If the exponent is one, only this value is returned; otherwise a new triple with
	// the lifted and simplified exponent is sign-normalised and returned.
	MathNode constantNode = ExprCombiner.subtract(b, oldResultNode,
		factor);
	constantNode = ExprSimplifier2.simplifyTop(b, 
		    constantNode,
		    CalcResolver.getSize(b));
	if (!MathLayoutBuilder.isUnit(oldResultNode)) {
	    oldResultNode = MathLayoutBuilder.liftScripts(oldResultNode,
		    MathLayoutBuilder.makeSpaceOf(constantNode)
		    );
	    oldResultNode = ExprSimplifier2.simplifyTop(b, 
		    oldResultNode,
		    CalcResolver.getSize(b));
	    mult = new Cell(constantNode, constant, oldResultNode);
	    mult = Rewriter.normalizeSigns(b, mult, true);
	    return mult;
	}
	return constantNode;
    }

    private static MathNode findMatchingRule(EditorBlock b, MathNode ruleList, 
	    MathNode node, MathNode lvar) {
	// Rules are tried in list order, and the first whose left side unifies and whose conditions
	// hold wins, so the more specific quotient rules must stay ahead of the general u/v rule. A
	// match comes back as a cell of the rule and its bindings.
	while (ruleList != null) {
	    MathNode stretchedRule = Cell.car(ruleList);
	    MathNode matchingGroup = MathNode.getAttributeNode(stretchedRule,
		    LabelKeys.labelFormula);
	    matchingGroup = FormulaParser.getFirstChild(matchingGroup);
	    // unify returns labelNothing on failure, and otherwise the binding list that the condition
	    // checks and the substitution use.
	    MathNode groups = Unifier.unify(node, matchingGroup, true);
	    if (groups != LabelKeys.labelNothing && checkRuleList(
		    b,
		groups,
		stretchedRule,
		lvar)) {
		return new Cell(stretchedRule, groups);
	    }
	    ruleList = Cell.cdr(ruleList);
	}
	return null;
    }

    private static boolean checkRuleList(EditorBlock b, MathNode groups, 
	    MathNode stretchedRule, MathNode lvar) {
	MathNode conditions = null;
	conditions = MathNode.getAttributeNode(stretchedRule,
		LabelKeys.labelCondition);
	if (conditions == null) {
	    // regle sans condition:
	    return true;
	}
	if (!(Cell.car(conditions) instanceof Cell)) {
	    // single condition: wrap it into a list
	    conditions = new Cell(conditions);
	}
	return checkConditions(
		b,
		groups,
		stretchedRule,
		conditions,
		lvar);
    }

    private static boolean checkConditions(EditorBlock b, MathNode groups, 
	    MathNode stretchedRule, MathNode conditions, MathNode lvar) {
	boolean verif = true;
	// Conditions are combined with logical AND, and checking stops at the first that fails; an
	// empty list passes.
	while (conditions != null && verif) {
	    MathNode condition = Cell.car(conditions);
	    verif = checkCondition(
		    b,
		    groups,
		    stretchedRule,
		    condition,
		    lvar);
	    conditions = Cell.cdr(conditions);
	}
	return verif;
    }

    private static boolean checkCondition(EditorBlock b, MathNode groups, 
	    MathNode stretchedRule, MathNode condition, MathNode lvar) {
	// A condition is a cell of a key and a pattern, and the pattern is instantiated with the
	// match's bindings.
	String conditionName = MathNode.toTrimmedString(Cell.car(condition));
	MathNode varCond = Cell.second(condition);
	// remplace le groupe a verifier
	MathNode var = Unifier.substituteAt(groups, 2, varCond);
	// If substituteAt returns the pattern object itself, nothing in it was bound, which is treated
	// as a malformed rule.
	if (var == varCond) {
	    // erreur, la variable n'est pas dans la formule.
	    Log.logError(
	    "uneConditionVerif, variable de condition absente de formule : "
		   + stretchedRule);
	    return false;
	}
	// verification des types:
	if (conditionName.equals("variable")) {
	    return FormulaParser.isVariableTerm(var);
	}
	if (conditionName.equals("constant")) {
	    return FormulaParser.isEstimatedConstant(var, lvar);
	}
	if (conditionName.equals("naturel")) {
	    return FormulaParser.isLinear(var);
	}
	if (conditionName.equals("entier")) {
	    return FormulaParser.linearf(var);
	}
	// The three numeric keys need a constant that can be approximated numerically; a constant that
	// cannot be approximated passes only constant_non_nul. Comparisons use AppConfig.epsilon: for
	// a = 2, positif holds, and for a = 0 none of the three holds.
	if (conditionName.equals("constant_non_nul")
		|| conditionName.equals("positif")
		|| conditionName.equals("negatif")) {
	    if (!FormulaParser.isEstimatedConstant(var, lvar)) {
		return false;
	    }
	    MathNode constComplex = ExprSimplifier2.simplifyBinary(b, 
		    groups,
		    var,
		    -1, true);
	    if (!ComplexNumber.isApprox(constComplex)) {
		if (conditionName.equals("constant_non_nul")) {
		    return true;
		}
		return false;
	    }
	    double constant = ComplexNumber.getRealIfReal(constComplex);
	    if (conditionName.equals("positif")) {
		if (constant > AppConfig.epsilon) {
		    return true;
		} else {
		    return false;
		}
	    } else if (conditionName.equals("negatif")) {
		if (constant < -AppConfig.epsilon) {
		    return true;
		} else {
		    return false;
		}
	    } else if (Math.abs(constant) > AppConfig.epsilon) {
		return true;
	    } else {
		return false;
	    }
	}
	// non_nul and non_un pass for anything that is not constant. A constant must have a
	// getRealIfReal value farther than epsilon from 0 or 1 respectively, and one that cannot be
	// approximated fails. For example, n = 1 fails non_un and n = 3 passes it.
	if (conditionName.equals("non_nul") || conditionName.equals("non_un")) {
	    if (!FormulaParser.isEstimatedConstant(var, lvar)) {
		return true;
	    }
	    MathNode constComplex = ExprSimplifier2.simplifyBinary(b, 
		    groups,
		    var,
		    -1, true);
	    double test2 = 0.0;
	    if (conditionName.equals("non_nul")) {
		test2 = 0.0;
	    } else {
		test2 = 1.0;
	    }
	    if (ComplexNumber.isApprox(constComplex)) {
		if (Math.abs(ComplexNumber.getRealIfReal(constComplex) - test2) > AppConfig.epsilon) {
		    return true;
		} else {
		    return false;
		}
	    }
	    return false;
	}
	// unknown condition key.
	Log.logError("uneConditionVerif, clé inconnue : " + conditionName
		+ " dans " + stretchedRule);
	return false;
    }

    private static MathNode normalizeForm(MathNode node) {
	// the first pass only checks whether the tree has to be rebuilt
	MathNode normalizedN = normalizeTree(node, false);
	if (normalizedN != null) {
	    return node;
	}
	return normalizeTree(node, true);
    }

    private static MathNode normalizeTree(MathNode node, boolean build) {
	// Symbols, text boxes and natural numbers are returned unchanged in both passes.
	MathNode left = node.getLeft();
	if (node instanceof SymbolBox || node instanceof TextBox
		|| left == LabelKeys.labelNat) {
	    return node;
	}
	MathNode children = node.getParent();
	MathNode result = null;
	MathNode exponentChild = null;
	int index = 0;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    child = normalizeTree(child, build);
	    // A null from any child propagates, ending the checking pass early.
	    if (child == null) {
		return null;
	    }
	    if (index == 2) {
		exponentChild = child;
	    }
	    if (build) {
		result = Cell.append2(result, child);
	    }
	    children = Cell.cdr(children);
	    index++;
	}
	// Example: a group with children (u, s, n) becomes the power (group(u, s))^n, or (group(u))^n
	// when s is null or neutral. A neutral exponent leaves just the reduced group.
	if (FormulaParser.isMatchingType(left) && exponentChild != null) {
	    if (!build) {
		return null;
	    }
	    MathNode car = Cell.car(result);
	    MathNode second = Cell.second(result);
	    MathNode third = Cell.third(result);
	    int integerValue = 2;
	    if (FormulaParser.isNullOrNeutral(second)) {
		integerValue = 1;
	    }
	    node = FormulaParser.replaceChildren(
	    node, Cell.takeFirst(result, integerValue));
	    if (FormulaParser.isNullOrNeutral(exponentChild)) {
		return node;
	    }
	    // the exponent moves outside: (f(u))^n
	    car = FormulaParser.build(
		    LabelKeys.labelParenthesis,
		    null,
		    new Cell(node),
			    node.getText()
		    );
	    car = FormulaParser.build(
		    LabelKeys.labelPower,
		    null,
		    new Cell(car, third),
			    car.getText()
		    );
	    return car;
	}
	// Checking pass: nothing below this node needs rewriting.
	if (!build) {
	    return node;
	}
	node = FormulaParser.replaceChildren(
	node, result);
	return node;
    }

    private static MathNode normalizeFactor(MathNode node) {
	// the first pass only checks whether the tree has to be rebuilt
	MathNode normalizedN = normalizeFactorTree(node, false);
	if (normalizedN != null) {
	    return node;
	}
	return normalizeFactorTree(node, true);
    }

    private static MathNode normalizeFactorTree(MathNode node,
	    boolean build) {
	MathNode left = node.getLeft();
	if (node instanceof SymbolBox || node instanceof TextBox
		|| left == LabelKeys.labelNat) {
	    return node;
	}
	MathNode children = node.getParent();
	MathNode result = null;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    child = normalizeFactorTree(child, build);
	    if (child == null) {
		return null;
	    }
	    if (build) {
		result = Cell.append2(result, child);
	    }
	    children = Cell.cdr(children);
	}
	// A power whose base is a group without a third child is folded back: (group(u))^n becomes
	// group(u, empty, n), padded with an empty second child when the group had only one child.
	// This reverses normalizeTree.
	if (left == LabelKeys.labelPower) {
	    MathNode car = FormulaParser.getFirstChild(node);
	    car = FormulaParser.stripLeadingSpace(car);
	    MathNode type = car.getLeft();
	    if (FormulaParser.isMatchingType(type)) {
		car = car.getParent();
		if (Cell.third(car) == null) {
		    if (!build) {
			return null;
		    }
		    // the exponent moves into the group as its third child
		    car = Cell.copy(car);
		    if (Cell.length(car) == 1) {
			car = Cell.append2(car, FormulaParser.emptyNode());
		    }
		    car = Cell.append2(car, FormulaParser.getSecondChild(node));
		    car = FormulaParser.build(type, null, car, node.getText());
		    return car;
		}
	    }
	}
	if (!build) {
	    return node;
	}
	node = FormulaParser.replaceChildren(node, result);
	return node;
    }

    /** Checks that the expression is complete; the faulty node goes to result[0]. */
    private static String validateExpression(MathNode node, MathNode[] result) {
	// result[0] starts as this node. A failing child overwrites it with the failing node and its
	// error propagates unchanged, while a valid subtree resets it below.
	result[0] = node;
	if (FormulaParser.isNullOrNeutral(node)) {
	    return "";
	}
	if (FormulaParser.isWrapper(node)) {
	    // champs vide
	    return "expression_inachevee";
	}
	if (node instanceof SymbolBox || node.getLeft() == LabelKeys.labelNat
		|| node.getLeft() == LabelKeys.labelDec) {
	    // valide
	    return "";
	}
	MathNode parent = FormulaParser.unwrapRoot(node);
	MathNode children = node.getParent();
	if (parent == LabelKeys.labelOpening
		|| parent == LabelKeys.labelClosing) {
	    return "parenthese_non_equilibree";
	}
	// Only the first two children are kept for the final checks.
	int i = 1;
	MathNode firstChild = null;
	MathNode secondChild = null;
	while (children != null) {
	    MathNode child = Cell.car(children);
	    String result2 = validateExpression(child, result);
	    if (!result2.isEmpty()) {
		return result2;
	    }
	    if (i == 1) {
		firstChild = child;
	    } else if (i == 2) {
		secondChild = child;
	    }
	    children = Cell.cdr(children);
	    i++;
	}
	result[0] = node;
	// && binds tighter than ||, so three separate cases are tested: a fraction with a blank
	// denominator, a power with a blank base and exponent, and a root with no second child whose
	// first child passes FormulaParser.linearf and is a minus node.
	if (parent == LabelKeys.labelDivide
		&& MathLayoutBuilder.isPlaceholder(secondChild)
		|| parent == LabelKeys.labelPower
		    && MathLayoutBuilder.isPlaceholder(firstChild)
		    && MathLayoutBuilder.isPlaceholder(secondChild)
		|| parent == LabelKeys.labelRoot
		&& secondChild == null
		&& FormulaParser.linearf(firstChild)
		&& firstChild.getLeft() == LabelKeys.labelMinus) {
	    return "expression_indefinie";
	}
	return "";
    }

    private static void createRule(String coded) throws MetaException {
	// The default registration goes into the order-2 table.
	createRule(2, coded);
    }

    private static void createRule(int order, String coded) throws MetaException {
	MathNode stretchedRule = MathNode.parseString(null, coded, true, "", null);
	// The rule text must parse to a property list with a simple name and a formula; otherwise a
	// MetaException quotes the coded text.
	if (!(stretchedRule instanceof PropertyList)) {
	    throw new MetaException("creerDerivee, n'est pas un objetSIM : "
		+ coded);
	}
	MathNode name = MathNode.getAttributeNode(stretchedRule, (Object) LabelKeys.labelLastName);
	if (name == null) {
	    throw new MetaException("creerDerivee, champ nom absent : " + coded);
	}
	if (!MathNode.isSimpleNode(name)) {
	    throw new MetaException("creerDerivee, le nom n'est pas un identifiant : " +
		MathNode.toText(name, '0', false));
	}
	MathNode formulaGroup = MathNode.getAttributeNode(stretchedRule, (Object) LabelKeys.labelFormula);
	if (formulaGroup == null) {
	    throw new MetaException("creerDerivee, champ formule absent : "
		+ coded);
	}
	// le nom contient la regle complète.
	name.setLink(stretchedRule);
	// The normalised formula is stored on the name as its argument. The tables hold this name
	// node, and findMatchingRule asks it for the formula and condition attributes.
	formulaGroup = Unifier.normalize(formulaGroup);
	MathNode.setAttribute(name, formulaGroup, LabelKeys.labelArgument);
	// default bubble is the rule itself
	if (MathNode.getAttributeNode(name, LabelKeys.labelBubble) == null) {
	    MathNode.setAttribute(name, name, LabelKeys.labelBubble);
	}
	// Marks the name with the drag-and-drop sort, the same mark deriveWithRuleTable checks on _x
	// variants.
	MathNode.setAttribute(name, LabelKeys.labelDragAndDropOperator, LabelKeys.labelSortOf);
	// Order 1 feeds the fraction table and order 2 the main table; any other order, such as 0,
	// sets up the name's attributes but adds it to neither list.
	if (order == 1) {
	    firstOrderRules = Cell.append2(firstOrderRules, name);
	}
	if (order == 2) {
	    secondOrderRules = Cell.append2(secondOrderRules, name);
	}    }

    /** Registers the derivative rules. */
    public static void registerRules() throws MetaException {
	// The symbol "v" is the pattern name that the order-1 fraction rules bind to the denominator's
	// variable; deriveExpression reads that binding to find the derivation variable.
	derivationVariable = SymbolBox.symbolOf("v", null);
	// These two order-0 entries give the generic step name and the error name their attributes
	// without making them matchable.
	createRule(0, "{[nom calcul_derivee] [formule <math>?</math>]}");
	createRule(0,
	   "{[nom erreur_derivee] [formule <math>?</math>]}");
	// Four fraction spellings, diff or plain d on top and bottom, all reduce to the prime of u,
	// and each requires v to be a variable.
	createRule(1, "{[nom ddf_sur_ddx] [texte formule] [condition (variable <math>{matchVar [v]}</math>)]"
	    + " [formule  <math>{frac [{diff {matchVar [u]}}] [{diff {matchVar [v]}}]}={prime {matchVar [u]}}</math>]}");
	createRule(1, "{[nom df_sur_dx] [texte formule] [condition (variable <math>{matchVar [v]}</math>)]"
	    + " [formule  <math>{frac [d{matchVar [u]}] [d{matchVar [v]}]}={prime {matchVar [u]}}</math>]}");
	createRule(1, "{[nom ddf_sur_dx] [texte formule] [condition (variable <math>{matchVar [v]}</math>)]"
	    + " [formule  <math>{frac [{diff {matchVar [u]}}] [d{matchVar [v]}]}={prime {matchVar [u]}}</math>]}");
	createRule(1, "{[nom df_sur_ddx] [texte formule] [condition (variable <math>{matchVar [v]}</math>)]"
		       + " [formule  <math>{frac [d{matchVar [u]}] [{diff {matchVar [v]}}]}={prime {matchVar [u]}}</math>]}");
	// Order-2 rules follow; their registration order decides which rule wins when several match.
	createRule("{[nom derivee_somme] [texte formule] [formule <math>" +
	    "{prime {matchVar [u]}+{matchVar [v]}}={prime {matchVar [u]}}+" +
	    "{prime {matchVar [v]}}</math>]}");
	createRule("{[nom derivee_oppose] [texte formule] [formule <math>" +
	    "{prime -{matchVar [u]}}=-{prime {matchVar [u]}}</math>]}");
	// garde1 on the product and quotient rules keeps factors equal to one when the right-hand side
	// is derived.
	createRule("{[nom derivee_produit] [texte formule] [garde1 vrai] [formule <math>" +
		"{prime {matchVar [u]}{matchVar [v]}}={prime {matchVar [u]}}" +
		"{matchVar [v]}+{matchVar [u]}{prime {matchVar [v]}}</math>]}");
	// The three quotient special cases come before the general u/v rule, so a constant
	// denominator, a numerator of one or a constant numerator is matched by the simpler rule
	// first.
	createRule("{[nom derivee_quotient_deno_const] [bulle derivee_quotient] [texte formule]"
		+ " [condition (constant_non_nul <math>{matchVar [a]}</math>)] [formule <math>{prime" + " ({frac [{matchVar [u]}] [{matchVar [a]}]})}={frac [{prime {matchVar [u]}}] [{matchVar [a]}]}</math>]}");
	// règle pour 1/u;
	createRule("{[nom derivee_quotient_num_un] [bulle derivee_quotient] [texte formule] [condition (non_nul <math>{matchVar [u]}</math>)]"
		+ " [formule <math>{prime ({frac [1] [{matchVar [u]}]})}=-{frac [{prime {matchVar [u]}}] [{matchVar [u]}^2]}</math>]}");
	// a/u
	createRule("{[nom derivee_quotient_num_const] [bulle derivee_quotient] [texte formule]"
		+ " [condition ((constant <math>{matchVar [a]}</math>)"
		+ " (non_nul <math>{matchVar [u]}</math>))] [formule <math>{prime"
		+ " ({frac [{matchVar [a]}] [{matchVar [u]}]})}=-{frac [{matchVar [a]}"
		+ "{prime {matchVar [u]}}] [{matchVar [u]}^2]}</math>]}");
	// u/v
	createRule("{[nom derivee_quotient] [texte formule] [garde1 vrai] " +
	    "[condition (non_nul <math>{matchVar [v]}</math>)]" +
	    " [formule <math>{prime {frac [{matchVar [u]}] [{matchVar [v]}" +
	    "]}}={frac [{prime {matchVar [u]}}{matchVar [v]}-{matchVar [u]}" +
	    "{prime {matchVar [v]}}] [{matchVar [v]}^[2]]}</math>]}");
	// The power rule requires the exponent n to satisfy constant_non_nul.
	createRule("{[nom derivee_puissance] [texte formule] " +
	    "[condition (constant_non_nul <math>{matchVar [n]}</math>)] " +
	    "[formule <math>{prime {matchVar [u]}^[{matchVar [n]}]}=" +
	    "{matchVar [n]}{prime {matchVar [u]}}{matchVar [u]}^[{matchVar [n]" +
	    "}-1]</math>]}");
	createRule("{[nom derivee_racine] [texte formule] " +
	    "[formule <math>{prime {root [{matchVar [u]}]}}={frac " +
	    "{prime {matchVar [u]}} [2{root [{matchVar [u]}]}]}</math>]}");
	
	// The n-th root rule requires n to pass naturel and to be neither zero nor one.
	createRule("{[nom derivee_racine_nieme] [bulle calcul_derivee] [texte formule] "
	+ "[condition ((naturel <math>{matchVar [n]}</math>)"
        + " (non_nul <math>{matchVar [n]}</math>) (non_un <math>{matchVar [n]}</math>))] "
	+ "[formule <math>{prime {root ^[{matchVar [n]}] {matchVar [u]}}}"
	+ "={frac [{prime {matchVar [u]}}]"
	+ " [{matchVar [n]}{root ^[{matchVar [n]}] [{matchVar [u]}^[{matchVar [n]}-1]]}]}</math>]}");

	createRule("{[nom derivee_ln] [bulle calcul_derivee] [texte formule] "
		    + "[formule <math>{prime ({ln {matchVar [u]}})}={frac {prime {matchVar [u]}} [{matchVar [u]}]}</math>]}");
	createRule("{[nom derivee_log] [bulle calcul_derivee] [texte formule] "
		    + "[formule <math>{prime ({log {matchVar [u]}})}={frac "
		    + "{prime {matchVar [u]}} [{matchVar [u]}{ln 10}]}</math>]}");
	// The logarithm to base a requires a positive constant base other than one.
	createRule("{[nom derivee_log_a] [bulle calcul_derivee] [texte formule] "
		       + "[condition ((positif <math>{matchVar [a]}</math>)"
		       + " (non_un <math>{matchVar [a]}</math>))] [formule <math>{prime"
		       + " ({log _[{matchVar [a]}] {matchVar [u]}})}={frac"
		       + " {prime {matchVar [u]}} [{matchVar [u]}{ln {matchVar [a]}}]}</math>]}");
	createRule("{[nom derivee_e] [bulle calcul_derivee] [texte formule] "
	    + "[formule <math>{prime (e^[{matchVar [u]}])}={prime {matchVar [u]}}"
	    + "e^[{matchVar [u]}]</math>]}");
	createRule("{[nom derivee_exp] [bulle calcul_derivee] [texte formule] "
	    + "[formule <math>{prime ({exp {matchVar [u]}})}="
	    + "{prime {matchVar [u]}}{exp {matchVar [u]}}</math>]}");

	// The rule for a^u requires a positive a.
	createRule("{[nom derivee_a_puis_u] [bulle calcul_derivee] [texte formule] "
	       + "[condition (positif <math>{matchVar [a]}</math>)]"
	       + " [formule <math>{prime ({matchVar [a]}^[{matchVar [u]}])}"
	       +	"={prime {matchVar [u]}}{matchVar [a]}^[{matchVar [u]}]{ln {matchVar [a]}}</math>]}");
	// The remaining rules cover trigonometric, inverse trigonometric and hyperbolic functions and
	// carry no conditions.
	createRule("{[nom derivee_sin] [bulle calcul_derivee] [texte formule] "
	  + "[formule <math>{prime ({sin {matchVar [u]}})}="
	+ "{prime {matchVar [u]}}{cos {matchVar [u]}}</math>]}");

	createRule(
"{[nom derivee_cos] [bulle calcul_derivee] [texte formule] [formule <math>{prime ({cos {matchVar [u]}})}=-{prime {matchVar [u]}}{sin {matchVar [u]}}</math>]}");
	createRule("{[nom derivee_tan] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({tan {matchVar [u]}})}"
		+ "={prime {matchVar [u]}}(1+{tan ^[2] {matchVar [u]}})</math>]}");
	createRule("{[nom derivee_cot] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({cot {matchVar [u]}})}"
		+ "=-{prime {matchVar [u]}}(1+{cot ^[2] {matchVar [u]}})</math>]}");

	createRule("{[nom derivee_arcsin] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({arcsin {matchVar [u]}})}"
		+ "={frac {prime {matchVar [u]}} {root [1-{matchVar [u]}^[2]]}}</math>]}");
	createRule("{[nom derivee_arccos] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({arccos {matchVar [u]}})}"
		+ "=-{frac {prime {matchVar [u]}} {root [1-{matchVar [u]}^[2]" +
		"]}}</math>]}");
	createRule("{[nom derivee_arctan] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({arctan {matchVar [u]}})}"
		+ "={frac {prime {matchVar [u]}} [1+{matchVar [u]}^[2]]}</math>]}");

	createRule("{[nom derivee_sinh] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({sinh {matchVar [u]}})}="
		+ "{prime {matchVar [u]}}{cosh {matchVar [u]}}</math>]}");
	createRule("{[nom derivee_cosh] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({cosh {matchVar [u]}})}="
		+ "{prime {matchVar [u]}}{sinh {matchVar [u]}}</math>]}");

	createRule("{[nom derivee_tanh] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({tanh {matchVar [u]}})}"
		+ "={prime {matchVar [u]}}(1-{tanh ^[2] {matchVar [u]}})</math>]}");
	createRule("{[nom derivee_coth] [bulle calcul_derivee] [texte formule] "
		+ "[formule <math>{prime ({coth {matchVar [u]}})}"
		+ "={prime {matchVar [u]}}(1-{coth ^[2] {matchVar [u]}})</math>]}");
    }
}
