package app.exercise;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import app.command.CommandHandler;
import app.command.EditorView;
import app.command.HomePanel;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.LabelKeys;
import app.layout.MathNode;

/** File › New › Tetris / A-type exercise (jobs 7.1, 7.2), saved as .eplw and reopened (job 1.4 for an exercise). */
class ExerciseDocumentTest {

  @TempDir
  static Path home;

  private static MathNode context;

  @BeforeAll
  static void start() {
    context = ProgramStart.startIn(home);
  }

  private static EditorBlock newBlock() {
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
    // EditorFrame.initComponents loads the widget's icons once the home block exists.
    HomePanel.loadIcons();
    return self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
  }

  /** A failing build or save opens a modal error, hence the timeout. */
  @Test
  @Timeout(60)
  void tetrisExerciseFromTheMenuIsSavedAndReopenedAsTheSameExercise() throws Exception {
    EditorBlock block = newBlock();
    // MainMenuBar: Tetris (cibles_changeantes) sends tetris nouveau_cc.
    assertTrue(new CommandHandler(block, "tetris", "nouveau_cc", "", 0, 0).processCommand());
    assertTrue(block.locked && !block.pinned);
    String widget = MathNode.render(block.current, 'F', true).toString();
    assertTrue(widget.contains("Tetris_Phase1_Cible4"), widget);

    Path file = home.resolve("quiz.eplw");
    new CommandHandler(block, "writefileAs", "write|eplw|" + file, "", 0, 0).processCommand();
    String saved = Files.readString(file);
    assertTrue(saved.startsWith(MathNode.TAG_MARKER_T), saved);

    // Reopened into a fresh block: the reader takes the data back into the same widget.
    EditorBlock other = newBlock();
    new CommandHandler(other, "readfile", file.toString(), "", 0, 0).processCommand();
    assertTrue(other.locked);
    assertEquals("cibles_changeantes", WidgetModels.widgetTypeTetris(other));
    assertEquals(MathNode.render(block.leftTarget, 'F', true).toString(),
        MathNode.render(other.leftTarget, 'F', true).toString());
  }

  @Test
  @Timeout(60)
  void aTypeExerciseFromTheMenuIsSavedUnderItsTagAndChecked() throws Exception {
    EditorBlock block = newBlock();
    assertTrue(new CommandHandler(block, "aplusix", "nouveau", "", 0, 0).processCommand());
    assertTrue(block.pinned && !block.locked);
    assertNotNull(MathNode.getAttributeNode(block.leftTarget, LabelKeys.labelAplusix));
    // A new exercise has no exercises yet: the check before the save fails.
    assertFalse(ExerciseChecker.check(block));

    Path file = home.resolve("exos.eplw");
    new CommandHandler(block, "writefileAs", "write|eplw|" + file, "", 0, 0).processCommand();
    String saved = Files.readString(file);
    assertTrue(saved.startsWith(MathNode.TAG_MARKER_A) && saved.contains("Aplusix_Phase1"), saved);
  }
}
