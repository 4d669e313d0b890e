/*
 * Decodes the history fixture into recent boards with RecentBoardsResponse.create and
 * getRecentBoards. The Robolectric application serves as the context, and native graphics mode
 * lets SVG icons be drawn into real bitmaps. The tests cover order, board types, icon kinds,
 * colour tints, skipped non-board ids, the default title and a malformed icon URL that throws.
 */
package com.mellerix.mellerixApp

import androidx.compose.ui.graphics.Color
import com.mellerix.mellerixApp.networking.models.MNBoard
import com.mellerix.mellerixApp.networking.models.RecentBoardsResponse
import java.io.File
import java.net.MalformedURLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.MellerixTestRunner

@RunWith(MellerixTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecentBoardsDecodingTest {
    /**
     * The fixture is read from the working directory once per test instance; it holds historyIds
     * and an elements map keyed by id.
     */
    private val history = Json.parseToJsonElement(File("stubs/history.json").readText()).jsonObject
    /**
     * A getter, so each use fetches the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun decode(json: JsonObject) = RecentBoardsResponse.create(context, json).getRecentBoards()

    @Test
    fun boardsAmongTheFirstThreeHistoryIdsDecodeInHistoryOrder() {
        // Destructuring needs at least three boards, and they come back in historyIds order.
        val (quick, ideas, home) = decode(history)
        assertEquals(listOf("Quick Notes", "Ideas", "Home"), listOf(quick.title, ideas.title, home.title))
        assertEquals(listOf(MNBoard.BoardType.QUICKNOTES, MNBoard.BoardType.REGULAR, MNBoard.BoardType.ROOT_BOARD), listOf(quick.type, ideas.type, home.type))
        assertEquals(MNBoard.IconType.LOCAL_BITMAP, home.iconType)
        // The SVG icon is drawn into a bitmap; a dark board colour gets a light tint.
        assertEquals(MNBoard.IconType.BITMAP_DATA, ideas.iconType)
        assertEquals(16, ideas.bitmap!!.width)
        assertEquals(Color.White, ideas.colourSpace)
        assertEquals(Color.Black, home.colourSpace)

        // A non-board id is skipped; a board with an image keeps its URL for loading.
        val trip = decode(JsonObject(history + ("historyIds" to JsonArray(listOf(JsonPrimitive("n-1"), JsonPrimitive("b-trip")))))).single()
        assertEquals("Trip", trip.title)
        assertTrue(trip.isImageRegular)
        assertEquals(Color.Transparent, trip.colourSpace)

        // A regular board with no title, or a null one, is a "New Board".
        val untitled = decode(Json.parseToJsonElement("""{"historyIds":["a","b"],"elements":{
            "a":{"_id":"a","elementType":"BOARD","content":{}},"b":{"_id":"b","elementType":"BOARD","content":{"title":null}}}}""").jsonObject)
        assertEquals(listOf("New Board", "New Board"), untitled.map { it.title })
    }

    /**
     * The exception propagates out of decoding instead of the board being dropped, as expected
     * requires.
     */
    @Test(expected = MalformedURLException::class)
    fun aMalformedIconUrlFailsDecoding() {
        decode(Json.parseToJsonElement("""{"historyIds":["b"],"elements":{"b":{"_id":"b","elementType":"BOARD",
            "content":{"title":"Bad","icon":{"type":"png","png":"not a url"}}}}}""").jsonObject)
    }
}
