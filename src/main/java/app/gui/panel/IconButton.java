package app.gui.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button of the TabBar, next to the tabs. Its action code says which TabBar callback it calls:
 * 3 is the home button (shown for block elements), 9 the "+" button that opens a new tab.
 */
public class IconButton extends JButton implements ActionListener {

	private TabBar bar;
	private int action;

	public IconButton(TabBar bar, Icon icon, int action) {
		super(icon);
		this.bar = bar;
		this.action = action;
		// Without its image the button shows a text instead.
		if (icon == null) setText(action == 9 ? "+" : "\u2261");
		setFocusable(false);
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		switch (action) {
		case 3:
			// closeTab sends "message_accueil", the command of the home menu item.
			bar.closeTab();
			break;
		case 9:
			bar.newTab();
			break;
		default:
			break;
		}
	}
}
