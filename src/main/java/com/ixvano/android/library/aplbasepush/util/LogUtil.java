package com.ixvano.android.library.aplbasepush.util;

import android.util.Log;

import com.ixvano.android.library.aplbasepush.BuildConfig;

/** Logging for the library: debug lines only in a debug build, errors always. */
public class LogUtil {
    private static final String TAG = "APLBase";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
