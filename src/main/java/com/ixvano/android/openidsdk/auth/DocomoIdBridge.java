/*
 * Bridges the SDK to the account manager app. EventListener carries the app's account state
 * changes, and updateDocomoIdManager hands the stored context to IdAppUtil.installApp.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.Context;
import android.os.RemoteException;

import com.ixvano.android.openidconnectsdk.auth.IdAppUtil;

/**
 * dアカウント管理アプリとの連携クラス。
 */
public class DocomoIdBridge {

    /**
     * dアカウントの状態変化を受け取るリスナー ({@link DocomoIdEventReceiver} が通知します)。
     */
    public interface EventListener {
        enum Event {
            SUCCEEDED, REMOVED, INVALIDATED, SETDEFAULT
        }

        void onAuthStatusChanged(Event event);
    }

    private final Context mContext;

    public DocomoIdBridge(Context context) {
        mContext = context;
    }

    /**
     * dアカウント管理アプリが要求バージョンより古い場合に、その更新画面 (ストアの詳細画面) を開きます。
     *
     * @param majorVersion 要求するプロトコルのメジャーバージョン
     * @param minorVersion 要求するプロトコルのマイナーバージョン
     * @param serviceKey   サービスキー
     */
    public void updateDocomoIdManager(int majorVersion, int minorVersion, String serviceKey) throws RemoteException {
        // The requested version and service key reach only this debug line; the call below is the
        // same whatever their values.
        LogUtil.d("update IdManager to " + majorVersion + "." + minorVersion + " for " + serviceKey);
        IdAppUtil.installApp(mContext);
    }
}
