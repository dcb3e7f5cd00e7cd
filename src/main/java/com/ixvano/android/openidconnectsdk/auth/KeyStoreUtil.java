/*
 * Encrypts and decrypts strings with a single AES key held in the Android Keystore under one fixed
 * alias, producing the text form "ciphertextBase64.ivBase64". encrypt gets its key through
 * getSecretKey, which creates the key on first use via createAESKey. decrypt looks the key up
 * directly and never creates one. Every failure, including checked crypto exceptions, is logged
 * and turned into a null return instead of being thrown.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Holds only static methods and no mutable fields; all state lives in the keystore entry, so
 * encrypted strings stay decryptable across process restarts as long as that entry survives.
 */
public class KeyStoreUtil {
    private static final String KEY_PROVIDER = "AndroidKeyStore";
    /**
     * Both key lookups and createAESKey use this alias, so changing it leaves previously stored
     * strings without a key, and decrypt then returns null for them.
     */
    private static final String KEY_STORE_ALIAS = "dac_key_alias";
    /**
     * Must match the block mode and padding authorized in createAESKey; the Android Keystore
     * rejects cipher initialization with a key not authorized for that mode or padding.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * Returns null for null or empty input, when no key can be obtained, or on any crypto failure;
     * otherwise returns two Base64 parts joined by a dot. Example: a 5-character ASCII string is 5
     * UTF-8 bytes, which PKCS7 pads to one 16-byte block that Base64 renders as 24 characters; the
     * 16-byte IV also gives 24, so the result is 24 + 1 + 24 = 49 characters.
     */
    public static String encrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                Logger.debug("Failed to encrypt:str is null");
                return null;
            }

            // Looking up the "UTF-8" name can throw UnsupportedEncodingException, which is an
            // IOException and so lands in the IOException catch below.
            byte[] text = str.getBytes("UTF-8");
            SecretKey secretKey = getSecretKey();
            if (secretKey == null) {
                Logger.debug("Failed to encrypt:secretKey is null");
                return null;
            }

            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // No IV is passed because a keystore key generated without disabling randomized
            // encryption requires the cipher to pick a fresh random IV on each call; it is read
            // back after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(text);
            
            // NO_WRAP keeps each part on one line, and standard Base64 never contains '.', so the
            // dot separator cannot appear inside either part, which decrypt relies on when
            // splitting.
            String encryptedStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            byte[] iv = cipher.getIV();
            if (iv != null) {
                String ivStr= Base64.encodeToString(iv, Base64.NO_WRAP);
                // Ciphertext comes first and the IV second; decrypt reads the parts in this order.
                return encryptedStr + "." + ivStr;
            }
            // Reached only when getIV returned null; control falls through to the final null
            // return.
            Logger.debug("Failed to encrypt:iv is null");
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        } catch (IOException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        } catch (NoSuchPaddingException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        } catch (InvalidKeyException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        } catch (BadPaddingException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        } catch (IllegalBlockSizeException e) {
            Logger.debugWithStack( e, "Failed to encrypt");
        }
        return null;
    }

    /**
     * Reverses encrypt and expects exactly the "ciphertextBase64.ivBase64" form it produces.
     * Returns null for empty input, a missing key, a wrong number of parts, or any caught crypto
     * failure.
     */
    public static String decrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                Logger.debug("Failed to decrypt:str is null");
                return null;
            }

            final KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
            // The Android Keystore has to be loaded, with a null parameter, before any entry can
            // be read.
            keyStore.load(null);
            // Unlike encrypt, this does not go through getSecretKey, so decryption never generates
            // a key; with no entry under the alias the method returns null.
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_STORE_ALIAS, null);
            if (secretKey == null) {
                Logger.debug("Failed to decrypt:secretKey is null");
                return null;
            }

            // split drops trailing empty strings, so "abc." yields one part and "a.b.c" yields
            // three, and both fail the length check below.
            String[] strAry = str.split("\\.");
            if (strAry.length != 2) {
                Logger.debug("Failed to decrypt:iv is null");
                return null;
            }
            byte[] iv = Base64.decode(strAry[1], Base64.NO_WRAP);
            AlgorithmParameterSpec spec = new IvParameterSpec(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Decryption must be given the IV that the cipher produced at encrypt time, taken from
            // the second part.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            byte[] text = Base64.decode(strAry[0], Base64.NO_WRAP);
            // new String uses the platform default charset, which on Android is UTF-8, the same
            // encoding encrypt applied.
            return new String(cipher.doFinal(text));
        } catch (KeyStoreException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (CertificateException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (IOException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (UnrecoverableKeyException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (NoSuchPaddingException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (InvalidKeyException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (BadPaddingException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        } catch (IllegalBlockSizeException e) {
            Logger.debugWithStack( e, "Failed to decrypt");
        }
        return null;
    }

    /**
     * Returns the stored key if there is one, otherwise generates and stores a new one; returns
     * null if the keystore cannot be loaded or read, or if generation fails.
     */
    private static SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
            keyStore.load(null);

            // Android Keystore entries are read without a protection parameter, hence the null.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)keyStore.getEntry(KEY_STORE_ALIAS, null);
            if (entry == null) {
                // The first call on a device, or any call after the entry has been removed,
                // creates the key; later calls find it here.
                return createAESKey();
            }
            return entry.getSecretKey();
        } catch (KeyStoreException e) {
            Logger.debugWithStack( e, "Failed to getSecretKey");
        } catch (CertificateException e) {
            Logger.debugWithStack( e, "Failed to getSecretKey");
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack( e, "Failed to getSecretKey");
        } catch (IOException e) {
            Logger.debugWithStack( e, "Failed to getSecretKey");
        } catch (UnrecoverableEntryException e) {
            Logger.debugWithStack( e, "Failed to getSecretKey");
        }
        return null;
    }
    
    /**
     * Generating through the AndroidKeyStore provider both creates the key and stores it under
     * KEY_STORE_ALIAS, so no separate store call is needed; returns null if generation fails.
     */
    private static SecretKey createAESKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Authorizes the key for both encryption and decryption, with CBC and PKCS7 only,
            // mirroring CIPHER_ALGORITHM.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KEY_STORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN=dac_key_alias"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Logger.debugWithStack( e, "Failed to createAESKey");
        } catch (NoSuchProviderException e) {
            Logger.debugWithStack( e, "Failed to createAESKey");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.debugWithStack( e, "Failed to createAESKey");
        }
        return null;
    }
}
