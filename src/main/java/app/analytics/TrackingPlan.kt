/*
 * Holds four optional tracking plan strings and converts them to and from a JSON object whose keys
 * match the property names. Serialization skips null and empty values, and deserialization turns
 * absent keys back into null.
 */
package app.analytics

import app.helpers.Logger
import org.json.JSONException
import org.json.JSONObject

public open class TrackingPlan(
    private val branch: String?,
    private val source: String?,
    private val version: String?,
    private val versionId: String?,
) {
    /**
     * Builds a new instance over the same four values.
     */
    public fun copy(): TrackingPlan {
        return TrackingPlan(branch, source, version, versionId)
    }

    public fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        try {
            // Each field is written only when non-empty; with all four null or empty the result is
            // an empty JSON object.
            if (!this.branch.isNullOrEmpty()) {
                jsonObject.put("branch", branch)
            }

            if (!this.source.isNullOrEmpty()) {
                jsonObject.put("source", source)
            }

            if (!this.version.isNullOrEmpty()) {
                jsonObject.put("version", version)
            }

            if (!this.versionId.isNullOrEmpty()) {
                jsonObject.put("versionId", versionId)
            }
        } catch (e: JSONException) {
            Logger.error("TrackingPlan", "JSON Serialization of tacking plan object failed")
        }

        return jsonObject
    }

    public companion object {
        /**
         * Keys not present in the object become null.
         */
        public fun fromJson(jsonObject: JSONObject): TrackingPlan {
            return TrackingPlan(
                branch = jsonObject.optString("branch", null),
                source = jsonObject.optString("source", null),
                version = jsonObject.optString("version", null),
                versionId = jsonObject.optString("versionId", null)
            )
        }
    }
}
