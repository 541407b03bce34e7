/*
 * Moves the caret and selection of the EditorBlock in a CommandHandler for the commands gauche,
 * droite, haut, bas, home and end. The caret is the position list in ctx.fallback, and the
 * selection is ctx.selectedElement; either may be LabelKeys.labelNothing. handleNavigation saves
 * both, calls dispatchMove until the new caret or selection passes canAcceptInput, and restores
 * the saved copies if none does. dispatchMove picks moveHorizontal, moveVertical or
 * extendVertical. An extended selection keeps its fixed end in ctx.nextElement and its moving end
 * in ctx.prevElement between calls, and ctx.hitThreshold carries a value across vertical moves.
 */
package app.command;

import app.editor.actions.CaretNavigator;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;

/**
 * CursorMover — les déplacements de sélection et de curseur de
 * l'éditeur (gauche/droite, haut/bas, home/end).
 */
public final class CursorMover {

    // -----------------------------------------------------------------
    // Commandes directes
    // -----------------------------------------------------------------

    /** Retire le curseur et remplace la sélection par une sélection vide. */
    public static void selectAll(CommandHandler h) {
        EditorBlock ctx = h.context;
        ctx.fallback = LabelKeys.labelNothing;
        // The selection becomes a cell holding only the labelExpression head, the same head that
        // moveHorizontal and extendVertical put in front of a non-empty selection's position list.
        ctx.selectedElement = new Cell(LabelKeys.labelExpression);
        h.code = 'C';
    }

    // -----------------------------------------------------------------
    // Navigation horizontale, verticale et multi-cases
    // -----------------------------------------------------------------

    /**
     * Déplace le curseur selon la commande en réessayant (au plus 10 fois)
     * jusqu'à une position acceptée ; rétablit l'état précédent sinon.
     */
    public static boolean handleNavigation(CommandHandler h) {
        EditorBlock ctx = h.context;
        // With flagG, home and end jump straight to the first or last position of ctx.current and
        // return true at once. This skips moveByDirection, the retry loop and the canAcceptInput
        // check.
        if (h.flagG &&
                (h.command.equals("home") || h.command.equals("end"))) {
            if (h.command.equals("home")) {
                ctx.fallback = ExprOps.initialCursor(ctx, ctx.current);
            } else {
                ctx.fallback = ExprOps.lastOf(ctx.current);
            }
            ctx.selectedElement = LabelKeys.labelNothing;
            return true;
        } else {
            // Any other command first goes through moveByDirection on the context before the retry
            // loop below.
            ctx.moveByDirection(h.command);
        }
        // With neither a caret nor a selection there is nothing to move, and the method reports
        // false.
        if (ctx.fallback != LabelKeys.labelNothing || ctx.selectedElement != LabelKeys.labelNothing) {
            // Copies are kept because the move calls below can replace or alter the caret and
            // selection in place. They are put back if no accepted position is found.
            MathNode cursorM = Cell.copy(ctx.fallback);
            MathNode selected = Cell.copy(ctx.selectedElement);
            boolean foundPos = false;
            boolean done = false;
            int triesCursor = 0;
            // Each pass moves again from where the previous pass left ctx.fallback, so rejected
            // caret positions are skipped one after another. Only rejected caret positions count
            // toward the limit of 10. A rejected selection, or a pass that leaves neither caret
            // nor selection, ends the loop at once.
            while (!done && !foundPos && triesCursor < 10) {
                dispatchMove(h);
                if (ctx.selectedElement != LabelKeys.labelNothing) {
                    foundPos = ctx.canAcceptInput(ctx.current, ctx.selectedElement);
                    if (!foundPos) {
                        done = true;
                    }
                } else if (ctx.fallback != LabelKeys.labelNothing) {
                    if (!h.flagG || (!h.command.equals("home") && !h.command.equals("end"))) {
                        foundPos = ctx.canAcceptInput(ctx.current, ctx.fallback);
                        if (!foundPos) {
                            triesCursor = triesCursor + 1;
                        }
                    } else {
                        foundPos = true;
                    }
                } else {
                    done = true;
                }
            }
            if (foundPos) {
                // recordDirection receives the caret from before the command (cursorM) and the
                // accepted caret.
                ExprOps.recordDirection(ctx.current, cursorM, ctx.fallback);
                return true;
            } else {
                ctx.fallback = cursorM;
                ctx.selectedElement = selected;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every command other than haut and bas, including home and end, goes to moveHorizontal.
     * Vertical commands extend the selection when explainFlag is set and move the caret otherwise.
     */
    private static void dispatchMove(CommandHandler h) {
        if (!h.command.equals("haut") && !h.command.equals("bas")) {
            moveHorizontal(h);
        } else if (h.explainFlag) {
            extendVertical(h);
        } else {
            moveVertical(h);
        }
    }

    // -----------------------------------------------------------------
    // Sélection et déplacement verticaux
    // -----------------------------------------------------------------

    // Étend la sélection vers le haut ou vers le bas.
    public static void extendVertical(CommandHandler h) {
        EditorBlock ctx = h.context;
        // The move starts from the parent of the current selection, which is also what is kept if
        // the caret cannot move.
        MathNode selectedCopy = ctx.getParentOfSelected();

        // haut is carried out as a leftward step of CaretNavigator and bas as a rightward step.
        boolean moveLeft = h.command.equals("haut");

        // -10000 is the value moveVertical treats as unset, so the next plain vertical move
        // reloads hitThreshold from ctx.currentStyle.
        ctx.hitThreshold = -10000;

        // Bornes de la sélection : à partir du curseur, sinon de la sélection
        if (ctx.fallback != LabelKeys.labelNothing) {
            ctx.nextElement = Cell.copy(ctx.fallback);
            ctx.prevElement = ctx.fallback;
        } else if (ctx.nextElement == LabelKeys.labelNothing) {
            ctx.nextElement = ExprOps.shiftSide(ctx.current, selectedCopy, "gauche");
            ctx.prevElement = ExprOps.shiftSide(ctx.current, selectedCopy, "droite");
        }

        // The moving end is stepped on a copy, so a failed step leaves prevElement untouched.
        ctx.cursorF = Cell.copy(ctx.prevElement);

        CursorMovement.updateMove(ctx.current, ctx.cursorF, LabelKeys.labelBottom);
        int moved;
        if (moveLeft) {
            moved = CaretNavigator.moveLeft(ctx.current, ctx.cursorF, ctx);
        } else {
            moved = CaretNavigator.moveRight(ctx.current, ctx.cursorF, ctx);
        }

        MathNode newSelectedCopy;
        // CaretNavigator returns 1 when the caret moved; any other value keeps the old selection.
        if (moved == 1) {
            ctx.prevElement = ctx.cursorF;

            CursorMovement.adjustPosition(ctx.current, ctx.nextElement);
            CursorMovement.adjustPosition(ctx.current, ctx.prevElement);

            // The ends are compared after adjustPosition; when they meet, the selection collapses
            // into a caret at the moving end.
            if (CursorMovement.sameAfterSnap(ctx.current, ctx.prevElement, ctx.nextElement)) {
                // Les deux bornes coïncident : simple curseur
                newSelectedCopy = LabelKeys.labelNothing;
                ctx.fallback = ctx.prevElement;
            } else {
                CursorMovement.moveBetween(ctx.current, ctx.nextElement,
                        ctx.prevElement, LabelKeys.labelNothing);
                CursorMovement.updateMove(ctx.current, ctx.nextElement, LabelKeys.labelBottom);
                CursorMovement.updateMove(ctx.current, ctx.prevElement, LabelKeys.labelBottom);
                // If mergeNonNull finds no selection between the ends, mergeLoose is tried with
                // the moving end shortened by its last element.
                MathNode type = ExprOps.mergeNonNull(ctx.nextElement, ctx.prevElement, ctx.current);
                if (type == LabelKeys.labelNothing) {
                    MathNode trimmed = Cell.allButLast(ctx.prevElement);
                    type = ExprOps.mergeLoose(ctx.nextElement, trimmed, ctx.current);
                }
                newSelectedCopy = type;
                ctx.fallback = LabelKeys.labelNothing;
            }
        } else {
            // pas de déplacement : on garde l'ancienne sélection
            newSelectedCopy = selectedCopy;
        }
        CursorMovement.adjustPosition(ctx.current, ctx.fallback);
        // An empty result stays labelNothing; any other result gets the labelExpression head.
        if (newSelectedCopy != LabelKeys.labelNothing) {
            newSelectedCopy = Cell.cons(LabelKeys.labelExpression, newSelectedCopy);
        }
        ctx.selectedElement = newSelectedCopy;
        h.code = 'C';
    }

    // Déplace le curseur vers le haut ou vers le bas.
    public static void moveVertical(CommandHandler h) {
        EditorBlock ctx = h.context;
        MathNode selected = ctx.getParentOfSelected();
        boolean up = (h.command.equals("haut"));
        // With a selection, the caret lands on its left edge for haut or its right edge for bas,
        // and hitThreshold is reset to the unset value -10000.
        if (selected != LabelKeys.labelNothing) {
            ctx.hitThreshold = -10000;
            String target;
            if (up) {
                target = "gauche";
            } else {
                target = "droite";
            }
            ctx.fallback = ExprOps.shiftSide(ctx.current, selected, target);
        } else {
            // hitThreshold is read from ctx.currentStyle only when it is unset, so it is kept
            // across successive vertical moves until something resets it.
            if (ctx.hitThreshold == -10000) {
                ctx.hitThreshold = Cell.carInt(ctx.currentStyle);
            }
            // The step is made on a copy and committed only when CaretNavigator returns 1, so a
            // blocked move leaves the caret where it was.
            ctx.cursorF = Cell.copy(ctx.fallback);

            CursorMovement.updateMove(ctx.current, ctx.cursorF, LabelKeys.labelBottom);
            int res;
            if (up) {
                res = CaretNavigator.moveLeft(ctx.current, ctx.cursorF, ctx);
            } else {
                res = CaretNavigator.moveRight(ctx.current, ctx.cursorF, ctx);
            }
            if (res == 1) {
                ctx.fallback = ctx.cursorF;
            }
        }
        CursorMovement.adjustPosition(ctx.current, ctx.fallback);
        // A vertical move always ends with no selection.
        ctx.selectedElement = LabelKeys.labelNothing;
        h.code = 'C';
    }

    /**
     * True only when the last entry of node is a cell whose second element is labelSpan and whose
     * third equals MathNode.spanNode, and ExprOps.simplify of node within root has labelMinus on
     * its left. moveHorizontal then rewrites the selection into the labelSpan form.
     */
    private static boolean isBlockBoundary(MathNode node, MathNode root) {
        MathNode lastSelected = Cell.lastElement(node);
        if ((lastSelected instanceof Cell) &&
            Cell.second(lastSelected) == LabelKeys.labelSpan &&
            MathNode.areEqual(Cell.third(lastSelected),
                    MathNode.spanNode) &&
            ExprOps.simplify(node, root).getLeft() == LabelKeys.labelMinus) return true;

        return false;
    }

    // -----------------------------------------------------------------
    // Navigation Horizontale Multi-cellules
    // -----------------------------------------------------------------

    // Déplacements horizontaux et home/end ; avec explainFlag, la
    // sélection est étendue.
    public static void moveHorizontal(CommandHandler h) {
        EditorBlock ctx = h.context;
        // move is 1 for gauche and droite and 0 for home and end. stop becomes 1 once the
        // selection has been rewritten in a special form, which skips both the normal path and the
        // final wrapping.
        int move = (h.command.equals("droite") || h.command.equals("gauche")) ? 1 : 0;
        int stop = 0;
        MathNode currentM = ctx.current;
        MathNode cursorM = ctx.fallback;
        MathNode selected = ctx.selectedElement;
        if (ctx.selectedElement != LabelKeys.labelNothing) {
            // A selection with the labelSpan head is handled only when its list ends with
            // labelMinus. Any other span selection makes the command return with nothing changed,
            // h.code included.
            int insideSpanLabel = (Cell.car(selected) == LabelKeys.labelSpan) ? 1 : 0;
            selected = Cell.cdr(selected);
            if ((insideSpanLabel != 0) && (Cell.lastElement(selected) == LabelKeys.labelMinus)) {
                // droite with explainFlag undoes the span form built by a leftward extension. The
                // two trailing entries (CachedNumber.sentinelLast, labelMinus) are dropped, a
                // labelSpan entry is appended, and the result gets the labelExpression head.
                if (h.command.equals("droite") && h.explainFlag) {
                    MathNode spanLabel = Cell.listOf3(LabelKeys.labelM,
                            LabelKeys.labelSpan,
                            new Cell(MathNode.spanNode));
                    MathNode validSelected = Cell.dropLastN(selected, 2);
                    selected = Cell.cons(LabelKeys.labelExpression,
                            Cell.append2(validSelected, spanLabel));
                    cursorM = LabelKeys.labelNothing;
                    stop = 1;
                } else if (move != 0) {
                    cursorM = ExprOps.rightmostTail(currentM, selected);
                    selected = LabelKeys.labelNothing;
                    stop = 1;
                } else {
                    return;
                }
            } else if (insideSpanLabel != 0) {
                return;
            }
        }
        if (stop == 0) {
            if (h.explainFlag) {
                // The ends are set up as in extendVertical: a copy of the caret is the fixed
                // nextElement, and the caret itself is the moving prevElement.
                if (cursorM != LabelKeys.labelNothing) {
                    ctx.nextElement = Cell.copy(cursorM);
                    ctx.prevElement = cursorM;
                } else if (isBlockBoundary(selected, currentM) &&
                        h.command.equals("gauche") && h.explainFlag) {
                    MathNode selectedWithoutSpanLabel = Cell.allButLast(selected);
                    MathNode spanBody = Cell.appendPair(selectedWithoutSpanLabel, CachedNumber.sentinelLast, LabelKeys.labelMinus);
                    selected = Cell.cons(LabelKeys.labelSpan, spanBody);
                    ctx.hasSpan = true;
                    stop = 1;
                } else {
                    // Missing ends come from the selection's right edge (moving end) and left edge
                    // (fixed end); ends kept from an earlier extension are reused.
                    if (ctx.prevElement == LabelKeys.labelNothing) {
                        ctx.prevElement = ExprOps.shiftSide(currentM, selected, "droite");
                    }
                    if (ctx.nextElement == LabelKeys.labelNothing) {
                        ctx.nextElement = ExprOps.shiftSide(currentM, selected, "gauche");
                    }
                }
                // Tentatives de navigation avec compteur de sécurité (max 200)
                int done = stop;
                int attempts = 0;
                while (done == 0 && attempts < 200) {
                    attempts = attempts + 1;
                    // Only the moving end, prevElement, is stepped: by one position for gauche and
                    // droite, or to the line edge through moveCaretBy for home and end.
                    if (move != 0) {
                        CursorMovement.moveCursor(currentM, ctx.prevElement,
                                h.command);
                    } else {
                        moveCaretBy(currentM, ctx
                                .prevElement, h.command);
                    }
                    CursorMovement.updateMove(currentM, ctx.nextElement, LabelKeys.labelTop);
                    CursorMovement.updateMove(currentM, ctx.prevElement, LabelKeys.labelTop);
                    // Snapped copies are compared so that the ends themselves stay as stepped.
                    MathNode tStart = Cell.copy(ctx.nextElement);
                    MathNode tEnd = Cell.copy(ctx.prevElement);
                    CursorMovement.adjustPosition(currentM, tStart);
                    CursorMovement.adjustPosition(currentM, tEnd);
                    if (CursorMovement.sameAfterSnap(currentM, tStart, tEnd)) {
                        cursorM = ctx.prevElement;
                        selected = LabelKeys.labelNothing;
                        done = 1;
                    } else {
                        CursorMovement.moveBetween(currentM, ctx.nextElement,
                                ctx.prevElement, LabelKeys.labelNothing);
                        CursorMovement.updateMove(currentM, ctx.nextElement, LabelKeys.labelBottom);
                        CursorMovement.updateMove(currentM, ctx.prevElement, LabelKeys.labelBottom);
                        MathNode merged = ExprOps.mergeNonNull(ctx.nextElement, ctx.prevElement, currentM);
                        if (merged == LabelKeys.labelNothing) {
                            merged = ExprOps.mergeLoose(ctx.nextElement, Cell
                                    .allButLast(ctx.prevElement), currentM);
                        }
                        MathNode newSelected = MouseDispatch.unwrapSingle(currentM, merged);
                        // sélection inchangée lors d'un déplacement : on réessaie
                        if (Cell.areEqual(selected, newSelected) && (move != 0)) {
                            continue;
                        }
                        cursorM = LabelKeys.labelNothing;
                        selected = newSelected;
                        done = 1;
                    }
                }
            } else if (move != 0) {
                // Navigation normale gauche/droite
                if (selected != LabelKeys.labelNothing) {
                    // A selection collapses to a caret on the side named by the command. With
                    // flagG, a caret steps through moveToSibling, which can cross into a
                    // neighbouring cell; otherwise it moves one position.
                    cursorM = ExprOps.shiftSide(currentM, selected,
                            h.command);
                } else if (cursorM != LabelKeys.labelNothing) {
                    if (h.flagG) {
                        moveToSibling(currentM, cursorM, h.command);
                    } else {
                        CursorMovement.moveCursor(currentM, cursorM,
                                h.command);
                    }
                }
                selected = LabelKeys.labelNothing;
            } else {
                // home/end : on part du bord de la sélection s'il y en a une
                if (selected != LabelKeys.labelNothing) {
                    String v;
                    if (h.command.equals("home")) {
                        v = "gauche";
                    } else {
                        v = "droite";
                    }
                    // home and end with a selection start from its left or right edge, completed
                    // by appendInPlace, and then go to the line edge.
                    MathNode leftNext = ExprOps.shiftSide(currentM, selected, v);
                    ExprOps.appendInPlace(leftNext, currentM);
                    cursorM = leftNext;
                }
                moveCaretBy(currentM, cursorM, h.command);
                selected = LabelKeys.labelNothing;
            }
        }
        CursorMovement.adjustPosition(currentM, cursorM);
        ctx.fallback = cursorM;
        // A new selection is wrapped here. If there was none before and it meets isBlockBoundary,
        // it takes the labelSpan form and sets ctx.hasSpan; otherwise it gets the labelExpression
        // head.
        if (stop == 0 && selected != LabelKeys.labelNothing) {
            Cell.lastElement(selected);
            if ((ctx.selectedElement == LabelKeys.labelNothing) &&
                 isBlockBoundary(selected, currentM)) {
                MathNode selectedWithoutSpanLabel = Cell.allButLast(selected);
                MathNode spanBody = Cell.appendPair(selectedWithoutSpanLabel, CachedNumber.sentinelLast, LabelKeys.labelMinus);
                selected = Cell.cons(LabelKeys.labelSpan, spanBody);
                ctx.hasSpan = true;
            } else {
                selected = Cell.cons(LabelKeys.labelExpression, selected);
            }
        }
        ctx.selectedElement = selected;
        h.code = 'C';
    }

    // home/end : porte le curseur au bord de la ligne courante
    private static void moveCaretBy(MathNode currentM, MathNode start,
            String command) {
        ExprOps.setBound(start, currentM);
        CursorMovement.adjustPosition(currentM, start);
        // end is the path to the node holding start, and tStart is the rest of start below that
        // node. Its first two entries are saved to tell whether moveToEdge changed them.
        MathNode end = ExprOps.positionAfter(currentM, start);
        MathNode end_moveTop = ExprOps.simplify(end, currentM);
        // partie de la position propre au noeud trouvé (partagée avec start)
        MathNode tStart = Cell.nthCell(start, Cell.length(end));
        MathNode savedStart = Cell.car(tStart);
        MathNode savedType = Cell.second(tStart);
        moveToEdge(end_moveTop, tStart, command);
        // nextCell is the node found from end shortened by two entries; when there is none, the
        // first attempt is final.
        MathNode nextCell = ExprOps.positionAfter(currentM,
                Cell.takeFirst(end, Cell.length(end) - 2));
        if (nextCell == LabelKeys.labelNothing) {
            return;
        } else if (savedStart == Cell.car(tStart) &&
                    savedType == Cell.second(tStart)) {
            // si la position n'a pas changé, on essaie dans le noeud englobant
            moveToEdge(ExprOps.simplify(nextCell, currentM),
                    Cell.nthCell(start, Cell.length(nextCell)), command);
        }
    }

    // passe à la case voisine quand le curseur est à l'extrémité de la sienne
    private static void moveToSibling(MathNode e, MathNode start,
            String command) {
        // The caret first tries to step within the node holding it. Only at that node's edge does
        // it change the cell index stored in the caret path, staying in the same parent.
        CursorMovement.adjustPosition(e, start);
        MathNode n = ExprOps.positionAfter(e, start);
        if (n == LabelKeys.labelNothing) {
            return;
        } else if (moveWithinNode(ExprOps.simplify(n, e),
                            Cell.nthCell(start, Cell.length(n)), command)) {
            // déplacement fait à l'intérieur de la case
            return;
        }
        // index is the position of the current cell in its parent, chainRest(n, e); stepping past
        // the first or last cell does nothing.
        int index = CachedNumber.sizeOf(Cell.lastElement(n));
        MathNode tStart = Cell.nthCell(start, Cell.length(n) - 1);
        MathNode nextElement = ExprOps.chainRest(n, e);
        // Going left, the caret lands behind the last child of the previous cell: from cell 2 it
        // moves to cell 1, at cell 1's child count minus one. Going right, the next cell's index
        // is paired with CachedNumber.sentinelLast and labelBefore.
        if ((command.equals("gauche"))) {
            if (index == 0) {
                return;
            }
            index = index - 1;

            Cell.terminateWith(tStart, CachedNumber.intern(index));
            Cell.appendPair(tStart, CachedNumber.intern(FormulaParser.getChildCount(FormulaParser.getArgAt(nextElement, index)) - 1), LabelKeys.labelBehind);

        } else {
            if (index == FormulaParser.getChildCount(nextElement) - 1) {
                return;
            }
            index = index + 1;
            Cell.terminateWith(tStart, CachedNumber.intern(index));
            Cell.appendPair(tStart, CachedNumber.sentinelLast, LabelKeys.labelBefore);
        }
    }

    // porte la position au début (home) ou à la fin (end) de la ligne
    private static void moveToEdge(MathNode e, MathNode start, String command) {
        // For a paragraph, the index starts at the child named by the caret (0 for labelInside)
        // and walks over the first numbers of the subscript entries. Other layout blocks recurse
        // into an argument.
        boolean b1 = command.equals("home");
        MathNode q = e.getLeft();
        MathNode savedBegin = Cell.car(start);
        if (q == LabelKeys.labelParagraph) {
            int index;
            if (savedBegin == LabelKeys.labelInside) {
                index = 0;
            } else {
                index = CachedNumber.sizeOf(savedBegin);
            }
            int previous = index;
            MathNode savedSubscript = e.getSubscript();
            int oldLoc = Cell.carInt(Cell.nth(savedSubscript, index));
            boolean found = false;
            // Example for home: the numbers 5, 0, 10, 20 starting from index 3 pass index 2 and 1,
            // stop at index 0 because 5 > 0, and index goes back to 1. For end, the numbers 0, 10,
            // 20, 5 starting from index 0 stop at 2. With no such turn, the walk ends at 0 or at
            // the last index.
            if (b1) {
                // recule tant que les positions décroissent
                while (index > 0 && !found) {
                    previous = index;
                    index = index - 1;
                    int newLoc = Cell.carInt(Cell.nth(savedSubscript, index));
                    found = newLoc > oldLoc;
                    oldLoc = newLoc;
                }
            } else {
                // avance tant que les positions croissent
                int n = Cell.length(savedSubscript);
                while (index < n - 1 && !found) {
                    previous = index;
                    index = index + 1;
                    int newLoc = Cell.carInt(
                            Cell.nth(savedSubscript, index));
                    found = newLoc < oldLoc;
                    oldLoc = newLoc;
                }
            }
            if (found) {
                index = previous;
            }
            // home leaves the caret before the chosen child and end leaves it behind.
            if (b1) {
                Cell.terminateWithTail(start, CachedNumber.intern(index), LabelKeys.labelBefore);
            } else {
                Cell.terminateWithTail(start, CachedNumber.intern(index), LabelKeys.labelBehind);
            }
        } else if (e instanceof LayoutBlock) {
            moveToEdge(FormulaParser.findArgument(e, savedBegin),
                       Cell.cdr(start), command);
        }
    }

    // mettre à gauche / à droite (déplacement de curseur) ;
    // renvoie false si le curseur est déjà à l'extrémité
    private static boolean moveWithinNode(MathNode current, MathNode result, String command) {
        // result is a caret path whose first entry is a child index and whose second is a flag;
        // both are rewritten in place.
        ExprOps.setBound(result, current);
        int i = Cell.carInt(result);
        MathNode drap = Cell.second(result);
        MathNode f;
        // Left: from before or inside child i, the caret goes before child i-1; from behind, it
        // goes before child i itself. A separator child is skipped, so before child 3 with child 2
        // a separator gives before child 1.
        if (command.equals("gauche")) {
            int k;
            if ((drap == LabelKeys.labelBefore) || (drap == LabelKeys.labelInside)) {
                k = 1;
            } else {
                k = 0;
            }
            if (i == 0 && k == 1) {
                return false; //  extremite
            }
            if (k == 1) {
                i--;
            }
            // on saute un séparateur
            if (i > 0) {
                if (FormulaParser.getArgAt(current, i).getLeft() == LabelKeys.labelSeparator) {
                    i = i - 1;
                }
            }
            f = LabelKeys.labelBefore;

        } else {
            // Right: the index always advances by one, plus one more over a separator. Going past
            // the last child leaves the caret behind the last child; with 4 children, before child
            // 3 becomes behind child 3.
            int k = 0;
            if ((drap == LabelKeys.labelBehind) || (drap == LabelKeys.labelInside)) {
                k = 1;
            }
            int nbreChildren = FormulaParser.getChildCount(current) - 1;
            if (i == nbreChildren && k == 1) {
                return false; // extremite
            }
            i++;
            if (i <= nbreChildren) {
                if (FormulaParser.getArgAt(current, i).getLeft() == LabelKeys.labelSeparator) {
                    i = i + 1;
                }
            }

            if (i > nbreChildren) { //test de l'extrémité droite
                i = nbreChildren;
                f = LabelKeys.labelBehind;
            } else {
                f = LabelKeys.labelBefore;
            }
        }
        Cell.terminateWithTail(result,
                CachedNumber.intern(i), f);
        return true;
    }
}
