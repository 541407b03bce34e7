/*
 * MathNode is the abstract base of a tree of math and layout nodes, with static helpers that write
 * trees out as text and read text back into trees. Writing runs render → renderWithMath, which may
 * wrap block-level formulas in math tags. It then hands off to FormulaParser.renderExpression or
 * to renderNode → appendText, and mode 'F' output is finally escaped by escapeSpecial. Reading
 * runs copyUnescaped, which undoes that escaping and adds an optional wrapper, then readElement,
 * which picks Symbol, Cell, PropertyList or LayoutBlock by the next character. The parsers set the
 * shared AppConfig.isNotifyEnabled flag to true, and parseStrInternal swaps
 * LocaleSettings.decimalSeparator for the length of one parse. The class also holds
 * checksum-prefixed string encoders, ordering helpers and default accessors that subclasses
 * override.
 */
package app.layout;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

/**
 * Base accessors return null, zero, an empty string or do nothing, so callers can query any node
 * without knowing its subclass.
 */
public abstract class MathNode {

    /**
     * Public mutable statics shared with the rest of the program; no code in this class assigns
     * them.
     */
    public static MathNode sharedNodeA3;
    public static MathNode sharedNodeB3;
    public static MathNode sharedNodeC3;
    public static MathNode sharedNodeD2;
    public static MathNode sharedNodeE2;
    public static MathNode sharedNodeF2;
    public static MathNode sharedNodeG;
    public static MathNode sharedNodeH;
    public static MathNode sharedNodeI2;
    public static MathNode sharedNodeJ2;
    public static MathNode sharedNodeK2;
    public static MathNode sharedNodeL2;
    public static MathNode sharedNodeM2;
    public static MathNode sharedNodeN2;
    public static MathNode sharedNodeO2;
    public static MathNode sharedNodeP2;
    public static MathNode sharedNodeQ2;
    public static MathNode sharedNodeR2;
    public static MathNode sharedNodeS;
    public static MathNode sharedNodeT2;
    public static MathNode sharedNodeU;
    public static MathNode sharedNodeV2;
    public static MathNode sharedNodeW2;
    public static MathNode sharedNodeX;
    public static MathNode sharedNodeY2;
    public static MathNode sharedNodeZ;

    public static MathNode sharedNodeA2;
    public static MathNode sharedNodeB2;
    public static MathNode sharedNodeC;

    /**
     * Paths into known trees, set with the shared numbers in CachedNumber. pubPath is the slot of
     * the pub in the home page (document, section, first item), the same convention as HomePanel's
     * menuBlock. innerPath steps once inward (line to its formula, taken twice), textU is the first
     * entry cell of a tableABoutons (row 1, cell 0: the rows after the header, cell 0 alone is
     * typed in), textZ the key cell of a metadata array (row 0, cell 0, "%meta"), and spanNode,
     * the third of a span label, stands for the last index (sentinelLast) that label replaces.
     */
    public static MathNode innerPath;
    public static MathNode pubPath;
    public static MathNode spanNode;
    public static MathNode textU;
    public static MathNode textZ;

    /**
     * Written by renderWithMath in mode 'X' right after LINE_SEPARATOR; the leading space is part
     * of the output.
     */
    public static String MATHML_OPEN_TAG
        = " <math xmlns=\"http://www.w3.org/1998/Math/MathML\">";
    /**
     * parseAnyTag searches for these three markers in this order and stops at the first one found.
     */
    public static String EPSILON_TAG = "<?epsilon";
    public static String TAG_MARKER_T = "<?epsiTetris";
    public static String TAG_MARKER_A = "<?epsiAplusix";
    public static String LATEX_HEADER = "\\documentclass";

    /**
     * CRLF is placed before each opening math tag and after each closing one.
     */
    private static String LINE_SEPARATOR = "\r\n";

    /**
     * Uses mode 'F', so the result has already passed through escapeSpecial.
     */
    public String toString() {
        return toText(this, 'F', false);
    }

    /**
     * Null-safe equality: two nulls are equal, and one null is never equal to a node. Since the
     * base isEqualTo returns false, a node can only equal another if its subclass overrides it.
     */
    public static boolean areEqual(MathNode n1, MathNode n2) {
        if (n1 == null && n2 == null)
            return true;
        else if (n1 == null || n2 == null)
            return false;
        else
            return n1.isEqualTo(n2);
    }

    public boolean isEqualTo(MathNode n) {
        return false;
    }

    /**
     * Null sorts first. If either side is a complex or approximate number, ComplexNumber.isLess
     * decides. Otherwise a wrapper on the right makes the left one smaller (this check runs
     * first), a wrapper on the left makes it larger, and anything else falls back to isLessThan.
     */
    public static boolean isBefore(MathNode n1, MathNode n2) {
        if (n1 == null && n2 == null)
            return false;
        else if (n1 == null)
            return true;
        else if (n2 == null)
            return false;
        else if (ComplexNumber.isApprox(n1) ||  n1 instanceof ComplexNumber || ComplexNumber.isApprox(n2) ||  n2 instanceof ComplexNumber) {
            return ComplexNumber.isLess(n1, n2);
        } else if (FormulaParser.isWrapper(n2)) {
            return true;
        } else if (FormulaParser.isWrapper(n1)) {
            return false;
        } else {
            return n1.isLessThan(n2);
        }
    }

    /**
     * Case-insensitive lexicographic order of the mode '0' renderings; for example "B" against "a"
     * compares "b" with "a" and returns false.
     */
    public boolean isLessThan(MathNode n) {
        String thisText = toText(this, '0', false).toLowerCase();
        String otherText = toText(n, '0', false).toLowerCase();
        if (thisText.compareTo(otherText) < 0)
            return true;
        else
            return false;
    }

    /**
     * Null gives "()", so a missing child still shows in the output text.
     */
    public static String toText(MathNode alo, char mode, boolean flag) {
        if (alo == null)
            return "()";
        return render(alo, mode, flag).toString();
    }

    /**
     * Same as toText except that null gives an empty string.
     */
    public static String toTextOrEmpty(MathNode alo, char mode, boolean flag) {
        if (alo == null)
            return "";
        return toText(alo, mode, flag);
    }

    public static String toParenString(MathNode alo) {
        if (alo == null)
            return "()";
        return render(alo, '0', false).toString();
    }

    /**
     * Strips one outer pair only when the text starts with '(' and ends with ')', so "(x+1)"
     * becomes "x+1" and a null node ("()") becomes "".
     */
    public static String toInnerString(MathNode alo) {
        String str = toParenString(alo);
        if (!str.equals("") && (str.charAt(0) == '(')
                && (str.charAt(str.length() - 1) == ')'))
            return str.substring(1, str.length() - 1);
        else
            return str;
    }

    /**
     * Mode 'V' rendering with surrounding whitespace removed; toRawString below keeps that
     * whitespace.
     */
    public static String toTrimmedString(MathNode alo) {
        if (alo == null)
            return "";
        return render(alo, 'V', false).toString().trim();
    }

    public static String toRawString(MathNode alo) {
        if (alo == null)
            return "";
        return render(alo, 'V', false).toString();

    }

    // Shifts printable ASCII characters from start on by the characters of the key
    public static void applyCipherFrom(char mode, StringBuffer sb, int start) {
        // Any mode other than '2' leaves the buffer unchanged.
        if (mode != '2')
            return;
        String key = AppConfig.interleaveStrings();
        int keyPos = 0;
        int keyLen = key.length();
        int len = sb.length();
        // Only characters from 32 to 127 are shifted, and only they use up a key position; the key
        // wraps to its start after its last character.
        for (int i = start; i < len; i++) {
            char c = sb.charAt(i);
            if ((c >= ' ') && (c < 128)) {
                char shift = key.charAt(keyPos);
                keyPos += 1;
                if (keyPos == keyLen)
                    keyPos = 0;
                c = (char) (c + shift);
                // Keeps the result inside 32..127. For example, '~' (126) with a shift of 5 gives
                // 131, which wraps to 35, '#'.
                if (c >= 128)
                    c -= 96;
                sb.setCharAt(i, c);
            }
        }
    }

    // Reverses applyCipherFrom on the range and blanks out control characters
    public static void applyCipherRange(char mode, StringBuffer sb, int start,
            int end) {
        String key = AppConfig.interleaveStrings();
        int keyPos = 0;
        int keyLen = key.length();
        for (int i = start; i < end; i++) {
            char c = sb.charAt(i);
            // Control characters become spaces in every mode; the key is only subtracted in mode
            // '2'.
            if (c < ' ')
                sb.setCharAt(i, ' ');
            else if (mode == '2' && c < 128) {
                char shift = key.charAt(keyPos);
                keyPos += 1;
                if (keyPos == keyLen)
                    keyPos = 0;
                // Mirrors the wrap in applyCipherFrom: 35 '#' minus a shift of 5 is 30, below 32,
                // so adding 96 gives 126 '~' again.
                int code = c - shift;
                if (code < ' ')
                    code += 96;
                sb.setCharAt(i, (char) code);
            }
        }

    }

    /**
     * Output shape is '1', then a checksum letter computed on the already-ciphered text, then that
     * text.
     */
    public static String encodeChecked(String input) {
        StringBuffer sb = new StringBuffer(input);
        applyCipherFrom('2', sb, 0);
        sb.insert(0, checksumLetter(sb));
        sb.insert(0, '1');
        return sb.toString();
    }

    public static String decodeChecked(String input) {
        // Needs the '1' prefix, a lowercase letter and at least one body character. A bad prefix,
        // an out-of-range letter or a checksum mismatch gives "" rather than an exception.
        if (input.length() < 3 || input.charAt(0) != '1')
            return "";
        char c = input.charAt(1);
        if (c < 'a' || c > 'z')
            return "";
        StringBuffer sb = new StringBuffer(input.substring(2));
        if (c != checksumLetter(sb))
            return "";
        applyCipherRange('2', sb, 0, sb.length());
        return sb.toString();
    }

    /**
     * Wraps at most once in each direction, so offsets must stay within one size. For example, '5'
     * with an offset of 9 gives 62, which is past '9' (57), so it becomes 52, '4'.
     */
    private static char rotateChar(char c, int code, char base, int size) {
        int last = base + size - 1;
        int shifted = c + code;
        if (shifted > last)
            shifted -= size;
        if (shifted < base)
            shifted += size;
        return (char) shifted;
    }

    /**
     * Each position, whatever its character, takes the next key digit times shift as its offset,
     * so shift 1 encodes and -1 undoes it. Only letters and digits actually move: "ab" gets
     * offsets 3 and 1 and becomes "dc".
     */
    private static void permuteDigits(StringBuffer sb, int shift) {
        String key = "314159";
        int keyPos = 0;
        int keyLen = key.length();
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            int offset = shift * (key.charAt(keyPos) - '0');
            keyPos += 1;
            if (keyPos == keyLen)
                keyPos = 0;
            if (c >= 'a' && c <= 'z')
                c = rotateChar(c, offset, 'a', 26);
            else if (c >= 'A' && c <= 'Z')
                c = rotateChar(c, offset, 'A', 26);
            else if (c >= '0' && c <= '9')
                c = rotateChar(c, offset, '0', 10);
            sb.setCharAt(i, c);
        }
    }

    /**
     * Sum of char codes mod 26, mapped to a letter. "ab" sums to 195, and 195 % 26 = 13 gives 'n';
     * an empty buffer gives 'a'.
     */
    private static char checksumLetter(StringBuffer sb) {
        int i = 0;
        int j = sb.length();
        for (int k = 0; k < j; k++)
            i += sb.charAt(k);
        return (char) ('a' + i % 26);
    }

    /**
     * Same output shape as encodeChecked, but the body is rotated by permuteDigits instead of the
     * key cipher.
     */
    public static String encodeSimple(String input) {
        StringBuffer sb = new StringBuffer(input);
        permuteDigits(sb, 1);
        sb.insert(0, checksumLetter(sb));
        sb.insert(0, '1');
        return sb.toString();
    }

    /**
     * Validates exactly as decodeChecked does, then rotates back with shift -1.
     */
    public static String decodeSimple(String input) {
        if (input.length() < 3 || input.charAt(0) != '1')
            return "";
        char cb = input.charAt(1);
        if (cb < 'a' || cb > 'z')
            return "";
        StringBuffer sb = new StringBuffer(input.substring(2));
        if (cb != checksumLetter(sb))
            return "";
        permuteDigits(sb, -1);
        return sb.toString();
    }

    /**
     * Only matches a marker at position 0; anything else, including text that starts with
     * EPSILON_TAG, reports 'E'.
     */
    public static char detectEncodingType(StringBuffer si) {
        if (StringUtils.startsWithAt(TAG_MARKER_T, si, 0))
            return 'T';
        if (StringUtils.startsWithAt(TAG_MARKER_A, si, 0))
            return 'A';
        return 'E';
    }

    public static MathNode parseAnyTag(StringBuffer input) {
        MathNode p;
        p = findTagNode(input, EPSILON_TAG);
        if (p == null)
            p = findTagNode(input, TAG_MARKER_T);
        if (p == null)
            p = findTagNode(input, TAG_MARKER_A);
        return p;
    }

    /**
     * The returned Cell holds the marker's offset and length; null means the marker is absent.
     */
    public static MathNode findTagNode(StringBuffer input, String tag) {
        int pos = input.indexOf(tag);
        if (pos >= 0)
            return new Cell(pos, tag.length());
        else
            return null;
    }

    public static boolean checkTooLong(EditorBlock paneau,
            StringBuffer result, boolean b) {
        // Only when b is set and the buffer exceeds AppConfig.maxIterations: the buffer is
        // emptied, a translated warning is shown, and true is returned so the caller can stop.
        if (b && result.length() > AppConfig.maxIterations) {
            result.setLength(0);
            Dialogs.showMessage(paneau.getRootElement(), "warn:" +
                Translator.translateText(paneau.getRootElement(),
                    "trop_gros"));
            return true;
        } else
            return false;
    }

    public static String toPlainText(MathNode alo) {
        // render returns an empty buffer for null, so a null node gives "". Control characters
        // left by rendering are turned into spaces.
        StringBuffer result = render(alo, 'F', true);
        for (int i = 0; i < result.length(); i++)
            if (result.charAt(i) < ' ')
                result.setCharAt(i, ' ');
        return result.toString();
    }

    /**
     * MathUtils nodes are trimmed, and non-block nodes get plain text. A non-paragraph block with
     * exactly one child is unwrapped recursively.
     */
    public static String toCleanText(MathNode alo) {
        if (alo instanceof MathUtils) {
            return toPlainText(alo).trim();
        } else if (!(alo instanceof LayoutBlock)) {
            return toPlainText(alo);
        } else if (alo.getLeft() != LabelKeys.labelParagraph) {
            if (FormulaParser.getChildCount(alo) == 1)
                return toCleanText(FormulaParser.getFirstChild(alo));
            else
                return toPlainText(alo);
        } else {
            // For a paragraph, walks its parent as a list while the elements are TextBoxes with
            // empty text, rendering each in mode '0'. Text built this way is returned only if no
            // other element was met. A null parent also returns "".
            MathNode list = alo.getParent();
            boolean first = true;
            StringBuffer result = new StringBuffer();
            while (list != null && first) {
                MathNode elem = Cell.car(list);
                if (elem instanceof TextBox && elem.getText().equals(""))
                    renderWithMath(elem, null, LabelKeys.labelNothing, "", '0', true,
                        result);
                else
                    first = false;
                list = Cell.cdr(list);
            }
            if (first) {
                for (int i = 0; i < result.length(); i++)
                    if (result.charAt(i) < ' ')
                        result.setCharAt(i, ' ');
                return escapeSpecial(result, true).toString();
            } else
                return toPlainText(alo);
        }
    }

    /**
     * Only mode 'F' output goes through escapeSpecial; the other modes return the raw text.
     */
    public static StringBuffer render(MathNode node, char mode, boolean flag) {
        StringBuffer result = new StringBuffer();

        if (node == null)
            return result;

        renderWithMath(node, null, LabelKeys.labelNothing, "", mode, flag, result);
        if (mode != 'F')
            return result;
        return escapeSpecial(result, false);
    }

    public static StringBuffer escapeSpecial(StringBuffer input,
            boolean simple) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int len = input.length();
        while (pos < len) {
            char c = input.charAt(pos);
            // Backslash and tilde are always escaped, while non-ASCII characters and apostrophes
            // are escaped only when simple is false. Each becomes '~' plus four zero-padded
            // lowercase hex digits: 'é' gives "~00e9" and '\\' gives "~005c". copyUnescaped
            // reverses this.
            if (c == '\\' || c == '~' || c >= 128 && !simple || c == '\''
                    && !simple) {
                result.append("~");

                String hex = Integer.toHexString(c);
                for (int j = hex.length(); j < 4; j++)
                    result.append('0');
                result.append(hex);
            } else
                result.append(c);
            pos++;
        }
        return result;
    }

    public static void renderWithMath(MathNode node, MathNode parent,
            MathNode role, String meta, char mode, boolean flag,
            StringBuffer out) {
        if (node == null) {
            out.append("()");
        } else {

            // In mode 'V', MathUtils nodes take FormulaParser's own text and get no math tags.
            if (mode == 'V' && node instanceof MathUtils) {
                out.append(FormulaParser.toTextWithMode(node, 'V'));
                return;
            }

            // Math tags are written only at block level, where parent is null, a LayoutBlock or a
            // list (an answer zone's expected answer), so nested formulas are not wrapped again.
            boolean blockContext = ((parent instanceof LayoutBlock)
                    || (parent == null) || (parent instanceof Cell));

            // Mode 'X' wraps nodes whose MathML type is labelMathMl, and modes 'M' and 'F' wrap
            // MathUtils nodes, but only in block context.
            boolean wrapMath = ((mode == 'X')
                    && MathHtmlExporter.mathTypeOf(node) == LabelKeys.labelMathMl);
            wrapMath = wrapMath
                    || (((mode == 'M') || (mode == 'F'))
                            && (node instanceof MathUtils));
            wrapMath = wrapMath && blockContext;

            boolean hasStyle = false;
            if (mode != 'U' && mode != 'V' && wrapMath) {
                if (mode == 'X') {
                    out.append(LINE_SEPARATOR + MATHML_OPEN_TAG);
                } else {
                    out.append(LINE_SEPARATOR + "<math>");
                    // With flag set, a formula whose text has '%', which is a multiplicative
                    // operator, or whose formatting differs from its parent's gets its text
                    // written as "[!text!" inside the tag. The matching "]" is added before
                    // "</math>".
                    if (flag) {
                        hasStyle
                                = (node.getText().contains("%")
                                || FormulaParser.isMultiplicativeOperator(node)
                                || !(StyleCodes.sameFormatting(node, parent)));
                        if (hasStyle)
                            out.append("[!" + node.getText() + "!");
                    }
                }
            }

            // The close step below uses the same wrapMath and hasStyle values, so each opening tag
            // written above gets its closing tag.
            if (node instanceof FormulaParser)
                FormulaParser.renderExpression(node, parent, role, meta, mode, flag,
                    false, out);
            else
                renderNode(node, parent, mode, flag, out);

            if (mode != 'U' && mode != 'V' && wrapMath) {
                if (hasStyle)
                    out.append("]");
                out.append("</math>" + LINE_SEPARATOR);
            }
        }
    }

    public static void renderNode(MathNode node, MathNode parent, char mode,
            boolean flag, StringBuffer out) {
        // Under an mtext-labelled parent or a TextBox, the node must be a Symbol, since the cast
        // would fail otherwise; its text is written quoted.
        if (parent != null && parent.getLeft() == LabelKeys.labelMText
                || parent instanceof TextBox) {
            Symbol.appendQuoted(true, ((Symbol) node).text, mode, flag, out);
        } else {
            node.appendText(mode, flag, out);
        }
    }

    /**
     * Renders the right child in mode 'F' inside " {nonExpress ...}", as a fresh block with no
     * parent.
     */
    public static void renderNonExpress(MathNode node, StringBuffer out) {
        out.append(" {nonExpress ");
        renderWithMath(node.getRight(), null, LabelKeys.labelNothing, "", 'F', false,
            out);
        out.append("}");
    }

    /**
     * Base nodes write nothing, so subclasses must override this to appear in output.
     */
    public void appendText(char mode, boolean flag, StringBuffer out) {
    }

    public static MathNode parseString(EditorBlock paneau, String s,
            boolean flag, String label, MathNode p) {
        return parseBuffer(paneau, new StringBuffer(s), flag, label, p);
    }

    /**
     * Parses with no editor, no label and a new Cell(200, 65) as the default list.
     */
    public static MathNode parseDefault(String input, boolean encode) {
        return parseWithDefaults(input, encode, new Cell(200, 65));
    }

    public static MathNode parseWithDefaults(String input, boolean encode,
            MathNode defaultListe) {
        return parseBuffer(null, new StringBuffer(input), encode, "",
            defaultListe);
    }

    public static MathNode parseOrRaw(EditorBlock paneau, String s,
            boolean flag, String label, MathNode p) {
        // A failed parse falls back to TextBox.repeatWord(1, label), so the result is not null
        // from this path.
        MathNode node
            = parseBuffer(paneau, new StringBuffer(s), flag, label, p);
        if (node != null) {
            return node;
        } else {
            return TextBox.repeatWord(1, label);
        }
    }

    public static MathNode parseBuffer(EditorBlock paneau, StringBuffer s,
            boolean flag, String label, MathNode p) {
        return parseBufferWork(paneau, s, new StringBuffer(), new int[1],
            flag, label, p);
    }

    public static MathNode parseBufferWork(EditorBlock paneau, StringBuffer s,
            StringBuffer work, int pos[], boolean flag, String label, MathNode p) {
        // Reading starts at offset 0. work is appended to, not cleared, so any text already in it
        // is read first.
        pos[0] = 0;
        MathNode result = null;
        try {
            result = null;
            copyUnescaped(s, work, "", "", true);
            if (work.length() > 0) {
                AppConfig.isNotifyEnabled = true;
                result = readElement(paneau, work, pos, flag, label, p);
            } else {
                result = null;
            }
        } catch (Exception exception) {
            Log.logError("strBuffToAlo " + exception.getMessage());
            result = null;
        }

        AppConfig.isNotifyEnabled = true;
        return result;
    }

    public static MathNode parseMathString(String s) {
        // Input without a leading "<math>" is wrapped in math tags before parsing.
        if (!s.startsWith("<math>")) {
            s = "<math>" + s + "</math>";
        }
        MathNode mathString = parseStrInternal(null, s, true, "", false);
        return mathString;
    }

    public static MathNode parseStr(EditorBlock paneau, String s, boolean flag,
            String label) {
        return parseStrInternal(paneau, s, flag, label, false);
    }

    public static MathNode parseStrForced(EditorBlock paneau, String s,
            boolean flag, String label) {
        return parseStrInternal(paneau, s, flag, label, true);
    }

    private static MathNode parseStrInternal(EditorBlock paneau, String s,
            boolean flag, String label, boolean forceDecimalPoint) {
        StringBuffer sb = new StringBuffer();
        int pos[] = new int[1];
        pos[0] = 0;
        MathNode p = null;
        // The separator is saved before the override and restored after the try, so forcing "."
        // affects only this parse when a MetaException is caught.
        MathNode decimalSeparator = LocaleSettings.decimalSeparator;
        if (forceDecimalPoint) {
            LocaleSettings.decimalSeparator = Symbol.of(".");
        }
        try {
            p = null;
            copyUnescaped(new StringBuffer(s), sb, "<math>", "</math>", true);
            if (forceDecimalPoint) {
                replaceCommaDecimals(sb);
            }
            if (sb.length() > 0) {
                AppConfig.isNotifyEnabled = true;
                p = readElement(paneau, sb, pos, flag, label, null);
            } else {
                p = null;
            }
        } catch (MetaException metaexception) {
            Log.logError("strToMath " + metaexception.getMessage());
            p = null;
        }
        LocaleSettings.decimalSeparator = decimalSeparator;

        AppConfig.isNotifyEnabled = true;
        return p;
    }

    private static void replaceCommaDecimals(StringBuffer sb) {
        // Runs from the second-last index down to 1, so both neighbours exist. "3,5" becomes
        // "3.5", while "f(a,b)" is unchanged because letters surround its comma.
        for (int i = sb.length() - 2; i > 0; i--) {
            char c = sb.charAt(i);
            if ((c == ',') && (Character.isDigit(sb.charAt(i - 1)))
                    && (Character.isDigit(sb.charAt(i + 1)))) {
                sb.setCharAt(i, '.');
            }
        }
    }

    public static MathNode parseEtCurseur(EditorBlock paneau, String s,
            boolean flag, String label) {
        StringBuffer sb = new StringBuffer();
        int pos[] = new int[1];
        pos[0] = 0;
        MathNode p = null;
        try {
            // Same wrapping as parseStrInternal, but the tree is built by
            // FormulaParser.buildLayouts instead of readElement.
            copyUnescaped(new StringBuffer(s), sb, "<math>", "</math>", true);
            if (sb.length() > 0) {
                AppConfig.isNotifyEnabled = true;
                p = FormulaParser.buildLayouts(paneau, sb, pos, flag, label, true, null, '1');
            } else {
                p = null;
            }
        } catch (MetaException metaexception) {
            Log.logError("strToMathEtCurseur " + metaexception.getMessage());
            p = null;
        }
        AppConfig.isNotifyEnabled = true;
        return p;
    }

    public static MathNode parseAndScale(EditorBlock ep, String s, int width,
            int style, int page, int maxChars) {
        // Parses an indented paragraph on LayoutBlock.defaultPage, then applies width, style and
        // page through StyleCodes.
        return StyleCodes.applyStyleValues(
            LayoutBlock.parseParagraphIndented(ep, s, true, true, "", maxChars,
                LayoutBlock.defaultPage),
            width, style, page);
    }

    public static MathNode parseParagraph(EditorBlock ep, String s,
            boolean encode, boolean readFlag, String label, MathNode p) {
        return parseParagraphIndented(ep, s, encode, readFlag, label, 0, p);
    }

    public static MathNode parseParagraphIndented(EditorBlock paneau,
            String s, boolean flag, boolean readFlag, String label, int indent,
            MathNode p) {
        // A missing list defaults to a new Cell(800, 65), and null or empty text gives an empty
        // paragraph rather than null.
        if (p == null)
            p = new Cell(800, 65);
        if (s == null || s.isEmpty())
            return LayoutBlock.emptyParagraph(p, label);
        int pos[] = new int[1];
        pos[0] = 0;
        String openTag = "<Eps8Par-1";
        String closeTag = "</Eps8Par-1>";

        // Text that already contains the paragraph tag is read as it is, and quoting is switched
        // off. Otherwise, with flag set, "x" is read as <Eps8Par-1> "x" </Eps8Par-1>.
        if (s.indexOf(openTag) >= 0) {
            openTag = "";
            closeTag = "";
            flag = false;
        } else {
            openTag += "> ";
            closeTag = " " + closeTag;
        }
        if (flag) {
            openTag += "\"";
            closeTag = "\"" + closeTag;
        }

        MathNode result = null;
        StringBuffer sb = new StringBuffer();
        try {
            copyUnescaped(new StringBuffer(s), sb, openTag, closeTag, false);
            if (sb.length() > 0) {
                result = readElement(paneau, sb, pos, readFlag, label, p);
                // The label "telQuel" skips format parsing; any other label is parsed by
                // StyleCodes and applied. A positive indent then wraps the result in a sized
                // style.
                if (!label.equals("telQuel"))
                    result = StyleCodes.applyFormat(result, StyleCodes.parseFormat(label));
                if (indent > 0) {
                    result = StyleAttrs.sizedStyle(result, indent);
                }
            } else {
                result = null;
            }
        } catch (MetaException metaexception) {
            Log.logError("strToParagraphe " + metaexception.getMessage());
            result = null;
        }

        AppConfig.isNotifyEnabled = true;
        return result;
    }

    public static MathNode parseDefaultWidth(EditorBlock paneau, String s) {
        // Parses as a quoted paragraph with a default Cell(600, 65), then wraps it in a section.
        return parseWrapped(paneau, s, true, false, "", new Cell(600, 65));
    }

    public static MathNode parseWrapped(EditorBlock paneau, String s,
            boolean flag, boolean readFlag, String label, MathNode p) {
        return parseWrappedIndented(paneau, s, flag, readFlag, label, 0, p);
    }

    public static MathNode parseWrappedIndented(EditorBlock ep, String s,
            boolean flag, boolean readFlag, String label, int indent, MathNode p) {
        MathNode result
            = parseParagraphIndented(ep, s, flag, readFlag, label, indent, p);
        // The paragraph, even a null one, is placed in a new Cell and built into a labelSection
        // node with p.
        result = FormulaParser.build(LabelKeys.labelSection, p, new Cell(result), label);
        return result;
    }

    public static String toDisplayText(MathNode alo) {
        // Normalizes the tree and applies the labelOperatorEquivUser rewrite before mode 'V'
        // rendering; null gives "".
        alo = MathHtmlExporter.normalizeTree(alo);
        alo = FormulaParser.rewriteTree(alo, LabelKeys.labelOperatorEquivUser, false);
        return toTextOrEmpty(alo, 'V', false);
    }

    // Copies input between prefix and suffix, decoding ~hex escapes and turning control characters into spaces
    public static void copyUnescaped(StringBuffer input, StringBuffer output,
            String prefix, String suffix, boolean trim) {
        int lo;
        int hi;
        lo = 0;
        hi = input.length() - 1;
        // Empty input produces nothing at all, not even prefix or suffix.
        if (hi < 0)
            return;
        if (trim) {
            // lo stops at hi, so it never runs past the end. Input that is all blanks drives hi
            // below lo and also produces nothing.
            while (lo < hi && (input.charAt(lo) <= ' '))
                lo++;
            while (hi >= 0 && (input.charAt(hi) <= ' '))
                hi--;
            if (hi < lo)
                return;
        }
        output.append(prefix);

        int pos = lo;
        StringBuffer hexDigits = new StringBuffer();
        while (pos <= hi) {
            char c = input.charAt(pos);
            if (c <= ' ') {
                output.append(' ');
                pos++;
                continue;
            }
            // Reads up to four hex digits after '~'. "~00e9" gives 'é', and "~41x" gives 'A'
            // followed by 'x'. A bare '~' reads as 0, and, like any code below 32, comes out as a
            // space.
            if (c == '~') {
                pos++;
                hexDigits.setLength(0);
                int k = 0;
                boolean stop = false;
                while (pos <= hi && k < 4 && !stop) {
                    char hexChar = input.charAt(pos);
                    if ((hexChar >= '0' && hexChar <= '9') || (hexChar >= 'a' && hexChar <= 'f')
                            || (hexChar >= 'A' && hexChar <= 'F')) {
                        hexDigits.append(hexChar);
                        pos++;
                        k++;
                    } else {
                        stop = true;
                    }
                }

                if (k == 0)
                    hexDigits.append('0');
                try {
                    int code = Integer.parseInt(hexDigits.toString(), 16);
                    if (code < ' ')
                        code = 32;
                    output.append((char) code);
                } catch (Exception exception) {
                }
            } else {
                output.append(c);
                pos++;
            }
        }
        output.append(suffix);
    }

    public static boolean isFunctionAt(StringBuffer input, int[] pos, int end) {
        int tagBuf[] = new int[3];

        // A tag counts as a function when parseTag returns a name and the third slot it fills is
        // 0.
        MathNode tagName = LayoutBlock.parseTag(input, pos[0], tagBuf);
        if (tagName != null && tagBuf[2] == 0)
            return true;
        else
            return false;
    }

    protected static MathNode readElement(EditorBlock paneau, StringBuffer s,
            int pos[], boolean flag, String label, MathNode defaultListe)
            throws MetaException {

        int end = s.length();

        // Returns null when nothing remains after skipWord, and empty input is not an error.
        LayoutBlock.skipWord(s, pos);

        if (pos[0] >= end)
            return null;

        char ch = s.charAt(pos[0]);
        // The tag test comes first, then the next character decides: a quote or any other
        // character gives a Symbol, '(' gives a list and '{' gives a property list. '[' or a
        // closing bracket throws MetaException with up to 15 characters of context on each side.
        if (isFunctionAt(s, pos, end))
            return LayoutBlock.parseBlock(paneau, s, pos, flag, label, false,
                defaultListe);
        else if (ch == '\'')
            return Symbol.parseFrom(s, pos, flag, label);
        else if (ch == '(')
            return Cell.parseList(paneau, s, pos, flag, label);
        else if (ch == '{')
            return PropertyList.parse(paneau, s, pos, flag, label);
        else if (ch == '[' || ch == ']' || ch == '}' || ch == ')')
            throw new MetaException("lireAlo : trouvé '" + ch
                    + "' quand élément attendu, après '"
                    + s.substring(Math.max(pos[0] - 15, 0), pos[0])
                    + "', on trouve '"
                    + s.substring(pos[0], Math.min(pos[0] + 15, end)) + "'");
        else {
            MathNode node = Symbol.parseFrom(s, pos, flag, label);
            if (node != null)
                return node;
            else
                throw new MetaException(
                    "lireAlo : élément attendu après '"
                            + s.substring(Math.max(pos[0] - 15, 0), pos[0])
                            + "' mais il n'y a rien");
        }
    }

    /**
     * Null gives false; any other node must be a Symbol, since the cast would fail otherwise.
     */
    public static boolean isSimpleNode(MathNode node) {
        if (node == null)
            return false;
        else
            return Symbol.isPlain((Symbol) node);
    }

    public static boolean isSymbol(MathNode node) {
        return node instanceof Symbol;
    }

    public MathNode getLeft() {
        return null;
    }

    public void setLeft(MathNode node) {
    }

    public MathNode getRight() {
        return null;
    }

    public MathNode getNext() {
        return null;
    }

    public void setRight(MathNode node) {
    }

    public MathNode getParent() {
        return null;
    }

    public void setNext(MathNode node) {
    }

    public int getPriority() {
        return 100;
    }

    public String getText() {
        return "";
    }

    public void setLink(MathNode node) {
    }

    /**
     * Non-Value nodes, null included, report CachedNumber.sentinelBInt; getSizeOr lets the caller
     * pick that fallback.
     */
    public static int getSize(MathNode node) {
        if (node instanceof Value)
            return ((Value) node).getSize();
        else
            return CachedNumber.sentinelBInt;
    }

    public static int getSizeOr(MathNode node, int defaultVal) {
        if (node instanceof Value)
            return ((Value) node).getSize();
        else
            return defaultVal;
    }

    /**
     * Delegates to CachedNumber.intern, so equal codes go through the same cache.
     */
    public static MathNode nodeForCode(int value) {
        return CachedNumber.intern(value);
    }

    public MathNode getSuperscript() {
        return null;
    }

    public MathNode getSubscript() {
        return null;
    }

    public MathNode getSecondaryChild() {
        return null;
    }

    public MathNode getTertiaryChild() {
        return null;
    }

    public int getCount() {
        return 0;
    }

    public int getValueAt(int pos) {
        return 0;
    }

    public void setValueAt(int pos) {
    }

    public int getFlags() {
        return 0;
    }

    public int getStyle(int index) {
        return 0;
    }

    public int getDepth() {
        return 0;
    }

    public int getOffset(int index) {
        return 0;
    }

    /**
     * True only when the node's left side is the very labelBlank object, since this compares
     * identity and not equality.
     */
    public static boolean isEmptyNode(MathNode node) {
        if (node == null || node.getLeft() != LabelKeys.labelBlank)
            return false;
        else
            return true;
    }

    /**
     * These attribute helpers only forward to PropertyList. Note that value comes before key in
     * setAttribute.
     */
    public static void setAttribute(MathNode node, Object value, Object key) {
        PropertyList.putProp(node, value, key);
    }

    public static void setAttributeAt(MathNode node, int index, Object value) {
        PropertyList.putInt(node, index, value);
    }

    public static MathNode getAttributeNode(MathNode node, Object key) {
        return PropertyList.getProp(node, key);
    }

    public static int getAttributeInt(MathNode node, Object key) {
        return PropertyList.getInt(node, key);
    }

    public static int getAttributeIntOr(MathNode node, Object key, int defaultVal) {
        return PropertyList.getIntOr(node, key, defaultVal);
    }

    public static String getAttributeString(MathNode node, Object key) {
        return PropertyList.getString(node, key);
    }

    public static String getLabelBetween(MathNode node, MathNode key) {
        return PropertyList.getTranslatedText(node, key);
    }

    /**
     * Nodes that do not override this evaluate to labelError.
     */
    public MathNode evaluate(EditorBlock ep) {
        return LabelKeys.labelError;
    }

}
