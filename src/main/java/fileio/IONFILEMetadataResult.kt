/*
 * Holds one entry's name, URI, size, type and timestamps; the creation time can be null.
 */
package fileio

import android.net.Uri

data class IONFILEMetadataResult(
    private val fullPath: String,
    val name: String,
    val uri: Uri,
    val size: Long,
    val type: FileType,
    val createdTimestamp: Long?,
    val lastModifiedTimestamp: Long
)
