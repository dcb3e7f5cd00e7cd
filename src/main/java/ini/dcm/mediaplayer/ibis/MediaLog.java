/*
 * Every public method passes a fixed priority to write, so a helper's level is set only by its
 * number. note, report, logError and reportFailure are aliases at the info, warn and error levels.
 * The threshold is a static volatile field, so one setLogPriority call takes effect for all
 * threads at once.
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Log;

/**
 * The SDK's logger. ini.dcm.mediaplayer.MediaLog is its public facade; this class holds the
 * priority (on the LogLevel scale, 2 = VERBOSE .. 10 = SILENT) and writes to android.util.Log.
 */
public class MediaLog {
    /**
     * Starts at 10, above every priority write is called with (2 to 8), so nothing is logged until
     * setLogPriority lowers it.
     */
    private static volatile int logPriority = 10;

    public static void setLogPriority(int priority) {
        logPriority = priority;
    }

    public static void verbose(String tag, String message) { write(2, tag, message, null); }
    public static void verbose(String tag, String message, Throwable t) { write(2, tag, message, t); }
    public static void trace(String tag, String message) { write(4, tag, message, null); }
    public static void debug(String tag, String message) { write(5, tag, message, null); }
    public static void debug(String tag, String message, Throwable t) { write(5, tag, message, t); }
    public static void info(String tag, String message) { write(6, tag, message, null); }
    public static void info(String tag, String message, Throwable t) { write(6, tag, message, t); }
    public static void warn(String tag, String message) { write(7, tag, message, null); }
    public static void warn(String tag, String message, Throwable t) { write(7, tag, message, t); }
    public static void error(String tag, String message) { write(8, tag, message, null); }
    public static void error(String tag, String message, Throwable t) { write(8, tag, message, t); }

    public static void note(String tag, String message) { write(6, tag, message, null); }
    public static void noteException(String tag, Throwable t) { write(6, tag, String.valueOf(t), t); }
    public static void report(String tag, String message) { write(7, tag, message, null); }
    public static void logError(String tag, String message) { write(8, tag, message, null); }
    public static void reportFailure(String tag, String message, Throwable t) { write(8, tag, message, t); }

    /** Logs how long a call took by the wall clock, from start to end in milliseconds. */
    public static void logWallTime(long start, long end) { write(5, "MediaLog", "wall time " + (end - start) + " ms", null); }

    private static void write(int priority, String tag, String message, Throwable t) {
        // Messages below the threshold are dropped: with the threshold at 6, debug (5) is dropped
        // and info (6) is written.
        if (priority < logPriority) {
            return;
        }
        // Maps the scale onto Android's levels: 2 and below to VERBOSE, 3 to 5 to DEBUG (so trace
        // at 4 is logged as DEBUG), 6 to INFO, 7 to WARN and anything above 7 to ERROR.
        int androidPriority = priority <= 2 ? Log.VERBOSE : priority <= 5 ? Log.DEBUG
                : priority == 6 ? Log.INFO : priority == 7 ? Log.WARN : Log.ERROR;
        // A throwable's stack trace follows the message after a newline, so both go out as one log
        // entry.
        Log.println(androidPriority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
    }
}
