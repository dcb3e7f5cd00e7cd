/*
 * Keeps one sign-in's authorization and token results and derives from them what the caller needs
 * next: the current tokens, whether the access token must be refreshed, and the refresh request.
 * On a live instance the two update methods are the only setters. An authorization update starts a
 * fresh token cycle and a token update fills it in. Either may instead record an error, which
 * hides the tokens until the next successful update. jsonSerialize and jsonDeserialize turn the
 * state into JSON and back, leaving the error out.
 */
package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * The persisted state of the d-account authorization: configuration, last authorization and token
 * responses, and the last error.
 */
public class AuthState {

    /** An access token this close to expiry counts as needing a refresh. */
    private static final long EXPIRY_TIME_TOLERANCE_MS = TimeUnit.SECONDS.toMillis(60);

    private static final String KEY_CONFIG = "config";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_LAST_AUTHORIZATION_RESPONSE = "lastAuthorizationResponse";
    private static final String KEY_LAST_TOKEN_RESPONSE = "lastTokenResponse";

    /**
     * Replaced by the request's configuration on each successful authorization update; otherwise
     * it comes from the constructor or from JSON.
     */
    private AuthorizationServiceConfiguration mConfig;
    /**
     * Kept apart from the token response because a token response without a refresh token leaves
     * the previous one in place.
     */
    private String mRefreshToken;
    private AuthorizationResponse mLastAuthorizationResponse;
    private TokenResponse mLastTokenResponse;
    /**
     * Set by either update's error branch and cleared by either successful update. While it is
     * set, getAccessToken and getIdToken return null.
     */
    private AuthorizationException mAuthorizationException;

    public AuthState() {
    }

    public AuthState(AuthorizationServiceConfiguration config) {
        mConfig = config;
    }

    public AuthorizationServiceConfiguration getAuthorizationServiceConfiguration() {
        return mConfig;
    }

    public AuthorizationResponse getLastAuthorizationResponse() {
        return mLastAuthorizationResponse;
    }

    public TokenResponse getLastTokenResponse() {
        return mLastTokenResponse;
    }

    public String getAccessToken() {
        return mAuthorizationException != null || mLastTokenResponse == null
                ? null : mLastTokenResponse.accessToken;
    }

    public String getIdToken() {
        return mAuthorizationException != null || mLastTokenResponse == null
                ? null : mLastTokenResponse.idToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /** The authorization code of the last authorization response. */
    public String getAuthCode() {
        return mLastAuthorizationResponse == null ? null : mLastAuthorizationResponse.authorizationCode;
    }

    /** The PKCE code verifier of the request that the last authorization response answers. */
    public String getCodeVerifier() {
        return mLastAuthorizationResponse == null ? null : mLastAuthorizationResponse.request.codeVerifier;
    }

    /** The nonce of the request that the last authorization response answers. */
    public String getNonce() {
        return mLastAuthorizationResponse == null ? null : mLastAuthorizationResponse.request.nonce;
    }

    public boolean getNeedsTokenRefresh() {
        if (getAccessToken() == null) {
            return true;
        }
        // getAccessToken returned non-null, so mLastTokenResponse is set here. With the 60 s
        // tolerance, an expiry at 1,000,000 ms and a clock at 950,000 ms give 1,010,000, which is
        // past the expiry, so a refresh is due. A null expiry means a refresh is never due.
        Long expiration = mLastTokenResponse.accessTokenExpirationTime;
        return expiration != null
                && expiration <= SystemClock.INSTANCE.getCurrentTimeMillis() + EXPIRY_TIME_TOLERANCE_MS;
    }

    /**
     * Needs both a refresh token and the last authorization response. The new request reuses that
     * response's request configuration and client ID, so a state built only with a configuration
     * cannot refresh until it has been authorized.
     */
    public TokenRequest createTokenRefreshRequest() {
        if (mRefreshToken == null) {
            throw new IllegalStateException("No refresh token available for refresh request");
        }
        if (mLastAuthorizationResponse == null) {
            throw new IllegalStateException("No authorization configuration available for refresh request");
        }
        AuthorizationRequest request = mLastAuthorizationResponse.request;
        return new TokenRequest(request.configuration, request.clientId,
                TokenRequest.GRANT_TYPE_REFRESH_TOKEN, null, null, mRefreshToken, null, null);
    }

    /** Takes the result of an authorization; a new response drops the tokens of the old one. */
    public void update(AuthorizationResponse authResponse, AuthorizationException authException) {
        // The XOR requires exactly one non-null argument; both null or both set fails the check.
        // An error leaves the earlier responses and tokens stored, only hidden.
        Preconditions.checkArgument(authResponse != null ^ authException != null,
                "exactly one of authResponse or authException should be non-null");
        if (authException != null) {
            mAuthorizationException = authException;
            return;
        }
        mConfig = authResponse.request.configuration;
        mLastAuthorizationResponse = authResponse;
        // A new authorization makes the old tokens stale, so both are dropped until a token update
        // arrives.
        mLastTokenResponse = null;
        mRefreshToken = null;
        mAuthorizationException = null;
    }

    /** Takes the result of a token request; a refresh token is kept until a new one is given. */
    public void update(TokenResponse tokenResponse, AuthorizationException authException) {
        Preconditions.checkArgument(tokenResponse != null ^ authException != null,
                "exactly one of tokenResponse or authException should be non-null");
        if (authException != null) {
            mAuthorizationException = authException;
            return;
        }
        mAuthorizationException = null;
        mLastTokenResponse = tokenResponse;
        if (tokenResponse.refreshToken != null) {
            mRefreshToken = tokenResponse.refreshToken;
        }
    }

    /**
     * Only non-null parts are written, so a fresh state serializes to an empty object. The
     * recorded error is never stored.
     */
    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        JsonUtil.putIfNotNull(json, KEY_REFRESH_TOKEN, mRefreshToken);
        if (mConfig != null) {
            JsonUtil.put(json, KEY_CONFIG, mConfig.toJson());
        }
        if (mLastAuthorizationResponse != null) {
            JsonUtil.put(json, KEY_LAST_AUTHORIZATION_RESPONSE, mLastAuthorizationResponse.jsonSerialize());
        }
        if (mLastTokenResponse != null) {
            JsonUtil.put(json, KEY_LAST_TOKEN_RESPONSE, mLastTokenResponse.jsonSerialize());
        }
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    public static AuthState jsonDeserialize(String jsonStr) throws JSONException {
        // Null or empty input fails here before parsing; malformed JSON throws JSONException.
        Preconditions.checkNotEmpty(jsonStr, "jsonStr cannot be null or empty");
        JSONObject json = new JSONObject(jsonStr);
        AuthState state = new AuthState();
        state.mRefreshToken = JsonUtil.getStringIfDefined(json, KEY_REFRESH_TOKEN);
        // Each part is restored only when its key is present, with no check that the configuration
        // matches the authorization response's request.
        if (json.has(KEY_CONFIG)) {
            state.mConfig = AuthorizationServiceConfiguration.fromJson(json.getJSONObject(KEY_CONFIG));
        }
        if (json.has(KEY_LAST_AUTHORIZATION_RESPONSE)) {
            state.mLastAuthorizationResponse = AuthorizationResponse.jsonDeserialize(
                    json.getJSONObject(KEY_LAST_AUTHORIZATION_RESPONSE));
        }
        if (json.has(KEY_LAST_TOKEN_RESPONSE)) {
            state.mLastTokenResponse = TokenResponse.jsonDeserialize(
                    json.getJSONObject(KEY_LAST_TOKEN_RESPONSE));
        }
        return state;
    }
}
