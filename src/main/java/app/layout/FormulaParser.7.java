package app.layout;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.text.Log;


public abstract class FormulaParser extends Value {
  protected String label;
  protected Expr currentExpression, rightBound, middleBound;
  protected int depth, arity;


  public static long counter= 0;
  private static boolean textMode= false;



  public static Expr buildOperator (Expr old, String string) {
    Expr OK= (Expr) getAttributeNode (old, labelJustCreated);
    Expr U= buildNode (old.getLeft (), old.getNext (), old.getParent (), string);
    // The just-created mark is carried over from the old node to the rebuilt one.
    if (OK!=null) setAttribute (U, labelTrue, labelJustCreated);
    if (U instanceof Compound) Compound.searchSubtree (old, U);
    return U;
  }


  public static boolean isStrictLinear (Expr expr) {
    if (getAttributeNode (expr, labelImage)!=null) return false;
    if (getAttributeNode (expr, labelWithTable)!=null) return false;
    if (getAttributeNode (expr, labelMathMlImage)!=null) return false;
    // Here one level of operators is allowed, while isConstantLinear allows none.
    if (depthOfOperators (expr)>1) return false;
    return (isAsciiTree (expr));
  }

  public static boolean isConstantLinear (Expr expr) {
    if (getAttributeNode (expr, labelImage)!=null) return false;
    if (getAttributeNode (expr, labelWithTable)!=null) return false;
    if (getAttributeNode (expr, labelMathMlImage)!=null) return false;
    if (depthOfOperators (expr)>0) return false;
    return (isAsciiTree (expr));
  }
  
  public static boolean isRelationOperand (Expr expr) {
    Expr left= expr.getLeft ();
    Expr sort= getAttributeNode (left, labelSortOf);
    if ((expr instanceof LayoutLeaf) && sort!=labelArray && sort!=labelTable && left!=labelMatrixLi && left!=labelImage)
      return true;
    return false;
  }

  public static boolean isPlainNumeric (Expr expr) {
    if (expr instanceof Constructs) return true;
    return isAsciiNumber (expr);
  }
  
  public static boolean isAsciiNumber (Expr expr) {
    Expr left= expr.getLeft ();
    if (left==labelNat || left==labelDec) return true;
   if (left!=labelMText && left!=labelVar) return false;
    String value= toText (expr, '0', false);
    for (int i= 0; i<value.length (); i++) {
      // Any character above 127 rejects the number. Nat and dec pass without their text being
      // read.
      if (value.charAt (i)>127) return false;
    }
    return true;
  }


  public static boolean isNumericOperand (Expr expr) {
    if (expr.getLeft ()==labelIndex) expr= getFirstChild (expr);
    return (isVariableTerm (expr));
  }


  public static boolean isAsciiTree (Expr expr) {
    Expr left= expr.getLeft ();
    if (isAsciiNumber (expr)) return true;
    if (left==labelVar) return true;
    // A node counts as an ASCII tree only when both argument lookups return null, its operator has
    // a linear HTML form and every child qualifies recursively.
    if (getFirstArgIfValid (expr)==null && getSecondArgIfValid (expr)==null) {
      if (getAttributeNode (left, labelLinearHtml)==null) return false;
      for (Expr brother= expr.getParent (); brother!=null; brother= cdr (brother)) {
	if (!isAsciiTree (car (brother))) return false;
      }
      return true;
    } else return false;
  }

  public static boolean isMarkedEquation (Expr expr) {
    if (getAttributeNode (expr, labelOperatorEquivSystem)!=null) return true;
    else return false;
  }


  public static boolean isMarkedInequation (Expr expr) {
    if (getAttributeNode (expr, labelWithTrueAnswer)!=null) return true;
    else return false;
  }


  public static boolean checkAndReport (String motif, Expr expr) {
    String report= validationError (expr);
    if (!report.equals ("")) System.out.println (motif+" : "+report);
    return report.equals ("");
  }


  /**
   * The result is "" for a valid tree and a French message otherwise. Arguments are checked
   * recursively, and the first error found wins.
   */
  private static String validationError (Expr expr) {
    if (expr.getLeft ()==labelSection) return "";
    if (expr instanceof LayoutLeaf==false) return "L'expression n'est pas mathematique : "+expr;
    else {
      Expr left= expr.getLeft ();
      Expr list= expr.getParent ();
      if (!(left instanceof Symbol)) return "L'operateur "+left+" n'est pas un symbole";
      if (getAttributeNode (left, labelKind)!=labelOperator && getAttributeNode (left, labelUnknown)==null) return "Operateur non enregistre "+left;
      if (getAttributeNode (left, labelTemporary)!=null) return "Operateur temporaire "+left;
      if (list!=null && !(list instanceof Cell)) return "Les arguments de "+left+" ne forment pas une liste";
      int arity= getOperandCount (left);
      if (arity>0 && list==null) return "Operateur d'arite >0 sans arguments "+left;
      // mtext passes once the list checks above hold, and its arguments are not inspected.
      if (left==labelMText) return "";
      else if (arity==0 && (left==labelVar || left==labelDigit || left==labelImage)) {
	if (list==null) return "Operateur "+left+" sans argument";
	if (cdr (list)!=null) return "L'operateur "+left+" a plusieurs arguments";
	if (!(car (list) instanceof Symbol)&& left!=labelImage) return "L'agument de "+left+" n'est pas un symbole";
	return "";
      } else if (arity==0) {
	if (list!=null) return "Operateur 0aire "+left+" avec arguments "+list;
	return "";
      } else {
	int args= length (list);
        // Arity 1 accepts one to three arguments and arity 2 accepts two to four. Arity 101 needs
        // at least one, arity 102 at least two, and any other arity gets no count check here.
        if ((arity==1 && (args<1 || args>3)) ||
            (arity==2 && (args<2 || args>4)) ||
            arity==101 && args==0 ||
            arity==102 && args<2) 
            return "Operateur "+left+" a un mauvais nombre d'arguments : "+args;
	int i= 0;
	while (list!=null) {
	  Expr A= car (list);
          // A null or neutral argument is allowed only after the first position, and only under
          // arity 1 or 2. For every other arity it is rejected at any position.
          if (isNullOrNeutral (A) && ((arity!=1 && arity!=2) || i<=0))
            return "Non argument dans "+left;
	  // The arguments of dec must each be a nat or a wrapper.
	  if (left==labelDec && A.getLeft ()!=labelNat && !isWrapper (A)) return "Argument de dec ni nat ni interro";
	  else {
	    String O= validationError (A);
	    if (!O.equals ("")) return O;
	  }
	  list= cdr (list);
	  i++;
	}
	return "";
      }
    }
  }
  

  public static Expr derivativeZero (Expr expr) {
    return derivativeAt (expr, 2, build (labelSomething, (Expr) null, null, ""));
  }


  public static Expr derivativeAt (Expr expr, int depth, Expr something) {
    // Constructs and a nat with a single child are rebuilt by buildOperator instead of being cut
    // off by depth.
    if (expr instanceof Constructs || expr.getLeft ()==labelNat && countChildren (expr)==1)
      return buildOperator (expr, "");
    else {
      // The depth only drops on non-compound operators, so with a start of 2 everything below two
      // such levels becomes the shared something node.
      if (depth==0) return something;
      if (!isCompoundOperator (expr)) depth--;
      Expr copy= copy (expr.getParent ());
      // The children are rewritten one by one through setCar on the copied list, which replaces
      // each child with its converted form.
      for (Expr list= copy; list!=null; list= cdr (setCar (list, derivativeAt (car (list), depth, something)))) ;
      return replaceChildren (expr, copy);
    }
  }

  public static Expr differentiate (Expr expr) {
    Expr something= fromStyledString ("");
    Expr zero;
    Expr T= null;
    if (getAttributeNode (expr, labelKind)==labelOperator && isCompoundOperator (expr)) {
      T= findSymbolForCode (expr);
      if (T!=null) return derivativeAt (T, 2, something);
    }
    if (expr instanceof LayoutLeaf) {
      zero= fromString ("");
      Expr list= copy (expr.getParent ());
      int count= countChildren (expr);
      int args= countArgs (expr);
      // The first args slots get something and the rest get zero. With count 3 and args 2 the list
      // becomes something, something, zero.
      for (int i= 0; i<count; i++) setAt (list, i, i<args? something: zero);
      return build (expr.getLeft (), expr.getNext (), list, "");
    }
    else if (getAttributeNode (expr, labelKind)==labelOperator) {
      Expr Op= expr;
      Expr left= (Expr) getAttributeNode (Op, labelInstanceOf);
      Expr T1, right;
      Expr next= null;
      Expr list= null;
      // The hundreds digit is dropped, so 102 gives two slots, 101 gives one and a plain 2 gives
      // two. For the 10x arities that is the minimum count validationError accepts.
      int length= getOperandCount (Op)%100;
      if (Op==labelMultiply) {
	T1= labelCross;
	right= Op;
      } else if (left!=null) {
	T1= Op;
	right= left;
      } else {
	T1= null;
	right= Op;
      }
      if (T1!=null) next= new Cell (null, T1);
      // Division gets something nodes instead of the empty styled string.
      if (right==labelDivide) something= build (labelSomething, (Expr) null, null ,"");
      for (int i= 0; i<length; i++) {
	// The same something node fills every slot, so the slots share one object.
	list= cons (something, list);
      }
      return build (right, next, list, "");
    } else {
      something= fromString ("");
      return something;
    }
  }

  public static Expr substituteTerm (Expr expr, Expr main, Expr myPower, Expr mode) {
    Expr left= getAttributeNode (myPower, labelInstanceOf);
    if (left!=null) myPower= left;
    Expr listSon= locate (expr, main, myPower);
    Expr target;
    // In parent mode the last cell of the located list is dropped before simplifying.
    if (mode==labelParent) target= Cell.allButLast (listSon);
    else target= listSon;
    Expr sub= simplify (target, expr);
    // If the trimmed target does not simplify to a layout leaf, the whole located list is tried
    // again.
    if (!(sub instanceof LayoutLeaf)) sub= simplify (listSon, expr);
    if (sub instanceof LayoutLeaf) {
      Expr U;
      if (isMultiplicativeOperator (myPower)) U= emptyNode ();
      else U= build (labelSomething, (Expr) null, null, "");
      return derivativeAt (sub, 2, U);
    } else {
      return differentiate (sub);
    }
  }
  

  public static boolean isEquation (Expr expr) {
    return isEquationOf (expr, labelEqual);
  }


  public static boolean isEquationOf (Expr expr, Expr order) {
    if (expr.getLeft ()==labelCompare && countChildren (expr)==2 && second (expr.getRight ())==order)
      return true;
    else return false;
  }


  public static boolean isInequationOf (Expr expr, boolean strict) {
    if (expr.getLeft ()==labelCompare && countChildren (expr)==2) {
      Expr U= second (expr.getRight ());
      // Only comparisons whose inequation attribute is true count. "Different" counts only when
      // strict is requested.
      Expr value= (Expr) parseDefaultWidth (U, "inequation"); 
      if (value!=labelTrue) return false;
      else if (U==labelDifferent) return strict;
      else return true;
    } else return false;
  }



  public static boolean isBinaryRelation (Expr expr) {
    if (expr.getLeft ()==labelCompare && countChildren (expr)==2) return true;
    else return false;
  }


  public static boolean equalsStructurally (EditorBlock B, Expr E1, boolean function, boolean user) {
    // This differs from isValidFunctionCall only in the isCall flag, and it accepts neither the
    // variable-only form nor endoreseaux.
    Expr O= checkFunctionDefInner (B, E1, false, function, user, false, false, "", new Expr [1]);
    if (O!=null) return true;
    else return false;
  }


  public static boolean isValidFunctionCall (EditorBlock B, Expr E1, boolean function, boolean user) {
    Expr O= checkFunctionDefInner (B, E1, false, function, user, false, true, "", new Expr [1]);
    if (O!=null) return true;
    else return false;
  }
  
  public static Expr checkFunctionDef (EditorBlock B, Expr E1, boolean accepts, boolean function, boolean user, boolean endoreseaux, String place, Expr [] report) {
    return checkFunctionDefInner (B, E1, accepts, function, user, endoreseaux, false, place, report);
  }

  /**
   * On success this returns a Cell (op, unknown, E2, args, equality). On failure it returns null
   * with report[0] set, so report needs at least one slot. Any exception gives the generic error
   * for the whole equation.
   */
  private static Expr checkFunctionDefInner (EditorBlock B, Expr E1, boolean accepts, boolean function, boolean user, boolean endoreseaux, boolean isCall, String place, Expr [] report) {
    String s= Translator.translateString (B.getRootElement (), "erreur");
    if (!place.equals ("")) s += " ("+place+") ";
    try {
      report [0]= null;
      if (!isEquation (E1)) {
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "pas_egalite"), E1);
        return null;
      }
      Expr E2= getFirstChild (E1);
      Expr op= E2.getLeft ();
      Expr unknown= getFirstChild (getFirstChild (E2));
      if (accepts && isVariableTerm (E2)) {
        Expr a, b;
        a= getSecondChild (E1);
        Expr vars= resolveRoot (a);
        int l= length (vars);
        // With endoreseaux set or no variables found, b is rebuilt from the text of a. Otherwise
        // exactly one variable is required.
        if (l!=0 && !endoreseaux) {
          if (l!=1) {
            report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "trop_de_variables"), E1);
            return null;
          }
          b= car (vars);
        } else b= fromString (a.getText ());
        return new Cell (E2, b, E2, a, null);
      }
      if (op==labelMultiply && isNumericOperand (getFirstChild (E2)) && getSecondChild (E2).getLeft ()==labelParenthesis) {
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "var_pas_symbole_fonction"), E2);
        return null;
      }
      if (!isMatchingType (op) || getAttributeNode (op, labelOwner)==null) {
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "pas_symbole_fonction"), E2);
        return null;
      }
      Expr variables= collectVariables (unknown, true);
      // A null result means a non-variable or a duplicate. Without user, exactly one variable is
      // allowed.
      if (variables==null || !user && length (variables)!=1) {
        String list= user ? "variables_incorrectes": "variable_incorrecte";
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), list), E2);
        return null;
      }
      Expr equality= getSecondChild (E2);
      if (isNullOrNeutral (equality)) equality= null;
      if (equality!=null && (!function || !isValidFunctionBody (equality))) {
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "fonction_incorrecte"), E2);
        return null;
      }
      Expr derivative= getNthChild (E2, 2);
      if (isNullOrNeutral (derivative)) derivative= null;
      boolean d= derivative!=null && derivative.getLeft ()==labelNullaryPrime;
      // A call must carry the nullary-prime marker in the third child, and a definition must not
      // carry it. The two mismatches get different messages.
      if (isCall!=d) {
        if (d) {
          report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "fonction_incorrecte"), E2);
          return null;
        } else {
          report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "operateur_derivee_absent"), unknown);
          return null;
        }
      }
      Expr args= getSecondChildNormalized (E1);
      Expr list= resolveRoot (args);
      boolean good= true;
      // Every variable used in the arguments must appear among the variables of the definition.
      for (; good && list!=null; list= cdr (list)) {
        if (findCell (car (list), variables)==null) good= false;
      }
      if (!good) {
        report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), "variables_non_definies"), args);
        return null;
      }
      return new Cell (op, unknown, E2, args, equality);
    }
    catch (Exception e) {
      report [0]= Compound.errorNode (s+Translator.translateString (B.getRootElement (), ""), E1);
      return null;
    }
  }


  public static Expr collectVariables (Expr E1, boolean must) {
    Expr result= null;
    // A comma or semicolon node is split into its elements, and anything else counts as a single
    // element.
    if (E1.getLeft ()==labelComma || E1.getLeft ()==labelSemicolon)
      E1= E1.getParent ();
    else E1= new Cell (E1);
    for (; E1!=null; E1= cdr (E1)) {
      Expr A= car (E1);
      if (must) {
        if (!isVariableTerm (A)) return null;
        else if (findCell (A, result)!=null) return null;
      }
      // Wrappers are left out of the result, but they still go through the must checks above.
      if (!isWrapper (A)) {
        result= append2 (result, A);
      }
    }
    return result;
  }

  public static boolean isLinearFraction (Expr expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, labelSortOf)==labelMatrix) return true;
    else return false;
  }
  

  public static boolean isProductOperator (Expr expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, labelSortOf)==labelTable) return true;
    else return false;
  }


  public static boolean isPowerOperator (Expr expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    if (getAttributeNode (expr, labelSortOf)==labelArray) return true;
    else return false;
  }


  public static int operatorPriority (Expr left, Expr list) {
    // Priority is 2 for infinity or a signed infinity, 1 for a power whose exponent is numeric or
    // text, and 0 otherwise.
    if (left==labelInfinity || (left==labelUnaryPlus || left==labelMinus) && car (list).getLeft ()==labelInfinity) return 2;
    else if (left==labelPower && (TextBox.isNumeric (second (list)) || TextBox.isTextNode (second (list)))) return 1;
    else return 0;
  }


  public static boolean isMultiplicativeOperator (Expr expr) {
    expr= (expr instanceof FormulaParser? expr.getLeft (): expr);
    Expr sort= getAttributeNode (expr, labelSortOf);
    if (sort==labelTable || sort==labelArray) return true;
    else return false;
  }


  public static boolean isAdditiveOperator (Expr expr) {
    expr= (expr instanceof FormulaParser? expr.getLeft (): expr);
    Expr sort= getAttributeNode (expr, labelSortOf);
    if (sort==labelMatrix || sort==labelTable) return true;
    else return false;
  }


  public static boolean isCompoundOperator (Expr expr) {
    expr = (expr instanceof FormulaParser? expr.getLeft (): expr);
    Expr sort= getAttributeNode (expr, labelSortOf);
    if (sort==labelMatrix || sort==labelTable || sort==labelArray) return true;
    else return false;
  }



  public static boolean isPowerOrMarked (Expr expr) {
    if (isPowerOperator (expr) || getAttributeNode (expr, labelOperatorEquivSystem)!=null) return true;
    else return false;
  }


  public static boolean isDivisionLike (Expr T) {
    if (T==null) return false;
    Expr sort= getAttributeNode (T instanceof FormulaParser? T.getLeft (): T, labelSortOf);
    if (sort==labelButton || sort==labelCheckbox || sort==labelRadioButton || sort==labelTextButton) return true;
    else return false;
  }


  public static boolean hasSameSymbol (Expr expr) {
    Expr list= expr.getParent ();
    String symbol= expr.getText ();
    for (; list!=null; list= cdr (list)) {
      Expr A= car (list);
      String B= A.getText ();
      if (!B.equals (symbol)) return false;
    }
    return true;
  }


  public static boolean containsOperator (Expr T, Expr expr) {
    if (expr.getLeft ()==T) return true;
    // The search does not descend into Constructs or wildcards.
    if (expr instanceof Constructs || expr instanceof Wildcard) return false;
    Expr list= expr.getParent ();
    for (; list!=null; list= cdr (list)) {
      if (containsOperator (T, car (list))) return true;
    }
    return false;
  }



  public static Expr expandSums (Expr expr) {
    Expr ld = null;
    // Constructs and wildcards keep their argument list unchanged.
    if (expr instanceof Constructs || expr instanceof Wildcard) ld= expr.getParent ();
    else {
      Expr list= expr.getParent ();
      for (; list!=null; list= cdr (list)) {
	Expr J= car (list);
	J= expandSums (J);
	ld= cons (J, ld);
      }
      ld= reverse (ld);
    }
    return build (expr.getLeft (), expr.getNext (), ld, "");
  }


  // Removes parentheses, keeping them around the factors of a product or inside a compound
  private static Expr distributeTerms (Expr expr, boolean wrap) {
    if (expr.getLeft ()!=labelMText && !(expr instanceof Constructs) && !(expr instanceof LayoutAtom)) {
      if (expr.getLeft ()==labelParenthesis) {
        Expr inner= distributeTerms (getFirstChild (expr), false);
        // Parentheses survive only when wrap is true, which covers the factors of a product and
        // the children of a Compound.
        if (wrap) return replaceChildren (expr, new Cell (inner));
        return inner;
      }
      Expr operator= expr.getLeft ();
      Expr list= expr.getParent ();
      Expr result= null;
      for (; list!=null; list= cdr (list)) {
        Expr A= car (list);
        Expr B;
        if (operator!=labelMultiply && !(expr instanceof Compound)) B= distributeTerms (A, false);
        else B= distributeTerms (A, true);
        result= cons (B, result);
      }
      return replaceChildren (expr, reverse (result));
    }
    return expr;
  }


  public static boolean allArgumentsAreNegated (Expr expr) {
    for (Expr list= expr.getParent (); list!=null; list= cdr (list)) {
      Expr A= car (list);
      Expr operator= A.getLeft ();
      if (operator!=labelMinus) return false;
    }
    return true;
  }


  public static Expr negateTerms (Expr expr) {
    return distributeTerms (expr, true);
  }


  public static Expr splitSign (Expr argument) {
    Expr expr = argument;
    int result= 1;
    if (expr.getLeft ()==labelMinus) {
      result= -1;
      expr= getFirstChild (expr);
    }
    if (expr.getLeft ()==labelDivide) {
      Expr num= getFirstChild (expr);
      // The numerator goes through normalizeOperand only when a leading minus was stripped, and
      // the denominator is left as it is.
      if (result==-1) num= normalizeOperand (num);
      Expr den= getSecondChild (expr);
      return new Cell (num, den);
    } else return new Cell (argument, null);
  }



  public static Expr removeIdentityWrappers (Expr expr) {
    if (expr instanceof LayoutLeaf && !(expr instanceof Constructs)) {
      Expr operator= expr.getLeft ();
      // An operator sorted as a color is dropped, and only its first child is kept.
      if (getAttributeNode (operator, labelSortOf)==labelColor) return removeIdentityWrappers (getFirstChild (expr));
      Expr list= expr.getParent ();
      Expr result= null;
      for (; list!=null; list= cdr (list)) {
	result= append2 (result, removeIdentityWrappers (car (list)));
      }
      return replaceChildren (expr, result);
    } else return expr;
  }
  


  public static String toTrimmedText (Expr expr) {
    return toTextWithMode (expr, 'V').trim ();
  }


  public static String toTextWithMode (Expr expr, char mode) {
    if (expr==null) return "";
    // This static flag holds only while toTextRaw runs. toTextRaw catches its own exceptions, so
    // the reset below is reached.
    textMode= (expr.getLeft ()==labelPlus);
    String string= toTextRaw (expr, mode, false);
    textMode= false;
    return string;
  }


  public static String toTextRaw (Expr expr, char mode, boolean withParenthesis) {
    try {
      if (isWrapper (expr)) return "";
      expr.getLeft ();
      expr= rewriteTree (expr, labelOperatorEquivUser, true);
      StringBuffer S= new StringBuffer ();
      emit (expr, null, labelNothing, "", mode, true, withParenthesis, true, S);
      if (!(expr instanceof LayoutAtom) && expr.getLeft ()!=labelMText) {
        // The scan runs backwards so that a deletion never shifts characters that are still to be
        // checked. Atoms and mtext keep their '?' as literal text.
        for (int i= S.length ()-1; i>=0; i--) {
          if (S.charAt (i)=='?') {S.delete (i, i+1);}
        }
      }
      // Empty output becomes "?", so the only way to get an empty string is a wrapper or an
      // exception.
      if (S.length ()==0) S.append ('?');
      return S.toString ();
    } catch (Exception E) {
      Log.logError ("toTexteSTR "+expr);
      return "";
    }
  }
  
}
