/*
 * Two decoding contracts: a model that fills itself from JSON, and a factory that builds one; both
 * receive a Context.
 */
package decoding

import android.content.Context
import kotlinx.serialization.json.JsonObject

/**
 * A model that fills itself from a JSON object.
 */
interface Decodable {
    fun decodeFrom(context: Context, json: JsonObject)
}

/**
 * Makes a decoded model from a JSON object.
 */
interface DecodableFactory {
    fun create(context: Context, json: JsonObject): Decodable
}
