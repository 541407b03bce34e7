package algebra.dynamic.rules;

import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.editor2.HistoryEntry;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.TreeCursorEdit;
import app.text.Dialogs;
import app.calc.Translator;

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
		// path is the line path followed by the position of the expression in that line. With
		// dupliquer_calcul at 1 the line is kept and its rewritten copy is inserted right after it,
		// in the same way as SolveurAlgebrique.construireEtape inserts its step lines.
		MathNode linePath = Cell.allButLast( path );
		int position = CachedNumber.getSize( Cell.lastElement( path ) );
		MathNode line = ExprOps.simplify( linePath, root );
		MathNode parentPath = ExprOps.stripLast( linePath );
		int index = CachedNumber.getSize( Cell.lastElement( linePath ) );
		MathNode parent = ExprOps.simplify( parentPath, root );

		MathNode newLine = TreeCursorEdit.replaceBasicAt( line, position, node );
		MathNode lines = Cell.insertAt( Cell.copy( parent.getParent() ), index+1, newLine );
		MathNode newRoot = TreeCursorEdit.replaceBasic( root, parentPath,
				FormulaParser.replaceChildren( parent, lines ) );

		MathNode outPath = Cell.append2( Cell.replaceLast( Cell.copy( linePath ), CachedNumber.intern( index+1 ) ),
				CachedNumber.intern( position ) );
		return new Cell( newRoot, outPath );
	}

	/**
	 * Decides whether a calculation on base may go on; msg is the refusal message.
	 */
	public static boolean isDropAllowed( EditorBlock editor, MathNode base, MathNode target, boolean flag, String msg )
	{
		// Runs on every calculation path, so it only reads the block's two freeze flags. A frozen
		// block takes no calculation; flag asks for the refusal message.
		if ( editor==null || !editor.isFrozen() )
		{
			return true;
		}
		if ( flag )
		{
			Dialogs.showMessage( editor.rootElement, msg );
		}
		return false;
	}

	/**
	 * Builds one step entry with its explanation, like FormulaRules.combineTerms, for
	 * FormulaRules.applyWithDefaults.
	 */
	public static MathNode buildDepositExplanation( MathNode ctx1, MathNode ctx2, MathNode candidate, MathNode label,
			MathNode exprAdd, MathNode ctx, MathNode labelExpansion, Object message, MathNode ctx2add,
			MathNode sizePos, MathNode last )
	{
		// The entry combineTerms builds: the label is the explanation, labelExpansion its position.
		return FormulaRules.combineTerms( ctx1, ctx2, candidate, label, labelExpansion, sizePos );
	}

	/**
	 * Explanation of the step of a selected operator, instead of its resolution.
	 */
	public static MathNode explainOperatorStep( EditorBlock editor, MathNode current, MathNode selection,
			MathNode c, MathNode options )
	{
		// No drag-a-term rule explains an operator step here: nothing to show in the popup.
		return null;
	}

	/**
	 * Inserts a pasted formula at pos (alternative paste).
	 */
	public static MathNode insertInto( EditorBlock editor, MathNode current, MathNode pos, MathNode start,
			MathNode formula )
	{
		// The alternative paste inserts at pos instead of at the start position.
		return TreeCursorEdit.insertAtSelection( current, pos, formula, null, null, true );
	}

	/**
	 * Builds the explained step for the "expliquer" command.
	 */
	public static MathNode buildExplainedStep( EditorBlock editor, MathNode selection, MathNode expression,
			MathNode pendingChoice, MathNode options, MathNode previous, boolean tableOutdated, boolean extendedMode,
			boolean tableStep )
	{
		// The step to explain is the one SolveurAlgebrique.resoudreExpression left on the new tree
		// (duplicate mode 2): its explanation attribute holds ((operation) (replacement) rule).
		// Without one there is nothing to explain and the command goes on as it is.
		MathNode explanation = MathNode.getAttributeNode( editor.current, LabelKeys.labelExplanation );
		if ( explanation==null || explanation==LabelKeys.labelNothing )
		{
			return null;
		}
		MathNode rule = Cell.third( Cell.car( explanation ) );
		MathNode text = MathNode.getAttributeNode( rule, LabelKeys.labelText );
		String name = Translator.translateText( editor.getRootElement(), MathNode.toTrimmedString( text!=null ? text : rule ) );
		MathNode label = MathLayoutBuilder.makeTextRow( name, "" );
		// The tree is marked explained, as construireEtape marks its own, and the step takes the
		// six-field shape of resoudreExpression's entries.
		MathNode tree = editor.current;
		MathNode caret = LabelKeys.labelNothing;
		// A step chosen in the popup is applied before it is recorded: going back from previous,
		// the tree before the calculation is the first one without the step's explanation.
		for ( HistoryEntry h = editor.history.logicPrev; h!=null && previous!=null
				&& MathNode.getAttributeNode( previous, LabelKeys.labelExplanation )==explanation; h = h.logicPrev )
		{
			previous = h.logicPrev!=null ? h.logicPrev.state : null;
		}
		// Below (dupliquer_calcul at 2), the tree before the calculation keeps its line: the
		// computed line, followed by the rule's name, is inserted right after it, as
		// explainRelation inserts its line. The line is the paragraph the two trees differ in.
		if ( previous!=null && CalcResolver.evaluateInt( editor, CalcResolver.duplicateKey, 2 )==2 )
		{
			MathNode path = null;
			MathNode before = previous;
			MathNode after = tree;
			boolean inLine = false;
			while ( !inLine )
			{
				inLine = before.getLeft()==LabelKeys.labelParagraph;
				int i = 0;
				for ( ; i<FormulaParser.getChildCount( before )-1 && FormulaParser.getArgAt( before, i )==FormulaParser.getArgAt( after, i ); i++ );
				path = Cell.append2( path, CachedNumber.intern( i ) );
				before = FormulaParser.getArgAt( before, i );
				after = FormulaParser.getArgAt( after, i );
			}
			MathNode linePath = Cell.allButLast( path );
			MathNode parentPath = Cell.allButLast( linePath );
			int index = CachedNumber.getSize( Cell.lastElement( linePath ) );
			MathNode parent = ExprOps.simplify( parentPath, previous );
			MathNode line = LayoutBlock.appendLine( ExprOps.simplify( linePath, tree ), name, true );
			tree = TreeCursorEdit.replaceBasic( previous, parentPath,
					FormulaParser.replaceChildren( parent, Cell.insertAt( Cell.copy( parent.getParent() ), index+1, line ) ) );
			caret = Cell.append2( Cell.append2( Cell.replaceLast( Cell.copy( linePath ), CachedNumber.intern( index+1 ) ),
					Cell.lastElement( path ) ), LabelKeys.labelBehind );
		}
		MathNode.setAttribute( tree, LabelKeys.labelNothing, LabelKeys.labelExplanation );
		return new Cell( new Cell( tree, caret, LabelKeys.labelNothing, label, null,
				LabelKeys.labelCalcul ) );
	}
}
