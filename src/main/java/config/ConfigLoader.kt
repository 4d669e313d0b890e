package config

import O9.d_2
import O9.s_2
import android.app.Application
import ga.e_2
import ga.u_2
import java.io.BufferedReader
import java.io.InputStreamReader
import share.model.AppConfig

internal abstract class ConfigLoader {
    companion object {
        fun loadConfig(application: Application): AppConfig {
            val configStream =
                application
                    .assets?.open("config.json")
                    ?: throw ConfigException.ConfigFileMissingException()

            // use closes the reader and the asset stream even when reading fails. Parsing runs
            // only after the stream is closed.
            return BufferedReader(InputStreamReader(configStream, d_2.b), 8192)
                .use { reader ->
                    s_2.F0(B9.s_2.d(reader), ";")
                }.let { jsonString ->
                    u_2.b(null, { builder: e_2 -> builder.c(true) }, 1, null)
                        .b(AppConfig.serializer(), jsonString)
                }
        }
    }

    /**
     * This extends Throwable, not Exception, so catch blocks for Exception do not catch it.
     */
    sealed class ConfigException(message: String) : Throwable(message) {
        class ConfigFileMissingException : ConfigException("Unable to open Sampleco Configuration file as a readable data stream.")
    }
}
