/*
 * Sends "shareFile" and "shareText" events from native code to JS listeners, holding each event
 * until JS calls listenerSetupComplete. Until that call, each event is retried on the main thread
 * every 500 ms. After maxAttempts tries the event is logged and dropped. JS must therefore
 * register its listeners and then call listenerSetupComplete within about five seconds of a share,
 * or that share is lost.
 */
package com.mellerix.mellerixApp.capacitorPlugins.share

import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.helpers.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "SharePlugin")
class SharePlugin: Plugin() {
    /**
     * This flag is set only by listenerSetupComplete and is never reset.
     */
    private var listenersHaveCompletedSetup = false
    private val tag = "SharePlugin"
    private val maxAttempts = 10

    // Necessary for listeners so we don't lose any info.
    private fun notifyListenersAfterSetupComplete(eventName: String, data: JSObject, attempt: Int = 0) {
        // Attempts count up from 0. Ten 500 ms delays, about 5 s in total, reach attempt 10, and
        // the event is discarded.
        if (attempt >= maxAttempts) {
            Logger.log(tag, "Listener setup was not completed in time")

            return
        }

        if (!listenersHaveCompletedSetup) {
            // Each pending event gets its own scope and retry chain, so several shares wait
            // independently and the order they arrive in is not guaranteed.
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)

                notifyListenersAfterSetupComplete(eventName, data, attempt + 1)
            }

            return
        }

        notifyListeners(eventName, data)
    }

    @PluginMethod
    fun listenerSetupComplete(
        call: PluginCall
    ) {
        listenersHaveCompletedSetup = true
        call.resolve()
    }

    fun shareFile(
        uri: Uri, mimeType: String, fileName: String
    ) {
        // The Uri is sent as its string form, alongside the MIME type and file name.
        notifyListenersAfterSetupComplete(
            "shareFile",
            JSObject()
                .put("uri", uri.toString())
                .put("mimeType", mimeType)
                .put("fileName", fileName)
        )
    }

    fun shareText(text: String) {
        notifyListenersAfterSetupComplete(
            "shareText",
            JSObject()
                .put("text", text)
        )
    }
}
