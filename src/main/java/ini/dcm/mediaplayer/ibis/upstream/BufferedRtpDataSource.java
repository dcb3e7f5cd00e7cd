package ini.dcm.mediaplayer.ibis.upstream;

import java.io.IOException;

/**
 * Buffered RTP data source. Its callers use only its exception type, which marks an I/O failure
 * while reading the RTP stream.
 */
public final class BufferedRtpDataSource {

    private BufferedRtpDataSource() {
    }

    public static final class BufferedRtpDataSourceException extends IOException {
        public BufferedRtpDataSourceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
