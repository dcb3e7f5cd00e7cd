/*
 * Tests through-mode polling against a loopback config server. /on returns a full config and /bad
 * returns truncated JSON, and requests counts every request served. The start helper begins one
 * polling round through the "ThroughModeCheckerHandler" channel. It then idles the main looper
 * until the handler sends a single call to Dart, and returns that call's arguments, or null. The
 * tests cover a good primary URL, fallback to the alternative URL, both URLs failing, and an end
 * date already past, which sends null without any request.
 */
package jp.ne.jalraro.lemino.android.through_mode_checker

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.ZonedDateTime

/** Through-mode polling against a config server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ThroughModeCheckerHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    /**
     * Server threads increment the count while the test thread reads it, hence the atomic.
     */
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/on") { reply(it, config(1)) }
        // The body stops after the App key, so it never parses.
        createContext("/bad") { reply(it, "{\"App\": ") }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    init {
        ThroughModeCheckerHandler().register(engine, RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun pollingSendsTheAppConfig() {
        val sent = start("$base/on", "$base/bad", ZonedDateTime.now().plusHours(1))!!
        // The values come from the App section, e.g. SafetyMode 1 arrives as SAFETY_MODE 1.
        assertEquals(1, sent["SAFETY_MODE"])
        assertEquals(0.5, sent["LIMIT_RATE"])
        assertEquals("https://wait.example/app", sent["WAIT_URL"])
    }

    @Test
    fun badReplyFallsBackToTheAlternativeUrl() {
        // The primary fails to parse, so the value comes from the alternative URL.
        assertEquals(1, start("$base/bad", "$base/on", ZonedDateTime.now().plusHours(1))!!["SAFETY_MODE"])
    }

    @Test
    fun badRepliesOnBothUrlsSendNull() {
        assertNull(start("$base/bad", "$base/bad", ZonedDateTime.now().plusHours(1)))
        // One request per URL, with no retry beyond the alternative.
        assertEquals(2, requests.get())
    }

    @Test
    fun pollingAfterTheEndDateSendsNullWithoutAsking() {
        assertNull(start("$base/on", "$base/on", ZonedDateTime.now().minusMinutes(1)))
        // With the end date a minute past, the handler sends null without contacting either URL.
        assertEquals(0, requests.get())
    }

    /** Starts polling once (no duration) and gives back the arguments of the callback sent to Dart. */
    private fun start(url: String, alt: String, end: ZonedDateTime): Map<String, Any?>? {
        val result = RecordingResult()
        // The window opened an hour ago, timeDiff is 0, and no duration key is given, so one round
        // runs.
        val arguments = mapOf(
            "pollingUrl" to url, "pollingUrlAlt" to alt, "timeDiff" to 0,
            "pollingStartDate" to ZonedDateTime.now().minusHours(1).toString(), "pollingEndDate" to end.toString(),
        )
        engine.dartExecutor.call(
            "ThroughModeCheckerHandler", JSMethod.METHOD_CHECK_THROUGH_MODE_START, arguments, result
        )
        // The start call is answered with null at once; the config arrives later as a separate
        // call to Dart.
        assertEquals(listOf(null), result.replies)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s until the first call reaches Dart.
        while (engine.dartExecutor.sentToDart.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return engine.dartExecutor.sentToDart.single().call.arguments as Map<String, Any?>?
    }

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
        requests.incrementAndGet()
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun config(safetyMode: Int): String {
        val app = """{"SafetyMode": $safetyMode, "LimitRate": 0.5, "WaitUrl": "https://wait.example/app"}"""
        // Only App carries values; the other sections are empty objects.
        return """{"App": $app, "Web": {}, "AndTV": {}, "AppleTV": {}, "Hdtv": {}}"""
    }
}
