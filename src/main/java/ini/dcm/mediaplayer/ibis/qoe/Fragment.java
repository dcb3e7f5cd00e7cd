/*
 * Captures one downloaded media fragment: index, track and representation ids, start time,
 * duration, size, bitrate, timestamp, download time, a success flag, and optional codec and
 * dimensions. PlaybackUpdated gathers these in an array and serializes it under "fragments". Core
 * values are always written, while codec, width and height use null and -1 to mean absent.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment implements JsonConvertible
{
    final long   index;
    final int    trackId;
    final int    representationId;
    final long   startTime;
    final long   duration;
    final int    size;
    final int    bitrate;
    final int    timestamp;
    final long   downloadTime;
    final boolean result;
    final String codec;
    final int    width;
    final int    height;

    public Fragment(long index, int trackId, int representationId, long startTime, long duration,
                    int size, int bitrate, int timestamp, long downloadTime, boolean result,
                    String codec, int width, int height)
    {
        this.index            = index;
        this.trackId          = trackId;
        this.representationId = representationId;
        this.startTime        = startTime;
        this.duration         = duration;
        this.size             = size;
        this.bitrate          = bitrate;
        this.timestamp        = timestamp;
        this.downloadTime     = downloadTime;
        this.result           = result;
        this.codec            = codec;
        this.width            = width;
        this.height           = height;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // The core keys are unconditional, so a fragment whose result is false still reports its
        // size, bitrate and timings.
        JSONObject object = (new JSONObject())
                .put("index", this.index)
                .put("trackId", this.trackId)
                .put("representationId", this.representationId)
                .put("startTime", this.startTime)
                .put("duration", this.duration)
                .put("size", this.size)
                .put("bitrate", this.bitrate)
                .put("timestamp", this.timestamp)
                .put("downloadTime", this.downloadTime)
                .put("result", this.result);

        if (this.codec != null)
            object.put("codec", this.codec);

        // A width of -1 means unknown and leaves the key out. Any other value, 0 and other
        // negatives included, is written as is.
        if (this.width != -1)
            object.put("width", this.width);

        // Height follows the same rule: -1 omits the key and everything else is written. A
        // fragment can therefore carry a width without a height.
        if (this.height != -1)
            object.put("height", this.height);

        return object;
    }
}
