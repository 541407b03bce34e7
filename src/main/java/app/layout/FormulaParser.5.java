package app.layout;

import app.editor2.EditorBlock;
import app.equation.mathml.MathHtmlExporter;
import app.text.StringUtils;

/*
 * Operator sequencing, rendering of formula trees to text, and tree rewriting.
 */
public abstract class FormulaParser extends FormulaBase
{
  public static char separator = (char) 182;

  protected String label;
  protected MathNode currentExpression;
  protected MathNode rightBound;
  protected MathNode middleBound;
  protected int depth;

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
    // At most one '!' is removed from each end, so "!ab!" gives "ab". A missing node or empty text
    // gives "".
    if (text.charAt(start) == '!')
      ++start;
    if (text.charAt(end - 1) == '!')
      --end;
    return text.substring(start, end);
  }

  protected static MathNode findDelimitedNode(MathNode node)
  {
    // The length check keeps a lone "!" from counting as both the opening and the closing mark.
    // This returns the first Symbol in the list that qualifies, or null for an empty list.
    for (; node != null; node = Cons.cdr(node)) {
      MathNode child = Cons.car(node);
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
   * The stack is a one-element array used as an in/out reference. It is popped only when its top
   * is a list headed by labelIndexExponentOperator; otherwise it is left alone and null is
   * returned.
   */
  private static MathNode popOperator(MathNode[] stack)
  {
    MathNode top;
    if (Cons.car(stack[0]) instanceof Cons &&
        Cons.headOfHead(stack[0]) == LabelKeys.labelIndexExponentOperator) {
      top = Cons.car(stack[0]);
      stack[0] = Cons.cdr(stack[0]);
      return top;
    }
    return null;
  }

  public static MathNode resolveOperator(MathNode node)
  {
    MathNode instance = MathNode.getAttributeNode(node, LabelKeys.labelInstanceOf);
    if (instance == null)
      return node;
    return instance;
  }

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

      if (pileConv[0] == null) {
        String text = getDelimitedText(pileConv[0]);
        MathNode parenNode = fromString(text);
        args = Cons.cons(parenNode, args);
      } else {
        MathNode arg = Cons.car(pileConv[0]);
        if (arg instanceof MathUtils || arg.getLeft() == LabelKeys.labelSection) {
          pileConv[0] = Cons.cdr(pileConv[0]);
        } else if (etiquette == LabelKeys.labelStartMark) {
          arg = null;
        } else {
          arg = fromString(getDelimitedText(pileConv[0]));
        }
        if (arg != null) {
          args = Cons.cons(arg, args);
        }
        if (realOper == LabelKeys.labelClosing) {
          break;
        }
      }
      if (isMultiply) {
        // An implicit multiplication is recorded as null, so the operator list stays the same
        // length as the operand list.
        MathNode op = (nextOper == LabelKeys.labelImplicitMultiply
                ? null : nextOper);
        spaceArgs = Cons.cons(op, spaceArgs);
      }
      if (pileOper[0] == null) {
        new MetaException("traiterCetOperateur, pileOper est vide");
      }
      pileOper[0] = Cons.cdr(pileOper[0]);
      ++argCount;

      MathNode operExposant = popOperator(pileOper);
      if (operExposant != null) {
        powerNode = operExposant;
      }
      nextOper = peekOperator(pileOper);
    }
    if (nextOper == LabelKeys.labelPrefixSpecialLatex) {
      applyMathFont(pileOper, pileConv);
      pileOper[0] = Cons.cdr(pileOper[0]);
    }

    if (isMultiply) {
      // The loop records one operator per operand, one more than there are gaps between operands,
      // so the head entry of the list is blanked.
      Cons.setCar(spaceArgs, null);
    }
    // A parenthesis is built as labelOpening and drops one more entry from the conversion stack.
    if (realOper == LabelKeys.labelParenthesis) {
      realOper = LabelKeys.labelOpening;
      pileConv[0] = Cons.cdr(pileConv[0]);
    }

    boolean updateOperAndPile = true;
    // attach the exponent and its base
    if (powerNode != null) {
      MathNode op = Cons.second(powerNode);
      MathNode subscript = Cons.third(powerNode);
      attachScripts(realOper, expectedArgs, op, subscript, args);
      updateOperAndPile = false;
    }
    MathNode secondArgs = null;
    // This case pushes only the second operand back and returns early, without building a node or
    // setting etiqConv.
    if (isMultiply && spaceArgs == null && isWrapper(Cons.car(args)) && Cons.length(args) == 2) {
      pileConv[0] = Cons.cons(Cons.second(args), pileConv[0]);
      return;
    }

    if (updateOperAndPile) {
      // buildScriptNode returns a pair: the operands this operator keeps, then leftover operands.
      // The leftovers are pushed after the result, below, as implicit-multiplication operands.
      secondArgs = buildScriptNode(getOperandCount(realOper), args, pileConv);
      args = Cons.car(secondArgs);
      secondArgs = Cons.second(secondArgs);
    }

    // A labelCsv with a single operand is not wrapped; that operand is pushed as is.
    if (realOper == LabelKeys.labelCsv && Cons.cdr(args) == null) {
      pileConv[0] = Cons.cons(Cons.car(args), pileConv[0]);
    } else {
      pileConv[0] = Cons.cons(build(realOper, spaceArgs, args, getDelimitedText(pileConv[0])), pileConv[0]);
    }
    etiqConv[0] = LabelKeys.labelArgument;

    while (secondArgs != null) {
      MathNode car = Cons.car(secondArgs);
      processOperand(car, LabelKeys.labelImplicitMultiply, pileOper, pileConv, etiqConv, buffer, innerCodeLen);
      secondArgs = Cons.cdr(secondArgs);
    }
  }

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
    // Focus text is passed on only to the operand that holds the focus.
    if (currentIndex != arg) {
      inside = "";
    }
    if (child instanceof LayoutBlock) {
      renderExpression(child, parent, carFocalisee, inside, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
      return;
    }

    boolean math = operator == LabelKeys.labelParagraph && child instanceof MathUtils;
    boolean forceBrackets = false;
    // Mode 'V' and MText never bracket. An operator with the block attribute always brackets.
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
    // Brackets are skipped only when the rendered child is one brace group: it starts with '{',
    // ends with '}', and has no other '{' after the first. "{x}" stays as is; "{a}{b}" becomes
    // "[{a}{b}]". charAt(oldLength) needs the child to have rendered at least one character.
    if (parenthese && (buffer.charAt(oldLength) != '{' || buffer.charAt(buffer.length() - 1) != '}' || buffer.indexOf("{", oldLength + 1) >= 0)) {
      buffer.insert(oldLength, '[');
      buffer.append(']');
    }
    if (math) buffer.append("</math>");
  }

  private static MathNode adjustOperatorForType(MathNode node, char mode, MathNode default_operator)
  {
    // Only modes 'U' and 'V' switch a node marked labelTakeAs1D from the 1D to the 2D label;
    // prefix, infix and postfix map to their 2D counterparts.
    if ((mode == 'U' || mode == 'V') && MathNode.getAttributeNode(node, LabelKeys.labelTakeAs1D) != null) {
      if (default_operator == LabelKeys.labelPrefix1D)
        return LabelKeys.labelPrefix2D;
      if (default_operator == LabelKeys.labelInfix1D)
        return LabelKeys.labelInfix2D;
      if (default_operator == LabelKeys.labelPostfix1D)
        return LabelKeys.labelPostfix2D;
    }
    return default_operator;
  }

  public static boolean isNamedGroup(MathNode mx)
  {
    return isMatchingType(mx) && MathNode.getAttributeNode(mx, LabelKeys.labelOwner) != null;
  }

  public static boolean isMatchingType(MathNode mx)
  {
    return getLeftSpacing(mx) == getLeftSpacing(LabelKeys.labelSine) || MathNode.getAttributeNode(mx, LabelKeys.labelFunction) != null;
  }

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
    // In an enveloped term, only the prefix pass writes anything. It uses the first non-empty
    // delimiter among prefix, infix and postfix.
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
    // With no delimiter text, the subscript and superscript are not written either.
    if (oper.isEmpty()) {
      return;
    }
    operCamp = MathNode.getAttributeNode(child, LabelKeys.labelGroup);
    // In 'U'/'V', operators with operands get spaces around them when they are longer than one
    // char, start with a letter, or belong to the reasoning group. So "sin" is spaced and "+" is
    // not.
    boolean isUsersOrTableauSynthse = expandFormula == 'V' || expandFormula == 'U';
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
    // No trailing space for a function-like operator whose first operand is a parenthesis, giving
    // "sin(x)" rather than "sin (x)".
    if (addWhiteSpace &&
            (!isMatchingType(child) ||
                    getFirstChild(parent).getLeft() != LabelKeys.labelParenthesis)) {
      buffer.append(' ');
    }
    if (prefix != null) {
      buffer.append(etiquetteFormule).append("_");
      // The subscript is treated as operand argCount and the superscript as argCount+1, so focus
      // text is kept only when the focus index equals that position.
      appendNode(block, true, parent, parent.getLeft(), argCount, prefix, arg, carFocalisee, fa, expandFormula, containsNBOptionalArg, varTextPrefix, buffer);
    }
    if (expression_or_condition != null) {
      // In 'U'/'V', a nullary prime superscript is written as "'" instead of "^".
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
      // In 'U'/'V', answer nodes and labelTableZz1du are written as the placeholder " |X|" instead
      // of their content.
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
    if (expandFormula == 'F') {
      if (op_is_paragraph)
        n = 0;
      else if (op == LabelKeys.labelSection)
        n = 0;
    } else if (expandFormula != 'V') {
      linefeed = "";
    }
    String indent = StringUtils.spaces(n);
    // Mode 'V' writes no opening or closing tags. Only 'F' and 'V' keep the line feed.
    if (expandFormula != 'V') {
      buffer.append(indent);
      buffer.append('<');
      buffer.append(bal);
      if ((expandFormula == 'M' || expandFormula == 'F') && op_is_paragraph) {
        appendStyleAttribute(node, buffer);
      }
      buffer.append(">");
      buffer.append(linefeed);
    }
    if (op_is_paragraph) {
      buffer.append(StringUtils.spaces(n - 1));
    }
    if (carFocalisee != LabelKeys.labelNothing)
      carFocalisee = Cons.cdr(carFocalisee);
    boolean enclosedByDoubleQuotes = (op_is_paragraph && (expandFormula == 'M' || expandFormula == 'F'));
    boolean inDoubleQuotes = false;

    String code_bar = StyleCodes.normalizeCode(node.getText());
    String code_previous_word = "";
    boolean inBrackets = false;
    MathNode parent = node.getParent();
    MathNode term = Cons.car(parent);
    MathNode cdr = Cons.cdr(parent);
    for (int i = 0; i < countChildren(node); i++) {
      // In 'M'/'F' paragraphs, each run of TextBox children is put in double quotes. Inside a run,
      // words whose style code differs from the paragraph's are wrapped in "[!code!" ... "]", and
      // the bracket is closed when the code changes.
      if (enclosedByDoubleQuotes && !inDoubleQuotes && (term instanceof TextBox)) {
        buffer.append("\"");
        inDoubleQuotes = true;
        code_previous_word = code_bar;
        inBrackets = false;
      }
      if (term instanceof TextBox) {
        MathNode tbu = term.getParent();
        while (tbu != null) {
          MathNode car = Cons.car(tbu);
          String code_word = StyleCodes.normalizeCode(car.getText());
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
          tbu = Cons.cdr(tbu);
        }
      } else {
        renderChild(term, node, carFocalisee, fa, expandFormula, containsNBOptionalArg, buffer);
      }
      term = Cons.car(cdr);
      cdr = Cons.cdr(cdr);
      if (enclosedByDoubleQuotes && inDoubleQuotes && !(term instanceof TextBox)) {
        if (inBrackets) {
          buffer.append("]");
          inBrackets = false;
        }
        buffer.append("\"");
        inDoubleQuotes = false;
      }
      // Children are separated by a space, but not inside a quoted run and not in 'V'.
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
    MathNode hyper1 = getFirstArgIfValid(term); // rendered as subscript
    MathNode hyper2 = getSecondArgIfValid(term); // rendered as superscript
    int sc = -1; // index of the argument holding the focus
    MathNode carFocalisee1 = LabelKeys.labelNothing;
    // A focus path starting with a number names the focused operand; the rest of the path goes to
    // that operand.
    if (carFocalisee != LabelKeys.labelNothing &&
            Cons.car(carFocalisee) instanceof CachedNumber) {
      sc = intValueOf(Cons.car(carFocalisee));
      carFocalisee1 = Cons.cdr(carFocalisee);
    }
    // Outside 'M'/'F', and with no focus text or only the focus mark, an indexed power is written
    // as the indexed base, then '^', then the exponent, both rendered as labelPower operands.
    if (expandFormula != 'M' && expandFormula != 'F' && operator == LabelKeys.labelIndexedPower &&
            (fa.equals("") || fa.equals(StringUtils.FOCUS_MARK))) {
      // render the indexed base, then the exponent
      MathNode base = getNthChild(term, 0);
      MathNode indexed = build(LabelKeys.labelIndexed, null, new Cons(base, hyper1), term.getText());
      appendNode(block, true, term, LabelKeys.labelPower, 0, indexed, sc, LabelKeys.labelNothing, fa, expandFormula,
              containsNBOptionalArg, varTextPrefix, buffer);
      buffer.append("^");
      appendNode(block, true, term, LabelKeys.labelPower, 1, hyper2, sc, LabelKeys.labelNothing, fa, expandFormula,
              containsNBOptionalArg, varTextPrefix, buffer);
      if (carFocalisee != LabelKeys.labelNothing)
        buffer.append(StringUtils.FOCUS_MARK);
      return;
    }
    boolean isUsersOrTableauSynthse = expandFormula == 'V' || expandFormula == 'U';

    boolean preparePostfix = getAttributeNode(operator, LabelKeys.labelNoBrace) == null;
    boolean openEnv = MathNode.getAttributeNode(operator, LabelKeys.labelBlock) != null ||
            ((expandFormula == 'F' || isUsersOrTableauSynthse) && preparePostfix) ||
            (operator == LabelKeys.labelMText && (expandFormula == 'F' || expandFormula == 'M'));
    // Optional-argument delimiters are used only when no environment is opened.
    boolean containsOptionalArg = !openEnv &&
            (preparePostfix ||
                    hyper1 != null || hyper2 != null);

    boolean bracketArg0 = hasArgument(operator, 0);
    boolean bracketArg1 = hasArgument(operator, 1);

    // A term styled differently from its container is wrapped in "[!code!" ... "]". The closing
    // ']' is appended last, mirroring this opening order.
    boolean containsInnormalCode = !isUsersOrTableauSynthse && containsNBOptionalArg && !(term instanceof MathUtils) && !StyleCodes.sameFormatting(containing_term, term);
    boolean use_mathE_info = (expandFormula == 'F' || expandFormula == 'M') && term.getRight() != null &&
            MathNode.getAttributeNode(term.getLeft(), LabelKeys.labelExpMathInfo) != null;
    // Operands are separated by a space, except in 'M', which uses the shared separator char.
    int sep = 32;
    if (expandFormula == 'M')
      sep = separator;

    // 123 and 125 are '{' and '}', and 32 is a space. When deb or fin is 32, no delimiter is
    // written at all.
    int deb = 123;
    int fin = 125;
    if (expandFormula == 'V' || (expandFormula == '0' && operator == LabelKeys.labelMText)) {
      deb = 32;
      fin = 32;
    }

if (use_mathE_info)
  buffer.append(" {expMathEtInfo ");
    if (fa.length() > 0 && carFocalisee instanceof Cons && Cons.car(carFocalisee) == LabelKeys.labelBefore)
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

    int lastArg = countArgs(term) - 1;
    for (int arg = 0; arg <= lastArg; arg++) {
      MathNode child = getNthChild(term, arg);
      MathNode gchild = getChildIfValid(term, arg + 1);
      boolean chilIsStringLeaf = child instanceof Symbol;
      // A separator goes before every operand in an open environment, or before operand 1 when
      // operand 0 is bracketed. It is left out in 'U'/'V' for a function-like operator whose
      // operand is a parenthesis and that has no scripts other than a prime, and always for MText.
      if ((!isUsersOrTableauSynthse || !isMatchingType(operator) || child.getLeft() != LabelKeys.labelParenthesis || (hyper1 != null || (hyper2 != null && hyper2.getLeft() != LabelKeys.labelNullaryPrime))) && (openEnv || (bracketArg0 && (arg == 1))) &&
              operator != LabelKeys.labelMText) {
        buffer.append((char) sep);
      }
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
        MathNode.toText(getNthChild(term, 1), '0', false);
      }
      if (arg == lastArg) continue;
      // No infix operator is written before an operand of a Plus whose next child is a Minus, or
      // between Multiply operands whose recorded operator at position arg+1 is null (implicit
      // multiplication).
      boolean useInfixOperator1D = (operator != LabelKeys.labelPlus || gchild.getLeft() != LabelKeys.labelMinus) && (operator != LabelKeys.labelMultiply || Cons.nth(term.getRight(), arg + 1) != null);
      if (useInfixOperator1D) {
        if (isMultiplySign) {
          operCour = Cons.nth(term.getRight(), arg + 1);
          if (isUsersOrTableauSynthse) {
            // In 'U'/'V', a multiply operator may be replaced by its user-equivalent form.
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
    if (fa.length() > 0 && carFocalisee instanceof Cons && (Cons.car(carFocalisee) == LabelKeys.labelInside || Cons.car(carFocalisee) == LabelKeys.labelBehind)) {
      int longOld = buffer.length();
      // A trailing '?' or '@' placeholder is removed, so the focus text takes its place.
      if (longOld > 0 && (buffer.charAt(longOld - 1) == '?' || buffer.charAt(longOld - 1) == '@'))
        buffer.delete(longOld - 1, longOld);
      buffer.append(fa);
    }
    if (containsInnormalCode) buffer.append(']');
  }

  public static void checksumLetter(StringBuffer buffer)
  {
    // Only the first occurrence of each mark is edited. For the first and third marks the char
    // after the mark's start is removed; for the other two, the char at the mark's start is
    // removed.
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

  public static MathNode rewriteTree(MathNode parseTree, MathNode attrName, boolean replaceParenthesesByBrackets)
  {
    if (parseTree instanceof TextBox)
      return parseTree;
    // A SymbolBox is replaced only when its operator maps, through attrName, to a node that has an
    // arity.
    if (parseTree instanceof SymbolBox) {
      MathNode opNode = MathNode.getAttributeNode(parseTree.getLeft(), attrName);
      return (opNode != null && (getAttributeNode(opNode, LabelKeys.labelArity) != null)) ? build(opNode, parseTree.getNext(), null, parseTree.getText()) : parseTree;
    }

    boolean changed = false;
    MathNode child = Cons.copy(parseTree.getParent());

    MathNode cour = child;
    while (cour != null) {
      MathNode arg_i = Cons.car(cour);
      arg_i = rewriteTree(arg_i, attrName, replaceParenthesesByBrackets);
      // Children are compared by identity, so the node is rebuilt only if some child object was
      // replaced.
      if (arg_i != Cons.car(cour)) {
        Cons.setCar(cour, arg_i);
        changed = true;
      }
      cour = Cons.cdr(cour);
    }

    if (changed) parseTree = replaceChildren(parseTree, child);

    // Layout blocks get their children rewritten, but their own operator is never mapped.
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
    int argCount = countArgs(parseTree);
    int arg = 0;
    while (cour != null) {
      MathNode maT_i = Cons.car(cour);

      // A cursor holding a parenthesis is turned inside out, giving parenthesis(cursor(inner)).
      if (replaceParenthesesByBrackets &&
              maT_i.getLeft() == LabelKeys.labelCursor) {
        // move the parenthesis from inside the cursor to around it
        MathNode content = getFirstChild(maT_i);
        if (content.getLeft() == LabelKeys.labelParenthesis) {
          MathNode oper = getFirstChild(content);
          content = build(
                  LabelKeys.labelCursor, maT_i.getRight(), new Cons(oper), maT_i.getText());
          maT_i = build(
                  LabelKeys.labelParenthesis, null, new Cons(content), maT_i.getText());
          Cons.setCar(cour, maT_i);
          changed = true;
        }
      }

      // Under labelOperatorEquivUser, each counted operand of a function-like operator is put in a
      // parenthesis node unless it already is one.
      if (mettreEnValeurAbsolue && maT_i.getLeft() != LabelKeys.labelParenthesis &&
              attrName == LabelKeys.labelOperatorEquivUser && arg < argCount) {
        // wrap the argument in a parenthesis node
        maT_i = build(LabelKeys.labelParenthesis, null, new Cons(maT_i), maT_i.getText());
        Cons.setCar(cour, maT_i);
        changed = true;
      }
      cour = Cons.cdr(cour);
      ++arg;
    }
    if (changed)
      return build(op, parseTree.getRight(), child, parseTree.getText());
    return parseTree;
  }

}
