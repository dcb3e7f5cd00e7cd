/*
 * Describes one media track: a numeric id, a name, a type, a language and its representations. The
 * type is converted from Types.MediaType to a string at construction through Types.toJsonValue.
 * The fields are public and final so other code can read them directly, but the representations
 * array is still shared with whoever passed it in.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class Track implements JsonConvertible
{
    public final int                  id;
    public final String               name;
    public final String               type;
    public final String               language;
    public final RepresentationInfo   representations[];

    public Track(int id, String name, Types.MediaType type, String language,
                 RepresentationInfo representations[])
    {
        this.id              = id;
        this.name            = name;
        this.type            = Types.toJsonValue(type);
        this.language        = language;
        this.representations = representations;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = (new JSONObject())
                .put("id", this.id)
                .put("name", this.name)
                .put("type", this.type);

        // name and type are always put. language and representations are optional and skipped when
        // null.
        if (this.language != null)
            object.put("language", this.language);

        if (this.representations != null)
            object.put("representations", JsonArrays.toJsonArray(this.representations));

        return object;
    }
}
