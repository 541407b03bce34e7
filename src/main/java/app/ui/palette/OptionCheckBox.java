/*
 * Checkbox with a translated label, tooltip and suffix.
 */
package app.ui.palette;

import java.awt.Insets;

import javax.swing.JCheckBox;

import app.ui.Refreshable;
import app.calc.Translator;

/**
 * Case à cocher dotée d'un libellé traduit.
 */
public class OptionCheckBox extends JCheckBox implements Refreshable {

	private String l; 
	private String labelBulle;
	private String suffix = "";
	
	/**
	 * refresh is not called here, so the text stays empty until refresh first runs.
	 */
	public OptionCheckBox(String pL) {
		l = pL;
		setMargin(new Insets(0,0,0,0));
	}
	
	public void refresh() {
		if (l!=null && l != "") {setText(Translator.translate(l));}
		else setText(Translator.translate(getText()));
		if (!suffix.equals("")) setText(getText()+suffix);
		// Without a bubble key the existing tooltip is left as it is.
		if (labelBulle!=null && !labelBulle.isEmpty()) {setToolTipText(Translator.translate(labelBulle));}
		validate();
	}

	public void setLabelBulle(String labelBulle) { this.labelBulle = labelBulle; }
}
