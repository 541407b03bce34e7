package app.ui.menu;

import app.ui.ComponentUtil;
import app.ui.Refreshable;
import app.calc.Translator;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu whose title is a label key, translated like the one of {@link CommandMenuItem}.
 */
public class ActionMenu extends JMenu implements Refreshable, MenuListener {

	protected String label;

	public ActionMenu(String pLabel) {
		super(pLabel);
		label = pLabel;
		addMenuListener(this);
		// The title is translated at once; the items are translated each time the menu opens.
		refresh();
	}

	public void refresh() {
		// Same label prefixes as `CommandMenuItem`: "@" asks `Translator` for a special value (there
		// is no document here), "!" shows the rest verbatim, any other label goes through
		// `translateCompact`.
		if (label.startsWith("@")) {
			setText(Translator.getSpecialValue(null, label));
		} else if (label.startsWith("!")) {
			setText(label.substring(1));
		} else {
			setText(Translator.translateCompact(label));
		}
		ComponentUtil.refreshMenu(this);
		validate();
	}

	public void menuSelected(MenuEvent e) {
		// Items hold their keys until refreshed, so they are re-translated before they show.
		ComponentUtil.refreshMenu(this);
	}

	public void menuDeselected(MenuEvent e) {}

	public void menuCanceled(MenuEvent e) {}
}
