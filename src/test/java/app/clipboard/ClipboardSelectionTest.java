package app.clipboard;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;
import app.layout.MathNode;
import app.text.StringUtils;

class ClipboardSelectionTest {

  @Test
  void copyOffersTextEplwAndHtmlOnlyWhenHtmlIsGiven() throws Exception {
    ClipboardSelection withHtml = new ClipboardSelection("x+1", "(plus x 1)", "<b>x+1</b>");
    DataFlavor[] flavors = withHtml.getTransferDataFlavors();
    assertEquals(3, flavors.length);
    assertEquals(DataFlavor.stringFlavor, flavors[0]);
    assertTrue(flavors[1].isMimeTypeEqual("text/eplw"));
    try (InputStream in = (InputStream) withHtml.getTransferData(flavors[1])) {
      assertEquals("(plus x 1)", new String(in.readAllBytes()));
    }
    assertEquals("x+1", withHtml.getTransferData(DataFlavor.stringFlavor));

    assertEquals(2, new ClipboardSelection("x", "x", "").getTransferDataFlavors().length);
  }

  @Test
  void onlyTextEplwAndHtmlAreSupported() throws Exception {
    ClipboardSelection sel = new ClipboardSelection("a", "a", "<i>a</i>");
    assertTrue(sel.isDataFlavorSupported(new DataFlavor("text/eplw")));
    assertTrue(sel.isDataFlavorSupported(new DataFlavor("text/html;class=java.io.InputStream")));
    assertFalse(sel.isDataFlavorSupported(DataFlavor.imageFlavor));
  }

  /** Another program pasting the HTML asks for the advertised flavor, whose class is String; a second paste reads all again. */
  @Test
  void htmlComesAsTheStringItsFlavorNamesAndEplwReadsTwice() throws Exception {
    ClipboardSelection sel = new ClipboardSelection("x+1", "(plus x 1)", "<b>x+1</b>");
    assertEquals("<b>x+1</b>", sel.getTransferData(DataFlavor.allHtmlFlavor));
    DataFlavor eplw = new DataFlavor("text/eplw");
    for (int paste = 0; paste < 2; paste++)
      assertEquals("(plus x 1)", new String(((InputStream) sel.getTransferData(eplw)).readAllBytes()));
  }

  /** A page's data attribute holding été in its base64 text gives été back when the page is pasted. */
  @Test
  void pastedHtmlDataKeepsItsAccents() {
    String page = "<span data-eplw=\"1|" + StringUtils.base64Encode("\u00e9t\u00e9") + "\"></span>";
    assertTrue(ClipboardPaste.extractText(page).contains("\u00e9t\u00e9"), ClipboardPaste.extractText(page));
  }

  /**
   * Édition › Copier spécial › Copier comme question on a selection: pasted in a new document, it is the
   * question sheet, its zone empty.
   */
  @Test
  void selectionCopiedAsQuestionIsPastedAsTheQuestionSheet(@TempDir Path home) throws Exception {
    ProgramStart.start(home);
    type("1+1 = ");
    menu("insere", "saisxiexmath");
    type("2");
    key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    menu("copiercoller", "copiercomme_question");
    send("nouveau", "onglet", "");
    key(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK);
    assertTrue(block().rules.questionMode);
    assertTrue(MathNode.render(block().current, 'F', true).toString().contains("{saisieMath ?}"));
  }
}
