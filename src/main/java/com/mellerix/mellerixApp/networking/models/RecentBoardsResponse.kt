/*
 * Decodes a recent-history response and exposes up to three of its boards in history order,
 * decoding into MNBoard only the elements whose elementType is BOARD.
 */
package com.mellerix.mellerixApp.networking.models

import android.content.Context
import decoding.Decodable
import decoding.DecodableFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.MalformedURLException

// 'historyIds' holds element ids and 'elements' holds the element data,
// of which only the boards are decoded
class RecentBoardsResponse(
    private var count: Int = 0,
    private var historyIds: List<String> = listOf(),
    private var elements: List<MNBoard> = listOf(),
): Decodable {

    /**
     * Builds an empty instance and fills it through decodeFrom, so a MalformedURLException from
     * any one board aborts the whole decode.
     */
    companion object: DecodableFactory {
        @Throws(MalformedURLException::class)
        override fun create(context: Context, json: JsonObject): RecentBoardsResponse {
            val instance = RecentBoardsResponse()
            instance.decodeFrom(context, json)
            return instance
        }
    }

    @Throws(MalformedURLException::class)
    override fun decodeFrom(context: Context, json: JsonObject) {
        // count is parsed from the primitive's text, so a non-numeric value throws
        // NumberFormatException.
        count = json["count"]?.jsonPrimitive?.content?.toInt() ?: 0
        historyIds = json["historyIds"]?.jsonArray?.toList()?.map { it.jsonPrimitive.content } ?: listOf()
        // The elements object's keys are ignored; each board's id comes from its own _id field.
        elements = json["elements"]?.jsonObject?.values
            ?.filter { value -> (value.jsonObject["elementType"]?.jsonPrimitive?.content ?: "") == "BOARD" }
            ?.map {
                val mnBoard = MNBoard()
                mnBoard.decodeFrom(context, it.jsonObject)
                mnBoard
            } ?: listOf()
    }

    // Boards whose id is among the first three history ids, in history order
    fun getRecentBoards(): List<MNBoard> {
        // For history [a, b, c, d] with boards c and a present, this yields [a, c]: d lies past
        // the first three and b has no board.
        val recentIds = historyIds.take(3)
        return recentIds.mapNotNull { id -> elements.firstOrNull { it.id == id } }
    }
}
