/*
 * Sorts devices by smallest screen width: 411dp counts as a phone, 800dp as a tablet.
 */
package device

import android.content.Context

object DeviceUtils {
    /**
     * Devices whose smallest width is under 600dp count as phones, the rest as tablets.
     */
    fun isPhone(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp < 600
}
