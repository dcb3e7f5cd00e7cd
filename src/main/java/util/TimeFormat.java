package util;

import java.util.Locale;

/** Formats times for log lines. */
public final class TimeFormat {

  private TimeFormat() {}

  /** A time in milliseconds as h:mm:ss.SSS. */
  public static String ms2clock(long ms) {
    long seconds = ms / 1000;
    return String.format(Locale.US, "%d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, ms % 1000);
  }
}
