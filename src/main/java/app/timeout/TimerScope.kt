/*
 * Lets a block start and extend a deadline held as an absolute clock time. startTimeout launches a
 * watcher in the outer scope that cancels it with a TimeoutCancellation tagged by the block's
 * hash, and the reference keeps only the newest watcher.
 */
package app.timeout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal class TimerScope<T>(
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val outerScope: CoroutineScope,
    private val block: suspend TimerControl.() -> T,
    private val reference: AtomicReference<Job?>,
) : TimerControl, CoroutineScope by scope {

    private val deadline = AtomicReference<Long?>(null)

    override fun remainingTime(): Duration {
        // With no deadline set, the remaining time is infinite, so the first positive startTimeout
        // always passes the check below.
        return deadline.get()?.let { (it - clock.getTimeNow()).milliseconds } ?: Duration.INFINITE
    }

    override fun addTime(extra: Duration) {
        deadline.update(AddTimeAction(extra))
    }

    override fun startTimeout(initial: Duration) {
        if (initial.inWholeMilliseconds <= 0L) {
            outerScope.cancel(TimeoutCancellation("Timed out immediately", block.hashCode()))
        } else if (remainingTime() >= initial) {
            deadline.set(clock.getTimeNow() + initial.inWholeMilliseconds)
            outerScope.launch {
                // Keep waiting while the deadline still lies in the future
                while (deadline.get()!! > clock.getTimeNow()) {
                    delay(remainingTime())
                }
                outerScope.cancel(TimeoutCancellation("Timed out of executing block.", block.hashCode()))
            }.also {
                reference.getAndSet(it)?.cancel()
            }
        }
    }

}
