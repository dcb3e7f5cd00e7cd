package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Receiver for audio becoming noisy broadcasts.
 */
class PlayerHandlerNoisyReceiver(private val playerHandler: PlayerHandler) : BroadcastReceiver() {
    /**
     * Registers the native onReceive body before the receiver can be registered and deliver any
     * broadcast.
     */
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerNoisyReceiver::class.java)
        }
    }

    /**
     * onReceive callback.
     *
     * @param context Activity context.
     * @param intent Intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) playerHandler.onAudioBecomingNoisy()
    }
}
