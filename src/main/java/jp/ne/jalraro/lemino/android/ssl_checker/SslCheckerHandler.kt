package jp.ne.jalraro.lemino.android.ssl_checker

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import loader.StringLookup

class SslCheckerHandler {
    private val TAG = StringLookup.get("34")
    private var channel: MethodChannel? = null

    companion object {
        /**
         * Held in the companion object, so every handler instance shares one lock and only one
         * verification runs at a time.
         */
        private val mutex = Mutex()
    }

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TAG)
        channel?.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            val url: String = call.argument<String>("url") ?: ""
            // Verification runs off the main thread, and the reply is posted back to the main
            // looper because Flutter expects MethodChannel results there.
            CoroutineScope(Dispatchers.IO).launch {
                val res = verifySsl(context, url)
                Handler(Looper.getMainLooper()).post {
                    result.success(res)
                }
            }
        }
    }

    // 同時に一つの検証だけを実行する
    private suspend fun verifySsl(context: Context, url: String):Boolean {
        return mutex.withLock {
            SslChecker.verifySsl(context, url)
        }
    }
}
