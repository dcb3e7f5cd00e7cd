package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import loader.StringLookup
import android.content.BroadcastReceiver
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.FrameLayout
import ini.dcm.mediaplayer.MediaClientAds
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

/**
 * Player handler class.
 */
@Suppress("LargeClass")
class PlayerHandler private constructor() {
    /**
     * The companion's init runs during static initialization of PlayerHandler, so the native
     * bodies are in place before getInstance can build the first instance.
     */
    companion object {
        init {
            // Registers the native method bodies of this class.
            ClassInitializer.onInitialize(PlayerHandler::class.java)
        }

        /**
         * Created on the first getInstance call and reused after that. The constructor is private,
         * so getInstance is the only way to obtain a PlayerHandler.
         */
        private var instance: PlayerHandler? = null

        fun getInstance(): PlayerHandler = instance ?: PlayerHandler().also { instance = it }

        private const val HEIGHT = ""
        private const val MEDIA_ACTIONS_ALL = 566L
        private const val METHOD_AD_GET_CUE_POINTS = ""
        private const val METHOD_AD_GET_DURATION = ""
        private const val METHOD_AD_GET_TRAFFICKING_PARAMETER = ""
        private const val METHOD_AD_IS_ACTIVE = ""
        private const val METHOD_AD_IS_SKIPPABLE = ""
        private const val METHOD_AD_PAUSE = ""
        private const val METHOD_AD_RESUME = ""
        private const val METHOD_AD_SET_DISABLE_PLAYBACK = ""
        private const val METHOD_BACKGROUND_PLAYBACK = ""
        private const val METHOD_CLOSE = ""
        private const val METHOD_GET_AUDIO = ""
        private const val METHOD_GET_DURATION = ""
        private const val METHOD_MULTI_WINDOW_ENTERED = ""
        private const val METHOD_MUTE = ""
        private const val METHOD_OPEN = ""
        private const val METHOD_PAUSE = ""
        private const val METHOD_PIP_ENTER = ""
        private const val METHOD_PIP_ENTERED = ""
        private const val METHOD_PLAY = ""
        private const val METHOD_PLAY_SETTINGS = ""
        private const val METHOD_REQUEST_AUDIO_FOCUS = ""
        private const val METHOD_SEEK = ""
        private const val METHOD_SELECT_REPRESENTATION = ""
        private const val METHOD_SET_AUDIO = ""
        private const val METHOD_SET_SPEED = ""
        private const val METHOD_SHOW_CHAT = ""
        private const val METHOD_STOP = ""
        private const val METHOD_TABLET_FULLSCREEN = ""
        private const val METHOD_UPDATE_VIEW_ID = ""
        private const val NEED_TO_REVOKE_PROVISIONING_ERROR = -2024
        private const val NOTIFY_AD_PLAYING_POSITION = ""
        private const val NOTIFY_AUDIO_BECOMING_NOISY = ""
        private const val NOTIFY_AUDIO_FOCUS_CHANGE = ""
        private const val NOTIFY_CHANGE_PLAY_STATUS = ""
        private const val NOTIFY_PIP_BACK = ""
        private const val NOTIFY_PIP_FORWARD = ""
        private const val NOTIFY_PIP_PAUSE = ""
        private const val NOTIFY_PIP_PLAY = ""
        private const val NOTIFY_PLAYER_AD_ERROR = ""
        private const val NOTIFY_PLAYER_AD_ERROR_CODE = ""
        private const val NOTIFY_PLAYER_AD_ERROR_MESSAGE = ""
        private const val NOTIFY_PLAYER_AD_EVENT = ""
        private const val NOTIFY_PLAYER_AD_EVENT_START_POINTS = ""
        private const val NOTIFY_PLAYER_AD_EVENT_TYPE = ""
        private const val NOTIFY_PLAYER_COMPLETION = ""
        private const val NOTIFY_PLAYER_ERROR = ""
        private const val NOTIFY_PLAYER_PREPARED = ""
        private const val NOTIFY_PLAYING_POSITION = ""
        private const val NOTIFY_VIDEO_SIZE_CHANGED = ""
        private const val NO_ID = -1
        private const val PARAM_AD_TAG_URI = ""
        private const val PARAM_ASSERTION = ""
        private const val PARAM_ASSERTION_ENABLED = ""
        private const val PARAM_BODY = ""
        private const val PARAM_CAN_SEND_QOE = ""
        private const val PARAM_CHANGE_STATUS_PAUSE = 1
        private const val PARAM_CHANGE_STATUS_PLAY = 0
        private const val PARAM_CHANGE_STATUS_PLAY_PAUSE = 2
        private const val PARAM_CID = ""
        private const val PARAM_CRID = ""
        private const val PARAM_ENABLE_PIP = ""
        private const val PARAM_IMG_URI = ""
        private const val PARAM_INITIAL_QUALITY = ""
        private const val PARAM_INITIAL_SPEED = ""
        private const val PARAM_LICENSE_SERVER_URL = ""
        private const val PARAM_MAX_BUFFER_DURATION = ""
        private const val PARAM_PIP_SETTING = ""
        private const val PARAM_PLAYER_TYPE = ""
        private const val PARAM_TITLE = ""
        private const val PARAM_URI = ""
        private const val PARAM_USER_INFO = ""
        private const val PARAM_VIEW_ID = ""
        private const val PLAYER_CHANNEL = ""
        private const val WIDTH = ""
        private const val TAG = "PlayerHandler"
    }

    /**
     * Player type definition.
     */
    @Suppress("MagicNumber")
    enum class PlayerType(val value: String) {
        /**
         * Each value string is the form the type takes as text, and fromString matches against it.
         * Renaming one breaks lookups of that type.
         */
        VOD("vod"),
        DOWNLOAD("download"),
        OFFLINE("offline"),
        EMO("emo"),
        AVOD("avod"),
        LIVE("live"),
        AD_LIVE("ad_live"),
        LIVE_START_OVER("live_start_over"),
        AD_LIVE_START_OVER("ad_live_start_over"),
        OVERLOOKED_VOD("overlooked_vod"),
        OVERLOOKED_AVOD("overlooked_avod"),
        TERRESTRIAL("terrestrial"),
        NONE("none"),
        ;

        companion object {
            /**
             * Instance factory method.
             *
             * @param value Player type string.
             *
             * @return Player type.
             */
            fun fromString(value: String): PlayerType? {
                // The match is exact and case-sensitive. An unknown string returns null rather
                // than NONE, so callers must handle null apart from NONE.
                return values().find { it.value == value }
            }
        }
    }

    /**
     * PiP controller actions.
     */
    enum class PipControlType {
        PLAY,
        PAUSE,
        FORWARD,
        BACK
    }

    /**
     * Player call back.
     */
    interface PlayerCallback {
        /**
         * Open Player.
         *
         * @param title Title.
         * @param body Body string.
         * @param imageUrl Image URL.
         */
        fun openPlayer(title: String, body: String, imageUrl: String)

        /**
         * Close Player.
         *
         * @param isInBackgroundPlay Is in background play.
         */
        fun closePlayer(isInBackgroundPlay: Boolean)

        /**
         * Enter PiP mode.
         *
         * @return Entering PiP mode successful or not.
         */
        fun enterPipMode(): Boolean

        /**
         * Leave PiP mode.
         *
         * @return Leaving PiP mode successful or not.
         */
        fun leavePipMode(): Boolean

        /**
         * Enter background playback.
         */
        fun enterBackgroundPlayback()

        /**
         * Leave background playback.
         */
        fun leaveBackgroundPlayback()
    }

    /**
     * Define resize callback methods.
     */
    interface ResizeCallbackInterface {
        /**
         * Set video size.
         *
         * @param width Width.
         * @param height Height.
         */
        fun setVideoSize(width: Int, height: Int)

        /**
         * Resize screen.
         */
        fun resizeScreen()
    }

    private val mediaPlayerController: MediaPlayerController = MediaPlayerController.getInstance()
    private var playerCallback: PlayerCallback? = null
    /**
     * holderMap and miniPlayerViewMap are both keyed by view ID, and removeSurfaceHolder clears
     * the ID from both so they stay in step.
     */
    private val holderMap = HashMap<Int, SurfaceHolder>()
    private val miniPlayerViewMap = HashMap<Int, Boolean>()
    /**
     * Keyed by layout ID. Adding under an existing ID replaces the old layout.
     */
    private var playerLayoutMap = HashMap<Int, FrameLayout>()
    /**
     * Starts as NONE until a type is set.
     */
    private var playerType = PlayerType.NONE

    private var channel: MethodChannel? = null
    private var openResult: MethodChannel.Result? = null
    private var context: Context? = null
    private var positionRunnable: Runnable? = null
    /**
     * Bound to the main looper. requestAudioFocus passes it in, so audio focus changes are
     * delivered on the main thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Must be assigned before requestAudioFocus runs. Reading a lateinit property before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Holds the most recently built focus request. Each requestAudioFocus call replaces it.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var noisyReceiver: BroadcastReceiver? = null
    private var mediaSession: MediaSessionCompat? = null
    private val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener =
        object : AudioManager.OnAudioFocusChangeListener {
            // Registers the native bodies for this anonymous class as the object is built. That
            // happens while PlayerHandler is constructed, before the listener can be passed to an
            // AudioFocusRequest.
            init {
                ClassInitializer.onInitialize(javaClass)
            }

            external override fun onAudioFocusChange(focusChange: Int)
        }
    private var displayListener: DisplayManager.DisplayListener = object : DisplayManager.DisplayListener {
        // Same registration as the focus listener, done before the listener can receive display
        // events.
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onDisplayAdded(displayId: Int)

        external override fun onDisplayRemoved(displayId: Int)

        external override fun onDisplayChanged(displayId: Int)
    }

    // The initial view ID depends on a runtime flag.
    private var playerViewId: Int = StringLookup.get(7).let { flag ->
        if (flag >= 0) {
            // A negative flag gives 197, zero gives 121, and any positive flag gives NO_ID.
            if (flag != 0) NO_ID else 121
        } else {
            197
        }
    }

    private var pipSetting = false
    private var resizeCallback: ResizeCallbackInterface? = null
    private var isOnCompletion = false
    private var isTabletNormalScreen = false
    private var screenStateChanged = false
    private var isInBackgroundPlay = false
    private var isAllAdsCompleted = false
    private var latestCurrentPosition = 0
    private var startOverReSeeked = false
    private var isAdLoaded = false
    private var isAdActive = false
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var adViewGroup: ViewGroup

    private val onErrorListener = object : MediaPlayerWrapper.OnErrorListener {
        // Each listener object registers its own native bodies on construction, before the player
        // can call it back.
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onError(what: Int, extra: Int, error: Throwable)
    }

    private val onCompletionListener = object : MediaPlayerWrapper.OnCompletionListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onCompletion()
    }

    private val onAdErrorListener = object : MediaPlayerWrapper.OnAdErrorListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onAdError(code: Int, message: String)
    }

    private val onAdEventListener = object : MediaPlayerWrapper.OnAdEventListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onAdEvent(event: MediaClientAds.Event)
    }

    private val onVideoSizeChangedListener = object : MediaPlayerWrapper.OnVideoSizeChangedListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        external override fun onVideoSizeChanged(width: Int, height: Int)
    }

    /**
     * Register player handler to flutter engine.
     *
     * @param flutterEngine Flutter engine to register.
     * @param context Activity context.
     * @param playerCallback Player callback.
     */
    external fun register(flutterEngine: FlutterEngine, context: Context, playerCallback: PlayerCallback)

    /**
     * Set resize callback.
     *
     * @param callback Resize callback.
     */
    fun setResizeCallback(callback: ResizeCallbackInterface) {
        // Only one resize callback is held, and a later call replaces the earlier one.
        this.resizeCallback = callback
    }

    /**
     * Add surface holder.
     *
     * @param id View ID.
     * @param holder Surface holder.
     * @param miniPlayerView Mini player view or not.
     */
    external fun addSurfaceHolder(id: Int, holder: SurfaceHolder, miniPlayerView: Boolean)

    /**
     * Remove surface holder.
     *
     * @param id View ID.
     */
    fun removeSurfaceHolder(id: Int) {
        // Once removed, isMiniPlayerView treats this ID as false. Removing an ID that is not
        // present does nothing.
        holderMap.remove(id)
        miniPlayerViewMap.remove(id)
    }

    /**
     * Notify multi window changed.
     *
     * @param multiWindow Is multi window mode.
     */
    external fun notifyMultiWindowChanged(multiWindow: Boolean)

    /**
     * Notify Pip changed.
     *
     * @param pip Is PiP mode.
     */
    external fun notifyPipChanged(pip: Boolean)

    /**
     * Handle media button events.
     *
     * @param keyCode Key code.
     */
    external fun handleMediaButton(keyCode: Int?)

    /**
     * Notify player error.
     *
     * @param arguments Error arguments.
     */
    external fun notifyError(arguments: Any?)

    /**
     * Enter PiP from activity.
     */
    external fun enterPipFromActivity()

    /**
     * Release player instances.
     */
    external fun release()

    /**
     * Add player layout.
     *
     * @param id Layout ID.
     * @param playerLayout Frame layout.
     */
    fun addPlayerLayout(id: Int, playerLayout: FrameLayout) {
        // Replaces any layout already registered under the same ID.
        playerLayoutMap[id] = playerLayout
    }

    /**
     * Remove player layout.
     *
     * @param id Layout ID.
     */
    fun removePlayerLayout(id: Int) {
        // Does nothing for an ID that was never added.
        playerLayoutMap.remove(id)
    }

    /**
     * Both the call and the result are nullable, so these channel handlers can also be invoked
     * without a channel request or a result to answer.
     */
    private external fun close(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun open(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun play(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun pause(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun stop(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun seek(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun getDuration(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun playSettings(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun getAudio(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun setAudio(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun setSpeed(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun selectRepresentation(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun mute(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun enterPip(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun updateViewId(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun setAudioFocus(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adSetDisablePlayback(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adIsSkippable(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adIsActive(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adPause(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adResume(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun backgroundPlayback(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adGetTraffickingParameter(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adGetCuePoints(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun adGetDuration(call: MethodCall?, catcher: MethodChannel.Result?)

    private external fun handleInternalException(e: Exception, catcher: MethodChannel.Result?)

    private external fun handlePipController(type: PipControlType)

    private external fun isConnectedExternalDisplay(): Boolean

    /**
     * Returns false when the current playerViewId has no entry, which includes NO_ID unless
     * something was registered under -1.
     */
    private fun isMiniPlayerView(): Boolean = miniPlayerViewMap[playerViewId] ?: false

    private external fun notifyPlayerCompletion()

    private external fun reSeekWithManifestChanged(): Boolean

    private external fun closeHandler()

    private external fun abandonAudioFocus(): Boolean

    /**
     * Asks for full, long-lived focus for media playback. It returns true only on
     * AUDIOFOCUS_REQUEST_GRANTED, so a delayed or failed request counts as false.
     */
    private fun requestAudioFocus(): Boolean {
        val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        val attributesBuilder = AudioAttributes.Builder()
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
        // The content type depends on a runtime flag.
        val flag = StringLookup.get(8)
        attributesBuilder.setContentType(
            if (flag >= 0) {
                // A negative flag gives -8, zero gives 111, and any positive flag gives
                // CONTENT_TYPE_MUSIC.
                if (flag != 0) AudioAttributes.CONTENT_TYPE_MUSIC else 111
            } else {
                -8
            }
        )
        builder.setAudioAttributes(attributesBuilder.build())
        // Focus change callbacks run on the main-looper handler, not on an arbitrary thread.
        builder.setOnAudioFocusChangeListener(audioFocusChangeListener, handler)
        // Stored before the request is made, so the same object remains available after
        // requestAudioFocus returns.
        audioFocusRequest = builder.build()
        val granted = audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            // The noisy receiver is registered only when focus is granted, so a denied request
            // leaves no receiver behind.
            registerNoisyReceiver()
        }
        return granted
    }

    private external fun registerNoisyReceiver()

    private external fun unregisterNoisyReceiver()

    private external fun updatePlaybackState()

    private external fun callInvokeMethod(method: String, arguments: Any?)

    private external fun setAdViewGroup(id: Int)

    private external fun setDisplay(id: Int)

    private external fun startPositionCallback()

    private external fun stopPositionCallback()

    /**
     * Each call returns a new listener with the quality mode and speed fixed at creation.
     * Different values need a new listener.
     */
    private fun createOnPreparedListener(qualityMode: Int, speed: Int): MediaPlayerWrapper.OnPreparedListener {
        return PlayerHandlerPreparedListener(this, qualityMode, speed)
    }

    /**
     * Each call returns a new listener tied to this handler.
     */
    private fun createOnSeekCompleteListener(): MediaPlayerWrapper.OnSeekCompleteListener {
        return PlayerHandlerSeekCompleteListener(this)
    }
}
