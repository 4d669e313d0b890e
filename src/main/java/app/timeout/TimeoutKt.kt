package app.timeout

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicReference

// Atomically replaces the value with the result of [function], retrying until no other writer interfered.
internal fun <T> AtomicReference<T>.update(function: (T) -> T) {
    var current: T
    do {
        current = get()
    } while (!compareAndSet(current, function(current)))
}

// Time-out function - runs the block with a TimerControl that can start and extend a timeout.
//  Cancels the pending timeout job when the block has finished.
suspend fun <T> withTimeout(clock: Clock, block: suspend TimerControl.() -> T): T = coroutineScope {
    // Holds the currently scheduled timeout job
    val reference = AtomicReference<Job?>(null)
    val result = TimeoutBody(block, clock, this, reference).execute()
    // Without this cancel, coroutineScope would keep waiting for the pending timeout job, which
    // would later cancel the scope that already holds the result.
    reference.get()?.cancel()
    result
}

/**
 * Returns null only when this block timed out; every other exception propagates.
 */
suspend fun <T> withTimeoutOrNull(clock: Clock, block: suspend TimerControl.() -> T): T? {
    return try {
        withTimeout(clock, block)
    } catch (e: TimeoutCancellation) {
        // Only timeouts raised for this block turn into null
        if (e.owner != block.hashCode()) {
            throw e
        } else {
            null
        }
    }
}
