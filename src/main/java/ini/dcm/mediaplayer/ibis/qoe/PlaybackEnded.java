/*
 * Builds a "PlaybackEnded" event with the final position, the playback time, the bitrate mode and,
 * for an error ending, an error code, message, and request and response bodies. Two public
 * constructors route to one private constructor and fix errorCodePresents: true for the one taking
 * an error code, false for the short one. qoeScore is the only mutable field. It is attached after
 * construction through setQoeScore and appears only if set before toJsonObject is called.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackEnded extends Event
{
    private final long    position;
    private final int     playbackTime;
    private final int     errorCode;
    private final String  errorMessage;
    private final boolean errorCodePresents;
    private final String  bitrateMode;
    private final String  requestBody;
    private final String  responseBody;
    private JSONObject    qoeScore;

    /**
     * Error form. The error code is written even when it is 0, and null message or null bodies are
     * skipped.
     */
    public PlaybackEnded(long timestamp, int eventIndex, long position, int playbackTime,
                         int errorCode, String errorMessage, String bitrateMode, String requestBody, String responseBody)
    {
        this(timestamp, eventIndex, position, playbackTime, true,
             errorCode, errorMessage, bitrateMode, requestBody, responseBody);
    }

    /**
     * Normal end. The placeholder code 0 and the null strings are never written, since
     * errorCodePresents is false.
     */
    public PlaybackEnded(long timestamp, int eventIndex, long position, int playbackTime,
                         String bitrateMode)
    {
        this(timestamp, eventIndex, position, playbackTime, false, 0, null, bitrateMode, null, null);
    }

    private PlaybackEnded(long timestamp, int eventIndex, long position, int playbackTime,
                          boolean errorCodePresents, int errorCode, String errorMessage,
                          String bitrateMode, String requestBody, String responseBody)
    {
        super("PlaybackEnded", timestamp, eventIndex);
        this.position          = position;
        this.playbackTime      = playbackTime;
        this.errorCode         = errorCode;
        this.errorMessage      = errorMessage;
        this.errorCodePresents = errorCodePresents;
        this.bitrateMode       = bitrateMode;
        this.requestBody       = requestBody;
        this.responseBody      = responseBody;
    }

    /**
     * Stores the reference without copying, so later changes to the passed object show up in the
     * next toJsonObject call. Passing null drops "qoeScoreInfo" again.
     */
    public void setQoeScore(JSONObject qoeScore)
    {
        this.qoeScore = qoeScore;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = super.toJsonObject()
                .put("position", this.position)
                .put("playbackTime", this.playbackTime);

        // Error details are guarded by the flag rather than by the code value, so an error code of
        // 0 is still reported.
        if (this.errorCodePresents)
        {
            object.put("errorCode", this.errorCode);
            if (this.errorMessage != null)
                object.put("errorMessage", this.errorMessage);

            if (this.requestBody != null)
                object.put("requestBody", this.requestBody);

            if (this.responseBody != null)
                object.put("responseBody", this.responseBody);
        }

        // bitrateMode is put without a test. Under org.json a null value leaves the key out rather
        // than writing null.
        object.put("bitrateMode", this.bitrateMode);

        if (this.qoeScore != null)
        {
            object.put("qoeScoreInfo", this.qoeScore);
        }

        return object;
    }
}
