package app.ui.toolbar;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.SwingUtilities;

import app.ui.DocumentPanel;
import app.ui.FocusTracker;

/**
 * The running application, as seen by the toolbar: it tells which page panel is active when a
 * toolbar control is used.
 */
public class AppInstance {

	private static AppInstance instance = null;

	public static AppInstance getInstance() {
		if (instance == null) instance = new AppInstance();
		return instance;
	}

	/**
	 * The page panel that holds the keyboard focus (or contains the component that does). When
	 * the focus is elsewhere, for example in a toolbar combo box, the panel that lost it last.
	 */
	public DocumentPanel getActivePanel() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (!(c instanceof DocumentPanel)) {
			c = SwingUtilities.getAncestorOfClass(DocumentPanel.class, c);
		}
		if (c != null) return (DocumentPanel) c;
		return FocusTracker.lastLostPanel;
	}
}
