/*
 * Holds the player's tuning options as public mutable fields. The constructor fills them through
 * reset. validate checks the numeric ones against their allowed ranges and throws
 * IllegalArgumentException on the first bad value. getDefault hands out one shared instance built
 * with the defaults.
 */
package ini.dcm.mediaplayer.ibis;

public class PlayerConfig {

    public int startupBandwidth; //-1 allowed. Default: -1
    public int maxBandwidth; //-1 allowed. Default: -1
    public int minBandwidth; //Default: 0
    public int playbackBufferDurationMs; //Default: 2500
    public int rebufferDurationMs; //Default: 4000
    public int maxBufferDurationMs; //Default: 60000
    public int minBufferDurationMs; //Default: 30000
    public boolean adaptiveEnabled; //Default: true
    public int maxRetries; //Default: 10
    /**
     * Default -1; validate accepts -1 or any value of 0 or more.
     */
    public long networkMinRetryDurationMs;
    /**
     * Same rule as networkMinRetryDurationMs: -1 or any value of 0 or more, default -1.
     */
    public int networkMinRetryCount;
    public boolean drmOfflineEnabled;
    public String label;
    public String language;
    public boolean drmOfflineStrict;
    public boolean preferAudioLanguage;
    public boolean showLabel;
    public boolean forceTextTrack;
    public boolean forceAudioTrack;
    public boolean preferTextLanguage;
    /**
     * Default 1; validate accepts only 1 through 4.
     */
    public int seekParameters;
    public boolean debugMode;
    public boolean statisticsEnabled;

    public boolean keyFrameOnlyMode;
    public boolean videoLaggingRecovery;
    public boolean videoLaggingSkip;
    public boolean videoLaggingReport;
    public boolean videoLaggingLog;

    public boolean retryOnAnyError;
    public boolean muteOnStartup;

    /**
     * Default -1; validate accepts -1 or any value of 0 or more.
     */
    public long livePresentationDelayMs;
    /**
     * Default 500,000; validate requires 0 or more.
     */
    public int keyFrameOnlyModeSyncThresholdUs;
    public int keyFrameOnlyModeConsecutiveDrops;
    public boolean dropLateFrames;
    public int videoLaggingDelayUs;
    public int videoLaggingCount;
    /**
     * Default 0; validate limits it to 0 through 3000.
     */
    public int startupMuteDurationMs;
    public int drmOfflineTimeReference;

    /**
     * Defaults to Long.MIN_VALUE + 1, as does startPositionUs; validate checks neither.
     */
    public long mediaDuration;
    public long startPositionUs;
    public boolean constrainToDisplaySize;
    public int logLevel;
    public boolean drmMultiSession;
    public boolean softwarePlayReady;
    public boolean drmCheckExpiration;

    private boolean frozen;
    /**
     * Built through the public constructor, so it holds exactly the reset values; being static, it
     * is shared by every getDefault caller.
     */
    private static final PlayerConfig DEFAULT = new PlayerConfig().freeze();

    /**
     * A value passes when it lies in min..max or equals one of the exceptions; a null exceptions
     * array allows none. For example, startupBandwidth -1 passes through the exception list, while
     * -2 throws "startupBandwidth -2 not in range 0~2147483647".
     */
    private static void checkRange(int value, String name, int min, int max, int exceptions[]) {
        boolean check = false;
        if (value >= min && value <= max) {
            check = true;
        }

        if (exceptions != null) {
            boolean found = false;
            for (int exc : exceptions) {
                found = found | (exc == value);
            }
            check = check | found;
        }
        if (!check) {
            throw new IllegalArgumentException(name + " " + value + " not in range " + min + "~" + max);
        }
    }

    /**
     * Long counterpart of checkRange, with the same rules.
     */
    private static void checkRangeLong(long value, String name, long min, long max, long[] exceptions) {
        boolean check = false;
        if (value >= min && value <= max) {
            check = true;
        }

        if (exceptions != null) {
            boolean found = false;
            for (long exc : exceptions) {
                found = found | (exc == value);
            }
            check = check | found;
        }
        if (!check) {
            throw new IllegalArgumentException(name + " " + value + " not in range " + min + "~" + max);
        }
    }

    /**
     * Returns the same instance every time, and its fields are public, so a write through it
     * changes the defaults seen by every later caller.
     */
    public static PlayerConfig getDefault() {
        return DEFAULT;
    }

    public PlayerConfig() {
        reset();
    }

    private PlayerConfig freeze() {
        this.frozen = true;
        return this;
    }

    /**
     * Checks run in the listed order and stop at the first failure. Fields not listed, such as
     * maxRetries, mediaDuration, logLevel, the strings and the booleans, are accepted as they are.
     */
    public void validate() throws IllegalArgumentException {
        checkRange(startupBandwidth, "startupBandwidth", 0, Integer.MAX_VALUE, new int[] { -1 });
        checkRange(maxBandwidth, "maxBandwidth", 0, Integer.MAX_VALUE, new int[] { -1 });
        checkRange(minBandwidth, "minBandwidth", 0, Integer.MAX_VALUE, null);
        checkRange(playbackBufferDurationMs, "playbackBufferDurationMs", 0, Integer.MAX_VALUE, null);
        checkRange(rebufferDurationMs, "rebufferDurationMs", 0, Integer.MAX_VALUE, null);
        checkRange(maxBufferDurationMs, "maxBufferDurationMs", 0, Integer.MAX_VALUE, null);
        checkRange(minBufferDurationMs, "minBufferDurationMs", 0, Integer.MAX_VALUE, null);
        checkRangeLong(livePresentationDelayMs, "livePresentationDelayMs", 0, Long.MAX_VALUE, new long [] { -1L });
        checkRange(keyFrameOnlyModeSyncThresholdUs, "keyFrameOnlyModeSyncThresholdUs", 0, Integer.MAX_VALUE, null);
        checkRange(keyFrameOnlyModeConsecutiveDrops, "keyFrameOnlyModeConsecutiveDrops", 0, Integer.MAX_VALUE, null);
        checkRange(networkMinRetryCount, "networkMinRetryCount", 0, Integer.MAX_VALUE, new int [] { -1 });
        checkRangeLong(networkMinRetryDurationMs, "networkMinRetryDurationMs", 0, Long.MAX_VALUE, new long [] { -1L });
        checkRange(videoLaggingDelayUs, "videoLaggingDelayUs", 0, Integer.MAX_VALUE, null);
        checkRange(videoLaggingCount, "videoLaggingCount", 0, Integer.MAX_VALUE, null);
        checkRange(startupMuteDurationMs, "startupMuteDurationMs", 0, 3000, null);
        checkRange(drmOfflineTimeReference, "drmOfflineTimeReference", 0, Integer.MAX_VALUE, null);
        checkRange(seekParameters, "seekParameters", 1, 4, null);
    }

    /**
     * Assigns every public field, and every value it sets passes validate; the frozen flag is left
     * unchanged.
     */
    public void reset() {
        startupBandwidth = -1;
        maxBandwidth = -1;
        minBandwidth = 0;
        playbackBufferDurationMs = 2500;
        rebufferDurationMs = 4 * 1000;
        maxBufferDurationMs = 60 * 1000;
        minBufferDurationMs = 30 * 1000;
        livePresentationDelayMs = -1;
        adaptiveEnabled = true;
        keyFrameOnlyMode = false;
        dropLateFrames = true;
        videoLaggingRecovery = false;
        videoLaggingSkip = false;
        videoLaggingReport = false;
        videoLaggingLog = false;
        keyFrameOnlyModeSyncThresholdUs = 500 * 1000;
        keyFrameOnlyModeConsecutiveDrops = 30;
        networkMinRetryDurationMs = -1;
        networkMinRetryCount = -1;
        videoLaggingDelayUs = 500 * 1000;
        videoLaggingCount = 0;
        retryOnAnyError = false;
        muteOnStartup = false;
        startupMuteDurationMs = 0;
        mediaDuration = -9223372036854775807L;
        drmOfflineEnabled = false;
        drmOfflineTimeReference = 0;
        seekParameters = 1;
        language = null;
        drmOfflineStrict = false;
        preferAudioLanguage = false;
        showLabel = false;
        forceTextTrack = false;
        forceAudioTrack = false;
        preferTextLanguage = false;
        debugMode = false;
        statisticsEnabled = false;

        maxRetries = 10;
        label = "";
        startPositionUs = -9223372036854775807L;
        constrainToDisplaySize = false;
        logLevel = 0;
        drmMultiSession = false;
        softwarePlayReady = false;
        drmCheckExpiration = false;
    }
}
