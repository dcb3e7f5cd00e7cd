/*
 * Runs one check of a dAccountID against the service as an activity started for result. A caller
 * builds the launch Intent with createStartForResultIntent. onCreate reads the ID from that
 * Intent, or from saved state after recreation. startApi sends the ID with the inherited
 * mServiceKey and mSessionParam to checkDAccountIDOIDC. The service answers through the stub
 * callback, which compares the returned session parameter with mSessionParam before
 * finish(int,int) puts errorCode and the check result into the result Intent and closes the
 * activity.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class OIDCCheckDAccountIDActivity extends OIDCBaseActivity {
    // d account ID
    private static final String KEY_DACCOUNT_ID = "d_account_id_key";
    // check引数キー名
    protected static final String KEY_DACCOUNT_ID_CHECK_RESULT = "d_account_id_check_result";
    //d account ID
    private String mDAccountID;

    /**
     * callback
     */
    private IDimServiceAppOIDCCallbacks mIDimServiceAppOIDCCallbacks = new IDimServiceAppOIDCCallbacks.Stub() {
        // Only onCompleteCheckDAccountIDOIDC does any work, because this activity starts only the
        // dAccountID check; the other completions are left empty and ignored.
        @Override
        public void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) throws RemoteException {
        }
        @Override
        public void onCompleteCheckDAccountIDOIDC(int resultCode, int checkResultCode, String sessionParam) throws RemoteException {
            Logger.debug("onCompleteCheckDAccountIDOIDC sessionParamcheck before errorCode :","" + resultCode + " ,checkResultCode :" + checkResultCode + " ,sessionParam :" + sessionParam);
            // A reply whose sessionParam differs from the one this activity sent, including a null
            // one, is not taken as the answer to this request: it becomes error -9003 with
            // NO_CHECK.
            if(!mSessionParam.equals(sessionParam)){
                Logger.error("sessionParam no match.");
                resultCode = -9003;
                checkResultCode = OIDCIDCheckResultCode.NO_CHECK.getValue();
            }
            Logger.debug("onCompleteCheckDAccountIDOIDC sessionParamcheck after errorCode :","" + resultCode + " ,checkResultCode :" + checkResultCode + " ,sessionParam :" + sessionParam);
            // Both the matching and the mismatched path end the activity here.
            finish(resultCode, checkResultCode);
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int resultCode, int checkResultCode, String sessionParam) throws RemoteException {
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
    };

    /**
     * Activity起動処理
     * @param context (Required) Application context of user.
     * @param serviceKey (Required) service key.
     * @param dAccountID (Required)
     * @return Activity起動用Intent
     */
    public static Intent createStartForResultIntent(Context context, String serviceKey, String dAccountID){
        // The service key goes under the literal extra name SERVICE_KEY, and the ID goes under
        // KEY_DACCOUNT_ID, which onCreate reads back.
        Intent intent = new Intent(context, OIDCCheckDAccountIDActivity.class);
        intent.putExtra("SERVICE_KEY", serviceKey);
        intent.putExtra(KEY_DACCOUNT_ID, dAccountID);
        return intent;
    }

    /**
     * 結果通知
     * @param resultCode 結果
     * @param checkResultCode チェック結果
     */
    private void finish(int resultCode, int checkResultCode){
        Logger.debug("dAccount finished resultCode:" + resultCode + " ,checkResultCode:" + checkResultCode);
        Intent intent = new Intent();
        intent.putExtra("errorCode", resultCode);
        intent.putExtra(KEY_DACCOUNT_ID_CHECK_RESULT, checkResultCode);
        // This method always sets RESULT_OK, even when resultCode is an error, so the caller must
        // read the errorCode extra and KEY_DACCOUNT_ID_CHECK_RESULT to learn the outcome.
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
        if(savedInstanceState == null){
            // On first launch the ID comes from the launching Intent. After recreation it comes
            // from the state that onSaveInstanceState stored under the same key.
            mDAccountID = getIntent().getStringExtra(KEY_DACCOUNT_ID);
        }else{
            mDAccountID = savedInstanceState.getString(KEY_DACCOUNT_ID);
        }
        /* 引数チェック */
        if(TextUtils.isEmpty(mDAccountID)){
            // A null or empty ID is answered at once with error -1 and NO_CHECK, without calling
            // the service.
            finish(-1, OIDCIDCheckResultCode.NO_CHECK.getValue());
        }
    }

    @Override
    synchronized protected int startApi() throws RemoteException {
        // Only sends the request; the check result arrives later through
        // mIDimServiceAppOIDCCallbacks, and the int returned here is the service call's own return
        // value.
        return mIdAppOIDCService.checkDAccountIDOIDC(mServiceKey, mDAccountID, mSessionParam, mIDimServiceAppOIDCCallbacks);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the ID across recreation so that onCreate can restore it without the Intent.
        outState.putString(KEY_DACCOUNT_ID, mDAccountID);
    }
}
