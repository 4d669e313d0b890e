// The README's start (stubs/): brings the app up under Robolectric with the backend stand-in on
// this machine, and prints what came up. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.PluginHandle
import com.mellerix.mellerixApp.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(MellerixTestRunner::class)
class StartApp {
    @Test
    fun start() {
        HistoryServer.start(File("stubs/history.json"), 8765).use {
            // A fixed WebView package and version are reported; a device reports the WebView
            // provider actually installed on it.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"; versionName = "120.0.6099.230"
            })
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
                .get(activity.bridge) as Map<*, *>
            println("Application: ${activity.application.javaClass.name}")
            println("Loaded plugins: " + plugins.values.joinToString { (it as PluginHandle).id })
            println("Page loaded: ${shadowOf(activity.bridge.webView).lastLoadedUrl}")
            println("User agent: ${activity.bridge.webView.settings.userAgentString}")
            println("Backend stand-in: http://127.0.0.1:${it.port}/users/me/history")
        }
    }
}
