package algebra.dynamic.rules;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.TreeCursorEdit;

/** Value tables (job 4.5): the Table menu's new table, filled in by the table's "compute all" button. */
class TableButtonsTest {

  @TempDir
  static Path home;

  private static MathNode root;

  @BeforeAll
  static void startAsEditorFrame() {
    root = ProgramStart.startIn(home);
  }

  @Test
  void squaresOfMinusTwoToTwoFillTheTable() {
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return root;
            case "resolveNode": return self[0];
          }
          Class<?> r = m.getReturnType();
          if (r == boolean.class) return false;
          if (r == int.class) return 0;
          if (r == long.class) return 0L;
          if (r == double.class) return 0.0;
          return null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    EditorBlock block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
    // Table > value table, x vertical: the example x^2-8 at x=2 comes computed
    assertTrue(new CommandHandler(block, "fonction", "TableABoutons_new:11", "", 0, 0).processCommand());
    // the caret before the first value cell: paragraph 1, formula 0, row 1, cell 0
    MathNode here = new Cell(CachedNumber.intern(1), CachedNumber.intern(0), CachedNumber.intern(1),
        CachedNumber.intern(0), LabelKeys.labelBefore);
    MathNode path = ExprOps.locate(block.current, here, LabelKeys.labelTableCalc);
    MathNode table = ExprOps.simplify(path, block.current);
    assertEquals("tableCalcul x x^2-8 2 -4", MathNode.toTrimmedString(table));

    // the user writes x^2 and the range -2...2 in it, then presses the table's "compute all"
    MathNode header = FormulaParser.build(LabelKeys.labelMatrixLi, null,
        new Cell(MathNode.parseMathString("x"), MathNode.parseMathString("x^[2]")), "");
    MathNode range = FormulaParser.build(LabelKeys.labelMatrixLi, null,
        new Cell(MathNode.parseMathString("{ellipse -2 2}"), FormulaParser.placeholder("")), "");
    block.current = TreeCursorEdit.replaceBasic(block.current, path,
        FormulaParser.replaceChildren(table, new Cell(header, range)));
    block.fallback = here;
    assertTrue(new CommandHandler(block, "TableABoutons", "TableABoutons_Calcul_tout:palette", "", 0, 0).processCommand());
    table = ExprOps.simplify(ExprOps.locate(block.current, here, LabelKeys.labelTableCalc), block.current);
    StringBuilder squares = new StringBuilder();
    for (int row = 1; row < FormulaParser.getChildCount(table); row++)
      squares.append(MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(table, row), 1)).trim()).append(';');
    assertEquals("4;1;0;1;4;", squares.toString().replace(" ", ""));
  }
}
