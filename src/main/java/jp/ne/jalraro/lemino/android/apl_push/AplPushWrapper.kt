package jp.ne.jalraro.lemino.android.apl_push

import loader.ClassInitializer
import android.app.Activity
import com.ixvano.android.library.aplbasepush.APLBase
import com.ixvano.android.library.aplbasepush.APLBaseListener
import io.flutter.plugin.common.MethodChannel

class AplPushWrapper {
    /**
     * Each wrapper creates its own listener, so this init block runs once for every listener
     * instance.
     */
    private val aplBaseListener = object : APLBaseListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onOpenNotification(errCode: String?, message: String?)

        external override fun onInquiryPermissionFlag(errCode: String?, message: String?, permissionFlag: Boolean)

        external override fun onRegisterPermissionFlag(errCode: String?, message: String?, permissionFlag: Boolean)
    }

    /**
     * These stay unset until assigned, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ab: APLBase
    private lateinit var methodChannelResult: MethodChannel.Result

    private external fun StringToLongTime(time: String): Long

    private external fun getCastedStringMapValue(arguments: Map<*, *>, key: String): String

    external fun createInstance(activity: Activity, arguments: Map<*, *>, resultMethodChannel: MethodChannel.Result)

    external fun openNotification(arguments: Map<*, *>, resultMethodChannel: MethodChannel.Result)

    companion object {
        private const val TAG = ""
        // The shared wrapper stays null until something assigns it.
        private var aplPushWrapper: AplPushWrapper? = null

        init {
            ClassInitializer.onInitialize(AplPushWrapper::class.java)
            // The companion is initialised separately from the outer class.
            ClassInitializer.onInitialize(Companion::class.java)
        }

        external fun getInstance(): AplPushWrapper
    }
}
