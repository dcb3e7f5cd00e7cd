package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer
import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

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
         * There is no backing field, so each read calls the native getter.
         */
        val instance: DAccountConnectWrapper
            external get

        /**
         * The code is nullable, so a missing result code arrives here as null.
         */
        @JvmStatic
        external fun `$r8$lambda$h8Mvt30X5HtHPeH1vC5xfAOfHqQ`(wrapper: DAccountConnectWrapper, code: Int?)

        @JvmStatic
        private external fun `notifyResult$lambda$0`(wrapper: DAccountConnectWrapper, code: Int?)
    }

    private external fun getCastedStringMapValue(arguments: Map<*, *>, key: String): String

    external fun getAuthCode(resultMethodChannel: MethodChannel.Result, arguments: Map<*, *>, activity: Activity)

    external fun getTokenReqElements(resultMethodChannel: MethodChannel.Result, activity: Activity)

    external fun logout(resultMethodChannel: MethodChannel.Result, activity: Activity)

    /**
     * The intent may be null, so this must accept a call without one.
     */
    external fun notifyResult(intent: Intent?)
}
