/*
 * Lets a container pass a switched state down to its child components.
 */
package app.ui;

public interface Switchable {
   void setSwitched(boolean switched);
}
