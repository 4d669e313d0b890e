/*
 * Checks the PDF viewer round trip. A loopback HTTP server serves a PDF built with PdfBox, and the
 * PDFViewer plugin starts PdfViewerActivity for a result, passing the URL. The test runs that
 * activity until both pages load, taps Back, and hands the result back so the page receives
 * pdfViewerClosed. The server is stopped in finally, even when an assert fails.
 */
package com.mellerix.mellerixApp

import android.app.Activity
import android.os.Looper
import com.mellerix.mellerixApp.capacitorPlugins.pdfViewer.PdfViewerActivity
import com.sun.net.httpserver.HttpServer
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class PdfViewerTest {
    /** Serves a two-page PDF made here from this machine. */
    private fun servePdf(): HttpServer {
        // Two blank pages are saved into memory, so the viewer's page count can be checked as
        // exactly 2.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(out) } }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back later from
        // server.address.port.
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The content length is sent before the body, and the body is exactly the PDF bytes.
            createContext("/plan.pdf") { it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { body -> body.write(pdf) } }
            start()
        }
    }

    @Test
    fun presentOpensTheViewerOnThePdfAndClosingItTellsThePage() {
        val server = servePdf()
        try {
            val app = AppHarness()
            val closed = app.listen("PDFViewer", "pdfViewerClosed")
            val url = "http://127.0.0.1:${server.address.port}/plan.pdf"
            // Without pdfUrl the call answers with success false.
            assertFalse(app.call("PDFViewer", "presentPDFViewer").getBoolean("success"))
            assertTrue(app.call("PDFViewer", "presentPDFViewer", """{"pdfUrl":"$url"}""").getBoolean("success"))
            val opened = shadowOf(app.activity).nextStartedActivityForResult
            assertEquals(PdfViewerActivity::class.java.name, opened.intent.component?.className)
            assertEquals(url, opened.intent.getStringExtra("pdfUrl"))

            val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, opened.intent).setup().get()
            // pages is a Compose State held through a Kotlin property delegate, so reflection
            // reads the pages$delegate field and then its value.
            val pages = PdfViewerActivity::class.java.getDeclaredField("pages\$delegate").apply { isAccessible = true }
            // takeIf keeps the wait going until the list holds both pages.
            app.waitFor { ((pages.get(viewer) as androidx.compose.runtime.State<*>).value as List<*>).takeIf { it.size == 2 } }
            val nodes = semantics(viewer)
            // The title shows plan.pdf, the last path segment of the URL.
            assertTrue(nodes.any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "plan.pdf" })
            click(nodes.first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Back" })
            // Tapping Back must finish the viewer.
            assertTrue(viewer.isFinishing)
            // The viewer's result code is passed to the caller's shadow by hand, and the main
            // looper is then idled so the result callback runs.
            shadowOf(app.activity).receiveResult(opened.intent, shadowOf(viewer).resultCode, null)
            shadowOf(Looper.getMainLooper()).idle()
            app.waitFor { app.answers(closed).firstOrNull() }
        } finally {
            server.stop(0)
        }
    }
}
