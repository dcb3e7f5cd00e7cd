/*
 * Builds a "PlaybackUpdated" event, a snapshot of playback state: bandwidth estimate, buffered
 * duration, position, maximum and average decoding time, network error count and an optional cell
 * id. It also carries arrays of recorded items such as network and quality changes, frame drops,
 * bufferings, video size changes, user events, seeks, fragments and ad events, plus an optional ad
 * error. Each array is turned into a JSON array by JsonArrays.toJsonArray. getBufferings and
 * getFragments hand out the stored arrays directly.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackUpdated extends Event
{
    private final long               estimatedBandwidth;
    private final int                bufferedDuration;
    private final long               currentPosition;
    private final long               maxDecodingTime;
    private final long               avgDecodingTime;
    private final NetworkChanged     networkChanged[];
    private final TrackChanged       trackChanged[];
    private final QualityChanged     qualityChanged[];
    private final FrameDropped       frameDropped[];
    private final int                networkErrors;
    private final BufferingInfo      bufferings[];
    private final VideoSizeChanged   videoSizeChangedEvents[];
    private final UserEvent          userEvents[];
    private final SeekCompleted      seekCompletedEvents[];
    private final int                cellId;
    private final Fragment           fragments[];
    private final AdEvent            adEvents[];
    private final AdError            adError;

    /**
     * Every array reference is stored without copying. Changes made to a passed array before
     * toJsonObject runs therefore show up in the output.
     */
    public PlaybackUpdated(long timestamp, int eventIndex, long estimatedBandwidth, int bufferedDuration,
                           long currentPosition, long maxDecodingTime, long avgDecodingTime,
                           NetworkChanged networkChanged[], TrackChanged trackChanged[],
                           QualityChanged qualityChanged[], FrameDropped frameDropped[], int networkErrors,
                           BufferingInfo bufferings[], VideoSizeChanged videoSizeChangedEvents[],
                           UserEvent userEvents[], SeekCompleted seekCompletedEvents[], int cellId, Fragment fragments[],
                           AdEvent adEvents[], AdError adError)
    {
        super("PlaybackUpdated", timestamp, eventIndex);

        this.estimatedBandwidth       = estimatedBandwidth;
        this.bufferedDuration         = bufferedDuration;
        this.currentPosition          = currentPosition;
        this.maxDecodingTime          = maxDecodingTime;
        this.avgDecodingTime          = avgDecodingTime;
        this.networkChanged           = networkChanged;
        this.trackChanged             = trackChanged;
        this.qualityChanged           = qualityChanged;
        this.frameDropped             = frameDropped;
        this.networkErrors            = networkErrors;
        this.bufferings               = bufferings;
        this.videoSizeChangedEvents   = videoSizeChangedEvents;
        this.userEvents               = userEvents;
        this.seekCompletedEvents      = seekCompletedEvents;
        this.cellId                   = cellId;
        this.fragments                = fragments;
        this.adEvents                 = adEvents;
        this.adError                  = adError;
    }

    public BufferingInfo[] getBufferings()
    {
        return this.bufferings;
    }

    public Fragment[] getFragments()
    {
        return this.fragments;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // Two JSON keys differ from their field names: videoSizeChangedEvents is written as
        // "videoSizeChanged" and seekCompletedEvents as "seekCompleted". The arrays in this chain
        // are passed without a null test of their own.
        JSONObject object = super.toJsonObject()
                .put("estimatedBandwidth", this.estimatedBandwidth)
                .put("bufferedDuration", this.bufferedDuration)
                .put("currentPosition", this.currentPosition)
                .put("maxDecodingTime", this.maxDecodingTime)
                .put("avgDecodingTime", this.avgDecodingTime)
                .put("networkChanged", JsonArrays.toJsonArray(this.networkChanged))
                .put("qualityChanged", JsonArrays.toJsonArray(this.qualityChanged))
                .put("frameDropped", JsonArrays.toJsonArray(this.frameDropped))
                .put("networkErrors", this.networkErrors)
                .put("bufferings", JsonArrays.toJsonArray(this.bufferings))
                .put("videoSizeChanged", JsonArrays.toJsonArray(this.videoSizeChangedEvents))
                .put("userEvents", JsonArrays.toJsonArray(this.userEvents))
                .put("seekCompleted", JsonArrays.toJsonArray(this.seekCompletedEvents));

        // A cellId of -1 means none and omits the key. Any other value, 0 included, is written.
        if (this.cellId != -1)
            object.put("cellId", this.cellId);

        // fragments is always passed on, whereas adEvents just below is skipped entirely when its
        // array is null.
        object.put("fragments", JsonArrays.toJsonArray(this.fragments));

        if (this.adEvents != null)
        {
            object.put("adEvents", JsonArrays.toJsonArray(this.adEvents));
        }

        // The ad error is nested as a single object, not an array, and only when one is present.
        if (this.adError != null)
        {
            object.put("adError", this.adError.toJsonObject());
        }

        return object;
    }
}
