/*
 * Holds a content title and id and renders them as a JSON object. maybeCreate returns null when
 * both are null, so the embedding event skips "contentInfo".
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentInfo implements JsonConvertible
{
    private final String title;
    private final String id;

    private ContentInfo(String title, String id)
    {
        this.title = title;
        this.id    = id;
    }

    public static ContentInfo maybeCreate(String title, String id)
    {
        return (title == null && id == null) ? null : new ContentInfo(title, id);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = new JSONObject();
        // A single non-null value is enough. For example, an id with no title produces only an
        // "id" key.
        if (title != null)
            object.put("title", title);

        if (id != null)
            object.put("id", id);

        return object;
    }
}
