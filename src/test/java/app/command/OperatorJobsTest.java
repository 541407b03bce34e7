package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.Translator;
import app.editor.ProgramStart;
import app.editor2.EditorBlock;
import app.gui.panel.PromptDialog;
import app.layout.Cell;
import app.layout.DocumentLayoutTest;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.ui.DocumentPanel;

/**
 * Jobs that rest on the operator data (operateurs.txt): plain text of a formula and of a link,
 * in-document buttons, plots, generated variants and Édition › Changer opérateur.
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

  /**
   * F2, a fraction over a product or a quotient, or |x|: Ctrl+A, Ctrl+C give a plain text that, pasted alone (as
   * from another program) in a new formula, reads back as the same formula.
   */
  @Test
  void plainTextOfFractionsAndAbsoluteValuesReadsBack() throws Exception {
    String[][] copies = {{"1/2*3", "1/(2*3)"}, {"1/2/3", "1/(2/3)"}, {"1/2x", "1/(2x)"}, {"|x|+1", "|x|+1"},
        {"|x+1|", "|x+1|"}, {"|x-2|*3", "|x-2|3"}};
    for (String[] copy : copies) {
      key(KeyEvent.VK_F2, 0);
      type(copy[0]);
      String typed = MathNode.render(block().current, 'F', true).toString();
      key(KeyEvent.VK_A, CTRL);
      key(KeyEvent.VK_C, CTRL);
      assertEquals(copy[1], clipboard().trim());
      onEventThread(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copy[1]), null));
      key(KeyEvent.VK_DELETE, 0);
      key(KeyEvent.VK_F2, 0);
      key(KeyEvent.VK_V, CTRL);
      String pasted = MathNode.render(block().current, 'F', true).toString();
      assertEquals(typed.replaceAll("(?s).*?(<math>.*?</math>).*", "$1"), pasted.replaceAll("(?s).*?(<math>.*?</math>).*", "$1"));
      key(KeyEvent.VK_A, CTRL);
      key(KeyEvent.VK_DELETE, 0);
    }
    closeDocument();
  }

  /** x+1 alone on the clipboard (as from another program), Ctrl+V behind "abc " and in a new formula: in place. */
  @Test
  void plainTextPastesInTheLine() throws Exception {
    type("abc ");
    onEventThread(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x+1"), null));
    key(KeyEvent.VK_V, CTRL);
    type("*2");
    assertEquals("abc x+1*2", MathNode.toTrimmedString(block().current));
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_DELETE, 0);
    key(KeyEvent.VK_F2, 0);
    key(KeyEvent.VK_V, CTRL);
    assertEquals("x+1", MathNode.toTrimmedString(block().current));
    closeDocument();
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

  /** Whether the renderer, drawing the node in black on white, puts a pixel of the colour. */
  private static boolean drawnIn(MathNode node, Color colour) {
    BufferedImage image = DocumentLayoutTest.draw(node);
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if (image.getRGB(x, y) == colour.getRGB()) return true;
    return false;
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

  /** Where the layout put, in the view's document, the first link button. */
  private static Point link() throws Exception {
    Point[] at = {null};
    onEventThread(() -> {
      EditorBlock b = view.currentDocument;
      for (int y = 0; y < 400 && at[0] == null; y += 3)
        for (int x = 0; x < 600 && at[0] == null; x += 4) {
          MouseDispatch.hitTest(b, b.current, -b.offsetX, -b.offsetY, x, y, "down");
          if (b.upCursor instanceof Cell && Cell.lastElement(b.upCursor) == LabelKeys.labelLinkButton)
            at[0] = new Point(x, y);
        }
    });
    assertNotNull(at[0], "no link");
    return at[0];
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
    // The document's algebra level (personnalisé) opens the page of its rules, whose ok ends the editing;
    // its choices are named in the bundle's words (Mêmes facteurs, not the value sameFactors).
    String rules = MathNode.toTrimmedString(page.currentDocument.current);
    assertTrue(rules.contains(Translator.translate("sameFactors")) && !rules.contains("sameFactors"), rules);
    click(page, button(page, "non ((factorisation_a2_b2"));
    click(page, button(page, "ok"));
    assertEquals("document", block().elementName);
    assertEquals("oui", MathNode.getAttributeString(block().nextCursor, "calcul_exact"));
    assertEquals("non", MathNode.getAttributeString(block().nextCursor, "factorisation_a2_b2"));
  }

  /**
   * Lien › Insérer lien, then a click on the link (write mode): the link editor's text and address
   * make it a link to the site, exported as an HTML link, and written and read back with its address.
   */
  @Test
  void anInsertedLinkIsEditedExportedAndReopened() throws Exception {
    type("Voir ");
    menu("insere", "{linkxx {mText \"http:\"}}");
    Point at = link();
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      SwingUtilities.invokeLater(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1)));
    PromptDialog editor = null;
    for (int i = 0; i < 100 && editor == null; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w instanceof PromptDialog && w.isShowing()) editor = (PromptDialog) w;
    List<JTextField> fields = all(editor, JTextField.class);
    assertEquals("http:", fields.get(0).getText());
    PromptDialog shown = editor;
    SwingUtilities.invokeAndWait(() -> {
      fields.get(0).setText("le site");
      fields.get(1).setText("https://example.org/");
      shown.getRootPane().getDefaultButton().doClick();
    });
    onEventThread(() -> { });
    Path page = home.resolve("lien.html");
    send("writefileAs", "write|html|" + page, "");
    assertTrue(Files.readString(page).contains("<a target=\"_blank\" href=\"https://example.org/\">le site</a>"));
    Path file = home.resolve("lien.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    send("readfile", file.toString(), "");
    MathNode links = ExprOps.findAll(block().current, LabelKeys.labelLinkButton, false);
    MathNode reopened = ExprOps.simplify(Cell.car(links), block().current);
    assertEquals("le site", MathNode.toTrimmedString(reopened).trim());
    assertEquals("https://example.org/", String.valueOf(Cell.second(reopened.getRight())));
    key(KeyEvent.VK_W, CTRL); // Fichier › Fermer: the program keeps at most ten documents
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
    assertTrue(drawnIn(square, Color.red), "the red button's square is drawn red");
    click(view, button(view, "tracerBtn red"));
    assertEquals(List.of(Translator.translate("tracer_navigateur"), Translator.translate("url_presse_papier")), messages());
    String content = clipboard().replaceAll(".*content=([^&]*)&.*", "$1").replace('-', '+').replace('_', '/').replace('.', '=');
    assertTrue(new String(Base64.getDecoder().decode(content), "UTF-8").contains("y=x^[2]"));

    send("nouveau", "onglet", "");
    plot("x^2");
    assertTrue(preview().startsWith(Translator.translate("fonction_non_tracable")));
  }

  /**
   * "Voici ", F2, the Génération palette's pour button (fxoxr), 2x+a in its first slot, Right, 1≤a≤3 in
   * its second (one chain); End, Shift+Home select the paragraph; Générer puts one paragraph per value
   * of a in its place.
   */
  @Test
  void generateGivesOneVariantPerValueOfTheParameter() throws Exception {
    assertEquals(List.of("Voici 2x+1", "Voici 2x+2", "Voici 2x+3"), generated("1\u2264a\u22643"));
  }

  /** As above with 1/2≤a≤3 (the caret leaving the fraction): a fractional lower bound gives 1 to 3, not 0. */
  @Test
  void generateRoundsAFractionalLowerBoundUp() throws Exception {
    assertEquals(List.of("Voici 2x+1", "Voici 2x+2", "Voici 2x+3"), generated("1/2", "\u2264a\u22643"));
    closeDocument();
  }

  /** The generation above, its condition typed in pieces with Right between them; the variants sorted. */
  private static List<String> generated(String... condition) throws Exception {
    type("Voici ");
    key(KeyEvent.VK_F2, 0);
    send("insere", "fxoxr", "");
    type("2x+a");
    for (String piece : condition) {
      key(KeyEvent.VK_RIGHT, 0);
      type(piece);
    }
    key(KeyEvent.VK_END, 0);
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    send("generer", "", "");
    List<String> variants = new ArrayList<>();
    for (MathNode p = ExprOps.findAll(block().current, LabelKeys.labelParagraph, false); p != null; p = Cell.cdr(p))
      variants.add(MathNode.toTrimmedString(ExprOps.simplify(Cell.car(p), block().current)).trim().replaceAll("\\s+", " "));
    variants.sort(null);
    return variants;
  }

  /**
   * Fichier › Ouvrir of ax+1 pour 0≤a≤2 et proportionnels(a;1), the Génération palette's proportional test as
   * the condition; Générer keeps the values of a proportional to 1: x+1 and 2x+1 (a=0 is not).
   */
  @Test
  void theProportionalTestIsAConditionOfAGeneration() throws Exception {
    Path file = home.resolve("proportionnels.eplw");
    Files.writeString(file, "<?epsilon version=1?>\n<Eps8Doc-1><Eps8Sec-1><Eps8Par-1><math>{for ax+1 {and 0<=a<=2 {proportional (a;1)}}}</math> \" \""
        + "</Eps8Par-1></Eps8Sec-1></Eps8Doc-1>");
    send("readfile", file.toString(), "");
    key(KeyEvent.VK_END, 0);
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    send("generer", "", "");
    List<String> variants = new ArrayList<>();
    for (MathNode p = ExprOps.findAll(block().current, LabelKeys.labelParagraph, false); p != null; p = Cell.cdr(p))
      variants.add(MathNode.toTrimmedString(ExprOps.simplify(Cell.car(p), block().current)).trim());
    variants.sort(null);
    assertEquals(List.of("2x+1", "x+1"), variants);
    closeDocument();
  }

  /** The pour … et … button's template (fxoxr2), written to .eplw and read back, keeps its two conditions under et. */
  @Test
  void aForAndTemplateIsReadBackAsWritten() throws Exception {
    key(KeyEvent.VK_F2, 0);
    send("insere", "fxoxr2", "");
    Path file = home.resolve("pour2.eplw");
    send("writefileAs", "write|eplw|" + file, "");
    send("readfile", file.toString(), "");
    MathNode loop = ExprOps.simplify(Cell.car(ExprOps.findAll(block().current, LabelKeys.labelFor, false)), block().current);
    assertEquals(2, FormulaParser.getChildCount(loop));
    assertEquals(LabelKeys.labelNatAnd, FormulaParser.getArgAt(loop, 1).getLeft());
    assertEquals(2, FormulaParser.getChildCount(FormulaParser.getArgAt(loop, 1)));
    key(KeyEvent.VK_W, CTRL); // Fichier › Fermer: the program keeps at most ten documents
  }

  /**
   * The Génération palette's hcf is drawn pgcd, written hcf and read back, and Ctrl+= gives hcf(12;18) = 6, as
   * the Calcul tab's approximate button does; lcm(4;6) typed gives 12; the function definition button draws x↦2x.
   */
  @Test
  void paletteHcfAndFunctionDefinitionHaveTheirOperators() throws Exception {
    key(KeyEvent.VK_F2, 0);
    press("hxcxf");
    type("12");
    key(KeyEvent.VK_RIGHT, 0);
    type("18");
    MathNode formula = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    assertEquals("pgcd", FormulaParser.leftDelimiter(formula));
    assertEquals(formula.getLeft(), MathNode.parseStr(null, MathNode.toText(formula, 'F', false), true, "").getLeft());
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, CTRL);
    assertEquals("6", MathNode.toTrimmedString(FormulaParser.getFirstChild(FormulaParser.getArgAt(block().current, 1))).trim());

    closeDocument();
    send("nouveau", "onglet", "");
    key(KeyEvent.VK_F2, 0);
    type("lcm(4;6)");
    key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
    key(KeyEvent.VK_EQUALS, CTRL);
    assertEquals("12", MathNode.toTrimmedString(FormulaParser.getFirstChild(FormulaParser.getArgAt(block().current, 1))).trim());

    closeDocument();
    send("nouveau", "onglet", "");
    key(KeyEvent.VK_F2, 0);
    press("fxoncx");
    type("x");
    key(KeyEvent.VK_RIGHT, 0);
    type("2x");
    formula = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    assertEquals("\u21a6", FormulaParser.middleDelimiter(formula));
    assertEquals(formula.getLeft(), MathNode.parseStr(null, MathNode.toText(formula, 'F', false), true, "").getLeft());
    closeDocument();
  }

  /**
   * Buttons of the ∀∈ℝ⇒, Génération and Tracer palettes are drawn as their operator, not as their name: ℕ, ∀x,
   * vrai, non p, ↔, card, [a;b] (read as intervalFF), [AB], translater, cercle, rectangle; calculQ frames x+1; ok,
   * mask and err_red are drawn as their 16×16 icon, with no text, and read back from their written form; cercle C,
   * a figure, gets its curve buttons from the colour button.
   */
  @Test
  void paletteButtonsAreDrawnAsTheirOperators() throws Exception {
    String[][] drawn = {{"nxaxt", "\u2115"}, {"fxoxrxa", "\u2200"}, {"vraxix", "vrai"}, {"xnotx", "non "}, {"xlxyr", "\u2194"},
        {"cxardx", "card"}, {"ixtxvFF", "crochetOuvrant"}, {"sexgmxenxt", "crochetOuvrant"}, {"traxnslxatxer", "translater"},
        {"cexrxcxle", "cercle"}, {"recxtaxnglxe", "rectangle"}};
    key(KeyEvent.VK_F2, 0);
    for (String[] b : drawn) {
      MathNode formula = pressed(b[0]);
      assertEquals(b[1], FormulaParser.leftDelimiter(formula) + FormulaParser.middleDelimiter(formula), b[0]);
    }
    assertEquals("intervalFF", MathNode.toTrimmedString(MathNode.parseStr(null, "{CCinterval [1;2]}", true, "").getLeft()));
    pressed("cexrxcxle");
    type("C");
    key(KeyEvent.VK_RIGHT, 0);
    send("setColor", "red", "");
    assertEquals(2, Cell.length(ExprOps.findAll(block().current, LabelKeys.labelUnaryButton, false)));
    for (String[] b : new String[][] {{"xzokx", "ok"}, {"xmaskx", "mask"}, {"xzerrx", "BadRouge"}}) {
      MathNode icon = pressed(b[0]);
      MathNode box = Cell.car(icon.getSecondaryChild());
      assertEquals(b[1], MathNode.toTrimmedString(MathNode.getAttributeNode(Cell.third(box), LabelKeys.labelIcon)));
      assertEquals("16 16 0", Cell.intAt(Cell.nth(box, 3), 0) + " " + Cell.intAt(Cell.nth(box, 3), 1) + " " + Cell.intAt(Cell.nth(box, 3), 2));
      assertEquals("", FormulaParser.leftDelimiter(icon));
      assertEquals(icon.getLeft(), MathNode.parseStr(null, MathNode.toText(icon, 'F', false), true, "").getLeft());
    }
    // calculQ frames its operand: the layout gives it the operand's box to draw.
    pressed("calxculxQ");
    type("x+1");
    MathNode framed = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    MathNode box = Cell.car(framed.getSecondaryChild());
    assertEquals(LabelKeys.labelCalcQ, Cell.third(box));
    assertEquals(FormulaParser.getFirstChild(framed).getCount(), Cell.intAt(Cell.nth(box, 3), 0));
    closeDocument();
  }

  /** In the formula, Ctrl+A, Delete, then the palette button of the code: the formula's node. */
  private static MathNode pressed(String code) throws Exception {
    key(KeyEvent.VK_A, CTRL);
    key(KeyEvent.VK_DELETE, 0);
    press(code);
    return FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
  }

  /** The Génération palette's premier(a) filled with 7, then 8: Ctrl+= answers vrai, then faux, below. */
  @Test
  void palettePrimeTestIsAnswered() throws Exception {
    key(KeyEvent.VK_F2, 0);
    for (String[] n : new String[][] {{"7", "vrai"}, {"8", "faux"}}) {
      pressed("prexmixer");
      type(n[0]);
      key(KeyEvent.VK_END, 0);
      key(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
      key(KeyEvent.VK_EQUALS, CTRL);
      assertEquals(n[1], MathNode.toTrimmedString(FormulaParser.getFirstChild(FormulaParser.getArgAt(block().current, 1))).trim());
    }
    closeDocument();
  }

  /**
   * The base and ∑∫lim palettes' buttons, pressed in math and filled, draw their signs, not their names (∑k, ∫f, ⋃A,
   * lim f, dx, 7÷2, u∧v, x+1 avec x=2, a≈b, y circled, the matrix in braces), and are written and read back as themselves.
   */
  @Test
  void paletteOperatorsAreDrawnAsTheirSigns() throws Exception {
    String[][] buttons = {{"sxuxm", "k", "\u2211"}, {"ixtxg", "f", "\u222b"}, {"bigxunxion", "A", "\u22c3"},
        {"lxixm", "f", "lim"}, {"xddx", "x", "d"}, {"dxixv", "7 2", "\u00f7"}, {"vxprxd", "u v", "\u2227"},
        {"axvecx", "x+1 x=2", " avec "}, {"axpprox", "a b", "="}, {"vxaxr", "y", ""}, {"mxxatAcco", "1", ""}};
    for (String[] b : buttons) {
      key(KeyEvent.VK_F2, 0);
      press(b[0]);
      for (String part : b[1].split(" ")) {
        type(part);
        key(KeyEvent.VK_RIGHT, 0);
      }
      MathNode formula = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
      assertEquals(b[2], FormulaParser.leftDelimiter(formula) + FormulaParser.middleDelimiter(formula), b[0]);
      assertEquals(formula.getLeft(), MathNode.parseStr(null, MathNode.toText(formula, 'F', false), true, "").getLeft(), b[0]);
      MathNode sign = Cell.third(Cell.car(formula.getSecondaryChild()));
      if (b[0].equals("axpprox")) assertEquals(LabelKeys.labelApproach, Cell.lastElement(formula.getRight()));
      if (b[0].equals("vxaxr")) { // the oval goes round the variable
        assertEquals(LabelKeys.labelVarUnification, sign);
        assertTrue(Cell.carInt(Cell.nth(Cell.car(formula.getSecondaryChild()), 3)) > FormulaParser.getFirstChild(formula).getCount());
      }
      if (b[0].equals("mxxatAcco")) assertEquals(LabelKeys.labelOpeningBrace, sign);
      closeDocument();
      send("nouveau", "onglet", "");
    }
  }

  /**
   * F2, p+q, the caret before q, Édition › Changer opérateur: among the sum's neighbours (p∓q, p±q) the
   * change to minus is made, p−q (p+(−q)), and its sign is selected; Right leaves the selection.
   */
  @Test
  void changeOperatorTurnsTheSumIntoADifference() throws Exception {
    key(KeyEvent.VK_F2, 0);
    type("p+q");
    key(KeyEvent.VK_LEFT, 0);
    menu("edite", "changer_operateur");
    MathNode formula = FormulaParser.getFirstChild(FormulaParser.getFirstChild(block().current));
    assertEquals("p-q", MathNode.toTrimmedString(formula).replace(" ", ""));
    assertEquals(4, Cell.length(block().markers));
    assertEquals(LabelKeys.labelMinus, Cell.lastElement(block().selectedElement));
    key(KeyEvent.VK_RIGHT, 0);
    assertEquals(LabelKeys.labelNothing, block().selectedElement);
  }

  /** × ÷ √ ≤ palette › Barre math (xxx) on the c of ab+c strikes it out: c in xxx, its cross as wide as c's box. */
  @Test
  void barreMathStrikesOutTheSelection() throws Exception {
    key(KeyEvent.VK_F2, 0);
    type("ab+c");
    key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    press("xxx");
    MathNode struck = ExprOps.simplify(ExprOps.findFirst(block().current, LabelKeys.labelXxx, true), block().current);
    assertEquals("c", MathNode.toTrimmedString(FormulaParser.getFirstChild(struck)).trim());
    MathNode cross = Cell.car(struck.getSecondaryChild());
    assertSame(LabelKeys.labelXxx, Cell.third(cross));
    assertEquals(struck.getCount(), Cell.carInt(Cell.nth(cross, 3)));
    closeDocument();
  }
}
