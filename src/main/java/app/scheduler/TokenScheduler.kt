/*
 * Calls launcher.c(token, 3) after a fixed delay, 90 minutes by default. Each token's pending
 * runnable is kept in a map, so cancel can remove it and pass it to runnableScheduler.b.
 */
package app.scheduler

import androidx.work.impl.A_2
import androidx.work.impl.N_2
import r4.u_2
import java.util.concurrent.TimeUnit

class TokenScheduler @JvmOverloads constructor(
    private val runnableScheduler: u_2,
    private val launcher: N_2,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {

    private val lock = Any()

    private val runnables = mutableMapOf<A_2, Runnable>()

    private fun runLaunch(token: A_2) {
        launcher.c(token, 3)
    }

    fun cancel(token: A_2) {
        val runnable: Runnable?
        synchronized(lock) {
            runnable = runnables.remove(token)
        }
        if (runnable != null) {
            runnableScheduler.b(runnable)
        }
    }

    fun schedule(token: A_2) {
        val runnable = Runnable {
            runLaunch(token)
        }
        synchronized(lock) {
            // Scheduling the same token twice replaces the stored runnable, so cancel reaches only
            // the latest one.
            runnables.put(token, runnable)
        }
        runnableScheduler.a(delayMillis, runnable)
    }
}
