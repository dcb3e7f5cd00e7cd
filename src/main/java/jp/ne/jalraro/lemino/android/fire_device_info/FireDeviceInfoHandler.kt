package jp.ne.jalraro.lemino.android.fire_device_info

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import jp.ne.jalraro.lemino.android.utils.FireOS

/**
 * Tells the Dart side whether the app runs on a Fire OS device.
 */
class FireDeviceInfoHandler {
    private var channel: MethodChannel? = null

    fun register(flutterEngine: FlutterEngine, context: Context) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method == METHOD_IS_FIRE_OS) result.success(FireOS.isFireOS(context)) else result.notImplemented()
            }
        }
    }

    companion object {
        const val CHANNEL = "jp.ne.jalraro.lemino.android/fire_device_info"
        const val METHOD_IS_FIRE_OS = "isFireOS"
    }
}
