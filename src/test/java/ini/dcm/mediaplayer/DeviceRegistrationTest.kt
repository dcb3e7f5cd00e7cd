/*
 * Robolectric tests of DeviceRegistration against a local HttpServer whose /register context
 * records the query string and answers with a chosen status. The register helper turns the
 * callback into a value: true on success, the exception on error, or "canceled" for an error with
 * no exception. It returns that value together with the query.
 */
package ini.dcm.mediaplayer

import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun register(status: Int): Pair<String?, Any?> {
        var query: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/register") { ex ->
            query = ex.requestURI.query
            ex.sendResponseHeaders(status, -1); ex.close()
        }
        server.start()
        try {
            var outcome: Any? = null
            DeviceRegistration.register(context, object : DeviceRegistration.Callback {
                override fun onSuccess() { outcome = true }
                override fun onError(reason: Exception?) { outcome = reason ?: "canceled" }
            }, Uri.parse("http://127.0.0.1:${server.address.port}/register"), "cid1", null)
            val end = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, advancing the main looper 200 ms a round so that posted
            // callbacks run; on timeout outcome stays null.
            while (outcome == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10)
            }
            return Pair(query, outcome)
        } finally {
            // Stopped in finally, so a failed wait still frees the port.
            server.stop(0)
        }
    }

    @Test
    fun registersWithLocalServiceOnce() {
        // Reset first, so isRegistered reflects only this test's registration.
        DeviceRegistration.reset(context)
        val (query, outcome) = register(200)
        assertEquals(true, outcome)
        assertTrue(query!!.contains("cid1"))
        assertTrue(DeviceRegistration.isRegistered(context))
    }

    @Test
    fun serverErrorReportsFailureAndStaysUnregistered() {
        DeviceRegistration.reset(context)
        assertTrue(register(500).second is java.io.IOException)
        assertFalse(DeviceRegistration.isRegistered(context))
    }
}
