/*
 * Listens to focus changes of document panels and keeps track of which panel has focus. A panel
 * that loses focus is remembered in the static lastLostPanel, and its document stops being
 * focusable. When a different panel then gains focus, the previous panel's overlays are cleared
 * and any selection in its document is collapsed into a fallback position; after that the new
 * panel is marked focused and redrawn. The tracker also holds the current completion popup and
 * search-replace panel for other code.
 */
package app.ui;

import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.text.Log;
import app.gui.panel.CompletionPopup;
import app.gui.panel.SearchReplacePanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

public class FocusTracker implements FocusListener {
   private ArrayList listeners;
   private EditorView context;
   private CompletionPopup currentPane;
   private SearchReplacePanel currentInfo;
   public DocumentPanel focusedPanel;
   public DocumentPanel selectedPanel;
   /**
    * Static, so it is shared by every tracker; focusLost sets it and the next focusGained reads
    * it.
    */
   public static DocumentPanel lastLostPanel = null;

   public FocusTracker(EditorView context) {
      this.context = context;
      this.listeners = new ArrayList();
   }

   public void addPanel(DocumentPanel pc) {
      this.listeners.add(pc);
   }

   /**
    * Without a popup set through setPane, only an error is logged.
    */
   public void setPaneVisible(boolean visible) {
      if (this.currentPane != null) {
         this.currentPane.setVisible(visible);
      } else {
         Log.logError("PCV est null");
      }
   }

   public CompletionPopup getPane() {
      return this.currentPane;
   }

   public void setPane(CompletionPopup currentPane) {
      this.currentPane = currentPane;
   }

   public void setInfo(SearchReplacePanel info) {
      this.currentInfo = info;
   }

   public SearchReplacePanel getInfo() {
      return this.currentInfo;
   }

   public EditorView getContext() {
      return this.context;
   }

   public void focusPanel(DocumentPanel component) {
      component.requestFocus();
   }

   public DocumentPanel getFocusedPanel() {
      return this.focusedPanel;
   }

   @Override
   public void focusGained(FocusEvent e) {
      DocumentPanel pc;
      Object focusSource = e.getSource();
      if (focusSource instanceof DocumentPanel) {
         pc = (DocumentPanel)focusSource;
         // The check on pc skips cleanup when focus returns to the same panel, so that panel's
         // selection survives.
         if (lastLostPanel != null && pc != lastLostPanel && lastLostPanel.currentDocument != null) {
            lastLostPanel.resetOverlays();
            lastLostPanel.repaint();
            EditorBlock page2 = lastLostPanel.currentDocument;
            MathNode selected = page2.selectedElement;
            // A selection whose head is labelExpression is shifted with side "gauche"; any other
            // kind falls back to its rightmost tail. Either way the selection is then cleared.
            if (selected != LabelKeys.labelNothing) {
               MathNode head = Cell.car(selected);
               MathNode trail = Cell.cdr(selected);
               if (head == LabelKeys.labelExpression) {
                  page2.fallback = ExprOps.shiftSide(page2.current, trail, "gauche");
               } else {
                  page2.fallback = ExprOps.rightmostTail(page2.current, trail);
               }

               page2.selectedElement = LabelKeys.labelNothing;
            }
         }

         this.focusedPanel = pc;
         // Reverses what focusLost did for this panel's document before its cursor is redrawn.
         this.focusedPanel.currentDocument.focusable = true;
         pc.redrawCursor();
         pc.repaint();
      }
   }

   @Override
   public void focusLost(FocusEvent e) {
      Object focusSource = e.getSource();
      if (focusSource instanceof DocumentPanel) {
         lastLostPanel = (DocumentPanel)focusSource;
         if (lastLostPanel.currentDocument != null) {
            lastLostPanel.currentDocument.focusable = false;
            lastLostPanel.redrawCursor();
            lastLostPanel.repaint();
         }
      } else {
         Log.logError("probleme gestion focus");
      }
   }
}
