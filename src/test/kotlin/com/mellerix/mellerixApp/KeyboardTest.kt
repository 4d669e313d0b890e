/*
 * Tests the MNKeyboard and SafeArea plugins by feeding the window fake insets for the soft
 * keyboard and the navigation bar, then reading the events, saved preferences and answers that
 * follow. Keyboard heights are saved in pixels for each orientation, while the page receives them
 * in dp. The last test checks that workspaceDidLoad runs a stored launch action and sends the
 * saved height again.
 */
package com.mellerix.mellerixApp

import android.graphics.Rect
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import app.helpers.LaunchAction
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class KeyboardTest {
    /** Reports the soft keyboard (and the navigation bar) to the window as the window manager does. */
    private fun insets(app: AppHarness, ime: Int, navBar: Int = 0) {
        // Starts from a copy of the controller's current state, so other insets stay as they are.
        val controller = app.activity.window.decorView.viewRootImpl.insetsController
        val state = InsetsState(controller.state, true)
        val display = app.activity.resources.displayMetrics
        fun source(id: Int, type: Int, height: Int) = state.getOrCreateSource(id, type).apply {
            // Each source is a bar along the bottom of the display, height pixels tall. A height
            // of 0 makes it invisible, which reports the keyboard or bar as gone.
            setFrame(Rect(0, display.heightPixels - height, display.widthPixels, display.heightPixels))
            setVisible(height > 0)
        }
        source(InsetsSource.ID_IME, WindowInsets.Type.ime(), ime)
        source(InsetsSource.createId(null, 0, WindowInsets.Type.navigationBars()), WindowInsets.Type.navigationBars(), navBar)
        // onStateChanged hands the new insets to the views, and pump then runs the scripts the
        // plugins send in response.
        controller.onStateChanged(state)
        app.pump()
    }

    /**
     * Pixels to dp, rounded to the nearest whole number: at density 2, 600 px gives 300 dp.
     */
    private fun dp(app: AppHarness, px: Int) = (px / app.activity.resources.displayMetrics.density).roundToInt()

    @Test
    fun keyboardEventsCarryTheHeightInDpAndHeightsAreSavedPerOrientation() {
        val app = AppHarness()
        val application = app.activity.application
        val shown = app.listen("MNKeyboard", "keyboardWillShow")
        val hidden = app.listen("MNKeyboard", "keyboardWillHide")

        insets(app, ime = 600)
        // The saved pixel height is read back rather than assumed to be 600; the test only
        // requires it to be positive.
        val portrait = PrefsStore.getInteger(application, SecretsKey.DefaultPortraitKeyboardHeight)!!
        assertTrue(portrait > 0)
        assertEquals(dp(app, portrait), app.events(shown).single().getInt("keyboardHeight"))
        // The same height in dp is also fired on window through triggerEvent.
        assertTrue(app.scripts.contains("window.Capacitor.triggerEvent(\"keyboardWillShow\", \"window\", { 'keyboardHeight': ${dp(app, portrait)} })"))
        // Asking for the height afterwards answers the same dp value.
        assertEquals(dp(app, portrait), app.call("MNKeyboard", "getKeyboardHeight").getJSONObject("data").getInt("keyboardHeight"))

        insets(app, ime = 0)
        // Setting the keyboard height to 0 sends exactly one hide event.
        assertEquals(1, app.events(hidden).size)
        assertTrue(app.scripts.contains("window.Capacitor.triggerEvent(\"keyboardWillHide\", \"window\")"))

        // Switches to landscape qualifiers, so the next height is saved under the landscape key
        // while the portrait one stays.
        RuntimeEnvironment.setQualifiers("+land")
        insets(app, ime = 400)
        assertEquals(portrait, PrefsStore.getInteger(application, SecretsKey.DefaultPortraitKeyboardHeight))
        // The landscape height, from a 400 px keyboard, is positive and below the portrait one.
        assertTrue(PrefsStore.getInteger(application, SecretsKey.DefaultLandscapeKeyboardHeight)!! in 1 until portrait)
    }

    @Test
    fun hideRejectsWhenNothingIsFocused() {
        val app = AppHarness()
        // Leaves no view focused, so hide has nothing to close and answers success false.
        app.activity.currentFocus?.clearFocus()
        val answer = app.call("MNKeyboard", "hide")
        assertFalse(answer.getBoolean("success"))
        assertEquals("Android MNKeyboardPlugin: Cannot close keyboard because it's not focused", answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun safeAreaAnswersTheInsetsInDpWithTheKeyboardOffsetFollowingTheStoredFlag() {
        val app = AppHarness()
        // With a 96 px navigation bar and no keyboard, the bottom inset is that bar in dp, the
        // left inset is 0, and the keyboard offset is 0.
        insets(app, ime = 0, navBar = 96)
        val bottom = dp(app, 96)
        var area = app.call("SafeArea", "currentSafeArea").getJSONObject("data")
        assertEquals(bottom, area.getJSONObject("safeAreaInsets").getInt("bottom"))
        assertEquals(0, area.getJSONObject("safeAreaInsets").getInt("left"))
        assertEquals(0, area.getJSONObject("safeAreaKeyboard").getInt("offset"))

        // The first keyboard shown over a navigation bar records that the keyboard area includes it.
        insets(app, ime = 600, navBar = 96)
        assertTrue(PrefsStore.getBoolean(app.activity.application, SecretsKey.KeyboardSafeAreaIncludesNavBar))
        area = app.call("SafeArea", "currentSafeArea").getJSONObject("data")
        // Once the flag is set, the keyboard offset equals the bar's height in dp and the padding
        // is 0.
        assertEquals(bottom, area.getJSONObject("safeAreaKeyboard").getInt("offset"))
        assertEquals(0, area.getJSONObject("safeAreaKeyboard").getInt("padding"))
    }

    @Test
    fun workspaceDidLoadRunsTheStoredLaunchActionAndResendsTheSavedHeight() {
        val app = AppHarness()
        // Shows a keyboard first, so that a portrait height is saved and can be sent again.
        insets(app, ime = 600)
        val height = PrefsStore.getInteger(app.activity.application, SecretsKey.DefaultPortraitKeyboardHeight)!!
        // Stores a navigation launch action, as a widget tap would.
        PrefsStore.put(app.activity.application, LaunchAction.Navigation("board-1", "Android widget"), SecretsKey.LaunchAction)
        val navigate = app.listen("Navigation", "navigate")
        val resent = app.listen("MNKeyboard", "keyboardHeight")

        assertTrue(app.call("Lifecycle", "workspaceDidLoad").getBoolean("success"))
        assertEquals("board-1", app.events(navigate).single().getString("boardId"))
        // The height sent again is the saved pixel height in dp, sent as a string.
        assertEquals(dp(app, height).toString(), app.events(resent).single().getString("keyboardHeight"))
    }
}
