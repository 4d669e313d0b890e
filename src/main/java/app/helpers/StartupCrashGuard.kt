/*
 * Guards app startup against repeated crashes. start() builds one CrashRecoveryController on the
 * first call and reuses it later. It wraps the process-wide uncaught-exception handler so each
 * crash is recorded before being passed on, then runs checkStartup and, 20 seconds later on the
 * main looper, the controller's performReset. Recovery state lives in a dedicated preferences
 * file, and a legacy file is read only as a fallback. Values read from the legacy file are
 * rewritten into the dedicated file, and clear operations remove the key from both files.
 */
package app.helpers

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

class StartupCrashGuard {
	companion object {
		private val mainHandler = Handler(Looper.getMainLooper())
		/**
		 * This is the handler that was in place before ours, so the normal crash handling still
		 * runs after we record the crash.
		 */
		private var defaultHandler: Thread.UncaughtExceptionHandler? = null
		/**
		 * Installing twice would save our own handler as the previous one, and a crash would then
		 * loop back into handleUncaught forever.
		 */
		private var installed = false
		private var guard: CrashRecoveryController? = null
		private var resetTask: Runnable? = null

		private class SharedPrefsRecoveryStorage(
			private val recoveryPrefs: SharedPreferences,
			private val legacyPrefs: SharedPreferences,
		) : RecoveryStorage {
			override fun clearResetFlag() {
				// commit() writes to disk before returning. The legacy file is cleared
				// asynchronously with apply().
				recoveryPrefs.edit().remove("startup-crash-reset-pending").commit()
				legacyPrefs.edit().remove("startup-crash-reset-pending").apply()
			}

			override fun markResetPending() {
				recoveryPrefs.edit().putBoolean("startup-crash-reset-pending", true).commit()
			}

			override fun getLastSummary(): String? = recoveryPrefs.getString("startup-crash-last-summary", null)

			override fun isResetPending(): Boolean {
				// Reads the raw map so a value of any type can be seen, and the dedicated file
				// wins. For example, if only the legacy file holds the String "true", the result
				// is true and a typed true is written to the dedicated file.
				val value = recoveryPrefs.all["startup-crash-reset-pending"] ?: legacyPrefs.all["startup-crash-reset-pending"]
				return when (value) {
					is Boolean -> value
					// A value stored as text is rewritten as a typed boolean
					is String -> (value.toBooleanStrictOrNull() ?: false).also {
						recoveryPrefs.edit().putBoolean("startup-crash-reset-pending", it).commit()
					}
					else -> false
				}
			}

			override fun clearCrashCount() {
				recoveryPrefs.edit().remove("startup-crash-count").commit()
				legacyPrefs.edit().remove("startup-crash-count").apply()
			}

			override fun getCrashCount(): Int {
				// For example, a legacy "3" returns 3 and stores int 3, while "x" stores 0. A
				// value of another type, such as a Long, counts as 0.
				val value = recoveryPrefs.all["startup-crash-count"] ?: legacyPrefs.all["startup-crash-count"]
				return when (value) {
					is Int -> value
					// A value stored as text is rewritten as a typed int
					is String -> (value.toIntOrNull() ?: 0).also {
						recoveryPrefs.edit().putInt("startup-crash-count", it).commit()
					}
					else -> 0
				}
			}

			override fun setCrashCount(value: Int) {
				recoveryPrefs.edit().putInt("startup-crash-count", value).commit()
			}

			override fun setLastSummary(summary: String) {
				recoveryPrefs.edit().putString("startup-crash-last-summary", summary).commit()
			}

			override fun clearLastSummary() {
				recoveryPrefs.edit().remove("startup-crash-last-summary").commit()
			}
		}

		private fun createGuard(application: Application): CrashRecoveryController {
			val recoveryPrefs = application.getSharedPreferences("MNStartupCrashRecovery", Context.MODE_PRIVATE)
			val legacyPrefs = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)
			val storage = SharedPrefsRecoveryStorage(recoveryPrefs, legacyPrefs)
			// The reset callback captures application and passes along the summary the controller
			// supplies.
			return CrashRecoveryController(storage, { summary ->
				AppResetUtils.reset(application, summary)
			})
		}

		fun start(application: Application) {
			val controller = guard ?: createGuard(application).also { guard = it }
			installDefaultHandler(controller)
			// The handler is installed before this call, so an uncaught exception thrown from
			// checkStartup already goes through recordCrash.
			controller.checkStartup()
			scheduleReset(controller)
		}

		private fun installDefaultHandler(controller: CrashRecoveryController) {
			if (installed) return
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
			Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
				handleUncaught(controller, thread, throwable)
			}
			installed = true
		}

		private fun handleUncaught(
			controller: CrashRecoveryController,
			thread: Thread,
			throwable: Throwable,
		) {
			controller.recordCrash(throwable)
			(defaultHandler ?: thread.threadGroup)?.uncaughtException(thread, throwable)
		}

		private fun scheduleReset(controller: CrashRecoveryController) {
			// Cancels any earlier pending task, so repeated start calls leave one timer that
			// counts from the latest call.
			resetTask?.let(mainHandler::removeCallbacks)
			resetTask = Runnable {
				runReset(controller)
			}.also { task ->
				mainHandler.postDelayed(task, 20000L)
			}
		}

		private fun runReset(controller: CrashRecoveryController) {
			controller.performReset()
		}
	}
}
