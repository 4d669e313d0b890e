package com.mellerix.mellerixApp.capacitorPlugins.pdfViewer

import b0.r3_2
import e0.m_2
import m0.h_2

/**
 * Holds only the title and activity. Each render that isn't skipped wraps a new TopBarContent
 * built from them, so the top bar reads their current values.
 */
internal class ScreenContent(
    private val title: String,
    private val activity: PdfViewerActivity
) : Function2<m_2, Int, Unit> {

    private fun renderContent(
        composer: m_2,
        changed: Int
    ) {
        // Nothing to recompose: skip to the end of the group
        if (changed and 0x0000000bL.toInt() == 0x00000002 && composer.w()) {
            composer.B()
            return
        }

        // Wraps the top bar content in the themed container
        r3_2.g(
            null,
            null,
            null,
            h_2.e(
                263299674,
                true,
                TopBarContent(title, activity),
                composer,
                54
            ),
            composer,
            3072,
            7
        )
    }

    override fun invoke(p1: m_2, p2: Int) {
        return renderContent(p1, p2)
    }
}
