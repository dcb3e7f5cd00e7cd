/*
 * Answers a single Flutter method-channel call with the value from GetUUID.getUUID(); unrecognised
 * method names get no reply because Method.from yields null and the let block is skipped.
 */
package jp.ne.jalraro.lemino.android.uuid

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import loader.StringLookup

class UUIDHandler {
    private var channel: MethodChannel? = null
    private val TAG = StringLookup.get("35")

    fun register(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UUIDPlatformInterface.CHANNEL).apply {
            setMethodCallHandler { call, result ->
                UUIDPlatformInterface.Method.from(call.method)?.let { platformMethod ->
                    when (platformMethod) {
                        // ユニークIDを取得
                        UUIDPlatformInterface.Method.OBTAIN_UUID -> {
                            // getUUID() is called again for each request, and its result is sent
                            // to Dart as the success value.
                            result.success(GetUUID.getUUID())
                        }
                    }
                }
            }
        }
    }
}
