/*
 * Covers session state kept on the device. The MNToken plugin stores the token encrypted through
 * PrefsStore and sets it as a cookie on the app's origin, and removing it also clears a plain
 * SharedPreferences copy. The startup crash guard counts crashes in its own preferences file and
 * wipes stored data at the next start after repeated crashes. MNSharedPrefs is read directly to
 * check that the token and secrets do not sit there as plain values.
 */
package com.mellerix.mellerixApp

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import app.helpers.PrefsStore
import app.helpers.SecretsKey
import app.helpers.StartupCrashGuard
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import share.model.SecretsFile
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
class SessionTest {
    @Test
    fun mnTokenIsStoredEncryptedAndSetsTheCookie() {
        val app = AppHarness()
        val application = app.activity.application
        val plainPrefs = application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)

        assertTrue(app.call("MNToken", "setMnToken", """{"token":"tok-123"}""").getBoolean("success"))
        assertEquals("tok-123", PrefsStore.getString(application, SecretsKey.MNToken))
        assertFalse(plainPrefs.all.values.contains("tok-123"))
        // The cookie is set for the page's origin, so the page's requests carry mn-token.
        assertTrue(CookieManager.getInstance().getCookie("https://capacitor.corkboard.example").contains("mn-token=tok-123"))

        // A plain copy that an earlier version wrote goes with it.
        plainPrefs.edit().putString(SecretsKey.MNToken.value, "tok-123").commit()
        assertTrue(app.call("MNToken", "removeMnToken").getBoolean("success"))
        assertNull(PrefsStore.getString(application, SecretsKey.MNToken))
        assertFalse(plainPrefs.contains(SecretsKey.MNToken.value))
        // orEmpty covers getCookie returning null once no cookie is left for the origin.
        assertFalse(CookieManager.getInstance().getCookie("https://capacitor.corkboard.example").orEmpty().contains("tok-123"))

        // With no token option, the call is rejected, and the message names the string type
        // expected.
        val rejected = app.call("MNToken", "setMnToken")
        assertFalse(rejected.getBoolean("success"))
        assertEquals("Android MNTokenPlugin: Expected value of 'string' for 'token'", rejected.getJSONObject("error").getString("message"))

        // The secrets read from assets at the first start are kept, encrypted, for the next.
        assertEquals("4", PrefsStore.getValue<SecretsFile>(application, SecretsKey.AppSecrets)?.version)
        // The secrets key must be absent from the plain preferences.
        assertFalse(plainPrefs.contains(SecretsKey.AppSecrets.value))
    }

    @Test
    fun repeatedCrashesResetTheAppAtTheNextStartAndASurvivingStartClearsTheCount() {
        val app = AppHarness()
        val application = app.activity.application
        // The guard keeps its state in this file, apart from MNSharedPrefs, so the wipe of
        // MNSharedPrefs checked below does not take the crash count with it.
        val recovery = application.getSharedPreferences("MNStartupCrashRecovery", Context.MODE_PRIVATE)
        // The guard is made once per process; this test starts from a fresh one.
        fun field(name: String) = StartupCrashGuard::class.java.getDeclaredField(name).apply { isAccessible = true }
        // As on a device, a handler that ends the process is already there (here it does nothing).
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // The guard instance and installed flag are static; clearing them by reflection makes
        // start install again instead of reusing an earlier test's guard.
        field("guard").set(null, null)
        field("installed").set(null, false)

        // start runs after the no-op handler is set, so the default handler fetched below is the
        // guard's.
        StartupCrashGuard.start(application)
        app.call("MNToken", "setMnToken", """{"token":"tok-123"}""")
        // The token and a file in filesDir are stored first, so the reset's wipe can be seen.
        val file = File(application.filesDir, "board.json").apply { writeText("{}") }
        // Three crashes within one start are enough to set the pending flag, and no data is
        // cleared yet.
        repeat(3) {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom $it"))
        }
        assertTrue(recovery.getBoolean("startup-crash-reset-pending", false))

        // The next start carries out the reset: the token, board.json and every MNSharedPrefs
        // entry are gone, and the pending flag is cleared.
        StartupCrashGuard.start(application)
        assertNull(PrefsStore.getString(application, SecretsKey.MNToken))
        assertFalse(file.exists())
        assertTrue(application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE).all.isEmpty())
        assertFalse(recovery.contains("startup-crash-reset-pending"))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("once"))
        StartupCrashGuard.start(application)
        // A single crash followed by a start leaves a count of 1 and triggers no reset.
        assertEquals(1, recovery.getInt("startup-crash-count", 0))
        // Running the main looper on for 21 seconds lets the guard's delayed work run, which
        // removes the count after the start has survived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertFalse(recovery.contains("startup-crash-count"))
    }
}
