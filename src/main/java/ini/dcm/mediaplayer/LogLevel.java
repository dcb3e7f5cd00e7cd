package ini.dcm.mediaplayer;

/**
 * The LogLevel class represents different levels of logging.
 * Each level is associated with an integer value and a short name.
 */
public enum LogLevel
{
    /**
     * Values rise with severity. MediaLog.toPriorityValue repeats these numbers, so a changed or
     * added level must be updated there too.
     */
    VERBOSE(2, "V"),  // Level for verbose messages, typically used for detailed debugging.
    EXTENDED_MEDIA_CODEC_DEBUG(3, "EXMD"),  // Level for extended media codec debugging information.
    EXTENDED_DEBUG(4, "EXD"),  // Level for extended debugging information, more detailed than regular DEBUG.
    DEBUG(5, "D"),  // Standard debugging information, useful for diagnosing issues.
    INFO(6, "I"),  // Informational messages that highlight the progress of the application.
    WARN(7, "W"),  // Warning messages, indicating potential issues that should be checked.
    ERROR(8, "E"),  // Error messages indicating that an operation has failed.
    FATAL(9, "F"),  // Fatal error messages indicating a critical failure that prevents further execution.
    SILENT(10, "S");  // Level for suppressing all log messages, typically used to disable logging entirely.

    /**
     * Constructor to initialize the log level with its integer value and short name.
     *
     * @param value The integer value of the log level.
     * @param shortName The short name of the log level.
     */
    LogLevel(int value, String shortName)
    {
        mValue = value;
        mShortName = shortName;
    }

    /**
     * Returns the LogLevel corresponding to the given short name.
     * If no matching LogLevel is found, the default is {@link #DEBUG}.
     *
     * @param name The short name of the log level.
     * @return The LogLevel corresponding to the short name, or {@link #DEBUG} if not found.
     */
    public static LogLevel fromShortName(String name)
    {
        // A null or unknown name never matches, because equals(null) is false, and it falls back
        // to DEBUG instead of throwing.
        for (LogLevel logLevel : values())
        {
            if (logLevel.mShortName.equals(name))
            {
                return logLevel;
            }
        }

        return LogLevel.DEBUG;
    }

    /**
     * Returns the LogLevel corresponding to the given integer value.
     * If no matching LogLevel is found, the default is {@link #DEBUG}.
     *
     * @param value The integer value of the log level.
     * @return The LogLevel corresponding to the integer value, or {@link #DEBUG} if not found.
     */
    public static LogLevel fromValue(int value)
    {
        // Unknown values also map to DEBUG. For example, fromValue(1) returns DEBUG, not VERBOSE.
        for (LogLevel logLevel : values())
        {
            if (logLevel.mValue == value)
            {
                return logLevel;
            }
        }

        return LogLevel.DEBUG;
    }

    /**
     * Returns the short name of the log level.
     *
     * @return The short name of the log level.
     */
    public String getShortName()
    {
        return mShortName;
    }

    /**
     * Returns the integer value of the log level.
     *
     * @return The integer value of the log level.
     */
    int getValue()
    {
        return mValue;
    }

    /**
     * Never reassigned after construction, even though the field is not declared final.
     */
    private int mValue;  // Integer value associated with the log level.
    private String mShortName;  // Short name associated with the log level.
}
