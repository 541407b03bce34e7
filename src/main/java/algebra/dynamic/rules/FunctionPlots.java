package algebra.dynamic.rules;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.ExprOps;
import app.layout.Matrix;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleAttrs;
import app.layout.Symbol;
import app.text.StringUtils;

/**
 * Builds the worksheet steps for function tables: the limits input table, the limit expansion, and
 * the example value tables. It also shades table cells by their approximate values.
 */
public class FunctionPlots {
	public static MathNode buildFunction(EditorBlock editor, String macro,
		MathNode root, MathNode math, MathNode caret) {

		MathNode result;
		MathNode e = ExprOps.appendOnRight(root, math, caret);
		if (e == LabelKeys.labelNothing) {
			return null;
		}

		MathNode s = ExprOps.simplify(e, root);
		MathNode node = null;

		boolean expanded = false;
		// Replays the table stored by buildLimitFunction. Before any limit function has been
		// evaluated there is nothing to replay, so the step is dropped.
		if (macro.equals("derniere_commande")) {
			if (AppConfig.graphicsSettings == null) {
				return null;
			}
			node = AppConfig.graphicsSettings;

		} else if (macro.equals("expression_des_limites")) {
			{
				node = buildLimitsInput(editor);
			}
		} else if (macro.equals("fonction_exprimer_limites")) {
			// This is the macro of the button built in buildLimitsInput, so pressing that button
			// lands here.
			expanded = true;
			node = buildLimitFunction(editor, root, math, caret, e, s);

		} else if (macro.startsWith("TableABoutons_new")) {
			// Offset 20 selects the two-variable example and every other value the one-variable
			// one. Only 12 is transposed afterwards.
			int offset = StringUtils.intAfterOrDefault(macro, ':', 12);
			if (offset == 20) {
				node = buildSurfaceExample(offset);
			} else {
				node = buildCurveExample(offset);
			}
			if (offset == 12) {
				node = Matrix.transpose(node);
			}
			node = TableButtons.evaluateCellWithOptions(editor, node, true, false);
		}

		if (node == null) {
			return null;
		}

		// construireEtape is always given a list, so a single node is wrapped.
		if (!(node instanceof Cell)) {
			node = new Cell(node);
		}

		result = SolveurAlgebrique.construireEtape(editor, null, node,
			root, s, e, expanded, macro, 3, false);
		return result;
	}

	private static MathNode buildLimitsInput(EditorBlock editor) {
		MathNode block1;
		MathNode block2;
		MathNode block3;
		MathNode table;

		// the lines of the table

		leg1:
		{
			// Each labelled block builds one table line: a header cell and an empty cell.
			MathNode expr = MathNode.parseDefault("<math>{f (x)}={frac [x] [x+1]}</math>", true);
			MathNode header = buildHeader(new StringBuilder().append(Translator.translateText(editor.getRootElement(), "fonction")).append(", ")
					.append(Translator.translateText(editor.getRootElement(), "exemple_minus")).toString(),
				expr, null, null);
			MathNode col0 = new Cell(header, FormulaParser.placeholder(""));
			block1 = FormulaParser.build(LabelKeys.labelMatrixLi, null, col0, "");
		}

		leg2:
		{
			MathNode expr = MathNode.parseDefault("<math>{union {OOinterval [-{infinity};-1]} {OOinterval [-1;+{infinity}]}}</math>", true);
			MathNode header = buildHeader(new StringBuilder().append(Translator.translateText(editor.getRootElement(), "ensemble_definition")).append(", ")
					.append(Translator.translateText(editor.getRootElement(), "exemple_minus")).toString(),
				expr, null, null);
			MathNode col0 = new Cell(header, FormulaParser.placeholder(""));
			block2 = FormulaParser.build(LabelKeys.labelMatrixLi, null, col0, "");
		}

		leg5:
		{
			// The third line holds a button tagged "fonction_exprimer_limites", which calls
			// buildFunction again with that macro.
			MathNode op = Cell.makeTaggedOp("fonction_exprimer_limites", 0, LabelKeys.labelYellowButton, 1,
				Translator.translateText(editor.getRootElement(), "expression_des_limites"));
			MathNode slo =
				Negator.makeTextScript(Translator.translateText(editor.getRootElement(), "expression_des_limites"),
					op, "", 100);
			MathNode col0 = new Cell(FormulaParser.flaggedPlaceholder(""), slo);
			block3 = FormulaParser.build(LabelKeys.labelMatrixLi, null, col0, "");

		}
		table = FormulaParser.build(LabelKeys.labelTableCommand, null, new Cell(block1, block2, block3), "");

		return table;
	}

	private static MathNode buildLimitFunction(EditorBlock editor, MathNode root, MathNode math, MathNode caret, MathNode e, MathNode s) {
		// create derniere commande:
		MathNode zonedecal = Cell.dropLast(ExprOps.positionBefore(root, caret));
		MathNode algk = ExprOps.simplify(zonedecal, root);

		MathNode s1 = ExprOps.fromSource("(0 1)", algk);
		MathNode a2 = ExprOps.fromSource("(1 1)", algk);

		MathNode[] errorHolder = new MathNode[1];
		MathNode evaluated = buildExpression(editor, s1, false, "", errorHolder);
		if (evaluated == null) {
			return errorHolder[0];
		}

		// Stored only after the expression evaluated, so a failure keeps the previous table for
		// "derniere_commande".
		AppConfig.graphicsSettings = algk;
		MathNode node = LimitSolver.expandLimitTerms(editor, Cell.car(evaluated), Cell.second(evaluated),
			Cell.nth(evaluated, 3), a2);
		return node;
	}

	/**
	 Builds an example table of values for one-variable functions.

	 @param type the kind of example
	 @return the table, with its display attributes
	 */
	public static MathNode buildCurveExample(int type) {
		// Types other than 101 to 106 keep these defaults: x^2-8 on the range 2, with no shading.
		String range = "2";
		String f1 = "x^[2]-8";
		String f2 = "";
		String f3 = "";
		MathNode empty = FormulaParser.placeholder("");
		Cell shading = null;
		MathNode colors = TableButtons.getSetting("TableABoutons_couleur_set_cyan_jaune_magenta_", null);
		if (type >= 101 && type <= 102) {
			f1 = "x^[2]";
			f2 = "x^[3]";
			if (type == 101) {
				range = "{ellipse -1 1:20}";
				shading = new Cell(4, 3, 4);
			} else {
				range = "{ellipse 0 1000:100}";
				shading = new Cell(3, 0, 4);
			}
		} else if (type == 103) {
			f1 = "{sin x}";
			f2 = "{cos x}";
			range = "{frac [n{pi}] [12]};n={ellipse -12 12}]}";
			shading = new Cell(3, 2, 4);
		} else if (type >= 104 && type <= 106) {
			// No colour set for 104 to 106, so only the shading options are written.
			colors = null;
			int level = 1;
			f1 = "{ln x}";
			f2 = "{root [x]}";
			f3 = "{frac {root [x]} {ln x}}";
			if (type == 104) {
				range = "{ellipse 0 1000}";
			} else if (type == 105) {
				range = "{ellipse 0 1000000:100}";
			} else {
				range = "10^[n];n={ellipse 1 100}";
				level = 0;
			}
			// The middle element is the colour level: 0 for type 106, 1 for 104 and 105.
			shading = new Cell(3, level, 4);
		}

		// header line: the variable followed by the functions
		MathNode header = new Cell(MathNode.parseMathString("x"), MathNode.parseMathString(f1));
		if (!f2.isEmpty()) {
			header = Cell.append2(header, MathNode.parseMathString(f2));
		}
		if (!f3.isEmpty()) {
			header = Cell.append2(header, MathNode.parseMathString(f3));
		}
		MathNode headerLine = FormulaParser.build(LabelKeys.labelMatrixLi, null, header, "");
		// Count includes the x column. For example, type 104 gives x and three functions, so 4.
		int count = Cell.length(header);
		// The range goes in the first cell and count-1 empty cells follow, so both lines are as
		// wide as the header.
		MathNode values = Cell.cons(MathNode.parseMathString(range), Cell.repeat(empty, count - 1));
		MathNode valuesLine = FormulaParser.build(LabelKeys.labelMatrixLi, null, values, "");
		MathNode table = FormulaParser.build(LabelKeys.labelTableCalc, null, new Cell(headerLine, valuesLine), "");
		// shadeFunction reads these back: variable number 1 takes the curve path, and vertical
		// orientation avoids the transpose.
		String attrs = StyleAttrs.withCalOrientation(StyleAttrs.withCalVarNumber(table.getText(), 1), LabelKeys.labelVertical);
		if (shading != null) {
			// One shading entry and one colour entry for each column.
			attrs = StyleAttrs.setCalColorOptions(attrs, Cell.repeat(shading, count));
		}
		if (colors != null) {
			attrs = StyleAttrs.withCalColor(attrs, Cell.repeat(colors, count));
		}
		return FormulaParser.buildOperator(table, attrs);
	}

	/**
	 Builds an example table of values for two-variable functions.

	 @param type the kind of example
	 @return the table, with its display attributes
	 */
	public static MathNode buildSurfaceExample(int type) {
		String range1 = "2";
		String range2 = "3";
		String function = "x^[2]+3y";
		Cell shading = new Cell(3, 2, 4);
		MathNode colors = TableButtons.getSetting("TableABoutons_couleur_set_cyan_jaune_magenta_", null);
		// Types other than 201 to 203 keep x^2+3y on the ranges 2 and 3.
		if (type == 201) {
			function = "x^[2]+y^[2]";
			range1 = "{ellipse 0 10:10}";
			range2 = range1;
		} else if (type == 202) {
			function = "{root [1-x^[2]-y^[2]]}-{frac {root 2} 2}";
			range1 = "{ellipse -1 1:20}";
			range2 = range1;
		} else if (type == 203) {
			function = "{sin x}+{sin y}";
			range1 = "{frac [n{pi}] [12]};n={ellipse -12 12}]}";
			range2 = range1;
		}
		// First line: the function and the first range. Second line: the second range and an empty
		// cell.
		MathNode firstLine = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(MathNode.parseMathString(function), MathNode.parseMathString(range1)), "");
		MathNode secondLine = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(MathNode.parseMathString(range2), FormulaParser.placeholder("")), "");
		MathNode table = FormulaParser.build(LabelKeys.labelTableCalc, null, new Cell(firstLine, secondLine), "");
		// Variable number 2 sends shadeFunction to shadeSurface.
		String attrs = StyleAttrs.withCalVarNumber(table.getText(), 2);
		if (shading != null) {
			attrs = StyleAttrs.setCalColorOptions(attrs, new Cell(shading));
		}
		if (colors != null) {
			attrs = StyleAttrs.withCalColor(attrs, new Cell(colors));
		}
		return FormulaParser.buildOperator(table, attrs);
	}

	/**
	 * With msgOnErrorOnly set, the result of buildFormula is returned even when null. Otherwise a
	 * failed build falls back to the single-variable list below. errorHolder needs at least one
	 * slot and feedback must not be null.
	 */
	public static MathNode buildExpression(EditorBlock editor, MathNode s, boolean msgOnErrorOnly, String feedback, MathNode[] errorHolder) {
		MathNode simpl = FormulaParser.checkFunctionDef(editor, s, true, true, true,
			true, feedback, errorHolder);
		if (msgOnErrorOnly || simpl != null) {
			return simpl;
		}

		MathNode s2 = Symbol.ofEscaped("f");
		MathNode s1 = s;
		s1 = FormulaParser.resolveRoot(s1);

		int len = Cell.length(s1);
		// Zero elements fall back to the raw text, one element is used directly, and more than one
		// is reported as too many variables.
		switch (len) {
			case 0:
				s1 = FormulaParser.placeholder(s.getText());
				break;
			case 1:
				s1 = Cell.car(s1);
				break;
			default:
				String massage = Translator.translateText(editor.getRootElement(), "erreur");
				if (!feedback.equals("")) {
					massage = new StringBuilder().append(massage).append(" (").append(feedback).append(") ").toString();
				}

				massage = new StringBuilder().append(massage).append(Translator.translateText(editor.getRootElement(), "trop_de_variables")).toString();
				errorHolder[0] = LayoutBlock.errorNode(massage, s);
				return null;
		}

		// The result list holds the name f, the argument, f applied to the argument, the source,
		// and null.
		s2 = new Cell(s2, s1, FormulaParser.build(s2, null, new Cell(s1), s.getText()), s, null);
		return s2;
	}

	/**
	 Build a header containing one, two, three or four lines.

	 @param a a string
	 @param b null or an expression
	 @param c null or an expression
	 @param d null or an expression
	 @return a table whose lines contain the arguments
	 */
	private static MathNode buildHeader(String a, MathNode b, MathNode c, MathNode d) {

		MathNode p;
		MathNode node;
		//line1
		p = MathLayoutBuilder.makeTextRow(a, "");

		p = new Cell(FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(p), ""));
		// Null arguments are skipped, so the later lines move up, and line order follows argument
		// order.
		if (b != null) {
			p = Cell.append2(p, FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(b), ""));
		}
		if (c != null) {
			p = Cell.append2(p, FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(c), ""));
		}
		if (d != null) {
			p = Cell.append2(p, FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(d), ""));
		}
		node = FormulaParser.build(LabelKeys.labelTable00, null, p, "");

		return node;
	}

	/**
	 This method changes the background color of a matrix, each row or cell of the matrix, according to the actual colors, color level, color mode, and variable number.

	 @param table a matrix of function values
	 */
	public static void shadeFunction(MathNode table) {
		int nl = StyleAttrs.getCalVarNumber(table);
		// Two-variable tables are shaded as a whole instead of line by line.
		if (nl == 2) {
			shadeSurface(table);
			return;
		}

		MathNode orient = StyleAttrs.getCalOrientation(table);
		if (orient == LabelKeys.labelHorizontal) { //we need to transpose.
			table = Matrix.transpose(table);
		}
		MathNode col = FormulaParser.getFirstChild(table);

		int varnumber = FormulaParser.getChildCount(col);
		double[] mins = new double[varnumber];
		double[] maxs = new double[varnumber];
		double[] accuracies = new double[varnumber];

		//Calculate the max and the min
		computeBounds(table, varnumber, mins, maxs, accuracies);

		//updating the color for each var
		for (int var = 1; var < varnumber; var++) {
			shadeCurve(table, var, mins, maxs, accuracies);
		}
	}

	/**
	 This method changes the background color of each value cell of a two-variable table, according to the actual colors and color level.

	 @param maltable a matrix of function values
	 */
	public static void shadeSurface(MathNode maltable) {

		MathNode colors = StyleAttrs.getCalColor(maltable);
		MathNode color0 = Cell.car(colors);
		int clevel = StyleAttrs.getCalColorLevel(maltable);

		//Calculate the max and the min
		double[] mins = new double[1];
		double[] maxs = new double[1];
		double[] precisions = new double[1];
		computeBounds(maltable, 0, mins, maxs, precisions);

		//shading
		MathNode rowsp = Cell.cdr(maltable.getParent());
		while (rowsp != null) {
			MathNode rowp = Cell.car(rowsp);
			rowsp = Cell.cdr(rowsp);//change the next row
			// Skips the header cell of each row; the first row itself is skipped by starting at
			// cdr.
			MathNode lis = Cell.cdr(rowp.getParent());//beginning of the row (without the first cell, which is a header)
			while (lis != null) {
				MathNode yBlock = Cell.car(lis); //the next cell
				lis = Cell.cdr(lis);

				MathNode c = colorFor(yBlock, color0, clevel, mins[0], maxs[0], precisions[0]);
				MathNode.setAttribute(yBlock, c, LabelKeys.labelBackgroundColor);
			}
		}
	}

	/**

	 @param table a matrix
	 @param n    the number of lines of the matrix to recolor
	 @param mins    for each line: the minimal approach evaluation, if the evaluation exists (or NaN, if no evaluation has yet been made)
	 @param maxs    for each line: the maximal approach evaluation
	 @param precs   the accuracy
	 */
	private static void computeBounds(MathNode table, int n, double[] mins, double[] maxs, double[] precs) {

		boolean eachLine;
		double absVal;

		MathNode colors = StyleAttrs.getCalColor(table);
		// When eachLine holds, every value is pooled into slot 0 and one scale serves the whole
		// table. Otherwise each column has its own slot.
		eachLine = colors == null || Cell.car(colors) != null; //either color each cell individually, or all of them the same way
		boolean surf = StyleAttrs.getCalVarNumber(table) == 2;

		for (int k = 0; k < mins.length; k++) {
			// NaN marks a slot that has no value yet. A slot that gets no approximate value stays
			// NaN, and later shading returns null.
			mins[k] = Double.NaN;
			maxs[k] = Double.NaN;
		}

		//reading every non-header cell of the table
		MathNode tableChilds = Cell.cdr(table.getParent());
		while (tableChilds != null) {
			MathNode aRow = Cell.car(tableChilds);
			tableChilds = Cell.cdr(tableChilds);
			MathNode children = Cell.cdr(aRow.getParent());

			int index = 1;
			// Starts one past the first colour so that it stays aligned with the index of the
			// first value cell.
			MathNode colorp = Cell.cdr(colors);
			while (children != null) {
				MathNode aValue = Cell.car(children);
				children = Cell.cdr(children);
				MathNode color = Cell.car(colorp);
				colorp = Cell.cdr(colorp);

				int varIndex = eachLine ? 0 : index;

				//calculate mins and maxs:
				MathNode epz = MathNode.getAttributeNode(aValue, LabelKeys.labelApproach);
				// Only columns that carry a colour feed the bounds, except in two-variable tables.
				if (surf || color != null) {
					if (ComplexNumber.isApprox(epz)) {

						absVal = ComplexNumber.getRealIfReal(epz);

						if (Double.isNaN(mins[varIndex])) {
							mins[varIndex] = absVal;
						} else {
							mins[varIndex] = Math.min(mins[varIndex], absVal);
						}
						if (Double.isNaN(maxs[varIndex])) {
							maxs[varIndex] = absVal;
						} else {
							maxs[varIndex] = Math.max(maxs[varIndex], absVal);
						}
					}
				}

				index++;
			}//end reading all cells of the row

		} //end reading all rows

		// In the pooled case only slot 0 is adjusted. Otherwise slots 1 to n-1 are adjusted and
		// slot 0 is left as it is.
		if (eachLine) {
			adjustBounds(0, mins, maxs, precs);
		} else {
			for (int i = 1; i < n; i++) {
				adjustBounds(i, mins, maxs, precs);
			}
		}
	}

	private static void adjustBounds(int row, double[] mins, double[] maxs, double[] precs) {

		// by default
		double precisionObjectif = 1e-3;
		// Set before the early return, so every adjusted slot gets a precision.
		precs[row] = precisionObjectif;

		if (Double.isNaN(maxs[row]) || Double.isNaN(mins[row])) { //there was no approach evaluation
			return;
		}
		// Bounds that straddle or touch zero, or that are equal, are kept as they are.
		if (mins[row] * maxs[row] > 0) { // both bounds have the same sign and are not null
			if (mins[row] != maxs[row]) {
				if (mins[row] < 0 && maxs[row] > 0) {
					if (mins[row] < 2 * maxs[row]) {
						mins[row] = 2 * -maxs[row];
					}
					if (maxs[row] < -2 * mins[row]) {
						maxs[row] = -2 * mins[row];
					}
				} else {
					// The bound nearest zero is pulled toward zero, so the smallest value does not
					// get the lightest shade. For example, 2..10 gives a spread of 8 and a gap of
					// 2, so the factor is 0.5 and min becomes 1. For 10..12 the factor is
					// (10-2)/10=0.8 and min becomes 8. For -12..-10, max becomes -8.
					double roundrest;
					double rempli = (maxs[row] - mins[row]);
					double vide = mins[row] > 0 ? mins[row] : -maxs[row];
					if (rempli > vide) {
						roundrest = 1 / 2.;
					} else {
						roundrest = Math.max(1 / 2., (vide - rempli) / vide);
					}
					if (Double.isNaN(roundrest) || Double.isInfinite(roundrest)) {
						roundrest = 1 / 2.;
					}
					if (mins[row] > 0) {
						mins[row] = roundrest * mins[row];
					} else {
						maxs[row] = roundrest * maxs[row];
					}
				}

				//now, we will calculate the precision wanted in order to calculate the values of the function:
				double maxabs = Math.max(Math.abs(maxs[row]), Math.abs(mins[row]));
				// The precision is never above 1e-3; it is smaller for small values. For example,
				// a largest magnitude of 0.5 gives 5e-4.
				precs[row] = Math.min(precs[row], maxabs / 1000.);
			}
		}

	}

	/**
	 This method is called by shadeFunction; it changes just a line of the matrix.

	 @param m the matrix
	 @param var      the number of the line to re-color.
	 @param mins     the min approach evaluation
	 @param maxs     the max approach evaluation
	 @param precs    the accuracy
	 */
	private static void shadeCurve(MathNode m, int var, double[] mins, double[] maxs, double[] precs) {

		MathNode colors = StyleAttrs.getCalColor(m);
		boolean eachLine = colors == null || Cell.car(colors) != null; //either color each cell individually, or all of them the same way
		MathNode color = Cell.nth(colors, var);
		int clevel = StyleAttrs.getCalColorLevel(m);
		int varIndex = eachLine ? 0 : var;

		//shading
		int nc = FormulaParser.getChildCount(m); //number of cells in a line
		// Cell 0 is the header, so the loop starts at 1.
		for (int f = 1; f < nc; f++) { //read each y-evaluation:
			MathNode yMatrix = FormulaParser.getArgAt(m, f);//a cell of the matrix (it is not a n-eval, but list of y-eval)
			MathNode yBlock = FormulaParser.getArgAt(yMatrix, var); //the block containing the color of interest

			MathNode newcol = colorFor(yBlock, color, clevel, mins[varIndex], maxs[varIndex], precs[varIndex]);
			MathNode.setAttribute(yBlock, newcol, LabelKeys.labelBackgroundColor);

		}

	}

	private static MathNode colorFor(MathNode yBlock, MathNode colorInfo, int clevel, double min, double max, double prec) {
		MathNode color;

		if (colorInfo instanceof Cell) {
			// Shades only when the colour is a list of colours. A single shared colour gives null.
			if (Cell.car(colorInfo) instanceof Cell) { //if color is not the same color for all cells
				color = computeColor(yBlock, colorInfo, clevel, min, max, prec);
			} else {
				color = null;
			}
		} else {
			color = null;
		}
		return color;
	}

	/**
	 This method is called by colorFor; it returns the color of a cell, associating the evaluation of the function with
	 a COLOR.

	 @param yBlock    the cell containing the evaluated value
	 @param colorInfo the list of colors to blend
	 @param clevel    the color level
	 @param min       the min approach evaluation
	 @param max       the max approach evaluation
	 @param prec      the accuracy
	 */
	private static MathNode computeColor(MathNode yBlock, MathNode colorInfo, int clevel, double min, double max, double prec) {

		MathNode color, epz;

		if (Double.isNaN(min) || Double.isNaN(max)) {
			return null;
		}

		epz = MathNode.getAttributeNode(yBlock, LabelKeys.labelApproach);
		if (!ComplexNumber.isApprox(epz)) {
			return null;
		}
		double yvalue = ComplexNumber.getRealIfReal(epz);

		// Values within prec of zero take the third colour unblended.
		if (Math.abs(yvalue) <= prec) {
			color = Cell.third(colorInfo);
		} else {

			double max1;
			MathNode color1, color2;

			// Negative values blend the first two entries scaled by -min. Positive values blend
			// the entries at nth 3 and nth 4 scaled by max.
			if (yvalue < 0) {
				max1 = -min;
				color1 = Cell.car(colorInfo);
				color2 = Cell.second(colorInfo);

			} else {
				max1 = max;
				color2 = Cell.nth(colorInfo, 3);
				color1 = Cell.nth(colorInfo, 4);
			}
			//set the bottom color:
			color = max1 == 0 ? Cell.third(colorInfo) : null;

			double relval = Math.abs(yvalue) / max1;//in [0,1]

			//given mins and maxs, the cell value, and the color mode (including the color absolute value too)
			//calculate the color
			for (int g = 0; g < 3; g++) {

				double c1b = Cell.intAt(color1, g);
				double c2b = Cell.intAt(color2, g);

				double coef;

				//normal shading
				if (clevel == 5) {
					coef = relval;
				} else if (clevel == 0) {
					coef = Math.pow(relval, 6);
				} else if (clevel == 1) {
					coef = Math.pow(relval, 4);
				} else if (clevel == 2) {
					coef = Math.pow(relval, 3);
				} else if (clevel == 3) {
					coef = Math.pow(relval, 2);
				} else if (clevel == 4) {
					coef = Math.pow(relval, 1.5);
				} else if (clevel == 6) {
					coef = Math.pow(relval, .75);
				} else if (clevel == 7) {
					coef = Math.pow(relval, .5);
				} else if (clevel == 8) {
					coef = Math.pow(relval, .3);
				} else if (clevel == 9) {
					coef = Math.pow(relval, .2);
				} else if (clevel == 10) {
					coef = Math.pow(relval, .15);
				} else {
					coef = relval;
				}

				// coef 0 gives color2 and coef 1 gives color1. For example, with channels 0 and
				// 255, relval 0.5 and level 3, coef is 0.25 and the channel is 63.
				int rgb = (int) (c2b + (c1b - c2b) * coef);
				// Clamped so that a coef outside [0,1] still gives a valid channel.
				rgb = Math.max(0, Math.min(255, rgb));

				//add to the list
				color = Cell.append2(color, CachedNumber.intern(rgb));
			}
		}

		return color;

	}

	/**
	 This method returns a "column" of the n-array.

	 @param source a n-array (n>=1)
	 @param index  the index of the column to get
	 @return the column at index of source, according to its orientation
	 */
	public static MathNode projectAt(MathNode source, int index) {
		// A vertical or unset orientation stores each variable as a child; a horizontal one stores
		// it as a column.
		return StyleAttrs.getCalOrientation(source) != LabelKeys.labelHorizontal
			? Matrix.getChildAt(source, index)
			: Matrix.getColumn(source, index);

	}
}
