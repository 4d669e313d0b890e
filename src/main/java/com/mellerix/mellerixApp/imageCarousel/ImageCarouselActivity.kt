package com.mellerix.mellerixApp.imageCarousel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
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
        // The system Back closes the carousel as its Close button does.
        onBackPressedDispatcher.addCallback(this) { dismiss() }
    }

    /**
     * Closes the carousel and tells the plugin that opened it (Image unless named otherwise),
     * which tells the page.
     */
    fun dismiss() {
        if (isFinishing) return
        finish()
        if (!PluginContainer.hasBridge()) return
        if (intent.getStringExtra(OPENED_BY) == "ImagePresenter") PluginContainer.imagePresenterPlugin.imageCarouselDidClose()
        else PluginContainer.imagePlugin.imageCarouselDidClose()
    }

    companion object {
        const val OPENED_BY = "OPENED_BY"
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
