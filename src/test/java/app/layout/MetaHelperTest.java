package app.layout;

import static app.editor.ProgramStart.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.editor.ProgramStart;

/** Document metadata: Édition › Éditer métadonnées, values typed in the meta page, then Fermer. */
class MetaHelperTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception {
    ProgramStart.start(home);
  }

  /** The caret put in the value cell of a meta page row, as a click there puts it. */
  private static void clickValueOfRow(int row) throws Exception {
    onEventThread(() -> block().fallback = MathNode.parseDefault("(1 0 " + row + " 2 0 0 0 devant)", true));
  }

  /**
   * The meta page shows the bundles' labels; the title and author typed there stay in the document's meta when
   * Fermer goes back to the document, and the page shows them again.
   */
  @Test
  void typedTitleAndAuthorStayInTheDocumentsMeta() throws Exception {
    type("Hello");
    menu("editer_meta", "meta-doc");
    String page = MathNode.toTrimmedString(block().current);
    assertTrue(page.contains("Titre du document"), page);
    assertFalse(page.contains("_nom") || page.contains("_explication"), page);
    clickValueOfRow(2);
    type("Mon titre");
    clickValueOfRow(3);
    type("Alice");

    menu("fermer", "");
    assertEquals("document", block().elementName);
    assertEquals("Hello", MathNode.toTrimmedString(block().current).trim());
    assertEquals("Mon titre", MetaHelper.getMetaText(block().lastCursor, "titre"));
    assertEquals("Alice", MetaHelper.getMetaText(block().lastCursor, "auteur"));

    menu("editer_meta", "meta-doc");
    MathNode shown = MetaHelper.getMetaAndParamsOpt(block().current, true);
    assertEquals("Mon titre", MetaHelper.getMetaText(shown, "titre"));
    menu("fermer", "");
  }

  /**
   * The meta page's four columns take a tenth, a tenth, three tenths and half of its text width (4/5 of the
   * page), kept within 50..100 for the first two and 50..300 for the others.
   */
  @Test
  void metaTableColumnsFollowThePageWidth() throws Exception {
    MathNode[] table = {null};
    onEventThread(() -> table[0] = MetaHelper.buildMetaTable(block().lastCursor, new Cell(600, 65)));
    assertEquals("(50 50 144 240)", MathNode.toParenString(StyleAttrs.getColWidth(table[0])));
  }
}
