package ini.dcm.mediaplayer;

/**
 * Represents the statistics and performance information for a media stream load operation.
 *
 * This class encapsulates various metrics related to the loading of media data over time.
 * It provides access to details such as the bytes loaded, the duration of the load operation,
 * and information about the specific period and sequence of the media data being processed.
 */
public class LoadPerformanceInformation
{
    /**
     * Constructs a LoadPerformanceInformation object with the specified statistics and performance data.
     *
     * @param periodIndex The index of the period associated with this loaded data.
     * @param windowSequenceNumberValue The window sequence number value associated with this loaded data.
     * @param mediaStartTimeMs The start time of the media segment in milliseconds.
     * @param mediaEndTimeMs The end time of the media segment in milliseconds.
     * @param bytesLoaded The total number of bytes loaded during the load operation.
     * @param loadDurationMs The duration of the load operation in milliseconds.
     */
    public LoadPerformanceInformation(
            long periodIndex,
            String windowSequenceNumberValue,
            long mediaStartTimeMs,
            long mediaEndTimeMs,
            long bytesLoaded,
            long loadDurationMs)
    {
        // Values are stored as given with no checks: negative values, an end before the start, or
        // a null window sequence value are all accepted.
        this.periodIndex = periodIndex;
        // The window sequence value is kept as a String, not a number, exactly as the caller
        // passes it.
        this.windowSequenceNumberValue = windowSequenceNumberValue;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
    }

    /**
     * Gets the total number of bytes that have been loaded.
     *
     * @return the number of bytes that have been loaded, as a {@code long}
     */
    public long getBytesLoaded()
    {
        return bytesLoaded;
    }
    /**
     * Gets the duration of the load operation in milliseconds.
     *
     * @return the duration of the load operation, in milliseconds, as a {@code long}
     */
    public long getLoadDurationMs()
    {
        // Nothing rejects a zero duration, so callers dividing bytesLoaded by this value must
        // handle 0.
        return loadDurationMs;
    }
    /**
     * Gets the ending time of the media in milliseconds.
     *
     * @return the end time of the media, in milliseconds, as a {@code long}
     */
    public long getMediaEndTimeMs()
    {
        return mediaEndTimeMs;
    }
    /**
     * Gets the starting time of the media in milliseconds.
     *
     * @return the start time of the media, in milliseconds, as a {@code long}
     */
    public long getMediaStartTimeMs()
    {
        return mediaStartTimeMs;
    }
    /**
     * Gets the index of the period the loaded data belongs to.
     *
     * @return the index of the period, as a {@code long}
     */
    public long getPeriodIndex()
    {
        return periodIndex;
    }
    /**
     * Gets the value associated with the window sequence number.
     *
     * @return the value associated with the window sequence number, as a {@code String}
     */
    public String getWindowSequenceNumberValue()
    {
        return windowSequenceNumberValue;
    }


    /**
     * All fields are final, so an instance never changes after construction and can be shared
     * between threads.
     */
    private final long periodIndex;
    private final String windowSequenceNumberValue;
    private final long mediaStartTimeMs;
    private final long mediaEndTimeMs;
    private final long bytesLoaded;
    private final long loadDurationMs;
}
