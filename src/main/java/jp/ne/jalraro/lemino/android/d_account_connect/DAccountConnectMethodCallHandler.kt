/*
 * Flutter MethodCallHandler built around a DAccountConnectHandler, exposed as a plain JVM field by
 * @JvmField; onMethodCall hands each call to the handler.
 */
package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer as NativeInitializer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DAccountConnectMethodCallHandler(@JvmField val handler: DAccountConnectHandler) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        DAccountConnectHandler.onMethodCall(handler, call, result)

    companion object {
        init{NativeInitializer.onInitialize(DAccountConnectMethodCallHandler::class.java)};

    }
}
