/*
 * Builds the registry of dynamic-algebra rules from bracketed text descriptions and records each
 * rule in shared static lists. initialise is the entry point and does its work at most once per
 * class load. It runs registerRules, which passes every description literal to registerRule, and
 * then DerivativeSolver.registerRules. registerRule parses one description, checks that it has a
 * simple name and a numeric level, links the name node back to the parsed description and adds
 * that name node to rules. Name nodes whose description has a numeric parameter also go into
 * CalcResolver.lastValue, and the initialised and ready flags record whether the single attempt
 * was made and whether it succeeded.
 */
package algebra.dynamic.rules;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.MetaException;
import app.layout.PropertyList;
import app.text.Log;

/**
 * Chargement des règles d'algèbre dynamique.
 */
public class RuleLoader
{
/**
 * Holds name nodes rather than whole descriptions: each node added by registerRule has been linked
 * to its full parsed description first. It is null until the first successful registerRule, and
 * since it is public and static, every caller sees and extends the same list.
 */
public static MathNode rules = null; // liste des règles enregistrées
public static int defaultLevel = 5;

/**
 * Set before the first registration attempt and never reset, so a failed initialise is not
 * retried: later calls only return ready.
 */
private static boolean initialised = false;
/**
 * True only after registerRules and DerivativeSolver.registerRules have both returned without
 * throwing; it stays false if either one failed.
 */
public static boolean ready = false;

/**
 * Parses and registers one rule description. Every check comes before any change, so a description
 * rejected by an exception leaves rules and CalcResolver.lastValue as they were. No check is made
 * for an already registered name, so registering the same name twice adds a second node.
 */
public static void registerRule(String regle) throws MetaException
{
	// The whole string must parse to a single PropertyList. Any other result is refused on the
	// next line, including a null result, because instanceof is false for null.
	MathNode creation = MathNode.parseString(null, regle, true, "", null);	
	// The message quotes the raw description, so the failing entry among the many in registerRules
	// can be found.
	if (! (creation instanceof PropertyList))
		throw new MetaException("creerDanDoper, n'est pas un objetSIM : "+regle);
	// The name field must be present and must be a simple node. Failing either test throws before
	// anything is registered.
	MathNode regle2 = MathNode.getAttributeNode(creation,LabelKeys.labelLastName);
	if (regle2==null) 
		throw new MetaException("creerDanDoper, champ nom absent : "+regle);
	// A compound name is rejected, and the message renders the offending node with MathNode.toText
	// instead of quoting the whole description.
	if (!MathNode.isSimpleNode(regle2))
		throw new MetaException("creerDanDoper, le nom n'est pas un identifiant : "+	MathNode.toText(regle2, '0', false));
	// Only the type of the level is checked, not its range. The levels used in registerRules (0,
	// 1, 2, 3, 5, 8 and 10) all pass as long as they parse as CachedNumber.
	MathNode niveau = MathNode.getAttributeNode(creation,LabelKeys.labelLevel);
	if (niveau==null) 
		throw new MetaException("creerDanDoper, champ niveau absent : "+regle);
	// A level field that exists but parsed to something other than a CachedNumber is still
	// rejected here.
	if (! (niveau instanceof CachedNumber)) 
		throw new MetaException("creerDanDoper, niveau n'est pas un entier : "+regle);
	// Ties the parsed description to the name node through setLink, so the entry stored in rules
	// is connected to the whole rule and not only to its name.
	regle2.setLink(creation);
	// Every registered name node gets this same attribute pair, labelDragAndDropOperator set to
	// labelSortOf, whatever its description contains.
	MathNode.setAttribute(regle2, LabelKeys.labelDragAndDropOperator, LabelKeys.labelSortOf);
	// The result of Cell.append2 is assigned back to the static field, so rules always holds the
	// list as extended by the latest registration.
	rules = Cell.append2(rules,regle2);
	// Only a parameter that parsed to a CachedNumber counts. A description without a parameter
	// field yields null here and fails instanceof. A non-numeric value, such as the one in the
	// decompose_ entries that refer to decompose_equation, is left out unless the parser turns it
	// into a CachedNumber.
	MathNode param = MathNode.getAttributeNode(creation, LabelKeys.labelParameter);
	if (param instanceof CachedNumber) // les règles avec paramètre sont aussi enregistrées dans CalcResolver
		CalcResolver.lastValue = Cell.append2(CalcResolver.lastValue,regle2);
}

	/**
	 * Idempotent entry point. The first call does the work and returns its outcome, and every
	 * later call returns the stored ready flag without registering again. Through this method,
	 * rules therefore never receives the built-in descriptions a second time.
	 */
	public static boolean initialise()
	{
		if (initialised) return ready;
		// Setting the flag before the try means a failed attempt also counts as done. Without
		// that, a retry would append a second time the descriptions that were registered before
		// the failure, because registerRule does not detect duplicates.
		initialised = true;
		try
		{
			// If registerRules throws, DerivativeSolver.registerRules is never reached, and the
			// descriptions registered before the failing one stay in rules.
			registerRules();
			// Reached only after every description in this class has been registered without
			// error.
			DerivativeSolver.registerRules();
			// ready becomes true only here, after both registration steps have returned normally.
			ready = true;
			return true;
		} // try
		catch (Exception e)
		{
			// Any Exception, including the MetaException that registerRule raises for a malformed
			// description, is logged with its message and turned into a false result instead of
			// reaching the caller.
			Log.logException(e, "initialiser_algebre_dyn, " + e.getMessage());
			return false;
		}
	}

	/**
	 * Passes the built-in descriptions to registerRule one by one. The first description that
	 * registerRule rejects throws a MetaException out of this method, and none of the later ones
	 * are registered. Two numbers are chosen first so they can be spliced into the text of two
	 * descriptions.
	 */
	public static void registerRules() throws MetaException
	{
		// Defaults written into the defaut fields of the calcul_num and niv_alg_dyn descriptions
		// when the application is not loading: 8 and 3.
		int calculateurPrecisionParDefaut = 8;
		int niveauAlgebreDynParDefaut = 3;
		// While AppConfig.isLoading is true, the spliced defaults become 5 and -1. For example,
		// the niv_alg_dyn description then reads [defaut -1] instead of [defaut 3].
		if (AppConfig.isLoading)
		{
			calculateurPrecisionParDefaut = 5;
			niveauAlgebreDynParDefaut = -1;
		}
		// Concatenation puts the chosen number directly into the text, so with isLoading false
		// this description contains [defaut 8]. It also has [parametre 1], which sends it to
		// CalcResolver.lastValue too when 1 parses as a CachedNumber.
		registerRule("{[nom calcul_num] [ancien niveau_calcul] [parametre 1] "
				+ "[typeChoix calcul_num] [defaut "+calculateurPrecisionParDefaut
				+"] [niveau 1] [texte calcul_num]}");
		registerRule("{[nom calcul_exact] [parametre 1] [typeChoix ouiOuNon] [defaut oui] [niveau 2] "
				+ "[texte calcul_exact2\u00a4bouton_par]}");
		registerRule("{[nom calcul_approx] [parametre 1] [typeChoix ouiOuNon] [defaut oui] [niveau 1] "
				+ "[texte calcul_approche2\u00a4bouton_par]}");
		registerRule("{[nom fraction_decimal] [parametre 1] [typeChoix ouiOuNon] [defaut oui] [niveau 1] "
				+ "[texte forme_decimale\u00a4<->\u00a4forme_fraction\u00a4bouton_par]}");
		// Second spliced default: [defaut 3] normally, [defaut -1] while loading.
		registerRule("{[nom niv_alg_dyn] [ancien NIVEAU_AD] [parametre 1] "
				+ "[typeChoix niv_alg_dyn] [defaut "+niveauAlgebreDynParDefaut+"] "
						+ "[niveau 1] [texte algebre_dyn]}");
		// The remaining parametre 1 entries carry literal defaults rather than spliced ones, so
		// they do not depend on AppConfig.isLoading.
		registerRule("{[nom calcul_par_clic] [parametre 1] [typeChoix calcul_par_clic] [defaut 3] [niveau 1] [texte calcul_par_clic]}");
		registerRule("{[nom dupliquer_calcul] [parametre 1] [typeChoix dupliquer_calcul] [defaut libre] "
				+ "[niveau 1] [texte dupliquer_quand_calculs]}");
		registerRule("{[nom expliquer_calcul] [ancien expliquer_algebre_dynamique] [parametre 1] "
				+ "[typeChoix expliquer_calcul] [defaut libre] [niveau 1] [texte expliquer_calcul]}");
		// The next ten descriptions share groupe selection and niveau 1, and two of them add
		// laisseNeutre vrai. None has a parametre field, so they are added only to rules.
		registerRule("{[nom selection_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_add_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_add_de_laisse0] [groupe selection] [laisseNeutre vrai] [niveau 1]}");
		registerRule("{[nom selection_mult_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_mult_de_laisse1] [groupe selection] [laisseNeutre vrai] [niveau 1]}");
		registerRule("{[nom selection_moins] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_numerateur_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_denominateur_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_diviseur_de] [groupe selection] [niveau 1]}");
		registerRule("{[nom selection_exposant_de] [groupe selection] [niveau 1]}");
		// Descriptions from here on add a sens field (sortie, entree or deplacement) and mostly
		// sansReduction vrai. Levels in this block are 0, 2 or 3. Of the three niveau 0 entries,
		// entree_parentheses and argument carry transitoire vrai and pseudo_commutativite does
		// not.
		registerRule("{[nom sortie_parentheses] [sens sortie] [sansReduction vrai] [niveau 2]}");
		registerRule("{[nom entree_parentheses] [sens entree] [transitoire vrai] [sansReduction vrai] [niveau 0]}");
		registerRule("{[nom associativite_sortie] [sens sortie] [texte associativite] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");
		registerRule("{[nom associativite_entree] [sens entree] [texte associativite] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");
		registerRule("{[nom associativite_moins1] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 3]}");
		registerRule("{[nom asso_commut] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		registerRule("{[nom argument] [sens sortie] [transitoire vrai] [sansReduction vrai] [sansArgument vrai] [niveau 0]}");
		registerRule("{[nom commutativite] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		registerRule("{[nom commutativite_moins1] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 2]}");
		registerRule("{[nom pseudo_commutativite] [sens deplacement] [sansReduction vrai] [sansArgument vrai] [niveau 0]}");
		// Niveau 5 block of _entree and _sortie pairs that share a texte value. Only the two
		// oppose_addition forms add a geste field, and oppose_oppose is the only entry here
		// without sansReduction vrai.
		registerRule("{[nom oppose_addition_entree] [sens entree] [texte oppose_addition] [geste oppose_addition_geste_entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_addition_sortie] [sens sortie] [texte oppose_addition] [geste oppose_addition_geste_sortie] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_produit_entree] [sens entree] [texte oppose_produit] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_produit_sortie] [sens sortie] [texte oppose_produit] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_quotient_entree] [sens entree] [texte oppose_quotient] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_quotient_sortie] [sens sortie] [texte oppose_quotient] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom oppose_oppose] [sens entree] [texte oppose_oppose] [sansArgument vrai] [niveau 5]}");

		// From here to diviseur_arg_produit every entry is niveau 5 with sansReduction vrai. The
		// _entree names also carry a texte and sansArgument vrai, while the others have neither.
		registerRule("{[nom numerateur_en_facteur] [sens sortie] [sansReduction vrai] [niveau 5]}");

		registerRule("{[nom oppose_puissance_entree] [sens entree] [texte oppose_puissance] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom puissance_produit_entree] [sens entree] [texte puissance_produit] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom puissance_fraction_entree] [sens entree] [texte puissance_fraction] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom puissance_puissance_entree] [sens entree] [texte puissance_puissance] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom denominateur_en_diviseur_fraction] [sens sortie] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom denominateur_moins1_vers_fraction] [sens sortie] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom inverse_denominateur_en_facteur] [sens sortie] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom puissance_racine_entree] [sens entree] [texte puissance_racine] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom diviseur_produit_en_diviseur_arg] [sens entree] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom diviseur_arg_produit] [sens sortie] [sansReduction vrai] [niveau 5]}");

		// Mixes niveau 5 and niveau 8 entries. Every name starting with pas_ in this method has
		// sens sortie, niveau 8, terminal vrai and refus vrai, a pattern repeated further down for
		// the _mult_somme, _diviseur_somme and _exposant_expression names.
		registerRule("{[nom addition_numerateur] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom pas_entree_basic_add_num] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_entree_add_deno] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_entree_add_produit] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_sortie_add_produit] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom addition_fractions_meme_denominateur] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom addition_fractions_denominateurs_differents] [sens entree] [sansReduction vrai] [sansArgument vrai] [niveau 5]}");
		registerRule("{[nom multiplication_numerateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom division_numerateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom multiplication_denominateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom division_denominateur] [sens entree] [sansReduction vrai] [niveau 5]}");
		registerRule("{[nom anti_somme_fraction] [sens sortie] [sansReduction vrai] [sansArgument vrai] [niveau 8] [terminal vrai]}");
		registerRule("{[nom pas_sortie_basic_add_num] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_sortie_add_deno] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		// First entries with parametre 2. Besides typeChoix, they carry a niv_alg_dyn list of
		// pairs whose first element is defaut or a number, here ((defaut non) (1 oui) (2 oui) (3
		// oui)). registerRule keeps this list inside the parsed description without reading it.
		registerRule("{[nom produit_deux_nombres] [niveau 8] [mettre_resultat vrai] [texte produit_deux_nombres] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (1 oui) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom facteurs_premiers] [niveau 8]  [mettre_resultat vrai] [texte facteurs_premiers] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom mise_en_facteur] [sens sortie] [niveau 8] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] }");
		registerRule("{[nom mise_en_facteur_inverse_deno] [sens sortie] [niveau 8] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] }");
		registerRule("{[nom mise_en_facteur_pgcd] [sens sortie] [niveau 8] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] }");
		registerRule("{[nom mise_en_facteur_inverse_ppcm] [sens sortie] [niveau 8] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] }");

		registerRule("{[nom pas_sortie_basic_mult_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_sortie_basic_diviseur_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		// sens deplacement entries at niveau 8 or 10. The _vers_ and diviser_ variants reuse a
		// shared texte and add their own geste.
		registerRule("{[nom multiplier_num_et_deno] [sens deplacement] [niveau 8]}");
		registerRule("{[nom multiplier_num_et_deno_conjugue] [texte multiplier_num_et_deno] [sens deplacement] [niveau 8]}");
		registerRule("{[nom multiplier_num_et_deno_vers_num_inverse] [texte multiplier_num_et_deno] [geste multiplier_num_et_deno_vers_num_inverse] [sens deplacement] [niveau 10]}");
		registerRule("{[nom multiplier_num_et_deno_vers_deno_inverse] [texte multiplier_num_et_deno] [geste multiplier_num_et_deno_vers_deno_inverse] [sens deplacement] [niveau 10]}");
		registerRule("{[nom diviser_num_et_deno_vers_num] [texte diviser_num_et_deno] [geste diviser_num_et_deno_vers_num] [sens deplacement] [niveau 10]}");
		registerRule("{[nom diviser_num_et_deno_vers_deno] [texte diviser_num_et_deno] [geste diviser_num_et_deno_vers_deno] [sens deplacement] [niveau 10]}");
		// Every groupe agglomeration entry in this method is niveau 10 with terminal vrai. The two
		// _semblables entries add a niv_alg_dyn list whose values are non, deux and plusieurs.
		registerRule("{[nom addition_nombres] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom addition_termes_semblables] [niveau 10] [groupe agglomeration] [terminal vrai] [parametre 2] [typeChoix nonDeuxPlusieurs] [niv_alg_dyn ((defaut non) (1 deux) (2 plusieurs) (3 plusieurs))]}");
		registerRule("{[nom multiplication_nombres] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom multiplication_facteurs_semblables] [niveau 10] [groupe agglomeration] [terminal vrai] [parametre 2] [typeChoix nonDeuxPlusieurs] [niv_alg_dyn ((defaut non) (1 deux) (2 plusieurs) (3 plusieurs))]}");
		// developpement maps levels to the numbers 0 to 3 in its niv_alg_dyn list instead of to
		// words.
		registerRule("{[nom developpement] [sens entree] [niveau 10] [terminal vrai] [parametre 2] [typeChoix nonFaibleMoyenFort] [niv_alg_dyn ((defaut 0) (1 1) (2 2) (3 3))]}");
		registerRule("{[nom pas_entree_basic_mult_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_entree_basic_diviseur_somme] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom pas_entree_basic_exposant_expression] [sens sortie] [sansReduction vrai] [niveau 8] [terminal vrai] [refus vrai]}");
		registerRule("{[nom addition_avec_zero] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom multiplication_avec_zero] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom multiplication_avec_un] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom multiplication_avec_moins_un] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom division_par_un] [sens sortie] [niveau 10] [groupe agglomeration] [terminal vrai]}");
		registerRule("{[nom simplification_par] [groupe agglomeration] [niveau 10] [terminal vrai]}"); 
		registerRule("{[nom simplification_par_minus] [groupe agglomeration] [niveau 10] [terminal vrai]}"); 
		// The only niv_alg_dyn list in this method whose defaut is oui, with one override, (0
		// non).
		registerRule("{[nom simplification_relation_add] [niveau 10] [terminal vrai] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut oui) (0 non))]}"); 
		registerRule("{[nom simplification_fraction] [niveau 10] [terminal vrai] [parametre 2] [typeChoix nonSameFacLikeFac] [niv_alg_dyn ((defaut non) (1 sameFactors) (2 likeFactors) (3 likeFactors))]}"); 
		registerRule("{[nom simplification_relation_mult] [niveau 10] [terminal vrai] [parametre 2] [typeChoix nonSameFacLikeFac] [niv_alg_dyn ((defaut non) (1 sameFactors) (2 likeFactors) (3 likeFactors))]}"); 
		// The argument embeds a <math> formula inside the description. MathNode.parseString in
		// registerRule receives it along with the rest of the string, so it must parse too.
		registerRule("{[nom rac_a_fois_rac_a] [niveau 10] [groupe agglomeration] [texte carre_de_racine_carree] [argument <math>{root [a]}{root [a]}=a</math>] [terminal vrai]}");
		registerRule("{[nom forme_canonique] [niveau 10] [terminal vrai]  [texte forme_canonique] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom factorisation_a2_b2] [niveau 10] [terminal vrai]  [texte factorisation_a2_b2] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");

		// The entries from here through diviser_membres_negatif all have a geste beginning with
		// passage_, niveau 8 and terminal vrai. The multiplier_ names add pasGestePour-1 vrai, and
		// the diviser_ names add sens deplacement.
		registerRule("{[nom ajouter_membres] [geste passage_additif_relation] [niveau 8] [terminal vrai]}");
		registerRule("{[nom soustraire_membres] [geste passage_additif_relation] [niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres] [geste passage_multiplicatif_multiplier] [pasGestePour-1 vrai] [niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres_inverse] [geste passage_multiplicatif_multiplier_inverse] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres_positif] [geste passage_multiplicatif_multiplier_positif] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres_negatif] [geste passage_multiplicatif_multiplier_negatif] [pasGestePour-1 vrai] [texte multiplier_membres][niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres_positif_inverse] [geste passage_multiplicatif_multiplier_positif_inverse] [pasGestePour-1 vrai] [texte multiplier_membres] [niveau 8] [terminal vrai]}");
		registerRule("{[nom multiplier_membres_negatif_inverse] [geste passage_multiplicatif_multiplier_negatif_inverse] [pasGestePour-1 vrai] [texte multiplier_membres][niveau 8] [terminal vrai]}");
		registerRule("{[nom diviser_membres] [geste passage_multiplicatif_diviser] [sens deplacement] [niveau 8] [terminal vrai]}");
		registerRule("{[nom diviser_membres_positif] [geste passage_multiplicatif_diviser_positif] [texte diviser_membres] [sens deplacement] [niveau 8] [terminal vrai]}");
		registerRule("{[nom diviser_membres_negatif] [geste passage_multiplicatif_diviser_negatif] [texte diviser_membres] [sens deplacement] [niveau 8] [terminal vrai]}");
		// Second description named multiplier_num_et_deno, with different fields from the first.
		// Because registerRule has no duplicate check, both are added to rules. Only this one has
		// parametre 2 and so can also reach CalcResolver.lastValue.
		registerRule("{[nom multiplier_num_et_deno] [niveau 8] [terminal vrai] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (1 oui) (2 oui) (3 oui))]} ");
		// This entry and multiplication_membre_a_membre give niv_alg_dyn only a defaut pair, with
		// no per-level override.
		registerRule("{[nom ajouter_externe_membres] [geste passage_additif_relation] [niveau 8] [terminal vrai][parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non))]} ");
		registerRule("{[nom multiplier_externe_membres] [geste passage_multiplicatif_multiplier] [pasGestePour-1 vrai] [niveau 8] [terminal vrai][parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))]} ");
		registerRule("{[nom ajout_membre_a_membre] [niveau 10] [terminal vrai][parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))]} ");
		registerRule("{[nom soustraction_membre_a_membre] [niveau 10] [terminal vrai]}"); 
		registerRule("{[nom multiplication_membre_a_membre] [niveau 10] [terminal vrai][parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non))]} ");
		registerRule("{[nom substitution] [niveau 10] [groupe agglomeration] [terminal vrai][parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))]} ");
		registerRule("{[nom decompose_equation] [niveau 10] [terminal vrai] [texte decompose_equation] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai][argument <math>AB=0,A^[2]=n,A^[n]=0</math>]}"); 
		// The three decompose_ entries after decompose_equation give that name as their parametre
		// value. Each takes as its argument one of the three formulas listed in
		// decompose_equation's argument.
		registerRule("{[nom decompose_x2_egal_a] [sens deplacement] [niveau 10] [texte decompose_equation] [argument <math>A^[2]=n</math>] [terminal vrai] [parametre decompose_equation]}"); 
		registerRule("{[nom decompose_xy_egal_0] [sens deplacement] [niveau 10] [texte decompose_equation] [argument <math>AB=0</math>] [terminal vrai] [parametre decompose_equation]}"); 
		registerRule("{[nom decompose_x_puis_n_egal_0] [sens deplacement] [niveau 10] [texte decompose_equation] [argument <math>A^[n]=0</math>] [terminal vrai] [parametre decompose_equation]}"); 
		registerRule("{[nom forme_resolue_eq_1_var] [niveau 10] [terminal vrai] [texte forme_resolue_eq_1_var] [parametre 2] [typeChoix nonOuDegre1] [niv_alg_dyn ((defaut non) (3 degre1))] [besoin_clic vrai]}");
		registerRule("{[nom forme_resolue_ineq_1_var] [niveau 10] [terminal vrai] [texte forme_resolue_ineq_1_var] [parametre 2] [typeChoix nonOuDegre1] [niv_alg_dyn ((defaut non) (3 degre1))] [besoin_clic vrai]}");
		registerRule("{[nom resolution_discriminant] [niveau 10] [terminal vrai] [texte resolution_discriminant] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]} ");
		registerRule("{[nom resolution_cardan] [niveau 10] [terminal vrai] [texte resolution_cardan] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]} ");
		registerRule("{[nom simplifier_ensemble] [niveau 10] [terminal vrai] [texte simplifier_ensemble] [parametre 2] [typeChoix unPasOuGlobal] [niv_alg_dyn ((defaut non) (2 un_pas) (3 global))] [besoin_clic vrai]}");
		// Entries in groupe exercice_AD and groupe exercice_err_AD, all niveau 10 with terminal
		// vrai. Most formule_ names in exercice_AD have a twin ending in _err in exercice_err_AD,
		// with the same argument and texte appli_formule_err.
		registerRule("{[nom distri_fact_sur_plus] [niveau 10] [groupe exercice_AD] [terminal vrai]}");
		registerRule("{[nom distri_div_sur_plus] [niveau 10] [groupe exercice_AD] [terminal vrai]}");
		// ERREURS A DETECTER
		registerRule("{[nom distri_fact_sur_plus_un_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom distri_div_sur_plus_un_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom distri_fac_div_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom distri_plus_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom distri_fac_fac_sur_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom distri_div_fac_sur_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom formule_a2_2ab_b2] [niveau 10] [groupe exercice_AD] "
				+ "[texte devel_formule] [argument <math>(a+b)^[2]=a^[2]+2ab+b^[2]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a2_2ab_b2_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(a+b)^[2]=a^[2]+2ab+b^[2]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a2_2ab_b2_moins] [niveau 10] [groupe exercice_AD] [texte devel_formule] [argument <math>(a-b)^[2]=a^[2]-2ab+b^[2]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a2_2ab_b2_moins_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(a-b)^[2]=a^[2]-2ab+b^[2]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a3_etc_b3] [niveau 10] [groupe exercice_AD] [texte devel_formule] [argument <math>(a+b)^[3]=a^[3]+3a^[2]b+3ab^[2]+b^[3]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a3_etc_b3_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(a+b)^[3]=a^[3]+3a^[2]b+3ab^[2]+b^[3]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a3_etc_b3_moins] [niveau 10] [groupe exercice_AD] [texte devel_formule] [argument <math>(a-b)^[3]=a^[3]-3a^[2]b+3ab^[2]-b^[3]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a3_etc_b3_moins_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(a-b)^[3]=a^[3]-3a^[2]b+3ab^[2]-b^[3]</math>] [terminal vrai]}");
		registerRule("{[nom formule_ab_puis_n] [niveau 10] [groupe exercice_AD] [texte appli_formule] [argument <math>(ab)^[n]=a^[n]b^[n]</math>] [terminal vrai]}");
		registerRule("{[nom formule_ab_puis_n_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(ab)^[n]=a^[n]b^[n]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a_sur_b_puis_n] [niveau 10] [groupe exercice_AD] "
				+ "[texte appli_formule] [argument <math>({frac [a] [b]})^[n]={frac [a^[n]] [b^[n]]}</math>] [terminal vrai]}");
		registerRule("{[nom formule_a_sur_b_puis_n_err] [niveau 10] "
				+ "[groupe exercice_err_AD] [texte appli_formule_err] "
				+ "[argument <math>({frac [a] [b]})^[n]={frac [a^[n]] [b^[n]]}</math>] [terminal vrai]}");
		registerRule("{[nom formule_a_puis_n_puis_p] [niveau 10] [groupe exercice_AD] [texte appli_formule] [argument <math>(a^[n])^[p]=a^[np]</math>] [terminal vrai]}");
		registerRule("{[nom formule_a_puis_n_puis_p_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>(a^[n])^[p]=a^[np]</math>] [terminal vrai]}");
		registerRule("{[nom formule_moins_a_puis_paire] [niveau 10] [groupe exercice_AD] [texte appli_formule] [argument <math>{when (-a)^[n]=a^[n] n=0},2,4,{ellipse}</math>] [terminal vrai]}");
		registerRule("{[nom formule_moins_a_puis_paire_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>{when (-a)^[n]=a^[n] n=0},2,4,{ellipse}</math>] [terminal vrai]}");
		registerRule("{[nom formule_moins_a_puis_impaire] [niveau 10] [groupe exercice_AD] [texte appli_formule] [argument <math>{when (-a)^[n]=-a^[n] n=1},3,5,{ellipse}</math>] [terminal vrai]}");
		registerRule("{[nom formule_moins_a_puis_impaire_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>{when (-a)^[n]=-a^[n] n=1},3,5,{ellipse}</math>] [terminal vrai]}");
		registerRule("{[nom fac_devient_add_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}"); 
		registerRule("{[nom div_devient_add_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}"); 
		registerRule("{[nom plus_devient_fac_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom plus_devient_div_dans_plus_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}"); 
		registerRule("{[nom fac_devient_add_dans_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom fac_devient_div_dans_mult_err] [niveau 10] [groupe exercice_err_AD] [terminal vrai]}");
		registerRule("{[nom oppose_oppose_regle] [niveau 10] [groupe exercice_AD] [texte appli_formule] [argument <math>-(-a)=a</math>] [terminal vrai]}");
		registerRule("{[nom oppose_oppose_regle_err] [niveau 10] [groupe exercice_err_AD] [texte appli_formule_err] [argument <math>-(-a)=a</math>] [terminal vrai]}");
		// These five descriptions, up to transformer_en_ensemble, share niveau 10, terminal vrai,
		// parametre 2, typeChoix ouiOuNon and besoin_clic vrai. They differ in texte and in the
		// levels that switch them to oui.
		registerRule("{[nom tableau_signes_a_remplir] [niveau 10] [terminal vrai] "
				+ "[texte tableau_signes_a_remplir] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom tableau_signes_rempli] [niveau 10] [terminal vrai] "
				+ "[texte tableau_signes_rempli] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom tableau_signes_et_solutions] [niveau 10] [terminal vrai] [texte tableau_signes_et_solutions] [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom conditions_definition] [niveau 10] [terminal vrai] "
				+ "[texte conditions_definition] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (2 oui) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom transformer_en_ensemble] [niveau 10] [terminal vrai] "
				+ "[texte transformer_en_ensemble] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
		// groupe limite entries follow. In this group, only calculer_limite and
		// monome_plus_haut_degre have parametre 2. The limite_ formula entries share texte formule
		// and bulle calculer_limite, and the entries with texte forme_indeterminee or
		// signe_indetermine each give a single formula as argument.
		registerRule("{[nom calculer_limite] [niveau 10] [groupe limite] [terminal vrai] [texte calculer_limite] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom substituer_limite] [niveau 10] [groupe limite] [terminal vrai]}"); // limite en remplacement
		// The concatenation joins [bulle calculer_limite] and [argument with no space between
		// them, so the parser receives the two bracketed items back to back.
		registerRule("{[nom limite_plus_infini_x_puis_n] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x +{infinity}}] x^[n]}=+{infinity} n=1};2;{ellipse 3 @}</math>] [terminal vrai]}");
		registerRule("{[nom limite_moins_infini_x_puis_paire] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x -{infinity}}] x^[n]}=+{infinity} n=2};4;{ellipse 6 @}</math>] [terminal vrai]}");
		registerRule("{[nom limite_moins_infini_x_puis_impaire] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x -{infinity}}] x^[n]}=-{infinity} n=1};3;{ellipse 5 @}</math>] [terminal vrai]}");
		registerRule("{[nom limite_infini_x_puis_moins_n] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x +{infinity}}] x^[n]}=0 n=-1};-2;{ellipse -3 @}</math>] [terminal vrai]}");
		registerRule("{[nom limite_plus_infini_un_sur_x_puis_n] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x +{infinity}}] {frac [1] [x^[n]]}}=0 n=1};2;{ellipse 3 @}</math>] [terminal vrai]}");
		registerRule("{[nom limite_moins_infini_un_sur_x_puis_n] [niveau 10] [groupe limite] [texte formule] [bulle calculer_limite]"
				+ "[argument <math>{when {limit _[{right x -{infinity}}] {frac [1] [x^[n]]}}=0 n=1};2;{ellipse 3 @}</math>] [terminal vrai]}");
		registerRule("{[nom monome_plus_haut_degre] [niveau 10] [groupe limite] [terminal vrai]"
				+ " [texte monome_plus_haut_degre]  [parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom quotient_monomes_plus_haut_degre] [niveau 10] [groupe limite] [terminal vrai]}"); // donne le quotient des plus hauts degrés
		registerRule("{[nom limite_constante] [niveau 10] [groupe limite] [terminal vrai]}"); // limite d'une constante -> constante
		registerRule("{[nom plus_infini_moins_infini] [niveau 10] [groupe limite] [texte forme_indeterminee] [argument <math>+{infinity}-{infinity}</math>] [terminal vrai]}");
		registerRule("{[nom infini_sur_infini] [niveau 10] [groupe limite] "
				+ "[texte forme_indeterminee] [argument <math>{frac [{infinity}] [{infinity}]}</math>] [terminal vrai]}");
		registerRule("{[nom zero_fois_infini] [niveau 10] [groupe limite] "
				+ "[texte forme_indeterminee] [argument <math>0*{infinity}</math>] [terminal vrai]}");
		registerRule("{[nom infini_sur_zero_signe_indetermine] [niveau 10] "
				+ "[groupe limite] [texte signe_indetermine] "
				+ "[argument <math>{frac [{infinity}] [0]}</math>] [terminal vrai]}");
		registerRule("{[nom infini_puissance_zero] [niveau 10] [groupe limite] [texte forme_indeterminee] "
				+ "[argument <math>{infinity}^[0]</math>] [terminal vrai]}");
		// Unlike the groupe limite entries around it, calculer_derivee has no groupe field. It is
		// another parametre 2 entry with besoin_clic vrai.
		registerRule("{[nom calculer_derivee] [niveau 10] [terminal vrai] "
				+ "[texte calculer_derivee] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom zero_sur_zero] [niveau 10] [groupe limite] "
				+ "[texte forme_indeterminee] "
				+ "[argument <math>{frac [0] [0]}</math>] [terminal vrai]}");
		registerRule("{[nom a_sur_zero] [niveau 10] [groupe limite] [texte signe_indetermine] "
				+ "[argument <math>{frac [a] [0]}</math>] [terminal vrai]}");
		registerRule("{[nom zero_puissance_zero] [niveau 10] [groupe limite] [texte forme_indeterminee] "
				+ "[argument <math>0^[0]</math>] [terminal vrai]}");
		registerRule("{[nom negatif_puissance_x] [niveau 10] [groupe limite] [terminal vrai]}");
		// The last two entries switch to oui only at niv_alg_dyn level 3. Because of parametre 2,
		// they also reach CalcResolver.lastValue when that value parses as a CachedNumber.
		registerRule("{[nom tableau_variations_a_remplir] [niveau 10] [terminal vrai] "
				+ "[texte tableau_variations_a_remplir] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
		registerRule("{[nom tableau_variations_rempli] [niveau 10] [terminal vrai] "
				+ "[texte tableau_variations_rempli] "
				+ "[parametre 2] [typeChoix ouiOuNon] [niv_alg_dyn ((defaut non) (3 oui))] [besoin_clic vrai]}");
	}
}
