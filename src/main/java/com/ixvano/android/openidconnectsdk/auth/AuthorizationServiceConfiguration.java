/*
 * Holds the endpoints, issuer and client settings that an authorization runs against, and converts
 * them to and from JSON so that requests embedding them can be restored. Only the authorization
 * and token endpoints are required. The constructor rejects null for them, and fromJson throws
 * JSONException when either is missing. The remaining values may be null, except authType, which
 * is a primitive and is always written.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The endpoints and client settings one authorization runs against.
 */
public class AuthorizationServiceConfiguration {

    private static final String KEY_AUTHORIZATION_ENDPOINT = "authorizationEndpoint";
    private static final String KEY_TOKEN_ENDPOINT = "tokenEndpoint";
    private static final String KEY_USER_INFO_ENDPOINT = "userInfoEndpoint";
    private static final String KEY_ISSUER = "issuer";
    private static final String KEY_CLIENT_SECRET = "clientSecret";
    private static final String KEY_AUTH_TYPE = "authType";
    private static final String KEY_SERVICE_KEY = "serviceKey";

    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    public final Uri userInfoEndpoint;
    public final String issuer;
    public final String clientSecret;
    public final int authType;
    public final String serviceKey;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint,
                                             Uri userInfoEndpoint, String issuer,
                                             String clientSecret, int authType, String serviceKey) {
        // Null endpoints throw NullPointerException at construction, so toUri and toJson can call
        // methods on both without checks.
        this.authorizationEndpoint = Preconditions.checkNotNull(authorizationEndpoint,
                "authorizationEndpoint cannot be null");
        this.tokenEndpoint = Preconditions.checkNotNull(tokenEndpoint, "tokenEndpoint cannot be null");
        this.userInfoEndpoint = userInfoEndpoint;
        this.issuer = issuer;
        this.clientSecret = clientSecret;
        this.authType = authType;
        this.serviceKey = serviceKey;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, KEY_AUTHORIZATION_ENDPOINT, authorizationEndpoint.toString());
        JsonUtil.put(json, KEY_TOKEN_ENDPOINT, tokenEndpoint.toString());
        // Unlike the two required endpoints above, which are written as strings, this endpoint is
        // handed to the helper as the Uri object itself.
        JsonUtil.putIfNotNull(json, KEY_USER_INFO_ENDPOINT, userInfoEndpoint);
        JsonUtil.putIfNotNull(json, KEY_ISSUER, issuer);
        JsonUtil.putIfNotNull(json, KEY_CLIENT_SECRET, clientSecret);
        // authType is always written, so any stored configuration carries it and fromJson's getInt
        // finds it. Leaving it out of the JSON would make deserialization throw.
        JsonUtil.put(json, KEY_AUTH_TYPE, authType);
        JsonUtil.putIfNotNull(json, KEY_SERVICE_KEY, serviceKey);
        return json;
    }

    /**
     * The inverse of toJson. Required keys must be present or JSONException is thrown, and
     * optional keys come back null when missing or JSON null. Going through the constructor
     * applies its null checks again.
     */
    static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        return new AuthorizationServiceConfiguration(
                JsonUtil.getUri(json, KEY_AUTHORIZATION_ENDPOINT),
                JsonUtil.getUri(json, KEY_TOKEN_ENDPOINT),
                JsonUtil.getUriIfDefined(json, KEY_USER_INFO_ENDPOINT),
                JsonUtil.getStringIfDefined(json, KEY_ISSUER),
                JsonUtil.getStringIfDefined(json, KEY_CLIENT_SECRET),
                json.getInt(KEY_AUTH_TYPE),
                JsonUtil.getStringIfDefined(json, KEY_SERVICE_KEY));
    }
}
