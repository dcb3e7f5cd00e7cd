/*
 * Holds an application name and version and renders them as a JSON object. maybeCreate returns
 * null when both values are null, and the events that embed it then leave out the "appInfo" key.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements JsonConvertible
{
    private final String name;
    private final String version;

    private AppInfo(String name, String version)
    {
        this.name    = name;
        this.version = version;
    }

    public static AppInfo maybeCreate(String name, String version)
    {
        return (name == null && version == null) ? null : new AppInfo(name, version);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = new JSONObject();
        // Each value is optional on its own. For example, a name with a null version yields only a
        // "name" key.
        if (name != null)
            object.put("name", name);

        if (version != null)
            object.put("version", version);

        return object;
    }
}
