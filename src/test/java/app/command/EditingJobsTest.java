package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.gui.panel.DocumentTab;
import app.gui.panel.SearchReplacePanel;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.StyleCodes;
import app.ui.DocumentPanel;
import app.ui.NavigationBar;
import app.ui.palette.KeypadButton;

/**
 * Editing jobs in the program's window, by its keys and commands: cut/copy/paste,
 * Backspace/Delete, Ctrl+End, Ctrl+S, tab click, find/replace, zoom, link.
 */
class EditingJobsTest {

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

  private static String text(MathNode node) {
    return MathNode.toTrimmedString(node).trim();
  }

  private static final int CTRL = KeyEvent.CTRL_DOWN_MASK;

  /** Ctrl+A, Ctrl+C, End, Ctrl+V, then Ctrl+A, Ctrl+X and Alt+V (paste without formatting). */
  @Test
  void copyPasteCutAndPlainPasteGoThroughTheSystemClipboard() throws Exception {
    type("Hello world");
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Hello world", clipboard().trim());

    key(KeyEvent.VK_END, 0);
    key(KeyEvent.VK_V, CTRL);
    assertEquals(2, FormulaParser.getChildCount(block().current));
    assertEquals("Hello world", text(paragraph(1)));

    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_X, CTRL);
    assertEquals(1, FormulaParser.getChildCount(block().current));
    assertEquals("", text(paragraph(0)));
    key(KeyEvent.VK_V, KeyEvent.ALT_DOWN_MASK);
    assertTrue(MathNode.toTrimmedString(block().current).contains("Hello world"));
  }

  /** The text typed into a field of the search panel. */
  private static void typeIn(DocumentPanel field, String text) throws Exception {
    for (char c : text.toCharArray())
      onEventThread(() -> field.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
  }

  /** Clicks the search panel's button of that label. */
  private static void click(SearchReplacePanel panel, String label) throws Exception {
    onEventThread(all(panel, KeypadButton.class).stream().filter(b -> label.equals(b.getText())).findFirst().get()::doClick);
  }

  /**
   * Ctrl+F shows the search panel inside the bar above the document; Compter counts "chat", Chercher selects the
   * next one from the caret, Remplacer replaces it, Tout remplacer the others.
   */
  @Test
  void findCountAndReplaceThroughTheSearchPanel() throws Exception {
    type("chat noir, chat blanc, le chat dort");
    key(KeyEvent.VK_F, CTRL);
    SearchReplacePanel panel = all(frame.getContentPane(), SearchReplacePanel.class).get(0);
    NavigationBar bar = all(frame.getContentPane(), NavigationBar.class).get(0);
    assertTrue(panel.isShowing());
    assertTrue(panel.getY() + panel.getHeight() <= bar.getHeight(), "the search panel is cut off");
    assertTrue(SwingUtilities.convertPoint(view, 0, 0, bar).y >= bar.getHeight(), "the document covers the panel");

    List<DocumentPanel> fields = all(panel, DocumentPanel.class);
    typeIn(fields.get(0), "chat");
    typeIn(fields.get(1), "chien");
    messages();
    click(panel, "Compter");
    assertEquals(List.of("3 occurrences"), messages());
    key(KeyEvent.VK_HOME, CTRL);
    click(panel, "Chercher");
    assertNotSame(LabelKeys.labelNothing, block().selectedElement);
    click(panel, "Remplacer");
    assertEquals("chien noir, chat blanc, le chat dort", text(paragraph(0)));
    click(panel, "Tout remplacer");
    assertEquals("chien noir, chien blanc, le chien dort", text(paragraph(0)));
  }

  /**
   * Backspace takes the letter before the caret, Delete the one after it; Backspace on the selected last word of a
   * line takes the word and leaves the caret there.
   */
  @Test
  void backspaceAndDeleteTakeOneLetter() throws Exception {
    type("abcdef");
    key(KeyEvent.VK_BACK_SPACE, 0);
    assertEquals("abcde", text(paragraph(0)));
    key(KeyEvent.VK_HOME, 0);
    key(KeyEvent.VK_DELETE, 0);
    assertEquals("bcde", text(paragraph(0)));
    key(KeyEvent.VK_END, 0);
    type("\none two three");
    for (int i = 0; i < 5; i++) key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_BACK_SPACE, 0);
    assertEquals("one two", text(paragraph(1)));
    type("X");
    assertEquals("one two X", text(paragraph(1)));
  }

  /** Ctrl+End after Ctrl+Home puts the caret back at the end of the document. */
  @Test
  void ctrlEndGoesToTheEnd() throws Exception {
    type("abc def");
    key(KeyEvent.VK_HOME, CTRL);
    key(KeyEvent.VK_END, CTRL);
    type("!");
    assertTrue(text(paragraph(0)).matches("abc def ?!"), text(paragraph(0)));
  }

  /** Ctrl+S on a document never saved opens the save dialog; the file chosen there is written. */
  @Test
  void ctrlSOnANewDocumentAsksWhereToSaveIt() throws Exception {
    type("Hello");
    SwingUtilities.invokeLater(() -> view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, CTRL, KeyEvent.VK_S,
        KeyEvent.CHAR_UNDEFINED)));
    List<JFileChooser> chooser = List.of();
    for (int i = 0; i < 100 && chooser.isEmpty(); i++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (w.isShowing() && chooser.isEmpty()) chooser = all(w, JFileChooser.class);
    }
    assertFalse(chooser.isEmpty(), "no save dialog");
    JFileChooser dialog = chooser.get(0);
    Path file = home.resolve("hello.eplw");
    onEventThread(() -> { dialog.setSelectedFile(file.toFile()); dialog.approveSelection(); });
    onEventThread(() -> { });
    assertTrue(Files.readString(file).contains("Hello"));
  }

  /** A click on another document's tab (on its name) makes that document the current one. */
  @Test
  void clickOnATabShowsItsDocument() throws Exception {
    type("second");
    String second = block().placeholder;
    DocumentTab first = all(frame.getContentPane(), DocumentTab.class).get(0);
    Point at = SwingUtilities.convertPoint(first, first.getWidth() / 2, first.getHeight() / 2, frame);
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
      onEventThread(() -> frame.dispatchEvent(new MouseEvent(frame, id, 0, id == MouseEvent.MOUSE_PRESSED
          ? MouseEvent.BUTTON1_DOWN_MASK : 0, at.x, at.y, 1, false, MouseEvent.BUTTON1)));
    assertNotEquals(second, block().placeholder);
  }

  /** Zoom menu items send a line height; the toolbar's + and - step through the zoom levels. */
  @Test
  void zoomSetsAndStepsTheLineHeight() throws Exception {
    send("changezoom", StyleCodes.snapToStep(11) + "", "");
    assertEquals(115, block().lineHeight);
    send("changezoom", "+", "");
    assertEquals(195, block().lineHeight);
    send("changezoom", "-", "");
    assertEquals(115, block().lineHeight);
  }

  /** Link › inserer_lien puts a link formula holding "http:" at the caret. */
  @Test
  void insertLinkPutsALinkAtTheCaret() throws Exception {
    type("See ");
    menu("insere", "{linkxx {mText \"http:\"}}");
    MathNode link = FormulaParser.getArgAt(paragraph(0), Cell.secondInt(block().fallback));
    assertEquals("boutonLien", link.getLeft().toString());
    assertTrue(MathNode.toTrimmedString(link).contains("http:"));
  }

  /** The style code of the first letter of the paragraph's word ("BP" for bold, "" for plain). */
  private static String code(MathNode paragraph, int word) {
    return FormulaParser.getFirstChild(FormulaParser.getArgAt(paragraph, word)).getText();
  }

  /**
   * A bold word copied alone pastes bold on a new line (Ctrl+V) or plain (Alt+V); the whole line pasted on a new line
   * keeps its bold word.
   */
  @Test
  void styledTextPastesWithOrWithoutItsBold() throws Exception {
    type("Hello world");
    for (int i = 0; i < 5; i++) key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_B, CTRL);
    key(KeyEvent.VK_C, CTRL);
    key(KeyEvent.VK_END, 0);
    type("\n");
    key(KeyEvent.VK_V, CTRL);
    assertEquals("world", text(paragraph(1)));
    assertEquals("BP", code(paragraph(1), 0));
    type("\n");
    key(KeyEvent.VK_V, KeyEvent.ALT_DOWN_MASK);
    assertEquals("world", text(paragraph(2)));
    assertEquals("", code(paragraph(2), 0));

    key(KeyEvent.VK_HOME, CTRL);
    key(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_C, CTRL);
    key(KeyEvent.VK_END, CTRL);
    type("\n");
    key(KeyEvent.VK_V, CTRL);
    assertEquals("Hello world", text(paragraph(3)));
    assertEquals("BP", code(paragraph(3), 2));
  }

  /** A mouse drag on the view from the line's start to the end of "two" selects "one two". */
  @Test
  void mouseDragSelectsTheDraggedWords() throws Exception {
    type("one two three four");
    int[] to = {0};
    onEventThread(() -> {
      for (int x = 0; x < 400; x++) {
        MouseDispatch.hitTest(block(), block().current, -block().offsetX, -block().offsetY, x, 10, "drag");
        if (Cell.secondInt(block().defaultCursor) == 2) to[0] = x;
      }
    });
    for (int x = 0; x <= to[0]; x += Math.max(1, to[0] / 8)) {
      int id = x == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED, at = x;
      onEventThread(() -> view.dispatchEvent(new MouseEvent(view, id, 0, MouseEvent.BUTTON1_DOWN_MASK, at, 10, 1, false,
          MouseEvent.BUTTON1)));
    }
    onEventThread(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, to[0], 10, 1, false,
        MouseEvent.BUTTON1)));
    key(KeyEvent.VK_C, CTRL);
    assertEquals("one two", clipboard().trim());
  }
}
