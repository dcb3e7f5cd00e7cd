/*
 * Polls a JSON endpoint on a timer between the start and end times given in a TMRequest, and
 * pushes each result to Flutter over a method channel. start cancels any earlier timer and stores
 * the context, which also serves as the running flag. It then schedules a java.util.Timer task
 * from an IO coroutine. Each run compares the server-adjusted time with the end date, fetches the
 * primary URL and falls back to the alternate one. It then posts either the decoded TMResponse
 * fields or a null argument to the channel on the main looper. stopDownload clears the context and
 * cancels the timer, so a task already running exits on its next run.
 */
package jp.ne.jalraro.lemino.android.through_mode_checker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import loader.StringLookup
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

/**
 * The request is read once at construction, and ZonedDateTime.parse throws DateTimeParseException
 * if either date string does not parse.
 */
class ThroughModeChecker ( methodChannel: MethodChannel, request: TMRequest ) {

    /**
     * This is non-null only between start and stopDownload, and each timer run checks it before
     * polling.
     */
    private var mContext: Context? = null
    private var timer: Timer? = null
    /**
     * This starts as the shared companion clock, and start swaps in a fresh system-default-zone
     * clock.
     */
    private var currentClock: Clock = systemClock
    private val mMethodChannel: MethodChannel = methodChannel

    private val pollingUrl: String = request.pollingUrl
    private val pollingUrlAlt: String = request.pollingUrlAlt
    private val pollingStartDate: ZonedDateTime = request.pollingStartDate.toDate()
    private val pollingEndDate: ZonedDateTime = request.pollingEndDate.toDate()
    /**
     * This is the number of seconds between polls, and a non-numeric string becomes null, which
     * means a single poll.
     */
    private val pollingDuration: Long? = request.pollingDuration.toLongOrNull()
    /**
     * This is the number of seconds added to device time to approximate server time, and a
     * negative value moves it back.
     */
    private val timeDiff: Long = request.timeDiff

    fun start(context: Context) {
        stopDownload()
        currentClock = Clock.systemDefaultZone()
        mContext = context
        CoroutineScope(Dispatchers.IO).launch {
            startDownload()
        }
    }

    private fun startDownload() {
        val task = object : TimerTask() {
            override fun run() {
                // Stopped in the meantime
                if (mContext == null) {
                    timer?.cancel()
                    return
                }
                // Server-adjusted time: the device clock shifted by timeDiff seconds, for the end
                // check.
                val now = ZonedDateTime.now(currentClock).plusSeconds(timeDiff)
                if (now.isAfter(pollingEndDate)) {
                    Log.d(TAG, "polling finished")
                    timer?.cancel()
                    mMethodChannel.invokeMethod()
                    return
                }
                // Any exception from the primary fetch or its JSON decode triggers one try of the
                // alternate URL. If both fail, Dart gets null for this round while the timer keeps
                // firing.
                val response = try {
                    checkThroughMode(pollingUrl, now)
                } catch (e: Exception) {
                    Log.w(TAG, "polling failed, trying alternative url", e)
                    try {
                        checkThroughMode(pollingUrlAlt, now)
                    } catch (e2: Exception) {
                        Log.w(TAG, "alternative polling failed", e2)
                        mMethodChannel.invokeMethod()
                        return
                    }
                }
                mMethodChannel.invokeMethod(response)
            }
        }

        val now = ZonedDateTime.now(currentClock).plusSeconds(timeDiff)
        // If the start is 30 s after the adjusted now, the delay is 30000 ms. A start already past
        // gives a negative value, which is clamped to 0 so the first poll runs immediately.
        val delay = Duration.between(now, pollingStartDate).toMillis().coerceAtLeast(0)
        // A pollingDuration of "5" gives 5000 ms, while null or 0 gives 0, which selects the
        // one-shot schedule below.
        val interval = (pollingDuration ?: 0) * 1000

        timer?.cancel()
        // A new Timer is needed because a cancelled Timer throws IllegalStateException on
        // schedule.
        timer = Timer()
        if (interval > 0) {
            timer?.schedule(task, delay, interval)
        } else {
            timer?.schedule(task, delay)
        }
    }

    private fun checkThroughMode(pollingUrl: String, zoneDateTime: ZonedDateTime): TMResponse {
        val body = downloadFile(pollingUrl)
        // Malformed JSON throws here, and the caller treats that as a failed poll.
        return Json.decodeFromString(TMResponse.serializer(), body)
    }

    private fun downloadFile(url: String): String {
        // Both timeouts are 10 s, and an error HTTP status makes inputStream throw an IOException.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIME_OUT
        connection.readTimeout = TIME_OUT
        try {
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun MethodChannel.invokeMethod(response: TMResponse) {
        // The post is needed because Flutter method channel calls must run on the platform main
        // thread, while this code runs on the Timer thread.
        Handler(Looper.getMainLooper()).post {
            this.invokeMethod(
                THROUGH_MODE_FETCH_CALLBACK, mapOf(
                    SAFETY_MODE to response.app.safetyMode,
                    LIMIT_RATE to response.app.limitRate,
                    WAIT_URL to response.app.waitUrl,
                    THROUGH_URL to response.app.throughUrl,
                    THROUGH_PLAY_URL_DASH to response.app.throughPlayUrlDash,
                    THROUGH_PLAY_URL_HLS to response.app.throughPlayUrlHls,
                )
            )
        }
    }

    fun stopDownload() {
        // Clearing the context first lets a task that is already running see null and cancel the
        // timer itself.
        mContext = null
        timer?.cancel()
        timer = null
    }

    private fun MethodChannel.invokeMethod() {
        Handler(Looper.getMainLooper()).post {
            this.invokeMethod(THROUGH_MODE_FETCH_CALLBACK, null)
        }
    }

    private fun String.toDate(): ZonedDateTime {
        return ZonedDateTime.parse(this)
    }

    companion object {
        private val TAG = "ThroughModeChecker"

        private val TIME_OUT = 10000
        private val systemClock: Clock = Clock.systemDefaultZone()

        private val SAFETY_MODE = StringLookup.get("SAFETY_MODE")
        private val LIMIT_RATE = StringLookup.get("LIMIT_RATE")
        private val THROUGH_URL = StringLookup.get("THROUGH_URL")
        private val THROUGH_PLAY_URL_DASH = StringLookup.get("THROUGH_PLAY_URL_DASH")
        private val THROUGH_PLAY_URL_HLS = StringLookup.get("THROUGH_PLAY_URL_HLS")
        private const val THROUGH_MODE_FETCH_CALLBACK = ""
        private val WAIT_URL = StringLookup.get("WAIT_URL")
    }
}
