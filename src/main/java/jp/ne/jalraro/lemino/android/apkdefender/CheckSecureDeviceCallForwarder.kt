package jp.ne.jalraro.lemino.android.apkdefender

import loader.ClassInitializer
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Method call handler holding the context it was created with.
class CheckSecureDeviceCallForwarder(@JvmField val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        init {
            ClassInitializer.onInitialize(CheckSecureDeviceCallForwarder::class.java)
        }
    }

    /**
     * Every call this instance handles sees the same context given to the constructor.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        CheckSecureDeviceHandler.onMethodCall(context, call, result)
}
