/*
 * Models the decoded configuration, in which the server block may be absent. The companion's
 * invoke lets callers write AppConfig(context) to get the copy the application already holds.
 */
package share.model

import android.content.Context
import app.extensions.toApplication
import kotlinx.serialization.Serializable

/**
 * The app's configuration, decoded from assets/config.json at start.
 */
@Serializable
class AppConfig(val server: Server? = null) {
    /**
     * Present only when the configuration has a server block; once present, baseUrl is required
     * because it has no default.
     */
    @Serializable
    class Server(val baseUrl: String)

    /**
     * Empty when no server is configured.
     */
    val baseUrl: String get() = server?.baseUrl ?: ""

    companion object {
        /**
         * The configuration that the application loaded at start.
         */
        operator fun invoke(context: Context): AppConfig = context.toApplication().configuration
    }
}
