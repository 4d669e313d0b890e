package com.mellerix.mellerixApp

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import app.ui.QuickAddWidget
import app.widget.recentboards.RecentBoardsWidget
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.HistoryServer
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class WidgetsTest {
    /** Renders the widget as the launcher would and reads its texts; the main looper runs meanwhile. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun render(widget: GlanceAppWidget, context: Context): List<String> {
        var views: RemoteViews? = null
        var error: Throwable? = null
        val worker = thread { try { views = runBlocking { widget.compose(context) } } catch (e: Throwable) { error = e } }
        while (worker.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error?.let { throw it }
        return texts(views!!.apply(context, FrameLayout(context))) + rows(views!!, context)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of a lazy list's rows, which the launcher's list (absent here) would lay out. */
    private fun rows(views: RemoteViews, context: Context): List<String> {
        val actions = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(views) as List<*>? ?: return emptyList()
        return actions.flatMap { action ->
            generateSequence<Class<*>>(action!!.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }.filterNot { it.isSynthetic }.toList().flatMap { field ->
                when (val value = field.apply { isAccessible = true }.get(action)) {
                    is RemoteViews -> rows(value, context)
                    is RemoteViews.RemoteCollectionItems -> (0 until value.itemCount).flatMap { texts(value.getItemView(it).apply(context, FrameLayout(context))) }
                    else -> emptyList()
                }
            }
        }
    }

    @Test
    fun quickNotesWidgetShowsBothRowsAndItsToDoTapCreatesTheElement() {
        val app = AppHarness()
        val application = app.activity.application
        val widget = QuickAddWidget()
        assertEquals(listOf("New note", "New to-do"), render(widget, application))

        // What the to-do row's click runs.
        QuickAddWidget::class.java.getDeclaredMethod("launchTodoIntent", Context::class.java)
            .apply { isAccessible = true }.invoke(widget, application)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(application).nextStartedActivity.component?.className)

        val quicknotes = app.listen("Navigation", "navigateToQuicknotes")
        val create = app.listen("ElementActions", "createQuicknotesElement")
        app.call("Lifecycle", "workspaceDidLoad")
        assertEquals(1, app.answers(quicknotes).size)
        assertTrue(app.events(create).isEmpty())
        app.call("Navigation", "onQuicknotesNavigation")
        assertEquals("TODO", app.events(create).single().getString("type"))
    }

    @Test
    fun recentBoardsWidgetShowsTheBackendsRecentBoardsOrTheErrorText() {
        val app = AppHarness()
        val application = app.activity.application
        HistoryServer.start(File("stubs/history.json"), 8765).use {
            app.call("MNToken", "setMnToken", """{"token":"tok-1"}""")
            assertEquals(listOf("Quick Notes", "Ideas", "Home"), render(RecentBoardsWidget(), application))

            app.call("MNToken", "removeMnToken")
            assertEquals(listOf("Unable to load your recent boards."), render(RecentBoardsWidget(), application))
        }
    }
}
