/*
 * Offers one static builder, buildSelection, which returns null for every context, title, marker
 * and item list.
 */
package app.command;

import app.editor2.EditorBlock;
import app.layout.MathNode;

public class PanelFactory {
	
	static public MathNode buildSelection(EditorBlock context, MathNode title, MathNode marker, MathNode items) {
		return null;
	}

}
