package app.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.MathNode;

import java.lang.reflect.Proxy;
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
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": case "getSelection": return self[0];
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    EditorBlock block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
    return block;
  }
}
