/*
 * Bridges one Flutter platform view to the Google Cast SDK: it shows a media-route button as the
 * view and drives the current cast session over a per-view MethodChannel. Calls from Dart arrive
 * in onMethodCall, which routes them to private helpers that reach the device through
 * sessionManager.currentCastSession.remoteMediaClient, looked up again on every call rather than
 * cached. Events flow the other way: session, player-status, progress, queue, metadata and
 * custom-message callbacks each push a chromeCast# method back to Dart, and each remote request
 * registers this object as its completion listener. Session, progress, status and message
 * callbacks are attached only after Dart sends chromeCast#addSessionListener, and the media and
 * message ones bind to whichever session exists at that moment.
 */
package it.valvanex.flutter_video_cast

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.ContextThemeWrapper
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.images.WebImage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject

/**
 * One instance serves as the listener for the session manager, the remote media client, the cast
 * session's message callbacks and every pending result, so the callbacks below cannot tell which
 * registration or request fired them.
 */
class ChromeCastController(messenger: BinaryMessenger, viewId: Int, context: Context) :
    RemoteMediaClient.ProgressListener,
    RemoteMediaClient.Callback(),
    PlatformView,
    MethodChannel.MethodCallHandler,
    SessionManagerListener<Session>,
    Cast.MessageReceivedCallback,
    PendingResult.StatusListener {

    companion object {
        const val TAG = "ChromeCastController"
    }

    /**
     * The name embeds viewId, so each platform view instance talks over its own channel and the
     * Dart side must build the same name.
     */
    private val channel: MethodChannel
    /**
     * Null when no shared CastContext is available; then every ?. chain in this class
     * short-circuits, commands do nothing and the getters fall back to false, null, 0.0 or "".
     */
    private val sessionManager: SessionManager?
    private val chromeCastButton: MediaRouteButton

    init {
        channel = MethodChannel(messenger, "flutter_video_cast/chromeCast_$viewId")
        // Wrapping the context applies the AppCompat NoActionBar theme to the button whatever the
        // host activity's theme is.
        chromeCastButton =
            MediaRouteButton(ContextThemeWrapper(context, R.style.Theme_AppCompat_NoActionBar))
        sessionManager = CastContext.getSharedInstance()?.sessionManager


        // Binds the button's route selection to the shared CastContext, so tapping it offers cast
        // devices and starts sessions that the session manager then reports here.
        CastButtonFactory.setUpMediaRouteButton(context, chromeCastButton)
        chromeCastButton.setBackgroundColor(Color.TRANSPARENT)
        channel.setMethodCallHandler(this@ChromeCastController)
    }

    override fun getView(): MediaRouteButton {
        return chromeCastButton
    }

    /**
     * Resume failure, ending, resuming and suspension are only logged; Dart receives nothing for
     * these four transitions.
     */
    override fun onSessionResumeFailed(session: Session, error: Int) {
        log("onSessionResumeFailed session:$session, $error")
    }

    override fun onSessionEnding(session: Session) {
        log("onSessionEnding session:$session")
    }

    override fun onSessionResuming(session: Session, sessionId: String) {
        log("onSessionResuming session:$session, $sessionId")
    }

    override fun onSessionSuspended(session: Session, reason: Int) {
        log("onSessionSuspended session:$session, $reason")
    }

    /**
     * The friendly name is null when the session is not a CastSession or has no device, and that
     * null is still sent; the started, starting, resumed and failed handlers below follow the same
     * pattern.
     */
    override fun onSessionEnded(session: Session, error: Int) {
        val castSession = session as? CastSession
        val name: String? = castSession?.castDevice?.friendlyName
        channel.invokeMethod("chromeCast#didEndSession", name)
    }

    override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
        val castSession = session as? CastSession
        val name: String? = castSession?.castDevice?.friendlyName
        channel.invokeMethod("chromeCast#didResumedSession", name)
        log("onSessionResumed session:$session, $wasSuspended")
    }

    override fun onSessionStarted(session: Session, sessionId: String) {
        val castSession = session as? CastSession
        val name: String? = castSession?.castDevice?.friendlyName
        channel.invokeMethod("chromeCast#didStartSession", name)
    }

    override fun onSessionStarting(session: Session) {
        val castSession = session as? CastSession
        val name: String? = castSession?.castDevice?.friendlyName
        channel.invokeMethod("chromeCast#willStart", name)
        log("onSessionStarting session:$session")
    }

    override fun onSessionStartFailed(session: Session, error: Int) {
        val castSession = session as? CastSession
        val name: String? = castSession?.castDevice?.friendlyName
        channel.invokeMethod("chromeCast#didFailToStart", name)
        log("onSessionStartFailed session:$session, $error")
    }

    /**
     * Every command replies success(null) at once, before the cast request finishes; the real
     * outcome reaches Dart later through onComplete. A method name not listed here falls through
     * without any reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "chromeCast#addSessionListener" -> {
                // Both steps act only on the session current at this moment; with no session, just
                // the session-manager listener is added.
                addSessionListener()
                registerCustomMessageChannel()
                result.success(null)
            }
            "chromeCast#removeSessionListener" -> {
                removeSessionListener()
                removeCustomMessageChannel()
                result.success(null)
            }
            "chromeCast#loadMedia" -> {
                loadMedia(call.arguments)
                result.success(null)
            }
            "chromeCast#play" -> {
                play()
                result.success(null)
            }
            "chromeCast#pause" -> {
                pause()
                result.success(null)
            }
            "chromeCast#seek" -> {
                seek(call.arguments)
                result.success(null)
            }
            "chromeCast#stop" -> {
                stop()
                result.success(null)
            }
            "chromeCast#isConnected" -> result.success(isConnected)

            "chromeCast#isPlaying" -> result.success(isPlaying)
            "chromeCast#getFriendlyName" -> result.success(friendlyName)
            "chromeCast#getModelName" -> result.success(modelName)
            "chromeCast#getStreamDuration" -> result.success(streamDuration)
            "chromeCast#getStreamPosition" -> result.success(streamPosition)
            "chromeCast#wait" -> result.success(null)
            "chromeCast#queueAppendItem" -> {
                queueAppendItem(call.arguments)
                result.success(null)
            }
            "chromeCast#queueMedia" -> {
                queueMedia(call.arguments)
                result.success(null)
            }
            "chromeCast#sendMessage" -> {
                sendMessage(call.arguments)
                result.success(null)
            }
            "chromeCast#getCustomData" -> result.success(customData)
            "chromeCast#getPlayerState" -> result.success(playerState)
        }
    }

    private fun addSessionListener() {
        sessionManager?.addSessionManagerListener(this)
        // The 1000 ms interval sets how often onProgressUpdated fires. These two registrations
        // bind to the remote media client present now, and no handler shown here repeats them when
        // a new session starts later.
        sessionManager?.currentCastSession?.remoteMediaClient?.addProgressListener(this, 1000)
        sessionManager?.currentCastSession?.remoteMediaClient?.registerCallback(this)
    }

    private fun registerCustomMessageChannel() {
        log("start registerCustomMessageChannel")
        val castSession = sessionManager?.currentCastSession
        val namespace = namespace
        if (castSession != null) {
            try {
                // Any exception from the SDK is caught and only passed to throwableLog, so Dart
                // still gets success.
                castSession.setMessageReceivedCallbacks(namespace, this)
            } catch (e: Exception) {
                throwableLog("Error registerCustomMessageChannel", e)
            }
        }
    }

    private fun removeCustomMessageChannel() {
        log("start removeCustomMessageChannel")
        val castSession = sessionManager?.currentCastSession
        val namespace = namespace
        if (castSession != null) {
            try {
                castSession.removeMessageReceivedCallbacks(namespace)
            } catch (e: Exception) {
                throwableLog("Error removeCustomMessageChannel", e)
            }
        }
    }

    /**
     * Undoes addSessionListener in reverse order, but against the session current now, which need
     * not be the one whose client was registered.
     */
    private fun removeSessionListener() {
        sessionManager?.currentCastSession?.remoteMediaClient?.unregisterCallback(this)
        sessionManager?.currentCastSession?.remoteMediaClient?.removeProgressListener(this)
        sessionManager?.removeSessionManagerListener(this)
    }

    private val playerState: Int?
        get() = sessionManager?.currentCastSession?.remoteMediaClient?.playerState

    /**
     * Expects arguments["queueItem"] to be a map holding title, imageUrl, crid, duration,
     * resumePosition and customData; a missing key or wrong type makes a cast throw before
     * anything is sent.
     */
    private fun queueAppendItem(arguments: Any) {
        log("start queueAppendItem")
        if (arguments is Map<*, *>) {
            val arg = arguments["queueItem"] as Map<*, *>

            val title = arg["title"] as String
            val imageUrl = arg["imageUrl"] as String
            val contentId = arg["crid"] as String
            arg["duration"] as Double
            val resumePosition = arg["resumePosition"] as Double
            val customData = arg["customData"] as Map<*, *>
            // customData becomes the item's custom JSON, which customData and onMetadataUpdated
            // read back later.
            val customJson: JSONObject? = JSONObject(customData)

            log("title = $title")
            log("contentId = $contentId")
            log("resumePosition = $resumePosition")

            val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            movieMetadata.putString(MediaMetadata.KEY_TITLE, title)
            // The image is declared as 480x270 pixels regardless of its actual size.
            movieMetadata.addImage(WebImage(Uri.parse(imageUrl), 480, 270))

            val mediaInfo = MediaInfo.Builder(contentId)
                .setMetadata(movieMetadata)
                .setCustomData(customJson)
                .build()

            val mediaQueueItem = MediaQueueItem.Builder(mediaInfo)
                .setAutoplay(true)
                .setPreloadTime(5.0)
                .setStartTime(resumePosition)
                .build()

            // Appended after the last queue item with no custom data; completion is reported
            // through onComplete.
            val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.queueAppendItem(mediaQueueItem, null)
            pendingResult?.addStatusListener(this@ChromeCastController)
        }
    }

    private fun queueMedia(arguments: Any) {
        log("start queueMedia")
        if (arguments is Map<*, *>) {
            // A missing or non-list value becomes an empty list, which is still passed to
            // queueLoad as an empty array.
            val arg = arguments["queueItems"] as? List<*>

            log("queueItems size = "  + arg?.size)

            // Start offset for the whole queue load, in milliseconds, unlike the per-item start
            // times in seconds.
            var realResumePosition = 0L
            val queueItems: Array<MediaQueueItem> = arg.orEmpty().mapIndexed {
                index: Int, item: Any? ->
                val queueItem: Map<*, *> = item as Map<*, *>
                log("queueItem " + queueItem.values.joinToString(":"))

                val title = queueItem["title"] as String
                val subTitle = queueItem["subTitle"] as String
                val imageUrl = queueItem["imageUrl"] as String
                val contentId = queueItem["crid"] as String
                var duration = queueItem["duration"] as Double
                val resumePosition = queueItem["resumePosition"] as Double
                val customData = queueItem["customData"] as Map<*, *>
                val customJson: JSONObject? = JSONObject(customData)

                // A zero duration becomes -1.0; only live items use duration, as their playback
                // duration.
                if (duration == 0.0) {
                    duration = -1.0
                }

                log("title = $title, $subTitle")
                log("contentId = $contentId")
                log("resumePosition = $resumePosition")

                if (index == 0) {
                    // Only the first item sets the load offset; the fraction is dropped before
                    // scaling, so 12.7 seconds becomes 12 then 12000 ms.
                    realResumePosition = resumePosition.toLong() * 1000
                }

                log("playPosition = $realResumePosition")

                val mediaQueueItem: MediaQueueItem
                // An item counts as live only when customData["playbackType"] equals the SDK
                // constant STREAM_TYPE_LIVE; any other value or absence takes the buffered branch.
                if (customData["playbackType"] == MediaInfo.STREAM_TYPE_LIVE) {
                    //Live(linear) stream customization
                    val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW)
                    movieMetadata.putString(MediaMetadata.KEY_TITLE, title)
                    movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle)
                    movieMetadata.addImage(WebImage(Uri.parse(imageUrl), 480, 270))

                    val mediaInfo = MediaInfo.Builder(contentId)
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setMetadata(movieMetadata)
                        .setCustomData(customJson)
                        .build()

                    // Live items get no start time; a positive playback duration limits how long
                    // the item plays before the queue moves on.
                    mediaQueueItem = MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(true)
                        .setPreloadTime(5.0)
                        .setPlaybackDuration(duration)
                        .build()

                    // Any live item, at any index, resets the offset to 0, so a first-item resume
                    // offset survives only if no item in the list is live.
                    realResumePosition = 0
                } else {
                    //VOD stream customization
                    val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
                    movieMetadata.putString(MediaMetadata.KEY_TITLE, title)
                    movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle)
                    movieMetadata.addImage(WebImage(Uri.parse(imageUrl), 480, 270))

                    val mediaInfo = MediaInfo.Builder(contentId)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(movieMetadata)
                        .setCustomData(customJson)
                        .build()

                    mediaQueueItem = MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(true)
                        .setPreloadTime(5.0)
                        .setStartTime(resumePosition)
                        .build()
                }
                return@mapIndexed mediaQueueItem
            }.toTypedArray()

            log("items size = " + queueItems.size)
            // Playback starts at index 0 with repeat off, from realResumePosition milliseconds,
            // and no queue custom data.
            val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.queueLoad(
                queueItems,
                0,
                MediaStatus.REPEAT_MODE_REPEAT_OFF,
                realResumePosition,
                null
            )
            pendingResult?.addStatusListener(this@ChromeCastController)
        }
    }

    private fun loadMedia(arguments: Any) {
        if (arguments is Map<*, *>) {
            val url = arguments["url"] as? String
            // Only the URL is set on the media info, and load options are left at their defaults.
            val mediaInfo = MediaInfo.Builder(url).build()
            val mediaLoadOptions = MediaLoadOptions.Builder().build()
            val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.load(
                mediaInfo,
                mediaLoadOptions
            )
            pendingResult?.addStatusListener(this)
        }
    }

    private fun play() {
        val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.play()
        pendingResult?.addStatusListener(this)
    }

    private fun pause() {
        val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.pause()
        pendingResult?.addStatusListener(this)
    }

    private fun seek(arguments: Any) {
        if (arguments is Map<*, *>) {
            // Relative mode applies only when the value is exactly Boolean true; anything else
            // seeks to an absolute position.
            val relative = java.lang.Boolean.TRUE == arguments["relative"]
            var interval = arguments["interval"] as? Double
            // Dart sends seconds and the SDK seeks in milliseconds, so 10.0 becomes 10000.0.
            interval = if (interval == null) null else interval * 1000
            if (relative) {
                interval = if (interval != null) {
                    val mediaStatus =
                        sessionManager?.currentCastSession?.remoteMediaClient?.mediaStatus
                    // With no media status the current position counts as 0. Example: interval
                    // 10.0 relative at position 30000 ms seeks to 40000 ms.
                    val currentPosition = mediaStatus?.streamPosition ?: 0
                    interval + currentPosition
                } else {
                    null
                }
            }
            // A missing interval seeks to position 0 in both modes.
            val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.seek(interval?.toLong() ?: 0)
            pendingResult?.addStatusListener(this)
        }
    }

    private fun stop() {
        val pendingResult = sessionManager?.currentCastSession?.remoteMediaClient?.stop()
        pendingResult?.addStatusListener(this)
    }

    /**
     * Each getter reads the current session afresh and defaults to false or null when any link in
     * the chain is missing.
     */
    private val isConnected: Boolean
        get() = sessionManager?.currentCastSession?.isConnected ?: false
    private val isPlaying: Boolean
        get() = sessionManager?.currentCastSession?.remoteMediaClient?.isPlaying ?: false
    private val friendlyName: String?
        get() = sessionManager?.currentCastSession?.castDevice?.friendlyName

    private val modelName: String?
        get() = sessionManager?.currentCastSession?.castDevice?.modelName

    /**
     * Returns the current media's custom data as a JSON string, or "" when there is no media, no
     * custom data or an exception.
     */
    private val customData: String
        get() {
            try {
                val mediaInfo = sessionManager?.currentCastSession?.remoteMediaClient?.mediaInfo

                val customDataJson: JSONObject? = mediaInfo?.customData

                if (customDataJson != null) {
                    return customDataJson.toString()
                }
            } catch (error: Exception) {
                return ""
            }

            return ""
        }

    /**
     * Milliseconds converted to seconds as a Double, so 125000 ms returns 125.0; with no session
     * the result is 0.0.
     */
    private val streamDuration: Double
        get() = (sessionManager?.currentCastSession?.remoteMediaClient?.streamDuration?.toDouble() ?: 0.0) / 1000
    private val streamPosition: Double
        get() {
            return (mediaStatus?.streamPosition?.toDouble() ?: 0.0) / 1000
        }
    private val mediaStatus: MediaStatus?
        get() = sessionManager?.currentCastSession?.remoteMediaClient?.mediaStatus

    /**
     * The single custom namespace shared by registering, removing, sending and filtering messages.
     */
    private val namespace: String
        get() = "urn:x-cast:jp.ne.jalraro.lemino.castMessage"

    private fun sendMessage(arguments: Any) {
        if (arguments is Map<*, *>) {
            val message = arguments["message"] as? String
            val castSession = sessionManager?.currentCastSession
            log("sendMessage: namespace=$namespace, message=$message")

            // Nothing happens without a session, and the send's result is not observed, so
            // onComplete is not involved.
            castSession?.sendMessage(namespace, message)
        }
    }

    override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
        log("onMessageReceived")
        // Messages on any other namespace are ignored.
        if (namespace == this.namespace) {
            log("message = $message")
            channel.invokeMethod("chromeCast#messageDidReceived", message)
        }
    }

    /**
     * Sends the current queue item's id, and nothing when no item is current.
     */
    override fun onQueueStatusUpdated() {
        val mediaItem = sessionManager?.currentCastSession?.remoteMediaClient?.currentItem
        if (mediaItem != null) {
            val itemId = mediaItem.itemId
            channel.invokeMethod("chromeCast#queueStatusDidUpdated", itemId)
        }
    }

    /**
     * Forwards the SDK player state as an Int, or null when there is no session or client.
     */
    override fun onStatusUpdated() {
        val status = sessionManager?.currentCastSession?.remoteMediaClient?.playerState
        log("onStatusUpdated: status = $status")
        channel.invokeMethod("chromeCast#playerStatusDidUpdated", status)
    }

    override fun onMetadataUpdated() {
        val mediaInfo = sessionManager?.currentCastSession?.remoteMediaClient?.mediaInfo
        val title = mediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)
        val custom = mediaInfo?.customData
        // optString with a null fallback yields null when the key is absent from the custom data.
        val castId = custom?.optString("crid", null)
        val token = custom?.optString("playToken", null)

        // Dart is notified only when both title and crid exist; playToken may still be null in the
        // map.
        if (title != null && castId != null) {
            val arg = mapOf<String, String?>("title" to title, "crid" to castId, "playToken" to token)
            channel.invokeMethod("chromeCast#metadataDidUpdated", arg)
        }
    }

    /**
     * Integer division truncates to whole seconds, so 65432 ms sends 65.
     */
    override fun onProgressUpdated(progress: Long, duration: Long) {
        val position = (progress / 1000)
        log("onProgressUpdated: position = $position")
        channel.invokeMethod("chromeCast#progressDidUpdated", position)
    }

    /**
     * Only successful results reach Dart. A failed status sends nothing.
     */
    override fun onComplete(status: Status) {
        // This listener is attached to the results of load, play, pause, seek, stop, queueLoad and
        // queueAppendItem, and the call to Dart carries no argument naming which one finished.
        if (status != null) {
            if (status.isSuccess) {
                channel.invokeMethod("chromeCast#requestDidComplete", null)
            }
        }
    }

    /**
     * Nothing is released here, so listeners and message callbacks are removed only through
     * chromeCast#removeSessionListener.
     */
    override fun dispose() {}
    private fun log(info: String) {}

    private fun throwableLog(info: String, throwable: Throwable) {}

}
