package app.quiz.report;

import app.algebra.factor.FormulaSimplifier;
import app.calc.ExerciseState;
import app.calc.Translator;
import app.command.ChoiceBuilder;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.StyleAttrs;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.render.ResultFeedback;

/**
 * Marking of a quiz document: the report of its answers (answer zones, choices, dynamic lines)
 * and its score. The document tree is rewritten according to the mode of the block's rules
 * (write, read, question, test, result).
 */
public class QuizReportBuilder {

    /**
     * Recomputes the report of a document tree after it was loaded, pasted, evaluated or mailed;
     * mode is -1 for a document, -2 for a copied selection and 1 for a live document.
     */
    public static MathNode processWithReset(EditorBlock block, MathNode tree, int mode) {
        // score holds the right answers and the answer zones marked.
        int[] score = new int[2];
        MathNode result = rewrite(block, tree, score, false);
        if (block.getRules().resultMode && score[1] > 0) {
            result = withScore(result, score);
        }
        return result;
    }

    /** The tree with its dynamic lines indexed, read after processWithReset. */
    public static MathNode getDynLineIndex(MathNode root, MathNode tree, Object owner) {
        // Dynamic lines are operators with lignesDyn; no operator of the tree defines them, so there
        // is nothing to index.
        return tree;
    }

    /** The result of the choices of a report, pasted in place of a student's sheet. */
    public static MathNode computeChoiceResult(MathNode root, MathNode report, Object choiceMode) {
        // The choices are marked with the rest of the report by processWithReset.
        return report;
    }

    /** The document with its final answers, when the rules apply the overlay. */
    public static MathNode computeFinalAnswer(EditorBlock block, MathNode tree) {
        return rewrite(block, tree, new int[2], true);
    }

    /** The tree of a marker, refreshed before it is saved. */
    public static MathNode refresh(EditorBlock block, MathNode tree) {
        return processWithReset(block, tree, -1);
    }

    /** The tree rewritten node by node, for instance after a change of language. */
    public static MathNode processChildrenRecursively(MathNode context, MathNode tree, boolean flag) {
        if (!(tree instanceof LayoutBlock || tree instanceof MathUtils) || FormulaParser.getChildCount(tree) == 0) {
            return tree;
        }
        MathNode children = null;
        for (MathNode args = tree.getParent(); args != null; args = Cell.cdr(args)) {
            children = Cell.append2(children, processChildrenRecursively(context, Cell.car(args), flag));
        }
        return FormulaParser.replaceChildren(tree, children);
    }

    /** A node whose operator has dynamic lines, with the state of each line applied. */
    public static MathNode applyDynLineStates(EditorBlock block, MathNode node, int mode) {
        // No line of a dynamic-line operator has a state of its own yet.
        return node;
    }

    /** The kind of a choice: 2 radio buttons, 3 check boxes, 4 single choice. */
    public static int choiceKind(MathNode choice) {
        // The items of a choice are grouped buttons: the group of their operator tells radio
        // buttons from check boxes, as MathLayoutBuilder reads it; the single choice's own buttons
        // are grouped with the radio buttons. No such item: a single choice.
        for (MathNode args = choice.getParent(); args != null; args = Cell.cdr(args)) {
            MathNode item = Cell.car(args);
            if (item.getLeft() == LabelKeys.labelSingleButton || item.getLeft() == LabelKeys.labelCheckedSingleButton) {
                return 4;
            }
            MathNode group = MathNode.getAttributeNode(item.getLeft(), (Object) LabelKeys.labelGroup);
            if (group == LabelKeys.labelRadioButton) {
                return 2;
            }
            if (group == LabelKeys.labelCheckbox) {
                return 3;
            }
            int kind = choiceKind(item);
            if (kind != 4) {
                return kind;
            }
        }
        return 4;
    }

    /** The choice converted to the given kind (see choiceKind). */
    public static MathNode convertChoice(EditorBlock parent, MathNode choice, int mode, int kind) {
        // Each item keeps its paragraph: radio buttons, check boxes and the single choice put it in
        // a row behind their button.
        MathNode items = null;
        for (MathNode args = itemsOf(choice); args != null; args = Cell.cdr(args)) {
            MathNode item = Cell.car(args);
            if (item.getLeft() == LabelKeys.labelRadioChoice || item.getLeft() == LabelKeys.labelBoxChoice) {
                item = FormulaParser.getArgAt(item, 1);
            }
            item = FormulaParser.build(kind != 3 ? LabelKeys.labelRadioChoice : LabelKeys.labelBoxChoice, null,
                new Cell(FormulaParser.build(kind == 2 ? LabelKeys.labelRadioButton : kind == 4 ? LabelKeys.labelSingleButton
                : LabelKeys.labelCheckbox, null, null, item.getText()), item), item.getText());
            items = Cell.append2(items, item);
        }
        return ticked(withItems(choice, items), Cell.car(choice.getRight()));
    }

    /** The items of a choice: the rows of the body in its paragraph. */
    private static MathNode itemsOf(MathNode choice) {
        return FormulaParser.getFirstChild(FormulaParser.getFirstChild(choice)).getParent();
    }

    private static MathNode withItems(MathNode choice, MathNode items) {
        MathNode body = FormulaParser.getFirstChild(choice);
        return FormulaParser.replaceChildren(choice, new Cell(FormulaParser.replaceChildren(body,
            new Cell(FormulaParser.replaceChildren(FormulaParser.getFirstChild(body), items)))));
    }

    /** The choice with the buttons of the items whose numbers are in flags ticked, the others not. */
    private static MathNode ticked(MathNode choice, MathNode flags) {
        MathNode items = null;
        int i = 0;
        for (MathNode args = itemsOf(choice); args != null; args = Cell.cdr(args), i++) {
            MathNode item = Cell.car(args);
            if (item.getLeft() == LabelKeys.labelRadioChoice || item.getLeft() == LabelKeys.labelBoxChoice) {
                boolean on = flags instanceof Cell && Cell.memberInt(i, flags) != null;
                MathNode single = FormulaParser.getFirstChild(item).getLeft();
                MathNode button = single == LabelKeys.labelSingleButton || single == LabelKeys.labelCheckedSingleButton
                    ? on ? LabelKeys.labelCheckedSingleButton : LabelKeys.labelSingleButton
                    : item.getLeft() == LabelKeys.labelRadioChoice
                    ? on ? LabelKeys.labelCheckedRadioButton : LabelKeys.labelRadioButton
                    : on ? LabelKeys.labelCheckedBox : LabelKeys.labelCheckbox;
                item = FormulaParser.replaceChildren(item, new Cell(FormulaParser.build(button, null, null, item.getText()),
                    FormulaParser.getArgAt(item, 1)));
            }
            items = Cell.append2(items, item);
        }
        return withItems(choice, items);
    }

    /** The numbers of the items of a choice whose buttons are ticked; labelNothing for none. */
    private static MathNode tickedItems(MathNode choice) {
        MathNode numbers = null;
        int i = 0;
        for (MathNode args = itemsOf(choice); args != null; args = Cell.cdr(args), i++) {
            MathNode button = FormulaParser.getFirstChild(Cell.car(args)).getLeft();
            if (button == LabelKeys.labelCheckedRadioButton || button == LabelKeys.labelCheckedBox
                || button == LabelKeys.labelCheckedSingleButton) {
                numbers = Cell.append2(numbers, CachedNumber.intern(i));
            }
        }
        return numbers == null ? LabelKeys.labelNothing : numbers;
    }

    /**
     * Runs the clicked button of the selection: a radio button or check box of a choice ticks its
     * item in the choice's flags (the only one for radio buttons, toggled for check boxes); returns
     * the tree and the cursor.
     */
    public static MathNode executeButton(EditorBlock block, MathNode current, MathNode selection) {
        MathNode buttonPath = Cell.cdr(selection);
        MathNode choicePath = ExprOps.locate(current, buttonPath, LabelKeys.labelChoice);
        if (choicePath == LabelKeys.labelNothing) {
            return ChoiceBuilder.executeButton(block, current, selection, false, new MathNode[1], new MathNode[1]);
        }
        MathNode choice = ExprOps.simplify(choicePath, current);
        int index = Cell.intAt(buttonPath, Cell.length(choicePath) + 2);
        MathNode checked = Cell.car(choice.getRight());
        MathNode flags = null;
        for (int i = 0; i < Cell.length(itemsOf(choice)); i++) {
            boolean on = choiceKind(choice) == 3 && checked instanceof Cell && Cell.memberInt(i, checked) != null;
            if (on != (i == index)) {
                flags = Cell.append2(flags, CachedNumber.intern(i));
            }
        }
        if (flags == null) {
            flags = LabelKeys.labelNothing;
        }
        choice = FormulaParser.build(LabelKeys.labelChoice, Cell.cons(flags, Cell.copy(Cell.cdr(choice.getRight()))),
            choice.getParent(), choice.getText());
        return new Cell(TreeCursorEdit.replaceBasic(current, choicePath, ticked(choice, flags)), block.fallback);
    }

    /** The message that explains how the selected answer is compared and scored. */
    public static MathNode analyseAnswer(EditorBlock block, MathNode selection) {
        // The answer zone at the selection is compared as the result mode marks it.
        MathNode zonePath = ExprOps.locate(block.current, selection, LabelKeys.labelMathInput);
        MathNode verdict = LabelKeys.labelIncomplete;
        if (zonePath != LabelKeys.labelNothing) {
            MathNode zone = ExprOps.simplify(zonePath, block.current);
            MathNode answer = Cell.car(zone.getRight());
            if (answer != null) {
                verdict = isRight(block, inputOf(zone), answer) ? LabelKeys.labelTrue : LabelKeys.labelFalse;
            }
        }
        return LayoutBlock.wrapDefault(MathNode.parseParagraph(block, ResultFeedback.comparisonKey(verdict, true), true, true, "",
            block.current.getRight()));
    }

    /**
     * The tree with each answer zone set for the mode of the rules: in write mode (or for the
     * final answers) the zone holds the expected answer; otherwise the expected answer is kept in
     * the zone's flags and the zone holds the student's input, in result mode coloured green when
     * right and red when wrong. A score line left by an earlier marking is dropped.
     */
    private static MathNode rewrite(EditorBlock block, MathNode node, int[] score, boolean finalAnswer) {
        if (!(node instanceof LayoutBlock || node instanceof MathUtils) || FormulaParser.getChildCount(node) == 0) {
            return node;
        }
        if (node.getLeft() == LabelKeys.labelMathInput) {
            return markZone(block, node, score, finalAnswer);
        }
        if (node.getLeft() == LabelKeys.labelChoice) {
            return markChoice(block, node, score, finalAnswer);
        }
        if ((node.getLeft() == LabelKeys.labelGreen || node.getLeft() == LabelKeys.labelRed)
            && FormulaParser.getFirstChild(node).getLeft() == LabelKeys.labelChoice) {
            return markChoice(block, FormulaParser.getFirstChild(node), score, finalAnswer);
        }
        MathNode children = null;
        boolean changed = false;
        for (MathNode args = node.getParent(); args != null; args = Cell.cdr(args)) {
            MathNode child = Cell.car(args);
            if (!StyleAttrs.getStyleAttr(child, "score").isEmpty()) {
                changed = true;
                continue;
            }
            MathNode newChild = rewrite(block, child, score, finalAnswer);
            changed |= newChild != child;
            children = Cell.append2(children, newChild);
        }
        return changed ? FormulaParser.replaceChildren(node, children) : node;
    }

    private static MathNode markZone(EditorBlock block, MathNode zone, int[] score, boolean finalAnswer) {
        ExerciseState rules = block.getRules();
        MathNode answer = Cell.car(zone.getRight());
        MathNode input = inputOf(zone);
        if (answer == null) {
            // A zone as the author wrote it: its slot holds the expected answer.
            answer = input;
            input = FormulaParser.placeholder(zone.getText());
        }
        if (rules.writeEnabled || finalAnswer) {
            return FormulaParser.build(LabelKeys.labelMathInput, null, new Cell(answer), zone.getText());
        }
        if (rules.resultMode) {
            boolean right = isRight(block, input, answer);
            score[1]++;
            if (right) {
                score[0]++;
            }
            input = FormulaParser.build(right ? LabelKeys.labelGreen : LabelKeys.labelRed, null, new Cell(input),
                input.getText());
        }
        return FormulaParser.build(LabelKeys.labelMathInput, new Cell(LabelKeys.labelInfo, new Cell(answer)),
            new Cell(input), zone.getText());
    }

    /**
     * A choice's flags hold the numbers of its checked items (labelNothing for none), then once
     * the sheet is made the expected ones; it is set for the mode as markZone sets a zone, and in
     * result mode its paragraphs are drawn in green or red (their quote colour, which the renderer
     * reads for a paragraph), in the other modes as written.
     */
    private static MathNode markChoice(EditorBlock block, MathNode choice, int[] score, boolean finalAnswer) {
        MathNode checked = Cell.car(choice.getRight());
        MathNode expected = Cell.second(choice.getRight());
        if (!(expected instanceof Cell) && expected != LabelKeys.labelNothing) {
            // A choice as the author made it, or as read from a file (its tag holds no flags):
            // its ticked items are the expected ones.
            expected = tickedItems(choice);
            checked = LabelKeys.labelNothing;
        }
        if (block.getRules().writeEnabled || finalAnswer) {
            return ticked(FormulaParser.build(LabelKeys.labelChoice, new Cell(expected), choice.getParent(), choice.getText()), expected);
        }
        MathNode marked = ticked(FormulaParser.build(LabelKeys.labelChoice, new Cell(checked, expected), choice.getParent(),
            choice.getText()), checked);
        if (block.getRules().resultMode) {
            boolean right = checked instanceof Cell && expected instanceof Cell && Cell.length(checked) == Cell.length(expected)
                && Cell.isPrefixOf(checked, expected);
            score[1]++;
            if (right) {
                score[0]++;
            }
            return coloured(marked, right ? "3" : "4");
        }
        return coloured(marked, "0");
    }

    /** The node with its paragraphs in the quote colour of the code; "0" takes off a green or red one only. */
    private static MathNode coloured(MathNode node, String code) {
        if (!(node instanceof LayoutBlock || node instanceof MathUtils) || FormulaParser.getChildCount(node) == 0) {
            return node;
        }
        MathNode children = null;
        for (MathNode args = node.getParent(); args != null; args = Cell.cdr(args)) {
            children = Cell.append2(children, coloured(Cell.car(args), code));
        }
        node = FormulaParser.replaceChildren(node, children);
        return node.getLeft() != LabelKeys.labelParagraph || code.equals("0") && StyleAttrs.getColorCode(node) < 3 ? node
            : FormulaParser.buildOperator(node, StyleAttrs.replaceStyleAttr(node.getText(), code, "quote"));
    }

    /** The score line Résultat writes, counted as the result mode marks the sheet, which stays as it is. */
    public static String score(EditorBlock block) {
        int[] score = new int[2];
        boolean resultMode = block.getRules().resultMode;
        block.getRules().resultMode = true;
        rewrite(block, block.current, score, false);
        block.getRules().resultMode = resultMode;
        return Translator.translate("score") + " " + score[0] + "/" + score[1];
    }

    /** The student's input of a zone, without the colour of an earlier marking. */
    private static MathNode inputOf(MathNode zone) {
        MathNode input = FormulaParser.getFirstChild(zone);
        if (input.getLeft() == LabelKeys.labelGreen || input.getLeft() == LabelKeys.labelRed) {
            input = FormulaParser.getFirstChild(input);
        }
        return input;
    }

    /** An answer is right when it is equal to the expected one once both are folded (level 7). */
    private static boolean isRight(EditorBlock block, MathNode input, MathNode answer) {
        if (MathLayoutBuilder.isPlaceholder(input)) {
            return false;
        }
        MathNode check = FormulaSimplifier.checkAll(block, true, input, answer, false, 7,
            FormulaParser.placeholder(""));
        return Cell.car(check) == LabelKeys.labelTrue;
    }

    /** The score, right answers over zones, as the last paragraph of the document. */
    private static MathNode withScore(MathNode tree, int[] score) {
        if (tree.getLeft() == LabelKeys.labelDocument) {
            MathNode section = FormulaParser.getFirstChild(tree);
            return FormulaParser.replaceChildren(tree, Cell.cons(withScore(section, score), Cell.copy(Cell.cdr(tree.getParent()))));
        }
        if (tree.getLeft() != LabelKeys.labelSection) {
            return tree;
        }
        MathNode last = Cell.lastElement(tree.getParent());
        String format = last.getText();
        // The score paragraph is told by its style, which a saved sheet keeps, so that a later marking drops it.
        MathNode para = FormulaParser.buildOperator(FormulaParser.replaceChildren(last, new Cell(TextBox.stringOf(Translator.translate("score"), format),
            TextBox.space(format), TextBox.stringOf(score[0] + "/" + score[1], format))),
            StyleAttrs.replaceStyleAttr(format, score[0] + "/" + score[1], "score"));
        return FormulaParser.replaceChildren(tree, Cell.append2(Cell.copy(tree.getParent()), para));
    }
}
