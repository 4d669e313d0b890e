/*
 * Callback for a finished sign-in; AppleAuthenticator passes it the redirect URI as a string.
 */
package auth

interface AuthResultListener {
    fun onSuccess(result: Any)
}
