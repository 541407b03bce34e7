/*
 * Builds one named simplification step for a step-by-step algebra editor, or expands and reduces
 * an expression, working on MathNode trees whose operands are Cell lists. simplifyWithSteps tries
 * a numeric formatting pass, then like-term and like-factor recombination (simplifySumOrProduct),
 * then sign, neutral-element and parenthesis rules (simplifyParenthesized), and appends the first
 * successful step to the current step list. Recombination runs through simplifyRepeated,
 * simplifyDepth, simplifyOnce and expandPower down to simplifyOperation and simplifyChildren,
 * while simplifyProductWithName holds the small local rewrite rules. Callers share a one-element
 * int array holding a step code (0 simplification, 1 numeric, 2 like terms, 3 like factors, 4
 * expand and reduce), merged by recordStep, and an optional int array that CostCounter fills. How
 * deep the expansion goes is set by CalcResolver.getLimit, read as 0 to 3.
 */
package app.algebra.factor;

import algebra.dynamic.rules.LimitSolver;
import algebra.dynamic.rules.SolveurAlgebrique;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.Symbol;
import app.layout.SymbolBox;

/**
 * Has no fields and every member is static, so the only mutable state is the arrays and Cell lists
 * that callers pass in.
 */
public class Simplifier {
	
	/**
	 * Returns etapeCourante with at most one step added, or unchanged when no rule applies. Steps
	 * are tried in a fixed order, and the first one that adds something wins. Numeric formatting
	 * (SolveurAlgebrique.formaterCalcul) runs before the like-term rules for constant lines and
	 * after them for other lines. The parenthesis rules always run last.
	 */
	public static MathNode simplifyWithSteps(EditorBlock editeurParent,
			MathNode etapeCourante, MathNode ligneAVerifier,
			boolean autoriseFacteurCommun, MathNode numDenCourant,
			MathNode etapePrecedente, MathNode prec, MathNode prec2,
			MathNode currentNumDen, int option, boolean negatif) {
		
		// A line is atomic when prec is an estimated constant with no active node. This flag alone
		// decides whether formatting comes before or after the recombination rules.
		boolean etapeAtomique = FormulaParser.isEstimatedConstant(prec, null) && !FormulaParser.containsActive(prec);
		if (etapeAtomique && option > 0) {
			// formaterCalcul signals success only by making the list longer, so the length is read
			// first and compared afterwards.
			int d = Cell.length(etapeCourante);
			etapeCourante = SolveurAlgebrique.formaterCalcul(editeurParent,
					etapeCourante, ligneAVerifier, etapePrecedente,
					prec, CalcResolver.getSize(editeurParent), 0);
			if (Cell.length(etapeCourante) > d) {
				return etapeCourante;
			}
		}
		// A null result means no like terms or like factors were combined, so control passes on to
		// the next rule.
		MathNode facteur = simplifySumOrProduct(editeurParent, autoriseFacteurCommun,
				numDenCourant, etapePrecedente, prec, prec2, currentNumDen);
		if (facteur != null) {
			return (Cell.append2(etapeCourante, facteur));
		}

		// Non-atomic lines are formatted only after the algebraic grouping failed, so grouping has
		// priority over numeric formatting for them.
		if (!etapeAtomique && option > 0) {
			int d = Cell.length(etapeCourante);
			etapeCourante = SolveurAlgebrique.formaterCalcul(editeurParent,
					etapeCourante, ligneAVerifier, etapePrecedente,
					prec, CalcResolver.getSize(editeurParent), 0);
			if (Cell.length(etapeCourante) > d) {
				return etapeCourante;
			}
		}

		// This is the last rule tried; negatif is passed through unchanged.
		facteur = simplifyParenthesized(editeurParent, autoriseFacteurCommun, numDenCourant,
				etapePrecedente, prec, prec2, currentNumDen, negatif);
		if (facteur != null) {
			return (Cell.append2(etapeCourante, facteur));
		}
		
		return (etapeCourante);

	}
	
	/**
	 * Returns a step cell (name, previous line, new expression, null, calcStepTag) or null. When
	 * autoriseFacteur is set and currentNumDen has the same kind of root as prec (a sum against a
	 * sum or difference, or a product against a product), currentNumDen is tried first with prec2
	 * as its previous line. Otherwise prec itself is used. A difference whose second operand is a
	 * sum gets one more attempt on a line rebuilt from prec2.
	 */
	public static  MathNode simplifySumOrProduct(EditorBlock editeurParent,
			boolean autoriseFacteur, MathNode numDenCourant, MathNode etapePrecedente,
			MathNode prec, MathNode prec2, MathNode currentNumDen) {
		MathNode math = null;
		String nomEtape = "";

		MathNode champPrec = prec;
		// A line whose labelWithLimit attribute is CachedNumber.one is passed through
		// LimitSolver.normalizeNested first, because simplifyDepth returns unchanged any line that
		// still carries that attribute.
		if (MathNode.getAttributeNode(champPrec, LabelKeys.labelWithLimit) == CachedNumber.one) {
			champPrec = LimitSolver.normalizeNested(champPrec);
		}
		MathNode champPrec2 = currentNumDen;
		if (MathNode.getAttributeNode(champPrec2, LabelKeys.labelWithLimit) == CachedNumber.one) {
			champPrec2 = LimitSolver.normalizeNested(champPrec2);
		}
		// modeCalcul is raised by callees through recordStep. It is reset to 0 before each new
		// attempt so that a failed attempt never names the step that follows.
		int[] modeCalcul = new int[1];
		MathNode containerOp = champPrec.getLeft();

		// containerOp is read from the original prec even after champPrec is reassigned below.
		// Both flags therefore describe prec's root operator, checked against currentNumDen's
		// root.
		boolean nouvelleRegleSum = autoriseFacteur
				&& (containerOp == LabelKeys.labelPlus || containerOp == LabelKeys.labelMinus)
				&& champPrec2 != null && champPrec2.getLeft() == LabelKeys.labelPlus;
		boolean nouvelleRegleProd = autoriseFacteur
				&& containerOp == LabelKeys.labelMultiply && champPrec2 != null
				&& champPrec2.getLeft() == LabelKeys.labelMultiply;
		// The full repeated simplification is tried before the plain one-level recombinations.
		if (nouvelleRegleSum || nouvelleRegleProd) {
			math = simplifyRepeated(editeurParent, champPrec2, CalcResolver.getSize(editeurParent), modeCalcul);
		}
		
		if (math == null && nouvelleRegleSum) {
			modeCalcul[0] = 0;
			math = trySimplifyFactors(editeurParent, champPrec2, modeCalcul);
		}

		if (math == null && nouvelleRegleProd) {
			modeCalcul[0] = 0;
			math = trySimplifyProduct(editeurParent, champPrec2, modeCalcul);
		}
		
		// After a success on currentNumDen, the previous line becomes prec2 and the comparison
		// baseline becomes champPrec2. This makes the equality test at the end compare against the
		// expression that was actually rewritten.
		if (math != null) { 
			etapePrecedente = prec2; 
			champPrec = champPrec2;
		}
		
		// Fallback on prec itself. Only a '+' root tries like-term addition here, and only a '×'
		// root tries like-factor multiplication.
		if (math == null) {
			modeCalcul[0] = 0;
			math = simplifyRepeated(editeurParent, champPrec,
					CalcResolver.getSize(editeurParent), modeCalcul);
			
			if ((math == null) && (containerOp == LabelKeys.labelPlus)) {
				modeCalcul[0] = 0;
				math = trySimplifyFactors(editeurParent, champPrec, modeCalcul);
			}
			if ((math == null) && (containerOp == LabelKeys.labelMultiply)) {
				modeCalcul[0] = 0;
				math = trySimplifyProduct(editeurParent, champPrec, modeCalcul);
			}
			
		}
		
		// difference dont le second terme est une somme: on reprend la ligne precedente
		if (math == null && nouvelleRegleSum  
				&& containerOp == LabelKeys.labelMinus) {
			// k is the size number held by the last element of the previous step and must be
			// positive. prec2 gets a labelM cell of k-1 and k appended, and the result is reduced
			// with ExprOps.simplify before the like-term, like-factor and neutral-element rules
			// are tried on it.
			int k = CachedNumber.getSize(Cell.lastElement(etapePrecedente));
			if (k > 0 && champPrec2.getLeft() == LabelKeys.labelPlus) {
				MathNode ligne1 = Cell.append2(prec2, new Cell(LabelKeys.labelM, 
						CachedNumber.intern(k-1), CachedNumber.intern(k)));
				
				MathNode ligne2 = ExprOps.simplify(ligne1, numDenCourant);
				
				if ((math == null) && (ligne2.getLeft() == LabelKeys.labelPlus)) {
					modeCalcul[0] = 0;
					math = trySimplifyFactors(editeurParent, ligne2, modeCalcul);
				}
				if ((math == null) && (ligne2.getLeft() == LabelKeys.labelMultiply)) {
					modeCalcul[0] = 0;
					math = trySimplifyProduct(editeurParent, ligne2, modeCalcul);
				}
				// simplifyProductWithName returns its own rule name in modeCalcul2, and that name
				// takes precedence over the numeric-code mapping below.
				if (math == null) {
					String[] modeCalcul2 = { "" };
					math = simplifyProductWithName(editeurParent, ligne2, modeCalcul2);
					if (math != null) {nomEtape = modeCalcul2[0];}
				}
				// ligne1 is recorded as the previous line and ligne2 as the baseline, so the
				// emitted step starts from the rebuilt line.
				if (math != null) { 					
					etapePrecedente = ligne1; 
					champPrec = ligne2;
				}					
			}
		}

		// The code is turned into a step name only when no rule name was set. For example,
		// recordStep(2) followed by recordStep(3) leaves 4, which gives "developpement_reduction".
		if (nomEtape.equals("")) {
			if (modeCalcul[0] == 0)
				nomEtape = "simplification";
			else if (modeCalcul[0] == 1)
				nomEtape = "calcul_num";
			else if (modeCalcul[0] == 2)
				nomEtape = "addition_termes_semblables";
			else if (modeCalcul[0] == 3)
				nomEtape = "multiplication_facteurs_semblables";
			else
				nomEtape = "developpement_reduction";
		}

		// A result equal to the baseline gives null, so no step that changes nothing is ever
		// emitted.
		if (math != null && !MathNode.areEqual(math, champPrec)) {
			return (new Cell(Symbol.ofEscaped(nomEtape), etapePrecedente, FormulaParser
					.stripLeadingSpace(math), null, CachedNumber.calcStepTag));
		} 
		return null;
	}

	/**
	 * Applies the sign and neutral-element rules of simplifyProductWithName, and then parenthesis
	 * removal. If currentNumDen has the same '×' or '+' root as prec, it is worked on instead,
	 * with prec2 as the previous line. The step it returns is tagged ruleStepTag rather than
	 * calcStepTag.
	 */
	public static MathNode simplifyParenthesized(EditorBlock editeurParent,
			boolean autoriseFacteur, MathNode numDenCourant, MathNode etapePrecedente,
			MathNode prec, MathNode prec2, MathNode currentNumDen, boolean negatif) {

		MathNode math;
		MathNode opRacine = prec.getLeft();

		String[] modeCalcul = { "" };
		String nomEtape = "";

		MathNode champPrec = prec, champPrec2 = etapePrecedente;
		if (currentNumDen != null && (opRacine == LabelKeys.labelMultiply || opRacine == LabelKeys.labelPlus)
				&& currentNumDen.getLeft() == opRacine) {
			champPrec = currentNumDen;
			champPrec2 = prec2;
		}
		math = simplifyProductWithName(editeurParent, champPrec, modeCalcul);
		nomEtape = modeCalcul[0];
		// prec and etapePrecedente are rebound so that both the final no-change test and the
		// step's previous line refer to the line that was actually rewritten.
		if (math != null) {
			prec = champPrec;
			etapePrecedente = champPrec2;
		}

		// This test uses the root of the original prec, and math is null here, so prec has not
		// been rebound.
		if ((math == null) && (opRacine == LabelKeys.labelParenthesis)) {
			if (etapePrecedente == null) {
				nomEtape = "suppr_parentheses";
				math = FormulaParser.stripLeadingSpace(prec);
			} else {
				// k is read as an operand position from the last element of the previous step. The
				// previous line without that element is simplified, and the stripped prec is
				// placed at position k of its operand list.
				int k = CachedNumber.getSize(Cell.lastElement(etapePrecedente));	
				MathNode precedent = Cell.allButLast(etapePrecedente);
				MathNode ligneAV = ExprOps.simplify(precedent, numDenCourant);

				// When the rebuilt line is a matrix row (labelMatrixLi), only the parentheses of
				// prec are stripped and the line itself is left alone.
				if (ligneAV.getLeft() == LabelKeys.labelMatrixLi) {
					nomEtape = "suppr_parentheses";
					math = FormulaParser.stripLeadingSpace(prec);
				}
				else if (!FormulaParser.isMatchingType(ligneAV.getLeft())) {
					// setAt is applied to the list returned by Cell.copy rather than to ligneAV's
					// own operand list. The list is then rebuilt with ligneAV's operator, right
					// field and text.
					MathNode nd = Cell.setAt(
				        	Cell.copy(ligneAV.getParent()),
				        	k,
				        	FormulaParser.stripLeadingSpace(prec));
					
					MathNode nouvelleLigne = FormulaParser.buildChecked(ligneAV.getLeft(), 
							ligneAV.getRight(), nd, ligneAV.getText());
					// If the rebuilt line equals ligneAV, nothing was unwrapped and no parenthesis
					// step is produced.
					if (!MathNode.areEqual(nouvelleLigne, ligneAV)) {
						nomEtape = "suppr_parentheses";
						math = nouvelleLigne;
						etapePrecedente = precedent;
						prec = ligneAV;
					}
				}
			}
		}

		if (math != null && !MathNode.areEqual(math, prec)) {
			return (new Cell(Symbol.ofEscaped(nomEtape),
					etapePrecedente, math, null, CachedNumber.ruleStepTag));
		}
		return null;
	}

	/**
	 * Like-term recombination with no cost counter. It returns the input unchanged when the root
	 * is not '+' or the preference blocks the rule.
	 */
	public static MathNode simplifyFactors(EditorBlock editeurParent, MathNode ligne, int[] premierCalcul) {
		return (simplifySumTerms(editeurParent, ligne,premierCalcul, null ));
	}

	/**
	 * Returns null instead of an unchanged line, so callers can chain rules on "math == null".
	 */
	public static  MathNode trySimplifyFactors(EditorBlock editeurParent, MathNode ligne, int[] premierCalcul) {
		MathNode math;
		math = simplifySumTerms(editeurParent, ligne,premierCalcul, null );
		if (MathNode.areEqual(math, ligne)) {
			return null;
		}
		return (math);
	}

	/**
	 * Passes the optional cost counter through. A null counter means no cost is accumulated.
	 */
	public static  MathNode simplifySumTerms(EditorBlock editeurParent, MathNode ligne,
			int[] modeCalcul, int[] compteur) {
		return simplifyOperation(editeurParent, LabelKeys.labelPlus, ligne, modeCalcul, compteur);
	}

	/**
	 * Same null-on-no-change contract as trySimplifyFactors, for products.
	 */
	public static  MathNode trySimplifyProduct(EditorBlock editeurParent, MathNode ligne,
			int[] premierCalcul) {
		MathNode math;
		math = simplifyProductTerms(editeurParent, ligne, premierCalcul, null );
		if (MathNode.areEqual(math, ligne)) {
			return null;
		}
		return (math);
	}

	public static  MathNode simplifyProductTerms(EditorBlock editeurParent, MathNode ligne,
			int[] modeCalcul, int[] compteur) {
		return simplifyOperation(editeurParent, LabelKeys.labelMultiply, ligne, modeCalcul, compteur);
	}

	// ------------------- recombiner a+b + c+d ou a*b*c*d --------------
	 
	public static MathNode simplifyOperation(EditorBlock editeurParent,
			MathNode op, MathNode ligne, int[] premierCalcul, int[] compteurT) {
		
		// Only a line whose root is exactly op is recombined. Any other line is returned as it is,
		// and so is any line the user preference blocks.
		if (ligne.getLeft() != op) {
			return (ligne);
		}
		
		MathNode math;
		String v = "";
		// The user preference is read by its name. "non" disables the rule, and "plusieurs" also
		// allows lines with more than two operands. For example, a three-operand sum with any
		// value other than "plusieurs" is returned unchanged.
		if (op == LabelKeys.labelPlus) {
			v = CalcResolver.evaluateString(editeurParent, 
					"addition_termes_semblables");
		}
		else {
		  v = CalcResolver.evaluateString(editeurParent, 
					"multiplication_facteurs_semblables");
		}
		
		boolean go = false;
		
		if (!v.equals("non")) {
			int nbF = FormulaParser.getChildCount(ligne);
			if (nbF > 2) { 
				go = v.equals("plusieurs");
			}
			else go = true;
		}
		
		if (!go) { return ligne;}

		else {

			// First pass: each operand is normalized with ProductSimplifier.simplifyMultiplication
			// and merged into nl. A single null from that call aborts the whole recombination, and
			// the original line is returned.
			MathNode lm = ligne.getParent();
			MathNode nl = null;
			
			while (lm  != null) {
				MathNode champ0 = Cell.car(lm);
				MathNode v2 = ProductSimplifier.simplifyMultiplication(editeurParent, champ0, false);
				// A power operand adds 6 to the cost counter when its exponent fails
				// FormulaParser.isHF, or passes isUnit or isPlaceholder.
				if (champ0.getLeft() == LabelKeys.labelPower) {
					MathNode champ2 = FormulaParser.getSecondChild(champ0);
					if (!FormulaParser.isHF(champ2)
							|| MathLayoutBuilder.isUnit(champ2) || MathLayoutBuilder.isPlaceholder(champ2)) {
						CostCounter.increment(compteurT, 6);
					}
				}
				if (v2 != null) {
					// In a product, when the second item of v2 is not an estimated constant, its
					// first item (unless isUnit) is merged on its own as a separate entry. That
					// slot in v2 is then blanked with an empty text node, so the item is not
					// counted twice.
					if ((op == LabelKeys.labelMultiply)
							&& !FormulaParser.isEstimatedConstant(Cell.second(v2), null)) {
						MathNode v0 = Cell.car(v2);
						if (!MathLayoutBuilder.isUnit(v0)) {
							nl = simplifyChildren(editeurParent, op, nl, new Cell(v0, 
									FormulaParser.emptyNode(), MathLayoutBuilder.makeIdentNode("")),
									v0.getLeft() == LabelKeys.labelDivide
									&& MathLayoutBuilder.isUnit(FormulaParser.getFirstChild(v0)),
									premierCalcul, compteurT);
							Cell.setCar(v2, MathLayoutBuilder.makeTextNode(""));
						}
					}
					
					// simplifyChildren either folds v2 into an entry that is already in nl or
					// appends it.
					nl = simplifyChildren(editeurParent, op, nl, v2, false, premierCalcul, compteurT);

				} else {
					return (ligne);
				}
				lm = Cell.cdr(lm);
			}
			
			// Second pass: each combined entry is reduced with simplifyProduct. Entries that
			// became placeholders are dropped from sums, and entries that became units are dropped
			// from products.
			MathNode nl2 = null;

			lm = nl;
			while (lm != null) {
				MathNode champNl = Cell.car(lm);
				champNl = ProductSimplifier.simplifyProduct(editeurParent, champNl);
				if (op == LabelKeys.labelPlus && !MathLayoutBuilder.isPlaceholder(champNl)
						|| op == LabelKeys.labelMultiply
						&& !MathLayoutBuilder.isUnit(champNl)) {
					nl2 = Cell.append2(nl2, champNl);
				}

				lm = Cell.cdr(lm);
			}

			if (op == LabelKeys.labelPlus) {
				math = MathLayoutBuilder.parseDefaultWidth(nl2,ligne.getText());
			} else {
				math = MathLayoutBuilder.wrapInRow(nl2, ligne.getText());
			}

			// If the result still has the same operator and no fewer operands, it counts as no
			// progress and the original line is kept. For example, three operands that merge into
			// two are accepted, while three that stay three are rejected.
			if (math.getLeft() == op
					&& FormulaParser.getChildCount(math) >= FormulaParser.getChildCount(ligne)) {
				return (ligne);
			}
			return (math);
		}
	}
	
	/**
	 * Tries to combine v0 with each entry of lm in turn. On the first success the entry is
	 * replaced in place with setCar and lm is returned, so later entries are never tried. If no
	 * entry combines, v0 is appended. mode is 8 while costs are counted and the editor size
	 * otherwise.
	 */
	public static MathNode simplifyChildren(EditorBlock editeurParent, MathNode op,
			MathNode lm, MathNode v0, boolean somePlus, int[] premierCalcul, int[] compteurT) {

		MathNode nl2 = lm;
		MathNode v2;
		int mode = 0;
		if (compteurT != null) {
			mode = 8;
		} else {
			mode = CalcResolver.getSize(editeurParent);
		}

		while (nl2 != null) {
			MathNode v1 = Cell.car(nl2);
			if (op == LabelKeys.labelPlus) {
				v2 = ProductSimplifier.multiplyFactors(editeurParent, v1, v0, mode, false, compteurT);
			} else {
				v2 = ProductSimplifier.multiplyWithHint(editeurParent, v1, v0, 
						mode, somePlus, compteurT != null, false, null);
			}
			if (v2 != null) {
				Cell.setCar(nl2, v2);
				// The step code depends on the second items of both entries. If both are trivial,
				// the code is 1 (cost 2). In a sum it is 2 (cost 7). If exactly one is trivial it
				// is 0, with cost 2 unless the other entry's first item is a unit. Otherwise it is
				// 3 (cost 6).
				boolean champ_0 = isTrivialTerm(Cell.second(v0));
				boolean champ_1 = isTrivialTerm(Cell.second(v1));
				int modeCalcul;
				if (champ_0 && champ_1) {
					modeCalcul = 1;
					CostCounter.increment(compteurT, 2);
				} else if (op == LabelKeys.labelPlus) {
					modeCalcul = 2;
					CostCounter.increment(compteurT, 7);
				}
				else if (champ_0) {
					modeCalcul =  0;
					if (!MathLayoutBuilder.isUnit(Cell.car(v1))) {
						CostCounter.increment(compteurT, 2);
					}
				} else if (champ_1) {
					modeCalcul = 0;
					if (!MathLayoutBuilder.isUnit(Cell.car(v0))) {
						CostCounter.increment(compteurT, 2);
					}
				} else {
					modeCalcul = 3;
					CostCounter.increment(compteurT, 6);
					
				}
				// recordStep merges this code with earlier ones, so a sum that combines both like
				// terms and like factors ends up with code 4.
				recordStep(premierCalcul, modeCalcul);
				return (lm);
			} else {
				nl2 = Cell.cdr(nl2);
			}
		}
		// Costs for an entry that was merely appended are counted by CostCounter.countCost, and
		// only when a counter was passed.
		if (compteurT != null) {
			CostCounter.countCost(editeurParent, (Cell.car(v0)), true, compteurT);
		}
		return (Cell.append2(lm, v0));
	}

	/**
	 * The option argument is handed on as the editor size by its callers. Returns null when
	 * simplifyDepth changes nothing.
	 */
	public static MathNode simplifyRepeated(EditorBlock editeurParent, MathNode ligne,
			int option, int[] premierCalcul) {

		int mda = CalcResolver.getLimit(editeurParent);
		MathNode math = simplifyDepth(editeurParent, ligne, mda, option, premierCalcul, null);
		if (MathNode.areEqual(math, ligne)) {
			return null;
		}
		return (math);
	}

	/**
	 * Uses a throwaway mode array and never maps "no change" to null, so it always returns an
	 * expression.
	 */
	public static  MathNode simplifyRepeatedly(EditorBlock editeurParent, MathNode ligne,
			int option) {
		int[] s = new int[1];
		int mda = CalcResolver.getLimit(editeurParent);
		MathNode math = simplifyDepth(editeurParent, ligne, mda, option, s, null);
		return (math);
	}
	
	public static MathNode simplifyDepth(
			EditorBlock editeurParent, MathNode ligne, int mda, int option,
			int[] premierCalcul, int[] compteurT) {
		
		// Any line carrying a labelWithLimit attribute is returned untouched.
		if (MathNode.getAttributeNode(ligne, LabelKeys.labelWithLimit) != null) {
			return (ligne);
		}
		
		MathNode ligneOriginale = ligne;
		MathNode math = null;

		// With limit 3, simplifyOnce is repeated until it gives null, an error, or an equal line.
		// After 8 successful passes the counter reaches 9, a trace line is printed, and the last
		// result, already stored in ligne and math, is returned.
		if (mda == 3) {
			// au plus 8 passes successives
			int compteur = 1;
			while (true) {
				if (compteur > 8) {
					System.out.println("devel(8) " + ligneOriginale);
					break;
				}
				math = simplifyOnce(editeurParent, ligne, option, premierCalcul, compteurT);
				if (math != null && math != LabelKeys.labelError && !MathNode.areEqual(math, ligne)) {
					ligne = math;
					compteur++;
					continue;
				}
				// compteur still being 1 means the first pass changed nothing, so the step code is
				// reset to 0.
				if (compteur == 1) {
					premierCalcul[0] = 0;
				}
				return (ligne);
			}
		} else if (mda == 2) {
			// With limit 2 there is one pass of simplifyOnce. Any other nonzero limit uses
			// expandPower alone, and limit 0 returns the line unchanged.
			math = simplifyOnce(editeurParent, ligne, option, premierCalcul, compteurT);
		} else if (mda != 0) {
			math = expandPower(editeurParent, ligne, premierCalcul, compteurT);
		}

		if ((math != null) && (math != LabelKeys.labelError)) {
			return (math);
		}
		
		return (ligne);

	}

	/**
	 * Simplifie recursivement les operandes de ligne puis recombine
	 * la somme ou developpe le resultat, selon la limite de l'editeur.
	 */
	public static  MathNode simplifyOnce(EditorBlock editeurParent,
			MathNode ligne, int option, int[] premierCalcul, int[] compteurT) {

		// Symbol boxes, matrices and labelNat nodes are never rewritten. With limit 0 only
		// estimated-constant lines go on.
		if (ligne instanceof SymbolBox) {
			return (ligne);
		}
		if (ligne.getLeft() == LabelKeys.labelMatrix) {
			return (ligne);
		}
		if (ligne.getLeft() == LabelKeys.labelNat) {
			return (ligne);
		}
		
		int modeSimp = CalcResolver.getLimit(editeurParent);
		if ((modeSimp == 0) && (!FormulaParser.isEstimatedConstant(ligne, null))) {
			return (ligne); 
		}

		MathNode math = null;
		boolean developper = true;
		boolean heuristiqueDeveloppement = true;
		// normalizedFraction acts as a gate. An error disables every rewrite except the
		// developable rule, and a second item equal to the constant 1 sets regleDBLN, which forces
		// recursion at any limit.
		MathNode resultat = ExprSimplifier2.normalizedFraction(editeurParent, ligne);
		boolean regleDBLN = false;

		if (resultat == LabelKeys.labelError) {
			developper = false;
			heuristiqueDeveloppement = false;
		} else if (!RootSolver.isConstantEqualTo(Cell.second(resultat), 1)) {
			developper = false;
		} else {
			regleDBLN = true;
		} 
		// The operator's labelDevelopable attribute defaults to -1, and it only permits recursion
		// when the limit is 3.
		int complexite = MathNode.getAttributeIntOr(ligne.getLeft(), LabelKeys.labelDevelopable, -1);

		if (
				(regleDBLN) 
				|| ((heuristiqueDeveloppement) &&  (modeSimp  >= 2 ))
				|| ((complexite >= 1) &&  (modeSimp  == 3 )) ){

			MathNode valeurOperateur = ligne.getLeft();
			MathNode lm = ligne.getParent();
			MathNode nl = null;
			
			while (lm != null) {
				// Each operand is stripped of leading space, top-simplified if it is not simple,
				// simplified recursively, and top-simplified again. Error results from simplifyTop
				// are ignored and the previous value is kept.
				MathNode Champ1 = FormulaParser.stripLeadingSpace(Cell.car(lm));
				MathNode operateurEnfant = Champ1.getLeft();
				
				// A quotient with a derivative (labelDiff or labelPartial) operand is returned
				// whole, without simplifying any operand.
				if ((valeurOperateur == LabelKeys.labelDivide)
					&& ((operateurEnfant == LabelKeys.labelDiff) 
						|| (operateurEnfant == LabelKeys.labelPartial))) {
					return ((ligne));
				}
				
				if (!FormulaParser.isSimpleTerm(Champ1)) {
					MathNode c3_0 = ExprSimplifier2.simplifyTop(editeurParent, Champ1, CalcResolver.getSize(editeurParent));
					if (c3_0 != LabelKeys.labelError) {
						Champ1 = c3_0;
					}
				}
				
				MathNode ligne3 = simplifyOnce(editeurParent, Champ1,
						option, premierCalcul, compteurT);
				if (ligne3 == null) {
					ligne3 = Champ1;
				}
				
				if (!FormulaParser.isSimpleTerm(ligne3)) {

					MathNode c3 = ExprSimplifier2.simplifyTop(editeurParent, ligne3, CalcResolver.getSize(editeurParent));
					if (c3 != LabelKeys.labelError) {
						ligne3 = c3;
					}
				}
				
				nl = Cell.append2(nl, ligne3);
				
				lm = Cell.cdr(lm);
			}
			
			MathNode champ1 = FormulaParser.buildChecked(valeurOperateur, ligne.
					getRight(), nl, ligne.getText());
			
			// A rebuilt sum is recombined term by term. Any other operator goes to expandPower for
			// expansion.
			if (valeurOperateur == LabelKeys.labelPlus) {
				math = simplifySumTerms(editeurParent, champ1,premierCalcul, compteurT);
			} else {
				math = expandPower(editeurParent, champ1, premierCalcul, compteurT);
			}

			if (math != null) {
				return (math);
			} else {
				return (champ1);
			}

		} else {
			return (ligne);
		}
	}

	/**
	 * Gives a rough degree score used to limit expansion. Constants score 0 and variables 1. Unary
	 * minus, unary plus and parentheses pass the score through, as does division by a constant,
	 * while other divisions score 1000. Products add their operands' scores and sums take the
	 * largest. A power of a variable scores 1 whatever its exponent. Another base scores its own
	 * score times the integer from MathUtils.isAtomic, or 1000 if that integer is invalid or
	 * negative. For example, (x+1)(x+2) scores 1+1=2, and if isAtomic yields 3, (x+1)^3 scores 3.
	 */
	private static int complexityOf(MathNode node) {
        if (FormulaParser.isEstimatedConstant(node, null)) {return 0;}
        MathNode op = node.getLeft();
        if (op == LabelKeys.labelVar) {
            return 1;
        }
        MathNode operands = node.getParent();
        MathNode first = Cell.car(operands);
        if (op == LabelKeys.labelMinus || op == LabelKeys.labelUnaryPlus || op == LabelKeys.labelParenthesis) {
        	return complexityOf(first);
        } else {
            MathNode second = Cell.second(operands);
            if (MathNode.getAttributeNode(op, LabelKeys.labelSemantics) == LabelKeys.labelDivide) {
            	if (FormulaParser.isEstimatedConstant(second, null)) {
            		return complexityOf(first);
            	} else {
            		return 1000;
            	}
            } else if (op == LabelKeys.labelPower) {
            	MathNode first2 = first;
            	if (first2.getLeft() == LabelKeys.labelVar) {
            		return 1;
            	} else {
            		int k = MathUtils.isAtomic(second);
                    if (k == CachedNumber.invalidInt || k < 0) {
                    	return 1000;
                    } else {
                    	return complexityOf(first) * k;
                    }
            	}

            } else if (op == LabelKeys.labelPlus || op == LabelKeys.labelMultiply) {
                int total = 0;
                int count = FormulaParser.getChildCount(node);
                for (int i = 0; i < count; ++i) {
                	MathNode child = FormulaParser.getArgAt(node, i);
                	int childComp = complexityOf(child);
                	if (op == LabelKeys.labelMultiply) {
                		total += childComp;
                	}
                	else {
                		total = Math.max(total, childComp);
                	}
                }
                return total;
            } else {
            	return 1000;
            }
        }
	}
	
	/**
	 * Does one expansion step and returns an expression, never null. Simple terms, lines flagged
	 * by needsSimplify and symbol boxes are returned as they are. A leading unary plus or
	 * parenthesis is removed first. Negations, products, quotients of a sum and powers are each
	 * expanded, and a final sum is recombined into like terms.
	 */
	public static  MathNode expandPower(EditorBlock editeurParent, MathNode ligne, int[] premierCalcul,
			int[] compteur) {

		MathNode math;

		if (FormulaParser.isSimpleTerm(ligne)) {
			return (ligne);
		}

		if (ExprSimplifier2.needsSimplify(editeurParent, ligne)) {
			return (ligne);
		}
		
		if (ligne instanceof SymbolBox) {
			return (ligne);
		}

		MathNode resultat = FormulaParser.unwrapRoot(ligne);

		MathNode ligneOriginale = ligne;

		// on enleve un eventuel + ou une parenthese
		if (resultat == LabelKeys.labelUnaryPlus|| resultat == LabelKeys.labelParenthesis) {
			ligne = FormulaParser. getFirstChildUnwrapped(ligne);
			resultat = FormulaParser.unwrapRoot(ligne);
		}
		MathNode champ0 = FormulaParser.stripLeadingSpace(FormulaParser.getFirstChild(ligne));

		// --------------- cas du signe moins ----------------------
		if (resultat == LabelKeys.labelMinus) {
			
			// Minus case: the operand is expanded first. A product then has its coefficients
			// grouped and is negated. A sum is distributed over, with each term combined with
			// makeSpaceOf(ligne) placed before it. Anything else is simply negated.
			resultat = expandPower(editeurParent, champ0, premierCalcul, compteur);

			if (resultat.getLeft() == LabelKeys.labelMultiply) {
				math = simplifyCoefficients(editeurParent, resultat);
				return (Negator.normalizeOperand(math));
				
			} else if (resultat.getLeft() == LabelKeys.labelPlus) {
					
				// A sum is coded 1 (numeric) when FormulaParser.nonZero holds for the line.
				// Otherwise the code is forced to 4, even if a higher code is already stored.
				if (FormulaParser.nonZero(ligne)) {
					recordStep(premierCalcul, 1);
				} else {
					premierCalcul[0] = 4;
				}
				MathNode nl = combineOperands(editeurParent, MathLayoutBuilder.makeSpaceOf(ligne), 
						LabelKeys.labelMultiply, resultat, LabelKeys.labelBefore, Preferences.allowDistribute, false);
				return (simplifyIfNotNull(editeurParent, nl));
			} 
			else 
				return (Negator.normalizeOperand(resultat));
		}
		
		// ---------------------------------------------------------

		MathNode valDenum = FormulaParser.stripLeadingSpace(FormulaParser.getSecondChild(ligne));
		int nbOpsAv = FormulaParser.getChildCount(ligne);

		// complexite is computed on the line after unwrapping. It blocks product expansion at
		// limit 1 or lower when it is above 2, and it also limits the recursion into sum terms
		// further down.
		int complexite = complexityOf(ligne);
		int mda = CalcResolver.getLimit(editeurParent);

		if (resultat == LabelKeys.labelMultiply) {
			if ((mda <=1 ) && (complexite > 2)) {
				return (ligne);
			}
			resultat = simplifyCoefficients(editeurParent, ligne);
		}

		else if (resultat == LabelKeys.labelDivide
				&& champ0.getLeft() == LabelKeys.labelPlus && !MathLayoutBuilder.isPlaceholder(valDenum)
				&& FormulaParser.linearf(valDenum)) {
			resultat = combineOperands(editeurParent, valDenum, LabelKeys.labelDivide, 
					champ0, LabelKeys.labelBehind, Preferences.allowDistribute, false);
			if (resultat == null) {
				resultat = ligneOriginale;
			}
		}

		else if (resultat == LabelKeys.labelPower) {
			// A power of a sum is expanded by applyRootPower in name mode 1, hardened when the
			// limit is at least 2. Above limit 1, a product result, such as repeated copies of the
			// sum, is expanded once more.
			if (champ0.getLeft() == LabelKeys.labelPlus) {
				resultat = applyRootPower(editeurParent, valDenum, champ0, 1, mda >= 2);
				if (resultat == null) {
					resultat = ligneOriginale;
				}
				if ((mda > 1) && (resultat.getLeft() == LabelKeys.labelMultiply)) {
					resultat = expandPower(editeurParent, resultat, premierCalcul, compteur);
				}
			} else {
				// A power of anything other than a sum has its exponent applied to each factor by
				// divideTerms.
				resultat = divideTerms(editeurParent, valDenum, champ0, 1, mda >= 2);
				
			}
		}

		else {
			resultat = ligne;
		}

		// ----------------- cas plus: on simplifie les sous-elements
		// -----------------

		boolean changement = false;
		// Each term of a low-complexity sum is expanded again. Sums returned by that expansion are
		// spliced in as separate terms, so the rebuilt sum stays one level deep.
		if ((resultat.getLeft() == LabelKeys.labelPlus) && (complexite <= 2)) {
			MathNode lm = resultat.getParent();
			MathNode nl = null;
			while (lm != null) {
				MathNode resultatSousChamp = expandPower(editeurParent, Cell.car(lm), premierCalcul, compteur);
				if (resultatSousChamp.getLeft() == LabelKeys.labelPlus) {
					nl = Cell.concatInPlace(nl, Cell.copy(resultatSousChamp.getParent()));
				} else {
					nl = Cell.append2(nl, resultatSousChamp);
				}
				lm = Cell.cdr(lm);
			}
			changement = true;
			resultat = FormulaParser.build(LabelKeys.labelPlus, null, nl,
					resultat.getText());
		}

		if (changement) {
			if (FormulaParser.nonZero(resultat)) {
				recordStep(premierCalcul, 1);
			} else {
				premierCalcul[0] = 4;
			}
		}

		if (resultat == null) {
			resultat = ligneOriginale;
		}

		// Pure numbers also get one neutral-element rule, and above limit 1 their products get
		// like-factor recombination.
		if (FormulaParser.isPureNumber(resultat)) {
			resultat = simplifyIfNotNull(editeurParent, resultat);
			if (resultat.getLeft() == LabelKeys.labelMultiply && mda >= 2) {
				resultat = simplifyProductTerms(editeurParent, resultat, premierCalcul, compteur);
			}
		}
			
		
		if (resultat.getLeft() == LabelKeys.labelPlus) {
			return (simplifyFactors(editeurParent, resultat, premierCalcul));
		} else {
			return (resultat);
		}
		
	}

	/**
	 * Regroups a product's factors before expanding them. Factors matching
	 * FormulaParser.matchesActive are counted, while factors passing isSimpleRoot are grouped by
	 * equality in first-seen order, with heapOfMemory holding each distinct one and Arrays holding
	 * its count at the same index. All other factors are kept in order in arg0. For example,
	 * factors r, x, r with r a simple root give heapOfMemory [r], Arrays [2] and arg0 [x].
	 */
	public static  MathNode simplifyCoefficients(EditorBlock editeurParent, 
			MathNode ligne) {

		MathNode nl = ligne.getParent();
		MathNode arg0 = null;
		MathNode heapOfMemory = null;
		MathNode Arrays = null;
		
		int memoryPartition = 0;

		while (nl != null) {
			MathNode K = Cell.car(nl);
			K = FormulaParser.stripLeadingSpace(K);
			if (FormulaParser.matchesActive(K)) {
				memoryPartition++;
			} else if (ExprSimplifier2.isSimpleRoot(K)) {
				
				int i = Cell.indexOfEqual(K, heapOfMemory);
				if (i < 0) {
					heapOfMemory = Cell.append2(heapOfMemory, K);
					Arrays = Cell.append2(Arrays, CachedNumber.one);

				} else {
					// on augmente le compteur de ce terme.
					Cell.setAt(Arrays, i, 
							CachedNumber.intern(Cell.intAt(Arrays, i)+1));
				}
				
			} else {
				arg0 = Cell.append2(arg0, K);
			}
			nl = Cell.cdr(nl);
		}
		

		// on rajoute les coeffs numeriques  
		if (memoryPartition > 0) {
			// All counted active factors become a single node built by containsNodeWithin with the
			// count, simplified to the editor size and appended after the other factors.
			MathNode math = MathLayoutBuilder.containsNodeWithin(FormulaParser.activeNode, memoryPartition);
			math = ExprSimplifier2.simplifyDepth(editeurParent, math, CalcResolver.getSize(editeurParent));
			arg0 = Cell.append2(arg0, math);

		}

		// on rajoute les coeffs radicaux 
		while (heapOfMemory != null) {
			// Each distinct root is rebuilt with its multiplicity and appended in first-seen
			// order. heapOfMemory and Arrays are advanced together to keep their indexes aligned.
			MathNode math = MathLayoutBuilder.containsNodeWithin(Cell.car(heapOfMemory), Cell.carInt(Arrays));
			math = ExprSimplifier2.simplifyDepth(editeurParent, math, CalcResolver.getSize(editeurParent));
			arg0 = Cell.append2(arg0, math);
			heapOfMemory = Cell.cdr(heapOfMemory);
			Arrays = Cell.cdr(Arrays);
		}

		// on developpe de gauche a droite -----------
		
		nl = arg0;
		// The product is rebuilt left to right, starting from an empty text node. Two small sums
		// are multiplied term by term, a sum on either side is distributed over, and anything else
		// is combined with combineSum.
		MathNode arg1 = MathLayoutBuilder.makeTextNode("");
		
		while (nl != null) {
			
			MathNode n = FormulaParser.stripLeadingSpace(Cell.car(nl));
			
			MathNode c3 = multiplySmallSums(editeurParent, arg1, n);
			if (c3 == null) {
				if (n.getLeft() == LabelKeys.labelPlus) {
					c3 = combineOperands(editeurParent, arg1, LabelKeys.labelMultiply, 
							n, LabelKeys.labelBefore, Preferences.allowDistribute, false);
				} else if (arg1.getLeft() == LabelKeys.labelPlus) {
					
					c3 = combineOperands(editeurParent, n, LabelKeys.labelMultiply, 
							arg1, LabelKeys.labelBehind, Preferences.allowDistribute, false);
				}
			}
			if (c3 != null) {
				arg1 = c3;
			} else {
				arg1 = MathLayoutBuilder.combineSum(arg1, n);
			}
			nl = Cell.cdr(nl);
		}
		return (arg1);
	}

	/**
	 * Multiplies every term of u1 by every term of u2, taking u1's terms in the outer loop, so
	 * (a+b)(c+d) gives ac, ad, bc, bd in that order. A single failed product makes the whole call
	 * return null. The sum is built with u1's text, and one neutral-element rule is then applied
	 * to it.
	 */
	public static  MathNode multiplyByFactor(EditorBlock editeurParent, MathNode u1, MathNode u2, boolean ok) {

		 MathNode lm = u1.getParent();
		 MathNode final_string = null;
		 
		 while (lm != null) {
			
			 MathNode b2 = Cell.car(lm);
		
			 MathNode lm_ = u2.getParent();		
			 while(lm_ != null) {
			
				 MathNode b1 = Cell.car(lm_);
				
				 MathNode s2 = ProductSimplifier.combineWithSimplify(editeurParent, LabelKeys.labelMultiply, b2, b1, ok,
						 false);
				
				 if (s2 == null) {
					 return null;
				 }
				 // Each product gets like-factor recombination with a scratch step code that is
				 // thrown away.
				 if (s2.getLeft() == LabelKeys.labelMultiply) {
					 int[] t1 = new int[1];
					 s2 = simplifyProductTerms(editeurParent, s2, t1, null);
				 }
				 final_string = Cell.append2(final_string, s2);
				 lm_ = Cell.cdr(lm_);
			 }
			 lm = Cell.cdr(lm);
		 }
		 return simplifyIfNotNull(editeurParent,
				 MathLayoutBuilder.parseDefaultWidth(final_string, u1.getText()));
	 }

	/**
	 * Applies at most one rewrite of simplifyProductWithName, discarding its name, and falls back
	 * to the input. A null input is returned as null.
	 */
	public static MathNode simplifyIfNotNull(EditorBlock editeurParent, MathNode math) {
		if (math == null) {
			return math;
		}
		MathNode math2 = simplifyProductWithName(editeurParent, math, new String[1]);
		if (math2 == null) {
			return math;
		} else {
			return math2;
		}
	}

	/**
	 * Rules are tried in a fixed order, and the first rule that returns non-null wins and writes
	 * its name to modeCalcul[0]. Returns null when no rule applies or when needsSimplify flags the
	 * line. nl is the flattened operand list that the helpers read.
	 */
	public static  MathNode simplifyProductWithName(EditorBlock editeurParent,
			MathNode ligne, String[] modeCalcul) {
		MathNode math = null;
		
		if (ExprSimplifier2.needsSimplify(editeurParent, ligne) ) {return null;}

		MathNode opRacine = ligne.getLeft();
		MathNode nl = FormulaParser.flattenSequence(ligne.getParent());
		
		// A unary plus is dropped unless its operand is a labelAnswer node.
		if ((math == null) && (opRacine == LabelKeys.labelUnaryPlus)
				&& FormulaParser.getFirstChild(ligne).getLeft() != LabelKeys.labelAnswer) {
			math = FormulaParser.getFirstChild(ligne);	
			modeCalcul[0] = "plus_unaire";
		}

		if ((math == null ) && (opRacine == LabelKeys.labelPlus)) {
			math = stripUnaryPlus(ligne, nl);
			if (math != null) {
				modeCalcul[0] = "zero_dans_plus";
			} 
		}
	
		// le cas du 0 avant tous les autres cas --
		if ((math == null) && (opRacine == LabelKeys.labelMultiply)) {
			math = anyZeroTerm(ligne, nl);
			if (math != null) {
				modeCalcul[0] = "zero_dans_multiplier";
			}
		}

		if ((math == null) && (opRacine == LabelKeys.labelMultiply)) {
			math = simplifyProductOperands(ligne, nl, modeCalcul);
		}
		
		if ((math == null) && (opRacine == LabelKeys.labelDivide)) {
			math = simplifyQuotient(ligne, nl, modeCalcul); 
		}
		// simplification d'une puissance --------------
		if ((math == null) && (opRacine == LabelKeys.labelPower)) {
			math = simplifyPower(ligne, nl, modeCalcul);
		}
		// traiter besoin de remonter les moins.
		if ((math == null ) && (opRacine == LabelKeys.labelMinus)) {
			// Rules for a negation: the negation of a placeholder becomes the placeholder, and
			// −(−a) becomes a.
			MathNode firstChild = Cell.car(nl);
			if (MathLayoutBuilder.isPlaceholder(firstChild)) {
				math = (firstChild);
				modeCalcul[0] = "zero_dans_moins";
			} else if (firstChild.getLeft() == LabelKeys.labelMinus) {
				modeCalcul[0] = "moins_dans_moins";
				math = (FormulaParser.getFirstChild(firstChild));
			}
			else if (firstChild.getLeft() == LabelKeys.labelMultiply
					|| firstChild.getLeft() == LabelKeys.labelDivide) {
				// For the negation of a product or quotient, the inner rule is applied, its name
				// kept, and its result negated again with Negator.normalizeOperand.
				MathNode nl2 = FormulaParser.flattenSequence(firstChild.getParent());
				if (firstChild.getLeft() == LabelKeys.labelMultiply) {
					math = simplifyProductOperands(firstChild, nl2, modeCalcul);
				} else {
					math = simplifyQuotient(firstChild, nl2, modeCalcul);
				}
				if (math != null) {
					math = Negator.normalizeOperand(math);	
				}
			}
		}

		return (math);
	}
	
	/**
	 * Drops placeholder terms and negated placeholder terms from a sum, and unwraps unary-plus
	 * terms. Returns null if none was found. If every term was dropped the result is
	 * makeBlank(ligne), a single remaining term is returned bare, and otherwise the sum is rebuilt
	 * with the remaining terms.
	 */
	public static MathNode stripUnaryPlus(MathNode ligne, MathNode nl) {
			MathNode nl2 = null;
			int type = 0;
			while (nl != null) {
				MathNode sc = FormulaParser.stripLeadingSpace(Cell.car(nl));
				if (MathLayoutBuilder.isPlaceholder(sc)
						|| (sc.getLeft() == LabelKeys.labelMinus && MathLayoutBuilder.isPlaceholder(FormulaParser
					.getFirstChild(sc)))) {
					type = 1;
				} else if (sc.getLeft()== LabelKeys.labelUnaryPlus ) {
					type = 1;
					nl2 = Cell.append2(nl2, FormulaParser.getFirstChild(sc));
				} else {
					nl2 = Cell.append2(nl2, sc);
				} 
				nl= Cell.cdr(nl); 
			}

			if (type == 0) return null; // pas de changement
			if (nl2 == null) {
				return MathLayoutBuilder.makeBlank(ligne);
			}
			
			if (Cell.length(nl2) == 1) {
				return  (Cell.car(nl2));
			}
			else {
				return FormulaParser.replaceChildren(ligne, nl2);
			}	
	}

	/**
	 * Walks the factors nl alongside the list ligne.getRight() (nl2), so kept factors keep their
	 * matching entry in s2. Unit factors are dropped, and negated factors (not labelAnswer) are
	 * unwrapped with the sign flipped, so (−a)(−b) ends with signe 1 and factors a, b. Returns
	 * null when nothing was dropped, no minus was found and no reordering is due.
	 */
	static public MathNode simplifyProductOperands(MathNode ligne, MathNode nl,
			String[] modeCalcul) {

		boolean champ_0 = false;
		boolean negative = false;
		boolean vraiNombre1 = true;
		boolean raisonnable = false;
		int signe = 1;

		MathNode s1 = null;
		MathNode s2  = null;
		MathNode nl2 = ligne.getRight();
		while (nl != null) {
			MathNode dataField = Cell.car(nl);
			// raisonnable becomes true once a factor passes FormulaParser.nonZero after an earlier
			// factor failed it. This ordering is what triggers moving numbers to the front.
			boolean uneRaison = FormulaParser.nonZero(dataField);
			if (uneRaison && !vraiNombre1) {
				raisonnable = true;
			}
			if (!uneRaison && vraiNombre1) {
				vraiNombre1 = false;
			}
			boolean nonZeroOneFactor = MathLayoutBuilder.isUnit(dataField);
			if (nonZeroOneFactor) {
				champ_0 = true;
			} else if ((dataField.getLeft() == LabelKeys.labelMinus)
					&& FormulaParser.getFirstChild(dataField).getLeft() != LabelKeys.labelAnswer) {
				champ_0 = true;
				negative = true;
				signe = -signe;
				dataField = FormulaParser.getFirstChild(dataField);
				nonZeroOneFactor = MathLayoutBuilder.isUnit(dataField);
				if (!nonZeroOneFactor) {
					s1 = Cell.append2(s1, dataField);
					s2 = Cell.append2(s2, Cell.car(nl2));
				}
			} else {
				s1 = Cell.append2(s1, dataField);
				s2 = Cell.append2(s2, Cell.car(nl2));
			}
			nl = Cell.cdr(nl);
			nl2 = Cell.cdr(nl2);
		}

		// The name gives priority to a removed minus, then to a removed unit factor, then to
		// reordering.
		if (negative) {
			modeCalcul[0] =  "moins_dans_multiplier";
		} else if (champ_0) {
			modeCalcul[0] =  "un_dans_multiplier";
		} else {
			if (!raisonnable) {
				return null;
			}
			modeCalcul[0] = "nombres_devant";
		}

		// All factors were ones or minus ones, so only makeTextOf(ligne), with its sign, is left.
		if (s1 == null) {
			if (signe == -1) {
				return Negator.minusOf(MathLayoutBuilder.makeTextOf(ligne));
			}
			return MathLayoutBuilder.makeTextOf(ligne);
		}

		MathNode math = null;
		
		// A single remaining factor is returned bare, with the overall sign applied.
		if (Cell.length(s1) == 1) {
			math = (Cell.car(s1));
		} 
		else {
			if (raisonnable) {
				// on place les nombres devant les autres facteurs
				
				MathNode zero = null;
				MathNode nl3 = null;
				
				// Estimated constants are moved ahead of the other factors in their original
				// relative order, and s2 is cleared because the entries no longer line up.
				while(s1 != null) {
					MathNode ns1_0 = Cell.car(s1);
					if (FormulaParser.isEstimatedConstant(ns1_0, null)) {
						zero = Cell.append2(zero, ns1_0);
					} else {
						nl3 = Cell.append2(nl3, ns1_0);
					}
					s1 = Cell.cdr(s1);
				}
				
				s1 = Cell.concatInPlace(zero, nl3);
				s2 = null;
			}
			else {
				// Without reordering, the first entry of s2 is set to null before the product is
				// rebuilt.
				Cell.setCar(s2, null);
			}
			
			math = FormulaParser.build(ligne.getLeft(), s2, s1,
					ligne.getText());

		}

		if (signe == -1) {
			return (Negator.minusOf(math));
		} 
		return (math);
	}

	/**
	 * Quotient rules, in this order: a unit denominator gives the numerator, a negated denominator
	 * gives the negated numerator, and a placeholder numerator over a non-placeholder denominator
	 * gives the numerator. After those, minus signs on the numerator and the denominator are
	 * lifted out. They cancel in pairs, so (−a)/(−b) becomes a/b with no minus. Returns null when
	 * nothing matches.
	 */
	public static MathNode simplifyQuotient(MathNode ligne, MathNode nl,
			String[] modeCalcul) {

		MathNode s1;
		MathNode s2;
		MathNode num = Cell.car(nl);
		MathNode den = Cell.second(nl);
		if (MathLayoutBuilder.isUnit(den)) {
			modeCalcul[0] = "denominateur_un";
			return (num);
		}
		
		if (MathLayoutBuilder.isNegatedOperand((den))) {
			modeCalcul[0] =  "moins_dans_diviser";
			return (Negator.normalizeOperand(num));
		}
		
		if (MathLayoutBuilder.isPlaceholder(num) && !MathLayoutBuilder.isPlaceholder(den)) {
			modeCalcul[0] = "numerateur_zero";
			return (num);
		}

		boolean signe = false;
		boolean memoSigne = false; // si egal a false, on sort
		if (num.getLeft() == LabelKeys.labelMinus
				&& FormulaParser.getFirstChild(num).getLeft() != LabelKeys.labelAnswer) {
			memoSigne = true;
			signe = !signe;
			s1 = FormulaParser.getFirstChild(num);
		} else {
			s1 = num;
		}
		if (den.getLeft() == LabelKeys.labelMinus
				&& FormulaParser.getFirstChild(den).getLeft() != LabelKeys.labelAnswer) {
			memoSigne = true;
			signe = !signe;
			s2 = FormulaParser.getFirstChild(den);
		} else {
			s2 = den;
		}
		if (memoSigne) {
			MathNode math = FormulaParser.replaceChildren(ligne, new Cell(s1, s2));
			modeCalcul[0] = "moins_dans_diviser";
			if (signe) {
				math = Negator.normalizeOperand(math);
			} 
			return (math);
		} else {
			return null;
		}
	}

	/**
	 * Applies only when both base and exponent are pure numbers. The rules are exponent unit, then
	 * exponent placeholder, then base placeholder, then base unit. A placeholder raised to a
	 * placeholder matches none of them and gives null.
	 */
	public static MathNode simplifyPower(MathNode ligne, MathNode nl,
			String[] modeCalcul) {

		MathNode math;
		MathNode leftOperand = Cell.car(nl);
		MathNode innerField = Cell.second(nl);

		if (FormulaParser.isPureNumber(leftOperand)
				&& FormulaParser.isPureNumber(innerField)) {
			if (MathLayoutBuilder.isUnit(innerField)) {
				modeCalcul[0] = "puissance_un";
				return (leftOperand);
			}
			
			if (MathLayoutBuilder.isPlaceholder(innerField) && !MathLayoutBuilder.isPlaceholder(leftOperand)) {
				modeCalcul[0] = "puissance_zero";
				return (MathLayoutBuilder.makeTextOf(ligne));
			}
			
			if (MathLayoutBuilder.isPlaceholder(leftOperand) && !MathLayoutBuilder.isPlaceholder(innerField)) {
				modeCalcul[0] = "puissance_de_zero";
				return (leftOperand);
			} 
			if (MathLayoutBuilder.isUnit(leftOperand) && !MathLayoutBuilder.isPlaceholder(innerField)) {
				modeCalcul[0] = "puissance_de_un";
				return (leftOperand);
			} 
			
			math = null;
		} else {
			math = null;
		}

		return (math);
	}
	
	/**
	 * The parameter named primaryVariableName is the product line. Its first placeholder factor
	 * turns the whole product into makeBlank of that line, and the result is null if there is no
	 * such factor.
	 */
	static public MathNode anyZeroTerm(MathNode primaryVariableName, MathNode expression) {
		MathNode champ0;
		while (expression != null) {
			champ0 = Cell.car(expression);
			if (MathLayoutBuilder.isPlaceholder(champ0)) {
				return (MathLayoutBuilder.makeBlank(primaryVariableName));
			}
			expression = Cell.cdr(expression);
		}
		return null;
	}
	
	 /**
	  * Merges step codes by taking the larger one, except that codes 2 and 3 combine into 4 in
	  * either order. For example, 2 followed by 3 gives 4, 1 followed by 3 gives 3, and 4 stays 4.
	  */
	 static public void recordStep(int[] compteur, int mime) {
		
		if (compteur[0] ==  2 && mime == 3
				|| (compteur[0] ==  3 && mime == 2)) {
			compteur[0] = 4;			
		}
		else {
			compteur[0] = Math.max(compteur[0], mime);
		}
	}

	/**
	 * A term counts as trivial when it is a wrapper or passes FormulaParser.nonZero.
	 */
	public static boolean isTrivialTerm(MathNode ligne) {
		if (FormulaParser.isWrapper(ligne) || FormulaParser.nonZero(ligne)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Developpe la puissance d'une somme (prof) a l'exposant ligne.
	 * modeNom choisit la forme du terme croise (4 et 5: termes extremes seuls).
	 * durcir demande la simplification complete des termes.
	 */
	public static MathNode applyRootPower(EditorBlock editeurParent, MathNode ligne,
			MathNode prof, int modeNom, boolean durcir) {

		// The exponent is read as an int before any wrapping. Invalid or negative exponents and
		// non-sum bases give null. Exponent 0 gives makeTextOf(prof), and exponent 1 gives the
		// summed base.
		int exposant = NumberOps.toInt(ligne);
		
		if (!durcir) {
			// Without hardening, the exponent node is wrapped with Negator.wrapTopDecor, and the
			// wrapped node is what the generated terms use.
			ligne = Negator.wrapTopDecor(ligne);
		}

		if (Math.abs(exposant) >= CachedNumber.invalidInt) {
			return null;
		} else if (prof.getLeft() != LabelKeys.labelPlus) {
			return null;
		} else if (exposant < 0) {
		
			return null;
		} else if (exposant == 0) {
			return (MathLayoutBuilder.makeTextOf(prof));
		} else if (exposant == 1) {
			return (ExprSimplifier2.addSums(editeurParent, prof));
		}

		MathNode math0 = null;
		MathNode math1 = null;

		boolean plus = true;
		boolean plus1 = true;
		boolean resultat = true;

		int nbF = FormulaParser.getChildCount(prof);
		// A two-term base is split into its two terms. When AppConfig.isDisabled, the expansion is
		// refused for opposite terms or for a term approximately equal to 0. With hardening, each
		// term is summed and a constant term is moved to the second position.
		if (nbF == 2) {
			math0 = FormulaParser.getFirstChild(prof);
			math1 = FormulaParser.getSecondChild(prof);
			
			if (AppConfig.isDisabled() && (MathNode.areEqual(math0, Negator.normalizeOperand(math1))
					|| isSmallInteger(editeurParent, math0, 0) || isSmallInteger(editeurParent, math1, 0))) {
				return null;
			}

			if (durcir) {
				math0 = ExprSimplifier2.addSums(editeurParent, math0);
				math1 = ExprSimplifier2.addSums(editeurParent, math1);
				if (FormulaParser.isEstimatedConstant(math0, null) && !FormulaParser.isEstimatedConstant(math1, null)) {
					MathNode arg2 = math0;
					math0 = math1;
					math1 = arg2 ;
				}
			}

			// Leading minus signs are removed from both terms and remembered. resultat is true
			// when both terms have the same sign.
			if (math0.getLeft() == LabelKeys.labelMinus) {
				plus = false;
				math0 = FormulaParser.getFirstChild(math0);
			}
			if (math1.getLeft() == LabelKeys.labelMinus) {
				plus1 = false;
				math1 = FormulaParser.getFirstChild(math1);
			}
			resultat = plus == plus1;

		}

		int mda = CalcResolver.getLimit(editeurParent);

		// -------------- exposant 2 -----------------------------
		if (
			(exposant == 2) 
			&& ( mda >= 2 
			|| AppConfig.isDisabled() ) && (nbF == 2)) {
			// Square of a two-term sum. The first and last terms are both terms raised to the
			// exponent. The middle term joins both terms, prefixed with makeOpaqueOf(prof) except
			// in mode 2, and is negated when the signs differ (the test is reversed in mode 3).
			// Mode 4 keeps only the two outer terms, and mode 5 negates the last one.
			MathNode resultat0 = multiplyTerms(editeurParent, math0, ligne, durcir);
			MathNode resultat1 = multiplyTerms(editeurParent, math1, ligne, durcir);

			MathNode g12 = MathLayoutBuilder.concatFirst(math0, math1);
			if (modeNom != 2) {
				g12 = MathLayoutBuilder.concatLast(MathLayoutBuilder.makeOpaqueOf(prof), g12);
			}
			if (modeNom == 3) {
				resultat = !resultat;
			}
			if (!resultat) {
				g12 = Negator.normalizeOperand(g12);
			}
			if (durcir) {
				g12 = ExprSimplifier2.addSums( editeurParent, g12);
			}
			if (modeNom < 4) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						g12,
						resultat1)));
			} else if (modeNom == 4) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						resultat1)));
			} else if (modeNom == 5) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						Negator.normalizeOperand(resultat1))));
			}
			return null;
		}

		// -------------- exposant 3 -----------------------------

		else if (
				(exposant == 3)
				&& ( mda >= 2 || AppConfig.isDisabled() ) 
				&& (nbF == 2)) {
			// Mode 3 on a cube is refused when both terms are positive. Otherwise the signs are
			// cleared, so every term of the expansion is positive.
			if (modeNom == 3) {
				if (plus == true && plus1 == true) {
					return null;
				}
				plus = true;
				plus1 = true;
			}
			
			MathNode resultat0 = multiplyTerms(editeurParent, math0, ligne, durcir);
			
			if (!plus) {
				resultat0 = Negator.normalizeOperand(resultat0);
			}
			
			// The outer terms of a cube carry their own sign. The cross term containing math1 is
			// negated when math1 was negative, and the cross term containing math0 when math0 was
			// negative.
			MathNode resultat3 = multiplyTerms(editeurParent, math1, ligne, durcir);
			if (!plus1) {
				resultat3 = Negator.normalizeOperand(resultat3);
			}
			MathNode general01 = multiplyTerms(editeurParent, math0,
					MathLayoutBuilder.makeOpaqueOf(prof), durcir);

			MathNode general11 = multiplyTerms(editeurParent, math1,
					MathLayoutBuilder.makeOpaqueOf(prof), durcir);
			

			MathNode resultat1 = MathLayoutBuilder.concatFirst(general01, math1);
			
			if (modeNom != 2) {
				resultat1 = MathLayoutBuilder
				.concatLast(MathLayoutBuilder.makeSymbolNode(""), resultat1);
			}
			if (durcir) {
				resultat1 = ExprSimplifier2.addSums(editeurParent, resultat1);
			}
			
			if (plus1 == false) {
				resultat1 = Negator.normalizeOperand(resultat1);
			}
			
			MathNode resultat2 = MathLayoutBuilder.concatFirst(math0, general11);
			
			if (modeNom != 2) {
				resultat2 = MathLayoutBuilder.concatLast(MathLayoutBuilder.makeSymbolNode(""), resultat2);
			}
			if (durcir) {
				resultat2 = ExprSimplifier2.addSums(editeurParent, resultat2);
			}
			
			if (plus == false) {
				resultat2 = Negator.normalizeOperand(resultat2);
			}
			if (modeNom < 4) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						resultat1,
						resultat2,
						resultat3)));
			} else if (modeNom == 4) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						resultat3)));
			} else if (modeNom == 5) {
				return (FormulaParser.replaceChildren(prof, new Cell(
						resultat0, 
						Negator.normalizeOperand(resultat3))));
			} else {
				return null;
			}

		} // cas simple
			

		else if (exposant * nbF <= 16) {
			MathNode lm = null;
			for (int k = 1; k <= exposant; k++) {
				lm = Cell.cons(prof, lm);
			}
			MathNode resultat0 = FormulaParser.build(LabelKeys.labelMultiply, null, 
					lm, prof.getText());
			return (resultat0);
		} else {
			return (null);
		}
	}

	
	/**
	 * Non-constants are never small integers. A non-real approximation counts as matching, and a
	 * real one matches when it lies within AppConfig.epsilon of i.
	 */
	public static boolean isSmallInteger(EditorBlock editeurParent, MathNode math0, int i) {
		if (!FormulaParser.isEstimatedConstant(math0, null)) {
			return false;
		}
		
		math0 = ExprSimplifier2.evaluateApprox(editeurParent, math0);
		if (!ComplexNumber.isReal(math0)) {
			return true;
		}
		
		if ((Math.abs(ComplexNumber.getRealIfReal(math0) - i) < AppConfig.epsilon)) {
			return true;
		} else { 
			return false; 
		}
	}

	/**
	 * Eleve a la puissance ligne chacun des facteurs de profondeur
	 * (produit ou quotient), en gerant un eventuel signe moins.
	 */
	public static  MathNode divideTerms(EditorBlock editeurParent, MathNode ligne,
			MathNode profondeur, int modeNom, boolean durcir) {

		// When AppConfig.isDisabled, the exponent is wrapped before it is distributed. With
		// hardening, the base is summed first so that a leading minus on it becomes visible.
		if (AppConfig.isDisabled()) {
			ligne = Negator.wrapTopDecor(ligne);
		}

		MathNode nl = profondeur;
		if (durcir)
		{
			nl = ExprSimplifier2.addSums(editeurParent, profondeur);
		}

		boolean plus = true;
		if (nl.getLeft() == LabelKeys.labelMinus) {
			plus = !plus;
			nl = FormulaParser.getFirstChild(nl);
		}

		MathNode resultat;

		// Mode 2 distributes and then returns null. For other modes, Java's remainder keeps the
		// sign of the dividend, so an exponent of −3 gives −1, which is nonzero and keeps the
		// minus.
		resultat = distributeTerms(editeurParent, nl, ligne, modeNom, durcir);

		if (modeNom == 2) {
			return null;
		}
		// A minus on the base survives only for an odd exponent, negative odd exponents
		// included.
		if ((!plus) && (NumberOps.toInt(ligne) % 2 != 0) && (modeNom != 2)) {
			resultat = Negator.normalizeOperand(resultat);
			
		} 

		if (durcir) {
			resultat = ExprSimplifier2.addSums(editeurParent, resultat);
		}
		
		return (resultat);
	}

	/**
	 * Joins base and exponent with joinWithSign. When done is set, the result is reduced once in
	 * mode 1 with hardening and then summed.
	 */
	public static  MathNode multiplyTerms(EditorBlock editeurParent, MathNode a, MathNode b, 
			boolean done) {
		MathNode math = MathLayoutBuilder.joinWithSign(a, b);
		if (done) {
			math = ExprSimplifier2.addSums(editeurParent, 
		      reducePower(editeurParent, math, 1, true));
		} 
		return math;
	}

	/**
	 * Like multiplyTerms, except that the reduction mode is passed in and hardening inside
	 * reducePower is turned off when AppConfig.isDisabled.
	 */
	public static MathNode distributeTerms(EditorBlock editeurParent, MathNode arg1,
			MathNode arg2, int times, boolean done) {
		MathNode math;
		math = MathLayoutBuilder.joinWithSign(arg1, arg2);
		math = reducePower(editeurParent, math, times, done && !AppConfig.isDisabled());
		if (done) {
			math = ExprSimplifier2.addSums(editeurParent, math);
		}
		return (math);
	}

// ----------
	 public static MathNode reducePower(EditorBlock editeurParent, MathNode ligne, int chnt, boolean bien) {

		 // Lines that are not powers are returned unchanged. An exponent that is a unit returns
		 // the base. A marker exponent over an active base at an editor size above 7 becomes
		 // makeSpaceOf(ligne).
		 if (ligne.getLeft() != LabelKeys.labelPower) {
			 return (ligne);
		 } 
		 
		 MathNode math = FormulaParser.getFirstChild(ligne);		
		 math = FormulaParser.unwrapLimitNode(math); 
		 MathNode math2 = FormulaParser.getSecondChild(ligne);

		 if (MathLayoutBuilder.isUnit(math2)) {
			 return (math);
		 } else if (MathLayoutBuilder.isMarker(math2) && FormulaParser.matchesActive(math)
				 && CalcResolver.getSize(editeurParent) > 7) {
			 return (MathLayoutBuilder.makeSpaceOf(ligne));
		 }
		
		 // For a power of a power, the inner exponent is combined with the outer one by
		 // ExprCombiner.subtract, or by pickOperand in mode 3, and the inner base is joined with
		 // the result.
		 if (math.getLeft() ==  LabelKeys.labelPower) {
			 
			 MathNode math3 = FormulaParser.getFirstChild(math);
			 math3 = FormulaParser.unwrapLimitNode(math3); 

			 if (chnt == 3) {
				 math2 = MathLayoutBuilder.pickOperand(FormulaParser.getSecondChild(math), math2);
			 }
			 else {
				 math2 = ExprCombiner.subtract(editeurParent, FormulaParser.getSecondChild(math), math2);
			 }
			 if (bien) {
				 math2 = ExprSimplifier2.addSums(editeurParent, math2);}
			 return multiplyTerms(editeurParent, math3, math2, bien);
		 }
		 else if (math.getLeft() == LabelKeys.labelRoot) {
			 // A power of a root is reduced only at limit 2 or higher. A null or neutral root
			 // index is replaced with makeOpaqueOf of the root.
			 int chntRac = CalcResolver.getLimit(editeurParent); 
			 if (chntRac < 2) return ligne;
		 
			 MathNode math3 = FormulaParser.getArgAt(math, 2);
			 if (FormulaParser.isNullOrNeutral(math3))
			 {
				 math3 = MathLayoutBuilder.makeOpaqueOf(math);
			 }
			 if (FormulaParser.isLinear(math3) && !MathLayoutBuilder.isPlaceholder(math3) 
					 && (FormulaParser.isLinear(math2) && !MathLayoutBuilder.isPlaceholder(math2))) {
				 math = FormulaParser.unwrapLimitNode(FormulaParser.getFirstChild(math));
				 int exposantc0 = MathUtils.isAtomic(math3);
				 int exposantcp1 = MathUtils.isAtomic(math2);

				 // Both the index and the exponent must be linear and not placeholders. If
				 // isAtomic gives 2 for both, the radicand is returned alone. If it gives 2 for
				 // the index and 6 for the exponent, the radicand is joined with the number 3.
				 // Otherwise the power is kept.
				 if (exposantcp1 == exposantc0) {
					 return math; 
				 }
				 else if (exposantcp1 % exposantc0 == 0) {
					 return multiplyTerms(editeurParent, math, 
							 MathUtils.numberFromInt(exposantcp1 / exposantc0), bien);
				 }
				 return ligne;
			 }
		 }
		 if ( ((math.getLeft() == LabelKeys.labelMultiply) 
				 ||
				 (math.getLeft() == LabelKeys.labelDivide)
				 )
			) {
			 // The power of a product or quotient is distributed over its factors.
			 MathNode resultat = distributeOverSum(editeurParent, math2, math, chnt, bien);
			 return (resultat);
		 } else {
			 return ligne;
		 }
	 }

 //------------
	 public static MathNode distributeOverSum(EditorBlock editeurParent, MathNode ligne,
			 MathNode prof, int chnt, boolean bien) {

		 // Applies the exponent ligne to the factors of a product or quotient and returns null for
		 // any other root. Mode 2 or lower applies it to every factor, mode 3 only to the first,
		 // and mode 4 only to the last. nl is advanced before the test, so nl being null marks the
		 // last factor. For example, mode 4 on a·b·c raises only c.
		 if (prof.getLeft() != LabelKeys.labelMultiply &&
				 prof.getLeft() != LabelKeys.labelDivide) {
			 return null;
		 }
		
		
		 MathNode nl = prof.getParent();
		 MathNode nl2  = null;

		 while(nl != null) {
			 
			 MathNode math1 = Cell.car(nl);
			 nl = Cell.cdr(nl);

			 if (chnt <= 2
					 || (chnt == 3) && (nl2 == null)
					 || (chnt == 4) && (nl == null)) {
				 math1  = MathLayoutBuilder.joinWithSign(math1, ligne);
			
				 if (bien && !AppConfig.isDisabled()) {
					 math1 = reducePower(editeurParent, math1, 1, bien);
				 }
				 if (bien) {
					 math1 = ExprSimplifier2.addSums(editeurParent, math1);
				 }
			 }
			
			 nl2 = Cell.append2(nl2,
					 math1);
		 }
		 MathNode resultat = FormulaParser.replaceChildren(prof, nl2);
		 return (resultat);
	 }

	 public static MathNode combineOperands(EditorBlock editeurParent, MathNode eo,
			 MathNode compagnon, MathNode tiret, MathNode position, boolean cd, boolean k) {
		 // Passes position -1, which never equals the running index that starts at 0, so no
		 // operand is replaced.
		 return mapOperands(editeurParent, eo, compagnon, tiret, position, -1, null, cd, k); }

	/**
	 * Multiplie deux sommes terme a terme lorsque la limite de l'editeur
	 * le permet et que le nombre de produits reste petit.
	 */ 
	 public static MathNode multiplySmallSums(EditorBlock editeurParent, MathNode u1, MathNode u2) {
	
		 // Needs both operands to be sums and a limit of at least 2. At most 9 term products are
		 // allowed at limit 2 and 24 at limit 3. For example, 3×3 terms is accepted at limit 2,
		 // while 3×4 is accepted only at limit 3.
		 if ((u1.getLeft() == LabelKeys.labelPlus) && (u2.getLeft() == LabelKeys.labelPlus)) {
			 int modeSimp = CalcResolver.getLimit(editeurParent);
			 if (modeSimp < 2) {
				 return null;
			 } 
			 int max = 9;
			 if (modeSimp == 3) {
				 max = 24;
			 }
			 if ((FormulaParser.getChildCount(u1) * FormulaParser.getChildCount(u2) ) <=max) {
				 return multiplyByFactor(editeurParent, u1, u2, true);
			 }
		 }
		 return null;
	 }

	/**
	 * Applique l'operateur opCode entre formula et chacun des operandes de arg1
	 * (formula avant l'operande si distri vaut labelBefore). L'operande de rang
	 * pos est remplace par ligne. Retourne null si une combinaison echoue.
	 */
	 public static MathNode mapOperands(
			 EditorBlock editeurParent, 
			 MathNode formula, MathNode opCode, MathNode arg1, 
			 MathNode distri, int pos, MathNode ligne, boolean durcir,  boolean negate) {
		
		 // current keeps the formula as it was before wrapTopDecor, so the negation tests look at
		 // the original sign.
		 MathNode current = formula;
		 MathNode nl2;
		 MathNode nl = null;
		 int pos2 = 0;
		 
		 if (negate) {
			 formula = Negator.wrapTopDecor(formula);
		 } 

		 // A raw Cell list is walked directly, and then only the first combined item is returned.
		 // Any other node is rebuilt with its own operator, right field and text.
		 if (arg1 instanceof Cell) {
			 nl2 = arg1;
		 } else {
			 nl2 = arg1.getParent();
		 }
	
		 while (nl2 != null) {
			 
			 MathNode operand = Cell.car(nl2);
			 MathNode res;
			
			 if (pos2 == pos) {
				 res = ligne;
			 }			
			 else if (opCode == LabelKeys.labelPlus) {			
				 if (distri == LabelKeys.labelBefore) {
					 res = MathLayoutBuilder.applyOperator(opCode, formula, operand);
				 } else {			
					 res = MathLayoutBuilder.applyOperator(opCode, operand, formula);
				 }
			 } 
			 else if (negate && opCode == LabelKeys.labelMultiply) {

				 if (MathLayoutBuilder.isNegatedOperand(current)) {				
					 res = Negator.wrapTopDecor(Negator.normalizeOperand(
							 operand));
				 }
				 else if (MathLayoutBuilder.isNegatedOperand((operand))) {
					 res = Negator.wrapTopDecor(Negator.normalizeOperand(
							 current));
				 }
				 
				 else if (distri == LabelKeys.labelBefore) {
					 res = MathLayoutBuilder.combineSum(formula, operand);
				 }
				 else {
					 res = MathLayoutBuilder.combineSum(operand, formula);		
				 }
			 }
			 
			 else if (negate && opCode == LabelKeys.labelDivide) {
				 res = MathLayoutBuilder.makeProduct(operand, formula);
		
			 } 

			 else if (opCode == LabelKeys.labelDivide || opCode == LabelKeys.labelMultiply) {
				 
				 // For division the operand is always placed first, so each term is divided by
				 // formula. For a product the order follows distri.
				 if (distri == LabelKeys.labelBefore && (opCode != LabelKeys.labelDivide)) {
					 res = ProductSimplifier.combineWithSimplify( editeurParent, opCode, 
						 formula, operand, durcir, false);
				 }
				 else {
					 res = ProductSimplifier.combineWithSimplify( editeurParent, opCode, operand, formula, durcir, false);
				 }
			 } 
			else {
				MathNode efd;
				if (distri == LabelKeys.labelBefore) {
					efd = new Cell(formula, operand);
				} else {
					efd = new Cell(operand, formula);
				}
				res = FormulaParser.build(opCode, null, efd, operand.getText());
			}

			// A single failed combination discards all results already built and returns null.
			if (res == null) {
					return null;
				}
			else {
				nl = Cell.append2(nl, res);
				nl2 = Cell.cdr(nl2);
				pos2++;
			}
		 }

			 if (arg1 instanceof Cell) {
				 return (Cell.car(nl));
			 } else {
				 return (FormulaParser.buildChecked(arg1.getLeft(), arg1.getRight(),
					 nl, arg1.getText()));
			 }
	 }
	

}
