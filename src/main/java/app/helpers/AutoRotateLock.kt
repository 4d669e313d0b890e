/*
 * Keeps the activity's requested orientation in step with how the device is physically held, but
 * only while the system auto-rotate setting is on. An OrientationEventListener reports the device
 * angle, and the requested orientation is set only when that angle is within ten degrees of 0, 90,
 * 180 or 270. enable() starts angle delivery and disable() stops it.
 */
package app.helpers

import android.app.Activity
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener

internal class AutoRotateLock(private val activity: Activity) {

    private val orientationListener = object : OrientationEventListener(activity) {

        override fun onOrientationChanged(degree: Int) {

            // A negative degree means the angle is unknown, for example when the device lies flat,
            // so nothing changes. Angles between the ranges, such as 45, also keep the current
            // orientation, which stops it flipping back and forth near a boundary.
            if (degree >= 0 && isAutoRotateOn()) {

                when (degree) {
                    in 80..100 -> {
                        // Landscape right
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                    in 170..190 -> {
                        // upside down
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    }
                    in 260..280 -> {
                        // Landscape left
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    in 350..360, in 0..10 -> {
                        // Portrait
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
        }
    }

    private fun isAutoRotateOn(): Boolean {
        return try {
            // The setting is 1 when auto-rotate is on; any failure to read it counts as off.
            Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
        } catch (e: Exception) {
            false
        }
    }

    fun enable() = orientationListener.enable()

    fun disable() = orientationListener.disable()
}
