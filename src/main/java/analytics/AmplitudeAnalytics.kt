package analytics

import android.app.Application
import app.analytics2.AnalyticsBackend
import app.conversion.convertToMap
import com.getcapacitor.K_2
import q9.P_2
import share.model.Credentials

class AmplitudeAnalytics private constructor(): AnalyticsBackend {

    companion object {
        private val INSTANCE = AmplitudeAnalytics()
        fun getInstance(): AmplitudeAnalytics = INSTANCE
    }

    private val logTag = "AcmeAmplitude"

    /**
     * initialize must run before any event or user call, or reading this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var amplitude: r5.a_2
    private var apiKey: String? = null

    override fun trackEvent(type: String, properties: K_2?) {
        // Null properties give null params, so the event is sent with no properties.
        val map: Map<String, Any?>? = properties ?.let { convertToMap(it) }
        val params = map ?.let { P_2.v(map) }

        val event: F5.a_2 = s5.a_2()
        event.K0(type)
        event.J0(params)
        E5.a_2.H(amplitude, event, null, null, 6, null)
    }

    override fun setUserProperties(userPropertyJson: K_2) {
        for ((key, value) in convertToMap(userPropertyJson)) {
            // A missing value ends the processing of the remaining properties.
            if (value == null) {
                break
            }
            // Each property goes out as its own identify call rather than one batched call.
            val identifyEvent: F5.c_2 = s5.b_2()
            identifyEvent.b(key, value)
            E5.a_2.z(amplitude, identifyEvent, null, 2, null)
        }
    }

    override fun setUserId(userId: String?) {
        amplitude.E(userId)
    }

    fun initialize(application: Application, secrets: Credentials) {
        // The key is kept as well as being passed to the configuration below.
        apiKey = secrets.amplitudeApiKey

        val configuration = r5.c_2(secrets.amplitudeApiKey, application.applicationContext, 20, 50000)
        amplitude = r5.a_2(configuration)
    }
}
