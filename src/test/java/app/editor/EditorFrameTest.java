package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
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

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.editor.actions.MathInserter;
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
    home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.resolve("home").toString());
    Files.createDirectories(tmp.resolve("home"));
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes", "stubs/server/StubServer.java", "" + port, tmp.resolve("stub").toString())
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.startsWith("stand-in server on")) { }
    assertNotNull(line, "stand-in did not start");
    Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } });
    drain.setDaemon(true);
    drain.start();
    AppConfig.serverBase = "http://localhost:" + port + "/";
    new EditorFrame(new String[0], "W");
    for (Frame f : Frame.getFrames())
      if (f instanceof JFrame && f.isShowing()) frame = (JFrame) f;
  }

  @AfterAll
  static void stop() throws Exception {
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    server.destroy();
    server.waitFor();
    System.setProperty("user.home", home);
  }

  private static <T extends Component> List<T> all(Container c, Class<T> kind, List<T> found) {
    for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
      if (kind.isInstance(child)) found.add(kind.cast(child));
      if (child instanceof Container) all((Container) child, kind, found);
    }
    return found;
  }

  private static CommandMenuItem menuItem(String target) throws Exception {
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
    for (int i = 0; i < 100 && !panel.isVisible(); i++) Thread.sleep(100);
    assertEquals(List.of(), closeDialogs());
    assertTrue(panel.isVisible());
    assertTrue(panel.titleLabel.getText().endsWith("https://publishing.example/"));
    SwingUtilities.invokeAndWait(() -> EditorBlock.getHomeInstance().context.repaint());
    assertFalse(panel.isVisible());
  }

  /** Runs the command as the key, tab or menu does, later on the event thread (a message box would block it). */
  private static void run(DocumentPanel view, String action, String command) throws Exception {
    boolean[] done = {false};
    SwingUtilities.invokeLater(() -> {
      CommandHandler c = new CommandHandler(view.currentDocument, action, command, "", 0, 0);
      if (c.processCommand()) view.handleAction(c);
      done[0] = true;
    });
    for (int i = 0; i < 100 && !done[0]; i++) Thread.sleep(100);
    assertEquals(List.of(), closeDialogs());
    assertTrue(done[0], action);
  }

  private static DocumentPanel documentView() {
    return all(frame.getContentPane(), DocumentPanel.class, new ArrayList<>()).stream()
        .filter(Component::isShowing).filter(p -> p.currentDocument.elementName.equals("document")).findFirst().get();
  }

  @Test
  void newTabSwitchCloseAndRefreshOfDocuments() throws Exception {
    // The start (newDocument's resetTracer) leaves the HTML export panel hidden.
    assertFalse(all(frame.getLayeredPane(), ExportPanel.class, new ArrayList<>()).get(0).isVisible());
    DocumentPanel view = documentView();
    EditorBlock first = view.currentDocument;
    run(view, "nouveau", "onglet");
    EditorBlock second = view.currentDocument;
    run(view, "nouveau", "onglet");
    EditorBlock third = view.currentDocument;
    assertNotSame(first, second);
    assertNotSame(second, third);
    // The tab of a document sends its number.
    run(view, "document", "" + second.id);
    assertSame(second, view.currentDocument);
    run(view, "fermer", "");
    assertSame(third, view.currentDocument);
    assertEquals(2, view.countOpenDocuments());
    run(view, "document", "" + first.id);
    assertSame(first, view.currentDocument);
    // F5: the document is rebuilt and redrawn with the same content.
    String text = MathNode.toText(first.current, '0', false);
    MathNode before = first.current;
    run(view, "rafraichir", "");
    assertNotSame(before, first.current);
    assertEquals(text, MathNode.toText(first.current, '0', false));
    assertSame(first, view.currentDocument);
  }

  @Test
  void pressInTheDocumentMovesTheCaret() throws Exception {
    DocumentPanel view = all(frame.getContentPane(), DocumentPanel.class, new ArrayList<>()).stream()
        .filter(Component::isShowing).filter(p -> p.currentDocument.elementName.equals("document")).findFirst().get();
    EditorBlock block = view.currentDocument;
    SwingUtilities.invokeAndWait(() -> {
      for (String key : new String[] {"H", "e", "l", "l", "o", " ", "w", "o", "r", "l", "d"}) {
        MathNode res = MathInserter.insertText(block, block.current, block.fallback, block.getSelectionParent(),
            key, false, false, false, false, 0);
        if (!(Cell.car(res) instanceof Cell)) res = new Cell(res);
        block.current = Cell.car(Cell.car(res));
        block.fallback = Cell.second(Cell.car(res));
      }
      view.repaint();
    });
    MathNode atEnd = block.fallback;
    SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
    assertNotEquals(MathNode.toText(atEnd, '0', false), MathNode.toText(block.fallback, '0', false));
  }

  @Test
  void openItemShowsAChooserFilteredToTheDocumentTypes() throws Exception {
    CommandMenuItem item = menuItem("readfile");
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
    SwingUtilities.invokeAndWait(chooser[0]::cancelSelection);
  }
}
