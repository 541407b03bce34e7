package app.dialog;

import java.awt.Color;

import javax.swing.JColorChooser;

/**
 * Thin wrapper around Swing's standard color chooser.
 */
public class ColorDialog {
    /**
     * Shows a modal color picker and blocks until the user makes a choice.
     *
     * @param title the dialog title
     * @param c     the color initially selected
     * @return the chosen color, or {@code null} if the user cancelled
     */
    public static Color chooseColor(String title, Color c) {
        // With a null parent the dialog is not attached to any application window.
        return JColorChooser.showDialog(null, title, c);
    }
}
