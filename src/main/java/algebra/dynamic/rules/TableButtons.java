package algebra.dynamic.rules;

import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * The value-table editor ("table with buttons"): its commands, buttons and cell evaluation.
 */
public class TableButtons {

	/** Command of the calculation of one table line; CommandHandler appends ":-1". */
	public static String commandCalculLine;

	/** Raw mode: the selection is not narrowed to the enclosing calculation table. */
	public static boolean modeBrut;

	/** Returns the pair (current, fallback) for a number token. */
	public static MathNode appendNumberToken(MathNode node, String token) {
		throw new UnsupportedOperationException("gap: TableButtons.appendNumberToken");
	}

	/** Handles the table editor buttons; true when the action was one of them. */
	public static boolean manageTableButtons(EditorBlock editor, String action) {
		throw new UnsupportedOperationException("gap: TableButtons.manageTableButtons");
	}

	/** The table with its cells expanded, for export. */
	public static MathNode expand(EditorBlock editor, MathNode table) {
		throw new UnsupportedOperationException("gap: TableButtons.expand");
	}

	/** The pair of header cells (or labelAll) of a calculation table. */
	public static MathNode buildTableHeader(MathNode table) {
		throw new UnsupportedOperationException("gap: TableButtons.buildTableHeader");
	}

	/** Evaluates the cells of a function table. */
	public static MathNode evaluateCellWithOptions(EditorBlock editor, MathNode table, boolean all, boolean flag) {
		throw new UnsupportedOperationException("gap: TableButtons.evaluateCellWithOptions");
	}

	/** A table setting, such as a colour set. */
	public static MathNode getSetting(String key, MathNode option) {
		throw new UnsupportedOperationException("gap: TableButtons.getSetting");
	}

	/** The "insere_mesures" command. */
	public static MathNode handleValueEntry(EditorBlock editor, String command) {
		throw new UnsupportedOperationException("gap: TableButtons.handleValueEntry");
	}

	/** The "TableABoutons" commands. */
	public static MathNode executeCommand(CommandHandler handler, String command, MathNode selection,
			MathNode extraSelection, MathNode treeNode) {
		throw new UnsupportedOperationException("gap: TableButtons.executeCommand");
	}
}
