/*
 * Controls a viewer page inside a WebView by calling named JavaScript functions on it.
 * `setScrollbarsEnabled` applies one flag both to the native WebView scrollbars and, through
 * `setViewerScrollbar`, to the page. `passwordDialog` sends the page's password-dialog calls
 * through the same WebView. The toolbar, zoom, viewer-state and settings classes hold private
 * boolean flags that all start as true.
 */
package webview

import F9.l_2
import android.webkit.WebView
import app.javascript.callFunction
import app.javascript.callJavascript
import app.javascript.quoteIdentifier

class WebViewController(private val webView: WebView) {

    private val toolbarFlags: ToolbarFlags = ToolbarFlags()
    private val zoomFlags: ZoomFlags = ZoomFlags()
    private val viewerState: ViewerState = ViewerState()
    private val viewerSettings: ViewerSettings = ViewerSettings()

    /**
     * It is created once per controller. Because it is an inner class, its calls reach this
     * controller's `webView`.
     */
    val passwordDialog: PasswordDialogHandler = PasswordDialogHandler()

    private var scrollbarsEnabled: Boolean = true

    /**
     * Set enabled on WebViewController. This will be reflected in both
     * control of the WebView scrollbars, as well as the viewer scrollbar.
     */
    fun setScrollbarsEnabled(enabled: Boolean): Unit {
        scrollbarsEnabled = enabled
        webView.isVerticalScrollBarEnabled = scrollbarsEnabled
        webView.isHorizontalScrollBarEnabled = scrollbarsEnabled
        // The page receives the same stored value as the native scrollbars, so the two stay the
        // same after every call.
        webView.callJavascript(callFunction("setViewerScrollbar", arrayOf(scrollbarsEnabled)))
    }

    inner class PasswordDialogHandler {

        fun cancelPasswordDialog() {
            webView.callJavascript(callFunction("cancelPasswordDialog", arrayOf()))
        }

        fun requestLabelText(callback: l_2) {
            // The callback goes to `callFunction` together with an empty argument list. This
            // method returns nothing itself.
            webView.callJavascript(callFunction("getLabelText", arrayOf(), callback))
        }

        fun submitPassword(password: String) {
            // The password goes through `quoteIdentifier` before it is placed in the call. The
            // boolean in `setViewerScrollbar` is passed without this step.
            webView.callJavascript(callFunction("submitPassword", arrayOf(password.quoteIdentifier())))
        }
    }

    /**
     * Each toolbar flag starts as true and can only be changed inside this class.
     */
    inner class ToolbarFlags {
        private var showToolbar: Boolean = true
        private var showMenu: Boolean = true
        private var showTitle: Boolean = true
        private var showProgress: Boolean = true
    }

    /**
     * The zoom actions each have their own private flag, and all of them start as true.
     */
    inner class ZoomFlags {
        private var zoomIn: Boolean = true
        private var zoomOut: Boolean = true
        private var zoomReset: Boolean = true
        private var zoomFit: Boolean = true
    }

    inner class SearchOptions {
        private var showResults: Boolean = true
        private var matchCase: Boolean = true
        private var wholeWord: Boolean = true
        private var wrapAround: Boolean = true
    }

    /**
     * Each ViewerState creates its own SearchOptions when it is created, so search options are
     * never shared between states.
     */
    inner class ViewerState {
        private var searchVisible: Boolean = true
        private val searchOptions: SearchOptions = SearchOptions()
        private var thumbnailsVisible: Boolean = true
    }

    /**
     * Every viewer permission starts as true. Because the flags are private, only code inside this
     * class can change them.
     */
    inner class ViewerSettings {
        private var allowZoom: Boolean = true
        private var allowPrint: Boolean = true
        private var allowSave: Boolean = true
        private var allowShare: Boolean = true
        private var allowRotate: Boolean = true
        private var allowSelect: Boolean = true
        private var allowCopy: Boolean = true
        private var allowSearch: Boolean = true
        private var allowAnnotate: Boolean = true
        private var allowBookmarks: Boolean = true
        private var allowOutline: Boolean = true
        private var allowThumbnails: Boolean = true
        private var allowFormFill: Boolean = true
        private var allowScripts: Boolean = true
        private var allowMedia: Boolean = true
        private var allowLinks: Boolean = true
        private var allowFullscreen: Boolean = true
    }
}
