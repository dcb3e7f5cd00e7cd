/*
 * Pairs an optional carrier with a network type for JSON output. The type is converted through
 * Types.toJsonValue at construction.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfo implements JsonConvertible
{
    final Carrier carrier;
    final String  type;

    public NetworkInfo(Carrier carrier, Types.NetworkType type)
    {
        this.carrier  = carrier;
        this.type     = Types.toJsonValue(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = new JSONObject();
        // The carrier is nested only when present, while "type" is always put.
        if (this.carrier != null)
            object.put("carrier", this.carrier.toJsonObject());

        object.put("type", this.type);

        return object;
    }
}
