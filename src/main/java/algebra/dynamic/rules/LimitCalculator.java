/*
 * Builds and evaluates a limits table in the editor. buildLimitsTab chooses its work from the
 * macro name. "CreerTabCalculLimites" creates an empty table whose last row holds a button that
 * fires "test_calculer_limites". That macro makes computeLimits read the table before the caret,
 * replace each marked cell with its limit, and return the rewritten tree.
 */
package algebra.dynamic.rules;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.ExprOps;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.TreeCursorEdit;

public class LimitCalculator {
	public static MathNode buildLimitsTab(EditorBlock addr, String macro,
		MathNode root, MathNode math, MathNode caret) {
		MathNode result;
		MathNode e = ExprOps.appendOnRight(root, math, caret);
		// A sentinel meaning nothing could be appended on the right of the caret; no step is built
		// then.
		if (e == LabelKeys.labelNothing) {
			return null;
		}

		MathNode s = ExprOps.simplify(e, root);
		MathNode node = null;

		boolean expanded = false;
		if (macro.equals("CreerTabCalculLimites")) {

			node = createLimitsTab();

		} else if (macro.equals("test_calculer_limites")) {
			// Returns the rewritten tree directly, without construireEtape, because computeLimits
			// already puts the new table into root.
			return computeLimits(addr, "limite", root, math, caret, e, s);
		}

		// Any other macro name leaves node null and yields null.
		if (node == null) {
			return null;
		}

		if (!(node instanceof Cell)) {
			node = new Cell(node);
		}

		result = SolveurAlgebrique.construireEtape(addr, null, node,
			root, s, e, expanded, macro, 3, false);
		return result;

	}

	private static MathNode computeLimits(EditorBlock addr, String mode, MathNode root, MathNode math, MathNode caret, MathNode e, MathNode s) {
		//extract domain
		MathNode maltable = Cell.dropLast(ExprOps.positionBefore(root, caret));

		// The caret position minus its last element is the table; the simplified form's parent
		// list holds its rows.
		MathNode table = ExprOps.simplify(maltable, root);
		MathNode child = table.getParent();

		MathNode result = null;

		String[] errorHolder = new String[]{""};
		while (child != null) {
			MathNode lv1 = Cell.car(child);
			child = Cell.cdr(child);
			// Only rows followed by another row are evaluated, so the last row, the button row
			// from createLimitsTab, is kept unchanged.
			if (child != null) {
				MathNode callv2 = lv1.getParent();
				MathNode expr = Cell.car(callv2);
				MathNode cellv = null;
				if (mode.equals("limite")) {

					//do not change the cell value without limit:
					if (MathNode.getAttributeNode(expr, LabelKeys.labelWithLimit) != null) {

						// Only cells carrying the with-limit attribute are computed; a null limit
						// becomes an empty placeholder so the row keeps its shape.
						expr = LimitSolver.limitAndSimplify(addr, expr, errorHolder);
						if (expr == null) {
							expr = FormulaParser.placeholder("");
						}
						cellv = expr;

					}
				}

				if (cellv != null) {
					// A limit equal to the row's third cell gets the side decoration, any other
					// the top one; the decorated value then replaces the row element at index 1.
					if (MathNode.areEqual(cellv, Cell.third(callv2))) {//result, to put on the side
						cellv = Negator.wrapSideDecor(cellv);
					} else {
						cellv = Negator.wrapTopDecor(cellv);
					}
					lv1 = TreeCursorEdit.replaceBasicAt(lv1, 1, cellv);

				}
			}
			result = Cell.append2(result, lv1);
		}

		result = TreeCursorEdit.replaceBasic(root, maltable, FormulaParser.replaceChildren(table, result));

		//and add the remaining input area
		MathNode maltt = Cell.copy(maltable);
		// A copy of the original table, tagged with labelBefore, is returned beside the result as
		// the remaining input area.
		maltt = Cell.append2(maltt, LabelKeys.labelBefore);

		return new Cell(new Cell(result, maltt, LabelKeys.labelNothing));
	}

	private static MathNode createLimitsTab() {
		String msg = Translator.translate("calcul_des_limites");
		MathNode lono;
		// calculer les limites
		lono = Negator.makeTextScript(msg, Cell.makeTaggedOp("test_calculer_limites", 0,
			LabelKeys.labelYellowButton, 1, Translator.translate("calcul_des_limites")), "", 100);
		MathNode vide = FormulaParser.placeholder("");
		// This one row node fills all four empty rows, each with three placeholders.
		MathNode l1 = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(vide, vide, vide), "");
		l1 = Cell.append2(new Cell(l1, l1, l1, l1),
			FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(lono, vide, vide), ""));

		l1 = FormulaParser.build(LabelKeys.labelTable, null, l1, "");
		return l1;
	}
}
