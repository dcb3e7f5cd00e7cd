package com.ixvano.android.openidconnectsdk.auth;

/**
 * Source of the current time, so that token checks can be run against a given clock.
 */
public interface Clock {

    long getCurrentTimeMillis();
}
