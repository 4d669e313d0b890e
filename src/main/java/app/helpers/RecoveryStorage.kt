/*
 * Holds the crash count, last crash summary and reset-pending flag that CrashRecoveryController
 * reads and clears between process starts.
 */
package app.helpers

/**
 * Where the crash-recovery state survives between starts.
 */
interface RecoveryStorage {
    fun clearResetFlag()
    fun markResetPending()
    fun getLastSummary(): String?
    fun isResetPending(): Boolean
    fun clearCrashCount()
    fun getCrashCount(): Int
    fun setCrashCount(value: Int)
    fun setLastSummary(summary: String)
    fun clearLastSummary()
}
