/*
 * Holds the HTTP user agent string for DRM requests: a fixed default until initUserAgent rebuilds
 * it from the Android release and the application's package name.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.os.Build;

public class Config {
    private static String userAgent = "inidrmagent/2.0 (Android)";

    enum DrmSystem {
        AndroidMediaDrm
    };

    public static String getUserAgent() {
        return userAgent;
    }

    public static void initUserAgent(Context context) {
        String androidVersion = Build.VERSION.RELEASE;
        String packageName = "Unknown Application";
        // Any failure reading the package name keeps the placeholder, so an agent such as
        // "inidrmagent/2.0 (Android <release>; Unknown Application)" is still built.
        try {
            packageName = context.getApplicationContext().getApplicationInfo().packageName;
        } catch (Exception ignore) {

        }
        userAgent = "inidrmagent/2.0 (Android "+androidVersion+"; " + packageName+")";
    }
}
