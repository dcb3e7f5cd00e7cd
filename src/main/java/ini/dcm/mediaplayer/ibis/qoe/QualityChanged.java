/*
 * Records a quality switch as a timestamp, a playback position and a bandwidth, and writes all
 * three as JSON numbers every time. PlaybackUpdated serializes an array of these under
 * "qualityChanged".
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class QualityChanged implements JsonConvertible
{
    final int  timestamp;
    final long position;
    final int  bandwidth;

    public QualityChanged(int timestamp, long position, int bandwidth)
    {
        this.timestamp = timestamp;
        this.position  = position;
        this.bandwidth = bandwidth;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("timestamp", this.timestamp)
                .put("position", this.position)
                .put("bandwidth", this.bandwidth);
    }
}
