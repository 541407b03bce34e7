/*
 * Builds a two-row Swing tool bar of editing controls and turns clicks on those controls into
 * named commands run against the active document panel. The constructor calls addToolBar, which
 * gets the tool bar once through createToolBar; populateToolBar then adds lazily created controls
 * and places each one by absolute coordinates. actionPerformed maps the clicked control to a
 * command name and argument string and passes them to executeCommand. That method builds a
 * CommandHandler and lets the panel act on it only when the command was processed. updateState
 * copies attributes of a selected block onto the toggles, check box and style combo, with
 * listeners detached so those updates send no commands.
 */
package app.ui.toolbar;

import app.command.CommandHandler;
import app.calc.AppConfig;
import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.MathNode;
import app.layout.LabelKeys;
import app.layout.Symbol;
import app.text.Log;
import app.ui.DocumentPanel;
import app.ui.PaletteSizes;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedComboBox;
import app.ui.palette.OptionCheckBox;
import app.ui.palette.PalettePanel;
import app.ui.palette.PaletteTab;
import app.ui.palette.TranslatableToggleButton;
import app.ui.ComponentUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Every control created here registers this panel as its ActionListener, so actionPerformed is the
 * one place where tool bar clicks are dispatched.
 */
public class EditToolBarPanel extends PaletteTab implements ActionListener {
	
	// autres attributs pour les éléments de saisie de l'utilisateur
	private LabelButton undoButton;
	private LabelButton redoButton;

	private LabelButton cutButton;
	private LabelButton copyButton;
	private LabelButton copyImageButton;
	private LabelButton pasteButton;
	private LabelButton findButton;
	/**
	 * The text/math toggles, and the bold, italic and alignment toggles, are both command triggers
	 * and indicators whose selected state updateState sets from the block.
	 */
	private TranslatableToggleButton toMathButton;
	private TranslatableToggleButton toTextButton;
	private LabelButton metaButton;
	private LabelButton paramsButton;
	private TranslatableToggleButton boldButton;
	private TranslatableToggleButton italicButton;
	private LabelButton increaseFontButton;
	private LabelButton decreaseFontButton;
	private LabelButton normalSizeButton;
	
	/**
	 * Its checked state is reset from Preferences.mathAuto on each updateState, and each click
	 * sends an options command.
	 */
	private OptionCheckBox mathAutoCheckBox;

	private LabelButton zoomInButton;
	private LabelButton zoomOutButton;


	/**
	 * The alignment toggles stay null when the node is limited, because populateToolBar never
	 * calls their getters then; updateState checks them for null for this reason.
	 */
	private TranslatableToggleButton alignLeftButton;
	private TranslatableToggleButton alignCenterButton;

	/**
	 * The index order of its items must match the indexes updateState selects: 0 none, 1 normal, 2
	 * title, 3 h1, 4 h2.
	 */
	private LocalizedComboBox styleComboBox;

	
	/**
	 * Null until createToolBar runs; that null check makes sure the tool bar is built and
	 * populated only once.
	 */
	private JToolBar toolBar = null;
	
	/**
	 * The running x position of the first row during layout. populateToolBar resets it to 1, so
	 * the palette-width value set in createToolBar is overwritten. When layout ends it holds the
	 * full width of the tool bar.
	 */
	private int rowOneX=0;
	/**
	 * Fetched again from the application on each action event, so commands always go to the panel
	 * that is active at click time.
	 */
	private DocumentPanel currentDocument;
	/**
	 * The running x position of the second row, at y 36.
	 */
	private int rowTwoX;

	/**
	 * The null layout means every child needs explicit bounds. The tool bar sets its own bounds at
	 * the end of populateToolBar, and the panel then takes its width from them.
	 */
	public EditToolBarPanel(String aName, MathNode outputNode, PalettePanel aPalette) {
		super(aName, outputNode);

		setPalette(aPalette);
		setLayout(null);
		// il faut créer les outils juste en cas de besoin, car ils ne sont pas tous disponibles pour chaque type d'expr
		addToolBar(outputNode);
		
	}
	
	private void addToolBar(MathNode outputNode) {

		// This local shadows the field, but createToolBar returns the field, so both refer to the
		// same tool bar.
		JToolBar toolBar = createToolBar(outputNode);
	
		add(toolBar);
		
		// The width comes from the bounds populateToolBar set (rowOneX + 2). The height is a fixed
		// 74, a little taller than the 72-pixel tool bar.
		setSize(new Dimension(toolBar.getWidth(), 74));
	
	}
	
	private JToolBar createToolBar(MathNode outputNode) {
		// remplir la toolBar au fur et à mesure
		if (toolBar==null) {
				toolBar = new JToolBar();	
				rowOneX = PaletteSizes.getPaletteWidth()+1;
	
				// These bounds are provisional; populateToolBar replaces them once the controls
				// have been laid out.
				toolBar.setBounds(0, 0, 106, 57);
				
				// With no layout manager, each control keeps the size it got in its factory (32x34
				// for icon controls), and populateToolBar sets only its location.
				toolBar.setLayout(null);
				toolBar.setFloatable(false);
				toolBar.setFocusable(false);
				
				populateToolBar(outputNode);
			    
			} 
		    return toolBar;
	    }
	
	private void addSeparator() {
    	// Separators are real components, so each one takes a slot in the layout loop and counts
    	// toward rows when added to the first row.
    	JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
    	separator.setSize(PaletteSizes.spacerSize);
    	toolBar.add(separator);
	}
	
	private void populateToolBar(MathNode outputNode) {

		// vider la barre d'outils
	    toolBar.removeAll();

    	// Counts the components meant for the first row. The layout loop puts every component
    	// whose index is below this count on row one (y 1), and everything added after counting
    	// stops (from bold onward) on row two (y 36).
    	int rows = 0;
	    
	    // When true, cut, copy, paste, both alignment toggles and their separator are left out.
	    // The style combo narrows from 160 to 90, and the gap before the zoom column is halved.
	    boolean limitedAccessNode = AppConfig.allowsAccess(outputNode);
	    

		// undo redo
		toolBar.add(getUndoButton());
		rows++;
		toolBar.add(getRedoButton());
		rows++;
		addSeparator();
		rows++;
	
		// couper copier coller rechercher
		if (!limitedAccessNode) {
			toolBar.add(getCutButton());
			rows++;
		}
		if (!limitedAccessNode) {
			toolBar.add(getCopyButton());
			rows++;
		}
		toolBar.add(getCopyImageButton());
		rows++;
		if (!limitedAccessNode) {
			toolBar.add(getPasteButton());
			rows++;
		}
		toolBar.add(getFindButton());
		rows++;
		addSeparator();
		rows++;
	
		// changement entre text et math
		toolBar.add(getToMathButton());
		rows++;
		toolBar.add(getToTextButton());
		rows++;
		addSeparator();
		rows++;
		
		// meta et parametres document
		toolBar.add(getMetaButton());
		rows++;
		toolBar.add(getParamsButton());
		rows++;

		// gras italique
		toolBar.add(getBoldButton());
		toolBar.add(getItalicButton());
		addSeparator();
		
		// monter et baisser sizing
		toolBar.add(getIncreaseFontButton());
		toolBar.add(getDecreaseFontButton());
		toolBar.add(getNormalSizeButton());
		addSeparator();
	
		// left center aligne
		if (!limitedAccessNode) {
			toolBar.add(getAlignLeftButton());
		}
		if (!limitedAccessNode) {
			toolBar.add(getAlignCenterButton());
		}
		if (!limitedAccessNode) {
			addSeparator();
		}
		// tailles titres h1 h2 etc
		int stylesComboWidth = limitedAccessNode?90:160;
		toolBar.add(getStyleComboBox(stylesComboWidth));
		
		// remplir 2 lignes
		rowOneX = 1;
		rowTwoX = 1;
		for (int index = 0; index < toolBar.getComponentCount(); index++) {
			JComponent comp = (JComponent) toolBar.getComponent(index);
			int offset=0;
			comp.setFocusable(false);
			if (index<rows) {
				// In the full case the first row is undo 0, redo 1, separator 2, cut 3, copy 4,
				// copy image 5, paste 6, find 7, separator 8, toMath 9, toText 10, separator 11,
				// meta 12, params 13, so meta gets an extra 8 pixels on its left. In the limited
				// case rows is 11, so index 12 falls on row two and gets no extra gap.
				if (index==12) {
					rowOneX+=8;
				}
				comp.setLocation(rowOneX, 1);
				// Each control advances the row by its width plus 2. Undo at x 1 is 32 wide, so
				// redo starts at x 35.
				rowOneX+=comp.getWidth()+2;
			} else {
				if (comp==styleComboBox) {
					// The combo is 24 high against 34 for the buttons, so it is placed at y 42
					// rather than 36.
					offset=6;
				}
				comp.setLocation(rowTwoX, 36+offset);
				rowTwoX+=comp.getWidth()+2;
			}
		}
		
		// The third column starts after the wider of the two rows.
		rowOneX = Math.max(rowOneX, rowTwoX);


		// puis trois elements
		toolBar.add(getMathAutoCheckBox());
	
		toolBar.add(getZoomInButton());
		toolBar.add(getZoomOutButton());
		
		// decaler
		int offsetZoomButtons=zoomInButton.getWidth() ;
		// The icon buttons are 32 wide, so the gap before the third column is 32 pixels, or 16 for
		// a limited node.
		int halfFirstOffset=limitedAccessNode?(offsetZoomButtons/2) : (offsetZoomButtons) ;
		
		rowOneX += halfFirstOffset;
		// Both rows of the third column start at the same x: the check box on row one (y 0) and
		// the two zoom buttons side by side on row two.
		rowTwoX = rowOneX;

		mathAutoCheckBox.setLocation(rowOneX, 0);
		rowOneX+= mathAutoCheckBox.getWidth()+3;
		zoomInButton.setLocation(rowTwoX, 36);
		rowTwoX+= zoomInButton.getWidth()+3;
		zoomOutButton.setLocation(rowTwoX, 36);
		rowTwoX+= zoomOutButton.getWidth()+3;
		
		rowOneX = Math.max(rowOneX, rowTwoX);
		
		// The tool bar is never narrower than 440 pixels, even when both rows are shorter.
		rowOneX = Math.max(rowOneX, 440);

	    // dimensionner la barre d'outils
	    toolBar.setBounds(0, 0, rowOneX+2, 72);

	    // The controls built above are retranslated as soon as they are laid out.
	    refresh();

	}
	
	private LocalizedComboBox getStyleComboBox(int width) {
		
		// The width is applied only when the combo is first created; later calls return the
		// existing combo and ignore the argument.
		if (styleComboBox == null) {

			// These strings are the values sent as the edite argument. The trans array beside them
			// holds the display labels in the same order.
			String[] items = new String[5]; 
			items[0]="aucun";
			items[1]="normal";
			items[2]="title";
			items[3]="h1";
			items[4]="h2";
			
			String[] trans = new String[5]; 
			trans[0]=" ";
			trans[1]="normal";
			trans[2]="titre";
			trans[3]="titre1";
			trans[4]="titre2";

			DefaultComboBoxModel styleComboBoxModel = new DefaultComboBoxModel(items);
			
			styleComboBox = new LocalizedComboBox(trans, items);
			styleComboBox.setModel(styleComboBoxModel);
			// The x and y set here are replaced by the layout loop; only the width and the
			// 24-pixel height stay.
			styleComboBox.setBounds(31, 0, width, 24);

			styleComboBox.addActionListener(this);
			styleComboBox.setLabelBulle("tip_combo_style");
			
		}
	
		return styleComboBox;
		
	}
	
	/**
	 * Loads the icon from the class path and gives the toggle the 32x34 size the layout loop
	 * expects. Unlike createIconButton, its tooltip key is set with setTooltipKey.
	 */
	private TranslatableToggleButton createIconToggle(String iconFile, String tooltipKey) {

		TranslatableToggleButton toggleButton = new TranslatableToggleButton("");
		toggleButton.setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/" + iconFile)));
		toggleButton.setBounds(0, 0, 32, 34);
		toggleButton.addActionListener(this);
		toggleButton.setTooltipKey(tooltipKey);
		return toggleButton;

	}
	
	/**
	 * The same as createIconToggle but for a plain button, whose tooltip key is set through
	 * setLabelBulle.
	 */
	private LabelButton createIconButton(String iconFile, String tooltipKey) {

		LabelButton button = new LabelButton("");
		button.setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/" + iconFile)));
		button.setBounds(0, 0, 32, 34);
		button.addActionListener(this);
		button.setLabelBulle(tooltipKey);
		return button;
		
	}
	
	/**
	 * Each getter below creates its control on first call and returns that same instance
	 * afterwards. The == tests in actionPerformed and the updates in updateState rely on this.
	 */
	private TranslatableToggleButton getToTextButton() {
		
		if (toTextButton == null) {
			toTextButton = createIconToggle("texte.png", "ToTexte");
		}
	
		return toTextButton;
		
	}

	private TranslatableToggleButton getToMathButton() {
		
		if (toMathButton == null) {
			toMathButton = createIconToggle("math.png", "ToMath");
		}
	
		return toMathButton;
		
	}

	private LabelButton getNormalSizeButton() {
		
		if (normalSizeButton == null) {
			normalSizeButton = createIconButton("taillenormale.png", "taille_100");
		}
	
		return normalSizeButton;
		
	}
	private LabelButton getDecreaseFontButton() {
		
		if (decreaseFontButton == null) {
			decreaseFontButton = createIconButton("txtpetit.png", "taille_moins");
		}
	
		return decreaseFontButton;
		
	}
	
	private LabelButton getIncreaseFontButton() {
		
		if (increaseFontButton == null) {
			increaseFontButton = createIconButton("txtgrand.png", "taille_plus");
		}
	
		return increaseFontButton;
		
	}
	
	private LabelButton getCutButton() {
		
		if (cutButton == null) {
			cutButton = createIconButton("edit-cut.png", "couper");
		}
		
		return cutButton;
		
	}

	private LabelButton getCopyButton() {
		
		if (copyButton == null) {
			copyButton = createIconButton("edit-copy.png", "copier");
		}
		
		return copyButton;
		
	}
	
	private LabelButton getCopyImageButton() {
		
		if (copyImageButton == null) {
			copyImageButton = createIconButton("copy-image.png", "copiercomme_image");
		}
		
		return copyImageButton;
		
	}

	private LabelButton getPasteButton() {
		
		if (pasteButton == null) {
			pasteButton = createIconButton("edit-paste.png", "coller");
		}
		
		return pasteButton;
		
	}
	
	private LabelButton getFindButton() {
		
		if (findButton == null) {
			findButton = createIconButton("edit-find.png", "rechercher");
		}
		
		return findButton;
		
	}

	private LabelButton getMetaButton() {
		
		if (metaButton == null) {
			metaButton = createIconButton("meta.png", "editer_meta");
		}
		
		return metaButton;
		
	}

	private LabelButton getParamsButton() {
		
		if (paramsButton == null) {
			paramsButton = createIconButton("engrenage.png", "parametrer_doc");
		}
		
		return paramsButton;
		
	}

	/**
	 * The only control getter that is public; the others are reachable only inside this panel.
	 */
	public LabelButton getUndoButton() {
		
		if (undoButton == null) {
			undoButton = createIconButton("edit-undo.png", "defaire");
		}
		
		return undoButton;
		
	}

	private LabelButton getRedoButton() {
		
		if (redoButton == null) {
			redoButton = createIconButton("edit-redo.png", "refaire");
		}
		
		return redoButton;
		
	}
	
	private TranslatableToggleButton getBoldButton() {
		
		if (boldButton == null) {
			boldButton = createIconToggle("bold.png", "gras_normal");
		}
		
		return boldButton;
			
	}

	private TranslatableToggleButton getItalicButton() {
		
		if (italicButton == null) {
			italicButton = createIconToggle("format-text-italic.png", "italique_normal");
		}
		
		return italicButton;
			
	}

	private TranslatableToggleButton getAlignLeftButton() {
		
		if (alignLeftButton == null) {
			alignLeftButton = createIconToggle("format-justify-left.png", "gauche");
		}
		
		return alignLeftButton;
			
	}

	private TranslatableToggleButton getAlignCenterButton() {
		
		if (alignCenterButton == null) {
			alignCenterButton = createIconToggle("format-justify-center.png", "centrer");
		}
		
		return alignCenterButton;
			
	}

	
	private OptionCheckBox getMathAutoCheckBox() {
		
		if (mathAutoCheckBox == null) {
			mathAutoCheckBox = new OptionCheckBox("math_auto");
			// At 140 pixels the check box is wider than both zoom buttons together (32 + 3 + 32),
			// so it usually decides the third column's width.
			mathAutoCheckBox.setBounds(0, 0, 140, 34);
			mathAutoCheckBox.addActionListener(this);
			mathAutoCheckBox.setLabelBulle("passage_auto_math");
		}
		
		return mathAutoCheckBox;
			
	}
	
	private LabelButton getZoomInButton() {
		
		if (zoomInButton == null) {
			zoomInButton = createIconButton("zoom-avant.png", "zoom_avant");
		}
		
		return zoomInButton;
		
	}
	
	private LabelButton getZoomOutButton() {
		
		if (zoomOutButton == null) {
			zoomOutButton = createIconButton("zoom-arriere.png", "zoom_arriere");
		}
		
		return zoomOutButton;
		
	}

	////////  TRAITEMENT DES EVENEMENTS TOOLBAR ////////////
	
	private void executeCommand(DocumentPanel docPanel, String command, String argument) {
		// Focus returns to the document panel before the command runs. The controls placed by the
		// layout loop are all set non-focusable.
		docPanel.requestFocus();
		// préparer le déclenchement de la commande correspondante
		CommandHandler ch = new CommandHandler(docPanel.currentDocument, command, argument, "", 0, 0);

		// si la commande a été traitée :
		if (ch.processCommand()) {
			// déclencher les actions associées à la commande
			docPanel.handleAction(ch);
		}
		
	}
	/**
	 * Sources that match no branch, and the style combo with nothing selected, do nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {

		String commande;
		String argument;
		Object source = evt.getSource();

		// A null active panel would fail inside executeCommand at requestFocus.
		currentDocument = AppInstance.getInstance().getActivePanel();
	
		if (source == zoomInButton) {
			
			commande="changezoom";
			argument="+";
			executeCommand(currentDocument, commande, argument);

		} else if (source == zoomOutButton) {
			
			commande="changezoom";
			argument="-";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == copyButton) {
			commande="copiercoller";
			argument="copier";
			executeCommand(currentDocument, commande, argument);
	
		} else if (source == copyImageButton) {
			commande="copiercoller";
			argument="copiercomme_image";
			executeCommand(currentDocument, commande, argument);

		} else if (source == pasteButton) {
			commande="copiercoller";
			argument="coller";
			executeCommand(currentDocument, commande, argument);
			
		} else if (source == cutButton) {
			commande="copiercoller";
			argument="couper";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == undoButton) {
			commande="undoredo";
			argument="undo_logique";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == redoButton) {
			commande="undoredo";
			argument="redo_logique";
			executeCommand(currentDocument, commande, argument);

		} else if (source == findButton) {
			commande="rechercher";
			argument="";
			executeCommand(currentDocument, commande, argument);
	
		} else if (source == toMathButton) {
			commande="insere";
			argument="math";
			executeCommand(currentDocument, commande, argument);
			
		} else if (source == toTextButton) {
			commande="insere";
			argument="texte";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == metaButton) {
			commande="editer_meta";
			argument="meta-doc";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == paramsButton) {
			commande="editer_params";
			// This argument is passed verbatim as one string; any parsing of its parts is left to
			// the command handler.
			argument="param-edit|D|1|";
			executeCommand(currentDocument, commande, argument);

		} else if (source == mathAutoCheckBox) {

			commande="options";
			if (mathAutoCheckBox.isSelected()) {
				argument="math_auto_oui";
			} else {
				argument="math_auto_non";
			}
			executeCommand(currentDocument, commande, argument);

		} else if ((source == styleComboBox) 
				&&  styleComboBox.getSelectedIndex()>-1) {
				
			commande="edite";
			// The argument is the value string at the selected index, not the translated label the
			// user sees.
			argument=styleComboBox.itemValues[styleComboBox.getSelectedIndex()];
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == boldButton) {
			commande="edite";
			argument="gras";
			executeCommand(currentDocument, commande, argument);
			
		} else if (source == italicButton) {
			commande="edite";
			argument="italique";
			executeCommand(currentDocument, commande, argument);

		} else if (source == alignCenterButton) {
				commande="edite";
				argument="center";
			executeCommand(currentDocument, commande, argument);
		
		} else if ((source == alignLeftButton)) {
			commande="edite";
			argument="left";
			executeCommand(currentDocument, commande, argument);
	
		} else if (source == decreaseFontButton) {
			commande="edite";
			argument="zoomMoins";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == increaseFontButton) {
			commande="edite";
			argument="zoomPlus";
			executeCommand(currentDocument, commande, argument);
		
		} else if (source == normalSizeButton) {
			commande="edite";
			argument="zoom100";
			executeCommand(currentDocument, commande, argument);
		}

	}
	
	// rafraichir l'état de la barre d'outils appliquée au bloc qui vient d'être sélectionné
	public void updateState(EditorBlock selectedBlock) {

		// Only blocks tagged "principal" update the tool bar. The return comes before the
		// listeners are removed, so they are never left detached.
		if (!selectedBlock.tagName.equals("principal")) {
			return;
		}
		
		// The metadata and document settings buttons are hidden when the document is not editable,
		// and shown again when it is.
		boolean baseEditRights = selectedBlock.isDocumentEditable();
		

		metaButton.setVisible(baseEditRights);
		paramsButton.setVisible(baseEditRights);
		
		MathNode selectedOutput = selectedBlock.output;
		// valeurs de l'interface correspondantes aux propriétés du bloc sélectionné
		styleComboBox.removeActionListener(this);
		mathAutoCheckBox.removeActionListener(this);

		mathAutoCheckBox.setSelected(Preferences.mathAuto);
		
		// renseigner la propriété math math
		if (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelMath)==null) {
			toMathButton.setSelected(false); ;
		} else if (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelMath)==LabelKeys.labelTrue) {
			toMathButton.setSelected(true);
		} else {
			Log.logError("propriete incorrecte math");
		}
		
		// renseigner la propriété math text
		if (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelText)==null) {
			toTextButton.setSelected(false);
		} else if (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelText)==LabelKeys.labelTrue) {
			toTextButton.setSelected(true);
		} else {
			Log.logError("propriete incorrecte texte");
		}
		
		// renseigner la propriété math gras
		if (MathNode.getAttributeNode(selectedOutput, "gras")==null) {
			boldButton.setSelected(false);
		} else if (MathNode.getAttributeNode(selectedOutput, "gras")==LabelKeys.labelTrue) {
			boldButton.setSelected(true);
		} else {
			Log.logError("propriete incorrecte gras");
		}
		
		// renseigner la propriété math italique
		if (MathNode.getAttributeNode(selectedOutput, "italique")==null) {
			italicButton.setSelected(false);
		} else if (MathNode.getAttributeNode(selectedOutput, "italique")==LabelKeys.labelTrue) {
			italicButton.setSelected(true);
		} else {
			Log.logError("propriete incorrecte italique");
		}
		
		// renseigner la propriété math gauche
		if (alignLeftButton != null) {
			if ((alignLeftButton != null) && (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelLeft)==null)) {
				alignLeftButton.setSelected(false);
			} else if (MathNode.getAttributeNode(selectedOutput, (Object) LabelKeys.labelLeft)==LabelKeys.labelTrue) {
				alignLeftButton.setSelected(true);
			} else {
				Log.logError("propriete incorrecte gauche");
			}
		}

		// renseigner la propriété math centrer
		if (alignCenterButton != null) {
			if (MathNode.getAttributeNode(selectedOutput, "centre")==null) {
				alignCenterButton.setSelected(false);
			} else if (MathNode.getAttributeNode(selectedOutput, "centre")==LabelKeys.labelTrue) {
				alignCenterButton.setSelected(true);
			} else {
				Log.logError("propriete incorrecte centre");
			}
		}

		// renseigner la propriété math style
		if (MathNode.getAttributeNode(selectedOutput, "styleParagraphe")==null) {
			styleComboBox.setSelectedIndex(0);
		} else if (MathNode.getAttributeNode(selectedOutput, "styleParagraphe")==Symbol.ofEscaped("normal")) {
			styleComboBox.setSelectedIndex(1);
		} else if (MathNode.getAttributeNode(selectedOutput, "styleParagraphe")==Symbol.ofEscaped("title")) {
			styleComboBox.setSelectedIndex(2);
		} else if (MathNode.getAttributeNode(selectedOutput, "styleParagraphe")==Symbol.ofEscaped("h1")) {
			styleComboBox.setSelectedIndex(3);
		} else if (MathNode.getAttributeNode(selectedOutput, "styleParagraphe")==Symbol.ofEscaped("h2")) {
			styleComboBox.setSelectedIndex(4);
		} else {
			Log.logError("propriete incorrecte styleParagraphe");
		}

		styleComboBox.addActionListener(this);
		
		mathAutoCheckBox.addActionListener(this);

	}
	

	/** Retranslates the labels and tooltips of the panel's controls. */
	public void refresh() {
		// populateToolBar calls this after sizing the tool bar, and it may also be called again to
		// retranslate the same controls.
		ComponentUtil.refreshContainer(this);
	}
}
