/*
 * Thin static wrappers over android.util.Log at info, debug and error level; a null message is
 * logged as an empty string.
 */
package app.helpers

import android.app.Application
import android.util.Log
import share.model.Credentials

/**
 * The app's logger, writing to the Android log.
 */
abstract class Logger {
    companion object {
        fun log(tag: String, message: String?) {
            Log.i(tag, message ?: "")
        }

        /**
         * The throwable is optional; when one is given, Log appends its stack trace to the entry.
         */
        fun debug(tag: String, message: String?, throwable: Throwable? = null) {
            Log.d(tag, message ?: "", throwable)
        }

        fun error(tag: String, message: String?, throwable: Throwable? = null) {
            Log.e(tag, message ?: "", throwable)
        }

        /**
         * Called once the secrets have loaded at start.
         */
        fun setup(secrets: Credentials, application: Application) {
            debug("Logger", "Logging set up for ${application.packageName}")
        }
    }
}
