/*
 * Connects the analytics backend interface to the Intercom SDK, which only uses the user's
 * identity, so events and user properties are dropped. `initialize` must run first because
 * `client` reads `Intercom.client()`. `setUserId` always logs out, and then logs in only when the
 * id is non-null. `showHelpCenter` and `showHome` open Intercom screens.
 */
package analytics

import android.app.Application
import app.analytics.AnalyticsBackend
import app.helpers.Logger
import com.getcapacitor.JSObject
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomSpace
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.identity.Registration
import share.model.Credentials

class IntercomManager private constructor(): AnalyticsBackend {

    companion object {
        private val INSTANCE = IntercomManager()
        fun getInstance(): IntercomManager = INSTANCE
    }

    private val logTag = "AcmeIntercom"

    /**
     * The client is looked up again on every access rather than stored, so the singleton can be
     * built before `Intercom.initialize` has run.
     */
    private val client get() = Intercom.client()

    override fun trackEvent(type: String, properties: JSObject?) {
        // Events are not forwarded to Intercom.
    }

    override fun setUserProperties(userPropertyJson: JSObject) {
        // User properties are not forwarded to Intercom.
    }

    override fun setUserId(userId: String?) {
        // This runs before the null check, so `setUserId(null)` signs out the current Intercom
        // user and leaves nobody logged in.
        client.logout()

        if (userId == null) {
            return
        }

        val userRegistration = Registration.create().withUserId(userId)

        client.logout()
        // Login completes through the callback, so this method returns before its outcome is
        // known; a failure is only logged.
        client.loginIdentifiedUser(userRegistration, object : IntercomStatusCallback {
            override fun onSuccess() {
                // no-op
            }

            override fun onFailure(intercomError: IntercomError) {
                Logger.log(logTag, "Intercom: Failed to login user. " + intercomError.toString())
            }
        })
    }

    fun initialize(application: Application, secrets: Credentials) {
        Intercom.initialize(application, secrets.intercomApiKey, secrets.intercomAppId)
    }

    fun showHelpCenter() {
        client.present(IntercomSpace.HelpCenter)
    }

    fun showHome() {
        client.present(IntercomSpace.Home)
    }
}
