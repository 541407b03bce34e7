/*
 * Shows one palette entry, built from a MathNode of attributes. The constructor reads a tooltip,
 * the boldness, an icon resource, a shape, a formula or a text label, and a command with its
 * parameter. configure then sizes the button and paints any formula or shape into an off-screen
 * ARGB image, which paint centres over the normal button drawing. A click runs actionPerformed,
 * which sends a CommandHandler to the focused document, reached through the ScreenProvider two
 * parents up. The state letter picks the background and border colours in updateColors and
 * updateBorder, and hover events switch between these and a highlight.
 */
package app.ui.palette;

import app.layout.ColorPalette;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.OperatorNames;
import app.layout.StyleAttrs;
import app.layout.Symbol;
import app.calc.Translator;
import app.render.ExpressionRenderer;
import app.text.Log;
import app.command.CommandHandler;
import app.ui.DocumentPanel;
import app.ui.PaletteSizes;
import app.ui.Refreshable;
import app.ui.toolbar.EditToolBarPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import sun.font.FontDesignMetrics;

public class PaletteButton extends JToggleButton implements Refreshable,ActionListener,MouseListener {
	private String label, tooltip;	
	private String suffix = "";
	public MathNode content = null;
	private String actionKey = "";
	private MathNode fraction = null;
	private MathNode iconSymbol;	
	public String parm= "";
	private int index = -1;
	public Border stateBorder;
	private Color borderColor;
	public Color fillColor;
	/**
	 * Substance node whose fill colour paints a shape icon; it is set only when the content has a
	 * shape attribute.
	 */
	private MathNode substanceHouse;
	private String variant;
	/**
	 * Only the constructor sets this, to 'I'; updateColors and updateBorder give 'I' and any
	 * unlisted letter their own branches.
	 */
	private char state; // (normal), I(nitial), M(odified)...
	public int size;
	/**
	 * 65% of size, using integer division: size 30 gives 1950/100 = 19. It is the rendering size
	 * for formulas.
	 */
	public int halfSize;
	public boolean hovered;
	public boolean locked = false;
	/**
	 * Pixels added to the computed cell width, read from the "extraLargeur" attribute with 0 as
	 * the default.
	 */
	private int extraLarge = 0;
	/**
	 * Off-screen image sized to the button when createBuffer runs; bg is the Graphics2D that draws
	 * on it.
	 */
	private BufferedImage toolbarImg;
	private Graphics2D bg;
	/**
	 * Picks what the button shows, in this order: an image resource if an image address exists,
	 * else a shape, else a parsed formula. Text is used only when the formula is empty and no
	 * shape is given.
	 */
	public PaletteButton(MathNode node, MathNode substance,int originalSize) {
		content=node;
		state='I';// initial state		
		label="";
		tooltip = MathNode.getAttributeString(content, LabelKeys.labelInfo);
		fraction=null;
		iconSymbol=null;
		Font font;
		MathNode mn = null;
		// The font is plain only when the bold attribute is exactly the labelNormal node, compared
		// by identity; null content or any other value gives bold.
		if (content != null && ((mn = MathNode.getAttributeNode(content,LabelKeys.labelBold)) == LabelKeys.labelNormal))
			font = new Font(StyleAttrs.mathFontName, Font.PLAIN,14); 
		else font = new Font(StyleAttrs.mathFontName, Font.BOLD,14); 		
		setFont(font); 	
		extraLarge = MathNode.getAttributeIntOr(content, "extraLargeur",0);	
		MathNode bg = MathNode.getAttributeNode(content, LabelKeys.labelImageAddress);
		if (bg != null) {
			// The attribute is a file name resolved in the app icon resource folder; a missing
			// resource is only logged, and the button gets no icon.
			URL url = ImageElement.class.getResource("/com/aristod/ressources/appicons/" + MathNode.toTrimmedString(bg));
			if (url == null)
				Log.logError("Icone non trouvée : "+MathNode.toTrimmedString(bg));
			else setIcon(new ImageIcon(url));
		}			
		else {		
			String formula=MathNode.getAttributeString(content, LabelKeys.labelExpression);
			iconSymbol=MathNode.getAttributeNode(content,LabelKeys.labelShape);			
			if (formula.isEmpty() && iconSymbol == null) label=MathNode.getAttributeString(content, LabelKeys.labelText);
			else if (iconSymbol != null) substanceHouse=substance; 
			else fraction=MathNode.parseStr(null, formula, true, "");			
		}		
		setActionKey(MathNode.getAttributeString(content, LabelKeys.labelCommand));
		setActionTarget(MathNode.getAttributeString(content, LabelKeys.labelParameter));
		// Must run after the content fields are set, because it sizes and paints from fraction,
		// label and iconSymbol.
		configure(originalSize);
		hovered=false;
	}
	/**
	 * Height comes from PaletteSizes. Width starts at the scaled tool height, and for a formula or
	 * non-blank label it becomes the larger of two thirds of that width and the content width plus
	 * a quarter. A single-space label gets a third.
	 */
	private void configure(int originalSize) {
		size = originalSize;
		halfSize = 65*originalSize/100;
		addMouseListener(this);
		setMargin(new Insets(0,0,0,0));
		applyBorder();
		int cellHeight = PaletteSizes.getToolHeight(size);
		int cellWidth = PaletteSizes.getScaledToolHeight(size);
		if (content != null) {
			if (fraction != null) {
				// Example: a base width of 40 and a 50 px formula give 50 + 10 = 60, so max(26,
				// 60) = 60.
				int fractionLength = fraction.getValueAt(halfSize) + (cellWidth / 4);
				cellWidth = Math.max((2 * cellWidth) / 3, fractionLength);
			} else if (label.equals(" "))  cellWidth = cellWidth / 3;
			else if (!label.isEmpty()) {
				if (label != null && label != "") setText(Translator.translate(label));
			    // Measures the translated text in the button font and adds a quarter, so 40 px of
			    // text gives 50.
			    FontMetrics fm = FontDesignMetrics.getMetrics(getFont());	
			    int length = fm.stringWidth(getText());
			    int labelLength =length+(length/4);
				cellWidth = Math.max((2 * cellWidth) / 3,labelLength);				
			}
		}
		// "toDec" swaps its text for one of two icons, chosen by whether the decimal separator is
		// a comma. The width above was still computed from the translated text.
		if (label != null && label.equals("toDec")) {
			setText("");
			if (Symbol.textOf(OperatorNames.decimalSeparator).equals(","))
			setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/fracDec_coma.png")));
			else setIcon(new ImageIcon(EditToolBarPanel.class.getResource("/com/aristod/ressources/appicons/fracDec.png")));			
		}		
		if (tooltip != null && !tooltip.isEmpty()) 
			setToolTipText(Translator.translate(tooltip));
		if (extraLarge != 0) cellWidth += extraLarge;
		// setBounds here gives the button the size that createBuffer reads; a zero size would make
		// the BufferedImage constructor throw.
		setButtonSize(cellWidth,cellHeight); 
		createBuffer();
		if (fraction != null) 
			renderFrame(halfSize);		
		else if (iconSymbol != null) 
			drawIcon(iconSymbol,true,ColorPalette.fillColor(substanceHouse),Color.black, 0, 0, cellWidth, cellHeight, 0, 0);		
		MathNode border = MathNode.getAttributeNode(content, LabelKeys.labelBorderColor);
		// A border colour attribute draws a rounded frame inset 3 px on every side, so width and
		// height shrink by 6.
		if (border != null) drawIcon(LabelKeys.labelRounded,false,Color.black, ColorPalette.fillColor(border), 3, 3, cellWidth-6, cellHeight-6, 6, 6);
		setHorizontalTextPosition(SwingConstants.CENTER); 
		setVerticalTextPosition(SwingConstants.CENTER);
		setFocusable(false); 
		addActionListener(this);		
	}
	public void setButtonSize(int cellWidth, int cellHeight) {
		Dimension dimension = new Dimension(cellWidth, cellHeight);
		setPreferredSize(dimension);
		setMinimumSize(dimension);
		setMaximumSize(dimension);
		setBounds(0,0,cellWidth,cellHeight);			
	}
	/**
	 * Draws the normal button, then the buffer centred using integer halves of the size
	 * differences.
	 */
	public void paint(Graphics g) {
        super.paint(g);
        g.drawImage(toolbarImg, this.getWidth() / 2 - toolbarImg.getWidth()/2, this.getHeight() / 2 - toolbarImg.getHeight()/2, this);    
    }
	/**
	 * Replaces the image and its graphics, which drops anything drawn before, so drawing must come
	 * after this call.
	 */
	public void createBuffer() {
		toolbarImg = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
		bg = (Graphics2D)toolbarImg.getGraphics();		
		bg.setColor(Color.black);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
	public Graphics2D getBufferGraphics() {
		return bg;
	}
	/**
	 * "toDec" keeps empty text because it shows an icon. A label is translated from its key;
	 * otherwise the current text is used as its own key. The suffix and tooltip are applied after
	 * that.
	 */
	public void refresh() {
		if (label != null && label.equals("toDec")) setText("");
		else if (label != null && label != "") setText(Translator.translate(label));
		else setText(Translator.translate(getText()));
		if (!suffix.equals("")) setText(getText()+suffix);
		if (tooltip != null && !tooltip.isEmpty()) 
			setToolTipText(Translator.translate(tooltip));
		validate();
	}
	
	/**
	 * An empty action key falls back to a default command string. The document panel handles the
	 * command only when processCommand returns true.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = actionKey.equals("") ? "insere":actionKey; 
		DocumentPanel model = getScreen();
		CommandHandler info = new CommandHandler(model.currentDocument,command,parm,"",0,0);
		if (info.processCommand())
			model.handleAction(info);
	}
	/**
	 * Expects the grandparent to implement ScreenProvider, as PaletteTab does; any other hierarchy
	 * makes this cast throw ClassCastException.
	 */
	private DocumentPanel getScreen() {
		return ((ScreenProvider)(getParent().getParent())).getScreen();
	}
	/**
	 * Fits the parsed formula into the buffer at the button's current size; configure calls this
	 * only when fraction is non-null.
	 */
	public void renderFrame(int size) {
		ExpressionRenderer.drawFitted(getBufferGraphics(), getFraction(),size,getWidth(),getHeight(),4);
	}	
	/**
	 * Shapes are compared by identity: only the square and rounded shapes draw through the shared
	 * renderer onto the buffer graphics, and any other shape draws nothing.
	 */
	public void drawIcon(MathNode icon,boolean block, Color fillColor,Color foreground,int x, int y, int width, int height,int dx, int dy) {
		if (icon == LabelKeys.labelSquare) {	
			int dim=20;			
			int tx=(height-dim)/2,ty = x + (width-dim)/2, th = y+tx;			
			ExpressionRenderer.getRenderer().drawWithContext(null, getBufferGraphics());
		}
		if (icon == LabelKeys.labelRounded) {
			ExpressionRenderer.getRenderer().drawWithContext(null, getBufferGraphics());
		}	
	}	
	@Override
	public void mouseClicked(MouseEvent e) {		
	}
	/**
	 * Hover highlight; mouseExited restores the state colour through updateColors.
	 */
	public void mouseEntered(MouseEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setBackground(ColorPalette.lightYellow);
	}
	/**
	 * The state border is reapplied only when hovered is set and locked is not.
	 */
	public void mouseExited(MouseEvent e) {
		updateColors();
		if (hovered && !locked) updateBorder();						
	}
	public void mousePressed(MouseEvent e) {		
	}
	@Override
	public void mouseReleased(MouseEvent e) {		
	}	
	public void setIndex(int i) {
		index = i;
	}	
	public void setActionKey(String act) {
		actionKey = act;
	}	
	public void setActionTarget(String param) {
		parm = param;
	}	
	public MathNode getFraction () {
		return fraction;		
	}	
	/**
	 * Calls updateColors first so borderColor matches the state, then unlocks. Only when hovered
	 * does it set a 1 px border-colour line around a 1 px white line; otherwise the current border
	 * stays.
	 */
	public void applyBorder() {
		updateColors();
		locked = false;
		if (hovered) {
			setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(borderColor, 1),
			BorderFactory.createLineBorder(Color.white, 1)));			
		}
	}
	/**
	 * 'I' and unlisted letters clear the border to null.
	 */
	public void updateBorder() {
		if (state == 'M') stateBorder=ColorPalette.thinRedBorder;//modification
		else if (state == 'O' || state == 'X') stateBorder=ColorPalette.thinGreyBorder;//ok,cancelled
		else if  (state == 'T') stateBorder=ColorPalette.thinBlueBorder;//test
		else if  (state == 'E') stateBorder=ColorPalette.thinGreenBorder;//exe
		else stateBorder=null;
   		setBorder(stateBorder);
	}
	/**
	 * 'I' uses fillColor and leaves borderColor unchanged; any unlisted letter gets pale cyan with
	 * a dark green border.
	 */
	public void updateColors() {
		if (state == 'X') {//cancel				
			setBackground(ColorPalette.brightYellow);
			borderColor=ColorPalette.darkGrey;
		} else if (state == 'E') {
			setBackground(ColorPalette.paleGreen);//success				
			borderColor=ColorPalette.darkGreen;
		} else if (state == 'M') {
			setBackground(ColorPalette.paleRed);//modified				
			borderColor=ColorPalette.darkRed;
		} else if (state == 'O') {
			setBackground(ColorPalette.lightGrey);//ok				
			borderColor=ColorPalette.darkGrey;
		} else if (state == 'T') {
			setBackground(ColorPalette.paleCyan);							
			borderColor=ColorPalette.blue;
		} else if (state == 'I')				
			setBackground(fillColor);//initial			
		else {
			setBackground(ColorPalette.paleCyan);						
			borderColor=ColorPalette.darkGreen;
		}
	}
	public void setVariant(String v) {
		variant = v;
	}
}
