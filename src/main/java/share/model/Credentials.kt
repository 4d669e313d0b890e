package share.model

import kotlinx.serialization.Serializable

/**
 * The keys of the services the app reports to.
 */
@Serializable
class Credentials(
    val amplitudeApiKey: String,
    val intercomApiKey: String,
    val intercomAppId: String,
)
