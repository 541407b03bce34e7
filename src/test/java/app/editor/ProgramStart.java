package app.editor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.ui.DocumentPanel;
import app.ui.palette.KeypadButton;
import app.ui.palette.TranslatedTabbedPane;
import app.ui.menu.CommandMenuItem;

/**
 * The program as LanvoRia starts it (new EditorFrame(args, "W")) under Xvfb, with its home in a test's
 * temp dir (one JVM per test class), and the user's keys, menu items and message boxes.
 */
public final class ProgramStart {
  private ProgramStart() {
  }

  /** The main window and its document view. */
  public static JFrame frame;
  public static DocumentPanel view;
  /** The texts of the message boxes closed since the last call of messages(). */
  private static final List<String> messages = new ArrayList<>();

  /** Starts the program with its folders in home; its document view. */
  public static DocumentPanel start(Path home) throws Exception {
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    new EditorFrame(new String[0], "W");
    for (Frame f : Frame.getFrames())
      if (f instanceof JFrame && f.isShowing() && ((JFrame) f).getJMenuBar() != null) frame = (JFrame) f;
    return view = documentView();
  }

  /** The showing view of the user's document (not the home or a panel's block). */
  public static DocumentPanel documentView() {
    return all(frame.getContentPane(), DocumentPanel.class).stream().filter(Component::isShowing)
        .filter(p -> p.currentDocument != null && p.currentDocument.elementName.equals("document")).findFirst().get();
  }

  /** The document of the view. */
  public static EditorBlock block() {
    return view.currentDocument;
  }

  public static <T extends Component> List<T> all(Container c, Class<T> kind) {
    List<T> found = new ArrayList<>();
    for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
      if (kind.isInstance(child)) found.add(kind.cast(child));
      if (child instanceof Container) found.addAll(all((Container) child, kind));
    }
    return found;
  }

  /** Runs the task later on the event thread and waits for it, closing the message boxes it shows. */
  public static void onEventThread(Runnable task) throws Exception {
    boolean[] done = {false};
    Throwable[] thrown = {null};
    SwingUtilities.invokeLater(() -> {
      try { task.run(); } catch (Throwable t) { thrown[0] = t; }
      done[0] = true;
    });
    for (int i = 0; i < 600 && !done[0]; i++) {
      Thread.sleep(50);
      closeDialogs();
    }
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(done[0], "the command did not end");
    if (thrown[0] != null) throw new AssertionError(thrown[0]);
  }

  /** Closes the showing dialogs; a message box's text is kept for messages(). */
  public static void closeDialogs() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing()) {
        for (JOptionPane p : all((JDialog) w, JOptionPane.class)) messages.add(String.valueOf(p.getMessage()));
        SwingUtilities.invokeLater(w::dispose);
      }
  }

  /** The texts of the message boxes closed since the last call. */
  public static List<String> messages() {
    List<String> texts = new ArrayList<>(messages);
    messages.clear();
    return texts;
  }

  /** A command as a key, tab or button of the view sends it. */
  public static void send(String action, String command, String prefix) throws Exception {
    onEventThread(() -> {
      CommandHandler c = new CommandHandler(view.currentDocument, action, command, prefix, 0, 0, true);
      if (c.processCommand()) view.handleAction(c);
    });
  }

  /** A key pressed on the view (modifiers as KeyEvent's masks, e.g. CTRL_DOWN_MASK). */
  public static void key(int keyCode, int modifiers) throws Exception {
    onEventThread(() -> view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
        modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
  }

  /** The text typed on the view, a character at a time. */
  public static void type(String text) throws Exception {
    for (char c : text.toCharArray())
      onEventThread(() -> view.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
          KeyEvent.VK_UNDEFINED, c)));
  }

  /** Fichier › Fermer, the document as it was last saved (no question): the program keeps at most ten documents. */
  public static void closeDocument() throws Exception {
    block().savedPrimary = block().current;
    key(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK);
  }

  /** The frame's menu item that sends the action (and the argument, when given). */
  public static CommandMenuItem item(String target, String argument) throws Exception {
    Field t = CommandMenuItem.class.getDeclaredField("target");
    Field a = CommandMenuItem.class.getDeclaredField("argument");
    t.setAccessible(true);
    a.setAccessible(true);
    for (CommandMenuItem item : all(frame.getJMenuBar(), CommandMenuItem.class))
      if (target.equals(t.get(item)) && (argument == null || argument.equals(a.get(item)))) return item;
    throw new AssertionError("no menu item " + target + " " + argument);
  }

  /** Clicks the frame's menu item that sends the action (and the argument, when given). */
  public static void menu(String target, String argument) throws Exception {
    onEventThread(item(target, argument)::doClick);
  }

  /** Clicks the palette button whose info is the code, in whichever palette tab holds it. */
  public static void press(String code) throws Exception {
    Field info = KeypadButton.class.getDeclaredField("infoBoite");
    info.setAccessible(true);
    JTabbedPane tabs = all(frame.getContentPane(), TranslatedTabbedPane.class).get(0);
    for (int i = 0; i < tabs.getTabCount(); i++) {
      int tab = i;
      onEventThread(() -> tabs.setSelectedIndex(tab));
      for (KeypadButton b : all(frame.getContentPane(), KeypadButton.class))
        if (code.equals(info.get(b))) {
          onEventThread(b::doClick);
          return;
        }
    }
    throw new AssertionError("no palette button " + code);
  }

  /** The text on the system clipboard. */
  public static String clipboard() throws Exception {
    return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString();
  }

  /** Starts stubs/server/StubServer.java with its state in data and points the program at it; the caller stops it. */
  public static Process startStandIn(Path data) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes", "stubs/server/StubServer.java", "" + port, data.toString())
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.startsWith("stand-in server on")) { }
    assertNotNull(line, "stand-in did not start");
    Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } });
    drain.setDaemon(true);
    drain.start();
    AppConfig.serverBase = "http://localhost:" + port + "/";
    return server;
  }
}
