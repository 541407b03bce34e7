package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.layout.MathNode;
import app.text.StringUtils;

/** Start-up jobs of EditorFrame's constructor in a run after a first one: the saved settings, the saved account, the session markers. */
class StartupTest {

  @TempDir
  static Path home;
  static Process server;

  /** The settings a first run leaves after a manual login as alice, then the start against the stand-in. */
  @BeforeAll
  static void start() throws Exception {
    server = ProgramStart.startStandIn(home.resolve("stub"));
    Path settings = Files.createDirectories(home.resolve("epsilonwriter"));
    Files.writeString(settings.resolve("Options-writer.txt"), "{[langue_iso fr] [fichier_langue ()] [langue Fran~00e7ais] [langue_iso_secondaire fr] [login alice] [passwd "
        + MathNode.encodeSimple(StringUtils.encodeNibbles("alice-pw")) + "]}");
    Files.writeString(settings.resolve("settings-prefwriter.txt"), "{[popupWithAlt vrai]}");
    ProgramStart.start(home);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  @Test
  void savedAccountIsLoggedInAtStart() {
    assertEquals("alice", AppConfig.secondaryLogin);
    assertTrue(new File(AppConfig.logFile, AppConfig.webLocationsFileName).length() > 0);
  }

  @Test
  void languageAndPreferenceSavedInTheFirstRunAreRead() {
    assertEquals("Fran\u00e7ais", MathNode.toTrimmedString(CalcResolver.applyParam(ProgramStart.block().rootElement, "langue")));
    assertTrue(Preferences.popupWithAlt);
  }

  /** The start left one marker; each run adds one, the third starts a clean-up, more than three end the run. */
  @Test
  void runMarkersAreCountedCleanedUpAndStopTooManyRuns() throws Exception {
    File dir = new File(AppConfig.logFile, "tmp");
    for (int run = 1; run < 3; run++)
      assertEquals("", Startup.checkSession());
    String[] names = dir.list();
    Arrays.sort(names);
    assertTrue(names.length == 3 && names[0].endsWith("_0.sep") && names[2].endsWith("_2.sep"));
    assertEquals("ok", Startup.checkSession());
    assertTrue(dir.list().length == 1 && dir.list()[0].endsWith("_3.sep"));

    Files.writeString(dir.toPath().resolve("note.txt"), "x");
    for (int i = 0; i < 3; i++)
      Files.writeString(dir.toPath().resolve("1_" + i + ".sep"), "session");
    assertEquals("ko", Startup.checkSession());
    assertArrayEquals(new String[] {"note.txt"}, dir.list());
  }
}
