/*
 * Builds the mail-sending form: sender, To, Cc, Bcc and subject fields, a web-font choice, and
 * Send and Cancel buttons. showEditableSender or showFixedSender prepares the form with a
 * recipient address and snapshots the font settings. Font clicks change AppConfig.defaultFontName
 * at once. Send copies the fields into shared static AppConfig strings and issues an
 * "envoiMessageMail" command, while Cancel restores the snapshot and issues "annuleMessageMail".
 * Both commands reach the focused panel only if processCommand succeeds. showSentMessage and
 * showError hide the form and report the result in a dialog.
 */
package app.gui.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import app.calc.AppConfig;
import app.calc.Translator;
import app.command.CommandHandler;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.PaletteSizes;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.TranslatableRadioButton;

/**
 * Courrier
 */
public class MailPanel extends BasePanel {

	private LocalizedLabel titleLabel;
	private LocalizedLabel toLabel;
	private LocalizedLabel conseilLabel;
	private LocalizedLabel subjectLabel;
	private LocalizedLabel fromLabel;
	private LocalizedLabel addressLabel;
	private JTextField fromField;
	private LocalizedLabel ccLabel;
	private LocalizedLabel bccLabel;
	private JTextField ccField; // CC
	private JTextField bccField; // BCC
	private JTextField toField;
	public JTextField subjectField;
	private LabelButton sendButton;
	private LabelButton cancelButton;
	private FocusTracker mainWindow;
	private String destination;
	/**
	 * Sender used for Send when no editable sender field is shown; it is set by setSender, so that
	 * call must come before sending with a fixed sender.
	 */
	private String sender;
	private String selectedAddress;
	/**
	 * Chooses which sender is sent: the typed fromField text when true, the name given to
	 * setSender when false.
	 */
	private boolean sendFromSelected = false; // saisie expéditeur affichée
	/**
	 * Snapshot taken by the two show methods for restoreOptions; before either runs, Cancel would
	 * write false and an empty font name into AppConfig.
	 */
	private boolean savedOption = false;
	private String savedFont = "";
	private TranslatableRadioButton calibriButton = null;
	private TranslatableRadioButton arialButton = null;
	private TranslatableRadioButton timesButton = null;
	private LocalizedLabel fontLabel = null;
	private ButtonGroup fontGroup = null;
	private JLabel iconLabel;

	/**
	 * Fenêtre d'envoi par messagerie
	 */
	public MailPanel(FocusTracker mainWindow) {
		super();

		setBackground(new Color(255, 255, 204));

		this.mainWindow = mainWindow;

		initLayout();
		initComponents(this);

		add(getIconLabel());

	}

	private void initLayout() {
		this.setSize(new Dimension(688, 398));
		this.setBorder(new LineBorder(new Color(128, 128, 128), 2));
		// With no layout manager, each control is placed only by its own setBounds rectangle.
		this.setLayout(null);
		this.add(getTitleLabel());
		this.add(getFromLabel());
		this.add(getAddressLabel());
		this.add(getFromField());
		this.add(getToLabel());
		this.add(getToField());
		this.add(getCcLabel());
		this.add(getCcField());
		this.add(getBccLabel());
		this.add(getBccField());
		this.add(getConseilLabel());
		this.add(getTitleLabel());
		this.add(getSubjectLabel());
		this.add(getSubjectField());
		this.add(getFontLabel());
		this.add(getCalibriButton());
		this.add(getArialButton());
		this.add(getTimesButton());
		this.add(getSendButton());
		this.add(getCancelButton());
		// The group keeps a single font selected; AppConfig changes only through actionPerformed.
		fontGroup = new ButtonGroup();
		fontGroup.add(calibriButton);
		fontGroup.add(arialButton);
		fontGroup.add(timesButton);
	}

	private LocalizedLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new LocalizedLabel("courrier");
			titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
			titleLabel.setPreferredSize(PaletteSizes.getScaledSize(30, 20));
			titleLabel.setBounds(new Rectangle(292, 3, 140, 28));
		}
		return titleLabel;
	}

	private LocalizedLabel getFromLabel() {
		if (fromLabel == null) {
			fromLabel = new LocalizedLabel("courrier_de");
			// fromLabel and addressLabel share the same spot, and the show methods make exactly
			// one of them visible.
			fromLabel.setBounds(new Rectangle(14, 63, 280, 28));
		}
		return fromLabel;
	}

	private LocalizedLabel getAddressLabel() {
		if (addressLabel == null) {
			addressLabel = new LocalizedLabel("courrier_saisie_ad");
			addressLabel.setBounds(new Rectangle(14, 63, 224, 28));
		}
		return addressLabel;
	}

	private JTextField getFromField() {
		if (fromField == null) {
			fromField = new JTextField();

			fromField.setPreferredSize(PaletteSizes.getScaledSize(160, 20));
			fromField.setMinimumSize(fromField.getPreferredSize());

			fromField.setBounds(new Rectangle(182, 63, 490, 28));
		}
		return fromField;
	}

	private LocalizedLabel getToLabel() {
		if (toLabel == null) {
			toLabel = new LocalizedLabel("courrier_a");

			toLabel.setPreferredSize(PaletteSizes.getScaledSize(30, 20));
			toLabel.setMinimumSize(toLabel.getPreferredSize());

			toLabel.setBounds(new Rectangle(14, 102, 42, 28));
		}
		return toLabel;
	}

	private JTextField getToField() {
		if (toField == null) {
			toField = new JTextField();

			toField.setPreferredSize(PaletteSizes.getScaledSize(160, 20));
			toField.setMinimumSize(toField.getPreferredSize());

			toField.setBounds(new Rectangle(70, 102, 602, 28));
		}
		return toField;
	}

	private LocalizedLabel getCcLabel() {
		if (ccLabel == null) {
			ccLabel = new LocalizedLabel("courrier_cc");

			ccLabel.setPreferredSize(PaletteSizes.getScaledSize(30, 20));
			ccLabel.setMinimumSize(ccLabel.getPreferredSize());

			ccLabel.setBounds(new Rectangle(14, 141, 42, 28));
		}
		return ccLabel;
	}

	private Component getCcField() {
		if (ccField == null) {
			ccField = new JTextField();

			ccField.setPreferredSize(PaletteSizes.getScaledSize(160, 20));
			ccField.setMinimumSize(ccField.getPreferredSize());

			ccField.setBounds(new Rectangle(70, 141, 602, 28));
		}
		return ccField;
	}

	private LocalizedLabel getBccLabel() {
		if (bccLabel == null) {
			bccLabel = new LocalizedLabel("courrier_bcc");

			bccLabel.setPreferredSize(PaletteSizes.getScaledSize(30, 20));
			bccLabel.setMinimumSize(bccLabel.getPreferredSize());

			bccLabel.setBounds(new Rectangle(14, 180, 42, 28));
		}
		return bccLabel;
	}

	private Component getBccField() {
		if (bccField == null) {
			bccField = new JTextField();

			bccField.setPreferredSize(PaletteSizes.getScaledSize(160, 20));
			bccField.setMinimumSize(bccField.getPreferredSize());

			bccField.setBounds(new Rectangle(70, 180, 602, 28));
		}
		return bccField;
	}

	private LocalizedLabel getConseilLabel() {
		if (conseilLabel == null) {
			conseilLabel = new LocalizedLabel("conseil_courrier");
			conseilLabel.setBounds(new Rectangle(14, 208, 658, 28));
		}
		return conseilLabel;
	}

	private LocalizedLabel getSubjectLabel() {
		if (subjectLabel == null) {
			subjectLabel = new LocalizedLabel("sujet", ":");

			subjectLabel.setPreferredSize(PaletteSizes.getScaledSize(30, 20));

			// Uses toLabel's preferred size, so getToLabel must run before this getter, as it does
			// in initLayout; otherwise toLabel is still null here.
			subjectLabel.setMinimumSize(toLabel.getPreferredSize());

			subjectLabel.setBounds(new Rectangle(17, 241, 70, 28));
		}
		return subjectLabel;
	}

	private JTextField getSubjectField() {
		if (subjectField == null) {
			subjectField = new JTextField();

			subjectField.setPreferredSize(PaletteSizes.getScaledSize(160, 20));

			subjectField.setMinimumSize(subjectField.getPreferredSize());

			subjectField.setBounds(new Rectangle(97, 241, 572, 28));
		}
		return subjectField;
	}

	private LabelButton getSendButton() {
		if (sendButton == null) {
			sendButton = new LabelButton("envoyer");
			// Non-focusable buttons leave keyboard focus in the text field that had it when they
			// are clicked.
			sendButton.setFocusable(false);

			sendButton.setBounds(new Rectangle(561, 312, 105, 34));
		}
		return sendButton;
	}

	private LabelButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new LabelButton("annuler");
			cancelButton.setFocusable(false);

			cancelButton.setBounds(new Rectangle(561, 353, 105, 34));
		}
		return cancelButton;
	}

	// arrivée d'un clic bouton envoyer, annuler ou fontes
	@Override
	public void actionPerformed(ActionEvent e) {
		DocumentPanel ch = this.mainWindow.getFocusedPanel();
		CommandHandler command = null;

		// choix fonte
		if (e.getActionCommand().equalsIgnoreCase("calibri")) {
			AppConfig.defaultFontName = "calibri";
		} else if (e.getActionCommand().equalsIgnoreCase("arialhelvetica")) {
			AppConfig.defaultFontName = "arial";
		} else if (e.getActionCommand().equalsIgnoreCase("timesnewroman")) {
			AppConfig.defaultFontName = "times";
		}

		if (e.getSource() == this.sendButton) {
			// With the editable sender shown, the typed text replaces any name stored earlier by
			// setSender.
			if (this.sendFromSelected) {

				this.sender = this.fromField.getText();
			}
			// The message parts travel to the command through shared static AppConfig fields:
			// sender, To, subject, Cc and Bcc, plus whether the sender was typed.
			AppConfig.currentInput = this.sender;
			AppConfig.currentOutput = this.toField.getText();
			AppConfig.statusText = this.subjectField.getText();
			AppConfig.errorText = this.destination;
			AppConfig.hintText = this.ccField.getText();
			AppConfig.helpText = this.bccField.getText();
			AppConfig.isHintShown = this.sendFromSelected;
			// The document's rules mode is passed as the command's second argument.
			command = new CommandHandler(ch.currentDocument, "envoiMessageMail", ch.currentDocument.rules.mode, "", 0, 0);
		}

		if (e.getSource() == this.cancelButton) {
			this.restoreOptions();
			command = new CommandHandler(ch.currentDocument, "annuleMessageMail", "", "", 0, 0);
		}

		// command is still null when only a font button was clicked, so nothing is dispatched in
		// that case.
		if (command != null && command.processCommand()) {
			ch.handleAction(command);
		}
	}

	// affiche nom expéditeur
	public void setSender(String user) {
		this.sender = user;
		// The label shows the translated prefix, one space, and the user name.
		this.fromLabel.setText(Translator.translate("courrier_de") + " " + this.sender);
	}

	// confirmation d'envoi sans erreur
	public void showSentMessage() {
		// Hidden before the dialog opens; showMessageDialog blocks until the user closes it, and a
		// null parent means it is not tied to this panel's window.
		this.setVisible(false);
		JOptionPane.showMessageDialog(null, Translator.translate("courrier_envoye"));
	}

	// erreur pendant l'envoi
	public void showError() {
		this.setVisible(false);
		JOptionPane.showMessageDialog(null, Translator.translate("erreur_courrier"), Translator.translate("avertissement"),
				JOptionPane.WARNING_MESSAGE);
	}

	// adresse destinataire, saisie expéditeur affichée
	public void showEditableSender(String address) {
		// Saves the option and font so Cancel can restore them; the recipient also goes into the
		// To field, where the user may still edit it.
		this.savedOption = AppConfig.useSystemFont;
		this.savedFont = AppConfig.defaultFontName;
		this.selectedAddress = address;
		this.toField.setText(address);
		this.fromField.setVisible(true);
		this.addressLabel.setVisible(true);
		this.fromLabel.setVisible(false);
		this.sendFromSelected = true;

	}

	// adresse destinataire, saisie expéditeur masquée
	public void showFixedSender(String address) {
		// Same preparation as showEditableSender, but the typed sender is hidden and the label set
		// by setSender is shown, so Send uses the stored sender.
		this.savedOption = AppConfig.useSystemFont;
		this.savedFont = AppConfig.defaultFontName;
		this.selectedAddress = address;
		this.toField.setText(address);
		this.fromField.setVisible(false);
		this.addressLabel.setVisible(false);
		this.fromLabel.setVisible(true);
		this.sendFromSelected = false;

	}

	// police interface courrier
	private LocalizedLabel getFontLabel() {
		if (fontLabel == null) {
			fontLabel = new LocalizedLabel("policeweb");
			fontLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
			fontLabel.setBounds(14, 277, 215, 28);
		}
		return fontLabel;
	}

	private TranslatableRadioButton getCalibriButton() {
		if (calibriButton == null) {
			calibriButton = new TranslatableRadioButton("calibri");
			calibriButton.setBounds(14, 312, 203, 23);
			calibriButton.addActionListener(this);
			calibriButton.setActionCommand("calibri");
			calibriButton.setOpaque(false);
		}
		return calibriButton;
	}

	private TranslatableRadioButton getArialButton() {
		if (arialButton == null) {
			arialButton = new TranslatableRadioButton("arialhelvetica");
			arialButton.setBounds(14, 338, 203, 23);
			arialButton.addActionListener(this);
			arialButton.setActionCommand("arialhelvetica");
			arialButton.setOpaque(false);
		}
		return arialButton;
	}

	private TranslatableRadioButton getTimesButton() {
		if (timesButton == null) {
			timesButton = new TranslatableRadioButton("timesnewroman");
			timesButton.setBounds(14, 364, 203, 23);
			timesButton.addActionListener(this);
			timesButton.setActionCommand("timesnewroman");
			timesButton.setOpaque(false);
		}
		return timesButton;
	}

	// rétablit fonte et option, à l'annulation
	private void restoreOptions() {
		// Writes back the values saved by the last show method call; font changes made after it
		// are lost.
		AppConfig.useSystemFont = this.savedOption;
		AppConfig.defaultFontName = this.savedFont;
	}

	// synchronise le choix de fonte
	public void selectFontButton() {
		// setSelected fires no ActionEvent, so syncing does not change AppConfig; a name that is
		// not calibri, arial or times selects Calibri.
		if (AppConfig.defaultFontName.equalsIgnoreCase("calibri")) {
			calibriButton.setSelected(true);
		} else if (AppConfig.defaultFontName.equalsIgnoreCase("arial")) {
			arialButton.setSelected(true);
		} else if (AppConfig.defaultFontName.equalsIgnoreCase("times")) {
			timesButton.setSelected(true);
		} else {
			calibriButton.setSelected(true);
		}
	}

	private JLabel getIconLabel() {
		if (iconLabel == null) {
			iconLabel = new JLabel("");
			iconLabel.setIcon(new ImageIcon(MailPanel.class.getResource("/com/aristod/ressources/icocourrier.png")));
			iconLabel.setBounds(10, 10, 95, 34);
		}
		return iconLabel;
	}
}
