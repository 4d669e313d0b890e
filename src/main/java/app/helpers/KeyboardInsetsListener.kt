/*
 * Watches the activity's window insets to report soft keyboard show and hide events, with their
 * heights in dp, to the keyboard plugin. It also remembers the last keyboard height per
 * orientation and whether a bottom navigation bar was present. Inset dispatch drives "will" events
 * and records the height in a field. The animation end callback then reads that field for "did"
 * events. The listeners are installed on the decor view when the class is built.
 */
package app.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import app.extensions.pxToDp

class KeyboardInsetsListener(private val activity: Activity) {

    /**
     * All insets are read from and all listeners attached to this view.
     */
    private val decorView = activity.window.decorView
    /**
     * Last keyboard bottom inset in pixels. onApplyInsets writes it, and onEnd reads it for
     * keyboardDidShow.
     */
    private var bottomInset = 0

    private fun hasLandscape() = activity.getResources()
        .getConfiguration()
        .orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Checks the landscape key or the portrait key, depending on the orientation at the time of
     * reading.
     */
    val hasSavedKeyboardHeight get() = when (hasLandscape()) {
        true -> PrefsStore.contains(activity.application, SecretsKey.DefaultLandscapeKeyboardHeight)
        false -> PrefsStore.contains(activity.application, SecretsKey.DefaultPortraitKeyboardHeight)
    }

    /**
     * Height in pixels as stored by onApplyInsets, or 0 when nothing has been saved for the
     * current orientation.
     */
    val savedKeyboardHeight get() = when (hasLandscape()) {
        true -> PrefsStore.getInteger(activity.application, SecretsKey.DefaultLandscapeKeyboardHeight) ?: 0
        false -> PrefsStore.getInteger(activity.application, SecretsKey.DefaultPortraitKeyboardHeight) ?: 0
    }

    /**
     * Returns true whenever a view has focus, even if the input method service could not be
     * obtained.
     */
    fun hideKeyboard(): Boolean {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        activity.currentFocus?.let {
            imm?.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            return true
        }

        return false
    }

    fun showKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        imm?.showSoftInput(
            activity.currentFocus,
            0
        )
    }

    init {
        decorView.setOnApplyWindowInsetsListener { v, insets -> onApplyInsets(v, insets) }

        // Dispatch mode 0 (DISPATCH_MODE_STOP) keeps the animation callback from being passed on
        // to child views.
        ViewCompat.setWindowInsetsAnimationCallback(
            decorView,
            object : WindowInsetsAnimationCompat.Callback(0) {
                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    super.onEnd(animation)

                    // Visibility is checked again at the end of the animation, so a show that was
                    // reversed midway is reported as a hide.
                    val imeVisible = ViewCompat
                        .getRootWindowInsets(decorView)
                        ?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

                    if (imeVisible) {
                        PluginContainer.mnKeyboardPlugin.onKeyboardEvent(
                            "keyboardDidShow",
                            bottomInset.pxToDp(activity.baseContext)
                        )

                        return
                    }

                    // The hide event always reports height 0, unlike keyboardWillHide, which
                    // passes the current inset.
                    PluginContainer.mnKeyboardPlugin.onKeyboardEvent("keyboardDidHide", 0)
                }

                // Insets are returned unchanged; no per-frame work is done during the animation.
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: List<WindowInsetsAnimationCompat>
                ) = insets
            }
        )
    }

    private fun onApplyInsets(
        v: View,
        insets: WindowInsets
    ): WindowInsets {
        // From Android R on, this is the IME inset alone. Before R, the whole bottom system window
        // inset is used, which can include the navigation bar.
        val bottomInset =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.ime()).bottom
            else
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom

        // Visibility comes from the decor view's root insets, not from the insets passed in.
        val imeVisible = ViewCompat
            .getRootWindowInsets(decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

        // Stored before any event so the later onEnd can report the same height.
        this.bottomInset = bottomInset

        if (imeVisible) {
            PluginContainer.mnKeyboardPlugin.onKeyboardEvent(
                "keyboardWillShow",
                bottomInset.pxToDp(activity.baseContext)
            )

            // Remember the keyboard height for the current orientation
            if (hasLandscape()) {
                val savedKeyboardHeight = PrefsStore.getInteger(
                    activity.application,
                    SecretsKey.DefaultLandscapeKeyboardHeight
                )

                // Writes only when no value is saved or the height has changed, so repeated
                // dispatches at the same height skip the write.
                if (savedKeyboardHeight == null || savedKeyboardHeight != bottomInset) {
                    PrefsStore.put(
                        activity.application,
                        bottomInset,
                        SecretsKey.DefaultLandscapeKeyboardHeight
                    )
                }
            } else {
                val savedKeyboardHeight = PrefsStore.getInteger(
                    activity.application,
                    SecretsKey.DefaultPortraitKeyboardHeight
                )

                if (savedKeyboardHeight == null || savedKeyboardHeight != bottomInset) {
                    PrefsStore.put(
                        activity.application,
                        bottomInset,
                        SecretsKey.DefaultPortraitKeyboardHeight
                    )
                }
            }

            // Presence alone is checked, so the navigation bar flag is computed on the first
            // visible keyboard and never refreshed afterwards.
            val hasSafeAreaNavBarKeyboard = PrefsStore.contains(
                activity.application,
                SecretsKey.KeyboardSafeAreaIncludesNavBar
            )

            if (!hasSafeAreaNavBarKeyboard) {
                val navBarHeight =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        insets.getInsets(WindowInsets.Type.systemBars()).bottom
                    else
                        @Suppress("DEPRECATION")
                        insets.stableInsetBottom

                // For example, a 126 px bottom system bar stores true, while a bottom inset of 0
                // stores false.
                PrefsStore.putBoolean(
                    activity.application,
                    navBarHeight != 0,
                    SecretsKey.KeyboardSafeAreaIncludesNavBar
                )
            }

            return insets
        }

        // Reached whenever the IME is not visible, including plain inset changes such as rotation,
        // so this event can repeat without a keyboard having been shown.
        PluginContainer.mnKeyboardPlugin.onKeyboardEvent(
            "keyboardWillHide",
            bottomInset.pxToDp(activity.baseContext)
        )

        return insets
    }
}
