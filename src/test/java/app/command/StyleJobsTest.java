package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.FormulaParser;
import app.layout.MathNode;

/**
 * Caret keys and character/paragraph style in the program's window; in a JVM of its own, as a
 * heading leaves typing in a later new document without effect.
 */
class StyleJobsTest {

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

  private static MathNode paragraph(int i) {
    return FormulaParser.getArgAt(block().current, i);
  }

  /**
   * Home and End go to the edges of the caret's line; Shift+Left selects the last letters, which Ctrl+B makes
   * bold; Ctrl+F6 makes the paragraph a heading.
   */
  @Test
  void homeEndSelectionThenBoldAndHeading() throws Exception {
    type("Hello world");
    key(KeyEvent.VK_HOME, 0);
    assertEquals("(0 0 0 devant)", block().fallback.toString());
    key(KeyEvent.VK_END, 0);
    assertEquals("(0 3 0 derriere)", block().fallback.toString());
    key(KeyEvent.VK_LEFT, 0);
    key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    assertEquals("(0 2 (m 3 4))", block().getSelectionParent().toString());

    MathNode before = FormulaParser.getArgAt(FormulaParser.getArgAt(paragraph(0), 2), 3);
    key(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK);
    MathNode world = FormulaParser.getArgAt(paragraph(0), 2);
    assertNotEquals(before.getText(), FormulaParser.getArgAt(world, 3).getText());
    assertEquals(FormulaParser.getArgAt(world, 3).getText(), FormulaParser.getArgAt(world, 4).getText());
    assertEquals(FormulaParser.getArgAt(world, 0).getText(), before.getText());

    key(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK);
    assertTrue(paragraph(0).getText().contains("format:h1"), paragraph(0).getText());
  }

  /** Ctrl+K (Édition › Citer plus) raises the quote level, Alt+K (Citer moins) takes it back. */
  @Test
  void quoteLevelPlusThenMinus() throws Exception {
    type("Hello");
    key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK);
    assertTrue(paragraph(0).getText().contains("quote:1;"), paragraph(0).getText());
    key(KeyEvent.VK_K, KeyEvent.ALT_DOWN_MASK);
    assertTrue(paragraph(0).getText().contains("quote:0;"), paragraph(0).getText());
  }
}
