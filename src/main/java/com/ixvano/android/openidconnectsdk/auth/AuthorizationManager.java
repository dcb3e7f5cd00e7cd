/*
 * Acts as the singleton entry point of an OpenID Connect client. It launches authentication
 * activities, exchanges and refreshes tokens, reads encrypted stored state, and obtains rp-cookies
 * for lists of domains. Activity flows record the flow kind in sLastAuthState, then build an
 * Intent and start it; getAuthCode first waits on a flow-control GET. Cookie and rp-otp work runs
 * on background tasks that report through callbacks. Static counter pairs guard that work, so a
 * newer call cancels an older one and stale completions are dropped. Token tasks share static
 * fields, and the nested AuthStateManager persists and caches all state.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.openidconnectsdk.auth.connectivity.DefaultConnectionBuilder;
import com.ixvano.android.openidconnectsdk.auth.internal.AsyncTaskExecutor;
import com.ixvano.android.openidconnectsdk.auth.internal.AsyncTaskExecutorParallel;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;
import com.ixvano.android.openidconnectsdk.auth.internal.UriUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 認証・認可制御
 */
@SuppressLint("LongLogTag")
public class AuthorizationManager {

    /**
     * 認証タイプ定数
     */
    public final static class AuthType {
        /**
         * ID連携アプリAPIでの認証
         */
        public final static int ID_APP_AUTH = 0;
        /**
         * ID連携アプリFIDOの設定 から 認証
         */
        public final static int ID_APP_FIDO_AUTH = 1;
        /**
         * NO ID連携アプリ認証
         */
        public final static int NO_ID_APP_AUTH = 2;
    }

    /**
     * Result codes passed to callbacks or returned by methods: SUCCESS is 0 and every error code
     * declared in this class is negative. The codes are grouped by feature in blocks of a
     * thousand, such as -1000s for authorization, -2000s for tokens and -3000s for user info, so a
     * caller can tell the feature from the range.
     */
    public final static int SUCCESS = 0; // 成功
    public final static int PARAM_ERROR = -1; // パラメータ不正
    public final static int AUTH_ERR_INVALID_REQUEST = -1000; // 認可エンドポイントに送信された authorization request が不正
    public final static int AUTH_ERR_ACCESS_DENIED = -1001; // ユーザー情報の利用許諾(同意)が得られない場合
    public final static int AUTH_ERR_INVALID_AUTH = -1002; // 認証が不正の場合
    public final static int AUTH_ERR_TIMESTAMP_REFUSED = -1003; // タイムスタンプが拒否された場合
    public final static int AUTH_ERR_UNSUPPORTED_RESPONSE_TYPE = -1004; // 未サポートの response_type が指定された場合
    public final static int AUTH_ERR_INVALID_SCOPE = -1005; // スコープが不正の場合
    public final static int AUTH_ERR_SERVER_ERROR = -1006; // 認可エンドポイントでサーバーエラーが発生した場合
    public final static int AUTH_ERR_REQUEST_NOT_SUPPORTED = -1007; // authorization request がサポートされていないパラメータを含む場合
    public final static int AUTH_ERR_REQUEST_URI_NOT_SUPPORTED = -1008; // authorization request がサポートされていない request_uri をもつ場合
    public final static int AUTH_ERR_REGISTRATION_NOT_SUPPORTED = -1009; // サポートされていない registration のパラメータをもつ場合
    public final static int AUTH_ERR_CHECK_ERROR = -1010; // レスポンス検証エラーの場合
    public final static int AUTH_ERR_CANCEL = -1011; // ユーザーによりキャンセルされた場合
    public final static int AUTH_ERR_OTHER = -1012; // その他のエラーの場合
    public final static int AUTH_ERR_BROWSER = -1013; // ブラウザでエラーが発生した場合
    public final static int AUTH_ERR_INVALID_SCHEME = -1014; // 認証時のスキームが不正の場合
    public final static int AUTH_ERR_INVALID_OS_VERSION = -1015; // OSバージョンが不正の場合
    public final static int AUTH_ERR_APP_LINKS_SETTING = -1016; // ドメインの紐づけ設定がされていない場合
    /**
     * getAuthCode swaps in an error intent carrying this code when the flow-control endpoint
     * answers HTTP 429, so the caller still receives a normal activity result instead of a thrown
     * error.
     */
    public final static int AUTH_ERR_FLOW_CONTROL = -1017; // flow control limitエラー

    /**
     * 認証・認可、Set-Cookie時のエラーコード
     */
    public final static int NETWORK_ERROR = -2;
    public final static int OTHER_ERROR = -999;

    /**
     * access token / id token 取得時のエラーコード
     */
    public final static int TOKEN_ERR_INVALID_REQUEST = -2000; // invalid_request
    /**
     * commonDoInBackground and commonOnPostExecute choose among these. A 401 with error
     * invalid_client gives TOKEN_ERR_INVALID_CLIENT and any other 401 gives TOKEN_ERR_OTHER.
     * Unparseable JSON or a failed claim check gives TOKEN_ERR_CHECK_ERROR. A bad ID token
     * signature gives TOKEN_ERR_SIGNATURE_ERROR, and a JSON or parse failure while reading the ID
     * token gives TOKEN_ERR_DECRYPT_ERROR.
     */
    public final static int TOKEN_ERR_INVALID_CLIENT = -2001; // invalid_client
    public final static int TOKEN_ERR_INVALID_GRANT = -2002; // invalid_grant
    public final static int TOKEN_ERR_UNSUPPORTED_GRANT_TYPE = -2003; // unsupported_grant_type
    public final static int TOKEN_ERR_INVALID_SCOPE = -2004; // invalid_scope
    public final static int TOKEN_ERR_SERVER_ERROR = -2005; // サーバエラー
    public final static int TOKEN_ERR_CHECK_ERROR = -2006; // 検証エラー
    public final static int TOKEN_ERR_SIGNATURE_ERROR = -2007; // 署名検証エラー
    public final static int TOKEN_ERR_DECRYPT_ERROR = -2008; // 復号エラー
    public final static int TOKEN_ERR_OTHER = -2009; // その他

    /**
     * ユーザ情報取得時のエラーコード
     */
    public final static int USERINFO_ERR_INVALID_REQUEST = -3000; // invalid_request
    public final static int USERINFO_ERR_INVALID_TOKEN = -3001; // invalid_token
    public final static int USERINFO_ERR_INVALID_CLIENT = -3002; // invalid_client
    public final static int USERINFO_ERR_INSUFFICIENT_SCOPE = -3003; // insufficient_scope
    public final static int USERINFO_ERR_SERVER_ERROR = -3004; // サーバエラー
    public final static int USERINFO_ERR_SIGNATURE_ERROR = -3005; // 署名検証エラー
    public final static int USERINFO_ERR_DECRYPT_ERROR = -3006; // 復号エラー
    /**
     * getUserInfo returns one of the two expiry codes before any network call when the cached
     * state needs a refresh. The code with the refresh_token suffix is used when a refresh token
     * is stored, telling the caller that refreshToken can recover without a new login.
     */
    public final static int USERINFO_ERR_EXPIRED = -3007; // Token期限切れ
    public final static int USERINFO_ERR_EXPIRED_HAS_REFRESHTOKEN = -3008; // Token期限切れ(refresh_token有り)
    public final static int USERINFO_ERR_OTHER = -3009; // その他

    /**
     * ID連携アプリ エラーコード
     */
    public final static int ID_ERR_APP_NOT_INSTALLED = -4000;
    /**
     * getStateIdSettingConfirm reports ID_ERR_APP_NEED_UPDATE when the install check says the ID
     * app needs an update; in that case it does not query the provider.
     */
    public final static int ID_ERR_APP_NEED_UPDATE = -4001;
    public final static int ID_ERR_NOT_AVAILABLE = -4002;
    public final static int ID_ERR_INTERNAL_ERROR = -4003;
    public final static int ID_ERR_NOT_MATCH_WHITELIST = -4004;
    public final static int ID_ERR_SERVER_ERROR = -4005;
    public final static int ID_ERR_NETWORK_ERROR = -4006;
    public final static int ID_ERR_PERMISSION = -4007;
    public final static int ID_ERR_ID_SETTING = -4008;
    public final static int ID_ERR_INVALID_ID = -4009;
    public final static int ID_ERR_NOT_REGISTERED_SERVICE = -4010;
    public final static int ID_ERR_FIDO_DISABLED = -5000;
    public final static int ID_ERR_FIDO_WIZARD_NOT_SUPPORTED = -5001;
    public final static int ID_ERR_FIDO_WIZARD_ERROR = -5002;
    public final static int ID_ERR_FIDO_LINK_ERROR = -5003;
    public final static int ID_ERR_FIDO_NOT_AVAILABLE = -5004;

    /**
     * ID連携処理 (認証時) エラーコード
     */
    public static final int IDAPP_ERROR_NOT_INSTALLED = -10997;
    public static final int IDAPP_ERROR_INTERNAL = -10001;
    public static final int IDAPP_ERROR_NETWORK = -10002;
    public static final int IDAPP_ERROR_SERVER = -10003;
    public static final int IDAPP_ERROR_USER_CANCEL = -10004;
    public static final int IDAPP_ERROR_USER_TIMEOUT = -10005;
    public static final int IDAPP_ERROR_NOT_REGISTERED_SERVICE = -10010;
    public static final int IDAPP_ERROR_INVALID_ID = -10011;
    public static final int IDAPP_ERROR_NO_AVAILABLE_ID = -10012;
    public static final int IDAPP_ERROR_USER_INVALID_STATE = -10014;
    public static final int IDAPP_ERROR_PARAMETER = -10998;
    public static final int IDAPP_ERROR_OTHER = -10999;

    /**
     * 本人確認 エラーコード
     */
    public static final int IDENTITY_VERIFICATION_ERROR_NO_AVAILABLE_ID = -12001;
    public static final int IDENTITY_VERIFICATION_ERROR_INVALID_ID = -12002;
    public static final int IDENTITY_VERIFICATION_ERROR_USER_TIMEOUT = -12003;
    public static final int IDENTITY_VERIFICATION_ERROR_USER_CANCEL = -12004;
    public static final int IDENTITY_VERIFICATION_ERROR_USER_INVALID_STATE = -12005;
    public static final int IDENTITY_VERIFICATION_ERROR_SERVER = -12006;
    public static final int IDENTITY_VERIFICATION_ERROR_NETWORK = -12007;
    public static final int IDENTITY_VERIFICATION_ERROR_INTERNAL = -12008;

    /**
     * 識別結果用 エラーコード
     */
    public static final int IDEN_ID_ERR_APP_NOT_INSTALLED = -6000;
    public static final int IDEN_ID_ERR_NOT_AVAILABLE = -6002;
    public static final int IDEN_INTERNAL_ERROR = -6003;
    public static final int SERVICE_CONFIRM_ERROR = -6004;
    public static final int IDEN_SERVER_ERROR = -6005;
    public static final int IDEN_NETWORK_ERROR = -6006;
    public static final int IDEN_ID_SETTING_ERROR = -6008;
    public static final int IDEN_INVALID_ID = -6009;
    public static final int IDEN_NO_OPEN_ID = -6010;
    public static final int IDEN_USER_CANCLED = -6020;
    public static final int IDEN_ID_ERR_FIDO_DISABLED = -7000;
    public static final int IDEN_ID_ERR_FIDO_WIZARD_NOT_SUPPORTED = -7001;
    public static final int IDEN_ERR_FIDO_WIZARD_ERROR = -7002;
    public static final int IDEN_ID_ERR_FIDO_LINK_ERROR = -7003;
    public static final int IDEN_ID_ERR_FIDO_NOT_AVAILABLE = -7004;

    /**
     * OIDC トークン取得
     */
    public static final int OIDC_TOKEN_APP_NOT_INSTALLED = -8000;
    public static final int OIDC_TOKEN_NOT_AVAILABLE = -8002;
    public static final int OIDC_TOKEN_INTERNAL_ERROR = -8003;
    public static final int OIDC_TOKEN_SERVICE_CONFIRM_ERROR = -8004;
    public static final int OIDC_TOKEN_SERVER_ERROR = -8005;
    public static final int OIDC_TOKEN_NETWORK_ERROR = -8006;
    public static final int OIDC_TOKEN_ID_SETTING_ERROR = -8008;
    public static final int OIDC_TOKEN_INVALID_ID = -8009;

    /**
     * OIDC IDチェック
     */
    public static final int OIDC_ID_CHECK_APP_NOT_INSTALLED = -9000;
    public static final int OIDC_ID_CHECK_NOT_AVAILABLE = -9002;
    public static final int OIDC_ID_CHECK_INTERNAL_ERROR = -9003;
    public static final int OIDC_ID_CHECK_SERVICE_CONFIRM_ERROR = -9004;
    public static final int OIDC_ID_CHECK_SERVER_ERROR = -9005;
    public static final int OIDC_ID_CHECK_NETWORK_ERROR = -9006;
    public static final int OIDC_ID_CHECK_ID_SETTING_ERROR = -9008;
    public static final int OIDC_ID_CHECK_INVALID_ID = -9009;

    /**
     * rp-cookie のキー名
     */
    private static final String KEY_RP_COOKIE = "g_smt_pasrp";

    /**
     * rp-cookie 発行結果 正常 code
     */
    private static final String SET_RP_COOKIE_OTP_RESULT_CODE_SUCCESS = "1000";
    /**
     * CookieManager 操作エラー
     */
    public final static int COOKIE_OPERATION_ERROR = -14008;

    /**
     * rp-cookie 設定時のエラーコード定義
     */
    public static final int SET_RP_COOKIE_ERROR_INVALID_OS_VERSION = -14000;
    /**
     * Per-domain outcomes of the cookie flows. 403 maps to INVALID_OTP, and 500/503 or a failed
     * revocation check maps to SERVER. IOException or SecurityException maps to NETWORK, and other
     * statuses, bad JSON or a non-"1000" result code map to RESPONSE. SERVER_CONFLICT comes from
     * 409: once in the sequential task, or after the last retry in the parallel tasks. The WebView
     * variant treats 409 like 403.
     */
    public static final int SET_RP_COOKIE_ERROR_INVALID_OTP = -14001;
    public static final int SET_RP_COOKIE_ERROR_SERVER = -14002;
    public static final int SET_RP_COOKIE_ERROR_NETWORK = -14003;
    public static final int SET_RP_COOKIE_ERROR_RESPONSE = -14004;
    public static final int SET_RP_COOKIE_ERROR_SERVER_CONFLICT = -14007;

    /**
     * rp-otp 再取得時のエラーコード定義
     */
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION = -13000;
    /**
     * rp-otp refresh outcomes: 400 gives RESPONSE and 403/409 give INVALID_TOKEN. 500/503, a
     * failed revocation check or a result code other than "1000" gives SERVER. IOException gives
     * NETWORK, and an endpoint whose scheme is not exactly https gives INVALID_SCHEME before any
     * request is sent.
     */
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN = -13001;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME = -13002;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_SERVER = -13003;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_NETWORK = -13004;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE = -13005;

    /**
     * 処理中断時のエラーコード
     */
    public final static int FORCE_CANCEL_ERROR = -5;

    /**
     * キャッシュキー
     */
    private static final String KEY_STATE = "inf";

    /**
     * 認証状態の保存先
     */
    private static final String STORE_NAME = "dac_inf";

    /**
     * cookie 分割用の区切り
     */
    private static final String COOKIE_DELIMITER = "; ";

    /**
     * cookie のキーと値の区切り
     */
    private static final String COOKIE_KEY_VALUE_DELIMITER = "=";
    /**
     * rp-cookie 設定エンドポイント
     */
    private static final String BASE_SET_RP_COOKIE_ENDPOINT_URI =
            "https://cfg.rpauth.example/aif/pub/rpapl/v1.0/rpcookieset";
    /**
     * rp-otp のパラメータ名
     */
    private static final String KEY_SET_RP_COOKIE_RP_OTP_PARAMETER = "rpotp";
    /**
     * rp-otp 再取得エンドポイント
     */
    private static final String DEFAULT_RP_COOKIE_OTP_REFRESH_ENDPOINT_URI =
            "https://cfg.rpauth.example/aif/pub/rpapl/v1.0/refresh";
    /**
     * The refresh request is a POST with Content-Type application/json and a body of the form
     * {"refresh_token": <signed JWT>}, where the JWT comes from JwtSignRsaKeyStoreUtil.sign.
     */
    private static final String KEY_REFRESH_API_REQUEST_BODY_REFRESH_TOKEN =
            "refresh_token";
    private static final String REFRESH_API_REQUEST_CONTENT_TYPE_JSON = "application/json";
    private static final String REFRESH_API_REQUEST_CONTENT_TYPE_KEY = "Content-Type";
    private static final String REFRESH_API_REQUEST_METHOD_POST = "POST";

    /**
     * 認証または認可ステータス
     */
    static final class LastAuthState {
        /**
         * setLastAuthState records one of these just before each flow launches its activity, and
         * getLastAuthState exposes it to package code. It therefore reflects the most recently
         * started flow, not the one that finished last.
         */
        static final int ID_APP_AUTH = 0; // ID連携アプリからのトークン取得の認証
        static final int GET_AUTH_CODE = 1; // 認可コード取得の認証
        static final int GET_RP_COOKIE_OTP = 2; // ワンタイムパスワード取得の認証
    }

    /**
     * The refresh response is read as result.code, which must equal "1000", plus a top-level rpotp
     * string that must be non-empty; the same keys serve the single-account and multi refresh
     * tasks.
     */
    private static final String KEY_REFRESH_RP_COOKIE_OTP_RESULT =
            "result";
    private static final String KEY_REFRESH_RP_COOKIE_OTP_RESULT_CODE =
            "code";
    private static final String KEY_REFRESH_RP_COOKIE_OTP_RP_OTP =
            "rpotp";
    /**
     * A cookie-set response must parse as JSON with an object under "result" whose "code" equals
     * SET_RP_COOKIE_OTP_RESULT_CODE_SUCCESS. A missing key or a different code counts as
     * SET_RP_COOKIE_ERROR_RESPONSE for that domain.
     */
    private final static String KEY_SET_RP_COOKIE_OTP_RESULT = "result";
    private final static String KEY_SET_RP_COOKIE_OTP_RESULT_CODE =
            "code";
    private static final String REFRESH_RP_COOKIE_OTP_RESULT_CODE_SUCCESS =
            "1000";

    /**
     * 複数DアカウントID cookie取得 パラメーター
     */
    private static final String KEY_GET_RP_COOKIE_MULTI_RESULT = "result";
    private static final String KEY_GET_RP_COOKIE_MULTI_RESULT_CODE = "code";
    private static final String GET_RP_COOKIE_MULTI_RESULT_CODE_SUCCESS = "1000";
    /**
     * Keys of boolean extras added to the rp-otp authentication intent. getRPCookieOTPMulti sets
     * isMulti and getRPCookieOTPNoIdApp sets isNoIdApp; otherwise the intent is the same one
     * getRPCookieOTP builds.
     */
    private static final String KEY_GET_RP_COOKIE_OTP_MULTI_FLAG = "isMulti";
    private static final String KEY_GET_RP_COOKIE_OTP_RESULT = "result";
    private static final String KEY_GET_RP_COOKIE_OTP_NO_ID_APP_FLAG = "isNoIdApp";

    /**
     * MULTI 時のエラーコード定義
     */
    public final static int MULTI_ERROR_REGISTRATION_LIMIT = -15000;
    public final static int MULTI_ERROR_REQUEST_CODE = -15001;
    /**
     * getRPCookie and setDaccountIDMulti return MULTI_ERROR_REQUEST_CODE when the given
     * requestCode differs from the one issued by updateAfterRpCookieAuthenticationMulti.
     * MULTI_ERROR_ID_MISMATCH is used when no stored entry or rp-otp exists for a daccountId.
     */
    public final static int MULTI_ERROR_ID_MISMATCH = -15002;

    /**
     * Matches one "; SameSite=None|Strict|Lax" attribute including its leading separator.
     * removeSameSite replaces only the first match, so "name=v; Path=/; SameSite=None; Secure"
     * becomes "name=v; Path=/; Secure".
     */
    private static final String REGEX_REMOVE_SAME_SITE = "; SameSite=(None|Strict|Lax)";

    /**
     * フローコントロール時のHTTPステータス
     */
    private static final int HTTP_STATUS_FLOW_CONTROL_LIMIT = 429;

    private static final String IDAPP_PACKAGE_NAME = "com.ixvano.android.idmanager";
    /**
     * Content provider path queried by getStateIdSettingConfirm, with row id 0 appended through
     * ContentUris.withAppendedId.
     */
    private static final String IDAPP_URI_GET_STATEID_SETTING_CONFIRM =
            "content://com.ixvano.android.idmanager.idstateconfirmprovider/id_state";

    /**
     * 実行中のコールバック
     */
    private static Object sCurrentCallback;
    /**
     * sCurrentCallback holds the single-account callback in flight: a SetRPCookieCallback from one
     * of the setRPCookie variants or a RefreshRPCookieOTPCallback. sCurrentCallbackMulti holds the
     * multi one. The force-cancel methods take the callback, clear the slot and report
     * FORCE_CANCEL_ERROR to it.
     */
    private static Object sCurrentCallbackMulti;

    /**
     * 処理状態番号
     */
    private static int sStateNumber;
    /**
     * Each single-account call bumps sStateNumber, and the Multi flows bump sStateNumberMulti. A
     * run counts as unfinished while the number differs from its Complete twin. Async completions
     * capture the number current when they started and return silently once it no longer matches,
     * so a superseded run never reports.
     */
    private static int sStateNumberMulti;

    /**
     * 完了済みの処理状態番号
     */
    private static int sStateNumberComplete;
    /**
     * Set equal to the current state number when a run reports its final result or fails
     * validation; the next call compares the two to decide whether an older callback must first
     * receive FORCE_CANCEL_ERROR.
     */
    private static int sStateNumberCompleteMulti;
    /**
     * rp-otp for the single-account flows, set by updateAfterRpCookieAuthentication and by a
     * successful refreshRPCookieOTP. Each setRPCookie variant fails with
     * SET_RP_COOKIE_ERROR_INVALID_OTP while it is null. It is held only in memory, so it is null
     * again after the process restarts.
     */
    private static String sRpOtp;
    /**
     * Pending multi-account data captured by updateAfterRpCookieAuthenticationMulti.
     * setDaccountIDMulti copies it into RpCookieMultiManager under a daccountId, and getRPCookie
     * sends sRpOtpMulti directly without any registration.
     */
    private static String sRpOtpMulti;
    private static String sRpAuthStateMulti;
    private static String sCurrentAliasMulti;
    /**
     * Random UUID issued by updateAfterRpCookieAuthenticationMulti. getRPCookie and
     * setDaccountIDMulti reject any other value. setDaccountIDMulti resets it to "" after
     * registering, so the same code fails with MULTI_ERROR_REQUEST_CODE on later calls.
     */
    private static String sRequestCode = "";
    public static Uri sRedirectedUri;
    /**
     * Starts as ID_APP_AUTH until a flow sets another value.
     */
    private static int sLastAuthState = LastAuthState.ID_APP_AUTH;

    /**
     * Application context stored by the constructor. It is static so the static nested tasks can
     * reach it. The token task constructors and RpCookieOtpRefreshRequestTaskExecutor overwrite it
     * with the context they are given.
     */
    private static Context mContext;
    /**
     * Shared inputs and outcome of the token request. Each TokenRequestTask or
     * TokenRequestTaskExecutor constructor writes all of them. commonDoInBackground reads the
     * request and writes mError, and commonOnPostExecute reads them to choose the result, so the
     * values of the most recently constructed task are the ones used.
     */
    private static TokenRequest mRequest;
    private static ClientAuthentication mClientAuthentication;
    private static Clock mClock;
    private static String mClientSecret;
    private static String mIssuer;
    private static int mError;
    /**
     * getToken passes only a GetTokenCallback and refreshToken only a RefreshTokenCallback, the
     * other being null. onCompleteRequestToken notifies whichever of the two is set.
     */
    private static AuthorizationManager.GetTokenCallback mGetTokenCallback;
    private static AuthorizationManager.RefreshTokenCallback mRefreshTokenCallback;

    /**
     * Work list for the WebView setRPCookie. sDomainList is walked by sDomainListIndex one page
     * load at a time, and sIssuedResultDomainMap collects each finished page's result code. A
     * newer call replaces all three, which is why both the WebView client and
     * loadRpCookieSettingUrl compare stateNumber first.
     */
    private static List<String> sDomainList;
    private static int sDomainListIndex;
    private static Map<String, Integer> sIssuedResultDomainMap;

    /**
     * Holds the instance built by getInstance; the instance itself carries no state, since every
     * field it uses is static.
     */
    private static final AtomicReference<AuthorizationManager> INSTANCE_REF =
            new AtomicReference<>();

    /**
     * Connect and read timeout for the flow-control GET, in milliseconds as HttpURLConnection
     * expects: 3000 ms each.
     */
    private static final int FLOW_CONTROL_TIMEOUT = 3000;

    private static final String SCHEME_HTTPS = "https";

    /**
     * Status codes the cookie and refresh tasks branch on; 200 and 400 come from HttpURLConnection
     * constants instead.
     */
    private static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
    private static final int HTTP_STATUS_FORBIDDEN = 403;
    private static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;
    private static final int HTTP_STATUS_CONFLICT = 409;
    /**
     * The parallel and multi cookie tasks loop while count <= 5 and increment count before each
     * attempt. With count at 0 through 5 on entry, a domain that keeps answering 409 gets 6
     * requests before SET_RP_COOKIE_ERROR_SERVER_CONFLICT.
     */
    private static final int COUNT_MAX_SET_RP_COOKIE_PARALLEL_RETRY = 5;
    private static final int COUNT_MAX_GET_RP_COOKIE_MULTI_RETRY = 5;

    /**
     * 期待される rp-cookie 値の長さ
     */
    private final static int LENGTH_RP_COOKIE_VALUE = 87;

    private static final String TAG = "AuthorizationManager";

    /**
     * getToken calls this synchronously with PARAM_ERROR when inputs are missing. Otherwise it is
     * called once from the token task's onPostExecute with SUCCESS or an error code.
     */
    public interface GetTokenCallback {
        /**
         * アクセストークン・IDトークン取得処理の結果が返却されます。
         *
         * @param result 実行結果
         */
        void onCompleteGetToken(int result);
    }

    /**
     * refreshToken calls this synchronously with PARAM_ERROR when inputs are missing. Otherwise it
     * is called once from the token task's onPostExecute.
     */
    public interface RefreshTokenCallback {
        /**
         * アクセストークン・IDトークン再取得処理の結果が返却されます。
         *
         * @param result 実行結果
         */
        void onCompleteRefreshToken(int result);
    }

    /**
     * On every error path in this class userInfo is null; only UserInfoRequestTasks can deliver a
     * value.
     */
    public interface GetUserInfoCallback {
        /**
         * ユーザ情報取得の結果が返却されます。
         *
         * @param userInfo ユーザ情報
         * @param result   実行結果
         */
        void onCompleteGetUserInfo(JSONObject userInfo, int result);
    }

    /**
     * result is SUCCESS once every domain has been attempted, even if some failed, and errors then
     * maps each domain to its own code. Early failures pass an error result with an empty map.
     */
    public interface SetRPCookieCallback {
        /**
         * rp-cookie 設定の実行結果が返却されます。
         *
         * @param result 実行結果
         * @param errors 各ドメインの実行結果
         */
        void onCompleteSetRPCookie(int result, Map<String, Integer> errors);
    }

    /**
     * The cookie map holds only domains whose task produced a non-empty Set-Cookie value, so it
     * can have fewer entries than the result map.
     */
    public interface GetRPCookieCallback {
        /**
         * {@link #getRPCookie(String, String[], GetRPCookieCallback)}
         * の実行結果が返却されます。
         *
         * @param result 実行結果
         * @param errors 各ドメインの実行結果
         * @param cookie 各ドメインの rp-cookie
         */
        void onCompleteGetRPCookie(int result, Map<String, Integer> errors, Map<String, String> cookie);
    }


    /**
     * Receives SUCCESS, an early error from refreshRPCookieOTP, FORCE_CANCEL_ERROR when a newer
     * single-account call supersedes it, or a code from RpCookieOtpRefreshRequestTaskExecutor.
     */
    public interface RefreshRPCookieOTPCallback {
        /**
         * {@link #refreshRPCookieOTP(String, RefreshRPCookieOTPCallback)}
         * の実行結果が返却されます。
         *
         * @param result 実行結果
         */
        void onCompleteRefreshRPCookieOTP(int result);
    }

    /**
     * Receives SUCCESS, an early error, FORCE_CANCEL_ERROR when a newer multi call supersedes it,
     * or a code from RpCookieOtpRefreshMultiRequestTaskExecutor.
     */
    public interface RefreshRPCookieOTPMultiCallback {
        /**
         * {@link #refreshRPCookieOTPMulti(String, String, RefreshRPCookieOTPMultiCallback)}
         * の実行結果が返却されます。
         *
         * @param result 実行結果
         */
        void onCompleteRefreshRPCookieOTPMulti(int result);
    }

    /**
     * Called once per domain from SetRPCookieParallelTaskExecutor.onPostExecute. cookie is null
     * when the task failed or no Set-Cookie header started with KEY_RP_COOKIE.
     */
    private interface SetRPCookieParallelCallback {
        /**
         * {@link #setRPCookieParallel(String[], SetRPCookieCallback)}
         * の各ドメインの終了を監視します。
         *
         * @param domain
         *     ドメイン
         * @param resultCode
         *     実行結果
         * @param cookie 取得した rp-cookie
         */
        void onComplete(String domain, int resultCode, String cookie);
    }

    /**
     * Called once with the whole domain-to-code map after SetRpCookieHttpTaskExecutor has
     * processed every domain in sequence.
     */
    private interface SetRpCookieHttpCompleteCallback {
        /**
         * {@link #setRPCookie(String[], SetRPCookieCallback)}
         * の終了を監視します。
         *
         * @param resultCodes
         *     各ドメインの実行結果
         */
        void onComplete(Map<String, Integer> resultCodes);
    }

    /**
     * Called once per domain from GetRPCookieTaskExecutor.onPostExecute; the receiving lambda
     * counts these calls to detect when all domains are done.
     */
    private interface GetRPCookieTaskCallback {
        /**
         * rp-cookie 取得の各ドメインの終了を監視します。
         *
         * @param domain
         *     ドメイン
         * @param resultCode
         *     実行結果
         * @param cookie 取得した rp-cookie
         */
        void onComplete(String domain, int resultCode, String cookie);
    }

    /**
     * Receives the HTTP status of the flow-control GET. It is 200 when the URI is empty, the
     * revocation check fails or an IOException occurs.
     */
    private interface FlowControlHttpTaskCallback {
        /**
         * フローコントロール確認の終了を監視します。
         *
         * @param statusCode
         *     ステータスコード
         */
        void onComplete(int statusCode);
    }

    /**
     * コンストラクタ
     *
     * @param context
     *     コンテキスト
     */
    private AuthorizationManager(Context context) {
        // Stores the application context handed over by getInstance into the static field that
        // every flow and nested task reads.
        mContext = context;
    }

    /**
     * インスタンスを取得します。
     *
     * @param context
     *     コンテキスト
     * @return インスタンス
     */
    public static AuthorizationManager getInstance(Context context) {
        // Reuses an existing instance if there is one; the first call wraps
        // context.getApplicationContext(), so no Activity is retained, and later calls ignore
        // their context argument.
        AuthorizationManager manager = INSTANCE_REF.get();
        if (manager == null) {
            manager = new AuthorizationManager(context.getApplicationContext());
            INSTANCE_REF.set(manager);
        }
        return manager;
    }

    /**
     * 認証処理を行います。 認証結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     起動Activity
     * @param requestCode
     *     リクエストコード
     * @param authType
     *     認証タイプ(0:ID連携アプリ経由, 1:ID連携アプリFIDO設定経由, 2:NO ID連携)
     * @param responseType
     *     レスポンスタイプ
     * @param redirectUri
     *     リダイレクトURI
     * @param scope
     *     スコープ
     * @param state
     *     認可リクエストと認可レスポンスを紐づけるための値
     * @param nonce
     *     リプレイアタック対策のための値
     * @param clientId
     *     クライアントID
     * @param uiLocale
     *     UIのロケール
     * @param loginHint
     *     ログイン対象のユーザーを特定する情報
     * @param prompt
     *     プロンプト表示の指定 (ID連携アプリ経由の認証時に使用)
     * @param acrValues
     *     クライアントが要求する認証レベル
     * @param authTokenForDcmuid
     *     ワンタイムトークン
     * @param dcToken
     *     Dアカウントトークン
     * @param displayMisdn
     *     電話番号表示の指定
     * @param dpopCNF
     *     jwkのjsonstringをbase64(URLセーフ)したもの
     * @param dpopCNFKeyTag
     *     DPoP の鍵を識別する値
     * @param noIdAppParameter
     *     NO ID連携アプリ認証時に使用するパラメータ
     * @param modal
     *     NO ID連携アプリ認証時の表示指定
     */
    public void startAuth(Activity activity, int requestCode, int authType, String responseType,
                          String redirectUri, String scope, String state, String nonce,
                          String clientId, String uiLocale, String loginHint, String prompt,
                          String acrValues, String authTokenForDcmuid, String dcToken,
                          String displayMisdn, String dpopCNF, String dpopCNFKeyTag,
                          String noIdAppParameter, int modal) {

        // Both startAuth overloads record ID_APP_AUTH and pick AuthorizationActivity for
        // NO_ID_APP_AUTH. Any other authType, including unknown values, goes to
        // IdAppAuthorizationActivity. prompt is forwarded only on the ID-app path;
        // noIdAppParameter and modal only on the other.
        setLastAuthState(LastAuthState.ID_APP_AUTH);
        Intent intent;
        if (authType == AuthType.NO_ID_APP_AUTH) {
            intent = AuthorizationActivity.createStartForResultIntent(mContext, responseType,
                    redirectUri, scope, state, nonce, clientId, uiLocale, loginHint, acrValues, authTokenForDcmuid,
                    dcToken, displayMisdn, dpopCNF, dpopCNFKeyTag, noIdAppParameter, modal);
        } else {
            intent = IdAppAuthorizationActivity.createStartForResultIntent(mContext, authType,
                    responseType, redirectUri, scope, state, nonce, clientId, uiLocale, loginHint,prompt, acrValues,
                    authTokenForDcmuid, dcToken, displayMisdn, dpopCNF, dpopCNFKeyTag);
        }
        // The result returns to the caller's onActivityResult with requestCode; this method does
        // not wait for it.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 認証処理を行います。 認証結果は launcher にて返却されます。
     *
     * @param activity
     *     起動Activity
     * @param authType
     *     認証タイプ(0:ID連携アプリ経由, 1:ID連携アプリFIDO設定経由, 2:NO ID連携)
     * @param responseType
     *     レスポンスタイプ
     * @param redirectUri
     *     リダイレクトURI
     * @param scope
     *     スコープ
     * @param state
     *     認可リクエストと認可レスポンスを紐づけるための値
     * @param nonce
     *     リプレイアタック対策のための値
     * @param clientId
     *     クライアントID
     * @param uiLocale
     *     UIのロケール
     * @param loginHint
     *     ログイン対象のユーザーを特定する情報
     * @param prompt
     *     プロンプト表示の指定 (ID連携アプリ経由の認証時に使用)
     * @param acrValues
     *     クライアントが要求する認証レベル
     * @param authTokenForDcmuid
     *     ワンタイムトークン
     * @param dcToken
     *     Dアカウントトークン
     * @param displayMisdn
     *     電話番号表示の指定
     * @param dpopCNF
     *     jwkのjsonstringをbase64(URLセーフ)したもの
     * @param dpopCNFKeyTag
     *     DPoP の鍵を識別する値
     * @param noIdAppParameter
     *     NO ID連携アプリ認証時に使用するパラメータ
     * @param launcher
     *     {@link ActivityResultLauncher<Intent>} の実装
     * @param modal
     *     NO ID連携アプリ認証時の表示指定
     */
    public void startAuth(ComponentActivity activity, int authType, String responseType,
                          String redirectUri, String scope, String state, String nonce,
                          String clientId, String uiLocale, String loginHint, String prompt,
                          String acrValues, String authTokenForDcmuid, String dcToken,
                          String displayMisdn, String dpopCNF, String dpopCNFKeyTag,
                          String noIdAppParameter, ActivityResultLauncher<Intent> launcher, int modal) {

        // Same routing as the requestCode overload; the result arrives through launcher, which
        // under AndroidX rules must have been registered before the activity reached the started
        // state.
        setLastAuthState(LastAuthState.ID_APP_AUTH);
        Intent intent;
        if (authType == AuthType.NO_ID_APP_AUTH) {
            intent = AuthorizationActivity.createStartForResultIntent(mContext, responseType,
                    redirectUri, scope, state, nonce, clientId, uiLocale, loginHint, acrValues, authTokenForDcmuid,
                    dcToken, displayMisdn, dpopCNF, dpopCNFKeyTag, noIdAppParameter, modal);
        } else {
            intent = IdAppAuthorizationActivity.createStartForResultIntent(mContext, authType,
                    responseType, redirectUri, scope, state, nonce, clientId, uiLocale,  loginHint,prompt, acrValues,
                    authTokenForDcmuid, dcToken, displayMisdn, dpopCNF, dpopCNFKeyTag);
        }
        // launch returns immediately; no state here tracks the launched activity.
        launcher.launch(intent);
    }

    /**
     * 現在保持している AccessToken を返却します。
     *
     * @return AccessToken
     */
    @CheckResult
    public String getAccessToken() {
        // Builds a fresh AuthStateManager and decrypts the stored JSON on every call rather than
        // using the singleton's cached AuthState; an empty or unreadable store yields a new
        // AuthState and thus null.
        AuthState state = new AuthStateManager(mContext).readState();
        String token = state.getAccessToken();
        if (token != null) {
            return token;
        }

        Logger.debug("Access Token is null");
        return null;
    }

    /**
     * ID連携アプリ・NO_IDアプリ認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param requestCode
     *     リクエストコード
     * @param request
     *     パラメータ群
     */
    public void getAuthCode(Activity activity, int requestCode,
                            com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetAuthCodeRequest request) {
        // Records GET_AUTH_CODE and builds the authentication intent first, but launches nothing
        // until the flow-control check finishes. The callback then starts either that intent or an
        // error intent carrying AUTH_ERR_FLOW_CONTROL under the same requestCode.
        Logger.enter(TAG, "getAuthCode", this, activity, requestCode, request);

        setLastAuthState(LastAuthState.GET_AUTH_CODE);
        final Intent intent = AuthenticationActivity.createStartForResultIntentByGetAuthCode(
                mContext, request);

        // Runs from FlowControlHttpTaskExecutor.onPostExecute. Only status 429 diverts to the
        // error intent; any other status, including the 200 reported for failures, launches the
        // normal flow.
        final FlowControlHttpTaskCallback completeCallback = statusCode -> {
            Logger.enter(TAG, "completeCallback", this);

            // フローコントロールエラーがなければ、onActivityResult にて処理する
            if (statusCode == HTTP_STATUS_FLOW_CONTROL_LIMIT) {
                Intent errorIntent = AuthenticationActivity.
                        createStartForError(mContext, AUTH_ERR_FLOW_CONTROL);
                activity.startActivityForResult(errorIntent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            Logger.exit(TAG, "completeCallback", this);
        };

        // With an empty flow-control URI the task skips the network and reports 200, so
        // authentication starts with no request made.
        new FlowControlHttpTaskExecutor(request.getFlowControlUri(), completeCallback).execute();

        Logger.exit(TAG, "getAuthCode", this);
    }

    /**
     * ID連携アプリ・NO_IDアプリ認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param request
     *     パラメータ群
     * @param launcher
     *     {@link  ActivityResultLauncher<Intent>} の実装
     */
    public void getAuthCode(ComponentActivity activity,
                            com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetAuthCodeRequest request,
                            ActivityResultLauncher<Intent> launcher) {

        // Same flow as the requestCode overload, except that the normal intent is built from the
        // activity, not the application context, and both outcomes are delivered through launcher.
        Logger.enter(TAG, Utils.getMethodName(), this, activity, request, launcher);

        setLastAuthState(LastAuthState.GET_AUTH_CODE);
        // Built before the flow-control check, so request is read here, not when the callback
        // fires.
        final Intent intent = AuthenticationActivity.createStartForResultIntentByGetAuthCode(
                activity, request);

        final FlowControlHttpTaskCallback completeCallback = statusCode -> {
            Logger.enter(TAG, "completeCallback", this);

            // フローコントロールエラーがなければ、結果は launcher にて返却される
            if (statusCode == HTTP_STATUS_FLOW_CONTROL_LIMIT) {
                Intent errorIntent = AuthenticationActivity.
                        createStartForError(mContext, AUTH_ERR_FLOW_CONTROL);
                launcher.launch(errorIntent);
            } else {
                launcher.launch(intent);
            }

            Logger.exit(TAG, "completeCallback", this);
        };

        new FlowControlHttpTaskExecutor(request.getFlowControlUri(), completeCallback).execute();

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * rp-otp 取得の認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param requestCode
     *     リクエストコード
     * @param request
     *     パラメータ群
     */
    public void getRPCookieOTP(Activity activity, int requestCode,
                               com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest request) {
        // Starts the rp-otp authentication activity. Before launching it gives any unfinished
        // single-account run (set-cookie or otp refresh) FORCE_CANCEL_ERROR through
        // callbackForceCancel.
        Logger.enter(TAG, "getRPCookieOTP", this, activity, requestCode, request);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        // sStateNumberComplete receives the freshly bumped number, so no run is left pending. Any
        // older task's completion now fails its stateNumber check and returns silently.
        sStateNumberComplete = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        // The activity result carries the new rp-otp. updateAfterRpCookieAuthentication is the
        // method here that stores a response's rp-otp into sRpOtp.
        setLastAuthState(LastAuthState.GET_RP_COOKIE_OTP);
        activity.startActivityForResult(
                AuthenticationActivity.createStartForResultIntentByGetRpCookieOtp(mContext, request), requestCode);

        Logger.exit(TAG, "getRPCookieOTP", this);
    }

    /**
     * rp-otp 取得の認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param request
     *     パラメータ群
     * @param launcher
     *     {@link ActivityResultLauncher<Intent>} の実装
     */
    public void getRPCookieOTP(ComponentActivity activity,
                               com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest request,
                               ActivityResultLauncher<Intent> launcher) {
        // Same cancellation and state update as the requestCode overload; the intent is built from
        // the activity and delivered through launcher.
        Logger.enter(TAG, "getRPCookieOTP", this, activity, request, launcher);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        sStateNumberComplete = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        setLastAuthState(LastAuthState.GET_RP_COOKIE_OTP);
        launcher.launch(AuthenticationActivity.createStartForResultIntentByGetRpCookieOtp(activity, request));

        Logger.exit(TAG, "getRPCookieOTP", this);
    }

    /**
     * 複数DアカウントID用の rp-otp 取得の認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param request
     *     パラメータ群
     * @param launcher
     *     {@link ActivityResultLauncher<Intent>} の実装
     */
    public void getRPCookieOTPMulti(ComponentActivity activity,
                                    com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPMultiRequest request,
                                    ActivityResultLauncher<Intent> launcher) {
        // Uses the Multi counters, so it cancels only a pending getRPCookie, getRPCookieMulti or
        // refreshRPCookieOTPMulti run and leaves single-account runs alone.
        Logger.enter(TAG, Utils.getMethodName(), this, activity, request, launcher);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumberMulti != sStateNumberCompleteMulti);
        // The new number goes straight into the Complete twin, so this launch itself is never
        // treated as a pending multi run.
        sStateNumberCompleteMulti = updateStateNumberMulti();
        if (isExecuting) {
            callbackForceCancelMulti();
        }

        // Copies the multi request's fields into a plain GetRPCookieOTPRequest, with null as the
        // third argument. A null request stays null and is passed to the intent builder as it is.
        com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest otpRequest = request != null
                ? new com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest(
                request.mRedirectUri, request.mAuthLevelUri, null, request.mPrompt, request.mUiLocale,
                request.mAuthOtp, request.mAuthenticationEndpointUri, request.mTag, request.mStartOptions)
                : null;

        setLastAuthState(LastAuthState.GET_RP_COOKIE_OTP);
        Intent intent = AuthenticationActivity.createStartForResultIntentByGetRpCookieOtp(activity, otpRequest);
        // The only difference from the intent getRPCookieOTP builds is this boolean extra.
        intent.putExtra(KEY_GET_RP_COOKIE_OTP_MULTI_FLAG, true);
        launcher.launch(intent);

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * ID連携アプリを使用しない rp-otp 取得の認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param requestCode
     *     リクエストコード
     * @param request
     *     パラメータ群
     */
    public void getRPCookieOTPNoIdApp(Activity activity, int requestCode,
                                      com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPNoIdAppRequest request) {
        // Single-account counters are used here, so it cancels a pending setRPCookie or
        // refreshRPCookieOTP run like getRPCookieOTP does.
        Logger.enter(TAG, "getRPCookieOTPNoIdApp", this, activity, requestCode, request);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        sStateNumberComplete = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        // Converts the no-ID-app request into a plain GetRPCookieOTPRequest field by field, with
        // null as the third argument; a null request stays null.
        com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest otpRequest = request != null
                ? new com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest(
                request.mRedirectUri, request.mAuthLevelUri, null, request.mPrompt, request.mUiLocale,
                request.mAuthOtp, request.mAuthenticationEndpointUri, request.mTag, request.mStartOptions)
                : null;

        setLastAuthState(LastAuthState.GET_RP_COOKIE_OTP);
        Intent intent = AuthenticationActivity.createStartForResultIntentByGetRpCookieOtp(mContext, otpRequest);
        // The isNoIdApp extra is what distinguishes this intent from the one getRPCookieOTP
        // launches.
        intent.putExtra(KEY_GET_RP_COOKIE_OTP_NO_ID_APP_FLAG, true);
        activity.startActivityForResult(intent, requestCode);

        Logger.exit(TAG, "getRPCookieOTPNoIdApp", this);
    }

    /**
     * ID連携アプリを使用しない rp-otp 取得の認証処理を行います。
     *
     * @param activity
     *     起動Activity
     * @param request
     *     パラメータ群
     * @param launcher
     *     {@link ActivityResultLauncher<Intent>} の実装
     */
    public void getRPCookieOTPNoIdApp(ComponentActivity activity,
                                      com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPNoIdAppRequest request,
                                      ActivityResultLauncher<Intent> launcher) {
        // Same as the requestCode overload, but the intent is built from the activity and
        // delivered through launcher.
        Logger.enter(TAG, "getRPCookieOTPNoIdApp", this, activity, request, launcher);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        sStateNumberComplete = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest otpRequest = request != null
                ? new com.ixvano.android.oidcsdk.auth.AuthorizationManager.GetRPCookieOTPRequest(
                request.mRedirectUri, request.mAuthLevelUri, null, request.mPrompt, request.mUiLocale,
                request.mAuthOtp, request.mAuthenticationEndpointUri, request.mTag, request.mStartOptions)
                : null;

        setLastAuthState(LastAuthState.GET_RP_COOKIE_OTP);
        // Uses the activity as context for the intent, unlike the requestCode overload, which uses
        // the application context.
        Intent intent = AuthenticationActivity.createStartForResultIntentByGetRpCookieOtp(activity, otpRequest);
        intent.putExtra(KEY_GET_RP_COOKIE_OTP_NO_ID_APP_FLAG, true);
        launcher.launch(intent);

        Logger.exit(TAG, "getRPCookieOTPNoIdApp", this);
    }

    /**
     * ID連携アプリのインストールを行います。
     *
     * @return IdAppUtil.installApp の結果
     */
    @CheckResult
    public boolean installApp() {

        // Delegates to IdAppUtil.installApp with the application context and returns its boolean
        // unchanged.
        return IdAppUtil.installApp(mContext);
    }

    /**
     * 保持している認証状態をクリアします.
     *
     */
    public void logout() {
        // Replaces the stored AuthState with an empty one, which writeState serializes, encrypts
        // and saves. The rp-cookie state under its separate key and the in-memory sRpOtp are left
        // as they are.
        AuthState clearState = new AuthState();
        AuthStateManager.getInstance(mContext).replace(clearState);
    }

    /**
     * AccessTokenチェックします。
     *
     * @return false:有効期限切れ, true:有効期限切れでない
     */
    @CheckResult
    public boolean verifyAccessToken() {
        // Returns false only when the cached AuthState reports that a token refresh is needed;
        // AuthState.getNeedsTokenRefresh decides what that covers.
        Boolean result = true;
        AuthState current = AuthStateManager.getInstance(mContext).getCurrent();
        if (current.getNeedsTokenRefresh()) {
            result = false;
        }

        return result;
    }

    /**
     * RefreshTokenチェックします。
     *
     * @return false:RefreshToken存在しない, true:RefreshToken存在する
     */
    @CheckResult
    public boolean verifyRefreshToken() {
        // True only for a non-null, non-empty refresh token in the cached state.
        return !TextUtils.isEmpty(AuthStateManager.getInstance(mContext)
                .getCurrent().getRefreshToken());
    }

    /**
     * 現在保持している IDToken を返却します。 保持していない場合はNULLとなります。
     *
     * @return idToken
     */
    @CheckResult
    public String getIdToken() {
        // Like getAccessToken, it decrypts the stored state through a new AuthStateManager on each
        // call rather than using the cache.
        AuthState state = new AuthStateManager(mContext).readState();
        String idToken = state.getIdToken();
        if (idToken != null) {
            return idToken;
        }

        Logger.debug("Id Token is null");
        return null;
    }

    /**
     * 現在保持している RefreshToken を返却します。 保持していない場合はNULLとなります。
     *
     * @return refreshToken
     */
    public String getRefreshToken() {
        // Reads the persisted state again through a new AuthStateManager; null means none is
        // stored or the stored state could not be parsed.
        AuthState state = new AuthStateManager(mContext).readState();
        String refreshToken = state.getRefreshToken();
        if (refreshToken != null) {
            return refreshToken;
        }

        Logger.debug("Refresh Token is null");
        return null;
    }

    /**
     * サービスキーを取得する。
     *
     * @return 保有しているサービスキー。存在しない場合はNULL
     */
    @CheckResult
    public String getServiceKey() {
        // Returns null when no service configuration is held, for example after logout replaces
        // the state with an empty AuthState.
        AuthorizationServiceConfiguration serviceConfrigurationData =
                AuthStateManager.getInstance(mContext).getCurrent()
                        .getAuthorizationServiceConfiguration();
        if (serviceConfrigurationData == null) {
            return null;
        }
        return serviceConfrigurationData.serviceKey;
    }

    /**
     * ID連携アプリのID設定状態を確認します。
     *
     * @return ID設定状態
     */
    public com.ixvano.android.oidcsdk.auth.AuthorizationManager.IdSettingStateConfirm getStateIdSettingConfirm() {
        // Result code -11003 and the other defaults are returned unless a branch changes them.
        // NOT_INSTALLED and NEEDUPDATE change only the result code. INSTALLED queries the ID app's
        // provider, and any other install state reports SUCCESS with the default values.
        IdAppUtil.IdAppInstallState installState = IdAppUtil.getVersionStateCheck(mContext);
        int resultCode = -11003;
        long versionCode = 0L;
        int idState = 1;
        int authState = 0;
        int bioState = -1;
        String versionName = null;
        // The install state comes from IdAppUtil.getVersionStateCheck; the switch maps it to the
        // values of the returned IdSettingStateConfirm.
        switch (installState) {
            case NOT_INSTALLED:
                resultCode = -11000;
                break;
            case NEEDUPDATE:
                resultCode = ID_ERR_APP_NEED_UPDATE;
                break;
            case INSTALLED: {
                Uri uri = Uri.parse(IDAPP_URI_GET_STATEID_SETTING_CONFIRM);
                try {
                    // A null cursor leaves every default in place, including the result code
                    // -11003.
                    Cursor cursor = mContext.getContentResolver()
                            .query(ContentUris.withAppendedId(uri, 0L), null, null, null, null);
                    if (cursor != null) {
                        try {
                            // Reads the first row only. resultCode becomes SUCCESS only after all
                            // five columns were read; any exception from the query or the reads is
                            // caught below, and values read before the failure are kept.
                            cursor.moveToFirst();
                            idState = cursor.getInt(cursor.getColumnIndex("id_state"));
                            authState = cursor.getInt(cursor.getColumnIndex("id_auth_state"));
                            bioState = cursor.getInt(cursor.getColumnIndex("bio_state"));
                            versionName = cursor.getString(cursor.getColumnIndex("version_name"));
                            versionCode = cursor.getLong(cursor.getColumnIndex("version_code"));
                            resultCode = SUCCESS;
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "getStateIdSettingConfirm", this, e);
                }
                break;
            }
            // Covers any install state other than the three above: reports SUCCESS with idState 1,
            // authState 0 and versionCode 0.
            default:
                versionCode = 0L;
                idState = 1;
                resultCode = SUCCESS;
                authState = 0;
                break;
        }
        return new com.ixvano.android.oidcsdk.auth.AuthorizationManager.IdSettingStateConfirm(
                resultCode, idState, authState, bioState, versionName, versionCode);
    }

    /**
     * トークン取得を実行する
     *
     * @param callback 取得完了リスナ
     */
    public void getToken(GetTokenCallback callback) {
        // アクセストークンの取得
        AuthState current = AuthStateManager
                .getInstance(mContext).getCurrent();

        // Needs a callback, a stored authorization response and a configuration with non-empty
        // clientSecret and issuer. Otherwise it reports PARAM_ERROR synchronously, or only logs
        // when the callback itself is null.
        if ((callback == null) ||
                (current.getLastAuthorizationResponse() == null) ||
                (current.getAuthorizationServiceConfiguration() == null) ||
                (TextUtils.isEmpty(current
                        .getAuthorizationServiceConfiguration().clientSecret)) ||
                (TextUtils.isEmpty(current
                        .getAuthorizationServiceConfiguration().issuer))) {
            if (callback != null) {
                Logger.debug("onCompleteGetToken:" + PARAM_ERROR);
                callback.onCompleteGetToken(PARAM_ERROR);
            } else {
                Logger.debug("GetTokenCallback is null");
            }
            return;
        }
        try {
            // From Android R the AsyncTaskExecutor subclass is used; below it a platform AsyncTask
            // on THREAD_POOL_EXECUTOR. Both constructors fill the same static fields and delegate
            // to commonDoInBackground and commonOnPostExecute. clientSecret and issuer are passed
            // for ID token verification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                new TokenRequestTaskExecutor(mContext,
                        current.getLastAuthorizationResponse().createTokenExchangeRequest(),
                        NoClientAuthentication.INSTANCE, SystemClock.INSTANCE,
                        current.getAuthorizationServiceConfiguration().clientSecret,
                        current.getAuthorizationServiceConfiguration().issuer, callback, null).execute();
            } else {
                new TokenRequestTask(mContext,
                        current.getLastAuthorizationResponse().createTokenExchangeRequest(),
                        NoClientAuthentication.INSTANCE, SystemClock.INSTANCE,
                        current.getAuthorizationServiceConfiguration().clientSecret,
                        current.getAuthorizationServiceConfiguration().issuer, callback, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (RuntimeException e) {
            // A RuntimeException while building the exchange request is reported as PARAM_ERROR
            // instead of propagating to the caller.
            Logger.debugWithStack(e, "createTokenExchangeRequest failed");
            if (callback != null) {
                Logger.debug("onCompleteGetToken:" + PARAM_ERROR);
                callback.onCompleteGetToken(PARAM_ERROR);
            }
        }
    }

    /**
     * リフレッシュトークンよりアクセストークンを再取得し保存する
     *
     * @param callback 再取得完了リスナ
     */
    public void refreshToken(RefreshTokenCallback callback) {
        // Same checks as getToken, except that no stored authorization response is needed; the
        // request comes from AuthState.createTokenRefreshRequest, and a RuntimeException while
        // building it becomes PARAM_ERROR.
        AuthState current = AuthStateManager
                .getInstance(mContext).getCurrent();
        if ((callback == null) ||
                (current.getAuthorizationServiceConfiguration() == null) ||
                (TextUtils.isEmpty(current
                        .getAuthorizationServiceConfiguration().clientSecret)) ||
                (TextUtils.isEmpty(current
                        .getAuthorizationServiceConfiguration().issuer))) {

            if (callback != null) {
                Logger.debug("onCompleteRefreshToken:" + PARAM_ERROR);
                callback.onCompleteRefreshToken(PARAM_ERROR);
            } else {
                Logger.debug("RefreshTokenCallback is null");
            }
            return;
        }
        try {
            // Passes null as the GetTokenCallback so that onCompleteRequestToken notifies only the
            // refresh callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                new TokenRequestTaskExecutor(mContext,
                        current.createTokenRefreshRequest(),
                        NoClientAuthentication.INSTANCE, SystemClock.INSTANCE,
                        current.getAuthorizationServiceConfiguration().clientSecret,
                        current.getAuthorizationServiceConfiguration().issuer,
                        null, callback).execute();
            } else {
                new TokenRequestTask(mContext,
                        current.createTokenRefreshRequest(),
                        NoClientAuthentication.INSTANCE, SystemClock.INSTANCE,
                        current.getAuthorizationServiceConfiguration().clientSecret,
                        current.getAuthorizationServiceConfiguration().issuer,
                        null, callback)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (RuntimeException e) {
            Logger.debugWithStack(e, "createTokenRefreshRequest failed");
            if (callback != null) {
                Logger.debug("onCompleteRefreshToken:" + PARAM_ERROR);
                callback.onCompleteRefreshToken(PARAM_ERROR);
            }
        }
    }

    /**
     * 認可レスポンスで受け取ったデータをストレージに格納する
     *
     * @param response
     *     認可レスポンス
     * @param ex
     *     認可に関する例外
     * @return AuthState
     */
    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        // Merges the response or exception into the cached AuthState through AuthState.update,
        // then writes the same object encrypted and keeps it as the cached state.
        return AuthStateManager.getInstance(mContext).updateAfterAuthorization(response, ex);
    }

    /**
     * 指定された設定で認証状態を初期化する
     *
     * @param authConfig オブジェクト
     * @return AuthState
     */
    public AuthState replaceBeforeAuthorization(
            @Nullable AuthorizationServiceConfiguration authConfig) {
        // Starts a new AuthState from authConfig, dropping any tokens held before. getToken,
        // refreshToken and getUserInfo later read clientSecret, issuer and the user info endpoint
        // from this configuration.
        return AuthStateManager.getInstance(mContext).replace(new AuthState(authConfig));
    }

    /**
     * rp-cookie 認証のレスポンスで受け取ったデータを保存する
     *
     * @param response
     *     rp-cookie 認証のレスポンス
     * @return RpAuthState
     */
    public RpAuthState updateAfterRpCookieAuthentication(RpCookieAuthenticationResponse response) {
        // Order matters: the keystore alias is switched first, the rp-otp is kept in memory for
        // setRPCookie, and the rp state is persisted. refreshRPCookieOTP later signs with whatever
        // alias is current when it runs.
        Logger.enter(TAG, "updateAfterRpCookieAuthentication", this, response);

        // Switches the alias before anything else is stored from this response.
        KeyStoreAliasManager.getInstance(mContext).changeCurrentKeyStoreAlias();
        setRpOtp(response.getRpOtp());
        RpAuthState rpState = AuthStateManager.getInstance(mContext)
                .updateAfterRpCookieAuthentication(response);

        Logger.exit(TAG, "updateAfterRpCookieAuthentication", this, rpState);
        return rpState;
    }

    /**
     * ユーザー情報を取得します。
     *
     * @param callback 取得完了リスナ
     */
    public void getUserInfo(GetUserInfoCallback callback) {
        // Needs a callback, a configuration with a user info endpoint and a non-empty
        // clientSecret, and an access token. Otherwise it reports PARAM_ERROR with null user info,
        // or only logs when the callback is null.
        AuthState current = AuthStateManager
                .getInstance(mContext).getCurrent();
        if ((callback == null) ||
                (current.getAuthorizationServiceConfiguration() == null) ||
                (current.getAuthorizationServiceConfiguration().userInfoEndpoint == null) ||
                (current.getAccessToken() == null) ||
                TextUtils.isEmpty(current.getAuthorizationServiceConfiguration().clientSecret)) {
            if (callback != null) {
                Logger.debug("onCompleteGetUserInfo:" + PARAM_ERROR);
                callback.onCompleteGetUserInfo(null, PARAM_ERROR);
            } else {
                Logger.debug("GetUserInfoCallback is null");
            }
            return;
        }

        // No request is made when a refresh is needed. The code returned tells the caller whether
        // refreshToken can recover (a refresh token is stored) or a new login is required.
        if (current.getNeedsTokenRefresh()) {
            if (callback != null) {
                if (current.getRefreshToken() != null) {
                    Logger.debug("onCompleteGetUserInfo:" + USERINFO_ERR_EXPIRED_HAS_REFRESHTOKEN);
                    callback.onCompleteGetUserInfo(null, USERINFO_ERR_EXPIRED_HAS_REFRESHTOKEN);
                } else {
                    Logger.debug("onCompleteGetUserInfo:" + USERINFO_ERR_EXPIRED);
                    callback.onCompleteGetUserInfo(null, USERINFO_ERR_EXPIRED);
                }
            }
            return;
        }

        // Constructing UserInfoRequestTasks is all this method does; the result reaches callback
        // through that class.
        new UserInfoRequestTasks(mContext,
                current.getAuthorizationServiceConfiguration().userInfoEndpoint,
                current.getAccessToken(),
                current.getAuthorizationServiceConfiguration().clientSecret,
                callback);
    }


    /**
     * OpenID の確認を行います。 結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     要求元のアクティビティ
     * @param requestCode
     *     リクエストコード
     * @param clientId
     *     クライアントID
     * @param idToken
     *     OpenID (空の場合は保持しているIDトークンから取得)
     */
    public void checkOpenID(Activity activity, int requestCode, String clientId, String idToken) {
        // An empty idToken is replaced with the subject of the stored ID token from getOpenID,
        // which can be null; the activity receives whatever value results.
        if (TextUtils.isEmpty(idToken)) {
            idToken = getOpenID();
        }

        Intent intent = OIDCCheckOpenIDActivity.createStartForResultIntent(
                mContext, clientId, idToken);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * DアカウントIDの確認を行います。
     * 結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     要求元のアクティビティ
     * @param requestCode
     *     リクエストコード
     * @param clientId
     *     クライアントID
     * @param scope
     *     スコープ
     */
    public void checkDAccountID(Activity activity, int requestCode, String clientId, String scope) {
        // Only builds the intent and starts it; clientId and scope are not checked here, and the
        // outcome comes back as an activity result.
        Intent intent = OIDCCheckDAccountIDActivity.createStartForResultIntent(
                mContext, clientId, scope);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 認証トークンを取得します。
     * 結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     要求元のアクティビティ
     * @param requestCode
     *     リクエストコード
     * @param clientId
     *     クライアントID
     */
    public void getAuthToken(Activity activity, int requestCode, String clientId) {
        // Starts the token activity with clientId only; no stored state is read here.
        Intent intent = OIDCGetAuthTokenActivity.createStartForResultIntent(
                mContext, clientId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * ワンタイムトークンを取得します。
     * 結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     要求元のアクティビティ
     * @param requestCode
     *     リクエストコード
     * @param clientId
     *     クライアントID
     */
    public void getOneTimeToken(Activity activity, int requestCode, String clientId) {
        // Starts the one-time token activity with clientId only; the result comes back through
        // onActivityResult with requestCode.
        Intent intent = OIDCGetOneTimeTokenActivity.createStartForResultIntent(
                mContext, clientId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 識別処理を行います。 結果は {@link Activity#setResult(int, Intent)} にて返却されます。
     *
     * @param activity
     *     起動Activity
     * @param requestCode
     *     リクエストコード
     * @param method
     *     識別方式
     * @param openId
     *     OpenID (空の場合は保持しているIDトークンから取得)
     * @param clientId
     *     クライアントID
     */
    public void startIden(Activity activity, int requestCode, int method, String openId, String clientId) {
        // Falls back to the stored ID token's subject when openId is empty, the same way
        // checkOpenID does.
        if (TextUtils.isEmpty(openId)) {
            openId = getOpenID();
        }
        Intent intent = OIDCIdentificationActivity.createStartForResultIntent(
                mContext, method, openId, clientId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 現在保持しているOpenIDを返却します。
     *
     * @return OpenID
     */
    private String getOpenID() {
        // Parses the stored ID token with the clientSecret of the last token response's
        // configuration and returns its subject. It reads the stored state twice: once through
        // getIdToken and once through its own readState.
        String id_token = getIdToken();
        SharedPreferences prefs = mContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        AuthState state = readState(prefs);
        String openId = null;
        // A missing token response, request or configuration surfaces as a NullPointerException;
        // like JSON, parse and signature failures, it is logged and yields null.
        try {
            openId = IdToken.from(id_token,
                    state.getLastTokenResponse().request.configuration.clientSecret).subject;
        } catch (NullPointerException e) {
            Logger.debug("Failed to checkOpenID request");
        } catch (JSONException e) {
            Logger.debug("Failed to checkOpenID request");
        } catch (ParseException e) {
            Logger.debug("Failed to checkOpenID request");
        } catch (SignatureException e) {
            Logger.debug("Failed to checkOpenID request");
        }
        return openId;
    }

    /**
     * トークン取得リクエストの要素を取得します
     *
     * @return 認可コード・codeVerifier・nonce
     */
    @CheckResult
    public Map<String, String> getTokenReqElements() {
        // Keys authCode, codeVerifier and nonce appear only for non-null values, so an empty map
        // means none were stored.
        AuthState state = new AuthStateManager(mContext).readState();
        String authCode = state.getAuthCode();
        String codeVerifier = state.getCodeVerifier();
        String nonce = state.getNonce();
        Map<String, String> data = new HashMap<>();

        if (authCode != null) {
            data.put("authCode", authCode);
        } else {
            Logger.debug("Authorization Code is null");
        }
        if (codeVerifier != null) {
            data.put("codeVerifier", codeVerifier);
        } else {
            Logger.debug("codeVerifier is null");
        }
        if (nonce != null) {
            data.put("nonce", nonce);
        } else {
            Logger.debug("nonce is null");
        }
        return data;
    }

    /**
     * WebView を用いて rp-cookie を設定します。
     *
     * @param webView
     *     Webview情報
     * @param domains ドメイン群
     * @param callback
     *     SetRPCookieCallbackクラス {@link SetRPCookieCallback#onCompleteSetRPCookie(int, Map)}
     */
    public void setRPCookie(WebView webView, String[] domains,
                            SetRPCookieCallback callback) {
        // Drives the WebView through the domains one at a time: each domain's endpoint URL with
        // rpotp is loaded after its revocation check, and onPageFinished records a result and
        // moves to the next domain. Requires API 23+, a non-null sRpOtp, a WebView, a callback and
        // at least one non-empty domain.
        Logger.enter(TAG, "setRPCookie", this, webView, domains, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        final int stateNumber = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        // Version and otp checks run after the counter bump, so a rejected call still supersedes
        // an older run, which has just been told FORCE_CANCEL_ERROR.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie",
                        new Object[]{SET_RP_COOKIE_ERROR_INVALID_OS_VERSION});
                callback.onCompleteSetRPCookie(SET_RP_COOKIE_ERROR_INVALID_OS_VERSION,
                        new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        if (sRpOtp == null) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{SET_RP_COOKIE_ERROR_INVALID_OTP});
                callback.onCompleteSetRPCookie(SET_RP_COOKIE_ERROR_INVALID_OTP,
                        new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        List<String> domainList = null;
        try {
            // Copies the domains into an unmodifiable list, keeping order and duplicates. A null
            // array makes Arrays.asList throw NullPointerException, which is caught so that
            // domainList stays null and fails the parameter check below.
            domainList = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(domains)));
        } catch (NullPointerException e) {
            Logger.debug(TAG, "setRPCookie", new Object[]{"domains is null"});
        }
        // isArrayNullOrEmpty also treats a single empty string as empty, so [""] gives PARAM_ERROR
        // just like null.
        if (webView == null || isArrayNullOrEmpty(domainList) || callback == null) {
            sStateNumberComplete = sStateNumber;

            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{PARAM_ERROR});
                callback.onCompleteSetRPCookie(PARAM_ERROR, new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        // 入力されたドメインリストと、処理結果をstaticに保存
        sCurrentCallback = callback;
        // A fresh result map per run; loadRpCookieSettingUrl and onPageFinished write into it and
        // it is handed to the callback as it is.
        sIssuedResultDomainMap = new HashMap<>();
        sDomainList = domainList;
        sDomainListIndex = 0;

        // Replaces any previous WebViewClient for the duration of the run; both completion paths
        // set a plain WebViewClient again.
        webView.setWebViewClient(new WebViewClient() {
            // Result of the page currently loading: 0 unless onReceivedError or
            // onReceivedHttpError set it before onPageFinished. It is reset to 0 after each domain
            // is recorded.
            private int mResultCode = 0;

            @Override
            public void onPageFinished(final WebView webView, String url) {
                Logger.enter(TAG, "onPageFinished", this, webView, url);

                super.onPageFinished(webView, url);

                // abort(すでに新しいSetRpCookieが呼ばれている)された場合
                if (stateNumber != sStateNumber) {
                    Logger.exit(TAG, "onPageFinished", this);
                    return;
                }

                // 処理すべきドメインが残っていなければ処理結果を返す
                if (sDomainListIndex >= sDomainList.size()) { // すべて処理済み
                    // Reports the same way as loadRpCookieSettingUrl's end-of-list branch, but
                    // without flushing CookieManager.
                    webView.setWebViewClient(new WebViewClient()); // WebViewClient をUnset
                    Logger.debug(TAG, "onCompleteSetRPCookie",
                            new Object[]{0, sIssuedResultDomainMap});
                    sStateNumberComplete = sStateNumber;
                    callback.onCompleteSetRPCookie(0, sIssuedResultDomainMap);
                    Logger.debug(TAG, "onPageFinished",
                            new Object[]{"domain index is out of bounds"});
                    Logger.exit(TAG, "onPageFinished", this);
                    return;
                }

                // WebViewに読み込まれたURLからドメインを取り出し
                try {
                    // The result is keyed by the authority (host plus any port) of the URL that
                    // finished loading, not by the requested domain string. If parsing throws, the
                    // full URL string becomes the key and the result is
                    // SET_RP_COOKIE_ERROR_RESPONSE.
                    Uri uri = Uri.parse(url);
                    url = uri.getAuthority();
                } catch (Exception e) {
                    Logger.error(TAG, "onPageFinished", this, e);
                    mResultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                }
                // Records this page's outcome; a later page with the same authority would
                // overwrite the entry.
                sIssuedResultDomainMap.put(url, mResultCode);
                mResultCode = 0;

                // ドメインを処理したら次のドメインへ
                sDomainListIndex++;
                // Continues with the next domain; the call returns at once if a newer run has
                // started.
                loadRpCookieSettingUrl(webView, stateNumber, callback);

                Logger.exit(TAG, "onPageFinished", this);
            }

            // ネットワークエラー判定
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Logger.enter(TAG, "onReceivedError", this, view, request, error);

                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only the main document sets the network error
                // for the domain.
                if (!request.isForMainFrame()) {
                    Logger.exit(TAG, "onReceivedError", this);
                    return;
                }

                mResultCode = SET_RP_COOKIE_ERROR_NETWORK;

                Logger.exit(TAG, "onReceivedError", this);
            }

            /**
             * ステータスコードでエラー分岐
             * @param view
             * @param request
             * @param errorResponse
             */
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                Logger.enter(TAG, "onReceivedHttpError", this, view, request, errorResponse);

                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    Logger.exit(TAG, "onReceivedHttpError", this);
                    return;
                }

                // Only main-frame HTTP errors reach here; the code set is kept until
                // onPageFinished records it.
                int statusCode = errorResponse.getStatusCode();

                // ステータスコードで分岐
                if (statusCode == HTTP_STATUS_FORBIDDEN || statusCode == HTTP_STATUS_CONFLICT) { // 403 or 409 -> OTP無効
                    mResultCode = SET_RP_COOKIE_ERROR_INVALID_OTP;
                } else if (statusCode == HTTP_STATUS_INTERNAL_SERVER_ERROR || statusCode == HTTP_STATUS_SERVICE_UNAVAILABLE) { // 500 or 503 -> Server Error
                    mResultCode = SET_RP_COOKIE_ERROR_SERVER;
                } else { // その他のエラー
                    mResultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                }

                Logger.exit(TAG, "onReceivedHttpError", this);
            }

        });

        // Starts the first domain; every later domain is started from onPageFinished or from the
        // revocation callback.
        loadRpCookieSettingUrl(webView, stateNumber, callback);

        Logger.exit(TAG, "setRPCookie", this);
    }

    /**
     * WebViewに loadUrl を行いcookieを取得
     * @param webView
     *     webview情報
     * @param stateNumber
     *     状態番号
     * @param callback
     *    setRPCookie callback {@link SetRPCookieCallback}
     */
    private void loadRpCookieSettingUrl(final WebView webView, int stateNumber,
                                        SetRPCookieCallback callback) {
        // Handles the domain at sDomainListIndex, or finishes once the index has passed the end.
        // It is re-entered from onPageFinished after each load and from the revocation callback on
        // failure, so each listed domain is attempted once per run.
        Logger.enter(TAG, "postRpCookieSettingUrl", this, webView);

        // すでに新しいSetRpCookieが呼ばれている場合
        if (stateNumber != sStateNumber) {
            Logger.exit(TAG, "postRpCookieSettingUrl", this);
            return;
        }

        // 処理すべきドメインが残っていなければ処理結果を返す
        if (sDomainListIndex >= sDomainList.size()) { // すべて処理済み

            // ドメインリストのひとつ以上に成功していれば CookieManager.flush() する
            for (String domain : sDomainList) {
                // Flushes once if at least one requested domain maps to SUCCESS. Because
                // onPageFinished keys results by authority, a domain matches only when its
                // finished URL's authority equals the requested string.
                Integer result = sIssuedResultDomainMap.get(domain);
                if (result != null &&
                        result.equals(Integer.valueOf(SUCCESS))) {
                    CookieManager.getInstance().flush();
                    break;
                }
            }

            // Replacing the client detaches this run's callbacks, so later page loads in the
            // WebView do not touch the static progress.
            webView.setWebViewClient(new WebViewClient()); // WebViewClient をUnset
            Logger.debug(TAG, "onCompleteSetRPCookie",
                    new Object[]{SUCCESS, sIssuedResultDomainMap});
            sStateNumberComplete = sStateNumber;
            callback.onCompleteSetRPCookie(SUCCESS, sIssuedResultDomainMap);
            Logger.exit(TAG, "postRpCookieSettingUrl", this);
            return;
        }


        // Builds the endpoint on the current domain by swapping the authority of the fixed base
        // URI and keeping its scheme and path.
        final Uri uri = Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI).buildUpon()
                .authority(sDomainList.get(sDomainListIndex)).build();

        // The check runs asynchronously; its callback either loads the page or records a failure
        // and moves on.
        new CheckRevokedSslTasks(mContext, uri.toString(), checkResult -> {
            Logger.enter(TAG, "onCompleteCheckRevokedSsl", this, checkResult);

            // A true result loads the URL with rpotp appended as a query parameter; sRpOtp is read
            // now, not when the run started.
            if (checkResult) {
                // webView に sRpOtp をクエリーパラメータとしたURI を loadUrl
                String loadUrl = uri.buildUpon().appendQueryParameter(
                        KEY_SET_RP_COOKIE_RP_OTP_PARAMETER,
                        sRpOtp).build().toString();
                webView.loadUrl(loadUrl);
            } else {
                // The domain is recorded as SET_RP_COOKIE_ERROR_SERVER without any page load, and
                // recursion moves to the next index.
                sIssuedResultDomainMap.put(sDomainList.get(sDomainListIndex),
                        SET_RP_COOKIE_ERROR_SERVER);
                sDomainListIndex++;
                loadRpCookieSettingUrl(webView, stateNumber, callback);
            }

            Logger.exit(TAG, "onCompleteCheckRevokedSsl", this);
        });

        Logger.exit(TAG, "postRpCookieSettingUrl", this);
    }

    /**
     * 実行中のコールバックに中断を通知します
     */
    private void callbackForceCancel() {
        // Takes the pending callback and clears the slot before notifying, so a callback receives
        // FORCE_CANCEL_ERROR at most once. Only SetRPCookieCallback and RefreshRPCookieOTPCallback
        // are ever stored in this slot.
        Object currentCallback = sCurrentCallback;
        sCurrentCallback = null;
        if (currentCallback instanceof SetRPCookieCallback) {
            SetRPCookieCallback cb = (SetRPCookieCallback) currentCallback;
            Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{FORCE_CANCEL_ERROR});
            cb.onCompleteSetRPCookie(FORCE_CANCEL_ERROR, new HashMap<String, Integer>());

        } else if (currentCallback instanceof RefreshRPCookieOTPCallback) {
            RefreshRPCookieOTPCallback cb = (RefreshRPCookieOTPCallback) currentCallback;
            Logger.debug(TAG, "onCompleteRefreshRPCookieOTP", new Object[]{FORCE_CANCEL_ERROR});
            cb.onCompleteRefreshRPCookieOTP(FORCE_CANCEL_ERROR);
        }
    }

    /**
     * 実行中のコールバックに中断を通知します
     * マルチ対応版
     */
    private void callbackForceCancelMulti() {
        Logger.enter(TAG, Utils.getMethodName(), this);
        // The multi slot only ever holds a GetRPCookieCallback (from getRPCookie or
        // getRPCookieMulti) or a RefreshRPCookieOTPMultiCallback; it is cleared before the
        // callback runs.
        Object currentCallback = sCurrentCallbackMulti;
        sCurrentCallbackMulti = null;
        if (currentCallback instanceof GetRPCookieCallback) {
            GetRPCookieCallback cb = (GetRPCookieCallback) currentCallback;
            Logger.debug(TAG, "onCompleteGetRPCookie", new Object[]{FORCE_CANCEL_ERROR});
            cb.onCompleteGetRPCookie(FORCE_CANCEL_ERROR, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

        } else if (currentCallback instanceof RefreshRPCookieOTPMultiCallback) {
            RefreshRPCookieOTPMultiCallback cb = (RefreshRPCookieOTPMultiCallback) currentCallback;
            Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti", new Object[]{FORCE_CANCEL_ERROR});
            cb.onCompleteRefreshRPCookieOTPMulti(FORCE_CANCEL_ERROR);
        }

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * HTTP通信により rp-cookie を取得し CookieManager に設定します.
     *
     * @param domains
     *     ドメイン群
     * @param callback
     *     SetRPCookieCallback登録 {@link SetRPCookieCallback}
     */
    public void setRPCookie(String[] domains, SetRPCookieCallback callback) {
        // Fetches every domain sequentially in one background task and stores each successful
        // Set-Cookie in the WebView CookieManager from that task. The callback gets SUCCESS and
        // the per-domain map once all domains are done.
        Logger.enter(TAG, "setRPCookie", this, domains, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        final int stateNumber = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie",
                        new Object[]{SET_RP_COOKIE_ERROR_INVALID_OS_VERSION});
                callback.onCompleteSetRPCookie(SET_RP_COOKIE_ERROR_INVALID_OS_VERSION,
                        new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        if (sRpOtp == null) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{SET_RP_COOKIE_ERROR_INVALID_OTP});
                callback.onCompleteSetRPCookie(SET_RP_COOKIE_ERROR_INVALID_OTP,
                        new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        List<String> domainList;
        try {
            // Here a null array is reported at once as PARAM_ERROR and the run is marked complete;
            // order and duplicates are kept.
            domainList = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(domains)));
        } catch (NullPointerException e) {
            sStateNumberComplete = sStateNumber;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{PARAM_ERROR});
                callback.onCompleteSetRPCookie(PARAM_ERROR, new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        // Rejects an empty list or a single empty string, and a null callback.
        if (isArrayNullOrEmpty(domainList) || callback == null) {
            sStateNumberComplete = sStateNumber;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{PARAM_ERROR});
                callback.onCompleteSetRPCookie(PARAM_ERROR, new HashMap<String, Integer>());
            } else {
                Logger.debug(TAG, "setRPCookie", new Object[]{"SetRPCookieCallback is null"});
            }
            Logger.exit(TAG, "setRPCookie", this);
            return;
        }

        // Stored so that a newer single-account call can report FORCE_CANCEL_ERROR to it.
        sCurrentCallback = callback;

        // Ignores the result if a newer single-account call has bumped sStateNumber in the
        // meantime.
        final SetRpCookieHttpCompleteCallback completeCallback = resultCodes -> {
            Logger.enter(TAG, "completeCallback", this, resultCodes);

            // abort(すでに新しいcookie設定が呼ばれている)された場合
            if (stateNumber != sStateNumber) {
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            // Marks the run complete before calling back, so if the callback starts another run,
            // that call does not see this one as pending.
            if (callback != null) {
                Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{SUCCESS, resultCodes});
                sStateNumberComplete = sStateNumber;
                callback.onCompleteSetRPCookie(SUCCESS, resultCodes);
            } else {
                Logger.debug(TAG, "completeCallback", new Object[]{"SetRPCookieCallback is null"});
            }

            Logger.exit(TAG, "completeCallback", this);
        };

        // Domains are requested in input order, and duplicates are requested again, the later
        // result overwriting the earlier one in the map.
        new SetRpCookieHttpTaskExecutor(domainList, completeCallback).execute();

        Logger.exit(TAG, "setRPCookie", this);
    }

    /**
     * rp-cookie の取得を並列に行い、CookieManager に設定します.
     *
     * @param domains
     *     ドメイン群
     * @param callback
     *     SetRPCookieCallback登録 {@link SetRPCookieCallback}
     */
    public void setRPCookieParallel(final String[] domains, final SetRPCookieCallback callback) {
        // Runs one background task per distinct domain and collects the results in maps. Once
        // every domain has reported, it sets cookies in CookieManager only for the successful
        // domains and flushes once.
        Logger.enter(TAG, "setRPCookieParallel", this, domains, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        final boolean isExecuting = (sStateNumber != sStateNumberComplete);
        final int stateNumber = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callBackSetRPCookie(callback, SET_RP_COOKIE_ERROR_INVALID_OS_VERSION, new HashMap<String, Integer>());

            Logger.exit(TAG, "setRPCookieParallel", this);
            return;
        }

        if (sRpOtp == null) {
            callBackSetRPCookie(callback, SET_RP_COOKIE_ERROR_INVALID_OTP, new HashMap<String, Integer>());

            Logger.exit(TAG, "setRPCookieParallel", this);
            return;
        }

        List<String> domainList;
        try {
            // HashSet removes duplicates and loses order; for example {"a","b","a"} starts two
            // tasks, and completion waits for two reports.
            domainList = new ArrayList<String>(new HashSet<String>(Arrays.asList(domains)));
        } catch (NullPointerException e) {
            sStateNumberComplete = sStateNumber;
            callBackSetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>());

            Logger.exit(TAG, "setRPCookieParallel", this);
            return;
        }
        if (isArrayNullOrEmpty(domainList) || callback == null) {
            sStateNumberComplete = sStateNumber;
            callBackSetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>());

            Logger.exit(TAG, "setRPCookieParallel", this);
            return;
        }

        final CookieManager cookieManager;
        try {
            // CookieManager.getInstance can throw, for example when no WebView implementation is
            // available; that case reports COOKIE_OPERATION_ERROR before any request.
            cookieManager = CookieManager.getInstance();
        } catch (Exception e) {
            callBackSetRPCookie(callback, COOKIE_OPERATION_ERROR, new HashMap<String, Integer>());

            Logger.exit(TAG, "setRPCookieParallel", this);
            return;
        }

        // Published before the tasks start so that a newer call can cancel this one.
        sCurrentCallback = callback;
        // Both maps are filled on each onPostExecute. Completion is detected by map size, so each
        // distinct domain must report exactly once.
        final Map<String, Integer> setCookieResult = new HashMap<String, Integer>();
        final Map<String,String> remainCookie = new HashMap<>();

        // Ignores the report if a newer single-account call has bumped sStateNumber, so a
        // superseded run writes no cookies.
        final SetRPCookieParallelCallback completeCallback = (domain, resultCode, cookie) -> {
            Logger.enter(TAG, "completeCallback", this, domain, resultCode);

            // abort(すでに新しいcookie格納が呼ばれている)された場合
            if (stateNumber != sStateNumber) {
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            setCookieResult.put(domain, Integer.valueOf(resultCode));
            remainCookie.put(domain, cookie);

            // 全ドメインについて終わるまで待つ
            if (setCookieResult.size() < domainList.size()) {
                return;
            }

            // 成功したドメインのみ CookieManager に設定する
            boolean doFlush = false;
            // Sets each successful domain's cookie against that domain's endpoint URL, so the
            // cookie is scoped to that host.
            for (String target : domainList) {
                if (setCookieResult.get(target).intValue() == 0) {

                    String setCookie = remainCookie.get(target);
                    Uri uri = Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI).buildUpon().authority(target).build();
                    cookieManager.setCookie(uri.toString(), setCookie);
                    doFlush = true;
                }
            }
            // One flush after all successful domains, instead of one per domain as in the
            // sequential variant.
            if (doFlush) {
                cookieManager.flush();
            }

            // Settles the counters before calling back, so a call made from the callback is not
            // seen as pending.
            sStateNumberComplete = sStateNumber;
            callBackSetRPCookie(callback, SUCCESS, setCookieResult);

            Logger.exit(TAG, "completeCallback", this);
        };

        // One task per domain; their completions all run through the same lambda and maps.
        for (String domain : domainList) {
            new SetRPCookieParallelTaskExecutor(
                    domain,
                    completeCallback
            ).execute();
        }

        Logger.exit(TAG, "setRPCookieParallel", this);
    }

    /**
     * rp-cookieの取得を制御します。
     *
     * @param requestCode
     *     {@link #updateAfterRpCookieAuthenticationMulti(RpCookieAuthenticationResponse, String)} で発行されたコード
     * @param domainList
     *     ドメインリスト
     * @param callback
     *     GetRPCookieCallback登録 {@link GetRPCookieCallback}
     */
    public void getRPCookie(String requestCode, final String[] domainList, GetRPCookieCallback
            callback) {
        // Fetches rp-cookies for the distinct domains in parallel with the pending multi rp-otp
        // and returns both per-domain codes and cookie strings, without writing them to
        // CookieManager. requestCode must equal the code from
        // updateAfterRpCookieAuthenticationMulti.
        Logger.enter(TAG, Utils.getMethodName(), this, requestCode, domainList,
                callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        final boolean isExecuting = (sStateNumberMulti != sStateNumberCompleteMulti);
        final int stateNumber = updateStateNumberMulti();

        if (isExecuting) {
            callbackForceCancelMulti();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callBackGetRPCookie(callback, SET_RP_COOKIE_ERROR_INVALID_OS_VERSION,
                    new HashMap<String, Integer>(), new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // 入力されたドメインの重複を除く
        List<String> sValidDomainList;
        try {
            // Duplicates are removed, so the completion count compares against the number of
            // distinct domains.
            sValidDomainList =
                    new ArrayList<>(new HashSet<String>(Arrays.asList(domainList)));
        } catch (NullPointerException e) {
            callBackGetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // パラメータチェック
        if (TextUtils.isEmpty(requestCode) || isArrayNullOrEmpty(sValidDomainList)
                || callback == null) {

            // Every early return goes through callBackGetRPCookie, which also settles the Multi
            // counters.
            callBackGetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // A code from an earlier authentication is rejected with MULTI_ERROR_REQUEST_CODE, and so
        // is any code once setDaccountIDMulti has cleared sRequestCode.
        if (!requestCode.equals(sRequestCode)) {
            callBackGetRPCookie(callback, MULTI_ERROR_REQUEST_CODE,
                    new HashMap<String, Integer>(), new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // Captured once, so every task in this run sends the same rp-otp even if a later
        // authentication replaces sRpOtpMulti.
        String rpOtp = sRpOtpMulti;

        // Stored so that a newer multi call can report FORCE_CANCEL_ERROR to it.
        sCurrentCallbackMulti = callback;
        final Map<String, Integer> getCookieResultMap = new HashMap<String, Integer>();
        final Map<String, String> cookieMap = new HashMap<String, String>();

        // Ignores reports from a run that a newer multi call has superseded; only the latest run
        // fills its maps and calls back.
        final GetRPCookieTaskCallback completeCallback = (domain, resultCode, cookie) -> {
            Logger.enter(TAG, "completeCallback", this, domain, resultCode);

            // abort(すでに新しいRpCookieが呼ばれている)された場合
            if (stateNumber != sStateNumberMulti) {
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            // Each distinct domain reports once; the final report triggers the callback, which
            // gets SUCCESS even if every domain failed.
            getCookieResultMap.put(domain, resultCode);
            if (!TextUtils.isEmpty(cookie)) {
                cookieMap.put(domain, cookie);
            }

            // 全ドメインについて終わるまで待つ
            if (getCookieResultMap.size() < sValidDomainList.size()) {
                return;
            }

            // 全ドメイン終わったら結果を返す
            callBackGetRPCookie(callback, SUCCESS, getCookieResultMap, cookieMap);

            Logger.exit(TAG, "completeCallback", this);
        };

        // ドメインリストの取得を並列で行う
        for (String domain : sValidDomainList) {
            new GetRPCookieTaskExecutor(
                    rpOtp,
                    domain,
                    completeCallback
            ).execute();
        }

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * rp-otpを再取得し、保持する
     *
     * @param refreshedEndpointUri
     *     rp-otpを再取得するエンドポイントURI (null可)
     * @param callback
     *     RefreshRPCookieOTPコールバック登録 {@link RefreshRPCookieOTPCallback}
     */
    public void refreshRPCookieOTP(String refreshedEndpointUri,
                                   RefreshRPCookieOTPCallback callback) {
        // Signs the stored rp-cookie refresh token with the current keystore alias and POSTs it to
        // the refresh endpoint. The default endpoint is used when refreshedEndpointUri is null or
        // empty. On success the new rp-otp replaces sRpOtp.
        Logger.enter(TAG, "refreshRPCookieOTP", this, refreshedEndpointUri, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumber != sStateNumberComplete);
        final int stateNumber = updateStateNumber();
        if (isExecuting) {
            callbackForceCancel();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION});
                callback.onCompleteRefreshRPCookieOTP(
                        REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{"RefreshRPCookieOTPCallback is null"});
            }
            Logger.exit(TAG, "refreshRPCookieOTP", this);
            return;
        }

        Uri refreshEndpointUri = null;
        try {
            // If parsing throws, refreshEndpointUri stays null, which the parameter check below
            // turns into PARAM_ERROR.
            refreshEndpointUri = TextUtils.isEmpty(refreshedEndpointUri)
                    ? Uri.parse(DEFAULT_RP_COOKIE_OTP_REFRESH_ENDPOINT_URI)
                    : Uri.parse(refreshedEndpointUri);
        } catch (Exception e) {
            Logger.error(TAG, "refreshRPCookieOTP", this, e);
        }

        // The rp state comes from the singleton's cache, loaded from preferences on first use.
        RpAuthState rpState = AuthStateManager.getInstance(mContext).getCurrentRp();

        if (rpState.getRpCookieRefreshToken() == null) {
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN});
                callback.onCompleteRefreshRPCookieOTP(REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{"RefreshRPCookieOTPCallback is null"});
            }
            Logger.exit(TAG, "refreshRPCookieOTP", this);
            return;
        }

        String alias = KeyStoreAliasManager.getInstance(mContext).getCurrentKeyStoreAlias();
        // A null signature also leads to PARAM_ERROR below; signing happens on the calling thread.
        String requestJwt = JwtSignRsaKeyStoreUtil.sign(rpState.getRpCookieRefreshToken(), mContext, alias);

        // Settles the counters before reporting, so this failed call does not count as pending.
        if (callback == null || rpState.getRpCookieRefreshToken() == null || requestJwt == null
                || refreshEndpointUri == null) {
            sStateNumberComplete = sStateNumber;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[] {PARAM_ERROR});
                callback.onCompleteRefreshRPCookieOTP(PARAM_ERROR);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{"RefreshRPCookieOTPCallback is null"});
            }
            Logger.exit(TAG, "refreshRPCookieOTP", this);
            return;
        }

        // getScheme is compared case-sensitively to "https", so any other scheme or spelling is
        // rejected before a request is sent.
        if (!SCHEME_HTTPS.equals(refreshEndpointUri.getScheme())) {
            Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                    new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME});
            sStateNumberComplete = sStateNumber;
            callback.onCompleteRefreshRPCookieOTP(REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME);
            Logger.exit(TAG, "refreshRPCookieOTP", this);
            return;
        }

        // Published only after every check passed; a later call can then cancel this run.
        sCurrentCallback = callback;

        // Wraps the caller's callback so that stale results are dropped and the counters are
        // settled before the caller is notified.
        final RefreshRPCookieOTPCallback completeCallback = resultCode -> {
            Logger.enter(TAG, "completeCallback", this, resultCode);

            if (stateNumber != sStateNumber) { // すでに新しいRpCookieが呼ばれている場合
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            sStateNumberComplete = sStateNumber;

            Logger.debug(TAG, "onCompleteRefreshRPCookieOTP", new Object[]{resultCode});
            callback.onCompleteRefreshRPCookieOTP(resultCode);
            Logger.exit(TAG, "completeCallback", this);
        };

        // rp-otp再取得処理実行
        new RpCookieOtpRefreshRequestTaskExecutor(mContext, refreshEndpointUri,
                requestJwt, completeCallback).execute();

        Logger.exit(TAG, "refreshRPCookieOTP", this);
    }

    /**
     * rp-otpを再取得し、保存する（マルチ用）
     *
     * @param daccountId
     *     DアカウントID
     * @param refreshedEndpointUri
     *     rp-otpを再取得するエンドポイントURI (null可)
     * @param callback
     *     RefreshRPCookieOTPMultiコールバック登録 {@link RefreshRPCookieOTPMultiCallback}
     */
    public void refreshRPCookieOTPMulti(String daccountId, String refreshedEndpointUri,
                                        RefreshRPCookieOTPMultiCallback callback) {
        // Same flow as refreshRPCookieOTP but keyed by daccountId. The refresh token comes from
        // that ID's stored RpCookieMultiData and is signed with that entry's alias, and on success
        // only that entry's rp-otp is replaced.
        Logger.enter(TAG, Utils.getMethodName(), this, refreshedEndpointUri, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        boolean isExecuting = (sStateNumberMulti != sStateNumberCompleteMulti);
        final int stateNumber = updateStateNumberMulti();
        if (isExecuting) {
            callbackForceCancelMulti();
        }

        // Each early return here settles the Multi counters before reporting.
        if (TextUtils.isEmpty(daccountId)) {
            sStateNumberCompleteMulti = sStateNumberMulti;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti", new Object[]{PARAM_ERROR});
                callback.onCompleteRefreshRPCookieOTPMulti(PARAM_ERROR);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{"RefreshRPCookieOTPMultiCallback is null"});
            }
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sStateNumberCompleteMulti = sStateNumberMulti;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION});
                callback.onCompleteRefreshRPCookieOTPMulti(
                        REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{"RefreshRPCookieOTPMultiCallback is null"});
            }
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        Uri refreshEndpointUri = null;
        try {
            refreshEndpointUri = TextUtils.isEmpty(refreshedEndpointUri)
                    ? Uri.parse(DEFAULT_RP_COOKIE_OTP_REFRESH_ENDPOINT_URI)
                    : Uri.parse(refreshedEndpointUri);
        } catch (Exception e) {
            Logger.error(TAG, Utils.getMethodName(), this, e);
        }

        // No stored entry for the ID gives MULTI_ERROR_ID_MISMATCH before any signing or network.
        RpCookieMultiData multiData = RpCookieMultiManager.getInstance(mContext).getDaccountIdData(daccountId);
        if (multiData == null) {
            sStateNumberCompleteMulti = sStateNumberMulti;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{MULTI_ERROR_ID_MISMATCH});
                callback.onCompleteRefreshRPCookieOTPMulti(MULTI_ERROR_ID_MISMATCH);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{"RefreshRPCookieOTPMultiCallback is null"});
            }
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // getRpAuthState(mContext) yields an RpAuthState object, while the no-argument
        // getRpAuthState used elsewhere yields the stored string form.
        RpAuthState rpState = multiData.getRpAuthState(mContext);

        if (rpState.getRpCookieRefreshToken() == null) {
            sStateNumberCompleteMulti = sStateNumberMulti;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN});
                callback.onCompleteRefreshRPCookieOTPMulti(REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{"RefreshRPCookieOTPMultiCallback is null"});
            }
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        String refreshKeyStorekey = multiData.getAlias();
        // Signs with the alias saved for this ID, not the current single-account alias.
        String requestJwt = JwtSignRsaKeyStoreUtil.sign(rpState.getRpCookieRefreshToken(), mContext, refreshKeyStorekey);

        if (callback == null || requestJwt == null || refreshEndpointUri == null) {
            sStateNumberCompleteMulti = sStateNumberMulti;
            if (callback != null) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[] {PARAM_ERROR});
                callback.onCompleteRefreshRPCookieOTPMulti(PARAM_ERROR);
            } else {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                        new Object[]{"RefreshRPCookieOTPMultiCallback is null"});
            }
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // Same case-sensitive https check as the single-account refresh.
        if (!SCHEME_HTTPS.equals(refreshEndpointUri.getScheme())) {
            Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                    new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME});
            sStateNumberCompleteMulti = sStateNumberMulti;
            callback.onCompleteRefreshRPCookieOTPMulti(REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME);
            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // Published only after every check passed, so a newer multi call can cancel this refresh.
        sCurrentCallbackMulti = callback;

        final RefreshRPCookieOTPMultiCallback completeCallback = resultCode -> {
            Logger.enter(TAG, "completeCallback", this, resultCode);

            if (stateNumber != sStateNumberMulti) { // すでに新しいRpCookieが呼ばれている場合
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            sStateNumberCompleteMulti = sStateNumberMulti;

            Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti", new Object[]{resultCode});
            callback.onCompleteRefreshRPCookieOTPMulti(resultCode);
            Logger.exit(TAG, "completeCallback", this);
        };

        // rp-otp再取得処理実行
        new RpCookieOtpRefreshMultiRequestTaskExecutor(mContext, daccountId, refreshEndpointUri,
                requestJwt, completeCallback).execute();

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * 保持している rp-cookie を確認します。
     *
     * @param domains
     *     ドメイン群
     * @return 有効な rp-cookie が設定されているドメインのリスト
     */
    public List<String> verifyRPCookie(String[] domains) {
        // Keeps each domain whose cookies for the endpoint URL include a KEY_RP_COOKIE pair with a
        // value of exactly 87 characters. A null array gives an empty list; the output keeps input
        // order and duplicates.
        Logger.enter(TAG, "verifyRPCookie", this);

        List<String> verifiedDomains = new ArrayList<>();
        if (domains == null) {
            Logger.exit(TAG, "verifyRPCookie", this, verifiedDomains);
            return verifiedDomains;
        }

        // Reads only the WebView cookie store; no request is made.
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : domains) {
            String cookie = cookieManager.getCookie(Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI)
                    .buildUpon().authority(domain).build().toString());
            if (!TextUtils.isEmpty(cookie)) {
                // Cookies are split on "; " and then on "="; only pair[0] and pair[1] are checked.
                String[] cookies = cookie.split(COOKIE_DELIMITER);
                for (String keyValue : cookies) {
                    String[] pair = keyValue.split(COOKIE_KEY_VALUE_DELIMITER);
                    if (pair.length >= 2 && pair[0].equals(KEY_RP_COOKIE)
                            && pair[1].length() == LENGTH_RP_COOKIE_VALUE) {
                        verifiedDomains.add(domain);
                        break;
                    }
                }
            }
        }

        Logger.exit(TAG, "verifyRPCookie", this, verifiedDomains);
        return verifiedDomains;
    }

    /**
     * Per-domain background request for setRPCookieParallel. It checks revocation, GETs the
     * endpoint with sRpOtp, retries on 409 and validates the JSON result code. It then keeps the
     * first Set-Cookie starting with KEY_RP_COOKIE, with SameSite stripped where unsupported, for
     * the callback.
     */
    private static class SetRPCookieParallelTaskExecutor extends AsyncTaskExecutorParallel<Void, Void, Integer> {
        private final String mDomain;
        private final SetRPCookieParallelCallback mCallback;
        private String mCookie;

        SetRPCookieParallelTaskExecutor(String domain, SetRPCookieParallelCallback callback) {
            Logger.construct(TAG, "SetRPCookieParallelTaskExecutor", this, domain, callback);
            mDomain = domain;
            mCallback = callback;
            mCookie = null;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Logger.enter(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this);

            // Stays SUCCESS only if every later step passes; each failure returns its own code at
            // once.
            Integer resultCode = SUCCESS;
            Uri postUri = Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI).buildUpon().authority(mDomain).build();

            // A false result from the revocation check counts as a server error, and no request is
            // sent.
            boolean revoked = Utils.checkRevokedSsl(mContext, postUri.toString());
            if (!revoked) {
                resultCode = SET_RP_COOKIE_ERROR_SERVER;
                Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        new Object[]{resultCode, mDomain});

                Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }

            // sRpOtp is read when the task runs, so a refresh finishing in between changes the otp
            // that is sent.
            Uri builderUri = postUri.buildUpon().appendQueryParameter(
                    KEY_SET_RP_COOKIE_RP_OTP_PARAMETER, sRpOtp).build();

            HttpURLConnection urlConnection = null;
            InputStream is = null;
            String responseData = null;
            int responseCode = -1;

            int count = 0;
            // Each 409 drops the connection reference and tries again; after the last 409
            // urlConnection is null and the domain gets SET_RP_COOKIE_ERROR_SERVER_CONFLICT.
            while (count <= COUNT_MAX_SET_RP_COOKIE_PARALLEL_RETRY) {
                try {
                    Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                            new Object[]{"HttpURLConnection.connect()", " url=" + postUri, " count=" + ++count});
                    urlConnection = DefaultConnectionBuilder.INSTANCE.openConnection(builderUri);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    // CookieHandler.setDefault is process-wide, so from here on HttpURLConnection
                    // requests in this process use a new empty in-memory cookie store.
                    CookieHandler.setDefault(new java.net.CookieManager());
                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();

                    if (responseCode == HTTP_STATUS_CONFLICT) {
                        // 再試行回数を超えた場合はコンフリクトエラーとなる
                        urlConnection = null;
                        continue;
                    }
                    break;

                } catch (IOException e) {
                    resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                    Logger.error(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, e);
                    Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                            this, resultCode);

                    return resultCode;

                } catch (SecurityException e) {
                    resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                    Logger.error(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, e);
                    Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                            this, resultCode);
                    return resultCode;
                }
            }

            // Only the 409 path leaves the reference null; every exception path has already
            // returned.
            if (urlConnection == null) {
                resultCode = SET_RP_COOKIE_ERROR_SERVER_CONFLICT;
                Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        new Object[]{resultCode, responseCode});

                Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }

            List<String> mSetCookieHeader = null;
            try {
                // The Set-Cookie list is taken before the body is read; other statuses return
                // early, so the body is read only for 200.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    mSetCookieHeader = urlConnection.getHeaderFields().get("Set-Cookie");

                    is = urlConnection.getInputStream();
                    responseData = Utils.readInputStream(is);

                } else {
                    if (responseCode == HTTP_STATUS_FORBIDDEN) { // 403(FORBIDDEN) -> OTP無効
                        resultCode = SET_RP_COOKIE_ERROR_INVALID_OTP;
                        Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                this, resultCode);
                        return resultCode;

                    } else if (responseCode == HTTP_STATUS_INTERNAL_SERVER_ERROR || responseCode == HTTP_STATUS_SERVICE_UNAVAILABLE) {
                        // 500:Internal Server Error 503:Service Unavailable -> Server Error
                        resultCode = SET_RP_COOKIE_ERROR_SERVER;
                        Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                this, resultCode);
                        return resultCode;

                    } else { // その他のエラー
                        resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                        Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                                this, resultCode);
                        return resultCode;
                    }
                }

            } catch (IOException | SecurityException e) {
                resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                Logger.error(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, e);
                Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        this, resultCode);
                return resultCode;

            } finally {
                Utils.closeQuietly(is);
            }

            // resultCode チェック
            String serverResultCode = null;
            try {
                // A body that is not JSON, or that lacks result or code, becomes
                // SET_RP_COOKIE_ERROR_RESPONSE.
                JSONObject resObj = new JSONObject(responseData);
                JSONObject resultObj = resObj.getJSONObject(KEY_SET_RP_COOKIE_OTP_RESULT);
                serverResultCode = resultObj.getString(KEY_SET_RP_COOKIE_OTP_RESULT_CODE);
            } catch (JSONException e) {
                resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                Logger.error(TAG, "SetRPCookieParallelTaskExecutor.doInBackground", this, e);
                Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        this, resultCode);
                return resultCode;
            }
            // The domain succeeds only for the result code "1000"; a 200 with any other code
            // counts as SET_RP_COOKIE_ERROR_RESPONSE.
            if (!serverResultCode.equals(SET_RP_COOKIE_OTP_RESULT_CODE_SUCCESS)) {
                resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        new Object[]{resultCode, mDomain});
                Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                        this, resultCode);
                return resultCode;
            }

            // Success does not need a matching header; with none, mCookie stays null.
            if (mSetCookieHeader != null) {

                for (String setCookies : mSetCookieHeader) {
                    if (setCookies.matches(KEY_RP_COOKIE + ".*")) {
                        setCookies = removeSameSite(setCookies, mContext);
                        mCookie = setCookies;
                        break;
                    }
                }
            }

            Logger.debug(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                    new Object[]{resultCode, mDomain});
            Logger.exit(TAG, "SetRPCookieParallelTaskExecutor.doInBackground",
                    this, resultCode);
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Delivered even when the run was superseded; the callback's stateNumber check
            // discards it then.
            mCallback.onComplete(mDomain, result, mCookie);
        }

    }

    /**
     * Sequential variant for setRPCookie: one background task loops over all domains and calls
     * doInBackgroundSub for each. Successful cookies are written into CookieManager with a flush
     * after each domain.
     */
    private static class SetRpCookieHttpTaskExecutor
            extends AsyncTaskExecutor<Void, Void, Map<String, Integer>> {

        /**
         * Per-domain scratch values, reset at the top of each iteration and set by
         * doInBackgroundSub; they are instance fields because the helper returns only the JSON.
         */
        private String mSetCookieHeader;
        private final List<String> mDomains;
        private final SetRpCookieHttpCompleteCallback mCallback;
        private int mResult;

        SetRpCookieHttpTaskExecutor(List<String> domains, SetRpCookieHttpCompleteCallback complete) {
            Logger.construct(TAG, "SetRpCookieHttpTaskExecutor", this, domains, complete);

            mDomains = domains;
            mCallback = complete;
            mResult = SUCCESS;
        }

        @Override
        protected Map<String, Integer> doInBackground(Void... voids) {
            Logger.enter(TAG, "SetRpCookieHttpTaskExecutor.doInBackground", this);

            // Keyed by the requested domain string; duplicates overwrite earlier results.
            Map<String, Integer> results = new HashMap<>();
            for (String domain : mDomains) {
                Uri postObject = Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI).buildUpon()
                        .authority(domain).build();
                mResult = SUCCESS;
                mSetCookieHeader = null;

                // doInBackgroundSub signals failure through mResult; a null response while mResult
                // is still SUCCESS counts as SET_RP_COOKIE_ERROR_RESPONSE.
                JSONObject response = doInBackgroundSub(postObject, domain);
                if (mResult != SUCCESS) {
                    Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackground.continue",
                            new Object[]{mResult, domain});
                    results.put(domain, Integer.valueOf(mResult));
                    continue;
                } else if (response == null) {
                    Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackground.continue",
                            new Object[]{SET_RP_COOKIE_ERROR_RESPONSE, domain});
                    results.put(domain, SET_RP_COOKIE_ERROR_RESPONSE);
                    continue;
                }

                try {
                    JSONObject resultObj = response.getJSONObject(KEY_SET_RP_COOKIE_OTP_RESULT);
                    String resultString = resultObj
                            .getString(KEY_SET_RP_COOKIE_OTP_RESULT_CODE);

                    // Same success rule as the parallel tasks: the result code must equal "1000".
                    if (resultString.equals(SET_RP_COOKIE_OTP_RESULT_CODE_SUCCESS)) {
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackground",
                                new Object[]{mResult, domain});
                        // The raw Set-Cookie value is set against the endpoint URL and flushed at
                        // once, without SameSite removal.
                        CookieManager.getInstance().setCookie(postObject.toString(), mSetCookieHeader);
                        CookieManager.getInstance().flush();
                        results.put(domain, Integer.valueOf(mResult));

                    } else {
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackground",
                                new Object[]{SET_RP_COOKIE_ERROR_RESPONSE, domain});
                        results.put(domain, SET_RP_COOKIE_ERROR_RESPONSE);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "SetRpCookieHttpTaskExecutor.doInBackground", this, e);
                    Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackground",
                            new Object[]{SET_RP_COOKIE_ERROR_RESPONSE, domain});
                    results.put(domain, SET_RP_COOKIE_ERROR_RESPONSE);
                }
            }

            Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackground", this);
            return results;
        }

        /**
         * Returns the parsed response JSON, or null with mResult holding the reason. Unlike the
         * parallel tasks, a 409 is not retried and maps straight to
         * SET_RP_COOKIE_ERROR_SERVER_CONFLICT.
         */
        private JSONObject doInBackgroundSub(Uri postUri, String domain) {
            Logger.enter(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, postUri,
                    domain);

            // SSLチェック
            boolean revoked = Utils.checkRevokedSsl(mContext, postUri.toString());
            if (!revoked) {
                mResult = SET_RP_COOKIE_ERROR_SERVER;
                Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub",
                        new Object[]{mResult, domain});
                Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, null);
                return null;
            }

            // rp-otp をクエリーパラメータに付与
            Uri builderUri = postUri.buildUpon().appendQueryParameter(
                    KEY_SET_RP_COOKIE_RP_OTP_PARAMETER, sRpOtp).build();

            // A fresh process-wide default cookie store for each domain; a SecurityException from
            // installing it counts as a network error.
            java.net.CookieManager cm = new java.net.CookieManager();
            try {
                CookieHandler.setDefault(cm);

            } catch (SecurityException e) {
                Logger.error(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, e);
                mResult = SET_RP_COOKIE_ERROR_NETWORK;
                Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, null);
                return null;
            }

            HttpURLConnection urlConnection = null;
            try {
                // IOException during connect or while reading the status ends the domain with
                // SET_RP_COOKIE_ERROR_NETWORK.
                urlConnection = DefaultConnectionBuilder.INSTANCE.openConnection(builderUri);
                urlConnection.setRequestMethod("GET"); // GETメソッドを指定
                urlConnection.setDoInput(true); // InputStreamを有効
                urlConnection.connect(); // HttpConnectionを行う
                int responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) { // ステータスチェック
                    if (responseCode == HTTP_STATUS_FORBIDDEN) { // 403(FORBIDDEN) -> OTP無効
                        mResult = SET_RP_COOKIE_ERROR_INVALID_OTP;
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub",
                                new Object[]{mResult, responseCode});
                        Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this,
                                null);
                        return null;

                    } else if (responseCode == HTTP_STATUS_CONFLICT) { // 409(CONFLICT)
                        mResult = SET_RP_COOKIE_ERROR_SERVER_CONFLICT;
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub",
                                new Object[]{mResult, responseCode});
                        Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this,
                                null);
                        return null;

                    } else if (responseCode == HTTP_STATUS_INTERNAL_SERVER_ERROR || responseCode == HTTP_STATUS_SERVICE_UNAVAILABLE) {
                        // 500:Internal Server Error 503:Service Unavailable -> Server Error
                        mResult = SET_RP_COOKIE_ERROR_SERVER;
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub",
                                new Object[]{mResult, responseCode});
                        Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this,
                                null);
                        return null;

                    } else { // その他のエラー
                        mResult = SET_RP_COOKIE_ERROR_RESPONSE;
                        Logger.debug(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub",
                                new Object[]{mResult, responseCode});
                        Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this,
                                null);
                        return null;
                    }
                }

            } catch (IOException e) {
                Logger.error(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, e);
                mResult = SET_RP_COOKIE_ERROR_NETWORK;
                Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, null);
                return null;
            }

            InputStream is = null;
            JSONObject result = null;
            try {
                // レスポンスヘッダのSet-Cookieからcookieを取得
                List<String> setCookieHeader = urlConnection.getHeaderFields()
                        .get("Set-Cookie");

                // Keeps the first header value starting with KEY_RP_COOKIE; String.matches needs
                // the whole value to match the pattern.
                if (setCookieHeader != null) {
                    for (String setCookies : setCookieHeader) {
                        if (setCookies.matches(KEY_RP_COOKIE + ".*")) {
                            mSetCookieHeader = setCookies;
                            break;
                        }
                    }
                }

                is = urlConnection.getInputStream();
                String responseData = Utils.readInputStream(is);
                result = new JSONObject(responseData);
                Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, result);

            } catch (IOException e) {
                Logger.error(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, e);
                mResult = SET_RP_COOKIE_ERROR_NETWORK;

            } catch (JSONException e) {
                Logger.error(TAG, "SetRpCookieHttpTaskExecutor.doInBackgroundSub", this, e);
                mResult = SET_RP_COOKIE_ERROR_RESPONSE;
            } finally {
                Utils.closeQuietly(is);
            }
            Logger.exit(TAG, "SetRpCookieHttpTaskExecutor.doInBackground", this, result);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Integer> resultCodes) {
            mCallback.onComplete(resultCodes);
        }
    }

    /**
     * Same revocation, retry and validation steps as SetRPCookieParallelTaskExecutor, but it uses
     * the rp-otp passed in at construction and the multi result keys. Used by getRPCookie and
     * getRPCookieMulti.
     */
    private static class GetRPCookieTaskExecutor extends AsyncTaskExecutorParallel<Void, Void, Integer> {
        private final String mRpOtp;
        private final String mDomain;
        private final GetRPCookieTaskCallback mCallback;
        private String mCookie;

        GetRPCookieTaskExecutor(String rpOtp, String domain, GetRPCookieTaskCallback callback) {
            Logger.construct(TAG, Utils.getMethodName(), this, domain, callback);
            // Fixed when the task is built, unlike the parallel set-cookie task, which reads
            // sRpOtp when it runs.
            mRpOtp = rpOtp;
            mDomain = domain;
            mCallback = callback;
            mCookie = null;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Logger.enter(TAG, "GetRPCookieTaskExecutor.doInBackground", this);

            Integer resultCode = SUCCESS;
            Uri postUri = Uri.parse(BASE_SET_RP_COOKIE_ENDPOINT_URI).buildUpon().authority(mDomain).build();

            boolean revoked = Utils.checkRevokedSsl(mContext, postUri.toString());
            if (!revoked) {
                resultCode = SET_RP_COOKIE_ERROR_SERVER;
                Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                        new Object[]{resultCode, mDomain});
                Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }

            Uri builderUri = postUri.buildUpon().appendQueryParameter(
                    KEY_SET_RP_COOKIE_RP_OTP_PARAMETER, mRpOtp).build();

            HttpURLConnection urlConnection = null;
            InputStream is = null;
            String responseData = null;
            int responseCode = -1;

            int count = 0;
            // Up to 6 attempts while the server keeps answering 409, with the same count rule as
            // the parallel set-cookie task.
            while (count <= COUNT_MAX_GET_RP_COOKIE_MULTI_RETRY) {
                try {
                    Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                            new Object[]{"HttpURLConnection.connect()", " url=" + postUri, " count=" + ++count});
                    urlConnection = DefaultConnectionBuilder.INSTANCE.openConnection(builderUri);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    CookieHandler.setDefault(new java.net.CookieManager());
                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();

                    if (responseCode == HTTP_STATUS_CONFLICT) {
                        // 再試行回数を超えた場合はコンフリクトエラーとなる
                        urlConnection = null;
                        continue;
                    }
                    break;

                } catch (IOException e) {
                    resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                    Logger.error(TAG, "GetRPCookieTaskExecutor.doInBackground", this, e);
                    Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                    return resultCode;

                } catch (SecurityException e) {
                    resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                    Logger.error(TAG, "GetRPCookieTaskExecutor.doInBackground", this, e);
                    Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                    return resultCode;
                }
            }

            // A null reference here means every attempt got 409.
            if (urlConnection == null) {
                resultCode = SET_RP_COOKIE_ERROR_SERVER_CONFLICT;
                Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                        new Object[]{resultCode, responseCode});

                Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }

            List<String> mSetCookieHeader = null;
            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    mSetCookieHeader = urlConnection.getHeaderFields().get("Set-Cookie");

                    is = urlConnection.getInputStream();
                    responseData = Utils.readInputStream(is);

                } else {
                    if (responseCode == HTTP_STATUS_FORBIDDEN) { // 403(FORBIDDEN) -> OTP無効
                        resultCode = SET_RP_COOKIE_ERROR_INVALID_OTP;
                        Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                        return resultCode;

                    } else if (responseCode == HTTP_STATUS_INTERNAL_SERVER_ERROR || responseCode == HTTP_STATUS_SERVICE_UNAVAILABLE) {
                        // 500:Internal Server Error 503:Service Unavailable -> Server Error
                        resultCode = SET_RP_COOKIE_ERROR_SERVER;
                        Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                        return resultCode;

                    } else { // その他のエラー
                        resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                        Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                                new Object[]{resultCode, responseCode});
                        Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                        return resultCode;
                    }
                }

            } catch (IOException | SecurityException e) {
                resultCode = SET_RP_COOKIE_ERROR_NETWORK;
                Logger.error(TAG, "GetRPCookieTaskExecutor.doInBackground", this, e);
                Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                return resultCode;

            } finally {
                Utils.closeQuietly(is);
            }

            // resultCode チェック
            String serverResultCode = null;
            try {
                JSONObject resObj = new JSONObject(responseData);
                // Reads result.code; a missing key throws and becomes
                // SET_RP_COOKIE_ERROR_RESPONSE.
                JSONObject resultObj = resObj.getJSONObject(KEY_GET_RP_COOKIE_MULTI_RESULT);
                serverResultCode = resultObj.getString(KEY_GET_RP_COOKIE_MULTI_RESULT_CODE);
            } catch (JSONException e) {
                resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                Logger.error(TAG, "GetRPCookieTaskExecutor.doInBackground", this, e);
                Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }
            if (!serverResultCode.equals(GET_RP_COOKIE_MULTI_RESULT_CODE_SUCCESS)) {
                resultCode = SET_RP_COOKIE_ERROR_RESPONSE;
                Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                        new Object[]{resultCode, mDomain});
                Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
                return resultCode;
            }

            if (mSetCookieHeader != null) {

                for (String setCookies : mSetCookieHeader) {
                    // SameSite is stripped with the same rule as the parallel set-cookie task
                    // before the value is returned to the caller.
                    if (setCookies.matches(KEY_RP_COOKIE + ".*")) {
                        setCookies = removeSameSite(setCookies, mContext);
                        mCookie = setCookies;
                        break;
                    }
                }
            }

            Logger.debug(TAG, "GetRPCookieTaskExecutor.doInBackground",
                    new Object[]{resultCode, mDomain});
            Logger.exit(TAG, "GetRPCookieTaskExecutor.doInBackground", this, resultCode);
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Delivered even for a superseded run; the callback compares stateNumber and drops it.
            mCallback.onComplete(mDomain, result, mCookie);
        }

    }

    /**
     * POSTs {"refresh_token": jwt} to the refresh endpoint in the background. doInBackground
     * returns parsed JSON, or null with mError set. onPostExecute turns that into a result code
     * and stores the new rp-otp on success.
     */
    private static class RpCookieOtpRefreshRequestTaskExecutor
            extends AsyncTaskExecutor<Void, Void, JSONObject> {
        protected final Uri mRpCookieOtpRefreshEndpointUri;
        protected final String mRefreshTokenJwt;
        protected final RefreshRPCookieOTPCallback mRefreshRpCookieOtpCallback;
        /**
         * Protected so that the multi subclass can read it in its own onPostExecute; 0 means no
         * transport or status error.
         */
        protected int mError;

        RpCookieOtpRefreshRequestTaskExecutor(Context context, Uri refreshEndpointUri,
                                              String refreshTokenJwt, RefreshRPCookieOTPCallback callback) {
            Logger.construct(TAG, "RpCookieOtpRefreshRequestTaskExecutor", this, context,
                    refreshEndpointUri, callback);
            // Overwrites the outer static context with the one passed in, which every caller here
            // takes from that same field.
            AuthorizationManager.mContext = context;
            mRpCookieOtpRefreshEndpointUri = refreshEndpointUri;
            mRefreshTokenJwt = refreshTokenJwt;
            mRefreshRpCookieOtpCallback = callback;
            mError = 0;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            Logger.enter(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this);

            InputStream is = null;
            try {
                // A failed revocation check ends with REFRESH_RP_COOKIE_OTP_ERROR_SERVER before
                // any connection is opened.
                if (!Utils.checkRevokedSsl(AuthorizationManager.mContext,
                        mRpCookieOtpRefreshEndpointUri.toString())) {
                    mError = REFRESH_RP_COOKIE_OTP_ERROR_SERVER;
                    Logger.debug(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_SERVER});
                    Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                    return null;
                }

                HttpURLConnection urlConnection =
                        DefaultConnectionBuilder.INSTANCE.openConnection(mRpCookieOtpRefreshEndpointUri);
                urlConnection.setRequestMethod(REFRESH_API_REQUEST_METHOD_POST);
                urlConnection.setRequestProperty(REFRESH_API_REQUEST_CONTENT_TYPE_KEY,
                        REFRESH_API_REQUEST_CONTENT_TYPE_JSON);
                urlConnection.setDoOutput(true);

                // JSONException from building the body is caught below as
                // REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE.
                JSONObject requestBody = new JSONObject();
                requestBody.put(KEY_REFRESH_API_REQUEST_BODY_REFRESH_TOKEN, mRefreshTokenJwt);
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(requestBody.toString());
                writer.flush();

                // getResponseCode completes the request after the body has been written and
                // flushed.
                int responseCode = urlConnection.getResponseCode();
                // 200 reads the body. 400, 403/409 and 500/503 end with an error code. Any other
                // status parses the error stream, and its result code then decides the outcome in
                // onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    mError = REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE;
                    Logger.debug(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE});
                    Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                    return null;
                } else if (responseCode == HTTP_STATUS_FORBIDDEN || responseCode == HTTP_STATUS_CONFLICT) {
                    mError = REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN;
                    Logger.debug(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN});
                    Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                    return null;
                } else if (responseCode == HTTP_STATUS_INTERNAL_SERVER_ERROR || responseCode == HTTP_STATUS_SERVICE_UNAVAILABLE) {
                    mError = REFRESH_RP_COOKIE_OTP_ERROR_SERVER;
                    Logger.debug(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_SERVER});
                    Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                    return null;
                } else {
                    is = urlConnection.getErrorStream();
                }

                // Parsed on the background thread; a body that is not JSON sets
                // REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE.
                String responseData = Utils.readInputStream(is);
                JSONObject result = new JSONObject(responseData);
                Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, result);
                return result;

            } catch (IOException e) {
                Logger.error(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, e);
                mError = REFRESH_RP_COOKIE_OTP_ERROR_NETWORK;
                Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                return null;

            } catch (JSONException e) {
                Logger.error(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, e);
                mError = REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE;
                Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.doInBackground", this, null);
                return null;

            } finally {
                Utils.closeQuietly(is);
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Logger.enter(TAG, "RpCookieOtpRefreshRequestTaskExecutor.onPostExecute", this, json);

            // Errors from doInBackground win; json is null whenever mError is set.
            if (mError != 0) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP", new Object[]{mError});
                mRefreshRpCookieOtpCallback.onCompleteRefreshRPCookieOTP(mError);
                Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.onPostExecute", this);
                return;
            }

            try {
                // Reached only when doInBackground returned null without setting mError.
                if (json == null) {
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE});
                    mRefreshRpCookieOtpCallback.onCompleteRefreshRPCookieOTP(
                            REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE);
                    Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.onPostExecute", this);
                    return;
                }

                // Success needs result.code "1000" and a non-empty rpotp. A missing key throws
                // JSONException and becomes REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE; a code present
                // but different becomes REFRESH_RP_COOKIE_OTP_ERROR_SERVER.
                if (json.getJSONObject(KEY_REFRESH_RP_COOKIE_OTP_RESULT)
                        .getString(KEY_REFRESH_RP_COOKIE_OTP_RESULT_CODE)
                        .equals(REFRESH_RP_COOKIE_OTP_RESULT_CODE_SUCCESS)
                        && !TextUtils.isEmpty(json.getString(KEY_REFRESH_RP_COOKIE_OTP_RP_OTP))) {
                    // Updates only the in-memory rp-otp; the persisted rp state is not changed by
                    // a refresh.
                    setRpOtp(json.getString(KEY_REFRESH_RP_COOKIE_OTP_RP_OTP));
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTP", new Object[]{SUCCESS});
                    mRefreshRpCookieOtpCallback.onCompleteRefreshRPCookieOTP(SUCCESS);
                } else {
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_SERVER});
                    mRefreshRpCookieOtpCallback.onCompleteRefreshRPCookieOTP(
                            REFRESH_RP_COOKIE_OTP_ERROR_SERVER);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "RpCookieOtpRefreshRequestTaskExecutor.onPostExecute", this, e);
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE});
                mRefreshRpCookieOtpCallback.onCompleteRefreshRPCookieOTP(
                        REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE);
            }

            Logger.exit(TAG, "RpCookieOtpRefreshRequestTaskExecutor.onPostExecute", this);
        }
    }

    /**
     * Reuses the parent's request and passes it a null single-account callback. Only onPostExecute
     * is overridden, to report through the multi callback and update the stored entry for this ID.
     */
    private static class RpCookieOtpRefreshMultiRequestTaskExecutor
            extends RpCookieOtpRefreshRequestTaskExecutor {
        private final String mId;
        private final RefreshRPCookieOTPMultiCallback mRefreshRpCookieOtpMultiCallback;

        RpCookieOtpRefreshMultiRequestTaskExecutor(Context context, String daccountId, Uri refreshEndpointUri,
                                                   String refreshTokenJwt,
                                                   RefreshRPCookieOTPMultiCallback callback) {
            // The parent's callback is null, which is why this class overrides onPostExecute,
            // where it is called.
            super(context, refreshEndpointUri, refreshTokenJwt, null);
            Logger.construct(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor", this, context, daccountId,
                    refreshEndpointUri, callback);
            mId = daccountId;
            mRefreshRpCookieOtpMultiCallback = callback;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Logger.enter(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor.onPostExecute", this, json);

            // Same error precedence as the parent: a transport or status error is reported before
            // json is looked at.
            if (mError != 0) {
                Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti", new Object[]{mError});
                mRefreshRpCookieOtpMultiCallback.onCompleteRefreshRPCookieOTPMulti(mError);
                Logger.exit(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor.onPostExecute", this);
                return;
            }

            try {
                if (json == null) {
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE});
                    mRefreshRpCookieOtpMultiCallback.onCompleteRefreshRPCookieOTPMulti(
                            REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE);
                    Logger.exit(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor.onPostExecute", this);
                    return;
                }

                if (json.getJSONObject(KEY_REFRESH_RP_COOKIE_OTP_RESULT)
                        .getString(KEY_REFRESH_RP_COOKIE_OTP_RESULT_CODE)
                        .equals(REFRESH_RP_COOKIE_OTP_RESULT_CODE_SUCCESS)
                        && !TextUtils.isEmpty(json.getString(KEY_REFRESH_RP_COOKIE_OTP_RP_OTP))) {
                    // Builds a replacement entry with the new rp-otp, the existing auth state
                    // string and the existing alias, then hands it to refreshData for the same ID.
                    RpCookieMultiData currentData = RpCookieMultiManager.getInstance(AuthorizationManager.mContext)
                            .getDaccountIdData(mId);
                    RpCookieMultiData refreshedData = new RpCookieMultiData(
                            json.getString(KEY_REFRESH_RP_COOKIE_OTP_RP_OTP),
                            currentData.getRpAuthState(), currentData.getAlias());
                    RpCookieMultiManager.getInstance(AuthorizationManager.mContext).refreshData(mId, refreshedData);
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTPMulti", new Object[]{SUCCESS});
                    mRefreshRpCookieOtpMultiCallback.onCompleteRefreshRPCookieOTPMulti(SUCCESS);
                } else {
                    Logger.debug(TAG, "onCompleteRefreshRPCookieOTP",
                            new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_SERVER});
                    mRefreshRpCookieOtpMultiCallback.onCompleteRefreshRPCookieOTPMulti(
                            REFRESH_RP_COOKIE_OTP_ERROR_SERVER);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor.onPostExecute", this, e);
                Logger.debug(TAG, "onCompleteRefreshMultiRPCookieOTP",
                        new Object[]{REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE});
                mRefreshRpCookieOtpMultiCallback.onCompleteRefreshRPCookieOTPMulti(
                        REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE);
            }

            Logger.exit(TAG, "RpCookieOtpRefreshMultiRequestTaskExecutor.onPostExecute", this);
        }
    }

    /**
     * GETs the flow-control URI with 3-second connect and read timeouts. Every failure path (empty
     * URI, failed revocation check, IOException) returns 200, so authentication goes ahead.
     */
    private static class FlowControlHttpTaskExecutor
            extends AsyncTaskExecutor<Void, Void, Integer> {

        private final FlowControlHttpTaskCallback mCallback;
        private final String mFlowControlUri;

        FlowControlHttpTaskExecutor(String flowControlUri, FlowControlHttpTaskCallback complete) {
            Logger.construct(TAG, Utils.getMethodName(), this, flowControlUri, complete);

            mFlowControlUri = flowControlUri;
            mCallback = complete;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            String methodname = this.getClass().getSimpleName() + "." + Utils.getMethodName();
            Logger.enter(TAG, methodname, this);

            // Default result used for every path that does not reach a real response.
            int responseCode = HttpURLConnection.HTTP_OK;

            // An empty or null URI skips the request entirely.
            if (!TextUtils.isEmpty(mFlowControlUri)) {

                boolean revoked = Utils.checkRevokedSsl(mContext, mFlowControlUri);
                if (!revoked) {
                    Logger.exit(TAG, methodname, this, responseCode);
                    return responseCode;
                }

                try {
                    Uri getUri = Uri.parse(mFlowControlUri);
                    HttpURLConnection urlConnection = DefaultConnectionBuilder.INSTANCE.openConnection(getUri);

                    // Timeouts bound how long the user waits before authentication starts when the
                    // endpoint is slow.
                    urlConnection.setReadTimeout(FLOW_CONTROL_TIMEOUT);
                    urlConnection.setConnectTimeout(FLOW_CONTROL_TIMEOUT);
                    urlConnection.setRequestMethod("GET"); // GETメソッド
                    urlConnection.setDoInput(true); // InputStreamを有効
                    urlConnection.connect(); // HttpConnectionを行う
                    responseCode = urlConnection.getResponseCode();

                } catch (IOException e) {
                    Logger.error(TAG, methodname, this, e);
                }
            }

            Logger.exit(TAG, methodname, this, responseCode);
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // Hands the status to the getAuthCode lambda, which decides between the error intent
            // and the normal one.
            mCallback.onComplete(statusCode);
        }
    }

    /**
     * True for null, for size 0, or for a single empty or null string. For example [""] gives
     * true, while ["", "a"] and ["a", ""] give false.
     */
    private boolean isArrayNullOrEmpty(List<String> ary) {
        Logger.enter(TAG, "isArrayNullOrEmpty", this, ary);

        boolean ret = true;
        if (ary != null && ary.size() > 0) {
            if (ary.size() == 1 && TextUtils.isEmpty(ary.get(0))) {
                ret = true;
            } else {
                ret = false;
            }
        }
        Logger.exit(TAG, "isArrayNullOrEmpty", this, ret);
        return ret;
    }

    /**
     * SameSite 非対応の環境では cookie から SameSite 属性を取り除きます
     */
    private static String removeSameSite(String originCookie, Context context) {
        // Leaves the cookie unchanged when SameSite is supported or the value is null; otherwise
        // it removes only the first "; SameSite=..." attribute.
        Logger.enter(TAG, Utils.getMethodName(), AuthorizationManager.class, originCookie);

        String removedValue = originCookie;
        // Utils.isSupportSameSite decides per device.
        if (removedValue != null && !Utils.isSupportSameSite(context)) {
            Pattern sameSiteRegex = Pattern.compile(REGEX_REMOVE_SAME_SITE);
            Matcher regexMatcher = sameSiteRegex.matcher(removedValue);

            removedValue = regexMatcher.replaceFirst("");
        }
        Logger.exit(TAG, Utils.getMethodName(), AuthorizationManager.class, removedValue);

        return removedValue;
    }

    /**
     * Decrypts the stored JSON with KeyStoreUtil on API 23+ or RSAKeyStoreUtil below. An empty
     * AuthState is returned when nothing is stored or the JSON cannot be parsed; used by
     * getOpenID.
     */
    private AuthState readState(SharedPreferences mPrefs) {
        ReentrantLock mPrefsLock = new ReentrantLock();
        AuthState mCurrentAuthState;

        mPrefsLock.lock();
        String currentState;
        try {
            // A missing key returns an empty AuthState straight away; the finally block still
            // releases the lock.
            currentState = mPrefs.getString(KEY_STATE, null);
            if (currentState == null) {
                return new AuthState();
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mCurrentAuthState = AuthState.jsonDeserialize(KeyStoreUtil.decrypt(currentState));
                } else {
                    mCurrentAuthState = AuthState.jsonDeserialize(RSAKeyStoreUtil.decrypt(mContext, currentState));
                }

                return mCurrentAuthState;
            } catch (JSONException ex) {
                Logger.warn("Failed to deserialize stored auth state - discarding");
                mCurrentAuthState = new AuthState();
                return mCurrentAuthState;
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    /**
     * Wraps from Integer.MAX_VALUE to 1 instead of overflowing to a negative value: MAX_VALUE
     * becomes 0 and then 1. Each new number differs from the previous one, which the abort checks
     * rely on.
     */
    private int updateStateNumber() {
        sStateNumber = (sStateNumber == Integer.MAX_VALUE) ? 0 : sStateNumber;
        sStateNumber++;
        return sStateNumber;
    }

    /**
     * Same wrap rule as updateStateNumber, applied to the multi counter.
     */
    private int updateStateNumberMulti() {
        Logger.enter(TAG, Utils.getMethodName(), this);

        sStateNumberMulti = (sStateNumberMulti == Integer.MAX_VALUE) ? 0 : sStateNumberMulti;
        sStateNumberMulti++;

        Logger.exit(TAG, Utils.getMethodName(), this, sStateNumberMulti);
        return sStateNumberMulti;
    }

    /**
     * GetRPCookieCallback に結果を返却します。
     *
     * @param callback
     *     GetRPCookieCallback登録 {@link GetRPCookieCallback}
     * @param result
     *     実行結果
     * @param errors
     *     各ドメインの実行結果
     * @param cookie
     *     各ドメインの rp-cookie
     */
    private void callBackGetRPCookie(GetRPCookieCallback callback, int result,
                                  Map<String, Integer> errors, Map<String, String> cookie) {
        // Settles the Multi counters before invoking the callback, so every path through this
        // method, early errors included, leaves no multi run pending.
        Logger.enter(TAG, Utils.getMethodName(), this, result, errors);

        sStateNumberCompleteMulti = sStateNumberMulti;
        if (callback != null) {
            Logger.debug(TAG, "onCompleteGetRPCookie", new Object[]{result, errors});
            callback.onCompleteGetRPCookie(result, errors, cookie);
        } else {
            Logger.debug(TAG, Utils.getMethodName(),
                    new Object[]{"GetRPCookieCallback is null"});
        }
        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * SetRPCookieCallback に結果を返却します。
     *
     * @param callback callback
     * @param result result
     * @param errors errors
     */
    private void callBackSetRPCookie(SetRPCookieCallback callback, int result,
                                  Map<String, Integer> errors) {

        // Unlike callBackGetRPCookie, it does not touch sStateNumberComplete; callers that need
        // the run settled set it before calling.
        Logger.enter(TAG, "callBackSetRPCookie", this, result, errors);

        if (callback != null) {
            Logger.debug(TAG, "onCompleteSetRPCookie", new Object[]{result, errors});
            callback.onCompleteSetRPCookie(result, errors);
        } else {
            Logger.debug(TAG, "callBackSetRPCookie", new Object[]{"SetRPCookieCallback is null"});
        }
        Logger.exit(TAG, "callBackSetRPCookie", this);
    }

    /**
     * rp-otp・rpauthstateをクリアします。
     */
    private void clearRpOtpAndRpAuthState() {
        // Clears the keystore alias and the in-memory rp-otp, then replaces the stored rp state
        // with an empty RpAuthState, which writeRpState serializes and saves.
        Logger.enter(TAG, "clearRpOtpAndRpAuthState", this);
        KeyStoreAliasManager.getInstance(mContext).clearKeyStoreAlias();
        setRpOtp(null);
        AuthStateManager.getInstance(mContext).replace(new RpAuthState());
        Logger.exit(TAG, "clearRpOtpAndRpAuthState", this);
    }

    /**
     * Package-visible read of the flow kind recorded by setLastAuthState.
     */
    static int getLastAuthState() {
        Logger.enter(TAG, "getLastAuthState", null);
        Logger.exit(TAG, "getLastAuthState", null, sLastAuthState);
        return sLastAuthState;
    }

    /**
     * Written by every activity-launching flow just before the launch, never on completion.
     */
    private static void setLastAuthState(int lastAuthState) {
        Logger.enter(TAG, "setLastAuthState", null, lastAuthState);
        sLastAuthState = lastAuthState;
        Logger.exit(TAG, "setLastAuthState", null);
    }

    private static String getRpOtp() {
        Logger.enter(TAG, "getRpOtp", null);
        Logger.exit(TAG, "getRpOtp", null);
        return sRpOtp;
    }

    /**
     * Written by updateAfterRpCookieAuthentication, a successful refresh and
     * clearRpOtpAndRpAuthState; it is not persisted.
     */
    private static void setRpOtp(String rpOtp) {
        Logger.enter(TAG, "setRpOtp", null);
        sRpOtp = rpOtp;
        Logger.exit(TAG, "setRpOtp", null);
    }


    /**
     * Called from commonOnPostExecute exactly once per token task; the task sets only one of the
     * two callbacks, so only that one is notified.
     */
    private static void onCompleteRequestToken(int result) {
        if (mGetTokenCallback != null) {
            Logger.debug("onCompleteGetToken:" + result);
            mGetTokenCallback.onCompleteGetToken(result);
        }
        if (mRefreshTokenCallback != null) {
            Logger.debug("onCompleteRefreshToken:" + result);
            mRefreshTokenCallback.onCompleteRefreshToken(result);
        }
    }

    /**
     * The constructor only copies its arguments into the outer static fields; both methods
     * delegate to the shared static helpers, so the two token task types behave the same.
     */
    private static class TokenRequestTaskExecutor extends
            AsyncTaskExecutor<Void, Void, JSONObject> {

        TokenRequestTaskExecutor(Context context, TokenRequest request,
                                 ClientAuthentication clientAuthentication,
                                 Clock clock,
                                 String clientSecret,
                                 String issue,
                                 AuthorizationManager.GetTokenCallback getTokenCallback,
                                 AuthorizationManager.RefreshTokenCallback refreshTokenCallback) {
            // Resetting mError here clears the previous task's error before the new request runs.
            mContext = context;
            mRequest = request;
            mClientAuthentication = clientAuthentication;
            mClock = clock;
            mClientSecret = clientSecret;
            mIssuer = issue;
            mGetTokenCallback = getTokenCallback;
            mRefreshTokenCallback = refreshTokenCallback;
            mError = 0;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return AuthorizationManager.commonDoInBackground();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            AuthorizationManager.commonOnPostExecute(json);
        }
    }

    /**
     * Platform AsyncTask used below Android R; getToken and refreshToken run it on
     * THREAD_POOL_EXECUTOR.
     */
    private static class TokenRequestTask extends AsyncTask<Void, Void, JSONObject> {

        TokenRequestTask(Context context, TokenRequest request,
                         ClientAuthentication clientAuthentication,
                         Clock clock,
                         String clientSecret,
                         String issue,
                         AuthorizationManager.GetTokenCallback getTokenCallback,
                         AuthorizationManager.RefreshTokenCallback refreshTokenCallback) {
            mContext = context;
            mRequest = request;
            mClientAuthentication = clientAuthentication;
            mClock = clock;
            mClientSecret = clientSecret;
            mIssuer = issue;
            mGetTokenCallback = getTokenCallback;
            mRefreshTokenCallback = refreshTokenCallback;
            mError = 0;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return AuthorizationManager.commonDoInBackground();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            AuthorizationManager.commonOnPostExecute(json);
        }

    }

    /**
     * Form-POSTs the token request parameters, plus any client-auth parameters, to the token
     * endpoint and returns the parsed JSON body. On failure it returns null with mError set.
     */
    private static JSONObject commonDoInBackground() {

        HttpURLConnection conn = null;
        InputStream responseStream = null;

        try {
            // A false revocation result ends with TOKEN_ERR_SERVER_ERROR before any connection is
            // opened.
            boolean result = Utils.checkRevokedSsl(mContext,
                    mRequest.configuration.tokenEndpoint.toString());

            if (!result) {
                Logger.debug("SSL revoked chekck error");
                mError = TOKEN_ERR_SERVER_ERROR;
                return null;
            }

            // AccessToken取得
            conn = DefaultConnectionBuilder.INSTANCE.openConnection(
                    mRequest.configuration.tokenEndpoint);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            // Client-authentication headers are added if the ClientAuthentication supplies any;
            // the NoClientAuthentication used here determines what that is.
            Map<String, String> headers = mClientAuthentication.getRequestHeaders(
                    mRequest.clientId);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Client-auth parameters are merged into the request parameters before form encoding.
            Map<String, String> requestParameters = mRequest.getRequestParameters();
            Map<String, String> clientAuthParameters
                    = mClientAuthentication.getRequestParameters(mRequest.clientId);
            if (clientAuthParameters != null) {
                requestParameters.putAll(clientAuthParameters);
            }
            String postData = UriUtil.formUrlEncode(requestParameters);
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length()));

            OutputStreamWriter responseStreamWriter = new OutputStreamWriter(conn.getOutputStream());

            responseStreamWriter.write(postData);
            responseStreamWriter.flush();

            // 2xx reads the normal stream; 401 sets mError from Utils.getAuthenticateHeaderError
            // and returns null; any other status falls through to the error stream.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_OK && conn.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
                responseStream = conn.getInputStream();
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Only the value "invalid_client" maps to TOKEN_ERR_INVALID_CLIENT; anything else
                // from a 401 gives TOKEN_ERR_OTHER.
                String authenticateHeaderError = Utils.getAuthenticateHeaderError(conn);
                if ("invalid_client".equals(authenticateHeaderError)) {
                    mError = TOKEN_ERR_INVALID_CLIENT;
                } else {
                    mError = TOKEN_ERR_OTHER;
                }
                return null;
            } else {
                // The error body is parsed so commonOnPostExecute can read its "error" field.
                responseStream = conn.getErrorStream();
            }
            String responseData = Utils.readInputStream(responseStream);
            JSONObject json = new JSONObject(responseData);

            return json;

        } catch (IOException ex) {
            Logger.debugWithStack(ex, "Failed to complete token request");
            mError = NETWORK_ERROR;
            return null;
        } catch (JSONException ex) {
            Logger.debugWithStack(ex, "Failed to complete token request");
            mError = TOKEN_ERR_CHECK_ERROR;
            return null;
        } finally {
            Utils.closeQuietly(responseStream);
        }
    }

    private static void commonOnPostExecute(JSONObject json) {

        // Checks run in order: transport error, the server's error field, response parsing, then
        // the ID token signature and claims. Only when all pass is the state updated and SUCCESS
        // reported; json is null whenever mError is set.
        if (mError != 0) {
            onCompleteRequestToken(mError);
            return;
        }
        // The error string is mapped through AuthorizationException.TokenRequestErrors.byString
        // and reported with that exception's code.
        if (json.has("error")) {
            AuthorizationException ex;
            try {
                String jsonError = json.getString("error");
                ex = AuthorizationException.TokenRequestErrors.byString(jsonError);
            } catch (JSONException e) {
                Logger.debugWithStack(e, "Failed to complete token request");
                onCompleteRequestToken(TOKEN_ERR_OTHER);
                return;
            }
            onCompleteRequestToken(ex.code);
            return;
        }

        TokenResponse tokenResponse = null;
        try {
            // Building the TokenResponse from the JSON fails with TOKEN_ERR_CHECK_ERROR.
            tokenResponse = new TokenResponse.Builder(mRequest).fromResponseJson(json).build();
        } catch (JSONException ex) {
            Logger.debugWithStack(ex, "Failed to complete token request");
            onCompleteRequestToken(TOKEN_ERR_CHECK_ERROR);
            return;
        }

        // A response without an ID token skips verification and is stored as it is.
        if (tokenResponse.idToken != null) {
            // IDトークンの妥当性確認
            IdToken id_token;
            try {
                // Verified with the clientSecret captured from the configuration when the task was
                // built.
                id_token = IdToken.from(tokenResponse.idToken, mClientSecret);
            } catch (SignatureException e) {
                Logger.debugWithStack(e, "Failed to complete token request");
                onCompleteRequestToken(TOKEN_ERR_SIGNATURE_ERROR);
                return;
            } catch (JSONException | ParseException e) {
                Logger.debugWithStack(e, "Failed to complete token request");
                onCompleteRequestToken(TOKEN_ERR_DECRYPT_ERROR);
                return;
            }

            try {
                // Claims are checked against the original request, the clock and the issuer from
                // the configuration.
                id_token.validate(mRequest, mClock, mIssuer);
            } catch (AuthorizationException ex) {
                Logger.debugWithStack(ex, "Failed to complete token request");
                onCompleteRequestToken(TOKEN_ERR_CHECK_ERROR);
                return;
            }

        }
        // Persists only after every check passed; a failed check leaves the stored state
        // untouched.
        AuthStateManager.getInstance(mContext).updateAfterTokenResponse(tokenResponse, null);

        onCompleteRequestToken(SUCCESS);
    }

    /**
     * Persists AuthState under "inf" and RpAuthState under "inf_rp_auth" in the "dac_inf"
     * preferences, encrypting JSON with KeyStoreUtil on API 23+ and RSAKeyStoreUtil below. Decoded
     * objects are cached in AtomicReferences, and preference reads and writes take a per-instance
     * lock.
     */
    private static class AuthStateManager {
        private static final String KEY_STATE = "inf";
        private static final String KEY_STATE_RP_AUTHENTICATION = "inf_rp_auth";
        private static final String STORE_NAME = "dac_inf";
        /**
         * The singleton is held weakly, so it can be collected when unused and recreated later;
         * the cached states then reload from preferences.
         */
        private static final AtomicReference<WeakReference<AuthStateManager>> INSTANCE_REF =
                new AtomicReference<>(new WeakReference<AuthStateManager>(null));
        /**
         * Null until the first getCurrent or replace; after that it is the shared object that
         * update() mutates in place.
         */
        private final AtomicReference<AuthState> mCurrentAuthState;
        private final AtomicReference<RpAuthState> mCurrentRpAuthState;
        private final SharedPreferences mPrefs;
        /**
         * Guards preference access within this instance; instances built directly with the
         * constructor each have their own lock.
         */
        private final ReentrantLock mPrefsLock;
        private final Context mContext;

        private AuthStateManager(Context context) {
            mContext = context;
            mPrefs = mContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            mPrefsLock = new ReentrantLock();
            mCurrentAuthState = new AtomicReference<>();
            mCurrentRpAuthState = new AtomicReference<>();
        }

        /**
         * Synchronizes on the reference holder so that two threads cannot both create an instance.
         */
        public static AuthStateManager getInstance(Context context) {
            AtomicReference<WeakReference<AuthStateManager>> ref = INSTANCE_REF;
            synchronized (ref) {
                AuthStateManager manager = ref.get().get();
                if (manager == null) {
                    manager = new AuthStateManager(context.getApplicationContext());
                    ref.set(new WeakReference<>(manager));
                }
                return manager;
            }
        }

        /**
         * Returns a new empty AuthState when nothing is stored or the decrypted JSON cannot be
         * parsed.
         */
        private AuthState readState() {
            mPrefsLock.lock();

            AuthState currentState;
            try {
                String currentStateString = mPrefs.getString(KEY_STATE, null);
                if (currentStateString == null) {
                    return new AuthState();
                }
                try {
                    // The encryption scheme depends on the API level, so state written on one side
                    // of API 23 is read back with the matching utility.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        currentState = AuthState.jsonDeserialize(KeyStoreUtil.decrypt(currentStateString));
                    } else {
                        currentState = AuthState.jsonDeserialize(RSAKeyStoreUtil.decrypt(mContext, currentStateString));
                    }
                    return currentState;
                } catch (JSONException ex) {
                    Logger.warn("Failed to deserialize stored auth state - discarding");
                    return new AuthState();
                }
            } finally {
                mPrefsLock.unlock();
            }
        }

        /**
         * A null state removes the key. apply() persists in the background while the in-memory
         * preferences change at once, so later reads see the new value.
         */
        private void writeState(AuthState state) {
            mPrefsLock.lock();
            try {
                SharedPreferences.Editor editor = mPrefs.edit();
                // Only replace calls this, and its callers pass non-null states, so the remove
                // branch applies only to a direct null.
                if (state == null) {
                    editor.remove(KEY_STATE);
                } else {
                    // OSがM未満の場合は RSAKeyStoreUtil で暗号化する
                    editor.putString(KEY_STATE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? KeyStoreUtil.encrypt(state.jsonSerializeString()): RSAKeyStoreUtil.encrypt(mContext, state.jsonSerializeString()));
                }
                editor.apply();
            } finally {
                mPrefsLock.unlock();
            }
        }

        /**
         * Same read path as readState, for the rp-cookie authentication state.
         */
        private RpAuthState readRpState() {
            Logger.enter(TAG, "readRpState", this);
            mPrefsLock.lock();

            RpAuthState currentRpState;
            try {
                String currentRpStateString = mPrefs.getString(KEY_STATE_RP_AUTHENTICATION, null);
                if (currentRpStateString == null) {
                    currentRpState = new RpAuthState();
                    Logger.exit(TAG, "readRpState", this, currentRpState);
                    return currentRpState;
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        currentRpState = RpAuthState.jsonDeserialize(KeyStoreUtil.decrypt(currentRpStateString));
                    } else {
                        currentRpState = RpAuthState.jsonDeserialize(RSAKeyStoreUtil.decrypt(mContext, currentRpStateString));
                    }
                    Logger.exit(TAG, "readRpState", this, currentRpState);
                    return currentRpState;

                } catch (JSONException e) {
                    Logger.error(TAG, "readRpState", this, e);
                    currentRpState = new RpAuthState();
                    Logger.exit(TAG, "readRpState", this, currentRpState);
                    return currentRpState;
                }

            } finally {
                mPrefsLock.unlock();
            }
        }

        /**
         * Same write rules as writeState, under the rp key.
         */
        private void writeRpState(RpAuthState rpState) {
            Logger.enter(TAG, "writeRpState", this, rpState);

            mPrefsLock.lock();
            try {
                SharedPreferences.Editor editor = mPrefs.edit();
                if (rpState == null) {
                    editor.remove(KEY_STATE_RP_AUTHENTICATION);

                } else {
                    editor.putString(KEY_STATE_RP_AUTHENTICATION,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? KeyStoreUtil.encrypt(rpState.jsonSerializeString())
                                    : RSAKeyStoreUtil.encrypt(mContext, rpState.jsonSerializeString()));
                }
                editor.apply();

            } finally {
                mPrefsLock.unlock();
            }
            Logger.exit(TAG, "writeRpState", this);
        }

        /**
         * Returns the current auth state.
         */
        public AuthState getCurrent() {

            // Loads from preferences once and caches the result. compareAndSet keeps the first
            // loaded state if two threads race, so all callers share one AuthState instance.
            if (mCurrentAuthState.get() != null) {
                return mCurrentAuthState.get();
            }

            AuthState state = readState();
            // Losing the race discards this thread's copy and returns the one the other thread
            // installed.
            if (mCurrentAuthState.compareAndSet(null, state)) {
                return state;
            } else {
                return mCurrentAuthState.get();
            }
        }

        /**
         * Same lazy load and race rule as getCurrent, for RpAuthState.
         */
        public RpAuthState getCurrentRp() {
            Logger.enter(TAG, "getCurrentRp", this);

            if (mCurrentRpAuthState.get() != null) {
                RpAuthState currentRpState = mCurrentRpAuthState.get();
                Logger.exit(TAG, "getCurrentRp", this, currentRpState);
                return currentRpState;
            }

            RpAuthState rpState = readRpState();
            if (mCurrentRpAuthState.compareAndSet(null, rpState)) {
                Logger.exit(TAG, "getCurrentRp", this, rpState);
                return rpState;
            } else {
                rpState = mCurrentRpAuthState.get();
                Logger.exit(TAG, "getCurrentRp", this, rpState);
                return rpState;
            }
        }

        /**
         * Replaces the current auth state with the provided value.
         */
        public AuthState replace(AuthState state) {
            // Writes first, then updates the cache, so the cache never holds a state that was not
            // written.
            writeState(state);
            mCurrentAuthState.set(state);
            return state;
        }

        /**
         * Same write-then-cache order for the rp state.
         */
        public RpAuthState replace(RpAuthState rpState) {
            Logger.enter(TAG, "replace", this, rpState);

            writeRpState(rpState);
            mCurrentRpAuthState.set(rpState);

            Logger.exit(TAG, "replace", this, rpState);
            return rpState;
        }

        /**
         * Updates the current authorization state, based on the latest authorization response.
         */
        public AuthState updateAfterAuthorization(
                @Nullable AuthorizationResponse response,
                @Nullable AuthorizationException ex
        ) {
            // Mutates the cached state in place, then persists the same object.
            AuthState current = getCurrent();
            current.update(response, ex);
            return replace(current);
        }

        public RpAuthState updateAfterRpCookieAuthentication(
                @NonNull RpCookieAuthenticationResponse response) {

            Logger.enter(TAG, "updateAfterRpCookieAuthentication", this, response);

            // Updates the cached rp state in place from the response, then persists it and returns
            // the object.
            RpAuthState rpState = getCurrentRp();
            rpState.update(response);
            rpState = replace(rpState);

            Logger.exit(TAG, "updateAfterRpCookieAuthentication", this, rpState);
            return rpState;
        }

        /**
         * Updates the current authorization state, based on the user's latest token response.
         */
        public AuthState updateAfterTokenResponse(
                @Nullable TokenResponse response,
                @Nullable AuthorizationException ex
        ) {
            // Same mutate-then-persist pattern; the exception argument is always null from
            // commonOnPostExecute.
            AuthState current = getCurrent();
            current.update(response, ex);
            return replace(current);
        }
    }

    /**
     * DアカウントIDに紐づく rp-cookieを取得します。
     *
     * @param daccountId
     *     DアカウントID
     * @param domainList
     *     ドメインリスト
     * @param callback
     *     GetRPCookieCallback登録
     * @see GetRPCookieCallback
     */
    public void getRPCookieMulti(String daccountId, final String[] domainList,
                                 GetRPCookieCallback callback) {
        // Like getRPCookie, but the rp-otp comes from the stored entry for daccountId instead of
        // the pending registration; a missing entry or rp-otp gives MULTI_ERROR_ID_MISMATCH.
        Logger.enter(TAG, Utils.getMethodName(), this, daccountId, domainList, callback);

        // すでに呼び出し済みで未完了のものがあれば abort する
        final boolean isExecuting = (sStateNumberMulti != sStateNumberCompleteMulti);
        final int stateNumber = updateStateNumberMulti();

        if (isExecuting) { // 未完了のものがある
            callbackForceCancelMulti();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // メソッド開始時点でコールバック返却
            callBackGetRPCookie(callback, SET_RP_COOKIE_ERROR_INVALID_OS_VERSION,
                    new HashMap<String, Integer>(), new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // 入力されたドメインの重複を除く
        List<String> sValidDomainList;
        try {
            sValidDomainList =
                    new ArrayList<>(new HashSet<String>(Arrays.asList(domainList)));
        } catch (NullPointerException e) { // domains が null
            callBackGetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // パラメータチェック
        if (TextUtils.isEmpty(daccountId) || isArrayNullOrEmpty(sValidDomainList) || callback == null) {
            // メソッド開始時点でコールバック返却
            callBackGetRPCookie(callback, PARAM_ERROR, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        String rpOtp = null;
        // Looked up once, so every task in this run sends the rp-otp stored at the time of the
        // call.
        RpCookieMultiData multiData = RpCookieMultiManager.getInstance(mContext).getDaccountIdData(daccountId);
        if (multiData != null) {
            rpOtp = multiData.getRpOtp();
        }

        // Reported through callBackGetRPCookie, which settles the Multi counters.
        if (rpOtp == null) {
            // メソッド開始時点でコールバック返却
            callBackGetRPCookie(callback, MULTI_ERROR_ID_MISMATCH, new HashMap<String, Integer>(),
                    new HashMap<String, String>());

            Logger.exit(TAG, Utils.getMethodName(), this);
            return;
        }

        // Published after validation so that a newer multi call can cancel this run.
        sCurrentCallbackMulti = callback;
        final Map<String, Integer> getCookieResultMap = new HashMap<String, Integer>();
        final Map<String, String> cookieMap = new HashMap<String, String>();

        // 各ドメインごとのGET処理完了コールバック
        final GetRPCookieTaskCallback completeCallback = (domain, resultCode, cookie) -> {
            Logger.enter(TAG, "completeCallback", this, domain, resultCode);

            // abort(すでに新しいRpCookieが呼ばれている)された場合
            if (stateNumber != sStateNumberMulti) {
                Logger.exit(TAG, "completeCallback", this);
                return;
            }

            // 各ドメインの処理結果をMap<String, Integer>に格納
            getCookieResultMap.put(domain, Integer.valueOf(resultCode));

            if (!TextUtils.isEmpty(cookie)) {
                // 各ドメインのcookieを格納
                cookieMap.put(domain, cookie);
            }

            // 全ドメインについて終わるまで待つ
            if (getCookieResultMap.size() < sValidDomainList.size()) {
                return;
            }

            // 全ドメイン終わったら結果を返す
            callBackGetRPCookie(callback, SUCCESS, getCookieResultMap,
                    cookieMap);

            Logger.exit(TAG, "completeCallback", this);
        };

        // ドメインリストの処理を並列で行う
        for (String domain : sValidDomainList) {
            // Same task class as getRPCookie; only the source of rpOtp differs.
            new GetRPCookieTaskExecutor(
                    rpOtp,
                    domain,
                    completeCallback
            ).execute();
        }

        Logger.exit(TAG, Utils.getMethodName(), this);
    }

    /**
     * 複数DアカウントID登録
     *
     * @param requestCode
     *     {@link #updateAfterRpCookieAuthenticationMulti(RpCookieAuthenticationResponse, String)} で発行されたコード
     * @param dAccountId
     *     DアカウントID
     * @return 終了コード
     */
    public int setDaccountIDMulti(String requestCode, String dAccountId) {
        // Needs all three pending values from updateAfterRpCookieAuthenticationMulti plus a
        // matching requestCode. It stores them under dAccountId, clears sRequestCode, and keeps
        // the pending rp-otp, auth state and alias.
        Logger.enter(TAG, Utils.getMethodName(), this, requestCode, dAccountId);

        if (TextUtils.isEmpty(dAccountId) || TextUtils.isEmpty(requestCode)
                || TextUtils.isEmpty(sRpOtpMulti) || TextUtils.isEmpty(sRpAuthStateMulti)
                || TextUtils.isEmpty(sCurrentAliasMulti)) {
            Logger.exit(TAG, Utils.getMethodName(), this, PARAM_ERROR);
            return PARAM_ERROR;
        }

        // Checked after the empty checks, so an empty requestCode gives PARAM_ERROR, not
        // MULTI_ERROR_REQUEST_CODE.
        if (!requestCode.equals(sRequestCode)) {
            Logger.exit(TAG, Utils.getMethodName(), this, MULTI_ERROR_REQUEST_CODE);
            return MULTI_ERROR_REQUEST_CODE;
        }

        // Whether an existing entry for the ID is overwritten is up to RpCookieMultiManager.
        RpCookieMultiManager.getInstance(mContext).setDaccountIdData(
                dAccountId, sRpOtpMulti, sRpAuthStateMulti, sCurrentAliasMulti);

        // Clearing the code makes any repeat of the same registration fail with
        // MULTI_ERROR_REQUEST_CODE.
        sRequestCode = "";

        Logger.exit(TAG, Utils.getMethodName(), this, SUCCESS);
        return SUCCESS;
    }

    /**
     * 登録済みの複数DアカウントIDを取得
     *
     * @return DアカウントIDのリスト
     */
    public List<String> getMultiList() {
        // Returns the manager's list as it is, with no copy or filtering here.
        Logger.enter(TAG, Utils.getMethodName(), this);

        List<String> idList =
                RpCookieMultiManager.getInstance(mContext).getDocomoIdList();

        Logger.exit(TAG, Utils.getMethodName(), this, idList);

        return idList;
    }

    /**
     * 複数Dアカウント登録削除
     *
     * @param daccountId
     *     DアカウントID
     * @return 終了コード
     */
    @CheckResult
    public int deleteMulti(String daccountId) {
        // Returns 0 when an entry was removed and MULTI_ERROR_ID_MISMATCH when nothing was stored
        // for the ID.
        Logger.enter(TAG, Utils.getMethodName(), this, daccountId);

        if (TextUtils.isEmpty(daccountId)) {
            Logger.exit(TAG, Utils.getMethodName(), this, PARAM_ERROR);
            return PARAM_ERROR;
        }

        RpCookieMultiManager manager = RpCookieMultiManager.getInstance(mContext);
        RpCookieMultiData data = manager.deleteDaccountIdData(daccountId);
        // A non-null return from the delete means an entry existed; that alone decides the result.
        int result = (data != null) ? 0 : MULTI_ERROR_ID_MISMATCH;

        Logger.exit(TAG, Utils.getMethodName(), this, result);
        return result;
    }

    /**
     * 複数DアカウントID用の "rp-otp"と"rp-authstate" を保持します。
     *
     * @param response
     *     rp-cookie 認証のレスポンス
     * @param cuurentAlias
     *     keystoreのalias
     * @return requestCode {@link #setDaccountIDMulti(String, String)} などで使用するコード
     */
    public String updateAfterRpCookieAuthenticationMulti(
            @NonNull RpCookieAuthenticationResponse response, String cuurentAlias) {
        // Stores the alias and rp-otp as pending and also updates the single-account rp state
        // through AuthStateManager. That state is then turned into its string form through
        // RpCookieMultiData. The return is a fresh random UUID that replaces any earlier request
        // code.
        Logger.enter(TAG, Utils.getMethodName(), this, response);

        // The alias comes from the caller; unlike updateAfterRpCookieAuthentication, this method
        // does not switch the keystore alias itself.
        sCurrentAliasMulti = cuurentAlias;
        sRpOtpMulti = response.getRpOtp();

        RpAuthState rpState = AuthStateManager.getInstance(mContext)
                .updateAfterRpCookieAuthentication(response);

        // Used only to derive the string form of the rp state kept in sRpAuthStateMulti.
        RpCookieMultiData multiData = new RpCookieMultiData(null, rpState, null, mContext);
        sRpAuthStateMulti = multiData.getRpAuthState();

        // リクエストコード生成
        String requestCode = UUID.randomUUID().toString();
        // Replacing the code invalidates any code issued before, for both getRPCookie and
        // setDaccountIDMulti.
        sRequestCode = requestCode;

        Logger.exit(TAG, Utils.getMethodName(), this, requestCode);
        return requestCode;
    }

    /**
     * 複数DアカウントID用の keystore の alias を取得します
     * @return keystoreのalias
     * */
    public String getCurrentKeyAliasMulti() {
        // Returns the pending alias, which is null until updateAfterRpCookieAuthenticationMulti
        // first runs in this process.
        Logger.enter(TAG, Utils.getMethodName(), this);

        Logger.exit(TAG, Utils.getMethodName(), this, sCurrentAliasMulti);
        return sCurrentAliasMulti;
    }

}
