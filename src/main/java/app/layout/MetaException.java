/*
 * Checked exception that holds only a message and no cause, so callers must catch or declare it.
 */
package app.layout;

public class MetaException extends Exception {
  public MetaException(String message) {
    super(message);
  }
}
