package app.command;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/** The calculation jobs of the Calcul tab and menus, run as their triggers send them to CommandHandler. */
class CalculationJobsTest {

  @TempDir
  static Path home;

  private static MathNode context;
  private EditorBlock block;

  @BeforeAll
  static void start() {
    context = ProgramStart.startIn(home);
  }

  @BeforeEach
  void newDocument() {
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": case "getSelection": return self[0];
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
  }

  /** The formula as the document's only formula, selected whole (document > section > paragraph > formula). */
  private void select(String formula) {
    block.current = LayoutBlock.wrapDefault(MathNode.parseMathString(formula));
    MathNode path = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0));
    block.selectedElement = Cell.cons(LabelKeys.labelExpression, path);
  }

  /** The formula of a document's first paragraph. */
  private static String formulaOf(MathNode doc) {
    return MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(FormulaParser.getArgAt(doc, 0), 0), 0));
  }

  /**
   * Job 4.1, a Calcul tab button or Ctrl+= (`calculer N`) on the selected formula: the formatted
   * result is offered as the one candidate of the completion popup (the block's insertionPoint).
   */
  private String calculate(String formula, String button) {
    select(formula);
    block.insertionPoint = null;
    // openDocumentPanel hands the candidates to the popup and ends the command with false
    assertFalse(new CommandHandler(block, "calculer", button, "", 0, 0, true).processCommand());
    assertEquals(1, Cell.length(block.insertionPoint), formula + " " + button);
    return formulaOf(Cell.car(Cell.car(block.insertionPoint)));
  }

  @Test
  void calculButtonsGiveTheExactApproximateDecimalAndFractionForms() {
    assertEquals("1/ 2", calculate("1/3+1/6", "1"));
    assertEquals("1/ 2", calculate("1/3+1/6", "7"));
    assertEquals("1", calculate("(1+2)/3", "1"));
    assertEquals(". 1 4 1 4", calculate("sqrt(2)", "-1"));
    assertEquals(". 0 5", calculate("1/2", "-2"));
    assertEquals("1/ 2", calculate("{dec 0 5}", "-3"));
  }
}
