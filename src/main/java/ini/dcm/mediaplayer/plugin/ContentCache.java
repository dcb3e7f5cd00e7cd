/*
 * Stores one entry per function name in a private SharedPreferences file named by the
 * constructor's logTag, splitting each CacheEntry into three string keys with _version, _date and
 * _content suffixes. put writes all three keys in one editor and remove2 deletes them the same
 * way. get reads them back and returns null unless all three are present and non-empty.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Einfaches Speichern von Metadaten im Cache mit einem separaten SharedPreferences-Element.
 */
public class ContentCache {
    private final String cacheName;
    private final Context context;
    private final SharedPreferences preferences;

    public ContentCache(Context listener, String logTag) {
        this.context = listener;
        this.cacheName = logTag;
        // MODE_PRIVATE limits the file to this app, and two ContentCache objects built with the
        // same logTag read and write the same keys.
        preferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
    }

    public void remove2(String functionName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(functionName + "_version");
        editor.remove(functionName + "_date");
        editor.remove(functionName + "_content");
        editor.apply();
    }

    public void put(String functionName, CacheEntry entry) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(functionName + "_version", entry.version);
        // date is already a String, so toString stores it unchanged; a null date throws
        // NullPointerException here, before anything is applied.
        editor.putString(functionName + "_date", entry.date.toString());
        editor.putString(functionName + "_content", entry.content);
        editor.apply();
    }

    public CacheEntry get(String functionName) {
        String version = preferences.getString(functionName + "_version", null);
        String date = preferences.getString(functionName + "_date", null);
        String content = preferences.getString(functionName + "_content", null);
        // A half-written or half-removed entry reads as a miss, not as a CacheEntry with null
        // fields.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(date) || TextUtils.isEmpty(content))
            return null;

        return new CacheEntry(version, date, content);
    }

    /**
     * Speichert die wichtigsten Metadaten zum Plugin.
     */
    public static class CacheEntry {
        final String version;
        final String content;
        final String date;

        public CacheEntry(String version, String date, String content) {
            this.version = version;
            this.content = content;
            this.date = date;
        }
    }
}
