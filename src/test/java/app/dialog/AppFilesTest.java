package app.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor.Startup;
import app.editor2.EditorBlock;
import app.export.DocumentExporter;
import app.layout.Cell;
import app.layout.MathNode;
import app.text.StringUtils;

/** The recent and favourite lists across two runs, and the document writer as the reader takes it. */
class AppFilesTest {

  @TempDir
  Path home;

  private String[] saved;

  @BeforeAll
  static void initialise() {
    Startup.startUp();
    Startup.initWithContext(AppConfig.buildAppConfig("W"));
  }

  @BeforeEach
  void pointFoldersAtTemp() {
    saved = new String[] {System.getProperty("user.home"), System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")};
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
  }

  @AfterEach
  void restore() {
    System.setProperty("user.home", saved[0]);
    System.setProperty("user.dir", saved[1]);
    System.setProperty("java.io.tmpdir", saved[2]);
  }

  /** One start of the writer as EditorFrame joins it: detectEnvironment, then prepareFiles. */
  private static MathNode startRun() {
    AppConfig.exportDir = "";
    MathNode context = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(context);
    Startup.prepareFiles(context, "");
    return context;
  }

  private static String entries(MathNode list) {
    StringBuilder sb = new StringBuilder();
    for (MathNode l = AppFiles.findByLabel(list); l != null; l = Cell.cdr(l))
      sb.append(MathNode.toTrimmedString(Cell.car(l))).append('|');
    return sb.toString();
  }

  @Test
  void fileSavedInOneRunIsListedAmongRecentFilesInTheNext() {
    startRun();
    String file = home.resolve("my docs/l'été.eplw").toString();
    // writefile, after writing the document: AppFiles.removeHistoryEntry(context, path, title).
    AppFiles.removeHistoryEntry(null, file, "");

    AppConfig.recentFilesBackup = null;
    startRun();
    assertEquals(file + "|", entries(AppConfig.recentFilesBackup));
    assertEquals(home.resolve("my docs") + "|", entries(AppConfig.recentDirectories));
  }

  @Test
  void reopenedFileMovesToTheFrontOnceAndAMissingOneLeavesTheList() {
    startRun();
    AppFiles.removeHistoryEntry(null, "/d/a.eplw", "");
    AppFiles.removeHistoryEntry(null, "/d/b.eplw", "");
    AppFiles.removeHistoryEntry(null, "/d/a.eplw", "");
    assertEquals("/d/a.eplw|/d/b.eplw|", entries(AppConfig.recentFilesBackup));

    // readfile of a file that no longer exists.
    AppConfig.recentFilesBackup = AppFiles.removeByName("/d/b.eplw", AppConfig.recentFilesBackup);
    AppFiles.saveStateFiles(null);
    startRun();
    assertEquals("/d/a.eplw|", entries(AppConfig.recentFilesBackup));
  }

  @Test
  void favouritesAddedAndRemovedAreKeptForTheNextRun() {
    MathNode context = startRun();
    // handleFavorite: ajout_favoris / suppr_favoris on a local file, then saveStateFiles.
    AppFiles.setFavoriteLink(null, "/d/a.eplw", "A");
    AppFiles.setFavoriteLink(null, "/d/b.eplw", "B");
    AppConfig.favoriteFiles = AppFiles.remove("/d/a.eplw", AppConfig.favoriteFiles);
    // and on a web document.
    AppFiles.setRecentItem(null, "https://site.example/c.eplw", "C");
    AppFiles.saveStateFiles(context);

    AppConfig.favoriteFiles = AppConfig.favoriteUrls = null;
    startRun();
    assertEquals("/d/b.eplw|", entries(AppConfig.favoriteFiles));
    assertEquals("https://site.example/c.eplw|", entries(AppConfig.favoriteUrls));
  }

  @Test
  void writtenDocumentIsRecognisedAndReadBackWithItsZoom() throws Exception {
    MathNode context = startRun();
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> m.getName().equals("getRoot") ? context : null);
    EditorBlock block = new EditorBlock(null, 800, 600, view, "principal", "document");
    block.lineHeight = 80;
    MathNode zone = MathNode.parseDefault("{[texte 'Bonjour été'] [formule (plus x 1)]}", false);
    String body = MathNode.render(zone, 'F', true).toString();

    // writeExportFile: AppFiles.render(bS, (char) 49, onTheWeb, 1, message, mZone, 'F', true, true, false, false, true) + "\n".
    Path file = home.resolve("doc.eplw");
    Files.writeString(file, AppFiles.render(block, (char) 49, false, 1, "write", zone, 'F', true, true, false, false, true) + "\n");

    // readfile: readFileContent, then loadBuffer/renderBuffer take the header through exportSource.
    StringBuffer buffer = CommandHandler.readFileContent(block, file.toString());
    assertTrue(StringUtils.startsWithAt(MathNode.EPSILON_TAG, buffer, 0));
    String header = DocumentExporter.exportSource(block, false, buffer, false, null);
    assertEquals("80", StringUtils.getAttributeValueWithSep(header, ' ', "zoom", '='));
    assertEquals(body, buffer.toString().trim());
  }
}
