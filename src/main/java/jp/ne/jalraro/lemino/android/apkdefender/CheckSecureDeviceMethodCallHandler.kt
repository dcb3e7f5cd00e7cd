/*
 * Implements Flutter's MethodChannel.MethodCallHandler, answering as CheckSecureDeviceHandler does, and keeps
 * its Context as a plain JVM field through @JvmField.
 */
package jp.ne.jalraro.lemino.android.apkdefender

import loader.ClassInitializer as NativeInitializer

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CheckSecureDeviceMethodCallHandler(@JvmField val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        CheckSecureDeviceHandler.onMethodCall(context, call, result)

    companion object {
        init{NativeInitializer.onInitialize(CheckSecureDeviceMethodCallHandler::class.java)};

    }
}
