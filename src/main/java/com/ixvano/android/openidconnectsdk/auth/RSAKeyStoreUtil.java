/*
 * Encrypts and decrypts strings with RSA using one key pair kept in the Android Keystore under a
 * fixed alias. encrypt turns UTF-8 bytes into RSA/ECB/PKCS1Padding ciphertext in unwrapped Base64,
 * and decrypt reverses those steps. The key getters load the keystore and call createKeyPair when
 * the alias has no entry, so whichever operation runs first creates the pair. Every failure path
 * logs and returns null rather than throwing a checked exception.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * RSA暗号/復号のためのユーティリティークラスです。
 * Android Keystoreに確立された鍵を利用し、RSAによる暗号化/復号を行います。
 *
 */
public class RSAKeyStoreUtil {
    /**
     * Names the provider for both KeyPairGenerator and KeyStore, so generated keys land in the
     * store that the getters read.
     */
    private static final String KEY_PROVIDER = "AndroidKeyStore";
    /**
     * Links generation in createKeyPairGeneratorSpec with lookups in getPrivateKey and
     * getPublicKey.
     */
    private static final String KEY_STORE_ALIAS = "dac_rsa_key_alias";
    private static final String KEY_STORE_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * Generating through the AndroidKeyStore provider stores the pair under the spec's alias as a
     * side effect, and the getters rely on that for later calls. Returns null on the three caught
     * exceptions.
     */
    private static KeyPair createKeyPair(Context context) {
        try {
            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
            keyPairGenerator.initialize(createKeyPairGeneratorSpec(context));
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack(e, "Failed to createKeyPair");
        } catch (NoSuchProviderException e) {
            Logger.debugWithStack(e, "Failed to createKeyPair");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.debugWithStack(e, "Failed to createKeyPair");
        }
        return null;
    }

    /**
     * Builds the deprecated KeyPairGeneratorSpec, hence the suppression: subject
     * CN=dac_rsa_key_alias, serial 1, and a validity period from now until 100 years from now.
     */
    @SuppressWarnings("deprecation")
    private static KeyPairGeneratorSpec createKeyPairGeneratorSpec(Context context) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 100);
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_STORE_ALIAS)
                .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime())
                .build();
    }

    /**
     * データの復号を行います。
     *
     * @param context      コンテキスト
     * @param encryptedStr 暗号化データ
     * @return 復号済データ
     */
    public static String decrypt(Context context, String encryptedStr) {
        try {
            // Null and empty input both return null without touching the keystore.
            if (TextUtils.isEmpty(encryptedStr)) {
                Logger.debug("Failed to decrypt:encryptedStr is null");
                return null;
            }
            // NO_WRAP matches the flag encrypt uses, so the Base64 text has no line breaks.
            byte[] encryptedData = Base64.decode(encryptedStr, Base64.NO_WRAP);
            PrivateKey privateKey = getPrivateKey(context);
            if (privateKey == null) {
                Logger.debug("Failed to decrypt:privateKey is null");
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Any padding or key mismatch throws a GeneralSecurityException, which is caught below
            // and turned into null.
            byte[] decodedData = cipher.doFinal(encryptedData);
            // Uses the platform default charset, which is UTF-8 on Android and matches the
            // explicit UTF-8 in encrypt.
            return new String(decodedData);
        } catch (GeneralSecurityException e) {
            Logger.debugWithStack(e, "Failed to decrypt");
        }
        return null;
    }

    /**
     * データの暗号化を行います。
     *
     * @param context コンテキスト
     * @param str     暗号化するデータ
     * @return 暗号化済データ
     */
    public static String encrypt(Context context, String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                Logger.debug("Failed to encrypt:str is null");
                return null;
            }
            // UnsupportedEncodingException is an IOException, which is why encrypt catches
            // IOException.
            byte[] input = str.getBytes("UTF-8");
            PublicKey publicKey = getPublicKey(context);
            if (publicKey == null) {
                Logger.debug("Failed to encrypt:publicKey is null");
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With PKCS1 padding the input can be at most the modulus length in bytes minus 11;
            // longer strings throw and encrypt returns null.
            byte[] encryptedData = cipher.doFinal(input);
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.debugWithStack(e, "Failed to encrypt");
        } catch (IOException e) {
            Logger.debugWithStack(e, "Failed to encrypt");
        }
        return null;
    }

    /**
     * The AndroidKeyStore must be loaded with null before use; getKey takes a null password here.
     * When the alias has no entry, a new pair is generated and its private key returned.
     */
    private static PrivateKey getPrivateKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
            keyStore.load(null);
            PrivateKey privateKey =
                    (PrivateKey) keyStore.getKey(KEY_STORE_ALIAS, null);
            if (privateKey == null) {
                KeyPair keyPair = createKeyPair(context);
                if (keyPair == null) {
                    Logger.debug("Failed to getPrivateKey:keyPair is null");
                    return null;
                }
                privateKey = keyPair.getPrivate();
            }
            return privateKey;
        } catch (GeneralSecurityException e) {
            Logger.debugWithStack(e, "Failed to getPrivateKey");
        } catch (IOException e) {
            Logger.debugWithStack(e, "Failed to getPrivateKey");
        }
        return null;
    }

    /**
     * Reads the public key from the certificate stored with the pair; when none exists, a new pair
     * is generated, as in getPrivateKey.
     */
    private static PublicKey getPublicKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
            keyStore.load(null);
            Certificate certificate =
                    keyStore.getCertificate(KEY_STORE_ALIAS);
            PublicKey publicKey;
            if (certificate == null) {
                KeyPair keyPair = createKeyPair(context);
                if (keyPair == null) {
                    Logger.debug("Failed to getPublicKey:keyPair is null");
                    return null;
                }
                publicKey = keyPair.getPublic();
            } else {
                publicKey = certificate.getPublicKey();
            }
            return publicKey;
        } catch (GeneralSecurityException e) {
            Logger.debugWithStack(e, "Failed to getPublicKey");
        } catch (IOException e) {
            Logger.debugWithStack(e, "Failed to getPublicKey");
        }
        return null;
    }
}
