/*
 * Exposes an "Image" Capacitor plugin that gathers image records sent from the web layer in JSON
 * chunks and then opens a native carousel over them. It also lets the user pick one image from the
 * device and returns it as base64. The carousel needs a set call order: prepareImageCarousel sets
 * the chunk count, then appendImageCarouselChunk adds parsed records to the shared imageList.
 * presentImageCarousel then sorts the records, hands their URLs to ImageCarouselStore and starts
 * ImageCarouselActivity at the chosen index, and imageCarouselDidClose clears that state and emits
 * an event. Picking runs from selectImage to its activity callback, sendImageToApp.
 */
package com.mellerix.mellerixApp.capacitorPlugins.image

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import carousel.ImageCarouselStore
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.mellerix.mellerixApp.imageCarousel.ImageCarouselActivity
import java.io.IOException
import kotlin.math.max
import utils.ImageUriUtils

@CapacitorPlugin(name = "Image")
class ImagePlugin : Plugin() {

    /**
     * One parsed image: its id, the URL of its largest available size, and its two sort keys,
     * section rank first and then score.
     */
    private data class ImageWithSortInfo(
        val elementId: String,
        val url: String,
        val sectionPriority: Int,
        val score: Int
    )

    /**
     * Grows across appendImageCarouselChunk calls and is emptied only by imageCarouselDidClose, so
     * presenting the carousel does not clear it.
     */
    private var imageList: MutableList<ImageWithSortInfo> = mutableListOf()
    /**
     * Set by prepareImageCarousel; while it is 0, every chunk is rejected, and
     * presentImageCarousel sets it back to 0.
     */
    private var carouselChunkLength = 0
    private var currentChunkIndex = 0

    private fun parseImageData(json: JSObject): List<ImageWithSortInfo> {
        val result = mutableListOf<ImageWithSortInfo>()

        // Each key maps to one image object; an entry lacking an id, content, content.image or a
        // non-blank URL is skipped, so the result can be shorter than the key count or empty.
        json.keys().forEach { key ->
            val imageObj = json.getJSObject(key) ?: return@forEach

            val id = imageObj.getString("id") ?: return@forEach

            val location = imageObj.getJSObject("location")
            val section = location?.getString("section")
            val sectionPriority = when (section) {
                "CANVAS" -> 0
                "INBOX" -> 1
                else -> 2
            }

            val position = location?.getJSObject("position")
            // A missing section ranks 2, and a missing score becomes Int.MIN_VALUE, which sorts
            // that image before every scored image in the same section.
            val score = position?.getInteger("score") ?: Int.MIN_VALUE

            val content = imageObj.getJSObject("content") ?: return@forEach
            val data = content.getJSObject("image") ?: return@forEach

            // Takes the first size present, in the order original, huge, large, regular.
            val url = when {
                data.has("original") -> data.getString("original")
                data.has("huge") -> data.getString("huge")
                data.has("large") -> data.getString("large")
                data.has("regular") -> data.getString("regular")
                else -> null
            }

            if (!url.isNullOrBlank()) {
                result.add(ImageWithSortInfo(id, url, sectionPriority, score))
            }
        }

        return result
    }

    @PluginMethod
    fun appendImageCarouselChunk(call: PluginCall) {
        // Check chunkIndex param
        val chunkIndex = call.getInt("chunkIndex")
        if (chunkIndex == null) {
            call.reject("Android ImagePlugin: Expected value of 'int' for 'chunkIndex'")
            return
        }

        // Check chunkIndex param is valid
        if (chunkIndex >= carouselChunkLength) {
            call.reject("Android ImagePlugin: Expected 'chunkIndex' to be < than the total chunk length")
            return
        }

        currentChunkIndex = chunkIndex

        // Check chunk param
        val chunk = call.getString("chunk")
        if (chunk == null) {
            call.reject("Android ImagePlugin: Expected value of 'string' for 'chunk'")
            return
        }

        // Check chunk can be parsed as JSON
        val chunkObj = try {
            JSObject(chunk)
        } catch (e: Exception) {
            call.reject("Android ImagePlugin: Unable to parse 'chunk' JSON into JSObject: ${e.localizedMessage}")
            return
        }

        // Check parse data model from JSON is valid
        val chunkData = parseImageData(chunkObj)

        // A chunk that yields no usable image rejects the call and leaves imageList unchanged;
        // sending the same chunk twice appends its images twice.
        if (chunkData.isEmpty()) {
            call.reject("Android ImagePlugin: Unable to parse JSObject into data")
            return
        }

        imageList.addAll(chunkData)

        call.resolve()
    }

    fun imageCarouselDidClose() {
        carouselChunkLength = 0
        currentChunkIndex = 0
        imageList = mutableListOf()
        notifyListeners("imageCarouselDidClose", null)
    }

    @PluginMethod
    fun prepareImageCarousel(call: PluginCall) {
        val totalChunks = call.getInt("totalChunks")
        if (totalChunks == null) {
            call.reject("Android ImagePlugin: Expected value of 'int' for 'totalChunks'")
            return
        }

        carouselChunkLength = totalChunks

        call.resolve()
    }

    @PluginMethod
    fun presentImageCarousel(call: PluginCall) {
        // These are reset before any check, so even a rejected present stops further chunks until
        // prepareImageCarousel is called again.
        carouselChunkLength = 0
        currentChunkIndex = 0

        if (imageList.isEmpty()) {
            call.reject("Android ImagePlugin: No image data to present")
            return
        }

        // Check currentImageId param
        val currentImageId = call.getString("currentImageId")
        if (currentImageId == null) {
            call.reject("Android ImagePlugin: Expected value of 'string' for 'currentImageId'")
            return
        }

        // Example: CANVAS with score 5, INBOX with score 1 and CANVAS with no score sort as CANVAS
        // (no score), CANVAS 5, INBOX 1.
        val orderedImages = imageList
            .sortedWith(compareBy<ImageWithSortInfo> { it.sectionPriority }.thenBy { it.score })

        val currentImageIndex = orderedImages.indexOfFirst { it.elementId == currentImageId }
        // An id that is not found gives -1, which falls back to the first image; with duplicate
        // ids, the first match wins.
        val selectedImageIndex = max(currentImageIndex, 0)

        val intent = Intent(activity, ImageCarouselActivity::class.java)
        intent.putExtra("SELECTED_INDEX", selectedImageIndex)
        // The URL list goes through ImageCarouselStore rather than the intent, and the intent
        // carries only an index into that same sorted order.
        ImageCarouselStore.setImageUrls(ArrayList(orderedImages.map { it.url }))

        activity?.startActivity(intent)

        call.resolve()
    }

    @PluginMethod
    fun selectImage(call: PluginCall) {
        // Open file picker, sending the result to sendImageToApp
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // This is the MIME data type for all image file format.
        intent.type = "image/*"

        // The picker result is delivered with this call to sendImageToApp, which is matched by
        // that method name.
        startActivityForResult(call, intent, "sendImageToApp")
    }

    @ActivityCallback
    @Throws(IOException::class)
    fun sendImageToApp(call: PluginCall, result: ActivityResult) {
        // A cancelled picker and a missing result intent are both reported as cancellation.
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            call.reject("Android ImagePlugin: Image picker cancelled")
            return
        }

        val intent = result.data
        val fullPhotoURI = intent?.data

        if (fullPhotoURI == null) {
            call.reject("Android ImagePlugin: Unable to convert image Uri to base64")
            return
        }

        val dataToReactNative = JSObject()

        // A read failure rejects the call.
        val base64String = try {
            ImageUriUtils.convertToBase64(fullPhotoURI, bridge.activity)
        } catch (e: IOException) {
            call.reject("Android ImagePlugin: Unable to convert image Uri to base64", e)
            return
        }
        val format = ImageUriUtils.getImageFormat(fullPhotoURI, context)
        dataToReactNative.put("base64string", base64String)
        dataToReactNative.put("format", format)

        call.resolve(dataToReactNative)
    }
}
