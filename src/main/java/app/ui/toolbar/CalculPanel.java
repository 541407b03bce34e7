/*
 * Builds the compute tab of the palette as one null-layout toolbar. Its buttons and combo boxes
 * are created lazily, placed by pixel coordinates on two 36-pixel rows, and report to this panel
 * as their action listener. Each user action becomes a CommandHandler run against the document
 * panel that has focus. refresh(EditorBlock) works the other way: it reads the block's settings
 * back into the controls with listeners detached, so syncing never sends a command. The
 * constructor must run first, because refresh dereferences the controls that layoutToolBar
 * creates; the two it touches that exist only in the wide layout are checked for null.
 */
package app.ui.toolbar;

import app.layout.ColorPalette;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Preferences;
import app.command.CommandHandler;
import app.editor2.EditorBlock;
import app.text.StringUtils;
import app.ui.DocumentPanel;
import app.ui.PaletteSizes;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedComboBox;
import app.ui.palette.OptionCheckBox;
import app.ui.palette.PalettePanel;
import app.ui.palette.PaletteTab;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * The "Compute" tab panel for the palette. Provides buttons and combo boxes
 * to control calculation settings: result domain (real/complex), exact vs.
 * approximate mode, fraction vs. decimal form, algebra level,
 * explanation display, and more.
 */
public class CalculPanel extends PaletteTab {
    private LabelButton reelsButton = null;
    private LabelButton complexesButton = null;
    private LabelButton zoomInButton = null;
    private LabelButton zoomOutButton = null;
    private LabelButton exactButton = null;
    private LabelButton approxButton = null;
    private LabelButton fractionButton = null;
    private LabelButton decimalButton = null;
    private LabelButton duplicateButton = null;
    /**
     * Like duplicateButton, this is built only when the layout is not narrow, so it can stay null;
     * refresh guards it.
     */
    private LabelButton paramsButton = null;
    /**
     * Created only in the wide layout, so it stays null otherwise; refresh checks for that before
     * syncing it.
     */
    private OptionCheckBox autoMathCheckBox;
    private LocalizedComboBox calculTypeCombo = null;
    private LocalizedComboBox duplicateCombo = null;
    private LocalizedComboBox algebraCombo = null;
    private LocalizedComboBox clickCalcCombo = null;
    private LocalizedComboBox explainCombo = null;
    /**
     * Running x positions for the top and bottom rows during layoutToolBar; once layout ends,
     * xLeft holds the right edge used for the toolbar width.
     */
    private int xLeft, xRight;
    private JToolBar toolBar = null;

    public CalculPanel(MathNode pTableau, PalettePanel p) {
        super("calcul", pTableau);
        this.parent = p;
        // Null layout because layoutToolBar places every child at absolute coordinates.
        setLayout(null);
        addToolBar(pTableau);
        setBackground(ColorPalette.paleRed);
    }

    private void addToolBar(MathNode pTableau) {
        add(createToolBar(pTableau));
    }

    private JToolBar createToolBar(MathNode pTableau) {
        // Built once, so later calls return the same toolbar; its provisional 200x80 bounds are
        // replaced at the end of layoutToolBar.
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setBounds(0, 0, 200, 80);
            toolBar.setLayout(null);
            Dimension dBar = new Dimension(PaletteSizes.getPaletteHeight(), PaletteSizes.getPaletteWidth());
            toolBar.setPreferredSize(dBar);
            toolBar.setMaximumSize(dBar);
            toolBar.setFocusable(false);
            toolBar.setFloatable(false);
            toolBar.setBackground(ColorPalette.paleRed);
            layoutToolBar(pTableau);
        }
        return toolBar;
    }

    private void addSeparator() {
        // Each call adds a new separator component, so it takes a slot in the index-based layout
        // loop and has to be counted in firstLineCount.
        JSeparator sep2 = new JSeparator(SwingConstants.VERTICAL);
        sep2.setSize(PaletteSizes.spacerSize);
        toolBar.add(sep2);
    }

    private void layoutToolBar(MathNode pTableau) {
        toolBar.removeAll();
        // Counts every component added before the first-row cutoff, separators included. In the
        // wide layout it reaches 14: reels, separator, type combo, separator, exact, approx,
        // separator, fraction, decimal, separator, duplicate, separator, duplicate combo, params.
        // In the narrow layout it reaches 11. The three combos added after it go to the second
        // row.
        int firstLineCount = 0;
        toolBar.add(getReelsButton());
        firstLineCount += 1;
        addSeparator();
        firstLineCount += 1;
        toolBar.add(createCalculCombo(pTableau));
        firstLineCount += 1;
        addSeparator();
        firstLineCount += 1;
        toolBar.add(getExactButton());
        firstLineCount += 1;
        toolBar.add(getApproxButton());
        firstLineCount += 1;
        addSeparator();
        firstLineCount += 1;
        toolBar.add(getFractionButton());
        firstLineCount += 1;
        toolBar.add(getDecimalButton());
        firstLineCount += 1;
        addSeparator();
        firstLineCount += 1;
        if (!AppConfig.isNarrowLayout(pTableau)) {
            toolBar.add(getDuplicateButton());
            firstLineCount += 1;
            addSeparator();
            firstLineCount += 1;
        }
        toolBar.add(createDuplicateCombo(pTableau));
        firstLineCount += 1;
        if (!AppConfig.isNarrowLayout(pTableau)) {
            toolBar.add(getParamsButton());
            firstLineCount += 1;
        }
        toolBar.add(createAlgebraCombo(pTableau));
        toolBar.add(createClickCombo(pTableau));
        toolBar.add(createExplainCombo(pTableau));
        
        xLeft = 2;
        xRight = 2;
        int xLeft0 = 0, y0 = 0;
        // Components are placed in insertion order, 6 pixels apart: the reels button at x=2 with
        // width 32 moves xLeft to 2+32+6=40.
        for (int k = 0; k < toolBar.getComponentCount(); k++) {
            JComponent c = (JComponent) toolBar.getComponent(k);
            c.setFocusable(false);
            // Combos are 24 pixels tall against 36 for buttons, so the 6-pixel offset centres them
            // in the row.
            int dy = (c instanceof LocalizedComboBox) ? 6 : 0;
            if (k < firstLineCount) {
                // Index 13 is the params button in the wide layout, which gets 12 extra pixels of
                // gap; in the narrow layout firstLineCount is 11, so this branch is never reached
                // there.
                if (k == 13)
                    xLeft += 12;
                c.setLocation(xLeft, dy);
                // Remembers the reels button's position so the complexes button can be put on the
                // same slot below.
                if (k == 0) {
                    xLeft0 = xLeft;
                    y0 = dy;
                }
                xLeft = xLeft + c.getWidth() + 6;
            } else {
                // The second row starts at y=36 and uses its own running x.
                c.setLocation(xRight, 36 + dy);
                xRight = xRight + c.getWidth() + 6;
            }
        }
        // Keeps the end of the wider of the two rows, so the controls added next start past both.
        xLeft = Math.max(xLeft, xRight);

        // boutons complexes, zoom
        toolBar.add(getComplexesButton());
        complexesButton.setFocusable(false);
        // Placed exactly over the reels button; refresh sets the visibility of each from
        // FormulaParser, and each button's action asks for the other domain.
        complexesButton.setLocation(xLeft0, y0);
        if (!AppConfig.isNarrowLayout(pTableau)) {
            toolBar.add(getAutoMathButton());
            toolBar.add(getZoomInButton());
            toolBar.add(getZoomOutButton());
            // The check box goes on the top row one button width past the wider row, and the two
            // zoom buttons start at that same x on the bottom row, 3 pixels apart.
            xLeft = xLeft + zoomInButton.getWidth();
            xRight = xLeft;
            autoMathCheckBox.setLocation(xLeft, 0);
            xLeft = xLeft + autoMathCheckBox.getWidth() + 3;
            zoomInButton.setLocation(xRight, 36);
            xRight = xRight + zoomInButton.getWidth() + 3;
            zoomOutButton.setLocation(xRight, 36);
            xRight = xRight + zoomOutButton.getWidth() + 3;
        }
        xLeft = Math.max(xLeft, xRight);
        // The toolbar is never narrower than 440 pixels, and a height of 72 fits the two 36-pixel
        // rows.
        xLeft = Math.max(xLeft, 440);
        toolBar.setBounds(0, 0, xLeft + 2, 72);
        fitToPalette();
    }

    private LocalizedComboBox createCalculCombo(MathNode pTableau) {
        if (calculTypeCombo == null) {
            // tLib holds the item values put into the model and tW the label keys shown for them,
            // paired by index.
            String[] tLib = new String[]{
                "calculs_5", "calculs_6", "calculs_7",
                "calculs_8", "calculs_9"
            };
            String[] tW = new String[]{
                "entiers", "decimaux", "rationnels",
                "reels\u00a4complexes\u00a41", "reels\u00a4complexes\u00a42"
            };
            int w;
            if (AppConfig.allowsAccess(pTableau)) {
                w = 100;
            } else {
                w = 160;
            }
            calculTypeCombo = createCombo(tLib, tW, w);
        }
        return calculTypeCombo;
    }

    private LocalizedComboBox createDuplicateCombo(MathNode pTableau) {
        if (duplicateCombo == null) {
            String[] tLib = new String[]{
                "dupliquer_calcul0", "dupliquer_calcul1", "dupliquer_calcul2"
            };
            // This prefix is prepended to each label key, joined by the ¤ separator; the narrow
            // layout drops it and uses a 90-pixel box.
            String frin = "dupliquer_quand_calculs\u00a4:\u00a4";
            int w;
            if (AppConfig.isNarrowLayout(pTableau)) {
                w = 90;
                frin = "";
            } else if (AppConfig.allowsAccess(pTableau)) {
                w = 170;
            } else {
                w = 200;
            }
            String[] tW = new String[]{
                frin + "non", frin + "a_cote", frin + "en_dessous"
            };
            duplicateCombo = createCombo(tLib, tW, w);
        }
        return duplicateCombo;
    }

    private OptionCheckBox getAutoMathButton() {
        if (autoMathCheckBox == null) {
            autoMathCheckBox = new OptionCheckBox("math_auto");
            autoMathCheckBox.setBounds(0, 0, 110, 36);
            autoMathCheckBox.setBackground(ColorPalette.paleRed);
            // Its toggles reach actionPerformed, which sends math_auto_oui or math_auto_non
            // depending on the new selected state.
            autoMathCheckBox.addActionListener(this);
            autoMathCheckBox.setLabelBulle("passage_auto_math");
        }
        return autoMathCheckBox;
    }

    private LocalizedComboBox createAlgebraCombo(MathNode pTableau) {
        if (algebraCombo == null) {
            String frin = "algebre_dyn\u00a4:\u00a4";
            int w;
            if (AppConfig.isNarrowLayout(pTableau)) {
                w = 100;
                frin = "";
            } else if (AppConfig.allowsAccess(pTableau)) {
                w = 200;
            } else {
                w = 210;
            }
            String[] tLib = new String[]{
                "SansAlgDyn", "AlgDynBasique", "AlgDynFaible",
                "AlgDynMoyen", "AlgDynFort", "AlgDynPerso"
            };
            String[] tW = new String[]{
                frin + "non", frin + "pedagogique",
                frin + "faible", frin + "moyen",
                frin + "fort", frin + "personnalise"
            };
            algebraCombo = createCombo(tLib, tW, w);
        }
        return algebraCombo;
    }

    private LocalizedComboBox createClickCombo(MathNode pTableau) {
        if (clickCalcCombo == null) {
            String frin = "calcul_par_clic\u00a4:\u00a4";
            // frin2 labels only the last two entries, so when allowsAccess holds those two lose
            // the prefix while the first two keep it.
            String frin2 = frin;
            int w;
            if (AppConfig.isNarrowLayout(pTableau)) {
                w = 120;
                frin = "";
                frin2 = "";
            } else if (AppConfig.allowsAccess(pTableau)) {
                w = 180;
                frin2 = "";
            } else {
                w = 230;
            }
            String[] tLib = new String[]{
                "calcul_par_clic0", "calcul_par_clic1", "calcul_par_clic2", "calcul_par_clic3"
            };
            String[] tW = new String[]{
                frin + "non", frin + "sans_bulle",
                frin2 + "bulle_selection", frin2 + "bulle_suvol"
            };
            clickCalcCombo = createCombo(tLib, tW, w);
        }
        return clickCalcCombo;
    }

    private LocalizedComboBox createExplainCombo(MathNode pTableau) {
        if (explainCombo == null) {
            String frin = "explication\u00a4:\u00a4";
            // frin2 applies only to the fourth entry, so under allowsAccess only that label loses
            // the prefix.
            String frin2 = frin;
            int w;
            if (AppConfig.isNarrowLayout(pTableau)) {
                w = 120;
                frin = "";
                frin2 = "";
            } else if (AppConfig.allowsAccess(pTableau)) {
                w = 180;
                frin2 = "";
            } else {
                w = 210;
            }
            String[] tLib = new String[]{
                "expliquer_calcul0", "expliquer_calcul1", "expliquer_calcul2", "expliquer_calcul3"
            };
            String[] tW = new String[]{
                frin + "non", frin + "sur_la_ligne",
                frin + "dans_tableau", frin2 + "decrire_geste"
            };
            explainCombo = createCombo(tLib, tW, w);
        }
        return explainCombo;
    }

    private LocalizedComboBox createCombo(String[] tLib, String[] tW, int w) {
        // The model holds tLib, so each selection index lines up with the label key at the same
        // position in tW.
        DefaultComboBoxModel defaultCombo = new DefaultComboBoxModel(tLib);
        LocalizedComboBox combo = new LocalizedComboBox(tW, tLib);
        combo.setModel(defaultCombo);
        combo.setBounds(0, 0, w, 24);
        // Every combo reports to actionPerformed; refreshCombo detaches this listener while it
        // sets the selection.
        combo.addActionListener(this);
        return combo;
    }

    private LabelButton createButton(String iconName, String tooltipKey) {
        LabelButton button = new LabelButton("");
        // The icon is loaded by file name from a fixed classpath folder, so every name passed here
        // has to exist there.
        button.setIcon(new ImageIcon(EditToolBarPanel.class.getResource(
            "/com/aristod/ressources/appicons/" + iconName)));
        // All buttons are 32x36, one row high; layoutToolBar later only moves them.
        button.setBounds(0, 0, 32, 36);
        button.addActionListener(this);
        button.setBackground(ColorPalette.paleRed);
        button.setLabelBulle(tooltipKey);
        return button;
    }

    private LabelButton getDuplicateButton() {
        if (duplicateButton == null) {
            duplicateButton = createButton("dupliquer.png", "tip_dupliquer");
        }
        return duplicateButton;
    }

    private LabelButton getParamsButton() {
        if (paramsButton == null) {
            paramsButton = createButton("engrenage.png", "parametrer_doc");
        }
        return paramsButton;
    }

    private LabelButton getDecimalButton() {
        if (decimalButton == null) {
            decimalButton = createButton("fracDec.png", "forme_decimale");
        }
        return decimalButton;
    }

    private LabelButton getFractionButton() {
        if (fractionButton == null) {
            fractionButton = createButton("decFrac.png", "forme_fraction");
        }
        return fractionButton;
    }

    private LabelButton getApproxButton() {
        if (approxButton == null) {
            approxButton = createButton("calcul_approche.png", "calcul_approche2");
        }
        return approxButton;
    }

    private LabelButton getExactButton() {
        if (exactButton == null) {
            exactButton = createButton("calcul.png", "calcul_exact2");
        }
        return exactButton;
    }

    private LabelButton getReelsButton() {
        if (reelsButton == null) {
            reelsButton = createButton("reels.png",
                "domaine_calcul\u00a4:\u00a4nombres_reels");
        }
        return reelsButton;
    }

    private LabelButton getComplexesButton() {
        if (complexesButton == null) {
            complexesButton = createButton("complexes.png",
                "domaine_calcul\u00a4:\u00a4nombres_complexes");
        }
        return complexesButton;
    }

    private LabelButton getZoomInButton() {
        if (zoomInButton == null) {
            zoomInButton = createButton("zoom-avant.png", "zoom_avant");
        }
        return zoomInButton;
    }

    private LabelButton getZoomOutButton() {
        if (zoomOutButton == null) {
            zoomOutButton = createButton("zoom-arriere.png", "zoom_arriere");
        }
        return zoomOutButton;
    }

    private void applyComboSelection(DocumentPanel e, String commande, LocalizedComboBox combo) {
        // Nothing selected (index -1) sends no command.
        if (combo.getSelectedIndex() < 0) {
            return;
        }
        // The argument sent is the combo's itemValues entry at the selected index, not the
        // displayed label.
        CommandHandler t = new CommandHandler(e.currentDocument, commande, combo.itemValues[combo.getSelectedIndex()], "", 0, 0);
        // The handler is passed to the panel only when processCommand reports success.
        if (t.processCommand()) {
            e.handleAction(t);
        }
    }

    private void applyCommand(DocumentPanel e, String commande, String argument) {
        // Focus goes back to the document panel before the command runs; combo changes go through
        // applyComboSelection, which skips this step.
        e.requestFocus();
        CommandHandler t = new CommandHandler(e.currentDocument, commande, argument, "", 0, 0);
        if (t.processCommand()) {
            e.handleAction(t);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // The target panel is looked up on each event, so commands go to whichever document panel
        // the palette owner reports as focused at that moment.
        DocumentPanel th = parent.getOwner().getFocusedPanel();
        // The domain buttons are crossed: the reels button asks for complexes and the complexes
        // button asks for reels.
        if (source == reelsButton) {
            applyCommand(th, "options", "complexes");
        } else if (source == complexesButton) {
            applyCommand(th, "options", "reels");
        } else if (source == zoomInButton) {
            applyCommand(th, "changezoom", "+");
        } else if (source == zoomOutButton) {
            applyCommand(th, "changezoom", "-");
        } else if (source == exactButton) {
            // Four buttons share the calculer command and differ only by argument: 1, -1, -2 and
            // -3.
            applyCommand(th, "calculer", "1");
        } else if (source == approxButton) {
            applyCommand(th, "calculer", "-1");
        } else if (source == algebraCombo) {
            applyComboSelection(th, "options", algebraCombo);
        } else if (source == calculTypeCombo) {
            applyComboSelection(th, "options", calculTypeCombo);
        } else if (source == duplicateCombo) {
            applyComboSelection(th, "options", duplicateCombo);
        } else if (source == autoMathCheckBox) {
            applyCommand(th, "options", autoMathCheckBox.isSelected() ? "math_auto_oui" : "math_auto_non");
        } else if (source == paramsButton) {
            applyCommand(th, "editer_params", "param-edit|D|1|");
        } else if (source == clickCalcCombo) {
            applyComboSelection(th, "options", clickCalcCombo);
        } else if (source == explainCombo) {
            applyComboSelection(th, "options", explainCombo);
        } else if (source == decimalButton) {
            applyCommand(th, "calculer", "-2");
        } else if (source == fractionButton) {
            applyCommand(th, "calculer", "-3");
        } else if (source == duplicateButton) {
            applyCommand(th, "edite", "dupliquer");
        }
    }

    private void refreshCombo(EditorBlock t, LocalizedComboBox combo, Object chaine, int choixIndex, int offset) {
        // Detaching the listener stops setSelectedIndex from firing actionPerformed, which would
        // send the same option back as a command.
        combo.removeActionListener(this);
        boolean[] hasDollar = new boolean[1];
        // The evaluated setting plus the offset is clamped into the item range. With offset -5, a
        // value of 7 selects index 2, and a value of 12 is held at the last index, 4.
        combo.setSelectedIndex(StringUtils.clamp(CalcResolver.evaluateIntWithFlag(t, chaine, choixIndex, hasDollar) + offset, 0, combo.itemValues.length - 1));
        // The combo is disabled when the evaluation sets the flag in hasDollar.
        combo.setEnabled(!hasDollar[0]);
        combo.addActionListener(this);
    }

    public void refresh(EditorBlock t) {
        // The domain buttons are updated for every block; the other controls only for the block
        // tagged principal.
        complexesButton.setVisible(FormulaParser.hasActiveChar());
        reelsButton.setVisible(FormulaParser.isNoActiveChar());
        if (!t.tagName.equals("principal")) {
            return;
        }

        if (paramsButton != null) {
            paramsButton.setVisible(t.isDocumentEditable());
        }
        // Offsets map setting values onto item indexes: for algebra, -1 selects index 0 and 4
        // selects index 5; for calculation type, 5 selects index 0; the other three use values as
        // indexes directly.
        refreshCombo(t, algebraCombo, LabelKeys.labelAlgLevelDyn, 3, 1);
        refreshCombo(t, calculTypeCombo, LabelKeys.labelCalcNum, 7, -5);
        refreshCombo(t, duplicateCombo, CalcResolver.duplicateKey, 2, 0);
        refreshCombo(t, explainCombo, CalcResolver.explainKey, 1, 0);
        refreshCombo(t, clickCalcCombo, CalcResolver.clickKey, 1, 0);
        // One flag array is shared by the three lookups below, and its value is not read.
        boolean[] hasDollar = new boolean[1];
        // This is a reference comparison: the buttons show unless evaluateValue returns the
        // labelNot object itself.
        boolean b = (CalcResolver.evaluateValue(t, "fraction_decimal", hasDollar) != LabelKeys.labelNot);
        fractionButton.setVisible(b);
        decimalButton.setVisible(b);
        boolean exact = (CalcResolver.evaluateValue(t, "calcul_exact", hasDollar) != LabelKeys.labelNot);
        exactButton.setVisible(exact);
        boolean approx = (CalcResolver.evaluateValue(t, "calcul_approx", hasDollar) != LabelKeys.labelNot);
        approxButton.setVisible(approx);
        if (autoMathCheckBox != null) {
            // Uses the same listener detach as refreshCombo, so syncing from Preferences.mathAuto
            // sends no command.
            autoMathCheckBox.removeActionListener(this);
            autoMathCheckBox.setSelected(Preferences.mathAuto);
            autoMathCheckBox.addActionListener(this);
        }
    }
}
