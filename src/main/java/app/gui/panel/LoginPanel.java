package app.gui.panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import app.calc.Translator;
import app.command.CommandHandler;
import app.command.ParamEditor;
import app.layout.MathNode;
import app.text.StringUtils;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;

/**
 * Connection panel for the user account of the publishing site: login, password and the site in
 * use. OK stores the login and password in the parameters and runs the "connexion" command,
 * which reads them back and logs in.
 */
public class LoginPanel extends BasePanel {

	/**
	 * Set by the caller each time it shows the panel.
	 */
	public boolean accepted = false;
	/**
	 * The caller writes the translated "connexion" title followed by its own title here.
	 */
	public LocalizedLabel titleLabel;
	/**
	 * The caller fills it with the current login before showing the panel.
	 */
	public JTextField loginField;
	private LocalizedLabel loginLabel;
	private LocalizedLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel siteLabel;
	private LabelButton okButton;
	private LabelButton cancelButton;
	private LabelButton lostPasswordButton;
	private LabelButton createAccountButton;
	private FocusTracker mainWindow;

	public LoginPanel(FocusTracker mainWindow) {
		super();
		this.mainWindow = mainWindow;
		initLayout();
		initComponents(this);
	}

	private void initLayout() {
		this.setSize(460, 230);
		this.setBackground(new Color(230, 240, 255));
		this.setBorder(new LineBorder(new Color(128, 128, 128), 2));
		this.setLayout(null);
		this.add(getTitleLabel());
		this.add(getLoginLabel());
		this.add(getLoginField());
		this.add(getPasswordLabel());
		this.add(getPasswordField());
		this.add(getSiteLabel());
		this.add(getLostPasswordButton());
		this.add(getCreateAccountButton());
		this.add(getOkButton());
		this.add(getCancelButton());
	}

	private LocalizedLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new LocalizedLabel("connexion");
			titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
			titleLabel.setBounds(16, 10, 428, 28);
		}
		return titleLabel;
	}

	private LocalizedLabel getLoginLabel() {
		if (loginLabel == null) {
			loginLabel = new LocalizedLabel("identifiant");
			loginLabel.setBounds(16, 50, 130, 26);
		}
		return loginLabel;
	}

	private JTextField getLoginField() {
		if (loginField == null) {
			loginField = new JTextField();
			loginField.setBounds(150, 50, 290, 26);
			// Enter in the login field goes on to the password field.
			loginField.addActionListener(this);
		}
		return loginField;
	}

	private LocalizedLabel getPasswordLabel() {
		if (passwordLabel == null) {
			passwordLabel = new LocalizedLabel("motdepasse");
			passwordLabel.setBounds(16, 86, 130, 26);
		}
		return passwordLabel;
	}

	private JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
			passwordField.setBounds(150, 86, 290, 26);
			// Enter in the password field is the same as OK.
			passwordField.addActionListener(this);
		}
		return passwordField;
	}

	private JLabel getSiteLabel() {
		if (siteLabel == null) {
			siteLabel = new JLabel("");
			siteLabel.setBounds(16, 122, 428, 22);
		}
		return siteLabel;
	}

	private LabelButton getLostPasswordButton() {
		if (lostPasswordButton == null) {
			lostPasswordButton = new LabelButton("password_perdu");
			lostPasswordButton.setFocusable(false);
			lostPasswordButton.setBounds(16, 154, 200, 26);
		}
		return lostPasswordButton;
	}

	private LabelButton getCreateAccountButton() {
		if (createAccountButton == null) {
			createAccountButton = new LabelButton("creation_compte");
			createAccountButton.setFocusable(false);
			createAccountButton.setBounds(16, 190, 200, 26);
		}
		return createAccountButton;
	}

	private LabelButton getOkButton() {
		if (okButton == null) {
			okButton = new LabelButton("ok");
			okButton.setFocusable(false);
			okButton.setBounds(246, 190, 94, 26);
		}
		return okButton;
	}

	private LabelButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new LabelButton("annuler");
			cancelButton.setFocusable(false);
			cancelButton.setBounds(350, 190, 94, 26);
		}
		return cancelButton;
	}

	/**
	 * The site line is read again each time the panel is shown.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			getSiteLabel().setText(Translator.getSpecialValue(null, "@site"));
		}
		super.setVisible(visible);
	}

	public void focusLoginField() {
		loginField.requestFocusInWindow();
		loginField.selectAll();
	}

	// clic sur OK, annuler ou un lien du compte
	@Override
	public void actionPerformed(ActionEvent e) {
		DocumentPanel ch = this.mainWindow.getFocusedPanel();
		CommandHandler command = null;
		Object source = e.getSource();

		if (source == this.loginField) {
			this.passwordField.requestFocusInWindow();
		} else if (source == this.okButton || source == this.passwordField) {
			// Stored where the "connexion" command reads them; the password is kept encoded, as
			// when it is changed.
			ParamEditor.putParamValue(ch.currentDocument, this.loginField.getText().trim(), "login");
			ParamEditor.putParamValue(ch.currentDocument,
					MathNode.encodeSimple(StringUtils.encodeNibbles(new String(this.passwordField.getPassword()))), "passwd");
			this.passwordField.setText("");
			command = new CommandHandler(ch.currentDocument, "connexion", "", "", 0, 0);
		} else if (source == this.cancelButton) {
			this.passwordField.setText("");
			// The view's repaint closes this panel.
			this.mainWindow.getContext().repaint();
		} else if (source == this.lostPasswordButton) {
			command = new CommandHandler(ch.currentDocument, "password_perdu", "", "", 0, 0);
		} else if (source == this.createAccountButton) {
			command = new CommandHandler(ch.currentDocument, "creation_compte", "", "", 0, 0);
		}

		if (command != null && command.processCommand()) {
			ch.handleAction(command);
		}
	}
}
