/*
 * Lists the deployment environments with the lowercase names that kotlinx.serialization reads and
 * writes, such as "production" for Production.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sampleco.samplecoApp.config.Environment")
enum class Environment {
    @SerialName("production")
    Production,

    @SerialName("staging")
    Staging,

    /**
     * Local is written and read as "development", so config files must use that name.
     */
    @SerialName("development")
    Local,
}
