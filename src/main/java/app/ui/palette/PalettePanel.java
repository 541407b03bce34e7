/*
 * Holds the tabbed pane of tool palettes under a navigation bar, positioned by hand because no
 * layout manager is used. The tabs are built once, and the AppConfig checks on the context node
 * decide which palettes appear. Named palettes are looked up in PaletteBuilder.paletteList and
 * wrapped in GroupedToolBarPanel tabs, while the home and calculation tabs are created lazily and
 * reused. Buttons reach the focused document through getModel. A tab change is written to the
 * navigation bar and the context node, and a short first tab grows the parent.
 */
package app.ui.palette;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.gui.panel.BasePanel;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PaletteBuilder;
import app.layout.Symbol;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.NavigationBar;
import app.ui.PaletteSizes;
import app.ui.Toggleable;
import app.ui.toolbar.CalculPanel;
import app.ui.toolbar.EditToolBarPanel;
import app.ui.toolbar.GroupedToolBarPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PalettePanel extends JPanel implements Toggleable,ComponentListener, ChangeListener {
	private TranslatedTabbedPane tabs;
	private FocusTracker owner=null;
	private EditToolBarPanel homePanel;
	private CalculPanel calculPanel;
	private GroupedToolBarPanel paletteCache =null;
	private BasePanel toolbar = null;
	private NavigationBar container = null;
	private MathNode context=null;	
	public int leftOffset=0;	
	/**
	 * container must be set before buildLayout, which reads its width and flags. context is stored
	 * only afterwards, so tab building uses the argument.
	 */
	public PalettePanel(FocusTracker owner, MathNode context, NavigationBar nav) {
		container=nav;
		this.owner=owner;
		buildLayout(context);
		setOpaque(false);
		this.context=context;
	}
	
	private void buildLayout(MathNode context) {
		// Replaced by fitSize at the end of this method.
		setPreferredSize(new Dimension(801,120)); 
		setLayout(null);
		add(createTabs(context));
		// fitSize adds 24 px to this height, and relayout subtracts the same 24 px back.
		fitSize(container.getWidth(),(int)PaletteSizes.getContainerDimension(container.tabsVisible,container.addressEditable,container.showButtons).getHeight());
				
	}
	/**
	 * Builds the tabs only on the first call. Later calls, such as setPaletteColor's call with a
	 * null context, return the existing pane unchanged.
	 */
	private JTabbedPane createTabs(MathNode context) {		
		if (tabs == null) {// 1° Création des onglets
			tabs = new TranslatedTabbedPane();
			// Without premium, the pane takes this panel's size, which is still zero here until
			// fitSize resizes the pane.
			if (AppConfig.isPremium) tabs.setBounds(0,0,PaletteSizes.getPaletteHeight(),104);
			else tabs.setBounds(0,0,getWidth(), getHeight());
			// The test app gets one palette and the val app six fixed ones. The default set is
			// home, calcul, tracing, four or six operator, function, set and matrix palettes,
			// Greek, and optionally the generation palette.
			if (AppConfig.isTestApp(context)) addPalette(context, "palette-accueil-epsi-tetris");
			else if (AppConfig.isValApp(context)) {
				addPalette(context, "palette-accueil-epsi-val");
				addPalette(context, "palette-fonctions-epsi-val");
				addPalette(context, "palette-latine");
				addPalette(context, "palette-grecque");
				addPalette(context, "palette-aide-epsi-val");
				addPalette(context, "palette-exemples-epsi-val");
			} else {
				// The home tab has a text title only when access is not allowed and the layout is
				// not narrow; otherwise it shows just the home icon. getHomePanel applies the same
				// test.
				if (!AppConfig.allowsAccess(context) && !AppConfig.isNarrowLayout(context)) tabs.addTab("accueil", getHomePanel(context));				
				else tabs.addTab("", new ImageIcon(PalettePanel.class.getResource("/com/aristod/ressources/appicons/home.png")), getHomePanel(context));				
				tabs.addTab("calcul", getCalculPanel(context));				
				addPalette(context, "palette-tracer");
				if (AppConfig.allowsAccess(context)) {
					addPalette(context, "palette-operateurs-base-1");
					addPalette(context, "palette-operateurs-base-2");
					addPalette(context, "palette-fonctions-1");
					addPalette(context, "palette-ensembles-1");
					addPalette(context, "palette-ensembles-2");					
					addPalette(context, "palette-matrices-1");					
				} else {
					addPalette(context, "palette-operateurs-base-all");
					addPalette(context, "palette-fonctions-all");
					addPalette(context, "palette-ensembles-all");
					addPalette(context, "palette-matrices-all");
				}
				addPalette(context, "palette-grecque");
				if (!AppConfig.hasInstanceDme(context)) {					
					addPalette(context, "palette-generer");
				}
			}
			// Listeners are added inside the first-call branch, so repeated createTabs calls never
			// register them twice.
			tabs.addChangeListener(this);
			tabs.addComponentListener(this);
			tabs.setOpaque(false);			
			tabs.setFocusable(false);			
		}
		return tabs;		
	}
	public DocumentPanel getModel() {
		return owner.focusedPanel;
	}
	/**
	 * The tab title is the node's last-name attribute, while the panel's key comes from getTitle.
	 */
	private void addPalette(MathNode context, String name) {
		MathNode node = Cell.findWithKey(PaletteBuilder.paletteList, LabelKeys.labelLastName, Symbol.ofEscaped(name));
		tabs.addTab(MathNode.getAttributeString(node, LabelKeys.labelLastName), new GroupedToolBarPanel(context,this,getTitle(node,context),node));
	}
	/**
	 * getTitle is evaluated against the toolbar node here. If no tab has that key, nothing
	 * happens; otherwise the tab is emptied and rebuilt.
	 */
	public void refreshPalette(MathNode toolbar,MathNode context, String name) {
		MathNode node = Cell.findWithKey(PaletteBuilder.paletteList, LabelKeys.labelLastName, Symbol.ofEscaped(name));
		GroupedToolBarPanel tabPalette=(GroupedToolBarPanel)findTab(getTitle(node,toolbar));
		if (tabPalette != null) {
			tabPalette.removeAll();
			tabPalette.refresh(toolbar, context,node);
		}
	}
	
	/**
	 * Casts every tab component to PaletteTab and returns the first one whose key matches, or
	 * null.
	 */
	private PaletteTab findTab(String title) {
		for (int i=0; i < tabs.getComponentCount(); i++) {
			PaletteTab toolBar =(PaletteTab)tabs.getComponent(i);
			if (toolBar.getKey().equals(title)) return toolBar;
		}
		return null;		
	}
	private EditToolBarPanel getHomePanel(MathNode context) {
		if (homePanel == null) {
			String title = "";			
			if (!AppConfig.allowsAccess(context) && !AppConfig.isNarrowLayout(context))			
				title = "accueil";		
			homePanel = new EditToolBarPanel(title,context,this);
			homePanel.setPalette(this);
			homePanel.setVisible(true);
		}
		return (homePanel);
	}
	private CalculPanel getCalculPanel(MathNode context) {
		if (calculPanel == null) {
			calculPanel = new CalculPanel(context, this);
			calculPanel.setPalette(this);
		}
		return calculPanel;		
	}
	@Override
	public void setActive(boolean flag) {		
	}
	/**
	 * tabs exists after construction, so createTabs(null) only returns it.
	 */
	public void setPaletteColor(Color color) {
		setBackground(color);
		JTabbedPane pane = createTabs(null);
		pane.setBackground(color);
	}	
	/**
	 * Adds 24 px of height and shifts right by leftOffset: width 800, leftOffset 40 and height 96
	 * give x 40, width 760, height 120. The parent's flags are read only once a NavigationBar
	 * parent exists; before that, all three are false.
	 */
	public void fitSize(int width,int height) {
		setMinimumSize(new Dimension(width,height+24));
		setPreferredSize(new Dimension(width,height+24));	
		boolean tabsVisible = false,addressEditable = false,showButtons = false;
		if (getParent() != null) {
			tabsVisible = ((NavigationBar)getParent()).tabsVisible;
			addressEditable = ((NavigationBar)getParent()).addressEditable;
			showButtons = ((NavigationBar)getParent()).showButtons; 
		}
		int newwidth = width - leftOffset;
		setBounds(leftOffset,PaletteSizes.getContentOffset(tabsVisible,addressEditable,showButtons),newwidth,height+24);
		setSize(newwidth,height+24);
		tabs.setSize(newwidth,height+24);
		tabs.setPreferredSize(new Dimension(newwidth,height+24));
	}		
	/**
	 * Stores the selected index in the navigation bar and sets the node for that index on the
	 * context under "noPalette".
	 */
	public void stateChanged(ChangeEvent ev) {
		int index = ((TranslatedTabbedPane)ev.getSource()).getSelectedIndex();
		container.stateIndex = index;
		MathNode node = null;
		node = MathNode.nodeForCode(index);
		MathNode.setAttribute(context, node, "noPalette");		
	}	
	public FocusTracker getOwner() {
		return owner;
	}
	public void updateHome(EditorBlock view) {
		if (homePanel != null) homePanel.updateState(view);
	}
	public void updateCalcul(EditorBlock view) {
		if (calculPanel != null) calculPanel.refresh(view);
	}		
	/**
	 * Adds leftOffset back and removes the 24 px, so the size is kept while a new leftOffset takes
	 * effect; a width of 760 with offset 40 feeds 800.
	 */
	public void relayout() {
		fitSize(getWidth() + leftOffset, getHeight() - 24);
	}
	public void selectTab(int index) {
		tabs.setSelectedIndex(index);
	}
	/**
	 * The narrow title replaces the normal one only when access is allowed, the build is premium
	 * and the narrow title is non-empty.
	 */
	private static String getTitle(MathNode node, MathNode context) {
		String title = MathNode.getAttributeString(node, LabelKeys.labelTitle);
		if (AppConfig.allowsAccess(context) && AppConfig.isPremium) {
			String newtitle = MathNode.getAttributeString(node, "titreEtroit");
			if (!newtitle.isEmpty()) title= newtitle;
		}
		return title;
	}
	public void componentHidden(ComponentEvent ev) {		
	}
	public void componentMoved(ComponentEvent ev) {		
	}	
	/**
	 * Every createTabs branch adds at least one tab, so index 0 exists. A first panel under 96 px
	 * grows the parent's preferred, minimum and actual height by the shortfall, so a 90 px panel
	 * adds 6.
	 */
	public void componentResized(ComponentEvent ev) {	
		if (this.getParent() == null) return;
		int panelHeight = tabs.getComponentAt(0).getHeight();
		int parentHeight = (int)PaletteSizes.getContainerDimension(container.tabsVisible,container.addressEditable,container.showButtons).getHeight();		 
		if (96-panelHeight > 0) {
			this.getParent().setPreferredSize(new Dimension(this.getParent().getWidth(), parentHeight+(96-panelHeight)));
			this.getParent().setMinimumSize(new Dimension(this.getParent().getWidth(), parentHeight+(96-panelHeight)));				
			this.getParent().setSize(this.getParent().getWidth(), parentHeight+(96-panelHeight));
		}	
	}
	public void componentShown(ComponentEvent ev) {		
	}
}
