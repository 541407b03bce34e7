package app.editor;

import app.calc.AppConfig;
import app.layout.MathNode;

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
}
