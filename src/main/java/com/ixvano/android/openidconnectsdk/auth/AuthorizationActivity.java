/*
 * Runs one OAuth-style authorization round trip and sets no content view of its own.
 * createStartForResultIntent packs the settings into extras, and onCreate checks them and builds
 * the service configuration and request, registering the configuration with AuthorizationManager.
 * The first onResume checks the network and runs CheckRevokedSslTasks, whose callback opens the
 * request in Custom Tabs or in AuthWebViewActivity. The next onResume, when the user comes back,
 * reads AuthorizationManager.sRedirectedUri, checks it and passes a response or an exception to
 * AuthorizationManager. It then finishes with an integer code in the "result" extra. The phase
 * flag and the request survive recreation through the saved Bundle.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 認可を実行するためのダミーActivity
 */
public class AuthorizationActivity extends Activity {

    /**
     * The first two keys are used only in the saved-state Bundle; the others name intent extras,
     * and several also serve as additional request parameter names.
     */
    private static final String KEY_AUTHORIZATION_STARTED = "authStarted";
    private static final String KEY_AUTH_REQUEST = "authRequest";
    private static final String KEY_CLIENTID = "clientId";
    private static final String KEY_CLIENTSECRET = "clientSecret";
    private static final String KEY_REDIRECTURI = "redirectUri";
    private static final String KEY_ISSUER = "issuer";
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_AUTHORIZATIONENDPOINTURI = "authorizationEndpointUri";
    private static final String KEY_TOKENENDPOINTURI = "tokenEndpointUri";
    private static final String KEY_USERINFOENDPOINTURI = "userInfoEndpointUri";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_AUTHIF = "authif";
    private static final String KEY_IDAUTH = "idauth";
    private static final String KEY_AUTHSP = "authsp";
    private static final String KEY_AUTHIDEN = "authiden";
    private static final String KEY_UILOCALES = "uiLocales";
    private static final String KEY_AUTHOTP = "authOtp";
    /**
     * Used as a plain string prefix test on issuer and endpoint values, not a parsed scheme check.
     */
    private static final String SCHEME_HTTPS = "https";
    private static final String KEY_IS_WEB_VIEW = "isWebView";
    private static final String KEY_HIDE_WEB_VIEW_ACTION_BAR = "hideWebViewActionBar";

    /** 起動オプション */
    private static final String KEY_START_OPTIONS = "startOptions";

    private static final String TAG = "AuthorizationActivity";

    /**
     * Built in onCreate or rebuilt from JSON after recreation; gives the URL to open and the state
     * value the response must echo.
     */
    private AuthorizationRequest mAuthRequest;
    /**
     * False means onResume must start authorization; true means the next onResume collects the
     * result.
     */
    private boolean mAuthorizationStarted = false;
    /**
     * Set by bit 1 of startOptions; forces AuthWebViewActivity even where Custom Tabs could be
     * used.
     */
    private boolean mIsWebView = false;
    /**
     * Set by bit 2 of startOptions and passed on to AuthWebViewActivity as its hide-action-bar
     * flag.
     */
    private boolean mHideWebViewActionBar = false;

    /**
     * 認証起動Intent生成
     * @param context Context
     * @param issuer issuer
     * @param clientId クライアントID
     * @param clientSecret クライアントシークレット
     * @param redirectUri リダイレクトURI
     * @param scope scope
     * @param authorizationEndpointUri 認証エンドポイント
     * @param tokenEndpointUri Token
     * @param userInfoEndpointUri UserInfo
     * @param prompt プロンプト
     * @param authif authif
     * @param idauth idauth
     * @param authsp authsp
     * @param authiden authiden
     * @param uiLocales 言語コード
     * @param authOtp authOtp
     * @param startOptions 起動オプション
     * @return Intent
     */
    public static Intent createStartForResultIntent(
            Context context,
            String issuer,
            String clientId,
            String clientSecret,
            String redirectUri,
            String scope,
            String authorizationEndpointUri,
            String tokenEndpointUri,
            String userInfoEndpointUri,
            String prompt,
            String authif,
            String idauth,
            String authsp,
            String authiden,
            String uiLocales,
            String authOtp,
            int startOptions) {
        // No value is checked here; onCreate validates them. startOptions is a bit set, e.g. 3
        // asks for the WebView and a hidden action bar.
        Intent intent = new Intent(context, AuthorizationActivity.class);
        intent.putExtra(KEY_ISSUER, issuer);
        intent.putExtra(KEY_CLIENTID, clientId);
        intent.putExtra(KEY_CLIENTSECRET, clientSecret);
        intent.putExtra(KEY_REDIRECTURI, redirectUri);
        intent.putExtra(KEY_SCOPE, scope);
        intent.putExtra(KEY_AUTHORIZATIONENDPOINTURI, authorizationEndpointUri);
        intent.putExtra(KEY_TOKENENDPOINTURI, tokenEndpointUri);
        intent.putExtra(KEY_USERINFOENDPOINTURI, userInfoEndpointUri);
        intent.putExtra(KEY_PROMPT, prompt);
        intent.putExtra(KEY_AUTHIF, authif);
        intent.putExtra(KEY_IDAUTH, idauth);
        intent.putExtra(KEY_AUTHSP, authsp);
        intent.putExtra(KEY_AUTHIDEN, authiden);
        intent.putExtra(KEY_UILOCALES, uiLocales);
        intent.putExtra(KEY_AUTHOTP, authOtp);
        intent.putExtra(KEY_START_OPTIONS, startOptions);

        return intent;
    }

    /**
     * 認可結果デシリアライズ
     * @param returnedIntent Uri
     * @return 認可エラーコード
     */
    private int extractResponseData(Uri returnedIntent) {
        // Null means no redirect was captured before the user came back, so it is reported as
        // CANCEL with code -1011.
        if (returnedIntent == null) {
            AuthorizationException ex = AuthorizationException.AuthorizationRequestErrors.CANCEL;
            AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ex);
            return -1011;
        } else {
            Set<String> params = returnedIntent.getQueryParameterNames();
            // An "error" query parameter makes the redirect into an exception whose own code
            // becomes the result.
            if (params.contains("error")) {
                AuthorizationException ex = AuthorizationException.fromOAuthRedirect(returnedIntent);
                AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ex);
                return ex.code;
            }

            AuthorizationResponse response;
            try {
                // A malformed redirect makes the builder throw; any RuntimeException is reported
                // as OTHER with -999.
                response = new AuthorizationResponse.Builder(mAuthRequest)
                        .fromUri(returnedIntent)
                        .build();
            } catch (RuntimeException e) {
                Logger.debugWithStack(e, "Failed to extract auth response");
                AuthorizationException ex = AuthorizationException.AuthorizationRequestErrors.OTHER;
                AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ex);
                return -999;
            }

            // The state must match exactly: both null, or equal strings. Request state "abc" with
            // response "abd", or request null with response "x", ends in CHECK_ERROR.
            if (!((mAuthRequest.state == null && response.state == null) ||
                    (mAuthRequest.state != null && mAuthRequest.state.equals(response.state)))) {
                AuthorizationException ex = AuthorizationException.AuthorizationRequestErrors.CHECK_ERROR;
                AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ex);
                return ex.code;
            }

            // Only this path hands a response to AuthorizationManager; 0 is the success code.
            AuthorizationManager.getInstance(this).updateAfterAuthorization(response, null);
            return 0;
        }
    }

    /**
     * 認証終了
     * @param result 認証結果
     */
    private void finish(int result) {
        // Every outcome, failures included, uses RESULT_OK, so callers must read the "result"
        // extra: 0 for success, a negative code otherwise.
        Logger.debug("auth finished:" + result);

        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * WebViewにより認証開始
     *
     * @return boolean 実行した場合はtrue、そうでない場合はfalse
     */
    private boolean startWebViewActivity() {
        boolean isStarted = false;

        try {
            // Custom Tabs is preferred unless the WebView was forced; otherwise
            // AuthWebViewActivity is used if Utils allows it. If neither applies or a launch
            // throws, false is returned and the caller finishes with -1013.
            if (!mIsWebView && Utils.isUseChromeCustomTabs(this)) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build();
                customTabsIntent.launchUrl(this, Uri.parse(mAuthRequest.toUri().toString()));

                isStarted = true;
            } else if (Utils.isUseWebView(this)) {
                Intent intent = new Intent(this, AuthWebViewActivity.class);
                intent.putExtra(AuthWebViewActivity.KEY_REQUEST_URI, mAuthRequest.toUri().toString());
                // The redirect URI lets AuthWebViewActivity recognise the response by prefix and
                // pass it to RedirectActivity.
                intent.putExtra(AuthWebViewActivity.KEY_REDIRECT_URI, mAuthRequest.redirectUri.toString());
                intent.putExtra(AuthWebViewActivity.KEY_HIDE_ACTION_BAR, mHideWebViewActionBar);

                startActivity(intent);

                isStarted = true;
            }
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to start activity");
        }

        return isStarted;
    }

    /**
     * バックキー処理
     */
    @Override
    public void onBackPressed() {}

    /**
     * SSL証明書チェック完了通知
     * @param valid true:有効, false:無効
     */
    public void onCompleteCheckRevokedSsl(boolean valid) {
        // Callback from CheckRevokedSslTasks; an invalid certificate ends with -1006 before any
        // browser or WebView is opened.
        if (!valid) {
            finish(-1006);
            return;
        }

        if (!startWebViewActivity()) {
            finish(-1013);
        }
    }

    /**
     * onCreate
     * @param savedInstanceState onSaveInstanceStateで保存した情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister call in onDestroy, together with the empty onBackPressed, so
        // back cannot leave mid-flow.
        Utils.registerBackDisableCallback(this);

        if (savedInstanceState == null) {
            // Below API 23 the activity finishes with -1015 before reading any extra.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.debug(TAG, "onCreate", new Object[]{-1015});
                finish(-1015);
                Logger.exit(TAG, "onCreate", this);
                return;
            }

            Intent callingIntent = getIntent();

            // 認証要求からのパラメータ
            String issuer = callingIntent.getStringExtra(KEY_ISSUER);
            String clientId = callingIntent.getStringExtra(KEY_CLIENTID);
            String clientSecret = callingIntent.getStringExtra(KEY_CLIENTSECRET);
            String redirectUri = callingIntent.getStringExtra(KEY_REDIRECTURI);
            String scope = callingIntent.getStringExtra(KEY_SCOPE);
            String authorizationEndpointUri = callingIntent.getStringExtra(KEY_AUTHORIZATIONENDPOINTURI);
            String tokenEndpointUri = callingIntent.getStringExtra(KEY_TOKENENDPOINTURI);
            String userInfoEndpointUri = callingIntent.getStringExtra(KEY_USERINFOENDPOINTURI);
            String prompt = callingIntent.getStringExtra(KEY_PROMPT);
            String authif = callingIntent.getStringExtra(KEY_AUTHIF);
            String idauth = callingIntent.getStringExtra(KEY_IDAUTH);
            String authsp = callingIntent.getStringExtra(KEY_AUTHSP);
            String authiden = callingIntent.getStringExtra(KEY_AUTHIDEN);
            String uiLocales = callingIntent.getStringExtra(KEY_UILOCALES);
            String authOtp = callingIntent.getStringExtra(KEY_AUTHOTP);
            int startOptions = callingIntent.getIntExtra(KEY_START_OPTIONS, 0);

            // These eight values are required; prompt, authif, idauth, authsp, authiden, uiLocales
            // and authOtp are optional.
            if (TextUtils.isEmpty(issuer)
                    || TextUtils.isEmpty(clientId)
                    || TextUtils.isEmpty(clientSecret)
                    || TextUtils.isEmpty(redirectUri)
                    || TextUtils.isEmpty(scope)
                    || TextUtils.isEmpty(authorizationEndpointUri)
                    || TextUtils.isEmpty(tokenEndpointUri)
                    || TextUtils.isEmpty(userInfoEndpointUri)) {
                finish(-1);
                return;
            }

            // Issuer and the three endpoints must begin with "https"; the redirect URI is not
            // checked here.
            if (!(issuer.startsWith(SCHEME_HTTPS)
                    && authorizationEndpointUri.startsWith(SCHEME_HTTPS)
                    && tokenEndpointUri.startsWith(SCHEME_HTTPS)
                    && userInfoEndpointUri.startsWith(SCHEME_HTTPS))) {
                finish(-1014);
                return;
            }

            // 認証管理でオンメモリとして情報を保持
            try {
                AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                        Uri.parse(authorizationEndpointUri),
                        Uri.parse(tokenEndpointUri),
                        Uri.parse(userInfoEndpointUri),
                        issuer,
                        clientSecret,
                        2, null);
                // The configuration is stored before the request is built, so it is replaced even
                // if a later step throws.
                AuthorizationManager.getInstance(this).replaceBeforeAuthorization(config);

                // 認証 cliend id、response type、リダイレクトURI
                AuthorizationRequest.Builder authReq =
                        new AuthorizationRequest.Builder(
                                config,
                                clientId,
                                "code",
                                Uri.parse(redirectUri))
                                .setScope(scope);

                if (!TextUtils.isEmpty(prompt)) {
                    authReq.setPrompt(prompt);
                }

                // Only non-empty optional values are added; the UI locale and OTP go out as
                // "ui_locales" and "AuthOtp", not under their extra keys.
                Map<String, String> param = new HashMap<>();
                if (!TextUtils.isEmpty(authif)) {
                    param.put(KEY_AUTHIF, authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    param.put(KEY_IDAUTH, idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    param.put(KEY_AUTHSP, authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    param.put(KEY_AUTHIDEN, authiden);
                }
                if (!TextUtils.isEmpty(uiLocales)) {
                    param.put("ui_locales", uiLocales);
                }
                if (!TextUtils.isEmpty(authOtp)) {
                    // The OTP is URL-decoded before sending, e.g. "a%2Bb" becomes "a+b", while a
                    // literal "+" becomes a space.
                    param.put("AuthOtp",
                            URLDecoder.decode(authOtp, "UTF-8"));
                }
                // Additional parameters are attached only when at least one optional value was
                // given.
                if (param.size() > 0) {
                    authReq.setAdditionalParameters(param);
                }

                mAuthRequest = authReq.build();
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException e) {
                // A null, malformed or undecodable value ends the flow with -1 before mAuthRequest
                // is set.
                Logger.debugWithStack(e, "Failed to complete auth request");
                finish(-1);
                return;
            }

            // Bit 1 forces the WebView and bit 2 hides its action bar; other bits are ignored
            // here.
            if ((startOptions & 1) != 0) {
                mIsWebView = true;
            }

            if ((startOptions & 2) != 0) {
                mHideWebViewActionBar = true;
            }

        } else {
            // Recreation path: the phase flag and request come back from the Bundle, so a result
            // is still collected after the process returns.
            mAuthorizationStarted = savedInstanceState.getBoolean(KEY_AUTHORIZATION_STARTED, false);
            String jsonStr = savedInstanceState.getString(KEY_AUTH_REQUEST, null);

            try {
                // A missing or invalid JSON string throws and is reported as -999.
                mAuthRequest = AuthorizationRequest.jsonDeserialize(jsonStr);
            } catch (JSONException | NullPointerException e) {
                Logger.debugWithStack(e, "Failed to deserialize auth request");
                finish(-999);
                return;
            }

            mIsWebView = savedInstanceState.getBoolean(KEY_IS_WEB_VIEW, false);
            mHideWebViewActionBar = savedInstanceState.getBoolean(KEY_HIDE_WEB_VIEW_ACTION_BAR, false);
        }
    }

    /**
     * Activity破棄時処理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the back-disabling callback registered in onCreate.
        Utils.unregisterBackDisableCallback(this);
    }

    /**
     * Intent上書き
     * @param intent Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    /**
     * 再開時処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!mAuthorizationStarted) {
            // The flag is set before the asynchronous check starts, so the resume after the user
            // leaves the browser or WebView takes the result branch.
            mAuthorizationStarted = true;

            if (Utils.isConnected(this)) {
                // With no connection the flow ends with -2 without contacting the server.
                new CheckRevokedSslTasks(this, mAuthRequest.toUri().toString(), this::onCompleteCheckRevokedSsl);
            } else {
                finish(-2);
            }
        } else {
            // The redirected URI is read from AuthorizationManager's static field; null is handled
            // in extractResponseData as a cancel.
            int result = (AuthorizationManager.sRedirectedUri != null) ?
                    extractResponseData(AuthorizationManager.sRedirectedUri) : extractResponseData(null);
            finish(result);
        }
    }

    /**
     * 状態保存処理
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate's restore branch reads back; jsonSerializeString needs
        // mAuthRequest to be set.
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted);
        outState.putString(KEY_AUTH_REQUEST, mAuthRequest.jsonSerializeString());
        outState.putBoolean(KEY_IS_WEB_VIEW, mIsWebView);
        outState.putBoolean(KEY_HIDE_WEB_VIEW_ACTION_BAR, mHideWebViewActionBar);
    }
}
