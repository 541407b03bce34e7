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
    MathNode.putOption(o, LabelKeys.labelTrue, "avecMenu");
    MathNode.putOption(o, LabelKeys.labelTrue, "avecToolBar");
    MathNode.putOption(o, LabelKeys.labelFalse, "avecOnglets");
    MathNode.putOption(o, LabelKeys.labelFalse, "readOnly");
    MathNode.putOption(o, LabelKeys.labelFalse, "test");
    // The default window is 600 wide and 400 high.
    MathNode.putOption(o, CachedNumber.intern(600), "largeurFenetre");
    MathNode.putOption(o, CachedNumber.intern(400), "hauteurFenetre");
    MathNode.putOption(o, LabelKeys.labelFalse, "isLogging");
    MathNode.putOption(o, LabelKeys.labelFalse, "log_raw");
    MathNode.putOption(o, LabelKeys.labelFalse, "log_main");
    return o;
  }

}
