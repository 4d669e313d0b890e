/*
 * Keeps, per FragmentActivity, every callbacks object that track passes to supportFragmentManager,
 * so untrack can pass each one to w1 and then forget them; the WeakHashMap holds activities only
 * weakly. Calling track twice stores two objects, and one untrack removes both; other activities
 * are only logged.
 */
package fragmenttracking

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import java.util.WeakHashMap
import logging.Logger

object FragmentTracker {
    private val activityCallbacks = WeakHashMap<FragmentActivity, MutableList<FragmentLifecycleCallbacks>>()

    fun Activity.track(track: Function2<*, *, *>, logger: Logger) {
        if (this is FragmentActivity) {
            val callbacks = FragmentLifecycleCallbacks(track, logger)

            supportFragmentManager.g1(callbacks, false)
            activityCallbacks.getOrPut(this) { mutableListOf() }.add(callbacks)
        } else {
            logger.debug("Activity is not a FragmentActivity")
        }
    }

    fun Activity.untrack(logger: Logger) {
        if (this is FragmentActivity) {
            activityCallbacks.remove(this)?.forEach { callbacks ->
                supportFragmentManager.w1(callbacks)
            }
        } else {
            logger.debug("Activity is not a FragmentActivity")
        }
    }
}
