// Stand-in (stubs/) for a device part: Robolectric has no "AndroidKeyStore" JCA provider
// (robolectric#1518). This one holds its keys in memory. It is installed by MellerixTestRunner
// before the Application is created, only where the app runs under Robolectric; the app never
// installs it.
package stubs

import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(P())
    }

    class P : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in for Robolectric") {
        init {
            put("KeyStore.$NAME", Spi::class.java.name)
            // Registers only a keystore and AES key generation; the device's AndroidKeyStore
            // provider also offers key-pair generation and ciphers, absent here.
            put("KeyGenerator.AES", AesGen::class.java.name)
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = store.getKey(alias, password ?: CharArray(0))
        // Keys here need no password: a null protection reads the entry as the device's keystore does.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            store.getEntry(alias, protParam ?: KeyStore.PasswordProtection(CharArray(0)))
        override fun engineGetCertificateChain(alias: String) = store.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String) = store.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) =
            store.setKeyEntry(alias, key, password ?: CharArray(0), chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = store.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = store.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = store.aliases()
        override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
        override fun engineSize() = store.size()
        override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate): String? = store.getCertificateAlias(cert)
        /**
         * Storing and loading do nothing here, whereas the device's keystore cannot be stored and
         * takes no stream to load from.
         */
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    /**
     * Reads the KeyGenParameterSpec by reflection: the spec comes from Robolectric's sandbox, whose
     * Android classes are not the ones this provider was loaded with.
     */
    class AesGen : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params }
        override fun engineGenerateKey(): SecretKey {
            val size = (spec?.javaClass?.getMethod("getKeySize")?.invoke(spec) as Int?)?.takeIf { it > 0 } ?: 256
            // The key is an ordinary AES key whose bytes can be read; a device's keystore key
            // never exposes its material.
            val key = KeyGenerator.getInstance("AES").apply { init(size) }.generateKey()
            (spec?.javaClass?.getMethod("getKeystoreAlias")?.invoke(spec) as String?)?.let {
                store.setEntry(it, KeyStore.SecretKeyEntry(key), KeyStore.PasswordProtection(CharArray(0)))
            }
            return key
        }
    }
}
