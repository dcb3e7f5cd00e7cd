/*
 * Builds request URIs and form bodies. appendQueryParameterIfNotNull adds a query parameter only
 * for a non-null value, using its toString. formUrlEncode joins map entries as key=value pairs
 * separated by '&', encoding each value as UTF-8 through formUrlEncodeValue.
 */
package com.ixvano.android.openidconnectsdk.auth.internal;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Uri and form-encoding helpers.
 */
public final class UriUtil {

    private UriUtil() {
    }

    public static void appendQueryParameterIfNotNull(Uri.Builder uriBuilder, String paramName, Object value) {
        if (value != null) {
            uriBuilder.appendQueryParameter(paramName, value.toString());
        }
    }

    /** application/x-www-form-urlencoded body of the parameters, or null for none. */
    public static String formUrlEncode(Map<String, String> parameters) {
        if (parameters == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        // Entries follow the map's iteration order, and only values are encoded: {a="x y",
        // b="1&2"} gives "a=x+y&b=1%262", and an empty map gives "".
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(entry.getKey()).append('=').append(formUrlEncodeValue(entry.getValue()));
        }
        return body.toString();
    }

    public static String formUrlEncodeValue(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unable to encode using UTF-8");
        }
    }
}
