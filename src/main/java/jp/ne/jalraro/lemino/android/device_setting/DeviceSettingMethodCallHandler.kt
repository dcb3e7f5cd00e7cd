/*
 * Flutter MethodCallHandler holding its DeviceSettingHandler as a @JvmField; the external
 * onMethodCall receives each call and the Result to reply on.
 */
package jp.ne.jalraro.lemino.android.device_setting

import loader.ClassInitializer as NativeInitializer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceSettingMethodCallHandler(@JvmField val handler: DeviceSettingHandler) : MethodChannel.MethodCallHandler {
    external override fun onMethodCall(call: MethodCall, result: MethodChannel.Result)

    companion object {
        init{NativeInitializer.onInitialize(DeviceSettingMethodCallHandler::class.java)};

    }
}
