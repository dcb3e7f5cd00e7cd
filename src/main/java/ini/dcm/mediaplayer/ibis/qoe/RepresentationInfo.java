/*
 * Immutable pair of a representation id and its bandwidth that writes itself as a JSON object with
 * those two keys, so JsonArrays can convert arrays of it.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class RepresentationInfo implements JsonConvertible {

    final int id;
    final int bandwidth;

    public RepresentationInfo(final int id, final int bandwidth) {
        this.id = id;
        this.bandwidth = bandwidth;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject()
                .put("id", this.id)
                .put("bandwidth", this.bandwidth);
    }
}
