/*
 * Wraps an AWT image as a Value named "imageN", where N comes from a static counter. Every
 * construction prepends the instance to the static cache list. of reuses a cached instance whose
 * PNG Base64 text matches, and otherwise builds a new one. encodeImage and decodeImage convert
 * between images and Base64 text split into 72-character lines. A bundled placeholder, loaded
 * once, stands in for null or undecodable images.
 */
package app.layout;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import app.text.Log;

public class EncodedImage extends Value {
    /**
     * Incremented once per construction, so the first name is "image1" and names never repeat
     * within a run.
     */
    private static int counter = 0;
    private Image image;
    private String name;
    /**
     * Newest first; nothing in this class removes entries.
     */
    public static MathNode cache = null;
    private static Image noImageCache = null;
    private EncodedImage(Image i) {
        image = i;
        counter++;
        name = "image" + counter;
        cache = Cell.cons(this, cache);
    }

    /**
     * Each call re-encodes every cached image for comparison. An empty encoding, produced on
     * failure, never matches. A null image always yields a fresh instance.
     */
    public static EncodedImage of(Image i) {
        if (i == null) return new EncodedImage(noImage());
        MathNode l = cache;
        String v = encodeImage(i, "\n", "");
        while (l != null) {
            EncodedImage im = (EncodedImage) Cell.car(l);
            if (!v.isEmpty() && encodeImage(im.image, "\n", "png").equals(v)) return im;
            l = Cell.cdr(l);
        }
        return new EncodedImage(i);
    }

    public static String getName(MathNode n) {
        return ((EncodedImage) n).name;
    }

    /**
     * Returns the image's PNG Base64 text with blanc between lines.
     */
    public static String parseDefaultWidth(MathNode n, String blanc) {
        return encodeImage(((EncodedImage) n).image, blanc, "png");
    }

    /**
     * A missing image reports a size of 10.
     */
    public static int getWidth(MathNode n) {
        if (((EncodedImage) n).image == null) return 10;
        return ((EncodedImage) n).image.getWidth(null);
    }

    public static int getHeight(MathNode n) {
        if (((EncodedImage) n).image == null) return 10;
        if (((EncodedImage) n).image == null) return 10;
        return ((EncodedImage) n).image.getHeight(null);
    }

    public static Image getImage(MathNode n) {
        return ((EncodedImage) n).image;
    }


    /**
     * Writing fails, is logged, and returns "" when the image is not a RenderedImage or cannot be
     * written. For example, 150 Base64 characters become lines of 72, 72 and 6 characters, with
     * sep only between lines.
     */
    public static String encodeImage(Image i, String sep, String format) {
        String result = "";
        if (format.isEmpty()) format = "png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write((RenderedImage) i, format, out);
            String base64String = Base64.encode(out.toByteArray());
            StringBuffer sb = new StringBuffer();
            int len = base64String.length();
            int index = 0;
            while (index < len) {
                int end = Math.min(index + 72, len);
                sb.append(base64String.substring(index, end));
                if (end < len) sb.append(sep);
                index = end;
            }


            return sb.toString();
        }
        catch (Exception e) {
            Log.logException(e, "encodeImage : " + e.getMessage());
            return result;
        }
    }

    /**
     * On failure or unreadable data, the placeholder is returned. That can still be null if the
     * resource cannot be loaded.
     */
    public static Image decodeImage(String s) {
        Image result = null;
        try {
            InputStream inputStream = new ByteArrayInputStream(Base64.decode(s));
            result = ImageIO.read(inputStream);
        } catch (Exception e) {
            Log.logError("decodeImage : " + e.getMessage());
            e.printStackTrace();
        }
        if (result == null) result = noImage();
        return result;
    }

    /**
     * Swaps the image in place; the name and cache entry are kept.
     */
    public boolean loadFrom(String s) {
        Image i = decodeImage(s);
        if (i == null) return false;
        image = i;
        return true;
    }

    /**
     * A failed load leaves the cache null, so the next call retries.
     */
    public static Image noImage() {
        if (noImageCache != null) return noImageCache;
        try {
            java.net.URL imageURL = EncodedImage.class.getResource(("/com/aristod/ressources/appicons/no-img.png"));
            noImageCache = ImageIO.read(imageURL);
        } catch (Exception e) {
            noImageCache = null;
        }
        return noImageCache;
    }
}
