/*
 * Components that PaletteContainer.setAllActive switches on or off.
 */
package app.ui;

public interface Toggleable {
   void setActive(boolean active);
}
