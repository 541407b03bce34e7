/*
 * Builds the options panel for exporting the focused document as HTML: a table-of-contents check
 * box, three web-font radio buttons and five formula-format radio buttons. Font and format clicks
 * write to the static AppConfig fields at once, while the check box is only committed when OK is
 * pressed. backupSettings snapshots those AppConfig values so that Cancel can put them back
 * through restoreSettings, and syncSelections sets the buttons from AppConfig without firing any
 * action. OK pauses the document context and opens the save dialog; Cancel restores the snapshot
 * and pauses the context.
 */
package app.gui.panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import app.calc.AppConfig;
import app.dialog.FileDialogs;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.OptionCheckBox;
import app.ui.palette.TranslatableRadioButton;

/**
 * Fenêtre de choix des options d'enregistrement au format HTML
 */
public class ExportPanel extends BasePanel {

	/**
	 * Supplies the focused DocumentPanel whose current document is paused or saved when OK or
	 * Cancel is clicked.
	 */
	private FocusTracker mainWindow;
	private LabelButton okButton = null;
	private LabelButton cancelButton = null;
	private LocalizedLabel titleLabel = null;
	private OptionCheckBox withSummaryCheckBox = null; // sommaire oui/non
	private TranslatableRadioButton calibriButton = null;
	private TranslatableRadioButton arialButton = null;
	private TranslatableRadioButton timesButton = null;
	private LocalizedLabel fontLabel = null;
	private LocalizedLabel formulaLabel = null;
	private TranslatableRadioButton mathMLEditionButton = null;
	private TranslatableRadioButton mathMLButton = null;
	private TranslatableRadioButton imagesEditionButton = null;
	private TranslatableRadioButton imagesButton = null;
	private TranslatableRadioButton wordButton = null;
	private ButtonGroup fontGroup = null;
	private ButtonGroup formatGroup = null;
	/**
	 * Snapshot written by backupSettings and read by restoreSettings; until backupSettings runs,
	 * these hold false, an empty string and 0, and Cancel would write those defaults into
	 * AppConfig.
	 */
	private boolean savedWithSummary = false; // sommaire actif ?
	private String savedFont = ""; // police par défaut
	/**
	 * Holds whatever AppConfig.getFontSize returned at backup time; actionPerformed and
	 * syncSelections use the codes 1, 2, 3, 11 and 12 for the formula formats.
	 */
	private int savedFormat; // format des formules

	/**
	 * Fenêtre de choix des options d'enregistrement au format HTML
	 */
	public ExportPanel(FocusTracker mainWindow) {
		super();
		this.mainWindow = mainWindow;
		initLayout();
		initComponents(this);

		JLabel label = new JLabel("");
		label.setIcon(new ImageIcon(ExportPanel.class.getResource("/com/aristod/ressources/exporthtml.png")));
		label.setBounds(10, 11, 76, 35);
		add(label);

	}

	private void initLayout() {
		this.setSize(525, 251);
		this.setBackground(new Color(204, 255, 204));
		this.setBorder(new LineBorder(new Color(128, 128, 128), 2));
		// With no layout manager, every child is placed only by its own setBounds call, so a new
		// control needs explicit bounds or it will not show.
		this.setLayout(null);
		this.add(getOkButton());
		this.add(getCancelButton());
		this.add(getTitleLabel());
		this.add(getWithSummaryCheckBox());
		this.add(getCalibriButton());
		this.add(getArialButton());
		this.add(getTimesButton());
		this.add(getFontLabel());
		this.add(getFormulaLabel());
		this.add(getMathMLEditionButton());
		this.add(getMathMLButton());
		this.add(getImagesEditionButton());
		this.add(getImagesButton());
		this.add(getWordButton());
		// The groups keep one font and one format selected at a time; they do not touch AppConfig,
		// which only actionPerformed updates.
		fontGroup = new ButtonGroup();
		fontGroup.add(calibriButton);
		fontGroup.add(arialButton);
		fontGroup.add(timesButton);
		formatGroup = new ButtonGroup();
		formatGroup.add(mathMLEditionButton);
		formatGroup.add(mathMLButton);
		formatGroup.add(imagesEditionButton);
		formatGroup.add(imagesButton);
		formatGroup.add(wordButton);

	}

	private LabelButton getOkButton() {
		if (okButton == null) {
			okButton = new LabelButton("ok");
			okButton.setBounds(317, 217, 89, 23);
		}
		return okButton;
	}

	private LabelButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new LabelButton("annuler");
			cancelButton.setBounds(416, 217, 89, 23);
		}
		return cancelButton;
	}

	private LocalizedLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new LocalizedLabel("exporterHTML");
			titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
			titleLabel.setBounds(115, 13, 339, 28);
		}
		return titleLabel;
	}

	// option sommaire oui/non
	private OptionCheckBox getWithSummaryCheckBox() {
		if (withSummaryCheckBox == null) {
			withSummaryCheckBox = new OptionCheckBox("avecsommaire");
			withSummaryCheckBox.setBounds(16, 55, 97, 23);
			withSummaryCheckBox.setOpaque(false);
		}
		return withSummaryCheckBox;
	}

	// les trois options de fontes
	private TranslatableRadioButton getCalibriButton() {
		if (calibriButton == null) {
			calibriButton = new TranslatableRadioButton("calibri");
			calibriButton.setBounds(16, 120, 174, 23);
			// actionPerformed matches on the action command, not on the label key, so the two can
			// differ, as they do for the format buttons.
			calibriButton.setActionCommand("calibri");
			calibriButton.setOpaque(false);
			calibriButton.addActionListener(this);
		}
		return calibriButton;
	}

	private TranslatableRadioButton getArialButton() {
		if (arialButton == null) {
			arialButton = new TranslatableRadioButton("arialhelvetica");
			arialButton.setBounds(16, 145, 161, 23);
			arialButton.setActionCommand("arialhelvetica");
			arialButton.setOpaque(false);
			arialButton.addActionListener(this);
		}
		return arialButton;
	}

	private TranslatableRadioButton getTimesButton() {
		if (timesButton == null) {
			timesButton = new TranslatableRadioButton("timesnewroman");
			timesButton.setBounds(16, 170, 161, 23);
			timesButton.setActionCommand("timesnewroman");
			timesButton.setOpaque(false);
			timesButton.addActionListener(this);
		}
		return timesButton;
	}

	private LocalizedLabel getFontLabel() {
		if (fontLabel == null) {
			fontLabel = new LocalizedLabel("policeweb");
			fontLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
			fontLabel.setBounds(16, 95, 151, 14);
		}
		return fontLabel;
	}

	private LocalizedLabel getFormulaLabel() {
		if (formulaLabel == null) {
			formulaLabel = new LocalizedLabel("representationformules");
			formulaLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
			formulaLabel.setBounds(205, 55, 182, 14);
		}
		return formulaLabel;
	}

	// cinq choix de format
	private TranslatableRadioButton getMathMLEditionButton() {
		if (mathMLEditionButton == null) {
			mathMLEditionButton = new TranslatableRadioButton("MathML"+"\u00a4+\u00a4"+"edition");
			mathMLEditionButton.setBounds(205, 80, 309, 23);
			// The edition variants send "MathML_Edition" and "Images_Edition", which
			// actionPerformed maps to codes 11 and 12, ten more than the plain MathML (1) and
			// image (2) codes; Word (3) has no edition variant.
			mathMLEditionButton.setActionCommand("MathML_Edition");
			mathMLEditionButton.setOpaque(false);
			mathMLEditionButton.addActionListener(this);
		}
		return mathMLEditionButton;
	}

	private TranslatableRadioButton getMathMLButton() {
		if (mathMLButton == null) {
			mathMLButton = new TranslatableRadioButton("MathML");
			mathMLButton.setBounds(205, 105, 309, 23);
			mathMLButton.setActionCommand("MathML");
			mathMLButton.setOpaque(false);
			mathMLButton.addActionListener(this);
		}
		return mathMLButton;
	}

	private TranslatableRadioButton getImagesEditionButton() {
		if (imagesEditionButton == null) {
			imagesEditionButton = new TranslatableRadioButton("fichiers_image"+"\u00a4+\u00a4"+"edition");
			imagesEditionButton.setBounds(205, 130, 309, 23);
			imagesEditionButton.setActionCommand("Images_Edition");
			imagesEditionButton.setOpaque(false);
			imagesEditionButton.addActionListener(this);
		}
		return imagesEditionButton;
	}

	private TranslatableRadioButton getImagesButton() {
		if (imagesButton == null) {
			imagesButton = new TranslatableRadioButton("fichiers_image");
			imagesButton.setBounds(205, 155, 309, 23);
			imagesButton.setActionCommand("Images");
			imagesButton.setOpaque(false);
			imagesButton.addActionListener(this);
		}
		return imagesButton;
	}

	private TranslatableRadioButton getWordButton() {
		if (wordButton == null) {
			wordButton = new TranslatableRadioButton("Word");
			wordButton.setBounds(205, 180, 309, 23);
			wordButton.setActionCommand("Word");
			wordButton.setOpaque(false);
			wordButton.addActionListener(this);
		}
		return wordButton;
	}

	// arrivée d'un clic bouton OK, annuler, fontes ou formats
	@Override
	public void actionPerformed(ActionEvent e) {
		// Fetched before any branch because both OK and Cancel act on this panel's current
		// document.
		DocumentPanel ch = this.mainWindow.getFocusedPanel();

		String arg = e.getActionCommand();
		// Each radio click changes AppConfig immediately, so the last choice is live even before
		// OK; for example clicking "Images" sets the code to 2, and syncSelections later maps 2
		// back to imagesButton.
		if (arg.equalsIgnoreCase("MathML_Edition")) {
			AppConfig.defaultFontSize = 11;
		} else if (arg.equalsIgnoreCase("MathML")) {
			AppConfig.defaultFontSize = 1;
		} else if (arg.equalsIgnoreCase("Images_Edition")) {
			AppConfig.defaultFontSize = 12;
		} else if (arg.equalsIgnoreCase("Images")) {
			AppConfig.defaultFontSize = 2;
		} else if (arg.equalsIgnoreCase("Word")) {
			AppConfig.defaultFontSize = 3;
		} else if (arg.equalsIgnoreCase("calibri")) {
			AppConfig.defaultFontName = "calibri";
		} else if (arg.equalsIgnoreCase("arialhelvetica")) {
			AppConfig.defaultFontName = "arial";
		} else if (arg.equalsIgnoreCase("timesnewroman")) {
			AppConfig.defaultFontName = "times";
		}

		// Only OK commits the check box, into AppConfig.useSystemFont; the context is paused
		// before the save dialog opens.
		if (e.getSource() == this.okButton) {
			AppConfig.useSystemFont = this.withSummaryCheckBox.isSelected();
			ch.currentDocument.context.pause();
			FileDialogs.saveFile(ch.currentDocument, "writefileAsExport", "write|html|?");
		}

		// Cancel undoes radio choices already applied by earlier clicks, by writing back the
		// values from the last backupSettings call.
		if (e.getSource() == this.cancelButton) {
			this.restoreSettings();
			ch.currentDocument.context.pause();
		}
	}

	// copie les options par défaut
	public void backupSettings() {

		this.savedWithSummary = AppConfig.useSystemFont;
		this.savedFont = AppConfig.defaultFontName;
		// Whatever getFontSize returns becomes both the value Cancel restores and, on the next
		// line, the starting value of defaultFontSize, so an untouched panel leaves the two
		// agreeing.
		this.savedFormat = AppConfig.getFontSize();
		AppConfig.defaultFontSize = AppConfig.getFontSize();
	}

	// rétablit fonte, format et sommaire du fichier HTML, à la fermeture
	private void restoreSettings() {
		// Writes back all three values saved by backupSettings, whether or not the user changed
		// them.
		AppConfig.useSystemFont = this.savedWithSummary;
		AppConfig.defaultFontName = this.savedFont;
		AppConfig.defaultFontSize = this.savedFormat;
	}

	// synchronise les boutons avec la police par défaut et le format par défaut
	public void syncSelections() {
		// setSelected does not fire ActionEvents, so syncing the buttons never runs
		// actionPerformed or changes AppConfig.
		this.withSummaryCheckBox.setSelected(AppConfig.useSystemFont);
		// Any code outside 1, 2, 3, 11 and 12 selects MathML edition; for example 0, the value
		// left before any backup, falls to the default branch.
		switch (AppConfig.getFontSize()) {
		case 1:
			this.mathMLButton.setSelected(true);
			break;
		case 2:
			this.imagesButton.setSelected(true);
			break;
		case 3:
			this.wordButton.setSelected(true);
			break;
		case 11:
			this.mathMLEditionButton.setSelected(true);
			break;
		case 12:
			this.imagesEditionButton.setSelected(true);
			break;
		default:
			this.mathMLEditionButton.setSelected(true);

		}
		// Compares stored names, not action commands; a name such as an empty string matches none
		// and selects Calibri.
		if (AppConfig.defaultFontName.equalsIgnoreCase("calibri")) {
			this.calibriButton.setSelected(true);
		} else if (AppConfig.defaultFontName.equalsIgnoreCase("arial")) {
			this.arialButton.setSelected(true);
		} else if (AppConfig.defaultFontName.equalsIgnoreCase("times")) {
			this.timesButton.setSelected(true);
		} else {
			this.calibriButton.setSelected(true);
		}
	}
} // fin classe
