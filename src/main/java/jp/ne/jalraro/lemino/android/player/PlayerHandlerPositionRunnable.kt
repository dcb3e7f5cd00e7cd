package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer

/**
 * Runnable posted by the position callback of [PlayerHandler].
 */
class PlayerHandlerPositionRunnable(private val playerHandler: PlayerHandler) : Runnable {
    /**
     * Registers the native run body before the runnable can first be posted.
     */
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerPositionRunnable::class.java)
        }
    }

    /**
     * Runnable callback.
     */
    override fun run() = playerHandler.notifyPlayingPosition()
}
