package ini.dcm.mediaplayer.ibis.upstream;

import java.io.IOException;

/**
 * Buffered UDP data source. Its callers use only its exception type, which marks an I/O failure
 * while reading the UDP stream.
 */
public final class BufferedUdpDataSource {

    private BufferedUdpDataSource() {
    }

    public static final class BufferedUdpDataSourceException extends IOException {
        public BufferedUdpDataSourceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
