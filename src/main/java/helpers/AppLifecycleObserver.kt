/*
 * A single shared instance hands out observers that log every process lifecycle event at debug
 * level.
 */
package helpers

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import app.helpers.Logger

/**
 * Observes the process moving between background and foreground.
 */
class AppLifecycleObserver private constructor() {
    companion object {
        private val INSTANCE = AppLifecycleObserver()
        fun getInstance(): AppLifecycleObserver = INSTANCE
    }

    /**
     * Each call builds a new observer, so registering the result twice logs each event twice.
     */
    fun lifecycleObserver(): LifecycleObserver = LifecycleEventObserver { _, event ->
        Logger.debug("AppLifecycleObserver", "Process lifecycle: $event")
    }
}
