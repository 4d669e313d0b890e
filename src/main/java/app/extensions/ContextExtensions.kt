/*
 * Small conversions on a Context, on pixel counts and on URL strings.
 */
package app.extensions

import android.content.Context
import com.mellerix.mellerixApp.MellerixApplication
import kotlin.math.roundToInt

/**
 * Throws ClassCastException unless the Application object is a MellerixApplication.
 */
fun Context.toApplication(): MellerixApplication = applicationContext as MellerixApplication

/**
 * Pixels to density-independent pixels for this context's display.
 */
fun Int.pxToDp(context: Context): Int = (this / context.resources.displayMetrics.density).roundToInt()

/**
 * The last path segment of a URL, without its query.
 */
fun String.toFileName(): String = substringBefore('?').substringAfterLast('/')
