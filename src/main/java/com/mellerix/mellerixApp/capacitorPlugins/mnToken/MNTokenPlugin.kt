package com.mellerix.mellerixApp.capacitorPlugins.mnToken

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import extensions.application
import app.session.TokenCookie

@CapacitorPlugin(name = "MNToken")
class MNTokenPlugin : Plugin() {
    @PluginMethod
    fun setMnToken(call: PluginCall) {
        // A missing "token" returns early, so call.C() below runs only after a token was saved.
        call.getString("token")?.let {
            TokenCookie.saveToken(context.application(), it)
        } ?: run {
            call.v("Android MNTokenPlugin: Expected value of 'string' for 'token'")
            return
        }
        call.C()
    }

    @PluginMethod
    fun removeMnToken(call: PluginCall) {
        TokenCookie.clearToken(context.application())
        call.C()
    }
}
