/*
 * Builds the opening and closing text of an exported HTML page and appends it to a caller-supplied
 * StringBuffer. writeHeader emits everything up to an opening div, and writeFooter closes that
 * div, the body and the html element, so each header needs one footer after the body content.
 * AppConfig flags and the arguments decide which optional parts appear: an Office math namespace
 * with conditional comments, a MathJax script, a noindex tag, a table-border stylesheet and a
 * collapsible-tree stylesheet. Every appended line ends with lineSeparator.
 */
package app.equation.mathml;

import app.calc.AppConfig;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.editor2.EditorBlock;

/**
 * The Class HtmlPage.
 */
public class HtmlPage {

  /** The line separator. */
  public static String lineSeparator = "\r\n";

  /**
   * Write header.
   *
   * @param editor
   *          the editor
   * @param root
   *          = the root
   * @param isToBeProcessed
   *          the is to be processed
   * @param withCss
   *          the with css
   * @param withCollaps
   *          the with collaps
   * @param buffer
   *          the buffer
   */
  public static void writeHeader(final EditorBlock editor, final MathNode root, final boolean isToBeProcessed, final boolean withCss, final boolean withCollaps, final StringBuffer buffer) {
    // In three-level mode the html tag declares the m prefix for Office math markup, which pairs
    // with the conditional comments that open the body.
    if (AppConfig.isThreeLevel()) {
      buffer.append("<html xmlns:m=\"http://schemas.microsoft.com/office/2004/12/omml\">" + lineSeparator);
    } else {
      buffer.append("<html>" + lineSeparator);
    }
    // The DOCTYPE is emitted after the html tag, not before it.
    buffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + lineSeparator);
    buffer.append("<head>" + lineSeparator);
    buffer.append("  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />" + lineSeparator);
    // The page title is the configured font family value.
    buffer.append("  <title>" + AppConfig.fontFamily + "</title>" + lineSeparator);
    buffer.append("  <meta name=\"generator\" content=\"epsilonwriter, see https://mathdoc.example/en\" />" + lineSeparator);
    buffer.append("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" + lineSeparator);
    // The MathJax script is added only when isOneModulo holds.
    if (AppConfig.isOneModulo())
      buffer.append("  <script type=\"text/javascript\" async src=\"https://mathdoc.example/MathJax/MathJax-2.7.1/MathJax.js?config=TeX-MML-AM_CHTML\"></script>" + lineSeparator);
    // noindex is added only when the page is to be processed and the editor reports no auto-save.
    if (isToBeProcessed && !editor.shouldAutoSave())
      buffer.append("  <META NAME=\"robots\" CONTENT=\"noindex\">" + lineSeparator);
    // The border stylesheet is emitted if withCss is set, if the root carries the labelWithTable
    // attribute, or if either AppConfig flag is on.
    if (withCss || MathNode.getAttributeNode(root, LabelKeys.labelWithTable) != null || AppConfig.isSelectionActive || AppConfig.isDirty) {
      buffer.append("  <style type=\"text/css\">" + lineSeparator);
      // In the td classes that follow, each letter turns on one solid 1pt side: H top, G left, B
      // bottom, D right. For example, td.HB draws top and bottom, and td.HGBD0 draws none.
      buffer.append("    table.tableau { border-collapse: collapse; border:none; mso-border-alt:solid windowtext .5pt; padding:2px; margin: 0; empty-cells: show;}" + lineSeparator);
      buffer.append("    td.HGBD0 {border-top:none; 1.0pt; border-left:none; border-bottom:none; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.H {border-top:solid windowtext 1.0pt; border-left:none; border-bottom:none; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.G {border-top:none; border-left:solid windowtext 1.0pt; border-bottom:none; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.B {border-top:none; border-left:none; border-bottom:solid windowtext 1.0pt; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.D {border-top:none; border-left:none; border-bottom:none; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.HG {border-top:solid windowtext 1.0pt; border-left:solid windowtext 1.0pt; border-bottom:none; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.HB {border-top:solid windowtext 1.0pt; border-left:none; border-bottom:solid windowtext 1.0pt; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.HD {border-top:solid windowtext 1.0pt; border-left:none; border-bottom:none; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.GB {border-top:none; border-left:solid windowtext 1.0pt; border-bottom:solid windowtext 1.0pt; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.GD {border-top:none; border-left:solid windowtext 1.0pt; border-bottom:none; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.BD {border-top:none; border-left:none; border-bottom:solid windowtext 1.0pt; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.HGB {border-top:solid windowtext 1.0pt; border-left:solid windowtext 1.0pt; border-bottom:solid windowtext 1.0pt; border-right:none; padding:2px;}" + lineSeparator);
      buffer.append("    td.HGD {border-top:solid windowtext 1.0pt; border-left:solid windowtext 1.0pt; border-bottom:none; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.HBD {border-top:solid windowtext 1.0pt; border-left:none; border-bottom:solid windowtext 1.0pt; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.GBD {border-top:none; border-left:solid windowtext 1.0pt; border-bottom:solid windowtext 1.0pt; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      buffer.append("    td.HGBD {border-top:solid windowtext 1.0pt; border-left:solid windowtext 1.0pt; border-bottom:solid windowtext 1.0pt; border-right:solid windowtext 1.0pt; padding:2px;}" + lineSeparator);
      // Cells of class serif get bold Times-style text.
      buffer.append("    td.serif {font-family: Times New Roman,Times,serif; font-weight: bold;}" + lineSeparator);
      buffer.append("  </style>" + lineSeparator);
    }
    if (withCollaps) {
      buffer.append("  <style>" + lineSeparator);
      buffer.append("    .collapsed {visibility:hidden; display:none;}" + lineSeparator);
      // The bound is inclusive, so 21 classes, node0 to node20, each get a 6px left padding.
      for (int i = 0; i <= 20; i++)
        buffer.append("    .node" + i + " {padding-left: 6px;}" + lineSeparator);
      // A zero-size box with a 14px blue top border and transparent sides renders as a downward
      // triangle. The .gallery-collapse rule below uses a bottom border, so its triangle points
      // up.
      buffer.append("    .expand {" + lineSeparator);
      buffer.append("     display : inline-block;" + lineSeparator);
      buffer.append("    height : 0;" + lineSeparator);
      buffer.append("    width : 0;" + lineSeparator);
      buffer.append("    border-top : 14px solid blue;" + lineSeparator);
      buffer.append("    border-right : 14px solid transparent;" + lineSeparator);
      buffer.append("    border-left : 14px solid transparent;" + lineSeparator);
      buffer.append("    }" + lineSeparator);
      buffer.append("    .gallery-collapse {" + lineSeparator);
      buffer.append("    display : inline-block;" + lineSeparator);
      buffer.append("    height : 0;" + lineSeparator);
      buffer.append("    width : 0;" + lineSeparator);
      buffer.append("    border-right : 14px solid transparent;" + lineSeparator);
      buffer.append("    border-bottom : 14px solid blue;" + lineSeparator);
      buffer.append("    border-left : 14px solid transparent;" + lineSeparator);
      buffer.append("    }" + lineSeparator);
      buffer.append("  </style>" + lineSeparator);
    }
    // Both optional style blocks must be closed before the head ends.
    buffer.append("</head>" + lineSeparator);
    buffer.append("<body bgcolor=\"#ffffff\" text=\"#000000\">" + lineSeparator);
    // In three-level mode the same font div is opened in two conditional branches, so Office
    // equation-aware readers (msEquation 12 or later) and all other readers each see exactly one
    // opening div. The other mode opens a single div with 10pt side margins.
    if (AppConfig.isThreeLevel())
      buffer.append("<!--[if gte msEquation 12]><div style=\"" + MathHtmlExporter.fontFamilyCss() + "\"><![endif]-->" + lineSeparator + "<![if !msEquation]>" + "<div style=\"" + MathHtmlExporter.fontFamilyCss() + "\">"

          + "<![endif]>" + lineSeparator);
    else
      buffer.append("<div style=\"margin-left:10pt; margin-right:10pt; " + MathHtmlExporter.fontFamilyCss() + "\">" + lineSeparator + lineSeparator);
  }

  /**
   * Write footer.
   *
   * @param buffer
   *          the buffer
   */
  public static void writeFooter(final StringBuffer buffer) {
    // Closes the div opened at the end of writeHeader, in either of its forms.
    buffer.append("</div>" + lineSeparator);
    buffer.append("<br/>" + lineSeparator);
    buffer.append("</body>" + lineSeparator);
    buffer.append("</html>" + lineSeparator);
  }

}
