/*
 * Keeps the auth token in PrefsStore under MNToken and mirrors it to the WebView's CookieManager
 * as an HttpOnly, secure mn-token cookie, and as a Bearer header on ByteRequest objects.
 */
package app.session

import android.app.Application
import android.webkit.CookieManager
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import app.network.ByteRequest
import app.network.HttpHeader

object TokenCookie {
    fun syncCookie(application: Application) {
        // With no stored token no cookie is set, and any existing cookie is left as it is.
        val token = getToken(application) ?: return
        setCookie(token)
    }
    
    fun clearToken(application: Application) {
        PrefsStore.remove(application, SecretsKey.MNToken)
        // A cookie of the same name, domain and path and Max-Age=0 deletes the session cookie.
        CookieManager.getInstance().setCookie("https://capacitor.corkboard.example",
            "mn-token=; domain=.corkboard.example; path=/; Max-Age=0; SameSite=None; secure; HttpOnly;")
    }
    
    /**
     * Save and store the token, initialize cookie
     */
    fun saveToken(application: Application, token: String) {
        PrefsStore.put(application, token, SecretsKey.MNToken)
        setCookie(token)
    }
    
    fun attachAuthHeader(request: ByteRequest, application: Application): ByteRequest {
        // Mutates the given request's header map and returns the same object. Without a token the
        // request is returned unchanged.
        getToken(application)?.let { token ->
            request.headers[HttpHeader.AUTHORIZATION.headerName] = "Bearer $token"
        }
        
        return request
    }

    private fun getToken(app: Application): String? {
        return PrefsStore
            .getString(app, SecretsKey.MNToken)
    }
    
    private fun setCookie(token: String) {
        // The leading-dot domain sends the cookie to subdomains too. SameSite=None lets it go on
        // cross-site requests, which browsers accept only together with secure.
        val cookie = "mn-token=$token; domain=.corkboard.example; path=/; SameSite=None; secure; HttpOnly;"
        val cookieManager = CookieManager.getInstance()
        
        cookieManager.setCookie("https://capacitor.corkboard.example", cookie)
    }
}
