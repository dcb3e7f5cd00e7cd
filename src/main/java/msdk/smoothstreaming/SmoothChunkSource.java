/*
 * Supplies SmoothStreaming media chunks for one stream element of the manifest. The constructor
 * and resetTrackSelection build one fragmented-MP4 extractor per track in the current selection.
 * getNextChunk picks the next chunk index, lets the track selection choose a track, and returns a
 * ContainerMediaChunk with the request URI, headers and that track's extractor. updateManifest
 * keeps a running segmentOffset so that chunk indices stored in queued chunks stay valid after a
 * live manifest refresh. A BehindLiveWindowException kept in pendingError halts loading until
 * maybeThrowError reports it.
 */
package msdk.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Track;
import com.google.android.exoplayer2.extractor.mp4.TrackEncryptionBox;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import msdk26.BaseMediaChunk;
import msdk26.BaseMediaChunkIterator;
import msdk26.BundledChunkExtractor;
import msdk26.ChunkExtractor;
import msdk26.ChunkHolder;
import msdk26.ContainerMediaChunk;
import msdk26.MediaChunk;
import msdk26.MediaChunkIterator;
import msdk41.TrackSelection;
import msdk41.TrackSelectionUtil;

public class SmoothChunkSource implements ChunkSource {
    private final LoaderErrorThrower dataSource;
    private final DataSource dataSourceFactory;
    private final int extractorFlags = 4099;
    private final int streamElementIndex;
    private final Map<String, List<String>> headers;
    private final int adaptiveMode;
    private final Plugin plugin;
    /**
     * Indexed by position in the track selection, not by index in the track group; only
     * resetTrackSelection rebuilds it.
     */
    private ChunkExtractor[] sampleStreams;
    private TrackSelection trackSelection;
    private SsManifest manifest;
    /**
     * Once set it is never cleared here. From then on getNextChunk loads nothing, shouldCancelLoad
     * stops cancelling, and maybeThrowError throws it on every call.
     */
    private IOException pendingError;
    /**
     * Passed to updateSelectedTracks on each getNextChunk call, and cleared once the first chunk
     * has been built.
     */
    private boolean firstChunkPending;
    /**
     * Absolute index of the current manifest's chunk 0. Queued chunks carry absolute indices, and
     * subtracting this value gives an index into the current manifest.
     */
    private int segmentOffset;

    public SmoothChunkSource(
            LoaderErrorThrower manifestLoaderErrorThrower,
            SsManifest manifest,
            int imageElementIndex,
            TrackSelection trackSelection,
            DataSource dataSourceFactory,
            Map<String, List<String>> headers,
            int adaptiveMode,
            Plugin plugin) {
        this.dataSource = manifestLoaderErrorThrower;
        this.manifest = manifest;
        this.streamElementIndex = imageElementIndex;
        this.trackSelection = trackSelection;
        this.dataSourceFactory = dataSourceFactory;
        this.headers = headers;
        this.firstChunkPending = true;
        this.adaptiveMode = adaptiveMode;
        this.plugin = plugin;
        // formats is indexed by track-group index, so indexInTrackGroup translates each selection
        // position.
        SsManifest.StreamElement streamElement = manifest.streamElements[imageElementIndex];
        sampleStreams = new ChunkExtractor[trackSelection.length()];
        for (int i = 0; i < sampleStreams.length; i++) {
            int trackIndex = trackSelection.indexInTrackGroup(i);
            Format format = streamElement.formats[trackIndex];

            // Encrypted formats require the manifest's protection element; checkNotNull throws if
            // it is missing.
            TrackEncryptionBox[] trackEncryptionBoxes =
                    format.drmInitData != null ? Assertions.checkNotNull(manifest.protectionElement).trackEncryptionBoxes : null;
            // Video samples use 4-byte NAL unit length fields; other track types pass 0.
            int nalUnitLengthFieldLength = streamElement.type == C.TRACK_TYPE_VIDEO ? 4 : 0;
            Track trackOutput =
                    new Track(
                            trackIndex,
                            streamElement.type,
                            streamElement.timescale,
                            C.TIME_UNSET,
                            manifest.durationUs,
                            format,
                            0,
                            trackEncryptionBoxes,
                            nalUnitLengthFieldLength,
                            null,
                            null);
            FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(extractorFlags, null, trackOutput);
            sampleStreams[i] = new BundledChunkExtractor(extractor, streamElement.type, format);
        }
    }

    private static MediaChunk createChunk(
            Format format,
            DataSource dataSource,
            Uri uri,
            int chunkIndex,
            long chunkStartTimeUs,
            long chunkEndTimeUs,
            long nextChunkStartTimeUs,
            int trackSelectionReason,
            Object trackSelectionData,
            ChunkExtractor sampleStream,
            Plugin plugin,
            int adaptiveMode,
            int trackIndex,
            Map<String, List<String>> headers) {
        long sampleOffsetUs = chunkStartTimeUs;
        // Every chunk request carries the same header map, added through the builder's b method.
        DataSpec dataSpec = new DataSpec(uri).buildUpon().b(headers).build();
        // The sample offset equals the chunk start time. The absolute chunk index is stored in the
        // chunk so the next getNextChunk can continue from it.
        return new ContainerMediaChunk(dataSource, dataSpec,
                format, trackSelectionReason, trackSelectionData,
                chunkStartTimeUs, chunkEndTimeUs, nextChunkStartTimeUs,
                C.TIME_UNSET, chunkIndex, 1, sampleOffsetUs, sampleStream,
                plugin, adaptiveMode, trackIndex);
    }

    /**
     * Hands the outgoing selection's format and reason to the new selection, so it must run before
     * this.trackSelection is replaced.
     */
    private void notifyTrackSelection(TrackSelection newTrackSelection) {
        newTrackSelection.updateSelectedFormat(this.trackSelection.getSelectedFormat(), this.trackSelection.getSelectionReason());
    }

    /**
     * Live streams only: the end time of the last chunk minus the position. For example, a last
     * chunk starting at 58 s and lasting 2 s, with position 50 s, gives 10 s in microseconds.
     * On-demand streams return C.TIME_UNSET. getNextChunk calls this only after ruling out an
     * element with no chunks, where index -1 would be used.
     */
    private long getTimeToLiveEdge(long positionUs) {
        if (!manifest.isLive) {
            return C.TIME_UNSET;
        }
        SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
        int lastChunkIndex = currentElement.chunkCount - 1;
        return currentElement.getStartTimeUs(lastChunkIndex) + currentElement.getChunkDurationUs(lastChunkIndex) - positionUs;
    }

    @Override
    public int getPreferredQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        // With a pending error or a single track, the queue is kept as it is; only selections with
        // two or more tracks may shrink it.
        return ((pendingError == null) && (this.trackSelection.length() >= 2)) ? this.trackSelection.evaluateQueueSize(playbackPositionUs, queue) : queue.size();
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
        // Sync points are chunk starts. For chunks starting at 0, 2 and 4 s and a 3 s request,
        // firstSyncUs is 2 s and secondSyncUs is 4 s, and the seek parameters choose between them
        // or the exact position. A position on a chunk start, or inside the last chunk, gives two
        // equal sync points.
        int chunkIndex = currentElement.getChunkIndex(positionUs);
        long chunkStartUs = currentElement.getStartTimeUs(chunkIndex);
        long firstSyncUs = chunkStartUs;
        long secondSyncUs = chunkStartUs;
        if (firstSyncUs < positionUs && chunkIndex < currentElement.chunkCount - 1) {
            secondSyncUs = currentElement.getStartTimeUs(chunkIndex + 1);
        }
        return seekParameters.resolveSeekPositionUs(positionUs, firstSyncUs, secondSyncUs);
    }

    @Override
    public void maybeThrowError() throws IOException {
        IOException error = pendingError;
        if (error != null) {
            throw error;
        }
        // With no pending error, errors from the manifest loader are reported instead.
        dataSource.maybeThrowError();
    }

    @Override
    public final void getNextChunk(long playbackPositionUs, long loadPositionUs,
                                   float maxPlayerSpeed,
                                   List<? extends MediaChunk> queue,
                                   ChunkHolder reusedChunk) {
        if (pendingError != null) {
            return;
        }
        SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
        // An element with no chunks ends the stream only for on-demand content; a live stream
        // waits for a manifest refresh.
        if (currentElement.chunkCount == 0) {
            reusedChunk.endOfStream = !manifest.isLive;
            return;
        }
        int chunkIndex;
        if (queue.isEmpty()) {
            chunkIndex = currentElement.getChunkIndex(loadPositionUs);
        } else {
            // Continues after the last queued chunk. For example, a next absolute index of 106
            // with segmentOffset 100 gives chunk 6 of the current manifest. A negative result
            // means that chunk has already left the live window.
            chunkIndex = (int) (queue.get(queue.size() - 1).getNextChunkIndex() - ((long) segmentOffset));
            if (chunkIndex < 0) {
                pendingError = new BehindLiveWindowException();
                return;
            }
        }
        // Past the last known chunk, on-demand content ends the stream; live content has nothing
        // to load until updateManifest adds chunks.
        if (chunkIndex >= currentElement.chunkCount) {
            reusedChunk.endOfStream = !manifest.isLive;
            return;
        }
        long bufferedDurationUs = loadPositionUs - playbackPositionUs;
        long timeToLiveEdgeUs = getTimeToLiveEdge(playbackPositionUs);
        int form = this.trackSelection.length();
        // One iterator per selected track, each starting at chunkIndex, lets the selection look at
        // upcoming chunk times for every track.
        MediaChunkIterator[] fmt = new MediaChunkIterator[form];
        for (int i = 0; i < form; i++) {
            int trackIndex = trackSelection.indexInTrackGroup(i);
            fmt[i] = new SegmentChunk(currentElement, trackIndex, chunkIndex);
        }
        this.trackSelection.updateSelectedTracks(playbackPositionUs, bufferedDurationUs, timeToLiveEdgeUs, queue, fmt, firstChunkPending);
        long chunkStartTimeUs = currentElement.getStartTimeUs(chunkIndex);
        long chunkEndTimeUs = chunkStartTimeUs + currentElement.getChunkDurationUs(chunkIndex);
        // Only a chunk started from an empty queue carries the load position; chunks that follow
        // the queue get C.TIME_UNSET.
        long chunkSeekTimeUs = queue.isEmpty() ? loadPositionUs : C.TIME_UNSET;

        int currentAbsoluteChunkIndex = segmentOffset + chunkIndex;
        int trackSelectionIndex = this.trackSelection.getSelectedIndex();
        // The extractor is picked by selection index, while the URI and track index use the group
        // index from indexInTrackGroup.
        ChunkExtractor sampleStream = sampleStreams[trackSelectionIndex];

        int trackSelectionIndex2 = this.trackSelection.indexInTrackGroup(trackSelectionIndex);
        firstChunkPending = false;
        Uri uri = currentElement.buildRequestUri(trackSelectionIndex2, chunkIndex);
        reusedChunk.chunk = createChunk(this.trackSelection.getSelectedFormat(), dataSourceFactory, uri, currentAbsoluteChunkIndex, chunkStartTimeUs, chunkEndTimeUs, chunkSeekTimeUs, trackSelection.getSelectionReason(), trackSelection.getSelectionData(), sampleStream, plugin, adaptiveMode, trackSelectionIndex2, headers);
    }

    @Override
    public void updateManifest(SsManifest newManifest) {
        SsManifest.StreamElement[] oldStreamElements = manifest.streamElements;
        SsManifest.StreamElement currentElement = oldStreamElements[this.streamElementIndex];
        int oldChunkCount = currentElement.chunkCount;
        SsManifest.StreamElement[] newStreamElements = newManifest.streamElements;
        int i = this.streamElementIndex;
        SsManifest.StreamElement newElement = newStreamElements[i];
        // If either manifest has no chunks, or the new window starts at or after the old end, the
        // new chunk 0 follows straight after the old chunks. Otherwise the windows overlap and the
        // offset grows by the old index of the new first chunk. For example, ten 2 s chunks
        // covering 0 to 20 s and a new start at 8 s add 4.
        if (oldChunkCount == 0 || newElement.chunkCount == 0) {
            this.segmentOffset += oldChunkCount;
        } else {
            int oldChunkIndex = oldChunkCount - 1;
            long oldEndTime = currentElement.getStartTimeUs(oldChunkIndex) + currentElement.getChunkDurationUs(oldChunkIndex);
            long newStartTime = newElement.getStartTimeUs(0);
            if (oldEndTime <= newStartTime) {
                this.segmentOffset += oldChunkCount;
            } else {
                this.segmentOffset += currentElement.getChunkIndex(newStartTime);
            }
        }

        this.manifest = newManifest;

    }

    @Override
    public void onChunkLoadCompleted(BaseMediaChunk chunk) {
    }

    @Override
    public void setTrackSelection(TrackSelection trackSelection) {
        // Unlike resetTrackSelection, this keeps the existing extractors and does not notify the
        // new selection.
        this.trackSelection = trackSelection;
    }

    @Override
    public boolean shouldCancelLoad(long playbackPositionUs, BaseMediaChunk loadingChunk, List<? extends MediaChunk> queue) {
        // No load is cancelled while an error is pending.
        if (pendingError != null) {
            return false;
        }
        return trackSelection.shouldCancelChunkLoad(playbackPositionUs, loadingChunk, queue);
    }

    @Override
    public boolean onLoadError(BaseMediaChunk chunk, boolean cancelable, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        LoadErrorHandlingPolicy.FallbackSelection fallbackSelection = loadErrorHandlingPolicy.getFallbackSelectionFor(TrackSelectionUtil.createFallbackOptions(trackSelection), loadErrorInfo);
        // Only a cancelable load with a fallback of type 2 excludes the failed chunk's format, for
        // the duration the policy gives. blacklist's result is returned; every other case returns
        // false.
        if (cancelable && fallbackSelection != null && fallbackSelection.type == 2) {
            TrackSelection trackSelection = this.trackSelection;
            return trackSelection.blacklist(trackSelection.indexOf(chunk.trackFormat), fallbackSelection.exclusionDurationMs);
        }
        return false;
    }

    @Override
    public void resetTrackSelection(TrackSelection mediaTrackGroup) {
        notifyTrackSelection(mediaTrackGroup);
        this.trackSelection = mediaTrackGroup;
        // Rebuilds the extractors the same way the constructor does, but from the current
        // manifest, which may be newer than the one the constructor saw.
        SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
        sampleStreams = new ChunkExtractor[mediaTrackGroup.length()];
        for (int i = 0; i < sampleStreams.length; i++) {
            int trackIndex = mediaTrackGroup.indexInTrackGroup(i);
            Format format = currentElement.formats[trackIndex];
            int nalUnitLengthFieldLength = currentElement.type == C.TRACK_TYPE_VIDEO ? 4 : 0;
            Track trackOutput =
                    new Track(
                            trackIndex,
                            currentElement.type,
                            currentElement.timescale,
                            C.TIME_UNSET,
                            manifest.durationUs,
                            format,
                            0,
                            format.drmInitData != null ? Assertions.checkNotNull(manifest.protectionElement).trackEncryptionBoxes : null,
                            nalUnitLengthFieldLength,
                            null,
                            null);
            FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(extractorFlags, null, trackOutput);
            this.sampleStreams[i] = new BundledChunkExtractor(extractor, currentElement.type, format);
        }
    }

    @Override
    public void release() {
        for (ChunkExtractor sampleStream : sampleStreams) {
            sampleStream.release();
        }
    }

    /**
     * Creates one SmoothChunkSource per call, each with a fresh DataSource from the wrapped
     * factory and the shared plugin.
     */
    public static final class DefaultChunkSourceFactory implements ChunkSource.Factory {

        private final DataSource.Factory chunkSourceFactory;
        private final Plugin plugin;

        public DefaultChunkSourceFactory(DataSource.Factory chunkSourceFactory, Plugin plugin) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.plugin = plugin;
        }

        @Override
        public ChunkSource create(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest, int elementIndex,
                                  int adaptiveMode,
                                  TrackSelection trackSelection,
                                  TransferListener transferListener,
                                  Map<String, List<String>> headers) {
            DataSource dataSource = this.chunkSourceFactory.createDataSource();
            // A null transfer listener is allowed and is simply not attached.
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return new SmoothChunkSource(
                    manifestLoaderErrorThrower, manifest, elementIndex, trackSelection, dataSource, headers, adaptiveMode, plugin);
        }
    }

    /**
     * Walks chunk indices from the given chunk to the element's last chunk, taking start and end
     * times from the stream element. Its getters never read trackIndex, because getStartTimeUs and
     * getChunkDurationUs take only a chunk index.
     */
    private static final class SegmentChunk extends BaseMediaChunkIterator {

        private final SsManifest.StreamElement streamElement;
        private final int trackIndex;

        public SegmentChunk(
                SsManifest.StreamElement streamElement, int trackIndex, int chunkIndex) {
            super(chunkIndex, streamElement.chunkCount - 1);
            this.streamElement = streamElement;
            this.trackIndex = trackIndex;
        }

        @Override
        public long getChunkStartTimeUs() {
            checkInBounds();
            return streamElement.getStartTimeUs((int) getCurrentIndex());
        }

        @Override
        public long getChunkEndTimeUs() {
            // The end time reuses getChunkStartTimeUs, so that method's bounds check also guards
            // this call.
            return getChunkStartTimeUs() + streamElement.getChunkDurationUs((int) getCurrentIndex());
        }

    }
}
