/*
 * Tests ImageShare under Robolectric with native graphics. Sharing copies the image into the cache
 * and sends it through a chooser as a FileProvider content URI. A download whose DownloadManager
 * entry is removed lets enqueueDownload return.
 */
package com.mellerix.mellerixApp

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import app.helpers.ImageShare
import com.mellerix.mellerixApp.imageCarousel.ImageCarouselActivity
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MellerixTestRunner

// Coil decodes with ImageDecoder, which needs Robolectric's native graphics.
@RunWith(MellerixTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageShareTest {
    @Test
    fun shareSendsThePngThroughTheFileProvider() {
        // The activity is only created, not started, because the test needs a context that can
        // start activities, not a visible screen.
        val activity = Robolectric.buildActivity(ImageCarouselActivity::class.java).create().get()
        val source = File(activity.cacheDir, "source.png")
        // Writes a real 4 by 4 PNG so the decoder has a valid image to read.
        source.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A file URI is passed, and runBlocking waits for the share to finish before the chooser
        // is read.
        runBlocking { ImageShare.shareImage(activity, source.toURI().toString()) }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        @Suppress("DEPRECATION")
        assertEquals("content://com.mellerix.mellerixApp.fileprovider/cache/image.png", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        // The copy in the cache must not be empty.
        assertFalse(File(activity.cacheDir, "image.png").length() == 0L)
    }

    @Test
    fun aDownloadThatIsRemovedIsNoLongerPolled() {
        val activity = Robolectric.buildActivity(ImageCarouselActivity::class.java).create().get()
        val downloads = activity.getSystemService(DownloadManager::class.java)!!
        // Runs on its own thread because the call does not return while its download is still
        // pending.
        val download = thread { runBlocking { ImageShare.enqueueDownload(activity, "http://127.0.0.1:9/a.png") } }
        // Waits up to 300 rounds of 10 ms, about three seconds, for the request to be enqueued.
        repeat(300) { if (shadowOf(downloads).requestCount == 0) Thread.sleep(10) }
        assertEquals(1, downloads.remove(0)) // the first id Robolectric gives
        // Once its entry is gone, polling must stop, so the thread ends within five seconds.
        download.join(5000)
        assertFalse(download.isAlive)
    }
}
