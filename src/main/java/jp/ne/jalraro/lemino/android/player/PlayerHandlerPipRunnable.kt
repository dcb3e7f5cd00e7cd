/*
 * Posted to the main handler by PlayerHandler's PiP call, so the PiP checks and the PiP request
 * run after Dart already has its reply.
 */
package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer

/**
 * Runnable posted when entering PiP mode.
 */
class PlayerHandlerPipRunnable(private val playerHandler: PlayerHandler) : Runnable {
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerPipRunnable::class.java)
        }
    }

    /**
     * Runnable callback.
     */
    override fun run() = playerHandler.enterPipFromActivity()
}
