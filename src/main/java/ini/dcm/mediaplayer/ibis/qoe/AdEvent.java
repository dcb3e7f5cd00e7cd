/*
 * Holds one ad event's type, ad id, duration and timestamp as final fields and writes each under
 * its field name in a JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** One ad event (started, completed, skipped, clicked) with the ad's id and duration. */
public class AdEvent implements JsonConvertible
{
    final String type;
    final String adId;
    final int    duration;
    final int    timestamp;

    public AdEvent(String type, String adId, int duration, int timestamp)
    {
        this.type      = type;
        this.adId      = adId;
        this.duration  = duration;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // JSONObject.put returns the same object, so the calls chain; a null type or adId removes
        // that key instead of writing it.
        return (new JSONObject())
                .put("type", this.type)
                .put("adId", this.adId)
                .put("duration", this.duration)
                .put("timestamp", this.timestamp);
    }
}
