/*
 * Records one frame-drop sample: the timestamp, the playback position, the render delay and how
 * many frames dropped in a row. All four are primitives and always written, and PlaybackUpdated
 * serializes an array of these under "frameDropped".
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameDropped implements JsonConvertible
{
    final  int  timestamp;
    final  long position;
    final  long renderDelay;
    final  int  consecutiveDrops;

    public FrameDropped(int timestamp, long position, long renderDelay, int consecutiveDrops)
    {
        this.timestamp         = timestamp;
        this.position          = position;
        this.renderDelay       = renderDelay;
        this.consecutiveDrops  = consecutiveDrops;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("timestamp", this.timestamp)
                .put("position", this.position)
                .put("renderDelay", this.renderDelay)
                .put("consecutiveDrops", this.consecutiveDrops);
    }
}
