package algebra.dynamic.rules;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Translator;
import app.editor.ProgramStart;
import app.gui.panel.CompletionPopup;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Symbol;

/**
 * The rules of the calculation job: resoudreExpression on the program's document with its
 * selected expression, giving the new form and its explained step.
 */
class SolveurAlgebriqueTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The steps computed for the formula of a one-formula document, selected whole. */
  private static MathNode calculate(String formula) throws Exception {
    return calculate(LayoutBlock.wrapDefault(MathNode.parseMathString(formula)));
  }

  /** The steps computed for a document's formula or the part of it at the given child indices. */
  private static MathNode calculate(MathNode document, int... inFormula) throws Exception {
    return solve(document, 1, 1, inFormula);
  }

  /** The steps of a one-formula document as `calculer N` asks them (method 3, step N). */
  private static MathNode calculer(String formula, int step) throws Exception {
    return solve(LayoutBlock.wrapDefault(MathNode.parseMathString(formula)), 3, step, new int[0]);
  }

  private static MathNode solve(MathNode document, int method, int step, int[] inFormula) throws Exception {
    MathNode[] steps = {null};
    onEventThread(() -> {
      block().current = document;
      // document > section > paragraph > formula
      MathNode path = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0));
      for (int i : inFormula) path = Cell.append2(path, CachedNumber.intern(i));
      block().selectedElement = Cell.cons(LabelKeys.labelExpression, path);
      steps[0] = SolveurAlgebrique.resoudreExpression(block(), document, block().selectedElement, method, step, true, null,
          new String[1]);
    });
    return steps[0];
  }

  @Test
  void approximateFormAndDivisionByZero() throws Exception {
    // Calcul approché (calculer -1): the decimal value; a division by zero gives the undefined expression
    MathNode approx = Cell.car(calculer("1/2+1/3", -1));
    assertEquals("0.833", MathNode.toTrimmedString(Cell.car(approx)));
    MathNode undefined = Cell.car(calculer("1/0", 7));
    assertEquals("undefined", MathNode.toTrimmedString(Cell.car(undefined)));
    assertEquals(Translator.translate("expression_indefinie").replace(" ", ""), MathNode.toTrimmedString(Cell.nth(undefined, 3)).replace(" ", ""));
  }

  @Test
  void squareOfASumIsExpanded() throws Exception {
    // a power with a plain exponent is not a one-sided limit point: it gets expanded
    MathNode step = Cell.car(calculate("(x+1)^2"));
    assertEquals("x^2+2x+1", MathNode.toTrimmedString(Cell.car(step)));
    assertEquals(Translator.translate("developpement_reduction").replace(" ", ""), MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
  }

  @Test
  void quadraticEquationSolvedStepByStep() throws Exception {
    // x^2-4=0: the left side factors (its factors in brackets), the product is split, then each factor's equation is solved
    MathNode doc = LayoutBlock.wrapDefault(MathNode.parseMathString("x^2-4=0"));
    String[] expected = {"(x-2)(x+2)=0", "or x-2=0 x+2=0", "or x=2 x+2=0", "or x=2 x=-2"};
    String[] rule = {"factorisation_a2_b2", "decompose_equation", "forme_resolue", "forme_resolue"};
    int[][] selected = {{0}, {}, {0}, {1}};
    for (int i = 0; i < expected.length; i++) {
      MathNode step = Cell.car(calculate(doc, selected[i]));
      doc = Cell.car(step);
      assertEquals(expected[i], MathNode.toTrimmedString(doc));
      assertEquals(Translator.translate(rule[i]).replace(" ", ""), MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
    }
    // the whole solved disjunction selected: no failure on its evaluation
    MathNode solved = doc;
    assertDoesNotThrow(() -> calculate(solved));
  }

  @Test
  void negativeCoefficientsAndProducts() throws Exception {
    // a negative coefficient is built as a number, not as its digits glued to the term
    assertEquals("-3x", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("2x-5x")))));
    assertEquals("x^2-4", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(x-2)(x+2)")))));
  }

  @Test
  void powerOfAPowerMultipliesTheExponents() throws Exception {
    // (a^m)^n gives a^(m*n), not a^(m/n)
    assertEquals("8a^3b^6", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(2ab^2)^3")))));
    assertEquals("4x^4/(9y^2)", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(2x^2/(3y))^2")))));
  }

  /** A function defined with the palette's f(x) before =2x+1: Alt+click on the definition offers its variation tables. */
  @Test
  void paletteFunctionDefinitionHasItsVariationTables() throws Exception {
    send("nouveau", "onglet", "");
    key(KeyEvent.VK_F2, 0);
    type("=2x+1");
    key(KeyEvent.VK_HOME, 0);
    press("fxqwx");
    type("x");
    MathNode formula = FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 0), 0);
    assertEquals("f(x)=2x+1", MathNode.toTrimmedString(formula));
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK);
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      onEventThread(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK, 20, 20, 1, false, MouseEvent.BUTTON1)));
    assertTrue(all(frame.getLayeredPane(), CompletionPopup.class).get(0).isVisible());
    key(KeyEvent.VK_RIGHT, 0);
    type("\n");
    MathNode table = ExprOps.simplify(ExprOps.findFirst(block().current, Symbol.ofEscaped("table1"), true),
        block().current);
    assertEquals("x -infinity  -1/2  + infinity", MathNode.toTrimmedString(FormulaParser.getFirstChild(table)).trim());
  }
}
