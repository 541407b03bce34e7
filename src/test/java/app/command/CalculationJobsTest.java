package app.command;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/** The calculation jobs of the Calcul tab and menus, run as their triggers send them to CommandHandler. */
class CalculationJobsTest {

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

  /** The formula as the document's only formula, selected whole (document > section > paragraph > formula). */
  private void select(String formula) {
    block.current = LayoutBlock.wrapDefault(MathNode.parseMathString(formula));
    MathNode path = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0));
    block.selectedElement = Cell.cons(LabelKeys.labelExpression, path);
  }

  /** The formula of a document's first paragraph. */
  private static String formulaOf(MathNode doc) {
    return MathNode.toTrimmedString(FormulaParser.getArgAt(FormulaParser.getArgAt(FormulaParser.getArgAt(doc, 0), 0), 0));
  }

  /**
   * Job 4.1, a Calcul tab button or Ctrl+= (`calculer N`) on the selected formula: the formatted
   * result is offered as the one candidate of the completion popup (the block's insertionPoint).
   */
  private String calculate(String formula, String button) {
    select(formula);
    block.insertionPoint = null;
    // openDocumentPanel hands the candidates to the popup and ends the command with false
    assertFalse(new CommandHandler(block, "calculer", button, "", 0, 0, true).processCommand());
    assertEquals(1, Cell.length(block.insertionPoint), formula + " " + button);
    return formulaOf(Cell.car(Cell.car(block.insertionPoint)));
  }

  @Test
  void calculButtonsGiveTheExactApproximateDecimalAndFractionForms() {
    assertEquals("1/2", calculate("1/3+1/6", "1"));
    assertEquals("1/2", calculate("1/3+1/6", "7"));
    assertEquals("1", calculate("(1+2)/3", "1"));
    assertEquals(". 1 414", calculate("sqrt(2)", "-1"));
    assertEquals(". 0 5", calculate("1/2", "-2"));
    assertEquals("1/2", calculate("{dec 0 5}", "-3"));
    // a division by zero is offered as the undefined expression
    assertEquals("undefined", calculate("1/0", "-1"));
    assertEquals("expression_indefinie", MathNode.toTrimmedString(Cell.nth(Cell.car(block.insertionPoint), 3)).replace(" ", ""));
  }

  /** The message of the next dialog the program shows, closed as the user would close it (no). */
  private static String nextMessage() throws Exception {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          String[] text = {""};
          SwingUtilities.invokeAndWait(() -> {
            text[0] = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
            w.dispose();
          });
          return text[0];
        }
      }
      Thread.sleep(100);
    }
    return "";
  }

  /**
   * Job 4.4: palette-tracer's red (`setColor red`) with the caret behind y=x^2 puts the curve's
   * colour square, its (2px) width and the menu button on the line; a click on the square
   * (Explorer.dispatchCommand, as MouseDispatch sends a button of the document) traces the line,
   * which this program hands to the writer site: declined, its address goes to the clipboard.
   */
  @Test
  void tracerPaletteAddsTheCurveButtonsAndTheirClickSendsTheLineToTheWriter() throws Exception {
    select("y=x^2");
    block.selectedElement = LabelKeys.labelNothing;
    block.fallback = new Cell(CachedNumber.intern(0), CachedNumber.intern(0), CachedNumber.intern(0), LabelKeys.labelBehind);
    assertTrue(new CommandHandler(block, "setColor", "red", "", 0, 0).processCommand());
    MathNode buttons = ExprOps.findAll(block.current, LabelKeys.labelUnaryButton, false);
    assertEquals(2, Cell.length(buttons));
    MathNode square = ExprOps.simplify(Cell.car(buttons), block.current);
    assertEquals("tracerBtn", Cell.carString(square.getRight()));
    assertEquals("red", Cell.secondString(square.getRight()));
    assertEquals("y=x^2", formulaOf(block.current));

    block.upCursor = Cell.append2(Cell.copy(Cell.car(buttons)), LabelKeys.labelUnaryButton);
    Thread click = new Thread(() -> Explorer.dispatchCommand(block, LabelKeys.labelUnaryButton, square.getRight()));
    click.start();
    assertEquals(Translator.translate("tracer_navigateur"), nextMessage());
    assertEquals(Translator.translate("url_presse_papier"), nextMessage());
    click.join(10000);
    String url = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(url.matches("https://writer\\.example/writer\\.php\\?content=[-_A-Za-z0-9.]{40,}&lang=.*"), url);
  }

}
