package app.remote;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.gui.panel.LoginPanel;
import app.gui.panel.MailPanel;
import app.gui.panel.PromptDialog;
import app.gui.panel.PromptPanel;
import app.layout.Cell;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.text.StringUtils;
import app.ui.DocumentPanel;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network jobs in the program's window against the stand-in server: site and login, profile and
 * password, the web space through the explorer's buttons and menus, publishing, an
 * address, mail, and the version check and usage ping at start.
 */
class ServerApiTest {

  @TempDir static Path home;
  static Process server;
  static Path data;

  @BeforeAll
  static void start() throws Exception {
    data = home.resolve("stub");
    Path version = data.resolve("files/download/info/DerniereVersion.txt");
    Files.createDirectories(version.getParent());
    Files.writeString(version, "url=https://downloads.example/W2.8.txt");
    server = startStandIn(data);
    ProgramStart.start(home);
  }

  @AfterAll
  static void stop() throws Exception {
    server.destroy();
    server.waitFor();
  }

  /** Back to the document from the explorer, by its document button. */
  @BeforeEach
  void documentShown() throws Exception {
    if (view.currentDocument.elementName.equals("explorateur")) click("(document ");
  }

  /** The prompts' fields as they opened and the message boxes' texts, since the last run. */
  static final List<String> shown = new ArrayList<>();

  /**
   * Runs the task later on the event thread; each prompt gets the next answer (fields split at '|', "*" keeps a
   * field), message and confirm boxes are answered yes.
   */
  static void run(Runnable task, String... answers) throws Exception {
    Deque<String> left = new ArrayDeque<>(Arrays.asList(answers));
    shown.clear();
    boolean[] done = {false};
    Throwable[] thrown = {null};
    SwingUtilities.invokeLater(() -> {
      try { task.run(); } catch (Throwable t) { thrown[0] = t; }
      done[0] = true;
    });
    for (int i = 0; i < 600 && !done[0]; i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (!(w instanceof JDialog) || !w.isShowing()) continue;
          if (w instanceof PromptDialog) {
            List<JTextField> fields = all((JDialog) w, JTextField.class);
            String[] answer = left.remove().split("\\|", -1);
            shown.add(fields.stream().map(JTextField::getText).toList().toString());
            for (int k = 0; k < answer.length; k++) if (!answer[k].equals("*")) fields.get(k).setText(answer[k]);
            all((JDialog) w, PromptPanel.class).get(0).getOkButton().doClick();
          } else {
            for (JOptionPane p : all((JDialog) w, JOptionPane.class)) {
              shown.add(String.valueOf(p.getMessage()));
              p.setValue(JOptionPane.YES_OPTION);
            }
            w.dispose();
          }
        }
      });
    }
    assertTrue(done[0], "the command did not end");
    if (thrown[0] != null) throw new AssertionError(thrown[0]);
  }

  /** Logs in by the menu item's login panel (its OK button), answering the prompts that follow. */
  static void login(String target, String user, String password, String... answers) throws Exception {
    run(item(target, null)::doClick);
    LoginPanel panel = all(frame.getLayeredPane(), LoginPanel.class).get(0);
    assertTrue(panel.isVisible());
    onEventThread(() -> {
      panel.loginField.setText(user);
      all(panel, JPasswordField.class).get(0).setText(password);
    });
    run(() -> button(panel, Translator.translate("ok")).doClick(), answers);
  }

  static AbstractButton button(java.awt.Container c, String label) {
    return all(c, AbstractButton.class).stream().filter(b -> b.getText().equals(label)).findFirst().get();
  }

  /** The explorer's text, one space between words. */
  static String explorer() {
    return MathNode.toTrimmedString(view.currentDocument.current).replaceAll("\\s+", " ");
  }

  /** A click on the explorer's button whose action holds every part: a press and release where the layout put it. */
  static void click(String... parts) throws Exception {
    EditorBlock explorer = view.currentDocument;
    assertEquals("explorateur", explorer.elementName);
    int[] at = find(explorer, explorer.current, -explorer.offsetX, -explorer.offsetY, parts);
    assertNotNull(at, Arrays.toString(parts));
    DocumentPanel panel = view;
    run(() -> {
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, at[0], at[1], 1, false, MouseEvent.BUTTON1));
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, at[0], at[1],
          1, false, MouseEvent.BUTTON1));
    });
  }

  /** The space's files: its Open button in the location list (Lister les emplacements first when a space is open). */
  static void openSpace(String folder) throws Exception {
    if (find(view.currentDocument, view.currentDocument.current, 0, 0, "(lister_emplacements") != null) click("(lister_emplacements");
    click("(openLocation", folder);
  }

  /** The middle of the button whose action holds the parts, in the laid-out node at (x, y); null if none. */
  static int[] find(EditorBlock ed, MathNode node, int x, int y, String... parts) {
    if (node == null) return null;
    String kind = String.valueOf(node.getLeft());
    String action = MathNode.render(node.getRight(), 'F', true).toString();
    if (kind.startsWith("bouton") && Arrays.stream(parts).allMatch(action::contains))
      return new int[] {x + node.getValueAt(ed.lineHeight) / 2, y - node.getStyle(ed.lineHeight) / 2};
    boolean scaled = !(node instanceof LayoutBlock);
    for (MathNode l = node.getSubscript(); l != null; l = Cell.cdr(l)) {
      MathNode c = Cell.car(l);
      if (c == null) continue;
      int dx = scaled ? ed.scaleCoordinate(Cell.carInt(c)) : Cell.carInt(c);
      int dy = scaled ? ed.scaleCoordinate(Cell.secondInt(c)) : Cell.secondInt(c);
      int[] at = find(ed, Cell.third(c), x + dx, y + dy, parts);
      if (at != null) return at;
    }
    return null;
  }

  @Test
  void siteWithNewerMegaversionOrNoAnswerIsRefused() throws Exception {
    Path site = data.resolve("site.txt");
    String kept = Files.readString(site);
    Files.writeString(site, kept.replace("megaversion=2", "megaversion=3"));
    try {
      run(item("choix_connexion", null)::doClick);
      assertEquals(List.of(Translator.translate("bad_version_site")), shown);
    } finally {
      Files.writeString(site, kept);
    }
    String serverBase = AppConfig.serverBase;
    AppConfig.serverBase = "http://localhost:1/";
    try {
      run(item("choix_connexion", null)::doClick);
      assertEquals(List.of(Translator.translate("pas_site_epsilon")), shown);
    } finally {
      AppConfig.serverBase = serverBase;
    }
  }

  @Test
  void wrongPasswordIsRefusedWithTheProgramsMessage() throws Exception {
    login("choix_connexion", "alice", "wrong");
    assertEquals(List.of(Translator.translate("utilisateur_inconnu")), shown);
  }

  /** Fichier › Nouveau dossier (cancelled, then answered), a folder's check box, Modifier le titre, Supprimer, Tout cocher. */
  @Test
  void explorerMakesRetitlesAndDeletesAFolder() throws Exception {
    Path space = data.resolve("www/alice");
    Files.writeString(space.resolve("lecon.eplw"), "<eplw>x+1</eplw>");
    login("choix_connexion", "alice", "alice-pw");
    openSpace("alice/");
    menu("explorateur", "nouveau_repertoire"); // the prompt is closed: cancelled
    assertFalse(Files.exists(space.resolve("_")));
    run(item("explorateur", "nouveau_repertoire")::doClick, "chap", "Cours de maths");
    assertTrue(Files.isDirectory(space.resolve("chap")));
    assertTrue(explorer().contains("chap Cours de maths"), explorer());

    click("(unchecked", "chap/");
    run(item("explorateur", "editer_repertoire")::doClick, "Chapitre un");
    assertEquals(List.of("[Cours de maths]"), shown);
    assertTrue(explorer().contains("chap Chapitre un"), explorer());

    click("(unchecked", "chap/");
    run(item("explorateur", "supprimer_fichier")::doClick);
    assertFalse(Files.exists(space.resolve("chap")));
    click("(tout_cocher");
    assertNotNull(find(view.currentDocument, view.currentDocument.current, 0, 0, "(checked", "lecon.eplw"));
  }

  /** In a space's sub-subfolder, the parent folder button goes back one level and lists that folder. */
  @Test
  void explorerParentButtonGoesBackOneFolder() throws Exception {
    Files.createDirectories(data.resolve("www/alice/cours/chap"));
    login("choix_connexion", "alice", "alice-pw");
    openSpace("alice/");
    click("(openItem", "cours/");
    click("(openItem", "chap/");
    click("(openItem", "..");
    assertNotNull(find(view.currentDocument, view.currentDocument.current, 0, 0, "(openItem", "chap/"));
    assertEquals("cours/", AppConfig.getSessionKey());
    click("(openItem", "..");
  }

  /** Lister les emplacements, a location's check box, Espace › Taille de l'espace and Éditer espace, its Open button. */
  @Test
  void spaceMenuShowsItsSizeAndEditsItsAttributes() throws Exception {
    Files.writeString(data.resolve("spaces/alice.properties"), "titre=Mes cours\ndomaine=maths\nlangue=fr\n");
    login("choix_connexion", "alice", "alice-pw");
    openSpace("alice/");
    click("(lister_emplacements");
    assertTrue(explorer().contains(Translator.translate("cliquer_ouvrir")));
    click("(unchecked", "alice/");
    run(item("explorateur", "taille_espace")::doClick);
    assertTrue(shown.get(0).endsWith(Translator.translate("taille_maxi") + " 10240 Ko"), shown.toString());

    run(item("explorateur", "editer_espace")::doClick, "Cours de Alice", "*", "*");
    assertEquals("[[Mes cours], [maths], [fr]]", shown.stream().filter(s -> s.startsWith("[")).toList().toString());
    assertTrue(Files.readString(data.resolve("spaces/alice.properties")).contains("titre=Cours de Alice"));

    click("(openLocation", "alice/");
    assertFalse(explorer().contains(Translator.translate("cliquer_ouvrir")));
  }

  /** Web › Enregistrer sur le web sous…: title prompt, the location's Open button, the save button; then Web › Entrer URL. */
  @Test
  void documentPublishedOnTheWebReopensByItsAddress() throws Exception {
    login("choix_connexion", "bob", "bob-pw");
    click("(document ");
    send("nouveau", "onglet", "");
    view = documentView();
    for (String key : new String[] {"H", "i", " ", "math-texte", "x", "^", "2", "+", "1"}) send("insere", key, "");
    run(item("webwriteas", "eplwhtml")::doClick, "Fractions|Alice");
    click("(openLocation", "bob/");
    click("(saveNew");
    click("(document ");
    String url = block().placeholder;
    Path published = data.resolve("www/bob").resolve(url.substring(url.lastIndexOf('/') + 1));
    assertTrue(Files.readString(published).contains("<math>[!CP!x^[2+1]]</math>"));
    assertTrue(Files.readString(published).contains("\"Fractions\""));

    send("nouveau", "onglet", "");
    view = documentView();
    run(item("entrer_url", null)::doClick, url);
    view = documentView();
    assertEquals(url, block().placeholder);
    assertTrue(MathNode.render(block().current, 'F', true).toString().contains("<math>[!CP!x^[2+1]]</math>"));
    // the address of its folder opens that space in the explorer
    run(item("entrer_url", null)::doClick, url.substring(0, url.lastIndexOf('/') + 1));
    assertTrue(explorer().contains(published.getFileName().toString()), explorer());
  }

  /** Envoyer › Envoyer directement: the panel's sender, recipient and subject, then its Envoyer button. */
  @Test
  void mailPanelSendsTheDocumentThroughTheServer() throws Exception {
    send("nouveau", "onglet", "");
    view = documentView();
    type("Bonjour tout le monde ");
    for (String key : new String[] {"math-texte", "x", "+", "1"}) send("insere", key, "");
    run(item("affichePanneauCourrier", null)::doClick);
    assertEquals(List.of(), shown);
    MailPanel panel = all(frame.getLayeredPane(), MailPanel.class).get(0);
    List<JTextField> fields = all(panel, JTextField.class); // sender, to, cc, bcc, subject
    assertEquals("Bonjour tout le monde x+1", fields.get(4).getText());
    onEventThread(() -> {
      fields.get(0).setText("alice@example.org");
      fields.get(1).setText("carol@example.org");
    });
    run(() -> button(panel, Translator.translate("envoyer")).doClick());
    assertEquals(List.of(Translator.translate("courrier_envoye")), shown);
    try (Stream<Path> mails = Files.list(data.resolve("mail"))) {
      String mail = Files.readString(mails.findFirst().orElseThrow());
      assertTrue(mail.contains("destinataire: carol@example.org") && mail.contains("sujet: Bonjour tout le monde x+1"), mail);
      assertTrue(mail.contains("alice@example.org") && mail.contains("Bonjour tout le monde"), mail);
    }
  }

  /** Envoyer › Envoyer directement, Times New Roman chosen, then Annuler: the font setting is the one from before. */
  @Test
  void mailPanelCancelKeepsTheFontSetting() throws Exception {
    String font = AppConfig.defaultFontName;
    run(item("affichePanneauCourrier", null)::doClick);
    MailPanel panel = all(frame.getLayeredPane(), MailPanel.class).get(0);
    run(() -> button(panel, Translator.translate("timesnewroman")).doClick());
    assertEquals("times", AppConfig.defaultFontName);
    run(() -> button(panel, Translator.translate("annuler")).doClick());
    assertEquals(font, AppConfig.defaultFontName);
  }

  /** Envoyer › Copier pour un courriel: the reading note in the user's language, then the document. */
  @Test
  void copyForAMailClientCarriesTheReadingNote() throws Exception {
    type("Bonjour");
    run(item("copiercoller", "copierpouremail")::doClick);
    String text = clipboard();
    assertTrue(text.contains(Translator.translate("message_epsilon1")) && !text.contains("message_epsilon"), text);
    assertTrue(text.contains("Bonjour"), text);
  }

  /** Connexion › Modifier les attributs utilisateur, then Changer le mot de passe, each after its login. */
  @Test
  void profileAndPasswordChangesReachTheServerAndTheSettings() throws Exception {
    Path accounts = data.resolve("accounts.txt");
    Files.writeString(accounts, Files.readString(accounts) + "carol:carol-pw:Petit:Carole:student:1024\n");
    Files.createDirectories(data.resolve("www/carol"));
    login("choix_connexion_attributs", "carol", "carol-pw", "Grand|Caroline|*");
    assertTrue(Files.readString(accounts).contains("carol:carol-pw:Grand:Caroline:student:"));
    login("choix_connexion_password", "carol", "carol-pw", "neuf-pw|neuf-pw");
    assertTrue(Files.readString(accounts).contains("carol:neuf-pw:Grand:Caroline:"));
    assertEquals(MathNode.encodeSimple(StringUtils.encodeNibbles("neuf-pw")), CalcResolver.evaluateString(block(), "passwd"));
  }

  @Test
  void versionCheckAndUsagePingRunAtStart() throws Exception {
    Path pings = data.resolve("pings.txt");
    for (int i = 0; i < 100 && !Files.exists(pings); i++) Thread.sleep(100);
    assertTrue(Files.readString(pings).contains("\t1\t" + AppConfig.buildDownloadUrl(block().rootElement)));
    assertEquals("url=https://downloads.example/W2.8.txt", AppConfig.lastError);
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
    run(() -> reply[0] = ServerApi.postParams(url, new String[] {"a"}, new String[] {"1"}));
    assertEquals(List.of(Translator.translate("erreur").toUpperCase() + "\n" + Translator.translate("erreur_envoi")), shown);
    assertEquals("", reply[0]);
  }
}
