/*
 * Sits between ConnectAuthTask and a Custom Tab: launch starts it with the tab's intent as an
 * extra, and the first onResume starts that tab. When the app is brought back through
 * launchByRedirect with a data URI, onResume broadcasts the URI as ACTION_CUSTOMTAB_RESULT and
 * finishes. A resume without a URI after the tab was started broadcasts a cancel instead.
 * mCustomTabsStarted and the tab intent are saved across recreation, so a restored instance does
 * not start the tab again.
 */
package com.ixvano.android.openidsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

/**
 * Custom Tabs認可Activity
 */
public class CustomTabsAuthActivity extends Activity {
    private final static String TAG = "CustomTabsAuthActivity";
    private static final String KEY_CUSTOM_TABS_INTENT = "customTabsIntent";
    private static final String KEY_CUSTOM_TABS_STARTED = "customTabsStarted";
    private Intent mCustomTabsIntent;
    private boolean mCustomTabsStarted = false;

    /***
     * @param customtabIntent Custom Tabs Intent
     * @return Custom Tabs Intent Wrapper extras
     */
    public static <T extends Parcelable> T getParcelableExtraWrapper(final Intent customtabIntent,
                                                                     final String key, final Class<T> expectedType) {
        final String __METHOD__ = "getParcelableExtraWrapper";

        Logger.enter(TAG, __METHOD__, null, customtabIntent, key, expectedType);
        // A missing extra or one of another type gives null, so the unchecked cast below only ever
        // casts a matching object or null.
        final Parcelable parcelableExtra = customtabIntent.getParcelableExtra(key);
        final Parcelable undiedParcelableExtra =
                expectedType.isInstance(parcelableExtra) ? parcelableExtra : null;
        Logger.exit(TAG, __METHOD__, null, undiedParcelableExtra);
        return (T) undiedParcelableExtra;
    }

    /**
     * 独自のラッパーを使用して、指定されたキーを持つBundleから指定されたタイプの指定されたParcelable値を返します
     * BundleまたはBundleに存在しない場合、Bundleの値のクラスがfalseを返す場合はnull
     *
     * @param bundle       Bundle
     * @param key          バンドル内のキー
     * @param expectedType 予想されるタイプ
     */
    public static <T extends Parcelable> T getParcelableWrapper(final Bundle bundle, final String key,
                                                                final Class<T> expectedType) {
        final String __METHOD__ = "getParcelableWrapper";

        Logger.enter(TAG, __METHOD__, null, bundle, key, expectedType);
        // Same type check as for intent extras, applied to the saved state.
        final Parcelable parcelable = bundle.getParcelable(key);
        final Parcelable undiedParcelable =
                expectedType.isInstance(parcelable) ? parcelable : null;
        Logger.exit(TAG, __METHOD__, null, undiedParcelable);
        return (T) undiedParcelable;
    }

    /**
     * Custom Tabs Activityの起動
     *
     * @param context Context
     * @param intent  Custom Tabs Intent
     */
    public static void launch(Context context, Intent intent) {
        Intent launchActivity = new Intent(context, CustomTabsAuthActivity.class);
        launchActivity.putExtra(KEY_CUSTOM_TABS_INTENT, intent);
        context.startActivity(launchActivity);
    }

    /**
     * Custom Tabs Activityの起動(リダイレクト時のResultIntentを返却)
     *
     * @param context Context
     * @param uri     URI
     */
    public static void launchByRedirect(Context context, Uri uri) {
        Intent launchActivity = new Intent(context, CustomTabsAuthActivity.class);
        launchActivity.setData(uri);
        // SINGLE_TOP with CLEAR_TOP delivers this to the running instance through onNewIntent,
        // where setIntent makes the URI visible to onResume.
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchActivity);
    }

    /**
     * Custom Tabs Activityの終了
     *
     * @param context Context
     */
    public static void launchForCloseCustomTabs(Context context) {
        Intent close = new Intent(context, CustomTabsAuthActivity.class);
        // The close intent has no data, so the running instance resumes with the tab already
        // started, broadcasts a cancel and finishes.
        close.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(close);
    }

    private void sendCancel() {
        LogUtil.d("called.");

        Intent intent = new Intent(ConnectAuthTask.ACTION_CUSTOMTAB_RESULT);
        intent.putExtra(ConnectAuthTask.EXTRA_USER_CANCELED, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendURL(String url) {
        LogUtil.d("called.");

        Intent intent = new Intent(ConnectAuthTask.ACTION_CUSTOMTAB_RESULT);
        intent.putExtra(ConnectAuthTask.EXTRA_RESPONSE_URI, url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // 保存状態の復元
            LogUtil.d("restore");
            // Restoring the started flag stops the tab from being opened twice after the activity
            // is recreated.
            mCustomTabsStarted = savedInstanceState.getBoolean(KEY_CUSTOM_TABS_STARTED, false);
            mCustomTabsIntent = getParcelableWrapper(savedInstanceState, KEY_CUSTOM_TABS_INTENT, Intent.class);
        } else {
            final Intent recvedIntent = getIntent();

            if (recvedIntent != null) {
                mCustomTabsIntent =
                        getParcelableExtraWrapper(recvedIntent, KEY_CUSTOM_TABS_INTENT, Intent.class);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d("called.");

        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the launch intent and miss
        // the redirect URI.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        LogUtil.d("called.");

        super.onResume();

        // 起動し、アプリに復帰時(ユーザーキャンセルか認可結果受取)
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A data URI means the app was reopened from the redirect, so the URL is reported and the
        // activity closes.
        if (uri != null) {
            sendURL(uri.toString());
            finish();
            return;
        }

        // The first resume opens the tab. A later resume without a URI means the user returned
        // without a result, which counts as a cancel.
        if (!mCustomTabsStarted) {
            if (mCustomTabsIntent == null) {
                LogUtil.d("mCustomTabsIntent is null.");
                finish();
            } else {
                LogUtil.d("start custom tabs.");
                startActivity(mCustomTabsIntent);
                mCustomTabsStarted = true;
            }
        } else {
            sendCancel();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_CUSTOM_TABS_STARTED, mCustomTabsStarted);
        // The tab intent is saved as well, so a restored instance still holds it.
        outState.putParcelable(KEY_CUSTOM_TABS_INTENT, mCustomTabsIntent);
    }
}
