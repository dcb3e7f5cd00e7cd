/*
 * Watches device connectivity and reports the current network as an integer type to one listener,
 * posting each report on the listener's handler. register chooses the monitor handler; on SDK 23
 * and above it registers a network callback for validated networks, and it registers a broadcast
 * receiver that on older SDKs listens for the connectivity broadcast. unregister undoes both and
 * needs an earlier register call. Both paths end in getNetworkType, which on SDK 28 and above
 * reads the active network's transports and otherwise reads the NetworkInfo type and subtype.
 * Reports are dropped until setListener has supplied both a listener and a handler.
 */
package ini.dcm.mediaplayer.ibis;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.util.Util;

public class DeviceStatusMonitor {

    /**
     * Receives values from getNetworkType: 1 to 4 from the cellular subtype table, 4 for Wi-Fi, 5
     * for Ethernet, 100 for an unlisted subtype, and 0 or 100 when no usable network is found,
     * depending on the SDK path.
     */
    public interface  NetworkTypeListener {
        void onNetworkTypeChanged(int networkType);
    }

    private BroadcastReceiver           receiver;
    private final Context               context;
    /**
     * The thread the broadcast receiver runs on; onAvailable also reports nothing until register
     * has set it.
     */
    private Handler                     handler;
    private ConnectivityCallback        connectivityCallback;
    private NetworkTypeListener         listener;
    private Handler                     listenerHandler;

    public DeviceStatusMonitor(Context context) {
        this.context = context;
    }

    /**
     * Only networks with the validated capability reach these callbacks, because of the request
     * built in registerConnectivityCallback.
     */
    private final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (handler != null) {
                ConnectivityManager connMgr =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // On SDK 28 and above getNetworkType ignores this NetworkInfo and reports the
                // active network, which can be a different network from the one passed in.
                NetworkInfo networkInfo = connMgr != null ? connMgr.getNetworkInfo(network) : null;
                notifyNetworkType(getNetworkType(context, networkInfo));
            }
        }
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // The network that remains active is reported, or 0 when none is left.
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            notifyNetworkType(connMgr != null && connMgr.getActiveNetwork() != null
                    ? getNetworkType(context, null) : 0);
        }
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for a sticky broadcast delivers the last one at once; skipping it keeps
            // registration from producing a report.
            if (isInitialStickyBroadcast()) { return; }

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connMgr =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                int networkType = getNetworkType(context, networkInfo);
                notifyNetworkType(networkType);
            }

        }
    }

    // Maps TelephonyManager network types to the monitor's network type values
    private static SparseArray<Integer> networkTypes = new SparseArray<Integer>() {{
        put(TelephonyManager.NETWORK_TYPE_UNKNOWN,      100);
        put(TelephonyManager.NETWORK_TYPE_GPRS,         1);
        put(TelephonyManager.NETWORK_TYPE_EDGE,         1);
        put(TelephonyManager.NETWORK_TYPE_UMTS,         2);
        put(TelephonyManager.NETWORK_TYPE_CDMA,         1);
        put(TelephonyManager.NETWORK_TYPE_EVDO_0,       2);
        put(TelephonyManager.NETWORK_TYPE_EVDO_A,       2);
        put(TelephonyManager.NETWORK_TYPE_1xRTT,        1);
        put(TelephonyManager.NETWORK_TYPE_HSDPA,        2);
        put(TelephonyManager.NETWORK_TYPE_HSUPA,        2);
        put(TelephonyManager.NETWORK_TYPE_HSPA,         2);
        put(TelephonyManager.NETWORK_TYPE_IDEN,         1);
        put(TelephonyManager.NETWORK_TYPE_EVDO_B,       2);
        put(TelephonyManager.NETWORK_TYPE_LTE,          3);
        put(TelephonyManager.NETWORK_TYPE_EHRPD,        2);
        put(TelephonyManager.NETWORK_TYPE_HSPAP,        2);
        if (Util.SDK_INT >= 25) {
            put(TelephonyManager.NETWORK_TYPE_GSM,      1);
            put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, 2);
            put(TelephonyManager.NETWORK_TYPE_IWLAN,    4);
        }
        // LTE_CA
        put(19,                                         3);
    }};

    private static int getNetworkTypeForSubtype(int subtype) {
        // The indexOfKey check is needed because SparseArray.get returns null for a missing key,
        // and unboxing that null would throw. For example, NETWORK_TYPE_LTE gives 3, while a
        // subtype absent from the table gives 100.
        return (networkTypes.indexOfKey(subtype) >= 0) ? networkTypes.get(subtype) : 100;
    }

    private static int detectNetworkType(Context context) {
        // Stays 0 when there is no active network, no capabilities, a cellular network without
        // READ_PHONE_STATE, or a transport other than Wi-Fi, cellular or Ethernet.
        int networkType = 0;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return 100;
            }
            Network activeNetwork = connMgr.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
                    // reports 4.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkType = 4;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (mgr != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            networkType = getNetworkTypeForSubtype(mgr.getDataNetworkType());
                        }
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        networkType = 5;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged as a permission problem, and the value set so far is
            // returned.
            MediaLog.debug("DeviceStatusMonitor", "no permission for the connectivity service");
        }
        return networkType;
    }

    private void registerConnectivityCallback() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Because validation is required, a network that connects but is never validated
                // produces no onAvailable report.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                NetworkRequest request = builder.build();
                connectivityCallback = new ConnectivityCallback();
                connMgr.registerNetworkCallback(request, connectivityCallback);
                return;
            }
            MediaLog.error("DeviceStatusMonitor", "Cannot access connectivity service");
        } catch (Exception e) {
            // A null callback tells unregister to skip unregistering it.
            connectivityCallback = null;
        }
    }


    private static int getNetworkType(Context context, NetworkInfo networkInfo) {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            return detectNetworkType(context);
        }

        // onLost passes null, so the active network is looked up here; if there is still none, the
        // result is 100.
        if (networkInfo == null) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) { return 100; }
            networkInfo = connMgr.getActiveNetworkInfo();
        }
        if (networkInfo == null) {
            return 100;
        } else {
            int type = networkInfo.getType();
            int subType = networkInfo.getSubtype();
            int ret = 0;
            if (type == ConnectivityManager.TYPE_WIFI) {
                // Wi-Fi counts only while connected, so a disconnected Wi-Fi NetworkInfo gives 0;
                // mobile uses the subtype table, and any other type gives 0.
                if (networkInfo.isConnected()) ret = 4;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                ret = getNetworkTypeForSubtype(subType);
            } else if(type == ConnectivityManager.TYPE_ETHERNET) {
                ret = 5;
            }
            return ret;
        }
    }

    /**
     * Both listener and handler must be set. The listener is called on listenerHandler's thread.
     */
    private void notifyNetworkType(int networkType) {
        // The local copy makes the posted lambda call the listener that was current at posting
        // time, even if setListener replaces it before the post runs.
        final NetworkTypeListener listener = this.listener;
        if (listenerHandler != null && listener != null) {
            MediaLog.debug("DeviceStatusMonitor", "=== networkType= " + networkType);
            listenerHandler.post(() -> listener.onNetworkTypeChanged(networkType));
        }
    }

    private void unregisterConnectivityCallback() {
        if (Util.SDK_INT >= 21) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                connMgr.unregisterNetworkCallback(connectivityCallback);
            } else {
                MediaLog.error("DeviceStatusMonitor", "Cannot access connectivity service");
            }
        }
        // Clearing the field keeps a later unregister from passing the same callback again.
        connectivityCallback = null;
    }

//region ### PUBLIC METHOD

    public void register(Handler handler) {
        // The handler used is the given one, otherwise one on the calling thread's looper,
        // otherwise one on the main looper.
        if (handler != null) {
            this.handler = handler;
        } else {
            if (Looper.myLooper() != null) {
                this.handler = new Handler(Looper.myLooper());
            } else {
                this.handler = new Handler(Looper.getMainLooper());
            }
        }

        IntentFilter filter = new IntentFilter();
        if (Util.SDK_INT >= 23) {
            // On SDK 23 and above the network callback does the work and the receiver gets an
            // empty filter; below that the receiver listens for CONNECTIVITY_ACTION.
            registerConnectivityCallback();
        } else {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, filter, null, this.handler);
    }

    /**
     * May be called before or after register; reports made while either argument is null are
     * dropped, not queued.
     */
    public void setListener(NetworkTypeListener listener, Handler handler) {
        this.listener = listener;
        this.listenerHandler = handler;
    }

    public void unregister() {
        // Requires an earlier register call, which set receiver and handler.
        context.unregisterReceiver(receiver);
        receiver = null;

        if (connectivityCallback != null) {
            unregisterConnectivityCallback();
        }

        // Only pending work on the monitor's handler is removed; reports already posted to
        // listenerHandler still run.
        handler.removeCallbacksAndMessages(null);
    }
//endregion
}
