/*
 * Checks small public helpers without the app harness: ThreadUtils.startThread settings, analytics
 * JSON that leaves out empty values, Encoding.forName fallbacks, ThrowableSummary text, Result
 * equality and accessors, Environment's serial names, and ContextMenuColors equality.
 */
package publiccalls

import androidx.compose.ui.graphics.Color
import app.analytics.IngestionMetadata
import app.analytics.TrackingPlan
import app.helpers.ThrowableSummary
import app.network.Result
import config.Environment
import contextmenu.ContextMenuColors
import fileio.Encoding
import fileio.FileType
import fileio.IONFILEReadInChunksOptions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.MellerixTestRunner
import thread.ThreadUtils

@RunWith(MellerixTestRunner::class)
class PublicCallsTest {
    @Test
    fun startThreadAppliesItsSettingsBeforeStarting() {
        // The latch shows that the body ran, and await gives up after 5 seconds instead of
        // hanging.
        val ran = CountDownLatch(1)
        val loader = object : ClassLoader() {}
        val thread = ThreadUtils.startThread(daemon = true, name = "worker", priority = 3, loader = loader) { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertTrue(thread.isDaemon)
        assertEquals("worker", thread.name)
        assertEquals(3, thread.priority)
        assertSame(loader, thread.contextClassLoader)

        // start = false returns the thread unstarted, still NEW, with the caller's priority as its
        // default.
        val idle = ThreadUtils.startThread(start = false) {}
        assertEquals(Thread.State.NEW, idle.state)
        assertEquals(Thread.currentThread().priority, idle.priority)
    }

    @Test
    fun trackingJsonLeavesOutEmptyValues() {
        val metadata = IngestionMetadata("ios-sdk", "").toJson()
        // The empty version gets no key at all, so only source_name is written.
        assertEquals("""{"source_name":"ios-sdk"}""", metadata.toString())
        // Decoding and encoding again keeps the value absent.
        assertNull(IngestionMetadata.fromJson(metadata).toJson().opt("source_version"))

        val plan = TrackingPlan("main", null, "3", "v-1").toJson()
        // The null argument gets no key, which leaves three keys.
        assertEquals(setOf("branch", "version", "versionId"), plan.keys().asSequence().toSet())
        // A round trip through the string form gives the same JSON text.
        assertEquals(plan.toString(), TrackingPlan.fromJson(JSONObject(plan.toString())).toJson().toString())
    }

    @Test
    fun encodingFallsBackToBase64OrTheDefaultCharset() {
        // A null or blank name gives Base64, and a known charset name gives that charset.
        assertSame(Encoding.Base64, Encoding.forName(null))
        assertSame(Encoding.Base64, Encoding.forName("  "))
        assertEquals(Encoding.WithCharset(Charsets.ISO_8859_1), Encoding.forName("ISO-8859-1"))
        // An unknown charset name falls back to UTF-8 rather than throwing.
        assertEquals(Encoding.WithCharset(Charsets.UTF_8), Encoding.forName("no-such-charset"))
        // Options and file types are compared by value.
        assertEquals(IONFILEReadInChunksOptions(Encoding.Base64, 0), IONFILEReadInChunksOptions(Encoding.Base64, 0))
        assertNotEquals(FileType.File("text/plain"), FileType.File("image/png"))
    }

    @Test
    fun throwableSummaryAndResultKeepWhatTheyAreGiven() {
        // Worked case: the class's simple name, a colon, then the message with the newline and the
        // spaces after it collapsed into one space.
        assertEquals("IllegalStateException: disk full", ThrowableSummary.summarize(IllegalStateException("disk\n   full")))
        // An anonymous subclass with no message is summarised as just Throwable.
        assertEquals("Throwable", ThrowableSummary.summarize(object : Exception() {}))
        val error = IllegalStateException("x")
        // Failures holding the same exception are equal.
        assertEquals(Result.Failure(error), Result.Failure(error))
        assertEquals(error, Result.Failure(error).exceptionOrNull())
        assertEquals("v", Result.Success("v").getOrNull())
    }

    @Test
    fun environmentUsesItsSerialNames() {
        // Local encodes as development, and staging decodes to Staging, so the JSON names differ
        // from the Kotlin names.
        assertEquals("\"development\"", Json.encodeToString(Environment.serializer(), Environment.Local))
        assertEquals(Environment.Staging, Json.decodeFromString(Environment.serializer(), "\"staging\""))
    }

    @Test
    fun contextMenuColorsCompareByAllFiveColours() {
        // Only the fifth colour varies, so the checks show it takes part in equals and hashCode.
        fun colors(disabledIcon: Color) = ContextMenuColors(Color.White, Color.Black, Color.Gray, Color.LightGray, disabledIcon)
        assertEquals(colors(Color.Red), colors(Color.Red))
        assertEquals(colors(Color.Red).hashCode(), colors(Color.Red).hashCode())
        assertFalse(colors(Color.Red) == colors(Color.Blue))
    }
}
