package app.editor.actions;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LatexConverter;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Matrix;
import app.layout.PaletteBuilder;
import app.layout.Symbol;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.Log;
import app.text.StringUtils;

import java.awt.GraphicsEnvironment;

/**
 * Static insert edits on MathNode trees, the counterpart of DeleteOperations. Most insert methods
 * return null when the key has no effect. Results are (tree, cursor) pairs, or lists of candidate
 * entries of the form (tree, cursor, labelNothing, label or preview, rank).
 */
public final class MathInserter {
    /**
     * Characters that, typed in a formula, join an operand with an operator instead of being an
     * operand themselves. operatorLabels holds the operator of each character at the same index.
     */
    protected static String operatorChars = "+-*/^_=<>";
    /**
     * Rows and columns of a table inserted from the menu.
     */
    protected static int tableSize = 2;

    public static MathNode insertText(EditorBlock parent, MathNode letter, MathNode selStart,
                                      MathNode selEnd, String command, boolean before,
                                      boolean after, boolean wholeBlock, boolean again,
                                      int depth) {
        if (parent.isInputActive() && command.length() == 1) {
            parent.appendInput(command.charAt(0));
        }
        // With a selection end, an operator or template goes around the selection when it lies in
        // a formula; anything else replaces it, so the selection is deleted first and the insert
        // goes to the cursor left behind.
        if (selEnd != LabelKeys.labelNothing) {
            MathNode type = Cell.car(selEnd);
            if (type == LabelKeys.labelOperator) {
                return null;
            }
            if (type == LabelKeys.labelExpression) {
                selEnd = Cell.cdr(selEnd);
            }
            if (isModeSwitch(command)) {
                return switchMode(parent, letter, selStart, command);
            }
            // A paragraph tool acts at the cursor and leaves the selection as it is.
            if (isParagraphTool(command)) {
                return insertText(parent, letter, selStart, LabelKeys.labelNothing, command, before, after,
                    wholeBlock, again, depth);
            }
            MathNode template = templateFor(command, letter.getText());
            if (template != null && ExprOps.chainRest(selEnd, letter) instanceof MathUtils) {
                return TreeCursorEdit.insertAtSelection(letter, selEnd, template, null,
                    template.getLeft(), true);
            }
            // The selection is deleted only once; a second pass has no selection end.
            if (depth > 0) {
                return null;
            }
            MathNode res = DeleteOperations.deleteAtPosition(parent, letter, selEnd, true);
            if (res == null) {
                return null;
            }
            MathNode pair = Cell.car(res);
            // deleteAtPosition returns either a list of results or a single one; the first is used.
            if (!(pair instanceof Cell)) {
                pair = res;
            }
            MathNode tree = Cell.car(pair);
            MathNode cursor = Cell.second(pair);
            CursorMovement.adjustPosition(tree, cursor);
            return insertText(parent, tree, cursor, LabelKeys.labelNothing, command, before, after,
                wholeBlock, again, depth + 1);
        }
        if (selStart == LabelKeys.labelNothing) {
            return null;
        }
        CursorMovement.adjustPosition(letter, selStart);

        if (isModeSwitch(command)) {
            return switchMode(parent, letter, selStart, command);
        }
        // Row and column commands: "\n" adds a row before (A) or after (C) or duplicates it (S),
        // and " " adds a column on the left (A) or the right (C).
        if ((command.equals("\n") && (before || after || again) || command.equals(" ") && (before || after))
            && ExprOps.positionAround(letter, selStart) != LabelKeys.labelNothing) {
            return insertRowOrColumn(letter, selStart, command.equals("\n"), before, again);
        }
        if (isToolCommand(command)) {
            return insertTool(parent, letter, selStart, command);
        }
        // A text field takes characters only.
        if (ExprOps.hasLocation(letter, selStart, LabelKeys.labelText)) {
            if (command.equals("\n") || command.length() == 0) {
                return null;
            }
            MathNode textPath = ExprOps.locate(letter, selStart, LabelKeys.labelText);
            MathNode textNode = ExprOps.simplify(textPath, letter);
            MathNode subPath = Cell.nthCell(selStart, Cell.length(textPath));
            MathNode pair = insertAtEdge(textNode, subPath, command);
            if (pair == null) {
                return null;
            }
            return new Cell(TreeCursorEdit.replaceBasic(letter, textPath, Cell.car(pair)),
                Cell.concatCopies(textPath, Cell.second(pair)));
        }
        MathNode position = ExprOps.positionFromLeft(letter, selStart);
        if (position == LabelKeys.labelNothing) {
            return null;
        }
        // The position's length is the number of levels insertRecursive descends before editing.
        return insertRecursive(parent, Cell.length(position), letter, selStart, command, again);
    }

    /**
     * Inserts text at a cursor for the paste code, with the arguments of insertText.
     */
    public static MathNode addTextAt(EditorBlock parent, MathNode letter, MathNode selStart,
                                     MathNode selEnd, String command, boolean before,
                                     boolean after, boolean wholeBlock, boolean again,
                                     int depth) {
        // "collermath" opens an empty formula at the cursor, into which the paste then goes.
        if (command.equals("collermath")) {
            command = "math";
        }
        return insertText(parent, letter, selStart, selEnd, command, before, after, wholeBlock,
            again, depth);
    }

    /**
     * A list of elements becomes one element: a one-element list gives that element, a longer
     * list a section holding its elements, nested lists spliced in. Anything else is returned as
     * it is.
     */
    public static MathNode expandList(EditorBlock parent, MathNode node) {
        if (!(node instanceof Cell)) {
            return node;
        }
        MathNode items = flatten(node, null);
        if (items == null) {
            return null;
        }
        if (Cell.cdr(items) == null) {
            return Cell.car(items);
        }
        return FormulaParser.build(LabelKeys.labelSection, null, items, Cell.car(items).getText());
    }

    private static MathNode flatten(MathNode list, MathNode result) {
        for (; list != null; list = Cell.cdr(list)) {
            MathNode item = Cell.car(list);
            if (item instanceof Cell) {
                result = flatten(item, result);
            } else if (item != null) {
                result = Cell.append2(result, item);
            }
        }
        return result;
    }

    private static boolean isModeSwitch(String command) {
        return command.equals("texte") || command.equals("math") || command.equals("math-texte");
    }

    /**
     * Paragraph tools, table and quiz items, the character dialogs and the dynamic result
     * buttons. The codes are the literal arguments of their menu items, keys and buttons.
     */
    private static boolean isToolCommand(String command) {
        return command.equals("nettoyerxx") || command.equals("separerxx")
            || command.equals("interroxx") || command.startsWith("presentationxx")
            || command.equals("taxblex") || command.equals("taxblexaux")
            || command.startsWith("resultat-") || command.equals("unicode")
            || command.equals("caractere") || command.equals("decalebas")
            || command.equals("decaledroite") || command.equals("enxtxetxe")
            || command.startsWith("chxoxix") || command.startsWith("rexpoxnxse")
            || command.equals("saisxiexmath") || command.equals("broxuxillxon")
            || command.equals("oxuxrxep");
    }

    private static MathNode insertTool(EditorBlock parent, MathNode letter, MathNode selStart, String command) {
        // "taxblexaux" is the menu's table (cells are sections of text), "taxblex" its math table.
        if (command.equals("taxblex") || command.equals("taxblexaux")) {
            return insertTable(letter, selStart, command.equals("taxblexaux"));
        }
        if (command.equals("decalebas") || command.equals("decaledroite")) {
            return shiftCells(letter, selStart, command.equals("decalebas"));
        }
        // "interroxx" (hide the questions) hides the question marks of the empty slots, or shows
        // them again when the first one is hidden.
        if (command.equals("interroxx")) return new Cell(FormulaParser.toReversedForm(letter), selStart);
        if (!isEditTool(command)) return insertQuizItem(letter, selStart, command);
        return insertEditTool(parent, letter, selStart, command);
    }

    /**
     * The node a quiz item of the Questionnaire menu builds. A choice holds two items: radio
     * buttons (chxoxix) or check boxes (chxoxixCase) are items of the operators grouped with
     * them, as are the single choice's (chxoxixUnique) of its own buttons. Its flags hold the numbers of the checked
     * items (none). Answers, the "or" answer and the math zone hold an empty slot, the input
     * zone and the header an empty paragraph.
     */
    private static MathNode quizItem(String command, String format) {
        MathNode slot = new Cell(FormulaParser.placeholder(format));
        if (command.equals("saisxiexmath")) return FormulaParser.build(LabelKeys.labelMathInput, null, slot, format);
        if (command.equals("oxuxrxep")) return FormulaParser.build(LabelKeys.labelAnswerOr, null,
            new Cell(FormulaParser.placeholder(format), FormulaParser.placeholder(format)), format);
        if (command.startsWith("rexpoxnxse")) return FormulaParser.build(command.endsWith("identite")
            ? LabelKeys.labelAnswerIdentity : command.endsWith("multi") ? LabelKeys.labelAnswerMulti : LabelKeys.labelAnswer,
            null, slot, format);
        MathNode para = FormulaParser.build(LabelKeys.labelParagraph, null, new Cell(TextBox.spaces(1, format)), format);
        if (command.equals("broxuxillxon")) return FormulaParser.build(LabelKeys.labelDraft, null, new Cell(para), format);
        if (command.equals("enxtxetxe")) return FormulaParser.build(LabelKeys.labelHeader, null, new Cell(para), format);
        MathNode items = null;
        for (int i = 0; i < 2; i++) {
            MathNode item = FormulaParser.build(LabelKeys.labelSection, null, new Cell(FormulaParser.build(LabelKeys.labelParagraph,
                null, new Cell(TextBox.spaces(1, format)), format)), format);
            if (command.equals("chxoxix")) item = FormulaParser.build(LabelKeys.labelRadioChoice, null,
                new Cell(FormulaParser.build(LabelKeys.labelRadioButton, null, null, format), item), format);
            if (command.equals("chxoxixCase")) item = FormulaParser.build(LabelKeys.labelBoxChoice, null,
                new Cell(FormulaParser.build(LabelKeys.labelCheckbox, null, null, format), item), format);
            if (command.equals("chxoxixUnique")) item = FormulaParser.build(LabelKeys.labelRadioChoice, null,
                new Cell(FormulaParser.build(LabelKeys.labelSingleButton, null, null, format), item), format);
            items = Cell.append2(items, item);
        }
        // The items are the rows of a body in a paragraph, where EditorBlock.canAcceptInput lets
        // the author type in the paragraph behind a row's button (a path 0 0 item 1 ... in the choice).
        // An item's paragraph is in a section, the text a formula holds that the .eplw reader reads back.
        MathNode body = FormulaParser.build(LabelKeys.labelParagraph, null, new Cell(FormulaParser.build(LabelKeys.labelBody, null, items, format)), format);
        return FormulaParser.build(LabelKeys.labelChoice, new Cell(LabelKeys.labelNothing), new Cell(body), format);
    }

    /**
     * The quiz items of the Questionnaire menu. A math input zone goes into the paragraph at the
     * cursor with an empty slot, where the author types the expected answer; the cursor goes into
     * the slot. QuizReportBuilder hides the answer from the student and marks it.
     */
    private static MathNode insertQuizItem(MathNode letter, MathNode selStart, String command) {
        MathNode paraPath = ExprOps.positionAfter(letter, selStart);
        if (paraPath == LabelKeys.labelNothing) {
            return null;
        }
        MathNode para = ExprOps.simplify(paraPath, letter);
        MathNode zone = quizItem(command, para.getText());
        MathNode pair = spliceItem(para, Cell.nthCell(selStart, Cell.length(paraPath)), zone);
        MathNode at = Cell.car(Cell.second(pair));
        // The cursor goes into an empty slot, or behind an item of paragraphs.
        MathNode cursor = FormulaParser.getFirstChild(zone).getLeft() != LabelKeys.labelParagraph
            ? new Cell(at, CachedNumber.zero, LabelKeys.labelInside) : new Cell(at, LabelKeys.labelBehind);
        // In a choice it goes to the start of the first item's paragraph, behind its button.
        if (zone.getLeft() == LabelKeys.labelChoice) cursor = Cell.concatCopies(new Cell(at, CachedNumber.zero, CachedNumber.zero,
            CachedNumber.zero), new Cell(CachedNumber.intern(1), CachedNumber.zero, CachedNumber.zero, CachedNumber.zero, LabelKeys.labelBefore));
        return new Cell(TreeCursorEdit.replaceBasic(letter, paraPath, Cell.car(pair)),
            Cell.concatCopies(paraPath, cursor));
    }

    /**
     * A new empty table of tableSize rows and columns goes into the paragraph at the cursor, the
     * cursor into its first cell. A text table has the cells convertTable gives a text table: a
     * section holding a paragraph of one blank.
     */
    private static MathNode insertTable(MathNode letter, MathNode selStart, boolean textTable) {
        MathNode paraPath = ExprOps.positionAfter(letter, selStart);
        if (paraPath == LabelKeys.labelNothing) {
            return null;
        }
        MathNode para = ExprOps.simplify(paraPath, letter);
        Cell context = new Cell(CachedNumber.intern(25), Cell.second(letter.getRight()));
        MathNode rows = null;
        for (int i = 0; i < tableSize; i++) {
            MathNode cells = null;
            for (int j = 0; j < tableSize; j++) {
                MathNode cell;
                if (textTable) {
                    cell = FormulaParser.build(LabelKeys.labelSection, context, new Cell(FormulaParser.build(
                        LabelKeys.labelParagraph, context, new Cell(TextBox.spaces(1, "")), "")), "");
                } else {
                    cell = FormulaParser.placeholder("");
                }
                cells = Cell.append2(cells, cell);
            }
            rows = Cell.append2(rows, FormulaParser.build(LabelKeys.labelMatrixLi, null, cells, ""));
        }
        MathNode table = FormulaParser.build(textTable ? LabelKeys.labelArray : LabelKeys.labelTable, null,
            rows, "");
        MathNode pair = spliceItem(para, Cell.nthCell(selStart, Cell.length(paraPath)), table);
        MathNode at = Cell.car(Cell.second(pair));
        MathNode cursor;
        if (textTable) {
            cursor = new Cell(at, CachedNumber.zero, CachedNumber.zero, CachedNumber.zero, CachedNumber.zero,
                LabelKeys.labelBefore);
        } else {
            cursor = new Cell(at, CachedNumber.zero, CachedNumber.zero, LabelKeys.labelInside);
        }
        return new Cell(TreeCursorEdit.replaceBasic(letter, paraPath, Cell.car(pair)),
            Cell.concatCopies(paraPath, cursor));
    }

    /**
     * The counterpart of the shifting deletes of DeleteOperations.deleteInMatrixRow: an empty
     * cell goes in at the cursor and the cells from there move down one row (down) or right one
     * column. The cell pushed out at the end must be blank; otherwise the table first gets an
     * empty row or column. The cursor goes into the new cell.
     */
    private static MathNode shiftCells(MathNode letter, MathNode selStart, boolean down) {
        MathNode div = ExprOps.positionAround(letter, selStart);
        if (div == LabelKeys.labelNothing) {
            return null;
        }
        MathNode cellPath = Cell.nthCell(selStart, Cell.length(div) - 1);
        MathNode tablePath = Cell.takeFirst(selStart, Cell.length(div) - 1);
        MathNode table = ExprOps.simplify(tablePath, letter);
        int rowIndex = Cell.carInt(cellPath);
        int column = Cell.secondInt(cellPath);
        MathNode rows = Cell.copy(table.getParent());
        MathNode moved = TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(table.getText()));
        MathNode newRows = null;
        if (down) {
            MathNode lastRow = Cell.lastElement(rows);
            if (!MathNode.isEmptyNode(FormulaParser.getArgAt(lastRow, column))) {
                MathNode cells = null;
                for (int i = FormulaParser.getChildCount(lastRow); i > 0; i--) {
                    cells = Cell.cons(FormulaParser.placeholder(""), cells);
                }
                rows = Cell.append2(rows, FormulaParser.replaceChildren(lastRow, cells));
            }
            int index = 0;
            for (; rows != null; rows = Cell.cdr(rows)) {
                MathNode current = Cell.car(rows);
                if (index >= rowIndex) {
                    MathNode next = FormulaParser.getArgAt(current, column);
                    current = TreeCursorEdit.replaceChild(current, column, moved);
                    moved = next;
                }
                newRows = Cell.append2(newRows, current);
                index++;
            }
        } else {
            MathNode row = Cell.nth(rows, rowIndex);
            int count = FormulaParser.getChildCount(row);
            if (!MathNode.isEmptyNode(FormulaParser.getArgAt(row, count - 1))) {
                table = Matrix.updateColumn(table, count, null, true);
                rows = Cell.copy(table.getParent());
                row = Cell.nth(rows, rowIndex);
            }
            MathNode cells = Cell.insertAt(Cell.copy(row.getParent()), column, moved);
            cells = Cell.removeAt(cells, Cell.length(cells) - 1);
            newRows = Cell.setAt(rows, rowIndex, FormulaParser.replaceChildren(row, cells));
        }
        return TreeCursorEdit.replaceNode(letter, tablePath, FormulaParser.replaceChildren(table, newRows),
            true, true);
    }

    /**
     * "math" opens an empty formula at a text cursor, "texte" leaves the formula for the text
     * behind it, and "math-texte" does whichever applies.
     */
    private static MathNode switchMode(EditorBlock parent, MathNode letter, MathNode selStart,
                                       String command) {
        if (selStart == LabelKeys.labelNothing) {
            return null;
        }
        MathNode position = ExprOps.positionFromLeft(letter, selStart);
        if (position == LabelKeys.labelNothing) {
            return null;
        }
        MathNode para = ExprOps.simplify(position, letter);
        MathNode rest = Cell.nthCell(selStart, Cell.length(position));
        int count = FormulaParser.getChildCount(para);
        int index = sideIndex(rest, count);
        MathNode child = index < count ? FormulaParser.getArgAt(para, index) : null;
        // A cursor on a formula is in it, on either side too: TreeCursorEdit writes "behind x"
        // as (derriere), and adjustPosition lifts the end of a formula to its side.
        boolean inMath = child instanceof MathUtils && Cell.cdr(rest) != null;
        if (command.equals("math-texte")) {
            command = inMath ? "texte" : "math";
        }
        if (command.equals("texte")) {
            if (!inMath) {
                return null;
            }
            // The cursor goes behind the blank that follows the formula, put there when missing
            // (before the next word it would be lifted back behind the formula).
            if (index + 1 < count && FormulaParser.getArgAt(para, index + 1).getLeft() == LabelKeys.labelBlank) {
                return new Cell(letter, Cell.concatCopies(position,
                    new Cell(CachedNumber.intern(index + 1), LabelKeys.labelBehind)));
            }
            MathNode pair = spliceItem(para, new Cell(CachedNumber.intern(index), LabelKeys.labelBehind),
                TextBox.space(para.getText()));
            return new Cell(TreeCursorEdit.replaceBasic(letter, position, Cell.car(pair)),
                Cell.concatCopies(position, new Cell(CachedNumber.intern(index + 1), LabelKeys.labelBehind)));
        }
        if (inMath) {
            return null;
        }
        MathNode formula = FormulaParser.emptyNode();
        MathNode pair = spliceItem(para, rest, formula);
        MathNode placed = Cell.car(pair);
        int at = Cell.carInt(Cell.second(pair));
        return new Cell(TreeCursorEdit.replaceBasic(letter, position, placed),
            Cell.concatCopies(position, new Cell(CachedNumber.intern(at), LabelKeys.labelInside)));
    }

    private static MathNode insertRecursive(EditorBlock parent, int recDepth, MathNode mArg,
                                            MathNode cursorPath, String command, boolean again) {
        // A new paragraph is made by splitting the one at the cursor; Shift keeps the break inside
        // the paragraph.
        if (recDepth == 1 && mArg.getLeft() == LabelKeys.labelSection && command.equals("\n")
            && !again && Cell.car(cursorPath) instanceof CachedNumber) {
            return splitParagraph(mArg, cursorPath);
        }
        // recDepth counts the path levels still to descend. Each level rebuilds its parent around
        // the changed child.
        if (recDepth > 0) {
            int wn = Cell.carInt(cursorPath);
            return TreeCursorEdit.spliceResults(mArg, wn, insertRecursive(parent, recDepth - 1,
                FormulaParser.getArgAt(mArg, wn), Cell.cdr(cursorPath), command, again));
        }
        if (mArg.getLeft() == LabelKeys.labelParagraph) {
            return insertInParagraph(parent, mArg, cursorPath, command);
        }
        if (mArg instanceof TextBox) {
            return insertAtEdge(mArg, cursorPath, command);
        }
        return insertInFormula(parent, mArg, cursorPath, command);
    }

    /**
     * The child index a paragraph cursor points at: 0 before the paragraph, count behind it.
     */
    private static int sideIndex(MathNode cursorPath, int count) {
        MathNode val = Cell.car(cursorPath);
        if (val == LabelKeys.labelBefore) {
            return 0;
        }
        if (val == LabelKeys.labelBehind || !(val instanceof CachedNumber)) {
            return count;
        }
        return CachedNumber.toInt(val);
    }

    private static MathNode insertInParagraph(EditorBlock parent, MathNode mArg,
                                              MathNode cursorPath, String command) {
        if (command.equals("\n")) {
            return spliceItem(mArg, cursorPath, LayoutBlock.newline);
        }
        String format = mArg.getText();
        int count = FormulaParser.getChildCount(mArg);
        int index = sideIndex(cursorPath, count);
        MathNode rest = Cell.cdr(cursorPath);
        MathNode child = index < count ? FormulaParser.getArgAt(mArg, index) : null;
        MathNode template = templateFor(command, format);
        if (child != null && rest != null) {
            boolean blank = isBlankText(command);
            // A formula takes typed math, a word takes letters and a blank takes spaces.
            if (child instanceof MathUtils) {
                return TreeCursorEdit.spliceResults(mArg, index,
                    insertInFormula(parent, child, rest, command));
            }
            if (child instanceof TextBox && template == null
                && (child.getLeft() == LabelKeys.labelBlank) == blank) {
                return TreeCursorEdit.spliceResults(mArg, index, insertAtEdge(child, rest, command));
            }
        }
        MathNode item;
        if (template != null || command.startsWith("\\") && command.length() > 1) {
            // A template or a backslash command goes into a new empty formula, as typed into one.
            item = FormulaParser.emptyNode();
            MathNode pair = spliceItem(mArg, cursorPath, item);
            int at = Cell.carInt(Cell.second(pair));
            return TreeCursorEdit.spliceResults(Cell.car(pair), at,
                insertInFormula(parent, item, new Cell(LabelKeys.labelInside), command));
        } else if (isBlankText(command)) {
            item = TextBox.spaces(command.length(), format);
        } else {
            item = TextBox.stringOf(command, format);
        }
        if (item == null) {
            return null;
        }
        MathNode pair = spliceItem(mArg, cursorPath, item);
        // The cursor goes behind the new word.
        int at = Cell.carInt(Cell.second(pair));
        return new Cell(Cell.car(pair), new Cell(CachedNumber.intern(at),
            CachedNumber.intern(FormulaParser.getChildCount(item) - 1), LabelKeys.labelBehind));
    }

    private static boolean isBlankText(String command) {
        return command.length() > 0 && command.trim().length() == 0;
    }

    /**
     * Puts item into the paragraph at the cursor, splitting a word the cursor is in. Returns the
     * new paragraph and the one-element path of the item.
     */
    private static MathNode spliceItem(MathNode para, MathNode cursorPath, MathNode item) {
        MathNode children = Cell.copy(para.getParent());
        int count = Cell.length(children);
        int index = sideIndex(cursorPath, count);
        MathNode rest = Cell.cdr(cursorPath);
        MathNode side = Cell.lastElement(cursorPath);
        int at;
        if (index >= count || Cell.car(cursorPath) instanceof Symbol) {
            at = index;
        } else if (Cell.car(rest) instanceof CachedNumber && FormulaParser.getArgAt(para, index) instanceof TextBox) {
            // Inside a word: the characters before the cursor stay in front of the item, the
            // others follow it. A cut at either end leaves the word whole.
            MathNode word = FormulaParser.getArgAt(para, index);
            int cut = Cell.carInt(rest);
            if (side == LabelKeys.labelBehind) {
                cut++;
            }
            MathNode chars = word.getParent();
            int size = Cell.length(chars);
            if (cut <= 0) {
                at = index;
            } else if (cut >= size) {
                at = index + 1;
            } else {
                MathNode left = FormulaParser.replaceChildren(word, Cell.takeFirst(chars, cut));
                MathNode right = FormulaParser.replaceChildren(word, Cell.copy(Cell.nthCell(chars, cut)));
                Cell.setAt(children, index, left);
                children = Cell.insertAt(children, index + 1, right);
                at = index + 1;
            }
        } else if (side == LabelKeys.labelBefore) {
            at = index;
        } else {
            at = index + 1;
        }
        children = Cell.insertAt(children, at, item);
        return new Cell(FormulaParser.replaceChildren(para, children), new Cell(CachedNumber.intern(at)));
    }

    /**
     * Splits the paragraph at the cursor into two; the cursor goes to the start of the second.
     */
    private static MathNode splitParagraph(MathNode section, MathNode cursorPath) {
        int np = Cell.carInt(cursorPath);
        MathNode para = FormulaParser.getArgAt(section, np);
        if (para == null || para.getLeft() != LabelKeys.labelParagraph) {
            return null;
        }
        MathNode pair = spliceItem(para, Cell.cdr(cursorPath), LayoutBlock.newline);
        MathNode items = Cell.car(pair).getParent();
        int at = Cell.carInt(Cell.second(pair));
        MathNode leftItems = Cell.takeFirst(items, at);
        MathNode rightItems = Cell.copy(Cell.nthCell(items, at + 1));
        // An empty half keeps one blank, the only content that leaves a paragraph empty.
        if (leftItems == null) {
            leftItems = new Cell(TextBox.space(para.getText()));
        }
        if (rightItems == null) {
            rightItems = new Cell(TextBox.space(para.getText()));
        }
        MathNode children = Cell.copy(section.getParent());
        Cell.setAt(children, np, FormulaParser.replaceChildren(para, leftItems));
        children = Cell.insertAt(children, np + 1, FormulaParser.replaceChildren(para, rightItems));
        return new Cell(FormulaParser.replaceChildren(section, children),
            new Cell(CachedNumber.intern(np + 1), CachedNumber.zero, LabelKeys.labelBefore));
    }

    /**
     * Adds the characters of text to a word or text box at the cursor. The cursor goes behind
     * the last added character. A blank taking a non-blank character becomes a word.
     */
    private static MathNode insertAtEdge(MathNode mArg, MathNode cursorPath, String text) {
        if (text.length() == 0) {
            return null;
        }
        MathNode chars = Cell.copy(mArg.getParent());
        int size = Cell.length(chars);
        MathNode val = Cell.car(cursorPath);
        int insertIndex;
        if (val == LabelKeys.labelInside || TextBox.isAtomic(mArg) && !isBlankText(text)) {
            chars = null;
            insertIndex = 0;
        } else if (val == LabelKeys.labelBefore) {
            insertIndex = 0;
        } else if (val == LabelKeys.labelBehind || !(val instanceof CachedNumber)) {
            insertIndex = size;
        } else {
            insertIndex = CachedNumber.toInt(val);
            if (Cell.lastElement(cursorPath) == LabelKeys.labelBehind) {
                insertIndex++;
            }
        }
        MathNode added = null;
        for (int i = 0; i < text.length(); i++) {
            added = Cell.append2(added, TextBox.charOf(text.substring(i, i + 1), mArg.getText()));
        }
        MathNode remaining = Cell.concatInPlace(Cell.concatInPlace(Cell.takeFirst(chars, insertIndex), added),
            Cell.copy(Cell.nthCell(chars, insertIndex)));
        MathNode type = mArg.getLeft();
        if (type == LabelKeys.labelBlank && !isBlankText(text)) {
            type = LabelKeys.labelWord;
        }
        MathNode res = FormulaParser.build(type, mArg.getRight(), remaining, mArg.getText());
        return new Cell(res, new Cell(CachedNumber.intern(insertIndex + text.length() - 1),
            LabelKeys.labelBehind));
    }

    /**
     * Typed math: an operator character joins the operand at the cursor with an empty slot and
     * the cursor goes into the slot; anything else is read as a formula and inserted.
     */
    private static MathNode insertInFormula(EditorBlock parent, MathNode mArg, MathNode cursorPath,
                                            String command) {
        int op = command.length() == 1 ? operatorChars.indexOf(command) : -1;
        // As the deletes do, the edit acts at the innermost equivalent spot: behind the last
        // operand rather than behind the whole sum.
        cursorPath = Cell.copy(cursorPath);
        // Behind a function of a bracket (sin(x)) the edit stays behind the function, not in its bracket.
        if (Cell.lastElement(cursorPath) != LabelKeys.labelBehind || !isFunctionOfBracket(ExprOps.simplify(Cell.allButLast(cursorPath), mArg)))
        CursorMovement.applyDirection(mArg, cursorPath, LabelKeys.labelBottom);
        // Inside a bracket or |..| the edit goes to its content; ")" or "|" leaves it (")" also leaves the
        // |..| that abs( opens). "(" and "|" open an empty one.
        MathNode path = bracketAround(mArg, cursorPath);
        MathNode kind = path == null ? null : ExprOps.simplify(Cell.allButLast(path), mArg).getLeft();
        if (kind == LabelKeys.labelParenthesis && command.equals(")") || kind == LabelKeys.labelAbs && (command.equals("|") || command.equals(")"))) {
            MathNode at = Cell.dropLast(path);
            // The bracket of a function (sin(x)) is left behind the function.
            if (at != null && isFunctionOfBracket(ExprOps.simplify(Cell.allButLast(at), mArg))) {
                at = Cell.allButLast(at);
            }
            return new Cell(mArg, Cell.append2(at, LabelKeys.labelBehind));
        }
        if (path != null) {
            MathNode pair = insertInFormula(parent, ExprOps.simplify(path, mArg), Cell.nthCell(cursorPath, Cell.length(path)), command);
            return pair == null ? null : new Cell(TreeCursorEdit.replaceBasic(mArg, path, Cell.car(pair)), Cell.concatCopies(path, Cell.second(pair)));
        }
        // An operator typed behind a decimal's decimals takes the whole decimal as its operand.
        MathNode decimal = Cell.takeFirst(cursorPath, Cell.length(cursorPath) - 3);
        if (op >= 0 && Cell.length(cursorPath) >= 3 && ExprOps.simplify(decimal, mArg).getLeft() == LabelKeys.labelDec
            && CachedNumber.toInt(Cell.nth(cursorPath, Cell.length(decimal))) == 1 && Cell.lastElement(cursorPath) == LabelKeys.labelBehind) {
            cursorPath = Cell.append2(decimal, LabelKeys.labelBehind);
        }
        if (op >= 0) {
            MathNode result = TreeCursorEdit.insertAtCursor(mArg, false, cursorPath, cursorPath,
                operatorLabel(op), FormulaParser.emptyNode(), null, 0, true);
            if (result == null) {
                return null;
            }
            return cursorOnMark(result);
        }
        // The sign of a postfix operator (n!, f') typed behind an operand applies to that operand.
        MathNode postfix = command.length() == 1 ? FormulaParser.matchOperatorBefore(new StringBuffer(command), new int[1], false) : null;
        if (postfix != null && FormulaParser.getAttributeNode(postfix, LabelKeys.labelPosition1D) == LabelKeys.labelPostfix1D
            && Cell.lastElement(cursorPath) == LabelKeys.labelBehind) {
            MathNode at = Cell.allButLast(cursorPath);
            // Behind a number's digit the operand is the whole number (17!).
            if (ExprOps.simplify(at, mArg).getLeft() == LabelKeys.labelDigit) {
                at = Cell.allButLast(at);
                cursorPath = Cell.append2(at, LabelKeys.labelBehind);
            }
            MathNode operand = ExprOps.simplify(at, mArg);
            return new Cell(TreeCursorEdit.replaceBasic(mArg, at, FormulaParser.build(postfix, null, new Cell(operand), operand.getText())),
                cursorPath);
        }
        // The sign of a relation (≤, ≥, ≠), the ; between arguments or the : of a quotient joins the operand at the cursor with an empty slot, as = < > do.
        if (postfix != null && (FormulaParser.resolveOperator(postfix) == LabelKeys.labelCompare || postfix == LabelKeys.labelSemicolon || postfix == LabelKeys.labelColon)) {
            MathNode result = TreeCursorEdit.insertAtCursor(mArg, false, cursorPath, cursorPath, postfix, FormulaParser.emptyNode(), null, 0, true);
            return result == null ? null : cursorOnMark(result);
        }
        // The language's decimal separator typed behind a number's last digit opens its decimals, the cursor in them.
        MathNode number = Cell.takeFirst(cursorPath, Cell.length(cursorPath) - 2);
        if ((command.equals(",") && Preferences.commaAsDecimal || command.equals(".") && Preferences.dotAsDecimal)
            && Cell.lastElement(cursorPath) == LabelKeys.labelBehind && ExprOps.simplify(number, mArg).getLeft() == LabelKeys.labelNat
            && CachedNumber.toInt(Cell.nth(cursorPath, Cell.length(number))) == FormulaParser.getChildCount(ExprOps.simplify(number, mArg)) - 1) {
            MathNode result = TreeCursorEdit.insertAtCursor(mArg, false, Cell.append2(number, LabelKeys.labelBehind),
                Cell.append2(Cell.copy(number), LabelKeys.labelBehind), LabelKeys.labelDec, FormulaParser.emptyNode(), null, 0, true);
            return result == null ? null : cursorOnMark(result);
        }
        if (command.equals("(") || command.equals("|")) {
            MathNode pair = insertInFormula(parent, mArg, cursorPath, command.equals("(") ? "(?)" : "{abs ?}");
            MathNode at = pair == null ? null : emptyBracket(Cell.car(pair));
            if (at != null) {
                pair = new Cell(functionBefore(Cell.car(pair), Cell.dropLast(at)), Cell.second(pair));
                at = emptyBracket(Cell.car(pair));
            }
            return at == null ? pair : new Cell(Cell.car(pair), Cell.append2(at, LabelKeys.labelInside));
        }
        MathNode node = templateFor(command, mArg.getText());
        MathNode slot = node == null ? null : firstSlot(node);
        if (node == null && command.startsWith("\\") && command.length() > 1) {
            node = latexFor(parent, command, mArg);
        }
        if (node == null) {
            if (command.equals("\n")) {
                return null;
            }
            node = MathNode.parseStr(null, command, true, mArg.getText());
        }
        if (node == null) {
            return null;
        }
        // Beside a digit a digit joins the number and anything else makes a product (a2 is a·2).
        if (Cell.lastElement(cursorPath) != LabelKeys.labelInside) {
            MathNode result = TreeCursorEdit.insertAtCursor(mArg, false, cursorPath, cursorPath,
                node.getLeft() == LabelKeys.labelNat && ExprOps.simplify(Cell.allButLast(cursorPath), mArg).getLeft() == LabelKeys.labelDigit
                ? LabelKeys.labelNat : LabelKeys.labelMultiply, node,
                null, 0, true);
            if (result == null) {
                return null;
            }
            // The cursor goes to the right of the marked operands, as replaceNode puts it.
            MathNode pair = TreeCursorEdit.selectionAt(result, 1);
            MathNode sel = Cell.second(pair);
            return new Cell(Cell.car(pair), sel == LabelKeys.labelNothing || sel == null
                ? new Cell(LabelKeys.labelBehind) : ExprOps.shiftSide(Cell.car(pair), sel, "droite"));
        }
        // A template takes the cursor into its first empty slot (the numerator of a fraction).
        if (slot != null) {
            return TreeCursorEdit.replaceNode(mArg, cursorPath, TreeCursorEdit.cursorOfOwner(slot, node), true, true);
        }
        return TreeCursorEdit.insertNode(mArg, cursorPath, node, true);
    }

    /** The path of the first empty slot of a template, ending with inside, or null. */
    private static MathNode firstSlot(MathNode e) {
        if (FormulaParser.isWrapper(e)) {
            return new Cell(LabelKeys.labelInside);
        }
        for (int i = 0; i < FormulaParser.getChildCount(e) && e instanceof MathUtils && e.getLeft() != LabelKeys.labelVar; i++) {
            MathNode p = firstSlot(FormulaParser.getArgAt(e, i));
            if (p != null) {
                return Cell.cons(CachedNumber.intern(i), p);
            }
        }
        return null;
    }

    /** The path of the content of the innermost bracket or |..| holding the cursor, or null. */
    private static MathNode bracketAround(MathNode formula, MathNode cursorPath) {
        MathNode found = null;
        MathNode node = formula;
        for (int k = 0; Cell.nth(cursorPath, k) instanceof CachedNumber; k++) {
            if (node.getLeft() == LabelKeys.labelParenthesis || node.getLeft() == LabelKeys.labelAbs) {
                found = Cell.takeFirst(cursorPath, k + 1);
            }
            node = FormulaParser.getArgAt(node, Cell.carInt(Cell.nthCell(cursorPath, k)));
        }
        return found;
    }

    /**
     * The letters typed just before a bracket that end in a function's 1D reading (sin, sqrt...)
     * become that function of the bracket, as the string parser reads {sin}(x).
     */
    private static MathNode functionBefore(MathNode formula, MathNode bracketPath) {
        if (Cell.length(bracketPath) == 0) {
            return formula;
        }
        MathNode productPath = Cell.allButLast(bracketPath);
        MathNode product = ExprOps.simplify(productPath, formula);
        int k = CachedNumber.toInt(Cell.lastElement(bracketPath));
        if (product.getLeft() != LabelKeys.labelMultiply) {
            return formula;
        }
        StringBuffer letters = new StringBuffer();
        int first = k;
        for (; first > 0 && FormulaParser.getArgAt(product, first - 1).getLeft() == LabelKeys.labelVar; first--) {
            letters.insert(0, MathNode.toText(FormulaParser.getArgAt(product, first - 1), '0', false).trim());
        }
        int[] position = {letters.length() - 1};
        MathNode op = FormulaParser.matchOperatorBefore(letters, position, false);
        if (op == null || CachedNumber.countOf(FormulaParser.getAttributeNode(op, LabelKeys.labelArity)) != 1
            || FormulaParser.getAttributeNode(op, LabelKeys.labelPosition1D) != LabelKeys.labelPrefix1D) {
            return formula;
        }
        MathNode children = Cell.copy(product.getParent());
        // abs( opens the |..| itself, as "|" does: its operand is the bracket's slot.
        MathNode operand = op == LabelKeys.labelAbs ? FormulaParser.getFirstChild(Cell.nth(children, k)) : Cell.nth(children, k);
        MathNode function = FormulaParser.build(op, null, new Cell(operand), product.getText());
        children = Cell.concatInPlace(Cell.takeFirst(children, first + position[0]),
            Cell.cons(function, Cell.copy(Cell.nthCell(children, k + 1))));
        return TreeCursorEdit.replaceBasic(formula, productPath, Cell.cdr(children) == null ? function
            : FormulaParser.replaceChildren(product, children));
    }

    /** Whether e is a function written before its one operand, a bracket, as functionBefore makes it (sin(x)). */
    private static boolean isFunctionOfBracket(MathNode e) {
        MathNode op = e.getLeft();
        return op != LabelKeys.labelParenthesis && op != LabelKeys.labelAbs
            && CachedNumber.countOf(FormulaParser.getAttributeNode(op, LabelKeys.labelArity)) == 1
            && FormulaParser.getAttributeNode(op, LabelKeys.labelPosition1D) == LabelKeys.labelPrefix1D
            && FormulaParser.getFirstChild(e).getLeft() == LabelKeys.labelParenthesis;
    }

    /** The path of the slot of an empty bracket or |..| in e, or null. */
    private static MathNode emptyBracket(MathNode e) {
        if ((e.getLeft() == LabelKeys.labelParenthesis || e.getLeft() == LabelKeys.labelAbs)
            && FormulaParser.isWrapper(FormulaParser.getFirstChild(e))) {
            return new Cell(CachedNumber.zero);
        }
        for (int i = 0; i < FormulaParser.getChildCount(e) && !(e instanceof TextBox); i++) {
            MathNode child = FormulaParser.getArgAt(e, i);
            MathNode p = child instanceof Symbol ? null : emptyBracket(child);
            if (p != null) {
                return Cell.cons(CachedNumber.intern(i), p);
            }
        }
        return null;
    }

    private static MathNode operatorLabel(int index) {
        switch (index) {
            case 0:
                return LabelKeys.labelPlus;
            case 1:
                return LabelKeys.labelMinus;
            case 2:
                return LabelKeys.labelMultiply;
            case 3:
                return LabelKeys.labelDivide;
            case 4:
                return LabelKeys.labelPower;
            case 5:
                return LabelKeys.labelIndex;
            case 6:
                return LabelKeys.labelEqual;
            case 7:
                return LabelKeys.labelLess;
            default:
                return LabelKeys.labelGreater;
        }
    }

    /**
     * The inserted slot is marked; the cursor goes inside it, or to the first cursor of the
     * formula when no mark is found.
     */
    private static MathNode cursorOnMark(MathNode formula) {
        MathNode pair = TreeCursorEdit.selectionAt(formula, 1);
        MathNode sel = Cell.second(pair);
        // As replaceNode does, the cursor marks insertAtCursor leaves are taken off the tree.
        MathNode mark = TreeCursorEdit.firstChildCursor(Cell.car(pair));
        MathNode tree = Cell.car(pair);
        for (MathNode m = mark; m != LabelKeys.labelNothing; m = TreeCursorEdit.firstChildCursor(tree)) {
            tree = TreeCursorEdit.wrapSelection(m, tree);
        }
        // A mark on the whole formula (-? typed in an empty one) is a null selection: the cursor goes into its slot.
        if (sel == LabelKeys.labelNothing || sel == null && mark != LabelKeys.labelNothing) {
            return new Cell(tree, mark);
        }
        // The mark lands on the operator when it wraps the slot (x-? is x+(-?)): the cursor goes
        // into the slot.
        MathNode slot = FormulaParser.isWrapper(ExprOps.simplify(sel, tree)) ? null : emptySlot(ExprOps.simplify(sel, tree));
        return new Cell(tree, Cell.append2(slot == null ? Cell.copy(sel) : Cell.concatCopies(sel, slot), LabelKeys.labelInside));
    }

    /** The path of the first empty slot in e, or null. */
    private static MathNode emptySlot(MathNode e) {
        for (int i = 0; i < FormulaParser.getChildCount(e) && !(e instanceof TextBox); i++) {
            MathNode child = FormulaParser.getArgAt(e, i);
            if (FormulaParser.isWrapper(child)) {
                return new Cell(CachedNumber.intern(i));
            }
            MathNode p = child instanceof Symbol ? null : emptySlot(child);
            if (p != null) {
                return Cell.cons(CachedNumber.intern(i), p);
            }
        }
        return null;
    }

    /**
     * The formula of a palette command: the expression of the button whose info is the command,
     * or for a text button its name applied to an empty slot, or the expression a link command
     * holds. Null when no button matches.
     */
    private static MathNode templateFor(String command, String format) {
        // The link command is itself the expression of the link.
        if (command.startsWith("{linkxx")) {
            return MathNode.parseStr(null, command, true, format);
        }
        if (command.length() < 2 || isBlankText(command)) {
            return null;
        }
        for (MathNode list = PaletteBuilder.buttonList; list != null; list = Cell.cdr(list)) {
            MathNode entry = Cell.car(list);
            if (!MathNode.getAttributeString(entry, LabelKeys.labelInfo).equals(command)
                || !MathNode.getAttributeString(entry, LabelKeys.labelCommand).equals("insere")) {
                continue;
            }
            String exp = MathNode.getAttributeString(entry, LabelKeys.labelExpression);
            if (exp.isEmpty()) {
                String txt = MathNode.getAttributeString(entry, LabelKeys.labelText);
                if (txt.isEmpty()) {
                    return null;
                }
                exp = "{" + txt + " @}";
            }
            MathNode node = MathNode.parseStr(null, exp, true, format);
            if (node == null) {
                Log.logError("insere, modele illisible : " + exp);
                return null;
            }
            return emptySlots(node);
        }
        return null;
    }

    /** The variables of a button's picture (a/b, the a of a root) are the template's empty slots, as @ marks them ({plus @ @}). */
    private static MathNode emptySlots(MathNode node) {
        if (FormulaParser.isVariableTerm(node)) {
            return FormulaParser.flaggedPlaceholder(node.getText());
        }
        if (!(node instanceof MathUtils) || node.getLeft() == LabelKeys.labelVar) {
            return node;
        }
        MathNode children = null;
        for (MathNode list = node.getParent(); list != null; list = Cell.cdr(list)) {
            children = Cell.append2(children, emptySlots(Cell.car(list)));
        }
        return FormulaParser.replaceChildren(node, children);
    }

    /**
     * A backslash command read through the LaTeX converter as a one-formula document.
     */
    private static MathNode latexFor(EditorBlock parent, String command, MathNode model) {
        StringBuffer sb = LatexConverter.convertDocument(new StringBuffer("$" + command + "$"));
        if (sb == null || sb.length() == 0) {
            return null;
        }
        // As the LaTeX paste reads it: LaTeX readings on, the document's accessories (a formula has none).
        AppConfig.isDateChecked = true;
        MathNode node = expandList(parent, MathNode.parseBuffer(parent, sb, true, model.getText(),
            parent.current.getRight()));
        AppConfig.isDateChecked = false;
        // The converter writes a document of one section and one paragraph: its first item is the formula.
        while (node instanceof LayoutBlock && FormulaParser.getChildCount(node) > 0) {
            node = FormulaParser.getFirstChild(node);
        }
        if (!(node instanceof MathUtils)) {
            return null;
        }
        return node;
    }

    /**
     * Adds an empty row before or after the cursor's row, or a copy of it, or an empty column on
     * the left or the right of the cursor's column. The cursor goes into the new cell.
     */
    private static MathNode insertRowOrColumn(MathNode letter, MathNode selStart, boolean row,
                                              boolean before, boolean again) {
        MathNode div = ExprOps.positionAround(letter, selStart);
        MathNode cellPath = Cell.nthCell(selStart, Cell.length(div) - 1);
        MathNode tablePath = Cell.takeFirst(selStart, Cell.length(div) - 1);
        MathNode table = ExprOps.simplify(tablePath, letter);
        int rowIndex = Cell.carInt(cellPath);
        int column = Cell.secondInt(cellPath);
        MathNode newTable;
        if (row) {
            MathNode rows = Cell.copy(table.getParent());
            MathNode current = Cell.nth(rows, rowIndex);
            MathNode newRow;
            if (again) {
                newRow = Cell.deepCopy(current);
            } else {
                MathNode cells = null;
                Cell context = new Cell(CachedNumber.intern(25), Cell.second(letter.getRight()));
                for (int i = FormulaParser.getChildCount(current); i > 0; i--) {
                    cells = Cell.cons(table.getLeft() == LabelKeys.labelArray
                        ? FormulaParser.build(LabelKeys.labelSection, context, new Cell(FormulaParser.build(
                            LabelKeys.labelParagraph, context, new Cell(TextBox.spaces(1, "")), "")), "")
                        : FormulaParser.placeholder(""), cells);
                }
                newRow = FormulaParser.replaceChildren(current, cells);
            }
            if (!before) {
                rowIndex++;
            }
            newTable = FormulaParser.replaceChildren(table, Cell.insertAt(rows, rowIndex, newRow));
        } else {
            if (!before) {
                column++;
            }
            newTable = Matrix.updateColumn(table, column, null, true);
        }
        // A text table's cells are sections: the cursor goes before their first word, as insertTable puts it.
        MathNode inCell = table.getLeft() == LabelKeys.labelArray
            ? new Cell(CachedNumber.zero, CachedNumber.zero, LabelKeys.labelBefore) : new Cell(LabelKeys.labelInside);
        return new Cell(TreeCursorEdit.replaceBasic(letter, tablePath, newTable),
            Cell.concat3(Cell.copy(tablePath), new Cell(CachedNumber.intern(rowIndex), CachedNumber.intern(column)), inCell));
    }

    /**
     * The paragraph tools of the Edit menu: presentationxxmath and presentationxxchimie,
     * nettoyerxx (clean, Alt+F7) and separerxx (separate, Ctrl+F7).
     */
    private static boolean isParagraphTool(String command) {
        return command.equals("nettoyerxx") || command.equals("separerxx") || command.startsWith("presentationxx");
    }

    /**
     * The commands of insertEditTool: the paragraph tools, the character dialogs and the dynamic
     * result buttons.
     */
    private static boolean isEditTool(String command) {
        return isParagraphTool(command) || command.equals("unicode") || command.equals("caractere")
            || command.startsWith("resultat-");
    }

    /**
     * resultat-N takes the N-th of the candidate results the completion popup shows, from the
     * same list. unicode (Alt+U) asks the hexadecimal code of a character, caractere (Alt+W) the
     * name of a symbol as a backslash command (alpha, le, infty...); the answer is then inserted
     * as if typed. The paragraph tools act on the paragraph at the cursor, clean on all the
     * paragraphs of its section.
     */
    private static MathNode insertEditTool(EditorBlock parent, MathNode letter, MathNode selStart,
                                           String command) {
        if (command.startsWith("resultat-")) {
            MathNode candidates = AppConfig.hasChoiceAction && !AppConfig.hasNoCaps ? parent.tmpElement
                : parent.insertionPoint;
            int index = StringUtils.parseIntOrDefault(command, "resultat-".length(), -1);
            return index < 0 ? null : Cell.nth(candidates, index);
        }
        if (command.equals("unicode") || command.equals("caractere")) {
            // The prompt is a modal dialog; without a display nothing is asked.
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            String answer = CommandHandler.promptText(parent, "", Translator.translateText(parent.rootElement,
                command), "", true, "").trim();
            if (answer.isEmpty()) {
                return null;
            }
            String typed;
            if (command.equals("unicode")) {
                try {
                    typed = new String(Character.toChars(Integer.parseInt(answer, 16)));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            } else {
                typed = answer.startsWith("\\") ? answer : "\\" + answer;
            }
            return insertText(parent, letter, selStart, LabelKeys.labelNothing, typed, false, false, false,
                false, 0);
        }
        MathNode paraPath = ExprOps.positionAfter(letter, selStart);
        if (paraPath == LabelKeys.labelNothing || paraPath == null) {
            return null;
        }
        MathNode sectionPath = Cell.takeFirst(paraPath, Cell.length(paraPath) - 1);
        MathNode section = ExprOps.simplify(sectionPath, letter);
        MathNode cursorPath = Cell.nthCell(selStart, Cell.length(sectionPath));
        MathNode pair;
        if (command.equals("separerxx")) {
            pair = splitParagraph(section, cursorPath);
        } else if (command.equals("nettoyerxx")) {
            pair = cleanSection(section, Cell.carInt(cursorPath));
        } else {
            pair = presentParagraph(section, cursorPath, command.endsWith("chimie"));
        }
        if (pair == null) {
            return null;
        }
        return new Cell(TreeCursorEdit.replaceBasic(letter, sectionPath, Cell.car(pair)),
            Cell.concatCopies(sectionPath, Cell.second(pair)));
    }

    /**
     * Clean: in each paragraph of the section, blanks are cut to one space, a run of blanks and
     * the blanks at either end of a line are dropped, and so are empty formulas; a paragraph left
     * with nothing goes, unless it is the only one (it keeps one blank). The cursor goes to the
     * start of its paragraph, or of the nearest one kept before it.
     */
    private static MathNode cleanSection(MathNode section, int np) {
        MathNode children = null;
        int index = 0;
        int cursorIndex = 0;
        for (MathNode l = section.getParent(); l != null; l = Cell.cdr(l), index++) {
            MathNode child = Cell.car(l);
            if (child == null || child.getLeft() != LabelKeys.labelParagraph) {
                children = Cell.append2(children, child);
                continue;
            }
            MathNode items = null;
            MathNode pendingBlank = null;
            for (MathNode m = child.getParent(); m != null; m = Cell.cdr(m)) {
                MathNode item = Cell.car(m);
                if (TextBox.isAtomic(item)) {
                    if (items != null && Cell.lastElement(items) != LayoutBlock.newline) {
                        pendingBlank = TextBox.space(item.getText());
                    }
                    continue;
                }
                if (item.getLeft() == LabelKeys.labelVar && FormulaParser.getFirstChild(item) == LabelKeys.labelQuestion) {
                    continue;
                }
                if (pendingBlank != null && item != LayoutBlock.newline) {
                    items = Cell.append2(items, pendingBlank);
                }
                pendingBlank = null;
                items = Cell.append2(items, item);
            }
            if (items == null) {
                continue;
            }
            if (index <= np) {
                cursorIndex = Cell.length(children);
            }
            children = Cell.append2(children, FormulaParser.replaceChildren(child, items));
        }
        if (children == null) {
            MathNode para = FormulaParser.getFirstChild(section);
            children = new Cell(FormulaParser.replaceChildren(para, new Cell(TextBox.space(para.getText()))));
        }
        return new Cell(FormulaParser.replaceChildren(section, children),
            new Cell(CachedNumber.intern(cursorIndex), CachedNumber.zero, LabelKeys.labelBefore));
    }

    /**
     * Math or chemistry presentation: each word of the paragraph at the cursor is read as typed
     * math and becomes that formula; for chemistry a number after a letter or a bracket becomes
     * its index first (H2O as H_2O). A word that reads as no formula stays. The cursor goes behind
     * the item it was on.
     */
    private static MathNode presentParagraph(MathNode section, MathNode cursorPath, boolean chemistry) {
        int np = Cell.carInt(cursorPath);
        MathNode para = FormulaParser.getArgAt(section, np);
        if (para == null || para.getLeft() != LabelKeys.labelParagraph) {
            return null;
        }
        MathNode items = null;
        for (MathNode l = para.getParent(); l != null; l = Cell.cdr(l)) {
            MathNode item = Cell.car(l);
            if (item instanceof TextBox && item.getLeft() == LabelKeys.labelWord) {
                String word = MathNode.toTrimmedString(item).replace(" ", "");
                if (chemistry) {
                    word = word.replaceAll("([A-Za-z)\\]])([0-9]+)", "$1_$2");
                }
                MathNode formula = MathNode.parseStr(null, word, true, item.getText());
                if (formula instanceof MathUtils) {
                    item = formula;
                }
            }
            items = Cell.append2(items, item);
        }
        int count = Cell.length(items);
        int at = Math.min(sideIndex(Cell.cdr(cursorPath), count), count - 1);
        MathNode children = Cell.setAt(Cell.copy(section.getParent()), np, FormulaParser.replaceChildren(para, items));
        return new Cell(FormulaParser.replaceChildren(section, children),
            new Cell(CachedNumber.intern(np), CachedNumber.intern(at), LabelKeys.labelBehind));
    }
}
