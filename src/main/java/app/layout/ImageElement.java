/*
 * Wraps decoded images as formula values and keeps, for each document, a linked list of these
 * elements in the document's hover target. The constructor prepends to that list, and every lookup
 * walks it with Cell.car and Cell.cdr. forImage and forReference reuse an existing element when
 * its EncodedImage is the same object or its reference name matches, so callers share one element
 * per image. Class resources, local files, http addresses fetched through ServerApi and encoded
 * blocks in pasted text all end in forImage, and loadFromFile and resolveImage wrap the result in
 * a labelImage node. Elements built from a null image are flagged missing, and areEqual can later
 * fill them from side files.
 */
package app.layout;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import app.calc.AppConfig;
import app.dialog.AppFiles;
import app.editor2.EditorBlock;
import app.remote.ServerApi;
import app.text.Dialogs;
import app.text.Log;
import app.text.StringUtils;

/**
 * Image embedded in a formula; one instance per distinct image of a document.
 */
public final class ImageElement extends Value{


  /**
   * Reference names starting with this prefix are looked up by name in forReference; any other
   * name falls back to plain image matching.
   */
  public static String IMAGE_PREFIX = "image";
  /**
   * Opens an encoded image block in clipboard text; parseImageMarkers reads the block's name right
   * after it, up to the first character at or below a space.
   */
  public static String IMAGE_MARKER = "----~~~~----~~~~----image=";
  /**
   * Closes the encoded data that starts after the line following IMAGE_MARKER.
   */
  public static String IMAGE_END_MARKER = "----~~~~----~~~~----image_end=";
  public static String IMAGE_REFERENCE_KEY = "imageReference";
  
  /**
   * Counts missing-resource warnings across all documents; only the first three open a dialog, and
   * later ones are only printed.
   */
  static private int warned = 0;

  /**
   * True when the element was built from a null image; restoreFrom clears it, and areEqual
   * revisits only elements still marked.
   */
  private boolean missing;
  private boolean loadedResource;
  private boolean pendingLoad;

  /** Image data; compared by identity to find an existing element. */
  private EncodedImage image;

  /** Reference name, empty if none. */
  private String reference;

  /**
   * Reached only through forImage after its duplicate check; the element is prepended, so later
   * lookups meet the newest element first.
   */
  private ImageElement(EditorBlock document, Image icon, MathNode content) {
      this.missing = icon == null;
      this.pendingLoad = missing;
      this.loadedResource = false;
      this.image = (EncodedImage) content;
      this.reference = "";
      // Register this element in the document's image list.
      document.setHoverTarget(Cell.cons(this, document.getHoverTarget()));

  }

     // Find an existing ImageElement with same image in hoverTarget
     static private MathNode findImageElement(MathNode i, MathNode hoverTarget) {
        // Every list entry is cast to ImageElement, so the hover target list must hold only these
        // elements.
        while (hoverTarget != null) {
          MathNode n = Cell.car(hoverTarget);
            if (((ImageElement)n).image == i) return n;
            hoverTarget = Cell.cdr(hoverTarget);
        }
        return null;
    }

    /** One ImageElement per document image object. */
    static public MathNode forImage(EditorBlock document, Image icon) {
      // The image is encoded before the lookup, and a match needs the very same EncodedImage
      // object, not merely an equal one.
      EncodedImage disk = EncodedImage.of(icon);
      MathNode dup = findImageElement(disk, document.getHoverTarget());
      if (dup != null) return dup;
      return new ImageElement(document, icon, disk);
    }

    /** Same as {@link #forImage} with an optional reference name ({@code imageN}). */
    static public MathNode forReference(EditorBlock document, String reference, Image icon) {
      // A name without the prefix, for example "photo1", ignores the reference and behaves exactly
      // like forImage.
      if (!reference.startsWith(IMAGE_PREFIX)) return forImage(document, icon);
      MathNode hoverTarget = document.getHoverTarget();
      while (hoverTarget != null) {
        MathNode n = Cell.car(hoverTarget);
        // Compares against getReferenceName, which falls back to the image's own name when an
        // element has no reference.
        if (reference.equals(ImageElement.getReferenceName(n))) return n;
        hoverTarget = Cell.cdr(hoverTarget);
      }
      // No element carries the name, so an element is reused or created for the image and given
      // the reference, which replaces any reference a shared element already had.
      MathNode img = forImage(document, icon);
      ((ImageElement) img).reference = reference;
      return img;
    }

    static public String parseDefaultWidth(MathNode i, String defaultWidth) {
        return EncodedImage.parseDefaultWidth(((ImageElement)i).image, defaultWidth);
    }

    static public boolean isMissing(MathNode i) {
        return ((ImageElement)i).missing;
    }

    /** Reference name, or the image's own name when there is none. */
    static public String getReferenceName(MathNode i) {
        String r = ((ImageElement)i).reference;
        // An empty reference means none was assigned, which is the constructor's default.
        if (!r.equals("")) return r;
        return getSourceName(i);

    }

    static private String getSourceName(MathNode i) {

        return EncodedImage.getName(((ImageElement)i).image);
    }


    static public int getWidth(MathNode i) {

        return EncodedImage.getWidth(((ImageElement)i).image);
    }


    static public int getHeight(MathNode i) {

        return EncodedImage.getHeight(((ImageElement)i).image);
    }

    static public Image getImage(MathNode i) {
        return EncodedImage.getImage(((ImageElement)i).image);
    }

    /** Same shared image. */
    static public boolean sameImage(MathNode i0, MathNode i1) {
        return ((ImageElement)i0).image == ((ImageElement)i1).image;
    }

    /** Finds an image by reference name, then by image name. */
    static public MathNode findByReference(EditorBlock document, String reference) {
        // Two passes, so an explicit reference anywhere in the list wins over an image whose own
        // name merely equals the string.
        MathNode hoverTarget = document.getHoverTarget();
        while (hoverTarget != null) {
            MathNode n = Cell.car(hoverTarget);
            if (reference.equals(((ImageElement)n).reference)) return n;
            hoverTarget = Cell.cdr(hoverTarget);
        }
        hoverTarget = document.getHoverTarget();
        while (hoverTarget != null) {
            MathNode n = Cell.car(hoverTarget);
            if (reference.equals(getSourceName(n))) return n;
            hoverTarget = Cell.cdr(hoverTarget);
        }
        return null;
    }

    static public MathNode parseImageMarkers(EditorBlock document, StringBuffer clip, int p, int q) {
    // Blocks are parsed from p for as long as the next marker begins before q; q1 bounds only the
    // name scan, so a block starting before q may still read data past it.
    int q1 = clip.length();
    MathNode list = null;
        do {
            int p1 = p + IMAGE_MARKER.length();
            int p2 = p1;
            while (p2 < q1 && clip.charAt(p2) > ' ') p2++;
            String name = clip.substring(p1, p2);
            // The data starts after the next newline, or after the next space if there is none; if
            // neither exists p4 is 0 and the end-marker search starts at the text's beginning.
            int p4 = clip.indexOf("\n", p2) + 1;
            if (p4 == 0) p4 = clip.indexOf(" ", p2) + 1;
            int p5 = clip.indexOf(IMAGE_END_MARKER, p4);
            // A block without an end marker stops parsing, and the pairs already read are kept.
            if (p5 < 0) break;
            Image icon = EncodedImage.decodeImage(clip.substring(p4, p5));
            // The same image pasted twice maps to one element, so both names receive the same
            // reference.
            String imageReference = ImageElement.getReferenceName(ImageElement.forImage(document, icon));
            // Each pair links the name written in the text to the element's reference name; the
            // list comes out in reverse block order.
            list = Cell.cons(new Cell(Symbol.ofEscaped(name), Symbol.ofEscaped(imageReference)), list);
            // The next search starts at the end marker so the loop moves past the block just read.
            p = clip.indexOf(IMAGE_MARKER, p5);
        } while (p >= 0 && p < q);
        return list;
    }

    static public MathNode loadImage(EditorBlock document, String addr) {
        return loadImageOptional(document, addr, true);
    }

    static public MathNode loadImageOptional(EditorBlock document, String addr, boolean warnMissing) {
        Image icon = readImageWithWarning(document, addr, warnMissing);
        return icon != null ? forImage(document, icon) : null;
    }

    /**
     * Any failure, including a missing resource, leaves null, which becomes the placeholder image
     * only when useBlank is set.
     */
    static public Image readImage(String addr, boolean useBlank) {
        Image icon = null;
        try { icon = ImageIO.read(ImageElement.class.getResource(addr)); } catch (Exception e) {}
        if (icon == null && useBlank) icon = EncodedImage.noImage();
        return icon;
    }

    /**
     * Unlike readImage, a missing resource with showWarning set is reported and replaced by the
     * placeholder, so loadImage then returns an element rather than null.
     */
    static private Image readImageWithWarning(EditorBlock document, String addr, boolean showWarning) {
        Image icon = null;
        try { icon = ImageIO.read(ImageElement.class.getResource(addr)); } catch (Exception e) {}
        if (icon == null && showWarning) {
            String error = "resourceToImage, ressource NON trouvée : " + addr+"\nVérifier Globales.path_ressources";
            if (warned < 3) Dialogs.show(null, error);
            warned++;
            System.out.println(error);
            icon = EncodedImage.noImage();
        }
        return icon;
    }

    /** Recharge les ImageElement manquants ; renvoie le nombre d'images retrouvées. */
    static public int areEqual(EditorBlock document, MathNode h) {
       int count = 0;
       String fileName = document.getCaption();
       // When getDrivePrefixLength gives p ≥ 0 the underscore goes after the first p characters of
       // the caption, otherwise in front of the whole caption; then come AppConfig.baseUrl, the
       // reference name and ".eplw".
       int p = StringUtils.getDrivePrefixLength(fileName);
       MathNode imageList = MathNode.getAttributeNode(h, (Object) LabelKeys.labelImage);
        while (imageList != null) {
            ImageElement i = (ImageElement)Cell.car(imageList);
            // Elements that already hold an image are skipped.
            if (!i.missing) { imageList = Cell.cdr(imageList); continue; }
            String fileImage;
            if ( p < 0) fileImage = "_" + fileName + AppConfig.baseUrl + ImageElement.getReferenceName(i) + ".eplw";
            else  fileImage = fileName.substring(0, p) + "_" + fileName.substring(p) + AppConfig.baseUrl + ImageElement.getReferenceName(i) + ".eplw";
            String text = AppFiles.readFileText(fileImage);
            // Counts only elements whose image data actually loaded from the file text.
            if (ImageElement.restoreFrom(i, text)) count++;
            imageList = Cell.cdr(imageList);
        }
        // After at least one restore, every image node in h is reinitialized with force set; the
        // flag array is scratch output that is not read here.
        if (count > 0) ImageElement.clearReferences(h, true, new boolean[1]);
        return count;
    }

    /** Réinitialise les nœuds image contenus dans {@code h}. */
    static public MathNode clearReferences(MathNode h, boolean force, boolean[] forced) {
        // Subtrees without a labelImage attribute node are returned unchanged, which also cuts the
        // recursion short.
        if (MathNode.getAttributeNode(h, (Object) LabelKeys.labelImage) == null) return h;
        if (h.getLeft() == LabelKeys.labelImage) {
            // Without force, a labelImage symbol with a positive count is kept; forced[0] reports
            // that at least one node was reset.
            if (!force && ((SymbolBox)h).count > 0) return h;
            forced[0] = true;
            ((SymbolBox)h).initialize("");
            if (((SymbolBox)h).count <= 0) AppConfig.isBold = true;
            return h;
        }
        // Otherwise h is rebuilt with each child processed recursively; consing and then reversing
        // keeps the children's order.
        MathNode imageList = h.getParent();
        MathNode cons = null;
        while (imageList != null) {
            MathNode i = Cell.car(imageList);
            i = clearReferences(i, force, forced);
            cons = Cell.cons(i, cons);
            imageList = Cell.cdr(imageList);
        }
        return FormulaParser.replaceChildren(h, Cell.reverse(cons));
    }

    static public boolean restoreFrom(MathNode i, String text) {
        // On failure the element stays missing.
        if (!((ImageElement)i).image.loadFrom(text)) return false;
        ((ImageElement)i).missing = false;
        return true;
    }

    /** Loads an image file and scales it so that its getFlags() dimension becomes {@code intendedMinWidth}. */
    static public MathNode scaledImage(EditorBlock document, String addr, int intendedMinWidth) {
        MathNode h = loadFromFile(document, addr, false);
        if (h == null) return null;
        // Images under 4 in count or flags yield null, which also keeps the division below away
        // from zero.
        if (h.getCount() < 4 || h.getFlags() < 4) return null;
        // Percent scale, for example flags 200 and intendedMinWidth 50 give 100×50/200 = 25,
        // applied as a relative size through applyStyleValues.
        int scale = (int) Math.round(100.0 * intendedMinWidth / h.getFlags());
        return StyleCodes.applyStyleValues(h, -1, -1, scale);
    }

    /**
     * Résout récursivement les nœuds de type imageAdress contenus dans {@code object}.
     * Chaque nœud trouvé charge le fichier (chemin absolu ou relatif à {@code folder})
     */
    static public MathNode resolveImage(EditorBlock document, String folder, MathNode object) {
        // Text, symbol and labelNat nodes are leaves for this walk and come back as they are.
        if (object instanceof TextBox || object instanceof SymbolBox || object.getLeft() == LabelKeys.labelNat) return object;
        if (object.getLeft() == LabelKeys.labelImageAddress) {
            String fileName = MathNode.toParenString(FormulaParser.getFirstChild(object));
            if (fileName.startsWith("cid:")) return object; // left as is
            if (StringUtils.isHttpUrl(fileName)) {
                // http addresses are fetched through ServerApi and wrapped directly in a
                // labelImage node.
                MathNode imageObject = forImage(document, ServerApi.loadImage(fileName));
                if (AppConfig.isCompact) System.out.println(imageObject.toString());
                MathNode imageNode = FormulaParser.build(LabelKeys.labelImage, null, new Cell(imageObject), "");
                if (AppConfig.isCompact) System.out.println(imageNode);
                return imageNode;
            }
            // A "file:" prefix followed by three copies of AppConfig.baseUrl marks an absolute
            // path, kept once the prefix is stripped; any other name is made relative to folder
            // when one is given.
            String filePrefix = "file:"+AppConfig.baseUrl+ AppConfig.baseUrl+ AppConfig.baseUrl;
            if (fileName.startsWith(filePrefix))
             fileName = fileName.substring(filePrefix.length());
            else if (!folder.equals("")) 
              fileName = folder + AppConfig.baseUrl + fileName;
            MathNode result = loadFromFile(document, fileName, true);
            // An unreadable file leaves the address node in place, wrapped by
            // Negator.wrapTopDecor.
            return result != null ? result : Negator.wrapTopDecor(object);
        }
        // For other nodes, each child is resolved in order and the results replace the children.
        MathNode objectList = object.getParent();
        MathNode result = null;
        while (objectList != null) {
            MathNode arg = Cell.car(objectList);
            MathNode resolved = resolveImage(document, folder, arg);
            result = Cell.append2(result, resolved);
            objectList = Cell.cdr(objectList);
        }
        return FormulaParser.replaceChildren(object, result);
    }

    /** Charge un fichier image local ({@code %} : ressource) comme nœud labelImage. */
    static public MathNode loadFromFile(EditorBlock document, String fileName, boolean report) {
        MathNode result = null;
        try {
            BufferedImage icon;
            // A leading % marks a class-path resource, read without the %.
            if (fileName.startsWith("%")) {
                fileName = fileName.substring(1);
                icon = ImageIO.read(ImageElement.class.getResource(fileName));
            } else {
                icon = ImageIO.read(new File(fileName));
            }
            MathNode imageObject = forImage(document, icon);
            result = FormulaParser.build(LabelKeys.labelImage, null, new Cell(imageObject), "");
        } catch (IOException | IllegalArgumentException e) {
            if (report) Log.logError("Erreur lecture image");
        }
        return result;

    }

}
