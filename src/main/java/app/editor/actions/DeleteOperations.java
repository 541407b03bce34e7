/*
 * Computes edits of a layout tree built from Cell lists, each as a new tree plus a cursor or
 * selection, for deletion and for a set of named editing commands. Paths are Cell lists of child
 * indices that end with a side marker (labelBefore, labelBehind, labelInside) or with a range
 * cell. deleteSelection is the entry point for deletion. A selection goes through deleteAtPosition
 * and deleteSelectionRec. A cursor goes through deleteRecursive, then deleteInAlgebra,
 * deleteWithTarget or deleteAtEdge, and from there deleteOuter, deleteInner, deleteInterro, the
 * table helpers and the bracket-aware string helpers. applyCommand dispatches the other commands
 * (color, frame, table conversion, paragraph format, duplication, encoding). Results are either a
 * (tree, cursor) pair or a list of candidate entries with a preview and a rank, and null means no
 * edit.
 */
package app.editor.actions;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.DigitBox;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MetaHelper;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.MathUtils;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.quiz.report.QuizReportBuilder;
import app.text.Log;
import app.text.StringUtils;

/**
 * Holds only static members, so every call receives the tree and the paths it works on; the two
 * bracket strings are the only shared state.
 */
public final class DeleteOperations {
    /**
     * Characters treated as openers by findForward and findBackward; only membership is tested
     * with indexOf, so their order does not have to mirror closeBrackets.
     */
    protected static String openBrackets = "{[(";
    protected static String closeBrackets = ")]}";

    /**
     * mode "del" means forward delete and any other value means backspace. Returns a (tree,
     * cursor[, selection]) cell, a list of candidate entries, or null when nothing can be deleted.
     * allText and wholeBlock widen the deletion to a whole column or a whole row or block.
     */
    public static MathNode deleteSelection(EditorBlock parent, MathNode letter, MathNode selStart,
                                           MathNode selEnd,
                                           String mode, boolean allText, boolean wholeBlock) {
        // Lets the editor drop its pending input character first; the tree edit below still runs
        // afterwards.
        if (parent.isInputActive()) {
            parent.deleteInputChar();
        }
        // An existing selection takes precedence over the cursor, and selStart plays no part on
        // this branch.
        if (selEnd != LabelKeys.labelNothing) {
            MathNode type = Cell.car(selEnd);
            // A selection tagged as an operator produces no edit.
            if (type == LabelKeys.labelOperator) {
                return null;
            }
            // The labelExpression tag is stripped so that what remains is a plain path of indices.
            if (type == LabelKeys.labelExpression) {
                selEnd = Cell.cdr(selEnd);
            }
            MathNode result;
            // A path of zero or one element selects at top level, e.g. (3), so the whole content
            // is replaced by an empty text paragraph with the editor's initial cursor.
            if (Cell.length(selEnd) < 2) {
                MathNode node = LayoutBlock.wrapTextParagraph(letter.getRight(), letter.getText());
                result = new Cell(node, ExprOps.initialCursor(parent, node), LabelKeys.labelNothing);
            } else {
                result = deleteAtPosition(parent, letter, selEnd, false);
            }
            return result;
        }
        // From here on there is a cursor but no selection. Elements whose name starts with
        // "meta-", or equals "traduction", refuse deletion of a whole text or a whole block.
        String name = parent.getElementName();
        if ((name.startsWith("meta-") || name.equals("traduction")) && (allText || wholeBlock)) {
            return null;
        }
        // For a whole-block delete, the selection is tested against an answer table. The two
        // length bounds accept exactly blockLength + 5; for example a block path of length 2 needs
        // a position path of length 7. Only then is the table's 'D' command applied.
        if (wholeBlock) {
            MathNode selected = selStart;
            if (selected == LabelKeys.labelNothing) {
                selected = selEnd;
            }
            if (selected != LabelKeys.labelNothing &&
                ExprOps.hasLocationPrecise(letter, selected, LabelKeys.labelAnswer, LabelKeys.labelAnswer)) {
                MathNode block = ExprOps.locateWith(letter, selected, LabelKeys.labelAnswer,
                    LabelKeys.labelAnswer);
                MathNode expr = ExprOps.positionAround(letter, selected);
                int exprLength = Cell.length(expr);
                int blockLength = Cell.length(block);
                if (exprLength > blockLength + 4 && exprLength < blockLength + 6) {
                    return TableCommands.applyTableCommand(parent, letter, selected, block, expr, 'D',
                        allText,
                        wholeBlock);
                }
            }
        }
        // With no cursor there is nothing to delete from.
        if (selStart == LabelKeys.labelNothing) {
            return null;
        }
        // Called only for its effect on the cursor position; its return value is discarded.
        CursorMovement.adjustPosition(letter, selStart);

        boolean del = mode.equals("del");
        // A cursor inside a labelText box is handled here, without going through deleteRecursive.
        if (ExprOps.hasLocation(letter, selStart, LabelKeys.labelText)) {
            MathNode textPath = ExprOps.locate(letter, selStart, LabelKeys.labelText);
            MathNode textNode = ExprOps.simplify(textPath, letter);
            // subPath is the part of the cursor below the text node: its head is the child index
            // and its last element is the side.
            MathNode subPath = Cell.nthCell(selStart, Cell.length(textPath));
            MathNode side = Cell.lastElement(subPath);
            MathNode newText = null;
            MathNode replacement = null;
            int cnt = FormulaParser.getChildCount(textNode);
            int index = Cell.carInt(subPath);
            // A text holding one atomic child, outside an answer, is replaced by a placeholder
            // with the cursor inside it, whatever the direction.
            if (cnt == 1 &&
                TextBox.isAtomic(FormulaParser.getFirstChild(textNode)) &&
                !ExprOps.hasLocationPrecise(letter, selStart, LabelKeys.labelAnswer, LabelKeys.labelAll)) {
                newText = FormulaParser.placeholder(textNode.getText());
                replacement = new Cell(LabelKeys.labelInside);
            } else {
                // Backspace before the first child, or delete behind the last child, has nothing
                // to remove; && binds tighter than || here, so these are two separate conditions.
                if (!del && index == 0 && side == LabelKeys.labelBefore ||
                    del && index == cnt - 1 && side == LabelKeys.labelBehind) {
                    return null;
                }
                // A single non-atomic child is replaced by a one-space text, with the cursor
                // placed before child 0.
                if (cnt == 1) {
                    newText = deleteOuterSingle(textNode.getText());
                    replacement = new Cell(CachedNumber.zero, LabelKeys.labelBefore);
                } else {
                    // deleteAtEdge returns a pair: the rebuilt text node first and the cursor
                    // inside it second.
                    MathNode pair = deleteAtEdge(textNode, subPath, del);
                    newText = Cell.car(pair);
                    replacement = Cell.second(pair);
                }
            }
            // The new cursor is the path to the text node followed by the cursor inside the
            // replacement.
            return new Cell(TreeCursorEdit.replaceBasic(letter, textPath, newText),
                Cell.concatCopies(textPath, replacement));
        }
        // Whole-block or whole-text deletion needs the enclosing structured position; with none,
        // there is no edit.
        MathNode position = LabelKeys.labelNothing;
        if (wholeBlock || allText) {
            position = ExprOps.positionAround(letter, selStart);
            if (position == LabelKeys.labelNothing) {
                return null;
            }
        }
        // Otherwise the position is derived from the left end of the cursor path.
        if (position == LabelKeys.labelNothing) {
            position = ExprOps.positionFromLeft(letter, selStart);
        }
        if (position == LabelKeys.labelNothing) {
            return null;
        }
        // A table row is edited from its table, one level up.
        if (ExprOps.simplify(position, letter).getLeft() == LabelKeys.labelMatrixLi) {
            position = Cell.dropLastN(position, 1);
        }
        // The length of the position tells deleteRecursive how many levels to descend along
        // selStart before it edits.
        return deleteRecursive(parent, Cell.length(position), letter, selStart,
            del, allText, wholeBlock);
    }

    // Searches to the right for one of the characters of strList1 at the current bracket depth;
    // stops at an unmatched closing bracket.
    protected static int findForward(String strList1, StringBuffer textBuffer, int pos1) {
        // found stays -1 unless a match is hit. depth is set to -1 both on a match and on an
        // unmatched closer, and either one ends the loop. Example: searching ")" in "a(b)c)" from
        // index 0, the inner "(b)" raises depth to 1 and drops it back to 0, so index 5 is
        // returned.
        int depth = 0;
        int bufferLen = textBuffer.length();
        int found = -1;
        for (; pos1 < bufferLen && depth >= 0; pos1++) {
            String nextLetter = textBuffer.substring(pos1, pos1 + 1);
            // The match test comes before the bracket tests, so a searched bracket character is
            // found only at depth 0; at deeper levels it counts as a bracket.
            if (depth == 0 && strList1.indexOf(nextLetter) >= 0) {
                found = pos1;
                depth = -1;
            } else if (openBrackets.indexOf(nextLetter) >= 0) {
                depth++;
            } else if (closeBrackets.indexOf(nextLetter) >= 0) {
                depth--;
            }
        }
        return found;
    }

    // Searches to the left for one of the characters of strList1 at the current bracket depth;
    // stops at an unmatched opening bracket.
    protected static int findBackward(String strList1, StringBuffer textBuffer, int pos1) {
        // Mirror of findForward: openers lower depth and closers raise it. Example: searching "("
        // in "(a(b)" from index 4, the ")" and the inner "(" cancel out, so index 0 is returned.
        int depth = 0;
        int found = -1;
        for (; pos1 >= 0 && depth >= 0; pos1--) {
            String nextLetter = textBuffer.substring(pos1, pos1 + 1);
            if (depth == 0 && strList1.indexOf(nextLetter) >= 0) {
                found = pos1;
                depth = -1;
            } else if (openBrackets.indexOf(nextLetter) >= 0) {
                depth--;
            } else if (closeBrackets.indexOf(nextLetter) >= 0) {
                depth++;
            }
        }
        return found;
    }

    /**
     * level 1 removes only the character at pos1. Level 2 removes that parenthesis together with
     * its partner. Any higher level returns false, which tells the caller's loop that no wider
     * variant exists. Example: "(x+1)" with pos1 0 at level 2 becomes "x+1".
     */
    private static boolean deleteParenthesis(
        int level, StringBuffer textBuffer, int pos1) {
        if (level > 2) {
            return false;
        }
        if (level == 1) {
            textBuffer.delete(pos1, pos1 + 1);
            return true;
        }
        char first = textBuffer.charAt(pos1);
        if (first == '(') {
            // The partner search starts one past the parenthesis so the parenthesis itself is not
            // counted as depth.
            int closeIndex = findForward(")", textBuffer, pos1 + 1);
            if (closeIndex < 0) {
                return false;
            }
            // The later index is deleted first so that pos1 still points at the opening
            // parenthesis.
            textBuffer.delete(closeIndex, closeIndex + 1);
            textBuffer.delete(pos1, pos1 + 1);
        } else if (first == ')') {
            int mn = pos1;
            int openIndex = findBackward("(", textBuffer, pos1 - 1);
            if (openIndex < 0) {
                return false;
            }
            // Again the higher index, mn, goes first so that openIndex stays valid.
            textBuffer.delete(mn, mn + 1);
            textBuffer.delete(openIndex, openIndex + 1);
        }
        return true;
    }

    /**
     * Parentheses have up to two variants through deleteParenthesis. Every other bracket kind has
     * only a level-1 variant, so a higher level returns false for them.
     */
    private static boolean deleteBracket(
        int level, StringBuffer textBuffer, int pos1) {
        char first = textBuffer.charAt(pos1);
        if (first == '(' || first == ')') {
            return deleteParenthesis(level, textBuffer, pos1);
        }
        if (level > 1) {
            return false;
        }
        // Deleting a brace removes the whole brace group, from "{" through its matching "}"
        // inclusive.
        if (first == '{') {
            int bracketCloseIndex = findForward("}",
                textBuffer, pos1 + 1);
            if (bracketCloseIndex < 0) {
                return false;
            }
            textBuffer.delete(pos1, bracketCloseIndex + 1);
        } else if (first == '}') {
            int mn = pos1;
            int bracketOpenIndex = findBackward("{", textBuffer,
                pos1 - 1);
            if (bracketOpenIndex < 0) {
                return false;
            }
            textBuffer.delete(bracketOpenIndex, mn + 1);
        } else if (first == ']') {
            // After a "]", the text up to the next "[" or "}" at the same depth is removed when it
            // is non-empty. Then three characters after ESCAPE_BRACKET_MARK and three starting at
            // BRACKET_ESCAPE_MARK are removed, and ESCAPE_MARK_CHAR is inserted. A missing mark
            // returns false.
            int end = findForward("[}", textBuffer, pos1 + 1);
            if (end > pos1 + 1) {
                textBuffer.delete(pos1 + 1, end);
                int markIndex = textBuffer
                    .indexOf(StringUtils.ESCAPE_BRACKET_MARK);
                if (markIndex < 0) {
                    return false;
                }
                textBuffer.delete(markIndex + 1, markIndex + 4);
                int escapeIndex = textBuffer
                    .indexOf(StringUtils.BRACKET_ESCAPE_MARK);
                if (escapeIndex < 0) {
                    return false;
                }
                textBuffer.delete(escapeIndex, escapeIndex + 3);
                textBuffer.insert(escapeIndex + 1, StringUtils.ESCAPE_MARK_CHAR);
            }
        } else if (first == '[') {
            // The "[" case mirrors the "]" case, searching backwards for "]" or "{". When there is
            // no match, or it lies right next to the cursor, true is returned with the text
            // unchanged.
            int bracketOpenIndex = findBackward("]{", textBuffer,
                pos1 - 1);
            if (bracketOpenIndex < 0 || bracketOpenIndex >= pos1 - 1) {
                return true;
            }
            textBuffer.delete(bracketOpenIndex + 1, pos1);
            int markIndex = textBuffer.indexOf(StringUtils.BRACKET_Q_ESCAPE_MARK);
            if (markIndex < 0) {
                return false;
            }
            textBuffer.delete(markIndex + 1, markIndex + 4);
            int pp = textBuffer
                .indexOf(StringUtils.BRACKET_CLOSE_ESCAPE_MARK);
            if (pp < 0) {
                return false;
            }
            textBuffer.delete(pp + 1, pp + 4);
            textBuffer.insert(pp, StringUtils.ESCAPE_MARK_CHAR);

        } else {
            // Any other character is removed on its own.
            textBuffer.delete(pos1, pos1 + 1);
        }
        return true;
    }

    /**
     * pos1 is the index of the cursor mark, and the character right after it is examined; with
     * nothing after the mark there is no variant.
     */
    private static boolean deleteForwardToken(int level, StringBuffer textBuffer, int pos1) {
        if (pos1 >= textBuffer.length() - 1) {
            return false;
        }
        pos1++;
        // index is a one-element out-parameter: parseOperatorAt moves index[0] past the operator
        // it recognises.
        int[] index = new int[1];
        index[0] = pos1;
        MathNode token = FormulaParser.parseOperatorAt(textBuffer, index, true);

        // Plain characters (no operator) and parentheses are handled by deleteBracket, so they can
        // offer more than one level.
        if (token == null || token == LabelKeys.labelParenthesis) {
            return deleteBracket(level, textBuffer, pos1);
        }
        if (level > 1) {
            return false;
        }
        // A recognised operator is removed as a whole token, but only at level 1.
        textBuffer.delete(pos1, index[0]);
        return true;
    }

    /**
     * Backward counterpart of deleteForwardToken, looking at the character just before the cursor
     * mark.
     */
    private static boolean deleteBackwardToken(int level, StringBuffer textBuffer, int pos1) {
        if (pos1 <= 0) {
            return false;
        }
        pos1--;
        int[] index = new int[1];
        index[0] = pos1;
        // matchOperatorBefore moves index[0] back to the start of the operator that ends at pos1.
        MathNode token = FormulaParser.matchOperatorBefore(textBuffer, index, true);
        if (token == null || token == LabelKeys.labelParenthesis) {
            return deleteBracket(level, textBuffer, pos1);
        }
        if (level > 1) {
            return false;
        }
        // Deletes from the operator's start through pos1 inclusive.
        textBuffer.delete(index[0], pos1 + 1);
        return true;
    }

    // Deletes the character next to the cursor inside a text box.
    private static MathNode deleteAtEdge(MathNode mArg, MathNode cursorPath, boolean del) {
        // A text of at most one character is not edited here; the caller receives null.
        if (MathNode.toTextOrEmpty(mArg, 'M', false).length() <= 1) {
            return null;
        }
        // The cursor head is either a side marker for the whole box or a child index, in which
        // case the last element gives the side within it.
        MathNode val = Cell.car(cursorPath);
        int size = FormulaParser.getChildCount(mArg);
        MathNode nCons = Cell.lastElement(cursorPath);
        int removeIndex;
        // Before the whole box: backspace has nothing to remove, and delete removes child 0.
        if (val == LabelKeys.labelBefore) {
            if (!del) {
                removeIndex = -1;
            } else {
                removeIndex = 0;
            }
        } else if (val == LabelKeys.labelBehind) {
            if (del) {
                removeIndex = -1;
            } else {
                removeIndex = size - 1;
            }
        } else {
            // Example with 4 children and cursor (2 labelBehind): delete removes child 3 and the
            // cursor stays; backspace removes child 2 and the cursor becomes (1 labelBehind).
            removeIndex = MathNode.getSize(val);
            if (nCons == LabelKeys.labelBefore) {
                if (removeIndex == 0 && !del) {
                    removeIndex = -1;
                } else if (del) {
                    // Deleting the last child while standing before it moves the cursor behind the
                    // previous child. For example, with 3 children, (2 labelBefore) removes child
                    // 2 and gives (1 labelBehind).
                    if (removeIndex == size - 1) {
                        cursorPath = new Cell(CachedNumber.intern(removeIndex - 1),
                            LabelKeys.labelBehind);
                    }
                } else {
                    // Backspace before child i removes child i-1, and the cursor stays before the
                    // same child, now at index i-1.
                    removeIndex--;
                    cursorPath = new Cell(CachedNumber.intern(removeIndex), LabelKeys.labelBefore);
                }
            } else if (removeIndex == size - 1 && del) {
                removeIndex = -1;
            } else if (del) {
                removeIndex++;
            } else if (removeIndex == 0) {
                cursorPath = new Cell(CachedNumber.intern(removeIndex), LabelKeys.labelBefore);
            } else {
                cursorPath = new Cell(CachedNumber.intern(removeIndex - 1), LabelKeys.labelBehind);
            }
        }

        // -1 marks a deletion past the edge of the box; null is returned and the caller decides.
        if (removeIndex < 0) {
            return null;
        }
        // The box is rebuilt with its original left, right and text attributes around the
        // shortened child list.
        MathNode remaining = Cell.removeAt(Cell.copy(mArg.getParent()), removeIndex);
        MathNode res = FormulaParser.build(mArg.getLeft(), mArg.getRight(),
            remaining, mArg.getText());
        return new Cell(res, cursorPath);
    }

    /**
     * Descends recDepth levels along cursorPath and splices each level's result back into its
     * parent. A cursor before the whole element with backspace, or behind it with delete, yields
     * null.
     */
    private static MathNode deleteRecursive(EditorBlock parent, int recDepth, MathNode mArg,
                                            MathNode cursorPath, boolean del, boolean allText,
                                            boolean wholeBlock) {
        MathNode val = Cell.car(cursorPath);
        if (val == LabelKeys.labelBefore && !del || val == LabelKeys.labelBehind && del) {
            return null;
        }
        ExprOps.setBound(cursorPath, mArg);
        // At section level, a paragraph boundary is crossed when deleting forward at a paragraph's
        // end or backspacing at a paragraph's start; the two neighbouring paragraphs are then
        // merged.
        if (recDepth == 1 && mArg.getLeft() == LabelKeys.labelSection) {
            boolean firstElseLast = ExprOps.matchesTail(cursorPath, mArg) && del;
            if (ExprOps.isReachable(LabelKeys.labelParagraph, cursorPath, mArg) && del ||
                firstElseLast
                || ExprOps.isInOrder(LabelKeys.labelParagraph, cursorPath, mArg) && !del) {
                // ntree indexes the first of the two paragraphs; backspace works on the previous
                // one, so a cursor in paragraph 3 merges paragraphs 2 and 3.
                int ntree = Cell.carInt(cursorPath);
                if (!del) {
                    ntree--;
                }
                MathNode thisPara = FormulaParser.getArgAt(mArg, ntree);
                MathNode nextPara = FormulaParser.getArgAt(mArg, ntree + 1);
                if (thisPara != null && nextPara != null) {
                    // merge the two paragraphs, then delete at the junction
                    MathNode thisChildren;
                    // When firstElseLast holds, the first paragraph contributes no items and
                    // offsetLen is 0.
                    if (firstElseLast) {
                        thisChildren = null;
                    } else {
                        thisChildren = Cell.copy(thisPara.getParent());
                    }
                    int offsetLen = Cell.length(thisChildren);
                    // A word in the next paragraph's format is placed at the junction, and
                    // deleteMixedElements then removes exactly that element. Example: with 4 items
                    // in the first paragraph, the junction is item 4, and items 3 and 5 become
                    // candidates for merging.
                    MathNode thisP = Cell.append2(thisChildren, TextBox.wordOf(nextPara.getText()));
                    MathNode nextP = Cell.copy(nextPara.getParent());
                    MathNode answer = deleteMixedElements(parent, FormulaParser.build(LabelKeys.labelParagraph,
                        thisPara.getRight(), Cell.concatInPlace(thisP, nextP),
                        thisPara.getText()), offsetLen, offsetLen);
                    // Paragraph ntree is dropped from the section and the merged result is spliced
                    // in at index ntree.
                    MathNode remaining = Cell.removeAt(Cell.copy(mArg.getParent()), ntree);
                    return TreeCursorEdit.spliceResults(
                        FormulaParser.build(LabelKeys.labelSection, mArg.getRight(), remaining,
                            mArg.getText()), ntree,
                        answer);
                }
            }
        }
        // A wrapper found on the last level of the descent goes straight to deleteWithTarget.
        if (recDepth == 1 && FormulaParser.isWrapper(mArg)) {
            return deleteWithTarget(parent, mArg, cursorPath, del,
                allText, wholeBlock);
        }
        // Still above the target: step into the child named by the cursor head and splice the
        // child's result back in at that index.
        if (recDepth > 0) {
            int wn = Cell.carInt(cursorPath);
            return TreeCursorEdit.spliceResults(mArg, wn, deleteRecursive(parent, recDepth - 1,
                FormulaParser.getArgAt(mArg, wn), Cell.cdr(cursorPath), del,
                allText, wholeBlock));
        }
        // At the target, paragraphs, text boxes and everything else each take their own deletion
        // path.
        if (mArg.getLeft() == LabelKeys.labelParagraph) {
            return deleteInAlgebra(parent, mArg, cursorPath, del, allText,
                wholeBlock);
        }
        if (mArg instanceof TextBox) {
            return deleteAtEdge(mArg, cursorPath, del);
        }
        return deleteWithTarget(parent, mArg, cursorPath, del,
            allText, wholeBlock);
    }

    /**
     * True when selectionEnd lies exactly one level below the nearest matrix, table or array group
     * element, for instance a group at (1 2) and a selection (1 2 x); deleteSelectionRec then
     * deletes rows.
     */
    public static boolean addHeaderMetadata(MathNode letter, MathNode selectionEnd) {
        MathNode groupItem = ExprOps.locateWith(letter, selectionEnd, LabelKeys.labelGroup,
            new Cell(LabelKeys.labelMatrix,
                LabelKeys.labelTable, LabelKeys.labelArray));
        if (groupItem == LabelKeys.labelNothing) {
            return false;
        }
        if (Cell.length(selectionEnd) == Cell.length(groupItem) + 1) {
            return true;
        }
        return false;
    }

    public static MathNode deleteAtPosition(EditorBlock parent, MathNode letter, MathNode target,
                                            boolean del) {
        // A null target clears everything to an empty text paragraph.
        if (target == null) {
            MathNode newelt = LayoutBlock.wrapTextParagraph(letter.getRight(),
                letter.getText());
            return new Cell(newelt, ExprOps.initialCursor(parent, newelt));
        }
        MathNode pCons = ExprOps.positionFromRightB(letter, target);
        if (pCons == LabelKeys.labelNothing) {
            return null;
        }
        int rowSize = Cell.length(pCons);
        MathNode table = ExprOps.simplify(pCons, letter);
        // The selection picks cells of a table row, one level below the row.
        if (table.getLeft() == LabelKeys.labelMatrixLi && Cell.length(target) == rowSize + 1) {
            MathNode cpos = Cell.lastElement(target);
            MathNode cells;
            // A Cell here is a range whose tail lists column indices; a forward delete over such a
            // range makes no edit. A plain index selects a single column.
            if (cpos instanceof Cell) {
                if (del) {
                    return null;
                }
                cells = Cell.cdr(cpos);
            } else {
                cells = new Cell(cpos);
            }
            MathNode artt = table.getParent();
            MathNode rowOK = null;
            int nn = 0;
            while (artt != null) {
                MathNode item = Cell.car(artt);
                // Each selected cell is emptied according to its kind: a text becomes a one-space
                // text, a section becomes an empty section, and anything else becomes a
                // placeholder. Unselected cells are kept as they are.
                if (Cell.memberInt(nn, cells) != null) {
                    if (item.getLeft() == LabelKeys.labelText) {
                        item = deleteOuterSingle(item.getText());
                    } else if (item.getLeft() == LabelKeys.labelSection) {
                        item = LayoutBlock.wrapTextSection(item.getRight(),
                            item.getText());
                    } else {
                        item = FormulaParser.placeholder(table.getText());
                    }
                }
                // Cells are consed in reverse and reversed afterwards, so the original column
                // order is kept.
                rowOK = Cell.cons(item, rowOK);
                artt = Cell.cdr(artt);
                nn++;
            }
            MathNode rows = TreeCursorEdit.replaceBasic(letter, pCons,
                FormulaParser.build(table.getLeft(), null, Cell.reverse(rowOK), table.getText()));
            MathNode newSelection = ExprOps.shiftSide(rows, target, "gauche");
            // The single candidate holds the rebuilt tree, the shifted selection and no cursor.
            return new Cell(new Cell(rows, newSelection, LabelKeys.labelNothing));
        }
        // Every other selection is removed by the recursive walk down rowSize levels.
        return deleteSelectionRec(parent, rowSize, letter, target);
    }

    public static MathNode deleteSelectionRec(EditorBlock parent, int depth, MathNode tree,
                                              MathNode path) {
        // A path ending in a Symbol is only logged; processing still continues.
        if (Cell.lastElement(path) instanceof Symbol) {
            Log.error("deleteOuBackSpaceSelectionRec, pp=" + path);
        }
        // Deleting an entire section leaves an empty section with the cursor at (0 0 labelBefore).
        if (depth == 0 && path == null && tree.getLeft() == LabelKeys.labelSection) {
            return new Cell(LayoutBlock.wrapTextSection(tree.getRight(), tree.getText()),
                new Cell(CachedNumber.zero, CachedNumber.zero, LabelKeys.labelBefore), LabelKeys.labelNothing);
        }
        // A range on a section or paragraph is turned into first and last indices. For (labelM 2 3
        // 4), first is 2 and last is 4; a single index n gives first = last = n.
        if (depth <= 1 && Cell.length(path) == 1
            && (tree.getLeft() == LabelKeys.labelSection || tree.getLeft() == LabelKeys.labelParagraph)) {
            MathNode range = Cell.car(path);
            int first;
            int last;
            if (range instanceof Cell) {
                first = Cell.secondInt(range);
                last = CachedNumber.getSize(Cell.lastElement(range));
            } else {
                first = CachedNumber.getSize(range);
                last = first;
            }
            return deleteMixedElements(parent, tree, first, last);
        }
        // Whole rows of a header group are deleted as table rows; the null cursor path puts the
        // cursor in column 0.
        if (depth == 1 && addHeaderMetadata(tree, path)) {
            return deleteRowOrColumn(parent, tree, null, path, 'L');
        }
        // Descend one level and lift the child's result back into this tree.
        if (depth > 0) {
            int index = Cell.carInt(path);
            return TreeCursorEdit.liftResults(tree, index,
                deleteSelectionRec(parent, depth - 1, FormulaParser.getArgAt(tree, index), Cell.cdr(path)));
        }
        // At the leaf, the tree itself is returned with the cursor placed on path.
        return TreeCursorEdit.cursorPlaced(tree, path, true);
    }

    /**
     * Removes children first..last inclusive of a paragraph or section and tries to join the
     * neighbours on each side. The result is a (node, cursor) pair, a list of ranked candidates,
     * or null. Any exception is logged and gives null.
     */
    private static MathNode deleteMixedElements(EditorBlock parent, MathNode paragraph, int first, int last) {
        try {
            int count = FormulaParser.getChildCount(paragraph);
            int removed = last - first + 1;
            MathNode type = paragraph.getLeft();
            MathNode context = paragraph.getRight();
            String format = paragraph.getText();
            // When every child is removed, an empty paragraph or an empty section is left, the
            // section keeping its first child's format.
            if (count == removed) {
                MathNode empty;
                if (type == LabelKeys.labelParagraph) {
                    empty = LayoutBlock.emptyParagraph(context, format);
                } else {
                    empty = LayoutBlock.wrapTextSection(context, FormulaParser.getFirstChild(paragraph).getText());
                }
                return new Cell(empty, new Cell(LabelKeys.labelBefore));
            }
            MathNode children = paragraph.getParent();
            MathNode results = null;
            // remaining keeps the children before first and after last. For example, 6 children
            // with first 2 and last 3 leave children 0, 1, 4 and 5.
            MathNode remaining = Cell.concatInPlace(Cell.takeFirst(children, first),
                Cell.copy(Cell.nthCell(children, last + 1)));
            // A range that touches either end has no pair of neighbours to join; the cursor goes
            // before or behind the whole node.
            if (first == 0 || last == count - 1) {
                MathNode newParagraph = FormulaParser.build(type, context, remaining, format);
                Cell cursor;
                if (first == 0) {
                    cursor = new Cell(LabelKeys.labelBefore);
                } else {
                    cursor = new Cell(LabelKeys.labelBehind);
                }
                return new Cell(newParagraph, cursor);
            }
            MathNode before = FormulaParser.getArgAt(paragraph, first - 1);
            MathNode after = FormulaParser.getArgAt(paragraph, last + 1);
            // Product operators and opaque neighbours are never merged, so null is returned.
            if (FormulaParser.isProductOperator(before) || FormulaParser.isProductOperator(after)
                || FormulaParser.isOpaque(before) || FormulaParser.isOpaque(after)) {
                return null;
            }
            // In a section, or when exactly one neighbour is a space, the neighbours stay apart
            // and the cursor sits before the element that followed the range.
            if (type == LabelKeys.labelSection
                || before.getLeft() == LabelKeys.labelSpace && after.getLeft() != LabelKeys.labelSpace
                || before.getLeft() != LabelKeys.labelSpace && after.getLeft() == LabelKeys.labelSpace) {
                MathNode newParagraph = FormulaParser.build(type, context, remaining, format);
                Cell cursor = new Cell(CachedNumber.intern(first), LabelKeys.labelBefore);
                return new Cell(newParagraph, cursor);
            }
            // the elements around the deleted range may be merged, as math and/or as text
            int mathRank = 3;
            int textRank = 5;
            boolean mergeAsMath = false;
            boolean mergeAsText = false;
            boolean bothSpaces = before.getLeft() == LabelKeys.labelSpace && after.getLeft() == LabelKeys.labelSpace;
            String beforeText = FormulaParser.toTextWithMode(before, 'V');
            String afterText = FormulaParser.toTextWithMode(after, 'V');
            // Two math nodes merge as math. Literal or quoted neighbours, or texts with a space,
            // merge only as math. Two words merge only as text. Any other pair offers both kinds.
            if (!bothSpaces) {
                if (before instanceof MathUtils && after instanceof MathUtils) {
                    mergeAsMath = true;
                } else if (MathNode.getAttributeNode(before, (Object) LabelKeys.labelLiteral) == null
                    && MathNode.getAttributeNode(after, (Object) LabelKeys.labelLiteral) == null) {
                    if (MathNode.getAttributeNode(before, (Object) LabelKeys.labelQuoted) == null
                        && MathNode.getAttributeNode(after, (Object) LabelKeys.labelQuoted) == null) {
                        if (beforeText.indexOf(" ") < 0 && afterText.indexOf(" ") < 0) {
                            if (before.getLeft() == LabelKeys.labelWord && after.getLeft() == LabelKeys.labelWord) {
                                mergeAsText = true;
                            } else {
                                mergeAsMath = true;
                                mergeAsText = true;
                                if (beforeText.length() > afterText.length() && before instanceof MathUtils
                                    || afterText.length() > beforeText.length() && after instanceof MathUtils) {
                                    mathRank = 5;
                                    textRank = 3;
                                }
                            }
                        } else {
                            mergeAsMath = true;
                        }
                    } else {
                        mergeAsMath = true;
                    }
                } else {
                    mergeAsMath = true;
                }
            }
            // A math-only merge first tries pasting the right-hand neighbour behind the left one,
            // into the paragraph without the range and without that neighbour; a successful paste
            // is returned directly.
            if (mergeAsMath && !mergeAsText && !bothSpaces) {
                MathNode cursor = Cell.append2(new Cell(first - 1), LabelKeys.labelBehind);
                results = ClipboardPaste.pasteFormula(parent, false, after,
                    FormulaParser.replaceChildren(paragraph, Cell.concatInPlace(Cell.takeFirst(paragraph.getParent(), first),
                        Cell.copy(Cell.nthCell(paragraph.getParent(), last + 2)))),
                    cursor, LabelKeys.labelNothing, false);
                if (results != null) {
                    return results;
                }
            }
            // A text merge reparses both neighbours written as source, with math nodes in the
            // "[!format!text]" form.
            if (mergeAsText || bothSpaces) {
                String beforeSource;
                if (before instanceof MathUtils) {
                    beforeSource = "[!" + before.getText() + "!" + beforeText + "]";
                } else {
                    beforeSource = MathNode.toTextOrEmpty(before, 'M', true);
                }
                // offset is the child count of the first element parsed from the left-hand source,
                // and it places the cursor at the join inside the merged element.
                int offset = FormulaParser.getChildCount(FormulaParser.getFirstChild(
                    MathNode.parseParagraph(null, beforeSource, true, true, "telQuel", context)));
                String afterSource;
                if (after instanceof MathUtils) {
                    afterSource = "[!" + after.getText() + "!" + afterText + "]";
                } else {
                    afterSource = MathNode.toTextOrEmpty(after, 'M', true);
                }
                MathNode mergedChildren = MathNode.parseParagraph(null, beforeSource + afterSource, true,
                    true, "telQuel", context).getParent();
                MathNode merged;
                // A trailing space element produced by the parse is dropped from a text merge of
                // more than one item.
                if (mergeAsText && Cell.length(mergedChildren) > 1
                    && Cell.lastElement(mergedChildren).getLeft() == LabelKeys.labelSpace) {
                    merged = Cell.takeFirst(mergedChildren, Cell.length(mergedChildren) - 1);
                } else {
                    merged = Cell.copy(mergedChildren);
                }
                // The two neighbours sit at first-1 and first in remaining. With remaining c0, c1,
                // c4, c5 and first 2, the result is c0, merged, c5.
                MathNode newChildren = Cell.concat3(Cell.takeFirst(remaining, first - 1), merged,
                    Cell.copy(Cell.nthCell(remaining, first + 1)));
                MathNode newParagraph = FormulaParser.build(LabelKeys.labelParagraph, context, newChildren, format);
                Cell cursor = new Cell(CachedNumber.intern(first - 1), CachedNumber.intern(offset),
                    LabelKeys.labelBefore);
                MathNode label = TextBox.label(Translator.translateText(parent.rootElement, "Texte"), "");
                results = Cell.cons(new Cell(newParagraph, cursor, LabelKeys.labelNothing, label,
                    CachedNumber.intern(textRank)), results);
            }
            // Each parse of the left source, the cursor mark and the right source becomes one math
            // candidate, styled from the left neighbour if it is math, otherwise from the right.
            if (mergeAsMath) {
                MathNode newChildren = Cell.copy(remaining);
                MathNode styleSource = after;
                if (before instanceof MathUtils) {
                    styleSource = before;
                }
                int[] style = StyleCodes.readFormat(FormulaParser.firstLeaf(styleSource));
                String beforeSource = MathNode.toTextOrEmpty(before, 'M', false);
                String afterSource = MathNode.toTextOrEmpty(after, 'M', false);
                for (MathNode parsed = MathNode.parseEtCurseur(parent,
                    beforeSource + StringUtils.ESCAPE_MARK + afterSource, true,
                    before.getText()); parsed != null; parsed = Cell.cdr(parsed)) {
                    MathNode candidate = Cell.car(parsed);
                    MathNode node = StyleCodes.applyFormat(Cell.car(candidate), style);
                    // Each candidate is rebuilt from remaining: the left neighbour is removed and
                    // the right one, now at first-1, is overwritten, so candidates do not share
                    // edits.
                    newChildren = Cell.removeAt(Cell.copy(remaining), first - 1);
                    Cell.setAt(newChildren, first - 1, node);
                    MathNode newParagraph = FormulaParser.build(LabelKeys.labelParagraph, context, newChildren, format);
                    // The cursor is the merged element's index followed by the cursor the parser
                    // reported inside the candidate.
                    MathNode cursor = Cell.cons(CachedNumber.intern(first - 1), Cell.second(candidate));
                    MathNode label = MathNode.parseStr(null, Translator.translateText(parent.rootElement, "Math"),
                        true, "");
                    results = Cell.cons(new Cell(newParagraph, cursor, LabelKeys.labelNothing, label,
                        CachedNumber.intern(mathRank)), results);
                }
                // When both kinds apply, the math candidates are prepended to the text candidate
                // in a single list.
                return results;
            }
            return results;
        } catch (Exception e) {
            Log.error("deleteElementsDeMixte : " + e.getMessage());
            return null;
        }
    }

    private static MathNode deleteInAlgebra(EditorBlock parent, MathNode mArg, MathNode cursorPath,
                                            boolean del, boolean allText, boolean wholeBlock) {
        // The cursor is normalised first, so the index and side read below refer to the child
        // being edited.
        prepareDelete(cursorPath, mArg, del);
        ExprOps.setBound(cursorPath, mArg);
        MathNode rest = Cell.cdr(cursorPath);
        int index = Cell.carInt(cursorPath);
        // Backspace before the first child, or delete behind the last child, of the paragraph has
        // nothing to remove.
        if (!del && index == 0 && Cell.car(rest) == LabelKeys.labelBefore
            || del && index == FormulaParser.getChildCount(mArg) - 1 && Cell.car(rest) == LabelKeys.labelBehind) {
            return null;
        }
        MathNode child = FormulaParser.getArgAt(mArg, index);
        // One-character text boxes, empty nodes, product operators, opaque nodes and literals are
        // removed as whole children, so their neighbours may merge.
        if (child instanceof TextBox && FormulaParser.getChildCount(child) == 1 || MathNode.isEmptyNode(child)
            || FormulaParser.isProductOperator(child) || FormulaParser.isOpaque(child)
            || child.getLeft() == LabelKeys.labelLiteral) {
            return deleteMixedElements(parent, mArg, index, index);
        }
        MathNode newChild;
        // Anything else is edited inside the child, and the result is spliced back in at its
        // index.
        if (child instanceof TextBox) {
            newChild = deleteAtEdge(child, rest, del);
        } else {
            newChild = deleteWithTarget(parent, child, rest, del, allText, wholeBlock);
        }
        return TreeCursorEdit.spliceResults(mArg, index, newChild);
    }

    /**
     * Walks down through layout blocks to the paragraph holding the cursor. At a boundary between
     * two children, the side marker is set so that the cursor belongs to the child the deletion
     * should hit.
     */
    private static void fixBoundary(MathNode cursorDestination, MathNode mArg,
                                    boolean del) {
        // A cursor that already starts with a side marker has nothing below it to adjust.
        if (Cell.car(cursorDestination) instanceof Symbol) {
            return;
        }
        if (!(mArg instanceof LayoutBlock)) {
            return;
        }
        if (mArg.getLeft() != LabelKeys.labelParagraph) {
            fixBoundary(Cell.cdr(cursorDestination), FormulaParser.findArgument(mArg,
                Cell.car(cursorDestination)),
                del);
            return;
        }
        // A number in second place means the cursor is inside a child rather than between
        // children, so it is left alone.
        if (Cell.second(cursorDestination) instanceof CachedNumber) {
            return;
        }
        MathNode split = ExprOps.leftmostTail(mArg, cursorDestination);
        MathNode left = Cell.car(split);
        MathNode right = Cell.second(split);
        // At the paragraph start the cursor binds to the first child and at the end to the last.
        // Between two children, delete binds forward (labelBefore) and backspace binds backward
        // (labelBehind).
        boolean boundFirst;
        if (left == null) {
            boundFirst = true;
        } else if (right == null) {
            boundFirst = false;
        } else if (del) {
            boundFirst = true;
        } else {
            boundFirst = false;
        }
        if (boundFirst && Cell.lastElement(cursorDestination) == LabelKeys.labelBehind) {
            ExprOps.setAtIndex(cursorDestination, 1, LabelKeys.labelBefore);
        } else if (!boundFirst && Cell.lastElement(cursorDestination) == LabelKeys.labelBefore) {
            ExprOps.setAtIndex(cursorDestination, -1, LabelKeys.labelBehind);
        }
    }

    /**
     * Moves the cursor toward labelTop first, so that fixBoundary sees the normalised path;
     * labelNothing is left untouched.
     */
    private static void prepareDelete(MathNode cursorPath, MathNode mArg, boolean del) {
        if (cursorPath == LabelKeys.labelNothing) {
            return;
        }
        CursorMovement.applyDirection(mArg, cursorPath, LabelKeys.labelTop);
        fixBoundary(cursorPath, mArg, del);
    }

    // Moves the cursor across an empty neighbouring argument of a grid-like element.
    private static void adjustRowEdge(
        MathNode ll1, MathNode parent, boolean del) {
        // Recurses down the path until only an (index, side) pair is left, tracking the argument
        // the pair belongs to.
        if (Cell.length(ll1) > 2) {
            adjustRowEdge(Cell.cdr(ll1),
                FormulaParser.findArgument(parent, Cell.car(ll1)), del);
            return;
        }
        // Only elements whose type has a grid layout are adjusted.
        if (MathNode.getAttributeNode(parent.getLeft(), (Object) LabelKeys.labelLayout) != LabelKeys.labelGrid) {
            return;
        }
        MathNode first = Cell.car(ll1);
        if (!(first instanceof CachedNumber)) {
            return;
        }
        MathNode side = Cell.lastElement(ll1);
        int size = CachedNumber.getSize(first);
        int numberOfArgs = FormulaParser.getArgumentCount(parent);
        MathNode parArt = parent.getSubscript();
        // Delete behind argument size, when this is not the last argument and the subscript entry
        // at size has no third element, turns the side to labelBefore. The backspace case checks
        // entry size-1 and turns labelBefore to labelBehind.
        if (del && side == LabelKeys.labelBehind && size < numberOfArgs - 1) {
            if (Cell.third(Cell.nth(parArt, size)) == null) {
                ExprOps.setAtIndex(ll1, 1, LabelKeys.labelBefore);
            }
        } else if (!del && side == LabelKeys.labelBefore && size > 0
            && Cell.third(Cell.nth(parArt, size - 1)) == null) {
            ExprOps.setAtIndex(ll1, -1, LabelKeys.labelBehind);
        }
    }

    /**
     * div is the enclosing structured (table-like) position of the cursor, if any. Row or column
     * deletion, emptying a cell and ordinary deletion all branch from here.
     */
    protected static MathNode deleteWithTarget(EditorBlock parent, MathNode mArg,
                                               MathNode cursorPath, boolean del,
                                               boolean allText, boolean wholeBlock) {
        MathNode div = ExprOps.positionAround(mArg, cursorPath);
        MathNode cellPath = null;
        if (!del && div != LabelKeys.labelNothing) {
            // cellPath starts at the row index. Backspace with the cursor inside column 0, as in
            // (r 0 labelInside), is treated as a whole-row deletion.
            cellPath = Cell.nthCell(cursorPath, Cell.length(div) - 1);
            if (!allText && !wholeBlock && Cell.second(cellPath) == CachedNumber.zero
                && Cell.third(cellPath) == LabelKeys.labelInside) {
                wholeBlock = true;
            }
        }
        if (allText || wholeBlock) {
            // Backspace with a table around the cursor deletes a column for allText and a row for
            // wholeBlock.
            if (!del && div != LabelKeys.labelNothing) {
                // 'C' removes a column, 'L' a line
                char command;
                if (allText) {
                    command = 'C';
                } else {
                    command = 'L';
                }
                MathNode containerType = ExprOps.chainRest(div, mArg).getLeft();
                boolean allowed;
                if (command == 'L') {
                    int row = Cell.carInt(cellPath);
                    // The row index must reach the container's labelMinRows attribute, and
                    // TableCommands must allow it; for example, with minRows 1, row 0 cannot be
                    // deleted and null is returned.
                    allowed = row >= MathNode.getAttributeInt(containerType, (Object) LabelKeys.labelMinRows)
                        && TableCommands.canDeleteRow(mArg, row);
                } else {
                    int column = Cell.secondInt(cellPath);
                    allowed = column >= MathNode.getAttributeInt(containerType, (Object) LabelKeys.labelMinColumns)
                        && TableCommands.canDeleteColumn(mArg, column);
                }
                if (allowed) {
                    return deleteRowOrColumn(parent, mArg, cursorPath, div, command);
                }
                return null;
            }
            // Delete cuts the cursor down to the cell and marks it labelInside, so deleteInterro
            // empties that cell.
            if (del && div != LabelKeys.labelNothing) {
                cursorPath = Cell.append2(Cell.takeFirst(cursorPath, Cell.length(div) + 1), LabelKeys.labelInside);
            }
        }
        if (Cell.lastElement(cursorPath) == LabelKeys.labelInside) {
            return deleteInterro(mArg, cursorPath, del, allText, wholeBlock);
        }
        return deleteOuter(parent, mArg, cursorPath, del);
    }

    /**
     * When the cursor is in a cell of a structured element, deleteInner runs on that cell with the
     * rest of the path, and the result is spliced back along the cell's path.
     */
    private static MathNode deleteOuter(EditorBlock parent, MathNode mArg, MathNode cursorPath, boolean del) {
        MathNode outer = ExprOps.positionAround(mArg, cursorPath);
        if (outer == LabelKeys.labelNothing) {
            return deleteInner(parent, mArg, cursorPath, del);
        }
        int wn = Cell.length(outer);
        MathNode index = Cell.nth(cursorPath, wn);
        MathNode todel = Cell.append2(Cell.copy(outer), index);
        MathNode rest = Cell.nthCell(cursorPath, wn + 1);
        return TreeCursorEdit.spliceResultsAlong(mArg, todel, deleteInner(parent,
            ExprOps.simplify(todel, mArg),
            rest, del));
    }

    private static MathNode deleteInner(EditorBlock parent, MathNode mArg, MathNode cursorPath, boolean del) {
        // The copied frame is adjusted for grid edges and moved toward labelBottom without
        // changing cursorPath itself.
        MathNode frame = Cell.copy(cursorPath);
        adjustRowEdge(frame, mArg, del);
        CursorMovement.applyDirection(mArg, frame, LabelKeys.labelBottom);

        MathNode atype = ExprOps.simplify(frame, mArg).getLeft();
        MathNode group = MathNode.getAttributeNode(atype, (Object) LabelKeys.labelGroup);
        MathNode lc = Cell.lastElement(frame);
        // A cursor at an edge that faces into a block element (or, for backspace, an index group)
        // removes that element's boundary instead of characters.
        if ((lc == LabelKeys.labelBefore && del || lc == LabelKeys.labelBehind && !del)
            && (MathNode.getAttributeNode(atype, (Object) LabelKeys.labelBlock) != null
            || !del && group == LabelKeys.labelIndex)) {
            return deleteRowBoundary(mArg, frame, del);
        }
        MathNode slotPath = ExprOps.stripLast(cursorPath);
        MathNode side = Cell.lastElement(cursorPath);
        // atSlotEdge means the deletion would leave the enclosing slot: backspace at its start, or
        // delete at its end.
        boolean atSlotEdge = side == LabelKeys.labelBefore && !del || side == LabelKeys.labelBehind && del;

        if (slotPath != LabelKeys.labelError) {
            MathNode slot = ExprOps.simplify(slotPath, mArg);
            MathNode slotType = slot.getLeft();
            MathNode slotChildren = slot.getParent();
            // A three-child matching-type slot whose third child is labelDnd drops its trailing
            // children. It keeps one child when the second is empty and two otherwise, and leaves
            // the cursor before child 0.
            if (FormulaParser.isMatchingType(slotType) && Cell.length(slotChildren) == 3
                && Cell.third(slotChildren).getLeft() == LabelKeys.labelDnd
                && (!atSlotEdge && Cell.penultimateElement(cursorPath) == LabelKeys.labelScriptSlot
                || !del && Cell.penultimateElement(cursorPath) == LabelKeys.labelBaseSlot && side == LabelKeys.labelBefore)) {
                int kept;
                if (FormulaParser.isEmptyNode(Cell.second(slotChildren))) {
                    kept = 1;
                } else {
                    kept = 2;
                }
                MathNode f = TreeCursorEdit.replaceBasic(mArg, slotPath,
                    FormulaParser.replaceChildren(slot, Cell.takeFirst(slotChildren, kept)));
                return new Cell(f, Cell.appendPair(slotPath, CachedNumber.zero, LabelKeys.labelBefore));
            }
            // Deleting across the edge of a block slot unwraps that block.
            if (MathNode.getAttributeNode(slotType, (Object) LabelKeys.labelBlock) != null && atSlotEdge) {
                return unwrapBlock(mArg, cursorPath, del);
            }
        }

        String fontName = StyleCodes.getFullFormat(mArg);
        int[] realFontFamily = StyleCodes.readFormat(mArg);

        // The element is written out as text with ESCAPE_MARK at the cursor; without the mark no
        // string-level edit is possible.
        StringBuffer stbuffer = new StringBuffer();
        FormulaParser.writeTerm(mArg, null, cursorPath,
            StringUtils.ESCAPE_MARK, 'M', false, false, true,
            stbuffer);
        int cursorBegin = stbuffer.indexOf(StringUtils.ESCAPE_MARK);
        if (cursorBegin < 0) {
            return null;
        }
        int cursorIndex = -1;
        char prevChar = ' ';
        // prevChar is the character in the deletion direction. When it is a parenthesis, brFaked
        // makes the preview a highlighted bracket pattern instead of the parsed result.
        if (del && cursorBegin + 1 < stbuffer.length()) {
            cursorIndex = cursorBegin + 1;
        }
        if (!del && cursorBegin > 0) {
            cursorIndex = cursorBegin - 1;
        }
        if (cursorIndex >= 0) {
            prevChar = stbuffer.charAt(cursorIndex);
        }
        boolean brFaked = prevChar == '(' || prevChar == ')';
        boolean parenthesisDeleted = true;
        MathNode results = null;
        StringBuffer textBuffer = new StringBuffer();
        int level = 1;
        int rank = 5;
        // each pass deletes a wider range around the cursor and collects the parsed candidates
        while (parenthesisDeleted) {
            textBuffer.setLength(0);
            textBuffer.append(stbuffer);
            if (del) {
                parenthesisDeleted = deleteForwardToken(level, textBuffer, cursorBegin);
            } else {
                parenthesisDeleted = deleteBackwardToken(level, textBuffer, cursorBegin);
            }
            if (parenthesisDeleted) {
                FormulaParser.checksumLetter(textBuffer);
                for (MathNode an = MathNode.parseEtCurseur(parent, textBuffer.toString(), true,
                    mArg.getText()); an != null; an = Cell.cdr(an)) {
                    // Each parse is restyled with the element's format and font and checked before
                    // it is stored back into the candidate.
                    MathNode elt = Cell.car(an);
                    MathNode starCons = FormulaParser.buildOperator(
                        StyleCodes.applyFormat(Cell.car(elt), realFontFamily), fontName);
                    FormulaParser.checkAndReport("deleteOuBackSpaceDansAlgebre", starCons);
                    Cell.setCar(elt, starCons);
                    MathNode preview;
                    if (brFaked) {
                        String pattern;
                        if (level == 1) {
                            if (prevChar == '(') {
                                pattern = "(@";
                            } else {
                                pattern = "@)";
                            }
                        } else {
                            pattern = "(@)";
                        }
                        preview = FormulaParser.build(LabelKeys.labelHighlight, null,
                            new Cell(MathNode.parseStr(null, pattern, true, "")), "");
                    } else {
                        preview = FormulaParser.cloneNode(starCons);
                    }
                    MathNode entry = Cell.appendListOf3(elt, LabelKeys.labelNothing,
                        preview, CachedNumber.intern(rank));
                    // For a parenthesis deletion, only candidates with fewer nodes than the
                    // original element are kept.
                    if (!brFaked || FormulaParser.nodeCount(starCons) < FormulaParser.nodeCount(mArg)) {
                        results = Cell.cons(entry, results);
                    }
                }
            }
            level++;
            if (brFaked && Preferences.preferenceEnabled) {
                rank++;
                continue;
            }
            rank--;
        }
        // The list was built by consing, so reversing it puts lower levels first.
        return Cell.reverse(results);
    }

    protected static MathNode deleteInterro(
        MathNode parent, MathNode target, boolean del,
        boolean allText, boolean wholeBlock) {
        // labelError means there is no enclosing slot, so there is nothing to delete here.
        MathNode slotPath = ExprOps.stripLast(target);
        if (slotPath == LabelKeys.labelError) {
            return null;
        }
        MathNode slot = ExprOps.simplify(slotPath, parent);
        MathNode index = Cell.nth(target, Cell.length(slotPath));
        MathNode type = slot.getLeft();
        MathNode child = FormulaParser.findArgument(slot, index);
        int count = FormulaParser.getChildCount(slot);
        MathNode firstChild = FormulaParser.getFirstChild(slot);
        int position = CachedNumber.getSize(index);
        int arity = FormulaParser.getOperandCount(type);
        String format = slot.getText();
        // In a slot whose type has a labelSpace attribute, a plain deletion of a non-wrapper child
        // only clears that child to a placeholder.
        if (!allText && !wholeBlock && type != LabelKeys.labelMatrixLi
            && MathNode.getAttributeNode(type, (Object) LabelKeys.labelSpace) != null
            && FormulaParser.isNonWrapper(child)) {
            MathNode empty = TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(child.getText()));
            MathNode newChildren = Cell.setAt(Cell.copy(slot.getParent()), position, empty);
            return Cell.appendListOf3(TreeCursorEdit.replaceNode(parent, slotPath,
                    FormulaParser.build(slot.getLeft(), slot.getRight(), newChildren, format), true, true),
                LabelKeys.labelNothing, Symbol.ofEscaped("efface"), CachedNumber.secondaryRank);
        }
        // Matrix rows: a locked table refuses the edit. A table with one row and one cell
        // disappears, either by recursing one level up or by becoming a placeholder; otherwise
        // deleteInMatrixRow decides.
        if (type == LabelKeys.labelMatrixLi) {
            MathNode tablePath = Cell.allButLast(slotPath);
            MathNode table = ExprOps.simplify(tablePath, parent);
            if (MathNode.getAttributeNode(table.getLeft(), (Object) LabelKeys.labelLocked) != null) {
                return null;
            }
            if (count <= 1 && FormulaParser.getChildCount(table) <= 1) {
                MathNode outer = ExprOps.simplify(Cell.allButLast(tablePath), parent);
                if (outer instanceof LayoutBlock
                    && MathNode.getAttributeNode(outer.getLeft(), (Object) LabelKeys.labelBlock) == null) {
                    return deleteInterro(parent, tablePath, del, allText, wholeBlock);
                }
                return TreeCursorEdit.replaceNode(parent, tablePath,
                    TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(parent.getText())),
                    true, true);
            }
            return deleteInMatrixRow(parent, target, del, allText, wholeBlock);
        }
        MathNode replacement = null;
        // Clearing position 1 of an index-exponent keeps argument 2 and becomes labelPower;
        // clearing position 2 keeps argument 1 and becomes labelIndex.
        if (type == LabelKeys.labelIndexExponent && position > 0) {
            MathNode base = firstChild;
            if (!del) {
                base = TreeCursorEdit.cursorOf(LabelKeys.labelBehind, base);
            }
            MathNode newType;
            MathNode kept;
            if (position == 1) {
                newType = LabelKeys.labelPower;
                kept = FormulaParser.getArgAt(slot, 2);
            } else {
                newType = LabelKeys.labelIndex;
                kept = FormulaParser.getArgAt(slot, 1);
            }
            replacement = FormulaParser.build(newType, null, new Cell(base, kept), format);
            if (del) {
                replacement = TreeCursorEdit.cursorOf(LabelKeys.labelBehind, replacement);
            }
        } else if (arity == 1 && position >= arity) {
            MathNode base = TreeCursorEdit.cursorOf(LabelKeys.labelBefore, firstChild);
            MathNode second = FormulaParser.getArgAt(slot, 1);
            MathNode third = FormulaParser.getArgAt(slot, 2);
            if (position == arity && FormulaParser.isEmptyNode(third)
                || position == arity + 1 && FormulaParser.isEmptyNode(second)) {
                replacement = FormulaParser.build(type, null, new Cell(base), format);
            } else if (position == arity + 1) {
                replacement = FormulaParser.build(type, null, new Cell(base, second), format);
            } else {
                replacement = FormulaParser.build(type, null, new Cell(base, FormulaParser.emptyNode(), third), format);
            }
        } else if (arity == 2 && position >= arity) {
            MathNode base = firstChild;
            if (!del) {
                base = TreeCursorEdit.cursorOf(LabelKeys.labelBehind, base);
            }
            MathNode second = FormulaParser.getArgAt(slot, 1);
            if (del) {
                second = TreeCursorEdit.cursorOf(LabelKeys.labelBefore, second);
            }
            MathNode third = FormulaParser.getArgAt(slot, 2);
            MathNode fourth = FormulaParser.getArgAt(slot, 3);
            if (position == arity && FormulaParser.isEmptyNode(fourth)
                || position == arity + 1 && FormulaParser.isEmptyNode(third)) {
                replacement = FormulaParser.build(type, null, new Cell(base, second), format);
            } else if (position == arity + 1) {
                replacement = FormulaParser.build(type, null, new Cell(base, second, third), format);
            } else {
                replacement = FormulaParser.build(type, null,
                    new Cell(base, second, FormulaParser.emptyNode(), fourth), format);
            }
        } else if (index == CachedNumber.zero && (arity == 1 || count == 1
            || type == LabelKeys.labelPower || type == LabelKeys.labelIndex)) {
            if (slotPath != null) {
                MathNode outerPath = ExprOps.stripLast(slotPath);
                MathNode outer = ExprOps.simplify(outerPath, parent);
                if (outer != null && MathNode.getAttributeNode(outer.getLeft(), (Object) LabelKeys.labelRemovable) != null) {
                    return TreeCursorEdit.replaceNode(parent, outerPath,
                        TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(parent.getText())),
                        true, true);
                }
                if (outer != null && outer.getLeft() == LabelKeys.labelBigOperator
                    && (slot.getLeft() == LabelKeys.labelLowerBound || slot.getLeft() == LabelKeys.labelUpperBound)) {
                    return deleteInterro(parent, slotPath, del, allText, wholeBlock);
                }
            }
            replacement = TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(parent.getText()));
        } else if (arity != 2 && (arity < 102 || count != 2) && type != LabelKeys.labelIndexExponent) {
            // This branch continues only for arity 101 with more than one child or arity 102 with
            // more than two, and then drops just the operand at index; any other case is logged
            // and yields null.
            if ((arity != 101 || count <= 1) && (arity != 102 || count <= 2)) {
                Log.error("deleteOuBackSpaceInterro : cas non prevu");
                return null;
            }
            replacement = TreeCursorEdit.replaceOperandAt(slot, new Cell(index), LabelKeys.labelNothing, true, 1);
        } else {
            // Two-operand case: the other operand replaces the element, with the cursor before it
            // when position 0 was cleared and behind it otherwise.
            int keptIndex;
            if (type == LabelKeys.labelIndexExponent) {
                keptIndex = 0;
            } else {
                keptIndex = 1 - position;
            }
            MathNode kept = FormulaParser.getArgAt(slot, keptIndex);
            if (position == 0) {
                replacement = TreeCursorEdit.cursorOf(LabelKeys.labelBefore, kept);
            } else {
                replacement = TreeCursorEdit.cursorOf(LabelKeys.labelBehind, kept);
            }
        }
        if (replacement == null) {
            return null;
        }
        return TreeCursorEdit.replaceNode(parent, slotPath, replacement, true, true);
    }

    /**
     * Works on the cell at (rowIndex, column) of a table reached through path. It returns up to
     * two candidates: the row shifted left and the column shifted up.
     */
    protected static MathNode deleteInMatrixRow(MathNode tree, MathNode path, boolean del,
                                                boolean allText, boolean wholeBlock) {
        MathNode rowPath = ExprOps.stripLast(path);
        MathNode row = ExprOps.simplify(rowPath, tree);
        int column = CachedNumber.getSize(Cell.nth(path, Cell.length(rowPath)));
        MathNode tablePath = Cell.allButLast(rowPath);
        MathNode table = ExprOps.simplify(tablePath, tree);
        int rowIndex = CachedNumber.getSize(Cell.nth(path, Cell.length(tablePath)));
        MathNode results = null;
        MathNode cell = FormulaParser.getArgAt(row, column);
        // A plain deletion of a non-wrapper cell only clears that cell to a placeholder.
        if (!allText && !wholeBlock && FormulaParser.isNonWrapper(cell)) {
            MathNode empty = TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(cell.getText()));
            MathNode newCells = Cell.setAt(Cell.copy(row.getParent()), column, empty);
            MathNode newRow = FormulaParser.build(LabelKeys.labelMatrixLi, row.getRight(), newCells, row.getText());
            MathNode newRows = Cell.setAt(Cell.copy(table.getParent()), rowIndex, newRow);
            return Cell.appendListOf3(TreeCursorEdit.replaceNode(tree, tablePath,
                    FormulaParser.build(table.getLeft(), table.getRight(), newRows, table.getText()), true, true),
                LabelKeys.labelNothing, Symbol.ofEscaped("efface"), CachedNumber.tertiaryRank);
        }
        if (!allText && !wholeBlock) {
            return null;
        }
        // Whole-block deletion in any column but the last removes the cell and appends a
        // placeholder at the row's end, so the cells to its right shift left.
        if (wholeBlock && column < FormulaParser.getChildCount(row) - 1) {
            MathNode cells = Cell.append2(Cell.removeAt(Cell.copy(row.getParent()), column),
                FormulaParser.placeholder(row.getText()));
            MathNode shifted = Cell.setAt(cells, column,
                TreeCursorEdit.cursorOf(LabelKeys.labelBefore, Cell.nth(cells, column)));
            MathNode newRow = FormulaParser.build(LabelKeys.labelMatrixLi, row.getRight(), shifted, row.getText());
            MathNode newRows = Cell.setAt(Cell.copy(table.getParent()), rowIndex, newRow);
            results = Cell.cons(Cell.appendListOf3(TreeCursorEdit.replaceNode(tree, tablePath,
                    FormulaParser.build(table.getLeft(), table.getRight(), newRows, table.getText()), true, true),
                LabelKeys.labelNothing, Symbol.ofEscaped("DecaleLigne"), CachedNumber.secondaryRank), results);
        }
        int rowCount = FormulaParser.getChildCount(table);
        // Whole-text deletion in any row but the last moves each cell of the column up one row,
        // from rowIndex down, and the last row receives a placeholder.
        if (allText && rowIndex < rowCount - 1) {
            // shift the cells of the column up by one row
            MathNode rows = Cell.copy(table.getParent());
            MathNode newRows = null;
            int index = 0;
            while (rows != null) {
                MathNode current = Cell.car(rows);
                if (index >= rowIndex) {
                    MathNode moved;
                    if (index == rowCount - 1) {
                        moved = FormulaParser.placeholder(current.getText());
                    } else {
                        // Cell.second(rows) is the next row, so this row takes that row's cell in
                        // the same column.
                        moved = FormulaParser.getArgAt(Cell.second(rows), column);
                    }
                    if (index == rowIndex) {
                        moved = TreeCursorEdit.cursorOf(LabelKeys.labelBefore, moved);
                    }
                    current = TreeCursorEdit.replaceChild(current, column, moved);
                }
                newRows = Cell.append2(newRows, current);
                rows = Cell.cdr(rows);
                index++;
            }
            MathNode rank = CachedNumber.primaryRank;
            if (allText) {
                rank = CachedNumber.tertiaryRank;
            }
            return Cell.cons(Cell.appendListOf3(TreeCursorEdit.replaceNode(tree, tablePath,
                    FormulaParser.build(table.getLeft(), table.getRight(), newRows, table.getText()), true, true),
                LabelKeys.labelNothing, Symbol.ofEscaped("DecaleColonne"), rank), results);
        }
        return results;
    }

    public static MathNode deleteRowOrColumn(EditorBlock parent, MathNode tree, MathNode path,
                                             MathNode slotPath, char command) {
        // slotPath ends with either a range cell, whose tail lists the row indices, or a single
        // row index. With no cursor path, the cursor column is 0.
        MathNode tablePath = Cell.allButLast(slotPath);
        MathNode table = ExprOps.simplify(tablePath, tree);
        MathNode last = Cell.lastElement(slotPath);
        MathNode rows;
        if (last instanceof Cell) {
            rows = Cell.cdr(last);
        } else {
            rows = new Cell(last);
        }
        int rowIndex = Cell.carInt(rows);
        int column;
        if (path == null) {
            column = 0;
        } else {
            column = CachedNumber.getSize(Cell.nth(path, Cell.length(slotPath)));
        }
        // Row deletion applies only while some rows would remain; a system refuses to lose its row
        // 0.
        if (command == 'L' && FormulaParser.getChildCount(table) > Cell.length(rows)) {
            if (table.getLeft() == LabelKeys.labelSystem && rowIndex == 0) {
                return null;
            }
            MathNode tableRows = Cell.copy(table.getParent());
            MathNode keptRows = null;
            MathNode removedRows = null;
            int index = 0;
            while (tableRows != null) {
                if (Cell.memberInt(index, rows) == null) {
                    keptRows = Cell.append2(keptRows, Cell.car(tableRows));
                } else {
                    removedRows = Cell.append2(removedRows, Cell.car(tableRows));
                }
                tableRows = Cell.cdr(tableRows);
                index++;
            }
            MathNode newRows = keptRows;
            // The cursor row is clamped to the rows left. With 4 rows and rows 1 and 3 deleted,
            // two rows remain, and a cursor row of 3 becomes 1.
            if (rowIndex >= Cell.length(newRows)) {
                rowIndex = Cell.length(newRows) - 1;
            }
            MathNode row = Cell.nth(newRows, rowIndex);
            MathNode rowsWithCursor = Cell.setAt(newRows, rowIndex, TreeCursorEdit.replaceChild(row, column,
                TreeCursorEdit.cursorOf(LabelKeys.labelBefore, FormulaParser.getArgAt(row, column))));
            String format = table.getText();
            // A system with a single uniform alignment also drops the alignment entry of the first
            // deleted row.
            if (table.getLeft() == LabelKeys.labelSystem && StyleAttrs.alignmentCount(table) == 1
                && StyleAttrs.alignment(table) == LabelKeys.labelUniform) {
                format = removeAlignmentAt(table, format, Cell.carInt(rows));
            }
            MathNode newTable = FormulaParser.build(table.getLeft(), null, rowsWithCursor, format);
            MathNode replaced = TreeCursorEdit.replaceNodeWith(tree, tablePath, newTable, true);
            MathNode newTree = Cell.car(replaced);
            MathNode cursor = Cell.second(replaced);
            // For a table at the root with a deep cursor path, the cursor is rebuilt from the
            // path's row and column, and the row is stepped back if it now points one past the
            // end.
            if (tablePath == null && Cell.length(path) > 2) {
                int cursorRow = Cell.intAt(path, 0);
                if (cursorRow == FormulaParser.getChildCount(newTable)) {
                    cursorRow--;
                }
                cursor = new Cell(CachedNumber.intern(cursorRow), Cell.second(path), LabelKeys.labelBefore);
            }
            return new Cell(new Cell(newTree, cursor, LabelKeys.labelNothing, Symbol.ofEscaped("supprLigne"),
                CachedNumber.primaryRank));
        }
        MathNode slotNode = ExprOps.simplify(slotPath, tree);
        // Column deletion applies only while the row has more than one cell; a system refuses to
        // lose its column 0.
        if (command == 'C' && FormulaParser.getChildCount(slotNode) > 1) {
            if (table.getLeft() == LabelKeys.labelSystem && column == 0) {
                return null;
            }
            MathNode tableRows = Cell.copy(table.getParent());
            MathNode newRows = null;
            MathNode removedCells = null;
            int cursorColumn = column;
            // Deleting the last column moves the cursor one column left, since that column
            // disappears.
            if (cursorColumn == FormulaParser.getChildCount(slotNode) - 1) {
                cursorColumn--;
            }
            int index = 0;
            while (tableRows != null) {
                MathNode row = Cell.car(tableRows);
                MathNode cells = Cell.copy(row.getParent());
                removedCells = Cell.append2(removedCells, Cell.nth(cells, column));
                MathNode remaining = Cell.removeAt(cells, column);
                if (index == rowIndex) {
                    remaining = Cell.setAt(remaining, cursorColumn,
                        TreeCursorEdit.cursorOf(LabelKeys.labelBefore, Cell.nth(remaining, cursorColumn)));
                }
                newRows = Cell.append2(newRows, FormulaParser.build(LabelKeys.labelMatrixLi, row.getRight(),
                    remaining, row.getText()));
                tableRows = Cell.cdr(tableRows);
                index++;
            }
            String format = table.getText();
            // Product-operator tables also drop the width entry of the deleted column, and
            // non-uniform systems drop its alignment entry.
            if (FormulaParser.isProductOperator(table)) {
                format = StyleAttrs.withColWidth(format, Cell.removeAt(Cell.copy(StyleAttrs.getColWidth(table)), column));
            }
            if (table.getLeft() == LabelKeys.labelSystem && StyleAttrs.alignmentCount(table) == 1
                && StyleAttrs.alignment(table) != LabelKeys.labelUniform) {
                format = removeAlignmentAt(table, format, column);
            }
            MathNode newTable = FormulaParser.build(table.getLeft(), table.getRight(), newRows, format);
            MathNode replaced = TreeCursorEdit.replaceNodeWith(tree, tablePath, newTable, true);
            MathNode newTree = Cell.car(replaced);
            MathNode cursor = Cell.second(replaced);
            if (tablePath == null && Cell.length(path) > 2) {
                int cursorCol = Cell.intAt(path, 1);
                if (cursorCol == FormulaParser.getChildCount(FormulaParser.getFirstChild(newTable))) {
                    cursorCol--;
                }
                cursor = new Cell(Cell.car(path), CachedNumber.intern(cursorCol), LabelKeys.labelBefore);
            }
            return new Cell(new Cell(newTree, cursor, LabelKeys.labelNothing, Symbol.ofEscaped("supprCol"),
                CachedNumber.primaryRank));
        }
        // When neither deletion applies (all rows selected, a single cell, or another command
        // letter), the candidate is a placeholder with the cursor inside.
        return new Cell(new Cell(FormulaParser.placeholder(table.getText()), new Cell(LabelKeys.labelInside),
            LabelKeys.labelNothing, Symbol.ofEscaped("suppr"), CachedNumber.primaryRank));
    }

    private static String removeAlignmentAt(MathNode table, String format, int index) {
        // Each attribute list that is present loses its entry at index, and the format string is
        // rebuilt around the shortened list.
        MathNode left = StyleAttrs.leftAttributes(table);
        if (left != null) {
            format = StyleAttrs.withLeftAttributes(format, Cell.removeAt(Cell.copy(left), index));
        }
        MathNode right = StyleAttrs.rightAttributes(table);
        if (right != null) {
            format = StyleAttrs.withRightAttributes(format, Cell.removeAt(Cell.copy(right), index));
        }
        return format;
    }

    /**
     * Removes the element reached by path as a whole, keeping content where the type allows. kept
     * is used only for power, index and index-exponent types; every other type becomes a
     * placeholder with secondaryRank.
     */
    private static MathNode deleteRowBoundary(MathNode tree, MathNode path, boolean del) {
        MathNode side = Cell.lastElement(path);
        MathNode slotPath = Cell.allButLast(path);
        MathNode slot = ExprOps.simplify(slotPath, tree);
        int argCount = FormulaParser.getArgumentCount(slot);
        MathNode type = slot.getLeft();
        MathNode group = MathNode.getAttributeNode(type, (Object) LabelKeys.labelGroup);
        boolean interro = FormulaParser.isWrapper(type);
        MathNode kept = null;
        MathNode rank = CachedNumber.tertiaryRank;
        if (type == LabelKeys.labelLiteral) {
            kept = null;
        } else if (argCount == 1 && interro) {
            MathNode first = FormulaParser.getFirstChild(slot);
            if (FormulaParser.getChildCount(first) == 1) {
                kept = FormulaParser.getFirstChild(first);
            }
        } else if (argCount != 1 && group != LabelKeys.labelIndex) {
            if (argCount >= 2 && !interro) {
                kept = FormulaParser.build(LabelKeys.labelSequence, null, Cell.copy(slot.getParent()), slot.getText());
                rank = CachedNumber.primaryRank;
            }
        } else {
            kept = FormulaParser.getFirstChild(slot);
        }
        MathNode results = null;
        if (type != LabelKeys.labelPower && type != LabelKeys.labelIndex
            && type != LabelKeys.labelIndexExponent) {
            MathNode empty = TreeCursorEdit.cursorOf(LabelKeys.labelInside, FormulaParser.placeholder(tree.getText()));
            results = Cell.append2(results, Cell.appendListOf3(TreeCursorEdit.replaceNodeWith(tree, slotPath, empty, true),
                LabelKeys.labelNothing, previewFor(tree, slotPath, empty), CachedNumber.secondaryRank));
        } else if (kept != null) {
            // The kept content takes the cursor on the same side the cursor had on the removed
            // element.
            MathNode replacement = TreeCursorEdit.cursorOf(side, kept);
            results = Cell.append2(results, Cell.appendListOf3(TreeCursorEdit.replaceNodeWith(tree, slotPath, replacement, true),
                LabelKeys.labelNothing, previewFor(tree, slotPath, replacement), rank));
        }
        return results;
    }

    private static MathNode previewFor(MathNode tree, MathNode path, MathNode node) {
        // An empty replacement cannot show what is lost, so the preview highlights the original
        // node at path instead.
        if (MathNode.isEmptyNode(node)) {
            return FormulaParser.build(LabelKeys.labelHighlight, null, new Cell(ExprOps.simplify(path, tree)), "");
        }
        return node;
    }

    private static MathNode unwrapBlock(MathNode tree, MathNode path, boolean del) {
        // A tree whose own type is a wrapper is not unwrapped here.
        if (FormulaParser.isWrapper(tree.getLeft())) {
            return null;
        }
        MathNode slotPath = ExprOps.stripLast(path);
        MathNode slot = ExprOps.simplify(slotPath, tree);
        MathNode type = slot.getLeft();
        int argCount = FormulaParser.getArgumentCount(slot);
        MathNode replacement = null;
        // The only cell of a one-row table replaces the whole table; a row in a larger table is
        // left alone.
        if (argCount == 1 && type == LabelKeys.labelMatrixLi) {
            MathNode tablePath = Cell.allButLast(slotPath);
            if (FormulaParser.getChildCount(ExprOps.simplify(tablePath, tree)) == 1) {
                MathNode first = FormulaParser.getFirstChild(slot);
                replacement = TreeCursorEdit.cursorOf(Cell.lastElement(path), first);
                slotPath = tablePath;
            }
        } else if (argCount == 1) {
            MathNode first = FormulaParser.getFirstChild(slot);
            replacement = TreeCursorEdit.cursorOf(Cell.lastElement(path), first);
        } else if (argCount >= 2 && type != LabelKeys.labelMatrixLi) {
            int index = Cell.intAt(path, Cell.length(slotPath));
            MathNode children = Cell.copy(slot.getParent());
            MathNode child = Cell.nth(children, index);
            Cell.setAt(children, index, TreeCursorEdit.cursorOf(Cell.lastElement(path), child));
            if (argCount == 2 && FormulaParser.getOperandCount(type) != 101 || index == 0 && !del
                || index == argCount - 1 && del) {
                replacement = FormulaParser.build(LabelKeys.labelSequence, null, children, slot.getText());
            } else {
                // Otherwise the child is grouped with its neighbour, the previous one for
                // backspace. For example, 3 children, index 1 and delete give c0 and sequence(c1,
                // c2).
                if (!del) {
                    index--;
                }
                MathNode left = Cell.nth(children, index);
                MathNode right = Cell.nth(children, index + 1);
                Cell.setAt(children, index, FormulaParser.build(LabelKeys.labelSequence, null,
                    new Cell(left, right), slot.getText()));
                replacement = FormulaParser.replaceChildren(slot, Cell.removeAt(children, index + 1));
            }
        }
        if (replacement == null) {
            return null;
        }
        return TreeCursorEdit.replaceNode(tree, slotPath, replacement, true, true);
    }

    private static MathNode convertTable(MathNode tree, MathNode path, String command) {
        boolean toTable = command.equals("to_tableau");
        // Converts the nearest table or array around path. "to_tableau" goes one way and any other
        // command the other way, and a table already of the target kind yields null.
        MathNode tablePath = ExprOps.locateWith(tree, path, LabelKeys.labelGroup,
            new Cell(LabelKeys.labelTable, LabelKeys.labelArray));
        if (tablePath == LabelKeys.labelNothing) {
            return null;
        }
        MathNode table = ExprOps.simplify(tablePath, tree);
        if (FormulaParser.isProductOperator(table)) {
            if (toTable) {
                return null;
            }
        } else {
            if (!toTable) {
                return null;
            }
            // A conversion to the "to_tableau" form also requires the table to sit directly in a
            // paragraph.
            if (ExprOps.chainRest(tablePath, tree).getLeft() != LabelKeys.labelParagraph) {
                return null;
            }
        }
        MathNode newTree = TreeCursorEdit.replaceBasic(tree, tablePath,
            convertTableCells(table, 25, Cell.second(tree.getRight()), toTable));
        // The result has neither cursor nor selection.
        return new Cell(new Cell(newTree, LabelKeys.labelNothing, LabelKeys.labelNothing));
    }

    private static MathNode convertTableCells(MathNode table, int width, MathNode style, boolean toTable) {
        // context carries the layout width and style into every cell built below; nested tables
        // get width 10.
        Cell context = new Cell(CachedNumber.intern(width), style);
        MathNode rows = table.getParent();
        MathNode newRows = null;
        StringBuffer buffer = new StringBuffer();
        for (; rows != null; rows = Cell.cdr(rows)) {
            MathNode cells = Cell.car(rows).getParent();
            MathNode newCells = null;
            for (; cells != null; cells = Cell.cdr(cells)) {
                MathNode cell = Cell.car(cells);
                MathNode newCell;
                if (toTable) {
                    MathNode content;
                    // For the "to_tableau" direction, each cell becomes a section with one
                    // paragraph. Text cells are reparsed with a trailing space ensured; other
                    // cells are followed by a one-space element, or become just that space when
                    // empty.
                    if (cell.getLeft() == LabelKeys.labelText) {
                        String text = MathNode.toTextOrEmpty(cell, '0', false);
                        // The empty-string test comes first so that charAt is never called on an
                        // empty text; "ab" becomes "ab ".
                        if (text.equals("") || text.charAt(text.length() - 1) != ' ') {
                            text = text + " ";
                        }
                        content = MathNode.parseParagraph(null, text, true, true, "", context);
                    } else {
                        MathNode items = new Cell(TextBox.spaces(1, ""));
                        if (!MathNode.isEmptyNode(cell)) {
                            items = Cell.cons(cell, items);
                        }
                        content = FormulaParser.build(LabelKeys.labelParagraph, context, items, "");
                    }
                    newCell = FormulaParser.build(LabelKeys.labelSection, context, new Cell(content), "");
                } else {
                    // For the other direction, only sections give content, taken from their first
                    // non-blank paragraph; everything else falls back to an empty placeholder.
                    if (cell.getLeft() != LabelKeys.labelSection) {
                        newCell = null;
                    } else {
                        MathNode paragraphs;
                        for (paragraphs = cell.getParent(); paragraphs != null
                            && LayoutBlock.isBlankItem(Cell.car(paragraphs)); paragraphs = Cell.cdr(paragraphs)) {
                        }
                        if (paragraphs == null) {
                            newCell = null;
                        } else {
                            MathNode paragraph = Cell.car(paragraphs);
                            MathNode items = Cell.stripTaggedTail(paragraph.getParent());
                            buffer.setLength(0);
                            if (items == null) {
                                newCell = null;
                            } else {
                                newCell = Cell.car(items);
                                if (Cell.length(items) > 1) {
                                    // several items: keep a short plain text
                                    for (; items != null; items = Cell.cdr(items)) {
                                        buffer.append(MathNode.toTextOrEmpty(Cell.car(items), '0', false));
                                    }
                                    // Multiple items are flattened to plain text capped at 20
                                    // characters; a 25-character text keeps its first 20.
                                    if (buffer.length() > 20) {
                                        buffer.setLength(20);
                                    }
                                    newCell = LayoutBlock.toText(buffer.toString(), paragraph.getText());
                                } else if (FormulaParser.isProductOperator(newCell)) {
                                    newCell = convertTableCells(newCell, 10, style, toTable);
                                } else if (!(newCell instanceof MathUtils)) {
                                    newCell = TableCommands.convertCell(newCell, '0');
                                }
                            }
                        }
                    }
                    if (newCell == null) {
                        newCell = FormulaParser.placeholder("");
                    }
                }
                newCells = Cell.cons(newCell, newCells);
            }
            newRows = Cell.cons(FormulaParser.build(LabelKeys.labelMatrixLi, null, Cell.reverse(newCells), ""), newRows);
        }
        MathNode type = table.getLeft();
        MathNode targetType;
        if (toTable) {
            // The target type comes from an attribute of the source type; when it is missing, the
            // original table is returned and the converted rows are discarded.
            targetType = MathNode.getAttributeNode(type, (Object) Symbol.of("tableauAssocie"));
        } else {
            targetType = MathNode.getAttributeNode(type, (Object) Symbol.of("tableMathAssociee"));
        }
        if (targetType == null) {
            return table;
        }
        return FormulaParser.build(targetType, null, Cell.reverse(newRows), "");
    }

    private static MathNode duplicate(EditorBlock parent, MathNode tree, MathNode selStart, MathNode selEnd) {
        MathNode blockPath;
        // With no selection, the cursor must lie at least two levels below the block, and the
        // block's child on the cursor path is the one duplicated.
        if (selEnd != LabelKeys.labelNothing) {
            blockPath = ExprOps.positionAfter(tree, selEnd);
        } else {
            if (selStart == LabelKeys.labelNothing) {
                return null;
            }
            blockPath = ExprOps.positionAfter(tree, selStart);
            int depth = Cell.length(blockPath);
            if (depth >= Cell.length(selStart) - 1) {
                return null;
            }
            MathNode index = Cell.nth(selStart, depth);
            selEnd = Cell.append2(Cell.copy(blockPath), index);
        }
        // Elements whose copy mode is labelCopyNone are not duplicated.
        if (ExprOps.hasLocationPrecise(tree, selEnd, LabelKeys.labelCopyMode, LabelKeys.labelCopyNone)) {
            return null;
        }
        MathNode node = ExprOps.simplify(selEnd, tree);
        // Only math nodes that are not product operators are copied. The copy is a new block
        // holding the node and a space, inserted right after the original block.
        if (node instanceof MathUtils && !FormulaParser.isProductOperator(node)) {
            MathNode copy = FormulaParser.replaceChildren(ExprOps.simplify(blockPath, tree),
                new Cell(node, TextBox.spaces(1, node.getText())));
            MathNode outerPath = Cell.allButLast(blockPath);
            MathNode outer = ExprOps.simplify(outerPath, tree);
            int index = CachedNumber.getSize(Cell.lastElement(blockPath));
            MathNode newTree = TreeCursorEdit.replaceBasic(tree, outerPath,
                FormulaParser.replaceChildren(outer, Cell.insertAt(Cell.copy(outer.getParent()), index + 1, copy)));
            // The cursor goes to position 0 of the inserted block; it is returned in the third
            // slot of the result.
            MathNode cursor = Cell.appendPair(outerPath, CachedNumber.intern(index + 1), CachedNumber.zero);
            return new Cell(new Cell(newTree, LabelKeys.labelNothing, cursor));
        }
        return null;
    }

    public static MathNode trimSelectionPath(MathNode tree, MathNode path) {
        if (path == null) {
            return path;
        }
        MathNode last = Cell.lastElement(path);
        // A path ending in a plain index needs no trimming.
        if (last instanceof CachedNumber) {
            return path;
        }
        MathNode parentPath = Cell.allButLast(path);
        MathNode node = ExprOps.simplify(parentPath, tree);
        // A range needs at least two indices after its tag. Leading and trailing space elements
        // are dropped, and a single survivor becomes a plain index. For example, (p (labelM 3 4
        // 5)) with 3 and 5 as spaces becomes (p 4).
        if (node instanceof LayoutBlock && Cell.length(last) > 2) {
            // drop leading and trailing spaces from the selected range
            MathNode range = Cell.cdr(last);
            if (FormulaParser.findArgument(node, Cell.car(range)).getLeft() == LabelKeys.labelSpace) {
                range = Cell.cdr(range);
            }
            if (Cell.length(range) > 1
                && FormulaParser.findArgument(node, Cell.lastElement(range)).getLeft() == LabelKeys.labelSpace) {
                range = Cell.allButLast(range);
            }
            if (Cell.length(range) == 1) {
                return Cell.append2(parentPath, Cell.car(range));
            }
            return Cell.append2(parentPath, Cell.cons(LabelKeys.labelM, range));
        }
        return path;
    }

    private static MathNode encodeText(EditorBlock parent, MathNode tree, String command) {
        // Runs only when AppConfig.isHidden is set and the tree is a code block.
        if (!AppConfig.isHidden) {
            return null;
        }
        if (tree.getLeft() != LabelKeys.labelCodeBlock) {
            return null;
        }
        // The trimmed plain text of the first child's first child is encoded for "coder" and
        // decoded otherwise, then reparsed as a section.
        String text = MathNode.toPlainText(FormulaParser.getFirstChild(FormulaParser.getFirstChild(tree))).trim();
        String converted;
        if (command.equals("coder")) {
            converted = MathNode.encodeChecked(text);
        } else {
            converted = MathNode.decodeChecked(text);
        }
        MathNode newTree = LayoutBlock.wrapSection(MathNode.parseParagraph(parent, converted, true, false, "", tree.getRight()),
            tree, tree.getRight(), true);
        return new Cell(new Cell(newTree, LabelKeys.labelNothing, LabelKeys.labelNothing, Symbol.of(command),
            CachedNumber.tertiaryRank));
    }

    public static MathNode applyCommand(EditorBlock parent, MathNode tree, MathNode selStart, MathNode selEnd,
                                        String command, boolean allText, boolean wholeBlock) {
        // "coder", "decoder" and "dupliquer" return straight from their own helpers.
        if (command.equals("coder") || command.equals("decoder")) {
            return encodeText(parent, tree, command);
        }
        if (command.equals("dupliquer")) {
            return duplicate(parent, tree, selStart, selEnd);
        }
        // Other commands act on the selection end, or on the cursor when there is no selection.
        MathNode target = selEnd;
        if (target == LabelKeys.labelNothing) {
            target = selStart;
        }
        if (target == LabelKeys.labelNothing) {
            return null;
        }
        MathNode result = null;
        // Color commands need a real selection; leading and trailing spaces are trimmed from it
        // before the color is applied.
        if (command.equals("rouge") || command.equals("orange") || command.equals("bleu") || command.equals("vert")
            || command.equals("noir") || command.equals("xxx")) {
            if (selEnd == LabelKeys.labelNothing) {
                return null;
            }
            MathNode colorPath = trimSelectionPath(tree, selEnd);
            MathNode styledPath = ExprOps.countRelation(tree, colorPath);
            MathNode selectedPath = colorPath;
            if (styledPath != LabelKeys.labelNothing && ExprOps.simplify(styledPath, tree) instanceof MathUtils) {
                MathNode styledSelection = styledPath;
            }
            return applyColor(tree, colorPath, command);
        }
        // "cadre" toggles a frame around the selection end.
        if (command.equals("cadre")) {
            return toggleFrame(tree, selEnd);
        }
        if (command.equals("to_tableau") || command.equals("to_table_math")) {
            return convertTable(tree, target, command);
        }
        if (command.equals("citer") || command.equals("center") || command.equals("left") || command.equals("normal")
            || command.equals("title") || command.equals("h1") || command.equals("h2")) {
            result = formatParagraph(tree, target, command, allText, wholeBlock);
        } else if (command.indexOf("citer") == 0) {
            MathNode context = tree.getRight();
            MathNode quoted = MathNode.parseParagraph(null, command.substring("citer".length() + 1), true, true, tree.getText(),
                context);
            MathNode items;
            if (quoted.getLeft() == LabelKeys.labelParagraph) {
                items = Cell.copy(quoted.getParent());
            } else {
                items = new Cell(quoted);
            }
            MathNode quoteBlock = LayoutBlock.wrapSection(FormulaParser.build(LabelKeys.labelParagraph, context, items,
                tree.getText()), tree, context, false);
            MathNode formatted = formatParagraph(quoteBlock, null, "citer", false, true);
            result = LayoutBlock.wrapSection(FormulaParser.build(LabelKeys.labelParagraph, context,
                new Cell(TextBox.wordOf(quoteBlock.getText())), quoteBlock.getText()), formatted, context, false);
        } else if (command.startsWith("to_choix_")) {
            MathNode choicePath = ExprOps.locate(tree, target, LabelKeys.labelChoice);
            if (choicePath == LabelKeys.labelNothing) {
                return null;
            }
            // Each "to_choix_" command maps to a choice kind; an unknown suffix (kind 1), or a
            // choice already of that kind, gives no edit.
            int kind = 1;
            if (command.equals("to_choix_unique")) {
                kind = 4;
            } else if (command.equals("to_choix_cases")) {
                kind = 3;
            } else if (command.equals("to_choix_radios")) {
                kind = 2;
            }
            MathNode choice = ExprOps.simplify(choicePath, tree);
            if (kind == 1 || kind == QuizReportBuilder.choiceKind(choice)) {
                return null;
            }
            result = TreeCursorEdit.replaceBasic(tree, choicePath, QuizReportBuilder.convertChoice(parent, choice, 1, kind));
        } else if (isStyleCommand(command)) {
            if (selEnd == LabelKeys.labelNothing) {
                return null;
            }
            // Style commands widen the selection to the enclosing math node when countRelation
            // finds one.
            MathNode styledPath = ExprOps.countRelation(tree, selEnd);
            if (styledPath != LabelKeys.labelNothing && ExprOps.simplify(styledPath, tree) instanceof MathUtils) {
                selEnd = styledPath;
            }
            MathNode newTree = StyleCodes.applyStyleToRange(tree, selEnd, command);
            return new Cell(new Cell(newTree, selStart, selEnd, Symbol.of(command), CachedNumber.tertiaryRank));
        }
        if (result == null) {
            return null;
        }
        // Commands that changed the tree return one candidate with the selection unchanged and
        // tertiaryRank.
        return new Cell(new Cell(result, selStart, selEnd, Symbol.of(command), CachedNumber.tertiaryRank));
    }

    private static MathNode toggleFrame(MathNode tree, MathNode path) {
        MathNode node = ExprOps.simplify(path, tree);
        if (node instanceof MathUtils && !FormulaParser.isProductOperator(node)) {
            boolean framed = false;
            // A framed node is unframed, but only when it holds exactly one row with one cell.
            if (FormulaParser.isFramed(node)) {
                MathNode row = FormulaParser.getFirstChild(node);
                if (FormulaParser.getChildCount(node) != 1 || FormulaParser.getChildCount(row) != 1) {
                    return null;
                }
                node = FormulaParser.getFirstChild(row);
                framed = true;
            } else {
                // A frame two levels above the node is removed by putting the node in its place.
                int depth = Cell.length(path);
                if (depth > 2) {
                    MathNode framePath = Cell.takeFirst(path, depth - 2);
                    if (FormulaParser.isFramed(ExprOps.simplify(framePath, tree))) {
                        path = framePath;
                        framed = true;
                    }
                }
            }
            // Anything not framed is wrapped in a one-cell row inside a labelTableFrame.
            if (!framed) {
                MathNode row = FormulaParser.build(LabelKeys.labelMatrixLi, null, new Cell(node), node.getText());
                node = FormulaParser.build(LabelKeys.labelTableFrame, null, new Cell(row), row.getText());
            }
            // The result puts the new tree first and the cursor reported by replaceNodeWith third.
            MathNode replaced = TreeCursorEdit.replaceNodeWith(tree, path, node, true);
            return new Cell(Cell.car(replaced), LabelKeys.labelNothing, Cell.second(replaced));
        }
        return null;
    }

    private static MathNode applyColor(MathNode tree, MathNode path, String command) {
        MathNode color = null;
        // Unknown commands leave color null, and no edit is made.
        if (command.equals("rouge")) {
            color = LabelKeys.labelRed;
        } else if (command.equals("orange")) {
            color = LabelKeys.labelOrange;
        } else if (command.equals("bleu")) {
            color = LabelKeys.labelBlue;
        } else if (command.equals("vert")) {
            color = LabelKeys.labelGreen;
        } else if (command.equals("noir")) {
            color = LabelKeys.labelBlack;
        } else if (command.equals("xxx")) {
            color = LabelKeys.labelHighlight;
        }
        if (path != LabelKeys.labelNothing && color != null) {
            MathNode node = ExprOps.simplify(path, tree);
            if (!(node instanceof MathUtils)) {
                return null;
            }
            MathNode parentPath = ExprOps.stripLast(path);
            MathNode parentNode = ExprOps.simplify(parentPath, tree);
            boolean wrap = false;
            // Same color on the node: its nested colors are stripped in place. Same color on the
            // parent: the parent is replaced by the recolored node, which removes that color. A
            // different color group on the parent (except for highlight) is replaced by a new
            // wrapper. Otherwise the node is wrapped.
            if (node.getLeft() != color) {
                if (parentNode.getLeft() == color) {
                    path = parentPath;
                } else if (color != LabelKeys.labelHighlight
                    && MathNode.getAttributeNode(parentNode.getLeft(), (Object) LabelKeys.labelGroup) == LabelKeys.labelColor) {
                    path = parentPath;
                    wrap = true;
                } else {
                    wrap = true;
                }
            }
            // Black is wrapped only when some element on the path already has the color group;
            // otherwise only nested colors are stripped.
            if (wrap && color == LabelKeys.labelBlack && !colorAllowed(parentPath, tree)) {
                wrap = false;
            }
            MathNode recolored = recolor(node, color);
            if (wrap) {
                recolored = FormulaParser.build(color, null, new Cell(recolored), recolored.getText());
            }
            MathNode replaced = TreeCursorEdit.replaceNodeWith(tree, path, recolored, true);
            return new Cell(Cell.car(replaced), LabelKeys.labelNothing, Cell.second(replaced));
        }
        return null;
    }

    // True when some element on the path is already a color element.
    private static boolean colorAllowed(MathNode path, MathNode tree) {
        if (MathNode.getAttributeNode(tree.getLeft(), (Object) LabelKeys.labelGroup) == LabelKeys.labelColor) {
            return true;
        }
        // The descent stops with false at symbol and digit boxes, and at any path step that is not
        // an index.
        if (!(tree instanceof SymbolBox) && !(tree instanceof DigitBox)) {
            MathNode first = Cell.car(path);
            if (!(first instanceof CachedNumber)) {
                return false;
            }
            return colorAllowed(Cell.cdr(path), FormulaParser.findArgument(tree, first));
        }
        return false;
    }

    public static MathNode recolor(MathNode node, MathNode color) {
        if (!(node instanceof MathUtils)) {
            return node;
        }
        // For ordinary colors, every nested color-group wrapper is replaced by its first child.
        // For highlight, only nested highlights are. The walk then rebuilds every math child, so
        // red(x)+y recolored blue becomes x+y before any wrapping.
        if (color != LabelKeys.labelHighlight
            && MathNode.getAttributeNode(node.getLeft(), (Object) LabelKeys.labelGroup) == LabelKeys.labelColor
            || color == LabelKeys.labelHighlight && node.getLeft() == LabelKeys.labelHighlight) {
            return recolor(FormulaParser.getFirstChild(node), color);
        }
        MathNode children = node.getParent();
        MathNode newChildren = null;
        for (; children != null; children = Cell.cdr(children)) {
            newChildren = Cell.append2(newChildren, recolor(Cell.car(children), color));
        }
        return FormulaParser.replaceChildren(node, newChildren);
    }

    public static boolean isStyleCommand(String command) {
        // Recognises the zoom, bold and italic commands handled by StyleCodes.applyStyleToRange.
        if (!command.equals("zoomPlus") && !command.equals("zoomMoins") && !command.equals("zoom100")
            && !command.equals("gras") && !command.equals("italique")) {
            return false;
        }
        return true;
    }

    private static MathNode formatTableCells(MathNode table, String command, boolean allText, boolean wholeBlock) {
        MathNode rows = table.getParent();
        MathNode newRows = null;
        int rowIndex = 0;
        while (rows != null) {
            MathNode row = Cell.car(rows);
            MathNode cells = row.getParent();
            MathNode newCells = null;
            int cellIndex = 0;
            while (cells != null) {
                // Each cell is formatted as a whole, through a null path.
                newCells = Cell.append2(newCells, formatParagraph(Cell.car(cells), null, command, allText, wholeBlock));
                cells = Cell.cdr(cells);
                cellIndex++;
            }
            newRows = Cell.append2(newRows, FormulaParser.replaceChildren(row, newCells));
            rows = Cell.cdr(rows);
            rowIndex++;
        }
        return FormulaParser.replaceChildren(table, newRows);
    }

    private static MathNode formatNestedTables(MathNode node, String command, boolean allText, boolean wholeBlock) {
        MathNode children = node.getParent();
        MathNode newChildren = null;
        boolean changed = false;
        for (; children != null; children = Cell.cdr(children)) {
            MathNode child = Cell.car(children);
            // Only product-operator children are reformatted, cell by cell; when there are none,
            // the same node is returned.
            if (FormulaParser.isProductOperator(child)) {
                changed = true;
                child = formatTableCells(child, command, allText, wholeBlock);
            }
            newChildren = Cell.append2(newChildren, child);
        }
        if (changed) {
            return FormulaParser.replaceChildren(node, newChildren);
        }
        return node;
    }

    public static MathNode formatParagraph(MathNode tree, MathNode path, String command, boolean allText,
                                           boolean wholeBlock) {
        // The deeper of the enclosing block and the enclosing section is formatted; a path inside
        // neither leaves the tree unchanged.
        MathNode blockPath = ExprOps.positionAfter(tree, path);
        MathNode sectionPath = ExprOps.locate(tree, path, LabelKeys.labelSection);
        if (blockPath == LabelKeys.labelNothing && sectionPath == LabelKeys.labelNothing) {
            return tree;
        }
        MathNode targetPath = blockPath;
        if (blockPath == LabelKeys.labelNothing
            || sectionPath != LabelKeys.labelNothing && Cell.length(sectionPath) > Cell.length(blockPath)) {
            targetPath = sectionPath;
        }
        MathNode target = ExprOps.simplify(targetPath, tree);
        if (target.getLeft() == LabelKeys.labelSection) {
            // In a section, every paragraph is formatted when the path ends at the section.
            // Otherwise only the paragraphs selected by the next path element are formatted,
            // whether that element is one index or a range.
            MathNode rest = Cell.nthCell(path, Cell.length(targetPath));
            MathNode selected = Cell.car(rest);
            if (selected instanceof CachedNumber) {
                selected = new Cell(selected);
            } else if (!(selected instanceof Cell)) {
                selected = null;
            }
            int index = 0;
            MathNode children = Cell.copy(target.getParent());
            MathNode current = children;
            while (current != null) {
                if (rest == null || Cell.memberInt(index, selected) != null) {
                    Cell.setCar(current, formatParagraph(Cell.car(current), null, command, allText, wholeBlock));
                }
                current = Cell.cdr(current);
                index++;
            }
            return TreeCursorEdit.replaceBasic(tree, targetPath, FormulaParser.replaceChildren(target, children));
        }
        String format = target.getText();
        boolean changed = true;
        // "citer" applies only to whole blocks or whole texts, stepping the size by +1 for
        // wholeBlock and -1 for allText, and also reformats nested tables.
        if (command.equals("citer") && (wholeBlock || allText)) {
            int step = wholeBlock ? 1 : -1;
            target = FormulaParser.buildOperator(formatNestedTables(target, command, allText, wholeBlock),
                StyleAttrs.buildSizedValue(format, step, true));
        } else if (command.equals("center")) {
            target = FormulaParser.buildOperator(target, StyleAttrs.replaceStyleAttr(format, "center", "align"));
        } else if (command.equals("left")) {
            target = FormulaParser.buildOperator(target, StyleAttrs.replaceStyleAttr(format, "left", "align"));
        } else if (command.equals("normal")) {
            target = normalFormat(target);
        } else if (command.equals("title")) {
            // Headings set bold on, italic off and a size value, then write the format name and
            // alignment into the style string.
            target = applyHeading(target, "title", "center", 1, 0, -160);
        } else if (command.equals("h1")) {
            target = applyHeading(target, "h1", "left", 1, 0, -160);
        } else if (command.equals("h2")) {
            target = applyHeading(target, "h2", "left", 1, 0, -125);
        } else {
            changed = false;
        }
        // Unrecognised commands return the tree unchanged.
        if (!changed) {
            return tree;
        }
        return TreeCursorEdit.replaceBasic(tree, targetPath, target);
    }

    public static MathNode normalFormat(MathNode node) {
        // A normal paragraph is a heading with bold off, left alignment and the value -100.
        return applyHeading(node, "normal", "left", 0, 0, -100);
    }

    public static MathNode applyHeading(MathNode node, String formatName, String align, int bold, int italic,
                                        int size) {
        // Style values are applied first, and the format and alignment are then written into the
        // resulting node's text.
        MathNode sized = StyleCodes.applyStyleValues(node, bold, italic, size);
        return FormulaParser.buildOperator(sized,
            StyleAttrs.replaceStyleAttr(StyleAttrs.replaceStyleAttr(sized.getText(), formatName, "format"), align, "align"));
    }

    public static MathNode deleteOuterSingle(String format) {
        // Builds a text node holding one space in the given format.
        return FormulaParser.build(LabelKeys.labelText, null, new Cell(TextBox.create(" ", format)), format);
    }

    private static MathNode insertMetaField(EditorBlock parent, MathNode tree, MathNode metadata, String key,
                                            boolean styled, int size) {
        MathNode value = MetaHelper.getMetaNode(metadata, key);
        // An empty metadata value leaves the tree unchanged.
        if (LayoutBlock.isEmptyNode2(value)) {
            return tree;
        }
        // The items are processed in reverse, and each is wrapped around the growing tree with
        // wrapSection. The keywords label is attached to the last processed item, which is the
        // first in the original order.
        MathNode items = Cell.reverse(LayoutBlock.items(value));
        MathNode context = tree.getRight();
        while (items != null) {
            MathNode item = FormulaParser.replaceNext(Cell.car(items), context);
            items = Cell.cdr(items);
            if (items == null && key.equals("mots_cles")) {
                item = LayoutBlock.prefixWith(TextBox.label(Translator.translateText(parent.rootElement, "mots_cles_nom") + ":",
                    item.getText()), item);
            }
            if (styled) {
                item = StyleCodes.styleMeta(item);
            }
            // A size other than 100 applies a zoom to the whole item.
            if (size != 100) {
                item = StyleCodes.applyZoomToRange(item, null, -1, -1, size);
            }
            tree = LayoutBlock.wrapSection(item, tree, context, false);
        }
        return tree;
    }

    public static MathNode insertMetadata(EditorBlock parent, MathNode tree) {
        MathNode metadata = parent.getMetadata();
        // The innermost call runs first, so keywords are added before the licence, the author and
        // finally the title, which gets size 160.
        MathNode newTree = insertMetaField(parent,
            insertMetaField(parent, insertMetaField(parent, insertMetaField(parent, tree, metadata, "mots_cles", true,
                100), metadata, "licence", true, 100), metadata, "auteur", true,
                140), metadata, "titre", true, 160);
        return new Cell(new Cell(newTree, ExprOps.initialCursor(parent, newTree), LabelKeys.labelNothing));
    }

    /** True when the last index of path selects rows of a tabular node of tree (see ClipboardPaste.pasteIntoTable). */
    public static boolean canMergeAt(MathNode tree, MathNode path) {
        return MathNode.getAttributeNode(ExprOps.chainRest(path, tree).getLeft(), (Object) LabelKeys.labelSortOf)
            == LabelKeys.labelTabular;
    }
}
