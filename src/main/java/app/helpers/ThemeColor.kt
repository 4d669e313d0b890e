/*
 * Turns a stored color string into an ARGB value and a choice of text shade. The string is
 * classified once at construction, a null input first falling back to DEFAULT_HEX: a named color
 * key wins, then an RGB form ColorParser accepts, else it is kept as a raw hex string.
 * resolveColor and usesDarkText branch on that cached spec.
 */
package app.helpers

import android.content.Context
import app.colors.ColorMath
import app.colors.ColorParser
import androidx.compose.ui.graphics.Color

class ThemeColor(private val hex: String?) {
  class NamedColorSpec(val color: NamedColor) : ColorSpec

  class HexColorSpec(val string: String) : ColorSpec

  class RgbColorSpec(
    val argb: Long,
    private val stringValue: String,
  ) : ColorSpec

  /**
   * A key such as "RED" becomes a NamedColorSpec even if parseRgb also returned a result for it.
   */
  private val spec: ColorSpec =
    run {
      val rawHex = hex ?: DEFAULT_HEX
      val namedColor = NamedColor.fromHex(rawHex)
      val parsedRgb = ColorParser.parseRgb(rawHex)
      namedColor?.let(::NamedColorSpec)
        ?: parsedRgb?.let { rgb ->
          RgbColorSpec(
            argb = Color(rgb.first, rgb.second, rgb.third).value.toLong(),
            stringValue = rawHex,
          )
        } ?: HexColorSpec(rawHex)
    }

  companion object {
    private const val DEFAULT_HEX = "#CBCED2"
  }

  fun resolveColor(context: Context): Long =
    when (val resolvedSpec = spec) {
      is NamedColorSpec -> resolvedSpec.color.toColor(context)?.value?.toLong() ?: Color.Black.value.toLong()

      is RgbColorSpec -> resolvedSpec.argb

      is HexColorSpec -> ColorMath.parse(resolvedSpec.string)

      else -> Color.Black.value.toLong()
    }

  /**
   * Hex strings and any other spec default to dark text without being measured.
   */
  fun usesDarkText(context: Context): Boolean =
    when (val resolvedSpec = spec) {
      is NamedColorSpec ->
        resolvedSpec.color
          .toColor(context)
          ?.let { isDarkLuminance(it.value.toLong()) }
          ?: true
      is RgbColorSpec -> isDarkLuminance(resolvedSpec.argb)
      else -> true
    }

  // Weighted channel sum above 135/255 counts as a light color.
  private fun isDarkLuminance(value: Long): Boolean {
    // Compose color channels are floats in 0..1, so the weighted sum is compared on that scale;
    // true means the color is light enough for dark text.
    val luminance =
      Color(value.toULong()).red * ColorMath.redWeight +
        Color(value.toULong()).green * ColorMath.greenWeight +
        Color(value.toULong()).blue * ColorMath.blueWeight
    return luminance > 0.52941176470588236
  }
}
