/*
 * Module-internal exception with a message and optional cause; open throws it.
 */
package jp.ne.jalraro.lemino.android.player

internal class MediaPlayerException(message: String?, cause: Throwable?) : Exception(message, cause)
