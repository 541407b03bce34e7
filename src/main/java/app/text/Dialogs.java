package app.text;

import app.calc.AppConfig;
import app.layout.MathNode;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Modal message boxes.
 * The first argument is the root of the document or of the application, or null; it gives the
 * title of the box. Without a display the message goes to the console and the questions are
 * answered with no or cancel.
 */
public final class Dialogs {
  private Dialogs() {
  }

  /**
   * Shows a message. The prefix "err:" shows it as an error and "warn:" as a warning; the prefix
   * itself is not shown.
   */
  public static void showMessage(MathNode root, String message) {
    int type = JOptionPane.INFORMATION_MESSAGE;
    if (message.startsWith("err:")) {
      type = JOptionPane.ERROR_MESSAGE;
      message = message.substring(4);
    } else if (message.startsWith("warn:")) {
      type = JOptionPane.WARNING_MESSAGE;
      message = message.substring(5);
    }
    showBox(root, message, type);
  }

  /** Same as showMessage. */
  public static void show(MathNode root, String message) {
    showMessage(root, message);
  }

  /** Shows an error message. */
  public static void showError(MathNode root, String message) {
    showBox(root, message, JOptionPane.ERROR_MESSAGE);
  }

  /** Shows an error message, or nothing if it is empty, and returns false. */
  public static boolean showErrorAndFail(MathNode root, String message) {
    if (!message.isEmpty()) showError(root, message);
    return false;
  }

  /** Shows an error that should never happen. The application goes on. */
  public static void showFatal(String message) {
    showBox(null, message, JOptionPane.ERROR_MESSAGE);
  }

  /** Asks a yes/no question; returns true for yes. */
  public static boolean confirm(MathNode root, String question) {
    return ask(root, question, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

  /** Asks a yes/no/cancel question; returns true for yes only. */
  public static boolean confirmWithCancel(MathNode root, String question) {
    return ask(root, question, JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION;
  }

  /**
   * Asks a yes/no/cancel question; returns 1 for yes, 0 for no and -1 for cancel or a closed box.
   */
  public static int askThreeWay(MathNode root, String question) {
    int answer = ask(root, question, JOptionPane.YES_NO_CANCEL_OPTION);
    if (answer == JOptionPane.YES_OPTION) return 1;
    if (answer == JOptionPane.NO_OPTION) return 0;
    return -1;
  }

  private static void showBox(MathNode root, String message, int type) {
    if (GraphicsEnvironment.isHeadless()) {
      if (type == JOptionPane.INFORMATION_MESSAGE) System.out.println(message);
      else if (type == JOptionPane.WARNING_MESSAGE) Log.warn(message);
      else Log.logError(message);
      return;
    }
    JOptionPane.showMessageDialog(null, message, title(root), type);
  }

  private static int ask(MathNode root, String question, int options) {
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println(question);
      return JOptionPane.CLOSED_OPTION;
    }
    return JOptionPane.showConfirmDialog(null, question, title(root), options);
  }

  /** The name of the application held by the root, or "" without a root. */
  private static String title(MathNode root) {
    if (root == null) return "";
    return AppConfig.getAppName(root);
  }
}
