/*
 * Rebuilds MediaDrm-related exceptions with a text report of a MediaDrm metrics bundle appended to
 * the message, keeping the original stack trace and, except for MediaDrmStateException, the
 * exception type. buildMetricsReport walks the bundle's top-level keys and formats three known
 * groups: counters as single longs, error lists as long arrays, and session start and end times as
 * per-session timestamps. If any other key is present, the whole bundle's toString is appended as
 * well. The report is both logged and returned. An exception of an unhandled type, or any failure
 * while building the report, leaves the original exception unchanged.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.PersistableBundle;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class MediaDrmMetrics {

    /**
     * Keys whose values are nested bundles mapping session ids to epoch milliseconds.
     */
    private static final List<String> sessionTimeKeys = Arrays.asList(
            "drm.mediadrm.session_start_times_ms",
            "drm.mediadrm.session_end_times_ms"
    );
    /**
     * Keys whose values are long arrays, printed one element per line.
     */
    private static final List<String> errorListKeys = Arrays.asList(
            "drm.mediadrm.open_session.error.list",
            "drm.mediadrm.close_session.error.list",
            "drm.mediadrm.get_key_request.error.list",
            "drm.mediadrm.provide_key_response.error.list",
            "drm.mediadrm.get_provision_request.error.list",
            "drm.mediadrm.provide_provision_response.error.list",
            "drm.mediadrm.get_device_unique_id.error.list"
    );
    /**
     * Keys whose values are single longs.
     */
    private static final List<String> counterKeys = Arrays.asList(
            "drm.mediadrm.open_session.ok.count",
            "drm.mediadrm.open_session.error.count",
            "drm.mediadrm.close_session.ok.count",
            "drm.mediadrm.close_session.error.count",
            "drm.mediadrm.get_key_request.ok.count",
            "drm.mediadrm.get_key_request.error.count",
            "drm.mediadrm.get_key_request.ok.average_time_micros",
            "drm.mediadrm.provide_key_response.ok.count",
            "drm.mediadrm.provide_key_response.error.count",
            "drm.mediadrm.provide_key_response.ok.average_time_micros",
            "drm.mediadrm.get_provision_request.ok.count",
            "drm.mediadrm.get_provision_request.error.count",
            "drm.mediadrm.provide_provision_response.ok.count",
            "drm.mediadrm.provide_provision_response.error.count",
            "drm.mediadrm.get_device_unique_id.ok.count",
            "drm.mediadrm.get_device_unique_id.error.count",
            "drm.mediadrm.key_status.EXPIRED.count",
            "drm.mediadrm.key_status.INTERNAL_ERROR.count",
            "drm.mediadrm.key_status_change.OUTPUT_NOT_ALLOWED.count",
            "drm.mediadrm.key_status_change.PENDING.count",
            "drm.mediadrm.key_status_change.USABLE.count",
            "drm.mediadrm.event.PROVISION_REQUIRED.count",
            "drm.mediadrm.event.KEY_NEEDED.count",
            "drm.mediadrm.event.KEY_EXPIRED.count",
            "drm.mediadrm.event.VENDOR_DEFINED.count",
            "drm.mediadrm.event.SESSION_RECLAIMED.count"
    );

    public static Exception wrapWithMetrics(
            PersistableBundle bundle,
            Exception e
    ) {
        try {
            String metrics = buildMetricsReport(bundle, e);
            // The SDK check comes first, so releases without MediaDrm.SessionException, which
            // needs API 29, never evaluate the instanceof.
            if (Build.VERSION.SDK_INT >= 29 && (e instanceof MediaDrm.SessionException)) {
                MediaDrm.SessionException ex = new MediaDrm.SessionException(
                        ((MediaDrm.SessionException) e).getErrorCode(), e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof MediaDrm.MediaDrmStateException) {
                // The result is a plain IllegalStateException, so the original class name is put
                // into the message; the report also states this conversion.
                IllegalStateException ex = new IllegalStateException(e.getMessage() + e.getClass().getName() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof MediaDrmResetException) {
                MediaDrmResetException ex = new MediaDrmResetException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof NotProvisionedException) {
                NotProvisionedException ex = new NotProvisionedException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof DeniedByServerException) {
                DeniedByServerException ex = new DeniedByServerException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof ResourceBusyException) {
                ResourceBusyException ex = new ResourceBusyException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof UnsupportedSchemeException) {
                UnsupportedSchemeException ex = new UnsupportedSchemeException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            } else if (e instanceof MediaDrmException) {
                MediaDrmException ex = new MediaDrmException(e.getMessage() + metrics);
                ex.setStackTrace(e.getStackTrace());
                return ex;
            }
        } catch (Exception ex) { /* on any formatting failure the original exception is returned */ }
        // Reached for any other type, such as an IOException, and also after a failure while
        // building the report.
        return e;
    }

    /**
     * Uses a fixed +09:00 offset whatever the device time zone: for example, 0 gives "1970/01/01
     * 09:00:00.000 GMT +09:00".
     */
    private static String formatTimestamp(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return sdf.format(new Date(ts)) + " GMT +09:00";
    }

    /**
     * Looks up every key as a nested bundle at every depth and keeps nothing. Lookups that throw
     * are ignored.
     */
    private static void traverseBundle(PersistableBundle bundle) {
        for (String key : bundle.keySet()) {
            try {
                PersistableBundle recurse = bundle.getPersistableBundle(key);
                if (recurse != null) {
                    traverseBundle(recurse);
                }
            } catch (Exception ignored) { }
        }
    }

    private static String buildMetricsReport(PersistableBundle mBundle, Exception lastException) {
        // With a null bundle the report is empty, but wrapWithMetrics still rebuilds a matching
        // exception with its message unchanged.
        if (mBundle == null || lastException == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Set<String> keys = mBundle.keySet();
        sb.append("\n==MediaDrm instance metrics data: Start==\n");
        if (lastException instanceof MediaDrm.MediaDrmStateException) {
            sb.append("MediaDrmStateException is converted to IllegalStateException.\n");
        }
        sb.append("<MediaDrmMetrics.Constants>\n");
        boolean flagRemainedValue = false;
        for (String key : keys) {
            if (counterKeys.contains(key)) {
                sb.append(key).append(": ").append(mBundle.getLong(key)).append("\n");
            } else if (errorListKeys.contains(key)) {
                sb.append(key).append(": [\n");
                for (long value : mBundle.getLongArray(key)) {
                    sb.append("  ").append(value).append(",\n");
                }
                // Removes the comma after the last element: for example, values 3 and 7 give "key:
                // [\n  3,\n  7\n]\n".
                sb.deleteCharAt(sb.length() - 2).append("]\n");
            } else if (sessionTimeKeys.contains(key)) {
                sb.append(key).append(": [\n");
                PersistableBundle b = mBundle.getPersistableBundle(key);
                // Each session adds two lines, its id and its formatted time.
                for (String sessionID : b.keySet()) {
                    sb.append("  session id: ").append(sessionID).append(",\n");
                    sb.append("  value: ").append(formatTimestamp(b.getLong(sessionID))).append("\n");
                }
                sb.deleteCharAt(sb.length() - 1).append("\n]\n");
            } else {
                // Any key outside the three lists triggers the full bundle dump below.
                flagRemainedValue = true;
            }
        }
        if (flagRemainedValue) {
            sb.append("<All Metrics Value>\n");
            traverseBundle(mBundle);
            // The dump covers every key, including those already printed above.
            sb.append(mBundle.toString());
        }
        sb.append("\n==MediaDrm instance metrics data: End==");
        MediaLog.debug("MetricsUtil", sb.toString());
        return sb.toString();
    }
}
