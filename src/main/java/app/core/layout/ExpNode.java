package app.core.layout;

import app.calc.AppConfig;
import app.text.Dialogs;
import app.text.Log;

public abstract class ExpNode extends Value {

    public static boolean initialized = false;
    public static boolean checking = false;
    public static char separator = '\u00b6';

    private MathNode head;
    private MathNode args;
    private MathNode children;
    protected String label;
    protected MathNode currentExpression;
    protected MathNode rightBound;
    protected MathNode middleBound;
    protected int firstIndex;
    protected int depth;
    protected int thirdIndex;
    protected int arity;

    private static int cacheSize = 3977;
    private static Value[] cache;

    public static long counter = 0L;

    private static int nodeCounter = 0;

    private static MathNode currentTarget = null;

    public static String activeChar = " ";
    public static MathNode activeNode = null;
    private static boolean textMode = false;

    /**
     * The -1 fields mark cached layout values as not yet computed, and counter rises once per node
     * built. The setRight call wraps the second argument under the labelInfo marker.
     */
    protected ExpNode(MathNode expr, MathNode other, MathNode third, String label) {
        counter++;
        cols = CachedNumber.sentinelA;
        owner = null;
        setLeft(expr);
        setRight(other);
        setNext(third);
        this.label = label;
        this.currentExpression = null;
        this.rightBound = null;
        this.middleBound = null;
        this.firstIndex = -1;
        this.depth = -1;
        this.thirdIndex = -1;
    }

    @Override
    public MathNode getLeft() {
        return head;
    }

    @Override
    public void setLeft(MathNode expr) {
        head = expr;
    }

    @Override
    public MathNode getNext() {
        return args;
    }

    @Override
    public MathNode getRight() {
        return Cell.second(args);
    }

    // the stored list always starts with the labelInfo marker
    @Override
    public void setRight(MathNode expr) {
        if (expr == null) {
            args = expr;
        }
        else if (!(expr instanceof Cell)) {
            args = new Cell(LabelKeys.labelInfo, expr);
        }
        else if (Cell.first(expr) == LabelKeys.labelInfo) {
            args = expr;
        }
        else {
            args = new Cell(LabelKeys.labelInfo, expr);
        }
    }

    @Override
    public MathNode getParent() {
        return children;
    }

    @Override
    public void setNext(MathNode expr) {
        children = expr;
    }

    @Override
    public int getPriority() {
        return StyleCodes.getSizeFromCode(getText());
    }

    @Override
    public String getText() {
        return this.label;
    }

    @Override
    public MathNode getSubscript() {
        // A value of -1 means not yet computed. initialize is a no-op in this class, so the check
        // runs again on every call until a subclass or setValueAt sets firstIndex.
        if (firstIndex == -1) {
            initialize("");
        }
        return currentExpression;
    }

    @Override
    public MathNode getSecondaryChild() {
        if (firstIndex == -1) {
            initialize("");
        }
        return rightBound;
    }

    @Override
    public MathNode getTertiaryChild() {
        return middleBound;
    }

    @Override
    public int getCount() {
        if (firstIndex == -1) {
            initialize("");
        }
        return firstIndex;
    }

    /**
     * A LayoutBlock returns its count unscaled and ignores index. Other nodes scale the count by
     * index.
     */
    @Override
    public int getValueAt(int index) {
        if (this instanceof LayoutBlock) {
            return this.getCount();
        }
        else {
            return StyleCodes.scaleBy(index, this.getCount());
        }
    }

    @Override
    public void setValueAt(int index) {
        // Setting any value other than -1 also stops the lazy initialize call in getFlags and
        // getDepth, because those getters test firstIndex, not their own field.
        this.firstIndex = index;
        return;
    }

    @Override
    public int getFlags() {
        if (firstIndex == -1) {
            initialize("");
        }
        return depth;
    }

    @Override
    public int getStyle(int index) {
        if (this instanceof LayoutBlock) {
            return this.getFlags();
        }
        else {
            return StyleCodes.scaleBy(index, this.getFlags());
        }
    }

    @Override
    public int getDepth() {
        if (firstIndex == -1) {
            initialize("");
        }
        return thirdIndex;
    }

    @Override
    public int getOffset(int index) {
        if (this instanceof LayoutBlock) {
            return this.getDepth();
        }
        else {
            return StyleCodes.scaleBy(index, this.getDepth());
        }
    }

    /**
     * Negator and ScriptBox report a fixed count of 1 and 2 whatever the list holds. Any other
     * node reports its list length.
     */
    public static int getArgumentCount(MathNode expr) {
        if (expr instanceof Negator) {
            return 1;
        }
        if (expr instanceof ScriptBox) {
            return 2;
        }
        return Cell.length(expr.getParent());
    }

    public static int getChildCount(MathNode expr) {
        return Cell.length(expr.getParent());
    }

    /**
     * Accepts either a bare list or a node, whose list is then used.
     */
    public static MathNode getArgAt(MathNode expr, int index) {
        MathNode list;
        if (expr instanceof Cell) {
            list = expr;
        }
        else {
            list = expr.getParent();
        }
        return Cell.nth(list, index);
    }

    /**
     * A negative index gives a new symbol built from the node's text instead of a list entry.
     */
    public static MathNode getArgOrSymbol(MathNode expr, int index) {
        if (index < 0) {
            return newSymbol(expr.getText());
        }
        return getArgAt(expr, index);
    }

    // key is either a number (position) or the operator of the wanted argument
    public static MathNode findArgument(MathNode expr, MathNode key) {
        MathNode list;
        if (expr instanceof Cell) {
            list = expr;
        }
        else {
            list = expr.getParent();
        }
        if (key instanceof CachedNumber) {
            return Cell.nth(list, CachedNumber.intValue(key));
        }
        for (; list != null; list = Cell.rest(list)) {
            MathNode argument = Cell.first(list);
            if (argument.getLeft() == key) {
                return argument;
            }
        }
        return null;
    }

    /**
     * Indexes past the fixed operand count of a Negator or ScriptBox give null even when the list
     * holds more entries.
     */
    public static MathNode getOperandAt(MathNode expr, int index) {
        if (expr instanceof Negator && index > 0) {
            return null;
        }
        if (expr instanceof ScriptBox && index > 1) {
            return null;
        }
        return Cell.nth(expr.getParent(), index);
    }

    /**
     * Returns the argument just past the fixed operands, which is index 1 for a Negator and index
     * 2 for a ScriptBox. It gives null for other node types and when that argument is missing or
     * an absent slot.
     */
    public static MathNode getOptionalArg(MathNode expr) {
        int index;
        if (expr instanceof Negator) {
            index = 1;
        }
        else {
            if (!(expr instanceof ScriptBox)) {
                return null;
            }
            index = 2;
        }
        MathNode argument = Cell.nth(expr.getParent(), index);
        if (isAbsentSlot(argument)) {
            return null;
        }
        return argument;
    }

    /**
     * Same as getOptionalArg, one position further on: index 2 for a Negator, index 3 for a
     * ScriptBox.
     */
    public static MathNode getSecondOptionalArg(MathNode expr) {
        int index;
        if (expr instanceof Negator) {
            index = 2;
        }
        else {
            if (!(expr instanceof ScriptBox)) {
                return null;
            }
            index = 3;
        }
        MathNode argument = Cell.nth(expr.getParent(), index);
        if (isAbsentSlot(argument)) {
            return null;
        }
        return argument;
    }

    /**
     * Follows first children until a SymbolBox or DigitBox is reached. No other type ends the
     * descent.
     */
    public static MathNode firstLeaf(MathNode expr) {
        if (!(expr instanceof SymbolBox) && !(expr instanceof DigitBox)) {
            return firstLeaf(getFirstChild(expr));
        }
        return expr;
    }

    public static MathNode getFirstChild(MathNode expr) {
        return Cell.first(expr.getParent());
    }

    public static MathNode getFirstChildUnwrapped(MathNode expr) {
        return unwrap(Cell.first(expr.getParent()));
    }

    public static MathNode getSecondChild(MathNode expr) {
        return Cell.second(expr.getParent());
    }

    public static MathNode getSecondChildUnwrapped(MathNode expr) {
        return unwrap(Cell.second(expr.getParent()));
    }

    public static MathNode getLastChild(MathNode expr) {
        return Cell.last(expr.getParent());
    }

    /**
     * Applies only when the operand count is exactly 1. The operand is taken from the second list
     * entry, and an absent slot gives null.
     */
    public static MathNode getUnaryOperand(MathNode expr) {
        if (getOperandCount(expr) != 1) {
            return null;
        }
        MathNode operand = Cell.second(expr.getParent());
        if (operand != null && !isAbsentSlot(operand)) {
            return operand;
        }
        return null;
    }

    public static MathNode getMainOperand(MathNode expr) {
        if (expr instanceof Negator) {
            return Cell.first(expr.getParent());
        }
        if (expr instanceof ScriptBox) {
            Cell.second(expr.getParent());
        }
        return Cell.last(expr.getParent());
    }

    /**
     * A slot is recognised by the slotOperator operator with slotTag as its first child. The value
     * from getRight then tells its state: null is empty, and freshMark, absentMark or boundMark
     * give the others.
     */
    public static boolean isSlot(MathNode expr) {
        if (expr == null) {
            return false;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag) {
            return true;
        }
        return false;
    }

    public static boolean isEmptySlot(MathNode expr) {
        if (expr == null) {
            return false;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag
                && expr.getRight() == null) {
            return true;
        }
        return false;
    }

    public static boolean isFreshSlot(MathNode expr) {
        if (expr == null) {
            return false;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag
                && expr.getRight() == CachedNumber.freshMark) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other slot predicates, null counts here as absent, so a missing optional argument
     * and an absent slot are treated the same.
     */
    public static boolean isAbsentSlot(MathNode expr) {
        if (expr == null) {
            return true;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag
                && expr.getRight() == CachedNumber.absentMark) {
            return true;
        }
        return false;
    }

    public static boolean isBoundSlot(MathNode expr) {
        if (expr == null) {
            return false;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag
                && expr.getRight() == CachedNumber.boundMark) {
            return true;
        }
        return false;
    }

    /**
     * True for any non-null node that is not a slot, and for a slot with a null marker. False only
     * for null and for marked slots.
     */
    public static boolean isOpenSlot(MathNode expr) {
        if (expr == null) {
            return false;
        }
        if (expr.getLeft() == LabelKeys.slotOperator && getFirstChild(expr) == LabelKeys.slotTag
                && expr.getRight() != null) {
            return false;
        }
        return true;
    }

    // rebuilds the tree, replacing every fresh slot with a new one
    public static MathNode renewSlots(MathNode expr) {
        if (!(expr instanceof Formula)) {
            return expr;
        }
        if (isFreshSlot(expr)) {
            return newSlot();
        }
        if (expr instanceof SymbolBox) {
            return expr;
        }
        MathNode actifs = expr.getParent();
        MathNode copies = null;
        for (; actifs != null; actifs = Cell.rest(actifs)) {
            copies = Cell.append(copies, renewSlots(Cell.first(actifs)));
        }
        return withChildren(expr, copies);
    }

    public static boolean hasFilledSlot(MathNode expr, boolean countApply) {
        if (!(expr instanceof Formula)) {
            return false;
        }
        // Empty, fresh and bound slots all count as filled. Only absent slots do not.
        if (isSlot(expr)) {
            return !isAbsentSlot(expr);
        }
        // With countApply, an application or derivation operator counts as filled without looking
        // at its operands.
        if (countApply && (expr.getLeft() == LabelKeys.opApply || expr.getLeft() == LabelKeys.operDerivateur)) {
            return true;
        }
        if (expr instanceof SymbolBox) {
            return false;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            if (hasFilledSlot(Cell.first(actifs), countApply)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsOperator(MathNode expr, MathNode operators) {
        if (!(expr instanceof Formula)) {
            return false;
        }
        if (operators != null && !(operators instanceof Cell)) {
            operators = new Cell(operators);
        }
        return containsOperatorIn(expr, operators);
    }

    private static boolean containsOperatorIn(MathNode expr, MathNode operators) {
        if (expr instanceof SymbolBox) {
            return false;
        }
        if (Cell.member(expr.getLeft(), operators) != null) {
            return true;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            if (containsOperatorIn(Cell.first(actifs), operators)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDerivedOperator(MathNode expr) {
        if (!(expr instanceof Formula)) {
            return false;
        }
        if (expr instanceof SymbolBox) {
            return false;
        }
        MathNode operator = expr.getLeft();
        if (isMatchingType(operator) && MathNode.getAttributeNode(operator, (Object) LabelKeys.labelD) != null) {
            return true;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            if (hasDerivedOperator(Cell.first(actifs))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fraction adds 2 and a subscript or superscript adds 1, summed over the whole tree. A
     * fraction whose numerator holds a superscript weighs 3.
     */
    public static int heightWeight(MathNode expr) {
        if (expr instanceof SymbolBox) {
            return 0;
        }
        MathNode operator = expr.getLeft();
        int weight = 0;
        if (operator == LabelKeys.fraction) {
            weight += 2;
        }
        if (operator == LabelKeys.subscript || operator == LabelKeys.superscript) {
            weight++;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            weight += heightWeight(Cell.first(actifs));
        }
        return weight;
    }

    // target is either one operator or a list of operators
    public static int countOperator(MathNode expr, MathNode target) {
        int count = 0;
        MathNode operator = expr.getLeft();
        if (operator == target || target instanceof Cell && Cell.member(operator, target) != null) {
            count++;
        }
        if (expr instanceof SymbolBox) {
            return count;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            count += countOperator(Cell.first(actifs), target);
        }
        return count;
    }

    /**
     * While currentTarget is null, only nodes whose operator is null are counted.
     */
    public static int countCurrentTarget(MathNode expr) {
        return countOperator(expr, currentTarget);
    }

    /**
     * Mode 0 counts only fresh slots and mode 1 only empty ones. Any other mode counts both.
     */
    public static int countMismatchedSlots(MathNode expr, int mode) {
        int count = 0;
        if (isEmptySlot(expr) && mode != 0) {
            count++;
        }
        else if (isFreshSlot(expr) && mode != 1) {
            count++;
        }
        if (expr instanceof SymbolBox) {
            return count;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            count += countMismatchedSlots(Cell.first(actifs), mode);
        }
        return count;
    }

    /**
     * Adds 1 per level of fraction, radical, matrix or stack kind on the deepest path. A fraction
     * inside a radical gives 2, and null gives 0.
     */
    public static int nestingLevel(MathNode expr) {
        if (expr != null && !(expr instanceof SymbolBox)) {
            MathNode kind = MathNode.getAttributeNode(expr.getLeft(), (Object) LabelKeys.labelKind);
            int own = 0;
            int deepest = 0;
            if (kind == LabelKeys.fraction || kind == LabelKeys.radical || kind == LabelKeys.matrix
                    || kind == LabelKeys.stack) {
                own = 1;
            }
            for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
                deepest = Math.max(deepest, nestingLevel(Cell.first(actifs)));
            }
            return own + deepest;
        }
        return 0;
    }

    /**
     * A leaf counts 1, and so does a node with no children.
     */
    public static int treeDepth(MathNode expr) {
        if (expr instanceof SymbolBox) {
            return 1;
        }
        int deepest = 0;
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            deepest = Math.max(deepest, treeDepth(Cell.first(actifs)));
        }
        return 1 + deepest;
    }

    public static int nodeCount(MathNode expr) {
        if (expr instanceof SymbolBox) {
            return 1;
        }
        int total = 0;
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            total += nodeCount(Cell.first(actifs));
        }
        return 1 + total;
    }

    public void initialize(String text) {
        return;
    }

    /**
     * sort and operand count pick the concrete class. For Dicod, arity 0, 1 and 2 and arity 101 or
     * more are built. Arity 3 to 100 is only warned about and yields null. Dico builds a
     * LayoutBlock for any arity.
     */
    public static MathNode createExpression(MathNode oper,
            MathNode first,
            MathNode args,
            String text) {

        MathNode sort = MathNode.getAttributeNode(oper, (Object) LabelKeys.labelRuleCode);
        int arity = getOperandCount(oper);

        // For Dicod with operands, a null list, a null argument or a Symbol argument is fatal, and
        // the first problem found stops the scan.
        if (sort == LabelKeys.Dicod) {
            String problem = "";
            if (arity != 0) {
                if (args == null) {
                    problem = "liste d'arguments nulle";
                }
                else {
                    for (MathNode actifs = args; actifs != null && problem.isEmpty(); actifs = Cell.rest(actifs)) {
                        MathNode argument = Cell.first(actifs);
                        if (argument == null) {
                            problem = "argument null";
                        }
                        else if (argument instanceof Symbol) {
                            problem = "argument symbole";
                        }
                    }
                }
            }
            if (!problem.isEmpty()) {
                Dialogs.showFatal("creationExpress, oper=" + oper + " larg=" + args + " : " + problem);
            }
        }

        MathNode resu;
        if (sort == LabelKeys.Dicod) {
            if (arity == 0) {
                resu = SymbolBox.expandArgs(oper, first, args, text);
            }
            else if (arity == 1) {
                resu = Negator.expandArgs(oper, first, args, text);
            }
            else if (arity == 2) {
                resu = ScriptBox.expandArgs(oper, first, args, text);
            }
            else if (arity >= 101) {
                resu = new MathLayoutBuilder(oper, first, args, text);
            }
            else {
                Log.warn("creationExpress, oper=" + oper + " larg=" + args
                        + " sorte=Dico.math, ari=" + arity + " resu:=null");
                resu = null;
            }
        }
        else if (sort == LabelKeys.Dico) {
            resu = new LayoutBlock(oper, first, args, text);
        }
        else if (sort == LabelKeys.Dicot) {
            if (arity == 0) {
                resu = new DigitBox(oper, first, args, text);
            }
            else if (arity >= 101) {
                resu = new RowBox(oper, first, args, text);
            }
            else {
                Log.warn("creationExpress, oper=" + oper + " larg=" + args
                        + " sorte=Dico.texte, ari=" + arity + " resu:=null");
                resu = null;
            }
        }
        else {
            Log.warn("creationExpress, oper=" + oper + " larg=" + args
                    + " sorte=" + sort + " resu:=null");
            resu = null;
        }

        // In compact mode each call takes the next number, so reference numbers follow creation
        // order.
        if (AppConfig.isCompact) {
            nodeCounter++;
            MathNode.setAttributeAt(resu, nodeCounter, LabelKeys.labelReferenceNumber);
        }
        return resu;
    }

    protected static MathNode getRootOf(MathNode expr) {
        if (expr instanceof ExpNode) {
            expr = expr.getLeft();
        }
        return getAttributeNode(expr, (Object) LabelKeys.labelDerivRoot);
    }

    /**
     * For an ExpNode the type is read from its operator. For any other node it is read from the
     * node itself.
     */
    public static MathNode getTypeOf(MathNode expr) {
        if (expr instanceof ExpNode) {
            return getAttributeNode(expr.getLeft(), (Object) LabelKeys.labelType);
        }
        else {
            return getAttributeNode(expr, (Object) LabelKeys.labelType);
        }
    }

    public static boolean hasDefinition(MathNode expr) {
        if (expr instanceof ExpNode) {
            expr = expr.getLeft();
        }
        if (getAttributeNode(expr, (Object) LabelKeys.labelF) != null) {
            return true;
        }
        return false;
    }

    /**
     * labelF means a definition for every index. Otherwise the index must appear in the labelF2
     * list.
     */
    public static boolean hasDefinitionFor(MathNode expr, int index) {
        if (expr instanceof ExpNode) {
            expr = expr.getLeft();
        }
        if (hasDefinition(expr)) {
            return true;
        }
        if (Cell.containsIndex(index, getAttributeNode(expr, (Object) LabelKeys.labelF2)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Passes through brackets, underMark and rasurung by their first child. It returns the first
     * operator that has labelF or is of type puiss or pflech, and otherwise keeps descending
     * through first children. When it reaches a SymbolBox or null, that value itself is returned.
     */
    protected static MathNode findFirstBinary(MathNode expr) {
        if (expr != null && !(expr instanceof SymbolBox)) {
            MathNode aux = expr.getLeft();
            if (MathNode.getAttributeNode(aux, (Object) LabelKeys.labelKind) != LabelKeys.Brackets
                    && aux != LabelKeys.underMark && aux != LabelKeys.rasurung) {
                if (getAttributeNode(aux, (Object) LabelKeys.labelF) != null) {
                    return expr.getLeft();
                }
                MathNode type = getTypeOf(aux);
                if (type != LabelKeys.puiss && type != LabelKeys.pflech) {
                    return findFirstBinary(Cell.first(expr.getParent()));
                }
                return expr.getLeft();
            }
            return findFirstBinary(getFirstChild(expr));
        }
        return expr;
    }

    /**
     * The mirror of findFirstBinary along last children. It stops at labelF, DeuxdDerive,
     * applyRight and applyLeft, or at type plus or pflech.
     */
    protected static MathNode findLastOperator(MathNode expresso) {
        if (expresso != null && !(expresso instanceof SymbolBox)) {
            MathNode main = expresso.getLeft();
            if (MathNode.getAttributeNode(main, (Object) LabelKeys.labelKind) != LabelKeys.Brackets
                    && main != LabelKeys.underMark && main != LabelKeys.rasurung) {
                if (getAttributeNode(main, (Object) LabelKeys.labelF) == null
                        && main != LabelKeys.DeuxdDerive
                        && main != LabelKeys.applyRight
                        && main != LabelKeys.applyLeft) {
                    MathNode type = getTypeOf(main);
                    if (type != LabelKeys.plus && type != LabelKeys.pflech) {
                        return findLastOperator(Cell.last(expresso.getParent()));
                    }
                    return expresso.getLeft();
                }
                return expresso.getLeft();
            }
            return findLastOperator(getFirstChild(expresso));
        }
        return expresso;
    }

    public static boolean canApplyRule(MathNode oper, int rule, MathNode b, MathNode op2, MathNode c) {
        return isReducible(oper, rule, b, op2, c);
    }

    /**
     * The tests run in a fixed order and the first match decides, so moving a block changes
     * results. Only whether b and c are null is examined. op2 must be non-null, since its operator
     * is read before any check on it.
     */
    protected static boolean isReducible(MathNode oper, int rule, MathNode b, MathNode op2, MathNode c) {
        int prioridade1, prioridade2;
        int arity;
        MathNode kind;
        MathNode derivParm;
        MathNode type1, type2;
        boolean definiDEF, definiDEF2;

        // on ne traite que les applications de fonction usuelles
        if (MathNode.getAttributeNode(oper, (Object) LabelKeys.labelRuleCode) != LabelKeys.Dicod) {
            return false;
        }
        kind = MathNode.getAttributeNode(oper, (Object) LabelKeys.labelKind);
        derivParm = getAttributeNode(oper, (Object) LabelKeys.labelDerivParm);
        if (kind == LabelKeys.fraction) {
            return false;
        }

        prioridade1 = getLeftSpacing(oper);
        MathNode argOper = op2.getLeft();

        // c'est une derivation f ' donc on appliquera
        if (MathNode.getAttributeNode(oper, (Object) LabelKeys.labelD) != null
                && argOper != LabelKeys.fraction) {
            return true;
        }

        prioridade2 = getLeftSpacing(argOper);
        type1 = getTypeOf(oper);
        type2 = getTypeOf(op2);
        arity = getOperandCount(oper);

        // definition de la fonction ?
        definiDEF2 = hasDefinitionFor(oper, rule);

        // definition de l'argument ?
        definiDEF = hasDefinition(op2)
                || Cell.containsIndex(rule, MathNode.getAttributeNode(oper, (Object) LabelKeys.labelF2)) != null;

        if (argOper == LabelKeys.mathBeta
                && (oper == LabelKeys.opApp && b != null || oper == LabelKeys.opDeriv)) {
            return true;
        }
        if (argOper == LabelKeys.opApply || argOper == LabelKeys.operDerivateur) {
            if (!definiDEF2 && (derivParm == LabelKeys.openParm || derivParm == LabelKeys.freeParm)
                    && kind != LabelKeys.plainKind) {
                return true;
            }
            return false;
        }
        boolean chained = argOper == LabelKeys.opChain || argOper == LabelKeys.opChainReverse;
        if (chained && (oper == LabelKeys.applyLeft || oper == LabelKeys.applyRight)) {
            return true;
        }
        if (chained && (argOper == LabelKeys.applyLeft || argOper == LabelKeys.applyRight
                || argOper == LabelKeys.DeuxdDerive)) {
            return true;
        }
        if (oper == LabelKeys.opDeriv && Formula.isSimple(op2)) {
            return true;
        }

        if (argOper == LabelKeys.opDeriv) {
            if (getAttributeNode(oper, (Object) LabelKeys.labelD2) != null) {
                if (getAttributeNode(oper, (Object) LabelKeys.Dicot) != null) {
                    return true;
                }
                return false;
            }
            if (oper == LabelKeys.derive || oper == LabelKeys.dDerive || oper == LabelKeys.DeuxdDerive) {
                return false;
            }
            if (definiDEF2 || derivParm == LabelKeys.frozenParm || derivParm == LabelKeys.fixedParm
                    || derivParm == LabelKeys.lockedParm) {
                return false;
            }
            if (arity == 1) {
                return true;
            }
        }
        else if (arity == 1 && getOperandCount(argOper) == 1 && type1 == type2) {
            return false;
        }

        if ((oper == LabelKeys.applyLeft || oper == LabelKeys.applyRight || oper == LabelKeys.opChain)
                && rule == 0
                && (getAttributeNode(argOper, (Object) LabelKeys.labelIMF) != null || isMatchingType(argOper))) {
            if (oper == LabelKeys.applyLeft && argOper == LabelKeys.applyRight
                    || oper == LabelKeys.applyRight && argOper == LabelKeys.applyLeft) {
                return false;
            }
            return true;
        }

        // When neither side has a definition and neither type is pflech, priorities decide. puiss
        // and plus reduce on prio1 >= prio2, but only against a different type. Ktd needs a strict
        // prio1 > prio2, except two Ktd of equal priority, which reduce only when b is non-null.
        if (!definiDEF2 && !definiDEF
                && type1 != LabelKeys.pflech && type2 != LabelKeys.pflech) {
            if (type1 == LabelKeys.puiss) {
                if (type2 != LabelKeys.puiss) {
                    if (prioridade1 >= prioridade2) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            if (type1 == LabelKeys.plus) {
                if (type2 != LabelKeys.plus) {
                    if (prioridade1 >= prioridade2) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            // With prio1 = prio2 = 3, type1 Ktd, type2 plus and b non-null, none of the checks
            // below returns early, so the final strict comparison gives false.
            if (type1 == LabelKeys.Ktd) {
                if (prioridade1 < prioridade2) {
                    return false;
                }
                if (oper == argOper && arity > 2) {
                    return true;
                }

                if (type2 == LabelKeys.Ktd && prioridade1 == prioridade2) {
                    if (b != null) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                if (b == null && type2 == LabelKeys.plus) {
                    return false;
                }
                if (c == null && type2 == LabelKeys.puiss
                        && argOper != LabelKeys.opDeriv && argOper != LabelKeys.mathBeta) {
                    return false;
                }
                // An inner labelD2 operator in c whose left spacing is at or below prio1 blocks
                // the reduction even when prio1 exceeds prio2.
                if (c != null && prioridade1 > prioridade2
                        && getAttributeNode(argOper, (Object) LabelKeys.labelD2) != null) {
                    if (isMatchingType(argOper)
                            && getFirstChild(op2).getLeft() == LabelKeys.fraction) {
                        return false;
                    }
                    if (containsNodeWithin(c, prioridade1)) {
                        return false;
                    }
                }

                if (prioridade1 > prioridade2) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    // cherche une occurence d'une definition plus a l'interieur
    private static boolean containsNodeWithin(MathNode expr, int niveaux) {
        if (expr instanceof SymbolBox) {
            return false;
        }

        MathNode aux = expr.getLeft();
        if (getAttributeNode(aux, (Object) LabelKeys.labelD2) != null && getLeftSpacing(aux) <= niveaux) {
            return true;
        }

        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.rest(actifs)) {
            if (containsNodeWithin(Cell.first(actifs), niveaux)) {
                return true;
            }
        }

        return false;
    }
}
