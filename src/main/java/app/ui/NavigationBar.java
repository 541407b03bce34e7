/*
 * Builds the bar above a document page: a toolbar of tabs at the top, an address label, a hidden
 * search/replace panel and a palette, all placed by absolute bounds because the layout is null.
 * The three flags tabsVisible, addressEditable and showButtons choose what is shown and, through
 * PaletteSizes, the bar's size and where the palette starts. updateButtonState recomputes the
 * flags from the block being edited, and applyPageState or applyPageStateVisible then applies
 * them. createPalette must run before the methods that use the palette; most of them skip their
 * work while it is null, but applyZoom does not.
 */
package app.ui;

import app.calc.AppConfig;
import app.calc.Translator;
import app.command.CommandHandler;
import app.command.EditorView;
import app.editor2.EditorBlock;
import app.gui.panel.SearchReplacePanel;
import app.gui.panel.TabBar;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.text.Log;
import app.text.StringUtils;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.PalettePanel;
import app.ui.palette.ScreenProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * toolBar et palette
 */

public class NavigationBar extends JPanel implements ScreenProvider, Toggleable, Switchable, ComponentListener {
  private FocusTracker window;
  private EditorView appService;
  private DocumentPanel pageView;
  private PalettePanel palette;
  private SearchReplacePanel tabMenu = null;
  private LocalizedLabel addressField = null;
  public TabBar toolBar = null;
  public boolean tabsVisible = true, showButtons = true, addressEditable = true;
  public int stateIndex = 0;
  public boolean busy = false, dirty = false;

  public NavigationBar(FocusTracker window, DocumentPanel pagePanel) {
    this.window = window;
    this.pageView = pagePanel;
    this.appService = this.window.getContext();
    initialise();
    setOpaque(false);
  }

  private void initialise() {
    Dimension dim;
    Object svg = null;
    // Tabs and the editable address stay on only when the root's "onglets" attribute is the very
    // labelTrue node, since the test compares references.
    if (MathNode.getAttributeNode(appService.getRoot(), "onglets") != LabelKeys.labelTrue) {
      tabsVisible = false;
      addressEditable = false;
    }
    setLayout(null);
    dim = PaletteSizes.getContainerDimension(tabsVisible, addressEditable, showButtons);
    setSize(dim);
    setPreferredSize(dim);
    setMinimumSize(dim);
    // The width follows the page while the height is the one just taken from the container
    // dimension.
    setBounds(0, 0, pageView.getWidth(), this.getHeight());
    add(getAddressBar());
    add(getTabMenu());
    add(getToolBar());
    addComponentListener(this);
  }

  public PalettePanel createPalette() {
    if (palette != null) this.remove(palette);
    palette = null;
    palette = new PalettePanel(window, appService.getRoot(), this);
    palette.setPreferredSize(new Dimension(getWidth(), PaletteSizes.getPaletteWidth()));
    // The palette starts below the toolbar and address rows, at an offset computed from the same
    // flags as the bar's size, so the flags must be current before this call.
    palette.setBounds(0, PaletteSizes.getContentOffset(tabsVisible, addressEditable, showButtons), getWidth(), PaletteSizes.getPaletteWidth());
    palette.setBackground(Color.red);
    return palette;
  }

  private JLabel getAddressBar() {
    if (addressField == null) {
      addressField = new LocalizedLabel("");
      addressField.setHorizontalAlignment(SwingConstants.LEFT);
      // With tabs shown, the label sits at y 36, just below the 34-pixel toolbar at y 0; without
      // tabs it moves up to y 1.
      if (tabsVisible)
        addressField.setBounds(0, 1 + 35, PaletteSizes.getPaletteHeight() + 40, 20);
      else
        addressField.setBounds(0, 1, PaletteSizes.getPaletteHeight() + 40, 20);
      addressField.setBackground(Color.white);
      addressField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
      addressField.setOpaque(true);
    }
    return addressField;
  }

  public SearchReplacePanel getTabMenu() {
    if (tabMenu == null) {
      tabMenu = new SearchReplacePanel(this, window, pageView, palette);
      tabMenu.setVisible(false);
    }
    return tabMenu;
  }

  public void setSwitched(boolean switched) {
    validate();
  }

  public void setActive(boolean isActive) {
    // Propage l'activation aux composants enfants qui la gerent
    Component c;
    for (int i = 0; i < this.getComponentCount(); i++) {
      c = this.getComponent(i);
      if (c instanceof Toggleable) {
        ((Toggleable) c).setActive(isActive);
      }
    }
  }

  public PalettePanel getPalette() {
    return this.palette;
  }

  public void submitAddress() {
    if (AppConfig.isUpgradeNeeded)
      return;
    if (!addressEditable) return;
    String addr;
    addr = addressField.getText().trim();
    if (!addr.equals("") && addr.endsWith("*"))
      addr = addr.substring(0, addr.length() - 1).trim();
    if (!StringUtils.isHttpUrl(addr))
      addr = "https://";
    // The dialog reports its result through AppConfig.lastAnswer, so a sentinel is written first;
    // if it is still there afterwards, the dialog was cancelled.
    AppConfig.lastAnswer = "annuler_escape";
    appService.showDialog(Translator.translate("titre_saisie_adresse"), Translator.translate("soustitre_saisie_adresse"), addr, "barre_adresse");
    if (!AppConfig.lastAnswer.equals("annuler_escape")) {
      // This must come before the command is built, because setAddressText stores the new address
      // in AppConfig.serverAddress and the command reads it from there.
      setAddressText(AppConfig.lastAnswer.trim());
      CommandHandler cmd = new CommandHandler(pageView.currentDocument, "chargerweb", AppConfig.serverAddress, "", 0, 0, true);
      if (cmd.processCommand())
        pageView.handleAction(cmd);
    }
  }

  /**
   * The label gets a box and a white background only while the current document is an
   * "explorateur" one; otherwise it blends into the bar.
   */
  private void updateAddressStyle() {
    if (!addressEditable) return;
    if (pageView.currentDocument.elementName.equals("explorateur")) {
      addressField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
      addressField.setOpaque(true);
    } else {
      addressField.setBorder(null);
      addressField.setOpaque(false);
    }
  }

  /**
   * Hides the palette and resizes the bar for the block's flags. It is skipped entirely for a chat
   * app in kiosk mode.
   */
  public void applyPageState(EditorBlock block) {
    if (AppConfig.isKioskMode && AppConfig.isChatApp(block.rootElement))
      return;
    if (palette != null) {
      palette.setVisible(false);
      Log.log("palette", "setVisible=false");
      updateButtonState(block);
      Dimension dim = PaletteSizes.getContainerDimension(tabsVisible, addressEditable, showButtons);
      // A shown search panel stays in the bar, below the palette (EditorFrame.setEnabledState).
      if (tabMenu.isVisible()) dim.height = tabMenu.getY() + tabMenu.getHeight();
      this.setSize(dim);
      this.setPreferredSize(dim);
      this.setVisible(true);
      updateAddressStyle();
      addressField.setVisible(addressEditable);
    }
  }

  /**
   * The palette takes the given flag only when buttons are allowed, otherwise it is hidden. In
   * kiosk mode a chat app always ends with the palette shown. The bar gets 230 extra pixels of
   * width beyond the computed dimension.
   */
  public void applyPageStateVisible(EditorBlock block, boolean flag) {
    if (palette != null) {
      updateButtonState(block);
      if (showButtons) palette.setVisible(flag);
      else palette.setVisible(showButtons);
      Dimension dim = PaletteSizes.getContainerDimension(tabsVisible, addressEditable, showButtons);
      // A shown search panel stays in the bar, below the palette (EditorFrame.setEnabledState).
      if (tabMenu.isVisible()) dim.height = tabMenu.getY() + tabMenu.getHeight();
      this.setSize(dim);
      this.setPreferredSize(dim);
      this.setBounds(0, 0, (int) dim.getWidth() + 180 + 50, this.getHeight());
      this.setVisible(true);
      updateAddressStyle();
      addressField.setVisible(addressEditable);
      if (AppConfig.isKioskMode && AppConfig.isChatApp(block.rootElement))
        palette.setVisible(true);
    }
  }

  /**
   * The label shows the address after a leading space; getAddressText trims it off again.
   */
  public void setAddressText(String txt) {
    AppConfig.serverAddress = txt;
    if (addressEditable) addressField.setText(" "+ txt);
  }

  public String getAddressText() {
    // When the address is not editable, the stored server address is returned instead of the label
    // text.
    if (this.addressEditable) return this.addressField.getText().trim();
    else return AppConfig.serverAddress;
  }

  public TabBar getToolBar() {
    if (toolBar == null) {
      toolBar = new TabBar(appService, pageView);
      // The width is the bar's own width at creation, which during construction is the container
      // dimension just set.
      toolBar.setBounds(0, 0, this.getWidth(), 34);
      toolBar.setVisible(true);
      toolBar.setOpaque(false);
    }
    return toolBar;
  }

  /**
   * Fait la mise a jour des onglets
   */
  public void updateTabs(EditorBlock block) {
    // Tabs are shown only for a plain "document" that is neither a table nor a list, and only
    // while tabsVisible is set. Both bar and toolbar then take the first value of the view's
    // bounds as their width.
    if (pageView == null || pageView.currentDocument == null) { System.out.println("¤¤¤ majOnglets NULL"); return; }
    if (!pageView.currentDocument.elementName.equals("document")
        || pageView.currentDocument.isTableElement()
        || pageView.currentDocument.isListElement()
        || !tabsVisible) {
      toolBar.setVisible(false);
    } else {
      int l = appService.getBounds()[0];
      toolBar.setSize(l, toolBar.getHeight());
      setSize(l, this.getHeight());
      toolBar.refreshTabs(block);
      toolBar.setVisible(true);
    }
    toolBar.updateUI();
  }

  public void resizeToolBar() {
    int l = appService.getBounds()[0];
    toolBar.setSize(l, toolBar.getHeight());
    setSize(l, getHeight());
  }

  public void applyZoom() {
    // Needs createPalette to have run, since the palette is used without a null check.
    palette.selectTab(this.stateIndex);
  }

  public void componentResized(ComponentEvent e) {
    // Events from other sources are ignored; the geometry matches createPalette, so the palette
    // follows the bar's new width.
    if (e.getSource() == this && palette != null) {
      Log.log("palette", "componentResized largeur:" + getWidth());
      palette.setPreferredSize(new Dimension(getWidth(), PaletteSizes.getPaletteWidth()));
      palette.setBounds(0, PaletteSizes.getContentOffset(tabsVisible, addressEditable, showButtons), getWidth(), PaletteSizes.getPaletteWidth());
      palette.relayout();
    }
  }

  public void componentHidden(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  /**
   * Gives the panel that currently has focus in the window, which need not be the page this bar
   * was built with.
   */
  public DocumentPanel getScreen() {
    return window.getFocusedPanel();
  }

  /**
   * Any block whose name is not "document" turns off all three flags. Otherwise the flags start
   * true and the first matching kind applies: block, table, image, list, then root-editable. An
   * unmatched kind is logged and keeps the defaults. The lock rules run last and replace
   * showButtons in every case. For example, an unlocked, editable image first gets showButtons
   * false and ends with it true.
   */
  public void updateButtonState(EditorBlock block) {
    String name = block.elementName;
    if (!name.equals("document") || name.indexOf("meta") > -1) {
      tabsVisible = false;
      addressEditable = false;
      showButtons = false;
      return;
    }
    tabsVisible = true;
    addressEditable = true;
    showButtons = true;
    if (block.isBlockElement()) {
      tabsVisible = true;
      addressEditable = false;
      showButtons = true;
    } else if (block.isTableElement()) {
      tabsVisible = false;
      addressEditable = false;
      showButtons = true;
    } else if (block.isImageElement()) {
      tabsVisible = false;
      addressEditable = false;
      showButtons = false;
    } else if (block.isListElement()) {
      tabsVisible = false;
      addressEditable = false;
      showButtons = true;
    } else if (block.isRootEditable()) {
      //Laisser valeurs par défaut
    } else {
      Log.logError("erreur etat evalAfficheBouton()");
    }
    // A locked block without an override never shows buttons, and in kiosk mode it also loses the
    // tabs and the editable address.
    if (block.rules.locked && !block.rules.lockOverride) {  //disabled
      showButtons = false;
      if (AppConfig.isKioskMode) {
        tabsVisible = false;
        addressEditable = false;
      }
    } else {   //enabled
      if (!block.rules.isEditable()) { //not editable
        showButtons = false;
      } else {
        showButtons = true;
      }
    }
  }

  /**
   * Marks the bar busy while a copy or paste runs; restorePalette clears the mark.
   */
  public void loadPalette() {
    busy = true;
  }

  public void restorePalette() {
    busy = false;
  }
}
