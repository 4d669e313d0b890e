/*
 * Tells a directory apart from a file that has a MIME type.
 */
package fileio

sealed class FileType {

    data object Directory: FileType()

    data class File(private val mimeType: String): FileType()
}
