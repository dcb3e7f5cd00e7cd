package com.ixvano.android.library.aplbasepush.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.BuildConfig;
import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.library.aplbasepush.util.OcspCheckUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

/**
 * Sends a model's request to the push API and hands the reply back to the model.
 * <p>
 * The request is a POST with the model's JSON body; headerAuth goes in the Authorization header,
 * the cookie in Cookie and the token in X-Token, each only when set. A 200 reply goes to
 * parseResponseData; any other status goes to parseErrorResponseData, as an X21 error when the
 * body starts with [X21ERROR], else as an XFW error (a leading [XFWERROR] is dropped).
 * <p>
 * The system properties aplbasepush.BASE_URL and aplbasepush.BASE_URL_TOKEN, when set, replace
 * the hosts BuildConfig.BASE_URL and BuildConfig.BASE_URL_TOKEN (e.g. with a local server).
 */
public class ConnectionUtil {
    private static final int TIMEOUT_MILLIS = 30000;

    private final Context mContext;

    public ConnectionUtil(Context context) {
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs the request; the outcome is left in the model (error code, message and response).
     *
     * @return true when a 200 reply was handed to the model
     */
    public boolean doConnection(BaseModel model, String headerAuth, String cookie, String token, OcspCheckUtil ocspCheckUtil) {
        String params = model.createRequestParams();
        if (params == null) {
            return false;
        }
        String url = resolveUrl(model.createUrl());
        LogUtil.d("connect:" + url);
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("https:") && !ocspCheckUtil.verify(mContext, url)) {
                model.setErrorCode("LIB_ERR800000003");
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (!TextUtils.isEmpty(headerAuth)) {
                connection.setRequestProperty("Authorization", headerAuth);
            }
            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("X-Token", token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                model.parseResponseData(read(connection.getInputStream()));
                return true;
            }
            String body = read(connection.getErrorStream());
            if (body != null && body.startsWith(BaseModel.X21ERROR)) {
                model.parseErrorResponseData(body.substring(BaseModel.X21ERROR.length()), BaseModel.X21ERROR);
            } else {
                if (body != null && body.startsWith(BaseModel.XFWERROR)) {
                    body = body.substring(BaseModel.XFWERROR.length());
                }
                model.parseErrorResponseData(body, BaseModel.XFWERROR);
            }
        } catch (SocketTimeoutException e) {
            LogUtil.e(e.getMessage(), e);
            model.setErrorCode("LIB_ERR800000002");
        } catch (SSLException e) {
            LogUtil.e(e.getMessage(), e);
            model.setErrorCode("LIB_ERR800000003");
        } catch (IOException e) {
            LogUtil.e(e.getMessage(), e);
            model.setErrorCode("LIB_ERR800000001");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private static String resolveUrl(String url) {
        String[][] hosts = {
                {BuildConfig.BASE_URL_TOKEN, System.getProperty("aplbasepush.BASE_URL_TOKEN")},
                {BuildConfig.BASE_URL, System.getProperty("aplbasepush.BASE_URL")}};
        for (String[] host : hosts) {
            if (!TextUtils.isEmpty(host[1]) && url.startsWith(host[0])) {
                return host[1] + url.substring(host[0].length());
            }
        }
        return url;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        }
    }
}
