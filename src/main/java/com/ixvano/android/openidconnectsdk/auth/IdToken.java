/*
 * Reads the claims of an ID token into fields and checks them against the token request they
 * answer. from hands the raw token and the client secret to Utils.parseJWT, then accepts aud
 * either as an array or as a single string. validate compares issuer, audience, expiry, issue time
 * and nonce, using a caller-supplied clock so the checks can be run at a chosen time.
 */
package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SignatureException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An ID token, read through {@link Utils#parseJWT} with the client secret as key.
 */
public class IdToken {

    private static final long MILLIS_PER_SECOND = 1000L;
    /**
     * The allowed gap between the token's issue time and the clock, in either direction: 600
     * seconds.
     */
    private static final long TEN_MINUTES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10);

    public final String issuer;
    public final String subject;
    public final List<String> audience;
    public final Long expiration;
    public final Long issuedAt;
    public final String nonce;

    IdToken(String issuer, String subject, List<String> audience, Long expiration, Long issuedAt,
            String nonce) {
        this.issuer = issuer;
        this.subject = subject;
        this.audience = audience;
        this.expiration = expiration;
        this.issuedAt = issuedAt;
        this.nonce = nonce;
    }

    public static IdToken from(String token, String clientSecret)
            throws JSONException, ParseException, SignatureException {
        JSONObject claims = Utils.parseJWT(token, clientSecret);
        List<String> audience = new ArrayList<>();
        // The audience claim may be a JSON array or a single string, and both end up as a list.
        // When aud is missing altogether, getString throws JSONException.
        JSONArray audArray = claims.optJSONArray("aud");
        if (audArray != null) {
            for (int i = 0; i < audArray.length(); i++) {
                audience.add(audArray.getString(i));
            }
        } else {
            audience.add(JsonUtil.getString(claims, "aud"));
        }
        // iss, sub, exp and iat are required, and a missing one throws JSONException. Only nonce
        // may be absent, in which case it reads as null.
        return new IdToken(
                JsonUtil.getString(claims, "iss"),
                JsonUtil.getString(claims, "sub"),
                audience,
                claims.getLong("exp"),
                claims.getLong("iat"),
                JsonUtil.getStringIfDefined(claims, "nonce"));
    }

    /**
     * Checks the token against the request it answers: issuer, audience, expiry, issue time and,
     * for a code exchange, the nonce.
     */
    public void validate(TokenRequest tokenRequest, Clock clock, String expectedIssuer)
            throws AuthorizationException {
        // Every failed check throws this same exception value, so the exception alone does not
        // tell which check failed.
        AuthorizationException checkError = AuthorizationException.TokenRequestErrors.CHECK_ERROR;
        if (!issuer.equals(expectedIssuer)) {
            throw checkError;
        }
        if (!audience.contains(tokenRequest.clientId)) {
            throw checkError;
        }
        // Claims are in seconds, so the clock's milliseconds are divided first, and integer
        // division drops the remainder: 5999 ms becomes 5 s.
        long nowInSeconds = clock.getCurrentTimeMillis() / MILLIS_PER_SECOND;
        // A token is still accepted during the second it expires, because only now greater than
        // exp fails.
        if (nowInSeconds > expiration) {
            throw checkError;
        }
        // Rejects an iat more than 600 seconds away from now, in the past or in the future. With
        // now at 10000, an iat of 9400 passes and 9399 fails; 10600 passes and 10601 fails.
        if (Math.abs(nowInSeconds - issuedAt) > TEN_MINUTES_IN_SECONDS) {
            throw checkError;
        }
        // The nonce is compared only for a code exchange whose request carried a nonce. Refresh
        // requests, and code requests with a null nonce, skip this check.
        if (TokenRequest.GRANT_TYPE_AUTHORIZATION_CODE.equals(tokenRequest.grantType)
                && tokenRequest.nonce != null && !tokenRequest.nonce.equals(nonce)) {
            throw checkError;
        }
    }
}
