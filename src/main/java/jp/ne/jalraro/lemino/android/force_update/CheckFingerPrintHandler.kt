package jp.ne.jalraro.lemino.android.force_update

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Answers whether the app is signed with the certificate whose fingerprint the Dart side gives.
 */
class CheckFingerPrintHandler {
    private var channel: MethodChannel? = null

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method != METHOD_CHECK_FINGER_PRINT) return@setMethodCallHandler result.notImplemented()
                val fingerPrint = call.argument<String>(ARG_FINGER_PRINT)
                    ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "no $ARG_FINGER_PRINT", null)
                result.success(CheckFingerPrint.getInstance().isEqualTo(context, fingerPrint))
            }
        }
    }

    companion object {
        const val CHANNEL = "jp.ne.jalraro.lemino.android/force_update"
        const val METHOD_CHECK_FINGER_PRINT = "checkFingerPrint"
        const val ARG_FINGER_PRINT = "fingerPrint"
    }
}
