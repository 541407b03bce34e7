package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Translator;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.ui.DocumentPanel;

/**
 * Jobs that rest on the operator data (operateurs.txt): plain text of a formula and of a link (2.2),
 * in-document buttons, plots (4.4), generated variants and Édition › Changer opérateur.
 */
class OperatorJobsTest {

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

  private static final int CTRL = KeyEvent.CTRL_DOWN_MASK;

  /** Text, F2 and a relation, Ctrl+A, Ctrl+C: the clipboard's text is the formula as typed; a link copies too. */
  @Test
  void aTypedFormulaCopiesAsPlainText() throws Exception {
    type("Bonjour ");
    key(KeyEvent.VK_F2, 0);
    type("2x+3x=10");
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Bonjour 2x+3x=10", clipboard().trim());
    // The saved source wraps the relation with its sign once.
    assertEquals(1, MathNode.render(block().current, 'F', true).toString().split("expMathEtInfo").length - 1);

    key(KeyEvent.VK_END, 0);
    menu("insere", "{linkxx {mText \"http:\"}}");
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Bonjour 2x+3x=10 http:", clipboard().trim());
  }

  /** F2, the formula, Right, then the Tracer tab's red button (setColor red). */
  private static void plot(String formula) throws Exception {
    key(KeyEvent.VK_F2, 0);
    type(formula);
    key(KeyEvent.VK_RIGHT, 0);
    send("setColor", "red", "");
  }

  /** Where the layout put, in the panel's document, the in-document button whose info starts with the command. */
  private static Point button(DocumentPanel panel, String command) throws Exception {
    Point[] at = {null};
    onEventThread(() -> {
      EditorBlock b = panel.currentDocument;
      for (int y = 0; y < 2000 && at[0] == null; y += 3)
        for (int x = 0; x < 600 && at[0] == null; x += 4) {
          MouseDispatch.hitTest(b, b.current, -b.offsetX, -b.offsetY, x, y, "down");
          if (b.upCursor instanceof Cell
              && String.valueOf(ExprOps.simplify(Cell.allButLast(b.upCursor), b.current).getRight()).startsWith("(" + command))
            at[0] = new Point(x, y);
        }
    });
    assertNotNull(at[0], "no button " + command);
    return at[0];
  }

  /** The message boxes showing. */
  private static List<JOptionPane> dialogs() {
    List<JOptionPane> panes = new ArrayList<>();
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing()) panes.addAll(all((JDialog) w, JOptionPane.class));
    return panes;
  }

  /** A press and a release of the left button at p on the panel. */
  private static void click(DocumentPanel panel, Point p) throws Exception {
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      onEventThread(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
  }

  /** The text of the showing preview window (the program's messages and button panels), which closes. */
  private static String preview() throws Exception {
    String text = "";
    for (Window w : Window.getWindows())
      if (w.isShowing() && w != frame)
        for (DocumentPanel p : all(w, DocumentPanel.class)) {
          text = MathNode.toTrimmedString(p.currentDocument.current);
          onEventThread(() -> w.setVisible(false));
        }
    onEventThread(view::registerWithControllers);
    return text;
  }

  /** The toolbar's Paramétrer le document (editer_params), answered yes: the choices and ok clicked on its pages set the parameters. */
  @Test
  void aClickOnAnInDocumentButtonRunsItsCommand() throws Exception {
    SwingUtilities.invokeLater(() -> {
      CommandHandler c = new CommandHandler(block(), "editer_params", "param-edit|D|1|", "", 0, 0, true);
      if (c.processCommand()) view.handleAction(c);
    });
    for (int i = 0; i < 100 && dialogs().isEmpty(); i++) Thread.sleep(50);
    for (JOptionPane pane : dialogs()) SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
    onEventThread(() -> { });
    DocumentPanel page = all(frame.getContentPane(), DocumentPanel.class).stream().filter(Component::isShowing)
        .filter(p -> p.currentDocument.elementName.equals("choixGen")).findFirst().get();
    click(page, button(page, "oui ((calcul_exact"));
    click(page, button(page, "ok"));
    // The document's algebra level (personnalisé) opens the page of its rules, whose ok ends the editing.
    click(page, button(page, "non ((factorisation_a2_b2"));
    click(page, button(page, "ok"));
    assertEquals("document", block().elementName);
    assertEquals("oui", MathNode.getAttributeString(block().nextCursor, "calcul_exact"));
    assertEquals("non", MathNode.getAttributeString(block().nextCursor, "factorisation_a2_b2"));
  }

  /**
   * y=x^2 gets its colour square, width and menu buttons; a click on the square hands the curve to the
   * plotter (the writer site: declined, its address goes to the clipboard). x^2 is no curve: a message.
   */
  @Test
  void aTypedFunctionGivesItsCurveButtonsAndItsPlot() throws Exception {
    plot("y=x^2");
    MathNode buttons = ExprOps.findAll(block().current, LabelKeys.labelUnaryButton, false);
    assertEquals(2, Cell.length(buttons));
    MathNode square = FormulaParser.getFirstChild(ExprOps.simplify(Cell.car(buttons), block().current));
    assertEquals("\u25a0", FormulaParser.leftDelimiter(square));
    click(view, button(view, "tracerBtn red"));
    assertEquals(List.of(Translator.translate("tracer_navigateur"), Translator.translate("url_presse_papier")), messages());
    String content = clipboard().replaceAll(".*content=([^&]*)&.*", "$1").replace('-', '+').replace('_', '/').replace('.', '=');
    assertTrue(new String(Base64.getDecoder().decode(content), "UTF-8").contains("y=x^[2]"));

    send("nouveau", "onglet", "");
    plot("x^2");
    assertTrue(preview().startsWith(Translator.translate("fonction_non_tracable")));
  }

  /**
   * A document holding "Voici 2x+a pour 1≤a≤3" (as the program writes it), opened; End, Shift+Home
   * select the paragraph; Générer puts one paragraph per value of a in its place.
   */
  @Test
  void generateGivesOneVariantPerValueOfTheParameter() throws Exception {
    type("Voici ");
    Path file = home.resolve("pour.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    String saved = Files.readString(file);
    int end = saved.indexOf("</Eps8Par-1>", saved.indexOf("Voici"));
    Files.writeString(file, saved.substring(0, end) + "<math>{for 2x+a 1<=a<=3}</math>\n" + saved.substring(end));
    send("readfile", file.toString(), "");
    key(KeyEvent.VK_END, 0);
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    send("generer", "", "");
    List<String> variants = new ArrayList<>();
    for (MathNode p = FormulaParser.getFirstChild(block().current).getParent(); p != null; p = Cell.cdr(p))
      variants.add(MathNode.toTrimmedString(Cell.car(p)).trim().replaceAll("\\s+", " "));
    variants.sort(null);
    assertEquals(List.of("Voici 2x+1", "Voici 2x+2", "Voici 2x+3"), variants);
  }

  /** F2, p+q, the caret before q, Édition › Changer opérateur: the sum becomes its neighbour p±q. */
  @Test
  void changeOperatorTurnsTheSumIntoItsNeighbour() throws Exception {
    key(KeyEvent.VK_F2, 0);
    type("p+q");
    key(KeyEvent.VK_LEFT, 0);
    menu("edite", "changer_operateur");
    MathNode formula = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    assertEquals("p+-q", MathNode.toTrimmedString(formula).replace(" ", ""));
  }
}
