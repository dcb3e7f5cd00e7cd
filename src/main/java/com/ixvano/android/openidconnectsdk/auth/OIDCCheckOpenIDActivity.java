/*
 * Asks the service to check an open ID and returns the verdict to the caller as an activity
 * result. createStartForResultIntent packs the service key and the open ID. onCreate fills the
 * inherited mOpenId from the Intent or from saved state, and ends with errorFinish(-999) when it
 * is empty. startApi passes mOpenId, mServiceKey and mSessionParam to checkOpenIDOIDC. The stub's
 * onCompleteCheckOpenIDOIDC checks the returned session parameter, then finish(int,int) returns
 * errorCode and the check result and closes the activity.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class OIDCCheckOpenIDActivity extends OIDCBaseActivity {

    // OPEN ID
    private static final String KEY_OPEN_ID = "open_id_key";
    // OPEN ID check引数キー名
    protected static final String KEY_OPEN_ID_CHECK_RESULT = "open_id_check_result";

    /**
     * callback
     */
    private IDimServiceAppOIDCCallbacks mIDimServiceAppOIDCCallbacks = new IDimServiceAppOIDCCallbacks.Stub() {
        // This is the only callback with a body; the other completions belong to requests this
        // activity never starts.
        @Override
        public void onCompleteCheckOpenIDOIDC(int resultCode, int checkResultCode, String sessionParam) throws RemoteException {
            Logger.debug("onCompleteCheckOpenIDOIDC sessionParamcheck before errorCode :","" + resultCode + " ,checkResultCode :" + checkResultCode + " ,sessionParam :" + sessionParam);
            // sessionParam must equal the value sent with the request. A different or null value
            // turns the reply into error -9003 with NO_CHECK, so a reply to another request is not
            // passed on as this one's answer.
            if(!mSessionParam.equals(sessionParam)){
                Logger.error("sessionParam no match.");
                resultCode = -9003;
                checkResultCode = OIDCIDCheckResultCode.NO_CHECK.getValue();
            }
            Logger.debug("onCompleteCheckOpenIDOIDC sessionParamcheck after errorCode :","" + resultCode + " ,checkResultCode :" + checkResultCode + " ,sessionParam :" + sessionParam);
            // Both the matching and the mismatched path end the activity here.
            finish(resultCode,checkResultCode);
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteSetHasIdInductionOIDC(int resultCode, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteUpdateExecutionIdInductionOIDC(int resultCode, int checkResultCode, String sessionParam)
                throws RemoteException {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int resultCode, String authToken, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteCheckDAccountIDOIDC(int resultCode,
                                                  int checkResultCode, String sessionParam)
                throws RemoteException {
        }
    };

    /**
     * Activity起動処理
     *
     * @param context    (Required) Application context of user.
     * @param serviceKey (Required) service key.
     * @param openID     (Required)
     * @return Activity起動用Intent
     */
    public static Intent createStartForResultIntent(Context context, String serviceKey, String openID) {
        // The open ID is stored under KEY_OPEN_ID, and onCreate reads it back from there on first
        // launch.
        Intent intent = new Intent(context, OIDCCheckOpenIDActivity.class);
        intent.putExtra("SERVICE_KEY", serviceKey);
        intent.putExtra(KEY_OPEN_ID, openID);
        return intent;
    }

    /**
     * 結果通知
     *
     * @param resultCode      結果
     * @param checkResultCode チェック結果
     */
    private void finish(int resultCode, int checkResultCode) {
        Logger.debug("OpenID finished resultCode:" + resultCode + " ,checkResultCode:" + checkResultCode);
        Intent intent = new Intent();
        intent.putExtra("errorCode", resultCode);
        intent.putExtra(KEY_OPEN_ID_CHECK_RESULT, checkResultCode);
        // RESULT_OK is set here regardless of resultCode, so the caller tells success from failure
        // by the errorCode extra and KEY_OPEN_ID_CHECK_RESULT.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected int changeErrorResultCode(int resultCode) {
        // Result codes are mapped by Utils.changeResultcodeActivity, with this activity passed as
        // the first argument.
        return Utils.changeResultcodeActivity(this, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* 共通親のコール */
        super.onCreate(savedInstanceState);
        /* 引数取得 */
        if (savedInstanceState == null) {
            // The saved state takes priority after recreation, because onSaveInstanceState writes
            // mOpenId under the same key.
            mOpenId = getIntent().getStringExtra(KEY_OPEN_ID);
        } else {
            mOpenId = savedInstanceState.getString(KEY_OPEN_ID);
        }

        /* 引数チェック */
        if (TextUtils.isEmpty(mOpenId)) {
            // Unlike the dAccountID check, an empty open ID goes through the inherited errorFinish
            // with -999 rather than through finish(int,int), so no KEY_OPEN_ID_CHECK_RESULT is set
            // on this path.
            Logger.debug("getOpenID Error");
            /* 引数が無い場合はエラー終了 */
            errorFinish(-999);
        }
    }

    @Override
    synchronized protected int startApi() throws RemoteException {
        // The answer comes back asynchronously through mIDimServiceAppOIDCCallbacks; this return
        // value is only the service call's immediate result.
        return mIdAppOIDCService.checkOpenIDOIDC(mServiceKey, mOpenId, mSessionParam, mIDimServiceAppOIDCCallbacks);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves mOpenId so that a recreated activity checks the same ID.
        outState.putString(KEY_OPEN_ID, mOpenId);
    }
}
