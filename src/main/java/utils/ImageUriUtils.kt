/*
 * Reads the content behind a Uri through the content resolver and gives either its bytes as Base64
 * or the subtype of its MIME type.
 */
package utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.IOException

object ImageUriUtils {
    /**
     * The picked content, Base64 encoded.
     */
    @Throws(IOException::class)
    fun convertToBase64(uri: Uri, activity: Activity): String {
        // openInputStream may return null, which becomes an IOException. use closes the stream
        // even when reading fails. The whole content is held in memory at once.
        val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Unable to open $uri")
        // NO_WRAP leaves out line breaks, so the result is a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * The subtype of the content's MIME type, such as "png" for "image/png"; null when unknown.
     */
    fun getImageFormat(uri: Uri, context: Context): String? =
        context.contentResolver.getType(uri)?.substringAfter('/')
}
