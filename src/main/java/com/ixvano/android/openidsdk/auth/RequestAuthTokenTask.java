/*
 * Gets a one-time password from the account manager app as a background task, using two bound AIDL
 * interfaces. doInBackgroundSafe first calls checkService, which binds, asks for the service
 * status, checks the manager's protocol version and, if the service key is unregistered, registers
 * it through the custom interface. It then calls requestAuthToken, which binds again and requests
 * the password. Each bind waits on conServiceQue until onServiceConnected signals, and each remote
 * request waits on resultQueue for the callback's result code, so the asynchronous replies run as
 * sequential steps. A failure sets a detail code and ends the task with null.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvano.android.idmanager.IDimServiceAppCallbacks;
import com.ixvano.android.idmanager.IDimServiceAppService;
import com.ixvano.android.idmanager.IDimServiceAppServiceCustom;

import java.net.HttpURLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * トークン取得を行うためのクラス
 */
class RequestAuthTokenTask extends AbstractAuthTask {

    /**
     * dアカウント管理アプリへのリクエストに付与するリクエストID。
     */
    private static final int APP_REQUEST_ID = 0;

    /**
     * Set as the intent action so that the same service class hands out the custom interface
     * instead of the standard one.
     */
    private static final String CUSTOM_SERVICE_ACTION = "DimServiceAppServiceCustom";
    private static final String PACKAGE_ID_MANAGER = "com.ixvano.android.idmanager";//管理アプリ
    private static final String CLASS_ID_MANAGER = "com.ixvano.android.idmanager.DimServiceAppService";//管理アプリ
    /**
     * Escaped because String.split takes a regular expression; a bare "." would match every
     * character and split "1.2" into an empty array.
     */
    private static final String DOT = "\\.";
    /**
     * Passed four times to registServiceWithReceiver as a class name string; it names the event
     * receiver class of this package.
     */
    private static final String RECEIVER = "com.ixvano.android.openidsdk.auth.DocomoIdEventReceiver";

    /**
     * dアカウント管理アプリに要求する最小のプロトコルバージョン
     */
    private static final int REQUEST_MINIMUM_MAJOR_VERSION = 1;
    /**
     * Together with the major minimum this rejects "0.9" and "1.1" but accepts "1.2" and "2.0" at
     * this step.
     */
    private static final int REQUEST_MINIMUM_MINOR_VERSION = 2;

    /**
     * Set only after checkService and requestAuthToken have both succeeded.
     */
    private boolean hasSuccess = false;
    private String authToken;
    /**
     * Capacity one: each callback puts a single result code and the waiting step takes it, so only
     * one remote request may be outstanding at a time.
     */
    private BlockingQueue<Integer> resultQueue = new ArrayBlockingQueue<>(1);
    /**
     * Receives one marker object from onServiceConnected; connect methods block on it until the
     * binding is live.
     */
    private BlockingQueue<Object> conServiceQue = new ArrayBlockingQueue<>(1);
    /**
     * Written by onCompleteCheckService before its result is queued, so checkService reads it only
     * after take() returns.
     */
    private String idAppliProtocolVersion;

    /**
     * dアカウント管理アプリ連携機能にアクセスするための通信に応答するハンドラです。<br>
     */
    protected IDimServiceAppService mIDimServiceAppService;
    /**
     * dアカウント管理アプリ連携機能にアクセスするための通信に応答するハンドラです。<br>
     */
    protected IDimServiceAppServiceCustom mIDimServiceAppServiceCustom;

    /**
     * 通信ハンドラです。
     */
    IDimServiceAppCallbacks callback = new IDimServiceAppCallbacks.Stub() {

        /**
         * checkServiceメソッドのレスポンス処理用関数
         * @param reqId リクエストID
         * @param result 実行結果 OK：1
         * @param requestId リクエストID
         * @param protocolVersion IDManagerのプロコトールバージョン
         * @throws RemoteException 必須例外（実装なし）
         */
        @Override
        public void onCompleteCheckService(int reqId, int result, String requestId, String protocolVersion)
                throws RemoteException {

            // The version is stored before the put, so it is already set when checkService wakes
            // up and validates it.
            LogUtil.d("result=" + String.valueOf(result));
            idAppliProtocolVersion = protocolVersion;

            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                // An interruption while queuing is recorded as an unexpected error, and no result
                // code is queued.
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }

        // No request made here waits for this callback, so nothing is queued.
        @Override
        public void onCompleteGetIdStatus(int reqId, int result, String requestId, boolean defaultFlg, boolean validFlg, boolean revokFlg) {}

        /**
         * registServiceメソッドのレスポンス処理用関数
         *
         * @param reqId リクエストID
         * @param result 実行結果 OK：0または2
         */
        @Override
        public void onCompleteRegistService(int reqId, int result) {
            LogUtil.d("called.");
            try {
                // A result of 0 or 2 is later treated as success by registerService.
                resultQueue.put(result);
            } catch (InterruptedException e) {
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }

        /**
         * getOneTimePasswordメソッドのレスポンス処理用関数
         *
         * @param reqId リクエストID
         * @param resultCode 実行結果 OK：0
         * @param scope スコープ
         * @param otp　ワンタイムパスワード
         * @param exp　有効期限
         */
        @Override
        public void onCompleteGetOneTimePassword(int reqId, int resultCode, String scope, String otp, String exp) {
            LogUtil.d("called.");
            LogUtil.d("Result:" + String.valueOf(resultCode));
            // The password is stored before the result is queued; doInBackgroundSafe returns this
            // field once requestAuthToken succeeds.
            authToken = otp;
            try {
                resultQueue.put(resultCode);
            } catch (InterruptedException e) {
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }

        /**
         * getAuthTokenメソッドのレスポンス処理用関数
         *
         * @param reqId リクエストID
         * @param result 実行結果
         * @param scope スコープ
         * @param authToken　認証トークン
         * @param exp　有効期限
         */
        @Override
        public void onCompleteGetAuthToken(int reqId, int result, String scope, String authToken, String exp) {
            LogUtil.d("called.");
            LogUtil.d("Result:" + String.valueOf(result));
            // Qualified with the outer class because the parameter of the same name hides the
            // field.
            RequestAuthTokenTask.this.authToken = authToken;
            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }
    };

    /**
     * dアカウント管理アプリのサービス連携用に用意されたIDL処理を行います。<br>
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("called.");
            // Wraps the binder in the typed proxy, then signals the thread blocked in
            // connectServiceAppService.
            mIDimServiceAppService = IDimServiceAppService.Stub.asInterface(service);
            try {
                conServiceQue.put(new Object());
            } catch (InterruptedException e) {
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the proxy so code that checks for null sees the service as gone.
            mIDimServiceAppService = null;
        }
    };

    /**
     * dアカウント管理アプリのカスタム連携用に用意されたIDL処理を行います。<br>
     */
    protected ServiceConnection serviceCustomConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("called.");
            // Same handshake as the standard connection, but for the custom interface; both share
            // conServiceQue.
            mIDimServiceAppServiceCustom = IDimServiceAppServiceCustom.Stub.asInterface(service);
            try {
                conServiceQue.put(new Object());
            } catch (InterruptedException e) {
                setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                setException(e);
                return;
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the custom proxy when the service process goes away.
            mIDimServiceAppServiceCustom = null;
        }
    };
    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト。
     * @param clientId クライアントID。
     * @param connection 接続への参照。
     * @param redirectUri リダイレクトURI。
     * @param majorVersion メジャーバージョン。
     * @param minorVersion マイナーバージョン。
     */
    protected RequestAuthTokenTask(Context context, String clientId, HttpURLConnection connection, String redirectUri, int majorVersion, int minorVersion) {
        // The superclass takes connection and redirectUri before clientId, an order that differs
        // from this constructor's parameters.
        super(context, connection, redirectUri, clientId, majorVersion, minorVersion);
    }
    /**
     * Variant without an HTTP connection or redirect URI.
     */
    protected RequestAuthTokenTask(Context context, String clientId, int majorVersion, int minorVersion) {
        super(context, clientId, majorVersion, minorVersion);
    }

    /**
     * 必須のバージョンを満たしているかチェックします。<br>
     * @param version チェックするバージョン。
     */
    boolean hasMatchedProtocolVersion(String version){

        LogUtil.d("ProtocolVersion : " + version);
        // Splits the manager's version on dots, for example "1.3" into "1" and "3".
        String[] verNumbers = version.split(DOT);

        // The manager's major number is checked against the fixed minimum first and then against
        // this app's mProtocolMajorVersion; the minor number is compared only with the minimum.
        try {
            if (Integer.parseInt(verNumbers[0]) < REQUEST_MINIMUM_MAJOR_VERSION) {
                setDetailCode(CheckResult.DETAIL_CODE_UNSUPPORTED_PROTOCOL_VERSION);
                return false;
            } else if ((Integer.parseInt(verNumbers[0]) == REQUEST_MINIMUM_MAJOR_VERSION)
                    && (Integer.parseInt(verNumbers[1]) < REQUEST_MINIMUM_MINOR_VERSION)) {
                setDetailCode(CheckResult.DETAIL_CODE_UNSUPPORTED_PROTOCOL_VERSION);
                return false;

            } else if (Integer.parseInt(verNumbers[0]) > mProtocolMajorVersion) {
                // dアカウント管理アプリのバージョンがアプリ側より新しい場合は処理を行わない
                LogUtil.d("App version older than IdManager(ver:" + mProtocolMajorVersion + ")");
                // For example, manager "2.0" with app major 1 is refused because the app is the
                // older side.
                setDetailCode(CheckResult.DETAIL_CODE_TOO_OLD_APP);
                return false;

            } else if (Integer.parseInt(verNumbers[0]) < mProtocolMajorVersion) {
                LogUtil.d("IdManager version older than App(ver:" + mProtocolMajorVersion + ")");
                // For example, manager "1.3" with app major 2 is refused as too old, and an update
                // of the manager is requested before returning.
                setDetailCode(CheckResult.DETAIL_CODE_TOO_OLD_ID_MANAGER);
                try{
                    DocomoIdBridge docomoIdBridge = new DocomoIdBridge(mContext);
                    // A RemoteException from the update request is only printed; the method still
                    // returns false.
                    docomoIdBridge.updateDocomoIdManager(mProtocolMajorVersion, mProtocolMinorVersion, mServiceKey);
                }catch(RemoteException e){
                e.printStackTrace();
                }
                return false;
            }
        }catch(NumberFormatException e){
            // A part that is not a number, such as "1.x", counts as an illegal response from the
            // manager.
            setDetailCode(CheckResult.DETAIL_CODE_ID_MANAGER_ILLEGAL_RESPONSE);
            setException(e);
            return false;
        }
         // Reached when the major numbers are equal and the minor number meets the minimum, for
         // example "1.2" with app major 1.
         return true;
    }

    /**
     * dアカウントのチェック/登録を行います。<br>
     * このメソッドでは、サービスキーの登録状況や利用可能状況をチェックし、未登録であればサービスの登録を行います。<br>
     * @throws RemoteException Remote通信でエラーが発生した場合。
     * @return checkServiceが正しく実行されたかのチェック結果。
     */
    boolean checkService() throws RemoteException, InterruptedException {

        LogUtil.d("called");
        int reqRtn = 0;

        // 対象アプリのサービスキーの登録状態や、製造番号の状態を取得する処理
        mIDimServiceAppService = connectServiceAppService();
        // Null means the bind failed or the wait was interrupted; unbinding here covers a
        // half-made connection.
        if (mIDimServiceAppService == null) {
            disconnectService();
            return false;
        }
        try {
            // The synchronous return value only says whether the request was accepted; the actual
            // status arrives later in onCompleteCheckService.
            reqRtn = mIDimServiceAppService.checkService(APP_REQUEST_ID, mServiceKey, callback);
        } finally {
            // The binding is released as soon as the request is sent, whether or not it threw; the
            // reply still comes through the callback object.
            disconnectService();
        }

        // A rejected request produces no callback, so the method returns instead of waiting on the
        // queue.
        if (reqRtn == -1) {
            setDetailCode(CheckResult.DETAIL_CODE_REQUEST_REJECTED);
            return false;
        }

        int result;
        // Blocks until onCompleteCheckService queues its result, which also sets
        // idAppliProtocolVersion.
        result = resultQueue.take();

        if(isCancelled()){
            return false;
        }
        else{
            this.publishProgress(10);
        }

        // The version is checked before the status code, so even a result of 1 fails when the
        // manager's version does not fit.
        if(!hasMatchedProtocolVersion(idAppliProtocolVersion)){
            return false;
        }

        // Only 1 (available) and -10 (not registered, followed by a successful registration)
        // continue; any other code, including unknown ones, sets a detail code and fails.
        switch (result) {
            case 1: {
                LogUtil.d("result: RESULT_SERVICE_AVAILABLE");
                break;
            }
            case -12: {
                LogUtil.d("result: RESULT_NO_AVAILABLE_ID");
                setDetailCode(CheckResult.DETAIL_CODE_REQUEST_NO_AVAILABLE_ID);
                return false;
            }
            case -10: {
                LogUtil.d("result: RESULT_NOT_REGISTERED_SERVICE");
                if(isCancelled()) {
                    return false;
                }
                else{
                    // Progress 15 marks the start of registration, between the check (10) and its
                    // result (20).
                    this.publishProgress(15);
                }
                // Registration uses the custom interface, after the standard binding from the
                // check has already been released.
                if(!registerService()) {
                    return false;
                }
                break;
            }
            case -7: {
                LogUtil.d("result: RESULT_NOT_AVAILABLE");
                setDetailCode(CheckResult.DETAIL_CODE_REQUEST_NOT_AVAILABLE);
                return false;
            }
            case -6: {
                LogUtil.d("result: RESULT_INCOMPATIBLE_ENVIRONMENT");
                setDetailCode(CheckResult.DETAIL_CODE_REQUEST_INCOMPATIBLE_ENVIRONMENT);
                return false;
            }
            case -1: {
                LogUtil.d("result: RESULT_INTERNAL_ERROR");
                setDetailCode(CheckResult.DETAIL_CODE_REQUEST_INTERNAL_ERROR);
                return false;
            }
            default: {
                LogUtil.d("result: REQUEST_INTERNAL_ERROR");
                setDetailCode(CheckResult.DETAIL_CODE_REQUEST_INTERNAL_ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * サービス接続を行います。<br>
     */
    protected IDimServiceAppService connectServiceAppService(){
        LogUtil.d("called.");
        Intent intent = new Intent();
        // An explicit component, so the bind goes to the manager app's service class only.
        intent.setClassName(PACKAGE_ID_MANAGER, CLASS_ID_MANAGER);
        // If bindService returns false, no callback will arrive, so the method unbinds and returns
        // null instead of waiting forever.
        if (!mContext.bindService(intent, serviceConnection,mContext.BIND_AUTO_CREATE)) {
            disconnectService();
            return null;
        }
        try {
            // onServiceConnected runs on the main thread, so this wait must run on a background
            // thread or it would never end.
            conServiceQue.take();
        } catch (InterruptedException e) {
            setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
            setException(e);
            return null;
        }
        return mIDimServiceAppService;
    }

    /**
     * カスタムサービス接続を行います。<br>
     */
    protected IDimServiceAppServiceCustom connectServiceAppServiceCustom(){
        LogUtil.d("called.");
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_ID_MANAGER, CLASS_ID_MANAGER);
        // Same component as the standard bind; only the action differs, which selects the custom
        // interface.
        intent.setAction(CUSTOM_SERVICE_ACTION);
        if (!mContext.bindService(intent, serviceCustomConnection,mContext.BIND_AUTO_CREATE)) {
            disconnectService();
            return null;
        }
        try {
            conServiceQue.take();
        } catch (InterruptedException e) {
            setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
            setException(e);
            return null;
        }
        return mIDimServiceAppServiceCustom;
    }

    /**
     * サービス接続を切断します。<br>
     */
    protected void disconnectService(){
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // both unbinds are safe to attempt at any time, even twice.
            mContext.unbindService(serviceConnection);
        } catch (IllegalArgumentException e){
            // 未接続の場合は無視する
        }
        try {
            mContext.unbindService(serviceCustomConnection);
        } catch (IllegalArgumentException e){
            // 未接続の場合は無視する
        }
    }

    /**
     * バックグランドで行う処理を実行します。<br>
     *
     * @param params 引数。
     */
    @Override
    protected String doInBackgroundSafe(Void... params) {
        LogUtil.d("called");

        // Without a token header key the task ends at once with null and sets no detail code.
        if (mTokenHeaderKey == null || mTokenHeaderKey.isEmpty()) {
            return null;
        }

        if(isCancelled()) {
            return null;
        }
        else{
            // Progress goes 0, 10, then 15 and 20 only when registration runs, and then 30.
            this.publishProgress(0);
        }

        boolean ret;
        try {
            // The check, and any registration, must finish before the password request; each step
            // returns false after setting its own detail code.
            ret = checkService();
            if (!ret) {
                return null;
            }
            ret = requestAuthToken();
            if(!ret){
                return null;
            }
        }catch(RemoteException e){
            // Any RemoteException from either step is reported as a failed connection to the
            // manager app.
            setDetailCode(CheckResult.DETAIL_CODE_CONNECTION_FAIL_ID_MANAGER);
            setException(e);
            return null;
        } catch(InterruptedException e){
            setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
            setException(e);
            return null;
        }

        // The returned value is the password stored by onCompleteGetOneTimePassword.
        hasSuccess = true;
        disconnectService();
        return authToken;
    }


    /**
     * dアカウント管理アプリにサービスキーの登録を行います。<br>
     */
    private boolean registerService() throws InterruptedException, RemoteException {
        LogUtil.d("called");
        int reqRtn = 0;

        //サービスキーの登録を行う処理
        mIDimServiceAppServiceCustom = connectServiceAppServiceCustom();
        if (mIDimServiceAppServiceCustom == null) {
            disconnectService();
            return false;
        }
        try {
            // The same receiver class name fills all four receiver arguments.
            reqRtn = mIDimServiceAppServiceCustom.registServiceWithReceiver(APP_REQUEST_ID, mServiceKey, RECEIVER, RECEIVER, RECEIVER,RECEIVER, callback);
        } finally {
            disconnectService();
        }
        LogUtil.d("Register service request result : " + String.valueOf(reqRtn));
        // A rejected registration request sends no callback, so the method returns without
        // waiting.
        if (reqRtn == -1) {
            setDetailCode(CheckResult.DETAIL_CODE_REGISTER_REQUEST_REJECTED);
            return false;
        }
        int result;
        // Blocks until onCompleteRegistService queues its result code.
        result = resultQueue.take();
        if(isCancelled()){
            return false;
        }
        this.publishProgress(20);
        LogUtil.d("Register service result : " + String.valueOf(result));
        // 0 and 2 both count as registered; -9, -8, -2 and -3 map to specific codes and anything
        // else to an internal error.
        switch (result){
            case -9:
                setDetailCode(CheckResult.DETAIL_CODE_REGISTER_MATCH_BLACKLIST);
                return false;
            case 0:
            case 2:
                break;
            case -8:
                setDetailCode(CheckResult.DETAIL_CODE_REGISTER_NOT_MATCH_WHITELIST);
                return false;
            case -2:
                setDetailCode(CheckResult.DETAIL_CODE_REGISTER_NETWORK_ERROR);
                return false;
            case -3:
                setDetailCode(CheckResult.DETAIL_CODE_REGISTER_SERVER_ERROR);
                return false;
            default:
                setDetailCode(CheckResult.DETAIL_CODE_REGISTER_INTERNAL_ERROR);
                return false;
        }
        return true;
    }

    /**
     * dアカウントのアプリ間連携認証を行います。<br>
     * @throws RemoteException リモートサービスの接続に失敗した場合。
     */
    boolean requestAuthToken() throws RemoteException, InterruptedException{

        int reqRtn = 0;

        //ワンタイムパスワードを取得する処理
        mIDimServiceAppService = connectServiceAppService();
        if (mIDimServiceAppService == null) {
            disconnectService();
            return false;
        }
        try {
            // The manager's reply comes through callback.onCompleteGetOneTimePassword, which
            // stores the password and queues the result code.
            reqRtn = mIDimServiceAppService.getOneTimePassword( APP_REQUEST_ID,
                    null,
                    mServiceKey,
                    2,
                    null,
                    callback
            );
        } finally {
            disconnectService();
        }
        LogUtil.d("getOneTimePassword request result:" + String.valueOf(reqRtn));
        // A value of -1 means the request was refused and no callback will come.
        if (reqRtn == -1) {
            setDetailCode(CheckResult.DETAIL_CODE_TOKEN_REQUEST_REJECTED);
            return false;
        }

        // Once this returns, authToken already holds the password from the callback, even when the
        // result code is a failure.
        int result = resultQueue.take();

        if(isCancelled()){
            LogUtil.d("return false");
            return false;

        } else{
            this.publishProgress(30);
        }

        // Only 0 succeeds; each known negative code maps to its own detail code, and any other
        // value counts as an internal token error.
        switch (result) {
            case 0: {
                break;
            }
            case -10: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_NOT_REGISTERED_SERVICE);
                return false;
            }
            case -11: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_INVALID_ID);
                return false;
            }
            case -12: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_NO_AVAILABLE_ID);
                return false;
            }
            case -5: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_USER_TIMEOUT);
                return false;
            }
            case -4: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_USER_CANCEL);
                return false;
            }
            case -14: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_USER_INVALID_STATE);
                return false;
            }
            case -3: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_SERVER_ERROR);
                return false;
            }
            case -2: {
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_NETWORK_ERROR);
                return false;
            }
            default:{
                setDetailCode(CheckResult.DETAIL_CODE_TOKEN_INTERNAL_ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * 処理に成功したかを返します。
     * @return 処理に成功したかを返します。値がtrueの時は成功した時です。
     */
    protected  boolean hasSuccess() {
        // False until doInBackgroundSafe has finished both steps, and it stays false after any
        // failure or cancellation.
        return hasSuccess;
    }
}
