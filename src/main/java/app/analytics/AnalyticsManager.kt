/*
 * Sends analytics calls from one shared singleton to a fixed list of backends, and buffers every
 * call made before initialisation. trackEvent, setUserProperty and trackScreen each either loop
 * over the trackers or, while uninitialised, append a typed AnalyticsEvent to pendingEvents.
 * initialise sets up both backends, sets the flag, then replays the buffer in arrival order
 * through those same public methods and discards it. Only the first initialise call does any of
 * this.
 */
package app.analytics

import android.app.Application
import analytics.AmplitudeAnalytics
import analytics.IntercomManager
import app.helpers.Logger
import com.getcapacitor.JSObject
import share.model.Credentials

public class AnalyticsManager private constructor() {
    private val TAG = "AppAnalytics"

    public companion object {
        public val instance: AnalyticsManager = AnalyticsManager()
    }
    private sealed class AnalyticsEvent {
        public class TrackEvent(val type: String, val properties: JSObject) : AnalyticsEvent()
        public class ScreenEvent(val screenName: String?) : AnalyticsEvent()
        public class UserPropertyEvent(val json: JSObject) : AnalyticsEvent()
    }
    /**
     * Decides whether calls go straight to the trackers or into pendingEvents; only initialise
     * sets it, and nothing resets it.
     */
    private var initialised = false
    private val primaryBackend: AmplitudeAnalytics = AmplitudeAnalytics.getInstance()
    private val secondaryBackend: IntercomManager = IntercomManager.getInstance()
    /**
     * initialise calls initialize only on the two backend fields, so a backend added only to this
     * list is never initialised here.
     */
    private var trackers = listOf<AnalyticsBackend>(primaryBackend, secondaryBackend) // Add new backends here
    /**
     * Holds calls in the order they arrived; it has no size limit and grows with every call made
     * before initialisation.
     */
    private var pendingEvents: MutableList<AnalyticsEvent> = mutableListOf()

    /**
     * Runs only after initialised is true, so each replayed call reaches the trackers instead of
     * queueing itself again.
     */
    private fun replayPending(pending: List<AnalyticsEvent>) {
        for (pendingEvent in pending) {
            when (pendingEvent) {
                is AnalyticsEvent.TrackEvent -> trackEvent(pendingEvent.type, pendingEvent.properties)
                is AnalyticsEvent.ScreenEvent -> trackScreen(pendingEvent.screenName)
                is AnalyticsEvent.UserPropertyEvent -> setUserProperty(pendingEvent.json)
            }
        }
    }

    public fun initialise(application: Application, secrets: Credentials, callback: ((Any) -> Unit?)? = null) {
        if (!initialised) {
            primaryBackend.initialize(application, secrets)
            secondaryBackend.initialize(application, secrets)
            initialised = true

            // The flag must be set first, or each replayed call would append to the list being
            // iterated.
            replayPending(pendingEvents)
            // A fresh list replaces the replayed one, so buffered events are released and not
            // replayed twice.
            pendingEvents = mutableListOf()
            callback?.invoke(Result.success(Pair(Unit, null)))
        } else {
            // Later calls only log: the backends are not initialised again and the callback is not
            // invoked.
            Logger.log(TAG, "Attempted to initialise analytics, even though we've attempted initialisation before already")
        }
    }

    public fun trackEvent(type: String, properties: JSObject) {
        if (initialised) {
            for (tracker in trackers) {
                tracker.trackEvent(type, properties)
            }
        } else {
            pendingEvents.add(AnalyticsEvent.TrackEvent(type, properties))
        }
    }

    public fun setUserProperty(userPropertyJson: JSObject) {
        if (initialised) {
            for (tracker in trackers) {
                tracker.setUserProperties(userPropertyJson)
            }
        } else {
            pendingEvents.add(AnalyticsEvent.UserPropertyEvent(userPropertyJson))
        }
    }

    public fun trackScreen(screenName: String?) {
        if (initialised) {
            for (tracker in trackers) {
                tracker.setUserId(screenName)
            }
        } else {
            pendingEvents.add(AnalyticsEvent.ScreenEvent(screenName))
        }
    }
}
