/*
 * Binds a Flutter method channel so that, when Dart invokes the user-agent method, the documentDir
 * argument is passed to the Context extension obtainUserAgent and the call is then answered with a
 * null success.
 */
package jp.ne.jalraro.lemino.android.user_agent

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import loader.StringLookup

class UserAgentHandler {
    private var channel: MethodChannel? = null
    private val TAG = StringLookup.get("5")

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UserAgentPlatformInterface.CHANNEL).apply {
            // When Method.from returns null the let block is skipped, so result is never answered.
            setMethodCallHandler { call, result ->
                UserAgentPlatformInterface.Method.from(call.method)?.let { platformMethod ->
                    when (platformMethod) {
                        UserAgentPlatformInterface.Method.OBTAIN_USER_AGENT -> {
                            // This is null when Dart omitted the argument, and it is passed on
                            // unchanged.
                            val documentDirPath = call.argument<String>("documentDir")
                            context.obtainUserAgent(documentDirPath)
                            // The reply is sent only after obtainUserAgent returns, and it carries
                            // no value back to Dart.
                            result.success(null)
                        }
                    }
                }
            }
        }
    }
}
