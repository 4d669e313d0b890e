package app.model

import kotlinx.serialization.Serializable

/**
 * A stored text value.
 */
@Serializable
class PersistedValue(val value: String)
