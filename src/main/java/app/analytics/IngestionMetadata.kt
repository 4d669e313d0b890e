/*
 * Holds an optional source name and version and converts them to and from a JSON object. toJson
 * writes only values that are neither null nor empty. fromJson maps absent keys back to null, so
 * an empty name written out comes back as null.
 */
package app.analytics

import app.helpers.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Source name and version, serialized as `source_name` and `source_version`.
 *
 * @param sourceName Name of the source.
 * @param sourceVersion Version of the source.
 */
public open class IngestionMetadata(
    private val sourceName: String?,
    private val sourceVersion: String?
) {
    public fun copy(): IngestionMetadata {
        return IngestionMetadata(sourceName, sourceVersion)
    }

    public fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        try {
            // Null and empty are treated alike: a name of "" produces no source_name key.
            if (!sourceName.isNullOrEmpty()) {
                jsonObject.put("source_name", sourceName)
            }

            if (!sourceVersion.isNullOrEmpty()) {
                jsonObject.put("source_version", sourceVersion)
            }
        } catch (e: JSONException) {
            // On failure the object built so far is still returned and no exception reaches the
            // caller.
            Logger.error("IngestionMetadata", "JSON Serialization of ingestion metadata object failed")
        }

        return jsonObject
    }

    public companion object {
        public fun fromJson(jsonObject: JSONObject): IngestionMetadata {
            return IngestionMetadata(
                sourceName = jsonObject.optString("source_name", null),
                sourceVersion = jsonObject.optString("source_version", null)
            )
        }
    }
}
