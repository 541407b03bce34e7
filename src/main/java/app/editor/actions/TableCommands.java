package app.editor.actions;

import app.editor2.EditorBlock;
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
		throw new UnsupportedOperationException("gap: TableCommands.applyTableCommand");
	}

	/** True when the row may be deleted from the table. */
	public static boolean canDeleteRow(MathNode table, int row) {
		throw new UnsupportedOperationException("gap: TableCommands.canDeleteRow");
	}

	/** True when the column may be deleted from the table. */
	public static boolean canDeleteColumn(MathNode table, int column) {
		throw new UnsupportedOperationException("gap: TableCommands.canDeleteColumn");
	}

	/** Converts a cell that is not a formula into a table cell. */
	public static MathNode convertCell(MathNode cell, char mode) {
		throw new UnsupportedOperationException("gap: TableCommands.convertCell");
	}
}
