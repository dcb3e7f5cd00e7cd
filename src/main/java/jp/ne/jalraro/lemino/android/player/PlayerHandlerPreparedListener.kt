package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer

/**
 * Prepared listener class.
 * Params:
 * playerHandler: [PlayerHandler] instance.
 * qualityMode: Quality mode.
 * speed: Playback speed.
 */
class PlayerHandlerPreparedListener(
    private val playerHandler: PlayerHandler,
    private val qualityMode: Int,
    private val speed: Int
) : MediaPlayerWrapper.OnPreparedListener {
    /**
     * Registers onPrepared's native body. The quality mode and speed are fixed per instance, so
     * other values need a new listener.
     */
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerPreparedListener::class.java)
        }
    }

    /**
     * onPrepared callback.
     */
    override fun onPrepared() = playerHandler.onPrepared(qualityMode, speed)
}
