package app.ui.palette;

import app.ui.Refreshable;
import app.calc.Translator;

import javax.swing.JButton;

/**
 * Bouton affichant un libellé, mémorise la chaîne de libellé afin de la
 * re-traduire à chaque {@link #refresh()}.
 */
public class LabelButton extends JButton implements Refreshable {

	private String l;
	private String labelBulle;
	private String suffix = "";
	
	public LabelButton(String pL) {
		// The key is kept so each `refresh` translates from it rather than from already translated
		// text. The constructor calls `refresh` so text appears at once.
		l = pL;
		refresh();
	}
	
	public void refresh() {
		if (l!=null && l != "") {setText(Translator.translate(l));}
		else setText(Translator.translate(getText()));
		if (labelBulle!=null && labelBulle != "") {setToolTipText(Translator.translate(labelBulle));}
		else setToolTipText(Translator.translate(getToolTipText()));
		validate();
	}

	public void setLabelBulle(String labelBulle) { this.labelBulle = labelBulle; }

}
