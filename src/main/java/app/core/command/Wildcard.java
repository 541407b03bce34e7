package app.core.command;

import static app.core.layout.Constants.Nothing;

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
import app.layout.Cons;
import app.core.layout.Constants;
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
 * Mouse handling for the editor. Hit testing maps a point to a cursor path. Press, drag, move and
 * release then update the selection, the drop content, the tooltips and matrix column widths on
 * the EditorBlock.
 */
public final class Wildcard {

    // mouse-move handling is skipped unless this is set
    public static boolean enabled = false;

    // debug trace hook, does nothing
    private static void trace(String s) { }

    private static void handleDragSelection(String procName, EditorBlock ov, MathNode pos, int x, String mode)
    //   adjust cursor during mouse action,
    //   called by mouseDown and mouseDrag
    // ***************************************************
    {
        CursorMovement.adjustPosition(ov.current, ov.nextElement);
        CursorMovement.adjustPosition(ov.current, pos);

        // Only an operator hit at mouse down, while dragging with nothing selected, can become a
        // relation selection, and only while the pointer stays inside the operator box.
        if (ov.rightCursor != Nothing && mode.equals("drag") && ov.cursorA != null)
        {
            int left = Cons.carInt(ov.cursorA);
            int right = Cons.secondInt(ov.cursorA);
            int clickX = Cons.thirdInt(ov.cursorA);

            if (x >= left && x <= right && ov.selectedElement == Nothing)
            {
                // E.g. after a click at x = 100, moving to 101 or 102 keeps the plain click, while
                // 103 or 97 selects the relation.
                if (Math.abs(x - clickX) > 2)  // some margin is needed to allow rapid clicking
                {
                    // select a relation
                    ov.selectedElement = Cons.cons(Constants.labelOperator, ov.rightCursor);
                    ov.hasSpan = true;
                    ov.fallback = Nothing;
                    // The neighbor is searched on the side the pointer moved to.
                    MathNode lex = ov.findNeighbor(x < clickX);
                    if (lex != Nothing)
                    {
                        ov.nextElement = lex;
                        ov.cursorC = lex;
                    }
                }
                else
                    ov.hasSpan = false;
                // Both outcomes return, leaving the cursor untouched while the pointer stays on
                // the operator.
                return;
            }
        }
        else
        {
            // Reached whenever the operator test above fails; the drag then restarts from pos with
            // nothing selected.
            ov.selectedElement = Nothing;
            ov.fallback = pos;
        }

        // similar do not repeat
        if (CursorMovement.sameAfterSnap(ov.current, pos, ov.nextElement)) return;
        if (CursorMovement.sameAfterSnap(ov.current, pos, ov.cursorC)) return;

        // relation selected
        if (ov.selectedElement != Nothing && Cons.car(ov.selectedElement) == Constants.labelOperator && ov.rightCursor != Nothing)
            return;

        CursorMovement.moveBetween(ov.current, ov.nextElement, pos, ov.leftCursor);
        CursorMovement.updateMove(ov.current, ov.nextElement, Constants.labelBottom);
        CursorMovement.updateMove(ov.current, pos, Constants.labelBottom);

        // The span runs from the anchor nextElement to pos. When no pattern matches, a looser span
        // is built from the pointed leaf, or else from pos without its last step.
        ov.selectedElement = ExprOps.contractPattern(ov.nextElement, pos, ov.current);
        if (ov.selectedElement == Nothing)
        {
            MathNode seceint = ov.leftCursor != Nothing ? ov.leftCursor : Cons.allButLast(pos);
            ov.selectedElement = ExprOps.mergeLoose(ov.nextElement, seceint, ov.current);
        }
        if (ov.selectedElement != Nothing)
        {
            // A span of one variable is stored as the variable itself, then tagged labelExpression
            // like every expression selection.
            ov.selectedElement = unwrapSingle(ov.current, ov.selectedElement);
            ov.selectedElement = Cons.cons(Constants.labelExpression, ov.selectedElement);
        }
        // The span now lives in selectedElement, so the single cursor is cleared.
        ov.fallback = Nothing;
    }

    public static MathNode unwrapSingle(MathNode o, MathNode obj)
    //   a selection of a single variable is reduced to the variable itself
    {
        MathNode o2 = ExprOps.simplify(obj, o);
        // Only a Var whose chain rest has exactly one child is unwrapped; anything else comes back
        // unchanged.
        if (o2.getLeft() == Constants.Var && FormulaParser.countChildren(ExprOps.chainRest(obj, o)) == 1)
            return ExprOps.stripFirst(obj);

        return obj;
    }

    /**
     * Each entry is (path, input expression, output expression) and is rewritten in place. The
     * path becomes the computed result, and items 1 and 2 become the updated expressions. A null
     * list comes back null.
     */
    private static MathNode rewriteOperands(EditorBlock ov, MathNode selected, MathNode o, boolean force)
    // Remplace les sous exprs par les sorties du calcul des
    //   sous expressions
    // ***********************************************************
    {
        // A single entry, whose head is not a list, is wrapped so that the loop treats one entry
        // and many entries alike.
        if (selected != null && !(Cons.car(selected) instanceof Cons))
            selected = new Cons(selected);

        MathNode selParcours = selected;
        while (selParcours != null)
        {
            MathNode orig = Cons.car(selParcours);
            MathNode subana = Cons.car(orig);
            MathNode expEntree = Cons.second(orig);
            MathNode expSortie = Cons.third(orig);
            // The path is resolved against the input expression when there is one, otherwise
            // against level 3 of the output.
            MathNode subana2 = expEntree != Nothing
                ? TreeCursorEdit.applyPath(expEntree, subana)
                : TreeCursorEdit.subtreeAt(expSortie, subana, 3);

            MathNode d = TreeCursorEdit.evaluatePair(subana2, o, 2);
            MathNode docc = Cons.car(d);
            // With force set, or when the context refuses input, the depth from the evaluation is
            // not applied.
            if (!force && ov.canAcceptInput(docc, o))
            {
                MathNode profondeur = Cons.second(d);
                if (profondeur != Nothing)
                    docc = TreeCursorEdit.applyDepth(docc, profondeur, false);
            }

            MathNode result;
            if (expEntree != Nothing)
            {
                expEntree = TreeCursorEdit.rebase(docc, expEntree);
                result = TreeCursorEdit.stripMarker(expEntree, docc);
            }
            else
            {
                MathNode c = TreeCursorEdit.evaluatePair(docc, expSortie, 3);
                result = Cons.car(c);
                expSortie = Cons.second(c);
            }

            LayoutBlock.searchSubtree(subana, result);
            Cons.setCar(orig, result);
            Cons.setAt(orig, 1, expEntree);
            Cons.setAt(orig, 2, expSortie);

            selParcours = Cons.cdr(selParcours);
        }

        return selected;
    }


    public static MathNode handleMouseUp(CommandHandler commande, boolean droit)
        // examine user action and adjust selection/cursor
        // display popup if user dropped an expression
        // *****************************************************
    {
        EditorBlock ov = commande.context;
        ov.context.clearTooltip();
        ov.drawn = false; ov.flagged = false;
        ov.verbose = false;
        ov.setInputActive(false);
        MathNode o = ov.current;

        MathNode selInst = ov.getParentOfSelected();
        MathNode selInstSrc = selInst != Nothing ? ExprOps.simplify(selInst, o) : null;
        // Action-node selections are dispatched below and are kept out of the right-click calc and
        // manip branch.
        boolean est_division = FormulaParser.isActionNode(selInstSrc);

        // ready is read before it is cleared, because the drop branch below depends on the value
        // set during mouse down or drag.
        boolean wasReady = ov.ready;
        ov.ready = false;
        ov.resetState(2, true);
        // The click bounds from mouse down must not carry over into the next drag.
        ov.cursorA = null;

        // A right click on a non-action selection solves it with calcFlag, or changes the operator
        // with manipFlag; with neither flag set, handling continues below.
        if (droit && !est_division && selInst instanceof Cons)
        {
            // Calcul Formel
            if (commande.calcFlag)
            {
                commande.action = "calculer_operateur";
                return SolveurAlgebrique.resoudreExpression(ov, o, ov.selectedElement, 1, 1, true, null, new String[1]);
            }
            // Manip
            else if (commande.manipFlag)
            {
                commande.action = "edite";
                return TableOperatorRewriter.rewriteOperatorChange(ov, "changer_operateur", o, Nothing, selInst);
            }
        }

        if (selInst != Nothing && est_division)
        {
            MathNode action = selInstSrc.getLeft();
            // executable is the path to the action node, which is upCursor without its kind.
            MathNode executable = Cons.allButLast(ov.upCursor);
            o = ExprOps.simplify(executable, o);

            if (action == Constants.Button)
            {
                boolean isEdit = isEditingContext(ov);
                if (! commande.calcFlag && ! isEdit && droit)
                {
                    return Explorer.buildLinkWrapper(ov, o, executable);
                }
                else
                    Explorer.handleGraphEvent(ov, action, o.getRight());
                return null;
            }
            else if ( action == Constants.Button || action == Constants.UnaryButton)
            {
                // Dispatch by element name; the button selection is dropped afterwards unless a
                // handler's result is returned.
                String elementName = ov.elementName;
                if (AppConfig.isChatApp(ov.rootElement) && elementName.equals("document"))
                {
                    if (ov.tagName.equals("chat") || ov.tagName.equals("info")
                        || ov.level == 2 && ov.visible)
                    {
                        Explorer.handleGraphEvent(ov, action, o.getRight());
                    }
                }
                else if (elementName.equals("choixGen"))
                    return ChoiceBuilder.handleCommand(ov, action, o.getRight());
                else if ((elementName.equals("explorateur") || elementName.equals("document")))
                {
                    if (ov.isExerciseMode())
                        return ExerciseBuilder.applyWidgetAction(ov, action, o.getRight());
                    return Explorer.handleGraphEvent(ov, action, o.getRight());
                }
                else if (elementName.equals("choix"))
                    ChoicePanel.onChoiceClicked(ov, action, o.getRight());
                else if (elementName.equals("zonedesaisie"))
                    ParamTableAction.onParamClick(ov, action, o.getRight());
                else if (elementName.equals("accueil"))
                    HomePanel.handleCommand(ov, action, o.getRight());
                else if (elementName.equals("meta-doc") || elementName.equals("meta-save"))
                    new CommandHandler(ov, "fermer", "", "", 0, 0).execute();
                ov.selectedElement = Nothing;
                return null;
            }
        }

        if (ov.isImageElement()) return null;

        // matrix column width adjustment
        if (droit && ov.rightNeighbor != Nothing)
        {
            MathNode selected = ov.rightNeighbor; ov.leftNeighbor = ov.rightNeighbor = Nothing;
            ov.context.setCursorType(2);
            // The bar's operator index minus 1 is the column on its left; e.g. bar index 3 resizes
            // column 2.
            int i1 = CachedNumber.intValue(Cons.penultimateElement(selected)) - 1;
            MathNode o1 = Cons.dropLastN(selected, 2);
            MathNode objSimplif = ExprOps.simplify(o1, o);
            MathNode executable = ov.stateA;
            // The width change is the release x minus the centre of the bar box saved at press
            // time. E.g. a bar at 200..204 released at 230 widens the column by 28. The drag never
            // moves stateA, so this is the total drag.
            int numlig = commande.originX - (Cons.carInt(executable) + Cons.secondInt(executable)) / 2;
            // A change of 0, or of more than 400 pixels either way, is ignored and the release
            // does nothing.
            if (numlig != 0 && Math.abs(numlig) <= 400) // avoid empty click
            {
                MathNode colwidth = StyleAttrs.getColWidth(objSimplif);
                int num_col = Cons.intAt(colwidth, i1);
                // Columns already at maxValue are not resized. The new width never drops below the
                // value setPowerAt gives for that column.
                if (num_col < CachedNumber.maxValue)
                {
                    Cons.setAt(colwidth, i1, CachedNumber.intern(
                            Math.max(num_col + numlig, LayoutBlock.setPowerAt(objSimplif, i1, ov.lineHeight))));
                    MathNode style = StyleAttrs.withColWidths(objSimplif.getText(), colwidth);
                    MathNode docc = FormulaParser.applyStyle(objSimplif, style);
                    MathNode selParcour = TreeCursorEdit.findMarker(docc);
                    MathNode o2;
                    // When the restyled tree carries a marker, the cursor goes to that point
                    // inside the matrix; otherwise the previous cursor is kept.
                    if (selParcour != Nothing)
                    {
                        docc = TreeCursorEdit.stripMarker(selParcour, docc);
                        o2 = Cons.concatCopies(o1, selParcour);
                    }
                    else
                        o2 = ov.fallback;

                    MathNode result = TreeCursorEdit.replaceBasic(o, o1, docc);
                    ov.multiline = false;
                    commande.caretVisible = true;
                    return new Cons (result, o2, Nothing, null, CachedNumber.endMarker);
                }
            }

            return null;
        }

        // Without a pending drop, a release only shows an explanation, and only on a right click
        // with click mode 2 or more.
        if (!wasReady)
        {
            if (droit && CalcResolver.getClickMode(ov) >= 2)
                dispatchClick(commande, o, ov.selectedElement, 1);
            return null;
        }

        ov.verbose = commande.explainFlag; ov.drawn = commande.calcFlag; ov.flagged = commande.manipFlag;

        // insertionPoint is filled by queueResolve during a drag and is used once here. Without
        // it, the content is computed from the release point.
        MathNode docc = ov.insertionPoint;
        ov.insertionPoint = null;

        if (docc == null)
        {
            MathNode lex = hitTestResult(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "up");
            docc = resolveSelection(commande, lex, false);
            ov.fallback = lex;
            ov.selectedElement = Nothing;
        }

        ov.hasSpan = false;
        ov.context.setCursorType(2);

        return docc;
    }


    private static MathNode resolveSelection(CommandHandler commande, MathNode c, boolean fromMove)
    // computes the popup content for the selection dropped on c
    // =========================================================
    {
        // "choixaction" is used on release; the empty mode is used when called from a drag through
        // queueResolve.
        String mode = fromMove ? "" : "choixaction";
        EditorBlock ov = commande.context;

        MathNode current = ov.current;
        MathNode documc = current;
        MathNode op0 = ov.selectedElement;
        MathNode final_ = null;

        boolean maj = Cons.lastElement(c) instanceof Symbol;

        MathNode op;
        if (ov.selectedElement == Nothing)
            op = Nothing;
        else
        {
            // A selected operator gets an explanation of that step instead of a resolution.
            if (Cons.car(ov.selectedElement) == Constants.labelOperator)
            {
                MathNode commentOut = StepGenerator.explainOperatorStep(ov, current, Cons.cdr(ov.selectedElement), c, null);
                // Every return calls applyChoiceFlags exactly once, saying whether there is
                // content to show.
                if (AppConfig.isDisabled()) mode += "-sansmaj";
                AppConfig.applyChoiceFlags(commentOut != null, mode);
                return commentOut;
            }
            op = Cons.cdr(ov.selectedElement);
        }

        boolean bypass = true;
        // bypass decides whether the resolution may be used: the moved drop position must not give
        // Error, and must not be equal to, contained in or overlapping the selection.
        if (maj)
        {
            wrapSelection(current, c);
            MathNode lo = Cons.copy(c);
            CursorMovement.updateMove(current, lo, Constants.labelBottom);
            MathNode rel = ExprOps.compareOrdering(lo, op);
            bypass = rel != Constants.Error && rel != Constants.Equal && rel != Constants.Contained && rel != Constants.Overlaps;
        }

        // The drop target must be outside the selection in the same sense, and the context must
        // accept input there.
        MathNode aquoi = ExprOps.compareOrdering(c, op);
        if (ov.canAcceptInput(current, c) && aquoi != Constants.Error && aquoi != Constants.Equal
                && aquoi != Constants.Contained && aquoi != Constants.Overlaps)
        {
            // Selecting a matrix line turns calcFlag on, which also forces the plain rewrite of
            // the resolution below.
            if (ExprOps.simplify(op, current).getLeft() == Constants.MATRIXLINE)
                commande.calcFlag = true;

            MathNode source = ExprOps.normalize(op, current);
            ClipboardPaste.pendingExpression = source;

            MathNode curseur = TreeCursorEdit.subtreeAt(op, current, 2);
            MathNode mouse = ClipboardPaste.pasteMath(ov, "", curseur, c, Nothing, op, true);
            MathNode resolution = null;
            MathNode explication = null;

            // A "couple" result holds a resolution and an explanation; any other result is the
            // resolution alone. Without bypass the resolution is dropped and the explanation kept.
            if (Cons.car(mouse) == Symbol.ofEscaped("couple"))
            {
                if (bypass)
                    resolution = Cons.second(mouse);
                explication = Cons.third(mouse);
            }
            else
                resolution = mouse;

            MathNode explication2 = rewriteOperands(ov, explication, op, true);
            explication2 = Cons.sortIfNeeded(null,
                    Constants.labelInfIntegerInList,
                    CachedNumber.nullMarker, explication2);
            explication2 = Cons.reverse(explication2);

            MathNode resolution2 = rewriteOperands(ov, resolution, op, commande.calcFlag);
            resolution2 = Cons.sortIfNeeded(null,
                    Constants.labelInfIntegerInList,
                    CachedNumber.nullMarker, resolution2);
            resolution2 = Cons.reverse(resolution2);

            // algebre dyn matching?
            if (CalcResolver.findValueDefault(ov))
            {
                if (explication2 != null) mode += "-algdyn";
                AppConfig.applyChoiceFlags(explication2 != null, "mm-" + mode + "-sansmaj");
                return explication2;
            }

            // Resolutions are offered only when dropping on a position (maj); otherwise final_
            // stays null and so does the result.
            if (maj)
                final_ = Cons.appendAll(final_, resolution2);

            // A non-empty result ends with an entry holding the document, the original selection
            // and the source text.
            if (final_ != null)
                final_ = Cons.append2(final_, new Cons(documc, Nothing,
                        op0, SymbolBox.wrapTypeR(source.getText()), CachedNumber.defaultValue));
        }

        AppConfig.applyChoiceFlags(final_ != null, "pp-" + mode);

        return final_;
    }


    private static boolean queueResolve(CommandHandler commande, MathNode o)
    // prepare the popup content and wake up the waiting side
    {
        EditorBlock ov = commande.context;

        // The content is stored for handleMouseUp, which then uses it instead of recomputing.
        ov.insertionPoint = resolveSelection(commande, o, true);

        ov.context.wakeUp(ov);
        return true;
    }

    public static MathNode handleMouseClick(CommandHandler commande)
    {
        AppConfig.isScrollLocked = false;
        EditorBlock parent = commande.context;

        parent.context.clearTooltip();
        parent.clearCursors();
        parent.ready = false;
        parent.resetState(2, true);
        parent.insertionPoint = null;

        // leftNeighbor is set by handleMouseMove over a draggable column border. Pressing copies
        // it to rightNeighbor, which drag and release read, and no other mouse-down work is done.
        if (parent.leftNeighbor != Nothing)
        {
            parent.rightNeighbor = parent.leftNeighbor;
            MathNode lex = Cons.dropLastN(parent.rightNeighbor, 2);
            // When the old cursor lies inside that matrix, current is rebuilt along it and the
            // cursor is dropped.
            if (parent.fallback != Nothing && ExprOps.compareOrdering(lex, parent.fallback) == Constants.labelContains)
            {
                parent.current = TreeCursorEdit.applyPath(parent.fallback, parent.current);
                parent.fallback = Nothing;
            }
            return null;
        }

        // Copied before handleMouseDown replaces fallback, so recordDirection sees both the old
        // and the new position.
        MathNode b = Cons.copy(parent.fallback);
        MathNode r = handleMouseDown(commande);

        ExprOps.recordDirection(parent.current, b, parent.fallback);

        return r;
    }


    public static MathNode handleMouseDown(CommandHandler commande)
    {
        EditorBlock ov = commande.context;

        ov.cursorC = Nothing;
        MathNode op = ov.selectedElement;
        MathNode o = ov.current;
        boolean estExpression = (op instanceof Cons && Cons.car(op) == Constants.labelExpression);
        boolean estCurseur = (op instanceof Cons && Cons.car(op) == Constants.labelOperator);
        // The "down" mode makes hitTestNode record cursorA when an operator is hit.
        MathNode lex = hitTestResult(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "down");
        ov.cursorD = lex;

        boolean select = ov.canAcceptInput(o, lex);

        commande.code = 'C';

        // Pressing a button only selects it; the action runs on release in handleMouseUp.
        if (ov.upCursor instanceof Cons)
        {
            MathNode fin = Cons.lastElement(ov.upCursor);
            if (fin == Constants.Button || fin == Constants.UnaryButton)
            {
                MathNode dong = Cons.allButLast(ov.upCursor);
                ov.selectedElement = Cons.cons(Constants.labelExpression, dong);
                return null;
            }
        }
        if (ov.isImageElement()) return null;

        if (estExpression)
        {
            // With explainFlag alone, the click extends the selection from its left side.
            if (commande.explainFlag && !commande.calcFlag && !commande.manipFlag)
            {
                if (ov.nextElement == Nothing)
                    ov.nextElement = ExprOps.shiftSide(ov.current, op, "gauche");
                handleDragSelection("mouseDownSuite yaSelExp", ov, lex, commande.originX, "down");
            }
            else
            {
                MathNode dong = Cons.cdr(op);
                // Pressing inside the current selection arms a drag and drop (ready, cursor type
                // 12). Blanks, layout blocks and the two edges of a paragraph do not count; there
                // the cursor is placed instead.
                MathNode codi = ExprOps.compareOrdering(dong, ov.defaultCursor);
                boolean ctn = (codi == Constants.labelContains || codi == Constants.Equal);
                if (ctn)
                {
                    MathNode simple = ExprOps.simplify(dong, o);
                    if (simple.getLeft() == Constants.BLANK)
                        ctn = false;
                    else if (simple.getLeft() == Constants.PARAGRAPH)
                    {
                        MathNode gauche = ExprOps.shiftSide(o, dong, "gauche");
                        CursorMovement.adjustPosition(o, gauche);
                        MathNode droite = ExprOps.shiftSide(o, dong, "droite");
                        CursorMovement.adjustPosition(o, droite);

                        MathNode d3 = Cons.copy(ov.defaultCursor);
                        CursorMovement.adjustPosition(o, d3);
                        if (MathNode.areEqual(d3, gauche) || MathNode.areEqual(d3, droite))
                            ctn = false;
                    }
                    else if (simple instanceof LayoutBlock)
                        ctn = false;
                }

                if (ctn)
                {
                    ov.context.setCursorType(12);
                    ov.ready = true;
                }
                else
                    setSelection(commande, lex);
            }

            ov.hasSpan = false;
            return null;
        }

        if (estCurseur)
        {
            if (commande.calcFlag)
            {
                commande.action = "calculer_operateur";
                setSelection(commande, lex);
                return SolveurAlgebrique.resoudreExpression(ov, o, op, 2, 1, true, null, new String[1]);
            }
            else if (ov.hasSpan && !commande.calcFlag && !commande.manipFlag)
            {
                // The same rule applies to a spanned operator selection: pressing on it arms the
                // drop.
                op = Cons.cdr(op);
                MathNode jcd = ExprOps.compareOrdering(op, ov.defaultCursor);
                boolean ok = (jcd == Constants.labelContains || jcd == Constants.Equal);

                if (ok)
                {
                    ov.context.setCursorType(12);
                    ov.ready = true;
                    return null;
                }
            }
        }

        // buttons and operators registered on the display
        if (estCurseur)
        {
            // pendingResult entries are boxes (left, top, width, height, ...) with the kind at
            // index 6. Only operator and button boxes are tested, edges included.
            for (MathNode etapes = ov.pendingResult; etapes != null; etapes = Cons.cdr(etapes))
            {
                MathNode premiereB = Cons.car(etapes);
                MathNode fin = Cons.nth(premiereB, 6);
                if (fin == Constants.labelOperator || fin == Constants.labelButton)
                {
                    int left = Cons.carInt(premiereB);
                    int top = Cons.secondInt(premiereB);
                    MathNode troisieme = Cons.cddr(premiereB);
                    int right = left + Cons.carInt(troisieme);
                    int bottom = top + Cons.secondInt(troisieme);

                    if (left <= commande.originX && commande.originX <= right && top <= commande.height && commande.height <= bottom)
                    {
                        if (commande.calcFlag)
                        {
                            commande.action = "calculer_operateur";
                            setSelection(commande, lex);
                            return SolveurAlgebrique.resoudreExpression(ov, o, op, 2, 1, true, null, new String[1]);
                        }

                        if (ov.hasSpan && !commande.calcFlag && !commande.manipFlag)
                        {
                            ov.context.setCursorType(12);
                            ov.ready = true;
                            return null;
                        }

                        // A button box runs its button and drops the selection.
                        if (fin != Constants.labelOperator)
                        {
                            MathNode resultat = QuizReportBuilder.executeButton(ov, ov.current, ov.selectedElement);
                            ov.selectedElement = Nothing;
                            return resultat;
                        }

                        // With manipFlag on an editable point, the table rewrite runs with the
                        // cursor computed at the hit.
                        if (commande.manipFlag && select)
                        {
                            ov.hasSpan = true;
                            ov.fallback = lex;

                            ov.computeCursor(true, ov.current, ov.fallback, -ov.offsetX, -ov.offsetY);
                            ov.fallback = Nothing;
                            ov.nextElement = Nothing;

                            return TableOperatorRewriter.rewriteTable(ov, ov.current, ov.selectedElement);
                        }
                    }
                }
            }
        }

        // shift selection extends from the previous cursor
        if (commande.explainFlag && ov.fallback != Nothing)
        {
            CursorMovement.adjustPosition(ov.current, ov.fallback);
            ov.nextElement = ov.fallback;
            ov.hasSpan = false;
            handleDragSelection("mouseDownSuite shift", ov, lex, commande.originX, "down");
        }
        else
            setSelection(commande, lex);

        return null;
    }


    private static void setSelection(CommandHandler commande, MathNode lex)
    // place the cursor at the clicked point
    // ==============================================
    {
        EditorBlock ov = commande.context;

        if (lex == Nothing)
            ov.fallback = Nothing;
        else
        {
            // cursorC is taken as its own copy before lex goes to wrapSelection, which can change
            // lex's last element.
            ov.cursorC = Cons.copy(lex);
            CursorMovement.adjustPosition(ov.current, ov.cursorC);
            ov.fallback = wrapSelection(ov.current, lex);
        }

        ov.selectedElement = Nothing;
        ov.hasSpan = false;

        ov.computeCursor(true, ov.current, ov.fallback, -ov.offsetX, -ov.offsetY);
    }


    private static MathNode wrapSelection( MathNode o, MathNode lex )
    // a cursor behind an empty matrix cell is moved before it
    // ***********************************************************
    {
        CursorMovement.adjustPosition(o, lex);

        // A position behind a column cell is moved only when the cell is BLANK and both its box
        // and the next box, if there is one, have x offset 0. The last element is then replaced in
        // place by labelBefore.
        if (lex instanceof Cons && Cons.lastElement(lex) == Constants.labelBehind)
        {
            int l0 = Cons.length(lex);
            int colonne = Cons.intAt(lex, l0 - 2);
            MathNode obj = Cons.takeFirst(lex, l0 - 2);
            obj = ExprOps.simplify(obj, o);
            if (!(FormulaParser.getNthChild(obj, colonne).getLeft() == Constants.BLANK))
                return lex;
            MathNode executable = obj.getSubscript();
            if (Cons.carInt(Cons.nth(executable, colonne)) != 0)
                return lex;
            MathNode casejus = Cons.nth(executable, colonne + 1);
            if (casejus != null && Cons.carInt(casejus) != 0)
                return lex;
            Cons.terminateWith(Cons.nthCell(lex, l0 - 1), Constants.labelBefore);
        }

        return lex;
    }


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
        if (!enabled) return false;

        EditorBlock ov = commande.context;
        MathNode o = ov.current;

        int mode = 2;        // cursor type
        int hoverMode = 0;   // cursor type over a pointed operator
        MathNode op = ov.selectedElement;
        String elementName = ov.elementName;

        boolean editionContexte = isEditingContext(ov);
        if (editionContexte) { mode = 0; hoverMode = 12; }

        if (op == Nothing)
            ov.context.clearTooltip();

        hitTest(ov, o, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "move");

        // A button or operator under the pointer ends the handling here with code 'P'.
        if (ov.upCursor != Nothing)
        {
            MathNode uneAction = Cons.lastElement(ov.upCursor);
            // Outside tool elements, hovering an operator selects it without a span.
            if (uneAction != Constants.Button && uneAction != Constants.UnaryButton)
            {
                if (!editionContexte)
                {
                    ov.selectedElement = Cons.cons(Constants.labelOperator, ov.upCursor);
                    ov.hasSpan = false;
                    mode = hoverMode;
                }
            }
            else
            {
                // A Button where input is refused is described as if in a tool element, with no
                // "clic" line.
                if (!editionContexte && uneAction == Constants.Button
                    && !ov.canAcceptInput(ov.current, ov.upCursor))
                    editionContexte = true;

                MathNode a = ExprOps.chainRest(ov.upCursor, ov.current);
                MathNode gp = a.getRight();
                if (gp instanceof Cons)
                {
                    String k3 = MathNode.toTrimmedString(Cons.nth(gp, 4)).trim();

                    // when the button has no tooltip, describe its target
                    if (k3.equals("") && uneAction == Constants.Button)
                    {
                        String target = MathNode.toTrimmedString(Cons.nth(gp, 1)).trim();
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

                    // A non-null first item gives the pointer the hover cursor type.
                    if (Cons.car(gp) != null)
                        mode = hoverMode;
                }

                // A hover-only operator selection, without a span, is dropped over a button; a
                // dragged one is kept.
                if (op != Nothing && Cons.car(op) == Constants.labelOperator && !ov.hasSpan)
                    ov.selectedElement = Nothing;
            }
            cancelPending(ov, mode);
            commande.code = 'P';
            return true;
        }

        if (editionContexte)
        {
            cancelPending(ov, mode);
            return false;
        }

        // An expression selection, or an operator selection with a span, is kept; the cursor type
        // is 0 while over it.
        if (op != Nothing && (Cons.car(op) != Constants.labelOperator || ov.hasSpan))
        {
            if (op != Nothing && (Cons.car(op)) == Constants.labelExpression)
            {
                if (ExprOps.compareOrdering(Cons.cdr(op), ov.defaultCursor) == Constants.labelContains)
                    mode = 0;
            }
            else if (op != Nothing && (Cons.car(op)) == Constants.labelOperator && ov.hasSpan)
            {
                MathNode dong = Cons.cdr(op);
                if (MathNode.areEqual(ov.rightCursor, dong))
                    mode = 0;
            }

            cancelPending(ov, mode);

            commande.code = 'C';
            return true;
        }

        boolean pasMorlif = false;
        if (ov.rightCursor != Nothing)
        {
            MathNode b = Cons.dropLastN(ov.rightCursor, 2);
            MathNode oSimplif = ExprOps.simplify(b, o);
            boolean selectable_ = FormulaParser.isMatrix(oSimplif);
            boolean bLig = oSimplif.getLeft() == Constants.MATRIXLINE;

            MathNode parse = Cons.lastElement(ov.rightCursor);
            // l1 is the operator index; index 0 is never a resize handle.
            int l1 = CachedNumber.intValue(Cons.penultimateElement(ov.rightCursor));

            if (parse == Constants.HorizBar || parse == Constants.InvisibleHorizBar)
            {
                if (elementName.equals("document")) {pasMorlif = true; mode = 0;}
            }
            else if (parse == Constants.VertBar || parse == Constants.InvisibleVertBar)
            {
                // A vertical bar of a matrix past index 0 becomes a resize handle (mode 11),
                // unless a resize is already running.
                if (l1 != 0 && selectable_)
                {
                    // column border of a matrix: width can be dragged
                    if (selectable_ && ov.rightNeighbor == Nothing)
                    {
                        ov.leftNeighbor = ov.rightCursor;
                        mode = 11;
                    }
                }
                else if (elementName.equals("document")) {pasMorlif = true; mode = 0;}
            }
            else if (!selectable_ && !bLig)
            {
                // The right button with click mode 3 shows the explanation of the current
                // selection while hovering.
                if (droit && CalcResolver.getClickMode(ov) == 3)
                {
                    mode = 0;
                    pasMorlif = true;
                    dispatchClick(commande, o, op, 0);
                }
            }

            if (pasMorlif)
            {
                ov.selectedElement = Cons.cons(Constants.labelOperator, ov.rightCursor);
                ov.hasSpan = false;
            }
        }
        else ov.selectedElement = Nothing;

        // Code ' ' when a selection exists and neither explainFlag nor manipFlag is set, 'P'
        // otherwise.
        if (ov.selectedElement != Nothing && !commande.explainFlag && !commande.manipFlag)
            commande.code = ' ';
        else
            commande.code = 'P';

        cancelPending(ov, mode);
        return true;
    }


    public static void dispatchClick(CommandHandler commande, MathNode o, MathNode op, int level)
    // computes the explanation of op and shows it as tooltip
    {
        if (op != Nothing)
        {
            EditorBlock ov = commande.context;
            String[] buffer = new String[1];
            MathNode explication = SolveurAlgebrique.resoudreExpression(ov, o, op, level, 1, false, null, buffer);
            if (explication == null) return;
            // Relies on resoudreExpression filling buffer[0] whenever it returns an explanation.
            // An "err|" prefix marks a message key to translate.
            if (buffer[0].startsWith("err|"))
            {
                String msg = Translator.translate(buffer[0].substring("err|".length()));
                showTooltip(commande, "ctrl_clic", msg);
            }
            else
                showHint(commande, "ctrl_clic", explication);
        }
    }


    private static void showHint(CommandHandler commande, String mode, MathNode tips)
    //   get dictionary-like infos and display
    {
        // Nothing is shown while isChoiceAction is set.
        if (AppConfig.isChoiceAction) return;

        if (tips instanceof Symbol) tips = new Cons(tips);

        String message = "";
        for (; tips != null; tips = Cons.cdr(tips))
        {
            MathNode trad = Cons.car(tips);

            if (trad instanceof Symbol)
            {
                // A Symbol with a labelBubble attribute is shown through that attribute.
                MathNode flg = MathNode.getAttributeNode(trad, Constants.labelBubble);
                if (flg != null) trad = flg;
            }
            // Each line starts with "\n"; showTooltip strips the leading ones.
            message += "\n" + Translator.translate(MathNode.toTrimmedString(trad));
        }

        showTooltip(commande, mode, message);
    }


    private static void showTooltip(CommandHandler commande, String intro, String message)
    //   show bubble of provided text
    {
        // split multi-lines for tooltips
        message = StringUtils.replaceChar(message, '|', '\n');
        // remove leading end lines
        while (!message.isEmpty() && message.charAt(0) == '\n')
            message = message.substring(1);
        if (!intro.equals(""))
        {
            intro = Translator.translate(intro) + ": ";
            // A multi-line message starts on the line after the intro.
            if (message.indexOf("\n") >= 0)
                intro += "\n";
        }

        // downCursor is (top, left, bottom, right) from the last hit test. E.g. (10, 40, 30, 100)
        // gives left 40, width 60, top 10, height 20.
        int left = Cons.intAt(commande.context.downCursor, 1);
        int width = Cons.intAt(commande.context.downCursor, 3) - left;
        int top = Cons.intAt(commande.context.downCursor, 0);
        int boxHeight = Cons.intAt(commande.context.downCursor, 2) - top;

        commande.context.context.showTooltip(commande.context, commande.originX, left, width, commande.height, top, boxHeight, intro + message);
    }


    // clears the column-resize state unless it is being set, then applies the cursor type
    public static void cancelPending(EditorBlock ov, int mode)
    {
        if (mode != 11) ov.leftNeighbor = ov.rightNeighbor = Nothing;
        ov.context.setCursorType(mode);
    }


    // looks for a button, an operator or a leaf under the point (x, y)
    private static void hitTestNode(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    {
        int lineHeight = editor.lineHeight;
        int top = 0;
        int bottom = 0;
        int right = 0;
        // A MATRIXLINE is never clipped; top, bottom and right then stay 0 in downCursor.
        if (document.getLeft() != Constants.MATRIXLINE)
        {
            // The node box spans x0 to x0 + getValueAt across, and y0 - getStyle to y0 + getOffset
            // around the baseline y0. A point outside it leaves every cursor at Nothing.
            right = x0 + document.getValueAt(lineHeight);
            if (x > right) return;
            if (x < x0) return;
            bottom = y0 + document.getOffset(lineHeight);
            if (y > bottom) return;
            top = y0 - document.getStyle(lineHeight);
            if (y < top) return;
            if (FormulaParser.isNullOrNeutral(document)) return;
        }

        if (document.getLeft() == Constants.NULLARYPRIME)
            editor.defaultCursor = Constants.NULLARYPRIME;
        else if (document.getSubscript() == null)
        {
            editor.leftCursor = null;
            if (FormulaParser.isWrapper(document))
                editor.defaultCursor = new Cons(Constants.labelInside);
            else if (x < x0 + document.getValueAt(lineHeight) / 2)
                // moitie sur moitie de part et d'autre du milieu
                editor.defaultCursor = new Cons(Constants.labelBefore);
            else
                editor.defaultCursor = new Cons(Constants.labelBehind);
        }
        // downCursor is (top, left, bottom, right); showTooltip reads it in that order.
        editor.downCursor = new Cons(top, x0, bottom, right);

        if (document.getLeft() != Constants.Button && document.getLeft() != Constants.UnaryButton)
        {
            MathNode c;
            int index = 0;
            for (MathNode bb = document.getTertiaryChild(); bb != null; bb = Cons.cdr(bb))
            {
                c = Cons.car(bb);
                MathNode kind = Cons.third(c);
                if (kind != Constants.Button && kind != Constants.UnaryButton)
                {
                    int x1 = Cons.carInt(c);
                    int y1 = Cons.secondInt(c);
                    MathNode box = Cons.nth(c, 3);
                    int w = Cons.carInt(box);
                    int h1 = Cons.secondInt(box);
                    int h2 = Cons.thirdInt(box);
                    // Button coordinates go through scaleCoordinate. index counts every entry, the
                    // skipped button kinds included, so it matches the list position.
                    if (x >= x0 + editor.scaleCoordinate(x1) && x <= x0 + editor.scaleCoordinate(x1 + w)
                            && y >= y0 + editor.scaleCoordinate(y1 - h1) && y <= y0 + editor.scaleCoordinate(y1 + h2))
                    {
                        editor.upCursor = new Cons(MathNode.nodeForCode(index), Cons.third(c));
                        editor.defaultCursor = Constants.labelButton;
                        return;
                    }
                }
                index++;
            }

            // children
            boolean scaling = !(document instanceof LayoutBlock);
            int childIndex = 0;
            for (MathNode bb = document.getSubscript(); bb != null; bb = Cons.cdr(bb))
            {
                c = Cons.car(bb);
                if (c != null)
                {
                    int xx = Cons.carInt(c);
                    int yy = Cons.secondInt(c);
                    if (scaling)
                    {
                        xx = editor.scaleCoordinate(xx);
                        yy = editor.scaleCoordinate(yy);
                    }
                    // Children are tested before the node's own operators, and the first child
                    // that gives a hit wins. An operator box that overlaps a child box is only
                    // reached when that child misses.
                    hitTestNode(editor, Cons.third(c), x0 + xx, y0 + yy, x, y, mode);
                    // A hit deep in the tree comes back as a path from the hit node. Each level on
                    // the way up puts its child index in front, so the finished path reads from
                    // the root down. childIndex also counts null entries, so it always equals the
                    // list position.
                    if (editor.defaultCursor != Nothing)
                    {
                        MathNode selectedExplain = MathNode.nodeForCode(childIndex);
                        // A NULLARYPRIME child becomes the position before item 0 of that child.
                        // The bare markers labelOperator and labelButton are not prefixed, but
                        // leftCursor, rightCursor and upCursor still get the index.
                        if (editor.defaultCursor == Constants.NULLARYPRIME)
                            editor.defaultCursor = new Cons(CachedNumber.zero, Constants.labelBefore);
                        else if (editor.defaultCursor != Constants.labelOperator && editor.defaultCursor != Constants.labelButton)
                            editor.defaultCursor = Cons.cons(selectedExplain, editor.defaultCursor);
                        if (editor.leftCursor != Nothing)
                            editor.leftCursor = Cons.cons(selectedExplain, editor.leftCursor);
                        if (editor.rightCursor != Nothing)
                            editor.rightCursor = Cons.cons(selectedExplain, editor.rightCursor);
                        if (editor.upCursor != Nothing)
                            editor.upCursor = Cons.cons(selectedExplain, editor.upCursor);
                        return;
                    }
                }
                childIndex++;
            }

            // operators of the node
            MathNode objRef = null;
            if (document instanceof MathUtils
                    && MathNode.getAttributeNode(document.getLeft(), Constants.NO_OP_SELECTION) != Constants.labelTrue)
                objRef = document.getSecondaryChild();
            // With the root attribute labelMatrixLocked set to labelTrue, no matrix operator can
            // be hit, bars included, so column widths cannot be dragged.
            if (FormulaParser.isMatrix(document)
                    && MathNode.getAttributeNode(editor.rootElement, Constants.labelMatrixLocked) == Constants.labelTrue)
                objRef = null;

            int opIndex = 0;
            for (; objRef != null; objRef = Cons.cdr(objRef))
            {
                c = Cons.car(objRef);
                int x1 = Cons.carInt(c);
                int y1 = Cons.secondInt(c);
                MathNode op = Cons.third(c);
                MathNode box = Cons.nth(c, 3);
                int w = Cons.carInt(box);
                int h1 = Cons.secondInt(box);
                int h2 = Cons.thirdInt(box);
                // Operator boxes get a 2 pixel margin on each side so that thin bars can be hit.
                int xLeft = x0 + editor.scaleCoordinate(x1) - 2;
                int xRight = x0 + editor.scaleCoordinate(x1 + w) + 2;
                if ((op == Constants.HorizBar || op == Constants.InvisibleHorizBar || op == Constants.VertBar
                        || op == Constants.InvisibleVertBar
                        || FormulaParser.getOperandCount(op) > 0 && op != Constants.BLACK)
                        && x >= xLeft && x <= xRight
                        && y >= y0 + editor.scaleCoordinate(y1 - h1) - 2 && y <= y0 + editor.scaleCoordinate(y1 + h2) + 2)
                {
                    // rightCursor ends with (operator index, operator). Callers drop these last
                    // two items to get the node path, and read the index from the penultimate
                    // element.
                    editor.rightCursor = new Cons(MathNode.nodeForCode(opIndex), op);
                    if (mode.equals("down"))
                        editor.cursorA = new Cons(xLeft, xRight, x);
                    // stateA is the box without margin (left, right, top, bottom). stateB is a
                    // copy that updateHoverArea moves while a column border is dragged, so stateA
                    // still gives the starting point on release.
                    editor.stateA = new Cons(x0 + editor.scaleCoordinate(x1), x0 + editor.scaleCoordinate(x1 + w),
                            y0 + editor.scaleCoordinate(y1 - h1), y0 + editor.scaleCoordinate(y1 + h2));
                    editor.stateB = Cons.copy(editor.stateA);
                    editor.defaultCursor = Constants.labelOperator;
                    return;
                }
                opIndex++;
            }
            return;
        }

        // Only a Button or UnaryButton node gets here. Its own kind becomes upCursor, and the
        // parent levels prefix their indices.
        editor.upCursor = new Cons(document.getLeft());
        editor.defaultCursor = Constants.labelButton;
    }


    // index of the paragraph line closest to the point
    private static int findClosestChild(EditorBlock editor, MathNode c, int x0, int y0, int x, int y)
    {
        MathNode nl = c.getSubscript();
        int cc = 0;
        boolean found = false;
        int bestRow = -1;
        int bestY = -1000;
        // A paragraph child starts a new row when its y is more than 2 * sep below the first child
        // of the current row; e.g. sep 6 splits rows at gaps over 12. bestRow ends as the first
        // index of the row that holds y, or of the last row when y is below everything.
        int sep = StyleCodes.scaleBy(c.getPriority(), 6);
        for (; nl != null && !found; nl = Cons.cdr(nl))
        {
            MathNode box = Cons.car(nl);
            int yb = y0 + Cons.secondInt(box);
            MathNode child = Cons.third(box);
            // MathUtils children are shifted down by sep before the row test.
            if (child instanceof MathUtils)
                yb += sep;
            // a new line starts when the gap is large enough
            if (bestRow == -1 || yb - bestY > 2 * sep)
            {
                bestRow = cc;
                bestY = yb;
            }
            if (y <= yb + child.getOffset(editor.lineHeight))
                found = true;
            else
                cc++;
        }

        int index = bestRow;
        MathNode children = c.getSubscript();
        int count = Cons.length(children);
        // Inside the row, the index moves right while x lies past the child's right edge. The walk
        // stops at the end of the row (sameLine false) or at the last child.
        for (; index != count - 1; index++)
        {
            if (!CursorMovement.sameLine(c, index, index + 1))
                return index;
            MathNode box = Cons.nth(children, index);
            if (x < x0 + Cons.carInt(box) + Cons.third(box).getValueAt(editor.lineHeight))
                return index;
        }
        return index;
    }


    // places the default cursor in the child closest to the point
    private static void hitTestChildren(EditorBlock editor, MathNode document, int x0, int y0, int x, int y)
    {
        if (FormulaParser.isNullOrNeutral(document)) return;

        int lineHeight = editor.lineHeight;
        boolean scaling = !(document instanceof LayoutBlock);
        boolean has_x0 = (document.getLeft() == Constants.MATRIXLINE);

        if (document.getSubscript() == null)
        {
            if (FormulaParser.isWrapper(document))
                editor.defaultCursor = new Cons(Constants.labelInside);
            else if (x < x0 + document.getValueAt(lineHeight) / 2)
                editor.defaultCursor = new Cons(Constants.labelBefore);
            else
                editor.defaultCursor = new Cons(Constants.labelBehind);
            return;
        }

        if (MathNode.getAttributeNode(document.getLeft(), Constants.labelIndex) != null
                || MathNode.getAttributeNode(document.getLeft(), Constants.labelGroup) == Constants.labelIndexed)
        {
            // Nodes with labelIndex, or grouped as labelIndexed, give before or behind when the
            // point is left or right of the whole node. A MATRIXLINE is exempt.
            if (!has_x0 && x > x0 + document.getValueAt(lineHeight))
            {
                editor.defaultCursor = new Cons(Constants.labelBehind);
                return;
            }
            if (!has_x0 && x < x0)
            {
                editor.defaultCursor = new Cons(Constants.labelBefore);
                return;
            }
        }

        MathNode mp = null;
        int bestFit = Integer.MAX_VALUE;
        int argCount = FormulaParser.countArgs(document);
        int index;
        if (document.getLeft() != Constants.PARAGRAPH)
        {
            index = -1;
            boolean vertical = MathNode.getAttributeNode(document.getLeft(), Constants.labelOrientation) == Constants.labelVertical;
            int cpt = 0;
            int fp = -1;
            for (MathNode boucle = document.getSubscript(); boucle != null; boucle = Cons.cdr(boucle))
            {
                MathNode c = Cons.car(boucle);
                if (c != null)
                {
                    if (fp == -1) fp = cpt;
                    int x1 = Cons.carInt(c);
                    int yb = Cons.secondInt(c);
                    if (scaling)
                    {
                        x1 = editor.scaleCoordinate(x1);
                        yb = editor.scaleCoordinate(yb);
                    }
                    MathNode op = Cons.third(c);
                    if (!FormulaParser.isNullOrNeutral(op) && op.getLeft() != Constants.NULLARYPRIME)
                    {
                        int xbg = x0 + x1;
                        int xbd = xbg + op.getValueAt(lineHeight);
                        int ybh = y0 + yb - op.getStyle(lineHeight);
                        int ybb = ybh + op.getStyle(lineHeight) + op.getOffset(lineHeight);
                        int m1 = (x < xbg) ? xbg - x : (x > xbd) ? x - xbd : 0;
                        MathNode m2 = (x < (xbg + xbd) / 2) ? Constants.labelBefore : Constants.labelBehind;
                        int m3 = (y < ybh) ? ybh - y : (y > ybb) ? y - ybb : 0;
                        // Distance is the horizontal gap plus the vertical gap, both 0 inside the
                        // box. A vertical layout weights the vertical gap by 10000 so the row
                        // decides first. E.g. gaps of 5 and 3 give 8, or 30005 when vertical.
                        int distance = vertical ? m1 + 10000 * m3 : m1 + m3;
                        // Children past argCount are taken only when the point is within 2 pixels
                        // of them.
                        if (distance < bestFit && (cpt < argCount || distance <= 2))
                        {
                            bestFit = distance;
                            index = cpt;
                            mp = FormulaParser.isWrapper(op) ? Constants.labelInside : m2;
                        }
                    }
                }
                cpt++;
            }
            // When no child qualifies, index stays -1 and falls back to the first non-null child.
            if (index < fp) index = fp;
        }
        else
        {
            index = findClosestChild(editor, document, x0, y0, x, y);
        }

        // delimiters of the node win when the point is nearer to them
        if (document instanceof MathUtils)
        {
            // Next to an outer delimiter, the position before or behind the whole node wins when
            // the point is nearer the node's edge than the best child.
            if (index == 0 && mp != Constants.labelBehind && FormulaParser.leftDelimiter(document).length() > 0)
            {
                if (x - x0 < bestFit)
                {
                    editor.defaultCursor = new Cons(Constants.labelBefore);
                    return;
                }
            }
            else if (index == argCount - 1 && mp != Constants.labelBefore && FormulaParser.rightDelimiter(document).length() > 0
                    && x0 + editor.scaleCoordinate(document.getCount()) - x < bestFit)
            {
                editor.defaultCursor = new Cons(Constants.labelBehind);
                return;
            }
            if (document.getLeft() == Constants.AndBrace && mp != Constants.labelBehind && x - x0 < bestFit)
            {
                editor.defaultCursor = new Cons(Constants.labelBefore);
                return;
            }
        }

        MathNode box = Cons.nth(document.getSubscript(), index);
        if (box != null)
        {
            int x1 = Cons.carInt(box);
            int y1 = Cons.secondInt(box);
            if (scaling)
            {
                x1 = editor.scaleCoordinate(x1);
                y1 = editor.scaleCoordinate(y1);
            }
            // The search continues into the chosen child, and the result is prefixed with index,
            // giving a root-first path as in hitTestNode.
            hitTestChildren(editor, FormulaParser.getNthChild(document, index), x0 + x1, y0 + y1, x, y);
            if (editor.defaultCursor != Nothing)
                editor.defaultCursor = Cons.cons(MathNode.nodeForCode(index), editor.defaultCursor);
        }
    }


    private static MathNode hitTestResult(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    // return selection contextuelle a decomposer
    {
        hitTest(editor, document, x0, y0, x, y, mode);
        return editor.defaultCursor;
    }


    public static void hitTest(EditorBlock editor, MathNode document, int x0, int y0, int x, int y, String mode)
    {
        // All four cursors are reset first, so nothing from an earlier hit survives into this one.
        // Afterwards upCursor or rightCursor holds a button or operator hit, and defaultCursor
        // holds a position or Nothing.
        editor.defaultCursor = Nothing;
        editor.leftCursor = Nothing;
        editor.rightCursor = Nothing;
        editor.upCursor = Nothing;
        hitTestNode(editor, document, x0, y0, x, y, mode);
        // labelOperator and labelButton only mark that hitTestNode stopped on a button or an
        // operator; they are not positions. The nearest position is searched for instead, while
        // upCursor or rightCursor keep the hit.
        if ((editor.defaultCursor == Constants.labelOperator)
                || (editor.defaultCursor == Constants.labelButton))
            editor.defaultCursor = Nothing;

        if (editor.defaultCursor == Nothing)
            hitTestChildren(editor, document, x0, y0, x, y);
    }


    public static void refreshView(EditorBlock ev, int X, int lineno, boolean k)
    // refresh due to scroll (drag or key)
    // ===========================================
    {
        if (Preferences.refreshOnDrag)
        {
            ev.context.scrollTo(X, lineno, k);
            // The lock makes the next handleMouseDrag return without acting; a mouse press clears
            // it as well.
            AppConfig.isScrollLocked = true;
        }
    }


    public static void handleMouseDrag(CommandHandler commande)
    // selection by dragging, or drop of a selection on an expression
    // ==========================================================
    {
        // The lock set by refreshView is consumed by exactly one drag event, so a scroll does not
        // count as a drag.
        if (AppConfig.isScrollLocked)
        {
            AppConfig.isScrollLocked = false;
            return;
        }
        // calcFlag turns drag selection off altogether.
        if (commande.calcFlag) { commande.code = ' '; return; }

        EditorBlock ov = commande.context;
        MathNode c;
        boolean cp = false, bok = false, bokP = false;
        // op is true when there is a single cursor to drag from.
        boolean op = ov.fallback != Nothing;
        MathNode al = ov.selectedElement;

        // detection selectedElement
        if (al != Nothing)
        {
            if (Cons.car(al) == Constants.labelOperator) bok = true; else bokP = true;
            al = Cons.cdr(al);
        }

        // matrix column being resized
        if (ov.rightNeighbor != Nothing)
        {
            updateHoverArea(commande);
            commande.code = 'C';
            return;
        }

        // A selected action node stays selected only while the pointer is still on it.
        if (bokP && FormulaParser.isActionNode(ExprOps.simplify(al, ov.current)))
        {
            boolean pointe = ExprOps.isSameOrdering(al, hitTestResult(ov, ov.current, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "drag"));
            if (!pointe)
            {
                ov.selectedElement = Nothing;
                ov.upCursor = Nothing;
            }
            commande.code = 'C';
            return;
        }

        // early abort
        if (!op && !bokP && !bok)
            return;

        // Without an armed drop, a drag from an expression selection extends from its left side,
        // and a drag from a cursor starts at that cursor.
        if (bokP && !ov.ready)
        {
            if (ov.nextElement == Nothing)
                ov.nextElement = ExprOps.shiftSide(ov.current, al, "gauche");
        }
        else if (op)
        {
            CursorMovement.updateMove(ov.current, ov.fallback, Constants.labelBottom);
            ov.nextElement = ov.fallback;
        }

        commande.code = '2';

        // The "drag" mode leaves cursorA as it was at mouse down.
        c = hitTestResult(ov, ov.current, -ov.offsetX, -ov.offsetY, commande.originX, commande.height, "drag");

        // ready means the selection is being dropped on a target; the result is queued for
        // handleMouseUp.
        if (ov.ready)
        {
            ov.fallback = wrapSelection(ov.current, c);
            ov.resetState(2, true);

            AppConfig.isChoiceAction = false;
            MathNode sinop = ExprOps.normalizeSelection(ov.current, ov.selectedElement);

            MathNode relpremier = Nothing;
            // Only a selection that lies inside a relation can be dropped.
            if (sinop != Nothing)
                relpremier = ExprOps.firstRelation(ov.current, Cons.cdr(sinop));
            if (relpremier != Nothing)
            {
                ov.selectedElement = sinop;

                MathNode curseurPointe, curseurPointe2;
                // Without findValueDefault the drop always goes to the cursor position. With it,
                // the drop goes to a pointed leaf first, then the node of a pointed operator, then
                // the position.
                if (!CalcResolver.findValueDefault(ov))
                {
                    curseurPointe = c; cp = true;
                }
                else if (ov.leftCursor != Nothing) { curseurPointe = ov.leftCursor; trace("MouseDrag, 0aire pointée : " + ov.leftCursor); }
                else if (ov.rightCursor != Nothing) { curseurPointe = Cons.dropLastN(ov.rightCursor, 2); trace("MouseDrag, opérateur pointé : " + ov.rightCursor); }
                else { curseurPointe = c; cp = true; trace("MouseDrag, position curseur : " + c); }

                if (curseurPointe != null)
                {
                    curseurPointe2 = ExprOps.firstRelation(ov.current, curseurPointe);
                    if (curseurPointe2 != Nothing)
                    {
                        // A MINUS target whose chain rest is PLUS loses its first step. The result
                        // may be null, which sends the drop down the cursor path below.
                        if (ExprOps.simplify(curseurPointe, ov.current).getLeft() == Constants.MINUS)
                        {
                            MathNode curseurPointeCS = ExprOps.chainRest(curseurPointe, ov.current);
                            if (curseurPointeCS != Constants.Error && curseurPointeCS.getLeft() == Constants.PLUS)
                                curseurPointe = ExprOps.stripFirstOrNull(curseurPointe);
                        }

                        // A drop on a node only counts when compareOrdering reports labelOverlaps
                        // between its relation and the selection's relation. When cp is set, or
                        // popups are off, the target is not highlighted, and the cursor drop below
                        // runs as well, replacing the queued content.
                        if (ExprOps.compareOrdering(relpremier, curseurPointe2) == Constants.labelOverlaps)
                        {
                            trace("MouseDrag, dépose sur expression : " + curseurPointe);
                            ov.isModal = true;
                            queueResolve(commande, curseurPointe);

                            if (cp && AppConfig.isChoiceAction)
                                trace("MouseDrag, il y a curseur et popup ");

                            if (!cp && (Preferences.showPopup || AppConfig.isChoiceAction))
                                ov.tempSelection = Cons.cons(Constants.labelExpression, curseurPointe);
                            else
                            {
                                curseurPointe = null;
                                trace("MouseDrag, dépose sur expression non productive, on passe sur curseur ##");
                            }
                        }
                        else
                        {
                            curseurPointe = null;
                            trace("MouseDrag, dépose sur expression non exploitée, on passe sur curseur");
                        }
                    }
                    else
                    {
                        // A target outside any relation keeps curseurPointe set, so the cursor
                        // drop is skipped.
                        trace("MouseDrag, dépose sur expression hors math, on ne fait rien");
                    }
                }

                if (curseurPointe == null)
                {
                    MathNode mp = Cons.allButLast(c);
                    MathNode dd2 = ExprOps.firstRelation(ov.current, mp);
                    MathNode mp2 = ExprOps.compareOrdering(relpremier, dd2);
                    if (dd2 != Nothing)
                    {
                        // A cursor whose relation compareOrdering reports as labelOverlaps with
                        // the selection's relation is ignored, unless the selection's last element
                        // is MINUS.
                        if (Cons.lastElement(ov.selectedElement) != Constants.MINUS && mp2 == Constants.labelOverlaps)
                            trace("MouseDrag, dépose sur curseur dans autre relation, on ne fait rien");
                        else
                        {
                            trace("MouseDrag, dépose sur curseur : " + c);
                            ov.isModal = false;
                            queueResolve(commande, ov.defaultCursor);
                            if (!AppConfig.isChoiceAction)
                                trace("MouseDrag, dépose sur curseur non productive ##");
                            else
                            {
                                // The first entry of the queued content may name, through
                                // labelSelectionDrop, the range to highlight.
                                MathNode h = Cons.headOfHead(ov.insertionPoint);
                                if (h != null)
                                {
                                    MathNode oe = MathNode.getAttributeNode(h, Constants.labelSelectionDrop);
                                    if (oe != null)
                                        ov.tempSelection = Cons.cons(Constants.labelExpression, oe);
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

            // The waiting side is woken even when nothing was queued.
            ov.context.wakeUp(ov);
        }
        else if (!AppConfig.isChoiceAction)
        {
            commande.code = 'C';
            // Without an armed drop, dragging extends the selection.
            Wildcard.handleDragSelection("mouseDrag", ov, c, commande.originX, "drag");
        }
    }


    public static boolean adjustSelectionEnd(CommandHandler commande)
    // double clic mais aussi fin du drag
    {
        EditorBlock ov = commande.context;
        // Needs a cursor plus a leaf or operator from the last hit test; otherwise nothing
        // changes.
        if (ov.fallback == Nothing) return false;
        if (ov.leftCursor == Nothing && ov.rightCursor == Nothing) return false;

        MathNode docc = ov.current;
        // z is the path to the node at the cursor, extended by the cursor's next step.
        MathNode z = ExprOps.positionFromLeft(docc, ov.fallback);
        z = Cons.append2(z, Cons.nth(ov.fallback, Cons.length(z)));

        // special case when double clic on a word:
        MathNode selObj = ExprOps.simplify(z, docc);
        if (selObj.getLeft() == Constants.WORD)
        {
            String ponctuations = "\"'{([|\\)]}/.?,;:!><";
            MathNode mot = selObj.getParent();
            int premiere = 0;
            int derniere = Cons.length(mot)-1;
            int i = premiere, j = derniere;
            // ignore first ponctuations
            boolean fini = false;
            while (i <= j && !fini)
            {
                String aTester = MathNode.toText(Cons.nth(mot, i), '0', false);
                if (ponctuations.indexOf(aTester) >= 0) i++;
                else fini = true;
            }
            // ignore last ponctuations
            fini = false;
            while (j >= 0 && !fini)
            {
                if (ponctuations.indexOf(MathNode.toText(Cons.nth(mot,j),'0',false)) >= 0) j--;
                else fini = true;
            }
            // keep only the letters between the ponctuations
            if ((i != premiere) || (j != derniere))
            {
                if (i != j)
                {
                    MathNode emm = new Cons(Constants.labelM);
                    for (int k = i; k <= j; k++)
                        emm = Cons.append2(emm, CachedNumber.intern(k));
                    z = Cons.append2(z, emm);
                }
                else
                    z = Cons.append2(z, CachedNumber.intern(i));
            }
        }

        ov.selectedElement = Cons.cons(Constants.labelExpression, z);
        commande.code = 'C';
        // The selection replaces the cursor.
        ov.fallback = Nothing;
        return true;
    }

    // moves the highlighted column border to the mouse position
    private static void updateHoverArea(CommandHandler commande)
    {
        MathNode st = commande.context.stateA;

        int left = Cons.carInt(st);
        int right = Cons.secondInt(st);
        MathNode rest = Cons.cddr(st);

        // E.g. stateA from 200 to 204 with the pointer at 230 shifts by 28, so stateB spans 228 to
        // 232. The vertical extent is kept, and stateA stays as it was for the release.
        int shift = commande.originX - (left + right) / 2;
        commande.context.stateB = Cons.listOf3(
                CachedNumber.intern(left + shift),
                CachedNumber.intern(right + shift),
                rest);
    }
}
