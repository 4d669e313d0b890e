/*
 * Sets up the default Firebase app from string resources.
 */
package startup

import android.content.Context
import com.google.firebase.FirebaseApp

object FirebaseInitializer {
    /**
     * Makes the default Firebase app from the google_app_id, google_api_key, project_id and
     * gcm_defaultSenderId string resources, once.
     */
    fun initialize(context: Context) {
        // getApps is empty only before any app exists, so later calls do nothing rather than
        // asking for a second default app.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
    }
}
