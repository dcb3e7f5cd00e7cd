/*
 * Supplies the current wall-clock time through Clock from a single shared instance, since nothing
 * outside this class can construct one.
 */
package com.ixvano.android.openidconnectsdk.auth;

/**
 * 時刻情報を提供します。
 */
class SystemClock implements Clock {

    public static final com.ixvano.android.openidconnectsdk.auth.SystemClock INSTANCE = new com.ixvano.android.openidconnectsdk.auth.SystemClock();

    private SystemClock() {
    }

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
