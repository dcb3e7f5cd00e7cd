package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** A QoE report part that writes itself as a JSON object. */
public interface JsonConvertible
{
    JSONObject toJsonObject() throws JSONException;
}
