package app.ui;

import java.awt.Component;

import javax.swing.JLayeredPane;

/**
 * Layered pane that hosts a content component in its default layer and the popups, tooltip and
 * side panels in the drag layer above it. The pages keep a back reference to it
 * (`PageScrollPanel.contextMenu`) to place the tooltip.
 */
public class ContextMenu extends JLayeredPane {

	private Component content;

	public ContextMenu(Component content) {
		this.content = content;
	}

	/**
	 * The layout is null, so the content is resized with the pane once it has been added to it.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (content != null && content.getParent() == this) {
			content.setSize(width, height);
		}
	}
}
