package ini.dcm.mediaplayer.common;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;

/**
 * Reads and changes the track selection of a DefaultTrackSelector, one renderer and track group at
 * a time. Renderer and group indices are those of the selector's current mapped track info.
 */
public class TrackSelectionManager {
    private final DefaultTrackSelector trackSelector;

    /**
     * The selector builds the selections of an override with the factory it was created with,
     * which is the factory given here.
     */
    public TrackSelectionManager(DefaultTrackSelector trackSelector, ExoTrackSelection.Factory trackSelectionFactory) {
        this.trackSelector = trackSelector;
    }

    /** 0 until the selector has mapped the tracks of a source. */
    public int getTrackGroupCount(int rendererIndex) {
        MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        return info == null ? 0 : info.getTrackGroups(rendererIndex).length;
    }

    /** The group's formats; available when the renderer can play at least one of them. */
    public TrackGroups.TrackGroupInfo getSelectionInfo(int rendererIndex, int trackGroupIndex) {
        MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null || trackGroupIndex >= info.getTrackGroups(rendererIndex).length) {
            return new TrackGroups.TrackGroupInfo(new Format[0], false);
        }
        TrackGroup group = info.getTrackGroups(rendererIndex).get(trackGroupIndex);
        Format[] formats = new Format[group.length];
        boolean available = false;
        for (int i = 0; i < group.length; i++) {
            formats[i] = group.getFormat(i);
            available |= info.getTrackSupport(rendererIndex, trackGroupIndex, i) == C.FORMAT_HANDLED;
        }
        return new TrackGroups.TrackGroupInfo(formats, available);
    }

    /**
     * Disables or enables the renderer. With track indices the renderer plays those tracks of the
     * group; without, the selector chooses again. Random adaptation is not offered by the selector,
     * so the flag is ignored.
     */
    public void setSelection(boolean disabled, int rendererIndex, int trackGroupIndex, int[] trackIndices,
            boolean enableRandomAdaptation) {
        MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters()
                .setRendererDisabled(rendererIndex, disabled);
        if (trackIndices != null && info != null) {
            TrackGroupArray groups = info.getTrackGroups(rendererIndex);
            builder.setSelectionOverride(rendererIndex, groups,
                    new DefaultTrackSelector.SelectionOverride(trackGroupIndex, trackIndices));
        } else {
            builder.clearSelectionOverrides(rendererIndex);
        }
        trackSelector.setParameters(builder);
    }
}
