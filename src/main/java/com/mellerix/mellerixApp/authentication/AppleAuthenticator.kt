/*
 * authenticate stores the expected scheme and listener in a companion field shared by all
 * instances, then opens the URL in a browser. handleRedirect matches later intents against that
 * field and delivers a match only once.
 */
package com.mellerix.mellerixApp.authentication

import android.content.Context
import android.content.Intent
import android.net.Uri
import auth.AuthResultListener

/**
 * Opens the sign-in page in the browser; the page's redirect back into the app (an intent whose
 * scheme is the one given) reaches MainActivity, which hands it to [handleRedirect].
 */
class AppleAuthenticator(private val context: Context) {
    companion object {
        private var pending: Pair<String, AuthResultListener>? = null

        /**
         * Gives the redirect to the waiting listener as its string; false when the intent is not
         * one.
         */
        fun handleRedirect(intent: Intent): Boolean {
            val (scheme, listener) = pending ?: return false
            val data = intent.data ?: return false
            if (data.scheme != scheme) return false
            // The field is cleared before the callback, so a second delivery of the same redirect
            // returns false.
            pending = null
            listener.onSuccess(data.toString())
            return true
        }
    }

    fun authenticate(url: String, scheme: String, listener: AuthResultListener) {
        // This replaces any earlier pending sign-in, and that earlier listener is then never
        // called.
        pending = Pair(scheme, listener)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // NEW_TASK is required when context is not an Activity, for example the application
        // context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
