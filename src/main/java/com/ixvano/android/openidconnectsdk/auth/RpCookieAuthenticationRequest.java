/*
 * Holds the parameters of an RP cookie authentication request and turns them into two forms: JSON
 * for storage, or a URI on the authentication endpoint with the values as query parameters.
 * Requests are made only through the nested Builder. Its constructor takes the endpoint, redirect
 * URI, auth-level URI and public key and seeds a random state, and the optional values are added
 * with setters before build. jsonSerialize and jsonDeserialize use the same KEY_ names, so a
 * request stored as JSON is rebuilt with its stored state rather than a new one. toUri writes the
 * same fields under the separate PARAM_ names.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;
import com.ixvano.android.openidconnectsdk.auth.internal.UriUtil;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class RpCookieAuthenticationRequest {

    private static final String TAG = "RpCookieAuthenticationRequest";

    /**
     * JSON field names shared by jsonSerialize and jsonDeserialize. Renaming one means JSON
     * written before the change is no longer found under the new key when read back.
     */
    private static final String KEY_REDIRECT_URI = "redirectUri";
    private static final String KEY_STATE = "state";
    private static final String KEY_RP_COOKIE_AUTHENTICATION_ENDPOINT_URI = "rpCookieAuthenticationEndpoint";
    private static final String KEY_AUTH_LEVEL_URI = "authLevelUri";
    private static final String KEY_PUBLIC_KEY = "publicKey";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_SERVICE_KEY = "serviceKey";
    private static final String KEY_AUTH_OTP = "authotp";
    private static final String KEY_UI_LOCALES = "uiLocales";
    private static final String KEY_GAP = "gap";
    private static final String KEY_APP = "app";

    /**
     * Query parameter names written by toUri. They differ from the JSON keys (redirectUri in JSON,
     * redirect_uri in the URI), so the two sets are not interchangeable.
     */
    private static final String PARAM_REDIRECT_URI = "redirect_uri";
    private static final String PARAM_STATE = "state";
    private static final String PARAM_PROMPT = "prompt";
    private static final String PARAM_AUTH_LEVEL_URI = "authlevel_uri";
    private static final String PARAM_AUTH_OTP = "authotp";
    private static final String PARAM_UI_LOCALES = "ui_locales";
    private static final String PARAM_PUBLIC_KEY = "publickey";
    private static final String PARAM_GAP = "gap";
    private static final String PARAM_APP = "app";

    /**
     * Number of random bytes behind a generated state, not the length of the resulting string.
     * Encoded without padding, 16 bytes become 22 characters.
     */
    private static final int STATE_LENGTH = 16;

    /**
     * Final copies of the Builder's values. Endpoint, redirect URI, auth-level URI and public key
     * pass Preconditions.checkNotNull in their setters, while the other strings may be null and
     * are then left out of both output forms.
     */
    private final Uri mRpCookieAuthenticationEndpointUri;
    private final Uri mRedirectUri;
    private final String mState;
    private final Uri mAuthLevelUri;
    private final String mPrompt;
    private final String mServiceKey;
    private final String mAuthOtp;
    private final String mUiLocales;
    private final String mPublicKey;
    private final String mGap;
    private final String mApp;

    /**
     * Private, so a request is only created by Builder.build. It does no checks of its own; all
     * validation happens in the Builder setters.
     */
    private RpCookieAuthenticationRequest(
            @NonNull Uri rpCookieAuthenticationEndpointUri,
            @NonNull Uri redirectUri,
            @Nullable String prompt,
            @Nullable String state,
            @Nullable String serviceKey,
            @Nullable String authOtp,
            @NonNull Uri AuthLevelUri,
            @NonNull String publicKey,
            @Nullable String uiLocales,
            @Nullable String gap,
            @Nullable String app
    ) {
        Logger.construct(TAG, "RpCookieAuthenticationRequest", this, rpCookieAuthenticationEndpointUri, redirectUri, prompt, state, serviceKey, authOtp, AuthLevelUri, publicKey, uiLocales, gap, app);
        mRpCookieAuthenticationEndpointUri = rpCookieAuthenticationEndpointUri;
        mRedirectUri = redirectUri;
        mAuthLevelUri = AuthLevelUri;
        mPublicKey = publicKey;
        mPrompt = prompt;
        mState = state;
        mServiceKey = serviceKey;
        mGap = gap;
        mUiLocales = uiLocales;
        mAuthOtp = authOtp;
        mApp = app;
    }

    /**
     * Draws STATE_LENGTH bytes from SecureRandom and Base64-encodes them URL-safe, with no padding
     * and no line wrap, so the text can be used as a query value without escaping. Worked size: 16
     * bytes are five 3-byte groups (20 characters) plus one leftover byte (2 characters), giving
     * 22.
     */
    private static String generateRandomState() {
        Logger.enter(TAG, "generateRandomState", null);
        SecureRandom sr = new SecureRandom();
        byte[] randomArray = new byte[STATE_LENGTH];
        sr.nextBytes(randomArray);
        String state = Base64.encodeToString(randomArray, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Logger.exit(TAG, "generateRandomState", null, state);
        return state;
    }

    /**
     * Parses the text with the JSONObject constructor, which throws JSONException on malformed
     * input, then delegates to the JSONObject overload.
     */
    public static RpCookieAuthenticationRequest jsonDeserialize(@NonNull final String json) throws JSONException {
        Logger.enter(TAG, "jsonDeserialize", null, json);
        Preconditions.checkNotNull(json, "json string cannot be null");
        RpCookieAuthenticationRequest result = RpCookieAuthenticationRequest.jsonDeserialize(new JSONObject(json));
        Logger.exit(TAG, "jsonDeserialize", null, result);
        return result;
    }

    /**
     * Passes the four required values to the Builder constructor and the rest through setters, so
     * they get the same checks as caller input. setState runs after the constructor has already
     * generated a random state and replaces it. A request saved with state abc is therefore
     * rebuilt with abc.
     */
    public static RpCookieAuthenticationRequest jsonDeserialize(@NonNull final JSONObject json) throws JSONException {
        Logger.enter(TAG, "jsonDeserialize", null, json);
        Preconditions.checkNotNull(json, "json cannot be null");
        RpCookieAuthenticationRequest.Builder authRequestBuilder =
                new RpCookieAuthenticationRequest.Builder(
                        JsonUtil.getUri(json, KEY_RP_COOKIE_AUTHENTICATION_ENDPOINT_URI),
                        JsonUtil.getUri(json, KEY_REDIRECT_URI),
                        JsonUtil.getUri(json, KEY_AUTH_LEVEL_URI),
                        JsonUtil.getString(json, KEY_PUBLIC_KEY)
                )
                        .setState(JsonUtil.getString(json, KEY_STATE))
                        .setPrompt(JsonUtil.getStringIfDefined(json, KEY_PROMPT))
                        .setServiceKey(JsonUtil.getStringIfDefined(json, KEY_SERVICE_KEY))
                        .setAuthOtp(JsonUtil.getStringIfDefined(json, KEY_AUTH_OTP))
                        .setUiLocales(JsonUtil.getStringIfDefined(json, KEY_UI_LOCALES))
                        .setGap(JsonUtil.getStringIfDefined(json, KEY_GAP))
                        .setApp(JsonUtil.getStringIfDefined(json, KEY_APP));
        RpCookieAuthenticationRequest result = authRequestBuilder.build();
        Logger.exit(TAG, "jsonDeserialize", null, result);
        return result;
    }

    @NonNull
    public Uri getRedirectUri() {
        Logger.enter(TAG, "getRedirectUri", null);
        Logger.exit(TAG, "getRedirectUri", null, mRedirectUri);
        return mRedirectUri;
    }

    @Nullable
    public String getServiceKey() {
        Logger.enter(TAG, "getServiceKey", null);
        Logger.exit(TAG, "getServiceKey", null, mServiceKey);
        return mServiceKey;
    }

    @Nullable
    public String getState() {
        Logger.enter(TAG, "getState", null);
        Logger.exit(TAG, "getState", null, mState);
        return mState;
    }

    /**
     * TextUtils.isEmpty is true for both null and an empty string, so either gives false.
     */
    boolean hasAuthOtp() {
        Logger.enter(TAG, "hasAuthOtp", this);
        boolean result = !TextUtils.isEmpty(mAuthOtp);
        Logger.exit(TAG, "hasAuthOtp", this, result);
        return result;
    }

    /**
     * Required fields are written every time, with each Uri as its toString form. Optional fields
     * go through putIfNotNull, so a null value leaves its key out of the JSON.
     */
    @NonNull
    public JSONObject jsonSerialize() {
        Logger.enter(TAG, "jsonSerialize", this);
        JSONObject json = new JSONObject();
        JsonUtil.put(json, KEY_REDIRECT_URI, mRedirectUri.toString());
        JsonUtil.put(json, KEY_STATE, mState);
        JsonUtil.put(json, KEY_RP_COOKIE_AUTHENTICATION_ENDPOINT_URI, mRpCookieAuthenticationEndpointUri.toString());
        JsonUtil.put(json, KEY_AUTH_LEVEL_URI, mAuthLevelUri.toString());
        JsonUtil.put(json, KEY_PUBLIC_KEY, mPublicKey);
        JsonUtil.putIfNotNull(json, KEY_PROMPT, mPrompt);
        JsonUtil.putIfNotNull(json, KEY_SERVICE_KEY, mServiceKey);
        JsonUtil.putIfNotNull(json, KEY_AUTH_OTP, mAuthOtp);
        JsonUtil.putIfNotNull(json, KEY_UI_LOCALES, mUiLocales);
        JsonUtil.putIfNotNull(json, KEY_GAP, mGap);
        JsonUtil.putIfNotNull(json, KEY_APP, mApp);
        Logger.exit(TAG, "jsonSerialize", this, json);
        return json;
    }

    /**
     * Text form of jsonSerialize, in the shape jsonDeserialize(String) accepts.
     */
    @NonNull
    public String jsonSerializeString() {
        Logger.enter(TAG, "jsonSerializeString", this);
        String json = jsonSerialize().toString();
        Logger.exit(TAG, "jsonSerializeString", this, json);
        return json;
    }

    /**
     * Builds on the endpoint URI with buildUpon, which keeps any path and query it already has. It
     * appends the four required parameters in a fixed order, then the optional ones only when
     * non-null. mServiceKey goes into the JSON form but is never appended here. Uri.Builder
     * percent-encodes values, so a redirect URI containing ? or & stays inside the single
     * redirect_uri value.
     */
    @NonNull
    Uri toUri() {
        Logger.enter(TAG, "toUri", this);
        Uri.Builder uriBuilder = mRpCookieAuthenticationEndpointUri.buildUpon()
                .appendQueryParameter(PARAM_REDIRECT_URI, mRedirectUri.toString())
                .appendQueryParameter(PARAM_STATE, mState)
                .appendQueryParameter(PARAM_AUTH_LEVEL_URI, mAuthLevelUri.toString())
                .appendQueryParameter(PARAM_PUBLIC_KEY, mPublicKey);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, PARAM_PROMPT, mPrompt);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, PARAM_AUTH_OTP, mAuthOtp);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, PARAM_UI_LOCALES, mUiLocales);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, PARAM_GAP, mGap);
        UriUtil.appendQueryParameterIfNotNull(uriBuilder, PARAM_APP, mApp);
        Uri uri =uriBuilder.build();
        Logger.exit(TAG, "toUri", this, uri);
        return uri;
    }

    /**
     * Mutable collector of request values. Apart from the constructor and build, only
     * setRedirectUri and setServiceKey are public, so code outside the package sets other values
     * through the constructor alone.
     */
    public static final class Builder {

        private Uri mRpCookieAuthenticationEndpointUri;
        private Uri mRedirectUri;
        private String mState;
        private Uri mAuthLevelUri;
        private String mPrompt;
        private String mServiceKey;
        private String mAuthOtp;
        private String mUiLocales;
        private String mPublicKey;
        private String mGap;
        private String mApp;

        /**
         * Routes each required argument through its setter so the same null checks apply, then
         * sets a random state last. A caller wanting a particular state, such as jsonDeserialize,
         * calls setState afterwards.
         */
        public Builder(
                @Nullable Uri rpCookieAuthenticationEndpointUri,
                @NonNull Uri redirectUri,
                @NonNull Uri AuthLevelUri,
                @NonNull String publicKey
        ) {
            Logger.construct(TAG, "Builder", this, rpCookieAuthenticationEndpointUri, redirectUri, AuthLevelUri, publicKey);
            setRpCookieAuthenticationUri(rpCookieAuthenticationEndpointUri);
            setRedirectUri(redirectUri);
            setAuthLevelUri(AuthLevelUri);
            setPublicKey(publicKey);
            setState(generateRandomState());
        }

        /**
         * Copies the current values into a new request and leaves the builder reusable. Calling
         * build twice without changing anything gives two requests with the same state string.
         */
        public RpCookieAuthenticationRequest build() {
            Logger.enter(TAG, "build", this);
            RpCookieAuthenticationRequest request = new RpCookieAuthenticationRequest(
                    mRpCookieAuthenticationEndpointUri,
                    mRedirectUri,
                    mPrompt,
                    mState,
                    mServiceKey,
                    mAuthOtp,
                    mAuthLevelUri,
                    mPublicKey,
                    mUiLocales,
                    mGap,
                    mApp);
            Logger.exit(TAG, "build", this, request);
            return request;
        }

        /**
         * Stores the value returned by Preconditions.checkNullOrNotEmpty. The other optional
         * setters (authOtp, gap, prompt, serviceKey, state, uiLocales) follow the same pattern.
         */
        @NonNull
        Builder setApp(@Nullable String app) {
            Logger.enter(TAG, "setApp", this, app);
            mApp = Preconditions.checkNullOrNotEmpty(app, "app cannot be empty if defined");
            Logger.exit(TAG, "setApp", this, this);
            return this;
        }

        @NonNull
        Builder setAuthLevelUri(@NonNull Uri AuthLevelUri) {
            Logger.enter(TAG, "setAuthLevelUri", this, AuthLevelUri);
            mAuthLevelUri = Preconditions.checkNotNull(AuthLevelUri, "authLevel URI cannot be null or empty");
            Logger.exit(TAG, "setAuthLevelUri", this, this);
            return this;
        }

        @NonNull
        Builder setAuthOtp(@Nullable String authOtp) {
            Logger.enter(TAG, "setAuthOtp", this, authOtp);
            mAuthOtp = Preconditions.checkNullOrNotEmpty(authOtp, "authOtp cannot be empty if defined");
            Logger.exit(TAG, "setAuthOtp", this, this);
            return this;
        }

        @NonNull
        Builder setGap(@Nullable String gap) {
            Logger.enter(TAG, "setGap", this, gap);
            mGap = Preconditions.checkNullOrNotEmpty(gap, "gap cannot be empty if defined");
            Logger.exit(TAG, "setGap", this, this);
            return this;
        }

        @NonNull
        Builder setPrompt(@Nullable String prompt) {
            Logger.enter(TAG, "setPrompt", this, prompt);
            mPrompt = Preconditions.checkNullOrNotEmpty(prompt, "prompt must be null or non-empty");
            Logger.exit(TAG, "setPrompt", this, this);
            return this;
        }

        @NonNull
        Builder setPublicKey(@NonNull String publicKey) {
            Logger.enter(TAG, "setPublicKey", this, publicKey);
            mPublicKey = Preconditions.checkNotNull(publicKey, "publicKey cannot be null or empty");
            Logger.exit(TAG, "setPublicKey", this, this);
            return this;
        }

        @NonNull
        public Builder setRedirectUri(@NonNull Uri redirectUri) {
            Logger.enter(TAG, "setRedirectUri", this, redirectUri);
            mRedirectUri = Preconditions.checkNotNull(redirectUri, "redirect URI cannot be null or empty");
            Logger.exit(TAG, "setRedirectUri", this, this);
            return this;
        }

        /**
         * Sets the endpoint that toUri extends. It is checked with checkNotNull like the other
         * required values.
         */
        @NonNull
        Builder setRpCookieAuthenticationUri(@Nullable Uri rpCookieAuthenticationEndpointUri) {
            Logger.enter(TAG, "setRpCookieAuthenticationUri", this, rpCookieAuthenticationEndpointUri);
            mRpCookieAuthenticationEndpointUri = Preconditions.checkNotNull(rpCookieAuthenticationEndpointUri, "serviceKey must be null or non-empty");
            Logger.exit(TAG, "setRpCookieAuthenticationUri", this, this);
            return this;
        }

        @NonNull
        public Builder setServiceKey(@Nullable String serviceKey) {
            Logger.enter(TAG, "setServiceKey", this, serviceKey);
            mServiceKey = Preconditions.checkNullOrNotEmpty(serviceKey, "serviceKey must be null or non-empty");
            Logger.exit(TAG, "setServiceKey", this, this);
            return this;
        }

        /**
         * The constructor calls this with a generated value, and any later call overwrites it.
         */
        @NonNull
        Builder setState(@Nullable String state) {
            Logger.enter(TAG, "setState", this, state);
            mState = Preconditions.checkNullOrNotEmpty(state, "state cannot be empty if defined");
            Logger.exit(TAG, "setState", this, this);
            return this;
        }

        @NonNull
        Builder setUiLocales(@Nullable String uiLocales) {
            Logger.enter(TAG, "setUiLocales", this, uiLocales);
            mUiLocales = Preconditions.checkNullOrNotEmpty(uiLocales, "uiLocales cannot be empty if defined");
            Logger.exit(TAG, "setUiLocales", this, this);
            return this;
        }

    }
}
