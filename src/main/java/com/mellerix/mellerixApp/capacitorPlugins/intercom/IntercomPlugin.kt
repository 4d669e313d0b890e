/*
 * Exposes an "Intercom" Capacitor plugin that forwards web calls to the shared IntercomManager
 * instance: one call sets the user id, and the others open the home screen or help center. Each
 * call resolves without data.
 */
package com.mellerix.mellerixApp.capacitorPlugins.intercom

import analytics.IntercomManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Intercom")
class IntercomPlugin : Plugin() {

    private val intercom = IntercomManager.getInstance()

    @PluginMethod
    fun initialiseIntercom(call: PluginCall) {
        val userId = call.getString("userId")

        // A missing userId leaves the manager unchanged, but the call still resolves.
        if (userId != null) {
            intercom.setUserId(userId)
        }

        call.resolve()
    }

    @PluginMethod
    fun presentChat(call: PluginCall) {
        intercom.showHome()

        call.resolve()
    }

    @PluginMethod
    fun presentHelpCenter(call: PluginCall) {
        intercom.showHelpCenter()

        call.resolve()
    }
}
