/*
 * Connects the soft keyboard to the web layer. Calls from JavaScript hide or show the keyboard
 * through a KeyboardInsetsListener, or read its last stored height, and native keyboard events are
 * passed back as window events and listener events. The helper is only created in init, so init
 * must run with the activity before any method that reads keyboardHelper; otherwise Kotlin throws
 * for the uninitialized lateinit property.
 */
package com.mellerix.mellerixApp.capacitorPlugins.mnKeyboard

import android.app.Activity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import app.helpers.KeyboardInsetsListener
import app.extensions.pxToDp

@CapacitorPlugin(name = "MNKeyboard")
class MNKeyboardPlugin : Plugin() {
    private lateinit var keyboardHelper: KeyboardInsetsListener

    fun init(activity: Activity) {
        keyboardHelper = KeyboardInsetsListener(activity)
    }

    /**
     * Hides the keyboard if it's focused
     * @param call resolved if the keyboard was closed, rejected if it wasn't focused
     * Errors:
     * - Cannot close keyboard because it's not focused
     */
    @PluginMethod
    fun hide(call: PluginCall) = execute {
        // let only binds the helper to it; it guards nothing, since the property is not nullable.
        this.keyboardHelper.let {
            // A false result from hideKeyboard takes the branch carrying the not-focused message
            // instead of call.resolve().
            if(!it.hideKeyboard()) {
                call.reject("Android MNKeyboardPlugin: Cannot close keyboard because it's not focused")
            } else {
                call.resolve()
            }
        }
    }

    /**
     * Displays the keyboard
     */
    @PluginMethod
    fun show(call: PluginCall) = execute {
        // showKeyboard returns nothing that is checked, so the call always resolves after it.
        this.keyboardHelper.let {
            it.showKeyboard()
            call.resolve()
        }
    }

    @PluginMethod
    fun isHardwareKeyboardConnected(call: PluginCall) {
        call.unimplemented()
    }

    @PluginMethod
    fun getKeyboardHeight(call: PluginCall) {
        // savedKeyboardHeight is in pixels, and pxToDp converts it with the bridge context before
        // it goes to JavaScript.
        val keyboardHeight: Int = this.keyboardHelper.savedKeyboardHeight
        call.resolve(JSObject().put("keyboardHeight", keyboardHeight.pxToDp(bridge.context)))
    }

    @PluginMethod
    fun sendKeyboardHeight() {
        val keyboardHeight: Int = this.keyboardHelper.savedKeyboardHeight
        // The height is sent to listeners as a dp string, while getKeyboardHeight resolves with
        // the number itself.
        notifyListeners("keyboardHeight", JSObject().put("keyboardHeight", keyboardHeight.pxToDp(this.bridge.context).toString()))
    }

    // Events
    @PluginMethod
    fun onKeyboardEvent(event: String, keyboardHeight: Int) {
        // Only these four event names reach JavaScript; any other name returns without a window
        // event or a listener event.
        when(event) {
            "keyboardDidHide", "keyboardWillHide" -> {
                bridge.triggerWindowJSEvent(event)
                notifyListeners(event, JSObject())
            }
            "keyboardDidShow", "keyboardWillShow" -> {
                // The height is forwarded as received, with no pxToDp step, both in this window
                // event payload and in the listener object.
                val obj = "{ 'keyboardHeight': $keyboardHeight }"
                bridge.triggerWindowJSEvent(event, obj)
                notifyListeners(event, JSObject().put("keyboardHeight", keyboardHeight))
            }
            else -> return
        }
    }
}
