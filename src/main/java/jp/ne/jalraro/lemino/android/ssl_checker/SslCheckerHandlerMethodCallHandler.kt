/*
 * Routes Flutter MethodChannel calls to a specific SslCheckerHandler and Context. onMethodCall
 * receives each MethodCall with a Result, and that Result should be answered at most once.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import loader.ClassInitializer as NativeInitializer
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * flutterから来るMethod Callはここを経由する
 */
internal class SslCheckerHandlerMethodCallHandler(
    private val handler: SslCheckerHandler,
    private val context: Context
): MethodChannel.MethodCallHandler {
    companion object {
        init {
            NativeInitializer.onInitialize(SslCheckerHandlerMethodCallHandler::class.java)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val url: String = call.argument<String>("url") ?: ""
        // Verification runs off the main thread, and the reply is posted back to the main
        // looper because Flutter expects MethodChannel results there.
        CoroutineScope(Dispatchers.IO).launch {
            val res = handler.verifySsl(context, url)
            Handler(Looper.getMainLooper()).post(SslCheckerHandlerResultRunnable(result, res))
        }
    }
}
