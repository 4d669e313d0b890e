/*
 * Records a breadcrumb for each navigation destination change, but only while the host lifecycle
 * is resumed. The listener is added to the NavController on ON_RESUME and removed on ON_PAUSE, so
 * changes made in the background are not recorded. dispose removes it directly. Each recorded
 * change also asks SessionReplay for a full snapshot.
 */
package com.newrelic.agent.android.instrumentation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.newrelic.agent.android.analytics.AnalyticsControllerImpl
import com.newrelic.agent.android.sessionReplay.SessionReplay

internal class MeasureNavigationObserver(
    private val navController: NavController
) : LifecycleEventObserver {
    /**
     * Reads the route from the controller's current destination and not from the callback
     * arguments. A destination with no route is skipped, with no snapshot and no breadcrumb. For
     * example, route "boards" gives the breadcrumb "screen_name: boards" with event_type
     * "navigation".
     */
    private val destinationChangedListener =
        NavController.OnDestinationChangedListener { controller, _, _ ->
            val screenName = controller.currentDestination?.route
            screenName?.let {
                SessionReplay.setTakeFullSnapshot(true)
                val attributes = mapOf(
                    "event_type" to
                        "navigation"
                )

                AnalyticsControllerImpl.getInstance()
                    .recordBreadcrumb("screen_name: $it", attributes)
            }
        }

    /**
     * Removing the observer from a resumed lifecycle sends no ON_PAUSE, so this call is what
     * detaches the listener in that case.
     */
    fun dispose() {
        navController.removeOnDestinationChangedListener(destinationChangedListener)
    }

    /**
     * All other lifecycle events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            navController.addOnDestinationChangedListener(destinationChangedListener)
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            navController.removeOnDestinationChangedListener(destinationChangedListener)
        }
    }
}
