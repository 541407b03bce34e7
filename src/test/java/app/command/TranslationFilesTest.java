package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor.ProgramStart;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.Symbol;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language jobs: another language from the web, a translation file to test, the workbench. */
class TranslationFilesTest {

  @TempDir static Path tmp;
  static Process server;

  @BeforeAll
  static void start() throws Exception {
    Path data = tmp.resolve("stub");
    server = ProgramStart.startStandIn(data);
    Files.createDirectories(tmp.resolve("home"));
    ProgramStart.start(tmp.resolve("home"));
    Path lang = data.resolve("files/download/" + AppConfig.getDepotVersion(block().rootElement) + "/lang");
    Files.createDirectories(lang);
    Files.writeString(lang.resolve("deutsch.txt"), "date_traduction=|2020-01-02\r\nlang=de\r\nlangue=Deutsch\r\nfichier=Datei\r\n");
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  /** Moves the mouse over the shown panel until it is on the button whose action is named so, and clicks there. */
  static void click(String action) throws Exception {
    onEventThread(() -> {
      for (int y = 0; y < view.getHeight(); y += 4)
        for (int x = 0; x < view.getWidth(); x += 4) {
          view.mouseMoved(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
          MathNode path = view.currentDocument.upCursor, kind = path instanceof Cell ? Cell.lastElement(path) : null;
          if ((kind == LabelKeys.labelButton || kind == LabelKeys.labelUnaryButton)
              && MathNode.toTrimmedString(Cell.car(ExprOps.chainRest(path, view.currentDocument.current).getRight())).equals(action)) {
            view.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            view.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            return;
          }
        }
      fail("no button " + action);
    });
  }

  /** Langue › Autre: the stand-in's list is shown, a language ticked, ok: it is installed, applied and kept. */
  @Test
  void languageFromTheWebIsListedChosenAndApplied() throws Exception {
    menu("changelangue", "1_prendre_web");
    assertEquals("choix", view.currentDocument.elementName);
    click("caseACocher");
    click("ok");
    assertEquals("Datei", Translator.translate("fichier"));
    assertEquals("Datei", frame.getJMenuBar().getMenu(1).getText());
    assertTrue(Files.readString(Path.of(AppConfig.backupDir, "deutsch.txt")).contains("lang=de"));
  }

  /** Langue › Charger une traduction à tester, with a file chosen outside the language folders. */
  @Test
  void translationToTestIsLoadedFromWhereItWasChosen() throws Exception {
    Path file = tmp.resolve("it_test.txt");
    Files.writeString(file, "lang=it\r\nlangue=Italiano\r\n");
    loadToTest(file);
    assertEquals("Italiano", Translator.translate("langue"));
    assertEquals(file.toString(), Translator.languageFileName(block().rootElement));
  }

  /** Langue › Charger une traduction à tester, the file chooser's part done: executeSave puts the chosen path in the selection and sends 2_prendre_locale. */
  private static void loadToTest(Path file) throws Exception {
    menu("changelangue", "1_prendre_locale_parcourir");
    ChoicePanel.selection = new Cell(Symbol.of(file.toString()));
    send("changelangue", "2_prendre_locale", "");
  }

  /** A language file with plain "\n" line ends: its texts keep their last letter. */
  @Test
  void languageFileWithUnixLineEndsKeepsWholeTexts() throws Exception {
    Path file = tmp.resolve("es_test.txt");
    Files.writeString(file, "lang=es\nlangue=Espanol\n");
    loadToTest(file);
    assertEquals("Espanol", Translator.translate("langue"));
  }

  @Test
  void workbenchLoadsTheReferenceCountsMergesATranslationAndSavesIt() throws Exception {
    Path ref = tmp.resolve("ref_epsilon_text.txt");
    Files.writeString(ref, "Texte=Reference\r\nlang=fr\r\nouvrir=v2|Ouvrir\r\nfermer=Fermer\r\n");
    // Langue › Traduire un fichier: its file chooser is closed; the choice goes on as executeSave sends it
    menu("changelangue", "1_choix_ref_file");
    ChoicePanel.selection = new Cell(Symbol.of(ref.toString()));
    messages();
    send("changelangue", "2_charger_ref", "");
    assertEquals("traduction", view.currentDocument.elementName);
    menu("changelangue", "2_nouveau");
    menu("changelangue", "5_stats");
    java.util.List<String> shown = messages();
    assertEquals("There are 4 entries", shown.get(0));
    assertEquals("4 items\n75% translated, 1 items need to be translated", shown.get(shown.size() - 1));
    // a translation file merged into the table (3_install_traduc), then saved back to it (4_enreg_traduc)
    Path tr = tmp.resolve("en_epsilon_text.txt");
    String translation = "Texte=Reference\r\nlang=en\r\nouvrir=v2|Open\r\nfermer=Close\r\n";
    Files.writeString(tr, translation);
    ChoicePanel.selection = new Cell(Symbol.of(tr.toString()));
    send("changelangue", "3_install_traduc", "");
    Files.writeString(tr, "");
    menu("changelangue", "4_enreg_traduc");
    assertEquals(translation, Files.readString(tr));
  }
}
