package ini.dcm.mediaplayer.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of a media stream or of one of its tracks: values by key, such as "mime" or
 * "psshList".
 */
public class MetaData {
    protected final Map<String, Object> values = new HashMap<>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public String[] getStringArray(String key) {
        return (String[]) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
