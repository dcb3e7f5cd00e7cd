/*
 * Answers the Dart side's getAdvertisingId calls on its own method channel with the device's
 * advertising id. register installs an AdvertisingIdMethodCallHandler, which sends each call and
 * its context to onMethodCall. handleMethodCall then starts a GetAdvertisingIdCoroutine on the IO
 * dispatcher. That coroutine does the blocking lookup and posts the reply back to the main thread,
 * so the channel result is answered some time after this method returns.
 */
package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import loader.StringLookup
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdvertisingIdHandler {
    private val TAG: String = StringLookup.get("7")

    companion object {
        init {
            ClassInitializer.onInitialize(AdvertisingIdHandler::class.java)
        }

        const val CHANNEL = "jp.ne.jalraro.lemino.android/advertising_id"
        const val METHOD_GET_ADVERTISING_ID = "getAdvertisingId"

        @JvmStatic
        fun onMethodCall(
            context: Context,
            call: MethodCall,
            result: MethodChannel.Result
        ) = handleMethodCall(context, call, result)

        /**
         * Looks the id up in a coroutine on the IO dispatcher; the reply comes on the main thread.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        private fun handleMethodCall(
            context: Context,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Any other method name is answered at once as not implemented, and no coroutine is
            // started.
            if (call.method != METHOD_GET_ADVERTISING_ID) return result.notImplemented()
            // Each call makes a new scope, so lookups run independently of each other and nothing
            // here cancels them.
            CoroutineScope(Dispatchers.IO).launch(
                block = GetAdvertisingIdCoroutine(context, result, null) as suspend CoroutineScope.() -> Unit
            )
        }

    }

    private lateinit var channel: MethodChannel

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(AdvertisingIdMethodCallHandler(context))
    }
}
