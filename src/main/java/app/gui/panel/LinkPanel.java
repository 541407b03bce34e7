/*
 * Shows a hyperlink and, optionally, its source URL in two text fields, each with a copy button,
 * plus a close button. The copy buttons put the matching field's text on the system clipboard and
 * build no command. Every other action source is treated as close: it builds a "cachePanneauLien"
 * command for the focused document, and the command is handed to the panel's handleAction only
 * when processCommand succeeds. The fields, labels and source copy button are public so other code
 * can fill them in and show them.
 */
package app.gui.panel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import app.command.CommandHandler;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.PaletteSizes;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;

/**
 * Classe associée au panneau d'infos retournées sur les liens hypertexte
 */
public class LinkPanel extends BasePanel {

	public JTextField linkField;
	public JTextField sourceField;
	public LocalizedLabel sourceLabel;
	public LocalizedLabel linkLabel;
	private FocusTracker mainWindow;
	private LabelButton copyLinkButton;
	public LabelButton copySourceButton;
	private LabelButton closeButton;

	/**
	 * Panneau d'infos retournées sur les liens hypertexte
	 */
	public LinkPanel(FocusTracker mainWindow) {
		super();
		// The layout is built before mainWindow is set; this works because only actionPerformed
		// reads mainWindow.
		this.initLayout();
		this.mainWindow = mainWindow;
		initComponents(this);
	}

	private void initLayout() {
		this.setLayout(null);
		// Every bound in this panel goes through PaletteSizes.getScaledBounds, so a new control
		// should use it too or it will not line up with the rest.
		this.setBounds(PaletteSizes.getScaledBounds(80, 100, 590, 120));
		this.add(getLinkLabel());
		this.add(getSourceLabel());
		this.add(getLinkField());
		this.add(getSourceField());
		this.add(getCloseButton());
		this.add(getCopyLinkButton());
		this.add(getCopySourceButton());
		this.setBorder(new LineBorder(Color.black));
	}

	private LocalizedLabel getLinkLabel() {
		if (linkLabel == null) {
			linkLabel = new LocalizedLabel("lien");
			linkLabel.setBounds(PaletteSizes.getScaledBounds(10, 10, 80, 26));
		}
		return linkLabel;
	}

	private LocalizedLabel getSourceLabel() {
		if (sourceLabel == null) {
			sourceLabel = new LocalizedLabel("lien_source");
			sourceLabel.setBounds(PaletteSizes.getScaledBounds(10, 52, 80, 26));
		}
		return sourceLabel;
	}

	private JTextField getLinkField() {
		if (linkField == null) {
			linkField = new JTextField("");
			linkField.setBounds(PaletteSizes.getScaledBounds(85, 10, 420, 26));
		}
		return linkField;
	}

	private JTextField getSourceField() {
		if (sourceField == null) {
			sourceField = new JTextField("");
			sourceField.setBounds(PaletteSizes.getScaledBounds(85, 52, 420, 26));
			// The source field starts hidden; other code must make it visible, through the public
			// field, when a source URL exists.
			sourceField.setVisible(false);
		}
		return sourceField;
	}

	private LabelButton getCopyLinkButton() {
		if (copyLinkButton == null) {
			copyLinkButton = new LabelButton("copier");
			copyLinkButton.setBounds(PaletteSizes.getScaledBounds(510, 5, 70, 26));
		}
		return copyLinkButton;
	}

	// bouton pour copier l'URL de la source
	private LabelButton getCopySourceButton() {
		if (copySourceButton == null) {
			copySourceButton = new LabelButton("copier");

			copySourceButton.setBounds(PaletteSizes.getScaledBounds(510, 52, 70, 26));

		}
		return copySourceButton;
	}

	private LabelButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new LabelButton("fermer");
			closeButton.setBounds(PaletteSizes.getScaledBounds(510, 90, 70, 26));
		}
		return closeButton;
	}

	// clic sur un des boutons
	@Override
	public void actionPerformed(ActionEvent e) {
		DocumentPanel ch = this.mainWindow.getFocusedPanel();
		CommandHandler command = null;

		// Both copy branches place a StringSelection with a null owner, so the panel is not told
		// when the clipboard contents are replaced.
		if (e.getSource() == this.copyLinkButton) { // copier lien
			StringSelection s1 = new StringSelection(this.linkField.getText());
			java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(s1, null);
		} else if (e.getSource() == this.copySourceButton) {// copier source
			StringSelection s1 = new StringSelection(this.sourceField.getText());
			java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(s1, null);
		} else {// fermer
			command = new CommandHandler(ch.currentDocument, "cachePanneauLien", "", "", 0, 0);
		}

		// The copy branches leave command null, so only the close path reaches handleAction, and
		// only when processCommand returns true.
		if (command != null && command.processCommand()) {
			ch.handleAction(command);
		}
	}

} // fin classe
