/*
 * Builds candidate rewrite steps for an algebra editor: merging or expanding powers, distributing
 * a factor over a sum, expanding powers of sums, products and quotients, removing a double
 * opposite and handling powers of a negated term. Alongside the correct transformation, several
 * rules also produce variants keyed with an _err suffix or an err message. Each candidate becomes
 * a step either through wrapWithFactor, which builds it with combineTerms, or through
 * applyWithDefaults, which delegates to StepGenerator. In both cases the step, ended by
 * LabelKeys.labelEnd, is pushed in front of the list passed in with Cell.cons. The public rules
 * thread one accumulator through successive calls, so later candidates sit ahead of earlier ones.
 * AppConfig.isDisabled and CalcResolver.getLimit switch which variants are produced.
 */
package algebra.dynamic.rules;

import app.algebra.factor.NumberOps;
import app.algebra.factor.Simplifier;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.Symbol;
import app.layout.TreeCursorEdit;

public class FormulaRules {

	/**
	 * Adds the step that merges a power with a neighbouring factor, or that expands a power of a
	 * compound base, chosen by sel (the joining operator) and by the head label of exp. size is
	 * the context size plus one and fills the step's size slot. key becomes the step's label and
	 * labelExpansion its position message. A limit of 0 returns expr untouched; limit>1 is passed
	 * to Simplifier as a flag and is required for the root case.
	 */
	public static MathNode applyPowerRule(EditorBlock editorBlock, MathNode expr, MathNode ctx1, MathNode ctx2, MathNode exp, MathNode sel, MathNode base, MathNode ctx, MathNode key) {
		MathNode labelExpansion = LabelKeys.labelExpansion;
        MathNode inner = null;
        MathNode complete = null;
        int so = CachedNumber.getSize(ctx) + 1;
		MathNode size = CachedNumber.intern(so);
    	int limit = CalcResolver.getLimit(editorBlock);
    	if(limit==0) return expr;
        if (sel == LabelKeys.labelMultiply) {
        	// a**n∙a ⇒ a**(n+1)
            inner = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelMultiply, exp, LabelKeys.labelBefore,limit>1,false);
        		// The multiply case also builds a second candidate with multiplySmallSums; it is
        		// pushed after inner, so it ends up ahead of it in the list.
        		complete = Simplifier.multiplySmallSums(editorBlock, base, exp);
        } else if (sel == LabelKeys.labelDivide) {
			// a**n/a ⇒ a**(n-1)
            inner = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelDivide, exp, LabelKeys.labelBehind,limit>1,false);
        } else {
            // Otherwise the head label of exp picks the expansion: a sum goes to applyRootPower, a
            // root to reducePower, and anything else to divideTerms with a message key matched to
            // product, quotient or power.
            MathNode expp = exp.getLeft();
            if (expp == LabelKeys.labelPlus) {
            	inner = Simplifier.applyRootPower(editorBlock, base, exp, 1,limit>1);
            } else if (expp == LabelKeys.labelRoot) {
                if (limit>1) {
                    // reducePower receives base as its ctx2 argument and exp as exprMain; with
                    // limit 1 the root case leaves inner null, so no step is added.
                    inner = reducePower(base, exp, 1, limit > 1);
                    labelExpansion = Symbol.ofEscaped("puissance_racine_entree");
                }
            } else {
                if (expp == LabelKeys.labelMultiply) {
                    // (a∙b)**n
                    labelExpansion = Symbol.ofEscaped("puissance_produit_entree");
                } else if (expp == LabelKeys.labelDivide) {
                    // (a/b)**n
                    labelExpansion = Symbol.ofEscaped("puissance_fraction_entree");
                } else if (expp == LabelKeys.labelPower) {
                    // (a**b)**n
                    labelExpansion = Symbol.ofEscaped("puissance_puissance_entree");
                }
                // Heads other than product, quotient or power keep LabelKeys.labelExpansion as the
                // message.
                inner = Simplifier.divideTerms(editorBlock, base, exp, 1,limit>1);
            }
        }
        // Each candidate is wrapped separately, so either may be missing without affecting the
        // other.
        if (inner != null) {
            expr = wrapWithFactor(expr, ctx1, ctx2, inner, key, labelExpansion, size);
        }
        if (complete != null) {
            expr = wrapWithFactor(expr, ctx1, ctx2, complete, key, labelExpansion, size);
        }
        return expr;
    }

    /**
     * Turns a rewritten node into a step record. It locates the replacement target inside the
     * context path, places a cursor there, and chains a head cell, the label, and a cell holding
     * the cursor, the replacement path prefixed by LabelKeys.labelOrange, the position and the
     * original ctx2. A null label becomes a fresh explanation cell; a given label is copied before
     * Cell.append2 extends it.
     */
    public static MathNode combineTerms(MathNode ctx1, MathNode ctx2, MathNode expr, MathNode label, MathNode position, MathNode sizePos) {
        MathNode replaceTarget = TreeCursorEdit.replaceAndReport(ctx1, ctx2, expr);
        MathNode replaceWith = ctx2;

        // With a context path, the path minus its last element is simplified against the target.
        // If that yields a parenthesised node, its first child replaces the target, and the
        // two-element result of replaceNodeWith supplies the new target and path.
        if (ctx2 != null) {
            var noLast = Cell.allButLast(ctx2);
            var possibleCtx2 = ExprOps.simplify(noLast, replaceTarget);
            if (possibleCtx2.getLeft() == LabelKeys.labelParenthesis) {
                var nctx2 = FormulaParser.getFirstChild(possibleCtx2);
                var lst = TreeCursorEdit.replaceNodeWith(replaceTarget,noLast,nctx2,true);
                replaceTarget = Cell.car(lst);
                replaceWith = Cell.second(lst);
            }
        }

        var cur = TreeCursorEdit.cursorAtPosition(replaceWith, replaceTarget, 2);
        var head = new Cell(cur, replaceWith, LabelKeys.labelNothing, LabelKeys.labelNothing, LabelKeys.labelNothing, LabelKeys.labelNothing, sizePos);
        if(label==null){
            label = new Cell(LabelKeys.labelExplanation);
        }else{
            label = Cell.copy(label);
        }
        return Cell.append2(head, Cell.append2(label, new Cell(null, new Cell(cur, Cell.cons(LabelKeys.labelOrange, replaceWith)), position, null,ctx2)));
    }

    /**
     * Pushes one step for tmp onto expr, or returns expr unchanged when tmp is null, so callers
     * can chain candidates without their own null checks. ctx lands in the label slot of
     * combineTerms, labelExpansion in its position slot and size in sizePos.
     */
    public static MathNode wrapWithFactor(MathNode expr, MathNode ctx1, MathNode ctx2, MathNode tmp, MathNode ctx, MathNode labelExpansion, MathNode size) {
    	if(tmp==null) return expr;
        return Cell.cons(Cell.append2(combineTerms(ctx1, ctx2, tmp, ctx, labelExpansion, size), LabelKeys.labelEnd), expr);
    }

    /**
     * Same chaining as wrapWithFactor, but the step is built by
     * StepGenerator.buildDepositExplanation from an operator label and a target path, and tmp is
     * not checked for null here. labelPlus carries the message, which is an escaped symbol or a
     * plain String in this class's calls.
     */
    public static MathNode applyWithDefaults(MathNode expr,MathNode ctx1, MathNode ctx2, MathNode tmp, MathNode label, MathNode exprAdd, MathNode ctx, MathNode labelExpansion, Object labelPlus, MathNode ctx2add, MathNode sizePos) {
    	// tmp is passed both as the candidate and as the last argument.
    	MathNode atmp = StepGenerator.buildDepositExplanation(ctx1, ctx2, tmp, label, exprAdd, ctx, labelExpansion, labelPlus, ctx2add, sizePos,tmp);
        return Cell.cons(Cell.append2(atmp, LabelKeys.labelEnd), expr);
    }

    /**
     * Maps the operator heading the bracketed expression (exprMain) and the operator the factor
     * would be joined with (sel) to a message key. When sum or product is met by the same
     * operator, the key is asso_commut. For example, exprMain plus with sel divide gives
     * plus_devient_div_dans_plus_err.
     */
    private static MathNode selectErrorMessage(MathNode exprMain, MathNode sel) {
        String key = "";
        if ((exprMain == LabelKeys.labelPlus || exprMain == LabelKeys.labelMultiply) && exprMain == sel) {
            key = "asso_commut";
        } else if (sel == LabelKeys.labelMultiply && exprMain == LabelKeys.labelPlus) {
            key = "plus_devient_fac_dans_plus_err";
        } else if (sel == LabelKeys.labelDivide && exprMain == LabelKeys.labelPlus) {
            key = "plus_devient_div_dans_plus_err";
        } else if (sel == LabelKeys.labelPlus && exprMain == LabelKeys.labelMultiply) {
            key = "fac_devient_add_dans_mult_err";
        } else if (sel == LabelKeys.labelDivide && exprMain == LabelKeys.labelMultiply) {
            key = "fac_devient_div_dans_mult_err";
        }
        return Symbol.ofEscaped(key);
    }

    // c*(a+b)->c*a+c*b
    public static MathNode expandDistributive(EditorBlock editorBlock,MathNode ctx1, MathNode ctx2, MathNode expr, MathNode termMinus, MathNode exprMain, MathNode sel, MathNode base, MathNode ctx) {
        MathNode rslt = null;
    	if(Simplifier.isSmallInteger(editorBlock, base, 0)) return null;
        if (sel == LabelKeys.labelDivide) return null;
        MathNode expp = exprMain.getLeft();
        MathNode label;
        FormulaParser.getChildCount(exprMain);
        Object summarySource = null;
        Object oldc2 = null;
        MathNode tmp;
        // ExprOps.implies decides whether base goes before or behind the target; the division
        // candidate ignores this choice and always uses labelBehind.
        boolean side1 = ExprOps.implies(ctx1, termMinus, expr);
        if (side1) {
            label = LabelKeys.labelBefore;
        } else {
            label = LabelKeys.labelBehind;
        }
        MathNode exprAdd = Cell.append2(Cell.copy(expr), label);
        MathNode exprFactor = exprAdd;
        // Each call receives the previous result, so the candidates stack as plus, then multiply,
        // then divide, with divide ending up first in the list.
        var rslt2 = applyWithDefaults(rslt, ctx1, ctx2, base, LabelKeys.labelPlus, exprFactor, termMinus, CachedNumber.defaultNode, selectErrorMessage(expp, LabelKeys.labelPlus), ctx2, ctx);

        Cell.append2(Cell.copy(expr), label);
        MathNode rslt2d = applyWithDefaults(rslt2, ctx1, ctx2, base, LabelKeys.labelMultiply, exprFactor, termMinus, CachedNumber.defaultNode, selectErrorMessage(expp, LabelKeys.labelMultiply), ctx2, ctx);

        MathNode exprDiv = Cell.append2(Cell.copy(expr), LabelKeys.labelBehind);
        MathNode rslt2m = applyWithDefaults(rslt2d, ctx1, ctx2, base, LabelKeys.labelDivide, exprDiv, termMinus, CachedNumber.defaultNode, selectErrorMessage(expp, LabelKeys.labelDivide), ctx2, ctx);

        // Merging base into the bracket reuses the side chosen above; the keys differ for a sum
        // head and a product head.
        if (expp == LabelKeys.labelPlus) {
            // simplify and put the factor inside parenthesis
            tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelPlus, exprMain, label,false,true);
            rslt2m = wrapWithFactor(rslt2m, ctx1, ctx2, tmp, ctx, Symbol.ofEscaped("distri_plus_sur_plus_err"), CachedNumber.defaultNode);
        }
        if (expp == LabelKeys.labelMultiply) {
            tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelMultiply, exprMain, label,false,true);
            rslt2m = wrapWithFactor(rslt2m, ctx1, ctx2, tmp, ctx, Symbol.ofEscaped("distri_fac_fac_sur_mult_err"), CachedNumber.defaultNode);
        }
        return rslt2m;
    }

    // c*(a+b)->c*a+c*b
    public static MathNode applyFactorAddError(EditorBlock editorBlock,MathNode ctx1, MathNode ctx2, MathNode expr, MathNode termMinus, MathNode exprMain, int i, MathNode sel, MathNode base, MathNode ctx) {
        MathNode rslt = null;
    	if(Simplifier.isSmallInteger(editorBlock, base, 0)) return null;
        var expp = exprMain.getLeft();
        FormulaParser.getChildCount(exprMain);
        Object summarySource = null;
        Object oldc2 = null;
        MathNode label;
        boolean side1 = ExprOps.implies(ctx1, termMinus, expr);
        if (side1) {
            label = LabelKeys.labelBefore;
        } else {
            label = LabelKeys.labelBehind;
        }
        MathNode exprAdd = Cell.append2(Cell.copy(expr), label);
        // Any sel other than multiplication selects the division key.
        String tk = (sel == LabelKeys.labelMultiply) ? "fac_devient_add_dans_plus_err" : "div_devient_add_dans_plus_err";
        var rslt2 = applyWithDefaults(rslt, ctx1, ctx2, base, LabelKeys.labelPlus, exprAdd, termMinus, CachedNumber.defaultNode, tk, ctx2, ctx);
        return rslt2;
    }

    /**
     * Builds candidates for three shapes: a sum multiplied or divided by base, a two-term sum
     * raised to a power, and a product, quotient or power raised to a power. Any other combination
     * of exprMain head and sel returns null, as does a base reported as 0.
     */
    public static MathNode expandProductRule(EditorBlock editorBlock,MathNode ctx1, MathNode ctx2, MathNode expr, MathNode termMinus, MathNode exprMain, MathNode sel, MathNode base, MathNode ctx) {
        MathNode rslt = null;
    	if(Simplifier.isSmallInteger(editorBlock, base, 0)) return null;
    	MathNode label;
    	var expp = exprMain.getLeft();
          int size = FormulaParser.getChildCount(exprMain);
        Object summarySource = null;
        Object oldc2 = null;
        MathNode tmp;
        boolean side1 = ExprOps.implies(ctx1,termMinus, expr);
        if (side1) {
            label = LabelKeys.labelBefore;
        } else {
            label = LabelKeys.labelBehind;
        }
        
        MathNode exprAdd = Cell.append2(Cell.copy(expr), label);
        
        // The correct distribution is pushed first; each later push is a variant with an error
        // key.
        if (expp == LabelKeys.labelPlus && (sel == LabelKeys.labelMultiply || sel == LabelKeys.labelDivide)) {
            //a*(b+c)->a*b+a*c  a/(b+c)->a/b+a/c
            MathNode lab = (sel == LabelKeys.labelMultiply) ? LabelKeys.labelBefore : LabelKeys.labelBehind;
            MathNode lk = Symbol.ofEscaped((sel == LabelKeys.labelMultiply) ? "distri_fact_sur_plus" : "distri_div_sur_plus");
            tmp = Simplifier.combineOperands(editorBlock, base, sel, exprMain, lab,false,true);
            rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, lk, CachedNumber.defaultNode);

            lab = LabelKeys.labelBefore;
            tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelPlus, exprMain, lab,false,true);
            lk = Symbol.ofEscaped((sel == LabelKeys.labelMultiply) ? "fac_devient_add_dans_plus_err" : "div_devient_add_dans_plus_err");
            rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, lk, CachedNumber.defaultNode);
            
            // Repeats the wrong merge into the sum, this time with Negator.normalizeOperand(base)
            // in place of base.
            tmp = Simplifier.combineOperands(editorBlock, Negator.normalizeOperand(base), LabelKeys.labelPlus, exprMain, lab, false, true);
            lk = Symbol.ofEscaped((sel == LabelKeys.labelMultiply) ? "fac_devient_add_dans_plus_err" : "div_devient_add_dans_plus_err");
            rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, lk, CachedNumber.defaultNode);
            // add b/a or a/b
            if (!Simplifier.isSmallInteger(editorBlock, base, +1) && !Simplifier.isSmallInteger(editorBlock, base, -1)) {
                if (sel == LabelKeys.labelMultiply) {
                    tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelDivide, exprMain, LabelKeys.labelBehind,false,true);
                    rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, Symbol.ofEscaped("distri_fac_div_sur_plus_err"), CachedNumber.defaultNode);
                } else {
                    tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelMultiply, exprMain, LabelKeys.labelBefore,false,true);
                    rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, Symbol.ofEscaped("distri_div_fac_sur_plus_err"), CachedNumber.defaultNode);
                }
            }

            //a*(b+c)->a*1*b+1*a*c  a/(b+c)->a/1*b+1/a*c
            String msg = (sel == LabelKeys.labelMultiply) ? "distri_fact_sur_plus_un_err" : "distri_div_sur_plus_un_err";
            // eg 1*a*b
            MathNode rslt2 = applyWithDefaults(rslt, ctx1, ctx2, base, sel, exprAdd, termMinus, CachedNumber.defaultNode, msg, ctx2, ctx);
            msg = (sel == LabelKeys.labelMultiply) ? "fac_devient_add_dans_plus_err" : "div_devient_add_dans_plus_err";
            // eg a+b
            rslt = applyWithDefaults(rslt2, ctx1, ctx2, base, LabelKeys.labelPlus, exprAdd, termMinus, CachedNumber.defaultNode, msg, ctx2, ctx);
        } else if (expp == LabelKeys.labelPlus && size == 2 && sel == LabelKeys.labelPower) {
            //(a+b)**2
            if (MathLayoutBuilder.isMarker(base) || MathLayoutBuilder.isSeparator(base)) {
                // Four applyRootPower variants, i from 1 to 4; only i=1 gets the key without _err.
                for (int i = 1; i < 5; i++) {
                    tmp = Simplifier.applyRootPower(editorBlock, base, exprMain, i, false);
                    rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, squareFormulaMessage(exprMain, base, i != 1), CachedNumber.defaultNode);
                }
            } else {
                return null;
            }
            tmp = Simplifier.combineOperands(editorBlock, base, LabelKeys.labelMultiply, exprMain, LabelKeys.labelBefore,false,true);
            rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, squareFormulaMessage(exprMain, base, true), CachedNumber.defaultNode);
        } else if (expp != LabelKeys.labelPlus && sel == LabelKeys.labelPower) {
            // Product, quotient and power heads each have a formula key; any other head returns
            // null.
            String msg = (expp == LabelKeys.labelMultiply) ? "formule_ab_puis_n" : ((expp == LabelKeys.labelDivide) ? "formule_a_sur_b_puis_n" : (expp == LabelKeys.labelPower) ? "formule_a_puis_n_puis_p" : null);
            if (msg == null) return null;
            // A power head tries variants 1 to 3, while product and quotient heads try 1 to 4. For
            // a quotient, i=1 uses formule_a_sur_b_puis_n, i=2 to 4 use
            // formule_a_sur_b_puis_n_err, and the final applyWithDefaults also uses the _err key.
            int end = (expp == LabelKeys.labelPower) ? 3 : 4;
            for (int i = 1; i <= end; i++) {
                tmp = Simplifier.divideTerms(editorBlock, base, exprMain, i, false);
                rslt = wrapWithFactor(rslt, ctx1, ctx2, tmp, ctx, Symbol.ofEscaped(msg), CachedNumber.defaultNode);
                if (i == 1) {
                    msg += "_err";
                }
            }
            // A power head attaches base behind a copy of expr; the other heads use the side
            // chosen by ExprOps.implies.
            if (expp == LabelKeys.labelPower) {
                rslt = applyWithDefaults(rslt, ctx1, ctx2, base, LabelKeys.labelPower, Cell.append2(Cell.copy(expr), LabelKeys.labelBehind), termMinus, CachedNumber.defaultNode, msg, ctx2, ctx);
            } else {
                rslt = applyWithDefaults(rslt, ctx1, ctx2, base, LabelKeys.labelMultiply, exprAdd, termMinus, CachedNumber.defaultNode, msg, ctx2, ctx);
            }
        }
        return rslt;
    }

    /**
     * Picks the message for rewriting a power of a negated term from the parity of n, isMinus and
     * the config switch, or returns null when no candidate should be made. For sel power, n=3 and
     * isMinus false, the condition holds: this gives oppose_puissance_entree when enabled and
     * formule_moins_a_puis_impaire when disabled. For n=2 with the same flags it gives null when
     * enabled and formule_moins_a_puis_paire_err when disabled. With sel multiplication the
     * condition never holds.
     */
    private static MathNode negativePowerMessage(MathNode sel, int n, boolean isMinus) {
        String msg = "formule_moins_a_puis";
        if (n % 2 == 0) msg += "_paire";
        else msg += "_impaire";
        if (sel == LabelKeys.labelPower && (n % 2 == 0 && isMinus || n % 2 == 1 && !isMinus)) {
            if (!AppConfig.isDisabled()) {
                msg = "oppose_puissance_entree";
            }
        } else if (AppConfig.isDisabled()) {
            msg += "_err";
        } else {
            return null;
        }
        return Symbol.ofEscaped(msg);
    }

    //-(-(a+b)->a+b ou -(-a)->a
    public static MathNode applyDoubleOpposite(MathNode editorBlock, MathNode ctx1, MathNode ctx2, MathNode expr, MathNode exprMain, MathNode sel, MathNode ctx) {
        if (editorBlock.getLeft() != LabelKeys.labelParenthesis) return null;
        MathNode tmp;
        MathNode rslt = null;
        String msg = "oppose_oppose";
        // When disabled, the size slot becomes the default node, a rule key is used, and two error
        // candidates follow the correct one.
        if (AppConfig.isDisabled()) {
            sel = CachedNumber.defaultNode;
            msg = "oppose_oppose_regle";
        }
        var expr2A = Negator.normalizeOperand(expr);

        var expr2 = TreeCursorEdit.replaceBasic(editorBlock, ctx1, expr2A);
        // All candidates share ctx1 minus its last element as their context path.
        tmp = Cell.allButLast(ctx1);
        rslt = wrapWithFactor(rslt, expr2, tmp, expr2A, ctx, Symbol.ofEscaped(msg), sel);
        if (AppConfig.isDisabled()) {
            // The first error candidate keeps expr unchanged.
            expr2 = TreeCursorEdit.replaceBasic(editorBlock, ctx1, expr);
            rslt = wrapWithFactor(rslt, expr2, tmp, expr, ctx, Symbol.ofEscaped("oppose_oppose_regle_err"), sel);
            //again with text
            var expr4 = MathLayoutBuilder.makeTextOf(expr);
            var expr3 = MathLayoutBuilder.liftScripts(expr4, expr);
            expr2 = TreeCursorEdit.replaceBasic(editorBlock, ctx1, expr3);
            rslt = wrapWithFactor(rslt, expr2, tmp, expr3, ctx, Symbol.ofEscaped("oppose_oppose_regle_err"), sel);
        }
        return rslt;
    }

    /**
     * Composes the key from parts: a2_2ab_b2 for a marker base and a3_etc_b3 otherwise, then
     * _moins when ctx has the shape a+(-b), then _err. For example, a marker base with ctx a+(-b)
     * and isError gives formule_a2_2ab_b2_moins_err.
     */
    private static MathNode squareFormulaMessage(MathNode ctx, MathNode fract, boolean isError) {
        String msg = "formule_";
        if (MathLayoutBuilder.isMarker(fract)) {  // pow(2)
            msg += "a2_2ab_b2";
        } else {            // pow(3)
            msg += "a3_etc_b3";
        }
        if (isSumOfPowers(ctx)) {
            msg += "_moins";
        }
        if (isError) {
            msg += "_err";
        }
        return Symbol.ofEscaped(msg);
    }

    /**
     * True only for a plus node with exactly two children whose first child is not headed by minus
     * and whose second is; -a+(-b), a+b and three-term sums all give false.
     */
    private static boolean isSumOfPowers(MathNode xp) {
        if (xp.getLeft() == LabelKeys.labelPlus) {
            int s = FormulaParser.getChildCount(xp);
            if (s == 2) {
                MathNode xp1;
                xp1 = FormulaParser.getFirstChild(xp);
                if (xp1.getLeft() != LabelKeys.labelMinus) {
                    var xp2 = FormulaParser.getSecondChild(xp);
                    if (xp2.getLeft() == LabelKeys.labelMinus) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // a**(nb/den)=a**(nb)**1/den : a**(2/2) => a**1
    private static MathNode reducePower(MathNode ctx2, MathNode exprMain, int term, boolean validDen) {
        boolean valid = true;
        MathNode nb = null;
        MathNode fract = null;
        int nb2 = 1, dend = 2;
        // A denominator is read only when exprMain has three children; one that is not natural
        // makes the input invalid.
        if (FormulaParser.getChildCount(exprMain) == 3) fract = FormulaParser.getArgAt(exprMain, 2);
        if (fract != null) {
            if (fract.getLeft() == LabelKeys.labelNat) {
                dend = NumberOps.toIntValue(fract);
            } else {
                valid = false;
            }
        }

        if (ctx2.getLeft() == LabelKeys.labelNat) {
            nb2 = NumberOps.toIntValue(ctx2);
        } else {
            valid = false;
        }
        nb = FormulaParser.getFirstChild(exprMain);
        // sentinelD marks a first child that is not linear; a known negative exponent makes the
        // input invalid.
        int exposant = FormulaParser.linearf(nb) ? NumberOps.toIntValue(nb) : CachedNumber.sentinelD;

        if(valid && exposant!=CachedNumber.sentinelD){
            if(exposant<0) valid=false;
        }
        if (valid) {
            // Zero with a known exponent of 0 falls through to building the power node.
            if (nb2 == 0) {
                if (exposant == CachedNumber.sentinelD || exposant != 0) {
                    return MathLayoutBuilder.makeTextOf(exprMain);
                } else {
                    nb2 = 0;
                }
            } else if (nb2 == 1) {
                return exprMain;
            } else if ((nb2 % dend) == 0) {
                nb2 = nb2 / dend;
                if (nb2 == 1) {
                    return nb;
                } else {
                    return MathLayoutBuilder.containsNodeWithin(nb, nb2);
                }
            }
        }
        // Invalid inputs and non-divisible cases such as nb2=3 with denominator 2 end here, as a
        // power node with operands exprMain and ctx2 that keeps the text of exprMain.
        return FormulaParser.build(LabelKeys.labelPower, null, new Cell(exprMain, ctx2), exprMain.getText());
    }

    // (-expr)**a -> (-expr)**a or -(expr**a) :  (-2)**2
    public static MathNode applyIntegerPower(EditorBlock editorBlock, MathNode ctx1, MathNode ctx2, MathNode expr, MathNode termMinus, MathNode exprMain, MathNode base, MathNode ctx, MathNode key) {
        if (FormulaParser.linearf(base) && (AppConfig.isDisabled() || CalcResolver.getLimit(editorBlock) > 0)) {
            MathNode rslt = null;
            if (AppConfig.isDisabled()) {
                // ctx fills the labelExpansion slot of applyWithDefaults, and key fills sizePos.
                ctx = CachedNumber.defaultNode;
            }
            int nb = Math.abs(NumberOps.toInt(base));
            // ctx2 minus its last element is the context path passed as ctx2add to every
            // candidate.
            var ctx1a = Cell.allButLast(ctx2);
            MathNode msg = negativePowerMessage(LabelKeys.labelPower, nb, false);
            if (msg != null) {
                // (-a)**n -> -(a**n)
                MathNode expr2 = TreeCursorEdit.replaceBasic(ctx1, ctx1a, exprMain);
                // The target path is expr minus its last element, with base placed behind.
                MathNode exprPow = Cell.append2(Cell.allButLast(expr), LabelKeys.labelBehind);
                rslt = applyWithDefaults(rslt, expr2, ctx2, base, LabelKeys.labelPower, exprPow, termMinus, ctx, msg, ctx1a, key);
                if (AppConfig.isDisabled()) {
                    // (-a)**n -> -1*(a**n)
                    MathNode exprMul = Cell.append2(Cell.copy(ctx2), LabelKeys.labelBefore);
                    rslt = applyWithDefaults(rslt, expr2, ctx2, base, LabelKeys.labelMultiply, exprMul, termMinus, ctx, negativePowerMessage(LabelKeys.labelMultiply, nb, false), ctx1a, key);
                }
            }
            MathNode msgT = negativePowerMessage(LabelKeys.labelPower, nb, true);
            if (msgT != null) {
                //(-a)**n -> (a)**n
                MathNode base2 = FormulaParser.getFirstChild(exprMain);
                MathNode expr2 = TreeCursorEdit.replaceBasic(ctx1, Cell.allButLast(ctx2), base2);
                MathNode exprPow = Cell.append2(Cell.dropLastN(expr, 2), LabelKeys.labelBehind);
                rslt = applyWithDefaults(rslt, expr2, ctx2, base, LabelKeys.labelPower, exprPow, termMinus, ctx, msgT, ctx1a, key);
                if (AppConfig.isDisabled()) {
                    MathNode exprMul = Cell.append2(Cell.dropLastN(expr, 2), LabelKeys.labelBefore);
                    rslt = applyWithDefaults(rslt, expr2, ctx2, base, LabelKeys.labelMultiply, exprMul, termMinus, ctx, negativePowerMessage(LabelKeys.labelMultiply, nb, true), ctx1a, key);
                }
            }
            if (AppConfig.isDisabled()) {
                return rslt;
            }
            return rslt;
        }
        return null;
    }
}
