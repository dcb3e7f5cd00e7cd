/*
 * Receives the account manager app's broadcasts and turns each of four known actions into an Event
 * passed to the shared static listener. Because the listener is a public static field, whichever
 * code assigns it gets events from every instance of this receiver. When no listener is set, a
 * broadcast is logged and dropped. Actions other than the four are ignored.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * dアカウント管理アプリから発行されるブロードキャストを受け取るためのクラスです。
 * 以下の4種類のアクションを受信し、{@link #mEventListener}へ通知します。<br>
 *  com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED<br>
 *  com.ixvano.android.idmanager.action.DOCOMOID_REMOVED<br>
 *  com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE<br>
 *  com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT<br>
 */
public class DocomoIdEventReceiver extends BroadcastReceiver {

    //指定された各種ブロードキャストマネージャのアクションID
    private static final String ACTION_AUTHENTICATED = "com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED";
    private static final String ACTION_REMOVED = "com.ixvano.android.idmanager.action.DOCOMOID_REMOVED";
    private static final String ACTION_INVALIDATE = "com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE";
    private static final String ACTION_SET_DEFAULT = "com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT";

    /**
     * Shared by all receiver instances. It is read on every broadcast, so assigning null stops
     * delivery and assigning a new listener replaces the old one.
     */
    public static DocomoIdBridge.EventListener mEventListener;

    /**
     * dアカウント関連のブロードキャストを受信したときに呼び出されます。
     * 受信したアクションに応じて、リスナーが設定されていればdアカウントの状態変化を通知します。<br>
     * @param context アプリケーションのコンテキスト。
     * @param intent 受信したブロードキャスト。
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.d("onReceive");

        // With no listener registered, the broadcast is only logged and then dropped.
        if(mEventListener != null) {
            // DocomoIdが新しく登録された際に起動
            if (ACTION_AUTHENTICATED.equals(intent.getAction())) {
                // Each action is tested on its own, but the four strings are distinct, so at most
                // one event is sent per broadcast.
                mEventListener.onAuthStatusChanged(DocomoIdBridge.EventListener.Event.SUCCEEDED);
            }

            //DocomoIdが削除された際に起動
            if (ACTION_REMOVED.equals(intent.getAction())) {
                mEventListener.onAuthStatusChanged(DocomoIdBridge.EventListener.Event.REMOVED);
            }

            //DocomoIdが無効化された際に起動
            if (ACTION_INVALIDATE.equals(intent.getAction())) {
                mEventListener.onAuthStatusChanged(DocomoIdBridge.EventListener.Event.INVALIDATED);
            }

            //他のDocomoIdがデフォルトとして設定された際に発動
            if (ACTION_SET_DEFAULT.equals(intent.getAction())) {
                mEventListener.onAuthStatusChanged(DocomoIdBridge.EventListener.Event.SETDEFAULT);
            }
        }
    }
}
