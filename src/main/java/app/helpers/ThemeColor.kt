package app.helpers

import android.content.Context
import app.colors.ColorMath
import app.colors.ColorParser
import z0.I_2
import z0.K_2

class ThemeColor(private val hex: String?) {
  class NamedColorSpec(val color: NamedColor) : ColorSpec

  class HexColorSpec(val string: String) : ColorSpec

  class RgbColorSpec(
    val argb: Long,
    private val stringValue: String,
  ) : ColorSpec

  /**
   * A known color name wins, then a parsed RGB value, then the raw string. A null hex uses
   * DEFAULT_HEX.
   */
  private val spec: ColorSpec =
    run {
      val rawHex = hex ?: DEFAULT_HEX
      val namedColor = NamedColor.fromHex(rawHex)
      val parsedRgb = ColorParser.parseRgb(rawHex)
      namedColor?.let(::NamedColorSpec)
        ?: parsedRgb?.let { rgb ->
          RgbColorSpec(
            argb = K_2.e(rgb.first, rgb.second, rgb.third),
            stringValue = rawHex,
          )
        } ?: HexColorSpec(rawHex)
    }

  companion object {
    private const val DEFAULT_HEX = "#CBCED2"
  }

  fun resolveColor(context: Context): Long =
    when (val resolvedSpec = spec) {
      is NamedColorSpec -> resolvedSpec.color.toColor(context)?.y() ?: I_2.b.a()

      is RgbColorSpec -> resolvedSpec.argb

      is HexColorSpec -> ColorMath.parse(I_2.b, resolvedSpec.string)

      else -> I_2.b.a()
    }

  /**
   * Unparsed strings always get dark text.
   */
  fun usesDarkText(context: Context): Boolean =
    when (val resolvedSpec = spec) {
      is NamedColorSpec ->
        resolvedSpec.color
          .toColor(context)
          ?.let { isDarkLuminance(it.y()) }
          ?: true
      is RgbColorSpec -> isDarkLuminance(resolvedSpec.argb)
      else -> true
    }

  // Weighted channel sum above 135/255 counts as a light color.
  private fun isDarkLuminance(value: Long): Boolean {
    val luminance =
      I_2.v(value) * ColorMath.redWeight(I_2.b) +
        I_2.u(value) * ColorMath.greenWeight(I_2.b) +
        I_2.s(value) * ColorMath.blueWeight(I_2.b)
    // For example, white sums to about 1.0 and gets dark text.
    return luminance > 0.52941176470588236
  }
}
