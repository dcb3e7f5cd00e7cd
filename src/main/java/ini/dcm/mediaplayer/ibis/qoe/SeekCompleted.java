/*
 * Records a finished seek: the from and to positions, the time it took and a timestamp. All four
 * are primitives and always written. PlaybackUpdated holds an array of these and writes it under
 * "seekCompleted" rather than under its field name.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class SeekCompleted implements JsonConvertible
{
    private final long from;
    private final long to;
    private final long elapsedTime;
    private final int  timestamp;

    public SeekCompleted(long from, long to, long elapsedTime, int timestamp)
    {
        this.from        = from;
        this.to          = to;
        this.elapsedTime = elapsedTime;
        this.timestamp   = timestamp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("from", this.from)
                .put("to", this.to)
                .put("elapsedTime", this.elapsedTime)
                .put("timestamp", this.timestamp);
    }
}
