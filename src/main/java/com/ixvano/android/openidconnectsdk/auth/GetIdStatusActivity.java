/*
 * Returns, as an Activity result, the status of one ID as reported by the ID manager app's bound
 * service. onCreate reads the ID, service key and token status code from the start intent or from
 * saved state. The first onResume checks that the app is installed and hands the request to a
 * background thread. That thread binds the service, waits for the connection, calls getIdStatus
 * and unbinds. The answer arrives through the callback stub and finishes the activity with a
 * mapped code, while failures finish it through errorFinish with a negative code.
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
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetIdStatusActivity extends Activity {

    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    private static final String IDAPP_SERVICE = "com.ixvano.android.idmanager.DimServiceAppService";
    private static final String KEY_ID = "ID";
    private static final String KEY_SERVICE_KEY = "SERVICE_KEY";
    private static final String KEY_TOKEN_STATUS_CODE = "TOKEN_STATUS_CODE";
    private static final String KEY_REQUEST_STARTED = "REQUEST_STARTED";
    protected static final String KEY_APP_REQ_ID = "APP_REQ_ID";
    /**
     * Recreated for each bind and counted down by either connection callback. This lets the thread
     * waiting in bindAppServiceApp continue once the service connects or drops.
     */
    private CountDownLatch mConnServiceLatch;
    /**
     * A single-thread executor. startApp is also synchronized, so at most one bind-and-call
     * sequence runs at a time.
     */
    private ExecutorService mExecutor;
    /**
     * Guards onResume so the request starts only once per instance, even though onResume runs
     * again after every pause.
     */
    private boolean mReqStarted = false;
    private boolean mAppServiceBound = false;
    private String mId;
    private String mServiceKey;
    private String mTokenStatusCode;
    /**
     * Request ID passed to getIdStatus and sent back in the callback. It is 0 on a fresh start and
     * restored from saved state otherwise.
     */
    private int mAppReqId;
    protected IDimServiceAppService mIDimServiceAppService;
    /**
     * ServiceConnection for IDmanager.
     */
    private ServiceConnection mAppConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("mIDimServiceAppService.onServiceConnected");
            mIDimServiceAppService = IDimServiceAppService.Stub.asInterface(service);
            mConnServiceLatch.countDown();
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.debug("mIDimServiceAppService.onServiceDisconnected");
            // Leaves the field null, which startApp treats as a failure if the drop happens while
            // it waits.
            mIDimServiceAppService = null;
            mConnServiceLatch.countDown();
        }
    };

    /**
     * IDmanager Callback.
     */
    private final IDimServiceAppCallbacks.Stub mServiceCallback =
            new IDimServiceAppCallbacks.Stub() {
                @Override
                public void onCompleteCheckService(int appReqId, int result, String id, String serviceKey) {
                    // Do nothing!
                }

                @Override
                public void onCompleteRegistService(int appReqId, int result) {
                    // Do nothing!
                }

                @Override
                public void onCompleteGetIdStatus(int appReqId, int result, String id, boolean isDefAccount, boolean hasMsn, boolean authStatus) {
                    Logger.debug("onCompleteGetIdStatus appReqId: ", appReqId + ", result: " + result + ", isDefault: " + isDefAccount + ", hasMsn: " + hasMsn + ", authStatus: " + authStatus);
                    finish(appReqId, result, id, isDefAccount, hasMsn, authStatus);
                }

                @Override
                public void onCompleteGetOneTimePassword(int appReqId, int result, String id, String oneTimePassword, String expireDate) {
                    // Do nothing!
                }

                @Override
                public void onCompleteGetAuthToken(int appReqId, int result, String errorResult, String accessToken, String expireDate) {
                    // Do nothing!
                }
            };

    /**
     * bind app service app.
     */
    private boolean bindAppServiceApp() throws InterruptedException {
        Logger.debug("bindAppServiceApp");
        mConnServiceLatch = new CountDownLatch(1);

        boolean ret = false;
        /* initialize Service intent */
        Intent serviceIntent = new Intent() {{
            setClassName(IDAPP_PACKAGE, IDAPP_SERVICE);
        }};
        try {
            ret = getApplicationContext().bindService(serviceIntent, mAppConnection, Context.BIND_AUTO_CREATE);
            mAppServiceBound = ret;
            if (!ret) {
                Logger.debug("Failed to bindAppServiceApp");
            }
        } catch (SecurityException e) {
            Logger.debugWithStack(e, "Failed to bindAppServiceApp");
        }
        // Only wait for the connection when the bind request was accepted.
        if (ret) {
            // Blocks the background thread, with no timeout, until a connection callback counts
            // the latch down. shutdownNow in onDestroy interrupts the wait, which ends in an
            // InterruptedException.
            mConnServiceLatch.await();
        }
        return ret;
    }

    public static Intent createStartForResultIntent(Context context, String id, String serviceKey, String authStatusCode) {
        return new Intent(context, GetIdStatusActivity.class) {{
            putExtra(KEY_ID, id);
            putExtra(KEY_SERVICE_KEY, serviceKey);
            putExtra(KEY_TOKEN_STATUS_CODE, authStatusCode);
        }};
    }

    private void executeStartApp() {
        // If the app is not installed, the activity ends with -10997. Otherwise the call runs on
        // the executor, because binding waits for connection callbacks that are delivered on the
        // main thread.
        IdAppUtil.IdAppInstallState state = IdAppUtil.getIdAppInstallStateWithoutOidc(this);
        if (state == IdAppUtil.IdAppInstallState.INSTALLED) {
            mExecutor.execute(() -> {
                // Any nonzero return ends the activity with -10999, including the -1 from a failed
                // bind or a missing service.
                if (startApp() != 0) {
                    errorFinish(-10999);
                }
            });
        } else {
            errorFinish(-10997);
        }
    }

    private void finish(int appReqId, int result, String id, boolean isDefault, boolean hasMsn, boolean authStatus) {
        Logger.debug("getIdStatus result: " + result);
        // Only the service result is mapped. The other values are returned as received, still with
        // RESULT_OK.
        int reason = changeResultCode(result);
        Intent resultIntent = new Intent() {{
            putExtra("result", reason);
            putExtra("id", id);
            putExtra("isDefault", isDefault);
            putExtra("hasMsn", hasMsn);
            putExtra("authStatus", authStatus);
        }};
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private synchronized int startApp() {
        // Stays -1 unless getIdStatus is reached, so bind failures and caught exceptions both
        // return -1.
        int ret = -1;

        Logger.debug("GetIdStatusActivity mAppReqId: " + mAppReqId + ", mId: " + mId + ", mServiceKey: " + mServiceKey + ", mTokenStatusCode: " + mTokenStatusCode);
        try {
            if (bindAppServiceApp()) {
                IDimServiceAppService service = mIDimServiceAppService;
                if (service == null) {
                    return -1;
                }
                // Call IDmanager Service.
                ret = service.getIdStatus(mAppReqId, mId, mServiceKey, mTokenStatusCode, mServiceCallback);
            }
        } catch (InterruptedException | RemoteException e) {
            Logger.debugWithStack(e, "Failed to complete getIdStatus");
        } finally {
            unbindAppServiceApp();
        }

        return ret;
    }

    /**
     * unbind app service app.
     */
    private void unbindAppServiceApp() {
        Logger.debug("unbindIdAppServiceCustom");
        // Only a bind that bindService accepted is undone, and clearing the flag makes any later
        // call do nothing.
        if (mAppServiceBound) {
            getApplicationContext().unbindService(mAppConnection);
            mAppServiceBound = false;
            mIDimServiceAppService = null;
        }
    }

    /**
     * Maps service result codes to the values callers read in the result extra. 3 passes through
     * unchanged, and -2, -3, -10 and -12 each become -10000 minus their magnitude; for example, -3
     * gives -10003. Any other value, 0 included, gives -10001.
     */
    protected int changeResultCode(int result) {
        switch (result) {
            case -12:
                return -10012;
            case -10:
                return -10010;
            case 3:
                return 3;
            case -3:
                return -10003;
            case -2:
                return -10002;
            default:
                return -10001;
        }
    }

    /**
     * Failures also return RESULT_OK, so callers must check the result code. The ID is null and
     * all three flags are false.
     */
    protected void errorFinish(int reason) {
        Logger.debug("error finished: " + reason);
        Intent resultIntent = new Intent() {{
            putExtra("result", reason);
            putExtra("id", (String) null);
            putExtra("isDefault", false);
            putExtra("hasMsn", false);
            putExtra("authStatus", false);
        }};
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.registerBackDisableCallback(this);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mAppReqId = 0;
            mId = intent.getStringExtra(KEY_ID);
            mServiceKey = intent.getStringExtra(KEY_SERVICE_KEY);
            mTokenStatusCode = intent.getStringExtra(KEY_TOKEN_STATUS_CODE);
        } else {
            mAppReqId = savedInstanceState.getInt(KEY_APP_REQ_ID, 0);
            mId = savedInstanceState.getString(KEY_ID, null);
            mServiceKey = savedInstanceState.getString(KEY_SERVICE_KEY, null);
            mTokenStatusCode = savedInstanceState.getString(KEY_TOKEN_STATUS_CODE, null);
        }
        // A missing or empty service key ends the activity at once with -10998. Calling finish
        // from onCreate skips onResume, so no request starts.
        if (TextUtils.isEmpty(mServiceKey)) {
            errorFinish(-10998);
        }
        // Created even after that early finish, so onDestroy always has an executor to shut down.
        mExecutor = Executors.newSingleThreadExecutor();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a thread still waiting on the latch. Unregistering the back
        // callback matches its registration in onCreate.
        mExecutor.shutdownNow();
        Utils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mReqStarted) {
            mReqStarted = true;
            executeStartApp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the request inputs so that a recreated activity rebuilds them in the saved-state
        // branch of onCreate.
        outState.putInt(KEY_APP_REQ_ID, mAppReqId);
        outState.putString(KEY_ID, mId);
        outState.putString(KEY_SERVICE_KEY, mServiceKey);
        outState.putString(KEY_TOKEN_STATUS_CODE, mTokenStatusCode);
        outState.putBoolean(KEY_REQUEST_STARTED, mReqStarted);
    }
}
