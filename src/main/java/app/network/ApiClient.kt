/*
 * Issues authenticated HTTP requests through a shared Volley queue and turns their responses into
 * decoded models. The companion keeps the queue and app version that init sets, so init must run
 * before any request, or the lateinit fields throw. A call such as fetchRecentBoards builds a GET
 * request with fixed headers and a URL from the configured base. It then attaches auth data with
 * bindRequestContext, suspends in executeRequest until Volley answers, and passes the JSON text to
 * decodeResponse with a model factory.
 */
package app.network

import android.content.Context
import android.os.Build
import app.helpers.ApiPath
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.mellerix.mellerixApp.networking.models.RecentBoardsResponse
import share.model.AppConfig

abstract class ApiClient {
    companion object {
        lateinit var requestQueue: RequestQueue
        lateinit var appVersion: String
        var userAgent: String? = null

        fun init(context: Context, appVersion: String, userAgent: String) {
            this.requestQueue = Volley.newRequestQueue(context)
            this.appVersion = appVersion
            this.userAgent = userAgent
        }

        private fun createHeaders(): HashMap<String, String> {
            val headers = HashMap<String, String>()
            headers[HttpHeader.ACCEPT_VERSION.headerName] = appVersion
            headers[HttpHeader.USER_AGENT.headerName] =
                "SampleClient/3.18.93 (Build 6015 Android/${Build.VERSION.SDK_INT})"
            headers[HttpHeader.CONTENT_TYPE.headerName] = "application/json"
            return headers
        }

        private fun buildRequest(
            context: Context,
            method: Int,
            path: ApiPath,
            body: ByteArray? = null,
            headers: HashMap<String, String>?
        ): Pair<ByteRequest, ApiPath> {

            // Create headers and build the request URL
            val headers = createHeaders()
            val url = buildCacheKey(context, path)
            // The empty listeners never fire, because executeRequest copies the method, URL, body
            // and headers into a new ByteRequest whose listeners resume the coroutine.
            val request = ByteRequest(method, url, body, headers, { response -> }, { error -> })

            return Pair(request, path)
        }

        private fun buildJsonRequest(
            context: Context, path: ApiPath, headers: HashMap<String, String> = HashMap()
        ): Pair<ByteRequest, ApiPath> {
            return this.buildRequest(context, Request.Method.GET, path, headers = headers)
        }

        private fun buildCacheKey(context: Context, path: ApiPath): String {
            val appConfig = AppConfig(context)
            val baseUrl = appConfig.server?.baseUrl ?: ""

            // Only one leading slash is dropped, so base "b/" and path "/x" give "b/x". With no
            // server configured, the URL is just the path.
            return "$baseUrl${path.path.removePrefix("/")}"
        }

        suspend fun fetchRecentBoards(context: Context): Result {
            val path = ApiPath.HistoryPath()

            val request = this.buildJsonRequest(context, path).bindRequestContext(context)


            val result = request.executeRequest(requestQueue)

            return result.decodeResponse(context, RecentBoardsResponse.Companion)
        }
    }
}
