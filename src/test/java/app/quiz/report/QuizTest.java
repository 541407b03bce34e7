package app.quiz.report;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Translator;
import app.command.CommandHandler;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;

/** A quiz with one math answer zone (jobs 7.3, 7.5): authored, answered, marked, copied for editing and as an image. */
class QuizTest {

  @TempDir
  static Path home;

  private static MathNode context;
  private EditorBlock block;

  @BeforeAll
  static void start() {
    context = ProgramStart.startIn(home);
  }

  @BeforeEach
  void newDocument() {
    block = ProgramStart.newDocument(context);
  }

  private void command(String action, String arg) {
    new CommandHandler(block, action, arg, "", 0, 0, true).processCommand();
  }

  private MathNode zone() {
    return ExprOps.simplify(zonePath(), block.current);
  }

  /** The last paragraph of the document's section. */
  private String lastParagraph() {
    MathNode section = block.current;
    while (section.getLeft() != LabelKeys.labelSection)
      section = FormulaParser.getFirstChild(section);
    return MathNode.toTrimmedString(Cell.lastElement(section.getParent()));
  }

  @Test
  void answerZoneIsMarkedScoredThenEditedAndCopiedAsImage() throws Exception {
    // The author: a question, the math input zone of the Questionnaire menu, the expected answer 2.
    for (String key : new String[] {"1", "+", "1", " ", "="})
      command("insere", key);
    command("insere", "saisxiexmath");
    command("insere", "2");
    assertEquals("2", MathNode.toTrimmedString(FormulaParser.getFirstChild(zone())));

    // The sheet opened in question mode, as the file reader rebuilds it: the zone is empty.
    block.rules.setMode("question", LabelKeys.labelDocument);
    block.current = QuizReportBuilder.processWithReset(block, block.current, -1);
    MathNode sheet = block.current;
    assertTrue(FormulaParser.getFirstChild(zone()).toString().contains("?"), zone().toString());

    // The student answers 2 and asks for the result: the answer is right, the score 1/1.
    answer("2");
    command("resultat", "resultat");
    assertTrue(block.rules.resultMode);
    assertSame(LabelKeys.labelGreen, FormulaParser.getFirstChild(zone()).getLeft());
    assertEquals(Translator.translate("score") + " 1/1", lastParagraph());

    // Another student opens the same sheet and answers 3: wrong, 0/1.
    newDocument();
    block.rules.setMode("question", LabelKeys.labelDocument);
    block.current = sheet;
    answer("3");
    command("resultat", "corriger");
    MathNode marked = FormulaParser.getFirstChild(zone());
    assertSame(LabelKeys.labelRed, marked.getLeft());
    assertEquals("3", MathNode.toTrimmedString(FormulaParser.getFirstChild(marked)));
    assertEquals(Translator.translate("score") + " 0/1", lastParagraph());

    // Edit: the editable copy is in write mode with the expected answer back and no score.
    command("editer", "");
    assertTrue(block.rules.writeEnabled);
    assertEquals("2", MathNode.toTrimmedString(FormulaParser.getFirstChild(zone())));
    assertFalse(lastParagraph().contains("/1"), lastParagraph());

    // Edit > copier_special > image with the zone selected.
    block.selectedElement = new Cell(LabelKeys.labelExpression, zonePath());
    command("copiercoller", "copiercomme_image");
    BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
    assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
  }

  @Test
  void singleChoiceIsConvertedAndMarkedRightThenWrong() {
    command("insere", "chxoxixUnique");
    block.fallback = Cell.append2(itemPath(LabelKeys.labelChoice), CachedNumber.zero);
    assertEquals(4, QuizReportBuilder.choiceKind(item(LabelKeys.labelChoice)));
    command("edite", "to_choix_radios");
    assertEquals(2, QuizReportBuilder.choiceKind(item(LabelKeys.labelChoice)));
    block.fallback = Cell.append2(itemPath(LabelKeys.labelChoice), CachedNumber.zero);
    command("edite", "to_choix_unique");
    assertEquals(4, QuizReportBuilder.choiceKind(item(LabelKeys.labelChoice)));

    // The author checks the first item; the sheet in question mode has nothing checked.
    check(CachedNumber.zero);
    block.rules.setMode("question", LabelKeys.labelDocument);
    MathNode sheet = block.current = QuizReportBuilder.processWithReset(block, block.current, -1);
    assertSame(LabelKeys.labelNothing, Cell.car(item(LabelKeys.labelChoice).getRight()));

    for (int pick = 0; pick < 2; pick++) {
      block.current = sheet;
      check(CachedNumber.intern(pick));
      command("resultat", "corriger");
      assertSame(pick == 0 ? LabelKeys.labelGreen : LabelKeys.labelRed, FormulaParser.getArgAt(paragraph(), 0).getLeft());
      assertEquals(Translator.translate("score") + (pick == 0 ? " 1/1" : " 0/1"), lastParagraph());
    }
  }

  /** The item checked in the choice's flags, as a click on it leaves it. */
  private void check(MathNode index) {
    MathNode choice = item(LabelKeys.labelChoice);
    MathNode expected = Cell.second(choice.getRight());
    MathNode flags = expected == null ? new Cell(new Cell(index)) : new Cell(new Cell(index), expected);
    block.current = app.layout.TreeCursorEdit.replaceBasic(block.current, itemPath(LabelKeys.labelChoice),
        FormulaParser.build(LabelKeys.labelChoice, flags, choice.getParent(), choice.getText()));
  }

  private MathNode paragraph() {
    MathNode para = block.current;
    while (para.getLeft() != LabelKeys.labelParagraph)
      para = FormulaParser.getFirstChild(para);
    return para;
  }

  private MathNode item(MathNode label) {
    return ExprOps.simplify(itemPath(label), block.current);
  }

  /** The path of the first item of that operator in the first paragraph. */
  private MathNode itemPath(MathNode label) {
    MathNode path = null;
    MathNode para = block.current;
    while (para.getLeft() != LabelKeys.labelParagraph) {
      para = FormulaParser.getFirstChild(para);
      path = Cell.append2(path, CachedNumber.zero);
    }
    for (int i = 0; i < FormulaParser.getChildCount(para); i++)
      if (FormulaParser.getArgAt(para, i).getLeft() == label)
        return Cell.append2(path, CachedNumber.intern(i));
    return fail("no " + label + " in " + para);
  }

  /** The path of the answer zone in the first paragraph (the editable copy is a document around the section). */
  private MathNode zonePath() {
    MathNode path = null;
    MathNode para = block.current;
    while (para.getLeft() != LabelKeys.labelParagraph) {
      para = FormulaParser.getFirstChild(para);
      path = Cell.append2(path, CachedNumber.zero);
    }
    for (int i = 0; i < FormulaParser.getChildCount(para); i++)
      if (FormulaParser.getArgAt(para, i).getLeft() == LabelKeys.labelMathInput)
        return Cell.append2(path, CachedNumber.intern(i));
    return fail("no answer zone in " + para);
  }

  /** The student clicks into the zone's slot and types. */
  private void answer(String keys) {
    block.fallback = Cell.concatCopies(zonePath(), new Cell(CachedNumber.zero, LabelKeys.labelInside));
    for (int i = 0; i < keys.length(); i++)
      command("insere", keys.substring(i, i + 1));
  }
}
