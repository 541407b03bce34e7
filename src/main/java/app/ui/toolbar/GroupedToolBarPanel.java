/*
 * Builds a palette tab from a macro node. Its groupes attribute names button groups, each resolved
 * in PaletteBuilder.spareList and given a Swing ButtonGroup and a default button name. Its
 * toolBar1 and toolBar2 attributes list the buttons of two 36-pixel rows, resolved by name in
 * PaletteBuilder.buttonList and placed left to right, each placement returning the next x. Toggle
 * buttons join their group's ButtonGroup, and the group's default starts selected and locked and
 * writes a property into the tableau node. The groups are registered before any row is built, in
 * both layoutPanel and refresh.
 */
package app.ui.toolbar;

import app.layout.Cell;
import app.layout.ColorPalette;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PaletteBuilder;
import app.layout.Symbol;
import app.calc.AppConfig;
import app.text.Log;
import app.ui.PaletteSizes;
import app.ui.palette.KeypadButton;
import app.ui.palette.PaletteButton;
import app.ui.palette.PalettePanel;
import app.ui.palette.PaletteTab;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * A tab panel with toggle groups of palette buttons.
 * Each group (e.g. pen color, pen thickness) shares a ButtonGroup
 * so that only one button can be selected at a time.
 */
public class GroupedToolBarPanel extends PaletteTab {
    // Map from group name to its ButtonGroup
    private HashMap groupMap = new HashMap();
    // Map from group name to the name of its default button
    private HashMap groupDefaults = new HashMap();
    /**
     * Running numbers given to buttons of the colour and thickness groups in placement order
     * across both rows; refresh resets them.
     */
    private int colorIndex = 0;
    private int thicknessIndex = 0;

    public GroupedToolBarPanel(MathNode pTableau, PalettePanel p, String nomTab, MathNode macro) {
        super(nomTab, pTableau);
        setPalette(p);
        layoutPanel(pTableau, macro);
        setBackground(ColorPalette.fillColor(MathNode.getAttributeNode(macro, (Object) LabelKeys.labelBackgroundColor)));
    }

    private void layoutPanel(MathNode pTableau, MathNode macro) {
        setLayout(null);
        Dimension d = new Dimension(parent.getWidth(), PaletteSizes.getPaletteWidth());
        setSize(d);
        setPreferredSize(d);
        setMinimumSize(d);
        // Walks the groupes list cell by cell. A group missing from spareList is logged and gets
        // no entry, so its toggle buttons are later shown without joining any group.
        for (MathNode control = MathNode.getAttributeNode(macro, "groupes"); control != null; control = Cell.cdr(control)) {
            MathNode nomGroupe = Cell.car(control);
            MathNode groupe = Cell.findWithKey(PaletteBuilder.spareList, LabelKeys.labelLastName, nomGroupe);
            String defaut = MathNode.getAttributeString(groupe, "defaut");
            if (groupe == null) {
                Log.logError("ajouterToolBar, le groupe " + nomGroupe + " est null");
            } else {
                ButtonGroup bg = new ButtonGroup();
                groupMap.put(nomGroupe.toString(), bg);
                groupDefaults.put(nomGroupe.toString(), defaut);
            }
        }

        // The first build passes a null shape, so exists and visible conditions are evaluated
        // against null.
        addToolBar(pTableau, null, macro, "toolBar1", 0);
        addToolBar(pTableau, null, macro, "toolBar2", 1);

        setVisible(true);
        getPalette().fitSize(getWidth(), getHeight());
    }

    private void addToolBar(MathNode pTableau, MathNode forme, MathNode macro, String field, int lineIndex) {
        MathNode buttons = MathNode.getAttributeNode(macro, field);
        JToolBar aToolBar = new JToolBar();
        aToolBar.setBackground(ColorPalette.fillColor(MathNode.getAttributeNode(macro, (Object) LabelKeys.labelBackgroundColor)));
        // Row lineIndex sits at y = 36 * lineIndex, so toolBar1 is at 0 and toolBar2 at 36.
        aToolBar.setBounds(new Rectangle(0, lineIndex * 36, PaletteSizes.maxWidth, 36));
        aToolBar.setLayout(null);
        aToolBar.setFloatable(false);
        aToolBar.setVisible(true);

        int w;
        if (AppConfig.allowsAccess(pTableau)) {
            w = 90;
        } else {
            w = 100;
        }
        // In the narrow layout, the palette named palette-grecque shrinks buttons further, to 72
        // or 70 pixels depending on AppConfig.isPremium.
        if (AppConfig.isNarrowLayout(pTableau) && MathNode.getAttributeString(macro, (Object) LabelKeys.labelLastName).equals("palette-grecque")) {
            if (AppConfig.isPremium) {
                w = 72;
            } else {
                w = 70;
            }
        }
        int currentX = 2;
        
        for (MathNode control = buttons; control != null; control = Cell.cdr(control)) {
            MathNode boutonNom = Cell.car(control);
            MathNode b = Cell.findWithKey(PaletteBuilder.buttonList, LabelKeys.labelLastName, boutonNom);
            // A name absent from buttonList is logged and skipped without advancing x.
            if (b == null) {
                Log.logError("ajouterToolBar, le bouton " + boutonNom + " est null");
            } else {
                currentX = addButton(pTableau, forme, aToolBar, currentX, b, w);
            }
        }
        add(aToolBar);
    }

    private int addButton(MathNode pTableau, MathNode forme, JToolBar aToolBar, int x, MathNode b, int w) {
        int currentX = x;
        if (b == null) {
            return 0;
        }
        MathNode value = null;
        // A false exists condition drops the button entirely, leaving x unchanged.
        MathNode condition = MathNode.getAttributeNode(b, (Object) LabelKeys.labelExists);
        if ((condition != null) && (!PaletteBuilder.evaluateCondition(forme, condition))) {
            return currentX;
        }

        condition = MathNode.getAttributeNode(b, (Object) LabelKeys.labelVisible);
        if ((condition != null) && (!PaletteBuilder.evaluateCondition(forme, condition))) {
            // A false visible condition swaps in the entry named nonbouton; the code below turns
            // it into blank space when its nom starts with nonbouton.
            b = Cell.findWithKey(PaletteBuilder.buttonList, LabelKeys.labelLastName, Symbol.ofEscaped("nonbouton"));
        } else {
            MathNode modif = MathNode.getAttributeNode(b, (Object) LabelKeys.labelModif);
            // A modif of the form (background colour, i) takes the i-th entry of the shape's
            // background colour list as the button's value. The value stays null if the index is
            // missing, the list is absent or the entry is not a Cell.
            if ((modif instanceof Cell) && (Cell.car(modif) == LabelKeys.labelBackgroundColor)) {
                value = MathNode.getAttributeNode(forme, (Object) LabelKeys.labelBackgroundColor);
                int i = Cell.intAtOr(modif, 1, -1);
                if ((value instanceof Cell) && (i != -1)) {
                    value = Cell.nth(value, i);
                    if (!(value instanceof Cell)) {
                        value = null;
                    }
                } else {
                    value = null;
                }
            }
        }

        // k is the y position inside the row and stays 0.
        int k = 0;
        MathNode toggle = MathNode.getAttributeNode(b, "toggle");
        if (toggle != null) {
            PaletteButton bt = new PaletteButton(b, value, w);
            String tn = toggle.toString();
            ButtonGroup bg = (ButtonGroup) groupMap.get(tn);
            String def = (String) groupDefaults.get(toggle.toString());
            // The group's default starts selected and locked, and its toggleprop string is stored
            // on the tableau under the symbol named by its info attribute.
            if (MathNode.getAttributeString(b, "nom").equals(def)) {
                bt.locked = true;
                bt.setSelected(true);
                String info = MathNode.getAttributeString(b, (Object) LabelKeys.labelInfo);
                String listeProp = MathNode.getAttributeString(b, "toggleprop");
                MathNode.setAttribute(pTableau, Symbol.ofEscaped(info), listeProp);
            } else {
                bt.locked = false;
                bt.setSelected(false);
            }
            if (bg != null) {
                bt.setVariant(tn);
                // Colour and thickness buttons get consecutive indexes; for example, the third
                // colour button placed gets 2.
                if (tn.equals("gpe_tracer_couleur")){
                    bt.setIndex(colorIndex);
                    colorIndex++;
                }
                else if (tn.equals("gpe_tracer_epaisseur")){
                    bt.setIndex(thicknessIndex);
                    thicknessIndex++;
                }
                bg.add(bt);
            }
            bt.refresh();
            addComponent(aToolBar, bt, currentX, k);
            currentX = currentX + bt.getWidth();
        } else {
            String name = MathNode.getAttributeString(b, "nom");
            // Spacer entries whose name starts with nonbouton only advance x by their largeur,
            // which is 10 when absent.
            int width = MathNode.getAttributeIntOr(b, "largeur", 10);
            if (!name.startsWith("nonbouton")) {
                KeypadButton kb = new KeypadButton(b, value, w);
                kb.refresh();
                addComponent(aToolBar, kb, currentX, k);
                currentX = currentX + kb.getWidth();
            } else {
                currentX = currentX + width;
            }
        }
        return currentX;
    }

    private void addComponent(JToolBar aToolBar, JComponent component1, int x, int k) {
        component1.setVisible(true);
        aToolBar.add(component1);
        component1.setLocation(x, k);
    }

    /**
     * Rebuilds both rows with the given shape, so exists and visible conditions and background
     * colours follow it. The caller has removed the old rows; their buttons leave the groups and
     * the running numbers start again.
     */
    public void refresh(MathNode pTableau, MathNode forme, MathNode macro) {
        // Fresh ButtonGroups drop the old buttons from their groups. Putting a value under an
        // existing key does not change the map's structure, so replacing values while iterating
        // keySet is allowed.
        for (Object nomGroupe : groupMap.keySet()) groupMap.put(nomGroupe, new ButtonGroup());
        colorIndex = 0;
        thicknessIndex = 0;
        addToolBar(pTableau, forme, macro, "toolBar1", 0);
        addToolBar(pTableau, forme, macro, "toolBar2", 1);
        repaint();
    }
}
