package app.command;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.StyleCodes;

/**
 * Editing jobs through CommandHandler as the menus and keys send them: cut/copy/paste (2.2, 2.3),
 * find/replace (2.5), zoom (3.5), link (3.7).
 */
class EditingJobsTest {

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

  private static String text(MathNode node) {
    return MathNode.toTrimmedString(node).trim();
  }

  /** A section holding one paragraph of text, as the search panel's fields hold it. */
  private static MathNode field(String text) {
    MathNode para = MathNode.parseParagraph(null, "<Eps8Par-1> \"" + text + "\" </Eps8Par-1>", false, true, "", null);
    return FormulaParser.build(LabelKeys.labelSection, LayoutBlock.defaultPage, new Cell(para), "");
  }

  /** Ctrl+A, Ctrl+C, End, Ctrl+V, then Ctrl+A, Ctrl+X and Alt+V (paste without formatting). */
  @Test
  void copyPasteCutAndPlainPasteGoThroughTheSystemClipboard() throws Exception {
    type("Hello world");
    assertTrue(send("selectall", "", "C"));
    assertTrue(send("copiercoller", "copier", "C"));
    assertEquals("Hello world", Toolkit.getDefaultToolkit().getSystemClipboard()
        .getData(DataFlavor.stringFlavor).toString().trim());

    send("mvt", "end", "");
    assertTrue(send("copiercoller", "coller", "C"));
    assertEquals(2, FormulaParser.getChildCount(block.current));
    assertEquals("Hello world", text(paragraph(1)));

    assertTrue(send("selectall", "", "C"));
    assertTrue(send("copiercoller", "couper", "C"));
    assertEquals(1, FormulaParser.getChildCount(block.current));
    assertEquals("", text(paragraph(0)));
    assertTrue(send("copiercoller", "coller_sansMEF", "A"));
    assertTrue(MathNode.toTrimmedString(block.current).contains("Hello world"));
  }

  /** The search panel's buttons: F: finds from the caret, R: replaces the found word, ALL: the rest. */
  @Test
  void findReplaceAndReplaceAll() {
    type("one two one");
    send("mvt", "home", ""); System.out.println("DBG " + block.current + " " + FormulaParser.getArgAt(FormulaParser.getArgAt(paragraph(0), 0),0).getText());
    Cell fields = new Cell(field("one"), field("six"), null);
    assertTrue(new CommandHandler(block, "rechercher", "F:", "", 0, 0, false, fields).processCommand());
    assertEquals("(0 0)", block.getSelectionParent().toString());
    assertTrue(new CommandHandler(block, "rechercher", "F:", "", 0, 0, false, fields).processCommand());
    assertEquals("(0 4)", block.getSelectionParent().toString());
    assertTrue(new CommandHandler(block, "rechercher", "R:", "", 0, 0, false, fields).processCommand());
    assertEquals("one two six", text(paragraph(0)));

    send("mvt", "home", "");
    assertTrue(new CommandHandler(block, "rechercher", "ALL:", "", 0, 0, false, fields).processCommand());
    assertEquals("six two six", text(paragraph(0)));
    CommandHandler again = new CommandHandler(block, "rechercher", "F:", "", 0, 0, false, fields);
    again.processCommand();
    assertEquals("echec_recherche", again.busy);
  }

  /** Zoom menu items send a line height; the toolbar's + and - step through the zoom levels. */
  @Test
  void zoomSetsAndStepsTheLineHeight() {
    assertTrue(send("changezoom", StyleCodes.snapToStep(11) + "", ""));
    assertEquals(115, block.lineHeight);
    assertTrue(send("changezoom", "+", ""));
    assertEquals(195, block.lineHeight);
    assertTrue(send("changezoom", "-", ""));
    assertEquals(115, block.lineHeight);
  }

  /** Link › inserer_lien puts a link formula holding "http:" at the caret. */
  @Test
  void insertLinkPutsALinkAtTheCaret() {
    type("See ");
    assertTrue(send("insere", "{linkxx {mText \"http:\"}}", ""));
    MathNode link = FormulaParser.getArgAt(paragraph(0), Cell.secondInt(block.fallback));
    assertEquals("linkxx", link.getLeft().toString());
    assertTrue(MathNode.toTrimmedString(link).contains("http:"));
  }
}
