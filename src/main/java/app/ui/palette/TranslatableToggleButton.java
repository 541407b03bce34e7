package app.ui.palette;

import app.calc.Translator;
import app.ui.Refreshable;

import javax.swing.JToggleButton;

public class TranslatableToggleButton extends JToggleButton implements Refreshable {
	private String key;
	private String suffix = "";
	private String help;
	public boolean flagged=false;
	public TranslatableToggleButton(String key) {
		this.key=key;
	}
	@Override
	public void refresh() {
		if (key != null && key != "") setText(Translator.translate(key));		// in case we know the translation key
		else setText(Translator.translate(getText()));  // default (the button text is the key itself)
		// The suffix goes after the translated text, so it is never passed to the translator.
		if (!suffix.equals("")) setText(getText()+suffix);
		// A tooltip is set only once a help key has been given.
		if (help !=  null && !help.isEmpty()) setToolTipText(Translator.translate(help));
		validate();
	}
	/**
	 * The key is stored only; it is translated on the next refresh.
	 */
	public void setTooltipKey(String key) {
		help = key;
	}
}
