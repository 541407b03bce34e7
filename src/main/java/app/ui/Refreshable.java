/*
 * Implemented by components that ComponentUtil refreshes while walking a component tree.
 */
package app.ui;

public interface Refreshable {
   void refresh();
}
