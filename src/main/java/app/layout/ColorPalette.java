package app.layout;

import app.render.SymbolPainter;
import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

/*
 * Colours and borders of the palette and keypad buttons, and the colour of a colour label, a
 * paragraph or a style colour code.
 */
public final class ColorPalette {

    public static Color paleRed = new Color(255, 210, 205);
    public static Color darkRed = new Color(160, 30, 20);
    public static Color paleGreen = new Color(205, 245, 200);
    public static Color darkGreen = new Color(50, 120, 50);
    public static Color paleCyan = new Color(215, 245, 250);
    public static Color blue = new Color(60, 60, 200);
    public static Color brightYellow = new Color(255, 240, 80);
    public static Color lightYellow = new Color(255, 252, 215);
    public static Color lightGrey = new Color(220, 220, 220);
    public static Color darkGrey = new Color(100, 100, 100);
    public static Color transparent = new Color(255, 255, 255, 0);

    public static Border thinRedBorder = BorderFactory.createLineBorder(darkRed, 1);
    public static Border thinGreyBorder = BorderFactory.createLineBorder(darkGrey, 1);
    public static Border thinBlueBorder = BorderFactory.createLineBorder(blue, 1);
    public static Border thinGreenBorder = BorderFactory.createLineBorder(darkGreen, 1);
    public static Border thickRedBorder = BorderFactory.createLineBorder(darkRed, 2);
    public static Border thickGreyBorder = BorderFactory.createLineBorder(darkGrey, 2);
    public static Border thickBlueBorder = BorderFactory.createLineBorder(blue, 2);

    /**
     * Fill of a shape or button: the button colour labels take their flat button colour, the
     * other colour labels their plain colour.
     */
    public static Color fillColor(MathNode colorLabel) {
        if (colorLabel == LabelKeys.labelBlueLink || colorLabel == LabelKeys.labelBlueButton
                || colorLabel == LabelKeys.labelYellowButton || colorLabel == LabelKeys.labelGreenButton
                || colorLabel == LabelKeys.labelRedButton || colorLabel == LabelKeys.labelWhiteButton
                || colorLabel == LabelKeys.labelGrayButton) {
            return SymbolPainter.flatColorFor(colorLabel);
        }
        return SymbolPainter.colorFor(colorLabel);
    }

    /**
     * Drawing colour of a colour operator or of a colour attribute value.
     */
    public static Color typeColor(MathNode colorLabel) {
        return SymbolPainter.colorFor(colorLabel);
    }

    /**
     * Text colour of a paragraph, from the colour code of its style.
     */
    public static Color nodeColor(MathNode paragraph) {
        return indexColor(StyleAttrs.getColorCode(paragraph));
    }

    /**
     * Same codes as StyleAttrs.colorName: 1 blue, 2 magenta, 3 green, 4 red, anything else black.
     */
    public static Color indexColor(int colorCode) {
        if (colorCode == 1) {
            return Color.blue;
        }
        if (colorCode == 2) {
            return Color.magenta;
        }
        if (colorCode == 3) {
            return Color.green;
        }
        if (colorCode == 4) {
            return Color.red;
        }
        return Color.black;
    }

    /**
     * Six hex digits RRGGBB of the colour label's fill colour.
     */
    public static String hexOf(MathNode colorLabel) {
        Color c = colorLabel instanceof Cell ? new Color(Cell.carInt(colorLabel), Cell.secondInt(colorLabel), Cell.thirdInt(colorLabel)) : fillColor(colorLabel);
        return String.format("%06X", c.getRGB() & 0xFFFFFF);
    }
}
