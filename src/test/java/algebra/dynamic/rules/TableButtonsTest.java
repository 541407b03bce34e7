package algebra.dynamic.rules;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.StyleAttrs;
import app.layout.TreeCursorEdit;

/** Value tables: the Table menu's new table, filled in by the table's "compute all" button. */
class TableButtonsTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The x^2 table over -2...2 computed by "compute all"; the caret in its first value cell. */
  private static EditorBlock squaresTable() throws Exception {
    send("nouveau", "onglet", "");
    // Table > value table, x vertical: the example x^2-8 at x=2 comes computed
    menu("fonction", "TableABoutons_new:11");
    EditorBlock block = block();
    // the caret before the first value cell: paragraph 1, formula 0, row 1, cell 0
    MathNode here = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(1),
        CachedNumber.intern(0), LabelKeys.labelBefore);
    MathNode path = ExprOps.locate(block.current, here, LabelKeys.labelTableCalc);
    MathNode table = ExprOps.simplify(path, block.current);
    assertEquals("tableCalcul x x^2-8 2 -4", MathNode.toTrimmedString(table).replaceAll("\\s+", " ").trim());

    // the user writes x^2 and the range -2...2 in it, then presses the table's "compute all"
    MathNode header = FormulaParser.build(LabelKeys.labelMatrixLi, null,
        new Cell(MathNode.parseMathString("x"), MathNode.parseMathString("x^[2]")), "");
    MathNode range = FormulaParser.build(LabelKeys.labelMatrixLi, null,
        new Cell(MathNode.parseMathString("{ellipse -2 2}"), FormulaParser.placeholder("")), "");
    block.current = TreeCursorEdit.replaceBasic(block.current, path,
        FormulaParser.replaceChildren(table, new Cell(header, range)));
    block.fallback = here;
    send("TableABoutons", "TableABoutons_Calcul_tout:palette", "");
    return block;
  }

  private static MathNode table(EditorBlock block) {
    return ExprOps.simplify(ExprOps.locate(block.current, block.fallback, LabelKeys.labelTableCalc), block.current);
  }

  @Test
  void squaresOfMinusTwoToTwoFillTheTable() throws Exception {
    MathNode table = table(squaresTable());
    StringBuilder squares = new StringBuilder();
    for (int row = 1; row < FormulaParser.getChildCount(table); row++)
      squares.append(MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(table, row), 1)).trim()).append(';');
    assertEquals("4;1;0;1;4;", squares.toString().replace(" ", ""));
  }

  /** The palette's digits and colour buttons on the x^2 table: each edits the table's setting the shading reads. */
  @Test
  void digitsAndColourButtonsSetTheTable() throws Exception {
    EditorBlock block = squaresTable();
    run(block, "TableABoutons_ajuster_nb_chiffres:2:palette");
    assertEquals("2", MathNode.toTrimmedString(StyleAttrs.getCalDigitsFormat(table(block))));
    // the example's cyan-yellow-magenta set: every column the same colours, 3 colours, level 5
    assertNotNull(Cell.car(StyleAttrs.getCalColor(table(block))));
    run(block, "TableABoutons_couleur-plus:palette");
    assertEquals(6, StyleAttrs.getCalColorLevel(table(block)));
    run(block, "TableABoutons_couleur-moins:palette");
    run(block, "TableABoutons_couleur-moins:palette");
    assertEquals(4, StyleAttrs.getCalColorLevel(table(block)));
    // the positive colour, magenta, steps to the next one, blue, in every column's set
    run(block, "TableABoutons_couleur_perso_positifs:0:palette");
    assertEquals("(0 0 255)", MathNode.toParenString(Cell.nth(Cell.second(StyleAttrs.getCalColor(table(block))), 4)));
    // with three colours the zero colour covers both sides of zero; with five they part
    run(block, "TableABoutons_couleur_perso_zero_zero:0:palette");
    MathNode set = Cell.second(StyleAttrs.getCalColor(table(block)));
    assertEquals(MathNode.toParenString(Cell.third(set)), MathNode.toParenString(Cell.second(set)));
    run(block, "TableABoutons_parametres_nombres:0:palette");
    assertEquals(5, StyleAttrs.getCalColorNumber(table(block)));
    run(block, "TableABoutons_couleur_perso_zero_zero:0:palette");
    set = Cell.second(StyleAttrs.getCalColor(table(block)));
    assertNotEquals(MathNode.toParenString(Cell.third(set)), MathNode.toParenString(Cell.second(set)));
    // not the same colours any more: each column gets its own set and scale
    run(block, "TableABoutons_parametres_meme:0:palette");
    assertNull(Cell.car(StyleAttrs.getCalColor(table(block))));
    run(block, "TableABoutons_parametres_meme:0:palette");
    assertNotNull(Cell.car(StyleAttrs.getCalColor(table(block))));
  }

  /** The example's rows stand one under the other; a function or value changed in it is recomputed by Return. */
  @Test
  void returnRecomputesAChangedFunctionAndValue() throws Exception {
    send("nouveau", "onglet", "");
    menu("fonction", "TableABoutons_new:11");
    MathNode rows = ExprOps.simplify(ExprOps.findFirst(block().current, LabelKeys.labelTableCalc, true),
        block().current).getSubscript();
    assertTrue(Cell.intAt(Cell.second(rows), 1) > Cell.intAt(Cell.car(rows), 1));
    // behind x^2-8: three Backspaces leave x^2; then behind the 2: Backspace, 3
    block().fallback = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(0),
        CachedNumber.intern(1), LabelKeys.labelBehind);
    for (int i = 0; i < 3; i++)
      key(KeyEvent.VK_BACK_SPACE, 0);
    type("\n");
    assertEquals("tableCalcul x x^2 2 4", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
    block().fallback = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(1),
        CachedNumber.intern(0), LabelKeys.labelBehind);
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("3\n");
    assertEquals("tableCalcul x x^2 3 9", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
  }

  /** Tableau › Ajouter ligne après, then x^2 as the function and Return: the new row, with no x, stays empty; 3 in it gives 3 9. */
  @Test
  void aRowWithNoValueStaysEmpty() throws Exception {
    send("nouveau", "onglet", "");
    menu("fonction", "TableABoutons_new:11");
    behind(1, 0);
    send("insere", "\n", "C");
    behind(0, 1);
    for (int i = 0; i < 3; i++)
      key(KeyEvent.VK_BACK_SPACE, 0);
    type("\n");
    assertEquals("tableCalcul x x^2 2 4", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
    behind(2, 0);
    type("3\n");
    assertEquals("tableCalcul x x^2 2 4 3 9", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
  }

  /** A minus typed first in the x cell is the sign of the first term: -2+1 is (-2)+1, and x^2-8 at x = -1 is -7. */
  @Test
  void typedNegativeValueIsComputed() throws Exception {
    send("nouveau", "onglet", "");
    menu("fonction", "TableABoutons_new:11");
    // behind the 2: Backspace, -2+1
    block().fallback = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(1),
        CachedNumber.intern(0), LabelKeys.labelBehind);
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("-2+1\n");
    assertEquals("tableCalcul x x^2-8 -2+1 -7", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
  }

  /**
   * The (x, y) table: each cell is the corner function at its column's x and its row's y, shaded; a range
   * (palette a … b) gives a column per value.
   */
  @Test
  void xyTableIsComputed() throws Exception {
    send("nouveau", "onglet", "");
    menu("fonction", "TableABoutons_new:20");
    // the example x^2+3y at x = 2, y = 3; behind x^2+3y: Left, Left, two Deletes, y^2; behind the 2:
    // Backspace, 1; behind the 3: Backspace, 2, Return
    behind(0, 0);
    assertEquals("tableCalcul x^2+3y 2 3 13", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
    key(KeyEvent.VK_LEFT, 0);
    key(KeyEvent.VK_LEFT, 0);
    key(KeyEvent.VK_DELETE, 0);
    key(KeyEvent.VK_DELETE, 0);
    type("y^2");
    key(KeyEvent.VK_RIGHT, 0);
    behind(0, 1);
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("1");
    behind(1, 0);
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("2\n");
    assertEquals("tableCalcul x^2+y^2 1 2 5", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
    assertNotNull(MathNode.getAttributeNode(FormulaParser.getArgAt(FormulaParser.getArgAt(table(block()), 1), 1),
        LabelKeys.labelBackgroundColor));
    // behind the 1: Backspace, a … b, 1 in a, 3 in b, Return
    behind(0, 1);
    key(KeyEvent.VK_BACK_SPACE, 0);
    press("xellix");
    type("1");
    block().fallback = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(0),
        CachedNumber.intern(1), CachedNumber.intern(1), LabelKeys.labelBefore);
    type("3\n");
    behind(0, 0);
    assertEquals("tableCalcul x^2+y^2 1 2 3 2 5 8 13", MathNode.toTrimmedString(table(block())).replaceAll("\\s+", " ").trim());
  }

  // The caret behind a cell of the table in paragraph 1.
  private static void behind(int row, int cell) {
    block().fallback = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(row),
        CachedNumber.intern(cell), LabelKeys.labelBehind);
  }

  private static void run(EditorBlock block, String command) throws Exception {
    send("TableABoutons", command, "");
  }
}
