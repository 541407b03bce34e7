/*
 * Holds the editing state of one editable block: the displayed expression tree, the selection and
 * cursor paths into it, the style readouts for the cursor and a small typed-text buffer. A path is
 * a list of steps. computeCursor walks a path through each node's subscript offsets to turn it
 * into screen geometry, and stores the result in currentStyle when asked to save. canAcceptInput
 * decides whether typing is allowed at a path, from the element name, the exercise rules and the
 * structures the path passes through; isCursorOnText and resolveOverlay build on it. saveState
 * snapshots current, fallback and the selection, and isReadyToSave compares those snapshots by
 * identity, which is why paint keeps them in step when it replaces current.
 */
package app.editor2;

import algebra.dynamic.rules.TableButtons;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.ExerciseState;
import app.calc.Translator;
import app.command.EditorView;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FontCache;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.PropertyList;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.render.ExpressionRenderer;
import app.text.Log;
import app.text.StringUtils;
import app.ui.DocumentPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Most fields are public and are set directly by other code. The constructor gives each one a
 * starting value, and labelNothing serves as the empty-path marker in most cursor fields.
 */
public final class EditorBlock {

    public MathNode rootElement;
    public ExerciseState rules;
    public Font titleFont;

    public Font symbolFont;
    /**
     * Base passed to StyleCodes.scaleBy by scaleCoordinate, and the line height given to layout
     * and drawing. The constructor sets it to 65.
     */
    public int lineHeight;
    public int width;

    public int height;
    /**
     * Scroll offsets. paint draws at their negation, so the starting value of -10 shifts the
     * drawing 10 pixels right and down.
     */
    public int offsetX;
    public int offsetY;
    public String tagName;
    public String elementName;

    public DocumentPanel page;
    public String label;
    public int depth;

    public int level;
    public boolean editable;
    public boolean bold;

    public String styleName;

    public String title;
    public boolean visible;
    public boolean enabled;
    public String value;
    public String hint;
    public String code;

    public String name;
    public int autoSaveMode = 0;
    public String argument;
    public String secondaryArg;
    public Date createdAt;

    public Date expiresAt;
    public boolean loaded;

    public MathNode pendingSelection;
    public int minScale;
    public int maxScale;
    public Date lastLoad;
    public int maxLength;
    public int remaining;
    public int version;

    public Date lastUpdate;
    public boolean modified;

    public boolean active;
    public String className;
    public String sortKey;
    public boolean scrolled;
    public MathNode savedNode;
    public int spacing;

    public int index;
    /**
     * Root of the displayed expression tree; selectedElement, fallback and the other cursor paths
     * index into it.
     */
    public MathNode current;
    public MathNode previous;
    public MathNode lastCursor;
    public MathNode nextCursor;

    public MathNode hoverTarget;
    public MathNode pendingChild;
    public boolean wrapped;
    public boolean justified;
    public MathNode tempElement;
    public MathNode savedPrimary;
    public MathNode savedSecondary;
    public MathNode savedNext;

    public MathNode savedSelected;
    public MathNode defaultCursor;
    public MathNode leftCursor;
    public MathNode rightCursor;
    public MathNode upCursor;
    public MathNode downCursor;
    public MathNode cursorA;
    /**
     * Cursor path used when there is no selection, or when the selection is an operator without a
     * span. labelNothing means there is no cursor.
     */
    public MathNode fallback;
    public MathNode cursorB;

    public boolean ignoreInput = false;
    public MathNode cursorC;
    public MathNode cursorD;
    public MathNode cursorE;
    /**
     * Cell of five values written only by computeCursor when save is true; measureStart and
     * measureEnd read its first and second values.
     */
    public MathNode currentStyle;
    public MathNode cursorF;
    public int hitThreshold;

    public boolean dirtyStyle;
    public boolean inline;
    /**
     * Property list of cursor readouts (math, text, bold, italic, paragraph style and alignment),
     * replaced on each rebuildCursorOutput.
     */
    public MathNode output;
    public boolean focusable;
    public Color highlightColor;
    public MathNode clipArea;

    public MathNode nextElement;
    public MathNode prevElement;
    /**
     * Selection path whose head gives its kind. With labelExpression the rest is a subtree path.
     * With labelOperator the last two elements are a position number and a marker, and the others
     * are the operator's path.
     */
    public MathNode selectedElement;
    public MathNode tempSelection;
    public boolean ready;

    public boolean verbose = false;
    public boolean drawn = false;
    public boolean flagged = false;
    public MathNode leftNeighbor;
    public MathNode rightNeighbor;
    public MathNode stateA;
    public MathNode stateB;
    public MathNode pendingInput;
    public boolean multiline;
    /**
     * Marks an operator selection as spanning. Without it, findNeighbor returns labelNothing, and
     * isTypingContext and isCursorOnText fall back to the cursor path.
     */
    public boolean hasSpan;
    public MathNode pendingResult;
    public boolean resultReady;
    public MathNode pendingAction;
    public boolean hasPendingAction;
    public MathNode tmpElement;
    public int lineIndex;
    public MathNode insertionPoint;
    public boolean modal;
    public HistoryEntry history;
    public int baseX;
    public int baseY;
    public long lastTick;
    /**
     * Reset at the start of each non-frozen canAcceptInput call; only the result-mode answer path
     * through the tutor-score check sets it to true.
     */
    public boolean pendingAdjust = false;
    public MathNode overlay = null;
    public EditorView context = null;
    public String styleKey;
    public String formatKey;
    public String caption;
    public String placeholder;
    public int id;
    public String cursorStyle;
    public boolean confirmed = false;
    public int counter = 0;
    public boolean locked = false;
    public boolean pinned = false;
    public char mode = 'E';

    public MathNode leftTarget = null;

    public MathNode rightTarget = null;

    public MathNode upTarget = null;

    public MathNode downTarget = null;
    public int serial = 0;
    public EditorBlock parent;

    /**
     * Counts constructed blocks. Each block's serial is the count after its own construction, so
     * the first block gets 1.
     */
    private static int creationCounter = 0;

    /**
     * Starts at -1, so the first block named "document" gets id 0, the next gets 1, and so on;
     * blocks with any other name get id 0.
     */
    private static int documentCounter = -1;

    public static int instanceCount = 0;

    /**
     * The first block constructed with the element name "accueil". The null check means later
     * blocks with that name do not replace it.
     */
    public static EditorBlock homeInstance = null;

    private static boolean defaultEnabled = true;

    public EditorBlock(DocumentPanel panel, int w, int h, EditorView context, String tagName, String elementName) {
        page = panel;
        this.context = context;

        // elementName is dereferenced here, so it must not be null.
        if (homeInstance == null && elementName.equals("accueil")) {
            homeInstance = this;
        }
        creationCounter++;
        serial = creationCounter;
        rootElement = context.getRoot();
        titleFont = new Font(FontCache.currentFamily, Font.PLAIN, 24);
        symbolFont = new Font(StyleAttrs.mathFontName, Font.PLAIN, 24);
        // The drawable area is 20 pixels smaller in each direction than requested, e.g. 800 by 600
        // gives 780 by 580.
        width = w - 20;
        height = h - 20;
        this.tagName = tagName;
        this.elementName = elementName;
        rules = new ExerciseState();
        offsetX = -10;
        offsetY = -10;
        lineHeight = 65;
        current = null;
        previous = null;
        inputBuffer = "";
        inputActive = false;
        cursorText = "";
        lastCursor = null;
        nextCursor = null;
        hoverTarget = null;
        pendingChild = null;
        tempElement = null;
        styleKey = "";
        formatKey = "";
        placeholder = "";
        caption = "";
        if (!this.elementName.equals("document")) {
            id = 0;
        } else {
            documentCounter++;
            id = documentCounter;
        }
        savedPrimary = null;
        savedSecondary = null;
        savedNext = null;
        savedSelected = null;
        // In most cursor fields labelNothing marks "no path", but downCursor, cursorA, the state
        // fields and the pending fields start as null instead, so the two markers are not
        // interchangeable.
        defaultCursor = LabelKeys.labelNothing;
        leftCursor = LabelKeys.labelNothing;
        rightCursor = LabelKeys.labelNothing;
        upCursor = LabelKeys.labelNothing;
        downCursor = null;
        cursorA = null;
        fallback = LabelKeys.labelNothing;
        cursorB = LabelKeys.labelNothing;
        cursorD = LabelKeys.labelNothing;
        cursorE = LabelKeys.labelNothing;
        nextElement = LabelKeys.labelNothing;
        prevElement = LabelKeys.labelNothing;
        selectedElement = LabelKeys.labelNothing;
        ready = false;
        leftNeighbor = LabelKeys.labelNothing;
        rightNeighbor = LabelKeys.labelNothing;
        stateA = null;
        stateB = null;
        pendingInput = null;
        multiline = false;
        hasSpan = false;
        hitThreshold = -10000;
        pendingResult = null;
        resultReady = false;
        tmpElement = null;
        pendingAction = null;
        hasPendingAction = false;
        lineIndex = -1;
        insertionPoint = null;
        modal = false;
        history = null;
        lastTick = 0L;
        baseX = -1000;
        baseY = -1000;
        cursorStyle = "";
        value = "";
        hint = "";
        code = "";
        name = "";
        argument = "";
        bold = false;
        editable = false;
        styleName = "";
        title = "";
        visible = false;
        enabled = false;
        className = "";
        sortKey = "";
        minScale = 1;
        maxScale = 1;
        lastLoad = null;
        version = 1;
        // remaining starts equal to maxLength, i.e. 10000.
        maxLength = 10000;
        remaining = maxLength;
        wrapped = false;
        justified = false;
        createdAt = null;
        expiresAt = null;
        lastUpdate = new Date();
        savedNode = null;
        spacing = 2;
        index = -1;
        loaded = false;
        pendingSelection = null;
        active = false;
        modified = false;
        focusable = true;
        highlightColor = Color.blue;
        parent = null;
    }

    public MathNode createFrame() {
        return new Cell(width, lineHeight);
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Prefers the path derived from the selection and returns the cursor path when the selection
     * yields labelNothing.
     */
    public MathNode resolveTarget() {
        MathNode target = getSelectionParent();
        if (target != LabelKeys.labelNothing) return target;
        return fallback;
    }

    /**
     * Returns the subtree path only for expression selections; an operator selection or no
     * selection gives labelNothing.
     */
    public MathNode getParentOfSelected() {
        if (selectedElement == LabelKeys.labelNothing) return LabelKeys.labelNothing;
        if (Cell.car(selectedElement) == LabelKeys.labelExpression) return Cell.cdr(selectedElement);
        return LabelKeys.labelNothing;
    }

    /**
     * Like getParentOfSelected, but a spanning operator selection also yields a path: its rest
     * with the last two elements dropped. Example: (operator 1 2 3 before) gives (1 2).
     */
    public MathNode getSelectionParent() {
        MathNode selected = selectedElement;
        if (selected == LabelKeys.labelNothing) return LabelKeys.labelNothing;
        if (Cell.car(selected) == LabelKeys.labelExpression) return Cell.cdr(selected);

        if (!hasSpan) return LabelKeys.labelNothing;
        return Cell.dropLastN(Cell.cdr(selected), 2);
    }

    /**
     * Turns a spanning operator selection into a plain cursor beside the operator. On success the
     * neighbour becomes fallback and the selection is cleared. Nothing changes when the selection
     * ends in labelMinus or no neighbour is found. Any direction other than "droite" passes
     * forward as true.
     */
    public void moveByDirection(String direction) {
        if (selectedElement != LabelKeys.labelNothing && Cell.lastElement(selectedElement) == LabelKeys.labelMinus) return;
        MathNode neighbor = findNeighbor(!direction.equals("droite"));
        if (neighbor != LabelKeys.labelNothing) {
            fallback = neighbor;
            selectedElement = LabelKeys.labelNothing;
            hasSpan = false;
        }
    }

    /**
     * Builds a cursor path beside the operator of a spanning operator selection, and returns
     * labelNothing for any other selection. Prefix and postfix operators get the before or behind
     * slot, with or without sentinelF. Other operators use the selection's position number pos:
     * forward gives (base..., pos+1, before), backward gives (base..., pos, behind). Example: pos
     * 2 gives (base..., 3, before) or (base..., 2, behind).
     */
    public MathNode findNeighbor(boolean forward) {
        if (!(selectedElement instanceof Cell)) return LabelKeys.labelNothing;
        if (Cell.car(selectedElement) != LabelKeys.labelOperator) return LabelKeys.labelNothing;
        if (!hasSpan) return LabelKeys.labelNothing;

        int pos = CachedNumber.getSize(Cell.penultimateElement(selectedElement));

        // Length minus 3 keeps the elements between the head and the last two, e.g. (operator a b
        // 2 x) gives (a b). head is the node that path reaches in current.
        MathNode base = Cell.takeFirst(Cell.cdr(selectedElement), Cell.length(selectedElement) - 3);
        MathNode head = ExprOps.simplify(base, current).getLeft();

        MathNode result;
        if (MathNode.getAttributeNode(head, (Object) LabelKeys.labelPosition2D) == LabelKeys.labelPrefix2D) {
            if (forward) {
                result = Cell.appendPair(base, CachedNumber.sentinelF, LabelKeys.labelBefore);
            } else {
                result = Cell.append2(base, LabelKeys.labelBefore);
            }
        } else if (MathNode.getAttributeNode(head, (Object) LabelKeys.labelPosition2D) == LabelKeys.labelPostfix2D) {

            if (forward) {
                result = Cell.append2(base, LabelKeys.labelBehind);
            } else {
                result = Cell.appendPair(base, CachedNumber.sentinelF, LabelKeys.labelBehind);
            }
        } else {
            if (forward) {
                result = Cell.appendPair(base, CachedNumber.intern(pos + 1), LabelKeys.labelBefore);
            } else {
                result = Cell.appendPair(base, CachedNumber.intern(pos), LabelKeys.labelBehind);
            }
        }
        return result;
    }

    /**
     * The result of prepareDisplay replaces current. savedPrimary and savedSecondary follow it
     * when they were the same object, so the identity test in isReadyToSave does not read a layout
     * refresh as an edit.
     */
    public void paint(Graphics graphics) {
        if (current instanceof LayoutBlock) {
            boolean wasPrimary = current == savedPrimary;
            boolean wasSecondary = current == savedSecondary;
            current = LayoutBlock.prepareDisplay(current, width, lineHeight);
            if (wasPrimary) savedPrimary = current;
            if (wasSecondary) savedSecondary = current;
        }
        // Drawing starts at the negated scroll offsets, which is 10,10 with the starting offsets.
        ExpressionRenderer.draw(graphics, current, -offsetX, -offsetY, lineHeight, width, height);
    }

    /**
     * Scales a coordinate relative to lineHeight; computeCursor applies it only to nodes that are
     * not LayoutBlocks.
     */
    public int scaleCoordinate(int coordinate) {
        return StyleCodes.scaleBy(lineHeight, coordinate);
    }

    /**
     * Reads the first value of the cell last saved by computeCursor; measureEnd reads the second
     * value the same way.
     */
    public int measureStart() {
        return Cell.getSize(Cell.car(currentStyle));
    }

    public int measureEnd() {
        return Cell.getSize(Cell.second(currentStyle));
    }

    /**
     * Recomputes output for the cursor. With no selection or an operator selection, the fallback
     * path and the inline flag saved by computeCursor are used. An expression selection uses its
     * own path, and flags math only when the selected node is a MathUtils without the pseudo-math
     * attribute. output is replaced before the empty-target check, so labelNothing leaves it
     * empty.
     */
    public void rebuildCursorOutput() {
        MathNode root = current;
        MathNode selected = selectedElement;
        int count = 0;

        MathNode target;
        boolean flag;
        if (selected == LabelKeys.labelNothing || Cell.car(selected) == LabelKeys.labelOperator) {

            target = fallback;
            flag = inline;
        } else {
            target = Cell.cdr(selected);
            MathNode owner = ExprOps.simplify(target, root);
            flag = owner instanceof MathUtils && MathNode.getAttributeNode(owner.getLeft(), (Object) LabelKeys.labelPseudoMath) == null;
        }
        output = new PropertyList();
        if (target == LabelKeys.labelNothing) return;
        MathNode.setAttribute(output, StringUtils.getFlagValue(flag), LabelKeys.labelMath);
        // Any exception ends the update silently, leaving output with whatever attributes were
        // already set.
        try {
            // When positionAfter finds a prefix, paragraph style comes from the node at that
            // prefix and tail holds the rest of the target past it. Otherwise the whole target is
            // used and tail is null.
            MathNode before = ExprOps.positionAfter(root, target);

            MathNode simplified;
            MathNode tail;
            if (before != LabelKeys.labelNothing) {
                simplified = ExprOps.simplify(before, root);
                tail = Cell.nthCell(target, Cell.length(before));
            } else {
                simplified = ExprOps.simplify(target, root);
                tail = null;
            }
            applyParagraphStyle(simplified);
            // A tail ending in a Symbol is passed to CursorMovement.updateMove with labelBottom
            // before the letter styles are read.
            if (Cell.lastElement(tail) instanceof Symbol) {
                CursorMovement.updateMove(simplified, tail, LabelKeys.labelBottom);
            }
            applyCursorStyle(simplified, tail);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads bold and italic across the letters at the cursor. A word or blank uses its parent's
     * list of letters, and a single letter is wrapped in a one-element list. Any other node
     * returns early and leaves the text attributes unset.
     */
    private void applyCursorStyle(MathNode node, MathNode tail) {
        MathNode simplified = ExprOps.simplify(tail, node);
        Object marker = null;

        MathNode cursor;
        if (simplified.getLeft() == LabelKeys.labelWord || simplified.getLeft() == LabelKeys.labelBlank) {
            cursor = simplified.getParent();
        } else {
            if (simplified.getLeft() != LabelKeys.labelLetter) return;
            cursor = new Cell(simplified);
        }

        // 2 marks a mix of styled and unstyled letters
        int boldState = -1;
        int italicState = -1;
        for (; cursor != null; cursor = Cell.cdr(cursor)) {
            // The style index packs bold in its low bit and italic in g / 2: g = 3 gives bold 1
            // and italic 1, and g = 2 gives bold 0 and italic 1.
            int g = StyleCodes.getStyleIndex(Cell.car(cursor).getText());

            int bit = g % 2;
            if (boldState == -1) boldState = bit;
            else if (boldState != bit) boldState = 2;

            int italicBit = g / 2;
            if (italicState == -1) italicState = italicBit;
            else if (italicState != italicBit) italicState = 2;
        }
        // Bold and italic read true only when every letter has 1; a mix (state 2) or all-plain
        // letters read false.
        MathNode.setAttribute(output, LabelKeys.labelTrue, LabelKeys.labelText);
        MathNode.setAttribute(output, StringUtils.getFlagValue(boldState == 1), Symbol.ofEscaped("gras"));
        MathNode.setAttribute(output, StringUtils.getFlagValue(italicState == 1), Symbol.ofEscaped("italique"));
    }

    /**
     * Only LayoutBlock nodes carry paragraph styles. Each paragraph returned by
     * pruneShadowedMatches contributes the format and align entries of its style suffix, and
     * "melange" records that two paragraphs disagree. A missing align counts as left. Example: one
     * paragraph with format x and one with an empty format merge to "melange".
     */
    private void applyParagraphStyle(MathNode node) {
        if (node instanceof LayoutBlock) {

            MathNode first = LayoutBlock.pruneShadowedMatches(node);

            String format = null;
            String align = null;
            for (; first != null; first = Cell.cdr(first)) {
                String codes = StyleCodes.getSuffix(Cell.car(first).getText());

                String formatValue = StringUtils.getAttributeValueWithSep(codes, ';', "format", ':');
                if (format == null) {
                    format = formatValue;
                } else if (!format.equals(formatValue)) {
                    format = "melange";
                }

                String alignValue = StringUtils.getAttributeValueWithSep(codes, ';', "align", ':');
                if (alignValue.equals("")) {
                    alignValue = "left";
                }
                if (align == null) {
                    align = alignValue;
                } else if (!align.equals(alignValue)) {
                    align = "melange";
                }
            }

            // No paragraphs or a mixed format give a null style, an empty format reads as
            // "normal", and any other format is reported by its own name.
            MathNode styleNode;
            if (format == null || format.equals("melange")) {
                styleNode = null;
            } else if (format.equals("")) {
                styleNode = Symbol.ofEscaped("normal");
            } else {
                styleNode = Symbol.ofEscaped(format);
            }
            MathNode.setAttribute(output, styleNode, Symbol.ofEscaped("styleParagraphe"));
            // When alignments are mixed, both the left flag and the centre flag are false.
            MathNode.setAttribute(output, StringUtils.getFlagValue(align.equals("left")), LabelKeys.labelLeft);
            MathNode.setAttribute(output, StringUtils.getFlagValue(align.equals("center")), Symbol.ofEscaped("centre"));
        }
    }

    /**
     * Entry point that converts a path into cursor geometry. Any failure during the walk is logged
     * and returns labelNothing, and when save is true it also clears fallback.
     */
    public MathNode computeCursor(boolean save, MathNode node, MathNode target, int px, int py) {
        if (target == LabelKeys.labelNothing) return LabelKeys.labelNothing;
        try {
            return computeCursor(save, node, target, px, py, null);
        } catch (Exception ex) {
            Log.logError("erreur calculeCurseur");
            if (save) fallback = LabelKeys.labelNothing;
            return LabelKeys.labelNothing;
        }
    }

    /**
     * Walks target one step at a time through node. Each non-final step is a child number into
     * node's subscript list, whose entry holds dx, dy and the child, and the offsets add up in px
     * and py. A final step of before, inside or behind ends the walk and builds the cursor cell at
     * the accumulated position.
     */
    public MathNode computeCursor(boolean save, MathNode node, MathNode target, int px, int py, MathNode clip) {
        // LayoutBlock nodes skip the lineHeight scaling that is applied to the sizes and offsets
        // of other nodes.
        int scaleFlag = node instanceof LayoutBlock ? 0 : 1;
        MathNode kind = Cell.car(target);
        if (kind == LabelKeys.labelBefore || kind == LabelKeys.labelInside || kind == LabelKeys.labelBehind) {
            int hasPseudo = MathNode.getAttributeNode(node.getLeft(), (Object) LabelKeys.labelPseudoMath) != null ? 1 : 0;

            boolean leaf = node instanceof MathUtils && hasPseudo == 0;

            if (leaf && clip == null) {
                clip = new Cell(px, py, node.getValueAt(lineHeight), node.getStyle(lineHeight), node.getOffset(lineHeight));
            }
            // The node's getValueAt(lineHeight) is added in full for behind and halved for inside:
            // a value of 40 gives px+40 or px+20, and before adds nothing.
            if (kind == LabelKeys.labelBehind) {
                px += node.getValueAt(lineHeight);
            } else if (kind == LabelKeys.labelInside) {
                px += node.getValueAt(lineHeight) / 2;
            }
            // Math leaves and pseudo-math nodes move 6 units from the first size to the second, so
            // 18 and 6 become 12 and 12 before priority and lineHeight scaling.
            int pad = leaf || hasPseudo != 0 ? 6 : 0;
            int sizeA = StyleCodes.scaleBy(node.getPriority(), 18 - pad);
            int sizeB = StyleCodes.scaleBy(node.getPriority(), 6 + pad);
            int sizeC = StyleCodes.scaleBy(node.getPriority(), 2);
            if (scaleFlag != 0) {
                sizeA = scaleCoordinate(sizeA);
                sizeB = scaleCoordinate(sizeB);
                sizeC = scaleCoordinate(sizeC);
            }
            Cell cell = new Cell(px, py, sizeA, sizeB, sizeC);
            // Only a saving call updates inline, clipArea and currentStyle; otherwise the cell is
            // just returned.
            if (save) {
                inline = leaf;
                this.clipArea = clip;
                currentStyle = cell;
                dirtyStyle = false;
            }
            return cell;
        }

        // descend into the child named by the path step, accumulating its offset
        MathNode group = MathNode.getAttributeNode(node.getLeft(), (Object) LabelKeys.labelGroup);
        // clip is cleared under non-math nodes, multiplicative operators and mtext. While it is
        // empty, it is set at the first math node reached, except for matrix-row groups.
        if (!(node instanceof MathUtils) || FormulaParser.isMultiplicativeOperator(node) || node.getLeft() == LabelKeys.labelMText) {
            clip = null;
        } else if (clip == null && group != LabelKeys.labelMatrixLi) {
            clip = new Cell(px, py, node.getValueAt(lineHeight), node.getStyle(lineHeight), node.getOffset(lineHeight));
        }
        // Example: a step whose entry is (5 -3 child) adds 5 to px and -3 to py, scaled unless
        // node is a LayoutBlock, and the walk continues in child with the remaining steps.
        int size = MathNode.getSize(kind);
        MathNode sub = Cell.nth(node.getSubscript(), size);
        int dx = Cell.carInt(sub);
        int dy = Cell.secondInt(sub);
        if (scaleFlag != 0) {
            dx = scaleCoordinate(dx);
            dy = scaleCoordinate(dy);
        }
        return computeCursor(save, Cell.third(sub), Cell.cdr(target), px + dx, py + dy, clip);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public MathNode getSelectedElement() {
        return selectedElement;
    }

    public MathNode getFallback() {
        return fallback;
    }

    public String getElementName() {
        return elementName;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getArgument() {
        return argument;
    }

    public MathNode getLastCursor() {
        return lastCursor;
    }

    public void setLastCursor(MathNode cursor) {
        lastCursor = cursor;
    }

    public MathNode getNextCursor() {
        return nextCursor;
    }

    public void setFallback(MathNode fallback) {
        this.fallback = fallback;
    }

    /**
     * Stores the typing check as labelTrue or labelFalse in overlay and returns it as a boolean.
     * With enable false it returns false and leaves overlay untouched.
     */
    public boolean resolveOverlay(boolean enable) {
        if (!enable) return false;
        if (isTypingContext()) {
            overlay = LabelKeys.labelTrue;
        } else {
            overlay = LabelKeys.labelFalse;
        }
        if (overlay == LabelKeys.labelTrue) return true;
        return false;
    }

    /**
     * True when the cursor lies on an editable array-choice line. The path is fallback, unless
     * there is an expression selection or a spanning operator selection, whose rest is used
     * instead.
     */
    public boolean isCursorOnText() {
        MathNode selected = selectedElement;
        MathNode node;
        if (selected == LabelKeys.labelNothing || Cell.car(selected) == LabelKeys.labelOperator && !hasSpan) {
            node = fallback;
        } else {
            node = Cell.cdr(selected);
        }
        return isWithin(current, node);
    }

    /**
     * Makes the same choice of path as isCursorOnText, but passes selection paths whole so that
     * canAcceptInput can strip them according to their head.
     */
    private boolean isTypingContext() {
        MathNode selected = selectedElement;
        if (selected == LabelKeys.labelNothing || Cell.car(selected) == LabelKeys.labelOperator && !hasSpan) {
            selected = fallback;
        }
        return canAcceptInput(current, selected);
    }

    public boolean isWithin(MathNode node, MathNode target) {
        MathNode found = ExprOps.locate(node, target, LabelKeys.labelArrayChoice);
        if (found == LabelKeys.labelNothing) return false;
        MathNode lines = StyleAttrs.getEditableLines(ExprOps.simplify(found, node));
        MathNode tail = Cell.nthCell(target, Cell.length(found));
        int first = Cell.intAtOr(tail, 0, -1);
        int second = Cell.intAtOr(tail, 1, -1);
        if (!(first < 0 || second != 1) && Cell.memberInt(first, lines) != null) return true;
        return false;
    }

    /**
     * Runs its checks in a fixed order, and the first one that answers decides; a path that passes
     * them all is accepted.
     */
    public boolean canAcceptInput(MathNode node, MathNode target) {
        // An expression selection is reduced to its path, and an operator selection loses its head
        // and its last two elements, so every later check sees a plain path.
        if (target instanceof Cell) {
            MathNode head = Cell.car(target);
            if (head == LabelKeys.labelExpression) {
                target = Cell.cdr(target);
            } else if (head == LabelKeys.labelOperator) {
                MathNode inner = Cell.cdr(target);
                target = Cell.takeFirst(inner, Cell.length(inner) - 2);
            }
        }

        // A locked or pinned block allows input only on editable array-choice lines, and returns
        // before pendingAdjust is reset.
        if (isFrozen()) {
            return isWithin(node, target);
        }

        pendingAdjust = false;

        // Info tags never accept input. Editable array-choice lines always do, before the exercise
        // rules are consulted.
        if (tagName.equals("info")) return false;

        if (isWithin(node, target)) return true;

        if (!rules.isFieldOneSet()) return false;

        // In the input zone, only paths that continue with a number right after a framed table
        // accept input.
        if (elementName.equals("zonedesaisie")) {
            MathNode found = ExprOps.locate(node, target, Symbol.of("tableauCadre"));
            if (found == LabelKeys.labelNothing) return false;
            return Cell.car(Cell.nthCell(target, Cell.length(found))) instanceof CachedNumber;
        }

        // Meta and translation blocks need an array followed by a numeric step other than
        // sentinelF. The second step must then be 2 for meta blocks, or 6 for translation blocks
        // while Translator.counter is 1.
        if (elementName.startsWith("meta-") || elementName.equals("traduction")) {
            MathNode found = ExprOps.locate(node, target, LabelKeys.labelArray);
            if (found == LabelKeys.labelNothing) return false;
            MathNode cell = Cell.nthCell(target, Cell.length(found));
            MathNode head = Cell.car(cell);
            if (!(head instanceof CachedNumber) || head == CachedNumber.sentinelF) return false;
            int kind = Cell.secondInt(cell);
            if (elementName.startsWith("meta-")) {
                if (kind == 2) return true;
                return false;
            }
            if (Translator.counter == 1 && kind == 6) return true;
            return false;
        }

        // In result mode only answer locations qualify, and only while the result is shown. A step
        // equal to the noArgAnnotation value passes at once. Otherwise an answer node passes when
        // the remaining steps pass Cell.isPrefixOf against its cheminScoreTuteur path, and this
        // case also sets pendingAdjust.
        if (rules.resultMode) {
            if (rules.resultShown && ExprOps.hasLocationPrecise(node, target, LabelKeys.labelAnswer, LabelKeys.labelAll)) {
                MathNode found = ExprOps.locateWith(node, target, LabelKeys.labelAnswer, LabelKeys.labelAll);
                int pos = Cell.length(found);
                MathNode inner = ExprOps.simplify(found, node);
                int attr = MathNode.getAttributeInt(inner.getLeft(), "noArgAnnotation");
                if (Cell.intAt(target, pos) == attr) return true;
                if (inner.getLeft() != LabelKeys.labelAnswer) return false;
                MathNode path = MathNode.getAttributeNode(inner.getLeft(), "cheminScoreTuteur");
                if (!Cell.isPrefixOf(Cell.nthCell(target, pos), path)) return false;
                pendingAdjust = true;
                return true;
            }
            return false;
        }

        // In question or test mode the path must lie inside an answer and outside any choice.
        // Inside the identity-multi answer pattern, the answer accepts only when its second value
        // is 0; other answers go on to the checks below.
        if (rules.isQuestionOrTestMode()) {
            if (!ExprOps.hasLocationNoRetry(node, target, LabelKeys.labelAnswer, LabelKeys.labelAll)) return false;

            if (ExprOps.hasLocation(node, target, LabelKeys.labelChoice)) return false;
            Cell pattern = new Cell(LabelKeys.labelAnswer, LabelKeys.labelAnswerIdentity, LabelKeys.labelAnswerMulti);
            if (ExprOps.hasLocation(node, target, pattern)) {
                if (Cell.secondInt(ExprOps.simplify(ExprOps.locate(node, target, pattern), node).getRight()) == 0) {
                    return true;
                }
                return false;
            }
        }

        // With writing enabled, a choice location is decided by the steps after it. Fewer than 2
        // steps pass, and 2 to 4 steps fail. Steps starting 0 0 need at least 7 steps and a
        // non-zero fourth step, steps starting 1 0 2 pass, and anything else fails. Example: (0 0
        // a 5 b c d) passes.
        if (rules.writeEnabled && ExprOps.hasLocation(node, target, LabelKeys.labelChoice)) {
            MathNode cell = Cell.nthCell(target, Cell.length(ExprOps.locate(node, target, LabelKeys.labelChoice)));
            int count = Cell.length(cell);
            if (count < 2) return true;
            if (count < 5) return false;
            int first = Cell.carInt(cell);
            int second = Cell.secondInt(cell);
            int third = Cell.thirdInt(cell);
            if (first == 0 && second == 0) {
                if (count < 7) return false;
                if (Cell.intAt(cell, 3) == 0) return false;
                return true;
            }
            if (first == 1 && second == 0 && third == 2) return true;
            return false;
        }

        // A table-command path must continue with two numbers. The first must not be the table's
        // child count minus one (with 4 children, 3 is refused), and the second must not be
        // sentinelF. A path that passes goes on to the later checks.
        if (ExprOps.hasLocation(node, target, LabelKeys.labelTableCommand)) {
            MathNode found = ExprOps.locate(node, target, LabelKeys.labelTableCommand);
            int pos = Cell.length(found);
            MathNode inner = ExprOps.simplify(found, node);
            MathNode cell = Cell.nth(target, pos);
            if (!(cell instanceof CachedNumber)) return false;
            if (CachedNumber.getSize(cell) == FormulaParser.getChildCount(inner) - 1) return false;
            MathNode next = Cell.nth(target, pos + 1);
            if (!(next instanceof CachedNumber) || next == CachedNumber.sentinelF) return false;
        }

        // Calculation tables accept input only in writer, chat, forum or val apps, and never
        // inside fragments. A non-numeric first step is accepted except in val apps. Otherwise,
        // unless either step is sentinelF, the header lists limit the allowed steps, and labelAll
        // lifts a limit. In a val app, any path outside such a table is refused.
        if (ExprOps.hasLocation(node, target, LabelKeys.labelTableCalc)) {
            if (!isTableElement() && !isRootEditable() && !isBlockElement() && !isListElement()) return false;
            MathNode found = ExprOps.locate(node, target, LabelKeys.labelTableCalc);
            MathNode inner = ExprOps.simplify(found, node);
            if (StyleAttrs.isFragment(inner)) return false;
            int pos = Cell.length(found);
            MathNode cell = Cell.nth(target, pos);
            if (CachedNumber.valueOr(cell, -1) == -1) return !isTableElement();
            MathNode next = Cell.nth(target, pos + 1);
            if (cell != CachedNumber.sentinelF && next != CachedNumber.sentinelF) {
                MathNode header = TableButtons.buildTableHeader(inner);
                MathNode headCell = Cell.car(header);
                MathNode headNext = Cell.second(header);
                if (headCell != LabelKeys.labelAll && Cell.memberCell(cell, headCell) == null) return false;
                if (headNext != LabelKeys.labelAll && Cell.memberCell(next, headNext) == null) return false;
            }
        } else if (isTableElement()) {
            return false;
        }
        // Inside button tables, a path gets through only when its first step is positive and its
        // second is zero: (2 0) passes, while (0 0) and (2 1) do not.
        if (ExprOps.hasLocation(node, target, LabelKeys.labelTableButtons)) {
            int pos = Cell.length(ExprOps.locate(node, target, LabelKeys.labelTableButtons));
            int first = Cell.intAtOr(target, pos, -1);
            int second = Cell.intAtOr(target, pos + 1, -1);
            if (first < 0 || second < 0) return false;
            if (first == 0) return false;
            if (second != 0) return false;
        }
        // Image addresses are never editable; every other path that reaches this point is
        // accepted.
        if (ExprOps.hasLocation(node, target, LabelKeys.labelImageAddress)) return false;

        return true;
    }

    /**
     * Asks for a password of letters and digits, or an empty one, and stores an accepted answer
     * through setResultText. Cancelling a dialog returns false. A rejected answer brings a warning
     * dialog, and the loop ends once attempts reaches four.
     */
    public boolean promptPassword() {
        int attempts = 0;

        String input = JOptionPane.showInputDialog(null, Translator.translateText(rootElement, "saisie_passe_ou_vide"), AppConfig.describeSession(rootElement), JOptionPane.QUESTION_MESSAGE);
        while (attempts < 4 && input != null) {
            if (isAlphanumeric(input)) {
                rules.setResultText(input);
                return true;
            }
            input = JOptionPane.showInputDialog(null, Translator.translateText(rootElement, "passe_lettre_chiffre"), AppConfig.describeSession(rootElement), JOptionPane.WARNING_MESSAGE);
            attempts++;
        }
        return false;
    }

    public MathNode getRootElement() {
        return rootElement;
    }

    public ExerciseState getRules() {
        return rules;
    }

    // Empty input is accepted; otherwise every character must be a letter or digit.
    private static boolean isAlphanumeric(String s) {
        int pos = 0;
        boolean valid = true;
        if (s.equals("")) return true;
        // The loop stops at the first character that is not a letter or digit, leaving valid
        // false.
        for (; pos < s.length() && valid; pos++) {
            valid = Character.isLetterOrDigit(s.charAt(pos));
        }
        if (pos == s.length() && valid) return true;
        return false;
    }

    /**
     * Applies a format name to cursorStyle and does nothing when there is no cursor. A Cell.copy
     * of fallback is moved to its bottom position, and the node it reaches is read by
     * readFormatOverride. The three positions returned then rewrite the style code.
     */
    public void applyFormatTo(String format) {
        if (fallback == LabelKeys.labelNothing) return;
        MathNode node = Cell.copy(fallback);
        CursorMovement.updateMove(current, node, LabelKeys.labelBottom);
        int[] positions = StyleCodes.readFormatOverride(format, ExprOps.simplify(node, current));
        cursorStyle = StyleCodes.rewriteCode(cursorStyle, positions[0], positions[1], positions[2]);
    }

    /**
     * Sets cursorStyle from the first leaf at the cursor: the expression-selection path, or
     * fallback moved to its bottom position. An operator selection or no cursor empties it.
     * Variable leaves get their code rewritten with (-1, 0, -1), and a failure is logged and keeps
     * the previous style.
     */
    public void refreshStyleCursor() {
        try {
            MathNode node = LabelKeys.labelNothing;
            if (selectedElement != LabelKeys.labelNothing) {
                node = getParentOfSelected();
            } else if (fallback != LabelKeys.labelNothing) {
                node = Cell.copy(fallback);
                CursorMovement.updateMove(current, node, LabelKeys.labelBottom);
            }
            if (node == LabelKeys.labelNothing) {
                cursorStyle = "";
                return;
            }
            MathNode leaf = FormulaParser.firstLeaf(ExprOps.simplify(node, current));
            cursorStyle = leaf.getText();
            if (leaf.getLeft() == LabelKeys.labelVar) {
                cursorStyle = StyleCodes.rewriteCode(cursorStyle, -1, 0, -1);
            }
        } catch (Exception ex) {
            Log.logError("majStyleCurseur");
        }
    }

    public void clearCursors() {
        FormulaParser.propagateConstant(current, fallback);
        FormulaParser.propagateConstant(current, selectedElement);
        FormulaParser.propagateConstant(current, tempSelection);
    }

    public String getCursorStyle() {
        return cursorStyle;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Text typed while input is active; setInputActive empties it both when input is turned on and
     * when it is turned off.
     */
    private String inputBuffer;
    private boolean inputActive;
    private String cursorText;

    public boolean isInputActive() {
        return inputActive;
    }

    public void setInputActive(boolean active) {
        inputBuffer = "";
        inputActive = active;
    }

    public String getInputBuffer() {
        return inputBuffer;
    }

    public void appendInput(char c) {
        String buffer = inputBuffer;
        inputBuffer = new StringBuilder(String.valueOf(buffer)).append(c).toString();
    }

    /**
     * Deleting from an empty buffer does nothing.
     */
    public void deleteInputChar() {
        if (inputBuffer.length() > 0) {
            inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
        }
    }

    public String getCursorText() {
        return cursorText;
    }

    public void setCursorText(String text) {
        cursorText = text;
    }

    /**
     * kind 1 resets the result state and, when clear is true, the selection. kind 2 resets the
     * temporary selection and the insertion point's drop mark when clear is true, and always
     * flushes and drops any pending action. Other kinds do nothing.
     */
    public void resetState(int kind, boolean clear) {
        if (kind == 1) {
            if (clear) selectedElement = LabelKeys.labelNothing;
            pendingResult = null;
            resultReady = false;
        } else if (kind == 2) {
            if (clear) {
                tempSelection = LabelKeys.labelNothing;
                MathNode head = Cell.headOfHead(insertionPoint);
                if (head != null) {
                    MathNode.setAttribute(head, null, LabelKeys.labelSelectionDrop);
                }
            }
            flushPendingAction();
            pendingAction = null;
        }
    }

    /**
     * Hands the pending action to the view once; clearing hasPendingAction makes a second call do
     * nothing.
     */
    public void flushPendingAction() {
        if (hasPendingAction) {
            context.replaceNode(pendingAction);
            hasPendingAction = false;
        }
    }

    /**
     * Odd steps snapshot current, fallback and the selection and clear modified; steps above 1
     * keep current as savedSecondary. Example: step 1 saves only the primary set, step 2 only
     * savedSecondary, and step 3 both.
     */
    public void saveState(int step) {
        if (step % 2 == 1) {
            savedPrimary = current;
            savedNext = fallback;
            savedSelected = selectedElement;
            modified = false;
        }
        if (step > 1) {
            savedSecondary = current;
        }
    }

    public void updateTimestamp() {
        lastUpdate = new Date();
    }

    public MathNode getHoverTarget() {
        return hoverTarget;
    }

    public void setHoverTarget(MathNode node) {
        hoverTarget = node;
    }

    /**
     * Checks the context's root directly, while the other app checks below use rootElement, which
     * the constructor took from the same call.
     */
    public boolean isRootEditable() {
        return AppConfig.isWriterApp(context.getRoot());
    }

    public boolean isBlockElement() {
        return AppConfig.isChatApp(rootElement);
    }

    public boolean isInlineElement() {
        return AppConfig.isDrillApp(rootElement);
    }

    public boolean isListElement() {
        return AppConfig.isForumApp(rootElement);
    }

    public boolean isTableElement() {
        return AppConfig.isValApp(rootElement);
    }

    public boolean isImageElement() {
        return AppConfig.isTestApp(rootElement);
    }

    /**
     * Every condition must hold: a secondary login, rule field five, writing enabled, non-empty
     * code, name and value, and a hint that AppConfig accepts as a binary document.
     */
    public boolean isFormComplete() {
        if (!AppConfig.hasSecondaryLogin() || !rules.isFieldFiveSet() || !rules.writeEnabled || code.isEmpty() || name.isEmpty() || value.isEmpty() || !AppConfig.isBinaryDocument(hint)) {
            return false;
        }
        return true;
    }

    /**
     * Ready only at level 0, with a complete form, and when current is not the very object last
     * kept as savedSecondary.
     */
    public boolean isReadyToSave() {
        if (level != 0 || !isFormComplete() || current == savedSecondary) {
            return false;
        }
        return true;
    }

    /**
     * True only for writer-app blocks named "document" that have writing enabled, are not frozen,
     * and for which AppConfig.hasInstanceDme is false.
     */
    public boolean isDocumentEditable() {
        if (!isRootEditable() || !elementName.equals("document") || !rules.writeEnabled || isFrozen() || AppConfig.hasInstanceDme(rootElement)) {
            return false;
        }
        return true;
    }

    public static EditorBlock getHomeInstance() {
        return homeInstance;
    }

    public boolean isFrozen() {
        if (locked || pinned) return true;
        return false;
    }

    /**
     * autoSaveMode 1 forces saving and -1 forbids it; any other value, including the default 0,
     * follows AppConfig.isUserPublic.
     */
    public boolean shouldAutoSave() {
        if (autoSaveMode == 1) return true;
        if (autoSaveMode == -1) return false;
        return AppConfig.isUserPublic();
    }

    // Fields read by callers.
    public MathNode markers;
    public boolean reportsEnabled;
    public int liveCount;
    public String liveDirectory = "";
    public String liveFile = "";
    public String liveQuery = "";
    public String serverFolder = "";
    public int renderOptions;
    public String webPath = "";
    public boolean afficheErreurs;
    public int modeOuverture;
    public MathNode anchorNode;
    public int anchorX;
    public int anchorY;
    public boolean cancelled;
    public String chatArg = "";
    public String chatCode = "";
    public MathNode choixEnAttente = LabelKeys.labelNothing;
    public MathNode currentMode;
    public MathNode defaultMode;
    public boolean modeFlag;
    public MathNode cursorPath;
    public MathNode derniereInsertion;
    public MathNode documentOriginal;
    public boolean etapeEnCours;
    public MathNode expressionCourante;
    public String fileName = "";
    public boolean highlightMode;
    public MathNode languages;
    public boolean loading;
    public boolean modeEtendu;
    public boolean tableauInfoPasAJour;
    public boolean tableauStepPresent;
    public int numGeneration;
    public MathNode props;
    public MathNode regleAppliquee;
    public int status;

    /**
     * Same instance as getHomeInstance, and null until an "accueil" block is built.
     */
    public static EditorBlock defaultBlock() {
        return homeInstance;
    }

    public boolean estModal() {
        return modal;
    }

    /**
     * Returns lastCursor, the same field that getLastCursor returns.
     */
    public MathNode getMetadata() {
        return lastCursor;
    }

    public boolean isReadOnly() {
        return CalcResolver.isActive(this, LabelKeys.labelReadOnly);
    }

    /**
     * Only blocks named "document" report true.
     */
    public boolean isReusable() {
        return elementName.equals("document");
    }
}
