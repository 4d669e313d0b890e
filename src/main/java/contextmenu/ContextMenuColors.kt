/*
 * Holds the five colors a context menu uses for its background, text and icons, in enabled and
 * disabled forms, and gives them value semantics: two instances are equal exactly when every color
 * matches.
 */
package contextmenu

import androidx.compose.ui.graphics.Color

class ContextMenuColors(
    val backgroundColor: Color,
    val textColor: Color,
    val iconColor: Color,
    val disabledTextColor: Color,
    val disabledIconColor: Color,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is ContextMenuColors) return false
        if (backgroundColor != other.backgroundColor) return false
        if (textColor != other.textColor) return false
        if (iconColor != other.iconColor) return false
        if (disabledTextColor != other.disabledTextColor) return false
        if (disabledIconColor != other.disabledIconColor) return false
        return true
    }

    /**
     * Folds the five color hashes in a fixed order with multiplier 31, so equal instances always
     * hash alike, while swapping, for example, textColor with iconColor usually changes the
     * result.
     */
    override fun hashCode(): Int {
        var result = backgroundColor.hashCode()
        result = 31 * result + textColor.hashCode()
        result = 31 * result + iconColor.hashCode()
        result = 31 * result + disabledTextColor.hashCode()
        result = 31 * result + disabledIconColor.hashCode()
        return result
    }

    override fun toString(): String =
        "ContextMenuColors(backgroundColor=$backgroundColor, textColor=$textColor, iconColor=$iconColor" +
            ", disabledTextColor=$disabledTextColor, disabledIconColor=$disabledIconColor)"
}
