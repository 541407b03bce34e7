/*
 * Simplifies expression trees at an integer depth, computes approximate values (depth -1), tests
 * by random sampling whether two expressions or two relations agree, and does arithmetic on
 * polynomials stored as lists of monomials. Most entry points end in simplifyNode. simplifyNode
 * walks the arguments, flattens nested associative operators, and passes the argument list to
 * ExprSimplifier.simplifyCall when approximating, or to FunctionEvaluator.evaluateFunctionCall
 * otherwise. simplifyPasses may call simplifyUntilStable, which rewrites one constant fraction at
 * a time through simplifyStep. The active character held by FormulaParser is shared state read
 * throughout. LabelKeys.labelError is the failure value passed upward, and normalizedFraction and
 * needsSimplify cache their answers as node attributes.
 */
package app.algebra.factor;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TreeCursorEdit;
import app.layout.Unifier;
import app.text.Log;
import app.text.StringUtils;

/**
 * Simplification des expressions - methodes supplementaires detachees.
 */
public class ExprSimplifier2 {

	/**
	 * Simplifie les sous-expressions constantes a la profondeur depth, en parcourant l'arbre.
	 */
	public static MathNode simplifyRec(EditorBlock editor, MathNode n, int depth, int[] eibo) {
		// A variable leaf is returned before the constancy test, so simplifyDepth never receives a
		// bare variable.
		if (n.getLeft() == LabelKeys.labelVar) {
			return n;
		}
		if (FormulaParser.isEstimatedConstant(n, null)) { //constante que l'on peut simplifier
			// A constant subtree is simplified as one block and its children are not visited
			// separately. Above depth 7 it gets an extra Simplifier pass at level 3 and then
			// simplifySumTerms; both share the fresh scratch array eilo and the caller's eibo.
			MathNode n1 = simplifyDepth(editor, n, depth);
			if (depth > 7) {
				int[] eilo = new int[1];
				n1 = Simplifier.simplifyDepth(editor, n1, 3, depth, eilo, eibo);
				n1 = Simplifier.simplifySumTerms(editor, n1, eilo, eibo);
			}
			return n1;
		} else {  //parcourt les arguments et simplifie en profondeur
			// For a non-constant node, each argument is simplified in turn with the same depth and
			// eibo. The results are appended in their original order, so replaceChildren puts each
			// one back at its own position.
			MathNode np = n.getParent();
			MathNode np1 = null;
			while (np != null) {
				np1 = Cell.append2(np1, simplifyRec(editor, Cell.car(np), depth, eibo));
				np = Cell.cdr(np);
			}
			return FormulaParser.replaceChildren(n, np1);
		}
	}

	public static MathNode addSums(EditorBlock editor, MathNode n) {
		// Uses the depth reported by CalcResolver.getSize for this editor. The two-polynomial
		// overload with the same name further down multiplies instead.
		int th = CalcResolver.getSize(editor);
		return simplifyDepth(editor, n, th);
	}
	
	/**
	 * Simplification commune aux formules et aux expressions.
	 */
	public static MathNode simplifyDepth(EditorBlock editor, MathNode n, int depth) {
		//ne touche pas a une expression contenant une borne
		if (MathNode.getAttributeNode(n, LabelKeys.labelWithLimit) != null) {
			return n;
		}
		
		// A non-null n1 is read as a list. Its first element goes to factorCommon, its second is
		// the powered node op, and its third gives the integer eila. When the call returns null,
		// the expression goes straight to simplifyTop in the final branch.
		MathNode n1 = ProductSimplifier.simplifyWithLimit(editor, n, Preferences.defaultMode, depth, false);
		if (n1 != null) {
			MathNode op = Cell.second(n1);
			// estExposantReel holds only when op is the active character node. Exponents at or
			// above CachedNumber.sentinelD are excluded from both rewrites below, and so are
			// exponents for which isAtomic gives such a value.
			boolean estExposantReel = FormulaParser.hasActiveChar() && MathNode.areEqual(op, FormulaParser.activeNode);
			int eila = MathUtils.isAtomic(Cell.third(n1));
			boolean exposantIraPassePuissance = estExposantReel && eila < CachedNumber.sentinelD;
			if (depth >= 8 && exposantIraPassePuissance) { //puissance du caractere actif, reduite modulo 4
				int signe;
				int expo;
				// Sign and magnitude are split so that the remainder below lies in 0..3, because
				// Java's % keeps the dividend's sign and -7 % 4 gives -3. Exponent -7 gives signe
				// -1, expo 7, rg 3, and resto is the active node itself. Exponent 7 gives its
				// minusOf form.
				if (eila < 0) {
					signe = -1;
					expo = -eila;
				} else {
					signe = 1;
					expo = eila;
				}
				// Remainders 0 and 2 are built with makeTextNode and makeSpaceNode whatever the
				// sign. Remainders 1 and 3 give the active node or its minusOf form, and the two
				// swap when signe is -1.
				int rg = expo%4;
				MathNode resto;
				if (rg == 0) {
					resto = MathLayoutBuilder.makeTextNode("");
				} else if (rg == 1) {
					if (signe == 1) {
						resto = FormulaParser.activeNode;
					} else {
						resto = Negator.minusOf(FormulaParser.activeNode);
					}
				} else if (rg == 2) {
					resto = MathLayoutBuilder.makeSpaceNode("");
				} else { //rg == 3
					if (signe == 1) {
						resto = Negator.minusOf(FormulaParser.activeNode);
					} else {
						resto = FormulaParser.activeNode;
					}
				}
				// The reduced factor is combined with the first element of n1 and the result goes
				// through simplifyTop again rather than being returned as built.
				n1 = MathLayoutBuilder.factorCommon(Cell.car(n1), resto);
				return simplifyTop(editor, n1, depth);
			}
			
			//puissance entiere positive d'une racine carree
			boolean racineCarree = isSimpleRoot(op);
			// Only a square root of index null or marker qualifies, raised to a whole exponent
			// from 0 up to below the sentinel. For eila 5, the root's content is passed to
			// containsNodeWithin with 5/2 = 2, and because 5 % 2 is 1 the root op itself is
			// appended once with concatLast.
			if (depth >= 8 && racineCarree 
					&& eila < CachedNumber.sentinelD && eila >= 0) {
					MathNode resto;
					if (eila == 0) {
						resto = MathLayoutBuilder.makeTextNode("");
					} else {
						MathNode contenu = FormulaParser.getFirstChild(op);
						resto = MathLayoutBuilder.containsNodeWithin(contenu, eila/2);
						if (eila%2 == 1) {
							resto = MathLayoutBuilder.concatLast(resto, op);
						}
					}
				n1 = MathLayoutBuilder.factorCommon(Cell.car(n1), resto);
				return simplifyTop(editor, n1, depth);
			}
			
			// When neither rewrite applies, the power result goes through simplifyProduct only and
			// skips simplifyTop.
			n1 = ProductSimplifier.simplifyProduct(editor, n1);
			return n1;
		} else {
			// Reached only when simplifyWithLimit returned null.
			n = simplifyTop(editor, n, depth);
			return n;
		}
	}

	public static MathNode simplifyTop(EditorBlock editor, MathNode n, int depth) {
		// The unknowns count starts at 0, so simplifyOnce decides inferieur5 by searching the tree
		// for a labelDec node.
		return simplifyPasses(editor, n, depth, 0);
	}

	/**
	 * Simplifie une fois, puis, a partir de la profondeur 9, regroupe les fractions et simplifie de nouveau.
	 */
	public static MathNode simplifyPasses(EditorBlock editor, MathNode n, int depth, int variableUnknownsCount) {
		MathNode n1 = simplifyOnce(editor, n, depth, variableUnknownsCount);
		// An error from the first pass ends everything. Below depth 9 that single pass is the
		// answer.
		if (n1 == LabelKeys.labelError) {
			return LabelKeys.labelError;
		}

		if (depth < 9) {
			return n1;
		}
		// From depth 9 up, simplifyUntilStable runs with inferieur5 true, so it may rewrite up to
		// five fractions. A final simplifyOnce then tidies the last rewrite.
		MathNode n2 = simplifyUntilStable(editor, n1, depth, true, variableUnknownsCount);
		n1 = simplifyOnce(editor, n2, depth, variableUnknownsCount);
		return n1;
	}

	/**
	 * Une simplification, sans repetition.
	 */
	public static MathNode simplifyOnce(EditorBlock editor, MathNode n1, int depth, int variableUnknownsCount) {
		if (MathNode.getAttributeNode(n1, LabelKeys.labelWithLimit) != null) {
			return n1;
		}
		// Depth 0 means that no simplification is asked for.
		if (depth == 0) {
			return n1;
		}
		// inferieur5 is true when the caller reports exactly one unknown. With a count of 0, it is
		// true when the tree contains a labelDec node. Any other count leaves it false.
		boolean inferieur5 = variableUnknownsCount == 1;
		if (variableUnknownsCount == 0) {
			MathNode n = ExprOps.findFirst(n1, LabelKeys.labelDec, true);
			inferieur5 = n != LabelKeys.labelNothing;
		}
		MathNode n2 = simplifyBinary(editor, null, n1, depth, inferieur5);
		if (n2 == LabelKeys.labelError) {
			return LabelKeys.labelError; 
		}
		// Depths -3 and -2 force the flag given to simplifyWith to false and to true. Every other
		// depth passes inferieur5 through unchanged.
		if (depth == -3) {
			return FormulaSimplifier.simplifyWith(n2, false);
		}
		if (depth == -2) {
			return FormulaSimplifier.simplifyWith(n2, true); 
		}
		return FormulaSimplifier.simplifyWith(n2, inferieur5); 
	}

	/**
	 * Repete simplifyStep tant qu'une fraction est modifiee (une seule fois si inferieur5 est faux).
	 */
	private static MathNode simplifyUntilStable(EditorBlock editor, MathNode n1, int depth, boolean inferieur5, int variableUnknownsCount) {
		boolean[] ei = new boolean[1];
		int i = 0;
		// simplifyStep sets ei[0]. The loop ends at the first step that changes nothing, after one
		// step when inferieur5 is false, or after five steps. With inferieur5 true and every step
		// rewriting a fraction, steps 1 to 5 run and the sixth iteration returns at the i >= 5
		// check.
		do {
			if (i >= 5) {
				return n1;
			}
			i++;
			MathNode t = simplifyStep(editor, n1, depth, ei);
			n1 = simplifyOnce(editor, t, depth, variableUnknownsCount);
			if (!ei[0]) {
				return n1;
			}
		} while (inferieur5);
		return n1;
	}

	/**
	 * Cherche la premiere fraction dont le numerateur constant peut etre rendu rationnel, et la remplace.
	 * effet[0] indique si un remplacement a eu lieu.
	 */
	private static MathNode simplifyStep(EditorBlock editor, MathNode from, int depth, boolean[] effet) {
		// The flag is cleared first, so every path that returns without a rewrite reports false.
		effet[0] = false;
		boolean actif = FormulaParser.hasActiveChar();
		// The simplifyRepeatedly calls below get the depth capped at 7; for example, depth 9
		// becomes 7.
		int eibo = Math.min(depth, 7);
		// searchExpr gives a list of division nodes. They are tried in order, and the first one
		// that yields a change is the only node replaced in this step.
		MathNode fraction = ExprOps.searchExpr(from, LabelKeys.labelDivide, true, true, true);
		if (fraction == null) {
			return from;
		}
		while (fraction != null) {
			MathNode n1 = Cell.car(fraction);
			fraction = Cell.cdr(fraction);
			// The found node is simplified against from. Its first child is kept as rapport and
			// its second child as num; num is reduced with simplifyRec before the constancy test.
			MathNode n2 = ExprOps.simplify(n1, from);
			MathNode rapport = FormulaParser.getFirstChild(n2);
			MathNode num = FormulaParser.getSecondChild(n2);
			MathNode nums = simplifyRec(editor, num, depth, null);

			MathNode change = null;
			// Only a constant nums is rewritten. factorFraction is tried first when an active
			// character exists, and tryPowerCombine is the fallback whenever that gives null.
			if (FormulaParser.isEstimatedConstant(nums, null)) {
				if (actif) {
					change = factorFraction(editor, rapport, nums);
				}
				if (change == null) {
					change = tryPowerCombine(editor, rapport, nums);
				}
			}
			if (change != null) {
				// The first element of the pair becomes the numerator and the second the
				// denominator. Each is simplified on its own, then their quotient is built and
				// simplified once more before it replaces n1 inside from.
				MathNode n3 = Simplifier.simplifyRepeatedly(editor, Cell.car(change), eibo);
				rapport = Simplifier.simplifyRepeatedly(editor, Cell.second(change), eibo);
				rapport = Simplifier.simplifyRepeatedly(editor, MathLayoutBuilder.makeQuotient(n3, rapport), eibo);

				MathNode n = TreeCursorEdit.replaceBasic(from, n1, rapport);
				effet[0] = true;
				return n;
			}
		}
		return from;
	}

	/**
	 * Multiplie le numerateur et le denominateur par le conjugue, lorsque le numerateur
	 * est lineaire en le caractere actif. Retourne la paire (numerateur, denominateur) ou null.
	 */
	private static MathNode factorFraction(EditorBlock editor, MathNode rapport, MathNode num) {
		// Gives null when num does not contain the active node, or when splitLinear cannot split
		// num as linear in it. The split pair has quotient first and rapport1 second.
		MathNode find = ExprOps.findFirst(num, FormulaParser.activeNode, true);
		if (find == LabelKeys.labelNothing) {
			return null;
		}
		MathNode n4 = FormulaSolver.splitLinear(editor, num, FormulaParser.activeNode, "");
		if (n4 == null) {
			return null;
		}
		
		MathNode rapport1 = Cell.second(n4);
		MathNode quotient = Cell.car(n4);
		MathNode n1 = MathLayoutBuilder.factorCommon(quotient, FormulaParser.activeNode);
		MathNode marqueurs;
		// With a placeholder rapport1, the numerator is rapport combined with the active node and
		// the denominator is the minusOf form of quotient. Otherwise the numerator combines
		// rapport with rapport1 lifted against minus quotient·active, and the denominator lifts
		// rapport1·rapport1 against quotient·quotient.
		if (MathLayoutBuilder.isPlaceholder(rapport1)) {
			marqueurs = Negator.minusOf(quotient);
			n1 = MathLayoutBuilder.factorCommon(rapport, FormulaParser.activeNode); 
		} else {
			MathNode rapport2 = MathLayoutBuilder.liftScripts(rapport1, Negator.minusOf(n1));
			n1 = MathLayoutBuilder.factorCommon(rapport, rapport2); 
			marqueurs = MathLayoutBuilder.liftScripts(MathLayoutBuilder.factorCommon(rapport1, rapport1), MathLayoutBuilder.factorCommon(quotient, quotient));
		}
		return new Cell(n1, marqueurs);
	}

	/**
	 * Vrai si n est une racine sans indice, ou avec un indice marqueur.
	 */
	public static boolean isSimpleRoot(MathNode n) {
		// Any node other than a root gives false. The third element of the root's argument list is
		// its index, and a null index or a marker index counts as simple. tryPowerCombine repeats
		// the same index test inline.
		if (n.getLeft() != LabelKeys.labelRoot) {
			return false;
		}
		MathNode fr = n.getParent();
		MathNode c = Cell.third(fr);
		if (c != null && !MathLayoutBuilder.isMarker(c)) { 
			return false;
		}
		return true;
	}

	/**
	 * Multiplie par le conjugue lorsque le numerateur est lineaire en sa premiere racine carree.
	 * Retourne la paire (numerateur, denominateur) ou null.
	 */
	private static MathNode tryPowerCombine(EditorBlock editor, MathNode rapport, MathNode nums) {
		// Only the first root found in nums is tried. A root whose index is neither null nor a
		// marker gives null, and so does a nums that splitLinearByDependency cannot split along
		// that root.
		MathNode fraction = ExprOps.findFirst(nums, LabelKeys.labelRoot, true);
		if (fraction == LabelKeys.labelNothing) {
			return null;
		}
		MathNode nd = ExprOps.simplify(fraction, nums);
		MathNode fr = nd.getParent();
		MathNode c = Cell.third(fr);
		if (c != null && !MathLayoutBuilder.isMarker(c)) {
			return null;
		}
		MathNode rapport1 = FormulaParser.getFirstChild(nd);
		MathNode n2 = FormulaSolver.splitLinearByDependency(editor, nums, nd, "");
		if (n2 == null) {
			return null;
		}
		MathNode quotient1 = Cell.second(n2);
		MathNode quotient = Cell.car(n2);
		MathNode rapport2 = MathLayoutBuilder.factorCommon(quotient, nd);
		MathNode quotient3;
		MathNode marqueurs;
		// As in factorFraction, the returned Cell is (numerator, denominator) for simplifyStep. A
		// placeholder quotient1 gives the shorter form, and the other case adds the quotient1
		// terms and a minusOf factor.
		if (MathLayoutBuilder.isPlaceholder(quotient1)) {
			quotient3 = MathLayoutBuilder.factorCommon(rapport, rapport2);
			marqueurs = MathLayoutBuilder.factorCommon(MathLayoutBuilder.factorCommon(quotient, quotient), rapport1);
		} else {
			MathNode rapport3 = MathLayoutBuilder.liftScripts(quotient1, Negator.minusOf(rapport2));
			quotient3 = MathLayoutBuilder.factorCommon(rapport, rapport3);
			MathNode quotient4 = MathLayoutBuilder.factorCommon(quotient, quotient);
			MathNode quotient5 = Negator.minusOf(MathLayoutBuilder.factorCommon(quotient4, rapport1));
			marqueurs = MathLayoutBuilder.liftScripts(MathLayoutBuilder.factorCommon(quotient1, quotient1), quotient5);
		}
		return new Cell(quotient3, marqueurs);
	}

	public static boolean differsFrom(EditorBlock editor, MathNode n1) {
		// This is the negation of isNonZero, so it is true only for a value whose approximation
		// lies within 1e-9 of zero.
		return !isNonZero(editor, n1);
	}

	public static boolean isNonZero(EditorBlock editor, MathNode n1) {
		// A result that is not a Cell counts as nonzero. Otherwise the sum of the absolute real
		// and imaginary parts is compared with 1e-9; for example, 3e-10 + 4e-10i sums to 7e-10 and
		// counts as zero.
		n1 = evaluateApprox(editor, n1);
		if (!(n1 instanceof Cell)) {
			return true;
		}
		if (Math.abs(ComplexNumber.getRe(n1)) + Math.abs(ComplexNumber.getIm(n1)) > 1.0e-9) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Signe d'une expression constante: 1 si positive, -1 si negative, 0 si nulle ou indeterminee.
	 */
	public static int multiplyTerms(EditorBlock editor, MathNode n1) {
		// A non-constant input, a non-real approximation and a magnitude below AppConfig.epsilon
		// all give 0. For example, -0.5 gives -1 whenever 0.5 is at least epsilon.
		if (!FormulaParser.isEstimatedConstant(n1, null)) {
			return 0;
		}
		n1 = evaluateApprox(editor, n1);
		if (!ComplexNumber.isReal(n1)) {
			return 0;
		}
		double x = ComplexNumber.getRealIfReal(n1);
		if (Math.abs(x) < AppConfig.epsilon) {
			return 0;
		} else if (x > 0) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Compare deux termes par leur valeur approchee.
	 * -2: comparaison impossible
	 *  1: a apres b
	 *  0: egalite
	 * -1: a avant b
	 */
	public static int compareTerms(EditorBlock editor, MathNode n1, MathNode b) {
		// Terms for which findPrecedingOperand holds sort before all others, and terms for which
		// normalizeRecursive holds sort after them. Two terms in the same group compare equal.
		// Only when neither test holds for either term are the values compared.
		if (MathUtils.findPrecedingOperand(n1)) {
			if (MathUtils.findPrecedingOperand(b)) {
				return 0;
			} else {
				return -1;
			}
		} else if (MathUtils.normalizeRecursive(n1)) {
			if (MathUtils.normalizeRecursive(b)) {
				return 0;
			} else {
				return +1;
			}
		} else {
			if (MathUtils.findPrecedingOperand(b)) {
				return +1;
			} else {
				if (MathUtils.normalizeRecursive(b)) {
					return -1;
				} else {
					// Each side is approximated at depth -1. A result that is not approximate
					// returns -2 before any comparison is made.
					n1 = simplifyWithFlag(editor, n1, -1, true);
					if (!ComplexNumber.isApprox(n1)) {
						return -2;
					}
					b = simplifyWithFlag(editor, b, -1, true);
					if (!ComplexNumber.isApprox(b)) {
						return -2;
					}
					if (ComplexNumber.equalsValue(n1, b)) {
						return 0;
					} else if (ComplexNumber.isLess(n1, b)) {
						return -1;
					} else {
						return +1;
					}
				}
			}
		}
	}

	public static MathNode simplifyWithFlag(EditorBlock editor, MathNode n1, int depth, boolean inferieur5) {
		// Runs simplifyBinary with no variable bindings.
		return simplifyBinary(editor, null, n1, depth, inferieur5);
	}

	/**
	 * Valeur approchee d'une expression.
	 */
	public static MathNode evaluateApprox(EditorBlock editor, MathNode n1) {
		// Depth -1 selects approximation in simplifyNode, with inferieur5 true and no bindings;
		// the result is a number or labelError.
		MathNode n2 = simplifyBinary(editor, null, n1, -1, true); 
		return n2;
	}

	/**
	 * Simplifie n1 a la profondeur depth; depth = -1 donne une valeur approchee.
	 * etManq, si non nul, donne les valeurs des variables.
	 */
	public static MathNode simplifyBinary(EditorBlock editor, MathNode etManq, MathNode n1, int depth, boolean inferieur5) {
		// Starts the recursion at level 0 with simplifPuiss false, so the top-level result is
		// never snapped to zero.
		n1 = simplifyNode(editor, etManq, n1, depth, false, 0, inferieur5); 
		return n1;
	}

	/**
	 * Simplification recursive d'un noeud et de ses arguments.
	 */
	private static MathNode simplifyNode(EditorBlock editor, MathNode etManq, MathNode n1, int depth, boolean simplifPuiss, int level, boolean inferieur5) {
		if (ComplexNumber.isApprox(n1) || n1 instanceof ComplexNumber) {
			// With simplifPuiss set, a number whose norm is below AppConfig.smallEpsilon becomes
			// an exact approximate zero.
			if (simplifPuiss && ComplexNumber.getNorm1(n1) < AppConfig.smallEpsilon) {
				return ComplexNumber.toApprox(ComplexNumber.zero);
			} else {
				return ComplexNumber.toApprox(n1);
			}
		} else {
			MathNode op = n1.getLeft();
			MathNode pr = n1.getRight();
			int laProfondeur = depth;
			// When approximating, a modulo node simplifies its whole subtree at depth 7. depth
			// keeps -1, and that difference triggers the conversion to a double near the end.
			if (op == LabelKeys.labelModulo && laProfondeur == -1) {
				laProfondeur = 7;
			} 
			MathNode neuter1 = FormulaParser.emptyNode();
			MathNode neuter2 = FormulaParser.emptyNode();
			// A wrapper node is returned untouched at any depth.
			if (FormulaParser.isWrapper(n1)) {
				return n1;
			} else if (n1 instanceof SymbolBox) {
				MathNode n2 = FormulaParser.getFirstChild(n1);
				// The name "e" and the active character's name are checked before the etManq
				// lookup, so they win over a binding with the same name.
				if (laProfondeur == -1 && op == LabelKeys.labelVar) {
					String nom = Symbol.textOf(FormulaParser.getFirstChild(n1));
					if (nom.equals("e")) {
						return ExprSimplifier.eValue();
					}
					if (FormulaParser.hasActiveChar()) {
						if (nom.equals(FormulaParser.activeChar)) {
							return ExprSimplifier.buildNegation();
						}
					}
				}
				//variables remplacees par leurs valeurs
				if (etManq != null && (op == LabelKeys.labelVar || op == LabelKeys.labelVarUnification)) {
					return Unifier.lookupOrDefault(n1, etManq);
				}
				
				// When approximating, a digit box yields its first child. At any other depth,
				// digits and variables stay as they are.
				if (laProfondeur == -1 && op == LabelKeys.labelDigit) {
					return n2;
				}
				if (op == LabelKeys.labelDigit || op == LabelKeys.labelVar) {
					return n1;
				}
				// Any other symbol box is evaluated as a call with no arguments when
				// approximating. An error from that call leaves the box unchanged.
				if (laProfondeur == -1) {
					MathNode n7 = ExprSimplifier.simplifyCall(editor, etManq, op, null, neuter1, neuter2, op, null); 
					if (n7 != LabelKeys.labelError) {
						return n7;
					}
				}
				return n1;
			} else if (op == LabelKeys.labelDec) {
				// When approximating, a decimal is converted with toApproxComplex. At depths below
				// 6 other than -3 it is kept as written. From 6 up, and at -3, scaleByPower
				// rewrites it; for example, depth 5 keeps it and depth -3 rescales it.
				if (laProfondeur == -1) {
					return ComplexNumber.toApproxComplex(n1, simplifPuiss);
				} 
				if (laProfondeur != -3 && laProfondeur < 6) {
					return n1;
				}
				MathNode m4 = FunctionEvaluator.scaleByPower(n1);
				return m4;
			} else if ((laProfondeur == -1) && (op == LabelKeys.labelMin || op == LabelKeys.labelMax)) {
				return extremeValue(editor, op, FormulaParser.getFirstChildUnwrapped(n1));
			} else if ((laProfondeur == -1) && (op == LabelKeys.labelGcd || op == LabelKeys.labelLcm)) {
				// A labelNat result from gcd or lcm becomes an approximate value built from its
				// parent list. Any other result, labelError included, is returned as it is.
				MathNode n = FunctionEvaluator.pickExtremum(editor, op, FormulaParser.getFirstChildUnwrapped(n1));
				if (n != LabelKeys.labelError && n.getLeft() == LabelKeys.labelNat) {
					return ComplexNumber.approxValue(n.getParent());
				}
				return n;
			} else if ((laProfondeur == -1) && (op == LabelKeys.labelAbs)) {
				return numericOrUndefined(editor, FormulaParser.getFirstChildUnwrapped(n1));
			} else if (laProfondeur == -2 && op == LabelKeys.labelDivide) {
				MathNode n2 = FormulaParser.getFirstChild(n1);
				MathNode n3 = FormulaParser.getArgAt(n1, 1);
				// At depth -2, an integer quotient such as 6/4 or -6/4 is simplified at depth 7 at
				// the same level and then passed through simplifyWith(true). Any other division
				// falls through to the general path.
				if (((n2.getLeft() == LabelKeys.labelNat) || (n2.getLeft() == LabelKeys.labelMinus 
						&& (FormulaParser.getFirstChild(n2).getLeft() == LabelKeys.labelNat)))
						&& n3.getLeft() == LabelKeys.labelNat) {
					//quotient d'entiers
					return FormulaSimplifier.simplifyWith(simplifyNode(editor, null, n1, 7, false, level, inferieur5), true);
				} 
			}
			// A function such as sin or ln, or a root with an index, has an exact value where its
			// approximation is whole: sin(0) gives 0, log(100) gives 2, the cube root of 8 gives 2.
			if (laProfondeur >= 7 && (MathNode.getAttributeNode(op, LabelKeys.labelOpenUnary) != null || op == LabelKeys.labelRoot && !isSimpleRoot(n1))) {
				// Only a value equal to its Math.rint and below CachedNumber.sentinelD in
				// magnitude becomes an exact integer. Every other value continues down the general
				// path.
				double valeur = ComplexNumber.getRealIfReal(evaluateApprox(editor, n1));
				if (valeur == Math.rint(valeur) && Math.abs(valeur) < CachedNumber.sentinelD) {
					return NumberOps.fromIntExact((int) valeur);
				}
			}
			MathNode op1 = FormulaParser.unwrapRoot(op);
			// bA marks an associative operator, whose nested arguments with the same operator are
			// flattened. struct marks operators that take one or two operands: there, arguments
			// from index eilx on are stored in branche1 and branche2 instead of liOp.
			boolean bA = MathNode.getAttributeNode(op1, LabelKeys.labelAssociative) != null;
			int eibo = FormulaParser.getOperandCount(op);
			boolean struct = eibo == 1 || eibo == 2;
			MathNode p2 = Cell.copy(n1.getParent()); //arguments restant a traiter
			MathNode liOp = null; //arguments simplifies
			MathNode branche1 = FormulaParser.emptyNode();
			MathNode branche2 = FormulaParser.emptyNode();
			int eilx = FormulaParser.getArgumentCount(n1);
			int j = 0;
			// p2 is the work list of arguments still to visit. Both rewrites below and the
			// flattening step push arguments onto its front.
			while (p2 != null) {
				MathNode p = Cell.car(p2);
				p2 = Cell.cdr(p2);
				MathNode pMor = FormulaParser.unwrapLimitNode(p);
				if (pMor instanceof Symbol) {
					// The error is only logged; processing of the argument goes on.
					Log.logError("toRationnelSemantiqueSiPossibleRec, n'est pas une express " + p);
				}
				
				if (laProfondeur > -2 && op == LabelKeys.labelMinus && pMor.getLeft() == LabelKeys.labelMultiply) {
					//-(a*b) devient (-1)*a*b
					op = LabelKeys.labelMultiply;
					p2 = Cell.copy(pMor.getParent());  
					branche1 = FormulaParser.emptyNode();
					branche2 = branche1;
					pr = null;
					op1 = LabelKeys.labelMultiply;
					bA = true;
					struct = false;
					MathNode nd = constantFor(laProfondeur);
					liOp = Cell.append2(liOp, nd);
					continue;
				} else if (op == LabelKeys.labelMultiply && pMor.getLeft() == LabelKeys.labelMinus) {
					//a*(-b) devient a*(-1)*b
					pr = null;
					// Each negated factor adds a -1 to liOp and pushes its operand back to be
					// visited next. So a*(-b)*(-c) collects two -1 factors, and a double negation
					// adds two.
					MathNode nd = constantFor(laProfondeur);
					liOp = Cell.append2(liOp, nd);
					p2 = Cell.cons(FormulaParser.getFirstChild(pMor), p2);
					continue;
				} 

				if (bA && pMor instanceof MathUtils) {
					//operateur associatif: les arguments du meme operateur sont mis a plat
					MathNode p3 = pMor.getLeft();
					p3 = FormulaParser.unwrapRoot(p3);
					if (p3 == op1) {
						pr = null;
						p2 = Cell.concatInPlace(Cell.copy(pMor.getParent()), p2);
						continue;
					}
				}
				// simplifPuiss is set only for the children of a comparison whose comparators
				// after the first are all labelEqual; short-circuit evaluation means allZeroFlags
				// is only called when op is a comparison. The level grows by one per nesting step.
				MathNode fff = simplifyNode(editor, etManq, p, laProfondeur, op == LabelKeys.labelCompare && allZeroFlags(Cell.cdr(pr)), level+1, inferieur5);
				if (fff == LabelKeys.labelError) {
					return LabelKeys.labelError;
				}
				// At depths -3 and -2, each child also goes through simplifyWith, with false and
				// true respectively.
				if (laProfondeur == -3) {
					fff = FormulaSimplifier.simplifyWith(fff, false);
				}
				if (laProfondeur == -2) {
					fff = FormulaSimplifier.simplifyWith(fff, true); 
				}
				// For a one- or two-operand operator, the argument at index eilx goes to branche1
				// and each later one overwrites branche2. Null, neutral and tagged-wrapper
				// arguments are skipped, but j still counts them.
				if (struct == true && j >= eilx) {
					if (FormulaParser.isNullOrNeutral(p) || FormulaParser.isTaggedWrapper(p)) {
						//ignore
					} else {
						if (j == eilx) {
							branche1 = fff;
						} else {
							branche2 = fff;
						}
					}
				} else {
					liOp =  Cell.append2(liOp, fff);
				}
				j++;
			}
			MathNode fff = LabelKeys.labelError;
			// When approximating, the call goes to ExprSimplifier.simplifyCall. Every other depth
			// uses FunctionEvaluator.evaluateFunctionCall, which also receives level and
			// inferieur5.
			if (laProfondeur == -1) {
				fff = ExprSimplifier.simplifyCall(editor, etManq, op1, liOp, branche1, branche2, op, pr);
			} else {
				fff = FunctionEvaluator.evaluateFunctionCall(editor, laProfondeur, op1, liOp, branche1, branche2, op, pr, level, inferieur5);
			}
			if (fff == LabelKeys.labelError) { 
				return LabelKeys.labelError;
			}
			// Reached only for a modulo node that was simplified exactly at depth 7 under
			// approximation. The rescaled number gives Cell.secondInt over Cell.intAt at 3 as a
			// double, so 7 and 2 give 3.5. A result that is not a number is an error.
			if (depth == -1 && laProfondeur != depth) { 
				if (NumberOps.isNumber(fff)) {
					MathNode n3 = NumberOps.rescale(fff, 0);
					if (n3 == LabelKeys.labelError) {
						return LabelKeys.labelError;
					}
					double vere = (double) Cell.secondInt(n3) / Cell.intAt(n3, 3);
					fff = ComplexNumber.toApprox(ComplexNumber.fromReal(vere));
				} else {
					return LabelKeys.labelError;
				}
			}
			
			if (!simplifPuiss) {
				return fff;
			}
			// Snapping to zero happens only under simplifPuiss, and only for a ComplexNumber
			// result.
			if (fff instanceof ComplexNumber) {
				double d = ComplexNumber.getNorm1(fff);
				if (d < AppConfig.smallEpsilon) {
					fff = ComplexNumber.toApprox(ComplexNumber.zero);
				}
			}
			return fff;
		}
	}
	
	/**
	 * Valeur du min ou du max d'une liste d'arguments constants.
	 */
	public static MathNode extremeValue(EditorBlock editor, MathNode op, MathNode p) {
		// max holds the current extreme for both min and max, and the first candidate sets it.
		// Ties keep the earlier node, so the max of 3, 5, 5 returns the first 5. The approximate
		// node is returned, not the double.
		double max = 0;
		MathNode n1 = FormulaParser.collectVariables(p, false);	
		if (n1 == null) {
			return LabelKeys.labelError;
		}
		MathNode a2 = null;
		while (n1 != null) {
			MathNode a1 = Cell.car(n1);
			// Any candidate that is not constant, or whose approximation is not real, makes the
			// whole result labelError.
			if (!FormulaParser.isEstimatedConstant(a1, null)) {
				return LabelKeys.labelError;
			}
			a1 = evaluateApprox(editor, a1);
			if (!ComplexNumber.isReal(a1)) {
				return LabelKeys.labelError;
			}
			double d = ComplexNumber.getRealIfReal(a1);
			if (a2 == null) {
				a2 = a1;
				max = d;
			} else if (op == LabelKeys.labelMax && d > max) {
				a2 = a1;
				max = d;
			} else if (op == LabelKeys.labelMin && d < max) {
				a2 = a1;
				max = d;
			}
			n1 = Cell.cdr(n1);
		}
		return a2;
	}

	/**
	 * -1 approche si laProfondeur = -1, sinon la constante de NumberOps.
	 */
	private static MathNode constantFor(int laProfondeur) {
		MathNode nd; 
		// Under approximation the factor is -1 as an approximate number; otherwise NumberOps.minusOne()
		// is used.
		if (laProfondeur == -1) {
			nd = ComplexNumber.fromReal(-1.0);
			nd = ComplexNumber.toApprox(nd);
		} else {
			nd = NumberOps.minusOne();
		}
		return nd;
	}

	/**
	 * Valeur absolue approchee d'une expression constante.
	 */
	public static MathNode numericOrUndefined(EditorBlock editor, MathNode p) {
		// A non-constant argument gives labelError. Otherwise the approximation goes to
		// ComplexNumber.simplifySqrt.
		if (!FormulaParser.isEstimatedConstant(p, null)) {
			return LabelKeys.labelError;
		}
		p = evaluateApprox(editor, p);
		return ComplexNumber.simplifySqrt(p);
	}

	/**
	 * Elimine les elements neutres et absorbants d'une division, somme, produit ou puissance.
	 */
	public static MathNode simplifyNeutral(MathNode n1) {
		MathNode op = n1.getLeft();
		// A division returns its first child when that child is a placeholder or when the second
		// child is a unit.
		if (op == LabelKeys.labelDivide) {
			if (MathLayoutBuilder.isPlaceholder(FormulaParser.getFirstChild(n1)) 
				|| MathLayoutBuilder.isUnit(FormulaParser.getSecondChild(n1))) {
				return FormulaParser.getFirstChild(n1);
			}
		} else if (op == LabelKeys.labelPlus || op == LabelKeys.labelMultiply) {
			boolean comporteNeutre = false;
			MathNode np = n1.getParent();
			MathNode n2 = null;
			while (np != null) {
				MathNode a = Cell.car(np);
				// In a product, a placeholder is returned at once. In a sum it is dropped, and so
				// are units in a product; every other argument is kept in order.
				if (MathLayoutBuilder.isPlaceholder(a)) {
					if (op == LabelKeys.labelMultiply) {
						return a;
					} else {
						comporteNeutre = true;
					}
				} else if (MathLayoutBuilder.isUnit(a) && op == LabelKeys.labelMultiply) {
					comporteNeutre = true;
				} else {
					n2 = Cell.append2(n2, a);
				}
				np = Cell.cdr(np);
			}
			if (!comporteNeutre) {
				return n1;
			} else {
				// With everything dropped, a sum gives makeIdentNode and a product makeTextNode,
				// both with the node's text. A single survivor is returned alone, and several are
				// rebuilt under the same op and text.
				if (n2 == null) {
					if (op == LabelKeys.labelPlus) {
						return MathLayoutBuilder.makeIdentNode(n1.getText());
					} else {
						return MathLayoutBuilder.makeTextNode(n1.getText());
					}
				} else if (Cell.length(n2) == 1) {
					return Cell.car(n2);
				} else {
					return FormulaParser.build(op, null, n2, n1.getText());
				}
			}
		} else if (op == LabelKeys.labelPower) {
			// A placeholder exponent on a base that is not a placeholder gives makeTextNode. A
			// unit exponent returns the base.
			if (MathLayoutBuilder.isPlaceholder(FormulaParser.getSecondChild(n1)) 
					&& !MathLayoutBuilder.isPlaceholder(FormulaParser.getFirstChild(n1))) {
				return MathLayoutBuilder.makeTextNode(n1.getText());
			} else if (MathLayoutBuilder.isUnit(FormulaParser.getSecondChild(n1))) {
				return FormulaParser.getFirstChild(n1);
			}
		} 
		return n1;
	}

	/**
	 * Associe a chaque variable une valeur aleatoire dans [rm5, rm7].
	 */
	private static MathNode randomSamples(MathNode p1, int rm5, int rm7) {
		MathNode listVal = null;
		MathNode listVar = p1;
		while (listVar != null) {
			// Math.random gives [0, 1), so each value lies in [rm5, rm7). The pairs come out in
			// reverse order of p1 and serve as etManq for simplifyBinary.
			double vere = rm5 + Math.random() * (rm7 - rm5);
			MathNode nd = ComplexNumber.toApprox(ComplexNumber.fromReal(vere));
			listVal = Cell.cons(new Cell(Cell.car(listVar), nd), listVal);
			listVar = Cell.cdr(listVar);
		}
		return listVal;
	}

	/**
	 * Compte les tirages ou a et b ont la meme valeur; refait une serie si la premiere a progresse.
	 */
	private static int bestMatchCount(EditorBlock editor, int nbJoes, int nbGood, MathNode a, MathNode b, MathNode p1, int rm5, int rm7) {
		// nbJoes1 keeps the count before the series. A second series of nbJoes draws runs only
		// when the first added matches without reaching 6; for example, a count that goes from 2
		// to 4 gets one more series starting at 4.
		int nbJoes1 = nbGood;
		nbGood = countMatches(editor, nbJoes, nbGood, a, b, p1, rm5, rm7);
		if (nbGood >= 6) {
			return nbGood;
		}
		if (nbGood > nbJoes1) {
			nbGood = countMatches(editor, nbJoes, nbGood, a, b, p1, rm5, rm7);
		}
		return nbGood;
	}

	private static int countMatches(EditorBlock editor, int nbJoes, int nbGood, MathNode a, MathNode b, MathNode p1, int rm5, int rm7) {
		int nbViol2 = 0;
		int nbNonJoue = 0;
		int nbMemeDif = 0;
		// nbGood grows from the caller's value, and the method returns as soon as it reaches 6. A
		// draw matches when both values are equal or, when a does not contain the active
		// character, when their ratio lies within epsilon of 1. Draws where either side is not
		// approximate count neither way.
		for (int i = 1;i <= nbJoes; i++) {
			MathNode ma = randomSamples(p1, rm5, rm7);
			MathNode n1 = simplifyBinary(editor, ma, a, -1, true);
			MathNode n2 = simplifyBinary(editor, ma, b, -1, true);
			if (ComplexNumber.isApprox(n1) && ComplexNumber.isApprox(n2)) {
				double valn = ComplexNumber.getRealIfReal(n1);
				double valn1 = ComplexNumber.getRealIfReal(n2);
				if (Double.isNaN(valn) && Double.isNaN(valn1)) {
					nbViol2 += 1;
				} else if (Double.isNaN(valn) || Double.isNaN(valn1)) {
					nbNonJoue += 1;
				}
				if (ComplexNumber.equalsValue(n1, n2)) {
					nbGood++;
				} else if (!FormulaParser.containsActive(a) && !FormulaParser.containsActive(a) && 
						Math.abs((valn / valn1) - 1) < AppConfig.epsilon) {
					nbGood++;
				} else {
					nbMemeDif += 1;
				}
			}
			if (nbGood >= 6) {
				return nbGood;
			}
		}
		return nbGood;
	}

	/**
	 * Teste si deux expressions semblent equivalentes, en les evaluant pour des valeurs aleatoires des variables.
	 */
	public static boolean areEquivalent(EditorBlock editor, MathNode a1, MathNode b1) {
		try {
			// Any comparison on either side goes to equivalentByRatio.
			if (a1.getLeft() == LabelKeys.labelCompare || b1.getLeft() == LabelKeys.labelCompare) { 
				return equivalentByRatio(editor, a1, b1);
			} else if (a1.getLeft() == LabelKeys.labelPower && MathLayoutBuilder.isPlaceholder(b1)) {
				MathNode b2 = FormulaParser.getFirstChild(a1);
				if (MathLayoutBuilder.isPlaceholder(b2) && !MathLayoutBuilder.isPlaceholder(FormulaParser.getSecondChild(a1))) {
					return true;
				} else {
					return false;
				}
			} else if (b1.getLeft() == LabelKeys.labelPower && MathLayoutBuilder.isPlaceholder(a1)) {
				MathNode b2 = FormulaParser.getFirstChild(b1);
				if (MathLayoutBuilder.isPlaceholder(b2) && !MathLayoutBuilder.isPlaceholder(FormulaParser.getSecondChild(b1))) {
					return true;
				} else {
					return false;
				}
			}
			// The root results of both sides are merged by prependMissing, and the length of the
			// merged list decides the strategy.
			MathNode p1 = FormulaParser.resolveRoot(a1);
			MathNode n2 = FormulaParser.resolveRoot(b1);
			p1 = Cell.prependMissing(p1, n2);
			int nbVar = Cell.length(p1);
			int nbGood = 0;
			if (nbVar == 0) { //pas de variables
				// With no variables, the answer is RootSolver.compare without sampling.
				if (RootSolver.compare(editor, false, a1, b1) == LabelKeys.labelTrue) {
					return true;
				}
				return false;
			}
			if (nbVar == 1) {
				// With one variable, the ranges [0,2), [2,20), [-2,0) and [-20,-2) are tried in
				// turn, each with up to two series of 10 draws. The count carries over between
				// ranges, and 6 matches at any point prove equivalence.
				nbGood = bestMatchCount(editor, 10, nbGood, a1, b1, p1, 0, 2);
				if (nbGood >= 6) {
					return true;
				}
				nbGood = bestMatchCount(editor, 10, nbGood, a1, b1, p1, 2, 20);
				if (nbGood >= 6) {
					return true;
				}
				nbGood = bestMatchCount(editor, 10, nbGood, a1, b1, p1, -2, 0);
				if (nbGood >= 6) {
					return true;
				}
				nbGood = bestMatchCount(editor, 10, nbGood, a1, b1, p1, -20, -2);
				if (nbGood >= 6) {
					return true;
				}
			} else {
				// Several variables use up to two series of 20 draws in [-6, 6).
				nbGood = bestMatchCount(editor, 20, nbGood, a1, b1, p1, -6, 6);
				if (nbGood >= 6) {
					return true;
				}
			}
			if (AppConfig.isCompact) {
				System.out.println("NE SEMBLENT PAS EQUIVALENTS, nbGood=" + nbGood + "  a=" + a1 + "  b=" + b1);
			}
			return false;
		} catch (Exception e) { 
			System.out.println("Erreur sembleEquivalent, a=" + a1 + "  b=" + b1);
			return false;
		}
	}
	
	private static void refineMatch(EditorBlock editor, int nbJoes, int[] nbGoods, MathNode n1, MathNode n2, MathNode n3, MathNode n4, MathNode p1, int rm5, int rm7) {
		int nbGood = nbGoods[0];
		int nbGood1 = nbGoods[1];
		// Works like bestMatchCount for two counters: a second series runs only when neither
		// counter reached 6 and at least one of them grew.
		countMatchPoints(editor, nbJoes, nbGoods, n1, n2, n3, n4, p1, rm5, rm7);
		if (nbGoods[0] < 6 && nbGoods[1] < 6) {
			if (nbGoods[0] > nbGood || nbGoods[1] > nbGood1) {
				countMatchPoints(editor, nbJoes, nbGoods, n1, n2, n3, n4, p1, rm5, rm7);
			}
			return;
		}
	}
	
	/**
	 * Compte, pour deux relations n1 ? n2 et n3 ? n4, les tirages ou les differences (nbGoods[0])
	 * ou les rapports (nbGoods[1]) des deux membres coincident.
	 */
	private static void countMatchPoints(EditorBlock editor, int nbJoes, int[] nbGoods, MathNode n1, MathNode n2, MathNode n3, MathNode n4, MathNode p1, int rm5, int rm7) {
		int nbViolee = 0;
		int nbNonJoue = 0;
		int nbMemeDif = 0;
		int nbViol2 = 0;
		// meme12 compares the two left members and meme23 the two right members, as trees.
		boolean meme12 = MathNode.areEqual(n1, n3);
		boolean meme23 = MathNode.areEqual(n2, n4);
		for (int i = 1;i <= nbJoes; i++) {
			MathNode ma = randomSamples(p1, rm5, rm7);
			MathNode n7 = simplifyBinary(editor, ma, n1, -1, true);
			MathNode n8 = simplifyBinary(editor, ma, n2, -1, true);
			MathNode n9 = simplifyBinary(editor, ma, n3, -1, true);
			MathNode n10 = simplifyBinary(editor, ma, n4, -1, true);
			double d1 = ComplexNumber.getRealIfReal(n7);
			double d2 = ComplexNumber.getRealIfReal(n8);
			double d3 = ComplexNumber.getRealIfReal(n9);
			double d4 = ComplexNumber.getRealIfReal(n10);
			// Difference match: both members identical, or one member identical and the other
			// equal in value. For x = 2 against x+1 = 3 at x = 0.5, the values are 0.5, 2, 1.5 and
			// 3, and d1-d3 = d2-d4 = -1.
			if (meme12 && meme23
					|| meme12 && !Double.isNaN(d2) && !Double.isNaN(d4) && Math.abs(d2 - d4) < AppConfig.epsilon
					|| meme23 && !Double.isNaN(d1) && !Double.isNaN(d3) && Math.abs(d1 - d3) < AppConfig.epsilon) {
				nbGoods[0]++;
				if (nbGoods[0] >= 6) {
					return;
				}
			} else if (!Double.isNaN(d1) && !Double.isNaN(d2) || !Double.isNaN(d3) && !Double.isNaN(d4)) {
				if (!Double.isNaN(d1) && !Double.isNaN(d2) && !Double.isNaN(d3) && !Double.isNaN(d4)) {
					if (meme12 && meme23
							|| meme12 && Math.abs(d2 - d4) < AppConfig.epsilon
							|| meme23 && Math.abs(d1 - d3) < AppConfig.epsilon
							|| Math.abs(d1 - d3 - (d2 - d4)) < AppConfig.epsilon) {
						nbGoods[0]++;
						if (nbGoods[0] >= 6) {
							return;
						}
					} else {
						nbMemeDif++;
					}
					// Ratio match: the zero patterns of the two relations must agree, and when
					// nothing is zero d1/d3 must equal d2/d4. For 2x = 4 against x = 2 at x = 1,
					// the ratios are 2/1 and 4/2.
					boolean z1 = Math.abs(d1) < AppConfig.epsilon;
					boolean z2 = Math.abs(d2) < AppConfig.epsilon;
					boolean z3 = Math.abs(d3) < AppConfig.epsilon;
					boolean z4 = Math.abs(d4) < AppConfig.epsilon;
					if (z1 && z2 && z3 && z4) {
						nbGoods[1]++;
					} else if (z1 && !z2 && z3 && !z4) {
						nbGoods[1]++;
					} else if (!z1 && z2 && !z3 && z4) {
						nbGoods[1]++;
					} else if (!z1 && !z2 && !z3 && !z4) {
						if (Math.abs(d1 / d3 - d2 / d4) < AppConfig.epsilon) {
							nbGoods[1]++;
						} else {
							nbViol2++;
						}
					} else {
						nbViol2++;
					}
					if (nbGoods[1] >= 6) {
						return;
					}
				} else {
					nbViolee++;
				}
			} else {
				nbNonJoue++;
			}
		}
	}
	
	/**
	 * Equivalence de deux relations a deux membres.
	 */
	private static boolean equivalentByRatio(EditorBlock editor, MathNode a, MathNode b) {
		// An or-node against a comparison is accepted without sampling.
		if (   ((a.getLeft() == LabelKeys.labelNatOr) && (b.getLeft() == LabelKeys.labelCompare))
			|| ((a.getLeft() == LabelKeys.labelCompare) && (b.getLeft() == LabelKeys.labelNatOr))) {
			return true;
		}
		if (a.getLeft() == LabelKeys.labelCompare && b.getLeft() == LabelKeys.labelCompare) {
			int ayy = FormulaParser.getChildCount(a);
			if (ayy == 2) {
				int cay1 = FormulaParser.getChildCount(b);
				if (cay1 == 2) {
					// The comparator is the second element of getRight(). The two comparators must
					// be the same, or a's comparator must name b's through labelCommutesTo.
					// Members are still paired first with first and second with second.
					MathNode nd1 = Cell.second(a.getRight());
					MathNode nd2 = Cell.second(b.getRight());
					if (nd1 != nd2 && MathNode.getAttributeNode(nd1, LabelKeys.labelCommutesTo) != nd2) {
						return false;
					}
					MathNode n1 = FormulaParser.getFirstChild(a);
					MathNode n2 = FormulaParser.getSecondChild(a);
					MathNode t3 = FormulaParser.getFirstChild(b);
					MathNode t4 = FormulaParser.getSecondChild(b);
					MathNode p1 = FormulaParser.resolveRoot(a);
					MathNode n3 = FormulaParser.resolveRoot(b);
					p1 = Cell.prependMissing(p1, n3);
					int nbVar = Cell.length(p1);
					int[] nbGoods = new int[2];

					// The sampling schedule is the same as in areEquivalent; it ends when either
					// counter reaches 6.
					if (nbVar == 1) {
						refineMatch(editor, 10, nbGoods, n1, n2, t3, t4, p1, 0, 2);
						if (nbGoods[0] >= 6 || nbGoods[1] >= 6) {
							return true;
						}
						refineMatch(editor, 10, nbGoods, n1, n2, t3, t4, p1, 2, 20);
						if (nbGoods[0] >= 6 || nbGoods[1] >= 6) {
							return true;
						}
						refineMatch(editor, 10, nbGoods, n1, n2, t3, t4, p1, -2, 0);
						if (nbGoods[0] >= 6 || nbGoods[1] >= 6) {
							return true;
						}
						refineMatch(editor, 10, nbGoods, n1, n2, t3, t4, p1, -20, -2);
						if (nbGoods[0] >= 6 || nbGoods[1] >= 6) {
							return true;
						}
					} else {
						refineMatch(editor, 20, nbGoods, n1, n2, t3, t4, p1, -6, 6);
						if (nbGoods[0] >= 6 || nbGoods[1] >= 6) {
							return true;
						}
					}
					if (AppConfig.isCompact) {
						System.out.println("NE SEMBLENT PAS EQUIVALENTS, memeDiff=" + nbGoods[0] + "  memeRapport=" + nbGoods[1] 
								+ "  a=" + a + "  b=" + b);
					}
					return false;
				}
			}
		}
		return false;
	}

	private static boolean allZeroFlags(MathNode pd) {
		// True when every element is labelEqual, and true for an empty list.
		while (pd != null) {
			if (Cell.car(pd) != LabelKeys.labelEqual) {
				return false;
			}
			pd = Cell.cdr(pd);
		}
		return true;
	}

	/**
	 * Fraction normale approchee d'une expression, mise en cache dans un attribut.
	 * Retourne la paire (numerateur, denominateur) de polynomes.
	 */
	public static MathNode normalizedFraction(EditorBlock editor, MathNode e) {
		MathNode fz = MathNode.getAttributeNode(e, LabelKeys.labelFractionNormalApprox); 
		// A cached pair is returned without evaluating again.
		if (fz != null) {
			return fz;
		}
		// A non-comparison for which resolveRoot gives null becomes a single constant monomial
		// over Cell.wrapNumber(1). This early result is not stored in the attribute.
		if (e.getLeft() != LabelKeys.labelCompare && FormulaParser.resolveRoot(e) == null) {
			MathNode n2 = ExprSimplifier.approachValue(editor, e);
			if (n2 == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			return new Cell(new Cell(new Cell(n2)), Cell.wrapNumber(1));
		} 
		MathNode np = e.evaluate(editor);
		if (np == null) {
			// A null result is only logged, and processing goes on with it.
			Log.logError("fractionNormaleApprox, null pour " + e);
		}
		// evaluate of an n-ary or unary node reports failure as labelUndefined, which the callers
		// test as labelError.
		if (np == LabelKeys.labelUndefined) {
			np = LabelKeys.labelError;
		}

		// Whatever normalizeLinear returns is cached on e, error values included, so later calls
		// return it directly.
		MathNode fraction = normalizeLinear(np);
		MathNode.setAttribute(e, fraction, LabelKeys.labelFractionNormalApprox);
		return fraction;
	}

	/**
	 * Divise le numerateur par le denominateur lorsque celui-ci est une constante.
	 */
	private static MathNode normalizeLinear(MathNode fraction) {
		if (!(fraction instanceof Cell)) {
			return fraction;
		}
		MathNode denom = Cell.second(fraction);
		// Only a denominator of total degree 0 is changed. Its head coefficient divides every
		// numerator coefficient, and the denominator becomes the single monomial 1, so (4x + 2)/2
		// gives (2x + 1)/1. A head of 1 or 0 leaves the pair alone.
		int zS = maxPower(denom);
		if (zS > 0) {
			return fraction;
		}
		MathNode n6 = Cell.headOfHead(denom);
		if (!ComplexNumber.equalsValue(n6, ComplexNumber.one) && !ComplexNumber.isZeroValue(n6)) {
			MathNode num = Cell.car(fraction);
			MathNode liV = null;
			while (num != null) {
				MathNode mon = Cell.car(num);
				mon = Cell.cons(ComplexNumber.divide(Cell.car(mon), n6), Cell.cdr(mon));
				liV = Cell.append2(liV, mon);
				num = Cell.cdr(num);
			}
			MathNode U1 = new Cell(ComplexNumber.one);
			MathNode rapport = new Cell(U1);
			return new Cell(liV, rapport);
		}
		return fraction;
	}
	
	/**
	 * Degre total maximal des monomes d'un polynome.
	 */
	public static int maxPower(MathNode xx) {
		// Each monomial has the coefficient at its head and (variable, exponent) entries in its
		// tail. The exponents of each monomial are summed, with intAtOr giving 0 as the fallback.
		// The largest sum wins, so 3x²y + x gives 3 and an empty list gives 0.
		int max = 0;
		while (xx != null) {
			int nc = 0;
			MathNode p = Cell.cdr(Cell.car(xx));
			while (p != null) {
				MathNode car = Cell.car(p);
				int nc1 = Cell.intAtOr(car, 1, 0);
				nc += nc1;
				p = Cell.cdr(p);
			}	
			max = Math.max(max, nc);
			xx = Cell.cdr(xx);
		}
		return max;
	}
	
	/**
	 * Produit de deux polynomes; null si l'un est vide, error si l'un est error.
	 */
	public static MathNode addSums(MathNode reste, MathNode n1) {
		if (reste == LabelKeys.labelError || n1 == LabelKeys.labelError) {
			return LabelKeys.labelError;
		} 
		if (reste == null || n1 == null) {
			return null;
		}
		// A single monomial with no powers whose coefficient equals CachedNumber.ONE is the unit of
		// the product, so the other factor is returned unchanged.
		if (Cell.cdr(reste) == null && Cell.cdr(Cell.car(reste)) == null) {
			if (MathNode.areEqual(Cell.headOfHead(reste), CachedNumber.ONE)) {
				return n1;
			}
		}
		if (Cell.cdr(n1) == null && Cell.cdr(Cell.car(n1)) == null) {
			if (MathNode.areEqual(Cell.headOfHead(n1), CachedNumber.ONE)) {
				return reste;
			}
		}
		// The swap makes reste the shorter list, so fewer products of a monomial by a polynomial
		// are formed.
		if (Cell.length(reste) > Cell.length(n1)) {
			MathNode n2 = reste;
			reste = n1;
			n1 = n2;
		}
		MathNode result = null;
		// Each monomial of reste multiplies the whole of n1 through isNonZero, and the partial
		// products are added with differsFrom. (x+1)(x-1) gives x²-x plus x-1, and the x terms
		// cancel to x²-1.
		while (reste != null) {
			MathNode p2 = isNonZero(Cell.car(reste), n1);
			if (p2 == LabelKeys.labelError) {
				return LabelKeys.labelError;
			} 
			result = differsFrom(result, p2);
			reste = Cell.cdr(reste);
		}
		return result;
	}

	/**
	 * Somme de deux polynomes.
	 */
	public static MathNode differsFrom(MathNode Lp2, MathNode Lzr) {
		if (Lp2 == LabelKeys.labelError || Lzr == LabelKeys.labelError) {
			return LabelKeys.labelError;
		}
		if (Lp2 == null) {	
			return Lzr;
		} else if (Lzr == null) {
			return Lp2;
		} 
		MathNode result;
		try {
			// The merge in labelInfMultiMonomial order puts monomials with equal powers next to
			// each other, which collectTerms needs. Zero coefficients are dropped afterwards. Any
			// exception gives labelError.
			result =  Cell.mergeLists(null, LabelKeys.labelInfMultiMonomial, null, Lp2, Lzr);
			boolean memePuis = hasCommonFactor(result);
			if (memePuis) {
				result = collectTerms(result);
			}
			result = normalizeSum(result);
		} catch (Exception e1) {
			result = LabelKeys.labelError;
		}
		return result;
	}

	/**
	 * Produit d'un monome par un polynome.
	 */
	public static MathNode isNonZero(MathNode mon, MathNode poly) {
		MathNode result = null;
		while (poly != null) {
			MathNode p = multiplyTerms(mon, Cell.car(poly));
			if (p == LabelKeys.labelError) {
				return LabelKeys.labelError;
			}
			// Consing reverses the products, so sortIfNeeded restores the labelInfMultiMonomial
			// order once the zero monomials are removed.
			result = Cell.cons(p, result);
			poly = Cell.cdr(poly);
		}
		MathNode p = normalizeSum(result);
		return Cell.sortIfNeeded(null, LabelKeys.labelInfMultiMonomial, null, p);
	}

	/**
	 * Produit de deux monomes (coefficient suivi des puissances des variables).
	 */
	public static MathNode multiplyTerms(MathNode m, MathNode n) {
		try {
			// Coefficients multiply. For 2x·3xy, the power lists merge into x, x, y, groupPowers
			// turns them into x², y, and the coefficient is 6. Any exception gives labelError.
			MathNode coeff = ComplexNumber.multiply(Cell.car(m), Cell.car(n));
			MathNode p1 = Cell.cdr(m);
			MathNode p2 = Cell.cdr(n);
			if (p1 != null && !(p1 instanceof Cell) || p2 != null && !(p2 instanceof Cell)) {
				Log.logError("produitMonMonMultiVarApprox, m ou n n'est pas une liste");
			}
			// A monomial with no powers passes the other's power list unchanged with the new
			// coefficient.
			if (p1 == null) {
				return Cell.cons(coeff, p2);
			}
			if (p2 == null) {
				return Cell.cons(coeff, p1);
			}
			MathNode puis = Cell.mergeLists(null, LabelKeys.labelInfVarPower, null, p1, p2);
			if (hasSamePowers(puis)) {
				puis = groupPowers(puis);
			}
			return Cell.cons(coeff, puis);
		} catch (Exception e) {
			return LabelKeys.labelError;
		}
	}

	/**
	 * Vrai si deux monomes consecutifs ont les memes puissances.
	 */
	public static boolean hasCommonFactor(MathNode n1) {
		while (true) {
			// Compares the power tail of each monomial with the next one's; a list of one monomial
			// gives false.
			MathNode n2 = Cell.cdr(n1);
			if (n2 == null) {
				return false;
			}
			MathNode p1 = Cell.cdr(Cell.car(n1));
			MathNode p2 = Cell.cdr(Cell.second(n1));
			if (MathNode.areEqual(p1, p2)) {
				return true;
			}
			n1 = n2;
		}
	}

	/**
	 * Additionne les coefficients des monomes consecutifs semblables, et supprime les monomes nuls.
	 */
	public static MathNode collectTerms(MathNode n1) {
		MathNode coeff;
		MathNode p1, p2, n2;
		// A single remaining monomial is returned as it is, even with a zero coefficient.
		// differsFrom removes such a monomial afterwards with normalizeSum.
		n2 = Cell.cdr(n1);
		if (n2 == null) {
			return n1;
		}
		coeff = Cell.headOfHead(n1);
		p1 = Cell.cdr(Cell.car(n1));
		// The leading run of monomials with equal powers is summed into one, and a zero sum
		// removes it. The rest is handled recursively, so 2x + (-2x) + 3 gives 3.
		while (n2 != null) {
			p2 = Cell.cdr(Cell.car(n2));
			if (MathNode.areEqual(p2, p1)) {
				coeff = ComplexNumber.add(coeff, Cell.headOfHead(n2));
				n2 = Cell.cdr(n2);
			} else {
				break;
			}
		}
		if (ComplexNumber.isZeroValue(coeff)) {
			return collectTerms(n2);
		} else {
			return Cell.cons(Cell.cons(coeff, p1), collectTerms(n2));
		}
	}

	/**
	 * Supprime les monomes de coefficient nul.
	 */
	public static MathNode normalizeSum(MathNode result) {
		// The list is rebuilt only when it holds a zero coefficient; otherwise the same object
		// comes back.
		if (isNormalizedSum(result)) {
			return result;
		}
		return dropZeroTerms(result);
	}

	public static boolean isNormalizedSum(MathNode lord) {
		boolean bof = false;
		while (lord != null) {
			MathNode n1 = Cell.headOfHead(lord);
			if (ComplexNumber.isZeroValue(n1)) {
				bof = true;
				break;
			} 
			lord = Cell.cdr(lord);
		}
		return !bof;
	}

	public static MathNode dropZeroTerms(MathNode result) {
		if (result == null) {
			return null;
		} else {
			MathNode n1 = Cell.headOfHead(result);
			if (ComplexNumber.isZeroValue(n1)) {
				return dropZeroTerms(Cell.cdr(result));
			} else {
				return Cell.cons(Cell.car(result), dropZeroTerms(Cell.cdr(result)));
			}
		}
	}

	/**
	 * Vrai si deux puissances consecutives portent sur la meme variable.
	 */
	public static boolean hasSamePowers(MathNode n1) {
		while (true) {
			// Compares the variable at the head of each power entry with that of the next entry.
			MathNode n2 = Cell.cdr(n1);
			if (n2 == null) {
				return false;
			}
			MathNode p1 = Cell.headOfHead(n1);
			MathNode p2 = Cell.headOfHead(n2);
			if (MathNode.areEqual(p1, p2)) {
				return true;
			}
			n1 = n2;
		}
	}

	/**
	 * Additionne les exposants entiers des puissances consecutives d'une meme variable.
	 */
	public static MathNode groupPowers(MathNode n1) {
		if (Cell.cdr(n1) == null) {
			return Cell.copy(n1);
		}
		// The exponents of the leading run of entries with the same variable are added, and the
		// rest is handled recursively; for example, x², x³, y gives x⁵, y. An exponent that
		// getSize reports as CachedNumber.sentinelBInt is logged.
		MathNode nm = Cell.second(Cell.car(n1));  
		int eiDic = MathNode.getSize(nm);
		if (eiDic == CachedNumber.sentinelBInt) {
			Log.logError("groupePuisSemblables 1, l'exposant n'est pas un entier");							   
		}
		MathNode p1 = Cell.headOfHead(n1);
		MathNode n2 = Cell.cdr(n1);
		MathNode p2;
		while (n2 != null) {
			p2 = Cell.headOfHead(n2);
			if (MathNode.areEqual(p2, p1)) {
				nm = Cell.second(Cell.car(n2));    
				int n = MathNode.getSize(nm);
				if (n == CachedNumber.sentinelBInt) {
					Log.logError("groupePuisSemblables 2, l'exposant n'est pas un entier");							
				}
				eiDic += n;
				n2 = Cell.cdr(n2);
			} else {
				break;
			}
		}
		MathNode p3 = CachedNumber.intern(eiDic);
		MathNode p4 = new Cell(p1, p3);
		n2 = groupPowers(n2);
		return Cell.cons(p4, n2);
	}

	/**
	 * Vrai si l'expression contient une partie non definie (division par zero, 0^0...).
	 * Le resultat est mis en cache dans un attribut.
	 */
	public static boolean needsSimplify(EditorBlock editor, MathNode n1) {
		MathNode n2 = FormulaParser.unwrapRoot(n1);
		// A for node is never undefined. A cached attribute answers next: labelTrue means true,
		// and any other value means false.
		if (n2 == LabelKeys.labelFor) {
			return false;
		}
		MathNode p = MathNode.getAttributeNode(n1, LabelKeys.labelUndefined); 
		if (p != null) {
			if (p == LabelKeys.labelTrue) {
				return true;
			} else {
				return false;
			}
		}
		if (n2 == LabelKeys.labelPower || n2 == LabelKeys.labelDivide) {
			MathNode n3 = FormulaParser.getFirstChild(n1);
			MathNode n4 = FormulaParser.getSecondChild(n1);
			// 0^0 and division by an approximate zero return true before caching. A power with a
			// negated or plus-minus exponent is then judged by its base, and the cached flag lands
			// on that base.
			boolean secondNul = ComplexNumber.isZeroValue(evaluateApprox(editor, n4));
			if (n2 == LabelKeys.labelPower && secondNul && ComplexNumber.isZeroValue(evaluateApprox(editor, n3))) {
				return true;
			}
			if (n2 == LabelKeys.labelDivide && secondNul) {
				return true;
			}
			if (n2 == LabelKeys.labelPower && (n4.getLeft() == LabelKeys.labelMinus || n4.getLeft() == LabelKeys.labelPlusMinus)) {
				n1 = n3;
				n2 = n1.getLeft();
			}
		}
		boolean rep;
		if (n1 instanceof SymbolBox) {
			rep = false;
		} else if (n2 != LabelKeys.labelNat && n2 != LabelKeys.labelVar) {
			// A constant node that is not strictly negative, not a labelNumber, and fails to
			// approximate is undefined. Any other node inherits the answer from its children
			// through anyNeedsSimplify.
			if (FormulaParser.isEstimatedConstant(n1, null) && !FormulaParser.isStrictlyNegative(n1) && n2 != LabelKeys.labelNumber
					&& evaluateApprox(editor, n1) == LabelKeys.labelError) {
				rep = true;
			} else {
				rep = anyNeedsSimplify(editor, n1.getParent());
			}
		} else {
			rep = false;
		}
		MathNode.setAttribute(n1, StringUtils.getFlagValueOrDefault(rep), LabelKeys.labelUndefined);
		return rep;
	}

	public static boolean anyNeedsSimplify(EditorBlock editor, MathNode n1) {
		// Stops at the first child found undefined; an empty list gives false.
		while (n1 != null) {
			MathNode a = Cell.car(n1);  
			if (needsSimplify(editor, a)) { 
				return true;
			}
			n1 = Cell.cdr(n1);
		}
		return false;
	}

	/**
	 * Verifie numeriquement une suite de comparaisons a = b < c ...
	 * Retourne true, false ou error.
	 */
	public static MathNode checkOrdering(EditorBlock editor, MathNode n1) { 
		MathNode listArg = n1.getParent();
		MathNode A = simplifyWithFlag(editor, Cell.car(listArg), -1, true);
		if (!ComplexNumber.isReal(A)) { 
			return LabelKeys.labelError; 
		}
		double a = ComplexNumber.getRealIfReal(A);
		MathNode listArg1 = Cell.cdr(listArg);
		// Arguments and comparators are walked in step, and each b becomes the next a, so a < b <=
		// c checks a<b and then b<=c. For a = b = 2, = passes but < fails, since 2 > 2 - epsilon.
		MathNode lc = Cell.cdr(n1.getRight()); //liste des comparateurs
		while (listArg1 != null) {
			MathNode B = simplifyWithFlag(editor, Cell.car(listArg1), -1, true);
			if (!ComplexNumber.isReal(B)) {
				return LabelKeys.labelError; 
			}
			double b = ComplexNumber.getRealIfReal(B);
			MathNode ce = Cell.car(lc);
			if (ce == LabelKeys.labelEqual) {
				if (Math.abs(a - b) > AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else if (ce == LabelKeys.labelDifferent) { 
				if (Math.abs(a - b) <= AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else if (ce == LabelKeys.labelLess) {
				if (a > b - AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else if (ce == LabelKeys.labelLessOrEqual) {
				if (a > b + AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else if (ce == LabelKeys.labelGreater) {
				if (a < b + AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else if (ce == LabelKeys.labelGreaterOrEqual) {
				if (a < b - AppConfig.epsilon) {
					return LabelKeys.labelFalse;
				}
			} else {
				return LabelKeys.labelFalse;
			}
			a = b;
			listArg1 = Cell.cdr(listArg1);
			lc = Cell.cdr(lc);
		}
		return LabelKeys.labelTrue;
	}

	/**
	 * Evalue non, et, ou sur les conditions arguments.
	 */
	public static MathNode combineLogical(EditorBlock editor, MathNode n1) {
		MathNode op = FormulaParser.unwrapRoot(n1);
		// An operand that is already true or false is returned as it is.
		if (op == LabelKeys.labelTrue || op == LabelKeys.labelFalse) {
			return op;
		}
		MathNode np = n1.getParent();
		while (np != null) {
			MathNode fc = Cell.car(np);
			MathNode p1 = evaluateCondition(editor, fc);
			if (p1 == LabelKeys.labelError) {
				return LabelKeys.labelError;
			} else if (op == LabelKeys.labelNot) {
				if (p1 == LabelKeys.labelFalse) {
					return LabelKeys.labelTrue;
				} else {
					return LabelKeys.labelFalse;
				}
			} else if (op == LabelKeys.labelNatAnd && p1 == LabelKeys.labelFalse) {
				return LabelKeys.labelFalse;
			}
			if (op == LabelKeys.labelNatOr && p1 == LabelKeys.labelTrue) {
				return LabelKeys.labelTrue;
			}
			np = Cell.cdr(np);
		}
		if (op == LabelKeys.labelNatAnd) {
			return LabelKeys.labelTrue;
		} else if (op == LabelKeys.labelNatOr) {
			return LabelKeys.labelFalse;
		} else {
			// Any other operator gives error once the arguments are used up.
			return LabelKeys.labelError;
		}
	}

	/**
	 * Evalue une condition; retourne true, false ou error.
	 */
	public static MathNode evaluateCondition(EditorBlock editor, MathNode n1) {
		MathNode op = FormulaParser.unwrapRoot(n1); 
		// Only an operator whose result type is labelBoolean is evaluated; any other gives error.
		// combineLogical calls back into this method for each argument, so nested conditions
		// recurse.
		MathNode p1 = MathNode.getAttributeNode(op, LabelKeys.labelResultType);
		if (p1 != LabelKeys.labelBoolean) {
			return LabelKeys.labelError;
		}
		if (op == LabelKeys.labelCompare) {
			return checkOrdering(editor, n1);
		} else if (op == LabelKeys.labelPrime) {
			MathNode a = FormulaParser.getFirstChildUnwrapped(n1);
			p1 = NumberOps.primeTestOf(a);
			return p1;
		}  else if (op == LabelKeys.labelProportional) {
			MathNode n2 = RootSolver.solveFromExpression(editor, n1);
			return n2;
		} else {
			return combineLogical(editor, n1);
		}
	}

	public static boolean isTrue(EditorBlock editor, MathNode nContexte) {
		// Both false and error give false.
		MathNode b = evaluateCondition(editor, nContexte);
		return (b == LabelKeys.labelTrue);
	}

	/**
	 * Vrai si la condition est verifiee pour chaque element de la liste n.
	 */
	public static boolean allSatisfy(EditorBlock editor, MathNode n, MathNode largeurlistPossib) { 
		MathNode liste1 = n;
		MathNode liste2 = largeurlistPossib;
		while (liste1 != null) {
			MathNode n2 = Cell.car(liste1);
			// Elements that are labelNumber are skipped. Each other element is substituted at
			// position 0 of largeurlistPossib and tested. An empty list gives true.
			if (n2.getLeft() != LabelKeys.labelNumber) {
				MathNode n3 = Unifier.substituteAt(liste2, 0, n2);
				boolean verify = isTrue(editor, n3);
				if (!verify) {
					return false;
				}
			}
			liste1 = Cell.cdr(liste1);
		}
		return true;
	}

	/**
	 * Puissance k d'un polynome.
	 */
	public static MathNode powerOf(int k, MathNode c1) {
		MathNode m1 = null;
		MathNode resultat = null;
		// k of 0 gives the constant 1. From k = 2 on, the method does k-1 multiplications with
		// addSums and stops multiplying once a result is labelError; for k = 3 it computes c1·c1
		// and then c1·c1².
		if (k == 0) {
			resultat = Cell.wrapNumber(1);
		} else if (k == 1) {
			resultat = c1;
		} else {
			resultat = c1;
			m1 = c1;
			for (int i = 1; i < k; i++) {
				if (resultat != LabelKeys.labelError) {
					resultat = addSums(m1, resultat);
				}
			}
		}
		return resultat;
	}

	/**
	 * Multiplie chaque monome par kh, en supprimant les monomes devenus nuls.
	 */
	public static MathNode substituteValue(double kh, MathNode nKH) {	
		if (nKH == null) {
			return null;
		}
		MathNode Ac = Cell.car(nKH);
		// Every coefficient is scaled by kh, and monomials that become zero are dropped, so kh 0
		// gives null. The order of the monomials is kept.
		MathNode Bc = ComplexNumber.scale(kh, Cell.car(Ac));
		if (ComplexNumber.isZeroValue(Bc)) {
			return substituteValue(kh, Cell.cdr(nKH));
		}
		return Cell.cons(Cell.cons(Bc, Cell.cdr(Ac)), substituteValue(kh, Cell.cdr(nKH)));
	}
	
}
