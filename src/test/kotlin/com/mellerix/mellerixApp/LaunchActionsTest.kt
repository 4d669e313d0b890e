/*
 * Tests how shared content and stored launch actions reach the page. Share intents at launch, or
 * while the app runs, become SharePlugin events. A stored navigation action becomes a single
 * Navigation event after workspaceDidLoad. The share helper follows the page's order: add the
 * listener, report listenerSetupComplete, call workspaceDidLoad, then wait for the events.
 */
package com.mellerix.mellerixApp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.helpers.LaunchAction
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import app.session.LaunchActionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class LaunchActionsTest {
    private fun share(app: AppHarness, event: String, count: Int = 1): List<org.json.JSONObject> {
        val events = app.listen("SharePlugin", event)
        // The page reports its listeners as ready, and the call must answer success.
        assertTrue(app.call("SharePlugin", "listenerSetupComplete").getBoolean("success"))
        app.call("Lifecycle", "workspaceDidLoad")
        // Waits until at least count events have arrived, because several files come as separate
        // events.
        return app.waitFor { app.events(events).takeIf { it.size >= count } }
    }

    @Test
    fun textSharedIntoTheAppFromColdReachesThePageOnceListenersAreSetUp() {
        // The share is the launch intent, so it arrives from a cold start.
        val app = AppHarness(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello board"))
        assertEquals("hello board", share(app, "shareText").single().getString("text"))
    }

    @Test
    fun fileSharedIntoTheRunningAppReachesThePage() {
        val app = AppHarness()
        // newIntent hands the share to the activity that is already running.
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Download/plan.pdf")))
        val event = share(app, "shareFile").single()
        assertEquals("file:///sdcard/Download/plan.pdf", event.getString("uri"))
        // The event's mimeType is application/octet-stream rather than the intent's
        // application/pdf, and its file name is the URI's last segment.
        assertEquals("application/octet-stream", event.getString("mimeType"))
        assertEquals("plan.pdf", event.getString("fileName"))
    }

    @Test
    fun multipleImagesBecomeOneEventEachAndOtherTypesAreNotStored() {
        val uris = arrayListOf(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.jpg"))
        val app = AppHarness(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        val events = share(app, "shareFile", count = 2)
        // Each image gets its own event, in the order of the intent's list, with the intent's
        // image/jpeg type.
        assertEquals(listOf("a.jpg", "b.jpg"), events.map { it.getString("fileName") })
        assertEquals(listOf("image/jpeg", "image/jpeg"), events.map { it.getString("mimeType") })

        app.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        // A multiple share of a non-image type leaves no launch action stored.
        assertFalse(PrefsStore.contains(app.activity.application, SecretsKey.LaunchAction))
    }

    @Test
    fun storedNavigationRunsOnceAfterTheWorkspaceHasLoaded() {
        val app = AppHarness()
        PrefsStore.put(app.activity.application, LaunchAction.Navigation("board-7", "Android widget"), SecretsKey.LaunchAction)
        val navigate = app.listen("Navigation", "navigate")
        app.call("Lifecycle", "workspaceDidLoad")
        // The second workspaceDidLoad sends nothing more, so single() proves the stored action ran
        // only once.
        app.call("Lifecycle", "workspaceDidLoad")
        val event = app.events(navigate).single()
        assertEquals("board-7", event.getString("boardId"))
        assertEquals("Android widget", event.getString("source"))
    }

    @Test
    fun widgetTapBroadcastStoresTheActionAndOpensTheApp() {
        val app = AppHarness()
        val application = app.activity.application
        // Sends the widget's pending intent. Idling the main looper lets its broadcast run before
        // the started activity is read.
        LaunchActionHelper.createPendingIntent(LaunchAction.Navigation("board-3", "Android widget"), application).send()
        shadowOf(Looper.getMainLooper()).idle()
        // The broadcast starts MainActivity from the application.
        assertEquals(MainActivity::class.java.name, shadowOf(application).nextStartedActivity.component?.className)
        val navigate = app.listen("Navigation", "navigate")
        app.call("Lifecycle", "workspaceDidLoad")
        // The action stored by the broadcast reaches the page once workspaceDidLoad is called.
        assertEquals("board-3", app.events(navigate).single().getString("boardId"))
    }
}
