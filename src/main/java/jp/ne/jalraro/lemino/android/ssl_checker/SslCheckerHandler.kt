/*
 * Exposes SSL verification to Flutter over a MethodChannel, and lets only one verification run at
 * a time. register must be called first to create the channel and handler.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import loader.StringLookup

class SslCheckerHandler {
    private val TAG = StringLookup.get("34")
    private var channel: MethodChannel? = null

    companion object {
        /**
         * The companion holds this lock, so all handler instances share it and their checks queue
         * behind one another.
         */
        private val mutex = Mutex()
    }

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TAG)
        channel?.setMethodCallHandler(SslCheckerHandlerMethodCallHandler(this, context))
    }

    // 同時に一つの検証だけを実行する
    internal suspend fun verifySsl(context: Context, url: String):Boolean {
        return mutex.withLock {
            SslChecker.verifySsl(context, url)
        }
    }
}
