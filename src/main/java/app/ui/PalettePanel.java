/*
 * A transparent, non-focusable panel with a border layout that answers ScreenProvider with
 * whichever document panel the focus tracker last saw gain focus.
 */
package app.ui;

import app.command.EditorView;
import app.ui.palette.ScreenProvider;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PalettePanel extends JPanel implements ScreenProvider {
   private app.ui.palette.PalettePanel group;
   private EditorView context = null;
   private FocusTracker tracker = null;

   public PalettePanel(EditorView context, FocusTracker tracker, DocumentPanel panel, app.ui.palette.PalettePanel palette2) {
      this.setLayout(new BorderLayout());
      this.setFocusable(false);
      this.group = palette2;
      this.context = context;
      this.tracker = tracker;
      this.setOpaque(false);
   }

   /**
    * Null until some document panel has gained focus.
    */
   @Override
   public DocumentPanel getScreen() {
      return this.tracker.getFocusedPanel();
   }
}
