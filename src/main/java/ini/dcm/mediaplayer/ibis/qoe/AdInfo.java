/*
 * Writes the adsEnabled flag, which is false until set within the package, as the only key of a
 * JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether the session plays ads. */
public class AdInfo implements JsonConvertible
{
    boolean adsEnabled;

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject()).put("adsEnabled", this.adsEnabled);
    }
}
