/*
 * Exercises the Quick Notes and Recent Boards widgets end to end. place binds a widget id to a
 * receiver and broadcasts the update intent. shown lays out the views the shadow AppWidgetManager
 * holds and waits for the expected texts, and tap clicks a row and follows the started activities
 * until MainActivity receives the intent. The page side is then driven through the harness, with
 * workspaceDidLoad letting the widget's navigation reach it. For Recent Boards, a HistoryServer
 * serves the history fixture on port 8765.
 */
package com.mellerix.mellerixApp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mellerix.mellerixApp.widgets.RecentBoardsWidgetReceiver
import com.mellerix.mellerixApp.widgets.quickNotes.QuickNotesWidgetReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.HistoryServer
import stubs.MellerixTestRunner

/** The widgets as a launcher drives them: placed, updated through their receivers, tapped. */
@RunWith(MellerixTestRunner::class)
class WidgetsTest {
    /**
     * A depth-first list of a view and all its descendants, with each parent before its children;
     * it is used to find rows and their texts.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Places the widget with the launcher's AppWidgetManager and sends the update a launcher sends. */
    private fun place(app: AppHarness, receiver: Class<*>, id: Int) {
        val context = app.activity.application
        val provider = ComponentName(context, receiver)
        // Binding registers the id with the provider, so the update broadcast has a widget to
        // draw.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, provider)
        // setComponent makes the broadcast explicit, so only this receiver gets it, with the id
        // array a launcher would send.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /** Waits until the widget shows [texts], laid out as the launcher lays it out; returns its views. */
    private fun shown(app: AppHarness, id: Int, texts: List<String>): List<View> = app.waitFor(20) {
        // getViewFor returns null until the widget has been drawn, which keeps the wait going.
        shadowOf(AppWidgetManager.getInstance(app.activity)).getViewFor(id)?.let { root ->
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // The texts must match exactly and in order; anything else returns null and the wait
            // goes on.
            views(root).takeIf { all -> all.filterIsInstance<TextView>().map { it.text.toString() } == texts }
        }
    }

    /** Taps the row showing [text]; an activity its PendingIntent starts (Glance's trampoline) runs as the system runs it. */
    @Suppress("UNCHECKED_CAST")
    private fun tap(app: AppHarness, views: List<View>, text: String) {
        // The row is the first clickable view that has a TextView showing the text somewhere below
        // it.
        val row = views.first { it.hasOnClickListeners() && views(it).any { v -> v is TextView && v.text.toString() == text } }
        assertTrue(row.performClick())
        val application = shadowOf(app.activity.application)
        var started = app.waitFor { application.nextStartedActivity }
        // A first start that is not MainActivity is the trampoline; creating it lets it start the
        // next activity, which is read back from the application shadow.
        if (started.component?.className != MainActivity::class.java.name) {
            Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).create()
            started = app.waitFor { application.nextStartedActivity }
        }
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The intent is delivered as a new intent, because MainActivity is already running.
        app.controller.newIntent(started)
    }

    @Test
    fun quickNotesWidgetShowsBothRowsAndItsToDoTapCreatesTheElement() {
        val app = AppHarness()
        place(app, QuickNotesWidgetReceiver::class.java, 11)
        tap(app, shown(app, 11, listOf("New note", "New to-do")), "New to-do")

        val quicknotes = app.listen("Navigation", "navigateToQuicknotes")
        val create = app.listen("ElementActions", "createQuicknotesElement")
        app.call("Lifecycle", "workspaceDidLoad")
        // After workspaceDidLoad, the quick notes navigation is answered, but no to-do is created
        // yet.
        assertEquals(1, app.answers(quicknotes).size)
        assertTrue(app.events(create).isEmpty())
        app.call("Navigation", "onQuicknotesNavigation")
        assertEquals("TODO", app.events(create).single().getString("type"))
    }

    @Test
    fun recentBoardsWidgetShowsTheBackendsRecentBoardsOpensTheTappedOneOrShowsTheErrorText() {
        val app = AppHarness()
        // use stops the server even if an assert fails.
        HistoryServer.start(File("stubs/history.json"), 8765).use {
            // The token is set before the widget is placed, so its first load can reach the
            // backend.
            app.call("MNToken", "setMnToken", """{"token":"tok-1"}""")
            place(app, RecentBoardsWidgetReceiver::class.java, 12)
            // The three titles match the order the decoding test expects from the same fixture.
            tap(app, shown(app, 12, listOf("Quick Notes", "Ideas", "Home")), "Ideas")
            val navigate = app.listen("Navigation", "navigate")
            app.call("Lifecycle", "workspaceDidLoad")
            val event = app.waitFor { app.events(navigate).firstOrNull() }
            assertEquals("b-ideas", event.getString("boardId"))
            assertEquals("Android widget", event.getString("source"))

            // The page's navigation refreshes the widgets and answers.
            assertTrue(app.call("Navigation", "onNavigate").getBoolean("success"))

            // Without a token a newly placed widget shows the error text.
            app.call("MNToken", "removeMnToken")
            // A new id gets its own update, so it shows the state after the token was removed.
            place(app, RecentBoardsWidgetReceiver::class.java, 13)
            shown(app, 13, listOf("Unable to load your recent boards."))
        }
    }
}
