/*
 * Holds one refresh token from RP cookie authentication and converts it to and from JSON so it can
 * be stored and restored. An instance starts empty from the package-private constructor or is
 * filled by either jsonDeserialize overload; the string overload parses into a JSONObject and
 * delegates to the object overload. update replaces the token from an authentication response, and
 * jsonSerialize writes it under the same key that deserialization reads. The constructor logs its
 * creation, and every other method logs its entry and exit.
 */
package com.ixvano.android.openidconnectsdk.auth;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * この RpAuthState クラスは、RP認証のステートを表現します。
 */
public class RpAuthState {
    private static final String TAG = "RpAuthState";

    /**
     * The one key shared by jsonDeserialize and jsonSerialize, so renaming it stops tokens stored
     * earlier from being read back.
     */
    private static final String KEY_RP_COOKIE_REFRESH_TOKEN = "rpCookieRefreshToken";

    /**
     * Null in a freshly constructed instance; set only by the object overload of jsonDeserialize
     * or by update.
     */
    private String mRpCookieRefreshToken;

    /**
     * この RpAuthState のインスタンスを生成します。
     */
    RpAuthState() {
        Logger.construct(TAG, "RpAuthState", this);
    }

    /**
     * JSON 文字列から RpAuthState のインスタンスを生成します。
     */
    public static RpAuthState jsonDeserialize(String jsonStr) throws JSONException {
        final String METHOD_NAME = "jsonDeserialize";
        Logger.enter(TAG, METHOD_NAME, null, jsonStr);

        Preconditions.checkNotEmpty(jsonStr, "jsonStr cannot be null or empty");
        RpAuthState state = jsonDeserialize(new JSONObject(jsonStr));

        Logger.exit(TAG, METHOD_NAME, null, state);
        return state;
    }

    /**
     * JSONObject から RpAuthState のインスタンスを生成します。
     */
    public static RpAuthState jsonDeserialize(JSONObject json) throws JSONException {
        final String METHOD_NAME = "jsonDeserialize";
        Logger.enter(TAG, METHOD_NAME, null, json);

        Preconditions.checkNotNull(json, "json cannot be null");
        // The state is built through the package-private constructor and then given its only
        // field, so it carries nothing but the token.
        RpAuthState state = new RpAuthState();
        state.mRpCookieRefreshToken = JsonUtil.getStringIfDefined(json, KEY_RP_COOKIE_REFRESH_TOKEN);

        Logger.exit(TAG, METHOD_NAME, null, state);
        return state;
    }

    String getRpCookieRefreshToken() {
        final String METHOD_NAME = "getRpCookieRefreshToken";
        Logger.enter(TAG, METHOD_NAME, this);

        String result = null;
        if (mRpCookieRefreshToken != null) {
            result = mRpCookieRefreshToken;
        }

        Logger.exit(TAG, METHOD_NAME, this, result);
        return result;
    }

    /**
     * この RpAuthState のインスタンスの JSON表現を返します。
     */
    public JSONObject jsonSerialize() {
        final String METHOD_NAME = "jsonSerialize";
        Logger.enter(TAG, METHOD_NAME, this);

        final JSONObject json = new JSONObject();
        JsonUtil.putIfNotNull(json, KEY_RP_COOKIE_REFRESH_TOKEN, mRpCookieRefreshToken);

        Logger.exit(TAG, METHOD_NAME, this, json);
        return json;
    }

    /**
     * この RpAuthState のインスタンスの JSON 文字列表現を返します。
     */
    public String jsonSerializeString() {
        final String METHOD_NAME = "jsonSerializeString";
        Logger.enter(TAG, METHOD_NAME, this);

        Logger.exit(TAG, METHOD_NAME, this, jsonSerialize().toString());
        // The JSON object is rebuilt here from the current token, so the result reflects any
        // update made since the last serialization.
        return jsonSerialize().toString();
    }

    /**
     * この RpAuthState インスタンスを RP cookie 認証結果で更新します。
     */
    public void update(RpCookieAuthenticationResponse authResponse) {
        final String METHOD_NAME = "update";
        Logger.enter(TAG, METHOD_NAME, this, authResponse);

        Preconditions.checkArgument(authResponse != null, "authResponse should be non-null");
        // Overwrites any earlier token, so the state keeps just the most recent response's token.
        mRpCookieRefreshToken = authResponse.getToken();

        Logger.exit(TAG, METHOD_NAME, this);
    }
}
