package app.ui.palette;

import app.ui.DocumentPanel;

/**
 * Contrat minimal pour un composant capable d'exposer le panneau de document actif.
 */
public interface ScreenProvider {
	/**
	 * `KeypadButton` casts its grandparent to this type to find the panel that receives its
	 * commands.
	 */
	public DocumentPanel getScreen();
}
