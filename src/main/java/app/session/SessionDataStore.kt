/*
 * Exposes one process-wide preferences DataStore, created lazily by the delegate, which
 * KeychainCipher reads and edits.
 */
package app.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("MellerixDatastore")

fun getSessionDataStore(context: Context): DataStore<Preferences> = context.dataStore
