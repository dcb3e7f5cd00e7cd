package ini.dcm.mediaplayer;

import java.util.concurrent.ConcurrentHashMap;

/** Process-wide SDK settings (DRM configuration, user agent, supported DRM scheme). */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return values.get(key);
    }

    /** The value under key, or "" when none is set. */
    public String getSetting(String key) {
        String value = getString(key);
        return value == null ? "" : value;
    }

    public void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void setValue(String key, String value) {
        putString(key, value);
    }
}
