package app.text;

import java.util.HashSet;
import java.util.Set;

/**
 * Console traces: errors, warnings and diagnostic messages.
 * A diagnostic message carries a tag and is printed only when its tag is enabled. The enabled
 * tags are read once from the system property "log.tags", a comma-separated list, for example
 * -Dlog.tags=lang,palette,dev. By default no tag is enabled.
 */
public final class Log {
  private static final Set<String> enabledTags = new HashSet<String>();

  static {
    // Blank entries are skipped, so an empty or missing property enables nothing.
    for (String tag : System.getProperty("log.tags", "").split(",")) {
      if (!tag.trim().isEmpty()) enabledTags.add(tag.trim());
    }
  }

  private Log() {
  }

  /** Returns true if the messages of this tag are printed. */
  public static boolean isTagEnabled(String tag) {
    return enabledTags.contains(tag);
  }

  /** Prints a diagnostic message in the console when its tag is enabled. */
  public static void log(String tag, String message) {
    if (isTagEnabled(tag)) {
      System.out.println(message);
    }
  }

  /** Prints an error message in the console. */
  public static void logError(String message) {
    System.err.println("Error: " + message);
  }

  /** Same as logError. */
  public static void error(String message) {
    logError(message);
  }

  /** Prints a warning in the console. */
  public static void warn(String message) {
    System.err.println("Warning: " + message);
  }

  /** Prints an error message followed by the stack trace of the exception. */
  public static void logException(Throwable e, String message) {
    logError(message);
    e.printStackTrace();
  }
}
