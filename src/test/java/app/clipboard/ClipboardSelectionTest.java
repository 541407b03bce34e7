package app.clipboard;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.DataFlavor;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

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
}
