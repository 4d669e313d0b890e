/*
 * Receives system update broadcasts for the recent-boards widget. It runs the default Glance
 * handling first and then refreshes every placed RecentBoardsWidget instance on an IO coroutine.
 */
package com.mellerix.mellerixApp.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import app.widget.recentboards.RecentBoardsWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecentBoardsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: RecentBoardsWidget = RecentBoardsWidget()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // GlobalScope is tied to no lifecycle, so onUpdate returns before the refresh ends, and
        // nothing cancels it.
        GlobalScope.launch(Dispatchers.IO) {
            glanceAppWidget.updateAll(context)
        }
    }
}
