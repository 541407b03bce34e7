/*
 * Reacts to the OK or Cancel click of a parameter table. On OK it first fills the shared
 * cadreTable from the "tableauCadre" entry of the current expression, then runs the stored OK
 * command. On Cancel it clears cadreTable and runs the stored cancel command.
 */
package app.command;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Symbol;

public class ParamTableAction {
	
	private static MathNode tableCache = null;
	private static MathNode tableCadreValue = null;
	private static String okText ="", okTitle="", cancelText = "";
	/**
	 * Shared with the command that runs afterwards; it stays null when no "tableauCadre" entry is
	 * found.
	 */
	public static MathNode cadreTable = null;

	private static void loadCadreTable(EditorBlock core) {
		cadreTable = null;
		MathNode bloc = ExprOps.findIndexOf(core.current, Symbol.of("tableauCadre"));
		if (bloc == null)
			return;
		MathNode beans = ExprOps.simplify(bloc, core.current);
		// Keeps the first child of the first child of the simplified entry.
		cadreTable = FormulaParser.getFirstChild(FormulaParser.getFirstChild(beans));
	}

	public static void onParamClick(EditorBlock edit, MathNode cadre, MathNode whichnam) {
		MathNode whichAction = Cell.car(whichnam);
		MathNode valeur = Cell.second(whichnam);
		if (whichAction == LabelKeys.labelOk) {
			// Loaded before the command runs, so that command can read cadreTable.
			loadCadreTable(edit);
			CommandHandler cmd = new CommandHandler(edit, okText, okTitle,"",0,0);
			cmd.processCommand();
		} else if (whichAction == LabelKeys.labelCancel) {
			ParamTableAction.cadreTable = null;
			CommandHandler cmd = new CommandHandler(edit, cancelText, "annuler","",0,0);
			cmd.processCommand();
		}
		
	}

}
