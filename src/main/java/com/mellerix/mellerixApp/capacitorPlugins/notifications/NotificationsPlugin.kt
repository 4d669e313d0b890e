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
import app.extensions.toApplication
import app.helpers.Logger
import app.helpers.PrefsStore
import app.helpers.SecretsKey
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
        call.getInt("badgeCount")?.let {
            BadgeUpdater.updateBadge(this.bridge.context, it.toInt())
            call.resolve()
        } ?: run {
            call.reject("Android NotificationsPlugin: Expected value of 'int' for 'badgeCount'")
            return
        }
    }

    @PluginMethod
    fun registerPushNotificationsOnDevice(call: PluginCall) {
        // From API 33 (TIRAMISU) POST_NOTIFICATIONS is a runtime permission: while it is not granted
        // it is requested and registration waits for the permission callback. Otherwise (granted,
        // or an older version) registration runs directly.
        if (ContextCompat.checkSelfPermission(this.bridge.context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestAllPermissions(call, "pushNotificationsPermsCallback")
        } else {
            this.register()
        }
        // Runs in every branch, before any permission result or token fetch has finished.
        call.resolve()
    }

    @PermissionCallback
    fun pushNotificationsPermsCallback(call: PluginCall?) {
        // Registers whatever the permission result was. The call has been resolved and released
        // already, so Capacitor hands in null.
        register()
    }

    /**
     * Get FCM registration token
     */
    private fun register() {
        // Must precede FirebaseMessaging.getInstance(), which needs an initialized default
        // Firebase app.
        FirebaseInitializer.initialize(this.bridge.context)

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On this branch no token reaches listeners.
                Logger.error(tag, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            task.result?.let {
                registerToken(it)
            } ?: run {
                Logger.error(tag, "FCM registration token is null", task.exception)
            }
        }
    }

    @PluginMethod
    fun registerToken(token: String) {
        // A missing device id is sent as an empty string rather than omitted.
        val deviceId = PrefsStore.getString(context.toApplication(), SecretsKey.DeviceId) ?: ""

        // Kept until the page listens: a token handed over at start comes before its listener.
        notifyListeners("registerToken", JSObject()
            .put("token", token)
            .put("deviceId", deviceId), true
        )
    }

    @PluginMethod
    fun triggerRegistrationFlow() {
        notifyListeners("triggerRegistrationFlow", null)
    }
}
