/*
 * Connects to a browser's Custom Tabs service and builds the Intent that opens a URI in it.
 * bindCustomTabService must succeed first, and the client then arrives later through the
 * connection callback. getCustomTabsIntent uses that client, and unbindCustomTabService releases
 * the binding.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Custom Tabs制御クラス: ブラウザの Custom Tabs サービスに接続し、起動 Intent を作ります。
 */
class CustomTabsCtrl {
    private final Context mContext;
    private CustomTabsServiceConnection mConnection;
    /**
     * Written by the connection callbacks and read by callers, hence volatile. It is null until
     * the service connects, and again after a disconnect or an unbind.
     */
    private volatile CustomTabsClient mClient;

    CustomTabsCtrl(Context context) {
        mContext = context;
    }

    /**
     * @return false: Custom Tabs 対応ブラウザが無い、または接続できない
     */
    boolean bindCustomTabService() {
        String packageName = CustomTabsClient.getPackageName(mContext, null);
        if (packageName == null) {
            return false;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };
        // A true result only means binding has started; mClient stays null until
        // onCustomTabsServiceConnected runs.
        return CustomTabsClient.bindCustomTabsService(mContext, packageName, mConnection);
    }

    void unbindCustomTabService() {
        // Guarded so that a second call, or a call without a bind, does not hand unbindService a
        // connection that was never registered.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mClient = null;
    }

    CustomTabsClient getCustomTabsClient() {
        return mClient;
    }

    Intent getCustomTabsIntent(Uri uri) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mClient.newSession(null)).build();
        customTabsIntent.intent.setData(uri);
        return customTabsIntent.intent;
    }
}
