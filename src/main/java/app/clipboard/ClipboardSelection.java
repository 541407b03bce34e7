/*
 * Offers one piece of content to the AWT clipboard in up to three forms: plain text as a String, a
 * "text/eplw" byte stream built from a second text, and HTML when a non-empty HTML string is
 * given. The constructor fixes the advertised flavor array once. getTransferData picks the payload
 * by MIME type, falls back to plain text, and rewinds the byte streams so that every read starts
 * from the first byte.
 */
package app.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;

public class ClipboardSelection extends StringSelection {
  private String plainText;
  private String htmlText;

  private DataFlavor[] flavors;

  private ByteArrayInputStream textStream;
  private ByteArrayInputStream htmlStream;

  private DataFlavor eplwFlavor;
  private DataFlavor stringFlavor;

  public ClipboardSelection(String text, String okpText, String htmlText) {
    super(text);
    // An empty htmlText leaves out HTML entirely: the array gets two slots, and htmlText and
    // htmlStream stay null, which isDataFlavorSupported checks.
    boolean doesHtml = !htmlText.isEmpty();
    // getBytes encodes with the platform default charset.
    ByteArrayInputStream t = new ByteArrayInputStream(okpText.getBytes());
    ByteArrayInputStream u = null;
    if (doesHtml)
      u = new ByteArrayInputStream(htmlText.getBytes());
    if (doesHtml)
      this.flavors = new DataFlavor[3];
    else
      this.flavors = new DataFlavor[2];
    try {
      // If this MIME string cannot build a DataFlavor, the exception is swallowed, eplwFlavor
      // stays null, and so does flavors[1].
      this.eplwFlavor = new DataFlavor("text/eplw");
    } catch (ClassNotFoundException classNotFoundException) {}
    this.textStream = t;
    this.stringFlavor = DataFlavor.stringFlavor;
    this.plainText = text;
    this.flavors[0] = this.stringFlavor;
    this.flavors[1] = this.eplwFlavor;
    if (doesHtml) {
      this.htmlText = htmlText;
      this.htmlStream = u;
      this.flavors[2] = DataFlavor.allHtmlFlavor;
    }
  }
  
  public DataFlavor[] getTransferDataFlavors() {
    return this.flavors;
  }
  
  public Object getTransferData(DataFlavor flavor) {
    Object object = null;
    if (flavor.isMimeTypeEqual("text/eplw")) {
      // reset moves back to the mark, which defaults to position 0, so each paste reads the whole
      // text even after an earlier reader drained the stream.
      this.textStream.reset();
      object = this.textStream;
    } else if (flavor.isMimeTypeEqual(DataFlavor.allHtmlFlavor)) {
      if (String.class.equals(flavor.getRepresentationClass())) {
        object = this.htmlText;
      } else if (this.htmlStream != null) {
        this.htmlStream.reset();
        object = this.htmlStream;
      }
    } else {
      // Any other flavor, supported or not, receives the plain text instead of an exception.
      object = this.plainText;
    }
    return object;
  }
  
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    if (flavor.isMimeTypeEqual("text/plain") || flavor.equals(this.stringFlavor))
      return true; 
    if (flavor.isMimeTypeEqual("text/eplw"))
      return true; 
    if (this.htmlText != null && flavor.isMimeTypeEqual(DataFlavor.allHtmlFlavor)) {
      // getTransferData hands back HTML as a String or a ByteArrayInputStream, matching the
      // flavor's representation class.
      if (flavor.getDefaultRepresentationClassAsString().equals("java.lang.String"))
        return false; 
      return true;
    } 
    return false;
  }
}
