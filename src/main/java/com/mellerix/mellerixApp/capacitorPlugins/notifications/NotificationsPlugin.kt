package com.mellerix.mellerixApp.capacitorPlugins.notifications

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import badge.BadgeUpdater
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.messaging.FirebaseMessaging
import extensions.application
import app.helpers.Logger
import app.helpers.PrefsStore
import app.helpers.ShareDestination
import startup.FirebaseInitializer

/**
 * requestAllPermissions asks for every alias declared here, with the result delivered to
 * pushNotificationsPermsCallback.
 */
@CapacitorPlugin(
    name = "MNNotifications",
    permissions = [
        Permission(
            strings = [Manifest.permission.POST_NOTIFICATIONS],
            alias = "pushNotifications",
        )
    ]
)
class NotificationsPlugin : Plugin() {

    private val tag = "NotificationPlugin"

    @PluginMethod
    fun updateNotificationBadge(call: PluginCall) {
        // A missing badgeCount returns without updating the badge.
        call.j("badgeCount")?.let {
            BadgeUpdater.updateBadge(this.bridge.context, it.toInt())
            call.C()
        } ?: run {
            call.v("Android NotificationsPlugin: Expected value of 'int' for 'badgeCount'")
            return
        }
    }

    @PluginMethod
    fun registerPushNotificationsOnDevice(call: PluginCall) {
        // Nothing is requested or registered when the check returns PERMISSION_DENIED; the call
        // still reaches call.C() below.
        if (ContextCompat.checkSelfPermission(this.bridge.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED) {
            // From API 33 (TIRAMISU) POST_NOTIFICATIONS is a runtime permission, so registration
            // waits for the permission callback; older versions register directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.requestAllPermissions(call, "pushNotificationsPermsCallback")
            } else {
                this.register()
            }
        }
        // Runs in every branch, before any permission result or token fetch has finished.
        call.C()
    }

    @PermissionCallback
    fun pushNotificationsPermsCallback(call: PluginCall) {
        // Registers whatever the permission result was.
        register()
    }

    /**
     * Get FCM registration token
     */
    private fun register() {
        // Must precede FirebaseMessaging.getInstance(), which needs an initialized default
        // Firebase app.
        FirebaseInitializer.initialize(this.bridge.context)

        FirebaseMessaging.getInstance().q().b { task ->
            if (!task.o()) {
                // On this branch no token reaches listeners.
                Logger.error(tag, "Fetching FCM registration token failed", task.j())
                return@b
            }

            // Get new FCM registration token
            task.k()?.let {
                registerToken(it)
            } ?: run {
                Logger.error(tag, "FCM registration token is null", task.j())
            }
        }
    }

    @PluginMethod
    fun registerToken(token: String) {
        // A missing device id is sent as an empty string rather than omitted.
        val deviceId = PrefsStore.getString(context.application(), ShareDestination.DeviceId) ?: ""

        notifyListeners("registerToken", JSObject()
            .m("token", token)
            .m("deviceId", deviceId)
        )
    }

    @PluginMethod
    fun triggerRegistrationFlow() {
        notifyListeners("triggerRegistrationFlow", null)
    }
}
