/*
 * Sends analytics calls to the Amplitude SDK through one shared instance. `initialize` must run
 * before `trackEvent`, `setUserProperties` or `setUserId`, because each of them reads the lateinit
 * `amplitude` client and throws `UninitializedPropertyAccessException` until it is set. Events
 * carry the converted property map, and user properties go out as separate Identify calls.
 */
package analytics

import android.app.Application
import app.analytics.AnalyticsBackend
import app.conversion.convertToMap
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.android.events.BaseEvent
import com.amplitude.android.events.Identify
import com.getcapacitor.JSObject
import share.model.Credentials

class AmplitudeAnalytics private constructor(): AnalyticsBackend {

    companion object {
        private val INSTANCE = AmplitudeAnalytics()
        fun getInstance(): AmplitudeAnalytics = INSTANCE
    }

    private val logTag = "AcmeAmplitude"

    private lateinit var amplitude: Amplitude
    private var apiKey: String? = null

    override fun trackEvent(type: String, properties: JSObject?) {
        // Null properties leave `params` null, so the event is tracked with no `eventProperties`
        // rather than an empty map.
        val map: Map<String, Any?>? = properties ?.let { convertToMap(it) }
        val params = map ?.let { map.toMutableMap() }

        val event = BaseEvent()
        event.eventType = type
        event.eventProperties = params
        amplitude.track(event)
    }

    override fun setUserProperties(userPropertyJson: JSObject) {
        // Each entry gets its own Identify call, so `{a: 1, b: 2}` sends two identify events, one
        // per key.
        for ((key, value) in convertToMap(userPropertyJson)) {
            // A missing value is left out; the properties after it are still sent.
            if (value == null) {
                continue
            }
            val identifyEvent = Identify()
            identifyEvent.set(key, value)
            amplitude.identify(identifyEvent)
        }
    }

    override fun setUserId(userId: String?) {
        amplitude.setUserId(userId)
    }

    fun initialize(application: Application, secrets: Credentials) {
        apiKey = secrets.amplitudeApiKey

        val configuration = Configuration(secrets.amplitudeApiKey, application.applicationContext, 20, 50000)
        amplitude = Amplitude(configuration)
    }
}
