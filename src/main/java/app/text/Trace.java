package app.text;

/**
 * Debug hooks. They print their message only when the tag "trace" is enabled (see Log).
 */
public final class Trace {
  private Trace() {
  }

  /** Marks the start of a traced section. */
  public static void reserved(String message) {
    Log.log("trace", message);
  }

  /** Marks the end of a traced section. */
  public static void reservedHook(String message) {
    Log.log("trace", message);
  }

  /** Prints a debug message. */
  public static void print(String message) {
    Log.log("trace", message);
  }
}
