/*
 * Holds composable slot contents as properties of a singleton: a small progress spinner, several
 * dialog-style titles in the large title typography, plain button labels such as "Cancel", "Go",
 * "Done" and "Close", a faded page-number label, and a menu lambda that passes an always-true
 * filter. Each lambda only draws UI from constants and the current theme, so none keeps state of
 * its own between calls. The receivers differ: RowScope for the button labels,
 * AnimatedVisibilityScope for the spinner and the page-number label, and none for the titles. Each
 * lambda can therefore only be passed to a slot that expects that exact function type.
 */
package app.jalrinia

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As an object, it has one instance of each lambda shared by all callers, and every property is a
 * var, so reassigning one changes what is drawn wherever that property is read afterwards.
 */
object ToolBarComposables {
    /**
     * Padding is applied after size, so the 28 dp box keeps 4 dp on every side and the ring itself
     * is drawn in the inner 20 dp with a 3 dp stroke.
     */
    var `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .size(28.dp)
                .padding(4.dp),
            strokeWidth = 3.dp
        )
    }

    var `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-3`: @Composable () -> Unit = {
        val text = "Select Zoom Level"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Go"
        )
    }

    var `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    /**
     * This is the only title with extra spacing: the 12 dp bottom padding separates it from
     * whatever the caller places below it.
     */
    var `lambda-6`: @Composable () -> Unit = {
        val text = "Go to page"
        val modifier = Modifier.padding(bottom = 12.dp)
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            modifier = modifier,
            style = style
        )
    }

    /**
     * The 0.6 alpha draws the label at 60 percent opacity, and the fixed 16 sp size overrides the
     * theme's default text size.
     */
    var `lambda-7`: @Composable AnimatedVisibilityScope.() -> Unit = {
        val text = "Page Number"
        val alpha = 0.6f
        val fontSize = 16.sp
        Text(
            text = text,
            modifier = Modifier.alpha(alpha),
            fontSize = fontSize
        )
    }

    var `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-9`: @Composable () -> Unit = {
        val text = "Select Page Scroll Mode"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-10`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    var `lambda-11`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-12`: @Composable () -> Unit = {
        val text = "Single Page Arrangement"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-13`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-14`: @Composable () -> Unit = {
        val text = "Select Page Split Mode"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-15`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-16`: @Composable () -> Unit = {
        val text = "Select Page Align Mode"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-17`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    var `lambda-18`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    var `lambda-19`: @Composable () -> Unit = {
        val text = "Snap Page"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    var `lambda-20`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    var `lambda-21`: @Composable () -> Unit = {
        val text = "Document Properties"
        val style = MaterialTheme.typography.titleLarge
        Text(
            text = text,
            style = style
        )
    }

    // Shows every default menu item.
    var `lambda-22`: @Composable (() -> Unit, @Composable ((MenuItem) -> Boolean) -> Unit) -> Unit =
        { _, defaultMenus ->
            val predicate: (MenuItem) -> Boolean = remember { { true } }
            defaultMenus(predicate)
        }
}
