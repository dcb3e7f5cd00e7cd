/*
 * Models an authorization-code request with PKCE and turns it into the authorization endpoint URI
 * and into JSON. The Builder checks the required fields. Its build method then draws three fresh
 * random tokens for state, nonce and code verifier and freezes a copy of the extra parameters.
 * toUri sends only the SHA-256 challenge derived from the verifier. jsonSerialize keeps the
 * verifier itself, so jsonDeserialize can restore the request and the token exchange that follows
 * can send it.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.util.Base64;

import com.ixvano.android.openidconnectsdk.auth.internal.UriUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An OpenID Connect authorization request (authorization code flow with PKCE). The builder
 * generates state, nonce and code verifier.
 */
public class AuthorizationRequest {

    /**
     * These key names are used only in the JSON form and differ from the query parameter names
     * that toUri writes: for example, clientId here against client_id in the URI.
     */
    private static final String KEY_CONFIGURATION = "configuration";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_RESPONSE_TYPE = "responseType";
    private static final String KEY_REDIRECT_URI = "redirectUri";
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_STATE = "state";
    private static final String KEY_NONCE = "nonce";
    private static final String KEY_CODE_VERIFIER = "codeVerifier";
    private static final String KEY_ADDITIONAL_PARAMETERS = "additionalParameters";

    /**
     * Shared by every call of randomToken, so all generated state, nonce and verifier values come
     * from this one generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String prompt;
    public final String state;
    public final String nonce;
    /**
     * Kept in plain form so the later code exchange can send it; only the challenge derived from
     * it goes into the authorization URI.
     */
    public final String codeVerifier;
    /**
     * Unmodifiable whenever the request comes from the Builder or from jsonDeserialize, so callers
     * cannot change the parameters after the request exists.
     */
    public final Map<String, String> additionalParameters;

    private AuthorizationRequest(AuthorizationServiceConfiguration configuration, String clientId,
                                 String responseType, Uri redirectUri, String scope, String prompt,
                                 String state, String nonce, String codeVerifier,
                                 Map<String, String> additionalParameters) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.prompt = prompt;
        this.state = state;
        this.nonce = nonce;
        this.codeVerifier = codeVerifier;
        this.additionalParameters = additionalParameters;
    }

    /** The authorization endpoint URI with the request's query parameters. */
    public Uri toUri() {
        // Starts from the configured endpoint, so any query that endpoint already carries is kept
        // and this request's parameters are appended after it.
        Uri.Builder uriBuilder = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("redirect_uri", redirectUri.toString())
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType);
        // Optional values that are null are skipped rather than sent as empty parameters. A
        // request from the Builder always has state and nonce, but a deserialized one may lack
        // them.
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, "state", state);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, "nonce", nonce);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, "scope", scope);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, "prompt", prompt);
        // Without a verifier, no PKCE parameters are sent. With one, the challenge is the
        // base64url SHA-256 of the verifier, and the method is always named S256.
        if (codeVerifier != null) {
            uriBuilder.appendQueryParameter("code_challenge", codeChallenge(codeVerifier))
                    .appendQueryParameter("code_challenge_method", "S256");
        }
        // Extra parameters are appended last, and appendQueryParameter adds rather than replaces.
        // A key that repeats one written above, such as scope, therefore appears twice in the URI.
        for (Map.Entry<String, String> entry : additionalParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder.build();
    }

    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        // Required fields go through put, which throws on null. Optional fields are left out when
        // null, so jsonDeserialize reads them back as null.
        JsonUtil.put(json, KEY_CONFIGURATION, configuration.toJson());
        JsonUtil.put(json, KEY_CLIENT_ID, clientId);
        JsonUtil.put(json, KEY_RESPONSE_TYPE, responseType);
        JsonUtil.put(json, KEY_REDIRECT_URI, redirectUri.toString());
        JsonUtil.putIfNotNull(json, KEY_SCOPE, scope);
        JsonUtil.putIfNotNull(json, KEY_PROMPT, prompt);
        JsonUtil.putIfNotNull(json, KEY_STATE, state);
        JsonUtil.putIfNotNull(json, KEY_NONCE, nonce);
        JsonUtil.putIfNotNull(json, KEY_CODE_VERIFIER, codeVerifier);
        // Always written, as an empty object when there are no extra parameters, so the key is
        // present in every serialized request.
        JsonUtil.put(json, KEY_ADDITIONAL_PARAMETERS, JsonUtil.mapToJsonObject(additionalParameters));
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    /**
     * A null string throws NullPointerException; malformed text or a missing required field throws
     * JSONException.
     */
    public static AuthorizationRequest jsonDeserialize(String jsonStr) throws JSONException {
        Preconditions.checkNotNull(jsonStr, "json string cannot be null");
        return jsonDeserialize(new JSONObject(jsonStr));
    }

    public static AuthorizationRequest jsonDeserialize(JSONObject json) throws JSONException {
        Preconditions.checkNotNull(json, "json cannot be null");
        // The configuration, client ID, response type and redirect URI must be present, or
        // JSONException is thrown. The other fields come back null when absent or JSON null. A
        // missing additionalParameters object yields an empty map, because toStringMap accepts
        // null.
        return new AuthorizationRequest(
                AuthorizationServiceConfiguration.fromJson(json.getJSONObject(KEY_CONFIGURATION)),
                JsonUtil.getString(json, KEY_CLIENT_ID),
                JsonUtil.getString(json, KEY_RESPONSE_TYPE),
                JsonUtil.getUri(json, KEY_REDIRECT_URI),
                JsonUtil.getStringIfDefined(json, KEY_SCOPE),
                JsonUtil.getStringIfDefined(json, KEY_PROMPT),
                JsonUtil.getStringIfDefined(json, KEY_STATE),
                JsonUtil.getStringIfDefined(json, KEY_NONCE),
                JsonUtil.getStringIfDefined(json, KEY_CODE_VERIFIER),
                Collections.unmodifiableMap(JsonUtil.toStringMap(json.optJSONObject(KEY_ADDITIONAL_PARAMETERS))));
    }

    /**
     * Draws 32 random bytes and encodes them as base64url with no padding or line breaks. Padded
     * output would be 44 characters: 4 for each of the 11 three-byte groups. The single padding
     * character is dropped, so every token is 43 characters long.
     */
    static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Hashes the ASCII bytes of the verifier with SHA-256. The 32-byte digest is encoded the same
     * way as randomToken, so the challenge is also 43 characters.
     */
    private static String codeChallenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this case is rethrown unchecked and
            // callers of toUri need no catch.
            throw new IllegalStateException("SHA-256 is not supported", e);
        }
    }

    /**
     * Collects the caller's choices but holds no tokens. State, nonce and verifier are drawn anew
     * inside build, so each build call yields a request with different values.
     */
    public static final class Builder {
        private final AuthorizationServiceConfiguration mConfiguration;
        private final String mClientId;
        private final String mResponseType;
        private final Uri mRedirectUri;
        private String mScope;
        private String mPrompt;
        private Map<String, String> mAdditionalParameters = new HashMap<>();

        public Builder(AuthorizationServiceConfiguration configuration, String clientId,
                       String responseType, Uri redirectUri) {
            // All required values are checked here, once, so build itself cannot fail. A null
            // configuration or redirect URI throws NullPointerException. A null client ID or
            // response type throws NullPointerException, and an empty one throws
            // IllegalArgumentException.
            mConfiguration = Preconditions.checkNotNull(configuration, "configuration cannot be null");
            mClientId = Preconditions.checkNotEmpty(clientId, "client ID cannot be null or empty");
            mResponseType = Preconditions.checkNotEmpty(responseType, "expected response type cannot be null or empty");
            mRedirectUri = Preconditions.checkNotNull(redirectUri, "redirect URI cannot be null or empty");
        }

        public Builder setScope(String scope) {
            mScope = scope;
            return this;
        }

        public Builder setPrompt(String prompt) {
            // An empty prompt throws IllegalArgumentException; null is accepted and clears any
            // earlier prompt.
            mPrompt = Preconditions.checkNullOrNotEmpty(prompt, "prompt must be null or non-empty");
            return this;
        }

        public Builder setAdditionalParameters(Map<String, String> additionalParameters) {
            // Copies the map, so later changes by the caller do not reach the builder; a null map
            // throws NullPointerException from the HashMap constructor.
            mAdditionalParameters = new HashMap<>(additionalParameters);
            return this;
        }

        public AuthorizationRequest build() {
            // Copies and wraps the map again, so a request keeps its parameters even if this
            // builder is changed and reused afterwards.
            return new AuthorizationRequest(mConfiguration, mClientId, mResponseType, mRedirectUri,
                    mScope, mPrompt, randomToken(), randomToken(), randomToken(),
                    Collections.unmodifiableMap(new HashMap<>(mAdditionalParameters)));
        }
    }
}
