package app.command;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/** A document with text and a formula, exported as HTML (jobs 5.1) and printed (job 6.1). */
class DocumentOutputTest {

  @TempDir
  static Path home;

  private static MathNode context;
  private EditorBlock block;

  @BeforeAll
  static void start() {
    context = ProgramStart.startIn(home);
  }

  /** A new document as `nouveau` makes it, holding the paragraph as the reader builds it from a file. */
  @BeforeEach
  void newDocument() {
    block = ProgramStart.newDocument(context);
    MathNode para = MathNode.parseParagraph(null, "<Eps8Par-1> \"Bonjour \u00e9t\u00e9 \" <math>x+1</math> </Eps8Par-1>",
        false, true, "", null);
    block.current = FormulaParser.build(LabelKeys.labelSection, LayoutBlock.defaultPage, new Cell(para), "");
  }

  @Test
  void htmlExportHoldsTheTextAndTheFormulaAsMathMl() throws Exception {
    Path file = home.resolve("page.html");
    new CommandHandler(block, "writefileAs", "write|html|" + file, "", 0, 0).processCommand();
    String html = Files.readString(file);
    assertTrue(html.contains(">Bonjour</span>"), html);
    assertTrue(html.contains(">\u00e9t\u00e9</span>"), html);
    assertTrue(html.contains("<mrow><mi>x</mi> <mo>+</mo><mn>1</mn> </mrow>"), html);
  }

  @Test
  void printedPagePaintsTheDocument() throws Exception {
    // printDocument: the static job, the line height scaled for print, then applyPageFormat and
    // the job's call of print for each page of the Book.
    PagePrinter printer = new PagePrinter(block);
    Field job = PagePrinter.class.getDeclaredField("job");
    job.setAccessible(true);
    job.set(null, PrinterJob.getPrinterJob());
    Field lineHeight = PagePrinter.class.getDeclaredField("lhDefaut");
    lineHeight.setAccessible(true);
    lineHeight.set(printer, block.lineHeight);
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
