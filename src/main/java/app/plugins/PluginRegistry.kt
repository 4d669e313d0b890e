/*
 * Supplies one shared factory that, given a Logger, builds a new plugin list on each call: a
 * LoggingPlugin first when the feature flag is on, then a DefaultPlugin. lazy caches only the
 * lambda, so the flag is read again on every call.
 */
package app.plugins

import app.config.FeatureFlags
import app.logging.Logger

object PluginRegistry {

    private val plugins by lazy {
        { logger: Logger ->
            val result = mutableListOf<Any>()

            if (FeatureFlags.isEnabled()) {
                result.add(LoggingPlugin(logger))
            }

            result.add(DefaultPlugin())

            result
        }
    }

    fun getPluginFactory(): (Logger) -> List<Any> {
        return plugins
    }
}
