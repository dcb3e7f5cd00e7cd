/*
 * Describes how a DRM license was obtained: the DRM system, the laUrl string, the elapsed time and
 * an offline flag. All four keys are put directly. Because org.json drops a key that is put with a
 * null value, a null drmSystem or laUrl leaves that key out.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo implements JsonConvertible
{
    final String  drmSystem;
    final String  laUrl;
    final long    elapsedTime;
    final boolean offline;

    public LicenseInfo(String drmSystem, String laUrl, long elapsedTime, boolean offline)
    {
        this.drmSystem   = drmSystem;
        this.laUrl       = laUrl;
        this.elapsedTime = elapsedTime;
        this.offline     = offline;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return (new JSONObject())
                .put("drmSystem", this.drmSystem)
                .put("laUrl", this.laUrl)
                .put("elapsedTime", this.elapsedTime)
                .put("offline", this.offline);
    }
}
