/*
 * Turns a JSON string of page images into an ordered list of URLs and opens the native carousel at
 * the image the caller asked for. presentImageCarousel validates the call and parses the JSON.
 * parseImageDataAndSort keeps the usable images and orders them by section and then score. The
 * URLs go to ImageCarouselStore before ImageCarouselActivity starts, and the index passed in the
 * intent refers to that same list. imageCarouselDidClose reports closing to JavaScript as a
 * separate event.
 */
package com.mellerix.mellerixApp.capacitorPlugins.image

import android.content.Intent
import carousel.ImageCarouselStore
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.mellerix.mellerixApp.imageCarousel.ImageCarouselActivity
import kotlin.math.max

@CapacitorPlugin(name = "ImagePresenter")
class ImagePresenterPlugin : Plugin() {

    /**
     * Sort keys for one image: sectionPriority is 0 for CANVAS, 1 for INBOX and 2 for any other or
     * missing section.
     */
    data class ImageWithSortInfo(
        val elementId: String,
        val url: String,
        val sectionPriority: Int,
        val score: Int
    )

    /**
     * Skips any entry that lacks an object, an "id", "content" or "content.image", and drops
     * entries with no non-blank URL; the result is in ascending section, then score order.
     */
    private fun parseImageDataAndSort(allImagesData: JSObject): List<ImageWithSortInfo> {
        val imagesWithSectionPriority = mutableListOf<ImageWithSortInfo>()

        for (key in allImagesData.keys()) {
            val imageData = allImagesData.getJSObject(key) ?: continue
            val elementId = imageData.getString("id") ?: continue
            val location = imageData.getJSObject("location")

            val section = location?.getString("section")
            val sectionPriority = when (section) {
                "CANVAS" -> 0
                "INBOX" -> 1
                else -> 2
            }

            // A missing score becomes Int.MIN_VALUE, so that image sorts before every scored image
            // in its section.
            val score = location?.getJSObject("position")?.getInteger("score")
                ?: Int.MIN_VALUE

            val content = imageData.getJSObject("content") ?: continue
            val imageContent = content.getJSObject("image") ?: continue

            // Prefer the largest available rendition of the image
            val imageUrl = when {
                imageContent.has("original") -> imageContent.getString("original")
                imageContent.has("huge") -> imageContent.getString("huge")
                imageContent.has("large") -> imageContent.getString("large")
                imageContent.has("regular") -> imageContent.getString("regular")
                else -> null
            }

            // The first key present wins, so an "original" that is blank drops the image instead
            // of falling back to "huge".
            if (!imageUrl.isNullOrBlank()) {
                imagesWithSectionPriority.add(
                    ImageWithSortInfo(
                        elementId = elementId,
                        url = imageUrl,
                        sectionPriority = sectionPriority,
                        score = score
                    )
                )
            }
        }

        val comparator =
            SectionThenScoreComparator(
                SectionPriorityComparator()
            )

        /**
         * sortedWith is stable, so images with equal section and score keep the iteration order of
         * allImagesData.keys().
         */
        return imagesWithSectionPriority.sortedWith(comparator)
    }

    @PluginMethod
    fun presentImageCarousel(call: PluginCall) {
        val currentImageId = call.getString("currentImageId") ?: run {
            call.reject("Android ImagePresenterPlugin: Expected value of 'string' for 'currentImageId'")
            return
        }
        val allImagesJsonString = call.getString("allImages") ?: run {
            call.reject("Android ImagePresenterPlugin: Expected value of 'string' for 'allImages'")
            return
        }

        val allImagesData: JSObject
        try {
            allImagesData = JSObject(allImagesJsonString)
        } catch (e: Exception) {
            call.reject("Android ImagePresenterPlugin: Unable to parse 'allImages' JSON")
            return
        }

        val sortedImagesForCarousel = parseImageDataAndSort(allImagesData)

        // indexOfFirst gives -1 when the id is absent or the list is empty; max then clamps it to
        // 0, opening the first image.
        val currentImageIndex =
            sortedImagesForCarousel.indexOfFirst { it.elementId == currentImageId }
        val selectedIndex = max(currentImageIndex, 0)

        val intent = Intent(activity, ImageCarouselActivity::class.java).apply {
            putExtra("SELECTED_INDEX", selectedIndex)
            // The carousel tells this plugin, not the Image plugin, when it closes.
            putExtra(ImageCarouselActivity.OPENED_BY, pluginHandle.id)
        }

        // The list order must match the sort above, or SELECTED_INDEX would point at a different
        // image.
        ImageCarouselStore.setImageUrls(ArrayList(sortedImagesForCarousel.map { it.url }))
        activity?.startActivity(intent)

        // Resolves as soon as the activity is launched, without waiting for the carousel to close.
        call.resolve()
    }

    /**
     * Sends "imageCarouselDidClose" to JavaScript listeners with no payload.
     */
    fun imageCarouselDidClose() {
        notifyListeners(
            "imageCarouselDidClose",
            null
        )
    }
}
