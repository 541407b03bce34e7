/*
 * On refresh, retitles each tab with its PaletteTab key translated and refreshes the tab's
 * contents; every tab component must be a PaletteTab.
 */
package app.ui.palette;

import app.calc.Translator;
import app.ui.ComponentUtil;
import app.ui.Refreshable;

import javax.swing.JTabbedPane;

public class TranslatedTabbedPane extends JTabbedPane implements Refreshable {

	@Override
	public void refresh() {		
		for (int i=0; i< getTabCount(); i++) {			
			PaletteTab toolbar = (PaletteTab)getComponent(i);
			setTitleAt(i, Translator.translate(toolbar.getKey()));
			ComponentUtil.refreshContainer(toolbar);
		}
	}
	
}
