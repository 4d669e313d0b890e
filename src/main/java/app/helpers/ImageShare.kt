/*
 * Two suspend helpers for images behind a URL, both meant to be called from a coroutine on the
 * main thread. One hands the URL to the system DownloadManager, saves it under the public
 * Downloads folder and polls until the download ends. The other loads the image with Coil, writes
 * it as a PNG into the app cache and opens a share chooser through a FileProvider content URI.
 * They share no state, and each call is independent.
 */
package app.helpers

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import app.extensions.toFileName
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

abstract class ImageShare {
    companion object {
        /**
         * Suspends until DownloadManager reports this download successful (then shows a toast),
         * failed or gone, polling once a second on the IO dispatcher.
         */
        suspend fun enqueueDownload(context: Context, imageUrl: String) {
            val request = DownloadManager.Request(Uri.parse(imageUrl)).apply {
                setTitle("Downloading image")
                setDescription("Your image is downloading...")
                // The saved file name comes from the URL itself, so two URLs that give the same
                // name target the same Downloads path.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imageUrl.toFileName())
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is the only link to this download and is the filter for every status
            // query below.
            val downloadId = downloadManager.enqueue(request)

            // Poll the download status every second until it has succeeded, failed or gone
            withContext(Dispatchers.IO) {
                var completed = false

                do {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor: Cursor? = downloadManager.query(query)

                    if (cursor != null && cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // A missing status column yields -1, which is neither success nor failure,
                        // so the loop keeps polling.
                        val status = if (statusIndex != -1) cursor.getInt(statusIndex) else -1

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            completed = true
                            // Toasts must be shown on the main thread, so this hops off the IO
                            // dispatcher just for the toast.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show()
                            }
                        }
                        if (status == DownloadManager.STATUS_FAILED) completed = true
                    } else {
                        // No row: the download was cancelled or removed.
                        completed = true
                    }
                    // The cursor is closed on every pass before the delay, so each second opens
                    // and releases exactly one cursor.
                    cursor?.close()
                    if (!completed) delay(1000)
                } while (!completed)
            }
        }

        suspend fun shareImage(context: Context, url: String) {
            val bitmap = withContext(Dispatchers.IO) {
                // A new ImageLoader is built on every call, so nothing is cached between shares by
                // this code.
                val loader = ImageLoader(context)

                val request = ImageRequest.Builder(context)
                    .data(url)
                    .build()

                // Any non-success result, or a success without a bitmap, throws
                // IllegalStateException to the caller.
                val result = loader.execute(request)
                (result as? SuccessResult)?.image?.toBitmap()
                    ?: error("Failed to load image")
            }

            // A fixed name means each share overwrites the previous image.
            val file = File(context.cacheDir, "image.png")

            withContext(Dispatchers.IO) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }

            // The authority must match a FileProvider declared in the manifest, and the cache
            // directory must be among its shared paths, or this call throws.
            val uri = FileProvider.getUriForFile(
                context,
                "com.mellerix.mellerixApp.fileprovider",
                file
            )

            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Putting the URI into clipData as well as EXTRA_STREAM lets the read grant reach
                // the app chosen in the chooser.
                clipData = android.content.ClipData.newUri(context.contentResolver, "", uri)
            }

            context.startActivity(
                android.content.Intent.createChooser(shareIntent, "Share image via")
            )
        }
    }
}
