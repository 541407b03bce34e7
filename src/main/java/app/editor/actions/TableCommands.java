package app.editor.actions;

import app.editor2.EditorBlock;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/**
 * Table editing helpers used by DeleteOperations.
 */
public class TableCommands {

	/**
	 * Applies a table command ('D' = delete) to the row or column of an answer block, when the
	 * expression path lies inside a table of that block. Returns the new (node, cursor, ...) or null.
	 */
	public static MathNode applyTableCommand(EditorBlock parent, MathNode letter, MathNode selected, MathNode block,
			MathNode expr, char command, boolean allText, boolean wholeBlock) {
		// Deleting a whole block removes the row, a whole text the column, as Backspace does; only
		// 'D' on a path one level below a matrix, table or array is a table command.
		if (command != 'D' || !DeleteOperations.addHeaderMetadata(letter, expr)) return null;
		return DeleteOperations.deleteRowOrColumn(parent, letter, selected, expr, allText ? 'C' : 'L');
	}

	/** True when the row may be deleted from the table. */
	public static boolean canDeleteRow(MathNode table, int row) {
		// The type's minimum of rows is checked by the caller; any other row may go.
		return true;
	}

	/** True when the column may be deleted from the table. */
	public static boolean canDeleteColumn(MathNode table, int column) {
		return true;
	}

	/** Converts a cell that is not a formula into a table cell. */
	public static MathNode convertCell(MathNode cell, char mode) {
		// The item becomes a text cell, as several items do in convertTableCells.
		return LayoutBlock.toText(MathNode.toTextOrEmpty(cell, mode, false), "");
	}
}
