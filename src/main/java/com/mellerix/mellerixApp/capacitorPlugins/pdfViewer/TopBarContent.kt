/*
 * Shows a top bar with the stored title and a back callback that finishes the stored activity.
 * `invoke` delegates to `renderTopBar`. That method builds a new callback only when
 * `activityChanged` is true or `remembered` equals `m_2.a.a()`. Otherwise it reuses `remembered`.
 */
package com.mellerix.mellerixApp.capacitorPlugins.pdfViewer

import e0.m_2
import ui.TopBar

internal class TopBarContent(
    private val title: String,
    private val activity: PdfViewerActivity
) : Function2<m_2, Int, Unit> {

    // Function to handle back navigation
    private fun onFinishActivity(activity: PdfViewerActivity) {
        activity.finish()
    }

    private fun renderTopBar(composerObj: m_2, index: Int) {
        // Nothing to recompose: skip to the end of the group
        if (index and 0x0000000b == 0x00000002 && composerObj.w()) {
            composerObj.B()
            return
        }

        val titleText = title
        composerObj.W(-754401684)
        val activityChanged = composerObj.V(activity)
        val currentActivity = activity

        val remembered = composerObj.h()

        // Reuse the remembered back handler unless the activity changed
        val onBack = if (activityChanged || remembered == m_2.a.a()) {
            // The lambda captures `currentActivity`, so rebuilding it when the activity changes
            // keeps back navigation from finishing an earlier activity.
            val newOnBack = { onFinishActivity(currentActivity) }
            composerObj.L(newOnBack)
            newOnBack
        } else {
            remembered as Function0<Unit>
        }

        composerObj.K()

        // `onBack` is either the new lambda or the reused `remembered` value.
        TopBar(titleText, onBack, composerObj, 0x00000000, 0x00000000)
    }

    override fun invoke(p1: m_2, p2: Int) {
        return renderTopBar(p1, p2)
    }
}
