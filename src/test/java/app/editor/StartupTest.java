package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;

/** Start-up jobs of EditorFrame's constructor: the settings folder, the settings and the session markers. */
class StartupTest {

  @TempDir
  Path home;

  private String[] saved;
  private boolean examMode;
  private boolean popupWithAlt;

  @BeforeAll
  static void initialise() {
    Startup.startUp();
    Startup.initWithContext(AppConfig.buildAppConfig("W"));
  }

  @BeforeEach
  void pointFoldersAtTemp() {
    saved = new String[] {System.getProperty("user.home"), System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")};
    examMode = AppConfig.isExamMode;
    popupWithAlt = Preferences.popupWithAlt;
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    AppConfig.isExamMode = true;
  }

  @AfterEach
  void restore() {
    System.setProperty("user.home", saved[0]);
    System.setProperty("user.dir", saved[1]);
    System.setProperty("java.io.tmpdir", saved[2]);
    AppConfig.isExamMode = examMode;
    Preferences.popupWithAlt = popupWithAlt;
  }

  /** One start of the writer as EditorFrame joins it: initContext (detectEnvironment), then prepareFiles. */
  private static MathNode startRun() {
    AppConfig.exportDir = "";
    MathNode context = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(context);
    Startup.prepareFiles(context, "");
    return context;
  }

  private File sessionDir() {
    return new File(AppConfig.logFile, "tmp");
  }

  @Test
  void languageAndPreferenceSavedInOneRunAreReadInTheNext() {
    MathNode first = startRun();
    assertTrue(new File(home.toFile(), "epsilonwriter").isDirectory());
    // changelangue fr: applyLanguage binds these options and saves; popup_avec_alt sets its flag and saves.
    MathNode options = MathNode.getAttributeNode(first, LabelKeys.labelOption);
    String[] binds = {"langue_iso", "fr", "fichier_langue", "", "langue", "Français", "langue_iso_secondaire", "fr"};
    for (int i = 0; i < binds.length; i += 2)
      MathNode.setAttribute(options, PropertyList.toSymbol("", binds[i + 1], true), PropertyList.toSymbol("", binds[i], false));
    AppFiles.saveSettings(first);
    Preferences.popupWithAlt = true;
    AppFiles.saveSettings(first);

    Preferences.popupWithAlt = false;
    MathNode second = startRun();
    // loadLanguage of the next run reads these.
    assertEquals("fr", MathNode.toTrimmedString(CalcResolver.applyParam(second, "langue_iso_secondaire")));
    assertEquals("Français", MathNode.toTrimmedString(CalcResolver.applyParam(second, "langue")));
    assertEquals("", Translator.languageFileName(second));
    assertTrue(Preferences.popupWithAlt);
  }

  @Test
  void eachRunLeavesAMarkerAndTheThirdMarkerStartsACleanUp() {
    startRun();
    for (int run = 0; run < 3; run++)
      assertEquals("", Startup.checkSession());
    String[] names = sessionDir().list();
    Arrays.sort(names);
    assertEquals(3, names.length);
    assertTrue(names[0].endsWith("_0.sep") && names[2].endsWith("_2.sep"));

    assertEquals("ok", Startup.checkSession());
    names = sessionDir().list();
    assertEquals(1, names.length);
    assertTrue(names[0].endsWith("_3.sep"));
  }

  @Test
  void moreThanThreeMarkersEndTheRunAndOnlyMarkersCount() throws Exception {
    startRun();
    Files.writeString(sessionDir().toPath().resolve("note.txt"), "x");
    for (int i = 0; i < 2; i++)
      Files.writeString(sessionDir().toPath().resolve("1_" + i + ".sep"), "session");
    assertEquals("", Startup.checkSession());

    Files.writeString(sessionDir().toPath().resolve("2_0.sep"), "session");
    assertEquals("ko", Startup.checkSession());
    assertArrayEquals(new String[] {"note.txt"}, sessionDir().list());
  }
}
