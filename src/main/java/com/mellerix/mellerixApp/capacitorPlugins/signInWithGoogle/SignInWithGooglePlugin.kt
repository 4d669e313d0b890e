/*
 * Signs a user in with Google on Android and returns the user's profile and tokens to the web
 * page. onSignInWithGoogleButtonTap first gets a Google ID token credential through Credential
 * Manager, blocking until it arrives, and turns it into a GoogleIdTokenCredential with
 * createGoogleIdTokenCredential. It then asynchronously requests authorization for the openid,
 * profile and email scopes. Its listeners settle the call: resolved with createJsParams' payload,
 * or rejected with createExceptionJsParams' details. An authorization that needs more user
 * interaction shows an alert on the main looper and rejects with the CANCELLED code.
 */
package com.mellerix.mellerixApp.capacitorPlugins.signInWithGoogle

import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import kotlinx.coroutines.runBlocking
import android.content.Context
import android.os.Handler
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import resources.SignInStrings
import androidx.appcompat.app.AlertDialog
import device.DeviceUtils
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Task
import app.utils.choose

@CapacitorPlugin(
    name = "SignInWithGoogle",
)
class SignInWithGooglePlugin : Plugin() {
    @PluginMethod
    fun onSignInWithGoogleButtonTap(call: PluginCall) {
        // This is the only credential option the request carries, so Credential Manager offers
        // just the Sign in with Google flow for the given server client ID.
        val googleIdOption = GetSignInWithGoogleOption
            .Builder(serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()

        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(context)

        // runBlocking holds the calling thread until the suspending getCredential returns, which
        // includes the time the user spends in the system sign-in UI. Each catch rejects the call
        // and yields null, so the authorization steps below are skipped.
        val result = runBlocking {
            try {
                val response = credentialManager.getCredential(
                    context = context,
                    request = request
                )

                // A GoogleIdTokenParsingException thrown from here is caught by the second catch.
                // A null return falls through to the null check below.
                createGoogleIdTokenCredential(response)
            } catch (error: GetCredentialException) {
                call.reject("Authentication via SiwG failed to get the user's credentials.", createExceptionJsParams(error, "Authentication via SiwG failed to get the user's credentials."))

                null
            } catch (error: GoogleIdTokenParsingException) {
                call.reject("Authentication via SiwG returned an invalid Google ID token.", createExceptionJsParams(error, "Authentication via SiwG returned an invalid Google ID token."))

                null
            }
        }

        // Reaching here with null means authentication gave no usable credential, and
        // authorization must not start.
        if (result == null) {
            return
        }

        // Authorization asks for the same identity scopes, so it returns an access token to go
        // with the ID token.
        val scopes: List<Scope> = listOf("openid", "profile", "email")
            .map { Scope(it) }


        val authRequest: AuthorizationRequest = AuthorizationRequest.Builder()
            .setRequestedScopes(scopes)
            .build()

        val authClient: AuthorizationClient = Identity.getAuthorizationClient(context)

        // authorize returns at once, and the call is settled later by one of the listeners after
        // this method has returned.
        val authorizationTask: Task<AuthorizationResult> = authClient.authorize(authRequest)
        authorizationTask.addOnSuccessListener { authorization ->
            if (authorization.hasResolution()) {
                // Authorisation needs further user interaction: show an alert and cancel the call
                Handler(context.mainLooper).post {
                    // Android views must be created on the UI thread, which is why the dialog is
                    // posted to the main looper. The reject below runs right away and does not
                    // wait for the dialog to close.
                    AlertDialog.Builder(context)
                        .setTitle(SignInStrings.title)
                        .setMessage(SignInStrings.message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton(SignInStrings.button, null)
                        .show()
                }


                // The CANCELLED code lets the page tell this case apart from the other failures,
                // which carry only a message or error details.
                call.reject("Authorisation via SiwG needs further user interaction.", "CANCELLED")
            } else {
                val accessToken = authorization.accessToken

                // The access token can be null even on success, so the call resolves only when one
                // is present.
                if (accessToken != null) {
                    call.resolve(
                        createJsParams(
                            googleIdTokenCredential = result,
                            authorizationResult = authorization,
                            accessToken = accessToken,
                            context = context
                        ),
                    )
                } else {
                    call.reject("Authorisation via SiwG has succeeded, but we've errored because an access token was not available.")
                }
            }
        }
            .addOnFailureListener {
                call.reject("Authorisation via SiwG failed, after authentication succeeded.", createExceptionJsParams(it, "Authorisation via SiwG failed, after authentication succeeded."))
            }
    }

    /**
     * Returns null for a non-custom credential or an unrecognised type. Parse errors are logged
     * and rethrown rather than turned into null; the caller rejects the call for them.
     */
    private fun createGoogleIdTokenCredential(result: GetCredentialResponse): GoogleIdTokenCredential? {
        val credential = result.credential

        if (credential is CustomCredential) {
            // Both recognised types parse the same data bundle into the same class. They differ
            // only in the message logged on failure.
            if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                try {
                    return GoogleIdTokenCredential.createFrom(credential.data)
                } catch (e: GoogleIdTokenParsingException) {
                    Logger.error("Received an invalid Google ID token response", e)

                    // Rethrowing lets the caller's catch reject the call with the invalid-token
                    // message.
                    throw e
                }
            } else if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL") {
                try {
                    return GoogleIdTokenCredential.createFrom(credential.data)
                } catch (e: GoogleIdTokenParsingException) {
                    Logger.error("Received an invalid SiwG Google ID token response", e)

                    throw e
                }
            }
        }

        return null
    }

    private fun createJsParams(
        googleIdTokenCredential: GoogleIdTokenCredential,
        authorizationResult: AuthorizationResult,
        accessToken: String,
        context: Context,
    ): JSObject {
        val email: String? = googleIdTokenCredential.email
        val firstName: String? = googleIdTokenCredential.givenName
        val lastName: String? = googleIdTokenCredential.familyName
        // DeviceUtils.isPhone decides which of the two labels goes into the payload.
        val platform = choose(DeviceUtils.isPhone(context), "Android phone app", "Android tablet app")

        return JSObject().apply {
            // email is always written, even when null, but first_name and last_name are left out
            // when null. For example, an account with no family name gives a payload without a
            // last_name key.
            put("email", email)

            if (firstName != null) {
                put("first_name", firstName)
            }

            if (lastName != null) {
                put("last_name", lastName)
            }

            put("platform", platform)
            put("accessToken", accessToken)
            put("idToken", googleIdTokenCredential.idToken)
        }
    }

    /**
     * developerErrorMessage repeats the reject message, sdkErrorMessage holds the exception's
     * toString text, and sdkError holds the exception object itself.
     */
    private fun createExceptionJsParams(
        exception: Exception,
        description: String,
    ): JSObject {
        return JSObject().apply {
            put("developerErrorMessage", description)
            put("sdkErrorMessage", exception.toString())
            put("sdkError", exception)
        }
    }
}
