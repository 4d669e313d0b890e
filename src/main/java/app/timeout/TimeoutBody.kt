/*
 * Runs the caller's block inside a fresh coroutineScope with a TimerScope as receiver, so the
 * block's child coroutines finish before execute returns the result.
 */
package app.timeout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class TimeoutBody<T>(
    private val block: suspend TimerControl.() -> T,
    private val clock: Clock,
    private val outerScope: CoroutineScope,
    private val reference: AtomicReference<Job?>,
) {
    suspend fun execute(): T = coroutineScope {
        TimerScope(this, clock, outerScope, block, reference).block()
    }
}
