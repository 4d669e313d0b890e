/*
 * Reads config.json from the app's assets as UTF-8 and decodes it into AppConfig, skipping unknown
 * JSON keys; a null asset manager raises ConfigFileMissingException.
 */
package config

import android.app.Application
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.serialization.json.Json
import share.model.AppConfig

internal abstract class ConfigLoader {
    companion object {
        fun loadConfig(application: Application): AppConfig {
            val configStream =
                application
                    .assets?.open("config.json")
                    ?: throw ConfigException.ConfigFileMissingException()

            // use closes the reader even when reading fails; removeSuffix strips one semicolon
            // only if it is the very last character, so "{...};" decodes but in "{...}; " the
            // semicolon stays.
            return BufferedReader(InputStreamReader(configStream, Charsets.UTF_8), 8192)
                .use { reader ->
                    reader.readText().removeSuffix(";")
                }.let { jsonString ->
                    Json { ignoreUnknownKeys = true }
                        .decodeFromString(AppConfig.serializer(), jsonString)
                }
        }
    }

    sealed class ConfigException(message: String) : Throwable(message) {
        class ConfigFileMissingException : ConfigException("Unable to open Sampleco Configuration file as a readable data stream.")
    }
}
