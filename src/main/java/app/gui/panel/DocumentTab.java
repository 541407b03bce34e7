package app.gui.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import app.editor2.EditorBlock;

/**
 * One tab of the TabBar: the name of an open document. Clicking it makes that document the
 * current one.
 */
public class DocumentTab extends JPanel {

	/**
	 * Icons of the TabBar buttons: home, home with news (while AppConfig.isAnimating), and the
	 * "+" of a new tab. They stay null when their image is missing.
	 */
	public static ImageIcon homeIcon = null;
	public static ImageIcon homeNewIcon = null;
	public static ImageIcon addIcon = null;

	private static final int HEIGHT = 32;

	public DocumentTab(final TabBar bar, EditorBlock block, String name, final int id, int currentIndex, int width) {
		super(new BorderLayout());
		setSize(new Dimension(width, HEIGHT));
		setFocusable(false);
		JLabel label = new JLabel(name, SwingConstants.CENTER);
		// The full name is in the tooltip, since narrow tabs cut it. It is the tab's own: a tooltip
		// on the label would take the clicks the tab listens to.
		setToolTipText(name);
		add(label, BorderLayout.CENTER);
		if (id == currentIndex) {
			setBackground(Color.white);
			setBorder(new LineBorder(Color.darkGray));
		} else {
			setBackground(new Color(220, 220, 220));
			setBorder(new LineBorder(Color.gray));
		}
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				bar.setCurrentIndex(id);
			}
		});
	}

	/**
	 * Loads the three icons; called once at start. A missing image leaves its icon null, and the
	 * "home with news" icon then falls back to the home one.
	 */
	public static void loadIcons() {
		homeIcon = loadIcon("/com/aristod/ressources/appicons/home.png");
		homeNewIcon = loadIcon("/com/aristod/ressources/appicons/home-new.png");
		if (homeNewIcon == null) homeNewIcon = homeIcon;
		addIcon = loadIcon("/com/aristod/ressources/appicons/document-new.png");
	}

	private static ImageIcon loadIcon(String path) {
		URL url = DocumentTab.class.getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
