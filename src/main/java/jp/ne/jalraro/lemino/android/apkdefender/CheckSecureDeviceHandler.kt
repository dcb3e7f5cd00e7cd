/*
 * Answers the Dart side's isSecureDevice calls on its own method channel. register installs a
 * CheckSecureDeviceMethodCallHandler built with the given context. CheckSecureDeviceCallForwarder
 * likewise sends calls with its context to onMethodCall, which answers synchronously.
 */
package jp.ne.jalraro.lemino.android.apkdefender

import loader.ClassInitializer
import loader.StringLookup
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CheckSecureDeviceHandler {
    private val TAG = StringLookup.get("33")

    companion object {
        init {
            ClassInitializer.onInitialize(CheckSecureDeviceHandler::class.java)
        }

        const val CHANNEL = "jp.ne.jalraro.lemino.android/apkdefender"
        const val METHOD_IS_SECURE_DEVICE = "isSecureDevice"

        @JvmStatic
        fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) =
            handleMethodCall(context, call, result)

        @JvmStatic
        private fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
            // The check runs on the calling thread, and its return value is sent straight back as
            // the success value; other method names are not implemented.
            if (call.method == METHOD_IS_SECURE_DEVICE) {
                result.success(CheckSecureDevice.getInstance().isSecureDevice(context))
            } else {
                result.notImplemented()
            }
        }
    }

    private lateinit var channel: MethodChannel

    /**
     * Each call builds a new channel on the same name and installs a new handler on it.
     */
    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(CheckSecureDeviceMethodCallHandler(context))
    }
}
