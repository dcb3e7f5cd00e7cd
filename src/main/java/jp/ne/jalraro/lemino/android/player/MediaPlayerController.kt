/*
 * Drives one shared media player wrapper for playback and ads, keeping a coarse playerStatus
 * beside it. open creates the wrapper on first use, builds a PlayerConfiguration from the quality
 * mode and device limits, adds assertion, license URL, user and content details, and starts a
 * two-step preparation: a QoE plugin prepares first, then the wrapper prepares the stream with or
 * without that plugin. Most other methods reach the wrapper through !!, so calling them before the
 * first open throws NullPointerException. Status moves to PREPARING in open, then to PREPARED or
 * back to NONE, and to PLAYING, PAUSE, STOP or CLOSED as callers act.
 */
package jp.ne.jalraro.lemino.android.player

import loader.StringLookup
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.ViewGroup
import ini.dcm.mediaplayer.PlayerConfiguration
import ini.dcm.mediaplayer.plugin.JsPlugin
import ini.dcm.mediaplayer.plugin.NativePlugin

class MediaPlayerController {

    private var mediaPlayerWrapper: MediaPlayerWrapper? = null
    /**
     * Public and writable, so outside code can change it; open relies on it to allow only NONE,
     * CLOSED or PREPARED.
     */
    var playerStatus: PlayerStatus = PlayerStatus.NONE

    enum class PlayerStatus {
        NONE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSE,
        STOP,
        CLOSED
    }

    companion object {
        private const val DRM_CONFIG_KEY_ASSERTION = ""
        private const val DRM_CONFIG_KEY_SERVER_URL = ""
        private const val DRM_CONFIG_VALUE_SCHEME = ""
        private const val DRM_CONFIG_KEY_SCHEME = ""

        private var instance: MediaPlayerController? = null
        private const val TAG = ""
        /**
         * Returns the same controller on every later call, so the wrapper and status are shared by
         * all callers.
         */
        fun getInstance(): MediaPlayerController {
            if (MediaPlayerController.instance == null) {
                MediaPlayerController.instance = MediaPlayerController()

            }
            return MediaPlayerController.instance!!
        }
    }

    private fun init() {
        //ライブラリ有効化
        MediaPlayerWrapper.initializeMediaSdk()
    }


    /**
     * The first call creates the wrapper from the application context, so context must be non-null
     * then or context!! throws, disables headers and sets up the JS plugin; later calls reuse the
     * wrapper and ignore context.
     */
    private fun initialized(context: Context?): Boolean {
        if (mediaPlayerWrapper == null) {
            mediaPlayerWrapper = MediaPlayerWrapper(context!!.applicationContext)
            if (mediaPlayerWrapper == null) {
                return false
            }
            mediaPlayerWrapper!!.setHeaderEnabled(false)
            mediaPlayerWrapper!!.initializePlugin(MediaPlayerWrapper.PLUGIN_JS)
            return true
        } else {
            return true
        }
    }


    fun setOnPreparedListener(listener: MediaPlayerWrapper.OnPreparedListener) {
        mediaPlayerWrapper!!.setOnPreparedListener(listener)
    }

    fun setOnErrorListener(listener: MediaPlayerWrapper.OnErrorListener) {
        mediaPlayerWrapper!!.setOnErrorListener(listener)
    }

    fun setOnVideoSizeChangedListener(listener: MediaPlayerWrapper.OnVideoSizeChangedListener) {
        mediaPlayerWrapper!!.setOnVideoSizeChangedListener(listener)
    }

    fun setOnAdEventListener(listener: MediaPlayerWrapper.OnAdEventListener) {
        mediaPlayerWrapper!!.setOnAdEventListener(listener)
    }

    fun setOnAdErrorListener(listener: MediaPlayerWrapper.OnAdErrorListener) {
        mediaPlayerWrapper!!.setOnAdErrorListener(listener)
    }

    /**
     * Reads and writes go straight to the wrapper; nothing is cached here.
     */
    var adDisablePlayback: Boolean
        get() = mediaPlayerWrapper!!.adDisablePlayback()
        set(disable) {
            mediaPlayerWrapper!!.adDisablePlayback(disable)
        }

    /**
     * 広告再生を停止
     */
    fun adPause() {
        mediaPlayerWrapper!!.adPause()
    }

    /**
     * 広告再生を再開
     */
    fun adResume() {
        mediaPlayerWrapper!!.adResume()
    }

    /**
     * 広告再生中かどうかを判定
     *
     * @return true:広告再生中、false:広告未再生
     */
    fun adIsActive(): Boolean {
        return mediaPlayerWrapper!!.adIsActive()
    }

    /**
     * 広告ID番号を取得する。
     */
    fun adTraffickingParameters(): String? {
        return mediaPlayerWrapper!!.adTraffickingParameters()
    }

    /**
     * 広告再生時間（秒）を取得する。
     */
    fun adGetDuration(): Double {
        return mediaPlayerWrapper!!.adGetDuration()
    }

    /**
     * 広告再生位置（秒）を取得する。
     */
    fun adGetCurrentTime(): Double {
        return mediaPlayerWrapper!!.adGetCurrentTime()
    }

    /**
     * 広告再生中かどうかを判定
     * @return true:広告再生中、false:広告未再生
     */
    fun adIsPlaying(): Boolean {
        return mediaPlayerWrapper!!.adIsPlaying()
    }

    /**
     * 動画再生中にSkip可能時間となったか判定する。
     * @return true:Skip可能、false:Skip不可
     */
    fun adIsSkippable(): Boolean {
        return mediaPlayerWrapper!!.adIsSkippable()
    }

    /**
     * 再生ポイントを取得する。
     * @return 再生ポイント
     */
    fun adGetCuePoints(): List<String?> {
        return mediaPlayerWrapper!!.adGetCuePoints()
    }

    /**
     * Status changes only after the wrapper call returns, so an exception leaves playerStatus as
     * it was.
     */
    fun pause() {
        mediaPlayerWrapper!!.pause()
        playerStatus = PlayerStatus.PAUSE
    }

    fun stop() {
        mediaPlayerWrapper!!.stop()
        playerStatus = PlayerStatus.STOP
    }

    fun setAdViewGroup(view: ViewGroup) {
        mediaPlayerWrapper!!.setAdViewGroup(view)
    }

    fun setDisplay(surfaceHolder: SurfaceHolder?) {
        // Uses ?. so it does nothing, instead of throwing, before the wrapper exists.
        mediaPlayerWrapper?.setDisplay(surfaceHolder)
    }

    fun open(
        context: Context?,
        uri: String?,
        assertion: String?,
        licenseUrl: String?,
        qualityMode: Int,
        maxBufferDuration: Int,
        adTagUri: String?,
        userInfo: String?,
        title: String?,
        crid: String?,
        cid: String?,
        canSendQoe: Boolean,
        assertionEnabled: Boolean
    ) {
        if (!initialized(context)) {
            return
        }
        // Any other status, such as PLAYING, STOP or PREPARING, throws, e.g. "call open at invalid
        // status(status is PLAYING)"; close must run first to reopen.
        if (playerStatus == PlayerStatus.NONE || playerStatus == PlayerStatus.CLOSED || playerStatus == PlayerStatus.PREPARED) {
            val playerConfiguration: PlayerConfiguration
            // assertionEnabled overrides qualityMode and always uses the normal mode; otherwise
            // compat, normal and high pass through, and any other value falls back to normal.
            if (assertionEnabled) {
                playerConfiguration = getPlayerConfiguration(
                    MediaPlayerWrapper.QUALITY_MODE_NORMAL,
                    maxBufferDuration,
                    true
                )
            } else {
                when (qualityMode) {
                    MediaPlayerWrapper.QUALITY_MODE_COMPAT -> {
                        playerConfiguration = getPlayerConfiguration(
                            MediaPlayerWrapper.QUALITY_MODE_COMPAT,
                            maxBufferDuration,
                            true
                        )
                    }

                    MediaPlayerWrapper.QUALITY_MODE_NORMAL -> {
                        playerConfiguration = getPlayerConfiguration(
                            MediaPlayerWrapper.QUALITY_MODE_NORMAL,
                            maxBufferDuration,
                            true
                        )
                    }

                    MediaPlayerWrapper.QUALITY_MODE_HIGH -> {
                        playerConfiguration = getPlayerConfiguration(
                            MediaPlayerWrapper.QUALITY_MODE_HIGH,
                            maxBufferDuration,
                            true
                        )
                    }

                    else -> {
                        playerConfiguration = getPlayerConfiguration(
                            MediaPlayerWrapper.QUALITY_MODE_NORMAL,
                            maxBufferDuration,
                            true
                        )
                    }

                }
            }

            // Keys are added only for values AppUtil.isEmpty does not report as empty, so absent
            // fields are left out of the map rather than stored as null.
            val contentInfoMap = HashMap<String, String?>()
            if (!AppUtil.isEmpty(title)) {
                contentInfoMap["title"] = title
            }
            if (!AppUtil.isEmpty(crid)) {
                contentInfoMap["descr"] = crid
            }
            if (!AppUtil.isEmpty(cid)) {
                contentInfoMap["cid"] = cid
            }
            if (!AppUtil.isEmpty(assertion)) {
                playerConfiguration.put(StringLookup.get("33"), assertion)
            }

            // Set only when a title is present too; the suffix is "1" when the title starts with
            // "Test" (case-sensitive), so "Test clip" gives licenseUrl + "1" and "test clip" gives
            // licenseUrl + "0".
            if (!AppUtil.isEmpty(licenseUrl) && contentInfoMap["title"] != null) {
                playerConfiguration.put(
                    StringLookup.get("34"),
                    licenseUrl + if (contentInfoMap["title"]!!.startsWith("Test")) "1" else "0"
                )
            }
            if (!AppUtil.isEmpty(userInfo)) {
                playerConfiguration.put(StringLookup.get("35"), userInfo)
            }

            // When the wrapper has a JS plugin, its configuration is merged into
            // playerConfiguration and content info is set; prepareAsyncWithQoE sets content info
            // again either way.
            val jsPlugin = mediaPlayerWrapper!!.getPlugin(MediaPlayerWrapper.PLUGIN_JS)
            if (jsPlugin != null) {
                val configuration = jsPlugin.getConfiguration()
                playerConfiguration.update(configuration)
                mediaPlayerWrapper!!.setContentInfo(contentInfoMap)
            }

            // Set before preparation starts, so a second open during preparation throws.
            this.playerStatus = PlayerStatus.PREPARING
            mediaPlayerWrapper!!.setAdTagUri(adTagUri)

            prepareAsyncWithQoE(
                mediaPlayerWrapper!!.getContext(),
                uri,
                playerConfiguration,
                userInfo,
                contentInfoMap
            )

        } else {
            throw MediaPlayerException("call open at invalid status(status is $playerStatus)", null)
        }
    }


    /**
     * Each branch builds the configuration from the same mode value through DeviceUtil, so compat,
     * normal, high and unknown modes differ only in what DeviceUtil returns for them. Every call
     * from open passes assertionEnabled as true, so the warmup key is always set there.
     */
    private fun getPlayerConfiguration(
        bandwidth: Int,
        maxBufferDuration: Int,
        assertionEnabled: Boolean
    ): PlayerConfiguration {
        val playerConfiguration: PlayerConfiguration
        val timeoutConnect: Int
        val timeoutRead: Int
        when (bandwidth) {
            MediaPlayerWrapper.QUALITY_MODE_COMPAT -> {
                playerConfiguration =
                    PlayerConfiguration(  //互換重視モード
                        MediaPlayerWrapper.PLUGIN_JS,
                        DeviceUtil.getMaxBitRate(MediaPlayerWrapper.QUALITY_MODE_COMPAT),
                        DeviceUtil.getMaxWidth(MediaPlayerWrapper.QUALITY_MODE_COMPAT),
                        DeviceUtil.getMaxHeight(MediaPlayerWrapper.QUALITY_MODE_COMPAT),
                        DeviceUtil.getAdaptiveLogicMode()
                    )
                timeoutConnect = DeviceUtil.getConnectionTimeout(MediaPlayerWrapper.QUALITY_MODE_COMPAT)
                timeoutRead = DeviceUtil.getReadTimeout(MediaPlayerWrapper.QUALITY_MODE_COMPAT)
            }

            MediaPlayerWrapper.QUALITY_MODE_NORMAL -> {
                playerConfiguration =
                    PlayerConfiguration(
                        MediaPlayerWrapper.PLUGIN_JS,
                        DeviceUtil.getMaxBitRate(bandwidth),
                        DeviceUtil.getMaxWidth(bandwidth),
                        DeviceUtil.getMaxHeight(bandwidth),
                        DeviceUtil.getAdaptiveLogicMode()
                    )
                timeoutConnect = DeviceUtil.getConnectionTimeout(bandwidth)
                timeoutRead = DeviceUtil.getReadTimeout(bandwidth)
            }

            MediaPlayerWrapper.QUALITY_MODE_HIGH -> {
                playerConfiguration =
                    PlayerConfiguration(
                        MediaPlayerWrapper.PLUGIN_JS,
                        DeviceUtil.getMaxBitRate(bandwidth),
                        DeviceUtil.getMaxWidth(bandwidth),
                        DeviceUtil.getMaxHeight(bandwidth),
                        DeviceUtil.getAdaptiveLogicMode()
                    )
                timeoutConnect = DeviceUtil.getConnectionTimeout(bandwidth)
                timeoutRead = DeviceUtil.getReadTimeout(bandwidth)
            }

            else -> {
                playerConfiguration =
                    PlayerConfiguration(
                        MediaPlayerWrapper.PLUGIN_JS,
                        DeviceUtil.getMaxBitRate(bandwidth),
                        DeviceUtil.getMaxWidth(bandwidth),
                        DeviceUtil.getMaxHeight(bandwidth),
                        DeviceUtil.getAdaptiveLogicMode()
                    )
                timeoutConnect = DeviceUtil.getConnectionTimeout(bandwidth)
                timeoutRead = DeviceUtil.getReadTimeout(bandwidth)
            }

        }

        //コネクションタイムアウトの設定
        playerConfiguration.put(
            PlayerConfiguration.KEY_CONNECTION_TIMEOUT,
            timeoutConnect
        )
        playerConfiguration.put(PlayerConfiguration.KEY_SO_TIMEOUT, timeoutRead)
        // Flags here are stored as the strings "1" or "0", while the two timeouts above are stored
        // as Int values.
        playerConfiguration.put(PlayerConfiguration.KEY_LOAD_ERROR_HANDLER_POLICY, "" + 1)

        //ABRの有効設定
        if (DeviceUtil.isABREnable()) {
            playerConfiguration.put(PlayerConfiguration.KEY_ABR_ENABLED, "1")
        } else {
            playerConfiguration.put(PlayerConfiguration.KEY_ABR_ENABLED, "0")
        }

        //InitialIPv6の有効設定
        if (DeviceUtil.isEnableInitialIPv6(maxBufferDuration)) {
            playerConfiguration.put(PlayerConfiguration.KEY_ENABLE_INITIAL_IPV6, "1")
        } else {
            playerConfiguration.put(PlayerConfiguration.KEY_ENABLE_INITIAL_IPV6, "0")
        }

        // Debug builds enable the license check flag and release builds disable it.
        if (BuildConfig.DEBUG) {
            playerConfiguration.put(PlayerConfiguration.CHECK_LICENSE_ENABLED, "1")
        } else {
            playerConfiguration.put(PlayerConfiguration.CHECK_LICENSE_ENABLED, "0")
        }

        if (assertionEnabled) {
            playerConfiguration.put(PlayerConfiguration.KEY_WARMUP, "" + 1)
        }

        return playerConfiguration
    }

    private fun prepareAsyncWithQoE(
        context: Context,
        uri: String?,
        playerConfiguration: PlayerConfiguration,
        userInfo: String?,
        contentInfoMap: HashMap<String, String?>
    ) {
        // A new JsPlugin instance, separate from the wrapper's own plugin, is configured and
        // prepared here.
        val jsPlugin = JsPlugin(context)

        val configuration: NativePlugin.Configuration? = jsPlugin.getConfiguration()
        configuration?.set(StringLookup.get("40"), userInfo)
        configuration?.set(StringLookup.get("41"), StringLookup.get("42"))

        //App Version
        /// 33 namely is TIRAMISU
        // the SDK threshold switches on the lookup flag
        val sdkFlag = StringLookup.get(6)
        val minSdk = if (sdkFlag >= 0) (if (sdkFlag != 0) 33 else -110) else 1467079702
        val PM = context.packageManager
        // Chooses the PackageInfoFlags overload only when SDK_INT reaches minSdk and the int-flag
        // overload otherwise; both request no extra flags, and versionName may be null.
        val PI = if (Build.VERSION.SDK_INT >= minSdk
        ) PM.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0)
        ) else PM.getPackageInfo(context.packageName, 0)
        configuration?.set(StringLookup.get("44"), PI.versionName)

        mediaPlayerWrapper?.setContentInfo(contentInfoMap)

        // The error listener discards every plugin error.
        jsPlugin.setOnErrorListener { }

        val handler = Handler(Looper.getMainLooper())
        val preparationListener: NativePlugin.PreparationListener = object : NativePlugin.PreparationListener {
            override fun onPrepared(info: String, result: Boolean) {
                // PREPARED is set before the wrapper's prepareAsync is called, so it marks the QoE
                // step, not that the stream is ready.
                playerStatus = PlayerStatus.PREPARED
                mediaPlayerWrapper?.prepareAsync(uri, playerConfiguration, jsPlugin)
            }

            // The content still plays, without QoE.
            override fun onPreparationError(error: Exception) {
                // Status returns to NONE, so open is allowed again even while the stream is still
                // preparing without the plugin.
                playerStatus = PlayerStatus.NONE
                mediaPlayerWrapper?.prepareAsync(uri, playerConfiguration, null)
            }
        }

        jsPlugin.prepare(
            StringLookup.get("45"),
            handler,
            preparationListener,
            2000L
        )
    }


    /**
     * Throws NullPointerException before open, like currentPosition and duration below.
     */
    val audioList: ArrayList<AudioInfo>
        get() = mediaPlayerWrapper!!.getAudioList()

    fun selectTrack(selectIndex: Int, selectList: IntArray?) {
        mediaPlayerWrapper!!.selectTrack(selectIndex, selectList)
    }

    fun selectRepresentation(threshold: Int) {
        mediaPlayerWrapper!!.selectRepresentation(threshold)
    }

    val currentPosition: Int
        get() = mediaPlayerWrapper!!.getCurrentPosition()

    val duration: Int
        get() = mediaPlayerWrapper!!.getDuration()

    /**
     * The completion listener is replaced before start, and PLAYING is recorded even if playback
     * has not yet begun.
     */
    fun play(listener: MediaPlayerWrapper.OnCompletionListener) {
        mediaPlayerWrapper!!.setOnCompletionListener(listener)
        mediaPlayerWrapper!!.start()
        playerStatus = PlayerStatus.PLAYING
    }

    /**
     * CLOSED is one of the states from which open may run again.
     */
    fun close() {
        mediaPlayerWrapper!!.close()
        playerStatus = PlayerStatus.CLOSED
    }

    /**
     * Only whole speeds can be passed: 2 becomes 2.0, and fractional rates are not possible
     * through this method.
     */
    fun setSpeed(speed: Int) {
        mediaPlayerWrapper!!.setSpeed(speed.toDouble())
    }

    fun isPlaying(): Boolean {
        return mediaPlayerWrapper!!.isPlaying()
    }

    val isLive: Boolean
        get() = mediaPlayerWrapper!!.isLive()

    fun mute(isMute: Boolean) {
        mediaPlayerWrapper!!.mute(isMute)
    }

    fun seekTo(
        sec: Int,
        listener: MediaPlayerWrapper.OnSeekCompleteListener?,
        liveStartOver: Boolean
    ) {
        // Normal seeks convert seconds to milliseconds and set the listener, so seekTo(90, l,
        // false) calls seekTo(90000, true); the start-over path passes sec unscaled with false and
        // ignores listener. A sec above 2,147,483 overflows Int when multiplied.
        if (!liveStartOver) {
            mediaPlayerWrapper!!.setOnSeekCompleteListener(listener)
            mediaPlayerWrapper!!.seekTo(sec * 1000, !liveStartOver)
        } else {
            mediaPlayerWrapper!!.seekTo(sec, !liveStartOver)
        }
    }
}
