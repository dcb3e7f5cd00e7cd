/*
 * Builds a "PlaybackStarted" event for the start of playback. It carries player status, device and
 * network, content and redirect URLs, configurations, license, preparation and startup times,
 * duration, tracks, and optional user, app, content and ad details. The status is converted once
 * in the constructor through Types.toJsonValue and kept as the string that getStatus returns.
 * toJsonObject extends the base Event JSON, writing required values directly and optional ones
 * only when non-null. The getters hand back the stored arrays and objects without copying, so
 * callers share them with this event.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackStarted extends Event
{
    private final String                    status;
    private final DeviceInfo                deviceInfo;
    private final NetworkInfo               networkInfo;
    private final String                    contentUrl;
    private final String                    redirectUrl;
    private final Configuration             configuration[];
    private final LicenseInfo               LicenseInfo;
    private final long                      preparationTime;
    private final long                      startupTime;
    private final long                      duration;
    private final Track                     tracks[];
    private final String                    userInfo;
    private final AppInfo                   appInfo;
    private final ContentInfo               contentInfo;
    private final AdInfo                    adInfo;

    public PlaybackStarted(long timestamp, int eventIndex, Types.PlayerStatusType status,
                           DeviceInfo deviceInfo, NetworkInfo networkInfo, String contentUrl,
                           String redirectUrl, Configuration configuration[], LicenseInfo info,
                           long preparationTime, long startupTime, long duration, Track tracks[],
                           String userInfo, AppInfo appInfo, ContentInfo contentInfo, AdInfo adInfo)
    {
        // Passes the fixed name "PlaybackStarted" to the base Event together with the timestamp
        // and event index.
        super("PlaybackStarted", timestamp, eventIndex);

        this.status          = Types.toJsonValue(status);
        this.deviceInfo      = deviceInfo;
        this.networkInfo     = networkInfo;
        this.contentUrl      = contentUrl;
        this.redirectUrl     = redirectUrl;
        this.configuration   = configuration;
        this.LicenseInfo     = info;
        this.preparationTime = preparationTime;
        this.startupTime     = startupTime;
        this.duration        = duration;
        this.tracks          = tracks;
        this.userInfo        = userInfo;
        this.appInfo         = appInfo;
        this.contentInfo     = contentInfo;
        this.adInfo          = adInfo;
    }

    public Configuration[] getConfiguration()
    {
        return configuration;
    }

    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public long getDuration()
    {
        return duration;
    }

    public long getStartupTime()
    {
        return startupTime;
    }

    public String getStatus()
    {
        return status;
    }

    public Track[] getTracks()
    {
        return tracks;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // deviceInfo is required. It is dereferenced with no null test, so a null value throws a
        // NullPointerException.
        JSONObject object = super.toJsonObject()
                .put("status", this.status)
                .put("deviceInfo", this.deviceInfo.toJsonObject());

        if (this.networkInfo != null)
            object.put("networkInfo", this.networkInfo.toJsonObject());

        // contentUrl is treated as required, while redirectUrl is added only when non-null. If
        // contentUrl is null anyway, org.json leaves the key out.
        object.put("contentUrl", this.contentUrl);

        if (this.redirectUrl != null)
            object.put("redirectUrl", this.redirectUrl);

        // Configurations always go through JsonArrays.toJsonArray, whereas tracks below are
        // skipped when the array is null.
        object.put("configurations", JsonArrays.toJsonArray(this.configuration));

        if (this.LicenseInfo != null)
            object.put("licenseInfo", this.LicenseInfo.toJsonObject());

        // The three timings are primitive longs, so they are always present, even when zero.
        object.put("preparationTime", this.preparationTime)
              .put("startupTime", this.startupTime)
              .put("duration", this.duration);

        if (this.tracks != null)
            object.put("tracks", JsonArrays.toJsonArray(this.tracks));

        if (this.userInfo != null)
            object.put("userInfo", this.userInfo);

        if (this.appInfo != null)
            object.put("appInfo", this.appInfo.toJsonObject());

        if (this.contentInfo != null)
            object.put("contentInfo", this.contentInfo.toJsonObject());

        // Ad details are optional. Without them the event has no "adInfo" key at all.
        if (this.adInfo != null)
            object.put("adInfo", this.adInfo.toJsonObject());

        return object;
    }
}
