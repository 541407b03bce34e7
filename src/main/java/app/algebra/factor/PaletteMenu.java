/*
 * Shows a named palette in an editor block; "legende" refreshes the tracer display instead, and
 * other names are normalised, built into a palette and inserted.
 */
package app.algebra.factor;

import app.layout.MathNode;
import app.layout.PaletteBuilder;

public class PaletteMenu {
	
	public static void showPalette(app.editor2.EditorBlock editor, String paletteName) {
		
		if (paletteName.equals("legende")) {
			 TracerController.refreshDisplay(editor, 0); 
			 return;
		}
		
		// Names without the prefix become menu group names, so "3" becomes "palette-menuGr3",
		// while "palette-x" is used unchanged.
		if (!paletteName.startsWith("palette-")) 
			paletteName = "palette-menuGr" + paletteName;
	
		addPaletteButton(editor, paletteName);
	}
	
	// builds the palette using its stored width (150 by default) and hands it to the editor
	private static void addPaletteButton(app.editor2.EditorBlock editor, String maintitle) {	
		
		MathNode palette = PaletteBuilder.findPaletteNamed(maintitle);
		int w = MathNode.getAttributeIntOr(palette, "largeur", 150);
		MathNode extraTrace[] = new MathNode[1];	
		MathNode button = PaletteBuilder.buildPalette(null, maintitle, w, 30, true, 65, null, extraTrace);

		editor.context.insertNodeText(button, "");
	}	
	
	
}
