/*
 * A compile-time debug flag, currently false; isRelease is always its negation.
 */
package jp.ne.jalraro.lemino.android.utils

object BuildMode {
    // NOTE: 手動で出し分けたい場合は、BuildConfig の debug/release ではなく、ここで制御する
    private const val isDebug = false
    private val isRelease = !isDebug
    fun isDebug(): Boolean = isDebug
    fun isRelease(): Boolean = isRelease
}
