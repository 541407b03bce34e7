package app.editor.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.command.CommandHandler;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.TextBox;

/** Formula entry (jobs 3.1, 3.2): a new document as `nouveau` makes it, then keys as `insere` passes them. */
class FormulaEntryTest {

  @TempDir
  Path home;

  private EditorBlock block;

  @BeforeEach
  void newDocument() {
    block = ProgramStart.newDocument(ProgramStart.startIn(home));
  }

  /** The `insere` call of CommandHandler.process, its first result put back as the block's tree and cursor. */
  private void type(String command) {
    MathNode res = MathInserter.insertText(block, block.current, block.fallback, block.getSelectionParent(),
        command, false, false, false, false, 0);
    assertNotNull(res, command);
    if (!(Cell.car(res) instanceof Cell))
      res = new Cell(res);
    block.current = Cell.car(Cell.car(res));
    block.fallback = Cell.second(Cell.car(res));
  }

  @Test
  void typedTextThenTheMathSwitchOpensAFormulaAtTheCaret() {
    for (String key : new String[] {"H", "e", "l", "l", "o", " "})
      type(key);
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    MathNode word = FormulaParser.getArgAt(para, 0);
    assertTrue(word instanceof TextBox);
    assertEquals("Hello", MathNode.toTrimmedString(word).replace(" ", ""));
    assertEquals(0, Cell.carInt(block.fallback));

    type("math");
    int at = Cell.secondInt(block.fallback);
    para = FormulaParser.getArgAt(block.current, 0);
    assertTrue(FormulaParser.getArgAt(para, at) instanceof MathUtils);
    assertSame(LabelKeys.labelInside, Cell.lastElement(block.fallback));
    // "texte" leaves the formula for the blank behind it (the end of a formula is written (at derriere)).
    type("texte");
    assertSame(LabelKeys.labelBehind, Cell.lastElement(block.fallback));
    assertEquals(at + 1, Cell.secondInt(block.fallback));
    assertSame(LabelKeys.labelBlank, FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), at + 1).getLeft());
  }

  /** Keys as DocumentPanel sends them: `insere` through CommandHandler puts the new tree on the block; Ctrl+Z undoes. */
  @Test
  void typedKeysReachTheBlockAndCtrlZUndoesTheLast() {
    for (String key : new String[] {"H", "i", "!"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    MathNode word = FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), 0);
    assertEquals("Hi!", MathNode.toTrimmedString(word).replace(" ", ""));

    assertTrue(new CommandHandler(block, "undoredo", "undo_logique", "C", 0, 0).processCommand());
    word = FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), 0);
    assertEquals("Hi", MathNode.toTrimmedString(word).replace(" ", ""));
  }

  /** Backspace (`suppr backspace`) at the end of typed text takes the last letter, then the one-letter word. */
  @Test
  void backspaceTakesTheLastLetterThenTheOneLetterWord() {
    for (String key : new String[] {"H", "i", " ", "y", "o"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    assertTrue(new CommandHandler(block, "suppr", "backspace", "", 0, 0).processCommand());
    assertEquals("Hi y", MathNode.toTrimmedString(FormulaParser.getArgAt(block.current, 0)).trim());
    assertTrue(new CommandHandler(block, "suppr", "backspace", "", 0, 0).processCommand());
    assertEquals("Hi", MathNode.toTrimmedString(FormulaParser.getArgAt(block.current, 0)).trim());
  }

  /** F2 then x^2+1/2 as keys: the formula holds a power whose exponent holds a fraction; F2 goes back to text. */
  @Test
  void typedMathBuildsAPowerAndAFractionAndAPaletteFractionGoesAtTheCaret() {
    for (String key : new String[] {"H", "i", " ", "math-texte", "x", "^", "2", "+", "1", "/", "2"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    int at = Cell.secondInt(block.fallback);
    MathNode formula = FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), at);
    assertSame(LabelKeys.labelPower, formula.getLeft());
    MathNode exponent = FormulaParser.getArgAt(formula, 1);
    assertSame(LabelKeys.labelPlus, exponent.getLeft());
    assertSame(LabelKeys.labelDivide, FormulaParser.getArgAt(exponent, 1).getLeft());

    // F2 leaves the formula; the palette's fraction then opens a new formula behind it.
    assertTrue(new CommandHandler(block, "insere", "math-texte", "", 0, 0, true).processCommand());
    assertTrue(new CommandHandler(block, "insere", "fxrxaxc", "", 0, 0, true).processCommand());
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    int frac = Cell.secondInt(block.fallback);
    assertTrue(frac > at);
    assertSame(LabelKeys.labelDivide, FormulaParser.getArgAt(para, frac).getLeft());
    assertSame(formula.getLeft(), FormulaParser.getArgAt(para, at).getLeft());

    // The palette's root and 2x2 matrix, each after leaving the formula before it, open new formulas at the caret.
    for (String code : new String[] {"math-texte", "rxoxoxt2", "math-texte", "mxaxt"})
      assertTrue(new CommandHandler(block, "insere", code, "", 0, 0, true).processCommand(), code);
    para = FormulaParser.getArgAt(block.current, 0);
    int matrix = Cell.secondInt(block.fallback);
    assertTrue(matrix > frac + 1);
    MathNode root = FormulaParser.getArgAt(para, matrix - 2);
    assertSame(LabelKeys.labelRoot, root.getLeft());
    MathNode rows = FormulaParser.getArgAt(para, matrix);
    assertSame(LabelKeys.labelMatrix, rows.getLeft());
    assertEquals(2, FormulaParser.getChildCount(rows));
    assertEquals(2, FormulaParser.getChildCount(FormulaParser.getArgAt(rows, 1)));
  }

  /**
   * Paragraph tools as the Edit menu and keys send them: chemistry presentation makes the words formulas with
   * their numbers as indices, Ctrl+F7 separates the paragraph at the caret, Alt+F7 cleans (one-space blanks,
   * the emptied paragraph dropped).
   */
  @Test
  void paragraphToolsPresentSeparateAndClean() {
    for (String key : new String[] {"C", "O", "2", " ", " ", "H", "2", "O"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    assertTrue(new CommandHandler(block, "insere", "presentationxxchimie", "", 0, 0, true).processCommand());
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    MathNode co2 = FormulaParser.getArgAt(para, 0);
    assertSame(LabelKeys.labelMultiply, co2.getLeft());
    assertSame(LabelKeys.labelIndex, FormulaParser.getArgAt(co2, 1).getLeft());
    // The caret stays behind H2O, now a formula.
    MathNode h2o = FormulaParser.getArgAt(para, Cell.secondInt(block.fallback));
    assertSame(LabelKeys.labelIndex, FormulaParser.getArgAt(h2o, 0).getLeft());

    assertTrue(new CommandHandler(block, "insere", "separerxx", "C", 0, 0, true).processCommand());
    assertEquals(2, FormulaParser.getChildCount(block.current));
    assertEquals("(1 0 devant)", block.fallback.toString());

    assertTrue(new CommandHandler(block, "insere", "nettoyerxx", "A", 0, 0, true).processCommand());
    assertEquals(1, FormulaParser.getChildCount(block.current));
    para = FormulaParser.getArgAt(block.current, 0);
    assertEquals(3, FormulaParser.getChildCount(para));
    assertEquals(1, FormulaParser.getChildCount(FormulaParser.getArgAt(para, 1)));
    assertEquals("(0 0 devant)", block.fallback.toString());
  }

  /**
   * Keys as DocumentPanel sends them: Left (`mvt gauche`) puts the caret before the last letter, Alt+C
   * (`edite center`) centres the caret's paragraph, Ctrl+A (`selectall`) then Del (`suppr del`) leave
   * an empty document.
   */
  @Test
  void arrowsCentreSelectAllAndDeleteWorkOnTypedText() {
    for (String key : new String[] {"H", "i", "!"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    // mvt's result is not asserted: its display refresh (EditorBlock.ajusteAffichage) runs after the move.
    new CommandHandler(block, "mvt", "gauche", "", 0, 0).processCommand();
    assertEquals("(0 0 2 devant)", block.fallback.toString());

    assertTrue(new CommandHandler(block, "edite", "center", "A", 0, 0, true).processCommand());
    assertTrue(FormulaParser.getArgAt(block.current, 0).getText().contains("align:center"));

    assertTrue(new CommandHandler(block, "selectall", "", "C", 0, 0).processCommand());
    assertSame(LabelKeys.labelNothing, block.fallback);
    assertTrue(new CommandHandler(block, "suppr", "del", "", 0, 0).processCommand());
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    assertEquals(1, FormulaParser.getChildCount(para));
    assertEquals("", MathNode.toTrimmedString(FormulaParser.getArgAt(para, 0)).trim());
    assertEquals("(0 0 devant)", block.fallback.toString());
  }

  /**
   * Brackets typed as keys pair up: (a+b)/2 is a fraction over a bracket, 2(x+1) a product with a
   * bracket holding the sum; the .eplw text of the brackets reads back. Backspace on typed text goes on past the last word.
   */
  @Test
  void typedBracketsPairAndBackspaceGoesPastTheLastWord() {
    for (String key : new String[] {"H", "i", " ", "y", "o"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    // The third Backspace reaches deleteInterro with a one-element path (stripFirst gives labelError).
    for (int i = 0; i < 3; i++)
      assertTrue(new CommandHandler(block, "suppr", "backspace", "", 0, 0).processCommand(), "backspace " + i);
    assertEquals("Hi", MathNode.toTrimmedString(FormulaParser.getArgAt(block.current, 0)).trim());
    assertTrue(new CommandHandler(block, "selectall", "", "C", 0, 0).processCommand());
    assertTrue(new CommandHandler(block, "suppr", "del", "", 0, 0).processCommand());

    for (String key : new String[] {"math-texte", "(", "a", "+", "b", ")", "/", "2", "math-texte", " ",
        "math-texte", "2", "(", "x", "+", "1", ")"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    MathNode frac = FormulaParser.getArgAt(para, 0);
    assertSame(LabelKeys.labelDivide, frac.getLeft());
    MathNode sum = FormulaParser.getArgAt(frac, 0);
    assertSame(LabelKeys.labelParenthesis, sum.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(sum).getLeft());
    MathNode product = FormulaParser.getArgAt(para, Cell.secondInt(block.fallback));
    assertSame(LabelKeys.labelMultiply, product.getLeft());
    MathNode bracket = FormulaParser.getArgAt(product, 1);
    assertSame(LabelKeys.labelParenthesis, bracket.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(bracket).getLeft());
    // The .eplw writer (mode F) and the document reader.
    String text = MathNode.toText(frac, 'F', false).trim();
    assertEquals("<math>(a+b)/2</math>", text);
    assertEquals(text, MathNode.toText(MathNode.parseBuffer(block, new StringBuffer(text), true, "", null), 'F', false).trim());
    MathNode back = MathNode.parseBuffer(block, new StringBuffer(MathNode.toText(product, 'F', false).trim()), true, "", null);
    assertSame(LabelKeys.labelParenthesis, FormulaParser.getArgAt(back, 1).getLeft());
  }

  /** The formula typed as keys after F2, each in a new document; `insere` as DocumentPanel sends one key at a time. */
  private MathNode typedFormula(String... keys) {
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
    assertTrue(new CommandHandler(block, "insere", "math-texte", "", 0, 0, true).processCommand());
    for (String key : keys)
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    return FormulaParser.getArgAt(FormulaParser.getArgAt(block.current, 0), 0);
  }

  /**
   * Typed math beyond operators: a function name before '(' becomes the function of the bracket
   * (sqrt(x+1), 2sin(x)), '|' opens and closes |..|, a backslash command (as Alt+W inserts it) is
   * read through the LaTeX converter; each is written to .eplw text that reads back the same.
   */
  /**
   * After a closed |..| typing goes on behind it; a factorial sign applies to the operand before it; a function
   * name typed inside a sum becomes the function of its bracket.
   */
  @Test
  void typingGoesOnBehindAClosedBarAndAFactorialSignAppliesToTheOperandBeforeIt() {
    MathNode sum = typedFormula("|", "x", "-", "1", "|", "+", "n", "!", "+", "1");
    assertSame(LabelKeys.labelPlus, sum.getLeft());
    assertEquals(3, FormulaParser.getChildCount(sum));
    assertSame(LabelKeys.labelAbs, FormulaParser.getArgAt(sum, 0).getLeft());
    assertSame(LabelKeys.labelFactorial, FormulaParser.getArgAt(sum, 1).getLeft());
    assertSame(LabelKeys.labelSine, FormulaParser.getArgAt(typedFormula("x", "+", "s", "i", "n", "(", "x", ")"), 1).getLeft());
    // a relation keeps its sign through the .eplw text
    String less = MathNode.toText(typedFormula("a", "<", "b"), 'F', false).trim();
    assertSame(LabelKeys.labelLess, Cell.second(MathNode.parseBuffer(block, new StringBuffer(less), true, "", null).getRight()), less);
  }

  @Test
  void typedFunctionsBarsAndBackslashCommandsBecomeTheirOperators() {
    MathNode root = typedFormula("s", "q", "r", "t", "(", "x", "+", "1", ")");
    assertSame(LabelKeys.labelRoot, root.getLeft());
    MathNode bracket = FormulaParser.getFirstChild(root);
    assertSame(LabelKeys.labelParenthesis, bracket.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(bracket).getLeft());

    MathNode product = typedFormula("2", "s", "i", "n", "(", "x", ")");
    assertSame(LabelKeys.labelMultiply, product.getLeft());
    assertEquals(2, FormulaParser.getChildCount(product));
    assertSame(LabelKeys.labelSine, FormulaParser.getArgAt(product, 1).getLeft());

    MathNode sum = typedFormula("|", "x", "-", "1", "|", "+", "3");
    assertSame(LabelKeys.labelPlus, sum.getLeft());
    MathNode abs = FormulaParser.getFirstChild(sum);
    assertSame(LabelKeys.labelAbs, abs.getLeft());
    assertSame(LabelKeys.labelPlus, FormulaParser.getFirstChild(abs).getLeft());

    MathNode alpha = typedFormula("\\alpha");
    assertSame(LabelKeys.labelVar, alpha.getLeft());
    assertEquals("\u03b1", MathNode.toText(alpha, '0', false).trim());

    for (MathNode formula : new MathNode[] {root, sum}) {
      String text = MathNode.toText(formula, 'F', false).trim();
      assertEquals(text, MathNode.toText(MathNode.parseBuffer(block, new StringBuffer(text), true, "", null), 'F', false).trim());
    }
    // A lone closing bracket is written as itself and reads back as one.
    MathNode closing = MathNode.parseStr(null, "x)", true, "");
    assertSame(LabelKeys.labelClosing, closing.getLeft());
    String text = MathNode.toText(closing, 'F', false).trim();
    assertSame(LabelKeys.labelClosing, MathNode.parseBuffer(block, new StringBuffer(text), true, "", null).getLeft());
  }

  /** Backspace takes a one-letter word between blanks, then every letter: the document ends empty and stays so. */
  @Test
  void backspaceEmptiesTheDocument() {
    for (String key : new String[] {"H", "i", " ", "y"})
      assertTrue(new CommandHandler(block, "insere", key, "", 0, 0, true).processCommand(), key);
    for (int i = 0; i < 6; i++)
      new CommandHandler(block, "suppr", "backspace", "", 0, 0).processCommand();
    MathNode para = FormulaParser.getArgAt(block.current, 0);
    assertEquals(1, FormulaParser.getChildCount(para));
    assertTrue(FormulaParser.getArgAt(para, 0) instanceof TextBox);
    assertEquals("", MathNode.toTrimmedString(para).trim());
    assertEquals("(0 0 devant)", block.fallback.toString());
  }
}
