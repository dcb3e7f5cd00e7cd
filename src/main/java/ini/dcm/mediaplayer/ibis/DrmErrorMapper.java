/*
 * Translates a DRM-related throwable into an ExceptionParser.ParsedException by rethrowing it
 * inside a try block, so that the first matching catch clause picks the error code and the cause
 * to report. Every result uses operation 1 and type 2, except DocomoServerException, which gets
 * type 3. The IbisDrmSession wrapper exceptions report their inner throwable as the cause, and the
 * others report the input itself. Any throwable that no clause matches yields null, so the caller
 * can try other parsers. The single shared instance comes from getInstance.
 */
package ini.dcm.mediaplayer.ibis;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;

import ini.dcm.mediaplayer.ibis.drm.IbisDrmSession;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;

public class DrmErrorMapper implements ExceptionParser.Parser {
    private static final ExceptionParser.Parser INSTANCE = new DrmErrorMapper();

    public static ExceptionParser.Parser getInstance() {
        return INSTANCE;
    }

    private DrmErrorMapper() {
    }

    @Override
    public ExceptionParser.ParsedException parse(Throwable ex) {
        int type = 2;
        int operation = 1;
        int code = -2000;
        Throwable cause = ex;

        try {
            // Rethrowing turns the ordered catch clauses into a type switch; they are tried top to
            // bottom, so a subclass must stay above its superclass.
            throw ex;

        } catch (IbisDrmSession.KeyResponseHttpResponseException ex2) {
            code = -2024;
            cause = ex2.getThrowable();

        } catch (DocomoServerException ex2) {
            type = 3;
            code = -2023;

        } catch (IbisDrmSession.KeyResponseException ex2) {
            code = -2024;

        } catch (IbisDrmSession.DrmKeyRequestException ex2) {
            code = -2024;
            cause = ex2.getThrowable();

        } catch (IbisDrmSession.DrmKeyRequestIllegalArgumentException ex2) {
            code = -2023;
            cause = ex2.getThrowable();

        } catch (IbisDrmSession.DrmProvisionRequestIllegalStateException ex2) {
            code = -2025;
            cause = ex2.getThrowable();

        } catch (DeniedByServerException ex2) {
            // DeniedByServerException extends MediaDrmException, so it gets -2026 only because
            // this clause comes before the MediaDrmException one, which would give -2024.
            code = -2026;

        } catch (IbisDrmSession.KeyResponseIOException ex2) {
            code = -2024;
            cause = ex2.getThrowable();

        } catch (IbisDrmSession.DrmNotProvisionedException ex2) {
            code = -2000;
            cause = ex2.getThrowable();

        } catch (IbisDrmSession.DrmOpenSessionException ex2) {
            code = -2000;
            cause = ex2.getThrowable();

        } catch (MediaDrmException ex2) {
            code = -2024;

        } catch (MediaCryptoException ex2) {
            code = -2028;
        } catch (IbisDrmSession.RestoreKeyException ex2) {
            code = -2027;
            cause = ex2.getThrowable();

        } catch (Throwable x) {
            // not a DRM error
            return null;
        }

        return new ExceptionParser.ParsedException(type, operation, code, cause);
    }
}
