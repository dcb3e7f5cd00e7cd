/*
 * Runs the shared start-up flow for activities that hand work to an external ID app through bound
 * services. On first resume it checks that the app is installed and current. On a single worker
 * thread it then checks the service key and registers it when the check reports -10. Finally it
 * binds the OIDC service and calls the subclass's startApi. checkService and registerService each
 * bind, wait on mConnServiceLatch for a connection callback, make one remote call, wait on
 * mCommandLatch for mServiceCallback, and unbind in a finally block. Failures end in errorFinish,
 * which lets the subclass remap the code before returning it in the result intent.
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

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppOIDCService;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class OIDCBaseActivity extends Activity {

    // エラーコードのパラメータ名
    protected static final String KEY_ERROR_CODE = "errorCode";
    // サービスキーのパラメータ名
    protected static final String KEY_SERVICEKEY = "SERVICE_KEY";
    /**
     * Saved and restored together with mServiceKey, so a recreated activity keeps the same session
     * identifier instead of drawing a new UUID.
     */
    protected static final String KEY_SESSION_PARAM = "sessionParam";

    // dアプリ、IdAppとの接続と認証の状態
    private static final String KEY_AUTHORIZATION_STARTED = "authStarted";

    /**
     * Not restored on recreation: the old instance's worker and callback are gone, so a recreated
     * activity starts the flow again.
     */
    private boolean mAuthorizationStarted = false;

    // dアプリ、ID取得アプリの判定
    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    /**
     * All three bind methods target this same component. Only the intent action differs between
     * them, and each connection casts the binder it receives to a different interface.
     */
    private static final String IDAPP_SERVICE = "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String IDAPP_SERVICE_CUSTOM_ACTION = "DimServiceAppServiceCustom";
    private static final String IDAPP_SERVICE_OIDC_ACTION = "DimServiceAppOIDCService";

    /**
     * A random UUID on first creation, carried across recreation through the saved state.
     */
    protected String mSessionParam;

    // サービスキー
    protected String mServiceKey;
    // コマンド処理結果
    protected int mCommandResult;
    // コマンド結果待ち合わせ用latch
    protected CountDownLatch mCommandLatch;
    // サービス接続待ち合わせ用latch
    private CountDownLatch mConnServiceLatch;

    /**
     * A single thread, so checkService, registerService and startApp run one after another and off
     * the main thread. ServiceConnection callbacks are delivered on the main thread, so waiting on
     * mConnServiceLatch there would block the very callback that releases it.
     */
    private ExecutorService mExecutor;

    /**
     * Set through mAppConnection; startApp calls startApi only after confirming it is non-null,
     * and it is cleared again when the OIDC service is unbound.
     */
    protected IDimServiceAppOIDCService mIdAppOIDCService;

    // サービス接続用コネクション
    private ServiceConnection mIdAppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder i) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            mIdAppService = IDimServiceAppService.Stub.asInterface(i);
            // Shared latch: each step creates a new one-count latch just before binding, and
            // whichever callback of the bound connection fires releases it.
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            mIdAppService = null;
            // Counting down a latch that is already at zero has no effect, so a disconnect after
            // the wait has ended only clears the field.
            mConnServiceLatch.countDown();
        }
    };

    private ServiceConnection mIdAppServiceCustomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder i) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            mIdAppServiceCustom = IDimServiceAppServiceCustom.Stub.asInterface(i);
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            mIdAppServiceCustom = null;
            mConnServiceLatch.countDown();
        }
    };

    private ServiceConnection mAppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder i) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            mIdAppOIDCService = IDimServiceAppOIDCService.Stub.asInterface(i);
            mConnServiceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            mIdAppOIDCService = null;
            mConnServiceLatch.countDown();
        }
    };

    // サービス接続インスタンス
    private IDimServiceAppService mIdAppService;
    private IDimServiceAppServiceCustom mIdAppServiceCustom;
    /**
     * Each flag records whether bindService returned true, so the matching unbind method calls
     * unbindService only after a successful bind and only once per bind.
     */
    private boolean mIdAppServiceBound;
    private boolean mIdAppServiceCustomBound;
    private boolean mIdAppOIDCServiceBound;

    protected String mOpenId;

    /**
     * Values put into the result intent by setErrorResultData for the ID-check activities;
     * getValue gives -1, 0 or 1.
     */
    public enum OIDCIDCheckResultCode {
        /**
         * チェック未実行
         */
        NO_CHECK(-1),
        /**
         * チェックNG
         */
        CHECK_NG(0),
        /**
         * チェックOK
         */
        CHECK_OK(1);

        private final int mResultValue;

        OIDCIDCheckResultCode(int resultValue) {
            mResultValue = resultValue;
        }

        public int getValue() {
            return mResultValue;
        }
    }

    /**
     * サービスからのコールバック
     */
    private final IDimServiceAppCallbacks.Stub mServiceCallback = new IDimServiceAppCallbacks.Stub() {
        // Runs on a binder thread while the worker waits on mCommandLatch. Storing mCommandResult
        // before countDown makes the value visible to the worker once its await returns.
        @Override
        public void onCompleteRegistService(int requestId, int serviceRegistResult)
                throws RemoteException {
            Logger.debug("onCompleteRegistService:" + serviceRegistResult);
            mCommandResult = serviceRegistResult;
            // 待ち合わせ終了
            mCommandLatch.countDown();
        }

        @Override
        public void onCompleteCheckService(int requestId, int checkServiceResult,
                String dAccountId, String serviceKey) throws RemoteException {
            Logger.debug("onCompleteCheckService:" + checkServiceResult);
            mCommandResult = checkServiceResult;
            // 待ち合わせ終了
            mCommandLatch.countDown();
        }

        // These three callbacks do nothing and never release mCommandLatch; only the registration
        // and check results are waited for in this class.
        @Override
        public void onCompleteGetIdStatus(int requestId, int getIdStatuResult, String dAccountId,
                boolean isOtherIdExist, boolean isAnySiteFailed, boolean isDocomo)
                throws RemoteException {
        }

        @Override
        public void onCompleteGetAuthToken(int requestId, int getAuthTokenResult, String dAccountId,
                String completeGetAuthToken, String errorReason) throws RemoteException {
        }

        @Override
        public void onCompleteGetOneTimePassword(int requestId, int getOneTimePasswordResult,
                String dAccountId, String errorReason, String otp) throws RemoteException {
        }
    };

    /**
     * Returns true only when bindService accepted the request; a SecurityException thrown while
     * binding is logged and reported as false.
     */
    private boolean bindIdAppService() {
        Logger.debug("bindIdAppService");
        Intent parentIntent = new Intent();
        parentIntent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        boolean ret = false;
        try {
            // Binds through the application context, and the unbind methods use the same context,
            // which unbindService requires.
            ret = getApplicationContext().bindService(parentIntent, mIdAppServiceConnection,
                    Context.BIND_AUTO_CREATE);
            mIdAppServiceBound = ret;
            if (!ret) {
                Logger.debug("Failed to bindIdAppService");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppService");
            ret = false;
        }

        return ret;
    }

    /**
     * Unbinds whenever bindService succeeded, and clears the flag so a repeated call does
     * nothing.
     */
    private void unbindIdAppService() {
        Logger.debug("unbindIdAppService");
        if (mIdAppServiceBound) {
            getApplicationContext().unbindService(mIdAppServiceConnection);
            mIdAppServiceBound = false;
            mIdAppService = null;
        }
    }

    /**
     * Same as bindIdAppService, but with IDAPP_SERVICE_CUSTOM_ACTION set, so the binder is
     * delivered to mIdAppServiceCustomConnection.
     */
    private boolean bindIdAppServiceCustom() {
        Logger.debug("bindIdAppServiceCustom");
        Intent parentIntent = new Intent();
        parentIntent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        parentIntent.setAction(IDAPP_SERVICE_CUSTOM_ACTION);
        boolean ret = false;
        try {
            ret = getApplicationContext().bindService(parentIntent, mIdAppServiceCustomConnection,
                    Context.BIND_AUTO_CREATE);
            mIdAppServiceCustomBound = ret;
            if (!ret) {
                Logger.debug("Failed to bindIdAppServiceCustom");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindIdAppServiceCustom");
            ret = false;
        }

        return ret;
    }

    /**
     * Binds with the OIDC action, so the binder is delivered to mAppConnection.
     */
    private boolean bindAppServiceApp() {
        Logger.debug("bindAppServiceApp");
        Intent parentIntent = new Intent();
        parentIntent.setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        parentIntent.setAction(IDAPP_SERVICE_OIDC_ACTION);
        boolean ret = false;
        try {
            ret = getApplicationContext().bindService(parentIntent, mAppConnection,
                    Context.BIND_AUTO_CREATE);
            mIdAppOIDCServiceBound = ret;
            if (!ret) {
                Logger.debug("Failed to bindAppServiceApp");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindAppServiceApp");
            ret = false;
        }

        return ret;
    }

    private void unbindAppServiceApp() {
        Logger.debug("unbindIdAppServiceCustom");
        if (mIdAppOIDCServiceBound) {
            getApplicationContext().unbindService(mAppConnection);
            mIdAppOIDCServiceBound = false;
            mIdAppOIDCService = null;
        }
    }

    private void unbindIdAppServiceCustom() {
        Logger.debug("unbindIdAppServiceCustom");
        if (mIdAppServiceCustomBound) {
            getApplicationContext().unbindService(mIdAppServiceCustomConnection);
            mIdAppServiceCustomBound = false;
            mIdAppServiceCustom = null;
        }
    }

    /**
     * Returns 0 only when the OIDC service connects and startApi returns 0; any other outcome,
     * including an interrupt or a RemoteException, gives -1. The finally block unbinds in every
     * case, so startApi must finish its use of mIdAppOIDCService before it returns.
     */
    private synchronized int startApp() {
        Logger.debug("OIDCBaseActivity parameter :", mSessionParam, mServiceKey);
        int ret = 0;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                // Blocks the worker until mAppConnection counts down; shutdownNow in onDestroy
                // interrupts this wait and leads to the InterruptedException path.
                mConnServiceLatch.await();
                if (mIdAppOIDCService == null) {
                    return -1;
                }
                ret = startApi();
                // Any non-zero startApi result, such as 5 or -3, becomes -1.
                if (ret != 0) {
                    ret = -1;
                }
            } else {
                ret = -1;
            }
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
            ret = -1;
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
            ret = -1;
        } finally {
            unbindAppServiceApp();
        }

        return ret;
    }

    /**
     * サービス登録
     * 
     * @return サービス登録APIのコールバックの戻り値。未接続の場合は-1
     */
    private synchronized int registerService() {
        Logger.debug("registerService");
        // 初期設定
        mCommandResult = -1;
        // Because mCommandResult starts at -1, a failed bind, a null interface, an interrupt or a
        // RemoteException all return -1 without any callback value.
        try {
            mConnServiceLatch = new CountDownLatch(1);
            // サービス接続
            if (bindIdAppServiceCustom()) {
                // 接続待ち合わせ
                mConnServiceLatch.await();
                // The field is read once into a local, so a disconnect that clears the field after
                // this check cannot leave the remote call working on null.
                IDimServiceAppServiceCustom serviceCustom = mIdAppServiceCustom;
                if (serviceCustom == null) {
                    return -1;
                }
                // IFの呼び出し
                mCommandLatch = new CountDownLatch(1);
                // The same fully qualified receiver class name fills all four receiver parameters.
                String receiverName = DocomoIdEventReceiver.class.getName();
                int ret = serviceCustom.registServiceWithReceiver(0, mServiceKey,
                        receiverName, receiverName, receiverName, receiverName, mServiceCallback);
                // A zero return means the request was accepted and its result will arrive through
                // onCompleteRegistService; any other value skips the wait.
                if (ret == 0) {
                    // サービスからの返事待ち合わせ
                    mCommandLatch.await();
                } else {
                    mCommandResult = -1;
                }
            }
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete registerService");
        } finally {
            unbindIdAppServiceCustom();
        }
        // The value set by the callback, such as 0 or 2, which prepareStartIdApp treats as
        // registered, or -1 after any local failure.
        return mCommandResult;
    }

    /**
     * サービス確認
     * 
     * @return サービス確認APIのコールバックの戻り値。未接続の場合は-1
     */
    private synchronized int checkService() {
        Logger.debug("checkService");
        // 初期設定
        mCommandResult = -1;
        try {
            mConnServiceLatch = new CountDownLatch(1);
            // サービス接続
            if (bindIdAppService()) {
                // 接続待ち合わせ
                mConnServiceLatch.await();
                // As in registerService, a local copy guards against a disconnect clearing the
                // field between the null check and the call.
                IDimServiceAppService service = mIdAppService;
                if (service == null) {
                    return -1;
                }
                // IFの呼び出し
                mCommandLatch = new CountDownLatch(1);
                int ret = service.checkService(0, mServiceKey, mServiceCallback);
                if (ret == 0) {
                    // サービス確認処理待ち合わせ
                    mCommandLatch.await();
                } else {
                    mCommandResult = -1;
                }
            }
        } catch (InterruptedException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } catch (RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete checkService");
        } finally {
            unbindIdAppService();
        }

        // prepareStartIdApp treats 1 as already registered and -10 as needing registration.
        return mCommandResult;
    }

    /**
     * Creates the executor and fixes mSessionParam and mServiceKey before onResume starts the
     * flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onBackPressedを無効にする
        Utils.registerBackDisableCallback(this);

        // 固定スレッドプールサイズ1のExecutor初期化
        mExecutor = Executors.newSingleThreadExecutor();

        // 初回起動時は、インテントからパラメータ（サービスキー）を取得し、
        // セッションパラメータを生成
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mSessionParam = UUID.randomUUID().toString();
            // Null when the launching intent lacks the extra; the value is passed to the remote
            // calls unchanged.
            mServiceKey = intent.getStringExtra(KEY_SERVICEKEY);
        } else {
            // 再生成されたときは、自身で退避したデータを復旧
            mSessionParam = savedInstanceState.getString(KEY_SESSION_PARAM);
            // On recreation both values come from the saved state, and the intent is not read
            // again.
            mServiceKey = savedInstanceState.getString(KEY_SERVICEKEY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Executorを停止
        Logger.debug("onDestroy mExecutor.shutdownNow");
        // shutdownNow interrupts a running step; its latch wait then throws and its finally block
        // unbinds the service.
        mExecutor.shutdownNow();

        Utils.unregisterBackDisableCallback(this);
    }

    /**
     * 画面復帰時のデータ保持のため、必要な情報をキャッシュ
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SESSION_PARAM, mSessionParam);
        outState.putString(KEY_SERVICEKEY, mServiceKey);
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted);
    }

    /**
     * 初回のみID取得アプリ起動準備を開始する
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set before the flow starts, so later resumes of the same instance do not run
        // the flow a second time.
        if (!mAuthorizationStarted) {
            mAuthorizationStarted = true;
            prepareStartIdApp();
        }
    }

    /**
     * 戻るボタンを押下しても何もしない
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * ID取得アプリ起動準備（登録状態確認・インストールチェック含む）をしてdアプリCoreの認可画面を開始する
     */
    private void prepareStartIdApp() {
        // ID取得アプリ状態の事前チェック
        IdAppUtil.IdAppInstallState installState =
                IdAppUtil.getIdAppInstallStateForTokenAndCheck(OIDCBaseActivity.this);

        // The install check runs on the calling thread. The not-installed and needs-update states
        // end with -6000 and -4001 before anything is queued on the executor.
        if (installState == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
            // 未インストール
            errorFinish(-6000);
            return;
        } else if (installState == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
            // アップデートが必要
            errorFinish(-4001);
            return;
        }

        // Worked trace: if checkService returns -10 and registerService then returns -3,
        // errorFinish(-4005) runs. If registration returns 2 instead, startApp runs, and only a
        // non-zero result ends with errorFinish(-999).
        mExecutor.execute(() -> {
            // サービス確認
            int checkServiceResult = checkService();
            if (checkServiceResult == 1) {
                int result = startApp();
                if (result != 0) {
                    errorFinish(-999);
                }
            } else {
                // For check results other than 1: -10 leads to registration, -7 ends with -4002,
                // -12 is passed through unchanged, and anything else ends with -4003.
                int registerServiceResult;
                switch (checkServiceResult) {
                    case -10:
                        // サービス未登録
                        registerServiceResult = registerService();
                        // Registration results 0 and 2 both continue to startApp; -2, -3 and -8
                        // map to -4006, -4005 and -6004, and anything else maps to -4003.
                        if (registerServiceResult == 0 || registerServiceResult == 2) {
                            // 登録成功
                            int result = startApp();
                            if (result != 0) {
                                errorFinish(-999);
                            }
                        } else {
                            switch (registerServiceResult) {
                                case -2:
                                    // サービスキー形式不正
                                    errorFinish(-4006);
                                    return;
                                case -3:
                                    // サービスキー認証エラー
                                    errorFinish(-4005);
                                    return;
                                case -8:
                                    errorFinish(-6004);
                                    return;
                                default:
                                    errorFinish(-4003);
                                    return;
                            }
                        }
                        break;
                    case -7:
                        // サービスキー認証エラー
                        errorFinish(-4002);
                        break;
                    case -12:
                        // dアプリが利用できない
                        errorFinish(checkServiceResult);
                        break;
                    default:
                        errorFinish(-4003);
                        return;
                }
            }

        });
    }

    /**
     * Called on the worker thread while the OIDC service is bound and mIdAppOIDCService is
     * non-null; a non-zero return ends the activity through errorFinish(-999).
     */
    protected abstract int startApi() throws RemoteException;

    /**
     * エラー終了<br>
     * dアプリからの戻りをエラーとして閉じる
     * 
     * @param code エラーコード
     */
    protected void errorFinish(int code) {
        // エラー発生
        Logger.debug("error finished:" + code);
        // The subclass remaps the code first, so the errorCode extra carries the value returned by
        // changeErrorResultCode, not the raw code.
        code = changeErrorResultCode(code);
        Intent guiIntent = new Intent();
        guiIntent.putExtra(KEY_ERROR_CODE, code);

        setErrorResultData(guiIntent);
        // The result code is RESULT_OK even here; the error is carried only in the errorCode
        // extra.
        setResult(RESULT_OK, guiIntent);
        finish();
    }

    /**
     * 各処理（認証、認可など）ごとのエラー処理で、エラーコードを変更する。
     * 
     * @param code エラーコード
     * @return エラーコード
     */
    protected abstract int changeErrorResultCode(int code);

    /**
     * Adds a default extra chosen by the concrete subclass type: empty strings for the auth-token
     * and one-time-token activities, and NO_CHECK (-1) for the two ID-check activities. Any other
     * subclass gets only the error code.
     */
    private void setErrorResultData(Intent intent) {
        // エラー時の結果データを設定
        if (this instanceof OIDCGetAuthTokenActivity) {
            intent.putExtra("auth_token_key", "");
        } else if (this instanceof OIDCGetOneTimeTokenActivity) {
            intent.putExtra("one_time_token_key", "");
        } else if (this instanceof OIDCCheckDAccountIDActivity) {
            // 未チェック状態をセット
            intent.putExtra("d_account_id_check_result",
                    OIDCIDCheckResultCode.NO_CHECK.getValue());
        } else if (this instanceof OIDCCheckOpenIDActivity) {
            // 未チェック状態をセット
            intent.putExtra("open_id_check_result", OIDCIDCheckResultCode.NO_CHECK.getValue());
        } else {
            Logger.debug("Failed to setErrorResultData");

        }
    }
}
