package jp.ne.jalraro.lemino.android.player

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder
import android.view.ViewGroup
import ini.dcm.mediaplayer.LogLevel
import ini.dcm.mediaplayer.MediaClientAds
import ini.dcm.mediaplayer.MediaLog
import ini.dcm.mediaplayer.MediaPlayer
import ini.dcm.mediaplayer.PlayerConfiguration
import ini.dcm.mediaplayer.plugin.JsPlugin
import ini.dcm.mediaplayer.plugin.NativePlugin

/**
 * The app's player over the SDK's [MediaPlayer]: one MediaPlayer a content, built by prepareAsync
 * and released by close. With an ad tag and an ad view group, the content plays through client-side
 * ads, and the ad members reach the player through that open's MediaClientAds; without, they answer
 * as the player does with no ads loader.
 */
class MediaPlayerWrapper(private val context: Context) {
    interface OnPreparedListener {
        fun onPrepared()
    }

    interface OnErrorListener {
        fun onError(what: Int, extra: Int, error: Throwable)
    }

    interface OnCompletionListener {
        fun onCompletion()
    }

    interface OnSeekCompleteListener {
        fun onSeekComplete(mp: MediaPlayerWrapper)
    }

    interface OnVideoSizeChangedListener {
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    interface OnAdEventListener {
        fun onAdEvent(event: MediaClientAds.Event)
    }

    interface OnAdErrorListener {
        fun onAdError(code: Int, message: String)
    }

    companion object {
        const val PLUGIN_JS = "js"
        const val QUALITY_MODE_COMPAT = 0
        const val QUALITY_MODE_NORMAL = 1
        const val QUALITY_MODE_HIGH = 2

        /** The SDK logs only in debug builds. */
        fun initializeMediaSdk() {
            MediaLog.setMinimumLogLevel(if (BuildConfig.DEBUG) LogLevel.DEBUG else LogLevel.SILENT)
        }
    }

    private var player: MediaPlayer? = null
    private val plugins = HashMap<String, NativePlugin>()
    private var headerEnabled = true
    private var contentInfo: Map<String, String?> = emptyMap()
    private var surfaceHolder: SurfaceHolder? = null
    private var muted = false
    private var notifySeekComplete = true
    private var adViewGroup: ViewGroup? = null
    private var adTagUri: String? = null
    private var clientAds: MediaClientAds? = null
    private var disableAdsPlayback = false
    private var onPreparedListener: OnPreparedListener? = null
    private var onErrorListener: OnErrorListener? = null
    private var onCompletionListener: OnCompletionListener? = null
    private var onSeekCompleteListener: OnSeekCompleteListener? = null
    private var onVideoSizeChangedListener: OnVideoSizeChangedListener? = null
    private var onAdEventListener: OnAdEventListener? = null
    private var onAdErrorListener: OnAdErrorListener? = null

    fun getContext(): Context = context

    /** Whether the content info goes with the content requests as HTTP headers. */
    fun setHeaderEnabled(enabled: Boolean) {
        headerEnabled = enabled
    }

    fun initializePlugin(name: String) {
        if (name == PLUGIN_JS) plugins[name] = JsPlugin(context)
    }

    fun getPlugin(name: String): NativePlugin? = plugins[name]

    fun setContentInfo(info: Map<String, String?>) {
        contentInfo = info
    }

    /** The ad tag for the next prepareAsync; null or empty plays no ads. */
    fun setAdTagUri(uri: String?) {
        adTagUri = uri
    }

    fun setOnPreparedListener(listener: OnPreparedListener) {
        onPreparedListener = listener
    }

    fun setOnErrorListener(listener: OnErrorListener) {
        onErrorListener = listener
    }

    fun setOnCompletionListener(listener: OnCompletionListener) {
        onCompletionListener = listener
    }

    fun setOnSeekCompleteListener(listener: OnSeekCompleteListener?) {
        onSeekCompleteListener = listener
    }

    fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener) {
        onVideoSizeChangedListener = listener
    }

    fun setOnAdEventListener(listener: OnAdEventListener) {
        onAdEventListener = listener
    }

    fun setOnAdErrorListener(listener: OnAdErrorListener) {
        onAdErrorListener = listener
    }

    /**
     * Builds a new MediaPlayer for uri and prepares it; the plug-in, when given, runs QoE for it.
     * A failure before the player starts preparing reaches the error listener as MEDIA_ERROR_IO.
     */
    fun prepareAsync(uri: String?, configuration: PlayerConfiguration, plugin: NativePlugin?) {
        player?.release()
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener { onPreparedListener?.onPrepared() }
        mp.setOnErrorListener { _, what, extra, e ->
            onErrorListener?.onError(what, extra, e ?: IllegalStateException("player error $what/$extra"))
            true
        }
        mp.setOnCompletionListener { onCompletionListener?.onCompletion() }
        mp.setOnSeekCompleteListener { if (notifySeekComplete) onSeekCompleteListener?.onSeekComplete(this) }
        mp.setOnVideoSizeChangedListener { _, width, height ->
            onVideoSizeChangedListener?.onVideoSizeChanged(width, height)
        }
        try {
            if (plugin != null) mp.setNativePlugin(plugin)
            val headers = contentInfo.filterValues { it != null }.mapValues { it.value!! }
            mp.setDataSource(context, Uri.parse(uri), if (headerEnabled) headers else null)
            mp.setContentInfo(headers)
            surfaceHolder?.let { mp.setDisplay(it) }
            if (muted) mp.setVolume(0f, 0f)
            // Before prepareAsync: the player decides on the ads source when it builds the media source.
            val group = adViewGroup
            clientAds = if (adTagUri.isNullOrEmpty() || group == null) null else MediaClientAds(group, adTagUri,
                { onAdEventListener?.onAdEvent(it) }, { code, message -> onAdErrorListener?.onAdError(code, message) })
                .also { it.setDisableAdsPlayback(disableAdsPlayback); mp.setMediaClientAds(it) }
            mp.prepareAsync(configuration)
        } catch (e: Exception) {
            onErrorListener?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, e)
        }
    }

    fun start() {
        player!!.start()
    }

    fun pause() {
        player!!.pause()
    }

    fun stop() {
        player!!.stop()
    }

    /** Releases the current player; the wrapper stays for the next content. */
    fun close() {
        player?.release()
        player = null
        clientAds = null
    }

    /** notifyComplete false seeks without calling the seek-complete listener. */
    fun seekTo(msec: Int, notifyComplete: Boolean) {
        notifySeekComplete = notifyComplete
        player!!.seekTo(msec)
    }

    fun getCurrentPosition(): Int = player!!.currentPosition

    fun getDuration(): Int = player!!.duration

    fun isPlaying(): Boolean = player?.isPlaying ?: false

    fun isLive(): Boolean = player!!.isLive

    fun setSpeed(speed: Double) {
        player!!.setSpeed(speed.toInt())
    }

    fun mute(isMute: Boolean) {
        muted = isMute
        val volume = if (isMute) 0f else 1f
        player?.setVolume(volume, volume)
    }

    fun setDisplay(holder: SurfaceHolder?) {
        surfaceHolder = holder
        if (holder != null) player?.setDisplay(holder)
    }

    /** The audio tracks, by their index among all the player's tracks. */
    fun getAudioList(): ArrayList<AudioInfo> {
        val list = ArrayList<AudioInfo>()
        player!!.trackInfo.forEachIndexed { index, info ->
            if (info.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                list.add(AudioInfo(index, info.language, info.name, info.channelCount))
            }
        }
        return list
    }

    fun selectTrack(index: Int, representations: IntArray?) {
        player!!.selectTrack(index, representations)
    }

    /**
     * Limits the video to the representations at or below threshold bits per second; when none is,
     * to the lowest one.
     */
    fun selectRepresentation(threshold: Int) {
        val tracks = player!!.trackInfo
        val index = tracks.indexOfFirst { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
        if (index < 0) return
        val bitrates = tracks[index].representations.map { it.bitrate }
        val chosen = bitrates.indices.filter { bitrates[it] <= threshold }
        selectTrack(index, (chosen.ifEmpty { listOf(bitrates.indices.minByOrNull { bitrates[it] } ?: return) }).toIntArray())
    }

    /** The view group client-side ads are drawn in. */
    fun setAdViewGroup(view: ViewGroup) {
        adViewGroup = view
    }

    fun adDisablePlayback(): Boolean = disableAdsPlayback

    /** Kept for the next open too; the current open's ads get it at once. */
    fun adDisablePlayback(disable: Boolean) {
        disableAdsPlayback = disable
        clientAds?.setDisableAdsPlayback(disable)
    }

    fun adPause() {
        clientAds?.pauseAd()
    }

    fun adResume() {
        clientAds?.resumeAd()
    }

    fun adIsActive(): Boolean = clientAds?.isPlayingAd ?: false

    fun adTraffickingParameters(): String? = clientAds?.traffickingParameters ?: ""

    fun adGetDuration(): Double = clientAds?.duration ?: -1.0

    fun adGetCurrentTime(): Double = clientAds?.currentTime ?: -1.0

    fun adIsPlaying(): Boolean = clientAds?.isPlayingAd ?: false

    fun adIsSkippable(): Boolean = clientAds?.isSkippable ?: false

    fun adGetCuePoints(): List<String?> = clientAds?.cuePoints?.map { it.toString() } ?: emptyList()
}
