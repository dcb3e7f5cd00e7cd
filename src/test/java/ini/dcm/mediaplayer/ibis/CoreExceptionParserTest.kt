/*
 * Checks that the core exception parser gives an OutOfMemoryError its own error code, -12.
 */
package ini.dcm.mediaplayer.ibis

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreExceptionParserTest {
    private val parser = CoreExceptionParser.getInstance()

    @Test
    fun anOutOfMemoryErrorHasItsCode() {
        assertEquals(-12, parser.parse(OutOfMemoryError()).errorCode)
    }
}
