package app.command;

import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.dialog.AppFiles;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help pages (10.1 home, 10.2 about, 4.9 development examples), calculation settings (4.3), parameters (7.7). */
class HelpAndSettingsTest {

  @TempDir static Path home;
  static MathNode context;
  EditorBlock block, accueil;
  MathNode[] shown = new MathNode[1];

  @BeforeAll
  static void start() { context = ProgramStart.startIn(home); }

  /** A new document in a view that keeps what it is asked to show. */
  @BeforeEach
  void newDocument() {
    EditorBlock[] self = new EditorBlock[1];
    EditorView view = (EditorView) Proxy.newProxyInstance(EditorView.class.getClassLoader(),
        new Class<?>[] {EditorView.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getRoot": return context;
            case "resolveNode": case "documentPrincipal": case "getSelection": case "findBlock": return self[0];
            case "findNode": return "accueil".equals(a[0]) ? accueil : self[0];
            case "replaceRange": case "insertAt": shown[0] = (MathNode) a[0]; return null;
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : null;
        });
    accueil = new EditorBlock(null, 800, 600, view, "principal", "accueil");
    block = self[0] = new EditorBlock(null, 800, 600, view, "principal", "document");
    HomePanel.loadIcons();
    assertTrue(new CommandHandler(block, "nouveau", "", "", 0, 0).processCommand());
  }

  String shownText() { return MathNode.toTrimmedString(shown[0]); }

  @Test
  void aboutShowsTheVersionAndHomeShowsItsFooter() {
    new CommandHandler(block, "message_accueil", "a_propos", "", 0, 0).processCommand();
    assertTrue(shownText().contains("version " + AppConfig.getVersionDescription(context, false, false).replaceAll(".*version ", "").split(" ")[0]), shownText());
    assertTrue(shownText().contains("(http://www.editions.example)"), shownText());
    new CommandHandler(accueil, "message_accueil", "", "", 0, 0).processCommand();
    assertNotNull(HomePanel.cachedHome);
    // The version link (chargerweb) and the folder buttons over their arrow image are built as
    // the panel's buttons, and no node of the page has a null child.
    assertTrue(count(HomePanel.cachedHome, LabelKeys.labelImage) > 0);
    assertEquals(count(HomePanel.cachedHome, LabelKeys.labelImage) + 1, count(HomePanel.cachedHome, LabelKeys.labelUnaryButton));
  }

  static int count(MathNode n, MathNode operator) {
    if (!(n instanceof FormulaParser)) return 0;
    int c = n.getLeft() == operator ? 1 : 0;
    for (MathNode p = n.getParent(); p != null; p = Cell.cdr(p)) {
      assertNotNull(Cell.car(p), n.getLeft() + " has a null child");
      c += count(Cell.car(p), operator);
    }
    return c;
  }

  @Test
  void operatorReferenceAndExamplesListTheOperators() {
    // Help > operators and commands: a row per operator with its example and LaTeX command;
    // elementary examples: each operator's first example; other examples: the further ones.
    new CommandHandler(block, "exemples", "com", "", 0, 0).processCommand();
    assertTrue(shownText().replaceAll("\\s+", " ").contains("a/b \\frac"), shownText());
    new CommandHandler(block, "exemples", "elem", "", 0, 0).processCommand();
    assertTrue(shownText().contains("n!") && !shownText().contains("e^(x+1)"), shownText());
    new CommandHandler(block, "exemples", "autres", "", 0, 0).processCommand();
    assertTrue(shownText().contains("e^(x+1)") && !shownText().contains("n!"), shownText());
  }

  @Test
  void calculationSettingIsKeptInTheOptionsFile() throws Exception {
    new CommandHandler(block, "options", "AlgDynFort", "", 0, 0).processCommand();
    new CommandHandler(block, "options", "calculs_7", "", 0, 0).processCommand();
    java.lang.reflect.Method path = AppFiles.class.getDeclaredMethod("optionsPath", MathNode.class);
    path.setAccessible(true);
    MathNode saved = AppFiles.loadNodeFile((String) path.invoke(null, context));
    assertEquals("3", MathNode.toTrimmedString(MathNode.getAttributeNode(saved, LabelKeys.labelAlgLevelDyn)));
    assertEquals("7", MathNode.toTrimmedString(MathNode.getAttributeNode(saved, LabelKeys.labelCalcNum)));
  }

  @Test
  void parameterDialogTableAndDevelopmentExamplesAreShown() {
    new CommandHandler(block, "editer_params", "param-show|D|", "", 0, 0).processCommand();
    assertTrue(shownText().startsWith("parametres_appli"), shownText());
    shown[0] = null;
    new CommandHandler(block, "editer_params", "param-show|T|", "", 0, 0).processCommand();
    assertTrue(shownText().startsWith("tableau_des_parametres"), shownText());
    shown[0] = null;
    new CommandHandler(block, "editer_params", "exemples-dev", "", 0, 0).processCommand();
    assertTrue(shownText().contains("developpement"), shownText());
  }

  /** Options › save params sends writefileAs params_doc|eplw|path: the parameter table goes to name.params_doc.eplw, and reads back. */
  @Test
  void documentParametersAreSavedToTheirOwnFile() throws Exception {
    block.nextCursor = ParamEditor.newParamRoot();
    MathNode.setAttribute(block.nextCursor, app.layout.CachedNumber.intern(2), LabelKeys.labelAlgLevelDyn);
    new CommandHandler(block, "writefileAs", "params_doc|eplw|" + home.resolve("doc.eplw"), "", 0, 0).processCommand();
    String saved = java.nio.file.Files.readString(home.resolve("doc.params_doc.eplw"));
    assertTrue(saved.matches("(?s).*\"%niv_alg_dyn \".*\"2 \".*"), saved);
    assertEquals("", block.caption);
    // Options › parametrise from file reads them back
    block.nextCursor = null;
    new CommandHandler(block, "readfileparam|D|", home.resolve("doc.params_doc.eplw").toString(), "", 0, 0).processCommand();
    assertEquals("2", MathNode.toTrimmedString(MathNode.getAttributeNode(block.nextCursor, LabelKeys.labelAlgLevelDyn)));
  }
}
