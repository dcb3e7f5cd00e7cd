/*
 * Collects player settings as string key/value pairs and converts the ones the engine reads into a
 * PlayerConfig. Values arrive through put, which stores ints as decimal text, or are copied from a
 * plug-in configuration by update. getPlayerOptions reads the bandwidth limits and the ABR flag
 * from these entries. It keeps PlayerConfig's own defaults for any key that is missing.
 */
package ini.dcm.mediaplayer;

import ini.dcm.mediaplayer.ibis.PlayerConfig;
import ini.dcm.mediaplayer.plugin.NativePlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Player settings as string entries. Every entry is also sent as a QoE header; getPlayerOptions()
 * turns the entries the engine reads into a PlayerConfig.
 */
public class PlayerConfiguration {
    public static final String KEY_CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
    public static final String KEY_SO_TIMEOUT = "SO_TIMEOUT";
    public static final String KEY_LOAD_ERROR_HANDLER_POLICY = "LOAD_ERROR_HANDLER_POLICY";
    public static final String KEY_ABR_ENABLED = "ABR_ENABLED";
    public static final String KEY_ENABLE_INITIAL_IPV6 = "ENABLE_INITIAL_IPV6";
    public static final String CHECK_LICENSE_ENABLED = "CHECK_LICENSE_ENABLED";
    public static final String KEY_WARMUP = "WARMUP";
    private static final String KEY_PLUGIN = "PLUGIN";
    private static final String KEY_MAX_BANDWIDTH = "MAX_BANDWIDTH";
    private static final String KEY_MAX_WIDTH = "MAX_WIDTH";
    private static final String KEY_MAX_HEIGHT = "MAX_HEIGHT";
    private static final String KEY_ADAPTIVE_MODE = "ADAPTIVE_MODE";

    /**
     * LinkedHashMap gives keySet the order of first insertion; putting an existing key again
     * replaces its value without moving it.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public PlayerConfiguration() {
    }

    public PlayerConfiguration(String plugin, int maxBitrate, int maxWidth, int maxHeight, int adaptiveMode) {
        put(KEY_PLUGIN, plugin);
        put(KEY_MAX_BANDWIDTH, maxBitrate);
        put(KEY_MAX_WIDTH, maxWidth);
        put(KEY_MAX_HEIGHT, maxHeight);
        put(KEY_ADAPTIVE_MODE, adaptiveMode);
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** Copies in every entry of a plug-in's configuration; null changes nothing. */
    public void update(NativePlugin.Configuration configuration) {
        if (configuration != null) {
            // putAll overwrites any entries already present under the same keys.
            values.putAll(configuration.toMap());
        }
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public String getAsString(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return values.get(key);
    }

    /** "1" and "true" (any case) are true. */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        // Anything else, such as "yes", "0" or a missing key, reads as false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public PlayerConfig getPlayerOptions() {
        PlayerConfig options = new PlayerConfig();
        options.maxBandwidth = getInt(KEY_MAX_BANDWIDTH, options.maxBandwidth);
        // The minimum has no KEY_ constant and is read only when stored under this exact name.
        options.minBandwidth = getInt("MIN_BANDWIDTH", options.minBandwidth);
        // Checked first because getBoolean returns false for a missing key, which would switch ABR
        // off instead of keeping the default.
        if (values.containsKey(KEY_ABR_ENABLED)) {
            options.adaptiveEnabled = getBoolean(KEY_ABR_ENABLED);
        }
        options.validate();
        return options;
    }

    private int getInt(String key, int defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed first, so " 500 " parses as 500. Text such as "5M" ends
            // getPlayerOptions with an IllegalArgumentException that names the key and the value.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a number: " + value, e);
        }
    }
}
