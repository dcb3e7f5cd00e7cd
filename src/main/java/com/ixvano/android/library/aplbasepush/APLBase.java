/*
 * Registers and queries a device's push-permission state with a server and reports
 * push-notification opens, returning results to an APLBaseListener on the main thread.
 * createInstance validates the ids and keeps them on the instance. Each public request method
 * checks connectivity, fills a request model with the service id, package name, registration id
 * and any stored data id, and runs it on a fresh single-thread executor. When the connection ends,
 * PostExecute posts the model through a shared main-looper handler to finish, which turns the
 * error code into a message and hands off to the handler for that request type. The permission
 * flag and data id kept in preferences are shared between requests: registration results update
 * them, and inquiries and calls without a server flag fall back to them.
 */
package com.ixvano.android.library.aplbasepush;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.connection.BaseModel;
import com.ixvano.android.library.aplbasepush.connection.ConnectionUtil;
import com.ixvano.android.library.aplbasepush.connection.InquiryPermissionModel;
import com.ixvano.android.library.aplbasepush.connection.InquiryPermissionResponse;
import com.ixvano.android.library.aplbasepush.connection.PushKeyModel;
import com.ixvano.android.library.aplbasepush.connection.PushKeyResponse;
import com.ixvano.android.library.aplbasepush.connection.PushOpenModel;
import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.library.aplbasepush.util.OcspCheckUtil;
import com.ixvano.android.library.aplbasepush.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * プッシュ許諾状態の登録・確認、プッシュオープン情報送信を行うライブラリのインターフェース
 */
public class APLBase {

    //マジックナンバー
    private static final int MESSAGE_POST_RESULT = 1;
    /**
     * Compared with the first seven characters of an error code in createMessage, so server codes
     * such as SRV_ERRRA0400001 are told apart from LIB_ERR codes.
     */
    private static final String ERROR_TYPE_SRV = "SRV_ERR";
    /**
     * These user-facing messages are chosen by createMessage or getResponseMessage; the
     * internal-error and response-error texts may have a detail message appended to them.
     */
    private static final String ERROR_MESSAGE_LIB_PARAM_LACK_ERROR = "必要な情報が不足しています。";
    private static final String ERROR_MESSAGE_LIB_SSL_ERROR = "SSL通信のエラーが発生しました。";
    private static final String ERROR_MESSAGE_LIB_TIMEOUT = "タイムアウトが発生しました。";
    private static final String ERROR_MESSAGE_LIB_INTERNAL_ERROR = "内部エラーが発生しました。";
    private static final String ERROR_MESSAGE_LIB_CONNECTION_ERROR = "通信できません。";
    private static final String ERROR_MESSAGE_LIB_RESPONSE_ERROR = "サーバレスポンスが不正です。";
    private static final String ERROR_MESSAGE_SRV_ERR_OTHER = "サーバエラーが発生しました";
    private static final String ERROR_MESSAGE_SRV_PARAM_ERROR = "パラメータ不足：入力項目の必須パラメータが設定されていません。";
    private static final String ERROR_MESSAGE_SRV_PATTERN_ERROR = "パラメータ不整合：パラメータの組み合わせが存在しません。";
    private static final String ERROR_MESSAGE_NO_DATA = "データがありません";
    private static final String ERROR_MESSAGE_NO_SETTING = "許諾状態が未設定です";

    /**
     * Minimum number of decimal digits for the app version code; getApplicationVersionCode returns
     * an empty string for shorter codes, so 123 (three digits) is not sent while 1001 is.
     */
    private static final int APPVER_NUMBER_OF_DIGIT_MIN = 4;

    /**
     * Holds the most recent instance from createInstance, and each successful call replaces it;
     * requests already running keep a reference to their own instance through APLBaseResult.
     */
    private static APLBase sAPLBase = null;
    /**
     * One main-looper handler shared by all instances, created lazily in getMainHandler.
     */
    private static InternalHander sHandler;
    private Context mContext;

    /**
     * Set once in createInstance after validation and copied into every request model; mHeaderAuth
     * is not put in a model but passed directly to doConnection.
     */
    private String mServiceId;
    private String mRegistrationId;
    private String mHeaderAuth;
    /**
     * Both are null until a register call sets them; the cookie path sets mCookieString and the
     * token path sets mToken, and each ConnectionClass copies both values.
     */
    private String mCookieString;
    private String mToken;

    /**
     * Never null after a successful createInstance, which rejects a null listener; the null checks
     * before each callback only log.
     */
    private APLBaseListener mListener;//リスナー

    //TLS電子証明書検証用
    private OcspCheckUtil ocspCheckUtil;

    //プライベート化
    private APLBase() {
    }

    /**
     * APLBaseクラス生成メソッド
     * SDKを使用するアプリはこのメソッドでクラスを生成すること（コンストラクタはprivateなのでnewでの生成はできない）
     *
     * @param context        コンテキスト
     * @param serviceId      サービスごとにユニークなID
     * @param registrationId 登録ID
     * @param headerAuth     認証情報
     * @param listener       APLBaseListener
     * @return APLBaseインスタンス
     */
    public static APLBase createInstance(Context context, String serviceId, String registrationId, String headerAuth, APLBaseListener listener) {
        //引数チェック
        if (!checkServiceId(serviceId)
                || !checkRegistrationId(registrationId)
                || !checkHeaderAuth(headerAuth)
                || context == null
                || listener == null) {
            // An invalid argument yields null rather than an exception, so callers must check the
            // result; sAPLBase keeps its previous value in that case.
            LogUtil.e("APLBase createInstance() return null");
            return null;
        }

        //インスタンス生成
        sAPLBase = new APLBase();

        //init
        sAPLBase.mContext = context;
        sAPLBase.mServiceId = serviceId;
        sAPLBase.mRegistrationId = registrationId;
        sAPLBase.mHeaderAuth = headerAuth;
        sAPLBase.mCookieString = null;
        sAPLBase.mToken = null;
        sAPLBase.mListener = listener;
        // Each instance gets its own OcspCheckUtil, which every request of this instance passes to
        // doConnection and which the setOcsp methods configure.
        sAPLBase.ocspCheckUtil = new OcspCheckUtil();
        LogUtil.d("Instance生成：" + sAPLBase);

        //TEST
        String dataId = PreferenceHelper.newInstance(context).getString("KEY_APLBASE_DATA_ID", null);
        // The stored data id is read here only to be logged; nothing else in createInstance uses
        // it.
        LogUtil.d("test : dataID :" + dataId);

        return sAPLBase;
    }

    /**
     * 許諾状態登録
     *
     * @param permissionFlag 許諾フラグ(true:許諾、false:非許諾）
     * @param headerCookie   Cookie文字列
     */
    public void registerPermissionFlag(boolean permissionFlag, String headerCookie) {
        LogUtil.d("call:registerPermissionFlag");
        // The cookie is kept in a field and read by ConnectionClass when the request is created,
        // before it runs on the worker thread. The same holds for the token in the method below.
        mCookieString = headerCookie;
        // The boolean given to PushKeyModel is false here and true in registerPermissionFlagToken;
        // apart from which field was set, that is the only difference between the two registration
        // paths.
        commonRegisterPermissionFlag(permissionFlag, new PushKeyModel(false));
    }

    /**
     * 許諾状態登録
     * Token認証で登録する場合の登録API
     *
     * @param permissionFlag 許諾フラグ(true:許諾、false:非許諾）
     * @param token Tokenの値
     */
    public void registerPermissionFlagToken(boolean permissionFlag, String token) {
        LogUtil.d("call:registerPermissionFlagToken");
        // A cookie set by an earlier registerPermissionFlag call stays in mCookieString and is
        // also copied into this request's ConnectionClass.
        mToken = token;
        commonRegisterPermissionFlag(permissionFlag, new PushKeyModel(true));
    }

    /**
     * 許諾状態登録(共通）
     *
     * @param permissionFlag 許諾フラグ
     */
    private void commonRegisterPermissionFlag(boolean permissionFlag, PushKeyModel model) {
        //ネットワークチェック
        if (!(new ConnectionUtil(mContext).isConnected())) {
            // When offline, the listener is called at once on the caller's thread with
            // LIB_ERR800000001, which createMessage maps to the connection error text; it echoes
            // the requested flag rather than the stored one.
            String errorCode = "LIB_ERR800000001";
            String message = createMessage(errorCode);
            if (mListener != null) {
                mListener.onRegisterPermissionFlag(errorCode, message, permissionFlag);
            } else {
                LogUtil.e("mListener is null");
            }
            return;
        }

        //必要な情報はここで取得
        final PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);

        model.setServiceId(mServiceId);
        model.setPlatform("02");
        model.setPackageName(getApplicationPackageName());
        // The data id comes from an earlier registration response; before one arrives nothing is
        // stored and the field stays unset.
        String dataId = preferenceHelper.getString("KEY_APLBASE_DATA_ID", null);
        if (!TextUtils.isEmpty(dataId)) {
            model.setDataId(dataId);
        }
        model.setRegistrationId(mRegistrationId);

        // The flag is sent as the string 1 or 0, the same values that pushKeyModelProcess later
        // stores.
        if (permissionFlag) {
            model.setPermissionFlag(String.valueOf(1));
        } else {
            model.setPermissionFlag(String.valueOf(0));
        }

        // An empty string means the version code could not be read or had fewer than four digits;
        // in that case the field is left unset.
        String appVerCode = getApplicationVersionCode();
        if (!TextUtils.isEmpty(appVerCode)) {
            model.setAppVerCode(appVerCode);
        }

        // A new executor for each request lets several requests run at once; calling shutdown
        // right after execute only blocks new submissions, so the queued task still runs and the
        // thread then ends.
        ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        // The ConnectionClass is built here on the caller's thread, so the cookie and token it
        // holds are the values current at this moment.
        ConnectionClass connectionClass = new ConnectionClass(new PushKeyModel[]{model});

        mExecutor.execute(new PostExecute(connectionClass));
        mExecutor.shutdown();
    }

    /**
     * プッシュオープン情報送信
     *
     * @param messageId 配信ID
     * @param start     受信日時
     * @param stop      開封日時
     */
    public void openNotification(String messageId, long start, long stop) {
        LogUtil.d("call:openNotification");

        //引数チェック
        if (!checkMessageId(messageId)) {
            LogUtil.e("APLBase openNotification() param error");
            // A message id that is not exactly ten characters is reported at once with the
            // parameter-lack message, before any network check.
            String errorCode = "LIB_ERR000000001";
            String message = ERROR_MESSAGE_LIB_PARAM_LACK_ERROR;
            if (mListener != null) {
                mListener.onOpenNotification(errorCode, message);
            } else {
                LogUtil.e("mListener is null");
            }
            return;
        }

        String strStart = null;
        // Times of zero or less are sent as null fields instead of failing the call; positive
        // millisecond values become 14-digit local-time strings.
        if (checkTime(start)) {
            strStart = longTimeToString(start);
        }
        String strStop = null;
        if (checkTime(stop)) {
            strStop = longTimeToString(stop);
        }

        //ネットワークチェック
        if (!(new ConnectionUtil(mContext).isConnected())) {
            // Same offline behavior as registration: a synchronous callback with the connection
            // error text and no request.
            String errorCode = "LIB_ERR800000001";
            String message = createMessage(errorCode);
            if (mListener != null) {
                mListener.onOpenNotification(errorCode, message);
            } else {
                LogUtil.e("mListener is null");
            }
            return;
        }

        //必要な情報はここで取得
        final PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);

        final PushOpenModel pushOpenModel = new PushOpenModel();
        pushOpenModel.setServiceId(mServiceId);
        pushOpenModel.setPlatform("02");
        pushOpenModel.setPackageName(getApplicationPackageName());
        pushOpenModel.setMessageId(messageId);
        String dataId = preferenceHelper.getString("KEY_APLBASE_DATA_ID", null);
        if (!TextUtils.isEmpty(dataId)) {
            pushOpenModel.setDataId(dataId);
        }
        pushOpenModel.setRegistrationId(mRegistrationId);
        pushOpenModel.setNotifiedTime(strStart);
        pushOpenModel.setOpenedTime(strStop);

        ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        ConnectionClass connectionClass = new ConnectionClass(new PushOpenModel[]{pushOpenModel});

        mExecutor.execute(new PostExecute(connectionClass));
        mExecutor.shutdown();
    }

    /**
     * サービスID登録状態確認
     */
    public void inquiryPermissionFlag() {
        LogUtil.d("call:inquiryPermissionFlag");
        //ネットワークチェック
        if (!(new ConnectionUtil(mContext).isConnected())) {
            // An offline inquiry always reports false, whatever flag is stored.
            String errorCode = "LIB_ERR800000001";
            String message = createMessage(errorCode);
            if (mListener != null) {
                mListener.onInquiryPermissionFlag(errorCode, message, false);
            } else {
                LogUtil.e("mListener is null");
            }
            return;
        }

        //必要な情報はここで取得
        final PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);

        final InquiryPermissionModel inquiryPermissionModel = new InquiryPermissionModel();
        inquiryPermissionModel.setServiceId(mServiceId);
        inquiryPermissionModel.setPlatform("02");
        inquiryPermissionModel.setPackageName(getApplicationPackageName());
        String dataId = preferenceHelper.getString("KEY_APLBASE_DATA_ID", null);
        if (!TextUtils.isEmpty(dataId)) {
            inquiryPermissionModel.setDataId(dataId);
        }
        inquiryPermissionModel.setRegistrationId(mRegistrationId);

        ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        ConnectionClass connectionClass = new ConnectionClass(new InquiryPermissionModel[]{inquiryPermissionModel});

        mExecutor.execute(new PostExecute(connectionClass));
        mExecutor.shutdown();
    }

    /**
     * 許諾状態チェック用
     *
     * @param context コンテキスト
     * @return 許諾状態フラグ
     */
    public static int getPermissionFlag(Context context) {
        LogUtil.d("call:getPermissionFlag");
        // Returns the flag stored by pushKeyModelProcess: 1 means permitted, 0 means not
        // permitted, and 2 is returned when no value was ever stored or context is null.
        if (context == null) {
            LogUtil.e("context is null.");
            return 2;
        }
        PreferenceHelper helper = PreferenceHelper.newInstance(context);
        LogUtil.d("許諾状態:" + helper.getInt("KEY_APLBASE_PERMISSION", 2));
        return helper.getInt("KEY_APLBASE_PERMISSION", 2);
    }

    //pushKey登録
    private void pushKeyModelProcess(BaseModel baseModel, String errorCode, String message) {
        // Runs on the main thread through finish. The listener gets true only when the server
        // returns 1, or when the server gives no flag or no response and the stored flag is 1.
        LogUtil.d("call:pushKeyModelProcess");
        //個別onResponseごとにコールバック
        PushKeyModel model = (PushKeyModel) baseModel;

        PreferenceHelper helper = PreferenceHelper.newInstance(mContext);

        boolean result_permission = false;
        PushKeyResponse response = model.getPushKeyResponse();
        if (response != null) {
            String permissionFlag = response.permission_flag;
            if (TextUtils.isEmpty(permissionFlag)) {
                //許諾状態が未設定時Nullで返ってくるため前回の設定を返す
                if (getPermissionFlag(mContext) == 1) {
                    result_permission = true;
                }
            } else {
                // A server value of 1 or 0 is saved for getPermissionFlag, and any other number
                // leaves the stored value and reports false; for example, with 1 stored and 0
                // returned, 0 is stored and false is reported.
                if (Integer.parseInt(permissionFlag) == 1) {
                    result_permission = true;
                    helper.putInt("KEY_APLBASE_PERMISSION", 1);
                } else if (Integer.parseInt(permissionFlag) == 0) {
                    helper.putInt("KEY_APLBASE_PERMISSION", 0);
                }
            }

            // A non-empty data id replaces the stored one so that later requests send it; an empty
            // one keeps the old id.
            if (!TextUtils.isEmpty(response.data_id)) {
                helper.putString("KEY_APLBASE_DATA_ID", response.data_id);
            }

        } else {
            //response == nullわ前回の設定を返す
            if (getPermissionFlag(mContext) == 1) {
                result_permission = true;
            }
        }

        // The error code and message pass to the listener unchanged, so a server error that still
        // carries a response reports the derived flag with it.
        if (mListener != null) {
            mListener.onRegisterPermissionFlag(errorCode, message, result_permission);
        } else {
            LogUtil.e("mListener is null");
        }
    }


    //pushOpen送信
    private void pushOpenModelProcess(String errorCode, String message) {
        // An open report returns only the code and message and updates no stored state.
        LogUtil.d("call:pushOpenModelProcess");
        if (mListener != null) {
            mListener.onOpenNotification(errorCode, message);
        } else {
            LogUtil.e("mListener is null");
        }
    }

    //サービスID登録状態確認
    private void inquiryPermissionModelProcess(BaseModel baseModel, String errorCode, String message) {
        // Unlike registration, an inquiry never writes preferences: a server 1 reports true, 0 or
        // any other number reports false, and an empty flag or missing response falls back to the
        // stored flag.
        LogUtil.d("call:inquiryPermissionModelProcess");
        InquiryPermissionModel model = (InquiryPermissionModel) baseModel;

        boolean result_permission = false;
        InquiryPermissionResponse response = model.getInquiryPermissionResponse();
        if (response != null) {
            String permissionFlag = response.permission_flag;
            if (TextUtils.isEmpty(permissionFlag)) {
                //許諾状態が未設定時Nullで返ってくるため前回の設定を返す
                if (getPermissionFlag(mContext) == 1) {
                    result_permission = true;
                }
            } else {
                if (Integer.parseInt(permissionFlag) == 1) {
                    result_permission = true;
                } else if (Integer.parseInt(permissionFlag) == 0) {

                }
            }
        } else {
            //response == nullわ前回の設定を返す
            if (getPermissionFlag(mContext) == 1) {
                result_permission = true;
            }
        }
        if (mListener != null) {
            mListener.onInquiryPermissionFlag(errorCode, message, result_permission);
        } else {
            LogUtil.e("mListener is null");
        }
    }

    //サーバからのメッセージエラーコード取得
    private String getResponseMessage(String errorCode, String errorMessage) {
        LogUtil.d("call:getResponseMessage");
        // An empty code gives a null message; this check also keeps createMessage from taking a
        // substring of an empty code.
        if (TextUtils.isEmpty(errorCode)) {
            return null;
        }

        //DATA_IDは削除
        if ("SRV_ERR999999999".equals(errorCode)) {
            // The stored data id is dropped for this code, so later requests go without one;
            // createMessage still maps the code to the no-data text.
            PreferenceHelper.newInstance(mContext).remove("KEY_APLBASE_DATA_ID");
        }

        String message = "";
        // For these two library codes the detail text is appended, so LIB_ERR800000004 with detail
        // X gives the response-error text followed by X; all other codes get only the fixed text
        // from createMessage.
        if ("LIB_ERR999999999".equals(errorCode)) {
            if (!TextUtils.isEmpty(errorMessage)) {
                message = ERROR_MESSAGE_LIB_INTERNAL_ERROR + errorMessage;
            } else {
                message = ERROR_MESSAGE_LIB_INTERNAL_ERROR;
            }
        } else if ("LIB_ERR800000004".equals(errorCode)) {
            if (!TextUtils.isEmpty(errorMessage)) {
                message = ERROR_MESSAGE_LIB_RESPONSE_ERROR + errorMessage;
            } else {
                message = ERROR_MESSAGE_LIB_RESPONSE_ERROR;
            }
        } else {
            message = createMessage(errorCode);
        }
        return message;
    }


    //エラーメッセージ
    private String createMessage(String errorCode) {
        LogUtil.d("call:createMessage");
        String message = null;
        // The first seven characters pick the branch: SRV_ERRRA0400003 gives SRV_ERR and the
        // server table, while LIB_ERR800000002 goes to the library table.
        String errorType = errorCode.substring(0, 7);

        // The four SUCCESS codes give a null message, so listeners see null on success; any LIB
        // code not listed below also yields null.
        if ("SUCCESS000000000".equals(errorCode) ||
                "SUCCESS000000001".equals(errorCode) ||
                "SUCCESS000000002".equals(errorCode) ||
                "SUCCESS000000003".equals(errorCode)) {
            //成功時
            message = null;
        } else if (ERROR_TYPE_SRV.equals(errorType)) {
            //サーバエラー時
            if ("SRV_ERRRA0400001".equals(errorCode)) {
                message = ERROR_MESSAGE_SRV_PARAM_ERROR;
            } else if ("SRV_ERRRA0400003".equals(errorCode)) {
                message = ERROR_MESSAGE_SRV_PATTERN_ERROR;
            } else if ("SRV_ERR999999999".equals(errorCode)) {
                message = ERROR_MESSAGE_NO_DATA;
            } else if ("SRV_ERR100000000".equals(errorCode)) {
                message = ERROR_MESSAGE_NO_SETTING;
            } else {
                // Server codes not listed above share the generic server-error text.
                message = ERROR_MESSAGE_SRV_ERR_OTHER;
            }
        } else {
            //LIBエラー時
            if ("LIB_ERR000000001".equals(errorCode)) {
                message = ERROR_MESSAGE_LIB_PARAM_LACK_ERROR;
            } else if ("LIB_ERR800000001".equals(errorCode)) {
                message = ERROR_MESSAGE_LIB_CONNECTION_ERROR;
            } else if ("LIB_ERR800000002".equals(errorCode)) {
                message = ERROR_MESSAGE_LIB_TIMEOUT;
            } else if ("LIB_ERR800000003".equals(errorCode)) {
                message = ERROR_MESSAGE_LIB_SSL_ERROR;
            }
        }

        return message;
    }

    //アプリのバージョンコード取得
    private String getApplicationVersionCode() {
        LogUtil.d("call:getApplicationVersionCode");
        String code = "";

        try {
            // A missing package is logged and gives the empty string.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(getApplicationPackageName(), 0);
            long versionCode = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9以上の処理
                versionCode = packageInfo.getLongVersionCode() & 0xFFFFFFFFL;
            } else {
                versionCode = packageInfo.versionCode;
            }

            if (String.valueOf(versionCode).length() >= APPVER_NUMBER_OF_DIGIT_MIN) {
                code = String.valueOf(versionCode);
            } else {
                LogUtil.e("VersionCode is invalid. versionCode:" + versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return code;
    }

    //パッケージ名取得
    private String getApplicationPackageName() {
        // Used both in the request models and for the PackageManager lookup of the version code.
        String packageName = mContext.getPackageName();
        return packageName;
    }

    //引数チェック
    private boolean checkMessageId(String messageId) {
        LogUtil.d("call:checkMessageId");
        if (TextUtils.isEmpty(messageId)) {
            LogUtil.e("messageId is null");
            return false;
        }

        // Exactly ten characters are required; the content is not checked.
        if (messageId.length() != 10) {
            LogUtil.e("messageId length error");
            return false;
        }
        return true;
    }

    //引数チェック
    private boolean checkTime(long time) {
        LogUtil.d("call:checkTime");
        // Zero or negative epoch milliseconds count as absent.
        if (time <= 0) {
            LogUtil.e("time is error");
            return false;
        }
        return true;
    }

    //引数チェック
    private static boolean checkServiceId(String serviceId) {
        LogUtil.d("call:checkServiceId");
        if (TextUtils.isEmpty(serviceId)) {
            LogUtil.e("serverId is null");
            return false;
        }

        // Service ids must be exactly eleven characters.
        if (serviceId.length() != 11) {
            LogUtil.e("serverId length error");
            return false;
        }
        return true;
    }

    //引数チェック
    private static boolean checkRegistrationId(String registrationId) {
        LogUtil.d("call:checkRegistrationId");
        if (TextUtils.isEmpty(registrationId)) {
            LogUtil.e("registrationId is null");
            return false;
        }

        // The emptiness check already covers the lower bound, so the rule that takes effect here
        // is at most 256 characters.
        if ((registrationId.length() >= 1) && (registrationId.length() <= 256)) {

        } else {
            LogUtil.e("registrationId length error");
            return false;
        }
        return true;
    }

    //引数チェック
    private static boolean checkHeaderAuth(String headerAuth) {
        LogUtil.d("call:checkHeaderAuth");
        // The auth header only needs to be non-empty.
        if (TextUtils.isEmpty(headerAuth)) {
            LogUtil.e("headerAuth is null");
            return false;
        }
        return true;
    }

    //time変換
    private String longTimeToString(long millis) {
        Date date = new Date();
        date.setTime(millis);
        // A new formatter is made on each call, so none is shared between threads; it uses the
        // device's default time zone, and the fixed locale keeps the output independent of the
        // device language.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        return dataFormat.format(date);
    }

    private static Handler getMainHandler() {
        // Synchronized on the class so that concurrent first calls from worker threads create only
        // one handler.
        synchronized (APLBase.class) {
            if (sHandler == null) {
                sHandler = new InternalHander(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    private void finish(BaseModel model) {
        // Runs on the main thread and reads the error code and response that doConnection left on
        // the model.
        String errorCode = model.getErrorCode();
        String message = getResponseMessage(errorCode, model.getErrorMsg());

        // A model of any other type is dropped without a callback.
        if (model instanceof PushKeyModel) {
            pushKeyModelProcess(model, errorCode, message);
        } else if (model instanceof PushOpenModel) {
            pushOpenModelProcess(errorCode, message);
        } else if (model instanceof InquiryPermissionModel) {
            inquiryPermissionModelProcess(model, errorCode, message);
        }
    }

    //メインスレッドで結果を処理させる
    private void postResult(BaseModel model) {
        // Called from the worker thread in PostExecute.done; the message carries this instance, so
        // the result reaches the object that started the request even if createInstance has since
        // made another.
        getMainHandler().obtainMessage(MESSAGE_POST_RESULT, new APLBaseResult(this, model)).sendToTarget();
    }

    /**
     * The type parameter is named BaseModel, so inside this class that name means the parameter
     * and not the connection model type; the handler casts msg.obj back to it.
     */
    private static class APLBaseResult<BaseModel> {
        final APLBase mBase;
        final BaseModel mModel;

        APLBaseResult(APLBase base, BaseModel model) {
            mBase = base;
            mModel = model;
        }
    }

    private static class InternalHander extends Handler {

        public InternalHander(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Only MESSAGE_POST_RESULT messages are sent to this handler, so the cast holds for
            // every message it receives.
            APLBaseResult<BaseModel> result = (APLBaseResult<BaseModel>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.mBase.finish(result.mModel);
                    break;
            }
        }
    }

    /**
     * モデルを受け取り通信を行うCallable
     */
    private class ConnectionClass implements Callable<BaseModel> {

        /**
         * Always a one-element array here; only models[0] is sent and returned.
         */
        private BaseModel[] models;
        /**
         * A register call made after this task is built does not change the cookie or token this
         * request sends.
         */
        private final String cookieString = mCookieString;
        private final String token = mToken;

        ConnectionClass(BaseModel[] models) {
            this.models = models;
        }

        @Override
        public BaseModel call() {
            LogUtil.d("call:call");
            // An empty array returns null without connecting.
            if (models == null || models.length == 0) {
                LogUtil.e("パラメータ不正");
                return null;
            }

            ConnectionUtil connectionUtil = new ConnectionUtil(mContext);

            // Runs on the executor thread, which keeps the blocking network call off the main
            // thread; the same model object is returned for the main thread to read.
            connectionUtil.doConnection(models[0], mHeaderAuth, cookieString, token, ocspCheckUtil);

            return models[0];
        }
    }

    /**
     * PostExecute(onPostExecute　相当）
     */
    private class PostExecute extends FutureTask<BaseModel> {
        PostExecute(Callable<BaseModel> callable) {
            super(callable);
        }

        @Override
        public void done() {
            LogUtil.d("call:done");

            try {
                // done runs on the worker thread after call finishes, so get returns without
                // waiting; if call threw, the ExecutionException is only logged and the listener
                // gets no callback.
                BaseModel model = get();
                postResult(model);
            } catch (ExecutionException e) {
                LogUtil.e("Execution error: " + e);
            } catch (InterruptedException e1) {
                LogUtil.e("Interrupted error: " + e1);
            }
        }
    }


    /**
     * OCSPチェックのフラグを設定
     * @param index セットする値
     */
    public void setOcspFlag(int index) {
        // Forwards to this instance's OcspCheckUtil, which later requests of this instance pass to
        // doConnection.
        ocspCheckUtil.setFlag(index);
    }

    public int getOcspFlag() {
        // Reads back the value held by the same OcspCheckUtil.
        return ocspCheckUtil.getFlag();
    }

    /**
     * stubMode切り替え
     * @param flag セットするフラグ
     */
    public void setOcspStubMode(int flag) {
        // Passed to OcspCheckUtil alone; this class does not read the value itself.
        ocspCheckUtil.setStubMode(flag);
    }

    public int getOcspStubMode() {
        return ocspCheckUtil.getStubMode();
    }

    /**
     * キャッシュ使用のON,OFF
     * @param flag セットされたフラグ
     */
    public void setOcspUseCache(boolean flag) {
        // Stored on the shared OcspCheckUtil, as with the other OCSP settings.
        ocspCheckUtil.setUseCache(flag);
    }

    public boolean isOcspUseCache() {
        return ocspCheckUtil.isUseCache();
    }

}
