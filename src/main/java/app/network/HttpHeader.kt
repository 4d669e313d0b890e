/*
 * Pairs each header the app sends with its exact wire name, kept in headerName.
 */
package app.network

/**
 * The HTTP header names the app sends.
 */
enum class HttpHeader(val headerName: String) {
    AUTHORIZATION("Authorization"),
    ACCEPT_VERSION("Accept-Version"),
    USER_AGENT("User-Agent"),
    CONTENT_TYPE("Content-Type"),
}
