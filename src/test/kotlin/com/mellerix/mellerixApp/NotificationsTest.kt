/*
 * Drives the notifications plugin and the push service on Robolectric. Badge counts are broadcast
 * to a launcher that the test registers in the shadow package manager. Registration is gated on
 * the notification permission, and token requests are counted from the log. Each incoming push
 * becomes its own notification, and tapping one feeds a navigate event. A new token is either kept
 * in PrefsStore or delivered to the page. Each test builds its own AppHarness, while the push
 * service is built directly and shares the application's storage with it.
 */
package com.mellerix.mellerixApp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.mellerix.mellerixApp.pushNotifications.MNPushNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class NotificationsTest {
    @Test
    fun badgeCountIsSentToTheLauncherAndAMissingCountRejects() {
        val app = AppHarness()
        val application = app.activity.application
        // A launcher that takes badge counts.
        val packageManager = shadowOf(application.packageManager)
        // The HOME activity and the BADGE_COUNT_UPDATE receiver share one package, so the app
        // finds a home launcher that also declares a badge receiver.
        val launcher = ComponentName("com.example.launcher", "com.example.launcher.Home")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.HOME") })
        val badges = ComponentName("com.example.launcher", "com.example.launcher.Badges")
        packageManager.addReceiverIfNotPresent(badges)
        packageManager.addIntentFilterForReceiver(badges, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))

        assertTrue(app.call("MNNotifications", "updateNotificationBadge", """{"badgeCount":5}""").getBoolean("success"))
        // last picks the most recent broadcast with the badge action and ignores any other
        // broadcasts the app sent; the default of -1 makes a missing extra fail rather than read
        // as 0.
        val badge = shadowOf(application).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(5, badge.getIntExtra("badge_count", -1))

        // With no options at all, the call is rejected, and the message names the int type
        // expected for badgeCount.
        val rejected = app.call("MNNotifications", "updateNotificationBadge")
        assertEquals("Android NotificationsPlugin: Expected value of 'int' for 'badgeCount'", rejected.getJSONObject("error").getString("message"))
    }

    @Test
    fun registeringAsksForThePermissionOnAFreshInstallThenRequestsTheToken() {
        val app = AppHarness()
        // Each token fetch here fails and logs this exact message under NotificationPlugin, so
        // counting the message counts token requests; the count is re-read on every call.
        fun tokenRequests() = ShadowLog.getLogsForTag("NotificationPlugin").count { it.msg == "Fetching FCM registration token failed" }
        assertTrue(app.call("MNNotifications", "registerPushNotificationsOnDevice").getBoolean("success"))
        // On a fresh install the permission is not granted, so registering must first start a
        // runtime request; the wait ends once the activity shadow records one.
        val request = app.waitFor { shadowOf(app.activity).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Zero here shows that no token is requested before the user answers.
        assertEquals(0, tokenRequests())

        // Granted: the token request runs, and fails here only for want of FCM's servers.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is set on the application shadow before the result callback runs, so any
        // permission check made inside the callback sees it as granted.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // takeIf turns any other count into null, so the wait, with the longer limit of 30, ends
        // only when exactly one request has been logged.
        app.waitFor(30) { tokenRequests().takeIf { it == 1 } }
        // The fetch ran against the default FirebaseApp initialised with this project id.
        assertEquals("placeholder-project", FirebaseApp.getInstance().options.projectId)

        // Once granted, registering asks nothing more.
        app.call("MNNotifications", "registerPushNotificationsOnDevice")
        // A second request shows that registering again still fetches a token.
        app.waitFor(30) { tokenRequests().takeIf { it == 2 } }
        // The last requested permission is still the same object as the first request, so this
        // second registration went straight to the token request.
        assertSame(request, shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun eachPushIsItsOwnNotificationWhoseTapOpensItsBoard() {
        val app = AppHarness()
        // The listener is set up before any push arrives, so every navigate event is recorded in
        // order.
        val navigate = app.listen("Navigation", "navigate")
        app.call("Lifecycle", "workspaceDidLoad")
        val service = Robolectric.buildService(MNPushNotificationService::class.java).create().get()
        listOf("board-a", "board-b").forEach { board ->
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                // A gcm.n.e value of 1 marks the bundle as a notification message, so
                // RemoteMessage exposes the gcm.n.* keys as the title, body and channel; boardId
                // stays a plain data entry.
                putString("gcm.n.e", "1")
                putString("gcm.n.title", "New comment on $board")
                putString("gcm.n.body", "On your board")
                putString("gcm.n.android_channel_id", "comments")
                putString("boardId", board)
            }))
        }
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sorting by title puts board-a's notification first, whatever order the manager returns
        // them in.
        val notifications = shadowOf(manager).allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }
        // Two notifications rather than one show that the second push did not replace the first.
        assertEquals(2, notifications.size)
        assertEquals("comments", notifications[0].channelId)
        // The channel id comes from the push's android_channel_id, and the channel must exist with
        // high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("comments").importance)

        // A tap opens the app (already running: singleTask) on that notification's board.
        notifications.forEachIndexed { i, notification ->
            notification.contentIntent.send()
            // The started intent is handed to the running activity as a new intent, as a
            // singleTask activity would receive it.
            app.controller.newIntent(shadowOf(app.activity.application).nextStartedActivity)
            // getOrNull(i) stays null until the i-th event arrives, so each tap must produce its
            // navigation before the next tap is sent.
            app.waitFor<Any> { app.events(navigate).getOrNull(i) }
        }
        assertEquals(listOf("board-a", "board-b"), app.events(navigate).map { it.getString("boardId") })
    }

    @Test
    fun newTokenWaitsForTheNextStartOrReachesThePage() {
        // No activity yet: the token waits in the preferences.
        val service = Robolectric.buildService(MNPushNotificationService::class.java).create().get()
        // Without a running activity, the service stores the token under NewPushNotificationToken
        // in PrefsStore.
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", PrefsStore.getString(service.application, SecretsKey.NewPushNotificationToken))

        // The start hands it over; the page, which listens only once it has loaded, gets it.
        val app = AppHarness()
        // Starting the harness takes the stored token and removes the key, so the handover happens
        // once.
        assertFalse(PrefsStore.contains(service.application, SecretsKey.NewPushNotificationToken))
        // The device id is read after the start, so it is the value the registerToken event must
        // carry.
        val deviceId = PrefsStore.getString(service.application, SecretsKey.DeviceId)
        val tokens = app.listen("MNNotifications", "registerToken")
        val first = app.waitFor { app.events(tokens).firstOrNull() }
        assertEquals("fcm-1", first.getString("token"))
        assertEquals(deviceId, first.getString("deviceId"))

        // With the app running, a new token reaches the page at once.
        service.onNewToken("fcm-2")
        // getOrNull(1) waits for a second event; there was no restart, so it comes straight from
        // onNewToken.
        assertEquals("fcm-2", app.waitFor { app.events(tokens).getOrNull(1) }.getString("token"))
    }
}
