/*
 * Two stored lambdas fill a viewer container, one for the empty state and one for each page. Each
 * wraps a private render function that gets the container, the composer and a changed mask.
 */
package app.pdfviewer

import d0.r_2
import l0.m_2
import n1.s_2
import app.jalrinia.S1_2
import app.jalrinia.e_2

object PdfViewerComposables {

    val emptyContent: (e_2, r_2, Int) -> Unit =
        m_2.c(304165703, false, { pdfViewerContainer: e_2, composer: r_2, changed: Int ->
            renderEmpty(pdfViewerContainer, composer, changed)
        })

    val pageContent: (e_2, s_2, r_2, Int) -> Unit =
        m_2.c(-2071023581, false, { pdfViewerContainer: e_2, page: s_2, composer: r_2, changed: Int ->
            renderPage(pdfViewerContainer, page, composer, changed)
        })

    private fun renderEmpty(
        pdfViewerContainer: e_2,
        composer: r_2,
        num: Int,
    ) {
        var changed: Int = num
        // If the bits under 14 are clear, composer.V on the container picks 4 or 2. With num = 0
        // and V true, changed is 4, and 4 and 91 is 0, not 18, so composer.E gets true as its
        // first argument.
        if (num and 14 == 0) {
            changed = num or (if (composer.V(pdfViewerContainer)) 4 else 2)
        }
        if (composer.E(changed and 91 != 18, changed and 1)) {
            S1_2.u(pdfViewerContainer, s0.m_2.c, null, null, null, composer, changed and 14 or 48, 14)
            return
        } else {
            composer.C()
        }
    }

    private fun renderPage(
        pdfViewerContainer: e_2,
        page: s_2,
        composer: r_2,
        changed: Int,
    ) {
        var i: Int = changed
        if (changed and 14 == 0) {
            i = changed or (if (composer.V(pdfViewerContainer)) 4 else 2)
        }
        if (changed and 112 == 0) {
            // The page adds its own bits from composer.l on page.j(), 32 or 16, and only i and 126
            // is passed on to S1_2.q.
            i = i or (if (composer.l(page.j())) 32 else 16)
        }
        if (composer.E(i and 731 != 146, i and 1)) {
            S1_2.q(pdfViewerContainer, page.j(), null, 0L, 0L, false, false, composer, i and 126, 62)
        } else {
            composer.C()
        }
    }
}
