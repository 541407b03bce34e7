package algebra.dynamic.rules;

import app.editor2.EditorBlock;
import app.layout.MathNode;

/**
 * Explained steps of the dynamic algebra: the explanation text and tree of an algebra action.
 */
public class StepGenerator
{
	/**
	 * Set to true by SolveurAlgebrique.resoudreExpression once its first guards pass.
	 */
	public static boolean compactExplanation;

	/**
	 * Builds the rewritten tree for the replacement node at path, with the rule's explanation.
	 * Returns (new root, output path), or null for the plain substitution.
	 */
	public static MathNode explainRelation( MathNode root, MathNode path, MathNode node, MathNode rule )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.explainRelation" );
	}

	/**
	 * Decides whether a calculation on base may go on; msg is the refusal message.
	 */
	public static boolean isDropAllowed( EditorBlock editor, MathNode base, MathNode target, boolean flag, String msg )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.isDropAllowed" );
	}

	/**
	 * Builds one step entry with its explanation, like FormulaRules.combineTerms, for
	 * FormulaRules.applyWithDefaults.
	 */
	public static MathNode buildDepositExplanation( MathNode ctx1, MathNode ctx2, MathNode candidate, MathNode label,
			MathNode exprAdd, MathNode ctx, MathNode labelExpansion, Object message, MathNode ctx2add,
			MathNode sizePos, MathNode last )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.buildDepositExplanation" );
	}

	/**
	 * Explanation of the step of a selected operator, instead of its resolution.
	 */
	public static MathNode explainOperatorStep( EditorBlock editor, MathNode current, MathNode selection,
			MathNode c, MathNode options )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.explainOperatorStep" );
	}

	/**
	 * Inserts a pasted formula at pos (alternative paste).
	 */
	public static MathNode insertInto( EditorBlock editor, MathNode current, MathNode pos, MathNode start,
			MathNode formula )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.insertInto" );
	}

	/**
	 * Builds the explained step for the "expliquer" command.
	 */
	public static MathNode buildExplainedStep( EditorBlock editor, MathNode selection, MathNode expression,
			MathNode pendingChoice, MathNode options, MathNode previous, boolean tableOutdated, boolean extendedMode,
			boolean tableStep )
	{
		throw new UnsupportedOperationException( "gap: StepGenerator.buildExplainedStep" );
	}
}
