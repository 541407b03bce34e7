/*
 * Builds the list of operator alternatives offered for a node in an expression tree. rewriteTable
 * walks from root along a path to the edited node and builds one candidate per operator that
 * collectVars reaches through closeTo links. Each candidate keeps the same operands and carries a
 * rank. Candidates can also include a variant with placeholder index and exponent slots, or, in
 * answer mode, a hidden/shown pair. When there are at least two candidates, TreeCursorEdit lifts
 * them back along the path; otherwise the result is null. rewriteOperatorChange turns a focus and
 * table into such a path and calls rewriteTable.
 */
package app.command;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.Symbol;
import app.layout.TreeCursorEdit;

public final class TableOperatorRewriter {

	public static MathNode rewriteTable(EditorBlock appBloc, MathNode root, MathNode listAccess) {
		if (!(listAccess instanceof Cell) || Cell.car(listAccess) != LabelKeys.labelOperator) {
			return null;
		}
		MathNode cur = root;
		// For (op p1 p2 v x): dropping the head and the last element gives (p1 p2 v), so
		// selectedVar is v and the path is (p1 p2).
		MathNode subtree = Cell.allButLast(Cell.cdr(listAccess));

		MathNode selectedVar = Cell.lastElement(subtree);
		MathNode cdrList = Cell.dropLast(subtree);
		// follow the path down to the edited expression
		MathNode rest = cdrList;
		while (rest != null) {
			cur = FormulaParser.findArgument(cur, Cell.car(rest));
			rest = Cell.cdr(rest);
		}
		
		MathNode insertedIndex = null, insertedExpon = null;
		MathNode currentOperator = cur.getLeft();
		// This applies only to operators with at most two operands that have the
		// propose-index/exponent attribute. The index goes in the slot at the operand count and
		// the exponent in the slot after it.
		if (FormulaParser.getOperandCount(currentOperator) <= 2 && MathNode.getAttributeNode(currentOperator, LabelKeys.labelProposeIndexExpo) != null) {
			MathNode indiceArg = FormulaParser.getOptionalArg(cur);
			MathNode expoArg = FormulaParser.getSecondOptionalArg(cur);

			if (indiceArg == null && MathNode.getAttributeNode(currentOperator, LabelKeys.labelNoIndex) == null) {
				insertedIndex = FormulaParser.placeholder(cur.getText());
			}
			if (expoArg == null && MathNode.getAttributeNode(currentOperator, LabelKeys.labelNoExponent) == null) {
				insertedExpon = FormulaParser.placeholder(cur.getText());
			}
			if (insertedIndex != null || insertedExpon != null) {
				MathNode newArgs = Cell.copy(cur.getParent());
				// When only an exponent is added, an empty index fills the slot before it, so the
				// exponent lands at its own position.
				if (indiceArg == null && insertedIndex == null) {
					insertedIndex = FormulaParser.emptyNode();
				}
				if (insertedIndex != null) {
					newArgs = Cell.setAt(newArgs, FormulaParser.getOperandCount(currentOperator), insertedIndex);
				}
				if (insertedExpon != null) {
					newArgs = Cell.setAt(newArgs, FormulaParser.getOperandCount(currentOperator) + 1, insertedExpon);
				}
				// insertedExpon now holds the whole rebuilt expression, not just the exponent
				// placeholder.
				insertedExpon = FormulaParser.build(currentOperator, cur.getRight(), newArgs, cur.getText());
			}
		}
		// The first entry is always the current operator itself, so the unchanged operator is one
		// of the candidates.
		MathNode varList = collectVars(currentOperator);
		MathNode parentArgs = cur.getParent();
		MathNode r = null;
		// Ranks count down from 12. With (op alt) and an index/exponent variant, op gets 12, the
		// variant 11 and alt 10.
		int nbVar = 12;
		for (MathNode vList = varList; vList != null; vList = Cell.cdr(vList)) {
			MathNode opExp = Cell.car(vList);
			MathNode args = Cell.copy(parentArgs);
			// As insertAtCursor does, a change to minus adds the negated operand behind the sign.
			if (opExp == LabelKeys.labelMinus) {
				Cell.setAt(args, CachedNumber.toInt(selectedVar), Negator.normalizeOperand(Cell.nth(args, CachedNumber.toInt(selectedVar))));
			}
			// A minus candidate is built with a plus head over the negated operand.
			MathNode table = FormulaParser.build(opExp == LabelKeys.labelMinus ? LabelKeys.labelPlus : opExp, null, args, cur.getText());
			subtree = new Cell(selectedVar, opExp);
			r = Cell.append2(r, new Cell(table, LabelKeys.labelNothing, subtree, opExp, CachedNumber.intern(nbVar)));
			// The variant follows only the first candidate, because insertedExpon is cleared once
			// it has been used.
			if (insertedExpon != null) {
				nbVar--;
				subtree = new Cell(selectedVar, currentOperator);
				r = Cell.append2(r, new Cell(insertedExpon, LabelKeys.labelNothing, subtree, FormulaParser.headOf(insertedExpon), CachedNumber.intern(nbVar)));
				insertedExpon = null;
			}
			if (nbVar > 0)
				nbVar--;
		}
		
		// In answer mode all earlier candidates are dropped, and exactly two remain. One wraps, or
		// unwraps, a hide around the first child of the second argument and gets rank D; the other
		// is the node unchanged with rank F.
		if (appBloc.rules.writeEnabled && MathNode.getAttributeNode(currentOperator, LabelKeys.labelAnswer) == LabelKeys.labelAnswer) {
			MathNode totalExpr = Cell.second(parentArgs);
			MathNode childTerm = FormulaParser.getFirstChild(totalExpr);
			MathNode firstArgExpr;
			if (childTerm.getLeft() == LabelKeys.labelHide) {
				firstArgExpr = FormulaParser.getFirstChild(childTerm);
			} else {
				firstArgExpr = FormulaParser.build(LabelKeys.labelHide, null, new Cell(childTerm), childTerm.getText());
			}
			MathNode modifiedTerm = FormulaParser.build(totalExpr.getLeft(), null, new Cell(firstArgExpr), totalExpr.getText());
			MathNode newArgs = Cell.copy(parentArgs);
			Cell.setAt(newArgs, 1, modifiedTerm);
			MathNode equalExpr = FormulaParser.build(cur.getLeft(), null, newArgs, cur.getText());
			r = Cell.append2(null, new Cell(equalExpr, LabelKeys.labelNothing, new Cell(CachedNumber.sharedNodeA, currentOperator), currentOperator, CachedNumber.sharedNodeD));
			r = Cell.append2(r, new Cell(cur, LabelKeys.labelNothing, new Cell(CachedNumber.sharedNodeA, currentOperator), currentOperator, CachedNumber.sharedNodeF));

		}
		
		// A single alternative is not a choice, so it yields null.
		if (Cell.length(r) < 2) {
			return null;
		} else {
			return TreeCursorEdit.liftResultsAlong(root, cdrList, r);
		}
	}
	
	
	// collects the node and, transitively, every node reachable through its closeTo attribute
	public static MathNode collectVars(MathNode node) {
		MathNode r = null;
		MathNode v1 = new Cell(node);
		while (v1 != null) {
			node = (MathNode) Cell.car(v1);
			v1 = Cell.cdr(v1);
			// The search is breadth-first. A node already collected or already queued is not added
			// again, so cycles in closeTo still end.
			if (Cell.memberCell(node, r) == null) {
				r = Cell.append2(r, node);
			}
			MathNode lst = MathNode.getAttributeNode(node, LabelKeys.labelCloseTo);
			// A closeTo value that is a single symbol is treated as a one-element list.
			if (lst instanceof Symbol) {
				lst = new Cell(lst);
			}
			while (lst != null) {
				MathNode child = Cell.car(lst);
				lst = Cell.cdr(lst);
				if (Cell.memberCell(child, r) == null && Cell.memberCell(child, v1) == null) {
					v1 = Cell.append2(v1, child);
				}
			}
		}
		return r;
	}
	

	
	/**
	 * The path comes from argTable when one is given. Otherwise, for the table operator change it
	 * is the position of focus before table0; in any other case it comes from moving a copy of
	 * table0 to the top.
	 */
	public static MathNode rewriteOperatorChange(EditorBlock appBloc, String operateur, MathNode focus, MathNode table0, MathNode argTable) {
		MathNode f0;
		if (argTable != LabelKeys.labelNothing) {
			f0 = argTable;
		} else
		if (operateur.equals("changer_operateur_table")) {
			if (argTable != LabelKeys.labelNothing) {
				table0 = argTable;
			}
			if (table0 == LabelKeys.labelNothing) {
				return null;
			}
			// The trailing element is dropped unless it is a CachedNumber.
			if (!(Cell.lastElement(table0) instanceof CachedNumber))
				table0 = Cell.allButLast(table0);
			f0 = ExprOps.positionBefore(focus, table0);
			if (f0 == LabelKeys.labelNothing) {
				return null;
			}
			f0 = Cell.allButLast(f0);
		} else {
			f0 = Cell.copy(table0);
			CursorMovement.updateMove(focus, f0, LabelKeys.labelTop);
			// The last two elements left by the move are dropped, leaving the path itself.
			f0 = Cell.dropLastN(f0, 2);
		}
		// This builds (operator path A operator), so rewriteTable drops the trailing operator and
		// reads sharedNodeA as the selected operand.
		f0 = Cell.cons(LabelKeys.labelOperator, Cell.appendPair(f0, CachedNumber.sharedNodeA, LabelKeys.labelOperator));
		return rewriteTable(appBloc, focus, f0);
	}
}
