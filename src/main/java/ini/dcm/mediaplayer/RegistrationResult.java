package ini.dcm.mediaplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The answer of the device registration service. DeviceRegistration only needs the request to
 * succeed, so the body is read to its end and nothing of it is kept.
 */
final class RegistrationResult {

    static final class ResponseParser implements ParsingLoadable.Parser<RegistrationResult> {
        @Override
        public RegistrationResult parse(Uri uri, InputStream inputStream) throws IOException {
            byte[] buffer = new byte[4096];
            while (inputStream.read(buffer) != -1) {
                // drain
            }
            return new RegistrationResult();
        }
    }
}
