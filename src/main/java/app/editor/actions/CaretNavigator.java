/*
 * Moves the caret one step left or right through a tree of layout nodes, where the caret is a path
 * list: each leading entry is a child index, and the last entries hold slot atoms and labels such
 * as labelBefore, labelBehind or labelInside. Both moves first recurse along the path into the
 * deepest child, and handle the current level only when that child returns 0, so a step that
 * cannot happen inside a node goes up to its parent. At each level the node's head atom picks how
 * the path tail is rewritten in place on curs. Some branches then call updateCaret, which hands
 * the editor state to CursorMovement.placeCursor with a top or bottom hint and returns its result
 * instead of 1.
 */
package app.editor.actions;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.DigitBox;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.SymbolBox;

/**
 * Deplacement du curseur (fleches gauche/droite) dans l'arbre de
 * mise en page.
 */
public class CaretNavigator
{
    /**
     * Replace le curseur du document selon le deplacement demande, via
     * {@link CursorMovement#placeCursor}.
     *
     * @param doc editeur dont le curseur est deplace.
     * @param newCurs direction du deplacement.
     * @return le resultat de {@link CursorMovement#placeCursor}.
     */
    static int updateCaret(EditorBlock doc, MathNode newCurs)
    {
        // The horizontal offset is passed negated, while the editor's current tree, caret field,
        // line height and hit threshold go through unchanged; placeCursor's int result becomes the
        // caller's return value.
        return CursorMovement.placeCursor(
            doc.current, doc.cursorF, doc.lineHeight, doc.hitThreshold,
            newCurs, -doc.offsetX);
    }

     /**
     * Deplace le curseur vers la gauche dans l'arbre de mise en page.
     *
     * @param tree racine courante de l'arbre de mise en page.
     * @param curs position actuelle du curseur dans cet arbre.
     * @param doc editeur courant.
     *
     * @return -1 sortie impossible, 1 (ou le resultat de {@link #updateCaret})
     * si le curseur bouge, 0 si rien ne se passe.
     */
    public static int moveLeft(
            MathNode tree,
            MathNode curs,
            EditorBlock doc)
    {
        // With no caret, or labelNothing, there is no position to move, so 0 is returned without
        // touching anything.
        if (curs == LabelKeys.labelNothing || curs == null)
        {
            return 0;
        }
        // A path with more than one element first tries to move inside the child it names. Any
        // nonzero result stops here, so a -1 (exit impossible) from the child is returned as is.
        if (Cell.length(curs) > 1)
        {
            // The head of the path selects the child, and the rest of the path is the caret
            // relative to that child.
            MathNode t = FormulaParser.getArgAt(tree, Cell.carInt(curs));
            int moved = moveLeft(t, Cell.cdr(curs), doc);
            if (moved != 0)
            {
                // le deplacement a eu lieu dans un sous-arbre
                return moved;
            }
        }
        MathNode firstAtom = Cell.car(curs);
        // indexPresent holds for any number atom other than sentinelE; only the brace, paragraph
        // and plain-block branches read it, each stepping to the index before it.
        boolean indexPresent = (firstAtom instanceof CachedNumber) && (firstAtom != CachedNumber.sentinelE);
        MathNode cursCopy = Cell.copy(curs);

        // la position est ajustee sur curs, mais lue sur la copie faite avant
        CursorMovement.adjustPosition(tree, curs);
        // atom and lastSymbol are the first two path entries as they were before adjustPosition;
        // every test below reads them, while every rewrite goes to curs.
        MathNode atom = Cell.car(cursCopy);
        MathNode lastSymbol = Cell.second(cursCopy);
        // détermination de la position du curseur
        int opCount = FormulaParser.getOperandCount(tree);
        MathNode headAtom = tree.getLeft();
        MathNode firstArgument = FormulaParser.getOptionalArg(tree);
        MathNode secondArgument = FormulaParser.getSecondOptionalArg(tree);

        // A second argument whose head is labelNullaryPrime counts as absent, so no branch here
        // moves the caret into it.
        boolean valideSecondArgument = (secondArgument != null) && (secondArgument.getLeft()!=LabelKeys.labelNullaryPrime);
        boolean valideFirstArgument = (firstArgument != null);
        // A leaf has no inner slots: nothing changes and 0 falls through, so the enclosing level
        // handles the step.
        if ((tree instanceof SymbolBox) || (tree instanceof DigitBox))
        {
            // caret dans une feuille
        }
        else if (headAtom == LabelKeys.labelIndex || headAtom == LabelKeys.labelPower ||
                 headAtom == LabelKeys.labelIndexExponent)
        {
            if(headAtom == LabelKeys.labelPower || (headAtom == LabelKeys.labelIndexExponent && valideSecondArgument))
            {
                MathNode puissance;
                // The target slot is sentinelF under a plain power but sentinelG under an
                // index-exponent, where sentinelF is the slot the index block below tests.
                if (headAtom == LabelKeys.labelPower )
                {
                    puissance = CachedNumber.sentinelF;
                }
                else
                {
                    puissance = CachedNumber.sentinelG;
                }
                // Trace: under a power, with the caret behind the base (sentinelE, labelBehind),
                // the tail becomes sentinelF, labelBefore; behind the whole node (first entry
                // labelBehind) it becomes sentinelF, labelBehind.
                if (atom == CachedNumber.sentinelE && lastSymbol == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs,puissance,LabelKeys.labelBefore);
                    return 1;
                }
                else if (atom == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs,puissance,LabelKeys.labelBehind);
                    return 1;
                }
            }
            // Both blocks can run for an index-exponent, but each returns as soon as it moves, so
            // at most one rewrite happens.
            if (headAtom == LabelKeys.labelIndex || (headAtom == LabelKeys.labelIndexExponent && valideFirstArgument))
            {
                if (atom == CachedNumber.sentinelF)
                {
                    // From before slot sentinelF the caret goes behind sentinelE; from any other
                    // side of that slot the path is only ended with labelBehind.
                    if (lastSymbol == LabelKeys.labelBefore)
                    {
                        Cell.terminateWithTail(curs,CachedNumber.sentinelE,LabelKeys.labelBehind);
                    }
                    else
                    {
                        Cell.terminateWith(curs,LabelKeys.labelBehind);
                    }
                    return 1;
                 }
            }
        }
        else if (opCount == 1)
        {
            // Moving left: from before the node into sentinelG, from sentinelF into sentinelE
            // (before it when the old side was behind or inside), and from sentinelE into
            // sentinelG with labelBehind.
            if (valideSecondArgument && opCount == 1 && atom == LabelKeys.labelBefore)
            {
                Cell.terminateWithTail(curs, CachedNumber.sentinelG, LabelKeys.labelBefore);
                return 1;
            }
            else if (valideFirstArgument && atom == CachedNumber.sentinelF)
            {
                if (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBefore);
                }
                else
                {
                    Cell.terminateWith(curs, LabelKeys.labelBefore);
                }
                return 1;
            }
            else if (valideSecondArgument && atom == CachedNumber.sentinelE)
            {
                Cell.terminateWithTail(curs, CachedNumber.sentinelG, LabelKeys.labelBehind);
                return 1;
            }
        }
        else
        {
            // les autres cas ou il y a d'autres arguments
            if (headAtom == LabelKeys.labelDivide)
            {
                // Here the tests use firstAtom; labelBefore and labelBehind keep their side but
                // move into sentinelE, and from sentinelF the path is cut to sentinelE and
                // placeCursor picks the spot with the labelBottom hint.
                if (firstAtom == LabelKeys.labelBefore)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBefore);
                    return 1;
                }
                else if (firstAtom == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBehind);
                    return 1;
                }
                else if (firstAtom == CachedNumber.sentinelF)
                {
                    Cell.terminateWith(curs, CachedNumber.sentinelE);
                    return updateCaret(doc, LabelKeys.labelBottom);
                }
            }
            else if (opCount == 2 && MathNode.getAttributeNode(headAtom,LabelKeys.labelNoExponent) == null)
            {
                if (valideSecondArgument && ((atom == CachedNumber.sentinelE &&
                                                (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside))
                    || (atom == CachedNumber.sentinelF &&
                        (lastSymbol == LabelKeys.labelBefore || lastSymbol == LabelKeys.labelInside))))
                {
                    // Example: atom sentinelE with labelBehind gives sentinelH, labelBefore; atom
                    // sentinelF with labelInside gives sentinelH, labelBehind.
                    Cell.terminateWithTail(curs, CachedNumber.sentinelH, atom == CachedNumber.sentinelE ? LabelKeys.labelBefore : LabelKeys.labelBehind);
                    return 1;
                }
                else if (valideFirstArgument && atom == CachedNumber.sentinelG)
                {
                    // From sentinelG the caret lands before sentinelF when it was behind or
                    // inside, otherwise behind sentinelE.
                    if (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside)
                    {
                        Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBefore);
                    }
                    else
                    {
                        Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBehind);
                    }
                    return 1;
                }
            }
            else if (headAtom == LabelKeys.labelAndBrace)
            {
                if (indexPresent)
                {
                    // Steps to the previous index: with firstAtom 3 the path ends with index 2,
                    // then placeCursor places the caret using labelBottom.
                    Cell.terminateWith(curs, CachedNumber.intern(CachedNumber.sizeOf(firstAtom) - 1));
                    return updateCaret(doc, LabelKeys.labelBottom);
                }
            }
            else if (FormulaParser.isCompoundOperator(headAtom))
            {
                // The compound branch needs a second path entry; without one nothing moves.
                MathNode rest = Cell.second(curs);
                if( rest == null)
                {
                    return 0;
                }
                // The search starts at the current index with direction -1; a result of -1 means
                // no suitable index was found.
                int nextIndex = CursorMovement.nextNonSpacerIndex(tree, CachedNumber.sizeOf(firstAtom), -1);
                if (nextIndex == -1)
                {
                    // A head carrying labelNoExit reports the exit as impossible with -1;
                    // otherwise 0 hands the step to the parent level.
                    return MathNode.getAttributeNode(headAtom,LabelKeys.labelNoExit) != null ? -1 : 0;
                }
                // Only the index is replaced; rest keeps the remaining path below it.
                Cell.terminateWithTail(curs, CachedNumber.intern(nextIndex), rest);
                return updateCaret(doc, LabelKeys.labelTop);
            }
            else if (headAtom == LabelKeys.labelParagraph)
            {
                if (indexPresent)
                {
                    // The index is kept and labelExcept is put after it; placeCursor then resolves
                    // the position with the labelBottom hint.
                    Cell.terminateWithTail(curs,firstAtom,LabelKeys.labelExcept);
                    return updateCaret(doc, LabelKeys.labelBottom);
                }
            }
            else if (tree instanceof LayoutBlock && indexPresent)
            {
                // Any other layout block steps its index down by one, the same way as the brace
                // case.
                Cell.terminateWith(curs, CachedNumber.intern(CachedNumber.sizeOf(firstAtom) - 1));
                return updateCaret(doc, LabelKeys.labelBottom);
            }
        }
        // 0 means this level could not move the caret; in the recursion the parent level then
        // tries its own step.
        return 0;
    }

    /**
     * Deplace le curseur vers la droite dans l'arbre de mise en page.
     *
     * @param tree racine courante de l'arbre de mise en page.
     * @param curs position actuelle du curseur dans cet arbre.
     * @param doc editeur courant (passe a {@link #updateCaret}).
     * @return -1 sortie impossible, 1 (ou le resultat de {@link #updateCaret})
     * si le curseur bouge, 0 si rien ne se passe.
     */
    public static int moveRight(
            MathNode tree,
            MathNode curs,
            EditorBlock doc)
    {
        if (curs == LabelKeys.labelNothing || curs == null)
        {
            return 0;
        }
        if (Cell.length(curs) > 1)
        {
            // As in moveLeft, the head entry picks the child and the rest of the path is passed
            // down.
            MathNode t = FormulaParser.getArgAt(tree, Cell.carInt(curs));
            int moved = moveRight(t, Cell.cdr(curs), doc);
            // As in moveLeft, any nonzero child result, including -1, is returned as is.
            if (moved != 0)
            {
                // le deplacement a ete traite dans un sous-arbre
                return moved;
            }
        }
        MathNode headAtom = tree.getLeft();
        MathNode firstAtom = Cell.car(curs);
        // Unlike moveLeft, sentinelE is not excluded here, and the index is bounded: with 5
        // children, index 3 may step to 4 (3 < 4) but index 4 cannot.
        boolean indexPresent = (firstAtom instanceof CachedNumber) &&
                CachedNumber.sizeOf(firstAtom) < FormulaParser.getChildCount(tree) - 1;
        MathNode cursCopy = Cell.copy(curs);

        // la position est ajustee sur curs, mais lue sur la copie faite avant
        CursorMovement.adjustPosition(tree, curs);
        MathNode atom = Cell.car(cursCopy);
        MathNode lastSymbol = Cell.second(cursCopy);

        // détermination de la position du curseur
        int opCount = FormulaParser.getOperandCount(tree);
        MathNode firstArgument = FormulaParser.getOptionalArg(tree);
        MathNode secondArgument = FormulaParser.getSecondOptionalArg(tree);
        boolean valideSecondArgument = (secondArgument != null) && (secondArgument.getLeft()!=LabelKeys.labelNullaryPrime);
        boolean valideFirstArgument = (firstArgument != null);
        // As in moveLeft, leaves fall through to 0 so the parent handles the step.
        if ((tree instanceof SymbolBox) || (tree instanceof DigitBox))
        {
            // caret dans une feuille
        }
        else if (headAtom == LabelKeys.labelIndex || headAtom == LabelKeys.labelPower ||
                 headAtom == LabelKeys.labelIndexExponent)
        {
            if(headAtom == LabelKeys.labelPower || (headAtom == LabelKeys.labelIndexExponent && valideSecondArgument))
            {
                MathNode puissance;
                if (headAtom == LabelKeys.labelPower )
                {
                    puissance = CachedNumber.sentinelF;
                }
                else
                {
                    puissance = CachedNumber.sentinelG;
                }
                // Trace: under a power, with atom sentinelF and labelBefore, the tail becomes
                // sentinelE, labelBehind; any other side in that slot just ends the path with
                // labelBehind.
                if (atom == puissance)
                {
                    if (lastSymbol == LabelKeys.labelBefore)
                    {
                        Cell.terminateWithTail(curs,CachedNumber.sentinelE,LabelKeys.labelBehind);
                    }
                    else
                    {
                        Cell.terminateWith(curs,LabelKeys.labelBehind);
                    }
                    return 1;
                 }
            }
            if (headAtom == LabelKeys.labelIndex || (headAtom == LabelKeys.labelIndexExponent && valideFirstArgument))
            {
                // Behind sentinelE the caret goes before sentinelF; behind the whole node it goes
                // behind sentinelF.
                if (atom == CachedNumber.sentinelE && lastSymbol == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBefore);
                    return 1;
                 }
                else if (atom == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs,CachedNumber.sentinelF,LabelKeys.labelBehind);
                    return 1;
                }
            }
        }
        else if (opCount == 1)
        {
            // Mirror of moveLeft: from before the node or from sentinelE into sentinelF, and from
            // sentinelG into sentinelE, or to labelBefore.
            if (valideFirstArgument && atom == LabelKeys.labelBefore)
            {
                Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBefore);
                return 1;
            }
            else if (valideFirstArgument && atom == CachedNumber.sentinelE)
            {
                Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBehind);
                return 1;
            }
            else if (valideSecondArgument && atom ==CachedNumber.sentinelG)
            {
                if (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBefore);
                }
                else
                {
                    Cell.terminateWith(curs, LabelKeys.labelBefore);
                }
                return 1;
            }
        }
        else
        {
            // les autres cas ou il y a d'autres arguments
            if (headAtom == LabelKeys.labelDivide)
            {
                // labelBefore and labelBehind keep their side but move into sentinelF; from
                // sentinelE the path is cut to sentinelF and placed with the labelTop hint.
                if (firstAtom == LabelKeys.labelBefore)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBefore);
                    return 1;
                }
                else if (firstAtom == LabelKeys.labelBehind)
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBehind);
                    return 1;
                }
                else if (firstAtom == CachedNumber.sentinelE)
                {
                    Cell.terminateWith(curs, CachedNumber.sentinelF);
                    return updateCaret(doc, LabelKeys.labelTop);
                }
            }
            else if (opCount == 2 && (MathNode.getAttributeNode(headAtom,LabelKeys.labelNoExponent) == null))
            {
                // Example: atom sentinelE with labelInside gives sentinelG, labelBefore; atom
                // sentinelF with labelBefore gives sentinelG, labelBehind.
                if (valideFirstArgument && ( (atom == CachedNumber.sentinelE && (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside))
                    || (atom == CachedNumber.sentinelF && (lastSymbol == LabelKeys.labelBefore || lastSymbol == LabelKeys.labelInside))))
                {
                    Cell.terminateWithTail(curs, CachedNumber.sentinelG, atom == CachedNumber.sentinelE ? LabelKeys.labelBefore : LabelKeys.labelBehind);
                    return 1;
                }
                else if (valideSecondArgument && atom == CachedNumber.sentinelH)
                {
                    // From sentinelH the caret lands before sentinelF when it was behind or
                    // inside, otherwise behind sentinelE.
                    if (lastSymbol == LabelKeys.labelBehind || lastSymbol == LabelKeys.labelInside)
                    {
                        Cell.terminateWithTail(curs, CachedNumber.sentinelF, LabelKeys.labelBefore);
                    }
                    else
                    {
                        Cell.terminateWithTail(curs, CachedNumber.sentinelE, LabelKeys.labelBehind);
                    }
                    return 1;
                }
            }
            else if (headAtom == LabelKeys.labelAndBrace)
            {
                if (indexPresent)
                {
                    // With firstAtom 2 the path ends with index 3; indexPresent has already
                    // stopped a step past the last allowed index.
                    Cell.terminateWith(curs, CachedNumber.intern(CachedNumber.sizeOf(firstAtom) + 1));
                    return updateCaret(doc, LabelKeys.labelTop);
                }
            }
            else if(FormulaParser.isCompoundOperator(headAtom))
            {
                MathNode rest = Cell.second(curs);
                if( rest == null)
                {
                    return 0;
                }
                // Same search as in moveLeft, but with direction +1.
                int nextIndex = CursorMovement.nextNonSpacerIndex(tree, CachedNumber.sizeOf(firstAtom), 1);
                if (nextIndex == -1)
                {
                    // labelNoExit gives -1, as in moveLeft; otherwise 0 lets the parent level try.
                    return MathNode.getAttributeNode(headAtom,LabelKeys.labelNoExit) != null ? -1 : 0;
                }
                Cell.terminateWithTail(curs, CachedNumber.intern(nextIndex), rest);
                return updateCaret(doc, LabelKeys.labelTop);
            }
            else if (headAtom == LabelKeys.labelParagraph)
            {
                if (indexPresent)
                {
                    // Same rewrite as moveLeft's paragraph case, but placed with the labelTop
                    // hint.
                    Cell.terminateWithTail(curs,firstAtom,LabelKeys.labelExcept);
                    return updateCaret(doc, LabelKeys.labelTop);
                }
            }
            else if (tree instanceof LayoutBlock && indexPresent)
            {
                // Any other layout block steps its index up by one under the same bound.
                Cell.terminateWith(curs, CachedNumber.intern(CachedNumber.sizeOf(firstAtom) + 1));
                return updateCaret(doc, LabelKeys.labelTop);
            }
        }
        // 0 hands the step to the enclosing level of the recursion.
        return 0;
    }

}
