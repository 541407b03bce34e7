package app.editor.actions;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.MathNode;
import app.ui.menu.CommandMenuItem;

/** Tables: the Tableau menu's insert, add row / column and delete row / column, in the program's window. */
class TableEditingTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** Fichier › Nouveau in a new tab, then Tableau › insert math table. */
  @BeforeEach
  void newDocumentWithATable() throws Exception {
    send("nouveau", "onglet", "");
    click("insere_tab_math");
    assertArrayEquals(new int[] {2, 2}, shape());
  }

  /** Clicks the Tableau menu item of that label key (the add/delete items share their command, not their key). */
  private static void click(String labelKey) throws Exception {
    Field label = CommandMenuItem.class.getDeclaredField("label");
    label.setAccessible(true);
    for (CommandMenuItem item : all(frame.getJMenuBar(), CommandMenuItem.class))
      if (labelKey.equals(label.get(item))) {
        // A click in the table first ends the choice mode the insertion left, as Escape does.
        key(KeyEvent.VK_ESCAPE, 0);
        onEventThread(item::doClick);
        return;
      }
    throw new AssertionError("no menu item " + labelKey);
  }

  private static int[] shape() {
    MathNode table = FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 0), 0);
    return new int[] {FormulaParser.getChildCount(table), FormulaParser.getChildCount(FormulaParser.getArgAt(table, 0))};
  }

  /** Add a row after, then a column right of the caret's cell. */
  @Test
  void insertedTableGainsARowAndAColumn() throws Exception {
    click("ajout_ligne_apres");
    assertArrayEquals(new int[] {3, 2}, shape());
    assertEquals(1, Cell.carInt(Cell.nthCell(block().fallback, 2)), "the caret goes to the new row");
    click("ajout_colo_droite");
    assertArrayEquals(new int[] {3, 3}, shape());
  }

  /** Supprimer ligne removes the caret's row, Supprimer colonne its column. */
  @Test
  void rowAndColumnAreDeleted() throws Exception {
    click("ajout_ligne_apres");
    click("ajout_colo_droite");
    assertArrayEquals(new int[] {3, 3}, shape());
    click("suppr_ligne");
    assertArrayEquals(new int[] {2, 3}, shape());
    click("suppr_colon");
    assertArrayEquals(new int[] {2, 2}, shape());
  }

  /** F8's text table: typing after Ajouter ligne après, then Ajouter colonne droite, fills the new cells. */
  @Test
  void textTableKeepsTheCaretInTheNewRowAndColumn() throws Exception {
    send("nouveau", "onglet", "");
    key(KeyEvent.VK_F8, 0);
    click("ajout_ligne_apres");
    type("X");
    click("ajout_colo_droite");
    type("Y");
    MathNode row = FormulaParser.getArgAt(FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 0), 0), 1);
    assertEquals("X", MathNode.toTrimmedString(FormulaParser.getArgAt(row, 0)));
    assertEquals("Y", MathNode.toTrimmedString(FormulaParser.getArgAt(row, 1)));
  }
}
