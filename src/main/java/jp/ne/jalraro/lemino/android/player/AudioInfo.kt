package jp.ne.jalraro.lemino.android.player

/** One audio track of the content; index is its place among all the player's tracks. */
data class AudioInfo(val index: Int, val language: String?, val name: String?, val channelCount: Int)
