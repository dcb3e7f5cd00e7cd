/*
 * Each instance opens the same private SharedPreferences file from the given context. Reads return
 * the stored value or the supplied default, and each write edits one key and applies it.
 */
package com.ixvano.android.library.aplbasepush.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's stored values (permission flag, data ID) in its own preferences file. */
public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "aplbasepush";

    private final SharedPreferences mPreferences;

    private PreferenceHelper(Context context) {
        // MODE_PRIVATE limits the file to the calling app.
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceHelper newInstance(Context context) {
        return new PreferenceHelper(context);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type.
     */
    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so an immediate read sees
     * the new value.
     */
    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Removing a key that is not stored changes nothing.
     */
    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
