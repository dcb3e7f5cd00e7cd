package ini.dcm.mediaplayer.ibis

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import ini.dcm.mediaplayer.ibis.plugin.Plugin
import ini.dcm.mediaplayer.plugin.JavaPlugin
import ini.dcm.mediaplayer.plugin.NativePluginAdapter
import ini.dcm.mediaplayer.plugin.UserPluginException
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence callback the session uses when a plug-in handles DRM: licences through the plug-in, provisioning to the server. */
@RunWith(RobolectricTestRunner::class)
class PluginDrmCallbackTest {
    private val server = LocalServer()
    private val base = server.base
    private val plugin = JavaPlugin(RuntimeEnvironment.getApplication())
    private val adapter = NativePluginAdapter(plugin)
    private val callback = PluginDrmCallback(adapter, "app.origin")

    @After
    fun stop() = server.stop()

    @Test
    fun keyRequestIsAnsweredThroughThePluginAndARefusalCarriesTheStatus() {
        plugin.configuration.set("plugin.drm.widevine.license.url", "$base/license")
        plugin.configuration.set("plugin.drm.widevine.license.customData", "assertion-1")
        // The plug-in picks the protection with its custom data first (chooseSystem asks it only for what MediaDrm
        // supports, which is nothing under Robolectric); the custom data goes with the request as the assertion.
        adapter.selectResponse(arrayOf(Plugin.KeyResponse(C.WIDEVINE_UUID.toString(), ByteArray(0), null)))
        val info = callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), ""), "pssh".toByteArray())
        assertEquals("200 licence for challenge $base/license", "${info.statusCode} ${String(info.body)} ${info.url}")
        assertEquals("assertion-1", server.requests.single().headers.getFirst("AcquireLicenseAssertion"))

        server.statuses += 403
        try {
            callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), ""), null)
            fail("a refused licence must throw")
        } catch (e: UserPluginException) {
            assertEquals(403, e.errorCode)
        }
    }

    @Test
    fun widevineProvisioningSendsTheRequestInTheUrlAndRetriesAServerError() {
        server.statuses += 500
        val response = callback.executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("signed".toByteArray(), "$base/prov?k=1"))
        assertEquals("licence for ", String(response))
        assertEquals(listOf("/prov?k=1&signedRequest=signed", "/prov?k=1&signedRequest=signed"), server.requests.map { it.uri })
    }
}
