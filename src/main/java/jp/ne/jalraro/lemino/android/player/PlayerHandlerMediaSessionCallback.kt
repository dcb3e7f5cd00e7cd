package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

/**
 * Media session callback registered by [PlayerHandler].
 */
class PlayerHandlerMediaSessionCallback(private val playerHandler: PlayerHandler) : MediaSessionCompat.Callback() {
    /**
     * Registers the native bodies of every media session callback, covering play, pause, skip and
     * media button handling. This happens when the class is initialized, before the session can
     * deliver any of them.
     */
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerMediaSessionCallback::class.java)
        }
    }

    /**
     * onPlay callback.
     */
    override fun onPlay() = playerHandler.handlePipController(PlayerHandler.PipControlType.PLAY)

    /**
     * onPause callback.
     */
    override fun onPause() = playerHandler.handlePipController(PlayerHandler.PipControlType.PAUSE)

    /**
     * onSkipToNext callback.
     */
    override fun onSkipToNext() = playerHandler.handlePipController(PlayerHandler.PipControlType.FORWARD)

    /**
     * onSkipToPrevious callback.
     */
    override fun onSkipToPrevious() = playerHandler.handlePipController(PlayerHandler.PipControlType.BACK)

    /**
     * onMediaButtonEvent callback.
     *
     * @param mediaButtonEvent Intent.
     *
     * @return True if the event was consumed, false if it was ignored.
     */
    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
        @Suppress("DEPRECATION")
        val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
        // The key goes to the player once, on its release, as the activity's keys do.
        if (event.action == KeyEvent.ACTION_UP) playerHandler.handleMediaButton(event.keyCode)
        return true
    }
}
