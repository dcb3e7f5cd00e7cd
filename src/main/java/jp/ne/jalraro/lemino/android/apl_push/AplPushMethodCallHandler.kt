package jp.ne.jalraro.lemino.android.apl_push

import loader.ClassInitializer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Method call handler holding the handler it was created for.
class AplPushMethodCallHandler(@JvmField val handler: AplPushHandler) : MethodChannel.MethodCallHandler {

    companion object {
        init {
            ClassInitializer.onInitialize(AplPushMethodCallHandler::class.java)
        }
    }

    /**
     * Every call reaches the AplPushHandler given at construction, including its activity.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        AplPushHandler.onMethodCall(handler, call, result)
}
