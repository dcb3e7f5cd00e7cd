package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat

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
    external override fun onPlay()

    /**
     * onPause callback.
     */
    external override fun onPause()

    /**
     * onSkipToNext callback.
     */
    external override fun onSkipToNext()

    /**
     * onSkipToPrevious callback.
     */
    external override fun onSkipToPrevious()

    /**
     * onMediaButtonEvent callback.
     *
     * @param mediaButtonEvent Intent.
     *
     * @return True if the event was consumed, false if it was ignored.
     */
    external override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean
}
