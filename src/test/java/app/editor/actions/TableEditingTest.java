package app.editor.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.MathNode;

/** Tables (job 3.6): the Table menu's insert, add row / column and delete row / column, through CommandHandler. */
class TableEditingTest {

  @TempDir
  Path home;

  private EditorBlock block;

  @BeforeEach
  void newDocument() {
    block = ProgramStart.newDocument(ProgramStart.startIn(home));
  }

  private int[] shape() {
    MathNode table = FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), 0);
    return new int[] {FormulaParser.getChildCount(table), FormulaParser.getChildCount(FormulaParser.getArgAt(table, 0))};
  }

  /** Table > insert math table, then add a row after and a column right of the caret's cell (MainMenuBar's items). */
  @Test
  void insertedTableGainsARowAndAColumn() {
    assertTrue(new CommandHandler(block, "insere", "taxblex", "", 0, 0).processCommand());
    assertArrayEquals(new int[] {2, 2}, shape());
    // a click in the table ends the choice mode the insertion left (a return key in it asks for an explanation)
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "insere", "\n", "C", 0, 0, true).processCommand());
    assertArrayEquals(new int[] {3, 2}, shape());
    assertEquals(1, Cell.carInt(Cell.nthCell(block.fallback, 2)), "the caret goes to the new row");
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "insere", " ", "C", 0, 0, true).processCommand());
    assertArrayEquals(new int[] {3, 3}, shape());
  }

  /**
   * Table > delete (MainMenuBar's "suppr bs C") at the caret's cell removes its column; Backspace inside a cell of
   * column 0 removes its row.
   */
  @Test
  void columnAndRowAreDeleted() {
    assertTrue(new CommandHandler(block, "insere", "taxblex", "", 0, 0).processCommand());
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "insere", "\n", "C", 0, 0, true).processCommand());
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "insere", " ", "C", 0, 0, true).processCommand());
    assertArrayEquals(new int[] {3, 3}, shape());
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "suppr", "bs", "C", 0, 0).processCommand());
    assertArrayEquals(new int[] {3, 2}, shape());
    // the caret inside the cell at row 1, column 0
    block.fallback = Cell.setAt(Cell.copy(block.fallback), 3, CachedNumber.zero);
    AppConfig.applyChoiceFlags(false, null);
    assertTrue(new CommandHandler(block, "suppr", "bs", "", 0, 0).processCommand());
    assertArrayEquals(new int[] {2, 2}, shape());
  }
}
