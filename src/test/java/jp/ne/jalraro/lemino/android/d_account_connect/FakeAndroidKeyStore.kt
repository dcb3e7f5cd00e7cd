/*
 * Registers, once per JVM through install, a provider named "AndroidKeyStore" whose KeyStore and
 * KeyGenerator share one static map of alias to AES key. Generator stores each key it makes under
 * the alias given in a KeyGenParameterSpec. Store reads, lists and deletes from that same map, so
 * a key generated through KeyGenerator is later found by KeyStore.getKey. Nothing is written to
 * disk; keys last as long as the class is loaded.
 */
package jp.ne.jalraro.lemino.android.d_account_connect

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The device keystore, which Robolectric lacks: an in-memory "AndroidKeyStore" provider holding AES keys
 * (KeyStore and KeyGenerator), so that the login SDK can store its encrypted state.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    init {
        // JCA creates these classes by reflection from their names, so each needs a public
        // no-argument constructor.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * Static, so every Store and Generator instance sees the same keys, and keys outlive a
         * single test.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            // Checked by name, so repeated calls across tests add the provider only once. An
            // already registered provider with that name is left in place.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * There is nothing to read. KeyStore.load must still be called before use, and the map is
         * ready either way.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        /**
         * Every entry is a key entry; certificate entries are never held.
         */
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // Only secret keys are accepted; any other key fails the cast. The password and chain
            // are ignored.
            keys[alias] = key as SecretKey
        }
        /**
         * The store holds no certificates, so every certificate lookup returns null or false.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Raw key bytes, certificate entries and saving to a stream are refused.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted; any other spec fails the cast. Its
            // keystoreAlias names where the next key is stored.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * These overloads leave any earlier alias unchanged.
         */
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // 32 random bytes make a 256-bit AES key.
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            // With no alias the key is returned but not stored; reusing an alias replaces the
            // earlier key.
            alias?.let { keys[it] = key }
            return key
        }
    }
}
