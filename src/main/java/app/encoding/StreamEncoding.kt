/*
 * Reads an InputStream and turns its bytes into text, either decoded with a charset or
 * Base64-encoded without line breaks. encodeStream picks one buffer size through chunkSize, then
 * repeatedly fills a buffer with readFully and passes each encoded chunk to positionChanged. It
 * stops at the first empty read. readText does the same conversion on the whole stream in one
 * pass.
 */
package app.encoding

import android.util.Base64
import L9.g_2
import fileio.Encoding
import fileio.EncodingOptions
import fileio.ReadInChunksOptions
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

private fun chunkSize(inputStream: InputStream, options: ReadInChunksOptions, length: Int): Int {
    // Starts from the smaller of the requested chunk size and the stream's available() estimate.
    var size = g_2.e(min(options.chunkSize, inputStream.available()), length)

    if (options.encoding == Encoding.Base64) {
        // Ensure that we read a multiple of 3 bytes at a time, so to simplify base64
        size = size - (size % 3) + 3
    }

    return size
}

public suspend fun encodeStream(inputStream: InputStream, options: ReadInChunksOptions, length: Int, positionChanged: suspend (String) -> Unit) {
    val size = chunkSize(inputStream, options, length)

    // A partly filled last chunk is still emitted before a pass that reads 0 bytes ends the loop.
    do {
        val data = ByteArray(size)
        val read = readFully(inputStream, data, length)

        if (read > 0) {
            // Drops the unfilled tail so only bytes actually read get encoded.
            val trimmedData = data.copyOf(read)
            val str = when (val encoding = options.encoding) {
                is Encoding.CharsetEncoding -> {
                    String(trimmedData, charset=encoding.charset)
                }
                else -> {
                    Base64.encodeToString(trimmedData, Base64.NO_WRAP)
                }
            }

            positionChanged(str)
        }
    } while (read > 0);
}

/**
 * Calls read until the buffer is full or read returns 0 or -1, asking for at most bufferLength
 * bytes each time. For example, a 12-byte buffer with bufferLength 5 reads at most 5, 5, then 2.
 */
private fun readFully(inputStream: InputStream, output: ByteArray, bufferLength: Int): Int {
    var read = 0
    var count: Int
    do {
        count = inputStream.read(output, read, min(output.count() - read, bufferLength))
        if (count > 0) {
            read += count
        }
    } while (count > 0 && read < output.count())

    return read;
}

@Throws(IOException::class)
public fun InputStream.readText(options: EncodingOptions): String {
    when (val encoding = options.encoding) {
        is Encoding.CharsetEncoding -> {
            // use closes the reader, which also closes this stream.
            return this.reader(charset = encoding.charset).use { it.readText() }
        }
        else -> {
            // Loads the whole stream into memory before encoding it.
            val result = this.readBytes()
            return Base64.encodeToString(result, Base64.NO_WRAP)
        }
    }
}
