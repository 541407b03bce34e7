/*
 * Gives pixel sizes for the palette and its container, chosen by edition flags in AppConfig, with
 * premium checked before demo. Each getter recomputes its value on every call and stores it in a
 * private static field before returning it, so those fields only hold the last result. The scaling
 * helpers multiply by 1.3, 1.0 or 1.4 and round. The dimension helpers combine the base sizes with
 * fixed margins.
 */
package app.ui;

import app.calc.AppConfig;
import app.text.Log;

import java.awt.Dimension;
import java.awt.Rectangle;

public class PaletteSizes {
   public static int maxWidth = 1500;
   public static int rowHeight = 38;
   public static int panelWidth = 180;
   public static final Dimension spacerSize = new Dimension(2, 34);
   public static int sideWidth = 200;
   /**
    * Each of these is overwritten by its getter on every call.
    */
   private static int cachedWidth;
   private static int cachedHeight;
   private static int cachedToolHeight;
   private static int cachedScaledToolHeight;
   private static int cachedScaledWidth;
   private static int cachedScaledHeight;

   public static int getPaletteWidth() {
      if (AppConfig.isPremium) {
         cachedWidth = 104;
      } else if (AppConfig.isDemo) {
         cachedWidth = 100;
      } else {
         cachedWidth = 120;
      }

      return cachedWidth;
   }

   public static int getPaletteHeight() {
      if (AppConfig.isPremium) {
         cachedHeight = 840;
      } else if (AppConfig.isDemo) {
         cachedHeight = 640;
      } else {
         cachedHeight = 650;
      }

      return cachedHeight;
   }

   public static int getToolHeight(int param) {
      if (AppConfig.isPremium) {
         cachedToolHeight = 34;
      } else if (AppConfig.isDemo) {
         cachedToolHeight = 36;
      } else {
         cachedToolHeight = 34;
      }

      // param is a percentage, and integer division truncates: for example 36 * 150 / 100 gives
      // 54, and 34 * 33 / 100 gives 11.
      cachedToolHeight = cachedToolHeight * param / 100;
      return cachedToolHeight;
   }

   public static int getScaledToolHeight(int param) {
      if (AppConfig.isPremium) {
         cachedScaledToolHeight = 34;
      } else if (AppConfig.isDemo) {
         cachedScaledToolHeight = 34;
      } else {
         cachedScaledToolHeight = 42;
      }

      cachedScaledToolHeight = cachedScaledToolHeight * param / 100;
      return cachedScaledToolHeight;
   }

   public static int scaleWidth(int paramPreference) {
      if (AppConfig.isPremium) {
         // Math.round of a float returns an int; a preference of 10 gives 13 when premium, 10 in
         // demo and 14 otherwise.
         cachedScaledWidth = Math.round(paramPreference * 1.3F);
      } else if (AppConfig.isDemo) {
         cachedScaledWidth = Math.round(paramPreference * 1.0F);
      } else {
         cachedScaledWidth = Math.round(paramPreference * 1.4F);
      }

      return cachedScaledWidth;
   }

   public static int scaleHeight(int paramPreference) {
      if (AppConfig.isPremium) {
         cachedScaledHeight = Math.round(paramPreference * 1.3F);
      } else if (AppConfig.isDemo) {
         cachedScaledHeight = Math.round(paramPreference * 1.0F);
      } else {
         cachedScaledHeight = Math.round(paramPreference * 1.4F);
      }

      return cachedScaledHeight;
   }

   public static Dimension getScaledSize(int paramPreference, int paramX) {
      return new Dimension(scaleWidth(paramPreference), scaleHeight(paramX));
   }

   public static Rectangle getScaledBounds(int paramX, int paramY, int paramWidth, int paramHeight) {
      // x and width are scaled as widths, y and height as heights. Example, neither premium nor
      // demo: (10, 20, 100, 50) gives x 14, y 28, width 140, height 70.
      return new Rectangle(
         getScaledSize(paramX, paramY).width,
         getScaledSize(paramX, paramY).height,
         getScaledSize(paramWidth, paramHeight).width,
         getScaledSize(paramWidth, paramHeight).height
      );
   }

   public static Dimension getPaletteDimension() {
      // Width takes getPaletteHeight and height takes getPaletteWidth, so a premium build gets 840
      // by 104.
      Dimension d = new Dimension(getPaletteHeight(), getPaletteWidth());
      Log.log("palette", "Redimension palette seule : " + d);
      return d;
   }

   /**
    * Height adds 32 for avcOng, the side-bar height for avcSidePanel and the top-bar height for
    * avcTbar, plus 23; width is the palette height plus 5. Example, neither premium nor demo with
    * all three flags: 32 + 20 + 74 + 23 gives 149 high, and 650 + 5 gives 655 wide.
    */
   public static Dimension getContainerDimension(boolean avcOng, boolean avcSidePanel, boolean avcTbar) {
      int margin1 = 0;
      if (avcOng) {
         margin1 += 32;
      }

      if (avcSidePanel) {
         margin1 += getSideBarHeight();
      }

      if (avcTbar) {
         margin1 += getTopBarHeight();
      }

      Dimension d = null;
      if (AppConfig.isPremium) {
         d = new Dimension(getPaletteHeight() + 5, margin1 + 23);
      } else {
         d = new Dimension(getPaletteHeight() + 5, margin1 + 23);
      }

      Log.log("palette", "Redimension container palette : " + d + "avcTbar:" + avcTbar + "avcOng:" + avcOng);
      return d;
   }

   private static int getTopBarHeight() {
      int height;
      if (AppConfig.isPremium) {
         height = 90;
      } else {
         height = 74;
      }

      return height;
   }

   private static int getSideBarHeight() {
      int height;
      if (AppConfig.isPremium) {
         height = 20;
      } else {
         height = 20;
      }

      return height;
   }

   /**
    * Adds 32 for the toolbar and 20 for the side bar, so both together give 52.
    */
   public static int getContentOffset(boolean withToolbar, boolean withSideBar, boolean withNavBar) {
      int margin1 = 0;
      if (withToolbar) {
         margin1 += 32;
      }

      if (withSideBar) {
         margin1 += 20;
      }

      return margin1;
   }
}
