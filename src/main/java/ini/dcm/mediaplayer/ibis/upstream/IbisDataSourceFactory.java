package ini.dcm.mediaplayer.ibis.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * The player's network data sources: HTTP with the player's user agent and timeouts, reporting
 * transfers to the given listener. The content URI needs nothing else: the DefaultDataSource that
 * wraps this factory routes the other schemes, UDP included, itself.
 */
public class IbisDataSourceFactory implements DataSource.Factory {
    private final DefaultHttpDataSource.Factory httpFactory;

    public IbisDataSourceFactory(String userAgent, Uri contentUri, TransferListener listener,
            int connectTimeoutMs, int readTimeoutMs) {
        httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener)
                .setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(readTimeoutMs);
    }

    @Override
    public DataSource createDataSource() {
        return httpFactory.createDataSource();
    }
}
