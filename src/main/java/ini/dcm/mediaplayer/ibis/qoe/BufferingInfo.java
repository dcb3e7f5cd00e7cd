/*
 * Records one buffering entry as a current time and a duration, and writes both as JSON numbers
 * every time. PlaybackUpdated keeps an array of these and serializes it under "bufferings".
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class BufferingInfo implements JsonConvertible
{
    final int  currentTime;
    final long duration;

    public BufferingInfo(int currentTime, long duration)
    {
        this.currentTime = currentTime;
        this.duration    = duration;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("currentTime", this.currentTime)
                .put("duration", this.duration);
    }
}
