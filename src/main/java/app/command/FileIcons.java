package app.command;

import app.editor2.EditorBlock;
import app.layout.ImageElement;
import app.layout.MathNode;
import app.text.StringUtils;

/**
 * Icon shown before a file name in the rows of the file explorer, chosen by the extension of the
 * name. The icons are those of HomePanel, so HomePanel.loadIcons must have run.
 */
public class FileIcons {

	private static MathNode imageIcon = null;

	/**
	 * A name without extension is a folder. The style of the row's title is not used.
	 */
	public static MathNode forName(String fileName, String style) {
		String extension = StringUtils.getExtension(fileName).toLowerCase();
		if (extension.isEmpty()) {
			return HomePanel.openIcon;
		}
		if (extension.equals("eplw")) {
			return HomePanel.appFileIcon;
		}
		if (extension.equals("html") || extension.equals("htm") || extension.equals("xhtml")) {
			return HomePanel.webBrowserIcon;
		}
		if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")
				|| extension.equals("gif") || extension.equals("bmp")) {
			// Loaded on first use, like the other icons of the explorer.
			if (imageIcon == null) {
				imageIcon = ImageElement.loadImage(EditorBlock.homeInstance, "/com/aristod/ressources/appicons/image-x-generic.png");
			}
			return imageIcon;
		}
		return HomePanel.doc1Icon;
	}
}
