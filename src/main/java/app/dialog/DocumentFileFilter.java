package app.dialog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import app.calc.AppConfig;
import app.calc.Translator;

/**
 * File filter that accepts every document type loadable by the editor.
 *
 * <p>This class accepts:
 * <ul>
 *   <li>Directories</li>
 *   <li>Files accepted by {@link AppConfig#isBinaryDocument(String)}</li>
 *   <li>.txt, .tex and .htm files</li>
 * </ul>
 */
public class DocumentFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		// Directories are accepted so the user can navigate into them.
		if (f.isDirectory()) {
			return true;
		}

		// Lowercasing first makes the extension checks case-insensitive.
		String n = f.getName().toLowerCase();
		return AppConfig.isBinaryDocument(n) || n.endsWith(".txt")
				|| n.endsWith(".tex") || n.endsWith(".htm");
	}

	@Override
	public String getDescription() {
		return Translator.translate("fichiers\u00a4.eplw .txt .tex .html");
	}
}
