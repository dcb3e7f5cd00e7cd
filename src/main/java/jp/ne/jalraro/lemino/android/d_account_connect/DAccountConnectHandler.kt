package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer
import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DAccountConnectHandler {
    companion object {
        init {
            ClassInitializer.onInitialize(DAccountConnectHandler::class.java)
        }

        /**
         * This takes the handler itself, so handling can reach the activity stored by register.
         */
        @JvmStatic
        external fun `$r8$lambda$XbaHb11Dy_cnCdU8nfkziaCtisE`(
            handler: DAccountConnectHandler,
            call: MethodCall,
            result: MethodChannel.Result
        )

        @JvmStatic
        private external fun `register$lambda$0`(
            handler: DAccountConnectHandler,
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
