package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.ixvano.android.oidcsdk.auth.AuthorizationManager
import io.flutter.plugin.common.MethodChannel
import jp.ne.jalraro.lemino.android.GET_AUTH_CODE_REQUEST_CODE
import jp.ne.jalraro.lemino.android.d_account_connect.DAccountConnectPlatformInterface as Keys

class DAccountConnectWrapper(){

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var methodChannelResult: MethodChannel.Result

    companion object{

        private const val TAG = ""
        private var dAccountConnectWrapper: DAccountConnectWrapper? = null

        init {
            ClassInitializer.onInitialize(DAccountConnectWrapper::class.java)
            ClassInitializer.onInitialize(Companion::class.java)
        }

        /**
         * There is no backing field; each read returns the one wrapper, created on first use.
         */
        val instance: DAccountConnectWrapper
            get() = dAccountConnectWrapper ?: DAccountConnectWrapper().also { dAccountConnectWrapper = it }

        /** The SDK puts the login's result code under this extra of the activity result. */
        private const val EXTRA_RESULT = "result"

        /**
         * The code is nullable, so a missing result code arrives here as null.
         */
        @JvmStatic
        fun onResultCode(wrapper: DAccountConnectWrapper, code: Int?) =
            replyResultCode(wrapper, code)

        /** Answers the pending getAuthCode call with the SDK's result code (0 success, negative error). */
        @JvmStatic
        private fun replyResultCode(wrapper: DAccountConnectWrapper, code: Int?) {
            wrapper.methodChannelResult.success(code)
        }
    }

    /** The string under [key]; a missing or non-string value is empty, which the SDK treats as not given. */
    private fun getCastedStringMapValue(arguments: Map<*, *>, key: String): String =
        arguments[key] as? String ?: ""

    /**
     * Starts the login; its result comes back through MainActivity.onActivityResult to notifyResult,
     * which answers [resultMethodChannel].
     */
    fun getAuthCode(resultMethodChannel: MethodChannel.Result, arguments: Map<*, *>, activity: Activity) {
        methodChannelResult = resultMethodChannel
        val request = AuthorizationManager.GetAuthCodeRequest(
            getCastedStringMapValue(arguments, Keys.KEY_CLIENT_ID),
            getCastedStringMapValue(arguments, Keys.KEY_REDIRECT_URI),
            getCastedStringMapValue(arguments, Keys.KEY_SCOPE),
            getCastedStringMapValue(arguments, Keys.KEY_CLIENT_SECRET),
            getCastedStringMapValue(arguments, Keys.KEY_PROMPT),
            getCastedStringMapValue(arguments, Keys.KEY_AUTHIF),
            getCastedStringMapValue(arguments, Keys.KEY_IDAUTH),
            getCastedStringMapValue(arguments, Keys.KEY_AUTHSP),
            getCastedStringMapValue(arguments, Keys.KEY_AUTHIDEN),
            getCastedStringMapValue(arguments, Keys.KEY_ISSUER),
            getCastedStringMapValue(arguments, Keys.KEY_AUTHORIZATION_ENDPOINT_URI),
            getCastedStringMapValue(arguments, Keys.KEY_TOKEN_ENDPOINT_URI),
            getCastedStringMapValue(arguments, Keys.KEY_USER_INFO_ENDPOINT_URI),
            getCastedStringMapValue(arguments, Keys.KEY_UI_LOCALES),
            getCastedStringMapValue(arguments, Keys.KEY_SERVICE_KEY),
            getCastedStringMapValue(arguments, Keys.KEY_AUTH_OTP)
        )
        AuthorizationManager.getInstance(activity).getAuthCode(activity, GET_AUTH_CODE_REQUEST_CODE, request)
    }

    /** Answers with the stored authCode, codeVerifier and nonce (missing ones left out). */
    fun getTokenReqElements(resultMethodChannel: MethodChannel.Result, activity: Activity) {
        resultMethodChannel.success(AuthorizationManager.getInstance(activity).getTokenReqElements())
    }

    fun logout(resultMethodChannel: MethodChannel.Result, activity: Activity) {
        AuthorizationManager.getInstance(activity).logout()
        resultMethodChannel.success(null)
    }

    /**
     * The intent may be null, so this must accept a call without one.
     */
    fun notifyResult(intent: Intent?) {
        val code = intent?.takeIf { it.hasExtra(EXTRA_RESULT) }?.getIntExtra(EXTRA_RESULT, 0)
        Handler(Looper.getMainLooper()).post(NotifyResultRunnable(this, code))
    }
}
