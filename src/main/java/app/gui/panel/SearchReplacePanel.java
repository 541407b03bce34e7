package app.gui.panel;

import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.ui.DocumentPanel;
import app.ui.FocusTracker;
import app.ui.NavigationBar;
import app.ui.PageScrollPanel;
import app.ui.palette.KeypadButton;
import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.PalettePanel;
import app.ui.palette.ScreenProvider;
import app.command.CommandHandler;
import app.command.EditorView;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.LineBorder;

/**
 * Compact search and replace panel with search field, replace field, and substitution field,
 * action buttons and options.
 */
public class SearchReplacePanel extends BasePanel implements ScreenProvider
{
  /** Search label. */
  private LocalizedLabel searchLabel;

  /** Search field. */
  public PageScrollPanel searchField;

  /** Replace label. */
  private LocalizedLabel replaceLabel;

  /** Replace field. */
  private PageScrollPanel replaceField;

  /** Substitution label. */
  private LocalizedLabel substituteLabel;

  /** Search panel. */
  private BasePanel searchPanel;

  /** Replace panel. */
  private BasePanel replacePanel;

  /** Substitution panel. */
  private BasePanel substitutePanel;

  /** Substitution field. */
  private PageScrollPanel substituteField;

  /* ----------------- Various elements -------------------- */
  /** Match label. */
  private LocalizedLabel matchCaseLabel;
  
  /** Case label. */
  private LocalizedLabel caseLabel;

  /** Whole word label. */
  private LocalizedLabel wholeWordLabel;

  /** Accent label. */
  private LocalizedLabel accentLabel;

  /** Punctuation label. */
  private LocalizedLabel punctuationLabel;

  /** Whole formula label. */
  private LocalizedLabel formulaLabel;

  /** Case verification. */
  private JCheckBox caseCheckBox;

  /** Whole word verification. */
  private JCheckBox multilineCheckBox;

  /** Accent verification. */
  private JCheckBox accentCheckBox;

  /** Punctuation verification. */
  private JCheckBox punctuationCheckBox;

  /** Formula verification. */
  private JCheckBox formulaCheckBox;

  /** Close uppercase button. */
  private KeypadButton closeUpperButton;

  /** Search button. */
  private KeypadButton searchButton;

  /** Count button. */
  private KeypadButton countButton;

  /** Replace button. */
  private KeypadButton replaceButton;

  /** Replace next button. */
  private KeypadButton replaceNextButton;

  /** Replace all button. */
  private KeypadButton replaceAllButton;

  /** Close button. */
  private LabelButton closeButton;

  /** Host object. */
  private EditorView context;

  /* ------- Global variables -------------- */
  /** Reference to the search window. */
  private FocusTracker searchWindow;

  /** Palette listener. */
  private PalettePanel listener;

  /** Navigation bar. */
  private NavigationBar factory;

  /** Target document for search (the screen that was active when the panel was opened). */
  private DocumentPanel searchTarget = null;

  /** Last searched object. */
  public MathNode lastSearch = null;

  /**
   * Constructor of the class.
   * @param factory navigation bar
   * @param searchWindow reference to the search window
   * @param editor reference to the associated screen.
   * @param listener palette listener
   */
  public SearchReplacePanel(NavigationBar factory, FocusTracker searchWindow, DocumentPanel editor, PalettePanel listener)
  {
    // The context has to be read before layoutComponents, because the field getters pass it to
    // every PageScrollPanel they create.
    this.factory = factory;
    this.listener = listener;
    this.searchWindow = searchWindow;
    context = searchWindow.getContext();
    // The fields are registered with searchWindow while layoutComponents runs, so this object is
    // handed to it afterwards, once every field exists.
    layoutComponents();
    searchWindow.setInfo(this);
    attachTo(this);
    // The document the commands act on is the screen given here, not any of the panel's own
    // fields.
    searchTarget = editor;
  } 

  /**
   * Assembles the various components that make up the panel.
   */
  private void layoutComponents() 
  {
    // Every child is placed with explicit setBounds calls, so each one has to exist, through its
    // getter, before its bounds are set.
    setLayout(null);
    add(getSearchPanel());
    add(getReplacePanel());
    add(getSubstitutePanel());
    searchPanel.setBounds(3,3,320,130);
    replacePanel.setBounds(328,3,320,130);
    // The substitution panel is hidden:
    substitutePanel.setBounds(703,3,0,0);
    substitutePanel.setVisible(false);
    // -----
    add(getMatchCaseLabel());
    add(getCaseCheckBox());
    add(getCaseLabel());
    add(getMultilineCheckBox());
    add(getWholeWordLabel());
    add(getAccentCheckBox());
    add(getAccentLabel());
    add(getFormulaCheckBox());
    add(getFormulaLabel());
    add(getPunctuationCheckBox());
    add(getPunctuationLabel());
    add(getCloseButton());
    setBorder(new LineBorder(Color.GRAY));
    // ---- Calculates the dimensions of the various elements ----
    int rowHeight = 18;
    // The option column starts 5 pixels right of the replace panel: 328 + 320 + 5 = 653, and the
    // labels sit 20 pixels further at 673.
    int x1 = replacePanel.getX()+replacePanel.getWidth()+5;
    int x2 = x1+20;
    // The heading row sits at y = 2; the five option rows follow every 18 pixels (18, 36, 54, 72,
    // 90), each with a 20 pixel check box and a 160 pixel label.
    matchCaseLabel.setBounds(x2,2,100,rowHeight);
    caseCheckBox.setBounds(x1,rowHeight,20,rowHeight);
    caseLabel.setBounds(x2,rowHeight,160,rowHeight);
    accentCheckBox.setBounds(x1,2*rowHeight,20,rowHeight);
    accentLabel.setBounds(x2,2*rowHeight,160,rowHeight);
    punctuationCheckBox.setBounds(x1,3*rowHeight,20,rowHeight);
    punctuationLabel.setBounds(x2,3*rowHeight,160,rowHeight);
    multilineCheckBox.setBounds(x1,4*rowHeight,20,rowHeight);
    wholeWordLabel.setBounds(x2,4*rowHeight,160,rowHeight);
    formulaCheckBox.setBounds(x1,5*rowHeight,20,rowHeight);
    formulaLabel.setBounds(x2,5*rowHeight,160,rowHeight);
    // The close button sits at x = 812, inside the label column, which ends at 673 + 160 = 833,
    // so it only clears it in the top row.
    closeButton.setBounds(812,3,24,24);
    closeButton.setBorder(null);
  }

  /**
   * Creates, if necessary, and returns a panel (BasePanel object) holding the search 
   * label, the search field and the search buttons.
   * @return panel holding the search label, field and buttons
   */
  private BasePanel getSearchPanel()
  {
    // The panel is built once; later calls return the same instance with its bounds unchanged.
    if(searchPanel == null)
    {
      searchPanel = new BasePanel();
      searchPanel.setLayout(null);
      searchPanel.add(getSearchLabel());
      searchPanel.add(getSearchField());
      searchPanel.add(getCloseUpperButton());
      searchPanel.add(getCountButton());
      searchPanel.add(getSearchButton());
      // setPanel reads searchField, so getSearchField must have been called above.
      searchPanel.setPanel(searchField.getPage());
      searchLabel.setBounds(6,0,80,24);
      searchField.setBounds(0,20,300,87);
      closeUpperButton.setBounds(0,111,60,20);
      countButton.setBounds(80,111,60,20);
      searchButton.setBounds(160,111,60,20);
    }
    return searchPanel;
  }
  
  /**
   * Creates, if necessary, and returns the search label.
   * @return search label
   */
  private LocalizedLabel getSearchLabel()
  {
    if(searchLabel == null)  searchLabel = new LocalizedLabel("rechercher2p");
    return searchLabel;
  }

  /**
   * Creates, if necessary, and returns the search field. The last searched expression is
   * restored if there is one.
   * @return search field
   */
  private PageScrollPanel getSearchField() 
  {
    // The focusPanel call in the else branch is passed this local, which is only assigned in the
    // creation branch.
    DocumentPanel editor = null;
    if(searchField == null)
    {
      // The search field is made while lastSearch is still null, so the construction path sets up
      // an empty text paragraph as the root.
      searchField = new PageScrollPanel(context,searchWindow,300,87,"rechercher");
      // ----- Creates the linked screen -----
      searchField.setPaletteView(listener);
      editor = searchField.getPage();
      MathNode racine;
      if(lastSearch != null) 
      {
    	editor.currentDocument.current = lastSearch;
      } else 
      {
        racine = LayoutBlock.wrapTextParagraph(editor.currentDocument.createFrame(),"");
        // The fallback is derived from the same root that becomes current, so the two stay
        // consistent.
        editor.currentDocument.fallback = ExprOps.initialCursor(editor.currentDocument,racine);
        editor.currentDocument.current = racine;
      }
      searchField.setBackground(new Color(255,255,255));
      searchField.setBorder(BorderFactory.createLineBorder(new Color(51,153,255),2));
      // Registering the editor with searchWindow lets getScreen return it once it has focus;
      // focusing it first gives the search field the initial input.
      searchWindow.addPanel(editor);
      searchWindow.focusPanel(editor);
      // Palette and keyboard input in this field is then routed through searchWindow, not through
      // the target document.
      editor.windowManager = searchWindow;
    } else 
    {
      searchWindow.focusPanel(editor);
    }
    return searchField;
  }

  /**
   * Creates, if necessary, and returns the search button.
   * @return search button
   */
  private KeypadButton getSearchButton()
  {
    if(searchButton == null) 
    {
      searchButton = new KeypadButton("chercher");
      searchButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      // Non-focusable buttons leave keyboard focus in the field being edited when clicked.
      searchButton.setFocusable(false);
    }
    return searchButton;
  }

  /**
   * Creates, if necessary, and returns the close uppercase button.
   * @return closeMaj button
   */
  private KeypadButton getCloseUpperButton()
  {
    if(closeUpperButton == null) 
    {
      closeUpperButton = new KeypadButton("fermer_maj");
      closeUpperButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      closeUpperButton.setFocusable(false);
    }
    return closeUpperButton;
  }

  /**
   * Creates, if necessary, and returns the count button.
   * @return count button
   */
  private KeypadButton getCountButton()
  {
    if(countButton == null) 
    {
      countButton = new KeypadButton("compter");
      countButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      countButton.setFocusable(false);
    }
    return countButton;
  }

  /**
   * Creates, if necessary, and returns a panel (of type BasePanel) where the replacement label and 
   * the rootPanel will be stored. The panel contains the replacement label, the linked rootPanel, 
   * and the Replace, ReplaceNext and ReplaceAll buttons.
   * @return root panel where the label and screen are stored
   */
  private BasePanel getReplacePanel()
  {
    if(replacePanel == null)
    {
      replacePanel = new BasePanel();
      replacePanel.setLayout(null);
      replacePanel.add(getReplaceLabel());
      replacePanel.add(getReplaceField());
      replacePanel.add(getReplaceButton());
      replacePanel.add(getReplaceNextButton());
      replacePanel.add(getReplaceAllButton());
      // setPanel reads replaceField, so getReplaceField must have been called above.
      replacePanel.setPanel(replaceField.getPage());
      replaceLabel.setBounds(6,0,80,24);
      replaceField.setBounds(0,20,300,87);
      replaceButton.setBounds(2,111,80,20);
      replaceNextButton.setBounds(87,111,120,20);
      // The three replace buttons fill a single row: 2 to 82, 87 to 207 and 212 to 312, inside the
      // 320 pixel panel.
      replaceAllButton.setBounds(212,111,100,20);
    }
    return replacePanel;
  }
  
  /**
   * Creates, if necessary, and returns the replace label.
   * @return replace label
   */
  private LocalizedLabel getReplaceLabel()
  {
    if(replaceLabel == null) replaceLabel = new LocalizedLabel("remplacerpar2p");
    return replaceLabel;
  }

  /**
   * Creates, if necessary, and returns the replace field.
   * @return replace field
   */
  private PageScrollPanel getReplaceField() 
  {
    if(replaceField == null)
    {
      replaceField = new PageScrollPanel(context,searchWindow,300,87,"remplacer");
      // ----- Creates the linked screen
      replaceField.setPaletteView(listener);
      // The replace field gets its own empty paragraph and fallback, but unlike the search field
      // it is not focused on creation.
      DocumentPanel editor = replaceField.getPage();
      MathNode root = LayoutBlock.wrapTextParagraph(editor.currentDocument.createFrame(),"");
      editor.currentDocument.current = root;
      editor.currentDocument.fallback = ExprOps.initialCursor(editor.currentDocument,root);
      replaceField.setBackground(new Color(255,255,255));
      replaceField.setBorder(BorderFactory.createLineBorder(new Color(51,153,255),2));
      searchWindow.addPanel(editor);
      editor.windowManager = searchWindow;
    }
    return replaceField;
  }
    
  
  /**
   * Creates, if necessary, and returns the replace button.
   * @return Replace button
   */
  private KeypadButton getReplaceButton()
  {
    if(replaceButton == null) 
    {
      replaceButton = new KeypadButton("remplacer");
      replaceButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      replaceButton.setFocusable(false);
    }
    return replaceButton;
  }

  /**
   * Creates, if necessary, and returns the "Replace All" button.
   * @return Replace All button
   */
  private KeypadButton getReplaceAllButton()
  {
    if(replaceAllButton == null) 
    {
      replaceAllButton = new KeypadButton("remplacertout");
      replaceAllButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      replaceAllButton.setFocusable(false);
    }
    return replaceAllButton;
  }

  /**
   * Creates, if necessary, and returns the "ReplaceNext" button.
   * @return Replace Next button
   */
  private KeypadButton getReplaceNextButton()
  {
    if(replaceNextButton == null) 
    {
      replaceNextButton = new KeypadButton("remplacersuivant");
      replaceNextButton.setFont(new Font("Tahoma",Font.PLAIN,11));
      replaceNextButton.setFocusable(false);
    }
    return replaceNextButton;
  }

  /**
   * Creates, if necessary, and returns a panel (of type BasePanel) where the substitution label and 
   * the rootPanel will be stored.
   * @return root panel where the label and screen are stored
   */
  private BasePanel getSubstitutePanel()
  {
    if(substitutePanel  == null)
    {
      substitutePanel = new BasePanel();
      substitutePanel.add(getSubstituteLabel());
      substitutePanel.add(getSubstituteField());
      // Unlike the other two panels, the layout is cleared after the children are added; their
      // bounds are set explicitly just below.
      substitutePanel.setPanel(substituteField.getPage());
      substitutePanel.setLayout(null);
      substituteLabel.setBounds(6,0,60,24);
      substituteField.setBounds(0,24,300,87);
    }
    return substitutePanel;
  }
  
  /**
   * Creates, if necessary, and returns the substitution label.
   * @return substitution label
   */
  private LocalizedLabel getSubstituteLabel()
  {
    if(substituteLabel == null) substituteLabel = new LocalizedLabel("substituer");
    return substituteLabel;
  }

  /**
   * Creates, if necessary, and returns the substitution field.
   * @return substitution field
   */
  private PageScrollPanel getSubstituteField() 
  {
    if(substituteField == null)
    {
      substituteField = new PageScrollPanel(context,searchWindow,300,87,"substituer");
      // ----- Creates the linked screen
      substituteField.setPaletteView(listener);
      DocumentPanel editor = substituteField.getPage();
      // The substitution root is set as current without deriving a fallback, unlike the search and
      // replace fields.
      MathNode root = LayoutBlock.wrapTextParagraph(editor.currentDocument.createFrame(),"");
      editor.currentDocument.current = root;
      substituteField.setBackground(new Color(255,255,255));
      substituteField.setBorder(BorderFactory.createLineBorder(new Color(51,153,255),2));
      searchWindow.addPanel(editor);
      editor.windowManager = searchWindow;
    }
    return substituteField;
  }
  
  
  
  /**
   * Creates, if necessary, and returns the match label.
   * @return match label
   */
  private LocalizedLabel getMatchCaseLabel()
  {
    if(matchCaseLabel == null) matchCaseLabel = new LocalizedLabel("respecter2p");
    return matchCaseLabel;
  }

  /**
   * Creates, if necessary, and returns the case label.
   * @return case label
   */
  private LocalizedLabel getCaseLabel()
  {
    if(caseLabel == null) caseLabel = new LocalizedLabel("casse");
    return caseLabel;
  }

  /**
   * Creates, if necessary, and returns the whole word label.
   * @return whole word label
   */
  private LocalizedLabel getWholeWordLabel()
  {
    if(wholeWordLabel == null) wholeWordLabel = new LocalizedLabel("motentier");
    return wholeWordLabel;
  }

  /**
   * Creates, if necessary, and returns the whole formula label.
   * @return whole formula label
   */
  private LocalizedLabel getFormulaLabel()
  {
    if(formulaLabel == null) formulaLabel = new LocalizedLabel("formuleentiere");
    return formulaLabel;
  }

  /**
   * Creates, if necessary, and returns the accent label.
   * @return accent label
   */
  private LocalizedLabel getAccentLabel()
  {
    if(accentLabel == null) accentLabel = new LocalizedLabel("accents");
    return accentLabel;
  }

  /**
   * Creates, if necessary, and returns the punctuation label.
   * @return punctuation label
   */
  private LocalizedLabel getPunctuationLabel()
  {
    if(punctuationLabel == null) punctuationLabel = new LocalizedLabel("ponctuation");
    return punctuationLabel;
  }

  /**
   * Creates, if necessary, and returns the check box to search case (upper or lower).
   * @return Verify checkbox
   */
  private JCheckBox getCaseCheckBox()
  {
    if(caseCheckBox == null) 
    {
      caseCheckBox = new JCheckBox();
      caseCheckBox.setFocusable(false);
    }
    return caseCheckBox;
  }

  /**
   * Creates, if necessary, and returns the whole word checkbox.
   * @return checkbox for whole word search
   */
  private JCheckBox getMultilineCheckBox()
  {
    if(multilineCheckBox == null) 
    {
      multilineCheckBox = new JCheckBox();
      multilineCheckBox.setFocusable(false);
    }
    return multilineCheckBox;
  }
  
  /**
   * Creates, if necessary, and returns the checkbox to check accents.
   * @return Accent checkbox
   */
  private JCheckBox getAccentCheckBox()
  {
    if(accentCheckBox == null) 
    {
      accentCheckBox = new JCheckBox();
      accentCheckBox.setFocusable(false);
    }
    return accentCheckBox;
  }
  
  /**
   * Creates, if necessary, and returns the formula search checkbox.
   * @return Formula checkbox
   */
  private JCheckBox getFormulaCheckBox()
  {
    if(formulaCheckBox == null) 
    {
      formulaCheckBox = new JCheckBox();
      formulaCheckBox.setFocusable(false);
    }
    return formulaCheckBox;
  }
  
  /**
   * Creates, if necessary, and returns the Punctuation search checkbox.
   * @return Punctuation checkbox
   */
  private JCheckBox getPunctuationCheckBox()
  {
    if(punctuationCheckBox == null) 
    {
      punctuationCheckBox = new JCheckBox();
      punctuationCheckBox.setFocusable(false);
    }
    return punctuationCheckBox;
  }

  /**
   * Creates, if necessary, and returns the close button.
   * @return close button
   */
  private LabelButton getCloseButton()
  {
    if(closeButton == null) 
    {
      closeButton = new LabelButton("X");
      closeButton.setFocusable(false);
    }
    return closeButton;
  }  
  
  
  /**
   * Button management.
   * @param e Action performed
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The command text is an action prefix followed by the selected option letters, always in the
    // order C, M, A, P, F. Searching with case and accents checked gives "F:CA".
    StringBuffer tampon = new StringBuffer();
    Object source = e.getSource();
    // Both close buttons map to "X:". If the source matches no button, no prefix is written and
    // only option letters remain.
    if(source == this.countButton) tampon.append("C:");
    else if(source == this.searchButton) tampon.append("F:");
    else if(source == this.closeUpperButton) tampon.append("X:");
    else if(source == this.replaceButton) tampon.append("R:");
    else if(source == this.replaceNextButton) tampon.append("RF:");
    else if(source == this.replaceAllButton) tampon.append("ALL:");
    else if(source == closeButton) tampon.append("X:");
    if(caseCheckBox.isSelected()) tampon.append("C");
    if(multilineCheckBox.isSelected()) tampon.append("M");
    if(accentCheckBox.isSelected()) tampon.append("A");
    if(punctuationCheckBox.isSelected()) tampon.append("P");
    if(formulaCheckBox.isSelected()) tampon.append("F");
    // Creates the cell associated with the three components of the search/replace script
    Cell cellule = new Cell(searchField.getPage().getRootBox(),replaceField.getPage().getRootBox(),
                             substituteField.getPage().getRootBox());
    // Creates the manager
    CommandHandler manager = new CommandHandler(searchTarget.currentDocument,"rechercher",tampon.toString(),"",0,0,false,cellule);
    // Applies the command if conformity can be verified
    if(manager.processCommand())
    {
      // Processes the command using the screen that was active at the time the panel was 
      // opened (this screen was stored in the "SearchReplace" panel when it was created)
      searchTarget.handleAction(manager);
    }
    // Retrieves the last searched expression
    lastSearch = searchField.getPage().getRootBox();
    // The target is re-registered after every action, even when the command was rejected.
    searchTarget.registerWithControllers();
  }
  
  /**
   * Refreshes the screen of the search field.
   */
  public void refresh()
  {
    // Only the search field is re-registered; the replace and substitution fields are left as they
    // are.
    searchField.getPage().registerWithControllers();
  }

  /**
   * Hides or displays the "ReplaceAll" button.
   * @param visible indicator
   */
  public void setReplaceAllVisible(boolean visible)
  {
    // The button is created by the constructor, so this is safe to call at any time after
    // construction.
    replaceAllButton.setVisible(visible);
  }

  /**
   * Method imposed by the ScreenProvider interface.
   * @return active screen
   */
  @Override
  public DocumentPanel getScreen()
  {
    // Returns whichever registered field currently has focus in searchWindow, so palette input
    // goes to that field rather than to the target document.
    return searchWindow.getFocusedPanel();
  }
}
