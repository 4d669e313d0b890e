/*
 * Wipes local app state after repeated startup crashes. reset logs the reason, then clears the
 * stored token, encrypted secrets and shared preferences, web cookies and storage, app file
 * directories and databases, and finally logs out Intercom, in that fixed order. File deletion and
 * Intercom failures are logged at debug level and do not stop the remaining steps.
 */
package app.helpers

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import app.session.KeychainCipher
import app.session.TokenCookie
import io.intercom.android.sdk.Intercom
import java.io.File
import kotlinx.coroutines.runBlocking

abstract class AppResetUtils {
  companion object {
    fun reset(application: Application, lastCrash: String?) {
      // A null or blank crash message gives an empty suffix, so the log ends at "crashes."; a
      // message "NPE" appends " Last startup crash: NPE".
      val crashSuffix = lastCrash?.takeIf { it.isNotBlank() }?.let { " Last startup crash: $it" }.orEmpty()
      Logger.error(
        "AppResetUtils",
        "Automatically logging out the user and clearing local app state after repeated startup crashes.$crashSuffix",
      )

      clearTokenAndPrefs(application)
      clearWebData()
      clearFilesAndDatabases(application)
      logOutIntercom()
    }

    private fun clearTokenAndPrefs(application: Application) {
      TokenCookie.clearToken(application)
      // Runs the suspending per-key removals one after another before the preferences are wiped.
      runBlocking {
        SecretsKey.entries.filter { it.isEncrypted() }.forEach { key ->
          KeychainCipher.remove(application, key)
        }
      }
      // commit writes synchronously, so the preferences file is already empty before web and file
      // cleanup start.
      application.getSharedPreferences("MNSharedPrefs", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()
    }

    private fun clearWebData() {
      val cookieManager = CookieManager.getInstance()
      // The null argument means no completion callback; flush then persists the cookie removal.
      cookieManager.removeAllCookies(null)
      cookieManager.flush()
      WebStorage.getInstance().deleteAllData()
    }

    private fun clearFilesAndDatabases(application: Application) {
      deleteFileTree(application.filesDir)
      deleteFileTree(application.cacheDir)
      deleteFileTree(application.codeCacheDir)
      deleteFileTree(application.noBackupFilesDir)

      // Deletes each database name the context reports.
      application.databaseList().forEach(application::deleteDatabase)
    }

    private fun deleteFileTree(file: File?) {
      // A null or missing directory is skipped. The directory itself stays; only its children are
      // removed, and a failed child is logged while the loop goes on to the next.
      if (file?.exists() != true) return

      file.listFiles()?.forEach { child ->
        runCatching { child.deleteRecursively() }
          .onFailure { error ->
            Logger.debug("AppResetUtils", "Failed to delete ${child.absolutePath}", error)
          }
      }
    }

    private fun logOutIntercom() {
      runCatching { Intercom.client().logout() }
        .onFailure { error ->
          Logger.debug("AppResetUtils", "Failed to log out Intercom during crash recovery.", error)
        }
    }
  }
}
