package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** One player setting, as the app handed it to the player. */
public class Configuration implements JsonConvertible
{
    final String name;
    final String value;

    public Configuration(String name, String value)
    {
        this.name  = name;
        this.value = value;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("name", this.name)
                .put("value", this.value);
    }
}
