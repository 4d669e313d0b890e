package config

import app.helpers.ApiPath
import share.model.AppConfig

internal abstract class UrlBuilder {
    companion object {
        fun buildUrl(configuration: AppConfig, endpoint: ApiPath): String {
            // baseUrl and the path without its leading slash are joined directly, with no separator added here.
            return "${configuration.baseUrl}${endpoint.path.removePrefix("/")}"
        }
    }
}
