package app.layout;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.text.Log;
import app.text.StringUtils;

// Formula parser: reads commands and operators from the input text and reduces the
// operator stack and the operand stack by operator priority.
public abstract class FormulaParser extends Value {

    public static char separator = '¶';
    private MathNode node;
    protected int position;

    // Handles \left ... \right style delimiters: opens a group or closes the matching one.
    private static void applyBinaryOperator(MathNode operator, MathNode[] operators, MathNode[] operands, MathNode[] lastOp, StringBuffer chars, int[] nextIndex) throws MetaException {
        boolean join = false;
        MathNode latex1 = MathNode.getAttributeNode(operator, LabelKeys.labelEnclosingLatex);
        MathNode openingParen = findPrecedingOpenParen(operators[0]);
        MathNode latex2 = MathNode.getAttributeNode(openingParen, LabelKeys.labelEnclosingLatex);
        // Joins when a \left\right-style operator meets itself, or when a \right closes the \left
        // recorded as its labelBefore.
        if (latex1 == LabelKeys.labelLeftRight && operator == openingParen) {
            join = true;
        } else if (latex1 == LabelKeys.labelRight && latex2 == LabelKeys.labelLeft && MathNode.getAttributeNode(operator, LabelKeys.labelBefore) == openingParen) {
            join = true;
        }
        if (!join) {
            MathNode newOp = operator;
            if (latex1 == LabelKeys.labelRight) {
                newOp = MathNode.getAttributeNode(operator, LabelKeys.labelBefore);
            }
            // A closing delimiter with no labelBefore is dropped without touching the stacks.
            if (newOp == null) {
                return;
            }
            if (lastOp[0] == LabelKeys.labelArgument) {
                processRelation(operators, operands, lastOp, chars, nextIndex);
            }
            processOperator(operator, operators, operands, lastOp, chars, nextIndex);
            // Each open group stacks a brace marker and a null placeholder operand; closing code
            // pops both together.
            operators[0] = Cons.cons(LabelKeys.labelBrace, operators[0]);
            operands[0] = Cons.cons(null, operands[0]);
            if (newOp == operator) {
                return;
            }
        }
        MathNode pseudoOperator = MathNode.getAttributeNode(operator, LabelKeys.labelPseudoOf);
        if (pseudoOperator != null) {
            pseudoOperator = pseudoOperator;
        }
        // An empty group still needs an operand to close over, so one is built from the delimited
        // text.
        if (lastOp[0] != LabelKeys.labelArgument) {
            operands[0] = Cons.cons(fromString(getDelimitedText(operands[0])), operands[0]);
        }
        lastOp[0] = LabelKeys.labelArgument;
        reduceStack(operators, operands, lastOp, LabelKeys.labelBrace, chars, nextIndex, false);
    }

    // Reads a name; on failure the read position is restored.
    private static String peekName(StringBuffer chars, int[] nextIndex) {
        // readName may have skipped spaces and a '{' before failing, so the position is rewound to
        // keep the text unread.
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
                // A '{' without a matching '}' gives "", with the position left inside the braces;
                // peekName rewinds it.
                if (nextIndex[0] >= chars.length() || chars.charAt(nextIndex[0]) != '}') {
                    return "";
                }
                nextIndex[0]++;
            }
            return name;
        }
    }

    private static boolean parseControlSequence(final StringBuffer chars, final int[] nextIndex, final boolean allowImplicit, final boolean hasOperand, final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp) throws MetaException {
        if (chars.charAt(nextIndex[0]) == '\\') {
            MathNode operator = null;
            int index = nextIndex[0] + 1;
            // Scan the run of ASCII letters after the backslash; controlCharIndex ends up just
            // past it.
            for (; index < chars.length() && StringUtils.isAsciiLetter(chars.charAt(index)); index++);
            int controlCharIndex = index;
            boolean isSingleCharControl = false;
            // With no letters after the backslash, the next single character is the command name.
            // A backslash followed by a space is consumed and yields nothing.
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
            // Tested before trailing spaces are skipped, so it looks at the character right after
            // the name. It is false when the name ends the text or LayoutBlock.permuteDigits
            // accepts that character.
            boolean nextIsNonDigit = controlCharIndex != chars.length() && !LayoutBlock.permuteDigits(chars, controlCharIndex);
            // Spaces after a letter command are eaten, but never after a single-character command,
            // so "\, x" keeps its space.
            while (!isSingleCharControl && controlCharIndex < chars.length() && chars.charAt(controlCharIndex) == ' ') {
                controlCharIndex++;
            }
            operator = OperatorNames.findInPrimary(name);
            // Delimiter commands such as \left and \right do not go through processOperator; they
            // open or close a group instead.
            if (AppConfig.isDateChecked && MathNode.getAttributeNode(operator, LabelKeys.labelEnclosingLatex) != null) {
                nextIndex[0] = controlCharIndex;
                applyBinaryOperator(operator, operators, operands, lastOp, chars, nextIndex);
                return true;
            }
            if (AppConfig.isDateChecked) {
                // \text, \mbox and \operatorname take the following name as their content. A known
                // operator wins. Otherwise \text and \operatorname make a text symbol, and \mbox
                // continues with the inner name as if it were the command.
                if (name.equals("text") || name.equals("mbox") || name.equals("operatorname")) {
                    nextIndex[0] = controlCharIndex;
                    String name2 = peekName(chars, nextIndex);
                    controlCharIndex = nextIndex[0];
                    MathNode match = OperatorNames.findLastMatch(name2);
                    if (match != null) {
                        operator = Cons.car(match);
                    } else if (name.equals("text") || name.equals("operatorname")) {
                        operator = Symbol.ofEscaped(name2);
                        configureSymbol(operator, 1, CachedNumber.textKey);
                    } else {
                        name = name2;
                    }
                }
                // Unknown command: math commands are consumed silently. Others are recorded, then
                // dropped or turned into a new command symbol depending on
                // Preferences.createUnknownSymbols.
                if (operator == null) {
                    nextIndex[0] = controlCharIndex;
                    if (LatexConverter.isMathCommand(name)) {
                        return true;
                    } else {
                        LatexConverter.recordOccurrence(name);
                        if (!Preferences.createUnknownSymbols) {
                            return true;
                        } else {
                            operator = Symbol.ofEscaped(name);
                            configureSymbol(operator, 0, CachedNumber.commandKey);
                        }
                    }
                }
            }
            // When AppConfig.isDateChecked is off, a known command is ignored unless
            // nextIsNonDigit holds. Parsing then falls through to the plain operator scan at the
            // backslash.
            if (!AppConfig.isDateChecked && (operator != null) && !nextIsNonDigit) {
                operator = null;
            }
            if (operator != null) {
                nextIndex[0] = controlCharIndex;
                processOperator(operator, operators, operands, lastOp, chars, nextIndex);
                return true;
            }
        }
        // Parse tentatively and rewind; the position only moves once the operator is accepted
        // below.
        int beforeIndex = nextIndex[0];
        MathNode operator = parseOperatorAt(chars, nextIndex, false);
        int afterIndex = nextIndex[0];
        nextIndex[0] = beforeIndex;
        // When allowImplicit is set and AppConfig.isDateChecked is off, only operators marked
        // labelNoBrace are accepted here.
        boolean proceed = (operator != null && getAttributeNode(operator, LabelKeys.labelNoBrace) != null) || !allowImplicit || AppConfig.isDateChecked;
        if (!proceed) {
            return false;
        } else {
            MathNode decOperator = null;
            int tempIndex = beforeIndex;
            // A ',' or '.' can also start a decimal, but only with the matching decimal preference
            // and AppConfig.isDateChecked on.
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
                    // Both readings are possible. The decimal wins only after a natural-number
                    // operand followed by a digit: "3,5" becomes one decimal, while "x,5" and "3,
                    // 5" keep the operator.
                    nextIndex[0] = afterIndex;
                    MathNode topOperand = Cons.car(operands[0]);
                    if ((topOperand.getLeft() == LabelKeys.labelNat) && (tempIndex < chars.length()) && Character.isDigit(chars.charAt(tempIndex))) {
                        operator = decOperator;
                        nextIndex[0] = tempIndex;
                    }
                }
                // For '_' and '^', look at the character before the operator.
                if ((operator == LabelKeys.labelIndex) || (operator == LabelKeys.labelPower)) {
                    beforeIndex--;
                    // A script sign preceded by a space or the separator has no base. It is
                    // stacked as a pending index or exponent marker for applyCommandNode to
                    // collect, instead of being applied to the previous operand.
                    if (!AppConfig.isDateChecked && (beforeIndex >= 0) && ((chars.charAt(beforeIndex) == separator) || (chars.charAt(beforeIndex) == ' '))) {
                        if (operator == LabelKeys.labelIndex) {
                            operators[0] = Cons.cons(LabelKeys.labelIndexOperator, operators[0]);
                        } else {
                            operators[0] = Cons.cons(LabelKeys.labelExponentOperator, operators[0]);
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

    public static int getLeftSpacing(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        return getSize(getAttributeNode(node, LabelKeys.labelPriority));
    }

    public static int getRightSpacing(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        if (node == LabelKeys.labelParenthesis || MathNode.getAttributeNode(node, LabelKeys.labelBlock) != null) {
            // Parentheses and block operators report 100 here whatever their priority.
            return 100;
        } else {
            return getSize(getAttributeNode(node, LabelKeys.labelPriority));
        }
    }

    public static int getOperandCount(MathNode node) {
        if (node instanceof FormulaParser) {
            node = node.getLeft();
        }
        return getSize(MathNode.getAttributeNode(node, LabelKeys.labelArity));
    }

    private static boolean isDelimiterOperator(MathNode x) {
        if ((x == LabelKeys.labelBracket) || (x == LabelKeys.labelOpeningBracket) || (x == LabelKeys.labelClosingBracket) || (x == LabelKeys.labelBrace) || (x == LabelKeys.labelStartMark) || (x == LabelKeys.labelParenthesis)) {
            return true;
        } else {
            return false;
        }
    }

    // A pending "before" marker on the operator stack wraps the top operand.
    private static void applyMathFont(final MathNode[] operators, final MathNode[] operands) {
        // The labelBefore marker is popped together with the operand it wraps, so it never stays
        // on the operator stack after this call.
        if (Cons.car(operators[0]) == LabelKeys.labelBefore) {
            MathNode param = Cons.car(operands[0]);
            operands[0] = Cons.cdr(operands[0]);
            operands[0] = Cons.cons(TreeCursorEdit.cursorOf(LabelKeys.labelBefore, param), operands[0]);
            operators[0] = Cons.cdr(operators[0]);
        }
    }

    private static void applyInfixOperator(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode previousOp, MathNode operator) {
        MathNode topOp = peekOperator(operators);
        MathNode newOperand = operator;
        boolean wasRootBracket = false;
        // Closing a brace or bracket group pops its marker and the null placeholder operand pushed
        // when it opened.
        if ((topOp == LabelKeys.labelBrace) || (topOp == LabelKeys.labelBracket)) {
            applyMathFont(operators, operands);
            operators[0] = Cons.cdr(operators[0]);
            operands[0] = Cons.cdr(operands[0]);
            MathNode top2 = peekOperator(operators);
            if ((topOp == LabelKeys.labelBrace) && (MathNode.getAttributeNode(top2, LabelKeys.labelEnclosingLatex) != null)) {
                operators[0] = Cons.cdr(operators[0]);
                operands[0] = Cons.cons(build(top2, null, new Cons(newOperand), ""), operands[0]);
                return;
            }
            if (topOp == LabelKeys.labelBracket) {
                // A bracket right after a root command is the root's index, not an interval or
                // matrix. An opening-bracket marker between them is popped too.
                wasRootBracket = top2 == LabelKeys.labelRootLatex;
                if (!wasRootBracket && (top2 == LabelKeys.labelOpeningBracket) && (Cons.second(operators[0]) == LabelKeys.labelRootLatex)) {
                    operators[0] = Cons.cdr(operators[0]);
                    wasRootBracket = true;
                }
                if (!wasRootBracket) {
                    operators[0] = Cons.cdr(operators[0]);
                    boolean formulaSeparator = (newOperand.getLeft() == LabelKeys.labelComma) || (newOperand.getLeft() == LabelKeys.labelSemicolon);
                    // An interval needs a reversed opening bracket or a ',' or ';' inside. Opener
                    // and closer pick the tag: "]a;b]" gives intervalOF, "]a;b[" intervalOO,
                    // "[a;b]" intervalFF, "[a;b[" intervalFO.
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
                        newOperand = build(Symbol.ofEscaped(tagName), null, new Cons(newOperand), newOperand.getText());
                    } else {
                        // Any other bracket group becomes a one-row matrix.
                        MathNode list = build(LabelKeys.labelMatrixLi, null, new Cons(newOperand), newOperand.getText());
                        newOperand = build(LabelKeys.labelMatrix, null, new Cons(list), newOperand.getText());
                    }
                    operands[0] = Cons.cons(newOperand, operands[0]);
                    return;
                }
            }
        }
        topOp = peekOperator(operators);
        lastOp[0] = LabelKeys.labelArgument;
        // Without a pending special command the content is just a new operand.
        if (MathNode.getAttributeNode(topOp, LabelKeys.labelPrefixSpecialLatex) == null) {
            operands[0] = Cons.cons(newOperand, operands[0]);
            return;
        }
        applyMathFont(operators, operands);
        operators[0] = Cons.cdr(operators[0]);
        if (wasRootBracket) {
            // The root command is replaced by labelRootLatex2 so the bracketed index is treated as
            // a root with index.
            operators[0] = Cons.cons(LabelKeys.labelRootLatex2, operators[0]);
        }
        if (peekOperator(operators) == LabelKeys.labelPrefixSpecialLatex) {
            applyMathFont(operators, operands);
            operators[0] = Cons.cdr(operators[0]);
            MathNode command = topOp;
            // Arity values can exceed 100, and only the remainder counts. The first argument is
            // the group just closed; the others come off the operand stack in reverse, so operArgs
            // ends up in source order.
            int arity = getOperandCount(command) % 100;
            MathNode operArgs = new Cons(newOperand);
            for (int i = 1; i < arity; i++) {
                newOperand = Cons.car(operands[0]);
                operands[0] = Cons.cdr(operands[0]);
                operArgs = Cons.cons(newOperand, operArgs);
            }
            if (command == LabelKeys.labelRootLatex2) {
                // For the root, the argument order is reversed and an empty node is inserted at
                // position 1.
                operArgs = Cons.reverse(operArgs);
                Cons.insertAt(operArgs, 1, emptyNode());
            }
            if (command == LabelKeys.labelMathCal) {
                if (Cons.cdr(operArgs) != null) {
                    // \mathcal keeps only its first argument; any extras are logged and dropped.
                    Log.logError("mathcal a plusieurs arguments");
                }
                newOperand = LatexConverter.rewriteExpression(Cons.car(operArgs));
            } else {
                newOperand = build(command, null, operArgs, getDelimitedText(operands[0]));
            }
            // If another special command is waiting below, the built node becomes its argument,
            // which closes nested commands in a chain.
            if (MathNode.getAttributeNode(peekOperator(operators), LabelKeys.labelPrefixSpecialLatex) != null) {
                applyInfixOperator(operators, operands, lastOp, previousOp, newOperand);
                return;
            }
            operands[0] = Cons.cons(newOperand, operands[0]);
            return;
        } else {
            operands[0] = Cons.cons(newOperand, operands[0]);
            return;
        }
    }

    // Closes a command group: builds the command node from its arguments and index/exponent scripts.
    private static void applyCommandNode(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode control, final StringBuffer chars, final int[] nextIndex) throws MetaException {
        // Pops the brace marker and its placeholder. The entry below is a pair of the command and
        // the lastOp saved when it was stacked; lastOp is restored from it.
        operators[0] = Cons.cdr(operators[0]);
        operands[0] = Cons.cdr(operands[0]);
        MathNode poppedOp = Cons.car(operators[0]);
        MathNode poppedRawOperator = Cons.car(poppedOp);
        MathNode group = MathNode.getAttributeNode(poppedRawOperator, LabelKeys.labelGroup);
        lastOp[0] = Cons.second(poppedOp);
        operators[0] = Cons.cdr(operators[0]);
        MathNode upperLimit = null;
        MathNode lowerLimit = null;
        MathNode scripts = null;
        MathNode scriptOperator = LabelKeys.labelImplicitMultiply;
        MathNode operands0;
        if (control.getLeft() == LabelKeys.labelCsv) {
            operands0 = control.getParent();
        } else {
            operands0 = new Cons(control);
        }
        int rawArity = CachedNumber.getSize(MathNode.getAttributeNode(poppedRawOperator, LabelKeys.labelArity));
        // Index and exponent markers may come in either order, so the index is tested both before
        // and after the exponent.
        if ((operands0 != null) && (Cons.car(operands0).getLeft() == LabelKeys.labelIndexOperator)) {
            upperLimit = getFirstChild(Cons.car(operands0));
            operands0 = Cons.cdr(operands0);
        }
        if ((operands0 != null) && (Cons.car(operands0).getLeft() == LabelKeys.labelExponentOperator)) {
            lowerLimit = getFirstChild(Cons.car(operands0));
            operands0 = Cons.cdr(operands0);
        }
        if ((operands0 != null) && (Cons.car(operands0).getLeft() == LabelKeys.labelIndexOperator)) {
            upperLimit = getFirstChild(Cons.car(operands0));
            operands0 = Cons.cdr(operands0);
        }
        if (rawArity == 0) {
            MathNode poppedOperand = build(poppedRawOperator, null, null, getDelimitedText(operands[0]));
            processOperand(poppedOperand, scriptOperator, operators, operands, lastOp, chars, nextIndex);
        } else if ((operands0 == null) && (poppedRawOperator == LabelKeys.labelIndexExponent) && (lastOp[0] == LabelKeys.labelArgument)) {
            MathNode base = Cons.car(operands[0]);
            operands[0] = Cons.cdr(operands[0]);
            operands[0] = Cons.cons(build(poppedRawOperator, null, new Cons(base, upperLimit, lowerLimit), getDelimitedText(operands[0])), operands[0]);
        } else {
            if (operands0 == null) {
                // The command has no arguments yet. It is stacked with an index/exponent operator
                // right under the top entry, carrying both scripts, and an empty node stands in
                // for any missing one.
                processOperator(poppedRawOperator, operators, operands, lastOp, chars, nextIndex);
                if (upperLimit == null) {
                    upperLimit = emptyNode();
                }
                if (lowerLimit == null) {
                    lowerLimit = emptyNode();
                }
                MathNode limitOperator = new Cons(LabelKeys.labelIndexExponentOperator, upperLimit, lowerLimit);
                Cons.insertAt(operators[0], 1, limitOperator);
                return;
            }
            MathNode poppedOperand;
            if (poppedRawOperator == LabelKeys.labelExpMathInfo) {
                MathNode base = Cons.car(operands0);
                MathNode exponent = Cons.second(operands0).getRight();
                poppedOperand = replaceSelf(base, exponent);
            } else {
                // Lists with borders and intervals take all arguments at once, joined under a
                // single ';' node when there are several.
                if ((group != LabelKeys.labelListWithBorders) && (group != LabelKeys.labelInterval)) {
                    MathNode scriptNode = buildScriptNode(rawArity, operands0, operands);
                    operands0 = Cons.car(scriptNode);
                    scripts = Cons.second(scriptNode);
                    attachScripts(poppedRawOperator, rawArity, upperLimit, lowerLimit, operands0);
                } else if (Cons.length(operands0) > 1) {
                    MathNode list = build(LabelKeys.labelSemicolon, null, operands0, getDelimitedText(operands[0]));
                    operands0 = new Cons(list);
                    scripts = null;
                }
                poppedOperand = build(poppedRawOperator, null, operands0, getDelimitedText(operands[0]));
            }
            processOperand(poppedOperand, scriptOperator, operators, operands, lastOp, chars, nextIndex);
        }
        // Extra arguments beyond the arity follow the command as implicitly multiplied operands.
        while (scripts != null) {
            processOperand(Cons.car(scripts), scriptOperator, operators, operands, lastOp, chars, nextIndex);
            scripts = Cons.cdr(scripts);
        }
    }

    // Splits the arguments into those the operator takes and the rest; returns (arguments, rest).
    public static MathNode buildScriptNode(final int rawArity, MathNode operands0, final MathNode[] operands) {
        MathNode scripts = null;
        int operands0Size = Cons.length(operands0);
        // A command that needs two or more arguments (except arity 101) but got fewer than two is
        // padded with one operand built from the delimited text; for example, one argument and
        // arity 2 gives two. Arity 1 or 2 with surplus arguments: arity 1 with [a, b, c] keeps [a]
        // and returns [b, c] as the rest.
        if ((rawArity > 1) && (rawArity != 101) && (operands0Size < 2)) {
            operands0 = Cons.append2(Cons.copy(operands0), fromString(getDelimitedText(operands[0])));
        } else if ((rawArity <= 2) && (operands0Size > rawArity)) {
            scripts = Cons.nthCell(operands0, rawArity);
            operands0 = Cons.takeFirst(operands0, rawArity);
        } else {
            operands0 = Cons.copy(operands0);
            scripts = null;
        }
        return new Cons(operands0, scripts);
    }

    public static void attachScripts(final MathNode rawOperator, final int rawArity, final MathNode upperLimit, final MathNode lowerLimit, final MathNode operands0) {
        // Scripts are attached only for arity 1 or 2. The return value of append2 is not kept, so
        // operands0 must be non-empty for the scripts to land in it.
        if ((rawArity == 0) || (rawArity > 2)) {
            return;
        }
        if ((upperLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoIndex) == null)) {
            MathNode tail = Cons.append2(operands0, upperLimit);
            if ((lowerLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoExponent) == null)) {
                Cons.append2(tail, lowerLimit);
            }
        } else if ((lowerLimit != null) && (getAttributeNode(rawOperator, LabelKeys.labelNoExponent) == null)) {
            // An exponent without an index gets an empty node in the index slot: [a] becomes [a,
            // empty, exponent].
            Cons.append2(Cons.append2(operands0, emptyNode()), lowerLimit);
        }
    }

    // Closes a delimiter: matches it against the opening one on the operator stack.
    private static void applyPrefixOperator(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode operator, final StringBuffer chars, final int[] nextIndex) throws MetaException {
        MathNode operator2 = operator;
        // Opening and closing brackets are matched as one bracket kind.
        if ((operator2 == LabelKeys.labelOpeningBracket) || (operator2 == LabelKeys.labelClosingBracket)) {
            operator2 = LabelKeys.labelBracket;
        }
        applyMathFont(operators, operands);
        MathNode operand = Cons.car(operands[0]);
        operands[0] = Cons.cdr(operands[0]);
        MathNode top1 = peekOperator(operators);
        boolean delimiter = false;
        MathNode wrapOperator = null;
        MathNode reduceOperator = null;
        boolean reduced = false;
        // The opener on top (top1) and the closer (operator2) decide the outcome. Matching kinds
        // close the group; a parenthesis closer over another opener wraps its content as
        // labelClosing; a parenthesis opener closed by another kind wraps its content as
        // labelOpening. reduceOperator carries on closing outer levels afterwards.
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
            operand = build(wrapOperator, null, new Cons(operand), getDelimitedText(operands[0]));
        }
        if (delimiter) {
            if (AppConfig.isDateChecked && ((top1 == LabelKeys.labelBracket) || (top1 == LabelKeys.labelBrace))) {
                applyInfixOperator(operators, operands, lastOp, operator, operand);
                operand = null;
            } else if (top1 == LabelKeys.labelBrace) {
                applyCommandNode(operators, operands, lastOp, operand, chars, nextIndex);
                operand = null;
            } else {
                operators[0] = Cons.cdr(operators[0]);
                operands[0] = Cons.cdr(operands[0]);
                MathNode op2bis = peekOperator(operators);
                // Once a parenthesis group closes, a stacked open-unary operator of matching type
                // is applied to it right away.
                reduced = (top1 == LabelKeys.labelParenthesis) && isMatchingType(op2bis) && (getAttributeNode(op2bis, LabelKeys.labelOpenUnary) != null);
            }
        }
        if (operand != null) {
            operands[0] = Cons.cons(operand, operands[0]);
        }
        if (reduced) {
            convertOperatorSequence(operators, operands, lastOp, peekOperator(operators), operator, chars, nextIndex);
        }
        if (reduceOperator != null) {
            reduceStack(operators, operands, lastOp, reduceOperator, chars, nextIndex, false);
        }
    }

    private static MathNode peekOperator(final MathNode[] operators) {
        return peekOperatorAt(operators, 0);
    }

    // Returns the operator at the given depth, not counting "before"/"behind" markers.
    private static MathNode peekOperatorAt(final MathNode[] operators, int index) {
        // Entries can be pairs whose first element is the operator. labelBefore and labelBehind
        // markers do not count toward the depth. Returns null when the stack is too short.
        MathNode cons = operators[0];
        MathNode result = null;
        while (cons != null && index >= 0) {
            result = Cons.car(cons);
            if (result instanceof Cons) {
                result = Cons.car(result);
            }
            index--;
            if (result == LabelKeys.labelBefore || result == LabelKeys.labelBehind) {
                index++;
            }
            cons = Cons.cdr(cons);
        }
        return result;
    }

    public static boolean hasArgument(final MathNode operator, final int argNumber) {
        MathNode args = getAttributeNode(operator, LabelKeys.labelBlockArguments);
        if (Cons.memberInt(argNumber, args) == null) {
            return false;
        } else {
            return true;
        }
    }

    // Applies the stacked operators that bind at least as tightly as the given operator.
    private static void reduceStack(final MathNode[] operators, final MathNode[] operands, final MathNode[] lastOp, final MathNode operator, final StringBuffer chars, final int[] nextIndex, final boolean terminate) throws MetaException {
        // Reduction rules, tried in order: a mixed-sort operator pops until a mixed-sort entry; a
        // comma list passes through parentheses but stops at an operator that takes argument 0;
        // tighter binding pops; equal binding stops on terminate; a unary entry pops only for a
        // postfix operator; different operators of equal priority pop (left to right); the same
        // binary operator pops.
        boolean isArrays = getAttributeNode(operator, LabelKeys.labelSort) == LabelKeys.labelMixed;
        MathNode top = null;
        int nodeSpacing = getLeftSpacing(operator);
        boolean repeat = true;
        while (repeat) {
            if (operators[0] == null) {
                // The stack must always hold an enclosing marker; running out means the closers
                // outnumber the openers.
                throw new MetaException("depilerACeNiveau, pileOper est vide");
            }
            top = peekOperator(operators);
            int topSpacing = getLeftSpacing(top);
            int topArity = getOperandCount(top);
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
                // A parenthesis closing a comma list whose enclosing operator takes no argument 0
                // is converted as labelClosing. The method then returns without the delimiter
                // matching below.
                if ((operator == LabelKeys.labelParenthesis) && (top == LabelKeys.labelCsv) && !hasArgument(peekOperatorAt(operators, 1), 0)) {
                    top = LabelKeys.labelClosing;
                }
                if (topArity == 0) {
                    throw new MetaException("depilerACeNiveau, operateur d'arite 0 : " + MathNode.toText(top, 'M', false));
                }
                convertOperatorSequence(operators, operands, lastOp, top, operator, chars, nextIndex);
                if (top == LabelKeys.labelClosing) {
                    return;
                }
            }
        }
        // After reduction, the delimiter itself is matched against its opener.
        if (isDelimiterOperator(operator)) {
            applyPrefixOperator(operators, operands, lastOp, operator, chars, nextIndex);
        }
    }

    public static MathNode flattenSequence(MathNode operator) {
        MathNode operatorCons;
        MathNode result = null;
        while (operator != null) {
            operatorCons = Cons.car(operator);
            operatorCons = stripLeadingSpace(operatorCons);
            result = Cons.append2(result, operatorCons);
            operator = Cons.cdr(operator);
        }
        return result;
    }

    public static MathNode stripLeadingSpace(MathNode operator) {
        if (operator == null) {
            return null;
        }
        MathNode left = operator.getLeft();
        // Parentheses, color groups, labelCalcQ and labelCalcD are unwrapped recursively, keeping
        // only their first argument.
        if ((left == LabelKeys.labelParenthesis) || (MathNode.getAttributeNode(left, LabelKeys.labelGroup) == LabelKeys.labelColor) || (left == LabelKeys.labelCalcQ) || (left == LabelKeys.labelCalcD)) {
            operator = operator.getParent();
            MathNode firstArg = Cons.car(operator);
            firstArg = stripLeadingSpace(firstArg);
            return firstArg;
        } else {
            return operator;
        }
    }

    public static MathNode stripGroups(MathNode operator) {
        if (operator == null) {
            return operator;
        }
        MathNode left = operator.getLeft();
        // Same unwrapping as stripLeadingSpace, except parentheses are kept and labelXxx and
        // labelZzz are also unwrapped.
        if ((MathNode.getAttributeNode(left, LabelKeys.labelGroup) == LabelKeys.labelColor) || (left == LabelKeys.labelXxx) || (left == LabelKeys.labelZzz) || (left == LabelKeys.labelCalcQ) || (left == LabelKeys.labelCalcD)) {
            operator = operator.getParent();
            MathNode firstArg = Cons.car(operator);
            firstArg = stripGroups(firstArg);
            return firstArg;
        } else {
            return operator;
        }
    }

    public static MathNode unwrapLimitNode(MathNode operator) {
        // Only MathUtils nodes are unwrapped: one parenthesis level, then any groups stripGroups
        // removes.
        if (!(operator instanceof MathUtils)) {
            return operator;
        }
        MathNode left = operator.getLeft();
        if (left == LabelKeys.labelParenthesis) {
            operator = operator.getParent();
            operator = Cons.car(operator);
            operator = stripGroups(operator);
            return operator;
        } else {
            return operator;
        }
    }
}
