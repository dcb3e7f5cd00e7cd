/*
 * Holds the inputs shared by authentication tasks, together with the outcome a subclass records
 * while it runs. Callers read that outcome back through getDetailCode and getResultConnection.
 * Subclasses pass the context and the two version numbers, plus a first connection and a token
 * header key when they have them. The shorter constructor leaves those last two null.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.Context;

import org.jdeferred.android.DeferredAsyncTask;

import java.net.HttpURLConnection;

/**
 * 認証タスクの基底クラス。doInBackgroundSafe の戻り値で promise() が解決されます。
 * 失敗時は詳細コード ({@link CheckResult} の DETAIL_CODE_*) と例外を、リダイレクト完了時は最終接続を保持します。
 * ConnectAuthTask はサービスキーとバージョンの位置に User-Agent とタイムアウトを渡します (ここでは読みません)。
 */
public abstract class AbstractAuthTask extends DeferredAsyncTask<Void, Integer, String> {
    protected final Context mContext;
    protected final HttpURLConnection mFirstConnection;
    protected final String mTokenHeaderKey;
    protected final String mServiceKey;
    protected final int mProtocolMajorVersion;
    protected final int mProtocolMinorVersion;

    /**
     * These are volatile because the task's background work writes them while callers on other
     * threads read them.
     */
    private volatile int mDetailCode;
    private volatile Exception mException;
    private volatile HttpURLConnection mResultConnection;

    protected AbstractAuthTask(Context context, HttpURLConnection firstConnection, String tokenHeaderKey,
                               String serviceKey, int protocolMajorVersion, int protocolMinorVersion) {
        mContext = context;
        mFirstConnection = firstConnection;
        mTokenHeaderKey = tokenHeaderKey;
        mServiceKey = serviceKey;
        mProtocolMajorVersion = protocolMajorVersion;
        mProtocolMinorVersion = protocolMinorVersion;
    }

    /**
     * For tasks that open no connection of their own: mFirstConnection and mTokenHeaderKey stay
     * null, so subclass code must check them before use.
     */
    protected AbstractAuthTask(Context context, String serviceKey, int protocolMajorVersion, int protocolMinorVersion) {
        this(context, null, null, serviceKey, protocolMajorVersion, protocolMinorVersion);
    }

    protected void setDetailCode(int detailCode) {
        mDetailCode = detailCode;
    }

    /** @return 失敗時の詳細コード、未設定なら 0 */
    public int getDetailCode() {
        return mDetailCode;
    }

    protected void setException(Exception exception) {
        mException = exception;
    }

    protected void setResultConnection(HttpURLConnection connection) {
        mResultConnection = connection;
    }

    /** @return リダイレクトの最終接続 (未取得なら null) */
    public HttpURLConnection getResultConnection() {
        return mResultConnection;
    }
}
