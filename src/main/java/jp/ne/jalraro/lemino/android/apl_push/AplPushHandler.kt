/*
 * Bridges the Dart side's push notification channel to the shared AplPushWrapper. register keeps
 * the activity and installs an AplPushMethodCallHandler, which passes each call with this handler
 * to onMethodCall. handleMethodCall picks the wrapper method by name, and the wrapper's listener
 * sends the answer later.
 */
package jp.ne.jalraro.lemino.android.apl_push

import loader.ClassInitializer
import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AplPushHandler {
    companion object {
        init {
            ClassInitializer.onInitialize(AplPushHandler::class.java)
        }

        /** The channel the Dart side calls: createInstance and openNotification, each with a map. */
        const val CHANNEL = "jp.ne.jalraro.lemino.android/apl_push"

        @JvmStatic
        fun onMethodCall(
            handler: AplPushHandler,
            call: MethodCall,
            result: MethodChannel.Result
        ) = handleMethodCall(handler, call, result)

        @JvmStatic
        private fun handleMethodCall(
            handler: AplPushHandler,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Arguments that are null or not a map become an empty map. The wrapper then reads
            // empty strings and, in createInstance, finds no permissionFlag.
            val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
            when (call.method) {
                "createInstance" -> AplPushWrapper.getInstance().createInstance(handler.activity, arguments, result)
                "openNotification" -> AplPushWrapper.getInstance().openNotification(arguments, result)
                else -> result.notImplemented()
            }
        }
    }

    private lateinit var channel: MethodChannel
    private lateinit var activity: Activity

    fun register(flutterEngine: FlutterEngine, activity: Activity) {
        // Stored before the handler is installed, so no call can reach createInstance before
        // activity is set.
        this.activity = activity
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(AplPushMethodCallHandler(this))
    }
}
