package app.editor;

import static app.editor.ProgramStart.messages;
import static app.editor.ProgramStart.send;
import static app.editor.ProgramStart.type;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor2.EditorBlock;
import app.gui.panel.ExportPanel;
import app.gui.panel.LoginPanel;
import app.layout.Cell;
import app.layout.MathNode;
import app.ui.DocumentPanel;
import app.ui.menu.CommandMenuItem;

/** The main window as the program builds it, under Xvfb: its menu items and a click in the document. */
class EditorFrameTest {

  @TempDir static Path tmp;
  static Process server;
  static String home;
  static JFrame frame;

  @BeforeAll
  static void startServerAndWindow() throws Exception {
    // Read before ProgramStart.start so that stop can restore the property afterwards.
    home = System.getProperty("user.home");
    server = ProgramStart.startStandIn(tmp.resolve("stub"));
    ProgramStart.start(tmp);
    frame = ProgramStart.frame;
  }

  @AfterAll
  static void stop() throws Exception {
    // Every window, including leftover dialogs, is disposed on the event thread before the server
    // process is stopped.
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    server.destroy();
    server.waitFor();
    System.setProperty("user.home", home);
  }

  private static <T extends Component> List<T> all(Container c, Class<T> kind, List<T> found) {
    // A JMenu keeps its items in its popup, not in getComponents, so without getMenuComponents no
    // menu item would be found.
    for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
      if (kind.isInstance(child)) found.add(kind.cast(child));
      // The search goes on into matching components too, so nested matches are added in
      // depth-first order.
      if (child instanceof Container) all((Container) child, kind, found);
    }
    return found;
  }

  private static CommandMenuItem menuItem(String target) throws Exception {
    // The target field is private; setAccessible lets f.get read it for each menu item, and the
    // first item whose target equals the argument is returned.
    Field f = CommandMenuItem.class.getDeclaredField("target");
    f.setAccessible(true);
    for (CommandMenuItem item : all(frame.getJMenuBar(), CommandMenuItem.class, new ArrayList<>()))
      if (target.equals(f.get(item))) return item;
    throw new AssertionError("no menu item " + target);
  }

  /** Closes the message boxes left by the command; their texts. */
  private static List<String> closeDialogs() throws Exception {
    List<String> texts = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) { texts.add(w.toString()); w.dispose(); }
    });
    return texts;
  }

  @Test
  void webConnectionItemOpensTheLoginPanelForTheSite() throws Exception {
    LoginPanel panel = all(frame.getLayeredPane(), LoginPanel.class, new ArrayList<>()).get(0);
    assertFalse(panel.isVisible());
    CommandMenuItem item = menuItem("choix_connexion");
    // Later: a message box would block the event thread.
    SwingUtilities.invokeLater(item::doClick);
    // Polls up to 100 times at 100 ms, about ten seconds, and the assertions below fail if the
    // panel never appears.
    for (int i = 0; i < 100 && !panel.isVisible(); i++) Thread.sleep(100);
    assertEquals(List.of(), closeDialogs());
    assertTrue(panel.isVisible());
    assertTrue(panel.titleLabel.getText().endsWith("https://publishing.example/"));
    // Repainting the home document's context hides the login panel again, which the next assertion
    // checks.
    SwingUtilities.invokeAndWait(() -> EditorBlock.getHomeInstance().context.repaint());
    assertFalse(panel.isVisible());
  }

  @Test
  void newTabSwitchCloseAndRefreshOfDocuments() throws Exception {
    // The start (newDocument's resetTracer) leaves the HTML export panel hidden.
    assertFalse(all(frame.getLayeredPane(), ExportPanel.class, new ArrayList<>()).get(0).isVisible());
    DocumentPanel view = ProgramStart.view;
    EditorBlock first = view.currentDocument;
    send("nouveau", "onglet", "");
    EditorBlock second = view.currentDocument;
    send("nouveau", "onglet", "");
    EditorBlock third = view.currentDocument;
    assertNotSame(first, second);
    assertNotSame(second, third);
    // The tab of a document sends its number.
    send("document", "" + second.id, "");
    assertSame(second, view.currentDocument);
    send("fermer", "", "");
    assertSame(third, view.currentDocument);
    assertEquals(2, view.countOpenDocuments());
    send("document", "" + first.id, "");
    assertSame(first, view.currentDocument);
    // F5: the document is rebuilt and redrawn with the same content.
    String text = MathNode.toText(first.current, '0', false);
    MathNode before = first.current;
    send("rafraichir", "", "");
    assertNotSame(before, first.current);
    assertEquals(text, MathNode.toText(first.current, '0', false));
    assertSame(first, view.currentDocument);
    assertEquals(List.of(), messages());
  }

  @Test
  void pressInTheDocumentMovesTheCaret() throws Exception {
    DocumentPanel view = ProgramStart.view;
    EditorBlock block = view.currentDocument;
    type("Hello world");
    // The caret position after typing, compared as text with the caret after a press near the
    // top-left corner at (2, 2).
    MathNode atEnd = block.fallback;
    SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
    assertNotEquals(MathNode.toText(atEnd, '0', false), MathNode.toText(block.fallback, '0', false));
  }

  /** A click right of a short line's end puts the caret at that line's end, not on the longer line above. */
  @Test
  void clickPastTheEndOfAShortLineGoesToItsEnd() throws Exception {
    DocumentPanel view = ProgramStart.view;
    send("nouveau", "onglet", "");
    EditorBlock block = view.currentDocument;
    type("one two three four\nfive six seven");
    // The second line's layout y, minus the document's vertical offset, gives a panel coordinate
    // on that line, and x is 20 pixels from the right edge, past the end of "five six seven".
    int y = Cell.secondInt(Cell.second(block.current.getSubscript())) - block.offsetY;
    SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, view.getWidth() - 20, y, 1, false, MouseEvent.BUTTON1)));
    type("X");
    ProgramStart.key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
    ProgramStart.key(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
    // Select all and copy, with carriage returns removed, show whether the X landed at the end of
    // the second line.
    assertEquals("one two three four\nfive six seven X", ProgramStart.clipboard().trim().replace("\r", ""));
    // Closes the tab this test opened so that it does not stay open for the other tests.
    ProgramStart.closeDocument();
  }

  @Test
  void openItemShowsAChooserFilteredToTheDocumentTypes() throws Exception {
    CommandMenuItem item = menuItem("readfile");
    // invokeLater because the modal chooser blocks the event thread until it is closed; the loop
    // below polls up to ten seconds for a showing dialog that holds a JFileChooser.
    SwingUtilities.invokeLater(item::doClick);
    JFileChooser[] chooser = {null};
    for (int i = 0; i < 100 && chooser[0] == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          List<JFileChooser> found = all((JDialog) w, JFileChooser.class, new ArrayList<>());
          if (!found.isEmpty()) chooser[0] = found.get(0);
        }
    }
    assertNotNull(chooser[0]);
    FileFilter shown = chooser[0].getFileFilter();
    assertTrue(shown.accept(new java.io.File("cours.eplw")));
    assertFalse(shown.accept(new java.io.File("photo.png")));
    assertTrue(chooser[0].getChoosableFileFilters().length >= 3);
    // Cancelling closes the chooser, so the item's action can return and the event thread is free
    // again.
    SwingUtilities.invokeAndWait(chooser[0]::cancelSelection);
  }
}
