/*
 * Formats SDK messages and writes them to the Android log under one tag. debug, warn and error log
 * at those levels; trace calls such as enter, exit and construct log at verbose level. The level
 * methods apply String.format only when arguments are given, while the trace methods build
 * "tag#method kind [args]" lines.
 */
package com.ixvano.android.openidconnectsdk.auth.internal;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * SDK log output, through android.util.Log under one tag.
 */
public final class Logger {

    private static final String LOG_TAG = "OIDCSDK";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(LOG_TAG, format(format, args));
    }

    public static void debugWithStack(Throwable tr, String format, Object... args) {
        Log.d(LOG_TAG, format(format, args), tr);
    }

    public static void warn(String format, Object... args) {
        Log.w(LOG_TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(LOG_TAG, format(format, args));
    }

    /** Entry into method of tag's class, on instance self (null when static), with its arguments. */
    public static void enter(String tag, String method, Object self, Object... args) {
        // For example enter("Foo", "bar", null, 1, "a") logs "Foo#bar enter [1, a]"; a non-null
        // self adds "@" and its identity hash in hex.
        Log.v(LOG_TAG, tag + "#" + method + " enter " + instance(self) + Arrays.toString(args));
    }

    /** Exit from method, with its result if any. */
    public static void exit(String tag, String method, Object self, Object... result) {
        Log.v(LOG_TAG, tag + "#" + method + " exit " + instance(self) + Arrays.toString(result));
    }

    public static void construct(String tag, String method, Object self, Object... args) {
        Log.v(LOG_TAG, tag + "#" + method + " construct " + instance(self) + Arrays.toString(args));
    }

    private static String instance(Object self) {
        return self == null ? "" : "@" + Integer.toHexString(System.identityHashCode(self)) + " ";
    }

    private static String format(String format, Object... args) {
        // Without arguments the text comes back unparsed, so a message such as "100%" is not read
        // as a format; a null format becomes "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A mismatch such as format("%d items", "x") falls back to "%d items [x]" instead of
            // making the log call fail.
            return format + " " + Arrays.toString(args);
        }
    }
}
