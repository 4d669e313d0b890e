/*
 * Turns each incoming push message into a high-priority system notification and handles push token
 * refreshes. onMessageReceived picks an id, builds the tap intent from the message data through
 * Notifications, makes sure the target channel is at high importance, and then posts the
 * notification. onNewToken passes a new token to the notifications plugin if one is present in
 * PluginContainer, or otherwise stores it in PrefsStore.
 */
package com.mellerix.mellerixApp.pushNotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import app.helpers.PluginContainer
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import app.session.Notifications
import com.mellerix.mellerixApp.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date

class MNPushNotificationService : FirebaseMessagingService() {
    companion object {
        /**
         * Last notification id issued in this process, shared by every message, so each new id is
         * greater than the one before.
         */
        private var lastId = 0
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Notification id derived from the current time in milliseconds; a push in the same
        // millisecond as the one before takes the next id, so each push is its own notification.
        val id = maxOf((Date().time % Int.MAX_VALUE).toInt(), lastId + 1).also { lastId = it }

        // The same id goes to the tap intent and to notify, which pairs each notification with its
        // own intent.
        val pendingIntent: PendingIntent = Notifications.createPendingIntent(
            this,
            message.data,
            id,
        )

        // A data-only message has no notification part, so it uses "default_channel", and its
        // title and body become empty strings.
        val channelId = message.notification?.channelId ?: "default_channel"

        val notificationBuilder =
            NotificationCompat.Builder(this@MNPushNotificationService, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.notification_color))
                .setContentTitle(message.notification?.title ?: "")
                .setContentText(message.notification?.body ?: "")
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(true)

        val manager =
            getSystemService(NOTIFICATION_SERVICE)
                as NotificationManager

        val ch = manager.getNotificationChannel(channelId)
        // Creates the channel when it is missing, or submits it again at high importance when the
        // existing one is set lower; every channel is named "General".
        if (ch == null || ch.importance < NotificationManager.IMPORTANCE_HIGH) {
            val newCh =
                NotificationChannel(channelId, "General", NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(newCh)
        }

        notificationBuilder.setChannelId(channelId)

        // Reusing an id would replace the earlier notification, so the unique id keeps each push
        // visible.
        manager.notify(id, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // With no notifications plugin available, the token is kept under
        // SecretsKey.NewPushNotificationToken.
        val notificationsPlugin = PluginContainer.notificationsPlugin
        if (notificationsPlugin != null) {
            notificationsPlugin.registerToken(token)
        } else {
            PrefsStore.put(
                application,
                token,
                SecretsKey.NewPushNotificationToken,
            )
        }
    }
}
