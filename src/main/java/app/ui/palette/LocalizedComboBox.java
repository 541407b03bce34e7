package app.ui.palette;

import app.layout.StyleAttrs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;

import app.ui.Refreshable;
import app.calc.AppConfig;
import app.calc.Translator;

/**
 * Liste déroulante localisée via l'interface Refreshable.
 * Mémorise les clefs de libellé afin de les re-traduire.
 */
public class LocalizedComboBox extends JComboBox implements Refreshable {

	/**
	 * Parallel to `itemLabels`, one value per label position.
	 */
	public String[] itemValues;
	public String[] itemLabels;
	private String labelBulle;
	
	public LocalizedComboBox(String[] pLabels, String[] pValues) {
		super();
		setBorder(BorderFactory.createLineBorder(Color.black,1));
		BasicComboBoxUI gui = new BasicComboBoxUI();
		getComponent(0).setPreferredSize(new Dimension(5, 5));
		Font f = null;
		int fontSize = 12;
		// 10 pt when `isPremium`, otherwise 12 pt.
		if (AppConfig.isPremium) fontSize = 10;
		f = new Font(StyleAttrs.mathFontName, Font.PLAIN, fontSize);
		setFont(f);
		setUI(gui);
		itemLabels = pLabels;
		itemValues = pValues;
		refresh();
	}
	
	public void refresh() {
		// The first action listener is detached while the model is rebuilt, so clearing and
		// refilling fires nothing. It is re-attached afterwards. Only that first listener is
		// handled.
		ActionListener[] ls = this.getActionListeners();
		if (ls.length>0) removeActionListener(ls[0]);
		DefaultComboBoxModel m = (DefaultComboBoxModel) this.getModel();
		// The count is the number of entries in `itemLabels`. Null or empty labels are skipped,
		// which shifts later positions against `itemValues`.
		int s = itemLabels == null ? 0 : itemLabels.length;
		m.removeAllElements();
		String l = null;
		for(int i = 0 ; i<s ; i++) {
			l = itemLabels[i];
			if (l!=null && l!="") { m.addElement(Translator.translate(l)); }
		}
		if (labelBulle != null && !labelBulle.isEmpty()) { setToolTipText(Translator.translate(labelBulle)); }
		validate();
		if (ls.length>0) addActionListener(ls[0]);
	}

	/**
	 * Associe à cette liste déroulante le texte d'explication qui sera affiché lors
	 * du survol de la souris.
	 */
	public void setLabelBulle(String labelBulle) { this.labelBulle = labelBulle; }
}
