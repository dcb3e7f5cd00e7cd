/*
 * Small helpers that write and read JSON fields for the serialized requests and responses. Writers
 * refuse null values, and putIfNotNull is the way to leave a field out. Readers either require a
 * field, throwing JSONException when it is missing, or return null when it is absent or JSON null.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers for the serialized SDK state.
 */
final class JsonUtil {

    private JsonUtil() {
    }

    static void put(JSONObject json, String field, Object value) {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");
        Preconditions.checkNotNull(value, "value must not be null");
        try {
            json.put(field, value);
        } catch (JSONException ex) {
            // The checked JSONException is rethrown unchecked, so serializing methods need no
            // throws clause or catch.
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    static void putIfNotNull(JSONObject json, String field, Object value) {
        if (value != null) {
            put(json, field, value);
        }
    }

    static String getString(JSONObject json, String field) throws JSONException {
        // Checks for presence first, so a missing field gives a message that names it.
        if (!json.has(field)) {
            throw new JSONException("field \"" + field + "\" not found in json object");
        }
        return json.getString(field);
    }

    static String getStringIfDefined(JSONObject json, String field) throws JSONException {
        // A field set to JSON null is treated the same as a missing one, so both read back as
        // null.
        return json.has(field) && !json.isNull(field) ? json.getString(field) : null;
    }

    static Uri getUri(JSONObject json, String field) throws JSONException {
        return Uri.parse(getString(json, field));
    }

    static Uri getUriIfDefined(JSONObject json, String field) throws JSONException {
        String value = getStringIfDefined(json, field);
        return value == null ? null : Uri.parse(value);
    }

    static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        // A null object, as optJSONObject returns for a missing key, gives an empty map rather
        // than an error.
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        }
        return map;
    }

    static JSONObject mapToJsonObject(Map<String, String> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Goes through put, so a null key or a null value in the map throws
            // NullPointerException.
            put(json, entry.getKey(), entry.getValue());
        }
        return json;
    }
}
