/*
 * Swing file chooser filter that accepts directories, so they stay browsable, and files ending in
 * .xhtml.
 */
package app.dialog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import app.calc.Translator;

/**
 * File filter for XHTML pages (.xhtml).
 */
public class XhtmlFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		// Case is ignored, so Page.XHTML matches.
		String n = f.getName().toLowerCase();
		return n.endsWith(".xhtml");
	}

	@Override
	public String getDescription() {
		return Translator.translate("fichiers\u00a4.xhtml");
	}
}
