package app.editor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.MathNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;

/** The writer's start as EditorFrame joins it, with its folders in a test's temp dir (one JVM per test class). */
public final class ProgramStart {
  private ProgramStart() {
  }

  /** startUp, initContext (buildAppConfig, detectEnvironment), then initWithContext and prepareFiles. */
  public static MathNode startIn(Path home) {
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    Startup.startUp();
    AppConfig.exportDir = "";
    MathNode root = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(root);
    Startup.initWithContext(root);
    Startup.prepareFiles(root, "");
    return root;
  }

  /** A new document as `nouveau` makes it, after the home block, as DocumentPanel("principal") does. */
  public static EditorBlock newDocument(MathNode context) {
    return newDocument(context, false);
  }

  /** The same, in a view that answers hasWebAccess as given (the search panel open). */
  public static EditorBlock newDocument(MathNode context, boolean webAccess) {
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": case "getSelection": return self[0];
            case "hasWebAccess": return webAccess;
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    EditorBlock block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
    return block;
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
