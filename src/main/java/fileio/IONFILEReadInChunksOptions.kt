/*
 * Gives the encoding for chunked reads and the size of each chunk.
 */
package fileio

data class IONFILEReadInChunksOptions(
    val encoding: Encoding,
    val chunkSize: Int
)
