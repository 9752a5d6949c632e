/*
 * Output appears only where the tag's logger admits FINE, which the default java.util.logging
 * setup does not.
 */
package oracle.cloud.mobile.logger;

/**
 * Debug logging through java.util.logging, at level FINE, under the caller's tag.
 */
public final class Logger {
  private Logger() {
  }

  public static void debug(String tag, String message) {
    java.util.logging.Logger.getLogger(tag).fine(message);
  }
}
