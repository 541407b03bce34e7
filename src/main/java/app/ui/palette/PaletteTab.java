/*
 * Base panel for a palette tab. It keeps a lookup key made from its name and gives the buttons
 * inside it the focused document through ScreenProvider, by way of the PalettePanel passed to
 * setPalette. That must happen before getScreen or fitToPalette runs. With allowed access or a
 * premium build, "accueil" and "calcul" become short fixed keys; otherwise the key is the
 * translated name.
 */
package app.ui.palette;

import app.calc.AppConfig;
import app.calc.Translator;
import app.layout.MathNode;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.PaletteSizes;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class PaletteTab extends JPanel implements ScreenProvider,ActionListener {
	protected PalettePanel parent;
	public String key;
	public FocusTracker owner=null;	
	public PaletteTab(String name, MathNode context) {		
		key=translateKey(name, context);
		setSize(PaletteSizes.getPaletteHeight(),PaletteSizes.getPaletteWidth());
	}
	public PalettePanel getPalette() {
		return parent;
	}
	public void setPalette(PalettePanel p) {
		parent=p;
	}
	public void actionPerformed(ActionEvent e) {		
	}
	public String getKey() {
		return key;
	}
	public void fitToPalette() {
		setSize(new Dimension(parent.getWidth(), parent.getHeight()));
	}
	@Override
	public DocumentPanel getScreen() {
		return parent.getModel();
	}
	private static String translateKey(String title,MathNode context) {
		if (AppConfig.allowsAccess(context) || AppConfig.isPremium) {
			if (title.equals("accueil")) title = "H";
			if (title.equals("calcul")) title = "Cal";
		} else title=Translator.translate(title);
		return title;
	}
}
