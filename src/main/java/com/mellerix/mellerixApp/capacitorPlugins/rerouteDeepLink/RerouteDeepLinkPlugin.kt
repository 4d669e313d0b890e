/*
 * Opens a URL outside the WebView in one of two ways: in a Custom Tab, or through a plain
 * ACTION_VIEW intent meant to land in a browser. The Custom Tab plugin method checks the "url"
 * argument and passes it to the Boolean overload. That overload returns false only when neither an
 * activity nor a context is available, and the plugin method turns that false into a rejection.
 * When a Custom Tabs provider is found, its package is pinned on the intent; otherwise normal
 * intent resolution picks the handler.
 */
package com.mellerix.mellerixApp.capacitorPlugins.rerouteDeepLink

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "RerouteDeepLink")
class RerouteDeepLinkPlugin: Plugin() {
    @PluginMethod
    fun openUrlInAppBrowser(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject(
                "Android RerouteDeepLinkPlugin: Expected value of 'string' for 'url'"
            )

            return
        }

        // Any outcome other than a missing activity and context resolves the call, including when
        // no provider package was found.
        if (!openUrlInAppBrowser(url)) {
            call.reject(
                "Android RerouteDeepLinkPlugin: Missing plugin context"
            )

            return
        }

        call.resolve()
    }

    fun openUrlInAppBrowser(url: String): Boolean {
        val uri = Uri.parse(url)

        // The activity is preferred over the plain context. If both are null, the method returns
        // before anything is built.
        val context: Context = this.activity ?: this.context ?: return false

        val builder = CustomTabsIntent.Builder()
        // The title is hidden, the URL bar stays visible while scrolling, the dark scheme is
        // forced and instant apps are turned off.
        builder.setShowTitle(false)
        builder.setUrlBarHidingEnabled(false)
        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
        builder.setInstantAppsEnabled(false)

        val customTabsIntent = builder.build()

        // Attempt to chrome tabs if available.
        val packageName = resolveInAppBrowserPackage(context)

        // With a null package, launchUrl resolves the intent as a normal ACTION_VIEW, so a
        // non-Custom-Tabs handler may open it.
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName)
        }

        if (this.activity == null) { // When not called from an Activity context, the intent must be called with FLAG_ACTIVITY_NEW_TASK
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        customTabsIntent.launchUrl(context, uri)

        return true
    }

    private fun resolveInAppBrowserPackage(context: Context): String? {
        // Passing null lets the library look at installed packages that offer the Custom Tabs
        // service. It returns one of them, or null when none do.
        return CustomTabsClient.getPackageName(context, null)
    }

    @PluginMethod
    fun openUrlInExternalBrowserWithoutLoopingBackToApp(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject(
                "Android RerouteDeepLinkPlugin: Expected value of 'string' for 'url'"
            )

            return
        }

        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Giving the intent the MIME type "text/html" means intent filters that declare no
            // MIME type cannot match it. Only handlers listing that type, such as browsers,
            // receive it.
            setDataAndType(uri, "text/html")
            addCategory(Intent.CATEGORY_BROWSABLE)
        }

        context.startActivity(intent)
        call.resolve()
    }
}
