/*
 * Converts the editor's document tree of paragraphs, words, blanks, formulas, tables and images
 * into HTML, writing formulas as MathML, Office math conditional blocks, PNG images or plain text
 * depending on AppConfig flags. appendExpression and appendHtmlNode walk the tree recursively and
 * pick a branch per node with mathTypeOf. Formula nodes go through appendNode, appendWrapped and
 * appendScripted to produce MathML, while paragraphs are laid out by appendParagraphGroup and
 * appendLineItems. All output goes into one caller-supplied StringBuffer, and several helpers
 * later edit text already written: they insert <mrow>, rewrite the last base64 data attribute, or
 * truncate the buffer after an image error. State is shared through static AppConfig fields, the
 * static dataCounter and the AppConfig.currentExercise image list, so isUnderline, styleSettings
 * and isAntialiased must be set before the walk starts, as appendExpression does.
 */
package app.equation.mathml;

import algebra.dynamic.rules.TableButtons;
import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.ColorPalette;
import app.layout.Cell;
import app.layout.EncodedImage;
import app.layout.ExprNormalizer;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.render.ExpressionRenderer;
import app.remote.ServerApi;
import app.text.Log;
import app.text.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

// Generates MathML and HTML documents

public class MathHtmlExporter {

  /**
   * Separator appended after MathML displays, table rows and div blocks; it is a CR LF pair rather
   * than the platform line ending.
   */
  private static String lineSeparator = "\r\n";
  /**
   * Chooses how appendLineItems places items vertically. When true, each span gets no relative top
   * offset and offsets only feed image positioning; when false, each span is shifted with
   * position:relative using the line's maximum ascent.
   */
  private static boolean centerLines = true;

  public static String dataAttrName = " data-eplw=\"";
  public static String metaAttrName = " data-meta-eplw=\"";
  /**
   * Counter shared by encodeDataAttr and metadataAttr. Each data attribute gets the next number as
   * a prefix before "|", so numbers grow across every export in the same run because nothing here
   * resets it.
   */
  public static int dataCounter = 0;
  /**
   * Small spacer paragraph placed between two consecutive tables and between rows of spaced
   * tables.
   */
  private static String spacerHtml = "<p style='margin-top:1pt; margin-bottom:1pt; font-size: 6pt;'>&nbsp;</p>";
  private static String nbspEntity = "&nbsp;";
  private static int baseFontSizePt = 16;
  /**
   * Marker spans written around each formula in OneModulo mode. Only the opening tags are stored,
   * and spanEndTag closes them.
   */
  private static String mathBeginSpan = "<span data-eplw-math=\"begin\">";
  private static String mathEndSpan = "<span data-eplw-math=\"end\">";
  private static String mathNamespaceTag = "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">";
  private static String mathEndTag = "</math>";
  private static String spanEndTag = "</span>";

  /**
   * Entry point for exporting a whole document. It sets the static AppConfig flags that
   * appendHtmlNode reads for the table of contents, then starts the recursive walk at level 0 with
   * no enclosing line.
   */
  public static void appendExpression(EditorBlock editor, MathNode expr, StringBuffer out) {    // Fills "out"
    if (expr == null)
      return;
    // Works on the node returned by wrapOrExtract, so the heading scan, the stored styleSettings
    // and the export all see the same root.
    MathNode expr2 = LayoutBlock.wrapOrExtract(expr, expr.getRight());
    // The paragraph branch of appendHtmlNode only emits a table of contents while isUnderline is
    // true, so this must be computed before the walk begins.
    AppConfig.isUnderline = hasHeading(expr2);
    AppConfig.styleSettings = expr2;
    AppConfig.isAntialiased = true; // Allows to use styleSettings only the first time in export
    String[] styleArr = new String[2];
    // Both slots start with the root's normalized style code: slot 0 holds the paragraph's base
    // style and slot 1 the style currently in effect.
    styleArr[0] = styleArr[1] = StyleCodes.normalizeCode(expr2.getText());
    appendHtmlNode(editor, expr2, 0, null, styleArr, "", "", "", 0, out);
  }

  /**
   * Rebuilds the node with each child processed. LayoutBlock children are normalized recursively,
   * and formula children are flattened by flattenNode. As a side effect, it sets
   * AppConfig.isUnderline when a paragraph formatted h1 or h2 is found under the system font.
   */
  public static MathNode normalizeTree(MathNode expr) {   // Rebuilds the document with flattened formulas
    MathNode result = null;
    MathNode old = expr.getParent();
    while (old != null) {
      MathNode elt = Cell.car(old);
      // The heading check only looks at direct paragraph children of this node; nested blocks are
      // checked when the recursion reaches them.
      if (elt.getLeft() == LabelKeys.labelParagraph) {    // Paragraph with Title or Subtitle ?
        String format = StyleAttrs.getStyleAttr(elt, "format");
        if (AppConfig.usesSystemFont()
            && (format.equals("h1") || format.equals("h2")))

          AppConfig.isUnderline = true;   // Document has headings
      }

      if (elt instanceof LayoutBlock)
        elt = normalizeTree(elt);

      else if (elt instanceof MathUtils) {
        // In equation mode, when the root node carries the image or with-paragraph attribute, a
        // two-sided comparison is split into three items: the flattened left side, a copy of the
        // comparison whose children are flagged placeholders, and the flattened right side.
        if (Preferences.useEquationMode
            && (MathNode.getAttributeNode(expr, LabelKeys.labelImage) != null
                || MathNode.getAttributeNode(expr, LabelKeys.labelWithParagraph) != null)
            && elt.getLeft() == LabelKeys.labelCompare
            && FormulaParser.getChildCount(elt) == 2) {

          MathNode cmp = FormulaParser.getFirstChild(elt);
          // The left operand is consed first and the right side last. Because the list is reversed
          // at the end, the order becomes left side, placeholder comparison, right side.
          result = Cell.cons(flattenNode(cmp), result);
          Cell normal = new Cell(
            FormulaParser.flaggedPlaceholder(elt.getText()),
            FormulaParser.flaggedPlaceholder(elt.getText()));
          result = Cell.cons(FormulaParser.replaceChildren(elt, normal), result);
          cmp = FormulaParser.getArgAt(elt, 1);
          elt = flattenNode(cmp);
        } else {
          elt = flattenNode(elt);
        }
      }
      result = Cell.cons(elt, result);
      old = Cell.cdr(old);
    }
    // Children were accumulated in reverse with cons, so the list is reversed once before it
    // replaces expr's children; expr's own label and text are kept.
    return FormulaParser.replaceChildren(expr, Cell.reverse(result));
  }

  /**
   * Returns true when the system font is in use and any paragraph, directly or inside nested
   * LayoutBlocks, has format h1 or h2. It stops at the first heading it finds.
   */
  public static boolean hasHeading(MathNode expr) {   // Look for a heading
    if (!AppConfig.usesSystemFont())
      return false;
    MathNode elt = expr.getParent();
    while (elt != null) {
      MathNode elt0 = Cell.car(elt);
      // Paragraph children are checked for a heading format; other children are searched
      // recursively only when they are LayoutBlocks.
      if (elt0.getLeft() == LabelKeys.labelParagraph) {
        String format = StyleAttrs.getStyleAttr(elt0, "format");
        if (format.equals("h1")
             || format.equals("h2"))

          return true;
      } else if (elt0 instanceof LayoutBlock && hasHeading(elt0)) {
        return true;
      }
      elt = Cell.cdr(elt);
    }
    return false;
  }


  // Prime marks are exported as a power

  private static MathNode flattenNode(MathNode expr) {
    // Leaves text and symbol boxes, integers and MText nodes unchanged; their children are not
    // visited.
    if (expr instanceof TextBox || expr instanceof SymbolBox || expr.getLeft() == LabelKeys.labelNat || expr.getLeft() == LabelKeys.labelMText) {
      return expr;
    }

    // Compound operators are tables, so their rows and cells go through flattenRows instead of the
    // generic child rebuild below.
    if (FormulaParser.isCompoundOperator(expr))
      return flattenRows(expr);

    MathNode children = expr.getParent();
    MathNode args = null;
    while (children != null) {
      MathNode flatChild = flattenNode(Cell.car(children));
      args = Cell.cons(flatChild, args);
      children = Cell.cdr(children);
    }
    args = Cell.reverse(args);

    // A prime mark is rewritten as a power whose base is the flattened operand and whose exponent
    // is a nullary prime node, so f' becomes power(f, prime). Both prime labels get this
    // treatment, and the node's text is carried over to the new nodes.
    if (expr.getLeft() == LabelKeys.labelPrimeMark
         || expr.getLeft() == LabelKeys.labelPrimeBold) {

      MathNode deriv = FormulaParser.create(LabelKeys.labelNullaryPrime, null, null, expr.getText());

      // Only the first argument is kept as the base; any further arguments of a prime node are
      // dropped.
      MathNode base = Cell.car(args);
      MathNode powArgs = new Cell(base, deriv);
      MathNode pow = FormulaParser.create(LabelKeys.labelPower, null, powArgs, expr.getText());
      return pow;
    }
    return FormulaParser.replaceChildren(expr, args);
  }

  /**
   * Flattens every cell of every row, recursing into nested tables. Rows whose first cell is a
   * cancel marker are left out of the result.
   */
  private static MathNode flattenRows(MathNode table) { // Flatten recursively all rows of the table
    MathNode operator = table.getLeft();
    MathNode rows = table.getParent();

    MathNode newRows = null;
    while (rows != null) {
      MathNode row = Cell.car(rows);
      MathNode cells = row.getParent();
      MathNode newCells = null;
      // A row whose first cell is labelCancel is skipped as a whole, which is how cancelled rows
      // disappear from the flattened table.
      if (Cell.car(cells).getLeft() != LabelKeys.labelCancel) {
        while (cells != null) {
          MathNode cell = Cell.car(cells);
          if (FormulaParser.isCompoundOperator(cell.getLeft())) {
            MathNode flatCell = flattenRows(cell);
            if (flatCell != null)
              newCells = Cell.cons(flatCell, newCells);
          } else {
            MathNode flatCell = flattenNode(cell);
            if (flatCell != null)
              newCells = Cell.cons(flatCell, newCells);
          }
          cells = Cell.cdr(cells);
        }
        newCells = Cell.reverse(newCells);
        MathNode newCell = FormulaParser.replaceChildren(row, newCells);
        newRows = Cell.cons(newCell, newRows);
      }
      rows = Cell.cdr(rows);
    }
    newRows = Cell.reverse(newRows);

    // If every row was cancelled or the table had none, the table is not returned empty: it
    // becomes a one-row, one-cell table holding a flagged placeholder.
    if (newRows == null)
      return wrapInMarker(operator, table.getText());
    else
      return FormulaParser.build(operator, null, newRows, table.getText());
  }

  /**
   * Builds operator(row(placeholder)) using the same text s for all three levels, so the result
   * keeps the table's style text.
   */
  private static MathNode wrapInMarker(MathNode op, String s) {
    MathNode cell = FormulaParser.flaggedPlaceholder(s);
    MathNode row = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(cell), s);
    return FormulaParser.build(op, null, new Cell(row), s);
  }

  // MathML export of a formula

  public static void appendDisplay(EditorBlock editor, MathNode expr, boolean preview, StringBuffer out) {  // fills

    // Single-element int arrays act as output parameters for the MathML writers. The first records
    // buffer positions; the second holds the item count from the last appendNode, which
    // appendWrapped reads to decide on <mrow>.
    int avecMml[] = new int[1];    // parameters should be boolean
    avecMml[0] = 0;
    int vientDePrendre[] = new int[1];
    vientDePrendre[0] = 0;
    String styleArr[] = new String[2];
    styleArr[0] = StyleCodes.normalizeCode(expr.getText());
    styleArr[1] = StyleCodes.getSuffix(expr.getText());
    out.append(lineSeparator);

    if (preview && AppConfig.isEditable)
      out.append("<mstyle mathsize=\"11pt\">");
    // Previews start at level 0 and full displays at level 2. Because appendNode only sets 13pt
    // when level reaches 1 on a division, a preview's first fraction gets that size while a full
    // display's does not.
    appendWrapped(editor, expr, preview ? 0 : 2, styleArr, false, out, avecMml, vientDePrendre);
    if (preview && AppConfig.isEditable)
      out.append("</mstyle>");
    out.append(lineSeparator);
  }

  /**
   * Writes one formula node as MathML. It handles leaves, matrices, tables, colors and generic
   * operators, the latter as either a dedicated MathML element or a prefix, separator and postfix
   * sequence. Before returning, every branch sets vientDePrendre[0] to the number of items just
   * written, except the color branch, which keeps its child's value.
   */
  private static void appendNode(EditorBlock editor, MathNode expr, String[] styleArr,
                                 int level, StringBuffer out, int avecMml[], int vientDePrendre[]) {

    MathNode left = expr.getLeft();
    MathNode args = expr.getParent();
    MathNode group = MathNode.getAttributeNode(left, LabelKeys.labelGroup);
    int mathSize = 0;

    // Each division raises the nesting level. Only the first one, in editable mode, gets an
    // explicit 13pt mstyle; deeper fractions keep the inherited size.
    if (left == LabelKeys.labelDivide) {
      level++;
      if (AppConfig.isEditable && level == 1)
        mathSize = 13;
    }

    String str;
    String separator = "";
    String postfix = "";
    int nbItems = 0;

    MathNode argInf = null, argSup = null;

    // Null or neutral nodes write nothing and report zero items, so the parent does not add an
    // <mrow> because of them.
    if (FormulaParser.isNullOrNeutral(expr)) {
      vientDePrendre[0] = 0;
      return;
    }

    // A tagged wrapper is written as a single space, which is an mspace or an <mo> depending on
    // isMaximized; see spaceOrMspace.
    if (FormulaParser.isTaggedWrapper(expr)) {   // invisible wrapper
      str = spaceOrMspace("vrai");
      out.append(str);
      vientDePrendre[0] = 1;
      return;
    }

    if (left == LabelKeys.labelVar) {   // variable
      String variable = MathNode.toTextOrEmpty(expr, 'V', false);
      String code = StyleAttrs.attrValue(expr.getText(), "styleT");
      // A variable with style code T is written as <mn> instead of <mi>, so it is shown like a
      // number.
      String tag = code.equals("T") ? "mn" : "mi";
      out.append("<" + tag + ">" + escapeText(variable) + "</" + tag + ">");
      vientDePrendre[0] = 1;
      return;
    }

    if (left == LabelKeys.labelVarUnification) {   // unification variable
      MathNode variable = Cell.car(args);
      String name = MathNode.toTextOrEmpty(variable, 'V', false);
      out.append("<menclose notation='circle'> <mi>" + escapeText(name) + "</mi> </menclose>");
      vientDePrendre[0] = 1;
      return;
    }

    if (left == LabelKeys.labelNat  // integer or decimal
        || left == LabelKeys.labelDec) {

      str = FormulaParser.toTextWithMode(expr, 'V');
      out.append("<mn>" + str + "</mn>");
      vientDePrendre[0] = 1;
      return;
    }

    if (left == LabelKeys.labelMText) {   // Logform text
      out.append("<mi>");
      while (args != null) {    // display each word
        MathNode textRow = Cell.car(args);
        String s = MathNode.toTextOrEmpty(textRow, 'V', false);
        out.append(escapeText(s));
        args = Cell.cdr(args);
      }
      out.append("</mi>");
      vientDePrendre[0] = 1;
      return;
    }

    // Brace systems and additive operators are laid out as an mfenced mtable by appendMatrix, one
    // row per argument.
    if (left == LabelKeys.labelAndBrace
        || FormulaParser.isAdditiveOperator(expr)) {   // Sum of linear equations
      appendMatrix(editor, expr, level, styleArr, out, avecMml, vientDePrendre);
      vientDePrendre[0] = 1;
      return;
    }

    // Other compound operators are written as HTML tables even inside MathML, with the current
    // styles.
    if (FormulaParser.isCompoundOperator(left)) {
      appendTable(editor, expr, null, LabelKeys.labelHtml, styleArr, out, avecMml);    // display cells
      vientDePrendre[0] = 1;
      return;
    }

    // A color node adds no element of its own: its first child is wrapped in an mstyle with the
    // color name at the same level.
    if (group == LabelKeys.labelColor) {
      String colorName = StyleAttrs.colorName(left);
      out.append("<mstyle mathcolor=\"" + colorName + "\">");
      appendNode(editor, FormulaParser.getFirstChild(expr), styleArr, level, out, avecMml, vientDePrendre);    // color attr
      out.append("</mstyle>");
      return;
    }

    int nbArgs;
    // For most operators, the loop below covers getArgumentCount children, and the optional sub-
    // and superscripts are taken separately. Indexed exponents and roots count every child
    // instead, so a root's exponent is written as one of the element's children.
    if (left == LabelKeys.labelIndexExponent) {    // indexed exponent
      nbArgs = FormulaParser.getChildCount(expr);
    } else {    // parse normal exponents
      nbArgs = FormulaParser.getArgumentCount(expr);
      argInf = FormulaParser.getOptionalArg(expr);
      argSup = FormulaParser.getSecondOptionalArg(expr);
      if (left == LabelKeys.labelRoot) {
        nbArgs = FormulaParser.getChildCount(expr);   // keep exponent
      }
    }

    String mathMlType = "";
    String mathMlMeaning = "";
    // A root with a second optional argument becomes mroot, otherwise msqrt. Vectors, measures,
    // angles and the temporary group become mover with an accent added after the children. Any
    // other operator uses its MathML tag attribute, which may be empty.
    if (left == LabelKeys.labelRoot) {
      if (argSup == null)
        mathMlType = "msqrt";
      else
        mathMlType = "mroot";
    } else {
      if (left == LabelKeys.labelVector || left == LabelKeys.labelAlgMeasure
          || left == LabelKeys.labelAngle
          || group == LabelKeys.labelTemporary) {     // vecteur

        mathMlType = "mover";
      } else
        mathMlType = MathNode.toTextOrEmpty(
            MathNode.getAttributeNode(left, LabelKeys.labelTagMathMl), '0', false);
    }

    if (!mathMlType.isEmpty()) {
      String open = "";
      String close = "";
      String separators = "";
      // For mfenced, the open, close and separators attributes come from the operator's MathML
      // prefix, postfix and infix attributes and may be empty strings.
      if (mathMlType.equals("mfenced")) {
        open = " open=\"" + MathNode.toTextOrEmpty(
            MathNode.getAttributeNode(left, LabelKeys.labelPrefixMathMl), '0', false) + "\"";
        close = " close=\"" + MathNode.toTextOrEmpty(
            MathNode.getAttributeNode(left, LabelKeys.labelPostfixMathMl), '0', false) + "\"";
        separators = " separators=\""+ MathNode.toTextOrEmpty(
            MathNode.getAttributeNode(left, LabelKeys.labelInfixMathMl), '0', false) + "\"";
      }

      if (mathSize > 0)
        out.append("<mstyle mathsize=\"" + mathSize + "pt\">");
      out.append("<" + mathMlType + open + close + separators + ">");

    } else {
      // With no dedicated element, the operator is written as prefix, separators between arguments
      // and postfix. Each string is looked up through the fallback chain in resolveAttrValue.
      String prefix = resolveAttrValue(left, LabelKeys.labelPrefixMathMlWord, LabelKeys.labelPrefixMathMl, LabelKeys.labelPrefix1D, LabelKeys.labelPrefix2D);
      separator = resolveAttrValue(left, LabelKeys.labelInfixMathMlWord, LabelKeys.labelInfixMathMl, LabelKeys.labelInfix1D, LabelKeys.labelInfix2D);
      postfix = resolveAttrValue(left, LabelKeys.labelPostfixMathMlWord, LabelKeys.labelPostfixMathMl, LabelKeys.labelPostfix1D, LabelKeys.labelPostfix2D);
      
      boolean underOver = MathNode.getAttributeNode(left, LabelKeys.labelUnderOver) != null;

      // With a sub- and superscript, the prefix is wrapped as msubsup, or munderover when the
      // operator has the under-over attribute. A single script gives msub/munder or msup/mover;
      // with no script, the meaning stays empty and no wrapper is written.
      if (argInf != null && argSup != null) {   // msubsup
        if (underOver)
          mathMlMeaning = "munderover";
        else
          mathMlMeaning = "msubsup";

      } else if (argInf != null) {    // msub
        if (underOver)
          mathMlMeaning = "munder";
        else
          mathMlMeaning = "msub";

      } else if (argSup != null) {    // msup
        if (underOver)
          mathMlMeaning = "mover";
        else
          mathMlMeaning = "msup";
      }
      MathNode base = FormulaParser.getFirstChild(expr);

      nbItems += appendScripted(editor, left, prefix, base, argInf, argSup,
          mathMlMeaning, styleArr, out, avecMml, vientDePrendre);
    }

    // The operator's right part may hold a per-argument list of types, walked in step with the
    // arguments. Multiply and compare read their separator for each position from it.
    MathNode types = expr.getRight();
    if (!(types instanceof Cell))
      types = null;

    boolean isFirst = true;
    // When the operator has the avecMrowArg attribute, appendWrapped wraps every argument in
    // <mrow>, whatever its item count.
    boolean pileSVG = MathNode.getAttributeNode(left,
        Symbol.ofEscaped("avecMrowArg")) != null;
    String currentSeparator = separator;

    while (nbArgs > 0) {      // display cells

      MathNode child = Cell.car(args);

      if (!FormulaParser.isNullOrNeutral(child)) {

        if (!isFirst && mathMlType.equals("")
            && (!separator.equals("")
                || left == LabelKeys.labelMultiply || left == LabelKeys.labelCompare)) {

          // In a sum, an argument that is a negation is written with "-" as separator followed by
          // the negation's operand, so a+(-b) becomes a - b. The separator is restored to the
          // default right after.
          if (left == LabelKeys.labelPlus
              && child.getLeft() == LabelKeys.labelMinus) {

            child = FormulaParser.getFirstChild(child);
            currentSeparator = "-";
          } else if (left == LabelKeys.labelMultiply || left == LabelKeys.labelCompare) {

            // For multiply and compare, the separator comes from this position's type: its MathML
            // infix, falling back to the 1D infix. With no type the separator is empty, and
            // appendScripted then writes nothing.
            MathNode t = Cell.car(types);
            if (t == null)
              currentSeparator = "";
            else {
              currentSeparator = MathNode.toTextOrEmpty(
                  MathNode.getAttributeNode(t, LabelKeys.labelInfixMathMl), '0', false);

              if (currentSeparator.isEmpty())
                currentSeparator = MathNode.toTextOrEmpty(
                    MathNode.getAttributeNode(t, LabelKeys.labelInfix1D), '0', false);
            }
          }
          // The separator is written with the same scripts and MathML meaning as the prefix, so an
          // operator that has scripts repeats them on every separator. The returned count adds to
          // nbItems.
          nbItems += appendScripted(editor, left, currentSeparator, null, argInf, argSup,
              mathMlMeaning, styleArr, out, avecMml, vientDePrendre);
          if (left == LabelKeys.labelPlus)
            currentSeparator = separator;
        }
        appendWrapped(editor, child, level, styleArr, pileSVG, out, avecMml, vientDePrendre);
        nbItems++;

      }
      args = Cell.cdr(args);
      types = Cell.cdr(types);
      isFirst = false;
      nbArgs--;
    }

    // Accent elements close with their mark after the base: an arrow for vectors, an overbar for
    // algebraic measures, a hat for angles, and one of two ring operators for the temporary group.
    if (!mathMlType.isEmpty()) {
      if (left == LabelKeys.labelVector)
        out.append("<mo>\u2192</mo>");
      else if (left == LabelKeys.labelAlgMeasure)
        out.append("<mo>&OverBar;</mo>");
      else if (left == LabelKeys.labelAngle)
        out.append("<mo>&Hat;</mo>");
      else if (group == LabelKeys.labelTemporary) {
        if (left == LabelKeys.labelTemporary)
          out.append("<mo>\u2218</mo>");
        else
          out.append("<mo>\u2219</mo>");
      }
      out.append("</" + mathMlType + ">");
      if (mathSize > 0)
        out.append("</mstyle>");
      vientDePrendre[0] = 1;

    } else {
      // For a sequence form, the reported count is all items written plus the postfix. For
      // example, a+b writes a, "+", b, giving 3, so the caller's appendWrapped wraps it in <mrow>;
      // a single variable reports 1 and stays unwrapped.
      vientDePrendre[0] = nbItems +
          appendScripted(editor, left, postfix, null, null, null, "", styleArr, out,
              avecMml, vientDePrendre);
    }
  }

  /**
   * Looks up an operator string with fallbacks. The word form is tried only when isMaximized, then
   * the linear MathML form, then the 1D form if both are still empty. The result is an empty
   * string when no attribute exists.
   */
  private static String resolveAttrValue(MathNode expr, MathNode attr,
                                         MathNode attrLin, MathNode attr1D,
                                         MathNode attr2D) {
    String value = "";
    if (AppConfig.isMaximized)
      value = MathNode.toTextOrEmpty(
        MathNode.getAttributeNode(expr, attr), '0', false);
    
    if (value.isEmpty())
      value = MathNode.toTextOrEmpty(
        MathNode.getAttributeNode(expr, attrLin), '0', false);

    if (value.isEmpty())
      value = MathNode.toTextOrEmpty(
        MathNode.getAttributeNode(expr, attr1D), '0', false);
    else if (value.equals(MathNode.toTextOrEmpty(attr2D, '0', false)))
      value = MathNode.toTextOrEmpty(
        MathNode.getAttributeNode(expr, attr2D), '0', false);
    return value;
  }

  /**
   * Writes an operator whose arguments are rows as <mfenced> around an <mtable>. Brace systems get
   * one left-aligned cell per equation; other operators get one cell per child of each row. Each
   * cell is written through appendWrapped, so it can get its own <mrow>.
   */
  private static void appendMatrix(EditorBlock editor, MathNode expr, int level,
                                   String[] styleArr, StringBuffer out, int[] avecMml, int[] charMML) {

    MathNode op = expr.getLeft();

    String align = "";
    if (op == LabelKeys.labelAndBrace)
      align = " columnalign=\"left\"";

    // Leading and trailing characters
    String open = " open=\""
        + MathNode.toTextOrEmpty(MathNode.getAttributeNode(op, LabelKeys.labelPrefixMathMl), '0', false) + "\"";
    String close = " close=\""
        + MathNode.toTextOrEmpty(MathNode.getAttributeNode(op, LabelKeys.labelPostfixMathMl), '0', false) + "\"";

    // The fence characters come from the operator's MathML prefix and postfix attributes, like
    // mfenced in appendNode.
    out.append("\n <mfenced" + open + close + ">\n"
        + " <mtable" + align + ">" + lineSeparator);

    MathNode args = expr.getParent();
    while (args != null) {
      MathNode line = Cell.car(args);
      out.append(" <mtr>" + lineSeparator);
      // avecMml[0] is overwritten with the buffer length at each row boundary and at the end; here
      // it only records positions and is not read.
      avecMml[0] = out.length();
      if (op != LabelKeys.labelAndBrace) {
        MathNode cells = line.getParent();
        while (cells != null) {
          MathNode child = Cell.car(cells);
          out.append(" <mtd>");
          appendWrapped(editor, child, level, styleArr, false, out, avecMml, charMML);
          out.append(" </mtd>");
          cells = Cell.cdr(cells);
        }
      } else {
        MathNode sequence = Cell.car(args);
        out.append(" <mtd>");
        appendWrapped(editor, sequence, level, styleArr, false, out, avecMml, charMML);
        out.append(" </mtd>");
      }
      out.append(" </mtr>" + lineSeparator);
      avecMml[0] = out.length();
      args = Cell.cdr(args);
    }

    out.append(" </mtable> \n </mfenced>" + lineSeparator);
    avecMml[0] = out.length();
  }


  // FOR EXPORT HTML preview

  public static String fontFamilyCss() {
    // Font family names are compared ignoring case; any family other than Calibri or Times falls
    // back to a sans-serif stack.
    if (AppConfig.getFontFamily().equalsIgnoreCase("Calibri"))
      return "font-family: Calibri,Times New Roman,Times,serif;";
    if (AppConfig.getFontFamily().equalsIgnoreCase("Times"))
      return "font-family: Times New Roman,Times,serif;";
    return "font-family: Arial,Helvetica,sans-serif;";
  }

  /**
   * Returns a data-eplw attribute whose value is the next dataCounter value, "|", then the base64
   * text, for example data-eplw="7|..."; the text is also logged. In non-large-font mode it
   * returns an empty string and the counter does not move.
   */
  private static String encodeDataAttr(String text) {
  	if (!AppConfig.isLargeFont())
  		return "";
    String b64 = StringUtils.base64Encode(text);
    Log.log("data", "data_eplw64: " + text + " : " + b64);
    dataCounter++;
    text = dataAttrName + dataCounter + "|" + b64 + "\"";
    return text;
  }

  /**
   * Same numbering as encodeDataAttr but under the data-meta-eplw name; appendToLastDataAttr never
   * edits these because it searches only for the data-eplw name.
   */
  public static String metadataAttr(String text) {
  	if (!AppConfig.isLargeFont())
  		return "";
    dataCounter++;
    Log.log("data", "metadata_eplw64: " + text);
    return metaAttrName + dataCounter + "|" + StringUtils.base64Encode(text) + "\"";
  }

  /**
   * Encodes a table or row head as text: a compound operator starts with "<math>[!" plus its text
   * and "!", then "{" and the operator in parenthesized form. Cells, rows and the table end are
   * closed later by appendToLastDataAttr.
   */
  private static String elementMetaAttr(MathNode expr) {
		if (!AppConfig.isLargeFont())
			return "";
		StringBuffer text = new StringBuffer();
		if (FormulaParser.isCompoundOperator(expr)) {
			text.append("<math>[!" + expr.getText() + "!");
		}
		MathNode left = expr.getLeft();
		text.append("{" + MathNode.toParenString(left) + " ");
		return encodeDataAttr(text.toString());
	}

  /**
   * Encodes an opening tag made of "<Eps8", the tag, "-1" and the node's style attribute into a
   * data attribute; endEpsTag gives the matching closing text, which is appended to that attribute
   * later.
   */
  private static String beginEpsTag(String tag, MathNode expr) {	
    if (!AppConfig.isLargeFont())
      return "";
    StringBuffer buf = new StringBuffer("<Eps8" + tag + "-1");
    FormulaParser.appendStyleAttribute(expr, buf);
    buf.append(">");
    return encodeDataAttr(buf.toString());
  }

  private static String endEpsTag(String tag) {
    if (!AppConfig.isLargeFont())
      return "";
    return " </Eps8" + tag + "-1>";
  }

  /**
   * Appends raw text to the value of the most recent data-eplw attribute already in buf. It finds
   * the last attribute, takes the text up to the next quote, keeps the "n|" counter prefix,
   * decodes the base64 part, appends the text, re-encodes and puts it back. Nothing happens if
   * text is empty, large-font mode is off, or no attribute or closing quote is found.
   */
  private static void appendToLastDataAttr(String text, StringBuffer buf) {
    if (text.isEmpty()
        || !AppConfig.isLargeFont()) return;
    // append a string raw in the last B64 attribute

    int i = buf.lastIndexOf(dataAttrName);
    if (i < 0)
      return;
    Log.log("data", "ajouteEplwAuDernierEplwB64: " + text);
    String before = "";
    String b64 = "";
    String db64 = "";
    i += dataAttrName.length();
    int j = buf.indexOf("\"", i);
    if (j < 0)
      return;

    b64 = buf.substring(i, j);
    // For an attribute value "7|QQ==", before becomes "7|" and only "QQ==" is decoded, so the
    // counter stays as it was after re-encoding.
    int k = b64.indexOf("|");
    if (k >= 0) {
      before = b64.substring(0, k + 1);
      b64 = b64.substring(k + 1);
    }

    // The old value is deleted and the new one inserted at the same index, so everything written
    // after the attribute stays in place.
    db64 = StringUtils.base64Decode(b64);
    buf.delete(i, j);
    String newB64 = StringUtils.base64Encode(db64 + text);

    buf.insert(i, before + newB64);
    Log.log("data", b64 + " remplacé par " + newB64);
  }

  /**
   * Opens a span whose data attribute holds the node's text form, prefixed by class_ when given.
   * It returns false, writing nothing, for images, or when there is no class and large-font mode
   * is off; callers use the return value to know whether to close it.
   */
  private static boolean openSpan(MathNode expr, String styleSuffix, int imgHeight, String class_, StringBuffer buf) {
  	if (class_.isEmpty()
  	    && !AppConfig.isLargeFont()) {
  		return false;
    }
  	MathNode left = expr.getLeft();
  	if (left == LabelKeys.labelImage
  	    || left == LabelKeys.labelImageAddress)
  		return false;

  	String begQuote = expr instanceof TextBox ? "\"" : "";
  	StringBuffer text = new StringBuffer(MathNode.toText(expr, 'F', true));
    // A node without its own style code, written while a real style suffix is active (not empty
    // and not "!"), has its text wrapped as "[!!...]" unless the text already starts with '['. An
    // empty text form would make charAt fail here.
    if (!styleSuffix.equals("!")
    		&& text.charAt(0) != '['
    		&& StyleCodes.normalizeCode(expr.getText()).isEmpty()
    		&& !styleSuffix.isEmpty()) {
      text.insert(0, "[!!");
      text.append("]");
    }
  	// imgHeight extra spaces are appended to the encoded text; the word branch passes its trailing
  	// blank count here.
  	for (int i = 1; i <= imgHeight; i++)
  		text = text.append(" ");

  	buf.append("<span ");
  	buf.append(class_);
    if (AppConfig.isLargeFont())
      buf.append(encodeDataAttr(begQuote + text.toString() + begQuote));
  	buf.append(">");
  	return true;
  }
  
  private static void closeSpan(StringBuffer buf) {
    if (AppConfig.isLargeFont())
    	buf.append("</span>");
  }
  
  /**
   * Writes a paragraph that may mix inline items and tables. Consecutive inline items are gathered
   * and written through appendLineItems, each table is written on its own by appendTable, and a
   * spacer goes between two tables in a row.
   */
  public static void appendParagraphGroup(EditorBlock editor, MathNode line,
                                          String prefixDiv, String prefix, String prefixPar, String[] styleArr,
                                          String beginEps, String endEps, StringBuffer out) {
    int scale = AppConfig.currentSession.lineHeight;
    MathNode spaceAttr = TextBox.stringOf("lp", line.getText());
    // Ascent and descent used for strictly linear items come from the paragraph's "lp" box, scaled
    // by the session line height in percent: flags 20 at scale 150 gives 30.
    int ash = spaceAttr.getFlags() * scale / 100; // ascent
    int psh = spaceAttr.getDepth() * scale / 100; // descent

    MathNode elt = line.getParent();
    MathNode eltLine = null;
    boolean afterTable = false;
    boolean onlyWords = true;
    int dels[] = new int[1];
    while (elt != null) {
      MathNode elt0 = Cell.car(elt);
      // Reaching a table first flushes the inline items gathered so far as their own paragraph, so
      // output order matches document order.
      if (FormulaParser.isMultiplicativeOperator(elt0)) {
        MathNode eltPar = buildGroup(line, eltLine, true);        // pending line before the table
        if (eltPar != null) {
          appendLineItems(editor, eltPar, scale, ash, psh, prefixDiv, prefix, prefixPar,
            styleArr, beginEps, endEps, out);
          afterTable = false;
        }
        eltLine = null;

        // afterTable stays true only while tables follow each other with no flushed inline group
        // between them.
        if (afterTable)   // separate two consecutive tables
          out.append(spacerHtml);
        dels[0] = 0;
        appendTable(editor, elt0, line, LabelKeys.labelHtml, styleArr, out, dels);
        afterTable = true;
        onlyWords = false;

      } else {
        eltLine = Cell.append2(eltLine, elt0);
      }
      elt = Cell.cdr(elt);
    }

    // The last group drops a lone blank only if a table was seen; a paragraph made only of words
    // keeps even a single blank so it is still written.
    MathNode eltPar = buildGroup(line, eltLine, !onlyWords);
    if (eltPar != null)
      appendLineItems(editor, eltPar, scale, ash, psh, prefixDiv, prefix, prefixPar,
          styleArr, beginEps, endEps, out);
  }

  /**
   * Wraps a run of items in a copy of the line node. It returns null for an empty run, and also
   * for a run that is just one blank when noEmpty is set.
   */
  private static MathNode buildGroup(MathNode line, MathNode group, boolean noEmpty) {
    if (group == null)
      return null;
    if (noEmpty && Cell.length(group) == 1
        && Cell.car(group).getLeft() == LabelKeys.labelBlank)

      return null;
    
    MathNode groupPar = FormulaParser.replaceChildren(line, group);
    return groupPar;
  }

  /**
   * Writes one line of inline items as a block element. The first pass measures the items to find
   * alignment and line height; the second pass writes each item inside spans that group neighbours
   * with the same vertical offset. prefix must be non-empty, because its last character is read.
   */
  public static void appendLineItems(EditorBlock editor, MathNode line, int scale, int defaultAsh, int defaultPsh,
                                     String prefixDiv, String prefix, String prefixPar, String[] styleArr,
                                     String beginEps, String endEps, StringBuffer out) {  // display paragraph

    MathNode elt = line.getParent();

    // Size of line
    int bs = StyleCodes.scaleBy(scale, 6);
    int totalWidth = 0;
    int maxScript = 0;
    int mathMaxScript = 0;
    int maxDescent = 0;
    boolean hasMaths = false;
    int _nbImages = 0;
    int _nbExprs = 0;
    
    // First pass: counts images and non-blank items, and records the largest ascent, descent and
    // total height. Non-linear math items move their ascent and descent by their priority scaled
    // by bs.
    MathNode tmp = elt;
    while (tmp != null) {
      MathNode tmpExpr = Cell.car(tmp);
      if (tmpExpr.getLeft() == LabelKeys.labelImage)
          ++_nbImages;
      else if (tmpExpr.getLeft() != LabelKeys.labelBlank)
        ++_nbExprs;

      int charInf = 0;
      int charSup = 0;
      int width = tmpExpr.getCount() * scale / 100;
      if (FormulaParser.isStrictLinear(tmpExpr)) {
        charInf = defaultAsh;
        charSup = defaultPsh;
      } else {
        charInf = tmpExpr.getFlags() * scale / 100;
        charSup = tmpExpr.getDepth() * scale / 100;
        if (tmpExpr instanceof MathUtils) {
          hasMaths = true;
          int lv = tmpExpr.getPriority();
          lv = StyleCodes.scaleBy(lv, bs);
          charInf += lv;
          charSup -= lv;
        }
      }
      totalWidth += width;
      maxScript = Math.max(maxScript, charInf + charSup);
      mathMaxScript = Math.max(mathMaxScript, charInf);
      maxDescent = Math.max(maxDescent, charSup);
      tmp = Cell.cdr(tmp);
    }
    // A line holding exactly one image and nothing but blanks is alone: it gets no line-height, no
    // grouping spans and no image offset.
    boolean alone = _nbImages == 1 && _nbExprs == 0;
    String align = "";
    // 32000 is a sentinel meaning "offset not yet set". It stays for a line with a single math
    // item, which also takes its alignment from the paragraph prefix; other lines that are not
    // alone start at 0.
    int offset = 32000;
    if (!alone) {
      if (Cell.length(elt) == 1 && hasMaths) {
        if (prefix.indexOf("center") >= 0)
          align = "center";
        else if (prefix.indexOf("right") >= 0)
          align = "right";
        else
          align = "left";
      } else
        offset = 0;
    }
    // Line height is the largest ascent plus the largest descent plus 3 pixels; ascent 14 and
    // descent 5 give 22px.
    int lineHeight = mathMaxScript + maxDescent + 3;

    String lineSpacingStyle;
    if (alone) {
      lineSpacingStyle = "";
    } else {
      lineSpacingStyle = " line-height: " + lineHeight + "px;";
    }
    
    if (AppConfig.isOneModulo()) {
    	if (AppConfig.isThreeLevel()) {
    		out.append("\n<![if !msEquation]><div style=\""
    				+ fontFamilyCss() + lineSpacingStyle + "\">" + "<![endif]>" + lineSeparator);
    	} else {
    		out.append("\n<div style=\""
    			+ fontFamilyCss() + lineSpacingStyle + "\">" + lineSeparator);
    	}
    }
    
    // Ensures the style list ends with ';' before the closing quote is added after it.
    if (prefix.charAt(prefix.length() - 1) != ';') {
      prefix += ";";
    }
    out.append("<" + prefixDiv + " " + prefix
        + "'" + beginEpsTag("Par", line) + ">"
        + beginEps);
    // -1000 means no grouping span has been opened yet, so the first item opens one without
    // closing a previous span.
    int previousOffset = -1000;
    while (elt != null) {
      MathNode expr = Cell.car(elt);
      elt = Cell.cdr(elt);
      int charInf, charSup;
      int adjust = 0;

      if (FormulaParser.isStrictLinear(expr)) {
        charInf = defaultAsh;
        charSup = defaultPsh;
      } else {
        charInf = expr.getFlags() * scale / 100;  // ascent
        charSup = expr.getDepth() * scale / 100;
        if (expr instanceof MathUtils) {
          int lv = expr.getPriority();
          lv = StyleCodes.scaleBy(lv, bs);
          adjust = AppConfig.solfeAdjust;
          charInf += lv;
          charSup -= lv;
        }
      }

      int height = charInf + charSup;
      int top;
      // In centered mode, top is the negated descent minus the adjustment. With the sentinel still
      // set, the first item takes half of it: descent 8 and adjust 2 give top -10 and offset -5,
      // which appendImageTag turns into bottom:-5px.
      if (centerLines) {
        top = -charSup - adjust;
        if (!alone) {
          if (offset == 32000)
            offset = top / 2;
          else
            offset = top;
        }
      } else {
        top = mathMaxScript - charInf - (maxScript - height) + adjust;
        offset = 32000;
      }

      // A new span starts only when the vertical offset changes, and the current style in slot 1
      // goes back to the paragraph's base style so word style changes are measured from it.
      if (!alone && top != previousOffset) {   // span common to items with the same offset
        if (previousOffset != -1000)
          out.append("</span>");
        out.append("<span\n" + "style=\"");
        if (!centerLines)
          out.append("position:relative; top:" + top + "px;");
        out.append(prefixPar + "\">");
        styleArr[1] = styleArr[0];
        previousOffset = top;
      }

      // A word directly followed by a blank takes that blank over: the blank's child count becomes
      // trailing spaces on the word, and the blank itself is skipped.
      int nbBlanks = 0;
      if (expr.getLeft() == LabelKeys.labelWord
          && elt != null) {
        MathNode blk1 = Cell.car(elt);
        if (blk1.getLeft() == LabelKeys.labelBlank) {

          nbBlanks = FormulaParser.getChildCount(blk1);
          elt = Cell.cdr(elt);
        }
      }

      // Strictly linear math items are wrapped in a bold Times span.
      boolean avecMml = expr instanceof MathUtils
          && FormulaParser.isStrictLinear(expr);

      if (avecMml)
        out.append("<span style=\"font-family: Times New Roman,Times,serif; font-weight: bold;\">");

      appendHtmlNode(editor, expr, nbBlanks, line, styleArr, "",
          "", align, offset, out);
      if (avecMml)
        out.append("</span>");
    }
    // The paragraph's closing Eps tag is appended to the last data attribute written, which may
    // belong to an inner item rather than to the paragraph's own tag.
    appendToLastDataAttr(endEpsTag("Par"), out);
    out.append("</span>" + endEps + "</" + prefixDiv + ">");
    
    if (AppConfig.isOneModulo()) {
    	if (AppConfig.isThreeLevel()) {
    		out.append("\n<![if !msEquation]></div><![endif]>" + lineSeparator);
    	} else {
    		out.append("\n</div>" + lineSeparator);
    	}
    }
  }

  /**
   * Closes the current span and opens a new one carrying only the bold and italic changes from
   * styleCode1 to styleSuffix.
   */
  private static void appendSpanBreak(String styleCode1, String styleSuffix,
                                      StringBuffer out) {
    out.append("</span><span" + lineSeparator);
    out.append(fontStyleAttr(styleCode1, styleSuffix));
    out.append(">");
  }

  /**
   * Builds a style attribute with only the differences between two format codes: index 0 of
   * parseFormat is compared for weight and index 1 for italic. A plain s1 and a bold s2 give
   * style=" font-weight: bold;"; equal codes give an empty string.
   */
  private static String fontStyleAttr(String s1, String s2) {
    StringBuffer out = new StringBuffer();
    int v1[] = StyleCodes.parseFormat(s1);
    int v2[] = StyleCodes.parseFormat(s2);

    if (v2[0] != v1[0]) {
      out.append(" font-weight: ");
      if (v2[0] == 1)
        out.append("bold;");
      else
        out.append("normal;");
    }
    if (v2[1] != v1[1]) {
      out.append(" font-style: ");
      if (v2[1] == 1)
        out.append("italic;");
      else
        out.append("normal;");
    }
    
    if (out.length() > 0) {
      out.insert(0, "style=\"");
      out.append("\"");
    }
    return out.toString();
  }

  /**
   * Writes the table-of-contents paragraphs made by buildToc. An entry with a summary anchor is
   * wrapped in a link to that anchor; each entry starts from its own normalized style code; a rule
   * closes the list.
   */
  public static void appendToc(EditorBlock editor, MathNode expr, StringBuffer out) {    // Paragraphs

    MathNode elt = expr.getParent();
    String badge = "";
    String badgeEnd = "";
    String _styleSuffixTitres[] = new String[2];         // Table to remember styles with suffix

    while (elt != null) {
      MathNode elt0 = Cell.car(elt);
      MathNode anchorAttr = MathNode.getAttributeNode(elt0, LabelKeys.labelSummaryAnchor);
      String anchor = MathNode.toTextOrEmpty(anchorAttr, '0', false);
      // badge and badgeEnd are only assigned when an anchor is found and are kept for later
      // entries.
      if (!anchor.equals("")) {          // anchor
        badge =  " <a href=\"#" + anchor + "\">" + lineSeparator;
        badgeEnd = " </a>" + lineSeparator;
      }

      _styleSuffixTitres[0] = _styleSuffixTitres[1] = StyleCodes.normalizeCode(elt0.getText());
      appendHtmlNode(editor, elt0, 0, null, _styleSuffixTitres, badge, badgeEnd, "", 0, out);

      elt = Cell.cdr(elt);
    }
    out.append("<br />\n<hr />" + lineSeparator);
  }

  // Builds a table of contents from the titles and subtitles of the document
  public static MathNode buildToc(EditorBlock editor, MathNode expr) {
    // Returns a copy of expr whose children are a translated "sommaire" heading followed by one
    // entry per h1 paragraph, and per h2 paragraph when lineSpacing is at least 2. It also sets or
    // clears the anchor attribute on each source paragraph, so the exported body gets matching
    // link targets.
    MathNode elt = expr.getParent();

    String title = Translator.translateText(editor.rootElement, "sommaire");
    MathNode contents = MathNode.parseParagraph(editor, title, true, true, expr.getText(), expr.getRight());
    contents = StyleCodes.applyStyleValues(contents, 1, 0, -100);
    contents = new Cell(contents);

    int titleCounter = 0, subTitleCounter = 0;
    boolean isSubtitle = false;
    int level = 100;
    String anchor;

    while (elt != null) {
      anchor = "";
      MathNode elt0 = Cell.car(elt);
      // Every child's anchor attribute is cleared first, so anchors from an earlier run do not
      // remain on paragraphs that are no longer headings.
      MathNode.setAttribute(elt0, null, LabelKeys.labelAnchor);

      String styleAttr = StyleAttrs.getStyleAttr(elt0, "format");
      // Titles get anchors s1, s2 and so on and reset the subtitle counter; subtitles get s1.1,
      // s1.2 under the current title. The level value passed to applyStyleValues is -100 for
      // titles and -85 for subtitles.
      if (styleAttr.equals("h1")) {    //  Titre
        ++titleCounter;
        subTitleCounter = 0;
        anchor = "s" + titleCounter;
        isSubtitle = false;
        level = -100;
      } else if (styleAttr.equals("h2")      //  Sous titre
          && AppConfig.lineSpacing >= 2) {
        ++subTitleCounter;
        anchor = "s" + titleCounter + "." + subTitleCounter;
        isSubtitle = true;
        level = -85;
      }

      // Each entry is a new paragraph holding a copy of the styled heading's children, tagged with
      // the summary anchor; appendHtmlNode indents entries without a dot by 25pt and dotted ones
      // by 50pt.
      if (!anchor.equals("")) {
        MathNode.setAttribute(elt0, Symbol.of(anchor), LabelKeys.labelAnchor);
        MathNode styled = StyleCodes.applyStyleValues(elt0, 0, isSubtitle ? 1 : 0, level);

        MathNode entry = FormulaParser.build(LabelKeys.labelParagraph,
                                  styled.getRight(), Cell.copy(styled.getParent()), "");
        MathNode.setAttribute(entry, Symbol.of(anchor), LabelKeys.labelSummaryAnchor);
        // Entries are consed in front of the heading cell, so after the reverse the heading comes
        // first, followed by the entries in document order.
        contents = Cell.cons(entry, contents);
      }
      elt = Cell.cdr(elt);
    }

    if (contents == null)
      return null;
    contents = FormulaParser.replaceChildren(expr, Cell.reverse(contents));
    return contents;
  }


  /**
   * Recursive HTML writer for any document node. Paragraphs become block elements, LayoutBlocks
   * recurse into their children, and other nodes are chosen by mathTypeOf: links, images, MathML
   * formulas, blanks, words or tables. line is the enclosing paragraph or null, _imgInf the
   * vertical image offset from appendLineItems, and prefix the Office math justification.
   */
  public static void appendHtmlNode(EditorBlock editor, MathNode expr, int nbBlanks, MathNode line,
                                    String _styleSuffixTitres[], String badge, String badgeEnd, String prefix,
                                    int _imgInf, StringBuffer out) {

    // The node is normalized before any test, so every branch below sees the normalized node.
    expr = ExprNormalizer.normalize(expr);
    MathNode elt = expr.getParent();

    if (expr.getLeft() == LabelKeys.labelParagraph) {   // paragraph

      String colorName = StyleAttrs.colorName(expr);
      String fontColor = colorName.equalsIgnoreCase("black") ? "" :
            " color:" + colorName + ";";

      int lv[] = StyleCodes.parseFormat(expr.getText());
      
      String format = StyleAttrs.getStyleAttr(expr, "format");
      String align = StyleAttrs.getStyleAttr(expr, "align");
      // The table of contents is written once, before the first paragraph that is neither a title,
      // centered nor just a blank. Clearing isAntialiased stops any later paragraph from writing
      // it again.
      if (AppConfig.isUnderline && AppConfig.lineSpacing > 0
          && AppConfig.isAntialiased
          && !(format.equals("title") || align.equals("center"))
          && !(FormulaParser.getChildCount(expr) == 1
                && FormulaParser.getFirstChild(expr).getLeft() == LabelKeys.labelBlank)) {   // not an empty paragraph

        // buildToc reads the root stored by appendExpression, so this branch depends on that
        // method having set styleSettings.
        AppConfig.isAntialiased = false;
        MathNode expr2 = buildToc(editor, AppConfig.styleSettings);
        if (expr2 != null) {
          out.append(" <a name=\"0\"/>");
          appendToc(editor, expr2, out);
        }
      }

      String anchor = MathNode.toTextOrEmpty(
          MathNode.getAttributeNode(expr, LabelKeys.labelAnchor), '0', false);
      
      if (AppConfig.usesSystemFont() && !anchor.isEmpty()) {
        out.append("<p style='margin-top:1pt; margin-bottom:1pt; margin-right:20pt; font-size:8pt; text-align: right;'> <a href=\"#0\">"
            + Translator.translateText(editor.rootElement, "sommaire") + "</a></p>");
        out.append(" <a name=\"" + anchor + "\"/>");
      }
      
      // Entries made by buildToc have a summary anchor, which here becomes indentation: "s2" gets
      // 25pt and "s2.1" gets 50pt.
      String summaryAnchor = MathNode.toTextOrEmpty(MathNode.getAttributeNode(expr, LabelKeys.labelSummaryAnchor), '0', false);
      String styleCode3 = "";
      if (AppConfig.usesSystemFont()
          && !summaryAnchor.isEmpty()) {
        if (summaryAnchor.indexOf(".") < 0)
          styleCode3 = " margin-left:25pt;";
        else
          styleCode3 = " margin-left:50pt;";
      }

      // An empty or "normal" format becomes a p element and "title" becomes h1; other format
      // values such as h1 or h2 are used directly as the tag name.
      if (format.isEmpty() || format.equals("normal"))
        format = "p";
      else if (format.equals("title"))
        format = "h1";
      if (align.equals("center")) {
        align = " text-align: center;";
      } else
        align = "";
      String prefix2 = "style='margin-top:1pt; margin-bottom:1pt;" + styleCode3 + align + fontColor;

      String styleCode1 = "";
      if (lv[0] == 1)
        styleCode1 += " font-weight: bold;";
      if (lv[1] == 1)
        styleCode1 += " font-style: italic;";

      _styleSuffixTitres[0] = _styleSuffixTitres[1] = StyleCodes.normalizeCode(expr.getText());
      // In OneModulo mode the paragraph is written directly, child by child, inside one span;
      // otherwise appendParagraphGroup handles layout, offsets and tables.
      if (AppConfig.isOneModulo()) {
        out.append("<" + format + " " + prefix2 + styleCode1 + "'"
        		+ beginEpsTag("Par", expr) + ">" + badge);
        out.append("<span>");

        while (elt != null) {
          MathNode elt0 = Cell.car(elt);
          appendHtmlNode(editor, elt0, 0, expr, _styleSuffixTitres,
              "", "",
              "", 0, out);
          elt = Cell.cdr(elt);
        }
        appendToLastDataAttr(endEpsTag("Par"), out);
        out.append("</span>" + badgeEnd + "</" + format + ">" + lineSeparator);
        return;
      }

      // In this path, the format is passed as the div tag, the margin and color style as the
      // prefix, and bold or italic as the per-span style.
      appendParagraphGroup(editor, expr, format, prefix2, styleCode1, _styleSuffixTitres, badge, badgeEnd, out);
      return;
    }

    else if (expr instanceof LayoutBlock) {
      // Only section blocks add a div with their own Eps tag; other blocks just export their
      // children in order.
      if (expr.getLeft() == LabelKeys.labelSection)
        out.append("<div" + beginEpsTag("Sec", expr) + ">");
      while (elt != null) {
        MathNode elt0 = Cell.car(elt);
        appendHtmlNode(editor, elt0, 0, null,
          _styleSuffixTitres, "", "", "", 0, out);
        elt = Cell.cdr(elt);
      }
      if (expr.getLeft() == LabelKeys.labelSection) {
        appendToLastDataAttr(endEpsTag("Sec"), out);
        out.append("</div>");
      }
      return;
    }

    // The node kind decides the output: links, images, MathML and finally the HTML label cases
    // handled by the remaining branches.
    MathNode type = mathTypeOf(expr);
    MathNode classOp = expr.getLeft();
    // A link takes its target from the last element of the node's right part and its visible text
    // from its first child.
    if (type == LabelKeys.labelLink) {
      openSpan(expr, _styleSuffixTitres[1], 0, "", out);
      String text1 = MathNode.toTrimmedString(Cell.lastElement(expr.getRight()));
      String text2 = MathNode.toTrimmedString(FormulaParser.getFirstChild(expr));
      // Targets starting with "javascript:" once whitespace and control characters are removed and
      // case is ignored are replaced by "#"; other targets are escaped for the attribute.
      String href = isScriptUrl(text1) ? "#" : escapeAttr(text1);
      out.append("<a target=\"_blank\" href=\"" + href + "\">"
          + StringUtils.escapeXmlDefault(text2) + "</a>");
      closeSpan(out);

    } else if (type == LabelKeys.labelImage
          || MathNode.getAttributeNode(classOp, LabelKeys.labelMathMlImage) != null
          || classOp == LabelKeys.labelImageAddress) {

      openSpan(expr, _styleSuffixTitres[1], 0, "", out);
      appendImageTag(expr, line, _imgInf, out);
      closeSpan(out);

    } else if (type == LabelKeys.labelMathMl) {
      // In OneModulo mode, a formula is written as the text of its flattened tree between begin
      // and end marker spans. Bare wrappers and MText skip the markers and are written as a text
      // preview instead.
      if (AppConfig.isOneModulo()) {
      	boolean begEnd = true;
      	if (FormulaParser.isBareWrapper(expr))
      		begEnd = false;
      	if (classOp == LabelKeys.labelMText)
      		begEnd = false;
      	// The marker spans are written empty, opened and closed at once, so they mark positions
      	// without holding the formula.
      	if (begEnd)
      		out.append(mathBeginSpan + spanEndTag);

      	openSpan(expr, _styleSuffixTitres[1], 0, "", out);
        if (begEnd)
        	out.append(MathNode.toTextOrEmpty(flattenNode(expr), 'X', false));
        else
        	appendPreview(expr, 400, true, out);

        closeSpan(out);

        if (begEnd)
        	out.append(mathEndSpan + spanEndTag);

  		} else {
        // In three-level mode the formula is written twice: as Office math inside a conditional
        // comment, and as the HTML fallback inside a block hidden from that renderer. A non-empty
        // prefix wraps the math in a paragraph with that justification.
        if (AppConfig.isThreeLevel()) {
          out.append("<!--[if gte msEquation 12]>"); // Office math
          if (!prefix.equals("")) {
            out.append("<m:oMathPara><m:oMathParaPr><m:jc m:val=\"" + prefix + "\"/></m:oMathParaPr>");
          }
          out.append("<m:oMath>");
          MathMlWriter.appendMsEquation(expr, out);
          out.append("</m:oMath>");
          if (!prefix.equals(""))
            out.append("</m:oMathPara>");
          out.append("<![endif]-->");

          out.append("<![if !msEquation]>");
        }
        openSpan(expr, _styleSuffixTitres[1], 0, "", out);
        if (AppConfig.isOneModulo()) {
          if (FormulaParser.isStrictLinear(expr))
            appendPreview(expr, 400, true, out);
          else
            appendImageTag(expr, line, _imgInf, out);
        } else {
          out.append(MathNode.toDisplayText(expr));
        }
        closeSpan(out);
        if (AppConfig.isThreeLevel())
          out.append("<![endif]>");
      }
    }

    else if (classOp == LabelKeys.labelBlank) {
    	openSpan(expr, _styleSuffixTitres[1], 0, "", out);

      // Blanks alternate between a plain space and a non-breaking space so runs are not collapsed
      // by HTML; on a line whose only item is the blank, the odd ones are non-breaking too. Three
      // blanks in a longer line give " &nbsp; ".
      String blank0 = FormulaParser.getChildCount(line) == 1 ? nbspEntity : " ";
      
      int nbBlanks0 = Cell.length(elt);

      // The number of blanks is the number of children of the blank node.
      for (int i = 1; i <= nbBlanks0; i++) {
        if (i % 2 == 1)
          out.append(blank0);
        else
          out.append(nbspEntity);
      }
      closeSpan(out);
      return;
    }

    else if (classOp == LabelKeys.labelWord) {
      // Writes each word part with its own style. The first part opens a span with the style
      // difference from the current suffix; a later part whose style code differs from the
      // previous part's starts a new span styled relative to slot 1.
      boolean start = true;
      String styleSuffix = _styleSuffixTitres[1];
      boolean isTransform = false;
      while (elt != null) {
        MathNode elt0 = Cell.car(elt);
        String styleCode2 = StyleCodes.normalizeCode(elt0.getText());
        if (start)
          isTransform = openSpan(expr, styleSuffix, nbBlanks, fontStyleAttr(styleSuffix, styleCode2), out);
        else if (!styleCode2.equals(styleSuffix))
          appendSpanBreak(_styleSuffixTitres[1], styleCode2, out);

        styleSuffix = styleCode2;
        out.append(escapeText(MathNode.toText(elt0, 'V', false)));
        elt = Cell.cdr(elt);
        start = false;
      }
      // Trailing blanks taken over by appendLineItems alternate space and &nbsp; starting with a
      // plain space.
      for (int i = 1; i <= nbBlanks; i++) {
        if (i % 2 == 1)
          out.append(' ');
        else
          out.append(nbspEntity);
      }
      if (isTransform)
        out.append("</span>");
      
      return;
    } else if (FormulaParser.isMultiplicativeOperator(expr)) {
      appendTable(editor, expr, null, LabelKeys.labelHtml, _styleSuffixTitres, out, new int[1]);
    } else {
      Log.logError("toHTMLrec, OVNI : " + expr);
    }
  }

  // HTML table with border classes for each cell
  public static void appendTable(EditorBlock editor, MathNode table, MathNode line, MathNode mode,
                                 String[] styleArr, StringBuffer out, int[] mark) {
    // Writes a table as an HTML table inside a div, plus an optional frame table. Cells carry
    // border class letters and are exported recursively. mark[0] is set to the buffer length after
    // each cell, row and the table. In large-font mode the data attributes gather "[", "]", "}"
    // and "}]</math>" so the table's encoded form is complete.
    MathNode op = table.getLeft();
    boolean colored = op == LabelKeys.labelColoredTable;
    // Colored tables are expanded before writing; each cell's color attribute later becomes a
    // bgcolor.
    if (colored)
      table = TableButtons.expand(editor, table);
    boolean framed = MathNode.getAttributeNode(op, LabelKeys.labelFrame) != null;
    // For a double-entry table, the first cell of the first row is marked as a blank corner before
    // export.
    if (op == LabelKeys.labelDoubleEntryTable)
      MathNode.setAttribute(FormulaParser.getFirstChild(FormulaParser.getFirstChild(table)),
          LabelKeys.labelCorner, LabelKeys.labelBlank);
    boolean spaced = MathNode.getAttributeNode(table, LabelKeys.labelBlank) != null;
    int headerCols = 0;
    int headerRows = 0;
    // Header counts come from the operator unless the table ignores headers; both 0 means no
    // headers at all.
    if (!StyleAttrs.ignoresHeaders(table)) {
      headerCols = MathNode.getAttributeInt(op, LabelKeys.labelHeaderColumns);
      headerRows = MathNode.getAttributeInt(op, LabelKeys.labelHeaderRows);
    }
    // When any headers are present, the column count is raised by one, except when both counts are
    // 10000. For example, headerRows 1 and headerCols 0 becomes 1 and 1.
    if (!(headerCols == 0 && headerRows == 0) && !(headerCols == 10000 && headerRows == 10000))
      headerCols++;
    String valign = FormulaParser.isPowerOperator(table) ? "CENTER" : "TOP";
    StringBuffer classes = new StringBuffer();
    StringBuffer style = new StringBuffer();
    if (framed)
      out.append("<div><table class=\"tableau\"> <tr> <td class=\"HGBD\">" + lineSeparator);

    // The paragraph Eps tag is only written when the enclosing line is a paragraph; nested tables
    // get a row as line and so get none.
    boolean inParagraph = line != null && line.getLeft() == LabelKeys.labelParagraph;
    String parAttr = inParagraph ? beginEpsTag("Par", line) : "";
    out.append("<div" + parAttr + ">" + lineSeparator);
    out.append("<table");
    out.append(" class=\"tableau\" border=1 cellspacing=0 cellpadding=0");
    out.append(elementMetaAttr(table) + ">" + lineSeparator);

    MathNode rows = table.getParent();
    int row = 1;
    int nbRows = Cell.length(rows);
    while (rows != null) {
      MathNode rowNode = Cell.car(rows);
      out.append(" <tr" + elementMetaAttr(rowNode) + ">" + lineSeparator);
      mark[0] = out.length();
      MathNode cells = rowNode.getParent();
      // A row whose first cell is a cancel marker is written as an empty <tr> that still receives
      // its closing "}" in the encoded form.
      if (Cell.car(cells).getLeft() != LabelKeys.labelCancel) {
        int col = 1;
        int nbCols = Cell.length(cells);
        while (cells != null) {
          classes.setLength(0);
          style.setLength(0);
          // Class letters: H on the first row when header rows exist, G on the first column, B on
          // rows before the header count and on the last row, D on columns before the column count
          // and on the last column. For a 3x3 table with headerRows 1 (headerCols becomes 1), cell
          // (1,1) is "HG", cell (3,3) is "BD" and cell (2,2) gets "HGBD0".
          if (row == 1 && headerRows > 0 || spaced && row < headerRows)
            classes.append('H');
          if (col == 1 && headerCols > 0)
            classes.append('G');
          if (row < headerRows || row == nbRows && headerRows > 0)
            classes.append('B');
          if (col < headerCols || col == nbCols && headerCols > 0)
            classes.append('D');
          // A cell with no border letter gets the "HGBD0" class.
          if (classes.length() == 0)
            classes.append("HGBD0");

          MathNode cell = Cell.car(cells);
          String cellAlign;
          if (!framed && MathNode.getAttributeNode(cell, LabelKeys.labelWithParagraph) == null)
            cellAlign = " align=\"center\"";
          else
            cellAlign = "";
          if (cell instanceof MathUtils && FormulaParser.isStrictLinear(cell)) {
            if (classes.length() > 0)
              classes.append(" ");
            classes.append("serif");
          }
          out.append(" <td" + cellAlign);
          if (classes.length() > 0)
            out.append(" class=\"" + classes + "\"");
          out.append(" VALIGN=" + valign);
          // Each cell opens "[" in a new data attribute; the matching "]" is appended to the last
          // attribute after the cell content.
          out.append(encodeDataAttr("["));
          if (colored) {
            MathNode color = MathNode.getAttributeNode(cell, LabelKeys.labelCellColor);
            if (color != null)
              out.append(" bgcolor=\"#" + ColorPalette.hexOf(color) + "\"");
          }
          // An empty cell gets a small line height and two non-breaking spaces, so it keeps its
          // row visible.
          if (!FormulaParser.hasContent(cell))
            style.append("line-height: 8px;  ");
          if (style.length() > 0)
            out.append(" style=\"" + style + "\"");
          out.append(">");

          // Nested tables recurse with this row as line. In Office math mode the cell goes to the
          // MathML writer, otherwise through appendHtmlNode.
          if (FormulaParser.isMultiplicativeOperator(cell)) {
            appendTable(editor, cell, rowNode, mode, styleArr, out, mark);
          } else if (mode == LabelKeys.labelMsEquation) {
            MathMlWriter.appendMsEquation(cell, out);
          } else if (!FormulaParser.hasContent(cell)) {
            openSpan(cell, "!", 0, "", out);
            out.append(nbspEntity + nbspEntity);
            closeSpan(out);
          } else {
            appendHtmlNode(editor, cell, 0, null, styleArr, "", "", "", 0, out);
          }
          appendToLastDataAttr("]", out);
          out.append("</td>" + lineSeparator);
          mark[0] = out.length();
          cells = Cell.cdr(cells);
          col++;
        }
      }
      appendToLastDataAttr("}", out);
      out.append(" </tr>" + lineSeparator);
      mark[0] = out.length();
      rows = Cell.cdr(rows);
      row++;
      // In spaced tables a spacer row is added between rows but not after the last one.
      if (spaced && rows != null)
        out.append(" <tr> <td> " + spacerHtml + " </td> </tr>" + lineSeparator);
    }
    appendToLastDataAttr("}]</math>", out);
    if (inParagraph)
      appendToLastDataAttr(endEpsTag("Par"), out);
    out.append(" </table>");
    out.append("</div>" + lineSeparator);
    if (framed)
      out.append(" </td> </tr> </table></div>" + lineSeparator);
    mark[0] = out.length();
  }


  private static String spaceOrMspace(String space) {
    if (space.isEmpty())
      return "";
    else if (AppConfig.isMaximized) {
      return " <mo>\u2061</mo>";
    } else {
      if (!space.endsWith("ex"))
        space = "0.5ex";
      return "<mspace width=\"" + space + "\"/>";
    }
  }

  /**
   * XML-escapes the text and then turns double quotes into &quot; so it fits inside a
   * double-quoted attribute.
   */
  private static String escapeAttr(String str) {
    return StringUtils.escapeXmlDefault(str).replace("\"", "&quot;");
  }

  /**
   * Removes every character at or below the space character and lowercases the rest before
   * checking the prefix, so " Java Script:..." with spaces removed is also caught.
   */
  private static boolean isScriptUrl(String url) {
    StringBuilder sb = new StringBuilder();
    for (char c : url.toCharArray()) {
      if (c > ' ')
        sb.append(Character.toLowerCase(c));
    }
    return sb.toString().startsWith("javascript:");
  }

  /**
   * With isMaximized, text is written raw; otherwise it is XML-escaped.
   */
  private static String escapeText(String str) {
    if (AppConfig.isMaximized)
    	return str;
    else
    	return StringUtils.escapeXmlDefault(str);
  }


  /**
   * Writes an operator string with optional spacing, scripts and size, and returns how many MathML
   * items it added. Spaces and the operator each count one; the scripts do not. For an equality
   * with prefix "=" and no spacing attributes this returns 3: space, operator, space.
   */
  private static int appendScripted(EditorBlock editor, MathNode expr, String prefix, MathNode base, MathNode argInf, MathNode argSup, String mathMlMeaning, String[] styleArr, StringBuffer out, int[] avecMml, int[] charMML) {

    int nbResults = 0;

    // The integral flag fixes the operator size at 16pt in editable mode. Equations get default
    // spacing on both sides unless the attributes say otherwise.
    boolean integral = MathNode.getAttributeNode(expr, LabelKeys.labelGroup) ==
                       LabelKeys.labelIntegral;
    boolean equation = FormulaParser.isEquation(expr);
    boolean arg1IsPar = equation && base != null
        && (base.getLeft() == LabelKeys.labelParenthesis
            || FormulaParser.isEquation(base.getLeft()));

    // An empty prefix writes nothing and returns 0, which is how empty separators and postfixes
    // are skipped.
    if (!prefix.isEmpty()) {
      String space = MathNode.getAttributeString(expr, Symbol.ofEscaped("espaceMathMLavant"));
      if (space.isEmpty() && equation)    // égalité
        space = "vrai";
      String space1 = MathNode.getAttributeString(expr, Symbol.ofEscaped("espaceMathMLapres"));
      if (space1.isEmpty() && equation)
        space1 = "vrai";
      if (arg1IsPar)
        space1 = "";  // no space between operator and parenthesis

      if (!space.isEmpty()) {
        out.append(spaceOrMspace(space));
        nbResults++;
      }

      if (!mathMlMeaning.isEmpty())
        out.append(" <" + mathMlMeaning + ">");

      // Sizes apply only in editable mode. With tailleMathML 4 and a script present, the size is
      // 14pt; tailleMathMLplus, if set, is used instead when scripts are present.
      int sizeMarks = 0;
      if (AppConfig.isEditable) {
        int sizeSup = MathNode.getAttributeIntOr(expr, "tailleMathML", 0);
        int sizeSub = MathNode.getAttributeIntOr(expr, "tailleMathMLplus", sizeSup);
        if (integral) {
          sizeMarks = 16;
        } else if (sizeSub != 0 && (argInf != null || argSup != null)) {
          sizeMarks = 10 + sizeSub;
        } else if (sizeSup != 0)   {
          sizeMarks = 10 + sizeSup;
        }
      }
      if (sizeMarks > 0)
         out.append("<mstyle mathsize=\"" + sizeMarks + "pt\">");

      // The operator goes in <mo> in OneModulo mode, for a single character when isMaximized, or
      // when the avecMO attribute is set; otherwise <mi>. A current style code T makes it <mn> in
      // any case.
      String operator = "mi";
      if (AppConfig.isOneModulo()
          || AppConfig.isMaximized && prefix.length() == 1
          || MathNode.getAttributeNode(expr, Symbol.ofEscaped("avecMO")) != null)
        operator = "mo";

      if (StyleAttrs.attrValue(styleArr[1], "styleT").equals("T"))
        operator = "mn";

      out.append(" <" + operator + ">" + prefix + "</" + operator + ">");
      if (sizeMarks > 0)
        out.append("</mstyle>" );
      // The scripts are written after the operator inside the msub/msup-type wrapper, at level 2
      // and never forced into <mrow>.
      nbResults++;

      if (argInf != null) {
        appendWrapped(editor, argInf, 2, styleArr, false, out, avecMml, charMML);
      }

      if (argSup != null) {
        appendWrapped(editor, argSup, 2, styleArr, false, out, avecMml, charMML);
      }

      if (!mathMlMeaning.isEmpty())
        out.append(" </" + mathMlMeaning + ">");

      if (!space1.isEmpty()) {
        out.append(spaceOrMspace(space1));
        nbResults++;
      }
    }
    return nbResults;
  }


  /**
   * Writes a node through appendNode and wraps everything it wrote in <mrow> when forced by
   * multlin, when the node reported more than one item, or when it is an equation. The wrapper is
   * inserted at the start position recorded before the call, so it surrounds exactly this node's
   * output.
   */
  private static void appendWrapped(EditorBlock editor, MathNode expr, int level, String[] styleArr,
                                    boolean multlin, StringBuffer out, int[] avecMml, int[] charMML) {

    // The buffer length is recorded before writing so that the later insert lands just before this
    // node's output, even if deeper calls have already inserted text.
    int opInf = out.length();
    appendNode(editor, expr, styleArr, level, out, avecMml, charMML);

    // charMML[0] holds the count from this node's own appendNode, since each branch sets it last;
    // a single leaf reports 1 and stays unwrapped.
    if (multlin
        || charMML[0] > 1
        || FormulaParser.isEquation(expr.getLeft())) {

      String insertion = " <mrow>";
      out.insert(opInf, insertion);
      String End = " </mrow>";
      out.append(End);
    }
  }


  /**
   * Chooses the export kind in this order: image label, then link button, then strictly linear
   * formulas as MathML. Other formulas that are not multiplicative operators become images in
   * plain mode, or images only when needsImageMode finds a reason. Everything else is HTML.
   */
  public static MathNode mathTypeOf(MathNode e) {
    // Choose image, link, MathML or HTML export

    if (e.getLeft() == LabelKeys.labelImage)
      return LabelKeys.labelImage;
    if (e.getLeft() == LabelKeys.labelLinkButton)
      return LabelKeys.labelLink;
    if (FormulaParser.isStrictLinear(e))
      return LabelKeys.labelMathMl;
    if (e instanceof MathUtils
         && !FormulaParser.isMultiplicativeOperator(e)) {
      if (!AppConfig.isOneModulo()
          && !AppConfig.isThreeLevel()) {

        return LabelKeys.labelImage;
      } else if (needsImageMode(e, true,
          AppConfig.isOneModulo(), AppConfig.isThreeLevel(), false))

        return LabelKeys.labelImage;
      else
        return LabelKeys.labelMathMl;
    } else
      return LabelKeys.labelHtml;
  }

  /**
   * Returns true when the node or any descendant must be drawn as an image. An image label returns
   * the underline flag; symbol boxes, MText and integers return false without looking at children;
   * additive operators count only when isSum is set; product operators count under forEpsilonLi,
   * or under antialiased unless they are a one-row one-cell table frame.
   */
  public static boolean needsImageMode(MathNode op, boolean underline, boolean forEpsilonLi, boolean antialiased, boolean isSum) {
    // Know if a formula must be exported as an image

    MathNode left = op.getLeft();
    if (left == LabelKeys.labelImage) {
      return underline;
    }

    if (op instanceof SymbolBox
        || left == LabelKeys.labelMText
        || left == LabelKeys.labelNat) {
      return false;
    }

    if (isSum && FormulaParser.isAdditiveOperator(op)) return true;

    if (FormulaParser.isProductOperator(op)) {
      if (forEpsilonLi)
        return true;
      else if (antialiased
          && !isSimpleSuperscriptOne(op))

        return true;
    }
    // The search recurses into all children, so a single product deep inside makes the whole
    // formula an image.
    MathNode argList = op.getParent();
    while (argList != null) {      // Sub-args also
      MathNode arg = Cell.car(argList);
      boolean subBox = needsImageMode(arg, underline, forEpsilonLi, antialiased, isSum);
      if (subBox) {
        return true;
      }
      argList = Cell.cdr(argList);
    }
    return false;
  }

  /**
   * True only for a table-frame node with exactly one child whose first child itself has exactly
   * one child.
   */
  public static boolean isSimpleSuperscriptOne(MathNode op) {

    if (op.getLeft() != LabelKeys.labelTableFrame) return false;

    if (FormulaParser.getChildCount(op) != 1
        || FormulaParser.getChildCount(FormulaParser.getFirstChild(op)) != 1) return false;

    return true;
  }

  // Inline images

  private static void appendImageTag(MathNode expr, MathNode line, int infSize, StringBuffer out) {

    // Writes an <img> for a formula or image node, saving a PNG or uploading it as needed.
    // Rendered images are listed in AppConfig.currentExercise as (expression, color, offset)
    // cells, and the position in that list becomes the file number. Any exception removes
    // everything written here and leaves an error marker instead.
    int colorIndex = StyleAttrs.getColorCode(line);
    if (expr == null || FormulaParser.isTaggedWrapper(expr)) {
      out.append("&nbsp;");
      return;
    }

    // Buffer length at entry, used to remove the partial output if the export fails.
    int mark = out.length();      // If pb: drop image
    boolean error = false;
    int offset = expr.getPriority();
    boolean isAddress = expr.getLeft() == LabelKeys.labelImageAddress;

    try {
      MathNode proof = AppConfig.currentExercise;
      int no = 0;
      int index = 1;
      // Looks for an earlier entry with an equal expression, the same offset, and the same color
      // unless the node is an image label; no becomes its 1-based position, so an identical
      // formula reuses the same file.
      while (!isAddress && proof != null && no == 0) {    // look for an image already exported
        MathNode elt = Cell.car(proof);
        if (MathNode.areEqual(expr, Cell.car(elt))
            && (expr.getLeft() == LabelKeys.labelImage
                  || colorIndex == Cell.secondInt(elt))
            && offset == Cell.thirdInt(elt)) {

          no = index;
        }
        proof = Cell.cdr(proof);
        index++;
      }

      // By default images go under the current theme folder as imageN.png; in dirty mode they go
      // to an import subfolder with the exercise title in the name.
      String imageName = "image";
      String localPath = AppConfig.currentTheme;
      String serverRoot = "/";
      if (AppConfig.isDirty) {
        serverRoot = AppConfig.baseUrl;
        localPath = new File(AppConfig.importDir, "epsi_clipboard").getPath();
        imageName = "image" + AppConfig.exerciseTitle + "-";
      }

      String tag = "";
      // An address node takes its source from its first child. Auto-split mode uploads a freshly
      // rendered image and uses the returned value as source; in both cases the cache is not used.
      if (isAddress) {
        tag = MathNode.toText(FormulaParser.getFirstChild(expr), '0', false);

      } else if (AppConfig.isAutoSplit) {
        tag = renderImageSrc(expr, colorIndex, 65);
        
      } else if (no == 0) {   // not exported yet
        // A new entry is appended before the file is written, so its number is the new list length
        // even when writing is skipped.
        AppConfig.currentExercise = Cell.append2(AppConfig.currentExercise, new Cell(expr,
                          CachedNumber.intern(colorIndex), CachedNumber.intern(offset)));
        no = Cell.length(AppConfig.currentExercise);
        // No file is written while a selection is active or during animation; the entry still
        // takes a number.
        if (!AppConfig.isSelectionActive && !AppConfig.isAnimated) {

          AppFiles.ensureDirectory(localPath);
          File file = new File(localPath + serverRoot + imageName + no + ".png");
          boolean png = saveImage(expr, colorIndex, AppConfig.currentSession.getLineHeight(), file);
          if (!png) error = true;
        }
      }

      // With an active selection, the source is a cid: reference by image name and number.
      if (!AppConfig.isAutoSplit && !isAddress) {   // prepare image source
        if (AppConfig.isSelectionActive) {
          tag = "cid:" + imageName + no;
        } else if (AppConfig.isDirty) {
          tag = "file:" + AppConfig.baseUrl + AppConfig.baseUrl + AppConfig.baseUrl + localPath + serverRoot + imageName + no + ".png";
        } else {
          tag = StringUtils.stripDrivePrefix(localPath) + "/" + imageName + no + ".png";
        }
      }

      // Image and address nodes are replaced by an address node holding the source text, so the
      // alt text and encoded data describe the source rather than the picture.
      if (expr.getLeft() == LabelKeys.labelImage || isAddress) {
        // Alt text shows the image source
        MathNode url = MathLayoutBuilder.makeTextRow(tag, "");
        expr = FormulaParser.build(LabelKeys.labelImageAddress, null, new Cell(url), "");

        if (AppConfig.isLargeFont())
          out.append("<span" + encodeDataAttr(MathNode.toText(expr, 'F', false)) + ">");
      }

      out.append("<img ");
      // The vertical offset from appendLineItems is applied unless it is 0 or the 32000 "not set"
      // sentinel.
      if (infSize != 32000 && infSize != 0)
        out.append("style=\"position:relative; bottom: " + infSize + "px;\" ");
      out.append("alt=\"");
      StringBuffer alt = new StringBuffer();
      appendPreview(expr, 100, false, alt);
      out.append(alt.toString().replace("\"", "&quot;"));

      out.append("\"" + "\nsrc=\"" + tag + "\" />");

    } catch(Exception e) {
      Log.logError("Export image ");
      error = true;
    }
    // On error, everything written since entry is removed before the marker is added, so no
    // half-written tag is left.
    if (error) {
      out.setLength(mark);
      out.append("<b> IMAGE ERROR </b>");
    }
  }

  /**
   * Renders the formula at scale 65, encodes it as PNG text and uploads it along with two
   * checksums: the sums of the characters at even and at odd positions, each mod 256. For "AB"
   * these are 65 and 66.
   */
  private static String renderImageSrc(MathNode expr, int colorIndex, int scale) {
    BufferedImage image = renderImage(expr, colorIndex, scale, new int[2], false);
    int[] checksrc = {0, 0};
    String encodedPng = EncodedImage.encodeImage(image, "\n", "png");
    for (int i=0;i < encodedPng.length();i++) {
    	char c = encodedPng.charAt(i);
    	if (i % 2 == 0) {
    		checksrc[0] = (checksrc[0] + c) % 256;
    	} else {
    		checksrc[1] = (checksrc[1] + c) % 256;
    	}
    }
    return ServerApi.uploadImage("" + checksrc[0], "" + checksrc[1], encodedPng);
  }

  /**
   * Multiplies the 16pt base size by the screen resolution and divides by 2.54: at 96 dpi, 1536 /
   * 2.54 gives 604 after truncation.
   */
  private static int screenResolutionPx() {
    int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
    int screenResolutionPx = (int)(baseFontSizePt * screenResolution / 2.54);
    return screenResolutionPx;
  }

  /**
   * Lays out a block for image rendering: the width used is the widest item, or the rightmost item
   * end capped at the screen-based width, whichever is larger.
   */
  private static MathNode computeRowLayout(MathNode expr, int scale) {
    // Lays out the rows with a width bounded by the screen width

    expr = LayoutBlock.wrapOrExtract(expr, expr.getRight());

    MathNode lineElt = expr.getParent();
    int gain = 0;
    int maxWidth = 0;
    while (lineElt != null) {
      MathNode line = Cell.car(lineElt);
      MathNode elt = line.getSubscript();
      while (elt != null) {
        MathNode entry = Cell.car(elt);
        MathNode elt0 = Cell.third(entry);
        if (elt0.getLeft() != LabelKeys.labelBlank) {
          int w = elt0.getValueAt(scale);
          gain = Math.max(w, gain);
          maxWidth = Math.max(Cell.carInt(entry) + w, maxWidth);
        }
        elt = Cell.cdr(elt);
      }
      lineElt = Cell.cdr(lineElt);
    }

    // For items ending at 900px with the widest item 300px and a 604px cap, the width is
    // max(min(900, 604), 300) = 604.
    gain = Math.max(Math.min(maxWidth, screenResolutionPx()), gain);
    expr = LayoutBlock.prepareDisplay(expr, gain, scale);
    return expr;
  }


  /**
   * Draws a formula or a whole block into a new ARGB image and stores its size in tailles. Blocks
   * are laid out first with computeRowLayout; other nodes are measured at criticalScale.
   */
  public static BufferedImage renderImage(MathNode Expr, int colorIndex, int criticalScale, int[] tailles, boolean aImpression) {

    int imageAscent = 0;
    int width;
    int height;
    if (Expr instanceof LayoutBlock) {   // whole paragraphs
      Expr = computeRowLayout(Expr, criticalScale);
      imageAscent = Expr.getFlags();
      width = Expr.getCount();
      height = Expr.getDepth();
    } else {
      width = Expr.getValueAt(criticalScale);
      imageAscent = Expr.getOffset(criticalScale);
      height = Expr.getStyle(criticalScale);
    }

    // Two pixels are added to each side of the size. On screen, levelCount more rows are added
    // too, so width 100, ascent 12, height 5 and levelCount 3 give a 102 by 22 image.
    tailles[0] = width + 2;    // bias for strikes and rects
    tailles[1] = imageAscent + height + 2;
    if (!aImpression) {
      tailles[1] += AppConfig.levelCount;
    }

    // The background is white for printing and transparent otherwise; drawing then uses the
    // palette color for colorIndex.
    BufferedImage image = new BufferedImage(tailles[0], tailles[1], BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D)image.getGraphics();
    if (aImpression)
      g.setColor(Color.white);
    else
      g.setColor(ColorPalette.transparent);

    g.fillRect(0, 0, tailles[0], tailles[1]);
    g.setColor(ColorPalette.indexColor(colorIndex));

    // The baseline is placed at the ascent plus levelCount minus one, using the extra rows added
    // above.
    ExpressionRenderer.draw(g, Expr, 0, imageAscent + AppConfig.levelCount - 1, criticalScale, tailles[0], tailles[1]);
    g.dispose();

    return image;
  }


  /**
   * Renders at the given scale, with priority used as the color index, and writes a PNG to dest. A
   * write failure is logged and gives false; other exceptions are not caught here.
   */
  public static boolean saveImage(MathNode expr, int priority, int scale, File dest) {
    // Save a png image

    BufferedImage image = renderImage(expr, priority, scale, new int[2], false);
    try {
      ImageIO.write(image, "png", dest);
    } catch(IOException e) {
      Log.logError("Export fichier image :" + e.getMessage());
      return false;
    }
    return true;
  }

  // Text preview of a formula, cut after "size" characters
  private static void appendPreview(MathNode expr, int size, boolean htmlBulleTex, StringBuffer out) {

    // A bare wrapper is shown as "?" instead of text.
    if (FormulaParser.isBareWrapper(expr)) {
      out.append("?");
      return;
    }

    // Text longer than size is cut to size characters plus "...": a 130-character formula with
    // size 100 gives 103 characters. It is XML-escaped only when the html flag is off, which is
    // the alt-text case.
    String text = FormulaParser.toTextRaw(expr, 'V', htmlBulleTex);
    if (text.length() > size)
      text = text.substring(0, size) + "...";

    if (!htmlBulleTex)
      text = escapeText(text);
    out.append(text);
  }

}
