package app.command;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.calc.AppConfig;
import app.editor.ProgramStart;

/** A document with text and a formula, copied as MathML, exported as HTML and for a word processor and printed. */
class DocumentOutputTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** A new tab holding "Bonjour été " and, after F2, the formula typed. */
  @BeforeEach
  void newDocument() throws Exception {
    send("nouveau", "onglet", "");
    type("Bonjour \u00e9t\u00e9 ");
    key(KeyEvent.VK_F2, 0);
    type("(x+1)^2");
  }

  @Test
  void mathMlCopyOfTheSelectionPutsItsMathMlOnTheClipboard() throws Exception {
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    menu("copiercoller", "copier_mathml");
    String copied = clipboard();
    assertTrue(copied.contains("<math") && copied.contains("<mi>x</mi>"), copied);
  }

  /** Ctrl+A, Ctrl+C of the palette's fraction x+1 over 2: the plain text brackets the sum, (x+1)/2. */
  @Test
  void plainTextCopyOfAFractionBracketsItsSum() throws Exception {
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    key(KeyEvent.VK_DELETE, 0);
    press("fxrxaxc");
    type("x+1");
    key(KeyEvent.VK_DOWN, 0);
    type("2");
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    key(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
    assertEquals("(x+1)/2", clipboard().trim());
  }

  @Test
  void htmlExportHoldsTheTextAndTheFormulaAsMathMl() throws Exception {
    Path file = home.resolve("page.html");
    send("writefileAs", "write|html|" + file, "");
    String html = Files.readString(file);
    assertTrue(html.contains(">Bonjour</span>"), html);
    assertTrue(html.contains(">\u00e9t\u00e9</span>"), html);
    assertTrue(html.contains("<msup>"), html);
  }

  /** Exporter en HTML › Traitement de texte, OK: the Office equation holds the fraction and the power as such. */
  @Test
  void wordProcessorExportWritesTheFractionAndThePowerAsOfficeMath() throws Exception {
    key(KeyEvent.VK_RIGHT, 0);
    type("+1/2");
    int format = AppConfig.defaultFontSize;
    menu("exporter", "HTML");
    for (JRadioButton b : all(frame.getContentPane(), JRadioButton.class))
      if ("Word".equals(b.getActionCommand())) onEventThread(b::doClick);
    for (JButton b : all(frame.getContentPane(), JButton.class))
      if ("OK".equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
    Path file = home.resolve("word.html");
    for (int i = 0; i < 50 && !Files.exists(file); i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        for (JFileChooser c : w.isShowing() && w instanceof JDialog ? all((JDialog) w, JFileChooser.class) : List.<JFileChooser>of())
          onEventThread(() -> { c.setSelectedFile(file.toFile()); c.approveSelection(); });
    }
    AppConfig.defaultFontSize = format; // the other exports of this class use the first format
    String office = Files.readString(file).replaceAll("(?s).*<m:oMath>(.*)</m:oMath>.*", "$1");
    assertTrue(office.contains("<m:sSup><m:e><m:d><m:e>") && office.contains("<m:f><m:num>1</m:num><m:den>2</m:den></m:f>"), office);
  }

  /** Tableau › Nouveau tableau de calcul (x, y), Return, Exporter en HTML › Traitement de texte: the 13 keeps its magenta. */
  @Test
  void wordProcessorExportKeepsTheValueTableColours() throws Exception {
    menu("fonction", "TableABoutons_new:20");
    type("\n");
    int format = AppConfig.defaultFontSize;
    AppConfig.defaultFontSize = 3; // the dialog's Traitement de texte
    Path file = home.resolve("table.html");
    send("writefileAsExport", "write|html|" + file, "");
    AppConfig.defaultFontSize = format;
    String html = Files.readString(file);
    assertTrue(html.contains("bgcolor=\"#FF00FF\"><!--[if gte msEquation 12]><m:oMath>13</m:oMath>"), html);
  }

  /** The same table in the default export, MathML + Édition: the page holds its cells, 13 in magenta. */
  @Test
  void htmlExportHoldsTheValueTable() throws Exception {
    menu("fonction", "TableABoutons_new:20");
    type("\n");
    Path file = home.resolve("tablemml.html");
    send("writefileAs", "write|html|" + file, "");
    String html = Files.readString(file).replaceAll("\\s+", " ");
    assertTrue(html.matches(".*bgcolor=\"#FF00FF\">.*<mn>13</mn>.*</table>.*"), html);
  }

  @Test
  void printedPagePaintsTheDocument() throws Exception {
    // printDocument: the static job, the line height scaled for print, then applyPageFormat and
    // the job's call of print for each page of the Book.
    PagePrinter printer = new PagePrinter(block());
    Field job = PagePrinter.class.getDeclaredField("job");
    job.setAccessible(true);
    job.set(null, PrinterJob.getPrinterJob());
    Field lineHeight = PagePrinter.class.getDeclaredField("lhDefaut");
    lineHeight.setAccessible(true);
    lineHeight.set(printer, block().lineHeight);
    PageFormat pf = new PageFormat();
    printer.applyPageFormat(pf);
    assertEquals(1, printer.getNumberOfPages());

    BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, page.getWidth(), page.getHeight());
    assertEquals(Printable.PAGE_EXISTS, printer.print(g, pf, 0));
    int inked = 0;
    for (int x = 0; x < page.getWidth(); x++)
      for (int y = 0; y < page.getHeight(); y++)
        if (page.getRGB(x, y) != Color.WHITE.getRGB())
          inked++;
    assertTrue(inked > 100, "inked pixels: " + inked);
  }
}
