package app.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Image preview shown beside the file list of the image import chooser. The chooser also
 * registers it as a property listener so it follows the selection.
 */
public class FilePreviewAccessory extends JComponent implements PropertyChangeListener {

	private static final int SIZE = 150;
	private File file = null;
	private ImageIcon thumbnail = null;
	private boolean loaded = false;

	public FilePreviewAccessory() {
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			file = null;
		} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			file = (File) e.getNewValue();
		} else {
			return;
		}
		thumbnail = null;
		loaded = false;
		if (isShowing()) {
			loadImage();
			repaint();
		}
	}

	/**
	 * Reads the selected file and scales it to fit in SIZE x SIZE. Anything that cannot be read
	 * as an image leaves no preview.
	 */
	private void loadImage() {
		thumbnail = null;
		loaded = true;
		if (file == null || !file.isFile()) return;
		try {
			BufferedImage img = ImageIO.read(file);
			if (img == null) return;
			int w = img.getWidth();
			int h = img.getHeight();
			if (w > SIZE || h > SIZE) {
				if (w >= h) {
					thumbnail = new ImageIcon(img.getScaledInstance(SIZE, -1, Image.SCALE_SMOOTH));
				} else {
					thumbnail = new ImageIcon(img.getScaledInstance(-1, SIZE, Image.SCALE_SMOOTH));
				}
			} else {
				thumbnail = new ImageIcon(img);
			}
		} catch (Exception e) {
			thumbnail = null;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!loaded) loadImage();
		if (thumbnail != null) {
			int x = (getWidth() - thumbnail.getIconWidth()) / 2;
			int y = (getHeight() - thumbnail.getIconHeight()) / 2;
			thumbnail.paintIcon(this, g, Math.max(x, 0), Math.max(y, 0));
		}
	}
}
