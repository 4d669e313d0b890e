/*
 * Sets the launcher-icon badge count through the ShortcutBadger library.
 */
package badge

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

object BadgeUpdater {
    /**
     * Sets the count on the app's launcher icon, where the launcher shows one.
     */
    fun updateBadge(context: Context, count: Int) {
        // A count of 0 clears the badge on launchers that support badges.
        ShortcutBadger.applyCount(context, count)
    }
}
