/*
 * Groups a file URI with chunked-read options into one value.
 */
package com.capacitorjs.plugins.filesystem

import fileio.FileUris.FileUri
import fileio.ReadInChunksOptions

data class ReadFileInChunksOptions(
    val uri: FileUri,
    val options: ReadInChunksOptions
)
