package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common head of every QoE report: the event name, its time in seconds and its index within
 * the session.
 */
public abstract class Event implements JsonConvertible
{
    private final String event;
    private final long   timestamp;
    private final int    eventIndex;

    protected Event(String event, long timestamp, int eventIndex)
    {
        this.event      = event;
        this.timestamp  = timestamp;
        this.eventIndex = eventIndex;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("event", this.event)
                .put("timestamp", this.timestamp)
                .put("eventIndex", this.eventIndex);
    }
}
