/*
 * Carries navigation both ways. Native code calls navigateTo and navigateToQuicknotes to push
 * events to JavaScript listeners. JavaScript calls onNavigate and onQuicknotesNavigation to report
 * back, and these refresh the recent boards widgets or hand off to LaunchActionHelper.
 */
package com.mellerix.mellerixApp.capacitorPlugins.navigation

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.runBlocking
import app.session.LaunchActionHelper
import androidx.glance.appwidget.updateAll
import app.widget.recentboards.RecentBoardsWidget

@CapacitorPlugin(name = "Navigation")
class NavigationPlugin : Plugin() {

    @PluginMethod
    fun navigateTo(boardId: String, source: String) {
        notifyListeners("navigate", JSObject()
            .put("boardId", boardId)
            .put("source", source)
        )
    }

    @PluginMethod
    fun navigateToQuicknotes() {
        // The event carries no data; listeners only learn that quick notes were requested.
        notifyListeners("navigateToQuicknotes", null)
    }

    @PluginMethod
    fun onNavigate(call: PluginCall) {
        // runBlocking holds the calling thread until updateAll finishes, so the call resolves only
        // after every widget has been refreshed.
        runBlocking {
            RecentBoardsWidget().updateAll(bridge.context)
        }
        call.resolve()
    }
    @PluginMethod
    fun onQuicknotesNavigation(call: PluginCall) {
        LaunchActionHelper.handleLaunch(this.bridge.context)
        call.resolve()
    }
}
