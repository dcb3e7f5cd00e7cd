/*
 * Flutter MethodCallHandler holding its DeviceSettingHandler as a @JvmField; onMethodCall hands
 * each call and the Result to reply on to that handler.
 */
package jp.ne.jalraro.lemino.android.device_setting

import loader.ClassInitializer as NativeInitializer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceSettingMethodCallHandler(@JvmField val handler: DeviceSettingHandler) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = handler.onMethodCall(call, result)

    companion object {
        init{NativeInitializer.onInitialize(DeviceSettingMethodCallHandler::class.java)};

    }
}
