package app.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers.
 */
public final class DateUtils {
  /** The time the application started, set once by initZeroTime. */
  private static long zeroTime = 0;

  private DateUtils() {
  }

  /** Records the start time of the application. */
  public static void initZeroTime() {
    zeroTime = System.currentTimeMillis();
  }

  /**
   * Parses a date and time such as "2024-03-01 14:05:00".
   * Returns null when the text is empty or not in that form.
   */
  public static Date parseDateTime(String text) {
    if (text == null || text.trim().isEmpty()) return null;
    try {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
    } catch (ParseException e) {
      Log.logError("parseDateTime, date non reconnue : " + text);
      return null;
    }
  }

  /** Returns a file name built from the current date and time, such as "20240301_140500". */
  public static String timestampName() {
    return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
  }
}
