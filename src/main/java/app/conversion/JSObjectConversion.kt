package app.conversion

import com.getcapacitor.JSObject
import org.json.JSONObject

/**
 * The object's top-level entries; JSON null becomes null.
 */
fun convertToMap(json: JSObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key -> json.opt(key).takeUnless { it == JSONObject.NULL } }
