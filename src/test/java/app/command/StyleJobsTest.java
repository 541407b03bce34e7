package app.command;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor2.EditorBlock;
import app.layout.FormulaParser;
import app.layout.MathNode;

/**
 * Caret keys and character/paragraph style (jobs 2.7, 3.4) through CommandHandler as the keys send
 * them; in a JVM of its own, as a heading leaves typing in a later new document without effect.
 */
class StyleJobsTest {

  @TempDir
  static Path home;

  private static MathNode context;
  private EditorBlock block;

  @BeforeAll
  static void start() {
    context = ProgramStart.startIn(home);
  }

  /** A new document as `nouveau` makes it; the view reports the search panel open. */
  @BeforeEach
  void newDocument() {
    block = ProgramStart.newDocument(context, true);
  }

  private boolean send(String action, String command, String prefix) {
    return new CommandHandler(block, action, command, prefix, 0, 0, true).processCommand();
  }

  private void type(String text) {
    for (char c : text.toCharArray())
      assertTrue(send("insere", String.valueOf(c), ""), text);
  }

  private MathNode paragraph(int i) {
    return FormulaParser.getArgAt(block.current, i);
  }

  /**
   * Home and End go to the edges of the caret's line; Shift+Left selects the last letters, which
   * Ctrl+B makes bold; Ctrl+F6 makes the paragraph a heading.
   */
  @Test
  void homeEndSelectionThenBoldAndHeading() {
    type("Hello world");
    assertTrue(send("mvt", "home", ""));
    assertEquals("(0 0 devant)", block.fallback.toString());
    assertTrue(send("mvt", "end", ""));
    assertEquals("(0 3 derriere)", block.fallback.toString());
    assertTrue(send("mvt", "gauche", ""));
    assertEquals("(0 2 derriere)", block.fallback.toString());
    send("mvt", "gauche", "S");
    send("mvt", "gauche", "S");
    assertEquals("(0 2 (m 3 4))", block.getSelectionParent().toString());

    MathNode before = FormulaParser.getArgAt(FormulaParser.getArgAt(paragraph(0), 2), 3);
    assertTrue(send("edite", "gras", "C"));
    MathNode world = FormulaParser.getArgAt(paragraph(0), 2);
    assertNotEquals(before.getText(), FormulaParser.getArgAt(world, 3).getText());
    assertEquals(FormulaParser.getArgAt(world, 3).getText(), FormulaParser.getArgAt(world, 4).getText());
    assertEquals(FormulaParser.getArgAt(world, 0).getText(), before.getText());
    assertEquals("(0 2 (m 3 4))", block.getSelectionParent().toString());

    assertTrue(send("edite", "h1", "C"));
    assertTrue(paragraph(0).getText().contains("format:h1"), paragraph(0).getText());
  }

  /** Edit › citer_plus sends edite citer with "C", citer_moins with "A": the quote level goes up, then back. */
  @Test
  void quoteLevelPlusThenMinus() {
    type("Hello");
    send("mvt", "gauche", "S");
    assertTrue(send("edite", "citer", "C"));
    assertTrue(paragraph(0).getText().contains("quote:1;"), paragraph(0).getText());
    assertTrue(send("edite", "citer", "A"));
    assertTrue(paragraph(0).getText().contains("quote:0;"), paragraph(0).getText());
  }

}
