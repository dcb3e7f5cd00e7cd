/*
 * Carries the state, token and rpotp values read back from an RP cookie authentication redirect
 * URI. The Builder's fromUri pulls the three query parameters from that URI and hands each to its
 * setter. build then copies them into a response with final fields, whose getters are
 * package-private.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class RpCookieAuthenticationResponse {

    private static final String TAG = "RpCookieAuthenticationResponse";

    /**
     * Query parameter names that fromUri reads from the response URI.
     */
    private static final String KEY_STATE = "state";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_RP_OTP = "rpotp";

    private final String mState;
    private final String mToken;
    private final String mRpOtp;

    /**
     * Private; only Builder.build calls it, passing every field as set, including null for any
     * that were never set.
     */
    private RpCookieAuthenticationResponse(
            @NonNull String state,
            @NonNull String token,
            @NonNull String rpOtp
    ) {
        Logger.construct(TAG, "RPCookieAuthenticationResponse", this, state, token, rpOtp);
        mState = state;
        mToken = token;
        mRpOtp = rpOtp;
    }

    String getRpOtp() {
        Logger.enter(TAG, "getRpOtp", this);
        Logger.exit(TAG, "getRpOtp", this, mRpOtp);
        return mRpOtp;
    }

    String getState() {
        Logger.enter(TAG, "getState", this);
        Logger.exit(TAG, "getState", this, mState);
        return mState;
    }

    String getToken() {
        Logger.enter(TAG, "getToken", this);
        Logger.exit(TAG, "getToken", this, mToken);
        return mToken;
    }

    public static final class Builder {

        private String mState;
        private String mToken;
        private String mRpOtp;

        public RpCookieAuthenticationResponse build() {
            Logger.enter(TAG, "build", this);
            RpCookieAuthenticationResponse response = new RpCookieAuthenticationResponse(
                    mState,
                    mToken,
                    mRpOtp);
            Logger.exit(TAG, "build", this, response);
            return response;
        }

        @NonNull
        Builder fromUri(@NonNull Uri responseUri) {
            Logger.enter(TAG, "fromUri", this, responseUri);
            setState(responseUri.getQueryParameter(KEY_STATE));
            setToken(responseUri.getQueryParameter(KEY_TOKEN));
            setRpOtp(responseUri.getQueryParameter(KEY_RP_OTP));
            Logger.exit(TAG, "fromUri", this, this);
            return this;
        }

        /**
         * After the check, the argument itself is stored rather than the check's result; setState
         * and setToken do the same.
         */
        @NonNull
        Builder setRpOtp(@NonNull String rpOtp) {
            Logger.enter(TAG, "setRPOtp", this, rpOtp);
            Preconditions.checkNullOrNotEmpty(rpOtp, "authorizationCode must not be empty");
            mRpOtp = rpOtp;
            Logger.exit(TAG, "setToken", this, this);
            return this;
        }

        @NonNull
        Builder setState(@NonNull String state) {
            Logger.enter(TAG, "setState", this, state);
            Preconditions.checkNullOrNotEmpty(state, "state must not be empty");
            mState = state;
            Logger.exit(TAG, "setState", this, this);
            return this;
        }

        @NonNull
        Builder setToken(@NonNull String token) {
            Logger.enter(TAG, "setToken", this, token);
            Preconditions.checkNullOrNotEmpty(token, "token must not be empty");
            mToken = token;
            Logger.exit(TAG, "setToken", this, this);
            return this;
        }
    }
}
