/*
 * Builds and signs a compact JWT assertion that wraps a given token string, using an RSA key kept
 * in the Android Keystore under a caller-chosen alias. getPublicKey generates a key pair under the
 * alias and returns its public half. sign later loads the private key for that same alias, builds
 * the header and claims, and signs the base64url "header.payload" text with SHA256withRSA. A key
 * must therefore exist under an alias before sign can use it. Failures are logged and returned as
 * null rather than thrown.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jwt.JWTClaimsSet;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;

/**
 * This is an utility class to build a refresh token assertion.
 */
class JwtSignRsaKeyStoreUtil {

    private static final String TAG = "JwtSignRsaKeyStoreUtil";

    /**
     * Added in days to the current time in sign, so an assertion signed at 10:00 expires at 10:00
     * the next day.
     */
    private static final int JWT_EXPIRATION_TIME = 1; // days
    private static final String JWT_PAYLOAD_ISSUER = "docomo.co.jp";
    /**
     * Fixed key ID written into every header, whichever of the two aliases did the signing.
     */
    private static final String JWT_HEADER_KEY_ID = "1";
    // 2つのキーを切り替えて使うので固定値
    public static final String KEY_STORE_ALIAS_1 = "dac_jwt_rsa_key_alias";
    public static final String KEY_STORE_ALIAS_2 = "dac_jwt_rsa_key_alias_2";
    private static final String KEY_JWT_PAYLOAD_REFRESH_TOKEN = "token";
    /**
     * Joins the three base64url segments of the compact serialization: header, payload and
     * signature.
     */
    private static final String JWT_PERIOD = ".";

    private static final String KEY_PROVIDER = "AndroidKeyStore";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Because the generator comes from the AndroidKeyStore provider, the new pair is stored under
     * the alias, and getPrivateKey can find the private key there later. Returns null if the
     * provider or algorithm is missing or the spec is rejected.
     */
    private static KeyPair createKeyPair(String currentAlias) {
        Logger.enter(TAG, "createKeyPair", null);

        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_PROVIDER);

            generator.initialize(createKeyPairGeneratorSpec(currentAlias));
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException e) {
            Logger.error(TAG, "createKeyPair", null, e);
            keyPair = null;
        }
        Logger.exit(TAG, "createKeyPair", null, keyPair);
        return keyPair;
    }

    /**
     * Limits the key to signing with PKCS#1 v1.5 padding and a SHA-256 digest, which matches
     * SHA256withRSA in sign.
     */
    private static KeyGenParameterSpec createKeyPairGeneratorSpec(String currentAlias) {
        Logger.enter(TAG, "createKeyPairGeneratorSpec", null);
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                currentAlias,
                KeyProperties.PURPOSE_SIGN)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        Logger.exit(TAG, "createKeyPairGeneratorSpec", null, keyGenParameterSpec);
        return keyGenParameterSpec;
    }


    private static PrivateKey getPrivateKey(String currentAlias) {
        Logger.enter(TAG, "getPrivateKey", null);

        PrivateKey privateKey;
        try {
            KeyStore mKeyStore = KeyStore.getInstance(KEY_PROVIDER);
            // A KeyStore must be loaded before any lookup, and AndroidKeyStore needs no input
            // stream, so null is passed.
            mKeyStore.load(null);

            //読み出し用の鍵を取得
            privateKey = (PrivateKey) mKeyStore.getKey(currentAlias, null);

            // Null here means no entry exists under the alias, for example when getPublicKey was
            // never called for it.
            if (privateKey == null) {
                Logger.exit(TAG, "getPrivateKey", null, null);
                return null;
            }

        } catch (GeneralSecurityException | IOException e) {
            Logger.error(TAG, "getPrivateKey", null, e);
            privateKey = null;
        }
        Logger.exit(TAG, "getPrivateKey", null, privateKey);
        return privateKey;
    }

    /**
     * Generates a new key pair under the alias and returns its public key.
     *
     * @param currentAlias alias
     * @return PublicKey, or null if the key pair could not be generated
     */
    static PublicKey getPublicKey(String currentAlias) {
        Logger.enter(TAG, "getPublicKey", null);
        KeyPair keyPair = createKeyPair(currentAlias);
        if (keyPair == null) {
            Logger.exit(TAG, "getPublicKey", null, null);
            return null;
        }

        PublicKey publicKey = keyPair.getPublic();
        Logger.exit(TAG, "getPublicKey", null, publicKey);

        return publicKey;
    }

    /**
     * Returns null for a null or empty jwtString, for a missing private key, or on any
     * GeneralSecurityException. Otherwise returns a three-part "header.payload.signature" string.
     */
    static String sign(String jwtString, Context context, String currentAlias) {
        Logger.enter(TAG, "sign", null, context);

        String signedJwt;
        try {
            if (TextUtils.isEmpty(jwtString)) {
                Logger.exit(TAG, "sign", null, null);
                return null;
            }

            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(JWT_HEADER_KEY_ID)
                    .type(JOSEObjectType.JWT).build();  //typ : JWT , alg : RS256 , kid : 1

            // Expiration of the assertion
            Calendar calendar = Calendar.getInstance();
            // Expiration example: one day from the device clock at the time of signing.
            calendar.add(Calendar.DATE, JWT_EXPIRATION_TIME);

            // Claims are iss, exp, the wrapped string under "token", and aud set to the calling
            // app's package name.
            JWTClaimsSet jwtClaimsSet = new JWTClaimsSet.Builder()
                    .issuer(JWT_PAYLOAD_ISSUER)
                    .expirationTime(calendar.getTime())
                    .claim(KEY_JWT_PAYLOAD_REFRESH_TOKEN, jwtString)  // token :refresh token
                    .audience(context.getPackageName())
                    .build();

            Payload payload = new Payload(jwtClaimsSet.toJSONObject());

            // The key is looked up only after the claims are built, so a missing key still returns
            // null before any signing work.
            PrivateKey privateKey = getPrivateKey(currentAlias);
            if (privateKey == null) {
                Logger.exit(TAG, "sign", null, null);
                return null;
            }

            // SHA256withRSA is the JCA name for the RS256 algorithm declared in the header; the
            // two must agree or verifiers will reject the token.
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

            // Builds the JWS signing input. URL_SAFE, NO_WRAP and NO_PADDING together give
            // base64url with no line breaks and no '=' padding. For example, 5 bytes encode to 7
            // characters instead of 8.
            String strHeaderPayload = Base64.encodeToString(
                    header.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE
                    | Base64.NO_WRAP
                    | Base64.NO_PADDING) + JWT_PERIOD
                    + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE
                    | Base64.NO_WRAP
                    | Base64.NO_PADDING);

            // The signature covers the encoded "header.payload" text, not the raw JSON, as the JWS
            // format requires.
            byte[] data = strHeaderPayload.getBytes(StandardCharsets.UTF_8);
            signature.initSign(privateKey);
            signature.update(data);
            byte[] sign = signature.sign();
            // The signature bytes are encoded the same base64url way and appended after a second
            // period.
            signedJwt = strHeaderPayload + JWT_PERIOD + Base64.encodeToString(sign,
                    Base64.URL_SAFE
                    | Base64.NO_WRAP
                    | Base64.NO_PADDING);

        } catch (GeneralSecurityException e) {
            Logger.error(TAG, "sign", null, e);
            signedJwt = null;
        }
        // the signed assertion carries the refresh token, so it is not logged
        Logger.exit(TAG, "sign", null);
        return signedJwt;

    }
}
