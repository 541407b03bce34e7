/*
 * Hosts the editor's documents in a Swing panel: it keeps a front-first stack of open documents,
 * plus extra palette documents on the "principal" panel, renders the current one into an offscreen
 * image, and turns key and mouse events into CommandHandler objects. Each event handler builds a
 * command from an action name, an argument and a one-letter modifier signature, calls
 * processCommand, and, when that returns true, passes the command to handleAction. handleAction
 * reads the command's code to choose what to redraw: only the caret, the primary or secondary
 * selection, the input overlay, or the whole image. It then schedules a repaint that copies the
 * image to the screen. Selection outlines come from walking a path through the layout tree into
 * lists of rectangles kept on the document. The caret and selection are taken off the image by
 * drawing them a second time, and the dirtyStyle and resultReady flags record whether each one is
 * currently on the image.
 */
package app.ui;

import app.calc.AppConfig;
import app.calc.Preferences;
import app.calc.Translator;
import app.command.CommandHandler;
import app.command.EditorView;
import app.command.ScrollKeys;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ExprOps;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.render.ExpressionRenderer;
import app.render.SymbolPainter;
import algebra.dynamic.rules.TableButtons;
import app.text.Dialogs;
import app.text.Log;
import app.text.Trace;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The constructor registers the panel as its own key, mouse and motion listener; the popup-menu
 * callbacks at the end are empty.
 */
public class DocumentPanel extends JPanel implements KeyListener, MouseListener, MouseMotionListener, PopupMenuListener
{
	

    // Graphisme, document courant et image en mémoire.
	public	Graphics2D graphics;
	/**
	 * Every event handler and drawing method works on this document. closeDocument can leave it
	 * null, and paint and handleAction then return without doing anything.
	 */
	public	EditorBlock    currentDocument;
	/**
	 * Backing image for all drawing. initGraphics recreates it only when it is null or
	 * needsRebuild is set, so its size can lag behind the panel's; paint checks for that.
	 */
	private	BufferedImage offscreen;
	
	
	// Liste des documents ouverts.
	public	EditorBlock[] documentStack;
	

	// Panneaux de la palette.
	public	EditorBlock homeDocument = null;
	/**
	 * Like homeDocument, these palette documents exist only on the panel named "principal".
	 * metaDocument, choiceDocument, generalChoiceDocument and inputZoneDocument are also skipped
	 * when the first current document is an image element, so any of them may be null.
	 */
	public	EditorBlock explorerDocument = null;
	public	EditorBlock metaDocument = null;
	public	EditorBlock choiceDocument = null;
	public	EditorBlock generalChoiceDocument = null;
	public	EditorBlock inputZoneDocument = null;
	public	EditorBlock translationDocument = null;

	
		
	/**
	 * The constructor also adds this as the panel's focus listener, and mousePressed tells it that
	 * this panel was the last one clicked. drawCursorHighlight draws a caret only while it reports
	 * this panel as focused.
	 */
	public	FocusTracker windowManager;			// superviseur de focus frame.
	
	/**
	 * mousePressed, handleAction and clearCanvas use it, so setController must run before any of
	 * them.
	 */
	public	PaletteHost controller;						// contrôleur de palette
	public	String panelName;						// nom du panel
	
	
	// Recrée l'image en mémoire au prochain initGraphics().
	public	boolean needsRebuild = false;

	
	public	EditorView mainWindow = null;

	
	/**
	 * The size is set before the documents and the offscreen image are built. The documents use
	 * width_p and height_p, and the image uses getWidth() and getHeight(); a zero width or height
	 * makes BufferedImage throw IllegalArgumentException.
	 */
	public 	DocumentPanel(EditorView composant, String nom2, FocusTracker fenetreMaitre, int width_p, int height_p)
	{
		needsRebuild = false;
			
		mainWindow = composant;

		// Nom de l'éditeur, comme "principal" ou "vue".
		panelName = nom2;

		// Dimensions du panneau.
  	    setSize(width_p, height_p);
		
		windowManager = fenetreMaitre;
		
		// On crée les documents de la palette (si nécessaire).
  	    if (panelName.equals("principal"))
  	    {
			// closeDocument falls back to homeDocument when the last open document closes and a
			// home page applies.
			homeDocument = new EditorBlock(this,width_p,height_p,mainWindow,panelName,"accueil");
  	   }

		// On crée un document vide.
  	   currentDocument = new EditorBlock(this,width_p,height_p,mainWindow,panelName,"document");

		if (panelName.equals("principal"))
		{
			// The principal panel can hold AppConfig.fontScale open documents; with a value of 4,
			// newDocument refuses a fifth because slot 3 is already taken. Other panels get a
			// single slot.
			documentStack  = new EditorBlock[AppConfig.fontScale];
			explorerDocument = new EditorBlock(this,width_p,height_p,mainWindow, panelName,"explorateur");
			
			// Each palette document is guarded separately by the same image-element test on the
			// document created just above.
			if (!currentDocument.isImageElement())
			{
				metaDocument = new EditorBlock(this,width_p,height_p,mainWindow, panelName,"meta");
			}
			if (!currentDocument.isImageElement())
			{
				choiceDocument = new EditorBlock(this, width_p, height_p, mainWindow, panelName, "choix");
			}
			if (!currentDocument.isImageElement())
			{
				generalChoiceDocument = new EditorBlock(this, width_p, height_p, mainWindow, panelName, "choixGen");
			}
			
			if (!currentDocument.isImageElement())
			{
				inputZoneDocument = new EditorBlock(this,width_p,height_p,mainWindow,panelName,"zonedesaisie");
			}
		
			translationDocument = new EditorBlock(this,width_p,height_p,mainWindow,panelName,"traduction");
				
  	    }
  	    else
  	    	documentStack  = new EditorBlock[1];


  	    
		// chaque élt devient nul
		for (int i = 0; i < documentStack.length; i++)
			documentStack[i] = null;

				

		// currentDocument must exist at this point, since initGraphics sets its title font on the
		// new graphics.
		initGraphics();

		// écouteurs clavier/souris.
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		
		// pour un clavier actif.
		setFocusable(true);
		// The focus tracker learns about this panel's focus changes directly from Swing.
		addFocusListener(windowManager);
		
		// With focus traversal keys disabled, Tab and Shift+Tab arrive in keyPressed instead of
		// moving the focus elsewhere, and keyPressed turns them into inserting four spaces.
		setFocusTraversalKeysEnabled(false);
			
	}
	
	
	// Change le document courant.
	public	void setCurrentDocument(EditorBlock document)
	{
		// Null is accepted and only logged; closeDocument can install null through here.
		if (document == null)
			Log.log("etat", "setEtatZone, etat=null");
		else
			Log.log("etat", "setEtatZone, typePEdix="+document.tagName+" typeEtat="+document.elementName+" "+AppConfig.describeSession(document));

		currentDocument = document;
	}
	
	
	// Ajoute une zone de la sélection selon son type.
	private	void addRegion(int target, int x1, int y1, int x2, int y2, MathNode kind)
	{
		// Picks shape and colour from the region kind and the target list. Math is a box in the
		// primary colour for target 1 and the secondary colour otherwise. Text uses LINE_SHAPE
		// with no colour for target 1. Cells use a box with no colour, empty regions become math
		// boxes only while Preferences.isActive(), and any other kind adds nothing.
		// TEXT_REGION_ALL acts like TEXT_REGION except that highlightMode forces ALT_COLOR
		// whatever the target.
		if (kind == LabelKeys.MATH_REGION)
		{
			if (target == 1)
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.BOX_SHAPE, LabelKeys.PRIMARY_COLOR, LabelKeys.MATH_REGION);
			else
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.BOX_SHAPE, LabelKeys.SECONDARY_COLOR, LabelKeys.MATH_REGION);
		}
		else if (kind == LabelKeys.TEXT_REGION)
		{
			if (target == 1)
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.LINE_SHAPE, null, LabelKeys.TEXT_REGION);
			else
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.LINE_SHAPE, LabelKeys.SECONDARY_COLOR, LabelKeys.TEXT_REGION);
		}
		else if (kind == LabelKeys.TEXT_REGION_ALL)
		{
			if (currentDocument.highlightMode)
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.LINE_SHAPE, LabelKeys.ALT_COLOR, LabelKeys.TEXT_REGION);
			else if (target == 1)
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.LINE_SHAPE, null, LabelKeys.TEXT_REGION);
			else
				addStyledRegion(target, x1, y1, x2, y2, LabelKeys.LINE_SHAPE, LabelKeys.SECONDARY_COLOR, LabelKeys.TEXT_REGION);
		}
		else if (kind == LabelKeys.CELL_REGION)
			addStyledRegion(target, x1, y1, x2, y2, LabelKeys.BOX_SHAPE, null, LabelKeys.CELL_REGION);
		else if (kind == LabelKeys.EMPTY_REGION && Preferences.isActive())
			addStyledRegion(target, x1, y1, x2, y2, LabelKeys.BOX_SHAPE, null, LabelKeys.MATH_REGION);
	}
	
	
	// Ajoute le rectangle à la liste de zones 1 (sélection) ou 2 (sélection secondaire).
	private	void addStyledRegion(int target, int x1, int y1, int x2, int y2, MathNode shape, MathNode color, MathNode kind)
	{
		// Corners become origin plus size: (10,20)-(50,35) gives a Cell of 10, 20, 40, 15, bundled
		// with shape, colour and kind. Target 1 goes to pendingResult, target 2 to pendingAction,
		// and any other target is dropped.
		MathNode region = Cell.appendListOf3(new Cell(x1, y1, x2 - x1, y2 - y1), shape, color, kind);
		if (target == 1)
			currentDocument.pendingResult = Cell.append2(currentDocument.pendingResult, region);
		else if (target == 2)
			currentDocument.pendingAction = Cell.append2(currentDocument.pendingAction, region);
	}
	
	
	/**
	 * Builds the rectangles for the main selection. The negated scroll offsets turn layout
	 * coordinates into panel coordinates: offsetY 120 moves a box at y 300 to y 180.
	 */
	public	void updateRegionOne()
	{
		buildSelectionRegion(1, currentDocument.current, currentDocument.selectedElement, -currentDocument.offsetX, -currentDocument.offsetY);
	}
	
	
	/**
	 * Does the same for tempSelection into the secondary list, which flushSecondaryRegion draws.
	 */
	public	void updateRegionTwo()
	{
		buildSelectionRegion(2, currentDocument.current, currentDocument.tempSelection, -currentDocument.offsetX, -currentDocument.offsetY);
	}
	
	
	// Construit les zones d'une sélection math ou texte.
	public	void buildSelectionRegion(int target, MathNode root, MathNode selection, int dx, int dy)
	{
		// The selection's head tag picks the walker and its tail is the path; a selection with any
		// other head adds no rectangles.
		if (Cell.car(selection) == LabelKeys.MATH_REGION)
			buildMathRegion(target, root, Cell.cdr(selection), dx, dy);
		else if (Cell.car(selection) == LabelKeys.TEXT_REGION)
			buildTextRegion(target, root, Cell.cdr(selection), dx, dy);
	}
	
	
	// Sélection dans un texte : suit le chemin puis entoure les éléments.
	private	void buildTextRegion(int target, MathNode box, MathNode path, int dx, int dy)
	{
		// The first path element is the child or item index used at this level. Boxes that are not
		// LayoutBlock store coordinates in base units, so every coordinate read from them goes
		// through scaleToZoom; a LayoutBlock's coordinates are used as they are.
		int index = Cell.carInt(path);
		boolean scaled = !(box instanceof LayoutBlock);

		// descend dans la boîte fille
		if (Cell.length(path) > 2)
		{
			// While the path has more than two elements, the walk enters the indexed child with
			// the rest of the path and the child's offset added. For example, path (2 0 5) enters
			// child 2 with path (0 5), which is then handled at that level. A missing child ends
			// the walk with no rectangle.
			MathNode child = Cell.nth(box.getSubscript(), index);
			if (child != null)
			{
				int x = Cell.carInt(child);
				int y = Cell.secondInt(child);
				if (scaled)
				{
					x = scaleToZoom(x);
					y = scaleToZoom(y);
				}
				buildTextRegion(target, Cell.third(child), Cell.cdr(path), dx + x, dy + y);
			}
			return;
		}

		MathNode type = box.getLeft();
		// In boxes of over 100 lines that are not simple, only the indexed item gets
		// TEXT_REGION_ALL and the others get TEXT_REGION, so highlightMode colours just that one
		// item.
		boolean manyLines = FormulaParser.lineCount(box) > 100;
		boolean plain = FormulaParser.isSimpleNode(type);
		// Called for this target before the walk adds its first rectangle.
		currentDocument.resetState(target, false);

		// When the box has a tertiary child list, only the item at the path index is outlined, as
		// a cell. Otherwise every item of the secondary list is outlined as text.
		MathNode items = box.getTertiaryChild();
		boolean marked = true;
		if (items == null)
		{
			items = box.getSecondaryChild();
			marked = false;
		}

		// position counts every item, line breaks and spacers included, so it lines up with the
		// path index even though those two kinds get no rectangle.
		for (int position = 0; items != null; items = Cell.cdr(items), position++)
		{
			MathNode item = Cell.car(items);
			MathNode node = Cell.third(item);
			if (node != LabelKeys.LINE_BREAK && node != LabelKeys.SPACER)
			{
				// Each item is padded by one pixel on every side. An item at x 10, baseline 50,
				// width 30, ascent 8 and descent 3 gives left 9, right 40, top 41 and bottom 54.
				int left = Cell.carInt(item) - 1;
				int base = Cell.secondInt(item);
				MathNode size = Cell.nth(item, 3);
				int width = Cell.carInt(size) + 2;
				int ascent = Cell.secondInt(size) + 1;
				int descent = Cell.thirdInt(size) + 1;
				int right = left + width - 1;
				if (scaled)
				{
					left = scaleToZoom(left);
					right = scaleToZoom(right);
				}
				int top = base - ascent;
				int bottom = base + descent;
				if (scaled)
				{
					top = scaleToZoom(top);
					bottom = scaleToZoom(bottom);
				}
				// In marked mode, every item other than the indexed one is skipped entirely.
				if (marked)
				{
					if (position == index)
						addRegion(target, dx + left, dy + top, dx + right, dy + bottom, LabelKeys.CELL_REGION);
				}
				else
					addRegion(target, dx + left, dy + top, dx + right, dy + bottom,
						manyLines && position != index && !plain ? LabelKeys.TEXT_REGION : LabelKeys.TEXT_REGION_ALL);
			}
		}

		// entoure les boîtes filles
		if (!plain && !marked)
		{
			// Child boxes are outlined only in unmarked, non-simple boxes. Their EMPTY_REGION kind
			// means addRegion draws them only while Preferences.isActive().
			for (MathNode entries = box.getSubscript(); entries != null; entries = Cell.cdr(entries))
			{
				MathNode entry = Cell.car(entries);
				if (entry != null)
				{
					int left = Cell.carInt(entry);
					int base = Cell.secondInt(entry);
					MathNode node = Cell.third(entry);
					// A child's extent is getCount wide, getFlags above its baseline and getDepth
					// below it, the same pair computeVerticalBounds adds up for the document
					// height.
					int right = left + node.getCount();
					if (scaled)
					{
						left = scaleToZoom(left);
						right = scaleToZoom(right);
					}
					int top = base - node.getFlags();
					int bottom = base + node.getDepth();
					if (scaled)
					{
						top = scaleToZoom(top);
						bottom = scaleToZoom(bottom);
					}
					// Hidden children get no outline.
					if (!FormulaParser.isHidden(node))
						addRegion(target, dx + left, dy + top, dx + right - 1, dy + bottom, LabelKeys.EMPTY_REGION);
				}
			}
		}
	}
	
	
	// Sélection math : suit le chemin puis regroupe les boîtes consécutives.
	private	void buildMathRegion(int target, MathNode box, MathNode path, int dx, int dy)
	{
		// zoom is passed to getStyle, getValueAt and getOffset. This method uses them as the
		// height above dy, the width, and the extent below dy of a box at the current line height.
		boolean scaled = !(box instanceof LayoutBlock);
		int zoom = currentDocument.lineHeight;

		// toute la boîte
		if (path == null)
		{
			currentDocument.resetState(target, false);
			// An empty path selects the box itself. That gives one rectangle from dx and dy minus
			// its height above, to dx plus its width and dy plus its extent below.
			addRegion(target, dx, dy - box.getStyle(zoom), dx + box.getValueAt(zoom), dy + box.getOffset(zoom), LabelKeys.MATH_REGION);
			return;
		}

		// A step that is itself a list holds, in its tail, the range of selected child indexes at
		// this level; any other step is a single index to descend into.
		MathNode step = Cell.car(path);
		if (step instanceof Cell)
		{
			// plage de boîtes filles
			currentDocument.resetState(target, false);
			MathNode range = Cell.cdr(step);
			// previous starts at -2 so the first index is never taken as consecutive. top and
			// bottom start at far sentinels so the first child's values replace them in the min
			// and max below.
			int previous = -2;
			int left = 0;
			int top = 1000000;
			int right = 0;
			int bottom = -1000000;
			int lastX = 0;
			boolean started = false;

			// A text range inside a labeled form starts the rectangle at the label, then moves
			// into the first child, unwraps the box and takes the range nested in the path for it.
			// Setting previous to -1 and started to true lets an inner range that begins at index
			// 0 extend the label's rectangle instead of closing it.
			if (Cell.car(range) == LabelKeys.TEXT_REGION && box.getLeft() == LabelKeys.LABELED_FORM)
			{
				MathNode label = Cell.car(box.getSecondaryChild());
				MathNode size = Cell.nth(label, 3);
				left = dx;
				top = dy + scaleToZoom(Cell.secondInt(label) - Cell.secondInt(size));
				bottom = dy + scaleToZoom(Cell.secondInt(label) + Cell.thirdInt(size));
				right = dx + scaleToZoom(Cell.carInt(label) + Cell.carInt(size));

				MathNode first = Cell.nth(box.getSubscript(), 0);
				if (first != null)
				{
					dx += scaleToZoom(Cell.carInt(first));
					dy += scaleToZoom(Cell.secondInt(first));
					box = FormulaParser.unwrap(box);
					range = Cell.cdr(Cell.car(Cell.cdr(range)));
					if (Cell.car(range) instanceof Cell)
						range = Cell.cdr(Cell.car(range));
					previous = -1;
					started = true;
				}
			}

			boolean isRow = box.getLeft() == LabelKeys.ROW_FORM;
			for (; range != null; range = Cell.cdr(range))
			{
				// Consecutive indexes share one rectangle and a gap closes it. The range (1 2 4)
				// gives one rectangle for children 1 and 2 and another for child 4.
				int index = Cell.carInt(range);
				MathNode child = Cell.nth(box.getSubscript(), index);
				if (child != null)
				{
					int x = Cell.carInt(child);
					int y = Cell.secondInt(child);
					MathNode node = Cell.third(child);
					if (scaled)
					{
						x = scaleToZoom(x);
						y = scaleToZoom(y);
					}
					int childX = dx + x;
					if (!started)
						left = childX;
					else if (index != previous + 1)
					{
						// rupture : on ferme la zone en cours
						addRegion(target, left, top, right, bottom, LabelKeys.MATH_REGION);
						left = childX;
					}
					else if (isRow && childX <= lastX)
					{
						// retour à la ligne dans une rangée
						addRegion(target, left, top, right, dy + y - node.getStyle(zoom), LabelKeys.MATH_REGION);
						// In a row form, a child that starts at or left of the previous one has
						// wrapped to a new line. The open rectangle is closed at the top of that
						// child, and top and bottom restart for the new line.
						left = childX;
						top = 1000000;
						bottom = -1000000;
					}
					lastX = childX;
					top = Math.min(top, dy + y - node.getStyle(zoom));
					bottom = Math.max(bottom, dy + y + node.getOffset(zoom));
					// right always comes from the latest child, so a rectangle ends where the last
					// child added to it ends.
					right = dx + x + node.getValueAt(zoom);
					previous = index;
					started = true;
				}
			}
			// Closes the last open rectangle; a range whose children are all missing adds nothing.
			if (started)
				addRegion(target, left, top, right, bottom, LabelKeys.MATH_REGION);
			return;
		}

		// descend dans la boîte fille
		int index = MathNode.getSize(step);
		// Here the step is a plain index, read with MathNode.getSize; a missing child adds no
		// rectangle.
		MathNode child = Cell.nth(box.getSubscript(), index);
		if (child != null)
		{
			int x = Cell.carInt(child);
			int y = Cell.secondInt(child);
			if (scaled)
			{
				x = scaleToZoom(x);
				y = scaleToZoom(y);
			}
			buildMathRegion(target, Cell.third(child), Cell.cdr(path), dx + x, dy + y);
		}
	}
	
	
	// Ouvre un nouveau document en tête de la liste.
	public	EditorBlock newDocument(boolean keepEmpty, MathNode source)
	{
		// The current document is returned instead of a new one when it is reusable and at least
		// one document is open, and either single-document mode is on or it is a blank level-0
		// document with no caption and keepEmpty is false. When the last slot is taken the stack
		// is full, so a translated message is shown and null is returned. Otherwise each entry
		// moves back one slot, which loses nothing since the last slot is empty.
		if (currentDocument != null)
		{
			if (currentDocument.isReusable() && countOpenDocuments() > 0)
			{
				if (AppConfig.singleDocumentMode)
					return currentDocument;

				// le document courant est vide : on le réutilise
				if (currentDocument.level == 0 && LayoutBlock.isBlank(currentDocument.current) && currentDocument.caption.equals("") && !keepEmpty)
					return currentDocument;
			}

			if (documentStack[AppConfig.fontScale - 1] != null)
			{
				Dialogs.show(currentDocument.rootElement,
					Translator.translateText(currentDocument.rootElement, "fermer_doc_avant") + "\n"
					+ Translator.translateText(currentDocument.rootElement, "maxi_doc_atteint"));
				return null;
			}

			for (int i = AppConfig.fontScale - 2; i >= 0; i--)
				documentStack[i + 1] = documentStack[i];
		}

		// The new document is sized to the panel's current size. When there was no current
		// document the stack is not shifted, and slot 0 is simply overwritten.
		setCurrentDocument(new EditorBlock(this, getWidth(), getHeight(), mainWindow, panelName, "document"));
		documentStack[0] = currentDocument;
		return currentDocument;
	}
	
	
	// Ferme le document en tête de la liste.
	public	EditorBlock closeDocument()
	{
		// Read before the stack shifts, because currentDocument is replaced afterwards. The method
		// always removes slot 0, so it expects the current document to be at the front, where
		// newDocument and selectDocumentAt put it. For example, [A, B, null] becomes [B, null,
		// null] and B becomes current.
		boolean backHome = AppConfig.hasHomePage(currentDocument.rootElement);

		for (int i = 0; i < AppConfig.fontScale - 1; i++)
			documentStack[i] = documentStack[i + 1];
		documentStack[AppConfig.fontScale - 1] = null;

		setCurrentDocument(documentStack[0]);
		// With no document left, homeDocument is shown only when a home page applies; otherwise
		// both currentDocument and the result are null.
		if (currentDocument == null && backHome)
			setCurrentDocument(homeDocument);

		return currentDocument;
	}
	
	
	/**
	 * Checks every slot. If two documents shared an id, the one further back would win; an unknown
	 * id returns null and leaves the stack unchanged.
	 */
	public	EditorBlock selectDocumentById(int id)
	{
		int found = -1;
		for (int i = 0; i < AppConfig.fontScale; i++)
			if (documentStack[i] != null && documentStack[i].id == id)
				found = i;

		if (found == -1)
			return null;

		return selectDocumentAt(found);
	}
	
	
	// Remet le document d'indice donné en tête de la liste.
	public	EditorBlock selectDocumentAt(int index)
	{
		// Moves the entry to the front and shifts only the entries before it: [A, B, C, D] with
		// index 2 becomes [C, A, B, D]. The index must lie within the array, and an empty slot
		// makes currentDocument null.
		setCurrentDocument(documentStack[index]);
		for (int i = index - 1; i >= 0; i--)
			documentStack[i + 1] = documentStack[i];

		documentStack[0] = currentDocument;
		return currentDocument;
	}
	
	
	/**
	 * Builds a list of (label, id) pairs, one per open document. Each pair is consed onto the
	 * front, so the list runs from the back of the stack to the front; the result is also stored
	 * in AppConfig.currentSettings.
	 */
	public	MathNode buildTitleTree(boolean context, boolean createMode, boolean totalLevel)
  	{
  	     	MathNode technical	= null;


  	    // Construit la liste des documents.
  	    for (int i = 0; i < AppConfig.fontScale; i++)
  	    	if (documentStack[i] != null)
  	    	{
			String subject = documentStack[i].caption.trim();
			String function = documentStack[i].placeholder.trim();
			String value = documentStack[i].argument.trim();

  	    		String tmp;

			// si l'utilisateur donne un titre, on l'affiche et on oublie le fichier
			if (subject.isEmpty())
				tmp = function; else tmp = subject;

			// ajoute le paramètre
			if (!value.isEmpty())
				tmp += "¶" + value;


			// Because && binds tighter than ||, a document is marked "* " in two cases. Either
			// createMode is on and it is an unnamed level-0 document whose tree differs from
			// savedPrimary, or it has a name and its tree differs from savedSecondary. These are
			// identity tests, which is why handleAction re-points the saved references after
			// rebuilding a tree.
			if (createMode && documentStack[i].level == 0 && documentStack[i].name.isEmpty() && 
			documentStack[i].savedPrimary != documentStack[i].current 
			|| !documentStack[i].name.isEmpty() && documentStack[i].savedSecondary != documentStack[i].current)
				tmp ="* " + tmp;

  	    		// For documents above level 0 with totalLevel set, "!#" is added for loaded ones
  	    		// and "&L#" is then always put in front. A loaded, modified "Notes" becomes
  	    		// "&L#!#* Notes".
  	    		if (totalLevel)
  	    		if (documentStack[i].level > 0)
  	    		{

				if (documentStack[i].loaded)
					tmp = "!#"+tmp;
						
					tmp = "&L#"+tmp;
  	    		}

			// The id is wrapped with CachedNumber.valueOf next to the label, and
			// selectDocumentById takes such an id.
			technical = Cell.cons(new Cell(Symbol.of(tmp),
  	               CachedNumber.valueOf(documentStack[i].id)),
  	            technical);

  	    	}

  	    MathNode parent = technical;
  	    
	    AppConfig.currentSettings = parent;

  	    return parent;
  	}
  	
  	
	public String toString()
	{
		// Joins the component name, panel name, root box, fallback, selection and dirtyStyle with
		// '|' separators; it needs currentDocument to be non-null.
		StringBuffer string = new StringBuffer();

		
		string.append(getName());
		string.append("|");
		string.append(panelName);
		string.append("|");
		string.append(currentDocument.current);
		string.append("|");
		string.append("cuseur:"+currentDocument.fallback+" selection:"+currentDocument.selectedElement );
		string.append("|");
		string.append(" curseuraff:"+currentDocument.dirtyStyle);
		
		return string.toString();
	}
	
	
	/**
	 * Counts non-null entries among the first AppConfig.fontScale slots. newDocument uses this
	 * count to decide whether the current document may be reused.
	 */
	public	int countOpenDocuments()
	{
	
			int nombre = 0;
			for (int i = 0; i < AppConfig.fontScale; i++)
				if (documentStack[i] != null)
					nombre++;

			return nombre;
	}
	
	
	// Identifiant du document en tête, -1 si aucun.
	public	int firstDocumentId()
	{
		// Reads slot 0 rather than currentDocument, so it reflects the stack even while another
		// document such as homeDocument is current.
		if (documentStack[0] == null)
			return -1;

		return documentStack[0].id;
	}
	
	
	/**
	 * This is the offscreen graphics, so anything drawn through it shows only after paint copies
	 * the image to the screen.
	 */
	public	Graphics getDrawingGraphics()
	{
		return graphics;
	}
	
	
	// Initialisation pour l'image en mémoire.
	public void initGraphics()
	{
		// une image en mémoire
		if (offscreen == null || needsRebuild)
		{
			// The image takes the panel's present size and has no alpha channel. A resize of the
			// panel reaches it only if needsRebuild is set first.
			offscreen = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		
			// evite de rebuilder
			needsRebuild = false;
		}

	        // Every call creates a new Graphics2D, so the previous one is disposed before it is
	        // replaced.
	        if (graphics != null)
	        	graphics.dispose();
	        graphics = (Graphics2D)offscreen.getGraphics();
		graphics.setColor(Color.white);
			
		// Each call wipes the whole image white, which also wipes any caret or selection drawn on
		// it; clearCanvas resets the matching flags.
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(Color.black);

		// lissage
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
			RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);	

		graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);

		// Requires currentDocument to be non-null.
		graphics.setFont(currentDocument.titleFont);
		
	}
	
	
	public void paint(Graphics canvas)
	{
		
		if (currentDocument == null)
			return;

		
		if (!currentDocument.ready)
		{
			// For a document that is not ready, the image is rebuilt before copying when the panel
			// differs from it by more than 2 pixels in width or height. An 800x600 image in an
			// 803x600 panel is rebuilt; in an 801x600 panel it is not.
			if (Math.abs(offscreen.getWidth() - getWidth()) > 2 ||
				Math.abs(offscreen.getHeight() - getHeight()) > 2)
			{
		
				// taille changée : on redessine tout.
				clearCanvas();
				currentDocument.paint(getDrawingGraphics());
				redrawCursor();
				redrawSelection();
				refreshOverlay();
			}
				
		}
		
		// Reset on every paint.
		AppConfig.isStrictMode = false;
				
		// A copy of the given graphics is used and then disposed, so the caller's state is
		// untouched. The image goes at the origin, with a one-pixel outline along the panel edge.
		Graphics screen = canvas.create();
		screen.drawImage(offscreen, 0, 0, this);
		screen.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		screen.dispose();

	}

	
  	/**
  	 * Reduces the modifiers to one letter: "A" for Shift with the control key or for Alt, "S" for
  	 * Shift alone, "C" for the control key alone, and "" otherwise. With AppConfig.isPremium, Meta
  	 * stands in for Control and Alt is ignored. Since only one letter comes back, at most one
  	 * shortcut chain in keyPressed can match. For example, Ctrl+Shift+M gives "A" and inserts
  	 * math, while Ctrl+M gives "C" and matches nothing.
  	 */
  	private static String signature(KeyEvent event)
  	{

            final int flags = event.getModifiers();
  	   
  	    final boolean ctrl = (!AppConfig.isPremium
  	    	&& (flags & KeyEvent.CTRL_MASK) > 0) ||
  	    	(AppConfig.isPremium &&
  	    	(flags & KeyEvent.META_MASK) > 0);

  	    final boolean maj = (flags & KeyEvent.SHIFT_MASK) > 0;
  	    final boolean alt = !AppConfig.isPremium
  		&& (flags & KeyEvent.ALT_MASK) > 0;

  	    if (maj && ctrl || alt)
  	    	return "A";
  	    
  	    if (maj)
  	    	return "S";
  	    
  	    if (ctrl) 
  	    	return "C";

  	    return "";
  	}


	// Control appuyé seul / autre touche ou clic depuis.
	private static boolean ctrlPressed = false, otherKeyPressed = false;

	// Ignore les événements clavier jusqu'à la date AppConfig.lastLoginDate.
	private	boolean acceptKeyEvent(KeyEvent event, char type)
	{

		// With no date set, every event passes.
		if (AppConfig.lastLoginDate == null)
			return true;

		Date date2 = new Date();
		// Before that date each event is dropped, and printable typed characters are reported when
		// debugLevel is positive. The first event at or after the date clears it, so later events
		// skip the check.
		if (date2.compareTo(AppConfig.lastLoginDate) < 0)
		{
			char c = event.getKeyChar();
			if (AppConfig.debugLevel > 0)
			if (type == 'T' && c > ' ')
				System.out.println("### caractère perdu : "+c);
				
			return false; 
		}


		AppConfig.lastLoginDate = null;
		return true;
	}
	

  	

	// l'utilisateur appuie sur une touche.
	public	void keyPressed(KeyEvent event)
	{


		// Also tracks whether the control key (Meta with isPremium) is pressed on its own; the two
		// static flags are shared by every panel.
		if (!acceptKeyEvent(event,'P'))
			return;
			

		String prefix;
		int keyCode = event.getKeyCode();
		
		// Only the first press of the control key sets ctrlPressed and clears otherKeyPressed, so
		// auto-repeated presses while it is held do not undo a key pressed in between. Any other
		// key sets otherKeyPressed, which keyReleased reads.
		if (AppConfig.isPremium && keyCode == KeyEvent.VK_META || // cmd
		    !AppConfig.isPremium && keyCode == KeyEvent.VK_CONTROL)
		{
			if (!ctrlPressed)
			{
				ctrlPressed = true;
				otherKeyPressed = false;
			}
		}
		else otherKeyPressed = true;
			
		prefix = signature(event);



		// At most one of the "A", "C" and "S" chains below fills this, since the signature is a
		// single letter; the plain-key chain runs only while it is still null.
		CommandHandler command = null;
		
		// Taken from the panel that the focus tracker holds as selected, not from this panel; only
		// Ctrl+S uses it.
		EditorBlock document = windowManager.selectedPanel.currentDocument;

		// Many shortcuts apply only on the principal panel. Elsewhere they leave command null and
		// fall through to the plain-key chain, which has no entries for letter keys.
		final boolean principal = panelName.equals("principal");

		// commandes avec "A"
		if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_M)
			command = new CommandHandler(currentDocument, "insere", "math", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_T)
			command = new CommandHandler(currentDocument, "insere", "texte", prefix, 0, 0, true);


		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_P && principal)
			command = new CommandHandler(currentDocument, "edite", "police", prefix, 0, 0, true);

        else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_U && principal)
			command = new CommandHandler(currentDocument, "insere", "unicode", prefix, 0, 0);

        else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_W && principal)
			command = new CommandHandler(currentDocument, "insere", "caractere", prefix, 0, 0);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_G && principal)
			command = new CommandHandler(currentDocument, "edite", "zoomMoins", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_H && principal)
			command = new CommandHandler(currentDocument, "calculer", "tracer", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_C && principal)
			command = new CommandHandler(currentDocument, "edite", "center", prefix, 0, 0, true);

		// "A" + V -> on colle sans les fioritures
		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_V)
			command = new CommandHandler(currentDocument, "copiercoller", "coller_sansMEF", prefix, 0, 0);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_L && principal)
			command = new CommandHandler(currentDocument, "edite", "left", prefix, 0, 0, true);



		else if (prefix.indexOf("A") >= 0 && (keyCode == KeyEvent.VK_D || keyCode == KeyEvent.VK_BACK_SPACE))
			command = new CommandHandler(currentDocument, "suppr", "bs", prefix, 0, 0);
		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_DELETE)
			command = new CommandHandler(currentDocument, "suppr", "del", prefix, 0, 0);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_E)
			command = new CommandHandler(currentDocument, "insere", "decalebas", prefix, 0, 0);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_K && principal)
			command = new CommandHandler(currentDocument, "edite", "citer", prefix, 0, 0);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_X && principal)
			command = new CommandHandler(currentDocument, "edite", "coder", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_Y && principal)
			command = new CommandHandler(currentDocument, "edite", "decoder", prefix, 0, 0, true);


		// touches de fonction
		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_F6)
			command = new CommandHandler(currentDocument, "edite", "h2", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_F7)
			command = new CommandHandler(currentDocument, "insere", "nettoyerxx", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_F9)
			command = new CommandHandler(currentDocument, "insere", " ", prefix, 0, 0, true);

		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_F8)
			command = new CommandHandler(currentDocument, "insere", "\n", prefix, 0, 0, true);


		else if (prefix.indexOf("A") >= 0 && keyCode == KeyEvent.VK_A)
			command = new CommandHandler(currentDocument, "edite", "analyseReponse", prefix, 0, 0);



		// commandes avec la touche Control
		if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_A)
			command = new CommandHandler(currentDocument, "selectall", "", prefix, 0, 0);
		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_X)
			command = new CommandHandler(currentDocument, "copiercoller", "couper", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_C)
			command = new CommandHandler(currentDocument, "copiercoller", "copier", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_V)
			command = new CommandHandler(currentDocument, "copiercoller", "coller", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_Z)
			command = new CommandHandler(currentDocument, "undoredo", "undo_logique", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_Y)
			command = new CommandHandler(currentDocument, "undoredo", "redo_logique", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_F && principal)
			{
				// When the current document is a block element, Ctrl+F produces no command at all.
				if (!currentDocument.isBlockElement())
					command = new CommandHandler(currentDocument, "rechercher", "", prefix, 0, 0, true);
			}

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_E)
			command = new CommandHandler(currentDocument, "insere", "decaledroite", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && (keyCode == KeyEvent.VK_D || keyCode == KeyEvent.VK_BACK_SPACE))
			command = new CommandHandler(currentDocument, "suppr", "bs", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_DELETE)
			command = new CommandHandler(currentDocument, "suppr", "del", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_K && principal)
			command = new CommandHandler(currentDocument, "edite", "citer", prefix, 0, 0);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_G && principal)
			command = new CommandHandler(currentDocument, "edite", "zoomPlus", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_B && principal)
			command = new CommandHandler(currentDocument, "edite", "gras", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_I && principal)
			command = new CommandHandler(currentDocument, "edite", "italique", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_EQUALS && principal)
			command = new CommandHandler(currentDocument, "calculer", "7", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_P)
			command = new CommandHandler(currentDocument, "imprimer", "", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_W)
			command = new CommandHandler(currentDocument, "fermer", "", prefix, 0, 0, true);


		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_F6)
			command = new CommandHandler(currentDocument, "edite", "h1", prefix, 0, 0, true);


		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_F7)
			command = new CommandHandler(currentDocument, "insere", "separerxx", prefix, 0, 0, true);

		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_F9)
			command = new CommandHandler(currentDocument, "insere", " ", prefix, 0, 0, true);

			
		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_F8)
			command = new CommandHandler(currentDocument, "insere", "\n", prefix, 0, 0, true);


		else if (prefix.indexOf("C") >= 0 && keyCode == KeyEvent.VK_S)
		{
			// Saves the focused panel's document, with "?" as argument and an empty prefix,
			// whichever panel received the key.
			command = new CommandHandler(document,"writefile", "?","", 0, 0, true);
		}


  			
		// commandes avec Shift
		if (prefix.indexOf("S") >= 0 && keyCode != KeyEvent.VK_TAB)
			{

				// Shift+Tab is kept out of this chain, so it reaches the plain-key chain and
				// inserts four spaces like Tab.
				if (keyCode == KeyEvent.VK_F12)
					command = new CommandHandler(currentDocument, "test", "globale", prefix, 0, 0, true);

				else if (keyCode == KeyEvent.VK_F11)
					command = new CommandHandler(currentDocument, "test", "dimension", prefix, 0, 0, true);

				else if (keyCode == KeyEvent.VK_F8)
					command = new CommandHandler(currentDocument, "insere", "\n", prefix, 0, 0, true);
			}
		
				
		// touches sans commande associée ci-dessus
		if (command == null)
		{
		// These keys also run with a modifier when no chain above matched, and they carry the
		// signature along. Shift+Left becomes "mvt" "gauche" with prefix "S", while Ctrl+Backspace
		// never gets here because the "C" chain took it.
		if (keyCode == KeyEvent.VK_LEFT)
			command = new CommandHandler(currentDocument, "mvt", "gauche", prefix, 0, 0);
		else if (keyCode == KeyEvent.VK_RIGHT)
			command = new CommandHandler(currentDocument, "mvt", "droite", prefix, 0, 0);
		else if (keyCode == KeyEvent.VK_UP)
			command = new CommandHandler(currentDocument, "mvt", "haut", prefix, 0, 0);
		else if (keyCode == KeyEvent.VK_DOWN)
			command = new CommandHandler(currentDocument, "mvt", "bas", prefix, 0, 0);

		else if (keyCode == KeyEvent.VK_HOME)
			command = new CommandHandler(currentDocument, "mvt", "home", prefix, 0, 0);
		else if (keyCode == KeyEvent.VK_END)
			command = new CommandHandler(currentDocument, "mvt", "end", prefix, 0, 0);
			
		else
		if (keyCode == KeyEvent.VK_F2)
			command = new CommandHandler(currentDocument, "insere", "math-texte", prefix, 0, 0, true);


		// suppression à gauche
		else if (keyCode == KeyEvent.VK_BACK_SPACE)
			command = new CommandHandler(currentDocument, "suppr", "bs", prefix, 0, 0, true);

		else if (keyCode == KeyEvent.VK_DELETE)
			command = new CommandHandler(currentDocument, "suppr", "del", prefix, 0, 0, true);

		// rafraichir
		else
		if (keyCode == KeyEvent.VK_F5 && principal)
			command = new CommandHandler(currentDocument, "rafraichir", "", prefix, 0, 0, true);

		else
		// suppression d'étiquette
		if (keyCode == KeyEvent.VK_F6)
			command = new CommandHandler(currentDocument, "edite", "normal", prefix, 0, 0, true);

		else
		if (keyCode == KeyEvent.VK_F7)
			command = new CommandHandler(currentDocument, "insere", "interroxx", prefix, 0, 0, true);

		else
		if (keyCode == KeyEvent.VK_F8)
			command = new CommandHandler(currentDocument, "insere", "taxblexaux", prefix, 0, 0, false);

		// explorateur-afficheur
		else
		if (keyCode == KeyEvent.VK_F11)
			command = new CommandHandler(currentDocument, "explorateur", "", prefix, 0, 0, true);
			
		
		else if (keyCode == KeyEvent.VK_TAB)
			command = new CommandHandler(currentDocument, "insere", "    ", prefix, 0, 0, true);
		}


		
			
		// Exécute la commande.
		if (command != null)
			if (command.processCommand())
				handleAction(command);

	}
	
	
	/**
	 * Runs "CtrlSeul" when the control key is released after being pressed with no other key or
	 * mouse button in between. Releasing any key clears ctrlPressed, so a control press followed
	 * by another key's release no longer counts.
	 */
	public void keyReleased(KeyEvent event)
	{

		if (!acceptKeyEvent(event,'R'))
			return;

			
		// invoque Control seul.
		int keyCode = event.getKeyCode();
		if ((AppConfig.isPremium && keyCode == KeyEvent.VK_META || 
		     !AppConfig.isPremium && keyCode == KeyEvent.VK_CONTROL) && 
  	    	    	ctrlPressed && !otherKeyPressed)
		{
			CommandHandler command = new CommandHandler(currentDocument, "CtrlSeul", "", "", 0, 0);
			if (command.processCommand())
				handleAction(command);
		}
		
		// reset pour le keyrelease prochain.
		ctrlPressed = false;
	}
  	
  	/**
  	 * Escape becomes an "escape" command. Any other defined, non-NUL character typed without the
  	 * "A" or "C" signature is inserted as text, so capitals typed with Shift go in while shortcut
  	 * characters do not. Backspace (8) and Delete (127) equal their key-code values and are
  	 * excluded here, since keyPressed has already handled them.
  	 */
  	public void keyTyped(KeyEvent event)
  	{

		if (!acceptKeyEvent(event,'T'))
			return;
			
			
		CommandHandler command = null;

  	    final char character = event.getKeyChar();

  	    String prefix = signature(event);

  	    if (character == KeyEvent.VK_ESCAPE)
  	    {
  	    	command = new CommandHandler(currentDocument, "escape", "", prefix, 0, 0, true);

  	    }
		else if (character != KeyEvent.VK_BACK_SPACE && character != KeyEvent.VK_DELETE && prefix.indexOf("A") < 0 && prefix.indexOf("C") < 0
			&& Character.isDefined(character) && character != '\0')
  	    {
  	    	command = new CommandHandler(currentDocument, "insere", String.valueOf(character), prefix, 0, 0, true);
  	    }


  	    
  	    if (command != null)
  	    	if (command.processCommand())
  	    		handleAction(command);

  	}
  	
  	
  	/**
  	 * Clicks are handled through mousePressed and mouseReleased instead.
  	 */
  	public void mouseClicked(MouseEvent arg0)
  	{
  	
  	}
  	

	public void mouseEntered(MouseEvent event)
	{
		// la souris apparait en curseur texte dans ce panneau.
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	public void mouseExited(MouseEvent event)
	{
  	
		// si panneau invisible, on ne fait rien.
  	    if (!isVisible())
  	    	return;
  	    	
		int x = event.getXOnScreen();
		int y = event.getYOnScreen();

		// cherche contour du panneau
		Point location = getLocationOnScreen();

		int x1 = (int)(location.getX());
		int y1 = (int)(location.getY());

		// The bounds include their right and bottom edges. For a 300x150 panel at (100, 200), an
		// exit reported at (400, 250) counts as inside and is ignored, while (401, 250) collapses
		// the main window.
		int x2 = x1 + getWidth();
		int y2 = y1 + getHeight();

		// si la souris sort du panneau.
		if (!(x >= x1 && x2 >= x && y >= y1 && y2 >= y))
			mainWindow.collapse();
	}	
  	

	
  	/**
  	 * Applies the same mapping as signature to mouse events; the two must stay in step so mouse
  	 * commands see the same letters as keys.
  	 */
  	private	static String modificationSouris(MouseEvent evenement)
  	{
  	    
          final int operation = evenement.getModifiers();

  	    final boolean ctrl = (!AppConfig.isPremium
  	    	&& (operation & KeyEvent.CTRL_MASK) > 0) ||
  	    	(AppConfig.isPremium &&
  	    	(operation & KeyEvent.META_MASK) > 0);

  	    final boolean maj = (operation & KeyEvent.SHIFT_MASK) > 0;
  	    final boolean alt = !AppConfig.isPremium
  		&& (operation & KeyEvent.ALT_MASK) > 0;

  	    if (maj && ctrl || alt)
  	    	return "A";
  	    
  	    if (maj)
  	    	return "S";
  	    
  	    if (ctrl) 
  	    	return "C";

  	    return "";

  	    
  	}
	
	// Indique le contrôleur de palette de ce panneau.
	public	void setController(PaletteHost controleur)
	{	
		controller = controleur;
	}
	
	/**
	 * Requires controller and windowManager to be set, and tells both that this panel now has the
	 * focus.
	 */
	public	void registerWithControllers()
	{
		// Indique au contrôleur de palette quel panel a le focus.
		controller.setPanel(this);
		windowManager.focusPanel(this);
	}

	
	// Lorsque l'utilisateur appuie sur un bouton de la souris.
	public	void mousePressed(MouseEvent event)
	{
		// flag
		otherKeyPressed = true;
			
		// The otherKeyPressed flag set above means a click while the control key is held cancels
		// "CtrlSeul" on release.
		final int bouton = event.getButton();
		CommandHandler command;


			// Any button moves the keyboard focus here, so later key events reach this panel.
			requestFocus();

			// Indique que cette fenêtre est celle qui a eu le focus en dernier.
			windowManager.focusPanel(this);


			// ramène au panneau du document.
			if (AppConfig.hasChoiceAction && Preferences.enabled)
			{
				 	currentDocument.context.showPanel("home");

			}
	
  	
		controller.setPanel(this);
		// The info and vue panels update the controller's panel but not its tracker's focus.
		if (!panelName.equals("info") && !panelName.equals("vue")) 
			controller.getTracker().focusPanel(this);
		

		if (currentDocument.rules.isEditable())
		{
			windowManager.setPaneVisible(false);
			
		}
		
		// Only the left button produces a command; the other buttons just move the focus.
		if (bouton == 1)
		{
  	  		int x = event.getX();
  	  		int y = event.getY();


			// The time and point come from the previous mouseReleased. A release at (100, 40)
			// followed 400 ms later by a press at (103, 38) gives "doubleclic"; the same press
			// after 600 ms gives "mousedown".
			String action = "mousedown";

			// double clic : même position à 5 pixels près en moins de 500 ms
			if (System.currentTimeMillis() - currentDocument.lastTick <= 500 &&
				Math.abs(x - currentDocument.baseX) <= 5 && Math.abs(y - currentDocument.baseY) <= 5) action = "doubleclic";

  	  		command = new CommandHandler(currentDocument, action, "", modificationSouris(event), x, y);

  	  		if (command.processCommand())
  	    			handleAction(command);

  	  	
  	  	}
  	}

  	/**
  	 * Other buttons are ignored here, so they never update the double-click reference.
  	 */
  	public void mouseReleased(MouseEvent event)
  	{
		// flag
		otherKeyPressed = true;
			
  	    if (event.getButton() != 1)
  	    	return;

  	  	// Pour doubleclic.
  	  currentDocument.baseX = event.getX();
  	  currentDocument.baseY = event.getY();
  	  currentDocument.lastTick = System.currentTimeMillis();
  	     
  	    // The mouseup command gets the same coordinates just stored for the double-click test.
  	    final CommandHandler command = new CommandHandler(currentDocument, "mouseup", "", modificationSouris(event), event.getX(), event.getY());

  	    if (command.processCommand())
  			handleAction(command);

  	}

  	/**
  	 * Sent for every drag event, whatever button is held; handleAction skips the actionDone flag
  	 * and the controller reset for "mousedrag".
  	 */
  	public void mouseDragged(MouseEvent event)
  	{	
  	     
  	    final CommandHandler command = new CommandHandler(currentDocument, "mousedrag", "", modificationSouris(event), event.getX(), event.getY());
  	  
  	    if (command.processCommand())
  	    	handleAction(command);
  	}

	/**
	 * handleAction treats "mousemove" specially: table buttons are not checked, the cursor output
	 * is not rebuilt, and there is no actionDone flag or controller reset.
	 */
	public void mouseMoved(MouseEvent evenement)
	{

  	    final CommandHandler command = new CommandHandler(currentDocument, "mousemove", "", modificationSouris(evenement), evenement.getX(), evenement.getY());
  	  
  	    if (command.processCommand())
  	    	handleAction(command);
  	}

	/**
	 * Replaces the tracker used from now on; the one added as focus listener in the constructor
	 * stays registered.
	 */
	public void setWindowManager(FocusTracker manager)
	{	
		windowManager = manager;
	}

	/**
	 * Converts a base-unit coordinate to the current zoom using the document's line height; every
	 * coordinate read from a box that is not a LayoutBlock passes through here.
	 */
	public	int scaleToZoom(int tailleBase)
	{
		return StyleCodes.scaleBy(currentDocument.lineHeight, tailleBase);
	}


	public	MathNode getRootBox()
	{
		return currentDocument.current;
	}


	// Calcule la hauteur et le décalage de la zone visible.
	private static MathNode computeVerticalBounds(EditorBlock document)
	{
		// Returns (visible start, window size, 0, total height). A document that fits gets start 0
		// and a total equal to the window height; a taller one keeps its real height and starts at
		// offsetY, clamped to at least 0. Height 1500 in a 600 window with offsetY 200 gives (200,
		// 600, 0, 1500), and height 400 gives (0, 600, 0, 600).
		int hauteurMin = 0, hauteurMax;
		int hauteur = (document.current == null) ? 0 :
			document.current.getFlags() + document.current.getDepth();

		// Teste si ce document tient dans l'écran sans défilement.
  	   	if (hauteur <= document.height)
  	   	{
  	   		hauteurMax = document.height;
  	   		hauteur = document.height;
  	   	}

  	    else
  	    {
  	    	// Sinon, cache ensuite le debut du document s'il y a lieu.

			hauteurMin = Math.max(0, document.offsetY);
			hauteurMax = document.height;
  	    }

		return new Cell(hauteurMin, hauteurMax, 0, hauteur);
  	}


	// Calcule la largeur et le décalage de la zone visible.
	private static MathNode computeHorizontalBounds(EditorBlock document)
  	{
  	    // Does the same for width, using getCount and offsetX. A 700-wide tree in a 900 window
  	    // gives (0, 900, 0, 900), and a 1200-wide tree scrolled to 300 gives (300, 900, 0, 1200).
  	    int largeur = (document.current == null) ? 0 : document.current.getCount();
  	    int largeurMin = 0, largeurMax;

  	    // Teste si ce document tient dans l'écran sans défilement.
  	  	if (largeur <= document.width)
  	  	{
  	  		largeurMin = 0;
  	    		largeurMax = document.width;
  	    		largeur = document.width;
  	    	}
  	    else
  	    {	
  	   		largeurMin = Math.max(0, document.offsetX);
  	    		largeurMax = document.width;
  	    }

		return new Cell(largeurMin, largeurMax,
  	   			0, largeur);
  	}
	
	
  	// Affiche le résultat d'une commande.
  	public	void handleAction(CommandHandler command)
  	{

		// Without a current document nothing is redrawn, and not even the trace is written.
		if (currentDocument == null)
  	    	return; 

	 	Trace.reserved("debut afficheAction");

  	
		// Any exception inside is logged and printed and skips the rest of the redraw; the closing
		// trace still runs. A ready document forces code '2' whatever processCommand set.
		// Otherwise, for anything but mouse moves, a table-button hit forces 'T', a full redraw.
		try
		{

  	    // si le document s'est auto-terminé : n'exécute pas la commande
		if (currentDocument.ready)
  	    	command.code = '2';
  	      	    
	
		// boutons de l'éditeur de tableau
		else if (!command.action.equals("mousemove"))
			if (TableButtons.manageTableButtons(command.context, command.action))
	    		command.code = 'T';
  	    
  	  
  	  	// regenere les digits
  	  	if (MathNode.getAttributeNode(currentDocument.current, (Object) LabelKeys.DIGITS_ATTR) != null)
  	  	{
  	  		// Rebuilding the tree for the digits attribute replaces the root object, so the saved
  	  		// references are moved along when they pointed at it. Without this, buildTitleTree's
  	  		// identity test would mark the document as modified.
  	  		boolean sv1 = (currentDocument.current == currentDocument.savedPrimary),  
  	  		sv2 = (currentDocument.current == currentDocument.savedSecondary);
  	  		
  	  		currentDocument.current =
  	    	LayoutBlock.prepareDisplay(currentDocument.current, currentDocument.width, currentDocument.lineHeight);
  	    		
  	    		if (sv1)
  	    			currentDocument.
				savedPrimary = currentDocument.current;
  	    		if (sv2)
  	    			currentDocument.
				savedSecondary = currentDocument.current;
  	    	 }
  	      
  	    
  	   	  	// The caret is erased before computeCursor recomputes it, so the erase covers the old
  	   	  	// caret; the code-specific steps below draw it again.
  	   	  	if (command.caretVisible)
  	    	{
  	      	if (currentDocument.fallback != LabelKeys.labelNothing)
  	      	{
  	        	// Efface le curseur à l'ancienne position.
  	        	eraseCursorHighlight();
  	        	currentDocument.computeCursor(true,
  	    			currentDocument.current,
  	    			currentDocument.fallback,
  	    			-currentDocument.offsetX, -currentDocument.offsetY);
  	       	}
  	      	if (currentDocument.selectedElement != LabelKeys.labelNothing)
  	      	{
  	   			// The drawn selection is removed before its rectangles are rebuilt.
  	   			discardPendingRegion();
  	   			updateRegionOne();
  	    		}

  	      	ScrollKeys.keepVisible(command);
  	      
  	      	if (currentDocument.ready)
  	      	{
  	    		// A ready document always takes the code '2' branch, which does not draw the
  	    		// primary selection, so it is drawn here.
  	    		flushPendingRegion();
  	      	}
  	    }


  	    
  	    // Exécute les actions de l'éditeur décalées.
  	    
  	    currentDocument.flushPendingAction();
  	      

  	    // Code '2' updates only the caret and the secondary selection. The caret is erased rather
  	    // than redrawn when ExprOps.isSameOrdering reports the same ordering for the selection's
  	    // parent and the fallback position.
  	    if (command.code == '2')
  	    {
  	      	if (currentDocument.fallback != LabelKeys.labelNothing)
  	      	{
		if (ExprOps.isSameOrdering(currentDocument.getParentOfSelected(), currentDocument.fallback))
				eraseCursorHighlight();
  	    		else
  	  			// Rafraîchit le graphisme du curseur à la nouvelle position.
  	  			redrawCursor();
  	        }

  	        // The secondary selection is rebuilt and then drawn only if it is not already on the
  	        // image.
  	        if (currentDocument.tempSelection != LabelKeys.labelNothing)
			{
				updateRegionTwo();
  	      			flushSecondaryRegion();
  	    	}
  	      
  	    }
		else
  	    if (command.code == 'P')
  	    {
  	      // Code 'P' leaves a math selection as drawn. A text selection is taken off and redrawn,
  	      // and a drawn selection is removed when nothing is selected.
  	      if (currentDocument.selectedElement == LabelKeys.labelNothing ||
  	    		Cell.car(currentDocument.selectedElement) == LabelKeys.TEXT_REGION)
  	    	discardPendingRegion();

  	      if (currentDocument.selectedElement != LabelKeys.labelNothing &&
  	      	Cell.car(currentDocument.selectedElement) == LabelKeys.TEXT_REGION)
  	      {
  	      	updateRegionOne();
  	      	flushPendingRegion();
  	      }
  	    }
  	    else
  	    if (command.code == 'T')
  	    {
  	    	// Reconstruit l'image complète du document.
  	    	clearCanvas();
  	    	// The image is wiped and the whole document painted again. clearCanvas has reset the
  	    	// caret and selection flags, so the redraws below draw them afresh.
  	    	currentDocument.paint(getDrawingGraphics());

			// The visible vertical and horizontal ranges are kept on the command and handed to the
			// controller near the end.
			command.backup = computeVerticalBounds(currentDocument);
			command.selectedNode = computeHorizontalBounds(currentDocument);


	   		// STYPE change : on retire le modèle
	   		if (MathNode.getAttributeNode(currentDocument.current, (Object) LabelKeys.STYPE_ATTR) !=
	   			MathNode.getAttributeNode(currentDocument.previous, (Object) LabelKeys.STYPE_ATTR))
				currentDocument.context.removeModel(currentDocument);
			
	   		// previous keeps this tree so the next full redraw can tell whether the STYPE
	   		// attribute node changed; the comparison is by identity.
	   		currentDocument.previous = currentDocument.current;
  	    }
  	    
		// Codes 'C' and 'T' redraw the caret, the selection and the input overlay.
		if (command.code == 'C' || command.code == 'T')
  	    {
  	      // Affiche à nouveau le curseur, la sélection et la saisie.
  	      	  redrawCursor();
  	      
		  redrawSelection();

		  refreshOverlay();

  	      // For these actions the cursor output is rebuilt, a level-0 document gets its context
  	      // padding set to -1, and the main window is told which document is selected.
  	      if (!currentDocument.tagName.equals("info") &&
  	    !command.action.equals("mousemove") &&
		!command.action.equals("resize"))
  	      {
				currentDocument.rebuildCursorOutput();


				if (currentDocument.level == 0)
					currentDocument.context.setPadding(-1);
					
mainWindow.selectNode(currentDocument);
			}
  	    }

  	    // Only code ' ' skips the repaint.
  	    if (command.code != ' ')
  	    	repaint();

  	    if (command.backup != null)
  	    	controller.hideValue(command.backup);
  	    if (command.selectedNode != null)
  	    	controller.showValue(command.selectedNode);

			// Mouse moves and drags neither set actionDone nor reset the controller.
			if (!command.action.equals("mousemove") && !command.action.equals("mousedrag"))
			{
  	    AppConfig.actionDone = true;
  	    controller.reset();
			}

  	    // message d'erreur ?
  	    if (!command.busy.equals(""))
  	    	JOptionPane.showMessageDialog(null, command.busy, AppConfig.describeSession(currentDocument.rootElement),
  	    	command.counter);
  	    // A non-empty busy string has just been shown in a dialog, using counter as the
  	    // JOptionPane message type; clearing it keeps it from showing again.
  	    command.busy = "";

  	    }
		catch (Exception e)
		{
  	    	Log.logError("afficheAction : "+e.getMessage());
  	    	e.printStackTrace();
  	    }
  	    
		Trace.reservedHook("fin afficheAction");
  	}
  	      
  	

	/**
	 * resultReady tells whether the primary selection is on the image, and this draws it only when
	 * it is not. The list is reversed before each drawing and discardPendingRegion reverses it
	 * back, so both draw the same rectangles.
	 */
	private	void flushPendingRegion()
	{
		if (!currentDocument.resultReady)
		{
			currentDocument.pendingResult =	Cell.reverse(currentDocument.pendingResult);
			drawRegion(currentDocument.pendingResult);
			currentDocument.resultReady = true;
		}
	}
	
	/**
	 * Draws the secondary selection once, when it is not yet on the image and the list is neither
	 * null nor labelNothing.
	 */
	private	void flushSecondaryRegion()
	{
		if (!currentDocument.hasPendingAction)
			if (currentDocument.pendingAction != null)
				if (currentDocument.pendingAction != LabelKeys.labelNothing)
				{
					drawRegion(currentDocument.pendingAction);
					currentDocument.hasPendingAction = true;
				}
	}
	
	
	// Dessine la liste de zones.
	public void drawRegion(MathNode list)
	{
		// Draws on the offscreen image only; the screen changes on the next paint.
		SymbolPainter.drawLineBoxes(graphics,list);
	}


	/**
	 * Counterpart of flushPendingRegion: when the selection is on the image, it is drawn once more
	 * to remove it and resultReady is cleared.
	 */
	private	void discardPendingRegion()
	{
		if (currentDocument.resultReady)
		{
			currentDocument.pendingResult = Cell.reverse(currentDocument.pendingResult);
			drawRegion(currentDocument.pendingResult);
			currentDocument.resultReady = false;
		}
	}
	
  	
  	
  	/**
  	 * Draws only on the focused panel, only when no caret is already on the image, and only where
  	 * the document accepts input at the fallback position.
  	 */
  	public	void drawCursorHighlight()
  	{
		if (windowManager.getFocusedPanel() != this)
  	    	return;

  	    // Rien à afficher si le curseur est déjà affiché.
  	    if (currentDocument.dirtyStyle)
  	    	return;

  	    // The nested ifs bind as written: the first else pairs with the inline test and the last
  	    // with the outer test. Red (inline) or blue is used when exam mode is off or answered, the
  	    // document is focusable and exitCodeFor returns 2; every other case gets green.
  	    if (currentDocument.canAcceptInput(currentDocument.current, currentDocument.fallback))
  	    {
  	    	// couleur du curseur selon le mode d'insertion
  	    	if (!(!AppConfig.isAnswered && AppConfig.isExamMode) && currentDocument.focusable && CommandHandler.exitCodeFor(currentDocument, "", "", false, false, null, null, null) == 2)
  	    	
  			if (currentDocument.inline)
	      			currentDocument.highlightColor = Color.red;
  			else currentDocument.highlightColor = Color.blue;
  	    	else
  	    		// Curseur de document
  	      currentDocument.highlightColor = Color.green;

			// The chosen colour stays in highlightColor so eraseCursorHighlight can repeat exactly
			// the same call.
			SymbolPainter.drawCaret(currentDocument,
		graphics,
		currentDocument.currentStyle,
		currentDocument.highlightColor, currentDocument.clipArea);
  	      currentDocument.dirtyStyle = true;
  	    }
  	 }

  	  	    
  	/**
  	 * Removes the caret, when one is on the image, by repeating the drawing with the stored style,
  	 * colour and clip.
  	 */
  	public	void eraseCursorHighlight()
  	{
		// Efface le curseur si nécessaire.
		if (currentDocument.dirtyStyle)
		{
			SymbolPainter.drawCaret(currentDocument,
		graphics,
		currentDocument.currentStyle,
				currentDocument.highlightColor, currentDocument.clipArea);
			currentDocument.dirtyStyle = false;
  	    }
  	}

  	  	  	 
  	/**
  	 * multiline records whether the pending input is drawn. This draws it through the shared
  	 * ExpressionRenderer only when it is not.
  	 */
  	public	void showOverlay()
  	{
  	      // - affichage saisie
  	      if (!currentDocument.multiline) 
  	      {
  	      ExpressionRenderer.getRenderer().drawWithContext(null, graphics); 
  	      ExpressionRenderer.getRenderer().drawExpression(currentDocument.pendingInput);

  	      currentDocument.multiline = true;
  	    }

  	}
  	  
  	 
  	  
  	/**
  	 * Repeats the same drawing to remove the overlay while it is shown.
  	 */
  	public	void hideOverlay()
  	{
  	      // - affichage saisie
  	      if (currentDocument.multiline) 
  	      {
  	      ExpressionRenderer.getRenderer().drawWithContext(null, graphics);  	
		ExpressionRenderer.getRenderer().drawExpression(currentDocument.pendingInput);

  	      currentDocument.multiline = false;
  	    }
  	    
  	    
  	}
  	    
  	    
  	/**
  	 * Takes the selection and caret off the image; redrawSelection and redrawCursor put them back.
  	 */
  	public void resetOverlays()
  	{
  	    // Rétablit propre avant le calcul etc.
  	    discardPendingRegion();
  	    eraseCursorHighlight();
  	}
  	    
  	
  	/**
  	 * Always removes the drawn selection first, then rebuilds and draws it only when something is
  	 * selected.
  	 */
  	public void redrawSelection()
  	{
  	    // Reconstruit le graphisme de la sélection.
  	    discardPendingRegion();

  	    if (currentDocument.selectedElement != LabelKeys.labelNothing)
  	    {
  	    	updateRegionOne();
  	    	flushPendingRegion();
  	    }
  	    
  	    
  	}
  	    
  	/**
  	 * Recomputes the caret from fallback and the scroll offsets before drawing;
  	 * drawCursorHighlight may still skip it on a panel without the focus.
  	 */
  	public void redrawCursor()
  	{
  	    // Reconstruit le graphisme du curseur.
  	    eraseCursorHighlight();
 
  	    if (currentDocument.fallback != LabelKeys.labelNothing)
  	    {
  	    	currentDocument.computeCursor(true,
  	    		currentDocument.current,
  	    		currentDocument.fallback,
  	    		-currentDocument.offsetX, -currentDocument.offsetY);
  	    	drawCursorHighlight();
  	    } 
  	}
  	    
  	    
  	
  	/**
  	 * The overlay comes back only when rightNeighbor is set. pendingInput is set to stateB before
  	 * drawing, so the next hideOverlay draws the same content.
  	 */
  	public void refreshOverlay()
  	{
  	    hideOverlay();
  	    
  	    if (currentDocument.rightNeighbor != LabelKeys.labelNothing)
  	    {
  	    	currentDocument.pendingInput = currentDocument.stateB;
  	    	showOverlay();
  	    }
  	}
  	    
  	    
  	 
  	/**
  	 * The colour is read from the old graphics and set on the new one that initGraphics creates,
  	 * so it survives the rebuild; the controller's renderPanel runs first.
  	 */
  	public	void clearCanvas()
  	{
  	    final Color color = graphics.getColor();
		controller.renderPanel();
		initGraphics();
  	    graphics.setColor(Color.white);
  	    graphics.fillRect(0, 0, getWidth(), getHeight());
  	    graphics.setColor(color);

  	    // Tout est à jour maintenant.
  	    currentDocument.dirtyStyle = false;
  	    // The white fill removed the caret and selection, so both flags are cleared; otherwise the
  	    // next draw of either would be taken as an erase.
  	    currentDocument.resultReady = false;
  	}
  	    
  	    
  	  	
	public	void popupMenuCanceled(PopupMenuEvent event)
	{
  	}
  	    
	public	void popupMenuWillBecomeInvisible(PopupMenuEvent event)
	{
  	}
		
		
	public	void popupMenuWillBecomeVisible(PopupMenuEvent event)
	{
  	}
}
