package app.ui;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Preferences;
import app.dialog.AppFiles;
import app.editor.ProgramStart;
import app.layout.LabelKeys;

/** The menu bar of the program's window: what a document in write mode shows, the language and options items. */
class MainMenuBarTest {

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

  private static JMenu bar(String name) {
    for (JMenu m : all(frame.getJMenuBar(), JMenu.class))
      if (name.equals(m.getName())) return m;
    throw new AssertionError("no menu " + name);
  }

  /** Édition's undo, redo, cut, paste, search, separate, Fichier's image import and the Tableau menu show in a new document. */
  @Test
  void aDocumentInWriteModeShowsTheEditAndTableItems() throws Exception {
    assertTrue(bar("mTableau").isVisible());
    for (String[] i : new String[][] {{"undoredo", "undo_logique"}, {"undoredo", "redo_logique"}, {"copiercoller", "couper"},
        {"copiercoller", "coller"}, {"copiercoller", "coller_sansMEF"}, {"rechercher", ""}, {"importImage", "?"},
        {"insere", "separerxx"}, {"insere", "interroxx"}})
      assertTrue(item(i[0], i[1]).isVisible(), i[1]);
  }

  /**
   * Éditer › Éditer on a question sheet being answered (as a question file opens) makes it an editable copy in
   * write mode, with the palettes and the write mode's menus.
   */
  @Test
  void editableCopyOfAQuestionSheetHasTheWriteModesPalettesAndMenus() throws Exception {
    type("Question");
    onEventThread(() -> {
      block().rules.setMode("questionEnCours", LabelKeys.labelDocument);
      block().context.setModel(block());
    });
    assertFalse(bar("mTableau").isVisible());
    menu("editer", "");
    assertTrue(block().rules.writeEnabled);
    assertTrue(all(frame.getContentPane(), NavigationBar.class).get(0).getPalette().isVisible());
    assertTrue(bar("mTableau").isVisible());
  }

  @Test
  void englishItemOfTheLanguageMenuRelabelsTheMenusInEnglish() throws Exception {
    assertEquals("Fichier", bar("mFichier").getText());
    menu("changelangue", "en");
    assertEquals("File", bar("mFichier").getText());
    assertEquals("Language", bar("mLangue").getText());
    menu("changelangue", "fr");
    assertEquals("Fichier", bar("mFichier").getText());
  }

  @Test
  void popupWithAltItemSetsThePreferenceItsTickAndTheSavedSettings() throws Exception {
    Preferences.popupWithAlt = false;
    menu("options", "popup_avec_alt");
    assertTrue(Preferences.popupWithAlt);

    Preferences.popupWithAlt = false;
    AppFiles.loadSettings(block().rootElement, "");
    assertTrue(Preferences.popupWithAlt);
  }

  /** A document opened from its file (Fichier › Ouvrir) offers the Questionnaire menu, as a new one does. */
  @Test
  void openedDocumentOffersTheQuestionnaireMenu() throws Exception {
    JMenu questionnaire = (JMenu) ((JPopupMenu) item("insere", "enxtxetxe").getParent()).getInvoker();
    type("Question");
    Path file = home.resolve("opened.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    assertTrue(questionnaire.isVisible());
    send("nouveau", "onglet", "");
    send("readfile", file.toString(), "");
    assertTrue(questionnaire.isVisible());
  }
}
