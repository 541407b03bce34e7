/*
 * Chooses and caches the AWT fonts used to draw and measure formulas and labels. initialize
 * creates an off-screen Graphics for StyleAttrs, switches the math font name to Serif when the
 * configured one is not installed, and picks the label family from fontSpec. fontFor and
 * fontForGlyph serve symbols from the math font and everything else from the default font, while
 * fontForLabel serves label text. Each base font is created on first use and each derived style
 * and size is kept in its own list, so later changes to the family fields do not reach fonts
 * already built.
 */
package app.layout;

import app.calc.AppConfig;
import app.text.StringUtils;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class FontCache
{
  private static GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
  /**
   * Read once at class load, so fonts installed later are not seen.
   */
  private static String[] availableFamilies = graphicsEnv.getAvailableFontFamilyNames();
  
  private static boolean fallbackToSans = false;

  public static String fontSpec = "Bodoni MT:24|Century Schoolbook:22|Century:22|Calibri:24";
  

  public static String currentFamily = "Serif";
  

  public static int plainStyle = 0;
  
  public static String defaultFamily = "Serif";
  
  public static int defaultSize = 24;
  
  public static int boldStyle = 1;
  
  public static int minSize;
  
  public static int minStyle;
  
  private static Font defaultFont = null;
  
  private static Font mathFont = null;
  
  private static Font textFont = null;
  
  private static Font serifFont = null;
  
  private static ArrayList mathFontCache = new ArrayList();
  
  private static ArrayList defaultFontCache = new ArrayList();
  
  private static ArrayList textFontCache = new ArrayList();
  
  private static ArrayList serifFontCache = new ArrayList();
  

  /**
   * Compares ignoring case, so "calibri" accepts an installed "Calibri".
   */
  private static boolean isInstalledFamily(String name)
  {
    for (int i = 0; i < availableFamilies.length; i++) {
      if (name.equalsIgnoreCase(availableFamilies[i])) {
        return true;
      }
    }
    return false;
  }
  
  // Picks the first installed family of fontSpec ("name:size|name:size|...").
  private static void applyFontSpec(MathNode Value)
  {
    // Simplified or narrow layouts skip fontSpec and use SansSerif at 20 points. fallbackToSans
    // then makes textFontOf ignore currentFamily.
    if ((AppConfig.isSimplified(Value)) || (AppConfig.isNarrowLayout(Value)))
    {
      currentFamily = "SansSerif";
      StyleAttrs.textSize = 20;
      fallbackToSans = true;
      return;
    }
    

    String fontName = "";
    int fontSize = 24;
    // fontSpec is consumed as it is scanned, so a later call resumes after the last entry tried.
    // With the default spec and no "Bodoni MT" installed, fontSpec becomes "Century
    // Schoolbook:22|Century:22|Calibri:24" and the next entry is tried at 22. If no entry is
    // installed, the loop ends with fontSpec empty and currentFamily and textSize unchanged.
    while (!fontSpec.equals(""))
    {
      int cut = fontSpec.indexOf('|');
      if (cut < 0)
      {
        fontName = fontSpec;
        fontSpec = "";
      }
      else
      {
        fontName = fontSpec.substring(0, cut);
        fontSpec = fontSpec.substring(cut + 1);
      }
      // An entry without a colon keeps the size of the previous entry, which is 24 for the first.
      int colon = fontName.indexOf(':');
      if (colon >= 0) {
        fontSize = StringUtils.parseIntOrDefault(fontName, colon + 1, 24);
        fontName = fontName.substring(0, colon);
      }
      if (isInstalledFamily(fontName))
      {
        currentFamily = fontName;
        StyleAttrs.textSize = fontSize;
        return;
      }
    }
  }
  
  public static void initialize(MathNode Value)
  {
    // Type 1 is TYPE_INT_RGB. The image only supplies a Graphics for font metrics, and textWidth
    // and stringWidth cannot measure until this has run.
    BufferedImage image = new BufferedImage(400, 400, 1);
    StyleAttrs.graphics = image.getGraphics();
    if (!isInstalledFamily(StyleAttrs.mathFontName)) {
      StyleAttrs.mathFontName = "Serif";
    }
    applyFontSpec(Value);
  }
  
  public static Font fontFor(String labelText, String styleCode)
  {
    return fontForGlyph(labelText, StyleCodes.getStyleIndex(styleCode), 
      StyleCodes.percentOf(StyleAttrs.defaultSize, StyleCodes.getSizeFromCode(styleCode)));
  }
  

  public static Font fontForGlyph(String character, int style, int pointSize)
  {
    if (defaultFont == null) {
      defaultFont = new Font(defaultFamily, 0, defaultSize);
    }
    if (mathFont == null) {
      // The math font is built from mathFontName on the first call, so the Serif fallback of
      // initialize only applies if initialize ran before it.
      mathFont = new Font(StyleAttrs.mathFontName, 0, StyleAttrs.defaultSize);
    }
    // An empty string, or one starting with a letter or digit, goes to the default font. Any other
    // character uses the math font only when that font can display it.
    if ((!character.equals("")) && (!Character.isLetterOrDigit(character.charAt(0))) && (mathFont.canDisplay(character.charAt(0)))) {
      return mathFontOf(style, pointSize);
    }
    return defaultFontOf(style, pointSize);
  }
  

  private static Font mathFontOf(int style, int size)
  {
    // Linear search by size and style. The list grows by one font for each new pair and is never
    // cleared.
    for (int i = 0; i < mathFontCache.size(); i++)
    {
      Font f = (Font)mathFontCache.get(i);
      if ((f.getSize() == size) && (f.getStyle() == style)) {
        return f;
      }
    }
    Font derived = mathFont.deriveFont(style, size);
    mathFontCache.add(derived);
    return derived;
  }
  
  private static Font defaultFontOf(int style, int size)
  {
    for (int i = 0; i < defaultFontCache.size(); i++)
    {
      Font f = (Font)defaultFontCache.get(i);
      if ((f.getSize() == size) && (f.getStyle() == style)) {
        return f;
      }
    }
    Font derived = defaultFont.deriveFont(style, size);
    defaultFontCache.add(derived);
    return derived;
  }
  
  public static Font fontForLabel(String styleCode)
  {
    return textFontOf(StyleCodes.getStyleIndex(styleCode), 
      StyleCodes.percentOf(StyleAttrs.textSize, StyleCodes.getSizeFromCode(styleCode)));
  }
  

  public static Font textFontOf(int style, int size)
  {
    for (int i = 0; i < textFontCache.size(); i++)
    {
      Font f = (Font)textFontCache.get(i);
      if ((f.getSize() == size) && (f.getStyle() == style)) {
        return f;
      }
    }
    // The base font is built on the first cache miss, so applyFontSpec must have run before that
    // for the chosen family to take effect.
    if (textFont == null)
    {
      String family = fallbackToSans ? "SansSerif" : currentFamily;
      textFont = new Font(family, 0, StyleAttrs.textSize);
    }
    Font derived = textFont.deriveFont(style, size);
    textFontCache.add(derived);
    return derived;
  }
  
  public static Font serifFontOf(int style, int size)
  {
    if (serifFont == null) {
      serifFont = new Font("Serif", 0, 24);
    }
    for (int i = 0; i < serifFontCache.size(); i++)
    {
      Font f = (Font)serifFontCache.get(i);
      if ((f.getSize() == size) && (f.getStyle() == style)) {
        return f;
      }
    }
    Font derived = serifFont.deriveFont(style, size);
    serifFontCache.add(derived);
    return derived;
  }
}
