/*
 * Finds where a pattern occurs inside an expression tree and collects each hit as a Cell of a path
 * and a binding. The path lists child indices from the root and may end in a labelM-headed list of
 * indices for a run of siblings or characters. matchAll normalizes the pattern with matchPattern,
 * clears result and calls matchRecursive. At paragraphs, matchRecursive hands off to
 * matchSubstring or matchSequence, unifies other math nodes through Unifier, then descends into
 * the children. Every hit passes through recordMatch, which filters it with ExprOps before adding
 * it. Because result is one static field, calls to matchAll must not overlap.
 */
package app.layout;

import static app.layout.LabelKeys.*;

import app.text.StringUtils;

public class PatternMatcher {

    /**
     * Matches newest first; cleared at the start of each matchAll.
     */
    private static MathNode result;

    /**
     * Returns null when matchPattern rejects the pattern. A pattern headed by labelVarUnification
     * adds the "F" flag. That flag turns off shifted matching and direct unification under a
     * MathUtils parent other than a matrix line.
     */
    public static MathNode matchAll(MathNode pattern, MathNode expr, MathNode disequalities, MathNode variables, String search) {
        MathNode parsedPattern = matchPattern(pattern, search);
        if (parsedPattern == null) return null;
        if (parsedPattern.getLeft() == labelVarUnification) search += "F";
        result = null;
        // In matchRecursive's parameter order, expr fills both the expr and disequalities slots,
        // disequalities fills the variables slot, and variables fills the target slot, at depth 0
        // with no prefix or parent.
        matchRecursive(parsedPattern, expr, expr, disequalities, 0, variables, null, search, null);
        return Cell.reverse(result);
    }

    /**
     * A blank pattern is returned as is. For a paragraph, blanks are dropped and words are
     * normalized with the search flags, with empty results dropped. Other elements are kept in
     * order. For example, [word "x", blank, formula] becomes (text "x", formula).
     */
    public static MathNode matchPattern(MathNode pattern, String search) {
        if ((pattern instanceof LayoutBlock) && (pattern.getLeft() != labelParagraph)) return null;
        if (pattern.getLeft() == labelBlank) return pattern;
        MathNode items;
        if (pattern.getLeft() == labelParagraph) {
            items = Cell.copy(pattern.getParent());
        } else {
            items = new Cell(pattern);
        }
        MathNode collected = null;
        boolean activeSpace = search.indexOf("A") >= 0;

        while (items != null) {
            MathNode element = Cell.car(items);
            if (element.getLeft() != labelBlank) {
                if (element.getLeft() != labelWord) {
                    collected = Cell.cons(element, collected);
                } else {
                    String word = StringUtils.normalize(MathNode.toTextOrEmpty(element, '0', false), search, activeSpace);
                    if (!word.equals("")) {
                        collected = Cell.cons(TextBox.stringOf(word, ""), collected);
                    }
                }
            }
            items = Cell.cdr(items);
        }
        // A lone surviving element is returned bare, not as a one-item list.
        if (Cell.length(collected) == 1) return Cell.car(collected);
        return Cell.reverse(collected);
    }


    /**
     * When the target is labelNothing, the search resumes from stored positions. The element at
     * this depth is the starting child: labelBehind abandons this level, a CachedNumber gives the
     * index, and anything else gives 0. Otherwise startIndex stays -1 and every child is tried.
     */
    private static void matchRecursive(MathNode pattern, MathNode expr, MathNode disequalities, MathNode variables, int depth, MathNode target, MathNode prefix, String search, MathNode exprParent) {

        // with no target, the search stops as soon as a second match is recorded
        boolean stopAfterTwo = (target == labelNothing);
        boolean fuFlag = (search.indexOf("F") >= 0);
        int startIndex = -1;
        if (stopAfterTwo) {
            MathNode startNode = Cell.nth(variables, depth);
            if (startNode == labelBehind) return;
            if (startNode instanceof CachedNumber) startIndex = CachedNumber.sizeOf(startNode);
            else startIndex = 0;
        }
        if (expr.getLeft() == labelParagraph) {
            if (pattern instanceof TextBox) {
                matchSubstring(pattern, expr, disequalities, target, startIndex, variables, depth, prefix, search);
            } else if (pattern instanceof Cell) {
                matchSequence(pattern, expr, disequalities, target, startIndex, variables, prefix, search);
            }
        } else {
            if (!fuFlag || exprParent == null || !(exprParent instanceof MathUtils) || (exprParent.getLeft() == labelMatrixLi)) {
                if ((pattern instanceof MathUtils) && (expr instanceof MathUtils)) {
                    MathNode u = Unifier.unifyIfCompatible(expr, pattern, false);
                    if (u != labelNothing && recordMatch(disequalities, expr, target, variables, Cell.copy(prefix), u)) return;
                }
            }
        }

        if (stopAfterTwo && (Cell.length(result) > 1)) return;
        // SymbolBox nodes are leaves, so there is nothing to descend into.
        if (expr instanceof SymbolBox) return;


        MathNode children = expr.getParent();
        int pos = 0;
        // Applies to an associative or comparison node with the pattern's head and more children
        // than the pattern. The pattern is then tried against each window of consecutive children.
        // For a+b+c+d and a two-child pattern at pos 1, the window index list is (M 1 2).
        boolean shift = ((!fuFlag) && (expr instanceof MathUtils) && (pattern.getLeft() == expr.getLeft()) && (MathNode.getAttributeNode(expr.getLeft(), (Object) labelAssociative) != null || expr.getLeft() == labelCompare) && (FormulaParser.getChildCount(expr) > FormulaParser.getChildCount(pattern)));
        // The placeholder last index is overwritten with each child's position, so one list serves
        // every child.
        MathNode currentPrefix = Cell.append2(prefix, CachedNumber.zeroNode);

        while (children != null) {
            MathNode child = Cell.car(children);
            currentPrefix = Cell.replaceLast(currentPrefix, CachedNumber.intern(pos));

            if (pos >= startIndex && ((child instanceof LayoutBlock) || (child instanceof MathUtils)) && (child.getLeft() != labelHide)) {
                // Past the resume child, the stored positions no longer apply, so later siblings
                // are searched from the start.
                if (pos > startIndex) variables = null;

                if (shift) {
                    MathNode shifted = Unifier.unifyShifted(expr, pattern, pos, false);
                    if (shifted != labelNothing) {
                        MathNode indexSet = Cell.cons(labelM, Cell.range(pos, pos + FormulaParser.getChildCount(pattern) - 1));
                        if (recordMatch(disequalities, expr, target, variables, Cell.append2(Cell.allButLast(currentPrefix), indexSet), shifted)) return;
                    }
                }
                matchRecursive(pattern, child, disequalities, variables, depth + 1, target, currentPrefix, search, expr);
                if (stopAfterTwo && (Cell.length(result) > 1)) return;
            }

            children = Cell.cdr(children);
            pos++;
        }
        // Removes the per-child slot once the children are done.
        Cell.dropLast(currentPrefix);
    }

    /**
     * Called with the text pattern first and the paragraph second. It scans each text child whose
     * head equals the pattern's head, trying every start offset. "P" makes the match exact, and
     * "M" allows only the first non-punctuation offset and requires the rest of the text to be
     * punctuation. A hit shorter than the child's count ends its path with one character index, or
     * with (M b..end) for a longer span. For example, a hit over offsets 1 to 2 appends (M 1 2).
     */
    private static void matchSubstring(MathNode expr, MathNode pattern, MathNode disequalities, MathNode target, int startIndex, MathNode variables, int depth, MathNode prefix, String search) {
        boolean stopAfterTwo = target == labelNothing;
        String exprStr = MathNode.toTextOrEmpty(expr, '0', false);
        int exprLen = exprStr.length();

        int pos = 0;
        int startChar = 0;

        if (stopAfterTwo) {
            MathNode startNode = Cell.nth(variables, depth + 1);
            if (startNode == labelBehind) startIndex++;
            if (startNode instanceof CachedNumber) {
                startChar = CachedNumber.sizeOf(startNode);
                if (Cell.nth(variables, depth + 1) == labelBehind) startChar++;
            }
        }

        boolean activeSpace = search.indexOf("A") >= 0;
        boolean exact = search.indexOf("P") >= 0;
        boolean skipToNumber = search.indexOf("M") >= 0;
        // Appended after exact is read, so it affects only the normalize call on text children.
        search += "P";
        MathNode children = pattern.getParent();

        while (children != null) {
            MathNode child = Cell.car(children);
            if ((pos >= startIndex) && !(child instanceof MathUtils)) {
                if (child instanceof TextBox) {
                    if (child.getLeft() == expr.getLeft()) {
                        // The resume offset applies only to the first child searched; later
                        // children start at offset 0.
                        if (pos > startIndex) startChar = 0;
                        String patternStr = StringUtils.normalize(MathNode.toTextOrEmpty(child, '0', false), search, true);
                        int start = startChar;
                        // The last offset where the pattern still fits. When the pattern is longer
                        // than the child, this is negative and no offset is tried.
                        int max = patternStr.length() - exprLen;

                        // skip leading punctuation unless matching exactly
                        while ((start <= max) && !exact && (",;:!?.'\"-_".indexOf(patternStr.charAt(start)) >= 0)) start++;
                        if (skipToNumber && (start <= max)) max = start;
                        int b = start;
                        while (b <= max) {
                            if (exact || (",;:!?.'\"-_".indexOf(patternStr.charAt(b)) < 0)) {
                                int matchEnd = StringUtils.matchAt(exprStr, patternStr, b, activeSpace, exact);
                                if ((matchEnd >= 0) && (!skipToNumber || StringUtils.restIsPunctuation(patternStr, matchEnd, exact))) {
                                    MathNode path = Cell.copy(prefix);
                                    path = Cell.append2(path, CachedNumber.intern(pos));
                                    if (matchEnd - b + 1 < FormulaParser.getChildCount(child)) {
                                        if (matchEnd - b + 1 == 1) {
                                            path = Cell.append2(path, CachedNumber.intern(b));
                                        } else {
                                            MathNode indexList = new Cell(labelM);
                                            int i;
                                            for (i = b; i <= matchEnd; i++) indexList = Cell.append2(indexList, CachedNumber.intern(i));
                                            path = Cell.append2(path, indexList);
                                        }
                                    }
                                    if (recordMatch(disequalities, pattern, target, variables, path, null)) return;
                                }
                            }
                            b++;
                        }
                    }
                }
            }
            children = Cell.cdr(children);
            pos++;
        }
    }

    /**
     * The fourth argument receives the callers' variables. When it is neither labelNothing nor
     * null, the path must satisfy ExprOps.implies with the disequalities. With a real target, a
     * path ordered differently from the target returns true and stops the caller. A hit is added
     * only when result is empty or the newest recorded path implies it. The return is true once
     * two hits exist in stop-after-two mode.
     */
    private static boolean recordMatch(MathNode disequalities, MathNode pattern, MathNode target, MathNode expr, MathNode prefix, MathNode binding) {
        boolean stopAfterTwo = target == labelNothing;
        if ((expr != labelNothing) && (expr != null) && !ExprOps.implies(disequalities, expr, prefix)) return false;
        if (!stopAfterTwo && !ExprOps.isSameOrdering(target, prefix)) return true;
        MathNode lastMatch = Cell.headOfHead(result);
        if ((lastMatch == null) || (ExprOps.implies(disequalities, lastMatch, prefix))) {
            result = Cell.cons(new Cell(prefix, binding), result);
        }
        return stopAfterTwo && (Cell.length(result) > 1);
    }

    /**
     * Called with the pattern list first and the paragraph second. cell therefore walks the
     * paragraph's children, while remaining walks the pattern items. Words must be equal in length
     * and text, other math items are unified with the binding built so far, and blanks or empty
     * words are skipped. For pattern (w1 w2) in paragraph [w0 w1 w2], w0 is passed over, w1 and w2
     * match, and the path ends in (M 1 2).
     */
    private static void matchSequence(MathNode expr, MathNode pattern, MathNode disequalities, MathNode target, int startIndex, MathNode variables, MathNode prefix, String search) {

        boolean activeSpace = search.indexOf("A") >= 0;
        int exprPos = 0;
        int start = -1;
        boolean firstMatch = true;
        MathNode cell = pattern.getParent();
        MathNode cells = cell;
        MathNode remaining = expr;
        MathNode binding = null;
        StringBuffer sb = new StringBuffer();

        // Stops when fewer paragraph items remain than pattern items still needed.
        while ((cell != null) && (Cell.length(cell) >= Cell.length(remaining))) {
            MathNode exprItem = Cell.car(remaining);
            String exprStr = MathNode.toTextOrEmpty(exprItem, '0', false);
            MathNode patternItem = Cell.car(cell);
            String patternStr = StringUtils.normalize(MathNode.toTextOrEmpty(patternItem, '0', false), search, activeSpace);
            boolean match = false;
            // Before the first item matches, a mismatch just moves on; after a partial match, it
            // forces a restart.
            boolean advance = firstMatch;

            if (exprPos < startIndex) {
                advance = true;
            } else if ((patternItem.getLeft() == labelBlank) || (patternStr.equals(""))) {
                advance = true;
            } else if ((patternItem.getLeft() == labelWord) && (exprItem.getLeft() == labelWord)) {
                if (exprStr.length() == patternStr.length()) {
                    sb.setLength(0);
                    sb.append(patternStr);
                    match = StringUtils.startsWithAt(exprStr, sb, 0);
                }
            } else if ((patternItem instanceof MathUtils) && (exprItem instanceof MathUtils)) {
                MathNode u = Unifier.unifyWithContext(binding, patternItem, exprItem, false);
                match = u != labelNothing;
                if (match) binding = u;
            }

            if (match) {
                if (firstMatch) start = exprPos;
                firstMatch = false;
                advance = true;
                remaining = Cell.cdr(remaining);
                if (remaining == null) {
                    MathNode path = Cell.copy(prefix);
                    MathNode indexSet = new Cell(labelM);
                    for (int i = start; i <= exprPos; i++) indexSet = Cell.append2(indexSet, CachedNumber.intern(i));
                    path = Cell.append2(path, indexSet);
                    if (recordMatch(disequalities, pattern, target, variables, path, binding)) return;
                    // After a full match, a restart also runs so that overlapping later
                    // occurrences are found.
                    advance = false;
                }
            }

            if (advance) {
                cell = Cell.cdr(cell);
                exprPos++;
            } else {
                // restart the sequence one position after the previous start
                start++;
                exprPos = start;
                firstMatch = true;
                cell = Cell.nthCell(cells, start);
                remaining = expr;
                binding = null;
            }
        }
    }
}
