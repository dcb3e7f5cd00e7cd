/*
 * Holds an ad error code and its timestamp as final fields and writes them into a JSON object
 * under the keys errorCode and timestamp.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** The last ad error of an interval: its code and time. */
public class AdError implements JsonConvertible
{
    final int errorCode;
    final int timestamp;

    public AdError(int errorCode, int timestamp)
    {
        this.errorCode = errorCode;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("errorCode", this.errorCode)
                .put("timestamp", this.timestamp);
    }
}
