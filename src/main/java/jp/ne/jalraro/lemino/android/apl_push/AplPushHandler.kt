package jp.ne.jalraro.lemino.android.apl_push

import loader.ClassInitializer
import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AplPushHandler {
    companion object {
        init {
            ClassInitializer.onInitialize(AplPushHandler::class.java)
        }

        /**
         * This takes the handler itself rather than a context, so handling can reach the activity
         * stored by register.
         */
        @JvmStatic
        external fun `$r8$lambda$5z7r28vMpYco44cf6FIsPITXVrM`(
            handler: AplPushHandler,
            call: MethodCall,
            result: MethodChannel.Result
        )

        @JvmStatic
        private external fun `register$lambda$0`(
            handler: AplPushHandler,
            call: MethodCall,
            result: MethodChannel.Result
        )
    }

    /**
     * Both stay unset until register runs, and reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var activity: Activity

    external fun register(flutterEngine: FlutterEngine, activity: Activity)
}
