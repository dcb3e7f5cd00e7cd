package jp.ne.jalraro.lemino.android.player

/**
 * Player limits by quality mode (COMPAT, NORMAL, HIGH); an unknown mode gets NORMAL's.
 */
object DeviceUtil {
    private fun byMode(mode: Int, compat: Int, normal: Int, high: Int): Int = when (mode) {
        MediaPlayerWrapper.QUALITY_MODE_COMPAT -> compat
        MediaPlayerWrapper.QUALITY_MODE_HIGH -> high
        else -> normal
    }

    fun getMaxBitRate(mode: Int): Int = byMode(mode, 3_000_000, 6_000_000, 12_000_000)

    fun getMaxWidth(mode: Int): Int = byMode(mode, 1280, 1920, 3840)

    fun getMaxHeight(mode: Int): Int = byMode(mode, 720, 1080, 2160)

    /** 0: the SDK's default adaptive logic. */
    fun getAdaptiveLogicMode(): Int = 0

    fun getConnectionTimeout(mode: Int): Int = byMode(mode, 15_000, 10_000, 10_000)

    fun getReadTimeout(mode: Int): Int = byMode(mode, 15_000, 10_000, 10_000)

    fun isABREnable(): Boolean = true

    /** IPv4 is tried first whatever the buffer limit. */
    @Suppress("UNUSED_PARAMETER")
    fun isEnableInitialIPv6(maxBufferDuration: Int): Boolean = false
}
