/*
 * Fetches an image by URL with Coil inside a LaunchedEffect, and composes an Image only once a
 * bitmap is in state.
 */
package image

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap

/**
 * Loads the image at [url] with Coil and shows it once it has arrived.
 */
@Composable
fun RemoteImage(url: String, contentScale: ContentScale) {
    val context = LocalContext.current
    // Keyed on url, so a new URL drops the old bitmap instead of showing it while the new one
    // loads.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }

    // Restarts when url changes, cancelling the previous fetch; leaving composition cancels it
    // too.
    LaunchedEffect(url) {
        val result = ImageLoader(context).execute(ImageRequest.Builder(context).data(url).build())
        // An error or any other non-success result sets the bitmap to null.
        bitmap = (result as? SuccessResult)?.image?.toBitmap()
    }

    // Nothing is drawn while loading or after a failure; there is no placeholder.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = url,
            contentScale = contentScale,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
