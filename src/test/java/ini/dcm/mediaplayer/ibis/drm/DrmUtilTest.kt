/*
 * Each test wraps a hand-built system payload in a PSSH box with PsshAtomUtil. It then checks that
 * DrmUtil.parseKeyId returns the key id placed in the payload, or null when asked about a
 * different system.
 */
package ini.dcm.mediaplayer.ibis.drm

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID

/** A session names its key by the key id that DrmUtil reads from the content's PSSH box. */
@RunWith(RobolectricTestRunner::class)
class DrmUtilTest {
    private val keyId = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")
    /**
     * Writes the UUID as its 16 big-endian bytes, most significant half first.
     */
    private fun uuidBytes(uuid: UUID) = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    @Test
    fun widevineKeyIdIsProtobufField2() {
        // In protobuf encoding, 0x12 is field 2 with a length-delimited wire type, and the next
        // byte gives a length of 16.
        val pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, byteArrayOf(0x12, 16) + uuidBytes(keyId))
        assertEquals(keyId, DrmUtil.parseKeyId(C.WIDEVINE_UUID, pssh))
        // Asking for PlayReady on a Widevine box yields no key id.
        assertNull(DrmUtil.parseKeyId(C.PLAYREADY_UUID, pssh))
    }

    @Test
    fun playReadyKeyIdIsTheHeadersKidInGuidByteOrder() {
        // In GUID byte order the first three groups are little-endian, so the bytes at 0–4, 4–6
        // and 6–8 are each reversed.
        val guid = uuidBytes(keyId).also {
            it.reverse(0, 4); it.reverse(4, 6); it.reverse(6, 8)
        }
        val xml = "<WRMHEADER><DATA><KID>${Base64.getEncoder().encodeToString(guid)}</KID></DATA></WRMHEADER>"
            .toByteArray(Charsets.UTF_16LE)
        // The header holds a 4-byte total length, a record count of 1, a record type of 1 and the
        // record length, which make up the 10 bytes ahead of the UTF-16LE XML.
        val header = ByteBuffer.allocate(10 + xml.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(10 + xml.size).putShort(1).putShort(1).putShort(xml.size.toShort()).put(xml).array()
        assertEquals(keyId, DrmUtil.parseKeyId(C.PLAYREADY_UUID, PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, header)))
    }
}
