package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method call handler class.
 */
class PlayerHandlerMethodCallHandler(private val playerHandler: PlayerHandler) : MethodChannel.MethodCallHandler {
    /**
     * Registers the native body of onMethodCall when the class is initialized, so it exists before
     * any channel call can be dispatched to it.
     */
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerMethodCallHandler::class.java)
        }
    }

    /**
     * Method call handler.
     * @param call Method call instance.
     * @param result Result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = playerHandler.onMethodCall(call, result)
}
