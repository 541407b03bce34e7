package app.quiz.report;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Translator;
import app.command.MouseDispatch;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.StyleAttrs;
import app.ui.DocumentPanel;

/**
 * A questionnaire authored through the Questionnaire menu, saved as a
 * question and reopened, answered by typing and by clicks on the choice's buttons, marked, reset
 * and analysed.
 */
class QuizTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The preview window closed, Fichier › Nouveau in a new tab. */
  @BeforeEach
  void newDocument() throws Exception {
    closePreviews();
    send("nouveau", "onglet", "");
  }

  /** The preview windows closed and the focus back in the document, where the menu items act. */
  private static void closePreviews() throws Exception {
    onEventThread(() -> { for (Frame f : Frame.getFrames()) if (f != frame) f.setVisible(false); });
    onEventThread(view::requestFocus);
  }

  /** The section of the document's paragraphs (a reopened file has a document around it). */
  private static MathNode section() {
    MathNode root = block().current;
    return root.getLeft() == LabelKeys.labelDocument ? FormulaParser.getFirstChild(root) : root;
  }

  /** The first node of that operator in the paragraphs of the document. */
  private static MathNode find(MathNode label) {
    for (MathNode paras = section().getParent(); paras != null; paras = Cell.cdr(paras))
      for (MathNode items = Cell.car(paras).getParent(); items != null; items = Cell.cdr(items))
        if (Cell.car(items) instanceof FormulaParser && Cell.car(items).getLeft() == label) return Cell.car(items);
    return fail("no " + label);
  }

  /** A press and release on the first point of the document where the hit test finds what is wanted. */
  private static void click(Predicate<EditorBlock> wanted) throws Exception {
    int[] at = null;
    EditorBlock b = block();
    for (int y = 0; y < 300 && at == null; y += 2)
      for (int x = 0; x < 600 && at == null; x += 2) {
        MouseDispatch.hitTest(b, b.current, -b.offsetX, -b.offsetY, x, y, "move");
        if (wanted.test(b)) at = new int[] {x, y};
      }
    assertNotNull(at, "nothing to click");
    int[] point = at;
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      onEventThread(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, point[0], point[1], 1, false, MouseEvent.BUTTON1)));
  }

  /** A click into the zone's slot (a click on its left bar is in front of the zone). */
  private static void clickZone() throws Exception {
    click(b -> b.defaultCursor instanceof Cell
        && ExprOps.hasLocation(b.current, b.defaultCursor, LabelKeys.labelMathInput)
        && FormulaParser.isWrapper(ExprOps.simplify(Cell.allButLast(b.defaultCursor), b.current)));
  }

  /** A click on the button of item n of the choice: the hit ends on the button's kind, behind the item's number. */
  private static void clickButton(int n) throws Exception {
    click(b -> b.upCursor instanceof Cell && FormulaParser.isDivisionLike(Cell.lastElement(b.upCursor))
        && Cell.intAt(b.upCursor, Cell.length(b.upCursor) - 3) == n);
  }

  private static MathNode checked() {
    return Cell.car(find(LabelKeys.labelChoice).getRight());
  }

  private static String zone() {
    return MathNode.toText(FormulaParser.getFirstChild(find(LabelKeys.labelMathInput)), '0', false).trim();
  }

  private static String lastParagraph() {
    return MathNode.toTrimmedString(Cell.lastElement(section().getParent()));
  }

  @Test
  void aZoneAndAChoiceAreAuthoredAnsweredMarkedAndReset() throws Exception {
    // The author: a math input zone holding the expected 2, a choice of radio buttons whose first
    // item, typed in, is ticked by a click as the expected one.
    type("1+1 = ");
    menu("insere", "saisxiexmath");
    type("2");
    assertEquals("2", zone());
    key(KeyEvent.VK_RIGHT, 0);
    type("\nCiel ");
    menu("insere", "chxoxix");
    type("bleu");
    assertTrue(MathNode.toTrimmedString(find(LabelKeys.labelChoice)).contains("bleu"));
    clickButton(0);
    assertEquals("(0)", MathNode.toParenString(checked()));

    // Fichier › Enregistrer en mode question, reopened as the student gets it (not in author
    // mode): the zone empty and nothing ticked.
    Path file = home.resolve("quiz.eplw");
    send("writefileAs", "question|eplw|" + file, "");
    send("nouveau", "onglet", "");
    send("readfile", home.resolve("quiz.res.eplw").toString(), "");
    assertTrue(block().rules.questionMode);
    assertEquals("?", zone());
    // The empty zone is laid out between two bars, drawn in blue as its operator carries reponse.
    assertSame(LabelKeys.labelVertBar, Cell.third(Cell.car(find(LabelKeys.labelMathInput).getSecondaryChild())));
    assertSame(LabelKeys.labelNothing, checked());

    // The student clicks into the zone's slot (a click on its left bar is in front of the zone), types 2
    // and ticks the second item: one right of two.
    clickZone();
    type("2");
    clickButton(1);
    assertEquals("(1)", MathNode.toParenString(checked()));
    // Résultat › Score shows the score the marking gives; the sheet is not marked.
    menu("resultat", "score");
    assertTrue(previewShows(Translator.translate("score") + " 1/2"));
    assertEquals("2", zone());
    closePreviews();
    menu("resultat", "resultat");
    assertSame(LabelKeys.labelGreen, FormulaParser.getFirstChild(find(LabelKeys.labelMathInput)).getLeft());
    // The wrong choice's paragraphs are drawn in red (their colour code).
    assertEquals(4, StyleAttrs.getColorCode(FormulaParser.getFirstChild(find(LabelKeys.labelChoice))));
    assertEquals(Translator.translate("score") + " 1/2", lastParagraph());

    // Réinitialiser again: no mark and no score are left.
    menu("resultat", "reset");
    assertEquals("?", zone());
    assertFalse(lastParagraph().contains("/2"), lastParagraph());
    assertEquals(0, StyleAttrs.getColorCode(FormulaParser.getFirstChild(find(LabelKeys.labelChoice))));

    // The analysis of the answer typed and the explanations show in the preview window.
    clickZone();
    type("2");
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    assertTrue(previewTitled(Translator.translate("analyseReponse")));
    assertTrue(previewShows(Translator.translate("equivalent")));
    menu("edite", "scoreExplication");
    assertTrue(previewShows(Translator.translate("Message_score_")));
    menu("edite", "nivComparaison");
    assertTrue(previewShows(Translator.translate("Message_niveau_comp_")));
  }

  private static boolean previewTitled(String title) {
    for (Frame f : Frame.getFrames())
      if (f.isShowing() && f.getTitle().equals(title)) return true;
    return false;
  }

  /** A preview window shows a document holding that text. */
  private static boolean previewShows(String text) {
    for (Frame f : Frame.getFrames())
      for (DocumentPanel p : all(f, DocumentPanel.class))
        if (f.isShowing() && f != frame && p.currentDocument != null
            && MathNode.toTrimmedString(p.currentDocument.current).replaceAll("\\s+", " ").contains(text)) return true;
    return false;
  }

  /** Édition › Cacher les questions (F7) hides the question mark of an empty slot; F7 again shows it. */
  @Test
  void f7HidesTheQuestionMarksAndShowsThemAgain() throws Exception {
    menu("insere", "saisxiexmath");
    key(KeyEvent.VK_F7, 0);
    assertTrue(FormulaParser.isTaggedWrapper(FormulaParser.getFirstChild(find(LabelKeys.labelMathInput))));
    key(KeyEvent.VK_F7, 0);
    assertEquals("?", zone());
  }

  /** A single choice: typed into, its expected item ticked by a click, answered and marked as the others. */
  @Test
  void aSingleChoiceIsFilledAnsweredAndMarked() throws Exception {
    type("Ciel ");
    menu("insere", "chxoxixUnique");
    type("bleu");
    assertTrue(MathNode.toTrimmedString(find(LabelKeys.labelChoice)).contains("bleu"));
    clickButton(0);
    send("writefileAs", "question|eplw|" + home.resolve("unique.eplw"), "");
    send("nouveau", "onglet", "");
    send("readfile", home.resolve("unique.res.eplw").toString(), "");
    clickButton(0);
    menu("resultat", "resultat");
    assertEquals(Translator.translate("score") + " 1/1", lastParagraph());
    assertEquals(3, StyleAttrs.getColorCode(FormulaParser.getFirstChild(find(LabelKeys.labelChoice))));
  }

  /** The student's 3, BackSpace, 2 in a zone whose answer is 2: the zone keeps its expected answer and is right. */
  @Test
  void anAnswerCorrectedWithBackSpaceIsMarkedRight() throws Exception {
    menu("insere", "saisxiexmath");
    type("2");
    send("writefileAs", "question|eplw|" + home.resolve("zone.eplw"), "");
    closeDocument();
    send("readfile", home.resolve("zone.res.eplw").toString(), "");
    clickZone();
    type("3");
    key(KeyEvent.VK_BACK_SPACE, 0);
    type("2");
    assertEquals("2", zone());
    menu("resultat", "resultat");
    assertEquals(Translator.translate("score") + " 1/1", lastParagraph());
    closeDocument();
  }

  /** A marked sheet saved (as answered.result.eplw) reopens with the student's tick and answer, its marks and one score. */
  @Test
  void aSavedResultSheetReopensAsItWasSaved() throws Exception {
    type("1+1 = ");
    menu("insere", "saisxiexmath");
    type("2");
    key(KeyEvent.VK_RIGHT, 0);
    type("\nCiel ");
    menu("insere", "chxoxix");
    type("bleu");
    clickButton(0);
    send("writefileAs", "question|eplw|" + home.resolve("sheet.eplw"), "");
    closeDocument();
    send("readfile", home.resolve("sheet.res.eplw").toString(), "");
    clickZone();
    type("2");
    clickButton(0);
    menu("resultat", "resultat");
    send("writefileAs", "write|eplw|" + home.resolve("answered.eplw"), "");
    closeDocument();
    send("readfile", home.resolve("answered.result.eplw").toString(), "");
    assertEquals("(0)", MathNode.toParenString(checked()));
    assertEquals("{green}2", zone());
    assertEquals(3, StyleAttrs.getColorCode(FormulaParser.getFirstChild(find(LabelKeys.labelChoice))));
    assertEquals(Translator.translate("score") + " 2/2", lastParagraph());
    assertEquals(1, MathNode.toTrimmedString(section()).split(Translator.translate("score")).length - 1);
    closeDocument();
  }

  /** Check boxes: a click toggles its item, the others stay as they are. */
  @Test
  void aClickTogglesACheckBox() throws Exception {
    type("Fruits ");
    menu("insere", "chxoxixCase");
    clickButton(0);
    clickButton(1);
    assertEquals("(0 1)", MathNode.toParenString(checked()));
    clickButton(0);
    assertEquals("(1)", MathNode.toParenString(checked()));
  }

  /**
   * With a zone, Fichier › Enregistrer en mode test, Édition › Copier comme test and Envoyer ›
   * Copier pour un courriel (test) show; with an answer too, Enregistrer en mode test asks for the password.
   */
  @Test
  void testModeIsOfferedWithAZone() throws Exception {
    menu("insere", "saisxiexmath");
    type("2");
    assertTrue(item("writefileAs", "test|eplw|?").isVisible());
    assertTrue(item("copiercoller", "copiercomme_test").isVisible());
    assertTrue(item("copiercoller", "copierpouremail_test").isVisible());
    key(KeyEvent.VK_RIGHT, 0);
    type("\n");
    menu("insere", "rexpoxnxse");
    type("4");
    messages();
    menu("writefileAs", "test|eplw|?");
    assertEquals(java.util.List.of(Translator.translate("saisie_passe_ou_vide")), messages());
    closeDocument();
  }
}
