package algebra.dynamic.rules;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/**
 * The calculation job as a right click or the "calculer" command runs it: resoudreExpression on
 * the document's selected expression, giving the new form and its explained step.
 */
class SolveurAlgebriqueTest {

  @TempDir
  static Path home;

  private static MathNode root;

  @BeforeAll
  static void startAsEditorFrame() {
    root = ProgramStart.startIn(home);
  }

  /** The steps computed for the formula of a one-formula document, selected whole. */
  private static MathNode calculate(String formula) {
    return calculate(LayoutBlock.wrapDefault(MathNode.parseMathString(formula)));
  }

  /** The steps computed for a document's formula or the part of it at the given child indices. */
  private static MathNode calculate(MathNode document, int... inFormula) {
    EditorBlock doc = newDocument();
    doc.current = document;
    // document > section > paragraph > formula
    MathNode path = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0));
    for (int i : inFormula) path = Cell.append2(path, CachedNumber.intern(i));
    doc.selectedElement = Cell.cons(LabelKeys.labelExpression, path);
    return SolveurAlgebrique.resoudreExpression(doc, doc.current, doc.selectedElement, 1, 1, true, null, new String[1]);
  }

  private static EditorBlock newDocument() {
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (proxy, method, args) -> {
          if (method.getName().equals("getRoot")) return root;
          Class<?> type = method.getReturnType();
          if (type == boolean.class) return false;
          if (type == int.class) return 0;
          if (type == long.class) return 0L;
          if (type == double.class) return 0.0;
          return null;
        });
    return new EditorBlock(null, 800, 600, view, "principal", "document");
  }

  @Test
  void likeTermsAddUpWithTheirExplainedStep() {
    MathNode steps = calculate("2x+3x");
    assertEquals(1, Cell.length(steps));
    MathNode step = Cell.car(steps);
    // 5x, no longer (2x+3x)/1 nor 5x/1
    assertEquals("5x", MathNode.toTrimmedString(Cell.car(step)));
    assertEquals("addition_termes_semblables", MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
  }

  @Test
  void squareOfASumIsExpanded() {
    // a power with a plain exponent is not a one-sided limit point: it gets expanded
    MathNode steps = calculate("(x+1)^2");
    assertEquals(1, Cell.length(steps));
    MathNode step = Cell.car(steps);
    assertEquals("x^2+2x+1", MathNode.toTrimmedString(Cell.car(step)));
    assertEquals("developpement_reduction", MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
  }

  @Test
  void quadraticEquationSolvedStepByStep() {
    // x^2-4=0: the left side factors, the product is split, then each factor's equation is solved
    MathNode doc = LayoutBlock.wrapDefault(MathNode.parseMathString("x^2-4=0"));
    String[] expected = {"x-2x+2=0", "ou x-2=0 x+2=0", "ou x=2 x+2=0", "ou x=2 x=-2"};
    String[] rule = {"factorisation_a2_b2", "decompose_equation", "forme_resolue", "forme_resolue"};
    int[][] selected = {{0}, {}, {0}, {1}};
    for (int i = 0; i < expected.length; i++) {
      MathNode step = Cell.car(calculate(doc, selected[i]));
      doc = Cell.car(step);
      assertEquals(expected[i], MathNode.toTrimmedString(doc));
      assertEquals(rule[i], MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
    }
    // the whole solved disjunction selected: no failure on its evaluation
    MathNode solved = doc;
    assertDoesNotThrow(() -> calculate(solved));
  }

  @Test
  void negativeCoefficientsAndTheExplainedStepOfATakenCandidate() {
    // a negative coefficient is built as a number, not as its digits glued to the term
    assertEquals("-3x", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("2x-5x")))));
    assertEquals("x^2-4", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(x-2)(x+2)")))));
    // the candidate taken ("expliquer", as Return in the popup runs it) gives its explained step once
    MathNode tree = Cell.car(Cell.car(calculate("2x+3x")));
    EditorBlock doc = newDocument();
    doc.current = tree;
    MathNode step = Cell.car(StepGenerator.buildExplainedStep(doc, null, doc.expressionCourante,
        doc.choixEnAttente, null, null, false, false, false));
    assertSame(tree, Cell.car(step));
    assertEquals("addition_termes_semblables", MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
    assertNull(StepGenerator.buildExplainedStep(doc, null, null, null, null, null, false, false, false));
  }

  @Test
  void powerOfAPowerMultipliesTheExponents() {
    // (a^m)^n gives a^(m*n), not a^(m/n)
    assertEquals("8a^3b^6", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(2ab^2)^3")))));
    assertEquals("4x^4/9y^2", MathNode.toTrimmedString(Cell.car(Cell.car(calculate("(2x^2/(3y))^2")))));
  }
}
