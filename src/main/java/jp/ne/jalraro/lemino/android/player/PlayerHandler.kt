/*
 * Bridges a Flutter method channel to the shared MediaPlayerController and to the Android audio,
 * display and media session services. Dart calls arrive through onMethodCall, which picks a
 * private handler by method name. Each handler drives the controller and answers through the
 * Result, except open, whose reply waits in openResult until the prepared or error listener fires.
 * Player, ad, audio focus, noisy-audio and display events go back to Dart through
 * callInvokeMethod, which always posts to the main looper. playerType also marks whether content
 * is open, and a one-second position loop runs from play until pause, stop, completion or error.
 * register must run first, and release undoes it.
 */
package jp.ne.jalraro.lemino.android.player

import loader.ClassInitializer
import loader.StringLookup
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.FrameLayout
import ini.dcm.mediaplayer.MediaClientAds
import ini.dcm.mediaplayer.MediaPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

/**
 * Player handler class.
 */
@Suppress("LargeClass")
class PlayerHandler private constructor() {
    companion object {
        init {
            // Registers the native method bodies of this class.
            ClassInitializer.onInitialize(PlayerHandler::class.java)
        }

        /**
         * Once created it lasts for the process lifetime; getInstance builds it on the first call
         * and returns the same object afterwards, so state such as pipSetting and
         * isInBackgroundPlay carries across opens.
         */
        private var instance: PlayerHandler? = null

        fun getInstance(): PlayerHandler = instance ?: PlayerHandler().also { instance = it }

        /**
         * Channel method, notification and argument names come from StringLookup when the
         * companion is first used; onMethodCall compares call.method against them with equality,
         * and if two were equal the earlier when branch would win.
         */
        private val HEIGHT = StringLookup.get("HEIGHT")
        /**
         * Passed unchanged as the action bitmask of every playback state built in
         * updatePlaybackState.
         */
        private const val MEDIA_ACTIONS_ALL = 566L
        private val METHOD_AD_GET_CUE_POINTS = StringLookup.get("METHOD_AD_GET_CUE_POINTS")
        private val METHOD_AD_GET_DURATION = StringLookup.get("METHOD_AD_GET_DURATION")
        private val METHOD_AD_GET_TRAFFICKING_PARAMETER = StringLookup.get("METHOD_AD_GET_TRAFFICKING_PARAMETER")
        private val METHOD_AD_IS_ACTIVE = StringLookup.get("METHOD_AD_IS_ACTIVE")
        private val METHOD_AD_IS_SKIPPABLE = StringLookup.get("METHOD_AD_IS_SKIPPABLE")
        private val METHOD_AD_PAUSE = StringLookup.get("METHOD_AD_PAUSE")
        private val METHOD_AD_RESUME = StringLookup.get("METHOD_AD_RESUME")
        private val METHOD_AD_SET_DISABLE_PLAYBACK = StringLookup.get("METHOD_AD_SET_DISABLE_PLAYBACK")
        private val METHOD_BACKGROUND_PLAYBACK = StringLookup.get("METHOD_BACKGROUND_PLAYBACK")
        private val METHOD_CLOSE = StringLookup.get("METHOD_CLOSE")
        private val METHOD_GET_AUDIO = StringLookup.get("METHOD_GET_AUDIO")
        private val METHOD_GET_DURATION = StringLookup.get("METHOD_GET_DURATION")
        private val METHOD_MULTI_WINDOW_ENTERED = StringLookup.get("METHOD_MULTI_WINDOW_ENTERED")
        private val METHOD_MUTE = StringLookup.get("METHOD_MUTE")
        private val METHOD_OPEN = StringLookup.get("METHOD_OPEN")
        private val METHOD_PAUSE = StringLookup.get("METHOD_PAUSE")
        private val METHOD_PIP_ENTER = StringLookup.get("METHOD_PIP_ENTER")
        private val METHOD_PIP_ENTERED = StringLookup.get("METHOD_PIP_ENTERED")
        private val METHOD_PLAY = StringLookup.get("METHOD_PLAY")
        private val METHOD_PLAY_SETTINGS = StringLookup.get("METHOD_PLAY_SETTINGS")
        private val METHOD_REQUEST_AUDIO_FOCUS = StringLookup.get("METHOD_REQUEST_AUDIO_FOCUS")
        private val METHOD_SEEK = StringLookup.get("METHOD_SEEK")
        private val METHOD_SELECT_REPRESENTATION = StringLookup.get("METHOD_SELECT_REPRESENTATION")
        private val METHOD_SET_AUDIO = StringLookup.get("METHOD_SET_AUDIO")
        private val METHOD_SET_SPEED = StringLookup.get("METHOD_SET_SPEED")
        private val METHOD_SHOW_CHAT = StringLookup.get("METHOD_SHOW_CHAT")
        private val METHOD_STOP = StringLookup.get("METHOD_STOP")
        private val METHOD_TABLET_FULLSCREEN = StringLookup.get("METHOD_TABLET_FULLSCREEN")
        private val METHOD_UPDATE_VIEW_ID = StringLookup.get("METHOD_UPDATE_VIEW_ID")
        /**
         * When an error's what equals this code, onError revokes the provisioning before it
         * reports the error.
         */
        private const val NEED_TO_REVOKE_PROVISIONING_ERROR = -2024
        private val NOTIFY_AD_PLAYING_POSITION = StringLookup.get("NOTIFY_AD_PLAYING_POSITION")
        private val NOTIFY_AUDIO_BECOMING_NOISY = StringLookup.get("NOTIFY_AUDIO_BECOMING_NOISY")
        private val NOTIFY_AUDIO_FOCUS_CHANGE = StringLookup.get("NOTIFY_AUDIO_FOCUS_CHANGE")
        private val NOTIFY_CHANGE_PLAY_STATUS = StringLookup.get("NOTIFY_CHANGE_PLAY_STATUS")
        private val NOTIFY_PIP_BACK = StringLookup.get("NOTIFY_PIP_BACK")
        private val NOTIFY_PIP_FORWARD = StringLookup.get("NOTIFY_PIP_FORWARD")
        private val NOTIFY_PIP_PAUSE = StringLookup.get("NOTIFY_PIP_PAUSE")
        private val NOTIFY_PIP_PLAY = StringLookup.get("NOTIFY_PIP_PLAY")
        private val NOTIFY_PLAYER_AD_ERROR = StringLookup.get("NOTIFY_PLAYER_AD_ERROR")
        private val NOTIFY_PLAYER_AD_ERROR_CODE = StringLookup.get("NOTIFY_PLAYER_AD_ERROR_CODE")
        private val NOTIFY_PLAYER_AD_ERROR_MESSAGE = StringLookup.get("NOTIFY_PLAYER_AD_ERROR_MESSAGE")
        private val NOTIFY_PLAYER_AD_EVENT = StringLookup.get("NOTIFY_PLAYER_AD_EVENT")
        private val NOTIFY_PLAYER_AD_EVENT_START_POINTS = StringLookup.get("NOTIFY_PLAYER_AD_EVENT_START_POINTS")
        private val NOTIFY_PLAYER_AD_EVENT_TYPE = StringLookup.get("NOTIFY_PLAYER_AD_EVENT_TYPE")
        private val NOTIFY_PLAYER_COMPLETION = StringLookup.get("NOTIFY_PLAYER_COMPLETION")
        private val NOTIFY_PLAYER_ERROR = StringLookup.get("NOTIFY_PLAYER_ERROR")
        private val NOTIFY_PLAYER_PREPARED = StringLookup.get("NOTIFY_PLAYER_PREPARED")
        private val NOTIFY_PLAYING_POSITION = StringLookup.get("NOTIFY_PLAYING_POSITION")
        private val NOTIFY_VIDEO_SIZE_CHANGED = StringLookup.get("NOTIFY_VIDEO_SIZE_CHANGED")
        /**
         * Used by updateViewId when the call has no view ID; unless a surface was added under this
         * ID, setDisplay then passes null to the controller.
         */
        private const val NO_ID = -1
        private val PARAM_AD_TAG_URI = StringLookup.get("PARAM_AD_TAG_URI")
        private val PARAM_ASSERTION = StringLookup.get("PARAM_ASSERTION")
        private val PARAM_ASSERTION_ENABLED = StringLookup.get("PARAM_ASSERTION_ENABLED")
        private val PARAM_BODY = StringLookup.get("PARAM_BODY")
        private val PARAM_CAN_SEND_QOE = StringLookup.get("PARAM_CAN_SEND_QOE")
        /**
         * Status values that handleMediaButton sends with NOTIFY_CHANGE_PLAY_STATUS; with the
         * toggle value, Dart chooses between play and pause.
         */
        private const val PARAM_CHANGE_STATUS_PAUSE = 1
        private const val PARAM_CHANGE_STATUS_PLAY = 0
        private const val PARAM_CHANGE_STATUS_PLAY_PAUSE = 2
        private val PARAM_CID = StringLookup.get("PARAM_CID")
        private val PARAM_CRID = StringLookup.get("PARAM_CRID")
        private val PARAM_ENABLE_PIP = StringLookup.get("PARAM_ENABLE_PIP")
        private val PARAM_IMG_URI = StringLookup.get("PARAM_IMG_URI")
        private val PARAM_INITIAL_QUALITY = StringLookup.get("PARAM_INITIAL_QUALITY")
        private val PARAM_INITIAL_SPEED = StringLookup.get("PARAM_INITIAL_SPEED")
        private val PARAM_LICENSE_SERVER_URL = StringLookup.get("PARAM_LICENSE_SERVER_URL")
        private val PARAM_MAX_BUFFER_DURATION = StringLookup.get("PARAM_MAX_BUFFER_DURATION")
        private val PARAM_PIP_SETTING = StringLookup.get("PARAM_PIP_SETTING")
        private val PARAM_PLAYER_TYPE = StringLookup.get("PARAM_PLAYER_TYPE")
        private val PARAM_TITLE = StringLookup.get("PARAM_TITLE")
        private val PARAM_URI = StringLookup.get("PARAM_URI")
        private val PARAM_USER_INFO = StringLookup.get("PARAM_USER_INFO")
        private val PARAM_VIEW_ID = StringLookup.get("PARAM_VIEW_ID")
        private val PLAYER_CHANNEL = StringLookup.get("PLAYER_CHANNEL")
        private val WIDTH = StringLookup.get("WIDTH")
        /**
         * Also used as the media session tag in register.
         */
        private const val TAG = "PlayerHandler"
    }

    /**
     * Player type definition.
     */
    @Suppress("MagicNumber")
    enum class PlayerType(val value: String) {
        /**
         * Each value string is what Dart sends under PARAM_PLAYER_TYPE; fromString matches it
         * exactly, case included.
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
        /**
         * Marks that no content is open: closePlayer sets it, and the display listener,
         * handleMediaButton and closeHandler skip their work while it holds.
         */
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
                // Returns null for any string not listed, and open turns that into NONE; content
                // opened with an unknown type is then treated as not open by every check on
                // playerType.
                return values().find { it.value == value }
            }
        }
    }

    /**
     * PiP controller actions.
     */
    enum class PipControlType {
        /**
         * handlePipController turns each value into one NOTIFY_PIP_* call to Dart; the media
         * session callback produces them.
         */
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

    /**
     * Shared controller singleton, taken once when this handler is built; every playback call and
     * listener registration goes through it.
     */
    private val mediaPlayerController: MediaPlayerController = MediaPlayerController.getInstance()
    private var playerCallback: PlayerCallback? = null
    /**
     * Surface holders by view ID; setDisplay looks up the selected playerViewId here, so a holder
     * reaches the controller only while its ID is the selected one.
     */
    private val holderMap = HashMap<Int, SurfaceHolder>()
    /**
     * Read by isMiniPlayerView so that PiP does not start when the selected view is a mini player.
     */
    private val miniPlayerViewMap = HashMap<Int, Boolean>()
    /**
     * Layouts by view ID, which setAdViewGroup hands to the controller for ads.
     */
    private var playerLayoutMap = HashMap<Int, FrameLayout>()
    private var playerType = PlayerType.NONE

    /**
     * Null before register and after closeHandler; callInvokeMethod then sends nothing to Dart.
     */
    private var channel: MethodChannel? = null
    /**
     * Reply of the last open call, answered once: onPrepared answers it with success and onError
     * with an error, and each clears it afterwards; closePlayer also clears it.
     */
    private var openResult: MethodChannel.Result? = null
    private var context: Context? = null
    /**
     * Non-null only while the position loop runs; notifyPlayingPosition stops rescheduling once it
     * is null.
     */
    private var positionRunnable: Runnable? = null
    /**
     * Main-looper handler: Dart notifications, the position loop, the PiP runnable, and the
     * display and audio focus listeners all run on it.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set by register, so register has to run before requestAudioFocus.
     */
    private lateinit var audioManager: AudioManager
    /**
     * The request built by the last requestAudioFocus, kept even when focus was not granted; null
     * means abandonAudioFocus has nothing to give up.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Registered only after focus is granted and removed whenever focus is abandoned, so
     * noisy-audio notices reach Dart only while focus is held.
     */
    private var noisyReceiver: BroadcastReceiver? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Forwards the raw focus change value to Dart unchanged; no playback change is made here.
     */
    private val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener =
        object : AudioManager.OnAudioFocusChangeListener {
            init {
                ClassInitializer.onInitialize(javaClass)
            }

            override fun onAudioFocusChange(focusChange: Int) {
                callInvokeMethod(NOTIFY_AUDIO_FOCUS_CHANGE, focusChange)
            }
        }
    private var displayListener: DisplayManager.DisplayListener = object : DisplayManager.DisplayListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        // Playback may not go on while an external display is connected.
        override fun onDisplayAdded(displayId: Int) {
            // Reports only while the channel exists and content is open; a display added while no
            // content is open is caught later by open's own check.
            if (channel != null && playerType != PlayerType.NONE && isConnectedExternalDisplay()) {
                notifyError(ResultCode.getResultCode(ResultCode.Prefix.MEDIA_PLAYER, ResultCode.Code.EXTERNAL_DISPLAY))
            }
        }

        override fun onDisplayRemoved(displayId: Int) {}

        // A changed display runs the same check, so a display that becomes a presentation display
        // during playback is also reported.
        override fun onDisplayChanged(displayId: Int) = onDisplayAdded(displayId)
    }

    // The initial view ID depends on a runtime flag.
    private var playerViewId: Int = StringLookup.get(7).let { flag ->
        if (flag >= 0) {
            if (flag != 0) NO_ID else 121
        } else {
            197
        }
    }

    /**
     * Gate for enterPipFromActivity; open and playSettings overwrite it only when their argument
     * is present, and otherwise the earlier value stays.
     */
    private var pipSetting = false
    private var resizeCallback: ResizeCallbackInterface? = null
    private var isOnCompletion = false
    private var isTabletNormalScreen = false
    private var screenStateChanged = false
    /**
     * Last value from backgroundPlayback, passed to playerCallback.closePlayer; open does not
     * reset it.
     */
    private var isInBackgroundPlay = false
    private var isAllAdsCompleted = false
    /**
     * Latest content position from the controller, updated by the position loop and after seeks;
     * Dart gets it divided by 1000, the media session gets it unchanged, and a start-over re-seek
     * returns to it.
     */
    private var latestCurrentPosition = 0
    /**
     * Limits reSeekWithManifestChanged to one re-seek per open; open resets it.
     */
    private var startOverReSeeked = false
    private var isAdLoaded = false
    private var isAdActive = false
    /**
     * Assigned only by setAdViewGroup, and only when a layout exists for the view ID; reading it
     * before that throws.
     */
    lateinit var adViewGroup: ViewGroup

    private val onErrorListener = object : MediaPlayerWrapper.OnErrorListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        override fun onError(what: Int, extra: Int, error: Throwable) {
            // A start-over content whose manifest changed is seeked again once instead.
            if (reSeekWithManifestChanged()) return
            if (what == NEED_TO_REVOKE_PROVISIONING_ERROR) MediaPlayer.revokeProvisioning(context, null)
            // The loop stops first so no position is sent after the error; then the pending open,
            // if there is one, fails with the unknown media player code and is cleared so it
            // cannot be answered twice.
            stopPositionCallback()
            openResult?.error(ResultCode.getResultCode(ResultCode.Prefix.MEDIA_PLAYER, ResultCode.Code.UNKNOWN), error.message, null)
            openResult = null
            // Dart also gets this notification for errors that come after prepared, when
            // openResult is already null.
            notifyError(hashMapOf("what" to what, "extra" to extra, "message" to error.message))
        }
    }

    private val onCompletionListener = object : MediaPlayerWrapper.OnCompletionListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        // Completion goes through notifyPlayerCompletion, which stops the loop before telling
        // Dart.
        override fun onCompletion() = notifyPlayerCompletion()
    }

    private val onAdErrorListener = object : MediaPlayerWrapper.OnAdErrorListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        override fun onAdError(code: Int, message: String) {
            isAdActive = false
            // The code and message go to Dart as one map under the two ad error keys.
            callInvokeMethod(NOTIFY_PLAYER_AD_ERROR, hashMapOf(NOTIFY_PLAYER_AD_ERROR_CODE to code, NOTIFY_PLAYER_AD_ERROR_MESSAGE to message))
        }
    }

    private val onAdEventListener = object : MediaPlayerWrapper.OnAdEventListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        override fun onAdEvent(event: MediaClientAds.Event) {
            isAdLoaded = true
            isAdActive = mediaPlayerController.adIsActive()
            if (event.name == "ALL_ADS_COMPLETED") isAllAdsCompleted = true
            // Every ad event carries the current cue points along with the event name, so Dart
            // need not ask for them separately.
            callInvokeMethod(NOTIFY_PLAYER_AD_EVENT, hashMapOf(NOTIFY_PLAYER_AD_EVENT_TYPE to event.name,
                NOTIFY_PLAYER_AD_EVENT_START_POINTS to mediaPlayerController.adGetCuePoints()))
        }
    }

    private val onVideoSizeChangedListener = object : MediaPlayerWrapper.OnVideoSizeChangedListener {
        init {
            ClassInitializer.onInitialize(javaClass)
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            // The native resize callback gets the size before Dart is told, so resizing does not
            // wait for Dart.
            resizeCallback?.setVideoSize(width, height)
            callInvokeMethod(NOTIFY_VIDEO_SIZE_CHANGED, hashMapOf(WIDTH to width, HEIGHT to height))
        }
    }

    /**
     * Register player handler to flutter engine.
     *
     * @param flutterEngine Flutter engine to register.
     * @param context Activity context.
     * @param playerCallback Player callback.
     */
    fun register(flutterEngine: FlutterEngine, context: Context, playerCallback: PlayerCallback) {
        // Context and callback are stored before the channel exists, so no Dart call can arrive
        // before they are set.
        this.context = context
        this.playerCallback = playerCallback
        // Display changes are delivered on the main handler, the same thread that runs the Dart
        // calls.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).registerDisplayListener(displayListener, handler)
        // The session callback turns transport controls and media buttons into Dart notifications.
        mediaSession = MediaSessionCompat(context, TAG).apply { setCallback(PlayerHandlerMediaSessionCallback(this@PlayerHandler)) }
        // The channel is created last; once its handler is set, Dart calls reach onMethodCall.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_CHANNEL).apply {
            setMethodCallHandler(PlayerHandlerMethodCallHandler(this@PlayerHandler))
        }
    }

    /**
     * Dispatches a call from Dart. A call that fails answers with an error code (see
     * handleInternalException).
     */
    internal fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every handler takes a nullable call and result so that all of them fit one function
        // type; the chosen one runs inside the try below.
        val method: (MethodCall?, MethodChannel.Result?) -> Unit = when (call.method) {
            METHOD_OPEN -> ::open
            METHOD_CLOSE -> ::close
            METHOD_PLAY -> ::play
            METHOD_PAUSE -> ::pause
            METHOD_STOP -> ::stop
            METHOD_SEEK -> ::seek
            METHOD_GET_DURATION -> ::getDuration
            METHOD_PLAY_SETTINGS -> ::playSettings
            METHOD_GET_AUDIO -> ::getAudio
            METHOD_SET_AUDIO -> ::setAudio
            METHOD_SET_SPEED -> ::setSpeed
            METHOD_SELECT_REPRESENTATION -> ::selectRepresentation
            METHOD_MUTE -> ::mute
            METHOD_PIP_ENTER -> ::enterPip
            METHOD_UPDATE_VIEW_ID -> ::updateViewId
            METHOD_REQUEST_AUDIO_FOCUS -> ::setAudioFocus
            METHOD_BACKGROUND_PLAYBACK -> ::backgroundPlayback
            METHOD_AD_SET_DISABLE_PLAYBACK -> ::adSetDisablePlayback
            METHOD_AD_IS_SKIPPABLE -> ::adIsSkippable
            METHOD_AD_IS_ACTIVE -> ::adIsActive
            METHOD_AD_PAUSE -> ::adPause
            METHOD_AD_RESUME -> ::adResume
            METHOD_AD_GET_TRAFFICKING_PARAMETER -> ::adGetTraffickingParameter
            METHOD_AD_GET_CUE_POINTS -> ::adGetCuePoints
            METHOD_AD_GET_DURATION -> ::adGetDuration
            // Both names share one handler, which asks the native side to resize and replies at
            // once; only the fullscreen call changes the tablet flag, which is set when its
            // argument is anything other than true.
            METHOD_TABLET_FULLSCREEN, METHOD_SHOW_CHAT -> { c, r ->
                if (c?.method == METHOD_TABLET_FULLSCREEN) isTabletNormalScreen = c.arguments != true
                screenStateChanged = true
                resizeCallback?.resizeScreen()
                r?.success(null)
            }
            else -> return result.notImplemented()
        }
        // Any exception a handler throws while it runs, such as a failed argument cast, becomes an
        // error reply; exceptions in later listener callbacks are not caught here.
        try {
            method(call, result)
        } catch (e: Exception) {
            handleInternalException(e, result)
        }
    }

    /**
     * Set resize callback.
     *
     * @param callback Resize callback.
     */
    fun setResizeCallback(callback: ResizeCallbackInterface) {
        this.resizeCallback = callback
    }

    /**
     * Add surface holder.
     *
     * @param id View ID.
     * @param holder Surface holder.
     * @param miniPlayerView Mini player view or not.
     */
    fun addSurfaceHolder(id: Int, holder: SurfaceHolder, miniPlayerView: Boolean) {
        // A re-added ID replaces the earlier holder; the surface goes to the controller at once
        // only when its ID is the selected view, and otherwise on the next updateViewId or open.
        holderMap[id] = holder
        miniPlayerViewMap[id] = miniPlayerView
        if (id == playerViewId) setDisplay(id)
    }

    /**
     * Remove surface holder.
     *
     * @param id View ID.
     */
    fun removeSurfaceHolder(id: Int) {
        // The controller is not told, so it keeps whatever display it was given last.
        holderMap.remove(id)
        miniPlayerViewMap.remove(id)
    }

    /**
     * Notify multi window changed.
     *
     * @param multiWindow Is multi window mode.
     */
    fun notifyMultiWindowChanged(multiWindow: Boolean) = callInvokeMethod(METHOD_MULTI_WINDOW_ENTERED, multiWindow)

    /**
     * Notify Pip changed.
     *
     * @param pip Is PiP mode.
     */
    fun notifyPipChanged(pip: Boolean) = callInvokeMethod(METHOD_PIP_ENTERED, pip)

    /**
     * Handle media button events.
     *
     * @param keyCode Key code.
     */
    fun handleMediaButton(keyCode: Int?) {
        // The play and pause keys map to their own status, and play-pause and the headset hook
        // both ask for a toggle; any other key, or null, returns without a call.
        val status = when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> PARAM_CHANGE_STATUS_PLAY
            KeyEvent.KEYCODE_MEDIA_PAUSE -> PARAM_CHANGE_STATUS_PAUSE
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> PARAM_CHANGE_STATUS_PLAY_PAUSE
            else -> return
        }
        // Dropped while no content is open.
        if (playerType != PlayerType.NONE) callInvokeMethod(NOTIFY_CHANGE_PLAY_STATUS, status)
    }

    /**
     * Notify player error.
     *
     * @param arguments Error arguments.
     */
    fun notifyError(arguments: Any?) = callInvokeMethod(NOTIFY_PLAYER_ERROR, arguments)

    /**
     * Enter PiP from activity.
     */
    fun enterPipFromActivity() {
        // PiP is requested only when PiP is allowed, the selected view is not a mini player, no
        // presentation display is connected and the player is playing or paused; the callback's
        // result is not used.
        val status = mediaPlayerController.playerStatus
        if (pipSetting && !isMiniPlayerView() && !isConnectedExternalDisplay() &&
            (status == MediaPlayerController.PlayerStatus.PLAYING || status == MediaPlayerController.PlayerStatus.PAUSE)) {
            playerCallback?.enterPipMode()
        }
    }

    /**
     * Release player instances.
     */
    fun release() = closeHandler()

    /**
     * Add player layout.
     *
     * @param id Layout ID.
     * @param playerLayout Frame layout.
     */
    fun addPlayerLayout(id: Int, playerLayout: FrameLayout) {
        // Unlike addSurfaceHolder, this does not apply the layout at once; it takes effect on the
        // next open or updateViewId for its ID.
        playerLayoutMap[id] = playerLayout
    }

    /**
     * Remove player layout.
     *
     * @param id Layout ID.
     */
    fun removePlayerLayout(id: Int) {
        playerLayoutMap.remove(id)
    }

    private fun close(call: MethodCall?, result: MethodChannel.Result?) {
        // The reply is success whenever closePlayer returns; an exception thrown inside it becomes
        // an error reply through onMethodCall.
        closePlayer()
        result?.success(null)
    }

    /**
     * Opens the content in the arguments map; the reply waits for the prepared notification (or
     * the error). An external display refuses the open.
     */
    private fun open(call: MethodCall?, result: MethodChannel.Result?) {
        // Checked before anything is read or changed, so a refused open leaves the previous
        // content state in place.
        if (isConnectedExternalDisplay()) {
            result?.error(ResultCode.getResultCode(ResultCode.Prefix.MEDIA_PLAYER, ResultCode.Code.EXTERNAL_DISPLAY), null, null)
            return
        }
        // onMethodCall always passes a call, so this return matters only to direct callers; it
        // sends no reply.
        val args = call ?: return
        // A missing quality falls back to the normal mode; the same value goes to the controller
        // now and later to the prepared listener, where it picks the bit rate cap.
        val qualityMode = args.argument<Int>(PARAM_INITIAL_QUALITY) ?: MediaPlayerWrapper.QUALITY_MODE_NORMAL
        val title = args.argument<String>(PARAM_TITLE)
        // Missing numbers become 0 and missing flags become false; the string arguments reach the
        // controller as they are, null included.
        mediaPlayerController.open(
            context, args.argument(PARAM_URI), args.argument(PARAM_ASSERTION), args.argument(PARAM_LICENSE_SERVER_URL),
            qualityMode, args.argument<Int>(PARAM_MAX_BUFFER_DURATION) ?: 0, args.argument(PARAM_AD_TAG_URI),
            args.argument(PARAM_USER_INFO), title, args.argument(PARAM_CRID), args.argument(PARAM_CID),
            args.argument<Boolean>(PARAM_CAN_SEND_QOE) ?: false, args.argument<Boolean>(PARAM_ASSERTION_ENABLED) ?: false
        )
        // Only an open that the controller took resets the content's state.
        playerType = PlayerType.fromString(args.argument<String>(PARAM_PLAYER_TYPE) ?: "") ?: PlayerType.NONE
        pipSetting = args.argument<Boolean>(PARAM_ENABLE_PIP) ?: pipSetting
        // Every per-content flag and the saved position start over for the new content.
        isOnCompletion = false
        isAllAdsCompleted = false
        isAdLoaded = false
        isAdActive = false
        startOverReSeeked = false
        latestCurrentPosition = 0
        // The reply is held here; Dart's open completes only when onPrepared or onError answers
        // it.
        openResult = result
        // Each open installs a new prepared listener that carries this open's quality mode and
        // initial speed; a missing speed becomes 0, which onPrepared does not apply.
        mediaPlayerController.setOnPreparedListener(createOnPreparedListener(qualityMode, args.argument<Int>(PARAM_INITIAL_SPEED) ?: 0))
        // The error, size and ad listeners are the same objects for every open.
        mediaPlayerController.setOnErrorListener(onErrorListener)
        mediaPlayerController.setOnVideoSizeChangedListener(onVideoSizeChangedListener)
        mediaPlayerController.setOnAdEventListener(onAdEventListener)
        mediaPlayerController.setOnAdErrorListener(onAdErrorListener)
        // The surface and ad layout come from the selected view ID; if none is registered yet, the
        // display is null and the ad view group stays as it was.
        setDisplay(playerViewId)
        setAdViewGroup(playerViewId)
        // The session becomes active so that media buttons and transport controls reach it;
        // closePlayer turns it off again.
        mediaSession?.isActive = true
        // A missing title, body or image becomes an empty string for the callback.
        playerCallback?.openPlayer(title ?: "", args.argument(PARAM_BODY) ?: "", args.argument(PARAM_IMG_URI) ?: "")
    }

    private fun play(call: MethodCall?, result: MethodChannel.Result?) {
        isOnCompletion = false
        // The completion listener is passed with every play; the position loop then starts, and
        // the session shows the new status.
        mediaPlayerController.play(onCompletionListener)
        startPositionCallback()
        updatePlaybackState()
        result?.success(null)
    }

    private fun pause(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.pause()
        // Pause and stop both end the position loop, so Dart gets no positions until the next
        // play.
        stopPositionCallback()
        updatePlaybackState()
        result?.success(null)
    }

    private fun stop(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.stop()
        stopPositionCallback()
        updatePlaybackState()
        result?.success(null)
    }

    /** The argument is the position in seconds. */
    private fun seek(call: MethodCall?, result: MethodChannel.Result?) {
        // Each seek gets a new seek-complete listener; the reply goes out at once, and
        // onSeekComplete reports the position later.
        mediaPlayerController.seekTo(call!!.arguments as Int, createOnSeekCompleteListener(), false)
        result?.success(null)
    }

    /** In seconds, as seek takes it. */
    private fun getDuration(call: MethodCall?, result: MethodChannel.Result?) {
        // Integer division drops the fraction, so a duration of 90500 replies 90.
        result?.success(mediaPlayerController.duration / 1000)
    }

    private fun playSettings(call: MethodCall?, result: MethodChannel.Result?) {
        pipSetting = call?.argument<Boolean>(PARAM_PIP_SETTING) ?: pipSetting
        result?.success(null)
    }

    private fun getAudio(call: MethodCall?, result: MethodChannel.Result?) {
        // One map per audio track; its index is the value that setAudio later expects.
        result?.success(mediaPlayerController.audioList.map {
            hashMapOf("index" to it.index, "language" to it.language, "name" to it.name, "channelCount" to it.channelCount)
        })
    }

    /** The argument is an index that getAudio gave. */
    private fun setAudio(call: MethodCall?, result: MethodChannel.Result?) {
        // A missing or non-integer argument throws in the cast, and onMethodCall answers with an
        // error.
        mediaPlayerController.selectTrack(call!!.arguments as Int, null)
        result?.success(null)
    }

    private fun setSpeed(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.setSpeed(call!!.arguments as Int)
        result?.success(null)
    }

    /** The argument is the highest bit rate to play. */
    private fun selectRepresentation(call: MethodCall?, result: MethodChannel.Result?) {
        // This replaces the cap that onPrepared set from the quality mode.
        mediaPlayerController.selectRepresentation(call!!.arguments as Int)
        result?.success(null)
    }

    private fun mute(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.mute(call!!.arguments as Boolean)
        result?.success(null)
    }

    private fun enterPip(call: MethodCall?, result: MethodChannel.Result?) {
        // Posted rather than run directly, so the reply goes out first; success means only that
        // the request was queued, not that PiP started.
        handler.post(PlayerHandlerPipRunnable(this))
        result?.success(null)
    }

    private fun updateViewId(call: MethodCall?, result: MethodChannel.Result?) {
        // A missing ID selects NO_ID; the surface and ad layout for the new ID are then looked up
        // right away.
        playerViewId = call?.argument<Int>(PARAM_VIEW_ID) ?: NO_ID
        setDisplay(playerViewId)
        setAdViewGroup(playerViewId)
        result?.success(null)
    }

    /** true (or no argument) requests audio focus, false gives it up; the reply is whether that worked. */
    private fun setAudioFocus(call: MethodCall?, result: MethodChannel.Result?) {
        // Only a Boolean false gives focus up; true, null or any other value requests it.
        result?.success(if (call?.arguments == false) abandonAudioFocus() else requestAudioFocus())
    }

    private fun adSetDisablePlayback(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.adDisablePlayback = call!!.arguments as Boolean
        result?.success(null)
    }

    private fun adIsSkippable(call: MethodCall?, result: MethodChannel.Result?) {
        result?.success(mediaPlayerController.adIsSkippable())
    }

    private fun adIsActive(call: MethodCall?, result: MethodChannel.Result?) {
        result?.success(mediaPlayerController.adIsActive())
    }

    private fun adPause(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.adPause()
        result?.success(null)
    }

    private fun adResume(call: MethodCall?, result: MethodChannel.Result?) {
        mediaPlayerController.adResume()
        result?.success(null)
    }

    /** true moves playback to the background (PlayerService), false brings it back. */
    private fun backgroundPlayback(call: MethodCall?, result: MethodChannel.Result?) {
        // The flag is stored before the callback runs, so a later closePlayer reports the latest
        // mode.
        isInBackgroundPlay = call!!.arguments as Boolean
        if (isInBackgroundPlay) playerCallback?.enterBackgroundPlayback() else playerCallback?.leaveBackgroundPlayback()
        result?.success(null)
    }

    private fun adGetTraffickingParameter(call: MethodCall?, result: MethodChannel.Result?) {
        result?.success(mediaPlayerController.adTraffickingParameters())
    }

    private fun adGetCuePoints(call: MethodCall?, result: MethodChannel.Result?) {
        result?.success(mediaPlayerController.adGetCuePoints())
    }

    private fun adGetDuration(call: MethodCall?, result: MethodChannel.Result?) {
        result?.success(mediaPlayerController.adGetDuration())
    }

    /** A call in the wrong state (e.g. play before open) answers PG-40001, anything else PG-99999. */
    private fun handleInternalException(e: Exception, result: MethodChannel.Result?) {
        // Controller exceptions, illegal state and null pointers count as wrong-state calls; every
        // other exception, a failed cast included, gets the unknown code.
        val code = if (e is MediaPlayerException || e is IllegalStateException || e is NullPointerException) {
            ResultCode.Code.ILLEGAL_STATE
        } else {
            ResultCode.Code.UNKNOWN
        }
        // The exception message, which may be null, becomes the error message.
        result?.error(ResultCode.getResultCode(ResultCode.Prefix.INTERNAL, code), e.message, null)
    }

    /**
     * Each PiP control becomes one notification with no argument; the media session's play, pause,
     * next and previous all end up here.
     */
    internal fun handlePipController(type: PipControlType) = callInvokeMethod(when (type) {
        PipControlType.PLAY -> NOTIFY_PIP_PLAY
        PipControlType.PAUSE -> NOTIFY_PIP_PAUSE
        PipControlType.FORWARD -> NOTIFY_PIP_FORWARD
        PipControlType.BACK -> NOTIFY_PIP_BACK
    }, null)

    private fun isConnectedExternalDisplay(): Boolean {
        // Without a context there is nothing to check, so no external display is assumed; any
        // presentation-category display counts as external.
        val displayManager = context?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager? ?: return false
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).isNotEmpty()
    }

    /**
     * An ID with no entry counts as not a mini player.
     */
    private fun isMiniPlayerView(): Boolean = miniPlayerViewMap[playerViewId] ?: false

    private fun notifyPlayerCompletion() {
        // The loop stops and the session is updated before Dart hears of the completion.
        isOnCompletion = true
        stopPositionCallback()
        updatePlaybackState()
        callInvokeMethod(NOTIFY_PLAYER_COMPLETION, null)
    }

    /** Start-over contents seek back to the last position once (without a seek-complete notice). */
    private fun reSeekWithManifestChanged(): Boolean {
        // Only the two start-over types are re-seeked, and only once per open; every other error
        // goes through normal reporting.
        if (startOverReSeeked || (playerType != PlayerType.LIVE_START_OVER && playerType != PlayerType.AD_LIVE_START_OVER)) {
            return false
        }
        startOverReSeeked = true
        // No seek listener is given, so onSeekComplete does not run and Dart gets no position for
        // this seek.
        mediaPlayerController.seekTo(latestCurrentPosition, null, true)
        // Returning true tells onError to skip its reporting, so the pending open stays unanswered
        // until prepared or a later error.
        return true
    }

    /**
     * Closes the content: the player, audio focus, media session and the player callback. Before any
     * open there is no player, and the close fails as in the wrong state.
     */
    private fun closePlayer() {
        // The loop stops first, and dropping focus also removes the noisy receiver; the pending
        // open is cleared before the controller closes.
        stopPositionCallback()
        abandonAudioFocus()
        openResult = null
        mediaPlayerController.close()
        mediaSession?.isActive = false
        // playerType returns to NONE before the callback, so any check made from the callback sees
        // no open content.
        playerType = PlayerType.NONE
        playerCallback?.closePlayer(isInBackgroundPlay)
    }

    private fun closeHandler() {
        // Content is closed only if it is open; the display listener, session and channel handler
        // are released in every case, after which Dart calls and notifications stop.
        if (playerType != PlayerType.NONE) closePlayer()
        (context?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?)?.unregisterDisplayListener(displayListener)
        mediaSession?.release()
        mediaSession = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun abandonAudioFocus(): Boolean {
        unregisterNoisyReceiver()
        // The noisy receiver is removed even when no request exists, and with no request the call
        // reports success.
        val request = audioFocusRequest ?: return true
        audioFocusRequest = null
        // The stored request is cleared before the system call, so a second abandon returns true
        // without asking again.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun requestAudioFocus(): Boolean {
        // Each call builds a new gain request for media usage, with the focus listener running on
        // the main handler.
        val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        val attributesBuilder = AudioAttributes.Builder()
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
        // The content type depends on a runtime flag.
        val flag = StringLookup.get(8)
        attributesBuilder.setContentType(
            if (flag >= 0) {
                if (flag != 0) AudioAttributes.CONTENT_TYPE_MUSIC else 111
            } else {
                -8
            }
        )
        builder.setAudioAttributes(attributesBuilder.build())
        builder.setOnAudioFocusChangeListener(audioFocusChangeListener, handler)
        // The request is stored before asking, so abandonAudioFocus can give it up even if this
        // request was not granted.
        audioFocusRequest = builder.build()
        val granted = audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // The noisy receiver is registered only when the request is granted.
        if (granted) {
            registerNoisyReceiver()
        }
        return granted
    }

    private fun registerNoisyReceiver() {
        // Stops a second grant from registering a second receiver.
        if (noisyReceiver != null) return
        noisyReceiver = PlayerHandlerNoisyReceiver(this).also {
            context?.registerReceiver(it, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        }
    }

    private fun unregisterNoisyReceiver() {
        // Unregistered only if one was registered, since unregistering an unknown receiver throws.
        noisyReceiver?.let { context?.unregisterReceiver(it) }
        noisyReceiver = null
    }

    /** The media session (and so the PiP and media controls) follows the player's status. */
    private fun updatePlaybackState() {
        // Playing and paused map to their session states; every other controller status shows as
        // stopped.
        val state = when (mediaPlayerController.playerStatus) {
            MediaPlayerController.PlayerStatus.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            MediaPlayerController.PlayerStatus.PAUSE -> PlaybackStateCompat.STATE_PAUSED
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // The position is the last saved one, and the speed is always given as 1, whatever
        // setSpeed chose.
        mediaSession?.setPlaybackState(PlaybackStateCompat.Builder().setActions(MEDIA_ACTIONS_ALL)
            .setState(state, latestCurrentPosition.toLong(), 1f).build())
    }

    /** Calls Dart on the main thread, as Flutter requires. */
    internal fun callInvokeMethod(method: String, arguments: Any?) {
        // The channel is read when the post runs, so a notification queued before closeHandler is
        // dropped if it runs afterwards.
        handler.post { channel?.invokeMethod(method, arguments) }
    }

    private fun setAdViewGroup(id: Int) {
        // With no layout for the ID, the previous ad view group stays in place.
        val layout = playerLayoutMap[id] ?: return
        adViewGroup = layout
        mediaPlayerController.setAdViewGroup(layout)
    }

    private fun setDisplay(id: Int) {
        // A missing holder passes null.
        mediaPlayerController.setDisplay(holderMap[id])
    }

    private fun startPositionCallback() {
        // Stopping first keeps at most one loop running; the first tick is posted right away and
        // later ones one second apart.
        stopPositionCallback()
        positionRunnable = PlayerHandlerPositionRunnable(this).also { handler.post(it) }
    }

    private fun stopPositionCallback() {
        positionRunnable?.let { handler.removeCallbacks(it) }
        positionRunnable = null
    }

    /** Sends the playing position (the ad's while an ad plays) in seconds, then again a second later. */
    internal fun notifyPlayingPosition() {
        // Returns without rescheduling when the loop has been stopped.
        val runnable = positionRunnable ?: return
        // While an ad plays, the ad's current time is sent as the controller gives it, and the
        // content position is not updated.
        if (mediaPlayerController.adIsActive()) {
            callInvokeMethod(NOTIFY_AD_PLAYING_POSITION, mediaPlayerController.adGetCurrentTime())
        } else {
            latestCurrentPosition = mediaPlayerController.currentPosition
            // A position of 61999 is sent as 61.
            callInvokeMethod(NOTIFY_PLAYING_POSITION, latestCurrentPosition / 1000)
        }
        // The same runnable is posted again, so the loop lasts until stopPositionCallback removes
        // it.
        handler.postDelayed(runnable, 1000)
    }

    /**
     * The content is ready: the quality mode caps the representations, the initial speed (when
     * given) is set, and Dart gets the prepared notification and the open's reply.
     */
    internal fun onPrepared(qualityMode: Int, speed: Int) {
        // DeviceUtil maps the quality mode to a maximum bit rate, which caps the representations.
        mediaPlayerController.selectRepresentation(DeviceUtil.getMaxBitRate(qualityMode))
        // A speed of 0 or less, as when no initial speed was given, leaves the speed unchanged.
        if (speed > 0) mediaPlayerController.setSpeed(speed)
        updatePlaybackState()
        // The open reply comes before the prepared notification, and clearing it stops a later
        // prepare from answering again.
        openResult?.success(null)
        openResult = null
        callInvokeMethod(NOTIFY_PLAYER_PREPARED, null)
    }

    internal fun onSeekComplete() {
        // After a seek, the saved position is refreshed, the session is updated, and Dart gets the
        // new position in seconds.
        latestCurrentPosition = mediaPlayerController.currentPosition
        updatePlaybackState()
        callInvokeMethod(NOTIFY_PLAYING_POSITION, latestCurrentPosition / 1000)
    }

    internal fun onAudioBecomingNoisy() = callInvokeMethod(NOTIFY_AUDIO_BECOMING_NOISY, null)

    private fun createOnPreparedListener(qualityMode: Int, speed: Int): MediaPlayerWrapper.OnPreparedListener {
        return PlayerHandlerPreparedListener(this, qualityMode, speed)
    }

    private fun createOnSeekCompleteListener(): MediaPlayerWrapper.OnSeekCompleteListener {
        return PlayerHandlerSeekCompleteListener(this)
    }
}
