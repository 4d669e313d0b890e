/*
 * Each analytics service takes events with optional properties, user properties, and a user id
 * that may be null.
 */
package app.analytics

import com.getcapacitor.JSObject

/**
 * A service that AnalyticsManager fans each analytics call out to.
 */
interface AnalyticsBackend {
    fun trackEvent(type: String, properties: JSObject?)

    fun setUserProperties(userPropertyJson: JSObject)

    fun setUserId(userId: String?)
}
