package app.editor.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor.Startup;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.MathNode;

/** Tables (job 3.6): the Table menu's insert, add row / column and delete row / column, through CommandHandler. */
class TableEditingTest {

  @TempDir
  Path home;

  private String[] saved;
  private EditorBlock block;

  @BeforeEach
  void newDocument() {
    saved = new String[] {System.getProperty("user.home"), System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")};
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    Startup.startUp();
    AppConfig.exportDir = "";
    MathNode context = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(context);
    Startup.initWithContext(context);
    Startup.prepareFiles(context, "");
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": return self[0];
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
  }

  @AfterEach
  void restore() {
    System.setProperty("user.home", saved[0]);
    System.setProperty("user.dir", saved[1]);
    System.setProperty("java.io.tmpdir", saved[2]);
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
}
