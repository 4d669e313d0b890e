// Part of the Robolectric host (stubs/), listed in robolectric.properties: a device hands an
// explicit broadcast to the component it names only, while Robolectric also hands it to every
// registered receiver whose filter takes its action (both widget receivers take a launcher's
// APPWIDGET_UPDATE meant for one of them).
package stubs

import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowInstrumentation

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ExplicitBroadcasts : ShadowContextImpl() {
    @Implementation
    override fun sendBroadcast(intent: Intent) {
        val target = intent.component?.className ?: return super.sendBroadcast(intent)
        @Suppress("UNCHECKED_CAST")
        val receivers = ShadowInstrumentation::class.java.getDeclaredField("registeredReceivers").apply { isAccessible = true }
            .get(Shadow.extract(ShadowInstrumentation.getInstrumentation())) as MutableList<ShadowApplication.Wrapper>
        // The receivers are matched as the broadcast is sent; it is delivered later, on the main looper.
        synchronized(receivers) {
            val all = receivers.toList()
            // Matches on the receiver's class name alone, ignoring the component's package, while
            // a device resolves the full ComponentName it names.
            receivers.retainAll { it.broadcastReceiver.javaClass.name == target }
            try { super.sendBroadcast(intent) } finally { receivers.clear(); receivers.addAll(all) }
        }
    }
}
