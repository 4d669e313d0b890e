package share.model

import kotlinx.serialization.Serializable

/**
 * The layout of assets/mellerix.secrets.json, as stored after the first load.
 */
@Serializable
class SecretsFile(val version: String, val credentials: Credentials)
