/*
 * Runs an identification request through a separate ID app and hands that app's result back to the
 * calling activity. onCreate reads the auth type, OpenID and service key from the launch intent,
 * or from saved state, and makes a random session value. The first onResume calls
 * prepareStartIdApp, which checks the install state and then, on a single worker thread, binds to
 * the ID app's service, checks or registers the service key, and launches the ID app's screen for
 * a result. Each blocking step waits on a CountDownLatch that a ServiceConnection or the AIDL
 * callback counts down. onActivityResult checks the echoed session value and finishes with the
 * returned codes.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OpenID本人確認機能の処理を提供するクラスです。
 *
 */
public class OIDCIdentificationActivity extends Activity {

    /**
     * Explicit component launched in startOIDCIdentification; together with IDAPP_PACKAGE it forms
     * the target of that intent.
     */
    private static final String IDAPP_OIDC_IDENTIFICATION_ACTIVITY =
            "com.ixvano.android.idmanager.activity.OIDCIdenActivity";
    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    /**
     * Both bindings target this one service class, so the custom action below is the only
     * difference between the two bind intents.
     */
    private static final String IDAPP_SERVICE = "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String IDAPP_SERVICE_CUSTOM_ACTION = "DimServiceAppServiceCustom";
    private static final String KEY_AUTHTYPE = "authType";
    /**
     * Used only in saved instance state, never in an intent.
     */
    private static final String KEY_AUTHORIZATION_STARTED = "authStarted";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_IDAPP_AUTH_TYPE = "AUTH_TYPE";
    private static final String KEY_OPENID = "OpenID";
    private static final String KEY_SERVICEKEY = "SERVICE_KEY";
    private static final String KEY_SESSION_PARAM = "sessionParam";
    /**
     * The same key is read from the ID app's reply and written into this activity's own result
     * intent.
     */
    private static final String KEY_OPENID_CHECK_ERROR = "openIDCheckResult";
    /**
     * onActivityResult handles only results that carry this request code.
     */
    private static final int REQ_IDAPP_AUTH = 3;

    private int mAuthType;
    /**
     * A fresh random UUID on each new launch, kept across recreation; the ID app must send it back
     * unchanged or the result becomes -1.
     */
    private String mSessionParam;
    private String mOpenId;
    private String mServiceKey;
    private IDimServiceAppService mIdAppService;
    private IDimServiceAppServiceCustom mIdAppServiceCustom;
    /**
     * Set from bindService's return value so the unbind methods call unbindService only after a
     * successful bind.
     */
    private boolean mIdAppServiceBound = false;
    private boolean mIdAppServiceCustomBound = false;
    /**
     * Volatile because startOIDCIdentification sets it on the executor thread while
     * onSaveInstanceState reads it on the main thread.
     */
    private volatile boolean mIdAppStarted = false;

    /**
     * Replaced before each bind; both connect and disconnect count it down, so a waiting command
     * thread wakes either way and sees a null interface after a disconnect.
     */
    private CountDownLatch mConnServiceLatch;
    /**
     * Set in onResume before the flow starts, so the flow runs at most once per instance unless a
     * restored state resets it.
     */
    private boolean mAuthorizationStarted = false;

    /**
     * Single worker created in onCreate; the latch waits in checkService and registerService block
     * here rather than on the main thread, which must stay free to receive the connection
     * callbacks.
     */
    private ExecutorService mExecutor;

    private ServiceConnection mIdAppServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            mIdAppService = IDimServiceAppService.Stub.asInterface(service);
            // Wakes checkService, which then reads mIdAppService.
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            mIdAppService = null;
            mConnServiceLatch.countDown();
        }
    };

    private ServiceConnection mIdAppServiceCustomConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            mIdAppServiceCustom = IDimServiceAppServiceCustom.Stub.asInterface(service);
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            mIdAppServiceCustom = null;
            mConnServiceLatch.countDown();
        }
    };

    /**
     * Returns true only when bindService accepts the request; on SecurityException it returns
     * false and leaves mIdAppServiceBound unchanged.
     */
    private boolean bindIdAppService() {
        Logger.debug("bindIdAppService");
        Intent intent = new Intent();
        intent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        boolean result = false;
        try {
            // Binds through the application context; unbindIdAppService unbinds through the same
            // context, which must match the one that bound.
            result = this.getApplicationContext().bindService(intent, mIdAppServiceConnection,
                    Context.BIND_AUTO_CREATE);
            mIdAppServiceBound = result;
            if (result == false) {
                Logger.debug("Failed to bindIdAppService");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppService");
        }
        return result;
    }

    /**
     * Same as bindIdAppService but with the custom action, so the service can return the custom
     * interface to mIdAppServiceCustomConnection.
     */
    private boolean bindIdAppServiceCustom() {
        Logger.debug("bindIdAppServiceCustom");
        Intent intent = new Intent();
        intent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        intent.setAction(IDAPP_SERVICE_CUSTOM_ACTION);
        boolean result = false;
        try {
            result = this.getApplicationContext().bindService(intent, mIdAppServiceCustomConnection,
                    Context.BIND_AUTO_CREATE);
            mIdAppServiceCustomBound = result;
            if (result == false) {
                Logger.debug("Failed to bindIdAppServiceCustom");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppServiceCustom");
        }
        return result;
    }

    /**
     * Binds, waits for the connection, calls checkService, waits for onCompleteCheckService, and
     * returns its result code; any failure before the callback returns -1. It is synchronized with
     * registerService because both share mConnServiceLatch, mCommandLatch and mCommandResult. The
     * finally block unbinds on every path, including the early returns.
     */
    private synchronized int checkService() {
        // Reset first so an interrupt or RemoteException falls through to return -1 rather than an
        // earlier command's result.
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (bindIdAppService() == false) {
                return -1;
            }
            mConnServiceLatch.await();
            IDimServiceAppService service = mIdAppService;
            if (service == null) {
                return -1;
            }

            // Created before the remote call so a callback that arrives quickly counts down this
            // latch and not the previous one.
            mCommandLatch = new CountDownLatch(1);
            // A nonzero immediate return means the request was not accepted, so no callback is
            // awaited.
            if (service.checkService(0 /* requestCode */, mServiceKey, mServiceCallback) != 0) {
                return -1;
            }
            mCommandLatch.await();
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } finally {
            unbindIdAppService();
        }
        // prepareStartIdApp maps this value: 1 or -12 launches the ID app, -10 triggers
        // registration, -7 gives -4002, and anything else gives -4003.
        return mCommandResult;
    }

    /**
     * OpenID本人確認機能の起動及び結果の取得用Intentを作成します.
     *
     * @param context    コンテキストパラメータ
     * @param authType   本人確認認証回数
     * @param openId     OpenID
     * @param serviceKey サービス利用登録機能のサービス識別子
     * @return Intent OpenID本人確認機能起動用Intent
     */
    public static Intent createStartForResultIntent(Context context, int authType,
                                                    String openId, String serviceKey) {
        // These extras are what onCreate reads back on a fresh launch.
        Intent intent = new Intent(context, OIDCIdentificationActivity.class);
        intent.putExtra(KEY_AUTHTYPE, authType);
        intent.putExtra(KEY_OPENID, openId);
        intent.putExtra(KEY_SERVICEKEY, serviceKey);
        return intent;
    }

    /**
     * 処理完了を処理するメソッドです。
     * OpenID本人確認機能の結果とエラーコードを返却し、Activityを閉じます。
     *
     * @param errorCode 処理結果
     */
    private void finish(int errorCode) {
        // Always reports openIdCheckError 0 and RESULT_OK, even for error codes, so callers must
        // inspect the error code extra.
        Logger.debug("auth finished:" + errorCode);
        Intent data = new Intent();
        data.putExtra(KEY_ERROR_CODE, errorCode);
        data.putExtra(KEY_OPENID_CHECK_ERROR, 0);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 処理完了を処理するメソッドです。
     * OpenID本人確認機能の結果とエラーコードを返却し、Activityを閉じます。
     *
     * @param errorCode        処理結果
     * @param openIdCheckError OpenID本人確認機能の結果
     */
    private void finish(int errorCode, int openIdCheckError) {
        Logger.debug("auth finished:" + errorCode);
        Intent data = new Intent();
        data.putExtra(KEY_ERROR_CODE, errorCode);
        data.putExtra(KEY_OPENID_CHECK_ERROR, openIdCheckError);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * OpenID本人確認機能の起動処理を行います。
     * 処理内容はIDアプリのインストールチェック、サービス登録チェック、サービス登録です。
     * OpenID本人確認機能の起動を行います。
     */
    private void prepareStartIdApp() {
        // The install check runs on the main thread; only the blocking service work goes to the
        // executor.
        IdAppUtil.IdAppInstallState idAppState = IdAppUtil.getIdAppInstallStateForIden(this);
        if (idAppState == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
            finish(-6000);
            return;
        }
        if (idAppState == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
            finish(-4001);
            return;
        }

        // For example, checkService returning -10 leads to registerService; if that returns 2 the
        // ID app is launched, and if it returns -8 the activity finishes with -6004.
        mExecutor.execute(() -> {
            int result = checkService();
            if (result == 1 || result == -12) {
                // A launch failure ends with -999; on success the activity stays open until
                // onActivityResult.
                if (startOIDCIdentification() == false) {
                    finish(-999);
                }
            } else if (result == -10) {
                int registResult = registerService();
                if (registResult == 0 || registResult == 2) {
                    if (startOIDCIdentification() == false) {
                        finish(-999);
                        return;
                    }
                } else if (registResult == -8) {
                    finish(-6004);
                } else if (registResult == -3) {
                    finish(-4005);
                } else if (registResult == -2) {
                    finish(-4006);
                } else {
                    finish(-4003);
                }
            } else if (result == -7) {
                finish(-4002);
            } else {
                finish(-4003);
            }
        });
    }

    /**
     * Same bind, wait, call, wait sequence as checkService, over the custom binding, ending in
     * onCompleteRegistService; returns -1 on any failure before the callback. prepareStartIdApp
     * treats 0 or 2 as success.
     */
    private synchronized int registerService() {
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (bindIdAppServiceCustom() == false) {
                return -1;
            }
            mConnServiceLatch.await();
            IDimServiceAppServiceCustom serviceCustom = mIdAppServiceCustom;
            if (serviceCustom == null) {
                return -1;
            }

            mCommandLatch = new CountDownLatch(1);
            // The fully qualified receiver class name is passed in all four receiver arguments of
            // the registration call.
            String className = DocomoIdEventReceiver.class.getName();
            if (serviceCustom.registServiceWithReceiver(
                    0,
                    mServiceKey,
                    className,
                    className,
                    className,
                    className,
                    mServiceCallback) != 0) {
                return -1;
            }
            mCommandLatch.await();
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
     * OpenID本人確認機能[startActivityForResult]の実行を行うメソッドです。
     *
     * @return 実行結果
     */
    private boolean startOIDCIdentification() {
        // Launches the ID app's identification screen with the auth type, OpenID, session value
        // and service key. Returns false if anything throws, for example when the activity cannot
        // be found. mIdAppStarted is set only after startActivityForResult returns, so a failed
        // launch is not recorded in saved state.
        Logger.debug("startOIDCIdentification parameter :",
                mAuthType, mOpenId, mSessionParam, mServiceKey);
        boolean result = false;
        try {
            Intent intent = new Intent();
            intent.setClassName(IDAPP_PACKAGE, IDAPP_OIDC_IDENTIFICATION_ACTIVITY);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(KEY_IDAPP_AUTH_TYPE, mAuthType);
            intent.putExtra(KEY_OPENID, mOpenId);
            // The ID app is expected to return this value under the same key; onActivityResult
            // compares it with mSessionParam.
            intent.putExtra(KEY_SESSION_PARAM, mSessionParam);
            intent.putExtra(KEY_SERVICEKEY, mServiceKey);
            startActivityForResult(intent, REQ_IDAPP_AUTH);
            mIdAppStarted = true;
            result = true;
        } catch (Exception e) {
            Logger.debugWithStack(e, "Failed to startOIDCIdentification");
        }
        return result;
    }

    /**
     * Unbinds whenever bindService succeeded, whether or not the connection has arrived or has
     * since been lost.
     */
    private void unbindIdAppService() {
        Logger.debug("unbindIdAppService");
        if (mIdAppServiceBound) {
            this.getApplicationContext().unbindService(mIdAppServiceConnection);
            mIdAppServiceBound = false;
            // Cleared so no later command uses an interface from an ended binding.
            mIdAppService = null;
        }
    }

    /**
     * Counterpart of unbindIdAppService for the custom binding, guarded by its own bound flag.
     */
    private void unbindIdAppServiceCustom() {
        Logger.debug("unbindIdAppServiceCustom");
        if (mIdAppServiceCustomBound) {
            this.getApplicationContext().unbindService(mIdAppServiceCustomConnection);
            mIdAppServiceCustomBound = false;
            mIdAppServiceCustom = null;
        }
    }

    /**
     * Missing data or a missing error code extra gives -4, and a missing openIdCheckResult gives
     * 0. A missing or different session value overrides everything with -1; for example, a reply
     * with errorCode 0 but another sessionParam finishes with (-1, openIdCheckError). Other
     * request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("onActivityResult");
        if (REQ_IDAPP_AUTH == requestCode) {
            String responseSessionParam = null;
            int errorCode = -4;
            int openIdCheckError = 0;
            if (data != null) {
                if (data.hasExtra(KEY_SESSION_PARAM)) {
                    responseSessionParam = data.getStringExtra(KEY_SESSION_PARAM);
                    Logger.debug("sessionParam :", responseSessionParam);
                }
                if (data.hasExtra(KEY_OPENID_CHECK_ERROR)) {
                    openIdCheckError = data.getIntExtra(KEY_OPENID_CHECK_ERROR, 0);
                    Logger.debug("openIdCheckResult :", openIdCheckError);
                }
                if (data.hasExtra(KEY_ERROR_CODE)) {
                    errorCode = data.getIntExtra(KEY_ERROR_CODE, -4);
                    Logger.debug("errorCode :", errorCode);
                }
            }
            if (!this.mSessionParam.equals(responseSessionParam)) {
                errorCode = -1;
                Logger.error("sessionParam no match.");
            }
            Logger.debug("result :", errorCode, openIdCheckError);
            finish(errorCode, openIdCheckError);
            return;
        }
    }

    /**
     * Back presses do nothing, so the activity closes only through one of the finish methods.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * A fresh launch defaults authType to -1 and makes a new session UUID; a recreated instance
     * restores all four values instead. An empty OpenID finishes with -6010, and because finish is
     * called inside onCreate, onResume does not run and the flow never starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.registerBackDisableCallback(this);
        mExecutor = Executors.newSingleThreadExecutor();
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mAuthType = intent.getIntExtra(KEY_AUTHTYPE, -1);
            mOpenId = intent.getStringExtra(KEY_OPENID);
            UUID uuid = UUID.randomUUID();
            mSessionParam = uuid.toString();
            mServiceKey = intent.getStringExtra(KEY_SERVICEKEY);
        } else {
            mAuthType = savedInstanceState.getInt(KEY_AUTHTYPE);
            mOpenId = savedInstanceState.getString(KEY_OPENID);
            mSessionParam = savedInstanceState.getString(KEY_SESSION_PARAM);
            mServiceKey = savedInstanceState.getString(KEY_SERVICEKEY);
            mAuthorizationStarted = savedInstanceState.getBoolean(KEY_AUTHORIZATION_STARTED, false);
            // When the ID app had already been launched before recreation, both flags become true,
            // so onResume does not launch it again and the pending result still arrives through
            // onActivityResult.
            mIdAppStarted = mAuthorizationStarted;
        }
        if (TextUtils.isEmpty(mOpenId)) {
            Logger.debug("getOpenID Error");
            finish(-6010);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a worker blocked on a latch; the command method catches
        // InterruptedException and still unbinds in its finally block.
        mExecutor.shutdownNow();
        Utils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a launched ID app is saved in onSaveInstanceState, so returning from the ID app or
        // being recreated after its launch does not start the flow a second time.
        if (!mAuthorizationStarted) {
            mAuthorizationStarted = true;
            prepareStartIdApp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_AUTHTYPE, mAuthType);
        outState.putString(KEY_SESSION_PARAM, mSessionParam);
        outState.putString(KEY_OPENID, mOpenId);
        outState.putString(KEY_SERVICEKEY, mServiceKey);
        // Saves mIdAppStarted rather than mAuthorizationStarted, so a recreation that happens
        // after onResume but before the launch starts the flow again.
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mIdAppStarted);
    }

    /**
     * Written on a binder thread by the callbacks and read by the executor thread after the latch
     * await; the latch's countDown and await order those accesses.
     */
    int mCommandResult;

    /**
     * Replaced for each remote command; counted down only by the check and register callbacks.
     */
    private CountDownLatch mCommandLatch;

    /**
     * Only onCompleteCheckService and onCompleteRegistService act; the other callbacks are empty.
     */
    private final IDimServiceAppCallbacks.Stub mServiceCallback = new IDimServiceAppCallbacks.Stub() {

        @Override
        public void onCompleteGetOneTimePassword(int requestCode, int resultCode, String ticket,
                                                 String message, String uri) throws RemoteException {
        }

        @Override
        public void onCompleteGetAuthToken(int requestCode, int resultCode, String authToken, String message, String uri) throws RemoteException {
        }

        @Override
        public void onCompleteGetIdStatus(int requestCode, int resultCode, String message, boolean hasDocomoID, boolean hasOpenID, boolean hasMyID) throws RemoteException {
        }

        @Override
        public void onCompleteCheckService(int requestCode, int resultCode, String message, String uri) throws RemoteException {
            Logger.debug("onCompleteCheckService:" + resultCode);
            // Stored before countDown so the thread released by the latch reads this code.
            mCommandResult = resultCode;
            mCommandLatch.countDown();
        }

        @Override
        public void onCompleteRegistService(int requestCode, int resultCode) throws RemoteException {
            Logger.debug("onCompleteRegistService:" + resultCode);
            // Delivers the registration result that registerService returns.
            mCommandResult = resultCode;
            mCommandLatch.countDown();
        }

    };
}
