/*
 * Runs an evaluation for an editor block between invalidating its context and forcing an immediate
 * layout, so layout happens even when evaluation throws.
 */
package app.algebra.factor;

import app.layout.MathNode;

public class GuardedEval {
	private static boolean verbose = false;
	private static boolean trace = false;
	private static boolean strict = true;

	public static MathNode evaluateSafely(app.editor2.EditorBlock editor, String arg0, MathNode arg1, MathNode arg2, MathNode arg3) {
		editor.context.invalidate();
		MathNode result; 
		try {
			result = evaluate(editor, arg0, arg1, arg2, arg3); 
		} catch (Exception e) { 
			// Any exception becomes a null result instead of propagating, and layoutNow still runs
			// afterwards.
			result = null;
		} 
		editor.context.layoutNow();
		return result;
	}

	public static MathNode evaluate(app.editor2.EditorBlock editor, String mode, MathNode term, MathNode destination, MathNode eval) {
		return null;
	}
}
