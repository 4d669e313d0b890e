/*
 * Tests the Image and ImagePresenter plugins through the bridge. Images arrive in numbered chunks,
 * are ordered by section and then by score, and open ImageCarouselActivity at the chosen image;
 * the carousel tells its page when it closes. The helpers build the image JSON that the page
 * sends, take the carousel intent the app started, and read the carousel's Compose labels. The
 * last test answers selectImage's picker with a FileProvider URI.
 */
package com.mellerix.mellerixApp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import carousel.ImageCarouselStore
import com.mellerix.mellerixApp.imageCarousel.ImageCarouselActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class ImageTest {
    /**
     * A null section is dropped, because org.json's put with null removes the key. The large URL
     * ends in the id, so the order can be read back from ImageCarouselStore.imageUrls.
     */
    private fun image(id: String, section: String?, score: Int) = JSONObject().put("id", id)
        .put("location", JSONObject().put("section", section).put("position", JSONObject().put("score", score)))
        .put("content", JSONObject().put("image", JSONObject().put("large", "http://127.0.0.1:9/$id.png")))

    /**
     * A chunk is a JSON object keyed by image id, passed to the plugin as a string rather than a
     * nested object.
     */
    private fun chunk(vararg images: JSONObject) = JSONObject().apply { images.forEach { put(it.getString("id"), it) } }.toString()

    private fun options(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }.toString()

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    private fun openedCarousel(app: AppHarness): Intent {
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(ImageCarouselActivity::class.java.name, intent.component?.className)
        return intent
    }

    @Test
    fun chunksOpenTheCarouselOrderedBySectionThenScoreOnTheChosenImage() {
        val app = AppHarness()
        // Presenting before anything has been prepared or appended is rejected.
        assertEquals("Android ImagePlugin: No image data to present", error(app.call("Image", "presentImageCarousel", options("currentImageId" to "a"))))
        app.call("Image", "prepareImageCarousel", options("totalChunks" to 2))
        // chunkIndex is required and must be an int.
        assertEquals("Android ImagePlugin: Expected value of 'int' for 'chunkIndex'", error(app.call("Image", "appendImageCarouselChunk", options("chunk" to chunk(image("a", "INBOX", 1))))))
        // An image with no location and no image URL cannot be parsed, and the whole chunk is
        // rejected.
        val unusable = JSONObject().put("x", JSONObject().put("id", "x").put("content", JSONObject())).toString()
        assertEquals("Android ImagePlugin: Unable to parse JSObject into data", error(app.call("Image", "appendImageCarouselChunk", options("chunkIndex" to 0, "chunk" to unusable))))

        app.call("Image", "appendImageCarouselChunk", options("chunkIndex" to 0, "chunk" to chunk(image("a", "INBOX", 1), image("b", "CANVAS", 9))))
        app.call("Image", "appendImageCarouselChunk", options("chunkIndex" to 1, "chunk" to chunk(image("c", null, 0), image("d", "CANVAS", 2))))
        // With totalChunks 2 the valid indexes are 0 and 1, so index 2 is rejected.
        assertEquals("Android ImagePlugin: Expected 'chunkIndex' to be < than the total chunk length",
            error(app.call("Image", "appendImageCarouselChunk", options("chunkIndex" to 2, "chunk" to chunk(image("e", null, 0))))))
        assertTrue(app.call("Image", "presentImageCarousel", options("currentImageId" to "a")).getBoolean("success"))
        // The order is CANVAS d (score 2) then b (9), then INBOX a (1), then c with no section.
        // That puts a at index 2.
        assertEquals(2, openedCarousel(app).getIntExtra("SELECTED_INDEX", -1))
        // The order comes from section and score, not from chunk order: d came in the second chunk
        // but sorts first.
        assertEquals(listOf("d", "b", "a", "c").map { "http://127.0.0.1:9/$it.png" }, ImageCarouselStore.imageUrls)

        // An id that matches no image still opens the carousel, at index 0.
        app.call("Image", "presentImageCarousel", options("currentImageId" to "unknown"))
        assertEquals(0, openedCarousel(app).getIntExtra("SELECTED_INDEX", -1))
    }

    @Test
    fun imagePresenterOpensTheCarouselFromAllImagesAndItsCloseTellsItsPage() {
        val app = AppHarness()
        // Listeners on both plugins show that the close event goes only to the plugin that opened
        // the carousel.
        val closed = app.listen("ImagePresenter", "imageCarouselDidClose")
        val imageClosed = app.listen("Image", "imageCarouselDidClose")
        val all = chunk(image("a", "INBOX", 1), image("b", "CANVAS", 9), image("c", "CANVAS", 1), image("d", null, 0))
        // ImagePresenter takes every image at once in the allImages string instead of in chunks.
        // The order is CANVAS c (1), b (9), then a, then d, so a is at index 2.
        assertTrue(app.call("ImagePresenter", "presentImageCarousel", options("currentImageId" to "a", "allImages" to all)).getBoolean("success"))
        val intent = openedCarousel(app)
        assertEquals(2, intent.getIntExtra("SELECTED_INDEX", -1))
        assertEquals(listOf("c", "b", "a", "d").map { "http://127.0.0.1:9/$it.png" }, ImageCarouselStore.imageUrls)

        // Robolectric does not launch the started intent, so the carousel is built from it here
        // and then dismissed.
        Robolectric.buildActivity(ImageCarouselActivity::class.java, intent).setup().get().dismiss()
        app.waitFor { app.answers(closed).firstOrNull() }
        assertTrue(app.answers(imageClosed).isEmpty())
    }

    /**
     * Follows the page's full sequence: prepare, each chunk in order, present at a. It then builds
     * the started carousel and idles the main looper so its Compose content exists before labels
     * are read.
     */
    private fun present(app: AppHarness, vararg chunks: String): ImageCarouselActivity {
        app.call("Image", "prepareImageCarousel", options("totalChunks" to chunks.size))
        chunks.forEachIndexed { i, chunk -> app.call("Image", "appendImageCarouselChunk", options("chunkIndex" to i, "chunk" to chunk)) }
        app.call("Image", "presentImageCarousel", options("currentImageId" to "a"))
        val carousel = Robolectric.buildActivity(ImageCarouselActivity::class.java, openedCarousel(app)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return carousel
    }

    /**
     * Each node's value for the property, joined into one string, for the nodes that have it.
     */
    private fun <T : List<*>> labels(carousel: Activity, property: SemanticsPropertyKey<T>) =
        semantics(carousel).mapNotNull { it.config.getOrNull(property)?.joinToString() }

    @Test
    fun carouselShowsItsPageCountAndEveryWayOfClosingTellsThePage() {
        val app = AppHarness()
        val closed = app.listen("Image", "imageCarouselDidClose")
        val first = present(app, chunk(image("a", "INBOX", 1), image("b", "INBOX", 2)), chunk(image("c", "INBOX", 3)))
        // Three images arrive over two chunks. a has the lowest score in the shared section, so it
        // comes first and the counter reads 1 of 3.
        assertTrue("1 of 3" in labels(first, SemanticsProperties.Text))
        // Sorted so the check does not depend on the order of nodes in the layout.
        assertEquals(listOf("Close", "Download", "Share"), labels(first, SemanticsProperties.ContentDescription).sorted())

        // The system Back closes it as Close does: the page hears it and the next carousel starts empty.
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        app.waitFor { app.answers(closed).firstOrNull() }
        val second = present(app, chunk(image("a", "CANVAS", 1)))
        assertTrue("1 of 1" in labels(second, SemanticsProperties.Text))
        assertEquals(listOf("http://127.0.0.1:9/a.png"), ImageCarouselStore.imageUrls)

        // Finds Close by its content description. click climbs to a clickable parent if the icon
        // node has no click action of its own.
        click(semantics(second).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Close") == true })
        assertTrue(second.isFinishing)
        // A second close event arrives on the same listener, one for each carousel.
        app.waitFor { app.answers(closed).getOrNull(1) }
    }

    /** The picker selectImage started, once the method has returned on Capacitor's plugin thread. */
    private fun picker(app: AppHarness) = app.waitFor { shadowOf(app.activity).nextStartedActivityForResult }
        .also { CountDownLatch(1).apply { app.activity.bridge.execute(::countDown) }.await() }

    @Test
    fun selectImageAnswersBase64AndFormatAndACancelledPickRejects() {
        val app = AppHarness()
        // Maps png to image/png in Robolectric's MimeTypeMap, so a type can be found for the
        // picked file's name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // The three bytes 1, 2 and 3 encode as AQID in Base64.
        val file = File(app.activity.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // getUriForFile needs a provider registered under this authority, and the file must lie
        // under one of its paths.
        val uri = FileProvider.getUriForFile(app.activity, "com.mellerix.mellerixApp.fileprovider", file)

        // Uses post rather than call, because the answer comes only after the picker returns, and
        // the test must answer the picker first.
        val picked = app.post("Image", "selectImage")
        val pick = picker(app)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Returns RESULT_OK with the file's content URI as the picked data.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val data = app.waitFor { app.answers(picked).firstOrNull() }.getJSONObject("data")
        assertEquals("AQID", data.getString("base64string"))
        assertEquals("png", data.getString("format"))

        val cancelled = app.post("Image", "selectImage")
        val second = picker(app)
        // A cancelled result with no data rejects the pending call.
        shadowOf(app.activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Android ImagePlugin: Image picker cancelled", error(app.waitFor { app.answers(cancelled).firstOrNull() }))
    }
}
