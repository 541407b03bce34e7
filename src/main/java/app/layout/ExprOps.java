/*
 * Works with cursor positions inside a formula tree. A position is a list of operand indices,
 * optionally led by labelExpression and ended by a before, behind or inside marker, and an index
 * may be replaced by a connector list headed by labelM that stands for several operands at once.
 * simplify and deriveCondition follow such a path down each node's operand list to the node it
 * designates. The merge, intersect, union and compare methods combine or order two positions
 * against the node they apply to. The locate, scan and find methods walk a path to the deepest or
 * first node of a given kind and return the prefix leading to it. Failure is reported through the
 * sentinels labelError and labelNothing, while several merges return null when the result would
 * cover every operand.
 */
package app.layout;

import app.editor2.EditorBlock;
import app.text.Log;

/**
 * Every member is static; the only state is the two pattern lists filled by initPatterns, which
 * are shared by all callers.
 */
public final class ExprOps {

    /**
     * Attribute values (labelParagraph and labelMatrixLi) that positionFromLeft matches against
     * the labelGroup attribute of each operator on the path. It is null until initPatterns runs,
     * and scanPosition then compares the operators with labelGroup directly instead.
     */
    private static MathNode leftPattern = null;
    /**
     * Same role as leftPattern for positionFromRightB, with labelSection as an extra accepted
     * value; it is null until initPatterns runs.
     */
    private static MathNode rightPattern = null;

    /**
     * Opérande du pattern désignée par l'indice expr
     */
    public static MathNode deriveCondition(MathNode expr,
                                   MathNode pattern) {
        // The pattern's operand list is read through getParent(), and the index's integer picks an
        // entry from it, so index 2 yields the third operand. shiftSide checks the value returned
        // here for null.
        MathNode operandPatterns = pattern.getParent();
        int terme = MathNode.getSize(expr);
        return Cell.nth(operandPatterns, terme);
    }

    /**
     * Applique deriveCondition à chaque indice de la liste et reconstruit le
     * noeud du pattern avec les opérandes obtenues
     *
     * @param expr    liste d'indices
     * @param pattern noeud modèle
     * @return le noeud reconstruit
     */
    public static MathNode mapOverRange(MathNode expr,
                                MathNode pattern) {
        MathNode result;
        MathNode pErreur = null;
        // The getRight() list is passed unchanged to the rebuilt node unless the operator is
        // multiply or compare, in which case it is filtered below.
        MathNode children = pattern.getRight();
        MathNode car;
        MathNode imprimeErreur = null;
        boolean existeErreur = false;
        // For multiply and compare nodes the getRight() list must follow the selected indices as
        // well, so existeErreur turns on a second, parallel collection.
        if (pattern.getLeft() == LabelKeys.labelMultiply
                || pattern.getLeft() == LabelKeys.labelCompare) {
            existeErreur = true;
        }
        // Each element of expr is an operand index. Both accumulators are built with cons, so they
        // come out in reverse order and are reversed back afterwards. For indices (0 2),
        // imprimeErreur ends as (op2 op0) and is rebuilt as (op0 op2).
        for (; expr != null; expr = Cell.cdr(expr)) {
            car = deriveCondition(Cell.car(expr), pattern);
            if (existeErreur) {
                // carInt reads the same index as an int, to pick the matching entry of the
                // getRight() list.
                MathNode nth = Cell.nth(children, Cell.carInt(expr));
                pErreur = Cell.cons(nth, pErreur);
            }
            imprimeErreur = Cell.cons(car, imprimeErreur);
        }
        // The reversal is applied to a copy of pErreur rather than to pErreur itself.
        if (existeErreur) {
            // nettoie l'expression pErreur
            children = Cell.copy(pErreur);
            children = Cell.reverse(children);
        }
        // The rebuilt node keeps the pattern's operator and text, and takes only the selected
        // operands, in the order the indices were listed.
        result = FormulaParser.build(pattern.getLeft(), children, Cell.reverse(imprimeErreur),
                pattern.getText());
        return result;
    }

    /**
     * Applique un connecteur (M ...) au pattern
     *
     * @param expr    le connecteur
     * @param pattern le noeud modèle
     * @return le noeud obtenu
     */
    public static MathNode wrapResult(MathNode expr, MathNode pattern) {
        // expr is a connector (M ...). Dropping its head leaves either (labelOperator sub), where
        // sub is a sub-position, or a plain list of indices.
        MathNode atOperateur = Cell.cdr(expr);
        MathNode result1;

        // For (M | sub), sub is resolved as a position inside the pattern, and the node it
        // designates becomes the pattern's only operand.
        if (Cell.car(atOperateur) == LabelKeys.labelOperator) {
            result1 = simplify(Cell.second(atOperateur), pattern);
            // A null result and labelError from simplify are both reported as labelError.
            if (result1 == null || result1 == LabelKeys.labelError) {
                return LabelKeys.labelError;
            }
            // replaceChildren expects a list, so a single node is wrapped in a one-element Cell.
            if (!(result1 instanceof Cell)) {
                result1 = new Cell(result1);
            }
            return FormulaParser.replaceChildren(pattern, result1);
        }
        // For (M i j ...), mapOverRange keeps the listed operands, in list order.
        return mapOverRange(atOperateur, pattern);
    }


    /**
     * Analyse la chaîne d'indices et renvoie le noeud désigné dans le pattern
     *
     * @param sRacine chaîne à analyser
     * @param pattern noeud de départ
     * @return le noeud désigné
     */
    public static MathNode fromSource(String sRacine, MathNode pattern) {
        // The string is parsed into a position list by MathNode.parseString, and that list is then
        // resolved against the pattern like any other position.
        MathNode mathTree = MathNode.parseString(null, sRacine, true, "", null);
        return simplify(mathTree, pattern);
    }

    /**
     * Simplifie une expression en lui appliquant un pattern
     */
    public static MathNode simplify(MathNode expression, MathNode pattern) {
        // Same walk as simplifyWith, with groups left in place.
        return simplifyWith(expression, pattern, false);
    }

    /**
     * Simplifie une expression en lui appliquant un pattern
     *
     * @param sansGroupes retire les groupes du pattern avant de le parcourir
     */
    public static MathNode simplifyWith(MathNode expression, MathNode pattern,
                                boolean sansGroupes) {
        MathNode result;
        MathNode enfant = null;

        // A missing pattern yields labelError, whatever the expression is.
        if (pattern == null) {
            // cas d'école
            result = LabelKeys.labelError;
        } else if (expression == null) {
            // An empty position designates the pattern itself. This is also the base case once the
            // recursion has consumed every index.
            result = pattern;
        } else if (expression == LabelKeys.labelNothing
                || expression == LabelKeys.labelError) {
            // The sentinels labelNothing and labelError are passed on as labelError.
            result = LabelKeys.labelError;
        } else if (!(expression instanceof Cell)) {
            // cas d'école
            result = LabelKeys.labelError;
        } else {
            // Only the labelExpression branch passes sansGroupes on. After the first numeric index
            // the walk continues through plain simplify, so groups are stripped only at the level
            // where the first index or connector is read.
            if (sansGroupes) {
                pattern = FormulaParser.stripGroups(pattern);
            }
            enfant = Cell.car(expression);
            // A leading labelExpression marker is skipped without moving in the tree.
            if (enfant == LabelKeys.labelExpression) {
                result = simplifyWith(Cell.cdr(expression), pattern, sansGroupes);
            } else if (enfant instanceof CachedNumber) {
                // A numeric index moves one level down. For (1 0), the pattern's second operand is
                // taken, and then that operand's first operand.
                pattern = deriveCondition(enfant, pattern);
                result = simplify(Cell.cdr(expression), pattern);
            } else if (enfant instanceof Cell
                    && Cell.car(enfant) == LabelKeys.labelM) {
                // A connector ends the walk: wrapResult builds a node from the operands it lists,
                // and any element after the connector is ignored.
                result = wrapResult(enfant, pattern);
            } else if (enfant instanceof Symbol) {
                // A symbol, such as a final before or behind marker, ends the walk at the node
                // reached so far; anything after it is not read.
                result = pattern;
            } else {
                // Any other element, for example a bare non-connector sub-list, gives labelError.
                result = LabelKeys.labelError;
            }
        }
        return result;
    }

    /**
     * Renvoie le noeud désigné, normalisé selon son opérateur
     */
    public static MathNode normalize(MathNode expression,
                                     MathNode pattern) {
        MathNode operateur, domaine;
        // result is the node designated by the whole position. lienSuiteLogique records whether
        // the position ends in a list, which means a connector.
        MathNode result =
                simplify(expression, pattern);
        boolean lienSuiteLogique =
                Cell.lastElement(expression) instanceof Cell;
        // The operator of the designated node decides the normalisation below.
        operateur = result.getLeft();
        // findDomain reads the original position, before the matrix-row case may replace it.
        domaine = findDomain(expression, pattern);
        if (operateur == LabelKeys.labelMatrixLi) {
            // For a matrix row, the position is cut back to the prefix that leads to the deepest
            // labelMatrixLi node on its path.
            expression = positionBefore(pattern, expression);
        }
        if (operateur == LabelKeys.labelMatrixLi || operateur == LabelKeys.labelDigit
                || operateur == LabelKeys.labelLetter) {
            // Row, digit and letter nodes are not returned alone. Their parent, meaning the
            // position minus its last index and any final symbol, is rebuilt with the designated
            // node as its only operand.
            result = FormulaParser.replaceChildren(simplify(stripLast(expression), pattern),
                    new Cell(result));
            // The rebuilt parent is treated like a connector result, so the table check below runs
            // for it too.
            lienSuiteLogique = true;
        }
        if (lienSuiteLogique) {
            if (result.getLeft() == LabelKeys.labelTableCalc) {
                // A labelTableCalc node is rebuilt as labelTable from its getNext() and
                // getParent() lists, keeping its text.
                result =
                        FormulaParser.build(LabelKeys.labelTable, result.getNext(), result.getParent(),
                                result.getText());
            }
        }
        if (domaine != null) {
            // When findDomain met a power, index or single-operand node along the path, the result
            // goes through StyleCodes.applyScalePercent with the priority of the pattern the
            // caller passed.
            result = StyleCodes.applyScalePercent(result, pattern.getPriority());
        }
        return result;
    }

    /**
     * Recherche le domaine de l'expression
     *
     * @return le noeud du domaine, ou null
     */
    public static MathNode findDomain(MathNode expression,
                                      MathNode pattern) {
        MathNode result = null;
        MathNode car;
        MathNode operateur;
        // Walks the numeric prefix of the position together with the pattern, stepping into each
        // indexed operand. The first element that is not a number stops the walk.
        while (expression != null) {
            car = Cell.car(expression);
            if (car instanceof CachedNumber) {
                operateur = pattern.getLeft();
                // In Java, && binds tighter than ||, so the positive-index test applies only to
                // the single-operand case. Power, index and index-exponent nodes match for any
                // index, including 0.
                if (operateur == LabelKeys.labelPower || operateur == LabelKeys.labelIndex
                        || operateur == LabelKeys.labelIndexExponent || FormulaParser.getOperandCount(operateur) == 1
                                && CachedNumber.numberValue(car) > 0) {
                    // The node that the index enters is returned, not the one it designates. For
                    // (0 1) under a power node at the root, the power node itself is returned on
                    // the first step.
                    return pattern;
                }
            } else {
                break;
            }
            expression = Cell.cdr(expression);
            pattern = deriveCondition(car, pattern);
        }

        // Stays null when no step along the numeric prefix matched.
        return result;
    }

    /**
     * Enveloppe le noeud désigné dans un opérateur adapté à sa nature
     */
    public static MathNode negateOrWrap(MathNode expression,
                                MathNode pattern) {
        MathNode result;
        MathNode operateur = null;
        // The designated node is computed first; an unresolvable position stops here as
        // labelError.
        result = simplify(expression, pattern);
        if (result == LabelKeys.labelError) {
            return LabelKeys.labelError;
        }
        // Digits go under labelNat, nodes accepted by TextBox.needsBracketing go under labelBlank,
        // and letters go under labelWord. The first test that matches wins, so a digit is never
        // offered to needsBracketing.
        if (result.getLeft() == LabelKeys.labelDigit) {
            operateur = LabelKeys.labelNat;
        } else if (TextBox.needsBracketing(result)) {
            operateur = LabelKeys.labelBlank;
        } else if (result.getLeft() == LabelKeys.labelLetter) {
            operateur = LabelKeys.labelWord;
        }
        if (operateur == null) {
            // Any other node is returned as it is, without a wrapper.
            return result;
        }
        // The wrapper takes the node as its only operand, with a null first list and the node's
        // text.
        return FormulaParser.build(operateur, null, new Cell(result),
                result.getText());
    }

    /**
     * Noeud parent du dernier indice de la liste
     *
     * @param expr liste d'indices
     */
    public static MathNode chainRest(MathNode expr, MathNode fsp) {
        MathNode result;
        MathNode enfant;

        // An empty position has no parent node, so the result is null.
        if (expr == null) {
            result = null;
        } else if (expr == LabelKeys.labelNothing
                || expr == LabelKeys.labelError) {
            result = LabelKeys.labelError;
        } else if (!(expr instanceof Cell)) {
            // cas d'école
            result = LabelKeys.labelError;
        } else if (Cell.cdr(expr) == null) {// reste uniquement le dernier indice
            // The last element is not followed; the node holding it is returned. For (2 1 0) this
            // is the second operand of the third operand of fsp. A final marker counts as the last
            // element, so (2 before) returns operand 2 itself.
            result = fsp;
        } else {
            enfant = Cell.car(expr);
            // Only numeric indices can be followed. A connector or symbol before the last element
            // gives labelError.
            if (enfant instanceof CachedNumber) {
                fsp = deriveCondition(enfant, fsp);
                result = chainRest(Cell.cdr(expr), fsp);
            } else {
                result = LabelKeys.labelError;
            }
        }
        return result;
    }

    /**
     * retire le dernier terme de la liste (et le symbole final s'il y en a un)
     */
    public static MathNode stripLast(MathNode expr) {
        int nombreParametres;
        MathNode resultat;

        if (expr == null) {
            resultat = LabelKeys.labelError;
        } else {
            // A final symbol marker counts as an extra element to remove, so (2 1 before) loses
            // both the marker and the 1, leaving (2).
            nombreParametres = Cell.lastElement(expr) instanceof Symbol ? 2 : 1;
            int n = Cell.length(expr);
            // A list too short for the removal, such as (before) alone, gives labelError.
            if (nombreParametres > n) {
                resultat = LabelKeys.labelError;
            } else {
                // takeFirst keeps the leading n minus nombreParametres elements.
                resultat = Cell.takeFirst(expr,  n - nombreParametres);
            }
        }
        return resultat;
    }

    /**
     * comme stripLast, mais renvoie null pour une liste nulle
     *
     * @param expr L'expression considérée
     * @return Résultat réduit
     */
    public static MathNode stripFirstOrNull(MathNode expr) {
        MathNode resultat;
        // Differs from stripLast only for null, which is passed through instead of becoming
        // labelError.
        if (expr == null) {
            resultat = null;
        } else {
            resultat = stripLast(expr);
        }
        return resultat;
    }

    /**
     * Construit la liste (M minimum ... maximum)
     */
    public static MathNode rangeList(int minimum, int maximum) {
        MathNode resultat = null;
        // The list is built from the top down with cons, so it comes out ascending: rangeList(1,
        // 3) gives ((M 1 2 3)). When minimum exceeds maximum the loop never runs and only labelM
        // remains.
        while (maximum >= minimum) {
            resultat = Cell.cons(CachedNumber.intern(maximum), resultat);
            maximum--;
        }
        // The connector is returned inside a one-element list, the shape of a position whose
        // single element is that connector.
        return new Cell(Cell.cons(LabelKeys.labelM, resultat));
    }

    /**
     * Recherche le complément d'une liste d'entiers appliquée sur un connecteur
     * logique
     *
     * @param expConnectee Contenu de la liste d'entiers
     * @return Résultat de l'opération
     */
    public static MathNode complement(MathNode expConnectee,
                                      MathNode expPattern, boolean strict) {
        // The first operand of expPattern, which must be a multiply node for a complement to be
        // built.
        final MathNode operateurParent =
                Cell.car(expPattern.getParent());
        MathNode operateurEnfant = Cell.car(expConnectee);
        // expConnectee is expected to look like (0 k ...). indiceEnfant is its second element,
        // either a plain index or a connector.
        final MathNode indiceEnfant = Cell.second(expConnectee);
        MathNode result;
        // Only positions that start at index 0 are handled; any other first index yields
        // labelNothing.
        if (operateurEnfant != CachedNumber.indexZero) {
            // cas d'école
            result = LabelKeys.labelNothing;
        } else if (operateurParent.getLeft() != LabelKeys.labelMultiply
                || Cell.cdr(expConnectee) == null) {
            // A first operand that is not a multiply node, or a position that is only (0), yields
            // null.
            result = null;
        } else {
            if (indiceEnfant instanceof CachedNumber) {
                // For a plain index k, nombreOperandes is k. It is compared with the last operand
                // index of the product.
                int nombreOperandes =
                        MathNode.getSize(indiceEnfant);
                // null is returned when k is the product's last operand and either strict is set
                // or k is 0 (a single-operand product).
                if (nombreOperandes == FormulaParser.getChildCount(operateurParent) - 1 && (strict
                        || nombreOperandes == 0)) {
                    result = null;
                } else {
                    if (strict && nombreOperandes > 0) {
                        // Strict with a positive k: the connector selects the range 0..k inside
                        // operand 0, so k = 2 gives (M | (0 (M 0 1 2))).
                        result = new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator,
                                Cell.cons(CachedNumber.indexZero,
                                        rangeList(0, nombreOperandes))));
                    } else {
                        // Otherwise the connector keeps the single index, giving (M | (0 k)).
                        result = new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator,
                                new Cell(CachedNumber.indexZero, indiceEnfant)));
                    }
                }
            } else {
                int nombreOperandes =
                        MathNode.getSize(Cell.lastElement(indiceEnfant));
                if (strict) {
                    // Strict: a range reaching the product's last operand covers everything, so
                    // null is returned; otherwise the connector selects the range 0..max.
                    if (nombreOperandes == FormulaParser.getChildCount(operateurParent) - 1) {
                        result = null;
                    } else {
                        result = new Cell(Cell.cons(LabelKeys.labelM,
                                Cell.cons(LabelKeys.labelOperator,
                                        rangeList(0, nombreOperandes))));
                    }
                } else {
                    // Non-strict: the whole expConnectee is kept as the sub-position of a (M |
                    // ...) connector.
                    result = new Cell(Cell.cons(LabelKeys.labelM, new Cell(LabelKeys.labelOperator,
                            expConnectee)));
                }
            }
        }
        return result;
    }

    /**
     * Fusionne une liste d'indices avec un connecteur (M ...)
     *
     * @param expression liste d'indices
     * @param pattern    le connecteur
     * @param expPattern noeud auquel s'applique le connecteur
     * @param strict     fusion par intervalle
     * @return le résultat de la fusion, LabelKeys.labelNothing si elle est impossible
     */
    public static MathNode intersectPattern(MathNode expression,
                                     MathNode pattern,
                                     MathNode expPattern, boolean strict) {
        // operateur is the first index of the position; connecteur is the connector with its
        // labelM head dropped.
        MathNode operateur = Cell.car(expression);
        MathNode connecteur = Cell.cdr(pattern);
        MathNode result = LabelKeys.labelNothing;
        // A position (0 ...) against a (M | sub) connector: sub is merged with the position
        // through mergeCompatible, and a successful merge is turned into a connector by
        // complement.
        if (operateur == CachedNumber.indexZero && Cell.car(connecteur) == LabelKeys.labelOperator) {
            result = Cell.second(connecteur);
            result = mergeCompatible(expression, result, expPattern, strict);
            if (result != LabelKeys.labelNothing) {
                result = complement(result, expPattern, strict);
            }

        } else if (Cell.allIntegers(connecteur)) {
            // The index is already among the listed entries, so the connector itself is the
            // answer, wrapped as a position.
            if (Cell.memberCell(operateur, connecteur) != null) {
                // N1 est inclus dans N2
                result = new Cell(pattern);
            } else if (strict) {
                // Strict: the covering range runs from the smaller of the index and the list's
                // first entry to the larger of the index and its last entry. Index 5 with (M 1 3)
                // gives rangeList(1, 5).
                int minimum =
                        Math.min(MathNode.getSize(operateur), Cell.carInt(connecteur));
                int maximum = Math.max(MathNode.getSize(operateur),
                        MathNode.getSize(Cell.lastElement(connecteur)));
                // A range whose length equals expPattern's operand count is reported as null.
                if (maximum - minimum + 1 == FormulaParser.getChildCount(expPattern)) {
                    result = null;
                } else {
                    result = rangeList(minimum, maximum);
                }
            } else {
                // Non-strict: the index is known to be absent here, so the list plus one entry
                // covering every operand means null. Otherwise the index is added to a copy of the
                // entries and sorted, so 2 with (M 0 4) gives (M 0 2 4).
                if (Cell.length(connecteur) + 1 == FormulaParser.getChildCount(expPattern)) {
                    result = null;
                } else {
                    result = new Cell(Cell.cons(LabelKeys.labelM,
                            Cell.sortAscending(Cell.cons(operateur, Cell.copy(connecteur)))));
                }

            }
        }
        return result;
    }

    /**
     * Fusionne deux connecteurs de même niveau
     *
     * @param pattern noeud auquel s'appliquent les connecteurs
     * @param strict  fusion par intervalle
     */
    public static MathNode unionPattern(MathNode expression1,
                                 MathNode expression2,
                                 MathNode pattern, boolean strict) {
        MathNode result, car1, car2, suite1, suite2;
        // parties connecteurs
        suite1 = Cell.cdr(expression1);
        // suite1 and suite2 are the two connectors without their labelM heads.
        suite2 = Cell.cdr(expression2);
        car1 = Cell.car(suite1);
        car2 = Cell.car(suite2);
        // When both are (M | sub), the sub-positions are merged; null, meaning everything, is
        // passed straight on.
        if (car1 == LabelKeys.labelOperator && car2 == LabelKeys.labelOperator) {
            result = mergeCompatible(Cell.second(suite1),
                    Cell.second(suite2), pattern, strict);
            if (result == null) {
                return null;
            }
            return new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator, result));
        }
        if (strict) {
            // Strict: the union is the span from the smallest first entry to the largest last
            // entry. (M 1 2) and (M 4 5) give rangeList(1, 5) unless that span is as long as the
            // operand count.
            int first = Math.min(Cell.carInt(suite1), Cell.carInt(suite2));
            int last = Math.max(MathNode.getSize(Cell.lastElement(expression1)), MathNode
                    .getSize(Cell.lastElement(expression2)));
            if (last - first + 1 == FormulaParser.getChildCount(pattern)) {
                return null;
            } else {
                return rangeList(first, last);
            }
        }
        // Non-strict set union: starting from a copy of the second list, each entry of the first
        // list not already present is added. (M 0 2) and (M 2 3) give (M 0 2 3) after sorting.
        result = Cell.copy(suite2);
        while (suite1 != null) {
            // Union des deux listes
            MathNode operandeEnfant = Cell.car(suite1);
            if (Cell.memberCell(operandeEnfant, result) == null) {
                result = Cell.cons(operandeEnfant, result);
            }
            suite1 = Cell.cdr(suite1);
        }
        // A union with as many entries as the node has operands covers it, so null is returned.
        if (Cell.length(result) == FormulaParser.getChildCount(pattern)) {
            result = null;
        } else {
            result = new Cell(Cell.cons(LabelKeys.labelM, Cell.sortAscending(result)));
        }
        return result;
    }


    /**
     * Fusionne deux listes d'indices
     *
     * @param expConnecteur noeud auquel s'appliquent les indices
     * @param strict        fusion par intervalle
     */
    public static MathNode mergeCompatible(MathNode expression,
                                       MathNode expPattern, MathNode expConnecteur,
                                       boolean strict) {
        MathNode result = null;

        // Under a labelNat node, merging always uses ranges, whatever the caller asked for.
        if (expConnecteur.getLeft() == LabelKeys.labelNat) {
            strict = true;
        }
        // A null on either side yields null.
        if (expression == null || expPattern == null) {
            result = null;
        } else if (expression == LabelKeys.labelNothing) {
            result = expPattern;
        } else if (expPattern == LabelKeys.labelNothing) {
            result = expression;
        } else {
            result = mergeNodes(expression,
                    expPattern, expConnecteur, strict);
            // A merged position ending in a numeric index that lands on a digit, inside a parent
            // with a single operand, is shortened by that index so it names the parent. (1 0),
            // where operand 1 holds one digit, becomes (1).
            if (result != LabelKeys.labelNothing && result != null
                    && Cell.lastElement(result) instanceof CachedNumber
                    && simplify(result, expConnecteur).getLeft() == LabelKeys.labelDigit
                    && FormulaParser.getChildCount(chainRest(result, expConnecteur)) == 1) {
                result = Cell.allButLast(result);
            }
        }
        return result;
    }

    /**
     * Fusionne deux listes d'indices, terme à terme
     *
     * @param expConnecteur noeud auquel s'appliquent les indices
     * @param strict        fusion par intervalle
     */
    public static MathNode mergeNodes(MathNode expression,
                               MathNode expPattern, MathNode expConnecteur, boolean strict) {
        MathNode operateur1 = Cell.car(expression);
        MathNode operateur2 = Cell.car(expPattern);
        // The operator's arity, used below to bound the indices of unary and binary nodes.
        int nombreOperandes = FormulaParser.getOperandCount(expConnecteur);
        int nombreEnfants;
        MathNode result = null;
        if (operateur1 instanceof CachedNumber && operateur2 instanceof CachedNumber) {
            // The indices are compared by reference, so they are equal only when both are the same
            // CachedNumber object.
            if (operateur1 == operateur2) {
                // expressions identiques
                if (Cell.cdr(expression) == null || Cell.cdr(expPattern) == null) {
                    // c'est une feuille
                    result = new Cell(operateur1);
                } else {
                    // Both positions continue: the rest of each is merged inside the shared
                    // operand, and the common index is put back in front.
                    result = mergeNodes(Cell.cdr(expression),
                            Cell.cdr(expPattern),
                            FormulaParser.findArgument(expConnecteur, operateur1),
                            strict);
                    result = Cell.cons(operateur1, result);
                }
            } else {
                // Different indices: their integer values are used to build the smallest position
                // covering both.
                int first = MathNode.getSize(operateur1);
                int last = MathNode.getSize(operateur2);
                // For unary and binary operators, a pair in which either index is at or above the
                // arity gives null.
                if ((nombreOperandes == 1 || nombreOperandes == 2) && (first >= nombreOperandes
                        || last >= nombreOperandes)) {
                    result = null;
                } else {
                    // The two values are ordered so that first is at most last.
                    if (first > last) {
                        int temporaire = first;
                        first = last;
                        last = temporaire;
                    }
                    if (first == last) {
                        nombreEnfants = 1;
                    } else {
                        // Strict counts every operand in between, so 1 and 4 give 4; otherwise
                        // only the two named operands count.
                        nombreEnfants = strict ? last - first + 1 : 2;
                    }
                    // When the count reaches the node's operand count, the merge covers everything
                    // and null is returned.
                    if (nombreEnfants >= FormulaParser.getChildCount(expConnecteur)) {
                        // dans ce cas le complément est formé
                        // de toutes les expressions possibles
                        result = null;
                    } else if (nombreEnfants == 1) {
                        // A single operand is returned as a one-index position.
                        result = new Cell(CachedNumber.intern(first));
                    } else {
                        if (strict) {
                            // Strict: the full range, so 1 and 4 give (M 1 2 3 4).
                            result = rangeList(first, last);
                        } else {
                            // Non-strict: only the two endpoints are listed, so 1 and 4 give (M 1
                            // 4).
                            result = new Cell(new Cell(LabelKeys.labelM, CachedNumber.intern(first),
                                    CachedNumber.intern(last)));
                        }
                    }
                }
            }
        } else if (operateur1 == LabelKeys.labelOperator) {
            if (operateur2 == LabelKeys.labelOperator) {
                // Both sides are the | marker, so the result is the marker alone.
                result = new Cell(operateur1);
            } else {
                // Exactly one side is the | marker: the merge becomes the complement of the other
                // position.
                result = complement(expPattern, expConnecteur, strict);
            }

        } else if (operateur2 == LabelKeys.labelOperator) {
            result = complement(expression, expConnecteur, strict);
        } else if (operateur1 instanceof Cell && operateur2 instanceof CachedNumber) {
            // Intersection du deuxième arg
            result = intersectPattern(expPattern, operateur1, expConnecteur, strict);
        } else if (operateur1 instanceof CachedNumber && operateur2 instanceof Cell) {
            // Intersection du premier arg
            result = intersectPattern(expression, operateur2, expConnecteur, strict);
        } else if (operateur1 instanceof Cell && operateur2 instanceof Cell) {
            // Deux listes
            result = unionPattern(operateur1, operateur2, expConnecteur, strict);
        } else if (operateur1 instanceof Symbol || operateur2 instanceof Symbol) {
            // A symbol on either side, such as a before or behind marker, cannot be merged, so
            // null is returned.
            result = null;
        } else {
            // Any other pairing returns the first position unchanged.
            result = expression;
        }
        return result;
    }

    /**
     * Fusionne deux listes d'indices, sans intervalle
     */
    public static MathNode mergeStrict(MathNode expression,
                                       MathNode expPattern,
                                       MathNode expConnecteur) {
        // Passes strict = false, so different indices merge as explicit entry lists rather than
        // ranges.
        return mergeCompatible(expression, expPattern, expConnecteur, false);
    }

    /**
     * Fusionne deux listes d'indices par intervalle
     */
    public static MathNode mergeLoose(MathNode expression,
                                      MathNode expPattern,
                                      MathNode expConnecteur) {
        // Passes strict = true, so different indices merge into the full range between them.
        return mergeCompatible(expression, expPattern, expConnecteur, true);
    }

    /**
     * Intersection de deux listes linéaires, sans intervalle
     */
    public static MathNode mergeNonNull(MathNode expression,
                                MathNode expPattern, MathNode expConnecteur) {
        // Non-range intersection, same as intersectLinear with strict = false.
        return intersectLinear(expression, expPattern, expConnecteur, false);
    }

    /**
     * Intersection de deux listes linéaires
     *
     * @param expConnecteur noeud auquel s'appliquent les listes
     * @param strict        par intervalle
     */
    public static MathNode intersectLinear(MathNode a, MathNode b,
                                   MathNode expConnecteur, boolean strict) {
        // labelNothing stands for an empty intersection and is the default result.
        MathNode result = LabelKeys.labelNothing;
        MathNode operateur1, operateur2;
        if (a != LabelKeys.labelNothing && b != LabelKeys.labelNothing) {
            operateur1 = Cell.car(a);
            operateur2 = Cell.car(b);
            if (operateur1 instanceof CachedNumber && operateur2 instanceof CachedNumber) {
                // The same index on both sides: the rest is intersected inside that operand, and
                // the index is put back in front unless the inner result is empty. Different
                // indices leave labelNothing.
                if (operateur1 == operateur2) {
                    result = intersectLinear(Cell.cdr(a), Cell.cdr(b),
                            FormulaParser.findArgument(expConnecteur, operateur1),
                            strict);
                    if (result != LabelKeys.labelNothing) {
                        result = Cell.cons(operateur1, result);
                    }
                }
            } else if (expConnecteur.getLeft() != LabelKeys.labelMinus
                    || (operateur1 != LabelKeys.labelBefore && operateur2 != LabelKeys.labelBefore)) {
                // cas d'école
                result = LabelKeys.labelNothing;
            } else if (operateur1 == LabelKeys.labelBefore && operateur2 == LabelKeys.labelBefore) {
                // Two positions both at before have no intersection here.
                result = LabelKeys.labelNothing;
            } else {
                if (operateur2 == LabelKeys.labelBefore) {
                    // The arguments are swapped so that the position starting with before is
                    // always a, and the numeric one is b.
                    result = intersectLinear(b, a, expConnecteur, strict);
                } else {
                    // Only b positions starting at index 0 are handled.
                    if (operateur2 != CachedNumber.indexZero) {
                        // cas d'école
                        result = LabelKeys.labelNothing;
                    } else {
                        expConnecteur =
                                FormulaParser.getFirstChild(expConnecteur);
                        if (expConnecteur.getLeft() != LabelKeys.labelMultiply) {
                            result = LabelKeys.labelNothing;
                        } else {
                            // updateMove is given a copy of b's tail, and ptr is read from that
                            // copy afterwards.
                            MathNode ptr = Cell.copy(Cell.cdr(b));
                            int nombreOperandes;
                            CursorMovement.updateMove(expConnecteur, ptr, LabelKeys.labelTop);
                            operateur2 = Cell.car(ptr);
                            if (operateur2 == LabelKeys.labelBefore) {
                                if (strict) {
                                    // Strict with b at before: the list (0 labelMinus) is returned
                                    // at once. Non-strict counts zero operands.
                                    return new Cell(CachedNumber.indexZero, LabelKeys.labelMinus);
                                }
                                nombreOperandes = 0;
                            } else if (operateur2 == LabelKeys.labelBehind) {
                                // b at behind yields null.
                                return null;
                            } else {
                                // An index n counts n operands, or one fewer when it is followed
                                // by before, so (3 before) gives 2.
                                nombreOperandes = CachedNumber.numberValue(operateur2);
                                if (Cell.second(ptr) == LabelKeys.labelBefore
                                        && nombreOperandes > 0) {
                                    nombreOperandes--;
                                }
                            }
                            // A count reaching the product's last operand covers everything, so
                            // the result is null.
                            if (nombreOperandes == FormulaParser.getChildCount(expConnecteur) - 1) {
                                result = null;
                            } else {
                                if (nombreOperandes == 0) {
                                    // (0 (0 |))
                                    result = new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator,
                                            new Cell(CachedNumber.indexZero,
                                                    CachedNumber.indexZero)));
                                } else {
                                    // Otherwise the connector selects operands 0..n inside operand
                                    // 0. Here labelM is put directly onto Cell.range instead of
                                    // going through rangeList.
                                    result = new Cell(new Cell(LabelKeys.labelM, LabelKeys.labelOperator,
                                            new Cell(CachedNumber.indexZero,
                                                    Cell.cons(LabelKeys.labelM,
                                                            Cell.range(0, nombreOperandes)))));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * An expression implies another if it's on a lower branch
     */
    public static boolean implies(MathNode expression, MathNode indice,
                                  MathNode expImplique) {
        MathNode operateurInjecte, operateur1, operateur2;
        MathNode suite1, suite2;
        boolean strict;
        // An unknown first position implies anything.
        if (indice == LabelKeys.labelNothing) {
            return true;
        }
        // Nothing is implied by an unknown second position.
        if (expImplique == LabelKeys.labelNothing) {
            return false;
        }
        // A final symbol in indice switches to strict comparison. adjustPosition works on a copy
        // of indice, not on the caller's list.
        strict = Cell.lastElement(indice) instanceof Symbol;
        if (strict) {
            indice = Cell.copy(indice);
            CursorMovement.adjustPosition(expression, indice);
        }
        // Walks both positions in step. Markers on indice answer first (before or inside means
        // yes, behind means no), then the reverse markers on expImplique; otherwise the first
        // differing pair of indices decides through MathNode.isBefore.
        for (; ; ) {
            operateur1 = Cell.car(indice);
            indice = Cell.cdr(indice);
            operateur2 = Cell.car(expImplique);
            expImplique = Cell.cdr(expImplique);
            if (operateur1 == LabelKeys.labelBefore || operateur1 == LabelKeys.labelInside) {
                return true;
            }
            if (operateur1 == LabelKeys.labelBehind) {
                return false;
            }
            if (operateur2 == LabelKeys.labelBefore || operateur2 == LabelKeys.labelInside) {
                return false;
            }
            if (operateur2 == LabelKeys.labelBehind) {
                return true;
            }
            // The loop is left at the first element that is neither a marker nor a number,
            // normally a connector.
            if (!(operateur1 instanceof CachedNumber) || !(operateur2 instanceof CachedNumber)) {
                break;
            }
            if (MathNode.isBefore(operateur1, operateur2)) {
                return true;
            }
            if (MathNode.isBefore(operateur2, operateur1)) {
                return false;
            }
            // expImplique ran out first: in strict mode the answer depends on indice's next
            // element being before; otherwise it is false.
            if (expImplique == null) {
                if (strict) {
                    return Cell.car(indice) == LabelKeys.labelBefore;
                }
                return false;
            }
            // indice ran out while expImplique continues, so indice is an ancestor and implies it.
            if (indice == null) {
                return true;
            }
        }
        if (strict) {
            // Strict: operateur2 is taken as a connector (M x ...). Its second element, or 0 when
            // that element is the | marker, is compared with operateur1.
            operateurInjecte = Cell.second(operateur2);
            if (operateurInjecte == LabelKeys.labelOperator) {
                operateurInjecte = CachedNumber.indexZero;
            }
            return MathNode.areEqual(operateur1, operateurInjecte)
                    && Cell.car(indice) == LabelKeys.labelBefore
                    || MathNode.isBefore(operateur1, operateurInjecte);
        }
        // regarde si la même racine figure sur le parcours
        if (operateur1 instanceof CachedNumber) {
            // A bare index is treated as a one-entry list, and a connector as its entries after
            // the labelM head.
            suite1 = new Cell(operateur1);
        } else {
            suite1 = Cell.cdr(operateur1);
        }
        if (operateur2 instanceof CachedNumber) {
            suite2 = new Cell(operateur2);
        } else {
            suite2 = Cell.cdr(operateur2);
        }
        // Entries are compared pairwise; (M 1 3) against (M 1 4) is decided at 3 against 4, giving
        // true.
        do {
            operateur1 = Cell.car(suite1);
            suite1 = Cell.cdr(suite1);
            operateur2 = Cell.car(suite2);
            suite2 = Cell.cdr(suite2);
            if (MathNode.isBefore(operateur1, operateur2)) {
                return true;
            }
            if (MathNode.isBefore(operateur2, operateur1)) {
                return false;
            }
            if (suite1 == null) {
                // The first list ran out first, giving false; if the loop ends because the second
                // list ran out, the result is true.
                return false;
            }
        } while (suite2 != null);
        return true;
    }

    /**
     * compare la structure de deux expressions
     *
     * @return LabelKeys.labelEqual, labelContains, labelContained, labelDisjoint ou labelOverlaps
     */
    private static MathNode compareKinds(MathNode exp1, MathNode exp2) {
        // labelError remains the answer for pairings that no branch handles, such as a symbol
        // element.
        MathNode result = LabelKeys.labelError;
        MathNode operandeUn, operandeDeux;
        operandeUn = Cell.car(exp1);
        operandeDeux = Cell.car(exp2);
        // Both paths exhausted together are equal. A shorter path is an ancestor, so it contains
        // the longer one.
        if (exp1 == null && exp2 == null) {
            result = LabelKeys.labelEqual;
        } else if (exp1 == null) {
            result = LabelKeys.labelContains;
        } else if (exp2 == null) {
            result = LabelKeys.labelContained;
        } else if (operandeUn instanceof CachedNumber && operandeDeux instanceof CachedNumber) {
            // Same index: the comparison continues one level down; different indices are disjoint.
            if (operandeUn == operandeDeux) {
                result = compareKinds(Cell.cdr(exp1), Cell.cdr(exp2));
            } else {
                result = LabelKeys.labelDisjoint;
            }
        } else if (operandeUn == LabelKeys.labelOperator) {
            // The | marker matches only another | marker.
            if (operandeDeux == LabelKeys.labelOperator) {
                result = LabelKeys.labelEqual;
            } else {
                result = LabelKeys.labelDisjoint;
            }
        } else if (operandeDeux == LabelKeys.labelOperator) {
            result = LabelKeys.labelDisjoint;
        } else if (operandeUn instanceof Cell
                && Cell.car(operandeUn) == LabelKeys.labelM && operandeDeux instanceof CachedNumber) {
            // Un connecteur
            if (Cell.second(operandeUn) == LabelKeys.labelOperator) {
                // (M | sub) against an index: sub is compared with exp2 as a whole. An equal
                // result becomes contains, and contained becomes overlaps.
                result = compareKinds(Cell.third(operandeUn), exp2);
                if (result == LabelKeys.labelEqual) {
                    result = LabelKeys.labelContains;
                } else if (result == LabelKeys.labelContained) {
                    result = LabelKeys.labelOverlaps;
                }
            } else {
                // (M i j ...) against an index: contains when the index is listed, disjoint
                // otherwise. Index 2 against (M 1 2) gives contains.
                if (Cell.memberCell(operandeDeux, operandeUn) == null) {
                    result = LabelKeys.labelDisjoint;
                } else {
                    result = LabelKeys.labelContains;
                }
            }
        } else if (operandeUn instanceof CachedNumber && operandeDeux instanceof Cell
                && Cell.car(operandeDeux) == LabelKeys.labelM) {
            // Un connecteur à droite
            if (Cell.second(operandeDeux) == LabelKeys.labelOperator) {
                // Mirror of the case above with the connector on the right, so the results are
                // contained or overlaps.
                result = compareKinds(exp1, Cell.third(operandeDeux));
                if (result == LabelKeys.labelEqual) {
                    result = LabelKeys.labelContained;
                } else if (result == LabelKeys.labelContains) {
                    result = LabelKeys.labelOverlaps;
                }
            } else {
                if (Cell.memberCell(operandeUn, operandeDeux) == null) {
                    result = LabelKeys.labelDisjoint;
                } else {
                    result = LabelKeys.labelContained;
                }
            }
        } else if (operandeUn instanceof Cell
                && Cell.car(operandeUn) == LabelKeys.labelM && operandeDeux instanceof Cell
                && Cell.car(operandeDeux) == LabelKeys.labelM) {
            // deux connecteurs
            if (Cell.second(operandeUn) == LabelKeys.labelOperator) {
                // Two (M | ...) connectors: their sub-positions are compared, and disjoint is
                // softened to overlaps.
                result = compareKinds(Cell.third(operandeUn), Cell.third(operandeDeux));
                if (result == LabelKeys.labelDisjoint) {
                    result = LabelKeys.labelOverlaps;
                }
            } else {
                // Two index lists are compared as sets, without their labelM heads.
                result = Cell.compareAsSets(Cell.cdr(operandeUn), Cell.cdr(operandeDeux));
            }
        }
        return result;
    }

    /**
     * Compare les positions de deux expressions, symbole final exclu
     *
     * @return le résultat de compareKinds, ou LabelKeys.labelError
     */
    public static MathNode compareOrdering(MathNode exp1, MathNode exp2) {
        MathNode result;

        if (exp1 == LabelKeys.labelNothing && exp2 == LabelKeys.labelNothing) {
            // Two unknown positions count as equal; exactly one unknown is labelError.
            result = LabelKeys.labelEqual;
        } else if (exp1 == LabelKeys.labelNothing || exp2 == LabelKeys.labelNothing) {
            // cas d'école
            result = LabelKeys.labelError;
        } else {
            // Final markers are dropped first, so (1 0 before) and (1 0 behind) compare as equal.
            if (exp1 instanceof Cell && Cell.lastElement(exp1) instanceof Symbol) {
                exp1 = Cell.allButLast(exp1);
            }
            if (exp2 instanceof Cell && Cell.lastElement(exp2) instanceof Symbol) {
                exp2 = Cell.allButLast(exp2);
            }
            result = compareKinds(exp1, exp2);
        }
        return result;
    }

    /**
     * exp1 contient exp2 ou lui est égale
     */
    public static boolean isSameOrdering(MathNode exp1, MathNode exp2) {
        boolean resultat = false;
        MathNode result = compareOrdering(exp1, exp2);
        // Only contains and equal count; contained, overlaps, disjoint and error give false.
        if (result == LabelKeys.labelContains || result == LabelKeys.labelEqual) {
            resultat = true;
        }
        return resultat;
    }

    /**
     * retourne la position mini actuelle dans le connecteur
     */
    public static int countLeading(MathNode n1) {
        int resultat = 0;
        // (M | ...) starts at operand 0; (M i ...) starts at its first entry, so (M 2 5) gives 2.
        if (Cell.second(n1) == LabelKeys.labelOperator) {
            resultat = 0;
        } else {
            resultat = Cell.secondInt(n1);
        }
        return resultat;
    }

    /**
     * retourne la position maxi actuelle dans le connecteur
     */
    public static int maxIndex(MathNode indice) {
        int resultat = 0;
        // (M | ...) gives 0 here as well; (M 2 5) gives 5.
        if (Cell.second(indice) == LabelKeys.labelOperator) {
            resultat = 0;
        } else {
            resultat = MathNode.getSize(Cell.lastElement(indice));
        }
        return resultat;
    }

    /**
     * situe indice1 par rapport à indice2
     *
     * @return LabelKeys.labelBefore, labelBehind ou labelInside
     */
    public static MathNode minimumOf(MathNode indice1, MathNode indice2,
                             MathNode expRelation) {
        MathNode indice1Encours, indice2Encours;
        MathNode operande;
        int laMin, laMax, deuxMin, deuxMax;

        // An unknown position, or a missing second one, is reported as inside.
        if (indice1 == LabelKeys.labelNothing || indice2 == LabelKeys.labelNothing) {
            return LabelKeys.labelInside;
        }
        if (indice2 == null) {
            return LabelKeys.labelInside;
        }
        indice1Encours = Cell.car(indice1);
        indice2Encours = Cell.car(indice2);
        // indice1 sitting on a before or behind marker: the same marker on both sides is inside,
        // and otherwise the marker itself is the answer.
        if (indice1Encours == LabelKeys.labelBefore || indice1Encours == LabelKeys.labelBehind) {
            if (indice1Encours == indice2Encours) {
                return LabelKeys.labelInside;
            }
            return indice1Encours;
        }
        // indice2 at before puts indice1 behind it, and indice2 at behind puts it before.
        if (indice2Encours == LabelKeys.labelBefore) {
            return LabelKeys.labelBehind;
        }
        if (indice2Encours == LabelKeys.labelBehind) {
            return LabelKeys.labelBefore;
        }
        if (indice1Encours == LabelKeys.labelInside || indice2Encours == LabelKeys.labelInside) {
            return LabelKeys.labelInside;
        }
        if (indice2Encours == LabelKeys.labelBefore || indice2Encours == LabelKeys.labelBehind
                || indice2Encours == LabelKeys.labelInside) {
            return indice2Encours;
        }
        if (indice1Encours instanceof CachedNumber) {
            if (indice2Encours instanceof CachedNumber) {
                // The same index: the comparison continues inside that operand of expRelation,
                // read from its getParent() list.
                if (indice1Encours == indice2Encours) {
                    operande = Cell.nth(expRelation.getParent(),
                            MathNode.getSize(indice1Encours));
                    return minimumOf(Cell.cdr(indice1),
                            Cell.cdr(indice2), operande);
                }
                // Different indices at the same level: the smaller one is before.
                if (MathNode.getSize(indice1Encours) < MathNode.getSize(indice2Encours)) {
                    return LabelKeys.labelBefore;
                }
                // indices en des branches différentes
                return LabelKeys.labelBehind;
            }
            // An index against the | marker is inside.
            if (indice2Encours == LabelKeys.labelOperator) {
                return LabelKeys.labelInside;
            }
            // indice2 est un connecteur
            laMin = laMax = MathNode.getSize(indice1Encours);
            deuxMin = countLeading(indice2Encours);
            deuxMax = maxIndex(indice2Encours);
        } else if (indice2Encours instanceof CachedNumber) {
            if (indice1Encours == LabelKeys.labelOperator) {
                return LabelKeys.labelInside;
            }
            deuxMin = deuxMax = MathNode.getSize(indice2Encours);
            laMin = countLeading(indice1Encours);
            laMax = maxIndex(indice1Encours);
        } else {
            // les deux premiers éléments sont des connecteurs
            if (indice1Encours == LabelKeys.labelOperator || indice2Encours == LabelKeys.labelOperator) {
                return LabelKeys.labelInside;
            }
            laMin = countLeading(indice1Encours);
            laMax = maxIndex(indice1Encours);
            deuxMin = countLeading(indice2Encours);
            deuxMax = maxIndex(indice2Encours);
        }
        // The intervals are compared: index 1 against (M 3 5) is before, and index 4 against it is
        // inside.
        if (laMax < deuxMin) {
            return LabelKeys.labelBefore;
        }
        if (deuxMax < laMin) {
            return LabelKeys.labelBehind;
        }
        return LabelKeys.labelInside;
    }

    public static MathNode minimumOfDefault(MathNode indice1,
                                    MathNode indice2, MathNode expRelation) {
        // Same arguments and result as minimumOf.
        return minimumOf(indice1, indice2, expRelation);
    }

    /**
     * Cursor is correct if expression structure can accept it
     */
    public static boolean contains(MathNode expression,
                                        MathNode curseur) {
        MathNode operateur;
        boolean result = false;

        if (curseur == null) {
            // A null cursor node is only logged, and the answer stays false.
            Log.logError("bonCurseur, l'expression est nulle");
        } else {
            if (expression == LabelKeys.labelNothing) {
                // An unknown position is accepted.
                result = true;
            } else if (!(expression instanceof Cell)) {
                result = false;
            } else {
                // Each numeric index must name an existing, non-symbol operand of the current
                // node; otherwise the answer is false at once.
                while (expression != null && (Cell
                        .car(expression) instanceof CachedNumber)) {
                    curseur = Cell.nth(curseur.getParent(),
                            Cell.carInt(expression));
                    if (curseur == null || curseur instanceof Symbol) {
                        return false;
                    }
                    expression = Cell.cdr(expression);
                }
                // Exactly one element must remain, and it must be a marker: before or behind
                // anywhere, or inside only on a node accepted by FormulaParser.isWrapper. A
                // position made only of indices is rejected.
                if (expression != null) {
                    operateur = Cell.car(expression);
                    if (Cell.cdr(expression) == null
                            && (operateur == LabelKeys.labelInside && FormulaParser.isWrapper(curseur)
                            || operateur == LabelKeys.labelBefore || operateur == LabelKeys.labelBehind)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * position avant le dernier indice
     */
    public static MathNode rightmostTail(MathNode expression,
                                     MathNode expPattern) {
        MathNode op, result;
        op = Cell.car(expPattern);
        // A position marked with labelExpression yields labelNothing.
        if (op == LabelKeys.labelExpression) {
            result = LabelKeys.labelNothing;
        } else {
            if (op == LabelKeys.labelOperator) {
                // A leading | marker is skipped.
                expPattern = Cell.cdr(expPattern);
            }
            // The last two elements are dropped and before is appended, so (2 1 behind) becomes (2
            // before).
            expression = Cell.dropLastN(expPattern, 2);
            result = Cell.append2(expression, LabelKeys.labelBefore);
        }
        return result;
    }

    /**
     * Position à gauche ou à droite de la sélection croix
     *
     * @param coteDroit "gauche" pour le côté gauche
     */
    public static MathNode shiftSide(MathNode expression, MathNode croix,
                                     String coteDroit) {
        MathNode resultat;
        MathNode elementsIndices, operandeIndice1, operandeIndice2, operateur, indicesGauche, operande;

        // An unknown selection and a | selection both yield labelNothing.
        if (croix == LabelKeys.labelNothing) {
            resultat = LabelKeys.labelNothing;
        } else {
            operateur = Cell.car(croix);
            if (operateur == LabelKeys.labelOperator) {
                resultat = LabelKeys.labelNothing;
            } else {
                elementsIndices = croix;
                if (operateur == LabelKeys.labelExpression) {
                    // A leading labelExpression marker is skipped, and the result does not carry
                    // it.
                    elementsIndices = Cell.cdr(croix);
                }
                // Any string other than "gauche" selects the right side.
                boolean gauche = coteDroit.equals("gauche");
                // An empty index list puts the cursor at the node level: (before) or (behind).
                if (elementsIndices == null) {
                    if (gauche) {
                        resultat = new Cell(LabelKeys.labelBefore);
                    } else {
                        resultat = new Cell(LabelKeys.labelBehind);
                    }
                } else if (elementsIndices instanceof Cell) {
                    operandeIndice1 = Cell.car(elementsIndices);
                    if (operandeIndice1 instanceof CachedNumber) {
                        // A numeric first index: the operand it names is fetched through
                        // deriveCondition.
                        operateur = deriveCondition(operandeIndice1, expression);
                        if (operateur == null) {
                            // When the operand is missing, the method recurses with the index as
                            // the node and a null selection.
                            resultat = shiftSide(operandeIndice1, null, coteDroit);
                        } else if (Cell.cdr(elementsIndices) == null) {
                            // A matrix row as the last index: left goes before its first cell, (i
                            // 0 before), and right goes behind its last cell, so a three-cell row
                            // gives (i 2 behind).
                            if (operateur.getLeft() == LabelKeys.labelMatrixLi) {
                                if (gauche) {
                                    resultat =
                                            new Cell(operandeIndice1, CachedNumber.indexZero, LabelKeys.labelBefore);
                                } else {
                                    operandeIndice2 = CachedNumber.intern(FormulaParser.getChildCount(operateur) - 1);
                                    resultat =
                                            new Cell(operandeIndice1, operandeIndice2, LabelKeys.labelBehind);
                                }
                            } else if (gauche) {
                                // Other last operands get the marker directly after their index:
                                // (i before) or (i behind).
                                resultat = new Cell(operandeIndice1, LabelKeys.labelBefore);
                            } else {
                                resultat =
                                        new Cell(operandeIndice1, LabelKeys.labelBehind);
                            }
                        } else {
                            // Deeper selections recurse into the operand, and the index is put
                            // back in front.
                            indicesGauche = shiftSide(operateur, Cell.cdr(elementsIndices),
                                    coteDroit);
                            resultat = Cell.cons(operandeIndice1, indicesGauche);
                        }
                    } else if (operandeIndice1 == LabelKeys.labelOperator) {
                        // The | marker at this level: left is (before) and right is (0 before).
                        if (gauche) {
                            resultat = new Cell(LabelKeys.labelBefore);
                        } else {
                            resultat = new Cell(CachedNumber.indexZero, LabelKeys.labelBefore);
                        }
                    } else if (operandeIndice1 instanceof Cell) {
                        if (gauche) {
                            // Left of a connector: (M | ...) gives (before), and (M i ...) gives
                            // (i before) with i its first entry.
                            if (Cell.second(operandeIndice1) == LabelKeys.labelOperator) {
                                resultat = new Cell(LabelKeys.labelBefore);
                            } else {
                                resultat =
                                        new Cell(Cell.second(operandeIndice1), LabelKeys.labelBefore);
                            }
                        } else if (Cell.second(operandeIndice1) == LabelKeys.labelOperator) {
                            // Right of (M | sub): the index after 0 in sub, or the last entry when
                            // it is a connector, is used, so (M | (0 (M 1 3))) gives (0 3 behind).
                            operande = Cell.second(Cell.third(operandeIndice1));
                            if (operande instanceof CachedNumber) {
                                resultat = new Cell(CachedNumber.indexZero, operande, LabelKeys.labelBehind);
                            } else {
                                resultat = new Cell(CachedNumber.indexZero, Cell.lastElement(operande),
                                        LabelKeys.labelBehind);
                            }
                        } else {
                            // Right of (M i ... j) gives (j behind).
                            resultat = new Cell(Cell.lastElement(operandeIndice1), LabelKeys.labelBehind);
                        }
                    } else {
                        // Any other first element, or a non-list selection, gives labelError.
                        resultat = LabelKeys.labelError;
                    }
                } else {
                    resultat = LabelKeys.labelError;
                }
            }
        }
        return resultat;
    }

    /**
     * Opérandes juste avant et juste après le curseur, suivies de l'indice de
     * l'opérande avant
     */
    public static MathNode leftmostTail(MathNode expression,
                                 MathNode expPattern) {
        MathNode justeAvant, justeApres, operandeCurseur,
                operandeDeBase;
        int positionCurseur;
        int position;

        // Only short positions are handled: a second element that is an index means the position
        // goes deeper, so null is returned.
        if (Cell.second(expPattern) instanceof CachedNumber) {
            return null;
        }
        operandeDeBase = Cell.car(expPattern);
        operandeCurseur = Cell.second(expPattern);
        positionCurseur = CachedNumber.numberValue(operandeDeBase);
        // (before): there is no left neighbour, the position is -1, and the right neighbour is the
        // first child.
        if (operandeDeBase == LabelKeys.labelBefore) {
            justeAvant = null;
            position = -1;
            justeApres = FormulaParser.getFirstChild(expression);
        } else if (operandeDeBase == LabelKeys.labelBehind) {
            justeAvant = FormulaParser.getLastChild(expression);
            position = FormulaParser.getChildCount(expression) - 1;
            justeApres = null;
        } else if (operandeCurseur == LabelKeys.labelBefore) {
            justeAvant =
                    FormulaParser.getArgAt(expression, positionCurseur - 1);
            position = positionCurseur - 1;
            justeApres =
                    FormulaParser.getArgAt(expression, positionCurseur);
        } else if (operandeCurseur == LabelKeys.labelBehind) {
            justeAvant =
                    FormulaParser.getArgAt(expression, positionCurseur);
            position = positionCurseur;
            justeApres =
                    FormulaParser.getArgAt(expression, positionCurseur + 1);
        } else {
            return null;
        }
        // The result is the triple (operand before, operand after, index of the operand before).
        return new Cell(justeAvant, justeApres,
                CachedNumber.intern(position));
    }

    /**
     * Première position correspondant au modèle
     *
     * @param gauche Expression exploitée
     * @param droite modèle recherché
     * @return la position, LabelKeys.labelNothing si elle est absente
     */
    public static MathNode findFirst(MathNode gauche, MathNode droite, boolean breakable) {
        MathNode resultat;
        // Only the first match is collected (tous is false), and matched nodes are not searched
        // further.
        resultat = searchExpr(gauche, droite, breakable, false, false);
        if (resultat == null) {
            resultat = LabelKeys.labelNothing;
        } else {
            // searchExpr returns a list of positions; the first one is taken.
            resultat = Cell.car(resultat);
        }
        return resultat;
    }

    /**
     * récupère l'ensemble des positions correspondant au modèle
     */
    public static MathNode findAll(MathNode expression,
                                   MathNode expPattern, boolean sansQuerelle) {
        // The third argument is passed as partout, so a true value also searches below non-block
        // nodes.
        return searchExpr(expression, expPattern, sansQuerelle, false, true);
    }

    /**
     * Première position d'un noeud mathématique
     *
     * @return la position, LabelKeys.labelNothing si elle est absente
     */
    public static MathNode findOne(MathNode expression) {
        MathNode resultat;
        // labelMath asks searchExpr for the first math node instead of an operator.
        resultat = searchExpr(expression, LabelKeys.labelMath, false, false, false);
        if (resultat == null) {
            resultat = LabelKeys.labelNothing;
        } else {
            resultat = Cell.car(resultat);
        }
        return resultat;
    }

    /**
     * Recherche dans l'arbre les positions des noeuds correspondant au modèle
     *
     * @param expression arbre exploré
     * @param modele     opérateur, noeud ou liste recherchés
     * @param partout    descend aussi sous les noeuds qui ne sont pas des blocs
     * @param imbrique   poursuit la recherche sous un noeud trouvé
     * @param tous       rassemble toutes les positions
     * @return liste des positions ou null
     */
    public static MathNode searchExpr(MathNode expression, MathNode modele,
                                      boolean partout, boolean imbrique, boolean tous) {
        if (expression == null || modele == null) {
            System.out.println("zzz");
        }
        // labelMath switches the search from matching operators to finding math nodes.
        boolean chercheMath = modele == LabelKeys.labelMath;
        MathNode resultat = null;
        if (chercheMath) {
            // Digits and images never count as math, and they are not searched.
            if (expression instanceof DigitBox || expression.getLeft() == LabelKeys.labelImage) {
                return null;
            }
            if (expression instanceof MathUtils && !FormulaParser.isPowerOrMarked(expression)
                    && expression.getLeft() != LabelKeys.labelMatrixLi) {
                // A MathUtils node other than a power or marked node and a matrix row matches with
                // the empty position, written as a list holding null. Its subtree is not searched,
                // even with imbrique.
                return new Cell(null);
            }
        } else if (modele instanceof Symbol && expression.getLeft() == modele
                || modele instanceof MathUtils && MathNode.areEqual(expression, modele)) {
            // A symbol model matches the node's operator; any other MathUtils model matches an
            // equal node.
            resultat = new Cell(null);
        } else if (modele instanceof Cell) {
            MathNode tete = Cell.car(modele);
            // A list model: a symbol head means the list holds operators to match, and a MathUtils
            // head means it holds nodes to match.
            if (tete instanceof Symbol && Cell.memberCell(expression.getLeft(), modele) != null
                    || tete instanceof MathUtils && Cell.memberCell(expression, modele) != null) {
                resultat = new Cell(null);
            }
        } else if (expression instanceof SymbolBox || expression instanceof DigitBox) {
            // Non-matching symbol and digit leaves have nothing below them to search.
            return null;
        }
        if (resultat != null && !imbrique) {
            return resultat;
        }
        // Unless partout is set, the search descends only into LayoutBlock nodes, power or marked
        // nodes, and matrix rows.
        if (!partout && !(expression instanceof LayoutBlock) && !FormulaParser.isPowerOrMarked(expression)
                && expression.getLeft() != LabelKeys.labelMatrixLi) {
            return null;
        }
        // The node's operand list is read through getParent().
        MathNode enfants = expression.getParent();
        int i = 0;
        while (enfants != null) {
            MathNode sousResultat = searchExpr(Cell.car(enfants), modele, partout, imbrique, tous);
            // The index node for child i, put in front of each position found in that child.
            MathNode indice = MathNode.nodeForCode(i);
            // Each position returned by the child is prefixed with the child's index and appended;
            // a match at (1) inside child 2 becomes (2 1).
            while (true) {
                if (sousResultat == null) {
                    // Without tous, the scan stops at the first child processed once resultat
                    // holds anything, including the node's own match under imbrique.
                    if (!tous && resultat != null) {
                        return resultat;
                    }
                    enfants = Cell.cdr(enfants);
                    i++;
                    break;
                }
                // préfixe chaque position trouvée par l'indice de l'enfant
                resultat = Cell.append2(resultat, Cell.cons(indice, Cell.car(sousResultat)));
                sousResultat = Cell.cdr(sousResultat);
            }
        }
        return resultat;
    }

    /**
     * Apply a pattern over one of its children
     *
     * @param newPattern noeud unaire qui enveloppe le noeud désigné
     */
    public static MathNode applyPatternLeft(MathNode expression,
                                    MathNode expPattern, MathNode newPattern) {
        MathNode result;
        MathNode expCarre;
        // Only unary wrappers are applied; for other operators the tree is returned unchanged.
        if (FormulaParser.getOperandCount(newPattern) != 1) {
            result = expression;
        } else {
            // expCarre is the node designated by expPattern in the expression.
            expCarre = simplify(expPattern, expression);
            // The wrapper takes the designated node as its only operand and keeps its text.
            result =
                    FormulaParser.buildNode(newPattern, null,
                            new Cell(expCarre), expCarre.getText());
            // replaceNodeWith returns a list; its first element is the rebuilt tree.
            result = TreeCursorEdit.replaceNodeWith(expression,
                            expPattern, result, false);
            result = Cell.car(result);
        }
        return result;
    }

    /**
     * Enveloppe les noeuds désignés, connecteurs compris
     *
     * @param newPattern noeud unaire qui enveloppe les noeuds désignés
     */
    public static MathNode applyPatternRight(MathNode expression,
                                     MathNode expPattern, MathNode newPattern) {
        MathNode result;
        MathNode expDroite, indicesDansPattern, carreDroit, objetDroit, enfantsPourDerivation, enfantPere;

        // Non-unary wrappers leave the expression unchanged.
        if (FormulaParser.getOperandCount(newPattern) != 1) {
            result = expression;
        } else if (expPattern == null) {
            // Without a position, the whole expression is wrapped.
            result = FormulaParser.buildNode(newPattern, null, new Cell(expression),
                    expression.getText());
        } else {
            indicesDansPattern = Cell.lastElement(expPattern);
            // A position ending in a plain index designates a single node, which applyPatternLeft
            // handles.
            if (indicesDansPattern instanceof CachedNumber) {
                result = applyPatternLeft(expression, expPattern,
                        newPattern);
            } else {
                // The path without its final connector leads to the node whose operands are
                // selected.
                expDroite = Cell.takeFirst(expPattern, Cell.length(expPattern) - 1);
                objetDroit = simplify(expDroite, expression);
                // For (M i j ...), each listed operand is wrapped and the others are copied across
                // in order; (M 0 2) on three operands wraps the first and third.
                if (Cell.second(indicesDansPattern) != LabelKeys.labelOperator) {
                    enfantsPourDerivation = objetDroit.getParent();
                    enfantPere = null;
                    // Drops the labelM head so that only the indices remain.
                    indicesDansPattern = Cell.cdr(indicesDansPattern);
                    for (int i = 0; enfantsPourDerivation != null; enfantsPourDerivation =
                            Cell.cdr(
                                    enfantsPourDerivation), i++) {
                        carreDroit = Cell.car(enfantsPourDerivation);
                        if (Cell.memberInt(i, indicesDansPattern) == null) {
                            // enfant exclu
                            enfantPere = Cell.append2(enfantPere, carreDroit);
                        } else {
                            // enfant à dériver
                            result = FormulaParser.buildNode(newPattern, null,
                                    new Cell(carreDroit), carreDroit.getText());
                            enfantPere = Cell.append2(enfantPere, result);
                        }
                    }
                    // The node keeps its operator, with the new operand list.
                    objetDroit = FormulaParser.replaceChildren(objetDroit, enfantPere);
                } else {
                    // cas d'un connecteur logique
                    result = applyPatternRight(objetDroit,
                            Cell.third(indicesDansPattern), newPattern);
                    // For (M | sub), the sub-position is processed recursively inside the node,
                    // and the outcome is wrapped in labelRedOperator.
                    objetDroit =
                            FormulaParser.buildNode(LabelKeys.labelRedOperator, null, new Cell(result),
                                    result.getText());
                }
                // The rebuilt node replaces the old one in the expression, and the first element
                // of the returned list is the new tree.
                objetDroit =
                        Cell.car(TreeCursorEdit.replaceNodeWith(expression,
                                expDroite, objetDroit, false));
                result = objetDroit;
            }
        }
        return result;
    }

    /**
     * le dernier terme est un connecteur (M | ...)
     */
    public static boolean isConsOfBoth(MathNode noeud) {
        boolean resultat;
        MathNode enfant;

        // An empty position and labelNothing both give false.
        if (noeud == null || noeud == LabelKeys.labelNothing) {
            resultat = false;
        } else {
            enfant = Cell.lastElement(noeud);
            // True only for (M | ...) as the last element; an index-list connector such as (M 1 2)
            // gives false.
            if (enfant instanceof Cell &&
                    Cell.car(enfant) == LabelKeys.labelM &&
                    Cell.second(enfant) == LabelKeys.labelOperator) {
                resultat = true;
            } else {
                resultat = false;
            }
        }
        return resultat;
    }

    /**
     * la position est nulle ou se termine par un indice numérique
     */
    public static boolean isCompoundOrNull(MathNode noeud) {
        boolean resultat;
        MathNode operande;

        // labelNothing gives false, while null counts as an empty position and gives true.
        if (noeud == LabelKeys.labelNothing) {
            resultat = false;
        } else if (noeud == null) {
            resultat = true;
        } else {
            operande = Cell.lastElement(noeud);
            // A final marker or connector gives false.
            if (operande instanceof CachedNumber) {
                resultat = true;
            } else {
                resultat = false;
            }
        }
        return resultat;
    }

    /**
     * Préfixe la position par le marqueur d'expression
     */
    public static MathNode consOf(MathNode expr) {
        MathNode operande;

        // labelNothing is returned unchanged.
        if (expr == LabelKeys.labelNothing) {
            return expr;
        }
        operande = Cell.car(expr);
        // Positions already starting with | or labelExpression are returned unchanged, after a
        // console message.
        if (operande == LabelKeys.labelOperator || operande == LabelKeys.labelExpression) {
            System.out
                    .println("cons_expression, ça commence par " + operande + " : " + expr);
            return expr;
        }
        // For example, (1 0) becomes (expression 1 0).
        return Cell.cons(LabelKeys.labelExpression, expr);
    }

    /**
     * Builds new lists on each call, replacing the values seen by positionFromLeft and
     * positionFromRightB.
     */
    static public void initPatterns() {
        leftPattern = new Cell(LabelKeys.labelParagraph, LabelKeys.labelMatrixLi);
        rightPattern = new Cell(LabelKeys.labelSection, LabelKeys.labelParagraph, LabelKeys.labelMatrixLi);
    }

    /**
     * Follows the position through LayoutBlock nodes down to a paragraph. There it holds only for
     * (0 before) on a paragraph whose single operand TextBox.isAtomic accepts; reaching any other
     * kind of node gives false.
     */
    public static boolean matchesTail(MathNode expression,
                                      MathNode expArgs) {
        boolean resultat = false;

        MathNode operateurArgs = expArgs.getLeft();
        MathNode operateur = Cell.car(expression);
        if (operateurArgs == LabelKeys.labelParagraph) {
            if (operateur == CachedNumber.indexZero && Cell.second(expression) == LabelKeys.labelBefore) {
                MathNode ptr = expArgs.getParent();
                if (Cell.length(ptr) == 1 && TextBox.isAtomic(Cell.car(ptr))) {
                    resultat = true;
                }
            }
        } else if (expArgs instanceof LayoutBlock) {
            expArgs = FormulaParser.findArgument(expArgs, operateur);
            resultat = matchesTail(Cell.cdr(expression),
                    expArgs);
        }
        return resultat;
    }

    /**
     * le curseur est en fin de paragraphe
     */
    public static boolean endsWithMarker(MathNode expression,
                                         MathNode toucheGauche) {
        MathNode pExpression, suiteExp, expArgs;
        boolean resultat = false;

        // The cursor position is copied and normalised with updateMove before any reading.
        pExpression = Cell.copy(expression);
        CursorMovement.updateMove(toucheGauche, pExpression, LabelKeys.labelTop);
        // The prefix to the deepest paragraph or matrix-row group on the path; this depends on
        // leftPattern, which is set by initPatterns.
        suiteExp = positionFromLeft(toucheGauche,
                pExpression);
        // expArgs is the node at that prefix.
        expArgs = simplify(suiteExp, toucheGauche);
        // suiteExp becomes the part of the normalised position after the prefix, read relative to
        // expArgs.
        suiteExp = Cell.nthCell(pExpression, Cell.length(suiteExp));
        resultat = endsWithTerm(suiteExp, expArgs);
        return resultat;
    }

    /**
     * Selon le style d'arguments essaie de déterminer si le curseur est placé à
     * droite
     */
    public static boolean endsWithTerm(MathNode expression,
                                       MathNode expArgs) {
        MathNode operande;
        boolean result = false;

        operande = expArgs.getLeft();
        if (operande == LabelKeys.labelParagraph) {
            // In a paragraph, the cursor must be on its last operand, with behind or inside as the
            // next element.
            if (Cell.carInt(expression) == FormulaParser.getChildCount(expArgs) - 1) {
                operande = Cell.second(expression);
                if (operande == LabelKeys.labelBehind || operande == LabelKeys.labelInside) {
                    result = true;
                }
            }
        } else if (expArgs instanceof LayoutBlock) {
            // Fewer than two elements cannot reach a paragraph together with a marker, so the
            // answer is false.
            if (Cell.length(expression) < 2) {
                result = false;
            } else {
                operande = Cell.car(expression);
                // The walk descends into the indexed operand; node kinds other than paragraphs and
                // blocks give false.
                expArgs = FormulaParser.findArgument(expArgs, operande);
                result = endsWithTerm(Cell.cdr(expression), expArgs);
            }
        }
        return result;
    }

    /**
     * le curseur est en début de paragraphe
     */
    public static boolean beginsWithMarker(MathNode expression,
                                           MathNode toucheGauche) {
        MathNode pExpression, suiteExp, expArgs;
        boolean resultat = false;

        // Same preparation as endsWithMarker, ending with the start-of-paragraph test.
        pExpression = Cell.copy(expression);
        CursorMovement.updateMove(toucheGauche, pExpression, LabelKeys.labelTop);
        suiteExp = positionFromLeft(toucheGauche,
                pExpression);
        expArgs = simplify(suiteExp, toucheGauche);
        suiteExp = Cell.nthCell(pExpression, Cell.length(suiteExp));
        resultat = beginsWithTerm(suiteExp, expArgs);
        return resultat;
    }

    /**
     * Selon le style d'arguments essaie de déterminer si le curseur est placé à
     * gauche
     */
    public static boolean beginsWithTerm(MathNode expression,
                                         MathNode expArgs) {
        MathNode operande;
        boolean resultat = false;

        operande = expArgs.getLeft();
        if (operande == LabelKeys.labelParagraph) {
            // In a paragraph, the cursor must be on operand 0, with before or inside as the next
            // element.
            if (Cell.car(expression) == CachedNumber.indexZero) {
                operande = Cell.second(expression);
                if (operande == LabelKeys.labelBefore || operande == LabelKeys.labelInside) {
                    resultat = true;
                }
            }
        } else if (expArgs instanceof LayoutBlock) {
            // Same descent as endsWithTerm for the start of the paragraph.
            if (Cell.length(expression) < 2) {
                resultat = false;
            } else {
                operande = Cell.car(expression);
                expArgs = FormulaParser.findArgument(expArgs, operande);
                resultat = beginsWithTerm(Cell.cdr(expression), expArgs);
            }
        }
        return resultat;
    }

    /**
     * True when the normalised position starts with before, or when the node is a paragraph and
     * the position starts (0 before).
     */
    public static boolean startsWithValue(MathNode relation, MathNode curseur) {
        boolean result = false;
        MathNode indice, operande;
        // updateMove is given a copy of relation rather than the caller's list.
        indice = Cell.copy(relation);
        CursorMovement.updateMove(curseur, indice, LabelKeys.labelTop);
        operande = Cell.car(indice);
        if (operande == LabelKeys.labelBefore) {
            result = true;
        } else if (curseur.getLeft() == LabelKeys.labelParagraph &&
            Cell.car(indice) == CachedNumber.indexZero
              && Cell.second(indice) == LabelKeys.labelBefore) {
            result = true;
        }
        return result;
    }

    /**
     * la position est au début du noeud d'opérateur donné
     *
     * @param operateur opérateur recherché
     * @param relation  position
     * @param position  noeud courant
     */
    public static boolean isInOrder(MathNode operateur, MathNode relation,
                                    MathNode position) {
        boolean result = false;
        MathNode operande, reflet;
        // Only positions ending with before can be at the start of a node.
        if (Cell.lastElement(relation) != LabelKeys.labelBefore) {
            result = false;
        } else {
            operande = position.getLeft();
            reflet = Cell.car(relation);
            // The node with the requested operator has been reached, so startsWithValue decides.
            if (operateur == operande) {
                result = startsWithValue(relation, position);
            } else if (reflet instanceof Symbol) {
                result = false;
            } else if (position instanceof SymbolBox || position instanceof DigitBox) {
                result = false;
            } else {
                // The walk continues into the operand named by the first element.
                result =
                        isInOrder(operateur, Cell.cdr(relation),
                                FormulaParser.findArgument(position, reflet));
            }
        }
        return result;
    }

    /**
     * décale la position de i
     */
    public static MathNode shiftBy(int i, MathNode pattern) {
        MathNode indice;
        MathNode result;

        // labelNothing is returned unchanged.
        if (pattern == LabelKeys.labelNothing) {
            result = pattern;
        } else {
            indice = Cell.car(pattern);
            // A position starting with a connector gets i added as a new first index. Otherwise
            // the first index is replaced, through Cell.setCar, by i plus its value, so shiftBy(2,
            // (1 0)) gives (3 0).
            if (indice instanceof Cell) {
                result = Cell.cons(CachedNumber.intern(i), pattern);
            } else {
                result = Cell.setCar(pattern,
                        CachedNumber.intern(i + CachedNumber.numberValue(indice)));
            }
        }
        return result;
    }


    /**
     * Remplace un repère Avant/Après par l'indice de l'opérande correspondante
     *
     * @param reference  position à modifier
     * @param expression noeud désigné
     */
    public static void setBound(MathNode reference, MathNode expression) {
        MathNode operande = Cell.car(reference);
        int position;
        // before becomes index 0 and behind becomes the last argument index; any other first
        // element leaves the position untouched.
        if (operande == LabelKeys.labelBefore) {
            position = 0;
        } else if (operande == LabelKeys.labelBehind) {
            position = FormulaParser.getArgumentCount(expression) - 1;
        } else {
            return;
        }
        // The marker moves one cell to the right and its old place gets the index: (before)
        // becomes (0 before), and (behind) on a three-argument node becomes (2 behind).
        Cell.setCdr(reference, Cell.cons(operande, Cell.cdr(reference)));
        Cell.setCar(reference, CachedNumber.intern(position));
    }

    /**
     * @param reference   position à étendre
     * @param expRelation Formule contenant l'expression
     */
    public static void appendInPlace(MathNode reference,
                                             MathNode expRelation) {
        MathNode indices;
        MathNode expostfix;
        MathNode expression;

        // The prefix to the deepest paragraph on the path.
        indices = positionAfter(expRelation,
                reference);
        // Without a paragraph on the path, the position is left as it is.
        if (indices == LabelKeys.labelNothing) {
            return;
        }
        expression = simplify(indices, expRelation);
        // The cell after the prefix is where the marker sits. For (1 before), where operand 1 is a
        // paragraph, it becomes (1 0 before).
        expostfix = Cell.nthCell(reference, Cell.length(indices));
        setBound(expostfix, expression);
    }


    /**
     * Position initiale du curseur d'édition
     */
    public static MathNode initialCursor(EditorBlock rules,
                                         MathNode expression) {
        MathNode afterTerme, indiceTableau, indices;
        int nbFeuilles;

        // Normal editing, outside question and test modes.
        if (!rules.getRules().questionMode && !rules.getRules().testMode) {
            if (expression.getLeft() == LabelKeys.labelParagraph) {
                // le curseur doit se mettre en début de ligne.
                indices =
                        new Cell(CachedNumber.indexZero, LabelKeys.labelBefore);
            } else {
                if (expression instanceof LayoutBlock) {
                    // Other blocks descend through their first operand, adding index 0 at each
                    // level.
                    indices = FormulaParser.getFirstChild(expression);
                    indices =
                            Cell.cons(CachedNumber.indexZero, initialCursor(rules, indices));
                } else {
                    // A leaf puts the cursor before itself.
                    indices = new Cell(LabelKeys.labelBefore);
                }
            }
        } else {
            // Question and test modes start at the first node carrying the answer attribute.
            indiceTableau =  firstPath(expression);
            if (indiceTableau == LabelKeys.labelNothing) {
                indices = LabelKeys.labelNothing;
            } else {
                afterTerme = simplify(indiceTableau, expression);
                // The labelInputDepth attribute gives how many zero indices to add; without it
                // (-1), the result is labelNothing.
                nbFeuilles = MathNode.getAttributeIntOr(afterTerme.getLeft(), LabelKeys.labelInputDepth, -1);
                if (nbFeuilles < 0) {
                    indices = LabelKeys.labelNothing;
                } else {
                    // A depth of 2 at path (3) gives (3 0 0 before).
                    indices = Cell.concatInPlace(indiceTableau, Cell.repeat(CachedNumber.indexZero, nbFeuilles));
                    indices = Cell.append2(indices, LabelKeys.labelBefore);

                }
            }
        }
        return indices;
    }

    /**
     * Return the index of the first location in the expression tree with an
     * answer attribute
     */
    public static MathNode firstPath(MathNode expression) {
        // The attribute searched for is labelWithAnswer.
        return findPath(expression, LabelKeys.labelWithAnswer);
    }

    /**
     * Seek a node which has an attribute
     */
    public static MathNode findPath(MathNode expression, MathNode attribute) {
        MathNode result;
        MathNode position, operateur;
        int compteur;

        // A node without the attribute yields labelNothing.
        if (MathNode.getAttributeNode(expression, attribute) == null) {
            result = LabelKeys.labelNothing;
        } else {
            // Operands are scanned in order; the first one carrying the attribute whose own search
            // succeeds gives the path, and compteur is its index.
            position = expression.getParent();
            compteur = 0;
            for (; ; ) {
                if (position == null) {
                    // null means that this node is the target itself, because no operand leads
                    // further.
                    result = null;
                    break;
                }
                operateur = Cell.car(position);
                if (MathNode.getAttributeNode(operateur,
                        attribute) != null) {
                    result = findPath(operateur, attribute);
                    if (result != LabelKeys.labelNothing) {
                        // The parent puts the operand's index in front of the inner result, so a
                        // target at operand 2 of operand 0 gives (0 2).
                        result = Cell.cons(CachedNumber.intern(compteur), result);
                        break;
                    }
                }
                position = Cell.cdr(position);
                compteur++;
            }
        }
        return result;
    }

    /**
     * descend par les premiers enfants jusqu'à un noeud qui n'est pas un bloc
     */
    public static MathNode unwrapOnce(MathNode expression) {
        MathNode result;
        // Descends through first operands while the node is a LayoutBlock, and returns the first
        // node that is not a block.
        if (expression instanceof LayoutBlock) {
            result = unwrapOnce(FormulaParser
                    .getFirstChild(expression));
        } else {
            result = expression;
        }
        return result;
    }

    /**
     * position du premier enfant de paragraphe d'opérateur expRelation
     */
    public static MathNode findIndexOf(MathNode expression, MathNode expRelation) {
        int compteur = 0;
        MathNode sous_position;
        MathNode position;
        MathNode operateur;

        // Only blocks are searched; anything else yields null.
        if (!(expression instanceof LayoutBlock)) {
            return null;
        }
        position = expression.getParent();
        operateur = expression.getLeft();
        while (position != null) {
            expression = Cell.car(position);
            // The operands of a paragraph are tested on their operator; the operands of other
            // blocks are searched recursively, and the first hit in operand order wins.
            if (operateur == LabelKeys.labelParagraph) {
                if (expression.getLeft() == expRelation) {
                    // The hit's index inside the paragraph, such as (2).
                    return new Cell(CachedNumber.intern(compteur));
                }
            } else {
                sous_position =
                        findIndexOf(expression, expRelation);
                if (sous_position != null) {
                    // The operand's index is put in front of the deeper result, giving paths like
                    // (0 2).
                    return Cell.cons(CachedNumber.intern(compteur),
                                    sous_position);
                }
            }
            position = Cell.cdr(position);
            compteur++;
        }
        return null;
    }

    /**
     * position après le dernier élément
     */
    public static MathNode lastOf(MathNode expression) {
        MathNode operateur, gauche, result;
        // The index of the last operand.
        operateur = CachedNumber.intern(FormulaParser.getChildCount(expression) - 1);
        gauche = expression.getLeft();
        if (gauche == LabelKeys.labelParagraph) {
            // A paragraph puts the cursor behind its last operand.
            result = new Cell(operateur, LabelKeys.labelBehind);
        } else if (expression instanceof LayoutBlock) {
            expression = FormulaParser.getLastChild(expression);
            // Other blocks descend into their last operand: a block whose last operand, at index
            // 2, is a four-operand paragraph gives (2 3 behind).
            result =
                    Cell.cons(operateur, lastOf(expression));
        } else {
            // A leaf puts the cursor behind itself.
            result = new Cell(LabelKeys.labelBehind);
        }
        return result;
    }

    /**
     * Ajoute valeur à l'avant-dernier indice
     *
     * @param indice    position à modifier
     * @param valeur    incrément
     * @param escapeVal Si c'est différent de null, ce sera la nouvelle valeur du
     *                  dernier terme
     */
    public static void setAtIndex(MathNode indice, int valeur, MathNode escapeVal) {
        // The walk stops on the second-to-last element, so that the index before the final marker
        // is the one changed.
        while (Cell.afterSecond(indice) != null) {
            indice = Cell.cdr(indice);
        }
        int position = Cell.carInt(indice);
        position = position + valeur;
        // (1 3 behind) with valeur 1 becomes (1 4 behind).
        Cell.setCar(indice, CachedNumber.intern(position));
        indice = Cell.cdr(indice);
        if (escapeVal != null) {
            // escapeVal replaces the last element, the one after the index just changed.
            Cell.setCar(indice, escapeVal);
        }
    }

    /**
     * Returns the position of the operand of the deepest paragraph on expRelation's path, dropping
     * whatever follows it, or labelNothing.
     */
    public static MathNode removeFromRight(MathNode expression,
            MathNode expRelation) {
        MathNode result;
        MathNode operateurDroit;
        MathNode relation;
        MathNode listeConnecteur;

        // The prefix to the deepest paragraph on the path.
        relation = positionAfter(expression, expRelation);
        // When there is no paragraph, or the position ends at the paragraph itself, the result is
        // labelNothing.
        if (relation == LabelKeys.labelNothing || Cell.length(relation) == Cell.length(expRelation)) {
            result = LabelKeys.labelNothing;
        } else {
            // The element right after the paragraph prefix.
            operateurDroit = Cell.nth(expRelation, Cell.length(relation));
            if (operateurDroit instanceof Cell) {
                // c'est un connecteur
                result = LabelKeys.labelNothing;
            } else {
                listeConnecteur = operateurDroit;
                // For example, (1 2 0 before) with a paragraph at (1) gives (1 2).
                result = Cell.append2(relation, listeConnecteur);
            }
        }
        return result;
    }

    /**
     * Find the nearest location in the tree with approved parents
     *
     * @param targetNode Node to test
     * @param expression the current location
     */
    public static MathNode positionFromLeft(
            MathNode targetNode,
            MathNode expression) {
        // Matches the labelGroup attribute of each operator against leftPattern's values.
        return locateWith(targetNode, expression, LabelKeys.labelGroup, leftPattern);
    }

    /**
     * Same as positionFromLeft, with rightPattern, which also accepts sections.
     */
    public static MathNode positionFromRightB(MathNode ward, MathNode gauche) {
        return locateWith(ward, gauche, LabelKeys.labelGroup, rightPattern);
    }

    /**
     * When relation is known, the search path is the right-side cursor position from shiftSide;
     * the deepest paragraph on that path is then returned.
     */
    public static MathNode appendOnRight(MathNode tailModel, MathNode expression,
                                         MathNode relation) {
        if (relation != LabelKeys.labelNothing) {
            expression = shiftSide(tailModel, relation, "droite");
        }
        return positionAfter(tailModel, expression);
    }

    /**
     * position du paragraphe le plus profond sur le chemin
     *
     * @param references arbre
     * @param gauche     position
     */
    public static MathNode positionAfter(MathNode references, MathNode gauche) {
        // Searches for the deepest labelParagraph operator on the path.
        return locate(references, gauche, LabelKeys.labelParagraph);
    }

    /**
     * Searches for the deepest matrix row on the path.
     */
    public static MathNode positionBefore(MathNode reference, MathNode gauche) {
        return locate(reference, gauche, LabelKeys.labelMatrixLi);
    }

    public static MathNode positionAround(MathNode reference, MathNode gauche) {
        MathNode indices, discretDebut;

        indices = locate(reference, gauche, LabelKeys.labelMatrixLi);
        if (indices == LabelKeys.labelNothing) {
            return indices;
        }
        // The node holding the row found.
        discretDebut = chainRest(indices, reference);
        // When that node is a table-buttons or array-choice node, the path minus its last two
        // elements is searched again, so a row higher up is returned.
        if (discretDebut.getLeft() == LabelKeys.labelTableButtons
                || discretDebut.getLeft() == LabelKeys.labelArrayChoice) {
            indices =
                    positionBefore(reference, Cell.dropLastN(indices, 2));
        }

        return indices;
    }

    /**
     * Operator search that also tests the node at the end of the indices and returns the prefix.
     */
    public static MathNode locate(MathNode expression,
                                  MathNode expPattern, MathNode pattern2) {
        return scanPosition(expression, expPattern, pattern2, null, true, true);
    }

    /**
     * Calcule le chemin jusqu'au noeud le plus profond satisfaisant le critère
     */
    public static MathNode locateWith(
            MathNode expression,
            MathNode gauche, MathNode pattern2,
            MathNode mesQuerelles) {
        // Attribute search with picky and add set.
        return scanPosition(expression, gauche, pattern2, mesQuerelles, true, true);
    }

    public static boolean hasLocation(MathNode expression,
                                      MathNode gauche, MathNode pattern2) {
        // add is false, so success is returned as null; hence the test against labelNothing.
        return scanPosition(expression, gauche, pattern2, null, true, false) != LabelKeys.labelNothing;
    }

    public static boolean hasLocationNoRetry(MathNode expression,
                                             MathNode gauche, MathNode pattern2, MathNode mesQuerelles) {
        // Not picky: the node reached at the end of the indices is not tested, only the nodes
        // above it.
        return scanPosition(expression, gauche, pattern2, mesQuerelles, false, false) != LabelKeys.labelNothing;
    }

    /**
     * picky version
     */
    public static boolean hasLocationPrecise(
            MathNode expression,
            MathNode gauche, MathNode pattern2,
            MathNode mesQuerelles) {
        // Picky: the node at the end of the indices is tested as well.
        return scanPosition(expression, gauche, pattern2, mesQuerelles, true, false) != LabelKeys.labelNothing;
    }

    private static boolean matchesSlot(MathNode operateur, MathNode pattern2) {
        boolean result;

        // labelAll matches any non-null value, a list matches by membership, and anything else
        // must be the same object.
        if (pattern2 == LabelKeys.labelAll) {
            result = operateur != null;
        } else if (pattern2 instanceof Cell) {
            result = Cell.memberCell(operateur, pattern2) != null;
        } else {
            result = operateur == pattern2;
        }
        return result;
    }

    /**
     * sans mesQuerelles, compare l'opérateur à pattern2 ; sinon compare la
     * valeur de son attribut pattern2 à mesQuerelles
     */
    private static boolean matchesValue(MathNode operateur, MathNode pattern2,
                                        MathNode mesQuerelles) {
        if (mesQuerelles == null) {
            return matchesSlot(operateur, pattern2);
        }
        // The value tested is the operator's pattern2 attribute, not the operator itself.
        return matchesSlot(MathNode.getAttributeNode(operateur, pattern2), mesQuerelles);
    }

    /**
     * retrouve le dernier opérateur satisfaisant le critère sur le chemin
     *
     * @param mathTree arbre
     * @param pattern  position
     * @return position ou LabelKeys.labelNothing
     */
    private static MathNode scanPosition(
            MathNode mathTree,
            MathNode pattern, MathNode pattern2,
            MathNode mesQuerelles, boolean picky, boolean add) {
        int profondeur = 0;
        int index = -1;
        MathNode expression;
        MathNode operateur, correction;
        MathNode gauche = pattern;
        MathNode result;
        boolean allowGlue;

        // A position that is not a list yields labelNothing; null is accepted and tests only the
        // root.
        if (pattern != null && !(pattern instanceof Cell)) {
            return LabelKeys.labelNothing;
        }
        try {
            expression = pattern;
            operateur = mathTree.getLeft();
            for (; ; ) {
                correction = Cell.car(expression);
                // The end of the indices is reached when the position is exhausted or sits on a
                // symbol marker.
                allowGlue = expression == null || correction instanceof Symbol;
                // Without picky, the walk stops there before testing the node reached, so only
                // ancestors can match.
                if (!picky && allowGlue) {
                    break;
                }
                // The deepest match wins, because index is overwritten on each match.
                if (matchesValue(operateur,
                        pattern2, mesQuerelles)) {
                    // Mémorisation du dernier indice
                    index = profondeur;
                }

                // A non-index element, or an index beyond the node's operand count, ends the walk.
                if (!(correction instanceof CachedNumber)
                        || CachedNumber.numberValue(correction) >= FormulaParser.getChildCount(mathTree)) {
                    break;
                }
                // Steps into the indexed operand.
                mathTree = FormulaParser
                        .findArgument(mathTree, correction);
                operateur = mathTree.getLeft();
                expression = Cell.cdr(expression);
                profondeur++;
            }
            // With matches at depths 0 and 2 on (1 0 3 before), the result is (1 0). Without add,
            // null stands for success.
            if (index == -1) {
                result = LabelKeys.labelNothing;
            } else if (add) {
                result = Cell.takeFirst(gauche, index);
            } else {
                result = null;
            }
        } catch (Exception ex) {
            // Any exception is logged and reported as labelNothing.
            Log.logError("positionCetOperateur1 : " + ex.getMessage());
            result = LabelKeys.labelNothing;
        }
        return result;
    }

    /**
     * recherche sur le chemin la première relation ou le premier noeud mathématique
     *
     * @param sansQuerelle recherche aussi les opérateurs de comparaison
     * @param getLast      exige une racine unique
     * @param add          renvoie la position trouvée
     * @return Position ou LabelKeys.labelNothing
     */
    public static MathNode scanRelation(MathNode contexte,
                                 MathNode pattern,
                                 boolean sansQuerelle,
                                 boolean getLast,
                                 boolean add) {

        MathNode correction, result;
        MathNode operateur, indice = null;
        MathNode gauche = pattern;
        int position1 = -1;
        int profondeur = 0;
        int index = -1;

        try {
            for (; ; ) {
                operateur = contexte.getLeft();
                if (getLast) {
                    // With getLast, resolveRoot gives the roots of the current node, whose count
                    // is checked below.
                    indice = FormulaParser.resolveRoot(contexte);
                }
                // The first math node on the path, other than a power or marked node, a product, a
                // matrix row or an image, sets position1. With getLast, a root list longer than
                // one stops the scan there.
                if (position1 == -1 && contexte instanceof MathUtils
                        && !FormulaParser.isPowerOrMarked(contexte)
                        && !FormulaParser.isProductOperator(contexte)
                        && operateur != LabelKeys.labelMatrixLi && operateur != LabelKeys.labelImage) {
                    if (getLast && Cell.length(indice) > 1) {
                        break;
                    }
                    position1 = profondeur;
                }
                // Compare operators are recorded at every depth, so the deepest one wins.
                if (sansQuerelle && operateur == LabelKeys.labelCompare) {
                    index = profondeur;
                }
                correction = Cell.car(pattern);
                // The end of the position, or a marker, ends the walk.
                if (correction == null || correction instanceof Symbol) {
                    break;
                }
                if (correction instanceof Cell) {
                    // A connector is resolved through simplify on the remaining list, giving the
                    // node it builds; failure ends the walk.
                    contexte = simplify(pattern, contexte);
                    if (contexte == LabelKeys.labelError) {
                        break;
                    }
                } else {
                    // An index beyond the operand count ends the walk.
                    if (CachedNumber.numberValue(correction) >=
                            FormulaParser.getChildCount(contexte)) {
                        break;
                    }
                    contexte =
                            FormulaParser.findArgument(contexte, correction);
                }
                profondeur++;
                pattern = Cell.cdr(pattern);

            }
            // A compare relation takes precedence over the math node when both are found.
            if (index >= 0) {
                result = add ? Cell.takeFirst(gauche, index) : null;
            } else if (position1 >= 0
                    && (!getLast || Cell.length(indice) == 1)) {
                // With getLast, the math node counts only when the last root list checked has
                // exactly one entry.
                result = add ? Cell.takeFirst(gauche, position1) : null;
            } else {
                result = LabelKeys.labelNothing;
            }
        } catch (Exception ex) {
            Log.logError("premPositionMathOuRelation : " + ex.getMessage());
            // Any exception is logged and reported as labelNothing.
            result = LabelKeys.labelNothing;
        }
        return result;
    }

    /**
     * remplace un connecteur par l'unique opérande non vide qu'il désigne
     *
     * @param afterCursor Expression courante
     * @param references  position à réduire
     */
    public static MathNode contractPattern(MathNode afterCursor, MathNode references) {
        MathNode op1, connecteur;
        MathNode result, expr;
        MathNode indices;
        MathNode operateur;
        MathNode retenu = null;

        // labelNothing and positions starting with | are returned as they are.
        if (references == LabelKeys.labelNothing) {
            return references;
        }
        op1 = Cell.car(references);
        connecteur = Cell.lastElement(references);
        if (op1 == LabelKeys.labelOperator) {
            return references;
        }
        indices = references;
        // A leading labelExpression marker is set aside and restored on the result.
        if (op1 == LabelKeys.labelExpression) {
            indices = Cell.cdr(references);
        }
        // When the last element is a connector, its entries after labelM are the candidate
        // operands, and the position loses the connector.
        if (connecteur instanceof Cell) {
            // le dernier terme est un connecteur
            operateur = Cell.cdr(connecteur);
            indices = Cell.allButLast(indices);
        } else {
            operateur = null;
        }
        // Only a paragraph at the resulting path is contracted; anything else returns the original
        // position.
        expr = simplify(indices, afterCursor);
        if (expr.getLeft() != LabelKeys.labelParagraph) {
            return references;
        }
        if (operateur == null) {
            // Without a connector, every operand of the paragraph is a candidate.
            operateur = Cell.range(0, FormulaParser.getChildCount(expr) - 1);
        }
        // Exactly one non-blank candidate is allowed; a second one returns the original position.
        for (; operateur != null; operateur = Cell.cdr(operateur)) {
            MathNode indice = Cell.car(operateur);
            if (FormulaParser.findArgument(expr, indice).getLeft() != LabelKeys.labelBlank) {
                if (retenu != null) {
                    return references;
                }
                retenu = indice;
            }
        }
        if (retenu == null) {
            return references;
        }
        // For example, (2 (M 0 1 3)), where only operand 3 is non-blank, becomes (2 3).
        result = Cell.append2(indices, retenu);
        if (op1 == LabelKeys.labelExpression) {
            result = Cell.cons(op1, result);
        }
        return result;
    }

    /**
     * cherche la première relation sur le chemin
     */
    public static MathNode firstRelation(MathNode expression,
                                         MathNode pattern) {
        // With sansQuerelle set, a compare relation on the path is preferred to the first math
        // node.
        return scanRelation(expression, pattern, true, false, true);
    }

    /**
     * cherche le premier noeud mathématique et le prolonge d'un indice
     */
    public static MathNode lastRelation(MathNode expression,
                                        MathNode pattern) {
        MathNode result;
        MathNode gauche, bordList;

        // The first math node on the path, ignoring compare relations.
        result = scanRelation(expression, pattern, false, false, true);
        if (result == LabelKeys.labelNothing) {
            // aucune position trouvée
        } else if ((gauche = positionBefore(expression,
                result)) == LabelKeys.labelNothing) {
            // pas de ligne de matrice sur le chemin
        } else {
            // The matrix-row prefix is extended by the index that follows it in result, naming the
            // row's operand on the path.
            bordList = Cell.nth(result, Cell.length(gauche));
            result = Cell.append2(gauche, bordList);
        }
        return result;
    }

    /**
     * cherche le premier noeud mathématique sur le chemin
     */
    public static MathNode lastRelationAlt(MathNode expression,
                                           MathNode pattern) {
        // Same search as the first step of lastRelation, without the matrix-row adjustment.
        return scanRelation(expression, pattern, false, false, true);
    }

    public static MathNode countRelation(MathNode expression,
                                         MathNode pattern) {
        // add is false, so the position is returned rather than the node.
        return findRelation(expression, pattern, false);
    }

    /**
     * Recherche le bloc englobant le plus large sur le chemin
     *
     * @param add renvoie le noeud au lieu de sa position
     */
    public static MathNode findRelation(MathNode expression,
                                        MathNode pattern, boolean add) {
        MathNode correction;
        MathNode operateur;
        MathNode ojet;
        MathNode gauche = pattern;
        MathNode urlTableau = null;
        int nivPlusLarge = -1;
        int i = 0;
        boolean podcastPourUnTableau = false;
        // labelNothing is returned unchanged.
        if (pattern == LabelKeys.labelNothing) {
            return pattern;
        }
        // Walks down until a word or blank node is reached.
        while (expression.getLeft() != LabelKeys.labelWord
                && expression.getLeft() != LabelKeys.labelBlank) {
            // The flag tracks an unbroken run of MathUtils nodes; nivPlusLarge and urlTableau
            // record the top of the latest run, which is the widest math block along the path.
            if (podcastPourUnTableau) {
                podcastPourUnTableau = expression instanceof MathUtils;
            } else if (expression instanceof MathUtils) {
                podcastPourUnTableau = true;
                nivPlusLarge = i;
                urlTableau = expression;
            }
            correction = Cell.car(pattern);
            // A numeric index steps into the operand and continues.
            if (correction instanceof CachedNumber) {
                pattern = Cell.cdr(pattern);
                expression =
                        FormulaParser.findArgument(expression, correction);
                i++;
                continue;
            }
            // A non-index element reached with no math block on the path yields labelNothing.
            if (nivPlusLarge == -1) {
                return LabelKeys.labelNothing;
            }
            operateur = urlTableau.getLeft();
            ojet = MathNode.getAttributeNode(operateur,
                    LabelKeys.labelGroup);
            // Blocks grouped as tables or arrays, as well as images and mtext nodes, are rejected.
            if (ojet != LabelKeys.labelTable && ojet != LabelKeys.labelArray && operateur != LabelKeys.labelImage
                    && operateur != LabelKeys.labelMText) {
                if (add) {
                    return urlTableau;
                }
                return Cell.takeFirst(gauche, nivPlusLarge);
            }
            return LabelKeys.labelNothing;
        }
        // A word or blank node was reached: either that node or the full path walked to it is
        // returned.
        if (add) {
            return expression;
        }
        return Cell.takeFirst(gauche, i);
    }

    /**
     * Complète la position en excluant les opérandes vides aux extrémités du
     * connecteur
     */
    public static MathNode remainderAfter(MathNode debut, MathNode gauche) {
        MathNode n1;
        MathNode indice;
        MathNode liste;
        MathNode pointTeste;
        int taille;

        // Without a paragraph on the path, the position is returned unchanged.
        n1 = positionAfter(debut, gauche);
        if (n1 == LabelKeys.labelNothing) {
            return gauche;
        }
        debut = simplify(n1, debut);
        // indice is the part of the position after the paragraph prefix.
        indice = Cell.nthCell(gauche, Cell.length(n1));
        pointTeste = Cell.car(indice);
        if (pointTeste != null && !(pointTeste instanceof Cell)) {
            // A plain index or marker is appended as is, and anything after it is dropped.
            liste = Cell.car(indice);
        } else {
            if (pointTeste == null) {
                // On sélectionne tous les éléments du modèle
                liste =
                        Cell.range(0, FormulaParser.getChildCount(debut) - 1);
            } else {
                // A connector contributes its entries after the labelM head.
                liste = Cell.cdr(pointTeste);
            }
            pointTeste = Cell.car(liste);
            // On saute l'opérande vide
            if (FormulaParser.findArgument(debut, pointTeste)
                    .getLeft() == LabelKeys.labelBlank) {
                // A blank first operand is removed from the selection.
                liste = Cell.cdr(liste);
            }
            if (liste == null) {
                return LabelKeys.labelNothing;
            }
            pointTeste = Cell.lastElement(liste);
            pointTeste = FormulaParser.findArgument(debut, pointTeste);
            if (pointTeste.getLeft() == LabelKeys.labelBlank) {
                // A blank last operand is removed as well.
                liste = Cell.allButLast(liste);
            }
            taille = Cell.length(liste);
            if (taille == 0) {
                return LabelKeys.labelNothing;
            }
            if (taille == 1) {
                // A single remaining operand becomes a plain index.
                return Cell.append2(n1, Cell.car(liste));
            }
            if (taille == FormulaParser.getChildCount(debut)) {
                // A selection covering every operand is reported as null.
                return null;
            }
            // For example, operands (blank a b) with no selection give (M 1 2).
            liste = Cell.cons(LabelKeys.labelM, liste);
        }
        return Cell.append2(n1, liste);
    }

    /*
    Position dans un vecteur
     */
    public static int indexOfNext(MathNode math, MathNode prochain) {
        MathNode operande = Cell.car(prochain);
        int query;
        // before and inside stand for operand 0, behind for the last operand, and an index for
        // itself.
        if (operande == LabelKeys.labelBefore || operande == LabelKeys.labelInside) {
            query = 0;
        } else   if (operande == LabelKeys.labelBehind) {
            query = FormulaParser.getChildCount(math) - 1;
        } else {
            query = CachedNumber.numberValue(operande);
        }
        return query;
    }


    /**
     * les deux positions suivent le même chemin dans l'expression
     */
    public static boolean sameShape(MathNode expression, MathNode gauche, MathNode expPattern) {

        boolean result = true;

        if ((gauche == LabelKeys.labelNothing || expPattern == LabelKeys.labelNothing)) {
            result = false;
        } else if (!(expression instanceof LayoutBlock)) {
           // A leaf has no operands, so any two positions agree at this point.
           ;// les feuilles de valeurs et de symbole sont tjs identiques
        } else {
            // Both positions must pick the same operand at this level.
            int i = indexOfNext(expression, gauche);
            if (indexOfNext(expression, expPattern)!= i) {
                result = false;
            } else {
                // A position that has run out stays on its last element, so a marker is reused at
                // each deeper level: (before) keeps picking operand 0 all the way down.
                if (Cell.cdr(gauche) != null) {
                    gauche = Cell.cdr(gauche);
                }
                if (Cell.cdr(expPattern) != null) {
                    expPattern = Cell.cdr(expPattern);
                }
                expression = FormulaParser.getArgAt(expression, i);
                result = sameShape(expression, gauche, expPattern);
            }
        }
        return result;
    }

    /**
     * noeud feuille désigné par la position
     *
     * @param gauche expression
     * @param n1     position
     */
    public static MathNode stripVariables(MathNode gauche, MathNode n1) {
        MathNode result;
        // Same descent rule as sameShape, returning the leaf that is reached.
        if ((gauche instanceof LayoutBlock)) {
            int i = indexOfNext(gauche, n1);
            if (Cell.cdr(n1) != null) {
                n1 = Cell.cdr(n1);
            }
            result = stripVariables(
                    FormulaParser.getArgAt(gauche, i), n1);
        } else {
            result = gauche;
        }
        return result;
    }

    /**
     * Si les deux positions divergent, note si la seconde est dans un mot
     */
    public static void recordDirection(MathNode expression, MathNode gauche,
                                       MathNode rcNavire) {

        // An unknown second position changes nothing.
        if (rcNavire == LabelKeys.labelNothing) {
            return;
        }
        // Only when the paths diverge is the shared static FormulaParser.checking set, to true
        // when the second position's leaf is a word and to false otherwise; matching paths leave
        // it as it was.
        if (!sameShape(expression, gauche, rcNavire)) {
            if (stripVariables(expression, rcNavire).getLeft() == LabelKeys.labelWord) {
                FormulaParser.checking = true;
            } else {
                FormulaParser.checking = false;
            }
        }
    }

    /**
     * remplace le dernier terme par l'unique opérande non vide du paragraphe
     */
    public static MathNode rewriteLast(MathNode expression, MathNode destin) {
        MathNode result, elements, operandeFils, operande;
        int position;

        result = null;
        elements = null;
        // The node designated by the whole of destin.
        operandeFils = simplify(destin, expression);
        // Only paragraphs are rewritten.
        if (operandeFils.getLeft() != LabelKeys.labelParagraph) {
            return destin;
        }
        position = singleNonSentinelIndex(operandeFils.getParent());
        // No non-blank operand, or more than one, leaves destin unchanged.
        if (position == -1) {
            return destin;
        }
        // The rewrite works on a copy of destin.
        elements = Cell.copy(destin);
        operande = Cell.lastElement(elements);
        if (operande instanceof Cell) {
            // For a final connector, the paragraph was rebuilt from the listed operands only, so
            // the entry at position + 1, after the labelM head, is the original index. (1 (M 0 2
            // 5)) with only its second listed operand non-blank gives (1 2).
            operande = Cell.nth(operande, position + 1);
            elements = Cell.dropLast(elements);
        } else {
            // For a plain path, the index is appended after it: (1), designating a paragraph whose
            // only non-blank operand is 3, gives (1 3).
            operande = CachedNumber.intern(position);
        }
        result = Cell.append2(elements, operande);


        return result;
    }

    /**
     * Index of the single non-blank operand, or -1 if none/more than one.
     */
    private static int singleNonSentinelIndex(MathNode operandes) {
        int position = -1;
        int appVal = 0;
        int i = 0;
        // (blank x blank) gives 1, while two non-blank operands give -1.
        while (operandes != null) {
            if (Cell.car(operandes).getLeft() != LabelKeys.labelBlank) {
                appVal++;
                position = i;
            }
            i++;
            operandes = Cell.cdr(operandes);
        }
        return appVal == 1 ? position : -1;
    }

    /**
     * le curseur est logiquement à la dernière position
     *
     * @param expression   position
     * @param toucheGauche noeud courant
     */
    public static boolean isTerminalAt(MathNode expression,
                                       MathNode toucheGauche) {
        MathNode pExpression, operateur;
        boolean resultat = false;
        // The position is copied and normalised with updateMove before any reading.
        pExpression = Cell.copy(expression);
        CursorMovement.updateMove(toucheGauche, pExpression, LabelKeys.labelTop);
        operateur = Cell.car(pExpression);
        // A leading behind means the cursor is already at the end.
        if (operateur == LabelKeys.labelBehind) {
            resultat = true;
        } else if (toucheGauche.getLeft() != LabelKeys.labelParagraph) {
            resultat = false;
        } else if (CachedNumber.numberValue(Cell.car(pExpression)) == FormulaParser
                .getChildCount(toucheGauche) - 1 && Cell.second(pExpression) == LabelKeys.labelBehind) {
            // In a paragraph, the position must be (last behind).
            resultat = true;
        }
        return resultat;
    }

    /**
     * la position est à la fin du noeud d'opérateur donné
     */
    public static boolean isReachable(MathNode expression,
                                      MathNode pattern, MathNode ref) {
        MathNode operande;
        boolean resultat = false;
        // Only positions ending with behind can be at the end of a node.
        if (Cell.lastElement(pattern) == LabelKeys.labelBehind) {
            operande = ref.getLeft();
            // The node with the requested operator has been reached, so isTerminalAt decides.
            if (expression == operande) {
                resultat = isTerminalAt(pattern, ref);
            } else {
                operande = Cell.car(pattern);
                if (operande instanceof Symbol) {
                    resultat = false;
                } else if (ref instanceof SymbolBox || ref instanceof DigitBox) {
                    resultat = false;
                } else {
                    // Otherwise the walk descends by the first index, failing on symbols and
                    // leaves.
                    resultat = isReachable(expression, Cell.cdr(pattern),
                            FormulaParser.findArgument(ref, operande));
                }
            }
        }
        return resultat;
    }

    /**
     * position de l'élément de la ligne (rowBox) qui contient la position, LabelKeys.labelNothing
     * hors d'une ligne
     */
    public static MathNode enclosingLine(MathNode expression, MathNode gauche) {
        // The prefix to the deepest paragraph on the path.
        MathNode ligne = positionAfter(expression, gauche);
        // A paragraph must be found, the position must go deeper, and the next element must be a
        // numeric index.
        if (ligne == LabelKeys.labelNothing || Cell.length(gauche) <= Cell.length(ligne)
                || simplify(ligne, expression).getLeft() != LabelKeys.labelParagraph
                || !(Cell.nth(gauche, Cell.length(ligne)) instanceof CachedNumber)) {
            return LabelKeys.labelNothing;
        }
        // The prefix plus one index: with a paragraph at (1), the position (1 3 0 before) gives (1
        // 3).
        return Cell.takeFirst(gauche, Cell.length(ligne) + 1);
    }

    /**
     * Ignores both arguments and returns labelNothing for any input.
     */
    public static MathNode nextCaret(MathNode a0, MathNode a1) {
        // Guess: no line after the cursor needs re-adjusting (the rebuild it feeds, FormulaParser.enclosing/rebuild, is a gap).
        return LabelKeys.labelNothing;
    }
}
