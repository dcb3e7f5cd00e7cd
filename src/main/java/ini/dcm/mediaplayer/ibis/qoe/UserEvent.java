/*
 * Holds a user action's type, the playback position as a long and its int timestamp, and writes
 * all three under their field names.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** One user action (seek, pause, resume, quality) at a playback position. */
public class UserEvent implements JsonConvertible
{
    final String type;
    final long   position;
    final int    timestamp;

    public UserEvent(String type, long position, int timestamp)
    {
        this.type      = type;
        this.position  = position;
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // A null type leaves out the "type" key, because JSONObject.put removes the key for a null
        // value.
        return (new JSONObject())
                .put("type", this.type)
                .put("position", this.position)
                .put("timestamp", this.timestamp);
    }
}
