/*
 * Receives system update broadcasts for the quick-add widget. After the default Glance handling,
 * it starts a coroutine that redraws every placed QuickAddWidget instance.
 */
package com.mellerix.mellerixApp.widgets.quickNotes

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import app.ui.QuickAddWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickNotesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: QuickAddWidget =
        QuickAddWidget()

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // The coroutine starts on Main and switches to IO for updateAll. The new scope is not
        // kept, so nothing cancels it, and onUpdate returns before the update finishes.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                glanceAppWidget.updateAll(context)
            }
        }
    }
}
