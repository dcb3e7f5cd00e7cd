package jp.ne.jalraro.lemino.android.device_setting

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * デバイス設定を提供するクラス。
 */
class DeviceSettingHandler {

    /**
     * Both start null and must be null-checked, since calls can arrive before anything has been
     * assigned.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    private fun autoRotationEnabled(result: MethodChannel.Result) {
    }

    /**
     * メソッドチャンネルの登録処理。
     */
    fun register(flutterEngine: FlutterEngine, context: Context) {
    }

    companion object {
        private val TAG = DeviceSettingHandler::class.java.simpleName

        // 呼び出されるメソッド名
        private const val METHOD_AUTO_ROTATION_ENABLED = ""
    }
}
