/*
 * Holds layout constants, the shared Graphics used to measure text, and accessors for attributes
 * stored in a node's style code. A code is a base part, then "%", then "name:value" pairs
 * separated by ";". Each getter reads one attribute from the part StyleCodes.getSuffix returns for
 * the node's text. Each with-method returns a new code string with one attribute replaced and
 * leaves the node unchanged. List values are written as parenthesized text by
 * MathNode.toParenString and read back by MathNode.parseString. Numeric getters hand a fallback
 * value to the StringUtils parse helpers. Measuring needs graphics, which FontCache.initialize
 * sets.
 */
package app.layout;

import app.text.StringUtils;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class StyleAttrs
{
  public static int padding = 4;
  
  public static int spacing = 8;
  
  /**
   * Set by FontCache.initialize and null until then.
   */
  static Graphics graphics;
  
  /**
   * Overwritten by every measurement, so it only reflects the font of the latest call.
   */
  private static FontMetrics metrics;
  
  public static String mathFontName = "Cambria Math";
  
  public static int defaultSize = 24;
  
  public static int textSize = 24;
  
  public static int headerHeight()
  {
    return 16;
  }
  
  public static int smallHeight()
  {
    return 8;
  }
  
  public static int lineHeight()
  {
    return 24;
  }
  
  public static int cellHeight()
  {
    return 16;
  }
  
  /**
   * Integer arithmetic truncates: 25 gives 10 and 7 gives 2.
   */
  public static int scaleTenth(int value)
  {
    return value * 4 / 10;
  }
  
  public static MathNode sizedStyle(MathNode Value, int delta)
  {
    // Builds an operator from the node and its code with the quote level set to delta, counted
    // from '0'.
    return FormulaParser.buildOperator(Value, buildSizedValue(Value.getText(), delta, false));
  }
  
  public static MathNode sizedStyleLarge(MathNode Value, int delta)
  {
    // Like sizedStyle, but the shift starts from the node's current quote digit.
    return FormulaParser.buildOperator(Value, buildSizedValue(Value.getText(), delta, true));
  }
  
  // Shifts the "quote" digit by delta, clamped to '0'..'4'.
  public static String buildSizedValue(String code, int delta, boolean isLarge)
  {
    String baseCode = StyleCodes.normalizeCode(code);
    String attrsPart = StyleCodes.getSuffix(code);
    String currentVal = StringUtils.getAttributeValueWithSep(attrsPart, ';', "quote", ':');
    // Only the large variant starts from the current quote digit; the other starts from '0', so it
    // sets the level to delta itself. With quote "2", delta 3 and isLarge, '2' plus 3 is '5',
    // clamped to '4'. With delta -1 and not large, the result '/' is clamped to '0'.
    char newVal = isLarge && (!currentVal.equals("")) ? currentVal.charAt(0) : '0';
    newVal = (char)(newVal + delta);
    if (newVal < '0') {
      newVal = '0';
    } else if (newVal > '4') {
      newVal = '4';
    }
    String newAttrsPart = StringUtils.setAttributeValue(attrsPart, ';', "quote", ':', String.valueOf(newVal));
    return baseCode + "%" + newAttrsPart;
  }
  
  public static String replaceStyleAttr(String code, String newQuote, String attr)
  {
    // Rebuilds the code as the normalized base, "%", and the suffix with attr set. newQuote holds
    // the value for attr, whatever attribute that is.
    String baseCode = StyleCodes.normalizeCode(code);
    String attrsPart = StringUtils.setAttributeValue(StyleCodes.getSuffix(code), ';', attr, ':', newQuote);
    return baseCode + "%" + attrsPart;
  }
  
  public static String getStyleAttr(MathNode Value, String name)
  {
    return attrValue(Value.getText(), name);
  }
  
  public static String attrValue(String code, String name)
  {
    return StringUtils.getAttributeValueWithSep(StyleCodes.getSuffix(code), ';', name, ':');
  }
  
  public static String getQuote(MathNode Value)
  {
    return StringUtils.getAttributeValueWithSep(StyleCodes.getSuffix(Value.getText()), ';', "quote", ':');
  }
  
  public static int getColorCode(MathNode Value)
  {
    // A null node or an empty quote gives 0, which colorName shows as black.
    if (Value == null) {
      return 0;
    }
    String attrValue = getQuote(Value);
    if (attrValue.equals("")) {
      return 0;
    }
    // The first character maps to its offset from '0', so a non-digit gives a value outside 0 to
    // 4.
    return attrValue.charAt(0) - '0';
  }
  
  public static int textWidth(String labelText, String styleCode)
  {
    graphics.setFont(FontCache.fontFor(labelText, styleCode));
    metrics = graphics.getFontMetrics();
    // The width is widened by 5% with integer division: 200 becomes 210 and 99 becomes 103. The
    // font comes from fontFor, so the first character decides between the math and default fonts.
    return 105 * metrics.stringWidth(labelText) / 100;
  }
  
  public static int stringWidth(String labelText, String styleCode)
  {
    graphics.setFont(FontCache.fontForLabel(styleCode));
    metrics = graphics.getFontMetrics();
    // Uses the label text font and no widening, unlike textWidth.
    return metrics.stringWidth(labelText);
  }
  
  public static float toFloatSize(int size)
  {
    // Scales by 1.3 per hundred before clamping, so 100 gives 1.3.
    float result = StyleCodes.clampToScale(size * 1.3F / 100.0F);
    return result;
  }
  
  public static String colorName(MathNode Value)
  {
    if (Value == null) {
      return "black";
    }
    int colorCode = getColorCode(Value);
    // Codes 0 to 4 match the range buildSizedValue clamps the quote digit to, and any other value
    // falls back to black.
    if (colorCode == 0) {
      return "black";
    }
    if (colorCode == 1) {
      return "blue";
    }
    if (colorCode == 2) {
      return "magenta";
    }
    if (colorCode == 3) {
      return "green";
    }
    if (colorCode == 4) {
      return "red";
    }
    return "black";
  }
  
  public static String lineColorName(MathNode Value)
  {
    // Compares by identity with the LabelKeys constants; any other node, including null, gives
    // black.
    if (Value == LabelKeys.labelRed) {
      return "red";
    }
    if (Value == LabelKeys.labelOrange) {
      return "orange";
    }
    if (Value == LabelKeys.labelBlue) {
      return "blue";
    }
    if (Value == LabelKeys.labelGreen) {
      return "green";
    }
    return "black";
  }
  
  public static MathNode getColWidth(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "col-width"), true, "", null);
  }
  

  public static String withColWidth(String code, MathNode widths)
  {
    // The widths are stored as parenthesized text, which getColWidth parses back.
    return replaceStyleAttr(code, MathNode.toParenString(widths), "col-width");
  }
  
  public static MathNode getLineColInsert(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "line-col-insert"), true, "", null);
  }
  

  public static String withLineColInsert(String code, MathNode insertions)
  {
    return replaceStyleAttr(code, MathNode.toParenString(insertions), "line-col-insert");
  }
  
  public static MathNode getCalColor(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "cal-color"), true, "", null);
  }
  

  public static String withCalColor(String code, MathNode fmtList)
  {
    return replaceStyleAttr(code, MathNode.toParenString(fmtList), "cal-color");
  }
  
  public static String getPasswd(MathNode Value)
  {
    return getStyleAttr(Value, "passwd");
  }
  

  public static String withPasswd(String code, String passwd)
  {
    return replaceStyleAttr(code, passwd, "passwd");
  }
  
  public static int getCalColorNumber(MathNode Value)
  {
    String attrValue = getStyleAttr(Value, "cal-color-number");
    // Passes 3 as the fallback to parseIntOrDefault; getCalVarNumber passes 1 and getCalColorLevel
    // passes 5.
    return StringUtils.parseIntOrDefault(attrValue, 0, 3);
  }
  
  public static String withCalColorNumber(String code, int count)
  {
    return replaceStyleAttr(code, new StringBuilder().append(count).toString(), "cal-color-number");
  }
  
  public static MathNode getCalDigitsFormat(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "cal-digits-format"), true, "", null);
  }
  
  public static String withCalDigitsFormat(String code, MathNode format)
  {
    return replaceStyleAttr(code, MathNode.toParenString(format), "cal-digits-format");
  }
  
  public static MathNode getEditableLines(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "lignes-editables"), true, "", null);
  }
  
  public static String withEditableLines(String code, MathNode editableIdSet)
  {
    return replaceStyleAttr(code, MathNode.toParenString(editableIdSet), "lignes-editables");
  }
  
  public static MathNode getCalOrientation(MathNode Value)
  {
    MathNode orient = MathNode.parseString(null, getStyleAttr(Value, "cal-orientation"), true, "", null);
    if (orient != null) {
      return orient;
    }
    // An attribute that parses to null gives the vertical label.
    return LabelKeys.labelVertical;
  }
  
  public static String withCalOrientation(String code, MathNode orientation)
  {
    return replaceStyleAttr(code, MathNode.toParenString(orientation), "cal-orientation");
  }
  
  public static int getCalVarNumber(MathNode Value)
  {
    String attrValue = getStyleAttr(Value, "cal-var-number");
    return StringUtils.parseIntOrDefault(attrValue, 0, 1);
  }
  
  public static String withCalVarNumber(String code, int count)
  {
    return replaceStyleAttr(code, new StringBuilder().append(count).toString(), "cal-var-number");
  }
  
  public static int getCalColorLevel(MathNode Value)
  {
    String attrValue = getStyleAttr(Value, "cal-color-level");
    return StringUtils.parseIntOrDefault(attrValue, 0, 5);
  }
  
  public static String withCalColorLevel(String code, int level)
  {
    return replaceStyleAttr(code, new StringBuilder().append(level).toString(), "cal-color-level");
  }
  
  public static String getStyleT(MathNode Value)
  {
    return getStyleAttr(Value, "styleT");
  }
  
  public static String withStyleT(String code, boolean show)
  {
    // False writes an empty value, which getStyleT reads back as an empty string.
    return replaceStyleAttr(code, show ? "T" : "", "styleT");
  }
  
  public static String withMedia(String code, boolean isMedia)
  {
    return replaceStyleAttr(code, isMedia ? "true" : "", "media");
  }
  
  public static long getTempo(MathNode Value, long orNum)
  {
    String attrValue = getStyleAttr(Value, "tempo_pour");
    // Parsed as a long, with orNum handed to parseLongOrDefault as the fallback.
    return StringUtils.parseLongOrDefault(attrValue, 0, orNum);
  }
  
  public static String withTempo(String code, long ms)
  {
    return replaceStyleAttr(code, new StringBuilder().append(ms).toString(), "tempo_pour");
  }
  
  public static int getPersistence(MathNode Value, int defaultVal)
  {
    String attrValue = getStyleAttr(Value, "persistance");
    return StringUtils.parseIntOrDefault(attrValue, 0, defaultVal);
  }
  
  public static String withPersistence(String code, int steps)
  {
    return replaceStyleAttr(code, new StringBuilder().append(steps).toString(), "persistance");
  }
  
  public static int getDegrade(MathNode Value, int defaultVal)
  {
    String attrValue = getStyleAttr(Value, "degrade");
    return StringUtils.parseIntOrDefault(attrValue, 0, defaultVal);
  }
  
  public static String withDegrade(String code, int level)
  {
    return replaceStyleAttr(code, new StringBuilder().append(level).toString(), "degrade");
  }
  
  public static int getLegendLevel(MathNode Value, int orNum)
  {
    String attrValue = getStyleAttr(Value, "niv_legende");
    return StringUtils.parseIntOrDefault(attrValue, 0, orNum);
  }
  
  public static String withLegendLevel(String code, int level)
  {
    return replaceStyleAttr(code, new StringBuilder().append(level).toString(), "niv_legende");
  }
  
  public static long getZoomX(MathNode Value, long orNum)
  {
    String attrValue = getStyleAttr(Value, "zoomX_pour");
    return StringUtils.parseLongOrDefault(attrValue, 0, orNum);
  }
  
  public static String withZoomX(String code, long zoom)
  {
    return replaceStyleAttr(code, new StringBuilder().append(zoom).toString(), "zoomX_pour");
  }
  
  public static long getZoomY(MathNode Value, long orNum)
  {
    String attrValue = getStyleAttr(Value, "zoomY_pour");
    return StringUtils.parseLongOrDefault(attrValue, 0, orNum);
  }
  
  public static String withZoomY(String code, long zoom)
  {
    return replaceStyleAttr(code, new StringBuilder().append(zoom).toString(), "zoomY_pour");
  }
  
  public static boolean isCircular(MathNode Value, boolean defaultIfNil)
  {
    String attrValue = getStyleAttr(Value, "pour_circulaire");
    // An empty attribute selects defaultIfNil, which is why withCircular writes "false" explicitly
    // instead of the empty value the other boolean setters write.
    if (attrValue.isEmpty()) {
      return defaultIfNil;
    }
    return attrValue.equals("true");
  }
  
  public static String withCircular(String code, boolean isCircular)
  {
    return replaceStyleAttr(code, isCircular ? "true" : "false", "pour_circulaire");
  }
  
  public static boolean isFragment(MathNode Value)
  {
    // Only the exact text "true" counts, so the empty value written by withFragment(false) reads
    // as false.
    return getStyleAttr(Value, "fragment").equals("true");
  }
  
  public static String withFragment(String code, boolean isFragment)
  {
    return replaceStyleAttr(code, isFragment ? "true" : "", "fragment");
  }
  
  public static boolean isHideBars(MathNode Value)
  {
    return getStyleAttr(Value, "hide-bars").equals("true");
  }
  
  public static String withHideBars(String code, boolean hideBars)
  {
    return replaceStyleAttr(code, hideBars ? "true" : "", "hide-bars");
  }
  
  public static MathNode getCalVarOrder(MathNode Value)
  {
    String orderStr = getStyleAttr(Value, "cal-var-order");
    MathNode result = null;
    // Each character of the attribute becomes one element of the result.
    for (int i = 0; i < orderStr.length(); i++) {
      result = Cell.append2(result, SymbolBox.textOf(orderStr.substring(i, i + 1), ""));
    }
    return result;
  }
  

  public static String withCalVarOrder(String code, MathNode orderList)
  {
    String orderStr = "";
    while (orderList != null)
    {
      // Elements are joined without separators, so (x y) is stored as "xy" and read back as x and
      // y, while an element "ab" comes back as a and b.
      orderStr = orderStr + MathNode.toTrimmedString(Cell.car(orderList));
      orderList = Cell.cdr(orderList);
    }
    return replaceStyleAttr(code, orderStr, "cal-var-order");
  }

  /**
   * The alignment attribute is a list, such as (uniform); alignment is its first entry and
   * alignmentCount its length.
   */
  public static MathNode alignment(MathNode Value)
  {
    return Cell.car(MathNode.parseString(null, getStyleAttr(Value, "alignment"), true, "", null));
  }

  public static int alignmentCount(MathNode Value)
  {
    return Cell.length(MathNode.parseString(null, getStyleAttr(Value, "alignment"), true, "", null));
  }

  public static boolean ignoresHeaders(MathNode Value)
  {
    return getStyleAttr(Value, "ignore-headers").equals("true");
  }

  public static MathNode leftAttributes(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "left-attributes"), true, "", null);
  }

  public static MathNode rightAttributes(MathNode Value)
  {
    return MathNode.parseString(null, getStyleAttr(Value, "right-attributes"), true, "", null);
  }

  public static String withLeftAttributes(String code, MathNode attrs)
  {
    return replaceStyleAttr(code, MathNode.toParenString(attrs), "left-attributes");
  }

  public static String withRightAttributes(String code, MathNode attrs)
  {
    return replaceStyleAttr(code, MathNode.toParenString(attrs), "right-attributes");
  }

  /**
   * options holds one (count level …) entry per column, all alike; the shading reads a single
   * cal-color-level, so the level of the first entry is written. (3 1 4) gives level 1.
   */
  public static String setCalColorOptions(String code, MathNode options)
  {
    return withCalColorLevel(code, Cell.secondInt(Cell.car(options)));
  }

  public static String withHighlight(String code, boolean highlight)
  {
    return replaceStyleAttr(code, highlight ? "true" : "", "highlight");
  }
}
