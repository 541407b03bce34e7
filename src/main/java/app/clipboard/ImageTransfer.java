/*
 * Wraps one BufferedImage as a clipboard Transferable that offers only the image flavor;
 * getTransferData returns that image and throws UnsupportedFlavorException for any other flavor.
 */
package app.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * An image put on the system clipboard (Edit › copier_special › image).
 */
public class ImageTransfer implements Transferable {

    private final BufferedImage image;

    public ImageTransfer(BufferedImage image) {
        this.image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Calling equals on the constant makes a null flavor give false instead of throwing.
        return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
