package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import loader.StringLookup
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AdvertisingIdHandler {
    /**
     * This is looked up again for every instance at construction, not once per class.
     */
    private val TAG: String = StringLookup.get("7")

    companion object {
        init {
            ClassInitializer.onInitialize(AdvertisingIdHandler::class.java)
        }

        @JvmStatic
        external fun `$r8$lambda$D8i8IQPQItkfcSAvdAZTGTkFcl4`(
            context: Context,
            call: MethodCall,
            result: MethodChannel.Result
        )

        @JvmStatic
        private external fun `register$lambda$0`(
            context: Context,
            call: MethodCall,
            result: MethodChannel.Result
        )

    }

    /**
     * Reading this before register assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    external fun register(flutterEngine: FlutterEngine, context: Context)
}
