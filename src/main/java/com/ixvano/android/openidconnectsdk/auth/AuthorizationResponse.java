/*
 * Holds the state and code taken from a redirect URI, together with the request that produced
 * them, and turns the code into a token exchange request. The Builder reads both values from the
 * URI's query. The response keeps the whole request so that createTokenExchangeRequest can reuse
 * its configuration, client ID, redirect URI, verifier and nonce. In JSON the request is nested
 * under its own key.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authorization endpoint's answer: the code and the echoed state, read from the redirect URI.
 */
public class AuthorizationResponse {

    private static final String KEY_REQUEST = "request";
    private static final String KEY_STATE = "state";
    private static final String KEY_AUTHORIZATION_CODE = "code";

    public final AuthorizationRequest request;
    public final String state;
    public final String authorizationCode;

    private AuthorizationResponse(AuthorizationRequest request, String state, String authorizationCode) {
        this.request = request;
        this.state = state;
        this.authorizationCode = authorizationCode;
    }

    /** The request that exchanges this response's code for tokens. */
    public TokenRequest createTokenExchangeRequest() {
        // A response built from a URI without a code parameter makes this throw
        // NullPointerException before any token request is created.
        Preconditions.checkNotNull(authorizationCode, "authorizationCode not available for exchange request");
        // The refresh token is null because this is a code exchange. The verifier and nonce are
        // carried over so the token request can send the verifier and IdToken.validate can compare
        // the nonce.
        return new TokenRequest(request.configuration, request.clientId, TokenRequest.GRANT_TYPE_AUTHORIZATION_CODE,
                authorizationCode, request.redirectUri, null, request.codeVerifier, request.nonce);
    }

    JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, KEY_REQUEST, request.jsonSerialize());
        JsonUtil.putIfNotNull(json, KEY_STATE, state);
        JsonUtil.putIfNotNull(json, KEY_AUTHORIZATION_CODE, authorizationCode);
        return json;
    }

    static AuthorizationResponse jsonDeserialize(JSONObject json) throws JSONException {
        return new AuthorizationResponse(
                AuthorizationRequest.jsonDeserialize(json.getJSONObject(KEY_REQUEST)),
                JsonUtil.getStringIfDefined(json, KEY_STATE),
                JsonUtil.getStringIfDefined(json, KEY_AUTHORIZATION_CODE));
    }

    public static final class Builder {
        private final AuthorizationRequest mRequest;
        private String mState;
        private String mAuthorizationCode;

        public Builder(AuthorizationRequest request) {
            mRequest = Preconditions.checkNotNull(request, "authorization request cannot be null");
        }

        public Builder fromUri(Uri uri) {
            // Either value is null when its parameter is missing from the URI; no error is raised
            // here for that.
            mState = uri.getQueryParameter(KEY_STATE);
            mAuthorizationCode = uri.getQueryParameter(KEY_AUTHORIZATION_CODE);
            return this;
        }

        public AuthorizationResponse build() {
            return new AuthorizationResponse(mRequest, mState, mAuthorizationCode);
        }
    }
}
