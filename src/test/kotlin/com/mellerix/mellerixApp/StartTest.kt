/*
 * Checks app start. Every plugin must be registered on the Capacitor bridge, and the WebView gets
 * its user agent suffix, JavaScript interface and start URL. The device id survives a restart of
 * the activity, and the ready flag is set once the page reports splashDidLoad. The app must also
 * start again after the activity is destroyed and in a freshly created Application.
 */
package com.mellerix.mellerixApp

import app.helpers.PrefsStore
import app.helpers.SecretsKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class StartTest {
    /**
     * ready is private to MainActivity, so it is read by reflection.
     */
    private fun ready(activity: MainActivity) =
        MainActivity::class.java.getDeclaredField("ready").apply { isAccessible = true }.get(activity) as Boolean

    private fun assertStarted(app: AppHarness) {
        // Each plugin name doubles as the assertion message, so a missing plugin is named in the
        // failure.
        listOf(
            "SignInWithAppleNativeAndroid", "SignInWithGoogle", "Intercom", "MNToken", "MNNotifications", "Navigation",
            "SharePlugin", "Lifecycle", "ElementActions", "Amplitude", "MNKeyboard", "SafeArea", "Image", "ImagePresenter", "Export",
            "PDFViewer", "DeviceInformation", "RerouteDeepLink",
        ).forEach { assertNotNull(it, app.activity.bridge.getPlugin(it)) }
        assertTrue(app.webView.settings.userAgentString.endsWith(" | MellerixAndroid SampleApp/3.18.93 (Build 6015)"))
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("__mellerixCapacitor"))
        assertEquals("https://capacitor.corkboard.example", shadowOf(app.webView).lastLoadedUrl)
    }

    @Test
    fun appStartsWithEveryPluginAndEndsTheSplashOnSplashDidLoad() {
        val app = AppHarness()
        assertTrue(app.activity.application is MellerixApplication)
        assertStarted(app)

        val deviceId = PrefsStore.getString(app.activity.application, SecretsKey.DeviceId)
        assertNotNull(deviceId)
        // Stopping and resuming the same activity must keep the device id rather than make a new
        // one.
        app.controller.pause().stop().start().resume()
        assertEquals(deviceId, PrefsStore.getString(app.activity.application, SecretsKey.DeviceId))

        // ready stays false until the page calls splashDidLoad.
        assertFalse(ready(app.activity))
        assertEquals(true, app.call("Lifecycle", "splashDidLoad").getBoolean("success"))
        assertTrue(ready(app.activity))
    }

    @Test
    fun appStartsAgainInTheSameInstallAndInANewProcess() {
        // The first activity is destroyed before the second is built, showing that a finished
        // activity does not block the next start.
        AppHarness().controller.pause().stop().destroy()
        val second = AppHarness()
        assertStarted(second)
        second.controller.pause().stop().destroy()

        // A new process: the Application is created again over the same storage, then the activity.
        val application = MellerixApplication()
        // callAttach gives the new Application the existing base context, so it sees the same
        // storage.
        shadowOf(application).callAttach(RuntimeEnvironment.getApplication().baseContext)
        application.onCreate()
        // The configuration points at the loopback port that the widget test's HistoryServer also
        // uses.
        assertEquals("http://127.0.0.1:8765/", application.configuration.baseUrl)
        assertStarted(AppHarness())
    }
}
