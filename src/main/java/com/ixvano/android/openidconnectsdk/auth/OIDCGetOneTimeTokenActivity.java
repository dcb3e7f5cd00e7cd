/*
 * Obtains a one-time token from the service and returns it to the caller as an activity result.
 * createStartForResultIntent stores only the service key. startApi passes the inherited
 * mServiceKey and mSessionParam to getOneTimeTokenOIDC. The stub's onCompleteGetOneTimeTokenOIDC
 * checks that the returned session parameter matches mSessionParam. finish(int,String) then sets
 * errorCode and the token in the result Intent and closes the activity.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class OIDCGetOneTimeTokenActivity extends OIDCBaseActivity {

    // one time token Key.
    protected static final String KEY_ONE_TIME_TOKEN = "one_time_token_key";

    /**
     * callback
     */
    private IDimServiceAppOIDCCallbacks miDimServiceAppOIDCCallbacks = new IDimServiceAppOIDCCallbacks.Stub() {
        // Of all the callbacks, only this one acts; the activity starts no other request, so the
        // remaining completions stay empty.
        @Override
        public void onCompleteGetOneTimeTokenOIDC(int errorCode, String oneTimeToken, String sessionParam) throws RemoteException {
            Logger.debug("onCompleteGetOneTimeTokenOIDC sessionParamcheck before errorCode :","" + errorCode + " ,sessionParam :" + sessionParam);
            // A reply carrying a different or null sessionParam is not accepted as this request's
            // answer: the code becomes -8003 and the token is replaced by an empty string.
            if(!mSessionParam.equals(sessionParam)){
                errorCode = -8003;
                oneTimeToken = "";
                Logger.error("sessionParam no match.");
            }
            Logger.debug("onCompleteGetOneTimeTokenOIDC sessionParamcheck after errorCode :","" + errorCode + " ,sessionParam :" + sessionParam);
            // Both the matching and the mismatched path end the activity here.
            finish(errorCode, oneTimeToken);
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int errorCode, int checkResultCode, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteSetHasIdInductionOIDC(int errorCode, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int errorCode, String authToken, String sessionParam) throws RemoteException {
        }
        @Override
        public void onCompleteUpdateExecutionIdInductionOIDC(int errorCode, int checkResultCode, String sessionParam)
                throws RemoteException {
        }

        @Override
        public void onCompleteCheckDAccountIDOIDC(int errorCode,
                                                  int checkResultCode, String sessionParam)
                throws RemoteException {
        }
    };

    /**
     * Activity起動処理
     *
     * @param context    (Required) Application context of user.
     * @param serviceKey (Required) service key.
     * @return Activity起動用Intent
     */
    public static Intent createStartForResultIntent(Context context, String serviceKey) {
        Intent intent = new Intent(context, OIDCGetOneTimeTokenActivity.class);
        intent.putExtra("SERVICE_KEY", serviceKey);
        return intent;
    }

    /**
     * 結果通知
     *
     * @param resultCode   Result code.
     * @param oneTimeToken one time token.
     */
    private void finish(int resultCode, String oneTimeToken) {
        Logger.debug("oneTimeToken finished resultCode :" + resultCode);
        Intent intent = new Intent();
        intent.putExtra("errorCode", resultCode);
        intent.putExtra(KEY_ONE_TIME_TOKEN, oneTimeToken);
        // This method always reports RESULT_OK, so the caller relies on the errorCode extra to
        // know whether KEY_ONE_TIME_TOKEN holds a usable token.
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
    synchronized protected int startApi() throws RemoteException {
        // Only starts the request; the token comes back asynchronously through
        // miDimServiceAppOIDCCallbacks.
        return mIdAppOIDCService.getOneTimeTokenOIDC(mServiceKey, mSessionParam, miDimServiceAppOIDCCallbacks);
    }

}
