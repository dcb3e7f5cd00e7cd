/*
 * A new one is created for each Dart seek and given to the controller; when the seek finishes, it
 * ignores the given player and lets PlayerHandler save and report the new position.
 */
package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer

/**
 * Seek complete listener class.
 */
class PlayerHandlerSeekCompleteListener(private val playerHandler: PlayerHandler) :
    MediaPlayerWrapper.OnSeekCompleteListener {
    companion object {
        init {
            ClassInitializer.onInitialize(PlayerHandlerSeekCompleteListener::class.java)
        }
    }

    /**
     * OnSeekComplete.
     * @param mp MediaPlayerWrapper instance.
     */
    override fun onSeekComplete(mp: MediaPlayerWrapper) = playerHandler.onSeekComplete()
}
