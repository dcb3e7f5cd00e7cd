/*
 * Builds a "LicenseAcquired" event carrying device, network, configuration, license, user, app and
 * content details, and optionally an error. Two public constructors feed one private constructor
 * and fix errorCodePresents. The short one sets it false and the one taking an error code sets it
 * true, so whether an error is reported depends on the constructor chosen, not on the code value.
 * toJsonObject extends the base Event JSON and skips optional parts that are null. The getters
 * return the stored array and object without copying.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAcquired extends Event
{
    private final DeviceInfo     deviceInfo;
    private final NetworkInfo    networkInfo;
    private final Configuration  configuration[];
    private final LicenseInfo    LicenseInfo;
    private final String         userInfo;
    private final AppInfo        appInfo;
    private final ContentInfo    contentInfo;
    /**
     * Decides whether the error code, message and bodies appear in the JSON. It is true only for
     * instances built through the error constructor.
     */
    private final boolean        errorCodePresents;
    private final int            errorCode;
    private final String         errorMessage;
    private final String         requestBody;
    private final String         responseBody;

    /**
     * Success form. errorCode 0 and the null strings are placeholders that toJsonObject never
     * writes, because errorCodePresents is false.
     */
    public LicenseAcquired(long timestamp, int eventIndex, DeviceInfo deviceInfo, NetworkInfo networkInfo,
                           Configuration configuration[], LicenseInfo info, String userInfo,
                           AppInfo appInfo, ContentInfo contentInfo)
    {
        this(timestamp, eventIndex, deviceInfo, networkInfo, configuration, info,
             userInfo, appInfo, contentInfo, false, 0, null, null, null);
    }

    /**
     * Failure form. The error code is always written, even when it is 0, and a null message or
     * null bodies are simply omitted.
     */
    public LicenseAcquired(long timestamp, int eventIndex, DeviceInfo deviceInfo, NetworkInfo networkInfo,
                           Configuration configuration[], LicenseInfo info, String userInfo,
                           AppInfo appInfo, ContentInfo contentInfo, int errorCode, String errorMessage,
                           String requestBody, String responseBody)
    {
        this(timestamp, eventIndex, deviceInfo, networkInfo, configuration, info,
             userInfo, appInfo, contentInfo, true, errorCode, errorMessage, requestBody, responseBody);
    }

    private LicenseAcquired(long timestamp, int eventIndex, DeviceInfo deviceInfo, NetworkInfo networkInfo,
                            Configuration configuration[], LicenseInfo info, String userInfo,
                            AppInfo appInfo, ContentInfo contentInfo, boolean errorCodePresents,
                            int errorCode, String errorMessage, String requestBody, String responseBody)
    {
        // Passes the fixed name "LicenseAcquired" to the base Event together with the timestamp
        // and event index.
        super("LicenseAcquired", timestamp, eventIndex);

        this.deviceInfo        = deviceInfo;
        this.networkInfo       = networkInfo;
        this.configuration     = configuration;
        this.LicenseInfo       = info;
        this.userInfo          = userInfo;
        this.appInfo           = appInfo;
        this.contentInfo       = contentInfo;
        this.errorCodePresents = errorCodePresents;
        this.errorCode         = errorCode;
        this.errorMessage      = errorMessage;
        this.requestBody       = requestBody;
        this.responseBody      = responseBody;
    }

    public Configuration[] getConfiguration()
    {
        return configuration;
    }

    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // deviceInfo is dereferenced with no null test, so it must be non-null or a
        // NullPointerException is thrown here.
        JSONObject object = super.toJsonObject()
                .put("deviceInfo", this.deviceInfo.toJsonObject());

        if (this.errorCodePresents)
        {
            // The code goes in first. Each of the three strings is then added only if non-null, so
            // a failure may report just the code.
            object.put("errorCode", this.errorCode);
            if (this.errorMessage != null)
                object.put("errorMessage", this.errorMessage);

            if (this.requestBody != null)
                object.put("requestBody", this.requestBody);

            if (this.responseBody != null)
                object.put("responseBody", this.responseBody);
        }

        if (this.networkInfo != null)
            object.put("networkInfo", this.networkInfo.toJsonObject());

        // The configuration array goes to JsonArrays.toJsonArray with no null test of its own,
        // unlike licenseInfo and the other optional parts.
        object.put("configurations", JsonArrays.toJsonArray(this.configuration));

        if (this.LicenseInfo != null)
            object.put("licenseInfo", this.LicenseInfo.toJsonObject());

        // userInfo is a plain string and is written as a string value, not as a nested object.
        if (this.userInfo != null)
            object.put("userInfo", this.userInfo);

        if (this.appInfo != null)
            object.put("appInfo", this.appInfo.toJsonObject());

        if (this.contentInfo != null)
            object.put("contentInfo", this.contentInfo.toJsonObject());

        return object;
    }
}
