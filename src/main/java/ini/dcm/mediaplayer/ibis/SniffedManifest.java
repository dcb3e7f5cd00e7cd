package ini.dcm.mediaplayer.ibis;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

/**
 * A manifest FormatSniffer has already loaded: its bytes and where and how it was fetched, so
 * that the media source and the plug-in need not fetch it again.
 */
public final class SniffedManifest {
    public final byte[] data;
    public final Uri uri;
    public final Uri origin;
    public final Map<String, List<String>> headers;
    public final String pluginData;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;
    public final DataSource source;
    public final DataSpec dataSpec;

    public SniffedManifest(byte[] data, Uri uri, Uri origin, Map<String, List<String>> headers, String pluginData,
            long elapsedRealtimeMs, long loadDurationMs, DataSource source, DataSpec dataSpec) {
        this.data = data;
        this.uri = uri;
        this.origin = origin;
        this.headers = headers;
        this.pluginData = pluginData;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.source = source;
        this.dataSpec = dataSpec;
    }
}
