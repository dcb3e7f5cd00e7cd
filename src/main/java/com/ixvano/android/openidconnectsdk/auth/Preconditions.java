/*
 * Argument checks that return the checked value, so constructors can check and assign in one step.
 * Null fails with NullPointerException, and any other broken condition fails with
 * IllegalArgumentException.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.text.TextUtils;

/**
 * Argument checks that throw on a broken precondition.
 */
final class Preconditions {

    private Preconditions() {
    }

    static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    static <T extends CharSequence> T checkNotEmpty(T str, Object errorMessage) {
        checkNotNull(str, errorMessage);
        // Runs after the null check, so null gives NullPointerException and only an empty value
        // reaches IllegalArgumentException.
        checkArgument(!TextUtils.isEmpty(str), errorMessage);
        return str;
    }

    static String checkNullOrNotEmpty(String str, Object errorMessage) {
        // Null passes unchanged; any non-null string must be non-empty.
        if (str != null) {
            checkNotEmpty(str, errorMessage);
        }
        return str;
    }

    static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
