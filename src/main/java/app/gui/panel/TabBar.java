/*
 * Lays out a strip of DocumentTab components, one for each named entry of the range list taken
 * from the EditorView, followed by one navigation button. refreshTabs rebuilds the strip from
 * scratch: it sizes the tabs to share the bar width and places them left to right at tabOffset,
 * which addTab reads. Other methods pass tab index, editability and history actions on to the
 * EditorView.
 */
package app.gui.panel;

import app.calc.AppConfig;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.MathNode;
import app.text.Log;
import app.ui.DocumentPanel;
import app.ui.PaletteSizes;

import javax.swing.JPanel;

public class TabBar extends JPanel {
  public EditorView tabController = null;
  private DocumentPanel frame = null;
  /**
   * x position of the next tab; reset and advanced only by refreshTabs.
   */
  private int tabOffset = 0;
  private int tabWidth = PaletteSizes.sideWidth;
  private IconButton toggleButton;
  public int currentIndex = 0;
  /**
   * Document level, read at construction and on each refresh; setLiveStatus acts only while it is
   * 0.
   */
  public int liveState = 0;
  //les boutons du menu
  private static IconButton newTabButton = null;
  /**
   * These buttons are static, so a single set is created on first use and shared by every TabBar.
   */
  private static IconButton menuButton = null;
  private static IconButton menuButtonAlt = null;

  public TabBar(EditorView tabController, DocumentPanel frame) {
    setLayout(null);
    setFocusable(false);
    this.tabController = tabController;
    this.frame = frame;
    liveState = this.frame.currentDocument.level;
  }

  public void addTab(EditorBlock block, String name, int id,
    int availableWidth) {
    DocumentTab tab = new DocumentTab(this, block, name, id,
      currentIndex, availableWidth);
    add(tab);
    tab.setLocation(tabOffset, 0);
    tab.setVisible(true);
    setVisible(true);
  }

  public void refreshTabs(EditorBlock block) {
    tabOffset = 0;
    MathNode tabInfo = tabController.createRange(true, true, true);
    int nbTabs = Cell.length(tabInfo);
    if (nbTabs > 0) {
      // 38 px are held back for the 36 px toggle button. For example, a width of 638 with four
      // tabs gives 150, which is then capped at sideWidth.
      tabWidth = Math.min(PaletteSizes.sideWidth,
        (int) Math.floor((getWidth() - 38) / nbTabs));
    } else {
      tabWidth = PaletteSizes.sideWidth;
    }
    currentIndex = tabController.getOffset();
    liveState = frame.currentDocument.level;
    removeAll();
    // With no entries the bar is left empty, without the toggle button.
    if (tabInfo == null) {
      return;
    }
    MathNode tabElement;
    for (; tabInfo != null; tabInfo = Cell.cdr(tabInfo)) {
      tabElement = Cell.car(tabInfo);
      String tabName = MathNode.toTrimmedString(Cell.car(tabElement));
      // Entries named "_" get no tab and take up no space.
      if ( !tabName.equals("_")) {
        try {
          addTab(block, tabName, Cell.secondInt(tabElement), tabWidth);
        } catch (Exception e) {
          Log.logError("Erreur ajout d'onglet" + e.getMessage());
        }
        // The offset advances even when adding the tab failed, which leaves its slot empty.
        tabOffset += tabWidth;
      }
    }
    add(updateNavButton());
    toggleButton.setBounds(tabOffset, 0, 36, 32);
  }

  private IconButton updateNavButton() {
    if (menuButtonAlt == null) {
      menuButtonAlt = new IconButton(this, DocumentTab.homeNewIcon, 3);
    }
    if (menuButton == null) {
      menuButton = new IconButton(this, DocumentTab.homeIcon, 3);
    }
    if (newTabButton == null) {
      newTabButton = new IconButton(this, DocumentTab.addIcon, 9);
    }

    // Block elements get the home icon, or its alternate while AppConfig.isAnimating is set; any
    // other document gets the new-tab button.
    if (frame.currentDocument.isBlockElement()) {
      if (AppConfig.isAnimating) {
        toggleButton = menuButtonAlt;
      } else {
        toggleButton = menuButton;
      }
    } else {
      toggleButton = newTabButton;
    }
    return toggleButton;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
    tabController.setMode(index);
  }

  public void onVisibilityChanged(boolean visible) {
  }

  public void setLiveStatus(boolean active) {
    // Editability changes only at level 0; at any other level the call just logs an error.
    if (liveState == 0) {
      tabController.setEditable(active);
    } else {
      Log.logError("erreur_live_status");
    }
  }

  public void undo() {
    tabController.resetView();
  }

  public void newTab() {
    CommandHandler action = new CommandHandler(
      tabController.getSelection(), "nouveau", "onglet", "", 0, 0);
    //on ne crée de demande de nouvelle page que si on a validé
    if (action.processCommand()) {
      frame.handleAction(action);
    }
  }

  public void redo() {
    tabController.updateScroll();
  }

  public void closeTab() {
    tabController.clearHistory();
  }

  public EditorView getTabController() {
    return tabController;
  }
}
