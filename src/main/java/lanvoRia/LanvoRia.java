package lanvoRia;

import app.editor.EditorFrame;

public class LanvoRia {
	public static void main(String[] args) {
		// The new EditorFrame is not kept; constructing it with args and "W" is the whole program.
		new EditorFrame(args, "W");
	}
}
