/*
 * Stand-in for the analytics SDK's tracker (org.dcm.analytics.sdk is not served; analytics are not
 * rebuilt). It keeps its settings and sends nothing.
 */
package org.dcm.analytics.sdk;

import android.content.Context;
import java.net.MalformedURLException;
import java.net.URL;

public class DcmTracker {
    public static boolean dcmTrackLogFlg;

    private final URL trackerUrl;
    private String authMethod;
    private long authInterval;

    public DcmTracker(String trackerUrl) throws MalformedURLException {
        this.trackerUrl = new URL(trackerUrl);
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public void setAuthInterval(long authInterval) {
        this.authInterval = authInterval;
    }

    public void dcmAuth(Context context, int siteId, String referrer, String cookieId) {
        if (dcmTrackLogFlg) {
            DcmLog.e("DcmTracker", "auth " + authMethod + " site " + siteId + " to " + trackerUrl.getHost());
        }
    }
}
