/*
 * Groups a file URI with encoding options for reading a file.
 */
package com.capacitorjs.plugins.filesystem

import fileio.EncodingOptions
import fileio.FileUris.FileUri

data class ReadFileOptions(
    val uri: FileUri,
    val options: EncodingOptions
)
