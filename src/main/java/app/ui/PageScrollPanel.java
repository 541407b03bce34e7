/*
 * Wraps a document page in a panel with vertical and horizontal scroll bars and turns each bar
 * movement into a textual "scroll" command that the page's document processes. verticalValue and
 * horizontalValue keep the last bar positions, so each adjustment is sent as a step ("down",
 * "pageup") or as an absolute "V"/"H" position. A mouse press suspends step commands until
 * release, so drags send positions instead. hideValue and showValue move the bars from document
 * data with the listener detached, so those moves are not sent back.
 */
package app.ui;

import app.command.CommandHandler;
import app.command.EditorView;
import app.gui.panel.CompletionPopup;
import app.layout.Cell;
import app.layout.MathNode;
import app.ui.palette.PalettePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class PageScrollPanel extends JPanel implements PaletteHost, AdjustmentListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener {
  public JScrollBar verticalBar = null;
  public JScrollBar horizontalBar = null;
  private int verticalValue, horizontalValue;
  public FocusTracker mainWindow;
  private EditorView dialogService;
  public DocumentPanel page;
  private boolean scrollEnabled = true;
  private NavigationBar palette;
  private PalettePanel paletteView;
  public ContextMenu contextMenu = null;

  public PageScrollPanel(EditorView dialogService, FocusTracker mainWindow, int width, int height, String title) {
    this.mainWindow = mainWindow;
    this.dialogService = dialogService;
    this.setSize(width, height);
    this.setPreferredSize(new Dimension(width, height));
    initialise(title);
    // The page exists only after initialise has created it, so the wheel listener is added here
    // and not earlier.
    page.addMouseWheelListener(this);
    addComponentListener(this);
  }

  private void initialise(String title) {
    setLayout(new BorderLayout());
    add(createPage(title), BorderLayout.CENTER);
    add(getVerticalBar(), BorderLayout.EAST);
    add(getHorizontalBar(), BorderLayout.SOUTH);
    addMouseListener(this);
  }

  public DocumentPanel createPage(String title) {
    if (page == null) {
      page = new DocumentPanel(dialogService, title, mainWindow, getWidth(), getHeight());
      page.setController(this);
      page.setBackground(new Color(255, 255, 255));
      page.setBorder(BorderFactory.createLineBorder(new Color(51, 153, 255), 2));
      page.setVisible(true);
    }
    return page;
  }

  // Met a jour la boite de suggestions si elle existe
  public void reset() {
    // The popup may be absent, in which case nothing is updated.
    CompletionPopup wnd = mainWindow.getPane();
    if (wnd != null)
      wnd.updatePopup();
  }


  public void setPanel(DocumentPanel pagePanel) {
    this.page = pagePanel;
  }

  public void mouseMoved(MouseEvent e) {
  }

  public JScrollBar getVerticalBar() {
    if (verticalBar == null) {
      verticalBar = new JScrollBar();
      verticalBar.setOrientation(JScrollBar.VERTICAL);
      verticalBar.addAdjustmentListener(this);
      verticalBar.addMouseWheelListener(this);
      verticalBar.addMouseListener(this);
      verticalBar.addMouseMotionListener(this);
      this.verticalValue = verticalBar.getValue();
    }
    return verticalBar;
  }

  public JScrollBar getHorizontalBar() {
    if (horizontalBar == null) {
      horizontalBar = new JScrollBar();
      horizontalBar.setOrientation(JScrollBar.HORIZONTAL);
      horizontalBar.addAdjustmentListener(this);
      horizontalBar.addMouseWheelListener(this);
      horizontalBar.addMouseListener(this);
      horizontalBar.addMouseMotionListener(this);
      this.horizontalValue = horizontalBar.getValue();
    }
    return horizontalBar;
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * Pressing on a bar hides the completion pane and stops adjustment events from sending step
   * commands until release; mouseDragged sends positions meanwhile.
   */
  public void mousePressed(MouseEvent e) {
    this.scrollEnabled = false;
    mainWindow.setPaneVisible(false);
  }

  public void mouseReleased(MouseEvent e) {
    this.scrollEnabled = true;
  }

  /**
   * The step is the change from the stored value; a zero step or a held mouse button sends
   * nothing.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    int increment;
    if (e.getSource() == verticalBar)
      increment = verticalBar.getValue() - this.verticalValue;
    else
      increment = horizontalBar.getValue() - this.horizontalValue;
    if (increment != 0 && this.scrollEnabled)
      this.sendScroll(this.scrollCommand(increment, (JScrollBar) e.getSource()));
  }

  /**
   * The bar clamps the new value to its range, and setValue fires an adjustment event that sends
   * the scroll. With a scroll amount of 3 and a rotation of -1, the value drops by 3.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    verticalBar.setValue(verticalValue + e.getScrollAmount() * e.getWheelRotation());
    verticalValue = verticalBar.getValue();
  }

  /**
   * Processing the command may move the bars, so the stored values are read back afterwards to
   * keep later steps measured from the real positions.
   */
  public void sendScroll(String userCommand) {
    CommandHandler cmd = new CommandHandler(page.currentDocument, "scroll", userCommand, "", 0, 0);
    if (cmd.processCommand()) {
      page.handleAction(cmd);
    }
    this.verticalValue = verticalBar.getValue();
    this.horizontalValue = horizontalBar.getValue();
  }


  /**
   * setValues takes value, extent, minimum and maximum from the first four items of scrollInfo.
   * Removing the listener first keeps this document-driven move from being sent back as a scroll
   * command.
   */
  public void hideValue(MathNode scrollInfo) {
    verticalBar.removeAdjustmentListener(this);
    verticalBar.setValues(Cell.intAt(scrollInfo, 0), Cell.intAt(scrollInfo, 1), Cell.intAt(scrollInfo, 2), Cell.intAt(scrollInfo, 3));
    this.verticalValue = verticalBar.getValue();
    verticalBar.addAdjustmentListener(this);
  }

  public void showValue(MathNode scrollInfo) {
    horizontalBar.removeAdjustmentListener(this);
    horizontalBar.setValues(Cell.intAt(scrollInfo, 0), Cell.intAt(scrollInfo, 1), Cell.intAt(scrollInfo, 2), Cell.intAt(scrollInfo, 3));
    horizontalBar.addAdjustmentListener(this);
  }

  /**
   * While dragging, the absolute position is sent, for example "V57/100" for value 57 of maximum
   * 100; on the vertical bar this happens only when it has moved.
   */
  public void mouseDragged(MouseEvent e) {
    this.scrollEnabled = false;
    String userCommand = "";
    if (e.getSource() == verticalBar) {
      int increment = verticalBar.getValue() - this.verticalValue;
      if (increment != 0) userCommand = "V" + verticalBar.getValue() + "/" + verticalBar.getMaximum();
    } else {
      int increment = horizontalBar.getValue() - this.horizontalValue;
      userCommand = "H" + horizontalBar.getValue() + "/" + horizontalBar.getMaximum();
    }
    sendScroll(userCommand);
  }

  /**
   * The page's size is always marked for rebuilding, but sizes change only when this panel has a
   * positive width and height.
   */
  public void renderPanel() {
    page.needsRebuild = true;
    if (this.getWidth() > 0 && this.getHeight() > 0) {
      // The page fills the panel minus the bars and one pixel, and the document gets 20 less in
      // each direction: an 800x600 panel with 17-pixel bars gives a 782x582 page and a 762x562
      // document.
      page.setSize(getWidth() - verticalBar.getWidth() - 1, getHeight() - 1 - this.horizontalBar.getHeight());
      page.setPreferredSize(page.getSize());
      page.currentDocument.width = page.getWidth() - 20;
      page.currentDocument.height = page.getHeight() - 20;
      verticalBar.setBounds(getWidth() - 17, 1, 17, getHeight() - 17);
      horizontalBar.setBounds(0, getHeight() - 17, getWidth(), 17);
    }
  }


  /**
   * With JScrollBar's default unit increment of 1 and block increment of 10, a change of 1 on the
   * vertical bar gives "down", -10 gives "pageup", and 7 at value 57 of maximum 100 gives
   * "V57/100".
   */
  private String scrollCommand(int value, JScrollBar bar) {
    String userCommand = "";
    if ((bar.getOrientation() == JScrollBar.HORIZONTAL)) {
      if (value == bar.getUnitIncrement()) userCommand = "right";
      else if (value == -bar.getUnitIncrement()) userCommand = "left";
      else if (value == bar.getBlockIncrement()) userCommand = "pageright";
      else if (value == -bar.getBlockIncrement()) userCommand = "pageleft";
      else userCommand = "H" + bar.getValue() + "/" + bar.getMaximum();
    } else {
      if (value == bar.getUnitIncrement()) userCommand = "down";
      else if (value == -bar.getUnitIncrement()) userCommand = "up";
      else if (value == bar.getBlockIncrement()) userCommand = "pagedown";
      else if (value == -bar.getBlockIncrement()) userCommand = "pageup";
      else userCommand = "V" + bar.getValue() + "/" + bar.getMaximum();
    }
    return userCommand;
  }


  /**
   * The palette view is read once here; if the bar later builds a new palette, setPaletteView must
   * supply it.
   */
  public void setPalette(NavigationBar p) {
    this.palette = p;
    this.paletteView = p.getPalette();
  }

  public void setPaletteView(PalettePanel view) {
    this.paletteView = view;
  }

  public DocumentPanel getPage() {
    return this.page;
  }

  public void componentResized(ComponentEvent e) {
    // Only a block element tagged "principal" is told of the resize, with the caret shown.
    if (page.currentDocument.isBlockElement() && page.currentDocument.tagName.equals("principal")) {
      CommandHandler cmd = new CommandHandler(page.currentDocument, "resize", "", "", 0, 0);
      cmd.caretVisible = true;
      if (cmd.processCommand()) {
        page.handleAction(cmd);
      }
    }
  }

  public void componentHidden(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  public FocusTracker getTracker() {
    return mainWindow;
  }
}
