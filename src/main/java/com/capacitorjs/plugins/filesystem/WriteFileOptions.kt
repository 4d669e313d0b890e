/*
 * Groups a file URI with write options into one value.
 */
package com.capacitorjs.plugins.filesystem

import fileio.FileUris.FileUri
import fileio.WriteOptions

data class WriteFileOptions(
    val uri: FileUri,
    val options: WriteOptions
)
