package app.gui.panel;

import app.ui.palette.LabelButton;
import app.ui.palette.LocalizedLabel;
import app.ui.palette.PalettePanel;
import app.command.CommandHandler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Input panel to obtain information when a simple response is not sufficient. The panel can 
 * contain either a single text field or multiple fields.
 */
public class PromptPanel extends BasePanel 
{
  /** Text entry field. */
  private JTextField textField = null;

  /** Title label. */
  private LocalizedLabel titleLabel = null;

  /** Description label. */
  private LocalizedLabel descriptionLabel = null;

  /** OK button. */
  private LabelButton okButton = null;

  /** Cancel button. */
  private LabelButton cancelButton = null;

  /** Panel that owns the various functionalities. */
  private PalettePanel owner = null;

  /** Flag to indicate who generated the event. */
  public String origin;

  /** Height of the panel (dynamic computation for multiple execution conditions). */
  private int panelHeight;

  /** Field(s) value(s) (used only for multi-fields). */
  public String[] values;

  /**
   * Single-field Constructor.
   * @param owner panel that manages this dialog
   * @param titre dialog title
   * @param libelle associated label for the field below the title
   * @param texte initial text of the field
   */
  public PromptPanel(PalettePanel owner,String titre,String libelle,String texte)
  {
    this.owner = owner;
    // panelHeight is still 0 here, so the OK and Cancel getters replace it with 111 before placing
    // the buttons.
    setupSingleLine(titre,libelle,texte);
    attachTo((Container) this);
    // Setting the height after setup has no effect on buttons that are already placed; it only
    // stores the value.
    panelHeight = 111;
  } 

  /**
   * Constructor (multi-fields).
   * @param owner panel that manages this dialog
   * @param titre dialog title
   * @param labels associated labels for the fields below the title
   * @param values initial values of the fields (provided in an array)
   */
  public PromptPanel(PalettePanel owner,String titre,String[] labels,String[] values)
  {
    this.owner = owner;
    // The height is set before setup so the button getters have a value, but setupMultiLine
    // recomputes it before it adds the buttons.
    panelHeight = 111;
    // The caller's array is kept as is, so PromptDialog writes the entered texts back into that
    // same array.
    this.values = values;
    setupMultiLine(titre,labels,values);
    attachTo((Container) this);
  }

  /**
   * Panel layout.
   * @param titre dialog title
   * @param libelle field label
   * @param texte initial value of the field
   */
  private void setupSingleLine(String titre,String libelle,String texte)
  {
    applyStyle();
    add(getTitleLabel(titre));
    add(getDescriptionLabel(libelle));
    add(getTextField(texte));
    add(getOkButton());
    add(getCancelButton());
  } 

  /**
   * Panel layout (several fields).
   * @param titre dialog title
   * @param labels field labels
   * @param valeurs initial values of the fields
   */
  private void setupMultiLine(String titre,String[] labels,String[] valeurs)
  {
    // removeAll discards anything already added, so the layout always starts from an empty panel.
    removeAll();
    applyStyle();
    add(getTitleLabel(titre));
    int hauteur = 44;
    // Each label needs a matching entry in valeurs; valeurs[i] is read for every label.
    for(int i = 0 ; i < labels.length ; i++)
    {
      String chaine = labels[i];
      // Processes label lines that may contain line breaks
      while(chaine.isEmpty() == false)
      {
    	int pos = chaine.indexOf("\n");
    	String ligne;
    	if(pos < 0)
    	{
    	  ligne = chaine;
    	  chaine = "";
    	} else 
    	{
          ligne = chaine.substring(0,pos);
          chaine = chaine.substring(pos+1);
    	}
        add(createLineLabel(ligne,hauteur));
        // Blank lines take 8 pixels and text lines 16. For "A\nB" the lines sit at 44 and 60 and
        // the field at 76, leaving hauteur at 106.
        if(ligne.trim().isEmpty())  hauteur += 8;
        else hauteur += 16;
      }
      // Adds the field below its label lines
      add(createLineField(valeurs[i],hauteur));
      hauteur += 30;
    }
    // Ensures the standard size is not too small
    panelHeight = Math.max(111,hauteur + 15);
    // Adds buttons based on the calculated height
    add(getOkButton());
    add(getCancelButton());
    // The extra 70 pixels leave room for the 27 pixel button row placed at panelHeight.
    setSize(460,panelHeight + 70);
  } 
  
  /**
   * Defines the global style for the root panel.
   */
  private void applyStyle()
  {
    setBorder(new LineBorder(new Color(0,0,0),2));
    setBackground(new Color(204,255,204));
    setLayout(null);
  } 

  /**
   * Creates, if necessary, and returns the title label.
   * @param libelle label text
   * @return title label
   */
  private LocalizedLabel getTitleLabel(String libelle)
  {
    if(titleLabel == null)
    {
      // The title is fixed by the first call; setValues changes it later with setText.
      titleLabel = new LocalizedLabel(libelle);
      titleLabel.setFont(new Font("Tahoma",Font.BOLD,12));
      titleLabel.setBounds(100,11,283,14);
    }
    return titleLabel;
  } 

  /**
   * Creates a label object.
   * @param text field text
   * @param hauteur height on the root panel
   * @return associated label
   */
  private LocalizedLabel createLineLabel(String text,int hauteur)
  {
    LocalizedLabel result = new LocalizedLabel(text);
    result.setBounds(10,hauteur,460,14);
    return result;
  } 

  /**
   * Creates a field object.
   * @param texte field text
   * @param hauteur height on the root panel
   * @return associated field
   */
  public JTextField createLineField(String texte,int hauteur)
  {
    JTextField result = new JTextField();
    result.setBounds(10,hauteur,460,20);
    result.setText(texte);
    // Selecting all the text lets the first keystroke replace the initial value.
    result.selectAll();
    result.setColumns(10);
    return result;
  } 

  /**
   * Creates, if necessary, and returns the description label (placed above the text field).
   * @param libelle label text
   * @return description label
   */
  private LocalizedLabel getDescriptionLabel(String libelle)
  {
    if(descriptionLabel == null)
    {
      descriptionLabel = new LocalizedLabel(libelle);
      descriptionLabel.setBounds(10,44,500,14);
    }
    return descriptionLabel;
  } 

  /**
   * Creates, if necessary, and returns the text field object.
   * @param texte field text
   * @return associated text field
   */
  public JTextField getTextField(String texte)
  {
    if(textField == null)
    {
      textField = new JTextField();
      textField.setBounds(10,69,487,20);
      textField.setText(texte);
      textField.selectAll();
      textField.setColumns(10);
    }
    return textField;
  } 

  /**
   * Creates, if necessary, and returns the object associated with the "Ok" button.
   * @return "Ok" button
   */
  public LabelButton getOkButton()
  {
    if(okButton == null)
    {
      okButton = new LabelButton("ok");
      // Guards against the single-field constructor, which calls this before panelHeight has been
      // assigned.
      if(panelHeight < 1) panelHeight = 111;
      okButton.setBounds(233,panelHeight,79,27);
    }
    return okButton;
  } 

  /**
   * Creates, if necessary, and returns the object associated with the "Cancel" button.
   * @return "Cancel" button
   */
  public LabelButton getCancelButton()
  {
    if(cancelButton == null)
    {
      cancelButton = new LabelButton("annuler");
      if(panelHeight < 1) panelHeight = 111;
      cancelButton.setBounds(322,panelHeight,124,27);
    }
    return cancelButton;
  } 

  /**
   * Updates the dialog object using new information.
   * @param title Title
   * @param libelle field label
   * @param texte field text
   * @param origine origin of the request
   */
  public void setValues(String title,String libelle,String texte,String origine)
  {
    // Only valid for a single-field panel; in multi-field mode the description label and text
    // field are never created.
    titleLabel.setText(title);
    descriptionLabel.setText(libelle);
    textField.setText(texte);
    textField.selectAll();
    origin = origine;
  } 

  /**
   * Button management.
   * @param e Action performed
   */
  @Override
  public void actionPerformed(ActionEvent e) 
  {
    Object source = e.getSource();
    CommandHandler gestionnaire = null;
    owner.getModel();
    if(source != okButton)
    {
    } 
    if(gestionnaire != null) gestionnaire.processCommand();
  } 


  /**
   * Adds an action listener for associated buttons.
   * @param l new listener
   */
  public void addActionListener(ActionListener l)
  {
    // Both buttons are created by either constructor, so listeners can be added right after
    // construction.
    okButton.addActionListener(l);
    cancelButton.addActionListener(l);
  } 

  /**
   * Returns the content of the text field.
   * @return field content
   */
  public String getText() {return textField.getText();}

  /**
   * Sets the content of the text field.
   * @param text field content
   */
  public void setText(String text)
  {
    textField.setText(text);
    textField.selectAll();
  } 

  /**
   * Refreshes the associated buttons.
   */
  public void refreshButtons()
  {
    okButton.refresh();
    cancelButton.refresh();
  } 
}
