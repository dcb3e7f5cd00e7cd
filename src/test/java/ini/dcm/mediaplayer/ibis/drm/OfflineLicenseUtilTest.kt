/*
 * Saves, looks up and clears licences through fresh OfflineLicenseUtil instances over the same
 * application context, so what one instance saves or clears is seen by the next one. The DRM is a
 * reflection proxy that only records the key set ids passed to restoreKeys.
 */
package ini.dcm.mediaplayer.ibis.drm

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseUtilTest {
    private val context = RuntimeEnvironment.getApplication()
    private val contentUrl = "http://127.0.0.1/content.mpd"
    /**
     * Only the first eight bytes of a PSSH box (size 32, type "pssh") are given; they serve as the
     * key that licences are stored and looked up by.
     */
    private val pssh = byteArrayOf(0, 0, 0, 32, 'p'.code.toByte(), 's'.code.toByte(), 's'.code.toByte(), 'h'.code.toByte())
    private val keySetId = "key-set-1".toByteArray()

    @Test
    fun clearAllLicensesForgetsEveryLicence() {
        OfflineLicenseUtil(context).saveLicense(contentUrl, pssh, keySetId)
        OfflineLicenseUtil(context).clearAllLicenses()
        assertNull(OfflineLicenseUtil(context).getStoredLicense(pssh))
    }

    /** A session restores a Widevine licence by handing the stored key set id to the DRM; none stored, nothing restored. */
    @Test
    fun restoreLicenseHandsTheStoredKeySetIdToTheDrm() {
        val restored = mutableListOf<ByteArray>()
        // The proxy answers every call with null and notes only restoreKeys' second argument, the
        // key set id.
        val drm = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoMediaDrm::class.java)) { _, method, args ->
            if (method.name == "restoreKeys") restored += args[1] as ByteArray
            null
        } as ExoMediaDrm
        val util = OfflineLicenseUtil(context)
        val sessionId = "session".toByteArray()

        // Nothing is stored yet, so the restore reports false, and the single recorded call below
        // shows that restoreKeys was not called here.
        assertFalse(util.restoreLicense(C.WIDEVINE_UUID, drm, sessionId, pssh))
        util.saveLicense(contentUrl, pssh, keySetId)
        assertTrue(util.restoreLicense(C.WIDEVINE_UUID, drm, sessionId, pssh))
        // Exactly one call, made by the restore that came after saving.
        assertEquals(1, restored.size)
        assertArrayEquals(keySetId, restored[0])
    }
}
