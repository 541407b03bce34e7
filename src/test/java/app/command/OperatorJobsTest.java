package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.MathNode;

/**
 * Jobs that rest on the operator data (operateurs.txt): plain text of a formula and of a link (2.2).
 */
class OperatorJobsTest {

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

  private static final int CTRL = KeyEvent.CTRL_DOWN_MASK;

  /** Text, F2 and a relation, Ctrl+A, Ctrl+C: the clipboard's text is the formula as typed; a link copies too. */
  @Test
  void aTypedFormulaCopiesAsPlainText() throws Exception {
    type("Bonjour ");
    key(KeyEvent.VK_F2, 0);
    type("2x+3x=10");
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Bonjour 2x+3x=10", clipboard().trim());
    // The saved source wraps the relation with its sign once.
    assertEquals(1, MathNode.render(block().current, 'F', true).toString().split("expMathEtInfo").length - 1);

    key(KeyEvent.VK_END, 0);
    menu("insere", "{linkxx {mText \"http:\"}}");
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Bonjour 2x+3x=10 http:", clipboard().trim());
  }
}
