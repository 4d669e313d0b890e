/*
 * Extends a start time by a positive duration; a null start or a zero or negative duration throws.
 * A start of 1000 plus 2 seconds gives 3000.
 */
package app.timeout

import kotlin.time.Duration

internal class AddTimeAction(private val duration: Duration) : (Long?) -> Long {
    override fun invoke(time: Long?): Long = addTimeTo(time)
    private fun addTimeTo(time: Long?): Long {
        val start = time ?: error("Start the timer with startTimer before calling addTime")
        require(duration.isPositive()) {
            "Cannot call addTime with a negative duration"
        }
        return start + duration.inWholeMilliseconds
    }
}
