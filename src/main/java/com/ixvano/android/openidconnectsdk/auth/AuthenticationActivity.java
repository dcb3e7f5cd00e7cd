/*
 * Runs a sign-in for a caller that starts this Activity for a result, and ends by calling
 * finish(int), which returns an int code under "result". onCreate reads the caller's request and
 * picks one of two flows from AuthorizationManager.getLastAuthState(): 1 builds mAuthRequest for
 * an authorization code, and 2 builds mRpAuthRequest for an RP cookie one-time password. onResume
 * then either opens the request URI in Custom Tabs or a WebView, or first works with a separate ID
 * app through bound services. Those service calls run on a single-thread executor and wait on
 * CountDownLatch fields counted down by the ServiceConnection and binder callbacks, and replies
 * are matched by a fresh UUID in mSessionParam. The redirect that comes back, through
 * AuthorizationManager.sRedirectedUri or the ID app's activity result, is parsed by
 * extractResponseData, and its code goes to finish(int).
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.CompoundButton;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppOIDCService;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;
import com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetAuthCodeRequest;
import com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest;
import com.ixvano.android.oidcsdk.auth.AuthorizationManager.IdSettingStateConfirm;
import com.ixvano.android.oidcsdk.auth.R;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My体認証画面の起動することで、My体認証を開始する。
 */
public class AuthenticationActivity extends Activity {
    private static final String TAG = "AuthenticationActivity";
    /**
     * onCreateByGetAuthCode uses this when the request leaves mIssuer empty, and fills the three
     * endpoint defaults below the same way; every resulting value must start with "https" or the
     * request ends with -1014.
     */
    private static final String DEFAULT_GET_AUTH_CODE_ISSUER = "https://conf.uw.jalraro.ne.jp/";
    private static final String DEFAULT_GET_AUTH_CODE_AUTHORIZATION_ENDPOINT_URI =
            "https://id.smt.jalraro.ne.jp/cgi8/oidc/v2_0/authorize";
    private static final String DEFAULT_GET_AUTH_CODE_TOKEN_ENDPOINT_URI =
            "https://id.smt.jalraro.ne.jp/cgi8/oidc/v2_0/token";
    private static final String DEFAULT_GET_AUTH_CODE_USER_INFO_ENDPOINT_URI =
            "https://id.smt.jalraro.ne.jp/cgi8/oidc/userinfo";
    /**
     * Fallbacks for an empty client secret or service key, passed straight into
     * AuthorizationServiceConfiguration; unlike the endpoints they get no scheme check.
     */
    private static final String DEFAULT_GET_AUTH_CODE_CLIENT_SECRET = "";
    private static final String DEFAULT_GET_AUTH_CODE_SERVICE_KEY = "";
    /**
     * Endpoint for the RP cookie flow when the request's mAuthenticationEndpointUri is empty; like
     * a caller value it must start with "https".
     */
    private static final String DEFAULT_RP_COOKIE_AUTHENTICATION_ENDPOINT_URI =
            "https://cfg.smt.jalraro.ne.jp/auth/cgi/rpauthentication";
    /**
     * Fallback for an empty request tag; it then goes through the same TAG_REGEX check as a
     * caller-supplied tag.
     */
    private static final String DEFAULT_TAG = "";
    private static final String SCHEME_HTTPS = "https";
    /**
     * Only the RP cookie redirect URI check uses this; because every string that starts with
     * "https" also starts with "http", that check accepts either scheme.
     */
    private static final String SCHEME_HTTP = "http";
    private static final String UTF_8 = "UTF-8";
    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    /**
     * The three service binds share this one class name: with no action the bind yields
     * IDimServiceAppService, IDAPP_SERVICE_OIDC_ACTION yields the OIDC service, and
     * IDAPP_SERVICE_CUSTOM_ACTION yields the custom service.
     */
    private static final String IDAPP_SERVICE =
            "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String IDAPP_SERVICE_OIDC_ACTION = "DimServiceAppOIDCService";
    private static final String IDAPP_SERVICE_CUSTOM_ACTION = "DimServiceAppServiceCustom";
    /**
     * startIdApp opens this activity in the ID app with ACTION_VIEW and the AUTH_TYPE, REQUEST_URI
     * and SERVICE_KEY extras, and waits for its result under REQ_ID_APP.
     */
    private static final String IDAPP_OIDC_ACTIVITY =
            "com.ixvano.android.idmanager.activity.OIDCAuthActivity";
    /**
     * onActivityResult handles only this request code and ignores any other.
     */
    private static final int REQ_ID_APP = 1;
    /**
     * Extra holding the serialized GetAuthCodeRequest or GetRPCookieOTPRequest; if an onNewIntent
     * carries it, the running activity ends with -999.
     */
    private static final String KEY_REQUEST = "request";
    /**
     * Key of the int code in the result Intent built by finish(int).
     */
    private static final String KEY_RESULT = "result";
    /**
     * Set by createStartForError; when present, onCreate finishes at once with this code and
     * parses no request.
     */
    private static final String KEY_ERROR_CODE = "errorCode";
    /**
     * Name of the JSON object inside a serialized AuthorizationRequest that setAuthOtpParameter
     * rewrites to add the authotp entry.
     */
    private static final String KEY_ADDITIONAL_PARAMETERS = "additionalParameters";
    private static final String KEY_AUTHSP = "authsp";
    private static final String KEY_AUTHIDEN = "authiden";
    /**
     * Key of the one-time password, both inside flow 1's additionalParameters and at the top level
     * of the flow 2 request JSON; onResume checks for it to decide whether the ID app still has to
     * supply one.
     */
    private static final String KEY_AUTH_OTP = "authotp";
    private static final String KEY_AUTHIF = "authif";
    private static final String KEY_IDAUTH = "idauth";
    private static final String KEY_UI_LOCALES = "ui_locales";
    /**
     * Names of the extras read by the ID app activity in startIdApp; they must match what that
     * activity expects.
     */
    private static final String KEY_IDAPP_AUTH_TYPE = "AUTH_TYPE";
    private static final String KEY_IDAPP_REQUEST_URI = "REQUEST_URI";
    private static final String KEY_IDAPP_SERVICE_KEY = "SERVICE_KEY";
    private static final String KEY_AUTHORIZATION_CODE = "authorizationCode";
    /**
     * Query parameter through which the ID app reports a failure; extractResponseData parses its
     * value as the int result.
     */
    private static final String KEY_ID_APP_ERROR = "id_error";
    private static final String KEY_HIDE_WEB_VIEW_ACTION_BAR = "HIDE_WEB_VIEW_ACTION_BAR";

    // OIDC認証方式
    private static final int AUTH_TYPE_GET_AUTH_CODE_AUTH = 2; // ID連携に使用
    /**
     * startIdApp sends this auth type for flow 2; for flow 1 it forwards the configuration's
     * authType, which onCreateByGetAuthCode sets to AUTH_TYPE_GET_AUTH_CODE_AUTH.
     */
    private static final int AUTH_TYPE_RP_COOKIE_AUTH = 3; // RP Cookie作成に使用

    // ID App |問い合わせ結果
    private static final int RESULT_ID_APP_STATE_ID_SET = 0; // My体設定済み
    private static final int RESULT_ID_APP_PROCESS_COMPLETE = 1; // ID連携処理完了
    /**
     * Saved-state key for the active request as a JSON string; onSaveInstanceState writes it and
     * the matching onCreateBy method reads it back.
     */
    private static final String KEY_AUTH_REQUEST = "authRequest";
    /**
     * Keys of the gap JSON built in onCreateByGetRpCookieOtp: the calling package name and the
     * tag.
     */
    private static final String KEY_PACKAGE_NAME = "package";
    private static final String KEY_TAG = "Tag";
    /**
     * Result extra carrying mRequestCode; finish(int) adds it only in multi-account mode.
     */
    private static final String KEY_REQUESTCODE = "requestCode";

    /**
     * Values for the RP request's app parameter, chosen in onCreateByGetRpCookieOtp from the ID
     * setting state.
     */
    private static final String ID_APP_ID_SET = "1"; // My体設定済み
    private static final String ID_APP_NO_ID_SET = "2"; // My体未設定
    /**
     * The app parameter keeps this value when the ID setting lookup is skipped or returns a code
     * the switch does not handle.
     */
    private static final String ID_APP_NOT_INSTALLED = "0"; // id検索アプリ未インストール
    private static final String ID_APP_ID_GET_SETTING_STATUS_ERROR = "3";

    /**
     * Saved-state keys for the launch flag, the resume-restart flag and the session ID; the last
     * two are protected.
     */
    private static final String KEY_AUTHENTICATION_STARTED = "authStarted";
    protected static final String KEY_REQUIRE_AUTHENTICATION = "requireAuthentication";
    protected static final String KEY_SESSION_PARAM = "sessionParam";

    /**
     * Saved-state keys for the three protected dialog flags, so a recreated activity keeps the
     * checkbox state and knows the dialog was showing.
     */
    private static final String KEY_IS_CHECKED_DONOTASKAGAIN = "IS_CHECKED_DONOTASKAGAIN";
    private static final String KEY_IS_SETTINGS_ID = "IS_SETTINGS_ID";
    private static final String KEY_IS_DISPLAYING_ID_INDUCTION = "IS_DISPLAYING_ID_INDUCTION";

    /**
     * Saved-state key for mAlias; only the RP cookie restore path reads it.
     */
    private static final String KEY_ALIAS = "ALIAS";
    /**
     * Boolean extras of the RP cookie flow: isMulti turns on multi-account mode, and either flag
     * skips the ID setting lookup so the app parameter keeps ID_APP_NOT_INSTALLED.
     */
    private static final String KEY_GET_RP_COOKIE_OTP_NO_ID_APP_FLAG = "isNoIdApp";
    private static final String KEY_GET_RP_COOKIE_OTP_MULTI_FLAG = "isMulti";

    /**
     * Query parameter in which the ID app returns a one-time password in its result data.
     */
    private static final String KEY_AUTH_OTP_ID_APP = "AuthOtp";
    private static final String KEY_IS_WEB_VIEW = "IS_WEB_VIEW";

    /**
     * A multi-account request is refused with -15000 once RpCookieMultiManager counts this many
     * accounts: a count of 19 passes and a count of 20 fails.
     */
    private static final int MULTI_ACCOUNT_LIMIT = 20;

    /**
     * startInAppBrowser pins the Custom Tabs intent to this package.
     */
    private static final String COM_ANDROID_CHROME_PACKAGE_NAME = "com.android.chrome";

    /**
     * Key-store alias picked for a multi-account request; it is passed to
     * updateAfterRpCookieAuthenticationMulti and kept in saved state.
     */
    private String mAlias = "";

    /**
     * The whole tag must be 0 to 8 ASCII letters or digits (String.matches): "ab12" passes, while
     * "ab-12" and the nine-character "abcdefghi" are refused with -1.
     */
    private static final String TAG_REGEX = "[0-9a-zA-Z]{0,8}";
    /**
     * Token value used in place of the real one when a callback's session param does not match.
     */
    private static final String ONE_TIME_TOKEN_DEFAULT = "";

    /**
     * Flow selector copied in onCreate from AuthorizationManager.getLastAuthState(). With 1 the
     * code uses mAuthRequest, with 2 it uses mRpAuthRequest, and each method that builds, sends or
     * saves a request branches on it; other values end the activity with -999.
     */
    private int mLastAuthState;
    /**
     * Request code returned by updateAfterRpCookieAuthenticationMulti; it stays null until a
     * multi-account response is stored, and finish(int) returns it only when mMultiStarted is set.
     */
    private String mRequestCode = null;
    private boolean mMultiStarted = false;
    private AuthorizationRequest mAuthRequest;
    private RpCookieAuthenticationRequest mRpAuthRequest;
    /**
     * Set once the browser or the ID app has been launched; onResume uses it to tell a first
     * resume, which starts something, from a later one, which reads the redirect and finishes.
     */
    private boolean mAuthenticationStarted = false;
    /**
     * Set by onActivityResult when the ID app returned a one-time password, so the next onResume
     * relaunches the browser with the updated request instead of finishing.
     */
    private boolean mRequireAuthentication = false;
    /**
     * Set from bit 1 of mStartOptions; it makes startInAppBrowser skip Custom Tabs even when they
     * are available.
     */
    private boolean mIsWebView = false;
    /**
     * Set from bit 2 of mStartOptions; sent to AuthWebViewActivity as the hideActionBar extra.
     */
    private boolean mHideWebViewActionBar = false;

    /**
     * A new UUID is generated before each OIDC service call; the callbacks compare their
     * sessionParam with it, so a reply to an earlier call is treated as a failure.
     */
    private String mSessionParam;
    /**
     * The caller's raw service key. A non-empty value lets onResume try the ID app before the
     * browser, and it is sent with checkService, registerService and getOneTimeTokenOIDC.
     */
    private String mServiceKey;

    /**
     * Checkbox state of the confirm dialog; prepareSetHasIdInduction receives 1 when it is ticked
     * and 0 when it is not.
     */
    protected boolean mIsCheckedDoNotAskAgain;
    /**
     * Records which dialog button was pressed; onCompleteSetHasIdInductionOIDC opens the ID app
     * only when it is true.
     */
    protected boolean mIsSettingsId;
    /**
     * True while the confirm dialog is on screen and saved across recreation; when it is set,
     * induceIdSettings shows the dialog again rather than asking the ID app whether to show it.
     */
    protected boolean mIsDisplayingIdInduction;

    /**
     * Each service call makes a new latch of 1 before binding and waits on it; a connect or a
     * disconnect on the matching ServiceConnection counts it down, so the wait always ends with
     * either a proxy or null.
     */
    private CountDownLatch mConnServiceLatch;
    /**
     * Reset before checkService or registerService waits on it; mServiceCallback counts it down
     * after storing mCommandResult, so the waiting call reads the reply.
     */
    private CountDownLatch mCommandLatch;

    /**
     * Binder proxies, set in onServiceConnected and cleared on disconnect or unbind; each Bound
     * flag records that bindService succeeded, so unbind is called only then.
     */
    private IDimServiceAppOIDCService mIdAppOidcService;
    private IDimServiceAppService mIdAppService;
    private IDimServiceAppServiceCustom mIdAppServiceCustom;
    private boolean mIdAppOidcServiceBound;
    private boolean mIdAppServiceBound;
    private boolean mIdAppServiceCustomBound;

    /**
     * ID setting state from AuthorizationManager (resultCode, idState, idAuthState). It is fetched
     * in onCreateByGetRpCookieOtp or, if still null, in onResume, which uses it to choose between
     * the browser and the ID app.
     */
    private IdSettingStateConfirm mIdSettingStateConfirm;

    /**
     * The dialog currently shown; while it is showing, onResume returns early and the flow waits
     * for a button press.
     */
    private AlertDialog mAlertDialog;

    // command result
    private int mCommandResult;

    /** 直列実行用 */
    private ExecutorService mExecutor;

    /**
     * IDimServiceAppService接続に対する戻り値の処理
     */
    private final ServiceConnection mIdAppServiceConnection = new ServiceConnection() {

        // Called on the main thread after bindIdAppService; it stores the proxy and releases
        // checkService, which waits on mConnServiceLatch on the executor thread.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.enter(TAG, "mIdAppServiceConnection.onServiceConnected", this, name, service);
            mIdAppService = IDimServiceAppService.Stub.asInterface(service);
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also counts the latch down, leaving the proxy null, so a waiting call
            // sees null and returns -1 instead of waiting forever.
            Logger.enter(TAG, "mIdAppServiceConnection.onServiceDisconnected", this, name);
            mIdAppService = null;
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceConnection.onServiceDisconnected", this);
        }
    };

    /**
     * DimServiceAppServiceCustom接続に対する戻り値の処理.
     */
    private final ServiceConnection mIdAppServiceCustomConnection = new ServiceConnection() {

        // Same hand-off for the custom service, which only registerService uses.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.enter(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this, name,
                    service);
            mIdAppServiceCustom = IDimServiceAppServiceCustom.Stub.asInterface(service);
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.enter(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this, name);
            mIdAppServiceCustom = null;
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this);
        }
    };

    /**
     * {@link IDimServiceAppService} への各種コールバック関数.
     */
    private final IDimServiceAppCallbacks.Stub mServiceCallback =
            new IDimServiceAppCallbacks.Stub() {

                // The status, token and password replies of this interface are not used here and
                // are left empty; only the registration and check replies below release a waiting
                // call.
                @Override
                public void onCompleteGetIdStatus(int iRequestId, int iResultCode,
                        String sRequestNo, boolean bAuthIdeJyoho, boolean bAuthShintai,
                        boolean bAuthFShintai) {
                }

                @Override
                public void onCompleteGetAuthToken(int iRequestId, int iResultCode,
                        String sRequestNo, String sOpenID, String sAccessToken) {

                }

                @Override
                public void onCompleteGetOneTimePassword(int iRequestId, int iResultCode,
                        String sRequestNo, String sOpenID, String sOneTimePassword) {

                }

                // Reply to registServiceWithReceiver, which can arrive on a binder thread while
                // registerService waits; the code is stored before the count-down so the waiting
                // thread reads the new value.
                @Override
                public void onCompleteRegistService(int serviceType, int iResultCode)
                        throws RemoteException {
                    Logger.enter(TAG, "mServiceCallback.onCompleteRegistService", this, serviceType,
                            iResultCode);
                    mCommandResult = iResultCode;
                    mCommandLatch.countDown();
                    Logger.exit(TAG, "mServiceCallback.onCompleteRegistService", this);
                }

                // Reply to checkService. The serviceType argument becomes mCommandResult, and
                // prepareGetOneTimeToken and prepareIdApp branch on it: 1 or -12 go on, and -10
                // registers first.
                @Override
                public void onCompleteCheckService(int requestId, int serviceType, String path,
                        String ver) throws RemoteException {
                    Logger.enter(TAG, "mServiceCallback.onCompleteCheckService", this, requestId,
                            serviceType, path, ver);
                    mCommandResult = serviceType;
                    mCommandLatch.countDown();
                    Logger.exit(TAG, "mServiceCallback.onCompleteCheckService", this);
                }
            };

    /**
     * IDimServiceAppOIDCService接続に対する戻り値の処理.
     */
    private final ServiceConnection mAppConnection = new ServiceConnection() {

        // Connection for the OIDC service bound by bindAppServiceApp; getOneTimeTokenOidc,
        // setHasIdInduction and updateExecutionIdInduction share it, and each makes its own latch
        // before binding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.enter(TAG, "mAppConnection.onServiceConnected", this, name, service);
            mIdAppOidcService = IDimServiceAppOIDCService.Stub.asInterface(service);
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mAppConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.enter(TAG, "mAppConnection.onServiceDisconnected", this, name);
            mIdAppOidcService = null;
            mConnServiceLatch.countDown();
            Logger.exit(TAG, "mAppConnection.onServiceDisconnected", this);
        }
    };

    /**
     * IDimServiceAppOIDCService へのコールバック.
     */
    private final IDimServiceAppOIDCCallbacks mIDimServiceAppOidcCallbacks =
            new IDimServiceAppOIDCCallbacks.Stub() {
                // Only the one-time token and ID induction replies drive the flow; the three
                // replies here are left empty.
                @Override
                public void onCompleteGetAuthTokenOIDC(int result, String authToken, String sessionParam)
                        throws RemoteException {
                    // 未使用のインターフェースのためコード実装せず
                }

                @Override
                public void onCompleteCheckDAccountIDOIDC(int result, int checkResultCode, String sessionParam)
                        throws RemoteException {
                    // 未使用のインターフェースのためコード実装せず
                }

                @Override
                public void onCompleteCheckOpenIDOIDC(int result, int checkResultCode, String sessionParam)
                        throws RemoteException {
                    // 未使用のインターフェースのためコード実装せず
                }

                // Reply to getOneTimeTokenOIDC. It arrives after getOneTimeTokenOidc has already
                // returned and unbound, so the whole next step is decided here.
                @Override
                public void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken,
                        String sessionParam) throws RemoteException {
                    Logger.enter(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC",
                            this, result, oneTimeToken, sessionParam);
                    // A labelled block, so the failure of the token merge can skip the browser
                    // launch and go straight to the exit log after finish(-999).
                    exitGetOneTimeTokenOIDC:
                    {
                        // A reply with another session ID becomes result -8003 with the default
                        // token, so it falls into the else branch and then reaches the browser
                        // without a token.
                        if (!mSessionParam.equals(sessionParam)) {
                            result = -8003;
                            oneTimeToken = ONE_TIME_TOKEN_DEFAULT;
                            Logger.debug(TAG,
                                    "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC",
                                    "sessionParam no match");
                        }
                        // On success with a token, the token is merged into the active request so
                        // the browser URI carries authotp. Result -8008 turns to ID setting
                        // induction; any other failure opens the browser without a token.
                        if (result == 0 && !TextUtils.isEmpty(oneTimeToken)) {
                            if (!setAuthOtpParameter(oneTimeToken)) {
                                int errorCode = -999;
                                Logger.debug(TAG,
                                        "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC",
                                        errorCode);
                                // The merge returns false only when mLastAuthState is neither 1
                                // nor 2; the activity then ends with -999.
                                finish(errorCode);
                                break exitGetOneTimeTokenOIDC;
                            }
                        } else {
                            if (result == -8008) {
                                // My体未設定の場合、My体設定誘導を実施
                                induceIdSettings();
                                // Returns without the exit log; induceIdSettings decides between a
                                // dialog, another ID app call and the browser.
                                return;
                            }
                        }
                        startAuthenticationInAppBrowser();
                    }
                    Logger.exit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC",
                            this);
                }

                // Reply to setHasIdInductionOIDC after a dialog button. Only a matching session,
                // result 0 and the positive button (mIsSettingsId) lead to prepareIdApp; every
                // other combination opens the browser.
                @Override
                public void onCompleteSetHasIdInductionOIDC(int result,
                        String sessionParam) {
                    Logger.enter(TAG, "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC",
                            this,
                            result, sessionParam);
                    boolean matchSessionParam =
                            mSessionParam.equals(sessionParam) && result == 0
                                    && mIsSettingsId;
                    if (matchSessionParam) {
                        prepareIdApp();
                    } else {
                        startAuthenticationInAppBrowser();
                    }
                    Logger.exit(TAG,
                            "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC", this);
                }

                /**
                 * My体設定誘導抑止処理完了.
                 * @param result 結果コード
                 * @param executionResult 実行要否
                 * @param sessionParam セッションID
                 */
                @Override
                public void onCompleteUpdateExecutionIdInductionOIDC(int result, int executionResult,
                                                                     String sessionParam) {
                    Logger.enter(TAG,
                            "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC",
                            this,
                            result, executionResult, sessionParam);
                    // EXECUTE has the value 0, so an executionResult of 1 (DO_NOT_EXECUTE) or -1
                    // skips the dialog and opens the browser, as does a foreign session or a
                    // non-zero result.
                    boolean showConfirmDialog =
                            mSessionParam.equals(sessionParam) && result == 0
                                    && executionResult
                                    == UpdateExecutionIdInductionOIDCResultCode.EXECUTE.getValue();
                    if (showConfirmDialog) {
                        showIdSettingConfirmDialog(true);
                    } else {
                        startAuthenticationInAppBrowser();
                    }
                    Logger.exit(TAG,
                            "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC",
                            this);
                }
            };

    /**
     * IDimServiceAppOIDCService接続状態取得処理.
     * @return true: 取得成功 / false: 取得失敗
     */
    private boolean bindAppServiceApp() {
        // Binds with BIND_AUTO_CREATE, so the ID app service is created if it is not running. It
        // returns false both when bindService returns false and when it throws SecurityException.
        // Only success sets mIdAppOidcServiceBound, which unbindAppServiceApp checks. The caller
        // must create mConnServiceLatch before calling, because the connection callback counts
        // down whatever latch is in the field.
        Logger.enter(TAG, "bindAppServiceApp", this);
        boolean isBound = false;
        Intent i = new Intent();
        i.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        // The action selects the OIDC binder; bindIdAppService binds the same class without an
        // action.
        i.setAction(IDAPP_SERVICE_OIDC_ACTION);
        try {
            if (getApplicationContext().bindService(i, mAppConnection, Context.BIND_AUTO_CREATE)) {
                mIdAppOidcServiceBound = true;
                isBound = true;
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "bindAppServiceApp", this, e);
        }
        Logger.exit(TAG, "bindAppServiceApp", this, isBound);
        return isBound;
    }

    /**
     * ID App の IDimServiceAppService への接続.
     * @return true: 接続成功 / false: 接続失敗
     */
    private boolean bindIdAppService() {
        // Same pattern as bindAppServiceApp but with no action, giving IDimServiceAppService;
        // success sets mIdAppServiceBound for unbindIdAppService.
        Logger.enter(TAG, "bindIdAppService", this);
        boolean isBound = false;
        Intent i = new Intent();
        i.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        try {
            if (getApplicationContext().bindService(i, mIdAppServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                mIdAppServiceBound = true;
                isBound = true;
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "bindIdAppService", this, e);
        }
        Logger.exit(TAG, "bindIdAppService", this, isBound);
        return isBound;
    }

    /**
     * DimServiceAppServiceCustomへの接続.
     * @return true: 接続成功 / false: 接続失敗
     */
    private boolean bindIdAppServiceCustom() {
        // Same pattern with the custom action; success sets mIdAppServiceCustomBound for
        // unbindIdAppServiceCustom.
        Logger.enter(TAG, "bindIdAppServiceCustom", this);
        boolean isBound = false;
        Intent i = new Intent();
        i.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        i.setAction(IDAPP_SERVICE_CUSTOM_ACTION);
        try {
            if (getApplicationContext().bindService(i, mIdAppServiceCustomConnection,
                    Context.BIND_AUTO_CREATE)) {
                mIdAppServiceCustomBound = true;
                isBound = true;
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "bindIdAppServiceCustom", this, e);
        }
        Logger.exit(TAG, "bindIdAppServiceCustom", this, isBound);
        return isBound;
    }

    /**
     * IDimServiceAppOIDCServiceとの接続解除.
     */
    private void unbindAppServiceApp() {
        // Guarded by the bound flag, so a second call or a call after a failed bind does nothing;
        // clearing the proxy keeps later code from using a binder that is no longer bound.
        Logger.enter(TAG, "unbindAppServiceApp", this);
        if (mIdAppOidcServiceBound) {
            getApplicationContext().unbindService(mAppConnection);
            mIdAppOidcServiceBound = false;
            mIdAppOidcService = null;
        }
        Logger.exit(TAG, "unbindAppServiceApp", this);
    }

    /**
     * IDimServiceAppServiceとの接続解除.
     */
    private void unbindIdAppService() {
        Logger.enter(TAG, "unbindIdAppService", this);
        if (mIdAppServiceBound) {
            getApplicationContext().unbindService(mIdAppServiceConnection);
            mIdAppServiceBound = false;
            mIdAppService = null;
        }
        Logger.exit(TAG, "unbindIdAppService", this);
    }

    /**
     * DimServiceAppServiceCustomとの接続解除.
     */
    private void unbindIdAppServiceCustom() {
        Logger.enter(TAG, "unbindIdAppServiceCustom", this);
        if (mIdAppServiceCustomBound) {
            getApplicationContext().unbindService(mIdAppServiceCustomConnection);
            mIdAppServiceCustomBound = false;
            mIdAppServiceCustom = null;
        }
        Logger.exit(TAG, "unbindIdAppServiceCustom", this);
    }

    /**
     * ID AppのServiceが起動可能か確認.
     * @return -1:非同期通信失敗 / その他: ID連携の連携状態
     */
    private synchronized int checkService() {
        // Runs on mExecutor: it binds, blocks until connected, calls checkService and blocks again
        // until onCompleteCheckService stores serviceType. Each failure on the way returns -1: a
        // refused bind, a null proxy, a non-zero immediate return, an interrupt or a
        // RemoteException. Being synchronized, it cannot have its latches or mCommandResult reset
        // by another synchronized call while it waits.
        Logger.enter(TAG, "checkService", this);
        // Reset first, so an early return reports -1 rather than the value from the previous call.
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (!bindIdAppService()) {
                Logger.exit(TAG, "checkService", this, mCommandResult);
                return mCommandResult;
            }
            // Waits for onServiceConnected or onServiceDisconnected; those are delivered on the
            // main thread, so this wait must not run there.
            mConnServiceLatch.await();
            IDimServiceAppService service = mIdAppService;
            if (service == null) {
                Logger.exit(TAG, "checkService", this, mCommandResult);
                return mCommandResult;
            }
            mCommandLatch = new CountDownLatch(1);
            // A non-zero immediate return means no callback will follow, so the method returns -1
            // without waiting on mCommandLatch.
            if (service.checkService(0, mServiceKey, mServiceCallback)
                    != 0) {
                Logger.exit(TAG, "checkService", this, mCommandResult);
                return mCommandResult;
            }
            mCommandLatch.await();
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "checkService", this, e);
        } finally {
            // The finally block unbinds on every path, including after an exception, so no service
            // stays bound between calls.
            unbindIdAppService();
        }
        Logger.exit(TAG, "checkService", this, mCommandResult);
        return mCommandResult;
    }

    /**
     * IDimServiceAppOIDCServiceのgetOnetimeTokenOIDCのAPI呼び出し.
     * @return 0: 呼び出し成功 / -1: 呼び出し失敗
     */
    private synchronized int getOneTimeTokenOidc() {
        // Returns 0 only when the service accepted the request; the token arrives later in
        // onCompleteGetOneTimeTokenOIDC. Any other API return is reported as -1: a return of 5,
        // for example, becomes -1.
        Logger.enter(TAG, "getOneTimeTokenOidc", this);
        int result = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (!bindAppServiceApp()) {
                Logger.exit(TAG, "getOneTimeTokenOidc", this, result);
                return result;
            }
            mConnServiceLatch.await();
            result = startGetOneTimeTokenApi();
            if (result == 0) {
                Logger.exit(TAG, "getOneTimeTokenOidc", this, result);
                return result;
            }
            result = -1;
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "getOneTimeTokenOidc", this, e);
        } finally {
            // The service is unbound as soon as the request is accepted, before the reply callback
            // arrives.
            unbindAppServiceApp();
        }
        Logger.exit(TAG, "getOneTimeTokenOidc", this, result);
        return result;
    }

    /**
     * ID AppへのService登録.
     * @return 登録結果 / -1: 登録失敗
     */
    private synchronized int registerService() {
        // Same bind, call and wait shape as checkService, but against the custom service;
        // mCommandResult becomes the registration reply code, and callers go on only for 0 or 2.
        Logger.enter(TAG, "registerService", this);
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                Logger.exit(TAG, "registerService", this, mCommandResult);
                return mCommandResult;
            }
            mConnServiceLatch.await();
            IDimServiceAppServiceCustom serviceCustom = mIdAppServiceCustom;
            if (serviceCustom == null) {
                Logger.exit(TAG, "registerService", this, mCommandResult);
                return mCommandResult;
            }
            mCommandLatch = new CountDownLatch(1);
            // The same receiver class name is passed in all four receiver arguments.
            String stub = DocomoIdEventReceiver.class.getName();
            if (serviceCustom.registServiceWithReceiver(0, mServiceKey, stub, stub, stub,
                    stub, mServiceCallback)
                    != 0) {
                Logger.exit(TAG, "registerService", this, mCommandResult);
                return mCommandResult;
            }
            mCommandLatch.await();
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "registerService", this, e);
        } finally {
            unbindIdAppServiceCustom();
        }
        Logger.exit(TAG, "registerService", this, mCommandResult);
        return mCommandResult;
    }

    /**
     * {@link GetAuthCodeRequest} を指定する場合の
     * {@link AuthenticationActivity#startActivityForResult(Intent, int)}に指定する Intent を取得する.
     * <p>
     * 取得した Intent を startActivityForResult に指定することで
     * AuthenticationActivity を開始できる。処理結果は結果 Intent の "result" に格納される。
     * </p>
     * @param context Activity Context
     * @param request 認証要求情報
     */
    public static Intent createStartForResultIntentByGetAuthCode(Context context,
                                                                 GetAuthCodeRequest request) {
        // Only packs the request; which flow runs is decided in onCreate from
        // AuthorizationManager.getLastAuthState(), not from this method.
        Logger.enter(TAG, "createStartForResultIntentByGetAuthCode", null, context, request);
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(KEY_REQUEST, request);
        Logger.exit(TAG, "createStartForResultIntentByGetAuthCode", null, intent);
        return intent;
    }

    /**
     * {@link GetRPCookieOTPRequest} を指定する場合の
     * {@link AuthenticationActivity#startActivityForResult(Intent, int)}に指定する Intent を取得する.
     * <p>
     * 取得した Intentを startActivityForResult に指定することで
     * AuthenticationActivity を開始できる。処理結果は結果 Intent の "result" に格納される。
     * </p>
     * @param context Activity Context
     * @param request 認証要求情報
     */
    public static Intent createStartForResultIntentByGetRpCookieOtp(Context context,
                                                                    GetRPCookieOTPRequest request) {
        // Same packing as the auth-code factory; onCreateByGetRpCookieOtp reads the request back
        // under the same "request" key.
        Logger.enter(TAG, "createStartForResultIntentByGetRpCookieOtp", null, context, request);
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(KEY_REQUEST, request);
        Logger.exit(TAG, "createStartForResultIntentByGetRpCookieOtp", null, intent);
        return intent;
    }

    /** エラーコードを指定する場合の
     * {@link AuthenticationActivity#startActivityForResult(Intent, int)}に指定する Intent を取得する.
     * <p>
     * 取得した Intentで開始した AuthenticationActivity は、
     * 指定したエラーコードを結果 Intent の "result" に格納して終了する。
     * </p>
     * @param context Activity Context
     * @param errorCode エラーコード
     */
    public static Intent createStartForError(Context context, int errorCode) {
        // onCreate checks this extra before anything else, so the activity finishes with errorCode
        // and never chooses a flow.
        Logger.enter(TAG, Utils.getMethodName(), null, context, errorCode);
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        Logger.exit(TAG, Utils.getMethodName(), null, intent);
        return intent;
    }

    /**
     * 認証成功、ID検索アプリからの抽出アプリ起動失敗時の解析処理を実施する.
     * @return エラーコード処理結果
     */
    private int extractResponseData(Uri redirectedUri) {
        // Turns the redirect into a result code, checked in this order. Null is a cancel (-1011).
        // A non-empty AuthOtp is merged into the request (1, or -999 if the merge fails). An
        // "error" parameter gives the OAuth error's code, and id_error is parsed as an int.
        // Anything else is a success response checked against the request's state. In flow 1 each
        // outcome is also reported to AuthorizationManager; in flow 2 only accepted responses are
        // stored.
        Logger.enter(TAG, "extractResponseData", this, redirectedUri);
        int resultCode;

        if (redirectedUri == null) {
            AuthorizationException ex = AuthorizationException.AuthorizationRequestErrors.CANCEL;
            if (mLastAuthState == 1) {
                AuthorizationManager.getInstance(this)
                        .updateAfterAuthorization(null, ex);
            }
            resultCode = -1011;
            Logger.exit(TAG, "extractResponseData", this, resultCode);
            return resultCode;
        } else if (redirectedUri.getQueryParameterNames().contains(KEY_AUTH_OTP_ID_APP)
                && !TextUtils.isEmpty(redirectedUri.getQueryParameter(KEY_AUTH_OTP_ID_APP))) {
            // A result of 1 tells onActivityResult to set mRequireAuthentication, so onResume
            // relaunches with the token rather than finishing.
            resultCode = 1;
            try {
                String otp = redirectedUri.getQueryParameter(KEY_AUTH_OTP_ID_APP);
                // The decoded value is encoded again because setAuthOtpParameter URL-decodes its
                // input: for "x=y" it passes "x%3Dy" and stores "x=y".
                String utf8 = URLEncoder.encode(otp, UTF_8);
                if (!setAuthOtpParameter(utf8)) {
                    resultCode = -999;
                }
                Logger.exit(TAG, "extractResponseData", this, resultCode);
                return resultCode;

            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "extractResponseData", this, e);
            }
            Logger.exit(TAG, "extractResponseData", this, resultCode);
            return resultCode;
        } else if (redirectedUri.getQueryParameterNames().contains("error")) {
            AuthorizationException authEx =
                    AuthorizationException.fromOAuthRedirect(redirectedUri);
            if (mLastAuthState == 1) {
                AuthorizationManager.getInstance(this)
                        .updateAfterAuthorization(null, authEx);
            }
            // The result is the code carried by the AuthorizationException built from the
            // redirect's error parameters.
            resultCode = authEx.code;
            Logger.exit(TAG, "extractResponseData", this, resultCode);
            return resultCode;
        } else if (redirectedUri.getQueryParameterNames().contains(KEY_ID_APP_ERROR)) {
            if (mLastAuthState == 1) {
                AuthorizationException ex =
                        AuthorizationException.AuthorizationRequestErrors.OTHER;
                AuthorizationManager.getInstance(this)
                        .updateAfterAuthorization(null, ex);
            }
            String errorCode = redirectedUri.getQueryParameter(KEY_ID_APP_ERROR);
            // Starts at -999, so a non-numeric value such as "abc" keeps -999, while "12" gives
            // 12.
            resultCode = -999;
            try {
                resultCode = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "extractResponseData", this, e);
            }
            Logger.exit(TAG, "extractResponseData", this, resultCode);
            return resultCode;
        } else {
            try {

                if (mLastAuthState == 1) {
                    AuthorizationResponse resp =
                            new AuthorizationResponse.Builder(mAuthRequest)
                                    .fromUri(redirectedUri)
                                    .build();
                    AuthorizationRequest req = mAuthRequest;
                    // The response's state must equal the state sent in mAuthRequest. A missing
                    // request or state, or any mismatch, is reported as CHECK_ERROR and its code
                    // is returned without storing the response.
                    if (req == null || req.state == null || !req.state.equals(resp.state)) {
                        AuthorizationException authEx =
                                AuthorizationException.AuthorizationRequestErrors.CHECK_ERROR;
                        AuthorizationManager.getInstance(this)
                                .updateAfterAuthorization(null, authEx);
                        resultCode = authEx.code;
                        Logger.exit(TAG, "extractResponseData", this, resultCode);
                        return resultCode;
                    }
                    AuthorizationManager.getInstance(this)
                            .updateAfterAuthorization(resp, null);
                } else if (mLastAuthState == 2) {
                    RpCookieAuthenticationResponse resp =
                            new RpCookieAuthenticationResponse.Builder()
                                    .fromUri(redirectedUri)
                                    .build();
                    RpCookieAuthenticationRequest request = mRpAuthRequest;
                    // Flow 2 state check; a mismatch returns CHECK_ERROR's code, and unlike flow 1
                    // nothing is reported to AuthorizationManager.
                    if (request == null || !request.getState().equals(resp.getState())) {
                        AuthorizationException authEx =
                                AuthorizationException.AuthorizationRequestErrors.CHECK_ERROR;
                        resultCode = authEx.code;
                        Logger.exit(TAG, "extractResponseData", this, resultCode);
                        return resultCode;
                    }
                    // Both the RP one-time password and the token must be present; if either is
                    // empty the result is -999.
                    if (TextUtils.isEmpty(resp.getRpOtp()) || TextUtils.isEmpty(resp.getToken())) {
                        resultCode = -999;
                        Logger.exit(TAG, "extractResponseData", this, resultCode);
                        return resultCode;
                    }
                    // A multi-account response is stored under mAlias and yields the request code
                    // that finish(int) returns next to the result.
                    if (mMultiStarted) {
                        mRequestCode = AuthorizationManager.getInstance(this)
                                .updateAfterRpCookieAuthenticationMulti(resp, mAlias);
                    } else {
                        AuthorizationManager.getInstance(this)
                                .updateAfterRpCookieAuthentication(resp);
                    }
                } else {
                    Logger.debug(TAG, "extractResponseData", -999);
                    resultCode = -999;
                    return resultCode;
                }
            } catch (RuntimeException ex) {
                // A builder that throws a RuntimeException on a malformed redirect gives -999.
                Logger.error(TAG, "extractResponseData", this, ex);
                resultCode = -999;
                Logger.exit(TAG, "extractResponseData", this, resultCode);
                return resultCode;
            }
        }
        // Only the two accepted-response paths reach this line; every other branch has already
        // returned.
        resultCode = 0;
        Logger.exit(TAG, "extractResponseData", this, resultCode);
        return resultCode;
    }

    /**
     * 処理終了.
     * @param result 結果コード
     */
    private void finish(int result) {
        // The activity result is RESULT_OK on every path, so the caller tells success from failure
        // by the int under "result", which is 0 for an accepted response. In multi-account mode
        // the Intent also carries mRequestCode under "requestCode", which is null if no response
        // was stored.
        Logger.enter(TAG, "finish", this, result);
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT, result);
        setResult(RESULT_OK, intent);
        if (mMultiStarted) {
            intent.putExtra(KEY_REQUESTCODE, mRequestCode);
        }
        finish();
        Logger.exit(TAG, "finish", this);
    }

    /**
     * ID連携結果を元に部分認証要求の準備.
     */
    protected void prepareGetOneTimeToken() {
        Logger.enter(TAG, "prepareGetOneTimeToken", this);
        // A new session ID is set before the task is queued, so onCompleteGetOneTimeTokenOIDC
        // rejects replies to earlier calls.
        mSessionParam = UUID.randomUUID().toString();
        mExecutor.execute(() -> {
            Logger.enter(TAG, "Runnable.run", this);

            // Paths: a check result of 1 or -12 requests a token; -10 registers first and requests
            // a token only if registration gave 0 or 2; anything else, or a token request the
            // service did not accept, opens the browser. Once a request is accepted nothing more
            // happens here, and the reply callback continues the flow.
            int commandResult = checkService();
            if (commandResult == 1 || commandResult == -12) {
                commandResult = getOneTimeTokenOidc();
                if (commandResult != 0) {
                    startAuthenticationInAppBrowser();
                }
            } else if (commandResult == -10) {
                commandResult = registerService();
                if (commandResult == 0 || commandResult == 2) {
                    commandResult = getOneTimeTokenOidc();
                    if (commandResult != 0) {
                        startAuthenticationInAppBrowser();
                    }
                } else {
                    startAuthenticationInAppBrowser();
                }
            } else {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "Runnable.run", this);
        });
        Logger.exit(TAG, "prepareGetOneTimeToken", this);
    }

    /**
     * ID Appへの接続.
     */
    protected void prepareIdApp() {
        // Returns quietly once onDestroy has shut the executor down, because execute would then
        // reject the task.
        if (mExecutor.isShutdown()) {
            return;
        }
        Logger.enter(TAG, "prepareIdApp", this);
        mExecutor.execute(() -> {
            Logger.enter(TAG, "Runnable.run", this);

            // Same check and register steps as prepareGetOneTimeToken, but the last step opens the
            // ID app activity; if that launch fails, the browser is used instead.
            int commandResult = checkService();
            if (commandResult == 1 || commandResult == -12) {
                if (!startIdApp()) {
                    startAuthenticationInAppBrowser();
                }
            } else if (commandResult == -10) {
                commandResult = registerService();
                if (commandResult == 0 || commandResult == 2) {
                    if (!startIdApp()) {
                        startAuthenticationInAppBrowser();
                    }
                } else {
                    startAuthenticationInAppBrowser();
                }
            } else {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "Runnable.run", this);
        });
        Logger.exit(TAG, "prepareIdApp", this);
    }

    /**
     * IDimServiceAppOIDCServiceのsetHasIdInductionOIDCのAPI呼び出し.
     *  @param isSettingsId My体設定有無(true=My体設定,false=My体未設定)
     * @param inductionCode 誘導抑制種別(0:なにもしない,1:設定しない)
     */
    protected void prepareSetHasIdInduction(boolean isSettingsId, int inductionCode) {
        // mIsSettingsId is recorded before the asynchronous call because
        // onCompleteSetHasIdInductionOIDC reads it to choose between the ID app and the browser;
        // an inductionCode of 1 means the checkbox was ticked.
        Logger.enter(TAG, "prepareSetHasIdInduction", this, isSettingsId, inductionCode);
        mSessionParam = UUID.randomUUID().toString();
        mIsSettingsId = isSettingsId;
        mExecutor.execute(() -> {
            Logger.enter(TAG, "Runnable.run", this);
            int commandResult =
                    setHasIdInduction(inductionCode, mSessionParam, mIDimServiceAppOidcCallbacks);

            // Only a refused or failed call opens the browser here; on 0 the flow waits for
            // onCompleteSetHasIdInductionOIDC.
            if (commandResult != 0) {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "Runnable.run", this);
        });
        Logger.exit(TAG, "prepareSetHasIdInduction", this);
    }

    /**
     * IDimServiceAppOIDCServiceのupdateExecutionIdInductionOIDCのAPI呼び出し.
     */
    protected void prepareUpdateExecutionIdInduction() {
        // Same shutdown guard as prepareIdApp; a new session ID is then set so
        // onCompleteUpdateExecutionIdInductionOIDC can match its reply.
        if (mExecutor.isShutdown()) {
            return;
        }
        Logger.enter(TAG, "prepareUpdateExecutionIdInduction", this);
        mSessionParam = UUID.randomUUID().toString();
        mExecutor.execute(() -> {
            Logger.enter(TAG, "Runnable.run", this);
            int commandResult =
                    updateExecutionIdInduction(mSessionParam, mIDimServiceAppOidcCallbacks);
            if (commandResult != 0) {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "Runnable.run", this);
        });
        Logger.exit(TAG, "prepareUpdateExecutionIdInduction", this);
    }

    /**
     * updateExecutionIdInductionOIDCのresultCode.
     */
    public enum UpdateExecutionIdInductionOIDCResultCode {

        /**
         * デフォルト値.
         */
        DEFAULT_VALUE(-1),

        /**
         * MyID設定確認ダイアログ(ID検索アプリ側でID未登録ならMyID設定画面)を実行する.
         */
        EXECUTE(0),

        /**
         * MyID設定確認ダイアログ(ID検索アプリ側でID未登録ならMyID設定画面)を実行しない.
         */
        DO_NOT_EXECUTE(1);

        /**
         * The int exchanged with the ID app; onCompleteUpdateExecutionIdInductionOIDC compares it
         * through getValue().
         */
        private final int mResultValue;

        /**
         * コンストラクタ.
         * @param value resultCodeの値
         */
        UpdateExecutionIdInductionOIDCResultCode(int value) {
            this.mResultValue = value;
        }

        /**
         * resultCodeの値取得.
         * @return resultCode
         */
        public int getValue() {
            return mResultValue;
        }
    }

    /**
     * setHasIdInductionOIDCのhasIdInduction種別.
     */
    public static class HasIdInductionOIDCKind {
        /**
         * MyID設定誘導を実施する.
         */
        public static final int HAS_ID_INDUCTION = 0;
        /**
         * MyID設定誘導を実施しない.
         */
        public static final int HAS_NOT_ID_INDUCTION = 1;
    }

    /**
     * IDimServiceAppOIDCServiceのsetHasIdInductionOIDCのAPI呼び出し.
     * @param setHasId 誘導抑制種別(0:なにもしない,1:設定しない)
     * @param sessionId セッションID
     * @param callbacks callbacks
     * @return 0: 呼び出し成功 / -1: 呼び出し失敗
     */
    protected synchronized int setHasIdInduction(int setHasId, String sessionId,
                                                 IDimServiceAppOIDCCallbacks callbacks) {
        // Bind, wait, call, then unbind in finally. It returns 0 only when the service accepted
        // the call; any other return, a refused bind, a null proxy or an exception gives -1. The
        // actual reply comes later through the callbacks.
        Logger.enter(TAG, "setHasIdInduction", this, setHasId, sessionId, callbacks);
        int result = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                mConnServiceLatch.await();
                IDimServiceAppOIDCService service = mIdAppOidcService;
                // A null proxy here means the service disconnected before the latch was released.
                if (service == null) {
                    Logger.exit(TAG, "setHasIdInduction", this, result);
                    return result;
                }
                int callResult =
                        service.setHasIdInductionOIDC(setHasId, sessionId, callbacks);
                if (callResult == 0) {
                    result = callResult;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "setHasIdInduction", this, e);
        } finally {
            unbindAppServiceApp();
        }
        Logger.exit(TAG, "setHasIdInduction", this, result);
        return result;
    }

    /**
     * IDimServiceAppOIDCServiceのupdateExecutionIdInductionOIDCのAPI呼び出し.
     * @param sessionId セッションID
     * @param callbacks callbacks
     * @return 0: 呼び出し成功 / -1: 呼び出し失敗
     */
    protected synchronized int updateExecutionIdInduction(String sessionId,
                                                          IDimServiceAppOIDCCallbacks callbacks) {
        // Same bind, wait, call and unbind shape as setHasIdInduction, for
        // updateExecutionIdInductionOIDC; the decision whether to show the dialog arrives in the
        // callback.
        Logger.enter(TAG, "updateExecutionIdInduction", this, sessionId, callbacks);
        int result = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                mConnServiceLatch.await();
                IDimServiceAppOIDCService service = mIdAppOidcService;
                if (service == null) {
                    Logger.exit(TAG, "updateExecutionIdInduction", this, result);
                    return result;
                }
                int callResult =
                        service.updateExecutionIdInductionOIDC(sessionId, callbacks);
                if (callResult == 0) {
                    result = callResult;
                }
            }

        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "updateExecutionIdInduction", this, e);
        } finally {
            unbindAppServiceApp();
        }
        Logger.exit(TAG, "updateExecutionIdInduction", this, result);
        return result;
    }

    /**
     * IDimServiceAppOIDCServiceのgetOneTimeTokenOIDCのAPI呼び出し.
     * @return getOneTimeTokenOIDCの戻り値
     */
    protected synchronized int startGetOneTimeTokenApi() throws RemoteException {
        // Expects the OIDC service to be bound already, which getOneTimeTokenOidc does first. It
        // returns -1 if the proxy is gone; otherwise it returns the service's own value after
        // sending mServiceKey and the current mSessionParam.
        Logger.enter(TAG, "startGetOneTimeTokenApi", this);
        IDimServiceAppOIDCService service = mIdAppOidcService;
        if (service == null) {
            Logger.exit(TAG, "startGetOneTimeTokenApi", this, -1);
            return -1;
        }
        int result = service.getOneTimeTokenOIDC(mServiceKey, mSessionParam,
                mIDimServiceAppOidcCallbacks);
        Logger.exit(TAG, "startGetOneTimeTokenApi", this, result);
        return result;
    }

    /**
     * ワンタイムトークン取得、またはMy体設定誘導の開始.
     * @param isIdSet true: ワンタイムトークン取得 / false: My体設定誘導
     */
    protected void startGetOtt(boolean isIdSet) {
        // onResume passes idState == 0: when the ID is set, a one-time token is fetched; when it
        // is not, ID settings are offered.
        Logger.enter(TAG, "startGetOtt", this, isIdSet);
        if (isIdSet) {
            prepareGetOneTimeToken();
        } else {
            induceIdSettings();
        }
        Logger.exit(TAG, "startGetOtt", this);
    }

    /**
     * My体設定確認ダイアログ表示.
     * @param withDoNotAskAgainCheckBox true: 「今後表示しない」チェックボックス付きで表示
     */
    private void showIdSettingConfirmDialog(boolean withDoNotAskAgainCheckBox) {
        Logger.enter(TAG, "showIdSettingConfirmDialog", this, withDoNotAskAgainCheckBox);
        // The dialog must be built on the main thread, and this method is reached from executor
        // and binder threads, so the work is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.enter(TAG, "Runnable.run", this);
            try {
                if (mAlertDialog != null && mAlertDialog.isShowing() && isFinishing()) {
                    return;
                }
                // With the checkbox, both buttons send the choice and the checkbox state to the ID
                // app through prepareSetHasIdInduction, and its reply decides the next step.
                // Without it, the positive button goes straight to prepareIdApp and the negative
                // button to the browser.
                if (withDoNotAskAgainCheckBox) {
                    mAlertDialog =
                            DialogUtil.generateAlertDialog(AuthenticationActivity.this,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_title,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_message,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_positive,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_negative,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_checkbox,
                                    mIsCheckedDoNotAskAgain,
                                    (dialog, which) -> {
                                        Logger.enter(TAG, "OnClickListener.onClick", this, dialog,
                                                which);
                                        mIsDisplayingIdInduction = false;
                                        // Positive button: isSettingsId is true, and the induction
                                        // code is 1 if the checkbox is ticked and 0 if it is not.
                                        prepareSetHasIdInduction(true,
                                                mIsCheckedDoNotAskAgain ? 1 : 0);
                                        Logger.exit(TAG, "OnClickListener.onClick", this);
                                    },
                                    (dialog, which) -> {
                                        Logger.enter(TAG, "OnClickListener.onClick", this, dialog,
                                                which);
                                        mIsDisplayingIdInduction = false;
                                        // Negative button: still reported to the ID app with the
                                        // checkbox state, but mIsSettingsId becomes false, so the
                                        // callback opens the browser.
                                        prepareSetHasIdInduction(false,
                                                mIsCheckedDoNotAskAgain ? 1 : 0);
                                        Logger.exit(TAG, "OnClickListener.onClick", this);
                                    },
                                    (CompoundButton buttonView, boolean isChecked) -> mIsCheckedDoNotAskAgain =
                                            isChecked);
                } else {
                    mAlertDialog =
                            DialogUtil.generateAlertDialog(AuthenticationActivity.this,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_title,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_message,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_positive,
                                    R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_negative,
                                    (dialog, which) -> {
                                        Logger.enter(TAG, "OnClickListener.onClick", this, dialog,
                                                which);
                                        mIsDisplayingIdInduction = false;
                                        prepareIdApp();
                                        Logger.exit(TAG, "OnClickListener.onClick", this);
                                    },
                                    (dialog, which) -> {
                                        Logger.enter(TAG, "OnClickListener.onClick", this, dialog,
                                                which);
                                        mIsDisplayingIdInduction = false;
                                        startAuthenticationInAppBrowser();
                                        Logger.exit(TAG, "OnClickListener.onClick", this);
                                    });
                }
                mAlertDialog.show();
                // Set after show(); saved state carries it across recreation, so induceIdSettings
                // shows the dialog again instead of asking the ID app.
                mIsDisplayingIdInduction = true;
                Logger.exit(TAG, "Runnable.run", this);
            } catch (Exception e) {
                // Any exception while building or showing the dialog falls back to the browser.
                startAuthenticationInAppBrowser();
            }
        });
        Logger.exit(TAG, "showIdSettingConfirmDialog", this);
    }

    /**
     * 部分認証要求結果を元に部分認証のセットを行う.
     * @param oneTimeToken ワンタイムトークン
     * @return true: 部分認証のセット成功 / false: 部分認証のセット失敗
     */
    private boolean setAuthOtpParameter(String oneTimeToken) {
        // Requests are rebuilt through their JSON form rather than changed in place: flow 1 puts
        // authotp inside additionalParameters, and flow 2 puts it at the top level of the RP
        // request. The token is URL-decoded before it is stored, so callers pass an encoded value.
        // The result is set to false only when the flow is neither 1 nor 2.
        Logger.enter(TAG, "setAuthOtpParameter", this, oneTimeToken);
        boolean result = true;
        try {
            if (mLastAuthState == 1) {
                JSONObject requestJson = mAuthRequest.jsonSerialize();
                requestJson.put(KEY_ADDITIONAL_PARAMETERS,
                        requestJson.getJSONObject(KEY_ADDITIONAL_PARAMETERS)
                                .put(KEY_AUTH_OTP, URLDecoder.decode(oneTimeToken, UTF_8)));
                mAuthRequest = AuthorizationRequest.jsonDeserialize(requestJson);
            } else if (mLastAuthState == 2) {
                mRpAuthRequest = RpCookieAuthenticationRequest.jsonDeserialize((
                        mRpAuthRequest.jsonSerialize())
                        .put(KEY_AUTH_OTP, (URLDecoder.decode(oneTimeToken, UTF_8))));

            } else {
                result = false;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error(TAG, "setAuthOtpParameter", this, e);
        }
        Logger.exit(TAG, "setAuthOtpParameter", this, result);
        return result;
    }

    /**
     * dアカウント設定画面の起動確認ダイアログの表示、または認証開始.
     */
    protected void induceIdSettings() {
        // Three outcomes. If the version check does not report INSTALLED, the browser opens. If
        // the version check passes but the "don't ask again" check does not, the dialog without a
        // checkbox is shown. If both report INSTALLED, the checkbox dialog is shown again when it
        // was already on screen, and otherwise the ID app is asked whether to show it.
        Logger.enter(TAG, "induceIdSettings", this);
        if (IdAppUtil.getVersionRpCookieIdSettingCheck(getApplicationContext())
                == IdAppUtil.IdAppInstallState.INSTALLED) {
            if (IdAppUtil.getIdAppInstallStateWithDontAskAgain(getApplicationContext())
                    == IdAppUtil.IdAppInstallState.INSTALLED) {
                if (mIsDisplayingIdInduction) {
                    showIdSettingConfirmDialog(true);
                } else {
                    prepareUpdateExecutionIdInduction();
                }
            } else {
                showIdSettingConfirmDialog(false);
            }
        } else {
            startAuthenticationInAppBrowser();
        }
        Logger.exit(TAG, "induceIdSettings", this);
    }

    /**
     * WebView または Custom Tabs のInAppBrowserを利用したOAuth認証開始.
     */
    private void startAuthenticationInAppBrowser() {
        Logger.enter(TAG, "startAuthenticationInAppBrowser", this);
        // Set before the asynchronous SSL check; from then on onResume launches nothing and,
        // unless mRequireAuthentication is set, reads sRedirectedUri and finishes.
        mAuthenticationStarted = true;
        String uri;
        int resultCode;
        if (mLastAuthState == 1) {
            uri = mAuthRequest.toUri().toString();
        } else if (mLastAuthState == 2) {
            uri = mRpAuthRequest.toUri().toString();
        } else {
            Logger.debug(TAG, "startAuthenticationInAppBrowser",
                    -999);
            finish(-999);
            return;
        }
        // Without a connection the activity ends at once with -2; with one, the URI goes to
        // CheckRevokedSslTasks, which reports back through onCompleteCheckRevokedSsl.
        if (Utils.isConnected(this)) {
            new CheckRevokedSslTasks(this, uri, this::onCompleteCheckRevokedSsl);
        } else {
            resultCode = -2;
            Logger.debug(TAG, "startAuthenticationInAppBrowser",
                    resultCode);
            finish(resultCode);
        }
        Logger.exit(TAG, "startAuthenticationInAppBrowser", this);
    }

    /**
     * SSLチェック完了時の処理.
     * @param status ステータス
     */
    public void onCompleteCheckRevokedSsl(boolean status) {
        // A false status ends the activity with -1006; a true status that cannot open any browser
        // ends it with -1013.
        Logger.enter(TAG, "onCompleteCheckRevokedSsl", this, status);
        if (!status) {
            int resultCode = -1006;
            Logger.debug(TAG, "onCompleteCheckRevokedSsl", resultCode);
            finish(resultCode);
            Logger.exit(TAG, "onCompleteCheckRevokedSsl", this);
            return;
        } else {
            if (!startInAppBrowser()) {
                int resultCode = -1013;
                Logger.debug(TAG, "onCompleteCheckRevokedSsl", resultCode);
                finish(resultCode);
            }
        }
        Logger.exit(TAG, "onCompleteCheckRevokedSsl", this);
    }

    /**
     * InAppBrowser使用可否確認処理.
     * @return true: 使用可能 / false: 使用不可
     */
    private boolean startInAppBrowser() {
        // Custom Tabs are used unless the WebView was requested or Utils.isUseChromeCustomTabs
        // returns false; the WebView is next when Utils.isUseWebView allows it. The method returns
        // false when neither is available or the launch throws, and the caller turns that into
        // -1013.
        Logger.enter(TAG, "startInAppBrowser", this);
        boolean result = false;
        try {
            Uri uri;
            Uri redirectUri;
            if (mLastAuthState == 1) {
                uri = mAuthRequest.toUri();
                redirectUri = mAuthRequest.redirectUri;
            } else if (mLastAuthState == 2) {
                uri = mRpAuthRequest.toUri();
                redirectUri = mRpAuthRequest.getRedirectUri();
            } else {
                Logger.debug(TAG, "startInAppBrowser", -999);
                finish(-999);
                return result;
            }
            if (!mIsWebView && Utils.isUseChromeCustomTabs(this)) {
                CustomTabsIntent customTabsIntent =
                        new CustomTabsIntent.Builder().setShowTitle(true).build();
                // The Custom Tabs intent is limited to the package in
                // COM_ANDROID_CHROME_PACKAGE_NAME.
                customTabsIntent.intent.setPackage(COM_ANDROID_CHROME_PACKAGE_NAME);
                customTabsIntent.launchUrl(this, uri);
                result = true;
            } else if (Utils.isUseWebView(this)) {
                // AuthWebViewActivity receives the request and redirect URIs as strings and the
                // hideActionBar flag.
                Intent intent = new Intent(this, AuthWebViewActivity.class);
                intent.putExtra("requestUri", uri.toString());
                intent.putExtra("redirectUri", redirectUri.toString());
                intent.putExtra("hideActionBar", mHideWebViewActionBar);
                startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "startInAppBrowser", this, e);
        }
        Logger.exit(TAG, "startInAppBrowser", this, result);
        return result;
    }

    /**
     * ID Appの認証画面を起動する.
     * @return true = アプリ起動完了
     */
    private boolean startIdApp() {
        // Hands the request to the ID app activity for a result under REQ_ID_APP: flow 1 forwards
        // its configuration's auth type and service key, and flow 2 sends the RP auth type with
        // its own service key. If the launch throws, for example because the activity is missing,
        // the method returns false and the callers open the browser.
        Logger.enter(TAG, "startIdApp", this);
        boolean result;
        try {
            Intent intent = new Intent();
            intent.setClassName(IDAPP_PACKAGE, IDAPP_OIDC_ACTIVITY);
            intent.setAction(Intent.ACTION_VIEW);
            if (mLastAuthState == 1) {
                intent.putExtra(KEY_IDAPP_AUTH_TYPE, mAuthRequest.configuration.authType);
                intent.putExtra(KEY_IDAPP_REQUEST_URI, mAuthRequest.toUri().toString());
                intent.putExtra(KEY_IDAPP_SERVICE_KEY, mAuthRequest.configuration.serviceKey);
            } else if (mLastAuthState == 2) {
                intent.putExtra(KEY_IDAPP_AUTH_TYPE, AUTH_TYPE_RP_COOKIE_AUTH);
                intent.putExtra(KEY_IDAPP_REQUEST_URI, mRpAuthRequest.toUri().toString());
                intent.putExtra(KEY_IDAPP_SERVICE_KEY, mRpAuthRequest.getServiceKey());
            } else {
                Logger.debug(TAG, "startIdApp", -999);
                finish(-999);
                return false;
            }
            startActivityForResult(intent, REQ_ID_APP);
            // Set only after the launch succeeds, so the onResume that follows the ID app's result
            // reads the outcome instead of starting again.
            mAuthenticationStarted = true;
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "startIdApp", this, e);
            result = false;
        }
        Logger.enter(TAG, "startIdApp", this, result);
        return result;
    }

    /**
     * Back is disabled for the activity's whole life and enabled again in onDestroy. The executor
     * is created before any branch so the prepare methods can use it. The flow comes from
     * AuthorizationManager's last state, and for flow 2 the isMulti extra turns on multi-account
     * mode and clears mRequestCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.enter(TAG, "onCreate", this, savedInstanceState);
        super.onCreate(savedInstanceState);

        // 戻るキーを無効化
        Utils.registerBackDisableCallback(this);

        mExecutor = Executors.newSingleThreadExecutor();
        Intent intent = getIntent();
        if (intent.hasExtra(KEY_ERROR_CODE)) { // createStartForError()で起動された場合
            int errorCode = intent.getIntExtra(KEY_ERROR_CODE, 0);
            finish(errorCode);
        } else {
            mLastAuthState = AuthorizationManager.getLastAuthState();
            if (mLastAuthState == 1) {
                onCreateByGetAuthCode(intent, savedInstanceState);
            } else if (mLastAuthState == 2) {
                boolean isMulti = intent.getBooleanExtra(KEY_GET_RP_COOKIE_OTP_MULTI_FLAG, false);
                if (isMulti) {
                    mMultiStarted = true;
                    mRequestCode = null;
                } else {
                    mMultiStarted = false;
                }
                onCreateByGetRpCookieOtp(intent, savedInstanceState);
            } else {
                Logger.debug(TAG, "onCreate", -999);
                finish(-999);
            }
        }
        Logger.exit(TAG, "onCreate", this);
    }

    /**
     * On a first start it clears the stored redirect and refuses with -1015 below API M, with -999
     * when the request is missing, with -1 when the client ID, redirect URI or scope is empty, and
     * with -1014 when an endpoint, after defaults are filled in, is not https. It then registers
     * the configuration with AuthorizationManager and builds mAuthRequest. On recreation it
     * restores the same fields from saved state instead.
     */
    void onCreateByGetAuthCode(Intent intent, Bundle savedInstanceState) {
        Logger.enter(TAG, "onCreateByGetAuthCode", this, intent, savedInstanceState);
        if (savedInstanceState == null) {
            // Cleared so a redirect left from an earlier run is not read as this run's result.
            AuthorizationManager.sRedirectedUri = null;
            // before (M)は非対応
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.debug(TAG, "onCreateByGetAuthCode", -1015);
                finish(-1015);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }
            GetAuthCodeRequest authRequest =
                    Utils.getSerializableExtraWrapper(intent, KEY_REQUEST,
                            GetAuthCodeRequest.class);
            if (authRequest == null) {
                Logger.debug(TAG, "onCreateByGetAuthCode", -999);
                finish(-999);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            final String issuer = TextUtils.isEmpty(authRequest.mIssuer)
                    ? DEFAULT_GET_AUTH_CODE_ISSUER : authRequest.mIssuer;

            final String authorizationEndpointUri =
                    TextUtils.isEmpty(authRequest.mAuthorizationEndpointUri)
                            ? DEFAULT_GET_AUTH_CODE_AUTHORIZATION_ENDPOINT_URI : authRequest
                            .mAuthorizationEndpointUri;
            final String tokenEndpointUri = TextUtils.isEmpty(authRequest.mTokenEndpointUri)
                    ? DEFAULT_GET_AUTH_CODE_TOKEN_ENDPOINT_URI : authRequest
                    .mTokenEndpointUri;
            final String userInfoUri = TextUtils.isEmpty(authRequest.mUserInfoEndpointUri)
                    ? DEFAULT_GET_AUTH_CODE_USER_INFO_ENDPOINT_URI : authRequest
                    .mUserInfoEndpointUri;

            final String clientSecret = TextUtils.isEmpty(authRequest.mClientSecret)
                    ? DEFAULT_GET_AUTH_CODE_CLIENT_SECRET : authRequest.mClientSecret;
            final String serviceKey = TextUtils.isEmpty(authRequest.mServiceKey)
                    ? DEFAULT_GET_AUTH_CODE_SERVICE_KEY : authRequest.mServiceKey;

            if (TextUtils.isEmpty(authRequest.mClientId) || TextUtils.isEmpty(authRequest
                    .mRedirectUri)
                    || TextUtils.isEmpty(authRequest.mScope)) {
                Logger.debug(TAG, "onCreateByGetAuthCode", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            if (!issuer.startsWith(SCHEME_HTTPS)
                    || !authorizationEndpointUri.startsWith(SCHEME_HTTPS)
                    || !tokenEndpointUri.startsWith(SCHEME_HTTPS)
                    || !userInfoUri.startsWith(SCHEME_HTTPS)) {
                Logger.debug(TAG, "onCreateByGetAuthCode", -1014);
                finish(-1014);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            try {
                AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(Uri.parse(authorizationEndpointUri),
                        Uri.parse(tokenEndpointUri),
                        Uri.parse(userInfoUri),
                        issuer,
                        clientSecret, AUTH_TYPE_GET_AUTH_CODE_AUTH, serviceKey);
                AuthorizationManager.getInstance(this).replaceBeforeAuthorization(serviceConfig);
                AuthorizationRequest.Builder builder =
                        new AuthorizationRequest.Builder(serviceConfig, authRequest.mClientId,
                                "code",
                                Uri.parse(authRequest.mRedirectUri))
                                .setScope(authRequest.mScope);
                if (!TextUtils.isEmpty(authRequest.mPrompt)) {
                    builder.setPrompt(authRequest.mPrompt);
                }

                // Only non-empty values are added, and the map is set on the builder only when it
                // has at least one entry; authotp is URL-decoded first.
                Map<String, String> additionalParameters = new HashMap<>();
                if (!TextUtils.isEmpty(authRequest.mAuthif)) {
                    additionalParameters.put(KEY_AUTHIF, authRequest.mAuthif);
                }
                if (!TextUtils.isEmpty(authRequest.mIdauth)) {
                    additionalParameters.put(KEY_IDAUTH, authRequest.mIdauth);
                }
                if (!TextUtils.isEmpty(authRequest.mAuthsp)) {
                    additionalParameters.put(KEY_AUTHSP, authRequest.mAuthsp);
                }
                if (!TextUtils.isEmpty(authRequest.mAuthiden)) {
                    additionalParameters.put(KEY_AUTHIDEN, authRequest.mAuthiden);
                }
                if (!TextUtils.isEmpty(authRequest.mUiLocales)) {
                    additionalParameters.put(KEY_UI_LOCALES, authRequest.mUiLocales);
                }
                if (!TextUtils.isEmpty(authRequest.mAuthOtp)) {
                    additionalParameters.put(KEY_AUTH_OTP,
                            URLDecoder.decode(authRequest.mAuthOtp, UTF_8));
                }
                if (additionalParameters.size() > 0) {
                    builder.setAdditionalParameters(additionalParameters);
                }
                // The caller's raw service key is kept, not the defaulted one, and onResume uses
                // the ID app only when it is non-empty.
                mServiceKey = authRequest.mServiceKey;
                // 認証リクエスト
                mAuthRequest = builder.build();

                // WebView指定
                if ((authRequest.mStartOptions & 1) != 0) {
                    // Bit 1 of mStartOptions selects the WebView and bit 2 hides its action bar: a
                    // value of 3 sets both, while 2 only hides the bar and Custom Tabs can still
                    // be chosen.
                    mIsWebView = true;
                }

                // WebViewのアクションバー非表示指定
                if ((authRequest.mStartOptions & 2)
                        != 0) {
                    mHideWebViewActionBar = true;
                }
                // The dialog flags start false for each new request.
                mIsCheckedDoNotAskAgain = false;
                mIsSettingsId = false;
                mIsDisplayingIdInduction = false;
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException e) {
                Logger.error(TAG, "onCreateByGetAuthCode", this, e);
                // A null field, a malformed URI or a decoding failure ends the activity with -1.
                finish(-1);
            }
        } else {
            // Restore path: mLastAuthState is not saved but was read again in onCreate, so only
            // the request and flags come from the bundle.
            mAuthenticationStarted = savedInstanceState.getBoolean(KEY_AUTHENTICATION_STARTED,
                    false);
            mServiceKey = savedInstanceState.getString(KEY_IDAPP_SERVICE_KEY, null);
            mSessionParam = savedInstanceState.getString(KEY_SESSION_PARAM, null);
            mRequireAuthentication = savedInstanceState
                    .getBoolean(KEY_REQUIRE_AUTHENTICATION, false);
            String authRequestJson = savedInstanceState.getString(KEY_AUTH_REQUEST, null);
            try {
                mAuthRequest = AuthorizationRequest.jsonDeserialize(authRequestJson);
            } catch (JSONException | NullPointerException e) {
                Logger.error(TAG, "onCreateByGetAuthCode", this, e);
                // A missing or unreadable saved request ends the activity with -999.
                finish(-999);
            }
            mIsCheckedDoNotAskAgain =
                    savedInstanceState.getBoolean(KEY_IS_CHECKED_DONOTASKAGAIN, false);
            mIsSettingsId = savedInstanceState.getBoolean(KEY_IS_SETTINGS_ID, false);
            mIsDisplayingIdInduction =
                    savedInstanceState.getBoolean(KEY_IS_DISPLAYING_ID_INDUCTION, false);
            mIsWebView = savedInstanceState.getBoolean(KEY_IS_WEB_VIEW, false);
            mHideWebViewActionBar =
                    savedInstanceState.getBoolean(KEY_HIDE_WEB_VIEW_ACTION_BAR, false);
        }
        Logger.exit(TAG, "onCreateByGetAuthCode", this);
    }


    void onCreateByGetRpCookieOtp(Intent intent, Bundle savedInstanceState) {
        // Mirrors onCreateByGetAuthCode for the RP cookie request: the same API-level and
        // missing-request checks, then URI, tag, scheme and multi-account limit checks, a key pair
        // alias and public key, the ID setting state for the app parameter, and finally
        // mRpAuthRequest. On recreation it restores from saved state, including mAlias.
        Logger.enter(TAG, "onCreateByGetRpCookieOtp", this, intent, savedInstanceState);
        if (savedInstanceState == null) {
            AuthorizationManager.sRedirectedUri = null;
            // before(M)は非対応.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.debug(TAG, "onCreateByGetRpCookieOtp", -1015);
                finish(-1015);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }
            GetRPCookieOTPRequest authRequest =
                    Utils.getSerializableExtraWrapper(intent, KEY_REQUEST,
                            GetRPCookieOTPRequest.class);
            if (authRequest == null) {
                Logger.debug(TAG, "onCreateByGetRpCookieOtp", -999);
                finish(-999);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            final String authenticationEndpointUri =
                    TextUtils.isEmpty(authRequest.mAuthenticationEndpointUri)
                            ? DEFAULT_RP_COOKIE_AUTHENTICATION_ENDPOINT_URI : authRequest
                            .mAuthenticationEndpointUri;
            String tag = authRequest.mTag;
            if (TextUtils.isEmpty(tag)) {
                tag = DEFAULT_TAG;
            }
            // Refused with -1 when the redirect URI or the auth level URI is empty, or when the
            // tag fails TAG_REGEX.
            if (TextUtils.isEmpty(authRequest.mRedirectUri)
                    || TextUtils.isEmpty(authRequest.mAuthLevelUri)
                    || !tag.matches(TAG_REGEX)) {
                Logger.debug(TAG, "onCreateByGetRpCookieOtp", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            // The endpoint must start with "https"; the redirect URI may start with either "https"
            // or "http".
            if (!authenticationEndpointUri.startsWith(SCHEME_HTTPS)
                    || !(authRequest.mRedirectUri.startsWith(SCHEME_HTTPS)
                    || authRequest.mRedirectUri.startsWith(SCHEME_HTTP))) {
                Logger.debug(TAG, "onCreateByGetRpCookieOtp", -1014);
                finish(-1014);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            // The account limit is checked before any key alias is created.
            if (intent.getBooleanExtra(KEY_GET_RP_COOKIE_OTP_MULTI_FLAG, false)) {
                long accountCount =
                        RpCookieMultiManager.getInstance(getApplicationContext()).getCount();
                if (accountCount >= MULTI_ACCOUNT_LIMIT) {
                    Logger.debug(TAG, Utils.getMethodName(),
                            -15000);
                    finish(-15000);
                    Logger.exit(TAG, Utils.getMethodName(), this);
                    return;
                }
            }

            try {
                String keyAlias;

                if (intent.getBooleanExtra(KEY_GET_RP_COOKIE_OTP_MULTI_FLAG, false)) {
                    // A multi-account request gets a new alias from RpCookieMultiManager, based on
                    // AuthorizationManager's current multi alias, and keeps it in mAlias to store
                    // the response; a single-account request uses a temporary key-store alias.
                    keyAlias =
                            RpCookieMultiManager.getInstance(getApplicationContext()).getNewAlias(
                                    AuthorizationManager.getInstance(this).getCurrentKeyAliasMulti());
                    mAlias = keyAlias;
                } else {
                    keyAlias = KeyStoreAliasManager.getInstance(getApplicationContext())
                            .getTempKeyStoreAlias();
                }

                // The public key of that alias is sent as Base64 without line breaks; a missing
                // key or encoding ends the activity with -999.
                PublicKey publicKey = JwtSignRsaKeyStoreUtil.getPublicKey(keyAlias);
                if (publicKey == null || publicKey.getEncoded() == null) {
                    Logger.debug(TAG, "onCreateByGetRpCookieOtp", -999);
                    finish(-999);
                    Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                    return;
                }
                String rp_public_key =
                        Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                String app = ID_APP_NOT_INSTALLED;
                // The ID setting state is looked up only for a single-account request whose caller
                // did not set the no-ID-app flag.
                if (!intent.getBooleanExtra(KEY_GET_RP_COOKIE_OTP_NO_ID_APP_FLAG, false)
                        && !intent.getBooleanExtra(KEY_GET_RP_COOKIE_OTP_MULTI_FLAG, false)) {
                    mIdSettingStateConfirm =
                            AuthorizationManager.getInstance(this).getStateIdSettingConfirm();
                    // Result code 0 with idState 0 gives "1", and with any other idState gives
                    // "2"; -11003 or -4001 give "3"; any other code keeps "0". The fetched state
                    // is also kept for onResume.
                    switch (mIdSettingStateConfirm.resultCode) {
                        case 0:
                            if (mIdSettingStateConfirm.idState == 0) {
                                app = ID_APP_ID_SET;
                            } else {
                                app = ID_APP_NO_ID_SET;
                            }
                            break;
                        case -11003:
                        case -4001:
                            app = ID_APP_ID_GET_SETTING_STATUS_ERROR;
                            break;
                        default:
                            break;
                    }
                }
                RpCookieAuthenticationRequest.Builder builder =
                        new RpCookieAuthenticationRequest.Builder(
                                Uri.parse(authenticationEndpointUri),
                                Uri.parse(authRequest.mRedirectUri),
                                Uri.parse(authRequest.mAuthLevelUri),
                                rp_public_key);

                // The gap parameter is a JSON string of the calling package and the tag, for
                // example {"package":"com.example.app","Tag":"ab12"}.
                JSONObject gapJson = new JSONObject();
                gapJson.put(KEY_PACKAGE_NAME, getApplicationContext().getPackageName());
                gapJson.put(KEY_TAG, tag);

                // gapJsonをセット
                builder.setGap(gapJson.toString());

                // マルチアカウント、ID連携アプリ未インストール時は必ずダミーをセット
                builder.setApp(app);

                if (!TextUtils.isEmpty(authRequest.mPrompt)) {
                    builder.setPrompt(authRequest.mPrompt);
                }
                if (!TextUtils.isEmpty(authRequest.mServiceKey)) {
                    builder.setServiceKey(authRequest.mServiceKey);
                }
                if (!TextUtils.isEmpty(authRequest.mUiLocale)) {
                    builder.setUiLocales(authRequest.mUiLocale);
                }

                // A caller-supplied one-time password is URL-decoded before it goes into the
                // request, just as setAuthOtpParameter does.
                if (!TextUtils.isEmpty(authRequest.mAuthOtp)) {
                    builder.setAuthOtp(URLDecoder.decode(authRequest.mAuthOtp, UTF_8));
                }
                // As in flow 1, the raw service key decides in onResume whether the ID app is
                // tried.
                mServiceKey = authRequest.mServiceKey;
                // リクエスト
                mRpAuthRequest = builder.build();

                // WebView指定
                if ((authRequest.mStartOptions & 1) != 0) {
                    mIsWebView = true;
                }

                // WebViewのアクションバー非表示指定
                if ((authRequest.mStartOptions & 2)
                        != 0) {
                    mHideWebViewActionBar = true;
                }

                mIsCheckedDoNotAskAgain = false;
                mIsSettingsId = false;
                mIsDisplayingIdInduction = false;
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
                Logger.error(TAG, "onCreateByGetRpCookieOtp", this, e);
                finish(-1);
            }
        } else {
            // Restore path for flow 2; besides the shared fields it also brings back mAlias for a
            // multi-account response.
            mAuthenticationStarted = savedInstanceState.getBoolean(KEY_AUTHENTICATION_STARTED,
                    false);
            mSessionParam = savedInstanceState.getString(KEY_SESSION_PARAM, null);
            mServiceKey = savedInstanceState.getString(KEY_IDAPP_SERVICE_KEY, null);
            mRequireAuthentication = savedInstanceState
                    .getBoolean(KEY_REQUIRE_AUTHENTICATION, false);
            String authRequestJson = savedInstanceState.getString(KEY_AUTH_REQUEST, null);
            try {
                mRpAuthRequest = RpCookieAuthenticationRequest.jsonDeserialize(authRequestJson);
            } catch (JSONException | NullPointerException e) {
                Logger.error(TAG, "onCreateByGetRpCookieOtp", this, e);
                finish(-999);
            }
            mIsCheckedDoNotAskAgain =
                    savedInstanceState.getBoolean(KEY_IS_CHECKED_DONOTASKAGAIN, false);
            mIsSettingsId = savedInstanceState.getBoolean(KEY_IS_SETTINGS_ID, false);
            mIsDisplayingIdInduction =
                    savedInstanceState.getBoolean(KEY_IS_DISPLAYING_ID_INDUCTION, false);
            mAlias = savedInstanceState.getString(KEY_ALIAS, "");
            mIsWebView = savedInstanceState.getBoolean(KEY_IS_WEB_VIEW, false);
            mHideWebViewActionBar =
                    savedInstanceState.getBoolean(KEY_HIDE_WEB_VIEW_ACTION_BAR, false);
        }
        Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After shutdown, already queued tasks still run, but prepareIdApp and
        // prepareUpdateExecutionIdInduction return early.
        if (mExecutor != null) {
            mExecutor.shutdown();
        }

        // 戻るキー無効化解除
        Utils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new request that arrives while this activity is running is refused with -999 and ends
        // the activity; any other intent only replaces getIntent().
        Logger.enter(TAG, "onNewIntent", this, intent);
        super.onNewIntent(intent);
        if (intent.hasExtra(KEY_REQUEST)) {
            Logger.debug(TAG, "onNewIntent", -999);
            finish(-999);
        } else {
            setIntent(intent);
        }
        Logger.exit(TAG, "onNewIntent", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves every field the onCreateBy restore paths read; the request is stored as JSON under
        // authRequest and chosen by flow. mLastAuthState itself is not saved, because onCreate
        // reads it again from AuthorizationManager.
        Logger.enter(TAG, "onSaveInstanceState", this, outState);
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AUTHENTICATION_STARTED, mAuthenticationStarted);
        outState.putBoolean(KEY_REQUIRE_AUTHENTICATION, mRequireAuthentication);
        outState.putString(KEY_SESSION_PARAM, mSessionParam);
        outState.putString(KEY_IDAPP_SERVICE_KEY, mServiceKey);
        if (mLastAuthState == 1) {
            outState.putString(KEY_AUTH_REQUEST, mAuthRequest.jsonSerializeString());
        } else if (mLastAuthState == 2) {
            outState.putString(KEY_AUTH_REQUEST, mRpAuthRequest.jsonSerializeString());
        } else {
            Logger.debug(TAG, "onSaveInstanceState", -999);
            finish(-999);
        }
        outState.putBoolean(KEY_IS_CHECKED_DONOTASKAGAIN, mIsCheckedDoNotAskAgain);
        outState.putBoolean(KEY_IS_SETTINGS_ID, mIsSettingsId);
        outState.putBoolean(KEY_IS_DISPLAYING_ID_INDUCTION, mIsDisplayingIdInduction);
        outState.putString(KEY_ALIAS, mAlias);
        outState.putBoolean(KEY_IS_WEB_VIEW, mIsWebView);
        outState.putBoolean(KEY_HIDE_WEB_VIEW_ACTION_BAR, mHideWebViewActionBar);
        Logger.exit(TAG, "onSaveInstanceState", this);
    }

    @Override
    protected void onResume() {
        // The decision order is: dialog showing, then a pending restart, then a first start that
        // may use the ID app, then any other first start, and finally a return that reads the
        // redirect. For example, a first resume with a service key and no authotp, and a state of
        // resultCode 0, idState 0 and idAuthState 1, calls startGetOtt(true). With idAuthState 0,
        // or a non-zero resultCode, it opens the browser directly.
        Logger.enter(TAG, "onResume", this);
        super.onResume();
        boolean containAuthOtp;
        if (mLastAuthState == 1) {
            // An authotp already in the request, supplied by the caller or merged from the ID app,
            // means no one-time token has to be fetched.
            containAuthOtp = mAuthRequest.additionalParameters.containsKey(KEY_AUTH_OTP);
        } else {
            containAuthOtp = mRpAuthRequest.hasAuthOtp();
        }
        // While the dialog is showing nothing is started; a button press continues the flow.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            Logger.exit(TAG, "onResume", this);
            return;
        } else if (mAuthenticationStarted && mRequireAuthentication) {
            // Cleared before relaunching, so the resume after the browser returns reads the
            // redirect instead of launching again.
            mRequireAuthentication = false;
            startAuthenticationInAppBrowser();
            Logger.exit(TAG, "onResume", this);
            return;
        } else if (!mAuthenticationStarted && !TextUtils.isEmpty(mServiceKey)
                && !containAuthOtp) {
            if (mIdSettingStateConfirm == null) {
                mIdSettingStateConfirm =
                        AuthorizationManager.getInstance(this).getStateIdSettingConfirm();
            }
            if (mIdSettingStateConfirm.resultCode != 0
                    || (mIdSettingStateConfirm.idState == 0
                    && mIdSettingStateConfirm.idAuthState == 0)) {
                startAuthenticationInAppBrowser();
            } else {
                startGetOtt(mIdSettingStateConfirm.idState == 0);
            }
            Logger.exit(TAG, "onResume", this);
            return;
        } else if (!mAuthenticationStarted) {
            startAuthenticationInAppBrowser();
            Logger.exit(TAG, "onResume", this);
            return;
        }
        int result;
        // A null redirect is passed on as null, which extractResponseData reports as a cancel
        // (-1011).
        if (AuthorizationManager.sRedirectedUri != null) {
            result = extractResponseData(AuthorizationManager.sRedirectedUri);
        } else {
            result = extractResponseData(null);
        }
        finish(result);
        Logger.exit(TAG, "onResume", this);
    }

    /**
     * Left empty so the back key cannot end the flow; registerBackDisableCallback in onCreate
     * blocks it as well.
     */
    @Override
    public void onBackPressed() {
        // 戻るキー無効化
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQ_ID_APP is handled. A result other than RESULT_OK is treated like a missing
        // redirect and gives -1011; with RESULT_OK the returned data URI is parsed.
        Logger.enter(TAG, "onActivityResult", this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_ID_APP:
                int result;

                if (resultCode == RESULT_OK) {
                    result = extractResponseData(data.getData());
                    // Only 1, returned after an OTP was merged, sets mRequireAuthentication, so
                    // the onResume that follows this callback restarts the browser. Any other
                    // result ends the activity here.
                    if (result == 1) {
                        mRequireAuthentication = true;
                        Logger.exit(TAG, "onActivityResult", this);
                        return;
                    }
                } else {
                    result = extractResponseData(null);
                }
                // Every result other than 1 ends the activity here with that code, including
                // errors and accepted responses.
                finish(result);
                break;
            default:
                break;
        }
        Logger.exit(TAG, "onActivityResult", this);
    }
}
