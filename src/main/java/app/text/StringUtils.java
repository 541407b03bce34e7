package app.text;

import app.calc.AppConfig;
import app.layout.LabelKeys;
import app.layout.LocaleSettings;
import app.layout.MathNode;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Class for common text (String or StringBuffer) utility functions.
 */

public final class StringUtils {
  /**
   * The combined marks below are built once at class load. Reassigning ESCAPE_MARK later does not
   * update them, and ESCAPE_MARK_CHAR must stay the same char.
   */
  public static String ESCAPE_MARK = "" + (char)166;
  public static char ESCAPE_MARK_CHAR = 166;
  public static String ESCAPE_MARK_Q = ESCAPE_MARK + "?";
  public static String Q_ESCAPE_MARK = "?" + ESCAPE_MARK;
  public static String ESCAPE_MARK_AT = ESCAPE_MARK + "@";
  public static String AT_ESCAPE_MARK = "@" + ESCAPE_MARK;
  public static String LT_ESCAPE_MARK = "<" + ESCAPE_MARK;

  public static String ESCAPE_BRACKET_MARK = ESCAPE_MARK + "][?]";
  public static String BRACKET_ESCAPE_MARK = "[" + ESCAPE_MARK + "][";
  public static String BRACKET_Q_ESCAPE_MARK = "[?][" + ESCAPE_MARK;
  public static String BRACKET_CLOSE_ESCAPE_MARK = "][" + ESCAPE_MARK + "]";

  private static long counter = 0L;
  private static long total = 0L;

  /**
    * Returns the String 's' padded to 'n' positions with spaces
    * followed by the single character 'pad'.
    * If 's' is longer than 'n', it is cut to 'n' characters before 'pad' is appended.
    */
  public static String padTo(String s, int n, char pad) {
    StringBuffer sb = new StringBuffer();
    // When 's' fits, the result is always n + 1 chars. For example, padTo("ab", 4, '|') gives "ab
    // |".
    if (s.length() <= n) {
      sb.append(s);
      while (sb.length() < n) {
        sb.append(' ');
      }
      sb.append(pad);
    } else {
      sb.append(s.substring(0, n));
      sb.append(pad);
      if (n + 1 > s.length()) sb.append(s.substring(n + 1));
    }
    return sb.toString();
  }

  /**
    * Returns TRUE if the StringBuffer 'b' contains the String 's' starting
    * at position 'n'. Returns TRUE if 's' is the empty string and 'n' is not negative.
    */
  public static boolean startsWithAt(String s, StringBuffer b, int n) {
    if (n < 0) return false;
    int i = 0, m = s.length(), r = b.length();
    // If the buffer ends before 's' is fully matched, the result is false.
    while (i < m && n < r && s.charAt(i) == b.charAt(n)) {
      n++; i++;  // loop to test matches.
    }
    return i == m;
  }

  /**
    * Identical to 'startsWithAt()' but with case insensitive compare.
    */
  public static boolean startsWithAtIgnoreCase(String s, StringBuffer b, int n) {
    if (n < 0) return false;
    int i = 0, m = s.length(), r = b.length();
    while (i < m && n < r && Character.toLowerCase(s.charAt(i)) == Character.toLowerCase(b.charAt(n))) {
      n++; i++;  // loop to test matches.
    }
    return i == m;
  }

  /**
    * Return the char 'c' without accent (whether it has an accent or not).
    */
  public static char stripAccent(char c) {
    // This early return also keeps ':' and '|' from matching the table's own delimiters.
    if (c <= '|') return c;  // chars up to '|' carry no accent.
    String code = "|èéêë:e|àáâãä:a|ìíîï:i|òóôõö:o|ùúûü:u|ç:c||åāăąǎǻ:a|ćĉċč:c|ďđ:d|ēĕėęě:e|ƒ:f|ĝğġģ:g|ĥħ:h|ĩīĭįıǐ:i|ĵ:j|ķĸ:k|ĺļľŀł:l||ñńņňŉŋ:n|ðōŏőơǒǿ:o|ŕŗř:r|śŝşšſ:s|ţťŧ:t|ũūŭůűųưǔǖǘǚǜ:u|ŵ:w|ýÿŷ:y|źżž:z|";
    int nx = code.indexOf(c);
    if (nx < 0) {  // Not found in lower-case, then try upper-case...
      code = "|ÀÁÂÃÄÅĀĂĄǍǺ:A|ÇĆĈĊČ:C|ĎĐ:D|ÈÉÊËĒĔĖĘĚ:E|ĜĞĠĢ:G|ĤĦ:H|ÌÍÎÏĨĪĬĮİǏ:I|Ĵ:J|Ķ:K|ĹĻĽĿŁ:L||ÑŃŅŇŊ:N|ÒÓÔÕÖŌŎŐƠǑǾØ:O|ŔŖŘ:R|ŚŜŞŠ:S|ŢŤŦ:T|ÙÚÛÜŨŪŬŮŰŲƯǓǕǗǙǛ:U|Ŵ:W|ÝŶŸ:Y|ŹŻŽ:Z|";
      nx = code.indexOf(c);
      if (nx < 0) return c;
    }
    // A found char lies before its group's ':', and the char after that ':' is the base letter.
    // Every group must keep the form "chars:x|".
    nx = code.indexOf(":", nx + 1);
    if (nx < 0) return c;
    return code.charAt(nx + 1);
  }

  /**
    * Returns the two-letter expansion of a ligature character
    * (<c>oe</c><c>ae</c><c>ij</c><c>OE</c><c>AE</c><c>IJ</c>).
    * For all other characters, returns a String with the character itself.
    */
  public static String expandLigature(char c) {
    // This guard list must hold exactly the keys of the table below.
    if ("æǽœĳÆǼŒĲ".indexOf(c) < 0) return "" + c;
    String s = "|æǽ:ae|œ:oe|ĳ:ij|ÆǼ:AE|Œ:OE|Ĳ:IJ|";
    int nx = s.indexOf(c);
    if (nx < 0) return "" + c;
    nx = s.indexOf(":", nx + 1);
    if (nx < 0) return "" + c;
    int ny = s.indexOf("|", nx + 1);            // Now return what's between ':' and '|'
    if (ny < 0) return "" + c;
    return s.substring(nx + 1, ny);
  }

  /**
    * Return the string 'orig' turned into an index key.
    */
  public static String normalize(String orig, String mode, boolean diph) {
    int n = 0;
    // Mode letters: C keeps case, A keeps accents, P keeps punctuation. For example,
    // normalize("Œuvre, été", "", false) gives "oeuvre ete". The space is kept because it is not
    // in the punctuation list.
    boolean lc = mode.indexOf("C") >= 0;           // Keep upper/lower-case differences?
    boolean keepAccents = mode.indexOf("A") >= 0;  // Keep all accents (no stripping)?
    boolean keepPuncts = mode.indexOf("P") >= 0;   // Keep punctuation signs?
    StringBuffer nrm = new StringBuffer();
    while (n < orig.length()) {
      char c = orig.charAt(n);
      if (",;:!?.'\"-_".indexOf(c) >= 0) {         // Special punctuation chars.
        if (keepPuncts) nrm.append(c);             // optionally keep them unchanged
      } else {                                     // Else process all other chars
        if (!lc) c = Character.toLowerCase(c);     // by default, convert to lower-case
        if (keepAccents) {
          nrm.append(c);                           // keep accents 
        } else {                                   // else strip accents ...
          // With 'diph' set, ligatures go to stripAccent, which has no entry for them, so they are
          // kept as they are.
          if (!diph && "æǽœĳÆǼŒĲ".indexOf(c) >= 0) { // if a ligature char...
            String x = expandLigature(c);          // expand to 2 chars.
            for (int i = 0; i < x.length(); i++) { // add the 2 chars to the string.
              char xc = x.charAt(i);
              if (!lc) xc = Character.toLowerCase(xc);
              nrm.append(xc);
            }
          } else nrm.append(stripAccent(c));       // else strip accent, if any.
        }
      }
      n++;
    }
    return nrm.toString();
  }

  /**
    * Return the haystack position of the last matched char if the needle matches
    * the haystack from position 'n', or -1 otherwise.
    * Unless 'caseSensitive', a ligature in the haystack matches its two-letter
    * expansion in the needle. Unless 'exact', punctuation on either side is skipped.
    */
  public static int matchAt(String needle, String haystack, int n, boolean caseSensitive, boolean exact) {
    int m = needle.length(), i = 0, r = haystack.length();
    while (i < m && n < r) {
      char c = needle.charAt(i), h = haystack.charAt(n);
      if (!caseSensitive && "æǽœĳÆǼŒĲ".indexOf(h) >= 0) {  // if the haystack char is a ligature...
        String xh = expandLigature(h);           // then expand this char to 2 chars...
        // One haystack ligature consumes two needle chars. The i++ below and the one at the loop
        // end advance the needle by 2 and the haystack by 1. A needle that ends after the first
        // letter fails.
        if (Character.toLowerCase(c) != Character.toLowerCase(xh.charAt(0))) return -1;
        if (i + 1 >= m || Character.toLowerCase(needle.charAt(i + 1)) != Character.toLowerCase(xh.charAt(1))) return -1;
        i++;    // and accept if they both match. Don't forget to move on by 2.
      } else if (c != h) {  // if mismatched characters in string...
        if (exact) return -1;                        // and 'exact' means we fail.
        if (",;:!?.'\"-_".indexOf(c) >= 0) {         // needle is punctuation? can skip it.
          i++; continue;
        }
        if (",;:!?.'\"-_".indexOf(h) >= 0) {         // haystack is punctuation? can skip it.
          n++; continue;
        }
        return -1;
      }
      n++; i++;  // loop to test matches.
    }
    // The result is the index of the last matched haystack char. For example, matchAt("ab", "xab",
    // 1, true, true) returns 2. restIsPunctuation takes this value directly.
    return i == m ? n - 1 : -1;
  }

  /**
    * Return TRUE if the part of string 's' starting at 'n+1' onwards has no other
    * characters than punctuation signs (none at all if 'exact').
    */
  public static boolean restIsPunctuation(String s, int n, boolean exact) {
    int r = s.length();
    // Starts after 'n', so it pairs with matchAt's result. With 'exact', it is true only when 'n'
    // is the last index.
    n++;
    while (!exact && n < r && ",;:!?.'\"-_".indexOf(s.charAt(n)) >= 0) n++;
    return n == r;
  }

  /**
    * Return the string containing <c>n</c> spaces.
    */
  public static String spaces(int n) {
    StringBuffer b = new StringBuffer();
    for (int i = 1; i <= n; i++) {
      b.append(' ');
    }
    return b.toString();
  }

  /**
    * Return the string 's' with all white spaces merged to one, and replaced by space chars.
    * Also remove spaces at head or tail of the string.
    */
  public static String collapseWhitespace(String s) {
    StringBuffer b = new StringBuffer();
    int n = s.length();
    // Starting as if after a space drops leading whitespace. Every char up to ' ' counts as
    // whitespace, control chars included. For example, "  a\t\n b " gives "a b".
    boolean sp = true;
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c <= ' ') {
        if (!sp) b.append(' ');
        sp = true;
      } else {
        b.append(c);
        sp = false;
      }
    }
    n = b.length();
    if (n > 0 && b.charAt(n - 1) == ' ') {
      b.delete(n - 1, n);
    }
    return b.toString();
  }

  /**
    * Returns TRUE if the String 's' only contains letters.
    */
  public static boolean isAllLetters(String s) {
    int n = s.length();
    for (int i = 0; i < n; i++) {
      if (!Character.isLetter(s.charAt(i))) return false;
    }
    return true;
  }

  /**
    * Returns the string's token at zero-based index 'n' using the specified separator.
    * Returns an empty string if the element requested does not exist.
    */
  public static String getNthToken(String s, int n, String sep) {
    int m = s.length(), k = sep.length(), pos = 0;
    // A negative 'n' acts like 0. For example, getNthToken("a,b,c", 1, ",") gives "b".
    for (int i = 1; i <= n; i++) { // search for N occurrences of the separator...
      int nx = s.indexOf(sep, pos);
      if (nx < 0) return "";
      pos = nx + k; if (pos >= m) return "";
    }
    int ny = s.indexOf(sep, pos);  // find the token's sep right after pos
    if (ny < 0) ny = m;            // if not found, take the string completely
    return s.substring(pos, ny);   // and return the resulting token.
  }

  /**
    * Returns the attribute 'attr' from the field 's' that is expected to contain a list of
    * 'attribute=value' elements separated by 'fieldSeparator'.
    * If found, returns the attribute's 'value' without the leading '=' and the trailing separator.
    * Attributes with a value starting with a double-quote '"' are parsed correctly even if 
    * they contain other separator chars; doubled double quotes are collapsed to one
    * in the returned value.
    * Returns an empty string if the attribute is not found.
    */    
  public static String getAttributeValue(String s, char fieldSeparator, String attr) {
    return getAttributeValueWithSep(s, fieldSeparator, attr, '=');
  }

  /**
    * Same as <link>StringUtils.getAttributeValue()</link> with an explicit separator 'sep'
    * between the attribute name and its value.
    */
  public static String getAttributeValueWithSep(String s, char fieldSeparator, String attr, char sep) {
    int n = -1, k = attr.length();
    // A name at the very start is matched without a leading separator and skips name+sep, which is
    // k+1 chars. Elsewhere the separator is part of the pattern and is skipped too, which is k+2.
    // This keeps "ba=" from matching attribute "a". For example, "a=1;ba=2" read with "ba" finds
    // ";ba=" at 3 and deletes 7 chars, which leaves "2".
    if (s.indexOf(attr + sep) == 0) {
      n = 0; k++;
    } else {
      n = s.indexOf(fieldSeparator + attr + sep);
      k += 2;
    }
    if (n == -1) return "";
    StringBuffer b = new StringBuffer(s);
    b.delete(0, n + k);
    if (b.length() == 0 || b.charAt(0) != '"') {  // attribute is not delimited by double-quotes...
      int ny = b.indexOf(String.valueOf(fieldSeparator));
      if (ny == -1) ny = b.length();
      return collapseDoubledQuotes(b.substring(0, ny));
    } else { // (else) attribute is delimited by double-quotes...
      // Starts right after the opening quote. A doubled quote is stepped over as content. On the
      // closing quote, ny ends one past it, so substring(1, ny - 1) drops both quotes. For
      // example, a="x""y";b=1 read with attribute a gives x"y once collapsed.
      int ny = 1;
      boolean ok = false;
      while (ny < b.length() && !ok) {
        if (b.charAt(ny) != '"') ny++;
        else {
          ny++;
          if (ny < b.length() && b.charAt(ny) == '"') ny++;  // skip doubled double quotes.
          else ok = true;
        }
      }
      String v = b.substring(1, ny - 1);
      return collapseDoubledQuotes(v);
    }
  }

  /**
    * Set attribute value, quick.
    * Only for top-level attributes, i.e. attributes that are separated by fieldSeparator,
    * hence never insert an attribute enclosed between double-quotes.
    */
  public static String setAttributeValue(String s, char fieldSeparator, String attr, char sep, String val) {
    int n = -1, k = attr.length();
    // Same prefix rule as getAttributeValueWithSep, so setting and reading find the same
    // occurrence.
    if (s.indexOf(attr + sep) == 0) {
      n = 0; k++;
    } else {
      n = s.indexOf(fieldSeparator + attr + sep);
      k += 2;
    }
    StringBuffer b = new StringBuffer(s);
    // A new attribute is appended with a trailing separator. For example, "a=1" with b set to 2
    // and ';' gives "a=1;b=2;".
    if (n == -1) {                           // not found? then...
      if (b.length() != 0 && b.charAt(b.length() - 1) != fieldSeparator) b.append(fieldSeparator);
      b.append(attr); b.append(sep); b.append(val); b.append(fieldSeparator);
    } else {  // else insert the value right after the prefix
      // Replaces only the old value, up to the next separator or the end. The name and sep stay in
      // place.
      int ny = b.indexOf(String.valueOf(fieldSeparator), n + k);
      if (ny == -1) ny = b.length();
      b.delete(n + k, ny);
      b.insert(n + k, val);
    }
    return b.toString();
  }

  /**
    * Collapse spaces from 'h' on, replacing strings of multiple spaces by one, also removes 
    * a leading space at 'h' and a trailing space.
    * The StringBuffer 'b' is updated in place (not copied).
    */
  public static void collapseSpacesFrom(StringBuffer b, int h) {
    // Runs backward so deletions don't shift the chars still to be checked. Chars before 'h' are
    // never touched.
    for (int i = b.length() - 1; i > h; i--) {
      if (b.charAt(i) == ' ' && b.charAt(i - 1) == ' ') b.delete(i, i + 1);
    }
    if (b.length() > h && b.charAt(h) == ' ') b.delete(h, h + 1);
    int n = b.length();
    if (n > 0 && b.charAt(n - 1) == ' ') {
      b.delete(n - 1, n);
    }
  }

  /**
    * Returns the TRUE label if 'val' is set, null otherwise.
    */
  public static MathNode getFlagValue(boolean val) { return val ? LabelKeys.labelTrue : null; }

  /**
    * Returns the TRUE label if 'val' is set, the FALSE label otherwise.
    */
  public static MathNode getFlagValueOrDefault(boolean val) {
    return val ? LabelKeys.labelTrue : LabelKeys.labelFalse;
  }

  /**
    * Does nothing.
    */
  public static void reserved(String k) {
  }

  /**
    * Does nothing.
    */
  public static void reservedHook(String k) {
  }

  /**
    * Return TRUE if the string 's' is a number made of digits, with an optional
    * leading sign and at most one decimal separator ('.' or the locale's one).
    */
  public static boolean isNumeric(String s) {
    int x = 0;
    char prev = ' ', c = ' ';
    boolean dot = false;
    // The separator may be several chars long. It is accepted only right after a digit and only
    // once, whether it is '.' or the locale's.
    String sep = MathNode.toText(LocaleSettings.decimalSeparator, '0', false);
    while (x < s.length()) {
      c = s.charAt(x);
      if ((c == '-' || c == '+') && x == 0) {
        x++;
      } else if (Character.isDigit(prev) && c == '.' && !dot) {
        x++; dot = true;
      } else if (Character.isDigit(prev) && s.indexOf(sep, x) == x && !dot) {
        x += sep.length(); dot = true;
      } else if (!Character.isDigit(c)) {
        return false;
      } else {
        x++;
      }
      prev = c;
    }
    // The string must end on a digit, so "", "-", "+" and "1." are false, while "+5" and "-1.5"
    // are true.
    return Character.isDigit(c);
  }

  /**
    * Return TRUE if the string 's' only contains digits.
    */
  public static boolean isAllDigits(String s) {
    for (int x = 0; x < s.length(); x++) {
      if (!Character.isDigit(s.charAt(x))) return false;
    }
    return true;
  }

  /**
    * Return TRUE if the string 's' looks like a Web URL.
    */
  public static boolean isHttpUrl(String s) {
    if (!s.startsWith("http://") && !s.startsWith("https://")) return false; else return true;
  }

  /**
    * Returns TRUE if the character 'c' is an ASCII letter (A-Z or a-z).
    * Does NOT return TRUE for accented or other non-english letters.
    */
  public static boolean isAsciiLetter(char c) {
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) return true; else return false;
  }

  /**
    * Returns the rightmost index at or before 'index' in the StringBuffer 's' holding one
    * of the characters from the string 'chars', or -1 if none is found.
    */
  public static int lastIndexOfAnyFrom(String chars, StringBuffer s, int index) {
    while (index >= 0) {
      if (chars.indexOf(s.charAt(index)) > -1) break;
      index--;
    }
    return index;
  }

  /**
    * Return the latest occurrence of character 'c' or -1 if none is found.
    */
  public static int lastIndexOfChar(char c, String s) {
    return lastIndexOfCharFrom(c, s, s.length() - 1);
  }

  /**
    * Return the latest occurrence of character 'c' at or before position 'n'
    * or -1 if none is found.
    */
  public static int lastIndexOfCharFrom(char c, String s, int n) {
    while (n >= 0) {
      if (s.charAt(n) == c) return n;
      n--;
    }
    return -1;
  }

  /**
    * Returns 's' followed by 'msg', adding a newline to 's' first if its last
    * line is 80 characters or longer.
    */
  public static String appendLine(String s, String msg) {
    int nx = lastIndexOfChar('\n', s);
    // With no newline nx is -1, so s.length() - nx is the last line's length plus one. For
    // example, 79 chars with no newline gives 80 and gets a newline.
    if (s.length() - nx >= 80) s += "\n";
    return s + msg;
  }

  /**
    * Return the part of the pathname 's' before its last ':', '\' or '/' separator.
    * For instance, getParentPath("file://C/users/foo/bar.html") would return 
    * "file://C/users/foo", and a name without separator gives the empty string "".
    */
  public static String getParentPath(String s) {
    int n = getDrivePrefixLength(s);
    // n is one past the separator, so n - 1 drops the separator itself.
    if (n > 0) s = s.substring(0, n - 1); else s = "";
    return s;
  }

  /**
    * Return the part of 's' after its last ':', '\' or '/' separator.
    */
  public static String stripDrivePrefix(String s) {
    int n = getDrivePrefixLength(s);
    if (n > 0) s = s.substring(n);
    return s;
  }

  /**
    * Sanitize the file name part of 's' by removing chars that may not be used
    * in a Windows-based filename such as ? * : / etc. The path part is kept.
    * Returns "_" as name if nothing is left.
    */
  private static String ILLEGAL_FILENAME_CHARS = "\\/:*?\"><|";
  public static String sanitizeFileName(String s) {
    // lastIndexOfAny returns the position after the separator, so the path keeps its slash and the
    // name excludes it. ':' is not a path separator here and is removed from the name. For
    // example, "dir/a?b" gives "dir/ab", and "dir/" gives "dir/_".
    int n = lastIndexOfAny(s, "\\/");
    String path = "", name = s;
    if (n > 0) {
      path = s.substring(0, n); name = s.substring(n);
    }
    StringBuffer b = new StringBuffer();
    int i = 0;
    while (i < name.length()) {
      char c = name.charAt(i);
      if (!ILLEGAL_FILENAME_CHARS.contains(c + "")) b.append(c);
      i++;
    }
    String sanitized = b.toString();
    if (sanitized.isEmpty()) sanitized = "_";
    return path + sanitized;
  }

  /**
    * Return the extension of that filename as a string.
    */
  public static String getExtension(String s) {
    int t = lastIndexOfChar('.', s);       // take last occurrence...
    // t > 0 means a leading dot is not an extension, and at most 8 chars may follow the dot.
    // stripExtension must keep the same rule.
    if (t > 0 && s.length() - t < 10) {    // and the following format is OK: "*.txt"
      return s.substring(t + 1);
    }
    return "";
  }

  /**
    * Return that filename without its extension.
    */
  public static String stripExtension(String s) {
    int t = lastIndexOfChar('.', s);       // take last occurrence...
    if (t > 0 && s.length() - t < 10) {    // and the following format is OK: "*.txt"
      return s.substring(0, t);
    }
    return s;
  }

  /**
    * Tells whether the string 's' holds any XML special character or control character.
    * <sample>
    *     needsEscaping("&=Costs")                ==> TRUE
    *     needsEscaping("<page>")                 ==> TRUE
    *     needsEscaping("Costs")                  ==> FALSE
    *     needsEscaping("220")                    ==> FALSE
    * </sample>
    */
  private static String XML_SPECIAL_CHARS = "&\"'<>";
  private static boolean needsEscaping(String s) {
    int n = s.length(), m = XML_SPECIAL_CHARS.length();
    for (int x = 0; x < n; x++) {
      char c = s.charAt(x);
      if (c < ' ') return true;
      for (int y = 0; y < m; y++) {
        if (c == XML_SPECIAL_CHARS.charAt(y)) return true;
      }
    }
    return false;
  }

  /**
    * Escape the entities for XML embedding:
    *    &amp; " &lt; and &gt; are escaped, control chars are dropped,
    *    and chars above 127 become numeric entities if 'escapeAll'.
    */
  public static String escapeXml(String s, boolean escapeAll) {
    // This fast path is valid only while needsEscaping flags every char the loop changes: & " < >
    // and control chars.
    if (!escapeAll && !needsEscaping(s)) return s;  // Don't do anything if not necessary!
    StringBuffer b = new StringBuffer();
    int n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c == '&') {
        b.append("&amp;");
      } else if (c == '\"') {
        b.append("&quot;");
      } else if (c == '<') {
        b.append("&lt;");
      } else if (c == '>') {
        b.append("&gt;");
      } else if (escapeAll && c > 127) {  // Use numeric entity for high-ASCII characters?
        // Each code point is written as one entity. For example, 'é' gives "&#233;".
        int cp = s.codePointAt(i);
        b.append("&#" + cp + ";");
        i += Character.charCount(cp) - 1;
      } else if (c >= ' ') {
        b.append(c);           
      }
    }
    return b.toString();
  }

  /**
    * Escape the string 's' with no options.
    */
  public static String escapeXmlDefault(String s) {
    return escapeXml(s, false);
  }

  /**
    * Returns the number of times 's' contains character 'c'
    * with or without Case differences (but c should be in lower-case).
    */
  public static int countChar(char c, String s) {
    int count = 0;
    for (int x = 0; x < s.length(); x++) {
      // Only the text is lower-cased, so 'c' must be given in lower case to match letters of
      // either case.
      if (Character.toLowerCase(s.charAt(x)) == c) {
        count++;
      }
    }
    return count;
  }

  /**
    * Replace all occurrences of 'from' by 'to' in string 'w'.
    * Returns 'w' untouched if 'from' is not found.
    */
  public static String replaceAll(String w, String from, String to) {
    StringBuffer b = new StringBuffer(w);
    int nx = 0;
    int m = from.length(), n = to.length();
    // Skipping past the inserted 'to' keeps a 'to' that contains 'from' from being matched again.
    while (nx >= 0) {
      nx = b.indexOf(from, nx);
      if (nx < 0) break;
      b.delete(nx, nx + m);
      b.insert(nx, to);
      nx += n;
    }
    return b.toString(); 
  }

  /**
    * Returns the string 's' but occurrences of char 'from' translated to 'to' char.
    * Returns 's' untouched if 'from' is not found.
    */
  public static String replaceChar(String s, char from, char to) {
    StringBuffer b = new StringBuffer(s);
    for (int i = 0; i < b.length(); i++) {
      if (b.charAt(i) == from) b.setCharAt(i, to);
    }
    return b.toString(); 
  }

  /**
    * Replace all occurrences of slash chars by the first char of AppConfig.baseUrl.
    */
  public static String normalizeSeparators(String s) {
    // AppConfig.baseUrl must not be empty.
    return StringUtils.replaceChar(s, '/', AppConfig.baseUrl.charAt(0));
  }

  /**
    * Return the position right after the last ':', '\' or '/' in 's', or 0 if none.
    */
  public static int getDrivePrefixLength(String s) {
    return lastIndexOfAny(s, ":\\/");
  }

  /**
    * Return the position right after the last occurrence of ANY character from the string
    * 'ss' in 's', or 0 if none is found.
    */
  public static int lastIndexOfAny(String s, String ss) {
    for (int i = s.length() - 1; i >= 0; i--) {
      char c = s.charAt(i);
      // Returning i + 1 keeps 0 as the only "not found" value, even when a match is at index 0.
      if (ss.contains(c + "")) return i + 1;
    }
    return 0;
  }

  /**
    * Return the index of the extension dot if it is found among the last 12 characters
    * of 's' with only letters, digits or '_' after it, or -1 otherwise.
    */
  public static int findExtensionDot(String s) {
    // Looks back at most 12 chars. Any char other than a letter, digit or '_' before a dot means
    // there is no extension. For example, "a.tar.gz" gives 5.
    for (int i = s.length() - 1, limit = 12; i >= 0 && limit > 0; i--, limit--) {
      char c = s.charAt(i);
      if (c == '.') return i;
      if (!Character.isLetterOrDigit(c) && c != '_') return -1;
    }
    return -1;
  }

  /**
    * Return the latest occurrence of character 'c' in string 's' or -1 if none is found.
    */
  public static int lastIndexOfCharIn(String s, char c) {
    return lastIndexOfCharBefore(s, c, s.length() - 1);
  }

  /**
    * Return the latest occurrence of character 'c' in string 's' or -1 if none is found,
    * starting at and before the index 'n'.
    */
  public static int lastIndexOfCharBefore(String s, char c, int n) {
    while (n >= 0) {
      if (s.charAt(n) == c) return n;
      n--;
    }
    return -1;
  }

  /**
    * Strip the extension in the string 's', then also a second extension if it is
    * listed in AppConfig.reservedKeywords. Return the string unchanged otherwise.
    */
  public static String stripKnownExtension(String s) {
    int nx = findExtensionDot(s);
    if (nx >= 0) s = s.substring(0, nx);
    nx = findExtensionDot(s);
    // The keyword list must be dot-delimited. Wrapping the candidate in dots keeps part matches
    // out.
    if (nx >= 0 && AppConfig.reservedKeywords.indexOf('.' + s.substring(nx + 1) + '.') >= 0) s = s.substring(0, nx);
    return s;
  }

  /**
    * Return the substring (between [start, start+length-1]) without an exception
    * when the length goes past the end, or an empty string if 'start' is out of range.
    * <sample>
    *   substringSafe("hello", -1, 6) // returns an empty string
    *   substringSafe("hello", 1, 1)  // returns "e"
    *   substringSafe("hello", 7, 4)  // returns an empty string
    *   substringSafe("hello", 1, 10) // returns "ello"
    * </sample>
    */
  public static String substringSafe(String s, int start, int length) {
    if (start < 0 || start >= s.length()) return "";
    return s.substring(start, Math.min(s.length(), start + length));
  }

  /**
    * Return the string truncated to the first 'n' characters, followed by " ..." if cut.
    */
  public static String truncate(String s, int n) {
    // Null gives a marker text instead of throwing. " ..." is added only when chars were cut.
    if (s == null) return "**null**";
    String t = substringSafe(s, 0, n);
    if (t.length() < s.length()) t += " ...";
    return t;
  }

  /**
    * Returns TRUE if 's' is already a sanitized name, i.e. it has already passed
    * the 'sanitizeName()' sanity check function (see below).
    */
  public static boolean isSanitized(String s) {
    // Case is ignored here, because sanitizeName lower-cases too.
    return s.toLowerCase().equals(sanitizeName(s));
  }

  /**
    * Sanitize 's' by removing or altering chars that are invalid in names, such as any 
    * accented chars or punctuation signs. Accepts only digits, letters, '-', '_' and '.'.
    * '_' is used instead of any white space or invalid char. Repeated separator chars
    * are collapsed also. Also converts to lower-case and cuts the name to 30 chars,
    * keeping the extension.
    */
  public static String sanitizeName(String s) {
    // Lower-casing first means the A-Z branch below never fires. Any char outside a-z, digits and
    // "-_." becomes '_', and this includes accented letters.
    s = s.toLowerCase();
    StringBuffer b = new StringBuffer();
    // With prev starting as '_', a leading invalid char or a leading '_' is dropped. Runs of
    // replaced chars collapse to one '_', but a literal '_' after index 0 is always kept. For
    // example, "My File!.txt" gives "my_file_.txt".
    char prev = '_';
    for (int i = 0; i < s.length(); i++) {
      boolean add = false;
      char c = s.charAt(i);
      if (c >= 'a' && c <= 'z') {
        add = true;
      } else if (c >= 'A' && c <= 'Z') {
        add = true;
      } else if ("0123456789-_.".indexOf(c) >= 0) {
        if (i > 0) add = true;
      } else c = '_';
      if (add || c != prev) b.append(c);
      prev = c;
    }
    s = b.toString();
    if (s.length() > 30) {
      String ext = getExtension(s);
      if (ext.equals("")) s = s.substring(0, 30);
      else {
        // The stem is cut to 30 minus the extension length and then the dot is added. With "txt"
        // the result is 31 chars.
        s = stripExtension(s).substring(0, 30 - ext.length());
        s += "." + ext;
      }
    }
    return s;
  }

  /**
    * Returns the text following prefix + offset + suffix in 's', up to the next
    * 'prefix' or the end of 's'.
    * Returns the empty string if prefix + offset + suffix is not found.
    */
  public static String getValueBetween(String s, String offset, String prefix, String suffix) {
    String off = prefix + offset + suffix;
    int n = s.indexOf(off);
    if (n < 0) return "";
    n += off.length();
    // The value stops at the next 'prefix'. For example, getValueBetween("#a=1#b=2", "a", "#",
    // "=") gives "1".
    int n2 = s.indexOf(prefix, n);
    if (n2 < 0) n2 = s.length();
    return s.substring(n, n2);
  }

  /**
    * Return the integer at the start of string 's', or 0 if none is found.
    */
  public static int parseInt(String s) {
    return StringUtils.parseIntOrDefault(s, 0, 0);
  }

  /**
    * Return the integer, possibly prepended with a sign, found in the string 's'
    * starting at index 'n', else return the default value if nothing parsable was 
    * found.
    */
  public static int parseIntOrDefault(String s, int n, int defValue) {
    String numberString = extractLeadingNumber(s, n);
    if (numberString.isEmpty()) return defValue;
    try {
      return Integer.parseInt(numberString);
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
    * Return the long, possibly prepended with a ("-" | "+") sign, found in the string 's' 
    * starting at index 'n', else return the default value if nothing parsable was found.
    */
  public static long parseLongOrDefault(String s, int n, long defValue) {
    String numberString = extractLeadingNumber(s, n);
    if (numberString.isEmpty()) return defValue;
    try {
      return Long.parseLong(numberString);
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * Only spaces are skipped. A '+' is dropped. A sign with no digits yields "-", which fails to
   * parse and so falls back to the default, as does an overflow. For example, parseIntOrDefault("
   * -42px", 0, 7) gives -42.
   */
  private static String extractLeadingNumber(String s, int n) {
    int m = s.length();
    StringBuffer b = new StringBuffer();
    while (n < m && s.charAt(n) == ' ') n++;  // ignore leading spaces
    if (n < m && (s.charAt(n) == '-' || s.charAt(n) == '+')) {
      if (s.charAt(n) == '-') b.append('-');
      n++;
    }
    while (n < m && Character.isDigit(s.charAt(n))) {
      b.append(s.charAt(n)); n++;
    }
    return b.toString();
  }

  /** 
    * Returns the value of 'n' bound by the lower and upper range, inclusive.
    * <sample>
    *    clamp(80, 1, 70) returns 70
    *    clamp(80, 1, 90) returns 80
    *    clamp(80, 95, 99) returns 95
    * </sample>
    */
  public static int clamp(int n, int lower, int upper) {
    // If lower exceeds upper, upper wins. For example, clamp(5, 10, 1) gives 1.
    return Math.min(upper, Math.max(lower, n));
  }

  /**
    * Returns the integer after the first occurrence of character 'c'
    * in string 's' or the default value if it is not found.
    */
  public static int intAfterOrDefault(String s, char c, int defValue) {
    // Uses the first occurrence of 'c'. For example, "x=3;y=4" with '=' gives 3.
    int n = s.indexOf(c);
    if (n < 0) return defValue;
    return parseIntOrDefault(s, n + 1, defValue);
  }


  /**
    * Skip the char 'cx' beginning at position 'n', skipping at most 'max' chars.
    * Stops skipping if it encounters a char that is not 'cx'.
    * Returns the next position in 'b' after the series of skipped chars.
    */
  public static int skipChars(StringBuffer b, int n, char cx, int max) {
    int m = b.length();
    while (max > 0 && n < m && b.charAt(n) == cx) {
      n++; max--;
    }
    return n;
  }

  /**
    * Translate chars in the string 's': each char of 'tripletOld' is replaced by
    * the char at the same position in 'tripletNew'.
    * <sample>
    *    translateChars("A+B/C=", "+/=", "-_.") will return "A-B_C."
    * </sample>
    * If either triplet is not 3 chars long, the string is returned unchanged.
    */
  public static String translateChars(String s, String tripletOld, String tripletNew) {
    // If tripletOld repeats a char, the earliest position wins.
    if (tripletOld.length() != 3 || tripletNew.length() != 3) return s;
    char ca = tripletOld.charAt(0), cb = tripletOld.charAt(1), cc = tripletOld.charAt(2);
    char na = tripletNew.charAt(0), nb = tripletNew.charAt(1), nc = tripletNew.charAt(2);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char cnow = s.charAt(i);
      if (cnow == ca) b.append(na); else
      if (cnow == cb) b.append(nb); else
      if (cnow == cc) b.append(nc); else b.append(cnow);
    }
    return b.toString();
  }

  /**
    * Replaces all control chars in 'b' between positions 'h' and 'u' (inclusive)
    * by space chars.
    */
  public static void replaceControlChars(StringBuffer b, int h, int u) {
    for (int i = h; i <= u; i++) {
      if (b.charAt(i) < ' ') b.setCharAt(i, ' '); 
    }
  }

  /**
    * Replace single quotes, double-quotes and underscores in string 's' by spaces.
    * Returns a trimmed string.
    */
  public static String stripQuotesAndUnderscores(String s) {
    StringBuffer w = new StringBuffer(s);
    for (int i = 0; i < w.length(); i++) {
      if (w.charAt(i) == '\'' || w.charAt(i) == '"' || w.charAt(i) == '_') w.setCharAt(i, ' ');
    }
    return w.toString().trim();
  }

  /**
    * Replace simple spaces in 's' to underscores.
    * Returns a trimmed string.
    */
  public static String spacesToUnderscores(String s) {
    // Spaces already became '_', so trim only removes other control chars. For example, " a "
    // gives "_a_".
    return StringUtils.replaceChar(s, ' ', '_').trim();
  }

  /**
    * Return the number of characters in the StringBuffer 's2' that are present in string 's1'.
    * Repeated characters are counted each time.
    */
  public static int countCharsIn(String s1, StringBuffer s2) {
    return countCharsInRange(s1, s2, 0, s2.length() - 1);
  }

  /**
    * Return the number of characters in the StringBuffer 's2' at positions 'l to u'
    * (inclusive) that are present in string 's1'.
    */
  public static int countCharsInRange(String s1, StringBuffer s2, int l, int u) {
    int count = 0;
    for (int i = l; i <= u; i++) {
      if (s1.indexOf(s2.charAt(i)) >= 0) count++;
    }
    return count;
  }

  /**
    * Returns TRUE if the character 'c' is an ASCII letter (A-Z a-z).
    * Does NOT return TRUE for accented or other non-english letters.
    */
  public static boolean isAsciiAlpha(char c) {
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) return true; else return false;
  }

  /**
    * Removes the parent dirs from an URL if the string has the 
    * expanded "/xyz/../" form of the path component.
    * Stops as soon as a "/../" has no '/' before it.
    * <sample>
    * <c>"/Dir1/Dir2/Dir3/../Dir4"</c>     &rarr; <c>"/Dir1/Dir2/Dir4"</c>
    * <c>"C:/Dir1/../Dir2"</c>             &rarr; <c>"C:/Dir2"</c>
    * <c>"C:/Dir1/../Dir2/../Dir3"</c>     &rarr; <c>"C:/Dir3"</c>
    * </sample>
    */
  public static String removeParentRefs(String w) {
    StringBuffer b = new StringBuffer(w);
    do {
      int nx = b.indexOf("/../");
      if (nx < 0) return b.toString();
      int ny = nx - 1;
      while (ny >= 0 && b.charAt(ny) != '/') ny--;
      if (ny < 0) return b.toString();
      // Deletes from after the previous '/' through "/../", keeping one slash. For example,
      // "/a/b/../c" becomes "/a/c". "a/../b" and "/../x" are left as they are.
      b.delete(ny + 1, nx + 4);
    } while (true);
  }

  /**
    * Escape backslashes in the string 's' by doubling them.
    */
  public static String escapeBackslashes(String s) {
    return doubleChar(s, '\\');
  }

  /**
    * Escape single quotes in the string 's' by doubling them.
    */
  public static String escapeSingleQuotes(String s) {
    return doubleChar(s, '\'');
  }

  /**
    * Double every occurrence of the char 'to' in the string 's'.
    */
  private static String doubleChar(String s, char to) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == to) b.append(to);
      b.append(s.charAt(i));
    }
    return b.toString();
  }

  /**
    * Replaces doubled double quotes by single double quote.
    */
  public static String collapseDoubledQuotes(String s) {
    return collapseDoubledChar(s, '"');
  }

  /**
    * Replaces doubled chars 'c' by a single one.
    */
  private static String collapseDoubledChar(String w, char c) {
    StringBuffer b = new StringBuffer(w);
    // Scans right to left, so a deletion never shifts a position that is still to be visited.
    // After a pair is collapsed, one extra step skips the kept char, so each pair shrinks to one:
    // three quotes become two, and four become two.
    int n = b.length() - 2;
    while (n >= 0) {
      if (b.charAt(n) == c && b.charAt(n + 1) == c) {
        // The extra decrement below keeps the kept char from pairing again with the char before
        // it.
        b.deleteCharAt(n + 1);
        n--;
      }
      n--;
    }
    return b.toString();
  }

  /**
    * Return the part of 's' before <u>AppConfig.fieldSeparator</u>, if found, trimmed.
    */
  public static String stripAfterMarker(String s) {
    int nx = s.indexOf(AppConfig.fieldSeparator);
    if (nx >= 0) s = s.substring(0, nx);
    return s.trim();
  }

  /**
    * This is a reversible base-16 encoder for strings.
    * Each char up to 127 is written as two letters in 'a'..'p' (high nibble first);
    * chars above 127 are kept as they are.
    * <sample>
    *   encodeNibbles("A") &rarr; "eb"
    * </sample>
    */
  public static String encodeNibbles(String s) {
    StringBuffer b = new StringBuffer();
    char nibbleBase = 'a';
    for (int x = 0; x < s.length(); x++) {
      char c = s.charAt(x);
      // For example, 'A' (65) gives 4 and 1, which become "eb". Encoded letters are always 127 or
      // below, so chars above 127 can pass through and still be told apart when decoding.
      if (c <= 127) {                          // encode lower-ASCII chars
        b.append((char)(c / 16 + nibbleBase));
        b.append((char)(c % 16 + nibbleBase));
      } else {                                 // high-ASCII chars are kept
        b.append((char)c);
      }
    }
    return b.toString();
  }

  /**
    * Decodes a string made by encodeNibbles().
    * Returns an empty string on invalid input, or the decoded string.
    */
  public static String decodeNibbles(String s) {
  	StringBuffer w = new StringBuffer();
    int x = 0;
    int hi = 0, lo = 0;
    char nibbleBase = 'a';
    boolean err = false;
    while (x < s.length() && !err) {
      char c = s.charAt(x);
      x++;
      if (c <= 127) {                          // decode lower-ASCII pairs
      	// A low char in last place has no partner nibble. A high char in the second slot gives an
      	// offset above 15. Both make the whole result "".
      	if (x >= s.length()) { err = true; continue; }
        hi = c - nibbleBase;
        if (hi < 0 || hi > 15) err = true;
        c = s.charAt(x); x++;
        lo = c - nibbleBase;
        if (lo < 0 || lo > 15) err = true;
        if (!err) w.append((char)(hi * 16 + lo));
      } else {                                 // high-ASCII chars are kept
        w.append((char)c);
      }
    }
    return err ? "" : w.toString();
  }

  /**
    * Returns TRUE if the string 's' reads "yes" "oui" or "vrai" in whatever case.
    */
  public static boolean isTruthy(String s) {
    if (s.isEmpty()) return false;
    s = s.toLowerCase();
    if (s.equals("oui") || s.equals("yes") || s.equals("vrai")) return true;
    return false;
  }

  /**
    * Base64encode the string 's'.
    * <sample>
    * base64Encode("Hello") // returns "SGVsbG8="
    * </sample>
    */
  public static String base64Encode(String s) {
  	// UTF-8 on both sides, so base64Decode gives back accented and other non-ASCII characters.
  	return Base64.encode(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
    * Decode the base64-encoded string 's'.
    * <sample>
    * base64Decode("SGVsbG8=") // returns "Hello"
    * </sample>
    */
  public static String base64Decode(String s) {
  	StringBuffer b = new StringBuffer();
  	try {
	    InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(Base64.decode(s)), StandardCharsets.UTF_8);
	    int c = in.read();
	    while (c != -1) {
	    	b.append((char)c); 
	    	c = in.read();
	    }
	    in.close();
	  } catch (Exception e) {
	  	// Any exception leaves this marker text in the result instead of throwing.
	  	b.append(" BASE64 ERROR ");
	  }
    return b.toString();
  }

  /**
    * Base64-encode the string 's' but replace '+' with '-', '/' with '_' and '=' with '.'.
    */
  public static String base64UrlSafe(String s) {
    // '=' becomes '.', so the padding length is kept.
    return translateChars(base64Encode(s), "+/=", "-_.");
  }


  /**
    * Returns TRUE if 's' is not null and not empty.
    */
  public static boolean hasText(String s) {
    return s != null && !s.isEmpty();
  }

  /**
    * Return the first occurrence of character 'c' in string 's' or -1 if none is found.
    */
  public static int indexOfChar(String s, char c) {
    return s.indexOf(c);
  }

  /**
    * Return the index of the last '/' in 's', or 0 if there is none, so that
    * s.substring(0, lastSlash(s)) is the parent folder ("" for a top folder).
    */
  public static int lastSlash(String s) {
    return Math.max(0, s.lastIndexOf('/'));
  }
}
