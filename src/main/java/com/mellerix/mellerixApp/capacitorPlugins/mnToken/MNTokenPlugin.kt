/*
 * Lets JavaScript store or clear the session token through TokenCookie, using the application
 * context. setMnToken needs a string "token" and rejects otherwise, while removeMnToken clears the
 * token and resolves unconditionally.
 */
package com.mellerix.mellerixApp.capacitorPlugins.mnToken

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.extensions.toApplication
import app.session.TokenCookie

@CapacitorPlugin(name = "MNToken")
class MNTokenPlugin : Plugin() {
    @PluginMethod
    fun setMnToken(call: PluginCall) {
        // A missing "token" returns early, so call.resolve() below runs only after a token was saved.
        call.getString("token")?.let {
            // saveToken returns Unit rather than null, so the elvis branch runs only when the
            // token is missing.
            TokenCookie.saveToken(context.toApplication(), it)
        } ?: run {
            call.reject("Android MNTokenPlugin: Expected value of 'string' for 'token'")
            return
        }
        call.resolve()
    }

    @PluginMethod
    fun removeMnToken(call: PluginCall) {
        TokenCookie.clearToken(context.toApplication())
        call.resolve()
    }
}
