/*
 * Lets the user pick one of three fonts for the document and turns the choice into a command for
 * the focused document panel. The constructor keeps the focus tracker, creates and places every
 * component, then calls initComponents. Each showing sets the radio selection from
 * AppConfig.defaultFontName, and OK writes the chosen action command back there before building
 * its command, so the next showing starts from the last accepted font. Cancel leaves AppConfig as
 * it was.
 */
package app.gui.panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.border.LineBorder;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.TranslatableRadioButton;

/**
 * Panel for choosing the font of the document, among the three fonts of the web pages. OK sends
 * "choixPolices" with the chosen font, cancel sends "annuleChoixPolices".
 */
public class FontChooserPanel extends BasePanel {

	private LocalizedLabel titleLabel = null;
	private TranslatableRadioButton calibriButton = null;
	private TranslatableRadioButton arialButton = null;
	private TranslatableRadioButton timesButton = null;
	private ButtonGroup fontGroup = null;
	private LabelButton okButton = null;
	private LabelButton cancelButton = null;
	private FocusTracker mainWindow;

	public FontChooserPanel(FocusTracker mainWindow) {
		super();
		this.mainWindow = mainWindow;
		// The buttons exist only once initLayout has run its getters; setVisible and
		// actionPerformed use the fields directly and rely on this order.
		initLayout();
		initComponents(this);
	}

	private void initLayout() {
		this.setBounds(100, 100, 300, 170);
		this.setBackground(new Color(255, 255, 204));
		this.setBorder(new LineBorder(new Color(128, 128, 128), 2));
		// With no layout manager, each child's setBounds is its final place: the 272-wide title at
		// x 14 ends at 286, as do the OK and cancel buttons, inside the 300-wide panel.
		this.setLayout(null);
		this.add(getTitleLabel());
		this.add(getCalibriButton());
		this.add(getArialButton());
		this.add(getTimesButton());
		this.add(getOkButton());
		this.add(getCancelButton());
		// The group keeps exactly one font selected.
		fontGroup = new ButtonGroup();
		fontGroup.add(calibriButton);
		fontGroup.add(arialButton);
		fontGroup.add(timesButton);
	}

	private LocalizedLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new LocalizedLabel("policeweb");
			titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
			titleLabel.setBounds(14, 8, 272, 28);
		}
		return titleLabel;
	}

	private TranslatableRadioButton getCalibriButton() {
		if (calibriButton == null) {
			calibriButton = new TranslatableRadioButton("calibri");
			calibriButton.setBounds(14, 40, 200, 23);
			// These action commands are the values OK stores in AppConfig.defaultFontName and
			// setVisible compares against, so "calibri", "arial" and "times" must stay in step
			// with those checks.
			calibriButton.setActionCommand("calibri");
			calibriButton.setOpaque(false);
		}
		return calibriButton;
	}

	private TranslatableRadioButton getArialButton() {
		if (arialButton == null) {
			arialButton = new TranslatableRadioButton("arialhelvetica");
			arialButton.setBounds(14, 66, 200, 23);
			arialButton.setActionCommand("arial");
			arialButton.setOpaque(false);
		}
		return arialButton;
	}

	private TranslatableRadioButton getTimesButton() {
		if (timesButton == null) {
			timesButton = new TranslatableRadioButton("timesnewroman");
			timesButton.setBounds(14, 92, 200, 23);
			timesButton.setActionCommand("times");
			timesButton.setOpaque(false);
		}
		return timesButton;
	}

	private LabelButton getOkButton() {
		if (okButton == null) {
			okButton = new LabelButton("ok");
			okButton.setFocusable(false);
			okButton.setBounds(96, 130, 90, 26);
		}
		return okButton;
	}

	private LabelButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new LabelButton("annuler");
			cancelButton.setFocusable(false);
			cancelButton.setBounds(196, 130, 90, 26);
		}
		return cancelButton;
	}

	/**
	 * Each time the panel is shown, the selection is synchronised with the default font. An empty
	 * or unknown name selects Calibri.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Case is ignored, so a stored "Arial" or "TIMES" still selects its button.
			if (AppConfig.defaultFontName.equalsIgnoreCase("arial")) {
				arialButton.setSelected(true);
			} else if (AppConfig.defaultFontName.equalsIgnoreCase("times")) {
				timesButton.setSelected(true);
			} else {
				calibriButton.setSelected(true);
			}
		}
		super.setVisible(visible);
	}

	// clic sur OK ou annuler
	@Override
	public void actionPerformed(ActionEvent e) {
		// The panel is looked up at click time, so the command goes to whichever document panel
		// has focus when OK or cancel is pressed.
		DocumentPanel ch = this.mainWindow.getFocusedPanel();
		CommandHandler command = null;

		if (e.getSource() == this.okButton) {
			// With nothing selected in the group, "calibri" is used, the same font setVisible
			// falls back to.
			String font = fontGroup.getSelection() == null ? "calibri" : fontGroup.getSelection().getActionCommand();
			AppConfig.defaultFontName = font;
			command = new CommandHandler(ch.currentDocument, "choixPolices", font, "", 0, 0);
		}

		if (e.getSource() == this.cancelButton) {
			command = new CommandHandler(ch.currentDocument, "annuleChoixPolices", "", "", 0, 0);
		}

		// The command reaches the focused panel only when processCommand returns true.
		if (command != null && command.processCommand()) {
			// Without a button source, command stays null and nothing is sent.
			ch.handleAction(command);
		}
	}
}
