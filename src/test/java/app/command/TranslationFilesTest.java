package app.command;

import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language jobs: another language from the web (9.2), a local translation file (9.3), the workbench (9.4). */
class TranslationFilesTest {

  @TempDir static Path tmp;
  static Process server;
  static Path lang;
  static MathNode context;
  EditorBlock block, table;

  @BeforeAll
  static void startServer() throws Exception {
    Path data = tmp.resolve("stub");
    server = ProgramStart.startStandIn(data);
    Files.createDirectories(tmp.resolve("home"));
    context = ProgramStart.startIn(tmp.resolve("home"));
    lang = data.resolve("files/download/" + AppConfig.getDepotVersion(context) + "/lang");
    Files.createDirectories(lang);
    Files.writeString(lang.resolve("deutsch.txt"), "date_traduction=|2020-01-02\r\nlang=de\r\nlangue=Deutsch\r\nfichier=Datei\r\n");
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  /** The main document and the translation block, in a view that keeps bound options as EditorFrame.bind does. */
  @BeforeEach
  void blocks() {
    EditorBlock[] self = new EditorBlock[2];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": case "documentPrincipal": case "getSelection": return self[0];
            case "findNode": return "traduction".equals(a[0]) ? self[1] : self[0];
            case "findBlock": return self[0];
            case "bind":
              MathNode.setAttribute(MathNode.getAttributeNode(context, LabelKeys.labelOption),
                  PropertyList.toSymbol("", a[0], true), PropertyList.toSymbol("", a[1], false));
              return null;
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    table = self[1] = new EditorBlock(null, 800, 600, view, "principal", "traduction");
    HomePanel.loadIcons();
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
  }

  /** Ticks the choice shown under the given file name and presses ok, as the panel's buttons do. */
  static void choose(EditorBlock block, String file) throws Exception {
    Field f = ChoicePanel.class.getDeclaredField("items");
    f.setAccessible(true);
    for (MathNode it = (MathNode) f.get(null); it != null; it = Cell.cdr(it))
      if (MathNode.toTrimmedString(Cell.second(Cell.car(it))).equals(file))
        ChoicePanel.onChoiceClicked(block, null, new Cell(LabelKeys.labelCheckbox, Cell.car(it)));
    ChoicePanel.onChoiceClicked(block, null, new Cell(LabelKeys.labelOk));
  }

  static final java.util.List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Closes each message box as it shows and keeps its text (the run is under Xvfb). */
  @BeforeAll
  static void closeMessages() {
    Thread t = new Thread(() -> {
      while (true) {
        for (java.awt.Window w : java.awt.Window.getWindows())
          if (w instanceof javax.swing.JDialog && w.isShowing()) {
            try {
              javax.swing.SwingUtilities.invokeAndWait(() -> {
                Object pane = ((javax.swing.JDialog) w).getContentPane().getComponent(0);
                if (pane instanceof javax.swing.JOptionPane) {
                  messages.add(String.valueOf(((javax.swing.JOptionPane) pane).getMessage()));
                  ((javax.swing.JOptionPane) pane).setValue(javax.swing.JOptionPane.YES_OPTION); // the pane closes its dialog
                } else
                w.dispose();
              });
            } catch (Exception e) { }
          }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  @Test
  void localFileInTheLanguageFolderIsInstalled() throws Exception {
    Path file = Path.of(AppConfig.backupDir + AppConfig.baseUrl + "it_epsilon_text.txt");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "lang=it\r\nlangue=Italiano\r\nfichier=File\r\n");
    new CommandHandler(block, "changelangue", "1_prendre_locale", "", 0, 0).processCommand();
    choose(block, file.toString());
    assertEquals("Italiano", Translator.translateText(context, "langue"));
    // the file chooser's part of 1_prendre_locale_parcourir: executeSave puts the path in the selection
    Files.writeString(file, "lang=it\r\nlangue=Italiano 2\r\n");
    ChoicePanel.selection = new Cell(app.layout.Symbol.of(file.toString()));
    new CommandHandler(block, "changelangue", "2_prendre_locale", "", 0, 0).processCommand();
    assertEquals("Italiano 2", Translator.translateText(context, "langue"));
  }

  @Test
  void workbenchLoadsTheReferenceCountsMergesATranslationAndSavesIt() throws Exception {
    Path ref = tmp.resolve("ref_epsilon_text.txt");
    Files.writeString(ref, "Texte=Reference\r\nlang=fr\r\nouvrir=v2|Ouvrir\r\nfermer=Fermer\r\n");
    // the file chooser of 1_choix_ref_file is closed; its choice goes on as executeSave sends it
    new CommandHandler(block, "changelangue", "1_choix_ref_file", "", 0, 0).processCommand();
    ChoicePanel.selection = new Cell(app.layout.Symbol.of(ref.toString()));
    messages.clear();
    new CommandHandler(block, "changelangue", "2_charger_ref", "", 0, 0).processCommand();
    new CommandHandler(table, "changelangue", "2_nouveau", "", 0, 0).processCommand();
    new CommandHandler(table, "changelangue", "5_stats", "", 0, 0).processCommand();
    for (int i = 0; i < 40 && messages.size() < 3; i++) Thread.sleep(50);
    assertEquals("There are 4 entries", messages.get(0));
    assertEquals("4 items\n75% translated, 1 items need to be translated", messages.get(2));
    // a translation file merged into the table (3_install_traduc), then saved back to it (4_enreg_traduc)
    Path tr = tmp.resolve("en_epsilon_text.txt");
    String translation = "Texte=Reference\r\nlang=en\r\nouvrir=v2|Open\r\nfermer=Close\r\n";
    Files.writeString(tr, translation);
    ChoicePanel.selection = new Cell(app.layout.Symbol.of(tr.toString()));
    new CommandHandler(table, "changelangue", "3_install_traduc", "", 0, 0).processCommand();
    Files.writeString(tr, "");
    new CommandHandler(table, "changelangue", "4_enreg_traduc", "", 0, 0).processCommand();
    assertEquals(translation, Files.readString(tr));
  }

  @Test
  void languageFromTheWebIsListedInstalledAndKept() throws Exception {
    new CommandHandler(block, "changelangue", "1_prendre_web", "", 0, 0).processCommand();
    choose(block, "deutsch.txt");
    assertEquals("Datei", Translator.translateText(context, "fichier"));
    assertEquals("Deutsch", Translator.translateText(context, "langue"));
    assertTrue(Files.readString(Path.of(AppConfig.backupDir + AppConfig.baseUrl + "deutsch.txt")).contains("lang=de"));
  }
}
