/*
 * Checks the sliding bandwidth meter against one timed transfer, with Robolectric's simulated
 * clock standing in for real time. Before any sample the meter reports the initial estimate. A
 * finished transfer replaces that estimate, and the playback speed divides it.
 */
package ini.dcm.mediaplayer.ibis

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlidingBandwidthMeterTest {
    @Test
    fun estimatesFromTransfersAndScalesWithSpeed() {
        val meter = SlidingBandwidthMeter.Builder().setInitialBitrateEstimate(123L).build()
        val spec = DataSpec(Uri.parse("http://127.0.0.1/x"))
        val source = com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().createDataSource()
        // No transfer has ended yet, so the value given to the builder is returned unchanged.
        assertEquals(123L, meter.bitrateEstimate)
        meter.onTransferStart(source, spec, true)
        meter.onBytesTransferred(source, spec, true, 100_000)
        // The transfer's duration comes from the shadowed system clock, so moving it forward fixes
        // the elapsed time at exactly 2 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000))
        meter.onTransferEnd(source, spec, true)
        // 100,000 bytes are 800,000 bits, and over 2 s that gives 400,000 bits per second.
        assertEquals(400_000L, meter.bitrateEstimate)
        meter.setPlaybackSpeed(2f)
        // At speed 2 the same estimate is halved, to 200,000.
        assertEquals(200_000L, meter.bitrateEstimate)
        // The byte total does not change with speed.
        assertEquals(100_000L, meter.totalBytes)
    }
}
