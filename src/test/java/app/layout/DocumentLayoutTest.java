package app.layout;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.render.ExpressionRenderer;

/** Layout and drawing: a document of two paragraphs, and the formulas of the main window. */
public class DocumentLayoutTest {

  @TempDir
  static Path home;


  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The formula drawn by the main window's renderer at (20, 100), zoom 65, on white. */
  public static BufferedImage draw(MathNode node) {
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    g.setColor(Color.BLACK);
    ExpressionRenderer.draw(g, node, 20, 100, 65, 400, 200);
    g.dispose();
    return image;
  }

  private static int ink(BufferedImage image, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int x = x0; x <= x1; x++)
      for (int y = y0; y <= y1; y++)
        if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
          n++;
    return n;
  }

  /** Typed in the program's document: a line of text, Enter, a line of text and a formula. */
  @Test
  void aDocumentStacksItsTwoParagraphsOneUnderTheOther() throws Exception {
    ProgramStart.type("Hello world\nSecond line ");
    ProgramStart.key(KeyEvent.VK_F2, 0);
    ProgramStart.type("(a+b)/2");
    MathNode doc = ProgramStart.block().current;
    MathNode placed = doc.getSubscript();
    MathNode first = Cell.third(Cell.car(placed));
    MathNode second = Cell.third(Cell.second(placed));
    assertSame(LabelKeys.labelParagraph, first.getLeft());
    assertSame(LabelKeys.labelParagraph, second.getLeft());
    // The second paragraph's top lies below the first one's bottom.
    assertTrue(Cell.secondInt(Cell.second(placed)) - second.getFlags() >= Cell.secondInt(Cell.car(placed)) + first.getDepth());
    BufferedImage image = draw(doc);
    int bottomOfFirst = 100 + Cell.secondInt(Cell.car(placed)) + first.getDepth();
    assertTrue(ink(image, 0, 0, 399, bottomOfFirst) > 0);
    assertTrue(ink(image, 0, bottomOfFirst + 1, 399, 199) > 0);
  }

  @Test
  void aTableStacksItsRowsAndSetsTheCellsOfARowSideBySide() {
    MathNode row1 = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(MathNode.parseMathString("a"), MathNode.parseMathString("b")), "");
    MathNode row2 = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(MathNode.parseMathString("c"), MathNode.parseMathString("d")), "");
    MathNode placed = FormulaParser.build(LabelKeys.labelTable, null, new Cell(row1, row2), "").getSubscript();
    assertEquals(Cell.carInt(Cell.car(placed)), Cell.carInt(Cell.second(placed)));
    assertTrue(Cell.secondInt(Cell.second(placed)) > Cell.secondInt(Cell.car(placed)));
    assertTrue(Cell.carInt(Cell.second(row1.getSubscript())) > Cell.carInt(Cell.car(row1.getSubscript())));
  }

  @Test
  void functionsFactorialsAndAbsoluteValuesPlaceTheirOperand() {
    MathNode x = MathNode.parseMathString("x");
    MathNode[] placed = new MathNode[3];
    MathNode[] ops = {LabelKeys.labelSine, LabelKeys.labelFactorial, LabelKeys.labelAbs};
    for (int i = 0; i < 3; i++) {
      MathNode f = FormulaParser.build(ops[i], null, new Cell(x), "");
      assertSame(x, Cell.third(Cell.car(f.getSubscript())), ops[i] + " places its operand");
      placed[i] = f;
    }
    // sin before its operand, the factorial sign after it, the bars on both sides
    assertTrue(Cell.carInt(Cell.car(placed[0].getSubscript())) > Cell.carInt(Cell.car(placed[0].getSecondaryChild())));
    assertTrue(Cell.carInt(Cell.car(placed[1].getSubscript())) < Cell.carInt(Cell.car(placed[1].getSecondaryChild())));
    assertSame(LabelKeys.labelAbs, Cell.third(Cell.second(placed[2].getSecondaryChild())));
  }

  @Test
  void formulasDrawABarARaisedExponentALoweredIndexAndARootSign() {
    // (a+b)/2: the numerator above the bar, the denominator below, the bar on the baseline.
    MathNode fraction = MathNode.parseMathString("(a+b)/2");
    assertTrue(fraction instanceof ScriptBox);
    MathNode placed = fraction.getSubscript();
    assertTrue(Cell.secondInt(Cell.car(placed)) < 0);
    assertTrue(Cell.secondInt(Cell.second(placed)) > 0);
    // The brackets around a+b place their content.
    assertNotNull(Cell.third(Cell.car(placed)).getSubscript());
    assertTrue(ink(draw(fraction), 20, 100, 399, 100) > 20);
    // Its brackets are placed as the opening and closing parenthesis and drawn left of a+b.
    MathNode brackets = Cell.third(Cell.car(placed));
    MathNode opening = Cell.car(brackets.getSecondaryChild());
    assertSame(LabelKeys.labelOpening, Cell.third(opening));
    assertSame(LabelKeys.labelClosing, Cell.third(Cell.second(brackets.getSecondaryChild())));
    int left = 20 + StyleCodes.scaleBy(65, Cell.carInt(Cell.car(placed)));
    int top = 100 + StyleCodes.scaleBy(65, Cell.secondInt(Cell.car(placed)) - brackets.getFlags());
    int bottom = 100 + StyleCodes.scaleBy(65, Cell.secondInt(Cell.car(placed)) + brackets.getDepth());
    assertTrue(ink(draw(fraction), left, top, left + StyleCodes.scaleBy(65, Cell.carInt(Cell.nth(opening, 3))), bottom) > 5);

    // x^2+y_1: the exponent raised, the index lowered.
    MathNode sum = MathNode.parseMathString("x^2+y_1");
    MathNode power = FormulaParser.getArgAt(sum, 0);
    MathNode index = FormulaParser.getArgAt(sum, 1);
    assertSame(LabelKeys.labelPower, power.getLeft());
    assertSame(LabelKeys.labelIndex, index.getLeft());
    assertTrue(Cell.secondInt(Cell.second(power.getSubscript())) < 0);
    assertTrue(Cell.secondInt(Cell.second(index.getSubscript())) > 0);

    // The root of x+1: its sign drawn left of its content, which it places.
    MathNode root = MathNode.parseMathString("{root x+1}");
    assertSame(LabelKeys.labelRoot, root.getLeft());
    MathNode content = Cell.car(root.getSubscript());
    assertNotNull(content);
    int contentX = 20 + StyleCodes.scaleBy(65, Cell.carInt(content));
    BufferedImage image = draw(root);
    assertTrue(ink(image, 20, 80, contentX - 1, 115) > 5);
    assertTrue(ink(image, contentX, 80, 399, 115) > 5);

    // Typed as text, √(x+1) and sqrt(x+1) read as a root, not as a product of letters.
    assertSame(LabelKeys.labelRoot, MathNode.parseMathString("√(x+1)").getLeft());
    assertSame(LabelKeys.labelRoot, MathNode.parseMathString("sqrt(x+1)").getLeft());
  }
}
