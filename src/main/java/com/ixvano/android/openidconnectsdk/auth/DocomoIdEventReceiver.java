/*
 * Listens for four account broadcasts from the ID manager app and turns each action into an
 * IdEventType passed to a single registered listener. registerListener must be called before any
 * events can arrive and before unregisterListener, because it both stores the listener and
 * registers this receiver with the context.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

public class DocomoIdEventReceiver extends BroadcastReceiver {
    private static final String ACTION_AUTHENTICATED =
            "com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED";
    private static final String ACTION_REMOVED =
            "com.ixvano.android.idmanager.action.DOCOMOID_REMOVED";
    private static final String ACTION_INVALIDATE =
            "com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE";
    private static final String ACTION_SET_DEFAULT =
            "com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT";
    private IdEventListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the four constants match no branch and are ignored. Each branch also
        // skips delivery when no listener is set, as after unregisterListener.
        String action = intent.getAction();
        Logger.debug("DocomoIdEventReceiver onReceive:" + action);
        if (ACTION_AUTHENTICATED.equals(action)) {
            if (mListener != null) {
                mListener.onIdEvent(IdEventType.DOCOMOID_AUTHENTICATED);
            }
        } else if (ACTION_REMOVED.equals(action)) {
            if (mListener != null) {
                mListener.onIdEvent(IdEventType.DOCOMOID_REMOVED);
            }
        } else if (ACTION_INVALIDATE.equals(action)) {
            if (mListener != null) {
                mListener.onIdEvent(IdEventType.DOCOMOID_INVALIDATE);
            }
        } else if (ACTION_SET_DEFAULT.equals(action)) {
            if (mListener != null) {
                mListener.onIdEvent(IdEventType.DOCOMOID_SET_DEFAULT);
            }
        }
    }

    public void registerListener(Context context, IdEventListener listener) {
        // The listener is stored before registration, so broadcasts that arrive right after
        // registerReceiver already find it.
        mListener = listener;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AUTHENTICATED);
        filter.addAction(ACTION_REMOVED);
        filter.addAction(ACTION_INVALIDATE);
        filter.addAction(ACTION_SET_DEFAULT);
        // From Android 13, registerReceiver takes an export flag. RECEIVER_EXPORTED lets
        // broadcasts sent by the ID manager app, a separate package, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregisterListener(Context context) {
        // The listener is cleared first so nothing is delivered during teardown.
        // unregisterReceiver throws IllegalArgumentException if this receiver was never registered
        // with that context.
        mListener = null;
        context.unregisterReceiver(this);
    }

    public enum IdEventType {
        DOCOMOID_AUTHENTICATED,
        DOCOMOID_REMOVED,
        DOCOMOID_INVALIDATE,
        DOCOMOID_SET_DEFAULT
    }

    public interface IdEventListener {
        void onIdEvent(IdEventType eventType);
    }
}
