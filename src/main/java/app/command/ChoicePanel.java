/*
 * Keeps one choice panel in static state. show stores the calling block, the kind, the filter and
 * extra text, the ok and cancel command names and the item list, giving each item a leading
 * checkbox label, then redisplay renders everything into the "choix" block. Clicks come back
 * through onChoiceClicked. A box click flips the label inside the stored item and redraws. Ok
 * gathers the checked items into selection and runs the ok command, and cancel clears selection
 * and runs the cancel command. Because the state is static, show must run before any click, and a
 * later show replaces the earlier items.
 */
package app.command;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.text.Log;

public class ChoicePanel {
	
	static private EditorBlock application = null;
	static private MathNode kind = null;
	static private MathNode filter = null;
	static private MathNode extra = null;
	static private MathNode items = null;
	static private String okAction = "", okParam = "", cancelAction = "";
	/**
	 * Filled by collectSelected with the second element of each checked item, in list order; null
	 * when nothing is checked or after cancel.
	 */
	static public MathNode selection = null;
	
	public static void show(EditorBlock blocCourant, MathNode kindL, MathNode filterL, MathNode extraL, MathNode item, String okO, String okP, String cancelO) {
		application = blocCourant;
		kind = kindL;
		filter = filterL;
		extra = extraL;
		items = null;
		okAction = okO;
		okParam = okP;
		cancelAction = cancelO;
	
		// Builds items in input order. Each entry ends up as a list whose head is labelCheckbox or
		// labelCheckedBox, and that head is what later clicks rewrite.
		while (item != null) {
			MathNode currentItem = Cell.car(item);
			boolean isBox = false;
			if (currentItem instanceof Cell) {
				MathNode firstElem = Cell.car(currentItem);
				isBox = (firstElem == LabelKeys.labelCheckbox || firstElem == LabelKeys.labelCheckedBox);
			} else {
				// A bare atom is wrapped with the default-width parse of its trimmed text, so it
				// has the same list shape as the items that arrive as cells.
				currentItem = new Cell(currentItem, MathNode.parseDefaultWidth(application, MathNode.toTrimmedString(currentItem)));
			}
			// An item that already starts with a box label keeps its checked state; any other item
			// gets an unchecked box in front.
			if (isBox == false) {
				currentItem = Cell.cons(LabelKeys.labelCheckbox, currentItem);
			}
			items = Cell.append2(items, currentItem);
			item = Cell.cdr(item);
		}
		redisplay(blocCourant);
	}
	
	
	static private void redisplay(EditorBlock blocCourant) {
		MathNode ppItems = items;
		// The panel block is looked up by name and activated before its content is replaced.
		EditorBlock blocPanneau = blocCourant.context.findBlock("choix");
		blocCourant.context.activate(blocPanneau);
		try {
			int panelWidth = 800, rowHeight = 65, buttonWidth = 80;
			Cell panelDim = new Cell(panelWidth, rowHeight);
			Cell buttonDim = new Cell(buttonWidth, rowHeight);
			int maxCols = 0;
			MathNode contre = null;
			MathNode fullText = LayoutBlock.wrapTextParagraph(panelDim, "");
			if (filter != null) {
				fullText = LayoutBlock.wrapSection(StyleCodes.centerStyle(filter), fullText, panelDim, false);
			}
			if (extra != null) {
				fullText = LayoutBlock.wrapSection(StyleCodes.boldStyle(extra), fullText, panelDim, true);
				fullText = LayoutBlock.wrapSection(LayoutBlock.sectionMarker, fullText, panelDim, true);

			}
			while (ppItems != null) {
				MathNode index = (MathNode) Cell.car(ppItems);
				MathNode symCaseCoche;
				String symCaseCocheNum;
				// A checked item shows one glyph. An unchecked one shows a different glyph in
				// single-choice kind than in multi-choice kind.
				if (Cell.car(index) == LabelKeys.labelCheckedBox) {
					symCaseCoche = LabelKeys.labelCheckedBox;
					symCaseCocheNum = "\u2714";
				} else {
					symCaseCoche = LabelKeys.labelCheckbox;
					if (kind == CachedNumber.sharedNodeB) {
						symCaseCocheNum = "\u274d";
					} else {
						symCaseCocheNum = "\u2750";
					}
				}
				// The button's action cell carries the current box label and the item itself, so
				// onChoiceClicked can change that same item in place.
				MathNode sTex = LayoutBlock.textButton(symCaseCocheNum, new Cell(symCaseCoche, index, LabelKeys.labelWhiteButton, CachedNumber.sharedNodeA), "", 120, buttonDim);
				MathNode contNl = new Cell(sTex);
				MathNode elem = Cell.cdr(index);
				// Only columns whose left part is labelSection are kept in the row, after the
				// button.
				while (elem != null) {
					MathNode col = Cell.car(elem);
					if (col.getLeft() == LabelKeys.labelSection) {
						contNl = Cell.append2(contNl, col);
					}
					elem = Cell.cdr(elem);
				}
				// The count includes the button cell, so a row with two section columns counts 3.
				maxCols = Math.max(maxCols, Cell.length(contNl));
				// Rows are consed in reverse and put back in order by Cell.reverse when the table
				// is built.
				contre = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, contNl, ""), contre);
				ppItems = Cell.cdr(ppItems);
			}
			// With no items maxCols is 0, so the division is skipped. colW is only used when
			// maxCols >= 3.
			int colW = maxCols > 0 ? panelWidth / maxCols : panelWidth;
			// The first column is always 5 wide. With maxCols 4 the spec is "%col-width:(5 200 200
			// 200);". With fewer than 3 columns it is "%col-width:(5 700);", because 7*800/8 =
			// 700.
			StringBuffer colWidth = new StringBuffer("%col-width:(5");
			if (maxCols >= 3) {
				for (int l = 1; l < maxCols; l++) {
					colWidth.append(" " + colW);
				}
			} else {
				colWidth.append(" " + (7 * panelWidth / 8));
			}
			colWidth.append(");");
			MathNode table = FormulaParser.build(Symbol.of("tableau0"), null, Cell.reverse(contre), colWidth.toString());
			table = StyleCodes.applyZoomToRange(table, null, 0, 0, 85);
			table = FormulaParser.build(LabelKeys.labelParagraph, panelDim, new Cell(table, LayoutBlock.space), "");
			table = LayoutBlock.wrapSection(table, fullText, panelDim, true);
			table = LayoutBlock.wrapSection(LayoutBlock.parseDefaultWidth(panelDim, ""), table, panelDim, true);
			MathNode b1 = Negator.makeTextScript(" ok ", new Cell(LabelKeys.labelOk, null, LabelKeys.labelBlueButton), "", 100);
			contre = new Cell(b1, LayoutBlock.space);
			// The cancel button is shown only when a cancel command name was given.
			if (!cancelAction.equals("")) {
				b1 = Negator.makeTextScript(" " + Translator.translate("annuler") + " ", new Cell(LabelKeys.labelCancel, null, LabelKeys.labelGrayButton), "", 100);
				contre = Cell.appendPair(contre, b1, LayoutBlock.space);
			}
			contre = FormulaParser.build(LabelKeys.labelParagraph, panelDim, contre, "");
			contre = LayoutBlock.wrapSection(contre, table, panelDim, true);
			// Clearing history means the panel's earlier content can't be restored from the block;
			// the "afficherPanneau" command then shows it.
			blocPanneau.current = contre;
			blocPanneau.history = null;
			new CommandHandler(blocPanneau, "afficherPanneau", "", "", 0, 0).processCommand();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.logError("reAfficherChoix : " + ex.getMessage());
			CommandHandler.openPanel(blocPanneau);
		}
	}
	
	
	static private void collectSelected() {
		selection = null;
		MathNode it = items;
		while (it != null) {
			MathNode item = Cell.car(it);
			if (Cell.car(item) == LabelKeys.labelCheckedBox) {
				selection = Cell.append2(selection, Cell.second(item));
			}
			it = Cell.cdr(it);
		}
	}
	
	
	/**
	 * Unchecks every stored item in place; single-choice mode calls it before checking the clicked
	 * item.
	 */
	static private void resetChoices() {
		MathNode it = items;
		while (it != null) {
			Cell.setCar(Cell.car(it), LabelKeys.labelCheckbox);
			it = Cell.cdr(it);
		}
	}

	
	/**
	 * button is the action cell built by redisplay: its head is the label that was clicked and its
	 * second element is the stored item.
	 */
	static public void onChoiceClicked(EditorBlock blocCourant, MathNode editor, MathNode button) {
		MathNode n = Cell.car(button);
		button = Cell.second(button);
		CommandHandler exec = null;
		if (n == LabelKeys.labelCheckbox || n == LabelKeys.labelCheckedBox) {
			MathNode newLabel;
			if (n == LabelKeys.labelCheckbox) {
				// single-choice mode: only one box may stay checked
				if (kind == CachedNumber.sharedNodeB) {
					resetChoices();
				}
				newLabel = LabelKeys.labelCheckedBox;
			} else {
				newLabel = LabelKeys.labelCheckbox;
			}
			// This changes the head of the item inside items, so the redraw and a later
			// collectSelected both see the new state.
			Cell.setCar(button, newLabel);
			redisplay(blocCourant);
		} else {
			// Any other label does nothing. The ok and cancel commands run against the block given
			// to show, not the panel block.
			if (n == LabelKeys.labelOk) {
				collectSelected();
				exec = new CommandHandler(application, okAction, okParam, "", 0, 0);
			} else if (n == LabelKeys.labelCancel) {
				selection = null;
				// The cancel command always receives "annuler" as its parameter.
				exec = new CommandHandler(application, cancelAction, "annuler", "", 0, 0);
			}
			if (exec != null) {
				exec.processCommand();
			}
		}
	}

}
