package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;

import app.calc.Translator;
import app.editor.ProgramStart;
import app.gui.panel.CompletionPopup;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Symbol;
import app.ui.DocumentPanel;

/** The calculation jobs of the Calcul tab, Ctrl+= and Alt+click, in the program's window. */
class CalculationJobsTest {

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

  /** Fichier › Fermer, the document as it was last saved (no question): the program keeps at most ten documents. */
  @AfterEach
  void close() throws Exception {
    closeDocument();
  }

  /** F2, then the parts typed in math, the caret leaving a fraction or exponent between them. */
  private static void formula(String... parts) throws Exception {
    key(KeyEvent.VK_F2, 0);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) key(KeyEvent.VK_RIGHT, 0);
      type(parts[i]);
    }
  }

  /** The formulas of the document's paragraphs, one a line. */
  private static String document() {
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < FormulaParser.getChildCount(block().current); i++)
      lines.append(MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, i), 0)))
          .append('\n');
    return lines.toString().trim();
  }

  private static boolean popupShown() {
    return all(frame.getLayeredPane(), CompletionPopup.class).get(0).isVisible();
  }

  /** Shift+Home selects the formula typed; Ctrl+= keeps it and writes the result below it with the rule's name (Dupliquer en dessous). */
  @Test
  void calculationResultStandsInTheDocument() throws Exception {
    formula("1/2", "+1/3");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
    assertEquals("1/2+1/3\n5/6", document());
    assertTrue(MathNode.toTrimmedString(FormulaParser.getArgAt(block().current, 1)).contains(Translator.translate("calcul_num")));
    assertFalse(popupShown());
  }

  /** sin lim palette › min, 3;5, Ctrl+= gives 3; max, 3;5 gives 5. */
  @Test
  void paletteMinAndMaxAreComputed() throws Exception {
    for (String[] extremum : new String[][] {{"mxixn2", "min(3;5)\n3"}, {"mxaxx2", "max(3;5)\n5"}}) {
      send("nouveau", "onglet", "");
      key(KeyEvent.VK_F2, 0);
      press(extremum[0]);
      type("3;5");
      key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
      key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
      assertEquals(extremum[1], document());
      closeDocument();
    }
  }

  /** Typed sin(0), cos(0)+1, ln(1), log(100) (as the sin lim palette writes them), Ctrl+= gives 0, 2, 0, 2; typed x3 (x·3),
   *  5!, 12! (the factorial of 12) and 6:4 (a quotient), as the palettes write them, give 3x, 120, 479001600, 3/2. */
  @Test
  void typedFunctionsAreComputed() throws Exception {
    for (String[] function : new String[][] {{"sin(0)", "0"}, {"cos(0)+1", "2"}, {"ln(1)", "0"}, {"log(100)", "2"},
        {"x3", "3x"}, {"5!", "120"}, {"12!", "479001600"}, {"6:4", "3/2"}}) {
      send("nouveau", "onglet", "");
      formula(function[0]);
      key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
      key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
      assertEquals(function[0] + "\n" + function[1], document());
      closeDocument();
    }
  }

  /** The palettes' ×, :, |a|, n! and mod, their slots filled (Right between), Ctrl+= gives 6, 3/2, 3, 121 (5!+1), 2. */
  @Test
  void paletteOperatorsAreComputed() throws Exception {
    for (String[] operator : new String[][] {{"croixx", "2*3\n6", "2", "3"}, {"plusxx", "2+3\n5", "2", "3"}, {"x2xpxt", "6:4\n3/2", "6", "4"},
        {"axbxs", "|-3|\n3", "-3"}, {"fxaxcxt", "5!+1\n121", "5", "+1"}, {"mxoxd", "mod 17 5\n2", "17", "5"}}) {
      send("nouveau", "onglet", "");
      key(KeyEvent.VK_F2, 0);
      press(operator[0]);
      for (int i = 2; i < operator.length; i++) {
        if (i > 2) key(KeyEvent.VK_RIGHT, 0);
        type(operator[i]);
      }
      key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
      key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
      assertEquals(operator[1], document());
      closeDocument();
    }
  }

  /** The Génération palette's test proportionnels(a;b) typed, Ctrl+= answers it (vrai) below, whatever the order of the letters. */
  @Test
  void proportionalTestIsAnswered() throws Exception {
    formula("proportional(2xy+4;yx+2)");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
    assertEquals("proportional(2xy+4;yx+2)\nvrai", document());
  }

  /** In a formula 23, BackSpace, 4 gives 24 (the caret stays behind the 2). */
  @Test
  void backspaceInAFormulaKeepsTheCaret() throws Exception {
    formula("23");
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("4");
    assertEquals("24", document());
  }

  /** Dupliquer à côté keeps the formula and writes the result on the line after it. */
  @Test
  void duplicateSettingKeepsTheFormula() throws Exception {
    send("options", "dupliquer_calcul1", "");
    try {
      formula("1/2", "+1/3");
      key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
      key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
      assertEquals("1/2+1/3\n5/6", document());
    } finally {
      send("options", "dupliquer_calcul2", "");
      messages();
    }
  }

  /** Where the mouse resting on the view selects the operator named (its hover selection). */
  private static int[] operator(String name) throws Exception {
    for (int y = 2; y < 60; y += 3)
      for (int x = 2; x < 300; x += 2) {
        int[] at = {x, y};
        SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED,
            System.currentTimeMillis(), 0, at[0], at[1], 0, false, 0)));
        MathNode hover = block().selectedElement;
        if (hover instanceof Cell && Cell.car(hover) == LabelKeys.labelOperator
            && Cell.lastElement(hover).toString().equals(name))
          return at;
      }
    throw new AssertionError("no operator " + name);
  }

  /** Alt+click at the place given. */
  private static void altClick(int[] at) throws Exception {
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      onEventThread(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK, at[0], at[1], 1, false, MouseEvent.BUTTON1)));
  }

  /** Alt+click on an operator offers its steps (the like terms added, sign tables); Return takes the first. */
  @Test
  void altClickOnAnOperatorWritesItsStep() throws Exception {
    formula("2x+3x");
    altClick(operator("plus"));
    assertTrue(popupShown());
    type("\n");
    assertEquals("2x+3x\n5x", document());
  }

  /** Alt+click on x^2-4 factors it: each factor stands in its brackets, on screen and in the saved text. */
  @Test
  void factoredSumsKeepTheirBrackets() throws Exception {
    formula("x^2", "-4");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    altClick(new int[] {20, 20});
    assertEquals("x^2-4\n(x-2)(x+2)", document());
    assertEquals("<math>(x-2)(x+2)</math>",
        MathNode.toText(FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 1), 0), 'F', false).trim());
  }

  /** A prime typed behind a bracket applies to it, and Alt+click on it derives. */
  @Test
  void typedDerivativeOfABracketIsDerived() throws Exception {
    formula("(x^3", ")'");
    assertEquals("(x^3)'", document());
    altClick(operator("prime"));
    assertEquals("(x^3)'\n3x^2", document());
    assertTrue(MathNode.toTrimmedString(FormulaParser.getArgAt(block().current, 1)).contains("D\u00e9riv\u00e9e d'un mon\u00f4me"));
  }

  /** In French 2,5+1 is typed as a decimal plus one: Ctrl+= gives 3.5 in the plain text, drawn 3,5, and its saved text reads back. */
  @Test
  void typedDecimalIsComputedDrawnAndReadBack() throws Exception {
    formula("2,5+1");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
    assertEquals("2.5+1\n3.5", document());
    MathNode result = FormulaParser.getArgAt(FormulaParser.getArgAt(block().current, 1), 0);
    assertEquals(",", FormulaParser.middleDelimiter(result));
    assertEquals(LabelKeys.labelDec, MathNode.parseStr(null, MathNode.toText(result, 'F', false), true, "").getLeft());
  }

  /** With several steps the popup offers them: Right picks the second, Return writes it. */
  @Test
  void returnWritesTheStepChosenInThePopup() throws Exception {
    formula("x^2", "+2x+1");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    altClick(new int[] {20, 20});
    assertTrue(popupShown());
    assertEquals(2, Cell.length(block().insertionPoint));
    assertEquals("x^2+2x+1", document());
    key(KeyEvent.VK_RIGHT, 0);
    type("\n");
    assertFalse(popupShown());
    assertTrue(document().contains("\u0394=b^2-4ac"), document());
  }

  /** The middle of a placed cell (dx dy node). */
  private static int middle(MathNode placed) {
    return Cell.carInt(placed) + Cell.third(placed).getCount() / 2;
  }

  /**
   * The sign table and solutions step of x-2>0, chosen in the popup, stands in the document in rows and columns
   * (the 0 of the sign row under the 2 of the heading), followed by the solution set.
   */
  @Test
  void signTableStepIsDrawnInColumns() throws Exception {
    MathNode table = signTable("x-2>0");
    assertEquals("x -infinity  2  + infinity / x-2  - 0 +", MathNode.toTrimmedString(FormulaParser.getFirstChild(table))
        .trim() + " / " + MathNode.toTrimmedString(FormulaParser.getSecondChild(table)).trim());
    // the 2 of the heading and the 0 of the sign row stand in one column
    MathNode heading = FormulaParser.getFirstChild(table).getSubscript();
    MathNode signs = FormulaParser.getSecondChild(table).getSubscript();
    assertEquals(middle(Cell.nth(heading, 3)), middle(Cell.nth(signs, 3)), 2);
    assertEquals("]2;+ infinity[", MathNode.toTrimmedString(first("intervalOO")));
  }

  /** The document's first node of the operator. */
  private static MathNode first(String operator) {
    return ExprOps.simplify(ExprOps.findFirst(block().current, Symbol.ofEscaped(operator), true), block().current);
  }

  /**
   * Saved as .eplw and reopened: the sign table of x-2>0 keeps its +∞ and its solution ]2;+∞[; the ∀∈ℝ⇒
   * palette's [a;b] filled as [1;2]+1 stays an interval, its p∧q and p∨q stay ∧ and ∨.
   */
  @Test
  void signTableIntervalAndLogicSavedAsEplwReopen() throws Exception {
    signTable("x-2>0");
    for (String[] slots : new String[][] {{"ixtxvFF", "1", "2", "+1"}, {"lxaxnyd", "p", "q", ""}, {"lxoyrx", "p", "q", ""}}) {
      press(slots[0]);
      type(slots[1]);
      key(KeyEvent.VK_RIGHT, 0);
      type(slots[2]);
      key(KeyEvent.VK_RIGHT, 0);
      key(KeyEvent.VK_RIGHT, 0);
      type(slots[3] + "\n");
    }
    Path file = home.resolve("signs.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    send("readfile", file.toString(), "");
    assertEquals("x -infinity  2  + infinity", MathNode.toTrimmedString(FormulaParser.getFirstChild(first("table1"))).trim());
    String texts = "";
    for (String operator : new String[] {"intervalOO", "intervalFF", "etLogique", "ouLogique"})
      texts += MathNode.toTrimmedString(first(operator)) + " / ";
    assertEquals("]2;+ infinity[ / [1;2] / ∧ p q / ∨ p q / ", texts);
    closeDocument(); // the reopened copy; @AfterEach closes the first
  }

  /** The filled sign table of (x+1)(x-3)>0 lists the roots in their order: -1 before 3. */
  @Test
  void signTableListsTheRootsInOrder() throws Exception {
    MathNode table = signTable("(x+1)(x-3)>0");
    assertEquals("x -infinity  -1  3  + infinity", MathNode.toTrimmedString(FormulaParser.getFirstChild(table)).trim());
  }

  /** The popup's last step for x(x-2)(x-2)≤0, sign table and solutions: an interval and a lone root, ]-∞;0] ∪ {2}. */
  @Test
  void signTableSolutionsJoinAnIntervalAndALoneRoot() throws Exception {
    formula("x(x-2)(x-2)≤0");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    altClick(new int[] {20, 20});
    for (int i = 0; i < 3; i++)
      key(KeyEvent.VK_RIGHT, 0);
    type("\n");
    assertEquals("∪ ]-infinity;0] set 2", MathNode.toTrimmedString(first("union")));
  }

  /** Alt+click on 6 offers its factorisation 2*3 only, no 6*1. */
  @Test
  void factorPairsOfSixLeaveOutOne() throws Exception {
    formula("6");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    altClick(new int[] {8, 20});
    assertEquals(1, Cell.length(block().insertionPoint));
    assertEquals("2*3", MathNode.toTrimmedString(Cell.car(Cell.car(block().insertionPoint))).trim());
    key(KeyEvent.VK_ESCAPE, 0);
  }

  /** The inequation typed, selected, Alt+click, the popup's sign table step chosen: the table written. */
  private static MathNode signTable(String inequation) throws Exception {
    formula(inequation);
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    altClick(new int[] {20, 20});
    key(KeyEvent.VK_RIGHT, 0);
    key(KeyEvent.VK_RIGHT, 0);
    type("\n");
    return first("table1");
  }

  /** Aide › Exemples de développement et réduction: the roots' powers are reduced too (first level). */
  @Test
  void developmentExamplesReduceTheRootsPowers() throws Exception {
    menu("editer_params", "exemples-dev");
    MathNode table = null;
    for (Window w : Window.getWindows())
      for (DocumentPanel shown : all(w, DocumentPanel.class))
        if (shown.currentDocument != null && shown.currentDocument != block()
            && ExprOps.findFirst(shown.currentDocument.current, LabelKeys.labelTable, true) != LabelKeys.labelNothing) {
          table = ExprOps.simplify(ExprOps.findFirst(shown.currentDocument.current, LabelKeys.labelTable, true),
              shown.currentDocument.current);
          // the user closes the page and goes back to the document
          onEventThread(() -> w.setVisible(false));
          onEventThread(() -> { frame.toFront(); view.requestFocus(); });
        }
    int rows = FormulaParser.getChildCount(table);
    assertEquals("a", MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(table, rows - 2), 1)).trim());
    assertEquals("a^2+4a+4",
        MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(table, rows - 1), 1)).trim());
  }

  /**
   * Palette-tracer's red (`setColor red`) with the caret behind y=x^2 puts the curve's
   * colour square, its (2px) width and the menu button on the line; a click on the square
   * (Explorer.dispatchCommand, as MouseDispatch sends a button of the document) traces the line,
   * which this program hands to the writer site: declined, its address goes to the clipboard.
   */
  @Test
  void tracerPaletteAddsTheCurveButtonsAndTheirClickSendsTheLineToTheWriter() throws Exception {
    formula("y=x^2");
    send("setColor", "red", "");
    MathNode buttons = ExprOps.findAll(block().current, LabelKeys.labelUnaryButton, false);
    assertEquals(2, Cell.length(buttons));
    MathNode square = ExprOps.simplify(Cell.car(buttons), block().current);
    assertEquals("tracerBtn", Cell.carString(square.getRight()));
    assertEquals("red", Cell.secondString(square.getRight()));

    block().upCursor = Cell.append2(Cell.copy(Cell.car(buttons)), LabelKeys.labelUnaryButton);
    onEventThread(() -> Explorer.dispatchCommand(block(), LabelKeys.labelUnaryButton, square.getRight()));
    assertEquals(java.util.List.of(Translator.translate("tracer_navigateur"), Translator.translate("url_presse_papier")),
        messages());
    assertTrue(clipboard().matches("https://writer\\.example/writer\\.php\\?content=[-_A-Za-z0-9.]{40,}&lang=fr"),
        clipboard());
  }
}
