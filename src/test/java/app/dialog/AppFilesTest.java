package app.dialog;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.editor.ProgramStart;
import app.editor.Startup;
import app.layout.Cell;
import app.layout.MathNode;
import app.ui.menu.CommandMenuItem;

/** The recent and favourite lists of the Fichier menu, kept in the settings folder from one run to the next. */
class AppFilesTest {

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

  /** A text file with a byte order mark: read as UTF-8 without asking. */
  private static String textFile(String name, String text) throws Exception {
    Path file = home.resolve(name);
    Files.writeString(file, "\uFEFF" + text);
    return file.toString();
  }

  /** The labels of the menu items. */
  private static List<String> menuLabels() {
    return all(frame.getJMenuBar(), CommandMenuItem.class).stream().map(CommandMenuItem::getText).toList();
  }

  private static String entries(MathNode list) {
    StringBuilder sb = new StringBuilder();
    for (MathNode l = AppFiles.findByLabel(list); l != null; l = Cell.cdr(l))
      sb.append(MathNode.toTrimmedString(Cell.car(l))).append('|');
    return sb.toString();
  }

  @Test
  void fileOpenedInOneRunIsListedInTheNextAndReopensFromItsEntry() throws Exception {
    String file = textFile("notes été.txt", "Bonjour");
    // Fichier › Ouvrir: the chooser sends readfile with the path; the recent menu follows at once.
    send("readfile", file, "");
    assertTrue(menuLabels().contains(file));

    // The next run: its start reads the lists from the settings folder and builds the menus.
    AppConfig.recentFilesBackup = null;
    onEventThread(() -> {
      Startup.prepareFiles(block().rootElement, "");
      block().context.endEdit();
    });
    assertTrue(menuLabels().contains(file));

    send("nouveau", "onglet", "");
    menu("readfile", file);
    assertEquals(file, block().placeholder);
    assertTrue(MathNode.toTrimmedString(block().current).contains("Bonjour"));
  }

  @Test
  void missingFileLeavesTheRecentList() throws Exception {
    String kept = textFile("a.txt", "A");
    String gone = textFile("b.txt", "B");
    send("readfile", gone, "");
    send("readfile", kept, "");
    send("readfile", gone, "");
    assertTrue(entries(AppConfig.recentFilesBackup).startsWith(gone + "|" + kept + "|"));

    Files.delete(Path.of(gone));
    menu("readfile", gone);
    assertTrue(messages().stream().anyMatch(m -> m.endsWith(gone)));
    assertTrue(entries(AppConfig.recentFilesBackup).startsWith(kept + "|"));
    assertFalse(entries(AppConfig.recentFilesBackup).contains(gone));
  }

  /** Fichier › Ajouter aux favoris / Supprimer favoris on a document saved as a local file. */
  @Test
  void localFileGoesToTheFavouriteFilesAndLeavesThem() throws Exception {
    String file = home.resolve("fav.eplw").toString();
    type("F");
    send("writefileAs", "write|eplw|" + file, "");
    menu("ajout_favoris", "file");
    assertEquals(file + "|", entries(AppConfig.favoriteFiles));
    assertEquals("", entries(AppConfig.favoriteUrls));
    // Listed under Fichier › Favoris as well as under the recent files.
    assertEquals(2, Collections.frequency(menuLabels(), file));
    menu("suppr_favoris", "file");
    assertEquals("", entries(AppConfig.favoriteFiles));
  }
}
