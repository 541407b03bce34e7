/*
 * Label that re-derives its text on each refresh. A key starting with "#" is shown literally
 * without the mark, and other keys are translated.
 */
package app.ui.palette;

import javax.swing.JLabel;

import app.ui.Refreshable;
import app.calc.Translator;

/**
 * Libellé réinitialisable dont le texte est traduit.
 */
public class LocalizedLabel extends JLabel implements Refreshable {

	private String l;
	private String suffix = "";
	
	public LocalizedLabel(String pL) {
		l = pL;
		refresh();
	}
	
	public LocalizedLabel(String pL,String pS) {
		l = pL;
		suffix = pS;
		refresh();
	}	
	
	public void refresh() {
		if (l!=null && !l.equals("")) {		
			// "#3" displays "3".
			if (l.charAt(0)=='#') {
				setText(l.substring(1));
			} else {
				setText(Translator.translate(l));
			}
		} else {
			setText(Translator.translate(getText()));
		}
		// The suffix is appended untranslated after either case.
		if (!suffix.equals("")) setText(getText()+suffix);
		validate();
	}
}
