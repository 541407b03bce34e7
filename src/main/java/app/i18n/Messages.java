/*
 * Serves translated messages from a resource bundle chosen by a static current locale. initLocales
 * must run first to fill the two-entry list of French (France) and English (United Kingdom).
 * setLocale then picks one of those, loadBundle loads the bundle for it, and getMessage reads keys
 * from that bundle.
 */
package app.i18n;

import app.calc.Translator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JApplet;

public class Messages {
	
	
	private static Locale frenchLocale = null;
	private static Locale englishLocale = null;
	private static Locale currentLocale = null;
	private static ResourceBundle bundle = null;
	private static ArrayList locales;
	private static JApplet applet = null;
	
	
	static public void initLocales() {
		frenchLocale = new Locale("fr", "FR");
		englishLocale = new Locale("en", "GB");
		locales = new ArrayList();
		locales.add(frenchLocale);
		locales.add(englishLocale);
 	}
	
	
	/**
	 * Matching ignores case, so ("FR", "fr") selects the French locale; an unknown pair leaves the
	 * current locale unchanged.
	 */
	static public void setLocale(String language, String country) {
		for (int i = 0; i < locales.size(); i++) {
			Locale locale = (Locale) locales.get(i);
			if (locale.getLanguage().equalsIgnoreCase(language) && locale.getCountry().equalsIgnoreCase(country)) {
				currentLocale = locale;
				return;
			}
		}
	}

	
	static public void loadBundle() {
		String resourcePath = "";
		try {
			if (applet != null) {
				resourcePath = applet.getCodeBase() + "texte";
			} else {
				resourcePath = "/com/aristod/ressources/texte";
				// The leading slash is removed because ResourceBundle.getBundle takes a base name,
				// not a path.
				resourcePath = resourcePath.substring(1);
			}
			bundle = ResourceBundle.getBundle(resourcePath, currentLocale);
		} catch (Exception ex) {
			System.out.println("Resource not found: " + resourcePath);
			bundle = null;
		}
	}
	
	
	/**
	 * Returns "" for a missing key or a missing bundle, instead of throwing.
	 */
	static public String getMessage(String name) {
		try {
			return Translator.stripLabelMarkers(bundle.getString(name).trim());
		} catch (Exception ex) {
			return "";
		}
	}
	
}
