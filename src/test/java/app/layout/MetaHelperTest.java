package app.layout;

import app.editor.ProgramStart;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Document metadata (job 2.9): the meta block put in a document is found again by its key cell. */
class MetaHelperTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void start() {
    ProgramStart.startIn(home);
  }

  @Test
  void theMetaBlockPutInADocumentIsFoundAgainByItsKeyCell() {
    MathNode meta = MetaHelper.buildMetaBlock(null);
    MathNode body = LayoutBlock.wrapDefault(MathNode.parseParagraph(null, "Hello world", true, false, "", null));
    MathNode doc = MetaHelper.putMetaParamIntoExpression(null, meta, body);
    MathNode read = MetaHelper.getMetaAndParams(doc);
    // The block is told by its key cell "%meta" (row 0, cell 0), and the body comes back without it.
    assertSame(meta, Cell.car(read));
    assertEquals(MathNode.toText(body, 'F', false), MathNode.toText(Cell.third(read), 'F', false));
    // A document without a meta block gives none.
    assertNull(Cell.car(MetaHelper.getMetaAndParams(body)));
  }
}
