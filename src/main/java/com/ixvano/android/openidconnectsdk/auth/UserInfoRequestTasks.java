/*
 * Fetches user info from an OpenID Connect userinfo endpoint on a background thread and hands the
 * result to a callback. The constructor stores the endpoint, access token, client secret and
 * callback in fields, then starts one of two task wrappers at once. Both wrappers forward to
 * commonDoInBackground for the request and to commonOnPostExecute afterwards. The background step
 * never throws; it records any failure in mError and returns null. The post step checks mError
 * before anything else, so that field is what carries a failure from one phase to the other.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.ixvano.android.openidconnectsdk.auth.connectivity.DefaultConnectionBuilder;
import com.ixvano.android.openidconnectsdk.auth.internal.AsyncTaskExecutor;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報の取得Request を非同期で実施する
 */
public class UserInfoRequestTasks{
    
    /**
     * Used on API level R (30) and above; it only forwards to the shared methods, so behaviour
     * matches the platform AsyncTask variant.
     */
    private class UserInfoRequestTaskExecutor extends AsyncTaskExecutor<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            return commonDoInBackground();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            commonOnPostExecute(jsonObject);
        }
    }
    
    /**
     * Platform AsyncTask variant, used only below API level R.
     */
    private class UserInfoRequestTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            return commonDoInBackground();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            commonOnPostExecute(jsonObject);
        }
    }
    
    /**
     * All request state belongs to this instance and is read by the task it starts, so each
     * request keeps its own endpoint, token, secret, callback and error code.
     */
    Context mContext;
    Uri mUserInfoEndpoint;
    private String mAccessToken;
    private String mClientSecret;
    private AuthorizationManager.GetUserInfoCallback mCallback;
    /**
     * Zero means no failure so far; commonDoInBackground sets a nonzero code before returning
     * null, and commonOnPostExecute reads it.
     */
    private int mError;
    
    public UserInfoRequestTasks(Context context
            , Uri userInfoEndpoint
            , String accessToken
            , String clientSecret
            , AuthorizationManager.GetUserInfoCallback callback){
        mContext = context;
        mUserInfoEndpoint = userInfoEndpoint;
        mAccessToken = accessToken;
        mClientSecret = clientSecret;
        mCallback = callback;
        mError = 0;

        // Constructing the object starts the request, so the callback fires later without any
        // further call from the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new UserInfoRequestTaskExecutor().execute();
        } else {
            new UserInfoRequestTask().execute();
        }
    }
    
    private JSONObject commonDoInBackground(){
                InputStream inputStream = null;
                try{
                    // The revocation check runs before any connection is opened; if it fails, the
                    // request is never sent and a server error is reported.
                    if(!Utils.checkRevokedSsl(mContext, mUserInfoEndpoint.toString())){
                        Logger.debug("SSL revoked chekck error");
                        mError = AuthorizationManager.USERINFO_ERR_SERVER_ERROR;
                        return null;
                    }
                    HttpURLConnection connection = DefaultConnectionBuilder.INSTANCE.openConnection(mUserInfoEndpoint);
                    connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                    // With redirects disabled, a 3xx response is not followed and falls through to
                    // the final else branch.
                    connection.setInstanceFollowRedirects(false);
                    // Any 2xx status, for example 200 or 204, reads the normal response body.
                    if (connection.getResponseCode() >= HttpURLConnection.HTTP_OK
                            && connection.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
                        inputStream = connection.getInputStream();
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // For 400, only invalid_request in the authenticate header gets its own
                        // code; any other value, or none, maps to USERINFO_ERR_OTHER.
                        String errorValue = Utils.getAuthenticateHeaderError(connection);
                        if("invalid_request".equals(errorValue)) {
                            mError = AuthorizationManager.USERINFO_ERR_INVALID_REQUEST;
                            return null;
                        } else {
                            mError = AuthorizationManager.USERINFO_ERR_OTHER;
                            return null;
                        }
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // For 401, invalid_client and invalid_token are told apart, and every
                        // other value maps to USERINFO_ERR_OTHER.
                        String errorValue = Utils.getAuthenticateHeaderError(connection);
                        if("invalid_client".equals(errorValue)) {
                            mError = AuthorizationManager.USERINFO_ERR_INVALID_CLIENT;
                            return null;
                        } else if("invalid_token".equals(errorValue)) {
                            mError = AuthorizationManager.USERINFO_ERR_INVALID_TOKEN;
                            return null;
                        } else {
                            mError = AuthorizationManager.USERINFO_ERR_OTHER;
                            return null;
                        }
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        // For 403, only insufficient_scope is recognised.
                        String errorValue = Utils.getAuthenticateHeaderError(connection);
                        if("insufficient_scope".equals(errorValue)) {
                            mError = AuthorizationManager.USERINFO_ERR_INSUFFICIENT_SCOPE;
                            return null;
                        } else {
                            mError = AuthorizationManager.USERINFO_ERR_OTHER;
                            return null;
                        }
                    } else {
                        // Other statuses, such as 3xx or 5xx, read the error stream, whose body
                        // still goes through JWT parsing below.
                        inputStream = connection.getErrorStream();
                    }
                    // The body is parsed as a JWT with the client secret. A ParseException becomes
                    // a decrypt error and a SignatureException becomes a signature error.
                    JSONObject jsonObject = Utils.parseJWT(Utils.readInputStream(inputStream),
                            mClientSecret);
                    return jsonObject;
                } catch (IOException e) {
                    Logger.debugWithStack(e, "Failed to complete userInfo request");
                    // Connection and read failures, including those thrown by getResponseCode, are
                    // all reported as a network error.
                    mError = AuthorizationManager.NETWORK_ERROR;
                    return null;
                } catch (ParseException e) {
                    Logger.debugWithStack(e, "Failed to complete userInfo request");
                    mError = AuthorizationManager.USERINFO_ERR_DECRYPT_ERROR;
                    return null;
                } catch (SignatureException e) {
                    Logger.debugWithStack(e, "Failed to complete userInfo request");
                    mError = AuthorizationManager.USERINFO_ERR_SIGNATURE_ERROR;
                    return null;
                } finally {
                    // Runs on every return path; inputStream is still null on the early error
                    // returns.
                    Utils.closeQuietly(inputStream);
                }
    }
    
    private void commonOnPostExecute(JSONObject result){
                // A recorded error takes priority, and result is null in that case, so it must not
                // be dereferenced.
                if(mError != 0) {
                    Logger.debug("onCompleteGetUserInfo:" + mError);
                    mCallback.onCompleteGetUserInfo(null, mError);
                    return;
                }
                JSONObject jsonObject = result;
                // A payload that parsed but carries an "error" member is turned into a code by
                // UserInfoRequestErrors.byString.
                if (jsonObject.has("error")) {
                    // エラーの場合
                    AuthorizationException authorizationException;
                    try {
                        authorizationException = AuthorizationException.UserInfoRequestErrors
                                .byString(jsonObject.getString("error"));
                    } catch (JSONException e) {
                        // If the error value can't be read as a string, the generic
                        // USERINFO_ERR_OTHER code is reported instead.
                        Logger.debugWithStack(e, "Failed to complete userInfo request");
                        Logger.debug("onCompleteGetUserInfo:-3009");
                        mCallback.onCompleteGetUserInfo(null, AuthorizationManager.USERINFO_ERR_OTHER);
                        return;
                    }
                    Logger.debug("onCompleteGetUserInfo:" + authorizationException.code);
                    mCallback.onCompleteGetUserInfo(null, authorizationException.code);
                } else {
                    // 成功
                    Logger.debug("onCompleteGetUserInfo:0");
                    // Only a payload with no "error" member reaches the callback as data, together
                    // with the SUCCESS code.
                    mCallback.onCompleteGetUserInfo(jsonObject, AuthorizationManager.SUCCESS);
                }
    }
}
