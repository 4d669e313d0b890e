/*
 * Turns hex colour text into a Compose Color's packed bits as a Long; the three brightness weights
 * sum to 1.
 */
package app.colors

import androidx.compose.ui.graphics.Color

/**
 * Colour values as Compose packs them, and the channel weights of perceived brightness.
 */
object ColorMath {
    const val redWeight = 0.299f
    const val greenWeight = 0.587f
    const val blueWeight = 0.114f

    /**
     * Reads "#RRGGBBAA" or "#RRGGBB" (the '#' optional); black for anything else.
     */
    fun parse(hex: String): Long {
        val digits = hex.removePrefix("#")
        val value = digits.toLongOrNull(16)
        return when {
            value == null -> Color.Black
            // Eight digits split high to low: "336699CC" gives red 0x33, green 0x66, blue 0x99 and
            // alpha 0xCC.
            digits.length == 8 -> Color((value shr 24).toInt(), (value shr 16 and 0xFF).toInt(), (value shr 8 and 0xFF).toInt(), (value and 0xFF).toInt())
            // Six digits get a full alpha byte, so "336699" becomes ARGB 0xFF336699.
            digits.length == 6 -> Color(value.toInt() or 0xFF000000.toInt())
            else -> Color.Black
        }.value.toLong()
    }
}
