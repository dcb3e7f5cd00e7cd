/* Stand-in for the analytics SDK's log (org.dcm.analytics.sdk is not served). */
package org.dcm.analytics.sdk;

import android.util.Log;

public final class DcmLog {
    private DcmLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
