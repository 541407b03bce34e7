/*
 * Callbacks a frame offers palette code: panel binding, rendering, value display, tracker access.
 */
package app.ui;

import app.layout.MathNode;

public interface PaletteHost {
   void setPanel(DocumentPanel panel);

   void renderPanel();

   void showValue(MathNode node);

   void hideValue(MathNode node);

   void reset();

   FocusTracker getTracker();
}
