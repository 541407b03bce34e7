package app.dialog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import app.calc.Translator;

/**
 * Additional filter, offered only for the writer application.
 * The extension is a guess: .tex, which DocumentFileFilter also lists.
 */
public class ExtraFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		// Directories are accepted so the user can navigate into them.
		if (f.isDirectory()) {
			return true;
		}

		// Lowercasing first makes the extension checks case-insensitive.
		String n = f.getName().toLowerCase();
		return n.endsWith(".tex");
	}

	@Override
	public String getDescription() {
		return Translator.translate("fichiers\u00a4.tex");
	}
}
