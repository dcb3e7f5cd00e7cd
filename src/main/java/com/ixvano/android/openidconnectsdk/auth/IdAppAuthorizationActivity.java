/*
 * Runs one sign-in through a separate ID app. It checks the parameters from its launch Intent,
 * builds an authorization request, confirms the ID app is installed, and on a worker thread binds
 * to the app's service to check the service key, registering it first when needed. It then starts
 * the ID app's activity for a result and turns the returned URI into an integer code, passed back
 * in the "result" extra. The worker thread waits on latches that the ServiceConnection and binder
 * callbacks release. onCreate must build mAuthRequest before onResume starts the flow.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/* IDアプリ連携認証Activity */
public class IdAppAuthorizationActivity extends Activity {

    // IDアプリサービス
    private static final String IDAPP_SERVICE = "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    /**
     * bindIdAppServiceCustom names the same service class as bindIdAppService and differs only by
     * this action, so the two bindings are told apart by the Intent action alone.
     */
    private static final String IDAPP_SERVICE_CUSTOM_ACTION = "DimServiceAppServiceCustom";
    // IDアプリACTIVITY名
    private static final String IDAPP_OIDC_ACTIVITY = "com.ixvano.android.idmanager.activity.OIDCAuthActivity";
    // IDアプリ連携用パラメータキー
    private static final String KEY_IDAPP_AUTH_TYPE = "AUTH_TYPE";
    /**
     * Extras read by the ID app's activity, filled in startIdApp from mAuthRequest.
     */
    private static final String KEY_IDAPP_REQUEST_URI = "REQUEST_URI";
    private static final String KEY_IDAPP_SERVICE_KEY = "SERVICE_KEY";

    // パラメータキー
    private static final String KEY_AUTHTYPE = "authType";
    /**
     * Extra names written by createStartForResultIntent and read back in onCreate, so both sides
     * must use the same constants.
     */
    private static final String KEY_ISSUER = "issuer";
    private static final String KEY_CLIENTID = "clientId";
    private static final String KEY_CLIENTSECRET = "clientSecret";
    private static final String KEY_REDIRECTURI = "redirectUri";
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_AUTHORIZATIONENDPOINTURI = "authorizationEndpointUri";
    private static final String KEY_TOKENENDPOINTURI = "tokenEndpointUri";
    private static final String KEY_USERINFOENDPOINTURI = "userInfoEndpointUri";
    private static final String KEY_SERVICEKEY = "serviceKey";
    private static final String KEY_PROMPT = "prompt";
    /**
     * authif, idauth, authsp and authiden are passed on as extra request parameters under these
     * same names, while uiLocales is sent as "ui_locales".
     */
    private static final String KEY_AUTHIF = "authif";
    private static final String KEY_IDAUTH = "idauth";
    private static final String KEY_AUTHSP = "authsp";
    private static final String KEY_AUTHIDEN = "authiden";
    private static final String KEY_UILOCALES = "uiLocales";

    // 内部パラメータキー
    private static final String KEY_AUTHORIZATION_STARTED = "authStarted";
    /**
     * Saved-state keys let a recreated Activity keep its request and skip a second launch of the
     * ID app.
     */
    private static final String KEY_AUTH_REQUEST = "authRequest";

    /**
     * onActivityResult acts on this request code only and ignores any other.
     */
    private static final int REQ_IDAPP_AUTH = 1;

    // URIスキーム
    private static final String SCHEME_HTTPS = "https";

    /* インスタンス生成用Intentを構築する */
    public static Intent createStartForResultIntent(Context context, int authType, String issuer, String clientId, String clientSecret,
                                                               String redirectUri, String scope, String authorizationEndpointUri, String tokenEndpointUri,
                                                               String userInfoEndpointUri, String serviceKey, String prompt, String authif, String idauth,
                                                               String authsp, String authiden, String uiLocales) {
        // Stores the values without checking them; null or empty strings are rejected later in
        // onCreate, which ends the Activity with -1.
        Intent auth = new Intent(context, IdAppAuthorizationActivity.class);
        auth.putExtra(KEY_AUTHTYPE, authType);
        auth.putExtra(KEY_ISSUER, issuer);
        auth.putExtra(KEY_CLIENTID, clientId);
        auth.putExtra(KEY_CLIENTSECRET, clientSecret);
        auth.putExtra(KEY_REDIRECTURI, redirectUri);
        auth.putExtra(KEY_SCOPE, scope);
        auth.putExtra(KEY_AUTHORIZATIONENDPOINTURI, authorizationEndpointUri);
        auth.putExtra(KEY_TOKENENDPOINTURI, tokenEndpointUri);
        auth.putExtra(KEY_USERINFOENDPOINTURI, userInfoEndpointUri);
        auth.putExtra(KEY_SERVICEKEY, serviceKey);
        auth.putExtra(KEY_PROMPT, prompt);
        auth.putExtra(KEY_AUTHIF, authif);
        auth.putExtra(KEY_IDAUTH, idauth);
        auth.putExtra(KEY_AUTHSP, authsp);
        auth.putExtra(KEY_AUTHIDEN, authiden);
        auth.putExtra(KEY_UILOCALES, uiLocales);
        return auth;
    }

    /**
     * Built in onCreate or restored from saved state, then read by startIdApp, extractResponseData
     * and onSaveInstanceState.
     */
    private AuthorizationRequest mAuthRequest;
    /**
     * Set before the flow starts and kept across recreation, so returning from the ID app or
     * rotating the screen never starts a second run.
     */
    private boolean mAuthorizationStarted = false;

    /**
     * Holds one thread, because checkService and registerService block on latches that
     * ServiceConnection callbacks release on the main thread; waiting on the main thread would
     * never return.
     */
    private ExecutorService mExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ID app flow cannot be left with Back; onBackPressed is also left empty.
        Utils.registerBackDisableCallback(this);

        mExecutor = Executors.newSingleThreadExecutor();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing extra yields -1, which fails the authType check below.
            int authType = intent.getIntExtra(KEY_AUTHTYPE, -1);
            String issuer = intent.getStringExtra(KEY_ISSUER);
            String clientId = intent.getStringExtra(KEY_CLIENTID);
            String clientSecret = intent.getStringExtra(KEY_CLIENTSECRET);
            String redirectUri = intent.getStringExtra(KEY_REDIRECTURI);
            String scope = intent.getStringExtra(KEY_SCOPE);
            String authorizationEndpointUri = intent.getStringExtra(KEY_AUTHORIZATIONENDPOINTURI);
            String tokenEndpointUri = intent.getStringExtra(KEY_TOKENENDPOINTURI);
            String userInfoEndpointUri = intent.getStringExtra(KEY_USERINFOENDPOINTURI);
            String serviceKey = intent.getStringExtra(KEY_SERVICEKEY);
            String prompt = intent.getStringExtra(KEY_PROMPT);
            String authif = intent.getStringExtra(KEY_AUTHIF);
            String idauth = intent.getStringExtra(KEY_IDAUTH);
            String authsp = intent.getStringExtra(KEY_AUTHSP);
            String authiden = intent.getStringExtra(KEY_AUTHIDEN);
            String uiLocales = intent.getStringExtra(KEY_UILOCALES);

            // パラメータチェック
            if (!((authType == 0 ||
                           authType == 1) &&
                           !TextUtils.isEmpty(issuer) &&
                           !TextUtils.isEmpty(clientId) &&
                           !TextUtils.isEmpty(clientSecret) &&
                           !TextUtils.isEmpty(redirectUri) &&
                           !TextUtils.isEmpty(scope) &&
                           !TextUtils.isEmpty(authorizationEndpointUri) &&
                           !TextUtils.isEmpty(tokenEndpointUri) &&
                           !TextUtils.isEmpty(userInfoEndpointUri) &&
                           !TextUtils.isEmpty(serviceKey))) {
                // authType must be 0 or 1 and every value except prompt and the optional extras
                // must be non-empty; any failure returns -1.
                finish(-1);
                return;
            }
            if (!(issuer.startsWith(SCHEME_HTTPS) &&
                          authorizationEndpointUri.startsWith(SCHEME_HTTPS) &&
                          tokenEndpointUri.startsWith(SCHEME_HTTPS) &&
                          userInfoEndpointUri.startsWith(SCHEME_HTTPS))) {
                // All four issuer and endpoint values must start with "https"; one http URL is
                // enough to finish with -1014.
                finish(-1014);
                return;
            }
            try {
                // The configuration goes to AuthorizationManager before the flow starts, since
                // checkService and registerService later read the service key back through
                // AuthorizationManager.getServiceKey.
                AuthorizationServiceConfiguration service = new AuthorizationServiceConfiguration(Uri.parse(authorizationEndpointUri),
                                                                                                  Uri.parse(tokenEndpointUri),
                                                                                                  Uri.parse(userInfoEndpointUri),
                                                                                                  issuer, clientSecret, authType, serviceKey);
                // インスタンスの設定
                AuthorizationManager.getInstance(this).replaceBeforeAuthorization(service);
                // 認証リクエスト作成
                AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(service, clientId, "code",
                                                                                              Uri.parse(redirectUri))
                                                                                              .setScope(scope);
                // prompt is optional and is set only when non-empty.
                if (!TextUtils.isEmpty(prompt)) {
                    authRequestBuilder.setPrompt(prompt);
                }
                // Only non-empty values go in, and the map is attached only if it has entries.
                // With only authif="x", the request carries {authif=x}.
                Map<String, String> params = new HashMap<>();
                if (!TextUtils.isEmpty(authif)) {
                    params.put(KEY_AUTHIF, authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    params.put(KEY_IDAUTH, idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    params.put(KEY_AUTHSP, authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    params.put(KEY_AUTHIDEN, authiden);
                }
                if (!TextUtils.isEmpty(uiLocales)) {
                    params.put("ui_locales", uiLocales);
                }
                if (params.size() > 0) {
                    authRequestBuilder.setAdditionalParameters(params);
                }
                mAuthRequest = authRequestBuilder.build();

            } catch (NullPointerException | IllegalArgumentException e) {
                // Thrown by Uri parsing or by the builder on bad input; ends the Activity with -1.
                Logger.debugWithStack(e, "Failed to complete auth request");
                finish(-1);
                return;
            }
        } else {
            // A fresh flag and request are not rebuilt from the Intent; if the saved JSON cannot
            // be restored, the Activity ends with -999.
            mAuthorizationStarted = savedInstanceState.getBoolean(KEY_AUTHORIZATION_STARTED, false);
            String authRequestJson = savedInstanceState.getString(KEY_AUTH_REQUEST, null);
            try {
                mAuthRequest = AuthorizationRequest.jsonDeserialize(authRequestJson);
            } catch (JSONException | NullPointerException e) {
                Logger.debugWithStack(e, "Failed to deserialize auth request");
                finish(-999);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a worker blocked in await. The InterruptedException is caught,
        // and the finally block unbinds the service.
        mExecutor.shutdownNow();

        Utils.unregisterBackDisableCallback(this);
    }

    /**
     * Left empty so Back cannot close the Activity during the flow.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the flag and request so a recreated Activity can still match the ID app's response
        // against the same request and state.
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted);
        outState.putString(KEY_AUTH_REQUEST, mAuthRequest.jsonSerializeString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on return from the ID app; the flag limits prepareStartIdApp to one
        // call.
        if (!mAuthorizationStarted) {
            mAuthorizationStarted = true;
            prepareStartIdApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK the data URI is parsed. Any other result code, or a null URI, takes the
        // cancel path and gives -1011.
        switch (requestCode) {
            case REQ_IDAPP_AUTH:
                int result;
                if (resultCode == Activity.RESULT_OK) {
                    result = extractResponseData(data.getData());
                } else {
                    result = extractResponseData(null);
                }
                finish(result);
                break;
        }
    }

    /**
     * The Activity result is always RESULT_OK. The outcome is the int "result" extra: 0 on
     * success, otherwise a negative code.
     */
    private void finish(int result) {
        Logger.debug("auth finished:"+result);
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Install state is checked on the main thread before any binding: not installed gives -4000
     * and needs update gives -4001.
     */
    private void prepareStartIdApp() {
        /* IDアプリインストール状態確認 */
        IdAppUtil.IdAppInstallState state = IdAppUtil.getIdAppInstallState(this);
        if (state == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
            finish(-4000);
            return;
        } else if (state == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
            finish(-4001);
            return;
        }
        // Runs on the worker thread. Check result 1 or -12 goes straight to the ID app, and -10
        // triggers registration. -7 maps to UNKNOWN_CHECK_ERROR and any other value to
        // CHECK_ERROR.
        mExecutor.execute(() -> {
            /* 機能登録チェック */
            int checkResult = checkService();
            if (checkResult == 1 ||
                        checkResult == -12) {
                if (!startIdApp()) {
                    // IDアプリ起動失敗
                    finish(-999);
                }
            } else if (checkResult == -10) {
                /* 機能登録 */
                int registResult = registerService();
                // Registration result 0 or 2 goes on to the ID app. For example, check -10 then
                // registration 2 launches the app, while registration -3 finishes with
                // APP_LICENSE_ERROR (-4005).
                if (registResult == 0 ||
                            registResult == 2) {
                    if (!startIdApp()) {
                        // IDアプリ起動失敗
                        finish(-999);
                    }
                } else if (registResult == -8) {
                    // Registration -8 maps to -4004, -3 to -4005 and -2 to -4006; any other value
                    // maps to REGIST_ERROR.
                    finish(UNKNOWN_REGIST_ERROR);
                } else if (registResult == -3) {
                    finish(APP_LICENSE_ERROR);
                } else if (registResult == -2) {
                    finish(DUPLICATE_SERVICEKEY_ERROR);
                } else {
                    finish(REGIST_ERROR);
                }
            } else if (checkResult == -7) {
                finish(UNKNOWN_CHECK_ERROR);
            } else {
                finish(CHECK_ERROR);
            }
        });
    }

    /**
     * Set by the ServiceConnections on the main thread and read by the worker once
     * mConnServiceLatch is released; null means not connected.
     */
    private IDimServiceAppService mIdAppService;
    private IDimServiceAppServiceCustom mIdAppServiceCustom;
    private boolean mIdAppServiceBound;
    private boolean mIdAppServiceCustomBound;
    /**
     * mConnServiceLatch is released by connect or disconnect, and mCommandLatch by the binder
     * callback. Each is recreated before the step it guards.
     */
    private CountDownLatch mConnServiceLatch;
    private CountDownLatch mCommandLatch;
    /**
     * Reset to -1 before each command and overwritten by the callback, so -1 stands for any
     * failure before a reply arrives.
     */
    int mCommandResult;

    /**
     * The ID app calls back here. Only the check and register callbacks act: each stores the
     * result and releases the waiting worker.
     */
    private final IDimServiceAppCallbacks.Stub mServiceCallback = new IDimServiceAppCallbacks.Stub() {

        @Override
        public void onCompleteCheckService(int transactionId, int result, String serviceName, String returnKey) throws RemoteException {
            Logger.debug("onCompleteCheckService:" + result);
            mCommandResult = result;
            mCommandLatch.countDown();
        }

        @Override
        public void onCompleteRegistService(int transactionId, int result) throws RemoteException {
            Logger.debug("onCompleteRegistService:" + result);
            mCommandResult = result;
            mCommandLatch.countDown();
        }

        // Not used by this flow.
        @Override
        public void onCompleteGetIdStatus(int i, int i1, String s, boolean b, boolean b1, boolean b2) throws RemoteException {
            // NOP
        }

        @Override
        public void onCompleteGetAuthToken(int i, int i1, String s, String s1, String s2) throws RemoteException {
            // NOP
        }

        @Override
        public void onCompleteGetOneTimePassword(int i, int i1, String s, String s1, String s2) throws RemoteException {
            // NOP
        }
    };

    /**
     * synchronized, so a check and a registration never share the latches at once. Returns -1 if
     * binding, connecting or sending the request fails, and otherwise the callback's result. After
     * an interrupt or RemoteException it returns mCommandResult, which is -1 unless the callback
     * already ran. The finally block unbinds on every path, including the early returns.
     */
    private synchronized int checkService() {
        mCommandResult = -1;
        try {
            // Created before binding because onServiceConnected may count it down as soon as the
            // bind succeeds.
            mConnServiceLatch = new CountDownLatch(1);
            if (!bindIdAppService()) {
                // バインド失敗
                return -1;
            }
            // No timeout: the wait ends on connect, disconnect, or an interrupt from shutdownNow
            // in onDestroy.
            mConnServiceLatch.await();
            IDimServiceAppService service = mIdAppService;
            // Null here means the latch was released by onServiceDisconnected rather than by a
            // connection.
            if (service == null) {
                // 接続失敗
                return -1;
            }
            // Created before the call so a callback that arrives before await still finds a latch
            // to release.
            mCommandLatch = new CountDownLatch(1);
            String serviceKey = AuthorizationManager.getInstance(this).getServiceKey();
            // Transaction id 0; a non-zero return means the request was not accepted, so no
            // callback is awaited.
            if (service.checkService(0, serviceKey, mServiceCallback) != 0) {
                // リクエスト失敗
                return -1;
            }
            mCommandLatch.await();
            return mCommandResult;
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } finally {
            unbindIdAppService();
        }
        return mCommandResult;
    }

    /**
     * Follows the same steps as checkService, on the custom binding, and sends the registration
     * request instead.
     */
    private synchronized int registerService() {
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                // バインド失敗
                return -1;
            }
            mConnServiceLatch.await();
            IDimServiceAppServiceCustom serviceCustom = mIdAppServiceCustom;
            if (serviceCustom == null) {
                // 接続失敗
                return -1;
            }
            mCommandLatch = new CountDownLatch(1);
            String serviceKey = AuthorizationManager.getInstance(this).getServiceKey();
            // The same receiver class name is passed for all four receiver arguments.
            String receiverName = DocomoIdEventReceiver.class.getName();
            if (serviceCustom.registServiceWithReceiver(0, serviceKey, receiverName, receiverName, receiverName, receiverName, mServiceCallback) != 0) {
                // リクエスト失敗
                return -1;
            }
            mCommandLatch.await();
            return mCommandResult;
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
        } finally {
            unbindIdAppServiceCustom();
        }
        return mCommandResult;
    }

    /**
     * Starts the ID app's activity by explicit component with the auth type, the request as a URI
     * string, and the service key. Any exception, such as a missing activity, returns false, and
     * the caller then finishes with -999.
     */
    private boolean startIdApp() {
        try {
            Intent intent = new Intent();
            intent.setClassName(IDAPP_PACKAGE, IDAPP_OIDC_ACTIVITY);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(KEY_IDAPP_AUTH_TYPE, mAuthRequest.configuration.authType);
            intent.putExtra(KEY_IDAPP_REQUEST_URI, mAuthRequest.toUri().toString());
            intent.putExtra(KEY_IDAPP_SERVICE_KEY, mAuthRequest.configuration.serviceKey);
            startActivityForResult(intent, REQ_IDAPP_AUTH);
            return true;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to startIdApp");
        }
        return false;
    }

    /**
     * Each path reports to AuthorizationManager before returning a code. A null URI is a cancel
     * (-1011). An "error" parameter returns its OAuth error code, and "id_error" returns its
     * integer. Otherwise the response is built and its state checked, giving 0 on a match.
     */
    private int extractResponseData(Uri dataUri) {
        if (dataUri == null) {
            AuthorizationException ae = AuthorizationException.AuthorizationRequestErrors.CANCEL;
            AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ae);
            return -1011;
        }
        // "error" is checked first, so a URI with both parameters is handled as an OAuth error.
        if (dataUri.getQueryParameterNames().contains("error")) {
            AuthorizationException ae = AuthorizationException.fromOAuthRedirect(dataUri);
            AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ae);
            return ae.code;
        } else if (dataUri.getQueryParameterNames().contains("id_error")) {
            AuthorizationException ae = AuthorizationException.AuthorizationRequestErrors.OTHER;
            AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ae);
            // UriからID連携固有エラーを取り出す
            String errorCode = dataUri.getQueryParameter("id_error");
            int errorCodeInt;
            try {
                // id_error=-5 returns -5. A non-numeric or empty value, or one that is present
                // without a value, throws NumberFormatException and gives -999.
                errorCodeInt = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
                errorCodeInt = -999;
            }
            return errorCodeInt;
        } else {
            AuthorizationResponse authResp;
            try {
                // Any RuntimeException while parsing the response gives OTHER and -999.
                authResp = new AuthorizationResponse.Builder(mAuthRequest)
                                   .fromUri(dataUri)
                                   .build();
            } catch (RuntimeException e) {
                Logger.debugWithStack(e, "Failed to extract auth response");
                AuthorizationException ae = AuthorizationException.AuthorizationRequestErrors.OTHER;
                AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ae);
                return -999;
            }
            // The state must be null on both sides or equal on both. Request state "a" with no
            // response state fails and returns CHECK_ERROR's code.
            if (mAuthRequest.state == null && authResp.state != null
                        || mAuthRequest.state != null && !mAuthRequest.state.equals(authResp.state)) {
                AuthorizationException ae = AuthorizationException.AuthorizationRequestErrors.CHECK_ERROR;
                AuthorizationManager.getInstance(this).updateAfterAuthorization(null, ae);
                return ae.code;
            } else {
                AuthorizationManager.getInstance(this).updateAfterAuthorization(authResp, null);
                return 0;
            }
        }
    }

    private final static int CHECK_ERROR = -4003; // 機能登録チェックエラー
    private final static int UNKNOWN_CHECK_ERROR = -4002; // 不明な機能登録チェックエラー
    private final static int REGIST_ERROR = -4003; // 機能登録エラー
    private final static int UNKNOWN_REGIST_ERROR = -4004; // 不明な機能登録エラー
    private final static int APP_LICENSE_ERROR = -4005; // アプリLICENSEエラー
    private final static int DUPLICATE_SERVICEKEY_ERROR = -4006; // SERVICEKEY登録重複エラー

    /**
     * Binds through the application context and records the bound flag only when bindService
     * reports success, so unbinding happens only then. A SecurityException returns false.
     */
    private boolean bindIdAppService() {
        Logger.debug("bindIdAppService");
        Intent intent = new Intent();
        intent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        try {
            if (getApplicationContext().bindService(intent, mIdAppServiceConnection, BIND_AUTO_CREATE)) {
                mIdAppServiceBound = true;
                return true;
            } else {
                Logger.debug("Failed to bindIdAppService");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppService");
        }
        return false;
    }

    private void unbindIdAppService() {
        Logger.debug("unbindIdAppService");
        // Unbind happens only after a successful bind. Clearing the field means the next bind
        // starts from null.
        if (mIdAppServiceBound) {
            getApplicationContext().unbindService(mIdAppServiceConnection);
            mIdAppServiceBound = false;
            mIdAppService = null;
        }
    }

    /**
     * Same steps as bindIdAppService, with the custom action and its own connection and flag.
     */
    private boolean bindIdAppServiceCustom() {
        Logger.debug("bindIdAppServiceCustom");
        Intent intent = new Intent();
        intent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        intent.setAction(IDAPP_SERVICE_CUSTOM_ACTION);
        try {
            if (getApplicationContext().bindService(intent, mIdAppServiceCustomConnection, BIND_AUTO_CREATE)) {
                mIdAppServiceCustomBound = true;
                return true;
            } else {
                Logger.debug("Failed to bindIdAppServiceCustom");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppServiceCustom");
        }
        return false;
    }

    private void unbindIdAppServiceCustom() {
        Logger.debug("unbindIdAppServiceCustom");
        if (mIdAppServiceCustomBound) {
            getApplicationContext().unbindService(mIdAppServiceCustomConnection);
            mIdAppServiceCustomBound = false;
            mIdAppServiceCustom = null;
        }
    }

    // ID_APP
    private ServiceConnection mIdAppServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            // The field is stored before the countdown so the worker sees it once await returns.
            mIdAppService = IDimServiceAppService.Stub.asInterface(iBinder);
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            mIdAppService = null;
            // Disconnect also releases the latch, so a waiting worker sees null and returns -1
            // instead of blocking.
            mConnServiceLatch.countDown();
        }
    };

    // ID_APP_CUSTOM
    private ServiceConnection mIdAppServiceCustomConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            // The field is stored before the countdown so registerService sees it once await
            // returns.
            mIdAppServiceCustom = IDimServiceAppServiceCustom.Stub.asInterface(iBinder);
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            // Releases the worker with null so registerService returns -1 instead of waiting.
            mIdAppServiceCustom = null;
            mConnServiceLatch.countDown();
        }
    };
}
