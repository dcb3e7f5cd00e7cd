/*
 * Receives a redirect URI, stores it in AuthorizationManager.sRedirectedUri, and forwards it to
 * AuthenticationActivity when the last auth state is 1 or 2, otherwise to AuthorizationActivity,
 * then finishes itself.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

/**
 * Redirectを受信するActivityです。
 *
 */
public class RedirectActivity extends Activity {

    private static final String TAG = "RedirectActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter(TAG, "onCreate", this, savedInstanceState);
        super.onCreate(savedInstanceState);
        Intent intent;
        int lastAuthState = AuthorizationManager.getLastAuthState();
        if (lastAuthState == 1
                || lastAuthState == 2) {
            intent = new Intent(this, AuthenticationActivity.class);
        } else {
            intent = new Intent(this, AuthorizationActivity.class);
        }

        AuthorizationManager.sRedirectedUri = getIntent().getData();
        intent.setData(getIntent().getData());
        // CLEAR_TOP with SINGLE_TOP reuses an existing target instance on the task, passing the
        // intent to its onNewIntent and removing activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Logger.debug(TAG, "onCreate", intent);
        startActivity(intent);
        finish();
        Logger.exit(TAG, "onCreate", this);
    }
}
