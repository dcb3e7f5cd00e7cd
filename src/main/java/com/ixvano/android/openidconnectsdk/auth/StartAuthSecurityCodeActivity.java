/*
 * Forwards a request to an external app's security-code screen and returns the outcome to its own
 * caller. The caller builds the launching Intent with createStartForResultIntent. onCreate
 * restores the parameters from the Intent or saved state and checks the service key and option.
 * onResume launches the external screen once, and onActivityResult maps the returned code and ID
 * into the reply. Every exit sets RESULT_OK, and the actual outcome travels in the "result" extra,
 * with fixed negative codes for local errors.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

/**
 * IDアプリのセキュリティコード認証画面を起動し、その結果を呼出し元へ返すActivityです。
 */
public class StartAuthSecurityCodeActivity extends Activity {

    /** IDアプリパッケージ **/
    private static final String IDAPP_PACKAGE = "com.ixvano.android.idmanager";

    /** セキュリティコード起動先クラス名 **/
    private static final String IDAPP_SECURITYCODEAUTH_ACTIVITY = "com.ixvano.android.idmanager.activity.SecurityCodeAuthActivity";

    /** リクエストコード **/
    protected static final String KEY_REQUEST_CODE = "REQUEST_CODE";

    /** ID **/
    private static final String KEY_ID = "ID";

    /** サービスキー **/
    private static final String KEY_SERVICE_KEY = "SERVICE_KEY";

    /**
     * This key is used both for this Activity's parameters and for the Intent sent to the external
     * screen.
     */
    private static final String KEY_OPTION = "OPTION";

    /**
     * Used only in saved state, so that a recreated Activity knows the external screen was already
     * launched.
     */
    private static final String KEY_REQUEST_STARTED = "REQUEST_STARTED";


    private int mRequestCode;

    private String mId;

    private String mServiceKey;

    private String mOption;

    /**
     * Stops onResume from relaunching the external screen each time this Activity returns to the
     * foreground.
     */
    private boolean mReqStarted = false;

    /**
     * The double-brace form builds an anonymous Intent subclass that fills in the extras. The
     * option is passed as a string and validated later in onCreate.
     */
    public static Intent createStartForResultIntent(Activity parent, int requestCode, String id, String serviceKey, String option) {
        return new Intent(parent.getApplicationContext(), StartAuthSecurityCodeActivity.class) {{
            putExtra(KEY_REQUEST_CODE, requestCode);
            putExtra(KEY_ID, id);
            putExtra(KEY_SERVICE_KEY, serviceKey);
            putExtra(KEY_OPTION, option);
        }};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation is blocked both by this callback and by the empty onBackPressed
        // override.
        Utils.registerBackDisableCallback(this);

        // On first creation the parameters come from the launching Intent. After recreation they
        // come from the saved bundle, together with the launch flag.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mRequestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
            mId = intent.getStringExtra(KEY_ID);
            mServiceKey = intent.getStringExtra(KEY_SERVICE_KEY);
            mOption = intent.getStringExtra(KEY_OPTION);
        } else {
            mRequestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, 0);
            mId = savedInstanceState.getString(KEY_ID, null);
            mServiceKey = savedInstanceState.getString(KEY_SERVICE_KEY, null);
            mOption = savedInstanceState.getString(KEY_OPTION, null);
            mReqStarted = savedInstanceState.getBoolean(KEY_REQUEST_STARTED, false);
        }

        // An empty service key ends with -10998.
        if (TextUtils.isEmpty(mServiceKey)) {
            errorFinish(-10998);
        }

        if (!TextUtils.isEmpty(mOption)) {
            // When an option is given it must be exactly "0" or "1". Anything else ends with
            // -10998.
            if (!mOption.equals(String.valueOf(0)) && !mOption.equals(String.valueOf(1))) {
                errorFinish(-10998);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Utils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_REQUEST_CODE, mRequestCode);
        outState.putString(KEY_ID, mId);
        outState.putString(KEY_SERVICE_KEY, mServiceKey);
        outState.putString(KEY_OPTION, mOption);
        outState.putBoolean(KEY_REQUEST_STARTED, mReqStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before launching, so the launch happens at most once per request, even
        // across recreation.
        if (!mReqStarted) {
            mReqStarted = true;
            executeStartApp();
        }
    }

    private void executeStartApp() {
        // If the external app is not installed the result is -10997. If it is installed but cannot
        // be started the result is -10999.
        if (IdAppUtil.getIdAppInstallStateWithoutOidc(StartAuthSecurityCodeActivity.this) == IdAppUtil.IdAppInstallState.INSTALLED) {
            if (!startApp()) {
                this.errorFinish(-10999);
            }
        } else {
            this.errorFinish(-10997);
        }
    }

    /**
     * IDアプリでセキュリティコードを入力する画面を起動します。
     * @return 正常時はtrue
     */
    private boolean startApp() {
        Logger.debug("StartAuthSecurityCodeActivity mRequestCode: " + mRequestCode + ", mId: " + mId + ", mServiceKey: " + mServiceKey + ", mOption: " + mOption);
        boolean ret = true;

        try {
            final Intent intent = new Intent() {{
                putExtra(KEY_SERVICE_KEY, mServiceKey);
                putExtra(KEY_ID, mId);
                setClassName(IDAPP_PACKAGE, IDAPP_SECURITYCODEAUTH_ACTIVITY);
            }};
            if (!TextUtils.isEmpty(mOption)) {
                // This parse cannot meet a value other than 0 or 1 when onCreate has accepted the
                // option.
                int option = Integer.parseInt(mOption);
                intent.putExtra(KEY_OPTION, option);
            }

            // The caller's request code is reused for the external screen.
            startActivityForResult(intent, mRequestCode);
        } catch (Exception e) {
            // Any exception, including the target Activity not being found, is reported as a
            // launch failure.
            ret = false;
            Logger.debugWithStack(e, "Failed to startApp");
        }
        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A result that arrives after this Activity has started finishing is ignored.
        if (isFinishing()) {
            return;
        }

        // The ID is null when the external screen returned no data.
        String id = data != null ? data.getStringExtra(KEY_ID) : null;
        Logger.debug("onCompleteStartAuthSecurityCode requestCode: ", requestCode + ", resultCode: " + resultCode
                     + ", id: " + id);

        finish(resultCode, id);
    }

    protected void errorFinish(int resultCode) {
        Logger.debug("error finished: " + resultCode);

        final int result = resultCode;

        // Local errors pass their code through without mapping and always report a null ID.
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("result", result);
            putExtra("id", (String)null);
        }});

        finish();
    }

    private void finish(int resultCode, String id) {
        Logger.debug("startAuthSecurityCode result: " + resultCode);

        // The external screen's code is translated before it is sent back, for example -3 becomes
        // -10003.
        int result = changeResultCode(resultCode);

        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("result", result);
            putExtra("id", id);
        }});

        finish();
    }

    /**
     * セキュリティコード周りのResultコードをOpenID Connectのリザルトコードに変換します。
     *
     * @param resultCode セキュリティコード引継ぎのResultコード
     * @return OpenID ConnectのResultコード
     */
    protected int changeResultCode(int resultCode) {
        // The listed codes keep their magnitude with 10000 added to it, so -12 becomes -10012 and
        // 0 stays 0. Any other code, such as -1 or a positive value, becomes -10001.
        switch (resultCode) {
        case 0:
            return 0;
        case -2:
            return -10002;
        case -3:
            return -10003;
        case -4:
            return -10004;
        case -5:
            return -10005;
        case -10:
            return -10010;
        case -11:
            return -10011;
        case -12:
            return -10012;
        case -14:
            return -10014;
        default:
            return -10001;
        }
    }
}
