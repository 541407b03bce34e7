package app.ui;

import javax.swing.UIManager;

/**
 * User interface defaults, applied once before any component is built.
 */
public class UiSetup {

	public static void apply() {
		// The platform look and feel when it can be set; otherwise Swing keeps its default one.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}
}
