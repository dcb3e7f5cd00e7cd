/*
 * Contract for a source that supplies media chunks for one SmoothStreaming stream element. It
 * extends BaseChunkSource with manifest refresh and track-selection replacement.
 */
package msdk.smoothstreaming;

import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;
import java.util.Map;

import msdk26.BaseChunkSource;
import msdk41.TrackSelection;

public interface ChunkSource extends BaseChunkSource {

    /**
     * Builds one source per stream element from the manifest, the element index, the adaptive
     * mode, the track selection, an optional transfer listener, and the request headers to apply.
     */
    interface Factory {
        ChunkSource create(
                LoaderErrorThrower manifestLoaderErrorThrower,
                SsManifest manifest,
                int streamElementIndex,
                int adaptiveMode,
                TrackSelection trackSelection,
                TransferListener transferListener,
                Map<String, List<String>> headers);
    }

    void updateManifest(SsManifest newManifest);

    void setTrackSelection(TrackSelection trackSelection);
}
