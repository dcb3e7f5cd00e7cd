/*
 * Takes the redirect from the authentication screen, hands the intent's data URI to
 * CustomTabsAuthActivity.launchByRedirect, and finishes at once so it leaves no screen behind.
 */
package com.ixvano.android.openidsdk.auth;

import android.app.Activity;
import android.os.Bundle;

/**
 * 認証画面で利用するためのリダイレクト用画面。
 */
public class RedirectActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("called.");
        super.onCreate(savedInstanceState);
        CustomTabsAuthActivity.launchByRedirect(this, getIntent().getData());
        this.finish();
    }
}
