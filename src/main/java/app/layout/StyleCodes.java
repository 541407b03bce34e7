/*
 * Encodes text style in a short code held in a node's text. The first character is 'A' plus bold
 * plus twice italic, the second encodes the size in 5 percent steps from '<', and an optional
 * suffix follows '%'. normalizeCode and getSuffix split a text into these parts, rewriteCode
 * builds a new code from bold, italic and size requests, and applyStyleValues pushes such a
 * request down a formula tree while shrinking secondary arguments. The other helpers wrap these
 * for named commands, zoom menus, alignment attributes set through StyleAttrs, and children picked
 * by a cursor path.
 */
package app.layout;

import app.calc.AppConfig;

/** Codes and helpers for editor text styles: bold, italics, and object zoom. */
public class StyleCodes {

    /* Zoom percentages. */
    static public int[] zoomLevels = {25, 30, 35, 40, 45, 50, 55, 65, 70, 80, 90, 115, 195, 325, 520};
    /** Index minimal retourné par nextZoomLevel. */
    static private int minZoomStep = 3;

    static public float getMaxScale() {
        // Compact mode lowers the floor to 0.2 instead of 1; clampToScale raises any smaller scale
        // to this floor.
        if (AppConfig.isCompact) return 0.2F;
        return 1;
    }

    static public float clampToScale(float s) {
        return Math.max(s, getMaxScale());
    }

    // ─── Generic helpers for zoom ──────────────────────────────────

    static public int nextZoomLevel(int a, String command) {
        // Finds the first level at or above a, steps up for "+" and down for any other command,
        // then clamps to the table end and minZoomStep; for example a=60 stops at 65, so "+" gives
        // 70 and "-" gives 55, while a=1000 runs past the end and "+" clamps to 520.
        int i = 0;
        while (i < zoomLevels.length && a > zoomLevels[i]) i++;
        if (command.equals("+")) i++;
        else i--;
        if (i >= zoomLevels.length) i = zoomLevels.length - 1;
        else if (i < minZoomStep) i = minZoomStep;
        return zoomLevels[i];
    }

    static public String emptyCode() {
        return "";
    }

    /** Concatène un code de format et un suffixe séparé par {@code %}. */
    static public String combineCodes(String base, String suffix) {
        // The suffix argument is itself passed through getSuffix, so a text of more than five
        // characters without '%' counts wholly as the suffix.
        base = normalizeCode(base);
        suffix = getSuffix(suffix);
        return suffix.equals("") ? base : base + "%" + suffix;
    }


    static public boolean sameFormatting(MathNode a, MathNode b) {
        // A null node counts as the empty code, so it matches any node whose text normalizes to
        // empty.
        String ta = a == null ? "" : a.getText();
        String tb = b == null ? "" : b.getText();
        return sameCodeBase(ta, tb);
    }

    static public boolean sameCodeBase(String ta, String tb) {
        return StyleCodes.normalizeCode(ta).equals(StyleCodes.normalizeCode(tb));
    }

    static public int[] readFormatOverride(String command, MathNode h) {
        // Returns {bold, italic, zoom} in the form applyStyleValues takes: -1 keeps a flag, and a
        // negative zoom is an absolute size; a null node or unknown command gives no change,
        // because size 100 is ignored by rewriteCode.
        int b = -1, i = -1, z = 100;
        if (h == null) return new int[]{b, i, z};
        // The empty command copies both current flags and uses minus the priority as an absolute
        // size; zoom commands set only z, and "gras" and "italique" toggle the node's current
        // flag.
        if (command.equals("")) z = -h.getPriority();
        if (command.equals("zoomPlus")) z = 115;
        else if (command.equals("zoomMoins")) z = 86;
        else if (command.equals("zoom100")) z = -100;
        else{
            int style = getStyleIndex(FormulaParser.firstLeaf(h).getText());
            int bold = style % 2;
            // MathUtils nodes read italic as 0, matching applyStyleValues, which never changes
            // italic on them.
            int italic = (h instanceof MathUtils) ? 0
                : (style / 2) % 2;
            if (command.equals("")) {
                b = bold;
                i = italic;
            }
            else if (command.equals("gras")) b = 1 - bold;
            else if (command.equals("italique")) i = 1 - italic;
        }
        return new int[]{b, i, z};

    }

    static public int[] readFormat(MathNode h) {
        return h == null ? new int[]{0, 0, 100} : StyleCodes.parseFormat(h.getText());
    }

    static public int[] parseFormat(String s) {
        // Defaults are 0, 0 and 100; for code "D@" the style index 3 gives bold 1 and italic 1,
        // and '@' gives (64−60)×5 = 20 percent.
        int style = 0, i = 0, z = 100;
        if (s == null) return new int[]{style, i, z};
        String a = normalizeCode(s);
        if (0 < a.length()) {
            int k = charToIndex(a.charAt(0));
            style = k % 2;
            i = (k / 2) % 2;
        }
        if (1 < a.length()) z = StyleCodes.charToSize(a.charAt(1));
        return new int[]{style, i, z};
    }

    static public String stripBangs(MathNode h) {
        return stripBangs(MathNode.toText(h, '0', false));

    }

    static public String stripBangs(String s) {
        // Removes at most one '!' from each end, so a lone "!" yields the empty string.
        int i = 0, z = s.length();
        if (s.equals("")) return s;
        if (s.charAt(i) == '!') i++;
        if (z > i && s.charAt(z - 1) == '!') z--;
        return s.substring(i, z);

    }

    static public String normalizeCode(String s) {
        // Without '%', texts of up to five characters are taken whole with no character check, and
        // longer ones give "". With '%', the part before it is kept minus one trailing ';', and it
        // gives "" unless the first character is A to D and the second lies from 'A' to 'þ', so
        // "B_;%x" becomes "B_".
        if (s.indexOf("%") < 0) return s.length() <= 5 ? s : "";
        StringBuffer b = new StringBuffer(s);
        int k = b.indexOf("%");
        if (k >= 0) b.delete(k, b.length());
        if (b.length() > 0 && b.charAt(b.length() - 1) == ';')
         b.deleteCharAt(b.length() - 1);
        if (b.length() > 0) {
            char c = b.charAt(0);
            if (c < 'A' || c > 'D') return "";
        }
        if (1 < b.length()) {
            char c = b.charAt(1);
            if (c < 'A' || c > 'þ') return "";
        }
        return b.toString();
    }

    /** Extract the suffix after {@code %}. */
    static public String getSuffix(String s) {
        // Without '%', a text longer than five characters is entirely suffix and a shorter one has
        // none; otherwise the suffix is everything after the first '%'.
        if (s.indexOf("%") < 0) return s.length() > 5 ? s : "";
        StringBuffer b = new StringBuffer(s);
        int k = b.indexOf("%");
        if (k >= 0) b.delete(0, k + 1);
        return b.toString();
    }

    /** Remplace le suffixe {@code %…} du nœud par {@code suffix}. */
    static public MathNode withSuffix(MathNode h, String suffix) {
        String t = h.getText();
        String code = normalizeCode(t);
        if (!suffix.isEmpty()) code += "%" + suffix;
        // h itself is returned when the rebuilt text equals the old one, so no new node is built.
        return code.equals(t) ? h : FormulaParser.buildOperator(h, code);
    }

    /** Code normalisé + suffixe. */
    static public String normalizeFull(String s) {
        String base = normalizeCode(s);
        String suffix = getSuffix(s);
        return suffix.equals("") ? base : base + "%" + suffix;
    }
    static public int getSizeFromCode(String s) {
        String a = normalizeCode(s);
        // Codes of zero or one character carry no size, hence 100 percent.
        if (a.length() <= 1) return 100;
        return StyleCodes.charToSize(a.charAt(1));
    }

    static public int getStyleIndex(String s) {
        String  a = normalizeCode(s);
        if (a.length() <= 0) return 0;
        return StyleCodes.charToIndex(a.charAt(0));
    }

    static public int charToIndex(char c) {
        // Characters before 'A' clamp to index 0.
        return Math.max(0, c - 'A');
    }

    static public int charToSize(char c) {
        // '<' stands for 0 and each later character adds 5 percent: 'P' is 20 steps, which is 100
        // percent.
        return (c - '<') * 5;
    }

    static public char sizeToChar(int size) {
        // Rounds to the nearest 5 percent: 72 gives 14.4, then 14, then 'J', which reads back as
        // 70.
        return (char)((long) Math.round(size / 5.0) + '<');
    }


    // p percent of q, rounded
    static public int percentOf(int p, int q) {
        // Adding 50 before dividing rounds half up for non-negative products: percentOf(15, 10) is
        // (150+50)/100 = 2.
        return (p * q + 50) / 100;
    }


    /** newSize × oldSize / 100 — taille relative au nœud déjà dimensionné. */
    static public int scaleBy(int newSize, int oldSize) {
        return scaleRatio(newSize, 100, oldSize);
    }

    /** p × q / 10000 × base. */
    static public int scaleByPercent(int p, int q, int base) {
        // Multiplies two percentages: 70 and 85 give 5950/10000, so base 40 becomes 23.8, rounded
        // to 24.
        return scaleRatio(p * q, 10000, base);
    }

    /** num / den × base, au moins 1 ; base inchangée si num vaut 100 ou 0. */
    static public int scaleRatio(int nominator, int denominator, int base) {
        // Base 0 also comes back unchanged; otherwise the result rounds to nearest, and a result
        // that rounds to 0 becomes 1, so 10/100 of base 4 gives 0.4 and returns 1.
        if (nominator == 100 || nominator == 0 || base == 0) return base;
        int result = (int) Math.round(base * nominator * 1.0 / denominator);
        return result == 0 ? 1 : result;
    }

    /** Taille relative des arguments secondaires : 85 sous labelLimit, 70 sinon. */
    static public int getDefaultSpacing(MathNode h) {
        return h == LabelKeys.labelLimit ? 85 : 70;
    }

    // ─── Variantes simples ─────────────────────────────────────────

    static public MathNode shrinkStyle(MathNode h) {
        return applyStyleValues(h, -1, -1, 70);
    }

    static public MathNode enlargeStyle(MathNode h) {
        // Enlarging also sets bold.
        return applyStyleValues(h, +1, -1, 120);
    }

    static public MathNode boldStyle(MathNode h) {
        return applyStyleValues(h, +1, -1, -1);
    }

    static public MathNode italicStyle(MathNode h) {
        return applyStyleValues(h, -1, +1, -1);
    }

    /** Code with bold and italic cleared, size kept. */
    static public String boldCode(String s) {
        return rewriteCode(s, 0, 0, -1);
    }

    /** Code with italic set, bold and size kept. */
    static public String italicCode(String s) {
        return rewriteCode(s, -1, 1, -1);
    }

    /** Code with italic cleared, bold and size kept. */
    static public String plainCode(String s) {
        return rewriteCode(s, -1, 0, -1);
    }

    static public MathNode centerStyle(MathNode h) {
        h = enlargeStyle(h);
        return FormulaParser.buildOperator(h, StyleAttrs.replaceStyleAttr(h.getText(), "center", "align"));
    }

    /** Gras, taille par défaut, centré. */
    static public MathNode centerAfterBold(MathNode h) {
        h = boldStyle(h);
        return FormulaParser.buildOperator(h, StyleAttrs.replaceStyleAttr(h.getText(), "center", "align"));
    }

    /** Centre chaque enfant de {@code h}. */
    static public MathNode centerAll(MathNode h) {
        return applyAlignToChildren(h, "center");
    }

    /** Applique un attribut {@code align} à chaque enfant d’une liste. */
    static public MathNode applyAlignToChildren(MathNode h, String align) {
        // New children are appended in their original order, each with its own text's align
        // attribute rewritten, then they replace h's children.
        MathNode children = h.getParent();
        MathNode childNodes = null;
        while (children != null) {
            MathNode child = Cell.car(children);
            childNodes = Cell.append2(childNodes,
             FormulaParser.buildOperator(child,
              StyleAttrs.replaceStyleAttr(child.getText(), align, "align")));
            children = Cell.cdr(children);
        }
        return FormulaParser.replaceChildren(h, childNodes);
    }

    /** Applique l’alignement centré au seul nœud {@code h}. */
    static public MathNode centerOnly(MathNode h) {
        return FormulaParser.buildOperator(h, StyleAttrs.replaceStyleAttr(h.getText(), "center", "align"));
    }

    /** Applique l'action de format {@code action} au nœud désigné par {@code formula} dans {@code top}. */
    static public MathNode applyStyleToRange(MathNode top, MathNode formula, String action) {
        // The node at the path is simplified out of top first, so the toggles in
        // readFormatOverride read that node's current style.
        int[] f = readFormatOverride(action, ExprOps.simplify(formula, top));
        return applyZoomToRange(top, formula, f[0], f[1], f[2]);
    }

    // Applies a style to the node at the path, or only to the listed children of that node.
    static public MathNode applyZoomToRange(MathNode top, MathNode localPaths, int bold, int italic, int size) {
        // No path info: single selected element in place.
        if (localPaths == null)
            return applyStyleValues(top, bold, italic, size);
    
        // A path ending in a CachedNumber names one node, which is restyled and put back in place;
        // otherwise the last element's tail lists child indexes of the node named by the rest of
        // the path, so offsets (0 2) restyle only the first and third children.
        MathNode numberPart = Cell.lastElement(localPaths);
        if (numberPart instanceof CachedNumber) {
            return TreeCursorEdit.replaceBasic(top, localPaths,
             applyStyleValues(ExprOps.simplify(localPaths, top), bold, italic, size));
        }
    
        MathNode cursorPath = Cell.allButLast(localPaths);
        MathNode offsets = Cell.cdr(numberPart);
        MathNode cursorParts = ExprOps.simplify(cursorPath, top);
        MathNode newChildren = null;
        MathNode children = cursorParts.getParent();
        int index = 0;
        while (children != null) {
            MathNode child = Cell.car(children);
            if (Cell.memberInt(index, offsets) != null ) {
                child = applyStyleValues(child, bold, italic, size);
            }
            newChildren = Cell.cons(child, newChildren);
            children = Cell.cdr(children);
            index++;
        }
        return TreeCursorEdit.replaceBasic(top, cursorPath,
        FormulaParser.replaceChildren(cursorParts, Cell.reverse(newChildren)));
    }
    
    /** Applique un format connu : null → rien. */
    static public MathNode applyFormat(MathNode h, int[] f) {
        return f == null ? h : applyStyleValues(h, f[0], f[1], f[2]);
    }
    
    /** Taille absolue en pourcentage. */
    static public MathNode applyScalePercent(MathNode h, int scaleNum) {
        return applyStyleValues(h, -1, -1, -scaleNum);
    }

    /**
     * bold and italic take 1 to set, 0 to clear and -1 to keep; a size below -1 is an absolute
     * percent, -1 keeps the size, and other positive values except 100 scale relatively; h itself
     * is returned when neither its code nor any child changes.
     */
    static public MathNode applyStyleValues(MathNode h, int bold, int italic, int size) {
        if (h == null) return null;
        // Complex numbers keep their style untouched.
        if (h instanceof ComplexNumber) return h;
        if (h instanceof MathUtils) italic = -1;
        MathNode h0 = h.getLeft();
        MathNode args = h.getParent();
        MathNode newArgs = null;
        boolean isIndexOrPower = (h0 == LabelKeys.labelIndex || h0 == LabelKeys.labelPower || h0 == LabelKeys.labelIndexExponent);
        boolean positiveOnly = (FormulaParser.getOperandCount(h) == 1);
        int nArgs = FormulaParser.getArgumentCount(h);
        int i = 0;
        boolean changed = false;
        // Symbol and digit boxes are leaves whose children are not visited.
        boolean leafLiteral = (h instanceof SymbolBox) || (h instanceof DigitBox);
        if (!leafLiteral) {
            int structural = size;
            while (args != null) {
                MathNode arg = Cell.car(args);
                int k = structural;
                // secondary arguments get a reduced size
                if (isIndexOrPower && i > 0) k = size * getDefaultSpacing(h0) / 100;
                else if (positiveOnly && i >= nArgs && arg.getLeft() != LabelKeys.labelNullaryPrime) k = size * getDefaultSpacing(h0) / 100;
                MathNode newArg = applyStyleValues(arg, bold, italic, k);
                if (newArg != arg) changed = true;
                newArgs = Cell.cons(newArg, newArgs);
                args = Cell.cdr(args);
                i++;
            }
            args = Cell.reverse(newArgs);
        }
        String t = h.getText();
        // The new code is computed from the normalized text, and the original text's suffix is
        // then reattached through combineCodes.
        String removeText = combineCodes(rewriteCode(normalizeCode(t), bold, italic, size), t);
        if (removeText.equals(t) && !changed) return h;
        return FormulaParser.buildNode(h.getLeft(), h.getNext(), args, removeText);
    }


    // ─── Core text manipulation ────────────────────────────────────

    static public String rewriteCode(String s, int bold, int italic, int stepsOrSize) {
        // Example: "B_" with bold -1, italic 1 and size 70 reads bold 1, italic 0 and level
        // (95−60)×5 = 175; it keeps bold, sets italic, scales to round(122.5) = 123, and encodes
        // 'D' with sizeToChar(123) = 'U', giving "DU".
        int oldBold = 0, oldItalic = 0, oldLevel = 100;
        // ── Étape 1 : parser le code actuel ──
        String a = normalizeCode(s);
        if (a.length() > 0) {
            char c = a.charAt(0);
            int i = c - 'A';
            // Index 0 and characters before 'A' both mean plain.
            if (i > 0) {
                oldBold = i % 2;
                oldItalic = (i / 2) % 2;
            }
        }
        int newBold = oldBold;
        int newItalic = oldItalic;
        if (bold >= 0) newBold = bold;
        if (italic >= 0) newItalic = italic;

        // ── Étape 2 : parser le niveau de zoom ──
        if (1 < a.length()) oldLevel = charToSize(a.charAt(1));
        int newLevel = oldLevel;

        // ── Étape 3 : appliquer l'action zoom ──
        if (stepsOrSize < -1) {
            newLevel = -stepsOrSize; // absolu : -48 → 48%
        } else if (stepsOrSize > 0 && stepsOrSize != 100) {
            // relatif : stepsOrSize % de oldLevel
            newLevel = scaleBy(stepsOrSize, oldLevel);
        }
        // stepsOrSize == -1 → même taille (style seul)

        // ── Étape 4 : encoder ──
        if (newBold == 0 && newItalic == 0 && newLevel == 100) return "";
        // An unchanged style returns s as given, suffix included.
        if (newBold == oldBold && newItalic == oldItalic && newLevel == oldLevel) return s;
        String suffix = getSuffix(s);
        StringBuffer b = new StringBuffer(a);
        while (b.length() < 2) b.append(' ');
        b.setCharAt(0, (char)('A' + newBold + 2 * newItalic));
        b.setCharAt(1, sizeToChar(newLevel));
        String text = b.toString();
        return suffix.equals("") ? text : text + '%' + suffix;
    }

    /** Full representation of h's display code (style char + zoom char + suffix). */
    static public String getFullFormat(MathNode h) {
        String suffix = getSuffix(h.getText());
        String base = getBaseCode(h);
        return suffix.isEmpty() ? base : base + '%' + suffix;
    }

    /** Normalized code with italic cleared (no suffix). */
    static public String getBaseCode(MathNode h) {
        return rewriteCode(normalizeCode(h.getText()), -1, 0, -1);
    }

    public static int snapToStep(int p) {
        // p is an index into zoomLevels clamped to the table, so snapToStep(-3) is 25 and
        // snapToStep(99) is 520.
        return clampIndex(p, zoomLevels);
    }

    static public int snapToPercent(int p) {
        // The zoom level at the given index is turned into a percent, so index 7, level 65, maps
        // to 100.
        return roundPercent(snapToStep(p));
    }

    static private int clampIndex(int idx, int[] levels) {
        if (idx < 0)
            idx = 0;
        if (idx >= levels.length)
            idx = levels.length - 1;
        return levels[idx];
    }

    // Borne p à 25..970 puis le ramène en pourcentage arrondi à 5
    static public int roundPercent(int p) {
        // Example: 130 gives 100×130/65/5 = 40, so 200 percent; the bounds 25 and 970 map to 40
        // and 1490.
        p = Math.min(Math.max(p, 25), 970);
        int light = (int) Math.round(100.0 * p / 65 / 5) * 5;
        return light;
    }

    /** a × b / c, in integer arithmetic: mulDiv(12, 3, 6) is 6. */
    static public int mulDiv(int a, int b, int c) {
        // Integer division truncates after the multiplication: mulDiv(5, 3, 4) is 15/4 = 3.
        return a * b / c;
    }

    /** Marge à gauche de h, en attribut de style comme align. */
    static public MathNode marginLeft(MathNode h) {
        return FormulaParser.buildOperator(h, StyleAttrs.replaceStyleAttr(h.getText(), "true", "margin-left"));
    }

    /** Marge en haut de h. */
    static public MathNode marginTop(MathNode h) {
        return FormulaParser.buildOperator(h, StyleAttrs.replaceStyleAttr(h.getText(), "true", "margin-top"));
    }

    /** Une métadonnée de la page de titre : centrée, comme les titres de MetaHelper. */
    static public MathNode styleMeta(MathNode h) {
        return centerOnly(h);
    }

    /** Mise en valeur : italique. */
    static public MathNode emphasis(MathNode h) {
        return italicStyle(h);
    }
}
