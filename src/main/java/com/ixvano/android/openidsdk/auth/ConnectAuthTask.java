/*
 * Runs an HTTP redirect chain by hand in the background, starting from the base class's first
 * connection and attaching the auth token to that first request only. doInBackgroundSafe drives
 * the loop: each hop calls getRedirectResult, which makes one request, stores the Location of a
 * 301, 302 or 303 in redirectTarget and returns true, or hands any other response to
 * setResultConnection and returns false. Each later target must pass checkExpireSsl before it is
 * opened with getHttpsUrlConnect. In Custom Tabs mode the first redirect opens in a browser tab
 * through CustomTabsAuthActivity, and the URL it broadcasts back through a one-slot queue becomes
 * the next target. pipeDone takes the token from an earlier promise, runs the task and returns its
 * promise, while interruptRedirect or the listener can stop the chain and make the task return the
 * last redirect target.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

/**
 * ConnectAuthTask
 */
public class ConnectAuthTask extends AbstractAuthTask implements
        DonePipe<String, String, Throwable, Integer> {

    /**
     * Read and connect timeout in milliseconds (30 s) for connections opened to redirect targets
     * by getHttpsUrlConnect; the first connection keeps its own timeouts.
     */
    private static final int CONN_TIME_OUT = 30000;
    /**
     * Set from outside through interruptRedirect and cleared at the start of each run and by
     * setRedirectInformationListener. Once set, the next redirect response is kept as the result
     * instead of being followed.
     */
    private boolean mInterruptRedirect;
    /**
     * Location of the last redirect response, or in Custom Tabs mode the URL reported back by the
     * tab. It is the next URL to check and open, and the value returned when the chain is
     * interrupted.
     */
    private String redirectTarget;

    private static final String REQUEST_METHOD_GET = "GET";
    private static final String REQUEST_METHOD_POST = "POST";

    private static final String REQUEST_HEADER_KEY_CONTENT_TYPE = "content-type";
    private static final String REQUEST_HEADER_VALUE_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private static final String DELIMITER_FORM_KEY_VALUE = "=";

    private static final String URLENCODE_CHARSET = "UTF-8";

    /**
     * Told of every redirect response and of the final connection. The boolean that
     * onFinalConnection returns decides whether getRedirectResult disconnects that connection.
     */
    private RedirectInformationListener mRedirectInformationListener;
    /**
     * Used once: getRedirectResult attaches it to the first request and then sets it to null, so
     * later hops never carry it. pipeDone may fill it just before execution.
     */
    private String authToken;

    /**
     * Custom Tabs(RedirectInformationListener)Interface
     */
    public interface RedirectInformationListener {
        /**
         * Called when a redirect response is received
         *
         * @param urlConnection Information of redirected subsequent URL
         */
        void onRedirect(HttpURLConnection urlConnection);

        /**
         * onFinalConnection
         *
         * @param urlConnection Information of redirected subsequent URL
         * @return true to disconnect the connection
         */
        boolean onFinalConnection(HttpURLConnection urlConnection);
    }

    /**
     * Constructor
     *
     * @param context           Context
     * @param baseConn          {@link HttpURLConnection}
     * @param tokenHeaderKey    Token HeaderKey
     * @param userAgent         User-Agent
     * @param connectionTimeout connectionTimeout
     * @param readTimeout       readTimeout
     */
    protected ConnectAuthTask(Context context, HttpURLConnection baseConn, String tokenHeaderKey,
                              final String userAgent, int connectionTimeout, int readTimeout) {
        // With a null token and a non-null tokenHeaderKey, doInBackgroundSafe returns null at once
        // unless pipeDone supplies the token before the task runs.
        this(context, baseConn, tokenHeaderKey, userAgent, connectionTimeout, readTimeout, null);
    }

    /**
     * Constructor with authentication token
     *
     * @param context           Context
     * @param baseConn          {@link HttpURLConnection}
     * @param tokenHeaderKey    Token HeaderKey
     * @param userAgent         User-Agent
     * @param connectionTimeout connectionTimeout
     * @param readTimeout       readTimeout
     * @param authToken         Authentication Token
     */
    public ConnectAuthTask(Context context, HttpURLConnection baseConn, String tokenHeaderKey,
                           final String userAgent, int connectionTimeout, int readTimeout, String authToken) {
        // Custom Tabs are off by default.
        this(context, baseConn, tokenHeaderKey, userAgent, connectionTimeout, readTimeout, authToken, false);
    }

    /**
     * Constructor for Custom Tab
     *
     * @param context           Context
     * @param baseConn          {@link HttpURLConnection}
     * @param tokenHeaderKey    Token HeaderKey
     * @param userAgent         User-Agent
     * @param connectionTimeout connectionTimeout
     * @param readTimeout       readTimeout
     * @param authToken         Authentication Token
     * @param useCustomTabs     User Custom Tabs Mode
     */
    public ConnectAuthTask(Context context, HttpURLConnection baseConn, String tokenHeaderKey,
                           final String userAgent, int connectionTimeout, int readTimeout, String authToken, boolean useCustomTabs) {
        // By default the token goes into a request header rather than a query or form parameter.
        this(context, baseConn, tokenHeaderKey, userAgent, connectionTimeout, readTimeout, authToken, useCustomTabs, true);
    }

    /**
     * Custom Tab Constructor(Set a flag for sending authentication token with parameter at redirection)
     *
     * @param context                             Context
     * @param baseConn                            {@link HttpURLConnection}
     * @param tokenHeaderKey                      Token HeaderKey
     * @param userAgent                           User-Agent
     * @param connectionTimeout                   connectionTimeout
     * @param readTimeout                         readTimeout
     * @param authToken                           Authentication Token
     * @param useCustomTabs                       User Custom Tabs Mode
     * @param isSetTokenParameterInExternalHeader In case of add auth token as QueryParameter, set false.Default is True
     */
    public ConnectAuthTask(Context context, HttpURLConnection baseConn, String tokenHeaderKey,
                           final String userAgent, int connectionTimeout, int readTimeout, String authToken, boolean useCustomTabs, boolean isSetTokenParameterInExternalHeader) {
        // Timeouts and the first connection are held by the base class; this class keeps only the
        // token, the mode flags and the Custom Tabs controller.
        super(context, baseConn, tokenHeaderKey, userAgent, connectionTimeout, readTimeout);

        this.authToken = authToken;
        this.mUseCustomTabs = useCustomTabs;
        this.mIsSetTokenParameterInExternalHeader = isSetTokenParameterInExternalHeader;

        if (this.mUseCustomTabs) {
            mCustomTabsCtrl = new CustomTabsCtrl(context);
            //Custom Tabs初期化
            if (!mCustomTabsCtrl.bindCustomTabService()) {
                // If the Custom Tabs service cannot be bound, the task falls back to following
                // redirects directly, so no receiver is registered and nothing is unbound later.
                this.mUseCustomTabs = false;
            }
        }
    }

    /**
     * True sends the token as the header named by mTokenHeaderKey. False sends it as an "authotp"
     * query parameter on GET or as a form field on POST.
     */
    private final boolean mIsSetTokenParameterInExternalHeader;

    /**
     * Modify Url by adding auth_otp to Query String
     *
     * @param authToken Authentication Token
     * @param baseConn  {@link HttpURLConnection}
     * @return HttpURLConnection
     * @throws IOException IO Exception
     */
    HttpURLConnection addAuthOtpQueryParameter(String authToken, HttpURLConnection baseConn) throws IOException {

        // The token is URL-decoded first because appendQueryParameter encodes it again. For
        // example, "a%2Bb" decodes to "a+b" and is appended as "a%2Bb" rather than "a%252Bb". A
        // raw "+" decodes to a space.
        authToken = URLDecoder.decode(authToken, "UTF-8");

        String targetUrl = baseConn.getURL().toString();
        Uri uri = Uri.parse(targetUrl);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("authotp", authToken);
        String destinationUrl = uriBuilder.build().toString();

        // A URL cannot be changed on an existing HttpURLConnection, so a new one is opened. Only
        // the timeouts, doInput, the method and the redirect flag are copied from baseConn; other
        // request properties are not carried over.
        HttpURLConnection outboundConnection = (HttpURLConnection) new URL(destinationUrl).openConnection();
        outboundConnection.setReadTimeout(baseConn.getReadTimeout());
        outboundConnection.setConnectTimeout(baseConn.getConnectTimeout());
        outboundConnection.setDoInput(baseConn.getDoInput());
        outboundConnection.setRequestMethod(baseConn.getRequestMethod());
        outboundConnection.setInstanceFollowRedirects(baseConn.getInstanceFollowRedirects());

        return outboundConnection;
    }

    /**
     * SSL OCSP Check
     *
     * @param context  Context
     * @param location Url
     * @return Success:True, Failure:False
     */
    public boolean checkExpireSsl(Context context, String location) {
        // Returns true only when OcspUtil.verifyUrl returns 0. A null context, a null application
        // context, any other status, or one of the three OCSP exceptions all give false.
        LogUtil.d("called.");

        boolean resultFlag = false;

        try {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    // The OCSP helper is initialised with the application context on every call
                    // before the URL is verified.
                    OcspUtil.init(applicationContext);
                    int result = OcspUtil.verifyUrl(location, true);
                    LogUtil.d("OcspUtil.verifyUrl:" + result);

                    switch (result) {
                        case 0:
                            LogUtil.d("STATUS_GOOD");
                            resultFlag = true;
                            break;
                        case 1:
                            LogUtil.d("STATUS_REVOKED");
                            resultFlag = false;
                            break;
                        case 2:
                            LogUtil.d("STATUS_UNKNOWN");
                            resultFlag = false;
                            break;
                        default:
                            LogUtil.d("DEFAULT_RESULT");
                            resultFlag = false;
                            break;
                    }
                } else {
                    LogUtil.d("context.applicationContext is null");
                }
            } else {
                LogUtil.d("context is null");
            }
        } catch (OcspResponseException e) {
            LogUtil.d("Ocsp Response Exception");
            resultFlag = false;
        } catch (OcspRequestException e) {
            LogUtil.d("Ocsp Request Exception");
            resultFlag = false;
        } catch (OcspParameterException e) {
            LogUtil.d("Ocsp Parameter Exception");
            resultFlag = false;
        }

        return resultFlag;
    }

    @Override
    public String doInBackgroundSafe(Void... params) {
        LogUtil.d("called.");

        // The receiver is registered before any request, so that a result broadcast by
        // CustomTabsAuthActivity lands in resultQueue; the finally block unregisters it.
        if (mUseCustomTabs) {
            //BroadcastReceiver
            IntentFilter filter = new IntentFilter(ACTION_CUSTOMTAB_RESULT);
            mCustomTabResultReceiver = new CustomTabResultReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mCustomTabResultReceiver, filter);
        }

        // A header key with no token means the token step produced nothing. The run ends with null
        // and no detail code set.
        if (this.mTokenHeaderKey != null && authToken == null) {
            LogUtil.d("Not get auth token.");
            return null;
        }
        try {
            if (isCancelled()) {
                return null;
            }
            // Progress runs 40, 60 and 80 when a token step came before this task, and 0, 20 and
            // 40 without one. Both paths end at 90 and 100.
            publishProgress(this.mTokenHeaderKey != null ? 40 : 0);

            // A null first connection from the base class is reported as a network failure.
            HttpURLConnection conn = this.mFirstConnection;
            if (isCancelled()) {
                return null;
            }
            publishProgress(this.mTokenHeaderKey != null ? 60 : 20);
            if (conn == null) {
                setDetailCode(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK);
                return null;
            }

            // Clearing the flag first stops an interruption left over from an earlier call from
            // ending this run at its first redirect.
            mInterruptRedirect = false;
            // The first request also carries the token. True means a redirect to redirectTarget
            // should be followed.
            boolean isRedirect = getRedirectResult(conn);
            if (isRedirect && !mInterruptRedirect) {
                publishProgress(this.mTokenHeaderKey != null ? 80 : 40);
                // Custom TabのON / OFF で以降の処理を分岐する
                if (this.mUseCustomTabs && (mCustomTabsCtrl.getCustomTabsClient() != null)) {
                    // Custom Tabs起動Intentの作成(リダイレクト)
                    final Intent intent = mCustomTabsCtrl.getCustomTabsIntent(Uri.parse(redirectTarget));
                    //Custom Tabs Activityを起動
                    CustomTabsAuthActivity.launch(mContext, intent);
                    //BroadcastReceiverから通知されるキューを待機
                    Intent resultIntent = resultQueue.poll(30, TimeUnit.MINUTES);
                    // On timeout the activity is brought back with no data, so it broadcasts a
                    // cancel and closes itself. That broadcast arrives after the wait has ended.
                    if (resultIntent == null) {
                        //Custom Tabs Activityを終了
                        CustomTabsAuthActivity.launchForCloseCustomTabs(mContext);
                        setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                        return null;
                    }
                    // A cancel broadcast from the activity carries no response URI, so a user
                    // cancel ends up here as an unexpected error.
                    String resultUrl = resultIntent.getStringExtra(EXTRA_RESPONSE_URI);
                    if (TextUtils.isEmpty(resultUrl)) {
                        setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
                        return null;
                    }
                    //OCSP Check用URL退避
                    redirectTarget = resultUrl;
                }

                // Every target is checked with OCSP before it is opened, and a failed check ends
                // the chain with a network-failure code. Cancellation is checked after each hop
                // and disconnects the current connection.
                while (isRedirect && !mInterruptRedirect) {
                    // OCSP チェック
                    if (checkExpireSsl(mContext, redirectTarget)) {
                        LogUtil.d("NOT_REVOKED_EXPIRE");
                        // リダイレクト先へ接続
                        conn = getHttpsUrlConnect(redirectTarget);
                        isRedirect = getRedirectResult(conn);
                    } else {
                        setDetailCode(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK);
                        LogUtil.d("REVOKED_EXPIRE");
                        return null;
                    }

                    if (isCancelled()) {
                        try {
                            conn.disconnect();
                        } catch (final Exception e) {
                            LogUtil.d("cancel case disconnect : " + e);
                        }
                        return null;
                    }
                }
            }
            // 90 is published whether the chain finished or was interrupted.
            publishProgress(90);

            // リダイレクトを途中停止
            if (mInterruptRedirect) {
                // 途中停止時はリダイレクト先URLを返す
                return redirectTarget;
            }
            // リダイレクトが正常に終了
            publishProgress(100);

        } catch (IOException ex) {
            // Opening a redirect target, including a malformed or missing Location that makes new
            // URL throw, or reading a response fails here.
            setDetailCode(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK);
            setException(ex);
            return null;
        } catch (InterruptedException ex) {
            // Thrown when the worker thread is interrupted while it waits on resultQueue.
            setDetailCode(CheckResult.DETAIL_CODE_UNEXPECTED_ERROR);
            setException(ex);
            return null;
        } finally {
            // The finally block also runs on every early return inside the try, so the service
            // binding and the receiver are always released when Custom Tabs are in use.
            if (this.mUseCustomTabs) {
                mCustomTabsCtrl.unbindCustomTabService();
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCustomTabResultReceiver);
            }
        }
        // On normal completion the task returns null; the final connection is left with the base
        // class through setResultConnection.
        return null;
    }

    /**
     * Open connection to URL
     *
     * @param targetUrl URL string
     * @return HttpURLConnection
     * @throws IOException IO Exception
     */
    HttpURLConnection getHttpsUrlConnect(String targetUrl) throws IOException {
        // Redirect following is switched off later in getRedirectResult, not here.
        URL url = new URL(targetUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(CONN_TIME_OUT);
        urlConnection.setConnectTimeout(CONN_TIME_OUT);
        return urlConnection;
    }

    /**
     * <p>
     * HttpStatusによる判定及び接続を行う
     * </p>
     *
     * @param conn
     *     {@link HttpURLConnection}<br />
     * @return true リダイレクト継続<br />
     *     false 接続失敗もしくはリダイレクト終了
     * @throws IOException IOException
     */
    boolean getRedirectResult(HttpURLConnection conn) throws IOException {
        // 終了時に切断するかどうか
        boolean flag = true;
        // The flag chooses what finally does with the connection. It stays true for a redirect
        // hop, whose connection is no longer needed, and is false when the connection is kept as
        // the result, unless onFinalConnection returns true.
        try {
            // Automatic following is off so that each 3xx response is seen here, reported to the
            // listener and checked with OCSP before the next hop.
            conn.setInstanceFollowRedirects(false);

            //認証OTPをリクエストに付加する
            if (mTokenHeaderKey != null && authToken != null) {
                //認証OTPをヘッダーに付加
                if (mIsSetTokenParameterInExternalHeader) {
                    // Clearing the token after attaching it keeps it off every later hop.
                    conn.setRequestProperty(mTokenHeaderKey, authToken);
                    authToken = null;
                } else {
                    //認証OTPをクエリパラメータとして付加
                    if (conn.getRequestMethod().equals(REQUEST_METHOD_GET)) {
                        // conn now refers to the new connection, so that is the one connected,
                        // checked and later disconnected.
                        conn = addAuthOtpQueryParameter(authToken, conn);
                        authToken = null;
                    } else if (conn.getRequestMethod().equals(REQUEST_METHOD_POST)) {
                        // Writing the form body already connects and sends the request, so the
                        // conn.connect() below has no effect for POST.
                        conn = sendAuthOtpFormParameter(authToken, conn);
                        authToken = null;
                    } else {
                        LogUtil.d("Invalid Http Request Method.");
                        // Any method other than GET or POST stops the chain with detail code 9044
                        // and no request is made. flag is still true, so the connection is
                        // disconnected.
                        setDetailCode(9044);
                        return false;
                    }
                }
            }
            try {
                // A failed connect records a network failure and returns false, which the caller
                // treats like a finished chain.
                conn.connect();
            } catch (IOException e) {
                setDetailCode(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK);
                setException(e);
                return false;
            }
            int status = conn.getResponseCode();
            LogUtil.d("response status code:" + String.valueOf(status));

            switch (status) {
                // Only 301, 302 and 303 are followed; 307, 308 and every other code fall to the
                // default branch and become the final result.
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // The header is used as it is, so a relative Location is not resolved against
                    // the current URL.
                    redirectTarget = conn.getHeaderField("Location");
                    LogUtil.d("redirect url : " + redirectTarget);
                    if (mRedirectInformationListener != null) {
                        // onRedirect is called before the interruption check, so a listener that
                        // calls interruptRedirect here stops the chain at this very response.
                        mRedirectInformationListener.onRedirect(conn);
                    }
                    // リダイレクト停止フラグが立っている場合は、接続を結果としてセット
                    if (mInterruptRedirect) {
                        // リダイレクトを停止し、結果をセット
                        flag = false;
                        // When interrupted, the redirect response itself becomes the result. The
                        // method still returns true, and the caller's !mInterruptRedirect check
                        // ends the loop.
                        super.setResultConnection(conn);
                        if (mRedirectInformationListener != null) {
                            flag = mRedirectInformationListener.onFinalConnection(conn);
                        }
                    }
                    break;
                // A 200 and any non-redirect status, error codes included, end the chain with this
                // connection as the result.
                case HttpURLConnection.HTTP_OK:
                default:
                    // 結果をセット
                    flag = false;
                    super.setResultConnection(conn);
                    if (mRedirectInformationListener != null) {
                        flag = mRedirectInformationListener.onFinalConnection(conn);
                    }
                    return false;
            }

        } finally {
            if (conn != null && flag) {
                conn.disconnect();
            }
        }
        // Reached only for a redirect, whether or not it was interrupted.
        return true;
    }

    /**
     * <p>
     * Promise Pipe onDoneリダイレクト開始
     * </p>
     *
     * @param result String
     * @return Promise
     */
    @Override
    public Promise<String, Throwable, Integer> pipeDone(String result) {
        // 取得したトークンをセットする
        this.authToken = result;
        // リダイレクト処理開始
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later the thread pool executor is used so this task does not wait
            // behind other AsyncTasks on the serial executor.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.execute();
        }
        // The returned promise settles when this task finishes, which continues the caller's
        // promise chain.
        return this.promise();
    }

    /**
     * Send POST request to append FORM Parameter(auth_otp)
     *
     * @param authToken Authentication Token
     * @param conn      {@link HttpURLConnection}
     * @return HttpURLConnection Connection
     * @throws IOException IO Exception
     */
    HttpURLConnection sendAuthOtpFormParameter(String authToken, HttpURLConnection conn) throws IOException {
        //FORM Parameterの形式に整形
        String data = "authotp" + DELIMITER_FORM_KEY_VALUE + authToken;
        //POSTもしくはPUTのContent-Typeは必須
        conn.addRequestProperty(REQUEST_HEADER_KEY_CONTENT_TYPE, REQUEST_HEADER_VALUE_CONTENT_TYPE_FORM);
        //送信によりContent-Lengthが自動的に決まるため、明示的にContent-Lengthヘッダを使う必要無い

        //Outputストリーム生成時に接続する
        try (final OutputStream os = conn.getOutputStream()) {
            //Outputストリーム生成
            //Formでの送信時は必ずUTF-8でエンコーディングしないといけない決まり
            os.write(data.getBytes(StandardCharsets.UTF_8));
            //Outputストリームをフラッシュし、Closeする
            os.flush();
        }
        // This is the same connection object, already sent by getOutputStream, so getResponseCode
        // later reads the reply to this POST.
        return conn;
    }

    /**
     * 途中で処理を停止する
     *
     * @param interruption true 途中停止
     */
    public void interruptRedirect(boolean interruption) {
        LogUtil.d("called.");
        // The flag takes effect at the next redirect response handled by getRedirectResult, not at
        // once.
        this.mInterruptRedirect = interruption;
    }

    public void setRedirectInformationListener(RedirectInformationListener listener) {
        this.mRedirectInformationListener = listener;
        // Setting a listener also clears any pending interruption.
        this.mInterruptRedirect = false;
    }

    // Custom Tabs

    public static final String ACTION_CUSTOMTAB_RESULT = "com.ixvano.android.openidsdk.auth.action.CUSTOMTAB_RESULT";
    /**
     * Carries the final URL that CustomTabsAuthActivity broadcasts after the browser returns to
     * the app.
     */
    public static final String EXTRA_RESPONSE_URI = "com.ixvano.android.openidsdk.auth.RESPONSE_URI";
    /**
     * Set to true by CustomTabsAuthActivity when the user comes back without a result URL.
     */
    public static final String EXTRA_USER_CANCELED = "com.ixvano.android.openidsdk.auth.USER_CANCELED";

    /**
     * BroadcastReceiver
     */
    public class CustomTabResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LogUtil.d("called.");
                // The queue holds one intent, so put waits while an earlier result has not yet
                // been taken. If that wait is interrupted, the intent is dropped.
                resultQueue.put(intent);
            } catch (InterruptedException e) {
                // do nothing.
            }
        }
    }

    // Custom Tabの結果を受け取るBroadcastReceiver
    private CustomTabResultReceiver mCustomTabResultReceiver;
    // Custom Tabs制御クラス
    private CustomTabsCtrl mCustomTabsCtrl = null;
    // Custom Tabの結果受け渡し用のキュー
    private BlockingQueue<Intent> resultQueue = new ArrayBlockingQueue<Intent>(1);
    // Custom Tabs利用フラグ
    private boolean mUseCustomTabs;
}
