/*
 * Hosts a WebView that loads an authorization request URI and watches every navigation the page
 * makes. When a URL begins with the redirect URI, or uses any scheme other than "https", the
 * navigation is not loaded and is handed to RedirectActivity instead. In the second case an
 * error-tagged redirect URI is passed. The redirect URI comes from the launching intent on first
 * creation and from the saved Bundle after recreation. onSaveInstanceState writes it there next to
 * the WebView history. Back walks the WebView history before closing the screen.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvano.android.oidcsdk.auth.R;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

/**
 * WebViewで認証するためのActivity
 */
public class AuthWebViewActivity extends Activity {

    /**
     * Extra keys that AuthorizationActivity fills when it launches this screen; KEY_REDIRECT_URI
     * is also reused as the Bundle key for saved state.
     */
    static final String KEY_REQUEST_URI = "requestUri";
    static final String KEY_REDIRECT_URI = "redirectUri";
    static final String KEY_HIDE_ACTION_BAR = "hideActionBar";

    private WebView mWebView = null;
    /**
     * Prefix that checkRedirect matches every navigated URL against; onCreate sets it before any
     * page is loaded, from the intent or from saved state.
     */
    private String mRediretUri = null;

    /**
     * リダイレクトか検査
     * @param uriStr URI文字列
     * @return true:リダイレクトの場合、false:リダイレクトでない
     */
    private boolean checkRedirect(String uriStr) {
        // A null or empty URL is never diverted, so the WebView's default handling applies.
        if (TextUtils.isEmpty(uriStr)) {
            return false;
        }

        Uri uri = Uri.parse(uriStr);
        if (uriStr.startsWith(mRediretUri)) {
            Logger.debug("auth response detected");
            Intent intent = new Intent(this, RedirectActivity.class);
            intent.setData(uri);
            startActivity(intent);
            return true;
        }

        String scheme = uri.getScheme();
        if (!scheme.equals("https")) {
            Logger.debug("invalid_scheme");
            Intent intent = new Intent(this, RedirectActivity.class);
            intent.setData(Uri.parse(mRediretUri).buildUpon()
                    .appendQueryParameter("error", "invalid_scheme").build());
            startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * バックキー押下
     */
    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the login flow and closes this screen only
        // when no history remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * onCreate
     * @param savedInstanceState onSaveInstanceStateで保存した情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // WebView construction is guarded because it can throw; on failure the activity finishes
        // before any later step touches mWebView.
        try {
            mWebView = new WebView(this);
        } catch (Exception e) {
            Logger.error("Failed to create WebView");
            finish();
            return;
        }
        mWebView.setWebViewClient(new WebViewClient() {

            /**
             * SSLエラーを取得
             * @param view WebView
             * @param handler SslErrorHandler
             * @param error SslError
             */
            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error closes the screen without continuing the load; no result
                // is set here.
                Logger.debug("onReceivedSslError");
                finish();
            }

            /**
             * リクエスト時処理(SDK 24以降)
             * @param view WebView
             * @param request WebResourceRequest
             * @return true:リダイレクト処理を行った、false:リダイレクト処理を行わない
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                // Path used on API 24 and later; a true result stops the WebView from loading the
                // URL.
                if (checkRedirect(request.getUrl().toString())) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            /**
             * リクエスト時処理(SDK 24未満)
             * @param view WebView
             * @param url redirect URI
             * @return true:リダイレクト処理を行った、false:リダイレクト処理を行わない
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On API 24+ the base request overload forwards to this string overload, so the
                // SDK check keeps checkRedirect from running twice for the same URL.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && (checkRedirect(url))) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        layout.addView(mWebView);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The close icon replaces the up arrow; tapping it arrives in onOptionsItemSelected as
        // android.R.id.home and finishes.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_dac_close_24dp);

        CookieManager.getInstance().setAcceptCookie(true);

        // File and content URL access is switched off while JavaScript stays on for the login
        // pages.
        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);

        // A null Bundle means a fresh launch, so the page is loaded from the intent; otherwise the
        // WebView history is restored.
        if (savedInstanceState == null) {
            // Passing true also clears cached disk files, so earlier sessions' pages are not
            // reused.
            mWebView.clearCache(true);

            Intent intent = getIntent();
            if (intent == null) {
                finish();
                return;
            }
            String requestUri = intent.getStringExtra(KEY_REQUEST_URI);
            mRediretUri = intent.getStringExtra(KEY_REDIRECT_URI);

            // Both URIs are required: without the redirect URI no response could be recognised.
            if (TextUtils.isEmpty(requestUri) || TextUtils.isEmpty(mRediretUri)) {
                Logger.debug("empty parameters");
                finish();
                return;
            }

            mWebView.loadUrl(requestUri);

            // The action bar is hidden only after the page load has started.
            boolean hide = intent.getBooleanExtra(KEY_HIDE_ACTION_BAR, false);
            if (hide) {
                actionBar.hide();
            }

        } else {
            // After recreation the request URI is not loaded again; the saved WebView state puts
            // the user back on the page they were on.
            mRediretUri = savedInstanceState.getString(KEY_REDIRECT_URI);
            if (TextUtils.isEmpty(mRediretUri)) {
                Logger.debug("Failed to restore parameters");
                finish();
                return;
            }

            mWebView.restoreState(savedInstanceState);

            Intent intent = getIntent();
            // The hide flag is not saved in the Bundle, so it is read from the intent again.
            if (intent != null && intent.getBooleanExtra(KEY_HIDE_ACTION_BAR, false)) {
                actionBar.hide();
            }
        }
    }

    /**
     * メニューアイテム選択時処理
     * @param item MenuItem
     * @return true:選択アイテム処理済み、false:選択アイテム処理されていない
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 状態保存処理
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history and the redirect URI share one Bundle; onCreate's restore branch reads
        // both back.
        mWebView.saveState(outState);
        outState.putString(KEY_REDIRECT_URI, mRediretUri);
    }
}
