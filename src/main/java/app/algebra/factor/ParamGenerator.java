/*
 * Generates several copies of a selected paragraph, or of a compound node flagged for table
 * generation, by substituting parameter values into a "for" construct, or by expanding a "subst"
 * choice node into one copy per alternative. generateSubstitutions resolves the selection through
 * collectSubstitutions and splices the generated nodes back into the whole expression. For a for
 * node, checkParamList turns its conditions into integer bounds, let definitions and extra
 * constraints. generateValues samples and combines the values, and buildSubstitutionList evaluates
 * the body and builds the copies. Calls share the one-element messages and records arrays, the
 * counters array and the static limits set at the end of the class.
 */
package app.algebra.factor;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.exercise.WidgetModels;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.layout.Unifier;
import app.text.Dialogs;
import app.text.Log;

/**
 * All members are static, so nothing is kept between calls except the four limits below, which the
 * static initializer sets.
 */
public class ParamGenerator
{
    /**
     * Budget for the product of all per-parameter value counts; generateValues takes its
     * paramCount-th root, so two parameters get (int)Math.pow(20000, 0.5) = 141 values each.
     */
    private static int maxTotalValues;
    /**
     * Cap on the combinations kept after filtering. It is also the maxCount reported back when the
     * conditions carry no numeric limit.
     */
    private static int maxSubstitutions;
    /**
     * Number of values checkParamList puts in the numeric limit when called at level 1, overriding
     * any limit given in the conditions.
     */
    private static int maxSingleParamValues;
    /**
     * Limit used when the conditions give no numeric one, and the starting value of maxCount in
     * generateForParam.
     */
    public static int defaultValueCount;
    
    /**
     * The prefix is the translated "generation" key when generation is true and the literal
     * "Reset" otherwise; generateSubstitutions calls this with true when nothing was generated.
     */
    public static void logGenerationMode(final EditorBlock editor, final boolean generation) {
        final String prefix = generation ? Translator.translate("generation") : "Reset";
        Dialogs.showMessage(editor.rootElement, String.valueOf(prefix) + ",  " + Translator.translate("pas_expression") + " : " + Translator.translate("operator_for"));
    }
    
    /**
     * Shows a fixed translated error message in the editor's root element.
     */
    public static void logSubstitutionError(final EditorBlock editor, final boolean flag) {
        Dialogs.showMessage(editor.rootElement, String.valueOf(Translator.translate("erreur")) + ",  " + Translator.translate("ilya_expression") + " : subst");
    }
    
    /**
     * Returns a Cell whose first element is the rewritten whole expression, or null after any
     * refusal, failure or message. A locked editor without durable targets is refused before
     * anything is touched.
     */
    public static MathNode generateSubstitutions(final EditorBlock editor, final MathNode expr) {
        if (editor.locked && !WidgetModels.hasDurableTargets(editor)) {
            Dialogs.showMessage(editor.rootElement, Translator.translate("use_bouton_gene_doc"));
            return null;
        }
        MathNode result;
        // The context is invalidated before generation and laid out again afterwards; an exception
        // is turned into null, so layoutNow still runs.
        editor.context.invalidate();
        try {
            result = collectSubstitutions(editor, expr);
        }
        catch (Exception ex) {
            result = null;
        }
        editor.context.layoutNow();
        // labelFor means the collected messages were already shown, so no further dialog is
        // needed. labelNothing means the selection was not a usable paragraph or table. A plain
        // null falls through to the generic generation message.
        if (result == LabelKeys.labelFor) {
            result = null;
        }
        else if (result == LabelKeys.labelNothing) {
            Dialogs.showMessage(editor.rootElement, Translator.translate("sel_para_ou_tab"));
            result = null;
        }
        else if (result == null) {
            logGenerationMode(editor, true);
        }
        return result;
    }
    
    /**
     * Works on the path to the selection's parent: a trailing Cell step is dropped, and
     * ExprOps.simplify resolves a path against expr. When the selection sits in a matrix line, the
     * path is shortened once more so the whole compound node is used.
     */
    public static MathNode collectSubstitutions(final EditorBlock editor, final MathNode expr) {
        MathNode target = editor.getParentOfSelected();
        if (target == LabelKeys.labelNothing) {
            return LabelKeys.labelNothing;
        }
        if (target != null && Cell.lastElement(target) instanceof Cell) {
            target = Cell.allButLast(target);
        }
        if (target == null) {
            return LabelKeys.labelNothing;
        }
        MathNode selected = ExprOps.simplify(target, expr);
        if (selected.getLeft() == LabelKeys.labelMatrixLi) {
            target = Cell.allButLast(target);
            selected = ExprOps.simplify(target, expr);
        }
        // One-element arrays act as out parameters shared by the whole generation. records gains
        // one entry per produced node, null when nothing was substituted. counters[0] counts
        // failures, counters[2] for nodes and counters[3] subst nodes, and messages accumulates
        // the report.
        final MathNode[] records = new MathNode[1];
        final int[] counters = new int[4];
        final MathNode[] messages = new MathNode[1];
        // A compound node is generated only when its generation attribute is labelTrue; each of
        // its children is then expanded separately at level 0 with mode '0', so subst nodes are
        // not expanded here.
        if (FormulaParser.isCompoundOperator(selected)) {
            if (MathNode.getAttributeNode(selected.getLeft(), LabelKeys.labelTableGeneration) != LabelKeys.labelTrue) {
                return LabelKeys.labelNothing;
            }
            final MathNode generated = expandCandidates(editor, selected, 0, '0', true, messages, records, counters);
            if (messages[0] != null) {
                Dialogs.showMessage(editor.rootElement, MathNode.toText(messages[0], 'V', false));
            }
            // A non-null result alone is not enough: a child without a for is returned unchanged
            // with a null record, so at least one non-null record is required before the
            // expression is rewritten.
            if (generated != null && Cell.skipNulls(records[0]) != null) {
                return new Cell(TreeCursorEdit.replaceBasic(expr, target, generated), LabelKeys.labelNothing, LabelKeys.labelNothing);
            }
            if (messages[0] != null) {
                return LabelKeys.labelFor;
            }
            return null;
        }
        // For a paragraph, container is the path without its last step, and position is the path
        // element at that length, i.e. the index of the paragraph among its siblings.
        if (selected.getLeft() == LabelKeys.labelParagraph) {
            final MathNode container = ExprOps.stripLast(target);
            if (container == LabelKeys.labelError) {
                return LabelKeys.labelNothing;
            }
            final int position = Cell.intAtOr(target, Cell.length(container), -1);
            if (position == -1) {
                return LabelKeys.labelNothing;
            }
            final MathNode containerNode = ExprOps.simplify(container, expr);
            // The paragraph itself is passed with index 0 and no separator; at level 0 a
            // checkParamList message replaces messages[0] instead of being appended.
            final MathNode generated = generateForParam(editor, selected, 0, false, 0, '0', true, messages, records, counters);
            if (messages[0] != null) {
                Dialogs.showMessage(editor.rootElement, MathNode.toText(messages[0], 'V', false));
            }
            if (generated != null && Cell.skipNulls(records[0]) != null) {
                // the generated paragraphs replace the selected one inside its container
                final MathNode siblings = containerNode.getParent();
                final MathNode replaced = FormulaParser.replaceChildren(containerNode, Cell.concat3(Cell.takeFirst(siblings, position), generated, Cell.copy(Cell.nthCell(siblings, position + 1))));
                return new Cell(TreeCursorEdit.replaceBasic(expr, container, replaced), LabelKeys.labelNothing, LabelKeys.labelNothing);
            }
            if (messages[0] != null) {
                return LabelKeys.labelFor;
            }
            return null;
        }
        return LabelKeys.labelNothing;
    }
    
    /**
     * node.getParent() yields the child list here. Each child is replaced by the list
     * generateForParam returns for it, tagged with its position, so one child may become many
     * rows. Returns null when every child produced nothing.
     */
    public static MathNode expandCandidates(final EditorBlock editor, final MathNode node, final int level, final char mode, final boolean emptyOnError, final MathNode[] messages, final MathNode[] records, final int[] counters) {
        MathNode expanded = null;
        int index = 0;
        for (MathNode child = node.getParent(); child != null; child = Cell.cdr(child)) {
            expanded = Cell.concatInPlace(expanded, generateForParam(editor, Cell.car(child), index, false, level, mode, emptyOnError, messages, records, counters));
            ++index;
        }
        if (expanded == null) {
            return null;
        }
        return FormulaParser.replaceChildren(node, expanded);
    }
    
    /**
     * Returns the list of nodes that replaces node. If node contains a for, the for is expanded.
     * Otherwise, in mode 'G' only, a subst node is expanded. In any other case node is returned
     * alone with a null record, so callers can tell that nothing was generated.
     */
    public static MathNode generateForParam(final EditorBlock editor, final MathNode node, final int index, final boolean addSeparator, final int level, final char mode, final boolean emptyOnError, final MathNode[] messages, final MathNode[] records, final int[] counters) {
        final MathNode forPath = ExprOps.findFirst(node, LabelKeys.labelFor, false);
        if (forPath != LabelKeys.labelNothing) {
            if (counters != null) {
                ++counters[2];
            }
            // At nested levels only one for per node is allowed. The first for is blanked with an
            // empty text node and searched for again; a second match is reported with severity 2,
            // counted as a failure, and node is kept unchanged.
            if (level > 0 && messages != null) {
                final MathNode withoutFor = TreeCursorEdit.replaceBasic(node, forPath, MathLayoutBuilder.makeTextNode(""));
                final MathNode secondFor = ExprOps.findFirst(withoutFor, LabelKeys.labelFor, false);
                if (secondFor != LabelKeys.labelNothing) {
                    WidgetModels.appendCibleElement(editor, messages, "", Translator.translateText(editor.getRootElement(), "plusieurs_pour"), ExprOps.simplify(forPath, node), ExprOps.simplify(secondFor, withoutFor), null, 2, true);
                    if (records != null) {
                        records[0] = Cell.append2(records[0], null);
                    }
                    if (counters != null) {
                        ++counters[0];
                    }
                    return new Cell(node);
                }
            }
            // A matrix line whose first child holds a mask contributes no nodes at all.
            if (node.getLeft() == LabelKeys.labelMatrixLi && ExprOps.findFirst(FormulaParser.getFirstChild(node), LabelKeys.labelMask, true) != LabelKeys.labelNothing) {
                return null;
            }
            // The for is expanded only when it sits directly in a paragraph, or when stripping the
            // last step of its path gives labelError; a for anywhere else leaves node unchanged
            // with a null record.
            final MathNode parentPath = ExprOps.stripLast(forPath);
            if (parentPath == LabelKeys.labelError || ExprOps.simplify(parentPath, node).getLeft() == LabelKeys.labelParagraph) {
                final MathNode forNode = ExprOps.simplify(forPath, node);
                final String[] message = { "" };
                // The for node's second child holds the conditions and its first child the body
                // that is generated.
                final MathNode params = checkParamList(editor, FormulaParser.getSecondChild(forNode), level, message);
                // A non-empty message is prefixed with the for operator key. At level 0 it is
                // further marked as an error when params is null and as a remark otherwise, and it
                // replaces messages[0]. At nested levels it is appended with severity 2 or 1.
                if (message[0].length() != 0) {
                    message[0] = "operator_for¤:¤" + message[0];
                    if (level == 0) {
                        message[0] = String.valueOf((params == null) ? "erreur" : "remarque") + "¤:¤" + message[0];
                    }
                    message[0] = Translator.translate(message[0]);
                    if (level > 0) {
                        WidgetModels.appendCibleElement(editor, messages, "    ", message[0], null, null, null, (params == null) ? 2 : 1, false);
                    }
                    else {
                        messages[0] = MathNode.parseParagraph(editor, message[0], true, false, "", LayoutBlock.defaultPage);
                    }
                }
                if (params == null) {
                    return null;
                }
                // generateValues overwrites maxCount[0] with maxSubstitutions or the numeric limit
                // from the conditions, and that value caps the list built below.
                final int[] maxCount = { ParamGenerator.defaultValueCount };
                final MathNode values = generateValues(editor, params, true, level > 0, messages, maxCount);
                // Level 1 reports under the verification key, every other level under the plain
                // generation key.
                final String key = (level == 1) ? "generation_pour_verif" : "generation";
                final int valueCount = Cell.length(values);
                if (level > 0) {
                    WidgetModels.appendCibleElement(editor, messages, "    ", String.valueOf(Translator.translateText(editor.getRootElement(), key)) + " (1) : " + valueCount + " " + Translator.translate("elements"), forNode, null, null, (valueCount == 0) ? 2 : 1, false);
                }
                // When sampling failed, a "generation: 0" paragraph is appended to the messages
                // and nothing is produced.
                if (values == null) {
                    messages[0] = Cell.append2(messages[0], MathNode.parseParagraph(editor, Translator.translate("generation¤:¤0"), true, false, "", LayoutBlock.defaultPage));
                    return null;
                }
                MathNode separator = null;
                // When requested, the separator from TextBox.repeatWord(3, "") follows each
                // generated node.
                if (addSeparator) {
                    separator = TextBox.repeatWord(3, "");
                }
                final MathNode body = FormulaParser.getFirstChild(forNode);
                final MathNode substitutions = buildSubstitutionList(editor, node, forPath, body, values, index, separator, maxCount[0], emptyOnError, records);
                if (level > 0) {
                    final int substitutionCount = Cell.length(substitutions);
                    // A for that yields no distinct, usable substitution is counted as a failure.
                    if (substitutionCount == 0 && counters != null) {
                        ++counters[0];
                    }
                    WidgetModels.appendCibleElement(editor, messages, "    ", String.valueOf(Translator.translateText(editor.getRootElement(), key)) + " (2) : " + substitutionCount + " " + Translator.translate("elements"), body, null, null, (substitutionCount == 0) ? 2 : 1, false);
                }
                return substitutions;
            }
            if (records != null) {
                records[0] = Cell.append2(records[0], null);
            }
            return new Cell(node);
        }
        else {
            MathNode substPath = LabelKeys.labelNothing;
            if (mode == 'G') {
                substPath = ExprOps.findFirst(node, LabelKeys.labelSubst, false);
            }
            if (substPath != LabelKeys.labelNothing) {
                if (counters != null) {
                    ++counters[3];
                }
                return expandCombinations(editor, node, substPath, records);
            }
            if (records != null) {
                records[0] = Cell.append2(records[0], null);
            }
            return new Cell(node);
        }
    }
    
    /**
     * Returns a list of parameter entries (name, lower bound, upper bound, then per-value
     * constraints). An entry headed by labelLet with the let conditions may follow, and last an
     * entry headed by labelCondition with the remaining constraints and the numeric limit.
     * generateValues peels these off in reverse order. On failure it returns null and leaves a
     * message key in message[0].
     */
    public static MathNode checkParamList(final EditorBlock editor, final MathNode conditions, final int level, final String[] message) {
        final MathNode conditionList = flattenOr(conditions);
        if (conditionList == null) {
            message[0] = "pas_de_param";
            return null;
        }
        MathNode params = null;
        MathNode paramNames = null;
        MathNode lets = null;
        MathNode letNames = null;
        MathNode constraints = null;
        MathNode limit = null;
        // Both bounds of a new entry start as this empty placeholder; the bounds check after the
        // loop rejects a parameter whose bound was never set by a comparison.
        final MathNode emptyBound = FormulaParser.placeholder("");
        for (MathNode rest = conditionList; rest != null; rest = Cell.cdr(rest)) {
            final MathNode condition = Cell.car(rest);
            final MathNode kind = condition.getLeft();
            // A condition without variables is either the numeric limit, where a later one
            // replaces an earlier one, or a constant constraint. A constant constraint only leaves
            // a warning, so processing continues.
            MathNode variables = FormulaParser.resolveRoot(condition);
            if (variables == null) {
                if (kind == LabelKeys.labelNumber) {
                    limit = condition;
                }
                else {
                    constraints = Cell.append2(constraints, condition);
                    message[0] = "cond_sans_param";
                    // When the constraint contains the constant e, the warning also shows its
                    // approximate value.
                    if (ExprOps.findFirst(condition, MathUtils.getE(), true) != LabelKeys.labelNothing) {
                        message[0] = String.valueOf(message[0]) + "¤(e=2.7182818)";
                    }
                }
            }
            else if (kind == LabelKeys.labelLet) {
                final MathNode equation = FormulaParser.getFirstChild(condition);
                if (!FormulaParser.isEquation(equation)) {
                    message[0] = "expression_incorrecte¤:¤operator_let";
                    return null;
                }
                final MathNode variable = FormulaParser.getFirstChild(equation);
                if (Cell.findCell(variable, paramNames) != null || variable.getLeft() != LabelKeys.labelVar) {
                    message[0] = "operateur_incorrect¤:¤operator_let";
                    return null;
                }
                if (Cell.findCell(variable, letNames) != null) {
                    message[0] = "operator_let¤:¤deja_utilise_param¤:¤" + MathNode.toTrimmedString(variable);
                    return null;
                }
                letNames = Cell.append2(letNames, variable);
                lets = Cell.append2(lets, condition);
            }
            else {
                // A condition over several variables may use only names already introduced, so a
                // parameter must first appear in a single-variable condition earlier in the list.
                // When the condition is an equation whose left side is the unknown name, the
                // message also notes that a let is missing.
                if (Cell.length(variables) != 1) {
                    while (variables != null) {
                        final MathNode variable = Cell.car(variables);
                        if (Cell.findCell(variable, letNames) == null && Cell.findCell(variable, paramNames) == null) {
                            message[0] = "condition_incorrecte¤:¤" + MathNode.toText(condition, 'V', false) + "¤:¤parametres¤:¤" + MathNode.toParenString(variable);
                            if (FormulaParser.isEquation(condition) && MathNode.areEqual(FormulaParser.getFirstChild(condition), variable)) {
                                message[0] += "¤:¤soit_manquant";
                            }
                            return null;
                        }
                        variables = Cell.cdr(variables);
                    }
                    constraints = Cell.append2(constraints, condition);
                }
                else {
                    final MathNode variable = Cell.car(variables);
                    // A condition on a let variable cannot bound a parameter, so it is kept as a
                    // constraint checked on whole combinations.
                    if (Cell.findCell(variable, letNames) != null) {
                        constraints = Cell.append2(constraints, condition);
                    }
                    else {
                        MathNode entry = Cell.findEntry(params, variable);
                        if (entry == null) {
                            paramNames = Cell.append2(paramNames, variable);
                            // entry layout: name, lower bound, upper bound, then the constraints
                            entry = new Cell(variable, emptyBound, emptyBound);
                            params = Cell.append2(params, entry);
                        }
                        if (!matchCondition(editor, entry, variable, condition)) {
                            message[0] = "condition_incorrecte¤:¤" + MathNode.toText(condition, 'V', false) + "¤:¤parametres¤:¤" + MathNode.toParenString(variable);
                            return null;
                        }
                    }
                }
            }
        }
        if (params == null) {
            message[0] = "pas_de_param";
            return null;
        }
        // Every parameter needs both bounds with lower <= upper; for example, x > 0 and x <= 5
        // give the bounds 1 and 5.
        for (MathNode rest = params; rest != null; rest = Cell.cdr(rest)) {
            final MathNode entry = Cell.car(rest);
            final int lower = MathUtils.isAtomic(Cell.second(entry));
            final int upper = MathUtils.isAtomic(Cell.third(entry));
            if (lower >= CachedNumber.sentinelD || upper >= CachedNumber.sentinelD || lower > upper) {
                message[0] = "bad_bornes¤:¤parametres¤:¤" + MathNode.toParenString(Cell.car(entry));
                return null;
            }
        }
        // Level 1 always uses maxSingleParamValues. Otherwise the default applies only when no
        // numeric limit was given, and a count of 0 keeps the given limit.
        int count = 0;
        if (level == 1) {
            count = ParamGenerator.maxSingleParamValues;
        }
        else if (limit == null) {
            count = ParamGenerator.defaultValueCount;
        }
        if (count > 0) {
            limit = FormulaParser.build(LabelKeys.labelNumber, null, MathUtils.numberFromInt(count), "");
        }
        // The limit is appended after all other constraints; generateValues relies on it being the
        // last one.
        final MathNode allConstraints = Cell.append2(constraints, limit);
        if (lets != null) {
            params = Cell.append2(params, Cell.cons(LabelKeys.labelLet, lets));
        }
        if (allConstraints != null) {
            params = Cell.append2(params, Cell.cons(LabelKeys.labelCondition, allConstraints));
        }
        return params;
    }
    
    /**
     * Turns a condition on param into bounds stored in the entry, or keeps it as a per-value
     * constraint appended after the bounds. Returns false when a comparison cannot be used for
     * this parameter.
     */
    private static boolean matchCondition(final EditorBlock editor, final MathNode bounds, final MathNode param, final MathNode condition) {
        if (condition.getLeft() != LabelKeys.labelCompare) {
            Cell.append2(bounds, condition);
            return true;
        }
        final int countChildren = FormulaParser.getChildCount(condition);
        final MathNode first = FormulaParser.getFirstChild(condition);
        MathNode second = FormulaParser.getSecondChild(condition);
        // The relation is the second element of the comparison's right part; a chained comparison
        // keeps its second relation in the third element.
        MathNode relation = Cell.second(condition.getRight());
        // In a two-sided comparison the relation must have a negation attribute. A "different"
        // relation, or one where param is not a whole side, is kept as a constraint.
        if (countChildren == 2) {
            if (MathNode.getAttributeNode(relation, "negationRelation") == null) {
                return false;
            }
            if (relation == LabelKeys.labelDifferent || (!MathNode.areEqual(first, param) && !MathNode.areEqual(second, param))) {
                Cell.append2(bounds, condition);
                return true;
            }
            if (MathNode.areEqual(second, param)) {
                // parameter on the right: use the left side with the mirrored relation
                second = first;
                relation = MathNode.getAttributeNode(relation, LabelKeys.labelCommutesTo);
            }
            return adjustBounds(editor, bounds, relation, second);
        }
        else {
            // Only a three-part chain such as 1 <= x < 10 is accepted, with param in the middle
            // and a less or less-or-equal first relation. The left end is applied with the
            // mirrored relation and the right end with the chain's second relation.
            if (countChildren != 3) {
                return false;
            }
            if (!MathNode.areEqual(second, param)) {
                return false;
            }
            if (relation != LabelKeys.labelLess && relation != LabelKeys.labelLessOrEqual) {
                return false;
            }
            if (!adjustBounds(editor, bounds, MathNode.getAttributeNode(relation, LabelKeys.labelCommutesTo), first)) {
                return false;
            }
            final MathNode third = FormulaParser.getArgAt(condition, 2);
            return adjustBounds(editor, bounds, Cell.third(condition.getRight()), third);
        }
    }
    
    /**
     * Evaluates valueExpr numerically and tightens the integer bounds; returns false when the
     * value is not numeric. Upper bounds take the floor, minus one for an exact strict bound (x <
     * 5 gives 4, x < 4.5 gives 4). Lower bounds add one unless the value is exact and the relation
     * is not strict (x > 2 gives 3, x >= 2 gives 2). Equality sets both, so x = 2.5 gives upper 2
     * and lower 3 and is later rejected. A bound is replaced only when unset or narrower.
     */
    public static boolean adjustBounds(final EditorBlock editor, final MathNode bounds, final MathNode relation, final MathNode valueExpr) {
        final MathNode evaluateApprox = ExprSimplifier2.evaluateApprox(editor, valueExpr);
        if (!ComplexNumber.isApprox(evaluateApprox)) {
            return false;
        }
        final double realIfReal = ComplexNumber.getRealIfReal(evaluateApprox);
        final double floor = Math.floor(realIfReal);
        int bound = (int)floor;
        if (relation == LabelKeys.labelLess || relation == LabelKeys.labelLessOrEqual || relation == LabelKeys.labelEqual) {
            if (floor == realIfReal && relation == LabelKeys.labelLess) {
                --bound;
            }
            final int upper = MathUtils.isAtomic(Cell.third(bounds));
            if (upper >= CachedNumber.sentinelD || bound < upper) {
                Cell.setAt(bounds, 2, MathUtils.numberFromInt(bound));
            }
        }
        if (relation == LabelKeys.labelGreater || relation == LabelKeys.labelGreaterOrEqual || relation == LabelKeys.labelEqual) {
            if (floor != realIfReal || relation == LabelKeys.labelGreater) {
                ++bound;
            }
            final int lower = MathUtils.isAtomic(Cell.second(bounds));
            if (lower >= CachedNumber.sentinelD || bound > lower) {
                Cell.setAt(bounds, 1, MathUtils.numberFromInt(bound));
            }
        }
        return true;
    }
    
    /**
     * Returns a list of combinations, each a list of (name, value) pairs, or null when a parameter
     * has no admissible value or a let fails. The trailing condition entry is removed first
     * because checkParamList appended it after the let entry.
     */
    public static MathNode generateValues(final EditorBlock editor, MathNode params, final boolean randomize, final boolean verification, final MathNode[] messages, final int[] maxCount) {
        MathNode conditions = Cell.lastElement(params);
        if (Cell.car(conditions) == LabelKeys.labelCondition) {
            params = Cell.dropLast(params);
        }
        else {
            conditions = null;
        }
        MathNode lets = Cell.lastElement(params);
        if (Cell.car(lets) == LabelKeys.labelLet) {
            params = Cell.dropLast(params);
        }
        else {
            lets = null;
        }
        MathNode valueLists = null;
        final int paramCount = Cell.length(params);
        // Spreads the total budget evenly: with 20000, three parameters get (int) 27.14 = 27
        // values each and one parameter gets all 20000.
        final int perParam = (int)Math.pow(ParamGenerator.maxTotalValues, 1.0 / paramCount);
        Log.log("gene", "max_valeurs_les_param=" + ParamGenerator.maxTotalValues + " nb_params=" + paramCount);
        Log.log("gene", "max_valeurs_un_param=" + perParam);
        for (; params != null; params = Cell.cdr(params)) {
            final MathNode values = pickRandomValues(editor, Cell.car(params), perParam, verification, messages);
            Log.log("gene", String.valueOf(Cell.length(values)) + " " + values);
            if (values == null) {
                return null;
            }
            valueLists = Cell.append2(valueLists, values);
        }
        final MathNode firstList = Cell.car(valueLists);
        MathNode otherLists = Cell.cdr(valueLists);
        final MathNode firstName = Cell.car(firstList);
        MathNode combinations = null;
        // Each value of the first parameter starts a combination holding one pair.
        for (MathNode value = Cell.cdr(firstList); value != null; value = Cell.cdr(value)) {
            combinations = Cell.append2(combinations, new Cell(new Cell(firstName, Cell.car(value))));
        }
        // cartesian product with the values of the remaining parameters
        for (; otherLists != null; otherLists = Cell.cdr(otherLists)) {
            final MathNode list = Cell.car(otherLists);
            final MathNode name = Cell.car(list);
            final MathNode values = Cell.cdr(list);
            MathNode extended = null;
            for (; combinations != null; combinations = Cell.cdr(combinations)) {
                final MathNode combination = Cell.car(combinations);
                for (MathNode value = values; value != null; value = Cell.cdr(value)) {
                    // Each new pair is consed in front, so in a finished combination the last
                    // parameter comes first; every combination is multiplied by each value of the
                    // next parameter.
                    extended = Cell.append2(extended, Cell.cons(new Cell(name, Cell.car(value)), combination));
                }
            }
            combinations = extended;
        }
        // The lets are evaluated for every combination in order, adding their pairs, and one
        // failing let aborts the whole generation.
        if (lets != null) {
            final MathNode letList = Cell.cdr(lets);
            MathNode withLets = null;
            for (; combinations != null; combinations = Cell.cdr(combinations)) {
                final MathNode applied = applyLetOperators(editor, Cell.car(combinations), letList, verification, messages);
                if (applied == null) {
                    return null;
                }
                withLets = Cell.append2(withLets, applied);
            }
            combinations = withLets;
        }
        // Only combinations for which every remaining constraint holds are kept; the numeric limit
        // is part of this list.
        if (conditions != null) {
            conditions = Cell.cdr(conditions);
            MathNode accepted = null;
            for (; combinations != null; combinations = Cell.cdr(combinations)) {
                final MathNode combination = Cell.car(combinations);
                if (ExprSimplifier2.allSatisfy(editor, conditions, combination)) {
                    accepted = Cell.append2(accepted, combination);
                }
            }
            combinations = accepted;
        }
        final int total = Cell.length(combinations);
        String summary = "substitutions : " + total;
        if (total > ParamGenerator.maxSubstitutions) {
            summary = String.valueOf(summary) + " --> " + ParamGenerator.maxSubstitutions;
        }
        Log.log("gene", summary);
        // The randomized path takes a random subset of at most maxSubstitutions; otherwise the
        // first maxSubstitutions are kept.
        if (randomize) {
            combinations = Cell.randomPrefix(combinations, ParamGenerator.maxSubstitutions);
        }
        else if (total > ParamGenerator.maxSubstitutions) {
            combinations = Cell.takeFirst(combinations, ParamGenerator.maxSubstitutions);
        }
        // When the last constraint is a numeric node, its value replaces maxSubstitutions as the
        // count for buildSubstitutionList.
        maxCount[0] = ParamGenerator.maxSubstitutions;
        final MathNode lastCondition = Cell.lastElement(conditions);
        if (lastCondition != null && lastCondition.getLeft() == LabelKeys.labelNumber) {
            final int limit = MathUtils.isAtomic(FormulaParser.getFirstChild(lastCondition));
            if (limit < CachedNumber.sentinelD) {
                maxCount[0] = limit;
            }
        }
        Log.log("gene", "maxi=" + maxCount[0]);
        return combinations;
    }
    
    /**
     * Flattens nested labelNatAnd nodes into one flat list of conjuncts; any other node becomes a
     * one-element list.
     */
    private static MathNode flattenOr(final MathNode node) {
        if (FormulaParser.unwrapRoot(node) != LabelKeys.labelNatAnd) {
            return new Cell(node);
        }
        MathNode flattened = null;
        for (MathNode child = node.getParent(); child != null; child = Cell.cdr(child)) {
            flattened = Cell.concatInPlace(flattened, flattenOr(Cell.car(child)));
        }
        return flattened;
    }
    
    /**
     * Appends to the collected messages when collect is true, otherwise shows the text at once in
     * a dialog.
     */
    private static void reportMessage(final EditorBlock editor, final boolean collect, final MathNode[] messages, final String indent, final String text, final MathNode first, final MathNode second, final MathNode third, final int severity, final boolean separate) {
        if (collect) {
            WidgetModels.appendCibleElement(editor, messages, indent, text, first, second, third, severity, separate);
        }
        else {
            Dialogs.showMessage(editor.rootElement, text);
        }
    }
    
    /**
     * Applies the lets in order, each seeing the pairs added before it, and starts from the
     * parameter names as already bound names. The first failure is reported and the combination is
     * rejected with null.
     */
    private static MathNode applyLetOperators(final EditorBlock editor, MathNode substitution, MathNode lets, boolean verification, MathNode[] messages) {
        final MathNode boundNames = Cell.heads(substitution);
        while (lets != null) {
            final MathNode let = Cell.car(lets);
            substitution = applyLetOperator(editor, substitution, boundNames, let, verification, messages);
            if (substitution == null) {
                reportMessage(editor, verification, messages, "    ", Translator.translate("operateur_incorrect¤:¤operator_let"), let, null, null, 2, true);
                return null;
            }
            lets = Cell.cdr(lets);
        }
        return substitution;
    }
    
    /**
     * Returns null unless the let is a two-sided equation defining a plain variable not yet bound.
     * The variable is added to boundNames so a later let cannot redefine it. Its value is the
     * right side with the current substitution applied, generated to 8 digits with an empty result
     * on error.
     */
    private static MathNode applyLetOperator(final EditorBlock editor, final MathNode substitution, final MathNode boundNames, final MathNode let, boolean verification, MathNode[] messages) {
        final MathNode equation = FormulaParser.getFirstChildUnwrapped(let);
        if (!FormulaParser.isEquation(equation) || FormulaParser.getChildCount(equation) != 2) {
            return null;
        }
        final MathNode variable = FormulaParser.getFirstChild(equation);
        if (variable.getLeft() != LabelKeys.labelVar) {
            return null;
        }
        if (Cell.findCell(variable, boundNames) != null) {
            return null;
        }
        Cell.append2(boundNames, variable);
        final MathNode value = generateTerm(editor, Unifier.substituteAt(substitution, 0, FormulaParser.getSecondChildUnwrapped(equation)), 8, true, true, 0);
        return Cell.cons(new Cell(variable, value), substitution);
    }
    
    /**
     * Scans every integer from lower to upper. Each one that meets the parameter's constraints is
     * kept with probability remainingSlots / remainingValues, and always once the values left fit
     * in the slots. For 1..10 and maxCount 3, the first candidate is kept with probability 0.3.
     * Values that fail a constraint still use up remainingValues, so fewer than maxCount may be
     * kept. The returned list starts with the name.
     */
    private static MathNode pickRandomValues(final EditorBlock editor, final MathNode param, final int maxCount, final boolean verification, final MathNode[] messages) {
        final MathNode name = Cell.car(param);
        final int lower = MathUtils.isAtomic(Cell.second(param));
        final int upper = MathUtils.isAtomic(Cell.third(param));
        // Elements from index 3 on are the per-value constraints stored by matchCondition.
        final MathNode constraints = Cell.nthCell(param, 3);
        MathNode values = new Cell(name);
        int picked = 0;
        int remainingSlots = maxCount;
        int remainingValues = upper - lower + 1;
        int candidate = lower;
        while (remainingValues > 0 && remainingSlots > 0) {
            final MathNode number = MathUtils.numberFromInt(candidate);
            if (valueSatisfiesAll(editor, constraints, name, number)) {
                final double random = Math.random();
                // keeps each remaining value with probability slots / values
                if (remainingValues <= remainingSlots || random <= (double)remainingSlots / remainingValues) {
                    ++picked;
                    --remainingSlots;
                    values = Cell.append2(values, number);
                }
            }
            --remainingValues;
            ++candidate;
        }
        if (picked == 0) {
            reportMessage(editor, verification, messages, "    ", Translator.translateWithComponent(editor.rootElement, "pas_valeur_param", name), null, null, null, 2, true);
            return null;
        }
        return values;
    }
    
    /**
     * Each constraint, with value substituted for name, must evaluate to labelTrue; an empty list
     * passes.
     */
    private static boolean valueSatisfiesAll(final EditorBlock editor, MathNode constraints, final MathNode name, final MathNode value) {
        while (constraints != null) {
            if (ExprSimplifier2.evaluateCondition(editor, Unifier.substituteIn(name, value, Cell.car(constraints))) != LabelKeys.labelTrue) {
                return false;
            }
            constraints = Cell.cdr(constraints);
        }
        return true;
    }
    
    /**
     * Starts with direction -1 and ignores whether a calc node was found.
     */
    private static MathNode generateTermSimple(final EditorBlock editor, final MathNode node, final int digits, final boolean keepWrapper) {
        return generateTermWithFlag(editor, node, digits, keepWrapper, -1, new boolean[1]);
    }
    
    /**
     * Text boxes are returned as they are. Non-MathUtils nodes, matrix lines, and nodes carrying
     * both the table and the paragraph attribute are rebuilt child by child. Other nodes are
     * evaluated, through the calc-aware walk if they contain calc markers. An error or exception
     * yields an empty identifier when emptyOnError is set, and the original node otherwise.
     */
    public static MathNode generateTerm(final EditorBlock editor, final MathNode node, final int digits, final boolean keepWrapper, final boolean emptyOnError, final int direction) {
        if (node instanceof TextBox) {
            return node;
        }
        if (!(node instanceof MathUtils) || node.getLeft() == LabelKeys.labelMatrixLi || (MathNode.getAttributeNode(node, LabelKeys.labelWithTable) != null && MathNode.getAttributeNode(node, LabelKeys.labelWithParagraph) != null)) {
            MathNode children = null;
            for (MathNode child = node.getParent(); child != null; child = Cell.cdr(child)) {
                children = Cell.append2(children, generateTerm(editor, Cell.car(child), digits, keepWrapper, emptyOnError, direction));
            }
            return FormulaParser.replaceChildren(node, children);
        }
        try {
            MathNode result;
            if (ExprOps.findFirst(node, new Cell(LabelKeys.labelCalcQ, LabelKeys.labelCalcD), true) != LabelKeys.labelNothing) {
                result = generateTermSimple(editor, node, digits, keepWrapper);
            }
            else {
                result = ExprSimplifier2.simplifyPasses(editor, node, digits, direction);
            }
            if (result == LabelKeys.labelError) {
                return emptyOnError ? MathLayoutBuilder.makeIdentNode("") : node;
            }
            return result;
        }
        catch (Exception ex) {
            return emptyOnError ? MathLayoutBuilder.makeIdentNode("") : node;
        }
    }
    
    /**
     * A calcQ node forces direction -1 and a calcD node direction 1 for its subtree. Children are
     * processed first, and labelError from any child ends the walk at once. A calc node is
     * replaced by its first child unless that child is a wrapper or keepWrapper is set. Any other
     * node is simplified only when no calc node lies beneath it, so calc results are not
     * simplified a second time; containsCalc carries that fact up to the caller.
     */
    private static MathNode generateTermWithFlag(final EditorBlock editor, final MathNode node, final int digits, final boolean keepWrapper, int direction, final boolean[] containsCalc) {
        final MathNode left = node.getLeft();
        if (left == LabelKeys.labelCalcQ) {
            direction = -1;
        }
        else if (left == LabelKeys.labelCalcD) {
            direction = 1;
        }
        if (node instanceof TextBox || node instanceof SymbolBox || left == LabelKeys.labelNat) {
            return node;
        }
        MathNode children = null;
        final boolean[] childContainsCalc = new boolean[1];
        for (MathNode child = node.getParent(); child != null; child = Cell.cdr(child)) {
            childContainsCalc[0] = false;
            final MathNode generated = generateTermWithFlag(editor, Cell.car(child), digits, keepWrapper, direction, childContainsCalc);
            if (childContainsCalc[0]) {
                containsCalc[0] = true;
            }
            if (generated == LabelKeys.labelError) {
                return generated;
            }
            children = Cell.append2(children, generated);
        }
        final MathNode replaceChildren = FormulaParser.replaceChildren(node, children);
        if (left == LabelKeys.labelCalcQ || left == LabelKeys.labelCalcD) {
            containsCalc[0] = true;
            final MathNode firstChild = FormulaParser.getFirstChild(replaceChildren);
            if (FormulaParser.isWrapper(firstChild) || keepWrapper) {
                return replaceChildren;
            }
            return firstChild;
        }
        else {
            if (containsCalc[0]) {
                return replaceChildren;
            }
            return ExprSimplifier2.simplifyPasses(editor, replaceChildren, digits, direction);
        }
    }
    
    /**
     * The alternatives are the children of the node one step below substPath. Each gives a copy of
     * node with that slot replaced by the alternative's first child. Each copy records labelSubst,
     * so collectSubstitutions counts it as generated.
     */
    private static MathNode expandCombinations(final EditorBlock editor, final MathNode node, final MathNode substPath, final MathNode[] records) {
        final MathNode choicesPath = Cell.appendInt(Cell.copy(substPath), 1);
        MathNode choice = ExprOps.simplify(choicesPath, node).getParent();
        MathNode expanded = null;
        while (choice != null) {
            expanded = Cell.append2(expanded, TreeCursorEdit.replaceBasic(node, choicesPath, FormulaParser.getFirstChild(Cell.car(choice))));
            if (records != null) {
                records[0] = Cell.append2(records[0], LabelKeys.labelSubst);
            }
            choice = Cell.cdr(choice);
        }
        return expanded;
    }
    
    /**
     * First pass: evaluates body for each substitution to 8 digits and keeps only results that are
     * not errors and not already seen. Second pass: takes a random subset of at most maxCount and
     * rebuilds target for each one. Each record holds body, substitution, forPath, target and the
     * index.
     */
    public static MathNode buildSubstitutionList(final EditorBlock editor, final MathNode target, final MathNode forPath, final MathNode body, MathNode substitutions, final int index, final MathNode separator, final int maxCount, final boolean emptyOnError, final MathNode[] records) {
        // A body containing calc markers goes through the calc-aware walk; any other body is
        // simplified directly with direction -1.
        final boolean hasCalc = ExprOps.findFirst(body, new Cell(LabelKeys.labelCalcQ, LabelKeys.labelCalcD), true) != LabelKeys.labelNothing;
        MathNode seen = null;
        MathNode distinct = null;
        // keep only substitutions that give distinct results
        while (substitutions != null) {
            final MathNode substitution = Cell.car(substitutions);
            final MathNode substituted = Unifier.substituteAt(substitution, 0, body);
            MathNode result;
            try {
                if (hasCalc) {
                    result = generateTermSimple(editor, substituted, 8, false);
                }
                else {
                    result = ExprSimplifier2.simplifyPasses(editor, substituted, 8, -1);
                }
            }
            catch (Exception ex) {
                result = LabelKeys.labelError;
            }
            if (result != LabelKeys.labelError && Cell.findCell(result, seen) == null) {
                seen = Cell.append2(seen, result);
                distinct = Cell.append2(distinct, new Cell(result, substitution));
            }
            substitutions = Cell.cdr(substitutions);
        }
        substitutions = Cell.randomPrefix(distinct, maxCount);
        MathNode generated = null;
        // The for node is replaced by this fixed number before the whole target is generated. A
        // copy is kept only if the number is still found unchanged at forPath, and the precomputed
        // result is then put there.
        final MathNode marker = MathUtils.numberFromInt(1003);
        while (substitutions != null) {
            final MathNode pair = Cell.car(substitutions);
            final MathNode result = Cell.car(pair);
            final MathNode substitution = Cell.second(pair);
            final MathNode term = generateTerm(editor, Unifier.substituteAt(substitution, 0, TreeCursorEdit.replaceBasic(target, forPath, marker)), 8, false, emptyOnError, 0);
            if (MathNode.areEqual(ExprOps.simplify(forPath, term), marker)) {
                generated = Cell.append2(generated, TreeCursorEdit.replaceBasic(term, forPath, result));
                if (separator != null) {
                    generated = Cell.append2(generated, separator);
                }
                if (records != null) {
                    records[0] = Cell.append2(records[0], Cell.appendInt(new Cell(body, substitution, forPath, target), index));
                }
            }
            substitutions = Cell.cdr(substitutions);
        }
        return generated;
    }
    
    static {
        // With these values, a single-parameter for with no numeric condition samples up to 20000
        // values, keeps at most 5000 combinations, and produces at most 100 distinct copies.
        ParamGenerator.maxTotalValues = 20000;
        ParamGenerator.maxSubstitutions = 5000;
        ParamGenerator.maxSingleParamValues = 500;
        ParamGenerator.defaultValueCount = 100;
    }
}
