/*
 * Tests the sign-in and link plugins. Apple sign-in goes out to a browser, and the redirect comes
 * back as a new intent that is turned into a navigationUri. Google sign-in is answered from
 * StandInGoogleSignIn's account, and RerouteDeepLink opens a custom tab. StandInIdentity is
 * installed as a shadow over the instrumented identity package for the whole class.
 */
package com.mellerix.mellerixApp

import android.content.Intent
import android.net.Uri
import auth.AuthResultListener
import com.mellerix.mellerixApp.authentication.AppleAuthenticator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MellerixTestRunner
import stubs.StandInGoogleSignIn
import stubs.StandInIdentity

@RunWith(MellerixTestRunner::class)
@Config(shadows = [StandInIdentity::class], instrumentedPackages = ["com.google.android.gms.auth.api.identity"])
class SignInTest {
    private fun message(answer: org.json.JSONObject) = answer.getJSONObject("error").getString("message")

    /** Taps the Apple button and comes back to the app through [redirect]. */
    private fun appleSignIn(app: AppHarness, redirect: String): org.json.JSONObject {
        // post returns a call id without waiting, because the answer comes only after the
        // redirect; answers(id) yields it later.
        val id = app.post("SignInWithAppleNativeAndroid", "onSignInWithAppleButtonTap")
        val browser = app.waitFor { shadowOf(app.activity.application).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // dataString doubles as the failure message, so a wrong URL shows itself.
        assertTrue(browser.dataString!!, browser.dataString!!.startsWith("https://appleid.apple.com/auth/authorize?client_id="))
        assertTrue(browser.data!!.getQueryParameter("redirect_uri") == "http://127.0.0.1:8765/auth/apple/callback")
        // The redirect reaches the running activity as a VIEW intent.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        return app.waitFor { app.answers(id).firstOrNull() }
    }

    @Test
    fun appleRedirectBecomesTheNavigationUri() {
        val app = AppHarness()
        // Worked cases: a path with a query keeps both (/callback?code=1); a fragment holding a
        // path becomes the URI (/boards/7); a fragment holding a query follows a single slash
        // (/?error=denied); and with nothing after the host, the call is rejected.
        assertEquals("/callback?code=1", appleSignIn(app, "exampleapp://auth/callback?code=1").getJSONObject("data").getString("navigationUri"))
        assertEquals("/boards/7", appleSignIn(app, "exampleapp://auth#/boards/7").getJSONObject("data").getString("navigationUri"))
        assertEquals("/?error=denied", appleSignIn(app, "exampleapp://auth#error=denied").getJSONObject("data").getString("navigationUri"))
        assertTrue(message(appleSignIn(app, "exampleapp://auth")).contains("unable to create navigationUri"))

        // A result that is no string is rejected.
        val id = app.post("SignInWithAppleNativeAndroid", "onSignInWithAppleButtonTap")
        app.waitFor { shadowOf(app.activity.application).nextStartedActivity }
        // pending is a static Pair whose second item is the listener waiting for the result;
        // reading it by reflection lets the test answer with a non-string.
        val pending = AppleAuthenticator::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Pair<*, *>
        (pending.second as AuthResultListener).onSuccess(42)
        assertTrue(message(app.waitFor { app.answers(id).firstOrNull() }).contains("wasn't a String"))
    }

    @Test
    fun googleSignInRejectsWithoutAnAccountAndAnswersTheAccountsDetails() {
        val app = AppHarness()
        StandInGoogleSignIn.join(app.activity.application)
        StandInGoogleSignIn.account = null
        val rejected = app.call("SignInWithGoogle", "onSignInWithGoogleButtonTap")
        assertEquals("Authentication via SiwG failed to get the user's credentials.", message(rejected))
        // The rejection carries the SDK's error text in error.data.sdkErrorMessage.
        assertTrue(rejected.getJSONObject("error").getJSONObject("data").getString("sdkErrorMessage").contains("NoCredentialException"))

        // The null last name leaves last_name out of the answer entirely.
        StandInGoogleSignIn.account = StandInGoogleSignIn.Account("ada@example.com", "Ada", null)
        val data = app.call("SignInWithGoogle", "onSignInWithGoogleButtonTap").getJSONObject("data")
        assertEquals("ada@example.com", data.getString("email"))
        assertEquals("Ada", data.getString("first_name"))
        assertFalse(data.has("last_name"))
        assertEquals("Android phone app", data.getString("platform"))
        assertTrue(data.getString("accessToken").startsWith("access-"))
        // The idToken must equal the one StandInGoogleSignIn derives for this account.
        assertEquals(StandInGoogleSignIn.idToken(StandInGoogleSignIn.account!!), data.getString("idToken"))
    }

    @Test
    fun rerouteOpensACustomTabOrTheBrowserAndRejectsWithoutAUrl() {
        val app = AppHarness()
        assertTrue(app.call("RerouteDeepLink", "openUrlInAppBrowser", """{"url":"https://example.com/help"}""").getBoolean("success"))
        val tab = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.com/help", tab.dataString)
        // The SESSION extra marks this as a custom tab launch, not a plain browser intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // With no url option, the call is rejected, and the message names the string type
        // expected.
        assertEquals("Android RerouteDeepLinkPlugin: Expected value of 'string' for 'url'", message(app.call("RerouteDeepLink", "openUrlInAppBrowser")))
    }
}
