/*
 * Singleton ExceptionParser.Parser that recognises a SmoothStreaming manifest
 * MissingFieldException and maps it to a ParsedException with fixed codes, keeping the original
 * throwable; any other throwable yields null.
 */
package msdk.smoothstreaming;

import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;

import ini.dcm.mediaplayer.ibis.ExceptionParser;

public class ErrorMapper implements ExceptionParser.Parser {
    /**
     * Created eagerly at class load, and the private constructor keeps it the only instance.
     */
    private static final ExceptionParser.Parser INSTANCE = new ErrorMapper();

    private ErrorMapper() {
    }

    public static ExceptionParser.Parser getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ParsedException parse(Throwable e) {
        if (e instanceof SsManifestParser.MissingFieldException) {
            return new ExceptionParser.ParsedException(
                    2,
                    Integer.MIN_VALUE,
                    -100507,
                    e);
        }
        return null;
    }
}
