/*
 * Checks that, with no PlayReady library present, the agent reports itself unavailable and gives
 * no instance. PlayReadyMediaDrm.create then fails with an instantiation error for the PlayReady
 * scheme and an unsupported-scheme error for Widevine.
 */
package ini.dcm.mediaplayer

import app.drm.playready.PlayReadyMediaDrm
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The PlayReady library is reached by reflection only and is absent here: the agent is null and the engine unsupported. */
@RunWith(RobolectricTestRunner::class)
class PlayReadyAgentTest {
    @Test
    fun withoutThePlayReadyLibraryThereIsNoAgentAndNoEngine() {
        assertFalse(PlayReadyAgent.isAvailable())
        assertNull(PlayReadyAgent.getInstance(RuntimeEnvironment.getApplication()))
        val error = runCatching { PlayReadyMediaDrm.create(C.PLAYREADY_UUID) }.exceptionOrNull() as UnsupportedDrmException
        assertEquals(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, error.reason)
        // The two schemes fail with different reasons, so the two failures can be told apart.
        val wrongScheme = runCatching { PlayReadyMediaDrm.create(C.WIDEVINE_UUID) }.exceptionOrNull() as UnsupportedDrmException
        assertEquals(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, wrongScheme.reason)
    }
}
