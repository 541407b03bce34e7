package app.algebra.factor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.editor.Startup;
import app.layout.LabelKeys;
import app.layout.MathNode;

/**
 * The rules the calculation jobs rest on: the settings the algebra reads at start, and the
 * normal fraction (ExprSimplifier2.normalizedFraction) that Simplifier and RootSolver compare.
 */
class NormalFractionTest {

  @TempDir
  static Path home;

  private static String[] saved;
  private static boolean examMode;
  private static MathNode root;

  @BeforeAll
  static void startAsEditorFrame() {
    saved = new String[] {System.getProperty("user.home"), System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")};
    examMode = AppConfig.isExamMode;
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    AppConfig.isExamMode = true;
    AppConfig.exportDir = "";
    // EditorFrame: startUp, initContext (buildAppConfig, detectEnvironment), then initComponents
    // (initWithContext, prepareFiles). initWithContext initialises only on the first launch of
    // the JVM, which other test classes may already have counted.
    if (Startup.launchCount == 0)
      Startup.startUp();
    root = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(root);
    int launches = Startup.launchCount;
    Startup.launchCount = 1;
    Startup.initWithContext(root);
    Startup.launchCount = launches;
    Startup.prepareFiles(root, "");
  }

  @AfterAll
  static void restore() {
    System.setProperty("user.home", saved[0]);
    System.setProperty("user.dir", saved[1]);
    System.setProperty("java.io.tmpdir", saved[2]);
    AppConfig.isExamMode = examMode;
  }

  private static MathNode fraction(String formula) {
    MathNode expr = MathNode.parseMathString(formula);
    return ExprSimplifier2.normalizedFraction(null, expr);
  }

  @Test
  void freshSettingsCarryTheAlgebraLevelAndLikeFormsShareOneNormalFraction() {
    // A first run has no options file; the level-dependent rules read niv_alg_dyn from the options.
    MathNode options = MathNode.getAttributeNode(root, LabelKeys.labelOption);
    assertEquals("3", MathNode.toTrimmedString(MathNode.getAttributeNode(options, LabelKeys.labelAlgLevelDyn)));

    assertTrue(MathNode.areEqual(fraction("2x+3x"), fraction("5x")));
    assertFalse(MathNode.areEqual(fraction("2x+3x"), fraction("6x")));
    assertTrue(MathNode.areEqual(fraction("x^2+2x+1"), fraction("x*x+2*x+1")));
    assertFalse(MathNode.areEqual(fraction("x^2+2x+1"), fraction("x*x+x+1")));
    assertTrue(MathNode.areEqual(fraction("x/2+x/2"), fraction("x")));
  }
}
