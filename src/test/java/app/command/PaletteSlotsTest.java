package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;

/** The palettes' buttons whose operand or script slot is drawn and takes the caret, and Tracer › animer-pour. */
class PaletteSlotsTest {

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

  @AfterEach
  void close() throws Exception {
    closeDocument();
  }

  /** In a fresh formula (F2), the palette button of the code, then the keys: VK codes as Integer, text as String. */
  private static MathNode fill(String code, Object... keys) throws Exception {
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    key(KeyEvent.VK_DELETE, 0);
    key(KeyEvent.VK_F2, 0);
    press(code);
    for (Object k : keys)
      if (k instanceof Integer) key((Integer) k, 0);
      else type((String) k);
    return FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
  }

  private static String source(MathNode node) {
    return MathNode.render(node, 'F', true).toString().replaceAll("\\s+", " ");
  }

  /** The operand is among the places the layout gives the node's children. */
  private static boolean drawn(MathNode node) {
    for (MathNode p = node.getSubscript(); p != null; p = Cell.cdr(p))
      if (Cell.car(p) != null && Cell.third(Cell.car(p)) == FormulaParser.getFirstChild(node)) return true;
    return false;
  }

  /** vecteur, ensemble à deux éléments, non and indice_exposant draw their operand, and what is typed lands in it: →AB, {a;b}, ¬p, a_i^n. */
  @Test
  void operandsAreDrawnAndTakeWhatIsTyped() throws Exception {
    MathNode vector = fill("vxexcxt", "AB");
    assertTrue(source(vector).contains("{vector AB}") && drawn(vector), source(vector));
    MathNode set = fill("sxext2", "a", KeyEvent.VK_RIGHT, "b");
    assertTrue(source(set).contains("{set a;b}") && drawn(set), source(set));
    MathNode not = fill("lnxoxt", "p");
    assertTrue(source(not).contains("p}") && drawn(not), source(not));
    MathNode scripts = fill("powxsubx", "a", KeyEvent.VK_UP, "n", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, "i");
    assertTrue(source(scripts).contains("{indiceExposant _[i] ^[n] a}") && drawn(scripts), source(scripts));
  }

  /** × ÷ √ ≤ › angle, ABC: the hat is placed over ABC, not beside it. */
  @Test
  void angleHatStandsOverItsLetters() throws Exception {
    MathNode angle = fill("axnxgxl", "ABC");
    MathNode hat = Cell.car(angle.getSecondaryChild()), abc = Cell.car(angle.getSubscript());
    assertSame(LabelKeys.labelAngle, Cell.third(hat));
    // Beside ABC, the hat was on ABC's baseline and ended before ABC began.
    assertTrue(Cell.secondInt(hat) < Cell.secondInt(abc) && Cell.carInt(hat) + Cell.carInt(Cell.nth(hat, 3)) > Cell.carInt(abc),
        hat + " ABC at " + Cell.carInt(abc));
  }

  /**
   * Shift+Home and, on the formula just filled, the approximate calculation (Calcul tab) or else Ctrl+=: the text of the
   * result written below it.
   */
  private static String result(boolean approximate) throws Exception {
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    if (approximate) send("calculer", "-1", "");
    else key(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK);
    return MathNode.toTrimmedString(FormulaParser.getFirstChild(FormulaParser.getArgAt(block().current, 1))).trim();
  }

  /**
   * The operand typed first, Up or Down reaches the index of racine_n (∛8 = 2), the base of log_n (log₂ 8 = 3),
   * the subscript of min with an index (past A's own) and the x→a of limite (Down to a, Left to x).
   */
  @Test
  void scriptSlotsTakeTheCaretAfterTheOperand() throws Exception {
    fill("rxoxoxtn", "8", KeyEvent.VK_UP, "3");
    assertEquals("2", result(true));
    fill("lxoxg_n", "8", KeyEvent.VK_DOWN, "2");
    assertEquals("3", result(true));
    MathNode min = fill("mxixn1", "A", KeyEvent.VK_DOWN, "i", KeyEvent.VK_DOWN, "i");
    assertTrue(source(min).contains("{min _[i] A_i}"), source(min));
    MathNode limit = fill("lxixm", "f", KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, "x", KeyEvent.VK_RIGHT, "a");
    assertTrue(source(limit).contains("_[x->a] f}"), source(limit));
  }

  /** The four matrix buttons: Right, Down and Left step from cell to cell, so 1, Right, 2, Down, 4, Left (past the 4), Left, 3 fill 1 2 / 3 4. */
  @Test
  void matrixCellsAreFilledWithTheArrowKeys() throws Exception {
    for (String code : new String[] {"mxaxt", "mxatParx", "mxxatAcco", "dextexr"}) {
      MathNode matrix = fill(code, "1", KeyEvent.VK_RIGHT, "2", KeyEvent.VK_DOWN, "4", KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, "3");
      assertTrue(source(matrix).contains("{matLi 1 2} {matLi 3 4}}"), source(matrix));
    }
  }

  /** Tracer › animer-pour in an empty line: its start and pause buttons are icons, and the caret follows y=ax, where +1 lands. */
  @Test
  void animateForKeepsTheCaretAndDrawsItsButtons() throws Exception {
    press("animerPour");
    assertFalse(source(block().current).contains("{start"), source(block().current));
    type("+1");
    assertTrue(source(block().current).contains("y=ax+1"), source(block().current));
  }

  /** Ctrl+= gives the cube root of 8 (racine_n) and log base 2 of 8 (log_n) their values 2 and 3, as Calcul approché does. */
  @Test
  void indexedRootAndLogBaseAreCalculated() throws Exception {
    fill("rxoxoxtn", "8", KeyEvent.VK_UP, "3");
    assertEquals("2", result(false));
    fill("lxoxg_n", "8", KeyEvent.VK_DOWN, "2");
    assertEquals("3", result(false));
  }

  /** × ÷ √ ≤ › cadre frames the selected x+1 (a tableCadre whose row is drawn in a box); cadre on the framed x+1 unframes it. */
  @Test
  void frameButtonFramesAndUnframesTheSelection() throws Exception {
    key(KeyEvent.VK_F2, 0);
    type("x+1");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    press("cadre");
    MathNode framed = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    assertTrue(source(framed).contains("{tableCadre {matLi x+1}}") && drawn(framed), source(framed));
    int rules = 0;
    for (MathNode p = framed.getSecondaryChild(); p != null; p = Cell.cdr(p))
      if (Cell.third(Cell.car(p)) == LabelKeys.labelHorizBar) rules++;
    assertEquals(2, rules, "the frame's top and bottom");
    press("cadre");
    assertTrue(source(block().current).contains("<math>x+1</math>"), source(block().current));
  }
}
