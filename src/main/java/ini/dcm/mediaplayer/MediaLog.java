package ini.dcm.mediaplayer;

import java.util.Locale;

/**
 * The MediaLog class provides logging functionality for media events, handling various log levels such as ERROR,
 * WARN, INFO, and DEBUG. It forwards all messages to the internal logging implementation.
 */
public class MediaLog
{
    private static final int verboseLevelValue = LogLevel.VERBOSE.getValue();
    private static final int debugLevelValue = LogLevel.DEBUG.getValue();
    private static final int infoLevelValue = LogLevel.INFO.getValue();
    private static final int warnLevelValue = LogLevel.WARN.getValue();
    private static final int errorLevelValue = LogLevel.ERROR.getValue();
    /**
     * Starts at SILENT. Both assignments in this class store the SILENT value, so
     * getMinimumLogLevel always returns SILENT.
     */
    private static int minimumLevelValue = getSilentLevelValue();

    /**
     * Returns the value associated with the SILENT log level.
     *
     * @return The integer value associated with the SILENT log level.
     */
    private static int getSilentLevelValue(){
      return LogLevel.SILENT.getValue();
    }

    /**
     * Converts a LogLevel to its corresponding priority value.
     *
     * @param level The LogLevel to be converted.
     * @return The integer priority value associated with the log level.
     */
    private static int toPriorityValue(LogLevel level){
        // Mirrors the LogLevel values by hand. DEBUG reaches the default branch and gives 5, and
        // any level added later would also fall through to 5.
        switch (level){
            case VERBOSE:
                return 2;
            case INFO:
                return 6;
            case WARN:
                return 7;
            case ERROR:
                return 8;
            case FATAL:
                return 9;
            case SILENT:
                return 10;
            case EXTENDED_DEBUG:
                return 4;
            case EXTENDED_MEDIA_CODEC_DEBUG:
                return 3;
            default:
                return 5;
        }
    }

    /**
     * Logs an API exit trace for the calling method with the given message.
     */
    public static void traceExit(String message){

        logApiCall(getCallerTag() + "<--" + message);
    }

    /**
     * Retrieves the tag associated with the caller of the current logging event.
     *
     * <p>This method constructs a tag based on the caller's class name and method name.
     * The tag is formatted as "[ClassName#MethodName] ". It extracts the class and method
     * name from the stack trace at a specific index.</p>
     *
     * @return A string representing the tag of the caller. Returns an empty string if
     *         the caller information cannot be determined (e.g., if the stack trace is too short).
     */
    private static String getCallerTag(){
        // stack[0] is this method, stack[1] is traceEntry or traceExit, and stack[2] is their
        // caller. This must be called directly from those two methods, or the tag names the wrong
        // frame.
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length >= 3) {
            // Example: class "ini.dcm.mediaplayer.Player" with method "play" gives "[Player#play]
            // ". A nested class keeps its "$" part, e.g. "Outer$Inner".
            String[] parts = stack[2].getClassName().split("\\.");
            return String.format(Locale.US, "[%s#%s] ", parts[parts.length - 1], stack[2].getMethodName());
        }else {
            return "";
        }
    }

    public static void logApiCall(String message){

        // Every API trace goes under this one fixed tag, whichever class made the call.
        ini.dcm.mediaplayer.ibis.MediaLog.trace("MediaPlayer_API_Called", message);
    }

    static void resetMinimumLogLevel(){

        // fromValue(10) resolves to SILENT.
        setMinimumLogLevel(LogLevel.fromValue(getSilentLevelValue()));
    }

    public static void traceEntry(String message){

        logApiCall(getCallerTag() +  "-->" + message);
    }

    /**
     * Logs a debug message with the specified tag.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The message to be logged.
     */
    public static void d(String tag, String message){
        // The level-specific methods forward without checking minimumLevelValue; any filtering is
        // up to the ibis logger.
        ini.dcm.mediaplayer.ibis.MediaLog.debug(tag, message);
    }

    /**
     * Logs a debug message with the specified tag and throwable.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The message to be logged.
     * @param throwable The throwable to be logged.
     */
    public static void d(String tag, String message, Throwable throwable){
        ini.dcm.mediaplayer.ibis.MediaLog.debug(tag, message, throwable);
    }

    /**
     * Logs an error message with the specified tag.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The error message to be logged.
     */
    public static void e(String tag, String message){
        ini.dcm.mediaplayer.ibis.MediaLog.error(tag, message);
    }

    /**
     * Logs an error message with the specified tag and throwable.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The error message to be logged.
     * @param throwable The throwable associated with the error.
     */
    public static void e(String tag, String message, Throwable throwable){
        ini.dcm.mediaplayer.ibis.MediaLog.error(tag, message, throwable);
    }

    /**
     * Returns the current Minimum Log level.
     *
     * @return The current minimum log level set for the logging system.
     */
    private static LogLevel getMinimumLogLevel(){

        return LogLevel.fromValue(minimumLevelValue);
    }


    /**
     * Logs an informational message with the specified tag.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The informational message to be logged.
     */
    public static void i(String tag, String message){
        ini.dcm.mediaplayer.ibis.MediaLog.info(tag, message);
    }

    /**
     * Logs an informational message with the specified tag and throwable.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The informational message to be logged.
     * @param throwable The throwable associated with the message.
     */
    public static void i(String tag, String message, Throwable throwable){
        ini.dcm.mediaplayer.ibis.MediaLog.info(tag, message, throwable);
    }

    /**
     * Sets the minimum log level for the logging system.
     *
     * @param level The requested minimum LogLevel; it is currently ignored.
     */
    public static void setMinimumLogLevel(LogLevel level){
        // The guard runs before any logger state is changed.
        LogLevelGuard.check();
        // Logging is always set to SILENT regardless of the requested level.
        final LogLevel effectiveLevel = LogLevel.SILENT;
        // The ibis logger is given priority 10 and the stored minimum becomes 10; they are set
        // together and match.
        ini.dcm.mediaplayer.ibis.MediaLog.setLogPriority(toPriorityValue(effectiveLevel));
        minimumLevelValue = effectiveLevel.getValue();
    }


    /**
     * Logs a verbose message with the specified tag.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The verbose message to be logged.
     */
    public static void v(String tag, String message){
        ini.dcm.mediaplayer.ibis.MediaLog.verbose(tag, message);
    }

    /**
     * Logs a verbose message with the specified tag and throwable.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The verbose message to be logged.
     * @param throwable The throwable associated with the message.
     */
    public static void v(String tag, String message, Throwable throwable){
        ini.dcm.mediaplayer.ibis.MediaLog.verbose(tag, message, throwable);
    }

    /**
     * Logs a warning message with the specified tag.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The warning message to be logged.
     */
    public static void w(String tag, String message){
        ini.dcm.mediaplayer.ibis.MediaLog.warn(tag, message);
    }

    /**
     * Logs a warning message with the specified tag and throwable.
     *
     * @param tag The tag identifying the source of the message.
     * @param message The warning message to be logged.
     * @param throwable The throwable associated with the warning.
     */
    public static void w(String tag, String message, Throwable throwable){
        ini.dcm.mediaplayer.ibis.MediaLog.warn(tag, message, throwable);
    }
}
