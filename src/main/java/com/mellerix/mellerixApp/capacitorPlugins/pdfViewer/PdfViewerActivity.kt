/*
 * Downloads the PDF named by the "pdfUrl" extra into the cache, renders every page to a bitmap off
 * the main thread, and shows the pages in a scrolling column. The layout is set first and observes
 * two Compose state fields, pages and error, which the loading coroutine fills in. So the title
 * bar shows at once, and the pages or a message appear once loading ends.
 */
package com.mellerix.mellerixApp.capacitorPlugins.pdfViewer

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.extensions.toFileName
import app.helpers.Logger
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the PDF at the "pdfUrl" extra, page under page, below a title bar whose back action closes
 * the screen.
 */
class PdfViewerActivity : ComponentActivity() {
    /**
     * Empty until every page is rendered; the coroutine then replaces the whole list in one
     * assignment.
     */
    private var pages by mutableStateOf<List<Bitmap>>(emptyList())
    /**
     * Stays null unless the download or rendering throws; it then holds the message shown above
     * the empty list.
     */
    private var error by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the URL is empty, so URL("") throws and the screen ends up showing the
        // error text.
        val pdfUrl = intent.getStringExtra("pdfUrl") ?: ""

        setContent {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(WindowInsets.safeDrawing.asPaddingValues()),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFE6E8EA)).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // finish closes this screen and returns to whatever started it.
                    TextButton(onClick = { finish() }) { Text("Back") }
                    // The title is the URL's file name: ".../docs/report.pdf?v=2" shows as
                    // "report.pdf".
                    Text(
                        text = pdfUrl.toFileName(),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color(0xFF333333),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                error?.let { Text(it, color = Color(0xFF333333), modifier = Modifier.padding(16.dp)) }
                LazyColumn(modifier = Modifier.fillMaxSize().background(Color.Gray)) {
                    itemsIndexed(pages) { index, page ->
                        Image(
                            bitmap = page.asImageBitmap(),
                            contentDescription = "Page ${index + 1}",
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier.fillMaxWidth().padding(4.dp),
                        )
                    }
                }
            }
        }

        // lifecycleScope cancels this load if the activity is destroyed. withContext moves the
        // network read and rendering onto the IO pool, and the state write happens after it
        // returns to the main thread.
        lifecycleScope.launch {
            try {
                pages = withContext(Dispatchers.IO) { renderPages(download(pdfUrl)) }
            } catch (e: Exception) {
                // Any Exception from the download, parsing or rendering ends here, and nothing is
                // retried.
                Logger.error("PdfViewerActivity", "Unable to show the PDF at $pdfUrl", e)
                error = "Unable to show this PDF."
            }
        }
    }

    private fun download(pdfUrl: String): File {
        // There is a single fixed cache file, so each opened PDF overwrites the previous download.
        val file = File(cacheDir, "viewer.pdf")
        // use closes both streams, even when the copy throws.
        URL(pdfUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /**
     * Each page drawn to the screen's width with PdfBox-Android.
     */
    private fun renderPages(file: File): List<Bitmap> {
        // PdfBox-Android needs its resources initialised with a Context before it loads a
        // document.
        PDFBoxResourceLoader.init(applicationContext)
        return PDDocument.load(file).use { document ->
            val renderer = PDFRenderer(document)
            (0 until document.numberOfPages).map { index ->
                renderer.renderImage(index, resources.displayMetrics.widthPixels / document.getPage(index).mediaBox.width)
            }
        }
    }
}
