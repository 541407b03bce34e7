package app.layout;

import app.algebra.factor.NumberOps;
import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.quiz.report.QuizReportBuilder;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;
import java.awt.Image;

/*
 * Builds formula nodes from an operator, its flags and its operands, reads
 * text runs and bracket characters, and creates the empty placeholder nodes.
 */
public abstract class FormulaParser extends Value {
	/**
	 * Invisible separator character: parseExpression writes it over spaces that stand between
	 * items of a group, and on reading it processSpace pushes a labelCsv operator in its place.
	 */
	public static char separator = '¶';
	/**
	 * Operator at the head of this node, returned by getLeft and used everywhere as the node's
	 * kind.
	 */
	private MathNode head;
	protected int depth;

    public static boolean initialized = false;
    public static boolean checking = false;

    /**
     * Flag list, returned whole by getNext; setRight keeps labelInfo as its first element and
     * getRight returns its second element.
     */
    private MathNode args;
    /**
     * Child (operand) list, set through setNext and returned by getParent; every tree walker in
     * this class iterates it with Cell.car and Cell.cdr.
     */
    private MathNode children;
    protected String label;
    protected MathNode currentExpression;
    protected MathNode rightBound;
    protected MathNode middleBound;
    /**
     * firstIndex doubles as the not-computed marker: while it is -1 the layout getters call
     * initialize before they read firstIndex, depth, thirdIndex, currentExpression or rightBound.
     */
    protected int firstIndex;
    protected int thirdIndex;
    protected int arity;

    /**
     * Length of the Value array that ensureCache allocates and init clears slot by slot.
     */
    private static int cacheSize = 3977;
    private static Value[] cache;

    /**
     * Counts every FormulaParser constructed; the constructor increments it and nothing in this
     * class resets it.
     */
    public static long counter = 0L;

    /**
     * Running reference number that createExpression stamps on each new node when
     * AppConfig.isCompact is set.
     */
    private static int nodeCounter = 0;

    /**
     * Operator list counted by countCurrentTarget; init sets it to the pair (labelOpening,
     * labelClosing).
     */
    private static MathNode currentTarget = null;

    /**
     * One-character name chosen by setMode; isVariableTerm treats a variable with this name, like
     * one named e, as not being a variable.
     */
    public static String activeChar = " ";
    /**
     * Symbol node built from activeChar, or null in default mode; hasActiveChar, matchesActive and
     * containsActive compare against it.
     */
    public static MathNode activeNode = null;
    /**
     * True only while toTextWithMode writes a node whose head is labelPlus; it is cleared again
     * right after.
     */
    private static boolean textMode = false;

    /**
     * Stores head, flags and children through the setters, so the flag list always gets its
     * labelInfo head, and leaves every layout field at -1 or null so the getters compute them on
     * first use.
     */
    protected FormulaParser(MathNode expr, MathNode other, MathNode third, String label) {
        counter++;
        cols = CachedNumber.sentinelA;
        owner = null;
        setLeft(expr);
        // Goes through setRight rather than a plain assignment so that a single flag or a list
        // without labelInfo is wrapped behind labelInfo.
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
        // Second element of the stored flag list: the value given to setRight, unless that value
        // was already a list headed by labelInfo, in which case its own second element.
        return Cell.second(args);
    }

    // the stored list always starts with the labelInfo marker
    @Override
    public void setRight(MathNode expr) {
        if (expr == null) {
            args = expr;
        }
        else if (!(expr instanceof Cell)) {
            // A single flag value is stored as the list (labelInfo, flag), so getRight gives back
            // exactly that flag.
            args = new Cell(LabelKeys.labelInfo, expr);
        }
        else if (Cell.car(expr) == LabelKeys.labelInfo) {
            // A list already headed by labelInfo is stored as it is; getRight then returns its
            // second element.
            args = expr;
        }
        else {
            // Any other list is nested whole as the second element, so getRight returns the very
            // list that was passed in.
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
        // firstIndex still at -1 means the layout was never computed; initialize("") is asked to
        // fill it, and since initialize is empty in this class, a subclass that does not override
        // it keeps the constructor defaults.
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
        // Unlike the other layout getters this one does not trigger initialize, so it only
        // reflects what some earlier initialize call left in middleBound.
        return middleBound;
    }

    @Override
    public int getCount() {
        if (firstIndex == -1) {
            initialize("");
        }
        return firstIndex;
    }

    @Override
    public int getValueAt(int index) {
        // LayoutBlock nodes return their count as it is; any other node scales it by index through
        // StyleCodes.scaleBy. getStyle and getOffset below make the same split for getFlags and
        // getDepth.
        if (this instanceof LayoutBlock) {
            return this.getCount();
        }
        else {
            return StyleCodes.scaleBy(index, this.getCount());
        }
    }

    /**
     * Setting firstIndex to anything but -1 also stops the layout getters from calling initialize.
     */
    @Override
    public void setValueAt(int index) {
        this.firstIndex = index;
        return;
    }

    /**
     * Returns the depth field, computed lazily on the same firstIndex test as getCount.
     */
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
     * Negator nodes always report one argument and ScriptBox nodes two, whatever their child list
     * holds; the fixed counts keep script children (read by getOptionalArg) out of argument loops
     * such as the one in renderTerm. Other nodes report the length of their child list.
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

    /**
     * Counts every child, scripts included, unlike getArgumentCount.
     */
    public static int getChildCount(MathNode expr) {
        return Cell.length(expr.getParent());
    }

    /**
     * Accepts either a node or an already extracted child list and returns the element at the
     * zero-based index, so index 0 is the first child.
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
     * A negative index gives a fresh symbol spelled like the node's label text instead of a child.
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
        // A numeric key selects by position, through CachedNumber.intValue.
        if (key instanceof CachedNumber) {
            return Cell.nth(list, CachedNumber.intValue(key));
        }
        // Otherwise the first child whose head is key is returned, or null when none has it.
        for (; list != null; list = Cell.cdr(list)) {
            MathNode argument = Cell.car(list);
            if (argument.getLeft() == key) {
                return argument;
            }
        }
        return null;
    }

    /**
     * Indexes past the fixed arguments of a Negator (only 0) or a ScriptBox (0 and 1) give null,
     * so their script children are never reached this way; other nodes index their child list
     * directly.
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
     * First script slot after the fixed arguments: child 1 of a Negator, child 2 of a ScriptBox.
     * Other classes give null, and so does a slot that is missing or marked absent, since
     * isAbsentSlot counts null as absent.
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
     * Second script slot: child 2 of a Negator, child 3 of a ScriptBox, with the same rules for
     * absence; renderTerm writes it as the superscript.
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
     * Descends through first children until it reaches a SymbolBox or DigitBox leaf and returns
     * that leaf.
     */
    public static MathNode firstLeaf(MathNode expr) {
        if (!(expr instanceof SymbolBox) && !(expr instanceof DigitBox)) {
            return firstLeaf(getFirstChild(expr));
        }
        return expr;
    }

    public static MathNode getFirstChild(MathNode expr) {
        return Cell.car(expr.getParent());
    }

    /**
     * Like getFirstChild, but parenthesis, colour-group, calcQ and calcD wrappers are looked
     * through by stripLeadingSpace.
     */
    public static MathNode getFirstChildUnwrapped(MathNode expr) {
        return unwrap(Cell.car(expr.getParent()));
    }

    public static MathNode getSecondChild(MathNode expr) {
        return Cell.second(expr.getParent());
    }

    public static MathNode getSecondChildUnwrapped(MathNode expr) {
        return unwrap(Cell.second(expr.getParent()));
    }

    public static MathNode getLastChild(MathNode expr) {
        return Cell.lastElement(expr.getParent());
    }

    /**
     * Only for nodes whose operator has arity 1; returns the second child, the script slot after
     * the single operand, or null when that child is missing or marked absent.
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

    /**
     * Main operand: the first child of a Negator, the second child of a ScriptBox, and the last
     * child of any other node.
     */
    public static MathNode getMainOperand(MathNode expr) {
        if (expr instanceof Negator) {
            return Cell.car(expr.getParent());
        }
        if (expr instanceof ScriptBox) {
            return Cell.second(expr.getParent());
        }
        return Cell.lastElement(expr.getParent());
    }

    /**
     * A slot is a node headed by slotOperator whose first child is slotTag; its flag value
     * (getRight) tells the state the predicates below test: null for empty, freshMark, absentMark
     * or boundMark.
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
     * Unlike the other slot tests this one treats null as absent, so callers can hand it a list
     * element that does not exist.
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
     * Null gives false and so does any slot carrying a mark; an unmarked (empty) slot and every
     * node that is not a slot give true.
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
        // Values that are not MathUtils nodes, such as raw symbols inside child lists, are
        // returned unchanged.
        if (!(expr instanceof MathUtils)) {
            return expr;
        }
        if (isFreshSlot(expr)) {
            return newSlot();
        }
        // SymbolBox leaves have no child nodes to rebuild.
        if (expr instanceof SymbolBox) {
            return expr;
        }
        MathNode actifs = expr.getParent();
        MathNode copies = null;
        for (; actifs != null; actifs = Cell.cdr(actifs)) {
            // Children are rebuilt in order and the node is recreated through replaceChildren even
            // when none of them held a fresh slot, so the result is a new node in every inner
            // case.
            copies = Cell.append2(copies, renewSlots(Cell.car(actifs)));
        }
        return replaceChildren(expr, copies);
    }

    /**
     * True when the tree holds a slot that is not absent (an empty slot counts), or, with
     * countApply, an opApply or operDerivateur node; recursion stops at slots and at SymbolBox
     * leaves.
     */
    public static boolean hasFilledSlot(MathNode expr, boolean countApply) {
        if (!(expr instanceof MathUtils)) {
            return false;
        }
        if (isSlot(expr)) {
            return !isAbsentSlot(expr);
        }
        if (countApply && (expr.getLeft() == LabelKeys.opApply || expr.getLeft() == LabelKeys.operDerivateur)) {
            return true;
        }
        if (expr instanceof SymbolBox) {
            return false;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            if (hasFilledSlot(Cell.car(actifs), countApply)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsSubtree(MathNode expr, MathNode operators) {
        if (!(expr instanceof MathUtils)) {
            return false;
        }
        // A single operator is wrapped into a one-element list so containsOperatorIn can always
        // test list membership.
        if (operators != null && !(operators instanceof Cell)) {
            operators = new Cell(operators);
        }
        return containsOperatorIn(expr, operators);
    }

    private static boolean containsOperatorIn(MathNode expr, MathNode operators) {
        if (expr instanceof SymbolBox) {
            return false;
        }
        if (Cell.memberCell(expr.getLeft(), operators) != null) {
            return true;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            if (containsOperatorIn(Cell.car(actifs), operators)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some node's head is a function-type operator (isMatchingType) carrying the labelD
     * attribute; non-math values and leaves give false.
     */
    public static boolean hasDerivedOperator(MathNode expr) {
        if (!(expr instanceof MathUtils)) {
            return false;
        }
        if (expr instanceof SymbolBox) {
            return false;
        }
        MathNode operator = expr.getLeft();
        if (isMatchingType(operator) && MathNode.getAttributeNode(operator, (Object) LabelKeys.labelD) != null) {
            return true;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            if (hasDerivedOperator(Cell.car(actifs))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds 2 for each fraction and 1 for each index or power node anywhere in the tree; e.g. a
     * fraction whose numerator is x raised to a power weighs 3.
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
        if (operator == LabelKeys.labelIndex || operator == LabelKeys.labelPower) {
            weight++;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            weight += heightWeight(Cell.car(actifs));
        }
        return weight;
    }

    // target is either one operator or a list of operators
    public static int countOperator(MathNode expr, MathNode target) {
        int count = 0;
        MathNode operator = expr.getLeft();
        // The node is counted when its head equals target or is a member of the target list; a
        // SymbolBox's own head is still counted before the recursion stops at it.
        if (operator == target || target instanceof Cell && Cell.memberCell(operator, target) != null) {
            count++;
        }
        if (expr instanceof SymbolBox) {
            return count;
        }
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            count += countOperator(Cell.car(actifs), target);
        }
        return count;
    }

    public static int countCurrentTarget(MathNode expr) {
        return countOperator(expr, currentTarget);
    }

    /**
     * Mode 0 counts only fresh slots, mode 1 only empty slots, and any other mode counts both
     * kinds.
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
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            count += countMismatchedSlots(Cell.car(actifs), mode);
        }
        return count;
    }

    /**
     * Largest number of fractions, radicals, matrices and stacks nested along any single path,
     * read from each head's labelSortOf attribute; e.g. a fraction inside a radical gives 2, while
     * two fractions side by side give 1.
     */
    public static int nestingLevel(MathNode expr) {
        if (expr != null && !(expr instanceof SymbolBox)) {
            MathNode kind = MathNode.getAttributeNode(expr.getLeft(), (Object) LabelKeys.labelSortOf);
            int own = 0;
            int deepest = 0;
            if (kind == LabelKeys.fraction || kind == LabelKeys.radical || kind == LabelKeys.labelMatrix
                    || kind == LabelKeys.stack) {
                own = 1;
            }
            for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
                deepest = Math.max(deepest, nestingLevel(Cell.car(actifs)));
            }
            return own + deepest;
        }
        return 0;
    }

    /**
     * SymbolBox leaves count 1 and every other node adds 1 to its deepest child, so a node without
     * children also counts 1.
     */
    public static int treeDepth(MathNode expr) {
        if (expr instanceof SymbolBox) {
            return 1;
        }
        int deepest = 0;
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            deepest = Math.max(deepest, treeDepth(Cell.car(actifs)));
        }
        return 1 + deepest;
    }

    /**
     * Counts SymbolBox leaves and every inner node once each.
     */
    public static int nodeCount(MathNode expr) {
        if (expr instanceof SymbolBox) {
            return 1;
        }
        int total = 0;
        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            total += nodeCount(Cell.car(actifs));
        }
        return 1 + total;
    }

    /**
     * Empty in this class; the layout getters call it with an empty string while firstIndex is -1,
     * and differentiateVar calls it with a style text.
     */
    public void initialize(String text) {
        return;
    }

    public static MathNode createExpression(MathNode oper,
            MathNode first,
            MathNode args,
            String text) {

        // The node class follows the operator's labelSort and arity: a labelMath operator of arity
        // 0 gives a SymbolBox, 1 a Negator, 2 a ScriptBox and 101 or more a MathLayoutBuilder;
        // Dico operators give a LayoutBlock; labelText operators give a DigitBox at arity 0 or a
        // TextBox at 101 or more.
        MathNode sort = MathNode.getAttributeNode(oper, (Object) LabelKeys.labelSort);
        int arity = getOperandCount(oper);

        if (sort == LabelKeys.labelMath) {
            String problem = "";
            if (arity != 0) {
                if (args == null) {
                    problem = "liste d'arguments nulle";
                }
                else {
                    // The loop stops at the first problem found, so a math operator with operands
                    // reports at most one of a null list, a null argument or a bare Symbol
                    // argument.
                    for (MathNode actifs = args; actifs != null && problem.isEmpty(); actifs = Cell.cdr(actifs)) {
                        MathNode argument = Cell.car(actifs);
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
        if (sort == LabelKeys.labelMath) {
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
                // Math operators of any other arity are logged and give null, which buildNode then
                // logs again.
                Log.warn("creationExpress, oper=" + oper + " larg=" + args
                        + " sorte=Dico.math, ari=" + arity + " resu:=null");
                resu = null;
            }
        }
        else if (sort == LabelKeys.Dico) {
            // Dico operators become LayoutBlock nodes whatever their arity.
            resu = new LayoutBlock(oper, first, args, text);
        }
        else if (sort == LabelKeys.labelText) {
            if (arity == 0) {
                resu = new DigitBox(oper, first, args, text);
            }
            else if (arity >= 101) {
                resu = new TextBox(oper, first, args, text);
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

        // In compact mode each node gets the next value of the shared nodeCounter as its reference
        // number.
        if (AppConfig.isCompact) {
            nodeCounter++;
            MathNode.setAttributeAt(resu, nodeCounter, LabelKeys.labelReferenceNumber);
        }
        return resu;
    }

    /**
     * Reads the operator's labelPosition1D attribute, which processOperator compares with
     * labelPrefix1D, labelInfix1D and labelPostfix1D; a node is first replaced by its head.
     */
    protected static MathNode getRootOf(MathNode expr) {
        if (expr instanceof FormulaParser) {
            expr = expr.getLeft();
        }
        return getAttributeNode(expr, (Object) LabelKeys.labelPosition1D);
    }

    /**
     * labelType attribute of the operator, looked up on the head when a node is given.
     */
    public static MathNode getTypeOf(MathNode expr) {
        if (expr instanceof FormulaParser) {
            return getAttributeNode(expr.getLeft(), (Object) LabelKeys.labelType);
        }
        else {
            return getAttributeNode(expr, (Object) LabelKeys.labelType);
        }
    }

    /**
     * True when the operator carries labelBlock, which hasDefinitionFor treats as covering every
     * argument index.
     */
    public static boolean hasDefinition(MathNode expr) {
        if (expr instanceof FormulaParser) {
            expr = expr.getLeft();
        }
        if (getAttributeNode(expr, (Object) LabelKeys.labelBlock) != null) {
            return true;
        }
        return false;
    }

    /**
     * labelBlock means a definition for every index. Otherwise the index must appear in the labelBlockArguments
     * list.
     */
    public static boolean hasDefinitionFor(MathNode expr, int index) {
        if (expr instanceof FormulaParser) {
            expr = expr.getLeft();
        }
        if (hasDefinition(expr)) {
            return true;
        }
        // Otherwise the index must be listed in labelBlockArguments; e.g. with the list (0) only
        // index 0 is covered.
        if (Cell.memberInt(index, getAttributeNode(expr, (Object) LabelKeys.labelBlockArguments)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Passes through brackets, underMark and rasurung by their first child. It returns the first
     * operator that has labelBlock or is of type puiss or labelEnclosing2D, and otherwise keeps descending
     * through first children. When it reaches a SymbolBox or null, that value itself is returned.
     */
    protected static MathNode findFirstBinary(MathNode expr) {
        if (expr != null && !(expr instanceof SymbolBox)) {
            MathNode aux = expr.getLeft();
            if (MathNode.getAttributeNode(aux, (Object) LabelKeys.labelSortOf) != LabelKeys.Brackets
                    && aux != LabelKeys.underMark && aux != LabelKeys.rasurung) {
                if (getAttributeNode(aux, (Object) LabelKeys.labelBlock) != null) {
                    return expr.getLeft();
                }
                MathNode type = getTypeOf(aux);
                if (type != LabelKeys.labelPower && type != LabelKeys.labelEnclosing2D) {
                    return findFirstBinary(Cell.car(expr.getParent()));
                }
                return expr.getLeft();
            }
            return findFirstBinary(getFirstChild(expr));
        }
        return expr;
    }

    /**
     * The mirror of findFirstBinary along last children. It stops at labelBlock, DeuxdDerive,
     * applyRight and applyLeft, or at type plus or labelEnclosing2D.
     */
    protected static MathNode findLastOperator(MathNode expresso) {
        if (expresso != null && !(expresso instanceof SymbolBox)) {
            MathNode main = expresso.getLeft();
            if (MathNode.getAttributeNode(main, (Object) LabelKeys.labelSortOf) != LabelKeys.Brackets
                    && main != LabelKeys.underMark && main != LabelKeys.rasurung) {
                if (getAttributeNode(main, (Object) LabelKeys.labelBlock) == null
                        && main != LabelKeys.DeuxdDerive
                        && main != LabelKeys.applyRight
                        && main != LabelKeys.applyLeft) {
                    MathNode type = getTypeOf(main);
                    if (type != LabelKeys.labelPlus && type != LabelKeys.labelEnclosing2D) {
                        return findLastOperator(Cell.lastElement(expresso.getParent()));
                    }
                    return expresso.getLeft();
                }
                return expresso.getLeft();
            }
            return findLastOperator(getFirstChild(expresso));
        }
        return expresso;
    }

    /**
     * Public entry to isReducible; applyOperator asks it whether operand i of head must be put in
     * parentheses, passing the previous raw operand as b, the current stripped operand as op2 and
     * the next stripped operand (or null) as c.
     */
    public static boolean canApplyRule(MathNode oper, int rule, MathNode b, MathNode op2, MathNode c) {
        return isReducible(oper, rule, b, op2, c);
    }

    /**
     * Decides whether operand op2 at position rule needs brackets under oper. The tests run in
     * order and the first that applies decides: non-math operators and fractions never bracket,
     * derivation marks (labelD) bracket anything but a fraction, then special heads (mathBeta,
     * apply, chains, opDeriv) have their own rules, and finally the priorities of both operators
     * are compared by operator type.
     */
    protected static boolean isReducible(MathNode oper, int rule, MathNode b, MathNode op2, MathNode c) {
        int prioridade1, prioridade2;
        int arity;
        MathNode kind;
        MathNode derivParm;
        MathNode type1, type2;
        boolean definiDEF, definiDEF2;

        // on ne traite que les applications de fonction usuelles
        if (MathNode.getAttributeNode(oper, (Object) LabelKeys.labelSort) != LabelKeys.labelMath) {
            return false;
        }
        kind = MathNode.getAttributeNode(oper, (Object) LabelKeys.labelSortOf);
        derivParm = getAttributeNode(oper, (Object) LabelKeys.labelDerivParm);
        if (kind == LabelKeys.fraction) {
            return false;
        }

        // Priorities are the labelPriority values read through getLeftSpacing.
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
                || Cell.memberInt(rule, MathNode.getAttributeNode(oper, (Object) LabelKeys.labelBlockArguments)) != null;

        // A mathBeta operand is bracketed under opApp only when there is a previous operand b, and
        // always under opDeriv.
        if (argOper == LabelKeys.mathBeta
                && (oper == LabelKeys.opApp && b != null || oper == LabelKeys.opDeriv)) {
            return true;
        }
        // An applied or derived operand is bracketed only under a function that has no definition
        // for this position, whose derivParm is openParm or freeParm and whose kind is not
        // plainKind.
        if (argOper == LabelKeys.opApply || argOper == LabelKeys.operDerivateur) {
            if (!definiDEF2 && (derivParm == LabelKeys.openParm || derivParm == LabelKeys.freeParm)
                    && kind != LabelKeys.plainKind) {
                return true;
            }
            return false;
        }
        boolean chained = argOper == LabelKeys.opChain || argOper == LabelKeys.opChainReverse;
        // A chained operand is always bracketed under applyLeft or applyRight.
        if (chained && (oper == LabelKeys.applyLeft || oper == LabelKeys.applyRight)) {
            return true;
        }
        if (chained && (argOper == LabelKeys.applyLeft || argOper == LabelKeys.applyRight
                || argOper == LabelKeys.DeuxdDerive)) {
            return true;
        }
        // Under opDeriv every operand that MathUtils.isSimple accepts is bracketed.
        if (oper == LabelKeys.opDeriv && MathUtils.isSimple(op2)) {
            return true;
        }

        // An opDeriv operand: under a labelD2 operator it is bracketed only if that operator also
        // has labelText; never under derive, dDerive or DeuxdDerive, nor under a defined, frozen,
        // fixed or locked function; always under a one-argument function.
        if (argOper == LabelKeys.opDeriv) {
            if (getAttributeNode(oper, (Object) LabelKeys.labelD2) != null) {
                if (getAttributeNode(oper, (Object) LabelKeys.labelText) != null) {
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
            // Two one-operand operators of the same type nest without brackets.
            return false;
        }

        // At position 0, applyLeft, applyRight and opChain bracket a function-like operand
        // (labelIMF or function type), except applyLeft over applyRight and the reverse.
        if ((oper == LabelKeys.applyLeft || oper == LabelKeys.applyRight || oper == LabelKeys.opChain)
                && rule == 0
                && (getAttributeNode(argOper, (Object) LabelKeys.labelIMF) != null || isMatchingType(argOper))) {
            if (oper == LabelKeys.applyLeft && argOper == LabelKeys.applyRight
                    || oper == LabelKeys.applyRight && argOper == LabelKeys.applyLeft) {
                return false;
            }
            return true;
        }

        // When neither side has a definition and neither type is labelEnclosing2D, priorities decide. puiss
        // and plus reduce on prio1 >= prio2, but only against a different type. Ktd needs a strict
        // prio1 > prio2, except two Ktd of equal priority, which reduce only when b is non-null.
        if (!definiDEF2 && !definiDEF
                && type1 != LabelKeys.labelEnclosing2D && type2 != LabelKeys.labelEnclosing2D) {
            if (type1 == LabelKeys.labelPower) {
                if (type2 != LabelKeys.labelPower) {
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
            if (type1 == LabelKeys.labelPlus) {
                if (type2 != LabelKeys.labelPlus) {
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
            if (type1 == LabelKeys.Ktd) {
                if (prioridade1 < prioridade2) {
                    return false;
                }
                // The same Ktd operator used as its own operand with an arity above 2 is bracketed
                // once the priorities allow it.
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
                // With no previous operand a plus-type operand stays bare; with no next operand a
                // power-type operand stays bare too, unless it is opDeriv or mathBeta.
                if (b == null && type2 == LabelKeys.labelPlus) {
                    return false;
                }
                if (c == null && type2 == LabelKeys.labelPower
                        && argOper != LabelKeys.opDeriv && argOper != LabelKeys.mathBeta) {
                    return false;
                }
                // With a next operand and a lower-priority labelD2 operand, brackets are avoided
                // when the operand is a function applied to a fraction, or when the next operand
                // holds a labelD2 node at or below oper's priority.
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
        // Matches labelD2 heads whose priority is at most niveaux; the walk stops at SymbolBox
        // leaves.
        if (getAttributeNode(aux, (Object) LabelKeys.labelD2) != null && getLeftSpacing(aux) <= niveaux) {
            return true;
        }

        for (MathNode actifs = expr.getParent(); actifs != null; actifs = Cell.cdr(actifs)) {
            if (containsNodeWithin(Cell.car(actifs), niveaux)) {
                return true;
            }
        }

        return false;
    }
	/**
	 * Only math operators other than labelNat and labelDec are processed; any other head is
	 * returned packed as (head, flags, tree). For the rest, every operand that canApplyRule flags
	 * is wrapped in a parenthesis node inside tree itself, and a product also gets its list of
	 * separator signs rebuilt, one entry per factor.
	 */
	private static MathNode applyOperator (MathNode head,MathNode flags, MathNode tree) {
		if (MathNode.getAttributeNode(head,LabelKeys.labelSort) == LabelKeys.labelMath
				&& head != LabelKeys.labelNat && head != LabelKeys.labelDec)
			;
		else
			return new Cell(head,flags,tree);
		// For a product the second flag element is the separator list: entry i is the sign written
		// before factor i, so entry 0 is never written.
		MathNode rest = Cell.second(flags);
		MathNode sl = null;
		int i = 0;
		int n = getOperandCount(head);
		MathNode s = tree;
		MathNode elem = null;
		MathNode juxt = null;
		MathNode prev = null;
		boolean isMul = head == LabelKeys.labelMultiply;
		while (s != null) {
			juxt = prev;
			MathNode cur = Cell.car(s),c;
			prev = cur;
			elem = stripGroups(cur);
			// For unary and binary operators only the first n operands are visited and the last of
			// them has no next operand; e.g. with n = 2, operand 0 is judged against operand 1 and
			// operand 1 against null. Longer lists pass each operand's successor.
			MathNode ni = n <= 2&&i == n - 1 ? null : Cell.second(s);
			if(ni!=null)ni=stripGroups(ni);
			if (canApplyRule(head, i, juxt, elem, ni)) {
				// The new parenthesis takes a style derived by StyleCodes.boldCode from the
				// wrapped operand's label, and replaces that operand in the list.
				elem = build(LabelKeys.labelParenthesis, null, new Cell(cur),
				StyleCodes.boldCode(cur.getText()));
				Cell.setCar(s, elem);
			}
			
			if(isMul){
				c= Cell.car(rest);
				// two digit runs side by side get an explicit multiplication sign
				if(c==null&&juxt!=null){
					// Only when no sign was given: the last operator reached at the end of the
					// previous factor and the first at the start of this one must both be digit
					// nodes, e.g. factors 2 and 3 with no sign between them get labelCross.
					MathNode k1= findLastOperator(juxt);
					MathNode k2= findFirstBinary(elem);
					if(k1 instanceof MathUtils && k1.getLeft()==LabelKeys.labelDigit
									&& k2 instanceof MathUtils && k2.getLeft()==LabelKeys.labelDigit)
						c=LabelKeys.labelCross;
				}
				sl = Cell.cons(c, sl);
				rest = Cell.cdr(rest);
			}
			
			s = Cell.cdr(s);
			i++;
			if (n <= 2&&i >= n)
				s = null;
		}
			
		if(isMul){
			// The rebuilt separator list, reversed back to factor order, is set at position 1 of
			// Cell.copy(flags), or of a new (labelInfo) list when there were no flags.
			MathNode fl = flags==null ? new Cell(LabelKeys.labelInfo) : Cell.copy(flags);
			flags = Cell.setAt(fl, 1, Cell.reverse(sl));
		}
		return new Cell(head, flags, tree);
	}
	/**
	 * Wraps each child of a section that is not already a paragraph into a paragraph node with the
	 * section's flags and style text; the list is edited through Cell.setCar.
	 */
	private static void wrapSiblings (MathNode head,MathNode flags,String id) {
		MathNode s=head;
		while(s!=null){
			MathNode cur = Cell.car(s);
			if(cur.getLeft()== LabelKeys.labelParagraph){
				s=Cell.cdr(s);
				continue;
			}
			Cell.setCar(s, build(LabelKeys.labelParagraph,flags,new Cell(cur),id));
			s=Cell.cdr(s);
		}
	}

	/**
	 * Builds the child list in the order of the operator's labelFields attribute: each field is
	 * looked up by head among the raw children, and a field not found becomes a new node of that
	 * field holding an empty paragraph. Raw children whose head is not a listed field are not
	 * carried over.
	 */
	private static MathNode expandArgs (MathNode op,MathNode flags,MathNode raw,String file) {
		MathNode list= getAttributeNode(op, LabelKeys.labelFields);
		MathNode result=null;
		while(list!=null){
			MathNode head = Cell.car(list);
			MathNode cur = findArgument(raw, head);
			if(cur==null){
				cur= build(head,flags,new Cell(LayoutBlock.emptyParagraph(flags,file)),file);
			}
			result= Cell.append2(result,cur);
			list= Cell.cdr(list);
		}
		return result;
	}

	/**
	 * A multi-operand operator given a single operand yields that operand itself; e.g. a product
	 * of one factor is just the factor, which factorCommon relies on when it splits operand lists.
	 */
	public static MathNode create (MathNode operator, MathNode flags, MathNode tree,String id) {
		if(getOperandCount(operator) > 1&&Cell.length(tree)==1)return Cell.car(tree);
		return build(operator, flags, tree,id);
	}

	/**
	 * For a one-operand math operator op, takes an index or power written on a ? placeholder at
	 * the start of its product-like operand and moves it onto op itself. E.g. op applied to the
	 * product (?^2)·y returns the list (op, y, empty node, 2); with deeper nesting the search goes
	 * on inside the first factor. Any exception makes it give up and return null, so finishBuild
	 * keeps its operands.
	 */
	private static MathNode liftScripts (MathNode op, MathNode tree) {
		try {
			// An operator refusing both index and exponent has nothing to take.
			if(MathNode.getAttributeNode(op, LabelKeys.labelNoIndex)== LabelKeys.labelTrue
							&&MathNode.getAttributeNode(op, LabelKeys.labelNoExponent)== LabelKeys.labelTrue)return null;
			MathNode first = Cell.car(tree);
			MathNode fo = first.getLeft();
			if(getOperandCount(fo)<1)return null;
			// Operands whose priority is higher than that of multiplication are left as they are.
			if(getLeftSpacing(first) > getLeftSpacing(LabelKeys.labelMultiply))return null;
			MathNode nl = first.getParent(),fl1 = first.getRight(),fl2 = getFirstChild(first);
			MathNode fo2 = fl2.getLeft();
			if(getOperandCount(fo)>1
							&&(fo2== LabelKeys.labelPower||fo2== LabelKeys.labelIndex||fo2== LabelKeys.labelIndexExponent)
							&&isWrapper(getFirstChild(fl2))
			){
				MathNode fl3 = emptyNode();
				MathNode fl4=fl3;
				if(fo2== LabelKeys.labelPower)fl4 =getArgAt(fl2, 1);
				else if(fo2== LabelKeys.labelIndex)fl3 =getArgAt(fl2, 1);
				else if(fo2== LabelKeys.labelIndexExponent){
					fl3 =getArgAt(fl2, 1);
					fl4 =getArgAt(fl2, 2);
				}
				MathNode rest = fo== LabelKeys.labelMultiply? Cell.cdr(fl1)
				: null,nl2,fl5;
				// With two factors the second is used directly; with more, the remaining factors
				// are rebuilt under the same operator, keeping the separators that follow the
				// first.
				if(Cell.length(nl)==2)fl5=Cell.second(nl);
				else fl5 = build(fo, rest, Cell.cdr(nl), first.getText());
				nl2 = new Cell(op,fl5,fl3,fl4);
				return nl2;
			}

			// Otherwise the search descends into the first factor's own operand list, and on
			// success that factor is rebuilt around the operand that was returned.
			MathNode sub = liftScripts(op, nl);
			if(sub==null)return null;
			MathNode nl2 = build(fo, first.getRight(), Cell.cons(Cell.second(sub),Cell.cdr(nl)), first.getText());
			MathNode fl6 = Cell.listOf3(op, nl2, Cell.afterSecond(sub));
			return fl6;
		} catch (Exception oe) {
		}
		return null;
	}

	/**
	 * Main node constructor: a single operand is wrapped into a one-element list, then finishBuild
	 * runs without flattening associative operators.
	 */
	public static MathNode build (MathNode v1, MathNode v2, MathNode v3,String text) {
				if(v3!=null&&!(v3 instanceof Cell))v3=new Cell(v3);
				return finishBuild(v1,v2,v3,text,false);
	}
	public static MathNode buildWith (MathNode v1, MathNode v2, MathNode v3,String text) {
				if(v3!=null&&!(v3 instanceof Cell))v3=new Cell(v3);
				return finishBuild(v1, v2, v3, text,false);
	}
	/**
	 * Passes the operand list unchanged and asks finishBuild to flatten nested associative
	 * operators as well.
	 */
	public static MathNode buildChecked (MathNode fl1, MathNode fl2, MathNode tree,String text) {
		return finishBuild(fl1, fl2, tree, text,true);
	}
	/**
	 * Reshapes operator and operands in a fixed order before buildNode makes the node: pseudo
	 * operators and comparisons are replaced, scripts may be lifted, separators flattened, fields
	 * expanded, operands bracketed by applyOperator, a power over an index merged, refused scripts
	 * dropped, and per-operator side work done.
	 */
	private static MathNode finishBuild(MathNode fl1, MathNode fl2, MathNode fl3, String text, boolean checkSeps){
		// Flags given as a list without the labelInfo head get it prepended, as setRight does.
		if(fl2 instanceof Cell&&Cell.car(fl2)!=LabelKeys.labelInfo) fl2=new Cell(LabelKeys.labelInfo,fl2);
		MathNode nextFlag=null,nl2,nl=null;
		nl=getAttributeNode(fl1,LabelKeys.labelPseudoOf);
		// A pseudo operator is replaced by the operator named in its labelPseudoOf attribute.
		if(nl!=null){
			fl1=nl;
		}
		nl=MathNode.getAttributeNode(fl1,LabelKeys.labelInstanceOf);
		// Every comparison instance becomes a labelCompare node whose flags are (labelInfo, (null,
		// relation)), replacing any flags given; isEquationOf later reads the relation back from
		// there.
		if(nl==LabelKeys.labelCompare){
			fl2=new Cell(LabelKeys.labelInfo,new Cell(null,fl1));
			fl1=LabelKeys.labelCompare;
		}
		nl=null;
		// When AppConfig.isDateChecked is set, a one-operand math operator may take scripts out of
		// its operand through liftScripts; a result then supplies the operator and the operand
		// list.
		if(AppConfig.isDateChecked&&getOperandCount(fl1)==1
						&&MathNode.getAttributeNode(fl1,LabelKeys.labelSort)== LabelKeys.labelMath){
			//on déplace les indices à l'intérieur
			nextFlag=liftScripts(fl1,fl3);
		}
		if(nextFlag!=null){
			fl1=Cell.car(nextFlag);
			fl3=Cell.cdr(nextFlag);
		}
		// flatten operands that are themselves this operator
		if((checkSeps&&MathNode.getAttributeNode(fl1,LabelKeys.labelAssociative)!=null)
						||fl1==LabelKeys.labelSemicolon||fl1==LabelKeys.labelComma
						)fl3= filterByType(fl1,fl3);

		// Operators with fields get their children ordered and completed by expandArgs.
		if(getAttributeNode(fl1,LabelKeys.labelFields)!=null)fl3=expandArgs(fl1,fl2,fl3,text);

		// Leaves whose first operand is a raw Symbol skip bracketing; others go through
		// applyOperator and its (head, flags, tree) result is unpacked back into the three
		// variables.
		if(!(Cell.car(fl3) instanceof Symbol)){
			nextFlag=applyOperator(fl1,fl2,fl3);
			fl1= Cell.car(nextFlag);
			fl2= Cell.second(nextFlag);
			fl3= Cell.third(nextFlag);
		}

		// A power whose base is an index node becomes one labelIndexExponent node (base, index,
		// exponent), and the index branch below does the same the other way round, so both x_i
		// raised to 2 and x² indexed by i give (x, i, 2). The outer script passes through
		// StyleCodes.shrinkStyle.
		if(fl1== LabelKeys.labelPower){
			nl=Cell.car(fl3);
			if(nl.getLeft()== LabelKeys.labelIndex){
				fl1= LabelKeys.labelIndexExponent;
				MathNode sh = StyleCodes.shrinkStyle(Cell.second(fl3));
				fl3=new Cell(getFirstChild(nl),getArgAt(nl, 1),sh);
			}
		}else if(fl1== LabelKeys.labelIndex){
			nl=Cell.car(fl3);
			if(nl.getLeft()== LabelKeys.labelPower){
				fl1= LabelKeys.labelIndexExponent;
				MathNode sh = StyleCodes.shrinkStyle(Cell.second(fl3));
				fl3=new Cell(getFirstChild(nl),sh,getArgAt(nl, 1));
			}
		}else if(fl1== LabelKeys.labelTuple){
			// A tuple becomes a parenthesis; with two or more components they are first joined
			// under a comma node.
			fl1= LabelKeys.labelParenthesis;
			if(Cell.cdr(fl3)!=null)fl3=new Cell(buildNode(LabelKeys.labelComma,null,fl3,text));
		}
		
		// For arity 1 or 2 the children after the fixed operands are scripts: position nOp holds
		// the index and nOp+1 the exponent, so for a unary operator child 1 is the index and child
		// 2 the exponent.
		int nOp= CachedNumber.countOf(getAttributeNode(fl1,LabelKeys.labelArity));
		if(nOp==1||nOp==2){
			nl= Cell.nth(fl3,nOp);
			nl2=Cell.nth(fl3,nOp+1);
			boolean f=false;
			
			// An index on an operator marked labelNoIndex is dropped; a neutral placeholder index
			// counts as no index at all.
			if(!isNullOrNeutral(nl)&&getAttributeNode(fl1,LabelKeys.labelNoIndex)!=null){
				nl=null;
				f=true;
			}
			if(nl2!=null&&getAttributeNode(fl1,LabelKeys.labelNoExponent)!=null){
				nl2=null;
				f=true;
			}
			
			// When something was dropped, the list is cut to the fixed operands and the kept
			// scripts set back; a kept exponent without index gets an empty node at nOp so it
			// stays at nOp+1.
			if(f){
				if(nl==null&&nl2!=null)nl=emptyNode();
				fl3=Cell.takeFirst(fl3, nOp);
				if(nl!=null)Cell.setAt(fl3, nOp, nl);
				if(nl2!=null)Cell.setAt(fl3, nOp+1, nl2);
			}
		}
		// Side work before the node is made: compound operators search their subtree, matrix rows
		// equalise widths, labelVertBar open unary operators take their flags from the parsed
		// style text, field operators run LayoutBlock.applyOperator and sections wrap their
		// children in paragraphs.
		nextFlag=MathNode.getAttributeNode(fl1,LabelKeys.labelOpenUnary);
		if(isCompoundOperator(fl1))MathLayoutBuilder.searchSubtree(fl1,fl3);
		else if(fl1== LabelKeys.labelMatrixLi)MathLayoutBuilder.equalizeWidths(fl3);
		else if(nextFlag== LabelKeys.labelVertBar)fl2= SymbolBox.parsedBox(text);
		else if(getAttributeNode(fl1,LabelKeys.labelFields)!=null)LayoutBlock.applyOperator(fl1, fl2, fl3);
		else if(fl1== LabelKeys.labelSection)wrapSiblings(fl3,fl2,text);
		// Words, blanks and paragraphs combine their first child's normalised style code with the
		// one given.
		if(fl1== LabelKeys.labelWord||fl1== LabelKeys.labelBlank||fl1== LabelKeys.labelParagraph)
			text=toText(text,fl3);
		nl=buildNode(fl1,fl2,fl3,text);
		
		// Operators without lignesDyn, or built with flags, are returned directly unless
		// AppConfig.isDateChecked is set and their labelUnknown is sentinelB; such a node is
		// wrapped in labelRed and, like a flagless lignesDyn node, passed through
		// QuizReportBuilder.applyDynLineStates.
		if(MathNode.getAttributeNode(fl1,Symbol.ofEscaped("lignesDyn"))==null||fl2!=null){
			if(!AppConfig.isDateChecked||MathNode.getAttributeNode(fl1, LabelKeys.labelUnknown)!= CachedNumber.sentinelB)return nl;
			nl=buildNode(LabelKeys.labelRed,null,new Cell(nl),text);
		}
		return QuizReportBuilder.applyDynLineStates(null,nl,-1);
	}
	private static String toText (String id,MathNode fl) {
		String currentId = StyleCodes.normalizeCode(Cell.car(fl).getText());
		return StyleCodes.combineCodes(currentId,id);
	}
	/**
	 * Splices in, one level deep, the children of every operand whose head is type: under a comma,
	 * (a, (b, c), d) becomes (a, b, c, d). When no operand has that head the list is returned
	 * untouched.
	 */
	public static MathNode filterByType (MathNode type, MathNode tree) {
		MathNode sl=tree;
		boolean v = false;
		MathNode nl;
		while(sl!=null){
			nl=Cell.car(sl);
			if(nl.getLeft()== type){
				v=true;
				break;
			}
			sl=Cell.cdr(sl);
		}
		if(!v)return tree;
		MathNode nl2=null;
		while(tree!=null){
			nl=Cell.car(tree);
			if(nl.getLeft()== type){
				for(MathNode s=nl.getParent();s!=null;s=Cell.cdr(s))
					nl2=Cell.cons(Cell.car(s), nl2);
			}else nl2=Cell.cons(nl, nl2);
			tree=Cell.cdr(tree);
		}
		return Cell.reverse(nl2);
	}
	/**
	 * Creates the node through createExpression, marks it simple or complex, then sets on it each
	 * flag attribute found on any operand (tables, arrays, paragraphs, answers, headers, MathML
	 * images and more), so a flag set anywhere below reaches the root. labelWithLimit keeps the
	 * largest operand value, and image references are merged without duplicates.
	 */
	public static MathNode buildNode (MathNode fl1, MathNode fl2,MathNode fl3,String id) {
		MathNode nl,nl2,fl4=getAttributeNode(fl1,LabelKeys.labelPseudoOf);
		// finishBuild resolves pseudo operators before calling here, so one that still arrives is
		// logged and then resolved the same way.
		if(fl4!=null){
			Log.logError("representeTQ, encore pseudo ici");
			fl1=fl4;
		}
		MathNode unite= createExpression(fl1,fl2,fl3,id);
		if(unite==null)Log.logError("representeTQ, creationExpress a produit null");
		
		// Leaves are always simple; a math node is complex when its operator has
		// labelAlwaysComplex or any child is already marked complex; a LayoutBlock runs its layout
		// right away.
		if(unite instanceof SymbolBox) setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelSimple);
		else if(unite instanceof MathUtils){
			if(getAttributeNode(fl1,LabelKeys.labelAlwaysComplex)!=null)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelComplexes);
			else{
				MathNode p=unite.getParent();
				boolean ok2=false;
				while(p!=null){
					nl=Cell.car(p);
					if(getAttributeNode(nl,LabelKeys.labelComplexes)!=null)ok2=true;
					p=Cell.cdr(p);
				}
				if(ok2)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelComplexes);
				else setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelSimple);
			}
		}else if(unite instanceof LayoutBlock)((FormulaParser)unite).initialize("");

		boolean hasCompoundOperator=isCompoundOperator(fl1);
		boolean hasFormula=isPowerOperator(fl1);
		boolean hasAppliedLayout = fl1== LabelKeys.labelParagraph;
		boolean hasConstraint = getAttributeNode(fl1,LabelKeys.labelRow)!=null;
		boolean hasInequality = getAttributeNode(fl1,LabelKeys.labelRow)== LabelKeys.labelRow;
		boolean hasDefinition = getAttributeNode(fl1,LabelKeys.labelHeader)!=null;
		boolean fl100 = getAttributeNode(fl1,LabelKeys.labelMathMlImage)!=null;
		// Starting value of labelWithLimit from the operator itself, before the operands' values
		// are merged.
		int priority=operatorPriority(fl1,fl3);
		boolean hasInitialValue = fl1== LabelKeys.labelBefore;
		boolean hasTrueAnswer=fl1== LabelKeys.labelBehind;
		// labelAdjust starts true for multiplicative operators and for LayoutBlocks whose flag
		// list has a third element.
		boolean index=isMultiplicativeOperator(fl1)||(unite instanceof LayoutBlock&&Cell.third(fl2)!=null);
		MathNode images=null;
		if(fl1== LabelKeys.labelImage)images=null;
		// collect the flags and images of all operands
		while(fl3!=null){
			nl=Cell.car(fl3);
			nl2=getAttributeNode(nl,LabelKeys.labelWithTable);
			if(nl2!=null)hasCompoundOperator=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithArray);
			if(nl2!=null)hasFormula=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithParagraph);
			if(nl2!=null)hasAppliedLayout=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithAnswer);
			if(nl2!=null)hasConstraint=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithTrueAnswer);
			if(nl2!=null)hasInequality=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelWithHeader);
			if(nl2!=null)hasDefinition=true;
			
			nl2=getAttributeNode(nl,LabelKeys.labelMathMlImage);
			if(nl2!=null)fl100=true;
			
			priority=Math.max(priority, MathNode.getAttributeIntOr(nl,LabelKeys.labelWithLimit,0));
			nl2=getAttributeNode(nl,LabelKeys.labelWithIndeterminate);
			if(nl2!=null)hasInitialValue=true;
			nl2=getAttributeNode(nl,LabelKeys.labelWithUndefined);
			if(nl2!=null)hasTrueAnswer=true;
			nl2=getAttributeNode(nl,LabelKeys.labelAdjust);
			if(nl2!=null)index=true;
			
			// An image operand contributes itself, any other operand its labelImage list.
			if(nl instanceof ImageElement)nl2=new Cell(nl);
			else {
				nl2=getAttributeNode(nl,LabelKeys.labelImage);
			}
			while(nl2!=null){
				images=Cell.addUnique(images,Cell.car(nl2));
				nl2=Cell.cdr(nl2);
			}
			fl3=Cell.cdr(fl3);
		}
		if(hasCompoundOperator)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithTable);
		if(hasFormula)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithArray);
		if(hasAppliedLayout)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithParagraph);
		if(hasConstraint)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithAnswer);
		if(hasInequality)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithTrueAnswer);
		if(hasDefinition)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelWithHeader);
		if(fl100)setAttribute(unite, LabelKeys.labelTrue,LabelKeys.labelMathMlImage);
		// labelWithLimit holds a number, the largest found, rather than true.
		if(priority>0)setAttributeAt(unite, priority,LabelKeys.labelWithLimit);
		if(hasInitialValue)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelWithIndeterminate);
		if(hasTrueAnswer)setAttribute(unite, LabelKeys.labelTrue, LabelKeys.labelWithUndefined);
		if(index)setAttribute(unite,LabelKeys.labelTrue,LabelKeys.labelAdjust);
		if(images!=null)setAttribute(unite, images, LabelKeys.labelImage);
		return unite;
	}
	/**
	 * The ? placeholder: labelVar over labelQuestion with no flags, which isBareWrapper recognises
	 * and renderTerm writes as '?'.
	 */
	public static MathNode placeholder(String id){
		return build(LabelKeys.labelVar,null,new Cell(LabelKeys.labelQuestion),id);
	}
	/**
	 * The same placeholder flagged with sharedNodeA3, which isTaggedWrapper recognises and
	 * renderTerm writes as '@'.
	 */
	public static MathNode flaggedPlaceholder(String id){
		return build(LabelKeys.labelVar,CachedNumber.sharedNodeA3,new Cell(LabelKeys.labelQuestion),id);
	}
	/**
	 * Placeholder flagged with sharedNodeR2, which isNullOrNeutral treats as no value; used for
	 * scripts that are not given.
	 */
	public static MathNode emptyNode(){
		return build(LabelKeys.labelVar,CachedNumber.sharedNodeR2,new Cell(LabelKeys.labelQuestion),"");
	}
	public static MathNode emptyNode(String id){
		return build(LabelKeys.labelVar,CachedNumber.sharedNodeR2,new Cell(LabelKeys.labelQuestion),id);
	}
	public static MathNode altEmptyNode(){
		return build(LabelKeys.labelVar,
						CachedNumber.sharedNodeS,new Cell(LabelKeys.labelQuestion),"");
	}
	/**
	 * Reads an image reference after an optional separator: the name runs up to the next '}' or
	 * space, is looked up in the editor block or registered there with no image, and is wrapped in
	 * a labelImage node.
	 */
	protected static MathNode parseCommand (EditorBlock ct, StringBuffer tm, int[] readme) {
		int j = readme[0], leng = tm.length();
		if(j < leng && tm.charAt(j) == separator){
			j++;
			readme[0]++;
		}
		LayoutBlock.skipWord(tm, readme);
		// Nothing left after the separator gives null.
		if(j >= leng)return null;
		char sep = tm.charAt(j);
		while(j < leng && sep != '}' && sep != ' '){
			j++;
			if(j < leng) sep = tm.charAt(j);
		}
		String src = tm.substring(readme[0], j);
		readme[0] = j;
		MathNode mn = ImageElement.findByReference(ct, src);
		if(mn == null) mn = ImageElement.forReference(ct, src,
						(Image)null);
		return build(LabelKeys.labelImage, null, new Cell(mn), "");
	}
	/**
	 * Collects a run of characters into one node chosen by cas: 'N' digits into labelNat, 'B'
	 * spaces into labelBlank, 'T' quoted text into labelMText, and anything else into labelWord.
	 * Each character becomes a digit or letter node styled from the first entry of cell[0]; '['
	 * hands over to LayoutBlock.readGroup and ']' drops the first entry unless it is the last.
	 */
	protected static MathNode parseRepeat (char cas, StringBuffer tm, int[] readme,
				boolean hasPrefix, MathNode[] cell) {
		MathNode psl = null, nl2, nl;
		int leng = tm.length();
		int code = 0;
		String id = "";
		StyleCodes.getFullFormat(Cell.car(cell[0]));
		for(;;){
			boolean hasPrefixFic = false;
			// An escape mark is skipped; it turns the character read before it into a mark-after
			// cursor or, before any character, makes the next one a mark-before cursor.
			if(LayoutBlock.permuteDigits(tm, readme[0])){
				if(psl != null)
					psl = Cell.cons(TreeCursorEdit.cursorOf(LabelKeys.labelMarkAfter, Cell.car(psl))
									, Cell.cdr(psl));
				else hasPrefixFic = true;

				readme[0] += StringUtils.ESCAPE_MARK.length();
			}
			code = 0;
			if(readme[0] >= leng) break;
			// A backslash escapes the next character, so brackets, quotes and spaces are taken
			// literally; code stays 1 for that character.
			if(tm.charAt(readme[0]) == '\\'){
				readme[0]++;
				code = 1;
				if(readme[0] >= leng) break;
			}
			char fj = tm.charAt(readme[0]);
			if(cas == 'N'){
				// A digit run ends at the first character that is not a digit.
				if(fj < '0' || fj > '9') break;
			}
			if(code == 0 && fj == '['){
				LayoutBlock.readGroup(tm, readme, cell);

				continue;
			}
			if(code == 0 && fj == ']'){
				readme[0]++;
				nl = Cell.cdr(cell[0]);
				if(nl != null) cell[0] = nl;
				continue;
			}
			// Word runs ('M') stop before an unescaped space or quote; text runs ('T') stop at a
			// quote, which is consumed, or before a closing brace.
			if(code == 0 && cas == 'M' && (fj == ' ' || fj == '"')) break;
			if(code == 0 && cas == 'T' && (fj == '"' || fj == '}')){
				if(fj == '"') readme[0]++;
				break;
			}
			// Blank runs take only spaces.
			if(cas == 'B' && fj != ' ') break;
			nl2 = new Cell(Symbol.of(tm.substring(readme[0], readme[0] + 1)));
			String rep = StyleCodes.stripBangs(Cell.car(cell[0]));
			if(cas == 'N'){
				nl = build(LabelKeys.labelDigit, null, nl2, rep);
			}
			else{
				nl = build(LabelKeys.labelLetter, null, nl2, rep);
			}
			if(
							hasPrefixFic
			) nl = TreeCursorEdit.cursorOf(LabelKeys.labelMarkBefore, nl);
			psl = Cell.cons(nl, psl);
			readme[0]++;
		}
		// If the loop stopped right after a backslash, the position steps back onto it so the
		// caller reads it.
		if(code != 0) readme[0]--;
		// No characters read gives null rather than an empty node.
		if(psl == null) return null;
		nl = Cell.reverse(psl);
		if(cas == 'N'){
			nl2 = build(LabelKeys.labelNat, null, nl, id);
		}
		else if(cas == 'B')
			nl2 = build(LabelKeys.labelBlank, null, nl, id);
		else if(cas == 'T')
			nl2 = build(LabelKeys.labelMText, null, nl, id);
		else nl2 = build(LabelKeys.labelWord, null, nl, id);
		return nl2;
	}
	/**
	 * Reads a style code written between two '!' and returns it with both marks, moving the
	 * position past it; e.g. at "!ab!x" it returns "!ab!" and advances 4. Anything else, including
	 * a code cut short by a quote, gives "" and leaves the position.
	 */
	public static String readDelimited (StringBuffer tm, int[] readme) {
		int j, leng = tm.length(), svUn = readme[0];
		j = readme[0];
		if(j < leng && tm.charAt(j) == '!'){
			j++;
			while(j < leng && !isDelimiter(tm.charAt(j))){
				j++;
			}
			if(j < leng && tm.charAt(j) == '!'){
				j++;
				readme[0] = j;
				return tm.substring(svUn, j);
			}
		}
		return "";
	}
	private static boolean isDelimiter (char car) {
		return car == '!' || car == '"';
	}
	private static boolean isOpeningBracket (char car) {
		return car == '(' || car == '{' || car == '[';
	}
	public static boolean isClosingBracket (char car) {
		return car == ')' || car == '}' || car == ']';
	}
	/**
	 * The same node serves the opening and closing form of each bracket; any other character gives
	 * null.
	 */
	private static MathNode bracketSymbol (StringBuffer tm, int j) {
		char sep = tm.charAt(j);
		if(sep == '(' || sep == ')') return LabelKeys.labelParenthesis;
		if(sep == '{' || sep == '}') return LabelKeys.labelBrace;
		if(sep == '[' || sep == ']') return LabelKeys.labelBracket;
		return null;
	}

	/**
	 * Like bracketSymbol, but when AppConfig.isDateChecked is set square brackets get separate
	 * opening and closing nodes.
	 */
	private static MathNode bracketSymbolExt (StringBuffer tm, int j) {
		char sep = tm.charAt(j);
		if(sep == '(' || sep == ')') return LabelKeys.labelParenthesis;
		if(sep == '{' || sep == '}') return LabelKeys.labelBrace;
		if(AppConfig.isDateChecked && sep == '[') return LabelKeys.labelOpeningBracket;
		if(AppConfig.isDateChecked && sep == ']') return LabelKeys.labelClosingBracket;
		if(sep == '[' || sep == ']') return LabelKeys.labelBracket;
		return null;
	}
    /**
     * Pushes an operator onto the stacks, first using state to decide whether a missing left
     * operand needs a placeholder or an implicit product must come first. state is labelStart at
     * the beginning or after a restart, labelArgument right after an operand and labelOperator
     * right after an operator.
     */
    private static void processOperator(MathNode operator, MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        // Style text of the nearest !code! on the argument stack, used for every placeholder made
        // here.
        String text = FormulaParser.getDelimitedText(operands[0]);
        int arity = FormulaParser.getOperandCount(operator);
        FormulaParser.getRootOf(operator);

        // Special prefix operators are pushed behind a marker, once per operand:
        if (AppConfig.isDateChecked && getAttributeNode(operator, LabelKeys.labelPrefixSpecialLatex) != null)
        {
            // An operand just read is first closed with an implicit product.
            if (state[0] == LabelKeys.labelArgument)
                processRelation(ops, operands, state, source, position);

            // The marker goes under arity copies of the operator, e.g. arity 2 pushes marker, op,
            // op; operands arriving later are given to applyInfixOperator until the command is
            // complete.
            ops[0] = Cell.cons(LabelKeys.labelPrefixSpecialLatex, ops[0]);
            for (int i = 1; i <= arity; i++)
                ops[0] = Cell.cons(operator, ops[0]);
            state[0] = LabelKeys.labelStart;
            return;
        }

        // The character right after the operator, through peekNextChar, decides the nullary forms
        // and the decimal handling below.
        char state_filler = FormulaParser.peekNextChar(source, position[0] - 1);

        // Switch to nullary plus or minus if appropriate (closing bracket or backquote):
        if (state[0] == LabelKeys.labelStart)
        {
            // E.g. '+' read at the start right before ')' becomes labelNullaryPlus when that
            // operator is registered as an operator, and otherwise the unary plus.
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

        // A missing left operand becomes a placeholder: at the start for any non-prefix operator,
        // and after another operator for non-prefix operators and minus; e.g. '* 2' at the start
        // is read as ? * 2.
        if (state[0] == LabelKeys.labelStart && opcat != LabelKeys.labelPrefix1D
                || state[0] == LabelKeys.labelOperator && (opcat != LabelKeys.labelPrefix1D || operator == (MathNode) LabelKeys.labelMinus))
        {
            operands[0] = Cell.cons(FormulaParser.placeholder(text), operands[0]);
            state[0] = LabelKeys.labelArgument;
        }

        // With an operand on the stack, a non-prefix operator first reduces the stacked operators
        // that bind at least as tightly.
        if (state[0] == LabelKeys.labelArgument && opcat != LabelKeys.labelPrefix1D)
            FormulaParser.reduceStack(ops, operands, state, operator, source, position, false);
        // A prefix operator after an operand: minus is read as plus followed by minus, so a - b
        // becomes a + (-b), while any other prefix operator gets an implicit product first.
        if (state[0] == LabelKeys.labelArgument && opcat == LabelKeys.labelPrefix1D)
            if (operator == (MathNode) LabelKeys.labelMinus)
            {
                FormulaParser.reduceStack(ops, operands, state, LabelKeys.labelPlus, source, position, false);
                FormulaParser.processOperator(LabelKeys.labelPlus, ops, operands, state, source, position);
            }
            else
                processRelation(ops, operands, state, source, position);

        // A decimal point: unless the operand before it is a placeholder or a natural number, a
        // cross and a placeholder are inserted first. The operator is pushed twice, since
        // convertOperatorSequence pops one entry per operand, and when no digit or '?' follows it
        // is closed at once over a placeholder fraction part.
        if (operator == LabelKeys.labelDec)
        {
            // Insert a cross operator unless the last operand is a wrapper or a natural number:
            MathNode wih = Cell.car(operands[0]);
            if (!isWrapper(wih) && wih.getLeft() != (MathNode) LabelKeys.labelNat)
            {
                processOperator(LabelKeys.labelCross, ops, operands, state, source, position);
                operands[0] = Cell.cons(FormulaParser.placeholder(text), operands[0]);
            }
            ops[0] = Cell.cons(operator, ops[0]);

            ops[0] = Cell.cons(operator, ops[0]);
            state[0] = LabelKeys.labelOperator;

            // Unless a digit or '?' follows, close the operator right away:
            if (state_filler != '?' && !Character.isDigit(state_filler))
            {
                operands[0] = Cell.cons(FormulaParser.placeholder(text), operands[0]);
                state[0] = LabelKeys.labelArgument;
                FormulaParser.reduceStack(ops, operands, state, LabelKeys.labelDec, source, position, false);
            }
            return;
        }

        else
        {
            // An infix operator that does not continue the same operator is pushed twice, because
            // convertOperatorSequence pops one entry per operand; a repeat adds one entry, so
            // a+b+c leaves three entries and three operands collected under one node.
            if (opcat == (MathNode) LabelKeys.labelInfix1D && resolveOperator(FormulaParser.peekOperator(ops)) != resolveOperator(operator))
                ops[0] = Cell.cons(operator, ops[0]);

            ops[0] = Cell.cons(operator, ops[0]);
            // Next state: after boolean-, set- or vector-valued operators, arrows, open unary
            // operators, semicolons and commas, reading restarts as at the beginning; after a
            // postfix operator an operand counts as present; otherwise an operand is expected.
            MathNode rt = getAttributeNode(operator, LabelKeys.labelResultType);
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

    /**
     * Pushes a finished operand. If an operand is already on top, symb goes between them:
     * labelImplicitMultiply through processRelation, or any other operator through
     * processOperator. A pending decimal operator is closed as soon as its fraction part arrives.
     */
    private static void processOperand(MathNode operand, MathNode symb, MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        // If a special prefix operator is on top of the stack, apply it to the operand directly:
        if (AppConfig.isDateChecked && MathNode.getAttributeNode(peekOperator(ops), LabelKeys.labelPrefixSpecialLatex) != null)
        {
            // An operand under a pending special prefix command goes to applyInfixOperator, which
            // completes the command once it has all its arguments.
            FormulaParser.applyInfixOperator(ops, operands, state, symb, operand);
            return;
        }

        if (state[0] == LabelKeys.labelArgument)
            if (symb == (MathNode) LabelKeys.labelImplicitMultiply)
                processRelation(ops, operands, state, source, position);
            else
                processOperator(symb, ops, operands, state, source, position);
        operands[0] = Cell.cons(operand, operands[0]);
        state[0] = LabelKeys.labelArgument;

        if (peekOperator(ops) == LabelKeys.labelDec)
            reduceStack(ops, operands, state, LabelKeys.labelDec, source, position, false);
    }

    /**
     * Inserts an implicit product: reduces everything that binds at least as tightly as
     * multiplication, then pushes labelImplicitMultiply as an operator.
     */
    private static void processRelation(MathNode[] ops, MathNode[] operands, MathNode[] state, StringBuffer source, int[] position) throws MetaException
    {
        // If a special prefix operator is on top of the stack, no implicit multiplication is inserted:
        if (AppConfig.isDateChecked && MathNode.getAttributeNode(peekOperator(ops), LabelKeys.labelPrefixSpecialLatex) != null)
        {
            state[0] = LabelKeys.labelStart;
            return;
        }
        reduceStack(ops, operands, state, LabelKeys.labelMultiply, source, position, false);
        processOperator(LabelKeys.labelImplicitMultiply, ops, operands, state, source, position);
    }

    /**
     * Scans the operator stack downward: a brace met first means inside a group, a bracket or
     * parenthesis met first means not; when isRelation is false a one-operand operator also counts
     * as a group. Reaching the bottom gives false.
     */
    private static boolean isInsideGroup(MathNode[] ops, boolean isRelation)
    {
        for (MathNode stack = ops[0]; stack != null; stack = Cell.cdr(stack))
        {
            MathNode op = Cell.car(stack);
            if (op == (MathNode) LabelKeys.labelBrace) return true;
            if (op == (MathNode) LabelKeys.labelBracket || op == (MathNode) LabelKeys.labelParenthesis) return false;
            if (!isRelation && FormulaParser.getOperandCount(op) == 1) return true;
        }
        return false;
    }

    /**
     * Returns a space when only spaces remain, so both ends of the buffer read as a space;
     * prevNonSpace does the same backwards.
     */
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
     * True when the tree holds an open unary operator whose priority is at most level; such an
     * operand would take the following operands into its own reach.
     */
    private static boolean containsBreakpoint(MathNode g, int level)
    {
        if (g instanceof SymbolBox)
            return false;
        MathNode u = g.getLeft();
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null
                && FormulaParser.getLeftSpacing(u) <= level)
            return true;
        for (MathNode cc = g.getParent(); cc != null; cc = Cell.cdr(cc))
            if (FormulaParser.containsBreakpoint((MathNode)Cell.car(cc), level))
                return true;
        return false;
    }
    /**
     * Index of the last argument of tlg that holds such a breakpoint, or -1 when none does.
     */
    private static int lastBreakIndex(MathNode tlg, int level)
    {
        for (int i = FormulaParser.getArgumentCount(tlg) - 1; i >= 0; i--)
            if (FormulaParser.containsBreakpoint(FormulaParser.getArgAt(tlg, i), level))
                return i;
        return -1;
    }

    /**
     * Whether a node can be kept unchanged by the normalisers: nodes without the
     * labelWithOpenUnary flag always can, others only when needsBracketing finds nothing. The
     * answer is stored in labelNormalizeOpenUnary, so the test runs once per node.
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
     * True when an open unary operator's first operand, with wrappers stripped, is a labelBubbleUp
     * operator of two or more operands and one of that operand's later operands holds a breakpoint
     * at or below the unary operator's priority; also true when any child is not atomic.
     */
    private static boolean needsBracketing(MathNode g)
    {
        MathNode u = g.getLeft();
        MathNode childcell = g.getParent();
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null)
        {
            MathNode inner = stripGroups((MathNode) Cell.car(childcell));
            MathNode tlg = inner.getLeft();
            if (FormulaParser.getOperandCount(tlg) >= 2
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBubbleUp) != null)
            {
                MathNode cc = Cell.cdr(inner.getParent());

                int level = FormulaParser.getLeftSpacing(u);

                while (cc != null)
                {
                    MathNode z = (MathNode) Cell.car(cc);
                    if (containsBreakpoint(z, level)) return true;
                    cc = Cell.cdr(cc);
                }
            }
        }

        while (childcell != null)
        {
            MathNode z = (MathNode) Cell.car(childcell);
            if (!isAtomic(z)) return true;
            childcell = Cell.cdr(childcell);
        }
        return false;
    }

    /**
     * When sym is a cursor it is attached to g before the rewrite and read back from the result;
     * the return value is the pair (rewritten tree, cursor).
     */
    public static MathNode normalizeForm(MathNode g, MathNode sym, char arg)
    {
        MathNode mg;

        if (sym != LabelKeys.labelNothing)
        {
            CursorMovement.updateMove(g, sym, LabelKeys.labelBottom);
            g = (MathNode)(TreeCursorEdit.cursorOfOwner(sym, g));
        }

        if (arg == '0') // '0' selects normalizeFirst, anything else normalizeRecursive
            mg = normalizeFirst(g);
        else mg = normalizeRecursive(g);

        // Take cursor data:

        if (sym != LabelKeys.labelNothing)
        {
            sym = TreeCursorEdit.firstChildCursor(mg);
            mg = TreeCursorEdit.cursorOfOwner(sym, mg);
        }

        return new Cell(mg, sym);

    }

    /**
     * Rebuilds non-atomic trees bottom-up; under an open unary operator whose first operand is an
     * undefined multi-operand operator with a breakpoint in a later operand, the rebuilt operands
     * are wrapped in one parenthesis.
     */
    private static MathNode normalizeFirst(MathNode g)
    {
        if (isAtomic(g)) return g;

        MathNode u = g.getLeft();
        MathNode childcell = g.getParent();
        boolean reorder = false;
        if (FormulaParser.getAttributeNode(u, LabelKeys.labelOpenUnary) != null)
        {
            // Look for a breakpoint in the later operands of the first child:

            MathNode inner = stripGroups((MathNode) Cell.car(childcell));
            MathNode tlg = inner.getLeft();
            if (FormulaParser.getOperandCount(tlg) >= 2
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBlock) == null
                    && FormulaParser.getAttributeNode(tlg, LabelKeys.labelBlockArguments) == null)
            {
                MathNode cc = Cell.cdr(inner.getParent());

                int level = FormulaParser.getLeftSpacing(u);
                while (cc != null)
                {
                    MathNode z = (MathNode) Cell.car(cc);
                    if (containsBreakpoint(z, level)) reorder = true;
                    cc = Cell.cdr(cc);
                }
            }
        }

        MathNode newChildcell = null;
        while (childcell != null)
        {
            newChildcell = Cell.append2(newChildcell,
                    normalizeFirst((MathNode) Cell.car(childcell)));
            childcell = Cell.cdr(childcell);
        }
        if (reorder)
            newChildcell = new Cell (build(LabelKeys.labelParenthesis, null, newChildcell, g.getText()));
        return build(u, g.getRight(), newChildcell, g.getText());
    }

    /**
     * Applies factorCommon at the top until it finds nothing, then normalises each child; the node
     * itself is returned when no child changed.
     */
    private static MathNode normalizeRecursive(MathNode g)
    {
        if (isAtomic(g))
            return g;

        MathNode x = factorCommon(g, null);

        if (x != null)
            return normalizeRecursive(x);

        MathNode children = Cell.copy(g.getParent());
        boolean changed = false;

        for (MathNode cc = children; cc != null; cc = Cell.cdr(cc))
        {
            MathNode z = (MathNode) Cell.car(cc);
            MathNode nz = normalizeRecursive(z);
            if (z != nz)
            {
                changed = true;
                Cell.setCar(cc, nz);
            }
        }
        if (changed)
            return replaceChildren(g, children);
        else
            return g;
    }

    /**
     * Looks for one rewriting that lifts an operator out of an open unary operator's operand.
     * Called with npt null it returns a built node; called for a parent npt it may instead return
     * a triple (operator, left, right) for that parent to splice, and null when nothing applies.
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
                    MathNode lv = FormulaParser.create(itr, null, Cell.takeFirst(tlgChildcell, lastbi), tlg.getText());
                    MathNode fv = build(u, null, Cell.setCar(Cell.copy(g.getParent()), lv), g.getText());
                    MathNode sv = FormulaParser.create(itr, null, (MathNode) Cell.copy(Cell.nthCell(tlgChildcell, lastbi)), tlg.getText());

                    // When the parent binds at least as tightly as itr the triple is returned for
                    // the parent to splice; otherwise a built itr node over both parts.
                    if (npt != null && getLeftSpacing(npt.getLeft()) >= getLeftSpacing(itr))
                        return new Cell (itr, fv, sv);
                    else
                        return build(itr, null, new Cell (fv, sv), tlg.getText());
                }
            }
        }
        else if (FormulaParser.getAttributeNode(u, LabelKeys.labelBubbleUp) != null)
        {
            // Look for a factorable operand, starting from the last one:
            MathNode resultCandidate;
            int lastbi = FormulaParser.getArgumentCount(g) - 1;

            resultCandidate = null;

            // Operands are tried from the last one backwards until one yields a rewriting.
            while (resultCandidate == null && lastbi >= 0)
            {
                resultCandidate = factorCommon(FormulaParser.getArgAt(g, lastbi), g);
                if (resultCandidate == null) lastbi --;
            }

            if (resultCandidate != null)
            {
                MathNode childcell = (MathNode)Cell.copy(g.getParent());
                if (resultCandidate instanceof Cell)
                {
                    // The operand returned a triple (operator, left, right):
                    MathNode um = (MathNode) Cell.car(resultCandidate);

                    if (FormulaParser.getOperandCount(u) > 2 && resolveOperator(u) == resolveOperator(um))
                        // Same n-ary operator: splice the parts into the operand list of g
                    {
                        MathNode lvp= (MathNode)Cell.append2(Cell.takeFirst(childcell, lastbi), Cell.second(resultCandidate));
                        MathNode rvp = (MathNode)Cell.nthCell(childcell, lastbi + 1);
                        MathNode uc;
                        MathNode rv = (MathNode)Cell.third(resultCandidate);
                        if (resolveOperator(u) == resolveOperator(rv.getLeft ()))
                            uc = (MathNode)Cell.copy(rv.getLeft());
                        else uc = new Cell (rv);

                        rvp = (MathNode)Cell.concat3(lvp, uc, rvp);

                        return build(u, g.getRight(), rvp, g.getText());
                    }
                    else
                    {
                        int idx = getLeftSpacing(u);
                        int idxm = getLeftSpacing((MathNode)Cell.car(resultCandidate));

                        if (idx >= idxm)
                        {
                            // Replace the lastbi'th child of g with the left part
                            // and lift the found operator above g:
                            Cell.setAt(childcell, lastbi, Cell.second(resultCandidate));

                            MathNode ng = replaceChildren(g, childcell);
                            if (npt == null)
                                return build((MathNode)Cell.car(resultCandidate), null,
                                        new Cell (ng, (MathNode) Cell.third(resultCandidate)),
                                        g.getText());

                            else return new Cell ((MathNode)Cell.car(resultCandidate), ng,
                                    (MathNode) Cell.third(resultCandidate));

                        }
                        else
                        {
                            // otherwise rebuild the operand with the found operator
                            Cell.setAt(childcell, lastbi, build((MathNode)Cell.car(resultCandidate), null,
                                    (MathNode)Cell.cdr(resultCandidate), g.getText()));
                            return replaceChildren(g, childcell);
                        }
                    }
                }
                else
                {
                    // A plain node: just replace the operand
                    Cell.setAt(childcell, lastbi, resultCandidate);
                    return replaceChildren(g, childcell);
                }
            }
        }
        return null;
    }

    /**
     * Character after position, with ']' returned past the end so the end reads like a closing
     * bracket to isClosingBracket tests, a backtick for the start of a recognised tag, and escape
     * marks skipped over.
     */
    private static char peekNextChar(StringBuffer source, int position)
    {
        int p = position + 1;
        int srcLen = source.length();

        if (p >= srcLen)
            return ']';

        char result = source.charAt(p);
        if (result == '<')
        {
            int[] xorstatal = new int[3];

            // parseTag fills a three-int array that is not read here; only its success matters.
            if (LayoutBlock.parseTag(source, p, xorstatal) != null)
                result = '`';
        }
        else if (result == StringUtils.ESCAPE_MARK_CHAR)
            result = FormulaParser.peekNextChar(source, p);
        return result;
    }

    /**
     * A separator outside a brace group closes the item before it: a placeholder is pushed when no
     * operand was read, and operators down to labelCsv are reduced. The labelCsv operator is then
     * pushed and the separator consumed.
     */
    private static void processSpace(MathNode[] ops, MathNode[] operands, MathNode[] state, boolean dropFlag,
                                     StringBuffer source, int[] position) throws MetaException
    {
        if (peekOperator(ops) != (MathNode) LabelKeys.labelBrace)
        {
            if (state[0] != LabelKeys.labelArgument) // Convert accumulated operand from string to node
                operands[0] = Cell.cons(FormulaParser.placeholder(
                        FormulaParser.getDelimitedText(operands[0])), operands[0]);
            reduceStack(ops, operands, state, LabelKeys.labelCsv, source, position, false);
        }
        ops[0] = Cell.cons(LabelKeys.labelCsv, ops[0]);
        position[0]++;
        state[0] = LabelKeys.labelStart;
    }

    /**
     * Parses one formula and keeps the source up to </math> for error messages. With
     * AppConfig.isDateChecked the result is normalised and its parentheses removed, unless its
     * depth exceeds Preferences.maxWidth or its node count Preferences.maxHeight. Validation
     * problems are only logged; a tree over those limits or an exception yields an ERROR row
     * instead.
     */
    protected static MathNode readMath(EditorBlock text, StringBuffer source, int[] pos,
                                       boolean leftReduce, String indent, boolean attach, MathNode targetTail)
    {
        int positionEnd;
        String sourceEnd = "</math>";
        positionEnd = source.indexOf(sourceEnd, pos[0]);

        String s;
        // Without a closing tag the messages show ??? as the source.
        if (positionEnd < 0)
            s = "???";
        else
            s = source.substring(pos[0], positionEnd + sourceEnd.length());

        try
        {
            // buildLayouts returns a list of (tree, cursor) pairs; headOfHead takes the tree of
            // the first pair.
            MathNode result = Cell.headOfHead(FormulaParser.buildLayouts(text, source, pos, leftReduce, indent, attach, targetTail, '0'));
            boolean isBad = false;
            if (AppConfig.isDateChecked && result instanceof MathUtils)
                if (FormulaParser.treeDepth(result) <= Preferences.maxWidth &&
                        FormulaParser.nodeCount(result) <= Preferences.maxHeight)
                    result = negateTerms(FormulaParser.toNormalForm(result));
                else isBad = true;

            String severe = FormulaParser.validationError(result);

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
            // On failure, reading resumes after the closing tag, or at the end when there is none.
            pos[0] = positionEnd < 0 ? source.length() : positionEnd + sourceEnd.length();
        }
        // Reached after an oversized tree or an exception; the exception handler has already moved
        // the position past the formula.
        Log.logError("lireMath : " + s);

        return (Negator.wrapTopDecor(MathLayoutBuilder.makeIdentifierRow("ERROR", indent)));
    }

    /**
     * Mode 0: every bare ? placeholder is replaced by the tagged @ placeholder.
     */
    public static MathNode toNormalForm(MathNode ln)
    {
        return expandWithMode(ln, 0);
    }

    /**
     * Mode -1: the first placeholder met decides, and placeholders of its kind are switched to the
     * other kind.
     */
    public static MathNode toReversedForm(MathNode ln)
    {
        return expandWithMode(ln, -1);
    }

    private static MathNode expandWithMode(MathNode ln, int initialMode)
    {
        MathNode partRev = FormulaParser.placeholder(ln.getText());
        MathNode partNdis = FormulaParser.flaggedPlaceholder(ln.getText());
        // The two replacement placeholders are made once, so every replaced placeholder becomes
        // the same node instance.
        MathNode res = rewriteNode(ln, new int[] { initialMode }, partRev, partNdis);

        return(res);
    }

    private static MathNode rewriteNode(MathNode ln, int[] decoder, MathNode partRev, MathNode partNdis)
    {
        // Text boxes are never rewritten.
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
            // In mode 0 bare placeholders become the tagged one; in mode 1 tagged placeholders
            // become the bare one.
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
            MathNode q = (MathNode) Cell.car(p);
            MathNode newQ = rewriteNode(q, decoder, partRev, partNdis);
            if (newQ != q)
                isChanged = true;
            newChildren = Cell.cons(newQ, newChildren);
            p = Cell.cdr(p);
        }

        // An unchanged subtree is returned as it is, so untouched parts of the tree stay shared.
        if (!isChanged)
            return ln;
        newChildren = Cell.reverse(newChildren);

        return replaceChildren(ln, newChildren);
    }

    /**
     * Parses the source and, unless the tree is atomic, returns a list of (tree, cursor) pairs
     * made by normalizeForm: isBackground '0' gives the normal form only, '1' the reversed form
     * only, any other character both with the reversed one first. An atomic tree gives a
     * one-element list holding the parsed pair.
     */
    protected static MathNode buildLayouts(EditorBlock text, StringBuffer source, int[] pos,
                                           boolean leftReduce, String indent, boolean attach, MathNode targetTail, char isBackground)
            throws MetaException
    {
        MathNode cells = FormulaParser.parseExpression(text, source, pos,
                leftReduce, indent, attach, targetTail);

        MathNode l = Cell.car(cells);
        boolean controle = isAtomic(l);

        if (!controle)
        {
            MathNode coupleNormal = null;
            MathNode cellule = Cell.second(cells);
            if (isBackground != '1')//Normal form
            {
                coupleNormal = Cell.cons(FormulaParser.normalizeForm(l, cellule, '0'), coupleNormal);
            }

            if (isBackground != '0')//Reversed form
            {
                coupleNormal = Cell.cons(FormulaParser.normalizeForm(l, cellule, '1'), coupleNormal);
            }

            return coupleNormal;
        }

        else
        {
            MathNode reverse = cells;
            return new Cell (reverse);
        }
    }


   /**
    * Operator-precedence reader starting at position[0]: the operator stack starts with
    * labelStartMark and the argument stack with the line's style code written as !code!, which
    * getDelimitedText finds later. Each character is handled as a space, tag, escape mark, digit,
    * bracket, command or symbol, and the buffer is edited in place for some notations. At the end
    * everything is reduced against the start mark, and the one remaining argument is rewritten and
    * returned with its cursor.
    */
   protected static MathNode parseExpression
   (EditorBlock editor, StringBuffer buffer,
      int[] position, boolean groupMode, String text,
      boolean texMode, MathNode terminator)
      throws MetaException
   {
      // determine le mode associe a la ligne a parser
      boolean isLatex;
      isLatex = StyleAttrs.attrValue(text,"styleT").equals("T");
      String symbolSet = StyleCodes.getSuffix(text);
      // The base style code: normalised, with the suffix appended after '%' when there is one;
      // e.g. code c with suffix s is pushed as !c%s!.
      String decodedSyntax = StyleCodes.plainCode(StyleCodes.normalizeCode(text));
      if (symbolSet.length()>0) decodedSyntax = decodedSyntax + "%" + symbolSet;
      MathNode[] ops = new MathNode[1]; // pile des operateurs
      MathNode[] args = new MathNode[1]; // pile des arguments
      MathNode[] imode = new MathNode[1]; // indicateur de mode
      String[] curSyntax = new String[1];
      curSyntax[0] = symbolSet;
      MathNode[] curNodes = new MathNode[1];
      int[] pi = new int[3];
      // vrai tant que la balise <math> ouvrante n'a pas ete rencontree
      boolean awaitingMathTag = true;
      boolean lastOp = false;
      imode[0] = LabelKeys.labelStart;
      ops[0] = Cell.cons(LabelKeys.labelStartMark, ops[0]);
      args[0] = Cell.cons(Symbol.of("!"+decodedSyntax+"!"), args[0]);
      int ns = buffer.length();

      while (position[0] < ns) {
         char cc = buffer.charAt(position[0]);
         char nc = peekNextChar(buffer,position[0]);

         if (cc==' ') { // s'il y a un espace ...
            // Inside a group a space becomes the separator and is read again, unless a separator
            // comes before it or '}' after it; all other spaces are skipped.
            boolean invis = !AppConfig.isDateChecked
             && isInsideGroup(ops,groupMode) && prevNonSpace(buffer,position[0])!=separator
             && nextNonSpace(buffer,position[0])!='}';
            if (invis) {
               // ajouter un separateur invisible qui simule l'espace
               buffer.setCharAt(position[0],separator);
               continue;
            }
            position[0]++;
            continue;
         }

         // A decimal point becomes a middle dot, which is read again at the same position; between
         // digits it is the decimal operator's (its 1D writing, 0.833).
         if (!AppConfig.isDateChecked && cc=='.' && !(position[0] > 0 && Character.isDigit(buffer.charAt(position[0] - 1)) && Character.isDigit(nc))) {
            // remplacer le point decimal par un point median :
            buffer.setCharAt(position[0],'\u00b7');
            continue;
         }

         if (cc==178 || cc==179) {
            // exposant 2 ou 3 : remplace par ^[2] ou ^[3]
            int j = position[0];
            buffer.setCharAt(j,'^'); j++;
            buffer.insert( j , '[' ); j++;
            buffer.insert( j , cc==178 ? '2' : '3' ); j++;
            buffer.insert( j , ']' );
            // The buffer grew by three characters, so the length is read again before rereading
            // the rewritten text.
            ns = buffer.length();
            continue;
         }

         // With AppConfig.isDateChecked a bar is rewritten as the command abs and a backslash-bar
         // as norm, each followed by a space, and reread as a control sequence.
         if (AppConfig.isDateChecked && (cc=='|' || cc=='\\' && nc=='|')) {
            int j = position[0];
            buffer.setCharAt(j,'\\'); j++;
            if (cc == '|')
               buffer.insert( j , "abs " ); 
            else {
               buffer.deleteCharAt(j);
               buffer.insert( j , "norm " ); 
            }
            ns = buffer.length();
            continue;
         }

         if (cc == '<') {
            MathNode tag = LayoutBlock.parseTag(buffer,position[0],pi);
            if (tag != null) {
               // A math tag after the opening one, or a section tag, of kind 0 starts a block
               // parsed by LayoutBlock.parseBlock and taken as one operand; the first math tag of
               // kind 0 is just skipped and one of kind 1 ends the formula.
               if ((tag==LabelKeys.labelMath && !awaitingMathTag || tag==LabelKeys.labelSection) && pi[2]==0) {
                  Cell termSym;
                  if (tag == LabelKeys.labelMath)
                     termSym = null;
                  else
                     termSym = new Cell(250, 65, 1);
                  MathNode block = LayoutBlock.parseBlock(editor,buffer,
                     position,groupMode,curSyntax[0], texMode, termSym);
                  ns = buffer.length();
                  processOperand(block, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
                  continue;
               } 
               if (tag == LabelKeys.labelMath) {
                  // position sur le premier caractere suivant la balise
                  position[0] = pi[0]+1;
                  if (pi[2]==0 && awaitingMathTag) {
                     awaitingMathTag = false;
                     continue;
                  }
                  if (pi[2]==1 && !awaitingMathTag) break;
               }
               // Any other recognised tag ends the formula, with the last item counted as an
               // operand.
               imode[0] = LabelKeys.labelArgument;
               break;
            }
         }

         if (AppConfig.isDateChecked) {
            // lastOp tells whether the innermost open square bracket was pushed over an opening or
            // closing bracket marker; '[' and ']' are read differently below while it holds.
            MathNode cur = findPrecedingOperand(ops[0]);
            lastOp = (cur == LabelKeys.labelClosingBracket || cur == LabelKeys.labelOpeningBracket);
         }

         // An escape mark either turns the last operand into a labelBehind cursor or, before an
         // operand, pushes labelBefore, which applyMathFont later applies to the next operand.
         if (LayoutBlock.permuteDigits(buffer,position[0])) {
            if (imode[0] == LabelKeys.labelArgument) {
               MathNode node = Cell.car(args[0]);
               args[0] = Cell.cdr(args[0]);
               args[0] = Cell.cons(TreeCursorEdit.cursorOf(LabelKeys.labelBehind,node),args[0]);
            } else 
               ops[0] = Cell.cons(LabelKeys.labelBefore,ops[0]);
            position[0] += StringUtils.ESCAPE_MARK.length();
            continue;
         }

         // Without AppConfig.isDateChecked a brace opens a { command ... } group read by
         // parseGroup.
         if (cc == '{' && !AppConfig.isDateChecked) {
            parseGroup(editor,buffer,position,groupMode,texMode,ops,args,imode);
            continue;
         }

         if (cc == separator) {
            processSpace(ops, args, imode, groupMode, buffer, position);
            continue;
         }

         if (parseControlSequence(buffer,position,groupMode,texMode,ops,args,imode)) {
            continue;
         }

         // Right after an index, a power or a LaTeX command with labelBlock (isDateChecked mode),
         // only one digit is read, so ^23 raises to 2 and leaves 3 to follow; otherwise the whole
         // digit run becomes one labelNat.
         if (cc >= '0' && cc <= '9') {
            MathNode cur = peekOperator(ops);
            MathNode result;
            if (AppConfig.isDateChecked
             && (MathNode.getAttributeNode(cur,LabelKeys.labelCommandLatex) != null && MathNode.getAttributeNode(cur,LabelKeys.labelBlock) != null
             || cur==LabelKeys.labelIndex || cur==LabelKeys.labelPower)) {
               result = MathNode.parseStr(null,buffer.substring(position[0],position[0]+1),false,getDelimitedText(args[0]));
               position[0]++;
            }
            else{
               curNodes[0] = new Cell(findDelimitedNode(args[0]));
               result = parseRepeat('N',buffer,position,groupMode,curNodes);
            }
            processOperand(result, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
            continue;
         }

         // Inside a square bracket (lastOp) a '[' is not an opening bracket, and outside one a ']'
         // is, as in ]a, b[; opening brackets push their node and a base argument for the group.
         if (isOpeningBracket(cc) && (cc!='[' || !lastOp)
          || (AppConfig.isDateChecked && cc==']' && !lastOp)) {

            // An operand before the bracket gets an implicit product, so 2(x) is read as 2·(x).
            if (imode[0] == LabelKeys.labelArgument)
               processRelation(ops, args, imode, buffer, position);
            if (AppConfig.isDateChecked) {
               if (cc=='[') ops[0] = Cell.cons(LabelKeys.labelOpeningBracket, ops[0]);
               else if (cc==']') ops[0] = Cell.cons(LabelKeys.labelClosingBracket, ops[0]);
            }

            MathNode node = symbolAt(buffer,position[0]);
            ops[0] = Cell.cons(node,ops[0]);
            imode[0] = LabelKeys.labelStart ;
            skipWord(buffer,position);

            // A !code! right after the bracket gives the group its own style; otherwise the
            // enclosing style is pushed again.
            node = AppConfig.isDateChecked ?  null : readSymbol(buffer,position);
            if (node == null)
                node = findDelimitedNode(args[0]);

            args[0] = Cell.cons(node, args[0]) ;
            continue;
         }

         // Any other character that is not a closing bracket becomes a one-character variable,
         // except ? and @, which become placeholders.
         if (!isClosingBracket(cc) && (!AppConfig.isDateChecked || cc!='[' || !lastOp)) {
            // construire un symbole a partir du caractere courant
            String t = getDelimitedText(args[0]);
            if (position[0] < ns) {
               String ch = buffer.substring(position[0],position[0]+1);
               MathNode node;
               if (ch.equals("?"))
                  node = placeholder(""); // symbole indetermine
               else if (ch.equals("@"))
                  node = flaggedPlaceholder(""); // symbole indetermine
               else {
                  char c0 = ch.charAt(0);
                  // Outside LaTeX style and with AppConfig.isNotifyEnabled, lowercase Latin and
                  // Greek letters have their style code rewritten by StyleCodes.rewriteCode before
                  // the variable is built.
                  if (!(isLatex) && !StyleAttrs.attrValue(t,"styleT").equals("T"))
                     if (AppConfig.isNotifyEnabled && (c0 >= 'a' && c0 <= 'z'
                      || c0 >= 'α' && c0 <= 'ω')) t = StyleCodes.rewriteCode(t,-1,1,-1);
                  node = build(LabelKeys.labelVar,null,new Cell(Symbol.ofEscaped(ch)),t);
               }
               processOperand(node, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
               position[0]++;
            }
            continue;
         }

         // parenthese fermante
         if (imode[0] != LabelKeys.labelArgument)
            args[0] =
               Cell.cons(placeholder(getDelimitedText(args[0])),args[0]);
         // A closing bracket with no operand before it has just had a placeholder pushed, so ()
         // closes over ?.
         MathNode node = bracketSymbolExt(buffer,position[0]);

         imode[0] = LabelKeys.labelArgument;
         // Reduces down to the matching opening bracket; reduceStack then closes it through
         // applyPrefixOperator.
         reduceStack(ops, args, imode, node, buffer, position,false);

         node = Cell.car(ops[0]);
         // If the two top entries are the same power or index operator, that script is reduced
         // right away as well.
         if ((node==LabelKeys.labelPower || node==LabelKeys.labelIndex)
            && node == Cell.second(ops[0]))
               reduceStack(ops, args, imode, node, buffer, position, false);
         skipWord(buffer,position);
      }

      // At the end a missing last operand becomes a placeholder, and everything is reduced against
      // the start mark.
      if (imode[0] != LabelKeys.labelArgument) args[0] =
         Cell.cons(placeholder(getDelimitedText(args[0])),args[0]);

      reduceStack(ops,args,imode,LabelKeys.labelStartMark,buffer,position,false);

      {
         // la pile d'operateurs doit etre vide et
         // la pile d'arguments doit comporter un et un seul element

         String errcss = null;
         if (ops[0] != null)
            errcss = "expression mal terminee (pile d'operateurs non vide) ";
         if (Cell.cdr(args[0]) != null)
            errcss = "expression mal terminee (pile d'arguments avec plusieurs elements) ";

         if (errcss != null)
          throw new MetaException(errcss+"Top(pileOper)="+
            MathNode.toText(Cell.car(ops[0]),'M',false) + "  "+
            "Top(pileArg)="+MathNode.toText(Cell.car(args[0]),'M',false) );

         MathNode astree = Cell.car(args[0]);
         MathNode cursor = LabelKeys.labelNothing;

         // Math trees take their labelOperatorEquivSystem operators, and the first cursor found in
         // the result wraps its selection.
         if (astree instanceof MathUtils) {
            MathNode rewritten = rewriteTree(astree,LabelKeys.labelOperatorEquivSystem,true);
            cursor = TreeCursorEdit.firstChildCursor(rewritten);
            astree = TreeCursorEdit.wrapSelection(cursor,rewritten);
         }

         return new Cell(astree,cursor);
      }

   }

   /* avance d'un caractere, ou de toute une suite de lettres si le
    * caractere courant est une lettre.
    */
   private static void skipWord (StringBuffer buffer, int[] position) {
      if (!StringUtils.isAsciiLetter(buffer.charAt(position[0])))
         position[0] += 1;
      else
         while (position[0] < buffer.length() && StringUtils.isAsciiLetter(buffer.charAt(position[0])))
            position[0] += 1;
   }

   /**
    * Skips entries with positive priority; if the first other entry is a square bracket it returns
    * the entry under it (the opening or closing marker), otherwise null.
    */
   private static MathNode findPrecedingOperand(MathNode ops) {
      MathNode cur = ops;
      while (cur!=null && getLeftSpacing(Cell.car(cur))>0) cur = Cell.cdr(cur);
      if (cur!=null && Cell.car(cur)==LabelKeys.labelBracket) return Cell.car(Cell.cdr(cur));
      return null;
   }

   /**
    * Same scan for a brace: returns the command pushed under the brace, which applyBinaryOperator
    * pairs with a closing delimiter.
    */
   private static MathNode findPrecedingOpenParen(MathNode ops) {
      MathNode cur = ops;
      while (cur!=null && getLeftSpacing(Cell.car(cur))>0) cur = Cell.cdr(cur);
      if (cur!=null && Cell.car(cur)==LabelKeys.labelBrace) return Cell.car(Cell.cdr(cur));
      return null;
   }

   /**
    * With AppConfig.isDateChecked LaTeX spellings are tried before the primary table.
    */
   public static MathNode parseOperatorAt (StringBuffer buffer, int[] position, boolean delimited) {
      MathNode result = null;
      if (AppConfig.isDateChecked) {
         result = matchOperator(LocaleSettings.latexPositions,buffer,position,false);
         if (result != null) return result ;
      }
      return matchOperator(LocaleSettings.primaryPositions,buffer,position,false);
   }

   /**
    * Tries each (spelling, operator) entry in table order, case-insensitively at the position; the
    * first match wins and the position moves past it. With delimited set only operators marked
    * labelNoBrace are accepted, and the search goes on past others.
    */
   protected static MathNode matchOperator
   (MathNode operators, StringBuffer buffer, int[] position, boolean delimited) {
      MathNode match = null;
      for (MathNode s=operators; s!=null && match==null; s=Cell.cdr(s)) {
         MathNode elt = Cell.car(s);
         MathNode head = Cell.car(elt);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,position[0])) {
            match = Cell.second(elt);
            if (delimited && MathNode.getAttributeNode(match,LabelKeys.labelNoBrace) == null) {
               match = null;
               continue;
            }
            position[0] += ostr.length();
         }
      }
      return match;
   }

   /**
    * Same table search, but the spelling must end at position; on a match the position moves back
    * to its start, e.g. a two-character spelling ending at 5 moves it to 4.
    */
   public static MathNode matchOperatorBefore
   (StringBuffer buffer, int[] position, boolean delimited) {
      MathNode match = null;
      for (MathNode s=LocaleSettings.primaryPositions; s!=null && match==null; s=Cell.cdr(s)) {
         MathNode elt = Cell.car(s);
         MathNode head = Cell.car(elt);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         int pos = position[0] - ostr.length() + 1;
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            match = Cell.second(elt);
            if (delimited && MathNode.getAttributeNode(match,LabelKeys.labelNoBrace) == null) {
               match = null;
               continue;
            }
            position[0] = pos;
         }
      }
      return match;
   }

   /**
    * Collects every languageRoot entry whose spelling ends at position and passes the filters
    * below, then pruneShadowedMatches drops shorter infix ones. With decimal set, a
    * decimal-separator entry is added first.
    */
   public static MathNode matchSymbolAt
   (StringBuffer buffer, int position, boolean decimal, int argcount,
    boolean afterFunctionSymbol, boolean useSimpleList) {
      MathNode match = null;
      MathNode s=LocaleSettings.languageRoot;
      if (decimal) {
         MathNode head = LocaleSettings.decimalSeparator;
         String ostr = MathNode.toText(head,'0',false);
         int pos = position - ostr.length() + 1;
         if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            int np = 2;
            int i;
            for (i=pos-1; i>=0 && Character.isDigit(buffer.charAt(i)); i--) {}
            // np stays 2 when no digit precedes the separator or the digit run directly follows a
            // braced decimal command, and becomes 8 otherwise.
            if (!(i>=position-1 || i>=0 && isBracedAt(buffer,i))) np = 8;
            match = new Cell(new Cell(head,Symbol.of("{dec}"),
               LabelKeys.labelDec,CachedNumber.intern(np),head,LabelKeys.labelDec,LabelKeys.labelExpression));
         }
      }
      for (; s!=null; s=Cell.cdr(s)) {
         MathNode elt = Cell.car(s);
         MathNode head = Cell.car(elt);
         MathNode rec = Cell.nth(elt,5);
         if (head == null) continue;
         String ostr = MathNode.toText(head,'0',false);
         int olen = ostr.length();
         int pos = position - olen + 1;
         boolean valid = false;
         // Backslash commands other than the double backslash are never matched here;
         // matchBackslashCommand handles them.
         if (ostr.charAt(0)==92 && !ostr.equals("\\\\")) valid = false;
         else if (StringUtils.startsWithAtIgnoreCase(ostr,buffer,pos)) {
            // Entries with labelOwner are refused right after a letter; with useSimpleList only
            // short candidates pass: single characters from the first-token or other-token symbol
            // lists, and longer spellings only when argcount equals their length minus one and
            // they are written prefix in 2D.
            if (MathNode.getAttributeNode(rec,LabelKeys.labelOwner) != null && pos-1>=0 && Character.isLetter(buffer.charAt(pos-1))) valid = false;
            else if (decimal || !useSimpleList) valid = true;
            else if (argcount - olen + 1 > 4) valid = false;
            else if (olen==1) {
               if (argcount!=0 && !afterFunctionSymbol) valid = Preferences.otherTokenSymbols.indexOf(ostr) >= 0;
               else valid = Preferences.firstTokenSymbols.indexOf(ostr)  >= 0;
            }
            else {
               MathNode ch = MathNode.getAttributeNode(rec,LabelKeys.labelPosition2D);
               valid = argcount==olen-1 && ch==LabelKeys.labelPrefix2D;
            }
         }
         if (valid) match = Cell.cons(elt,match);
      }
      return pruneShadowedMatches(match);
   }

   /**
    * Finds the languageRoot entry whose record is recCode and parses its second field; an additive
    * operator is accepted only when its first child has two children, and otherwise the search
    * goes on. No match gives null.
    */
   public static MathNode findSymbolForCode(MathNode recCode) {
      MathNode retval = null;
      MathNode s = LocaleSettings.languageRoot;
      for (; s!=null; s=Cell.cdr(s)) {
         MathNode elt = Cell.car(s);
         MathNode rec = Cell.nth(elt,5);
         if (rec == recCode) {
            MathNode node = MathNode.parseStr(null,MathNode.toText(Cell.second(elt),'0',false),true,"");
            if (!isAdditiveOperator(node) || getChildCount(getFirstChild(node))==2)
               return node;
         }
      }
      return retval;
   }

   /** traiter le cas particulier de la frappe d'une commande LaTeX
    et produire la liste des operateurs possibles . */

   public static MathNode matchBackslashCommand
   (StringBuffer buffer, int position) {

      MathNode cursor = null;
      MathNode match = null;
      MathNode match2 = null;
      int endpos = position;
      // Walks back over letters from position; a backslash must precede them for a command to be
      // read.
      while (position>=0 && StringUtils.isAsciiLetter(buffer.charAt(position)))
         position--;

      if (position>=0 && position!=endpos && buffer.charAt(position) == '\\') {
         String s = buffer.substring(position,endpos+1);
         MathNode symb = Symbol.of(s);
         for (cursor=LocaleSettings.languageRoot; cursor!=null; cursor=Cell.cdr(cursor)) {
            MathNode elt = Cell.car(cursor);
            MathNode head = Cell.car(elt);
            if (head == null) continue;
            String ostr = MathNode.toText(head,'0',false);
            // Exact spellings are kept with 100 added to their fourth field; entries whose
            // spelling only starts with the typed text are kept with the typed symbol as head.
            if (s.equals(ostr)) {
               elt = Cell.copy(elt);
               Cell.setAt(elt,3,CachedNumber.intern(Cell.intAt(elt,3) + 100));
               match = Cell.cons(elt,match);
            }
            else if (ostr.startsWith(s)) {
               elt = Cell.copy(elt);
               Cell.setCar(elt,symb);
               match2 = Cell.cons(elt,match2);
            }
         }
         match = Cell.reverse(match); // inverse l'ordre initial
         if (Cell.length(match2)<10) // ajouter les correspondances partielles s'il y en a moins de 10
            match = Cell.concatInPlace(match,Cell.reverse(match2));
         return match;
      }
      return null;
   }

   private static MathNode pruneShadowedMatches(MathNode match) {
      // on elimine les symboles infixes plus courts que le plus long
      // symbole trouve .
      MathNode match2 = null; int maxlen = 0;
      for (MathNode s2=match; s2!=null; s2=Cell.cdr(s2)) {
         MathNode head2 = Cell.headOfHead(s2);
         String ostr = MathNode.toTextOrEmpty(head2,'0',false);
         // Spellings holding two or more 'x' are left out of the longest-length count and are
         // never dropped.
         if (StringUtils.countChar('x',ostr) < 2 && ostr.length() > maxlen)
            maxlen = ostr.length();
      }
      for (MathNode s2=match; s2!=null; s2=Cell.cdr(s2)) {
         MathNode elt2 = Cell.car(s2);
         MathNode head2 = Cell.car(elt2);
         String ostr = MathNode.toTextOrEmpty(head2,'0',false);
         MathNode rec = Cell.nth(elt2,5);
         if (StringUtils.countChar('x',ostr) < 2 && ostr.length() < maxlen
          && MathNode.getAttributeNode(rec,LabelKeys.labelInfix2D) != null) continue;
         // Kept entries are consed, so the result comes back in reverse order.
         match2 = Cell.cons(elt2,match2);
      }
      match = match2;

      return match;
   }

   /**
    * True when the text ending at position is the decimal operator's spelling in braces.
    */
   private static boolean isBracedAt(StringBuffer buffer, int position) {
      String t = "{"+MathNode.toText(LabelKeys.labelDec,'0',false)+"}";
      int pos = position-t.length()+1;
      return StringUtils.startsWithAtIgnoreCase(t,buffer,pos);
   }

   /**
    * Reads a !code! at the position as a Symbol, or returns null when there is none.
    */
   private static MathNode readSymbol(StringBuffer buffer,
   int[] position) {
      String s = readDelimited(buffer,position);
      if (s.equals("")) return null;
      return Symbol.of(s);
   }

   /**
    * Characters that end a command name inside a { } group.
    */
   private static boolean isTerminator(char ch) {
      if (ch==' ' || ch=='}' || ch==separator || ch=='"' || ch=='`' || ch==StringUtils.ESCAPE_MARK_CHAR)
         return true;
      return false;
   }

   /**
    * Reads '{' name ...: the name is either a registered operator spelled exactly up to the next
    * terminator, or any word, which counts as an operator only if its Symbol is registered as one.
    * labelNotExpress, labelMText and labelImage groups read their content here. A group closing
    * right after its name is applied at once; an open one pushes its operator with the mode, a
    * style argument and a brace marker.
    */
   private static void parseGroup(EditorBlock editor, StringBuffer buffer,
      int[] position, boolean groupMode, boolean texMode,
      MathNode[] ops, MathNode[] args, MathNode[] imode)
      throws MetaException
   {
      MathNode node;
      position[0]++;
      boolean group;
      int ns = buffer.length();
      LayoutBlock.skipWord(buffer,position);
      if (position[0] >= ns) return;
      int i = position[0];
      node = parseOperatorAt(buffer,position,false);
      int j = position[0];

      position[0] = i;
      while (position[0]<ns && !isTerminator(buffer.charAt(position[0]))) position[0]++;

      if (i == position[0]) return;
      // An operator matched only on a prefix of the word is discarded, so a registered spelling ab
      // does not claim the word abc.
      if (node != null && position[0]!= j) node = null;
      if (node != null) group = true;
      else {
         String s = buffer.substring(i,position[0]);
         node = Symbol.ofEscaped(s);
         MathNode rec = getAttributeNode(node,LabelKeys.labelSortOf);
         group = (rec==LabelKeys.labelOperator);
      }
      LayoutBlock.skipWord(buffer,position);

      MathNode node2 = null;
      if (node==LabelKeys.labelNotExpress) {
         node2 = build(node,MathNode.readElement(null,buffer,position,groupMode,"",new Cell(200,60)),
            new Cell(placeholder("")),"");
      }
      else if (node==LabelKeys.labelMText) {

         // mtext content may start with a quote, which is skipped.
         if (position[0]<ns && buffer.charAt(position[0])=='"') position[0]++;
         MathNode[] curNodes = new MathNode[1];
         curNodes[0] = new Cell(findDelimitedNode(args[0]));
         node2 = parseRepeat('T',buffer,position,groupMode,curNodes);
         LayoutBlock.skipWord(buffer,position);
      }
      else if (node==LabelKeys.labelImage) {
         MathNode command = parseCommand(editor,buffer,position);
         String s = getDelimitedText(args[0]);
         node2 = buildOperator(command,s);
         LayoutBlock.skipWord(buffer,position);
      }

      // isrec: the group ends right here, at '}' or at the end of the buffer.
      boolean isrec = !(position[0] < ns && buffer.charAt(position[0])!='}');
      if (isrec) position[0]++;
      else if (buffer.charAt(position[0])!=separator && position[0]>0 && buffer.charAt(position[0]-1)==' ') {
         // A group that goes on after a space has that space turned into the separator, so the
         // first argument is closed there.
         position[0]--;
         buffer.setCharAt(position[0],separator);
      }

      // Words that are not registered operators are registered as one-operand prefix functions.
      if (!group) 
         configureSymbol(node,1, CachedNumber.sharedNode);

      if (isrec && node2 != null) {
         processOperand(node2, LabelKeys.labelImplicitMultiply, ops, args, imode, buffer, position);
      }

      else if (isrec) {
         // A group closed right after its name pushes just its operator; a postfix one is reduced
         // at once.
         processOperator(node, ops, args, imode, buffer, position);
         if (MathNode.getAttributeNode(node,LabelKeys.labelPosition1D)==LabelKeys.labelPostfix1D)
            reduceStack(ops,args,imode,node,buffer,position,false);
      }

      else {
         // The pair (operator, current state) is pushed so that applyCommandNode can restore the
         // state when the brace closes.
         ops[0] = Cell.cons(new Cell(node,imode[0]),ops[0]);
         node = readSymbol(buffer,position);
         if (node == null)
            node = findDelimitedNode(args[0]);
         args[0] = Cell.cons(node,args[0]);
         ops[0] = Cell.cons(LabelKeys.labelBrace,ops[0]);
         imode[0] = LabelKeys.labelOperator ;
      }
   }

   /**
    * Registers a name as a math operator owned here, written prefix in 1D and 2D, with the given
    * arity and with mode under labelUnknown; a name already registered that way is left untouched.
    */
   public static void configureSymbol(MathNode node, int arity, MathNode mode) {
      if (MathNode.getAttributeNode(node,LabelKeys.labelSort)==LabelKeys.labelMath
       && MathNode.getAttributeNode(node,LabelKeys.labelOwner)==LabelKeys.labelTrue) return;
      MathNode p,R,L;
      MathNode.setAttribute(node,LabelKeys.labelMath,LabelKeys.labelSort);
      MathNode.setAttribute(node,CachedNumber.intern(arity),LabelKeys.labelArity);
      MathNode.setAttribute(node,node,LabelKeys.labelPrefix2D);
      MathNode.setAttribute(node,LabelKeys.labelPrefix2D,LabelKeys.labelPosition2D);
      MathNode.setAttribute(node,node,LabelKeys.labelPrefix1D);
      MathNode.setAttribute(node,LabelKeys.labelPrefix1D,LabelKeys.labelPosition1D);
      MathNode.setAttribute(node,mode,LabelKeys.labelUnknown);
      MathNode.setAttribute(node,LabelKeys.labelTrue,LabelKeys.labelOwner);
      // Arity 0 copies pi's priority; arity 1 copies the sine's priority and becomes an open unary
      // prefix operator, which makes it function-type for isMatchingType.
      if (arity==0) {
         p=CachedNumber.intern(getLeftSpacing(LabelKeys.labelPi));
         MathNode.setAttribute(node,p,LabelKeys.labelPriority);
         R=Symbol.ofEscaped("Droite-0aire"); 
         MathNode.setAttribute(node,R,LabelKeys.labelRight);
         L=Symbol.ofEscaped("Gauche-0aire");
         MathNode.setAttribute(node,L,LabelKeys.labelLeft);
      }
      else if (arity==1) {
         p=CachedNumber.intern(getLeftSpacing(LabelKeys.labelSine));
         MathNode.setAttribute(node,p,LabelKeys.labelPriority);
         MathNode.setAttribute(node,LabelKeys.labelTrue,LabelKeys.labelOpenUnary);
         MathNode.setAttribute(node,LabelKeys.labelPrefix2D,LabelKeys.labelType);
         R=Symbol.ofEscaped("Droite-Sinus"); 
         MathNode.setAttribute(node,R,LabelKeys.labelRight);
         L=Symbol.ofEscaped("Gauche-Sinus"); 
         MathNode.setAttribute(node,L,LabelKeys.labelLeft);
      }
   }

    private MathNode node;
    protected int position;

    // Handles \left ... \right style delimiters: opens a group or closes the matching one.
    private static void applyBinaryOperator(MathNode operator, MathNode[] operators, MathNode[] operands, MathNode[] lastOp, StringBuffer chars, int[] nextIndex) throws MetaException {
        boolean join = false;
        MathNode latex1 = MathNode.getAttributeNode(operator, LabelKeys.labelEnclosingLatex);
        MathNode openingParen = findPrecedingOpenParen(operators[0]);
        MathNode latex2 = MathNode.getAttributeNode(openingParen, LabelKeys.labelEnclosingLatex);
        // The delimiter joins the open group when it is a two-sided delimiter equal to the open
        // command, or a right delimiter whose labelBefore partner is the open left one.
        if (latex1 == LabelKeys.labelLeftRight && operator == openingParen) {
            join = true;
        } else if (latex1 == LabelKeys.labelRight && latex2 == LabelKeys.labelLeft && MathNode.getAttributeNode(operator, LabelKeys.labelBefore) == openingParen) {
            join = true;
        }
        // Otherwise the delimiter opens a group over a brace marker and a null argument; a right
        // delimiter without a labelBefore partner is ignored, and a left or two-sided one stops
        // here.
        if (!join) {
            MathNode newOp = operator;
            if (latex1 == LabelKeys.labelRight) {
                newOp = MathNode.getAttributeNode(operator, LabelKeys.labelBefore);
            }
            if (newOp == null) {
                return;
            }
            if (lastOp[0] == LabelKeys.labelArgument) {
                processRelation(operators, operands, lastOp, chars, nextIndex);
            }
            processOperator(operator, operators, operands, lastOp, chars, nextIndex);
            operators[0] = Cell.cons(LabelKeys.labelBrace, operators[0]);
            operands[0] = Cell.cons(null, operands[0]);
            if (newOp == operator) {
                return;
            }
        }
        MathNode pseudoOperator = MathNode.getAttributeNode(operator, LabelKeys.labelPseudoOf);
        if (pseudoOperator != null) {
            pseudoOperator = pseudoOperator;
        }
        // Closing: empty content becomes a placeholder, then reducing against the brace closes the
        // group.
        if (lastOp[0] != LabelKeys.labelArgument) {
            operands[0] = Cell.cons(placeholder(getDelimitedText(operands[0])), operands[0]);
        }
        lastOp[0] = LabelKeys.labelArgument;
        reduceStack(operators, operands, lastOp, LabelKeys.labelBrace, chars, nextIndex, false);
    }

    // Reads a name; on failure the read position is restored.
    private static String peekName(StringBuffer chars, int[] nextIndex) {
        int saveIndex = nextIndex[0];
        String name = readName(chars, nextIndex);
        if (name.equals("")) {
            nextIndex[0] = saveIndex;
        }
        return name;
    }

    // Reads a run of letters, optionally enclosed in braces.
    private static String readName(StringBuffer chars, int[] nextIndex) {
        LayoutBlock.skipWord(chars, nextIndex);
        if (nextIndex[0] >= chars.length()) {
            return "";
        } else {
            boolean hasBrace = false;
            if (chars.charAt(nextIndex[0]) == '{') {
                hasBrace = true;
                nextIndex[0]++;
                LayoutBlock.skipWord(chars, nextIndex);
            }
            int startIndex = nextIndex[0];
            while (nextIndex[0] < chars.length() && StringUtils.isAsciiLetter(chars.charAt(nextIndex[0]))) {
                nextIndex[0]++;
            }
            String name = chars.substring(startIndex, nextIndex[0]);
            if (hasBrace) {
                LayoutBlock.skipWord(chars, nextIndex);
                // An opening brace without its closing '}' gives an empty name.
                if (nextIndex[0] >= chars.length() || chars.charAt(nextIndex[0]) != '}') {
                    return "";
                }
                nextIndex[0]++;
            }
            return name;
        }
    }

    /**
     * Handles a backslash command or an operator spelling at the position, and returns false when
     * the character is left for the caller to read as a symbol.
     */
    private static boolean parseControlSequence(final StringBuffer chars, final int[] nextIndex, final boolean allowImplicit, final boolean hasOperand, final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp) throws MetaException {
        if (chars.charAt(nextIndex[0]) == '\\') {
            MathNode operator = null;
            int index = nextIndex[0] + 1;
            for (; index < chars.length() && StringUtils.isAsciiLetter(chars.charAt(index)); index++);
            int controlCharIndex = index;
            boolean isSingleCharControl = false;
            // With AppConfig.isDateChecked a backslash followed by a non-letter is a one-character
            // command, and backslash-space is consumed as nothing.
            if (AppConfig.isDateChecked && (controlCharIndex == nextIndex[0] + 1)) {
                char controlChar = chars.charAt(controlCharIndex);
                controlCharIndex++;
                if (controlChar == ' ') {
                    nextIndex[0] = controlCharIndex;
                    return true;
                }
                isSingleCharControl = true;
            }
            String name = chars.substring(nextIndex[0] + 1, controlCharIndex);
            boolean nextIsNonDigit = controlCharIndex != chars.length() && !LayoutBlock.permuteDigits(chars, controlCharIndex);
            while (!isSingleCharControl && controlCharIndex < chars.length() && chars.charAt(controlCharIndex) == ' ') {
                controlCharIndex++;
            }
            operator = OperatorNames.findInPrimary(name);
            if (AppConfig.isDateChecked && MathNode.getAttributeNode(operator, LabelKeys.labelEnclosingLatex) != null) {
                nextIndex[0] = controlCharIndex;
                applyBinaryOperator(operator, operators, operands, lastOp, chars, nextIndex);
                return true;
            }
            if (AppConfig.isDateChecked) {
                // text, mbox and operatorname read the following name: a known operator name
                // becomes that operator, otherwise text and operatorname register it as a
                // one-operand function, while mbox passes the name on to the unknown-command
                // handling.
                if (name.equals("text") || name.equals("mbox") || name.equals("operatorname")) {
                    nextIndex[0] = controlCharIndex;
                    String name2 = peekName(chars, nextIndex);
                    controlCharIndex = nextIndex[0];
                    MathNode match = OperatorNames.findLastMatch(name2);
                    if (match != null) {
                        operator = Cell.car(match);
                    } else if (name.equals("text") || name.equals("operatorname")) {
                        operator = Symbol.ofEscaped(name2);
                        configureSymbol(operator, 1, CachedNumber.textKey);
                    } else {
                        name = name2;
                    }
                }
                // Unknown command: math commands are consumed silently. Others are recorded, then
                // dropped or turned into a new command symbol depending on
                // Preferences.showUnknownLatex.
                if (operator == null) {
                    nextIndex[0] = controlCharIndex;
                    if (LatexConverter.isMathCommand(name)) {
                        return true;
                    } else {
                        LatexConverter.recordOccurrence(name);
                        if (!Preferences.showUnknownLatex) {
                            return true;
                        } else {
                            operator = Symbol.ofEscaped(name);
                            configureSymbol(operator, 0, CachedNumber.commandKey);
                        }
                    }
                }
            }
            // Without AppConfig.isDateChecked a command at the very end of the buffer, or directly
            // followed by an escape mark, is not taken as an operator.
            if (!AppConfig.isDateChecked && (operator != null) && !nextIsNonDigit) {
                operator = null;
            }
            if (operator != null) {
                nextIndex[0] = controlCharIndex;
                processOperator(operator, operators, operands, lastOp, chars, nextIndex);
                return true;
            }
        }
        int beforeIndex = nextIndex[0];
        MathNode operator = parseOperatorAt(chars, nextIndex, false);
        int afterIndex = nextIndex[0];
        nextIndex[0] = beforeIndex;
        // Spelled operators: with allowImplicit set and AppConfig.isDateChecked off, only
        // operators marked labelNoBrace are read here.
        boolean proceed = (operator != null && getAttributeNode(operator, LabelKeys.labelNoBrace) != null) || !allowImplicit || AppConfig.isDateChecked;
        if (!proceed) {
            return false;
        } else {
            MathNode decOperator = null;
            int tempIndex = beforeIndex;
            // With the comma or dot decimal preference that character may be the decimal operator;
            // when an operator spelling also matches, it is decimal only after a natural number
            // and before a digit, so 3,5 is decimal but x,5 is not.
            if (AppConfig.isDateChecked && Preferences.commaAsDecimal && (chars.charAt(beforeIndex) == ',')) {
                decOperator = LabelKeys.labelDec;
                tempIndex = beforeIndex + 1;
            } else if (AppConfig.isDateChecked && Preferences.dotAsDecimal && (chars.charAt(beforeIndex) == '.')) {
                decOperator = LabelKeys.labelDec;
                tempIndex = beforeIndex + 1;
            }
            if ((operator == null) && (decOperator == null)) {
                return false;
            } else {
                if ((operator != null) && (decOperator == null)) {
                    nextIndex[0] = afterIndex;
                } else if ((operator == null) && (decOperator != null)) {
                    operator = decOperator;
                    nextIndex[0] = tempIndex;
                } else {
                    nextIndex[0] = afterIndex;
                    MathNode topOperand = Cell.car(operands[0]);
                    if ((topOperand.getLeft() == LabelKeys.labelNat) && (tempIndex < chars.length()) && Character.isDigit(chars.charAt(tempIndex))) {
                        operator = decOperator;
                        nextIndex[0] = tempIndex;
                    }
                }
                // '_' or '^' written after a space or separator, with AppConfig.isDateChecked off,
                // pushes an index or exponent marker instead, which applyCommandNode takes as the
                // group's index or exponent.
                if ((operator == LabelKeys.labelIndex) || (operator == LabelKeys.labelPower)) {
                    beforeIndex--;
                    if (!AppConfig.isDateChecked && (beforeIndex >= 0) && ((chars.charAt(beforeIndex) == separator) || (chars.charAt(beforeIndex) == ' '))) {
                        if (operator == LabelKeys.labelIndex) {
                            operators[0] = Cell.cons(LabelKeys.labelIndexOperator, operators[0]);
                        } else {
                            operators[0] = Cell.cons(LabelKeys.labelExponentOperator, operators[0]);
                        }
                        lastOp[0] = LabelKeys.labelOperator;
                        return true;
                    }
                }
                processOperator(operator, operators, operands, lastOp, chars, nextIndex);
                return true;
            }
        }
    }

    /**
     * Operator priority from labelPriority; a node is replaced by its head first.
     */
    public static int getLeftSpacing(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        return getSize(getAttributeNode(node, LabelKeys.labelPriority));
    }

    /**
     * Same priority, except that parentheses and defined (labelBlock) operators report 100, so
     * they always count as binding tightly when appendNode compares them with a fraction.
     */
    public static int getRightSpacing(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        if (node == LabelKeys.labelParenthesis || MathNode.getAttributeNode(node, LabelKeys.labelBlock) != null) {
            return 100;
        } else {
            return getSize(getAttributeNode(node, LabelKeys.labelPriority));
        }
    }

    /**
     * Arity attribute of the operator; a node is replaced by its head first.
     */
    public static int getOperandCount(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        return getSize(MathNode.getAttributeNode(node, LabelKeys.labelArity));
    }

    /**
     * Stack entries that reduceStack hands to applyPrefixOperator after reducing down to them.
     */
    private static boolean isDelimiterOperator(MathNode x) {
        if ((x == LabelKeys.labelBracket) || (x == LabelKeys.labelOpeningBracket) || (x == LabelKeys.labelClosingBracket) || (x == LabelKeys.labelBrace) || (x == LabelKeys.labelStartMark) || (x == LabelKeys.labelParenthesis)) {
            return true;
        } else {
            return false;
        }
    }

    // A pending "before" marker on the operator stack wraps the top operand.
    private static void applyMathFont(final MathNode[] operators, final MathNode[] operands) {
        if (Cell.car(operators[0]) == LabelKeys.labelBefore) {
            MathNode param = Cell.car(operands[0]);
            operands[0] = Cell.cdr(operands[0]);
            operands[0] = Cell.cons(TreeCursorEdit.cursorOf(LabelKeys.labelBefore, param), operands[0]);
            operators[0] = Cell.cdr(operators[0]);
        }
    }

    /**
     * Delivers a finished operand: closes a brace or square bracket pending for a LaTeX command,
     * turning bracket contents into an interval or a one-row matrix, and completes a pending
     * special prefix command once all its arguments are on the stack, recursing when that
     * completes an outer command too.
     */
    private static void applyInfixOperator(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode previousOp, MathNode operator) {
        MathNode topOp = peekOperator(operators);
        MathNode newOperand = operator;
        boolean wasRootBracket = false;
        if ((topOp == LabelKeys.labelBrace) || (topOp == LabelKeys.labelBracket)) {
            applyMathFont(operators, operands);
            operators[0] = Cell.cdr(operators[0]);
            operands[0] = Cell.cdr(operands[0]);
            MathNode top2 = peekOperator(operators);
            if ((topOp == LabelKeys.labelBrace) && (MathNode.getAttributeNode(top2, LabelKeys.labelEnclosingLatex) != null)) {
                operators[0] = Cell.cdr(operators[0]);
                operands[0] = Cell.cons(build(top2, null, new Cell(newOperand), ""), operands[0]);
                return;
            }
            // A square bracket that is not a root's: content opened by a closing-bracket marker,
            // or a comma or semicolon list, gives an interval tag chosen by both ends, e.g. [a, b[
            // gives intervalFO and ]a, b] gives intervalOF; any other content gives a one-row
            // matrix.
            if (topOp == LabelKeys.labelBracket) {
                // A square bracket right after the root command holds its optional argument; the
                // root is then pushed back as labelRootLatex2 below.
                wasRootBracket = top2 == LabelKeys.labelRootLatex;
                if (!wasRootBracket && (top2 == LabelKeys.labelOpeningBracket) && (Cell.second(operators[0]) == LabelKeys.labelRootLatex)) {
                    operators[0] = Cell.cdr(operators[0]);
                    wasRootBracket = true;
                }
                if (!wasRootBracket) {
                    operators[0] = Cell.cdr(operators[0]);
                    boolean formulaSeparator = (newOperand.getLeft() == LabelKeys.labelComma) || (newOperand.getLeft() == LabelKeys.labelSemicolon);
                    if ((top2 == LabelKeys.labelClosingBracket) || formulaSeparator) {
                        String tagName;
                        if (top2 == LabelKeys.labelClosingBracket) {
                            if (previousOp == LabelKeys.labelClosingBracket) {
                                tagName = "intervalOF";
                            } else {
                                tagName = "intervalOO";
                            }
                        } else {
                            if (previousOp == LabelKeys.labelClosingBracket) {
                                tagName = "intervalFF";
                            } else {
                                tagName = "intervalFO";
                            }
                        }
                        newOperand = build(Symbol.ofEscaped(tagName), null, new Cell(newOperand), newOperand.getText());
                    } else {
                        MathNode list = build(LabelKeys.labelMatrixLi, null, new Cell(newOperand), newOperand.getText());
                        newOperand = build(LabelKeys.labelMatrix, null, new Cell(list), newOperand.getText());
                    }
                    operands[0] = Cell.cons(newOperand, operands[0]);
                    return;
                }
            }
        }
        topOp = peekOperator(operators);
        lastOp[0] = LabelKeys.labelArgument;
        if (MathNode.getAttributeNode(topOp, LabelKeys.labelPrefixSpecialLatex) == null) {
            operands[0] = Cell.cons(newOperand, operands[0]);
            return;
        }
        applyMathFont(operators, operands);
        operators[0] = Cell.cdr(operators[0]);
        if (wasRootBracket) {
            operators[0] = Cell.cons(LabelKeys.labelRootLatex2, operators[0]);
        }
        if (peekOperator(operators) == LabelKeys.labelPrefixSpecialLatex) {
            applyMathFont(operators, operands);
            operators[0] = Cell.cdr(operators[0]);
            MathNode command = topOp;
            // Arity is taken modulo 100, so 102 gives 2, and that many operands are taken from the
            // stack, earlier ones placed first.
            int arity = getOperandCount(command) % 100;
            MathNode operArgs = new Cell(newOperand);
            for (int i = 1; i < arity; i++) {
                newOperand = Cell.car(operands[0]);
                operands[0] = Cell.cdr(operands[0]);
                operArgs = Cell.cons(newOperand, operArgs);
            }
            // For the root with an optional argument the list is reversed and an empty node
            // inserted at position 1.
            if (command == LabelKeys.labelRootLatex2) {
                operArgs = Cell.reverse(operArgs);
                Cell.insertAt(operArgs, 1, emptyNode());
            }
            // mathcal rewrites its single argument instead of building a node.
            if (command == LabelKeys.labelMathCal) {
                if (Cell.cdr(operArgs) != null) {
                    Log.logError("mathcal a plusieurs arguments");
                }
                newOperand = LatexConverter.rewriteExpression(Cell.car(operArgs));
            } else {
                newOperand = build(command, null, operArgs, getDelimitedText(operands[0]));
            }
            if (MathNode.getAttributeNode(peekOperator(operators), LabelKeys.labelPrefixSpecialLatex) != null) {
                applyInfixOperator(operators, operands, lastOp, previousOp, newOperand);
                return;
            }
            operands[0] = Cell.cons(newOperand, operands[0]);
            return;
        } else {
            operands[0] = Cell.cons(newOperand, operands[0]);
            return;
        }
    }

    // Closes a command group: builds the command node from its arguments and index/exponent scripts.
    private static void applyCommandNode(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode control, final StringBuffer chars, final int[] nextIndex) throws MetaException {
        operators[0] = Cell.cdr(operators[0]);
        operands[0] = Cell.cdr(operands[0]);
        MathNode poppedOp = Cell.car(operators[0]);
        MathNode poppedRawOperator = Cell.car(poppedOp);
        MathNode group = MathNode.getAttributeNode(poppedRawOperator, LabelKeys.labelGroup);
        lastOp[0] = Cell.second(poppedOp);
        operators[0] = Cell.cdr(operators[0]);
        MathNode upperLimit = null;
        MathNode lowerLimit = null;
        MathNode scripts = null;
        MathNode scriptOperator = LabelKeys.labelImplicitMultiply;
        MathNode operands0;
        // A separator list (labelCsv) gives several arguments; anything else is one argument.
        if (control.getLeft() == LabelKeys.labelCsv) {
            operands0 = control.getParent();
        } else {
            operands0 = new Cell(control);
        }
        // {+ x}, a sum of one operand (as +∞ is written), is the unary plus.
        if ((poppedRawOperator == LabelKeys.labelPlus) && (Cell.length(operands0) == 1)) poppedRawOperator = LabelKeys.labelUnaryPlus;
        int rawArity = CachedNumber.getSize(MathNode.getAttributeNode(poppedRawOperator, LabelKeys.labelArity));
        // Index and exponent markers at the front are taken off in the order index, exponent,
        // index, so either order is accepted.
        if ((operands0 != null) && (Cell.car(operands0).getLeft() == LabelKeys.labelIndexOperator)) {
            upperLimit = getFirstChild(Cell.car(operands0));
            operands0 = Cell.cdr(operands0);
        }
        if ((operands0 != null) && (Cell.car(operands0).getLeft() == LabelKeys.labelExponentOperator)) {
            lowerLimit = getFirstChild(Cell.car(operands0));
            operands0 = Cell.cdr(operands0);
        }
        if ((operands0 != null) && (Cell.car(operands0).getLeft() == LabelKeys.labelIndexOperator)) {
            upperLimit = getFirstChild(Cell.car(operands0));
            operands0 = Cell.cdr(operands0);
        }
        // A nullary command just becomes an operand.
        if (rawArity == 0) {
            MathNode poppedOperand = build(poppedRawOperator, null, null, getDelimitedText(operands[0]));
            processOperand(poppedOperand, scriptOperator, operators, operands, lastOp, chars, nextIndex);
        } else if ((operands0 == null) && (poppedRawOperator == LabelKeys.labelIndexExponent) && (lastOp[0] == LabelKeys.labelArgument)) {
            // An index-exponent command with no arguments, after an operand, scripts that operand
            // directly.
            MathNode base = Cell.car(operands[0]);
            operands[0] = Cell.cdr(operands[0]);
            operands[0] = Cell.cons(build(poppedRawOperator, null, new Cell(base, upperLimit, lowerLimit), getDelimitedText(operands[0])), operands[0]);
        } else {
            // No arguments: the command becomes an operator waiting for its operand, with a limit
            // entry holding index and exponent (empty nodes when not given) inserted under it;
            // convertOperatorSequence picks it up through popOperator.
            if (operands0 == null) {
                processOperator(poppedRawOperator, operators, operands, lastOp, chars, nextIndex);
                if (upperLimit == null) {
                    upperLimit = emptyNode();
                }
                if (lowerLimit == null) {
                    lowerLimit = emptyNode();
                }
                MathNode limitOperator = new Cell(LabelKeys.labelIndexExponentOperator, upperLimit, lowerLimit);
                Cell.insertAt(operators[0], 1, limitOperator);
                return;
            }
            MathNode poppedOperand;
            // expMathInfo rebuilds its first argument with the second argument's flags.
            if (poppedRawOperator == LabelKeys.labelExpMathInfo) {
                MathNode base = Cell.car(operands0);
                MathNode exponent = Cell.second(operands0).getRight();
                poppedOperand = replaceSelf(base, exponent);
            } else {
                // Ordinary commands split extra arguments off as trailing operands and get their
                // limits as scripts; list and interval groups join several arguments under one
                // semicolon node.
                if ((group != LabelKeys.labelListWithBorders) && (group != LabelKeys.labelInterval)) {
                    MathNode scriptNode = buildScriptNode(rawArity, operands0, operands);
                    operands0 = Cell.car(scriptNode);
                    scripts = Cell.second(scriptNode);
                    attachScripts(poppedRawOperator, rawArity, upperLimit, lowerLimit, operands0);
                } else if (Cell.length(operands0) > 1) {
                    MathNode list = build(LabelKeys.labelSemicolon, null, operands0, getDelimitedText(operands[0]));
                    operands0 = new Cell(list);
                    scripts = null;
                }
                poppedOperand = build(poppedRawOperator, null, operands0, getDelimitedText(operands[0]));
            }
            processOperand(poppedOperand, scriptOperator, operators, operands, lastOp, chars, nextIndex);
        }
        // Arguments beyond the command's arity follow as separate operands with implicit products,
        // e.g. {f a b} with f of arity 1 gives f(a) followed by b.
        while (scripts != null) {
            processOperand(Cell.car(scripts), scriptOperator, operators, operands, lastOp, chars, nextIndex);
            scripts = Cell.cdr(scripts);
        }
    }

    // Splits the arguments into those the operator takes and the rest; returns (arguments, rest).
    public static MathNode buildScriptNode(final int rawArity, MathNode operands0, final MathNode[] operands) {
        MathNode scripts = null;
        int operands0Size = Cell.length(operands0);
        // A multi-operand command given fewer than two arguments gets a placeholder appended,
        // except at arity 101.
        if ((rawArity > 1) && (rawArity != 101) && (operands0Size < 2)) {
            operands0 = Cell.append2(Cell.copy(operands0), placeholder(getDelimitedText(operands[0])));
        } else if ((rawArity <= 2) && (operands0Size > rawArity)) {
            // Unary and binary commands with too many arguments keep the first rawArity; e.g.
            // arity 1 with (a, b, c) gives (a) and the rest (b, c).
            scripts = Cell.nthCell(operands0, rawArity);
            operands0 = Cell.takeFirst(operands0, rawArity);
        } else {
            operands0 = Cell.copy(operands0);
            scripts = null;
        }
        return new Cell(operands0, scripts);
    }

    /**
     * Appends index, then exponent, after the fixed operands of a unary or binary operator,
     * skipping those the operator refuses; a lone exponent gets an empty index before it so it
     * lands in the exponent position.
     */
    public static void attachScripts(final MathNode rawOperator, final int rawArity, final MathNode upperLimit, final MathNode lowerLimit, final MathNode operands0) {
        if ((rawArity == 0) || (rawArity > 2)) {
            return;
        }
        if ((upperLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoIndex) == null)) {
            MathNode tail = Cell.append2(operands0, upperLimit);
            if ((lowerLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoExponent) == null)) {
                Cell.append2(tail, lowerLimit);
            }
        } else if ((lowerLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoExponent) == null)) {
            Cell.append2(Cell.append2(operands0, emptyNode()), lowerLimit);
        }
    }

    // Closes a delimiter: matches it against the opening one on the operator stack.
    private static void applyPrefixOperator(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode operator, final StringBuffer chars, final int[] nextIndex) throws MetaException {
        MathNode operator2 = operator;
        if ((operator2 == LabelKeys.labelOpeningBracket) || (operator2 == LabelKeys.labelClosingBracket)) {
            operator2 = LabelKeys.labelBracket;
        }
        applyMathFont(operators, operands);
        MathNode operand = Cell.car(operands[0]);
        operands[0] = Cell.cdr(operands[0]);
        MathNode top1 = peekOperator(operators);
        boolean delimiter = false;
        MathNode wrapOperator = null;
        MathNode reduceOperator = null;
        boolean reduced = false;
        // The pair of open entry (top1) and closer decides: matching pairs and the start mark
        // close normally, a closer met inside a parenthesis makes it a half-open labelOpening node
        // and carries on down, and a ')' without a '(' above a bracket or the start wraps its
        // operand in labelClosing.
        if (top1 == LabelKeys.labelStartMark) {
            if (operator2 == LabelKeys.labelStartMark) {
                delimiter = true;
            } else if (operator2 == LabelKeys.labelParenthesis) {
                wrapOperator = LabelKeys.labelClosing;
            }
        } else if (top1 == LabelKeys.labelBracket) {
            if (operator2 == LabelKeys.labelStartMark) {
                delimiter = true;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelBracket) {
                delimiter = true;
            } else if (operator2 == LabelKeys.labelBrace) {
                delimiter = true;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelParenthesis) {
                wrapOperator = LabelKeys.labelClosing;
            }
        } else if (top1 == LabelKeys.labelBrace) {
            if (operator2 == LabelKeys.labelStartMark) {
                delimiter = true;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelBrace) {
                delimiter = true;
            } else if (operator2 == LabelKeys.labelParenthesis) {
                wrapOperator = LabelKeys.labelClosing;
            }
        } else if (top1 == LabelKeys.labelParenthesis) {
            if (operator2 == LabelKeys.labelStartMark) {
                delimiter = true;
                wrapOperator = LabelKeys.labelOpening;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelBracket) {
                delimiter = true;
                wrapOperator = LabelKeys.labelOpening;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelBrace) {
                delimiter = true;
                wrapOperator = LabelKeys.labelOpening;
                reduceOperator = operator2;
            } else if (operator2 == LabelKeys.labelParenthesis) {
                delimiter = true;
                wrapOperator = LabelKeys.labelParenthesis;
            }
        }
        if (wrapOperator != null) {
            operand = build(wrapOperator, null, new Cell(operand), getDelimitedText(operands[0]));
        }
        if (delimiter) {
            // With AppConfig.isDateChecked bracket and brace contents go to applyInfixOperator;
            // otherwise a brace closes a command group, and other delimiters are popped together
            // with their base argument.
            if (AppConfig.isDateChecked && ((top1 == LabelKeys.labelBracket) || (top1 == LabelKeys.labelBrace))) {
                applyInfixOperator(operators, operands, lastOp, operator, operand);
                operand = null;
            } else if (top1 == LabelKeys.labelBrace) {
                applyCommandNode(operators, operands, lastOp, operand, chars, nextIndex);
                operand = null;
            } else {
                operators[0] = Cell.cdr(operators[0]);
                operands[0] = Cell.cdr(operands[0]);
                MathNode op2bis = peekOperator(operators);
                // A parenthesis directly after an open unary function makes the function apply to
                // it at once, as in f(x).
                reduced = (top1 == LabelKeys.labelParenthesis) && isMatchingType(op2bis) && (getAttributeNode(op2bis, LabelKeys.labelOpenUnary) != null);
            }
        }
        if (operand != null) {
            operands[0] = Cell.cons(operand, operands[0]);
        }
        if (reduced) {
            convertOperatorSequence(operators, operands, lastOp, peekOperator(operators), operator, chars, nextIndex);
        }
        // A closer met inside a different delimiter carries on reducing down to the next one.
        if (reduceOperator != null) {
            reduceStack(operators, operands, lastOp, reduceOperator, chars, nextIndex, false);
        }
    }

    private static MathNode peekOperator(final MathNode[] operators) {
        return peekOperatorAt(operators, 0);
    }

    // Returns the operator at the given depth, not counting "before"/"behind" markers.
    private static MathNode peekOperatorAt(final MathNode[] operators, int index) {
        MathNode cons = operators[0];
        MathNode result = null;
        while (cons != null && index >= 0) {
            result = Cell.car(cons);
            // Pair entries (operator, state) pushed by parseGroup count as their operator.
            if (result instanceof Cell) {
                result = Cell.car(result);
            }
            index--;
            if (result == LabelKeys.labelBefore || result == LabelKeys.labelBehind) {
                index++;
            }
            cons = Cell.cdr(cons);
        }
        return result;
    }

    /**
     * True when argNumber is listed in the operator's labelBlockArguments.
     */
    public static boolean hasArgument(final MathNode operator, final int argNumber) {
        MathNode args = getAttributeNode(operator, LabelKeys.labelBlockArguments);
        if (Cell.memberInt(argNumber, args) == null) {
            return false;
        } else {
            return true;
        }
    }

    // Applies the stacked operators that bind at least as tightly as the given operator.
    private static void reduceStack(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode operator, final StringBuffer chars, final int[] nextIndex, final boolean terminate) throws MetaException {
        boolean isArrays = getAttributeNode(operator, LabelKeys.labelSort) == LabelKeys.labelMixed;
        MathNode top = null;
        int nodeSpacing = getLeftSpacing(operator);
        boolean repeat = true;
        while (repeat) {
            if (operators[0] == null) {
                throw new MetaException("depilerACeNiveau, pileOper est vide");
            }
            top = peekOperator(operators);
            int topSpacing = getLeftSpacing(top);
            int topArity = getOperandCount(top);
            // Reduction rules, in order: labelMixed operators reduce down to the next labelMixed
            // entry; a separator reduces through parentheses but stops at a command whose argument
            // 0 is a block; different priorities reduce while the top binds tighter; with equal
            // priorities terminate stops, a unary top is reduced only by a postfix operator, a
            // different operator is reduced, and the same operator only when it is binary.
            if (isArrays) {
                repeat = getAttributeNode(top, LabelKeys.labelSort) != LabelKeys.labelMixed;
            } else if ((operator == LabelKeys.labelCsv) && (top == LabelKeys.labelParenthesis)) {
                repeat = true;
            } else if ((operator == LabelKeys.labelCsv) && hasArgument(top, 0)) {
                repeat = false;
            } else if (topSpacing != nodeSpacing) {
                repeat = topSpacing > nodeSpacing;
            } else if (terminate) {
                repeat = false;
            } else if (topArity == 1) {
                repeat = getAttributeNode(operator, LabelKeys.labelPosition1D) == LabelKeys.labelPostfix1D;
            } else if (resolveOperator(top) != resolveOperator(operator)) {
                repeat = true;
            } else {
                repeat = topArity == 2;
            }
            if (repeat) {
                // A parenthesis closing over a separator list, outside a block command, turns into
                // labelClosing, which ends the reduction after one conversion.
                if ((operator == LabelKeys.labelParenthesis) && (top == LabelKeys.labelCsv) && !hasArgument(peekOperatorAt(operators, 1), 0)) {
                    top = LabelKeys.labelClosing;
                }
                // A stack entry of arity 0 raises a MetaException.
                if (topArity == 0) {
                    throw new MetaException("depilerACeNiveau, operateur d'arite 0 : " + MathNode.toText(top, 'M', false));
                }
                convertOperatorSequence(operators, operands, lastOp, top, operator, chars, nextIndex);
                if (top == LabelKeys.labelClosing) {
                    return;
                }
            }
        }
        // The delimiter itself is then matched by applyPrefixOperator.
        if (isDelimiterOperator(operator)) {
            applyPrefixOperator(operators, operands, lastOp, operator, chars, nextIndex);
        }
    }

    /**
     * Concatenates the elements of a list after stripping wrappers from each.
     */
    public static MathNode flattenSequence(MathNode operator) {
        MathNode operatorCons;
        MathNode result = null;
        while (operator != null) {
            operatorCons = Cell.car(operator);
            operatorCons = stripLeadingSpace(operatorCons);
            result = Cell.append2(result, operatorCons);
            operator = Cell.cdr(operator);
        }
        return result;
    }

    /**
     * Descends through parenthesis, colour-group, calcQ and calcD wrappers by their first child;
     * null stays null.
     */
    public static MathNode stripLeadingSpace(MathNode operator) {
        if (operator == null) {
            return null;
        }
        MathNode left = operator.getLeft();
        if ((left == LabelKeys.labelParenthesis) || (MathNode.getAttributeNode(left, LabelKeys.labelGroup) == LabelKeys.labelColor) || (left == LabelKeys.labelCalcQ) || (left == LabelKeys.labelCalcD)) {
            operator = operator.getParent();
            MathNode firstArg = Cell.car(operator);
            firstArg = stripLeadingSpace(firstArg);
            return firstArg;
        } else {
            return operator;
        }
    }

    /**
     * Like stripLeadingSpace but keeps parentheses and also looks through labelXxx and labelZzz
     * wrappers.
     */
    public static MathNode stripGroups(MathNode operator) {
        if (operator == null) {
            return operator;
        }
        MathNode left = operator.getLeft();
        if ((MathNode.getAttributeNode(left, LabelKeys.labelGroup) == LabelKeys.labelColor) || (left == LabelKeys.labelXxx) || (left == LabelKeys.labelZzz) || (left == LabelKeys.labelCalcQ) || (left == LabelKeys.labelCalcD)) {
            operator = operator.getParent();
            MathNode firstArg = Cell.car(operator);
            firstArg = stripGroups(firstArg);
            return firstArg;
        } else {
            return operator;
        }
    }

    /**
     * Removes one outer parenthesis and any group wrappers inside it; non-math values and other
     * nodes are returned as they are.
     */
    public static MathNode unwrapLimitNode(MathNode operator) {
        if (!(operator instanceof MathUtils)) {
            return operator;
        }
        MathNode left = operator.getLeft();
        if (left == LabelKeys.labelParenthesis) {
            operator = operator.getParent();
            operator = Cell.car(operator);
            operator = stripGroups(operator);
            return operator;
        } else {
            return operator;
        }
    }


  /**
   * Style text of the nearest !code! symbol in a list (normally the argument stack) without its !
   * marks, e.g. !ab! gives ab; empty when there is none.
   */
  protected static String getDelimitedText(MathNode node)
  {
    MathNode textNode = findDelimitedNode(node);
    if (textNode == null)
      return "";
    String text = MathNode.toText(textNode, '0', false);
    int start = 0;
    int end = text.length();
    if (end == 0)
      return "";
    if (text.charAt(start) == '!')
      ++start;
    if (text.charAt(end - 1) == '!')
      --end;
    return text.substring(start, end);
  }

  /**
   * First Symbol element spelled with ! at both ends and at least two characters, so !! counts but
   * a single ! does not.
   */
  protected static MathNode findDelimitedNode(MathNode node)
  {
    for (; node != null; node = Cell.cdr(node)) {
      MathNode child = Cell.car(node);
      if (child instanceof Symbol) {
        String text = Symbol.textOf(child);
        int len = text.length();
        if (len >= 2 && text.charAt(0) == '!' && text.charAt(len - 1) == '!')
          return child;
      }
    }
    return null;
  }

  /**
   * Pops and returns a pending limit entry headed by labelIndexExponentOperator, or returns null
   * and leaves the stack.
   */
  private static MathNode popOperator(MathNode[] stack)
  {
    MathNode top;
    if (Cell.car(stack[0]) instanceof Cell &&
        Cell.headOfHead(stack[0]) == LabelKeys.labelIndexExponentOperator) {
      top = Cell.car(stack[0]);
      stack[0] = Cell.cdr(stack[0]);
      return top;
    }
    return null;
  }

  /**
   * labelInstanceOf of the operator, or the operator itself, so variants of one operator compare
   * equal.
   */
  public static MathNode resolveOperator(MathNode node)
  {
    MathNode instance = MathNode.getAttributeNode(node, LabelKeys.labelInstanceOf);
    if (instance == null)
      return node;
    return instance;
  }

  /**
   * Builds one node for operator from the top of the stacks, popping one operator entry per
   * operand; operators of arity 101 or more keep collecting while the same resolved operator is on
   * top. Products also collect their separator signs, the implicit product stored as null. The
   * node replaces its operands on the argument stack and arguments beyond the arity follow as
   * further operands.
   */
  private static void convertOperatorSequence(
          MathNode[] pileOper, MathNode[] pileConv, MathNode[] etiqConv,
          MathNode operator, MathNode etiquette,
          StringBuffer buffer, int[] innerCodeLen) throws MetaException
  {
    MathNode nextOper = operator;
    MathNode realOper = resolveOperator(operator);

    boolean isMultiply = realOper == LabelKeys.labelMultiply || realOper == LabelKeys.labelCompare;
    MathNode powerNode = null;
    MathNode spaceArgs = null; // list of optional argument for multiply
    MathNode args = null;   // list of all argument for realOper operator

    int argCount = 0;
    int expectedArgs = getOperandCount(realOper);
    // build the arguments list for operator
    while (nextOper != LabelKeys.labelPrefixSpecialLatex &&
            ((expectedArgs >= 101 && resolveOperator(nextOper) == realOper) ||
                    (expectedArgs < 101 && argCount < expectedArgs))) {
      applyMathFont(pileOper, pileConv);

      // An empty argument stack gives a placeholder.
      if (pileConv[0] == null) {
        String text = getDelimitedText(pileConv[0]);
        MathNode parenNode = placeholder(text);
        args = Cell.cons(parenNode, args);
      } else {
        MathNode arg = Cell.car(pileConv[0]);
        // Only math nodes and sections count as operands; another entry (such as a base style
        // symbol) is left on the stack, and a placeholder is used instead unless the start mark is
        // closing.
        if (arg instanceof MathUtils || arg.getLeft() == LabelKeys.labelSection) {
          pileConv[0] = Cell.cdr(pileConv[0]);
        } else if (etiquette == LabelKeys.labelStartMark) {
          arg = null;
        } else {
          arg = placeholder(getDelimitedText(pileConv[0]));
        }
        if (arg != null) {
          args = Cell.cons(arg, args);
        }
        // labelClosing takes just one operand.
        if (realOper == LabelKeys.labelClosing) {
          break;
        }
      }
      // The popped entry is the sign before this factor; the implicit product is stored as null.
      if (isMultiply) {
        MathNode op = (nextOper == LabelKeys.labelImplicitMultiply
                ? null : nextOper);
        spaceArgs = Cell.cons(op, spaceArgs);
      }
      if (pileOper[0] == null) {
        new MetaException("traiterCetOperateur, pileOper est vide");
      }
      pileOper[0] = Cell.cdr(pileOper[0]);
      ++argCount;

      // A limit entry under the popped entry supplies index and exponent for the node.
      MathNode operExposant = popOperator(pileOper);
      if (operExposant != null) {
        powerNode = operExposant;
      }
      nextOper = peekOperator(pileOper);
    }
    // A special prefix marker that ended the collection is removed as well.
    if (nextOper == LabelKeys.labelPrefixSpecialLatex) {
      applyMathFont(pileOper, pileConv);
      pileOper[0] = Cell.cdr(pileOper[0]);
    }

    // The sign paired with the first factor is cleared, since nothing is written before it.
    if (isMultiply) {
      Cell.setCar(spaceArgs, null);
    }
    // A parenthesis becomes labelOpening, and the style argument pushed with the bracket is
    // popped.
    if (realOper == LabelKeys.labelParenthesis) {
      realOper = LabelKeys.labelOpening;
      pileConv[0] = Cell.cdr(pileConv[0]);
    }

    boolean updateOperAndPile = true;
    // attach the exponent and its base
    if (powerNode != null) {
      MathNode op = Cell.second(powerNode);
      MathNode subscript = Cell.third(powerNode);
      attachScripts(realOper, expectedArgs, op, subscript, args);
      updateOperAndPile = false;
    }
    MathNode secondArgs = null;
    if (isMultiply && spaceArgs == null && isWrapper(Cell.car(args)) && Cell.length(args) == 2) {
      pileConv[0] = Cell.cons(Cell.second(args), pileConv[0]);
      return;
    }

    if (updateOperAndPile) {
      secondArgs = buildScriptNode(getOperandCount(realOper), args, pileConv);
      args = Cell.car(secondArgs);
      secondArgs = Cell.second(secondArgs);
    }

    // A separator list of one item is just that item.
    if (realOper == LabelKeys.labelCsv && Cell.cdr(args) == null) {
      pileConv[0] = Cell.cons(Cell.car(args), pileConv[0]);
    } else {
      pileConv[0] = Cell.cons(build(realOper, spaceArgs, args, getDelimitedText(pileConv[0])), pileConv[0]);
    }
    etiqConv[0] = LabelKeys.labelArgument;

    while (secondArgs != null) {
      MathNode car = Cell.car(secondArgs);
      processOperand(car, LabelKeys.labelImplicitMultiply, pileOper, pileConv, etiqConv, buffer, innerCodeLen);
      secondArgs = Cell.cdr(secondArgs);
    }
  }

  /**
   * Writes one operand of parent: LayoutBlocks go to renderExpression, others to renderTerm, with
   * [ ] added when parenthese is set; the focus text passes on only to the operand whose index
   * equals currentIndex.
   */
  private static void appendNode(
          EditorBlock block,
          boolean parenthese,
          MathNode parent,
          MathNode operator,
          int arg,
          MathNode child,
          int currentIndex,
          MathNode carFocalisee,
          String inside,
          char expandFormula,
          boolean containsNBOptionalArg,
          boolean varTextPrefix,
          StringBuffer buffer)
  {
    if (currentIndex != arg) {
      inside = "";
    }
    if (child instanceof LayoutBlock) {
      renderExpression(child, parent, carFocalisee, inside, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
      return;
    }

    // Math inside a paragraph is written between <math> tags.
    boolean math = operator == LabelKeys.labelParagraph && child instanceof MathUtils;
    // A fraction's operand that binds no tighter than the fraction (x+1 over 2) is written as a block.
    boolean forceBrackets = operator == LabelKeys.labelDivide && getRightSpacing(child) <= getLeftSpacing(operator);
    if (expandFormula == 'V') {
      parenthese = false;
    } else if (operator == LabelKeys.labelMText) {
      parenthese = false;
    } else if (getAttributeNode(operator, LabelKeys.labelBlock) != null || forceBrackets) {
      parenthese = true;
    }
    if (math) buffer.append("<math>");
    int oldLength = buffer.length();
    renderTerm(block, child, parent, carFocalisee, inside, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
    // Brackets are skipped only when the written operand starts with '{', ends with '}' and holds
    // no other '{', so {sqrt x} stays as it is while x+1 becomes [x+1].
    if (parenthese && (buffer.charAt(oldLength) != '{' || buffer.charAt(buffer.length() - 1) != '}' || buffer.indexOf("{", oldLength + 1) >= 0)) {
      buffer.insert(oldLength, '[');
      buffer.append(']');
    }
    // In plain text ('V', which writes no block) such a numerator looser than a product, and such a
    // denominator, take round brackets: (x+1)/2, 1/(a+b), 1/(2*3), 1/(2x); 2x/3 is written as it reads.
    if (forceBrackets && expandFormula == 'V' && (arg == 1 || getRightSpacing(child) < getLeftSpacing(LabelKeys.labelMultiply))) {
      buffer.insert(oldLength, '(');
      buffer.append(')');
    }
    if (math) buffer.append("</math>");
  }

  private static MathNode adjustOperatorForType(MathNode node, char mode, MathNode default_operator)
  {
    // In modes U and V an operator marked labelTake2DAs1D uses its 2D spellings in place of the 1D
    // ones.
    if ((mode == 'U' || mode == 'V') && MathNode.getAttributeNode(node, LabelKeys.labelTake2DAs1D) != null) {
      if (default_operator == LabelKeys.labelPrefix1D)
        return LabelKeys.labelPrefix2D;
      if (default_operator == LabelKeys.labelInfix1D)
        return LabelKeys.labelInfix2D;
      if (default_operator == LabelKeys.labelPostfix1D)
        return LabelKeys.labelPostfix2D;
    }
    // In the file ('F') an interval is named by its 1D reading, its [ ] marks being a block's brackets there.
    if (mode == 'F' && default_operator == LabelKeys.labelPrefix1D && MathNode.getAttributeNode(node, LabelKeys.labelGroup) == LabelKeys.labelInterval)
      return LabelKeys.labelRead1D;
    return default_operator;
  }

  /**
   * Function-type operator that carries labelOwner, such as one registered by configureSymbol.
   */
  public static boolean isNamedGroup(MathNode mx)
  {
    return isMatchingType(mx) && MathNode.getAttributeNode(mx, LabelKeys.labelOwner) != null;
  }

  /**
   * Function type: same priority as the sine operator, or the labelFunction attribute.
   */
  public static boolean isMatchingType(MathNode mx)
  {
    return getLeftSpacing(mx) == getLeftSpacing(LabelKeys.labelSine) || MathNode.getAttributeNode(mx, LabelKeys.labelFunction) != null;
  }

  /**
   * Writes the operator spelling for one position (prefix, infix or postfix) and, when given, the
   * subscript and superscript. With envelopped set it writes only during the prefix call, using
   * the first non-empty spelling among prefix, infix and postfix.
   */
  private static void appendOperatorText(
          EditorBlock block,
          MathNode child,
          MathNode parent,
          MathNode prefix,
          MathNode expression_or_condition,
          int arg,
          MathNode carFocalisee,
          String fa,
          char expandFormula,
          boolean containsNBOptionalArg,
          boolean varTextPrefix,
          StringBuffer buffer,
          MathNode default_operator,
          boolean envelopped,
          boolean contenu_interieur_env,
          char etiquetteFormule,
          char enveloppeOuvrante,
          char enveloppeFermante)
  {
    String oper;
    MathNode operCamp;
    boolean addWhiteSpace;
    MathNode label;
    int argCount = getOperandCount(parent);
    if (envelopped) {
      if (default_operator != LabelKeys.labelPrefix1D) {
        return;
      }
      label = adjustOperatorForType(child, expandFormula, LabelKeys.labelPrefix1D);
      oper = delimiterFor(child, label);
      if (oper.length() == 0) {
        label = adjustOperatorForType(child, expandFormula, LabelKeys.labelInfix1D);
        oper = delimiterFor(child, label);
      }
      if (oper.length() == 0) {
        label = adjustOperatorForType(child, expandFormula, LabelKeys.labelPostfix1D);
        oper = delimiterFor(child, label);
      }
    } else {
      label = adjustOperatorForType(child, expandFormula, default_operator);
      oper = delimiterFor(child, label);
    }
    if (oper.isEmpty()) {
      return;
    }
    operCamp = MathNode.getAttributeNode(child, LabelKeys.labelGroup);
    boolean isUsersOrTableauSynthse = expandFormula == 'V' || expandFormula == 'U';
    // In modes U and V a space goes before and after a spelling of two or more characters, one
    // starting with a letter, or a reasoning operator, e.g. <= is written as ' <= '; no space
    // follows a function whose first operand is a parenthesis.
    addWhiteSpace = isUsersOrTableauSynthse &&
            (argCount > 0 &&
                    (oper.length() > 1 ||
                            Character.isLetter(oper.charAt(0)) ||
                            operCamp == LabelKeys.labelReasoning));

    if (contenu_interieur_env)
      buffer.append(enveloppeOuvrante);
    else if (addWhiteSpace)
      buffer.append(' ');

    buffer.append(oper);
    if (addWhiteSpace &&
            (!isMatchingType(child) ||
                    getFirstChild(parent).getLeft() != LabelKeys.labelParenthesis)) {
      buffer.append(' ');
    }
    // The subscript is written as the separator, '_' and the bracketed operand; the superscript as
    // the separator, '^' and its operand, or as a prime in modes U and V when it is the nullary
    // prime.
    if (prefix != null) {
      buffer.append(etiquetteFormule).append("_");
      appendNode(block, true, parent, parent.getLeft(), argCount, prefix, arg, carFocalisee, fa, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
    }
    if (expression_or_condition != null) {
      if (isUsersOrTableauSynthse && expression_or_condition.getLeft() == LabelKeys.labelNullaryPrime) {
        if (prefix != null) buffer.append(etiquetteFormule);
        buffer.append("'");
      } else {
        buffer.append(etiquetteFormule).append("^");
        appendNode(block, true, parent, parent.getLeft(), argCount + 1, expression_or_condition, arg, carFocalisee, fa, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
      }
    }
    if (contenu_interieur_env)
      buffer.append(enveloppeFermante);
  }

  /**
   * Writes a node: non-LayoutBlock nodes through renderTerm, or as ' |X|' for answers in modes U
   * and V, or by MathHtmlExporter in mode X; LayoutBlocks as a tag named by labelTagEps8 around
   * their children, text runs quoted and style changes written as [!code! ...] in modes M and F.
   */
  public static void renderExpression(MathNode node, MathNode formula_utilisee, MathNode carFocalisee, String fa, char expandFormula, boolean containsNBOptionalArg, boolean varTextPrefix, StringBuffer buffer)
  {
    String bal;
    int oldLength;
    EditorBlock block = EditorBlock.defaultBlock();
    MathNode goodField;

    MathNode op = node.getLeft();
    if (!(node instanceof LayoutBlock)) {
      oldLength = buffer.length();
      boolean isUsersOrTableauSynthse = expandFormula == 'U' || expandFormula == 'V';
      if (isUsersOrTableauSynthse &&
              (MathNode.getAttributeNode(op, LabelKeys.labelAnswer) != null || op == LabelKeys.labelTableZz1du)) {
        buffer.append(" |X|");
      } else if (expandFormula == 'X' && node instanceof MathUtils) {
        MathHtmlExporter.appendDisplay(block, node, true, buffer);
      } else {
        renderTerm(block, node, formula_utilisee, carFocalisee, fa, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
      }
      if (isUsersOrTableauSynthse && node instanceof MathUtils) {
        StringUtils.collapseSpacesFrom(buffer, oldLength);
      }
      return;
    }

    goodField = getAttributeNode(op, LabelKeys.labelTagEps8);
    bal = toTextOrEmpty(goodField, expandFormula, false);
    final boolean op_is_paragraph = op == LabelKeys.labelParagraph;

    int n = 0;
    String linefeed = "\r\n";
    // Modes F and V keep CRLF line ends and the other modes use none; the indentation width n is 0
    // in every case.
    if (expandFormula == 'F') {
      if (op_is_paragraph)
        n = 0;
      else if (op == LabelKeys.labelSection)
        n = 0;
    } else if (expandFormula != 'V') {
      linefeed = "";
    }
    String indent = StringUtils.spaces(n);
    if (expandFormula != 'V') {
      buffer.append(indent);
      buffer.append('<');
      buffer.append(bal);
      if ((expandFormula == 'M' || expandFormula == 'F') && op_is_paragraph) {
        appendStyleAttribute(node, buffer);
      }
      // A choice of a student's sheet keeps its flags (checked, then expected items) in its tag.
      MathNode expected = op == LabelKeys.labelChoice ? Cell.second(node.getRight()) : null;
      if ((expandFormula == 'M' || expandFormula == 'F') && (expected instanceof Cell || expected == LabelKeys.labelNothing)) {
        buffer.append(" flags=\"").append(MathNode.toParenString(node.getRight())).append('"');
      }
      buffer.append(">");
      buffer.append(linefeed);
    }
    if (op_is_paragraph) {
      buffer.append(StringUtils.spaces(n - 1));
    }
    // The focus path is shortened by one step for the children.
    if (carFocalisee != LabelKeys.labelNothing)
      carFocalisee = Cell.cdr(carFocalisee);
    boolean enclosedByDoubleQuotes = (op_is_paragraph && (expandFormula == 'M' || expandFormula == 'F'));
    boolean inDoubleQuotes = false;

    String code_bar = StyleCodes.normalizeCode(node.getText());
    String code_previous_word = "";
    boolean inBrackets = false;
    MathNode parent = node.getParent();
    MathNode term = Cell.car(parent);
    MathNode cdr = Cell.cdr(parent);
    for (int i = 0; i < getChildCount(node); i++) {
      // Consecutive text boxes share one quoted run, opened at the first of them.
      if (enclosedByDoubleQuotes && !inDoubleQuotes && (term instanceof TextBox)) {
        buffer.append("\"");
        inDoubleQuotes = true;
        code_previous_word = code_bar;
        inBrackets = false;
      }
      if (term instanceof TextBox) {
        MathNode tbu = term.getParent();
        while (tbu != null) {
          MathNode car = Cell.car(tbu);
          String code_word = StyleCodes.normalizeCode(car.getText());
          // Inside quotes a word whose style differs from the paragraph's is put in [!code! ...];
          // the bracket closes when the style changes again.
          if (enclosedByDoubleQuotes && inBrackets && !code_word.equals(code_previous_word)) {
            buffer.append("]");
            inBrackets = false;
          }
          if (enclosedByDoubleQuotes && !inBrackets && !code_word.equals(code_bar)) {
            buffer.append("[!" + code_word + "!");
            inBrackets = true;
          }
          Symbol sv = (Symbol) getFirstChild(car);
          Symbol.appendQuoted(true, sv.text, expandFormula, containsNBOptionalArg, buffer);
          code_previous_word = code_word;
          tbu = Cell.cdr(tbu);
        }
      } else {
        renderChild(term, node, carFocalisee, fa, expandFormula, containsNBOptionalArg, buffer);
      }
      term = Cell.car(cdr);
      cdr = Cell.cdr(cdr);
      if (enclosedByDoubleQuotes && inDoubleQuotes && !(term instanceof TextBox)) {
        if (inBrackets) {
          buffer.append("]");
          inBrackets = false;
        }
        buffer.append("\"");
        inDoubleQuotes = false;
      }
      if (!inDoubleQuotes && term != null && expandFormula != 'V') {
        buffer.append(" ");
      }
    }
    if (op_is_paragraph) {
      buffer.append(linefeed);
    }
    if (expandFormula != 'V') {
      buffer.append(indent);
      buffer.append("</");
      buffer.append(bal);
      buffer.append(">");
      buffer.append(linefeed);
    }
  }

  public static void appendStyleAttribute(MathNode node, StringBuffer buffer)
  {
    String style = node.getText();
    // An empty style writes nothing; e.g. style a;b; gives style="a;b;" once the doubled ';' is
    // collapsed.
    if (!style.equals("")) {
      buffer.append(" style=\"");
      int start = buffer.length();
      buffer.append(style);
      buffer.append(";\"");
      // collapse doubled semicolons
      for (int i = buffer.length() - 2; i >= start; i--) {
        if (buffer.charAt(i) == ';' && buffer.charAt(i + 1) == ';') {
          buffer.deleteCharAt(i + 1);
        }
      }
      return;
    }
  }

  /**
   * Writes one math node in the form chosen by expandFormula: optional braces, the prefix spelling
   * with scripts, the operands joined by infix spellings (per-factor signs for products), the
   * postfix spelling, and the focus text fa where the path carFocalisee points.
   */
  private static void renderTerm(
          EditorBlock block,
          MathNode term,
          MathNode containing_term,
          MathNode carFocalisee,
          String fa,
          char expandFormula,
          boolean containsNBOptionalArg,
          boolean varTextPrefix,
          StringBuffer buffer)
  {
    if (term instanceof ComplexNumber) {
      ComplexNumber z = (ComplexNumber) term;
      buffer.append(z.toString());
      return;
    }
    MathNode operCour;
    MathNode operator = term.getLeft();
    operCour = operator;
    boolean compound_operator = isCompoundOperator(operator);
    boolean isMultiplySign = operator == LabelKeys.labelMultiply || operator == LabelKeys.labelCompare;
    MathNode hyper1 = getOptionalArg(term); // rendered as subscript
    MathNode hyper2 = getSecondOptionalArg(term); // rendered as superscript
    int sc = -1; // index of the argument holding the focus
    MathNode carFocalisee1 = LabelKeys.labelNothing;
    // A focus path starting with a number gives the operand index holding the focus, and the rest
    // of the path leads into it.
    if (carFocalisee != LabelKeys.labelNothing &&
            Cell.car(carFocalisee) instanceof CachedNumber) {
      sc = CachedNumber.intValue(Cell.car(carFocalisee));
      carFocalisee1 = Cell.cdr(carFocalisee);
    }
    // Outside modes M and F an index-exponent node is written as an indexed base raised to the
    // exponent, e.g. (x, i, 2) as x_i^2 with brackets added by appendNode.
    if (expandFormula != 'M' && expandFormula != 'F' && operator == LabelKeys.labelIndexExponent &&
            (fa.equals("") || fa.equals(StringUtils.ESCAPE_MARK))) {
      // render the indexed base, then the exponent
      MathNode base = getArgAt(term, 0);
      MathNode indexed = build(LabelKeys.labelIndex, null, new Cell(base, hyper1), term.getText());
      appendNode(block, true, term, LabelKeys.labelPower, 0, indexed, sc, LabelKeys.labelNothing, fa, expandFormula,
              containsNBOptionalArg, varTextPrefix, buffer);
      buffer.append("^");
      appendNode(block, true, term, LabelKeys.labelPower, 1, hyper2, sc, LabelKeys.labelNothing, fa, expandFormula,
              containsNBOptionalArg, varTextPrefix, buffer);
      if (carFocalisee != LabelKeys.labelNothing)
        buffer.append(StringUtils.ESCAPE_MARK);
      return;
    }
    boolean isUsersOrTableauSynthse = expandFormula == 'V' || expandFormula == 'U';

    // preparePostfix holds for operators without labelNoBrace and for intervals in mode F; openEnv
    // holds for defined operators always, for preparePostfix operators in modes F, U and V, and
    // for mtext in modes F and M. openEnv nodes are written inside deb and fin.
    boolean preparePostfix = getAttributeNode(operator, LabelKeys.labelNoBrace) == null ||
            (expandFormula == 'F' && getAttributeNode(operator, LabelKeys.labelGroup) == LabelKeys.labelInterval);
    boolean openEnv = MathNode.getAttributeNode(operator, LabelKeys.labelBlock) != null ||
            ((expandFormula == 'F' || isUsersOrTableauSynthse) && preparePostfix) ||
            (operator == LabelKeys.labelMText && (expandFormula == 'F' || expandFormula == 'M'));
    boolean containsOptionalArg = !openEnv &&
            (preparePostfix ||
                    hyper1 != null || hyper2 != null);

    boolean bracketArg0 = hasArgument(operator, 0);
    boolean bracketArg1 = hasArgument(operator, 1);

    boolean containsInnormalCode = !isUsersOrTableauSynthse && containsNBOptionalArg && !(term instanceof MathUtils) && !StyleCodes.sameFormatting(containing_term, term);
    boolean use_mathE_info = (expandFormula == 'F' || expandFormula == 'M') && term.getRight() != null &&
            MathNode.getAttributeNode(term.getLeft(), LabelKeys.labelExpMathInfo) != null;
    // Operand separator: a space (32), or the invisible separator in mode M.
    int sep = 32;
    if (expandFormula == 'M')
      sep = separator;

    // '{' and '}' around open environments, or spaces (32), which are not written, in mode V and
    // for mtext in mode 0.
    int deb = 123;
    int fin = 125;
    if (expandFormula == 'V' || (expandFormula == '0' && operator == LabelKeys.labelMText)) {
      deb = 32;
      fin = 32;
    }

if (use_mathE_info)
  buffer.append(" {expMathEtInfo ");
    if (fa.length() > 0 && carFocalisee instanceof Cell && Cell.car(carFocalisee) == LabelKeys.labelBefore)
      buffer.append(fa);
    if (containsInnormalCode) buffer.append("[!"+term.getText()+"!");
    if (openEnv && deb != 32)
      buffer.append((char) deb);
    if (isUsersOrTableauSynthse && compound_operator) {
      buffer.append("\r\n");
    }
    boolean skip = operator == LabelKeys.labelMText || operator == LabelKeys.labelLinkButton;
    skip = skip && ((expandFormula == 'U' || expandFormula == 'V') || expandFormula == '0');
    if (!skip) {
      appendOperatorText(block, operCour, term, hyper1, hyper2, sc, carFocalisee1, fa, expandFormula,
              containsNBOptionalArg, varTextPrefix, buffer, LabelKeys.labelPrefix1D, openEnv, containsOptionalArg,
              (char) sep, (char) deb, (char) fin);
      if (operator == LabelKeys.labelMText)
        buffer.append(" \"");
    }

    int lastArg = getArgumentCount(term) - 1;
    for (int arg = 0; arg <= lastArg; arg++) {
      MathNode child = getArgAt(term, arg);
      MathNode gchild = getChildIfValid(term, arg + 1);
      boolean chilIsStringLeaf = child instanceof Symbol;
      // A separator goes before each operand of an open environment and before operand 1 of a
      // block operator, except before the parenthesised argument of a function in modes U and V
      // when it has no script other than a prime.
      if ((!isUsersOrTableauSynthse || !isMatchingType(operator) || child.getLeft() != LabelKeys.labelParenthesis || (hyper1 != null || (hyper2 != null && hyper2.getLeft() != LabelKeys.labelNullaryPrime))) && (openEnv || (bracketArg0 && (arg == 1))) &&
              operator != LabelKeys.labelMText) {
        buffer.append((char) sep);
      }
      // Symbol leaves: ? and @ placeholders write '?' and '@' ('@' is a space in U and V), other
      // symbols are rendered, in italics for variables in mode V when varTextPrefix is set.
      if (chilIsStringLeaf) {
        if (isBareWrapper(term)) {
          buffer.append('?');
        } else if (isTaggedWrapper(term)) {
          if (isUsersOrTableauSynthse) {
            buffer.append(' ');
          } else {
            buffer.append('@');
          }
        } else {
          boolean insertItalicTag = operator == LabelKeys.labelVar && expandFormula == 'V' && varTextPrefix;
          if (insertItalicTag) {
            buffer.append("<i>");
          }
          MathNode.renderNode(child, containing_term, expandFormula, containsNBOptionalArg, buffer);
          if (insertItalicTag) {
            buffer.append("</i>");
          }
        }
      } else if (operator == LabelKeys.labelImage) {
        buffer.append(ImageElement.getReferenceName(child));
      } else {
        appendNode(block,
                bracketArg0 && (arg == 0 || expandFormula == 'F' || expandFormula == 'U') || (bracketArg1 && (arg == 1)),
                term, operator, arg, child, sc, carFocalisee1, fa, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
        if (isUsersOrTableauSynthse && compound_operator && arg < lastArg) {
          buffer.append("\r\n");
        }
      }
      if (arg == 0 && operator == LabelKeys.labelPower && isUsersOrTableauSynthse) {
        MathNode.toText(getArgAt(term, 1), '0', false);
      }
      if (arg == lastArg) continue;
      // No infix sign goes before a minus term of a sum or before a factor whose sign entry is
      // null, so a+(-b) is written a-b and implicit products write nothing.
      boolean useInfixOperator1D = (operator != LabelKeys.labelPlus || gchild.getLeft() != LabelKeys.labelMinus) && (operator != LabelKeys.labelMultiply || Cell.nth(term.getRight(), arg + 1) != null);
      if (useInfixOperator1D) {
        if (isMultiplySign) {
          // The sign before factor arg+1 comes from the separator list, and in modes U and V its
          // user-facing equivalent may be used.
          operCour = Cell.nth(term.getRight(), arg + 1);
          if (isUsersOrTableauSynthse) {
            MathNode opapur = getAttributeNode(operCour, LabelKeys.labelOperatorEquivUser);
            if (opapur != null) { // Sinon on utilise l'opérateur existant
              operCour = opapur;
            }
          }
        }
        if (operator != LabelKeys.labelMText)
          appendOperatorText(block, operCour, term, hyper1, hyper2, sc, carFocalisee1, fa, expandFormula,
                  containsNBOptionalArg, varTextPrefix, buffer, LabelKeys.labelInfix1D, openEnv, containsOptionalArg,
                  (char) sep, (char) deb, (char) fin);
      }
    }
    // print the operators after the last argument of a 1D expression
    if (operator == LabelKeys.labelMText && !isUsersOrTableauSynthse) {
      if (expandFormula != '0')
        buffer.append('"');
    }

    appendOperatorText(block, operCour, term, hyper1, hyper2, sc, carFocalisee1, fa, expandFormula,
            containsNBOptionalArg, varTextPrefix, buffer, LabelKeys.labelPostfix1D, openEnv, containsOptionalArg,
            (char) sep, (char) deb, (char) fin);
    if (isUsersOrTableauSynthse && compound_operator) {
      buffer.append("\r\n");
    }
    if (openEnv && fin != 32)
      buffer.append((char) fin);
    if (use_mathE_info) {
      appendMathInfo(term, buffer);
      buffer.append("}");
    }
    // With the focus inside or behind this node, a trailing '?' or '@' is replaced by the focus
    // text.
    if (fa.length() > 0 && carFocalisee instanceof Cell && (Cell.car(carFocalisee) == LabelKeys.labelInside || Cell.car(carFocalisee) == LabelKeys.labelBehind)) {
      int longOld = buffer.length();
      if (longOld > 0 && (buffer.charAt(longOld - 1) == '?' || buffer.charAt(longOld - 1) == '@'))
        buffer.delete(longOld - 1, longOld);
      buffer.append(fa);
    }
    if (containsInnormalCode) buffer.append(']');
  }

  /**
   * For each of four marker strings from StringUtils only the first occurrence is edited, one
   * character being deleted: the second one for the first and third strings, the first one for the
   * others.
   */
  public static void checksumLetter(StringBuffer buffer)
  {
    int pos = buffer.indexOf(StringUtils.ESCAPE_MARK_Q);
    if (pos >= 0)
      buffer.delete(pos + 1, pos + 2);
    pos = buffer.indexOf(StringUtils.Q_ESCAPE_MARK);
    if (pos >= 0) {
      buffer.delete(pos, pos + 1);
    }
    pos = buffer.indexOf(StringUtils.ESCAPE_MARK_AT);
    if (pos >= 0) {
      buffer.delete(pos + 1, pos + 2);
    }
    pos = buffer.indexOf(StringUtils.AT_ESCAPE_MARK);
    if (pos >= 0) {
      buffer.delete(pos, pos + 1);
    }
  }

  /**
   * Replaces, bottom-up, every operator that has an attrName attribute with an arity by that
   * equivalent. With labelOperatorEquivUser the arguments of function-type operators are also
   * parenthesised, and with replaceParenthesesByBrackets a parenthesis inside a cursor is moved
   * outside it. An unchanged tree is returned as the same object.
   */
  public static MathNode rewriteTree(MathNode parseTree, MathNode attrName, boolean replaceParenthesesByBrackets)
  {
    if (parseTree instanceof TextBox)
      return parseTree;
    if (parseTree instanceof SymbolBox) {
      MathNode opNode = MathNode.getAttributeNode(parseTree.getLeft(), attrName);
      // Leaves take the equivalent operator, keep their flags and get no children.
      return (opNode != null && (getAttributeNode(opNode, LabelKeys.labelArity) != null)) ? build(opNode, parseTree.getNext(), null, parseTree.getText()) : parseTree;
    }

    boolean changed = false;
    MathNode child = Cell.copy(parseTree.getParent());

    MathNode cour = child;
    while (cour != null) {
      MathNode arg_i = Cell.car(cour);
      arg_i = rewriteTree(arg_i, attrName, replaceParenthesesByBrackets);
      if (arg_i != Cell.car(cour)) {
        Cell.setCar(cour, arg_i);
        changed = true;
      }
      cour = Cell.cdr(cour);
    }

    if (changed) parseTree = replaceChildren(parseTree, child);

    // LayoutBlocks only have their children rewritten.
    if (parseTree instanceof LayoutBlock) {
      return parseTree;
    }

    MathNode op = MathNode.getAttributeNode(parseTree.getLeft(), attrName);
    if (op == null || getAttributeNode(op, LabelKeys.labelArity) == null) {
      op = parseTree.getLeft();
    } else {
      changed = true;
    }
    boolean mettreEnValeurAbsolue = isMatchingType(op);

    cour = child;
    int argCount = getArgumentCount(parseTree);
    int arg = 0;
    while (cour != null) {
      MathNode maT_i = Cell.car(cour);

      if (replaceParenthesesByBrackets &&
              maT_i.getLeft() == LabelKeys.labelCursor) {
        // move the parenthesis from inside the cursor to around it
        MathNode content = getFirstChild(maT_i);
        if (content.getLeft() == LabelKeys.labelParenthesis) {
          MathNode oper = getFirstChild(content);
          content = build(
                  LabelKeys.labelCursor, maT_i.getRight(), new Cell(oper), maT_i.getText());
          maT_i = build(
                  LabelKeys.labelParenthesis, null, new Cell(content), maT_i.getText());
          Cell.setCar(cour, maT_i);
          changed = true;
        }
      }

      // arg < argCount keeps script children unwrapped.
      if (mettreEnValeurAbsolue && maT_i.getLeft() != LabelKeys.labelParenthesis &&
              attrName == LabelKeys.labelOperatorEquivUser && arg < argCount) {
        // wrap the argument in a parenthesis node
        maT_i = build(LabelKeys.labelParenthesis, null, new Cell(maT_i), maT_i.getText());
        Cell.setCar(cour, maT_i);
        changed = true;
      }
      cour = Cell.cdr(cour);
      ++arg;
    }
    if (changed)
      return build(op, parseTree.getRight(), child, parseTree.getText());
    return parseTree;
  }


   /**
    * Array created once by ensureCache and emptied by init.
    */
   private static Value[] cacheAddress;


   /**
    * A non-empty mark that lacks the escape mark gets one appended before rendering.
    */
   public static void writeTerm(MathNode term, MathNode parent, MathNode style, String mark, char mode,
                                boolean flag, boolean flag2, boolean flag3, StringBuffer buffer) {
      if (mark.length() > 0 && mark.indexOf(StringUtils.ESCAPE_MARK) < 0) {
         mark = new StringBuilder(String.valueOf(mark)).append(StringUtils.ESCAPE_MARK).toString();
      }

      renderExpression(term, parent, style, mark, mode, flag, flag2, buffer);
   }

   /**
    * Writes this node with no focus, then removes the escape marks next to placeholders.
    */
   @Override
   public void appendText(char mode, boolean flag, StringBuffer buffer) {
      writeTerm(this, null, LabelKeys.labelNothing, "", mode, flag, false, true, buffer);
      this.checksumLetter(buffer);
   }

   public static String leftDelimiter(MathNode term) {
      return getDelimString(term, LabelKeys.labelPrefix2D);
   }

   public static String middleDelimiter(MathNode term) {
      return getDelimString(term, LabelKeys.labelInfix2D);
   }

   public static String rightDelimiter(MathNode term) {
      return getDelimString(term, LabelKeys.labelPostfix2D);
   }

   /**
    * Parentheses and the half-open labelOpening and labelClosing nodes are spelled ( and )
    * directly; otherwise the spelling is the text of the operator's attribute for that position,
    * empty when it has none.
    */
   public static String getDelimString(MathNode term, MathNode gp) {
      if (term instanceof FormulaParser) {
         term = term.getLeft();
      }

      String val;
      if ((gp == LabelKeys.labelPrefix1D || gp == LabelKeys.labelPrefix2D)
              && (term == LabelKeys.labelParenthesis || term == LabelKeys.labelOpening)) {
         val = "(";
      } else if ((gp == LabelKeys.labelPostfix1D || gp == LabelKeys.labelPostfix2D)
              && (term == LabelKeys.labelParenthesis || term == LabelKeys.labelClosing)) {
         val = ")";
      } else {
         MathNode attrVal = getAttributeNode(term, (Object)gp);
         if (attrVal == null) {
            val = "";
         } else {
            val = MathNode.toText(attrVal, '0', false);
         }
      }

      return val;
   }

   /**
    * Variables of the expression, cached in labelVar; labelNothing records an empty result so the
    * tree is not searched again.
    */
   public static MathNode resolveRoot(MathNode term) {
      MathNode result = MathNode.getAttributeNode(term, (Object)LabelKeys.labelVar);
      if (result != null) {
         if (result == LabelKeys.labelNothing) {
            result = null;
         }

         return result;
      } else {
         result = collectVariables(term, null, term.getPriority());
         if (result == null) {
            MathNode.setAttribute(term, LabelKeys.labelNothing, LabelKeys.labelVar);
         } else {
            MathNode.setAttribute(term, result, LabelKeys.labelVar);
         }

         return result;
      }
   }

   /**
    * Concatenates the parenthesised text of the first child of each collected variable.
    */
   public static StringBuffer getLastComputeString(MathNode term) {
      MathNode tp = resolveRoot(term);

      StringBuffer res;
      for(res = new StringBuffer(); tp != null; tp = Cell.cdr(tp)) {
         res.append(MathNode.toParenString(getFirstChild(Cell.car(tp))));
      }

      return res;
   }

   /**
    * Collects each variable once, in order of appearance, skipping placeholders, numbers and
    * labelVar nodes that isVariableTerm refuses (e and the active character); each one is passed
    * through StyleCodes.applyScalePercent with initCode.
    */
   private static MathNode collectVariables(MathNode term, MathNode result, final int initCode) {
      MathNode maths = null;
      MathNode np = term.getLeft();

      if (!isWrapper(term) && np != LabelKeys.labelNat
              && np != LabelKeys.labelDec) {
         if (np == LabelKeys.labelVar && !isVariableTerm(term)) {
            return result;
         } else if (np != LabelKeys.labelVar && np != LabelKeys.labelVarUnification) {
            if (term instanceof SymbolBox) {
               return result;
            } else {
               for(maths = term.getParent(); maths != null; maths = Cell.cdr(maths)) {
                  result = collectVariables(Cell.car(maths), result, initCode);
               }

               return result;
            }
         } else {
            return Cell.findCell(term, result) != null ? result : Cell.append2(result, StyleCodes.applyScalePercent(term, initCode));
         }
      } else {
         return result;
      }
   }

   /**
    * True for constants, digits, variables, numbers and parentheses, and for operators with a
    * definition (labelBlock).
    */
   public static boolean isFunctionLike(MathNode term) {
      MathNode np = term.getLeft();
      if (np != LabelKeys.labelTrue && np != LabelKeys.labelFalse && np != LabelKeys.labelDigit
              && np != LabelKeys.labelVar && np != LabelKeys.labelNat
              && np != LabelKeys.labelParenthesis) {
         MathNode np2 = getAttributeNode(np, (Object)LabelKeys.labelBlock);
         return np2 != null;
      } else {
         return true;
      }
   }

   /**
    * One-time setup: a second call is reported as fatal; clears the cache and sets the target list
    * (labelOpening, labelClosing) that countCurrentTarget uses.
    */
   public static void init() {
      if (initialized) {
         Dialogs.showFatal("Express.init() CALLED TWICE");
      }

      initialized = true;
      cacheAddress = ensureCache();

      for(int i = 0; i < cacheSize; ++i) {
         cacheAddress[i] = null;
      }

      currentTarget = new Cell(LabelKeys.labelOpening, LabelKeys.labelClosing);
   }

   /**
    * Makes i the active character, so isVariableTerm stops counting a variable named i.
    */
   public static void useIntegerMode() {
      setMode('i');
   }

   public static void useDefaultMode() {
      setMode(' ');
   }

   /**
    * Creates the cache array on first use and hands back the same array afterwards.
    */
   private static Value[] ensureCache() {
      if (cacheAddress == null) {
         synchronized(Value[].class) {
            cacheAddress = new Value[cacheSize];
         }
      }

      return cacheAddress;
   }

   /**
    * differentiateVar with the node's own label as target.
    */
   public static MathNode differentiate2(MathNode term) {
      return differentiateVar(term, term.getText());
   }

   /**
    * Rebuilds every inner node bottom-up, letters, words and blanks excepted, and calls initialize
    * on each with target; a node whose style has styleT equal to T uses its own label as target.
    */
   public static MathNode differentiateVar(MathNode term, String target) {
      if (StyleAttrs.getStyleAttr(term, "styleT").equals("T")) {
         target = term.getText();
      }

      MathNode np = term.getLeft();
      if (!(term instanceof SymbolBox) && np != LabelKeys.labelLetter && np != LabelKeys.labelWord
              && np != LabelKeys.labelBlank) {
         MathNode maths = term.getParent();

         MathNode nodes;
         for(nodes = null; maths != null; maths = Cell.cdr(maths)) {
            Cell.car(maths);
            nodes = Cell.cons(differentiateVar(Cell.car(maths), target), nodes);
         }

         term = replaceChildren(term, Cell.reverse(nodes));
      }

      ((FormulaParser) term).initialize(target);
      return term;
   }

   /**
    * A math subtree holding the SymbolBox.symbolI symbol is written in mode F and parsed again; a
    * variable equal to that symbol is replaced by it. Text, leaves and other subtrees are kept,
    * while powers, marked, additive, matrix-row and hidden nodes have their children processed.
    */
   public static MathNode simplify(MathNode arg) {
      if (arg instanceof TextBox) {
         return arg;
      } else if (arg instanceof MathUtils && !isPowerOrMarked(arg) && !isAdditiveOperator(arg)
              && arg.getLeft() != LabelKeys.labelMatrixLi && arg.getLeft() != LabelKeys.labelHide) {
         MathNode maths = arg.getLeft();
         MathNode target = SymbolBox.symbolI();
         if (maths == LabelKeys.labelVar) {
            if (MathNode.areEqual(arg, target)) {
               return target;
            } else {
               return arg;
            }
         } else if (!(arg instanceof SymbolBox) && maths != LabelKeys.labelNat) {
            if (ExprOps.findFirst(arg, target, true) == LabelKeys.labelNothing) {
               return arg;
            } else {
               String ttc = MathNode.toText(arg, 'F', true);
               return MathNode.parseMathString(ttc);
            }
         } else {
            return arg;
         }
      } else {
         MathNode maths = arg.getParent();

         MathNode nodes;
         for(nodes = null; maths != null; maths = Cell.cdr(maths)) {
            Cell.car(maths);
            nodes = Cell.cons(simplify(Cell.car(maths)), nodes);
         }

         return replaceChildren(arg, Cell.reverse(nodes));
      }
   }

   /**
    * Result type of the node's operator: labelNumeric when unset, and labelSame follows the first
    * child down.
    */
   public static MathNode getExponent(final MathNode term) {
      MathNode attr = MathNode.getAttributeNode(term.getLeft(), (Object)LabelKeys.labelResultType);
      if (attr == null) {
         return LabelKeys.labelNumeric;
      } else if (attr != LabelKeys.labelSame) {
         return attr;
      } else {
         return getExponent(getFirstChild(term));
      }
   }

   public static boolean isLinear(MathNode term) {
      return isPolynomial(term) <= 1;
   }

   public static boolean constant(MathNode term) {
      return isPolynomial(term) == 0;
   }

   // 0 or 1 classify a numeric literal, 2 stands for anything else.
   public static int isPolynomial(MathNode term) {
      if (term == null) {
         return 2;
      } else {
         // A leading unary plus sets li to 1 and is looked through: a digit gives li, a natural
         // number gives li or 1 when it has several digits starting with 0 (e.g. 05), and anything
         // else gives 2.
         int li = 0;
         int result = 0;
         if (term.getLeft() == LabelKeys.labelUnaryPlus) {
            li = 1;
            term = getFirstChild(term);
         }

         MathNode np = term.getLeft();
         if (np == LabelKeys.labelDigit) {
            return li;
         } else if (np != LabelKeys.labelNat) {
            return 2;
         } else {
            result = li;
            if (getChildCount(term) > 1 && MathNode.toTrimmedString(getFirstChild(term)).equals("0")) {
               result = 1;
            }

            return result;
         }
      }
   }

   public static boolean linearf(MathNode term) {
      return signedDegree(term) <= 1;
   }

   public static boolean isSignedConstant(MathNode term) {
      return signedDegree(term) == 0;
   }

   /**
    * Like isPolynomial but also looks through a minus, so -3 gives 0 and -(+3) gives 1.
    */
   public static int signedDegree(final MathNode a) {
      int degN = isPolynomial(a);
      if (degN <= 1) {
         return degN;
      } else if (a.getLeft() != LabelKeys.labelMinus) {
         return 2;
      } else {
         return isPolynomial(getFirstChild(a));
      }
   }

   public static boolean linHF(MathNode a) {
      return decimalDegree(a) <= 1;
   }

   /**
    * Extends signedDegree to decimals after an optional plus or minus: e.g. 2.5 gives 0, 2.0 gives
    * 1 (fraction digits all zero) and +2.5 gives 1; anything but a decimal gives 2.
    */
   public static int decimalDegree(MathNode a) {
      int degD = signedDegree(a);
      if (degD <= 1) {
         return degD;
      } else {
         MathNode np = a.getLeft();
         int li = 0;
         if (np == LabelKeys.labelUnaryPlus) {
            li = 1;
            a = getFirstChild(a);
         } else if (np == LabelKeys.labelMinus) {
            a = getFirstChild(a);
         }

         if (a.getLeft() != LabelKeys.labelDec) {
            return 2;
         } else {
            MathNode nd = getSecondChild(a);
            degD = signedDegree(getFirstChild(a));
            int degDec = Math.max(degD, signedDegree(nd));
            if (degDec != 2 && degD != 1) {
               if (li == 1) {
                  return li;
               } else {
                  nd = nd.getParent();

                  do {
                     if (nd == null) {
                        return 1;
                     }

                     if (!MathNode.toTrimmedString(Cell.car(nd)).equals("0")) {
                        return 0;
                     }

                     nd = Cell.cdr(nd);
                  } while(true);
               }
            } else {
               return degDec;
            }
         }
      }
   }

   public static boolean isHF(MathNode a) {
      return fractionDegree(a, true) <= 1;
   }

   /**
    * Extends decimalDegree to quotients: 2 when either part is not a signed integer, 1 with a
    * leading plus, when NumberOps.gcd of the parts as read by MathUtils.isAtomic exceeds 1, or
    * when a part is signed; 0 otherwise. A minus on the numerator counts as signed only when
    * allowIsomorphismWithUnits is false.
    */
   public static int fractionDegree(MathNode a, boolean allowIsomorphismWithUnits) {
      int degHD = decimalDegree(a);
      if (degHD <= 1) {
         return degHD;
      } else {
         int li = 0;
         MathNode np = a.getLeft();
         if (np == LabelKeys.labelUnaryPlus) {
            li = 1;
            a = getFirstChild(a);
         } else if (np == LabelKeys.labelMinus) {
            a = getFirstChild(a);
         }

         if (a.getLeft() != LabelKeys.labelDivide) {
            return 2;
         } else {
            MathNode nd = getFirstChild(a);
            MathNode nd2 = getSecondChild(a);
            int max = Math.max(signedDegree(nd), signedDegree(nd2));
            if (max == 2) {
               return 2;
            } else if (li == 1) {
               return li;
            } else {
               int commonFactor = NumberOps.gcd(MathUtils.isAtomic(nd), MathUtils.isAtomic(nd2));
               if (commonFactor > 1) {
                  return 1;
               } else {
                  np = nd.getLeft();
                  if (np != LabelKeys.labelUnaryPlus && (np != LabelKeys.labelMinus || allowIsomorphismWithUnits)) {
                     MathNode del = nd2.getLeft();
                     return del != LabelKeys.labelUnaryPlus && del != LabelKeys.labelMinus ? 0 : 1;
                  } else {
                     return 1;
                  }
               }
            }
         }
      }
   }

   /**
    * A labelVar node that is not a placeholder and is not named e or the active character.
    */
   public static boolean isVariableTerm(MathNode maths) {
      if (!(maths instanceof MathUtils)) {
         return false;
      } else if (isWrapper(maths)) {
         return false;
      } else if (maths.getLeft() != LabelKeys.labelVar) {
         return false;
      } else {
         String var = Symbol.textOf(getFirstChild(maths));
         if (!var.equals("e") && !var.equals(activeChar)) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean isNoActiveChar() {
      return activeNode == null;
   }

   public static boolean hasActiveChar() {
      return activeNode != null;
   }

   /**
    * ' ' clears the active node; any other character becomes the symbol node that matchesActive
    * and containsActive look for.
    */
   public static void setMode(final char mode) {
      activeChar = new StringBuilder().append(mode).toString();
      if (mode == ' ') {
         activeNode = null;
      } else {
         activeNode = SymbolBox.textOf(activeChar, (String)null);
      }

   }

   public static boolean matchesActive(MathNode term) {
      return hasActiveChar() && MathNode.areEqual(term, activeNode);
   }

   public static boolean containsActive(MathNode term) {
      return isNoActiveChar()
              ? false
              : ExprOps.findFirst(term, activeNode, true) != LabelKeys.labelNothing;
   }

   /**
    * Complex numbers and approximations are constant; otherwise checkTerm accepts every leaf and
    * operator argument and refuses variables (only var itself when var is given). A result
    * computed without var is cached in labelConstant.
    */
   public static boolean isEstimatedConstant(MathNode term, MathNode var) {
      if (!(term instanceof ComplexNumber) && !ComplexNumber.isApprox(term)) {
         if (!(term instanceof MathUtils)) {
            Log.logError("estConstant, n'est pas des maths " + term);
         }

         boolean result = checkTerm(term, var, false, true, true, false, null);
         if (var == null) {
            MathNode.setAttribute(term,
                    StringUtils.getFlagValueOrDefault(result), LabelKeys.labelConstant);
         }

         return result;
      } else {
         return true;
      }
   }

   /**
    * Reads the cached labelLimitAlgConst flag, computing all three sign flags on the first call.
    */
   public static boolean isStrictlyPositive(MathNode term) {
      MathNode ifPos = MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlgConst);
      if (ifPos != null) {
         return ifPos == LabelKeys.labelTrue;
      } else {
         computeSignFlags(term);
         return MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlgConst) == LabelKeys.labelTrue;
      }
   }

   /**
    * Reads the cached labelLimitAlg flag, computing all three sign flags on the first call.
    */
   public static boolean isStrictlyNegative(MathNode term) {
      MathNode ifReverse = MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlg);
      if (ifReverse != null) {
         return ifReverse == LabelKeys.labelTrue;
      } else {
         computeSignFlags(term);
         return MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlg) == LabelKeys.labelTrue;
      }
   }

   /**
    * Runs checkTerm in reverse mode to gather three facts: flags[0] a limit node, flags[1]
    * infinity or a nullary sign as exponent, flags[2] a variable. labelLimit, labelLimitAlg and
    * labelLimitAlgConst are then cached from them.
    */
   public static void computeSignFlags(MathNode term) {
      boolean[] flags = new boolean[3];
      boolean positive = checkTerm(term, null, true, false, false, false, flags);
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && (flags[0] || flags[1])), LabelKeys.labelLimit);
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && !flags[0] && flags[1]),
              LabelKeys.labelLimitAlg);
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && !flags[0] && flags[1] && !flags[2]),
              LabelKeys.labelLimitAlgConst);
   }

   /**
    * Cached in labelNumeric; true when only numbers, pi and placeholders appear under operators of
    * numeric or same result type, since variables and other leaves fail here.
    */
   public static boolean nonZero(MathNode term) {
      MathNode ifND = MathNode.getAttributeNode(term, (Object)LabelKeys.labelNumeric);
      if (ifND != null) {
         return ifND == LabelKeys.labelTrue;
      } else {
         boolean result = checkTerm(term, null, false, false, false, false, null);
         MathNode.setAttribute(term, StringUtils.getFlagValueOrDefault(result),
                 LabelKeys.labelNumeric);
         return result;
      }
   }

   /**
    * False for anything carrying labelWithLimit; otherwise every leaf and variable passes, so the
    * result depends only on all operators having a numeric or same result type. Cached in
    * labelNumericAndVariables.
    */
   public static boolean isPureNumber(MathNode term) {
      if (MathNode.getAttributeNode(term, (Object)LabelKeys.labelWithLimit) != null) {
         return false;
      }
      MathNode ifND = MathNode.getAttributeNode(term, (Object)LabelKeys.labelNumericAndVariables);
      if (ifND != null) {
         return ifND == LabelKeys.labelTrue;
      } else {
         boolean result = checkTerm(term, null, false, true, false, true, null);
         MathNode.setAttribute(term, StringUtils.getFlagValueOrDefault(result),
                 LabelKeys.labelNumericAndVariables);
         return result;
      }
   }

   /**
    * Recursive walk: numbers and pi pass, variables pass or fail by target and skipBody, other
    * leaves give matchVariables, and operators pass only when skipArgsCheck is set or their result
    * type is same or numeric and every child passes. Reverse mode forces skipBody and records
    * facts in parts, which must then not be null.
    */
   public static boolean checkTerm(MathNode term, MathNode target, boolean reverse,
                                   boolean matchVariables, boolean skipArgsCheck, boolean skipBody,
                                   boolean[] parts) {
      MathNode np = term.getLeft();
      if (np != LabelKeys.labelDigit && np != LabelKeys.labelNat && np != LabelKeys.labelDec) {
         if (reverse) {
            skipBody = true;
         }

         if (np == LabelKeys.labelVar) {
            boolean isco = true;
            if (isNullOrNeutral(term)) {
               isco = false;
            } else if (target != null) {
               isco = MathNode.areEqual(term, target);
            } else if (!isVariableTerm(term)) {
               isco = false;
            }

            if (reverse && isco) {
               parts[2] = true;
            }

            if (skipBody) {
               return true;
            } else {
               return !isco;
            }
         } else if (np == LabelKeys.labelPi) {
            return true;
         } else if (term instanceof SymbolBox) {
            if (reverse && np == LabelKeys.labelInfinity) {
               parts[1] = true;
               return true;
            } else {
               return matchVariables;
            }
         } else {
            if (reverse && np == LabelKeys.labelLimit) {
               parts[0] = true;
            }

            MathNode haveLimit = MathNode.getAttributeNode(np, (Object)LabelKeys.labelResultType);
            if (skipArgsCheck || haveLimit == LabelKeys.labelSame || haveLimit == LabelKeys.labelNumeric) {
               MathNode maths = term.getParent();

               int i;
               for(i = 0; maths != null; ++i) {
                  MathNode uu = Cell.car(maths);
                  if (reverse && np == LabelKeys.labelPower && i == 1 && (uu.getLeft() == LabelKeys.labelNullaryPlus || uu.getLeft() == LabelKeys.labelNullaryMinus)) {
                     parts[1] = true;
                  } else if (!checkTerm(uu, target, reverse, matchVariables, skipArgsCheck, skipBody, parts)) {
                     return false;
                  }

                  maths = Cell.cdr(maths);
               }

               return true;
            } else {
               return false;
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Structural equality with another FormulaParser that is not a LayoutBlock.
    */
   @Override
   public boolean isEqualTo(MathNode maths) {
      if (maths instanceof FormulaParser && !(maths instanceof LayoutBlock)) {
         return equalsStructurally(this, maths, false, false);
      } else {
         return false;
      }
   }

   /**
    * labelSemantics of the operator when present, otherwise the operator itself.
    */
   public static MathNode unwrapRoot(MathNode term) {
      if (term instanceof MathUtils) {
         term = term.getLeft();
      }

      MathNode np = MathNode.getAttributeNode(term, (Object)LabelKeys.labelSemantics);
      return np == null ? term : np;
   }

   public static boolean isEquivalent(MathNode term1, MathNode term2) {
      return equalsStructurally(term1, term2, false, false);
   }

   /**
    * Compares two trees: colour groups are looked through on either side, unary plus too when
    * foldWithMains; complex numbers compare by value, images by image, leaves by identity of their
    * first child, and inner nodes by operator, child count, flags (sameExponents) and children in
    * order.
    */
   public static boolean equalsStructurally(MathNode term1, MathNode term2,
                                            boolean foldWithParens, boolean foldWithMains) {
      if (term1 == term2) {
         return true;
      } else if (term1 != null && term2 != null) {
         boolean e1 = term1 instanceof ComplexNumber;
         boolean e2 = term2 instanceof ComplexNumber;
         if (!e1 && !e2) {
            MathNode np = term1.getLeft();
            MathNode gp = MathNode.getAttributeNode(np, (Object)LabelKeys.labelGroup);
            MathNode np2 = term2.getLeft();
            MathNode gp2 = MathNode.getAttributeNode(np2, (Object)LabelKeys.labelGroup);
            if (gp != LabelKeys.labelColor && (!foldWithMains || np != LabelKeys.labelUnaryPlus)) {
               if (gp2 != LabelKeys.labelColor && (!foldWithMains || np2 != LabelKeys.labelUnaryPlus)) {
                  if (np != np2) {
                     return false;
                  } else if (np == LabelKeys.labelImage) {
                     return ImageElement.sameImage(getFirstChild(term1), getFirstChild(term2));
                  } else if (!(term1 instanceof SymbolBox) && !(term1 instanceof DigitBox)) {
                     int arity = getChildCount(term1);
                     if (arity != getChildCount(term2)) {
                        return false;
                     } else if (!sameExponents(np, arity, term1.getRight(), term2.getRight(), foldWithParens)) {
                        return false;
                     } else {
                        MathNode maths1 = term1.getParent();

                        for (MathNode maths2 = term2.getParent(); maths1 != null;) {
                           if (!equalsStructurally(Cell.car(maths1), Cell.car(maths2), foldWithParens,
                                    foldWithMains)) {
                              return false;
                           }

                           maths1 = Cell.cdr(maths1);
                           maths2 = Cell.cdr(maths2);
                        }

                        return true;
                     }
                  } else {
                     return getFirstChild(term1) == getFirstChild(term2) ? true : false;
                  }
               } else {
                  return equalsStructurally(term1, getFirstChild(term2), foldWithParens, foldWithMains);
               }
            } else {
               return equalsStructurally(getFirstChild(term1), term2, foldWithParens, foldWithMains);
            }
         } else {
            return e1 && e2 ? MathNode.areEqual(term1, term2) : false;
         }
      } else {
         return false;
      }
   }

   /**
    * Non-products compare their whole flag values with areEqual; products compare separator signs
    * one by one, and with weak set null and labelCross count as the same sign.
    */
   private static boolean sameExponents(MathNode np, int arity,
                                        MathNode mg1,
                                        MathNode mg2, boolean weak) {
      boolean result;
      if (np != LabelKeys.labelMultiply) {
         result = MathNode.areEqual(mg1, mg2);
      } else {
         for(result = true; arity > 0 && (mg1 != null || mg2 != null); --arity) {
            MathNode coef1 = Cell.car(mg1);
            MathNode coef2 = Cell.car(mg2);
            if (coef1 != coef2
                    && (!weak
                    || coef1 != null && coef1 != LabelKeys.labelCross
                    || coef2 != null && coef2 != LabelKeys.labelCross)) {
               result = false;
               break;
            }

            mg1 = Cell.cdr(mg1);
            mg2 = Cell.cdr(mg2);
         }
      }

      return result;
   }

   /**
    * Rebuilds the node from its head, flags and Cell.copy of its children through buildNode, so
    * finishBuild's reshaping does not run again.
    */
   public static MathNode cloneNode(final MathNode baseExpr) {
      return buildNode(baseExpr.getLeft(), baseExpr.getNext(),
              Cell.copy(baseExpr.getParent()), baseExpr.getText());
   }

   /**
    * Rebuilds tt with new children through finishBuild and, for a LayoutBlock result, runs
    * LayoutBlock.searchSubtree from tt.
    */
   public static MathNode finishBuildWithFlag(MathNode tt, MathNode result,
                                              boolean flag) {
      MathNode maths = finishBuild(tt.getLeft(), tt.getNext(), result,
              tt.getText(), flag);
      if (maths instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt, maths);
      }

      return maths;
   }

   /**
    * Non-math values and nodes whose operator has labelLocked are returned untouched.
    */
   public static MathNode substituteIfAllowed(MathNode src, MathNode target, MathNode replacement) {
      if (src instanceof MathUtils && !isLocked(src)) {
         return substitute(src, target, replacement);
      }

      return src;
   }

   /**
    * Replaces operator target by replacement wherever it heads a node, keeping flags and children;
    * subtrees are rebuilt even when nothing in them changed.
    */
   public static MathNode substitute(MathNode src, MathNode target, MathNode replacement) {
      MathNode maths = src.getLeft();
      if (maths == target) {
         return buildNode(replacement, src.getNext(), src.getParent(),
                 src.getText());
      } else if (src instanceof SymbolBox || maths == LabelKeys.labelNat) {
         return src;
      } else {
         maths = src.getParent();

         MathNode result;
         for(result = null; maths != null; maths = Cell.cdr(maths)) {
            result = Cell.append2(result, substitute(Cell.car(maths),
                    target, replacement));
         }

         return replaceChildren(src, result);
      }
   }

   /**
    * Builds a node like tt with new children through buildWith, so finishBuild runs again, and
    * keeps the labelJustCreated mark and, for LayoutBlocks, the searchSubtree data.
    */
   public static MathNode replaceChildren(final MathNode tt, final MathNode result) {
      MathNode li = MathNode.getAttributeNode(tt, (Object)LabelKeys.labelJustCreated);
      MathNode maths = buildWith(tt.getLeft(), tt.getNext(), result,
              tt.getText());
      if (li != null) {
         MathNode.setAttribute(maths, LabelKeys.labelTrue, LabelKeys.labelJustCreated);
      }

      if (maths instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt, maths);
      }

      return maths;
   }

   /**
    * Same as replaceChildren, but replaces the flags and keeps the children, through buildNode.
    */
   public static MathNode replaceNext(MathNode maths, MathNode result) {
      MathNode li = MathNode.getAttributeNode(maths, (Object)LabelKeys.labelJustCreated);
      MathNode maths2 = buildNode(maths.getLeft(), result, maths.getParent(),
              maths.getText());
      if (li != null) {
         MathNode.setAttribute(maths2, LabelKeys.labelTrue, LabelKeys.labelJustCreated);
      }

      if (maths2 instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(maths, maths2);
      }

      return maths2;
   }

   /**
    * Element at index 2 of the flag list, i.e. the third after counting labelInfo.
    */
   public static MathNode getDenominator(final MathNode maths) {
      return Cell.nth(maths.getNext(), 2);
   }

   /**
    * Sets flag position 2 to result, starting from (labelInfo) when there were no flags.
    */
   public static MathNode replaceChildrenLimit(MathNode tt, MathNode result) {
      MathNode maths = Cell.copy(tt.getNext());
      if (maths == null) {
         maths = new Cell(LabelKeys.labelInfo);
      }

      MathNode uu = Cell.setAt(maths, 2, result);
      return buildNode(tt.getLeft(), uu, tt.getParent(), tt.getText());
   }

   /**
    * Element ii of the list kept at flag position 3; getTermAt4 reads position 4.
    */
   public static MathNode getTermAt3(final MathNode maths, final int ii) {
      return Cell.nth(Cell.nth(maths.getNext(), 3), ii);
   }

   public static MathNode getTermAt4(final MathNode maths, final int ii) {
      return Cell.nth(Cell.nth(maths.getNext(), 4), ii);
   }

   public static MathNode setThirdOperand(final MathNode maths, int n) {
      return setSlotEntry(maths, n, 3);
   }

   public static MathNode setFourthOperand(MathNode maths, int n) {
      return setSlotEntry(maths, n, 4);
   }

   // A negative index clears the entry instead of setting it.
   private static MathNode setSlotEntry(MathNode np, int nArgs, int indexOp) {
      if (nArgs < 0) {
         return setPowerAt(np, -nArgs, indexOp);
      } else {
         MathNode li = Cell.copy(np.getNext());
         if (li == null) {
            li = new Cell(LabelKeys.labelInfo);
         }

         MathNode uu = Cell.nth(li, indexOp);
         uu = Cell.copy(uu);
         // Position nArgs of the list at flag position indexOp receives the number nArgs itself,
         // e.g. n = 2 sets element 2 to 2.
         uu = Cell.setAt(uu, nArgs, CachedNumber.intern(nArgs));
         li = Cell.setAt(li, indexOp, uu);
         return buildNode(np.getLeft(), li, np.getParent(),
                 np.getText());
      }
   }

   /**
    * Locates the part after ww in targetExpr, simplifies it, and trims the flag lists throughout
    * it.
    */
   public static void propagateConstant(MathNode targetExpr, MathNode ww) {
      if (ww != LabelKeys.labelNothing) {
         ww = ExprOps.positionAfter(targetExpr, ww);
         if (ww != LabelKeys.labelNothing) {
            ww = ExprOps.simplify(ww, targetExpr);
            clearSubtree(ww);
         }
      }

   }

   /**
    * Cuts every flag list in the subtree after its second element, keeping (labelInfo, first
    * flag).
    */
   private static void clearSubtree(MathNode pp) {
      MathNode maths = pp.getNext();
      if (maths != null) {
         Cell.setCdr(Cell.cdr(maths), null);
      }

      if (!(pp instanceof SymbolBox) && !(pp instanceof DigitBox)) {
         for(maths = pp.getParent(); maths != null; maths = Cell.cdr(maths)) {
            MathNode pp1 = Cell.car(maths);
            clearSubtree(pp1);
         }

      }
   }

   /**
    * Trims flag lists to their first two elements throughout the tree; leaves with short flags are
    * returned as they are, everything else is rebuilt.
    */
   public static MathNode expandPowers(MathNode tt1) {
      MathNode al = ((FormulaParser) tt1).args;
      int nArg = getOperandCount(tt1);
      if (Cell.length(al) > 2) {
         al = Cell.takeFirst(al, 2);
         if (nArg == 0) {
            return replaceNext(tt1, al);
         }
      } else if (nArg == 0) {
         return tt1;
      }

      MathNode maths2 = tt1.getParent();
      MathNode maths22 = null;

      for(; maths2 != null; maths2 = Cell.cdr(maths2)) {
         MathNode tt = Cell.car(maths2);
         maths22 = Cell.append2(maths22, expandPowers(tt));
      }

      MathNode result = build(tt1.getLeft(), al, maths22, tt1.getText());
      if (result instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt1, result);
      }

      return result;
   }

   /**
    * Clears position val in the list at flag position indexOp, and val 1000 drops that whole list;
    * nodes without flags are returned unchanged.
    */
   private static MathNode setPowerAt(MathNode maths, int val, int indexOp) {
      MathNode li = Cell.copy(maths.getNext());
      if (li == null) {
         return maths;
      } else {
         MathNode uu;
         if (val == 1000) {
            uu = null;
         } else {
            uu = Cell.nth(li, indexOp);
            uu = Cell.copy(uu);
            uu = Cell.setAt(uu, val, (MathNode)null);
         }

         li = Cell.setAt(li, indexOp, uu);
         MathNode maths2 = buildNode(maths.getLeft(), li, maths.getParent(),
                 maths.getText());
         if (maths2 instanceof LayoutBlock) {
            LayoutBlock.searchSubtree(maths, maths2);
         }

         return maths2;
      }
   }





  /**
   * Rebuilds old with a new style text, keeping its flags, children and labelJustCreated mark.
   */
  public static MathNode buildOperator (MathNode old, String string) {
    MathNode OK= (MathNode) getAttributeNode (old, LabelKeys.labelJustCreated);
    MathNode U= buildNode (old.getLeft (), old.getNext (), old.getParent (), string);
    if (OK!=null) setAttribute (U, LabelKeys.labelTrue, LabelKeys.labelJustCreated);
    if (U instanceof LayoutBlock) LayoutBlock.searchSubtree (old, U);
    return U;
  }


  /**
   * True when the tree can be written on one line: no images, tables or MathML images, at most one
   * level of fraction-like nesting, and every node passes isAsciiTree.
   */
  public static boolean isStrictLinear (MathNode expr) {
    if (getAttributeNode (expr, LabelKeys.labelImage)!=null) return false;
    if (getAttributeNode (expr, LabelKeys.labelWithTable)!=null) return false;
    if (getAttributeNode (expr, LabelKeys.labelMathMlImage)!=null) return false;
    if (depthOfOperators (expr)>1) return false;
    return (isAsciiTree (expr));
  }

  /**
   * Same as isStrictLinear with no fraction-like nesting at all.
   */
  public static boolean isConstantLinear (MathNode expr) {
    if (getAttributeNode (expr, LabelKeys.labelImage)!=null) return false;
    if (getAttributeNode (expr, LabelKeys.labelWithTable)!=null) return false;
    if (getAttributeNode (expr, LabelKeys.labelMathMlImage)!=null) return false;
    if (depthOfOperators (expr)>0) return false;
    return (isAsciiTree (expr));
  }
  
  /**
   * Math nodes other than arrays, tables, matrix rows and images.
   */
  public static boolean isRelationOperand (MathNode expr) {
    MathNode left= expr.getLeft ();
    MathNode sort= getAttributeNode (left, LabelKeys.labelGroup);
    if ((expr instanceof MathUtils) && sort!=LabelKeys.labelArray && sort!=LabelKeys.labelTable && left!=LabelKeys.labelMatrixLi && left!=LabelKeys.labelImage)
      return true;
    return false;
  }

  public static boolean isPlainNumeric (MathNode expr) {
    if (expr instanceof SymbolBox) return true;
    return isAsciiNumber (expr);
  }
  
  /**
   * Numbers always pass; mtext and variables pass only when their text has no character above 127.
   */
  public static boolean isAsciiNumber (MathNode expr) {
    MathNode left= expr.getLeft ();
    if (left==LabelKeys.labelNat || left==LabelKeys.labelDec) return true;
   if (left!=LabelKeys.labelMText && left!=LabelKeys.labelVar) return false;
    String value= toText (expr, '0', false);
    for (int i= 0; i<value.length (); i++) {
      if (value.charAt (i)>127) return false;
    }
    return true;
  }


  /**
   * A variable, looking through one index node.
   */
  public static boolean isNumericOperand (MathNode expr) {
    if (expr.getLeft ()==LabelKeys.labelIndex) expr= getFirstChild (expr);
    return (isVariableTerm (expr));
  }


  /**
   * Numbers, ASCII text and variables pass; another operator passes only when it has
   * labelLinearHtml, carries no scripts and all its children pass.
   */
  public static boolean isAsciiTree (MathNode expr) {
    MathNode left= expr.getLeft ();
    if (isAsciiNumber (expr)) return true;
    if (left==LabelKeys.labelVar) return true;
    if (getOptionalArg (expr)==null && getSecondOptionalArg (expr)==null) {
      if (getAttributeNode (left, LabelKeys.labelLinearHtml)==null) return false;
      for (MathNode brother= expr.getParent (); brother!=null; brother= Cell.cdr (brother)) {
	if (!isAsciiTree (Cell.car (brother))) return false;
      }
      return true;
    } else return false;
  }

  public static boolean isMarkedEquation (MathNode expr) {
    if (getAttributeNode (expr, LabelKeys.labelOperatorEquivSystem)!=null) return true;
    else return false;
  }


  public static boolean isMarkedInequation (MathNode expr) {
    if (getAttributeNode (expr, LabelKeys.labelWithTrueAnswer)!=null) return true;
    else return false;
  }


  /**
   * Prints the validation problem after motif and returns true only when there is none.
   */
  public static boolean checkAndReport (String motif, MathNode expr) {
    String report= validationError (expr);
    if (!report.equals ("")) System.out.println (motif+" : "+report);
    return report.equals ("");
  }


  /**
   * Checks a tree recursively and returns the first problem found as a message, or "" when there
   * is none: each operator must be a Symbol registered as an operator or marked unknown, not
   * temporary, with a child list that fits its arity. Sections are not checked.
   */
  private static String validationError (MathNode expr) {
    if (expr.getLeft ()==LabelKeys.labelSection) return "";
    if (expr instanceof MathUtils==false) return "L'expression n'est pas mathematique : "+expr;
    else {
      MathNode left= expr.getLeft ();
      MathNode list= expr.getParent ();
      if (!(left instanceof Symbol)) return "L'operateur "+left+" n'est pas un symbole";
      if (getAttributeNode (left, LabelKeys.labelSortOf)!=LabelKeys.labelOperator && getAttributeNode (left, LabelKeys.labelUnknown)==null) return "Operateur non enregistre "+left;
      if (getAttributeNode (left, LabelKeys.labelTemporary)!=null) return "Operateur temporaire "+left;
      if (list!=null && !(list instanceof Cell)) return "Les arguments de "+left+" ne forment pas une liste";
      int arity= getOperandCount (left);
      if (arity>0 && list==null) return "Operateur d'arite >0 sans arguments "+left;
      if (left==LabelKeys.labelMText) return "";
      else if (arity==0 && (left==LabelKeys.labelVar || left==LabelKeys.labelDigit || left==LabelKeys.labelImage)) {
	if (list==null) return "Operateur "+left+" sans argument";
	if (Cell.cdr (list)!=null) return "L'operateur "+left+" a plusieurs arguments";
	if (!(Cell.car (list) instanceof Symbol)&& left!=LabelKeys.labelImage) return "L'agument de "+left+" n'est pas un symbole";
	return "";
      } else if (arity==0) {
	if (list!=null) return "Operateur 0aire "+left+" avec arguments "+list;
	return "";
      } else {
	int args= Cell.length (list);
        // Child-count limits by arity: 1 takes 1 to 3 children, 2 takes 2 to 4 (the extra ones
        // being index and exponent), 101 at least 1 and 102 at least 2.
        if ((arity==1 && (args<1 || args>3)) ||
            (arity==2 && (args<2 || args>4)) ||
            arity==101 && args==0 ||
            arity==102 && args<2) 
            return "Operateur "+left+" a un mauvais nombre d'arguments : "+args;
	int i= 0;
	while (list!=null) {
	  MathNode A= Cell.car (list);
          // A neutral placeholder is refused as an operand, except at positions after the first
          // for unary and binary operators.
          if (isNullOrNeutral (A) && ((arity!=1 && arity!=2) || i<=0))
            return "Non argument dans "+left;
	  // The parts of a decimal must be natural numbers or placeholders.
	  if (left==LabelKeys.labelDec && A.getLeft ()!=LabelKeys.labelNat && !isWrapper (A)) return "Argument de dec ni nat ni interro";
	  else {
	    String O= validationError (A);
	    if (!O.equals ("")) return O;
	  }
	  list= Cell.cdr (list);
	  i++;
	}
	return "";
      }
    }
  }
  

  /**
   * Keeps the top two levels of non-compound structure and replaces everything deeper by a
   * labelSomething node.
   */
  public static MathNode derivativeZero (MathNode expr) {
    return derivativeAt (expr, 2, build (LabelKeys.labelSomething, (MathNode) null, null, ""));
  }


  /**
   * Leaves and one-digit numbers are always kept, a subtree met at depth 0 becomes something, and
   * compound operators do not use up depth. E.g. with depth 2, in a+b·(x+1) the parenthesised x+1
   * becomes something while a and b stay.
   */
  public static MathNode derivativeAt (MathNode expr, int depth, MathNode something) {
    if (expr instanceof SymbolBox || expr.getLeft ()==LabelKeys.labelNat && getChildCount (expr)==1)
      return buildOperator (expr, "");
    else {
      if (depth==0) return something;
      if (!isCompoundOperator (expr)) depth--;
      MathNode copy= Cell.copy (expr.getParent ());
      for (MathNode list= copy; list!=null; list= Cell.cdr (Cell.setCar (list, derivativeAt (Cell.car (list), depth, something)))) ;
      return replaceChildren (expr, copy);
    }
  }

  /**
   * Builds a pattern: a compound operator uses its language entry; a node keeps its operator and
   * gets tagged placeholders as arguments and bare ones as scripts; a bare operator gets one
   * tagged placeholder per operand (labelSomething for a division), a product labelCross signs,
   * and an instance its variant in the flags.
   */
  public static MathNode differentiate (MathNode expr) {
    MathNode something= flaggedPlaceholder ("");
    MathNode zero;
    MathNode T= null;
    if (getAttributeNode (expr, LabelKeys.labelSortOf)==LabelKeys.labelOperator && isCompoundOperator (expr)) {
      T= findSymbolForCode (expr);
      if (T!=null) return derivativeAt (T, 2, something);
    }
    if (expr instanceof MathUtils) {
      zero= placeholder ("");
      MathNode list= Cell.copy (expr.getParent ());
      int count= getChildCount (expr);
      int args= getArgumentCount (expr);
      for (int i= 0; i<count; i++) Cell.setAt (list, i, i<args? something: zero);
      return build (expr.getLeft (), expr.getNext (), list, "");
    }
    else if (getAttributeNode (expr, LabelKeys.labelSortOf)==LabelKeys.labelOperator) {
      MathNode Op= expr;
      MathNode left= (MathNode) getAttributeNode (Op, LabelKeys.labelInstanceOf);
      MathNode T1, right;
      MathNode next= null;
      MathNode list= null;
      int length= getOperandCount (Op)%100;
      if (Op==LabelKeys.labelMultiply) {
	T1= LabelKeys.labelCross;
	right= Op;
      } else if (left!=null) {
	T1= Op;
	right= left;
      } else {
	T1= null;
	right= Op;
      }
      if (T1!=null) next= new Cell (null, T1);
      if (right==LabelKeys.labelDivide) something= build (LabelKeys.labelSomething, (MathNode) null, null ,"");
      for (int i= 0; i<length; i++) {
	list= Cell.cons (something, list);
      }
      return build (right, next, list, "");
    } else {
      something= placeholder ("");
      return something;
    }
  }

  /**
   * Locates the part of expr under main for the operator (or its parent when mode is labelParent),
   * simplifies it and turns it into a pattern through derivativeAt or differentiate.
   */
  public static MathNode substituteTerm (MathNode expr, MathNode main, MathNode myPower, MathNode mode) {
    MathNode left= getAttributeNode (myPower, LabelKeys.labelInstanceOf);
    if (left!=null) myPower= left;
    MathNode listSon= ExprOps.locate (expr, main, myPower);
    MathNode target;
    if (mode==LabelKeys.labelParent) target= Cell.allButLast (listSon);
    else target= listSon;
    MathNode sub= ExprOps.simplify (target, expr);
    if (!(sub instanceof MathUtils)) sub= ExprOps.simplify (listSon, expr);
    if (sub instanceof MathUtils) {
      MathNode U;
      if (isMultiplicativeOperator (myPower)) U= emptyNode ();
      else U= build (LabelKeys.labelSomething, (MathNode) null, null, "");
      return derivativeAt (sub, 2, U);
    } else {
      return differentiate (sub);
    }
  }
  

  /**
   * A comparison whose stored relation is labelEqual.
   */
  public static boolean isEquation (MathNode expr) {
    return isEquationOf (expr, LabelKeys.labelEqual);
  }


  /**
   * The relation is read where finishBuild stored it, as the second element of the (null,
   * relation) pair in the flags.
   */
  public static boolean isEquationOf (MathNode expr, MathNode order) {
    if (expr.getLeft ()==LabelKeys.labelCompare && getChildCount (expr)==2 && Cell.second (expr.getRight ())==order)
      return true;
    else return false;
  }


  /**
   * A comparison whose relation carries inequation true; the different relation counts only when
   * strict is set.
   */
  public static boolean isInequationOf (MathNode expr, boolean strict) {
    if (expr.getLeft ()==LabelKeys.labelCompare && getChildCount (expr)==2) {
      MathNode U= Cell.second (expr.getRight ());
      MathNode value= (MathNode) getAttributeNode (U, "inequation"); 
      if (value!=LabelKeys.labelTrue) return false;
      else if (U==LabelKeys.labelDifferent) return strict;
      else return true;
    } else return false;
  }



  public static boolean isBinaryRelation (MathNode expr) {
    if (expr.getLeft ()==LabelKeys.labelCompare && getChildCount (expr)==2) return true;
    else return false;
  }


  /**
   * Runs the definition check without accepting a plain variable, and reports only whether it
   * succeeded.
   */
  public static boolean isValidFunctionDefinition (EditorBlock B, MathNode E1, boolean function, boolean user) {
    MathNode O= checkFunctionDefInner (B, E1, false, function, user, false, false, "", new MathNode [1]);
    if (O!=null) return true;
    else return false;
  }


  /**
   * Same check in call form, where the function must carry a prime.
   */
  public static boolean isValidFunctionCall (EditorBlock B, MathNode E1, boolean function, boolean user) {
    MathNode O= checkFunctionDefInner (B, E1, false, function, user, false, true, "", new MathNode [1]);
    if (O!=null) return true;
    else return false;
  }
  
  public static MathNode checkFunctionDef (EditorBlock B, MathNode E1, boolean accepts, boolean function, boolean user, boolean endoreseaux, String place, MathNode [] report) {
    return checkFunctionDefInner (B, E1, accepts, function, user, endoreseaux, false, place, report);
  }

  /**
   * Checks that E1 has the form f(variables) = expression and returns (operator, variables, left
   * side, right side, index) or null with a translated error node in report[0]. With accepts, a
   * plain variable on the left is also allowed.
   */
  private static MathNode checkFunctionDefInner (EditorBlock B, MathNode E1, boolean accepts, boolean function, boolean user, boolean endoreseaux, boolean isCall, String place, MathNode [] report) {
    String s= Translator.translateText (B.getRootElement (), "erreur");
    if (!place.equals ("")) s += " ("+place+") ";
    try {
      report [0]= null;
      if (!isEquation (E1)) {
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "pas_egalite"), E1);
        return null;
      }
      MathNode E2= getFirstChild (E1);
      MathNode op= E2.getLeft ();
      // The variables are read from the first child of the function's argument, i.e. the content
      // when that argument is a parenthesis.
      MathNode unknown= getFirstChild (getFirstChild (E2));
      // With accepts and a variable on the left, the right side may hold at most one variable
      // unless endoreseaux is set; otherwise a placeholder takes its place.
      if (accepts && isVariableTerm (E2)) {
        MathNode a, b;
        a= getSecondChild (E1);
        MathNode vars= resolveRoot (a);
        int l= Cell.length (vars);
        if (l!=0 && !endoreseaux) {
          if (l!=1) {
            report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "trop_de_variables"), E1);
            return null;
          }
          b= Cell.car (vars);
        } else b= placeholder (a.getText ());
        return new Cell (E2, b, E2, a, null);
      }
      // A product whose first factor is a variable and whose second is a parenthesis is refused
      // with the var_pas_symbole_fonction message.
      if (op==LabelKeys.labelMultiply && isNumericOperand (getFirstChild (E2)) && getSecondChild (E2).getLeft ()==LabelKeys.labelParenthesis) {
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "var_pas_symbole_fonction"), E2);
        return null;
      }
      // The left side must be an owned function-type operator, such as one registered by
      // configureSymbol.
      if (!isMatchingType (op) || getAttributeNode (op, LabelKeys.labelOwner)==null) {
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "pas_symbole_fonction"), E2);
        return null;
      }
      // The arguments must be distinct variables, and exactly one unless user is set.
      MathNode variables= collectVariables (unknown, true);
      if (variables==null || !user && Cell.length (variables)!=1) {
        String list= user ? "variables_incorrectes": "variable_incorrecte";
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), list), E2);
        return null;
      }
      MathNode equality= getSecondChild (E2);
      if (isNullOrNeutral (equality)) equality= null;
      // The function's index script, when not neutral, is allowed only with function set and when
      // it passes isFunctionLike.
      if (equality!=null && (!function || !isFunctionLike (equality))) {
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "fonction_incorrecte"), E2);
        return null;
      }
      MathNode derivative= getArgAt (E2, 2);
      if (isNullOrNeutral (derivative)) derivative= null;
      boolean d= derivative!=null && derivative.getLeft ()==LabelKeys.labelNullaryPrime;
      // The exponent script must hold the nullary prime for a call and must not for a definition.
      if (isCall!=d) {
        if (d) {
          report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "fonction_incorrecte"), E2);
          return null;
        } else {
          report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "operateur_derivee_absent"), unknown);
          return null;
        }
      }
      MathNode args= getSecondChildUnwrapped (E1);
      MathNode list= resolveRoot (args);
      boolean good= true;
      // Every variable of the right side must be among the arguments.
      for (; good && list!=null; list= Cell.cdr (list)) {
        if (Cell.findCell (Cell.car (list), variables)==null) good= false;
      }
      if (!good) {
        report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), "variables_non_definies"), args);
        return null;
      }
      return new Cell (op, unknown, E2, args, equality);
    }
    catch (Exception e) {
      report [0]= LayoutBlock.errorNode (s+Translator.translateText (B.getRootElement (), ""), E1);
      return null;
    }
  }


  /**
   * Takes the items of a comma or semicolon list, or the single node; with must, a non-variable or
   * a repeated variable gives null. Placeholders are left out of the result.
   */
  public static MathNode collectVariables (MathNode E1, boolean must) {
    MathNode result= null;
    if (E1.getLeft ()==LabelKeys.labelComma || E1.getLeft ()==LabelKeys.labelSemicolon)
      E1= E1.getParent ();
    else E1= new Cell (E1);
    for (; E1!=null; E1= Cell.cdr (E1)) {
      MathNode A= Cell.car (E1);
      if (must) {
        if (!isVariableTerm (A)) return null;
        else if (Cell.findCell (A, result)!=null) return null;
      }
      if (!isWrapper (A)) {
        result= Cell.append2 (result, A);
      }
    }
    return result;
  }

  /**
   * These group tests read labelGroup on the operator: isLinearFraction means labelMatrix,
   * isProductOperator labelTable and isPowerOperator labelArray; the combined tests below accept
   * pairs or all three.
   */
  public static boolean isLinearFraction (MathNode expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, LabelKeys.labelGroup)==LabelKeys.labelMatrix) return true;
    else return false;
  }
  

  public static boolean isProductOperator (MathNode expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, LabelKeys.labelGroup)==LabelKeys.labelTable) return true;
    else return false;
  }


  public static boolean isPowerOperator (MathNode expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, LabelKeys.labelGroup)==LabelKeys.labelArray) return true;
    else return false;
  }


  /**
   * 2 for infinity and for plus or minus over infinity (e.g. -∞), 1 for a power whose exponent
   * needs bracketing, 0 otherwise.
   */
  public static int operatorPriority (MathNode left, MathNode list) {
    if (left==LabelKeys.labelInfinity || (left==LabelKeys.labelUnaryPlus || left==LabelKeys.labelMinus) && Cell.car (list).getLeft ()==LabelKeys.labelInfinity) return 2;
    else if (left==LabelKeys.labelPower && (MathUtils.needsBracketing (Cell.second (list)) || MathUtils.normalizeFirst (Cell.second (list)))) return 1;
    else return 0;
  }


  public static boolean isMultiplicativeOperator (MathNode expr) {
    expr= (expr instanceof FormulaParser? expr.getLeft (): expr);
    MathNode sort= getAttributeNode (expr, LabelKeys.labelGroup);
    if (sort==LabelKeys.labelTable || sort==LabelKeys.labelArray) return true;
    else return false;
  }


  public static boolean isAdditiveOperator (MathNode expr) {
    expr= (expr instanceof FormulaParser? expr.getLeft (): expr);
    MathNode sort= getAttributeNode (expr, LabelKeys.labelGroup);
    if (sort==LabelKeys.labelMatrix || sort==LabelKeys.labelTable) return true;
    else return false;
  }


  public static boolean isCompoundOperator (MathNode expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    MathNode sort= getAttributeNode (expr, LabelKeys.labelGroup);
    if (sort==LabelKeys.labelMatrix || sort==LabelKeys.labelTable || sort==LabelKeys.labelArray) return true;
    else return false;
  }



  public static boolean isPowerOrMarked (MathNode expr) {
    if (isPowerOperator (expr) || getAttributeNode (expr, LabelKeys.labelOperatorEquivSystem)!=null) return true;
    else return false;
  }


  /**
   * Buttons, checkboxes, radio buttons and text buttons, by group; null gives false.
   */
  public static boolean isDivisionLike (MathNode T) {
    if (T==null) return false;
    MathNode sort= getAttributeNode (T instanceof FormulaParser? T.getLeft (): T, LabelKeys.labelGroup);
    if (sort==LabelKeys.labelButton || sort==LabelKeys.labelCheckbox || sort==LabelKeys.labelRadioButton || sort==LabelKeys.labelTextButton) return true;
    else return false;
  }


  /**
   * True when every child has the same label text as the node, and for no children.
   */
  public static boolean hasSameSymbol (MathNode expr) {
    MathNode list= expr.getParent ();
    String symbol= expr.getText ();
    for (; list!=null; list= Cell.cdr (list)) {
      MathNode A= Cell.car (list);
      String B= A.getText ();
      if (!B.equals (symbol)) return false;
    }
    return true;
  }


  public static boolean containsOperator (MathNode T, MathNode expr) {
    if (expr.getLeft ()==T) return true;
    if (expr instanceof SymbolBox || expr instanceof DigitBox) return false;
    MathNode list= expr.getParent ();
    for (; list!=null; list= Cell.cdr (list)) {
      if (containsOperator (T, Cell.car (list))) return true;
    }
    return false;
  }



  /**
   * Rebuilds the tree bottom-up with empty style texts; a leaf is rebuilt from its own child list.
   */
  public static MathNode expandSums (MathNode expr) {
    MathNode ld = null;
    if (expr instanceof SymbolBox || expr instanceof DigitBox) ld= expr.getParent ();
    else {
      MathNode list= expr.getParent ();
      for (; list!=null; list= Cell.cdr (list)) {
	MathNode J= Cell.car (list);
	J= expandSums (J);
	ld= Cell.cons (J, ld);
      }
      ld= Cell.reverse (ld);
    }
    return build (expr.getLeft (), expr.getNext (), ld, "");
  }


  // Removes parentheses, keeping them around the factors of a product or inside a compound
  private static MathNode distributeTerms (MathNode expr, boolean wrap) {
    if (expr.getLeft ()!=LabelKeys.labelMText && !(expr instanceof SymbolBox) && !(expr instanceof TextBox)) {
      if (expr.getLeft ()==LabelKeys.labelParenthesis) {
        MathNode inner= distributeTerms (getFirstChild (expr), false);
        if (wrap) return replaceChildren (expr, new Cell (inner));
        return inner;
      }
      MathNode operator= expr.getLeft ();
      MathNode list= expr.getParent ();
      MathNode result= null;
      for (; list!=null; list= Cell.cdr (list)) {
        MathNode A= Cell.car (list);
        MathNode B;
        // Children of products and LayoutBlocks keep one level of parentheses; elsewhere
        // parentheses are removed.
        if (operator!=LabelKeys.labelMultiply && !(expr instanceof LayoutBlock)) B= distributeTerms (A, false);
        else B= distributeTerms (A, true);
        result= Cell.cons (B, result);
      }
      return replaceChildren (expr, Cell.reverse (result));
    }
    return expr;
  }


  /**
   * True when every child is a minus node, and also when there are no children.
   */
  public static boolean allArgumentsAreNegated (MathNode expr) {
    for (MathNode list= expr.getParent (); list!=null; list= Cell.cdr (list)) {
      MathNode A= Cell.car (list);
      MathNode operator= A.getLeft ();
      if (operator!=LabelKeys.labelMinus) return false;
    }
    return true;
  }


  public static MathNode negateTerms (MathNode expr) {
    return distributeTerms (expr, true);
  }


  /**
   * Returns (numerator, denominator) of a possibly negated fraction, the sign moved into the
   * numerator by Negator.normalizeOperand; a non-fraction gives (argument, null).
   */
  public static MathNode splitSign (MathNode argument) {
    MathNode expr = argument;
    int result= 1;
    if (expr.getLeft ()==LabelKeys.labelMinus) {
      result= -1;
      expr= getFirstChild (expr);
    }
    if (expr.getLeft ()==LabelKeys.labelDivide) {
      MathNode num= getFirstChild (expr);
      if (result==-1) num= Negator.normalizeOperand (num);
      MathNode den= getSecondChild (expr);
      return new Cell (num, den);
    } else return new Cell (argument, null);
  }



  /**
   * Removes colour-group wrappers throughout the tree.
   */
  public static MathNode removeIdentityWrappers (MathNode expr) {
    if (expr instanceof MathUtils && !(expr instanceof SymbolBox)) {
      MathNode operator= expr.getLeft ();
      if (getAttributeNode (operator, LabelKeys.labelGroup)==LabelKeys.labelColor) return removeIdentityWrappers (getFirstChild (expr));
      MathNode list= expr.getParent ();
      MathNode result= null;
      for (; list!=null; list= Cell.cdr (list)) {
	result= Cell.append2 (result, removeIdentityWrappers (Cell.car (list)));
      }
      return replaceChildren (expr, result);
    } else return expr;
  }
  


  public static String toTrimmedText (MathNode expr) {
    return toTextWithMode (expr, 'V').trim ();
  }


  /**
   * textMode is true only while a sum is being written and is reset afterwards.
   */
  public static String toTextWithMode (MathNode expr, char mode) {
    if (expr==null) return "";
    textMode= (expr.getLeft ()==LabelKeys.labelPlus);
    String string= toTextRaw (expr, mode, false);
    textMode= false;
    return string;
  }


  /**
   * Writes the tree in mode after switching to user-facing operators; every '?' is removed except
   * in text, and an empty result becomes '?'. Placeholders and failures give "".
   */
  public static String toTextRaw (MathNode expr, char mode, boolean withParenthesis) {
    try {
      if (isWrapper (expr)) return "";
      expr.getLeft ();
      expr= rewriteTree (expr, LabelKeys.labelOperatorEquivUser, true);
      StringBuffer S= new StringBuffer ();
      writeTerm (expr, null, LabelKeys.labelNothing, "", mode, true, withParenthesis, true, S);
      if (!(expr instanceof TextBox) && expr.getLeft ()!=LabelKeys.labelMText) {
        for (int i= S.length ()-1; i>=0; i--) {
          if (S.charAt (i)=='?') {S.delete (i, i+1);}
        }
      }
      if (S.length ()==0) S.append ('?');
      return S.toString ();
    } catch (Exception E) {
      Log.logError ("toTexteSTR "+expr);
      return "";
    }
  }
  

    public static MathNode getThirdChild(MathNode expr) {
        return Cell.third(expr.getParent());
    }

    /**
     * A placeholder is labelVar over labelQuestion; its flags tell the kind: none for ?,
     * sharedNodeA3 for @, sharedNodeR2 for an empty node.
     */
    public static boolean isWrapper(MathNode expr) {
        return expr instanceof FormulaParser && expr.getLeft() == LabelKeys.labelVar
                && getFirstChild(expr) == LabelKeys.labelQuestion;
    }

    /**
     * Null, or the empty-node placeholder flagged with sharedNodeR2.
     */
    public static boolean isNullOrNeutral(MathNode expr) {
        return expr == null || isWrapper(expr) && expr.getRight() == CachedNumber.sharedNodeR2;
    }

    public static boolean isBareWrapper(MathNode expr) {
        return isWrapper(expr) && expr.getRight() == null;
    }

    public static boolean isTaggedWrapper(MathNode expr) {
        return isWrapper(expr) && expr.getRight() == CachedNumber.sharedNodeA3;
    }

    public static String delimiterFor(MathNode expr, MathNode label) {
        return getDelimString(expr, label);
    }

    public static void renderChild(MathNode term, MathNode node, MathNode focus, String style, char mode, boolean flag, StringBuffer buffer) {
        MathNode.renderWithMath(term, node, focus, style, mode, flag, buffer);
    }

    /**
     * Null outside 0 to argument count - 1, so renderTerm's look at the next operand ends at the
     * last argument.
     */
    public static MathNode getChildIfValid(MathNode expr, int index) {
        if (index < 0 || index >= getArgumentCount(expr)) {
            return null;
        }
        return getArgAt(expr, index);
    }

    public static void appendMathInfo(MathNode expr, StringBuffer buffer) {
        MathNode.renderNonExpress(expr, buffer);
    }

    public static boolean isLocked(MathNode expr) {
        return getAttributeNode(expr.getLeft(), LabelKeys.labelLocked) != null;
    }

    public static MathNode replaceSelf(MathNode base, MathNode exponent) {
        return replaceNext(base, exponent);
    }

    /**
     * A fresh slot, recognised by isFreshSlot and replaced again by renewSlots.
     */
    public static MathNode newSlot() {
        return build(LabelKeys.slotOperator, CachedNumber.freshMark, new Cell(LabelKeys.slotTag), "");
    }

    public static MathNode newSymbol(String text) {
        return Symbol.of(text);
    }

    public static MathNode unwrap(MathNode expr) {
        return stripLeadingSpace(expr);
    }

    public static int depthOfOperators(MathNode expr) {
        return nestingLevel(expr);
    }

    public static MathNode symbolAt(StringBuffer buffer, int position) {
        return bracketSymbol(buffer, position);
    }
    /**
     * Set to true when a command has changed the document.
     */
    public static boolean modified = false;

    /**
     * The variable taken as the parameter when solving directly; null when there is none.
     */
    public static MathNode parameterVariable = null;

    public static boolean isNonWrapper(MathNode expr) {
        return !isWrapper(expr);
    }

    public static boolean isLeaf(MathNode expr) {
        return expr instanceof SymbolBox || expr instanceof DigitBox;
    }

    public static MathNode kind(MathNode expr) {
        return expr.getLeft();
    }

    public static MathNode headOf(MathNode expr) {
        return expr.getLeft();
    }

    public static MathNode textNode(String text) {
        return TextBox.stringOf(text, "");
    }

    public static boolean directSolveEnabled() {
        return parameterVariable != null;
    }

    public static boolean hasContent(MathNode expr) {
        return !LayoutBlock.isBlank(expr);
    }

    public static boolean isChainable(MathNode expr) {
        return expr.getLeft() == LabelKeys.labelCompare;
    }

    public static boolean isComposite(MathNode expr) {
        return !isVariableTerm(expr);
    }

    public static boolean isFramed(MathNode expr) {
        return expr.getLeft() == LabelKeys.labelTableFrame;
    }

    public static boolean isHidden(MathNode expr) {
        return expr.getLeft() == LabelKeys.labelHide;
    }

    public static boolean isInvalid(MathNode expr) {
        return !validationError(expr).equals("");
    }

    public static boolean isOpaque(MathNode expr) {
        return expr.getLeft() == LabelKeys.labelImage || isDivisionLike(expr);
    }

    public static boolean isSimpleRatio(MathNode expr) {
        return expr.getLeft() == LabelKeys.labelDivide && TextBox.isNumeric(getFirstChild(expr))
                && TextBox.isNumeric(getSecondChild(expr));
    }

    public static boolean isSimpleTerm(MathNode expr) {
        return expr instanceof SymbolBox || expr.getLeft() == LabelKeys.labelNat || expr.getLeft() == LabelKeys.labelVar;
    }

    public static boolean isUnaryWrapper(MathNode expr) {
        // Dropping both the head and the operand's own head is right for no head the code shows.
        return false;
    }

    /**
     * Counts runs of equal second values in the layout list, e.g. values 0, 0, 12, 12, 24 give 3;
     * only consecutive equal values merge.
     */
    public static int lineCount(MathNode expr) {
        int count = 0;
        int baseline = 0;
        for (MathNode items = expr.getSecondaryChild(); items != null; items = Cell.cdr(items)) {
            int y = Cell.secondInt(Cell.car(items));
            if (count == 0 || y != baseline) {
                count++;
            }
            baseline = y;
        }
        return count;
    }

    /**
     * The node itself when its operator has dynamic lines (lignesDyn); any other node gives a
     * bare PLAIN node, which CommandHandler leaves alone.
     */
    public static MathNode enclosing(MathNode expr) {
        if (getAttributeNode(expr.getLeft(), Symbol.ofEscaped("lignesDyn")) != null) {
            return expr;
        }
        return SymbolBox.expandArgs(LabelKeys.PLAIN, null, null, "");
    }

    /**
     * Removes one colour-group wrapper, if there is one.
     */
    public static MathNode unwrapTag(MathNode expr) {
        if (getAttributeNode(expr.getLeft(), LabelKeys.labelGroup) == LabelKeys.labelColor) {
            return getFirstChild(expr);
        }
        return expr;
    }

    /**
     * A dynamic-lines node (content, header, rows) whose content is the row its header picked.
     */
    public static MathNode rebuild(MathNode node, MathNode row) {
        return replaceChildren(node, Cell.cons(row, Cell.cdr(node.getParent())));
    }

    /**
     * Gives package code access to the cached isAtomic test.
     */
    static boolean isAtomicOperator(MathNode g) {
        return isAtomic(g);
    }
}
