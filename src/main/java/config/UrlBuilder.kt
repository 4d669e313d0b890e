package config

import O9.s_2
import app.helpers.ApiPath
import share.model.AppConfig

internal abstract class UrlBuilder {
    companion object {
        fun buildUrl(configuration: AppConfig, endpoint: ApiPath): String {
            // baseUrl and the E0 result are joined directly, with no separator added here.
            return "${configuration.baseUrl}${s_2.E0(endpoint.path, "/")}"
        }
    }
}
