/*
 * Sets the SDK logger's priority to WARN and checks that the facade's error line reaches the log
 * while its info line does not, then that asking the facade for VERBOSE lets no further line
 * through.
 */
package ini.dcm.mediaplayer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediaLogTest {
    @Test
    fun facadeForwardsToTheSdkLoggerWhichStaysSilentWhateverLevelIsAsked() {
        ini.dcm.mediaplayer.ibis.MediaLog.setLogPriority(LogLevel.WARN.value)
        MediaLog.e("MediaLogTest", "shown")
        MediaLog.i("MediaLogTest", "below the priority")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("MediaLogTest").map { it.msg })

        MediaLog.setMinimumLogLevel(LogLevel.VERBOSE)
        MediaLog.e("MediaLogTest", "silenced")
        assertEquals(1, ShadowLog.getLogsForTag("MediaLogTest").size)
    }
}
