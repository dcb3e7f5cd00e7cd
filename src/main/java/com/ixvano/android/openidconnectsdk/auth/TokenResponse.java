/*
 * Holds what the token endpoint returned for a TokenRequest, together with that request, and
 * converts it to and from JSON. The Builder parses the endpoint's JSON body and turns the relative
 * expires_in into an absolute expiry time. The stored JSON keeps that absolute time under
 * expires_at, so restoring a response later does not move its expiry.
 */
package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * The token endpoint's answer to a {@link TokenRequest}.
 */
public class TokenResponse {

    private static final String KEY_REQUEST = "request";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Key for the absolute expiry in stored state; the endpoint's own body carries the relative
     * expires_in instead.
     */
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ID_TOKEN = "id_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    public final TokenRequest request;
    public final String tokenType;
    public final String accessToken;
    /** Expiry of the access token in ms since the epoch, or null if not given. */
    public final Long accessTokenExpirationTime;
    public final String idToken;
    public final String refreshToken;

    TokenResponse(TokenRequest request, String tokenType, String accessToken,
                  Long accessTokenExpirationTime, String idToken, String refreshToken) {
        this.request = request;
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }

    JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, KEY_REQUEST, request.jsonSerialize());
        JsonUtil.putIfNotNull(json, KEY_TOKEN_TYPE, tokenType);
        JsonUtil.putIfNotNull(json, KEY_ACCESS_TOKEN, accessToken);
        // Written only when known, so a response whose body had no expires_in is stored with no
        // expiry field.
        JsonUtil.putIfNotNull(json, KEY_EXPIRES_AT, accessTokenExpirationTime);
        JsonUtil.putIfNotNull(json, KEY_ID_TOKEN, idToken);
        JsonUtil.putIfNotNull(json, KEY_REFRESH_TOKEN, refreshToken);
        return json;
    }

    static TokenResponse jsonDeserialize(JSONObject json) throws JSONException {
        // expires_at is read with has and getLong rather than a string helper, which gives back
        // the absolute millisecond value that jsonSerialize wrote.
        return new TokenResponse(
                TokenRequest.jsonDeserialize(json.getJSONObject(KEY_REQUEST)),
                JsonUtil.getStringIfDefined(json, KEY_TOKEN_TYPE),
                JsonUtil.getStringIfDefined(json, KEY_ACCESS_TOKEN),
                json.has(KEY_EXPIRES_AT) ? json.getLong(KEY_EXPIRES_AT) : null,
                JsonUtil.getStringIfDefined(json, KEY_ID_TOKEN),
                JsonUtil.getStringIfDefined(json, KEY_REFRESH_TOKEN));
    }

    /**
     * Created with the request, then filled from the endpoint's body. build does no checks of its
     * own, so a builder that never read a body yields a response whose token fields are all null.
     */
    public static final class Builder {
        private final TokenRequest mRequest;
        private String mTokenType;
        private String mAccessToken;
        private Long mAccessTokenExpirationTime;
        private String mIdToken;
        private String mRefreshToken;

        public Builder(TokenRequest request) {
            mRequest = Preconditions.checkNotNull(request, "request cannot be null");
        }

        /** Reads the endpoint's JSON body; token_type is required. */
        public Builder fromResponseJson(JSONObject json) throws JSONException {
            // A body without token_type throws JSONException before any other field is read,
            // leaving this builder's values as they were.
            mTokenType = JsonUtil.getString(json, KEY_TOKEN_TYPE);
            mAccessToken = JsonUtil.getStringIfDefined(json, KEY_ACCESS_TOKEN);
            if (json.has(KEY_EXPIRES_IN)) {
                // Adds the lifetime to the current time read at parsing. With expires_in of 3600
                // and a clock at 1000 ms, the expiry becomes 1000 + 3600000 = 3601000 ms.
                mAccessTokenExpirationTime = SystemClock.INSTANCE.getCurrentTimeMillis()
                        + TimeUnit.SECONDS.toMillis(json.getLong(KEY_EXPIRES_IN));
            }
            // A missing id_token or refresh_token leaves the matching field null.
            mIdToken = JsonUtil.getStringIfDefined(json, KEY_ID_TOKEN);
            mRefreshToken = JsonUtil.getStringIfDefined(json, KEY_REFRESH_TOKEN);
            return this;
        }

        public TokenResponse build() {
            return new TokenResponse(mRequest, mTokenType, mAccessToken, mAccessTokenExpirationTime,
                    mIdToken, mRefreshToken);
        }
    }
}
