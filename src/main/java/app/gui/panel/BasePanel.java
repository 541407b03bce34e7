package app.gui.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import app.ui.DocumentPanel;
import app.ui.Refreshable;
import app.ui.palette.KeypadButton;
import app.ui.palette.LabelButton;
import app.ui.palette.ScreenProvider;

/**
 * Base of the overlay panels (export, link, mail, prompt, search/replace, completion) and plain
 * sub-panel for groups of palette buttons. It listens to the buttons of its panel and knows the
 * page panel that receives the commands of the palette buttons it holds.
 */
public class BasePanel extends JPanel implements ActionListener, ScreenProvider {

	/**
	 * The page panel given by setPanel; null until then.
	 */
	private DocumentPanel panel = null;

	public BasePanel() {
		super();
	}

	public void setPanel(DocumentPanel panel) {
		this.panel = panel;
	}

	@Override
	public DocumentPanel getScreen() {
		return panel;
	}

	/**
	 * Subclasses override this to handle the clicks of their buttons.
	 */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Called last in the constructors, once all children exist. Same as attachTo.
	 */
	protected void initComponents(Container self) {
		attachTo(self);
	}

	/**
	 * Walks the children of self: every Refreshable gets its translated text (its own children are
	 * not visited), and every label or keypad button, also in nested sub-panels, sends its clicks
	 * to this panel. Other buttons (radio buttons, check boxes, scroll bar arrows) are left alone.
	 */
	protected void attachTo(Container self) {
		for (int i = 0; i < self.getComponentCount(); i++) {
			Component c = self.getComponent(i);
			if (c instanceof LabelButton || c instanceof KeypadButton) {
				AbstractButton b = (AbstractButton) c;
				// A button is registered only once, even if the tree is walked again.
				if (!Arrays.asList(b.getActionListeners()).contains(this)) {
					b.addActionListener(this);
				}
			}
			if (c instanceof Refreshable) {
				((Refreshable) c).refresh();
			} else if (c instanceof Container) {
				attachTo((Container) c);
			}
		}
	}
}
