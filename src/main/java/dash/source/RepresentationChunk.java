/*
 * A media chunk that loads one representation's index boxes through Mp4SegmentParser and exposes
 * the resulting SegmentRepresentation instead of delivering samples; every sample-writing method
 * throws. load resolves the request, runs the parser until it finishes or is cancelled, and
 * records how far it read and how long it took. Each attempt increments retryCount, which
 * resolveSpec uses to rotate through the alternative URIs, caching one resolved spec per URI slot.
 */
package dash.source;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.util.ParsableByteArray;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.io.IOException;

import chunk.BaseMediaChunk;
import manifest.UrlTemplate;

import extractor.DefaultExtractorInput;
import extractor.ExtractorInput;
import extractor.SampleStream;

public final class RepresentationChunk extends BaseMediaChunk implements SampleStream
{
    /**
     * Volatile, so a cancelLoad from another thread is seen by load, which checks it only between
     * readSamples calls.
     */
    private volatile boolean cancelled;
    public String baseUrl;
    /**
     * Set after each load to the input position minus this.dataSpec.f, then passed to
     * this.dataSpec.a on the next load.
     */
    private volatile int currentSegment;
    private volatile long loadDurationMs;

    /**
     * One slot per alternative URI, or a single slot when there are none; resolveSpec fills the
     * slots lazily.
     */
    private final DataSpec[] resolvedSpecs;
    private final Uri[] uris;

    /**
     * Incremented after every load attempt, whether it fails or not.
     */
    private int retryCount = 0;
    private final int pluginArgA, pluginArgB;
    private final Plugin plugin;

    private SegmentRepresentation representation;
    private Mp4SegmentParser parser;
    private Format format;

    public RepresentationChunk(DataSource dataSource, DataSpec dataSpec, Uri[] uris,
                               Format fmt, int trackSelectionReason, Object trackSelectionData,
                               long chunksStartTimeUs, UrlTemplate urlTemplate,
                               Plugin plugin, int pluginArgA, int pluginArgB)
    {

        super(dataSource, dataSpec, 10001, fmt,
                trackSelectionReason, trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);

        this.plugin = plugin;
        this.pluginArgA = pluginArgA;
        this.pluginArgB = pluginArgB;

        // The parser is created once per chunk, so its state and collected references carry over
        // between load calls.
        parser = new Mp4SegmentParser(fmt.a, fmt.h, chunksStartTimeUs, urlTemplate);
        this.uris = uris;
        if (uris != null && uris.length > 0)
            resolvedSpecs = new DataSpec[uris.length];
        else
            resolvedSpecs = new DataSpec[1];
        baseUrl = fmt.a;
    }

    @Override
    public int readSampleData(DataReader input, int formatHolder, boolean readFlag, int loadingFlags)
            throws IOException
    {
        // This chunk carries only index data, so any sample write is an error.
        throw new IllegalStateException("Unexpected sample data in RIDX chunk");
    }

    @Override
    public void writeSampleMetadata(long timeUs, int flags, int arg2, int position, SampleStream.CryptoData cryptoData)
    {
        throw new IllegalStateException("Unexpected sample data in RIDX chunk");
    }

    @Override
    public void setFormat(Format format)
    {
        this.format = format;
    }

    @Override
    public void appendSampleData(ParsableByteArray buffer, int padding, int flags)
    {
        throw new IllegalStateException("Unexpected sample data in RIDX chunk");
    }

    @Override
    public void cancelLoad()
    {
        cancelled = true;
    }

    public SegmentRepresentation getRepresentation()
    {
        return representation;
    }

    @Override
    public void load() throws IOException
    {
        DataSpec dataSpec = this.dataSpec.a((long) currentSegment);
        try {
            dataSpec = resolveSpec(dataSpec);

            long startTimeMs = SystemClock.elapsedRealtime();
            ExtractorInput input = new DefaultExtractorInput(dataSource, dataSpec.f, dataSource.a(dataSpec));
            int result = 0;
            try {
                // readSamples here only ever returns -1, so this normally makes one call. A cancel
                // request does not interrupt a call already running.
                while (result == 0 && !cancelled)
                    result = parser.readSamples(input, null, format);
                if (result == -1)
                    representation = parser.getRepresentation();
            } finally {
                // In a finally block, so the resume position and duration are updated even when
                // parsing throws. The +1 keeps the duration at least 1 ms; an elapsed time of 0
                // records 1.
                currentSegment = (int)(input.getPosition() - this.dataSpec.f);
                loadDurationMs = SystemClock.elapsedRealtime() - startTimeMs + 1;
            }
        } finally {
            i.a(dataSource);
            // The plugin request is sent after every attempt, success or failure, with the spec as
            // resolved so far.
            PluginUtil.sendPluginRequest(dataSpec, plugin, pluginArgA, getUri(), getHeaders(), getRequestMethod());
            ++retryCount;
        }
    }

    private DataSpec resolveSpec(DataSpec spec)
    {
        // For example, with 3 URIs and retryCount 4, slot 1 is used.
        int resInd = (uris != null && uris.length > 0) ? (retryCount % uris.length) : 0;

        // A cached slot is reused by copying its values onto the current spec.
        if (resolvedSpecs[resInd] != null) {
            return spec.a().a(resolvedSpecs[resInd].a).b(resolvedSpecs[resInd].k).a();
        }

        // The first attempt, or a single URI, keeps the spec's own URI; later attempts with
        // several URIs substitute the URI for this slot before applying the plugin.
        boolean updateUri = retryCount != 0 && uris != null && uris.length > 1;
        DataSpec retSpec = PluginUtil.applyPlugin(updateUri ?
                spec.a().a(uris[resInd]).b(dataSpec.k).a() : spec, plugin, pluginArgA);
        resolvedSpecs[resInd] = retSpec;
        return retSpec;
    }
}
