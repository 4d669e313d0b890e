// Stand-in (stubs/) for Google's sign-in services, which are not rebuilt here: Robolectric has
// neither a working credential service nor Google Play services. With join(context) the app's
// CredentialManager finds StandInCredentialProvider (as it finds the Play services one on a
// device); StandInIdentity (a Robolectric shadow) hands out an AuthorizationClient that grants
// the requested scopes. Both answer for the account that the test signs in; with none, the
// credential request fails as on a device without an account.
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

object StandInGoogleSignIn {
    class Account(val email: String, val givenName: String?, val familyName: String?)

    /** The account signed in on the device; null when there is none. */
    var account: Account? = null

    /**
     * Lists the provider in the app's package, where CredentialManager looks for one, and takes
     * away Robolectric's framework credential service, which never answers.
     */
    fun join(context: Context) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        packageInfo.services = arrayOf(
            ServiceInfo().apply {
                name = StandInCredentialProvider::class.java.name
                packageName = context.packageName
                applicationInfo = packageInfo.applicationInfo
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
            }
        )
    }

    /** An unsigned ID token (JWT) for the account. */
    fun idToken(account: Account): String {
        // The token holds only alg none, sub and email, with an empty signature; a Google ID token
        // is signed and also carries iss, aud and exp.
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part(JSONObject().put("alg", "none")) + "." +
            part(JSONObject().put("sub", UUID.nameUUIDFromBytes(account.email.toByteArray())).put("email", account.email)) + "."
    }
}

class StandInCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = StandInGoogleSignIn.account
            ?: return executor.execute { callback.onError(NoCredentialException("No account on this device")) }
        val credential = GoogleIdTokenCredential.Builder().setId(account.email).setIdToken(StandInGoogleSignIn.idToken(account))
            .setGivenName(account.givenName).setFamilyName(account.familyName).build()
        executor.execute { callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data))) }
    }

    /**
     * Any create request fails as unsupported; the Play services provider on a device can save
     * passwords and passkeys.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}

@Implements(Identity::class)
class StandInIdentity {
    /**
     * Only authorize is answered, at once, granting every requested scope with no consent step or
     * pending intent; any other call, toString and equals included, throws
     * UnsupportedOperationException.
     */
    companion object {
        /** Grants the requested scopes to the signed-in account with a fresh access token. */
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient =
            Proxy.newProxyInstance(AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, args ->
                when (method.name) {
                    "authorize" -> Tasks.forResult(AuthorizationResult(
                        null, "access-" + UUID.randomUUID(), StandInGoogleSignIn.account?.let(StandInGoogleSignIn::idToken),
                        (args[0] as AuthorizationRequest).requestedScopes.map { it.scopeUri }, null, null,
                    ))
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as AuthorizationClient
    }
}
