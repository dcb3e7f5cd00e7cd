/*
 * Registers the DASH and Smooth Streaming classifiers with ExceptionParser and checks the
 * category, type and error code that each kind of exception gets, including the fallback for an
 * I/O error that neither classifier recognises.
 */
package dash.source

import com.google.android.exoplayer2.source.dash.DashManifestStaleException
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import ini.dcm.mediaplayer.ibis.ExceptionParser
import msdk.smoothstreaming.ErrorMapper
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException

class DashErrorClassifierTest {

    @Test
    fun registeredParsersClassifyStreamingErrorsAndOthersFallBack() {
        ExceptionParser.addParser(DashErrorClassifier.getInstance())
        ExceptionParser.addParser(ErrorMapper.getInstance())

        val stale = ExceptionParser.parseException(DashManifestStaleException())
        // Compared as one list so that a mismatch shows all three values together.
        assertEquals(listOf(2, 1, -100553), listOf(stale.category, stale.type, stale.errorCode))
        assertEquals(-100507, ExceptionParser.parseException(SsManifestParser.MissingFieldException("Duration")).errorCode)
        // An unrecognised I/O error falls back to the type mapping.
        assertEquals(-1004, ExceptionParser.parseException(IOException("x")).errorCode)
    }
}
