/*
 * Turns pointer events over a laid-out formula tree into caret placement, span selection,
 * tooltips, widget commands, matrix column resizing and drag-and-drop rewrites. hitTest walks the
 * tree from a point and leaves index paths on the EditorBlock. The handlers combine those paths
 * with the selection state kept there: selectedElement, fallback, nextElement, ready and hasSpan.
 * A press inside a selection sets ready; a drag then queues popup content in insertionPoint, and
 * the release consumes it. Column resizing spans four handlers: move marks the border, click
 * promotes it, drag moves the highlight, and a release with droit writes the width.
 */
package app.command;

import static app.layout.LabelKeys.labelNothing;

import algebra.dynamic.rules.SolveurAlgebrique;
import algebra.dynamic.rules.StepGenerator;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.calc.Translator;
import app.clipboard.ClipboardPaste;
import app.editor2.EditorBlock;
import app.exercise.builder.ExerciseBuilder;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TreeCursorEdit;
import app.quiz.report.QuizReportBuilder;
import app.text.StringUtils;

/**
 * Every member is static, and the state a gesture needs between events lives in the EditorBlock
 * reached through commande.context, so the handlers rely on being called in event order on that
 * same block.
 */
public final class MouseDispatch {

    // mouse-move handling is skipped unless this is set
    public static boolean enabled = false;

    // debug trace hook, does nothing
    private static void trace(String s) { }

    /**
     * Extends or re-anchors the selection while the pointer moves with a button held; nextElement
     * is the fixed end and pos the moving end. An operator under the pointer is handled first, so
     * that a short sideways drag on a relation sign selects the whole relation instead of a text
     * span.
     */
    private static void handleDragSelection(String procName, EditorBlock ov, MathNode pos, int x, String mode)
    //   adjust cursor during mouse action,
    //   called by mouseDown and mouseDrag
    // ***************************************************
    {
        // Both ends are adjusted first, because the comparisons and the merge below work on the
        // adjusted paths.
        CursorMovement.adjustPosition(ov.current, ov.nextElement);
        CursorMovement.adjustPosition(ov.current, pos);

        // The operator case needs drag mode, a pointed operator and a cursorA recorded by a press.
        // When these hold but the pointer has left the operator's range or a selection already
        // exists, the code falls through to the span logic without clearing anything.
        if (ov.rightCursor != labelNothing && mode.equals("drag") && ov.cursorA != null)
        {
            // cursorA is (padded left, padded right, press x) as stored by hitTestNode; the range
            // already includes 2 pixels of padding on each side.
            int left = Cell.carInt(ov.cursorA);
            int right = Cell.secondInt(ov.cursorA);
            int clickX = Cell.thirdInt(ov.cursorA);

            if (x >= left && x <= right && ov.selectedElement == labelNothing)
            {
                // Example: range 100..120 pressed at 110. A pointer at 111 differs by 1 and only
                // clears hasSpan, while a pointer at 115 differs by 5 and selects the relation;
                // either way the method returns while the pointer stays over the operator.
                if (Math.abs(x - clickX) > 2)  // some margin is needed to allow rapid clicking
                {
                    // select a relation
                    ov.selectedElement = Cell.cons(LabelKeys.labelOperator, ov.rightCursor);
                    ov.hasSpan = true;
                    ov.fallback = labelNothing;
                    // findNeighbor receives true when the pointer is left of the press point; the
                    // neighbour it returns, if any, becomes both nextElement and cursorC.
                    MathNode lex = ov.findNeighbor(x < clickX);
                    if (lex != labelNothing)
                    {
                        ov.nextElement = lex;
                        ov.cursorC = lex;
                    }
                }
                else
                    ov.hasSpan = false;
                return;
            }
        }
        else
        {
            // Without an operator drag the old selection is dropped and the pointed position is
            // kept as fallback, so the span computed below starts fresh from pos.
            ov.selectedElement = labelNothing;
            ov.fallback = pos;
        }

        // similar do not repeat
        if (CursorMovement.sameAfterSnap(ov.current, pos, ov.nextElement)) return;
        // This check and the one before it stop early when pos adjusts to the anchor or to
        // cursorC, which avoids recomputing an identical span on every small move.
        if (CursorMovement.sameAfterSnap(ov.current, pos, ov.cursorC)) return;

        // relation selected
        if (ov.selectedElement != labelNothing && Cell.car(ov.selectedElement) == LabelKeys.labelOperator && ov.rightCursor != labelNothing)
            return;

        // Reached only when no relation is selected under a pointed operator. Both ends are moved
        // relative to each other using leftCursor, then normalized toward labelBottom before
        // merging.
        CursorMovement.moveBetween(ov.current, ov.nextElement, pos, ov.leftCursor);
        CursorMovement.updateMove(ov.current, ov.nextElement, LabelKeys.labelBottom);
        CursorMovement.updateMove(ov.current, pos, LabelKeys.labelBottom);

        // mergeLoose builds the span between anchor and pointer. When it yields nothing, it is
        // retried against the pointed neutral element in leftCursor or, lacking one, against pos
        // without its last step.
        ov.selectedElement = ExprOps.mergeLoose(ov.nextElement, pos, ov.current);
        if (ov.selectedElement == labelNothing)
        {
            MathNode seceint = ov.leftCursor != labelNothing ? ov.leftCursor : Cell.allButLast(pos);
            ov.selectedElement = ExprOps.mergeLoose(ov.nextElement, seceint, ov.current);
        }
        if (ov.selectedElement != labelNothing)
        {
            // A span that was found is trimmed by unwrapSingle and stored as an expression
            // selection, labelExpression followed by the path; fallback is then cleared because
            // the span replaces the plain caret.
            ov.selectedElement = unwrapSingle(ov.current, ov.selectedElement);
            ov.selectedElement = Cell.cons(LabelKeys.labelExpression, ov.selectedElement);
        }
        ov.fallback = labelNothing;
    }

    /**
     * Shortens a selection path by its last step when the selected node simplifies to a labelVar
     * and the node reached through chainRest has exactly one child; in every other case obj comes
     * back unchanged.
     */
    public static MathNode unwrapSingle(MathNode o, MathNode obj)
    //   a selection of a single variable is reduced to the variable itself
    {
        MathNode o2 = ExprOps.simplify(obj, o);
        if (o2.getLeft() == LabelKeys.labelVar && FormulaParser.getChildCount(ExprOps.chainRest(obj, o)) == 1)
            return ExprOps.stripLast(obj);

        return obj;
    }

    /**
     * Walks entries shaped (subtree, input cursor, output cursor) and rewrites each one in place:
     * slot 0 receives a node rebuilt from the operand cursor found inside the given path, and
     * slots 1 and 2 receive the recomputed cursors. The same list is returned, and null comes back
     * as null.
     */
    private static MathNode rewriteOperands(EditorBlock ov, MathNode selected, MathNode o, boolean force)
    // Remplace les sous exprs par les sorties du calcul des
    //   sous expressions
    // ***********************************************************
    {
        // A single entry is accepted too: when its first element is not itself a list, it is
        // wrapped so the loop below always sees a list of entries.
        if (selected != null && !(Cell.car(selected) instanceof Cell))
            selected = new Cell(selected);

        MathNode selParcours = selected;
        while (selParcours != null)
        {
            MathNode orig = Cell.car(selParcours);
            MathNode subana = Cell.car(orig);
            MathNode expEntree = Cell.second(orig);
            MathNode expSortie = Cell.third(orig);
            // The operand cursor is derived from the input expression when one exists, otherwise
            // from the output expression at depth 3.
            MathNode subana2 = expEntree != labelNothing
                ? TreeCursorEdit.cursorOfOwner(expEntree, subana)
                : TreeCursorEdit.cursorAtPosition(expSortie, subana, 3);

            // selectionCursor returns a pair: the node to use and an optional depth still to
            // apply.
            MathNode d = TreeCursorEdit.selectionCursor(subana2, o, 2);
            MathNode docc = Cell.car(d);
            // Unless force is set, a node that accepts input is deepened by the returned depth; in
            // force mode the node is used exactly as returned.
            if (!force && ov.canAcceptInput(docc, o))
            {
                MathNode profondeur = Cell.second(d);
                if (profondeur != labelNothing)
                    docc = TreeCursorEdit.applyDepth(docc, profondeur, false);
            }

            MathNode result;
            // With an input expression the result is that expression wrapped around the node;
            // without one, selectionCursor yields both the result and a new output cursor.
            if (expEntree != labelNothing)
            {
                expEntree = TreeCursorEdit.cursorOfExpression(docc, expEntree);
                result = TreeCursorEdit.wrapSelection(expEntree, docc);
            }
            else
            {
                MathNode c = TreeCursorEdit.selectionCursor(docc, expSortie, 3);
                result = Cell.car(c);
                expSortie = Cell.second(c);
            }

            // searchSubtree runs with the entry's old subtree before slot 0 is overwritten, since
            // after setCar the entry no longer refers to it.
            LayoutBlock.searchSubtree(subana, result);
            Cell.setCar(orig, result);
            Cell.setAt(orig, 1, expEntree);
            Cell.setAt(orig, 2, expSortie);

            selParcours = Cell.cdr(selParcours);
        }

        return selected;
    }


    /**
     * Ends a press by clearing transient state, then resolving in a fixed order: flag-driven
     * actions on a release with droit, widget commands, image elements, a pending column resize, a
     * plain release without a prior ready state, and finally the drop of a dragged selection. Most
     * branches return null; the others return the node produced by the solver, a rewrite or the
     * popup computation.
     */
    public static MathNode handleMouseUp(CommandHandler commande, boolean droit)
        // examine user action and adjust selection/cursor
        // display popup if user dropped an expression
        // *****************************************************
    {
        EditorBlock ov = commande.context;
        ov.context.hideTooltip();
        ov.drawn = false; ov.flagged = false;
        ov.verbose = false;
        ov.setInputActive(false);
        MathNode o = ov.current;

        // The selection's parent, simplified, decides the widget path below; selInstSrc stays null
        // when nothing is selected.
        MathNode selInst = ov.getParentOfSelected();
        MathNode selInstSrc = selInst != labelNothing ? ExprOps.simplify(selInst, o) : null;
        boolean est_division = FormulaParser.isDivisionLike(selInstSrc);

        // ready is sampled before resetState clears it, because only a release that ends a drag
        // started inside a selection may use insertionPoint below.
        boolean wasReady = ov.ready;
        ov.ready = false;
        ov.resetState(2, true);
        ov.cursorA = null;

        // With droit on a non-widget parent, flagF sends the selection to the algebraic solver and
        // flagG to the operator-change rewrite; with neither flag, processing continues below.
        if (droit && !est_division && selInst instanceof Cell)
        {
            // Calcul Formel
            if (commande.flagF)
            {
                commande.action = "calculer_operateur";
                return SolveurAlgebrique.resoudreExpression(ov, o, ov.selectedElement, 1, 1, true, null, new String[1]);
            }
            // Manip
            else if (commande.flagG)
            {
                commande.action = "edite";
                return TableOperatorRewriter.rewriteOperatorChange(ov, "changer_operateur", o, labelNothing, selInst);
            }
        }

        // Widget release. selInstSrc is non-null here because selInst is not labelNothing; the
        // widget kind is the left part of the simplified parent, and executable is upCursor
        // without its final kind label, which is the path of the widget node.
        if (selInst != labelNothing && est_division)
        {
            MathNode action = selInstSrc.getLeft();
            MathNode executable = Cell.allButLast(ov.upCursor);
            o = ExprOps.simplify(executable, o);

            // A link released with droit, outside the tool contexts and without flagF, is
            // replaced; every other case runs the link command and returns null.
            if (action == LabelKeys.labelLinkButton)
            {
                boolean isEdit = isEditingContext(ov);
                if (! commande.flagF && ! isEdit && droit)
                {
                    return Explorer.replaceLink(ov, o, executable);
                }
                else
                    Explorer.dispatchCommand(ov, action, o.getRight());
                return null;
            }
            else if ( action == LabelKeys.labelButton || action == LabelKeys.labelUnaryButton)
            {
                // Buttons are routed by the element hosting them. In a chat application's document
                // only chat or info tags, or a visible level-2 block, run the command; elsewhere
                // the element name picks the handler, and frozen explorer or document blocks go to
                // ExerciseBuilder.
                String elementName = ov.elementName;
                if (AppConfig.isChatApp(ov.rootElement) && elementName.equals("document"))
                {
                    if (ov.tagName.equals("chat") || ov.tagName.equals("info")
                        || ov.level == 2 && ov.visible)
                    {
                        Explorer.dispatchCommand(ov, action, o.getRight());
                    }
                }
                else if (elementName.equals("choixGen"))
                    return ChoiceBuilder.handleCommand(ov, action, o.getRight());
                else if ((elementName.equals("explorateur") || elementName.equals("document")))
                {
                    if (ov.isFrozen())
                        return ExerciseBuilder.applyWidgetAction(ov, action, o.getRight());
                    return Explorer.dispatchCommand(ov, action, o.getRight());
                }
                else if (elementName.equals("choix"))
                    ChoicePanel.onChoiceClicked(ov, action, o.getRight());
                else if (elementName.equals("zonedesaisie"))
                    ParamTableAction.onParamClick(ov, action, o.getRight());
                else if (elementName.equals("accueil"))
                    HomePanel.handleCommand(ov, action, o.getRight());
                else if (elementName.equals("meta-doc") || elementName.equals("meta-save"))
                    new CommandHandler(ov, "fermer", "", "", 0, 0).processCommand();
                // Branches that do not return directly fall through to here, where the selection
                // is dropped.
                ov.selectedElement = labelNothing;
                return null;
            }
            else if (MathNode.getAttributeNode(action, LabelKeys.labelGroup) == LabelKeys.labelRadioButton
                || MathNode.getAttributeNode(action, LabelKeys.labelGroup) == LabelKeys.labelCheckbox)
            {
                // A radio button or check box: the button box runs it.
                MathNode resultat = QuizReportBuilder.executeButton(ov, ov.current, ov.selectedElement);
                // The selection is consumed after the radio button or check box has run, whatever
                // the call returned.
                ov.selectedElement = labelNothing;
                return resultat;
            }
        }

        // Image elements stop here, after widget handling but before any caret or resize logic.
        if (ov.isImageElement()) return null;

        // matrix column width adjustment
        if (droit && ov.rightNeighbor != labelNothing)
        {
            // Column resize commit. The pending border is taken and both neighbour fields are
            // cleared, so a later release does not resize again; selected is a rightCursor path
            // ending in (index, bar label).
            MathNode selected = ov.rightNeighbor; ov.leftNeighbor = ov.rightNeighbor = labelNothing;
            ov.context.setCaretPosition(2);
            // The operator index stored in the path is one more than the slot of the width to
            // change, hence the subtraction; o1 is the matrix path without the trailing index and
            // bar label.
            int i1 = CachedNumber.intValue(Cell.penultimateElement(selected)) - 1;
            MathNode o1 = Cell.dropLastN(selected, 2);
            MathNode objSimplif = ExprOps.simplify(o1, o);
            MathNode executable = ov.stateA;
            // numlig is the horizontal distance from the centre of the border box saved in stateA
            // to the release point. Example: stateA from 200 to 204 gives centre 202, and a
            // release at x 230 gives numlig 28.
            int numlig = commande.originX - (Cell.carInt(executable) + Cell.secondInt(executable)) / 2;
            // A shift of zero, or of more than 400 pixels either way, leaves the matrix untouched.
            if (numlig != 0 && Math.abs(numlig) <= 400) // avoid empty click
            {
                MathNode colwidth = StyleAttrs.getColWidth(objSimplif);
                int num_col = Cell.intAt(colwidth, i1);
                // Widths at or above CachedNumber.maxValue are not changed.
                if (num_col < CachedNumber.maxValue)
                {
                    // The new width is the old one plus the shift, floored at the value setPowerAt
                    // returns for that column. Example: 60 with numlig 28 becomes 88; 60 with
                    // numlig -50 becomes 10 unless the floor is higher.
                    Cell.setAt(colwidth, i1, CachedNumber.intern(
                            Math.max(num_col + numlig, LayoutBlock.setPowerAt(objSimplif, i1, ov.lineHeight))));
                    // The style text is rebuilt with the new widths and the operator node is
                    // rebuilt from it; the caret goes into the first child when one exists, else
                    // back to fallback.
                    String style = StyleAttrs.withColWidth(objSimplif.getText(), colwidth);
                    MathNode docc = FormulaParser.buildOperator(objSimplif, style);
                    MathNode selParcour = TreeCursorEdit.firstChildCursor(docc);
                    MathNode o2;
                    if (selParcour != labelNothing)
                    {
                        docc = TreeCursorEdit.wrapSelection(selParcour, docc);
                        o2 = Cell.concatCopies(o1, selParcour);
                    }
                    else
                        o2 = ov.fallback;

                    // The result list is (new document, new caret, labelNothing, null, end
                    // marker); multiline is cleared and the caret made visible.
                    MathNode result = TreeCursorEdit.replaceBasic(o, o1, docc);
                    ov.multiline = false;
                    commande.caretVisible = true;
                    return new Cell (result, o2, labelNothing, null, CachedNumber.endMarker);
                }
            }

            // Also reached for an ignored shift or a width at the limit, after the resize state
            // was already cleared.
            return null;
        }

        // A release that did not end an armed drag only shows an explanation tooltip, and only
        // with droit and a click mode of 2 or more.
        if (!wasReady)
        {
            if (droit && CalcResolver.getClickMode(ov) >= 2)
                dispatchClick(commande, o, ov.selectedElement, 1);
            return null;
        }

        // From here on the drop is processed with the command's modifier flags copied onto the
        // editor.
        ov.verbose = commande.explainFlag; ov.drawn = commande.flagF; ov.flagged = commande.flagG;

        // insertionPoint is consumed once: content queued during the drag wins, and the field is
        // cleared so a later release cannot reuse it.
        MathNode docc = ov.insertionPoint;
        ov.insertionPoint = null;

        // Nothing was queued, so the release point is hit-tested now and the popup computed with
        // fromMove false; the pointed position becomes the caret and the selection is dropped.
        if (docc == null)
        {
            MathNode lex = hitTestResult(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "up");
            docc = resolveSelection(commande, lex, false);
            ov.fallback = lex;
            ov.selectedElement = labelNothing;
        }

        // The span flag is cleared and caret type 2 restored for every drop, whatever the popup
        // holds.
        ov.hasSpan = false;
        ov.context.setCaretPosition(2);

        return docc;
    }


    /**
     * Builds the content shown when the current selection is dropped on position c. An operator
     * selection yields its step explanation directly. An expression selection is pasted at c
     * through ClipboardPaste, its resolution and explanation lists are rebuilt with
     * rewriteOperands, and the result gains a trailing entry holding the original document, the
     * original selection and the source text. AppConfig.applyChoiceFlags is told on every exit
     * whether content exists.
     */
    private static MathNode resolveSelection(CommandHandler commande, MathNode c, boolean fromMove)
    // computes the popup content for the selection dropped on c
    // =========================================================
    {
        // The mode string tags the choice flags: "choixaction" for a release, empty for content
        // queued during a drag; later branches append suffixes.
        String mode = fromMove ? "" : "choixaction";
        EditorBlock ov = commande.context;

        MathNode current = ov.current;
        MathNode documc = current;
        MathNode op0 = ov.selectedElement;
        MathNode final_ = null;

        // maj is set when c ends with a Symbol; only then can final_ become non-null, because
        // final_ is assigned nowhere else.
        boolean maj = Cell.lastElement(c) instanceof Symbol;

        MathNode op;
        if (ov.selectedElement == labelNothing)
            op = labelNothing;
        else
        {
            if (Cell.car(ov.selectedElement) == LabelKeys.labelOperator)
            {
                // The explanation is computed from the operator path, the selection without its
                // head, and returned at once without any paste.
                MathNode commentOut = StepGenerator.explainOperatorStep(ov, current, Cell.cdr(ov.selectedElement), c, null);
                if (AppConfig.isDisabled()) mode += "-sansmaj";
                AppConfig.applyChoiceFlags(commentOut != null, mode);
                return commentOut;
            }
            op = Cell.cdr(ov.selectedElement);
        }

        // bypass decides whether the resolution half of a paste result is kept. When maj holds, c
        // first goes through wrapSelection, and a normalized copy is compared with the selection:
        // an equal, contained, overlapping or error ordering clears bypass.
        boolean bypass = true;
        if (maj)
        {
            wrapSelection(current, c);
            MathNode lo = Cell.copy(c);
            CursorMovement.updateMove(current, lo, LabelKeys.labelBottom);
            MathNode rel = ExprOps.compareOrdering(lo, op);
            bypass = rel != LabelKeys.labelError && rel != LabelKeys.labelEqual && rel != LabelKeys.labelContained && rel != LabelKeys.labelOverlaps;
        }

        // The paste runs only when the editor accepts input at c and c lies outside the selection;
        // an equal, contained, overlapping or error ordering skips it and leaves final_ null.
        MathNode aquoi = ExprOps.compareOrdering(c, op);
        if (ov.canAcceptInput(current, c) && aquoi != LabelKeys.labelError && aquoi != LabelKeys.labelEqual
                && aquoi != LabelKeys.labelContained && aquoi != LabelKeys.labelOverlaps)
        {
            // A selected matrix line sets flagF, which later makes rewriteOperands skip its depth
            // adjustment for the resolution list.
            if (ExprOps.simplify(op, current).getLeft() == LabelKeys.labelMatrixLi)
                commande.flagF = true;

            // The normalized selection is published as the pending clipboard expression before
            // pasteExpression runs, and its text is reused for the trailing entry.
            MathNode source = ExprOps.normalize(op, current);
            ClipboardPaste.pendingExpression = source;

            MathNode curseur = TreeCursorEdit.cursorAtPosition(op, current, 2);
            MathNode mouse = ClipboardPaste.pasteExpression(ov, "", curseur, c, labelNothing, op, true);
            MathNode resolution = null;
            MathNode explication = null;

            // pasteExpression returns either a "couple" of resolution and explanation or a plain
            // resolution; the resolution half of a couple is kept only when bypass holds.
            if (Cell.car(mouse) == Symbol.ofEscaped("couple"))
            {
                if (bypass)
                    resolution = Cell.second(mouse);
                explication = Cell.third(mouse);
            }
            else
                resolution = mouse;

            // Explanations are always rewritten in force mode; both lists are then sorted with
            // sortIfNeeded and reversed.
            MathNode explication2 = rewriteOperands(ov, explication, op, true);
            explication2 = Cell.sortIfNeeded(null,
                    LabelKeys.labelInfIntegerInList,
                    CachedNumber.nullMarker, explication2);
            explication2 = Cell.reverse(explication2);

            MathNode resolution2 = rewriteOperands(ov, resolution, op, commande.flagF);
            resolution2 = Cell.sortIfNeeded(null,
                    LabelKeys.labelInfIntegerInList,
                    CachedNumber.nullMarker, resolution2);
            resolution2 = Cell.reverse(resolution2);

            // algebre dyn matching?
            if (CalcResolver.hasSpacing(ov))
            {
                // With spacing active only the explanation list is returned, and the flags get
                // "-algdyn" when that list exists.
                if (explication2 != null) mode += "-algdyn";
                AppConfig.applyChoiceFlags(explication2 != null, "mm-" + mode + "-sansmaj");
                return explication2;
            }

            // final_ starts null and receives copies of the resolution list only when maj holds;
            // the trailing entry is appended only when there is something to extend.
            if (maj)
                final_ = Cell.concatCopies(final_, resolution2);

            if (final_ != null)
                final_ = Cell.append2(final_, new Cell(documc, labelNothing,
                        op0, SymbolBox.wrapTypeR(source.getText()), CachedNumber.defaultValue));
        }

        // Reached when the paste conditions failed or the spacing branch was not taken; the flags
        // carry the "pp-" prefix.
        AppConfig.applyChoiceFlags(final_ != null, "pp-" + mode);

        return final_;
    }


    /**
     * Computes the drop content during a drag, parks it in insertionPoint for handleMouseUp, and
     * detaches the model from the view context. Always returns true.
     */
    private static boolean queueResolve(CommandHandler commande, MathNode o)
    // prepare the popup content and wake up the waiting side
    {
        EditorBlock ov = commande.context;

        ov.insertionPoint = resolveSelection(commande, o, true);

        ov.context.detachModel(ov);
        return true;
    }

    /**
     * A pending column border takes priority and starts a resize without moving the caret;
     * otherwise the press is handled as a mouse-down, and the fallback caret before and after it
     * goes to ExprOps.recordDirection.
     */
    public static MathNode handleMouseClick(CommandHandler commande)
    {
        // The scroll lock set by refreshView is released here, so a drag after a click is not
        // swallowed.
        AppConfig.isScrollLocked = false;
        EditorBlock parent = commande.context;

        parent.context.hideTooltip();
        parent.clearCursors();
        parent.ready = false;
        parent.resetState(2, true);
        parent.insertionPoint = null;

        // leftNeighbor, set while hovering a column border, becomes rightNeighbor, which
        // handleMouseDrag and handleMouseUp read as an active resize. When the matrix path
        // contains the fallback caret, current is recomputed with cursorOfOwner and fallback
        // cleared.
        if (parent.leftNeighbor != labelNothing)
        {
            parent.rightNeighbor = parent.leftNeighbor;
            MathNode lex = Cell.dropLastN(parent.rightNeighbor, 2);
            if (parent.fallback != labelNothing && ExprOps.compareOrdering(lex, parent.fallback) == LabelKeys.labelContains)
            {
                parent.current = TreeCursorEdit.cursorOfOwner(parent.fallback, parent.current);
                parent.fallback = labelNothing;
            }
            return null;
        }

        // fallback is copied before handleMouseDown, which may replace it, so recordDirection can
        // compare the old and new caret.
        MathNode b = Cell.copy(parent.fallback);
        MathNode r = handleMouseDown(commande);

        ExprOps.recordDirection(parent.current, b, parent.fallback);

        return r;
    }


    /**
     * Press handling, in order: a widget under the point becomes the selection; an existing
     * expression selection is extended or armed for dragging; an operator selection is solved,
     * armed, or matched against the operator and button boxes in pendingResult; otherwise the
     * caret is placed, extending from fallback when explainFlag is set.
     */
    public static MathNode handleMouseDown(CommandHandler commande)
    {
        EditorBlock ov = commande.context;

        // cursorC is reset on each press; handleDragSelection uses it to skip repeated spans.
        ov.cursorC = labelNothing;
        MathNode op = ov.selectedElement;
        MathNode o = ov.current;
        // The kind of the existing selection is read before the hit test, because hitTest rewrites
        // the cursor fields but not selectedElement. The "down" mode also makes an operator hit
        // record cursorA for drag detection.
        boolean estExpression = (op instanceof Cell && Cell.car(op) == LabelKeys.labelExpression);
        boolean estCurseur = (op instanceof Cell && Cell.car(op) == LabelKeys.labelOperator);
        MathNode lex = hitTestResult(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "down");
        ov.cursorD = lex;

        // select records whether the pointed position accepts input; it only gates the flagG table
        // rewrite further down.
        boolean select = ov.canAcceptInput(o, lex);

        commande.code = 'C';

        // A press on a button or a division-like widget selects the widget's path, upCursor
        // without its final kind, as an expression and stops, leaving the command for the release.
        if (ov.upCursor instanceof Cell)
        {
            MathNode fin = Cell.lastElement(ov.upCursor);
            if (fin == LabelKeys.labelButton || fin == LabelKeys.labelUnaryButton || FormulaParser.isDivisionLike(fin))
            {
                MathNode dong = Cell.allButLast(ov.upCursor);
                ov.selectedElement = Cell.cons(LabelKeys.labelExpression, dong);
                return null;
            }
        }
        if (ov.isImageElement()) return null;

        // With an expression selected, explainFlag alone extends the span from the selection's
        // left side; otherwise the press either arms a drag of the selection or replaces it with a
        // new caret.
        if (estExpression)
        {
            if (commande.explainFlag && !commande.flagF && !commande.flagG)
            {
                if (ov.nextElement == labelNothing)
                    ov.nextElement = ExprOps.shiftSide(ov.current, op, "gauche");
                handleDragSelection("mouseDownSuite yaSelExp", ov, lex, commande.originX, "down");
            }
            else
            {
                // ctn tells whether the press lies inside the selection, meaning the selection
                // contains or equals the pressed position.
                MathNode dong = Cell.cdr(op);
                MathNode codi = ExprOps.compareOrdering(dong, ov.defaultCursor);
                boolean ctn = (codi == LabelKeys.labelContains || codi == LabelKeys.labelEqual);
                // Some inside presses still count as outside: on a blank node, on either edge of a
                // paragraph selection where the pressed position adjusts to its left or right
                // side, and on a LayoutBlock.
                if (ctn)
                {
                    MathNode simple = ExprOps.simplify(dong, o);
                    if (simple.getLeft() == LabelKeys.labelBlank)
                        ctn = false;
                    else if (simple.getLeft() == LabelKeys.labelParagraph)
                    {
                        MathNode gauche = ExprOps.shiftSide(o, dong, "gauche");
                        CursorMovement.adjustPosition(o, gauche);
                        MathNode droite = ExprOps.shiftSide(o, dong, "droite");
                        CursorMovement.adjustPosition(o, droite);

                        MathNode d3 = Cell.copy(ov.defaultCursor);
                        CursorMovement.adjustPosition(o, d3);
                        if (MathNode.areEqual(d3, gauche) || MathNode.areEqual(d3, droite))
                            ctn = false;
                    }
                    else if (simple instanceof LayoutBlock)
                        ctn = false;
                }

                // An inside press sets caret type 12 and ready, which handleMouseDrag and
                // handleMouseUp read as a drag of the selection.
                if (ctn)
                {
                    ov.context.setCaretPosition(12);
                    ov.ready = true;
                }
                else
                    setSelection(commande, lex);
            }

            // hasSpan is cleared for every press on an expression selection.
            ov.hasSpan = false;
            return null;
        }

        // With an operator selected, flagF places the caret and solves at level 2; with a span and
        // no flags, a press inside the operator arms a drag as above.
        if (estCurseur)
        {
            if (commande.flagF)
            {
                commande.action = "calculer_operateur";
                setSelection(commande, lex);
                return SolveurAlgebrique.resoudreExpression(ov, o, op, 2, 1, true, null, new String[1]);
            }
            else if (ov.hasSpan && !commande.flagF && !commande.flagG)
            {
                op = Cell.cdr(op);
                MathNode jcd = ExprOps.compareOrdering(op, ov.defaultCursor);
                boolean ok = (jcd == LabelKeys.labelContains || jcd == LabelKeys.labelEqual);

                if (ok)
                {
                    ov.context.setCaretPosition(12);
                    ov.ready = true;
                    return null;
                }
            }
        }

        // buttons and operators registered on the display
        if (estCurseur)
        {
            // Runs only for an operator selection. Each pendingResult entry holds left, top, width
            // and height as its first four values and its kind at index 6; only operator and
            // button entries are tested, with commande.originX and commande.height as the point.
            for (MathNode etapes = ov.pendingResult; etapes != null; etapes = Cell.cdr(etapes))
            {
                MathNode premiereB = Cell.car(etapes);
                MathNode fin = Cell.nth(premiereB, 6);
                if (fin == LabelKeys.labelOperator || fin == LabelKeys.labelButton)
                {
                    int left = Cell.carInt(premiereB);
                    int top = Cell.secondInt(premiereB);
                    MathNode troisieme = Cell.afterSecond(premiereB);
                    int right = left + Cell.carInt(troisieme);
                    int bottom = top + Cell.secondInt(troisieme);

                    // Example: an entry at left 50, top 20, width 30, height 10 matches points
                    // with x from 50 to 80 and y from 20 to 30, edges included.
                    if (left <= commande.originX && commande.originX <= right && top <= commande.height && commande.height <= bottom)
                    {
                        if (commande.flagF)
                        {
                            commande.action = "calculer_operateur";
                            setSelection(commande, lex);
                            return SolveurAlgebrique.resoudreExpression(ov, o, op, 2, 1, true, null, new String[1]);
                        }

                        if (ov.hasSpan && !commande.flagF && !commande.flagG)
                        {
                            ov.context.setCaretPosition(12);
                            ov.ready = true;
                            return null;
                        }

                        // A hit on a button box runs it through QuizReportBuilder.executeButton
                        // and consumes the selection.
                        if (fin != LabelKeys.labelOperator)
                        {
                            MathNode resultat = QuizReportBuilder.executeButton(ov, ov.current, ov.selectedElement);
                            ov.selectedElement = labelNothing;
                            return resultat;
                        }

                        // An operator box with flagG and an input-accepting position places the
                        // caret at the pointer and rewrites the table; otherwise the loop goes on
                        // with the next entry.
                        if (commande.flagG && select)
                        {
                            ov.hasSpan = true;
                            ov.fallback = lex;

                            ov.computeCursor(true, ov.current, ov.fallback, -ov.offsetX, -ov.offsetY);
                            ov.fallback = labelNothing;
                            ov.nextElement = labelNothing;

                            return TableOperatorRewriter.rewriteTable(ov, ov.current, ov.selectedElement);
                        }
                    }
                }
            }
        }

        // shift selection extends from the previous cursor
        if (commande.explainFlag && ov.fallback != labelNothing)
        {
            // The old fallback caret, adjusted, becomes nextElement, so the span runs from it to
            // the pressed point.
            CursorMovement.adjustPosition(ov.current, ov.fallback);
            ov.nextElement = ov.fallback;
            ov.hasSpan = false;
            handleDragSelection("mouseDownSuite shift", ov, lex, commande.originX, "down");
        }
        else
            setSelection(commande, lex);

        return null;
    }


    /**
     * Places a plain caret at lex: cursorC gets an adjusted copy, fallback gets the position
     * corrected by wrapSelection, and any selection is dropped before the caret geometry is
     * recomputed from fallback. labelNothing leaves no caret.
     */
    private static void setSelection(CommandHandler commande, MathNode lex)
    // place the cursor at the clicked point
    // ==============================================
    {
        EditorBlock ov = commande.context;

        if (lex == labelNothing)
            ov.fallback = labelNothing;
        else
        {
            ov.cursorC = Cell.copy(lex);
            CursorMovement.adjustPosition(ov.current, ov.cursorC);
            ov.fallback = wrapSelection(ov.current, lex);
        }

        ov.selectedElement = labelNothing;
        ov.hasSpan = false;

        ov.computeCursor(true, ov.current, ov.fallback, -ov.offsetX, -ov.offsetY);
    }


    /**
     * Returns lex itself after adjustment; it differs from a plain adjustment only when the path
     * ends in labelBehind and points past a blank matrix argument. The path is read as owner path,
     * then column, then labelBehind.
     */
    private static MathNode wrapSelection( MathNode o, MathNode lex )
    // a cursor behind an empty matrix cell is moved before it
    // ***********************************************************
    {
        CursorMovement.adjustPosition(o, lex);

        if (lex instanceof Cell && Cell.lastElement(lex) == LabelKeys.labelBehind)
        {
            // Example: lex (1, 0, 2, labelBehind) has length 4, so the column is 2 and the owner
            // path is (1, 0).
            int l0 = Cell.length(lex);
            int colonne = Cell.intAt(lex, l0 - 2);
            MathNode obj = Cell.takeFirst(lex, l0 - 2);
            obj = ExprOps.simplify(obj, o);
            // Any non-blank argument at that column keeps labelBehind.
            if (!(FormulaParser.getArgAt(obj, colonne).getLeft() == LabelKeys.labelBlank))
                return lex;
            MathNode executable = obj.getSubscript();
            // The layout entry of that column, and of the next column when one exists, must both
            // start with 0; any other value keeps labelBehind.
            if (Cell.carInt(Cell.nth(executable, colonne)) != 0)
                return lex;
            MathNode casejus = Cell.nth(executable, colonne + 1);
            if (casejus != null && Cell.carInt(casejus) != 0)
                return lex;
            // Otherwise the last cell of lex is ended with labelBefore, so the position reads as
            // before the cell.
            Cell.terminateWith(Cell.nthCell(lex, l0 - 1), LabelKeys.labelBefore);
        }

        return lex;
    }


    /**
     * Holds for the listed element names, an info tag, an image element, and the principal
     * document of a chat application unless it is a visible level-2 block. Callers use the answer
     * for tooltip wording, link behaviour and hover caret types.
     */
    private static boolean isEditingContext(EditorBlock cour)
    // true for the tool elements where clicks are not edits
    // ===========================================
    {
        String elementName = cour.elementName;

        if (elementName.equals("accueil") || elementName.equals("explorateur")
                || elementName.equals("traduction") || elementName.equals("choix")
                || elementName.equals("choixGen") || cour.tagName.equals("info")
                || AppConfig.isChatApp(cour.rootElement) && cour.tagName.equals("principal")
                && cour.elementName.equals("document") && !(cour.level == 2 && cour.visible)
                || cour.isImageElement())
            return true;

        return false;
    }


    // handles the case when no button is pressed, just move
    public static boolean handleMouseMove(CommandHandler commande, boolean droit)
    {
        // Hover handling: returns false when disabled, or when a tool context has no widget under
        // the pointer; true otherwise. It hit-tests in "move" mode, sets tooltips and the caret
        // type, may turn a pointed operator into a hover selection, and marks column borders for
        // resizing.
        if (!enabled) return false;

        EditorBlock ov = commande.context;
        MathNode o = ov.current;

        // hoverMode is the caret type used over a pointed widget or operator: 0 normally and 12 in
        // tool contexts, where the default type also drops to 0.
        int mode = 2;        // cursor type
        int hoverMode = 0;   // cursor type over a pointed operator
        MathNode op = ov.selectedElement;
        String elementName = ov.elementName;

        boolean editionContexte = isEditingContext(ov);
        if (editionContexte) { mode = 0; hoverMode = 12; }

        if (op == labelNothing)
            ov.context.hideTooltip();

        hitTest(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "move");

        // upCursor is set when a widget or a tertiary entry is under the pointer. Non-button
        // entries become an operator hover selection outside tool contexts, while buttons get a
        // tooltip.
        if (ov.upCursor != labelNothing)
        {
            MathNode uneAction = Cell.lastElement(ov.upCursor);
            if (uneAction != LabelKeys.labelButton && uneAction != LabelKeys.labelUnaryButton)
            {
                if (!editionContexte)
                {
                    ov.selectedElement = Cell.cons(LabelKeys.labelOperator, ov.upCursor);
                    ov.hasSpan = false;
                    mode = hoverMode;
                }
            }
            else
            {
                // A button at a position that does not accept input is worded as in a tool
                // context.
                if (!editionContexte && uneAction == LabelKeys.labelButton
                    && !ov.canAcceptInput(ov.current, ov.upCursor))
                    editionContexte = true;

                // gp is the right part of the node reached through chainRest; its element 4 is
                // used as the tooltip text and element 1 as the target.
                MathNode a = ExprOps.chainRest(ov.upCursor, ov.current);
                MathNode gp = a.getRight();
                if (gp instanceof Cell)
                {
                    String k3 = MathNode.toTrimmedString(Cell.nth(gp, 4)).trim();

                    // when the button has no tooltip, describe its target
                    if (k3.equals("") && uneAction == LabelKeys.labelButton)
                    {
                        // Example: target X outside a tool context gives the translated "clic":
                        // "editer" X, a newline, then "ctrl_clic": "aller_a" X; inside a tool
                        // context only "aller_a" X remains.
                        String target = MathNode.toTrimmedString(Cell.nth(gp, 1)).trim();
                        if (!target.equals(""))
                            k3 = (editionContexte ? "" : Translator.translate("ctrl_clic") + ": ")
                                + Translator.translate("aller_a") + " " + target;

                        if (!editionContexte)
                        {
                            String sk3 = Translator.translate("clic") + ": "
                                    + Translator.translate("editer") + " " + target;

                            if (k3.equals("")) k3 = sk3;
                            else if (!sk3.equals(""))
                                k3 = sk3 + "\n" + k3;
                        }
                    }

                    if (!k3.equals(""))
                        showTooltip(commande, "", k3);

                    // A gp with a non-null first element switches to the hover caret type.
                    if (Cell.car(gp) != null)
                        mode = hoverMode;
                }

                // A hover operator selection without a span is dropped while a button is under the
                // pointer.
                if (op != labelNothing && Cell.car(op) == LabelKeys.labelOperator && !ov.hasSpan)
                    ov.selectedElement = labelNothing;
            }
            // Widget hovering always ends with code 'P' and true.
            cancelPending(ov, mode);
            commande.code = 'P';
            return true;
        }

        // In tool contexts nothing else reacts to hovering: the caret type is applied and false
        // returned.
        if (editionContexte)
        {
            cancelPending(ov, mode);
            return false;
        }

        // An expression selection, or an operator selection with a span, freezes hovering: the
        // caret becomes type 0 when the pointer is inside the expression or on the same operator,
        // and code 'C' is set.
        if (op != labelNothing && (Cell.car(op) != LabelKeys.labelOperator || ov.hasSpan))
        {
            if (op != labelNothing && (Cell.car(op)) == LabelKeys.labelExpression)
            {
                if (ExprOps.compareOrdering(Cell.cdr(op), ov.defaultCursor) == LabelKeys.labelContains)
                    mode = 0;
            }
            else if (op != labelNothing && (Cell.car(op)) == LabelKeys.labelOperator && ov.hasSpan)
            {
                MathNode dong = Cell.cdr(op);
                if (MathNode.areEqual(ov.rightCursor, dong))
                    mode = 0;
            }

            cancelPending(ov, mode);

            commande.code = 'C';
            return true;
        }

        // rightCursor ends with (index, operator label), so dropping two steps gives the owner
        // node. pasMorlif marks that the operator becomes the hover selection.
        boolean pasMorlif = false;
        if (ov.rightCursor != labelNothing)
        {
            MathNode b = Cell.dropLastN(ov.rightCursor, 2);
            MathNode oSimplif = ExprOps.simplify(b, o);
            // selectable_ holds for a linear fraction node and bLig for a matrix line.
            boolean selectable_ = FormulaParser.isLinearFraction(oSimplif);
            boolean bLig = oSimplif.getLeft() == LabelKeys.labelMatrixLi;

            MathNode parse = Cell.lastElement(ov.rightCursor);
            int l1 = CachedNumber.intValue(Cell.penultimateElement(ov.rightCursor));

            // Horizontal bars are selectable only in a document. Vertical bars with a non-zero
            // index inside a linear fraction are column borders; other vertical bars follow the
            // document rule.
            if (parse == LabelKeys.labelHorizBar || parse == LabelKeys.labelInvisibleHorizBar)
            {
                if (elementName.equals("document")) {pasMorlif = true; mode = 0;}
            }
            else if (parse == LabelKeys.labelVertBar || parse == LabelKeys.labelInvisibleVertBar)
            {
                if (l1 != 0 && selectable_)
                {
                    // column border of a matrix: width can be dragged
                    if (selectable_ && ov.rightNeighbor == labelNothing)
                    {
                        // leftNeighbor only marks the border with caret 11, and is skipped while a
                        // resize is already active; handleMouseClick promotes it to rightNeighbor.
                        ov.leftNeighbor = ov.rightCursor;
                        mode = 11;
                    }
                }
                else if (elementName.equals("document")) {pasMorlif = true; mode = 0;}
            }
            else if (!selectable_ && !bLig)
            {
                // Other operators outside fractions and matrix lines show their explanation at
                // once when droit is set and the click mode is 3; dispatchClick receives the
                // selection read on entry.
                if (droit && CalcResolver.getClickMode(ov) == 3)
                {
                    mode = 0;
                    pasMorlif = true;
                    dispatchClick(commande, o, op, 0);
                }
            }

            if (pasMorlif)
            {
                ov.selectedElement = Cell.cons(LabelKeys.labelOperator, ov.rightCursor);
                ov.hasSpan = false;
            }
        }
        else ov.selectedElement = labelNothing;

        // When a selection remains and neither explainFlag nor flagG is set, code becomes ' ';
        // otherwise 'P'.
        if (ov.selectedElement != labelNothing && !commande.explainFlag && !commande.flagG)
            commande.code = ' ';
        else
            commande.code = 'P';

        // Every return after the hit test applies a caret type through cancelPending.
        cancelPending(ov, mode);
        return true;
    }


    /**
     * Runs the algebraic solver on op at the given level and shows either its error or its
     * explanation as a tooltip under the "ctrl_clic" heading. labelNothing or a null solver result
     * shows nothing.
     */
    public static void dispatchClick(CommandHandler commande, MathNode o, MathNode op, int level)
    // computes the explanation of op and shows it as tooltip
    {
        if (op != labelNothing)
        {
            EditorBlock ov = commande.context;
            String[] buffer = new String[1];
            MathNode explication = SolveurAlgebrique.resoudreExpression(ov, o, op, level, 1, false, null, buffer);
            if (explication == null) return;
            // The solver reports failures through buffer[0] prefixed "err|", followed by a
            // translation key. Example: "err|abc" shows the translation of "abc".
            if (buffer[0].startsWith("err|"))
            {
                String msg = Translator.translate(buffer[0].substring("err|".length()));
                showTooltip(commande, "ctrl_clic", msg);
            }
            else
                showHint(commande, "ctrl_clic", explication);
        }
    }


    /**
     * Nothing is shown while a choice action is active. A single Symbol is treated as a one-item
     * list, and a Symbol carrying a bubble attribute shows that attribute instead. Each item is
     * translated and prefixed with a newline; showTooltip strips the leading ones.
     */
    private static void showHint(CommandHandler commande, String mode, MathNode tips)
    //   get dictionary-like infos and display
    {
        if (AppConfig.isChoiceAction) return;

        if (tips instanceof Symbol) tips = new Cell(tips);

        String message = "";
        for (; tips != null; tips = Cell.cdr(tips))
        {
            MathNode trad = Cell.car(tips);

            if (trad instanceof Symbol)
            {
                MathNode flg = MathNode.getAttributeNode(trad, LabelKeys.labelBubble);
                if (flg != null) trad = flg;
            }
            message += "\n" + Translator.translate(MathNode.toTrimmedString(trad));
        }

        showTooltip(commande, mode, message);
    }


    /**
     * Places the text at the box hitTestNode stored in downCursor as (top, left, bottom, right).
     */
    private static void showTooltip(CommandHandler commande, String intro, String message)
    //   show bubble of provided text
    {
        // split multi-lines for tooltips
        message = StringUtils.replaceChar(message, '|', '\n');
        // remove leading end lines
        while (!message.isEmpty() && message.charAt(0) == '\n')
            message = message.substring(1);
        // A non-empty intro is translated and followed by ": ", plus a newline when the message
        // spans several lines; a message "a|b" has already become two lines here.
        if (!intro.equals(""))
        {
            intro = Translator.translate(intro) + ": ";
            if (message.indexOf("\n") >= 0)
                intro += "\n";
        }

        // Example: downCursor (40, 100, 60, 180) gives left 100, width 80, top 40 and height 20.
        int left = Cell.intAt(commande.context.downCursor, 1);
        int width = Cell.intAt(commande.context.downCursor, 3) - left;
        int top = Cell.intAt(commande.context.downCursor, 0);
        int boxHeight = Cell.intAt(commande.context.downCursor, 2) - top;

        commande.context.context.drawNode(commande.context, commande.originX, left, width, commande.height, top, boxHeight, intro + message);
    }


    // clears the column-resize state unless it is being set, then applies the cursor type
    public static void cancelPending(EditorBlock ov, int mode)
    {
        // Caret type 11 is the column-border type, so only that type keeps the resize marks; any
        // other type clears both.
        if (mode != 11) ov.leftNeighbor = ov.rightNeighbor = labelNothing;
        ov.context.setCaretPosition(mode);
    }


    // looks for a button, an operator or a leaf under the point (x, y)
    private static void hitTestNode(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    {
        // Depth-first search for the box under (x, y), with x0 and y0 as the node's origin.
        // Results go to editor fields: a widget into upCursor, an operator into rightCursor plus
        // cursorA, stateA and stateB, and a leaf position into defaultCursor, each prefixed by
        // child indices on the way back up. defaultCursor may also carry the markers labelOperator
        // or labelButton, which hitTest clears.
        int lineHeight = editor.lineHeight;
        int top = 0;
        int bottom = 0;
        int right = 0;
        // Matrix lines skip the box test and always search their content; every other node returns
        // at once when the point lies outside its box. Example: x0 100, width 40, y0 50, getStyle
        // 12, getOffset 4 gives a box with x from 100 to 140 and y from 38 to 54.
        if (document.getLeft() != LabelKeys.labelMatrixLi)
        {
            right = x0 + document.getValueAt(lineHeight);
            if (x > right) return;
            if (x < x0) return;
            bottom = y0 + document.getOffset(lineHeight);
            if (y > bottom) return;
            top = y0 - document.getStyle(lineHeight);
            if (y < top) return;
            // Null or neutral nodes are never hit.
            if (FormulaParser.isNullOrNeutral(document)) return;
        }

        // A nullary prime is marked so its parent can turn it into (0, labelBefore). A leaf splits
        // at its middle: wrappers take labelInside, the left half labelBefore and the right half
        // labelBehind; with x0 100 and width 40, x 119 is before and x 120 behind.
        if (document.getLeft() == LabelKeys.labelNullaryPrime)
            editor.defaultCursor = LabelKeys.labelNullaryPrime;
        else if (document.getSubscript() == null)
        {
            editor.leftCursor = null;
            if (FormulaParser.isWrapper(document))
                editor.defaultCursor = new Cell(LabelKeys.labelInside);
            else if (x < x0 + document.getValueAt(lineHeight) / 2)
                // moitie sur moitie de part et d'autre du milieu
                editor.defaultCursor = new Cell(LabelKeys.labelBefore);
            else
                editor.defaultCursor = new Cell(LabelKeys.labelBehind);
        }
        // downCursor is overwritten by each node whose box contains the point, so after the search
        // it holds the last such node reached; a matrix line stores zeros for top, bottom and
        // right.
        editor.downCursor = new Cell(top, x0, bottom, right);

        // Non-widget nodes search in three stages: tertiary entries, then children, then
        // operators; widget nodes go straight to the end.
        if (document.getLeft() != LabelKeys.labelButton && document.getLeft() != LabelKeys.labelUnaryButton
                && document.getLeft() != LabelKeys.labelLinkButton)
        {
            MathNode c;
            int index = 0;
            // Tertiary entries hold (x, y, kind, (w, h1, h2)). Button-kind entries are skipped but
            // still advance index, so the index always matches the entry's list position.
            for (MathNode bb = document.getTertiaryChild(); bb != null; bb = Cell.cdr(bb))
            {
                c = Cell.car(bb);
                MathNode kind = Cell.third(c);
                if (kind != LabelKeys.labelButton && kind != LabelKeys.labelUnaryButton)
                {
                    int x1 = Cell.carInt(c);
                    int y1 = Cell.secondInt(c);
                    MathNode box = Cell.nth(c, 3);
                    int w = Cell.carInt(box);
                    int h1 = Cell.secondInt(box);
                    int h2 = Cell.thirdInt(box);
                    // Coordinates are scaled before comparing, and the entry box runs from y1 - h1
                    // to y1 + h2.
                    if (x >= x0 + editor.scaleCoordinate(x1) && x <= x0 + editor.scaleCoordinate(x1 + w)
                            && y >= y0 + editor.scaleCoordinate(y1 - h1) && y <= y0 + editor.scaleCoordinate(y1 + h2))
                    {
                        editor.upCursor = new Cell(MathNode.nodeForCode(index), Cell.third(c));
                        editor.defaultCursor = LabelKeys.labelButton;
                        return;
                    }
                }
                index++;
            }

            // children
            boolean scaling = !(document instanceof LayoutBlock);
            // Child offsets are scaled except inside a LayoutBlock.
            int childIndex = 0;
            for (MathNode bb = document.getSubscript(); bb != null; bb = Cell.cdr(bb))
            {
                c = Cell.car(bb);
                if (c != null)
                {
                    int xx = Cell.carInt(c);
                    int yy = Cell.secondInt(c);
                    if (scaling)
                    {
                        xx = editor.scaleCoordinate(xx);
                        yy = editor.scaleCoordinate(yy);
                    }
                    // The first child that produces a result ends the loop; its index is prefixed
                    // to each cursor path that was set, so paths read from the root downward.
                    hitTestNode(editor, Cell.third(c), x0 + xx, y0 + yy, x, y, mode);
                    if (editor.defaultCursor != labelNothing)
                    {
                        MathNode selectedExplain = MathNode.nodeForCode(childIndex);
                        // An operator or button marker is not prefixed, so hitTest can still
                        // recognize it.
                        if (editor.defaultCursor == LabelKeys.labelNullaryPrime)
                            editor.defaultCursor = new Cell(CachedNumber.zero, LabelKeys.labelBefore);
                        else if (editor.defaultCursor != LabelKeys.labelOperator && editor.defaultCursor != LabelKeys.labelButton)
                            editor.defaultCursor = Cell.cons(selectedExplain, editor.defaultCursor);
                        if (editor.leftCursor != labelNothing)
                            editor.leftCursor = Cell.cons(selectedExplain, editor.leftCursor);
                        if (editor.rightCursor != labelNothing)
                            editor.rightCursor = Cell.cons(selectedExplain, editor.rightCursor);
                        if (editor.upCursor != labelNothing)
                            editor.upCursor = Cell.cons(selectedExplain, editor.upCursor);
                        return;
                    }
                }
                childIndex++;
            }

            // operators of the node
            MathNode objRef = null;
            // Operator entries come from MathUtils nodes unless the operator sets
            // labelNoOperatorSelection to true; a linear fraction under a root with
            // labelMatrixLocked offers none.
            if (document instanceof MathUtils
                    && MathNode.getAttributeNode(document.getLeft(), LabelKeys.labelNoOperatorSelection) != LabelKeys.labelTrue)
                objRef = document.getSecondaryChild();
            if (FormulaParser.isLinearFraction(document)
                    && MathNode.getAttributeNode(editor.rootElement, LabelKeys.labelMatrixLocked) == LabelKeys.labelTrue)
                objRef = null;

            int opIndex = 0;
            for (; objRef != null; objRef = Cell.cdr(objRef))
            {
                c = Cell.car(objRef);
                int x1 = Cell.carInt(c);
                int y1 = Cell.secondInt(c);
                MathNode op = Cell.third(c);
                MathNode box = Cell.nth(c, 3);
                int w = Cell.carInt(box);
                int h1 = Cell.secondInt(box);
                int h2 = Cell.thirdInt(box);
                // The operator box is padded by 2 pixels on every side. Bars always qualify, while
                // other operators need at least one operand and must not be labelBlack.
                int xLeft = x0 + editor.scaleCoordinate(x1) - 2;
                int xRight = x0 + editor.scaleCoordinate(x1 + w) + 2;
                if ((op == LabelKeys.labelHorizBar || op == LabelKeys.labelInvisibleHorizBar || op == LabelKeys.labelVertBar
                        || op == LabelKeys.labelInvisibleVertBar
                        || FormulaParser.getOperandCount(op) > 0 && op != LabelKeys.labelBlack)
                        && x >= xLeft && x <= xRight
                        && y >= y0 + editor.scaleCoordinate(y1 - h1) - 2 && y <= y0 + editor.scaleCoordinate(y1 + h2) + 2)
                {
                    // rightCursor is (operator index, operator label); parent levels prefix their
                    // indices.
                    editor.rightCursor = new Cell(MathNode.nodeForCode(opIndex), op);
                    // cursorA (padded left, padded right, pointer x) is recorded only on a press;
                    // handleDragSelection reads it.
                    if (mode.equals("down"))
                        editor.cursorA = new Cell(xLeft, xRight, x);
                    // stateA keeps the unpadded box as (left, right, top, bottom); stateB is a
                    // copy that updateHoverArea moves during a resize, while stateA stays as the
                    // reference.
                    editor.stateA = new Cell(x0 + editor.scaleCoordinate(x1), x0 + editor.scaleCoordinate(x1 + w),
                            y0 + editor.scaleCoordinate(y1 - h1), y0 + editor.scaleCoordinate(y1 + h2));
                    editor.stateB = Cell.copy(editor.stateA);
                    editor.defaultCursor = LabelKeys.labelOperator;
                    return;
                }
                opIndex++;
            }
            // A non-widget node where nothing matched returns without setting defaultCursor,
            // letting the parent try its next child.
            return;
        }

        // Only a Button, UnaryButton or LinkButton node gets here. Its own kind becomes upCursor,
        // and the parent levels prefix their indices.
        editor.upCursor = new Cell(document.getLeft());
        editor.defaultCursor = LabelKeys.labelButton;
    }


    // index of the paragraph line closest to the point
    private static int findClosestChild(EditorBlock editor, MathNode c, int x0, int y0, int x, int y)
    {
        // Used for paragraphs. Children are grouped into rows: a child starts a new row when its y
        // exceeds the row's first y by more than 2 * sep. The scan stops at the first child whose
        // bottom reaches the pointer's y, and bestRow is then the first index of that child's row.
        // From there the row is walked while neighbours stay aligned, returning the first child
        // whose right edge lies beyond x.
        MathNode nl = c.getSubscript();
        int cc = 0;
        boolean found = false;
        int bestRow = -1;
        int bestY = -1000;
        // sep is derived from the paragraph's priority; MathUtils children are also shifted down
        // by it.
        int sep = StyleCodes.scaleBy(c.getPriority(), 6);
        for (; nl != null && !found; nl = Cell.cdr(nl))
        {
            MathNode box = Cell.car(nl);
            int yb = y0 + Cell.secondInt(box);
            MathNode child = Cell.third(box);
            if (child instanceof MathUtils)
                yb += sep;
            // a new line starts when the gap is large enough
            if (bestRow == -1 || yb - bestY > 2 * sep)
            {
                bestRow = cc;
                bestY = yb;
            }
            // Example with y0 0, sep 6 and children at y 10, 10, 40, each reaching 5 below: for y
            // 20, child 0 opens row 0, child 1 stays in it, and child 2 opens row 2 with bottom
            // 45, so the row starts at index 2.
            if (y <= yb + child.getOffset(editor.lineHeight))
                found = true;
            else
                cc++;
        }

        int index = bestRow;
        MathNode children = c.getSubscript();
        int count = Cell.length(children);
        // The walk stops at the last child or at a break in alignment, so the index stays within
        // the aligned run that starts at bestRow.
        for (; index != count - 1; index++)
        {
            if (!CursorMovement.isAligned(c, index, index + 1))
                return index;
            MathNode box = Cell.nth(children, index);
            if (x < x0 + Cell.carInt(box) + Cell.third(box).getValueAt(editor.lineHeight))
                return index;
        }
        return index;
    }


    // places the default cursor in the child closest to the point
    private static void hitTestChildren(EditorBlock editor, MathNode document, int x0, int y0, int x, int y)
    {
        // Fallback when no box was hit: picks the child nearest the point and recurses, building
        // defaultCursor as a path of child indices ending in labelBefore, labelBehind or
        // labelInside. Delimiters of a MathUtils node can claim the point for the node itself.
        if (FormulaParser.isNullOrNeutral(document)) return;

        int lineHeight = editor.lineHeight;
        boolean scaling = !(document instanceof LayoutBlock);
        boolean has_x0 = (document.getLeft() == LabelKeys.labelMatrixLi);

        // Leaves split at their middle exactly as in hitTestNode.
        if (document.getSubscript() == null)
        {
            if (FormulaParser.isWrapper(document))
                editor.defaultCursor = new Cell(LabelKeys.labelInside);
            else if (x < x0 + document.getValueAt(lineHeight) / 2)
                editor.defaultCursor = new Cell(LabelKeys.labelBefore);
            else
                editor.defaultCursor = new Cell(LabelKeys.labelBehind);
            return;
        }

        // Indexed nodes answer at once when the point lies left or right of their box; matrix
        // lines skip this test.
        if (MathNode.getAttributeNode(document.getLeft(), LabelKeys.labelIndex) != null
                || MathNode.getAttributeNode(document.getLeft(), LabelKeys.labelGroup) == LabelKeys.labelIndex)
        {
            if (!has_x0 && x > x0 + document.getValueAt(lineHeight))
            {
                editor.defaultCursor = new Cell(LabelKeys.labelBehind);
                return;
            }
            if (!has_x0 && x < x0)
            {
                editor.defaultCursor = new Cell(LabelKeys.labelBefore);
                return;
            }
        }

        MathNode mp = null;
        int bestFit = Integer.MAX_VALUE;
        int argCount = FormulaParser.getArgumentCount(document);
        int index;
        // Non-paragraph nodes: each non-null child that is neither neutral nor a nullary prime
        // gets a distance made of its horizontal gap plus its vertical gap to the point, each zero
        // inside the box.
        if (document.getLeft() != LabelKeys.labelParagraph)
        {
            index = -1;
            boolean vertical = MathNode.getAttributeNode(document.getLeft(), LabelKeys.labelOrientation) == LabelKeys.labelVertical;
            int cpt = 0;
            int fp = -1;
            for (MathNode boucle = document.getSubscript(); boucle != null; boucle = Cell.cdr(boucle))
            {
                MathNode c = Cell.car(boucle);
                if (c != null)
                {
                    if (fp == -1) fp = cpt;
                    int x1 = Cell.carInt(c);
                    int yb = Cell.secondInt(c);
                    if (scaling)
                    {
                        x1 = editor.scaleCoordinate(x1);
                        yb = editor.scaleCoordinate(yb);
                    }
                    MathNode op = Cell.third(c);
                    if (!FormulaParser.isNullOrNeutral(op) && op.getLeft() != LabelKeys.labelNullaryPrime)
                    {
                        int xbg = x0 + x1;
                        int xbd = xbg + op.getValueAt(lineHeight);
                        int ybh = y0 + yb - op.getStyle(lineHeight);
                        int ybb = ybh + op.getStyle(lineHeight) + op.getOffset(lineHeight);
                        int m1 = (x < xbg) ? xbg - x : (x > xbd) ? x - xbd : 0;
                        MathNode m2 = (x < (xbg + xbd) / 2) ? LabelKeys.labelBefore : LabelKeys.labelBehind;
                        int m3 = (y < ybh) ? ybh - y : (y > ybb) ? y - ybb : 0;
                        // A vertical orientation weights the vertical gap by 10000 so the row
                        // match dominates. Example: gaps 3 and 2 give 5, or 20003 when vertical.
                        int distance = vertical ? m1 + 10000 * m3 : m1 + m3;
                        // The strict comparison keeps the earliest child on ties, and children at
                        // or beyond argCount win only within 2 pixels. mp records which half of
                        // the child the point is in, or labelInside for wrappers.
                        if (distance < bestFit && (cpt < argCount || distance <= 2))
                        {
                            bestFit = distance;
                            index = cpt;
                            mp = FormulaParser.isWrapper(op) ? LabelKeys.labelInside : m2;
                        }
                    }
                }
                cpt++;
            }
            // With no candidate, index falls back to fp, the first non-null child.
            if (index < fp) index = fp;
        }
        else
        {
            // Paragraphs use the row search instead, leaving bestFit at Integer.MAX_VALUE and mp
            // null.
            index = findClosestChild(editor, document, x0, y0, x, y);
        }

        // delimiters of the node win when the point is nearer to them
        if (document instanceof MathUtils)
        {
            // A left delimiter wins when the nearest child is the first one, the point is not
            // behind it, and the distance from the node's left edge is smaller than the child's
            // distance.
            if (index == 0 && mp != LabelKeys.labelBehind && FormulaParser.leftDelimiter(document).length() > 0)
            {
                if (x - x0 < bestFit)
                {
                    editor.defaultCursor = new Cell(LabelKeys.labelBefore);
                    return;
                }
            }
            else if (index == argCount - 1 && mp != LabelKeys.labelBefore && FormulaParser.rightDelimiter(document).length() > 0
                    && x0 + editor.scaleCoordinate(document.getCount()) - x < bestFit)
            {
                // A right delimiter wins the same way for the last argument, measured from the
                // scaled right edge x0 + getCount.
                editor.defaultCursor = new Cell(LabelKeys.labelBehind);
                return;
            }
            // An AndBrace node claims the point before itself on the same left-edge test, without
            // needing a left delimiter.
            if (document.getLeft() == LabelKeys.labelAndBrace && mp != LabelKeys.labelBehind && x - x0 < bestFit)
            {
                editor.defaultCursor = new Cell(LabelKeys.labelBefore);
                return;
            }
        }

        // The chosen child is searched recursively from its scaled origin and its index is
        // prefixed to the result; a missing entry leaves defaultCursor as it was.
        MathNode box = Cell.nth(document.getSubscript(), index);
        if (box != null)
        {
            int x1 = Cell.carInt(box);
            int y1 = Cell.secondInt(box);
            if (scaling)
            {
                x1 = editor.scaleCoordinate(x1);
                y1 = editor.scaleCoordinate(y1);
            }
            hitTestChildren(editor, FormulaParser.getArgAt(document, index), x0 + x1, y0 + y1, x, y);
            if (editor.defaultCursor != labelNothing)
                editor.defaultCursor = Cell.cons(MathNode.nodeForCode(index), editor.defaultCursor);
        }
    }


    /**
     * Returns only the position path; callers needing an operator or widget read rightCursor,
     * leftCursor or upCursor afterwards.
     */
    private static MathNode hitTestResult(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    // return selection contextuelle a decomposer
    {
        hitTest(editor, document, x0, y0, x, y, mode);
        return editor.defaultCursor;
    }


    /**
     * Resets the four cursor paths and runs the box search; when that found only an operator or
     * widget marker, or nothing, defaultCursor is filled by the nearest-child search. downCursor,
     * cursorA and the state boxes are not reset here.
     */
    public static void hitTest(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    {
        editor.defaultCursor = labelNothing;
        editor.leftCursor = labelNothing;
        editor.rightCursor = labelNothing;
        editor.upCursor = labelNothing;
        hitTestNode(editor, document, x0, y0, x, y, mode);
        if ((editor.defaultCursor == LabelKeys.labelOperator)
                || (editor.defaultCursor == LabelKeys.labelButton))
            editor.defaultCursor = labelNothing;

        if (editor.defaultCursor == labelNothing)
            hitTestChildren(editor, document, x0, y0, x, y);
    }


    /**
     * Scrolls only when the refreshOnDrag preference is on, and then sets the scroll lock so
     * handleMouseDrag ignores the next drag event.
     */
    public static void refreshView(EditorBlock ev, int X, int lineno, boolean k)
    // refresh due to scroll (drag or key)
    // ===========================================
    {
        if (Preferences.refreshOnDrag)
        {
            ev.context.scrollTo(X, lineno, k);
            AppConfig.isScrollLocked = true;
        }
    }


    /**
     * In order: a scroll-locked event is swallowed once; flagF stops with code ' '; an active
     * column resize moves the highlight; a division-like selection only checks that it is still
     * pointed; without a selection or caret nothing happens. An armed selection (ready) evaluates
     * a drop target, otherwise the span is extended.
     */
    public static void handleMouseDrag(CommandHandler commande)
    // selection by dragging, or drop of a selection on an expression
    // ==========================================================
    {
        if (AppConfig.isScrollLocked)
        {
            AppConfig.isScrollLocked = false;
            return;
        }
        if (commande.flagF) { commande.code = ' '; return; }

        EditorBlock ov = commande.context;
        MathNode c;
        boolean cp = false, bok = false, bokP = false;
        // op here means a caret exists; bok and bokP tell an operator selection from an expression
        // selection, and al is the selection path without its head.
        boolean op = ov.fallback != labelNothing;
        MathNode al = ov.selectedElement;

        // detection selectedElement
        if (al != labelNothing)
        {
            if (Cell.car(al) == LabelKeys.labelOperator) bok = true; else bokP = true;
            al = Cell.cdr(al);
        }

        // matrix column being resized
        if (ov.rightNeighbor != labelNothing)
        {
            updateHoverArea(commande);
            commande.code = 'C';
            return;
        }

        // A division-like expression selection only checks that the pointer still hits the same
        // path; leaving it clears the selection and upCursor.
        if (bokP && FormulaParser.isDivisionLike(ExprOps.simplify(al, ov.current)))
        {
            boolean pointe = ExprOps.isSameOrdering(al, hitTestResult(ov, ov.current, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "drag"));
            if (!pointe)
            {
                ov.selectedElement = labelNothing;
                ov.upCursor = labelNothing;
            }
            commande.code = 'C';
            return;
        }

        // early abort
        if (!op && !bokP && !bok)
            return;

        // An unarmed expression selection anchors at its left side; a caret anchors at the
        // normalized fallback position.
        if (bokP && !ov.ready)
        {
            if (ov.nextElement == labelNothing)
                ov.nextElement = ExprOps.shiftSide(ov.current, al, "gauche");
        }
        else if (op)
        {
            CursorMovement.updateMove(ov.current, ov.fallback, LabelKeys.labelBottom);
            ov.nextElement = ov.fallback;
        }

        // Code '2' marks an ongoing drag unless the span branch at the end sets 'C'.
        commande.code = '2';

        c = hitTestResult(ov, ov.current, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "drag");

        // Drop evaluation for an armed selection: the selection is contracted and must sit inside
        // a relation, otherwise nothing is dropped.
        if (ov.ready)
        {
            ov.fallback = wrapSelection(ov.current, c);
            ov.resetState(2, true);

            // isChoiceAction is cleared before queueResolve so that afterwards it reflects this
            // drop only.
            AppConfig.isChoiceAction = false;
            MathNode sinop = ExprOps.contractPattern(ov.current, ov.selectedElement);

            MathNode relpremier = labelNothing;
            if (sinop != labelNothing)
                relpremier = ExprOps.firstRelation(ov.current, Cell.cdr(sinop));
            if (relpremier != labelNothing)
            {
                ov.selectedElement = sinop;

                MathNode curseurPointe, curseurPointe2;
                // Target choice: without spacing, the caret position c; with spacing, the pointed
                // neutral element, then the pointed operator's owner path, then c. cp marks that c
                // was used.
                if (!CalcResolver.hasSpacing(ov))
                {
                    curseurPointe = c; cp = true;
                }
                else if (ov.leftCursor != labelNothing) { curseurPointe = ov.leftCursor; trace("MouseDrag, 0aire pointée : " + ov.leftCursor); }
                else if (ov.rightCursor != labelNothing) { curseurPointe = Cell.dropLastN(ov.rightCursor, 2); trace("MouseDrag, opérateur pointé : " + ov.rightCursor); }
                else { curseurPointe = c; cp = true; trace("MouseDrag, position curseur : " + c); }

                if (curseurPointe != null)
                {
                    curseurPointe2 = ExprOps.firstRelation(ov.current, curseurPointe);
                    if (curseurPointe2 != labelNothing)
                    {
                        // A minus node whose chainRest is a plus node is shortened with
                        // stripFirstOrNull before matching.
                        if (ExprOps.simplify(curseurPointe, ov.current).getLeft() == LabelKeys.labelMinus)
                        {
                            MathNode curseurPointeCS = ExprOps.chainRest(curseurPointe, ov.current);
                            if (curseurPointeCS != LabelKeys.labelError && curseurPointeCS.getLeft() == LabelKeys.labelPlus)
                                curseurPointe = ExprOps.stripFirstOrNull(curseurPointe);
                        }

                        // A target overlapping the selection's relation opens a modal drop. It
                        // stays highlighted only when it is not the caret position and the popup
                        // preference or a choice action is on; otherwise curseurPointe is cleared,
                        // so the caret drop below runs as well.
                        if (ExprOps.compareOrdering(relpremier, curseurPointe2) == LabelKeys.labelOverlaps)
                        {
                            trace("MouseDrag, dépose sur expression : " + curseurPointe);
                            ov.modal = true;
                            queueResolve(commande, curseurPointe);

                            if (cp && AppConfig.isChoiceAction)
                                trace("MouseDrag, il y a curseur et popup ");

                            if (!cp && (Preferences.showPopup || AppConfig.isChoiceAction))
                                ov.tempSelection = Cell.cons(LabelKeys.labelExpression, curseurPointe);
                            else
                            {
                                curseurPointe = null;
                                trace("MouseDrag, dépose sur expression non productive, on passe sur curseur ##");
                            }
                        }
                        else
                        {
                            // A target outside the selection's relation gives way to a caret drop
                            // below.
                            curseurPointe = null;
                            trace("MouseDrag, dépose sur expression non exploitée, on passe sur curseur");
                        }
                    }
                    else
                    {
                        // A target in no relation keeps curseurPointe set, so the caret drop is
                        // skipped and nothing is queued.
                        trace("MouseDrag, dépose sur expression hors math, on ne fait rien");
                    }
                }

                // Caret drop: unless the selection ends in labelMinus, the relation holding c's
                // parent must not overlap the selection's relation; the drop then uses
                // defaultCursor non-modally.
                if (curseurPointe == null)
                {
                    MathNode mp = Cell.allButLast(c);
                    MathNode dd2 = ExprOps.firstRelation(ov.current, mp);
                    MathNode mp2 = ExprOps.compareOrdering(relpremier, dd2);
                    if (dd2 != labelNothing)
                    {
                        if (Cell.lastElement(ov.selectedElement) != LabelKeys.labelMinus && mp2 == LabelKeys.labelOverlaps)
                            trace("MouseDrag, dépose sur curseur dans autre relation, on ne fait rien");
                        else
                        {
                            trace("MouseDrag, dépose sur curseur : " + c);
                            ov.modal = false;
                            queueResolve(commande, ov.defaultCursor);
                            if (!AppConfig.isChoiceAction)
                                trace("MouseDrag, dépose sur curseur non productive ##");
                            else
                            {
                                // After a successful choice, the head of the queued content may
                                // carry labelSelectionDrop, which becomes the highlighted
                                // expression.
                                MathNode h = Cell.headOfHead(ov.insertionPoint);
                                if (h != null)
                                {
                                    MathNode oe = MathNode.getAttributeNode(h, LabelKeys.labelSelectionDrop);
                                    if (oe != null)
                                        ov.tempSelection = Cell.cons(LabelKeys.labelExpression, oe);
                                }
                            }
                        }
                    }
                    else
                        trace("MouseDrag, dépose sur curseur hors math, on ne fait rien");
                }
            }
            else
                trace("MouseDrag, la sélection n'est pas des maths, on ne fait rien");

            // The model is detached after every armed drag, including ones where nothing was
            // dropped.
            ov.context.detachModel(ov);
        }
        else if (!AppConfig.isChoiceAction)
        {
            commande.code = 'C';
            // Not armed and no choice pending, so the drag extends the span.
            MouseDispatch.handleDragSelection("mouseDrag", ov, c, commande.originX, "drag");
        }
    }


    /**
     * Turns the caret into an expression selection after a double click or a drag. It needs a
     * caret and a pointed operator or neutral element, else it returns false. The path is the left
     * part of the caret extended by the caret's element at that depth.
     */
    public static boolean adjustSelectionEnd(CommandHandler commande)
    // double clic mais aussi fin du drag
    {
        EditorBlock ov = commande.context;
        if (ov.fallback == labelNothing) return false;
        if (ov.leftCursor == labelNothing && ov.rightCursor == labelNothing) return false;

        MathNode docc = ov.current;
        MathNode z = ExprOps.positionFromLeft(docc, ov.fallback);
        z = Cell.append2(z, Cell.nth(ov.fallback, Cell.length(z)));

        // special case when double clic on a word:
        MathNode selObj = ExprOps.simplify(z, docc);
        // A word trims punctuation at both ends; the remaining characters are selected as a labelM
        // list of indices, or as a single index when one remains, and a word without edge
        // punctuation stays whole. Example: "(ab)," gives i 1 and j 2, hence (labelM 1 2).
        if (selObj.getLeft() == LabelKeys.labelWord)
        {
            String ponctuations = "\"'{([|\\)]}/.?,;:!><";
            MathNode mot = selObj.getParent();
            int premiere = 0;
            int derniere = Cell.length(mot)-1;
            int i = premiere, j = derniere;
            // ignore first ponctuations
            boolean fini = false;
            while (i <= j && !fini)
            {
                String aTester = MathNode.toText(Cell.nth(mot, i), '0', false);
                if (ponctuations.indexOf(aTester) >= 0) i++;
                else fini = true;
            }
            // ignore last ponctuations
            fini = false;
            while (j >= 0 && !fini)
            {
                if (ponctuations.indexOf(MathNode.toText(Cell.nth(mot,j),'0',false)) >= 0) j--;
                else fini = true;
            }
            // keep only the letters between the ponctuations
            if ((i != premiere) || (j != derniere))
            {
                if (i != j)
                {
                    MathNode emm = new Cell(LabelKeys.labelM);
                    for (int k = i; k <= j; k++)
                        emm = Cell.append2(emm, CachedNumber.intern(k));
                    z = Cell.append2(z, emm);
                }
                else
                    z = Cell.append2(z, CachedNumber.intern(i));
            }
        }

        // The caret is consumed: fallback is cleared and code 'C' set before returning true.
        ov.selectedElement = Cell.cons(LabelKeys.labelExpression, z);
        commande.code = 'C';
        ov.fallback = labelNothing;
        return true;
    }

    // moves the highlighted column border to the mouse position
    private static void updateHoverArea(CommandHandler commande)
    {
        // Shifts the border box so its horizontal centre follows the pointer and keeps the rest of
        // stateA; stateA stays as the reference handleMouseUp measures from. Example: 200..204
        // with the pointer at 230 gives shift 28 and a box from 228 to 232.
        MathNode st = commande.context.stateA;

        int left = Cell.carInt(st);
        int right = Cell.secondInt(st);
        MathNode rest = Cell.afterSecond(st);

        int shift = commande.originX - (left + right) / 2;
        commande.context.stateB = Cell.listOf3(
                CachedNumber.intern(left + shift),
                CachedNumber.intern(right + shift),
                rest);
    }
}
