/*
 * Rewrites expression trees by substituting patterns with replacements, taken either from pattern
 * pairs or from a rule table tried before each step. rewriteTerm does the recursive walk, handling
 * numeric leaves, equations, indexed terms and powers specially and otherwise rebuilding a node
 * from its rewritten operands. The labelError marker flags derivative nodes it refuses to touch;
 * rewriteList and rewriteEach turn that marker back into their untouched input.
 */
package app.algebra.factor;

import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.SymbolBox;

public class PatternRewriter {
	/**
	 * Applies each pattern/replacement pair in list order, feeding each result into the next rule.
	 */
	public static MathNode rewriteList(app.editor2.EditorBlock editor, MathNode node, MathNode rules) {
		MathNode original = node;
		while (rules != null) {
			MathNode pair = Cell.car(rules);
			node = rewrite(editor, node, FormulaParser.getFirstChild(pair), FormulaParser.getSecondChild(pair));
			// One failing rule discards all earlier rewrites too, returning the input node itself.
			if (node == LabelKeys.labelError) return original;
			rules = Cell.cdr(rules);
		}
		return node;
	}

	public static MathNode rewrite(app.editor2.EditorBlock editor, MathNode node, MathNode pattern, MathNode replacement) {
		return rewriteTerm(editor, node, null, pattern, replacement, null, null, null);
	}

	/**
	 * Returns the stored result of the first table entry matching the node, or null if none
	 * matches.
	 */
	public static MathNode matchPattern(app.editor2.EditorBlock editor, MathNode node, MathNode list) {
		boolean isVar = FormulaParser.isVariableTerm(node);
		MathNode op = node.getLeft();
		MathNode operand = FormulaParser.getFirstChild(node);
		int arity = FormulaParser.getOperandCount(op);
		for (; list != null; list = Cell.cdr(list)) {
			MathNode pair = Cell.car(list);
			MathNode match = Cell.car(pair);
			if (isVar) {
				if (MathNode.areEqual(match, node)) return Cell.nth(pair, 3);
			} else if (match == op && arity == 1 && MathNode.areEqual(operand, Cell.nth(pair, 4))) {
				MathNode vars0 = Cell.second(pair);
				MathNode result = Cell.nth(pair, 3);
				MathNode vars = FormulaParser.collectVariables(vars0, true);
				MathNode values = FormulaParser.collectVariables(FormulaParser.getFirstChildUnwrapped(node), false);
				while (vars != null && values != null) {
					result = rewrite(editor, result, Cell.car(vars), Cell.car(values));
					vars = Cell.cdr(vars);
					values = Cell.cdr(values);
				}
				return result;
			}
		}
		return null;
	}

	public static MathNode rewriteEach(app.editor2.EditorBlock editor, MathNode node, MathNode rules, MathNode patterns) {
		MathNode original = node;
		while (patterns != null) {
			MathNode pair = Cell.car(patterns);
			node = rewriteTerm(editor, node, rules, Cell.car(pair), Cell.second(pair), null, null, null);
			if (node == LabelKeys.labelError) return original;
			patterns = Cell.cdr(patterns);
		}
		return node;
	}

	public static MathNode rewriteTerm(app.editor2.EditorBlock editor, MathNode node, MathNode rules, MathNode p1, MathNode v1, MathNode p2, MathNode v2,  MathNode original) {
		// The top-level node is kept so the index branch can restart the substitution on the whole
		// term.
		if (original == null) original = node;
		MathNode op = node.getLeft();
		// Derivative and prime nodes are never rewritten; the error marker propagates up to the
		// caller.
		if (op == LabelKeys.labelPrimeMark || op == LabelKeys.labelPrimeBold
		        || op == LabelKeys.labelDiff || op == LabelKeys.labelPartial) {
			return LabelKeys.labelError;
		}
		if (rules != null) {
			MathNode matched = matchPattern(editor, node, rules);
			if (matched != null) {
				// A rule's result is rewritten again with the same rules, so chained rules apply
				// until none matches.
				return rewriteTerm(editor, matched, rules, p1, v1, p2, v2, original);
			}
		}
		if (FormulaParser.isEstimatedConstant(node, null)) return node;

		// Numeric leaves are replaced only on an exact match with p1 or p2.
		if (FormulaParser.isNumericOperand(node)) {
			if (MathNode.areEqual(node, p1)) return v1;
			if (MathNode.areEqual(node, p2)) return v2;
			return node;
		}
		if (node.getLeft() == LabelKeys.labelCompare
		        && Cell.second(node.getRight()) == LabelKeys.labelEqual
		        && FormulaParser.getChildCount(node) == 2) {
			MathNode lhs = FormulaParser.getFirstChild(node);
			MathNode rhs = FormulaParser.getSecondChild(node);
			// An equation that already states p1 = v1, in either direction, is kept unchanged.
			if ((MathNode.areEqual(lhs, p1) && MathNode.areEqual(rhs, v1))
			        || (MathNode.areEqual(lhs, v1) && MathNode.areEqual(rhs, p1))) {
				return node;
			}
		}
		if (node.getLeft() == LabelKeys.labelIndex) {
			MathNode lhs = FormulaParser.getFirstChild(node);
			MathNode rhs = FormulaParser.getSecondChild(node);

			// When the base equals p1, only the subscript is rewritten, substituting p2 by v2,
			// then simplified.
			if (MathNode.areEqual(lhs, p1)) {
				MathNode value = rewriteTerm(editor, rhs, null, p2, v2, null, null, null);
				value = ExprSimplifier2.simplifyTop(editor, value, 7); 
				
				// A linear subscript value restarts the rewrite on the whole original term with p2
				// replaced by that value.
				if (FormulaParser.linearf(value)) {
					return rewriteTerm(editor, original, null, p2, value, null, null, null);
				}
				return FormulaParser.replaceChildren(node, new Cell(lhs, value));
			}
			return node;
		}
		if (node.getLeft() == LabelKeys.labelPower) {
			MathNode lhs = FormulaParser.getFirstChild(node);
			MathNode rhs = FormulaParser.getSecondChild(node);
			MathNode exponent = FormulaParser.getArgAt(node, 2);
			// rewrite the indexed base and the exponent, then reattach them
			MathNode indexed = FormulaParser.build(LabelKeys.labelIndex, null, new Cell(lhs, rhs), node.getText());
			indexed = rewriteTerm(editor, indexed, rules, p1, v1, p2, v2, original);
			exponent = rewriteTerm(editor, exponent, rules, p1, v1, p2, v2, original);
			// The rebuilt node is not rewritten again, so this branch is not reentered.
			MathNode raised = FormulaParser.build(LabelKeys.labelPower, null, new Cell(indexed, exponent), node.getText());
			return raised;
		}
		if (node instanceof SymbolBox) {
			return node;
		}
		// Each element of the list from getParent is rewritten in order and appended, keeping
		// operand order; one error aborts the whole node.
		MathNode parent = node.getParent();
		MathNode child = null;
		while (parent != null) {
			MathNode rewritten = rewriteTerm(editor, Cell.car(parent), rules, p1, v1, p2, v2, original);
			if (rewritten == LabelKeys.labelError) return LabelKeys.labelError;
			child = Cell.append2(child, rewritten);
			parent = Cell.cdr(parent);
		}
		// Rebuilds the node with its own operator, right part and text around the rewritten
		// operands.
		return FormulaParser.buildChecked(node.getLeft(), node.getRight(), child, node.getText());
	}
}
