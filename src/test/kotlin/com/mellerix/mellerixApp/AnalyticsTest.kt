/*
 * Tests that analytics calls from the page reach the Amplitude SDK, and that AnalyticsManager
 * holds calls made before initialise. The first test goes through the bridge of a started app and
 * watches events with a plugin added to the SDK instance that AmplitudeAnalytics keeps privately.
 * The second test builds its own manager by reflection and swaps its trackers for recording
 * backends. Intercom is driven only through the bridge, and only the success flags of its answers
 * are checked.
 */
package com.mellerix.mellerixApp

import analytics.AmplitudeAnalytics
import app.analytics.AnalyticsBackend
import app.analytics.AnalyticsManager
import com.amplitude.core.Amplitude
import com.amplitude.core.events.BaseEvent
import com.amplitude.core.platform.Plugin
import com.getcapacitor.JSObject
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import share.model.Credentials
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class AnalyticsTest {
    /**
     * Reads the private amplitude field by reflection, so renaming it breaks these tests at run
     * time rather than at compile time.
     */
    private val amplitudeField = AmplitudeAnalytics::class.java.getDeclaredField("amplitude").apply { isAccessible = true }
    private fun amplitude() = amplitudeField.get(AmplitudeAnalytics.getInstance()) as Amplitude

    /** What the Amplitude SDK is handed, read through its own plugin interface. */
    private fun record(app: AppHarness): MutableList<BaseEvent> {
        // The SDK may run plugins on its own threads while the test thread reads this list, hence
        // the synchronized wrapper.
        val events = Collections.synchronizedList(mutableListOf<BaseEvent>())
        amplitude().add(object : Plugin {
            // A Before plugin sees each event as it enters the SDK's pipeline. Returning the event
            // unchanged lets the SDK carry on as usual.
            override val type = Plugin.Type.Before
            override lateinit var amplitude: Amplitude
            override fun execute(event: BaseEvent): BaseEvent { events += event; return event }
        })
        return events
    }

    @Test
    fun pagesAnalyticsCallsReachAmplitude() {
        val app = AppHarness()
        val events = record(app)
        assertTrue(app.call("Amplitude", "trackEvent", """{"type":"board_opened","properties":{"boardId":"b-1"}}""").getBoolean("success"))
        // Events reach the plugin asynchronously, so the test pumps and waits for them rather than
        // reading at once.
        val opened = app.waitFor { events.firstOrNull { it.eventType == "board_opened" } }
        assertEquals("b-1", opened.eventProperties?.get("boardId"))

        // A user property with no value is left out; the ones after it are still sent.
        app.call("Amplitude", "setUserProperty", """{"properties":{"locale":"de","beta":null,"theme":"dark"}}""")
        // Each property that has a value is sent as its own $identify. Three properties are given,
        // so two are expected.
        app.waitFor { events.count { it.eventType == "\$identify" }.takeIf { it == 2 } }
        // The pause gives a stray third identify time to arrive, so the exact comparison below
        // would catch it.
        Thread.sleep(300)
        // Each identify carries its single property under $set, in the order the properties were
        // given.
        assertEquals(listOf(mapOf("locale" to "de"), mapOf("theme" to "dark")),
            events.filter { it.eventType == "\$identify" }.map { it.userProperties?.get("\$set") })
    }

    @Test
    fun callsBeforeInitialiseAreReplayedInOrderToEachBackendAndASecondInitialiseOnlyLogs() {
        val app = AppHarness()
        // Built through its non-public constructor, so the test has an instance of its own.
        val manager = AnalyticsManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Two recording backends in place of Amplitude and Intercom, to read what each is handed.
        val calls = mutableListOf<String>()
        val backends = listOf("A", "B").map { name ->
            object : AnalyticsBackend {
                override fun trackEvent(type: String, properties: JSObject?) { calls += "$name:$type" }
                override fun setUserProperties(userPropertyJson: JSObject) { calls += "$name:props" }
                override fun setUserId(userId: String?) { calls += "$name:user=$userId" }
            }
        }
        // Replaces the private trackers list before any call, so every call lands in the two
        // recorders.
        AnalyticsManager::class.java.getDeclaredField("trackers").apply { isAccessible = true }.set(manager, backends)
        manager.trackEvent("first", JSObject())
        manager.trackScreen("home")
        manager.setUserProperty(JSObject())
        // Nothing reaches a backend before initialise.
        assertTrue(calls.isEmpty())

        val secrets = Credentials("key", "android_sdk-key", "app")
        manager.initialise(app.activity.application, secrets)
        // On initialise the held calls are replayed in the order they were made, each to A and
        // then B. trackScreen arrives at the backends as setUserId with the screen name.
        assertEquals(listOf("A:first", "B:first", "A:user=home", "B:user=home", "A:props", "B:props"), calls)
        val amplitude = amplitude()
        manager.trackEvent("second", JSObject())
        // A second initialise keeps the same SDK instance, and only the event made after the first
        // initialise reaches the backends, so nothing is replayed twice.
        manager.initialise(app.activity.application, secrets)
        assertSame(amplitude, amplitude())
        assertEquals(listOf("A:second", "B:second"), calls.drop(6))
    }

    @Test
    fun intercomInitialisesWithOrWithoutAUserAndPresentsItsScreens() {
        val app = AppHarness()
        // Initialising without a user and then with one both answer success.
        assertTrue(app.call("Intercom", "initialiseIntercom").getBoolean("success"))
        assertTrue(app.call("Intercom", "initialiseIntercom", """{"userId":"user-1"}""").getBoolean("success"))
        // Intercom keeps the application it was first initialised with, so its screen opens from
        // the first test's application: only the answers are read here.
        assertTrue(app.call("Intercom", "presentChat").getBoolean("success"))
        assertTrue(app.call("Intercom", "presentHelpCenter").getBoolean("success"))
    }
}
