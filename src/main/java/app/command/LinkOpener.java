/*
 * Resolves the document's language and opens help pages, web addresses and local files through the
 * desktop's default browser or file handler. The language comes from evaluating "langue_iso" on
 * the main document and is kept only if it appears in a semicolon-delimited list, otherwise "en"
 * is used. openHelp maps a fixed set of codes to addresses built with that language. openUrl and
 * openFile show an error dialog when the desktop call throws.
 */
package app.command;

import app.calc.CalcResolver;
import app.editor2.EditorBlock;
import app.text.Dialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class LinkOpener {

	public static String getLanguage(EditorBlock ed) {
		return getSupportedLanguage(ed, ";fr;en;de;es;it;");
	}

	public static String getShortLanguage(EditorBlock ed) {
		return getSupportedLanguage(ed, ";fr;en;");
	}

	public static String getSupportedLanguage(EditorBlock ed, String supported) {
		String langue = CalcResolver.evaluateString(ed.context.documentPrincipal(), "langue_iso");
		// Wrapping the value in semicolons matches whole entries only: with ";fr;en;", "fr" is
		// found as ";fr;" while "f" gives ";f;" and falls back to "en".
		if (supported.indexOf(";" + langue + ";") >= 0)
			return langue;
		else
			return "en";
	}

	// fonction pour ouvrir l'internet dans le navigateur par defaut
	public static void openHelp(EditorBlock ed, String code) // documentation users
	{
		String site = "";
		String langue = getLanguage(ed);
		String adresse;
		if (code.equals("tutoriel")) {
			adresse = "https://helpdocs.example/" + langue + "/tutoriel/index.html";
		} else if (code.equals("manuel")) {
			adresse = "https://helpdocs.example/" + langue + "/manuel/index.html";
		} else if (code.equals("manuel_tutoriel_publi")) {
			adresse = "https://portal.example/w/webmaster/index.html";
		} else if (code.equals("creative_commons")) {
			adresse = "http://" + langue + ".wikipedia.org/wiki/Creative_Commons";
		} else if (code.equals("password_perdu")) {
			// Both account pages take their language from CommandHandler.detectLanguage instead of
			// getLanguage.
			adresse = "https://portal.example/siteTemplate.php?page=forgotten.php&lang=" + CommandHandler.detectLanguage(ed);
		} else if (code.equals("creation_compte")) {
			adresse = "https://portal.example/siteTemplate.php?page=inscription.php&lang="
					+ CommandHandler.detectLanguage(ed);
		} else if ((code.startsWith("http:/")) || (code.startsWith("https:/"))) {
			adresse = code;
		} else {
			// Unknown codes return without opening anything or showing a message.
			return;
		}

		// When the desktop or the browse action is unsupported nothing happens, and failures are
		// only printed, with no dialog.
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(new URI(adresse));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void openUrl(EditorBlock ed, String url) {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(new java.net.URI(url));
					// Returning on success skips the dialog; any exception, including a malformed
					// address, falls through to the message.
					return;
				} catch (Exception e) {
				}
				Dialogs.showMessage(ed.rootElement, "err:Impossible d'ouvrir " + url);
			}
		}

	}

	public static void openFile(EditorBlock ed, String nomFic) {

		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.OPEN)) {
				try {
					desktop.open(new File(nomFic));
					// The return skips the dialog, so the message appears only when opening the
					// file throws.
					return;
				} catch (Exception e) {
				}
				Dialogs.showMessage(ed.rootElement, "err:Impossible d'ouvrir " + nomFic);
			}
		}
	}

}
