/*
 * Reports to JS the system-bar insets of the WebView's window plus a keyboard offset, both run
 * through pxToDp. The insets are read on each call from the WebView's root window insets, and only
 * the system-bars type is taken. The keyboard offset depends on a stored boolean preference.
 */
package com.mellerix.mellerixApp.capacitorPlugins.safeArea

import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import app.extensions.pxToDp
import app.extensions.toApplication
import app.utils.choose

@CapacitorPlugin(name = "SafeArea")
class SafeAreaPlugin: Plugin() {
    @PluginMethod
    fun currentSafeArea(call: PluginCall) {
        val systemBars = WindowInsetsCompat.toWindowInsetsCompat(
            bridge.webView.rootWindowInsets
        ).getInsets(WindowInsetsCompat.Type.systemBars())

        // When this flag is true, the keyboard offset equals the bottom system-bar inset.
        // Otherwise it is 0, whatever the bar height.
        val keyboardSafeAreaIncludesNavBar = PrefsStore.getBoolean(
            bridge.context.toApplication(),
            SecretsKey.KeyboardSafeAreaIncludesNavBar
        )

        // The result has the shape { safeAreaInsets: {top,left,right,bottom}, safeAreaKeyboard:
        // {padding, offset} }, and padding is always 0.
        call.resolve(
            JSObject().put(
                "safeAreaInsets",
                JSObject()
                    .put("top", systemBars.top.pxToDp(context))
                    .put("left", systemBars.left.pxToDp(context))
                    .put("right", systemBars.right.pxToDp(context))
                    .put("bottom", systemBars.bottom.pxToDp(context))
            ).put(
                "safeAreaKeyboard",
                JSObject()
                    .put("padding", 0)
                    .put("offset", choose(keyboardSafeAreaIncludesNavBar,
                        systemBars.bottom.pxToDp(context),
                        0
                    ))
            )
        )
    }
}
