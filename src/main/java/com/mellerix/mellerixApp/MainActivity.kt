/*
 * Hosts the Capacitor bridge, registering the app's plugins before the bridge is built and then
 * tuning its WebView. The bridge is shared through PluginContainer: it is set on create, start,
 * resume and some new intents, and cleared on destroy. The splash screen stays up while ready is
 * false, and the lifecycle plugin's splash-loaded or workspace-loaded callback sets it. Share
 * intents go to ShareIntents with a flag telling whether a bridge already existed. Each start also
 * stores a device id once, syncs the token cookie, and hands on any pending push token.
 */
package com.mellerix.mellerixApp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.getcapacitor.BridgeActivity
import com.mellerix.mellerixApp.authentication.AppleAuthenticator
import com.mellerix.mellerixApp.capacitorPlugins.amplitude.AmplitudePlugin
import com.mellerix.mellerixApp.capacitorPlugins.deviceInformation.DeviceInformationPlugin
import com.mellerix.mellerixApp.capacitorPlugins.elementActions.ElementActionsPlugin
import com.mellerix.mellerixApp.capacitorPlugins.export.ExportPlugin
import com.mellerix.mellerixApp.capacitorPlugins.image.ImagePlugin
import com.mellerix.mellerixApp.capacitorPlugins.image.ImagePresenterPlugin
import com.mellerix.mellerixApp.capacitorPlugins.intercom.IntercomPlugin
import com.mellerix.mellerixApp.capacitorPlugins.lifecycle.LifecyclePlugin
import com.mellerix.mellerixApp.capacitorPlugins.mnKeyboard.MNKeyboardPlugin
import com.mellerix.mellerixApp.capacitorPlugins.mnToken.MNTokenPlugin
import com.mellerix.mellerixApp.capacitorPlugins.navigation.NavigationPlugin
import com.mellerix.mellerixApp.capacitorPlugins.notifications.NotificationsPlugin
import com.mellerix.mellerixApp.capacitorPlugins.pdfViewer.PdfViewerPlugin
import com.mellerix.mellerixApp.capacitorPlugins.rerouteDeepLink.RerouteDeepLinkPlugin
import com.mellerix.mellerixApp.capacitorPlugins.safeArea.SafeAreaPlugin
import com.mellerix.mellerixApp.capacitorPlugins.share.SharePlugin
import com.mellerix.mellerixApp.capacitorPlugins.signInWithApple.SignInWithApplePlugin
import com.mellerix.mellerixApp.capacitorPlugins.signInWithGoogle.SignInWithGooglePlugin
import common.CapacitorBridgeInterface
import common.R
import app.helpers.AutoRotateLock
import app.helpers.PluginContainer
import app.helpers.SecretsKey
import app.helpers.PrefsStore
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.session.ShareIntents
import app.session.TokenCookie

class MainActivity : BridgeActivity() {

    /**
     * Created and enabled in onCreate, disabled in onDestroy; null before onCreate runs.
     */
    private var autoRotateLock: AutoRotateLock? = null
    private var started = false

    /**
     * Read by the splash screen's keep-on-screen condition; the shown code sets it to true but
     * never back to false.
     */
    private var ready = false

    /**
     * Idempotent, so whichever of the two lifecycle callbacks fires first ends the splash, and the
     * second changes nothing.
     */
    fun markReady() {
        if (ready) {
            return
        }
        ready = true
    }

    companion object {
        /**
         * The app's agent goes after the WebView's default string, not in place of it, e.g.
         * "<default> | <user_agent> SampleApp/3.18.93 (Build 6015)".
         */
        private fun configureWebView(webView: WebView, resources: Resources) {
            // Page scripts can reach this object under the name "__mellerixCapacitor".
            webView.addJavascriptInterface(
                CapacitorBridgeInterface(),
                "__mellerixCapacitor"
            )
            val mellerixUserAgent = resources.getString(R.string.user_agent)
            val current = webView.settings.userAgentString
            webView.settings.userAgentString = "$current | $mellerixUserAgent SampleApp/3.18.93 (Build 6015)"
        }
    }

    /**
     * Order matters: plugins must be registered before super.onCreate, and the WebView and bridge
     * are used only after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen up until the splash or the workspace has loaded.
        installSplashScreen().setKeepOnScreenCondition { !ready }
        autoRotateLock = AutoRotateLock(this)
        autoRotateLock?.enable()
        enableEdgeToEdge()

        started = true

        // The requested orientation is fixed to portrait here, after the rotate lock is enabled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // BridgeActivity builds the bridge in super.onCreate from the plugins registered so far,
        // so any registered after it would be missing.
        registerPlugin(SignInWithApplePlugin::class.java)
        registerPlugin(SignInWithGooglePlugin::class.java)
        registerPlugin(IntercomPlugin::class.java)
        registerPlugin(MNTokenPlugin::class.java)
        registerPlugin(NotificationsPlugin::class.java)
        registerPlugin(NavigationPlugin::class.java)
        registerPlugin(SharePlugin::class.java)
        registerPlugin(LifecyclePlugin::class.java)
        registerPlugin(ElementActionsPlugin::class.java)
        registerPlugin(AmplitudePlugin::class.java)
        registerPlugin(MNKeyboardPlugin::class.java)
        registerPlugin(SafeAreaPlugin::class.java)
        registerPlugin(ImagePlugin::class.java)
        registerPlugin(ImagePresenterPlugin::class.java)
        registerPlugin(ExportPlugin::class.java)
        registerPlugin(PdfViewerPlugin::class.java)
        registerPlugin(DeviceInformationPlugin::class.java)
        registerPlugin(RerouteDeepLinkPlugin::class.java)
        super.onCreate(savedInstanceState)

        // With false, the content draws under the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // bridge.webView exists only after super.onCreate, so this call must follow it.
        configureWebView(bridge.webView, resources)

        PluginContainer.setBridge(bridge)

        // The intent that started the activity is stored like a later one; it runs once the
        // workspace has loaded.
        ShareIntents.handleIntent(intent, application, false)

        // Both callbacks call markReady, so either event dismisses the splash.
        PluginContainer.lifecyclePlugin.onSplashDidLoad {
            markReady()
        }
        PluginContainer.lifecyclePlugin.onWorkspaceDidLoad {
            markReady()
        }
    }

    override fun onDestroy() {
        // This activity's bridge is passed so that PluginContainer can clear it before
        // super.onDestroy runs.
        PluginContainer.clearBridge(bridge)
        autoRotateLock?.disable()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An Apple sign-in redirect is consumed here and is not treated as a share intent.
        if (AppleAuthenticator.handleRedirect(intent)) return

        // If the bridge doesn't exist yet, set it here.
        val hadBridge = if (!PluginContainer.hasBridge()) {
            PluginContainer.setBridge(bridge)
            false
        } else true

        ShareIntents.handleIntent(intent, application, hadBridge)
    }

    override fun onResume() {
        super.onResume()
        // Setting it again on each resume keeps PluginContainer pointed at this activity's bridge.
        PluginContainer.setBridge(bridge)
    }

    override fun onStart() {
        super.onStart()
        // Generate a device id the first time it is needed.
        if (!PrefsStore.contains(application, SecretsKey.DeviceId)) {
            PrefsStore.put(application, UUID.randomUUID().toString(), SecretsKey.DeviceId)
        }

        PluginContainer.setBridge(bridge)

        // The keyboard plugin is given this activity again on every start.
        PluginContainer.mnKeyboardPlugin.init(this)

        // runBlocking waits for its launched child, so onStart blocks the main thread until the
        // cookie sync finishes.
        runBlocking {
            launch {
                TokenCookie.syncCookie(application)
            }
        }

        // A token stored under NewPushNotificationToken is handed on, then removed, so each stored
        // token is registered once; a null or empty value is skipped.
        val token = PrefsStore.getString(application, SecretsKey.NewPushNotificationToken)

        if (!token.isNullOrEmpty()) {
            PluginContainer.notificationsPlugin?.registerToken(token)
            PrefsStore.remove(application, SecretsKey.NewPushNotificationToken)
        }
    }
}
