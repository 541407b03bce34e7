package app.layout;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.text.StringUtils;

/*
 * Document blocks: paragraphs, sections and the other block operators of sort Dico. A block is
 * laid out in unscaled coordinates, at the zoom its page spec gives: the page spec is the list
 * (width sizePercent [flag]) held in getRight(). A paragraph flows its items into lines no wider
 * than the page width; any other block stacks its children one under the other.
 */
public class LayoutBlock extends FormulaParser {

    /** A zoom of 0 in a page spec stands for 65, as in MathLayoutBuilder. */
    private static final int DEFAULT_ZOOM = 65;
    private static final int DEFAULT_WIDTH = 800;

    // Prebuilt nodes. LabelKeys is null until initLabels runs, so they are built in ensureCache.
    public static MathNode defaultPage;
    public static MathNode narrowPage;
    public static MathNode space;
    public static MathNode emptyParagraph;
    public static MathNode narrowPara;
    public static MathNode defaultPara;
    public static MathNode emptyNode;
    public static MathNode sectionLabel;
    public static MathNode sectionMarker;
    public static MathNode newline;
    public static MathNode tableBreak;
    public static MathNode spacer;
    public static MathNode topSpacer;
    public static MathNode breakToken;
    public static MathNode centerStyle;
    public static MathNode messageStyle;
    /** The current first/mode label; null or LabelKeys.labelDocument. */
    public static MathNode firstLabel = null;

    public LayoutBlock(MathNode op, MathNode flags, MathNode children, String fmt) {
        super(op, flags, children, fmt);
    }

    /**
     * Fills width, ascent and descent, the children placements (x y node) and, for a paragraph,
     * one text-region entry (x y labelNothing (w a d)) per item. Children are measured at the
     * page zoom and placed in unscaled coordinates. A paragraph's origin is the baseline of its
     * first line; any other block's origin is its top left corner.
     */
    @Override
    public void initialize(String fmt) {
        MathNode page = getRight();
        int pageWidth = pageWidth(page);
        int zoom = pageZoom(page);
        int lineAscent = StyleCodes.scaleBy(zoom, 14);
        int lineDescent = StyleCodes.scaleBy(zoom, 4);
        int lead = StyleCodes.scaleBy(zoom, 2);

        this.currentExpression = null;
        this.rightBound = null;
        this.middleBound = null;
        this.firstIndex = 0;
        this.depth = 0;
        this.thirdIndex = 0;

        if (getLeft() == LabelKeys.labelParagraph) {
            // Lines are collected as (x node w a d) entries and placed once their height is known.
            MathNode line = null;
            int x = 0, asc = 0, desc = 0, y = 0, width = 0;
            boolean firstLine = true;
            MathNode items = getParent();
            while (true) {
                MathNode c = Cell.car(items);
                boolean end = items == null;
                int w = 0, a = 0, d = 0;
                if (!end && c instanceof FormulaParser) {
                    w = measureWidth(c, zoom);
                    a = measureAscent(c, zoom);
                    d = measureDescent(c, zoom);
                }
                if (end || (x > 0 && x + w > pageWidth)) {
                    if (line == null) {
                        asc = lineAscent;
                        desc = lineDescent;
                    }
                    if (firstLine) {
                        this.depth = asc;
                    } else {
                        y += asc;
                    }
                    for (MathNode l = Cell.reverse(line); l != null; l = Cell.cdr(l)) {
                        MathNode e = Cell.car(l);
                        int ex = Cell.carInt(e);
                        this.currentExpression = Cell.append2(this.currentExpression,
                                new Cell(nodeForCode(ex), nodeForCode(y), Cell.second(e)));
                        this.rightBound = Cell.append2(this.rightBound,
                                new Cell(nodeForCode(ex), nodeForCode(y), LabelKeys.labelNothing, Cell.third(e)));
                    }
                    width = Math.max(width, x);
                    y += desc;
                    if (end) {
                        break;
                    }
                    y += lead;
                    firstLine = false;
                    line = null;
                    x = 0;
                    asc = 0;
                    desc = 0;
                }
                if (c instanceof FormulaParser) {
                    line = Cell.cons(new Cell(nodeForCode(x), c, new Cell(w, a, d)), line);
                    x += w;
                    asc = Math.max(asc, a);
                    desc = Math.max(desc, d);
                }
                items = Cell.cdr(items);
            }
            this.firstIndex = width;
            this.thirdIndex = y;
        }
        else {
            int y = 0, width = 0;
            for (MathNode items = getParent(); items != null; items = Cell.cdr(items)) {
                MathNode c = Cell.car(items);
                if (!(c instanceof FormulaParser)) {
                    continue;
                }
                if (y > 0) {
                    y += lead;
                }
                y += measureAscent(c, zoom);
                this.currentExpression = Cell.append2(this.currentExpression,
                        new Cell(CachedNumber.ZERO, nodeForCode(y), c));
                y += measureDescent(c, zoom);
                width = Math.max(width, measureWidth(c, zoom));
            }
            this.firstIndex = width;
            this.depth = 0;
            this.thirdIndex = y;
        }
    }

    // A block child is already in unscaled coordinates; any other child is scaled to the zoom.
    private static int measureWidth(MathNode c, int zoom) {
        return c instanceof LayoutBlock ? c.getCount() : c.getValueAt(zoom);
    }

    private static int measureAscent(MathNode c, int zoom) {
        return c instanceof LayoutBlock ? c.getFlags() : c.getStyle(zoom);
    }

    private static int measureDescent(MathNode c, int zoom) {
        return c instanceof LayoutBlock ? c.getDepth() : c.getOffset(zoom);
    }

    private static int pageWidth(MathNode page) {
        if (!(page instanceof Cell) || !(Cell.car(page) instanceof CachedNumber)) {
            return DEFAULT_WIDTH;
        }
        return Cell.carInt(page);
    }

    private static int pageZoom(MathNode page) {
        if (!(page instanceof Cell) || !(Cell.second(page) instanceof CachedNumber)) {
            return DEFAULT_ZOOM;
        }
        int zoom = Cell.secondInt(page);
        return zoom == 0 ? DEFAULT_ZOOM : zoom;
    }

    /** Builds the prebuilt nodes; Startup calls it once the labels are read. */
    public static void ensureCache() {
        if (defaultPage != null) {
            return;
        }
        defaultPage = new Cell(800, 65);
        narrowPage = new Cell(250, 65);
        space = TextBox.space("");
        emptyParagraph = emptyParagraph(defaultPage, "");
        narrowPara = emptyParagraph(narrowPage, "");
        defaultPara = wrapTextParagraph(defaultPage, "");
        emptyNode = wrapTextSection(defaultPage, "");
        sectionLabel = emptyParagraph;
        sectionMarker = emptyParagraph;
        newline = emptyParagraph;
        tableBreak = emptyParagraph;
        breakToken = emptyParagraph;
        spacer = narrowPara;
        topSpacer = narrowPara;
        centerStyle = narrowPage;
        messageStyle = defaultPage;
    }

    // ---- parser helpers ----

    /** Skips the characters up to ' ' (whitespace and control characters). */
    public static void skipWord(StringBuffer s, int[] pos) {
        while (pos[0] < s.length() && s.charAt(pos[0]) <= ' ') {
            pos[0]++;
        }
    }

    public static void skipSpaces(StringBuffer s, int[] pos) {
        skipWord(s, pos);
    }

    /** True when the escape mark starts at pos. */
    public static boolean permuteDigits(StringBuffer s, int pos) {
        int n = StringUtils.ESCAPE_MARK.length();
        return pos >= 0 && pos + n <= s.length()
                && s.substring(pos, pos + n).equals(StringUtils.ESCAPE_MARK);
    }

    /**
     * Recognises a tag "&lt;name ...&gt;" or "&lt;/name&gt;" at pos. Returns labelMath for "math", the
     * operator whose tag is name, or null. out[0] is the position of '&gt;', out[1] the end of the
     * name and out[2] is 1 for a closing tag, else 0.
     */
    public static MathNode parseTag(StringBuffer s, int pos, int[] out) {
        int n = s.length();
        if (pos >= n || s.charAt(pos) != '<') {
            return null;
        }
        int i = pos + 1;
        int closing = 0;
        if (i < n && s.charAt(i) == '/') {
            closing = 1;
            i++;
        }
        int start = i;
        while (i < n && s.charAt(i) > ' ' && s.charAt(i) != '>' && s.charAt(i) != '<') {
            i++;
        }
        if (i == start) {
            return null;
        }
        int nameEnd = i;
        while (i < n && s.charAt(i) != '>' && s.charAt(i) != '<') {
            i++;
        }
        if (i >= n || s.charAt(i) != '>') {
            return null;
        }
        MathNode name = Symbol.of(s.substring(start, nameEnd));
        MathNode tag = null;
        if (name == LabelKeys.labelMath) {
            tag = name;
        }
        else {
            for (MathNode e = LocaleSettings.entries; e != null && tag == null; e = Cell.cdr(e)) {
                if (Cell.car(Cell.car(e)) == name) {
                    tag = Cell.second(Cell.car(e));
                }
            }
        }
        if (tag != null) {
            out[0] = i;
            out[1] = nameEnd;
            out[2] = closing;
        }
        return tag;
    }

    /**
     * On '[' at pos, reads a "!code!" style opener and pushes it on styleStack[0]; without a code
     * the current style is pushed again, so the matching ']' pops back to it.
     */
    public static void readGroup(StringBuffer s, int[] pos, MathNode[] styleStack) {
        pos[0]++;
        String code = readDelimited(s, pos);
        if (code.isEmpty()) {
            styleStack[0] = Cell.cons(Cell.car(styleStack[0]), styleStack[0]);
        }
        else {
            styleStack[0] = Cell.cons(Symbol.of(code), styleStack[0]);
        }
    }

    /**
     * Reads a tagged block at pos: a formula for &lt;math&gt;, otherwise the block's items up to its
     * closing tag (quoted text as words and blanks, nested blocks, other elements) built under the
     * tag's operator with the page spec.
     */
    public static MathNode parseBlock(EditorBlock ed, StringBuffer s, int[] pos, boolean flag,
            String fmt, boolean tex, MathNode page) throws MetaException {
        int[] pi = new int[3];
        MathNode tag = parseTag(s, pos[0], pi);
        if (tag == null || pi[2] != 0) {
            throw new MetaException("lireBloc : balise attendue en " + pos[0]);
        }
        if (tag == LabelKeys.labelMath) {
            return readMath(ed, s, pos, flag, fmt, true, null);
        }
        if (page == null) {
            page = defaultPage;
        }
        String code = fmt;
        String attrs = s.substring(pi[1], pi[0]);
        int st = attrs.indexOf("style=\"");
        if (st >= 0) {
            int en = attrs.indexOf('"', st + 7);
            if (en > st) {
                code = attrs.substring(st + 7, en);
                if (code.endsWith(";")) {
                    code = code.substring(0, code.length() - 1);
                }
            }
        }
        // The document tag's mode (AppFiles.render writes it) is the mode of the block's rules,
        // which the callers read after the parse (ClipboardPaste's new mode, firstLabel).
        String mode = StringUtils.getAttributeValueWithSep(attrs, ' ', "mode", '=');
        if (!mode.isEmpty() && ed != null) {
            firstLabel = tag;
            ed.getRules().setMode(mode, tag);
        }
        pos[0] = pi[0] + 1;
        MathNode[] styles = new MathNode[] { new Cell(Symbol.of("!" + code + "!")) };
        MathNode items = null;
        int n = s.length();
        while (true) {
            skipWord(s, pos);
            if (pos[0] >= n) {
                break;
            }
            char ch = s.charAt(pos[0]);
            if (ch == '<') {
                int[] pj = new int[3];
                MathNode t = parseTag(s, pos[0], pj);
                if (t != null && pj[2] == 1) {
                    pos[0] = pj[0] + 1;
                    break;
                }
                if (t != null) {
                    items = Cell.cons(parseBlock(ed, s, pos, flag, code, tex, page), items);
                    continue;
                }
            }
            if (ch == '"') {
                pos[0]++;
                while (pos[0] < n && s.charAt(pos[0]) != '"') {
                    int at = pos[0];
                    MathNode w = parseRepeat(s.charAt(pos[0]) == ' ' ? 'B' : 'M', s, pos, flag, styles);
                    // A run may read only a style mark ("[!! ]": the blank's own code) and stop at the blank.
                    if (w == null && pos[0] > at) {
                        continue;
                    }
                    if (w == null) {
                        break;
                    }
                    items = Cell.cons(w, items);
                }
                if (pos[0] < n && s.charAt(pos[0]) == '"') {
                    pos[0]++;
                }
                continue;
            }
            int before = pos[0];
            MathNode e = readElement(ed, s, pos, flag, code, page);
            if (e != null) {
                items = Cell.cons(e, items);
            }
            if (pos[0] == before) {
                pos[0]++;
            }
        }
        // A choice's flags, as FormulaParser.renderExpression writes them in its tag.
        int fl = attrs.indexOf("flags=\"");
        return build(tag, fl < 0 ? page : MathNode.parseDefault(attrs.substring(fl + 7, attrs.indexOf('"', fl + 7)), true),
            Cell.reverse(items), code);
    }

    // ---- building blocks ----

    /** An empty paragraph for the page. */
    public static MathNode emptyParagraph(MathNode page, String fmt) {
        return build(LabelKeys.labelParagraph, page, new Cell(TextBox.space(fmt)), fmt);
    }

    /** The empty paragraph for the page spec (the MathNode overload of parseDefaultWidth). */
    public static MathNode parseDefaultWidth(MathNode page, String fmt) {
        return emptyParagraph(page, fmt);
    }

    /** An empty text section: one empty paragraph. */
    public static MathNode wrapTextSection(MathNode page, String fmt) {
        return build(LabelKeys.labelSection, page, new Cell(emptyParagraph(page, fmt)), fmt);
    }

    /** A new empty text root for the page: a section holding one empty paragraph. */
    public static MathNode wrapTextParagraph(MathNode page, String fmt) {
        return wrapTextSection(page, fmt);
    }

    /** A section around one item, as MathNode.parseWrappedIndented builds it. */
    public static MathNode wrapNode(MathNode item, MathNode page, boolean flag) {
        return build(LabelKeys.labelSection, page, new Cell(item), "");
    }

    /** Wraps content as a document: a section is one; a formula or other non-block first goes in a paragraph. */
    public static MathNode wrapWithLevel(MathNode item, MathNode page, boolean flag) {
        if (item instanceof LayoutBlock && item.getLeft() == LabelKeys.labelSection) {
            return item;
        }
        if (!(item instanceof LayoutBlock)) {
            item = build(LabelKeys.labelParagraph, page, new Cell(item), "");
        }
        return wrapNode(item, page, flag);
    }

    /**
     * Adds item to doc (a section or a document, which keeps its kind): at the end when append is
     * set, else at the front. Any other doc is first put in a new section with item.
     */
    public static MathNode wrapSection(MathNode item, MathNode doc, MathNode page, boolean append) {
        if (doc instanceof LayoutBlock && (doc.getLeft() == LabelKeys.labelSection || doc.getLeft() == LabelKeys.labelDocument)) {
            MathNode children = append ? Cell.append2(Cell.copy(doc.getParent()), item)
                    : Cell.cons(item, doc.getParent());
            return build(doc.getLeft(), page, children, doc.getText());
        }
        MathNode children = append ? new Cell(doc, item) : new Cell(item, doc);
        return build(LabelKeys.labelSection, page, children, "");
    }

    /** Adds item at the end of the paragraph para; a null para gives a new paragraph. */
    public static MathNode appendParagraph(MathNode para, MathNode item) {
        if (para == null) {
            return build(LabelKeys.labelParagraph, defaultPage, new Cell(item), "");
        }
        return build(para.getLeft(), para.getRight(), Cell.append2(Cell.copy(para.getParent()), item), para.getText());
    }

    /**
     * Lays doc out again when its page spec is not (width lineHeight). Children that shared the
     * old page spec follow it; the result is a new tree.
     */
    public static MathNode prepareDisplay(MathNode doc, int width, int lineHeight) {
        if (!(doc instanceof LayoutBlock)) {
            return doc;
        }
        MathNode page = doc.getRight();
        if (pageWidth(page) == width && pageZoom(page) == lineHeight) {
            return doc;
        }
        return relayout(doc, page, new Cell(width, lineHeight));
    }

    private static MathNode relayout(MathNode block, MathNode oldPage, MathNode newPage) {
        MathNode children = null;
        for (MathNode l = block.getParent(); l != null; l = Cell.cdr(l)) {
            MathNode c = Cell.car(l);
            if (c instanceof LayoutBlock && MathNode.areEqual(c.getRight(), oldPage)) {
                c = relayout(c, oldPage, newPage);
            }
            children = Cell.cons(c, children);
        }
        return build(block.getLeft(), newPage, Cell.reverse(children), block.getText());
    }

    // ---- predicates ----

    /** True for null, a blank word, and a block whose children are all empty. */
    public static boolean isEmptyNode2(MathNode node) {
        if (node == null) {
            return true;
        }
        if (!(node instanceof LayoutBlock)) {
            return MathNode.isEmptyNode(node);
        }
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            if (!isEmptyNode2(Cell.car(l))) {
                return false;
            }
        }
        return true;
    }

    /** True when the document holds nothing. */
    public static boolean isBlank(MathNode doc) {
        return isEmptyNode2(doc);
    }

    // ---- build hooks ----

    /**
     * Build hook for an operator with labelFields: the field blocks follow the page spec of the
     * operator node, in place.
     */
    public static void applyOperator(MathNode op, MathNode flags, MathNode children) {
        for (MathNode s = children; s != null; s = Cell.cdr(s)) {
            MathNode c = Cell.car(s);
            if (c instanceof LayoutBlock && flags != null && !MathNode.areEqual(c.getRight(), flags)) {
                Cell.setCar(s, build(c.getLeft(), flags, c.getParent(), c.getText()));
            }
        }
    }

    /**
     * Called after a block is rebuilt from old. The new block was laid out when it was built and
     * holds no other state, so nothing is carried over.
     */
    public static void searchSubtree(MathNode old, MathNode node) {
    }

    /** An error paragraph: the message, then the node it is about. */
    /** A text cell holding the given text as one word. */
    public static MathNode toText(String text, String fmt) {
        return build(LabelKeys.labelText, null, new Cell(TextBox.create(text, fmt)), fmt);
    }

    /**
     * The items of a field value in one list, the shape splitLanguages gives each language part
     * (its paragraphs joined by liftScripts).
     */
    public static MathNode convert(MathNode node, boolean flag) {
        return liftScripts(node, defaultPage).getParent();
    }

    /** A text block holding the items, in the style code of the first one. */
    public static MathNode normalize(MathNode items) {
        return build(LabelKeys.labelText, null, items, items == null ? "" : Cell.car(items).getText());
    }

    /** The children of a localized value: the text block of its items. */
    public static MathNode toValue(MathNode items) {
        return new Cell(normalize(items));
    }

    public static MathNode errorNode(String msg, MathNode node) {
        MathNode para = MathNode.parseParagraph(null, msg, true, false, "", defaultPage);
        return node == null ? para : appendParagraph(appendParagraph(para, space), node);
    }

    // ---- parsing text ----

    /** A paragraph read from text with the default settings. */
    public static MathNode parseText(EditorBlock ed, String text) {
        return MathNode.parseParagraph(ed, text, true, false, "", defaultPage);
    }

    /** A user answer, kept as its text. */
    public static MathNode parseInput(EditorBlock ed, String text) {
        return Symbol.of(text);
    }

    /**
     * The document of the message named source (the explanations of the Questionnaire menu), as
     * Translator.parseComponent reads a message: its text as a paragraph, or its markup.
     */
    public static MathNode buildDocument(EditorBlock ed, String source, Object extra, boolean aff2D, boolean readFlag) {
        return wrapDefault(Translator.parseComponent(ed.rootElement, source));
    }

    // ---- building blocks ----

    /** A document holding node: document, section, paragraph. */
    public static MathNode wrapDefault(MathNode node) {
        return build(LabelKeys.labelDocument, defaultPage, new Cell(wrapWithLevel(node, defaultPage, false)), "");
    }

    /** The section of a document; a section is kept; anything else is wrapped in a section. */
    public static MathNode wrapOrExtract(MathNode node, MathNode page) {
        if (node instanceof LayoutBlock && node.getLeft() == LabelKeys.labelDocument) {
            node = Cell.car(node.getParent());
        }
        if (node instanceof LayoutBlock && node.getLeft() == LabelKeys.labelSection) {
            return node;
        }
        return wrapWithLevel(node, page, false);
    }

    /** A paragraph holding node. */
    public static MathNode wrapSiblings(MathNode node, MathNode page, String fmt) {
        return build(LabelKeys.labelParagraph, page, new Cell(node), fmt);
    }

    /** A one-row block of the items in list. */
    public static MathNode hbox(MathNode list, MathNode style) {
        return build(LabelKeys.labelParagraph, style, list, "");
    }

    /** A cell holding node; a null node gives an empty cell. */
    public static MathNode wrapCell(MathNode node, MathNode style) {
        if (node == null) {
            return emptyParagraph(style, "");
        }
        return build(LabelKeys.labelParagraph, style, new Cell(node), "");
    }

    /** top over bottom. */
    public static MathNode stack(MathNode top, MathNode bottom, MathNode style, boolean flag) {
        return wrapSection(top, bottom, style, false);
    }

    /** The node after a one-space blank in a paragraph at page. */
    public static MathNode appendSeparated(MathNode node, MathNode page) {
        return build(LabelKeys.labelParagraph, page, new Cell(space, node), "");
    }

    /** The words of text added at the end of the paragraph para, after a space. */
    public static MathNode appendLine(MathNode para, String text, boolean flag) {
        MathNode words = MathNode.parseParagraph(null, text, flag, false, para.getText(), para.getRight());
        MathNode items = Cell.append2(Cell.copy(para.getParent()), space);
        for (MathNode l = words == null ? null : words.getParent(); l != null; l = Cell.cdr(l)) {
            items = Cell.append2(items, Cell.car(l));
        }
        return build(para.getLeft(), para.getRight(), items, para.getText());
    }

    /** a, a space, then b (or b's items when b is a paragraph). */
    public static MathNode prefixWith(MathNode a, MathNode b) {
        if (b instanceof LayoutBlock && b.getLeft() == LabelKeys.labelParagraph) {
            return build(b.getLeft(), b.getRight(), Cell.cons(a, Cell.cons(space, b.getParent())), b.getText());
        }
        return build(LabelKeys.labelParagraph, narrowPage, new Cell(a, space, b), "");
    }

    /** b followed by a. */
    public static MathNode withSuffix(MathNode a, MathNode b) {
        return appendParagraph(b, a);
    }

    /** The title of a file entry as a paragraph. */
    public static MathNode titleOf(MathNode node) {
        if (node instanceof LayoutBlock) {
            return node;
        }
        return MathNode.parseParagraph(null, MathNode.toCleanText(node).trim(), true, false, "", narrowPage);
    }

    /** A paragraph of text, with bold, italic and size as StyleCodes.rewriteCode takes them. */
    public static MathNode banner(EditorBlock ed, String text, int bold, int italic, int size, int level) {
        String fmt = StyleCodes.rewriteCode("", bold, italic, size);
        return MetaHelper.highlight(MathNode.parseParagraph(ed, text, true, false, fmt, defaultPage), level);
    }

    /** A cell holding a button that shows icon and runs action. */
    public static MathNode iconButton(MathNode icon, MathNode action, String fmt, int width, MathNode style) {
        return wrapCell(Negator.button(icon, action, fmt, width), style);
    }

    /** A cell holding a button that shows text and runs action. */
    public static MathNode textButton(String text, MathNode action, String fmt, int width, MathNode style) {
        return iconButton(TextBox.stringOf(text, fmt), action, fmt, width, style);
    }

    /** An icon button without action. */
    public static MathNode buildLabeled(EditorBlock ed, MathNode icon, String fmt, int width, MathNode page) {
        return iconButton(icon, null, fmt, width, page);
    }

    /** The paragraph para with the word marker replaced by node. */
    public static MathNode replaceChild(MathNode para, String marker, MathNode node) {
        if (!(para instanceof LayoutBlock)) {
            return para;
        }
        MathNode items = null;
        for (MathNode l = para.getParent(); l != null; l = Cell.cdr(l)) {
            MathNode c = Cell.car(l);
            items = Cell.append2(items, MathNode.toCleanText(c).equals(marker) ? node : c);
        }
        return build(para.getLeft(), para.getRight(), items, para.getText());
    }

    /** The items of all paragraphs of node joined in one paragraph at page. */
    public static MathNode liftScripts(MathNode node, MathNode page) {
        MathNode items = liftItems(node, null);
        return build(LabelKeys.labelParagraph, page, items, node == null ? "" : node.getText());
    }

    private static MathNode liftItems(MathNode node, MathNode items) {
        if (!(node instanceof LayoutBlock)) {
            return node == null ? items : Cell.append2(items, node);
        }
        if (node.getLeft() == LabelKeys.labelParagraph) {
            if (items != null && node.getParent() != null) {
                items = Cell.append2(items, space);
            }
            for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
                items = Cell.append2(items, Cell.car(l));
            }
            return items;
        }
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            items = liftItems(Cell.car(l), items);
        }
        return items;
    }

    /** The pasted content laid out at the page of the paste point; null stays null. */
    public static MathNode factorCommon(MathNode node, MathNode page) {
        if (node instanceof LayoutBlock && page instanceof Cell && !MathNode.areEqual(node.getRight(), page)) {
            return relayout(node, node.getRight(), page);
        }
        return node;
    }

    /** Rebuilds the blocks of node, so each one gets the structure build gives it. */
    public static MathNode fixStructure(MathNode node) {
        if (!(node instanceof LayoutBlock)) {
            return node;
        }
        MathNode children = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            children = Cell.append2(children, fixStructure(Cell.car(l)));
        }
        return build(node.getLeft(), node.getRight(), children, node.getText());
    }

    /** node without its empty blocks. */
    public static MathNode simplifyEmpty(MathNode node) {
        if (!(node instanceof LayoutBlock) || node.getLeft() == LabelKeys.labelParagraph) {
            return node;
        }
        MathNode children = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            // An empty paragraph is an empty line of the text: it stays.
            if (!isEmptyNode2(Cell.car(l)) || Cell.car(l).getLeft() == LabelKeys.labelParagraph) {
                children = Cell.append2(children, simplifyEmpty(Cell.car(l)));
            }
        }
        return build(node.getLeft(), node.getRight(), children, node.getText());
    }

    /** node without its comment paragraphs (those whose text starts with "//"). */
    public static MathNode splitComments(MathNode node) {
        if (!(node instanceof LayoutBlock) || node.getLeft() == LabelKeys.labelParagraph) {
            return node;
        }
        MathNode children = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            MathNode c = Cell.car(l);
            if (!MathNode.toCleanText(c).trim().startsWith("//")) {
                children = Cell.append2(children, c);
            }
        }
        return build(node.getLeft(), node.getRight(), children, node.getText());
    }

    // ---- reading the structure ----

    /** The first child of a block; null for anything else. */
    public static MathNode unwrapFirst(MathNode node) {
        return node instanceof LayoutBlock ? Cell.car(node.getParent()) : null;
    }

    /** The content of a block that holds a single child, blank words aside, at any depth. */
    public static MathNode validationError(MathNode node) {
        MathNode items;
        while (node instanceof LayoutBlock && (items = distributeTerms(node, true)) != null && Cell.cdr(items) == null) {
            node = Cell.car(items);
        }
        return node;
    }

    /** The content of a search field, or null when it is empty. */
    public static MathNode normalizeRoot(MathNode node) {
        if (isEmptyNode2(node)) {
            return null;
        }
        return validationError(node);
    }

    /**
     * The items of node as a list, blank words dropped when flag is set. Single-child blocks
     * around a paragraph are passed through.
     */
    public static MathNode distributeTerms(MathNode node, boolean flag) {
        while (node instanceof LayoutBlock && node.getLeft() != LabelKeys.labelParagraph
                && node.getParent() != null && Cell.cdr(node.getParent()) == null) {
            node = Cell.car(node.getParent());
        }
        if (!(node instanceof LayoutBlock)) {
            return node == null ? null : new Cell(node);
        }
        MathNode items = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            if (!flag || !MathNode.isEmptyNode(Cell.car(l))) {
                items = Cell.append2(items, Cell.car(l));
            }
        }
        return items;
    }

    /** The elements of node, blank words dropped. */
    public static MathNode needsBracketing(MathNode node) {
        return distributeTerms(node, true);
    }

    /** The paragraphs of a metadata value, or the value alone. */
    public static MathNode items(MathNode node) {
        if (node instanceof LayoutBlock && node.getLeft() != LabelKeys.labelParagraph) {
            return Cell.copy(node.getParent());
        }
        return new Cell(node);
    }

    /** The paragraphs inside node, in order. */
    public static MathNode pruneShadowedMatches(MathNode node) {
        if (!(node instanceof LayoutBlock)) {
            return null;
        }
        if (node.getLeft() == LabelKeys.labelParagraph) {
            return new Cell(node);
        }
        MathNode result = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            for (MathNode p = pruneShadowedMatches(Cell.car(l)); p != null; p = Cell.cdr(p)) {
                result = Cell.append2(result, Cell.car(p));
            }
        }
        return result;
    }

    /** The natural width of column col of a table at lineHeight: its widest cell. */
    public static int setPowerAt(MathNode table, int col, int lineHeight) {
        int width = 0;
        for (MathNode rows = table.getParent(); rows != null; rows = Cell.cdr(rows)) {
            MathNode cell = Cell.nth(Cell.car(rows).getParent(), col);
            if (cell != null) {
                width = Math.max(width, cell.getValueAt(lineHeight));
            }
        }
        return width;
    }

    // ---- predicates and strings ----

    /** True for a paragraph holding only blank words. */
    public static boolean isBlankItem(MathNode node) {
        if (!(node instanceof LayoutBlock) || node.getLeft() != LabelKeys.labelParagraph) {
            return false;
        }
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            if (!MathNode.isEmptyNode(Cell.car(l))) {
                return false;
            }
        }
        return true;
    }

    /** True for a block of operator op. */
    public static boolean isWellFormed(MathNode node, MathNode op) {
        return node instanceof LayoutBlock && node.getLeft() == op;
    }

    /** The web modes of a document other than the editor's own. */
    public static boolean isModeName(String mode) {
        return "|source|question|test|tetris|aplusix|".contains("|" + mode + "|");
    }

    /** The write modes, shown as "document". */
    public static boolean isDocumentMode(String mode) {
        return mode.startsWith("write") || mode.equals("document");
    }

    public static String modeLabel(MathNode root, String mode, String text) {
        return app.command.Explorer.getModeName(root, mode, true);
    }

    public static String modeText(MathNode root, String mode, String text) {
        return app.command.Explorer.getModeName(root, mode, true);
    }

    /** The translation key of a mode ("mode" + mode, as Explorer.getModeName looks it up); empty if none. */
    public static String questionModeKey(String mode) {
        return isModeName(mode) ? "mode" + mode : "";
    }

    /** The text of node, cut to at most n characters. */
    public static String containsBreakpoint(MathNode node, int n) {
        String s = MathNode.toTrimmedString(node);
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** The text of a metadata node; empty when there is none. */
    public static String labelOf(MathNode node) {
        return node == null ? "" : MathNode.toCleanText(node).trim();
    }

    /** The paragraph cut to its first line (the items placed on the first baseline). */
    public static MathNode clip(MathNode node) {
        if (!(node instanceof LayoutBlock) || node.getLeft() != LabelKeys.labelParagraph) {
            return node;
        }
        MathNode items = null;
        for (MathNode l = node.getSubscript(); l != null; l = Cell.cdr(l)) {
            if (Cell.secondInt(Cell.car(l)) == 0) {
                items = Cell.append2(items, Cell.third(Cell.car(l)));
            }
        }
        return build(node.getLeft(), node.getRight(), items, node.getText());
    }

    /**
     * node with each paragraph split into several at its line breaks (the newline items), for
     * outputs that know no break inside a paragraph.
     */
    public static MathNode splitAtBreaks(MathNode node) {
        if (!(node instanceof LayoutBlock) || node.getLeft() == LabelKeys.labelParagraph) {
            return node;
        }
        MathNode children = null;
        for (MathNode l = node.getParent(); l != null; l = Cell.cdr(l)) {
            MathNode c = Cell.car(l);
            if (!(c instanceof LayoutBlock) || c.getLeft() != LabelKeys.labelParagraph) {
                children = Cell.append2(children, splitAtBreaks(c));
                continue;
            }
            MathNode items = null;
            for (MathNode i = c.getParent(); ; i = Cell.cdr(i)) {
                if (i != null && Cell.car(i) != newline) {
                    items = Cell.append2(items, Cell.car(i));
                    continue;
                }
                // An empty part keeps one blank, the only content that leaves a paragraph empty.
                children = Cell.append2(children, build(c.getLeft(), c.getRight(),
                        items == null ? new Cell(TextBox.space(c.getText())) : items, c.getText()));
                items = null;
                if (i == null) {
                    break;
                }
            }
        }
        return build(node.getLeft(), node.getRight(), children, node.getText());
    }

    /** node without its empty blocks (simplifyEmpty); the flags change nothing here. */
    public static MathNode stripEmpty(MathNode node, boolean a, boolean b) {
        return simplifyEmpty(node);
    }
}
