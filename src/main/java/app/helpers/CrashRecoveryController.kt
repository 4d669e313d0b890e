/*
 * recordCrash raises a persisted crash count and stores a summary of the throwable. At the next
 * start, checkStartup finds the pending flag, clears all state and calls reset with that summary.
 * performReset drops the count, so only crashes between two of its calls add up toward
 * MAX_CRASHES.
 */
package app.helpers

/**
 * Counts crashes until a start survives; past [MAX_CRASHES] the next start resets the app with the
 * last crash's summary.
 */
class CrashRecoveryController(
    private val storage: RecoveryStorage,
    private val reset: (String?) -> Unit,
) {
    companion object {
        const val MAX_CRASHES = 3
    }

    fun recordCrash(throwable: Throwable) {
        val count = storage.getCrashCount() + 1
        storage.setCrashCount(count)
        storage.setLastSummary(ThrowableSummary.summarize(throwable))
        if (count >= MAX_CRASHES) storage.markResetPending()
    }

    /**
     * The state is cleared before the reset runs, so a reset that fails is not repeated at every
     * start.
     */
    fun checkStartup() {
        if (!storage.isResetPending()) return
        // Read before the clears below, which would otherwise lose it.
        val summary = storage.getLastSummary()
        storage.clearResetFlag()
        storage.clearCrashCount()
        storage.clearLastSummary()
        reset(summary)
    }

    /**
     * The start has survived: the crashes before it no longer count.
     */
    fun performReset() {
        storage.clearCrashCount()
    }
}
