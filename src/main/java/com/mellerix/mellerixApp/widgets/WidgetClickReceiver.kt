/*
 * Handles a widget tap by passing the intent to ShareIntents, then bringing MainActivity to the
 * front.
 */
package com.mellerix.mellerixApp.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.extensions.toApplication
import app.helpers.PluginContainer
import app.session.ShareIntents
import com.mellerix.mellerixApp.MainActivity

/**
 * Receives a widget tap: the encoded launch action under LaunchAction.serialName is stored and the
 * app opened on it. An app already showing its workspace handles it at once.
 */
class WidgetClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // PluginContainer.hasBridge() is passed so ShareIntents can tell whether a bridge already
        // exists.
        ShareIntents.handleIntent(intent, context.toApplication(), PluginContainer.hasBridge())
        // NEW_TASK is required because a receiver's context is not an Activity.
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
