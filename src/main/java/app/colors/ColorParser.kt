/*
 * Splits six hex digits into 0–255 channels by shifting and masking; any other length returns
 * null.
 */
package app.colors

/**
 * Reads "#RRGGBB" (the '#' optional) into its red, green and blue channels; null for anything else.
 */
object ColorParser {
    fun parseRgb(value: String): Triple<Int, Int, Int>? {
        val digits = value.removePrefix("#")
        if (digits.length != 6) return null
        val rgb = digits.toIntOrNull(16) ?: return null
        // Example: "#FF8000" parses to 0xFF8000, giving (255, 128, 0).
        return Triple(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
    }
}
