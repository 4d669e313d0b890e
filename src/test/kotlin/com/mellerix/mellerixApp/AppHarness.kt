/*
 * Drives the app under Robolectric as a page would. The activity is built and set up, calls are
 * posted as JSON to the bridge's androidBridge interface, and answers are read back from the
 * scripts the bridge evaluates on the WebView. call posts a message, then waitFor pumps the main
 * looper and advances the fake clock until an answer with that call's callback id has been
 * recorded. The file also has helpers that find and click Compose semantics nodes.
 */
package com.mellerix.mellerixApp

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView

/**
 * Starts the app as the device does (Application, then MainActivity) and talks to the bridge as
 * the page's JavaScript does; every script the bridge evaluates is kept in [scripts].
 */
class AppHarness(intent: Intent? = null) {
    init {
        // Sets the package that WebView.getCurrentWebViewPackage reports under Robolectric. It
        // must run before the activity is built, which is why this init block comes ahead of the
        // controller property.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.230"
        })
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the bridge exists once this
     * returns.
     */
    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()
    val webView get() = activity.bridge.webView
    /**
     * Grows for the life of the harness and is never cleared, so answers searches every message
     * sent since start.
     */
    val scripts = mutableListOf<String>()
    /**
     * Compared by reference, so a script is recorded only when a new evaluation replaces the last
     * one.
     */
    private var last: String? = null
    private var nextId = 1

    /** Runs the main looper's due tasks one by one, keeping each evaluated script. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one task per round and checks after each, because the shadow keeps only the most
        // recent script, and two tasks in a row could hide one.
        do {
            if (!looper.isIdle) looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== last) { scripts += js; last = js }
        } while (!looper.isIdle)
    }

    /** Pumps until [done] holds, letting [stepMs] of clock pass between rounds. */
    fun <T> waitFor(seconds: Int = 10, stepMs: Long = 20, done: () -> T?): T {
        // The deadline uses real time. Each round also moves Robolectric's clock on by stepMs, so
        // delayed tasks come due.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            pump()
            done()?.let { return it }
            // The short real sleep lets work on other threads, such as plugin calls, move on
            // between rounds.
            Thread.sleep(5)
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
        }
        // The message holds the whole script log, to show what the bridge did send.
        throw AssertionError("timed out; scripts: $scripts")
    }

    fun post(plugin: String, method: String, options: String = "{}"): String {
        // Ids count up from 1 for each harness, so every call's answers can be told apart.
        val id = "${nextId++}"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The options text is pasted into the message unescaped, so it must itself be a JSON
        // object.
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        return id
    }

    /** The fromNative messages sent back for [callbackId]. */
    fun answers(callbackId: String): List<JSONObject> = scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.substringAfter('(').substringBeforeLast(')')) }
        .filter { it.getString("callbackId") == callbackId }

    /** Posts a call as the page does and waits for its answer. */
    fun call(plugin: String, method: String, options: String = "{}"): JSONObject {
        val id = post(plugin, method, options)
        // Only the first answer is returned. A listener's later events need listen and events
        // instead.
        return waitFor { answers(id).firstOrNull() }
    }

    /** Registers a listener as the page does; its events are [answers] of the returned id. */
    fun listen(plugin: String, event: String): String {
        // The addListener call's id is the callback id under which every later event for this
        // listener is sent.
        val id = post(plugin, "addListener", """{"eventName":"$event"}""")
        // hasListeners is protected, so it is reached by reflection. Waiting on it makes sure the
        // plugin holds the listener before the test triggers the event, because the addListener
        // answer itself is never awaited.
        val hasListeners = com.getcapacitor.Plugin::class.java.getDeclaredMethod("hasListeners", String::class.java)
            .apply { isAccessible = true }
        waitFor { (hasListeners.invoke(activity.bridge.getPlugin(plugin).instance, event) as Boolean).takeIf { it } }
        return id
    }

    /**
     * An event message with no data object maps to an empty object, keeping one entry per event.
     */
    fun events(callbackId: String): List<JSONObject> = answers(callbackId).map { it.optJSONObject("data") ?: JSONObject() }
}

/** The semantics nodes of the activity's Compose content. */
fun semantics(activity: android.app.Activity): List<SemanticsNode> {
    // Depth-first search of the view tree for the first view that is a Compose root.
    fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    // Walks from the unmerged root, so nodes merged into a parent still appear on their own. The
    // !! fails when the activity shows no Compose content.
    return all(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
}

/** Clicks the node, or the nearest clickable node around it, as a tap would. */
fun click(node: SemanticsNode) {
    // Climbs from the node through its parents to the first one with an OnClick action and runs
    // it. It throws if no node up the chain has one.
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
}
