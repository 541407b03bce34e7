package app.algebra.factor;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.layout.LabelKeys;
import app.layout.MathNode;

/**
 * The rules the calculation jobs rest on: the settings the algebra reads at start, and the
 * normal fraction (ExprSimplifier2.normalizedFraction) that Simplifier and RootSolver compare.
 */
class NormalFractionTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  private static MathNode fraction(String formula) {
    MathNode expr = MathNode.parseMathString(formula);
    return ExprSimplifier2.normalizedFraction(null, expr);
  }

  @Test
  void freshSettingsCarryTheAlgebraLevelAndLikeFormsShareOneNormalFraction() {
    // A first run has no options file; the level-dependent rules read niv_alg_dyn from the options.
    MathNode options = MathNode.getAttributeNode(ProgramStart.block().rootElement, LabelKeys.labelOption);
    assertEquals("3", MathNode.toTrimmedString(MathNode.getAttributeNode(options, LabelKeys.labelAlgLevelDyn)));

    assertTrue(MathNode.areEqual(fraction("2x+3x"), fraction("5x")));
    assertFalse(MathNode.areEqual(fraction("2x+3x"), fraction("6x")));
    assertTrue(MathNode.areEqual(fraction("x^2+2x+1"), fraction("x*x+2*x+1")));
    assertFalse(MathNode.areEqual(fraction("x^2+2x+1"), fraction("x*x+x+1")));
    assertTrue(MathNode.areEqual(fraction("x/2+x/2"), fraction("x")));
  }
}
