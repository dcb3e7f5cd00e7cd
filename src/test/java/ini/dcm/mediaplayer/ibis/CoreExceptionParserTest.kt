package ini.dcm.mediaplayer.ibis

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreExceptionParserTest {
    private val parser = CoreExceptionParser.getInstance()

    @Test
    fun mapsHttpStatusAndIoFailures() {
        val notFound = HttpDataSource.InvalidResponseCodeException(
            404, null, null, emptyMap(), DataSpec(Uri.parse("http://127.0.0.1/x")), ByteArray(0))
        assertEquals(-101404, parser.parse(notFound).errorCode)
        assertEquals(-12, parser.parse(OutOfMemoryError()).errorCode)
    }
}
