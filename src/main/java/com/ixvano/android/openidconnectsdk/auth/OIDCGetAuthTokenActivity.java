/*
 * Fetches an auth token from the service and hands it to the caller as an activity result. The
 * launch Intent carries only the service key, so no argument check or saved state is needed.
 * startApi calls getAuthTokenOIDC with the inherited mServiceKey and mSessionParam. The stub's
 * onCompleteGetAuthTokenOIDC compares the returned session parameter with mSessionParam, and
 * finish(int,String) puts errorCode and the token into the result Intent before closing.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class OIDCGetAuthTokenActivity extends OIDCBaseActivity {

    // auth token key
    protected static final String KEY_AUTH_TOKEN = "auth_token_key";

    /**
     * Callback
     */
    private IDimServiceAppOIDCCallbacks miDimServiceAppOIDCCallbacks = new IDimServiceAppOIDCCallbacks.Stub() {
        // Only onCompleteGetAuthTokenOIDC has a body; replies to the other requests are ignored.
        @Override
        public void onCompleteGetOneTimeTokenOIDC(int errorCode, String oneTimeToken, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int errorCode, int checkResultCode, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteSetHasIdInductionOIDC(int errorCode, String sessionParam) throws RemoteException {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int resultCode, String authToken, String sessionParam) throws RemoteException {
            Logger.debug("onCompleteGetAuthTokenOIDC sessionParamcheck before errorCode :","" + resultCode + " ,sessionParam :" + sessionParam);
            // A sessionParam that differs from the sent one, or is null, discards the token: the
            // result becomes -8003 with an empty string.
            if(!mSessionParam.equals(sessionParam)){
                resultCode = -8003;
                authToken = "";
                Logger.error("sessionParam no match.");
            }
            Logger.debug("onCompleteGetAuthTokenOIDC sessionParamcheck after errorCode :","" + resultCode + " ,sessionParam :" + sessionParam);
            // Both the matching and the mismatched path end the activity here, returning the token
            // or the empty string.
            finish(resultCode, authToken);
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
     * @param context    (Required) context of user.
     * @param serviceKey (Required) service key.
     * @return Activity起動Intent
     */
    public static Intent createStartForResultIntent(Context context, String serviceKey) {
        Intent intent = new Intent(context, OIDCGetAuthTokenActivity.class);
        intent.putExtra("SERVICE_KEY", serviceKey);
        return intent;
    }

    /**
     * 結果通知
     *
     * @param resultCode Result code.
     * @param authToken auth token.
     */
    private void finish(int resultCode, String authToken) {
        Logger.debug("authToken finished resultCode :" + resultCode);
        Intent intent = new Intent();
        intent.putExtra("errorCode", resultCode);
        intent.putExtra(KEY_AUTH_TOKEN, authToken);
        // RESULT_OK is set even for error codes, so the caller checks the errorCode extra before
        // using KEY_AUTH_TOKEN.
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
        // The token arrives later through miDimServiceAppOIDCCallbacks; the int returned here is
        // the call's immediate result only.
        return mIdAppOIDCService.getAuthTokenOIDC(mServiceKey, mSessionParam, miDimServiceAppOIDCCallbacks);
    }
}
