/*
 * Links an app to a separate ID app by four routes: activity launches, a content-provider query,
 * an AIDL service call and broadcast intents. A single shared instance holds the callback and
 * event listener that these routes report to. identityVerificationRequest stores the caller's
 * callback before calling the service, and the binder callback dimCallback later reads it to
 * deliver the converted result. Broadcasts passed to onReceive are mapped to ID event types and
 * sent on to the registered listener.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks21s;
import com.ixvano.android.idmanager.IDimServiceAppService21s;
import com.ixvano.android.oidcsdk.auth.AuthorizationManager;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class IdAppServiceBridge {
    //region field
    private static final String TAG = IdAppServiceBridge.class.getSimpleName();
    /**
     * Holds the one shared bridge; getInstance fills it on first use and hasInstance only checks
     * whether it is filled.
     */
    private static final AtomicReference<IdAppServiceBridge> INSTANCE_REF = new AtomicReference<>();

    protected static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";
    protected static final String IDAPP_URI_GETSTATEIDSETTING = "content://" + IDAPP_PACKAGE +
            ".idstateprovider/id_state";
    /**
     * The action strings below are matched in onReceive to choose an ID event type.
     */
    protected static final String ACTION_AUTHENTICATED = IDAPP_PACKAGE +
            ".action.DOCOMOID_AUTHENTICATED";
    protected static final String ACTION_LINKED_LINE = IDAPP_PACKAGE +
            ".action.DOCOMOID_LINKED_LINE";
    protected static final String ACTION_INVALIDATE = IDAPP_PACKAGE +
            ".action.DOCOMOID_INVALIDATE";
    protected static final String ACTION_SET_DEFAULT = IDAPP_PACKAGE +
            ".action.DOCOMOID_SET_DEFAULT";
    protected static final String ACTION_REMOVED = IDAPP_PACKAGE +
            ".action.DOCOMOID_REMOVED";
    protected static final String ACTION_SERVICEAPP_REMOVED = IDAPP_PACKAGE +
            ".action.SERVICEAPP_REMOVED";

    /**
     * Fully qualified class name for an explicit launch into the ID app's package from
     * showFidoLinkSettings.
     */
    protected static final String IDAPP_FIDOLINKSETTINGSACTIVITY = IDAPP_PACKAGE + ".activity.FidoLinkSettingsActivity";

    /**
     * アプリケーションコンテキスト
     */
    protected Context mContext;
    /**
     * Set by each identityVerificationRequest call and read by dimCallback, so a newer request
     * replaces the callback that later results are sent to.
     */
    private IdentityVerificationRequestCallback mCallback = null;
    /**
     * Receives the events mapped in onReceive; null means incoming broadcasts are dropped after
     * mapping.
     */
    private AuthorizationManager.IdEventListener mIdEventListener;
    //endregion

    //region constructor
    private IdAppServiceBridge(Context context) {
        // Callers pass the application context through getInstance, so the shared instance does
        // not hold onto an activity.
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the stored instance and ignore
     * their argument.
     */
    public static IdAppServiceBridge getInstance(final Context context) {
        IdAppServiceBridge instance = INSTANCE_REF.get();
        if (instance == null) {
            instance = new IdAppServiceBridge(context.getApplicationContext());
            INSTANCE_REF.set(instance);
        }
        return instance;
    }

    public static boolean hasInstance() {
        return INSTANCE_REF.get() != null;
    }
    //endregion

    // IDアプリの結果コードをSDKのエラーコードに変換する
    protected int changeResultCode(int codeFromIDappService) {
        // Codes not listed fall to the default, so an unknown code such as -7 becomes -12008, the
        // same as -1; for example -10 becomes -4010 and 0 stays 0.
        switch (codeFromIDappService) {
            case 0:
                return 0;
            case -1:
                return -12008;
            case -2:
                return -12007;
            case -3:
                return -12006;
            case -4:
                return -12004;
            case -5:
                return -12003;
            case -10:
                return -4010;
            case -11:
                return -12002;
            case -12:
                return -12001;
            case -14:
                return -12005;
            default:
                return -12008;
        }
    }

    public void getIdStatus(Activity activity, int requestId, String appName,
                            String returnPermissonOnlyToIDapp,
                            String returnPermissonPathOnlyToIDapp) {
        // The status result comes back to the given activity's onActivityResult under requestId,
        // not through this bridge.
        Intent intent = GetIdStatusActivity.createStartForResultIntent(mContext, appName,
                returnPermissonOnlyToIDapp,
                returnPermissonPathOnlyToIDapp);

        activity.startActivityForResult(intent, requestId);
    }


    public AuthorizationManager.IdSettingState getStateIdSetting() {
        AuthorizationManager.IdSettingState ret = null;
        Cursor cur = null;
        try {
            Context context = mContext;
            Uri uri = Uri.parse(IDAPP_URI_GETSTATEIDSETTING);
            long id = 0;
            // Appending id 0 adds "/0" to the path, so a single row is requested.
            uri = ContentUris.withAppendedId(uri, id);
            ContentResolver resolver = context.getContentResolver();
            cur = resolver.query(uri, null, null, null, null);
            if (cur != null) {
                // Only the first row is read; its id_state and bio_state columns become the
                // returned setting state.
                cur.moveToFirst();
                int idState = cur.getInt(cur.getColumnIndex("id_state"));
                int bioSatate = cur.getInt(cur.getColumnIndex("bio_state"));
                ret = new AuthorizationManager.IdSettingState(idState, bioSatate);
            }
        } catch (Exception e) {
            // Any failure, including a missing provider or column, is logged and the method
            // returns null, as it also does when the query gives no cursor.
            Logger.debugWithStack(e, "Failed to getStateIdSetting");
        } finally {
            if (cur != null) {
                // Closing in finally frees the cursor whether reading succeeded or threw.
                cur.close();
            }
        }
        return ret;
    }

    /**
     * IDアプリからの結果通知を受けるコールバック
     */
    protected IDimServiceAppCallbacks21s dimCallback = new IDimServiceAppCallbacks21s.Stub() {
        @Override
        public void onCompleteIdentityVerification(
                int requestId, int resultCode, String loginHint, String encryptedUseridHint, String requestDataKey
        ) {
            // Runs when the ID app returns a result through the binder; the raw code is converted
            // with changeResultCode before it is forwarded.
            final String methodName = "onCompleteIdentityVerification";
            final String methodSignature = null;
            Logger.enter(TAG, methodName, methodSignature, requestId, resultCode,
                    loginHint, encryptedUseridHint, requestDataKey);
            int error = changeResultCode(resultCode);
            // Reading the field into a local once means the null check and the call use the same
            // callback even if the field changes meanwhile.
            IdentityVerificationRequestCallback callback = mCallback;
            if(callback != null) {
                callback.onCompleteIdentityVerification(requestId, error, loginHint, encryptedUseridHint, requestDataKey);
            }
            Logger.exit(TAG, methodName, methodSignature);
        }

        /**
         * 未使用
         */
        @Override
        public void onCompleteGetIdStatus(int requestId, int resultCode, String responseCode,
                                          boolean bPaymentStatus, boolean bMobileIdStatus,
                                          boolean bDcmdIdStatus) {
            // 未使用
        }
        /**
         * 未使用
         */
        public void onCompleteGetAuthToken(int requestId, int resultCode, String loginHint,
                                                 String encryptedUseridHint, String requestDataKey) {
            // 未使用
        }

        /**
         * 未使用
         */
        public void onCompleteGetOneTimePassword(int requestId, int resultCode, String encryptedOTPValue, String encryptedOTPExpire, String requestDataKey) {
            // 未使用
        }

        /**
         * 未使用
         */
        public void onCompleteCheckService(int requestId, int resultCode, String responseCode, String fidocAttoken) {
            // 未使用
        }

        /**
         * 未使用
         */
        public void onCompleteVerifyReceiptInfo(int requestId, int resultCode, String responseCode) {
            // 未使用
        }

        /**
         * 未使用
         */
        public void onCompleteRegistService(int requestId, int resultCode) {
            // 未使用
        }
    };


    public void identityVerificationRequest(int requestId,
                                            String mndtInfo,
                                            String activityTitle,
                                            int timeOutSeconds,
                                            String requestDataKey,
                                            IDimServiceAppService21s service,
                                            IdentityVerificationRequestCallback callback) {
        final String methodName = "identityVerificationRequest";
        final String methodSignature = null;
        Logger.enter(TAG, methodName, methodSignature, requestId, mndtInfo, activityTitle, timeOutSeconds, requestDataKey, service, callback);
        // The callback is stored first so that the rejection below, and any later binder result,
        // both reach it.
        mCallback = callback;
        // Only timeouts of 0 or 1 pass, so a value like 30 is rejected; rejections report -1
        // directly, without going through changeResultCode.
        if (TextUtils.isEmpty(activityTitle)
                || service == null
                || (timeOutSeconds != 0 && 1 != timeOutSeconds)) {
            mCallback.onCompleteIdentityVerification(requestId, -1, null, null, requestDataKey);
            Logger.exit(TAG, methodName, methodSignature);
            return;
        }
        // dimCallback is handed to the service so that its result comes back through the stub
        // above.
        IDimServiceAppCallbacks21s idimServiceCallback = dimCallback;
        if (idimServiceCallback != null) {
            try {
                // A non-zero return means the ID app did not accept the request and is reported as
                // -999. A RemoteException is logged and also reported to the callback as -999.
                int ret = service.identityVerificationRequest(requestId, mndtInfo, activityTitle, timeOutSeconds, requestDataKey, idimServiceCallback);
                if (ret != 0) {
                    mCallback.onCompleteIdentityVerification(requestId, -999, null, null, requestDataKey);
                }
            } catch (RemoteException e) {
                Logger.error(TAG, methodName, this, e);
                mCallback.onCompleteIdentityVerification(requestId, -999, null, null, requestDataKey);
            }
        } else {
            // With no binder callback available the request is not sent and is reported as -999.
            mCallback.onCompleteIdentityVerification(requestId, -999, null, null, requestDataKey);
        }
        Logger.exit(TAG, methodName, methodSignature);
    }

    public void startAuthSecurityCode(final Activity activity,
                                      final int requestId,
                                      final String noticeTitle,
                                      final String noticeContent,
                                      final String txid) {
        // The intent is built from the activity, and the result comes back to that activity under
        // requestId.
        Intent intent = StartAuthSecurityCodeActivity.createStartForResultIntent(activity, requestId, noticeTitle, noticeContent, txid);
        activity.startActivityForResult(intent, requestId);
    }

    public void registerIdEventListener(final AuthorizationManager.IdEventListener listener) {
        mIdEventListener = listener;
    }

    public void unregisterIdEventListener() {
        mIdEventListener = null;
    }

    public void onReceive(final Intent intent) {
        // The action decides the event type; actions not listed leave the type null, and then no
        // event is sent.
        final String action = intent.getAction();
        Logger.debug("IdAppServiceBridge.onReceive(%s) action=%s", intent, action);
        final AuthorizationManager.IdEventType idEventType;
        switch (action) {
            case ACTION_LINKED_LINE:
                idEventType = AuthorizationManager.IdEventType.DOCOMOID_LINKED_LINE;
                break;
            case ACTION_INVALIDATE:
                idEventType = AuthorizationManager.IdEventType.DOCOMOID_INVALIDATE;
                break;
            case ACTION_SET_DEFAULT:
                idEventType = AuthorizationManager.IdEventType.DOCOMOID_SET_DEFAULT;
                // CALLER_FLAG is removed and put back only when it is 0 or 1, so any other value,
                // for example 5, leaves the intent without it.
                final int callerFlag = intent.getIntExtra("CALLER_FLAG", -1);
                if (callerFlag != -1) {
                    intent.removeExtra("CALLER_FLAG");
                    if (callerFlag == 1) {
                        intent.putExtra("CALLER_FLAG", 1);
                    } else if (callerFlag == 0) {
                        intent.putExtra("CALLER_FLAG", 0);
                    }
                }
                break;
            case ACTION_REMOVED:
                idEventType = AuthorizationManager.IdEventType.DOCOMOID_REMOVED;
                break;
            case ACTION_AUTHENTICATED:
                idEventType = AuthorizationManager.IdEventType.DOCOMOID_AUTHENTICATED;
                break;
            case ACTION_SERVICEAPP_REMOVED:
                idEventType = AuthorizationManager.IdEventType.SERVICEAPP_REMOVED;
                // REASON is handled like CALLER_FLAG: values other than 0 or 1 are removed and not
                // put back.
                int reason = intent.getIntExtra("REASON", -1);
                if (reason != -1) {
                    intent.removeExtra("REASON");
                    if (reason == 0) {
                        intent.putExtra("REASON", 0);
                    } else if (reason == 1) {
                        intent.putExtra("REASON", 1);
                    }
                }
                break;
            default:
                idEventType = null;
        }

        // The action is cleared before the listener gets the intent, so the listener goes by
        // idEventType and the remaining extras.
        intent.setAction(null);
        if (mIdEventListener != null && idEventType != null) {
            mIdEventListener.onIdEvent(idEventType, intent);
        }
    }

    public int showFidoLinkSettings(final Activity activity) {
        // -10997 is returned when the ID app is not reported as installed, so no launch is tried.
        int ret = -10997;
        if (IdAppUtil.getIdAppInstallStateWithoutOidc(activity) == IdAppUtil.IdAppInstallState.INSTALLED) {
            try {
                // The anonymous Intent subclass sets an explicit component in its initializer, so
                // only the ID app's settings activity is started.
                activity.startActivity(new Intent() {
                                           {
                                               setClassName(IDAPP_PACKAGE, IDAPP_FIDOLINKSETTINGSACTIVITY);
                                           }
                                       }
                );
                ret = 0;
            } catch (Exception e) {
                Logger.debugWithStack(e, "Failed to showFidoLinkSettings");
                // Any launch failure is logged and reported as -10999 rather than thrown to the
                // caller.
                ret = -10999;
            }
        }
        return ret;
    }

    /**
     * Implemented by callers of identityVerificationRequest; resultCode is -1 or -999 for local
     * failures, or a changeResultCode value when the result comes from the ID app.
     */
    public interface IdentityVerificationRequestCallback {
        void onCompleteIdentityVerification(int requestId, int resultCode, String loginHint, String encryptedUseridHint, String requestDateKey);
    }
}
