package com.mellerix.mellerixApp.capacitorPlugins.safeArea

import androidx.core.view.WindowInsetsCompat
import application.MainApplication
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.helpers.PrefsStore
import app.helpers.ShareDestination
import extensions.selectOrDefault
import extensions.toDp

@CapacitorPlugin(name = "SafeArea")
class SafeAreaPlugin: Plugin() {
    @PluginMethod
    fun currentSafeArea(call: PluginCall) {
        // Insets arrive in pixels from the web view's root and are converted to dp before going to
        // the web layer.
        val systemBars = WindowInsetsCompat.toWindowInsetsCompat(
            bridge.webView.rootWindowInsets
        ).getInsets(WindowInsetsCompat.Type.systemBars())

        val keyboardSafeAreaIncludesNavBar = PrefsStore.getBoolean(
            MainApplication.from(bridge.context),
            ShareDestination.KeyboardSafeAreaIncludesNavBar
        )

        // Keyboard padding is always 0. The offset is either the bottom system-bar inset or 0,
        // depending on the stored KeyboardSafeAreaIncludesNavBar flag.
        call.resolve(
            JSObject().put(
                "safeAreaInsets",
                JSObject()
                    .put("top", systemBars.top.toDp(context))
                    .put("left", systemBars.left.toDp(context))
                    .put("right", systemBars.right.toDp(context))
                    .put("bottom", systemBars.bottom.toDp(context))
            ).put(
                "safeAreaKeyboard",
                JSObject()
                    .put("padding", 0)
                    .put("offset", keyboardSafeAreaIncludesNavBar.selectOrDefault(
                        systemBars.bottom.toDp(context),
                        0
                    ))
            )
        )
    }
}
