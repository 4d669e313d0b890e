/*
 * Builds the PendingIntent a notification opens, preferring the launch intent for the package
 * named here. When the payload has a board id, it attaches a serialized navigation action under
 * LaunchAction.serialName. Without a launch intent it falls back to an explicit MainActivity
 * intent with the same flags but no extras.
 */
package app.session

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.helpers.LaunchAction
import com.mellerix.mellerixApp.MainActivity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class Notifications {

    companion object {
        private val channelName = "Android notification"

        fun getChannelName() = channelName

        fun createPendingIntent(context: Context, data: Map<String, Any?>, requestCode: Int): PendingIntent {
            val pm: PackageManager = context.packageManager
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // which selects the elvis branch below.
            val intent = (pm.getLaunchIntentForPackage("com.mellerix.mellerixApp")?.apply {
                (data["boardId"] as String?)?.let {
                    // A missing or null boardId just skips the extra, but a non-String value makes
                    // the cast above throw.
                    val json = Json.encodeToString<LaunchAction>(LaunchAction.Navigation(
                            it, Notifications.getChannelName()))
                    putExtra(LaunchAction.serialName, json)
                }
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } ?: Intent(context, MainActivity::class.java).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })

            // Each notification's own request code keeps its own PendingIntent and extras.
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
