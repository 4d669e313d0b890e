/*
 * Content shared into the app is either text or a file, in a sealed hierarchy that
 * kotlinx.serialization encodes with a type tag.
 */
package share.model

import android.net.Uri
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Content shared into the app from another app.
 */
@Serializable
sealed class ShareData {
    @Serializable
    @SerialName("com.mellerix.mellerixApp.share.ShareData.PlainText")
    class PlainText(val text: String) : ShareData()

    @Serializable
    @SerialName("com.mellerix.mellerixApp.share.ShareData.FileUri")
    class FileUri(@Contextual @SerialName("uri") val contentUri: Uri, val mimeType: String, val fileName: String) : ShareData()
}
