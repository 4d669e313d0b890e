package com.mellerix.mellerixApp.imageCarousel

import androidx.activity.ComponentActivity
import pointerinput.PointerInputChange
import pointerinput.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import gestures.detectSwipeGestures
import geometry.Velocity

class ImageCarouselActivity : ComponentActivity() {
    class CarouselSwipeHandler(private val carousel: ImageCarouselActivity) : PointerInputEventHandler {
        private fun onSwipe(activity: ImageCarouselActivity, change: PointerInputChange, dragEvent: Velocity) {
            // Dismiss the carousel when a single drag step moves down by more than 75
            if (dragEvent.y > 75) {
                // Consuming the change keeps other pointer handlers from acting on the same drag
                // step.
                change.consume()

                activity.dismiss()
            }
        }

        override suspend fun invoke(pointerInputScope: PointerInputScope) {
            // Each velocity step is checked on its own, so a slow downward drag never dismisses.
            detectSwipeGestures(pointerInputScope) { pc, v ->
                onSwipe(carousel, pc, v)
            }
        }
    }
}
