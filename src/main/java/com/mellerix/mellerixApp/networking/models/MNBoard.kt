/*
 * Decodes one board entry from JSON into what the UI shows: a type, a title, a theme colour, a
 * text colour and an icon. decodeFrom picks the icon source by board type. Special boards get a
 * bundled drawable. Regular boards try an embedded SVG, then a PNG URL, then an image URL, then
 * the bundled board icon. URL sources are only recorded during decoding, so loadImage must run
 * afterwards to fetch the bytes; until then iconType is unassigned for those boards.
 */
package com.mellerix.mellerixApp.networking.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAndroidColorSpace
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import decoding.Decodable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import resources.R
import app.helpers.Base64Json
import app.helpers.Logger
import app.helpers.ThemeColor
import app.utils.choose
import java.net.MalformedURLException
import java.net.URL

class MNBoard: Decodable {
    enum class IconType { LOCAL_BITMAP, BITMAP_DATA }
    /**
     * label is the wire value that fromLabel matches against content.rootType.
     */
    enum class BoardType(val label: String) {
        QUICKNOTES("QUICK_NOTES"),
        ROOT_BOARD("WORKSPACE"),
        REGULAR("REGULAR");

        /**
         * Special boards ignore the title entirely; only REGULAR boards show the decoded title,
         * with a fixed fallback when it is null.
         */
        fun displayName(title: String?): String {
            return when (this) {
                QUICKNOTES -> {
                    "Quick Notes"
                }
                ROOT_BOARD -> {
                    "Home"
                }
                REGULAR -> {
                    title ?: "New Board"
                }
            }
        }

        companion object {
            /**
             * Matching is exact and case-sensitive, so "WORKSPACE" becomes ROOT_BOARD while null
             * or any unknown label, such as "ARCHIVE", becomes REGULAR.
             */
            fun fromLabel(label: String?): BoardType {
                return if (label == QUICKNOTES.label) {
                    QUICKNOTES
                } else if (label == ROOT_BOARD.label) {
                    ROOT_BOARD
                } else {
                    REGULAR
                }
            }
        }
    }

    lateinit var id: String
    lateinit var title: String
    lateinit var elementColour: ThemeColor
    lateinit var type: BoardType
    /**
     * Set during decoding from a bundled drawable or an SVG, or later by loadImage; stays null if
     * the drawable lookup returns null.
     */
    var bitmap: Bitmap? = null
    private var bitmapUrl: URL? = null
    lateinit var iconType: IconType
    var isImageRegular = false
        private set
    /**
     * Records whether decoding stored a URL in bitmapUrl; loadImage returns at once when it is
     * false.
     */
    private var hasImageUrl = false
    /**
     * Text colour picked for contrast with elementColour, replaced by Transparent for boards
     * backed by a regular image.
     */
    var colourSpace = Color.Black
        private set

    @Throws(MalformedURLException::class)
    override fun decodeFrom(context: Context, json: JsonObject) {
        // A missing _id yields an empty id rather than failing.
        val boardId = json["_id"]?.jsonPrimitive?.content ?: ""

        // Without a content object the method returns before id, type, title or iconType is
        // assigned.
        val content = json["content"]?.jsonObject ?: return

        type = BoardType.fromLabel(content["rootType"]?.jsonPrimitive?.content)
        id = boardId
        // A missing or JSON null title is passed as null, so a REGULAR board without a title
        // gets "New Board".
        title = type.displayName(content["title"]?.jsonPrimitive?.contentOrNull)

        // A missing color falls back to a fixed hex string, and a literal "null" string is
        // replaced as well.
        var hexColour = content["color"]?.jsonPrimitive?.content ?: "#ffffff00"
        if (hexColour == "null") {
            hexColour = "ffffff00"
        }
        LogInstrumentation.d("Colour", "This colour: $hexColour for $title")
        elementColour = ThemeColor(hexColour)
        // colourSpace follows from whether the theme colour needs dark text, and is later applied
        // to SVG bitmaps.
        val usingDarkerText = elementColour.usesDarkText(context)
        colourSpace = choose(usingDarkerText, Color.Black, Color.White)

        when (type) {
            BoardType.ROOT_BOARD -> {
                // Show board icon
                iconType = IconType.LOCAL_BITMAP
                bitmap = ContextCompat.getDrawable(context, R.drawable.ic_board)?.toBitmap()
            }
            BoardType.QUICKNOTES -> {
                // Show quick notes icon
                iconType = IconType.LOCAL_BITMAP
                bitmap = ContextCompat.getDrawable(context, R.drawable.ic_quick_notes)?.toBitmap()
            }
            else -> {

                val iconEl = content["icon"]
                val imageEl = content["image"]

                // The icon takes precedence over the image; an SVG decode failure or an empty PNG
                // URL falls through to the image check below.
                if (iconEl != null && iconEl !is JsonNull) {
                    // Load svg/png
                    val iconElObj = iconEl.jsonObject
                    val type = iconElObj["type"]?.jsonPrimitive?.content ?: ""
                    // Both type names are handled alike: the base64 content is decoded, rendered
                    // to a Picture, and copied into a bitmap.
                    if (type == "svg" || type == "mn-svg") {
                        try {
                            val encoded = iconElObj["svg"]?.jsonPrimitive?.content ?: ""
                            val svg = Base64Json.decodeBase64Json(encoded)
                            iconType = IconType.BITMAP_DATA
                            bitmap = Bitmap.createBitmap(svg.renderToPicture())
                            bitmap?.setColorSpace(colourSpace.colorSpace.toAndroidColorSpace())
                            // Returning here skips the image fallback, so a board with a usable
                            // SVG never records its image URL.
                            return
                        } catch (e: Exception) {
                            Logger.log("MNBoard", "Unable to create SVG: ${e.localizedMessage}")
                        }
                    } else {
                        // PNG
                        val urlString = iconElObj["png"]?.jsonPrimitive?.content ?: ""
                        if (urlString.isNotEmpty()) {
                            // URL throws MalformedURLException for a bad string, which escapes
                            // decodeFrom; no bytes are fetched until loadImage.
                            bitmapUrl = URL(urlString)
                            hasImageUrl = true
                            return
                        }
                    }
                }

                // No usable icon - fall back to the image, else the placeholder icon
                if (imageEl != null && imageEl !is JsonNull) {

                    // Load image
                    val urlString = imageEl.jsonObject["regular"]?.jsonPrimitive?.content ?: ""
                    if (urlString.isNotEmpty()) {
                        bitmapUrl = URL(urlString)
                        hasImageUrl = true
                        isImageRegular = true
                        colourSpace = Color.Transparent
                    }
                } else {
                    // Only reached when there is no image element; an image element with an empty
                    // regular URL leaves iconType and bitmap unassigned.
                    iconType = IconType.LOCAL_BITMAP
                    bitmap = ContextCompat.getDrawable(context, R.drawable.ic_board)?.toBitmap()
                }
            }
        }
    }

    /**
     * Reads the recorded URL on the IO dispatcher and replaces the icon with the decoded bitmap,
     * or with the bundled board icon when reading or decoding fails.
     */
    suspend fun loadImage(context: Context) {
        if (!hasImageUrl) return
        val url = bitmapUrl ?: return

        withContext(Dispatchers.IO) {
            try {
                // Any exception here switches to the local board icon, as do undecodable bytes,
                // for which decodeByteArray returns null.
                val fileBytes = url.readBytes()
                val decoded = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size)
                    ?: error("Undecodable image")
                this@MNBoard.iconType = IconType.BITMAP_DATA
                this@MNBoard.bitmap = decoded
            }
            catch (e: Exception) {
                this@MNBoard.iconType = IconType.LOCAL_BITMAP
                // We couldn't read the image - fall back to the local icon
                withContext(Dispatchers.Main) {
                    bitmap = ContextCompat.getDrawable(context, R.drawable.ic_board)?.toBitmap()
                }
                Logger.log("MNBoard", "Unable to read image at $url")
            }
        }
    }
}
