/*
 * Full-screen image viewer: a horizontal pager shows one URL per page over a black background,
 * below a top bar with a page counter, a close button, and download and share buttons. The two
 * buttons start coroutine work through ImageShare for the image on the current page. Two
 * remembered flags, isDownloading and isSharing, swap a button for a spinner and block a second
 * transfer while one runs. downloadImage and shareImage receive the flags' values at tap time plus
 * a setter lambda, because a plain function cannot write the composable's delegated state.
 */
package com.mellerix.mellerixApp.imageCarousel

import android.content.Context
import android.content.res.Configuration

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import image.RemoteImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import resources.R

import app.helpers.ImageShare
import app.helpers.Logger

/**
 * The caller controls visibility: the close button only calls onCloseRequested. initialPage is
 * used when the pager state is first remembered.
 */
@Composable
internal fun ImageCarousel(
    imageUrls: List<String>,
    initialPage: Int,
    onCloseRequested: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page count is the number of URLs, so every page index the pager hands out is a valid
    // index into imageUrls.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { countImages(imageUrls) },
    )
    // It reads LocalConfiguration, so rotating the device recomposes the pages with the other
    // scale.
    val contentScale = rememberContentScale()

    // The composition's context is passed to ImageShare for both transfers.
    val context = LocalContext.current
    // Transfers are launched in this scope, which lasts only as long as the carousel stays in
    // composition.
    val scope = rememberCoroutineScope()

    // One colour tints the counter, all three icons and both spinners.
    val textColor = colorResource(R.color.image_carousel_foreground)
    // Plain remember keeps the flag across recompositions only; it starts false whenever the
    // carousel enters composition.
    var isSharing by remember {
        mutableStateOf(false)
    }

    // It is set and cleared only through the applyDownloading lambda passed to downloadImage.
    var isDownloading by remember {
        mutableStateOf(false)
    }

    // The background comes before the padding, so the black also fills the area under the system
    // bars. The safeDrawing insets keep the pager and the top bar clear of the status bar, cutouts
    // and navigation bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = Color.Black)
            .padding(WindowInsets.safeDrawing.asPaddingValues()),
    ) {
        // It fills the padded area and centres its child.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // HorizontalPager composes pages lazily, so each RemoteImage starts loading only when
            // its page is composed, and pages scrolled far away may be disposed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                pageContent = { page ->
                    ImagePage(
                        imageUrls = imageUrls,
                        contentScale = contentScale,
                        page = page
                    )
                }
            )
        }
        // The top bar is declared after the pager, so inside the outer Box it is drawn on top of
        // the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .align(Alignment.TopCenter),
        ) {
            // currentPage is zero-based, so the first of five images reads "1 of 5".
            Text(
                text = "${pagerState.currentPage + 1} of ${pagerState.pageCount}",
                style = MaterialTheme.typography.titleSmall.copy(color = textColor),
                modifier = Modifier
                    .align(Alignment.Center),
            )
            // This only reports the request; removing the carousel, which also cancels running
            // transfers, is left to the caller.
            IconButton(
                onClick = onCloseRequested,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(horizontal = 12.dp)
                    .size(36.dp),
            ) {
                CloseIcon(textColor)
            }
            // Aligned to the right end with 22.dp of end padding: the download slot comes first,
            // the share slot second.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 22.dp),
            ) {
                // 2.dp of spacing separates the two 36.dp slots.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The spinner and the button share one 36.dp slot, so switching between them
                    // does not shift the share button.
                    Crossfade(
                        targetState = isDownloading,
                        modifier = Modifier.size(36.dp),
                    ) { downloading ->
                        if (downloading) {
                            // The 36.dp box matches the button's footprint, and the 24.dp spinner
                            // sits centred in it.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .align(Alignment.CenterVertically),
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .align(Alignment.Center),
                                    color = textColor,
                                    strokeWidth = 2.dp,
                                )
                            }
                        } else {
                            // The delegated flags are read when the tap happens, so the exclusion
                            // check sees their current values.
                            IconButton(
                                onClick = {
                                    downloadImage(
                                        imageUrls = imageUrls,
                                        pagerState = pagerState,
                                        scope = scope,
                                        isSharing = isSharing,
                                        isDownloading = isDownloading,
                                        applyDownloading = { newValue -> isDownloading = newValue },
                                        context = context,
                                    )
                                },
                                modifier = Modifier
                                    .size(36.dp),
                            ) {
                                DownloadIconFor(textColor)
                            }
                        }
                    }

                    // This follows the same pattern as the download slot: the spinner replaces the
                    // share button while isSharing is true.
                    Crossfade(
                        targetState = isSharing,
                        modifier = Modifier.size(36.dp),
                    ) { sharing ->
                        if (sharing) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .align(Alignment.CenterVertically),
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .align(Alignment.Center),
                                    color = textColor,
                                    strokeWidth = 2.dp,
                                )
                            }
                        } else {
                            // Tapping share while a download runs does nothing, because shareImage
                            // checks isDownloading first.
                            IconButton(
                                onClick = {
                                    shareImage(
                                        imageUrls = imageUrls,
                                        pagerState = pagerState,
                                        scope = scope,
                                        isDownloading = isDownloading,
                                        isSharing = isSharing,
                                        applySharing = { newValue -> isSharing = newValue },
                                        context = context,
                                    )
                                },
                                modifier = Modifier
                                    .size(36.dp),
                            ) {
                                ShareIcon(textColor)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * An empty list yields zero pages; the pager reads this count through the pageCount lambda.
 */
private fun countImages(imageUrls: List<String>): Int {
    return imageUrls.size
}

/**
 * Picks the ContentScale for every page from the current screen orientation.
 */
@Composable
internal fun rememberContentScale(): ContentScale {
    // Current device configuration.
    val configuration = LocalConfiguration.current

    // The image is scaled to the screen's shorter side: height in landscape, width otherwise.
    // "Otherwise" includes portrait and ORIENTATION_UNDEFINED.
    return when (configuration.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> ContentScale.FillHeight
        else -> ContentScale.FillWidth
    }
}

/**
 * Receives the whole list and the index rather than one URL, and looks the URL up by direct
 * indexing.
 */
@Composable
private fun ImagePage(
    imageUrls: List<String>,
    contentScale: ContentScale,
    page: Int,
) {
    // page always lies in 0 until imageUrls.size, because that size is the pager's page count.
    RemoteImage(
        imageUrls[page],
        contentScale = contentScale,
    )
}

/**
 * The close icon is drawn at 24.dp; its contentDescription is what accessibility services read
 * out.
 */
@Composable
private fun CloseIcon(textColor: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = "Close",
        modifier = Modifier.size(24.dp),
        tint = textColor,
    )
}

/**
 * The download icon is drawn at 20.dp and tinted like the rest of the bar.
 */
@Composable
private fun DownloadIconFor(textColor: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_download),
        contentDescription = "Download",
        modifier = Modifier.size(20.dp),
        tint = textColor,
    )
}

/**
 * Returns at once while the download runs in scope. The caller learns that it ended only through
 * applyDownloading(false), and learns of a failure only through the log.
 */
private fun downloadImage(
    imageUrls: List<String>,
    pagerState: PagerState,
    scope: CoroutineScope,
    isSharing: Boolean,
    isDownloading: Boolean,
    applyDownloading: (new: Boolean) -> Unit,
    context: Context,
) {
    // Downloading and sharing exclude each other. A tap is ignored while either one is running, so
    // this call never starts a second transfer.
    if (isSharing || isDownloading) return

    // The flag is set before the page lookup so the Crossfade swaps the button for the spinner at
    // once. Every exit path below clears it again.
    applyDownloading(true)
    // getOrNull turns a page with no matching URL into null instead of an
    // IndexOutOfBoundsException. That includes every page when the list is empty.
    val imageUrl = imageUrls.getOrNull(pagerState.currentPage)
    if (imageUrl == null) {
        applyDownloading(false)
        return
    }

    // Launching returns immediately; the coroutine outlives the click handler but not the scope.
    scope.launch {
        try {
            // The URL was captured before launch, so a swipe during the download does not change
            // which image is fetched.
            ImageShare.enqueueDownload(context = context, imageUrl = imageUrl)
        } catch (error: Exception) {
            // A failure is only logged under TRACE_TAG; the user just sees the spinner turn back
            // into the button.
            Logger.error(
                TRACE_TAG,
                "Error when downloading an image from Android native image carousel",
                error,
            )
        } finally {
            // finally clears the flag after success, after a caught error and after cancellation
            // of scope. rememberCoroutineScope cancels that scope when the carousel leaves
            // composition.
            applyDownloading(false)
        }
    }
}

/**
 * The share icon is drawn at 18.dp, the smallest of the bar's icons.
 */
@Composable
private fun ShareIcon(textColor: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_share),
        contentDescription = "Share",
        modifier = Modifier.size(18.dp),
        tint = textColor,
    )
}

/**
 * Same flow as downloadImage, but it calls ImageShare.shareImage and reports through applySharing.
 */
private fun shareImage(
    imageUrls: List<String>,
    pagerState: PagerState,
    scope: CoroutineScope,
    isDownloading: Boolean,
    isSharing: Boolean,
    applySharing: (new: Boolean) -> Unit,
    context: Context,
) {
    // This uses the same mutual exclusion as downloadImage, with the flags in the opposite order.
    // A tap during either transfer is ignored.
    if (isDownloading || isSharing) return

    // The flag is set first so the spinner shows at once. The null path and the finally block
    // below both clear it.
    applySharing(true)
    // getOrNull returns null for a page outside imageUrls instead of throwing.
    val imageUrl = imageUrls.getOrNull(pagerState.currentPage)
    if (imageUrl == null) {
        applySharing(false)
        return
    }

    scope.launch {
        try {
            // The URL was read before launch, so the image shared is the one on screen at the tap,
            // even if the user swipes meanwhile.
            ImageShare.shareImage(context = context, url = imageUrl)
        } catch (error: Exception) {
            // Errors are only logged; no message is shown to the user.
            Logger.error(
                TRACE_TAG,
                "Error when sharing an image from Android native image carousel",
                error,
            )
        } finally {
            // The flag is cleared whether the share succeeded, threw or was cancelled.
            applySharing(false)
        }
    }
}

/**
 * A file-private tag shared by both error logs in this file.
 */
private const val TRACE_TAG = "ImageCarousel"
