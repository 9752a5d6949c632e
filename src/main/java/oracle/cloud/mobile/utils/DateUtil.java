/*
 * Parses strictly: with leniency off, an out-of-range field such as month 13 gives null instead of
 * rolling over, and the Z is a literal, so an offset such as +01:00 fails.
 */
package oracle.cloud.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the back end's dates: ISO 8601 in UTC with milliseconds, such as 2026-12-15T09:30:00.000Z.
 */
public final class DateUtil {
  private DateUtil() {
  }

  /**
   * @return the date, or null when the text is null or not such a date.
   */
  public static Date parseToDate(String date) {
    if (date == null) {
      return null;
    }
    // A new format is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    try {
      return format.parse(date);
    } catch (ParseException e) {
      return null;
    }
  }
}
