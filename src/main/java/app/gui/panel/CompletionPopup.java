/*
 * Builds a popup of choice buttons for the focused document and places it next to the expression
 * being edited, with one KeypadButton per entry of a cons-style candidate list. updatePopup does
 * its full work only while AppConfig.isCommandMode is set. It rebuilds the buttons, arranges them
 * in one to three balanced rows through layoutItems, partitionWidths and measureRun, and moves the
 * panel inside the layered pane. It then clears that flag. handleKey and selectChoice change the
 * selected index, and updateSelection paints the change by clearing previousItem before lighting
 * the new item. Visibility follows the static AppConfig.isChoiceAction flag, which other code can
 * also change.
 */
package app.gui.panel;

import app.calc.AppConfig;
import app.command.MouseDispatch;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.StyleCodes;
import app.layout.TextBox;
import app.text.Log;
import app.text.StringUtils;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.PaletteSizes;
import app.ui.palette.KeypadButton;
import app.ui.palette.ScreenProvider;
import app.editor2.EditorBlock;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLayeredPane;
import javax.swing.JToolBar;

public class CompletionPopup extends BasePanel implements ScreenProvider {
  private JToolBar toolBar;
  private FocusTracker host;
  private EditorBlock selectedDoc;
  private DocumentPanel tabView;
  /**
   * Buttons in candidate order; the position of a button here equals the index string it was given
   * in addItem and the value written to AppConfig.lastCommand.
   */
  private ArrayList items;
  /**
   * Index of the highlighted button; previousItem keeps the one last lit so that updateSelection
   * can clear it.
   */
  private int selectedItem;
  private int previousItem;
  //position horizontale de référence pour les déplacements au clavier
  //avec les touches de direction haut et bas (-1 : à recalculer)
  private int anchorX = -1;
  /**
   * Percentage scale for the buttons, derived from the document line height in updatePopup.
   */
  private int popupScale = 100;
  private JLayeredPane layer;

  public CompletionPopup(FocusTracker host, JLayeredPane layer) {
    this.host = host;
    this.layer = layer;
    setLayout(null);
    setSize(new Dimension(400, 300));
    add(getToolBar());
    toolBar.setLocation(1, 1);
    // Only a starting value: updatePopup reads the focused panel and its document again on each
    // call, because focus may have moved.
    tabView = this.host.getFocusedPanel();
    selectedDoc = tabView.currentDocument;
    items = new ArrayList();
    selectedItem = 0;
    previousItem = 0;
  }

  public void updatePopup() {
    tabView = host.getFocusedPanel();
    selectedDoc = tabView.currentDocument;
    if (AppConfig.isCommandMode) {
      MathNode candidates;
      // The pending element list is used only when a choice action is active and hasNoCaps is off;
      // otherwise the insertion point list is used.
      if (AppConfig.hasChoiceAction && !AppConfig.hasNoCaps) {
        candidates = selectedDoc.tmpElement;
      } else {
        candidates = selectedDoc.insertionPoint;
      }
      // A line height of 65 gives 100; 26 would give 40, which is raised to the floor of 50.
      popupScale = Math.max(50, 100 * selectedDoc.lineHeight / 65);
      items.clear();
      toolBar.removeAll();
      //si on a une action à choix et une seule possibilité, pas besoin de faire apparaître les boutons
      if (AppConfig.hasChoiceAction && Cell.length(candidates) < 2) {
        AppConfig.isChoiceAction = false;
      } else {
        int index = 0;
        // Walks the list with car/cdr, and index numbers the buttons from 0.
        while (candidates != null) {
          MathNode candidate = Cell.car(candidates);
          MathNode node = Cell.nth(candidate, 3);
          // A candidate with no node at position 3 still gets a button, holding an empty
          // placeholder.
          if (node == null) {
            node = FormulaParser.placeholder("");
          }
          int style;
          // Style letter: 'O' for root-labelled nodes, ' ' for FormulaParser nodes (resolved later
          // in addItem), and 'M' for operators, which are replaced by their differentiated form.
          // Any other node is swapped for an empty placeholder, and a power operator overrides all
          // of these with 'T'.
          if (node.getLeft() == LabelKeys.labelRoot) {
            style = 'O';
          } else if (node instanceof FormulaParser) {
            style = ' ';
          } else if (MathNode.getAttributeNode(node, LabelKeys.labelSortOf) ==
            LabelKeys.labelOperator) {
            node = FormulaParser.differentiate(node);
            style = 'M';
          } else {
            node = FormulaParser.placeholder("");
            style = ' ';
          }
          if (FormulaParser.isPowerOperator(node)) {
            style = 'T';
          }
          // The index string fills the style parameter of addItem and the letter fills its key
          // parameter.
          addItem(node, index + "", (char) style);
          candidates = Cell.cdr(candidates);
          index++;
        }
        layoutItems(selectedDoc.lineHeight);
        toolBar.setVisible(true);
        toolBar.setLocation(1, 1);
        // A rebuilt list always starts with its first item selected and lastCommand set to match.
        selectedItem = 0;
        previousItem = 0;
        anchorX = -1;
        AppConfig.lastCommand = "0";
      }
    }
    // Placement runs only while the popup is meant to be shown.
    if (AppConfig.isCommandMode && AppConfig.isChoiceAction) {
      updateSelection(AppConfig.hasChoiceAction);
      int parentX = (int) layer.getLocationOnScreen().getX();
      int parentWidth = (int) layer.getLocationOnScreen().getX() + layer.getWidth();
      int parentMaxWidth = layer.getWidth();
      int parentY = (int) layer.getLocationOnScreen().getY();
      int parentHeight = (int) layer.getLocationOnScreen().getY() + layer.getHeight();
      int parentMaxHeight = layer.getHeight();
      int deltaX = tabView.getX();
      int deltaY = tabView.getY();
      // The popup sits 20 px right of and 10 px below the expression point. It is moved into the
      // layer's coordinates by adding the tab view's screen origin and subtracting the layer's.
      int xExpr = selectedDoc.measureStart();
      int yExpr = selectedDoc.measureEnd();
      int selectWidth = getWidth();
      int selectHeight = getHeight();
      int x = xExpr + deltaX + 20;
      int y = yExpr + deltaY + 10;
      //position de l'expression ramenée dans le repère du calque
      x += (int) tabView.getLocationOnScreen().getX();
      y += (int) tabView.getLocationOnScreen().getY();
      x -= parentX;
      y -= parentY;
      // Right overflow: a popup narrower than the layer first steps back 20 px. If more room lies
      // left of x than right and the popup fits there, it goes wholly left of x with a gap of
      // ceil(10 * lineHeight / 65), which is 10 px at line height 65. Otherwise it snaps to the
      // left edge.
      if (x + selectWidth > parentMaxWidth) {
        //le choix d'action est trop long pour s'adapter à la largeur de l'écran
        if (selectWidth > parentMaxWidth) {
          x = 0;
        } else {
          x -= 20;
        }
        if (x > parentMaxWidth - x && x > selectWidth) {
          //assez de place à gauche : on place le popup à gauche de la position
          x = x - selectWidth - (int) Math.ceil(10 * selectedDoc.lineHeight / 65.0);
        } else {
          //sinon on le place au bord gauche
          x = 0;
        }
      }
      // Same rule vertically, but without the step back and with a 14 px gap at line height 65. A
      // popup taller than the layer ends at y = 0, since the left-side test then fails with y at
      // 0.
      if (y + selectHeight > parentMaxHeight) {
        if (selectHeight > parentMaxHeight) {
          //la hauteur de la fenêtre de choix est plus grande que l'écran, donc on positionne
          //à zéro
          y = 0;
        }
        if (y > parentMaxHeight - y && y > selectHeight) {
          //idem cas de la boite à boutons trop large, mais à la verticale
          y = y - selectHeight - (int) Math.ceil(14 * selectedDoc.lineHeight / 65.0);
        } else {
          y = 0;
        }
      }
      if (AppConfig.isChoiceAction) {
        setLocation(x, y);
        if (AppConfig.hasChoiceAction) {
          // Points the document view at a spot 10 px inside the popup's corner.
          MouseDispatch.refreshView(selectedDoc, x + 10, y + 10, true);
        }
      }
    }
    // Visibility follows isChoiceAction, so a single-candidate list or a justDoIt selection hides
    // the popup here.
    if (isVisible() != AppConfig.isChoiceAction) {
      setVisible(AppConfig.isChoiceAction);
    }
    if (AppConfig.isChoiceAction && AppConfig.hasChoiceAction) {
      updateSelection(AppConfig.hasChoiceAction);
    }
    // Later calls skip rebuilding and placement until command mode is set again.
    AppConfig.isCommandMode = false;
  }

  //balanced partition finder
  private void partitionWidths(int[] fit, int total, int nb, int nbPieces, int[] decal) {
    // fit holds cumulative widths, and every piece targets total / nbPieces. Each cut goes at the
    // first index that reaches the target or the one before it, whichever is closer (a tie keeps
    // the earlier). Later entries then lose that width, so fit becomes relative to each line
    // start. decal gets the narrowest, then the widest line width. Example: four widths of 30 and
    // two pieces give a target of 60 and a cut after index 1; fit becomes 30,60,30,60 and decal
    // {60,60}.
    int cutWidth = total / nbPieces;
    int maxDecal = total * 2;
    int minDecal = 0;
    int start = 0;
    for (int i = 0; i < nbPieces - 1; i++) {
      int k = start;
      while (k < nb && fit[k] < cutWidth) {
        k++;
      }
      // Keeps k in range when no entry reaches the target.
      if (k >= nb) {
        k--;
      }
      int upper = fit[k];
      int l = k - 1;
      if (l < start) {
        l = start;
      }
      int lower = fit[l];
      int cut;
      if (Math.abs(cutWidth - upper) < Math.abs(cutWidth - lower)) {
        cut = k;
      } else {
        cut = l;
      }
      int fk = fit[cut];
      maxDecal = Math.min(maxDecal, fk);
      minDecal = Math.max(minDecal, fk);
      start = cut + 1;
      for (int j = start; j < nb; j++) {
        fit[j] -= fk;
      }
    }
    // The last line runs to the end of fit.
    maxDecal = Math.min(maxDecal, fit[nb - 1]);
    minDecal = Math.max(minDecal, fit[nb - 1]);
    decal[0] = maxDecal;
    decal[1] = minDecal;
  }

  /**
   * Counts the items of the line that begins at start. Because fit is relative per line, an item's
   * left edge fit[i] - width drops back to 0 on a new line, and that shows as an edge no greater
   * than the one before. result gets the item count and the line width, which is the relative fit
   * of its last item.
   */
  private void measureRun(ArrayList items, int[] fit, int start, int[] result) {
    int i = start;
    int nb = items.size();
    int lastPos = -1;
    for (; i < nb; i++) {
      KeypadButton item = (KeypadButton) items.get(i);
      int pos = fit[i] - item.getWidth();
      if (pos <= lastPos) { //reset while fitting along width
        result[0] = i - start;
        result[1] = fit[i - 1];
        break;
      }
      lastPos = pos;
    }
    result[0] = i - start;
    result[1] = fit[i - 1];
  }

  private void layoutItems(int popupTextScale) {
    // Sizes every button, picks one, two or three rows, then widens each row to the widest one and
    // places the buttons.
    int nb = items.size();
    int popupToolHeight = PaletteSizes.getToolHeight(popupScale);
    int maxWidth = (popupToolHeight - 4);
    int minWidth = PaletteSizes.getScaledToolHeight(popupScale);
    int usedWidth = 0;
    int[] fit1 = new int[nb];
    int[] fit2 = new int[nb];
    int[] fit3 = new int[nb];
    //temporary measurement containers
    int[] mi = new int[2];
    int[] m2 = new int[2];
    int[] m3 = new int[2];
    int minSize = 0;
    //adjust each item size to maxWidth
    for (int i = 0; i < nb; i++) {
      KeypadButton item = (KeypadButton) items.get(i);
      MathNode nested = item.getArg1();
      int is = nested.getStyle(popupTextScale);
      is += nested.getOffset(popupTextScale);
      int textScale;
      // Content wider than maxWidth scales the text by the ratio in percent; for example, maxWidth
      // 36 and size 72 give 50.
      if (is <= maxWidth) {
        textScale = popupTextScale;
      } else {
        //scale down
        textScale = StyleCodes.scaleBy(popupTextScale, 100 * maxWidth / is);
      }
      int iw = nested.getValueAt(textScale);
      // Adds 4 px of padding, and the result is never below minWidth.
      iw = Math.max(iw + 4, minWidth);
      int boxWidth;
      // Wide items (hasNoCaps outside disabled mode, or a labelTable00 node with one child) may
      // reach 16 times minWidth, and the widest is recorded in minSize. A non-zero minSize also
      // allows rows with as few as two items.
      if ( ( (AppConfig.hasNoCaps && !AppConfig.isDisabled()) ||
            nested.getLeft() == LabelKeys.labelTable00 &&
            FormulaParser.getChildCount(nested) == 1)) {
        boxWidth = Math.min(iw, 16 * minWidth);
        minSize = Math.max(minSize, boxWidth);
      } else {
        //limit each box size to four boxwidth
        boxWidth = Math.min(iw, 4 * minWidth);
      }
      usedWidth += boxWidth;
      // All three arrays start as the same single-row cumulative widths. partitionWidths then
      // rewrites fit2 and fit3 for two and three rows, and fit1 is replaced only if one of those
      // wins.
      fit1[i] = usedWidth;
      fit2[i] = usedWidth;
      fit3[i] = usedWidth;
      item.setFixedSize(boxWidth, popupToolHeight);
    }
    //nb lines in best layout
    int lineNb = 1;
    //best-fit width
    int minWidth1 = usedWidth;
    int lineWidth1 = 0;
    int colNb = 0;
    int lineWidth2 = 0;
    //try selection of best balanced lines
    if (nb >= 4 || (nb >= 2 && minSize > 0)) {
      // Reached only for four or more items, or two or more when a wide item exists. The row limit
      // is 9/8 of the widest wide item for lists of up to three; otherwise it is a share of the
      // palette height that grows with popupScale.
      int maxLineWidth;
      if (minSize > 0 && nb <= 3) {
        maxLineWidth = minSize * 9 / 8;
      } else {
        int width = PaletteSizes.getPaletteHeight();
        if (popupScale <= 120) {
          maxLineWidth = width / 3;
        } else {
          if (popupScale <= 200) {
            maxLineWidth = width / 2;
          } else {
            maxLineWidth = 2 * width / 3;
          }
        }
      }
      //select 2 lines if too wide
      partitionWidths(fit2, usedWidth, nb, 2, mi);
      // Two-row imbalance: widest row minus narrowest.
      lineWidth1 = mi[1] - mi[0];
      // minWidth1 holds the total width until a split is chosen, then the width of the widest row.
      if (minWidth1 > maxLineWidth) {
        lineNb = 2;
        colNb = lineWidth1;
        minWidth1 = mi[1];
      }
      //select 3 lines if still too wide or if rows are better balanced
      partitionWidths(fit3, usedWidth, nb, 3, m2);
      lineWidth2 = m2[1] - m2[0];
      // Three rows win if two are still too wide, or if two were chosen with an imbalance above
      // minWidth and three rows cut it below two thirds of that. colNb stays 0 when one row was
      // kept, so the second clause then never holds.
      if (minWidth1 > maxLineWidth ||
        colNb > minWidth && lineWidth2 < 2 * colNb / 3) {
        lineNb = 3;
        lineWidth1 = lineWidth2;
        minWidth1 = m2[1];
      }
      if (lineNb == 2) {
        fit1 = fit2;
      } else if (lineNb == 3) {
        fit1 = fit3;
      }
    }
    int minTotalWidth = minWidth1 + 2;
    int minTotalHeight = lineNb * popupToolHeight + 1;
    //now place each item, inside a line
    int lineY = 0;
    measureRun(items, fit1, 0, m3);
    int lineStart = m3[0];
    // Each row is padded out to minWidth1: remaining is the gap and extra is each item's share of
    // it.
    int remaining = minWidth1 - m3[1];
    int extra = remaining / lineStart;
    int lastPos = -1;
    usedWidth = 0;
    toolBar.setSize(minTotalWidth, minTotalHeight);
    for (int i = 0; i < nb; i++) {
      KeypadButton item = (KeypadButton) items.get(i);
      int pos = fit1[i] - item.getWidth();
      if (pos <= lastPos) {
        //on a changé de ligne
        lineY += popupToolHeight;
        //recalcul de la largeur restant à gagner
        measureRun(items, fit1, i, m3);
        lineStart = m3[0];
        remaining = minWidth1 - m3[1];
        extra = remaining / lineStart;
        usedWidth = 0;
      }
      lastPos = pos;
      // Every item but the last gets the share, and the last takes what is left: a gap of 7 over 3
      // items gives 2, 2 and 3.
      if (lineStart > 0 && remaining > 0) {
        if (lineStart == 1) {
          extra = remaining;
        } else {
          remaining -= extra;
        }
        lineStart--;
        item.setFixedSize(item.getWidth() + extra, popupToolHeight);
      }
      // usedWidth now serves as the x position within the current row.
      item.setLocation(usedWidth, lineY);
      usedWidth += item.getWidth();
      item.resizeIfNeeded();
      item.paintSymbol(popupTextScale);
      toolBar.add(item);
    }
    setSize(minTotalWidth, minTotalHeight);
  }

  private JToolBar getToolBar() {
    // Created once; it has no layout manager because layoutItems positions each button itself.
    if (toolBar == null) {
      toolBar = new JToolBar();
      toolBar.setFloatable(false);
      toolBar.setLayout(null);
    }
    return toolBar;
  }

  private void addItem(MathNode node, String style, char key) {
    // The key letter is overridden: hasNoCaps forces 'X' in disabled mode and 'T' otherwise, and a
    // node with an equivalent attribute gets 'E'. A blank key is resolved from the node's class.
    // The style string is the item index, which is parsed back into the button's indice.
    if (AppConfig.hasNoCaps) {
      if (AppConfig.isDisabled()) {
        key = 'X';
      } else {
        key = 'T';
      }
    } else if (MathNode.getAttributeNode(node, LabelKeys.labelEquivalent) !=
      null) {
      key = 'E';
    } else if (key == ' ') {
      if (node instanceof MathUtils) {
        key = 'M';
      } else if (node instanceof TextBox) {
        key = 'T';
      } else {
        key = 'I';
      }
    }
    KeypadButton itemButton = new KeypadButton(node, "", style, key, popupScale);
    items.add(itemButton);
    itemButton.setIndice(StringUtils.parseIntOrDefault(style, 0, -1));
  }

  /**
   * Needs a non-empty list. The old highlight is cleared before the new one is drawn, so at most
   * one button stays lit, and none when x is false.
   */
  private void updateSelection(boolean x) {
    ((KeypadButton)items.get(previousItem)).unhighlight();
    if (x) {
      ((KeypadButton)items.get(selectedItem)).highlight();
    }
    previousItem = selectedItem;
  }

  private void moveSelection(int delta) {
    // Pour parcours à l'initiative de l'utilisateur du menu des possibles et
    // y choisir une action
    anchorX = -1;
    // -1000 and 1000 jump to the first and last item. Other deltas step and wrap to the far end;
    // for example, -1 from item 0 with five items gives 4. anchorX was reset above so that the
    // next vertical move measures from the new item.
    int size = items.size();
    if (delta == -1000) {
      selectedItem = 0;
    } else if (delta == 1000) {
      selectedItem = size - 1;
    } else {
      int newpos = selectedItem + delta;
      if (newpos < 0) {
        // loop on left border
        newpos = size - 1;
      } else if (newpos >= size) {
        // loop on right border
        newpos = 0;
      }
      selectedItem = newpos;
    }
    ((KeypadButton) items.get(selectedItem)).triggerAction("arrow");
  }

  private void moveVertically(final int delta) {
    int size = items.size();
    //kbutton selected
    KeypadButton selected = (KeypadButton) items.get(selectedItem);
    //pt of selected
    int sy = selected.getY();
    // Items whose top lies within half the current height of sy count as the same row and are
    // skipped. So are items above for delta 1 and items below for delta -1.
    int delta_y = selected.getHeight() / 2;
    // The anchor is kept across consecutive up/down moves, so the column does not drift with the
    // varying button widths.
    if (anchorX == -1) {
      anchorX = selected.getX() + selected.getWidth() / 2;
    }
    int min_dx = 10000;
    int min_dy = 10000;
    int best = -1;
    for (int i = 0; i < size; i++) {
      // for each item
      if (i == selectedItem) {
        // we don't evaluate ourselves
        continue;
      }
      //item's pt
      KeypadButton kbtn = (KeypadButton) items.get(i);
      int y = kbtn.getY();
      //distance between pts
      int dx_1 = Math.abs(anchorX - (kbtn.getX() + kbtn.getWidth() / 2));
      int dy_1 = Math.abs(sy - y);
      if (dy_1 <= delta_y || delta == 1 && y <= sy || delta == -1 &&
          y >= sy) {
        // wrong row
        continue;
      }
      // The nearest row wins; within half a height of that row, the button whose centre is closest
      // to the anchor wins.
      if (best == -1 || dy_1 < min_dy) {
        // better from sy
        best = i;
        min_dx = dx_1;
        min_dy = dy_1;
      } else if (Math.abs(dy_1 - min_dy) < delta_y && dx_1 < min_dx) {
        // better in same row back
        best = i;
        min_dx = dx_1;
        min_dy = dy_1;
      }
    }
    // With no row in that direction the selection stays put; there is no wrap-around.
    if (best == -1) {
      return;
    }
    selectedItem = best;
    ((KeypadButton) items.get(selectedItem)).triggerAction("arrow");
  }

  public void handleKey(String key) {
    // Ignored unless a choice action is active; unknown key names do nothing.
    if (!AppConfig.hasChoiceAction) {
      return;
    }
    if (key.equals("droite")) {
      moveSelection(1);
    } else if (key.equals("gauche")) {
      moveSelection( -1);
    } else if (key.equals("home")) {
      moveSelection( -1000);
    } else if (key.equals("end")) {
      moveSelection(1000);
    } else if (key.equals("haut")) {
      moveVertically( -1);
    } else if (key.equals("bas")) {
      moveVertically(1);
    }
  }

  public void selectChoice(int item, boolean justDoIt) {
    if (!AppConfig.hasChoiceAction) {
      return;
    }
    // With justDoIt the choice flag is cleared, so the next updatePopup hides the panel. The index
    // is still recorded in lastCommand and highlighted.
    anchorX = -1;
    if (justDoIt) {
      AppConfig.isChoiceAction = false;
      Log.log("",
              "choixBoutonSelectionne, popupVisible:=" + AppConfig.isChoiceAction);
    }
    selectedItem = item;
    AppConfig.lastCommand = "" + item;
    updateSelection(true);
  }

  @Override
  public DocumentPanel getScreen() {
    // Asks the host on each call instead of using the cached tabView.
    return host.getFocusedPanel();
  }
}
