/*
 * Supplies the Glance row content for the two quick-add buttons, a new-note row and a new-to-do
 * row. Each row lambda lays out a 28 dp icon, a 10 dp wide empty Box as a gap, and a single-line
 * label that fills the rest of the width. The caller places the lambda inside its own clickable
 * Row, so this code handles no clicks.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import app.R

/** Row contents of the quick-add widget: icon, gap and label. */
internal object QuickAddButtons {
    /**
     * Empty content for the gap Box; it draws nothing.
     */
    private val todoIconContent: @Composable () -> Unit = {}

    /**
     * Runs in the caller's RowScope, so icon, gap and label sit side by side in that order; the
     * label's ColorProvider takes a light-theme and a dark-theme colour.
     */
    private val todoRowContent: @Composable RowScope.() -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.ic_new_todo),
            contentDescription = "New to-do",
            modifier = GlanceModifier
                .size(28.dp)
                .padding(top = 1.dp),
        )
        Box(
            modifier = GlanceModifier
                .width(10.dp)
                .height(0.dp),
            content = todoIconContent,
        )
        Text(
            "New to-do",
            modifier = GlanceModifier.fillMaxWidth(),
            style = TextStyle(
                color = ColorProvider(Color(0xFF333333), Color(0xFFF2F2F2)),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start,
            ),
            maxLines = 1,
        )
    }

    private val noteIconContent: @Composable () -> Unit = {}

    /**
     * Same layout as the to-do row, differing only in drawable, description and label text.
     */
    private val noteRowContent: @Composable RowScope.() -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.ic_new_note),
            contentDescription = "New note",
            modifier = GlanceModifier
                .size(28.dp)
                .padding(top = 1.dp),
        )
        Box(
            modifier = GlanceModifier
                .width(10.dp)
                .height(0.dp),
            content = noteIconContent,
        )
        Text(
            "New note",
            modifier = GlanceModifier.fillMaxWidth(),
            style = TextStyle(
                color = ColorProvider(Color(0xFF333333), Color(0xFFF2F2F2)),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start,
            ),
            maxLines = 1,
        )
    }

    /**
     * Returns the stored lambda itself, so every call hands out the same instance.
     */
    fun getNoteRowContent() = noteRowContent

    fun getTodoRowContent() = todoRowContent
}
