/*
 * Records one decoded video size change as a timestamp, width and height, and writes them under
 * those three keys in a JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/** One change of the decoded video size. */
public class VideoSizeChanged implements JsonConvertible
{
    final int timestamp;
    final int width;
    final int height;

    public VideoSizeChanged(int timestamp, int width, int height)
    {
        this.timestamp = timestamp;
        this.width     = width;
        this.height    = height;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("timestamp", this.timestamp)
                .put("width", this.width)
                .put("height", this.height);
    }
}
