/*
 * Maps a fixed set of decorative color keys to theme color resources. fromHex finds the entry
 * whose key string equals the input, and toColor turns that entry into a Compose Color by reading
 * the styling module's color resource through the given context.
 */
package app.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.compose.ui.graphics.Color

/**
 * hex holds a name key, not a hex code; GRAY and WARM_GRAY use the spellings "GREY" and
 * "WARM_GREY", so fromHex("GRAY") returns null.
 */
enum class NamedColor(val hex: String) {
  GRAY("GREY"),
  CYAN("CYAN"),
  GREEN("GREEN"),
  BROWN("BROWN"),
  YELLOW("YELLOW"),
  ORANGE("ORANGE"),
  RED("RED"),
  PINK("PINK"),
  PURPLE("PURPLE"),
  BLUE("BLUE"),
  DEEP_BLUE("DEEP_BLUE"),
  WHITE("WHITE"),
  CHARCOAL("CHARCOAL"),
  WARM_GRAY("WARM_GREY");

  /**
   * Every entry has its own branch, so a value is always returned even though the type is
   * nullable.
   */
  fun toColor(context: Context): Color? =
    when (this) {
      CYAN -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_cyan))
      GREEN -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_green))
      GRAY -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_grey))
      BROWN -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_brown))
      YELLOW -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_yellow))
      ORANGE -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_orange))
      RED -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_red))
      PINK -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_pink))
      PURPLE -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_purple))
      BLUE -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_blue))
      DEEP_BLUE -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_deep_blue))
      WHITE -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_white))
      CHARCOAL -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_charcoal))
      WARM_GRAY -> Color(ContextCompat.getColor(context, app.styling.R.color.decorative_warm_grey))
    }

  companion object {
    /**
     * Matching is exact and case sensitive: "CYAN" gives CYAN, while "cyan" or an unknown key
     * gives null.
     */
    fun fromHex(value: String): NamedColor? = entries.firstOrNull { it.hex == value }
  }
}
