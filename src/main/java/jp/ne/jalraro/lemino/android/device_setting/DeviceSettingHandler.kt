/*
 * Answers Flutter queries about device settings over a MethodChannel, and auto-rotation is the
 * only method handled. register stores the context and installs a DeviceSettingMethodCallHandler
 * built around this instance. onMethodCall dispatches by method name and replies notImplemented
 * for any other name.
 */
package jp.ne.jalraro.lemino.android.device_setting

import android.content.Context
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import loader.StringLookup

/**
 * デバイス設定を提供するクラス。
 */
class DeviceSettingHandler {

    private var channel: MethodChannel? = null
    private var context: Context? = null

    internal fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_AUTO_ROTATION_ENABLED -> autoRotationEnabled(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Replies whether the system's auto-rotate setting is on; false before register gives a context.
     */
    private fun autoRotationEnabled(result: MethodChannel.Result) {
        val resolver = context?.contentResolver ?: return result.success(false)
        // ACCELEROMETER_ROTATION reads 1 when auto-rotate is on and 0 when it is off. If the
        // setting is absent, the default 0 makes the reply false.
        result.success(Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
    }

    /**
     * メソッドチャンネルの登録処理。
     */
    fun register(flutterEngine: FlutterEngine, context: Context) {
        // The context is set before the channel handler is installed, so any call that arrives
        // afterwards finds it.
        this.context = context
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler(DeviceSettingMethodCallHandler(this@DeviceSettingHandler))
        }
    }

    companion object {
        private val TAG = DeviceSettingHandler::class.java.simpleName

        // 呼び出されるメソッド名
        private val METHOD_AUTO_ROTATION_ENABLED = StringLookup.get("METHOD_AUTO_ROTATION_ENABLED")

        const val CHANNEL = "jp.ne.jalraro.lemino.android/device_setting"
    }
}
