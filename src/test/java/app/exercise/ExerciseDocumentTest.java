package app.exercise;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.LabelKeys;
import app.layout.MathNode;

/** File › New › Tetris / A-type exercise, saved as .eplw and reopened. */
class ExerciseDocumentTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  @BeforeEach
  void newDocument() throws Exception {
    send("nouveau", "onglet", "");
  }

  @Test
  void tetrisExerciseFromTheMenuIsSavedAndReopenedAsTheSameExercise() throws Exception {
    menu("tetris", "nouveau_cc");
    assertTrue(block().locked && !block().pinned);
    String widget = MathNode.render(block().current, 'F', true).toString();
    assertTrue(widget.contains("Tetris_Phase1_Cible4"), widget);

    Path file = home.resolve("quiz.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    String saved = Files.readString(file);
    assertTrue(saved.startsWith(MathNode.TAG_MARKER_T), saved);

    // Reopened in a new tab: the reader takes the data back into the same widget.
    send("nouveau", "onglet", "");
    send("readfile", file.toString(), "");
    assertTrue(block().locked);
    assertEquals("cibles_changeantes", WidgetModels.widgetTypeTetris(block()));
    assertTrue(MathNode.render(block().leftTarget, 'F', true).toString().contains("[phases (Tetris_Phase1)]"));
    // Saved again, the reopened exercise writes the same file.
    Path again = home.resolve("quiz2.eplw");
    send("writefileAs", "write|eplw|" + again, "");
    assertEquals(saved, Files.readString(again));
  }

  @Test
  void aTypeExerciseFromTheMenuIsSavedUnderItsTagAndChecked() throws Exception {
    menu("aplusix", "nouveau");
    assertTrue(block().pinned && !block().locked);
    assertNotNull(MathNode.getAttributeNode(block().leftTarget, LabelKeys.labelAplusix));
    // A new exercise has no exercises yet: the check before the save fails.
    assertFalse(ExerciseChecker.check(block()));

    Path file = home.resolve("exos.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    String saved = Files.readString(file);
    assertTrue(saved.startsWith(MathNode.TAG_MARKER_A) && saved.contains("Aplusix_Phase1"), saved);
  }

  /** Every row label and choice of the three new exercise documents is translated: no ??? and no key left. */
  @Test
  void newExerciseDocumentsShowTranslatedLabelsAndChoices() throws Exception {
    for (String[] kind : new String[][] {{"tetris", "nouveau_cc"}, {"tetris", "nouveau"}, {"aplusix", "nouveau"}}) {
      send("nouveau", "onglet", "");
      menu(kind[0], kind[1]);
      String shown = MathNode.toText(block().current, 'V', false);
      // A TQuiz's one ??? is the text of its non-choice target, a value of the document.
      assertTrue(MathNode.render(block().current, 'F', true).toString().split("\\?\\?\\?", -1).length <= 2, kind[1]);
      assertFalse(shown.matches("(?s).*\\b([a-z]+_[a-z_]+|aucun|paragraphe|inchange)\\b.*"), shown);
    }
  }
}
