/*
 * Runs a Sign in with Apple web flow and returns a navigation path to JS. An authorize URL is
 * built whose redirect_uri points at the configured callback path. It is handed to
 * AppleAuthenticator together with a scheme string, and AuthCallback turns the string result into
 * a path plus query. If no app configuration is loaded, the call is rejected at once.
 */
package com.mellerix.mellerixApp.capacitorPlugins.signInWithApple

import android.net.Uri
import app.extensions.toApplication
import auth.AuthResultListener
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.mellerix.mellerixApp.authentication.AppleAuthenticator
import app.helpers.ApiPath
import app.helpers.Logger
import java.net.URI
import java.net.URISyntaxException
import config.UrlBuilder

@CapacitorPlugin(name = "SignInWithAppleNativeAndroid")
class SignInWithApplePlugin: Plugin() {
    @PluginMethod
    @Throws(URISyntaxException::class)
    fun onSignInWithAppleButtonTap(call: PluginCall) {
        val authenticator = AppleAuthenticator(context)

        val appConfig = context.toApplication().configuration

        // Without a loaded config nothing is launched, and the call is rejected.
        if (appConfig != null) {
            val redirect = UrlBuilder.buildUrl(appConfig, ApiPath.AppleCallbackPath())

            // The five-argument URI constructor (scheme, host, path, query, fragment) quotes
            // characters that are illegal in a URI, such as spaces, quotes and braces. That is why
            // the JSON state and "code id_token" are written literally here.
            val authUrl = URI(
                "https",
                "appleid.apple.com",
                "/auth/authorize",
                "client_id=YOUR_APPLE_CLIENT_ID&redirect_uri=${redirect}&response_mode=form_post&state={\"origin\":\"exampleapp://\",\"appRedirect\":\"exampleapp://\",\"state\":\"sign-in\"}&response_type=code id_token&scope=name email",
                null
            ).toString()

            // The call is not settled here. It stays pending until AuthCallback resolves or
            // rejects it.
            authenticator.authenticate(authUrl, "exampleapp", AuthCallback(call))

            return
        }

        Logger.log(tag, "Unable to Sign in with Apple. We may not have a loaded configuration.")
        call.reject("Unable to Sign in with Apple. We may not have a loaded configuration.")
    }

    /**
     * Only the success result is handled by this class. Each branch of onSuccess settles the call
     * exactly once.
     */
    private class AuthCallback(private val call: PluginCall): AuthResultListener {
        override fun onSuccess(result: Any) {
            try {
                if (result is String) {
                    val uri = Uri.parse(result)
                    var navigationUri = uri.path
                    val query = uri.query
                    val fragment = uri.fragment

                    if (!query.isNullOrBlank()) {
                        navigationUri = (if (navigationUri.isNullOrBlank()) "/" else navigationUri) + "?$query"
                    } else if (!fragment.isNullOrBlank() && fragment.startsWith("/")) {
                        navigationUri = fragment
                    } else if (!fragment.isNullOrBlank()) {
                        navigationUri = (if (navigationUri.isNullOrBlank()) "/" else navigationUri) + "?$fragment"
                    }

                    // A blank result is turned into null, so a result with no path, query or
                    // fragment ends in the rejection below.
                    if (navigationUri.isNullOrBlank()) {
                        navigationUri = null
                    }

                    if (navigationUri != null) {
                        call.resolve(JSObject().put("navigationUri", navigationUri))

                        return
                    }

                    call.reject("Sign-in with Apple succeeded, and received a successful result as String, but unable to create navigationUri: ${result}")

                    return
                }

                call.reject("Sign-in with Apple succeeded, but received a successful result that wasn't a String: ${result}")
            } catch (exception: Exception) {
                // This catches failures in parsing the result as well as any exception thrown
                // while resolving.
                call.reject("Sign-in with Apple succeeded, but received an exception while attempting to parse result. Result: $result. Exception: $exception")
            }
        }
    }

    companion object {
        private const val tag = "SIGN_IN_WITH_APPLE"
    }
}
