/*
 * Holds a weak reference to the Capacitor bridge and exposes typed accessors that look up a plugin
 * by its registered name on every access. setBridge must run before any accessor is used, because
 * the private bridge getter force-unwraps both the reference and its target. The weak reference
 * does not keep the bridge alive. clearBridge forgets only the bridge it is given, so clearing an
 * older bridge does not drop a newer one that has already been set.
 */
package app.helpers

import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import com.mellerix.mellerixApp.capacitorPlugins.elementActions.ElementActionsPlugin
import com.mellerix.mellerixApp.capacitorPlugins.image.ImagePlugin
import com.mellerix.mellerixApp.capacitorPlugins.image.ImagePresenterPlugin
import com.mellerix.mellerixApp.capacitorPlugins.lifecycle.LifecyclePlugin
import com.mellerix.mellerixApp.capacitorPlugins.mnKeyboard.MNKeyboardPlugin
import com.mellerix.mellerixApp.capacitorPlugins.navigation.NavigationPlugin
import com.mellerix.mellerixApp.capacitorPlugins.notifications.NotificationsPlugin
import com.mellerix.mellerixApp.capacitorPlugins.share.SharePlugin
import java.lang.ref.WeakReference

internal abstract class PluginContainer {

    companion object {
        private var bridgeRef: WeakReference<Bridge>? = null

        fun setBridge(bridge: Bridge) {
            bridgeRef = WeakReference(bridge)
        }

        fun hasBridge(): Boolean {
            return bridgeRef?.get() != null
        }

        fun clearBridge(bridge: Bridge) {
            // Identity comparison, so only the exact instance that is currently held is cleared.
            if (bridgeRef?.get() === bridge) {
                bridgeRef = null
            }
        }

        /**
         * Throws NullPointerException if no bridge was set, if it was cleared, or if it has been
         * garbage collected.
         */
        private val bridge: Bridge get() = bridgeRef!!.get()!!

        val lifecyclePlugin: LifecyclePlugin get() = getPlugin("Lifecycle")

        val navigationPlugin: NavigationPlugin get() = getPlugin("Navigation")

        val elementActionsPlugin: ElementActionsPlugin get() = getPlugin("ElementActions")

        val imagePlugin: ImagePlugin get() = getPlugin("Image")

        val imagePresenterPlugin: ImagePresenterPlugin get() = getPlugin("ImagePresenter")

        @Suppress("UNCHECKED_CAST")
        private fun <P : Plugin> getPlugin(name: String): P {
            // The cast is unchecked, so asking for the wrong plugin type fails with
            // ClassCastException where the caller uses the result.
            return bridge.getPlugin(name).instance as P
        }

        /**
         * Yields null only when no reference is held; unlike hasBridge, it does not check whether
         * the referenced bridge is still alive.
         */
        val notificationsPlugin get() = if (bridgeRef != null) getPlugin<NotificationsPlugin>("MNNotifications") else null

        val mnKeyboardPlugin: MNKeyboardPlugin
            get() {
                return getPlugin("MNKeyboard")
            }

        val sharePlugin: SharePlugin
            get() {
                return getPlugin("SharePlugin")
            }
    }
}
