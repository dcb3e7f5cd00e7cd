/*
 * Tests the push channel against a local HTTP server that records each request's path, Cookie,
 * X-Token and JSON body. setUp starts the server, points the library's base URLs at it through
 * system properties and registers the handler; tearDown undoes both. Each call goes through the
 * Dart executor and is awaited. Tests cover token versus cookie registration, the consent inquiry,
 * open reports, server and library error codes, and refused arguments. The stored permission flag
 * is read back with APLBase.getPermissionFlag.
 */
package jp.ne.jalraro.lemino.android.apl_push

import android.app.Activity
import com.ixvano.android.library.aplbasepush.APLBase
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AplPushHandlerTest {
    /** What the stand-in push API was sent. */
    class Received(val path: String, val cookie: String?, val token: String?, val body: JSONObject)

    /**
     * Copy-on-write list, because the server thread appends while the test thread reads.
     */
    private val received = CopyOnWriteArrayList<Received>()
    /**
     * When non-null, this is sent verbatim with status 500 instead of the echo.
     */
    @Volatile private var errorReply: String? = null
    @Volatile private var prettyReply = false

    // The push API stand-in: echoes the request body with result "000000000" (indented when
    // prettyReply is set), or sends errorReply with status 500.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context at "/", so every endpoint path reaches this handler and is recorded.
        createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            received.add(Received(exchange.requestURI.path, exchange.requestHeaders.getFirst("Cookie"),
                exchange.requestHeaders.getFirst("X-Token"), body))
            val error = errorReply
            // put changes body in place and returns it, so the recorded Received.body also carries
            // "result".
            val echoed = body.put("result", "000000000")
            // An error reply takes precedence. Otherwise the echo is indented by 2 when
            // prettyReply is set.
            val reply = (error ?: if (prettyReply) echoed.toString(2) else echoed.toString()).toByteArray()
            exchange.sendResponseHeaders(if (error == null) 200 else 500, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)

    @Before
    fun setUp() {
        // The server is a field, so each test instance starts its own on a fresh free port.
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("aplbasepush.BASE_URL", base)
        // Token requests go under /token, as the recorded paths in
        // registersByTokenAndCookieThenInquires show.
        System.setProperty("aplbasepush.BASE_URL_TOKEN", "$base/token")
        // The Activity is built but not created, which is enough for registration here.
        AplPushHandler().register(engine, Robolectric.buildActivity(Activity::class.java).get())
    }

    @After
    fun tearDown() {
        // Cleared so that later tests in the same JVM do not inherit this test's URLs.
        System.clearProperty("aplbasepush.BASE_URL")
        System.clearProperty("aplbasepush.BASE_URL_TOKEN")
        server.stop(0)
    }

    private fun call(method: String, arguments: Map<String, Any>) = RecordingResult().also {
        engine.dartExecutor.call(AplPushHandler.CHANNEL, method, arguments, it)
    }.await()

    /**
     * The base arguments shared by every createInstance. Tests add permissionFlag with a cookie or
     * token to register; without them the call makes an inquiry.
     */
    private val account = mapOf("serviceId" to "SERVICE0001", "registrationId" to "reg-1", "headerAuth" to "auth")

    @Test
    fun indentedRepliesAreRead() {
        // Every reply in this test is indented JSON, to check that multi-line bodies are still
        // read.
        prettyReply = true
        assertEquals(listOf(true), call("createInstance", account + mapOf("permissionFlag" to true, "cookie" to "s=1")).replies)
        assertEquals(1, APLBase.getPermissionFlag(app))
        // No permissionFlag, so this is an inquiry; the reply repeats the flag stored by the
        // registration above.
        assertEquals(listOf(true), call("createInstance", account).replies)
        val open = mapOf("messageId" to "0123456789", "notifiedTime" to "20240102030405", "openedTime" to "20240102030510")
        assertEquals(listOf(null), call("openNotification", open).replies)
    }

    @Test
    fun registersByTokenAndCookieThenInquires() {
        // A token registration goes to the /token base with an X-Token header. The flag is sent as
        // the string "0".
        assertEquals(listOf(false), call("createInstance", account + mapOf("permissionFlag" to false, "token" to "tok")).replies)
        assertEquals("/token/apl-push/1/1.0/regist_push_key", received.last().path)
        assertEquals("tok", received.last().token)
        assertEquals("0", received.last().body.getString("permission_flag"))
        assertEquals(0, APLBase.getPermissionFlag(app))

        // A cookie registration goes to the plain base with the Cookie header, and the stored flag
        // becomes 1.
        assertEquals(listOf(true), call("createInstance", account + mapOf("permissionFlag" to true, "cookie" to "s=1")).replies)
        assertEquals("/apl-push/1/1.0/regist_push_key", received.last().path)
        assertEquals("s=1", received.last().cookie)
        assertEquals(1, APLBase.getPermissionFlag(app))

        // The echoed inquiry carries no flag, so the stored one is reported.
        assertEquals(listOf(true), call("createInstance", account).replies)
        assertEquals("/apl-push/2/1.0/get_concent_info", received.last().path)
        assertEquals("reg-1", received.last().body.getString("registration_id"))
    }

    @Test
    fun reportsNotificationOpen() {
        call("createInstance", account)
        val open = mapOf("messageId" to "0123456789", "notifiedTime" to "20240102030405", "openedTime" to "20240102030510")
        assertEquals(listOf(null), call("openNotification", open).replies)
        val sent = received.last()
        assertEquals("/apl-push/3/1.0/regist_opening_result", sent.path)
        assertEquals("0123456789", sent.body.getString("xAPL_msg_id"))
        assertEquals("20240102030405", sent.body.getString("notified_time"))
        assertEquals("20240102030510", sent.body.getString("opened_time"))
    }

    @Test
    fun serverErrorReachesDart() {
        // A systemErrorCode of "999999999" reaches Dart as "SRV_ERR" plus that code, giving
        // SRV_ERR999999999.
        errorReply = """{"systemErrorCode":"999999999"}"""
        assertEquals("SRV_ERR999999999", call("createInstance", account + mapOf("permissionFlag" to true, "cookie" to "s=1")).errorCode)
        // After the failed registration the stored flag reads 2.
        assertEquals(2, APLBase.getPermissionFlag(app))
        // A body prefixed with "[X21ERROR]" is read from its JSON part; business.responseErrorCode
        // "RA0400001" becomes SRV_ERRRA0400001.
        errorReply = """[X21ERROR]{"errorLevel":"E","business":{"responseErrorCode":"RA0400001"}}"""
        assertEquals("SRV_ERRRA0400001", call("createInstance", account).errorCode)
    }

    @Test
    fun failedCertificateCheckStopsTheRequest() {
        // An https host whose certificate cannot be checked: nothing listens on its port.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("aplbasepush.BASE_URL", "https://127.0.0.1:$closedPort")
        assertEquals("LIB_ERR800000003", call("createInstance", account).errorCode)
    }

    @Test
    fun missingArgumentsAreRefused() {
        // Missing serviceId gives LIB_ERR000000001, and nothing is sent, as the last assertion
        // shows.
        assertEquals("LIB_ERR000000001", call("createInstance", account - "serviceId").errorCode)
        call("createInstance", account)
        // openNotification without messageId is refused the same way.
        assertEquals("LIB_ERR000000001", call("openNotification", mapOf("notifiedTime" to "20240102030405")).errorCode)
        // Only the valid createInstance, an inquiry, reached the server.
        assertEquals(listOf("/apl-push/2/1.0/get_concent_info"), received.map { it.path })
    }
}
