/*
 * Turns an incoming Intent into a LaunchAction stored in PrefsStore under SecretsKey.LaunchAction,
 * optionally handing it straight to LaunchActionHelper. handleIntent checks, in a fixed order, for
 * a serialized action extra, a boardId extra, a multi-image share, then a single text or file
 * share, and stops at the first match. File shares go through the helpers below to get a display
 * name and a MIME type. Every failure is logged and swallowed, so the caller never sees an
 * exception.
 */
package app.session

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.helpers.LaunchAction
import app.helpers.Logger
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import share.model.ShareData
import java.util.UUID

abstract class ShareIntents {

    companion object IntentHandler {

        fun handleIntent(intent: Intent, application: Application, autoNavigation: Boolean) {
            try {
                // This extra is already JSON, as Notifications.createPendingIntent writes it, so
                // it goes to PrefsStore as the string it arrived as.
                intent.extras?.getString(LaunchAction.serialName)?.let { act ->
                    PrefsStore.put(application, act, SecretsKey.LaunchAction)

                    if (autoNavigation)
                        LaunchActionHelper.handleIfLaunched(application)

                    return
                }

                // A bare boardId extra gets a Navigation action built here, with the same channel
                // name the notification path uses.
                intent.extras?.getString("boardId")?.let { boardId ->
                    PrefsStore.put(application, LaunchAction.Navigation(
                            boardId, Notifications.getChannelName()), SecretsKey.LaunchAction)

                    if (autoNavigation)
                        LaunchActionHelper.handleIfLaunched(application)

                    return
                }

                if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                    // A null type skips this check, while any non-image type aborts the whole
                    // share.
                    intent.type?.let { mimeType ->
                        if (!mimeType.startsWith("image/")) {
                            throw ShareException(
                                "Expected MIME type starting with 'image/', got ${intent.type ?: "null"}"
                            )
                        }
                    }

                    // Each URI takes the intent's type, or "image/png" when it is null. A missing
                    // EXTRA_STREAM list stores nothing. No return follows, but the ACTION_SEND
                    // check below cannot match the same intent.
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris ->
                        val fileUris = uris.map { uri ->
                            ShareData.FileUri(
                                contentUri = uri,
                                mimeType = intent.type ?: "image/png",
                                fileName = resolveFileName(uri, application),
                            )
                        }

                        PrefsStore.put(application, LaunchAction.ShareMultiple(fileUris), SecretsKey.LaunchAction)

                        if (autoNavigation)
                            LaunchActionHelper.handleIfLaunched(application)
                    }
                }

                if (intent.action == Intent.ACTION_SEND) {
                    // Only the exact type "text/plain" takes this path; "text/html", for example,
                    // falls through to the stream branch.
                    if (intent.type == "text/plain") {
                        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                            PrefsStore.put(application, LaunchAction.ShareSingle(ShareData.PlainText(it)), SecretsKey.LaunchAction)

                            if (autoNavigation)
                                LaunchActionHelper.handleIfLaunched(application)
                            return
                        }

                        throw ShareException("Text could not be retrieved from intent")
                    }

                    extractStream(intent)?.let { uri ->
                        val serverType = when {
                            intent.type == null -> resolveMimeType(uri, application)
                            intent.type?.startsWith("video/") == true -> "video/mp4"
                            intent.type?.startsWith("image/") == true -> "image/png"
                            else -> "application/octet-stream"
                        }

                        val contentType = application.contentResolver.getType(uri)
                        val fileUri = ShareData.FileUri(
                            contentUri = uri,
                            mimeType = contentType ?: serverType,
                            fileName = resolveFileName(uri, application),
                        )
                        PrefsStore.put(application, LaunchAction.ShareSingle(fileUri), SecretsKey.LaunchAction)

                        if (autoNavigation) LaunchActionHelper.handleIfLaunched(application)

                        return
                    }

                    throw ShareException("File Uri could not be extracted from intent")
                }
            } catch (error: Exception) {
                Logger.log("NewIntentUtils", error.message)
            }
        }

        private fun extractStream(intent: Intent): Uri? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the typed overload. Earlier versions read an untyped
                // Parcelable, and the safe cast turns a non-Uri extra into null.
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            }
        }

        // Falls back to a random file name when the URI does not provide one.
        private fun resolveFileName(uri: Uri, application: Application): String {
            // Built on each call, so two unnamed files from one share get different names.
            val default = "file_${UUID.randomUUID()}"

            return when (uri.scheme) {
                "content" -> {
                    val cursor = application.contentResolver.query(uri, null, null, null, null)
                    // A null cursor from the query also ends in the default name.
                    cursor?.use {
                        // An empty cursor, or one with no display-name column, falls through to the
                        // default name.
                        if (it.moveToFirst()) {
                            val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (columnIndex != -1) it.getString(columnIndex) else null
                        } else null
                    }
                }
                "file" -> uri.path?.substringAfterLast("/")
                "http", "https" -> uri.lastPathSegment
                else -> null
            } ?: default
        }

        // Tries the file extension first, then asks the content provider.
        private fun resolveMimeType(uri: Uri, application: Application): String {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val resolvedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)

            if (resolvedMimeType != null) {
                return resolvedMimeType
            }

            // Reads the first column of the first row, the only column requested. A null cursor,
            // an empty one or a null value all lead to the logged octet-stream fallback.
            return application.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.MIME_TYPE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    it.getString(0)
                } else null
            } ?: run {
                Logger.log("NewIntentUtils", "Unable to determine mime type for filetype: ${uri.lastPathSegment}")
                "application/octet-stream"
            }
        }
    }
}
