/*
 * Persists values under SecretsKey keys in the private "MNSharedPrefs" preferences file, sending
 * keys marked as encrypted through KeychainCipher instead. Every value is stored as a string:
 * strings as they are, numbers and booleans through toString, and other objects as polymorphic
 * JSON using the shared json configuration. getValue reverses this by returning the text directly
 * when T is String and decoding it as JSON otherwise. Encrypted reads, writes and removals block
 * the calling thread in runBlocking until the cipher call returns. The typed getters all go
 * through getString, so integers and booleans are parsed back from their stored text.
 */
package app.helpers

import android.app.Application
import android.content.Context
import android.net.Uri
import app.model.PersistedValue
import app.session.KeychainCipher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import share.model.Credentials
import share.model.SecretsFile
import share.model.ShareData
import share.model.UriSerializer

internal abstract class PrefsStore {

    companion object {

        /**
         * The polymorphic registrations write a type discriminator, so objects encoded as Any must
         * be SecretsFile, Credentials or PersistedValue, or encoding throws. ignoreUnknownKeys
         * lets stored JSON that carries extra fields still decode.
         */
        val json = Json {
            serializersModule = SerializersModule {
                contextual(Uri::class, UriSerializer)

                polymorphic(Any::class) {
                    subclass(SecretsFile::class, SecretsFile.serializer())
                    subclass(Credentials::class, Credentials.serializer())
                    subclass(PersistedValue::class, PersistedValue.serializer())
                }

                polymorphic(ShareData::class) {
                    subclass(ShareData.PlainText::class, ShareData.PlainText.serializer())
                    subclass(ShareData.FileUri::class, ShareData.FileUri.serializer())
                }

                polymorphic(LaunchAction::class) {
                    subclass(LaunchAction.Navigation::class, LaunchAction.Navigation.serializer())
                    subclass(LaunchAction.NewElement::class, LaunchAction.NewElement.serializer())
                    subclass(LaunchAction.ShareMultiple::class, LaunchAction.ShareMultiple.serializer())
                    subclass(LaunchAction.ShareSingle::class, LaunchAction.ShareSingle.serializer())
                }
            }
            ignoreUnknownKeys = true
        }

        private fun storeValue(application: Application, o: Any?, key: SecretsKey) {
            val sharedPref = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)

            // Examples: 42 arrives from putInt already as "42", true becomes "true" and 1.5
            // becomes "1.5". A null o falls to the else branch, where the cast to Any throws.
            val stringValue: String = when (o) {
                is String -> o
                is Boolean, is Int, is Double -> o.toString()
                is ShareData -> json.encodeToString(PolymorphicSerializer(ShareData::class), o)
                is LaunchAction -> json.encodeToString(PolymorphicSerializer(LaunchAction::class), o)
                else -> json.encodeToString(PolymorphicSerializer(Any::class), o as Any)
            }

            // Encrypted values are handed to KeychainCipher and never written to MNSharedPrefs
            // here.
            if (key.isEncrypted()) {
                runBlocking {
                    KeychainCipher.encryptAndStore(application, stringValue, key)
                }
                return
            }

            // apply() writes to disk asynchronously, but later reads through the same preferences
            // object see the new value at once.
            sharedPref.edit()
                .putString(key.value, stringValue)
                .apply()
        }

        /**
         * Primitives go to the typed putters, which all end in storeValue; anything else is
         * encoded to JSON.
         */
        fun put(application: Application, o: Any?, key: SecretsKey) {
            when (o) {
                is String -> putString(application, o, key)
                is Int -> putInt(application, o, key)
                is Double -> putDouble(application, o, key)
                is Boolean -> putBoolean(application, o, key)
                else -> storeValue(application, o, key)
            }
        }

        fun putBoolean(application: Application, value: Boolean, key: SecretsKey) {
            storeValue(application, value, key)
        }

        fun putDouble(application: Application, double: Double, key: SecretsKey) {
            storeValue(application, double, key)
        }

        fun putInt(application: Application, value: Int, key: SecretsKey) {
            storeValue(application, value.toString(), key)
        }

        fun putString(application: Application, string: String, key: SecretsKey) {
            storeValue(application, string, key)
        }

        /**
         * Reads MNSharedPrefs directly and does not take the encrypted branch that getValue and
         * remove use.
         */
        fun contains(application: Application, key: SecretsKey): Boolean {
            val sharedPref = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)
            return sharedPref.contains(key.value)
        }

        /**
         * runBlocking waits for the launched child, so the removal has finished before this
         * returns. Encrypted keys also drop a plain copy that an earlier version left in the
         * preferences file.
         */
        fun remove(application: Application, key: SecretsKey) {
            if (key.isEncrypted()) {
                runBlocking {
                    launch {
                        KeychainCipher.remove(application, key)
                    }
                }
                application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE).edit().remove(key.value).apply()
                return
            }

            val sharedPref = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)

            sharedPref.edit()
                .remove(key.value)
                .apply()
        }

        /**
         * Reified T is needed so that its class is available at runtime for the cast and the JSON
         * decode.
         */
        internal inline fun <reified T : Any> getValue(application: Application, key: SecretsKey): T? {
            var result: String? = null

            if (key.isEncrypted()) {
                runBlocking {
                    result = KeychainCipher.decrypt(application, key)
                }
            } else {
                val sharedPref = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)
                try {
                    // getString throws ClassCastException if the key holds a non-string
                    // preference; that case, like a missing key, returns null.
                    result = sharedPref.getString(key.value, null) ?: return null
                } catch (e: Exception) {
                    return null
                }
            }

            val stringValue = result ?: return null
            return try {
                // When T is String the cast succeeds and the raw text is returned. For any other T
                // it throws, and the text is decoded as JSON instead; malformed JSON is not caught
                // and propagates to the caller.
                T::class.java.cast(stringValue)
            } catch (e: Exception) {
                json.decodeFromString<T>(stringValue)
            }
        }

        fun getBoolean(application: Application, key: SecretsKey): Boolean {
            val resultValue = getString(application, key)
            // toBoolean ignores case, so "TRUE" gives true; a missing key or any other text gives
            // false.
            return resultValue != null && resultValue.toBoolean()
        }

        fun getString(application: Application, key: SecretsKey): String? {
            return getValue(application, key)
        }

        fun getInteger(application: Application, key: SecretsKey): Int? {
            val resultValue = getString(application, key)

            // Missing keys give null, but text that is not an integer, such as "1.5", throws
            // NumberFormatException.
            return resultValue?.toInt()
        }
    }
}
