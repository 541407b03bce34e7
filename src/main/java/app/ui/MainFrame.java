/*
 * A frame that hosts a single document panel inside a scroll view placed on a ContextMenu layer,
 * and acts as a PaletteHost for that panel. The scroll view is created lazily, and its page
 * becomes the frame's panel. renderPanel repaints that panel's document onto the drawing graphics
 * at the document's size. Mouse motion is forwarded to the panel, and most host and component
 * callbacks do nothing.
 */
package app.ui;

import app.command.EditorView;
import app.layout.MathNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

public class MainFrame extends JFrame implements PaletteHost, ComponentListener, MouseMotionListener {
   private PageScrollPanel view = null;
   public DocumentPanel panel = null;
   private FocusTracker tracker = null;
   private EditorView context = null;
   private ContextMenu layer = null;

   public MainFrame(EditorView context, FocusTracker tracker, int width, int height, MathNode root, MathNode nestedDoc) {
      this.setSize(width, height);
      // A null reference centers the frame on the screen, which uses the size set just before.
      this.setLocationRelativeTo(null);
      this.setLayout(new BorderLayout());
      this.tracker = tracker;
      this.context = context;
      this.setupLayers(nestedDoc);
      this.addComponentListener(this);
   }

   /**
    * The layer gets the frame's size at construction time and a null layout, so the view inside it
    * is placed by its own bounds; the view keeps a back-reference to the layer as its context
    * menu.
    */
   private void setupLayers(MathNode doc) {
      this.view = this.getView(doc);
      this.layer = new ContextMenu(this.view);
      this.layer.setBounds(0, 0, this.getWidth(), this.getHeight());
      this.layer.setLayout(null);
      this.layer.add(this.view, JLayeredPane.DEFAULT_LAYER);
      this.view.contextMenu = this.layer;
      this.add(this.layer, "Center");
   }

   /**
    * Creates the view only once; later calls return the cached view and leave panel unchanged.
    */
   public PageScrollPanel getView(MathNode doc) {
      if (this.view == null) {
         this.view = new PageScrollPanel(this.context, this.tracker, this.getWidth(), this.getHeight(), "info");
         this.panel = this.view.getPage();
      }

      return this.view;
   }

   @Override
   public void hideValue(MathNode mk) {
   }

   @Override
   public void showValue(MathNode root) {
   }

   @Override
   public void reset() {
   }

   @Override
   public void renderPanel() {
      // The order matters: the panel is sized to the document and flagged for rebuild before
      // initGraphics. Then the drawing graphics are cleared to white, with the previous colour
      // restored, before the document paints on them.
      this.panel.setSize(this.panel.currentDocument.width, this.panel.currentDocument.height);
      this.panel.needsRebuild = true;
      this.panel.initGraphics();
      Graphics g = this.panel.getDrawingGraphics();
      Color couleurDorigine = g.getColor();
      g.setColor(Color.white);
      g.fillRect(0, 0, this.panel.getWidth(), this.panel.getHeight());
      g.setColor(couleurDorigine);
      this.panel.currentDocument.paint(this.panel.getDrawingGraphics());
      // Preferred size mirrors the new size, so revalidate lets the enclosing scroll view adjust
      // to it.
      this.panel.setPreferredSize(this.panel.getSize());
      this.panel.revalidate();
   }

   @Override
   public void setPanel(DocumentPanel pc) {
      this.panel = pc;
   }

   @Override
   public void componentHidden(ComponentEvent e) {
   }

   @Override
   public void componentMoved(ComponentEvent e) {
   }

   @Override
   public void componentResized(ComponentEvent e) {
      if (e.getSource() == this) {
         // Only resize events from the frame itself re-apply its size.
         this.setSize(this.getSize());
      }
   }

   @Override
   public void componentShown(ComponentEvent e) {
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      this.panel.mouseDragged(e);
   }

   @Override
   public void mouseMoved(MouseEvent e) {
      this.panel.mouseMoved(e);
   }

   @Override
   public FocusTracker getTracker() {
      return this.tracker;
   }
}
