package app.layout;

import app.calc.AppConfig;
import app.editor2.EditorBlock;

/**
 * Static utility methods for manipulating matrices represented as
 * {@link MathNode} trees: a matrix node whose children are rows, each row
 * being a node whose children are the cell values.
 */
public class Matrix {

	public static MathNode getColumn(MathNode expr, int i) {
		MathNode row1, result;
		// Returns null when i is not below the first row's cell count, which is used as the column
		// count.
		if (i >= FormulaParser.getChildCount(FormulaParser.getFirstChild(expr))) return null;
		result = null;
		// A matrix's rows, and a row's cells, are reached through getParent().
		for (row1 = expr.getParent(); row1 != null; row1 = Cell.cdr(row1)) {
			result = Cell.append2(result,
				FormulaParser.getArgAt(Cell.car(row1), i));
		}
		return result;
	}

	/** garde source de niveau superieur - remplacement strict de composants */
	public static MathNode setColumn(MathNode expr, int i, MathNode column) { return updateColumn(expr, i, column, false); }

	/** etends la matrice */
	public static MathNode setColumnAfter(MathNode expr, int i, MathNode newColumn) { return updateColumn(expr, i, newColumn, true); }  

/** columns: c'est une liste de valeurs vertical
	@param after insert the values instead of replacing the cells
*/
	public static MathNode updateColumn(MathNode mat, int columnPos, MathNode column, boolean after) {
		MathNode row0, row1, row2;
		MathNode newRow, newTable;
		MathNode v1;
		int oldColumnCount = FormulaParser.getChildCount(FormulaParser.getFirstChild(mat));
	// When inserting, columnPos may equal the column count so the column can be appended. When
	// replacing, it must be an existing column. Out of range, mat is returned unchanged.
	if ((after && columnPos > oldColumnCount) || (!after && columnPos >= oldColumnCount)) return mat;
	newTable = null;
	for (row1 = mat.getParent(); row1 != null; ) {
		row0 = Cell.car(row1);
		v1 = Cell.car(column);
		// A column shorter than the matrix is padded with empty-string cells. Extra column values
		// are ignored.
		if (v1 == null) v1 = FormulaParser.placeholder("");
		// The edit is made on Cons.copy of the cell list rather than on row0's own list.
		row2 = Cell.copy(row0.getParent());
		if (after) newRow = Cell.insertAt(row2, columnPos, v1);
		else newRow = Cell.setAt(row2, columnPos, v1);
		newTable = Cell.append2(newTable, FormulaParser.replaceChildren(row0, newRow));
		row1 = Cell.cdr(row1);
		column = Cell.cdr(column);
	}
	return FormulaParser.replaceChildren(mat, newTable);
}
	
/** removes, in each row, the skipLength cells following the first rollLength cells */
public static MathNode shiftColumns(MathNode mat, int rollLength, int skipLength) {
	MathNode row0, row1, row2, row3, row4, row5;
	MathNode newTable;
	newTable = null;
	for (row1 = mat.getParent(); row1 != null; row1 = Cell.cdr(row1)) {
		row0 = Cell.car(row1);
		row2 = row0.getParent();
		row3 = Cell.takeFirst(row2, rollLength);
		row4 = Cell.nthCell(row2, rollLength + skipLength);
	row5 = Cell.concatInPlace(row3, Cell.copy(row4));
		newTable = Cell.append2(newTable, FormulaParser.replaceChildren(row0, row5));
	}
	return FormulaParser.replaceChildren(mat, newTable);
}

/** returns null if requested pos is greater than length of list */
public static MathNode getChildAt(MathNode mat, int pos) {
	MathNode row;
	row = FormulaParser.getArgAt(mat, pos);
	if (row == null) return null;
	else return row.getParent();
}

public static MathNode insertColumnBefore(MathNode mat, int pos, MathNode newColumn) { return insertColumn(mat, pos, newColumn, false); }
public static MathNode insertColumnAfter(MathNode mat, int pos, MathNode newColumn)  { return insertColumn(mat, pos, newColumn, true);  }

/**
 * newColumn becomes the cells of a new line shaped like the first child, cut or padded to its
 * length. For example, with 3 cells and a 1-value column, the same empty-string node is appended
 * twice.
 */
public static MathNode insertColumn(MathNode mat, int pos, MathNode newColumn, boolean measureBefore) {
	MathNode row0 = FormulaParser.getFirstChild(mat);
	int ncells = FormulaParser.getChildCount(row0);
	MathNode row1;
	int len1 = Cell.length(newColumn);
	if (len1 > ncells)
		newColumn = Cell.takeFirst(newColumn, ncells);
	else if (len1 < ncells) {
		MathNode emptyString = FormulaParser.placeholder("");
		for (int i = 1; i <= ncells-len1; i++)
			newColumn = Cell.append2(newColumn, emptyString);
	}
	// on ajoute (ou replace) a la premiere ligne etc
	row1 = FormulaParser.replaceChildren(row0, newColumn);
	// insere les cellules
	MathNode row2 = mat.getParent();
	MathNode row3 = Cell.append2(Cell.takeFirst(row2, pos), row1);
	// With rows r0 r1 r2 and pos 1: measureBefore true gives r0 N r1 r2, and false gives r0 N r2,
	// where N takes the place of the line at pos.
	int spareInsertPos = measureBefore ? pos : pos+1;
	MathNode row4 = Cell.concatInPlace(row3, Cell.copy(Cell.nthCell(mat.getParent(), spareInsertPos)));
	return FormulaParser.replaceChildren(mat, row4);
}

public static MathNode transpose(MathNode expr) {
	MathNode table, newColumn;
	int rowCount, columnCount;
	rowCount = FormulaParser.getChildCount(expr);
	columnCount = FormulaParser.getChildCount(FormulaParser.getFirstChild(expr));
	table = null;
	int k, i;
	k = rowCount;
	// Output line i collects cell i of every row; the column count comes from the first row.
	for (i = 0; i < columnCount; i++) {
		newColumn = null;
		for (int j = 0; j < k; j++)
			newColumn = Cell.append2(newColumn, FormulaParser.getArgAt(FormulaParser.getArgAt(expr, j), i));
		table = Cell.append2(table, FormulaParser.build(LabelKeys.labelMatrixLi, null, newColumn, ""));
	}
	MathNode newOrientation;
	// Only labelHorizontal turns vertical; any other orientation becomes horizontal.
	if (StyleAttrs.getCalOrientation(expr) == LabelKeys.labelHorizontal) newOrientation = LabelKeys.labelVertical;
	else newOrientation = LabelKeys.labelHorizontal;
	String newType = StyleAttrs.withCalOrientation(expr.getText(), newOrientation);
	MathNode newMat = FormulaParser.buildOperator(expr, newType);
	return FormulaParser.replaceChildren(newMat,table);
}

// ****************************************************************
//					DIALOGUES
// ****************************************************************

/** builds a line for table or conds edition menu.
* returns null if tex is labelNothing or if the position list is too short.
*/
public static MathNode makeRecord(EditorBlock edited, java.lang.String s, MathNode series,
			MathNode value, MathNode alt, MathNode tex, MathNode pos, MathNode caller) {
	MathNode nothing = null;
	MathNode line;
	if (s.endsWith("palette") || edited.tagName.equals("info")) {
		if (AppConfig.isValApp(edited.rootElement))
			tex = ExprOps.findFirst(series, caller, false);
	// In the palette/info branch, a labelNothing tex yields null even after the lookup on a
	// ValApp.
	if (tex == LabelKeys.labelNothing) return nothing;
		line = Cell.appendListOf3(Cell.copy(tex), CachedNumber.placeholder, CachedNumber.placeholder, LabelKeys.labelBefore);
		if (alt == LabelKeys.labelNothing) alt = line;
		value = LabelKeys.labelNothing;
	} else {
		if (tex == LabelKeys.labelNothing) return nothing;
		// pos0 is the part of pos after the first length(tex) entries, and it needs at least 3 of
		// them. The line is tex, then the first two of those entries, ending with labelBefore.
		MathNode pos0 = Cell.nthCell(pos, Cell.length(tex));
		if (Cell.length(pos0) < 3) return nothing;
 		line = Cell.append2(Cell.concatInPlace(Cell.copy(tex), Cell.takeFirst(pos0, 2)), LabelKeys.labelBefore);
	}
	return new Cell(tex,value,alt, line);
}

}
