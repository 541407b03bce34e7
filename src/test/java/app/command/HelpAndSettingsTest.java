package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import app.calc.AppConfig;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.editor.ProgramStart;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.ui.MainFrame;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help pages (home, about, development examples), calculation settings, parameters. */
class HelpAndSettingsTest {

  @TempDir static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The text of the page the preview window shows (help pages, parameter tables). */
  static String shown() {
    for (Frame f : Frame.getFrames())
      if (f instanceof MainFrame && f.isShowing()) return MathNode.toTrimmedString(((MainFrame) f).panel.currentDocument.current);
    return "";
  }

  /** The palette's about button shows the version; Aide › Accueil shows the description line, the version link and the folder buttons. */
  @Test
  void aboutShowsTheVersionAndHomeItsDescriptionLinkAndFolderButtons() throws Exception {
    send("message_accueil", "a_propos", "");
    assertTrue(shown().contains("version " + AppConfig.getVersionDescription(block().rootElement, false, false).replaceAll(".*version ", "").split(" ")[0]), shown());
    assertTrue(shown().contains("(http://www.editions.example)"), shown());
    menu("message_accueil", "");
    MathNode page = view.currentDocument.current;
    assertEquals("accueil", view.currentDocument.elementName);
    assertTrue(MathNode.toTrimmedString(page).contains(" : " + Translator.translate("epsilon_writer_descri")), MathNode.toTrimmedString(page));
    assertFalse(Translator.translate("epsilon_writer_descri").contains("epsilon_writer_descri"));
    // The version link (chargerweb), the close and the two folder buttons over their arrow image,
    // and no node of the page has a null child.
    assertEquals(4, count(page, LabelKeys.labelUnaryButton));
    assertEquals(3, count(page, LabelKeys.labelImage));
    send("fermer", "", ""); // the home's close button
    assertEquals("document", view.currentDocument.elementName);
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

  /** Aide › operators and commands: a row per operator with its example and LaTeX command; elementary examples: each operator's first example; other examples: the further ones. */
  @Test
  void operatorReferenceAndExamplesListTheOperators() throws Exception {
    menu("exemples", "com");
    assertTrue(shown().replaceAll("\\s+", " ").contains("a/b \\frac"), shown());
    menu("exemples", "elem");
    assertTrue(shown().contains("n!") && !shown().contains("e^(x+1)"), shown());
    menu("exemples", "autres");
    assertTrue(shown().contains("e^(x+1)") && !shown().contains("n!"), shown());
  }

  /** The Calcul tab's combos send these options; they are kept in the options file. */
  @Test
  void calculationSettingIsKeptInTheOptionsFile() throws Exception {
    send("options", "AlgDynFort", "");
    send("options", "calculs_7", "");
    java.lang.reflect.Method path = AppFiles.class.getDeclaredMethod("optionsPath", MathNode.class);
    path.setAccessible(true);
    MathNode saved = AppFiles.loadNodeFile((String) path.invoke(null, block().rootElement));
    assertEquals("3", MathNode.toTrimmedString(MathNode.getAttributeNode(saved, LabelKeys.labelAlgLevelDyn)));
    assertEquals("7", MathNode.toTrimmedString(MathNode.getAttributeNode(saved, LabelKeys.labelCalcNum)));
  }

  @Test
  void parameterDialogTableAndDevelopmentExamplesAreShown() throws Exception {
    menu("editer_params", "param-show|D|");
    assertTrue(shown().startsWith(Translator.translate("parametres_appli")), shown());
    menu("editer_params", "param-show|T|");
    assertTrue(shown().startsWith(Translator.translate("tableau_des_parametres")), shown());
    menu("editer_params", "exemples-dev");
    assertTrue(shown().contains(Translator.translate("developpement")), shown());
  }

  /** Options › save params sends writefileAs params_doc|eplw|path (its file chooser's answer): the parameter table goes to name.params_doc.eplw, and Options › parametrise from file reads it back. */
  @Test
  void documentParametersAreSavedToTheirOwnFile() throws Exception {
    block().nextCursor = ParamEditor.newParamRoot();
    MathNode.setAttribute(block().nextCursor, app.layout.CachedNumber.intern(2), LabelKeys.labelAlgLevelDyn);
    send("writefileAs", "params_doc|eplw|" + home.resolve("doc.eplw"), "");
    String saved = Files.readString(home.resolve("doc.params_doc.eplw"));
    assertTrue(saved.matches("(?s).*\"%niv_alg_dyn \".*\"2 \".*"), saved);
    block().nextCursor = null;
    send("readfileparam|D|", home.resolve("doc.params_doc.eplw").toString(), "");
    assertEquals("2", MathNode.toTrimmedString(MathNode.getAttributeNode(block().nextCursor, LabelKeys.labelAlgLevelDyn)));
  }
}
