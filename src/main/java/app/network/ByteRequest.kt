package app.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A request for retrieving a [NetworkResponse] at a given URL.
 *
 * @param method the HTTP method to use (e.g. GET, POST, etc.)
 * @param url URL to fetch the response at
 * @param headers headers to include with the request
 * @param listener Listener to receive the response
 * @param errorResponseListener Error listener
 */
class ByteRequest(method: Int, url: String, private val body: ByteArray?, private var headers: MutableMap<String, String>, private var listener: Response.Listener<NetworkResponse>, private val errorResponseListener: Response.ErrorListener) : Request<NetworkResponse>(method, url, errorResponseListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // Returns the map given at construction, so later changes to it reach the request.
        return this.headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        try {
            // The response passes through unparsed; only cache headers are read. Any exception
            // becomes a ParseError for the error listener.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (e: Exception) {
            return Response.error(ParseError(e));
        }
    }

    override fun deliverResponse(response: NetworkResponse) {
        // Only successes arrive here; errors go to the listener given to the base class.
        listener.onResponse(response)
    }

    override fun getBody(): ByteArray {
        // A missing body is sent as zero bytes.
        return body ?: ByteArray(0)
    }
}
