package app.layout;

import app.algebra.factor.NumberOps;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

public abstract class FormulaParser extends Value {
   private MathNode argList;
   private static MathNode currentTarget = null;
   public static String activeChar = " ";
   public static MathNode activeNode = null;
   public static boolean initialized = false;
   protected MathNode currentExpression;
   protected int depth;
   protected int arity;
   private MathNode head;

   private static Value[] cacheAddress;

   private static int cacheSize = 3977;

   public static void writeTerm(MathNode term, MathNode parent, MathNode style, String mark, char mode,
                                boolean flag, boolean flag2, boolean flag3, StringBuffer buffer) {
      // The escape mark is added once, to non-empty marks only; an empty mark stays empty.
      if (mark.length() > 0 && mark.indexOf(StringUtils.ESCAPE_MARK) < 0) {
         mark = new StringBuilder(String.valueOf(mark)).append(StringUtils.ESCAPE_MARK).toString();
      }

      writeExpression(term, parent, style, mark, mode, flag, flag2, buffer);
   }

   @Override
   public void write(char mode, boolean flag, StringBuffer buffer) {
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

   public static String getDelimString(MathNode term, MathNode gp) {
      // A parser node is replaced by its operator, since delimiters are attributes of the
      // operator.
      if (term instanceof FormulaParser) {
         term = term.getChild();
      }

      String val;
      // Parenthesis, opening and closing labels get fixed "(" and ")" without an attribute lookup.
      // A missing attribute yields "".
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
            val = formatNode(attrVal, '0', false);
         }
      }

      return val;
   }

   public static MathNode resolveRoot(MathNode term) {
      MathNode result = MathNode.getAttributeNode(term, (Object)LabelKeys.labelVar);
      if (result != null) {
         // labelNothing marks "searched, none found", so a null attribute means the search has not
         // run yet.
         if (result == LabelKeys.labelNothing) {
            result = null;
         }

         return result;
      } else {
         result = collectVariables(term, null, term.getPriority());
         if (result == null) {
            // The empty result is stored too, so terms without variables are not walked again.
            MathNode.setAttribute(term, LabelKeys.labelNothing, LabelKeys.labelVar);
         } else {
            MathNode.setAttribute(term, result, LabelKeys.labelVar);
         }

         return result;
      }
   }

   public static StringBuffer getLastComputeString(MathNode term) {
      MathNode tp = resolveRoot(term);

      StringBuffer res;
      for(res = new StringBuffer(); tp != null; tp = Cons.cdr(tp)) {
         res.append(MathNode.toParenString(getFirstChild(Cons.car(tp))));
      }

      return res;
   }

   private static MathNode collectVariables(MathNode term, MathNode result, final int initCode) {
      MathNode maths = null;
      MathNode np = term.getChild();

      // Wrappers and nat or dec literals add nothing to the list.
      if (!isWrapper(term) && np != LabelKeys.labelNat
              && np != LabelKeys.labelDec) {
         if (np == LabelKeys.labelVar && !isVariableTerm(term)) {
            return result;
         } else if (np != LabelKeys.labelVar && np != LabelKeys.labelVarUnification) {
            if (term instanceof SymbolBox) {
               return result;
            } else {
               for(maths = term.getParent(); maths != null; maths = Cons.cdr(maths)) {
                  result = collectVariables(Cons.car(maths), result, initCode);
               }

               return result;
            }
         } else {
            // Each variable term is added once; the later copy is skipped, and first-seen order is
            // kept.
            return Cons.findCell(term, result) != null ? result : Cons.append2(result, StyleCodes.applyScalePercent(term, initCode));
         }
      } else {
         return result;
      }
   }

   public static boolean isFunctionLike(MathNode term) {
      MathNode np = term.getChild();
      if (np != LabelKeys.labelTrue && np != LabelKeys.labelFalse && np != LabelKeys.labelDigit
              && np != LabelKeys.labelVar && np != LabelKeys.labelNat
              && np != LabelKeys.labelParenthesis) {
         // Other operators count as function-like only when they carry a labelBlock attribute.
         MathNode np2 = getAttributeNode(np, (Object)LabelKeys.labelBlock);
         return np2 != null;
      } else {
         return true;
      }
   }

   public static void init() {
      // A second call reports a fatal error through Dialogs; the cache is then cleared again.
      if (initialized) {
         Dialogs.showFatal("Express.init() CALLED TWICE");
      }

      initialized = true;
      cacheAddress = ensureCache();

      for(int i = 0; i < cacheSize; ++i) {
         cacheAddress[i] = null;
      }

      currentTarget = new Cons(LabelKeys.labelOpening, LabelKeys.labelClosing);
   }

   public static void useIntegerMode() {
      setMode('i');
   }

   public static void useDefaultMode() {
      setMode(' ');
   }

   /**
    * The array is allocated only when absent, so init reuses an existing one and nulls every
    * entry.
    */
   private static Value[] ensureCache() {
      if (cacheAddress == null) {
         synchronized(Value[].class) {
            cacheAddress = new Value[cacheSize];
         }
      }

      return cacheAddress;
   }

   public static MathNode differentiate2(MathNode term) {
      return differentiateVar(term, term.getText());
   }

   public static MathNode differentiateVar(MathNode term, String target) {
      // A term styled "T" replaces the inherited target with its own text, and its children
      // receive that new target.
      if (StyleAttrs.getStyleAttr(term, "styleT").equals("T")) {
         target = term.getText();
      }

      MathNode np = term.getChild();
      if (!(term instanceof SymbolBox) && np != LabelKeys.labelLetter && np != LabelKeys.labelWord
              && np != LabelKeys.labelBlank) {
         MathNode maths = term.getParent();

         MathNode nodes;
         for(nodes = null; maths != null; maths = Cons.cdr(maths)) {
            Cons.car(maths);
            nodes = Cons.cons(differentiateVar(Cons.car(maths), target), nodes);
         }

         // Children are consed in reverse and then reversed back, which keeps their order. The
         // result must be a FormulaParser for the initialize call that follows.
         term = replaceChildren(term, Cons.reverse(nodes));
      }

      ((FormulaParser) term).initialize(target);
      return term;
   }

   public static MathNode simplify(MathNode arg) {
      if (arg instanceof TextBox) {
         return arg;
      } else if (arg instanceof MathUtils && !isPowerOrMarked(arg) && !isAdditiveOperator(arg)
              && arg.getChild() != LabelKeys.labelMatrixLi && arg.getChild() != LabelKeys.labelHide) {
         MathNode maths = arg.getChild();
         MathNode target = SymbolBox.symbolI();
         if (maths == LabelKeys.labelVar) {
            // An equal i yields the shared symbolI node itself, not the matching term.
            if (MathNode.areEqual(arg, target)) {
               return target;
            } else {
               return arg;
            }
         } else if (!(arg instanceof SymbolBox) && maths != LabelKeys.labelNat) {
            if (ExprOps.findFirst(arg, target, true) == LabelKeys.labelNothing) {
               return arg;
            } else {
               // A term containing i is rebuilt by formatting it with 'F' and parsing the text
               // again.
               String ttc = MathNode.formatNode(arg, 'F', true);
               return MathNode.parseMathString(ttc);
            }
         } else {
            return arg;
         }
      } else {
         MathNode maths = arg.getParent();

         MathNode nodes;
         for(nodes = null; maths != null; maths = Cons.cdr(maths)) {
            Cons.car(maths);
            nodes = Cons.cons(simplify(Cons.car(maths)), nodes);
         }

         return replaceChildren(arg, Cons.reverse(nodes));
      }
   }

   public static MathNode getExponent(final MathNode term) {
      MathNode attr = MathNode.getAttributeNode(term.getChild(), (Object)LabelKeys.labelResultType);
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
         int li = 0;
         int result = 0;
         // A unary plus around a literal raises the class from 0 to 1.
         if (term.getChild() == LabelKeys.labelUnaryPlus) {
            li = 1;
            term = getFirstChild(term);
         }

         MathNode np = term.getChild();
         if (np == LabelKeys.labelDigit) {
            return li;
         } else if (np != LabelKeys.labelNat) {
            return 2;
         } else {
            result = li;
            // A nat whose first part is "0" and that has further parts is class 1; for example,
            // parts "0","5" give 1.
            if (countChildren(term) > 1 && MathNode.toTrimmedString(getFirstChild(term)).equals("0")) {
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

   public static int signedDegree(final MathNode a) {
      int degN = isPolynomial(a);
      if (degN <= 1) {
         return degN;
      } else if (a.getChild() != LabelKeys.labelMinus) {
         return 2;
      } else {
         return isPolynomial(getFirstChild(a));
      }
   }

   public static boolean linHF(MathNode a) {
      return decimalDegree(a) <= 1;
   }

   public static int decimalDegree(MathNode a) {
      int degD = signedDegree(a);
      if (degD <= 1) {
         return degD;
      } else {
         MathNode np = a.getChild();
         int li = 0;
         if (np == LabelKeys.labelUnaryPlus) {
            li = 1;
            a = getFirstChild(a);
         } else if (np == LabelKeys.labelMinus) {
            a = getFirstChild(a);
         }

         if (a.getChild() != LabelKeys.labelDec) {
            return 2;
         } else {
            MathNode nd = getSecondChild(a);
            degD = signedDegree(getFirstChild(a));
            int degDec = Math.max(degD, signedDegree(nd));
            // A unary-plus wrapper, or any degree of 2, decides the result directly. Otherwise the
            // fractional digits decide it.
            if (degDec != 2 && degD != 1) {
               if (li == 1) {
                  return li;
               } else {
                  nd = nd.getParent();

                  // Every fractional digit "0" gives 1 (3.00 → 1), any other digit gives 0 (3.25 →
                  // 0), and an empty digit list gives 1.
                  do {
                     if (nd == null) {
                        return 1;
                     }

                     if (!MathNode.toTrimmedString(Cons.car(nd)).equals("0")) {
                        return 0;
                     }

                     nd = Cons.cdr(nd);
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

   public static int fractionDegree(MathNode a, boolean allowIsomorphismWithUnits) {
      int degHD = decimalDegree(a);
      if (degHD <= 1) {
         return degHD;
      } else {
         int li = 0;
         MathNode np = a.getChild();
         if (np == LabelKeys.labelUnaryPlus) {
            li = 1;
            a = getFirstChild(a);
         } else if (np == LabelKeys.labelMinus) {
            a = getFirstChild(a);
         }

         if (a.getChild() != LabelKeys.labelDivide) {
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
               // A fraction whose parts share a factor above 1 is not fully reduced, so it gets
               // degree 1 rather than 0.
               int commonFactor = NumberOps.commonFactor(MathUtils.numericValue(nd), MathUtils.numericValue(nd2));
               if (commonFactor > 1) {
                  return 1;
               } else {
                  np = nd.getChild();
                  // Numerator sign rules: a unary plus always gives 1, while a minus gives 1 only
                  // when allowIsomorphismWithUnits is false. A signed denominator also gives 1.
                  // Thus 2/3 → 0 and +2/3 → 1.
                  if (np != LabelKeys.labelUnaryPlus && (np != LabelKeys.labelMinus || allowIsomorphismWithUnits)) {
                     MathNode del = nd2.getChild();
                     return del != LabelKeys.labelUnaryPlus && del != LabelKeys.labelMinus ? 0 : 1;
                  } else {
                     return 1;
                  }
               }
            }
         }
      }
   }

   public static boolean isVariableTerm(MathNode maths) {
      if (!(maths instanceof MathUtils)) {
         return false;
      } else if (isWrapper(maths)) {
         return false;
      } else if (maths.getChild() != LabelKeys.labelVar) {
         return false;
      } else {
         String var = Symbol.textOf(getFirstChild(maths));
         // "e" and the active character are constants, not variables.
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

   public static void setMode(final char mode) {
      activeChar = new StringBuilder().append(mode).toString();
      // A space means no active character. Any other character also becomes a symbol that
      // isVariableTerm treats as a non-variable, as 'i' does in integer mode.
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

   public static boolean isEstimatedConstant(MathNode term, MathNode var) {
      // Complex and approximate numbers count as constant at once and are never cached. A non-math
      // term is only logged and still checked.
      if (!(term instanceof ComplexNumber) && !ComplexNumber.isApprox(term)) {
         if (!(term instanceof MathUtils)) {
            Log.logError("estConstant, n'est pas des maths " + term);
         }

         boolean result = checkTerm(term, var, false, true, true, false, null);
         // The cache is written only for the target-free question, because the answer against a
         // given var would differ.
         if (var == null) {
            MathNode.setAttribute(term,
                    StringUtils.getFlagValueOrDefault(result), LabelKeys.labelConstant);
         }

         return result;
      } else {
         return true;
      }
   }

   public static boolean isStrictlyPositive(MathNode term) {
      MathNode ifPos = MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlgConst);
      // Absent means not yet computed; computeSignFlags then stores all three sign attributes at
      // once.
      if (ifPos != null) {
         return ifPos == LabelKeys.labelTrue;
      } else {
         computeSignFlags(term);
         return MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlgConst) == LabelKeys.labelTrue;
      }
   }

   public static boolean isStrictlyNegative(MathNode term) {
      MathNode ifReverse = MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlg);
      if (ifReverse != null) {
         return ifReverse == LabelKeys.labelTrue;
      } else {
         computeSignFlags(term);
         return MathNode.getAttributeNode(term, (Object)LabelKeys.labelLimitAlg) == LabelKeys.labelTrue;
      }
   }

   public static void computeSignFlags(MathNode term) {
      boolean[] flags = new boolean[3];
      boolean positive = checkTerm(term, null, true, false, false, false, flags);
      // parts[0] means a limit operator was met, parts[1] an infinity or signed-zero exponent, and
      // parts[2] a variable. labelLimit needs either of the first two. labelLimitAlg needs
      // infinity without a limit. labelLimitAlgConst further needs no variable.
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && (flags[0] || flags[1])), LabelKeys.labelLimit);
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && !flags[0] && flags[1]),
              LabelKeys.labelLimitAlg);
      MathNode.setAttribute(term,
              StringUtils.getFlagValueOrDefault(positive && !flags[0] && flags[1] && !flags[2]),
              LabelKeys.labelLimitAlgConst);
   }

   public static boolean nonZero(MathNode term) {
      // The result is cached on the term under labelNumeric, so later calls skip the walk.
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

   public static boolean isPureNumber(MathNode term) {
      // A term carrying labelWithLimit is rejected before the cache is read, and nothing is stored
      // for it.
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

   public static boolean checkTerm(MathNode term, MathNode target, boolean reverse,
                                   boolean matchVariables, boolean skipArgsCheck, boolean skipBody,
                                   boolean[] parts) {
      MathNode np = term.getChild();
      if (np != LabelKeys.labelDigit && np != LabelKeys.labelNat && np != LabelKeys.labelDec) {
         // In reverse mode every variable passes, and only the flags in parts record what was met.
         // Callers must therefore pass an array of at least three entries whenever reverse is
         // true.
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
               // Outside skipBody a real variable fails, so nonZero and isPureNumber report false
               // for any term containing one.
               return !isco;
            }
         } else if (np == LabelKeys.labelPi) {
            return true;
         } else if (term instanceof SymbolBox) {
            if (reverse && np == LabelKeys.labelInfinity) {
               parts[1] = true;
               return true;
            } else {
               // Symbols other than pi and infinity count only when matchVariables is set.
               return matchVariables;
            }
         } else {
            if (reverse && np == LabelKeys.labelLimit) {
               parts[0] = true;
            }

            MathNode haveLimit = MathNode.getAttributeNode(np, (Object)LabelKeys.labelResultType);
            // A compound node passes only if its operator's result type is Same or Numeric (or
            // skipArgsCheck is set) and every child passes. The first failing child ends the walk.
            if (skipArgsCheck || haveLimit == LabelKeys.labelSame || haveLimit == LabelKeys.labelNumeric) {
               MathNode maths = term.getParent();

               int i;
               for(i = 0; maths != null; ++i) {
                  MathNode uu = Cons.car(maths);
                  // A nullary plus or minus in the exponent slot of a power is not checked. It
                  // only sets parts[1], just as an infinity symbol does.
                  if (reverse && np == LabelKeys.labelPower && i == 1 && (uu.getChild() == LabelKeys.labelNullaryPlus || uu.getChild() == LabelKeys.labelNullaryMinus)) {
                     parts[1] = true;
                  } else if (!checkTerm(uu, target, reverse, matchVariables, skipArgsCheck, skipBody, parts)) {
                     return false;
                  }

                  maths = Cons.cdr(maths);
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

   @Override
   public boolean matches(MathNode maths) {
      if (maths instanceof FormulaParser && !(maths instanceof LayoutBlock)) {
         // Layout blocks never match, even against an identical structure.
         return equalsStructurally(this, maths, false, false);
      } else {
         return false;
      }
   }

   public static MathNode unwrapRoot(MathNode term) {
      if (term instanceof MathUtils) {
         term = term.getChild();
      }

      // The semantics attribute, when set, stands in for the operator.
      MathNode np = MathNode.getAttributeNode(term, (Object)LabelKeys.labelSemantics);
      return np == null ? term : np;
   }

   public static boolean isEquivalent(MathNode term1, MathNode term2) {
      return equalsStructurally(term1, term2, false, false);
   }

   public static boolean equalsStructurally(MathNode term1, MathNode term2,
                                            boolean foldWithParens, boolean foldWithMains) {
      if (term1 == term2) {
         return true;
      } else if (term1 != null && term2 != null) {
         boolean e1 = term1 instanceof ComplexNumber;
         boolean e2 = term2 instanceof ComplexNumber;
         if (!e1 && !e2) {
            MathNode np = term1.getChild();
            MathNode gp = MathNode.getAttributeNode(np, (Object)LabelKeys.labelGroup);
            MathNode np2 = term2.getChild();
            MathNode gp2 = MathNode.getAttributeNode(np2, (Object)LabelKeys.labelGroup);
            // Operators in the labelColor group, and unary plus when foldWithMains is set, are
            // looked through on either side before comparing.
            if (gp != LabelKeys.labelColor && (!foldWithMains || np != LabelKeys.labelUnaryPlus)) {
               if (gp2 != LabelKeys.labelColor && (!foldWithMains || np2 != LabelKeys.labelUnaryPlus)) {
                  if (np != np2) {
                     return false;
                  } else if (np == LabelKeys.labelImage) {
                     return ImageElement.sameImage(getFirstChild(term1), getFirstChild(term2));
                  } else if (!(term1 instanceof SymbolBox) && !(term1 instanceof DigitBox)) {
                     int arity = countChildren(term1);
                     if (arity != countChildren(term2)) {
                        return false;
                     } else if (!sameExponents(np, arity, term1.getRight(), term2.getRight(), foldWithParens)) {
                        return false;
                     } else {
                        MathNode maths1 = term1.getParent();

                        // maths2 stays in step with maths1 because both arities were checked equal
                        // above.
                        for (MathNode maths2 = term2.getParent(); maths1 != null;) {
                           if (!equalsStructurally(Cons.car(maths1), Cons.car(maths2), foldWithParens,
                                    foldWithMains)) {
                              return false;
                           }

                           maths1 = Cons.cdr(maths1);
                           maths2 = Cons.cdr(maths2);
                        }

                        return true;
                     }
                  } else {
                     // Leaf symbols and digits match only when their first children are the
                     // identical object.
                     return getFirstChild(term1) == getFirstChild(term2) ? true : false;
                  }
               } else {
                  return equalsStructurally(term1, getFirstChild(term2), foldWithParens, foldWithMains);
               }
            } else {
               return equalsStructurally(getFirstChild(term1), term2, foldWithParens, foldWithMains);
            }
         } else {
            // A complex number never equals a non-complex term.
            return e1 && e2 ? MathNode.areEqual(term1, term2) : false;
         }
      } else {
         return false;
      }
   }

   private static boolean sameExponents(MathNode np, int arity,
                                        MathNode mg1,
                                        MathNode mg2, boolean weak) {
      boolean result;
      if (np != LabelKeys.labelMultiply) {
         result = MathNode.areEqual(mg1, mg2);
      } else {
         for(result = true; arity > 0 && (mg1 != null || mg2 != null); --arity) {
            MathNode coef1 = Cons.car(mg1);
            MathNode coef2 = Cons.car(mg2);
            // When weak is set, a mismatched slot is still tolerated if each coefficient is null
            // or labelCross. Without weak, the two coefficients must be the identical node.
            if (coef1 != coef2
                    && (!weak
                    || coef1 != null && coef1 != LabelKeys.labelCross
                    || coef2 != null && coef2 != LabelKeys.labelCross)) {
               result = false;
               break;
            }

            mg1 = Cons.cdr(mg1);
            mg2 = Cons.cdr(mg2);
         }
      }

      return result;
   }

   public static MathNode cloneNode(final MathNode baseExpr) {
      return buildNode(baseExpr.getChild(), baseExpr.getNext(),
              Cons.copy(baseExpr.getParent()), baseExpr.getText());
   }

   public static MathNode finishBuildWithFlag(MathNode tt, MathNode result,
                                              boolean flag) {
      MathNode maths = finishBuild(tt.getChild(), tt.getNext(), result,
              tt.getText(), flag);
      if (maths instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt, maths);
      }

      return maths;
   }

   public static MathNode substituteIfAllowed(MathNode src, MathNode target, MathNode replacement) {
      if (src instanceof MathUtils && !isLocked(src)) {
         return substitute(src, target, replacement);
      }

      return src;
   }

   public static MathNode substitute(MathNode src, MathNode target, MathNode replacement) {
      MathNode maths = src.getChild();
      // Operators are matched by identity. A replaced operator keeps its children unvisited.
      if (maths == target) {
         return buildNode(replacement, src.getNext(), src.getParent(),
                 src.getText());
      } else if (src instanceof SymbolBox || maths == LabelKeys.labelNat) {
         return src;
      } else {
         maths = src.getParent();

         MathNode result;
         for(result = null; maths != null; maths = Cons.cdr(maths)) {
            result = Cons.append2(result, substitute(Cons.car(maths),
                    target, replacement));
         }

         return replaceChildren(src, result);
      }
   }

   public static MathNode replaceChildren(final MathNode tt, final MathNode result) {
      MathNode li = MathNode.getAttributeNode(tt, (Object)LabelKeys.labelJustCreated);
      MathNode maths = buildWith(tt.getChild(), tt.getNext(), result,
              tt.getText());
      // The just-created marker survives the rebuild as labelTrue.
      if (li != null) {
         MathNode.setAttribute(maths, LabelKeys.labelTrue, LabelKeys.labelJustCreated);
      }

      if (maths instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt, maths);
      }

      return maths;
   }

   public static MathNode replaceNext(MathNode maths, MathNode result) {
      MathNode li = MathNode.getAttributeNode(maths, (Object)LabelKeys.labelJustCreated);
      MathNode maths2 = buildNode(maths.getChild(), result, maths.getParent(),
              maths.getText());
      if (li != null) {
         MathNode.setAttribute(maths2, LabelKeys.labelTrue, LabelKeys.labelJustCreated);
      }

      if (maths2 instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(maths, maths2);
      }

      return maths2;
   }

   public static MathNode getDenominator(final MathNode maths) {
      return Cons.nth(maths.getNext(), 2);
   }

   public static MathNode replaceChildrenLimit(MathNode tt, MathNode result) {
      MathNode maths = Cons.copy(tt.getNext());
      if (maths == null) {
         maths = new Cons(LabelKeys.labelInfo);
      }

      MathNode uu = Cons.setAt(maths, 2, result);
      return buildNode(tt.getChild(), uu, tt.getParent(), tt.getText());
   }

   public static MathNode getTermAt3(final MathNode maths, final int ii) {
      return Cons.nth(Cons.nth(maths.getNext(), 3), ii);
   }

   public static MathNode getTermAt4(final MathNode maths, final int ii) {
      return Cons.nth(Cons.nth(maths.getNext(), 4), ii);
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
         MathNode li = Cons.copy(np.getNext());
         if (li == null) {
            li = new Cons(LabelKeys.labelInfo);
         }

         MathNode uu = Cons.nth(li, indexOp);
         uu = Cons.copy(uu);
         uu = Cons.setAt(uu, nArgs, CachedNumber.intern(nArgs));
         li = Cons.setAt(li, indexOp, uu);
         return buildNode(np.getChild(), li, np.getParent(),
                 np.getText());
      }
   }

   public static void propagateConstant(MathNode targetExpr, MathNode ww) {
      // labelNothing at either stage means there is nothing to propagate.
      if (ww != LabelKeys.labelNothing) {
         ww = ExprOps.positionAfter(targetExpr, ww);
         if (ww != LabelKeys.labelNothing) {
            ww = ExprOps.simplify(ww, targetExpr);
            clearSubtree(ww);
         }
      }

   }

   private static void clearSubtree(MathNode pp) {
      MathNode maths = pp.getNext();
      if (maths != null) {
         // Cuts the next list in place after its second cell, so a list of four entries keeps its
         // first two. The cut is visible through every reference to this node.
         Cons.setCdr(Cons.cdr(maths), null);
      }

      // SymbolBox and DigitBox are leaves here, so the recursion stops at them.
      if (!(pp instanceof SymbolBox) && !(pp instanceof DigitBox)) {
         for(maths = pp.getParent(); maths != null; maths = Cons.cdr(maths)) {
            MathNode pp1 = Cons.car(maths);
            clearSubtree(pp1);
         }

      }
   }

   public static MathNode expandPowers(MathNode tt1) {
      MathNode al = ((FormulaParser) tt1).argList;
      int nArg = getOperandCount(tt1);
      // argList is cut to its first two entries. A node without operands is returned unchanged, or
      // with only its next list replaced when the cut took place.
      if (Cons.length(al) > 2) {
         al = Cons.takeFirst(al, 2);
         if (nArg == 0) {
            return replaceNext(tt1, al);
         }
      } else if (nArg == 0) {
         return tt1;
      }

      MathNode maths2 = tt1.getParent();
      MathNode maths22 = null;

      for(; maths2 != null; maths2 = Cons.cdr(maths2)) {
         MathNode tt = Cons.car(maths2);
         maths22 = Cons.append2(maths22, expandPowers(tt));
      }

      MathNode result = build(tt1.getChild(), al, maths22, tt1.getText());
      if (result instanceof LayoutBlock) {
         LayoutBlock.searchSubtree(tt1, result);
      }

      return result;
   }

   private static MathNode setPowerAt(MathNode maths, int val, int indexOp) {
      MathNode li = Cons.copy(maths.getNext());
      if (li == null) {
         return maths;
      } else {
         MathNode uu;
         if (val == 1000) {
            uu = null;
         } else {
            uu = Cons.nth(li, indexOp);
            uu = Cons.copy(uu);
            uu = Cons.setAt(uu, val, (MathNode)null);
         }

         li = Cons.setAt(li, indexOp, uu);
         MathNode maths2 = buildNode(maths.getChild(), li, maths.getParent(),
                 maths.getText());
         if (maths2 instanceof LayoutBlock) {
            LayoutBlock.searchSubtree(maths, maths2);
         }

         return maths2;
      }
   }
}
