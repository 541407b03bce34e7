package app.dialog;

import app.layout.CachedNumber;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;

/**
 * Builds the default application settings.
 *
 * <p>{@link #createDefaultOptions()} constructs a {@link PropertyList} holding the default
 * values of the application options: the menu / toolbar / tab visibility flags,
 * the window size, the read-only and test flags, and the logging configuration.</p>
 */
public class SettingsFactory {
  /**
   * Builds the default application options.
   *
   * @return a property list containing the default application settings
   */
  public static MathNode createDefaultOptions() {
    // Defaults: menu and toolbar shown, tabs hidden, not read-only, no test, logging off.
    PropertyList o = new PropertyList();
    MathNode.setAttribute(o, LabelKeys.labelTrue, "avecMenu");
    MathNode.setAttribute(o, LabelKeys.labelTrue, "avecToolBar");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "avecOnglets");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "readOnly");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "test");
    // The default window is 600 wide and 400 high.
    MathNode.setAttribute(o, CachedNumber.intern(600), "largeurFenetre");
    MathNode.setAttribute(o, CachedNumber.intern(400), "hauteurFenetre");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "isLogging");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "log_raw");
    MathNode.setAttribute(o, LabelKeys.labelFalse, "log_main");
    return o;
  }

}
