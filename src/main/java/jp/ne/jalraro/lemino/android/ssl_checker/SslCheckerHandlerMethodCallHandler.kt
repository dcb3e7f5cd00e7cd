/*
 * Routes Flutter MethodChannel calls to a specific SslCheckerHandler and Context. onMethodCall
 * receives each MethodCall with a Result, and that Result should be answered at most once.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import loader.ClassInitializer as NativeInitializer
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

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

    external override fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}
