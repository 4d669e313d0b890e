/*
 * Native code calls createQuicknotesElement to push an event to the page. It carries no
 * PluginMethod annotation, so the page cannot call it.
 */
package com.mellerix.mellerixApp.capacitorPlugins.elementActions

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ElementActions")
class ElementActionsPlugin : Plugin() {
    /**
     * Tells the page to create a quick-notes element of the given type (a NewElementType name).
     */
    fun createQuicknotesElement(type: String) {
        notifyListeners("createQuicknotesElement", JSObject().put("type", type))
    }
}
