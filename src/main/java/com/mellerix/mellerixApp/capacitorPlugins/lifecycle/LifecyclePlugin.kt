/*
 * Exposes a "Lifecycle" Capacitor plugin through which the web layer reports that the splash
 * screen or workspace has loaded. Native code registers callbacks with onSplashDidLoad and
 * onWorkspaceDidLoad, and each report runs its callbacks in registration order before resolving.
 */
package com.mellerix.mellerixApp.capacitorPlugins.lifecycle

import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.helpers.KeyboardInsetsListener
import app.helpers.PluginContainer
import app.session.LaunchActionHelper

@CapacitorPlugin(name = "Lifecycle")
class LifecyclePlugin : Plugin() {

    /**
     * Created on first use, so activity is first read when workspaceDidLoad runs.
     */
    private val keyboardHelper by lazy { KeyboardInsetsListener(activity) }

    /**
     * Listeners are never removed, so each one runs again on every later report.
     */
    private val splashDidLoadListeners = mutableListOf<() -> Unit>()
    private val workspaceDidLoadListeners = mutableListOf<() -> Unit>()

    fun onSplashDidLoad(listener: () -> Unit) {
        splashDidLoadListeners.add(listener)
    }

    fun onWorkspaceDidLoad(listener: () -> Unit) {
        workspaceDidLoadListeners.add(listener)
    }

    @PluginMethod
    fun splashDidLoad(call: PluginCall) {
        splashDidLoadListeners.forEach { it() }

        call.resolve()
    }

    @PluginMethod
    fun workspaceDidLoad(call: PluginCall) {
        // Check any launch actions, once the workspace has loaded
        val context: Context = bridge.context
        // Launch actions are handled before the saved keyboard height is resent and before the
        // workspace listeners run.
        LaunchActionHelper.handleLaunch(context)

        if (keyboardHelper.hasSavedKeyboardHeight) {
            PluginContainer.mnKeyboardPlugin.sendKeyboardHeight()
        }

        workspaceDidLoadListeners.forEach { it() }

        call.resolve()
    }
}
