/*
 * Gives callers one entry point for an OpenID Connect client. Each instance method logs its
 * arguments through Logger and then forwards them to one of two delegates, each fetched anew with
 * getInstance(mContext): the AuthorizationManager of the same name in the openidconnectsdk
 * package, or IdAppServiceBridge. The one exception is identityVerificationRequest with a null
 * callback, which forwards nothing. Callers first obtain the facade from getInstance, which stores
 * the application context in a static field that every later forwarding call reuses. Callback
 * interfaces declared here are turned into the delegates' callback types by method reference, so
 * results reach the caller's object with their arguments unchanged. The nested request classes are
 * immutable, serializable parameter bundles, and the int constants define the result codes and
 * start-option bits callers work with.
 */
package com.ixvano.android.oidcsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.ixvano.android.idmanager.IDimServiceAppService21s;
import com.ixvano.android.openidconnectsdk.auth.IdAppServiceBridge;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Thin facade with no per-instance state: the only field its constructor writes is the static
 * mContext, so everything its methods return or report comes from the delegates they call.
 * Overloads mostly fill default values and then call a longer overload or a delegate.
 */
public class AuthorizationManager {

    private static final String TAG = "AuthorizationManager";

    /**
     * Integer codes for the kind of authentication. startIden and startAuth take type as a plain
     * int and pass it on without checking it against these values, so any int reaches the
     * delegate.
     */
    public static final class AuthType {
        public static final int ID_APP_AUTH = 0;
        public static final int ID_APP_FIDO_AUTH = 1;
        public static final int NO_ID_APP_AUTH = 2;
    }


    /**
     * Bit flags combined with bitwise OR into the int options or startOptions values. For example,
     * IS_WEB_VIEW | HIDE_WEB_VIEW_ACTION_BAR gives 1 | 2 = 3. NON is 0, sets no bits, and is the
     * value the shorter overloads pass as a literal 0.
     */
    public static final class StartOptions {
        public static final int NON = 0;
        /**
         * Web表示モードで起動する。
         */
        public static final int IS_WEB_VIEW = 1;
        /**
         * アクションバーを非表示にする。
         */
        public static final int HIDE_WEB_VIEW_ACTION_BAR = 1 << 1;
    }


    public static final String KEY_AUTH_CODE = "authCode";
    public static final String KEY_CODE_VERIFIER = "codeVerifier";
    public static final String KEY_NONCE = "nonce";

    /**
     * General results. SUCCESS is 0 and every failure code declared in this class is negative, so
     * a result below 0 always means some failure; the thousand bands below tell the groups apart.
     */
    public static final int SUCCESS = 0;
    public static final int PARAM_ERROR = -1;
    public static final int NETWORK_ERROR = -2;

    /**
     * The -4000 band. Its suffixes line up with the IDEN -6000 band and the OIDC -8000 and -9000
     * bands; for example, -4003, -6003, -8003 and -9003 all end in 03. Only the band separates one
     * group from another, so compare against the named constant rather than the suffix.
     */
    public static final int ID_ERR_APP_NOT_INSTALLED = -4000;
    public static final int ID_ERR_APP_NEED_UPDATE = -4001;
    public static final int ID_ERR_NOT_AVAILABLE = -4002;
    public static final int ID_ERR_INTERNAL_ERROR = -4003;
    public static final int ID_ERR_NOT_MATCH_WHITELIST = -4004;
    public static final int ID_ERR_SERVER_ERROR = -4005;
    public static final int ID_ERR_NETWORK_ERROR = -4006;
    public static final int ID_ERR_PERMISSION = -4007;
    public static final int ID_ERR_ID_SETTING = -4008;
    public static final int ID_ERR_INVALID_ID = -4009;
    public static final int ID_ERR_NOT_REGISTERED_SERVICE = -4010;

    /**
     * The -5000 band, contiguous from -5000 to -5004. Its suffixes match the IDEN FIDO codes in
     * the -7000 band, for example -5002 and -7002.
     */
    public static final int ID_ERR_FIDO_DISABLED = -5000;
    public static final int ID_ERR_FIDO_WIZARD_NOT_SUPPORTED = -5001;
    public static final int ID_ERR_FIDO_WIZARD_ERROR = -5002;
    public static final int ID_ERR_FIDO_LINK_ERROR = -5003;
    public static final int ID_ERR_FIDO_NOT_AVAILABLE = -5004;

    /**
     * The -2000 band, one code per outcome, contiguous from -2000 to -2009.
     */
    public static final int TOKEN_ERR_INVALID_REQUEST = -2000;
    public static final int TOKEN_ERR_INVALID_CLIENT = -2001;
    public static final int TOKEN_ERR_INVALID_GRANT = -2002;
    public static final int TOKEN_ERR_UNSUPPORTED_GRANT_TYPE = -2003;
    public static final int TOKEN_ERR_INVALID_SCOPE = -2004;
    public static final int TOKEN_ERR_SERVER_ERROR = -2005;
    public static final int TOKEN_ERR_CHECK_ERROR = -2006;
    public static final int TOKEN_ERR_SIGNATURE_ERROR = -2007;
    public static final int TOKEN_ERR_DECRYPT_ERROR = -2008;
    public static final int TOKEN_ERR_OTHER = -2009;

    /**
     * The -3000 band, contiguous from -3000 to -3009.
     */
    public static final int USERINFO_ERR_INVALID_REQUEST = -3000;
    public static final int USERINFO_ERR_INVALID_TOKEN = -3001;
    public static final int USERINFO_ERR_INVALID_CLIENT = -3002;
    public static final int USERINFO_ERR_INSUFFICIENT_SCOPE = -3003;
    public static final int USERINFO_ERR_SERVER_ERROR = -3004;
    public static final int USERINFO_ERR_SIGNATURE_ERROR = -3005;
    public static final int USERINFO_ERR_DECRYPT_ERROR = -3006;
    public static final int USERINFO_ERR_EXPIRED = -3007;
    /** アクセストークンの有効期限切れの場合に返す。リフレッシュトークンが存在する場合に発生。 */
    public static final int USERINFO_ERR_EXPIRED_HAS_REFRESHTOKEN = -3008;
    public static final int USERINFO_ERR_OTHER = -3009;

    /**
     * The -13000 band, contiguous from -13000 to -13005.
     */
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_OS_VERSION = -13000;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_TOKEN = -13001;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_INVALID_SCHEME = -13002;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_SERVER = -13003;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_NETWORK = -13004;
    public static final int REFRESH_RP_COOKIE_OTP_ERROR_RESPONSE = -13005;

    /**
     * The -14000 band. It has no -14005 or -14006, and the last two constants are declared out of
     * numeric order (-14008 before -14007), so look codes up by name rather than by their position
     * in the source.
     */
    public static final int SET_RP_COOKIE_ERROR_INVALID_OS_VERSION = -14000;
    public static final int SET_RP_COOKIE_ERROR_INVALID_OTP = -14001;
    public static final int SET_RP_COOKIE_ERROR_SERVER = -14002;
    public static final int SET_RP_COOKIE_ERROR_NETWORK = -14003;
    public static final int SET_RP_COOKIE_ERROR_RESPONSE = -14004;
    public static final int COOKIE_OPERATION_ERROR = -14008;
    public static final int SET_RP_COOKIE_ERROR_SERVER_CONFLICT = -14007;

    /**
     * The -15000 band, contiguous from -15000 to -15002.
     */
    public static final int MULTI_ERROR_REGISTRATION_LIMIT = -15000;
    public static final int MULTI_ERROR_REQUEST_CODE = -15001;
    public static final int MULTI_ERROR_ID_MISMATCH = -15002;

    /**
     * -999 sits outside every thousand band, just above the -1000 authorization codes, so it
     * cannot collide with any of them.
     */
    public static final int OTHER_ERROR = -999;

    /**
     * The -1000 band, contiguous from -1000 to -1017.
     */
    public static final int AUTH_ERR_INVALID_REQUEST = -1000;
    public static final int AUTH_ERR_ACCESS_DENIED = -1001;
    public static final int AUTH_ERR_INVALID_AUTH = -1002;
    public static final int AUTH_ERR_TIMESTAMP_REFUSED = -1003;
    public static final int AUTH_ERR_UNSUPPORTED_RESPONSE_TYPE = -1004;
    public static final int AUTH_ERR_INVALID_SCOPE = -1005;
    public static final int AUTH_ERR_SERVER_ERROR = -1006;
    public static final int AUTH_ERR_REQUEST_NOT_SUPPORTED = -1007;
    public static final int AUTH_ERR_REQUEST_URI_NOT_SUPPORTED = -1008;
    public static final int AUTH_ERR_REGISTRATION_NOT_SUPPORTED = -1009;
    public static final int AUTH_ERR_CHECK_ERROR = -1010;
    public static final int AUTH_ERR_CANCEL = -1011;
    public static final int AUTH_ERR_OTHER = -1012;
    public static final int AUTH_ERR_BROWSER = -1013;
    public static final int AUTH_ERR_INVALID_SCHEME = -1014;
    public static final int AUTH_ERR_INVALID_OS_VERSION = -1015;
    public static final int AUTH_ERR_APP_LINKS_SETTING = -1016;
    public static final int AUTH_ERR_FLOW_CONTROL = -1017;

    /**
     * IDEN codes span the -6000 and -7000 bands and are declared out of numeric order. The -6000
     * band has no -6001 or -6007 and jumps from -6010 to -6020. Every value is still distinct.
     */
    public static final int IDEN_SERVER_ERROR = -6005;
    public static final int IDEN_NETWORK_ERROR = -6006;
    public static final int IDEN_ID_ERR_APP_NOT_INSTALLED = -6000;
    public static final int IDEN_ERR_FIDO_WIZARD_ERROR = -7002;
    public static final int IDEN_ID_ERR_FIDO_DISABLED = -7000;
    public static final int IDEN_ID_ERR_FIDO_NOT_AVAILABLE = -7004;
    public static final int IDEN_ID_ERR_NOT_AVAILABLE = -6002;
    public static final int IDEN_INTERNAL_ERROR = -6003;
    public static final int SERVICE_CONFIRM_ERROR = -6004;
    public static final int IDEN_ID_SETTING_ERROR = -6008;
    public static final int IDEN_INVALID_ID = -6009;
    public static final int IDEN_NO_OPEN_ID = -6010;

    public static final int IDEN_ID_ERR_FIDO_WIZARD_NOT_SUPPORTED = -7001;
    public static final int IDEN_ID_ERR_FIDO_LINK_ERROR = -7003;

    public static final int IDEN_USER_CANCLED = -6020;

    /**
     * The -8000 band. There is no -8001 or -8007, the same gaps as in the -9000 band below.
     */
    public static final int OIDC_TOKEN_APP_NOT_INSTALLED = -8000;
    public static final int OIDC_TOKEN_NOT_AVAILABLE = -8002;
    public static final int OIDC_TOKEN_INTERNAL_ERROR = -8003;
    public static final int OIDC_TOKEN_SERVICE_CONFIRM_ERROR = -8004;
    public static final int OIDC_TOKEN_SERVER_ERROR = -8005;
    public static final int OIDC_TOKEN_NETWORK_ERROR = -8006;
    public static final int OIDC_TOKEN_ID_SETTING_ERROR = -8008;
    public static final int OIDC_TOKEN_INVALID_ID = -8009;

    public static final int OIDC_ID_CHECK_APP_NOT_INSTALLED = -9000;
    public static final int OIDC_ID_CHECK_NOT_AVAILABLE = -9002;
    public static final int OIDC_ID_CHECK_INTERNAL_ERROR = -9003;
    public static final int OIDC_ID_CHECK_SERVICE_CONFIRM_ERROR = -9004;
    public static final int OIDC_ID_CHECK_SERVER_ERROR = -9005;
    public static final int OIDC_ID_CHECK_NETWORK_ERROR = -9006;
    public static final int OIDC_ID_CHECK_ID_SETTING_ERROR = -9008;
    public static final int OIDC_ID_CHECK_INVALID_ID = -9009;

    /**
     * Only -11000 and -11003 are defined in this band.
     */
    public static final int OIDC_GET_STATE_ID_APP_NOT_INSTALLED = -11000;
    public static final int OIDC_GET_STATE_ID_INTERNAL_ERROR = -11003;

    /**
     * Contiguous from -12001 to -12008; there is no -12000.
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
     * Declared out of numeric order, with values spread between -10001 and -10999 and several
     * gaps, so compare by constant name only.
     */
    public static final int IDAPP_ERROR_NOT_INSTALLED = -10997;
    public static final int IDAPP_ERROR_PARAMETER = -10998;
    public static final int IDAPP_ERROR_OTHER = -10999;
    public static final int IDAPP_ERROR_SERVER = -10003;
    public static final int IDAPP_ERROR_NETWORK = -10002;
    public static final int IDAPP_ERROR_INTERNAL = -10001;
    public static final int IDAPP_ERROR_USER_CANCEL = -10004;
    public static final int IDAPP_ERROR_USER_TIMEOUT = -10005;
    public static final int IDAPP_ERROR_NO_AVAILABLE_ID = -10012;
    public static final int IDAPP_ERROR_NOT_REGISTERED_SERVICE = -10010;
    public static final int IDAPP_ERROR_USER_INVALID_STATE = -10014;
    public static final int IDAPP_ERROR_INVALID_ID = -10011;

    /**
     * -5 sits with the small general codes (0, -1, -2) rather than in any thousand band; -3 and -4
     * are not defined in this class.
     */
    public static final int FORCE_CANCEL_ERROR = -5;

    /**
     * 認証コードを取得するメソッドのパラメータを保持する
     */
    public static final class GetAuthCodeRequest implements Serializable {

        /**
         * Pinning the UID stops Java serialization from deriving one from the class shape, so a
         * compatible change such as adding a field does not by itself make earlier serialized
         * bytes unreadable.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Fallback flow-control URIs keyed by client ID, built with an anonymous HashMap subclass
         * and an instance initializer. Because the map is static, it is not part of any instance's
         * serialized state, and getFlowControlUri reads it only when no URI was passed in.
         */
        private static final Map<String, String> CLIENT_IDS_FLOW_CONTROL_URI_MAP = new HashMap<String, String>() {
            {
                put("YOUR_CLIENT_ID_1", "https://if.service.example/check/limit/login");
                put("YOUR_CLIENT_ID_2", "https://stg-if.service.example/check/limit/login");
            }
        };

        /**
         * Public final fields are read directly; getFlowControlUri is the only accessor, and it is
         * the only place where a stored value is adjusted.
         */
        public final String mClientId;
        public final String mRedirectUri;
        public final String mScope;
        public final String mClientSecret;
        public final String mPrompt;
        public final String mAuthif;
        public final String mIdauth;
        public final String mAuthsp;
        public final String mAuthiden;
        public final String mIssuer;
        public final String mAuthorizationEndpointUri;
        public final String mTokenEndpointUri;
        public final String mUserInfoEndpointUri;
        public final String mUiLocales;
        public final String mServiceKey;
        public final String mAuthOtp;
        /**
         * A bit set of StartOptions flags; it is 0 when the caller used a constructor without a
         * startOptions parameter.
         */
        public final int mStartOptions;
        /**
         * Null when the 16- or 17-argument int constructor was used. Read it through
         * getFlowControlUri so the per-client fallback applies.
         */
        public final String mFlowControlUri;

        /**
         * Shortest form: passes startOptions 0 to the int overload, which then supplies a null
         * flow-control URI.
         */
        public GetAuthCodeRequest(String clientId, String redirectUri, String scope, String clientSecret, String prompt, String authif, String idauth,
                String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri, String userInfoEndpointUri, String uiLocales,
                String serviceKey, String authOtp) {
            this(clientId, redirectUri, scope, clientSecret, prompt, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri,
                    userInfoEndpointUri, uiLocales, serviceKey, authOtp, 0);
        }

        /**
         * Adds startOptions and passes null for the flow-control URI.
         */
        public GetAuthCodeRequest(String clientId, String redirectUri, String scope, String clientSecret, String prompt, String authif, String idauth,
                String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri, String userInfoEndpointUri, String uiLocales,
                String serviceKey, String authOtp, int startOptions) {
            this(clientId, redirectUri, scope, clientSecret, prompt, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri,
                    userInfoEndpointUri, uiLocales, serviceKey, authOtp, startOptions, null);
        }

        /**
         * Adds an explicit flow-control URI with startOptions 0. The type of the 17th argument,
         * int or String, picks this overload or the previous one.
         */
        public GetAuthCodeRequest(String clientId, String redirectUri, String scope, String clientSecret, String prompt, String authif, String idauth,
                String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri, String userInfoEndpointUri, String uiLocales,
                String serviceKey, String authOtp, String flowControlUri) {
            this(clientId, redirectUri, scope, clientSecret, prompt, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri,
                    userInfoEndpointUri, uiLocales, serviceKey, authOtp, 0, flowControlUri);
        }

        /**
         * The constructor every overload ends in. It logs all arguments, then copies them into the
         * final fields without validation, so null or empty strings are stored as given and only
         * getFlowControlUri later treats an empty value specially.
         */
        public GetAuthCodeRequest(String clientId, String redirectUri, String scope, String clientSecret, String prompt, String authif, String idauth,
                String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri, String userInfoEndpointUri, String uiLocales,
                String serviceKey, String authOtp, int startOptions, String flowControlUri) {
            Logger.construct(TAG, "GetAuthCodeRequest", this, clientId, redirectUri, scope, clientSecret, prompt, authif, idauth, authsp, authiden, issuer,
                    authorizationEndpointUri, tokenEndpointUri, userInfoEndpointUri, uiLocales, serviceKey, authOtp, startOptions, flowControlUri);
            this.mClientId = clientId;
            this.mRedirectUri = redirectUri;
            this.mScope = scope;
            this.mClientSecret = clientSecret;
            this.mPrompt = prompt;
            this.mAuthif = authif;
            this.mIdauth = idauth;
            this.mAuthsp = authsp;
            this.mAuthiden = authiden;
            this.mIssuer = issuer;
            this.mAuthorizationEndpointUri = authorizationEndpointUri;
            this.mTokenEndpointUri = tokenEndpointUri;
            this.mUserInfoEndpointUri = userInfoEndpointUri;
            this.mUiLocales = uiLocales;
            this.mServiceKey = serviceKey;
            this.mAuthOtp = authOtp;
            this.mStartOptions = startOptions;
            this.mFlowControlUri = flowControlUri;
        }

        /**
         * 流量制限要求を行う URI を返す
         */
        public String getFlowControlUri() {
            Logger.enter(TAG, "getFlowControlUri", this);
            // Starts from the value passed at construction; only a null or empty value is ever
            // replaced.
            String flowControlUri = mFlowControlUri;
            // TextUtils.isEmpty treats null and "" alike. containsKey stops an unknown client ID
            // from replacing an empty string with the null that get would return. For example,
            // with mFlowControlUri "" and a client ID present in the map, the mapped URI is
            // returned; with an unmapped or null client ID, "" comes back unchanged.
            if (TextUtils.isEmpty(flowControlUri) && CLIENT_IDS_FLOW_CONTROL_URI_MAP.containsKey(mClientId)) {
                flowControlUri = CLIENT_IDS_FLOW_CONTROL_URI_MAP.get(mClientId);
            }
            Logger.exit(TAG, "getFlowControlUri", this, flowControlUri);
            // A non-empty value passed at construction always wins over the map, even for a mapped
            // client ID.
            return flowControlUri;
        }

    }

    /**
     * Parameters for getRPCookieOTP. Unlike the NoIdApp and Multi bundles, it also carries a
     * service key. All fields are public and final, so an instance cannot change after
     * construction.
     */
    public static final class GetRPCookieOTPRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String mRedirectUri;
        public final String mAuthLevelUri;
        public final String mServiceKey;
        public final String mPrompt;
        public final String mUiLocale;
        public final String mAuthOtp;
        public final String mAuthenticationEndpointUri;
        public final String mTag;
        public final int mStartOptions;

        /**
         * Defaults startOptions to 0.
         */
        public GetRPCookieOTPRequest(String redirectUri, String authLevelUri, String serviceKey, String prompt, String uiLocale, String authOtp,
                String authenticationEndpointUri, String tag) {
            this(redirectUri, authLevelUri, serviceKey, prompt, uiLocale, authOtp, authenticationEndpointUri, tag, 0);
        }

        public GetRPCookieOTPRequest(String redirectUri, String authLevelUri, String serviceKey, String prompt, String uiLocale, String authOtp,
                String authenticationEndpointUri, String tag, int startOptions) {
            Logger.construct(TAG, "GetRPCookieOTPRequest", this, redirectUri, authLevelUri, serviceKey, prompt, uiLocale, authOtp, authenticationEndpointUri, tag);
            this.mRedirectUri = redirectUri;
            this.mAuthLevelUri = authLevelUri;
            this.mServiceKey = serviceKey;
            this.mPrompt = prompt;
            this.mUiLocale = uiLocale;
            this.mAuthOtp = authOtp;
            this.mAuthenticationEndpointUri = authenticationEndpointUri;
            this.mTag = tag;
            this.mStartOptions = startOptions;
        }
    }

    /**
     * The same fields as GetRPCookieOTPRequest minus the service key; taken only by the two
     * getRPCookieOTPNoIdApp overloads.
     */
    public static final class GetRPCookieOTPNoIdAppRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String mRedirectUri;
        public final String mAuthLevelUri;
        public final String mPrompt;
        public final String mUiLocale;
        public final String mAuthOtp;
        public final String mAuthenticationEndpointUri;
        public final String mTag;
        public final int mStartOptions;

        /**
         * Defaults startOptions to 0.
         */
        public GetRPCookieOTPNoIdAppRequest(String redirectUri, String authLevelUri, String prompt, String uiLocale, String authOtp,
                String authenticationEndpointUri, String tag) {
            this(redirectUri, authLevelUri, prompt, uiLocale, authOtp, authenticationEndpointUri, tag, 0);
        }

        public GetRPCookieOTPNoIdAppRequest(String redirectUri, String authLevelUri, String prompt, String uiLocale, String authOtp, String authenticationEndpointUri,
                String tag, int startOptions) {
            Logger.construct(TAG, "GetRPCookieOTPNoIdAppRequest", this, redirectUri, authLevelUri, prompt, uiLocale, authOtp, authenticationEndpointUri, tag);
            this.mRedirectUri = redirectUri;
            this.mAuthLevelUri = authLevelUri;
            this.mPrompt = prompt;
            this.mUiLocale = uiLocale;
            this.mAuthOtp = authOtp;
            this.mAuthenticationEndpointUri = authenticationEndpointUri;
            this.mTag = tag;
            this.mStartOptions = startOptions;
        }
    }

    /**
     * Field for field the same as GetRPCookieOTPNoIdAppRequest, but a separate type, so
     * getRPCookieOTPMulti cannot be handed the NoIdApp bundle or the other way round.
     */
    public static final class GetRPCookieOTPMultiRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String mRedirectUri;
        public final String mAuthLevelUri;
        public final String mPrompt;
        public final String mUiLocale;
        public final String mAuthOtp;
        public final String mAuthenticationEndpointUri;
        public final String mTag;
        public final int mStartOptions;

        /**
         * Defaults startOptions to 0.
         */
        public GetRPCookieOTPMultiRequest(String redirectUri, String authLevelUri, String prompt, String uiLocale, String authOtp,
                String authenticationEndpointUri, String tag) {
            this(redirectUri, authLevelUri, prompt, uiLocale, authOtp, authenticationEndpointUri, tag, 0);
        }

        public GetRPCookieOTPMultiRequest(String redirectUri, String authLevelUri, String prompt, String uiLocale, String authOtp, String authenticationEndpointUri,
                String tag, int startOptions) {
            Logger.construct(TAG, "GetRPCookieOTPMultiRequest", this, redirectUri, authLevelUri, prompt, uiLocale, authOtp, authenticationEndpointUri, tag);
            this.mRedirectUri = redirectUri;
            this.mAuthLevelUri = authLevelUri;
            this.mPrompt = prompt;
            this.mUiLocale = uiLocale;
            this.mAuthOtp = authOtp;
            this.mAuthenticationEndpointUri = authenticationEndpointUri;
            this.mTag = tag;
            this.mStartOptions = startOptions;
        }
    }

    /**
     * Static and written only by the private constructor, so it holds the application context from
     * the call that created the instance. Every forwarding method passes it to a delegate's
     * getInstance.
     */
    private static Context mContext;
    /**
     * Holds the facade instance once it has been created; getInstance reads it first and sets it
     * only when empty.
     */
    private static final AtomicReference<AuthorizationManager> INSTANCE_REF = new AtomicReference<>();

    /**
     * Private, so instances come only from getInstance. It writes the static mContext rather than
     * an instance field.
     */
    private AuthorizationManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the facade lazily on first use. Later calls return the stored instance and ignore
     * their context argument, so the kept context is the one from the creating call. A null
     * context throws NullPointerException only on that creating call.
     */
    public static AuthorizationManager getInstance(Context context) {
        AuthorizationManager instance = INSTANCE_REF.get();
        if (instance == null) {
            // Stores the application context rather than the one passed in, so the static field
            // does not keep an Activity reachable after it finishes.
            instance = new AuthorizationManager(context.getApplicationContext());
            INSTANCE_REF.set(instance);
        }
        return instance;
    }

    public boolean installApp() {
        Logger.debug("AuthorizationManager.installApp()");
        // The fully qualified name is needed because the delegate shares this class's simple name.
        // Each call fetches the delegate's singleton again with mContext instead of caching it in
        // this class.
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).installApp();
    }

    /**
     * type is forwarded as given. AuthType lists the values defined here, but this layer does not
     * enforce them.
     */
    public void startIden(Activity activity, int request, int type, String redirectUri, String nonce) {
        Logger.debug("AuthorizationManager.startIden(%s, %d, %d, %s, %s)", activity, request, type, redirectUri, nonce);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).startIden(activity, request, type, redirectUri, nonce);
    }

    /**
     * Forwards the activity, request code, redirect URI and nonce unchanged; this method returns
     * nothing and takes no callback.
     */
    public void checkDAccountID(Activity activity, int request, String redirectUri, String nonce) {
        Logger.debug("AuthorizationManager.checkDAccountID(%s, %d, %s, %s)", activity, request, redirectUri, nonce);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).checkDAccountID(activity, request, redirectUri, nonce);
    }

    /**
     * Routed to IdAppServiceBridge rather than the inner AuthorizationManager, as are getIdStatus,
     * the ID event listener methods, getStateIdSetting, showFidoLinkSettings and
     * identityVerificationRequest.
     */
    public void startAuthSecurityCode(Activity activity, int request, String redirectUri, String scope, String nonce) {
        Logger.debug("AuthorizationManager.startAuthSecurityCode(%s, %d, %s, %s, %s)", activity, request, redirectUri, scope, nonce);
        IdAppServiceBridge.getInstance(mContext).startAuthSecurityCode(activity, request, redirectUri, scope, nonce);
    }

    /**
     * Takes both redirectUri and a separate resultScheme and forwards both to the bridge as given.
     */
    public void getIdStatus(Activity activity, int requestCode, String redirectUri, String resultScheme, String nonce) {
        Logger.debug("AuthorizationManager.getIdStatus(%s, %d, %s, %s, %s)", activity, requestCode, redirectUri, resultScheme, nonce);
        IdAppServiceBridge.getInstance(mContext).getIdStatus(activity, requestCode, redirectUri, resultScheme, nonce);
    }

    public void checkOpenID(Activity activity, int request, String redirectUri, String nonce) {
        Logger.debug("AuthorizationManager.checkOpenID(%s, %d, %s, %s)", activity, request, redirectUri, nonce);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).checkOpenID(activity, request, redirectUri, nonce);
    }

    /**
     * One of the few request-code calls with no redirect URI: only the activity, request code and
     * nonce are forwarded.
     */
    public void getAuthToken(Activity activity, int request, String nonce) {
        Logger.debug("AuthorizationManager.getAuthToken(%s, %d, %s)", activity, request, nonce);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getAuthToken(activity, request, nonce);
    }

    /**
     * Start of an overload chain: this form adds regionUri = null, the next adds options = 0, and
     * only the 20-argument form logs and forwards.
     */
    public void startAuth(Activity activity, int request, int type, String clientId, String clientSecret, String redirectUri, String uiLcoales, String prompt,
            String nonce, String authif, String idauth, String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri,
            String userInfoEndpointUri, String scope) {
        startAuth(activity, request, type, clientId, clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer,
                authorizationEndpointUri, tokenEndpointUri, userInfoEndpointUri, scope, null);
    }

    /**
     * Adds options = 0, the StartOptions.NON value.
     */
    public void startAuth(Activity activity, int request, int type, String clientId, String clientSecret, String redirectUri, String uiLcoales, String prompt,
            String nonce, String authif, String idauth, String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri,
            String userInfoEndpointUri, String scope, String regionUri) {
        startAuth(activity, request, type, clientId, clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer,
                authorizationEndpointUri, tokenEndpointUri, userInfoEndpointUri, scope, regionUri, 0);
    }

    /**
     * The final overload of the request-code chain; options is the StartOptions bit set and
     * reaches the delegate unchanged.
     */
    public void startAuth(Activity activity, int request, int type, String clientId, String clientSecret, String redirectUri, String uiLcoales, String prompt,
            String nonce, String authif, String idauth, String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri,
            String userInfoEndpointUri, String scope, String regionUri, int options) {
        Logger.debug("AuthorizationManager.startAuth(%s, %d, %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %d)", activity, request, type,
                clientId, clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri,
                userInfoEndpointUri, scope, regionUri, options);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).startAuth(activity, request, type, clientId, clientSecret, redirectUri,
                uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri, userInfoEndpointUri, scope, regionUri,
                options);
    }

    /**
     * 認証要求<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     */
    public void startAuth(ComponentActivity activity, int type, String clientId, String clientSecret, String redirectUri, String uiLcoales, String prompt,
            String nonce, String authif, String idauth, String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri,
            String userInfoEndpointUri, String scope, String regionUri, ActivityResultLauncher<Intent> launcher) {
        // Launcher-based chain: it takes a ComponentActivity and a launcher in place of an
        // Activity and request code, and fills options with 0 before calling the full form below.
        startAuth(activity, type, clientId, clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri,
                tokenEndpointUri, userInfoEndpointUri, scope, regionUri, launcher, 0);
    }

    /**
     * 認証要求<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     */
    public void startAuth(ComponentActivity activity, int type, String clientId, String clientSecret, String redirectUri, String uiLcoales, String prompt,
            String nonce, String authif, String idauth, String authsp, String authiden, String issuer, String authorizationEndpointUri, String tokenEndpointUri,
            String userInfoEndpointUri, String scope, String regionUri, ActivityResultLauncher<Intent> launcher, int options) {
        // Logs and forwards to the delegate's launcher overload, with the launcher and options
        // passed through untouched.
        Logger.debug("AuthorizationManager.startAuth(%s, %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %d)", activity, type, clientId,
                clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer, authorizationEndpointUri, tokenEndpointUri,
                userInfoEndpointUri, scope, regionUri, launcher, options);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext)
                .startAuth(activity, type, clientId, clientSecret, redirectUri, uiLcoales, prompt, nonce, authif, idauth, authsp, authiden, issuer,
                        authorizationEndpointUri, tokenEndpointUri, userInfoEndpointUri, scope, regionUri, launcher, options);
    }

    /**
     * アクセストークンを取得する
     *
     * @return String アクセストークン
     */
    public String getAccessToken() {
        // A synchronous getter: it asks the delegate on every call, so the value reflects the
        // delegate's current state and nothing is cached here.
        Logger.debug("AuthorizationManager.getAccessToken()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getAccessToken();
    }

    /**
     * リフレッシュトークンを取得する
     *
     * @return String リフレッシュトークン
     */
    public String getRefreshToken() {
        Logger.debug("AuthorizationManager.getRefreshToken()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRefreshToken();
    }

    /**
     * IDトークンを取得する
     *
     * @return String IDトークン
     */
    public String getIdToken() {
        Logger.debug("AuthorizationManager.getIdToken()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getIdToken();
    }

    /**
     * リフレッシュトークンの検証を行う
     *
     * @return boolean 成否（true：成功、false：失敗）
     */
    public boolean verifyRefreshToken() {
        // Returns the delegate's boolean directly; this layer adds no checks of its own.
        Logger.debug("AuthorizationManager.verifyRefreshToken()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).verifyRefreshToken();
    }

    /**
     * アクセストークンの検証を行う
     *
     * @return boolean 成否（true：成功、false：失敗）
     */
    public boolean verifyAccessToken() {
        // Same pass-through pattern as verifyRefreshToken, but for the access token.
        Logger.debug("AuthorizationManager.verifyAccessToken()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).verifyAccessToken();
    }

    /**
     * 認証ログアウトを行う
     */
    public void logout() {
        // Takes no callback and returns nothing, so any follow-up state must be read back through
        // the getters above.
        Logger.debug("AuthorizationManager.logout()");
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).logout();
    }

    /**
     * トークンエンドポイントで使用するパラメータを取得する
     *
     * @return Map<String, String> トークンエンドポイントのパラメータ
     */
    public Map<String, String> getTokenReqElements() {
        // Returns the delegate's map reference as is.
        Logger.debug("AuthorizationManager.getTokenReqElements()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getTokenReqElements();
    }

    /**
     * service_key を取得する
     *
     * @return String service_key service_key
     */
    public String getServiceKey() {
        // Another synchronous pass-through; the result is whatever the delegate holds at the time
        // of the call.
        Logger.debug("AuthorizationManager.getServiceKey()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getServiceKey();
    }

    /**
     * The event kinds delivered to IdEventListener. The declaration order fixes each constant's
     * ordinal(), so new kinds appended at the end keep the existing ordinals stable.
     */
    public enum IdEventType {
        // dアカウントID認証完了
        DOCOMOID_AUTHENTICATED,
        // dアカウントID削除
        DOCOMOID_REMOVED,
        // dアカウントID無効化
        DOCOMOID_INVALIDATE,
        // 初期dアカウントID設定
        DOCOMOID_SET_DEFAULT,
        // サービスアプリ削除
        SERVICEAPP_REMOVED,
        // 回線連携完了
        DOCOMOID_LINKED_LINE
    }

    /**
     * Receives the event kind together with an Intent for that event.
     */
    public interface IdEventListener {
        public void onIdEvent(IdEventType type, Intent intent);
    }

    /**
     * The listener object is handed to the bridge directly, not wrapped in an adapter as the
     * result callbacks are.
     */
    public void registerIdEventListener(IdEventListener listener) {
        Logger.debug("AuthorizationManager.registerIdEventListener(%s)", listener);
        IdAppServiceBridge.getInstance(mContext).registerIdEventListener(listener);
    }

    /**
     * Takes no listener argument, so callers cannot pick a particular registration to remove
     * through this method.
     */
    public void unregisterIdEventListener() {
        Logger.debug("AuthorizationManager.unregisterIdEventListener()");
        IdAppServiceBridge.getInstance(mContext).unregisterIdEventListener();
    }

    /**
     * Goes to IdAppServiceBridge and returns the two-field IdSettingState.
     * getStateIdSettingConfirm, by contrast, goes to the inner manager and returns the larger
     * IdSettingStateConfirm.
     */
    public IdSettingState getStateIdSetting() {
        Logger.debug("AuthorizationManager.getStateIdSetting()");
        return IdAppServiceBridge.getInstance(mContext).getStateIdSetting();
    }

    /**
     * Returns the bridge's int result code directly.
     */
    public int showFidoLinkSettings(Activity activity) {
        Logger.debug("AuthorizationManager.startAuthSecurityCode(%s)", activity);
        return IdAppServiceBridge.getInstance(mContext).showFidoLinkSettings(activity);
    }

    /**
     * ID 設定状態を取得する
     *
     * @return IdSettingStateConfirm ID 設定状態
     */
    public IdSettingStateConfirm getStateIdSettingConfirm() {
        Logger.debug("AuthorizationManager.getStateIdSettingConfirm()");
        return com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getStateIdSettingConfirm();
    }

    public void identityVerificationRequest(int requestCode, String clientId, String redirectUri, int force, String nonce, IDimServiceAppService21s idimService,
            IdentityVerificationRequestCallback callback) {
        // The enter log is written even when the method then bails out below.
        Logger.enter(TAG, "identityVerificationRequest", this, requestCode, clientId, redirectUri, force, nonce, idimService, callback);
        // The only wrapper that drops the request when the callback is null. It returns before
        // calling the bridge and without the exit log, so nothing is started.
        if (callback == null) {
            return;
        }
        // Adapts the public callback to the bridge's callback type by method reference, so all
        // five result arguments pass through unchanged.
        IdAppServiceBridge.IdentityVerificationRequestCallback identityVerificationRequestCallback = callback::onCompleteIdentityVerification;
        IdAppServiceBridge.getInstance(mContext).identityVerificationRequest(requestCode, clientId, redirectUri, force, nonce, idimService,
                identityVerificationRequestCallback);
        Logger.exit(TAG, "identityVerificationRequest", this);
    }

    /**
     * Reports two separate int codes, resultCode and identityVerificationResultCode, plus three
     * strings, each taken straight from the bridge's callback.
     */
    public interface IdentityVerificationRequestCallback {
        public void onCompleteIdentityVerification(int resultCode, int identityVerificationResultCode, String state, String serviceAccountInfo, String error);
    }

    /**
     * トークンエンドポイント呼び出しを行う
     */
    public void getToken(GetTokenCallback callback) {
        Logger.debug("AuthorizationManager.getToken(%s)", callback);
        // A null callback is allowed here: innerCallback stays null and the delegate receives
        // null, unlike identityVerificationRequest, which stops early.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.GetTokenCallback innerCallback = null;
        if (callback != null) {
            // The method reference turns the public interface into the delegate's same-named
            // interface; the two types are unrelated despite their matching shape, so a direct
            // pass would not compile.
            innerCallback = callback::onCompleteGetToken;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getToken(innerCallback);
    }

    public interface GetTokenCallback {
        public void onCompleteGetToken(int resultCode);
    }

    /**
     * リフレッシュトークンを使用してトークンを更新する
     */
    public void refreshToken(RefreshTokenCallback callback) {
        Logger.debug("AuthorizationManager.refreshToken(%s)", callback);
        // The same null-tolerant adapter as getToken, mapped onto the delegate's
        // RefreshTokenCallback.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.RefreshTokenCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteRefreshToken;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).refreshToken(innerCallback);
    }

    public interface RefreshTokenCallback {
        public void onCompleteRefreshToken(int resultCode);
    }

    /**
     * ユーザ情報を取得する
     */
    public void getUserInfo(GetUserInfoCallback callback) {
        Logger.debug("AuthorizationManager.getUserInfo(%s)", callback);
        // Adapter pattern again; a null callback becomes a null inner callback.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.GetUserInfoCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteGetUserInfo;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getUserInfo(innerCallback);
    }

    /**
     * Gives the user info as a JSONObject together with an int result. The int comes second here,
     * whereas the other callbacks in this class put it first.
     */
    public interface GetUserInfoCallback {
        public void onCompleteGetUserInfo(JSONObject jsonParams, int result);
    }

    /**
     * 認可コード取得要求
     *
     * @param activity    起動元Activity
     * @param requestCode 認証要求時のリクエストコード。この値が返却されます。
     * @param request     認可コード取得時のパラメータ
     */
    public void getAuthCode(Activity activity, int requestCode, GetAuthCodeRequest request) {
        String methodName = "getAuthCode";
        Logger.enter(TAG, methodName, this, activity, requestCode, request);
        // The bundle, including its flow-control fields, goes to the delegate as is; this facade
        // never calls getFlowControlUri itself.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getAuthCode(activity, requestCode, request);
        Logger.exit(TAG, methodName, this);
    }

    /**
     * 認可コード取得要求<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     *
     * @param activity    起動元Activity
     * @param request     認可コード取得時のパラメータ
     * @param launcher    ActivityResultLauncher
     */
    public void getAuthCode(ComponentActivity activity, AuthorizationManager.GetAuthCodeRequest request, ActivityResultLauncher<Intent> launcher) {
        String methodName = "getAuthCode";
        Logger.enter(TAG, methodName, this, activity, request, launcher);
        // The launcher form of getAuthCode: no request code, and the same request bundle type as
        // the request-code form.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getAuthCode(activity, request, launcher);
        Logger.exit(TAG, methodName, this);
    }

    /**
     * ワンタイムトークンを取得する
     */
    public void getOneTimeToken(Activity activity, int requestCode, String serviceKey) {
        // The only OTP entry point that takes a bare service key instead of a request bundle.
        Logger.debug("AuthorizationManager.getOneTimeToken(%s, %d, %s)", activity, requestCode, serviceKey);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getOneTimeToken(activity, requestCode, serviceKey);
    }

    /**
     * OneTimeTokenを取得する
     */
    public void getRPCookieOTP(Activity activity, int requestCode, GetRPCookieOTPRequest request) {
        Logger.enter(TAG, "getRPCookieOTP", this, activity, requestCode, request);
        // Request-code form for the service-key bundle; the matching launcher overload follows.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieOTP(activity, requestCode, request);
        Logger.exit(TAG, "getRPCookieOTP", this);
    }

    /**
     * OneTimeTokenを取得する<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     *
     * @param activity    Activity
     * @param request     GetRPCookieOTPRequestオブジェクト
     * @param launcher    ActivityResultLauncher
     */
    public void getRPCookieOTP(ComponentActivity activity, GetRPCookieOTPRequest request, ActivityResultLauncher<Intent> launcher) {
        Logger.enter(TAG, "getRPCookieOTP", this, activity, request, launcher);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieOTP(activity, request, launcher);
        Logger.exit(TAG, "getRPCookieOTP", this);
    }

    /**
     * OneTimeTokenを取得する
     */
    public void getRPCookieOTPNoIdApp(Activity activity, int requestCode, GetRPCookieOTPNoIdAppRequest request) {
        Logger.enter(TAG, "getRPCookieOTPNoIdApp", this, activity, requestCode, request);
        // Request-code form for the bundle without a service key.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieOTPNoIdApp(activity, requestCode, request);
        Logger.exit(TAG, "getRPCookieOTPNoIdApp", this);
    }

    /**
     * OneTimeTokenを取得する<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     *
     * @param activity    Activity
     * @param request     GetRPCookieOTPNoIdAppRequest
     * @param launcher    ActivityResultLauncher
     */
    public void getRPCookieOTPNoIdApp(ComponentActivity activity, GetRPCookieOTPNoIdAppRequest request, ActivityResultLauncher<Intent> launcher) {
        Logger.enter(TAG, "getRPCookieOTPNoIdApp", this, activity, request, launcher);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieOTPNoIdApp(activity, request, launcher);
        Logger.exit(TAG, "getRPCookieOTPNoIdApp", this);
    }

    /**
     * OneTimeTokenを取得する<br>
     * ActivityResultLauncher で画面遷移の結果を受け取る。
     *
     * @param activity    Activity
     * @param request     GetRPCookieOTPMultiRequest
     * @param launcher    ActivityResultLauncher
     */
    public void getRPCookieOTPMulti(ComponentActivity activity, GetRPCookieOTPMultiRequest request, ActivityResultLauncher<Intent> launcher) {
        Logger.enter(TAG, "getRPCookieOTPMulti", this, activity, request, launcher);
        // Accepts only GetRPCookieOTPMultiRequest and only with a launcher; unlike the other two
        // OTP bundles, it has no request-code overload.
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieOTPMulti(activity, request, launcher);
        Logger.exit(TAG, "getRPCookieOTPMulti", this);
    }

    /**
     * Shared by getRPCookie and getRPCookieMulti. Next to the overall result, the two maps with
     * String keys carry error codes and error descriptions.
     */
    public interface GetRPCookieCallback {
        public void onCompleteGetRPCookie(int result, Map<String, Integer> rpCookieErrorCodes, Map<String, String> errorDescriptions);
    }

    public void getRPCookie(String redirectUri, String[] rpNames, GetRPCookieCallback callback) {
        // rpNames is forwarded as the same array reference; the facade neither copies nor checks
        // it.
        Logger.enter(TAG, "getRPCookie", this, redirectUri, rpNames, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.GetRPCookieCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteGetRPCookie;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookie(redirectUri, rpNames, innerCallback);
        Logger.exit(TAG, "getRPCookie", this);
    }

    /**
     * The same signature and adapter as getRPCookie, but it forwards to getRPCookieMulti on the
     * delegate.
     */
    public void getRPCookieMulti(String redirectUri, String[] rpNames, GetRPCookieCallback callback) {
        Logger.enter(TAG, "getRPCookieMulti", this, redirectUri, rpNames, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.GetRPCookieCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteGetRPCookie;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getRPCookieMulti(redirectUri, rpNames, innerCallback);
        Logger.exit(TAG, "getRPCookieMulti", this);
    }

    public interface RefreshRPCookieOTPCallback {
        public void onCompleteRefreshRPCookieOTP(int result);
    }

    public void refreshRPCookieOTP(String redirectUri, RefreshRPCookieOTPCallback callback) {
        // Adapts the one-int callback; a null callback is forwarded as null.
        Logger.enter(TAG, "refreshRPCookieOTP", this, redirectUri, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.RefreshRPCookieOTPCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteRefreshRPCookieOTP;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).refreshRPCookieOTP(redirectUri, innerCallback);
        Logger.exit(TAG, "refreshRPCookieOTP", this);
    }

    public interface RefreshRPCookieOTPMultiCallback {
        public void onCompleteRefreshRPCookieOTPMulti(int result);
    }

    /**
     * The Multi variant also takes rpName and has its own callback type, although that type
     * carries the same single int as RefreshRPCookieOTPCallback.
     */
    public void refreshRPCookieOTPMulti(String redirectUri, String rpName, RefreshRPCookieOTPMultiCallback callback) {
        Logger.enter(TAG, "refreshRPCookieOTPMulti", this, redirectUri, rpName, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.RefreshRPCookieOTPMultiCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteRefreshRPCookieOTPMulti;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).refreshRPCookieOTPMulti(redirectUri, rpName, innerCallback);
        Logger.exit(TAG, "refreshRPCookieOTPMulti", this);
    }

    /**
     * Shared by the three setRPCookie-style methods below. Unlike GetRPCookieCallback, it has no
     * descriptions map.
     */
    public interface SetRPCookieCallback {
        public void onCompleteSetRPCookie(int result, Map<String, Integer> rpCookieErrorCodes);
    }

    public void setRPCookie(String[] rpNames, SetRPCookieCallback callback) {
        // The plain form, with only the names and the callback.
        Logger.enter(TAG, "setRPCookie", this, rpNames, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.SetRPCookieCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteSetRPCookie;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).setRPCookie(rpNames, innerCallback);
        Logger.exit(TAG, "setRPCookie", this);
    }

    public void setRPCookieParallel(String[] rpNames, SetRPCookieCallback callback) {
        // The same inputs as setRPCookie, but forwarded to the delegate's setRPCookieParallel.
        Logger.enter(TAG, "setRPCookieParallel", this, rpNames, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.SetRPCookieCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteSetRPCookie;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).setRPCookieParallel(rpNames, innerCallback);
        Logger.exit(TAG, "setRPCookieParallel", this);
    }

    public void setRPCookie(WebView webView, String[] rpNames, SetRPCookieCallback callback) {
        // An overload that also hands a WebView through to the delegate alongside the names.
        Logger.enter(TAG, "setRPCookie", this, webView, rpNames, callback);
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.SetRPCookieCallback innerCallback = null;
        if (callback != null) {
            innerCallback = callback::onCompleteSetRPCookie;
        }
        com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).setRPCookie(webView, rpNames, innerCallback);
        Logger.exit(TAG, "setRPCookie", this);
    }

    /**
     * RP Cookie の検証を行う
     *
     * @param rpNames RP名の一覧
     * @return 検証結果のリスト
     */
    public List<String> verifyRPCookie(String[] rpNames) {
        // The enter log omits rpNames, while the exit log records the returned list.
        Logger.enter(TAG, "verifyRPCookie", this);
        List<String> list = com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).verifyRPCookie(rpNames);
        Logger.exit(TAG, "verifyRPCookie", this, list);
        return list;
    }

    /**
     * マルチアカウントの切替<br>
     *
     * @param tag マルチアカウント識別子
     * @return resultCode マルチアカウントの切替結果
     */
    public int setDaccountIDMulti(String tag, String redirectUri) {
        String methodName = "setDaccountIDMulti";
        Logger.enter(TAG, methodName, this, tag, redirectUri);
        // Synchronous, like getMultiList and deleteMulti: the result is the return value rather
        // than a callback, and redirectUri is forwarded alongside the tag.
        int resultCode = com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).setDaccountIDMulti(tag, redirectUri);
        Logger.exit(TAG, methodName, this, resultCode);
        return resultCode;
    }

    /**
     * マルチアカウントリストの取得<br>
     *
     * @return タグリスト<String>
     */
    public List<String> getMultiList() {
        Logger.enter(TAG, "getMultiList", this);
        // Returns the delegate's list reference without copying it here.
        List<String> multiList = com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).getMultiList();
        Logger.exit(TAG, "getMultiList", this, multiList);
        return multiList;
    }

    /**
     * マルチアカウント削除<br>
     *
     * @param tag マルチアカウント識別子
     * @return resultCode マルチアカウントの削除結果
     */
    public int deleteMulti(String tag) {
        Logger.enter(TAG, "deleteMulti", this, tag);
        // Returns the delegate's int result directly.
        int resultCode = com.ixvano.android.openidconnectsdk.auth.AuthorizationManager.getInstance(mContext).deleteMulti(tag);
        Logger.exit(TAG, "deleteMultiId", this);
        return resultCode;
    }

    /**
     * 各構造体<br>
     */
    public static final class IdSettingStateConfirm {
        /**
         * An immutable snapshot returned through getStateIdSettingConfirm; all six fields are set
         * once in the constructor.
         */
        public final int resultCode;
        public final int idState;
        public final int idAuthState;
        public final int bioState;
        public final String versionName;
        /**
         * versionCode is a long and versionName is free text. They are stored independently, with
         * no check that they agree.
         */
        public final long versionCode;

        public IdSettingStateConfirm(int resultCode, int idState, int idAuthState, int bioState, String versionName, long versionCode) {
            this.resultCode = resultCode;
            this.idState = idState;
            this.idAuthState = idAuthState;
            this.bioState = bioState;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    /**
     * 各構造体<br>
     */
    public static final class IdSettingState {
        /**
         * An immutable pair returned by getStateIdSetting through the bridge.
         */
        public final int idState;
        public final int bioState;

        public IdSettingState(int idState, int bioState) {
            this.idState = idState;
            this.bioState = bioState;
        }
    }

}
