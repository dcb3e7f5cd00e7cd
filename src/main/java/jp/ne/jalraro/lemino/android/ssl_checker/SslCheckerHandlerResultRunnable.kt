/*
 * Runnable holding a MethodChannel.Result and a Boolean, so the reply can be sent on the thread
 * that runs it.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import loader.ClassInitializer as NativeInitializer
import io.flutter.plugin.common.MethodChannel

internal class SslCheckerHandlerResultRunnable(
    private val result: MethodChannel.Result,
    private val success: Boolean
) : Runnable {
    companion object {
        init {
            NativeInitializer.onInitialize(SslCheckerHandlerResultRunnable::class.java)
        }
    }

    override fun run() {
        result.success(success)
    }
}
