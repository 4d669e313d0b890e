package com.mellerix.mellerixApp.imageCarousel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import app.helpers.PluginContainer
import carousel.ImageCarouselStore
import unnamed.ImageCarousel

class ImageCarouselActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ImageCarousel(
                imageUrls = ImageCarouselStore.imageUrls,
                initialPage = intent.getIntExtra("SELECTED_INDEX", 0),
                onCloseRequested = ::dismiss,
                modifier = Modifier.pointerInput(Unit, CarouselSwipeHandler(this)),
            )
        }
    }

    /**
     * Closes the carousel and tells the Image plugin, which tells the page.
     */
    fun dismiss() {
        if (isFinishing) return
        finish()
        if (PluginContainer.hasBridge()) PluginContainer.imagePlugin.imageCarouselDidClose()
    }

    class CarouselSwipeHandler(private val carousel: ImageCarouselActivity) : PointerInputEventHandler {
        private fun onSwipe(activity: ImageCarouselActivity, change: PointerInputChange, dragEvent: Offset) {
            // Dismiss the carousel when a single drag step moves down by more than 75
            if (dragEvent.y > 75) {
                // Consuming the change keeps other pointer handlers from acting on the same drag
                // step.
                change.consume()

                activity.dismiss()
            }
        }

        override suspend fun PointerInputScope.invoke() {
            // Each drag step is checked on its own, so a slow downward drag never dismisses.
            detectDragGestures { pc, v ->
                onSwipe(carousel, pc, v)
            }
        }
    }
}
