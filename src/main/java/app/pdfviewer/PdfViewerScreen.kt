/*
 * Builds a screen state from the URL with h_2.a and hands it to S1_2.v, together with the shared
 * empty and page lambdas and a toolbar lambda that runs renderViewer with the optional provider.
 * Afterwards it registers a restart that calls showPdf again with the same arguments.
 */
package app.pdfviewer

import androidx.compose.foundation.layout.a2_2
import d0.p1_2
import d0.r_2
import l0.m_2
import o5.g_2
import o5.h_2
import app.jalrinia.S1_2
import app.jalrinia.f_2

fun showPdf(
    url: String,
    provider: (() -> Unit)?,
    parentComposer: r_2,
    num1: Int,
    defaults: Int
) {
    var initWithUrl = provider
    val composer: r_2 = parentComposer.r(-1961796842)
    var changed: Int = num1
    if (num1 and 14 == 0) {
        changed = num1 or (if (composer.V(url)) 4 else 2)
    }
    // Bit 2 of the defaults mask means the provider was left out
    val providerDefaulted = defaults and 2
    if (providerDefaulted != 0) {
        // A left-out provider sets 48 outright and skips composer.n, so its bits do not depend on
        // the lambda.
        changed = changed or 48
    } else if (num1 and 112 == 0) {
        changed = changed or (if (composer.n(initWithUrl)) 32 else 16)
    }
    if (!(composer.E((changed and 91 != 18), changed and 1))) {
        composer.C()
    } else {
        if (providerDefaulted != 0) {
            // The provider is replaced by null only on this path, and the restart lambda below
            // captures that null.
            initWithUrl = null
        }
        val pdfScreen: g_2 = h_2.a(url, null, 0L, composer, changed and 14, 6)
        val composables = PdfViewerComposables
        val emptyContent = composables.emptyContent
        val previewProvider = initWithUrl

        S1_2.v(
            pdfScreen,
            emptyContent,
            m_2.e(-1914887, true, { pdfViewerContainer: f_2, toolbarComposer: r_2, toolbarChanged: Int ->
                renderViewer(previewProvider, pdfViewerContainer, toolbarComposer, toolbarChanged)
            }, composer, 54),
            composables.pageContent,
            null,
            a2_2.l(s0.m_2.c),
            composer,
            g_2.w or 3504,
            16
        )
    }
    // Lets the runtime recompose this call with the same arguments
    val updateScope = composer.y()
    if (updateScope != null) {
        val previewProvider = initWithUrl
        updateScope.a { scopeComposer: r_2, _: Int ->
            showPdf(url, previewProvider, scopeComposer, p1_2.a(num1 or 1), defaults)
        }
    }
}

private fun renderViewer(
    initWithUrl: (() -> Unit)?,
    p1: f_2,
    p2: r_2,
    num: Int
) {
    var changed: Int = num
    if (num and 14 == 0) {
        changed = num or (if (p2.V(p1)) 4 else 2)
    }
    if (p2.E((changed and 91 != 18), changed and 1)) {
        // Only the container, an empty string and the provider are passed; the mask combines
        // f_2.b, 48 and the low bits of num.
        S1_2.s(
            p1, "", null, null, initWithUrl, null,
            null, null, false, null, null, p2,
            f_2.b or 48 or (changed and 14), 0, 1014
        )
    } else {
        p2.C()
    }
}
