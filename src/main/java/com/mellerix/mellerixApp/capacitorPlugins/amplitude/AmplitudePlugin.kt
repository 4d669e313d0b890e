/*
 * Each method reads its arguments from the PluginCall, forwards them to the AnalyticsManager
 * singleton and resolves. trackEvent and setUserProperty reject without calling the manager when a
 * required argument is missing.
 */
package com.mellerix.mellerixApp.capacitorPlugins.amplitude

import app.analytics.AnalyticsManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Passes the web app's analytics calls to AnalyticsManager.
 */
@CapacitorPlugin(name = "Amplitude")
class AmplitudePlugin : Plugin() {
    @PluginMethod
    fun trackEvent(call: PluginCall) {
        val type = call.getString("type") ?: run {
            call.reject("Android AmplitudePlugin: Expected value of 'string' for 'type'")
            return
        }
        // Absent properties arrive as an empty JSObject, so the manager receives an empty object
        // rather than null.
        AnalyticsManager.instance.trackEvent(type, call.getObject("properties", JSObject())!!)
        call.resolve()
    }

    @PluginMethod
    fun setUserProperty(call: PluginCall) {
        val properties = call.getObject("properties") ?: run {
            call.reject("Android AmplitudePlugin: Expected value of 'object' for 'properties'")
            return
        }
        AnalyticsManager.instance.setUserProperty(properties)
        call.resolve()
    }

    @PluginMethod
    fun trackScreen(call: PluginCall) {
        // screenName is not checked, so a missing value reaches trackScreen as null.
        AnalyticsManager.instance.trackScreen(call.getString("screenName"))
        call.resolve()
    }
}
