/*
 * Describes a call to the token endpoint, either exchanging an authorization code or presenting a
 * refresh token, and turns it into form parameters and JSON. The constructor checks the
 * configuration and client ID. The other fields may be null, and which of them are set depends on
 * the grant type. The nonce travels with the request only for IdToken.validate;
 * getRequestParameters never puts it among the form parameters.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the token endpoint: code exchange or refresh.
 */
public class TokenRequest {

    /**
     * The two grantType values. IdToken.validate compares the nonce only when the grant type is
     * the first one.
     */
    static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    private static final String KEY_CONFIGURATION = "configuration";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_GRANT_TYPE = "grantType";
    private static final String KEY_AUTHORIZATION_CODE = "authorizationCode";
    private static final String KEY_REDIRECT_URI = "redirectUri";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_CODE_VERIFIER = "codeVerifier";
    private static final String KEY_NONCE = "nonce";

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String grantType;
    public final String authorizationCode;
    public final Uri redirectUri;
    public final String refreshToken;
    public final String codeVerifier;
    /** The nonce the ID token must echo; null for a refresh. */
    public final String nonce;

    TokenRequest(AuthorizationServiceConfiguration configuration, String clientId, String grantType,
                 String authorizationCode, Uri redirectUri, String refreshToken,
                 String codeVerifier, String nonce) {
        // Only the configuration and client ID are checked here; every other argument may be null.
        this.configuration = Preconditions.checkNotNull(configuration, "configuration cannot be null");
        this.clientId = Preconditions.checkNotEmpty(clientId, "clientId cannot be null or empty");
        this.grantType = grantType;
        this.authorizationCode = authorizationCode;
        this.redirectUri = redirectUri;
        this.refreshToken = refreshToken;
        this.codeVerifier = codeVerifier;
        this.nonce = nonce;
    }

    /** The form parameters of this request; the map may be added to. */
    public Map<String, String> getRequestParameters() {
        // A new mutable map is built on each call, so a caller can add entries to it without
        // changing this request or later results.
        Map<String, String> params = new HashMap<>();
        // grant_type is always put, while the other fields are added only when set. Neither the
        // client ID nor the nonce is included.
        params.put("grant_type", grantType);
        putIfNotNull(params, "code", authorizationCode);
        // The redirect URI goes in as its toString form, through the helper's Object parameter.
        putIfNotNull(params, "redirect_uri", redirectUri);
        putIfNotNull(params, "refresh_token", refreshToken);
        putIfNotNull(params, "code_verifier", codeVerifier);
        return params;
    }

    private static void putIfNotNull(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /**
     * Required fields go through put and throw when null. Optional ones are left out, so
     * jsonDeserialize reads them back as null.
     */
    JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, KEY_CONFIGURATION, configuration.toJson());
        JsonUtil.put(json, KEY_CLIENT_ID, clientId);
        JsonUtil.put(json, KEY_GRANT_TYPE, grantType);
        JsonUtil.putIfNotNull(json, KEY_AUTHORIZATION_CODE, authorizationCode);
        JsonUtil.putIfNotNull(json, KEY_REDIRECT_URI, redirectUri);
        JsonUtil.putIfNotNull(json, KEY_REFRESH_TOKEN, refreshToken);
        JsonUtil.putIfNotNull(json, KEY_CODE_VERIFIER, codeVerifier);
        JsonUtil.putIfNotNull(json, KEY_NONCE, nonce);
        return json;
    }

    /**
     * Rebuilds the request, running the constructor's checks again. A missing configuration,
     * client ID or grant type throws JSONException.
     */
    static TokenRequest jsonDeserialize(JSONObject json) throws JSONException {
        return new TokenRequest(
                AuthorizationServiceConfiguration.fromJson(json.getJSONObject(KEY_CONFIGURATION)),
                JsonUtil.getString(json, KEY_CLIENT_ID),
                JsonUtil.getString(json, KEY_GRANT_TYPE),
                JsonUtil.getStringIfDefined(json, KEY_AUTHORIZATION_CODE),
                JsonUtil.getUriIfDefined(json, KEY_REDIRECT_URI),
                JsonUtil.getStringIfDefined(json, KEY_REFRESH_TOKEN),
                JsonUtil.getStringIfDefined(json, KEY_CODE_VERIFIER),
                JsonUtil.getStringIfDefined(json, KEY_NONCE));
    }
}
