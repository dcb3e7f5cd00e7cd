package jp.ne.jalraro.lemino.android.apl_push

import loader.ClassInitializer
import android.app.Activity
import com.ixvano.android.library.aplbasepush.APLBase
import com.ixvano.android.library.aplbasepush.APLBaseListener
import io.flutter.plugin.common.MethodChannel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class AplPushWrapper {
    /**
     * Each wrapper creates its own listener, so this init block runs once for every listener
     * instance.
     */
    private val aplBaseListener = object : APLBaseListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        override fun onOpenNotification(errCode: String?, message: String?) = reply(errCode, message, null)

        override fun onInquiryPermissionFlag(errCode: String?, message: String?, permissionFlag: Boolean) =
            reply(errCode, message, permissionFlag)

        override fun onRegisterPermissionFlag(errCode: String?, message: String?, permissionFlag: Boolean) =
            reply(errCode, message, permissionFlag)

        // A SUCCESS code answers Dart with the value; any other code is an error carrying the
        // library's message, with the value as its details.
        private fun reply(errCode: String?, message: String?, value: Boolean?) {
            if (errCode?.startsWith("SUCCESS") == true) {
                methodChannelResult.success(value)
            } else {
                methodChannelResult.error(errCode.orEmpty(), message, value)
            }
        }
    }

    /**
     * These stay unset until assigned, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ab: APLBase
    private lateinit var methodChannelResult: MethodChannel.Result

    // A yyyyMMddHHmmss time (the form APLBase sends) in milliseconds; 0, which APLBase leaves
    // unsent, when it does not parse.
    private fun StringToLongTime(time: String): Long =
        try {
            SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).parse(time)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }

    // A missing or non-string value gives "", which APLBase's own checks reject.
    private fun getCastedStringMapValue(arguments: Map<*, *>, key: String): String =
        (arguments[key] as? String).orEmpty()

    /**
     * Creates the APLBase instance, then registers the consent when permissionFlag is given (by
     * token when a token is given, else with the cookie) or inquires it when it is not. The
     * listener answers Dart.
     */
    fun createInstance(activity: Activity, arguments: Map<*, *>, resultMethodChannel: MethodChannel.Result) {
        methodChannelResult = resultMethodChannel
        val instance = APLBase.createInstance(
            activity,
            getCastedStringMapValue(arguments, "serviceId"),
            getCastedStringMapValue(arguments, "registrationId"),
            getCastedStringMapValue(arguments, "headerAuth"),
            aplBaseListener
        )
        if (instance == null) {
            resultMethodChannel.error("LIB_ERR000000001", null, null)
            return
        }
        ab = instance
        val permissionFlag = arguments["permissionFlag"] as? Boolean
        when {
            permissionFlag == null -> ab.inquiryPermissionFlag()
            arguments.containsKey("token") ->
                ab.registerPermissionFlagToken(permissionFlag, getCastedStringMapValue(arguments, "token"))
            else -> ab.registerPermissionFlag(permissionFlag, getCastedStringMapValue(arguments, "cookie"))
        }
    }

    fun openNotification(arguments: Map<*, *>, resultMethodChannel: MethodChannel.Result) {
        methodChannelResult = resultMethodChannel
        ab.openNotification(
            getCastedStringMapValue(arguments, "messageId"),
            StringToLongTime(getCastedStringMapValue(arguments, "notifiedTime")),
            StringToLongTime(getCastedStringMapValue(arguments, "openedTime"))
        )
    }

    companion object {
        private const val TAG = ""
        // The shared wrapper stays null until something assigns it.
        private var aplPushWrapper: AplPushWrapper? = null

        init {
            ClassInitializer.onInitialize(AplPushWrapper::class.java)
            // The companion is initialised separately from the outer class.
            ClassInitializer.onInitialize(Companion::class.java)
        }

        fun getInstance(): AplPushWrapper = aplPushWrapper ?: AplPushWrapper().also { aplPushWrapper = it }
    }
}
