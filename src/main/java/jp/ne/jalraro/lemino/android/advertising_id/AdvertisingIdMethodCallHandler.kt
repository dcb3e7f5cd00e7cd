package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Method call handler holding the context it was created with.
class AdvertisingIdMethodCallHandler(@JvmField val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        init {
            ClassInitializer.onInitialize(AdvertisingIdMethodCallHandler::class.java)
        }
    }

    /**
     * Every call this instance handles sees the same context given to the constructor.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        AdvertisingIdHandler.onMethodCall(context, call, result)
}
