package app.gui.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import app.command.EditorView;
import app.editor2.EditorBlock;

/**
 * Floating text hint window (to clarify usage).
 *
 * A floating panel for tooltips displaying contextual help messages
 * for interface elements.
 */
public class HintPanel extends JPanel implements MouseListener
{
  /** Hint text. */
  public JTextArea textArea;

  /** Font size of the hint text. */
  private int currentFontSize = 0;

  /** String metrics. */
  private FontMetrics metrics;

  /** Associated view. */
  public EditorView host;

  /** Selected object. */
  public EditorBlock selection;

  /**
   * Constructor.
   * @param host associated view
   */
  public HintPanel(EditorView host)
  {
    setLayout(new BorderLayout(0,0));
    this.host = host;
    selection = null;
    textArea = new JTextArea();
    textArea.setLineWrap(true);
    textArea.setEditable(false);
    textArea.setFocusable(false);
    textArea.setLocation(0,0);
    textArea.setBorder(new CompoundBorder(new LineBorder(Color.black),
           BorderFactory.createEmptyBorder(1,5,1,1)));
    // The font is set before any text so that metrics is ready for updateSize.
    setFontSize(11);
    textArea.setText("initial");
    textArea.setBackground(new Color(255,255,204));
    add(textArea,null);
    // The listener is on the text area, so clicks on the panel outside it are not seen.
    textArea.addMouseListener(this);
    setBounds(0,0,textArea.getWidth(),textArea.getHeight());
  } 

  /**
   * Changes the font and font size.
   * @param size new font size
   */
  private void setFontSize(int size)
  {
    if(size == currentFontSize) return;
    textArea.setFont(new Font("SansSerif",Font.PLAIN,size));
    metrics = textArea.getFontMetrics(textArea.getFont());
  } 

  /**
   * Affiche un texte dans la zone de texte. Veille à ce que la fenêtre ainsi que la zone de texte
   * fasse la taille minimale permettant d'afficher l'intégralité du texte. Tient compte de l'échelle
   * courante de la feuille de travail.
   * @param texte texte à afficher
   * @param echelle échelle à utiliser
   */
  public void showText(String texte,int echelle)
  {
    // An approximate 11 pt size is used by default on screen at 65%.
    setFontSize(Math.max(9,Math.min(20,11*echelle/65)));
    textArea.setText(texte);
    updateSize(texte);
    // The panel takes the size that updateSize gave the text area.
    setSize(textArea.getWidth(),textArea.getHeight());
  } 

  /**
   * Assurer que la taille de la fenêtre soit suffisante pour voir le texte.
   * @param texte texte à afficher
   */
  private void updateSize(String texte)
  {
    int width = 0;
    String chaine = texte;
    // Each pass takes one line from chaine; the last line, with no newline left, is measured when
    // the search fails.
    for(int i = 0 ; i < textArea.getLineCount() ; i++)
    {
      int pos = chaine.indexOf("\n");
      if(pos > -1)
      {
        String ligne = chaine.substring(0,pos);
        width = Math.max(width,metrics.stringWidth(ligne));
        chaine = chaine.substring(pos+1);
      } else 
      {
        width = Math.max(width,metrics.stringWidth(chaine));
      }
    }
    // Ajoute une marge en largeur et en hauteur.
    textArea.setSize(width+13,(metrics.getHeight()+2)*textArea.getLineCount());
  } 

  /**
   * Nécessaire du fait de l'implémentation de MouseListener.
   * @param e événement associé
   */
  @Override
  public void mouseClicked(MouseEvent e) {}
  
  /**
   * Nécessaire du fait de l'implémentation de MouseListener.
   * @param e événement associé
   */
  @Override
  public void mouseEntered(MouseEvent e) {}

  /**
   * Nécessaire du fait de l'implémentation de MouseListener.
   * @param e événement associé
   */
  @Override
  public void mouseExited(MouseEvent e) {}

  /**
   * Nécessaire du fait de l'implémentation de MouseListener.
   * @param e événement associé
   */
  @Override
  public void mousePressed(MouseEvent e) {}

  /**
   * Sélection de l'expression associée si nécessaire.
   * @param e événement associé
   */
  @Override
  public void mouseReleased(MouseEvent e) 
  {
    // Traitement associé à la zone de texte
    if(e.getSource() == textArea)
    {
      // Transmet l'expression associée à la vue hôte
      host.focusNode(selection);
    }
  }
}
