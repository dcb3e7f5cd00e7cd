/*
 * Records a track switch with a timestamp, a media type, a language and an optional name. The type
 * is converted to its JSON string at construction.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackChanged implements JsonConvertible
{
    final int    timestamp;
    final String type;
    final String language;
    final String name;

    public TrackChanged(int timestamp, Types.MediaType type, String language, String name)
    {
        this.timestamp = timestamp;
        this.type      = Types.toJsonValue(type);
        this.language  = language;
        this.name      = name;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // timestamp, type and language are always put, but under org.json a null language still
        // drops its key. name is added only when present.
        JSONObject object = (new JSONObject())
                .put("timestamp", this.timestamp)
                .put("type", this.type)
                .put("language", this.language);

        if (this.name != null)
            object.put("name", this.name);

        return object;
    }
}
