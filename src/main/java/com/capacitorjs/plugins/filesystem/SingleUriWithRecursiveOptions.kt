/*
 * Groups a file URI with a flag for recursive operation.
 */
package com.capacitorjs.plugins.filesystem

import fileio.FileUris.FileUri

data class SingleUriWithRecursiveOptions(
    val uri: FileUri,
    val recursive: Boolean
)
