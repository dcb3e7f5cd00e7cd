/*
 * Guesses a stream's manifest format from its first bytes and can keep the whole manifest in
 * memory. sniff starts a Loader that runs ManifestLoadTask.load on a background thread. load opens
 * the DataSource, builds the plugin request info, reads up to 4096 bytes and asks every registered
 * Sniffer for a scored SniffResult, keeping the best one; for a cacheable result it then reads the
 * rest of the body into manifestBytes. load only writes manifestBytes, sniffResult and pluginInfo.
 * LoadCallback reads them afterwards to call onSniffDone, or calls onSniffError once retries run
 * out, and releases the loader in either case.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FormatSniffer {

    /**
     * The sniffers are consulted in list order, and a later result replaces the current best only
     * with a strictly higher score. When all three score 0.5 on the same bytes, SmoothStreaming
     * therefore wins over DASH, and DASH wins over HLS.
     */
    static List<Sniffer> sniffers;

    static {
        sniffers = new ArrayList<Sniffer>();
        sniffers.add(new SmoothStreamingSniffer());
        sniffers.add(new DashSniffer());
        sniffers.add(new HlsSniffer());
    }

    /**
     * Created fresh by each sniff call; until then it is null and cancel does nothing.
     */
    private Loader loader;

    private final Context context;
    private final DataSource request;
    private final DataSpec dataSpec;

    private SniffCallback callback;
    private byte[] manifestBytes;
    private SniffResult sniffResult;

    /**
     * Written by initPlugin only after the data source opens, so it stays null if open throws.
     */
    private Plugin.HttpRequest pluginInfo;

    public FormatSniffer(Context context, DataSource request,
            DataSpec dataSpec) {
        this.context = context;
        this.request = request;
        this.dataSpec = dataSpec;

        callback = null;
    }

    /**
     * The initial URL is request.getUri() when that is non-null, otherwise the data spec's URI.
     * onLoadCompleted repeats the same fallback when the plugin gives no origin.
     */
    private void initPlugin() {
        Uri initialUrl;
        if (request.getUri() != null) {
            initialUrl = request.getUri();
        } else {
            initialUrl = dataSpec.uri;
        }

        // The response headers are read here, after open, so they belong to the response actually
        // received.
        pluginInfo = PluginUtil.buildRequest(
                dataSpec.uri,
                initialUrl,
                request.getResponseHeaders(),
                PluginUtil.resolveHostAddress(initialUrl));
    }

    /**
     * returns the bytes already in the buffer followed by the rest of the stream,
     * throws once more than 10 MiB have been read
     */
    private byte[] readCapped(byte[] writtenBuffer,
                              int writtenBytes,
                              InputStream inputStream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(writtenBuffer, 0, writtenBytes);
            while (true) {
                // The caller's sniff buffer is reused as the read buffer, so each read takes at
                // most its length, which is 4098 bytes when called from load.
                int consume = inputStream.read(writtenBuffer);
                if (consume == -1) {
                    break;
                }
                os.write(writtenBuffer, 0, consume);
                // The cap is 10,485,760 bytes and is checked after each write, so the stream can
                // pass it by up to one buffer before the exception is thrown.
                if (os.size() > 10 * 1024 * 1024) {
                    throw new IOException("max cache size");
                }
            }
            return os.toByteArray();
        } finally {
            Util.closeQuietly(os);
        }
    }

    public void sniff(SniffCallback callback, Handler handler) {
        this.callback = callback;
        this.loader = new Loader("Loader:FormatSniff");

        final Loader.Loadable mlt = new ManifestLoadTask(dataSpec);

        if (handler == null) {
            // With no handler, startLoading is called right away on the calling thread; otherwise
            // the call is posted to the handler's thread. The value 3 serves both as the
            // callback's error limit and as the Loader argument.
            loader.startLoading(mlt, new LoadCallback(3), 3);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loader.startLoading(mlt, new LoadCallback(3), 3);
                }
            });
        }
    }

    public void cancel() {
        if (loader != null) {
            // An idle or finished loader is left alone; a running load ends through
            // onLoadCanceled, which releases the loader.
            if (loader.isLoading()) {
                loader.cancelLoading();
            }
        }
    }

    public interface SniffCallback {
        void onSniffError(Exception ex);
        void onSniffDone(String mimeType, SniffedManifest loadEventInfo,
                Plugin.HttpRequest pluginInfo, boolean cacheable);
    }

    private class ManifestLoadTask implements Loader.Loadable {
        final DataSpec dataSpec;
        boolean cancelled = false;

        public ManifestLoadTask(DataSpec dataSpec) {
            this.dataSpec = dataSpec;
        }

        @Override
        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public void load() throws IOException {
            DataSourceInputStream dataSource =
                    new DataSourceInputStream(request, dataSpec);
            try {
                // The source is opened before initPlugin because getUri and getResponseHeaders
                // describe the open connection, for example the URI reached after a redirect.
                dataSource.open();
                initPlugin();

                final int SNIFF_BUF_SIZE = 4096;
                // The two bytes beyond the 4096-byte read limit stay zero; the sniffers see the
                // whole array, with readBytes as the length argument.
                byte[] buffer = new byte[SNIFF_BUF_SIZE + 2];
                int readBytes = 0;
                // Reads repeat until 4096 bytes are gathered or the stream ends, so a short
                // manifest, even an empty one, gives a smaller readBytes rather than an error.
                while (readBytes < SNIFF_BUF_SIZE) {
                    int readSize = dataSource.read(buffer, readBytes, SNIFF_BUF_SIZE - readBytes);
                    if (readSize < 0) {
                        break;
                    }
                    readBytes += readSize;
                }

                SniffResult topResult = null;
                for (Sniffer sniffer : sniffers) {
                    SniffResult currentResult = sniffer.sniff(buffer, readBytes);
                    if (currentResult != null) {
                        if (topResult == null || currentResult.score > topResult.score) {
                            topResult = currentResult;
                        }
                    }
                }
                manifestBytes = null;
                if (topResult != null) {
                    if (topResult.cacheable) {
                        try {
                            // readCapped starts with the bytes already sniffed, so manifestBytes
                            // holds the sniffed prefix followed by the rest of the stream.
                            manifestBytes = readCapped(buffer, readBytes, dataSource);
                        } catch (IOException ioex) {
                            /* ignore, e.g. "max cache size" */
                            MediaLog.warn("Ibis.FormatSniffer", "failed to cache the manifest");
                        }
                    }
                }
                // A caching failure leaves manifestBytes null but keeps the sniff result, so
                // onSniffDone still reports the MIME type, just without a SniffedManifest.
                sniffResult = topResult;
            } finally {
                // Closing in finally frees the connection on every path, including sniff or read
                // failures, which then reach onLoadError.
                dataSource.close();
            }
        }
    }

    private class LoadCallback implements Loader.Callback<Loader.Loadable> {
        private int loadCount = 0;
        private final int maxRetries;
        /**
         * Captured when the callback is built inside sniff, after loader was assigned, so release
         * targets the loader this load ran on even if sniff is called again.
         */
        private final Loader owner = loader;

        public LoadCallback(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            SniffedManifest loadEventInfo = null;
            if (manifestBytes != null) {
                Uri uri;
                // A non-empty plugin origin wins; otherwise the same fallback from the request URI
                // to the data spec URI applies as in initPlugin.
                if (pluginInfo != null && !TextUtils.isEmpty(pluginInfo.origin)) {
                    uri = Uri.parse(pluginInfo.origin);
                } else {
                    if (request.getUri() != null) {
                        uri = request.getUri();
                    } else {
                        uri = dataSpec.uri;
                    }
                }

                loadEventInfo = new SniffedManifest(
                        manifestBytes,
                        dataSpec.uri,
                        uri,
                        request.getResponseHeaders(),
                        pluginInfo.data,
                        elapsedRealtimeMs,
                        loadDurationMs,
                        request,
                        dataSpec);
            }

            // When no sniffer matched, the MIME type is null and cacheable is false.
            callback.onSniffDone(
                    sniffResult != null ? sniffResult.mimeType : null,
                    loadEventInfo,
                    pluginInfo,
                    sniffResult != null && sniffResult.cacheable);
            owner.release();
        }

        @Override
        public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
            // When the loader is already being released, releasing it again is skipped.
            if (!released) {
                owner.release();
            }
        }

        @Override
        public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            // This is a post-increment. With maxRetries 3, errors seen at loadCount 0, 1 and 2
            // return Loader.RETRY; the fourth error reports onSniffError and returns Loader.DONT_RETRY.
            if (loadCount++ >= maxRetries) {
                callback.onSniffError(error);
                owner.release();
                return Loader.DONT_RETRY;
            }
            return Loader.RETRY;
        }
    }

    public static class SniffResult {
        public SniffResult(String mimeType, float score, boolean cacheable) {
            this.mimeType = mimeType;
            this.score = score;
            this.cacheable = cacheable;
        }

        public final String mimeType;
        public final float score;
        public final boolean cacheable;
    }

    /**
     * Implementations receive the full buffer, which can be longer than length, and return null
     * when nothing matches; the score ranks the matches.
     */
    public interface Sniffer {
        SniffResult sniff(byte[] bytes, int length);
    }

    private static class HlsSniffer implements Sniffer {
        @Override
        public SniffResult sniff(byte[] bytes, int length) {
            final float MIN_SCORE = 0.0F;
            float score = hlsScore(bytes, length);
            if (score > MIN_SCORE) {
                return new SniffResult("application/vnd.apple.mpegurl", score, true);
            }
            return null;
        }

        public float hlsScore(byte[] bytes, int length) {
            // Seven bytes is the length of the #EXTM3U tag. The whole buffer, zero tail included,
            // is decoded with the default charset and trimmed, and either tag found anywhere in it
            // scores 0.5.
            if (length < 7) {
                return 0.0F;
            }
            String str = new String(bytes).trim();
            if (str.contains("#EXTM3U")) {
                return 0.5F;
            } else if (str.contains("#EXTINF")) {
                return 0.5F;
            }
            return 0.0F;
        }
    }

    private static class SmoothStreamingSniffer implements Sniffer {
        private float smoothScore(byte[] bytes, int length) {
            // 22 is the length of the tag in the comment below. The buffer is tried as UTF-8 and
            // then as UTF-16, so a UTF-16 manifest still matches, and a decoding exception just
            // gives 0.
            if (length < 0) {
                return 0.0F;
            } else if (length < 22) {
                /* <SmoothStreamingMedia> */
                return 0.0F;
            }
            try {
                String str = new String(bytes, "UTF-8");
                if (str.contains("SmoothStreamingMedia")) {
                    return 0.5F;
                }
                str = new String(bytes, "UTF-16");
                if (str.contains("SmoothStreamingMedia")) {
                    return 0.5F;
                }
            } catch (Exception ex) {
                /* unsupported encoding exception */
            }
            return 0.0F;
        }

        @Override
        public SniffResult sniff(byte[] bytes, int length) {
            final float MIN_SCORE = 0.0F;
            float score = smoothScore(bytes, length);
            if (score > MIN_SCORE) {
                return new SniffResult("application/vnd.ms-sstr+xml", score, true);
            }
            return null;
        }
    }

    private static class DashSniffer implements Sniffer {
        private float dashScore(byte[] bytes, int length) {
            // Four is the length of <MPD. Besides a literal <MPD, a buffer that holds any <
            // together with :MPD, such as a prefixed <x:MPD root, also scores 0.5.
            if (length < 4) {
                /* <MPD */
                return 0.0F;
            }
            String str = new String(bytes);
            if (str.contains("<MPD")) {
                return 0.5F;
            } else if (!str.contains("<")) {
                return 0.0F;
            } else if (!str.contains(":MPD")) {
                return 0.0F;
            }
            return 0.5F;
        }

        @Override
        public SniffResult sniff(byte[] bytes, int length) {
            final float MIN_SCORE = 0.0F;
            float score = dashScore(bytes, length);
            if (score > MIN_SCORE) {
                return new SniffResult("application/dash+xml", score, true);
            }
            return null;
        }
    }
}
