/*
 * Turns an array of JsonConvertible items into an org.json array by calling each item's
 * toJsonObject in order; a null array gives null.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrays {
    public static JSONArray toJsonArray(final JsonConvertible[] values) throws JSONException {
        if (values == null) {
            return null;
        }
        final JSONArray jsonArray = new JSONArray();
        for (JsonConvertible value : values) {
            jsonArray.put(value.toJsonObject());
        }
        return jsonArray;
    }
}
