package ini.dcm.mediaplayer

import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseUtil
import jp.ne.jalraro.lemino.android.LicenceMediaDrm
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An offline Widevine licence through MediaPlayer, as the download screen gets one: acquireLicense reads the PSSH
 * from a DASH manifest on 127.0.0.1 (src/test/resources/player/drm.mpd), opens a DRM session and POSTs the key
 * request to a licence server on 127.0.0.1. No MediaDrm runs under Robolectric, so LicenceMediaDrm plays the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LicenceMediaDrm::class])
class AcquireLicenseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "widevine init data".toByteArray())
    private val server = LocalServer("/player")

    @After
    fun tearDown() {
        server.stop()
    }

    /** Any status outside 2xx fails with -2024 and hands on the server's response; nothing is stored. */
    @Test
    fun refusedLicenceIsReportedWithTheServersResponse() {
        server.statuses += 403
        val results = LinkedBlockingQueue<Pair<Int, MediaPlayer.OnLicenseAcquiredListener.HttpResponse?>>()
        MediaPlayer.acquireLicense(context, C.WIDEVINE_UUID, "${server.base}/drm.mpd", "${server.base}/licence", null, null) { code, response, _ ->
            results += code to response
        }
        val (code, response) = results.poll(20, TimeUnit.SECONDS)!!
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-2024, code)
        assertEquals(403, response!!.statusCode)
        assertEquals("refused " + LicenceMediaDrm.keyRequest(pssh), String(response.body))
        assertNull(OfflineLicenseUtil(context).getStoredLicense(pssh))
    }
}
