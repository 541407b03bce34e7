package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.command.CommandHandler;
import app.command.EditorView;
import app.dialog.AppFiles;
import app.editor.Startup;
import app.i18n.Messages;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/**
 * The menu bar's language and options items, through CommandMenuItem, CommandHandler and the view.
 * EditorFrame cannot be built yet, so the view is a stand-in whose showStatus does the locale part of
 * EditorFrame.applyLanguage (Messages.setLocale, loadBundle) and the refresh of the components.
 */
class MainMenuBarTest {

  @TempDir
  Path home;

  private String[] saved;
  private boolean popupWithAlt;
  private final List<String> languages = new ArrayList<>();
  private MainMenuBar bar;
  private MathNode context;

  @BeforeAll
  static void initialise() {
    Startup.startUp();
    Startup.initWithContext(AppConfig.buildAppConfig("W"));
  }

  @BeforeEach
  void startWithTheMenuBar() {
    saved = new String[] {System.getProperty("user.home"), System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")};
    popupWithAlt = Preferences.popupWithAlt;
    System.setProperty("user.home", home.toString());
    System.setProperty("user.dir", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    AppConfig.exportDir = "";
    context = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(context);
    Startup.prepareFiles(context, "");
    Messages.initLocales();

    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(), new Class<?>[] {EditorView.class}, (p, m, a) -> {
      if (m.getName().equals("getRoot")) return context;
      if (m.getName().equals("showStatus")) {
        languages.add((String) a[0]);
        Messages.setLocale((String) a[0], a[0].equals("fr") ? "FR" : "GB");
        Messages.loadBundle();
        if (bar != null) ComponentUtil.refreshContainer(bar);
      }
      return m.getReturnType() == boolean.class ? false : null;
    });
    FocusTracker tracker = new FocusTracker(view);
    tracker.focusedPanel = tracker.selectedPanel = new DocumentPanel(view, "principal", tracker, 800, 600);
    tracker.focusedPanel.currentDocument.current = LayoutBlock.defaultPara;
    // loadLanguage at start: changelangue with the secondary language, French by default.
    new CommandHandler(tracker.focusedPanel.currentDocument, "changelangue", "fr", "", 0, 0).processCommand();
    bar = new MainMenuBar(context, tracker, null);
  }

  @AfterEach
  void restore() {
    System.setProperty("user.home", saved[0]);
    System.setProperty("user.dir", saved[1]);
    System.setProperty("java.io.tmpdir", saved[2]);
    Preferences.popupWithAlt = popupWithAlt;
  }

  private JMenu menu(String name) {
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (name.equals(bar.getMenu(i).getName())) return bar.getMenu(i);
    throw new AssertionError("no menu " + name);
  }

  /** The menu as it opens: ActionMenu translates its items then. */
  private JMenu open(String name) {
    JMenu menu = menu(name);
    menu.getMenuListeners()[0].menuSelected(null);
    return menu;
  }

  private static JMenuItem item(JMenu menu, String text) {
    for (int i = 0; i < menu.getItemCount(); i++)
      if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) return menu.getItem(i);
    throw new AssertionError("no item " + text);
  }

  @Test
  void englishItemOfTheLanguageMenuRelabelsTheMenusInEnglish() {
    assertEquals("Langue", menu("mLangue").getText());
    assertEquals("Fichier", menu("mFichier").getText());
    assertEquals("Options", menu("mOptions").getText());

    item(open("mLangue"), "English (built-in)").doClick();
    assertEquals(List.of("fr", "en"), languages);
    assertEquals("Language", menu("mLangue").getText());
    assertEquals("File", menu("mFichier").getText());
    item(open("mOptions"), "Popup with Alt");
  }

  @Test
  void popupWithAltItemSetsThePreferenceItsTickAndTheSavedSettings() throws Exception {
    Preferences.popupWithAlt = false;
    item(open("mOptions"), "Bulle avec Alt").doClick();
    assertTrue(Preferences.popupWithAlt);
    bar.updatePopupIcons(null);
    assertNotNull(item(menu("mOptions"), "Bulle avec Alt").getIcon());
    assertNull(item(menu("mOptions"), "Bulle sans Alt").getIcon());

    Preferences.popupWithAlt = false;
    AppFiles.loadSettings(context, "");
    assertTrue(Preferences.popupWithAlt);
  }
}
