package app.network

import android.content.Context
import app.extensions.toApplication
import app.session.TokenCookie
import decoding.DecodableFactory
import app.helpers.ApiPath
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Returns a new pair holding the authenticated request and the unchanged path.
 */
fun Pair<ByteRequest, ApiPath>.bindRequestContext(context: Context): Pair<ByteRequest, ApiPath> {
    // Apply the stored auth data to the request
    val request = TokenCookie.attachAuthHeader(this.first, context.toApplication())
    return Pair(request, this.second)
}

// Extension function using a factory for decoding objects from a JSON string inside a Result
fun Result.decodeResponse(context: Context, factory: DecodableFactory): Result {
    // Safely attempt to get the JSON string from the serialized data
    val jsonString = (this.getOrNull() as Pair<*, *>?)?.first as String? ?: return this.exceptionOrNull()?.let {
        Result.Failure(it)
    } ?: Result.Failure(SerializationException("Serialization failed: No data to serialize"))

    // Decoding exceptions are wrapped in a Failure rather than thrown.
    return try {
        val decoded = factory.create(context, Json { ignoreUnknownKeys = true }.parseToJsonElement(jsonString).jsonObject)
        Result.Success(decoded)
    } catch (e: Exception) {
        Result.Failure(SerializationException("Unable to decode JSON using factory", e))
    }
}

/**
 * Suspends until Volley calls one listener. Network or HTTP errors resume with an exception, so
 * callers see them thrown.
 */
suspend fun Pair<ByteRequest, ApiPath>.executeRequest(requestQueue: RequestQueue): Result = suspendCoroutine { continuation ->

    // Take the request out of the pair
    val request = this.first

    // Extract required fields
    val method = request.method
    val url = request.url
    // getBody yields an empty array when no body was given.
    val body = request.getBody()
    val headers = request.getHeaders()

    // Build a new request with the original parameters, but override the listeners
    val trackedRequest = ByteRequest(method, url, body, headers, { response ->
        val jsonString = String(response.data, Charsets.UTF_8)
        // The value is a pair of the UTF-8 body text and the raw response, the shape
        // decodeResponse reads.
        continuation.resume(Result.Success(Pair(jsonString, response)))
    }, { errorDeets ->
        continuation.resumeWithException(errorDeets)
    })

    // Add the tracked request to the request queue
    trackedRequest.setRetryPolicy(DefaultRetryPolicy(60000, 0, 0.0f)) // 60 seconds
    // Zero retries with a zero multiplier means a failed attempt is reported once.
    requestQueue.add(trackedRequest)
}
