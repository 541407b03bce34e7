package app.gui.panel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JTextField;

import app.calc.AppConfig;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.ui.palette.LabelButton;

/**
 * Dialog for entering one or several text values.
 */
public class PromptDialog extends JDialog implements ActionListener, PropertyChangeListener
{
  /** Confirmation button. */
  private LabelButton confirmButton = null;

  /** Cancellation button. */
  private LabelButton cancelButton = null;

  /** Layout panel. */
  private PromptPanel panel = null;

  /** Flag Indicating whether to use a single value or multiple values. */
  private boolean multiValue = false;

  /** Retrieved values. */
  private ArrayList collectedTexts = null;

  /**
   * Constructor.
   * @param modal modal mode
   */
  public PromptDialog(boolean modal) 
  {
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setModal(modal);
  } 

  /**
   * Manages predetermined buttons.
   * @param e Action performed
   */
  @Override
  public void actionPerformed(ActionEvent e) 
  {
    // configure must have been called before any button is pressed; panel is read here without a
    // check.
    if(e.getSource() == panel.getOkButton())
    {
      if(multiValue)
      {
        // Creates a list with the texts of all fields
        collectedTexts = new ArrayList();
        // Fields are read in the order they were added, which is the order of the labels and of
        // panel.values.
        for(int i = 0 ; i < panel.getComponentCount() ; i++)
        {
          Component c = panel.getComponent(i);
          if(c instanceof JTextField) collectedTexts.add(((JTextField) c).getText());
        }
        String[] chaines = (String[]) collectedTexts.toArray(new String[collectedTexts.size()]);
        // The entered texts are written into the array passed to the multi-field constructor, so
        // the caller sees them after the dialog closes.
        for(int i = 0 ; i < collectedTexts.size() ; i++) panel.values[i] = chaines[i];
        AppConfig.lastAnswer = MathNode.toTrimmedString(LabelKeys.labelOk);
      } else 
      {
        stripUrlPrefix();
        AppConfig.lastAnswer = panel.getText();
      }
      this.dispose();
    } else 
    {
      // Every source other than OK, including Cancel, is treated as a cancellation.
      AppConfig.lastAnswer = "annuler_escape";
      this.dispose();
    }
  } 

  /**
   * Property change handler (no processing).
   * @param e Event that occurred
   */
  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
  } 

  /**
   * Configuration method. Associates the dialog with its panel.
   * @param top associated panel
   * @param multiValued Multi-field mode
   */
  public void configure(PromptPanel top,boolean multiValued)
  {
    panel = top;
    multiValue = multiValued;
  } 
  
  /**
   * For the address bar, keeps only the part of the text located after "urldoc=" when that
   * delimiter appears after the beginning of the text.
   */
  private void stripUrlPrefix()
  {
    // Only prompts whose origin is "barre_adresse" are rewritten; a null origin leaves the text
    // unchanged.
    if(panel.origin == null) return;
    if(panel.origin.equals("barre_adresse"))
    {
      String delimit = "urldoc=";
      String text = panel.getText();
      int pos = text.indexOf(delimit);
      // Only text before the first "urldoc=" is dropped, and only if the delimiter is not at index
      // 0: "x?urldoc=a.txt" becomes "a.txt".
      if(pos > 0) text = text.substring(pos+delimit.length());
      panel.setText(text);
    }
  }
}
