/*
 * Bundles an rpotp value, an alias and an RpAuthState kept as an encrypted string. The Context
 * constructor serializes the state to JSON and encrypts it, with KeyStoreUtil on API 23 and later
 * or RSAKeyStoreUtil below that. The String constructor takes an already prepared string as is.
 * getRpAuthState(Context) decrypts with the same API-level choice and parses the JSON back.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import org.json.JSONException;

public class RpCookieMultiData {

    private static final String TAG = "RpCookieMultiData";

    private final String mRpOtp;
    private final String mRpAuthState;
    private final String mAlias;

    public RpCookieMultiData(@NonNull String rpOtp,
                               @NonNull RpAuthState rpAuthState,
                               @NonNull String alias,
                               @NonNull Context context
    ) {
        Logger.construct(TAG, Utils.getMethodName(), this, rpOtp, rpAuthState, alias, context);
        mRpOtp = rpOtp;
        // getRpAuthState(Context) branches on the same SDK level, so a value is decrypted by the
        // same utility that encrypted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRpAuthState = KeyStoreUtil.encrypt(rpAuthState.jsonSerializeString());
        } else {
            mRpAuthState = RSAKeyStoreUtil.encrypt(context, rpAuthState.jsonSerializeString());
        }
        mAlias = alias;
    }

    /**
     * Stores rpAuthStateString unchanged, so it must already be in the form
     * getRpAuthState(Context) can decrypt, such as the value from getRpAuthState() of another
     * instance.
     */
    public RpCookieMultiData(
            @NonNull String rpOtp,
            @NonNull String rpAuthStateString,
            @NonNull String alias
    ) {
        Logger.construct(TAG, Utils.getMethodName(), this, rpOtp, rpAuthStateString, alias);
        mRpOtp = rpOtp;
        mRpAuthState = rpAuthStateString;
        mAlias = alias;
    }

    @NonNull
    public String getAlias() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        Logger.exit(TAG, Utils.getMethodName(), this, mAlias);
        return mAlias;
    }

    /**
     * If parsing throws JSONException, the error is logged and a freshly constructed RpAuthState
     * is returned instead. Callers therefore get a non-null object whether or not parsing
     * succeeded. Other exceptions are not caught.
     */
    @NonNull
    public RpAuthState getRpAuthState(Context context) {
        Logger.enter(TAG, Utils.getMethodName(), this);
        RpAuthState rpAuthState;
        try {
            String jsonString;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                jsonString = KeyStoreUtil.decrypt(mRpAuthState);
            } else {
                jsonString = RSAKeyStoreUtil.decrypt(context, mRpAuthState);
            }
            rpAuthState = RpAuthState.jsonDeserialize(jsonString);
        } catch (JSONException ex) {
            Logger.error(TAG, Utils.getMethodName(), this, ex);
            rpAuthState = new RpAuthState();
        }
        Logger.exit(TAG, Utils.getMethodName(), this, rpAuthState);
        return rpAuthState;
    }

    /**
     * Returns the stored string without decrypting it, in the form the String constructor accepts.
     */
    @NonNull
    public String getRpAuthState() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        Logger.exit(TAG, Utils.getMethodName(), this, mRpAuthState);
        return mRpAuthState;
    }

    @NonNull
    public String getRpOtp() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        Logger.exit(TAG, Utils.getMethodName(), this, mRpOtp);
        return mRpOtp;
    }
}
