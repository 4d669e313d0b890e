package com.mellerix.mellerixApp

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import app.helpers.LaunchAction
import app.helpers.PluginContainer
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.mellerix.mellerixApp.pushNotifications.MNPushNotificationService
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class NotificationsTest {
    @Test
    fun badgeCountIsSentToTheLauncherAndAMissingCountRejects() {
        val app = AppHarness()
        val application = app.activity.application
        // A launcher that takes badge counts.
        val packageManager = shadowOf(application.packageManager)
        val launcher = ComponentName("com.example.launcher", "com.example.launcher.Home")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.HOME") })
        val badges = ComponentName("com.example.launcher", "com.example.launcher.Badges")
        packageManager.addReceiverIfNotPresent(badges)
        packageManager.addIntentFilterForReceiver(badges, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))

        assertTrue(app.call("MNNotifications", "updateNotificationBadge", """{"badgeCount":5}""").getBoolean("success"))
        val badge = shadowOf(application).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(5, badge.getIntExtra("badge_count", -1))

        val rejected = app.call("MNNotifications", "updateNotificationBadge")
        assertEquals("Android NotificationsPlugin: Expected value of 'int' for 'badgeCount'", rejected.getJSONObject("error").getString("message"))
    }

    @Test
    fun registeringWithPermissionStartsFirebaseAndResolves() {
        val app = AppHarness()
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(app.call("MNNotifications", "registerPushNotificationsOnDevice").getBoolean("success"))
        app.waitFor { FirebaseApp.getApps(app.activity).takeIf { it.isNotEmpty() } }
        assertEquals("placeholder-project", FirebaseApp.getInstance().options.projectId)
    }

    @Test
    fun pushMessageBecomesANotificationWhoseTapOpensItsBoard() {
        val service = Robolectric.buildService(MNPushNotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New comment")
            putString("gcm.n.body", "On your board")
            putString("gcm.n.android_channel_id", "comments")
            putString("boardId", "board-9")
        }))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("comments", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("comments").importance)
        val tap = shadowOf(notification.contentIntent).savedIntent
        val action = Json.decodeFromString<LaunchAction>(tap.getStringExtra(LaunchAction.serialName)!!) as LaunchAction.Navigation
        assertEquals("board-9", action.boardId)
    }

    @Test
    fun newTokenReachesThePageOrWaitsForTheNextStart() {
        val app = AppHarness()
        val application = app.activity.application
        val deviceId = PrefsStore.getString(application, SecretsKey.DeviceId)
        val tokens = app.listen("MNNotifications", "registerToken")
        val service = Robolectric.buildService(MNPushNotificationService::class.java).create().get()

        service.onNewToken("fcm-1")
        app.waitFor { app.events(tokens).firstOrNull() }
        assertEquals("fcm-1", app.events(tokens).single().getString("token"))
        assertEquals(deviceId, app.events(tokens).single().getString("deviceId"))

        PluginContainer.clearBridge(app.activity.bridge)
        service.onNewToken("fcm-2")
        assertEquals("fcm-2", PrefsStore.getString(application, SecretsKey.NewPushNotificationToken))
        assertEquals(1, app.events(tokens).size)

        app.controller.pause().stop().start()
        app.waitFor { app.events(tokens).getOrNull(1) }
        assertEquals("fcm-2", app.events(tokens)[1].getString("token"))
        assertFalse(PrefsStore.contains(application, SecretsKey.NewPushNotificationToken))
    }
}
