/*
 * Records a network change as a timestamp, a network type and a delay. The constructor converts
 * the Types.NetworkType value to its JSON string once through Types.toJsonValue. toJsonObject
 * writes that stored string and no longer uses the original value.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChanged implements JsonConvertible
{
    final int    timestamp;
    final String type;
    final long   delay;

    public NetworkChanged(int timestamp, Types.NetworkType type, long delay)
    {
        this.timestamp = timestamp;
        this.type      = Types.toJsonValue(type);
        this.delay     = delay;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("timestamp", this.timestamp)
                .put("type", this.type)
                .put("delay", this.delay);
    }
}
