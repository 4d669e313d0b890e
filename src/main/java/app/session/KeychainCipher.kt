package app.session

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.helpers.SecretsKey
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.firstOrNull

/**
 * Keeps secrets in the preferences DataStore, encrypted with an AES-GCM key
 * held in the Android Keystore.
 */
object KeychainCipher {
    
    /**
     * Both load and generate use this alias. Changing it leaves the existing key unused, so every
     * stored value then decrypts to null.
     */
    private const val KEYSTORE_ALIAS = "KeychainKey"
    
    /**
     * Reads and decrypts the value stored under [secretsKey]; null if it is missing or cannot be decrypted.
     */
    suspend fun decrypt(app: Application, secretsKey: SecretsKey): String? {
        return try {
            // Takes a single snapshot of the store. An empty flow counts as no value.
            val prefs = getSessionDataStore(app).data.firstOrNull() ?: return null
            val saltKey = stringPreferencesKey(secretsKey.value)
            val dataString = prefs[saltKey]
            
            val secretKey = loadKeyStoreKey()
            
            // A missing or empty value, or no key created yet, returns null instead of an error.
            if (dataString.isNullOrEmpty() || secretKey == null) {
                null
            } else {
                // Stored as ISO-8859-1 text: [IV (12 bytes)][ciphertext + tag]
                val allData = dataString.toByteArray(Charsets.ISO_8859_1)
                // The first 12 bytes are the IV. Input shorter than that throws here and is caught
                // below as null.
                val iv = allData.sliceArray(IntRange(0, 11))
                // Example: a 12-byte IV, 5 bytes of text and a 16-byte tag make 33 bytes. The
                // slice is bytes 12 to 32, which is 21 bytes.
                val ciphertext = allData.sliceArray(IntRange(12, allData.size - 1))
                
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val spec = GCMParameterSpec(128, iv) // 128 bit auth tag = 16 byte tag
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                
                // doFinal checks the tag. Altered data or a different key throws, and the catch
                // below turns that into null.
                val decoded = cipher.doFinal(ciphertext)
                String(decoded, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            // Every failure becomes null, so callers cannot tell corrupt data from a missing
            // value.
            null
        }
    }

    /**
     * Removes the value stored under [secretsKey].
     */
    suspend fun remove(app: Application, secretsKey: SecretsKey) {

        // Get or create the keystore key
        val secretKey = loadKeyStoreKey() ?: generateKeyStoreKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // Create box key
        val boxKeyName = stringPreferencesKey(secretsKey.value)
        getSessionDataStore(app).edit { preferences ->
            preferences.remove(boxKeyName)
        }
    }
    
    /**
     * Encrypts [text] with the keystore key and stores it under [secretsKey]
     */
    suspend fun encryptAndStore(app: Application, text: String, secretsKey: SecretsKey) {
        // Get or create the keystore key
        val secretKey = loadKeyStoreKey() ?: generateKeyStoreKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // The provider picks the IV during init. It must be stored with the ciphertext because
        // decrypt needs it.
        val iv = cipher.iv // 12 bytes for GCM
        
        // Encrypt the data
        val encryptedData = cipher.doFinal(text.toByteArray()) // Returns ciphertext + 16 byte auth tag
        
        // Prepend IV to encrypted data: [IV (12 bytes)][ciphertext + tag]
        val combined = iv + encryptedData
        
        // Save to DataStore
        val boxKeyName = stringPreferencesKey(secretsKey.value)
        // ISO-8859-1 maps each byte 0 to 255 to one char and back unchanged, so raw bytes survive
        // as a string preference.
        getSessionDataStore(app).edit { preferences ->
            preferences[boxKeyName] = String(combined, Charsets.ISO_8859_1)
        }
    }
    
    private fun loadKeyStoreKey(): SecretKey? {
        return try {
            // The AndroidKeyStore must be loaded before entries can be read.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing entry, or one that is not a secret key, yields null, which makes the
            // callers generate a key.
            val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
            entry?.secretKey
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Block mode and padding must match the "AES/GCM/NoPadding" transformation used above. Without
     * user authentication, the key works with no prompt.
     */
    private fun generateKeyStoreKey(): SecretKey {
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val keyGenSpec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false) // Don't require auth for loading
            .setKeySize(256)
            .build()
        
        keyGen.init(keyGenSpec)
        // generateKey also saves the key in the Keystore under the alias.
        return keyGen.generateKey()
    }
}
