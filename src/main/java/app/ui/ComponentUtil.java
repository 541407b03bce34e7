/*
 * Walks a Swing component tree and calls refresh on each Refreshable it reaches, recursing into
 * other containers; a Refreshable container is refreshed, but its children are not visited.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ComponentUtil {
   public static void refreshContainer(Container container) {
      for(int i = 0; i < container.getComponentCount(); ++i) {
         Component component = container.getComponent(i);
         if (component instanceof Refreshable) {
            ((Refreshable)component).refresh();
         } else if (component instanceof Container) {
            refreshContainer((Container)component);
         } else if (i == container.getComponentCount() - 1) {
            return;
         }
      }
   }

   /**
    * Every JMenuItem is a Swing Container, so menu items that are not Refreshable are walked
    * through refreshContainer.
    */
   public static void refreshMenu(JMenu container) {
      for(int i = 0; i < container.getItemCount(); ++i) {
         JMenuItem component = container.getItem(i);
         if (component instanceof Refreshable) {
            ((Refreshable)component).refresh();
         } else if (component instanceof Container) {
            refreshContainer((Container)component);
         } else if (i == container.getComponentCount() - 1) {
            return;
         }
      }
   }
}
