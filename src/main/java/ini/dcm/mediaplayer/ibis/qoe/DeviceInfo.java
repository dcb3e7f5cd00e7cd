/*
 * Describes the device: operating system and version, player, model, device id, device type and
 * display size, written out as one JSON object. LicenseAcquired and PlaybackStarted embed it under
 * "deviceInfo" and call toJsonObject on it with no null test, so those events need a non-null
 * instance. Only deviceType has an accessor.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements JsonConvertible
{
    private final String os;
    private final String osVersion;
    private final String player;
    private final String model;
    private final String deviceId;
    private final String deviceType;
    private final int    displayWidth;
    private final int    displayHeight;

    public DeviceInfo(String os, String osVersion, String player, String model,
                      String deviceId, String deviceType, int displayWidth, int displayHeight)
    {
        this.os            = os;
        this.osVersion     = osVersion;
        this.player        = player;
        this.model         = model;
        this.deviceId      = deviceId;
        this.deviceType    = deviceType;
        this.displayWidth  = displayWidth;
        this.displayHeight = displayHeight;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // Every key is put without a test. With org.json, put with a null value removes the key
        // instead of storing null, so a null string simply leaves its key out. The two display
        // sizes are ints and always appear, zero included.
        return (new JSONObject())
                .put("os",            os)
                .put("osVersion",     osVersion)
                .put("player",        player)
                .put("model",         model)
                .put("deviceId",      deviceId)
                .put("deviceType",    deviceType)
                .put("displayWidth",  displayWidth)
                .put("displayHeight", displayHeight);
    }
}
