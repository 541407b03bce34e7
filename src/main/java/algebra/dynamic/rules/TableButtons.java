package algebra.dynamic.rules;

import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.FormulaSimplifier;
import app.calc.CalcResolver;
import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Matrix;
import app.layout.StyleAttrs;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.StringUtils;

/**
 * The value-table editor ("table with buttons"): its commands, buttons and cell evaluation.
 */
public class TableButtons {

	/** Command of the calculation of one table line; CommandHandler appends ":-1". */
	public static String commandCalculLine = "TableABoutons_Calcul_ligne";

	/** Raw mode: the selection is not narrowed to the enclosing calculation table. */
	public static boolean modeBrut;

	/** Returns the pair (current, fallback) for a number token. */
	public static MathNode appendNumberToken(MathNode node, String token) {
		// The table of "TableABoutons_new:n" as the Table menu builds it, in a new paragraph, with
		// the caret before its first value cell.
		int offset = StringUtils.indexOfLastOrDefault(token, ':', 12);
		MathNode table = offset == 20 ? FunctionPlots.buildSurfaceExample(offset) : FunctionPlots.buildCurveExample(offset);
		if (offset == 12) {
			table = Matrix.transpose(table);
		}
		MathNode para = LayoutBlock.hbox(new Cell(table, TextBox.space("")), LayoutBlock.defaultPage);
		MathNode doc = node == null ? LayoutBlock.wrapNode(para, LayoutBlock.defaultPage, false)
				: LayoutBlock.wrapSection(para, node, LayoutBlock.defaultPage, true);
		MathNode caret = new Cell(CachedNumber.intern(FormulaParser.getChildCount(doc) - 1), CachedNumber.zero,
				CachedNumber.intern(1), CachedNumber.zero, LabelKeys.labelBefore);
		return new Cell(doc, caret);
	}

	/** Handles the table editor buttons; true when the action was one of them. */
	public static boolean manageTableButtons(EditorBlock editor, String action) {
		// Called for every action of the editor: only the two table actions, whose branches in
		// CommandHandler set no display code, ask for the full redraw.
		return action.equals("TableABoutons") || action.equals("insere_mesures");
	}

	/** The table with its cells expanded, for export. */
	public static MathNode expand(EditorBlock editor, MathNode table) {
		return evaluateCellWithOptions(editor, table, true, false);
	}

	/** The pair of header cells (or labelAll) of a calculation table. */
	public static MathNode buildTableHeader(MathNode table) {
		// The rows open to input are the table's lignes-editables; every column is.
		MathNode lines = StyleAttrs.getEditableLines(table);
		return new Cell(lines != null ? lines : LabelKeys.labelAll, LabelKeys.labelAll);
	}

	/** Evaluates the cells of a function table. */
	public static MathNode evaluateCellWithOptions(EditorBlock editor, MathNode table, boolean all, boolean flag) {
		// Only one-variable tables are evaluated; the two-variable example is returned as built.
		if (StyleAttrs.getCalVarNumber(table) != 1) {
			return table;
		}
		boolean horizontal = StyleAttrs.getCalOrientation(table) == LabelKeys.labelHorizontal;
		if (horizontal) {
			table = Matrix.transpose(table);
		}

		// First row: the variable, then the functions. Each following row starts with a value
		// or a range {ellipse a b} (optionally a:n for n steps), and gets one row per value.
		MathNode rows = table.getParent();
		MathNode header = Cell.car(rows);
		MathNode variable = FormulaParser.getFirstChild(header);
		MathNode functions = Cell.cdr(header.getParent());
		int depth = CalcResolver.getSize(editor);
		MathNode ellipse = Symbol.ofEscaped("ellipse");

		MathNode result = new Cell(header);
		for (MathNode r = Cell.cdr(rows); r != null; r = Cell.cdr(r)) {
			MathNode row = Cell.car(r);
			MathNode first = FormulaParser.getFirstChild(row);
			if (FormulaParser.isNullOrNeutral(first)) {
				result = Cell.append2(result, row);
				continue;
			}
			if (first.getLeft() != ellipse) {
				// Without all, a row whose first value cell is filled is kept as it is.
				MathNode cells = Cell.cdr(row.getParent());
				if (!all && cells != null && !FormulaParser.isNullOrNeutral(Cell.car(cells))) {
					result = Cell.append2(result, row);
				} else {
					result = Cell.append2(result, valueRow(editor, variable, first, functions, depth));
				}
				continue;
			}
			double from = approxOf(editor, FormulaParser.getArgAt(first, 0));
			double to = approxOf(editor, FormulaParser.getArgAt(first, 1));
			if (Double.isNaN(from) || Double.isNaN(to)) {
				result = Cell.append2(result, row);
				continue;
			}
			int steps = (int) Math.floor(Math.abs(to - from));
			if (FormulaParser.getChildCount(first) > 2) {
				steps = (int) approxOf(editor, FormulaParser.getArgAt(first, 2));
			}
			if (steps < 1) {
				steps = 1;
			}
			double step = (to - from) / steps;
			for (int i = 0; i <= steps; i++) {
				MathNode value = MathNode.parseMathString(numberText(from + i * step));
				result = Cell.append2(result, valueRow(editor, variable, value, functions, depth));
			}
		}

		table = FormulaParser.replaceChildren(table, result);
		if (horizontal) {
			table = Matrix.transpose(table);
		}
		FunctionPlots.shadeFunction(table);
		return table;
	}

	// One row: the value, then each function at that value, exact and with its approximation.
	private static MathNode valueRow(EditorBlock editor, MathNode variable, MathNode value, MathNode functions,
			int depth) {
		// The variable is bound to the value as evaluated at the same depth (a number, or an
		// approximation at -1), since simplifyBinary returns a bound value as it is.
		MathNode bindings = new Cell(new Cell(variable, ExprSimplifier2.simplifyBinary(editor, null, value, depth, true)));
		MathNode approxBindings = new Cell(new Cell(variable, ExprSimplifier2.evaluateApprox(editor, value)));
		MathNode cells = new Cell(value);
		for (MathNode f = functions; f != null; f = Cell.cdr(f)) {
			MathNode exact = FormulaSimplifier.simplifyWith(ExprSimplifier2.simplifyBinary(editor, bindings, Cell.car(f), depth, true), true);
			MathNode approx = ExprSimplifier2.simplifyBinary(editor, approxBindings, Cell.car(f), -1, true);
			if (ComplexNumber.isApprox(approx)) {
				MathNode.setAttribute(exact, LabelKeys.labelApproach, approx);
			}
			cells = Cell.append2(cells, exact);
		}
		return FormulaParser.build(LabelKeys.labelMatrixLi, null, cells, "");
	}

	private static double approxOf(EditorBlock editor, MathNode node) {
		MathNode approx = ExprSimplifier2.evaluateApprox(editor, node);
		return ComplexNumber.isApprox(approx) ? ComplexNumber.getRealIfReal(approx) : Double.NaN;
	}

	private static String numberText(double v) {
		if (Math.abs(v - Math.rint(v)) < 1e-9) {
			return Long.toString(Math.round(v));
		}
		return Double.toString(Math.rint(v * 1e9) / 1e9);
	}

	/** A table setting, such as a colour set. */
	public static MathNode getSetting(String key, MathNode option) {
		// "TableABoutons_couleur_set_bleu_blanc_rouge_" names the negative, zero and positive
		// colours. The set has the five entries of the palette's couleurFond 0 to 4: negatives,
		// just below zero, zero, just above zero, positives.
		String prefix = "TableABoutons_couleur_set_";
		if (!key.startsWith(prefix)) {
			return null;
		}
		String[] names = key.substring(prefix.length()).split("_");
		if (names.length < 3) {
			return null;
		}
		MathNode negative = rgb(names[0]);
		MathNode zero = rgb(names[1]);
		MathNode positive = rgb(names[2]);
		if (negative == null || zero == null || positive == null) {
			return null;
		}
		return new Cell(negative, zero, zero, zero, positive);
	}

	private static MathNode rgb(String name) {
		int[] c;
		switch (name) {
			case "bleu": c = new int[] {0, 0, 255}; break;
			case "blanc": c = new int[] {255, 255, 255}; break;
			case "rouge": c = new int[] {255, 0, 0}; break;
			case "vert": c = new int[] {0, 160, 0}; break;
			case "cyan": c = new int[] {0, 255, 255}; break;
			case "jaune": c = new int[] {255, 255, 0}; break;
			case "magenta": c = new int[] {255, 0, 255}; break;
			default: return null;
		}
		return new Cell(CachedNumber.intern(c[0]), CachedNumber.intern(c[1]), CachedNumber.intern(c[2]));
	}

	/** The "insere_mesures" command. */
	public static MathNode handleValueEntry(EditorBlock editor, String command) {
		// The measured values, separated by ';', become new rows of the calculation table at the
		// cursor, whose functions are then computed for them.
		MathNode root = editor.current;
		MathNode path = ExprOps.locate(root, editor.fallback, LabelKeys.labelTableCalc);
		if (path == LabelKeys.labelNothing || path == LabelKeys.labelError) {
			return null;
		}
		MathNode table = ExprOps.simplify(path, root);
		boolean horizontal = StyleAttrs.getCalOrientation(table) == LabelKeys.labelHorizontal;
		if (horizontal) {
			table = Matrix.transpose(table);
		}
		MathNode rows = Cell.copy(table.getParent());
		for (String value : command.split(";")) {
			if (!value.trim().isEmpty()) {
				rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelMatrixLi, null,
						new Cell(MathNode.parseMathString(value.trim()), FormulaParser.placeholder("")), ""));
			}
		}
		table = FormulaParser.replaceChildren(table, rows);
		if (horizontal) {
			table = Matrix.transpose(table);
		}
		table = evaluateCellWithOptions(editor, table, false, false);
		MathNode result = TreeCursorEdit.replaceBasic(root, path, table);
		return new Cell(new Cell(result, Cell.copy(editor.fallback), LabelKeys.labelNothing));
	}

	/** The "TableABoutons" commands. */
	public static MathNode executeCommand(CommandHandler handler, String command, MathNode selection,
			MathNode extraSelection, MathNode treeNode) {
		EditorBlock editor = handler.context;
		// A new table is built like the Table menu's "fonction TableABoutons_new:n".
		if (command.startsWith("TableABoutons_new")) {
			return FunctionPlots.buildFunction(editor, command, selection, extraSelection, treeNode);
		}
		boolean line = command.startsWith(commandCalculLine);
		boolean sort = command.startsWith("TableABoutons_trier-");
		if (!line && !sort && !command.startsWith("TableABoutons_Calcul_tout")
				&& !command.startsWith("TableABoutons_transposer")
				&& !command.startsWith("TableABoutons_inverser-variables")
				&& !command.startsWith("TableABoutons_blanc")
				&& !command.startsWith("TableABoutons_couleur_set_")) {
			throw new UnsupportedOperationException("gap: TableButtons.executeCommand");
		}

		// The other commands rewrite the calculation table around the cursor.
		MathNode root = editor.current;
		MathNode path = ExprOps.locate(root, editor.fallback, LabelKeys.labelTableCalc);
		if (path == LabelKeys.labelNothing || path == LabelKeys.labelError) {
			return null;
		}
		MathNode table = ExprOps.simplify(path, root);
		if (command.startsWith("TableABoutons_transposer") || command.startsWith("TableABoutons_inverser-variables")) {
			// Swapping the two variables of an x-y table is its transposition.
			table = Matrix.transpose(table);
		} else if (sort) {
			// trier-vert sorts the rows by their first cell, trier-hz the columns; the header stays.
			boolean hz = command.startsWith("TableABoutons_trier-hz");
			if (hz) {
				table = Matrix.transpose(table);
			}
			MathNode header = Cell.car(table.getParent());
			java.util.List<MathNode> rows = new java.util.ArrayList<>();
			for (MathNode r = Cell.cdr(table.getParent()); r != null; r = Cell.cdr(r)) {
				rows.add(Cell.car(r));
			}
			double sign = command.contains("-desc") ? -1 : 1;
			rows.sort((a, b) -> Double.compare(sign * approxOf(editor, FormulaParser.getFirstChild(a)),
					sign * approxOf(editor, FormulaParser.getFirstChild(b))));
			MathNode sorted = new Cell(header);
			for (MathNode r : rows) {
				sorted = Cell.append2(sorted, r);
			}
			table = FormulaParser.replaceChildren(table, sorted);
			if (hz) {
				table = Matrix.transpose(table);
			}
		} else if (command.startsWith("TableABoutons_blanc")) {
			table = FormulaParser.buildOperator(table, StyleAttrs.withCalColor(table.getText(), null));
		} else if (command.startsWith("TableABoutons_couleur_set_")) {
			MathNode colors = getSetting(command.substring(0, command.lastIndexOf('_') + 1), null);
			if (colors == null) {
				return null;
			}
			table = FormulaParser.buildOperator(table, StyleAttrs.withCalColor(table.getText(),
					Cell.repeat(colors, FormulaParser.getChildCount(FormulaParser.getFirstChild(table)))));
			FunctionPlots.shadeFunction(table);
		} else {
			// The line command (Enter) fills in the empty rows; Calcul_tout recomputes them all.
			table = evaluateCellWithOptions(editor, table, !line, false);
		}
		MathNode result = TreeCursorEdit.replaceBasic(root, path, table);
		return new Cell(new Cell(result, Cell.copy(editor.fallback), LabelKeys.labelNothing));
	}
}
