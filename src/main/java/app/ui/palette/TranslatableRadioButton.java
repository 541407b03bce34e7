/*
 * A radio button that retranslates its text on refresh, using its key or, when the key is empty,
 * its current text as the key.
 */
package app.ui.palette;

import app.calc.Translator;
import app.ui.Refreshable;

import javax.swing.JRadioButton;

public class TranslatableRadioButton extends JRadioButton implements Refreshable {
	private String key;
	private String suffix = "";
	public TranslatableRadioButton(String key) {
		this.key=key;
	}
	@Override
	public void refresh() {
		if (key != null && key != "") setText(Translator.translate(key));
		else setText(Translator.translate(getText()));
		if (!suffix.equals("")) setText(getText()+suffix);
		validate();
	}
	
}
