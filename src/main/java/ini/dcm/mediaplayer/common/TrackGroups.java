package ini.dcm.mediaplayer.common;

import com.google.android.exoplayer2.Format;

/**
 * Track groups as the player shows them to its callers.
 */
public final class TrackGroups {

    private TrackGroups() {
    }

    /**
     * The formats of one track group of a renderer, and whether the renderer can play any of them.
     */
    public static final class TrackGroupInfo {
        public final Format[] formats;
        public final boolean available;

        public TrackGroupInfo(Format[] formats, boolean available) {
            this.formats = formats;
            this.available = available;
        }
    }
}
