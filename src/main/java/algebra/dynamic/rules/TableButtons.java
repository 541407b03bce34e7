package algebra.dynamic.rules;

import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.FormulaSimplifier;
import app.calc.CalcResolver;
import app.calc.Translator;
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
		int offset = StringUtils.intAfterOrDefault(token, ':', 12);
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
		// One- and two-variable tables are evaluated; others are returned as built.
		if (StyleAttrs.getCalVarNumber(table) == 2) {
			return evaluateSurface(editor, table);
		}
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
			MathNode values = rangeValues(editor, first);
			if (values == null) {
				result = Cell.append2(result, row);
				continue;
			}
			for (MathNode v = values; v != null; v = Cell.cdr(v)) {
				result = Cell.append2(result, valueRow(editor, variable, Cell.car(v), functions, depth));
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
	// At an empty value (no x yet) the function cells stay empty, as in the (x, y) table.
	private static MathNode valueRow(EditorBlock editor, MathNode variable, MathNode value, MathNode functions,
			int depth) {
		// The variable is bound to the value as evaluated at the same depth (a number, or an
		// approximation at -1), since simplifyBinary returns a bound value as it is.
		MathNode bindings = new Cell(new Cell(variable, ExprSimplifier2.simplifyBinary(editor, null, value, depth, true)));
		MathNode approxBindings = new Cell(new Cell(variable, ExprSimplifier2.evaluateApprox(editor, value)));
		MathNode cells = new Cell(value);
		for (MathNode f = functions; f != null; f = Cell.cdr(f)) {
			cells = Cell.append2(cells, noValue(value) ? FormulaParser.placeholder("") : valueCell(editor, bindings, approxBindings, Cell.car(f), depth));
		}
		return FormulaParser.build(LabelKeys.labelMatrixLi, null, cells, "");
	}

	// The function under the bindings, exact and with its approximation.
	private static MathNode valueCell(EditorBlock editor, MathNode bindings, MathNode approxBindings, MathNode function,
			int depth) {
		MathNode exact = FormulaSimplifier.simplifyWith(ExprSimplifier2.simplifyBinary(editor, bindings, function, depth, true), true);
		MathNode approx = ExprSimplifier2.simplifyBinary(editor, approxBindings, function, -1, true);
		if (ComplexNumber.isApprox(approx)) {
			MathNode.setAttribute(exact, approx, LabelKeys.labelApproach);
		}
		return exact;
	}

	// The values of a range {ellipse a b} (optionally a:n for n steps), or null when its bounds
	// have no approximate value.
	private static MathNode rangeValues(EditorBlock editor, MathNode range) {
		double from = approxOf(editor, FormulaParser.getArgAt(range, 0));
		double to = approxOf(editor, FormulaParser.getArgAt(range, 1));
		if (Double.isNaN(from) || Double.isNaN(to)) {
			return null;
		}
		int steps = (int) Math.floor(Math.abs(to - from));
		if (FormulaParser.getChildCount(range) > 2) {
			steps = (int) approxOf(editor, FormulaParser.getArgAt(range, 2));
		}
		if (steps < 1) {
			steps = 1;
		}
		double step = (to - from) / steps;
		MathNode values = null;
		for (int i = 0; i <= steps; i++) {
			values = Cell.append2(values, MathNode.parseMathString(numberText(from + i * step)));
		}
		return values;
	}

	// A two-variable table: the function in the corner, the x values along the first row and the y
	// values down the first column, each a value or a range giving one column or row per value.
	// Each cell is the function at its column's x and its row's y.
	private static MathNode evaluateSurface(EditorBlock editor, MathNode table) {
		MathNode rows = table.getParent();
		MathNode function = FormulaParser.getFirstChild(Cell.car(rows));
		MathNode x = MathNode.parseMathString("x");
		MathNode y = MathNode.parseMathString("y");
		int depth = CalcResolver.getSize(editor);
		MathNode xs = surfaceValues(editor, Cell.cdr(Cell.car(rows).getParent()));
		MathNode result = new Cell(FormulaParser.build(LabelKeys.labelMatrixLi, null, Cell.cons(function, xs), ""));
		for (MathNode r = Cell.cdr(rows); r != null; r = Cell.cdr(r)) {
			for (MathNode v = surfaceValues(editor, new Cell(FormulaParser.getFirstChild(Cell.car(r)))); v != null; v = Cell.cdr(v)) {
				MathNode cells = new Cell(Cell.car(v));
				for (MathNode u = xs; u != null; u = Cell.cdr(u)) {
					// A cell at an empty x or y, or at a range without bounds, stays empty.
					if (noValue(Cell.car(u)) || noValue(Cell.car(v))) {
						cells = Cell.append2(cells, FormulaParser.placeholder(""));
						continue;
					}
					MathNode bindings = new Cell(new Cell(x, ExprSimplifier2.simplifyBinary(editor, null, Cell.car(u), depth, true)),
							new Cell(y, ExprSimplifier2.simplifyBinary(editor, null, Cell.car(v), depth, true)));
					MathNode approxBindings = new Cell(new Cell(x, ExprSimplifier2.evaluateApprox(editor, Cell.car(u))),
							new Cell(y, ExprSimplifier2.evaluateApprox(editor, Cell.car(v))));
					cells = Cell.append2(cells, valueCell(editor, bindings, approxBindings, function, depth));
				}
				result = Cell.append2(result, FormulaParser.build(LabelKeys.labelMatrixLi, null, cells, ""));
			}
		}
		table = FormulaParser.replaceChildren(table, result);
		FunctionPlots.shadeFunction(table);
		return table;
	}

	// The values of a list of cells, each range giving its values.
	private static MathNode surfaceValues(EditorBlock editor, MathNode cells) {
		MathNode values = null;
		for (MathNode c = cells; c != null; c = Cell.cdr(c)) {
			MathNode range = Cell.car(c).getLeft() == Symbol.ofEscaped("ellipse") ? rangeValues(editor, Cell.car(c)) : null;
			values = range != null ? Cell.concatInPlace(values, range) : Cell.append2(values, Cell.car(c));
		}
		return values;
	}

	private static boolean noValue(MathNode node) {
		return FormulaParser.isWrapper(node) || node.getLeft() == Symbol.ofEscaped("ellipse");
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

	// The palette colour after the given one, in the order of rgb's names.
	private static MathNode nextColor(MathNode color) {
		String[] names = {"bleu", "blanc", "rouge", "vert", "cyan", "jaune", "magenta"};
		for (int i = 0; i < names.length; i++) {
			if (MathNode.toParenString(rgb(names[i])).equals(MathNode.toParenString(color))) {
				return rgb(names[(i + 1) % names.length]);
			}
		}
		return rgb(names[0]);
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
		boolean sort = command.startsWith("TableABoutons_trier-");
		if (command.startsWith("TableABoutons_aide")) {
			// Help on the column the button names (0 the variable, 1 the values, 2 and 3 the
			// functions of one and two variables), shown in the message window.
			int n = StringUtils.parseIntOrDefault(StringUtils.getNthToken(command, 1, ":"), 0, 0);
			String[] keys = {"variable", "valeurs_intervalle", "tableau_de_valeurs", "tableau_de_valeurs"};
			String[] examples = {"x", "{ellipse -1 1:20}", "x^[2]-8", "x^[2]+3y"};
			n = Math.max(0, Math.min(3, n));
			handler.showPairs("", new Cell(new Cell(Symbol.ofEscaped(Translator.translate(keys[n])),
					Symbol.ofEscaped(examples[n]))));
			return null;
		}

		// The other commands rewrite the calculation table around the cursor.
		MathNode root = editor.current;
		MathNode path = ExprOps.locate(root, editor.fallback, LabelKeys.labelTableCalc);
		if (path == LabelKeys.labelNothing || path == LabelKeys.labelError) {
			return null;
		}
		MathNode table = ExprOps.simplify(path, root);
		String code = table.getText();
		if (command.startsWith("TableABoutons_popup")) {
			// The table on its own, in the preview window.
			editor.context.insertAt(LayoutBlock.wrapDefault(table), Translator.translate("vue_dans_popup"));
			return null;
		}
		if (command.startsWith("TableABoutons_reset")) {
			// The values stay, their computed cells are emptied to be filled in again.
			boolean horizontal = StyleAttrs.getCalOrientation(table) == LabelKeys.labelHorizontal;
			if (horizontal) {
				table = Matrix.transpose(table);
			}
			MathNode rows = new Cell(Cell.car(table.getParent()));
			for (MathNode r = Cell.cdr(table.getParent()); r != null; r = Cell.cdr(r)) {
				MathNode row = Cell.car(r);
				MathNode cells = Cell.cons(FormulaParser.getFirstChild(row),
						Cell.repeat(FormulaParser.placeholder(""), FormulaParser.getChildCount(row) - 1));
				rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelMatrixLi, null, cells, ""));
			}
			table = FormulaParser.replaceChildren(table, rows);
			if (horizontal) {
				table = Matrix.transpose(table);
			}
		} else if (command.startsWith("TableABoutons_ajuster_nb_chiffres")) {
			int digits = StringUtils.parseIntOrDefault(StringUtils.getNthToken(command, 1, ":"), 0, 0);
			table = FormulaParser.buildOperator(table, StyleAttrs.withCalDigitsFormat(code, CachedNumber.intern(digits)));
		} else if (command.startsWith("TableABoutons_parametres") || command.startsWith("TableABoutons_couleur_perso_")
				|| command.startsWith("TableABoutons_couleur-")) {
			// The cal-color list holds one five-colour set per column (negatives, just below zero,
			// zero, just above zero, positives); a first set that is not null gives every column the
			// same colours and scale (memes_couleurs); cal-color-number 3 or 5 (5couleurs) tells
			// whether the two colours next to zero are set apart from zero.
			MathNode colors = StyleAttrs.getCalColor(table);
			int number = StyleAttrs.getCalColorNumber(table);
			if (command.startsWith("TableABoutons_parametres_meme")) {
				colors = Cell.setAt(colors, 0, Cell.car(colors) != null ? null : Cell.second(colors));
			} else if (command.startsWith("TableABoutons_parametres_nombres")) {
				number = number == 5 ? 3 : 5;
				code = StyleAttrs.withCalColorNumber(code, number);
				for (MathNode c = colors; c != null && number == 3; c = Cell.cdr(c)) {
					if (Cell.car(c) != null) {
						Cell.setAt(Cell.car(c), 1, Cell.third(Cell.car(c)));
						Cell.setAt(Cell.car(c), 3, Cell.third(Cell.car(c)));
					}
				}
			} else if (command.startsWith("TableABoutons_couleur_perso_")) {
				// The sign's colour steps to the next of the palette's colours.
				String sign = command.substring("TableABoutons_couleur_perso_".length(), command.indexOf(':'));
				int index = java.util.Arrays.asList("negatifs", "zero_moins", "zero_zero", "zero_plus", "positifs").indexOf(sign);
				for (MathNode c = colors; c != null && index >= 0; c = Cell.cdr(c)) {
					if (Cell.car(c) != null) {
						MathNode next = nextColor(Cell.nth(Cell.car(c), index));
						for (int i = 0; i < 5; i++) {
							if (i == index || index == 2 && number != 5 && (i == 1 || i == 3)) {
								Cell.setAt(Cell.car(c), i, next);
							}
						}
					}
				}
			} else {
				// More or fewer colours: the shading level, 0 to 10, of computeColor.
				int level = StyleAttrs.getCalColorLevel(table) + (command.startsWith("TableABoutons_couleur-plus") ? 1 : -1);
				code = StyleAttrs.withCalColorLevel(code, Math.max(0, Math.min(10, level)));
			}
			table = FormulaParser.buildOperator(table, StyleAttrs.withCalColor(code, colors));
			FunctionPlots.shadeFunction(table);
		} else if (command.startsWith("TableABoutons_transposer") || command.startsWith("TableABoutons_inverser-variables")) {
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
			// The line command (Enter) and Calcul_tout recompute every row, so that a changed function
			// or value is not left with the values of the former one.
			table = evaluateCellWithOptions(editor, table, true, false);
		}
		MathNode result = TreeCursorEdit.replaceBasic(root, path, table);
		return new Cell(new Cell(result, Cell.copy(editor.fallback), LabelKeys.labelNothing));
	}
}
