package app.remote;

import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.calc.Translator;
import app.command.CommandHandler;
import app.command.EditorView;
import app.command.Explorer;
import app.command.HomePanel;
import app.command.ParamEditor;
import app.editor.Startup;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.text.StringUtils;

import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The network jobs (start-up checks, login, web space, mail) against the stand-in server. */
class ServerApiTest {

  @TempDir static Path tmp;
  static Process server;
  static Path data;
  static String base;
  static MathNode context;

  @BeforeAll
  static void startServer() throws Exception {
    data = tmp.resolve("stub");
    System.setProperty("user.home", tmp.resolve("home").toString());
    Files.createDirectories(tmp.resolve("home"));
    server = ProgramStart.startStandIn(data);
    base = AppConfig.serverBase;
    Startup.startUp();
    context = AppConfig.buildAppConfig("W");
    Startup.detectEnvironment(context);
    Startup.initWithContext(context);
    Startup.prepareFiles(context, "");
    // The home block and the icons, as EditorFrame makes them at start (the explorer's buttons use them).
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> m.getName().equals("getRoot") ? context
            : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
    new EditorBlock(null, 800, 600, view, "principal", "accueil");
    HomePanel.loadIcons();
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  static void connect() {
    AppConfig.downloadUrl = "https://publishing.example/";
    assertSame(LabelKeys.labelTrue, ServerApi.connectToSite());
  }

  /** Text of the next message box, which is closed; "" when none shows within 10 s. */
  static String nextMessage() throws Exception {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          String[] text = {""};
          SwingUtilities.invokeAndWait(() -> {
            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            text[0] = String.valueOf(pane.getMessage());
            w.dispose();
          });
          return text[0];
        }
      }
      Thread.sleep(100);
    }
    return "";
  }

  @Test
  void connectsToTheSiteAndTakesItsAddresses() {
    connect();
    assertEquals(base + "php/", AppConfig.backupPath);
    assertEquals(base + "site/", AppConfig.profileDirectory);
  }

  @Test
  void siteWithNewerMegaversionOrNoAnswerIsRefused() throws Exception {
    Path site = data.resolve("site.txt");
    String kept = Files.readString(site);
    Files.writeString(site, kept.replace("megaversion=2", "megaversion=3"));
    try {
      AppConfig.downloadUrl = "https://publishing.example/";
      assertSame(LabelKeys.labelBad, ServerApi.connectToSite());
      assertEquals("", AppConfig.cachePath);
    } finally {
      Files.writeString(site, kept);
    }
    String serverBase = AppConfig.serverBase;
    AppConfig.serverBase = "http://localhost:1/";
    try {
      assertSame(LabelKeys.labelFalse, ServerApi.connectToSite());
      assertTrue(ServerApi.readUrl("https://server.example/x.txt").toString().startsWith("µqError"));
    } finally {
      AppConfig.serverBase = serverBase;
    }
  }

  @Test
  void loginWithAnAccountOfTheSiteLoadsItsLocations() {
    connect();
    String reply = ServerApi.login(context, "alice", "alice-pw", false);
    assertTrue(Explorer.loadLocations(null, reply, false));
    assertEquals("alice", AppConfig.secondaryLogin);
    assertNotNull(AppConfig.configSettings);
  }

  @Test
  void wrongPasswordIsRefusedWithTheProgramsMessage() throws Exception {
    connect();
    EditorBlock[] explorer = {null};
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> m.getName().equals("getRoot") ? context
            : m.getName().equals("findBlock") ? explorer[0] : m.getReturnType() == boolean.class ? false : null);
    EditorBlock block = new EditorBlock(null, 800, 600, view, "document", "document");
    explorer[0] = new EditorBlock(null, 800, 600, view, "principal", "explorateur");
    ParamEditor.putParamValue(block, "alice", "login");
    ParamEditor.putParamValue(block, MathNode.encodeSimple(StringUtils.encodeNibbles("wrong")), "passwd");
    boolean[] logged = {true};
    Thread t = new Thread(() -> logged[0] = CommandHandler.login(block));
    t.start();
    assertEquals(Translator.translate("utilisateur_inconnu"), nextMessage());
    t.join(10000);
    assertFalse(logged[0]);
    AppConfig.secondaryLogin = "";
    ParamEditor.putParamValue(block, MathNode.encodeSimple(StringUtils.encodeNibbles("alice-pw")), "passwd");
    assertTrue(CommandHandler.login(block));
    assertTrue(AppConfig.hasSecondaryLogin());
  }

  /** A document typed in the editor, and the explorer block the web commands show, on a stand-in view. */
  static EditorBlock[] documentAndExplorer() {
    EditorBlock[] blocks = new EditorBlock[2];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "findBlock": return blocks[1];
            case "resolveNode": case "getSelection": case "getCurrentNode": case "getDocument": return blocks[0];
            case "showChoices": // the title/author prompt, answered as the user would
              ((String[]) a[2])[0] = "Fractions";
              ((String[]) a[2])[1] = "Alice";
              AppConfig.lastAnswer = "ok";
              return null;
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    blocks[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    blocks[1] = new EditorBlock(null, 800, 600, view, "principal", "explorateur");
    assertTrue(new CommandHandler(blocks[0], "nouveau", "", "", 0, 0).processCommand());
    for (String key : new String[] {"H", "i", " ", "math-texte", "x", "^", "2", "+", "1"})
      assertTrue(new CommandHandler(blocks[0], "insere", key, "", 0, 0, true).processCommand(), key);
    return blocks;
  }

  @Test
  @Timeout(120)
  void documentPublishedToTheWebSpaceReopensByItsUrl() throws Exception {
    connect();
    EditorBlock[] blocks = documentAndExplorer();
    EditorBlock doc = blocks[0];
    ParamEditor.putParamValue(doc, "bob", "login");
    ParamEditor.putParamValue(doc, MathNode.encodeSimple(StringUtils.encodeNibbles("bob-pw")), "passwd");
    assertTrue(CommandHandler.login(doc));
    // Web > web_writeas: title/author prompt, then the explorer in write mode lists the locations;
    // the location's "open" button, then "save new" (a timestamp name).
    new CommandHandler(doc, "webwriteas", "eplwhtml", "", 0, 0).processCommand();
    Explorer.dispatchCommand(blocks[1], null,
        new Cell(LabelKeys.openLocation, Cell.car(AppConfig.configSettings), LabelKeys.explorerAction));
    Explorer.dispatchCommand(blocks[1], null, new Cell(LabelKeys.saveNew, null, LabelKeys.saveAction));
    String name = doc.hint.replace(".eplw", "");
    assertEquals(base + "site/bob/" + name + ".eplw", doc.placeholder);
    Path space = data.resolve("www/bob");
    String published = Files.readString(space.resolve(name + ".eplw"));
    assertTrue(published.contains("<math>[!CP!x^[2+1]]</math>"));
    // the title and author typed at the prompt are in the document's meta block
    assertTrue(published.contains("\"Fractions\"") && published.contains("\"Alice\""), published);
    assertTrue(Files.readString(space.resolve(name + ".html")).contains("url=https://docs-portal.example/bob/" + name + ".eplw"));
    assertTrue(Files.readString(space.resolve("index.html")).contains("bob/" + name + ".html"));
    assertTrue(Files.readString(space.resolve("_epsilon")).contains("|user_dir=bob/|"));
    // Web/URL > address: the published document's URL reopens it in the editor.
    String before = MathNode.render(doc.current, 'F', true).toString();
    String url = doc.placeholder;
    assertTrue(new CommandHandler(doc, "nouveau", "", "", 0, 0).processCommand());
    new CommandHandler(doc, "chargerweb", url, "", 0, 0, true).processCommand();
    assertSame(LabelKeys.labelDocument, doc.current.getLeft());
    assertEquals(before, MathNode.render(FormulaParser.getFirstChild(doc.current), 'F', true).toString());
  }

  @Test
  @Timeout(120)
  void explorerOpenedOnTheWebSpaceListsItsFiles() throws Exception {
    connect();
    EditorBlock[] blocks = documentAndExplorer();
    ParamEditor.putParamValue(blocks[0], "alice", "login");
    ParamEditor.putParamValue(blocks[0], MathNode.encodeSimple(StringUtils.encodeNibbles("alice-pw")), "passwd");
    Files.writeString(data.resolve("www/alice/lecon.eplw"), "<eplw>x+1</eplw>");
    AppConfig.configSettings = null; // no location kept from another test's login
    assertTrue(CommandHandler.login(blocks[0]));
    // alice's only location is opened at login
    assertTrue(MathNode.render(blocks[1].current, 'F', true).toString().contains("lecon.eplw"));
    // Web > web_open (F11): the explorer lists the locations; the location's "open" button lists its files.
    new CommandHandler(blocks[0], "explorateur", "", "", 0, 0).processCommand();
    Explorer.dispatchCommand(blocks[1], null,
        new Cell(LabelKeys.openLocation, Cell.car(AppConfig.configSettings), LabelKeys.explorerAction));
    assertTrue(MathNode.render(blocks[1].current, 'F', true).toString().contains("lecon.eplw"));
  }

  @Test
  void webSpaceListsWritesReadsAndDeletes() {
    connect();
    AppConfig.baseDirectory = "../";
    AppConfig.userProfile = null;
    assertTrue(ServerApi.makeDir("alice/cours/"));
    assertEquals("true", ServerApi.writeFile("../alice/cours/", "doc1.eplw", "<eplw>x+1</eplw>"));
    assertEquals("cours/|", ServerApi.listFilesAndDirs("../alice/"));
    assertEquals("doc1.eplw|", ServerApi.listFilesAndDirs("../alice/cours/"));
    assertEquals("<eplw>x+1</eplw>", ServerApi.fetchText(AppConfig.profileDirectory + "alice/cours/doc1.eplw"));
    assertTrue(ServerApi.fileExists("alice/cours/doc1.eplw"));
    assertEquals("true", ServerApi.deleteFile("alice/cours/doc1.eplw"));
    assertFalse(ServerApi.fileExists("alice/cours/doc1.eplw"));
    assertEquals("true", ServerApi.deleteDir("../alice/", "cours/", false));
    assertEquals("", ServerApi.listFilesAndDirs("../alice/"));
  }

  @Test
  @Timeout(120)
  void documentSentByMailLandsInTheMailFolder() throws Exception {
    EditorBlock doc = documentAndExplorer()[0];
    assertTrue(doc.rules.isFieldSixSet());
    // MailPanel's Send: the fields travel through AppConfig, then envoiMessageMail.
    AppConfig.currentInput = "alice@example.org";
    AppConfig.currentOutput = "carol@example.org";
    AppConfig.statusText = "Squares";
    AppConfig.errorText = "1";
    AppConfig.hintText = "";
    AppConfig.helpText = "";
    AppConfig.isHintShown = false;
    new CommandHandler(doc, "envoiMessageMail", doc.rules.mode, "", 0, 0).processCommand();
    try (Stream<Path> mails = Files.list(data.resolve("mail"))) {
      String mail = mails.map(m -> { try { return Files.readString(m); } catch (Exception e) { return ""; } })
          .filter(m -> m.contains("destinataire: carol@example.org")).findFirst().orElseThrow();
      assertTrue(mail.contains("expediteur: alice@example.org") && mail.contains("sujet: Squares"), mail);
      assertTrue(mail.contains("Hi x^2+1 ") && mail.contains("<mi>x</mi>"), mail);
    }
  }

  @Test
  void mailLandsInTheMailFolder() throws Exception {
    assertEquals("ok", ServerApi.sendMail("bob@example.org", "Fractions", "x+1", "<p>x+1</p>",
        "alice@example.org", "", "", "b1", "1"));
    try (Stream<Path> mails = Files.list(data.resolve("mail"))) {
      String mail = Files.readString(mails.findFirst().orElseThrow());
      assertTrue(mail.contains("destinataire: bob@example.org"));
      assertTrue(mail.contains("sujet: Fractions"));
    }
  }

  @Test
  void versionCheckTextReachesLastError() throws Exception {
    AppConfig.lastError = "";
    new VersionChecker().run();
    assertEquals("", AppConfig.lastError);
    Path f = data.resolve("files/download/info/DerniereVersion.txt");
    Files.createDirectories(f.getParent());
    Files.writeString(f, "url=https://downloads.example/W2.8.txt");
    new VersionChecker().run();
    assertEquals("url=https://downloads.example/W2.8.txt", AppConfig.lastError);
  }

  @Test
  void usagePingArrives() throws Exception {
    ServerApi.startPing(context);
    Path pings = data.resolve("pings.txt");
    for (int i = 0; i < 100 && !Files.exists(pings); i++) Thread.sleep(100);
    assertTrue(Files.readString(pings).contains("\t1\t" + AppConfig.buildDownloadUrl(context)));
  }

  @Test
  void serverErrorMarkerEmptiesTheReplyAndIsShownOnlyWhenAsked() throws Exception {
    Path f = data.resolve("files/prog/refus.txt");
    Files.createDirectories(f.getParent());
    Files.writeString(f, "page epsilonwriterspaceerror#erreur_envoi");
    String url = "https://server.example/prog/refus.txt";
    int[] silent = {0};
    assertEquals("", ServerApi.postForm(url, "UTF-8", new String[] {"a"}, new String[] {"1"}, silent));
    assertEquals(2, silent[0]);
    String[] reply = {null};
    Thread t = new Thread(() -> reply[0] = ServerApi.postParams(url, new String[] {"a"}, new String[] {"1"}));
    t.start();
    assertEquals(Translator.translate("erreur").toUpperCase() + "\n" + Translator.translate("erreur_envoi"), nextMessage());
    t.join(10000);
    assertEquals("", reply[0]);
  }
}
