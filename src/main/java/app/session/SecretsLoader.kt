/*
 * Returns app credentials, reading a persisted SecretsFile from PrefsStore first and falling back
 * to the bundled JSON asset. Any Throwable on the stored path sends control to the asset path:
 * nothing stored, an unexpected version or a read failure. Errors from the asset path reach the
 * caller. When the flag is true, the asset copy is written back so later calls take the stored
 * path.
 */
package app.session

import android.app.Application
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import kotlinx.serialization.json.Json
import share.model.Credentials
import share.model.SecretsFile

abstract class SecretsLoader {

    companion object {
        fun getSecrets(application: Application, ignoreAssetIfPresent: Boolean = true): Credentials {
            return try {
                with(loadStoredSecrets(application)) {
                    // A stored file with any other version string is handled like a missing one,
                    // and the asset copy is returned instead.
                    if (version != "4")
                        throw Throwable(
                                "Persisted secrets version doesn't match the expected version")

                    credentials
                }
            } catch (err: Throwable) {
                with (loadSecretsFromAssets(application)) {
                    if (ignoreAssetIfPresent)
                        saveSecrets(application, this)

                    credentials
                }
            }
        }

        private fun parseSecrets(secrets: String) : SecretsFile {
            return try {
                Json {
                    // Keys in the JSON that SecretsFile does not declare are skipped instead of
                    // failing the decode.
                    ignoreUnknownKeys = true
                }.decodeFromString(SecretsFile.serializer(), secrets)
            } catch (err: Exception) {
                // This is a plain Throwable, not an Exception, so the catch in
                // loadSecretsFromAssets does not rewrap it, and it reaches the caller as a parse
                // error.
                throw SecretsError.parseError(err)
            }
        }

        private fun saveSecrets(application: Application, data: SecretsFile) {
            PrefsStore.put(application, data, SecretsKey.AppSecrets)
        }

        private fun loadStoredSecrets(application: Application): SecretsFile {
            return PrefsStore.getValue<SecretsFile>(application, SecretsKey.AppSecrets)
                    ?: throw SecretsError.keychainError(null)
        }

        private fun loadSecretsFromAssets(application: Application): SecretsFile {
            try {
                val secrets = application.getAssets().open("mellerix.secrets.json")
                        .bufferedReader()
                        .use { it.readText() }
                return parseSecrets(secrets)
            } catch (exception: Exception) {
                // Only Exceptions, such as an absent or unreadable asset, are reported here as
                // file-not-found.
                throw SecretsError.fileNotFoundError(exception)
            }
        }
    }

    abstract class SecretsError {
        companion object {
            fun keychainError(error: Throwable?) = Throwable(
                    "Error when trying to retrieve secrets from keychain", cause = error)

            fun parseError(error: Throwable?) = Throwable(
                    "Error when attempting to parse secrets", cause = error)

            fun fileNotFoundError(err: Throwable?) =
                    Throwable("Secrets file not found", cause = err)
        }
    }
}
