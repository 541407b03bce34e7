/*
 * Assembles the main editing area: a toolbar in the north and a page scroll view in the centre,
 * plus a palette panel whose visibility follows AppConfig.isKioskMode. The constructor builds the
 * layout and registers the page with the focus tracker. It then points each toolbar panel at the
 * page and finally sends an "affiche" command to the page's document. Colour, activity and switch
 * state are pushed down to children, and paintComponent draws a vertical gradient behind them.
 */
package app.ui;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.gui.panel.BasePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class PaletteContainer extends JLayeredPane implements Switchable, PropertyChangeListener {
   public PageScrollPanel view;
   private FocusTracker tracker;
   public EditorView context;
   public NavigationBar toolbar;
   public PalettePanel palettePanel;
   public JPanel spacer;

   public PaletteContainer(FocusTracker tracker, EditorView context, int width, int height) {
      this.context = context;
      this.tracker = tracker;
      this.setSize(width, height);
      // buildLayout must run first, because setTracker and the calls below read the view it
      // creates.
      this.buildLayout(width, height);
      this.setTracker(tracker);
      DocumentPanel panel = this.view.getPage();
      panel.setName("edxPanelActif");
      this.bindToolbar();
      panel.setVisible(true);
      new CommandHandler(panel.currentDocument, "affiche", "", "", 0, 0).processCommand();
   }

   /**
    * Hands the tracker to the page and adds the page to the tracker's panel list; view must
    * already exist.
    */
   public void setTracker(FocusTracker tracker) {
      this.tracker = tracker;
      this.view.getPage().setWindowManager(tracker);
      this.tracker.addPanel(this.view.getPage());
   }

   /**
    * Creation order matters. The toolbar is built from the view's page and the palette panel from
    * the toolbar's palette, so the view comes first and the toolbar before the palette panel.
    */
   private void buildLayout(int width, int height) {
      this.view = this.getOrCreateView(width, height);
      this.tracker.selectedPanel = this.view.getPage();
      this.toolbar = this.getToolbar();
      this.palettePanel = this.getPalettePanel();
      boolean showPalette = false;
      // The palette panel is shown only in kiosk mode.
      showPalette = AppConfig.isKioskMode;
      this.palettePanel.setVisible(showPalette);
      this.setLayout(new BorderLayout());
      this.view.setMinimumSize(new Dimension(500, 300));
      this.spacer = null;
      EditorBlock page = this.view.getPage().currentDocument;
      this.add(this.toolbar, "North");
      this.add(this.view, "Center");
      // Both the toolbar's palette and the toolbar itself are linked into the view.
      this.view.setPaletteView(this.toolbar.getPalette());
      this.view.setPalette(this.toolbar);
   }

   private PalettePanel getPalettePanel() {
      if (this.palettePanel == null) {
         this.palettePanel = new PalettePanel(this.context, this.tracker, this.getPanel(), this.toolbar.getPalette());
         this.palettePanel.setMaximumSize(new Dimension(400, 140));
         this.palettePanel.setSize(400, 120);
      }

      return this.palettePanel;
   }

   private NavigationBar getToolbar() {
      if (this.toolbar == null) {
         this.toolbar = new NavigationBar(this.tracker, this.view.getPage());
      }

      return this.toolbar;
   }

   private PageScrollPanel getOrCreateView(int width, int height) {
      if (this.view == null) {
         this.view = new PageScrollPanel(this.context, this.tracker, width, height, "principal");
      }

      return this.view;
   }

   /**
    * Only direct children of the toolbar that are BasePanel instances get the page; nested
    * components are not searched.
    */
   private void bindToolbar() {
      for(int i = 0; i < this.getToolbar().getComponentCount(); ++i) {
         Component c = this.getToolbar().getComponent(i);
         if (c instanceof BasePanel) {
            BasePanel p = (BasePanel)c;
            p.setPanel(this.view.getPage());
         }
      }
   }

   public DocumentPanel getPanel() {
      return this.view.getPage();
   }

   /**
    * Both expression setters do nothing until the toolbar exists.
    */
   public void setExpression(EditorBlock page) {
      if (this.toolbar != null) {
         this.toolbar.applyPageState(page);
      }

   }

   public void setExpressionWithFlag(EditorBlock page, boolean s1) {
      if (this.toolbar != null) {
         this.toolbar.applyPageStateVisible(page, s1);
      }

   }

   public app.ui.palette.PalettePanel getGroup() {
      return this.toolbar.getPalette();
   }

   public void setPaletteColor(Color paletteColor) {
      this.setBackground(paletteColor);
      this.getToolbar().setBackground(paletteColor);
      this.getGroup().setPaletteColor(paletteColor);
   }

   @Override
   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D)g;
      Rectangle r = this.getBounds();
      // The gradient runs from white at the top to the background colour at half the height;
      // GradientPaint is acyclic by default, so the lower half is filled with the plain
      // background.
      Paint gradientPaint = new GradientPaint(0.0F, 0.0F, Color.WHITE, 0.0F, (float)(this.getHeight() / 2), this.getBackground());
      g2d.setPaint(gradientPaint);
      g2d.fillRect(0, 0, r.width, r.height);
   }

   @Override
   public void propertyChange(PropertyChangeEvent e) {
      // The cast expects this listener to be registered only on a JSplitPane; the new divider
      // location becomes the view's preferred height.
      JSplitPane pane = (JSplitPane)e.getSource();
      if (e.getPropertyName().equals("lastDividerLocation")) {
         this.view.setPreferredSize(new Dimension(this.view.getWidth(), (Integer)e.getNewValue()));
      }

   }

   /**
    * Like setSwitched, this reaches only direct children, not nested components.
    */
   public void setAllActive(boolean visible) {
      for(int i = 0; i < this.getComponentCount(); ++i) {
         Component c = this.getComponent(i);
         if (c instanceof Toggleable) {
            Toggleable t = (Toggleable)c;
            t.setActive(visible);
         }
      }

   }

   @Override
   public void setSwitched(boolean switched) {
      for(int i = 0; i < this.getComponentCount(); ++i) {
         Component c = this.getComponent(i);
         if (c instanceof Switchable) {
            Switchable sw = (Switchable)c;
            sw.setSwitched(switched);
         }
      }

   }
}
