/*
 * Edits a formula tree of MathNode values: it places cursor and selection marks on nodes, finds
 * the paths that lead to them, and rebuilds nodes when an operand is replaced or when an operator
 * and argument are inserted at the cursor. Paths are lists whose heads are CachedNumber child
 * indices, ending either in a side label (labelBefore, labelInside, labelBehind) or in a marker
 * Cell headed by labelM. Most methods walk such a path with car and cdr, rebuild each level with
 * FormulaParser.replaceChildren on the way back, and take an int d or digit that a zero value
 * turns into "leave nodes unmarked". Edit results are lists (expression, cursor, selection, ...);
 * liftResult and spliceResult carry them up through parents by prefixing child indices.
 * insertAtSelection drives insertion: it ranks candidate operators and tries each through
 * insertAtCursor, which reaches buildInsertion and rebuildWithSelection.
 */
package app.layout;

import app.text.Log;

/**
 * Has only static methods and no fields, so calls share no state except the attributes that
 * detachTree, linkCursors and findCursorFrom set on nodes.
 */
public final class TreeCursorEdit
{
    /**
     * With digit 0 the node comes back as it is; any other value is passed to
     * FormulaParser.setThirdOperand, which is how most insert paths mark each new argument
     * (usually with 1).
     */
    public static MathNode replaceNodeTail(MathNode e, int digit)
    {
        if (digit == 0) {
            return e;
        }
        return FormulaParser.setThirdOperand(e, digit);
    }
    /**
     * Same rule as replaceNodeTail but through setFourthOperand; used on a rebuilt node when a
     * marked minus was folded into it or a negated product was combined.
     */
    public static MathNode repeatNode(MathNode e, int digit)
    {
        if (digit == 0) {
            return e;
        }
        return FormulaParser.setFourthOperand(e, digit);
    }
    /**
     * Puts side label in on e and returns the rebuilt node. A null e is logged and gives
     * labelNothing; an unknown label is logged and e is returned as it is.
     */
    public static MathNode cursorOf(MathNode in, MathNode e)
    {
        if (e == null) {
        Log.logError("curseurDe, express nulle ");
        return LabelKeys.labelNothing;
        }
        // Read before any rebuild so the same cursor attribute can be set again on e1 at the end.
        MathNode curs = MathNode.getAttributeNode(e, LabelKeys.labelCursor);
        MathNode e1;
        // Sections and paragraphs carry no side label of their own: the label goes down into their
        // last argument for labelBehind and into their first argument otherwise, recursively.
        if ((e.getLeft() == LabelKeys.labelSection) || (e.getLeft() == LabelKeys.labelParagraph))    {
        MathNode args = Cell.copy(e.getParent());
        MathNode args1;
        if (in == LabelKeys.labelBehind) {
        // The list comes from Cell.copy of e's arguments, and replaceLast or setCar changes one
        // slot before replaceChildren builds the new node.
        args1 = Cell.replaceLast(args, cursorOf(in, Cell.lastElement(args)));
        }
        else {
        args1 = Cell.setCar(args, cursorOf(in, Cell.car(args)));
        }
        e1 = FormulaParser.replaceChildren(e, args1);
        }
        else if ((in == LabelKeys.labelBefore) || (in == LabelKeys.labelInside) || (in == LabelKeys.labelBehind))
        {
        // A wrapper node can only hold the cursor inside, whatever side was asked for.
        if (FormulaParser.isWrapper(e)) {
        in = LabelKeys.labelInside;
        }
        // The side label itself is stored through replaceChildrenLimit on the node.
        e1 = FormulaParser.replaceChildrenLimit(e, in);
        }
        else {
        Log.logError(new StringBuilder().append("curseurDe, param c incorrect ").append(in).toString());
        e1 = e;
        }
        // Only restores an attribute that existed; a node with none stays without one.
        if (curs != null) {
        MathNode.setAttribute(e1, curs, LabelKeys.labelCursor);
        }
        return e1;
    }
    /**
     * Callers pass d > 0 as guard, so with d zero the node is returned untouched.
     */
    public static MathNode cursorOfIf(MathNode type, MathNode cur, boolean guard) {
        return guard ? cursorOf(type, cur) : cur;
    }
    /**
     * Follows path pos down e and puts a cursor at its end.
     */
    public static MathNode cursorOfOwner(MathNode pos, MathNode e)
    {
        // An empty path means e itself: wrappers take the cursor inside, any other node behind.
        if (pos == null) {
        if (FormulaParser.isWrapper(e))
           return cursorOf(LabelKeys.labelInside, e);
        return cursorOf(LabelKeys.labelBehind, e);
        }
        // A symbol at the head of the path is the side label for this node, so the walk stops
        // here.
        if ((Cell.car(pos) instanceof Symbol)) {
        return cursorOf(Cell.car(pos), e);
        }
        MathNode e1 = Cell.copy(e.getParent());
        MathNode af0 = Cell.car(pos);
        // An index can come wrapped in a Cell, whose second element then holds the number.
        if ((af0 instanceof Cell))
        af0 = Cell.second(af0);
        int i = CachedNumber.getSize(af0);
        // Only child i is rebuilt, recursively with the rest of the path, in the list from
        // Cell.copy.
        Cell.setAt(e1, i, cursorOfOwner(Cell.cdr(pos), Cell.nth(e1, i)));
        return FormulaParser.replaceChildren(e, e1);
    }
    /**
     * Clears attribute key in over the whole tree first, so after linkCursors only the node
     * reached by sousExpr carries it.
     */
    public static MathNode replaceAndLink(MathNode sousExpr, MathNode curs, MathNode in)
    {
        // Order matters: linking before detaching would erase the mark just set.
        detachTree(curs, in);
        MathNode e1 = linkCursors(sousExpr, curs, in);
        return e1;
    }
    /**
     * Steps down curseurRef along path sousArb and stores the final side label as attribute in on
     * the node reached; returns the node it was given at this level.
     */
    private static MathNode linkCursors(MathNode sousArb, MathNode curseurRef, MathNode in)
    {
        MathNode af = Cell.car(sousArb);
        // A CachedNumber head is a child index: FormulaParser.findArgument picks that child and
        // the walk goes on with the rest of the path.
        if ((af instanceof CachedNumber)) {
            MathNode af1 = Cell.cdr(sousArb);
            MathNode curs1 = FormulaParser.findArgument(curseurRef, af);
            linkCursors(af1, curs1, in);
        }
        else {
            // An exhausted path means the reached node itself, stored as labelBehind.
            if (sousArb == null) {
            af = LabelKeys.labelBehind;
            }
            // Wrappers always get labelInside, overriding the label from the path.
            if (FormulaParser.isWrapper(curseurRef)) {
               af = LabelKeys.labelInside;
            }
            // The attribute is set on the existing node; no new node is built.
            MathNode.setAttribute(curseurRef, af, in);
        }
        // The recursive call's return value is not used, so callers get the top node passed in.
        return curseurRef;
    }
    /**
     * Sets attribute in to null on expr and every node below it.
     */
    public static void detachTree(MathNode expr, MathNode in)
    {
        MathNode.setAttribute(expr, null, in);
        // SymbolBox and DigitBox nodes are leaves here; their children are not walked.
        if (!(expr instanceof SymbolBox) && !((expr instanceof DigitBox)))
            for (MathNode e2 = expr.getParent(); e2 != null; e2 = Cell.cdr(e2)) {
                detachTree(Cell.car(e2), in);
            }
    }
    /**
     * Marks position pos of e with d.
     */
    public static MathNode cursorAtPosition(MathNode pos, MathNode e, int d) {
        // For positive d, the selection already marked with d is found and re-marked with -d by
        // selectionAt first; that inner call passes -d, which is not positive, so this step never
        // recurses further.
        if (d > 0) {
        e = Cell.car(selectionAt(e, d));
        }
        MathNode e1 = cursorAtPositionInner(pos, e, d);
        return e1;
    }
    /**
     * Marks the nodes that pos addresses with d through setThirdOperand, rebuilding each level.
     */
    public static MathNode cursorAtPositionInner(MathNode pos, MathNode e, int d)
    {
        // labelNothing addresses no node and d zero marks nothing, so e is returned as it is.
        if ((pos == LabelKeys.labelNothing) || (d == 0)) {
           return e;
        }
        // An empty path means e itself is marked.
        if (pos == null) {
        return FormulaParser.setThirdOperand(e, d);
        }
        MathNode af0 = Cell.car(pos);
        // Single index: only that child is rebuilt, recursively with the rest of pos.
        if ((af0 instanceof CachedNumber)) {
        int i = Cell.carInt(pos);
        MathNode args = Cell.copy(e.getParent());
        MathNode curs1 = Cell.nth(args, i);
        Cell.setAt(args, i, cursorAtPositionInner(Cell.cdr(pos), curs1, d));
        return FormulaParser.replaceChildren(e, args);
        }
        // The head is a marker Cell such as (labelM 0 2); its tail is either a list of indices or
        // (labelOperator sub-path).
        MathNode af1 = Cell.cdr(af0);
        // Index list: each child whose index is listed is marked. Example: pos ((labelM 0 2)) on a
        // node with arguments a, b, c and d 1 marks a and c and leaves b.
        if ((Cell.car(af1) instanceof CachedNumber)) {
        MathNode e1 = e.getParent();
        MathNode e2 = null;
        int i = 0;
        while (e1 != null) {
        MathNode af = Cell.car(e1);
           if (Cell.memberInt(i, af1) != null) {
        af = FormulaParser.setThirdOperand(af, d);
           }
        e2 = Cell.append2(e2, af);
        e1 = Cell.cdr(e1);
        i++;
        }
        return FormulaParser.replaceChildren(e, e2);
        }
        // Operator marker (labelM labelOperator (0 . p)): path (0 . p) is marked below e, then e
        // itself gets setFourthOperand, the form selectionPositionOf builds for a selected minus.
        MathNode af2 = Cell.car(Cell.cdr(af1));
        return FormulaParser.setFourthOperand(cursorAtPositionInner(af2, e, d), d);
    }
    /**
     * Passes in as the expression and the Cell.copy result of expr as the cursor path to
     * findCursorIn.
     */
    public static MathNode cursorOfExpression(MathNode in, MathNode expr)
    {
        MathNode e1 = findCursorIn(in, Cell.copy(expr));
        return e1;
    }
    /**
     * Returns the path from expr to the first mark found at or below the node that curs leads to,
     * widening outward when that node holds none.
     */
    public static MathNode findCursorIn(MathNode expr, MathNode curs)
    {
        MathNode sousExpr = ExprOps.positionAfter(expr, curs);
        // No usable path: the whole expression is searched from its root.
        if ((curs == null) || (sousExpr == LabelKeys.labelNothing)) {
        return firstChildCursor(expr);
        }
        // The search runs in the sub-expression; a hit is made absolute by putting sousExpr in
        // front of it.
        MathNode rel = firstChildCursor(ExprOps.simplify(sousExpr, expr));
        if (rel != LabelKeys.labelNothing)
        return Cell.concatCopies(sousExpr, rel);
        // No mark there: the last step of the path is dropped and the search repeats one level
        // higher.
        return findCursorIn(expr, Cell.dropLast(sousExpr));
    }
    /**
     * Depth-first search for the first mark, trying the arguments in order.
     */
    public static MathNode firstChildCursor(MathNode expr)
    {
        // A non-null third element of getNext() is the mark at this node; it alone forms the
        // result list.
        MathNode plh = Cell.third(expr.getNext());
        if (plh != null) {
        return new Cell(plh);
        }
        // Leaves without a mark end the search in this branch.
        if(expr instanceof SymbolBox || expr instanceof DigitBox) {
        return LabelKeys.labelNothing;
        }
        MathNode result = null;
        int i = 0;
        boolean stop = false;
        MathNode e1 = expr.getParent();
        // Stops at the first child with a result; i counts the children tried. Example: with the
        // mark only in the second argument, child 0 gives labelNothing and the result is (1 p).
        while ((e1 != null) && (!stop)) {
        MathNode e2 = Cell.car(e1);
        MathNode curs = firstChildCursor(e2);
        if (curs != LabelKeys.labelNothing) {
        stop = true;
        result = curs;
        } else {
        e1 = Cell.cdr(e1);
        i++;
        }
        }
        // The child index is put in front of the child's relative path.
        if (stop) {
        return Cell.cons(CachedNumber.intern(i), result);
        }
        return LabelKeys.labelNothing;
    }
    /**
     * Never removes the attribute it finds.
     */
    public static MathNode findCursorNoDetach(MathNode curs, MathNode expr)
    {
        return findCursorFrom(curs, expr, false);
    }
    /**
     * Removes the attribute only when it sits on candidate itself; deeper hits come from
     * findCursorNoDetach and stay.
     */
    public static MathNode findCursorDetach(MathNode candidate, MathNode curs)
    {
        return findCursorFrom(candidate, curs, true);
    }
    /**
     * Returns the path to the first node that carries attribute key curs, in the same (index .
     * path) form as firstChildCursor.
     */
    public static MathNode findCursorFrom(MathNode candidate, MathNode curs, boolean detach)
    {
        // The attribute's value forms a one-element result list for this node.
        MathNode e1 = MathNode.getAttributeNode(candidate, curs);
        if (e1 != null) {
        // Clearing happens after the value is read, so it is still returned.
        if (detach) {
           MathNode.setAttribute(candidate, null, curs);
        }
        return new Cell(e1);
        }
        if ((candidate instanceof SymbolBox) || (candidate instanceof DigitBox)) {
        MathNode dk = LabelKeys.labelNothing;
        return dk;
        }
        int i = 0;
        MathNode result = null;
        boolean stop = false;
        // Children are searched in order; i is the index of the first child with a hit.
        MathNode e2 = candidate.getParent();
        while ((e2 != null) && (!stop))
        {
        MathNode af = Cell.car(e2);
        MathNode curs1 = findCursorNoDetach(af, curs);
        if (curs1 != LabelKeys.labelNothing) {
        stop = true;
        result = curs1;
        } else {
        e2 = Cell.cdr(e2);
        i++;
        }
        }
        if (stop) {
        return Cell.cons(CachedNumber.intern(i), result);
        }
        return LabelKeys.labelNothing;
    }
    /**
     * Follows a path from firstChildCursor down curs and, at the node it reaches, calls
     * replaceChildrenLimit with null; replaceNodeWith and replaceNode then return that path next
     * to the result.
     */
    public static MathNode wrapSelection(MathNode elements, MathNode curs)
    {
        MathNode result;
        // No path: curs is returned unchanged.
        if (elements == LabelKeys.labelNothing) {
            return curs;
        } else {
           MathNode cursAttr = MathNode.getAttributeNode(curs, LabelKeys.labelCursor);
           // A one-element path is the terminal (mark) element, so this is the node to rebuild.
           if (Cell.length(elements) == 1)
              result = FormulaParser.replaceChildrenLimit(curs, null);
           else {
            // Only child i is rebuilt, recursively with the rest of the path, in the list from
            // Cell.copy.
            MathNode cursb = Cell.copy(curs.getParent());
            int i = Cell.carInt(elements);
            MathNode curs1 = Cell.nth(cursb, i);
            Cell.setAt(cursb, i, wrapSelection(Cell.cdr(elements), curs1));
            result = FormulaParser.replaceChildren(curs, cursb);
           }
            // The cursor attribute of curs is carried onto the rebuilt node.
            if (cursAttr != null)
               MathNode.setAttribute(result, cursAttr, LabelKeys.labelCursor);
            return result;
        }
    }
    /**
     * Keeps only the expression and the position from selectionCursor's result, dropping its third
     * element where there is one.
     */
    public static MathNode selectionPosition(MathNode e, MathNode curs, int d)
    {
        MathNode curs1 = selectionCursor(e, curs, d);
        // selectionCursor gives (expression, position) or (expression, path, labelTrue); the first
        // two elements are the same kind of pair in both.
        MathNode pos = Cell.takeFirst(curs1, 2);
        return pos;
    }
    /**
     * Finds the selection marked with d nearest to cursor path curs and re-marks it through
     * selectionAt.
     */
    public static MathNode selectionCursor(MathNode e, MathNode curs, int d)
    {
        MathNode par = ExprOps.positionAfter(e, curs);
        // Only a path whose last element is an index names a node to search in; a side label at
        // the end skips to the whole expression.
        if ((curs != null) && (Cell.lastElement(curs) instanceof CachedNumber) && (par != LabelKeys.labelNothing)) {
        MathNode tempVar3 = selectionAt(ExprOps.simplify(par, e), d);
        MathNode sel = Cell.car(tempVar3);
        MathNode curs1 = Cell.second(tempVar3);
        if (curs1 != LabelKeys.labelNothing) {
        MathNode e1 = replaceBasic(e, par, sel);
        MathNode curs2 = Cell.concatCopies(par, curs1);
        return new Cell(e1, curs2, LabelKeys.labelTrue);
        }
        // No selection under this node: retry with its parent path.
        return selectionCursor(e, Cell.allButLast(par), d);
        }
        // Fallback: the selection is looked for from the root.
        return selectionAt(e, d);
    }
    /**
     * Returns null when e itself is marked with d, labelNothing when nothing under e is, and
     * otherwise the path to the selection.
     */
    public static MathNode selectionPositionOf(MathNode e, int d)
    {
        // The node itself is marked, so the relative path is empty.
        if (FormulaParser.getTermAt3(e, d) != null) return null;
        if ((e instanceof SymbolBox) 
       || (e instanceof DigitBox)) return LabelKeys.labelNothing;
        // A minus marked through getTermAt4 counts as a selected operator; the selection is then
        // looked for in its first child.
        if ((e.getLeft() == LabelKeys.labelMinus) 
        && (FormulaParser.getTermAt4(e, d) != null))
        {
            MathNode e1 = FormulaParser.getFirstChild(e);
            MathNode pos = selectionPositionOf(e1, d);
            if (pos == LabelKeys.labelNothing)
            {
                System.out.println("posDeOperateurSelection, pas d'argument s" + 
               "\u00e9lection sous operateur s\u00e9lectionn\u00e9");
                return pos;
            }
            MathNode af = Cell.cons(CachedNumber.ZERO, pos);
            return new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator, af));
        }
        // i collects, in order, the indices of the direct children marked with d.
        MathNode i = null;
        int j = 0;
        for (MathNode curs1 = e.getParent(); curs1 != null; curs1 = Cell.cdr(curs1))
        {
        MathNode af2 = Cell.car(curs1);
        if (FormulaParser.getTermAt3(af2, d) != null)
        i = Cell.append2(i, CachedNumber.intern(j));
        j++;
        }
        // Several marked children form ((labelM j1 j2 ...)). Example: marks on children 0 and 2
        // give ((labelM 0 2)).
        int k = Cell.length(i);
        if (k > 1) {
        MathNode af4 = Cell.cons(LabelKeys.labelM, i);
        return new Cell(af4);
        }
        // One marked child gives the one-index path (j).
        if (k == 1) return i;
        boolean found = false;
        MathNode pos = null;
        j = 0;
        // No marked child: the first child containing a selection gives (j . its path).
        MathNode e2 = e.getParent();
        while ((e2 != null) && (!found))
        {
        MathNode af1 = Cell.car(e2);
        pos = selectionPositionOf(af1, d);
        if (pos == LabelKeys.labelNothing) {
        e2 = Cell.cdr(e2);
        j++;
        }
        else {
        found = true;
        }
        }
        if (found) {
        MathNode po = pos;
        return Cell.cons(CachedNumber.intern(j), po);
        }
        return LabelKeys.labelNothing;
    }
    /**
     * Returns (expression, position): the selection marked with d is re-marked with -d through
     * cursorAtPosition, or (e, labelNothing) when none exists.
     */
    public static MathNode selectionAt(MathNode e, int d)
    {
        MathNode in = selectionPositionOf(e, d);
        if (in != LabelKeys.labelNothing) {
        // A null position (e itself marked) reaches setThirdOperand(e, -d).
        e = cursorAtPosition(in, e, -d);
        }
        // The position is returned relative to e.
        return new Cell(e, in);
    }
    /**
     * Same as the seven-argument form with no placeholder, so an empty result gets
     * FormulaParser.emptyNode.
     */
    public static MathNode rebuildWithSelection(MathNode par, MathNode c, MathNode child, boolean side, boolean selectionEnCours, int d)
    {
        return rebuildWithSelection(par, c, child, side, selectionEnCours, d, null);
    }

    /**
     * Replaces the arguments of par that cursor c addresses with child, or removes them when child
     * is labelNothing. Arguments before the range go to argsPar1, after it to arg_restrict, and
     * the new ones to argsSubst, then they are joined in that order; for multiply and compare
     * nodes a selection list selNew is kept in step with the arguments. With side set, child is
     * placed next to index i instead of replacing it: labelBehind keeps argument i on the left,
     * labelBefore on the right. Example: arguments (x y), c (1 labelBehind), side: x and y stay
     * left and child is added last, giving (x y child).
     */
    public static MathNode rebuildWithSelection(MathNode par, MathNode c, MathNode child, boolean side,
    boolean selectionEnCours, int d, MathNode borne2) {
    MathNode op = par.getLeft();
    boolean selectionPossible = (op == LabelKeys.labelMultiply) 
            || (op == LabelKeys.labelCompare);
    MathNode argsPar = par.getParent();
    MathNode selPar = par.getRight();
    MathNode selNew = null;
    // For a LayoutBlock the old selection list is the starting value of selNew.
    if (par instanceof LayoutBlock) selNew = selPar;
    // The last element of c is the side label that side uses.
    MathNode pos = Cell.lastElement(c);
    // Only the first element of c decides the position.
    if (Cell.cdr(c) != null) {
    c = new Cell(Cell.car(c));
    }
    int i;
    MathNode curs1;
    // A marker Cell such as (labelM 0 2) gives curs1 (0 2) and starts at its first index.
    if ((Cell.car(c)) instanceof Cell) {
    curs1 = Cell.cdr(Cell.car(c));
    i = Cell.carInt(curs1);
    }
    else {
    MathNode ckar = Cell.car(c);
    // A single index addresses one argument, and c itself serves as the index list.
    if ((ckar instanceof CachedNumber))
    {i = CachedNumber.getSize(ckar);
    curs1 = c;}
    else if (ckar == LabelKeys.labelBefore) {
    i = 0;
    curs1 = null;
    }
    else {
    // Appending: i equals the argument count, which the j + 1 == i test below handles.
    i = Cell.length(argsPar);
    curs1 = null;
    }
    }
    // With side set no argument counts as inside the range, so none is dropped.
    if (side)
    {curs1 = null;}
    MathNode childOp;
    MathNode selSubst;
    // Removal: a neighbour of the removed range gets the cursor.
    if (child == LabelKeys.labelNothing)
    {
    childOp = LabelKeys.labelNothing;
    selSubst = null;
    argsPar = Cell.copy(argsPar);
    // last is the highest index in the range; free ends as the highest index below it that is not
    // in the range. Example: range (0 2) gives last 2 and free 1, so argument 1 gets a behind
    // cursor.
    int last = MathNode.getSize(Cell.lastElement(curs1));
    int free = -1;
    for (int k = 0; k < last; k++) {
    if (Cell.memberInt(k, curs1) == null) {
    free = k;
    }
    }
    // The cursor goes behind a kept gap argument if there is one, otherwise before the argument
    // just after the range, if that exists.
    if (free != -1) {
    Cell.setAt(argsPar, free, cursorOfIf(LabelKeys.labelBehind, Cell.nth(argsPar, free), d > 0));
    } else if (last + 1 < Cell.length(argsPar)) {
    Cell.setAt(argsPar, last + 1, cursorOfIf(LabelKeys.labelBefore, Cell.nth(argsPar, last + 1), d > 0));
    }
    }
    else {
    // Operator and selection list of the new child.
    childOp = child.getLeft();
    selSubst = child.getRight();
    }
    // Requires selectionEnCours; given that, it holds when child has par's operator, or when par
    // is labelNat and child is labelNothing, labelNat or labelDigit. When it holds, child's own
    // arguments are spliced in one by one.
    boolean canReplaceInside = selectionEnCours
    && ((op == childOp)
    && ((MathNode.getAttributeNode(op, LabelKeys.labelAssociative) != null) || selectionEnCours)
    || (op == LabelKeys.labelNat)
    && ((child == LabelKeys.labelNothing)
    || (childOp == LabelKeys.labelNat)
    || (childOp == LabelKeys.labelDigit)));
    int j = 0;
    int count = -1;
    int countLeft = -1;
    MathNode argsPar1 = null;
    MathNode arg_restrict = null;
    MathNode argsSubst = null;
    MathNode selEnCours = null;
    // One pass over par's arguments with j as index; each outside argument goes to one side of the
    // range.
    while (argsPar != null) {
    MathNode nombre = CachedNumber.intern(j);
    // An argument is outside when its index is not in curs1; with curs1 null every argument is.
    boolean enDehors = (Cell.memberCell(nombre, curs1) == null);
      // Left side: outside and before i, or argument i itself when side is set with labelBehind.
      if ((enDehors && (j < i))
      || ((j == i) && side && (pos == LabelKeys.labelBehind)))
      {
        argsPar1 = Cell.append2(argsPar1, Cell.car(argsPar));
        count++;
        countLeft++;
      }
      else if ((enDehors && (j > i))
       || ((j == i) && side && (pos == LabelKeys.labelBefore)))
      {
        // Right side: outside and after i, or argument i when side is set with labelBefore.
        arg_restrict = Cell.append2(arg_restrict, Cell.car(argsPar));
        count++;
      }
      // Outside arguments keep their selection entry; selNew is built in reverse and reversed
      // after the loop.
      if (selectionPossible) {
      selEnCours = Cell.elementAt(selPar, nombre);
      if (enDehors) {
         selNew = Cell.cons(selEnCours, selNew);
      }
      }
      // The new content goes in once, at i, or at the last argument when i is one past the end.
      if (((j == i) || ((j + 1 == i) 
         && (Cell.cdr(argsPar) == null)))
         && (child != LabelKeys.labelNothing))
      {
        // Each argument of child is marked with d; the first keeps the selection entry of slot i
        // when that slot was in the range, the rest take the entries of child's own selection by
        // index k.
        if (canReplaceInside) {
        MathNode oldarg;
        // A SymbolBox child counts as a one-argument list of itself.
        if (child instanceof SymbolBox) {
        oldarg = new Cell(child);
        } else {
        oldarg = child.getParent();
        }
        int k = 0;
        while (oldarg != null) {
           argsSubst = Cell.append2(argsSubst, replaceNodeTail(Cell.car(oldarg), d));
           count++;
           countLeft++;
           if (selectionPossible){
              if (k == 0) {
                 if (!enDehors) {
                    selNew = Cell.cons(selEnCours, selNew);
                 }
              } else {
                 selNew = Cell.cons(Cell.nth(selSubst, k), selNew);
              }
           }
            oldarg = Cell.cdr(oldarg);
        k++;
           }
        }
     else {
               // Otherwise child goes in as one argument, marked with d.
               if (selectionPossible) {
                    selNew = Cell.cons(selEnCours, selNew);
               }
               argsSubst = new Cell(replaceNodeTail(child, d));
               count++;
               countLeft++;
     }
      }
     argsPar = Cell.cdr(argsPar);
     j++;
    }
    // Undoes the cons order so the entries line up with the arguments.
    if (selectionPossible) {
    selNew = Cell.reverse(selNew);
    }
    MathNode replaced;
    // replaced is child after wrapSelection on its first mark; only its operator is used below.
    if (child == LabelKeys.labelNothing) {
       replaced = LabelKeys.labelNothing;
    } else {
      MathNode found = firstChildCursor(child);
      MathNode plain;
      if (found == LabelKeys.labelNothing) {
        plain = child;
      }
      else {
         plain = wrapSelection(found, child);
      }
      replaced = plain;
    }
    MathNode result;
    // A labelNat node that gets a non-digit child is split: the runs on each side become labelNat
    // nodes and everything is joined into a product. Example: arguments 1, 2 with x put between
    // them give a product of labelNat(1), x and labelNat(2).
    if ((op == LabelKeys.labelNat)
    && (child != LabelKeys.labelNothing)
    && (replaced.getLeft() != LabelKeys.labelNat) 
    && (replaced.getLeft() != LabelKeys.labelDigit)) {
    if (argsPar1 != null) {
      argsPar1 = new Cell(
        FormulaParser.build(LabelKeys.labelNat, null, argsPar1, par.getText()));
    }
    if (arg_restrict != null) {
      arg_restrict = new Cell(
         FormulaParser.build(LabelKeys.labelNat, null, arg_restrict, par.getText()));
    }
    // Unlike the other branch, no block or text merging happens here.
    MathNode args = Cell.concatInPlace(argsPar1, Cell.concatInPlace(argsSubst, arg_restrict));
    result = FormulaParser.build(
        LabelKeys.labelMultiply, null, args, par.getText());
    }
    else {
    // joinLists merges block or text neighbours across the seams.
    MathNode args = joinLists(argsPar1, joinLists(argsSubst, arg_restrict));
    // Everything removed: a placeholder (borne2 or an empty node) becomes the only argument, with
    // an inside cursor when d > 0.
    if (args == null) {
    if (borne2 == null)
        borne2 = FormulaParser.emptyNode(par.getText());
    args = new Cell(cursorOfIf(LabelKeys.labelInside, borne2, d > 0));
    }
    // The first argument and the same argument with its leading space stripped, used by the
    // product case below.
    MathNode e1_right_side = Cell.car(args);
    MathNode args_right_side = FormulaParser.stripLeadingSpace(e1_right_side);
    // One argument left, and the operator's arity attribute size is not 101: that argument
    // replaces par, a digit wrapped in a labelNat node.
    if ((Cell.cdr(args) == null)
    && (CachedNumber.getSize(MathNode.getAttributeNode(op,
            LabelKeys.labelArity)) != 101)) {
       if (e1_right_side.getLeft() == LabelKeys.labelDigit) {
              result = FormulaParser.build(
                  LabelKeys.labelNat, null, new Cell(e1_right_side), e1_right_side.getText());
       } else {
              result = e1_right_side;
       }
    }
   else if ((op == LabelKeys.labelMultiply) && (args_right_side.getLeft() == LabelKeys.labelMinus)) {
    // found records whether the leading minus itself is marked with d.
    boolean found = FormulaParser.getTermAt3(e1_right_side, d) != null;
    if (FormulaParser.getTermAt4(e1_right_side, d) != null) {
    System.out.println("rempOuInsIciNaire, erreur, operateur s\u00e9lectionn\u00e9 sur " + e1_right_side);}
    // In a product whose first argument is a minus, the minus node is not kept: its operand takes
    // its place.
    MathNode rightArgOfMinus = Cell.car(args_right_side.getParent());
    // A product under the minus has its arguments spliced into the outer product, with its
    // selection list in front of the outer entries after the first.
    if (rightArgOfMinus.getLeft() == LabelKeys.labelMultiply) {
     MathNode plh3 = rightArgOfMinus.getParent();
     MathNode innerArgs = null;
     while (plh3 != null) {
        MathNode plh2 = Cell.car(plh3);
        if (found) {
           plh2 = replaceNodeTail(plh2, d);
        }
      innerArgs = Cell.append2(innerArgs, plh2);
     plh3 = Cell.cdr(plh3);
     }
    // The minus's operand arguments replace the first outer argument.
    args = Cell.concatCopies(innerArgs, Cell.cdr(args));
    // The first selection entry, that of the minus, is dropped.
    selNew = Cell.concatCopies(rightArgOfMinus.getRight(), Cell.cdr(selNew));
    }
    else {
    // A marked minus passes the mark to each of its operands.
    if (found) {
    rightArgOfMinus = replaceNodeTail(rightArgOfMinus, d);
    }
    // Changes the first cell of args in place.
    Cell.setCar(args, rightArgOfMinus);
    }
    // Rebuilt, simplified, and given the repeat mark when the minus was marked.
    result = FormulaParser.simplify(FormulaParser.build(op, selNew, args, par.getText()));
    if (found) {
    result = repeatNode(result, d);
    }
   }
   else {result = FormulaParser.build(op, selNew, args, par.getText());}
  }
    return result;
    }
    /**
     * Concatenates two argument lists; when the seam joins two labelBlock or two labelText nodes,
     * they become one node of that kind. Example: ending in text t1 and starting with text t2
     * followed by y gives one text node with the arguments of t1 and t2, then y.
     */
    private static MathNode joinLists(MathNode args1, MathNode args2) {
    if (args1 == null) return args2;
    if (args2 == null) return args1;
    MathNode e1 = Cell.lastElement(args1);
    MathNode e2 = Cell.car(args2);
    // Only like kinds merge; a block next to a text stays as two arguments.
    if ((e1.getLeft() == LabelKeys.labelBlock) 
        && (e2.getLeft() == LabelKeys.labelBlock)
    || (e1.getLeft() == LabelKeys.labelText) 
    && (e2.getLeft() == LabelKeys.labelText)) 
    {
    // The merged node's arguments come from Cell.copy of both parts' argument lists.
    MathNode argse1 = Cell.copy(e1.getParent());
    MathNode argse2 = Cell.copy(e2.getParent());
    // The merged node takes the text of the left node.
    MathNode merged = FormulaParser.buildNode(e1.getLeft(), null, Cell.concatInPlace(argse1, argse2), e1.getText());
    args1 = Cell.append2(Cell.dropLast(args1), merged);
    args2 = Cell.cdr(args2);
    }
    // An empty side returns the other list before this point.
    args1 = Cell.concatInPlace(args1, args2);
    return args1;
    }
    /**
     * Rebuilds e with argument i set to child, passing false as the flag.
     */
    public static MathNode replaceChild(MathNode e, int i, MathNode child)
    {
    return replaceChildFlag(e, i, child, false);
    }
    /**
     * side is passed to finishBuildWithFlag, not to replaceChildren.
     */
    public static MathNode replaceChildFlag(MathNode e, int i, MathNode child, boolean side) {
    MathNode args = Cell.copy(e.getParent());
    Cell.setAt(args, i, child);
    return FormulaParser.finishBuildWithFlag(e, args, side);
    }
    /**
     * Replaces child i rather than inserting.
     */
    public static MathNode liftResult(MathNode parent, int i, MathNode result)
    {
        return liftResult(parent, i, result, false);
    }
    /**
     * Inserts the new child at i, moving the old one and those after it.
     */
    public static MathNode liftResultInserting(MathNode parent, int i, MathNode result)
    {
        return liftResult(parent, i, result, true);
    }
    // Puts the expression of a result (expression, cursor, selection, ...) into child i of parent
    // and prefixes the cursor and selection positions with that index.
    public static MathNode liftResult(MathNode parent, int i, MathNode result, boolean insert)
    {
        // A failed edit stays null through every level it is lifted.
        if (result == null) {
            return null;
        }
        MathNode child = Cell.car(result);
        MathNode curs = Cell.second(result);
        MathNode sel;
        // A two-element result has no selection.
        if (Cell.length(result) < 3) {
            sel = LabelKeys.labelNothing;
        } else {
            sel = Cell.third(result);
        }
        // old is read from the same list before it is changed.
        MathNode args = Cell.copy(parent.getParent());
        MathNode old = Cell.nth(args, i);
        MathNode newArgs;
        // insertAt keeps every old argument; setAt overwrites slot i.
        if (insert) {
            newArgs = Cell.insertAt(args, i, child);
        } else {
            newArgs = Cell.setAt(args, i, child);
        }
        MathNode e1 = FormulaParser.replaceChildren(parent, newArgs);
        if (curs != LabelKeys.labelNothing) {
            // When a paragraph's text child becomes a block with its cursor behind, the cursor is
            // reset to labelBefore of the block.
            if ((e1.getLeft() == LabelKeys.labelParagraph) && (old instanceof TextBox)
                    && (child.getLeft() == LabelKeys.labelBlock) && (Cell.car(curs) == LabelKeys.labelBehind)) {
                curs = new Cell(LabelKeys.labelBefore);
            }
            // Example: cursor (labelBehind) lifted into child 2 becomes (2 labelBehind);
            // labelNothing stays as it is.
            curs = Cell.cons(CachedNumber.intern(i), curs);
        }
        // A null selection (the whole child) becomes the one-index path (i).
        if (sel != LabelKeys.labelNothing) {
            sel = Cell.cons(CachedNumber.intern(i), sel);
        }
        // Cell.nth(result, 3) and Cell.nth(result, 4) pass through unchanged.
        return new Cell(e1, curs, sel, Cell.nth(result, 3), Cell.nth(result, 4));
    }
    /**
     * Lifts one result or a list of results into child i of parent, keeping their order.
     */
    public static MathNode liftResults(MathNode parent, int i, MathNode results)
    {
        // null stays null.
        if (results == null) {
            return null;
        }
        // A single result starts with its expression, not a Cell, so it is wrapped into a
        // one-element list.
        if (!(Cell.car(results) instanceof Cell)) {
            results = new Cell(results);
        }
        MathNode lifted = null;
        // cons builds the list in reverse; the reverse at the end restores the input order.
        for (; results != null; results = Cell.cdr(results)) {
            lifted = Cell.cons(liftResult(parent, i, Cell.car(results)), lifted);
        }
        // Each entry is lifted on its own, so one null result gives a null entry without stopping
        // the others.
        return Cell.reverse(lifted);
    }
    /**
     * Lifts results computed at the node that path leads to back up to e.
     */
    public static MathNode liftResultsAlong(MathNode e, MathNode path, MathNode results)
    {
        if (results == null) {
            return null;
        }
        // An empty path means the results already belong to e.
        if (path == null) {
            return results;
        }
        // Recurses to the bottom of the path, then lifts level by level on the way back. Example:
        // path (1 0) lifts first into child 0 of e's child 1, then into e at 1, so cursor
        // (labelBefore) becomes (1 0 labelBefore).
        int i = Cell.carInt(path);
        // getOperandAt picks the child the path steps into.
        return liftResults(e, i, liftResultsAlong(FormulaParser.getOperandAt(e, i), Cell.cdr(path), results));
    }
    /**
     * Replaces child i (no insertion).
     */
    public static MathNode spliceResult(MathNode parent, int i, MathNode result)
    {
        return spliceResult(parent, i, result, false);
    }
    // Like liftResult, but when the new expression has the parent's operator its arguments
    // are spliced into the parent's argument list.
    private static MathNode spliceResult(MathNode parent, int i, MathNode result, boolean insert)
    {
        if (result == null) {
            return null;
        }
        // When the new expression has a different operator, nothing is spliced and liftResult is
        // used.
        MathNode child = Cell.car(result);
        if (parent.getLeft() != child.getLeft()) {
            return liftResult(parent, i, result, insert);
        }
        MathNode curs = Cell.second(result);
        MathNode sel;
        if (Cell.length(result) < 3) {
            sel = LabelKeys.labelNothing;
        } else {
            sel = Cell.third(result);
        }
        // Same operator: the new node's arguments take the place of child i in parent's list.
        MathNode args = parent.getParent();
        // The child's arguments and their count n; n is used only for a whole-child selection.
        MathNode childArgs = Cell.copy(child.getParent());
        int n = Cell.length(childArgs);
        // Inserting keeps parent's argument i; replacing drops it, so the rest starts at i + 1.
        int restStart = i;
        if (!insert) {
            restStart = i + 1;
        }
        // Example: parent with arguments a, X, d and X having b, c, at i 1: (a) then (b c) then
        // (d), giving a, b, c, d under one node.
        MathNode e1 = FormulaParser.replaceChildren(parent,
                Cell.concat3(Cell.takeFirst(args, i), childArgs, Cell.copy(Cell.nthCell(args, restStart))));
        if (curs != LabelKeys.labelNothing) {
            // ExprOps.shiftBy with i, since the child's arguments now start at index i in parent.
            curs = ExprOps.shiftBy(i, curs);
        }
        // labelNothing means no selection; null means the whole child.
        if (sel != LabelKeys.labelNothing) {
            if (sel != null) {
                sel = ExprOps.shiftBy(i, sel);
            } else {
                // A whole-child selection becomes a marker over the spliced arguments. Example: i
                // 1 and n 2 give ((labelM followed by Cell.range(1, 2))).
                sel = new Cell(Cell.cons(LabelKeys.labelM, Cell.range(i, i + n - 1)));
            }
        }
        // Elements 3 and 4 of the result pass through as in liftResult.
        return new Cell(e1, curs, sel, Cell.nth(result, 3), Cell.nth(result, 4));
    }
    /**
     * Splices in place of child i.
     */
    public static MathNode spliceResults(MathNode parent, int i, MathNode results)
    {
        return spliceResults(parent, i, results, false);
    }
    /**
     * Like liftResultsAlong, but each level splices same-operator results into the parent.
     */
    public static MathNode spliceResultsAlong(MathNode e, MathNode path, MathNode results)
    {
        if (results == null) {
            return null;
        }
        if (path == null) {
            return results;
        }
        int i = Cell.carInt(path);
        return spliceResults(e, i, spliceResultsAlong(FormulaParser.getOperandAt(e, i), Cell.cdr(path), results));
    }
    /**
     * Splices in front of child i, keeping it.
     */
    public static MathNode spliceResultsInserting(MathNode parent, int i, MathNode results)
    {
        return spliceResults(parent, i, results, true);
    }
    /**
     * Splices one result or a list of them, keeping their order.
     */
    public static MathNode spliceResults(MathNode parent, int i, MathNode results, boolean insert)
    {
        if (results == null) {
            return null;
        }
        // A single result, whose head is not a Cell, becomes a one-element list.
        if (!(Cell.car(results) instanceof Cell)) {
            results = new Cell(results);
        }
        MathNode spliced = null;
        for (; results != null; results = Cell.cdr(results)) {
            spliced = Cell.cons(spliceResult(parent, i, Cell.car(results), insert), spliced);
        }
        return Cell.reverse(spliced);
    }
    /**
     * For nodes with fewer than 101 operands the argument at the index head of c is replaced; at
     * 101 or more the general rebuildWithSelection handles it.
     */
    public static MathNode rebuildWithSelectionAnchor(MathNode par, MathNode c, MathNode child,
    boolean side, boolean selectionEnCours, int d, MathNode borne2) {
    // side and selectionEnCours are used only on this path.
    if (FormulaParser.getOperandCount(par) >= 101) {
    return rebuildWithSelection(par, c, child, side, selectionEnCours, d);
    }
    MathNode newChild;
    // Removal leaves a placeholder, borne2 or an empty node, with an inside cursor when d > 0.
    if (child == LabelKeys.labelNothing) {
    if (borne2 == null)
        borne2 = FormulaParser.emptyNode(par.getText());
    newChild = cursorOfIf(LabelKeys.labelInside, borne2, d > 0);
    } else {
    // A new operand is marked with d.
    newChild = replaceNodeTail(child, d);
    }
    MathNode args = Cell.copy(par.getParent());
    // Only the first element of c, an index, is read here.
    Cell.setAt(args, Cell.carInt(c), newChild);
    return FormulaParser.replaceChildren(par, args);
    }
    /**
     * Same as the six-argument form with no placeholder.
     */
    public static MathNode replaceOperandAt(MathNode e, MathNode curs,
               MathNode app, boolean selectionEnCours, int d)
    {
    return replaceOperandAt(e, curs, app, selectionEnCours, d, null);
    }

/**
 * Follows cursor curs down e and puts app there, or removes what is there when app is
 * labelNothing, rebuilding each level.
 */
public static MathNode replaceOperandAt(MathNode e, MathNode curs,
           MathNode app, boolean selectionEnCours, int d, MathNode borne) {
// A path that is null or starts with labelInside targets e itself and falls to the end.
if ((curs != null) && (Cell.car(curs) != LabelKeys.labelInside)) {
    MathNode head = Cell.car(curs);
    // Index head: the operand is found through ExprOps.deriveCondition.
    if (head instanceof CachedNumber) {
        // deriveCondition gives the operand that head addresses.
        MathNode sub = ExprOps.deriveCondition(head, e);
        // A path that goes on deeper, not just to the inside of that operand, recurses and
        // replaces the operand.
        if ((Cell.cdr(curs) != null) && (Cell.second(curs) != LabelKeys.labelInside)) {
            MathNode sub1 = replaceOperandAt(sub, Cell.cdr(curs), app, selectionEnCours, d, borne);
            return replaceChild(e, MathNode.getSize(head), sub1);
        }
        // The path ends at this operand, so it is replaced at this level.
        return rebuildWithSelectionAnchor(e, curs, app, false, selectionEnCours, d, borne);
    }
    // Marker head: its tail is either an index list or (labelOperator (0 . p)).
    MathNode mark = Cell.cdr(Cell.car(curs));
    // An index list is a multiple selection, handled by rebuildWithSelection.
    if (Cell.car(mark) != LabelKeys.labelOperator) {
        return rebuildWithSelection(e, curs, app, false, selectionEnCours, d, borne);
    }
    // Example: for ((labelM labelOperator (0 . p))), inner is (0 . p) and Cell.cdr(inner) is p,
    // the path inside e's first argument.
    MathNode inner = Cell.second(mark);
    // A minus replacing a selected minus: the operand of app goes into the operand of e, and a new
    // minus is built around it and marked with repeatNode.
    if ((app != LabelKeys.labelNothing) && (app.getLeft() == LabelKeys.labelMinus)) {
        MathNode sub1 = replaceOperandAt(Cell.car(e.getParent()), Cell.cdr(inner),
                Cell.car(app.getParent()), selectionEnCours, d, borne);
        return repeatNode(FormulaParser.build(LabelKeys.labelMinus, null, new Cell(sub1), sub1.getText()), d);
    }
    // Otherwise app goes into e's first argument at p.
    return replaceOperandAt(Cell.car(e.getParent()), Cell.cdr(inner), app, selectionEnCours, d, borne);
}
// Removing e itself leaves a placeholder with an inside cursor when d > 0.
if (app == LabelKeys.labelNothing) {
    if (borne == null)
        borne = FormulaParser.emptyNode(e.getText());
    return cursorOfIf(LabelKeys.labelInside, borne, d > 0);
}
// A whole replacement is app marked with d.
return replaceNodeTail(app, d);
}
    /**
     * Same as the five-argument form with no placeholder.
     */
    public static MathNode replaceNodeWith(MathNode e, MathNode child, MathNode app, boolean side)
    {
        return replaceNodeWith(e, child, app, side, null);
    }
    /**
     * Replaces at path child with d 1 and returns (expression, cursor path) after a removal, or
     * (expression, selection position) after a replacement.
     */
    public static MathNode replaceNodeWith(MathNode e, MathNode child, MathNode app,
                  boolean side, MathNode borne)
    {
    // labelRoot addresses e itself, the null path below.
    if (child == LabelKeys.labelRoot) {
        child = null;
    }
    // side is passed on as selectionEnCours.
    MathNode e1 = replaceOperandAt(e, child, app, side, 1, borne);
    // After a removal the result holds the placeholder's mark, which wrapSelection moves into the
    // returned path.
    if (app == LabelKeys.labelNothing) 
    {
      MathNode curs = firstChildCursor(e1);
      MathNode e2 = wrapSelection(curs, e1);
      return new Cell(e2, curs);
    }
    // After a replacement the new content's marks are found and re-marked with -1 by selectionAt.
    return selectionAt(e1, 1);
    }
    /**
     * Replaces at path child with d 0, so no node is marked.
     */
    public static MathNode replaceAt(MathNode e, MathNode child, MathNode app)
    {
      MathNode e1;
      // The root cannot be removed: the call is logged and e comes back unchanged.
      if ((child == LabelKeys.labelRoot)
       && (app == LabelKeys.labelNothing)) {
         Log.logError("remplaceSimple");
         e1 = e;
         return e1;
      }
      if (child == LabelKeys.labelRoot) {
          child = null;
      }
      // selectionEnCours is true here.
      e1 = replaceOperandAt(e, child, app, true, 0);
      return e1;
    }
    /**
     * Same as replaceNode without keeping the marks.
     */
    public static MathNode insertNode(MathNode e, MathNode child, MathNode app, boolean rightside)
    {
        return replaceNode(e, child, app, rightside, false);
    }
    /**
     * Replaces at path child with d 1 and returns the form from normalizeForm with its cursor.
     */
    public static MathNode replaceNode(MathNode e, MathNode child, MathNode app, 
                   boolean side, boolean avec_marques)
    {
    // selectionAt gives the new expression and the selection position of the inserted content.
    MathNode tempVar2 = selectionAt(replaceOperandAt(e, child, app, side, 1), 1);
    MathNode e1 = Cell.car(tempVar2);
    MathNode sel = Cell.second(tempVar2);
    // The first mark in the result becomes the cursor path and is passed to wrapSelection.
    MathNode curs = firstChildCursor(e1);
    MathNode e2 = wrapSelection(curs, e1);
    // Without avec_marques, and when something was selected, ExprOps.shiftSide with "droite" gives
    // the cursor in place of that path.
    if ((!avec_marques) && (sel != LabelKeys.labelNothing))
    {
       curs = ExprOps.shiftSide(e1, sel, "droite");
    }
    // The char '1' is passed as it is.
    return FormulaParser.normalizeForm(e2, curs, '1');
    }
    /**
     * Replaces what path left addresses in formula with an empty node when ExprOps.lastRelationAlt
     * gives a comparison, and otherwise removes it.
     */
    public static MathNode cursorPlaced(MathNode formula, MathNode left, boolean rightSide)
    {
        MathNode op = LabelKeys.labelNothing;
        // The comparison found there decides between an empty node with its text and labelNothing.
        MathNode relExpr = ExprOps.lastRelationAlt(left, formula);
        if (relExpr.getLeft() == LabelKeys.labelCompare)
        op = FormulaParser.emptyNode(relExpr.getText());
        // Left side: unmarked replacement with d 0.
        if (!rightSide) {
        return replaceOperandAt(formula, left, op, false, 0);
        }
        // Right side: replaceNodeWith marks with 1, and the pair is normalized.
        MathNode result = replaceNodeWith(formula, left, op, true);
        return FormulaParser.normalizeForm(Cell.car(result),
                            Cell.second(result), '1');
    }
    /**
     * Wraps index i as a one-step path.
     */
    public static MathNode replaceBasicAt(MathNode e, int i, MathNode span)
    {
            MathNode curs = new Cell(i);
            MathNode e1 = replaceBasic(e, curs, span);
        return e1;
    }
    /**
     * Follows a path of indices and puts span at its end, without marking anything.
     */
    public static MathNode replaceBasic(MathNode e, MathNode curs, MathNode span)
    {
            MathNode Typ = null;
            MathNode e2 = null;
            MathNode curs1 = null;
            int i = 0;
            // Path end: span replaces e.
            if (curs == null)
            {
            if (e == null)
            System.out.println("remplaceBasic, e=" + e);
            // The value getDenominator reads from e, when non-null, is set on span with
            // replaceChildrenLimit.
            if ((Typ = FormulaParser.getDenominator(e)) != null)
            span = FormulaParser.replaceChildrenLimit(span, Typ);
            return span;
            }
            e2 = Cell.car(curs);
            // Only plain indices are allowed; a marker or side label is logged and e comes back
            // unchanged.
            if (!(e2 instanceof CachedNumber))
            {
            Log.logError("remplaceBasic, position multiple ou curseur");
            return e;
            }
            // Child i is replaced, recursively with the rest of the path, in the list from
            // Cell.copy.
            i = CachedNumber.getSize(e2);
            MathNode args = Cell.copy(e.getParent());
            curs1 = Cell.nth(args, i);
            e2 = replaceBasic(curs1, Cell.cdr(curs), span);
            // A null from a deeper level goes up as null.
            if (e2 == null) return null;
            Cell.setAt(args, i, e2);
        return FormulaParser.replaceChildren(e, args);
    }
    /**
     * Same as replaceKeepingCursor, but prints a message when formula had a mark and the result
     * has none; the result is returned either way.
     */
    public static MathNode replaceAndReport(MathNode formula, MathNode span, MathNode left)
    {
        MathNode curs = firstChildCursor(formula);
        MathNode e = replaceKeepingCursor(formula, span, left);
        // Both checks use firstChildCursor, so only marks it can reach count.
        if ((curs != LabelKeys.labelNothing) && (firstChildCursor(e) == LabelKeys.labelNothing)) {
            System.out.println("remplacerSansDesassocier, perte du curseur dans " + formula
                    + " produisant " + e);
        }
        return e;
    }
    /**
     * Replaces with d 0 while the top node keeps the value read by getDenominator.
     */
    public static MathNode replaceKeepingCursor(MathNode formula, MathNode span, MathNode left)
    {
      MathNode e = formula;
      // That value is cleared before the replacement and set again on the result.
      MathNode Base = FormulaParser.getDenominator(e);
      if (Base != null)
      e = FormulaParser.replaceChildrenLimit(e, null);
      // With a null span the result is left itself, which then gets Base.
      MathNode e1 = replaceOperandAt(e, span, left, false, 0);
      if (Base != null)
      e1 = FormulaParser.replaceChildrenLimit(e1, Base);
            return e1;
        }
    /**
     * True when c is null, a parenthesis, a node whose operator has an enclosing attribute, or a
     * power with d equal to 1.
     */
    public static boolean isEmptyCursor(MathNode c, int d)
    {
    MathNode name = c;
    // test is true for a node that is none of these, and its negation is returned.
    boolean test = (name != null) 
      && (name.getLeft() != LabelKeys.labelParenthesis)
    && (MathNode.getAttributeNode(name.getLeft(), LabelKeys.labelEnclosing) == null)
      && (!((name.getLeft() == LabelKeys.labelPower) && (d == 1)));
    return !test;
    }
    /**
     * Marks the arguments with indices d1 to d2, both included, with 1; the others stay as they
     * are.
     */
    public static MathNode wrapRange(MathNode expr, int d1, int d2)
    {
    MathNode e4 = expr.getParent();
    MathNode args = null;
    int i = 0;
    while (e4 != null) {
    MathNode plh6;
    // Example: d1 0 and d2 1 on three arguments marks the first two only.
    if ((i >= d1) && (i <= d2))
    {
    MathNode plh4 = Cell.car(e4);
    plh6 = replaceNodeTail(plh4, 1);
    }
    else {
    plh6 = Cell.car(e4);
    }
    args = Cell.cons(plh6, args);
    e4 = Cell.cdr(e4);
    i++;
    }
    e4 = Cell.reverse(args);
    expr = FormulaParser.replaceChildren(expr, e4);
        return expr;
    }
    /**
     * Combines left, the node at the cursor, with arg under operator op; side tells whether arg
     * goes before or behind left. The cases are tried in order and the first that fits builds the
     * node; each new argument is marked with 1.
     */
    public static MathNode buildInsertion(boolean repeterSelection,
    MathNode left, MathNode side, MathNode op,
    MathNode arg, MathNode parent, int digit)
    {
            MathNode leftOp = left.getLeft();
            MathNode argOp = arg.getLeft();
            // A nullary term is replaced: behind it, arg alone (simplified); before it, arg with
            // the scripts of an empty node via liftScripts.
            if (left.getLeft() == LabelKeys.labelNullaryTerm)
            {
            if (side == LabelKeys.labelBehind) {
            return FormulaParser.simplify(replaceNodeTail(arg, 1));
            }
            return MathLayoutBuilder.liftScripts(replaceNodeTail(arg, 1),
                    FormulaParser.simplify(FormulaParser.emptyNode(left.getText())));
            }
            // A nullary plus becomes a unary plus of arg when arg goes behind it.
            if (left.getLeft() == LabelKeys.labelNullaryPlus)
            {
            if (side == LabelKeys.labelBehind) {
            return FormulaParser.build(LabelKeys.labelUnaryPlus, null,
                    new Cell(replaceNodeTail(arg, 1)), left.getText());
            }
            return MathLayoutBuilder.liftScripts(replaceNodeTail(arg, 1), FormulaParser.emptyNode(left.getText()));
            }
            // Before a unary plus, arg takes the scripts of that plus's operand through
            // liftScripts.
            if ((left.getLeft() == LabelKeys.labelUnaryPlus) && (side == LabelKeys.labelBefore)) {
            return MathLayoutBuilder.liftScripts(replaceNodeTail(arg, 1), FormulaParser.getFirstChild(left));
            }
            // In an empty slot, a minus argument takes the slot's place: a leading minus is the sign of what follows (-1).
            if (!repeterSelection && (op == LabelKeys.labelPlus) && (argOp == LabelKeys.labelMinus) && FormulaParser.isWrapper(left)) {
            return replaceNodeTail(arg, 1);
            }
            // Behind left, a minus argument under plus gives left plus that minus as a new sum.
            if (!repeterSelection && (op == LabelKeys.labelPlus) && (argOp == LabelKeys.labelMinus)
                    && (side == LabelKeys.labelBehind)) {
            return FormulaParser.build(LabelKeys.labelPlus, null,
                    new Cell(left, replaceNodeTail(arg, 1)), left.getText());
            }
            // A minus put before left in a product: its operand is combined with left by
            // combineSum, and the operand's arguments are marked. Example: operand a*b has 2
            // arguments, so last is 1 and indices 0 and 1 are marked.
            if (!repeterSelection && (op == LabelKeys.labelMultiply) && (argOp == LabelKeys.labelMinus)
                    && (side == LabelKeys.labelBefore)) {
            MathNode inner = Cell.car(arg.getParent());
            int last;
            if (inner.getLeft() == LabelKeys.labelMultiply) {
            last = FormulaParser.getArgumentCount(inner) - 1;
            } else {
            last = 0;
            }
            return repeatNode(FormulaParser.simplify(wrapRange(MathLayoutBuilder.combineSum(inner, left), 0, last)), 1);
            }
            // Merge case: arg has operator op, or both are labelNat with left a digit; left then
            // becomes an argument of arg instead of a new node being built.
            if (!repeterSelection && (op == argOp) && (arg instanceof MathLayoutBuilder)
                    && (argOp != LabelKeys.labelNat) && FormulaParser.isNonWrapper(left)
                    && (isEmptyCursor(parent, digit)
                        || (FormulaParser.getRightSpacing(arg) > FormulaParser.getLeftSpacing(parent)))
                    || !repeterSelection && (op == LabelKeys.labelNat) && (argOp == LabelKeys.labelNat)
                    && (leftOp == LabelKeys.labelDigit)) {
            // n counts arg's arguments before left is added.
            int n = FormulaParser.getArgumentCount(arg);
            Cell pos;
            // arg before left puts left after arg's last argument; arg behind left puts left
            // before its first.
            if (side == LabelKeys.labelBefore) {
            pos = new Cell(CachedNumber.intern(n - 1), LabelKeys.labelBehind);
            } else {
            pos = new Cell(CachedNumber.ZERO, LabelKeys.labelBefore);
            }
            MathNode e1 = rebuildWithSelection(arg, pos, left, true, true, 0);
            // Example: with n 2, arg before left gives (a0 a1 left) and marks 0 and 1; arg behind
            // left gives (left a0 a1) and marks 1 and 2.
            if (side == LabelKeys.labelBefore) {
            return wrapRange(e1, 0, n - 1);
            }
            return wrapRange(e1, 1, n);
            }
            // When op's left spacing is at least left's, arg goes inside left at its start or end,
            // marked with d 1.
            if (!repeterSelection && (left instanceof MathLayoutBuilder)
                    && (FormulaParser.getLeftSpacing(op) >= FormulaParser.getLeftSpacing(left))) {
            // n counts left's arguments, so n - 1 is its last index.
            int n = FormulaParser.getArgumentCount(left);
            Cell pos;
            if (side == LabelKeys.labelBefore) {
            pos = new Cell(CachedNumber.ZERO, LabelKeys.labelBefore);
            } else {
            pos = new Cell(CachedNumber.intern(n - 1), LabelKeys.labelBehind);
            }
            // side set with labelBefore or labelBehind places arg next to an end argument instead
            // of replacing it.
            return rebuildWithSelection(left, pos, arg, true, true, 1);
            }
            MathNode args = null;
            MathNode sel = null;
            // Default: a new op node. An associative op flattens an arg of the same op into its
            // arguments, each marked, and keeps arg's selection.
            if ((MathNode.getAttributeNode(op, LabelKeys.labelAssociative) != null) && (arg.getLeft() == op)) {
            sel = arg.getRight();
            for (MathNode e2 = arg.getParent(); e2 != null; e2 = Cell.cdr(e2)) {
            args = Cell.append2(args, replaceNodeTail(Cell.car(e2), 1));
            }
            } else {
            args = new Cell(replaceNodeTail(arg, 1));
            }
            MathNode allArgs;
            // The selection gets a null entry for left at the same end as left.
            if (side == LabelKeys.labelBefore) {
            allArgs = Cell.append2(args, left);
            if (sel != null) {
            sel = Cell.append2(sel, null);
            }
            } else {
            allArgs = Cell.cons(left, args);
            if (sel != null) {
            sel = Cell.cons(null, sel);
            }
            }
            return FormulaParser.build(op, sel, allArgs, left.getText());
    }
    // Puts a space between neighbouring items when neither of them is spaced already.
    public static MathNode separateItems(MathNode items)
    {
        // prevSpaced and nextSpaced come from TextBox.isAtomic after the leading space is
        // stripped.
        MathNode result = null;
        MathNode prev = Cell.car(items);
        MathNode rest = Cell.cdr(items);
        // The first item is read before the loop, so each pass handles one neighbour pair.
        boolean prevSpaced = TextBox.isAtomic(FormulaParser.stripLeadingSpace(prev));
        for (; rest != null; rest = Cell.cdr(rest)) {
            MathNode next = Cell.car(rest);
            boolean nextSpaced = TextBox.isAtomic(FormulaParser.stripLeadingSpace(next));
            result = Cell.append2(result, prev);
            // Example: items a, b, c with none atomic give a, space, b, space, c; the space takes
            // prev's text.
            if (!prevSpaced && !nextSpaced) {
                result = Cell.append2(result, TextBox.space(prev.getText()));
            }
            prev = next;
            prevSpaced = nextSpaced;
        }
        return Cell.append2(result, prev);
    }
    /**
     * Inserts op with argument arg at the cursor given by paths curs (start) and curs_right (end)
     * in left, descending one level per call while no case applies here. Returns the new node, or
     * null when nothing fits or an exception is logged.
     */
    public static MathNode insertAtCursor(MathNode left, boolean guard, MathNode curs, MathNode curs_right, MathNode op, MathNode arg, MathNode parent, int digit, boolean enLigne)
    {
        try
        {
            // Subtraction is inserted as addition of the operand from Negator.normalizeOperand.
            if (op == LabelKeys.labelMinus)
            {
            arg = Negator.normalizeOperand(arg);
            op = LabelKeys.labelPlus;
            }
            MathNode result = null;
            // The cases here apply only when Cell.findMarker gives null for curs.
            if (Cell.findMarker(curs) == null)
            {
            MathNode op_left = left.getLeft();
            MathNode op_metaname = MathNode.getAttributeNode(op, LabelKeys.labelGroup);
            MathNode pos_left = Cell.car(curs);
            // An equals sign next to a comparison, with arg also a comparison, joins both into one
            // chain; the order of the arguments follows the side.
            if ((op == LabelKeys.labelEqual) 
            && (op_left == LabelKeys.labelCompare)
            && (arg.getLeft() == LabelKeys.labelCompare)
            && ((pos_left == LabelKeys.labelBefore)
              || (pos_left == LabelKeys.labelBehind)))
            {
              // Each argument of arg is marked with 1 before joining.
              MathNode args_copy = Cell.copy(arg.getParent());
              for (MathNode w = args_copy; w != null; w = Cell.cdr(w)) {
              Cell.setCar(w, replaceNodeTail(Cell.car(w), 1));
              }
              MathNode args;
              MathNode argsRight;
              MathNode sel;
              MathNode selRight;
              // Before: arg's arguments come first; behind: left's come first.
              if (pos_left == LabelKeys.labelBefore)
              {
                args = args_copy;
                argsRight = left.getParent();
                sel = arg.getRight();
                selRight = left.getRight();
              }
              else {
                args = left.getParent();
                argsRight = args_copy;
                sel = left.getRight();
                selRight = arg.getRight();
              }
              // The joined signs are the left part's signs, then labelEqual, then the right part's
              // signs after its first entry.
              MathNode middle = Cell.cons(LabelKeys.labelEqual, Cell.cdr(selRight));
              result = FormulaParser.build(LabelKeys.labelCompare, Cell.concatCopies(sel, middle),
                      Cell.concatCopies(args, argsRight), left.getText());
            }
            else if ((op == op_left) && (op_metaname == LabelKeys.labelRelation))
            {
              // 1 - t picks the operand other than t, so t is taken as 0 or 1.
              int t = Cell.carInt(curs_right);
              MathNode relOp;
              // Symmetric relations keep op; others use the node from the labelInverse attribute,
              // and a null from it skips this case.
              if (MathNode.getAttributeNode(op, LabelKeys.labelSymmetric) != null) {
              relOp = op;
              } else {
              relOp = MathNode.getAttributeNode(op, LabelKeys.labelInverse);
              }
              // The operand other than t must be a wrapper. With t 1 the result is (left's second
              // operand, arg); with t 0 it is (arg, left's first operand).
              if ((relOp != null) && FormulaParser.isWrapper(Cell.nth(left.getParent(), 1 - t))) {
              if (t == 1) {
              result = FormulaParser.build(relOp, null,
                      new Cell(Cell.second(left.getParent()), replaceNodeTail(arg, 1)), left.getText());
              } else {
              result = FormulaParser.build(relOp, null,
                      new Cell(replaceNodeTail(arg, 1), Cell.car(left.getParent())), left.getText());
              }
              }
            }
            // The ordered cases that follow are tried only when the relation cases built nothing.
            if (result == null)
            {
            // Same operator as left: arg is added as an argument of left.
            if ((left instanceof MathLayoutBuilder) 
                  && (op == op_left)) {
         result = rebuildWithSelection(left, curs_right, arg, true, true, 1);
              }
            else if ((Cell.cdr(curs) == null)
               && (op == arg.getLeft())
                  && (FormulaParser.getRightSpacing(left)
                     >= FormulaParser.getLeftSpacing(op)))
            result = buildInsertion(guard, left, Cell.lastElement(curs_right), op,
                                       arg, parent, digit);
            // A minus typed in an empty slot (2*-3) is not split here: it goes down to take the slot's place.
            else if ((left instanceof MathLayoutBuilder) 
               && (FormulaParser.resolveOperator(op) != op_left)
                  && (MathNode.getAttributeNode(op_left, LabelKeys.labelEnclosing)
                         == null) && (FormulaParser.getRightSpacing(left)
                            >= FormulaParser.getLeftSpacing(op))
                  && !((arg.getLeft() == LabelKeys.labelMinus) && (Cell.lastElement(curs_right) == LabelKeys.labelInside)))
            {
        // Different operator binding at least as tightly: left is split at insertion index i, and
        // arg becomes the middle argument of a new op node.
        int last = Cell.length(left.getParent()) - 1;
               MathNode plh1 = Cell.car(curs_right);
        int i;
        // i is 0 for before, one past last for behind, and otherwise the cursor's index, plus one
        // when the end path ends behind.
        if (plh1 == LabelKeys.labelBefore)
                  i = 0;
        else if (plh1 == LabelKeys.labelBehind)
                  i = last + 1;
                  else
                  {
                  i = Cell.carInt(curs_right);
                  if (Cell.lastElement(curs_right)
                     == LabelKeys.labelBehind)
                  i = i + 1;
               }
         // arg is marked with 1 before it is placed.
         arg = replaceNodeTail(arg, 1);
               MathNode args_left;
               // i at 0 or past the end puts left whole on the other side of arg.
               if (i == 0)
                  args_left = new Cell(arg, left);
               else if (i > last)
                  args_left = new Cell(left, arg);
               else {
                   MathNode af6;
           // The part before i: the single index 0, or a marker over Cell.range(0, i - 1).
           if (i == 1) {
              af6 = CachedNumber.ZERO;
          } else {
              af6 = Cell.cons(LabelKeys.labelM,
              Cell.range(0, i - 1));
          }
          // Example: arguments a, b, c and cursor (1 labelBehind) give i 2, a left part over 0 to
          // 1 and the single index 2 (c) for the right part.
          MathNode eLeft = ExprOps.normalize(
                new Cell(af6), left);
                  MathNode af7;
          // The part from i on: a marker over Cell.range(i, last), or the single index last when i
          // equals last.
          if (i < last) {
             af7 = Cell.cons(LabelKeys.labelM, Cell.range(i, last));
          } else {
              af7 = CachedNumber.intern(last);
          }
          MathNode eRight = ExprOps.normalize(
                new Cell(af7), left);
                  args_left = new Cell(eLeft, arg, eRight);
         }          
               // Paragraph items get spaces between unspaced neighbours.
               if (op == LabelKeys.labelParagraph) {
               args_left = separateItems(args_left);
               }
               result = FormulaParser.build(op, null, args_left, left.getText());
            }
            else if ((Cell.cdr(curs) == null)
                && ((Cell.cdr(curs_right) == null)
               || (FormulaParser.getRightSpacing(left)
               >= FormulaParser.getLeftSpacing(op))))
            result = buildInsertion(guard, left, Cell.lastElement(curs_right), op,
                                       arg, parent, digit);
            }
            // Behind a negation, an operator binding less tightly (+, =) takes the whole negation as its left
            // operand, as FormulaParser reads -1+3 as (-1)+3, rather than going into the negated operand.
            if ((result == null) && (op_left == LabelKeys.labelMinus) && (FormulaParser.getRightSpacing(left) >= FormulaParser.getLeftSpacing(op)))
            {
            // applyDirection works on edge, the list from Cell.copy(curs), and its return value is
            // not used; only the car of edge is read afterwards.
            MathNode edge = Cell.copy(curs);
            // The insertion happens at left's level only when the move toward labelTop ends behind
            // left.
            CursorMovement.applyDirection(left, edge, LabelKeys.labelTop);
            // Any other end leaves result null for the descent below.
            if (Cell.car(edge) == LabelKeys.labelBehind)
            result = buildInsertion(guard, left, LabelKeys.labelBehind, op, arg, parent, digit);
            }
            }
            // Descent: child j of left is tried with both paths one step shorter, left as its
            // parent and j as digit.
            if (result == null)
            {
            // j comes from the end path curs_right.
            int j = Cell.carInt(curs_right);
            // The recursive call returns null when no case fits below; then this call returns null
            // too.
            MathNode plh2 = insertAtCursor(Cell.nth(left.getParent(), j), guard, Cell.cdr(curs),
                          Cell.cdr(curs_right), op, arg, left, j, enLigne);
            // A comparison made in a side of a comparison joins its chain (1≤a≤3), signs in order.
            if ((plh2 != null) && (left.getLeft() == LabelKeys.labelCompare) && (plh2.getLeft() == LabelKeys.labelCompare))
            {
            // The comparison is merged with j as a one-index cursor and d 0.
            result = rebuildWithSelection(left, new Cell(CachedNumber.intern(j)), plh2, false, true, 0);
            }
            else if (plh2 != null)
            {
            // Otherwise the new child replaces child j with the enLigne flag.
            result = replaceChildFlag(left, j, plh2, enLigne);
            }
            }
        return result;
        }
        catch (Exception erreur)
        {
        // Any exception is logged and gives null, so a failed insertion does not stop the caller.
        Log.logError("insererSurCurs : " + erreur.getMessage());
        return null;
        }
    }
    /**
     * Returns the list of possible insertions of insert at cursor curs in expr, each as
     * (expression, labelNothing, position, operator, rank), with ranks falling from 20 in try
     * order; the list is null when no candidate operator works.
     */
    public static MathNode insertAtSelection(MathNode expr, MathNode curs,
           MathNode insert, MathNode context, MathNode op, boolean enLigne)
    {
    try
    {
    MathNode candidates = null;
    MathNode path = curs;
    // path is curs itself, moved toward labelTop by updateMove; pathEnd below is a Cell.copy of it
    // moved toward labelBottom.
    CursorMovement.updateMove(expr, path, LabelKeys.labelTop);
    // A cursor inside an empty slot gives a single entry: replacement with insert, ranked
    // CachedNumber.TOP_RANK.
    if (Cell.lastElement(path) == LabelKeys.labelInside)
    {
    MathNode replaced = replaceNodeWith(expr, path, insert, true);
    // labelNothing goes in at index 1 so the entry has the same layout as the ranked candidates.
    Cell.insertAt(replaced, 1, LabelKeys.labelNothing);
    MathNode ranked = Cell.appendPair(replaced, insert, CachedNumber.TOP_RANK);
    return new Cell(ranked);
    }
    // pathEnd is the bottom-moved copy of path, used as the end of the cursor.
    MathNode pathEnd = Cell.copy(path);
    CursorMovement.updateMove(expr, pathEnd, LabelKeys.labelBottom);
    MathNode w = path;
    MathNode wEnd = pathEnd;
    MathNode leftNode = expr;
    MathNode owner = null;
    if (leftNode.getLeft() == op)
    owner = leftNode;
    // The first loop follows path only, advancing wEnd in step without reading it; owner becomes
    // the deepest node seen with operator op.
    while (Cell.cdr(w) != null)
    {
    leftNode = ExprOps.deriveCondition(Cell.car(w), leftNode);
    w = Cell.cdr(w);
    wEnd = Cell.cdr(wEnd);
    if (leftNode.getLeft() == op)
    owner = leftNode;
    }
    // The second loop continues from leftNode with pathEnd's own remaining steps.
    MathNode rightNode = leftNode;
    // rightNode is the node the end path reaches.
    while (Cell.cdr(wEnd) != null)
    {
    rightNode = ExprOps.deriveCondition(Cell.car(wEnd), rightNode);
    wEnd = Cell.cdr(wEnd);
    if (rightNode.getLeft() == op)
    owner = rightNode;
    }
    // Candidate operators come from the types of insert and both end nodes.
    MathNode typeInsert = FormulaParser.getTypeOf(insert);
    MathNode typeLeft = FormulaParser.getTypeOf(leftNode);
    MathNode typeRight = FormulaParser.getTypeOf(rightNode);
    MathNode ops;
    // Undefined or invalid types of insert or the start node give the paragraph operator as the
    // only candidate.
    if ((typeInsert != LabelKeys.labelTypeUndefined) && (typeInsert != LabelKeys.labelTypeInvalid)
    && (typeLeft != LabelKeys.labelTypeUndefined) && (typeLeft != LabelKeys.labelTypeInvalid))
    ops = appendOnRight(appendOnRight(candidates, typeInsert, typeLeft), typeInsert, typeRight);
    else ops = new Cell(LabelKeys.labelParagraph);
    // A given op is added to the candidates, at the front or at the back.
    if (op != null)
    {
      boolean first = true;
      // Relation operators start at the back unless the test below says otherwise.
      if (MathNode.getAttributeNode(op, LabelKeys.labelGroup) == LabelKeys.labelRelation)
      {
      first = false;
      if (owner != null)
      {
        MathNode lhs = FormulaParser.getOperandAt(owner, 0);
        MathNode rhs = FormulaParser.getOperandAt(owner, 1);
        // Only an owner with a wrapper operand can bring a relation to the front.
        if (FormulaParser.isWrapper(lhs) || FormulaParser.isWrapper(rhs))
        {
        MathNode other;
        if (FormulaParser.isWrapper(lhs))
        other = rhs;
        else other = lhs;
        // Front when exactly the relation side meets an operand without a superscript: insert is a
        // relation and the other operand has none, or the other way round.
        first = (insert.getLeft() == LabelKeys.labelRelation) && (other.getSuperscript() == null)
              || (other.getLeft() == LabelKeys.labelRelation) && (insert.getSuperscript() == null);
        }
      }
      }
      // At the back it is added only when not already a candidate.
      if (first)
      ops = Cell.cons(op, ops);
      else if (Cell.memberCell(op, ops) == null)
      ops = Cell.append2(ops, op);
    }
    MathNode result = null;
    // rank counts down from 20 over the successful candidates only.
    int rank = 20;
    // Each candidate is tried on the original expr, so failures do not change the later tries.
    for (; ops != null; ops = Cell.cdr(ops))
    {
      MathNode candidate = Cell.car(ops);
      // null as parent and 0 as digit start at the root.
      MathNode inserted = insertAtCursor(expr, false, path, pathEnd, candidate, insert, null, 0, enLigne);
      if (inserted != null)
      {
      // selectionPosition gives the new expression with its selection position relative to path.
      MathNode entry = selectionPosition(inserted, path, 1);
      Cell.insertAt(entry, 1, LabelKeys.labelNothing);
      // Division is recorded as the operator resolveOperator gives for it.
      if (candidate == LabelKeys.labelDivide)
      candidate = FormulaParser.resolveOperator(candidate);
      // appendPair adds the candidate and its rank.
      Cell.appendPair(entry, candidate, CachedNumber.intern(rank--));
      result = Cell.append2(result, entry);
      }
    }
    return result;
    }
    catch (Exception erreur)
    {
    Log.logError("insererSurCurseur : " + erreur.getMessage());
    return null;
    }
    }
    /**
     * Adds to args, without duplicates, the operators that fit a left and right type; relation
     * types count as numeric.
     */
    private static MathNode appendOnRight(MathNode args, MathNode metaname_left, MathNode metaname_right)
    {
        // Relation types fall back to numeric for both sides.
        if (metaname_left == LabelKeys.labelRelation) 
        metaname_left = LabelKeys.labelNumeric;
        if (metaname_right == LabelKeys.labelRelation) 
        metaname_right = LabelKeys.labelNumeric;
        // Different types only offer multiplication.
        if (metaname_left != metaname_right)
        return Cell.addUnique(args, LabelKeys.labelMultiply);
        // Numeric: plus, minus, multiply, divide; vectors get cross product in place of divide.
        if (metaname_left == LabelKeys.labelNumeric)
        return Cell.addAllUnique(Cell.addAllUnique(args, LabelKeys.labelPlus, LabelKeys.labelMinus),
             LabelKeys.labelMultiply, LabelKeys.labelDivide);
        if (metaname_left == LabelKeys.labelVector)
        return Cell.addAllUnique(Cell.addAllUnique(args, LabelKeys.labelPlus, LabelKeys.labelMinus),
             LabelKeys.labelMultiply, LabelKeys.labelCrossProduct);
        if (metaname_left == LabelKeys.labelBoolean)
        return Cell.addAllUnique(Cell.addAllUnique(args, LabelKeys.labelNatAnd, LabelKeys.labelNatOr), LabelKeys.labelEqual,
             LabelKeys.labelAndBrace);
        if (metaname_left == LabelKeys.labelSet)
        return Cell.addAllUnique(args, LabelKeys.labelUnion, LabelKeys.labelIntersection);
        // Any other type also gets only multiplication.
        return Cell.addUnique(args, LabelKeys.labelMultiply);
    }
    /**
     * True when a leaf of expr equals target by MathNode.areEqual.
     */
    public static boolean containsEqual(MathNode expr, MathNode target)
    {
        // Leaves are compared and never walked into.
        if (FormulaParser.isLeaf(expr)) {
            if (MathNode.areEqual(expr, target)) {
                return true;
            }
            return false;
        }
        // A SymbolBox that is not a leaf counts as not containing target.
        if (expr instanceof SymbolBox) {
            return false;
        }
        // Children are tried in order and the first hit ends the walk.
        for (MathNode e1 = expr.getParent(); e1 != null; e1 = Cell.cdr(e1)) {
            if (containsEqual(Cell.car(e1), target)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the cursor of expr at the position path (its side, or inside/behind the node reached). */
    public static MathNode applyDepth(MathNode expr, MathNode path, boolean guard) {
        // Passes the path first and the expression second, in cursorOfOwner's order.
        return cursorOfOwner(path, expr);
    }
}
