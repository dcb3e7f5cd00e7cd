/*
 * Routes the Dart side's account connect calls to the shared DAccountConnectWrapper. register
 * keeps the activity and installs a DAccountConnectMethodCallHandler on the channel named in
 * DAccountConnectPlatformInterface. DAccountConnectCallForwarder likewise passes calls with a
 * handler to onMethodCall. getAuthCode is answered later, when the login result comes back, while
 * getTokenReqElements and logout are answered before the wrapper returns.
 */
package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer
import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DAccountConnectHandler {
    companion object {
        init {
            ClassInitializer.onInitialize(DAccountConnectHandler::class.java)
        }

        @JvmStatic
        fun onMethodCall(
            handler: DAccountConnectHandler,
            call: MethodCall,
            result: MethodChannel.Result
        ) = handleMethodCall(handler, call, result)

        /**
         * Each known method goes to the wrapper with the activity given to register; an unknown
         * one is not implemented. getAuthCode without an argument map runs with no arguments.
         */
        @JvmStatic
        private fun handleMethodCall(
            handler: DAccountConnectHandler,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // One wrapper serves every call, and it keeps only the latest getAuthCode result to
            // answer.
            val wrapper = DAccountConnectWrapper.instance
            when (DAccountConnectPlatformInterface.Method.from(call.method)) {
                DAccountConnectPlatformInterface.Method.GET_AUTH_CODE ->
                    wrapper.getAuthCode(result, call.arguments as? Map<*, *> ?: emptyMap<Any, Any>(), handler.activity)
                DAccountConnectPlatformInterface.Method.GET_TOKEN_REQ_ELEMENTS ->
                    wrapper.getTokenReqElements(result, handler.activity)
                DAccountConnectPlatformInterface.Method.LOGOUT -> wrapper.logout(result, handler.activity)
                null -> result.notImplemented()
            }
        }
    }

    private lateinit var channel: MethodChannel
    private lateinit var activity: Activity

    fun register(flutterEngine: FlutterEngine, activity: Activity) {
        // Stored before the handler is installed, so every routed call finds the activity already
        // set.
        this.activity = activity
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DAccountConnectPlatformInterface.CHANNEL)
        channel.setMethodCallHandler(DAccountConnectMethodCallHandler(this))
    }
}
