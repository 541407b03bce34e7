package app.layout;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.text.Log;
import app.text.StringUtils;

public abstract class FormulaParser extends Value {
    protected String label;
    protected int depth;
    private static void processOperator(MathNode operator, MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        String text = FormulaParser.getDelimitedText(operands[0]);
        int arity = FormulaParser.getOperandCount(operator);
        FormulaParser.getRootOf(operator);

        // Special prefix operators are pushed behind a marker, once per operand:
        if (AppConfig.isDateChecked && getAttributeNode(operator, LabelKeys.labelPrefixSpecialLatex) != null)
        {
            // A pending argument is closed with an implicit multiplication before the special
            // prefix starts.
            if (state[0] == LabelKeys.labelArgument)
                processRelation(ops, operands, state, source, position);

            ops[0] = Cons.cons(LabelKeys.labelPrefixSpecialLatex, ops[0]);
            // Each operand gets its own copy of the operator behind the marker. For example, arity
            // 2 pushes the marker and then the operator twice.
            for (int i = 1; i <= arity; i++)
                ops[0] = Cons.cons(operator, ops[0]);
            state[0] = LabelKeys.labelStart;
            return;
        }

        // peekNextChar looks one past its argument, so passing position[0] - 1 reads the character
        // at position[0] itself. For example, position[0] = 5 reads charAt(5).
        char state_filler = FormulaParser.peekNextChar(source, position[0] - 1);

        // Switch to nullary plus or minus if appropriate (closing bracket or backquote):
        if (state[0] == LabelKeys.labelStart)
        {
            // The else binds to the inner if, so a plus at the start always changes: to nullary
            // plus when that form is an operator and a closing bracket or backquote follows,
            // otherwise to unary plus. Minus below has no unary fallback.
            if (operator == (MathNode) LabelKeys.labelPlus)
                if (getAttributeNode(LabelKeys.labelNullaryPlus, LabelKeys.labelSortOf) == LabelKeys.labelOperator && (FormulaParser.isClosingBracket(state_filler) || state_filler == '`'))
                    operator = LabelKeys.labelNullaryPlus;
                else operator = LabelKeys.labelUnaryPlus;
            if (operator == (MathNode) LabelKeys.labelMinus && getAttributeNode(LabelKeys.labelNullaryMinus, LabelKeys.labelSortOf) == LabelKeys.labelOperator && (FormulaParser.isClosingBracket(state_filler) || state_filler == '`'))
                operator = LabelKeys.labelNullaryMinus;
        }

        // If the operator takes no operands, make it into a terminal symbol:
        if (FormulaParser.getOperandCount(operator) == 0)
        {
            FormulaParser.processOperand(FormulaParser.build(operator, null, null, text),
                    LabelKeys.labelImplicitMultiply, ops, operands, state, source, position);
            return;
        }

        // Otherwise take appropriate action depending on operator category and state:
        MathNode opcat = FormulaParser.getRootOf(operator);
        MathNode group = getAttributeNode(operator, LabelKeys.labelGroup);

        // An infix or postfix operator with no argument before it gets an operand built from the
        // pending delimited text, so reduceStack always finds a left operand.
        if (state[0] == LabelKeys.labelStart && opcat != LabelKeys.labelPrefix1D
                || state[0] == LabelKeys.labelOperator && (opcat != LabelKeys.labelPrefix1D || operator == (MathNode) LabelKeys.labelMinus))
        {
            operands[0] = Cons.cons(FormulaParser.fromString(text), operands[0]);
            state[0] = LabelKeys.labelArgument;
        }

        if (state[0] == LabelKeys.labelArgument && opcat != LabelKeys.labelPrefix1D)
            FormulaParser.reduceStack(ops, operands, state, operator, source, position, false);
        // A prefix minus after an argument is read as a plus followed by a prefix minus, so a-b
        // becomes a+(-b). Other prefix operators after an argument get an implicit multiplication.
        if (state[0] == LabelKeys.labelArgument && opcat == LabelKeys.labelPrefix1D)
            if (operator == (MathNode) LabelKeys.labelMinus)
            {
                FormulaParser.reduceStack(ops, operands, state, LabelKeys.labelPlus, source, position, false);
                FormulaParser.processOperator(LabelKeys.labelPlus, ops, operands, state, source, position);
            }
            else
                processRelation(ops, operands, state, source, position);

        // This operator is completed here and never falls through to the generic push below.
        if (operator == LabelKeys.labelDec)
        {
            // Insert a cross operator unless the last operand is a wrapper or a natural number:
            MathNode wih = Cons.car(operands[0]);
            if (!isWrapper(wih) && wih.getLeft() != (MathNode) LabelKeys.labelNat)
            {
                processOperator(LabelKeys.labelCross, ops, operands, state, source, position);
                operands[0] = Cons.cons(FormulaParser.fromString(text), operands[0]);
            }
            ops[0] = Cons.cons(operator, ops[0]);

            ops[0] = Cons.cons(operator, ops[0]);
            state[0] = LabelKeys.labelOperator;

            // Unless a digit or '?' follows, close the operator right away:
            if (state_filler != '?' && !Character.isDigit(state_filler))
            {
                operands[0] = Cons.cons(FormulaParser.fromString(text), operands[0]);
                state[0] = LabelKeys.labelArgument;
                FormulaParser.reduceStack(ops, operands, state, LabelKeys.labelDec, source, position, false);
            }
            return;
        }

        else
        {
            // An infix operator is pushed an extra time when it resolves differently from the
            // operator on top of the stack. Repeating the same operator pushes only one copy.
            if (opcat == (MathNode) LabelKeys.labelInfix1D && resolveOperator(FormulaParser.peekOperator(ops)) != resolveOperator(operator))
                ops[0] = Cons.cons(operator, ops[0]);

            ops[0] = Cons.cons(operator, ops[0]);
            MathNode rt = getAttributeNode(operator, LabelKeys.labelResultType);
            // The state after the push decides what may follow. It is start after boolean, set or
            // vector results, arrows, open unaries, semicolon and comma. It is argument after a
            // postfix operator, and operator otherwise.
            if (rt == LabelKeys.labelBoolean || rt == LabelKeys.labelSet || rt == LabelKeys.labelVector
                    || group == LabelKeys.labelArrow
                    || getAttributeNode(operator, LabelKeys.labelOpenUnary) != null
                    || operator == (MathNode) LabelKeys.labelSemicolon || operator == (MathNode) LabelKeys.labelComma)
                state[0] = LabelKeys.labelStart;
            else if (opcat == LabelKeys.labelPostfix1D)
                state[0] = LabelKeys.labelArgument;
            else state[0] = LabelKeys.labelOperator;
        }
    }

    private static void processOperand(MathNode operand, MathNode symb, MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        // If a special prefix operator is on top of the stack, apply it to the operand directly:
        if (AppConfig.isDateChecked && MathNode.getAttributeNode(peekOperator(ops), LabelKeys.labelPrefixSpecialLatex) != null)
        {
            FormulaParser.applyInfixOperator(ops, operands, state, symb, operand);
            return;
        }

        // Two adjacent operands are joined by the given symbol. An implicit multiplication goes
        // through processRelation so that the special-prefix check applies.
        if (state[0] == LabelKeys.labelArgument)
            if (symb == (MathNode) LabelKeys.labelImplicitMultiply)
                processRelation(ops, operands, state, source, position);
            else
                processOperator(symb, ops, operands, state, source, position);
        operands[0] = Cons.cons(operand, operands[0]);
        state[0] = LabelKeys.labelArgument;

        // A pending operator of this kind is reduced as soon as its operand arrives.
        if (peekOperator(ops) == LabelKeys.labelDec)
            reduceStack(ops, operands, state, LabelKeys.labelDec, source, position, false);
    }

    private static void processRelation(MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        // If a special prefix operator is on top of the stack, no implicit multiplication is inserted:
        if (AppConfig.isDateChecked && MathNode.getAttributeNode(peekOperator(ops), LabelKeys.labelPrefixSpecialLatex) != null)
        {
            state[0] = LabelKeys.labelStart;
            return;
        }
        // Reducing at multiplication precedence first makes the implicit product bind like an
        // explicit one.
        reduceStack(ops, operands, state, LabelKeys.labelMultiply, source, position, false);
        processOperator(LabelKeys.labelImplicitMultiply, ops, operands, state, source, position);
    }

    /**
     * Walks the operator stack from the top. A brace means inside, and a bracket or parenthesis
     * met first means outside. A unary operator also counts as inside unless isRelation is set. An
     * empty stack gives false.
     */
    private static boolean isInsideGroup(MathNode[] ops, boolean isRelation)
    {
        for (MathNode stack = ops[0]; stack != null; stack = Cons.cdr(stack))
        {
            MathNode op = Cons.car(stack);
            if (op == (MathNode) LabelKeys.labelBrace) return true;
            if (op == (MathNode) LabelKeys.labelBracket || op == (MathNode) LabelKeys.labelParenthesis) return false;
            if (!isRelation && FormulaParser.getOperandCount(op) == 1) return true;
        }
        return false;
    }

    public static char nextNonSpace(StringBuffer source, int idx)
    {
        while (idx < source.length() && source.charAt(idx) == ' ') idx ++;
        return idx < source.length() ? source.charAt(idx) : ' ';
    }

    public static char prevNonSpace(StringBuffer source, int idx)
    {
        while (idx >= 0 && source.charAt(idx) == ' ') idx --;
        return idx >= 0 ? source.charAt(idx) : ' ';
    }

    /**
     * Leaf symbols never break. An open-unary operator whose left spacing is at most level is a
     * breakpoint, and otherwise the children are searched recursively.
     */
    private static boolean containsBreakpoint(MathNode g, int level)
    {
        if (g instanceof SymbolBox)
            return false;
        MathNode u = g.getLeft();
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null
                && FormulaParser.getLeftSpacing(u) <= level)
            return true;
        for (MathNode cc = g.getParent(); cc != null; cc = Cons.cdr(cc))
            if (FormulaParser.containsBreakpoint((MathNode)Cons.car(cc), level))
                return true;
        return false;
    }
    /**
     * Scans from the last child so the highest index wins. Returns -1 when no child holds a
     * breakpoint.
     */
    private static int lastBreakIndex(MathNode tlg, int level)
    {
        for (int i = FormulaParser.countArgs(tlg) - 1; i >= 0; i--)
            if (FormulaParser.containsBreakpoint(FormulaParser.getNthChild(tlg, i), level))
                return i;
        return -1;
    }

    /**
     * The answer is stored on the node under labelNormalizeOpenUnary, so each node is evaluated
     * once. This also bounds the mutual recursion with needsBracketing.
     */
    private static boolean isAtomic(MathNode g)
    {
        // The result is cached as an attribute of the node:
        MathNode gg = FormulaParser.getAttributeNode(g, LabelKeys.labelNormalizeOpenUnary);
        if (gg == (MathNode) LabelKeys.labelTrue)
        {
            return true;
        }

        else if (gg == (MathNode) LabelKeys.labelFalse)
            return false;
        boolean result;

        // Nodes without labelWithOpenUnary are always atomic.
        if (FormulaParser.getAttributeNode(g, LabelKeys.labelWithOpenUnary) == null)
            result = true;
        else result = !needsBracketing(g);

        if (result)
            setAttribute(g, LabelKeys.labelTrue, LabelKeys.labelNormalizeOpenUnary);
        else
            setAttribute(g, LabelKeys.labelFalse, LabelKeys.labelNormalizeOpenUnary);

        return result;
    }

    /**
     * True when any child is non-atomic. For an open-unary operator it is also true when a later
     * operand of the first child holds a breakpoint at the operator's left spacing.
     */
    private static boolean needsBracketing(MathNode g)
    {
        MathNode u = g.getLeft();
        MathNode childcell = g.getParent();
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null)
        {
            MathNode inner = stripGroups((MathNode) Cons.car(childcell));
            MathNode tlg = inner.getLeft();
            if (FormulaParser.getOperandCount(tlg) >= 2
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBubbleUp) != null)
            {
                MathNode cc = Cons.cdr(inner.getParent());

                int level = FormulaParser.getLeftSpacing(u);

                while (cc != null)
                {
                    MathNode z = (MathNode) Cons.car(cc);
                    if (containsBreakpoint(z, level)) return true;
                    cc = Cons.cdr(cc);
                }
            }
        }

        while (childcell != null)
        {
            MathNode z = (MathNode) Cons.car(childcell);
            if (!isAtomic(z)) return true;
            childcell = Cons.cdr(childcell);
        }
        return false;
    }

    public static MathNode normalizeForm(MathNode g, MathNode sym, char arg)
    {
        MathNode mg;

        if (sym != LabelKeys.labelNothing)
        {
            CursorMovement.updateMove(g, sym, LabelKeys.labelBottom);
            g = (MathNode)(TreeCursorEdit.cursorOfOwner(sym, g));
        }

        // When sym is labelNothing the cursor steps are skipped, and the pair's second element
        // stays labelNothing.
        if (arg == '0') // '0' selects normalizeFirst, anything else normalizeRecursive
            mg = normalizeFirst(g);
        else mg = normalizeRecursive(g);

        // Take cursor data:

        if (sym != LabelKeys.labelNothing)
        {
            sym = TreeCursorEdit.firstChildCursor(mg);
            mg = TreeCursorEdit.linkCursors(sym, mg);
        }

        // Returns a pair of the normalized node and its cursor.
        return new Cons(mg, sym);

    }

    private static MathNode normalizeFirst(MathNode g)
    {
        if (isAtomic(g)) return g;

        MathNode u = g.getLeft();
        MathNode childcell = g.getParent();
        boolean reorder = false;
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null)
        {
            // Look for a breakpoint in the later operands of the first child:

            MathNode inner = stripGroups((MathNode) Cons.car(childcell));
            MathNode tlg = inner.getLeft();
            if (FormulaParser.getOperandCount(tlg) >= 2
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBlock) == null
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBlockArguments) == null)
            {
                MathNode cc = Cons.cdr(inner.getParent());

                int level = FormulaParser.getLeftSpacing(u);
                while (cc != null)
                {
                    MathNode z = (MathNode) Cons.car(cc);
                    if (containsBreakpoint(z, level)) reorder = true;
                    cc = Cons.cdr(cc);
                }
            }
        }

        MathNode newChildcell = null;
        while (childcell != null)
        {
            newChildcell = Cons.append2(newChildcell,
                    normalizeFirst((MathNode) Cons.car(childcell)));
            childcell = Cons.cdr(childcell);
        }
        // All rebuilt children are wrapped into a single parenthesis node that becomes the only
        // child.
        if (reorder)
            newChildcell = new Cons (build(LabelKeys.labelParenthesis, null, newChildcell, g.getText()));
        return build(u, g.getRight(), newChildcell, g.getText());
    }

    private static MathNode normalizeRecursive(MathNode g)
    {
        if (isAtomic(g))
            return g;

        // Factoring is repeated until factorCommon finds nothing, then children are normalized.
        MathNode x = factorCommon(g, null);

        if (x != null)
            return normalizeRecursive(x);

        // The child list is copied so g is never mutated. g itself is returned when nothing
        // changed, which lets callers detect change by identity.
        MathNode children = Cons.copy(g.getParent());
        boolean changed = false;

        for (MathNode cc = children; cc != null; cc = Cons.cdr(cc))
        {
            MathNode z = (MathNode) Cons.car(cc);
            MathNode nz = normalizeRecursive(z);
            if (z != nz)
            {
                changed = true;
                Cons.setCar(cc, nz);
            }
        }
        if (changed)
            return replaceChildren(g, children);
        else
            return g;
    }

    /**
     * Returns null when nothing can be factored. When npt, the enclosing node, is given, it may
     * return a bare Cons triple (operator, left, right) for the caller to splice instead of a
     * built node.
     */
    private static MathNode factorCommon(MathNode g, MathNode npt)
    {
        if (isAtomic(g))
            return null;
        MathNode u = g.getLeft();
        int level = FormulaParser.getLeftSpacing(u);

        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null)
        {
            MathNode tlg = FormulaParser.getFirstChild(g);
            MathNode itr = tlg.getLeft();

            if (FormulaParser.getOperandCount(itr) >= 2
                    && FormulaParser.getAttributeNode(itr, LabelKeys.labelBubbleUp) != null)
            {
                int lastbi = FormulaParser.lastBreakIndex(tlg, level);

                // If the last breakpoint is beyond the first child, split the inner operands there
                // and hoist the inner operator:
                // (u (itr c0 .. ck-1 ck .. cn) args) --> (itr (u (itr c0 .. ck-1) args) (itr ck .. cn))

                if (lastbi > 0)
                {
                    MathNode tlgChildcell = tlg.getParent();
                    MathNode lv = FormulaParser.create(itr, null, Cons.takeFirst(tlgChildcell, lastbi), tlg.getText());
                    MathNode fv = build(u, null, Cons.setCar(Cons.copy(g.getParent()), lv), g.getText());
                    MathNode sv = FormulaParser.create(itr, null, (MathNode) Cons.copy(Cons.nthCell(tlgChildcell, lastbi)), tlg.getText());

                    // The triple is returned only when the enclosing operator's spacing is at
                    // least the inner one's. Otherwise a finished node is built.
                    if (npt != null && getLeftSpacing(npt.getLeft()) >= getLeftSpacing(itr))
                        return new Cons (itr, fv, sv);
                    else
                        return build(itr, null, new Cons (fv, sv), tlg.getText());
                }
            }
        }
        else if (FormulaParser.getAttributeNode(u, LabelKeys.labelBubbleUp) != null)
        {
            // Look for a factorable operand, starting from the last one:
            MathNode resultCandidate;
            // Operands are tried from the last one backwards, and the first factorable operand is
            // used.
            int lastbi = FormulaParser.countArgs(g) - 1;

            resultCandidate = null;

            while (resultCandidate == null && lastbi >= 0)
            {
                resultCandidate = factorCommon(FormulaParser.getNthChild(g, lastbi), g);
                if (resultCandidate == null) lastbi --;
            }

            if (resultCandidate != null)
            {
                MathNode childcell = (MathNode)Cons.copy(g.getParent());
                if (resultCandidate instanceof Cons)
                {
                    // The operand returned a triple (operator, left, right):
                    MathNode um = (MathNode) Cons.car(resultCandidate);

                    // Only operators with more than two operands that resolve to the same operator
                    // are flattened into one operand list.
                    if (FormulaParser.getOperandCount(u) > 2 && resolveOperator(u) == resolveOperator(um))
                        // Same n-ary operator: splice the parts into the operand list of g
                    {
                        MathNode lvp= (MathNode)Cons.append2(Cons.takeFirst(childcell, lastbi), Cons.second(resultCandidate));
                        MathNode rvp = (MathNode)Cons.nthCell(childcell, lastbi + 1);
                        MathNode uc;
                        MathNode rv = (MathNode)Cons.third(resultCandidate);
                        if (resolveOperator(u) == resolveOperator(rv.getLeft ()))
                            uc = (MathNode)Cons.copy(rv.getLeft());
                        else uc = new Cons (rv);

                        rvp = (MathNode)Cons.concat3(lvp, uc, rvp);

                        return build(u, g.getRight(), rvp, g.getText());
                    }
                    else
                    {
                        int idx = getLeftSpacing(u);
                        int idxm = getLeftSpacing((MathNode)Cons.car(resultCandidate));

                        // The found operator is lifted above g only when g's spacing is at least
                        // its own. Otherwise it stays inside as the rebuilt operand.
                        if (idx >= idxm)
                        {
                            // Replace the lastbi'th child of g with the left part
                            // and lift the found operator above g:
                            Cons.setAt(childcell, lastbi, Cons.second(resultCandidate));

                            MathNode ng = replaceChildren(g, childcell);
                            if (npt == null)
                                return build((MathNode)Cons.car(resultCandidate), null,
                                        new Cons (ng, (MathNode) Cons.third(resultCandidate)),
                                        g.getText());

                            else return new Cons ((MathNode)Cons.car(resultCandidate), ng,
                                    (MathNode) Cons.third(resultCandidate));

                        }
                        else
                        {
                            // otherwise rebuild the operand with the found operator
                            Cons.setAt(childcell, lastbi, build((MathNode)Cons.car(resultCandidate), null,
                                    (MathNode)Cons.cdr(resultCandidate), g.getText()));
                            return replaceChildren(g, childcell);
                        }
                    }
                }
                else
                {
                    // A plain node: just replace the operand
                    Cons.setAt(childcell, lastbi, resultCandidate);
                    return replaceChildren(g, childcell);
                }
            }
        }
        return null;
    }

    private static char peekNextChar(StringBuffer source, int position)
    {
        int p = position + 1;
        int srcLen = source.length();

        // Past the end of the source this returns ']' so the end is treated like a closing
        // bracket. A tag that parses reads as '`', and an escape mark is skipped by looking one
        // character further.
        if (p >= srcLen)
            return ']';

        char result = source.charAt(p);
        if (result == '<')
        {
            int[] xorstatal = new int[3];

            if (LayoutBlock.parseTag(source, p, xorstatal) != null)
                result = '`';
        }
        else if (result == StringUtils.ESCAPE_MARK_CHAR)
            result = FormulaParser.peekNextChar(source, p);
        return result;
    }

    private static void processSpace(MathNode[] ops, MathNode[] operands, MathNode[] state, boolean dropFlag,
                                     StringBuffer source, int[] position) throws MetaException
    {
        // Inside a brace the stack is not reduced; the comma-separated marker is pushed directly.
        if (peekOperator(ops) != (MathNode) LabelKeys.labelBrace)
        {
            if (state[0] != LabelKeys.labelArgument) // Convert accumulated operand from string to node
                operands[0] = Cons.cons(FormulaParser.fromString(
                        FormulaParser.getDelimitedText(operands[0])), operands[0]);
            reduceStack(ops, operands, state, LabelKeys.labelCsv, source, position, false);
        }
        ops[0] = Cons.cons(LabelKeys.labelCsv, ops[0]);
        // Skips the consumed space character.
        position[0]++;
        state[0] = LabelKeys.labelStart;
    }

    protected static MathNode readMath(EditorBlock text, StringBuffer source, int[] pos,
                                       boolean leftReduce, String indent, boolean attach, MathNode targetTail)
    {
        int positionEnd;
        String sourceEnd = "</math>";
        positionEnd = source.indexOf(sourceEnd, pos[0]);

        String s;
        // s is used only in log messages.
        if (positionEnd < 0)
            s = "???";
        else
            s = source.substring(pos[0], positionEnd + sourceEnd.length());

        try
        {
            MathNode result = Cons.headOfHead(FormulaParser.buildLayouts(text, source, pos, leftReduce, indent, attach, targetTail, '0'));
            boolean isBad = false;
            // Normalization runs only when depth and size stay within the preference limits.
            // Otherwise isBad leads to the ERROR row.
            if (AppConfig.isDateChecked && result instanceof MathUtils)
                if (FormulaParser.treeDepth(result) <= Preferences.maxWidth &&
                        FormulaParser.treeSize(result) <= Preferences.maxHeight)
                    result = negateTerms(FormulaParser.toNormalForm(result));
                else isBad = true;

            String severe = FormulaParser.validationError(result);

            // A validation error is logged but the result is still returned.
            if (!isBad && !(severe.equals("")))
            {
                System.out.println("=======================");
                Log.logError("pendant lecture de : " + s);
                Log.logError(">>>> " + severe);
                Log.logError("---- sous-expression de : " + result);
            }
            if (!isBad)
                return result;
        }

        catch (Exception e)
        {
            // On failure, reading resumes after the closing tag.
            pos[0] = positionEnd + sourceEnd.length();
        }
        Log.logError("lireMath : " + s);

        // Both oversized results and exceptions end here with an ERROR identifier row.
        return (Negator.wrapTopDecor(MathLayoutBuilder.makeIdentifierRow("ERROR", indent)));
    }

    public static MathNode toNormalForm(MathNode ln)
    {
        return expandWithMode(ln, 0);
    }

    public static MathNode toReversedForm(MathNode ln)
    {
        return expandWithMode(ln, -1);
    }

    /**
     * Mode 0 selects the normal form. Mode -1 leaves the choice to the first wrapper met in
     * rewriteNode.
     */
    private static MathNode expandWithMode(MathNode ln, int initialMode)
    {
        MathNode partRev = FormulaParser.fromString(ln.getText());
        MathNode partNdis = FormulaParser.fromStyledString(ln.getText());
        // The mode is held in a one-element array, so the first wrapper met in depth-first,
        // left-to-right order fixes it for the whole tree.
        MathNode res = rewriteNode(ln, new int[] { initialMode }, partRev, partNdis);

        return(res);
    }

    private static MathNode rewriteNode(MathNode ln, int[] decoder, MathNode partRev, MathNode partNdis)
    {
        if (ln instanceof TextBox)
            return ln;
        if (ln instanceof SymbolBox)
        {
            // The first wrapper met decides the mode when it is still undecided (-1):
            if (decoder[0] == -1 && isWrapper(ln))
            {
                if (isBareWrapper(ln))
                    decoder[0] = 0;
                else
                    decoder[0] = 1;
            }
            if (isBareWrapper(ln) && decoder[0] == 0)
                return partNdis;
            if (isTaggedWrapper(ln) && decoder[0] == 1)
                return partRev;
            return ln;
        }
        MathNode p = ln.getParent();
        MathNode newChildren = null;
        boolean isChanged = false;
        while (p != null)
        {
            MathNode q = (MathNode) Cons.car(p);
            MathNode newQ = rewriteNode(q, decoder, partRev, partNdis);
            if (newQ != q)
                isChanged = true;
            // Children are collected in reverse and put back in order below. Unchanged subtrees
            // are returned as the same object.
            newChildren = Cons.cons(newQ, newChildren);
            p = Cons.cdr(p);
        }

        if (!isChanged)
            return ln;
        newChildren = Cons.reverse(newChildren);

        return replaceChildren(ln, newChildren);
    }

    protected static MathNode buildLayouts(EditorBlock text, StringBuffer source, int[] pos,
                                           boolean leftReduce, String indent, boolean attach, MathNode targetTail, char isBackground)
            throws MetaException
    {
        MathNode cells = FormulaParser.parseExpression(text, source, pos,
                leftReduce, indent, attach, targetTail);

        MathNode l = Cons.car(cells);
        boolean controle = isAtomic(l);

        if (!controle)
        {
            MathNode coupleNormal = null;
            MathNode cellule = Cons.second(cells);
            // '1' builds only the reversed form and '0' only the normal form. Any other value
            // builds both, with the reversed form at the head of the list.
            if (isBackground != '1')//Normal form
            {
                coupleNormal = Cons.cons(FormulaParser.normalizeForm(l, cellule, '0'), coupleNormal);
            }

            if (isBackground != '0')//Reversed form
            {
                coupleNormal = Cons.cons(FormulaParser.normalizeForm(l, cellule, '1'), coupleNormal);
            }

            return coupleNormal;
        }

        else
        {
            // An atomic result is returned as the parse cells in a one-element list, without
            // normalization.
            MathNode reverse = cells;
            return new Cons (reverse);
        }
    }

}
