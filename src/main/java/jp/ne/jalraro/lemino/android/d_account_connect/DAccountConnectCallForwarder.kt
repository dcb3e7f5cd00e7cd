package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Method call handler holding the handler it was created for.
class DAccountConnectCallForwarder(@JvmField val handler: DAccountConnectHandler) : MethodChannel.MethodCallHandler {

    companion object {
        init {
            ClassInitializer.onInitialize(DAccountConnectCallForwarder::class.java)
        }
    }

    /**
     * Every call reaches the DAccountConnectHandler given at construction.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        DAccountConnectHandler.onMethodCall(handler, call, result)
}
