/*
 * Opens PdfViewerActivity for a URL sent from JavaScript and emits "pdfViewerClosed" when that
 * activity returns. The launcher is created in load, and presentPDFViewer depends on load having
 * run first.
 */
package com.mellerix.mellerixApp.capacitorPlugins.pdfViewer

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "PDFViewer")
class PdfViewerPlugin : Plugin() {
    private var launcher : ActivityResultLauncher<Intent>? = null

    @PluginMethod
    fun presentPDFViewer(call: PluginCall) {
        val pdfUrl = call.getString("pdfUrl")
            ?: run {
                call.reject("Android PdfViewerPlugin: Expected value of 'string' for 'pdfUrl'")
                return
            }

        val intent = Intent(activity, PdfViewerActivity::class.java)
        intent.putExtra("pdfUrl", pdfUrl)
        // With a null launcher no viewer opens, yet call.resolve() still runs.
        launcher?.launch(intent)
        call.resolve()
    }

    override fun load() {
        super.load()

        // Listen for the pdf viewer closing
        launcher = getActivity().registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // This fires with no data for every return, whatever the result code or intent.
            notifyListeners("pdfViewerClosed", null)
        }
    }
}
