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
    EditorBlock doc = new EditorBlock(null, 800, 600, view, "principal", "document");
    doc.current = LayoutBlock.wrapDefault(MathNode.parseMathString(formula));
    // document > section > paragraph > formula
    MathNode path = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0));
    doc.selectedElement = Cell.cons(LabelKeys.labelExpression, path);
    return SolveurAlgebrique.resoudreExpression(doc, doc.current, doc.selectedElement, 1, 1, true, null, new String[1]);
  }

  @Test
  void likeTermsAddUpWithTheirExplainedStep() {
    MathNode steps = calculate("2x+3x");
    assertEquals(1, Cell.length(steps));
    MathNode step = Cell.car(steps);
    // 5x, no longer (2x+3x)/1 nor 5x/1
    assertEquals("* 5 x", MathNode.toTrimmedString(Cell.car(step)));
    assertEquals("addition_termes_semblables", MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
  }

  @Test
  void squareOfASumIsExpanded() {
    // a power with a plain exponent is not a one-sided limit point: it gets expanded
    MathNode steps = calculate("(x+1)^2");
    assertEquals(1, Cell.length(steps));
    MathNode step = Cell.car(steps);
    assertEquals("x^2+* 2 x+1", MathNode.toTrimmedString(Cell.car(step)));
    assertEquals("developpement_reduction", MathNode.toTrimmedString(Cell.nth(step, 3)).replace(" ", ""));
  }
}
