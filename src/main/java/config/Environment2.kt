package config

import ba.p_2
import kotlinx.serialization.SerialName

@p_2
@SerialName("com.sampleco.samplecoApp.config.Environment")
enum class Environment2 {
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
