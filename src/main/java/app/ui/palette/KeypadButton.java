/*
 * Palette button whose content is drawn into an off-screen ARGB image, which is painted centred
 * over the normal button. The content can be text, a classpath icon, a parsed math expression or a
 * shape. Each constructor stores its content and a type letter, then calls setSize exactly once.
 * setSize measures the width, fixes the bounds, creates the buffer, draws into it and registers
 * the listeners. Events are routed by the grandparent container, which must implement
 * ScreenProvider. Inside a completion popup a click selects the choice and runs "autrement". A
 * search-replace panel ignores clicks. Anywhere else the button runs its stored action with
 * infoBoite as the argument.
 */
package app.ui.palette;

import app.layout.MathNode;
import app.layout.StyleAttrs;
import app.layout.Symbol;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.ColorPalette;
import app.layout.LabelKeys;
import app.layout.OperatorNames;
import app.ui.Refreshable;
import app.ui.DocumentPanel;
import app.ui.PaletteSizes;
import app.ui.toolbar.EditToolBarPanel;
import app.calc.Translator;
import app.calc.AppConfig;
import app.calc.Preferences;
import app.command.CommandHandler;
import app.text.Log;
import app.render.ExpressionRenderer;
import app.gui.panel.BasePanel;
import app.gui.panel.CompletionPopup;
import app.gui.panel.SearchReplacePanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

import sun.font.FontDesignMetrics;

/**
 * Bouton paramétrable de la palette produisant une commande.
 */
public class KeypadButton extends JButton implements Refreshable, ActionListener, MouseListener {

	/**
	 * Sized from the bounds at creation, so it must be created after setFixedSize.
	 */
	private BufferedImage image;
	/**
	 * Graphics of image, shared with paintSymbol and drawShape through getBufferGraphics.
	 */
	private Graphics2D g;
	/**
	 * When non-null, setSize derives the width from the content instead of using the default tool
	 * width.
	 */
	private MathNode element = null;
	/**
	 * Empty means actionPerformed falls back to "insere".
	 */
	private String action = "";
	/**
	 * Used as the command argument, and recorded in AppConfig.lastCommand by triggerAction.
	 */
	private String infoBoite = "";
	private MathNode arg1 = null;
	private String label;
	private String toolTip;
	private MathNode shape;
	/**
	 * Position of this button inside a completion popup; it stays -1 until setIndice is called.
	 */
	private int indice = -1;
	public Border b;
	/**
	 * Set by setBackgroundAvecType and used as the outer line colour in unhighlight; type 'I'
	 * leaves it unchanged.
	 */
	private Color c;
	public Color col;
	private MathNode shapeColor;
	/**
	 * Colour letter: 'X', 'E', 'M', 'O', 'T' and 'I' have their own colours, and any other letter
	 * uses the fallback.
	 */
	private char type;
	/**
	 * taillePlus is 65% of taille, with integer division: 100 gives 65 and 80 gives 52.
	 */
	public int taille, taillePlus;
	public boolean bordered;
	/**
	 * Lets mouseExited keep the thick border while the button is highlighted.
	 */
	public boolean met_en_surbrillance = false;
	/**
	 * Extra width read from the "extraLargeur" attribute, 0 when absent; setSize adds it last.
	 */
	private int destopB = 0;

	/**
	 * No label and no element, so setSize keeps the default scaled tool width.
	 */
	public KeypadButton() {
		type = 'O';
		setSize(100);
	}

	public KeypadButton(String pLabel) {
		label = pLabel;
		type = 'O';
		setText(pLabel);
		setSize(100);
		bordered = false;
	}

	public KeypadButton(MathNode pElement, MathNode pShapeColor, int pTaille) {
		element = pElement;
		type = 'I';
		label = "";
		toolTip = MathNode.getAttributeString(element, LabelKeys.labelBubble);
		arg1 = null;
		Font f;
		shape = null;

		// Sizes under 80 get a 9-point font; for example, 60 gives 9 and 100 gives 14.
		int fontSize = 14;
		if (pTaille < 80) fontSize=9;
		// Compared by reference, so the font is plain only when the bold attribute is exactly
		// labelNormal; otherwise it is bold.
		if (element != null && MathNode.getAttributeNode(element, LabelKeys.labelBold)==LabelKeys.labelNormal) {
			  f = new Font(StyleAttrs.mathFontName, Font.PLAIN, fontSize);
		} else { 
				f = new Font(StyleAttrs.mathFontName, Font.BOLD, fontSize);
		}
		setFont(f);

		destopB = MathNode.getAttributeIntOr(element,"extraLargeur",0);
		MathNode a = MathNode.getAttributeNode(element, LabelKeys.labelImageAddress);
		// Content priority: an icon address first, then a symbol shape, then an expression, then
		// plain text.
		if (a != null) {
			URL u = ImageElement.class.getResource("/com/aristod/ressources/appicons/" + MathNode.toTrimmedString(a));
			// A missing resource is only logged, and the button then has no icon.
			if (u==null) {
				Log.logError("Icone non trouvée : " + MathNode.toTrimmedString(a));
			} else {
				setIcon(new ImageIcon(u));
			}
		} else {
			String myEqua =MathNode.getAttributeString(element, LabelKeys.labelExpression);
			shape = MathNode.getAttributeNode(element, LabelKeys.labelSymbol);
			// With neither an expression nor a symbol, the text attribute becomes the label.
			if (myEqua.isEmpty() && shape == null) {
				label = MathNode.getAttributeString(element, LabelKeys.labelText);
			} else if (shape!=null) {
				shapeColor = pShapeColor;
			} else {
				arg1 = MathNode.parseStr(null,myEqua,true, "");
			}
		}

		setAction(MathNode.getAttributeString(element, LabelKeys.labelCommand));
		setInfoBoite(MathNode.getAttributeString(element, LabelKeys.labelInfo));

		setSize(pTaille);
		bordered = false;
	}

	/**
	 * bordered becomes true only after setSize, so the compound border in unhighlight is skipped;
	 * setBordersAvecType then applies the thin type border.
	 */
	public KeypadButton(MathNode pArg1, String pLabel, String pInfoBoite, char pType, int pTaille) {
		type = pType;
		label = pLabel;
		setText(pLabel);
		setArg1(pArg1);
		setInfoBoite(pInfoBoite);
		setSize(pTaille);
		bordered = true;
		setBordersAvecType();
	}

	private void setSize(int pT) {
		taille = pT;
		taillePlus = 65 * taille / 100;
		addMouseListener(this);
		setMargin(new Insets(0, 0, 0, 0));
		unhighlight();
		int h = PaletteSizes.getToolHeight(taille);
		int w = PaletteSizes.getScaledToolHeight(taille);
		if (element != null) {
			if (arg1 != null) {
				// The expression width at taillePlus plus a quarter of the tool width, but never
				// less than two thirds of the tool width.
				int larg = arg1.getValueAt(taillePlus) + PaletteSizes.getScaledToolHeight(taille)/4;
				w = Math.max(2*PaletteSizes.getScaledToolHeight(taille)/3,larg);
			} else if (label.equals(" ")) {
				w = PaletteSizes.getScaledToolHeight(taille)/3;
			} else if (!label.isEmpty()) {
				if (label!=null && label!="") { setText(Translator.translate(label)); }
				// Text width plus a quarter: 40 px of text gives 50, unless the two-thirds minimum
				// is larger.
				int s = FontDesignMetrics.getMetrics(getFont()).stringWidth(getText());
				int larg = s + s/4;
				w = Math.max(2*PaletteSizes.getScaledToolHeight(taille)/3,larg);
			}
		}
		// "toDec" shows no text and uses an icon that matches the current decimal separator.
		if (label != null && label.equals("toDec")) {
			setText("");
			String dec = Symbol.textOf(OperatorNames.decimalSeparator);
			if (dec.equals(",")) {
				setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/fracDec_coma.png")));
			} else {
				setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/fracDec.png")));
			}
		}
		if (toolTip != null && !toolTip.isEmpty()) { setToolTipText(Translator.translate(toolTip)); }
		if (destopB != 0) w = w + destopB;
		setFixedSize(w,h);
		// setFixedSize has already set the bounds, so the buffer gets the final width and height;
		// a zero dimension would make BufferedImage throw.
		createBuffer();
		if (arg1 != null) {
			paintSymbol(taillePlus);
		} else if (shape != null) {
			drawShape(shape, true, ColorPalette.fillColor(shapeColor), Color.black, 0, 0, w, h, 0, 0);
		}
		MathNode col = MathNode.getAttributeNode(element, LabelKeys.labelBorderColor);
		// The optional border colour is drawn as a rectangle inset 3 px on each side.
		if (col != null) drawShape(LabelKeys.labelRec, false,Color.black,ColorPalette.fillColor(col),3,3,w-6,h-6,6,6);
		// 0 is SwingConstants.CENTER, so text is centred on both axes.
		setHorizontalTextPosition(0);
		setVerticalTextPosition(0);

		// Not focusable, so pressing the button leaves keyboard focus where it was.
		setFocusable(false);

		addActionListener(this);
	}

	/**
	 * Equal preferred, minimum and maximum sizes stop layouts from resizing the button. setBounds
	 * makes getWidth and getHeight valid at once.
	 */
	public void setFixedSize(int width, int height) {
		Dimension dim = new Dimension(width, height);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		setBounds(0, 0, width, height);
	}

	public void resizeIfNeeded() {
		// Recreates the buffer when the current size differs from the nominal tool size for
		// taille.
		if (getWidth() != PaletteSizes.getScaledToolHeight(taille) || getHeight() != PaletteSizes.getToolHeight(taille)) createBuffer();
	}
	
	public void paint(Graphics gr) {
		super.paint(gr);
		// Centres the image: a 70 px button with a 60 px image draws it at x = 35 - 30 = 5.
		gr.drawImage(image, getWidth() / 2 - image.getWidth() / 2, getHeight() / 2 - image.getHeight() / 2, this);
	}

	public void createBuffer(){
		image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		g = ((Graphics2D) image.getGraphics());
		g.setColor(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
		
	public Graphics2D getBufferGraphics(){
		return g;
	}
	
	public void setAction(String pAction) { action = pAction;	}
	
	public void setInfoBoite(String pInfoBoite) { infoBoite = pInfoBoite; }
	
	public MathNode getArg1() {	return arg1;}
	
	public void setArg1(MathNode pArg1) { arg1 = pArg1; }
	
	/**
	 * Sets the background, and the border colour c, from type; 'I' uses the public col field.
	 */
	public void setBackgroundAvecType() {
		if (type == 'X') {
			setBackground(ColorPalette.brightYellow);
			c = ColorPalette.darkGrey;
		} else if (type == 'E') {
			setBackground(ColorPalette.paleGreen);
			c = ColorPalette.darkGreen;
		} else if (type == 'M') {
			setBackground(ColorPalette.paleRed);
			c = ColorPalette.darkRed;
		} else if (type == 'O') {
			setBackground(ColorPalette.lightGrey);
			c = ColorPalette.darkGrey;
		} else if (type == 'T') {
			setBackground(ColorPalette.paleCyan);
			c = ColorPalette.blue;
		} else if (type == 'I') {
			setBackground(col);
		} else {
			setBackground(ColorPalette.paleCyan);
			c = ColorPalette.darkGreen;
		}
	}

	/**
	 * 'M', 'O' and 'T' get their thick borders; every other type gets a 2 px dark green line.
	 */
	public void highlight() {
		setBackgroundAvecType();
		met_en_surbrillance = true;
		if (type == 'M') {
			setBorder(ColorPalette.thickRedBorder);
		} else if (type == 'O') {
			setBorder(ColorPalette.thickGreyBorder);
		} else if (type == 'T') {
			setBorder(ColorPalette.thickBlueBorder);
		} else {
			setBorder(BorderFactory.createLineBorder(ColorPalette.darkGreen, 2));
		}
	}

	public void unhighlight() {
		setBackgroundAvecType();
		met_en_surbrillance = false;
		// Only bordered buttons get the double line: 1 px in c outside, 1 px white inside.
		if (bordered) {
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(c, 1),
					BorderFactory.createLineBorder(Color.white,1)));
		}
	}

	/**
	 * 'O' and 'X' share the grey border; unknown types and 'I' get no border.
	 */
	public void setBordersAvecType() {
		if (type == 'M') {
			b = ColorPalette.thinRedBorder;
		} else if (type == 'O' || type == 'X') {
			b = ColorPalette.thinGreyBorder;
		} else if (type == 'T') {
			b = ColorPalette.thinBlueBorder;
		} else if (type == 'E') {
			b = ColorPalette.thinGreenBorder;
		} else {
			b = null;
		}
		setBorder(b);
	}
		
	@Override
	public void actionPerformed(ActionEvent e) {
		// The grandparent must implement ScreenProvider, or this cast throws ClassCastException.
		ScreenProvider parent = (ScreenProvider) getParent().getParent();
		if (parent instanceof CompletionPopup) {
			((CompletionPopup) parent).selectChoice(indice, true);
			triggerAction("action");
		} else if (parent instanceof SearchReplacePanel) {
			// Inside a search-replace panel the click does nothing.
			return;
		} else {
			String myAction = action;
			if (action.equals("")) myAction = "insere";
			DocumentPanel screen = getScreen();
			CommandHandler act;
			act = new CommandHandler(screen.currentDocument,myAction,infoBoite,"",0,0);
			if (act.processCommand()) screen.handleAction(act);
		}
	}
	
	private DocumentPanel getScreen() {
		ScreenProvider parent = (ScreenProvider)getParent().getParent();
		return parent.getScreen();
	}
	
	public void triggerAction(String src) {
		DocumentPanel screen = getScreen();
		// Recorded on every call, even when no command runs.
		AppConfig.lastCommand = infoBoite;
		// With hasNoCaps set, only the "action" source runs the command; a "mouse" hover just
		// records lastCommand.
		if (!AppConfig.hasNoCaps || src.equals("action")) {
			CommandHandler act;
			if (AppConfig.hasNoCaps) {
				// Resets the document to its default mode and clears modeFlag before the command
				// runs.
				screen.currentDocument.currentMode = screen.currentDocument.defaultMode;
				screen.currentDocument.modeFlag = false;
			}
			act = new CommandHandler(screen.currentDocument,"autrement",infoBoite,"",0,0);
			if (act.processCommand()) screen.handleAction(act);
		}
	}

	@Override
	public void refresh() {
		// Only buttons whose direct parent is a BasePanel are re-translated.
		if (getParent() instanceof BasePanel) {
			if (label!=null && label != "") {setText(Translator.translate(label));}
			else setText(Translator.translate(getText()));
			if (toolTip!=null && toolTip != "") {setToolTipText(Translator.translate(toolTip));}
			else setToolTipText(Translator.translate(getToolTipText()));
			validate();
		}
	}

	public void paintSymbol(int taille) {
		// The renderer fits arg1 into the current button width and height at the given size.
		ExpressionRenderer.drawFitted(getBufferGraphics(), getArg1(), taille, getWidth(), getHeight(), 4);
	}
	
	public void drawShape(MathNode pShape, boolean contour, Color c1, Color c2, int x, int y, int w, int h, int larc, int harc) {	
		// Shapes are compared by reference; only labelSquare and labelRec lead to a render call.
		if (pShape == LabelKeys.labelSquare) {
			int size = 20;
			int ty = (h-size)/2;
			int tx = (w-size)/2;
			int ox = x+tx;
			int oy = y+ty;
			ExpressionRenderer.getRenderer().drawWithContext(null, getBufferGraphics());
		}
		
		if (pShape == LabelKeys.labelRec) {
			ExpressionRenderer.getRenderer().drawWithContext(null, getBufferGraphics());
		}
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		ScreenProvider parent = (ScreenProvider) getParent().getParent();
		if (parent instanceof CompletionPopup) {
			((CompletionPopup) parent).selectChoice(indice, false);
			triggerAction("action");
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		// Hovering always shows light yellow. With `popupFollowsHover`, hovering in a completion popup
		// also selects the choice and triggers with the "mouse" source.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setBackground(ColorPalette.lightYellow);
		ScreenProvider parent = (ScreenProvider) getParent().getParent();
		if (Preferences.popupFollowsHover) {
			if (parent instanceof CompletionPopup) {
				((CompletionPopup) parent).selectChoice(indice, false);
				triggerAction("mouse");
			}
		}
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
		// Restores the type background that was replaced by the hover colour.
		setBackgroundAvecType();
		// Highlighted buttons keep their thick border.
		if (bordered && !met_en_surbrillance)setBordersAvecType();
	}
	
	/**
	 * Builds a code from the event modifiers. Under premium, Meta counts as Ctrl and Alt is
	 * ignored. Example: Shift+Ctrl gives "A", Alt alone gives "A", Shift alone "S", Ctrl alone
	 * "C", none "".
	 */
	private static String getModifier(MouseEvent arg0) {
		int md = arg0.getModifiers();
		boolean ctrlPressed = (!AppConfig.isPremium && (md & InputEvent.CTRL_MASK) > 0) 
		|| (AppConfig.isPremium && (md & InputEvent.META_MASK) > 0) ;
		boolean shiftPressed = (md & InputEvent.SHIFT_MASK) > 0;
		boolean altPressed =  (!AppConfig.isPremium && (md & InputEvent.ALT_MASK) > 0);
		if ((shiftPressed && ctrlPressed) || altPressed) {
			return "A";
		} else if (shiftPressed) {
			return "S";
		} else if (ctrlPressed) {
			return "C";
		} else return "";
	}	
	
	public void mousePressed(MouseEvent arg0) {
		// Resolving the screen casts the grandparent first, so a non-ScreenProvider grandparent
		// throws even outside a popup.
		DocumentPanel screen = getScreen();
		ScreenProvider parent = (ScreenProvider) getParent().getParent();
		if (parent instanceof CompletionPopup) {
			((CompletionPopup) parent).selectChoice(indice, false);
			triggerAction("action");
			// Input is switched off before "expliquer" runs with the modifier code as its extra
			// argument.
			screen.currentDocument.setInputActive(false);		
			CommandHandler act;
			act = new CommandHandler(screen.currentDocument,"expliquer","",getModifier(arg0),0,0);
			if (act.processCommand()) screen.handleAction(act);
		}
	}

	public void mouseReleased(MouseEvent arg0) {}

	/**
	 * Must be set for completion-popup buttons so that selectChoice gets the right position.
	 */
	public void setIndice(int pIndice) {indice = pIndice;}
}
