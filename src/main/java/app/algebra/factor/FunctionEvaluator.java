package app.algebra.factor;

import static app.layout.LabelKeys.labelAbs;
import static app.layout.LabelKeys.labelColon;
import static app.layout.LabelKeys.labelColor;
import static app.layout.LabelKeys.labelDivide;
import static app.layout.LabelKeys.labelError;
import static app.layout.LabelKeys.labelFactorial;
import static app.layout.LabelKeys.labelGcd;
import static app.layout.LabelKeys.labelGroup;
import static app.layout.LabelKeys.labelInverse;
import static app.layout.LabelKeys.labelLcm;
import static app.layout.LabelKeys.labelMText;
import static app.layout.LabelKeys.labelMax;
import static app.layout.LabelKeys.labelMin;
import static app.layout.LabelKeys.labelMinus;
import static app.layout.LabelKeys.labelModulo;
import static app.layout.LabelKeys.labelMultiply;
import static app.layout.LabelKeys.labelNat;
import static app.layout.LabelKeys.labelParenthesis;
import static app.layout.LabelKeys.labelPlus;
import static app.layout.LabelKeys.labelPower;
import static app.layout.LabelKeys.labelRoot;
import static app.layout.LabelKeys.labelUnaryPlus;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Symbol;
import app.layout.TreeCursorEdit;

/**
 * Evaluates function calls, parses digit sequences, scales by powers,
 * and folds numeric operations.
 */
public class FunctionEvaluator {

/**
 * Evaluates a function call with the given arguments where possible, otherwise rebuilds it.
 */
public static MathNode evaluateFunctionCall(EditorBlock block, int n, MathNode arg, MathNode prevOut, MathNode out,
      MathNode right, MathNode inWrap, MathNode rightWrap, int rBrack, boolean alwaysFlatten) {

	// A call without an argument list cannot be evaluated.
	if (prevOut == null)
		return labelError;

	if (arg == labelMText)
		return labelError;

	if (arg == labelNat)
		return FunctionEvaluator.parseDigitSequence(prevOut);

	MathNode op1 = Cell.car(prevOut);
	MathNode op2 = Cell.second(prevOut);
	int numOps = FormulaParser.getOperandCount(arg);
	if (numOps == 1)
		return FunctionEvaluator.evaluateBinaryOp(block, n, arg, op1, out, right, inWrap, rightWrap);

	if (numOps == 2)
		return FunctionEvaluator.evaluateArithmetic(block, n, arg, op1, op2, inWrap, rightWrap, rBrack, alwaysFlatten);

	// Reached only when the operand count is neither 1 nor 2.
	if (arg == labelPlus || arg == labelMultiply)
		return FunctionEvaluator.foldValues(block, n, arg, prevOut, alwaysFlatten);

	if (numOps > 2)
		return FormulaParser.build(inWrap, rightWrap, FormulaSimplifier.simplifyList(prevOut, alwaysFlatten), "");

	return labelError;
}

/**
 * Parses a digit-node list representing a literal number like "350" into a numeric MathNode,
 * or labelError if too large.
 *
 * @param nodes digit nodes in displayed order (most-significant first)
 * @return numeric MathNode, or labelError if too large
 */
public static MathNode parseDigitSequence(MathNode nodes) {
	nodes = FunctionEvaluator.normalizeLiterals(nodes);
	int endInd = FunctionEvaluator.lastNonZeroIndex(nodes);

	// An empty or all-zero digit sequence parses as zero.
	if (endInd == -1)
		return NumberOps.zero();

	long numVal = 0;
	long powVal = 0;
	int nodeInd = -1;
	while (nodes != null) {
		nodeInd++;
		// Digits after the last non-zero one only count trailing zeros into the power of ten:
		// "350" gives 35 with power 1, "0035" gives 35 with power 0.
		if (nodeInd > endInd) {
			powVal++;
			nodes = Cell.cdr(nodes);
			continue;
		}

		// The first character of each element's text is read as a decimal digit.
		int digVal = Symbol.textOf(Cell.car(nodes)).charAt(0) - '0';
		numVal *= 10;
		numVal += digVal;

		// check if too large

		if (Math.abs(numVal) > CachedNumber.sentinelD)
			return labelError;

		nodes = Cell.cdr(nodes);
	}

	// The per-digit check keeps numVal within CachedNumber.sentinelD, an int value, so these casts
	// lose nothing.
	return NumberOps.create((int) numVal, (int) powVal, 1);
}

/**
 * Copies a list, replacing each element that is a MathUtils node by its first child.
 *
 * @param nodes the list to normalize
 * @return a new list with uniform elements
 */
private static MathNode normalizeLiterals(MathNode nodes) {
    MathNode head = Cell.copy(nodes);
    MathNode current = head;
    while (current != null) {
        MathNode elem = Cell.car(current);
        // MathUtils elements are replaced by their first child before their text is read.
        if (elem instanceof MathUtils)
            Cell.setCar(current, FormulaParser.getFirstChild(elem));
        current = Cell.cdr(current);
    }
    return head;
}

/**
 * Returns the 0-based index of the last non-zero character in a digit node list.
 *
 * @param nodes the digit node list
 * @return the index of the last non-zero digit, or -1 if all are zero
 */
private static int lastNonZeroIndex(MathNode nodes) {
    int last = -1;
    int index = -1;
    MathNode current = nodes;
    while (current != null) {
        ++index;
        char ch = Symbol.textOf(Cell.car(current)).charAt(0);
        if (ch != '0')
            last = index;
        current = Cell.cdr(current);
    }
    return last;
}

/**
 * Returns the 0-based index of the first non-zero character in a digit node list.
 *
 * @param nodes the digit node list
 * @return the index of the first non-zero digit, or -1 if all are zero
 */
private static int firstNonZeroIndex(MathNode nodes) {
    int index = -1;
    MathNode current = nodes;
    while (current != null) {
        ++index;
        char ch = Symbol.textOf(Cell.car(current)).charAt(0);
        if (ch != '0')
            return index;
        current = Cell.cdr(current);
    }
    return -1;
}

/**
 * Builds one number from an integer-part digit node and a fractional-part digit node,
 * both headed by labelNat; any other node is returned unchanged.
 */
public static MathNode scaleByPower(MathNode node) {
    MathNode m1;
    MathNode m2;
    if (node instanceof Cell) {
        m1 = Cell.second(node);
        m2 = Cell.third(node);
    } else {
        m1 = FormulaParser.getFirstChild(node);
        m2 = FormulaParser.getArgAt(node, 1);
    }
    // Only when both parts are headed by labelNat is anything combined; any other node comes back
    // unchanged.
    if (!FunctionEvaluator.isEmptyValue(m1) || !FunctionEvaluator.isEmptyValue(m2))
        return node;

    MathNode mantissaDigits = m1 instanceof MathUtils
        ? FunctionEvaluator.parseDigitSequence(m1.getParent())
        : FunctionEvaluator.parseDigitSequence(Cell.cdr(m1));
    if (mantissaDigits == labelError)
        return labelError;

    MathNode expDigits = m2 instanceof MathUtils
        ? FunctionEvaluator.normalizeLiterals(m2.getParent())
        : Cell.cdr(m2);
    int firstDigit = FunctionEvaluator.firstNonZeroIndex(expDigits);
    int lastDigit = FunctionEvaluator.lastNonZeroIndex(expDigits);
    // All-zero fractional digits leave the parsed integer part as the result.
    if (firstDigit == -1)
        return mantissaDigits;

    MathNode sign = NumberOps.rescale(mantissaDigits, 0);
    if (sign == labelError)
        return labelError;

    long expVal = Cell.secondInt(sign);
    int shiftAcc = 0;

    // append the fractional digits, one power of ten each
    int expIndex = -1;
    // Each appended digit multiplies expVal by ten and lowers the scale by one, so the fractional
    // digits 2 and 5 turn a value v into v·100+25 at scale -2.
    while (expDigits != null && expIndex < lastDigit) {
        ++expIndex;
        expVal = expVal * 10 + (Symbol.textOf(Cell.car(expDigits)).charAt(0) - '0');
        --shiftAcc;
        if (Math.abs(expVal) > CachedNumber.sentinelD)
            return labelError;
        expDigits = Cell.cdr(expDigits);
    }

    long result = expVal;
    int totalScale = shiftAcc;

    return NumberOps.create((int) result, totalScale, 1);
}

/**
 * Returns true if the node is headed by labelNat.
 */
private static boolean isEmptyValue(MathNode node) {
	if (node instanceof MathUtils && node.getLeft() == labelNat || node instanceof Cell && Cell.car(node) == labelNat)
		return true;
	return false;
}

/**
 * Evaluates a unary operator on a numeric or symbolic argument; if it can't be evaluated,
 * the call is rebuilt with its simplified argument.
 */
private static MathNode evaluateBinaryOp(EditorBlock block, int n, MathNode arg, MathNode prevOut, MathNode out,
      MathNode right, MathNode inWrap, MathNode rightWrap) {
	MathNode backup = labelError;
	// Evaluation is attempted only when out and right are unit nodes; otherwise the call is always
	// rebuilt.
	if (FormulaParser.isNullOrNeutral(out) && FormulaParser.isNullOrNeutral(right)) {
		if (arg == labelMin || arg == labelMax || arg == labelGcd || arg == labelLcm)
			backup = FunctionEvaluator.pickExtremum(block, arg, prevOut);
		else if (NumberOps.isNumber(prevOut)) {
			if (arg == labelParenthesis || arg == labelUnaryPlus || MathNode.getAttributeNode(arg, labelGroup) == labelColor)
				backup = prevOut;
			else if (arg == labelMinus && FormulaSimplifier.isNumberAtLevel(prevOut, n))
				backup = NumberOps.negate(prevOut);
			else if (arg == labelAbs && n >= 7)
				backup = NumberOps.isNonNegative(prevOut) ? prevOut : NumberOps.negate(prevOut);
			else if (arg == labelInverse && n >= 7)
				backup = NumberOps.reciprocal(prevOut);
			else if (arg == labelRoot && n >= 8)
				backup = NumberOps.toRationalNode(block, prevOut);
			else if (arg == labelFactorial && NumberOps.isWholeNumber(prevOut))
				backup = NumberOps.factorial(prevOut);
		} else if (arg == labelMinus && prevOut instanceof MathUtils && prevOut.getLeft() == labelMinus) {
			// A minus applied to a minus node collapses to its operand.
			backup = FormulaParser.getFirstChild(prevOut);
		} else if (arg == labelAbs && n >= 7 && FormulaParser.hasActiveChar() && FormulaParser.containsActive(prevOut)) {
			prevOut = Simplifier.simplifyDepth(block, prevOut, 3, n, new int[1], null);
			MathNode pair = classifyArguments(block, prevOut);
			// If any term fits neither list, the absolute value stays unevaluated.
			if (pair != null) {
				MathNode negObj = MathLayoutBuilder.liftScripts(
					MathLayoutBuilder.joinWithSign(Cell.car(pair), MathLayoutBuilder.makeOpaqueNode("")),
					MathLayoutBuilder.joinWithSign(Cell.second(pair), MathLayoutBuilder.makeOpaqueNode("")));
				prevOut = FormulaParser.build(labelRoot, null, new Cell(negObj), "");
				backup = ExprSimplifier2.simplifyTop(block, prevOut, n);
			}
		}
	}

	// A NumberOps call that itself yields labelError also lands here, so a failed evaluation
	// rebuilds the call instead of failing.
	if (backup == labelError) {
		Cell args = new Cell(FormulaSimplifier.simplify(prevOut));
		ExprSimplifier.appendTerms(args, out, right);
		return FormulaParser.build(inWrap, rightWrap, args, "");
	}
	return backup;
}

/**
 * Sorts the terms of a sum into two lists by base and power: terms with a wrapper base and a
 * placeholder power, and terms whose base is the active node with a unit power.
 *
 * @param block the original editor block
 * @param prevOut the sum, or a single term
 * @return a pair of the two coefficient lists, or null if a term fits neither
 */
public static MathNode classifyArguments(EditorBlock block, MathNode prevOut) {
	// A sum is split into its terms; any other node is handled as a one-term list.
	MathNode workCons = prevOut.getLeft() == labelPlus ? prevOut.getParent() : new Cell(prevOut);
	// From here on prevOut gathers the coefficients of the wrapper-base terms.
	prevOut = null;
	MathNode hEnd = null;
	MathNode activeExp = FormulaParser.hasActiveChar() ? FormulaParser.activeNode : null;
	while (workCons != null) {
		MathNode vExp = Cell.car(workCons);
		vExp = ProductSimplifier.simplifyTerms(block, vExp, activeExp, 2, false, 1, false, false);
		MathNode coef = Cell.car(vExp);
		MathNode vBase = Cell.second(vExp);
		MathNode vPower = Cell.third(vExp);
		if (FormulaParser.isWrapper(vBase) && MathLayoutBuilder.isPlaceholder(vPower))
			prevOut = Cell.append2(prevOut, coef);
		else if (MathNode.areEqual(vBase, FormulaParser.activeNode) && MathLayoutBuilder.isUnit(vPower))
			hEnd = Cell.append2(hEnd, coef);
		else return null;
		workCons = Cell.cdr(workCons);
	}
	// Either list may be null when no term fell into it.
	return new Cell(MathLayoutBuilder.parseDefaultWidth(prevOut, ""), MathLayoutBuilder.parseDefaultWidth(hEnd, ""));
}

/**
 * Combines the integer coefficients of the given terms with NumberOps.gcd.
 *
 * @param block for numeric values at this editor level
 * @param args the terms
 * @return the combined value, or CachedNumber.sentinelD if a coefficient is missing
 */
public static int sumIntArgs(EditorBlock block, MathNode args) {
	if (args == null)
		return CachedNumber.sentinelD;
	int sum = 0;
	MathNode activeExp = FormulaParser.hasActiveChar() ? FormulaParser.activeNode : null;
	while (args != null) {
		MathNode vExp = Cell.car(args);
		vExp = ProductSimplifier.simplifyTerms(block, vExp, activeExp, 2, false, 1, false, false);
		if (vExp == null)
			return CachedNumber.sentinelD;
		int act = MathUtils.isAtomic(Cell.car(vExp));
		if (act == CachedNumber.sentinelD)
			return CachedNumber.sentinelD;
		// Coefficients are combined with gcd starting from 0. CachedNumber.sentinelD is the
		// failure value, so callers must test for it.
		sum = NumberOps.gcd(sum, act);
		args = Cell.cdr(args);
	}
	return sum;
}

/**
 * Finds the minimum, maximum, gcd, or lcm of a list of constant arguments, if defined.
 *
 * @param block the original editor block
 * @param arg    the function
 * @param prevOut parameters
 * @return the extreme value, or labelError
 */
public static MathNode pickExtremum(EditorBlock block, MathNode arg, MathNode prevOut) {
	prevOut = FormulaParser.collectVariables(FormulaParser.unwrapLimitNode(prevOut), false);
	// A call with no arguments has no extremum.
	if (prevOut == null)
		return labelError;
	MathNode b = null;
	while (prevOut != null) {
		MathNode a = Cell.car(prevOut);
		if (!FormulaParser.isEstimatedConstant(a, null))
			return labelError;
		a = ExprSimplifier2.evaluateApprox(block, a);
		if (!ComplexNumber.isApprox(a))
			return labelError;
		// b holds the original argument, not its approximation, which is only used to check that
		// one exists.
		if (b == null)
			b = Cell.car(prevOut);
		else if (arg != labelGcd && arg != labelLcm) {
			int comp = ExprSimplifier2.compareTerms(block, Cell.car(prevOut), b);
			// -2 means the two terms cannot be ordered.
			if (comp == -2)
				return labelError;
			// Only a strict comparison replaces b, so ties keep the earlier argument.
			if (arg == labelMax && comp == 1)
				b = Cell.car(prevOut);
			if (arg == labelMin && comp == -1)
				b = Cell.car(prevOut);
		} else {
			b = FunctionEvaluator.compareNumbers(block, arg, b, Cell.car(prevOut));
			if (b == labelError)
				return b;
		}
		prevOut = Cell.cdr(prevOut);
	}
	return b;
}

/**
 * Computes gcd or lcm of two simplified numeric MathNodes (wrapper for pickExtremum).
 */
private static MathNode compareNumbers(EditorBlock block, MathNode arg, MathNode numA, MathNode numB) {
	numA = ExprSimplifier2.simplifyTop(block, numA, 7);
	numB = ExprSimplifier2.simplifyTop(block, numB, 7);
	int intA = MathUtils.isAtomic(numA);
	int intB = MathUtils.isAtomic(numB);

	// CachedNumber.sentinelD means a value is not an atomic integer, and at 396 that the gcd or
	// lcm failed.
	if (intA == CachedNumber.sentinelD || intB == CachedNumber.sentinelD)
		return labelError;

	int result;
	if (arg == labelGcd)
		result = NumberOps.gcd(intA, intB);
	else
		result = NumberOps.lcm(intA, intB);

	if (result == CachedNumber.sentinelD)
		return labelError;

	return MathUtils.numberFromInt(result);
}

/**
 * Evaluates a two-argument operation (divide, remainder, power); if it can't be evaluated,
 * the call is rebuilt with its simplified arguments.
 */
private static MathNode evaluateArithmetic(EditorBlock block, int n, MathNode arg, MathNode left, MathNode op1,
	   MathNode inWrap, MathNode rightWrap, int rBrack, boolean alwaysFlatten) {

	// A numeric zero divisor fails the whole call, even when the dividend is not a number.
	if (arg == labelDivide && NumberOps.isZero(op1))
		return labelError;

	// check if both operands are numbers that can be combined directly

	MathNode backup = labelError;
	// Below level 7, numbers are divided only at level 5 or 6 with rBrack zero and both operands
	// whole.
	if (NumberOps.isNumber(left) && NumberOps.isNumber(op1)) {

        // check if can divide

        if ((arg == labelDivide || arg == labelColon) && (n >= 7 || n >= 5 && rBrack == 0 && NumberOps.isWholeNumber(left) &&
            NumberOps.isWholeNumber(op1)))

            backup = NumberOps.divide(left, op1);

        // check if can calculate remainder

		else if (arg == labelModulo && n >= 7)
			backup = NumberOps.remainder(left, op1);

		// check if can calculate power

		else if (arg == labelPower && FormulaSimplifier.isNumberAtLevel(left, n) && NumberOps.isWholeNumber(op1)) {
			// Precedence groups this as level 7 or above, or level 6 with a base of exactly ten,
			// or a non-negative exponent. So a whole non-negative exponent is raised at every
			// level, while a negative one needs level 7, or level 6 with base ten.
			if (n >= 7 || n == 6 && NumberOps.isExactlyTen(left) || NumberOps.isNonNegative(op1))
				backup = NumberOps.power(left, op1);
		}
	}

	// a non-numeric dividend is multiplied by the reciprocal of the numeric divisor

	else if (arg == labelDivide && n >= 7 && NumberOps.isNumber(op1) && !NumberOps.isZero(op1)) {

		// if the simplified reciprocal is itself a quotient, the dividend goes into its numerator

		MathNode reci = NumberOps.reciprocal(op1);
		reci = FormulaSimplifier.simplifyWith(reci, alwaysFlatten);
		// For a divisor of 2 the reciprocal 1/2 has a unit numerator, which is replaced by the
		// dividend, giving x/2. A reciprocal simplifying to 3/2 gives (3·x)/2 instead.
		if (reci.getLeft() != labelDivide)
			return FormulaParser.build(labelMultiply, null, new Cell(reci, left), "");

		MathNode op0 = FormulaParser.getFirstChild(reci);
		if (MathLayoutBuilder.isUnit(op0))
			op0 = left;
		else
			op0 = FormulaParser.build(labelMultiply, null, new Cell(op0, left), "");
		return TreeCursorEdit.replaceBasicAt(reci, 0, op0);
	}

	if (backup == labelError)
		return FormulaParser.build(inWrap, rightWrap, new Cell(
			FormulaSimplifier.simplifyWith(left, alwaysFlatten), FormulaSimplifier.simplifyWith(op1, alwaysFlatten)), "");

	return backup;
}

/**
 * Computes sum or product of all numeric values.
 *
 * @param block the original editor block
 * @param n     the display level
 * @param arg   the function
 * @param prevOut parameters
 * @param alwaysFlatten passed on when simplifying
 * @return the folded value as a MathNode
 */
private static MathNode foldValues(EditorBlock block, int n, MathNode arg, MathNode prevOut, boolean alwaysFlatten) {
	try {

		// fold the numeric items into out and collect the others in fBack; a placeholder in
		// fBack marks where the folded value goes.

		MathNode out = null;
		MathNode fBack = null;
		if (arg == labelPlus)
			out = NumberOps.zero();
		else
			out = NumberOps.one();
		boolean first = true;
		while (prevOut != null) {
			MathNode a = Cell.car(prevOut);
			// Numbers not atomic at level n are kept as ordinary items.
			if (NumberOps.isNumber(a) && FormulaSimplifier.isNumberAtLevel(a, n)) {
				if (first) {
					first = false;
					out = a;
					// The placeholder records the position of the first foldable number among the
					// kept items.
					fBack = Cell.cons(CachedNumber.sentinelB, fBack);
				} else if (arg == labelPlus)
					out = NumberOps.add(out, a);
				else if (arg == labelMultiply)
					out = NumberOps.multiply(out, a);
				else
					fBack = Cell.cons(a, fBack);
			} else {
				// An estimated constant that cannot be approximated fails the whole fold rather
				// than being kept as a symbol.
				if (a instanceof MathUtils && FormulaParser.isEstimatedConstant(a, null))
					if (ExprSimplifier2.evaluateApprox(block, a) == labelError)
						return labelError;
				fBack = Cell.cons(a, fBack);
			}
			if (out == labelError)
				return labelError;
			prevOut = Cell.cdr(prevOut);
		}

		// An empty argument list gives zero for a sum and for a product alike, and a zero product
		// discards every symbolic factor.
		if (fBack == null || NumberOps.isZero(out) && arg == labelMultiply)
			return NumberOps.zero();

		if (!first) {
			int outIndex = Cell.indexOfCar(CachedNumber.sentinelB, fBack);
			if (outIndex == -1)
				return labelError;
			// The placeholder is dropped when the folded value is the identity. A sum puts the
			// value where its first number stood. A product appends it to the still reversed list,
			// so after reversal it leads: for 2·x·3 the list [x, placeholder] becomes [x, 6], then
			// 6·x.
			if (NumberOps.isZero(out) && arg == labelPlus || NumberOps.isExactlyOne(out) && arg == labelMultiply)
				fBack = Cell.removeAt(fBack, outIndex);
			else if (arg == labelPlus)
				fBack = Cell.setAt(fBack, outIndex, out);
			else
				fBack = Cell.append2(Cell.removeAt(fBack, outIndex), out);
		}

		// Cons.cons builds fBack back to front, and this restores argument order.
		fBack = Cell.reverse(fBack);
		if (fBack == null && arg == labelPlus)
			return NumberOps.zero();
		if (fBack == null && arg == labelMultiply)
			return NumberOps.one();
		// A single remaining item is returned as is, without simplifyList.
		if (Cell.length(fBack) == 1)
			return Cell.car(fBack);

		fBack = ExprSimplifier.simplifyList(arg, fBack, alwaysFlatten);
		return fBack;
	} catch (Exception e) {
		// Any exception raised while folding yields labelError.
		return labelError;
	}
}

}
