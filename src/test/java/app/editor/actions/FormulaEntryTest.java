package app.editor.actions;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.TextBox;

/** Formula entry in the program's window: typed keys, F2, the palettes' buttons. */
class FormulaEntryTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** Fichier › Nouveau in a new tab. */
  @BeforeEach
  void newDocument() throws Exception {
    send("nouveau", "onglet", "");
  }

  private static final int CTRL = KeyEvent.CTRL_DOWN_MASK;

  private static MathNode paragraph() {
    return FormulaParser.getArgAt(block().current, 0);
  }

  private static String text(MathNode node) {
    return MathNode.toTrimmedString(node).trim();
  }

  /** The formula typed after F2 in the document emptied by Ctrl+A, Delete. */
  private static MathNode typedFormula(String keys) throws Exception {
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_DELETE, 0);
    key(KeyEvent.VK_F2, 0);
    type(keys);
    return FormulaParser.getArgAt(paragraph(), 0);
  }

  /** Typed keys reach the document; Ctrl+Z undoes the last. */
  @Test
  void typedKeysReachTheDocumentAndCtrlZUndoesTheLast() throws Exception {
    type("Hi!");
    assertEquals("Hi!", text(paragraph()).replace(" ", ""));
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("Hi", text(paragraph()).replace(" ", ""));
  }

  /** Backspace takes a one-letter word with its blank, then every letter: the document ends empty and stays so. */
  @Test
  void backspaceTakesTheOneLetterWordThenEmptiesTheDocument() throws Exception {
    type("Hi y");
    key(KeyEvent.VK_BACK_SPACE, 0);
    assertEquals("Hi", text(paragraph()));
    for (int i = 0; i < 5; i++)
      key(KeyEvent.VK_BACK_SPACE, 0);
    assertEquals(1, FormulaParser.getChildCount(paragraph()));
    assertTrue(FormulaParser.getArgAt(paragraph(), 0) instanceof TextBox);
    assertEquals("", text(paragraph()));
    assertEquals("(0 0 0 devant)", block().fallback.toString());
  }

  /** Ctrl+A then Delete leave an empty document with the caret in it. */
  @Test
  void selectAllThenDeleteLeaveAnEmptyDocument() throws Exception {
    type("Hi!");
    key(KeyEvent.VK_A, CTRL);
    assertSame(LabelKeys.labelNothing, block().fallback);
    key(KeyEvent.VK_DELETE, 0);
    assertEquals(1, FormulaParser.getChildCount(paragraph()));
    assertEquals("", text(paragraph()));
    assertEquals("(0 0 0 devant)", block().fallback.toString());
  }

  /** F2 then x^2+1/2: a power whose exponent holds a fraction; F2 again goes back to text behind the formula. */
  @Test
  void f2OpensAFormulaWhereTypedMathBuildsAPowerAndAFraction() throws Exception {
    type("Hi ");
    key(KeyEvent.VK_F2, 0);
    type("x^2+1/2");
    int at = Cell.secondInt(block().fallback);
    MathNode formula = FormulaParser.getArgAt(paragraph(), at);
    assertSame(LabelKeys.labelPower, formula.getLeft());
    MathNode exponent = FormulaParser.getArgAt(formula, 1);
    assertSame(LabelKeys.labelPlus, exponent.getLeft());
    assertSame(LabelKeys.labelDivide, FormulaParser.getArgAt(exponent, 1).getLeft());

    key(KeyEvent.VK_F2, 0);
    assertSame(LabelKeys.labelBehind, Cell.lastElement(block().fallback));
    assertSame(LabelKeys.labelBlank, FormulaParser.getArgAt(paragraph(), at + 1).getLeft());
  }

  /**
   * The palette's fraction is inserted with empty slots and the caret in its numerator, where x+1 goes; Down, 2,
   * saved (the sum written as a block) and reopened, it is the same fraction.
   */
  @Test
  void paletteFractionTakesTheTypedSumInItsNumerator() throws Exception {
    press("fxrxaxc");
    type("x+1");
    MathNode fraction = FormulaParser.getArgAt(paragraph(), 0);
    assertSame(LabelKeys.labelDivide, fraction.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getArgAt(fraction, 0).getLeft());
    assertTrue(FormulaParser.isWrapper(FormulaParser.getArgAt(fraction, 1)));

    key(KeyEvent.VK_DOWN, 0);
    type("2");
    Path file = home.resolve("fraction.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    assertTrue(Files.readString(file, StandardCharsets.ISO_8859_1).contains("<math>[x+1]/2</math>"));
    send("readfile", file.toString(), "");
    fraction = ExprOps.simplify(Cell.car(ExprOps.findAll(block().current, LabelKeys.labelDivide, false)), block().current);
    assertSame(LabelKeys.labelPlus, FormulaParser.getArgAt(fraction, 0).getLeft());
    key(KeyEvent.VK_W, CTRL);
  }

  /**
   * Paragraph tools: Édition's chemistry presentation makes the words formulas with their numbers as indices,
   * Ctrl+F7 separates the paragraph at the caret, Alt+F7 cleans (one-space blanks, the emptied paragraph dropped).
   */
  @Test
  void paragraphToolsPresentSeparateAndClean() throws Exception {
    type("CO2  H2O");
    menu("insere", "presentationxxchimie");
    MathNode co2 = FormulaParser.getArgAt(paragraph(), 0);
    assertSame(LabelKeys.labelMultiply, co2.getLeft());
    assertSame(LabelKeys.labelIndex, FormulaParser.getArgAt(co2, 1).getLeft());
    // The caret stays behind H2O, now a formula.
    MathNode h2o = FormulaParser.getArgAt(paragraph(), Cell.secondInt(block().fallback));
    assertSame(LabelKeys.labelIndex, FormulaParser.getArgAt(h2o, 0).getLeft());

    key(KeyEvent.VK_F7, CTRL);
    assertEquals(2, FormulaParser.getChildCount(block().current));
    assertEquals("(1 0 0 devant)", block().fallback.toString());

    key(KeyEvent.VK_F7, KeyEvent.ALT_DOWN_MASK);
    assertEquals(1, FormulaParser.getChildCount(block().current));
    assertEquals(3, FormulaParser.getChildCount(paragraph()));
    assertEquals(1, FormulaParser.getChildCount(FormulaParser.getArgAt(paragraph(), 1)));
    assertEquals("(0 0 0 devant)", block().fallback.toString());
  }

  /**
   * Brackets typed as keys pair up: (a+b)/2 is a fraction over a bracket, 2(x+1) a product with a bracket
   * holding the sum; the .eplw text of the brackets reads back.
   */
  @Test
  void typedBracketsPair() throws Exception {
    key(KeyEvent.VK_F2, 0);
    type("(a+b)/2");
    key(KeyEvent.VK_F2, 0);
    type(" ");
    key(KeyEvent.VK_F2, 0);
    type("2(x+1)");
    MathNode frac = FormulaParser.getArgAt(paragraph(), 0);
    assertSame(LabelKeys.labelDivide, frac.getLeft());
    MathNode sum = FormulaParser.getArgAt(frac, 0);
    assertSame(LabelKeys.labelParenthesis, sum.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(sum).getLeft());
    MathNode product = FormulaParser.getArgAt(paragraph(), Cell.secondInt(block().fallback));
    assertSame(LabelKeys.labelMultiply, product.getLeft());
    MathNode bracket = FormulaParser.getArgAt(product, 1);
    assertSame(LabelKeys.labelParenthesis, bracket.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(bracket).getLeft());
    // The .eplw writer (mode F) and the document reader.
    String text = MathNode.toText(frac, 'F', false).trim();
    assertEquals("<math>(a+b)/2</math>", text);
    assertEquals(text, MathNode.toText(MathNode.parseBuffer(block(), new StringBuffer(text), true, "", null), 'F', false).trim());
    MathNode back = MathNode.parseBuffer(block(), new StringBuffer(MathNode.toText(product, 'F', false).trim()), true, "", null);
    assertSame(LabelKeys.labelParenthesis, FormulaParser.getArgAt(back, 1).getLeft());
  }

  /**
   * After a closed |..| typing goes on behind it; a factorial sign applies to the operand before it; a function
   * name typed inside a sum becomes the function of its bracket, and after its ) typing goes on behind the function;
   * a relation keeps its sign through the .eplw text.
   */
  @Test
  void typingGoesOnBehindAClosedBarAndAFactorialSignAppliesToTheOperandBeforeIt() throws Exception {
    MathNode sum = typedFormula("|x-1|+n!+1");
    assertSame(LabelKeys.labelPlus, sum.getLeft());
    assertEquals(3, FormulaParser.getChildCount(sum));
    assertSame(LabelKeys.labelAbs, FormulaParser.getArgAt(sum, 0).getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(FormulaParser.getArgAt(sum, 0)).getLeft());
    assertSame(LabelKeys.labelFactorial, FormulaParser.getArgAt(sum, 1).getLeft());
    assertSame(LabelKeys.labelSine, FormulaParser.getArgAt(typedFormula("x+sin(x)"), 1).getLeft());
    // The ) of a function's bracket leaves the caret behind the function: the relation takes the sine.
    assertSame(LabelKeys.labelSine, FormulaParser.getArgAt(typedFormula("sin(x)=1"), 0).getLeft());
    // abs( opens a |..| that its ) closes: +1 goes on behind it, as behind |x|.
    assertSame(LabelKeys.labelAbs, FormulaParser.getArgAt(typedFormula("abs(x)+1"), 0).getLeft());
    String less = MathNode.toText(typedFormula("a<b"), 'F', false).trim();
    assertSame(LabelKeys.labelLess, Cell.second(MathNode.parseBuffer(block(), new StringBuffer(less), true, "", null).getRight()), less);
  }

  /** A minus typed first in a product's empty slot is the sign of what follows: 2*-3 is 2(-3), which Ctrl+= gives as -6. */
  @Test
  void minusTypedInAProductsEmptySlotIsASign() throws Exception {
    typedFormula("2*-3");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, CTRL);
    assertEquals("-6", text(FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 1), 0)));
  }

  /**
   * A function name before '(' becomes the function of the bracket (sqrt(x+1), 2sin(x)); a backslash command (as
   * Alt+W inserts it) is read through the LaTeX converter; the .eplw text reads back the same.
   */
  @Test
  void typedFunctionsAndBackslashCommandsBecomeTheirOperators() throws Exception {
    MathNode root = typedFormula("sqrt(x+1)");
    assertSame(LabelKeys.labelRoot, root.getLeft());
    MathNode bracket = FormulaParser.getFirstChild(root);
    assertSame(LabelKeys.labelParenthesis, bracket.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(bracket).getLeft());
    String text = MathNode.toText(root, 'F', false).trim();
    assertEquals(text, MathNode.toText(MathNode.parseBuffer(block(), new StringBuffer(text), true, "", null), 'F', false).trim());

    MathNode product = typedFormula("2sin(x)");
    assertSame(LabelKeys.labelMultiply, product.getLeft());
    assertEquals(2, FormulaParser.getChildCount(product));
    assertSame(LabelKeys.labelSine, FormulaParser.getArgAt(product, 1).getLeft());

    typedFormula("");
    send("insere", "\\alpha", "");
    MathNode alpha = FormulaParser.getArgAt(paragraph(), 0);
    assertSame(LabelKeys.labelVar, alpha.getLeft());
    assertEquals("\u03b1", MathNode.toText(alpha, '0', false).trim());

    // A lone closing bracket is written as itself and reads back as one.
    MathNode closing = MathNode.parseStr(null, "x)", true, "");
    assertSame(LabelKeys.labelClosing, closing.getLeft());
    text = MathNode.toText(closing, 'F', false).trim();
    assertSame(LabelKeys.labelClosing, MathNode.parseBuffer(block(), new StringBuffer(text), true, "", null).getLeft());
  }
}
